/*
 * Launch screen that gates entry to MainActivity behind a connectivity check, a permission
 * request, a Google Play services check and an optional Firebase instance id request. onCreate
 * calls startWithNetworkCheck. If the device is online, requestPermissions runs after one second.
 * It either asks for a permission, whose result callback resumes with continueStartup, or calls
 * continueStartup directly. continueStartup shows the progress bar and calls checkPlayServices. On
 * success it goes through registerPushToken to openMainActivity; otherwise it goes to
 * openMainActivity directly. When offline, a non-cancelable dialog repeats until the network is
 * available or the user exits.
 */
package tw.com.peltanor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Objects;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.NetworkState;
import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.crystal.R;

public class FCMActivity extends Activity {

    private ImageView mImageView;
    private ProgressBar mProgressBar;

    private void showNetworkErrorDialog() {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(FCMActivity.this);
        dlg.setTitle(R.string.warning);
        dlg.setMessage(R.string.err_network);
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        dlg.setCancelable(false);
        // Calling show() on the builder again creates and shows a new dialog, so the user stays in
        // this loop until the AppSetup check reports a network. The dialog is not cancelable, so
        // Back cannot escape it.
        dlg.setPositiveButton(R.string.connected_btn, (dialog, which) -> {
            if ( !new AppSetup().isNetworkAvailable(this) ){
                dlg.show();
            } else {
                continueStartup();
            }
        });

        dlg.setNegativeButton(R.string.exit_msg1, (dialog, which) -> {
            dialog.dismiss();
            // Ends the whole process rather than only this activity.
            System.exit(0);
        });

        dlg.show();
    }

    /***
     * Requests the contacts permission while the camera permission is not granted,
     * otherwise continues the startup
     */
    private void requestPermissions() {
        if ( ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 500 is the value onRequestPermissionsResult checks before continuing.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    500);
        } else {
            continueStartup();
        }
    }

    private void registerPushToken(){
        // Ask Firebase for a push id when none is stored yet
        ApplicationHelper application = (ApplicationHelper) getApplicationContext();
        String push_id = application.getPreference("push_id");
        // A Firebase request is started only when no push_id preference is stored. The Completable
        // is fired on an IO thread and its outcome is not awaited: openMainActivity below runs
        // straight away.
        if (Objects.equals(push_id, null)) {
            Completable.fromCallable(() -> FirebaseInstanceId.l().g())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }

        openMainActivity();
    }

    private void openMainActivity(){
        mProgressBar.setVisibility(View.INVISIBLE);
        Intent intent = new Intent();
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, and
        // NO_ANIMATION suppresses the transition. finish() then keeps the launch screen off the
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClass(FCMActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        System.gc();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int playStoreAvailable = api.isGooglePlayServicesAvailable(this);

        // Google Play services are missing or outdated
        if (playStoreAvailable != ConnectionResult.SUCCESS) {
            // For a resolvable error, a system dialog is shown with request code 9000. Otherwise
            // the activity finishes. In both cases false is returned, and continueStartup then
            // skips registerPushToken.
            if (api.isUserResolvableError(playStoreAvailable))
                api.getErrorDialog(this, playStoreAvailable, 9000).show();
            else {
                this.finish();
            }
            return false;
        }
        return true;
    }

    private void continueStartup(){
        mProgressBar.setVisibility(View.VISIBLE);
        // The progress bar shown here is hidden again in openMainActivity, which every path from
        // this method reaches.
        if (checkPlayServices()) {
            registerPushToken();
        } else {
            openMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Startup continues whatever the user chose, because grantResults is not read. Other
        // request codes are ignored.
        if(requestCode == 500){  //500 = REQUEST_CODE
            continueStartup();
        }
    }

    private void startWithNetworkCheck(){
        if ( new NetworkState(this).getConnected() ){
                // The Handler is tied to the main thread's looper, because onCreate runs there.
                // The one-second delay keeps the launch image on screen before the permission
                // step.
                new Handler().postDelayed(this::requestPermissions, 1000);
        } else {
            showNetworkErrorDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fcm);

        mImageView = findViewById(R.id.launch_img);
        mProgressBar = findViewById(R.id.progressBar);
        mImageView.setImageResource(R.drawable.app_launch);
        startWithNetworkCheck();
    }

    @Override
    protected void onDestroy() {
        mImageView = null;
        super.onDestroy();
    }
}
