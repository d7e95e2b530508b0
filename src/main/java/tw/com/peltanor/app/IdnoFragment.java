/*
 * Puts a web home page behind a national ID entry. When the activity is created, a missing stored
 * ID shows the entry form. With an ID stored, the WebView loads the home page if the network is
 * available, and the offline panel is shown otherwise. Submit checks the ID's format and checksum,
 * saves it, reports it with the push id through ServerRegistrar and switches to the web page. The
 * WebView's clients keep links inside the view, send "tel:" links to the dialer and show a loading
 * dialog until progress passes 98; package methods let the host drive back navigation and reloads.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.app.util.ServerRegistrar;
import tw.com.peltanor.crystal.R;

public class IdnoFragment extends Fragment {

    private View rootView;
    private WebView homeWebView;
    private LinearLayout idnoLayout;
    private RelativeLayout homeWebLayout, offlineLayout;
    private Button submitButton;
    private EditText idnoEditText;
    private ApplicationHelper appHelper;
    /**
     * Created for each in-view navigation and dismissed either when progress passes 98 or when the
     * next navigation starts.
     */
    private ProgressDialog progressDialog;

    /**
     * Checks run in order: network, non-empty input, format, checksum. The empty-input, bad-input
     * and network failures each show their own toast.
     */
    private void onSubmitClick(View view) {
        if (new AppSetup().isNetworkAvailable(requireActivity())) {
            if (!idnoEditText.getText().toString().equals("")) {
                if (new AppSetup().isNetworkAvailable(requireActivity())) {
                    int checksum, i;
                    int[] multipliers;

                    String idno = idnoEditText.getText().toString().toUpperCase();
                    // Weights for the nine digits after the letter; the last digit is weighted 1.
                    multipliers = new int[]{8, 7, 6, 5, 4, 3, 2, 1, 1};
                    // The input is upper-cased first, so a lowercase letter passes; the pattern is
                    // exactly one letter followed by nine digits.
                    if (idno.matches("^[A-Z][0-9]{9}$")) {
                        // national ID checksum: the letter's two-digit code plus the weighted digits
                        checksum = ((("ABCDEFGHJKLMNPQRSTUVXYWZIO".indexOf(idno.substring(0, 1)) + 10) / 10) + ((("ABCDEFGHJKLMNPQRSTUVXYWZIO".indexOf(idno.substring(0, 1)) + 10) % 10) * 9));

                        for (i = 0; i < 9; i++) {
                            checksum += Integer.parseInt(idno.substring(i + 1, i + 2)) * multipliers[i];
                        }

                        // The ID is valid when the weighted total ends in 0. The variable is
                        // reused as a flag: 0 means valid and 1 means invalid.
                        if (checksum % 10 != 0) {
                            checksum = 1;
                        } else {
                            checksum = 0;
                        }

                        if (checksum == 0) {
                            // Saved before registering, so later onActivityCreated calls skip the
                            // entry form.
                            appHelper.setPreference("national_id", idno);
                            ServerRegistrar.updateDevice(requireActivity(), appHelper.getPreference("push_id"), "YOUR_APP_KEY", idno);
                            idnoLayout.setVisibility(View.GONE);

                            homeWebView.loadUrl("https://portal.example/app/on_link.php");
                            homeWebLayout.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(requireActivity(), getString(R.string.err_ipnut_idno_2), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.err_ipnut_idno_2), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(requireActivity(), getString(R.string.err_ipnut_idno_1), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(requireActivity(), getString(R.string.err_network), Toast.LENGTH_SHORT).show();
        }
    }

    void reloadHomePage() {
        // Drops the back/forward entries before the home page loads again.
        homeWebView.clearHistory();
        homeWebView.loadUrl("https://portal.example/app/on_link.php");
    }

    boolean canGoBack() {
        return homeWebView.canGoBack();
    }

    void goBack() {
        homeWebView.goBack();
    }

    void reloadHome() {
        homeWebView.loadUrl("https://portal.example/app/on_link.php");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the application context to be an ApplicationHelper; otherwise the cast throws.
        appHelper = (ApplicationHelper) requireActivity().getApplicationContext();
        // submitButton was bound in onCreateView, which the lifecycle runs before this method.
        submitButton.setOnClickListener(this::onSubmitClick);

        WebSettings webSettings = homeWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // A null preference means no ID has been saved yet.
        if (appHelper.getPreference("national_id") == null) {
            idnoLayout.setVisibility(View.VISIBLE);
            homeWebLayout.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.GONE);
        } else {
            idnoLayout.setVisibility(View.GONE);
            if (new AppSetup().isNetworkAvailable(requireActivity())) {
                offlineLayout.setVisibility(View.GONE);
                homeWebLayout.setVisibility(View.VISIBLE);

                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                homeWebView.loadUrl("https://portal.example/app/on_link.php");
            } else {
                homeWebLayout.setVisibility(View.GONE);
                offlineLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes all thread-policy checks for the calling thread from this point on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_idno, container, false);
        }

        idnoLayout = rootView.findViewById(R.id.idnoLinearLayout);
        homeWebLayout = rootView.findViewById(R.id.homeWebRelativeLayout);
        offlineLayout = rootView.findViewById(R.id.offLineRelativeLayout);

        submitButton = rootView.findViewById(R.id.button1);
        idnoEditText = rootView.findViewById(R.id.idnoEditText);
        homeWebView = rootView.findViewById(R.id.homeWebView);

        homeWebView.setHorizontalScrollBarEnabled(false);
        homeWebView.setVerticalScrollBarEnabled(false);

        homeWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if ((progressDialog != null)) {
                    // Dismisses once progress reaches 99 or 100.
                    if (newProgress > 98) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

        homeWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Closes any earlier dialog first, so at most one loading dialog is held in the
                // field.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Matches "tel:" anywhere in the URL and opens the dialer without loading the
                // page.
                if (url.contains("tel:")) {
                    IdnoFragment.this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } else {
                    progressDialog = ProgressDialog.show(requireActivity(), "", getString(R.string.loading_msg), true);
                    view.loadUrl(url);
                }

                // Returning true keeps the WebView from loading the URL by itself; the branch
                // above has already handled it.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the three layouts when the fragment is destroyed.
        idnoLayout.removeAllViews();
        homeWebLayout.removeAllViews();
        offlineLayout.removeAllViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the cached rootView from its parent. A View that still has a parent cannot be
        // added again, so this lets the next onCreateView return it.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }
}
