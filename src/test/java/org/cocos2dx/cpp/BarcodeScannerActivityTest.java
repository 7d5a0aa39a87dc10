/*
 * Robolectric tests for BarcodeScannerActivity that cover full-screen scanning of a generated
 * barcode frame, the scaled close button, and the camera-permission paths. Each test builds the
 * activity through start(), which optionally grants CAMERA and runs the whole create-start-resume
 * lifecycle via setup(). The shared intent field is both the launch intent and the reference for
 * the relaunch check in the last test.
 */
package org.cocos2dx.cpp;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import jp.app.barcodeanimalhunter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {
    private final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeScannerActivity.class);

    private ActivityController<BarcodeScannerActivity> start(boolean granted) {
        // When granted is false nothing is granted, so the activity sees CAMERA as missing.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        return Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup();
    }

    @Test
    public void scanHandsTheTextBack() throws Exception {
        // Camera 0 must be registered with the shadow before setup so the scanner has a camera to
        // open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        intent.putExtra("BEEP_ENABLED", false);
        BarcodeScannerActivity activity = start(true).get();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        BarcodeView view = ((CompoundBarcodeView) activity.findViewById(R.id.barcodeView)).getBarcodeView();
        TextureView texture = (TextureView) view.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The listener is called by hand to hand the view a surface; 640x480 matches the frame
        // built below.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);

        // The frame is a 640x480 luminance plane, white except for the 240x160 barcode copied in
        // at offset (200,160). For example, index 160*640+200 maps to code pixel (0,0), and a set
        // module there becomes 0 (black).
        var code = new MultiFormatWriter().encode("ANIMAL-42", BarcodeFormat.CODE_128, 240, 160);
        byte[] frame = new byte[640 * 480];
        for (int i = 0; i < 640 * 480; i++) {
            int x = i % 640 - 200, y = i / 640 - 160;
            frame[i] = (byte) (x >= 0 && x < 240 && y >= 0 && y < 160 && code.get(x, y) ? 0 : 255);
        }
        // The camera manager is not reachable through the public API, so reflection opens it.
        var manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        // Up to 100 rounds of about 50 ms each: the frame is pushed into the preview callback once
        // the camera exists, and the main looper is idled so the decode result can finish the
        // activity.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Camera camera = ((CameraManager) manager.invoke(view.getCameraInstance())).getCamera();
            if (camera != null) shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ANIMAL-42", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void closeButtonShowsScaledAssetAndCloses() throws Exception {
        BarcodeScannerActivity activity = start(true).get();
        ImageButton button = (ImageButton) activity.findViewById(R.id.imageButton);
        int height = BitmapFactory.decodeStream(activity.getAssets().open("btn_close.png")).getHeight();
        // The expected size scales the asset by display height over 1136, so a 1136-pixel-high
        // display keeps the asset height unchanged.
        float scale = activity.getWindowManager().getDefaultDisplay().getHeight() / 1136.0f;
        assertEquals((int) (height * scale), button.getDrawable().getIntrinsicHeight());
        button.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPermissionAsksAndCloses() {
        var controller = start(false);
        BarcodeScannerActivity activity = controller.get();
        // The permission request shows up as an activity started for result with request code 0.
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(activity.findViewById(R.id.barcodeView));
        // -1 is PERMISSION_DENIED; a denial finishes the activity without launching anything else.
        activity.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{-1});
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The first instance is torn down before a second one is started.
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();

        BarcodeScannerActivity cancelled = start(false).get();
        // Empty arrays model a cancelled permission dialog, which must also finish the activity.
        cancelled.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void grantedOnAskingStartsTheScreenAgain() {
        BarcodeScannerActivity activity = start(false).get();
        // This consumes the permission request so that the next started activity is the relaunch.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{0});
        assertTrue(activity.isFinishing());
        // filterEquals ignores extras, so the relaunch only needs to match the component of the
        // launch intent.
        assertTrue(intent.filterEquals(shadowOf(activity).getNextStartedActivityForResult().intent));
    }
}
