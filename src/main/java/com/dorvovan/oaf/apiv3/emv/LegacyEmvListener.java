package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfo;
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
    void onRequestAmount();

    /**
     * Called once the kernel is ready to process the card.
     */
    void onAfterFinalSelectedApp();

    /**
     * Notifies that a card is detected and provides its data.
     *
     * @param readerInfo card identification payload
     */
    void onConfirmCardNo(CardInfo readerInfo);

    /**
     * Called when the card application must be selected.
     *
     * @param appLabels application list
     * @param idList    application records
     * @param aidLength selection flag
     */
    void onSelApp(List<String> appLabels, List<CardRecord> idList, boolean aidLength);

    /**
     * Generic message callback.
     *
     * @param title   short title
     * @param content detailed content
     */
    void onCertVerify(String title, String content);

    /**
     * Requests confirmation on whether to proceed with the transaction.
     */
    void onConfirmEcSwitch();

    /**
     * Indicates that the transaction flow timed out.
     */
    void onReadCardAgain();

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
    void onFinish(int eventId, EmvOutcomeData eventData);

    /**
     * Delivers the final result of the transaction.
     *
     * @param approved true when the transaction succeeded
     * @param errorCode result code
     */
    void onCardHolderInputPin(boolean approved, int errorCode);

    /**
     * Requests data from the merchant for processing.
     *
     * @param requestId identifier describing the data request
     */
    void onPrompt(EmvPromptType requestId);

    /**
     * Signals an error during transaction processing.
     */
    void onOnlineProc();
}
