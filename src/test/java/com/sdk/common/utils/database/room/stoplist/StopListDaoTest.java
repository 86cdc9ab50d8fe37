/*
 * Checks StopListDao on a fresh in-memory ObjectDatabase for each test. HASHES entries match a
 * value exactly, and PREFIXES entries match data that starts with them. deleteStopList removes an
 * entry by its stored value. The two time queries give the largest stored values as strings, or
 * null on an empty table.
 */
package com.sdk.common.utils.database.room.stoplist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.room.Room;

import com.sdk.common.utils.database.room.common.ObjectDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StopListDaoTest {

    private ObjectDatabase db;
    private StopListDao dao;

    @Before
    public void setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ObjectDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.stopListDao();
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void hashesMatchWholeValuesAndPrefixesMatchTheStartOfTheData() {
        dao.insertAll(Arrays.asList(
                new StopListEntity("BANK", 100, 5000, "HASHES", "AB12"),
                new StopListEntity("BANK", 200, 5000, "PREFIXES", "4111")));

        assertNotNull(dao.findByHash("HASHES", "AB12"));
        // The type must match too: AB12 is stored as a hash, so it is not found under PREFIXES.
        assertNull(dao.findByHash("PREFIXES", "AB12"));
        assertNotNull(dao.findByPrefix("PREFIXES", "4111222233334444"));
        // 4222111133334444 does not start with 4111, so no prefix matches.
        assertNull(dao.findByPrefix("PREFIXES", "4222111133334444"));

        // Removes the entry by its stored value, 4111.
        dao.deleteStopList("4111");
        assertNull(dao.findByPrefix("PREFIXES", "4111222233334444"));
    }

    @Test
    public void timesAreTheNewestStoredOnesAndNullWhenEmpty() {
        assertNull(dao.getLastUpdateTime());
        assertNull(dao.getTimestamp());

        dao.insertAll(Arrays.asList(
                new StopListEntity("BANK", 100, 7000, "HASHES", "AB12"),
                new StopListEntity("BANK", 250, 6000, "HASHES", "CD34")));

        // 250 is the larger second argument and 7000 the larger third, though they sit in
        // different rows, so each query takes its own maximum over the table.
        assertEquals("250", dao.getLastUpdateTime());
        assertEquals("7000", dao.getTimestamp());
    }
}
