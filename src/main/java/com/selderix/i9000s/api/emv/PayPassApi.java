/*
 * Forwards contactless kernel work to the native PayPassApiJni: the AID and CAPK lists, terminal
 * parameters, the transaction's amounts and type, the PIN and the host's answer. It also reads the
 * kernel's data objects and lists back. setTransParams must run before startNfcKernel, because it
 * replaces the PayPassTransData that the kernel start reads. startNfcKernel also switches the
 * shared EmvApi's card slot to PICC, and EmvApi.setTransParams sets it back to ICC. Where this
 * class returns a boolean, a native result of 0 maps to true.
 */
package com.selderix.i9000s.api.emv;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.paypassApi.PayPassApiJni;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import codec.HexConverter;

/**
 * The contactless kernel's API over the kernel library (PayPassApiJni). Parameters go to the
 * library as "name=value" lines, CAPKs and terminal data as hex TLV, the PIN as its bytes.
 */
public class PayPassApi {
    /** The code of updateAID and updateCAPK that clears the list. */
    private static final int CLEAR = 3;
    /** The chip data of an authorisation message (field 55). */
    private static final int[] FIELD_55_TAGS = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C,
            0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x84};

    /**
     * Shared with the contact kernel's API; this class only sets its card slot.
     */
    private final EmvApi emvApi;
    /**
     * Holds the current transaction's values; it is replaced whole on each setTransParams, so
     * nothing from the previous transaction survives.
     */
    private PayPassTransData transData = new PayPassTransData();

    public PayPassApi(EmvApi emvApi) {
        this.emvApi = emvApi;
    }

    /** The kernel's requests and results come through PayPassApiJni's listener. */
    public void SetListener(EmvListener listener) {
    }

    /**
     * Code 3 clears the library's AID list and ignores data; any other code adds data, returning
     * false when data is null.
     */
    public boolean updateAID(int code, Hashtable<String, String> data) {
        if (code == CLEAR) {
            return PayPassApiJni.NativeAIDClear() == 0;
        }
        return data != null && updateAID(data);
    }

    public boolean updateAID(Hashtable<String, String> data) {
        // Each entry becomes one "name=value" line, in the Hashtable's iteration order, which is
        // not its insertion order.
        byte[] lines = toLines(data);
        return PayPassApiJni.NativeUpdateAID(lines, lines.length) == 0;
    }

    public boolean updateCAPK(int code, Hashtable<String, String> data) {
        if (code == CLEAR) {
            return PayPassApiJni.NativeCAPKClear() == 0;
        }
        return data != null && updateCAPK(data);
    }

    /** Rid 9F06, index 9F22, exponent DF04, modulus DF02, checksum DF03. */
    public boolean updateCAPK(Hashtable<String, String> data) {
        // Each part goes through EmvApi.tlv, so its length is the hex string's length halved. For
        // example, a 256-digit modulus is 128 bytes and gets the long form 81 80. A missing
        // Checksum becomes an empty record, DF0300.
        byte[] tlv = HexConverter.hexToBytes(EmvApi.tlv("9F06", data.get("Rid")) + EmvApi.tlv("9F22", data.get("Index"))
                + EmvApi.tlv("DF04", data.get("Exponent")) + EmvApi.tlv("DF02", data.get("Modulus"))
                + EmvApi.tlv("DF03", data.getOrDefault("Checksum", "")));
        return PayPassApiJni.NativeUpdateCAPK(tlv, tlv.length) == 0;
    }

    public int setTermPara(TermParaData data) {
        // Only the tags set on data are sent, in the order they were first set.
        byte[] tlv = HexConverter.hexToBytes(data.getTlv());
        return PayPassApiJni.NativeSetTermPara(tlv, tlv.length);
    }

    /** Amounts ("Amount", "CashbackAmount"), "TransType" and "CurrencyCode" of the transaction. */
    public void setTransParams(Hashtable<String, Object> data) {
        transData = new PayPassTransData();
        // Missing keys default to "0"; TransType and CurrencyCode must be decimal integers, or
        // parseInt throws NumberFormatException.
        transData.setlAmount(String.valueOf(data.getOrDefault("Amount", "0")));
        transData.setlAountBack(String.valueOf(data.getOrDefault("CashbackAmount", "0")));
        transData.setbTranstype(Integer.parseInt(String.valueOf(data.getOrDefault("TransType", "0"))));
        transData.setTransCurrCode(Integer.parseInt(String.valueOf(data.getOrDefault("CurrencyCode", "0"))));
    }

    /** Starts the contactless transaction: the card is a PICC from here on. */
    public void startNfcKernel(Hashtable<String, Object> data) {
        // The slot is set before the kernel starts, so EmvApi reports PICC throughout the
        // contactless run.
        emvApi.setCardSlot(CardSlot.PICC);
        PayPassApiJni.NativeProcessPayPassKernel(transData.getbTranstype(), transData.getiCheckCardMode(),
                transData.getlAmount(), transData.getlAountBack(), transData.getTransCurrCode(),
                transData.getTransCurrCode(), 0, 0, transData.getiCheckCardMode());
    }

    public void abortPayPass() {
        PayPassApiJni.NativeAbortPayPass();
    }

    /** Asks for the PIN again: the kernel's next PIN import is awaited. */
    public void ProcOnlinePinAgain() {
        PayPassApiJni.NativeImportPin(new byte[0], 0);
    }

    public void bypassPinEntry() {
        // Imports a zero-length PIN, the same call that ProcOnlinePinAgain makes.
        PayPassApiJni.NativeImportPin(new byte[0], 0);
    }

    public void cancelPinEntry() {
        // Cancelling the PIN entry aborts the whole contactless transaction.
        PayPassApiJni.NativeAbortPayPass();
    }

    public void importPin(String pin) {
        // The PIN arrives as hex digits; for example, "1234" becomes the two bytes 0x12 0x34.
        byte[] data = HexConverter.hexToBytes(pin);
        PayPassApiJni.NativeImportPin(data, data.length);
    }

    /** The host's answer: approved or not, its response code and its data objects. */
    public void importOnlineResp(Boolean approved, String responseCode, String tlv) {
        // A null code or TLV is sent as an empty array with length 0. The response code goes as
        // its ASCII bytes, so "00" becomes 0x30 0x30.
        byte[] code = responseCode == null ? new byte[0] : responseCode.getBytes(StandardCharsets.US_ASCII);
        byte[] data = tlv == null ? new byte[0] : HexConverter.hexToBytes(tlv);
        // A null approval counts as declined and is sent as 0.
        PayPassApiJni.NativeImportOnlineResp(Boolean.TRUE.equals(approved) ? 1 : 0, code, code.length, data, data.length);
    }

    public Hashtable<String, String> getField55ForJIO(int lengthCountType) {
        StringBuilder field55 = new StringBuilder();
        // One 256-byte buffer is reused for every tag, and only the first length bytes are copied
        // out each time.
        byte[] value = new byte[256];
        for (int tag : FIELD_55_TAGS) {
            int length = PayPassApiJni.GetTLV(tag, value);
            // Tags for which the kernel returns no value (length 0 or less) are left out of the
            // field.
            if (length > 0) {
                byte[] data = new byte[length];
                System.arraycopy(value, 0, data, 0, length);
                field55.append(EmvApi.tlv(Integer.toHexString(tag).toUpperCase(), HexConverter.toHexString(data)));
            }
        }
        Hashtable<String, String> result = new Hashtable<>();
        result.put("Field55", field55.toString());
        // Type 1 gives the byte count and any other type the hex-digit count; for example,
        // 9F0206000000001000 gives 9 or 18.
        result.put("Length", String.valueOf(lengthCountType == 1 ? field55.length() / 2 : field55.length()));
        return result;
    }

    public List<ContactlessAidData> getAIDDetail() {
        return PayPassApiJni.getAIDDetail();
    }

    public List<CAPK> getCAPKDetail() {
        return PayPassApiJni.getCAPKDetail();
    }

    /** The AIDs, one a line as the library lists them. */
    public List<String> getAIDList() {
        // The library fills at most this 4096-byte buffer; a negative length is read as an empty
        // list.
        byte[] list = new byte[4096];
        int length = PayPassApiJni.getAIDList(list);
        List<String> aids = new ArrayList<>();
        // The isEmpty check drops blank lines, including the single empty string that split
        // returns for an empty list.
        for (String aid : new String(list, 0, Math.max(length, 0), StandardCharsets.US_ASCII).split("\n")) {
            if (!aid.isEmpty()) {
                aids.add(aid);
            }
        }
        return aids;
    }

    /** The CAPKs' Rid and Index, one "RID,INDEX" a line as the library lists them. */
    public List<Hashtable<String, String>> getCAPKList() {
        byte[] list = new byte[4096];
        int length = PayPassApiJni.getCAPKList(list);
        List<Hashtable<String, String>> capks = new ArrayList<>();
        for (String line : new String(list, 0, Math.max(length, 0), StandardCharsets.US_ASCII).split("\n")) {
            String[] parts = line.split(",");
            // Lines without exactly one comma are skipped.
            if (parts.length == 2) {
                Hashtable<String, String> capk = new Hashtable<>();
                capk.put("Rid", parts[0]);
                capk.put("Index", parts[1]);
                capks.add(capk);
            }
        }
        return capks;
    }

    public String getEMVjarVers() {
        // Reports the version of kernel 0.
        return getNFCLibVers((byte) 0);
    }

    public String getNFCLibVers(byte kernel) {
        byte[] version = new byte[64];
        int length = PayPassApiJni.GetKernelVersion(kernel, 0, version);
        return new String(version, 0, Math.max(length, 0), StandardCharsets.US_ASCII);
    }

    public int getCardType() {
        return PayPassApiJni.GetCardType();
    }

    public int GetMstripFlag() {
        return PayPassApiJni.NativeGetMstripFlag();
    }

    public void LogOutEnable(int enable) {
        PayPassApiJni.NativeLogOutEnable(enable);
    }

    private static byte[] toLines(Hashtable<String, String> data) {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            lines.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        // Characters outside US-ASCII become '?' in getBytes.
        return lines.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
