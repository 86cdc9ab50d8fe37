/*
 * Drives a contactless tag reader through the native Ddi bindings and exposes it as a
 * ContactlessSlot. open switches the field on and close turns it off in reverse order. Between
 * those calls, each tag operation packs its arguments into a fresh parameter buffer and calls
 * ddi_rf_ioctl_for_java with a command code and a parameter count. The driver reports a status,
 * may write a length into the first slot of an int array, and fills an output buffer.
 * Data-returning methods copy a prefix of that buffer and give null on failure. Int-returning
 * methods pass the status through mapReturnCode. Catching NoSuchMethodError and
 * UnsatisfiedLinkError turns a missing or mismatched native library into null or -1 instead of a
 * crash.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

import android.content.Context;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

public class Iso15693CardSlot implements ContactlessSlot {

    /**
     * Command codes passed as the first argument of ddi_rf_ioctl_for_java. Each tag operation
     * below uses exactly one of them.
     */
    private static final int CMD_GET_CARD_INFO = 40;
    private static final int CMD_GET_SEC_INFO = 41;
    private static final int CMD_WRITE_SINGLE = 42;
    private static final int CMD_WRITE_MULTI = 43;
    private static final int CMD_READ_SINGLE = 44;
    private static final int CMD_READ_MULTI = 45;
    private static final int CMD_SELECT = 46;
    private static final int CMD_KEEP_CALM = 47;
    private static final int CMD_RESET_READY = 48;
    private static final int CMD_LOCK_BLOCK = 49;
    private static final int CMD_WRITE_AFI = 50;
    private static final int CMD_LOCK_AFI = 51;
    private static final int CMD_WRITE_DSFID = 52;
    private static final int CMD_LOCK_DSFID = 53;

    /**
     * Parameter counts passed as the second ioctl argument. Each matches the number of leading
     * bytes its method writes into the parameter buffer. SINGLE_BLOCK_COUNT doubles as the
     * one-byte count and as the block count in readSingleBlock.
     */
    private static final int NO_PARAM = 0;
    private static final int ONE_PARAM = 1;
    private static final int SINGLE_BLOCK_COUNT = 1;
    private static final int TWO_PARAMS = 2;
    private static final int THREE_PARAMS = 3;

    /**
     * Passed unchanged to ddi_rf_poweron when the slot is opened.
     */
    private static final int POWER_ON_MASK = 0x0F;

    private static final int SLOT_16 = 16;
    private static final int SLOT_17 = 17;
    private static final int SLOT_18 = 18;
    private static final int SLOT_19 = 19;
    private static final int SLOT_20 = 20;
    private static final int SLOT_21 = 21;

    private static final int ZERO_FLAG = 0x00;

    private static final int BUFFER_SIZE_32 = 32;
    private static final int BYTE_MASK = 0xff;

    private Context context;

    Iso15693CardSlot(Context context) {
        this.context = context;
    }

    // Maps driver return codes to the API's result codes
    private int mapReturnCode(int ret) {
        // Collapses driver statuses into the API's codes. 0 stays 0, -7 becomes -4 and -6 becomes
        // -2. Any other value, such as -3 or 5, becomes -1. writeSingleBlock also returns -2 for
        // short input before the driver is called, so callers cannot tell those two cases apart.
        if (ret == 0) {
            return 0;
        } else if (ret == -7) {
            return -4;
        } else if (ret == -6) {
            return -2;
        } else {
            return -1;
        }
    }

    @Override
    public boolean open() {
        // Success depends only on the power-on status. The result of ddi_rf_open is not checked,
        // so a failed open shows up only through ddi_rf_poweron.
        Logger2.debug("open contactless slot");
        boolean bRet = false;
        Ddi.ddi_rf_open();	//打开模块
        int ret;
        ret = Ddi.ddi_rf_poweron(POWER_ON_MASK);
        Logger2.debug("ddi_rf_poweron ret:{}",ret);
        if (ret == 0) {
            bRet = true;
        }
        return bRet;
    }

    @Override
    public void close() {
        // Undoes open in reverse: removes the card, powers the field off, then closes the module.
        // All three return values are ignored, so close never reports failure.
        Logger2.debug("close contactless slot");
        Ddi.ddi_rf_remove();
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }

    @Override
    public boolean hasCard() {
        boolean bRet = false;
        int state = Ddi.ddi_rf_get_status();
        Logger2.debug("ddi_rf_get_status {}", state);
        // Only statuses of 2 or more count as a card being present; 0 and 1 both yield false.
        if (state > 1) {
            bRet = true;
        }
        return bRet;
    }

    @Override
    public CardInfo getCardInfo() {

        try {
            CardInfo stCardInfo = new CardInfo();
            byte[] inBuffer = new byte[100];
            int[] iLenCard = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iLenCard[0] = 0;
            // Nothing is sent for this command. The reply is read from fixed offsets of outBuffer,
            // and the length the driver writes into iLenCard is not consulted.
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_GET_CARD_INFO, NO_PARAM, inBuffer, iLenCard, outBuffer);
            if (ret == 0) {
                // Reply layout: byte 0 flags, bytes 1-8 UID, 9 DSFID, 10 AFI, 11-12 card length,
                // 13-14 data rate, 15 IC reference.
                stCardInfo.setFlags(outBuffer[0]);
                byte[] mUid = new byte[8];
                System.arraycopy(outBuffer, 1, mUid, 0, mUid.length);
                stCardInfo.setUid(mUid);
                stCardInfo.setDsfid(outBuffer[9]);
                stCardInfo.setAfi(outBuffer[10]);
                // Builds a big-endian 16-bit value. The masks undo byte sign extension: bytes
                // 0x81,0x2C give (0xFFFFFF81<<8)&0xff00 = 0x8100, OR 0x2C = 33068. Because & binds
                // tighter than |, no extra parentheses are needed.
                int mCLen = (outBuffer[11] << 8) & 0xff00 | (outBuffer[12] & 0x00ff);
                stCardInfo.setCardLength(mCLen);
                int mDrate = (outBuffer[13] << 8) & 0xff00 | (outBuffer[14] & 0x00ff);
                stCardInfo.setDataRate(mDrate);
                stCardInfo.setIcReference(outBuffer[15]);
            } else {
                Logger2.error("getCardInfo error ret = " + ret);
                return null;
            }
            return stCardInfo;
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] getSecInfo(byte uidSlot, byte infoSeq) {

        try {
            byte[] sIdLen = new byte[100];

            int[] iLenCard = new int[10];
            byte[] outBuffer = new byte[1024];

            iLenCard[0] = 0;

            // The two request bytes go in the parameter buffer in this order, matching TWO_PARAMS.
            sIdLen[0] = uidSlot;
            sIdLen[1] = infoSeq;
            int ret;
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_GET_SEC_INFO, TWO_PARAMS, sIdLen, iLenCard, outBuffer);
            if (ret == 0) {
                Logger2.debug("return data len:{}", iLenCard[0]);
                // The reply size comes from the driver through iLenCard[0]. A zero length yields
                // an empty array, not null.
                byte[] mDate = new byte[iLenCard[0]];
                System.arraycopy(outBuffer, 0, mDate, 0, iLenCard[0]);
                return mDate;
            }
            Logger2.error("nfc_15693_get_card_SecInfo error ret = " + ret);
            return null;
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int writeSingleBlock(byte ucid, byte address, byte[] wpData) {
        try {
            // Exactly four data bytes are required. Null or shorter input returns -2 without
            // calling the driver, and any bytes past the fourth are ignored.
            if (wpData == null || wpData.length < 4) {
                Logger2.error("write_data length error");
                return -2;
            } else {
                byte[] mWpData = new byte[100];

                int[] iVar = new int[10];
                byte[] outBuffer = new byte[1024];

                mWpData[0] = ucid;
                mWpData[1] = address;
                // For writes, outBuffer carries the data into the driver, and iVar[0] gives its
                // length (4 bytes here).
                iVar[0] = 4;

                int ret;
                System.arraycopy(wpData, 0, outBuffer, 0, 4);
                ret = Ddi.ddi_rf_ioctl_for_java(CMD_WRITE_SINGLE, TWO_PARAMS, mWpData, iVar, outBuffer);
                if (ret != 0) {
                    Logger2.error("write_single_block error,ret = " + ret);
                }
                return mapReturnCode(ret);
            }
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] readSingleBlock(byte ucid, byte address) {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            byte[] mSector = new byte[4];
            int ret;
            mWpData[0] = ucid;
            mWpData[1] = address;

            // iVar is never set before the call, but Java arrays start zeroed, so iVar[0] is 0
            // going in.
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_READ_SINGLE, TWO_PARAMS,
                    mWpData, iVar, outBuffer);
            if (ret == 0) {
                Logger2.debug("wpLen:{}", iVar[0]);
                // Always copies 1 x 4 = 4 bytes from the reply. The driver-reported length in
                // iVar[0] is only logged and does not size the result.
                System.arraycopy(outBuffer, 0, mSector, 0, SINGLE_BLOCK_COUNT * 4);
            } else {
                Logger2.error("read_single_block error,ret = " + ret);
                return null;
            }
            return mSector;
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int writeMultiBlock(byte ucid, byte starAddress, byte dataLen, byte[] wpData) {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];

            // This zero is overwritten below by the data length.
            iVar[0] = 0;

            int ret;
            mWpData[0] = ucid;
            mWpData[1] = starAddress;
            // dataLen is forwarded as the third request byte but is not compared with
            // wpData.length. The driver receives both values as given.
            mWpData[2] = dataLen;
            iVar[0] = wpData.length;

            // All of wpData is staged in outBuffer as the write payload. A null wpData or one
            // longer than 1024 bytes throws here, and the catch returns -1.
            System.arraycopy(wpData, 0, outBuffer, 0, wpData.length);

            ret = Ddi.ddi_rf_ioctl_for_java(CMD_WRITE_MULTI, THREE_PARAMS,
                    mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("write_multi_block error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] readMultiBlock(byte ucid, byte starAddress, byte readCount) {
        try {

            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            byte[] mSector;
            iVar[0] = 0;

            mWpData[0] = ucid;
            mWpData[1] = starAddress;
            // readCount goes in as the third request byte. The size of the returned array comes
            // solely from the length the driver reports in iVar[0].
            mWpData[2] = readCount;
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_READ_MULTI, THREE_PARAMS,
                    mWpData, iVar, outBuffer);
            if (ret == 0) {
                Logger2.debug("read data len: {}", iVar[0]);
                mSector = new byte[iVar[0]];
                System.arraycopy(outBuffer, 0, mSector, 0, iVar[0]);
                return mSector;
            } else {
                Logger2.error("read_multi_block error,ret = " + ret);
                return null;
            }
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int selectTag() {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iVar[0] = 0;
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_SELECT, NO_PARAM, mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("slect_tag error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int keepCalm() {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iVar[0] = 0;
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_KEEP_CALM, NO_PARAM, mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("keep_calm error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int resetReady() {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iVar[0] = 0;
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_RESET_READY, NO_PARAM, mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("reset_ready error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int lockBlock(byte address) {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iVar[0] = 0;

            // The address occupies byte 0 here, whereas the read and write block methods put it in
            // byte 1 after ucid. This one-byte layout is what the count of 1 describes.
            mWpData[0] = address;
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_LOCK_BLOCK, SINGLE_BLOCK_COUNT, mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("lock_block error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeAfi(byte afi) {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iVar[0] = 0;

            mWpData[0] = afi;
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_WRITE_AFI, SINGLE_BLOCK_COUNT,mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("write_afi error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int lockAfi() {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iVar[0] = 0;

            ret = Ddi.ddi_rf_ioctl_for_java(CMD_LOCK_AFI, NO_PARAM, mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("lock_afi error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeDsfid(byte dsfid) {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iVar[0] = 0;

            mWpData[0] = dsfid;

            ret = Ddi.ddi_rf_ioctl_for_java(CMD_WRITE_DSFID,  SINGLE_BLOCK_COUNT,mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("write_dsfid error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int lockDsfid() {
        try {
            byte[] mWpData = new byte[100];

            int[] iVar = new int[10];
            byte[] outBuffer = new byte[1024];
            int ret;
            iVar[0] = 0;

            // As in every int-returning method, a non-zero status is logged here and then mapped.
            // An exception from the binding skips the mapping and returns -1 directly.
            ret = Ddi.ddi_rf_ioctl_for_java(CMD_LOCK_DSFID, NO_PARAM, mWpData, iVar, outBuffer);
            if (ret != 0) {
                Logger2.error("lock_dsfid error,ret = " + ret);
            }
            return mapReturnCode(ret);
        }catch(final Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }
}
