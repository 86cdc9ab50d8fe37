package com.dorvovan.libpboc;

/**
 * Stand-in for the EMV kernel of the device SDK (EmvL2, native, not available here). Its legacy
 * kernel runs a transaction's steps on VirtualKernel; it keeps the offline PIN cipher handed over
 * by the external pinpad. a_2 is the kernel's interface that the PBOC manager is handed.
 */
public class EmvL2 {

    private static final EmvL2 INSTANCE = new EmvL2();

    private byte[] offlineKey;
    private byte[] offlineCipher;

    public static EmvL2 getInstance() {
        return INSTANCE;
    }

    // The legacy EMV kernel (stand-in): its steps run on VirtualKernel; it keeps a second AID and
    // CAPK set (new...). Balance and log reading, DRL, PURE and RuPay options are refused (-1).

    private final VirtualKernel kernel = new VirtualKernel();
    private final java.util.List<byte[]> newAids = new java.util.ArrayList<>();
    private final java.util.List<byte[]> newCapks = new java.util.ArrayList<>();

    public static EmvL2 b() {
        return INSTANCE;
    }

    /** Routes the contactless card's commands through an outer reader. */
    public static void a(b_2 reader) {
        VirtualKernel.outerReader = reader;
    }

    public static void setMbcardCertSupport(boolean support) {
    }

    /** An outer card reader: a(command, length, response, responseLength) gives 0 on success. */
    public interface b_2 {
        int a(byte[] command, int length, byte[] response, int[] responseLength);

        int a(byte[] data, int length);
    }

    /** The legacy kernel's requests to the application, on the kernel's thread. */
    public interface c_2 {
        /** Amount. */
        void b();

        void a(KernelCallback.AppSelectInfo info);

        /** EC switch. */
        void c();

        void a(KernelCallback.CardNoInfo info);

        void a(KernelCallback.PinInfo info);

        void a(KernelCallback.CertInfo info);

        void a(KernelCallback.ReadAgainInfo info);

        /** After the final selection. */
        void d();

        /** Prompt. */
        void a(int prompt);

        /** Remove the card. */
        void a();

        /** The data of the requests. */
        class KernelCallback {

            public static class AppItem {
                private final byte[] aid;
                private final byte[] label;
                private final byte priority;

                AppItem(byte[] aid, byte[] label, byte priority) {
                    this.aid = aid;
                    this.label = label;
                    this.priority = priority;
                }

                public byte[] getAid() {
                    return aid;
                }

                public byte[] getAppLabel() {
                    return label;
                }

                public byte[] getPreferredName() {
                    return null;
                }

                public byte getPriority() {
                    return priority;
                }

                public byte[] getLanguage() {
                    return null;
                }
            }

            public static class AppSelectInfo {
                private final java.util.List<AppItem> items = new java.util.ArrayList<>();
                private final java.util.List<String> names = new java.util.ArrayList<>();

                public java.util.List<AppItem> getAppItems() {
                    return items;
                }

                public java.util.List<String> getAppNames() {
                    return names;
                }

                /** True when the cardholder must confirm a single application. */
                public boolean getSelectFlag() {
                    return items.size() == 1;
                }
            }

            public static class CardNoInfo {
                private final String cardNo;

                CardNoInfo(String cardNo) {
                    this.cardNo = cardNo;
                }

                public String getCardNo() {
                    return cardNo;
                }
            }

            /** Not asked by the stand-in kernel (no cardholder verification). */
            public static class PinInfo {
                public int getPinType() {
                    return 0;
                }

                public int getPinTryCount() {
                    return 0;
                }
            }

            /** Not asked by the stand-in kernel. */
            public static class CertInfo {
                public String getCertType() {
                    return null;
                }

                public String getCertNo() {
                    return null;
                }
            }

            /** Not asked by the stand-in kernel. */
            public static class ReadAgainInfo {
                public byte getReadStatus() {
                    return 0;
                }
            }
        }
    }

    public void init() {
    }

    public void setAppId(String appId) {
    }

    /** Runs a transaction (process 0..2) to the first GENERATE AC; balance (3) and log (4) are refused. */
    public int a(EmvTransData data, final c_2 listener) {
        if (data.b > 2) {
            return VirtualKernel.TERMINATED;
        }
        return kernel.process(data.m == 1, data.d, data.e, data.f, data.g, data.k, null, null, data.o == 1,
                new VirtualKernel.Application() {
                    @Override
                    public void requestAmount() {
                        listener.b();
                    }

                    @Override
                    public void selectApp(java.util.List<VirtualKernel.Candidate> candidates) {
                        c_2.KernelCallback.AppSelectInfo info = new c_2.KernelCallback.AppSelectInfo();
                        for (VirtualKernel.Candidate candidate : candidates) {
                            info.items.add(new c_2.KernelCallback.AppItem(candidate.aid, candidate.label, candidate.priority));
                            info.names.add(candidate.label == null ? "" : new String(candidate.label));
                        }
                        listener.a(info);
                    }

                    @Override
                    public void finalSelected() {
                        listener.d();
                    }

                    @Override
                    public void confirmCardNo(String pan) {
                        listener.a(new c_2.KernelCallback.CardNoInfo(pan));
                    }
                });
    }

    public int emvProcessFlow2(byte result, byte[] responseCode, byte[] authCode, byte[] issuerData) {
        return kernel.complete(result == 1, responseCode, authCode, issuerData);
    }

    /** Cancels the transaction. */
    public void a() {
        kernel.cancel();
    }

    /** Answers: amount, selected application, proceed after the final selection, card number confirmed. */
    public void b(String amount) {
        kernel.answer(amount);
    }

    public void b(int index) {
        kernel.answer(index);
    }

    public void a(boolean proceed) {
        kernel.answer(proceed);
    }

    public void c(boolean confirmed) {
        kernel.answer(confirmed);
    }

    /** Answers to requests the stand-in kernel does not make: EC switch, certificate, removal, tap, prompt, PIN. */
    public void d(boolean confirmed) {
    }

    public void b(boolean confirmed) {
    }

    public void g() {
    }

    public void f(boolean proceed) {
    }

    public void e(boolean proceed) {
    }

    public void a(boolean entered, boolean bypassed) {
    }

    public void initUserSetTag() {
    }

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

    public int newSetAid(byte[] tlv, int length) {
        return kernel.store(newAids, java.util.Arrays.copyOf(tlv, length), false);
    }

    public int newSetCapk(byte[] tlv, int length) {
        return kernel.store(newCapks, java.util.Arrays.copyOf(tlv, length), true);
    }

    public synchronized void delAllAid() {
        kernel.aids.clear();
    }

    public synchronized void delAllCapk() {
        kernel.capks.clear();
    }

    public synchronized void newDelAllAid() {
        newAids.clear();
    }

    public synchronized void newDelAllCapk() {
        newCapks.clear();
    }

    public int delOneAid(byte[] aid, int length) {
        return kernel.remove(kernel.aids, java.util.Arrays.copyOf(aid, length), false);
    }

    public int delOneCapk(byte[] rid, int index) {
        return kernel.remove(kernel.capks, VirtualKernel.concat(rid, new byte[]{(byte) index}), true);
    }

    public int newDelOneAid(byte[] aid, int length) {
        return kernel.remove(newAids, java.util.Arrays.copyOf(aid, length), false);
    }

    public int newDelOneCapk(byte[] rid, int index) {
        return kernel.remove(newCapks, VirtualKernel.concat(rid, new byte[]{(byte) index}), true);
    }

    public int getAidNum() {
        return kernel.aids.size();
    }

    public int getCapkNum() {
        return kernel.capks.size();
    }

    public int newGetAidNum() {
        return newAids.size();
    }

    public int newGetCapkNum() {
        return newCapks.size();
    }

    public java.util.List<byte[]> getAidList() {
        return new java.util.ArrayList<>(kernel.aids);
    }

    public java.util.List<byte[]> getCapkList() {
        return new java.util.ArrayList<>(kernel.capks);
    }

    public java.util.List<byte[]> newGetAidList() {
        return new java.util.ArrayList<>(newAids);
    }

    public java.util.List<byte[]> newGetCapkList() {
        return new java.util.ArrayList<>(newCapks);
    }

    /** No qPBOC error (0). */
    public int getQPBOCErrCode() {
        return 0;
    }

    public int getEmvContectLessMode() {
        return 0;
    }

    public boolean getSignNeed() {
        return false;
    }

    public byte[] getPayWaveResult() {
        return kernel.tvrTsi();
    }

    public void emvDebugLog(boolean enable) {
    }

    public void clearLog() {
    }

    public java.util.List<byte[]> readEcLog(boolean contactless, byte[] format) {
        return null;
    }

    public java.util.List<byte[]> readEcLoadLog(boolean contactless, byte[] format) {
        return null;
    }

    public int setDrl(DynamicReaderLimit[] limits, int kind) {
        return -1;
    }

    public int selectAidFirst(boolean first, byte length, byte[] aid) {
        return -1;
    }

    public void setPureImplOptions(byte options) {
    }

    public int setPureKernelCapab(byte[] capabilities) {
        return -1;
    }

    public int setContactAAC() {
        return -1;
    }

    public int contactlessAppendPureAidIntoKernel(byte length, byte[] aid) {
        return -1;
    }

    public void setRupayParameter(byte type, byte value) {
    }

    public void setRupayTransType(byte type) {
    }

    public synchronized void setEmvOfflineCipher(byte[] key, byte[] cipher) {
        offlineKey = key;
        offlineCipher = cipher;
    }

    /** A PBOC kernel: passes a command APDU to the card, and gives the card data it read. */
    public interface a_2 {
        /** The card's answer to the command APDU (data, SW1 SW2), or null. */
        byte[] d(byte[] command);

        /** The card data: a two-byte length and TLV data, then a two-byte length and the card index. */
        byte[] a();
    }
}
