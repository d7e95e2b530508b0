/*
 * Shows a fixed layout and keeps one integer read from its arguments under "EMPTY_BUNDLE_KEY",
 * exposed to the package through getArgValue.
 */
package tw.com.peltanor.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.crystal.R;

public class EmptyFragment extends Fragment {

    private View rootView;
    private int argValue;

    @SuppressWarnings("unused")
    public static EmptyFragment newInstance() {
        return new EmptyFragment();
    }

    int getArgValue() {
        return argValue;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an arguments bundle set before onCreate; if the key is absent, Bundle.getInt
        // returns 0.
        argValue = getArguments().getInt("EMPTY_BUNDLE_KEY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated once and reused across view recreations.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_empty, container, false);
        }

        return rootView;
    }
}
