/*
 * Drives the QR scanner control end to end on Robolectric's shadow camera. The scanner is laid out
 * in an activity and its camera preview is started. A synthetic NV21 frame holding a QR code is
 * then pushed through the preview callback, and the test checks the FormResult the scanner reports
 * and that its camera closes afterwards. The helpers reach into the barcode view by reflection and
 * by searching its children, and idleUntil keeps the main looper running while background threads
 * work.
 */
package com.torrovik.cardterminal.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.sdk.common.ui.FormResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CustomQrScannerTest {

    @Test
    public void cameraFrameGivesQrFormResult() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera 0 in the shadow camera before anything opens one.
        ShadowCamera.addCameraInfo(0, back);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomQrScanner scanner = new CustomQrScanner(activity);
        activity.setContentView(scanner);
        List<FormResult> results = new ArrayList<>();
        scanner.setId("qr_scan");
        // Every reported result lands in this list, which the polling below reads from the test
        // thread.
        scanner.setAction(results::add);
        shadowOf(Looper.getMainLooper()).idle();

        // Both arguments are null; after this call the barcode view is expected to expose a camera
        // instance.
        scanner.parse(null, null);
        BarcodeView preview = scanner.getBarcodeView();
        CameraManager cameraManager = cameraManager(preview.getCameraInstance());
        TextureView texture = textureView(preview);
        // the preview starts once the surface has the size the layout gave it
        assertTrue(idleUntil(() -> cameraManager.getPreviewSize() != null && texture.getWidth() > 0));
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        // Sets the surface texture and calls the listener directly, using the view's measured
        // size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        assertTrue(idleUntil(() -> shadowOf(cameraManager.getCamera()).isPreviewing()));

        byte[] frame = frameWithQr("T2P-ORDER-1500", cameraManager.getPreviewSize().width, cameraManager.getPreviewSize().height);
        Camera camera = cameraManager.getCamera();
        // The frame is fed again on each pass until a result arrives, so it does not matter on
        // which pass the decoder is ready for it.
        assertTrue(idleUntil(() -> {
            if (results.isEmpty()) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            return !results.isEmpty();
        }));
        assertEquals("qr_scan", results.get(0).getIdControl());
        assertEquals("T2P-ORDER-1500", results.get(0).getValue());
        // Error code "0" marks a result without error.
        assertEquals("0", results.get(0).getErrorCode());

        // the scanner pauses after a result: its camera closes
        assertTrue(idleUntil(preview::isCameraClosed));
    }

    /** An NV21 camera frame, white, with the QR code of text in its middle. */
    private static byte[] frameWithQr(String text, int width, int height) throws Exception {
        // NV21 holds a full Y plane followed by interleaved V and U at quarter resolution, so a
        // 640x480 frame takes 307200 + 153600 = 460800 bytes. Luma 0xFF is white and chroma 0x80
        // is neutral, giving a plain white image.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // The code takes half the shorter side: in a 640x480 frame that is 480/2 = 240, placed at
        // left 200 and top 120. Each dark module sets its luma byte to 0, which is black.
        int size = Math.min(width, height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (qr.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private static CameraManager cameraManager(CameraInstance instance) throws Exception {
        assertNotNull(instance);
        // getCameraManager is not public, so it is looked up as a declared method and made
        // accessible.
        Method getter = CameraInstance.class.getDeclaredMethod("getCameraManager");
        getter.setAccessible(true);
        return (CameraManager) getter.invoke(instance);
    }

    private static TextureView textureView(ViewGroup preview) {
        // Returns the first TextureView child; a preview without one fails the test with an
        // AssertionError.
        for (int i = 0; i < preview.getChildCount(); i++) {
            View child = preview.getChildAt(i);
            if (child instanceof TextureView) {
                return (TextureView) child;
            }
        }
        throw new AssertionError("no preview surface");
    }

    /** Runs the main looper while the camera and decoder threads work, until the condition holds. */
    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s, polling every 20 ms; the condition is checked right after each idle
        // so that main-thread callbacks have already run.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
