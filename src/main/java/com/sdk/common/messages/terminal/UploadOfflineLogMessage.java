/*
 * Assembles an upload message from three sources: a batch ID stored as a key-value entry in the
 * log DAO, the KCV string of the terminal's LOG key, and the batch totals from the same DAO.
 * loadFromDatabase is the factory that fills all three fields, using the DatabaseService singleton
 * and the AbstractTerminal instance. The copy constructor and copy() then share those references.
 * Gson serializes the fields as BATCH_ID, LK_KCV and TOTALS.
 */
package com.sdk.common.messages.terminal;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.BatchTotal;
import com.sdk.common.messages.aria.entities.KeyValueEntry;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogTrxDao;

import java.util.List;

public class UploadOfflineLogMessage extends TerminalMessage {

    public UploadOfflineLogMessage(UploadOfflineLogMessage message) {
        super(message);
        if (message == null) return;
        this.batchId = message.batchId;
        this.lkKcv = message.lkKcv;
        this.totals = message.totals;
    }

    public UploadOfflineLogMessage() {
    }

    @Expose
    @SerializedName("BATCH_ID")
    private String batchId;
    @Expose
    @SerializedName("LK_KCV")
    private String lkKcv;
    @Expose
    @SerializedName("TOTALS")
    private List<BatchTotal> totals;

    @Override
    public TerminalMessage copy() {
        return new UploadOfflineLogMessage(this);
    }

    /**
     * Reads the batch ID first, then the key value, then the totals, all from one DAO instance.
     * Only the key lookup is wrapped in try, so a failure there still produces a message.
     */
    public static UploadOfflineLogMessage loadFromDatabase() throws CryptoDeviceException {
        UploadOfflineLogMessage uploadOfflineLogMessage = new UploadOfflineLogMessage();

        LogTrxDao logTrxDao = DatabaseService.getInstance().getService().logTrxDao();
        // Null when no BATCH_ID entry exists; the message is still built.
        uploadOfflineLogMessage.batchId = findValueByKey(logTrxDao, "BATCH_ID");

        try {
            // Requests the LOG key type with null as the second KeyParams argument, and passes it
            // to the key manager to get that key's KCV string.
            KeyParams keyParams = new KeyParams(KeyType.LOG, null);
            uploadOfflineLogMessage.lkKcv = AbstractTerminal.getInstance().getCryptoDevice().getKeyManager().getKeyKcvStr(keyParams);
        } catch (Exception e) {
            // Any exception from the chain above, not only CryptoDeviceException, lands here and
            // sets the fixed string "000000" instead of failing the call.
            uploadOfflineLogMessage.lkKcv = "000000";
        }
        // The DAO's list is stored without copying.
        uploadOfflineLogMessage.totals = logTrxDao.getBatchTotals();

        return uploadOfflineLogMessage;
    }

    /**
     * Returns the value of the entry named nameKey, or null when findByName finds none; an entry
     * holding a null value also gives null.
     */
    private static String findValueByKey(LogTrxDao logTrxDao, String nameKey) {
        KeyValueEntry keyValueEntry;
        String value = null;

        if ((keyValueEntry = logTrxDao.findByName(nameKey)) != null) {
            value = keyValueEntry.getFieldValue();
        }
        return value;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getLkKcv() {
        return lkKcv;
    }

    public List<BatchTotal> getTotals() {
        return totals;
    }

    public void setBatchId(final String batchId) {
        this.batchId = batchId;
    }

    public void setLkKcv(final String lkKcv) {
        this.lkKcv = lkKcv;
    }

    public void setTotals(final List<BatchTotal> totals) {
        this.totals = totals;
    }

    @Override
    public String toString() {
        return "UploadOfflineLogMessage(batchId=" + this.getBatchId() + ", lkKcv=" + this.getLkKcv() + ", totals=" + this.getTotals() + ")";
    }
}
