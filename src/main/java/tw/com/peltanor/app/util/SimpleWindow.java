/*
 * Subclass of c_2 that shows a stored notification title and text in an inflated layout with a
 * close button, and that returns a stored sound preference. f builds the views and A and i fill
 * them, so f must run before those two or they fail on null views.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import m.a.a.c_2;
import m.a.a.f.a;

import tw.com.peltanor.crystal.R;

public class SimpleWindow extends c_2 {


    TextView titleView, contentView;

    private void onCloseClicked(View view) {
        d();
    }

    @Override
    public Intent z(int i) {
        return l(this, SimpleWindow.class, i);
    }

    @Override
    public String A(int i) {
        // Sets the content view and returns the same preference value, which is null when the key
        // is absent.
        ApplicationHelper app = (ApplicationHelper)getApplicationContext();
        contentView.setText(app.getPreference("notification_context"));
        return app.getPreference("notification_context");
    }

    @Override
    public String i() {
        ApplicationHelper app = (ApplicationHelper)getApplicationContext();
        titleView.setText(app.getPreference("notification_title"));
        return app.getPreference("notification_title");
    }

    @Override
    public int h() {
        return R.drawable.ic_launcher;
    }

    @Override
    public void f(int i, FrameLayout frameLayout) {

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated straight into the given frame; the title and content views kept here are the
        // ones A and i later write to.
        View layout = inflater.inflate(R.layout.simple, frameLayout, true);
        ImageButton closeButton = layout.findViewById(R.id.close_icon);
        titleView = layout.findViewById(R.id.title);
        contentView = layout.findViewById(R.id.contentTextView);
        closeButton.setOnClickListener(closed -> onCloseClicked(closed));

    }

    @Override
    public int p(int i) {
        // Adds the a.n flag bits to whatever the superclass returns for this id.
        return super.p(i) | a.n;
    }

    @Override
    public c_2.d_2 x(int i, m.a.a.g.k_2 window) {
        return new c_2.d_2(i, -1, -1);
    }

    @Override
    public String B(int i) {
        ApplicationHelper app = (ApplicationHelper)getApplicationContext();
        return app.getPreference("notification_sound");
    }
}
