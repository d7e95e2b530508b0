/*
 * Shows an empty page: the only view is the empty layout, inflated with attachToRoot false because
 * the fragment manager adds the view to the container itself.
 */
package tw.com.peltanor.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.crystal.R;

public class InfoFragment extends Fragment {

    @SuppressWarnings("unused")
    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }
}
