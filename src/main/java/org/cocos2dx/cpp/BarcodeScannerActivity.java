/*
 * Shows a full-screen camera barcode scanner with a close button, but only once camera permission
 * is held. onCreate checks the permission; if it is missing it requests it and sets no layout, and
 * onRequestPermissionsResult then either relaunches the activity with the same intent or finishes.
 * When the permission is held, a CaptureManager reads its scan settings from the intent and runs
 * decoding. Each lifecycle method forwards to it only when the flag set in onCreate is true.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.IOException;
import java.io.InputStream;

import jp.app.barcodeanimalhunter.R;

public class BarcodeScannerActivity extends AppCompatActivity {
    /**
     * Set once in onCreate; when false, capture stays null, so every later use of capture checks
     * this first.
     */
    private Boolean isPermissionGranted;

    private CompoundBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private ImageButton imageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPermissionGranted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED;

        if (!isPermissionGranted) {
            // Request code 0 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Window flags and features are set before setContentView, since Android rejects
            // feature requests made after content is added.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflate the layout for this activity
            setContentView(R.layout.activity_custom_scanner);

            barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.barcodeView);
            capture = new CaptureManager(this, barcodeScannerView);
            capture.initializeFromIntent(getIntent(), savedInstanceState);
            capture.decode();

            //閉じるボタン
            imageButton = (ImageButton) findViewById(R.id.imageButton);
            try {
                InputStream file = getResources().getAssets().open("btn_close.png");
                Bitmap image = BitmapFactory.decodeStream(file);
                file.close();

                int display_h = getWindowManager().getDefaultDisplay().getHeight();
                // Scales the image by display height over 1136; a 100×100 image on a
                // 1920-pixel-tall display becomes 169×169 (100 × 1920 / 1136, truncated).
                image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * (display_h / 1136.0f)), (int) (image.getHeight() * (display_h / 1136.0f)), false);

                imageButton.setImageBitmap(image);
            } catch (IOException e) {
            }

            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //スキャン画面がとじる
                    finish();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Scanの画面に現在の画面を開く
                    finish();
                    // Relaunching with the same intent runs onCreate again, now with permission
                    // held, so the scanner gets built with the original settings.
                    startActivity(getIntent());
                } else {
                    //スキャン画面がとじる
                    finish();
                }
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission the capture manager was never created, so there is nothing to resume.
        if (isPermissionGranted) {
            capture.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isPermissionGranted) {
            capture.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isPermissionGranted) {
            capture.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isPermissionGranted) {
            capture.onSaveInstanceState(outState);
        }
    }

}
