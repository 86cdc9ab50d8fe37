/*
 * Binds SmartPosManager to VirtualSystemService by explicit component and checks what
 * SystemControllerImpl does through it. Settings calls land as stored values that service.get
 * reads back, and install and uninstall report codes through an OperationCallback. Shutdown leaves
 * the value "off" under "power". The service has to be registered with the shadow before
 * SmartPosManager.init, and the main looper has to run before the controller is used.
 */
package com.dorvovan.oaf.apiv3.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorvovan.oaf.apiv3.OperationCallback;
import com.dorvovan.oaf.apiv3.SmartPosManager;
import com.xgd.smartpos.manager.VirtualSystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemControllerImplTest {

    @Test
    public void reachesTheSystemServiceForSettingsInstallsAndPowerOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VirtualSystemService service = new VirtualSystemService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(new ComponentName(
                "com.xgd.possystemservice", "com.xgd.smartpos.systemservice.SystemInterfaceService")),
                new ComponentName("com.xgd.possystemservice", "SystemInterfaceService"), service);
        // init starts the bind, and the following idle delivers the connection.
        SmartPosManager.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        SystemControllerImpl controller = new SystemControllerImpl(app);

        // USB CDC starts disabled, and enabling it flips the reading.
        assertFalse(controller.isUsbCdcEnabled());
        assertEquals(0, controller.enableUsbCdc());
        assertTrue(controller.isUsbCdcEnabled());
        assertEquals(0, controller.enableAirplaneMode());
        assertTrue(controller.isAirplaneModeOn());
        assertEquals(0, controller.disableTaskButton());
        // disableTaskButton stores false under the key "taskKey".
        assertEquals(false, service.get("taskKey"));
        assertEquals(0, controller.setNtpServer("ntp.example.org"));
        // A value containing a semicolon and a space is refused with -2, and the earlier server
        // name stays stored, as the next assertion checks.
        assertEquals(-2, controller.setNtpServer("x; reboot"));
        assertEquals("ntp.example.org", service.get("persist.backup.ntpServer"));

        final List<Integer> results = new ArrayList<>();
        OperationCallback callback = new OperationCallback() {
            @Override
            public void onResult(int code) {
                results.add(code);
            }
        };
        // The APK sits in the temp directory and is named after the package.
        File apk = new File(File.createTempFile("pkg", "").getParentFile(), "com.example.shop.apk");
        // createNewFile returns false if the file is left over from an earlier run, so an existing
        // file is accepted too.
        assertTrue(apk.createNewFile() || apk.isFile());
        apk.deleteOnExit();
        controller.installApp(apk.getPath(), callback);
        controller.uninstallApp("com.example.shop", callback);
        // The package is already gone, so this second uninstall reports -20203.
        controller.uninstallApp("com.example.shop", callback);
        // A path that does not exist reports -20103.
        controller.installApp(apk.getPath() + ".missing", callback);
        // The codes appear in call order and are checked without waiting, so each callback has run
        // by the time its call returns.
        assertEquals("[0, 0, -20203, -20103]", results.toString());

        assertEquals(0, controller.shutDownDevice());
        // shutDownDevice leaves "off" under "power" in the service.
        assertEquals("off", service.get("power"));
    }
}
