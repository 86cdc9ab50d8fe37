package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.KeyAlgorithm;
import java.util.List;

/**
 * Legacy EMV listener (Deprecated)
 * New code should use EmvListener interface
 */
@Deprecated
public interface LegacyEmvListener {

    /**
     * Called when EMV kernel is being initialized.
     */
    void onInit();

    /**
     * Called once the kernel is ready to process the card.
     */
    void onReady();

    /**
     * Notifies that a card is detected and provides its data.
     *
     * @param readerInfo card identification payload
     */
    void onCardDetected(KeyAlgorithm readerInfo);

    /**
     * Called when the card application must be selected.
     *
     * @param appLabels application list
     * @param idList    application records
     * @param aidLength selection flag
     */
    void onCardAppSelect(List<String> appLabels, List<CardRecord> idList, boolean aidLength);

    /**
     * Generic message callback.
     *
     * @param title   short title
     * @param content detailed content
     */
    void onMessage(String title, String content);

    /**
     * Requests confirmation on whether to proceed with the transaction.
     */
    void onConfirm();

    /**
     * Indicates that the transaction flow timed out.
     */
    void onTimeout();

    /**
     * Signals that the card must be removed.
     */
    void onRemoveCard();

    /**
     * Provides event notifications.
     *
     * @param eventId event type identifier
     * @param eventData additional event payload
     */
    void onEvent(int eventId, EmvOutcomeData eventData);

    /**
     * Delivers the final result of the transaction.
     *
     * @param approved true when the transaction succeeded
     * @param errorCode result code
     */
    void onResult(boolean approved, int errorCode);

    /**
     * Requests data from the merchant for processing.
     *
     * @param requestId identifier describing the data request
     */
    void onRequest(EmvPromptType requestId);

    /**
     * Signals an error during transaction processing.
     */
    void onError();
}
