/*
 * Tests ScannerImpl in two ways: decoding a grey frame directly, and a camera scan through a
 * decode service that Robolectric's service shadow binds in place of a real app. The camera scan
 * takes its picture from the path in the system property cameradecode.image, and the @After method
 * clears that property after every test. The second test calls the scanner's ServiceConnection by
 * hand, first disconnecting it and then connecting it again. A scan after that goes to the new
 * binding and reports through the callback.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.dorvovan.cameradecode.aidl.VirtualCameraDecodeService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScannerImplTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own scanner.
     */
    private final ScannerImpl scanner = new ScannerImpl(RuntimeEnvironment.getApplication());

    @After
    public void noPicture() {
        // Clearing the property here stops one test's picture path from reaching the next test's
        // decode service.
        System.clearProperty("cameradecode.image");
    }

    @Test
    public void decodesAFrameAndTheCameraScan() throws Exception {
        // The QR matrix is 120 by 120, and get(x, y) is true for a dark module.
        BitMatrix qr = new QRCodeWriter().encode("PAY-42", BarcodeFormat.QR_CODE, 120, 120);
        byte[] grey = new byte[120 * 120];
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                // Luminance bytes are stored row by row, so pixel (5, 2) lands at 2 * 120 + 5 =
                // 245. A dark module is 0 and a light one is 255, cast to a signed byte.
                grey[y * 120 + x] = (byte) (qr.get(x, y) ? 0 : 255);
                // This builds the same picture as RGB, black or white, so it can be written out as
                // the PNG used by the camera scan.
                image.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        assertEquals("PAY-42", scanner.decode(grey, 120, 120));
        // An all-zero frame is uniformly black and holds no code, so decode returns null.
        assertNull(scanner.decode(new byte[120 * 120], 120, 120));
        scanner.stop();

        File picture = File.createTempFile("code", ".png");
        picture.deleteOnExit();
        ImageIO.write(image, "png", picture);
        // The scan's picture comes from this property, and with it pointing at the PNG the scan
        // reports PAY-42, as the final assertion checks.
        System.setProperty("cameradecode.image", picture.getPath());
        // The shadow answers bindService for this action and package with the given component and
        // binder, so the scanner connects without an installed service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dorvovan.cameradecode.service").setPackage("com.dorvovan.cameradecode.service"),
                new ComponentName("com.dorvovan.cameradecode.service", "CameraDecodeService"), new VirtualCameraDecodeService());
        final List<String> results = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onInit(int code) {
                results.add("init " + code);
            }

            @Override
            public void onResult(int code, String data) {
                results.add(code + " " + data);
            }
        };
        scanner.init(new ScanOptions(), callback);
        // Running the main looper delivers the queued service connection and the onInit call.
        // Without it the list would lack "init 0".
        shadowOf(Looper.getMainLooper()).idle();
        // Once bound, configureListener returns 0 and the scan result arrives at onResult as "0
        // PAY-42".
        assertEquals(0, scanner.configureListener(0, callback));
        scanner.release();
        // The order matters: init is reported before the scan result.
        assertEquals("[init 0, 0 PAY-42]", results.toString());
    }

    /** The decode service died and the system binds it again: the scanner takes the new binding. */
    @Test
    public void takesTheServiceAgainWhenItIsReboundAfterItDied() {
        ComponentName service = new ComponentName("com.dorvovan.cameradecode.service", "CameraDecodeService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dorvovan.cameradecode.service").setPackage("com.dorvovan.cameradecode.service"),
                service, new VirtualCameraDecodeService());
        final List<String> results = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onInit(int code) {
                results.add("init " + code);
            }

            @Override
            public void onResult(int code, String data) {
                results.add(code + " " + data);
            }
        };
        scanner.init(new ScanOptions(), callback);
        shadowOf(Looper.getMainLooper()).idle();
        // The first recorded connection is the one the scanner opened in init.
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        // Calling these directly mimics the service dying and then the system binding it again,
        // with a fresh binder.
        connection.onServiceDisconnected(service);
        connection.onServiceConnected(service, new VirtualCameraDecodeService());
        // bound again: the scan goes to the service (it has no frame), not to the unbound -1
        scanner.configureListener(0, callback);
        scanner.release();
        // The scan on the rebound service has no picture, since the property is unset, and it
        // reports -1 through onInit rather than through onResult.
        assertEquals("[init 0, init -1]", results.toString());
    }
}
