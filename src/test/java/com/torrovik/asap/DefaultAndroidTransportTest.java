/*
 * Checks under Robolectric that DefaultAndroidTransport's broadcast exchange stays within the
 * app's own package. A second installed package, reached through its own package context, both
 * sends a forged request and listens on the client action. The server side collects payloads into
 * a list, and idling the looper delivers pending broadcasts before each assertion.
 */
package com.torrovik.asap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultAndroidTransportTest {

    @Test
    public void theExchangeGoesBetweenTheTwoSidesAndNoOtherApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(context.getPackageManager()).installPackage(other);
        // createPackageContext succeeds here because the package was installed into the shadow
        // package manager just above.
        Context otherApp = context.createPackageContext(other.packageName, 0);

        List<byte[]> server = new ArrayList<>();
        DefaultAndroidTransport transport = new DefaultAndroidTransport(DefaultAndroidTransport.Role.SERVER);
        // server::add records each received payload in arrival order.
        transport.receive(context, server::add);
        // another app that listens for the client's action (it hears its own broadcast below)
        List<Intent> overheard = new ArrayList<>();
        otherApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                overheard.add(intent);
            }
        }, new IntentFilter("com.torrovik.asap.DefaultAndroidTransport.CLIENT_ACTION"), Context.RECEIVER_EXPORTED);

        // another app's request is not taken
        Intent forged = new Intent("com.torrovik.asap.DefaultAndroidTransport.CLIENT_ACTION");
        forged.putExtra("ASAP_DATA", new byte[]{1});
        otherApp.sendBroadcast(forged);
        shadowOf(Looper.getMainLooper()).idle();
        // The forged intent uses the client action and an ASAP_DATA byte extra, yet nothing
        // reaches the server's list.
        assertEquals(0, server.size());

        // the client's reaches the server, and no other app
        new DefaultAndroidTransport(DefaultAndroidTransport.Role.CLIENT).send(context, new byte[]{2});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.size());
        assertArrayEquals(new byte[]{2}, server.get(0));
        // overheard holds a single intent, the other app's own forged broadcast, so the client's
        // send did not reach that app.
        assertEquals(1, overheard.size());
        transport.stop();
    }
}
