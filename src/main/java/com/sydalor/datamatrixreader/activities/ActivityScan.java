/*
 * Sets up a camera barcode view that decodes only DataMatrix, waits for one decode, and finishes
 * with the decoded text as the result. The camera preview runs only between onResume and onPause.
 */
package com.sydalor.datamatrixreader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.sydalor.datamatrixreader.R;

import java.util.Collections;
import java.util.List;

/**
 * The app's own scanner: reads one DataMatrix code from the camera and returns it to
 * Activity1Info under "result". Back leaves with RESULT_CANCELED.
 */
public class ActivityScan extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        barcodeView = findViewById(R.id.barcodeView);
        // Only DATA_MATRIX is in the format list, so other symbologies in view are never reported.
        // The null hints and character set leave the decoder at its defaults.
        barcodeView.getBarcodeView().setDecoderFactory(
                new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.DATA_MATRIX), null, null, false));
        // decodeSingle fires the callback for one result only, so finishing inside it ends the
        // screen on the first code read.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Intent data = new Intent();
                data.putExtra("result", result.getText());
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the camera and starts decoding whenever the screen comes to the front.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the screen is hidden, so another screen or app can open it.
        barcodeView.pause();
    }
}
