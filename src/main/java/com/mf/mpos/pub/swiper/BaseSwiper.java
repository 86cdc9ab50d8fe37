/*
 * Runs one card-reading session on a pin pad through static PinpadController calls and collects
 * the outcome in a SwipeResult. startTransaction packs its arguments into a SwipeRequest and
 * passes it to swipeCard. swipeCard resets the reader and searches for a card, then branches on
 * the card type. Magnetic and forced-IC cards go to readMagCard. IC and contactless cards start an
 * EMV flow, read tag data, and then read the PAN, track 2, expiry and card SN either through
 * readIcCardData or through a four-tag TLV query. Progress text goes to the DisplayListener on the
 * main looper, or to a Toast when no listener was given.
 */
package com.mf.mpos.pub.swiper;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mf.mpos.pub.ByteConstants;
import com.mf.mpos.pub.HexBuffer;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.PosConstants.FunctionType;
import com.mf.mpos.pub.result.CardAuthResponse;
import com.mf.mpos.pub.result.CardDataType;
import com.mf.mpos.pub.result.CardTlvResult;
import com.mf.mpos.pub.result.CardTypeResult;
import com.mf.mpos.pub.result.ReadResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.util.HexUtil;
import com.dorvafen.app.ContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class BaseSwiper implements Swiper {

    private String tag = "BaseSwiper";

    private DisplayListener listener = null;

    /**
     * Maps each FunctionType to the label handed to searchCard. It is filled once in the
     * constructor from the locale current at that moment, so later locale changes do not relabel
     * it, and a type missing from the map yields a null label.
     */
    private HashMap<FunctionType, String> functionNames = new HashMap<FunctionType, String>();

    public BaseSwiper(DisplayListener listener) {
        if (PinpadController.locale.equals(Locale.ENGLISH)) {
            functionNames.put(FunctionType.FUNC_BALANCE, "Balance");
            functionNames.put(FunctionType.FUNC_SALE, "Sale");
            functionNames.put(FunctionType.FUNC_PREAUTH, "Preauth");
            functionNames.put(FunctionType.FUNC_AUTHSALE, "AuthSale");
            functionNames.put(FunctionType.FUNC_REFUND, "Refund");
            functionNames.put(FunctionType.FUNC_VOID_SALE, "VoidSale");
            functionNames.put(FunctionType.FUNC_VOID_PREAUTH, "VoidPreauth");
            functionNames.put(FunctionType.FUNC_VOID_AUTHSALE, "VoidAuthSale");
            functionNames.put(FunctionType.FUNC_VOID_REFUND, "Refund");
        } else {
            functionNames.put(FunctionType.FUNC_BALANCE, "余额查询");
            functionNames.put(FunctionType.FUNC_SALE, "消费");
            functionNames.put(FunctionType.FUNC_PREAUTH, "预授权");
            functionNames.put(FunctionType.FUNC_AUTHSALE, "预授权完成");
            functionNames.put(FunctionType.FUNC_REFUND, "退货");
            functionNames.put(FunctionType.FUNC_VOID_SALE, "消费撤销");
            functionNames.put(FunctionType.FUNC_VOID_PREAUTH, "预授权撤销");
            functionNames.put(FunctionType.FUNC_VOID_AUTHSALE, "预授权完成撤销");
            functionNames.put(FunctionType.FUNC_VOID_REFUND, "撤销退货");
        }
        this.listener = listener;
    }

    /**
     * Reads magnetic stripe data unmasked (NOMASK) and fills cardData. isReadIcData selects
     * COMBINED when true and COMBINED_N when false. Besides the plain magnetic branch, it also
     * runs after an EMV fallback and for a forced-IC result, so in those paths it replaces
     * whatever status was set earlier.
     */
    void readMagCard(boolean isReadIcData, SwipeResult cardData) {
        if (PinpadController.locale.equals(Locale.ENGLISH)) {
            showMessage("Reading magnetic stripe card information..");
        } else {
            showMessage("Reading magnetic stripe card information..");
        }

        PosConstants.CombinedNType isReadICNumber = PosConstants.CombinedNType.COMBINED;
        if (!isReadIcData) {
            isReadICNumber = PosConstants.CombinedNType.COMBINED_N;
        }

        ReadResult readCardData = PinpadController.readCardData(isReadICNumber, PosConstants.MaskMode.NOMASK);
        // Status is always overwritten with the read result. Card fields are only filled on
        // NOERROR, so after a failed read any flags set earlier by the caller, such as isFallback
        // or isForceIc, stay as they were.
        cardData.status = SwipeStatus.COMMRET(readCardData.error);
        if (readCardData.error.equals(PosConstants.CommError.NOERROR)) {
            cardData.isIcCard = false;
            cardData.mainAccount = readCardData.track1;
            cardData.cardValidity = readCardData.serialNo;
            cardData.serviceCode = HexUtil.toHexString(readCardData.expiry);
            cardData.track2Data = readCardData.track2;
            cardData.track3Data = readCardData.track3;
            cardData.track2Length = readCardData.len1;
            cardData.track3Length = readCardData.len2;
            cardData.randomData = readCardData.cardSequence;
        }
    }

    /**
     * Can be called from a worker thread because display work is posted to the main looper. When
     * no context is held, the message is dropped. The listener is checked when the Runnable runs,
     * not when it is posted.
     */
    public void showMessage(final String result) {
        if (ContextHolder.context != null) {
            Handler handler = new Handler(ContextHolder.context.getMainLooper());
            handler.post(new Runnable() {

                @Override
                @SuppressLint("ShowToast")
                public void run() {
                    if (listener != null) {
                        listener.onMessage(result);
                    } else {
                        Toast.makeText(ContextHolder.context, result, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Leaves tags null, so swipeCard queries the EMV tag set chosen by function type. When
     * manufacturerId is 9, readIcData is forced true and fallback is enabled, whatever the caller
     * passed.
     */
    @Override
    public SwipeResult startTransaction(long delayAmount, FunctionType funType, int timeOut,
            boolean isReadICNumber) {
        SwipeRequest request = new SwipeRequest();
        request.setAmount(delayAmount);
        request.setFunctionType(funType);
        request.setTimeout(timeOut);
        request.setReadIcData(isReadICNumber);
        request.setTags(null);
        if (PinpadController.manufacturerId == 9) {
            request.setFallbackEnabled(true);
            request.setReadIcData(true);
        }
        return swipeCard(request);
    }

    /**
     * Returns true only when the transport reports NOERROR and the card answers SUCC. An empty
     * array skips the send and returns false. A null array throws NullPointerException at
     * cmd.length.
     */
    @Override
    public boolean sendCommand(boolean flag, byte[] cmd) {
        boolean status = false;
        if (cmd.length > 0) {
            CardAuthResponse result = PinpadController.sendCardAuthorization(flag, cmd, cmd.length);
            if (result.error.equals(PosConstants.CommError.NOERROR) && result.authResult
                    .equals(PosConstants.CardAuthResult.SUCC)) {
                status = true;
            }
        }
        // Runs after every call, including the empty-command case, before the status is returned.
        PinpadController.readPosStatus();
        return status;
    }

    /**
     * Blocks until the search and reads finish, and always returns a new SwipeResult. Its status
     * reflects the last step that updated it, not necessarily the first failure.
     */
    @Override
    public SwipeResult swipeCard(SwipeRequest request) {
        long amount = request.getAmount();
        FunctionType functionType = request.getFunctionType();
        int timeOut = request.getTimeout();
        boolean isReadICNumber = request.getReadIcData();

        Log.w(tag, "StartCSwiper " + PinpadController.manufacturerId);
        SwipeResult cardData = new SwipeResult();

        if (PinpadController.locale.equals(Locale.ENGLISH)) {
            showMessage("Resetting the card reader..");
        } else {
            showMessage("Resetting card reader..");
        }

        PinpadController.checkDeviceReady();

        // Search again while the reader reports a card check error
        CardTypeResult cardTypeData;
        // Repeats only when the search itself succeeds but reports CHECKERR. Any comm error or any
        // other card type ends the loop. There is no retry limit, and each pass prompts again and
        // waits up to the full timeOut.
        do {
            if (PinpadController.locale.equals(Locale.ENGLISH)) {
                showMessage("Please insert card or credit card..");
            } else {
                showMessage("Please insert or swipe card..");
            }

            cardTypeData = PinpadController.searchCard(functionNames.get(functionType), amount, timeOut, PosConstants.CardSearchMode.MAG_IC_RFID, "");
            if (!cardTypeData.error.equals(PosConstants.CommError.NOERROR) || !cardTypeData.cardType
                    .equals(PosConstants.CardType.CHECKERR)) {
                break;
            }
        } while (true);

        // Timing starts after the search loop, so the logged time covers only the reading steps.
        long start = System.currentTimeMillis();

        cardData.status = SwipeStatus.COMMRET(cardTypeData.error);
        if (cardTypeData.error.equals(PosConstants.CommError.NOERROR)) {
            // Lets the card type override the comm status. For example, a NOERROR search returning
            // FORCEIC gives status FORCEIC. readMagCard at the FORCEIC branch then overwrites it
            // with its own read status, e.g. NOERROR, and isForceIc stays true to show the case.
            cardData.status = SwipeStatus.SWIPECARDTYPE(cardData.status, cardTypeData.cardType);

            if (cardTypeData.cardType.equals(PosConstants.CardType.MAGCARD)) {
                cardData.isIcCard = false;
                cardData.isMagCard = true;
                cardData.isRf = false;

                readMagCard(isReadICNumber, cardData);
            } else if (cardTypeData.cardType.equals(PosConstants.CardType.ICCARD) || cardTypeData.cardType.equals(PosConstants.CardType.RFID)) {
                // Set when the EMV outcome is not a success or the tag read fails. It triggers
                // readPosStatus at the end of this branch.
                boolean needStopTrans = false;

                if (PinpadController.locale.equals(Locale.ENGLISH)) {
                    showMessage("Reading card, please don't pull out the card..");
                } else {
                    showMessage("正在读卡，请勿拔卡..");
                }

                SaleResult startEmvData = PinpadController.startTransaction(amount, 0, functionType, PosConstants.ForbidType.FORBIT, PosConstants.FullMode.FULL, PosConstants.YesNo.YES);
                cardData.status = SwipeStatus.COMMRET(startEmvData.error);
                if (startEmvData.error.equals(PosConstants.CommError.NOERROR)) {
                    // SUCC, ONLINE and ACCEPT all count as a usable EMV start. Any other outcome,
                    // including FALLBACK, REJECT and FAIL, sets needStopTrans.
                    if (startEmvData.status.equals(PosConstants.EmvOutcome.SUCC) || startEmvData.status.equals(PosConstants.EmvOutcome.ONLINE)
                            || startEmvData.status.equals(PosConstants.EmvOutcome.ACCEPT)) {

                        if (cardTypeData.cardType.equals(PosConstants.CardType.RFID)) {
                            cardData.isIcCard = false;
                            cardData.isMagCard = false;
                            cardData.isRf = true;
                        } else {
                            cardData.isIcCard = true;
                            cardData.isMagCard = false;
                            cardData.isRf = false;
                        }
                        cardData.isFallback = false;

                        if (PinpadController.locale.equals(Locale.ENGLISH)) {
                            showMessage("Reading EMV data...");
                        } else {
                            showMessage("正在读取EMV数据..");
                        }

                        CardTlvResult emvData;
                        // A null or empty tag list falls back to the set chosen by function type.
                        // Otherwise only the caller's tags are requested.
                        if (request.getTags() == null || request.getTags().size() == 0) {
                            emvData = PinpadController.queryTagSet(functionType, false);
                        } else {
                            emvData = PinpadController.readCardTlv(request.getTags(), false);
                        }

                        // These fields are copied before the error check, so they hold whatever
                        // the failed read returned even when status becomes an error.
                        cardData.icCardData = emvData.data;
                        cardData.icCardDataLength = emvData.dataLength;
                        cardData.randomData = emvData.extraData;

                        cardData.status = SwipeStatus.COMMRET(emvData.error);
                        if (emvData.error.equals(PosConstants.CommError.NOERROR)) {
                            // PAN, track 2, expiry and card SN come either from readIcCardData
                            // fields or from a TLV query of four tags.
                            if (isReadICNumber) {
                                if (PinpadController.locale.equals(Locale.ENGLISH)) {
                                    showMessage("Reading IC card data..");
                                } else {
                                    showMessage("正在读取IC卡数据..");
                                }

                                CardDataType cardDataResult = PinpadController.readIcCardData();
                                // cardTypeData.error is reused to hold this read's result.
                                // cardData.status is not updated from it, so on failure the card
                                // fields stay unset while status keeps the EMV result.
                                cardTypeData.error = cardDataResult.error;
                                if (cardTypeData.error == PosConstants.CommError.NOERROR) {
                                    cardData.cardSn = HexUtil
                                            .toHexString(cardDataResult.secondBlock, cardDataResult.secondBlock.length * 2, 0, true);
                                    cardData.mainAccount = HexUtil
                                            .toHexString(cardDataResult.firstBlock, cardDataResult.firstBlock.length * 2, 0, true);
                                    cardData.cardValidity = HexUtil
                                            .toHexString(cardDataResult.fourthBlock, cardDataResult.fourthBlock.length * 2, 0, false);
                                    cardData.track2Data = HexUtil
                                            .toHexString(cardDataResult.thirdBlock, cardDataResult.thirdBlock.length * 2, 0, true);
                                    // The length counts characters of the hex string, not bytes of
                                    // track data.
                                    cardData.track2Length = cardData.track2Data.length();
                                }
                            } else {
                                // Requests four fixed tags. Each parsed TLV is matched by its tag
                                // below, so the order of this list does not decide which field it
                                // fills.
                                List<byte[]> listTags = new ArrayList<byte[]>();
                                listTags.add(ByteConstants.constantBytes13);
                                listTags.add(ByteConstants.constantBytes12);
                                listTags.add(ByteConstants.constantBytes72);
                                listTags.add(ByteConstants.constantBytes6);

                                emvData = PinpadController.readCardTlv(listTags);
                                cardTypeData.error = emvData.error;
                                if (cardTypeData.error == PosConstants.CommError.NOERROR) {
                                    Vector<HexBuffer> tlvs = new Vector<HexBuffer>();
                                    HexUtil.parseTlv(tlvs, emvData.data, emvData.dataLength);

                                    // Any exception ends the loop quietly. Fields assigned before
                                    // it keep their values, and the extractValue step below still
                                    // runs.
                                    try {
                                        for (HexBuffer buf : tlvs) {
                                            if (buf.matches(ByteConstants.constantBytes13)) {
                                                cardData.cardSn = buf.toPaddedHex();
                                            } else if (buf.matches(ByteConstants.constantBytes12)) {
                                                cardData.mainAccount = buf.toPaddedHex();
                                            } else if (buf.matches(ByteConstants.constantBytes6)) {
                                                cardData.cardValidity = buf.toPaddedHex();
                                            } else if (buf.matches(ByteConstants.constantBytes72)) {
                                                cardData.track2Data = buf.toPaddedHex();
                                                cardData.track2Length = cardData.track2Data.length();
                                            }
                                        }
                                    } catch (Exception e) {
                                    }

                                    // Recomputes cardValidity from the tag value and track 2
                                    // together. It runs even when a tag was absent, in which case
                                    // null strings are passed in.
                                    cardData.cardValidity = PinpadController
                                            .extractValue(cardData.cardValidity, cardData.track2Data);
                                }
                            }
                        } else {
                            needStopTrans = true;
                        }
                    } else {
                        needStopTrans = true;
                    }

                    // REJECT and FAIL replace the NOERROR comm status with FAIL. FALLBACK marks
                    // isFallback and reads the stripe; isMagCard stays false and isIcCard is set
                    // false by readMagCard.
                    if (startEmvData.status.equals(PosConstants.EmvOutcome.REJECT) || startEmvData.status.equals(PosConstants.EmvOutcome.FAIL)) {
                        cardData.status = SwipeStatus.FAIL;
                    } else if (startEmvData.status.equals(PosConstants.EmvOutcome.FALLBACK)) {
                        cardData.isFallback = true;
                        readMagCard(isReadICNumber, cardData);
                    }

                    // Also runs on FALLBACK, because that outcome set needStopTrans, so the status
                    // read follows the magnetic read.
                    if (needStopTrans) {
                        PinpadController.readPosStatus();
                    }
                }
            } else if (cardTypeData.cardType.equals(PosConstants.CardType.FORCEIC)) {
                cardData.isForceIc = true;
                readMagCard(isReadICNumber, cardData);
            }
        }
        // Elapsed milliseconds from the end of the card search to here, logged for diagnostics.
        Long t = System.currentTimeMillis() - start;
        Log.w("MessageComm", String.format("StartCSwiper t=%d ", t));

        return cardData;
    }
}
