package com.dorvovan.libpboc;

import java.util.ArrayList;
import java.util.List;

import emvcallback.AppCandidate;
import emvcallback.AppSelection;
import emvcallback.CardNoInfo;
import emvcallback.CertInfo;
import emvcallback.PinRequest;
import emvcallback.ReadAgainInfo;

/**
 * Stand-in for the EMV kernel of the device SDK (EmvCore, native, not available here). It runs a
 * transaction's kernel steps on VirtualKernel, calls back through Callback and takes the
 * application's answers through the set...Response calls; it keeps the AID and CAPK records and
 * the offline PIN cipher handed over by the external pinpad. Kernel options it has no step for
 * (PURE, RuPay, BANCOMAT, JCB, DRL, logs) are kept or refused (-1).
 */
public class EmvCore {

    private static final EmvCore INSTANCE = new EmvCore();

    private final VirtualKernel kernel = new VirtualKernel();
    private byte[] offlineKey;
    private byte[] offlineCipher;
    private String appId;
    private byte[] jcbTip;

    public static EmvCore getInstance() {
        return INSTANCE;
    }

    /** The kernel's requests to the application, on the kernel's thread. */
    public interface Callback {
        void onRequestAmount();

        void onSelApp(AppSelection appSelection);

        void onConfirmEcSwitch();

        void onConfirmCardNo(CardNoInfo cardNoInfo);

        void onCardHolderInputPin(PinRequest pinRequest);

        void onCertVerify(CertInfo certInfo);

        void onReadCardAgain(ReadAgainInfo readAgainInfo);

        void onAfterFinalSelectedApp();

        void onPrompt(int prompt);

        void onRemoveCard();
    }

    public void init() {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void initEmvConfiguration() {
    }

    /** Runs the transaction to the first GENERATE AC; see VirtualKernel for the results. */
    public int emvProcessFlow1(EmvTransData data, final Callback callback) {
        return kernel.process(data.entryMode == 1, data.amount, data.otherAmount, null, null, data.transType,
                data.currency, data.countryCode, data.forceOnline == 1, new VirtualKernel.Application() {
                    @Override
                    public void requestAmount() {
                        callback.onRequestAmount();
                    }

                    @Override
                    public void selectApp(List<VirtualKernel.Candidate> candidates) {
                        List<AppCandidate> list = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        for (VirtualKernel.Candidate candidate : candidates) {
                            list.add(new AppCandidate(candidate.aid, candidate.label, candidate.priority));
                            names.add(candidate.label == null ? "" : new String(candidate.label));
                        }
                        callback.onSelApp(new AppSelection(list, names, candidates.size() == 1));
                    }

                    @Override
                    public void finalSelected() {
                        callback.onAfterFinalSelectedApp();
                    }

                    @Override
                    public void confirmCardNo(String pan) {
                        callback.onConfirmCardNo(new CardNoInfo(pan));
                    }
                });
    }

    /** Completes an online transaction: result 1 approved by the host; the host's codes and data. */
    public int emvProcessFlow2(byte result, byte[] responseCode, byte[] authCode, byte[] issuerData) {
        return kernel.complete(result == 1, responseCode, authCode, issuerData);
    }

    public void cancelProcess() {
        kernel.cancel();
    }

    public void setAmountResponse(String amount) {
        kernel.answer(amount);
    }

    public void setSelAppResponse(int index) {
        kernel.answer(index);
    }

    public void setTransInitBeforeGPOResponse(boolean proceed) {
        kernel.answer(proceed);
    }

    public void setConfirmCardNoResponse(boolean confirmed) {
        kernel.answer(confirmed);
    }

    /** The stand-in kernel asks for no EC switch, certificate, PIN, prompt, card tap or removal. */
    public void setConfirmEcSwitchResponse(boolean confirmed) {
    }

    public void setCertVerifyResponse(boolean confirmed) {
    }

    public void setPinInputResponse(boolean entered, boolean bypassed) {
    }

    public void setPromptResponse(boolean proceed) {
    }

    public void setContactlessTapCardResponse(boolean proceed) {
    }

    public void setRemoveCardResponse() {
    }

    public void initUserSetTag() {
    }

    /** A tag of the transaction, or the card's own value (GET DATA) when fromCard. */
    public byte[] getIccReadTLV(byte[] tag, boolean fromCard) {
        return fromCard ? kernel.getCardData(tag) : kernel.getTag(tag);
    }

    public int setIccConfigTLV(byte[] tag, byte[] value, int length) {
        kernel.setTag(tag, java.util.Arrays.copyOf(value, length));
        return 1;
    }

    public void setTerminalAttribute(byte[] tlv, int length) {
        kernel.setTerminalAttributes(java.util.Arrays.copyOf(tlv, length));
    }

    public int setAid(byte[] tlv, int length) {
        return kernel.store(kernel.aids, java.util.Arrays.copyOf(tlv, length), false);
    }

    public int setCapk(byte[] tlv, int length) {
        return kernel.store(kernel.capks, java.util.Arrays.copyOf(tlv, length), true);
    }

    public synchronized void delAllAid() {
        kernel.aids.clear();
    }

    public synchronized void delAllCapk() {
        kernel.capks.clear();
    }

    public int delOneAid(byte[] aid, int length) {
        return kernel.remove(kernel.aids, java.util.Arrays.copyOf(aid, length), false);
    }

    public int delOneCapk(byte[] rid, int index) {
        return kernel.remove(kernel.capks, VirtualKernel.concat(rid, new byte[]{(byte) index}), true);
    }

    public int getAidNum() {
        return kernel.aids.size();
    }

    public int getCapkNum() {
        return kernel.capks.size();
    }

    public List<byte[]> getAidList() {
        return new ArrayList<>(kernel.aids);
    }

    public List<byte[]> getCapkList() {
        return new ArrayList<>(kernel.capks);
    }

    /** 1 (EMV) after a contactless transaction, 0 after a contact one. */
    public int getEmvContectLessMode() {
        return kernel.isContactless() ? 1 : 0;
    }

    /** No cardholder verification is performed (0). */
    public int getEmvContactlessCvmResult() {
        return 0;
    }

    public boolean getSignNeed() {
        return false;
    }

    public byte[] getPayWaveResult() {
        return kernel.tvrTsi();
    }

    public void clearLog() {
    }

    public void emvDebugLog(boolean enable) {
    }

    public synchronized void setEmvOfflineCipher(byte[] key, byte[] cipher) {
        offlineKey = key;
        offlineCipher = cipher;
    }

    public void setJcbTIP(byte[] flag) {
        jcbTip = flag;
    }

    public byte[] getJcbTIP() {
        return jcbTip;
    }

    public static void setMbcardCertSupport(boolean support) {
    }

    public static void setRupayForceOnline(boolean forceOnline) {
    }

    public int setPaywaveDrl(DynamicReaderLimit[] limits) {
        return -1;
    }

    public int setExpresspayDrl(DynamicReaderLimitForExpressPay[] limits, DynamicReaderLimitForExpressPay[] defaults) {
        return -1;
    }

    public int selectAidFirst(byte length, byte[] aid) {
        return -1;
    }

    public void setPureImplOptions(byte options) {
    }

    public int setPureKernelCapab(byte[] capabilities) {
        return -1;
    }

    public int setPureMTOL(byte[] tagList, int length) {
        return -1;
    }

    public void setPureTransTypeValueForAAT(byte type) {
    }

    public int setContactAAC() {
        return -1;
    }

    public boolean isPagoBancomatBTS() {
        return false;
    }

    public int setDigitBANCOMATKernelId(byte[] tacIcc, int tacIccLength, byte[] tacDenial, int tacDenialLength) {
        return -1;
    }

    public byte[] getEmvContactlessKernelId() {
        return null;
    }

    public void setRupayTransType(byte type) {
    }

    public int contactlessAppendAidIntoKernel(int brand, byte length, byte[] aid) {
        return -1;
    }

    public int getBancomatSwitchInterface() {
        return 0;
    }

    public int setOfflineEncipherPinPkData(byte[] data, int length) {
        return -1;
    }

    public int setRupayServiceParam(InnerRupayServiceCommParam param, InnerRupayPRMACQKEY_L common,
                                    InnerRupayPRMACQKEY_NL[] specific) {
        return -1;
    }

    public void setRupayParameter(byte type, byte value) {
    }
}
