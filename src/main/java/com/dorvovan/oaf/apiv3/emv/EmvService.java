/*
 * Runs EMV card flows against the EmvL2 kernel behind the LegacyEmvKernel interface. Each flow is
 * a Runnable on one HandlerThread, so flows run one after another in post order: the transaction,
 * the EC log read, the load-log read, the balance query and the online second step. A flow first
 * powers the contact or contactless card with activateCard. It then calls the kernel with an
 * EmvTransData and kernelListener, maps the integer result through filterResult, and reports
 * through dispatchStep, which calls the stored LegacyEmvListener and powers the card down after a
 * finish. kernelListener turns kernel callbacks into FlowStep dispatches, and the listener answers
 * each step through a public method that repeats the kernel call kernelListener itself makes on
 * cancel. The other methods convert AID, CAPK and reader-limit data between TLV hex and objects,
 * and manage the kernel's two AID/CAPK stores.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import codec.HexConverter;
import com.dorvovan.common.FileUtil;
import com.dorvovan.common.Logger2;
import com.dorvovan.common.TlvUtil;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.oaf.apiv3.card.cpu.CpuCardManager;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadUtil;
import com.dorvovan.oaf.apiv3.device.reader.CardDataUtil;
import com.dorvovan.oaf.apiv3.device.reader.CardInfo;
import com.dorvovan.oaf.apiv3.device.reader.CardType;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * EMV 内核服务, 所有内核流程在独立的 handler 线程中执行.
 */
class EmvService implements LegacyEmvKernel {

    /**
     * Set once from EmvL2.b() in the private constructor; every kernel call in this class goes
     * through this one reference.
     */
    private EmvL2 kernel;
    /**
     * Read only by the path-building Runnable posted from the public constructor.
     */
    private Context context;

    /**
     * Listener of the current flow. Each start method overwrites it on the handler thread, and
     * kernelListener reads it later when it dispatches steps. resetState sets it to null, which
     * makes dispatchStep drop every later step.
     */
    private LegacyEmvListener callback;

    /**
     * Twelve-character zero-padded amount. buildTransData writes it from the request's track1
     * value and setLanguage writes it from its argument; checkCvmNotRequired compares it as a
     * string with qpsLimit.
     */
    private String transAmount;

    /**
     * Re-read from PinpadUtil.isPresent() at every startTransaction. When true, track 2 comes from
     * PinpadUtil instead of tag 57, and getReaderInfo leaves expiry date and service code unset.
     */
    private boolean usePinpad;
    /**
     * Taken from the request in startTransaction and passed to PinpadUtil.getTrack2 whenever
     * usePinpad is true.
     */
    private listeners.EmvResultListener resultListener;

    /**
     * Subdirectory name placed under both the internal and the external files directory when the
     * parameter path is built.
     */
    private static final String EMV_DIR = "emv";
    /**
     * Bound to the EmvThread looper. Runnables run one at a time in post order, so a flow posted
     * while another is running waits for it to return.
     */
    private Handler handler;
    /**
     * True only when the flow's interface is FROM_PICC. It selects RF or ICC1 in activateCard and
     * closeCard, and gates checkCvmNotRequired and the MSD branch of getTrack2Ex.
     */
    private boolean contactless;
    /**
     * Copied from the request in startTransaction and handed to filterResult in its pinBypassed
     * argument.
     */
    private boolean signNeeded;
    /**
     * Volatile because cancelTransaction and resetState set it from the caller's thread while the
     * handler thread reads it. Every start method clears it before powering the card.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every setReaderMode call. closeCard uses it only in OUTER mode, so setReaderMode
     * must run before a contactless flow in that mode.
     */
    private com.dorvovan.oaf.apiv3.device.reader.ReaderHelper readerHelper;

    private com.dorvovan.oaf.apiv3.device.reader.ReaderMode readerMode;

    /**
     * Both QPS fields are reset at the start of startTransaction and then set again by
     * buildTransData from the request, so values never carry over from one transaction to the
     * next.
     */
    private boolean qpsSupported = false;
    private String qpsLimit = "000000000000";

    private final String logTag = "EmvService";

    /**
     * One message per step. Only the fields that belong to its step are filled; the others keep
     * Java defaults (null, 0, false). dispatchStep reads these fields.
     */
    private class FlowState {

        FlowStep step;
        int resultCode;
        EmvOutcomeData outcome;

        int promptCode;

        String certType;
        String certNo;

        boolean pinFlag;
        int pinCount;

        byte readCardStatus;

        List<String> appNames;
        List<CardRecord> appList;
        boolean selectFlag;

        CardInfo cardInfo;
    }

    /**
     * dispatchStep maps each value to one LegacyEmvListener method. PROCESS_FINISH is the only
     * step that ends the flow and powers the card down.
     */
    enum FlowStep {
        REQUEST_AMOUNT,//请求输入交易金额
        SELECT_APP,//选择应用
        CONFIRM_EC_SWITCH,//确认电子现金开关
        CONFIRM_CARD_NO,//确定卡号
        REQUEST_INPUT_PIN,//请求输入pin
        CONFIRM_CERT,//确认cert身份证
        REQUEST_ONLINE,//请求online联机
        READ_CARD_AGAIN,//读卡
        AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD,
    }

    /**
     * Creates the kernel thread at priority -10 and posts kernel.init first. Because the handler
     * runs posts in order, init finishes before the path setup posted by the public constructor
     * and before any flow.
     */
    private EmvService() {
        kernel = EmvL2.b();
        HandlerThread handlerThread = new HandlerThread("EmvThread", -10);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                kernel.init();
            }
        });
    }

    /**
     * The empty-appId check throws on the caller's thread. The kernel path itself is chosen later,
     * on the handler thread, after init.
     */
    EmvService(Context context, final String appId) {
        this();
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }
        this.context = context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    String emvParamPath = context.getFilesDir().getAbsolutePath() + File.separator + EMV_DIR + File.separator + "common" + File.separator;
                    kernel.setAppId(emvParamPath);
                    Logger2.info("emv param path {}", emvParamPath);
                } else {
                    // An appId that contains the path separator is passed to setAppId unchanged as
                    // a full directory path, and no external copy is made. For example,
                    // "/data/emv/x/" is used as given.
                    if (appId.contains(File.separator)) {
                        kernel.setAppId(appId);
                        Logger2.info("emv param path {}", appId);
                    } else {
                        String emvParamPath = context.getFilesDir().getAbsolutePath() + File.separator + EMV_DIR + File.separator + appId + File.separator;
                        String externalPath = context.getExternalFilesDir(null) + File.separator + EMV_DIR + File.separator + appId + File.separator;
                        // If the same directory exists in the app's own external files, it is
                        // copied over the internal one on every construction, before the kernel is
                        // pointed at it. For example, appId "bank" copies
                        // <external files>/emv/bank/ into <files>/emv/bank/.
                        if (FileUtil.exists(externalPath)) {
                            FileUtil.copy(externalPath, emvParamPath);
                        }
                        kernel.setAppId(emvParamPath);
                        Logger2.info("emv param path {}", emvParamPath);
                    }
                }
            }
        });
    }

    /**
     * When callback is null nothing happens, not even closeCard. While cancelled is set, any step
     * is turned into onFinish(-8020) with the kernel tags reset and the card closed, so a
     * cancelled flow reports one finish instead of its pending prompt.
     */
    private void dispatchStep(FlowState stepInfo, LegacyEmvListener callback) {
        if (callback == null) return;
        if (cancelled) {
            // Both finish paths call initUserSetTag before onFinish and closeCard after it, so the
            // listener still sees the flow's state during onFinish.
            kernel.initUserSetTag();

            callback.onFinish(-8020, null);
            closeCard();
            return;
        }
        switch (stepInfo.step) {
            case REQUEST_AMOUNT:
                callback.onRequestAmount();
                break;
            case SELECT_APP:
                callback.onSelApp(stepInfo.appNames, stepInfo.appList, stepInfo.selectFlag);
                break;
            case CONFIRM_EC_SWITCH:
                callback.onConfirmEcSwitch();
                break;
            case CONFIRM_CARD_NO:
                callback.onConfirmCardNo(stepInfo.cardInfo);
                break;
            case CONFIRM_CERT:
                callback.onCertVerify(stepInfo.certType, stepInfo.certNo);
                break;
            case REQUEST_INPUT_PIN:
                callback.onCardHolderInputPin(stepInfo.pinFlag, stepInfo.pinCount);
                break;
            case REQUEST_ONLINE:
                callback.onOnlineProc();
                break;
            case READ_CARD_AGAIN:
                // The card is powered down before the listener is told to read again.
                // enableKernel, the answer to this step, calls activateCard to power it up before
                // it replies to the kernel.
                closeCard();
                callback.onReadCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                callback.onAfterFinalSelectedApp();
                break;
            case REMOVE_CARD:
                callback.onRemoveCard();
                break;
            case PROCESS_FINISH:
                kernel.initUserSetTag();
                callback.onFinish(stepInfo.resultCode, stepInfo.outcome);
                closeCard();
                break;
            case PROMPT:
                // Only prompt codes 0 to 3 have a mapping. Any other code reaches onPrompt as
                // null.
                EmvPromptType promptType = null;
                switch (stepInfo.promptCode) {
                    case 1:
                        promptType = EmvPromptType.OFFLINE_PIN_INCORRECT;
                        break;
                    case 2:
                        promptType = EmvPromptType.OFFLINE_PIN_CORRECT;
                        break;
                    case 3:
                        promptType = EmvPromptType.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                    case 0:
                        promptType = EmvPromptType.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                }
                callback.onPrompt(promptType);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the PinpadUtil track when a pinpad is present. Otherwise it returns tag 57 from the
     * kernel as upper-case hex, with one trailing F pad nibble removed. For example, bytes 12 34
     * D2 51 2F give "1234D2512F", which becomes "1234D2512". If the tag is missing it returns
     * null.
     */
    private String readTrack2() {
        if (usePinpad) return PinpadUtil.getTrack2(resultListener);
        else {
            byte[] tag57 = fetchData(new byte[]{0x57}, DataSource.FROM_KERNEL);
            if (tag57 != null) {
                String track2 = HexConverter.bytesToHex(tag57).toUpperCase();
                return track2.endsWith("F") ? track2.substring(0, track2.length() - 1) : track2;
            } else
                return null;
        }
    }

    /**
     * Tag 5F34 read from the kernel as upper-case hex, for example 0x01 becomes "01", or null when
     * the kernel has no value.
     */
    private String readPanSeqNo() {
        byte[] value = fetchData(new byte[]{0x5F, 0x34}, DataSource.FROM_KERNEL);
        return value == null ? null : HexConverter.bytesToHex(value).toUpperCase();
    }

    /**
     * Returns true at once when CpuCardManager already marks the slot active. Otherwise it powers
     * the card up, RF activation for contactless or slot 0 power-on for contact, and marks the
     * slot active only when the Ddi call returns 0. A second call therefore skips the power-up.
     */
    private boolean activateCard() {
        boolean result = false;
        if (contactless) {
            if (!CpuCardManager.getInstance().isActive(CardType.RF)) {
                Logger2.info("卡片未激活，自动激活", new Object[0]);
                int res = Ddi.ddi_rf_activate();
                Logger2.info("激活{}", res == 0 ? "成功" : "失败");
                Logger2.info("ddi_rf_activate{}", res);

                if (res == 0) {
                    CpuCardManager.getInstance().setActive(CardType.RF, true);
                    result = true;
                }
            } else {
                Logger2.info("卡片已激活", new Object[0]);
                result = true;
            }
        } else {
            if (!CpuCardManager.getInstance().isActive(CardType.ICC1)) {
                Logger2.info("卡片未上电，自动上电", new Object[0]);
                // A 64-byte buffer receives the ATR, which is only logged.
                byte[] atr = new byte[64];
                int res = Ddi.ddi_iccpsam_poweron(0, atr);
                Logger2.info("上电{}", res == 0 ? "成功" : "失败");
                Logger2.info("ddi_iccpsam_poweron{}", res);
                Logger2.info("ddi_iccpsam_poweron atr{}", HexConverter.bytesToHex(atr));
                if (res == 0) {
                    CpuCardManager.getInstance().setActive(CardType.ICC1, true);
                    result = true;
                }
            } else {
                result = true;
            }
        }

        return result;

    }

    /**
     * Ddi return values are ignored, and the active flag is cleared in every case, so the next
     * activateCard always powers the card up again. In OUTER reader mode the contactless card is
     * closed through readerHelper instead of the Ddi RF calls.
     */
    private void closeCard() {
        if (contactless) {
            Logger2.info("非接卡槽关闭", new Object[0]);
            if (readerMode == com.dorvovan.oaf.apiv3.device.reader.ReaderMode.OUTER) {
                readerHelper.close();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            CpuCardManager.getInstance().setActive(CardType.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CpuCardManager.getInstance().setActive(CardType.ICC1, false);
        }
    }

    /**
     * Joins sixteen TLVs in a fixed order from the EmvConfig and upper-cases the hex. parseAid
     * reads the same tags back.
     */
    private String buildAidTlv(EmvConfig config) {
        StringBuilder aidTlv = new StringBuilder();
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("9f06", HexConverter.hexToBytes(config.getAid()))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df01", new byte[]{(byte) config.getAppSelectIndicator()})));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("9f09", HexConverter.hexToBytes(config.getAppVersion()))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df11", HexConverter.hexToBytes(config.getTacDefault()))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df12", HexConverter.hexToBytes(config.getTacOnline()))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df13", HexConverter.hexToBytes(config.getTacDenial()))));
        // Floor limit and threshold are cast to int, written as hex and padded to eight digits,
        // which gives four bytes. For example, 5000 becomes "1388", then "00001388", then 00 00 13
        // 88.
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("9f1b", HexConverter.hexToBytes(padLeft(Integer.toHexString((int) config.getFloorLimit()), 8, '0')))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df15", HexConverter.hexToBytes(padLeft(Integer.toHexString((int) config.getThreshold()), 8, '0')))));
        // One-byte fields keep only the low eight bits of the int. For example, 300 (0x12C) is
        // stored as 0x2C.
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df16", new byte[]{(byte) config.getMaxTargetPercent()})));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df17", new byte[]{(byte) config.getTargetPercent()})));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df14", HexConverter.hexToBytes(config.getDefaultDdol()))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df18", new byte[]{(byte) config.getOnlinePinCapability()})));
        // The four amount limits are written as twelve decimal digits, which hexToBytes turns into
        // six bytes. For example, 10000 gives "000000010000", which becomes 00 00 00 01 00 00.
        // Values of more than twelve digits produce longer fields, because the format never
        // truncates.
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("9f7b", HexConverter.hexToBytes(String.format(Locale.ENGLISH, "%012d", config.getEcTransLimit())))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df21", HexConverter.hexToBytes(String.format(Locale.ENGLISH, "%012d", config.getCvmLimit())))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df20", HexConverter.hexToBytes(String.format(Locale.ENGLISH, "%012d", config.getContactlessTransLimit())))));
        aidTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df19", HexConverter.hexToBytes(String.format(Locale.ENGLISH, "%012d", config.getContactlessFloorLimit())))));
        return aidTlv.toString().toUpperCase();
    }

    //padding char c at the left of data until it reaches the given capacity,no limit to capacity,if capacity is less than data's length,do nothing
    private String padLeft(String data, int capacity, char c) {
        data = data == null ? "" : data;
        if (data.length() >= capacity) {
            return data;
        }
        // Example: padLeft("1f4", 8, '0') returns "000001f4". A null input becomes "" and is
        // filled entirely with c, so padLeft(null, 12, '0') is twelve zeros.
        StringBuilder builder = new StringBuilder(data);
        while (builder.length() < capacity) {
            builder.insert(0, c);
        }
        return builder.toString();
    }

    /**
     * Joins eight CAPK TLVs in a fixed order and upper-cases the hex. The index and the two
     * algorithm indicators are each cast to a single byte; parseCapk reads the same tags back.
     */
    private String buildCapkTlv(TxnInfo info) {
        StringBuilder capkTlv = new StringBuilder();
        capkTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("9f06", HexConverter.hexToBytes(info.getRid()))));
        capkTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("9f22", new byte[]{(byte) info.getCapkIndex()})));
        capkTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df05", HexConverter.hexToBytes(info.getExpiredDate()))));
        capkTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df06", new byte[]{(byte) info.getHashAlgorithmIndicator()})));
        capkTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df07", new byte[]{(byte) info.getPkAlgorithmIndicator()})));
        capkTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df02", HexConverter.hexToBytes(info.getModulus()))));
        capkTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df04", HexConverter.hexToBytes(info.getExponent()))));
        capkTlv.append(HexConverter.bytesToHex(TlvUtil.buildTlv("df03", HexConverter.hexToBytes(info.getCheckSum()))));
        return capkTlv.toString().toUpperCase();
    }

    /**
     * buffer is the log format, a list of tag and one-byte length pairs; data holds one entry's
     * values back to back. Both are walked in step, and the walk stops at a zero byte in buffer or
     * at the end of either array. For example, buffer 9A 03 9F 21 03 00 with a 6-byte entry sets
     * transDate from the first three bytes and transTime from the next three.
     */
    private CardDetails parseLogEntry(byte[] buffer, byte[] data) {
        CardDetails cardDetails = null;
        if (buffer != null && data != null) {
            cardDetails = new CardDetails();

            int index = 0, offset = 0;
            while (index < buffer.length && offset < data.length && buffer[index] != 0) {
                byte[] tag = null;

                // A tag is two bytes when the low five bits of its first byte are all set: 0x9F
                // gives two, 0x9A gives one.
                int len = (buffer[index] & 0x1F) == 0x1F ? 2 : 1;
                // Stops when no byte is left for the length that must follow the tag.
                if (index + len >= buffer.length) {
                    break;
                }
                tag = Arrays.copyOfRange(buffer, index, index + len);
                index += len;

                int valueLen = buffer[index] & 0xFF;
                // Arrays.copyOfRange pads with zeros when offset + valueLen runs past the end of
                // data, so a short entry yields a zero-filled last value instead of an exception.
                byte[] value = Arrays.copyOfRange(data, offset, offset + valueLen);
                offset += valueLen;
                index++;

                // Tags that match none of these branches still advance offset, so the values after
                // them stay aligned.
                if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                    // Tag 9A holds YYMMDD, so the "20" prefix yields an eight-digit year-first
                    // date string.
                    cardDetails.transDate = "20" + HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x21})) {
                    cardDetails.transTime = HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x02})) {
                    cardDetails.amount = HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x03})) {
                    cardDetails.otherAmount = HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x1A})) {
                    cardDetails.countryCode = HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x5F, (byte) 0x2A})) {
                    cardDetails.currencyCode = HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x4E})) {
                    cardDetails.merchantName = value;
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) {
                    cardDetails.transType = HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9f, (byte) 0x36})) {
                    cardDetails.atc = HexConverter.bytesToHex(value);
                }
            }
        }

        return cardDetails;
    }

    /**
     * A load-log entry starts with a fixed 14-byte head: P1, P2, then six bytes of balance before
     * and six bytes after. The tagged values, described by buffer as in parseLogEntry, follow from
     * offset 14.
     */
    private CardData parseLoadLogEntry(byte[] buffer, byte[] data) {
        CardData cardData = null;
        if (buffer != null && data != null) {
            cardData = new CardData();
            byte[] part = Arrays.copyOfRange(data, 0, 14);

            // Integer.toHexString adds no leading zero and gives lower case. For example, 0x0A
            // becomes "a" and 0x1F becomes "1f".
            cardData.p1 = Integer.toHexString(part[0] & 0xFF);
            cardData.p2 = Integer.toHexString(part[1] & 0xFF);
            cardData.balanceBefore = HexConverter.bytesToHex(Arrays.copyOfRange(part, 2, 8));
            cardData.balanceAfter = HexConverter.bytesToHex(Arrays.copyOfRange(part, 8, 14));

            int index = 0, offset = 14;
            while (index < buffer.length && offset < data.length && buffer[index] != 0) {
                byte[] tag = null;

                int len = (buffer[index] & 0x1F) == 0x1F ? 2 : 1;
                if (index + len >= buffer.length) {
                    break;
                }
                tag = Arrays.copyOfRange(buffer, index, index + len);
                index += len;

                int valueLen = buffer[index] & 0xFF;
                byte[] value = Arrays.copyOfRange(data, offset, offset + valueLen);
                offset += valueLen;
                index++;

                if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                    cardData.transDate = "20" + HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x21})) {
                    cardData.transTime = HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x1A})) {
                    cardData.countryCode = HexConverter.bytesToHex(value);
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x4E})) {
                    cardData.merchantName = value;
                } else if (Arrays.equals(tag, new byte[]{(byte) 0x9f, (byte) 0x36})) {
                    cardData.atc = HexConverter.bytesToHex(value);
                }
            }
        }

        return cardData;
    }

    /**
     * Takes the first value of each tag and leaves the EmvConfig default for any tag that is
     * absent. Values written as hex by buildAidTlv are parsed base 16, for example "00001388"
     * gives 5000. The four amount limits are parsed as decimal, for example "000000010000" gives
     * 10000. Long.valueOf throws NumberFormatException if those tags hold any non-decimal digit.
     */
    private EmvConfig parseAid(String aid) {
        EmvConfig config = new EmvConfig();
        List<String> tlv = TlvUtil.findTlvValues(aid, "9f06");
        if (!tlv.isEmpty()) {
            config.setAid(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(aid, "df01");
        if (!tlv.isEmpty()) {
            config.setAppSelectIndicator(Integer.valueOf(tlv.get(0)));
        }
        tlv = TlvUtil.findTlvValues(aid, "9f09");
        if (!tlv.isEmpty()) {
            config.setAppVersion(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(aid, "df11");
        if (!tlv.isEmpty()) {
            config.setTacDefault(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(aid, "df12");
        if (!tlv.isEmpty()) {
            config.setTacOnline(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(aid, "df13");
        if (!tlv.isEmpty()) {
            config.setTacDenial(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(aid, "9f1b");
        if (!tlv.isEmpty()) {
            config.setFloorLimit(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtil.findTlvValues(aid, "df15");
        if (!tlv.isEmpty()) {
            config.setThreshold(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtil.findTlvValues(aid, "df16");
        if (!tlv.isEmpty()) {
            config.setMaxTargetPercent(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtil.findTlvValues(aid, "df17");
        if (!tlv.isEmpty()) {
            config.setTargetPercent(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtil.findTlvValues(aid, "df14");
        if (!tlv.isEmpty()) {
            config.setDefaultDdol(tlv.get(0));
        }

        tlv = TlvUtil.findTlvValues(aid, "df18");
        if (!tlv.isEmpty()) {
            config.setOnlinePinCapability(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtil.findTlvValues(aid, "9f7b");
        if (!tlv.isEmpty()) {
            config.setEcTransLimit(Long.valueOf(tlv.get(0)));
        }

        tlv = TlvUtil.findTlvValues(aid, "df21");

        if (!tlv.isEmpty()) {
            config.setCvmLimit(Long.valueOf(tlv.get(0)));
        }

        tlv = TlvUtil.findTlvValues(aid, "df20");
        if (!tlv.isEmpty()) {
            config.setContactlessTransLimit(Long.valueOf(tlv.get(0)));
        }

        tlv = TlvUtil.findTlvValues(aid, "df19");
        if (!tlv.isEmpty()) {
            config.setContactlessFloorLimit(Long.valueOf(tlv.get(0)));
        }

        return config;
    }

    /**
     * Same pattern as parseAid. The index and the indicators are parsed base 16, so "0B" gives 11;
     * the other fields stay hex strings, and absent tags keep TxnInfo defaults.
     */
    private TxnInfo parseCapk(String capk) {
        TxnInfo info = new TxnInfo();
        List<String> tlv = TlvUtil.findTlvValues(capk, "9f06");
        if (!tlv.isEmpty()) {
            info.setRid(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(capk, "9f22");
        if (!tlv.isEmpty()) {
            info.setCapkIndex(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtil.findTlvValues(capk, "df05");
        if (!tlv.isEmpty()) {
            info.setExpiredDate(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(capk, "df06");
        if (!tlv.isEmpty()) {
            info.setHashAlgorithmIndicator(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtil.findTlvValues(capk, "df07");
        if (!tlv.isEmpty()) {
            info.setPkAlgorithmIndicator(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtil.findTlvValues(capk, "df02");
        if (!tlv.isEmpty()) {
            info.setModulus(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(capk, "df04");
        if (!tlv.isEmpty()) {
            info.setExponent(tlv.get(0));
        }
        tlv = TlvUtil.findTlvValues(capk, "df03");
        if (!tlv.isEmpty()) {
            info.setCheckSum(tlv.get(0));
        }
        return info;
    }

    /**
     * Reads the AID from tag 84, or from 9F06 when 84 is missing, and reports true when the hex
     * contains the RID A000000333.
     */
    private boolean isUnionPayCard() {
        boolean ret = false;
        byte[] value = fetchData(new byte[]{(byte) 0x84}, DataSource.FROM_KERNEL);
        if (value == null) {
            value = fetchData(new byte[]{(byte) 0x9F, (byte) 0x06}, DataSource.FROM_KERNEL);
        }
        String aid = HexConverter.bytesToHex(value).toUpperCase();
        if (aid.contains("A000000333")) {
            ret = true;
        }

        return ret;
    }

    /**
     * Maps kernel result codes to the codes sent to the listener. Several internal codes share one
     * outer code, and any code not listed becomes -1. For example, 209 gives 0, and -214 and -315
     * both give -8013.
     */
    private int filterResult(int internalResult, boolean pinBypassed, boolean isPbocProcess) {
        int outerResult;

        switch (internalResult) {
            case 1:
            case 202:
            case 208:
            case 209:
            case 210:
            case 212:
            case 213:
            case 214:
            case 302:
            case 305:
                outerResult = 0;
                break;
            case 201:
            case 211:
            case 301:
                // For 201, 211 and 301: a PBOC flow always gives -8002. Otherwise the pinBypassed
                // argument chooses: true gives -8006 and false gives -8007. startTransaction
                // passes signNeeded in that argument.
                if (isPbocProcess)
                    outerResult = -8002;
                else
                    outerResult = pinBypassed ? -8006 : -8007;
                break;
            case 203:
            case 303:
                // isUnionPayCard is evaluated only for PBOC flows, because of the short-circuit. A
                // result of -8019 is what startTransaction turns into the REQUEST_ONLINE step.
                outerResult = isPbocProcess && isUnionPayCard() ? -8003 : -8019;
                break;
            case 306:
            case -242:
            case -109:
                outerResult = -8027;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                outerResult = -8025;
                break;
            case -319:
            case -223:
                outerResult = -8001;
                break;
            case -231:
                outerResult = -8015;
                break;
            case -316:
            case -215:
                outerResult = -8024;
                break;
            case -315:
            case -214:
                outerResult = -8013;
                break;
            case -314:
            case -213:
                outerResult = -8014;
                break;
            case -313:
            case -212:
                outerResult = -8029;
                break;
            case -312:
            case -211:
                outerResult = -8010;
                break;
            case -311:
            case -210:
                outerResult = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                outerResult = -8021;
                break;
            case -308:
            case -207:
                outerResult = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                outerResult = -8009;
                break;
            case -303:
            case -221:
                outerResult = -8028;
                break;
            case -225:
                outerResult = -8017;
                break;
            case -224:
                outerResult = -8016;
                break;
            default:
                outerResult = -1;
        }

        Logger2.info("resultFliter in {} out {}", internalResult, outerResult);

        return outerResult;
    }

    /**
     * Returns true only when byte 5 of tag 95 (TVR) has bit 0x40 set and byte 1 of tag 9B (TSI)
     * has bit 0x10 set. Index 4 is read, so a TVR value is expected to be five bytes.
     * setEventHandler uses the result to override the kernel's result code.
     */
    private boolean isTvrCardDeclined() {
        boolean flag = false;
        byte[] tag95 = kernel.getIccReadTLV(new byte[]{(byte) 0x95}, false);

        if (tag95 != null && 0x40 == (tag95[4] & 0x40))
            flag = true;

        if (flag) {
            byte[] tag9b = kernel.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            return tag9b != null && 0x10 == (tag9b[0] & 0x10);
        }

        return flag;
    }

    private boolean checkScriptResult(byte[] dataList) {
        Logger2.info("scriptResult {}", HexConverter.bytesToHex(dataList));
        boolean isFail = false;
        byte[] tag95 = kernel.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        Logger2.info("95 {}", HexConverter.bytesToHex(tag95));
        if (tag95 != null && 0x10 != (tag95[4] & 0x10)) {
            isFail = true;
        }
        if (isFail) {
            isFail = false;
            byte[] tag9b = kernel.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            Logger2.info("9B {}", HexConverter.bytesToHex(tag9b));
            if (tag9b != null && 0x04 == (tag9b[0] & 0x04)) {
                isFail = true;
            }
        }

        // 每条脚本结果(5字节)的首字节高4位须为2
        if (isFail) {
            boolean isSuccess = false;
            int n = dataList.length / 5;
            for (int i = 0; i < n; i++) {
                if ((dataList[i * 5] & 0xF0) != 0x20) {
                    return false;
                }
                isSuccess = true;
            }
            return isSuccess;
        }

        return isFail;
    }

    /**
     * Copies the request into a new EmvTransData. A null or empty request field leaves the
     * matching field at its default. As side effects it sets transAmount, qpsSupported and
     * qpsLimit, so it must run after startTransaction has reset them.
     */
    private EmvTransData buildTransData(EmvTransactionRequest request) {
        EmvTransData aTransData = new EmvTransData();
        if (request.getCryptoAlgorithm() != null) {
            // When an algorithm is given, RSA yields 0 and any other value yields 1.
            aTransData.a = (byte) (CertAlgorithm.RSA.equals(request.getCryptoAlgorithm()) ? 0 : 1);
        }
        if (request.getProcessMode() != null) {
            // TWO_des gives 0, SM4 gives 1 and DUKPT gives 2. Every other mode, QPASS included,
            // falls to 0.
            switch (request.getProcessMode()) {
                case TWO_des:
                    aTransData.b = 0;
                    break;
                case SM4:
                    aTransData.b = 1;
                    break;
                case DUKPT:
                    aTransData.b = 2;
                    break;
                default:
                    aTransData.b = 0;
                    break;
            }
        }
        if (!TextUtils.isEmpty(request.getCardNumber())) {
            // The card number is padded to eight hex digits and then decoded. For example, "123"
            // becomes "00000123", which gives four bytes. Longer values are kept whole.
            aTransData.c = HexConverter.hexToBytes(padLeft(request.getCardNumber(), 8, '0'));
        }
        if (!TextUtils.isEmpty(request.getTrack1())) {
            // The track1 value, zero-padded to twelve characters, is stored as ASCII bytes and
            // also kept in transAmount for the QPS check in checkCvmNotRequired.
            aTransData.d = padLeft(request.getTrack1(), 12, '0').getBytes();
            transAmount = padLeft(request.getTrack1(), 12, '0');//用于判断是否符合免密
        }
        if (!TextUtils.isEmpty(request.getTrack2())) {
            aTransData.e = padLeft(request.getTrack2(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(request.getAmount())) {
            // Amount and other amount are padded to six hex digits, so "100" becomes "000100",
            // which gives 00 01 00.
            aTransData.f = HexConverter.hexToBytes(padLeft(request.getAmount(), 6, '0'));
        }
        if (!TextUtils.isEmpty(request.getOtherAmount())) {
            aTransData.g = HexConverter.hexToBytes(padLeft(request.getOtherAmount(), 6, '0'));
        }
        if (request.getIccData() != null) {
            // At most the first 40 bytes of the ICC data are passed on; a longer array is
            // truncated.
            int length = Math.min(request.getIccData().length, 40);
            aTransData.h = Arrays.copyOfRange(request.getIccData(), 0, length);
        }
        if (!TextUtils.isEmpty(request.getTransactionDate())) {
            aTransData.i = padLeft(request.getTransactionDate(), 15, '0').getBytes();
        }
        if (!TextUtils.isEmpty(request.getTransactionTime())) {
            aTransData.j = padLeft(request.getTransactionTime(), 8, '0').getBytes();
        }
        aTransData.k = request.getTransactionType();
        aTransData.l = (byte) (request.isSignNeeded() ? 1 : 0);
        // Uses the enum ordinal, so reordering CardInterface changes this byte. The log, load-log
        // and balance flows set it directly to 0 for FROM_ICC and 1 otherwise.
        aTransData.m = (byte) (request.getCardInterface().ordinal());
        aTransData.n = (byte) (request.isSimpleProcess() ? 1 : 0);
        aTransData.o = (byte) (request.isForceOnline() ? 1 : 0);
        aTransData.p = (byte) (request.isAccountTypeSelect() ? 1 : 0);
        aTransData.r = (byte) (request.isContactlessFallback() ? 1 : 0);
        // With no kernel list, every bit stays set (0xFF). A list, even an empty one, starts from
        // 0 and sets one bit per kernel, e.g. PAYWAVE and PAYPASS give 0x06. Other ContactlessKernel values
        // set nothing.
        aTransData.q = (byte) 0xff;
        aTransData.s = (byte) (request.pinBypassAllowed ? 1 : 0);

        ContactlessKernel[] keyBitmap = request.getKernels();
        if (keyBitmap != null) {
            aTransData.q = 0;
            for (ContactlessKernel contactlessKernel : keyBitmap) {
                switch (contactlessKernel) {
                    case QPBOC:
                        aTransData.q |= 1;
                        break;
                    case PAYWAVE:
                        aTransData.q |= (1 << 1);
                        break;
                    case PAYPASS:
                        aTransData.q |= (1 << 2);
                        break;
                    case AMEX:
                        aTransData.q |= (1 << 3);
                        break;
                    case DISCOVER:
                        aTransData.q |= (1 << 4);
                        break;
                    case JCB:
                        aTransData.q |= (1 << 5);
                        break;
                    default:
                        break;
                }
            }
        }
        aTransData.t = (byte) (request.strictMode ? 1 : 0);
        aTransData.u = (byte) (request.ecEnabled ? 1 : 0);
        if (!TextUtils.isEmpty(request.getCashbackAmount())) {
            aTransData.v = padLeft(request.getCashbackAmount(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(request.getReferenceAmount())) {
            aTransData.w = padLeft(request.getReferenceAmount(), 12, '0').getBytes();
        }

        // qpsSupported is overwritten on every call. qpsLimit changes only when the request gives
        // a limit; otherwise it keeps the value startTransaction reset it to.
        qpsSupported = request.isSupportQps();//是否支持免密

        if (!TextUtils.isEmpty(request.getQpsLimit())) {
            // Padding both qpsLimit and transAmount to twelve digits is what lets
            // checkCvmNotRequired compare amounts as strings.
            qpsLimit = padLeft(request.getQpsLimit(), 12, '0');
        }

        return aTransData;
    }

    /**
     * Decides whether the PIN step can be skipped. It answers false for contact flows, when tag 4F
     * is missing, and when the AID is not under RID A000000333. It answers true when tag 9F27
     * starts with 0x40, or when QPS is on for the two listed AIDs and the amount is within the
     * limit.
     */
    private boolean checkCvmNotRequired() {

        if (!contactless) return false;

        byte[] tag4f = kernel.getIccReadTLV(new byte[]{0x4f}, false);
        if (null == tag4f) {
            return false;
        }
        Logger2.info("4f {}", HexConverter.bytesToHex(tag4f));
        Logger2.info("mTransAmount {}", transAmount);
        Logger2.info("mUnionPayConactlessQpsLimit {}", qpsLimit);
        Logger2.info("mIsSupportUnionPayConactlessQps {}", qpsSupported);


        if (!HexConverter.bytesToHex(tag4f).toUpperCase().contains("A000000333")) {
            return false;
        }

        byte[] tag9f27 = kernel.getIccReadTLV(new byte[]{(byte) 0x9f, (byte) 0x27}, false);
        if (null != tag9f27) {
            // Only an exact first byte of 0x40 counts; the code logs this case as offline approve.
            if (tag9f27[0] == 0x40) {
                Logger2.info("offline approve, do not need cvm ", new Object[0]);
                return true;
            }
        }

        if (HexConverter.bytesToHex(tag4f).toUpperCase().contains("A000000333010102")
                || HexConverter.bytesToHex(tag4f).toUpperCase().contains("A000000333010103")) {

            // Both strings are twelve zero-padded digits, so string order matches numeric order.
            // For example, "000000030000" against the limit "000000100000" compares as less, and
            // the PIN step is skipped.
            if (qpsSupported && transAmount.compareToIgnoreCase(qpsLimit) <= 0) {
                Logger2.info("UPI Qps free pwd", new Object[0]);
                return true;
            }
        }

        return false;
    }

    /**
     * Like readTrack2, except that a contactless flow the kernel reports as MSD first tries a
     * scheme-specific tag chosen from the AID in 4F. If that tag is missing, or the AID matches
     * neither RID, the method falls back to tag 57.
     */
    private String getTrack2Ex() {
        Logger2.debug("call getTk2Ex");
        String track = "";
        if (usePinpad)
            track = PinpadUtil.getTrack2(resultListener);
        else {
            byte[] tag6f;
            if (contactless && getKernelResult() == EmvProtocolType.MSD) {
                tag6f = fetchData(new byte[]{(byte) 0x4F}, DataSource.FROM_KERNEL);
                if (tag6f != null) {
                    if (HexConverter.bytesToHex(tag6f).toUpperCase().contains("A000000004")) {
                        // For AID A000000004 the track comes from tag 9F6B as hex, with a trailing
                        // F removed.
                        tag6f = fetchData(HexConverter.hexToBytes("9f6b"), DataSource.FROM_KERNEL);
                        if (tag6f != null) {
                            Logger2.debug("call getTk2Ex PAYPASS MSD");
                            track = HexConverter.bytesToHex(tag6f).toUpperCase();
                            return track.endsWith("F") ? track.substring(0, track.length() - 1) : track;
                        }

                    } else if (HexConverter.bytesToHex(tag6f).toUpperCase().contains("A000000025")) {
                        tag6f = fetchData(HexConverter.hexToBytes("df812b"), DataSource.FROM_KERNEL);
                        if (tag6f != null) {
                            Logger2.debug("call getTk2Ex EXPRESSPAY MSD");
                            // For AID A000000025 tag DF812B is read as text: the sentinels ';' and
                            // '?' are dropped and '=' becomes 'D'. For example, ";1234=5678?"
                            // becomes "1234D5678".
                            track = new String(tag6f).toUpperCase().replace(";", "").replace("?", "").replace("=", "D");
                            return track.endsWith("F") ? track.substring(0, track.length() - 1) : track;
                        }
                    }
                }
            }

            tag6f = fetchData(new byte[]{0x57}, DataSource.FROM_KERNEL);
            if (tag6f != null) {
                track = HexConverter.bytesToHex(tag6f).toUpperCase();
                return track.endsWith("F") ? track.substring(0, track.length() - 1) : track;
            } else
                return null;
        }

        return track;
    }

    /**
     * Returns -2 on a null request or listener, otherwise 0 at once. The outcome reaches the
     * listener later, from the handler thread, through dispatchStep.
     */
    @Override
    public int startTransaction(final EmvTransactionRequest request, final LegacyEmvListener listener) {
        Logger2.debug("call emvProcess");
        if (listener == null || request == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback = listener;
                cancelled = false;
                // The QPS fields are reset here and set again inside buildTransData, so this order
                // must be kept.
                qpsSupported = false; //UQPS相关处理
                qpsLimit = "000000000000";
                contactless = request.getCardInterface() == CardInterface.FROM_PICC;
                signNeeded = request.isSignNeeded();
                boolean isPBOC = request.getProcessMode() == ProcessMode.QPASS;
                resultListener = request.getResultListener();
                usePinpad = PinpadUtil.isPresent();
                // If power-up fails the flow ends with -8014 before the kernel is called.
                // dispatchStep still runs closeCard on this path.
                boolean res = activateCard();
                if (!res) {
                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = -8014;
                    info.outcome = null;
                    dispatchStep(info, callback);

                    return;
                }
                // For the contact interface the Ddi timeout is raised to 120000 around the kernel
                // call and set to 30000 afterwards. Contactless flows do not touch it.
                CardInterface cardInterface = CardInterface.FROM_ICC;
                if (cardInterface.equals(request.getCardInterface()))
                    Ddi.ddi_sys_set_timeout(120000);
                int result = kernel.a(buildTransData(request), kernelListener);
                if (cardInterface.equals(request.getCardInterface()))
                    Ddi.ddi_sys_set_timeout(30000);

                // isPBOC is true only for ProcessMode.QPASS, and signNeeded fills filterResult's
                // pinBypassed argument.
                result = filterResult(result, signNeeded, isPBOC);
                // -8019 becomes REQUEST_ONLINE instead of a finish, so the card stays powered.
                // setEventHandler later sends the second step and the final finish.
                if (result == -8019) {
                    FlowState info = new FlowState();

                    info.step = FlowStep.REQUEST_ONLINE;
                    dispatchStep(info, callback);
                } else {
                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = result;
                    info.outcome = null;
                    dispatchStep(info, callback);
                }
            }
        });
        return 0;
    }

    /**
     * Called from the caller's thread. After the flag is set, any step that reaches dispatchStep
     * becomes onFinish(-8020), and kernelListener answers pending kernel callbacks itself.
     */
    @Override
    public void cancelTransaction() {
        Logger2.debug("call emvProcessCancel");
        cancelled = true;
        kernel.a();
    }

    /**
     * Unlike cancelTransaction, it also drops the listener. dispatchStep then returns before
     * reporting anything or calling closeCard.
     */
    @Override
    public void resetState() {
        Logger2.debug("call emvProcessCancel");
        cancelled = true;
        callback = null;
        kernel.a();
    }

    /**
     * Forwards the whole array to setTerminalAttribute and returns 0 whatever the kernel returns;
     * only a null array gives -2.
     */
    @Override
    public int loadAid(byte[] config) {
        Logger2.debug("call initTermConfig");
        if (config == null)
            return -2;
        else
            kernel.setTerminalAttribute(config, config.length);

        return 0;
    }

    /**
     * Accepts raw TLV bytes, an EmvConfig encoded by buildAidTlv, or a hex String. An element of
     * any other type returns -2 at once; elements before it have already been stored. A kernel
     * result other than 1 stops the loop with -1.
     */
    @Override
    public synchronized <T> int addTags(List<T> aids) {
        Logger2.debug("call setAidParaList");
        if (aids == null || aids.size() == 0)
            return -2;
        else {
            byte[] aid;
            for (T c : aids) {
                if (c instanceof byte[]) {
                    aid = (byte[]) c;
                } else if (c instanceof EmvConfig) {
                    aid = HexConverter.hexToBytes(buildAidTlv((EmvConfig) c));
                } else if (c instanceof String) {
                    aid = HexConverter.hexToBytes((String) c);
                } else
                    return -2;

                if (kernel.setAid(aid, aid.length) != 1)
                    return -1;
            }
        }

        return 0;
    }

    /**
     * Builds one DynamicReaderLimit per entry and stores the whole array with setDrl(list, 1).
     * Returns 0 only when the kernel returns 1, and -2 for a null or empty list.
     */
    @Override
    public int setFlags(List<TerminalFlags> drlList) {
        if (drlList == null || drlList.size() == 0)
            return -2;
        else {
            int size = drlList.size();
            DynamicReaderLimit[] list = new DynamicReaderLimit[size];
            for (int index = 0; index < size; index++) {
                TerminalFlags drl = drlList.get(index);
                list[index] = new DynamicReaderLimit();
                // a receives the full program ID length cast to byte, while the copy into b is cut
                // to b's length.
                list[index].a = (byte) drl.getProgramId().length;
                System.arraycopy(drl.getProgramId(), 0, list[index].b, 0, Math.min(drl.getProgramId().length, list[index].b.length));
                // Check flags are ORed into c[0], and the low two bits are always set. For
                // example, status check plus CVM-limit check gives 0x80 | 0x08 | 0x03 = 0x8B.
                list[index].c[0] |= (drl.isStatusCheck() ? 0x80 : 0);
                list[index].c[0] |= (drl.isZeroAmountCheck() ? 0x40 : 0);
                list[index].c[0] |= (drl.getZeroAmountOption() > 0 ? 0x20 : 0);
                list[index].c[0] |= (drl.isTransLimitCheck() ? 0x10 : 0);
                list[index].c[0] |= (drl.isCvmLimitCheck() ? 0x08 : 0);
                list[index].c[0] |= (drl.isFloorLimitCheck() ? 0x04 : 0);
                list[index].c[0] |= 0x03;
                // Each limit array is copied up to the shorter of the two lengths. Destination
                // bytes it does not reach keep their initial values.
                System.arraycopy(drl.getTransLimit(), 0, list[index].d, 0, Math.min(drl.getTransLimit().length, list[index].d.length));
                System.arraycopy(drl.getCvmLimit(), 0, list[index].e, 0, Math.min(drl.getCvmLimit().length, list[index].e.length));
                System.arraycopy(drl.getFloorLimit(), 0, list[index].f, 0, Math.min(drl.getFloorLimit().length, list[index].f.length));
            }

            if (kernel.setDrl(list, 1) == 1) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Same conversion as setFlags; the only difference is the second argument to setDrl, 2 instead
     * of 1.
     */
    @Override
    public int loadFlags(List<TerminalFlags> drlList) {
        if (drlList == null || drlList.size() == 0)
            return -2;
        else {
            int size = drlList.size();
            DynamicReaderLimit[] list = new DynamicReaderLimit[size];
            for (int index = 0; index < size; index++) {
                TerminalFlags drl = drlList.get(index);
                list[index] = new DynamicReaderLimit();
                list[index].a = (byte) drl.getProgramId().length;
                System.arraycopy(drl.getProgramId(), 0, list[index].b, 0, Math.min(drl.getProgramId().length, list[index].b.length));
                list[index].c[0] |= (drl.isStatusCheck() ? 0x80 : 0);
                list[index].c[0] |= (drl.isZeroAmountCheck() ? 0x40 : 0);
                list[index].c[0] |= (drl.getZeroAmountOption() > 0 ? 0x20 : 0);
                list[index].c[0] |= (drl.isTransLimitCheck() ? 0x10 : 0);
                list[index].c[0] |= (drl.isCvmLimitCheck() ? 0x08 : 0);
                list[index].c[0] |= (drl.isFloorLimitCheck() ? 0x04 : 0);
                list[index].c[0] |= 0x03;
                System.arraycopy(drl.getTransLimit(), 0, list[index].d, 0, Math.min(drl.getTransLimit().length, list[index].d.length));
                System.arraycopy(drl.getCvmLimit(), 0, list[index].e, 0, Math.min(drl.getCvmLimit().length, list[index].e.length));
                System.arraycopy(drl.getFloorLimit(), 0, list[index].f, 0, Math.min(drl.getFloorLimit().length, list[index].f.length));
            }

            if (kernel.setDrl(list, 2) == 1) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Adds CAPKs to the kernel's main store with setCapk. It accepts raw bytes, a TxnInfo encoded
     * by buildCapkTlv, or a hex String. It has the same early-exit rules as addTags: -2 for an
     * unsupported element and -1 for the first kernel result that is not 1.
     */
    @Override
    public synchronized <T> int removeTags(List<T> capks) {
        Logger2.debug("call setCAPKList");
        if (capks == null || capks.size() == 0)
            return -2;
        else {
            byte[] capk;
            for (T c : capks) {
                if (c instanceof byte[]) {
                    capk = (byte[]) c;
                } else if (c instanceof TxnInfo) {
                    capk = HexConverter.hexToBytes(buildCapkTlv((TxnInfo) c));
                } else if (c instanceof String) {
                    capk = HexConverter.hexToBytes((String) c);
                } else
                    return -2;

                if (kernel.setCapk(capk, capk.length) != 1)
                    return -1;
            }
        }

        return 0;
    }

    @Override
    public byte[] fetchData(byte[] idList, DataSource source) {
        Logger2.debug("call getTlv");
        if (idList == null || idList.length == 0)
            return null;
        else {
            // Only FROM_CARD selects the card flag; any other source, null included, reads from
            // the kernel.
            String sourceName = source == DataSource.FROM_CARD ? "card" : "kernel";
            Logger2.info("tag {} form {}", HexConverter.bytesToHex(idList), sourceName);
            byte[] value = kernel.getIccReadTLV(idList, source == DataSource.FROM_CARD);
            if (value != null) {
                // 卡数据(如二磁道)不写入日志, 只记录长度
                Logger2.info("tag {},data length {}", HexConverter.bytesToHex(idList), value.length);
                return value;
            } else {
                Logger2.info("data null", new Object[0]);
                return null;
            }
        }
    }

    /**
     * An empty id or a null value gives -2. An empty value array is passed through. Kernel result
     * 1 gives 0, and anything else gives -1.
     */
    @Override
    public int updateData(byte[] id, byte[] value) {
        Logger2.debug("call setTlv");
        if (id == null || id.length == 0 || value == null)
            return -2;
        else {
            if (kernel.setIccConfigTLV(id, value, value.length) == 1)
                return 0;
            else {
                return -1;
            }
        }
    }

    /**
     * Returns -2 on a null interface or listener, otherwise 0; the EC log list is reported later
     * through onFinish.
     */
    @Override
    public int startCardRead(final CardInterface cardInterface, final LegacyEmvListener listener) {
        Logger2.debug("call getEmvCardLog");
        if (listener == null || cardInterface == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                contactless = cardInterface == CardInterface.FROM_PICC;

                callback = listener;

                boolean res = activateCard();
                if (!res) {
                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = -8014;
                    info.outcome = null;
                    dispatchStep(info, callback);

                    return;
                }

                EmvTransData aTransData = new EmvTransData();
                // These two bytes are the only request data this flow sets, with 0 for FROM_ICC
                // and 1 otherwise. Every other field keeps its EmvTransData default.
                aTransData.b = 4;
                aTransData.m = (byte) (CardInterface.FROM_ICC.equals(cardInterface) ? 0 : 1);

                int result = kernel.a(aTransData, kernelListener);
                result = filterResult(result, false, false);
                if (result == 0) {
                    List<byte[]> dataList = null;
                    // readEcLog fills this zero-initialised 100-byte buffer with the log format.
                    // Because of the zeros, parseLogEntry stops after the last tag the kernel
                    // wrote.
                    byte[] buffer = new byte[100];
                    if ((dataList = kernel.readEcLog(contactless, buffer)) != null) {
                        String logFormat = HexConverter.bytesToHex(buffer);
                        Logger2.info("logFormat {}", logFormat);
                        List<CardDetails> outcome = new ArrayList<CardDetails>();
                        for (byte[] data : dataList) {
                            Logger2.info("log {}", HexConverter.bytesToHex(data));
                            outcome.add(parseLogEntry(buffer, data));
                        }
                        EmvOutcomeData emvOutcomeData = new EmvOutcomeData();
                        // The parsed entries are delivered in the outcome's issuerScripts field,
                        // one per record in kernel order.
                        emvOutcomeData.issuerScripts = outcome;

                        FlowState info = new FlowState();

                        info.step = FlowStep.PROCESS_FINISH;
                        info.resultCode = 0;
                        info.outcome = emvOutcomeData;
                        dispatchStep(info, callback);
                    } else {
                        FlowState info = new FlowState();

                        info.step = FlowStep.PROCESS_FINISH;
                        info.resultCode = -1;
                        info.outcome = null;
                        dispatchStep(info, callback);
                    }
                } else {
                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = result;
                    info.outcome = null;
                    dispatchStep(info, callback);
                }
            }
        });
        return 0;
    }

    /**
     * Same flow as startCardRead, but it reads load-log records with readEcLoadLog, parses them
     * with parseLoadLogEntry, and delivers them in candidateList.
     */
    @Override
    public int startIcc(final CardInterface cardInterface, final LegacyEmvListener listener) {
        Logger2.debug("call getEmvCardLoadLog");
        if (listener == null || cardInterface == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                contactless = cardInterface == CardInterface.FROM_PICC;

                callback = listener;

                boolean res = activateCard();
                if (!res) {
                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = -8014;
                    info.outcome = null;
                    dispatchStep(info, callback);

                    return;
                }

                EmvTransData aTransData = new EmvTransData();
                aTransData.b = 4;
                aTransData.m = (byte) (CardInterface.FROM_ICC.equals(cardInterface) ? 0 : 1);

                int result = kernel.a(aTransData, kernelListener);
                result = filterResult(result, false, false);
                if (result == 0) {
                    List<byte[]> dataList = null;
                    byte[] buffer = new byte[100];
                    if ((dataList = kernel.readEcLoadLog(contactless, buffer)) != null) {
                        String logFormat = HexConverter.bytesToHex(buffer);
                        Logger2.info("logFormat {}", logFormat);
                        List<CardData> outcome = new ArrayList<CardData>();
                        for (byte[] data : dataList) {
                            Logger2.info("log {}", HexConverter.bytesToHex(data));
                            CardData cardData = parseLoadLogEntry(buffer, data);
                            outcome.add(cardData);

                            String TransDate = cardData.getTransDate();
                            Logger2.info("TransDate {}", TransDate);

                            String TransTime = cardData.getTransTime();
                            Logger2.info("TransTime {}", TransTime);

                            String CntCode = cardData.getCountryCode();
                            Logger2.info("CntCode {}", CntCode);

                            // The merchant name is a byte array, so this log line shows the array
                            // object, not its text.
                            byte[] MerName = cardData.getMerchantName();
                            Logger2.info("MerName {}", MerName);

                            String P1 = cardData.getP1();
                            Logger2.info("P1 {}", P1);

                            String P2 = cardData.getP2();
                            Logger2.info("P2 {}", P2);

                            String before = cardData.getBalanceBefore();
                            Logger2.info("before {}", before);

                            String after = cardData.getBalanceAfter();
                            Logger2.info("after {}", after);
                        }
                        EmvOutcomeData emvOutcomeData = new EmvOutcomeData();
                        emvOutcomeData.candidateList = outcome;

                        FlowState info = new FlowState();

                        info.step = FlowStep.PROCESS_FINISH;
                        info.resultCode = 0;
                        info.outcome = emvOutcomeData;
                        dispatchStep(info, callback);
                    } else {
                        FlowState info = new FlowState();

                        info.step = FlowStep.PROCESS_FINISH;
                        info.resultCode = -1;
                        info.outcome = null;
                        dispatchStep(info, callback);
                    }
                } else {
                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = result;
                    info.outcome = null;
                    dispatchStep(info, callback);
                }
            }
        });
        return 0;
    }

    @Override
    public int finishKernel() {
        kernel.clearLog();
        return 0;
    }

    /**
     * Only the listener is checked. A null interface counts as contact for power-up, but it sets
     * the interface byte to 1.
     */
    @Override
    public int startFallback(final CardInterface cardInterface, final LegacyEmvListener listener) {
        Logger2.debug("call emvGetEcBalance");
        if (listener == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                contactless = cardInterface == CardInterface.FROM_PICC;

                callback = listener;

                boolean res = activateCard();
                if (!res) {
                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = -8014;
                    info.outcome = null;
                    dispatchStep(info, callback);

                    return;
                }

                EmvTransData aTransData = new EmvTransData();
                aTransData.b = 3;
                aTransData.m = (byte) (CardInterface.FROM_ICC.equals(cardInterface) ? 0 : 1);

                int result = kernel.a(aTransData, kernelListener);
                result = filterResult(result, false, false);
                if (result == 0) {
                    EmvOutcomeData outcome = new EmvOutcomeData();
                    // Tags 9F51 and 9F79 fill currencyCode and balance, and DF71 and DF79 fill the
                    // second pair. A tag the kernel lacks leaves its field at its default.
                    byte[] value81 = kernel.getIccReadTLV(new byte[]{(byte) 0x9f, (byte) 0x51}, false);
                    byte[] value9F79 = kernel.getIccReadTLV(new byte[]{(byte) 0x9f, (byte) 0x79}, false);
                    Logger2.info("balance {}", HexConverter.bytesToHex(value9F79));
                    if (value81 != null)
                        outcome.currencyCode = value81;
                    if (value9F79 != null)
                        outcome.balance = value9F79;

                    value81 = kernel.getIccReadTLV(new byte[]{(byte) 0xdf, (byte) 0x71}, false);
                    value9F79 = kernel.getIccReadTLV(new byte[]{(byte) 0xdf, (byte) 0x79}, false);
                    if (value81 != null)
                        outcome.secondCurrencyCode = value81;
                    if (value9F79 != null)
                        outcome.secondBalance = value9F79;

                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = 0;
                    info.outcome = outcome;
                    dispatchStep(info, callback);
                } else {
                    FlowState info = new FlowState();

                    info.step = FlowStep.PROCESS_FINISH;
                    info.resultCode = result;
                    info.outcome = null;
                    dispatchStep(info, callback);
                }
            }
        });
        return 0;
    }

    /**
     * Answers the REQUEST_AMOUNT step with the same kernel.b(String) call that kernelListener
     * makes with null on cancel. The amount is also zero-padded to twelve characters into
     * transAmount for the QPS check. For example, "100" becomes "000000000100".
     */
    @Override
    public void setLanguage(String amount) {
        Logger2.debug("call onSetRequestAmountResponse");
        transAmount = padLeft(amount, 12, '0');
        kernel.b(amount);
    }

    /**
     * Answers the SELECT_APP step with kernel.b(int); kernelListener passes -1 there on cancel.
     */
    @Override
    public void setTimeout(int index) {
        Logger2.debug("call onSetSelAppResponse");
        kernel.b(index);
    }

    /**
     * Answers CONFIRM_EC_SWITCH; kernelListener makes the same kernel.d call with false on cancel.
     */
    @Override
    public void enableDebug(boolean pass) {
        Logger2.debug("call onSetConfirmEcSwitchResponse");
        kernel.d(pass);
    }

    /**
     * Answers CONFIRM_CARD_NO; kernelListener makes the same kernel.c call with false on cancel.
     */
    @Override
    public void setForceOnline(boolean pass) {
        Logger2.debug("call onSetConfirmCardNoResponse");
        kernel.c(pass);
    }

    /**
     * Answers CONFIRM_CERT with kernel.b(boolean); kernelListener passes false on cancel.
     */
    @Override
    public void enableSignature(boolean pass) {
        Logger2.debug("call onSetCertVerifyResponse");
        kernel.b(pass);
    }

    /**
     * Answers REMOVE_CARD with kernel.g(), the same call kernelListener makes on cancel.
     */
    @Override
    public void resetKernel() {
        Logger2.debug("call onSetRemoveCardResponse");
        kernel.g();
    }

    /**
     * Delivers the host's reply after a REQUEST_ONLINE step. It is posted, so it runs after the
     * startTransaction Runnable has returned; the flow's finish, and the closeCard that goes with
     * it, come only from here.
     */
    @Override
    public void setEventHandler(final int error, final EmvTagData tagData) {
        Logger2.debug("call onSetOnlineProcResponse");
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] rejCode = null, authCode = null, recvF55 = null;
                if (tagData != null) {
                    Logger2.info("rejCode {}", tagData.getTagName());
                    Logger2.info("authCode {}", tagData.getTagValue());
                    Logger2.info("recvF55 {}", HexConverter.bytesToHex(tagData.getTagBytes()));

                    // Empty strings become null. Name and value are sent as their default-charset
                    // bytes and the tag bytes as given.
                    rejCode = !TextUtils.isEmpty(tagData.getTagName()) ? tagData.getTagName().getBytes() : null;
                    authCode = !TextUtils.isEmpty(tagData.getTagValue()) ? tagData.getTagValue().getBytes() : null;
                    recvF55 = tagData.getTagBytes();
                }

                // An error of 0 is passed as 1, and any other error is passed as 0.
                int result = kernel.emvProcessFlow2((byte) (error == 0 ? 1 : 0), rejCode, authCode, recvF55);
                Logger2.info("二次授权结果 {}", result);
                result = filterResult(result, false, false);

                // Tag DF31 is attached to the outcome only when non-empty, and the outcome reaches
                // the listener only on the two branches where the mapped result is 0.
                byte[] scriptResult = kernel.getIccReadTLV(new byte[]{(byte) 0xdf, (byte) 0x31}, false);
                Logger2.info("scriptResult {}", HexConverter.bytesToHex(scriptResult));
                EmvOutcomeData outcome = new EmvOutcomeData();
                if (scriptResult != null && scriptResult.length > 0) {
                    outcome.resultData = scriptResult;
                }
                if (result == 0) {
                    // When the TVR/TSI check holds, a mapped result of 0 is reported as -8026, and
                    // a non-zero result as -8022 with no outcome.
                    if (isTvrCardDeclined()) {
                        FlowState info = new FlowState();

                        info.step = FlowStep.PROCESS_FINISH;
                        info.resultCode = -8026;
                        info.outcome = outcome;
                        dispatchStep(info, callback);
                    } else {
                        FlowState info = new FlowState();

                        info.step = FlowStep.PROCESS_FINISH;
                        info.resultCode = result;
                        info.outcome = outcome;
                        dispatchStep(info, callback);
                    }
                } else {
                    if (isTvrCardDeclined()) {
                        FlowState info = new FlowState();

                        info.step = FlowStep.PROCESS_FINISH;
                        info.resultCode = -8022;
                        info.outcome = null;
                        dispatchStep(info, callback);
                    } else {
                        FlowState info = new FlowState();

                        info.step = FlowStep.PROCESS_FINISH;
                        info.resultCode = result;
                        info.outcome = null;
                        dispatchStep(info, callback);
                    }
                }
            }
        });
    }

    /**
     * Answers REQUEST_INPUT_PIN. kernelListener makes the same call with (true, true) when
     * checkCvmNotRequired skips the PIN, and with (false, false) on cancel.
     */
    @Override
    public void enablePinBypass(boolean pass, boolean bypass) {
        Logger2.debug("call onSetPinInputResponse");
        kernel.a(pass, bypass);
    }

    /**
     * Answers READ_CARD_AGAIN. dispatchStep closed the card before that step, so it is powered up
     * again first; the activation result is not checked.
     */
    @Override
    public void enableKernel(boolean b) {
        Logger2.debug("call onSetReadCardAgainResponse");
        activateCard();
        kernel.f(b);
    }

    /**
     * Answers AFTER_FINAL_SELECTED_APP; kernelListener makes the same kernel.a(boolean) call with
     * false on cancel.
     */
    @Override
    public void enableFallback(boolean pass) {
        Logger2.debug("call onSetAfterFinalSelectedAppResponse");
        kernel.a(pass);
    }

    /**
     * Answers PROMPT; kernelListener makes the same kernel.e call with false on cancel.
     */
    @Override
    public void enableOnline(boolean pass) {
        Logger2.debug("call onSetPromptResponse");
        kernel.e(pass);
    }

    /**
     * This method and the other synchronized AID/CAPK methods share the instance lock, so list
     * edits and reads from different threads do not interleave.
     */
    @Override
    public synchronized void initKernel() {
        Logger2.debug("call delAllAid");
        kernel.delAllAid();
    }

    @Override
    public synchronized void stopProcess() {
        Logger2.debug("call delAllCapk");
        kernel.delAllCapk();
    }

    /**
     * Deletes one AID from the main store. Returns true only when the kernel returns 1; a null
     * identifier returns false without calling the kernel.
     */
    @Override
    public synchronized boolean isTagPresent(byte[] identifier) {
        Logger2.debug("call delOneAid");
        if (identifier == null || kernel.delOneAid(identifier, identifier.length) != 1)
            return false;

        return true;
    }

    /**
     * Deletes one CAPK, chosen by identifier and type, from the main store. Same return rule as
     * isTagPresent.
     */
    @Override
    public synchronized boolean checkTagValue(byte[] identifier, int type) {
        Logger2.debug("call delOneCapk");
        if (identifier == null || kernel.delOneCapk(identifier, type) != 1)
            return false;

        return true;
    }

    /**
     * Reads each hex tag from the kernel and concatenates present, non-empty values as TLVs,
     * skipping the rest. For example, {"9F26", "95"} with only 95 present yields just the 95 TLV.
     * More than 512 bytes of output makes ByteBuffer.put throw BufferOverflowException.
     */
    @Override
    public String formatTags(String[] tlv) {
        ByteBuffer buffer = ByteBuffer.allocate(512);

        for (String tag : tlv) {
            byte[] data = fetchData(HexConverter.hexToBytes(tag), DataSource.FROM_KERNEL);
            if (data != null && data.length > 0)
                buffer.put(TlvUtil.buildTlv(tag, data));
        }

        return HexConverter.bytesToHex(Arrays.copyOfRange(buffer.array(), 0, buffer.position()));
    }

    @Override
    public LegacyKernelStatus getLegacyStatus() {
        // The kernel's code is used directly as an ordinal, so a code outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        return LegacyKernelStatus.values()[kernel.getQPBOCErrCode()];
    }

    @Override
    public void setStatusByte(boolean debug) {
        kernel.emvDebugLog(debug);
    }

    @Override
    public EmvProtocolType getKernelResult() {
        // 0 means EMV and any other value means MSD. getTrack2Ex relies on this to choose the MSD
        // track tags.
        return kernel.getEmvContectLessMode() == 0 ? EmvProtocolType.EMV : EmvProtocolType.MSD;
    }

    @Override
    public boolean isReady() {
        return kernel.getSignNeed();
    }

    /**
     * Counts are read from the main store that addTags and removeTags fill.
     */
    @Override
    public synchronized int getTransactionCount() {
        return kernel.getAidNum();
    }


    @Override
    public synchronized int getStatus() {
        return kernel.getCapkNum();
    }

    /**
     * A null kernel list gives null, while an empty one gives an empty list; each entry is decoded
     * with parseAid.
     */
    @Override
    public synchronized List<EmvConfig> getConfigs() {
        List<EmvConfig> list = new ArrayList<>();
        List<byte[]> aids;
        if ((aids = kernel.getAidList()) == null)
            return null;
        for (byte[] aid : aids)
            list.add(parseAid(HexConverter.bytesToHex(aid)));
        return list;
    }


    /**
     * Unlike getConfigs, an empty kernel list also gives null.
     */
    @Override
    public synchronized List<TxnInfo> getTransactionInfos() {
        List<TxnInfo> list = new ArrayList<>();
        List<byte[]> captions;
        if ((captions = kernel.getCapkList()) == null || captions.size() == 0)
            return null;
        for (byte[] caption : captions)
            list.add(parseCapk(HexConverter.bytesToHex(caption)));
        return list;
    }

    /**
     * Same element rules as addTags, but stores into the second AID store with newSetAid. That
     * store is read back by getBackupConfigs and counted by getStatusCode.
     */
    @Override
    public synchronized <T> int addEntries(List<T> aids) {
        Logger2.debug("call newSetAidParaList");
        if (aids == null || aids.size() == 0)
            return -2;
        else {
            byte[] aid;
            for (T c : aids) {
                if (c instanceof byte[]) {
                    aid = (byte[]) c;
                } else if (c instanceof EmvConfig) {
                    aid = HexConverter.hexToBytes(buildAidTlv((EmvConfig) c));
                } else if (c instanceof String) {
                    aid = HexConverter.hexToBytes((String) c);
                } else
                    return -2;

                if (kernel.newSetAid(aid, aid.length) != 1)
                    return -1;
            }
        }

        return 0;
    }

    /**
     * Same element rules as removeTags, but adds CAPKs to the second store with newSetCapk;
     * getBackupInfos and getCardCount read that store.
     */
    @Override
    public synchronized <T> int removeEntries(List<T> capks) {
        Logger2.debug("call newSetCAPKList");
        if (capks == null || capks.size() == 0)
            return -2;
        else {
            byte[] capk;
            for (T c : capks) {
                if (c instanceof byte[]) {
                    capk = (byte[]) c;
                } else if (c instanceof TxnInfo) {
                    capk = HexConverter.hexToBytes(buildCapkTlv((TxnInfo) c));
                } else if (c instanceof String) {
                    capk = HexConverter.hexToBytes((String) c);
                } else
                    return -2;

                if (kernel.newSetCapk(capk, capk.length) != 1)
                    return -1;
            }
        }

        return 0;
    }

    @Override
    public synchronized void finishKernelAid() {
        Logger2.debug("call newDelAllAid");
        kernel.newDelAllAid();
    }

    @Override
    public synchronized void releaseResources() {
        Logger2.debug("call newDelAllCapk");
        kernel.newDelAllCapk();
    }

    /**
     * Deletes one AID from the second store and returns true only when the kernel returns 1.
     */
    @Override
    public synchronized boolean newDelOneAid(byte[] identifier) {
        Logger2.debug("call newDelOneAid");
        if (identifier == null || kernel.newDelOneAid(identifier, identifier.length) != 1)
            return false;

        return true;
    }

    /**
     * Deletes one CAPK by identifier and type from the second store, with the same return rule.
     */
    @Override
    public synchronized boolean isValidAt(byte[] identifier, int type) {
        Logger2.debug("call newDelOneCapk");
        if (identifier == null || kernel.newDelOneCapk(identifier, type) != 1)
            return false;

        return true;
    }

    @Override
    public synchronized int getStatusCode() {
        return kernel.newGetAidNum();
    }

    @Override
    public synchronized int getCardCount() {
        return kernel.newGetCapkNum();
    }

    /**
     * Null from the kernel gives null, and an empty list gives an empty list, as in getConfigs.
     */
    @Override
    public synchronized List<EmvConfig> getBackupConfigs() {
        List<EmvConfig> list = new ArrayList<>();
        List<byte[]> aids;
        if ((aids = kernel.newGetAidList()) == null)
            return null;
        for (byte[] aid : aids)
            list.add(parseAid(HexConverter.bytesToHex(aid)));
        return list;
    }

    /**
     * Null or an empty list from the kernel gives null, as in getTransactionInfos.
     */
    @Override
    public synchronized List<TxnInfo> getBackupInfos() {
        List<TxnInfo> list = new ArrayList<>();
        List<byte[]> captions;
        if ((captions = kernel.newGetCapkList()) == null || captions.size() == 0)
            return null;
        for (byte[] caption : captions)
            list.add(parseCapk(HexConverter.bytesToHex(caption)));
        return list;
    }

    /**
     * Both the given length and the array must be at least five bytes, otherwise -2. The kernel's
     * result is returned without going through filterResult.
     */
    @Override
    public int setCardOption(boolean flag, byte length, byte[] aid) {
        if (length < 5 || aid == null || aid.length < 5) {
            return -2;
        } else {
            return kernel.selectAidFirst(flag, length, aid);
        }

    }

    @Override
    public void addTag(byte implOptions) {
        kernel.setPureImplOptions(implOptions);
    }

    /**
     * Arrays shorter than five bytes return -2, and the kernel result is returned unmapped, unlike
     * getCardStatus.
     */
    @Override
    public int parseTlv(byte[] tlv) {
        if (tlv == null || tlv.length < 5) {
            return -2;
        } else {
            int result = kernel.setPureKernelCapab(tlv);
            Logger2.debug("EmvService setPureKernelCapab {}", result);
            return result;
        }
    }

    /**
     * The kernel's return goes through filterResult, so a code with no mapping comes back as -1.
     */
    @Override
    public int getCardStatus() {
        int result = kernel.setContactAAC();
        Logger2.debug("EmvService setContactAAC {}", result);
        return filterResult(result, false, false);
    }

    /**
     * Always replaces readerHelper. Only OUTER mode registers a callback with EmvL2, and its first
     * method forwards card exchanges to readerHelper.
     */
    @Override
    public void setReaderMode(final com.dorvovan.oaf.apiv3.device.reader.ReaderMode readerMode) {
        this.readerMode = readerMode;
        this.readerHelper = new com.dorvovan.oaf.apiv3.device.reader.ReaderHelper();

        if (readerMode == com.dorvovan.oaf.apiv3.device.reader.ReaderMode.OUTER) {
            EmvL2.a(
                    new EmvL2.b_2() {
                        @Override
                        public int a(byte[] byteArray, int length, byte[] lengthCheck, int[] length1) {
                            // Only the first length bytes are sent, with a 10000 timeout, and
                            // exchangeApdu's return value is passed back unchanged.
                            return readerHelper.exchangeApdu(Arrays.copyOf(byteArray, length), lengthCheck, length1, 10000);
                        }

                        @Override
                        public int a(byte[] setPositive, int arg1) {
                            return 0;
                        }
                    }
            );
        }
    }

    /**
     * Same five-byte minimum as setCardOption; the kernel result is returned unmapped.
     */
    @Override
    public int addTag(byte aidLenLimit, byte[] option) {
        if (aidLenLimit < 5 || option == null || option.length < 5) {
            return -2;
        } else
            return kernel.contactlessAppendPureAidIntoKernel(aidLenLimit, option);
    }

    @Override
    public void enableKernel2(boolean open) {
        EmvL2.setMbcardCertSupport(open);
    }

    /**
     * Splits a 7-byte kernel result into a 5-byte TVR (first) and a 2-byte TSI (second). Any other
     * length, or null, returns null.
     */
    @Override
    public DataPair getDataPair() {
        byte[] all = kernel.getPayWaveResult();
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];

        if (all != null && all.length == 7) {
            Logger2.info("getPayWaveResult result {}", HexConverter.bytesToHex(all));
            DataPair pair = new DataPair();
            System.arraycopy(all, 0, tvr, 0, 5);
            System.arraycopy(all, 5, tsi, 0, 2);

            pair.first = tvr;
            pair.second = tsi;
            Logger2.info("getPayWaveResult tvr {}", HexConverter.bytesToHex(tvr));
            Logger2.info("getPayWaveResult tsi {}", HexConverter.bytesToHex(pair.second));

            return pair;
        }

        return null;
    }

    /**
     * A null options object is ignored; otherwise the fallback flag and force mode go to the
     * kernel together.
     */
    @Override
    public void setProcessOptions(ProcessOptions options) {
        if (options == null) {
            return;
        }

        kernel.setRupayParameter(options.getFallbackFlag(), options.getForceMode());
    }

    @Override
    public void setConfig(KernelConfig options) {
        kernel.setRupayTransType(options.getTranType());
    }

    /**
     * Describes the card of the most recent flow. The card type follows contactless, and the
     * number is taken from the track that getTrack2Ex returns. valid is set to true in every case,
     * even when no track was found.
     */
    @Override
    public CardInfo getReaderInfo() {
        CardInfo info = new CardInfo();
        if (contactless) {
            info.setCardType(CardType.RF);
        } else {
            info.setCardType(CardType.ICC1);
        }
        info.setPanSequence(readPanSeqNo());
        String tk2Ex = getTrack2Ex();
        info.setTrack2(tk2Ex);

        if (!usePinpad) {
            info.setExpiryDate(CardDataUtil.getExpiryDate(tk2Ex));
            info.setServiceCode(CardDataUtil.getServiceCode(tk2Ex));
        }

        info.setValid(true);
        info.setCardNumber(CardDataUtil.getCardNo(tk2Ex));

        return info;
    }

    /**
     * Created when the instance is built, so it already exists when startTransaction hands it to
     * the kernel. Each callback checks cancelled first. If it is set, the callback answers the
     * kernel itself with the same call the matching public response method makes, using false,
     * null or -1; otherwise it dispatches a step.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private EmvL2.c_2 kernelListener = new EmvL2.c_2() {

        @Override
        public void b() {
            Logger2.debug("call onRequestAmount");
            boolean flag = cancelled;
            if (flag) {
                // Same kernel call that setLanguage makes, here with null.
                kernel.b(null);
            } else {
                FlowState info = new FlowState();

                info.step = FlowStep.REQUEST_AMOUNT;
                dispatchStep(info, callback);
            }
        }

        @Override
        public void a(KernelCallback.AppSelectInfo info) {
            Logger2.debug("call onSelApp");
            if (cancelled) {
                kernel.b(-1);
                return;
            }
            List<CardRecord> appList = new ArrayList<>();
            // Copies each AppItem into a CardRecord in kernel order, so the index the listener
            // returns through setTimeout matches the kernel's order.
            for (KernelCallback.AppItem item : info.getAppItems()) {
                CardRecord app = new CardRecord();
                app.aid = item.getAid();
                app.appLabel = item.getAppLabel();
                app.preferredName = item.getPreferredName();
                app.priority = item.getPriority();
                app.language = item.getLanguage();

                appList.add(app);
            }
            FlowState stepInfo = new FlowState();
            stepInfo.step = FlowStep.SELECT_APP;

            stepInfo.appNames = info.getAppNames();
            stepInfo.appList = appList;
            stepInfo.selectFlag = info.getSelectFlag();
            dispatchStep(stepInfo, callback);
        }

        @Override
        public void c() {
            Logger2.debug("call onConfirmEcSwitch");
            if (cancelled) {
                kernel.d(false);
            } else {
                FlowState stepInfo = new FlowState();

                stepInfo.step = FlowStep.CONFIRM_EC_SWITCH;
                dispatchStep(stepInfo, callback);
            }
        }

        @Override
        public void a(KernelCallback.CardNoInfo info) {
            Logger2.debug("call onConfirmCardNo");
            if (cancelled) {
                kernel.c(false);
            } else {
                FlowState stepInfo = new FlowState();

                stepInfo.step = FlowStep.CONFIRM_CARD_NO;

                // The fields a, g, e, j, i and d of CardInfo are set by reflection to the card
                // number, track 2, PAN sequence number, expiry, service code and true. If a field
                // is missing or not accessible, the exception is printed and no CONFIRM_CARD_NO
                // step is dispatched.
                try {
                    CardInfo cardInfo = new CardInfo();
                    Class clazz = CardInfo.class;
                    Field field_ReaderInfo_a = clazz.getDeclaredField("a");
                    field_ReaderInfo_a.setAccessible(true);
                    field_ReaderInfo_a.set(cardInfo, info.getCardNo());
                    field_ReaderInfo_a.setAccessible(false);

                    // Read once and reused for expiry date and service code. With a pinpad present
                    // this is the PinpadUtil track.
                    String tk2Ex = readTrack2();
                    Field field_ReaderInfo_g = clazz.getDeclaredField("g");
                    field_ReaderInfo_g.setAccessible(true);
                    field_ReaderInfo_g.set(cardInfo, tk2Ex);
                    field_ReaderInfo_g.setAccessible(false);

                    Field field_ReaderInfo_e = clazz.getDeclaredField("e");
                    field_ReaderInfo_e.setAccessible(true);
                    field_ReaderInfo_e.set(cardInfo, readPanSeqNo());
                    field_ReaderInfo_e.setAccessible(false);

                    Field field_ReaderInfo_j = clazz.getDeclaredField("j");
                    field_ReaderInfo_j.setAccessible(true);
                    field_ReaderInfo_j.set(cardInfo, CardDataUtil.getExpiryDate(tk2Ex));
                    field_ReaderInfo_j.setAccessible(false);

                    Field field_ReaderInfo_i = clazz.getDeclaredField("i");
                    field_ReaderInfo_i.setAccessible(true);
                    field_ReaderInfo_i.set(cardInfo, CardDataUtil.getServiceCode(tk2Ex));
                    field_ReaderInfo_i.setAccessible(false);

                    Field field_ReaderInfo_d = clazz.getDeclaredField("d");
                    field_ReaderInfo_d.setAccessible(true);
                    field_ReaderInfo_d.set(cardInfo, true);
                    field_ReaderInfo_d.setAccessible(false);

                    stepInfo.cardInfo = cardInfo;
                    dispatchStep(stepInfo, callback);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(KernelCallback.PinInfo info) {
            Logger2.debug("call onCardHolderInputPin");

            if (cancelled) {
                kernel.a(false, false);
            } else {
                // 无需持卡人验证时直接跳过密码输入
                if (checkCvmNotRequired()) {
                    // The kernel gets (true, true) and the listener never sees REQUEST_INPUT_PIN
                    // for this card.
                    kernel.a(true, true);
                    return;
                }

                FlowState stepInfo = new FlowState();

                stepInfo.step = FlowStep.REQUEST_INPUT_PIN;
                // pinFlag is true only for PIN type 0; pinCount is forwarded unchanged.
                stepInfo.pinFlag = info.getPinType() == 0;
                stepInfo.pinCount = info.getPinTryCount();
                dispatchStep(stepInfo, callback);
            }

        }

        @Override
        public void a(KernelCallback.CertInfo info) {
            Logger2.debug("call onCertVerify");
            if (cancelled) {
                kernel.b(false);
            } else {
                FlowState stepInfo = new FlowState();

                stepInfo.step = FlowStep.CONFIRM_CERT;
                stepInfo.certType = info.getCertType();
                stepInfo.certNo = info.getCertNo();
                dispatchStep(stepInfo, callback);
            }
        }

        @Override
        public void a(KernelCallback.ReadAgainInfo info) {
            Logger2.debug("call onReadCardAgain");
            if (cancelled) {
                kernel.f(false);
            } else {
                FlowState stepInfo = new FlowState();

                stepInfo.step = FlowStep.READ_CARD_AGAIN;
                stepInfo.readCardStatus = info.getReadStatus();
                dispatchStep(stepInfo, callback);
            }
        }

        @Override
        public void d() {
            Logger2.debug("call onAfterFinalSelectedApp");
            if (cancelled) {
                kernel.a(false);
            } else {
                FlowState stepInfo = new FlowState();

                stepInfo.step = FlowStep.AFTER_FINAL_SELECTED_APP;
                dispatchStep(stepInfo, callback);
            }
        }

        @Override
        public void a(int result) {
            Logger2.debug("call onPrompt");
            if (cancelled) {
                kernel.e(false);
            } else {
                FlowState stepInfo = new FlowState();
                stepInfo.step = FlowStep.PROMPT;
                // dispatchStep maps the code; only 0 to 3 give a non-null prompt type.
                stepInfo.promptCode = result;
                dispatchStep(stepInfo, callback);
            }
        }

        @Override
        public void a() {
            Logger2.debug("call onRemoveCard");
            if (cancelled) {
                kernel.g();
            } else {
                FlowState stepInfo = new FlowState();

                stepInfo.step = FlowStep.REMOVE_CARD;
                dispatchStep(stepInfo, callback);
            }
        }
    };
}
