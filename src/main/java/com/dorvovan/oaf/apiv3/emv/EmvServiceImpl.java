/*
 * Runs an EMV card transaction through the EmvCore kernel on one dedicated handler thread and
 * relays the kernel's questions to an EmvListener. emvProcess posts the first flow there; kernel
 * callbacks reach coreListener, become EmvRequest objects, and dispatchResponse either answers the
 * kernel itself or calls the listener, which replies through the onSet...Response methods.
 * onSetOnlineProcResponse posts the second flow to the same thread; kernel codes go through
 * mapResultCode, and PROCESS_FINISH reports the outcome and powers the card off. Per-transaction
 * fields such as cancelled, contactless and transAmount are reset by each emvProcess. Other
 * methods convert AID and CAPK data to and from TLV hex for the kernel.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import codec.HexConverter;
import com.dorvovan.common.Logger2;
import com.dorvovan.common.TlvUtil;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.DynamicReaderLimitForExpressPay;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_L;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_NL;
import com.dorvovan.libpboc.InnerRupayServiceCommParam;
import com.dorvovan.oaf.apiv3.card.cpu.CpuCardManager;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadUtil;
import com.dorvovan.oaf.apiv3.device.reader.CardDataUtil;
import com.dorvovan.oaf.apiv3.device.reader.CardInfo;
import com.dorvovan.oaf.apiv3.device.reader.CardType;
import com.dorvovan.oaf.apiv3.device.reader.ReaderHelper;
import com.dorvovan.oaf.apiv3.device.reader.ReaderMode;
import com.xinguodu.ddiinterface.Ddi;

import emvcallback.AppCandidate;
import emvcallback.AppSelection;
import emvcallback.CardNoInfo;
import emvcallback.CertInfo;
import emvcallback.PinRequest;
import emvcallback.ReadAgainInfo;
import listeners.EmvResultListener;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Package-private; callers build it through the two-argument constructor, which runs the private
 * constructor first so the worker thread and kernel init are already queued before the parameter
 * path is set.
 */
class EmvServiceImpl implements EmvKernel {

    private final String TAG = "EmvService";

    /**
     * Obtained from EmvCore.getInstance(); every kernel operation in this class goes through this
     * reference, and its init() is run on the handler thread rather than on the constructing
     * thread.
     */
    private EmvCore emvCore;
    /**
     * Bound to the looper of the "EmvThread2" thread. Kernel init, the whole first flow of
     * emvProcess and the second flow of onSetOnlineProcResponse are posted here, so they run one
     * after another in posting order on a single thread.
     */
    private final Handler handler;
    /**
     * Directory name placed under the app's files directory when the constructor builds a kernel
     * parameter path from a plain appId.
     */
    private static final String DIR_NAME = "emv";
    /**
     * Listener of the current transaction, assigned on the handler thread when emvProcess starts.
     * emvProcessAbort sets it to null, after which dispatchResponse drops every request without
     * calling anyone.
     */
    private EmvListener callback;
    /**
     * Written by emvProcessCancel and emvProcessAbort on the caller's thread and read by the
     * kernel callbacks on the handler thread, hence volatile; emvProcess resets it to false at the
     * start of each transaction.
     */
    private volatile boolean cancelled;
    /**
     * Set per transaction from the kernel config; it picks the RF slot or contact slot 0 in
     * powerOnCard and powerOffCard and gates the MSD track-2 lookup, the transit TTQ change and
     * isCvmNotRequired.
     */
    private boolean contactless;
    /**
     * Reset to false by each emvProcess and then taken from TransactionOptions.isFallbackAllowed()
     * in buildTransData; isCvmNotRequired requires it for its amount-limit rule.
     */
    private boolean unionPayQpsSupported = false;
    /**
     * Twelve-digit, zero-padded limit compared as text with transAmount; reset to twelve zeros per
     * transaction, so with no merchant prompt set only a zero amount can fall at or under it.
     */
    private String unionPayQpsLimit = "000000000000";
    /**
     * Amount left-padded to 12 digits by buildTransData, or null when the params carry no amount;
     * null makes the amount-limit rule in isCvmNotRequired fail.
     */
    private String transAmount;
    /**
     * powerOffCard closes readerDevice only when this equals ReaderMode.OUTER; any other value,
     * including null, makes it shut the RF slot through the Ddi calls instead.
     */
    private ReaderMode readerPosition;
    private ReaderHelper readerDevice;
    /**
     * Listener taken from the transaction params and handed to PinpadUtil.getTrack2 whenever
     * pinpadPresent is true.
     */
    private EmvResultListener pinConfig = null;

    /**
     * Sampled once per transaction from PinpadUtil.isPresent(). When true, both track-2 readers
     * return the pinpad's track 2 without touching kernel tags, and getReaderInfo leaves card
     * number and expiry date unset.
     */
    private boolean pinpadPresent = false;
    /**
     * Copied from isForceAcceptance() at the start of each emvProcess; together with contactless
     * it enables the TTQ change in updateTtqForTransit.
     */
    private boolean contactlessTransit = false;

    /**
     * Starts the worker thread at priority -10 and queues kernel init on it without waiting, so
     * the constructor returns at once while init runs in the background. Because a looper handles
     * messages in posting order, anything posted later, such as emvProcess, runs only after init
     * has finished.
     */
    private EmvServiceImpl() {
        emvCore = EmvCore.getInstance();
        HandlerThread handlerThread = new HandlerThread("EmvThread2", -10);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        final EmvServiceImpl self = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info("====EmvHandler2Impl start====");
                self.emvCore.init();
                Logger2.info("====EmvHandler2Impl end ====");
            }
        });
    }

    /**
     * Resolves where the kernel keeps its parameters and passes that path to emvCore.setAppId. An
     * appId containing the file separator is used unchanged; a plain name is expanded under the
     * app's files directory.
     */
    EmvServiceImpl(Context context, String appId) {
        this();
        if (!TextUtils.isEmpty(appId)) {
            if (TextUtils.isEmpty(appId)) {
                String appId2 = context.getFilesDir().getAbsolutePath() + File.separator + DIR_NAME + File.separator + "common" + File.separator;
                emvCore.setAppId(appId2);
                Logger2.info("emv param path {}", appId2);
            } else if (appId.contains(File.separator)) {
                emvCore.setAppId(appId);
                Logger2.info("emv param path {}", appId);
            } else {
                // Example: appId "bank1" with files directory "/data/x/files" gives
                // "/data/x/files/emv/bank1/", and the next line appends "EmvCore/", so the kernel
                // receives "/data/x/files/emv/bank1/EmvCore/".
                String appId2 = context.getFilesDir().getAbsolutePath() + File.separator + DIR_NAME + File.separator + appId + File.separator;
                String appId3 = appId2 + "EmvCore" + File.separator;
                Logger2.info("emv param path start {}", appId3);
                emvCore.setAppId(appId3);
                Logger2.info("emv param path end {}", appId3);
            }
        } else {
            // Null or empty appId is rejected here, but only after this() has already started the
            // handler thread and queued kernel init.
            throw new IllegalArgumentException("appId can not be empty");
        }
    }

    /**
     * Kernel callbacks, invoked on the handler thread while emvProcessFlow1 runs. Each one first
     * checks cancelled and, if set, answers the kernel at once with a refusal or neutral value
     * without involving the listener; otherwise it packs its arguments into an EmvRequest and
     * hands it to dispatchResponse.
     */
    private EmvCore.Callback coreListener = new EmvCore.Callback() {
        @Override
        public void onRequestAmount() {
            Logger2.debug("call onRequestAmount");
            if (cancelled) {
                // A cancelled transaction answers the amount request with null.
                emvCore.setAmountResponse(null);
                return;
            }
            // dispatchResponse has an empty case for REQUEST_AMOUNT, so outside cancellation this
            // class makes no setAmountResponse call; the amount reaches the kernel beforehand
            // through buildTransData.
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.REQUEST_AMOUNT;
            dispatchResponse(req, callback);
        }

        @Override
        public void onSelApp(AppSelection appSelection) {
            Logger2.debug("call onSelApp");
            if (cancelled) {
                // -1 is passed as the selection when the transaction was cancelled.
                emvCore.setSelAppResponse(-1);
                return;
            }
            // Each AppCandidate is copied field by field into a CardRecord, so the listener's
            // onCardAppSelect receives this package's types; the listener answers later through
            // onSetSelAppResponse.
            List<CardRecord> candidates = new ArrayList<CardRecord>();
            for (AppCandidate i : appSelection.getCandidates()) {
                CardRecord j = new CardRecord();
                j.cardNumber = (i.getCardNumber());
                j.pinTryCount = (i.getPinTryCount());
                j.cardholderName = (i.getCardholderName());
                j.serviceCode = (i.getServiceCode());
                j.expiryDate = (i.getExpiryDate());
                candidates.add(j);
            }
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.SELECT_APP;
            req.appNames = (appSelection.getAppNames());
            req.candidates = (candidates);
            req.appSelected = (appSelection.isAppSelected());
            dispatchResponse(req, callback);
        }

        @Override
        public void onConfirmEcSwitch() {
            Logger2.debug("call onConfirmEcSwitch");
            if (cancelled) {
                // Cancellation declines the switch; otherwise dispatchResponse confirms it with
                // true without asking the listener.
                emvCore.setConfirmEcSwitchResponse(false);
                return;
            }
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.CONFIRM_EC_SWITCH;
            dispatchResponse(req, callback);
        }

        @Override
        public void onConfirmCardNo(CardNoInfo cardNoInfo) {
            Logger2.debug("call onConfirmCardNo");
            if (cancelled) {
                // Cancellation declines the card number; otherwise the listener receives the card
                // through onCardDetected and must answer via onSetConfirmCardNoResponse.
                emvCore.setConfirmCardNoResponse(false);
                return;
            }
            try {
                // CardInfo has no setters for these fields, so they are filled by reflection
                CardInfo cardInfo = new CardInfo();
                // Each block below makes one declared field accessible, stores a value and turns
                // access off again; the string passed to getDeclaredField must match a declared
                // CardInfo field exactly or NoSuchFieldException is thrown.
                Field cardInfoNumberField = CardInfo.class.getDeclaredField("a");
                cardInfoNumberField.setAccessible(true);
                cardInfoNumberField.set(cardInfo, cardNoInfo.getCardNo());
                cardInfoNumberField.setAccessible(false);

                // The same track-2 string feeds the card number and expiry written further down,
                // so all three come from one read of either the pinpad or kernel tags 57/9F6B.
                String track2 = getTrack22();
                Field track2Field = CardInfo.class.getDeclaredField("g");
                track2Field.setAccessible(true);
                track2Field.set(cardInfo, track2);
                track2Field.setAccessible(false);

                Field cardInfoPanSequenceField = CardInfo.class.getDeclaredField("e");
                cardInfoPanSequenceField.setAccessible(true);
                cardInfoPanSequenceField.set(cardInfo, getPanSequenceNumber());
                cardInfoPanSequenceField.setAccessible(false);

                Field cardInfoCardNumberField = CardInfo.class.getDeclaredField("j");
                cardInfoCardNumberField.setAccessible(true);
                cardInfoCardNumberField.set(cardInfo, CardDataUtil.getCardNo(track2));
                cardInfoCardNumberField.setAccessible(false);

                Field cardInfoExpiryDateField = CardInfo.class.getDeclaredField("i");
                cardInfoExpiryDateField.setAccessible(true);
                cardInfoExpiryDateField.set(cardInfo, CardDataUtil.getExpiryDate(track2));
                cardInfoExpiryDateField.setAccessible(false);

                Field cardInfoValidField = CardInfo.class.getDeclaredField("d");
                cardInfoValidField.setAccessible(true);
                // Boolean true is stored unconditionally, whatever the track-2 lookup returned.
                cardInfoValidField.set(cardInfo, true);
                cardInfoValidField.setAccessible(false);

                EmvRequest req = new EmvRequest();
                req.requestType = EmvRequestType.CONFIRM_CARD_NO;
                req.cardInfo = cardInfo;
                dispatchResponse(req, callback);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCardHolderInputPin(PinRequest pinRequest) {
            Logger2.debug("call onCardHolderInputPin");
            if (cancelled) {
                // Cancellation reports the PIN step as failed.
                emvCore.setPinInputResponse(false, false);
                return;
            }
            // For the contactless cases accepted by isCvmNotRequired the PIN step is answered as
            // successful directly, and the listener never sees a PIN request.
            if (isCvmNotRequired()) {
                //skip pin is not need pwd return success
                emvCore.setPinInputResponse(true, true);
                return;
            }
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.REQUEST_INPUT_PIN;
            // A PinRequest status of 0 is passed on as pinBypass true; any other status gives
            // false. The listener answers through onSetPinInputResponse.
            req.pinBypass = (pinRequest.getStatus() == 0);
            req.pinData = pinRequest.getPinData();
            dispatchResponse(req, callback);


        }

        @Override
        public void onCertVerify(CertInfo certInfo) {
            Logger2.debug("call onCertVerify");
            if (cancelled) {
                // Cancellation rejects the certificate; otherwise dispatchResponse accepts it with
                // true without consulting the listener.
                emvCore.setCertVerifyResponse(false);
                return;
            }
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.CONFIRM_CERT;
            req.cert = (certInfo.getCert());
            req.certResult = (certInfo.getCertResult());
            dispatchResponse(req, callback);
        }

        @Override
        public void onReadCardAgain(ReadAgainInfo readAgainInfo) {
            Logger2.debug("call onReadCardAgain");
            if (cancelled) {
                // Cancellation refuses the re-tap; otherwise dispatchResponse powers the card off
                // and calls onFinish, and the listener's onSetContactlessTapCardResponse powers it
                // on again before answering the kernel.
                emvCore.setContactlessTapCardResponse(false);
                return;
            }
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.READ_CARD_AGAIN;
            req.readAgainResult = (readAgainInfo.getResult());
            dispatchResponse(req, callback);
        }

        @Override
        public void onAfterFinalSelectedApp() {
            Logger2.debug("call onAfterFinalSelectedApp");
            if (cancelled) {
                // Cancellation stops before GPO; otherwise the listener gets onStart and replies
                // through onSetTransInitBeforeGPOResponse, which applies updateTtqForTransit
                // before releasing the kernel.
                emvCore.setTransInitBeforeGPOResponse(false);
                return;
            }
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.AFTER_FINAL_SELECTED_APP;
            dispatchResponse(req, callback);
        }

        @Override
        public void onPrompt(int i) {
            Logger2.debug("call onPrompt");
            if (cancelled) {
                // Cancellation answers the prompt with false; otherwise the raw code is translated
                // to EmvPromptType in dispatchResponse.
                emvCore.setPromptResponse(false);
                return;
            }
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.PROMPT;
            req.promptCode = i;
            dispatchResponse(req, callback);
        }

        @Override
        public void onRemoveCard() {
            Logger2.debug("call onRemoveCard");
            if (cancelled) {
                // Cancellation acknowledges the removal directly; otherwise the listener gets
                // onConfirm and answers through onSetRemoveCardResponse.
                emvCore.setRemoveCardResponse();
                return;
            }
            EmvRequest req = new EmvRequest();
            req.requestType = EmvRequestType.REMOVE_CARD;
            dispatchResponse(req, callback);
        }

    };


    /**
     * Routes every request to either a listener method or a direct kernel answer. A null listener
     * drops everything. When cancelled, whatever the request type, it clears the kernel's user-set
     * tags, reports -8020 through onEvent and powers the card off; this branch catches requests
     * built by emvProcess and onSetOnlineProcResponse, which do not check the flag themselves. The
     * listener method names do not echo the request types (REQUEST_ONLINE calls onRemoveCard,
     * READ_CARD_AGAIN calls onFinish, REMOVE_CARD calls onConfirm), so changes must keep these
     * pairings in step with the listener's side.
     */
    private void dispatchResponse(EmvRequest request, EmvListener cb) {
        if (cb == null) return;
        if (cancelled) {
            emvCore.initUserSetTag();//清除用户数据元素列表
            cb.onEvent(-8020, null);
            powerOffCard();
            return;
        }
        switch (request.requestType) {
            // Nothing is sent for an amount request; see onRequestAmount.
            case REQUEST_AMOUNT:
                break;
            case SELECT_APP:
                cb.onCardAppSelect(request.appNames, request.candidates, request.appSelected);
                break;
            case CONFIRM_EC_SWITCH:
                Logger2.debug("call onSetConfirmEcSwitchResponse");
                // The EC switch is always confirmed here, so only cancellation ever declines it.
                emvCore.setConfirmEcSwitchResponse(true);
                break;
            case CONFIRM_CARD_NO:
                cb.onCardDetected(request.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                cb.onResult(request.pinBypass, request.pinData);
                break;
            case CONFIRM_CERT:
                Logger2.debug("call onSetCertVerifyResponse");
                // Certificates are always accepted here; the cert and certResult fields of the
                // request are not passed on.
                emvCore.setCertVerifyResponse(true);
                break;
            case REQUEST_ONLINE:
                // Only emvProcess builds this request, when the first flow maps to -8019; the
                // listener is expected to go online and then call onSetOnlineProcResponse.
                cb.onRemoveCard();
                break;
            case READ_CARD_AGAIN:
                // Powering off before onFinish leaves the slot inactive, so the later
                // onSetContactlessTapCardResponse runs a fresh activation through powerOnCard.
                powerOffCard();
                cb.onFinish();
                break;
            case AFTER_FINAL_SELECTED_APP:
                cb.onStart();
                break;
            case PROCESS_FINISH:
                // Order matters: tags are cleared and the listener is told the result before the
                // card is powered off. resultCode and scriptResult come from emvProcess or from
                // the second flow in onSetOnlineProcResponse.
                emvCore.initUserSetTag();//清除用户数据元素列表
                cb.onEvent(request.resultCode, request.scriptResult);
                powerOffCard();
                break;
            case PROMPT:
                EmvPromptType promptCode = null;
                // Only kernel prompt codes 0 to 3 have a matching EmvPromptType; any other code
                // leaves promptCode null, and onRequest is still called with null.
                switch (request.promptCode) {
                    case 0:
                        promptCode = EmvPromptType.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                    case 1:
                        promptCode = EmvPromptType.OFFLINE_PIN_INCORRECT;
                        break;
                    case 2:
                        promptCode = EmvPromptType.OFFLINE_PIN_CORRECT;
                        break;
                    case 3:
                        promptCode = EmvPromptType.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                    default:
                        break;
                }
                cb.onRequest(promptCode);
                break;
            case REMOVE_CARD:
                cb.onConfirm();
                break;
        }
    }

    /**
     * One constant per request kind; REQUEST_ONLINE and PROCESS_FINISH are created by emvProcess
     * and onSetOnlineProcResponse, while the others come from coreListener.
     */
    enum EmvRequestType {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        REQUEST_ONLINE,
        READ_CARD_AGAIN,
        AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD
    }

    /**
     * Plain carrier for one dispatch; only the fields used by its requestType are filled, and the
     * rest keep Java defaults (null, false, 0).
     */
    private class EmvRequest {
        EmvRequestType requestType;
        List<String> appNames;
        List<CardRecord> candidates;
        boolean appSelected;
        CardInfo cardInfo;
        boolean pinBypass;
        int pinData;
        String cert;
        String certResult;
        int resultCode;
        EmvOutcomeData scriptResult;
        byte readAgainResult;
        int promptCode;
    }


    /**
     * Reads track 2 for the card-number callback. With a pinpad the pinpad's value wins. Otherwise
     * tag 57 from the kernel is used, falling back to tag 9F6B, each turned into upper-case hex
     * with one trailing F pad nibble removed; for example bytes 12 34 D5 6F give "1234D56F" and
     * then "1234D56". Returns null when neither tag is present.
     */
    private String getTrack22() {
        if (pinpadPresent) {
            return PinpadUtil.getTrack2(pinConfig);
        }
        byte[] track2Bytes = getTlv(new byte[]{(byte) 0x57}, DataSource.FROM_KERNEL);
        String result = null;
        if (track2Bytes != null) {
            String track2 = HexConverter.toHex(track2Bytes).toUpperCase();
            if (track2.endsWith("F")) {
                track2 = track2.substring(0, track2.length() - 1);
            }
            result = track2;
        } else {
            byte[] track2BytesMsd = getTlv(HexConverter.hexToBytes("9f6b"), DataSource.FROM_KERNEL);
            if (track2BytesMsd != null) {
                Logger2.debug("call getTk2Ex PAYPASS MSD");
                String track2 = HexConverter.toHex(track2BytesMsd).toUpperCase();
                if (track2.endsWith("F")) {
                    track2 = track2.substring(0, track2.length() - 1);
                }
                result = track2;
            }
        }
        return result;
    }

    /**
     * Variant used by getReaderInfo: for contactless MSD transactions it chooses the source tag by
     * the AID, and for everything else, or when that source is empty, it falls back to tag 57 like
     * getTrack22.
     */
    private String getTrack2Extended() {
        String result = null;
        Logger2.debug("call getTk2Ex");
        if (pinpadPresent) {
            return PinpadUtil.getTrack2(pinConfig);
        }
        // getKernelResult maps kernel mode 2 to MSD, so this branch runs only for contactless
        // transactions reported in that mode.
        if (contactless && getKernelResult() == EmvProtocolType.MSD) {
            byte[] AID = getTlv(new byte[]{(byte) 0x4F}, DataSource.FROM_KERNEL);
            // The check is a substring match on the AID hex, so any AID containing A000000004
            // takes this branch and reads tag 9F6B.
            if (AID != null && HexConverter.toHex(AID).toUpperCase().contains("A000000004")) {
                //获取PAYPASS的MSD
                byte[] tk2 = getTlv(HexConverter.hexToBytes("9f6b"), DataSource.FROM_KERNEL);
                if (tk2 != null) {
                    String track2 = HexConverter.toHex(tk2).toUpperCase();
                    Logger2.debug("call getTk2Ex PAYPASS MSD");
                    if (track2.endsWith("F")) {
                        track2 = track2.substring(0, track2.length() - 1);
                    }
                    result = track2;
                }
            } else if (AID != null && HexConverter.toHex(AID).toUpperCase().contains("A000000025")) {
                //获取ExpressPay的MSD
                byte[] track2Bytes = getTlv(HexConverter.hexToBytes("df812b"), DataSource.FROM_KERNEL);
                if (track2Bytes != null) {
                    String track2 = new String(track2Bytes).toUpperCase();
                    track2 = track2.replace(";", "");
                    track2 = track2.replace("?", "");
                    track2 = track2.replace("=", "D");
                    Logger2.debug("call getTk2Ex EXPRESSPAY MSD");
                    if (track2.endsWith("F")) {
                        track2 = track2.substring(0, track2.length() - 1);
                    }
                    result = track2;
                }
            }
        }
        // Reached for contact transactions, non-MSD modes, other AIDs, and MSD branches whose tag
        // was absent.
        if (result == null) {
            byte[] track2Bytes = getTlv(new byte[]{(byte) 0x57}, DataSource.FROM_KERNEL);//获得磁道数据
            if (track2Bytes != null) {
                String track2 = HexConverter.toHex(track2Bytes).toUpperCase();
                if (track2.endsWith("F")) {
                    track2 = track2.substring(0, track2.length() - 1);
                }
                result = track2;
            }
        }
        return result;
    }

    /**
     * Returns tag 5F34 from the kernel as upper-case hex, or null when the kernel has no value.
     */
    private String getPanSequenceNumber() {
        byte[] tlvValue = getTlv(new byte[]{(byte) 0x5F, (byte) 0x34}, DataSource.FROM_KERNEL);
        if (tlvValue == null) return null;
        return HexConverter.toHex(tlvValue).toUpperCase();
    }


    /**
     * Activates the slot chosen by contactless and returns true only when the result code is 0.
     * CpuCardManager's active flags avoid re-activating a slot that is already up, in which case
     * the result is treated as 0 without a Ddi call; the flag is set only after a successful
     * activation.
     */
    private boolean powerOnCard() {
        Logger2.info("准备激活卡片", new Object[0]);
        int res = -1;
        if (contactless) {
            if (!CpuCardManager.getInstance().isActive(CardType.RF)) {
                Logger2.info("RF卡片未激活，自动激活", new Object[0]);
                res = Ddi.ddi_rf_activate();
                Logger2.info("激活{}", res == 0 ? "成功" : "失败");
                if (res == 0) {
                    CpuCardManager.getInstance().setActive(CardType.RF, true);
                }
            } else {
                Logger2.info("RF卡片已激活", new Object[0]);
                res = 0;
            }
        } else {
            if (!CpuCardManager.getInstance().isActive(CardType.ICC1)) {
                Logger2.info("ICC卡片未上电，自动上电", new Object[0]);
                byte atr[] = new byte[64];
                // Contact slot 0 is powered on with a 64-byte buffer for the ATR, which is logged
                // as hex whether or not power-on succeeded.
                res = Ddi.ddi_iccpsam_poweron(0, atr);
                Logger2.info("上电{}", res == 0 ? "成功" : "失败");
                Logger2.info("ddi_iccpsam_poweron{}", res);
                String atrStr = HexConverter.toHex(atr);
                Logger2.info("ddi_iccpsam_poweron atr{}", atrStr);
                if (res == 0) {
                    CpuCardManager.getInstance().setActive(CardType.ICC1, true);
                }
            } else {
                Logger2.info("ICC卡片已上电", new Object[0]);
                res = 0;
            }
        }

        if (res == 0)
            return true;

        return false;
    }

    /**
     * Shuts down the slot chosen by contactless. The Ddi return codes are not checked, and the
     * active flag is cleared in every case, so the next powerOnCard always attempts a fresh
     * activation.
     */
    private void powerOffCard() {
        Logger2.info("准备下电", new Object[0]);
        if (contactless) {
            Logger2.info("非接卡槽关闭", new Object[0]);
            if (readerPosition == ReaderMode.OUTER) {
                readerDevice.close();
            } else {
                // The RF slot is shut in the order remove, power off, close.
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            CpuCardManager.getInstance().setActive(CardType.RF, false);
        } else {
            Logger2.info("接触卡槽关闭", new Object[0]);
            // Contact slot 0 is powered off before it is closed.
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CpuCardManager.getInstance().setActive(CardType.ICC1, false);
        }
    }


    /**
     * Serialises an EmvConfig as concatenated TLVs in upper-case hex, each built by
     * TlvUtil.buildTlv and converted to hex at once. parseAidTlv reads the same tags back, so any
     * tag added or changed here must be mirrored there. The one-byte array index is reused for
     * every single-byte field, each value converted to hex before the next assignment overwrites
     * it.
     */
    private String buildAidTlv(EmvConfig aid) {
        StringBuilder requestData = new StringBuilder();

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("9f06",
                HexConverter.hexToBytes(aid.getAppName()))));

        byte[] index = new byte[1];
        // The (byte) cast keeps only the low 8 bits; for example an index of 300 is stored as 44
        // (0x2C).
        index[0] = (byte) aid.getAppIndex();
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df01", index)));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("9f09",
                HexConverter.hexToBytes(aid.getTacDenial()))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df11",
                HexConverter.hexToBytes(aid.getAid()))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df12",
                HexConverter.hexToBytes(aid.getAppVersion()))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df13",
                HexConverter.hexToBytes(aid.getTacDefault()))));

        // Limits are cast to int, written in hex and padded to 8 digits, giving 4 bytes: 5000
        // becomes "1388", then "00001388", then bytes 00 00 13 88. parseAidTlv reads them back
        // with radix 16.
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("9f1b",
                HexConverter.hexToBytes(padLeft(Integer.toHexString
                        ((int) aid.getContactlessLimit()), 8, '0')))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df15",
                HexConverter.hexToBytes(padLeft(Integer.toHexString
                        ((int) aid.getFloorLimit()), 8, '0')))));

        index[0] = (byte) aid.getTargetPercent();
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df16", index)));

        index[0] = (byte) aid.getMaxTargetPercent();
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df17", index)));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df14",
                HexConverter.hexToBytes(aid.getTacOnline()))));

        index[0] = (byte) aid.getTerminalType2();
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df18", index)));

        // Amount-style limits are formatted as 12 decimal digits and packed two per byte, giving 6
        // bytes: 10000 becomes "000000010000", then 00 00 00 01 00 00. parseAidTlv reads that hex
        // text back as a decimal number.
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("9f7b",
                HexConverter.hexToBytes(String.format(Locale.ENGLISH, "%012d",
                        aid.getCvmLimit())))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df21",
                HexConverter.hexToBytes(String.format(Locale.ENGLISH, "%012d",
                        aid.getTransactionLimit())))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df20",
                HexConverter.hexToBytes(String.format(Locale.ENGLISH, "%012d",
                        aid.getAmountLimit())))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df19",
                HexConverter.hexToBytes(String.format(Locale.ENGLISH, "%012d",
                        aid.getReferenceAmount())))));

        // Capability code and entry mode are optional; when null their tags are left out and
        // parseAidTlv leaves the matching fields unset.
        if (aid.getCapabilityCode() != null)
            requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df22",
                    HexConverter.hexToBytes(aid.getCapabilityCode()))));

        if (aid.getEntryMode() != null) {
            // The enum ordinal is written here, while parseAidTlv maps 1 to contact, 2 to
            // contactless and anything else to both, so the round trip depends on AidEntryMode's
            // ordinals lining up with those values.
            index[0] = (byte) aid.getEntryMode().ordinal();
            requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df23",
                    index)));
        }

        return requestData.toString().toUpperCase();
    }

    /**
     * Prepends fill until the length reaches newTextSize and never truncates; null counts as
     * empty. For example ("840", 6, '0') gives "000840", (null, 3, '0') gives "000", and
     * ("1234567", 3, '0') is returned unchanged.
     */
    private String padLeft(String originalText, int newTextSize, char fill) {
        if (originalText != null && originalText.length() >= newTextSize) {
            return originalText;
        }
        StringBuilder sb = new StringBuilder(originalText != null ? originalText : "");
        while (sb.length() < newTextSize) {
            sb.insert(0, fill);
        }
        return sb.toString();
    }

    /**
     * Serialises a TxnInfo as concatenated TLVs in upper-case hex, in the same way as buildAidTlv;
     * parseCapkTlv reads the same eight tags, so both must change together. Single-byte values
     * keep only their low 8 bits.
     */
    private String buildCapkTlv(TxnInfo capk) {
        StringBuilder requestData = new StringBuilder();

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("9f06",
                HexConverter.hexToBytes(capk.getTransactionId()))));

        byte[] index = new byte[1];
        index[0] = (byte) capk.getTransactionType();
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("9f22", index)));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df05",
                HexConverter.hexToBytes(capk.getTime()))));

        index[0] = (byte) capk.getSequence();
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df06", index)));

        index[0] = (byte) capk.getMaxRetries();
        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df07", index)));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df02",
                HexConverter.hexToBytes(capk.getMerchantId()))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df04",
                HexConverter.hexToBytes(capk.getTerminalId()))));

        requestData.append(HexConverter.toHex(TlvUtil.buildTlv("df03",
                HexConverter.hexToBytes(capk.getDate()))));

        return requestData.toString().toUpperCase();

    }

    /**
     * Runs only when both contactless and contactlessTransit are set. If the AID (tag 4F) contains
     * any of the four listed values, it reads tag 9F66, sets the lowest bit of its first byte and
     * writes it back through setTlv; for example 36 00 40 00 becomes 37 00 40 00. It is called
     * from onSetTransInitBeforeGPOResponse before the kernel is released, so the change is in
     * place when the kernel continues.
     */
    private void updateTtqForTransit() {
        Log.d("jdoe", "isContactlessTransitKernel:" + contactlessTransit);
        if (contactless && contactlessTransit) {
            byte[] bAid = getTlv(new byte[]{(byte) 0x4F}, DataSource.FROM_KERNEL);
            if (bAid != null && (HexConverter.toHex(bAid).toUpperCase().contains("A000000003")
                    || HexConverter.toHex(bAid).toUpperCase().contains("A000000099")
                    || HexConverter.toHex(bAid).toUpperCase().contains("A000000098")
                    || HexConverter.toHex(bAid).toUpperCase().contains("A0000001211010"))) {

                byte[] ttq = getTlv(HexConverter.hexToBytes("9F66"), DataSource.FROM_KERNEL);
                if (ttq != null) {
                    Log.d("jdoe", "SetPayWaveTransitKernel, TTQ" + HexConverter.toHex(ttq));
                    ttq[0] |= 0x01;
                    Log.d("jdoe", "SetPayWaveTransitKernel, TTQ" + HexConverter.toHex(ttq));
                    setTlv(HexConverter.hexToBytes("9F66"), ttq);
                }
            }
        }
    }

    /**
     * Rebuilds an EmvConfig from the TLV hex written by buildAidTlv. Each tag is optional: only
     * the first value found is used, and a missing tag leaves the field at the EmvConfig default.
     */
    private EmvConfig parseAidTlv(String tlv) {
        List<String> ret;
        EmvConfig aid = new EmvConfig();
        ret = TlvUtil.findTlvValues(tlv, "9f06");
        if (!ret.isEmpty())
            aid.setAppName((ret.get(0)));

        ret = TlvUtil.findTlvValues(tlv, "df01");
        if (!ret.isEmpty())
            aid.setAppIndex(Integer.valueOf(ret.get(0)));

        ret = TlvUtil.findTlvValues(tlv, "9f09");
        if (!ret.isEmpty())
            aid.setTacDenial(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "df11");
        if (!ret.isEmpty())
            aid.setAid(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "df12");
        if (!ret.isEmpty())
            aid.setAppVersion(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "df13");
        if (!ret.isEmpty())
            aid.setTacDefault(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "9f1b");
        // Parsed with radix 16 to match the 8-hex-digit form written by buildAidTlv: "00001388"
        // gives 5000. A value of 80000000 or more does not fit an int, and parseInt throws
        // NumberFormatException.
        if (!ret.isEmpty())
            aid.setContactlessLimit((long) Integer.parseInt(ret.get(0), 16));

        ret = TlvUtil.findTlvValues(tlv, "df15");
        if (!ret.isEmpty())
            aid.setFloorLimit(Integer.parseInt(ret.get(0), 16));

        ret = TlvUtil.findTlvValues(tlv, "df16");
        if (!ret.isEmpty())
            aid.setTargetPercent(Integer.parseInt(ret.get(0), 16));

        ret = TlvUtil.findTlvValues(tlv, "df17");
        if (!ret.isEmpty())
            aid.setMaxTargetPercent(Integer.parseInt(ret.get(0), 16));

        ret = TlvUtil.findTlvValues(tlv, "df14");
        if (!ret.isEmpty())
            aid.setTacOnline(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "df18");
        if (!ret.isEmpty())
            aid.setTerminalType(Integer.parseInt(ret.get(0), 16));

        ret = TlvUtil.findTlvValues(tlv, "9f7b");
        // The 12 packed digits read as hex text are already the decimal amount, so Long.valueOf
        // gives it directly: "000000010000" becomes 10000.
        if (!ret.isEmpty())
            aid.setCvmLimit(Long.valueOf(ret.get(0)));

        ret = TlvUtil.findTlvValues(tlv, "df21");
        if (!ret.isEmpty())
            aid.setTransactionLimit(Long.valueOf(ret.get(0)));

        ret = TlvUtil.findTlvValues(tlv, "df20");
        if (!ret.isEmpty())
            aid.setAmountLimit(Long.valueOf(ret.get(0)));

        ret = TlvUtil.findTlvValues(tlv, "df19");
        if (!ret.isEmpty())
            aid.setReferenceAmount(Long.valueOf(ret.get(0)));

        ret = TlvUtil.findTlvValues(tlv, "df22");
        if (!ret.isEmpty())
            aid.setCapabilityCode(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "df23");
        if (!ret.isEmpty()) {
            AidEntryMode tmpMode;
            // A value of 1 selects contact only, 2 selects contactless only, and any other value,
            // including 0, selects both.
            int tmpModeValue = Integer.parseInt(ret.get(0), 16);
            if (tmpModeValue == 1) {
                tmpMode = AidEntryMode.AID_ENTRY_CONTACT;
            } else if (tmpModeValue == 2) {
                tmpMode = AidEntryMode.AID_ENTRY_CONTACTLESS;
            } else {
                tmpMode = AidEntryMode.AID_ENTRY_CONTACT_CONTACTLESS;
            }
            aid.setEntryMode(tmpMode);
        }
        return aid;
    }

    /**
     * Rebuilds a TxnInfo from the TLV hex written by buildCapkTlv; the one-byte fields are parsed
     * with radix 16, and any missing tag leaves its field unset.
     */
    private TxnInfo parseCapkTlv(String tlv) {
        TxnInfo capkInfo = new TxnInfo();

        List<String> ret = TlvUtil.findTlvValues(tlv, "9f06");
        if (!ret.isEmpty()) capkInfo.setTransactionId(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "9f22");
        if (!ret.isEmpty()) capkInfo.setTransactionType(Integer.parseInt(ret.get(0), 16));

        ret = TlvUtil.findTlvValues(tlv, "df05");
        if (!ret.isEmpty()) capkInfo.setTime(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "df06");
        if (!ret.isEmpty()) capkInfo.setSequence(Integer.parseInt(ret.get(0), 16));

        ret = TlvUtil.findTlvValues(tlv, "df07");
        if (!ret.isEmpty()) capkInfo.setMaxRetries(Integer.parseInt(ret.get(0), 16));

        ret = TlvUtil.findTlvValues(tlv, "df02");
        if (!ret.isEmpty()) capkInfo.setMerchantId(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "df04");
        if (!ret.isEmpty()) capkInfo.setTerminalId(ret.get(0));

        ret = TlvUtil.findTlvValues(tlv, "df03");
        if (!ret.isEmpty()) capkInfo.setDate(ret.get(0));

        return capkInfo;
    }

    /**
     * Translates a kernel return code into this API's result codes. A group of codes means success
     * (0), 203 and 303 give -8019, which emvProcess treats as a request to go online, and any code
     * not listed gives -1. It is applied to the results of both flows and of setContactAAC.
     */
    private int mapResultCode(int coreResult, boolean transInit, boolean contactlessPboc) {
        int result;
        switch (coreResult) {
            case 1:
            case -326:
            case 202:
            case 208:
            case 209:
            case 210:
            case 212:
            case 213:
            case 214:
            case 302:
            case 304:
                result = 0;
                break;
            // The later assignment wins: with transInit true and contactlessPboc false, 211 gives
            // -8006; with contactlessPboc true it gives -8002 whatever transInit is. Every caller
            // in this class passes transInit false, and only emvProcess can pass contactlessPboc
            // true.
            case 201:
            case 211:
            case 301:
                result = -8007;
                if (transInit) {
                    result = -8006;
                }
                if (contactlessPboc) {
                    result = -8002;
                }
                break;
            case 203:
            case 303:
                result = -8019;
                break;
            case -325:
            case -242:
            case -109:
                result = -8027;
                break;
            case -401:
                result = -8031;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                result = -8025;
                break;
            case -319:
            case -223:
                result = -8001;
                break;
            case -308:
            case -207:
                result = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                result = -8009;
                break;
            case -304:
            case -302:
            case -310:
            case -222:
            case -219:
            case -209:
            case -203:
                result = -8021;
                break;
            case -303:
            case -221:
                result = -8028;
                break;
            case -231:
                result = -8015;
                break;
            case -331:
                result = -8030;
                break;
            case -330:
                result = -8032;
                break;
            case -329:
                result = -8033;
                break;
            case -316:
            case -215:
                result = -8024;
                break;
            case -315:
            case -214:
                result = -8013;
                break;
            case -314:
            case -213:
                result = -8014;
                break;
            case -313:
            case -212:
                result = -8029;
                break;
            case -312:
            case -211:
                result = -8010;
                break;
            case -311:
            case -210:
                result = -8020;
                break;
            case -225:
                result = -8017;
                break;
            case -224:
                result = -8016;
                break;
            default:
                result = -1;
                break;
        }
        Logger2.info("resultFliter in {} out {}", coreResult, result);
        return result;
    }

    /**
     * Returns true only when both bits are set: 0x40 in the fifth byte of tag 95 and 0x10 in the
     * first byte of tag 9B, both read from kernel data. Tag 9B is read only after the first test
     * passes. onSetOnlineProcResponse uses the result to replace the second flow's outcome with
     * -8026 or -8022.
     */
    private boolean isTvrTsiFlagSet() {
        boolean blnRet = false;
        byte[] bytesTvr = emvCore.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (null != bytesTvr && 0x40 == (bytesTvr[4] & 0x40)) {
            blnRet = true;
        }
        if (blnRet) {
            blnRet = false;
            bytesTvr = emvCore.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (null != bytesTvr && 0x10 == (bytesTvr[0] & 0x10)) {
                blnRet = true;
            }
        }
        return blnRet;
    }

    /**
     * Copies the transaction params into the kernel's EmvTransData. Empty strings and null objects
     * are skipped, so those fields keep their defaults. As side effects it sets transAmount,
     * unionPayQpsSupported and unionPayQpsLimit, so emvProcess must reset those before calling it,
     * as it does.
     */
    private EmvTransData buildTransData(EmvTransactionParams transactionParams) {
        EmvTransData transData = new EmvTransData();

        if (transactionParams.getProcessFlow() != null) {
            // The first ProcessFlow constant becomes 0 and the second becomes 1; any later
            // constant also falls back to 0.
            switch (transactionParams.getProcessFlow().ordinal() + 1) {
                case 1:
                    transData.processFlow = ((byte) 0);
                    break;
                case 2:
                    transData.processFlow = ((byte) 1);
                    break;
                default:
                    transData.processFlow = ((byte) 0);
                    break;
            }
        }

        if (!TextUtils.isEmpty(transactionParams.getAccountNumber())) {
            // Packed as hex: "1234" is padded to "00001234" and stored as bytes 00 00 12 34.
            transData.accountNumber = (HexConverter.hexToBytes(padLeft(transactionParams.getAccountNumber(), 8, '0')));
        }

        if (!TextUtils.isEmpty(transactionParams.getAmount())) {
            // Unlike the packed fields, the amounts are stored as 12 ASCII digit characters:
            // "1000" becomes the text "000000001000", that is 12 bytes of 0x30–0x39.
            transData.amount = (padLeft(transactionParams.getAmount(), 12, '0').getBytes());
            transAmount = padLeft(transactionParams.getAmount(), 12, '0');
        }

        if (!TextUtils.isEmpty(transactionParams.getOtherAmount())) {
            transData.otherAmount = (padLeft(transactionParams.getOtherAmount(), 12, '0').getBytes());
        }

        if (!TextUtils.isEmpty(transactionParams.getCurrency())) {
            // Currency and country codes are padded to 6 hex digits and packed: "840" becomes
            // "000840", stored as 00 08 40.
            transData.currency = (HexConverter.hexToBytes(padLeft(transactionParams.getCurrency(), 6, '0')));
        }

        if (!TextUtils.isEmpty(transactionParams.getCountryCode())) {
            transData.countryCode = (HexConverter.hexToBytes(padLeft(transactionParams.getCountryCode(), 6, '0')));
        }

        if (transactionParams.getIccData() != null) {
            byte[] pbIccData = transactionParams.getIccData();
            // At most the first 40 bytes of the ICC data are copied; shorter arrays are copied
            // whole.
            int iIccDataLen = 40;
            iIccDataLen = Math.min(pbIccData.length, iIccDataLen);
            transData.iccData = Arrays.copyOfRange(pbIccData, 0, iIccDataLen);
        }

        if (!TextUtils.isEmpty(transactionParams.getTransactionDate())) {
            // Date, time, counter and terminal id are padded ASCII text; since padLeft never
            // truncates, longer input goes through at its full length.
            transData.transDate = (padLeft(transactionParams.getTransactionDate(), 15, '0').getBytes());
        }

        if (!TextUtils.isEmpty(transactionParams.getTransactionTime())) {
            transData.transTime = (padLeft(transactionParams.getTransactionTime(), 8, '0').getBytes());
        }

        transData.transType = (transactionParams.getTransactionType());
        transData.transMode = ((byte) 0);
        // The EntryMode ordinal is passed as the kernel's entry mode, so reordering that enum
        // changes what the kernel receives.
        transData.entryMode = ((byte) transactionParams.getKernelConfig().ordinal());
        transData.forceOnline = ((byte) (transactionParams.isForceOnline() ? 1 : 0));
        transData.extMode = ((byte) 0);
        transData.qpsMode = ((byte) 0);

        if (!TextUtils.isEmpty(transactionParams.getTransactionCounter())) {
            transData.transCounter = (padLeft(transactionParams.getTransactionCounter(), 3, '0').getBytes());
        }

        if (!TextUtils.isEmpty(transactionParams.getTerminalId())) {
            transData.terminalId = (padLeft(transactionParams.getTerminalId(), 3, '0').getBytes());
        }
        TransactionOptions transactionOptions = transactionParams.getPinEntryMode();
        if (transactionOptions != null) {
            transData.offlineAllowed = ((byte) (transactionOptions.isOfflineAllowed() ? 1 : 0));
            transData.pinBypassAllowed = ((byte) (transactionOptions.isPinBypassAllowed() ? 1 : 0));
            transData.qpsOption = ((byte) 0);
            // qpsMode starts at 0 above and becomes 0xFF whenever TransactionOptions is present.
            transData.qpsMode = ((byte) 0xFF);
            transData.printReceipt = ((byte) (transactionOptions.isPrintReceipt() ? 1 : 0));
            // These two fields feed the amount rule in isCvmNotRequired; the merchant prompt text
            // is used as the limit after padding to 12 characters.
            unionPayQpsSupported = transactionOptions.isFallbackAllowed();
            if (!TextUtils.isEmpty(transactionOptions.getMerchantPrompt())) {
                unionPayQpsLimit = padLeft(transactionOptions.getMerchantPrompt(), 12, '0');
            }
        }
        StatusInfo rt = transactionParams.getRuleType();
        if (rt != null) {
            transData.statusFlag = ((byte) (rt.isSuccess() ? 1 : 0));
            if (!TextUtils.isEmpty(rt.getMessage()))
                transData.statusMessage = (padLeft(rt.getMessage(), 12, '0').getBytes());
        }
        ResponseInfo cardType = transactionParams.getCardType();
        if (cardType != null) {
            transData.responseFlag = ((byte) (cardType.isSuccess() ? 1 : 0));
            if (!TextUtils.isEmpty(cardType.getMessage()))
                transData.responseMessage = (padLeft(cardType.getMessage(), 12, '0').getBytes());
        }
        BooleanFlag cb = transactionParams.getCallback();
        if (cb != null) {
            transData.callbackFlag = ((byte) (cb.isEnabled() ? 1 : 0));
        }
        transData.signatureRequired = ((byte) (transactionParams.isSignatureRequired() ? 1 : 0));
        transData.forceAcceptance = (byte) (transactionParams.isForceAcceptance() ? 1 : 0);

        return transData;
    }

    /**
     * Decides whether a contactless transaction may skip PIN and signature. It requires
     * contactless mode and an AID (tag 4F) containing A000000333. Then either the first byte of
     * tag 9F27 equals 0x40, or the AID contains one of the two longer values, the limit rule is
     * enabled and the amount is at or under the limit. Example: limit "000000030000" with amount
     * "000000010000" gives true. Used by the PIN callback, getCvmResult and isSignNeed.
     */
    private boolean isCvmNotRequired() {
        if (!contactless) {
            return false;
        }
        byte[] bAid = emvCore.getIccReadTLV(new byte[]{(byte) 0x4F}, false);
        if (null == bAid) {
            return false;
        }

        Logger2.info("4f {}", HexConverter.toHex(bAid));
        Logger2.info("mTransAmount {}", transAmount);
        Logger2.info("mUnionPayConactlessQpsLimit {}", unionPayQpsLimit);
        Logger2.info("mIsSupportUnionPayConactlessQps {}", unionPayQpsSupported);

        if (!HexConverter.toHex(bAid).toUpperCase().contains("A000000333")) {
            return false;
        }
        byte[] OdaResult = emvCore.getIccReadTLV(new byte[]{(byte) 0x9f, (byte) 0x27}, false);
        // Checked before the amount rule, so this case returns true without regard to the limit or
        // unionPayQpsSupported.
        if (OdaResult != null && OdaResult[0] == (byte) 0x40) {
            Logger2.info("offline approve, do not need cvm ", new Object[0]);
            return true;
        }

        // This is a string comparison. It orders like numbers only because buildTransData
        // left-pads both sides to 12 digits: "000000005000" <= "000000010000" holds, just as 5000
        // <= 10000. padLeft never truncates, so an amount longer than 12 digits is compared
        // character by character. transAmount is cleared by emvProcess and holds the non-empty
        // amount given to buildTransData, if any.
        if ((HexConverter.toHex(bAid).toUpperCase().contains("A000000333010102") ||
                HexConverter.toHex(bAid).toUpperCase().contains("A000000333010103"))
                && unionPayQpsSupported
                && transAmount != null
                && transAmount.compareToIgnoreCase(unionPayQpsLimit) <= 0) {
            Logger2.info("UPI Qps free pwd", new Object[0]);
            return true;
        }
        return false;
    }

    /**
     * Maps kernel CVM codes 0 to 10 onto CvmResult; any other code is reported as EMV_CVMR_NA,
     * like code 0.
     */
    private CvmResult getContactlessCvmResult() {
        CvmResult result;
        switch (emvCore.getEmvContactlessCvmResult()) {
            case 0:
                result = CvmResult.EMV_CVMR_NA;
                break;
            case 1:
                result = CvmResult.EMV_CVMR_NOCVM;
                break;
            case 2:
                result = CvmResult.EMV_CVMR_SIGNATURE;
                break;
            case 3:
                result = CvmResult.EMV_CVMR_ONLINEPIN;
                break;
            case 4:
                result = CvmResult.EMV_CVMR_CONFVERIFIED;
                break;
            case 5:
                result = CvmResult.EMV_CVMR_CDCVM;
                break;
            case 6:
                result = CvmResult.EMV_CVMR_OFFLINEPIN_PLAINTEXT;
                break;
            case 7:
                result = CvmResult.EMV_CVMR_OFFLINEPIN_ENCIPHER;
                break;
            case 8:
                result = CvmResult.EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE;
                break;
            case 9:
                result = CvmResult.EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE;
                break;
            case 10:
                result = CvmResult.EMV_CVMR_SKIP_CVM;
                break;
            default:
                result = CvmResult.EMV_CVMR_NA;
                break;
        }
        Logger2.info("getEmvContactlessCvmResultEnum {}", result);
        return result;
    }


    /**
     * Returns -2 at once when either argument is null; otherwise posts the transaction to the
     * handler thread and returns 0 before anything has run, so results arrive only through the
     * listener. Inside the task, per-transaction state is reset first because buildTransData and
     * the callbacks read it. A failed power-on ends with PROCESS_FINISH -8014; otherwise the first
     * flow runs and its mapped result either requests online processing (-8019) or finishes the
     * transaction.
     */
    @Override
    public int emvProcess(final EmvTransactionParams transactionParams, final EmvListener listener) {
        Logger2.debug("call emvProcess");
        if (listener == null || transactionParams == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {

                Thread emvProcessThread = Thread.currentThread();
                Logger2.debug("emvProcess thread ：{}", emvProcessThread);
                callback = listener;
                // Clearing cancelled here means a cancel issued before this task starts has no
                // effect on the new transaction.
                cancelled = false;
                unionPayQpsSupported = false;
                unionPayQpsLimit = "000000000000";
                transAmount = null;
                contactlessTransit = transactionParams.isForceAcceptance();
                pinConfig = transactionParams.getListener();
                pinpadPresent = PinpadUtil.isPresent();

                Logger2.debug("before initEmvConfiguration");
                if (emvCore != null) {
                    emvCore.initEmvConfiguration();
                }
                Logger2.debug("after initEmvConfiguration");

                contactless = transactionParams.getKernelConfig() == EntryMode.EMV_ENTRY_MODE_CONTACTLESS;
                // Passed to mapResultCode so that on contactless kernel codes 201, 211 and 301
                // become -8002 rather than -8007.
                boolean contactlessPboc = contactless;

                Logger2.debug("before powerOn");
                if (!powerOnCard()) {
                    EmvRequest er = new EmvRequest();
                    er.requestType = EmvRequestType.PROCESS_FINISH;
                    // Sent through PROCESS_FINISH, so the listener gets -8014 through onEvent and
                    // powerOffCard still runs for the slot that failed to activate.
                    er.resultCode = -8014;
                    er.scriptResult = null;
                    dispatchResponse(er, callback);
                    return;
                }
                Logger2.debug("after powerOn");
                EntryMode entryMode = EntryMode.EMV_ENTRY_MODE_CONTACT;
                // The Ddi timeout is raised to 120000 only for contact entry and set back to 30000
                // once the first flow has returned.
                if (entryMode.equals(transactionParams.getKernelConfig())) {
                    Ddi.ddi_sys_set_timeout(120000);
                }
                Logger2.debug("emvProcessFlow1 start");
                // buildTransData runs here, after the resets above, so its values for transAmount
                // and the QPS limit are the ones seen by the callbacks during this flow.
                int res = emvCore.emvProcessFlow1(buildTransData(transactionParams), coreListener);
                if (entryMode.equals(transactionParams.getKernelConfig())) {
                    Ddi.ddi_sys_set_timeout(30000);
                }
                res = mapResultCode(res, false, contactlessPboc);
                // -8019 leaves the card powered and the transaction open; the listener must finish
                // it through onSetOnlineProcResponse.
                if (res == -8019) {
                    EmvRequest er = new EmvRequest();
                    er.requestType = EmvRequestType.REQUEST_ONLINE;
                    dispatchResponse(er, callback);
                } else {
                    EmvRequest er = new EmvRequest();
                    er.requestType = EmvRequestType.PROCESS_FINISH;
                    er.resultCode = res;
                    er.scriptResult = null;
                    dispatchResponse(er, callback);
                }
            }
        });
        return 0;
    }

    /**
     * Sets the flag before asking the kernel to stop, so callbacks that arrive afterwards answer
     * the kernel negatively. The listener is kept, so the closing PROCESS_FINISH is reported as
     * -8020 by dispatchResponse, which also powers the card off.
     */
    @Override
    public void emvProcessCancel() {
        Logger2.debug("call emvProcessCancel");
        cancelled = true;
        emvCore.cancelProcess();
    }

    /**
     * Like cancel, but clearing callback makes dispatchResponse return at once, so no final event
     * reaches the listener and dispatchResponse does not power the card off.
     */
    @Override
    public void emvProcessAbort() {
        Logger2.debug("call emvProcessAbort");
        cancelled = true;
        callback = null;
        emvCore.cancelProcess();
    }

    /**
     * Passes the raw bytes and their length to the kernel; only null is rejected, and the kernel's
     * return value is not examined, so any non-null input gives 0.
     */
    @Override
    public int initTermConfig(byte[] terminalParam) {
        Logger2.debug("call initTermConfig");
        if (terminalParam == null) {
            return -2;
        }
        emvCore.setTerminalAttribute(terminalParam, terminalParam.length);
        return 0;
    }

    /**
     * Accepts each entry as raw TLV bytes, an EmvConfig serialised by buildAidTlv, or a hex
     * string. Entries are stored one at a time, so an unsupported type (-2) or a kernel result
     * other than 1 (-1) stops the loop with the earlier entries already stored. Synchronized with
     * the other AID and CAPK methods, so list changes and reads do not interleave.
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> aidList) {
        Logger2.debug("call setAidParaList");
        if (aidList == null || aidList.size() == 0) return -2;

        for (T aid : aidList) {
            byte[] aidById = null;
            if (aid instanceof byte[]) {
                aidById = (byte[]) aid;
            } else if (aid instanceof EmvConfig) {
                aidById = HexConverter.hexToBytes(buildAidTlv((EmvConfig) aid));
            } else if (aid instanceof String) {
                aidById = HexConverter.hexToBytes((String) aid);
            } else {
                return -2;
            }

            if (emvCore.setAid(aidById, aidById.length) != 1)
                return -1;
        }
        return 0;
    }

    /**
     * Builds one kernel DRL record per entry: the program id and the three limits are copied up to
     * each destination buffer's size, and the check flags are packed into flags[0]. Returns -2 for
     * a null or empty list, 0 when the kernel returns 1, otherwise -1.
     */
    @Override
    public int setPaywaveDrl(List<TerminalFlags> drlList) {
        if (drlList == null || drlList.size() == 0) {
            return -2;
        } else {
            int len = drlList.size();
            DynamicReaderLimit[] paywaveDrl = new DynamicReaderLimit[len];

            for (int index = 0; index < len; ++index) {
                TerminalFlags drl = drlList.get(index);
                paywaveDrl[index] = new DynamicReaderLimit();
                paywaveDrl[index].programIdLen = (byte) drl.getProgramId().length;
                System.arraycopy(drl.getProgramId(), 0, paywaveDrl[index].programId, 0, Math.min(drl.getProgramId().length, paywaveDrl[index].programId.length));
                // Check flags fill the high six bits of flags[0]; the low two bits are always
                // forced on.
                paywaveDrl[index].flags[0] = (byte) (paywaveDrl[index].flags[0] | (drl.isStatusCheck() ? (byte) 0x80 : (byte) 0x0));
                // Example: statusCheck and cvmLimitCheck set with all other checks off give 0x80 |
                // 0x04 | 0x03 = 0x87; a zeroAmountOption above 0 adds 0x20.
                paywaveDrl[index].flags[0] = (byte) (paywaveDrl[index].flags[0] | (drl.isZeroAmountCheck() ? (byte) 0x40 : (byte) 0x0));
                paywaveDrl[index].flags[0] = (byte) (paywaveDrl[index].flags[0] | (drl.getZeroAmountOption() > 0 ? (byte) 0x20 : (byte) 0x0));
                paywaveDrl[index].flags[0] = (byte) (paywaveDrl[index].flags[0] | (drl.isTransLimitCheck() ? (byte) 0x10 : (byte) 0x0));
                paywaveDrl[index].flags[0] = (byte) (paywaveDrl[index].flags[0] | (drl.isFloorLimitCheck() ? (byte) 0x08 : (byte) 0x0));
                paywaveDrl[index].flags[0] = (byte) (paywaveDrl[index].flags[0] | (drl.isCvmLimitCheck() ? (byte) 0x04 : (byte) 0x0));
                paywaveDrl[index].flags[0] |= (byte) (0x03);
                System.arraycopy(drl.getTransLimit(), 0, paywaveDrl[index].transLimit, 0, Math.min(drl.getTransLimit().length, paywaveDrl[index].transLimit.length));
                System.arraycopy(drl.getFloorLimit(), 0, paywaveDrl[index].floorLimit, 0, Math.min(drl.getFloorLimit().length, paywaveDrl[index].floorLimit.length));
                System.arraycopy(drl.getCvmLimit(), 0, paywaveDrl[index].cvmLimit, 0, Math.min(drl.getCvmLimit().length, paywaveDrl[index].cvmLimit.length));
            }

            int result = emvCore.setPaywaveDrl(paywaveDrl);
            if (result == 1) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Each check becomes a separate 0/1 byte rather than a bit, and each limit length records how
     * many bytes were actually copied; for example a 6-byte limit into a 4-byte buffer stores 4
     * bytes and a length of 4. No default record is passed to the kernel.
     */
    @Override
    public int setExpresspayDrl(List<TerminalFlags> drlList) {
        if (drlList == null || drlList.size() == 0) {
            return -2;
        } else {
            int len = drlList.size();
            DynamicReaderLimitForExpressPay[] expresspayDrl = new DynamicReaderLimitForExpressPay[len];

            for (int index = 0; index < len; ++index) {
                TerminalFlags drl = drlList.get(index);
                expresspayDrl[index] = new DynamicReaderLimitForExpressPay();
                expresspayDrl[index].drlEnabled = (byte) ((drl.isDrlEnabled() ? 1 : 0));
                expresspayDrl[index].transLimitCheck = (byte) ((drl.isTransLimitCheck() ? 1 : 0));
                expresspayDrl[index].floorLimitCheck = (byte) ((drl.isFloorLimitCheck() ? 1 : 0));
                expresspayDrl[index].cvmLimitCheck = (byte) ((drl.isCvmLimitCheck() ? 1 : 0));

                System.arraycopy(drl.getProgramId(), 0, expresspayDrl[index].programId, 0, Math.min(drl.getProgramId().length, expresspayDrl[index].programId.length));
                expresspayDrl[index].transLimitLen = (byte) Math.min(drl.getTransLimit().length, expresspayDrl[index].transLimit.length);
                System.arraycopy(drl.getTransLimit(), 0, expresspayDrl[index].transLimit, 0, expresspayDrl[index].transLimitLen);
                expresspayDrl[index].floorLimitLen = (byte) Math.min(drl.getFloorLimit().length, expresspayDrl[index].floorLimit.length);
                System.arraycopy(drl.getFloorLimit(), 0, expresspayDrl[index].floorLimit, 0, expresspayDrl[index].floorLimitLen);
                expresspayDrl[index].cvmLimitLen = (byte) Math.min(drl.getCvmLimit().length, expresspayDrl[index].cvmLimit.length);
                System.arraycopy(drl.getCvmLimit(), 0, expresspayDrl[index].cvmLimit, 0, expresspayDrl[index].cvmLimitLen);
            }
            int result = emvCore.setExpresspayDrl(expresspayDrl, null);
            if (result == 1) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Same per-entry conversion as setExpresspayDrl, plus def converted into a one-element default
     * array passed to the kernel as its second argument; a null def is rejected with -2.
     */
    @Override
    public int setExpresspayDrlWithDefault(TerminalFlags def, List<TerminalFlags> drlList) {
        if (drlList == null || drlList.size() == 0 || def == null) {
            return -2;
        } else {
            int len = drlList.size();
            DynamicReaderLimitForExpressPay[] expresspayDrl = new DynamicReaderLimitForExpressPay[len];

            for (int index = 0; index < len; ++index) {
                TerminalFlags drl = drlList.get(index);
                expresspayDrl[index] = new DynamicReaderLimitForExpressPay();
                expresspayDrl[index].drlEnabled = (byte) ((drl.isDrlEnabled() ? 1 : 0));
                expresspayDrl[index].transLimitCheck = (byte) ((drl.isTransLimitCheck() ? 1 : 0));
                expresspayDrl[index].floorLimitCheck = (byte) ((drl.isFloorLimitCheck() ? 1 : 0));
                expresspayDrl[index].cvmLimitCheck = (byte) ((drl.isCvmLimitCheck() ? 1 : 0));

                System.arraycopy(drl.getProgramId(), 0, expresspayDrl[index].programId, 0, Math.min(drl.getProgramId().length, expresspayDrl[index].programId.length));
                expresspayDrl[index].transLimitLen = (byte) Math.min(drl.getTransLimit().length, expresspayDrl[index].transLimit.length);
                System.arraycopy(drl.getTransLimit(), 0, expresspayDrl[index].transLimit, 0, expresspayDrl[index].transLimitLen);
                expresspayDrl[index].floorLimitLen = (byte) Math.min(drl.getFloorLimit().length, expresspayDrl[index].floorLimit.length);
                System.arraycopy(drl.getFloorLimit(), 0, expresspayDrl[index].floorLimit, 0, expresspayDrl[index].floorLimitLen);
                expresspayDrl[index].cvmLimitLen = (byte) Math.min(drl.getCvmLimit().length, expresspayDrl[index].cvmLimit.length);
                System.arraycopy(drl.getCvmLimit(), 0, expresspayDrl[index].cvmLimit, 0, expresspayDrl[index].cvmLimitLen);
            }
            DynamicReaderLimitForExpressPay[] expresspayDefDrl = new DynamicReaderLimitForExpressPay[1];

            DynamicReaderLimitForExpressPay drl = new DynamicReaderLimitForExpressPay();
            expresspayDefDrl[0] = drl;
            expresspayDefDrl[0].drlEnabled = (byte) ((def.isDrlEnabled() ? 1 : 0));
            expresspayDefDrl[0].transLimitCheck = (byte) ((def.isTransLimitCheck() ? 1 : 0));
            expresspayDefDrl[0].floorLimitCheck = (byte) ((def.isFloorLimitCheck() ? 1 : 0));
            expresspayDefDrl[0].cvmLimitCheck = (byte) ((def.isCvmLimitCheck() ? 1 : 0));

            System.arraycopy(def.getProgramId(), 0, expresspayDefDrl[0].programId, 0, Math.min(def.getProgramId().length, expresspayDefDrl[0].programId.length));
            expresspayDefDrl[0].transLimitLen = (byte) Math.min(def.getTransLimit().length, expresspayDefDrl[0].transLimit.length);
            System.arraycopy(def.getTransLimit(), 0, expresspayDefDrl[0].transLimit, 0, expresspayDefDrl[0].transLimitLen);
            expresspayDefDrl[0].floorLimitLen = (byte) Math.min(def.getFloorLimit().length, expresspayDefDrl[0].floorLimit.length);
            System.arraycopy(def.getFloorLimit(), 0, expresspayDefDrl[0].floorLimit, 0, expresspayDefDrl[0].floorLimitLen);
            expresspayDefDrl[0].cvmLimitLen = (byte) Math.min(def.getCvmLimit().length, expresspayDefDrl[0].cvmLimit.length);
            System.arraycopy(def.getCvmLimit(), 0, expresspayDefDrl[0].cvmLimit, 0, expresspayDefDrl[0].cvmLimitLen);

            int result = emvCore.setExpresspayDrl(expresspayDrl, expresspayDefDrl);
            if (result == 1) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Same handling as setAidParaList, with TxnInfo serialised by buildCapkTlv; an unsupported
     * entry or a failed store stops the loop with earlier keys already stored.
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> capkList) {
        Logger2.debug("call setCAPKList");
        if (capkList == null || capkList.size() == 0) return -2;

        for (T capk : capkList) {
            byte[] capkById = null;
            if (capk instanceof byte[]) {
                capkById = (byte[]) capk;
            } else if (capk instanceof TxnInfo) {
                capkById = HexConverter.hexToBytes(buildCapkTlv((TxnInfo) capk));
            } else if (capk instanceof String) {
                capkById = HexConverter.hexToBytes((String) capk);
            } else {
                return -2;
            }

            if (emvCore.setCapk(capkById, capkById.length) != 1)
                return -1;

        }

        return 0;
    }

    /**
     * Reads a tag's value from the card data when source is FROM_CARD and from kernel data
     * otherwise (the boolean passed to getIccReadTLV). A null or empty tag gives null without
     * calling the kernel.
     */
    @Override
    public byte[] getTlv(byte[] tag, DataSource source) {
        Logger2.debug("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }
        String sourceStr = source == DataSource.FROM_CARD ? "card" : "kernel";
        Logger2.info("tag {} form {}", HexConverter.toHex(tag), sourceStr);
        byte[] result = emvCore.getIccReadTLV(tag, source == DataSource.FROM_CARD);
        if (result != null) {
            Logger2.info("tag {},data {}", HexConverter.toHex(tag), HexConverter.toHex(result));
            return result;
        } else {
            Logger2.info("data null", new Object[0]);
            return null;
        }
    }

    @Override
    public int setTlv(byte[] tag, byte[] data) {
        Logger2.debug("call setTlv");
        if (tag == null || tag.length == 0 || data == null) {
            return -2;
        }
        // The kernel's 1 means stored and becomes 0; anything else becomes -1.
        if (emvCore.setIccConfigTLV(tag, data, data.length) == 1)
            return 0;
        else
            return -1;
    }

    @Override
    public int clearLog() {
        emvCore.clearLog();

        return 0;
    }

    @Override
    public void onSetSelAppResponse(int option) {
        Logger2.debug("call onSetSelAppResponse");
        // Answers a pending onSelApp callback with the listener's choice.
        emvCore.setSelAppResponse(option);

    }

    @Override
    public void onSetTransInitBeforeGPOResponse(boolean cont) {
        Logger2.debug("call onSetTransInitBeforeGPOResponse");
        // The TTQ change must happen before the kernel is released to continue with GPO, hence
        // this order.
        updateTtqForTransit();
        emvCore.setTransInitBeforeGPOResponse(cont);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean confirm) {
        Logger2.debug("call onSetConfirmCardNoResponse");
        // Answers the pending card-number confirmation raised through onCardDetected.
        emvCore.setConfirmCardNoResponse(confirm);
    }

    @Override
    public void onSetRemoveCardResponse() {
        Logger2.debug("call onSetRemoveCardResponse");
        // Answers the pending removal raised through onConfirm.
        emvCore.setRemoveCardResponse();

    }

    /**
     * Completes a transaction that the first flow sent online. The work is posted to the handler
     * thread, so the second flow runs on the same thread as the first and after anything already
     * queued. The boolean from post is only logged.
     */
    @Override
    public void onSetOnlineProcResponse(final int result, final EmvTagData issuerRespData) {
        Logger2.debug("call onSetOnlineProcResponse");
        Logger2.info("mHandler:{}", handler);
        boolean bRet = this.handler.post(new Runnable() {
            @Override
            public void run() {
                int ret;
                byte[] code = null;
                byte[] authCode = null;
                byte[] recvF55 = null;

                Logger2.info("call onSetOnlineProcResponse handler", new Object[0]);
                if (issuerRespData != null) {
                    Logger2.info("rejCode {}", issuerRespData.getTagName());
                    Logger2.info("authCode {}", issuerRespData.getTagValue());
                    Logger2.info("recvF55 {}", HexConverter.toHex(issuerRespData.getTagBytes()));

                    // Issuer tag name and value are passed as their string bytes only when
                    // non-empty, otherwise as null; the raw tag bytes are passed as given.
                    if (!TextUtils.isEmpty(issuerRespData.getTagName()))
                        code = issuerRespData.getTagName().getBytes();

                    if (!TextUtils.isEmpty(issuerRespData.getTagValue()))
                        authCode = issuerRespData.getTagValue().getBytes();
                    recvF55 = issuerRespData.getTagBytes();
                }

                // An online result of 0 is passed to the kernel as 0x01; any other result is
                // passed as 0x00.
                ret = emvCore.emvProcessFlow2(result == 0 ? (byte) 0x01 : 0x00, code, authCode, recvF55);
                Logger2.info("二次授权结果 {}", ret);
                ret = mapResultCode(ret, false, false);
                // Tag DF31 is read from kernel data and attached to the outcome only when it is
                // non-empty; a failing outcome carries no script result at all.
                byte[] scriptResult = emvCore.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);

                Logger2.info("scriptResult {}", HexConverter.toHex(scriptResult));
                EmvOutcomeData emvOutcomeData = new EmvOutcomeData();
                if (scriptResult != null && scriptResult.length > 0)
                    emvOutcomeData.resultData = (scriptResult);

                // Outcome table: mapped 0 with the TVR/TSI bits set gives -8026 with script data;
                // 0 without them gives 0; non-zero with the bits set gives -8022; otherwise the
                // mapped code itself is reported.
                if (ret == 0) {
                    if (isTvrTsiFlagSet()) {
                        EmvRequest er = new EmvRequest();
                        er.requestType = EmvRequestType.PROCESS_FINISH;
                        er.resultCode = -8026;
                        er.scriptResult = emvOutcomeData;
                        dispatchResponse(er, callback);
                    } else {
                        EmvRequest er = new EmvRequest();
                        er.requestType = EmvRequestType.PROCESS_FINISH;
                        er.resultCode = 0;
                        er.scriptResult = emvOutcomeData;
                        dispatchResponse(er, callback);
                    }
                } else {
                    if (isTvrTsiFlagSet()) {
                        EmvRequest er = new EmvRequest();
                        er.requestType = EmvRequestType.PROCESS_FINISH;
                        er.resultCode = -8022;
                        er.scriptResult = null;
                        dispatchResponse(er, callback);
                    } else {
                        EmvRequest er = new EmvRequest();
                        er.requestType = EmvRequestType.PROCESS_FINISH;
                        er.resultCode = ret;
                        er.scriptResult = null;
                        dispatchResponse(er, callback);
                    }
                }
            }
        });
        Logger2.info("onSetOnlineProcResponse mHandler return:{}", bRet);

    }

    @Override
    public void onSetPinInputResponse(boolean success, boolean result) {
        Logger2.debug("call onSetPinInputResponse");
        // Answers the pending PIN request raised through onResult.
        emvCore.setPinInputResponse(success, result);
    }

    @Override
    public void onSetContactlessTapCardResponse(boolean cont) {
        Logger2.debug("call onSetContactlessTapCardResponse");
        // The card was powered off when READ_CARD_AGAIN was dispatched, so the slot is activated
        // again before the kernel is told to continue.
        powerOnCard();
        emvCore.setContactlessTapCardResponse(cont);
    }

    @Override
    public void onSetPromptResponse(boolean cont) {
        Logger2.debug("call onSetPromptResponse");
        // Answers the pending prompt raised through onRequest.
        emvCore.setPromptResponse(cont);

    }

    @Override
    public synchronized void delAllAid() {
        Logger2.debug("call delAllAid");
        emvCore.delAllAid();

    }

    @Override
    public synchronized void delAllCapk() {
        Logger2.debug("call delAllCapk");
        emvCore.delAllCapk();

    }

    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        Logger2.debug("call delOneAid");
        // True only when the kernel returns 1; a null AID returns false without calling the
        // kernel.
        if (aid != null && emvCore.delOneAid(aid, aid.length) == 1)
            return true;
        else
            return false;
    }

    @Override
    public synchronized boolean delOneCapk(byte[] rid, int uiKeyID) {
        Logger2.debug("call delOneCapk");
        // True only when the kernel returns 1 for that RID and key index; a null RID returns false
        // without calling the kernel.
        if (rid != null && emvCore.delOneCapk(rid, uiKeyID) == 1)
            return true;
        else
            return false;
    }

    /**
     * Reads each hex tag from kernel data and re-encodes the non-empty values as TLVs, in input
     * order, into a fixed 512-byte buffer; tags with no value are skipped. The result is the hex
     * of only the bytes written, so no data gives an empty string. Output over 512 bytes makes
     * ByteBuffer.put throw BufferOverflowException.
     */
    @Override
    public String getTlvList(String[] tagList) {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        for (String tlv : tagList) {
            byte[] tagBytes = HexConverter.hexToBytes(tlv);
            byte[] value = getTlv(tagBytes, DataSource.FROM_KERNEL);
            if (value != null && value.length > 0) {
                byte[] result = TlvUtil.buildTlv(tlv, value);
                buffer.put(result);
            }
        }
        return HexConverter.toHex(Arrays.copyOfRange(buffer.array(), 0, buffer.position()));
    }

    @Override
    public void emvDebugLog(boolean enable) {
        emvCore.emvDebugLog(enable);
    }

    @Override
    public EmvProtocolType getKernelResult() {
        EmvProtocolType type;
        // Kernel modes 0 to 3 map to UNDEF, EMV, MSD and LEGACY; any other value is reported as
        // EMV, not UNDEF.
        switch (emvCore.getEmvContectLessMode()) {
            case 0:
                type = EmvProtocolType.UNDEF;
                break;
            case 1:
                type = EmvProtocolType.EMV;
                break;
            case 2:
                type = EmvProtocolType.MSD;
                break;
            case 3:
                type = EmvProtocolType.LEGACY;
                break;
            default:
                type = EmvProtocolType.EMV;
                break;
        }
        return type;
    }

    @Override
    public CvmResult getCvmResult() {
        CvmResult cvmResult = getContactlessCvmResult();
        // ONLINEPIN or SIGNATURE is reported as EMV_CVMR_NA when isCvmNotRequired holds; in every
        // other case the kernel's CVM result is read again and returned.
        if ((cvmResult == CvmResult.EMV_CVMR_ONLINEPIN || cvmResult == CvmResult.EMV_CVMR_SIGNATURE) && isCvmNotRequired()) {
            return CvmResult.EMV_CVMR_NA;
        }

        return getContactlessCvmResult();
    }

    @Override
    public boolean isSignNeed() {
        boolean signNeed = emvCore.getSignNeed();
        // A kernel request for a signature is overridden to false in the cases accepted by
        // isCvmNotRequired.
        if (signNeed && isCvmNotRequired()) {
            return false;
        }
        return signNeed;
    }

    @Override
    public synchronized int getAidNum() {
        return emvCore.getAidNum();
    }

    @Override
    public synchronized int getCapkNum() {
        return emvCore.getCapkNum();
    }

    @Override
    public synchronized List<EmvConfig> getAidList() {
        List<EmvConfig> result = new ArrayList<EmvConfig>();

        List<byte[]> availableAids;
        availableAids = emvCore.getAidList();
        // A null list from the kernel gives null, but an empty one gives an empty list; each entry
        // is converted to hex and parsed by parseAidTlv.
        if (availableAids == null) return null;
        for (byte[] aid : availableAids) {
            result.add(parseAidTlv(HexConverter.toHex(aid)));
        }
        return result;
    }

    @Override
    public synchronized List<TxnInfo> getCapkList() {
        List<TxnInfo> result = new ArrayList<TxnInfo>();

        List<byte[]> capkList;
        capkList = emvCore.getCapkList();
        // Unlike getAidList, both a null and an empty kernel list give null.
        if (capkList == null || capkList.size() == 0) return null;
        for (byte[] capk : capkList) {
            result.add(parseCapkTlv(HexConverter.toHex(capk)));
        }
        return result;
    }

    @Override
    public int selectAidFirst(byte len, byte[] aid) {
        // Both the declared length and the array must be at least 5 bytes, otherwise -2.
        if (len < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return emvCore.selectAidFirst(len, aid);
    }


    @Override
    public void setPureImplOptions(byte imp) {
        emvCore.setPureImplOptions(imp);

    }

    @Override
    public int setPureKernelCapab(byte[] pKernelCapab) {
        // The capability array must hold at least 5 bytes; the kernel's return value is passed
        // through unmapped.
        if (pKernelCapab == null || pKernelCapab.length < 5) {
            return -2;
        }
        int result = emvCore.setPureKernelCapab(pKernelCapab);
        Logger2.debug("EmvService setPureKernelCapab {}", result);
        return result;
    }

    @Override
    public int setPureMTOL(byte[] mTol) {
        // Null or more than 128 bytes is rejected with -2; an empty array is passed to the kernel.
        if (mTol == null || mTol.length > 128) {
            return -2;
        }
        return emvCore.setPureMTOL(mTol, mTol.length);
    }

    @Override
    public int setPureTransTypeValueForAAT(byte atType) {
        // The kernel call has no result to check, so this always returns 0.
        emvCore.setPureTransTypeValueForAAT(atType);
        return 0;
    }

    @Override
    public int setContactAAC() {
        int result = emvCore.setContactAAC();
        Logger2.debug("EmvService setContactAAC {}", result);
        // Unlike the other pass-through setters, this result is translated by mapResultCode, so a
        // kernel success code becomes 0.
        return mapResultCode(result, false, false);
    }

    @Override
    public void setReaderPosition(ReaderMode readerPosition) {

    }

    @Override
    public void setMbcardCertSupport(boolean isMbcardCertSupport) {
        // A static setting on EmvCore, so it applies to the shared kernel, not only to this
        // object.
        EmvCore.setMbcardCertSupport(isMbcardCertSupport);

    }

    /**
     * Splits the kernel's 7-byte result into a 5-byte first part and a 2-byte second part; null or
     * any other length gives null.
     */
    @Override
    public DataPair getPayWaveResult() {
        byte[] tvr_tsi = emvCore.getPayWaveResult();

        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];

        if (tvr_tsi == null)
            return null;
        if (tvr_tsi.length != 7) {
            return null;
        }
        Logger2.info("getPayWaveResult result {}", HexConverter.toHex(tvr_tsi));

        DataPair d = new DataPair();
        // first 5 bytes are the TVR, the remaining 2 the TSI
        System.arraycopy(tvr_tsi, 0, tvr, 0, 5);
        System.arraycopy(tvr_tsi, tvr.length, tsi, 0, 2);
        d.first = tvr;
        d.second = tsi;

        Logger2.info("getPayWaveResult tvr {}", HexConverter.toHex(tvr));
        Logger2.info("getPayWaveResult tsi {}", HexConverter.toHex(d.second));
        return d;
    }

    @Override
    public boolean isPagoBancomatBTS() {
        return emvCore.isPagoBancomatBTS();
    }

    @Override
    public int setDigitBANCOMATKernelId(byte[] paramTACIcc, byte[] paramTACDenial) {
        // The first array needs at least 5 bytes and the second at least one, otherwise -2; both
        // lengths are passed on as given.
        if (paramTACIcc == null || paramTACIcc.length < 5) {
            return -2;
        }
        if (paramTACDenial == null || paramTACDenial.length <= 0) {
            return -2;
        }
        return emvCore.setDigitBANCOMATKernelId(paramTACIcc, paramTACIcc.length, paramTACDenial, paramTACDenial.length);
    }

    @Override
    public byte[] getEmvContactlessKernelId() {
        return emvCore.getEmvContactlessKernelId();
    }

    /**
     * Builds card details through CardInfo's public setters, using getTrack2Extended so the MSD
     * sources are considered. With a pinpad present, card number and expiry date are left unset
     * while service code is still derived from the same track 2.
     */
    @Override
    public CardInfo getReaderInfo() {
        CardInfo cardInfo = new CardInfo();
        if (contactless) {
            cardInfo.setCardType(CardType.RF);
        } else {
            cardInfo.setCardType(CardType.ICC1);
        }
        cardInfo.setPanSequence(getPanSequenceNumber());
        String track2 = getTrack2Extended();
        cardInfo.setTrack2(track2);
        if (!pinpadPresent) {
            cardInfo.setCardNumber(CardDataUtil.getCardNo(track2));
            cardInfo.setExpiryDate(CardDataUtil.getExpiryDate(track2));
        }
        cardInfo.setValid(true);
        cardInfo.setServiceCode(CardDataUtil.getServiceCode(track2));
        return cardInfo;

    }

    @Override
    public void setJcbTIP(byte[] flag) {
        emvCore.setJcbTIP(flag);
    }

    @Override
    public byte[] getJcbTIP() {
        return emvCore.getJcbTIP();
    }

    @Override
    public void setRupayTransType(KernelConfig kernelConfig) {
        // Only the transaction type from kernelConfig is passed to the kernel.
        emvCore.setRupayTransType(kernelConfig.getTranType());
    }

    @Override
    public int contactlessAppendAidIntoKernel(CardBrand cardBrand, byte aidlen, byte[] aid) {
        // Rejects a null brand, a null AID or one shorter than 5 bytes, and a declared length
        // under 5.
        if (aidlen < 5 || aid == null || aid.length < 5 || cardBrand == null) {
            return -2;
        }
        // The CardBrand ordinal is sent as the brand number, so reordering that enum changes what
        // the kernel receives.
        return emvCore.contactlessAppendAidIntoKernel(cardBrand.ordinal(), aidlen, aid);
    }

    @Override
    public GpoStage getBancomatSwitchInterface() {
        int type = emvCore.getBancomatSwitchInterface();
        Logger2.info("getBancomatSwitchInterface type{}", type);
        GpoStage bancomatSwitchInterfaceEnum = GpoStage.ENUM_UNKNOW;
        // Kernel value 1 gives ENUM_GPO and 2 gives ENUM_TERMINAL; every other value gives
        // ENUM_UNKNOW.
        switch (type) {
            case 1:
                bancomatSwitchInterfaceEnum = GpoStage.ENUM_GPO;
                break;
            case 2:
                bancomatSwitchInterfaceEnum = GpoStage.ENUM_TERMINAL;
                break;
            default:
                bancomatSwitchInterfaceEnum = GpoStage.ENUM_UNKNOW;
                break;
        }
        Logger2.info("getBancomatSwitchInterface bancomatSwitchInterfaceEnum{}", bancomatSwitchInterfaceEnum);
        return bancomatSwitchInterfaceEnum;
    }

    @Override
    public int setOfflineEncipherPinPkData(byte[] offline_enc_data, int offline_enc_data_len) {
        // Returns -2 for null data or a length of zero or less; otherwise the kernel's code is
        // returned unmapped.
        if (offline_enc_data == null || offline_enc_data == null || offline_enc_data_len <= 0)
            return -2;
        return emvCore.setOfflineEncipherPinPkData(offline_enc_data, offline_enc_data_len);
    }

    @Override
    public int enableMbcardCertSupport(boolean isEnable) {
        EmvCore.setMbcardCertSupport(isEnable);
        // Same static switch as setMbcardCertSupport; always reports 0.
        return 0;
    }

    /**
     * Copies kernelData's arrays into the kernel's fixed-size buffers, each truncated to the
     * destination size. The common key record is built only when tag data is present, and at most
     * 10 entry keys are passed. Returns -2 for null input, 0 when the kernel returns 1, otherwise
     * -1.
     */
    @Override
    public int setRupayServiceParam(KernelData kernelData) {
        if (kernelData == null) {
            return -2;
        }
        int tmp_nl_size = 0;
        InnerRupayPRMACQKEY_L commonKeys = null;
        InnerRupayPRMACQKEY_NL[] specificKeys = null;
        InnerRupayServiceCommParam commParam = new InnerRupayServiceCommParam();
        System.arraycopy(kernelData.getAip(), 0, commParam.serviceId, 0, Math.min(kernelData.getAip().length, commParam.serviceId.length));
        System.arraycopy(kernelData.getAfl(), 0, commParam.serviceQualifier, 0, Math.min(kernelData.getAfl().length, commParam.serviceQualifier.length));
        System.arraycopy(kernelData.getCvr(), 0, commParam.serviceData, 0, Math.min(kernelData.getCvr().length, commParam.serviceData.length));
        // The stored length is the number of bytes actually copied; for example 20 source bytes
        // into a 16-byte buffer record 16.
        commParam.serviceDataLen = (byte) Math.min(kernelData.getCvr().length, commParam.serviceData.length);
        System.arraycopy(kernelData.getTvr(), 0, commParam.prmIssKey, 0, Math.min(kernelData.getTvr().length, commParam.prmIssKey.length));
        if (kernelData.getTagData() != null) {
            commonKeys = new InnerRupayPRMACQKEY_L();
            commonKeys.prmAcqKey = kernelData.getTagData().getPdol().clone();
            commonKeys.prmAcqKcvPermanent = kernelData.getTagData().getDol().clone();
            commonKeys.prmAcqKcvTemporary = kernelData.getTagData().getDdol().clone();
            System.arraycopy(kernelData.getTagData().getPdol(), 0, commonKeys.prmAcqKey, 0, Math.min(kernelData.getTagData().getPdol().length, commonKeys.prmAcqKey.length));
            System.arraycopy(kernelData.getTagData().getDol(), 0, commonKeys.prmAcqKcvPermanent, 0, Math.min(kernelData.getTagData().getDol().length, commonKeys.prmAcqKcvPermanent.length));
            System.arraycopy(kernelData.getTagData().getDdol(), 0, commonKeys.prmAcqKcvTemporary, 0, Math.min(kernelData.getTagData().getDdol().length, commonKeys.prmAcqKcvTemporary.length));
        }

        if (kernelData.getTlvEntries() != null && kernelData.getTlvEntries().size() > 0) {
            tmp_nl_size = kernelData.getTlvEntries().size();
            Logger2.info("nl_size: {}", tmp_nl_size);
        }

        if (tmp_nl_size > 0) {
            // Entries past the tenth are ignored; with 12 entries only indices 0 to 9 become key
            // records.
            if (tmp_nl_size > 10) {
                tmp_nl_size = 10;
            }

            specificKeys = new InnerRupayPRMACQKEY_NL[tmp_nl_size];
            for (int i = 0; i < tmp_nl_size; i++) {
                TlvEntry tlvEntry = kernelData.getTlvEntries().get(i);
                specificKeys[i] = new InnerRupayPRMACQKEY_NL();
                specificKeys[i].keyIndex = tlvEntry.getTagType();
                System.arraycopy(tlvEntry.getTagValue(), 0, specificKeys[i].prmAcqKey, 0, Math.min(tlvEntry.getTagValue().length, specificKeys[i].prmAcqKey.length));
                System.arraycopy(tlvEntry.getRawBytes(), 0, specificKeys[i].prmAcqKcv, 0, Math.min(tlvEntry.getRawBytes().length, specificKeys[i].prmAcqKcv.length));

                Logger2.info("prmacqkey_nls keyIndex: {}", specificKeys[i].keyIndex);
                Logger2.info("prmacqkey_nls PRMacqKey: {}", specificKeys[i].prmAcqKey.length + " bytes");
                Logger2.info("prmacqkey_nls PRMacqKCV: {}", HexConverter.toHex(specificKeys[i].prmAcqKcv));
            }
        }

        Logger2.info("commParam serviceId: {}", HexConverter.toHex(commParam.serviceId));
        Logger2.info("commParam serviceQualifier: {}", HexConverter.toHex(commParam.serviceQualifier));
        Logger2.info("commParam serviceDataLen: {}", commParam.serviceDataLen);
        Logger2.info("commParam serviceData: {}", HexConverter.toHex(commParam.serviceData));
        Logger2.info("commParam PRMissKey: {}", commParam.prmIssKey.length + " bytes");

        if (commonKeys != null) {
            Logger2.info("prmacqkey_l PRMacqKey: {}", commonKeys.prmAcqKey.length + " bytes");
            Logger2.info("prmacqkey_l PRMacqKCVPermanent: {}", HexConverter.toHex(commonKeys.prmAcqKcvPermanent));
            Logger2.info("prmacqkey_l PRMacqKCVTemporary: {}", HexConverter.toHex(commonKeys.prmAcqKcvTemporary));
        }
        if (emvCore.setRupayServiceParam(commParam, commonKeys, specificKeys) == 1) {
            return 0;
        }

        return -1;
    }

    @Override
    public void setRupayParameter(ProcessOptions rupayParameter) {
        if (rupayParameter != null) {
            // A null parameter is ignored and nothing is sent to the kernel.
            emvCore.setRupayParameter(rupayParameter.getFallbackFlag(), rupayParameter.getForceMode());
        } else {
            return;
        }

    }

    @Override
    public void setRupayForceOnline(boolean isForceOnline) {
        // Static kernel setting, applied to the shared EmvCore rather than to this instance.
        EmvCore.setRupayForceOnline(isForceOnline);

    }
}
