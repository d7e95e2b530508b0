/*
 * Scans barcodes with the camera view and opens a scanned QR code's text in WebFragment. The app
 * token is appended only for http or https addresses on the portal host. Other barcode formats
 * show an error toast. The camera starts in onResume and stops in onPause, and the preview is
 * resumed after each result so scanning continues.
 */
package tw.com.peltanor.app;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import tw.com.peltanor.app.util.Logger;
import tw.com.peltanor.crystal.R;

public class QrCodeFragment extends Fragment implements ZXingScannerView.ResultHandler {

    private ZXingScannerView qrScanner;

    private MainActivity getMainActivity() {
        // Assumes the host activity is a MainActivity.
        return (MainActivity) getActivity();
    }

    public static QrCodeFragment newInstance() {
        return new QrCodeFragment();
    }

    private static boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "portal.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void handleResult(Result result) {
        String qrCodeURL;

        Logger.debug("QRcode URL", result.getText());
        Logger.debug("QRCode Format", result.getBarcodeFormat().toString());
        qrCodeURL = result.getText();

        // Compares the format's name, so only QR_CODE opens a page.
        if (result.getBarcodeFormat().toString().equals("QR_CODE")) {
            if (isPortalUrl(qrCodeURL)) {
                // Text that is not a portal address is passed on unchanged.
                qrCodeURL = getMainActivity().appendAppToken(qrCodeURL);
            }
            getMainActivity().switchFragment(WebFragment.class, qrCodeURL);
        } else {
            Toast.makeText(getActivity(), getString(R.string.qrcode_error), Toast.LENGTH_SHORT).show();
        }

        // Restarts the preview after every result, whichever branch ran, so the next code can be
        // read.
        qrScanner.resumeCameraPreview(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new scanner view is created on each view creation and used as the whole fragment view.
        qrScanner = new ZXingScannerView(getActivity());
        return qrScanner;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera while paused; onResume starts it again.
        qrScanner.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment as the result handler before starting the camera, so results
        // reach handleResult.
        qrScanner.setResultHandler(this);
        qrScanner.startCamera();
    }
}
