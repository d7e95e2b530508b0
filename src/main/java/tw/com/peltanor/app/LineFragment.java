/*
 * Shows a layout with one image button that opens a fixed web address in an outside viewer through
 * an ACTION_VIEW intent. The background changes to another drawable when no network is available
 * at activity creation.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.crystal.R;

@SuppressLint("SetJavaScriptEnabled")
public class LineFragment extends Fragment {

    private View rootView;

    /**
     * Builds and fires an ACTION_VIEW intent for the fixed address and logs the address first.
     */
    private void openLineUrl() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("http://portal.example/app/line.php");
        Log.i("test", content_url.toString());
        intent.setData(content_url);
        startActivity(intent);
    }

    private void onLineClick(View view) {
        // Each tap starts a new thread that runs openLineUrl.
        Thread thread = new Thread(this::openLineUrl);
        thread.start();
    }

    @SuppressWarnings("unused")
    public static LineFragment newInstance() {
        return new LineFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The rootView set in onCreateView is needed here; the background changes only when the
        // network check fails.
        if (!new AppSetup().isNetworkAvailable(requireActivity())) {
            rootView.setBackgroundResource(R.drawable.bg_inquiry);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated once and reused, with the click listener attached again on each view creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_line, container, false);
        }

        ImageView imageView = rootView.findViewById(R.id.btn_nav_to_dest);
        imageView.setOnClickListener(view -> onLineClick(view));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the cached view so it can be added to a new parent on the next onCreateView.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }
}
