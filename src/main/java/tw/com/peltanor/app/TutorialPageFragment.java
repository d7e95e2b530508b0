/*
 * Shows one tutorial page in a WebView whose URL comes from the fragment's arguments under
 * AppTutorialActivity.URL_EXTRA, read in onCreate before the view is built. Arguments must be set
 * before the fragment is created, since getArguments is used without a null check.
 */
package tw.com.peltanor.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.crystal.R;

public class TutorialPageFragment
		extends Fragment {

	private String url;

	public static TutorialPageFragment newInstance() {
		return new TutorialPageFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString(AppTutorialActivity.URL_EXTRA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_app_tutorial_page, container, false);
		WebView webView = rootView.findViewById(R.id.webview);
		webView.loadUrl(url);
		// Loading the URL in the same view and returning false keeps tapped links inside this
		// WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		webView.setVisibility(View.VISIBLE);
		return rootView;
	}
}
