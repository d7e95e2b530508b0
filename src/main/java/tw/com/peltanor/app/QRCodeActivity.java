package tw.com.peltanor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import tw.com.peltanor.app.util.Logger;
import tw.com.peltanor.crystal.R;

public class QRCodeActivity
		extends Activity
		implements ZXingScannerView.ResultHandler {

	private ZXingScannerView scannerView;
	private String qrBaseUrl;

	@Override
	public void handleResult(Result result) {
		// 取得Scan回應,如果為QR_CODE格式則返回呼叫者
		Logger.debug("QRcode URL", result.getText());
		Logger.debug("QRCode Format", result.getBarcodeFormat().toString());
		final String url = "https://" + qrBaseUrl + result.getText();

		if (result.getBarcodeFormat().toString().equals("QR_CODE")) {
			setResult(RESULT_OK, new Intent().putExtra(MainActivity.qrCodeUrlKey, url));
			finish();
		}
		else {
			Toast.makeText(this, getString(R.string.qrcode_error),
					Toast.LENGTH_SHORT).show();
		}
		// Restarts the preview so the next code can be read after a rejected format.
		scannerView.resumeCameraPreview(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 透過intent取得qrcodeType, qrBaseUrl
		scannerView = new ZXingScannerView(this);
		qrBaseUrl = getIntent().getStringExtra("QRCODE_URL");
		setContentView(scannerView);
	}

	@Override
	public void onPause() {
		super.onPause();
		scannerView.stopCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}
}
