/*
 * Opens the system share chooser as soon as the fragment is created, with plain text built from
 * the app name, the literal App, and two string resources. After that it shows only the empty
 * layout.
 */
package tw.com.peltanor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.crystal.R;

/**
 * Opens the app's share chooser, as the share tab does, when it is shown.
 */
public class ShareFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "App"
                        + getString(R.string.good_msg) + getString(R.string.share_link))
                .setType("text/plain");
        // The chooser is started in onCreate, before any view exists, so every new instance of
        // this fragment opens it again, including one that the fragment manager recreates.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_btn)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }
}
