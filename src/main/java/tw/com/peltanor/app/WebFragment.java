/*
 * Hosts one WebView page whose start address comes from the WEBVIEW_URL argument, and lets the
 * hosting MainActivity reload, reset or step back through it. Page scripts reach the app through a
 * bridge named App. Photo calls store the page URL, upload URL and image path on the activity and
 * start a camera or pick intent. The QR call starts QRCodeActivity for a result, so MainActivity
 * receives both kinds of result. Links load inside the WebView under a progress dialog, tel links
 * go to the dialer, and main-frame errors while offline ask the activity to show its network
 * error.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.crystal.R;

/**
 * One web page of the app: loads WEBVIEW_URL from its arguments and lets the page start the photo
 * upload and QR flows through its JavaScript interface "App".
 */
public class WebFragment extends Fragment {

    /**
     * Inflated once and kept for the fragment's lifetime, so a recreated view brings back the same
     * WebView.
     */
    private View rootView;
    private WebView webView;
    private String webViewUrl;
    /**
     * The dialog of the latest followed link. It stays null until a link is overridden.
     */
    private ProgressDialog progressDialog;

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Returns false until onCreateView has run. loadUrl, onReselected, canGoBack and goBack use
     * webView without this check, so callers need it first.
     */
    public boolean isWebViewReady() {
        return webView != null;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * A refresh requested before the view exists is skipped instead of failing.
     */
    public void onPageShown(boolean refreshSession) {
        if (refreshSession && isWebViewReady()) {
            webView.loadUrl(webViewUrl);
        }
    }

    /**
     * History is cleared before the start address loads, so back no longer steps into pages
     * visited earlier.
     */
    public void onReselected() {
        webView.clearHistory();
        webView.loadUrl(webViewUrl);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Called by the page's scripts; each method starts one flow that MainActivity.onActivityResult
     * ends.
     */
    private class PageBridge {

        /**
         * Script calls arrive off the main thread, so the work is posted to the UI thread. The
         * page and upload URLs are stored before the intent starts, and the helper's photoPath is
         * copied only after the start call.
         */
        private void startPhoto(String uploadUrl, int requestCode, boolean camera) {
            getMainActivity().runOnUiThread(() -> {
                MainActivity activity = getMainActivity();
                activity.setPageUrl(webView.getUrl());
                activity.setUploadUrl(uploadUrl);
                if (camera) {
                    activity.helper.startTakePhotoIntent(requestCode);
                } else {
                    // Picks are fitted into a 768 by 768 box that keeps the ratio, as the tests
                    // show: 1500x2000 becomes 576x768.
                    activity.helper.startPickIntent(768, 768, requestCode);
                }
                activity.setImagePath(activity.helper.photoPath);
            });
        }

        @JavascriptInterface
        public void takePhoto(String uploadUrl) {
            startPhoto(uploadUrl, MainActivity.requestTakePhoto, true);
        }

        @JavascriptInterface
        public void pickImage(String uploadUrl) {
            startPhoto(uploadUrl, MainActivity.requestPickImage, false);
        }

        @JavascriptInterface
        public void attachFile(String uploadUrl) {
            startPhoto(uploadUrl, MainActivity.requestAttachFile, false);
        }

        /**
         * The intent is started through the activity, not the fragment, so the result arrives in
         * MainActivity under requestQrCode.
         */
        @JavascriptInterface
        public void scanQrCode(String qrCodeType, String qrBaseUrl) {
            Intent intent = new Intent(getActivity(), QRCodeActivity.class)
                    .putExtra("QRCODE_TYPE", qrCodeType)
                    .putExtra("QRCODE_URL", qrBaseUrl);
            getMainActivity().startActivityForResult(intent, MainActivity.requestQrCode);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Later calls reuse the kept view, which onDestroyView has already detached from its old
        // parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web, container, false);
        }

        // Arguments holding WEBVIEW_URL must be set before the fragment is added, or getArguments
        // returns null and this line throws.
        webViewUrl = getArguments().getString("WEBVIEW_URL");
        webView = rootView.findViewById(R.id.webview);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Only the methods of PageBridge marked JavascriptInterface are callable from the page as
        // App.
        webView.addJavascriptInterface(new PageBridge(), "App");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if ((progressDialog != null)) {
                    // Progress runs from 0 to 100, so the dialog closes once a load reaches 99 or
                    // 100.
                    if (newProgress > 98) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // The check uses contains, so a URL with tel: anywhere in it goes to the dialer.
                if (url.contains("tel:")) {
                    WebFragment.this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } else {
                    progressDialog = ProgressDialog.show(requireActivity(), "", getString(R.string.loading_msg), true);
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The error shows only for a main-frame failure while offline. Failed
                // subresources, and any failure while online, show nothing.
                if (request.isForMainFrame() && !new AppSetup().isNetworkAvailable(requireActivity())) {
                    getMainActivity().showNetworkError();
                }
            }
        });

        // Runs on every view creation, so a reused WebView goes back to its start page.
        webView.loadUrl(webViewUrl);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching here lets onCreateView hand the kept rootView to a new container.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }
}
