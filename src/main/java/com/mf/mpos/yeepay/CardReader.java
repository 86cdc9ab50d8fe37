/*
 * Adapts the PinpadController card functions to CardReaderApi. readCard polls the reader until it
 * detects a card, then either reads magnetic tracks or runs an IC transaction and copies selected
 * TLV tags into a CardInfo, reporting every outcome through the ReadListener. Each card search
 * uses the amount and transaction type set beforehand, so setAmount and setTransType must be
 * called before readCard to take effect. After an IC read, sendCardData returns the authorization
 * result: it packs three script arrays into TLV form and passes them to the controller with an
 * approve flag.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.pub.ByteConstants;
import com.mf.mpos.pub.HexBuffer;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.result.CardTlvResult;
import com.mf.mpos.pub.result.CardTypeResult;
import com.mf.mpos.pub.result.ReadResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.util.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import posapi.CardInfo;
import posapi.CardReaderApi;
import posapi.ReadListener;

/**
 * POS 读卡器实现
 */
public class CardReader implements CardReaderApi {
    /**
     * Tag used by both warning logs in this class.
     */
    public static String LOG_TAG = "MPosCardReadermf";

    /**
     * Replaced by a fresh CardInfo at the start of every readCard, so values from an earlier card
     * do not carry over; this same object is handed to the listener on success.
     */
    private CardInfo cardData = null;
    /**
     * Passed unchanged to every searchCard call; stays empty until setAmount is called.
     */
    private String amount = "";
    /**
     * Used by card searches unless setTransType replaces it.
     */
    private String transType = "consume";

    @Override
    public void cancel() {
        // Only stops the controller's communication; no local state is reset, so cardData keeps
        // whatever an interrupted read had already set.
        com.mf.mpos.pub.PinpadController.cancelComm();
    }

    @Override
    public void sendCardData(String result, byte[] script91, byte[] script8A, byte[] script71file) {
        // Shared output buffer for all three TLVs; len is the write offset and grows by each
        // appendTlv return value, so the second and third TLV are written directly after the
        // previous one.
        byte[] buffer = new byte[1024];
        int len = 0;
        // Each script array must be non-null because its length is read here; they are written in
        // the order 91, 8A, 71 under constantBytes125, 126 and 124.
        len += HexUtil.appendTlv(buffer, len, ByteConstants.constantBytes125, ByteConstants.constantBytes125.length,
                script91, script91.length);
        len += HexUtil.appendTlv(buffer, len, ByteConstants.constantBytes126, ByteConstants.constantBytes126.length,
                script8A, script8A.length);
        len += HexUtil.appendTlv(buffer, len, ByteConstants.constantBytes124, ByteConstants.constantBytes124.length,
                script71file, script71file.length);

        // Approval depends only on an exact "00" result string; any other code, such as "05",
        // sends a decline. Only the first len bytes of the buffer are meaningful.
        com.mf.mpos.pub.PinpadController.sendCardAuthorization(result.equals("00"), buffer, len);
        // Polls the device status after sending, as readCard also does once an IC read ends.
        com.mf.mpos.pub.PinpadController.readPosStatus();
    }

    @Override
    public void readCard(long timeout, int searchFlag, final ReadListener listener) {
        // The device is checked before onStart, so the listener is not told a read started if this
        // call fails by throwing.
        com.mf.mpos.pub.PinpadController.checkDeviceReady();

        listener.onStart();
        cardData = new CardInfo();

        //开始寻卡
        CardTypeResult cardResult = waitForCardResult(timeout, searchFlag);
        // waitForCardResult only returns once it has a result other than a clean CHECKERR, so a
        // communication error ends the read here.
        if (!cardResult.error.equals(PosConstants.CommError.NOERROR)) {
            listener.onFailure();
            return;
        }

        if (cardResult.cardType.equals(PosConstants.CardType.MAGCARD)) {
            // NOMASK requests unmasked track data; cardData stays flagged as a non-IC card even
            // when this read fails.
            ReadResult readResult = com.mf.mpos.pub.PinpadController.readCardData(PosConstants.CombinedNType.COMBINED_N, PosConstants.MaskMode.NOMASK);
            cardData.setIcCard(false);
            if (readResult.error.equals(PosConstants.CommError.NOERROR)) {
                cardData.setAccount(readResult.track1);
                // toEqualsBytes turns every 'D' into '=', e.g. the track text "1234D5678" is
                // stored as the bytes of "1234=5678".
                cardData.setTrack1(toEqualsBytes(readResult.track1));
                cardData.setTrack2(toEqualsBytes(readResult.track2));

                listener.onReadCardSuccess(cardData);

            } else {
                listener.onFailure();
            }
        } else if (cardResult.cardType.equals(PosConstants.CardType.ICCARD)) {

            // Runs the IC transaction on the device with the same timeout the card search used.
            SaleResult saleResult = com.mf.mpos.pub.PinpadController.startTransaction(timeout, 0, PosConstants.FunctionType.FUNC_SALE,
                    PosConstants.ForbidType.FORBIT, PosConstants.FullMode.FULL, PosConstants.YesNo.YES);
            cardData.setIcCard(true);

            //判断是否是拒绝命令
            if (!saleResult.error.equals(PosConstants.CommError.NOERROR)) {
                listener.onFailure();
                return;
            }
            // A transport success is not enough: an EMV outcome of REJECT or FAIL also ends the
            // read with onFailure, while any other status goes on to tag reading.
            if ((saleResult.status.equals(PosConstants.EmvOutcome.REJECT)) || (saleResult.status.equals(PosConstants.EmvOutcome.FAIL))) {
                listener.onFailure();
                return;
            }

            //读卡成功,获取以下IC卡信息
            List<byte[]> tags = new ArrayList<>();
            // Tags are requested in this order; readCardTlv returns them as one TLV block that is
            // both stored raw and parsed below.
            tags.add(ByteConstants.constantBytes1);
            tags.add(ByteConstants.constantBytes18);
            tags.add(ByteConstants.constantBytes109);
            tags.add(ByteConstants.constantBytes8);
            tags.add(ByteConstants.constantBytes118);
            tags.add(ByteConstants.constantBytes10);
            tags.add(ByteConstants.constantBytes11);
            tags.add(ByteConstants.constantBytes12);
            tags.add(ByteConstants.constantBytes13);
            tags.add(ByteConstants.constantBytes6);
            tags.add(ByteConstants.constantBytes72);
            tags.add(ByteConstants.constantBytes121);
            tags.add(ByteConstants.constantBytes18);
            tags.add(ByteConstants.constantBytes109);
            tags.add(ByteConstants.constantBytes28);
            tags.add(ByteConstants.constantBytes48);
            tags.add(ByteConstants.constantBytes113);
            tags.add(ByteConstants.constantBytes120);
            tags.add(ByteConstants.constantBytes86);
            tags.add(ByteConstants.constantBytes111);
            tags.add(ByteConstants.constantBytes9);
            tags.add(ByteConstants.constantBytes104);
            tags.add(ByteConstants.constantBytes88);
            tags.add(ByteConstants.constantBytes103);
            tags.add(ByteConstants.constantBytes94);
            tags.add(ByteConstants.constantBytes108);
            tags.add(ByteConstants.constantBytes30);
            tags.add(ByteConstants.constantBytes91);
            tags.add(ByteConstants.constantBytes96);
            tags.add(ByteConstants.constantBytes146);
            tags.add(ByteConstants.constantBytes117);

            //取出IC卡信息
            CardTlvResult infoResult = com.mf.mpos.pub.PinpadController.readCardTlv(tags);
            // Enum constants compare by identity, so != gives the same result as the equals checks
            // above. Unlike the earlier IC failures, this path also polls the device status.
            if (infoResult.error != PosConstants.CommError.NOERROR) {
                listener.onFailure();
                com.mf.mpos.pub.PinpadController.readPosStatus();
                return;
            }

            Vector<HexBuffer> hbs = new Vector<HexBuffer>();
            // Splits the TLV block into one HexBuffer per tag so each can be matched below.
            HexUtil.parseTlv(hbs, infoResult.data, infoResult.data.length);
            // The whole unparsed block is kept, so the caller still receives every requested tag,
            // including those the loop below does not map.
            cardData.setIcTag55Data(infoResult.data);
            //输出参数
            for (HexBuffer hexBuffer : hbs) {

                // Each parsed entry is matched against one constant at a time; entries matching
                // none are ignored, and a tag that appears twice overwrites the earlier value.
                if (hexBuffer.matches(ByteConstants.constantBytes12)) {
                    cardData.setAccount(hexBuffer.toPaddedHex());

                } else if (hexBuffer.matches(ByteConstants.constantBytes8)) {
                    cardData.setIcAid(hexBuffer.value);

                } else if (hexBuffer.matches(ByteConstants.constantBytes10)) {
                    cardData.setIcAidHex(hexBuffer.toHex());

                } else if (hexBuffer.matches(ByteConstants.constantBytes11)) {
                    cardData.setIcAtc(hexBuffer.toHex());

                } else if (hexBuffer.matches(ByteConstants.constantBytes18)) {
                    cardData.setIcTvr(hexBuffer.value);

                } else if (hexBuffer.matches(ByteConstants.constantBytes6)) {
                    cardData.setCardExpDate(hexBuffer.toPaddedHex());

                } else if (hexBuffer.matches(ByteConstants.constantBytes13)) {
                    cardData.setSequenceNo(hexBuffer.toPaddedHex());

                } else if (hexBuffer.matches(ByteConstants.constantBytes109)) {
                    cardData.setIcAppLabel(hexBuffer.value);

                } else if (hexBuffer.matches(ByteConstants.constantBytes118)) {
                    cardData.setSequenceNoBytes(hexBuffer.value);

                } else if (hexBuffer.matches(ByteConstants.constantBytes72)) {
                    // Track data from the card is formatted with format(true) and then gets the
                    // same 'D' to '=' conversion as a swiped track.
                    cardData.setTrack1(toEqualsBytes(hexBuffer.format(true)));

                } else if (hexBuffer.matches(ByteConstants.constantBytes1)) {
                    cardData.setIcAppName(hexBuffer.value);
                }
            }

            // Success is reported before the status poll, so the listener already has the data
            // when readPosStatus runs.
            listener.onReadCardSuccess(cardData);
            com.mf.mpos.pub.PinpadController.readPosStatus();

        } else if (cardResult.cardType.equals(PosConstants.CardType.USERCACEL)) {
            // A user cancel during the search is reported as onCancel, not as a failure.
            listener.onCancel();
        } else {
            // Any other card type is logged by its enum name and reported as a failure.
            Log.w(LOG_TAG, cardResult.cardType.name());
            listener.onFailure();
        }
    }

    /**
     * Encodes with the platform default charset; a null input throws NullPointerException.
     */
    private byte[] toEqualsBytes(String input) {
        return input.replace("D", "=").getBytes();
    }

    /**
     * 等待读取卡数据
     */
    private CardTypeResult waitForCardResult(long timeout, int searchFlag) {
        // There is no retry limit: each attempt gets the full timeout again, and a reader that
        // keeps reporting CHECKERR keeps this thread in the loop.
        CardTypeResult cardResult = null;
        do {
            cardResult = com.mf.mpos.pub.PinpadController.searchCard(transType, timeout, searchFlag, PosConstants.CardSearchMode.COMBINED, amount);
            //检卡错误时算作未检测到卡，继续轮询
            if (cardResult.error.equals(PosConstants.CommError.NOERROR) && cardResult.cardType.equals(PosConstants.CardType.CHECKERR)) {
                // Clearing the result is what makes the do-while search again.
                cardResult = null;
                Log.w(LOG_TAG, "OpenCardReader + CommEnum.SWIPECARDTYPE.CHECKERR");
            }
        }
        while (cardResult == null);
        return cardResult;
    }

    @Override
    public void setAmount(String amount) {
        // Read by the next card search, not by one already running.
        this.amount = amount;
    }

    @Override
    public void setTransType(String transType) {
        // Replaces the default "consume" for later searches.
        this.transType = transType;
    }
}
