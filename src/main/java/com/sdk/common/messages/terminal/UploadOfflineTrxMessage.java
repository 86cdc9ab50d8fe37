/*
 * Builds pages of stored transactions for upload. loadFromDatabase reads every TR_ID entry from
 * the log DAO and starts at the index given in from. For up to eight of those entries it collects
 * all key-value rows of that transaction ID into a name-to-value map. The resulting list is
 * serialized by Gson under TRANSACTIONS, next to a FROM string.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.KeyValueEntry;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogTrxDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadOfflineTrxMessage extends TerminalMessage {

    public UploadOfflineTrxMessage(UploadOfflineTrxMessage message) {
        super(message);
        if (message == null) return;
        this.transactions = message.transactions;
        this.from = message.from;
    }

    public UploadOfflineTrxMessage() {
    }

    @Expose
    @SerializedName("TRANSACTIONS")
    private List<Map<String, String>> transactions;
    @Expose
    @SerializedName("FROM")
    private String from;

    @Override
    public TerminalMessage copy() {
        return new UploadOfflineTrxMessage(this);
    }

    /**
     * from is a decimal index into the TR_ID list, not a transaction ID. Null means 0, a
     * non-numeric string throws NumberFormatException, and a negative value makes get throw. The
     * next page starts at from plus the size of the returned list. Example: 20 TR_ID entries and
     * from "16" give indices 16 to 19, so four maps; from "20" or higher gives an empty list.
     */
    public static UploadOfflineTrxMessage loadFromDatabase(String from) {
        LogTrxDao logTrxDao;
        List<KeyValueEntry> listTarNumb;
        int fromCount = 0;

        UploadOfflineTrxMessage uploadOfflineTrxMessage = new UploadOfflineTrxMessage();
        logTrxDao = DatabaseService.getInstance().getService().logTrxDao();
        listTarNumb = logTrxDao.findAllByName("TR_ID");

        List<Map<String, String>> transactions = new ArrayList<>();

        if (from != null) {
            fromCount = Integer.parseInt(from);
        }
        // at most 8 transactions per message
        while (fromCount < listTarNumb.size() && transactions.size() != 8) {
            // Each TR_ID entry is used only for its transaction ID, which selects all rows of that
            // transaction.
            List<KeyValueEntry> listData = logTrxDao.findByTransactionId((listTarNumb.get(fromCount)).getTrxId());
            transactions.add(toRowMap(listData));
            fromCount++;
        }

        uploadOfflineTrxMessage.transactions = transactions;

        return uploadOfflineTrxMessage;
    }

    /**
     * A repeated field name keeps only its last value, since HashMap.put replaces the earlier one;
     * the order of the entries is not kept.
     */
    private static Map<String, String> toRowMap(List<KeyValueEntry> dataList) {
        Map<String, String> result = new HashMap<>();
        for (KeyValueEntry data : dataList) {
            result.put(data.getFieldName(), data.getFieldValue());
        }
        return result;
    }

    public List<Map<String, String>> getTransactions() {
        return transactions;
    }

    public String getFrom() {
        return from;
    }

    public void setTransactions(final List<Map<String, String>> transactions) {
        this.transactions = transactions;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    @Override
    public String toString() {
        return "UploadOfflineTrxMessage(transactions=" + this.getTransactions() + ", from=" + this.getFrom() + ")";
    }
}
