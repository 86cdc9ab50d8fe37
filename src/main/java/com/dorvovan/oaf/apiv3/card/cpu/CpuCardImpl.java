/*
 * Drives one card slot through native reader calls. Contact slots use the slot-indexed chip calls,
 * while the RF slot uses either the native RF calls in INNER mode or ReaderHelper in OUTER mode.
 * powerOn or activate opens the card, exchangeApdu and transmitRaw carry commands, and powerOff or
 * remove closes it. Each of these reports the new state to the CpuCardManager singleton. Every
 * native call is wrapped so that exceptions, missing native methods and unloaded libraries are
 * printed and become a failure result.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import android.content.Context;

import codec.HexConverter;
import com.dorvovan.common.Logger2;
import com.dorvovan.oaf.apiv3.device.reader.CardType;
import com.dorvovan.oaf.apiv3.device.reader.CardTypes;
import com.dorvovan.oaf.apiv3.device.reader.ReaderHelper;
import com.dorvovan.oaf.apiv3.device.reader.ReaderMode;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.ApduBuffer;

import java.util.Arrays;

public class CpuCardImpl implements CpuCard {
    private CardType slot;
    private Context context;
    /**
     * Read for the RF slot in powerOff, exchangeApdu and transmitRaw. activate and remove read it
     * for any slot.
     */
    private ReaderMode mode;
    private ReaderHelper helper;

    public CpuCardImpl(Context context, CardType slot) {
        this.mode = ReaderMode.INNER;
        this.helper = new ReaderHelper();
        this.context = context;
        this.slot = slot;
    }

    @Override
    public void setMode(ReaderMode readerMode) {
        this.mode = readerMode;
    }

    /**
     * Reads the UID regardless of slot and mode. data[0] holds the length and bytes 1 to length
     * hold the UID, so a length byte of 4 yields 8 hex characters. A nonzero result gives null.
     */
    @Override
    public String getUid() {
        try {
            byte[] data = new byte[64];
            int res = Ddi.readUid(data);
            if (res != 0) {
                return null;
            }
            byte[] sn = Arrays.copyOfRange(data, 1, data[0] + 1);
            return HexConverter.bytesToHex(sn);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean powerOn(byte[] atr) {
        if (atr == null) {
            return false;
        }
        try {
            // The RF slot reports success without powering the card or marking the slot active.
            if (this.slot == CardType.RF) {
                return true;
            }
            byte[] buf = new byte[64];
            int iRet = Ddi.ddi_iccpsam_poweron(CardTypes.toSlotIndex(this.slot), buf);
            Logger2.info("ddi_iccpsam_poweron return:{}", iRet);
            if (iRet == 0) {
                CpuCardManager.getInstance().setActive(this.slot, true);
                String out = HexConverter.toHexString(buf);
                Logger2.info("atr:{}", out);
                // buf[0] is the ATR length, so buf[0] + 1 bytes, length byte included, are copied;
                // atr must have room for them.
                System.arraycopy(buf, 0, atr, 0, buf[0] + 1);
                return true;
            } else {
                Logger2.info("poweron fail");
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void powerOff() {
        try {
            // In outer mode the helper is closed; in inner mode the RF field is powered off and
            // then closed. The slot is marked inactive only if none of these calls throw.
            if (this.slot == CardType.RF) {
                Logger2.info("非接卡槽关闭");
                if (this.mode == ReaderMode.OUTER) {
                    this.helper.close();
                } else {
                    Ddi.ddi_rf_poweroff();
                    Ddi.ddi_rf_close();
                }
            } else {
                Ddi.ddi_iccpsam_poweroff(CardTypes.toSlotIndex(this.slot));
                Ddi.ddi_iccpsam_close(CardTypes.toSlotIndex(this.slot));
            }
            CpuCardManager.getInstance().setActive(this.slot, false);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public int exchangeApdu(ApduCommand apdu) {
        // Returns -2 for a null command, 0 when a reply with status bytes arrives, and -1 for
        // every other failure.
        if (apdu == null) {
            return -2;
        }
        try {
            Logger2.info("APDU数据\ngetCla:" + HexConverter.toHexString(new byte[]{apdu.getCla()})
                    + "\ngetIns:" + HexConverter.toHexString(new byte[]{apdu.getIns()})
                    + "\ngetLc:" + apdu.getLc()
                    + "\ngetLe:" + apdu.getLe()
                    + "\ngetP1:" + HexConverter.toHexString(new byte[]{apdu.getP1()})
                    + "\ngetP2:" + HexConverter.toHexString(new byte[]{apdu.getP2()})
                    + "\ngetDataIn:" + HexConverter.toHexString(apdu.getDataIn()));
            // Sized for 4 header bytes, one Lc byte, Lc data bytes and one Le byte.
            byte[] cApdu = new byte[6 + apdu.getLc()];

            // The alternating iKey and i counters place CLA, INS, P1 and P2 at positions 0 to 3
            // and leave i at 4.
            int iKey = 0 + 1;
            cApdu[0] = apdu.getCla();
            int i = iKey + 1;
            cApdu[iKey] = apdu.getIns();
            iKey = i + 1;
            cApdu[i] = apdu.getP1();
            i = iKey + 1;
            cApdu[iKey] = apdu.getP2();
            // With Lc = 3, the Lc byte goes at 4, the data at 5 to 7, and iKey becomes 8. Only the
            // low byte is tested, so both Lc = 0 and Lc = 256 send no Lc byte and no data.
            if ((apdu.getLc() & 255) > 0) {
                cApdu[i] = (byte) (apdu.getLc() & 255);
                System.arraycopy(apdu.getDataIn(), 0, cApdu, i + 1, apdu.getLc());
                iKey = i + 1;
                iKey += apdu.getLc();
            } else {
                iKey = i;
            }

            // The second test always holds after masking, so any Le other than -1 is appended as
            // its low byte; Le = 0 or 256 sends 0x00. Afterwards i is the command length, for
            // example 5 for a header followed by Le only.
            if (apdu.getLe() != -1 && (apdu.getLe() & 255) >= 0) {
                i = iKey + 1;
                cApdu[iKey] = (byte) (apdu.getLe() & 255);
            } else {
                i = iKey;
            }
            Logger2.info("cApdu:{},length:{}", HexConverter.toHexString(cApdu), i);
            // Reply buffer of 2048 bytes, with 2047 passed as the native maximum. pApduRespLen
            // receives the actual reply length.
            byte[] rAPDU = new byte[2048];
            int[] pApduRespLen = new int[1];
            int iRet = -1;
            if (this.slot == CardType.RF) {
                if (this.mode == ReaderMode.OUTER) {
                    // The helper receives a copy trimmed to i bytes, whereas the native calls get
                    // the full array together with the length i.
                    iRet = this.helper.exchangeApdu(Arrays.copyOf(cApdu, i), rAPDU, pApduRespLen, 10000);
                    Logger2.info("externalReader.exchangeApdu return:{}", iRet);
                } else {
                    iRet = Ddi.ddi_rf_exchange_apdu(cApdu, i, rAPDU, pApduRespLen, 2047);
                    Logger2.info("ddi_rf_exchange_apdu return:{}", iRet);
                }
            } else {
                iRet = Ddi.ddi_iccpsam_exchange_apdu(CardTypes.toSlotIndex(this.slot), cApdu, i, rAPDU, pApduRespLen, 2047);
                Logger2.info("ddi_iccpsam_exchange_apdu return:{}", iRet);
            }
            if (iRet == 0) {
                String strOut = HexConverter.toHexString(Arrays.copyOfRange(rAPDU, 0, pApduRespLen[0]));
                Logger2.info("rApdu:{}", strOut);

                i = pApduRespLen[0];
                // The last two reply bytes become SW1 and SW2, and the rest becomes dataOut, so a
                // bare 90 00 reply gives an empty dataOut and length 0. A reply shorter than two
                // bytes falls through to -1.
                if (i >= 2) {
                    byte sw1 = rAPDU[i - 2];
                    byte sw2 = rAPDU[i - 1];
                    apdu.setSw1(sw1);
                    apdu.setSw2(sw2);
                    apdu.setDataOut(Arrays.copyOfRange(rAPDU, 0, pApduRespLen[0] - 2));
                    apdu.setResponseLength(pApduRespLen[0] - 2);
                    return 0;
                }
            } else {
                Logger2.info("exchangeAPDUCmd fail");
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends data unchanged over the same paths as exchangeApdu and returns the whole reply, status
     * bytes included. Null or empty input, or a nonzero result, gives null.
     */
    @Override
    public byte[] transmitRaw(byte[] data) {
        if (data != null && data.length > 0) {
            try {
                byte[] rAPDU = new byte[2048];
                int[] pApduRespLen = new int[1];
                int iRet = -1;
                if (this.slot == CardType.RF) {
                    if (mode == ReaderMode.OUTER) {
                        iRet = helper.exchangeApdu(data, rAPDU, pApduRespLen, 10000);
                        Logger2.info("externalReader.exchangeApdu return:{}", iRet);
                    } else {
                        iRet = Ddi.ddi_rf_exchange_apdu(data, data.length, rAPDU, pApduRespLen, 2047);
                        Logger2.info("ddi_rf_exchange_apdu return:{}", iRet);
                    }
                } else {
                    iRet = Ddi.ddi_iccpsam_exchange_apdu(CardTypes.toSlotIndex(this.slot), data, data.length, rAPDU, pApduRespLen, 2047);
                    Logger2.info("ddi_iccpsam_exchange_apdu return:{}", iRet);
                }
                if (iRet != 0) {
                    return null;
                }
                String strOut = HexConverter.toHexString(Arrays.copyOfRange(rAPDU, 0, pApduRespLen[0]));
                Logger2.info("rApdu:{}", strOut);
                return Arrays.copyOfRange(rAPDU, 0, pApduRespLen[0]);
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses the native transmitApdu call with ApduBuffer wrappers and ignores slot and mode. It
     * returns out's data array on success and null otherwise.
     */
    @Override
    public byte[] transceive(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            String strIn = HexConverter.bytesToHex(data);
            Logger2.info("in apdu:{}", strIn);
            ApduBuffer in = new ApduBuffer();
            ApduBuffer out = new ApduBuffer();
            in.setLength(data.length);
            in.setData(data);

            int iRet = Ddi.transmitApdu(in, out);
            Logger2.info("result:{}", iRet);
            if (iRet != 0) {
                return null;
            }
            Logger2.info("out len:{}", out.getLength());
            String strOut = HexConverter.bytesToHex(out.getData());
            Logger2.info("out apdu:{}", strOut);
            return out.getData();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If the manager reports the slot as secure, the slot is marked active through setActiveSecure
     * without any reader call. Otherwise the RF field is activated through the helper or the
     * native call, whatever the slot, and the slot is marked active only on a zero result.
     */
    @Override
    public boolean activate() {
        try {
            if (CpuCardManager.getInstance().isSecure(this.slot)) {
                CpuCardManager.getInstance().setActiveSecure(this.slot, true, true);
            } else {
                int iRet = -1;
                if (this.mode == ReaderMode.OUTER) {
                    iRet = this.helper.activate();
                } else {
                    iRet = Ddi.ddi_rf_activate();
                    Logger2.info("activate return:{}", iRet);
                }
                if (iRet != 0) {
                    return false;
                }
                CpuCardManager.getInstance().setActive(this.slot, true);
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger2.info("active fail");
        }
        return false;
    }

    /**
     * Outer mode makes no native remove call and counts as success. In both modes, a zero result
     * marks the slot inactive.
     */
    @Override
    public boolean remove() {
        try {
            int iRet = -1;

            if (this.mode == ReaderMode.OUTER) {
                iRet = 0;
            } else {
                iRet = Ddi.ddi_rf_remove();
            }
            Logger2.info("remove return:{}", iRet);
            if (iRet != 0) {
                return false;
            }
            CpuCardManager.getInstance().setActive(this.slot, false);
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger2.info("remove fail");
        }
        return false;
    }
}
