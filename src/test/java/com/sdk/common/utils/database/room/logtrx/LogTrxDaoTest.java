/*
 * Checks LogTrxDao on an in-memory ObjectDatabase made for each test. Transactions are stored as
 * key/value rows, one per field, next to a single BATCH_ID row, and the DAO counts, finds and
 * totals them. logTransaction writes a TR_ID row and then a FIN_AMOUNT row for one transaction.
 */
package com.sdk.common.utils.database.room.logtrx;

import static org.junit.Assert.assertEquals;

import androidx.room.Room;

import com.sdk.common.entities.BatchTotal;
import com.sdk.common.messages.aria.entities.KeyValueEntry;
import com.sdk.common.utils.database.room.common.ObjectDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogTrxDaoTest {

    private ObjectDatabase db;
    private LogTrxDao dao;

    @Before
    public void setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ObjectDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.logTrxDao();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private void logTransaction(String trxId, String amount) {
        // LinkedHashMap keeps insertion order, TR_ID then FIN_AMOUNT; the index-1 check below
        // expects the amount second.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("TR_ID", trxId);
        fields.put("FIN_AMOUNT", amount);
        dao.insertAll(KeyValueEntry.fromMap(fields));
    }

    @Test
    public void transactionsAreCountedAndTotalledWithoutTheBatchRow() {
        dao.insert(new KeyValueEntry(null, "BATCH_ID", "b1"));
        logTransaction("T1", "1000");
        logTransaction("T2", "250");

        // Five rows are stored (the batch row plus two per transaction), but count gives 2, the
        // number of transactions.
        assertEquals(2, dao.count());
        assertEquals("b1", dao.findByName("BATCH_ID").getFieldValue());
        assertEquals(2, dao.findAllByName("TR_ID").size());

        List<KeyValueEntry> second = dao.findByTransactionId("T2");
        // Both rows of T2 come back, with its amount in second place.
        assertEquals(2, second.size());
        assertEquals("250", second.get(1).getFieldValue());

        BatchTotal total = dao.getBatchTotals().get(0);
        assertEquals(2, total.getCount());
        // 1000 + 250 = 1250 over two transactions; the BATCH_ID row adds to neither.
        assertEquals(1250, total.getAmount());

        dao.deleteAll();
        assertEquals(0, dao.getCount());
    }
}
