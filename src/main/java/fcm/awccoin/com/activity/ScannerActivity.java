/*
 * Full-screen QR scanner that returns a scanned code to the screen that started it.
 * startActivityForResult launches it with REQUEST_QRCODE, the code MainActivity checks. The camera
 * runs only between onResume and onPause. The first decoded barcode ends the screen: a QR_CODE
 * gives RESULT_OK with its trimmed text in the "result" extra, and any other format gives
 * RESULT_CANCELED and a toast.
 */
package fcm.awccoin.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;

import fcm.awccoin.com.util.Trace;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    public static final int REQUEST_QRCODE = 101;
    private ZXingScannerView mScannerView;

    public static void startActivityForResult(BaseActivity activity) {
        activity.startPageForResult(ScannerActivity.class, REQUEST_QRCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again on each resume, before the camera starts, so no scan
        // result arrives without a receiver.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        Trace.d(rawResult.getText()); // Prints scan results
        Trace.d(rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)
        Log.e("ibr", ">>>" + rawResult.getBarcodeFormat().toString());
        // Resume scanning
        mScannerView.resumeCameraPreview(this);
        // The launching intent is reused as the result data. The "result" extra holds the trimmed
        // text, and the "" + prefix makes it a String.
        Intent intent = getIntent();
        intent.putExtra("result", "" + rawResult.getText().trim());

        // Compares the enum name of the barcode format, so, for example, an EAN_13 barcode is
        // rejected.
        if ("QR_CODE".equals(rawResult.getBarcodeFormat().toString())) {
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            setResult(RESULT_CANCELED, intent);
            Toast.makeText(this, "잘못된 코드입니다. 다시 스캔바랍니다.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A Back press always reports RESULT_CANCELED, which MainActivity ignores.
        setResult(RESULT_CANCELED);
        finish();
    }
}
