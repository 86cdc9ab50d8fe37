package com.sdk.common.utils.database.room.bankparameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import com.sdk.common.logics.sdk.SDKConfig;
import com.sdk.common.services.entities.AddressType;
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

    private ObjectDatabase db;
    private ConnectionParametersDao dao;

    @Before
    public void setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ObjectDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.connectionParametersDao();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static ConnectionParameters connection(String host, String port, long time) {
        SDKConfig config = new SDKConfig(null);
        config.setAriaAddress(new SDKConfig.Address(host, port, Protocol.HTTP, AddressType.IP));
        ConnectionParameters parameters = new ConnectionParameters(config);
        parameters.setTimestamp(time);
        return parameters;
    }

    @Test
    public void newMainConnectionMakesTheOthersBackupsUntilItIsRemoved() {
        ConnectionParameters first = connection("10.0.0.1", "8080", 1000);
        ConnectionParameters backup = connection("10.0.0.2", "8080", 2000);
        backup.setMainConnection(false);
        ConnectionParameters latest = connection("10.0.0.3", "8080", 3000);

        dao.add(first);
        dao.add(backup);
        assertEquals(first.getId(), dao.mainConnection().getId());

        dao.add(latest);
        assertEquals(latest.getId(), dao.mainId());

        dao.removeConnection(latest.getId(), true);
        assertEquals(backup.getId(), dao.mainId());
        assertEquals(2, dao.getAll().size());
    }

    @Test
    public void sameAddressIsRecognisedWhateverIdAndTime() {
        ConnectionParameters stored = connection("10.0.0.1", "8080", 1000);

        assertTrue(stored.isSame(connection("10.0.0.1", "8080", 5000)));
        assertFalse(stored.isSame(connection("10.0.0.1", "8443", 1000)));
    }
}
