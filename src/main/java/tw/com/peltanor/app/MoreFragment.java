/*
 * A menu of eleven image buttons, each of which asks MainActivity to switch fragments. Most open
 * WebFragment with a fixed address passed through appendAppToken; the rest open
 * AppointmentsFragment or ShareFragment with a null argument. onCreateView binds the buttons and
 * builds one touch listener per button with its pressed and normal images. onActivityCreated,
 * which runs after it, attaches click handlers and those listeners by matching array index. Each
 * click handler first resets its button to the normal image, then switches.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.app.util.ImageButtonTouchListener;
import tw.com.peltanor.crystal.R;

public class MoreFragment extends Fragment {

    private View rootView;
    private LinearLayout mainLayout;

    /**
     * Bound in onCreateView; the array at the bottom holds one touch listener per button, in the
     * order of the indexes used below.
     */
    private ImageButton doctorButton, clinicButton, contactButton, shareButton,
            facebookButton, linkButton, mallButton, secondShareButton, inquiryButton, cancelButton, appointmentsButton;

    private MainActivity getMainActivity() {
        // Assumes the host activity is a MainActivity; any other host makes the cast throw.
        return (MainActivity) getActivity();
    }

    private void onDoctorClick(View view) {
        // Sets the normal image back before switching, so the pressed image set by the touch
        // listener does not remain.
        doctorButton.setImageResource(R.drawable.btn_intro_doctor);
        getMainActivity().switchFragment(WebFragment.class, getMainActivity().appendAppToken("https://portal.example/app/member.php"));
    }

    private void onClinicClick(View view) {
        clinicButton.setImageResource(R.drawable.btn_intro_clinic);
        getMainActivity().switchFragment(WebFragment.class, getMainActivity().appendAppToken("https://portal.example/app/about.php"));
    }

    private void onAppointmentsClick(View view) {
        appointmentsButton.setImageResource(R.drawable.btn_appointments);
        // AppointmentsFragment and ShareFragment get null because they need no address.
        getMainActivity().switchFragment(AppointmentsFragment.class, null);
    }

    private void onContactClick(View view) {
        contactButton.setImageResource(R.drawable.btn_contact_us);
        getMainActivity().switchFragment(WebFragment.class, getMainActivity().appendAppToken("https://portal.example/app/line.php"));
    }

    private void onShareClick(View view) {
        shareButton.setImageResource(R.drawable.btn_share);
        getMainActivity().switchFragment(ShareFragment.class, null);
    }

    private void onFacebookClick(View view) {
        facebookButton.setImageResource(R.drawable.btn_facebook);
        // Even outside addresses go through appendAppToken before WebFragment receives them.
        getMainActivity().switchFragment(WebFragment.class, getMainActivity().appendAppToken("https://m.facebook.com/"));
    }

    private void onLinkClick(View view) {
        linkButton.setImageResource(R.drawable.btn_link);
        getMainActivity().switchFragment(WebFragment.class, getMainActivity().appendAppToken("http://www.partner-site.example/index.php"));
    }

    private void onMallClick(View view) {
        mallButton.setImageResource(R.drawable.btn_mall);
        getMainActivity().switchFragment(WebFragment.class, getMainActivity().appendAppToken("http://tw.mall.yahoo.com/store/example-store"));
    }

    private void onSecondShareClick(View view) {
        secondShareButton.setImageResource(R.drawable.btn_share);
        // Does the same as onShareClick, for the second share button.
        getMainActivity().switchFragment(ShareFragment.class, null);
    }

    private void onInquiryClick(View view) {
        inquiryButton.setImageResource(R.drawable.btn_inquiry);
        getMainActivity().switchFragment(WebFragment.class, getMainActivity().appendAppToken("https://portal.example/app/inquiry.php"));
    }

    private void onCancelClick(View view) {
        cancelButton.setImageResource(R.drawable.btn_cancel_register);
        getMainActivity().switchFragment(WebFragment.class, getMainActivity().appendAppToken("https://portal.example/app/cancel.php"));
    }

    @SuppressWarnings("unused")
    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Depends on onCreateView having already filled both the buttons and buttonTouchListeners;
        // the index given to each button must match the index its listener was built with.
        super.onActivityCreated(savedInstanceState);

        doctorButton.setOnClickListener(view -> onDoctorClick(view));
        doctorButton.setOnTouchListener(buttonTouchListeners[0]);

        clinicButton.setOnClickListener(view -> onClinicClick(view));
        clinicButton.setOnTouchListener(buttonTouchListeners[1]);

        contactButton.setOnClickListener(view -> onContactClick(view));
        contactButton.setOnTouchListener(buttonTouchListeners[2]);

        shareButton.setOnClickListener(view -> onShareClick(view));
        shareButton.setOnTouchListener(buttonTouchListeners[3]);

        facebookButton.setOnClickListener(view -> onFacebookClick(view));
        facebookButton.setOnTouchListener(buttonTouchListeners[4]);

        linkButton.setOnClickListener(view -> onLinkClick(view));
        linkButton.setOnTouchListener(buttonTouchListeners[5]);

        mallButton.setOnClickListener(view -> onMallClick(view));
        mallButton.setOnTouchListener(buttonTouchListeners[6]);

        secondShareButton.setOnClickListener(view -> onSecondShareClick(view));
        secondShareButton.setOnTouchListener(buttonTouchListeners[7]);

        inquiryButton.setOnClickListener(view -> onInquiryClick(view));
        inquiryButton.setOnTouchListener(buttonTouchListeners[8]);

        cancelButton.setOnClickListener(view -> MoreFragment.this.onCancelClick(view));
        cancelButton.setOnTouchListener(buttonTouchListeners[9]);

        appointmentsButton.setOnClickListener(view -> MoreFragment.this.onAppointmentsClick(view));
        appointmentsButton.setOnTouchListener(buttonTouchListeners[10]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_more, container, false);
        }

        mainLayout = rootView.findViewById(R.id.mainLayout);

        doctorButton = rootView.findViewById(R.id.intro_doctor);
        clinicButton = rootView.findViewById(R.id.imageButton6);
        contactButton = rootView.findViewById(R.id.imageButton7);
        shareButton = rootView.findViewById(R.id.ImageButton8);
        facebookButton = rootView.findViewById(R.id.ImageButton9);
        linkButton = rootView.findViewById(R.id.imageButton10);
        mallButton = rootView.findViewById(R.id.imageButton11);
        secondShareButton = rootView.findViewById(R.id.imageButton12);
        inquiryButton = rootView.findViewById(R.id.ImageButton13);
        cancelButton = rootView.findViewById(R.id.ImageButton14);
        appointmentsButton = rootView.findViewById(R.id.imageButton15);

        // Eleven slots, one for each button field, filled in the same order as the wiring in
        // onActivityCreated.
        buttonTouchListeners = new ImageButtonTouchListener[11];

        buttonTouchListeners[0] = new ImageButtonTouchListener(doctorButton, R.drawable.btn_intro_doctor_pressed, R.drawable.btn_intro_doctor);
        buttonTouchListeners[1] = new ImageButtonTouchListener(clinicButton, R.drawable.btn_intro_clinic_pressed, R.drawable.btn_intro_clinic);
        buttonTouchListeners[2] = new ImageButtonTouchListener(contactButton, R.drawable.btn_contact_us_pressed, R.drawable.btn_contact_us);
        buttonTouchListeners[3] = new ImageButtonTouchListener(shareButton, R.drawable.btn_share_pressed, R.drawable.btn_share);
        buttonTouchListeners[4] = new ImageButtonTouchListener(facebookButton, R.drawable.btn_facebook_pressed, R.drawable.btn_facebook);
        buttonTouchListeners[5] = new ImageButtonTouchListener(linkButton, R.drawable.btn_link_pressed, R.drawable.btn_link);
        buttonTouchListeners[6] = new ImageButtonTouchListener(mallButton, R.drawable.btn_mall_pressed, R.drawable.btn_mall);
        // The second share button reuses the share images.
        buttonTouchListeners[7] = new ImageButtonTouchListener(secondShareButton, R.drawable.btn_share_pressed, R.drawable.btn_share);
        buttonTouchListeners[8] = new ImageButtonTouchListener(inquiryButton, R.drawable.btn_inquiry_pressed, R.drawable.btn_inquiry);
        buttonTouchListeners[9] = new ImageButtonTouchListener(cancelButton, R.drawable.btn_cancel_register_pressed, R.drawable.btn_cancel_register);
        buttonTouchListeners[10] = new ImageButtonTouchListener(appointmentsButton, R.drawable.btn_appointments_pressed, R.drawable.btn_appointments);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the main layout when the fragment is destroyed.
        mainLayout.removeAllViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Lets the cached rootView be added to a new parent when the view is recreated.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    /**
     * Assigned in onCreateView and read in onActivityCreated.
     */
    private ImageButtonTouchListener[] buttonTouchListeners;
}
