/*
 * Checks ConnectionParametersDao on an in-memory ObjectDatabase built before each test and closed
 * after it: which stored connection counts as main, and how isSame compares two entries. Entries
 * come from two sources. One is AriaRemoteConfig settings saved in the context. The other is
 * sdkConnection, which builds an entry from an SDKConfig holding one HTTP IP address.
 */
package com.sdk.common.utils.database.room.bankparameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;

import com.sdk.common.logics.sdk.SDKConfig;
import com.sdk.common.services.aria.remoteconfig.AriaRemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.database.room.bankparameters.entities.ConnectionParameters;
import com.sdk.common.utils.database.room.common.ObjectDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionParametersDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ObjectDatabase db;
    private ConnectionParametersDao dao;

    @Before
    public void setUp() {
        // allowMainThreadQueries lets the DAO run on the test thread; Room otherwise rejects
        // queries on the main thread.
        db = Room.inMemoryDatabaseBuilder(context, ObjectDatabase.class).allowMainThreadQueries().build();
        dao = db.connectionParametersDao();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static ConnectionParameters sdkConnection(String host, String port) {
        // The SDKConfig is built with null, and only its address is set.
        SDKConfig config = new SDKConfig(null);
        config.setAriaAddress(new SDKConfig.Address(host, port, Protocol.HTTP, AddressType.IP));
        return new ConnectionParameters(config);
    }

    @Test
    public void sdkAddressBecomesMainAndTheSettingsAddressItsBackup() {
        AriaRemoteConfig settings = new AriaRemoteConfig();
        settings.updateApiUrl(context, "10.0.0.9", AddressType.IP, "8080", Protocol.HTTP, ConnectType.ANY);
        ConnectionParameters stored = new ConnectionParameters(settings, context);
        // The two entries get distinct timestamps, the SDK one later.
        stored.setTimestamp(1000);
        ConnectionParameters sdk = sdkConnection("10.0.0.1", "8080");
        sdk.setTimestamp(2000);

        dao.add(stored);
        // With a single stored entry, that entry is main.
        assertEquals(stored.getId(), dao.mainId());

        dao.add(sdk);
        // Adding the SDK connection makes it main, while the settings entry stays, giving two
        // rows.
        assertEquals(sdk.getId(), dao.mainConnection().getId());
        assertEquals(2, dao.getAll().size());

        dao.removeConnection(sdk.getId(), true);
        assertEquals("10.0.0.9", dao.mainConnection().getAddress());
    }

    @Test
    public void sameAddressIsRecognisedWhateverIdAndTime() {
        ConnectionParameters stored = sdkConnection("10.0.0.1", "8080");

        // Two separately built entries with the same host and port count as the same; a different
        // port (8443) does not.
        assertTrue(stored.isSame(sdkConnection("10.0.0.1", "8080")));
        assertFalse(stored.isSame(sdkConnection("10.0.0.1", "8443")));
    }
}
