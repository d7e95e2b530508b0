/*
 * Collects an appointment name, date, time and notes, and turns them into a prefilled
 * calendar-insert screen. Tapping or focusing the date or time field opens a picker. The picker's
 * callback writes into a Calendar that both pickers share, then formats the value into the field.
 * Because that same Calendar also seeds each picker, a picker reopens at the last chosen value.
 * Submit needs name, date and time; it parses date and time back into a moment, launches a
 * one-hour event intent and clears the form, while Clear only empties the fields.
 */
package tw.com.peltanor.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.com.peltanor.app.util.Logger;
import tw.com.peltanor.crystal.R;

public class AppointmentsFragment extends Fragment {

    private View rootView;
    /**
     * Bound in onCreateView on every view creation; the click handlers read their text, so they
     * must not run before that.
     */
    private EditText nameEditText, dateEditText, timeEditText, notesEditText;

    private void showTimePicker(TimePickerDialog.OnTimeSetListener setTime, Calendar calendar, View view) {
        // Builds a fresh 24-hour dialog on each call, preset to the shared calendar's hour and
        // minute.
        new TimePickerDialog(requireActivity(), setTime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * Stores the picked hour and minute in the shared calendar so the next picker opens there. The
     * field then shows them zero-padded in 24-hour form, for example hour 9 and minute 5 become
     * "09:05", which matches the "HH:mm" half that addCalendarEvent parses.
     */
    private void setTime(Calendar calendar, TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
        timeEditText.setText(simpleDateFormat.format(calendar.getTime()));
    }

    private void onTimeFocusChange(TimePickerDialog.OnTimeSetListener setTime, Calendar calendar, View v, boolean hasFocus) {
        // Reacts only when focus is gained; losing focus does nothing.
        if (hasFocus) {
            new TimePickerDialog(requireActivity(), setTime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }
    }

    /**
     * The picker's month is zero-based like Calendar's, so it is stored unchanged. The "MM"
     * pattern prints it one-based and zero-padded, so month 0 with day 7 shows as "/01/07" after
     * the year.
     */
    private void setDate(Calendar calendar, DatePicker view, int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        dateEditText.setText(simpleDateFormat.format(calendar.getTime()));
    }

    private void showDatePicker(DatePickerDialog.OnDateSetListener setDate, Calendar calendar, View view) {
        // Preset to the shared calendar's date, which is the current date until a date has been
        // picked.
        new DatePickerDialog(requireActivity(), setDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDateFocusChange(DatePickerDialog.OnDateSetListener setDate, Calendar calendar, View v, boolean hasFocus) {
        if (hasFocus) {
            new DatePickerDialog(requireActivity(), setDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Notes are optional. If parsing fails, the exception is only logged and the form keeps its
     * text without any message to the user.
     */
    private void onSubmitClick(View view) {
        String name, date, time, notes;

        name = nameEditText.getText().toString();
        notes = notesEditText.getText().toString();
        date = dateEditText.getText().toString();
        time = timeEditText.getText().toString();

        // TextUtils.isEmpty tests length only, so text made only of spaces counts as filled.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
            try {
                addCalendarEvent(name, notes, date, time);
            } catch (Exception e) {
                Logger.debug("AppointmentsFragment error: ", e);
            }
        } else {
            Toast.makeText(requireActivity(), getString(R.string.err_ipnut1), Toast.LENGTH_LONG).show();
        }
    }

    private void onClearClick(View view) {
        clearForms();
    }

    @SuppressWarnings("unused")
    public static AppointmentsFragment newInstance() {
        return new AppointmentsFragment();
    }

    /**
     * Clears only the text; the shared calendar keeps its last picked values, so pickers still
     * reopen there.
     */
    private void clearForms() {
        nameEditText.setText("");
        dateEditText.setText("");
        timeEditText.setText("");
        notesEditText.setText("");
    }

    /**
     * Joins the two fields into "yyyy/MM/dd HH:mm" and parses it in the default time zone. Text
     * typed in any other shape throws ParseException back to onSubmitClick.
     */
    private void addCalendarEvent(String name, String notes, String date, String time) throws ParseException {
        long startMillis, endMillis;
        SimpleDateFormat simpleDateFormat;
        Calendar beginTime, endTime;

        simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

        beginTime = Calendar.getInstance();
        beginTime.setTime(simpleDateFormat.parse(date + " " + time));
        startMillis = beginTime.getTimeInMillis();

        // endTime is the same Calendar object as beginTime, so startMillis has to be read before
        // add; the end is the start plus one hour.
        endTime = beginTime;
        endTime.add(Calendar.HOUR, 1);
        endMillis = endTime.getTimeInMillis();

        // Opens the calendar app's insert screen prefilled rather than writing the event directly.
        // The title is the app_name and warning strings followed by ": " and the name, and the
        // event is marked private and busy.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, getString(R.string.app_name) + getString(R.string.warning) + ": " + name)
                .putExtra(CalendarContract.Events.DESCRIPTION, notes)
                .putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);

        startActivity(intent);
        // Runs right after the insert screen is launched, not after the user saves the event.
        clearForms();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated once and reused when the fragment's view is recreated; field
        // lookups and listeners are still redone on each call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_appointments, container, false);
        }

        nameEditText = rootView.findViewById(R.id.editText2);
        dateEditText = rootView.findViewById(R.id.editText3);
        timeEditText = rootView.findViewById(R.id.editText4);
        notesEditText = rootView.findViewById(R.id.editText5);

        Button submitButton = rootView.findViewById(R.id.button1);
        Button clearButton = rootView.findViewById(R.id.button2);

        // One Calendar per view creation, captured by both the date and the time listeners.
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener setDate = (view, year, month, day) -> AppointmentsFragment.this.setDate(calendar, view, year, month, day);
        dateEditText.setOnClickListener(view -> AppointmentsFragment.this.showDatePicker(setDate, calendar, view));
        dateEditText.setOnFocusChangeListener((view, hasFocus) -> AppointmentsFragment.this.onDateFocusChange(setDate, calendar, view, hasFocus));

        TimePickerDialog.OnTimeSetListener setTime = (view, hourOfDay, minute) -> AppointmentsFragment.this.setTime(calendar, view, hourOfDay, minute);
        timeEditText.setOnClickListener(view -> AppointmentsFragment.this.showTimePicker(setTime, calendar, view));
        timeEditText.setOnFocusChangeListener((view, hasFocus) -> AppointmentsFragment.this.onTimeFocusChange(setTime, calendar, view, hasFocus));

        submitButton.setOnClickListener(view -> AppointmentsFragment.this.onSubmitClick(view));
        clearButton.setOnClickListener(view -> AppointmentsFragment.this.onClearClick(view));

        return rootView;
    }
}
