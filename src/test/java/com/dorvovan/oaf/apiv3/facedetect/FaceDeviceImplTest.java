/*
 * Binds FaceDeviceImpl to VirtualFaceService through Robolectric's bind shadow and walks its
 * lifecycle. detect fails before init, and init reports code 0 once the main looper runs. The
 * version is readable while bound, detect returns -3 with this service, and release clears the
 * version.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorvovan.face.VirtualFaceService;
import com.dorvovan.face.entity.FaceResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceDeviceImplTest {

    @Test
    public void bindsTheFaceServiceAndLoadsItsModel() {
        // The intent names both the action and the explicit class, and the shadow matches on both
        // to hand back this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.dorvovan.face.core.service.face.recognition.service").setClassName("com.dorvovan.face",
                "com.dorvovan.face.core.service.FaceDetectService"), new ComponentName("com.dorvovan.face",
                "FaceDetectService"), new VirtualFaceService());
        FaceDeviceImpl face = new FaceDeviceImpl(RuntimeEnvironment.getApplication());
        final List<Integer> codes = new ArrayList<>();
        FaceDetectCallback callback = new FaceDetectCallback() {
            @Override
            public void onInitResult(int code) {
                codes.add(code);
            }

            @Override
            public void onResult(int code, FaceResult faceResult) {
                codes.add(code);
            }
        };
        // Before init there is no service, so detect returns -1 and the callback list stays empty.
        assertEquals(-1, face.detect(callback));
        face.init(new Bundle(), callback);
        // Idling the main looper delivers the connection, which then reports the init result 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0]", codes.toString());
        assertEquals("face-standin-1.0", face.getVersion());
        // With the bound service, detect returns -3.
        assertEquals(-3, face.detect(callback));
        face.release();
        // After release no service is held, so getVersion returns null.
        assertEquals(null, face.getVersion());
    }
}
