/*
 * Adapts the MemoryCardApi operations for memory-card chip families (AT24C serial EEPROMs,
 * AT88SC101/102/153/1608, IS23SC1604, SLE4428, SLE4442) onto static calls of the Ddi native
 * library. Each operation switches on the CardReader value carried by its request object. It
 * copies that request's fields into the Ddi parameter struct for the chip family, sets a per-chip
 * type number, calls the native function, and collapses the native result into 0, -1, -2 or a byte
 * count. No state is shared between calls apart from the two constructor fields. Exception,
 * UnsatisfiedLinkError and NoSuchMethodError are caught in every operation except release, so a
 * missing or mismatched native library becomes an error code instead of a crash.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import android.content.Context;

import com.dorvovan.common.Logger2;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardType;
import com.dorvovan.oaf.apiv3.device.reader.CardTypes;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.At24cParam;
import com.xinguodu.ddiinterface.struct.At88sc102DataParam;
import com.xinguodu.ddiinterface.struct.At88sc102Param;
import com.xinguodu.ddiinterface.struct.At88sc102RangeParam;
import com.xinguodu.ddiinterface.struct.At88sc153DataParam;
import com.xinguodu.ddiinterface.struct.At88sc153Param;
import com.xinguodu.ddiinterface.struct.At88sc153RangeParam;
import com.xinguodu.ddiinterface.struct.Sle4428Param;
import com.xinguodu.ddiinterface.struct.Sle4442Param;

import java.util.Arrays;

/**
 * Package-private implementation; the CardReader value inside each request, not the cardType
 * field, decides which native routine runs. Return codes follow one scheme: -2 marks a null
 * request or a chip family that the operation rejects up front, and -1 marks a failed native call,
 * a thrown error or a reader value with no case.
 */
class DdiMemoryCardReader implements MemoryCardApi {

    private Context context;
    private int cardType;

    /**
     * The CardType is stored as the integer produced by CardTypes.toCode, not as the enum itself.
     */
    DdiMemoryCardReader(Context context, CardType cardType) {
        this.context = context;
        this.cardType = CardTypes.toCode(cardType);
    }

    /**
     * Returns -2 for a null channel and for all seven AT24C readers, because none of them has a
     * power-on call in this switch. AT88SC153 and AT88SC1608 share at88sc153PowerOn and are told
     * apart only by the byte argument, 0 or 1. AT88SC101, AT88SC102 and IS23SC1604 share
     * at88sc102PowerOn with no selector at all. The SLE cards each have their own call.
     */
    @Override
    public int powerOn(CardReader channel) {
        int retCode;
        if (channel == null) {
            return -2;
        }
        try {
            switch (channel) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                case AT88SC153:
                    retCode = Ddi.at88sc153PowerOn((byte) 0);
                    break;
                case AT88SC1608:
                    retCode = Ddi.at88sc153PowerOn((byte) 1);
                    break;
                case AT88SC101:
                case AT88SC102:
                case IS23SC1604:
                    retCode = Ddi.at88sc102PowerOn();
                    break;
                case SLE4428:
                    retCode = Ddi.sle4428PowerOn();
                    break;
                case SLE4442:
                    retCode = Ddi.sle4442PowerOn();
                    break;
                // An unlisted reader sets retCode to -1 rather than returning at once, so it
                // leaves through the same final mapping as a native failure.
                default:
                    retCode = -1;
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            // Reached when the native library cannot be loaded or lacks the method, as well as on
            // ordinary exceptions; the caller sees -1 just as for a rejected power-on.
            e.printStackTrace();
            return -1;
        }
        // Any non-zero native code, positive or negative, collapses to -1, so the driver's
        // specific error value is not passed to the caller.
        return retCode == 0 ? 0 : -1;
    }

    /**
     * Powers off through the single memoryCardPowerOff call whatever family was powered on. This
     * call sits outside any try block, so a linkage error or exception from the native side
     * reaches the caller here, unlike in every other method of this class.
     */
    @Override
    public void release() {
        Ddi.memoryCardPowerOff();
    }

    /**
     * Reads bytes from the card. The MemoryRead fields map as follows: getLength is the start
     * address, getLimit is both the requested length and the size of the receive buffer, and
     * getOffset is the zone, or the area for SLE cards. Returns the bytes trimmed to the length
     * the driver reports. Returns null for a null request, an unknown reader, a non-zero driver
     * result or any caught error, so a caller cannot tell these cases apart.
     */
    @Override
    public byte[] read(MemoryRead memory) {
        byte[] buf;
        byte[] send = null;
        int[] realLen;
        int i_ret;
        int ret;
        if (memory == null) {
            return null;
        }
        try {
            // A one-element array serves as an out-parameter; the native read stores the number of
            // bytes it actually produced in realLen[0].
            realLen = new int[1];
            switch (memory.getReader()) {
                case AT24C01:/*!AT2401型*/
                    // The seven AT24C sizes share at24cRead and differ only in the type number:
                    // AT24C01 through AT24C64 map to 0 through 6 in that order. If a case is added
                    // or reordered, this number must stay in step with the chip size.
                    At24cParam k1 = new At24cParam();
                    send = new byte[memory.getLimit()];
                    k1.setAddress(memory.getLength());
                    k1.setType(0);
                    k1.setLength(memory.getLimit());
                    ret = Ddi.at24cRead(k1, send, realLen);
                    break;
                case AT24C02:
                    At24cParam k2 = new At24cParam();
                    send = new byte[memory.getLimit()];
                    k2.setAddress(memory.getLength());
                    k2.setType(1);
                    k2.setLength(memory.getLimit());
                    ret = Ddi.at24cRead(k2, send, realLen);
                    break;
                case AT24C04:
                    At24cParam k3 = new At24cParam();
                    send = new byte[memory.getLimit()];
                    k3.setAddress(memory.getLength());
                    k3.setType(2);
                    k3.setLength(memory.getLimit());
                    ret = Ddi.at24cRead(k3, send, realLen);
                    break;
                case AT24C08:
                    At24cParam k4 = new At24cParam();
                    send = new byte[memory.getLimit()];
                    k4.setAddress(memory.getLength());
                    k4.setType(3);
                    k4.setLength(memory.getLimit());
                    ret = Ddi.at24cRead(k4, send, realLen);
                    break;
                case AT24C16:
                    At24cParam k5 = new At24cParam();
                    send = new byte[memory.getLimit()];
                    k5.setAddress(memory.getLength());
                    k5.setType(4);
                    k5.setLength(memory.getLimit());
                    ret = Ddi.at24cRead(k5, send, realLen);
                    break;
                case AT24C32:
                    At24cParam k6 = new At24cParam();
                    send = new byte[memory.getLimit()];
                    k6.setAddress(memory.getLength());
                    k6.setType(5);
                    k6.setLength(memory.getLimit());
                    ret = Ddi.at24cRead(k6, send, realLen);
                    break;
                case AT24C64:
                    At24cParam k7 = new At24cParam();
                    send = new byte[memory.getLimit()];
                    k7.setAddress(memory.getLength());
                    k7.setType(6);
                    k7.setLength(memory.getLimit());
                    ret = Ddi.at24cRead(k7, send, realLen);
                    break;
                // AT88SC101, AT88SC102 and IS23SC1604 all use at88sc102Read with type 0, 1 and 2.
                // The zone comes from getOffset.
                case AT88SC101:
                    send = new byte[memory.getLimit()];
                    At88sc102Param k9 = new At88sc102Param();
                    k9.setAddress(memory.getLength());
                    k9.setLength(memory.getLimit());
                    k9.setZone(memory.getOffset());
                    k9.setType(0);
                    ret = Ddi.at88sc102Read(k9, send, realLen);
                    break;
                case AT88SC102:
                    send = new byte[memory.getLimit()];
                    At88sc102Param k10 = new At88sc102Param();
                    k10.setAddress(memory.getLength());
                    k10.setLength(memory.getLimit());
                    k10.setZone(memory.getOffset());
                    k10.setType(1);
                    ret = Ddi.at88sc102Read(k10, send, realLen);
                    break;
                case IS23SC1604:
                    send = new byte[memory.getLimit()];
                    At88sc102Param k11 = new At88sc102Param();
                    k11.setAddress(memory.getLength());
                    k11.setLength(memory.getLimit());
                    k11.setZone(memory.getOffset());
                    k11.setType(2);
                    ret = Ddi.at88sc102Read(k11, send, realLen);
                    break;
                // AT88SC153 and AT88SC1608 use at88sc153Read with type 1 and 2. powerOn selects
                // the same pair with bytes 0 and 1, so the two numberings differ and must not be
                // swapped for one another.
                case AT88SC153:
                    send = new byte[memory.getLimit()];
                    At88sc153Param k12 = new At88sc153Param();
                    k12.setAddress(memory.getLength());
                    k12.setLength(memory.getLimit());
                    k12.setType(1);
                    k12.setZone(memory.getOffset());
                    ret = Ddi.at88sc153Read(k12, send, realLen);
                    break;
                case AT88SC1608:
                    send = new byte[memory.getLimit()];
                    At88sc153Param k13 = new At88sc153Param();
                    k13.setAddress(memory.getLength());
                    k13.setLength(memory.getLimit());
                    k13.setType(2);
                    k13.setZone(memory.getOffset());
                    ret = Ddi.at88sc153Read(k13, send, realLen);
                    break;
                // Sle4428Param takes an area instead of a zone and has no type number, since only
                // one chip uses this routine.
                case SLE4428:
                    send = new byte[memory.getLimit()];
                    Sle4428Param k15 = new Sle4428Param();
                    k15.setAddress(memory.getLength());
                    k15.setLength(memory.getLimit());
                    k15.setArea(memory.getOffset());
                    ret = Ddi.sle4428Read(k15, send, realLen);
                    break;
                case SLE4442:
                    send = new byte[memory.getLimit()];
                    // The address and length are set from the request first and then may be
                    // overridden below. The receive buffer is still sized by getLimit in either
                    // case.
                    Sle4442Param k14 = new Sle4442Param();
                    k14.setAddress(memory.getLength());
                    k14.setLength(memory.getLimit());
                    k14.setArea(memory.getOffset());
                    // area 1 is always read from address 0 with length 8
                    if (k14.getArea() == 1) {
                        k14.setAddress(0);
                        k14.setLength(8);
                    }
                    ret = Ddi.sle4442Read(k14, send, realLen);
                    break;
                // A reader value with no case here yields null before any native call is made.
                default:
                    return null;
            }
            // The result is logged before it is checked, so failed reads also appear in the debug
            // log with their native code.
            i_ret = ret;
            Logger2.debug("read{}", i_ret);
            if (i_ret != 0) {
                return null;
            }
            // Trims to the driver-reported length. For example, with getLimit 16 and realLen[0]
            // set to 10, the result is the first 10 bytes of send. Arrays.copyOfRange pads with
            // zeros if the reported length exceeds the buffer. A negative length throws, and the
            // catch turns that into null.
            buf = Arrays.copyOfRange(send, 0, realLen[0]);
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            return null;
        }
        return buf;
    }

    /**
     * Writes bytes to the card. The MemoryTransfer fields map as follows: getBlock is the address,
     * getLength is the byte count, getSector is the zone or area, and getData holds the bytes. It
     * uses the same per-family type numbers as read. Returns 0 on success, -2 for a null request,
     * and -1 for an unknown reader, a non-zero native code or a caught error. Unlike powerOn,
     * readBlock, readRange and readBuffer, this method accepts the AT24C family.
     */
    @Override
    public int transfer(MemoryTransfer memory) {
        int ret;
        int i_ret;
        if (memory == null) {
            return -2;
        }
        try {
            switch (memory.getReader()) {
                case AT24C01:
                    At24cParam k1 = new At24cParam();
                    k1.setAddress(memory.getBlock());
                    k1.setType(0);
                    k1.setLength(memory.getLength());
                    // The length is passed twice: once inside the parameter struct and once as the
                    // explicit count argument of the write call. Both come from getLength, so they
                    // always agree.
                    ret = Ddi.at24cWrite(k1, memory.getData(), memory.getLength());
                    break;
                case AT24C02:
                    At24cParam k2 = new At24cParam();
                    k2.setAddress(memory.getBlock());
                    k2.setType(1);
                    k2.setLength(memory.getLength());
                    ret = Ddi.at24cWrite(k2, memory.getData(), memory.getLength());
                    break;
                case AT24C04:
                    At24cParam k3 = new At24cParam();
                    k3.setAddress(memory.getBlock());
                    k3.setType(2);
                    k3.setLength(memory.getLength());
                    ret = Ddi.at24cWrite(k3, memory.getData(), memory.getLength());
                    break;
                case AT24C08:
                    At24cParam k4 = new At24cParam();
                    k4.setAddress(memory.getBlock());
                    k4.setType(3);
                    k4.setLength(memory.getLength());
                    ret = Ddi.at24cWrite(k4, memory.getData(), memory.getLength());
                    break;
                case AT24C16:
                    At24cParam k5 = new At24cParam();
                    k5.setAddress(memory.getBlock());
                    k5.setType(4);
                    k5.setLength(memory.getLength());
                    ret = Ddi.at24cWrite(k5, memory.getData(), memory.getLength());
                    break;
                case AT24C32:
                    At24cParam k6 = new At24cParam();
                    k6.setAddress(memory.getBlock());
                    k6.setType(5);
                    k6.setLength(memory.getLength());
                    ret = Ddi.at24cWrite(k6, memory.getData(), memory.getLength());
                    break;
                case AT24C64:
                    At24cParam k7 = new At24cParam();
                    k7.setAddress(memory.getBlock());
                    k7.setType(6);
                    k7.setLength(memory.getLength());
                    ret = Ddi.at24cWrite(k7, memory.getData(), memory.getLength());
                    break;
                // The AT88SC102-style chips take the zone from getSector, matching the role that
                // getOffset plays in read.
                case AT88SC101:
                    At88sc102Param k9 = new At88sc102Param();
                    k9.setAddress(memory.getBlock());
                    k9.setLength(memory.getLength());
                    k9.setZone(memory.getSector());
                    k9.setType(0);
                    ret = Ddi.at88sc102Write(k9, memory.getData(), memory.getLength());
                    break;
                case AT88SC102:
                    At88sc102Param k10 = new At88sc102Param();
                    k10.setAddress(memory.getBlock());
                    k10.setLength(memory.getLength());
                    k10.setZone(memory.getSector());
                    k10.setType(1);
                    ret = Ddi.at88sc102Write(k10, memory.getData(), memory.getLength());
                    break;
                case IS23SC1604:
                    At88sc102Param k11 = new At88sc102Param();
                    k11.setAddress(memory.getBlock());
                    k11.setLength(memory.getLength());
                    k11.setZone(memory.getSector());
                    k11.setType(2);
                    ret = Ddi.at88sc102Write(k11, memory.getData(), memory.getLength());
                    break;
                // The AT88SC153 pair again uses type 1 and 2 here, as in read and unlike the 0 and
                // 1 used by powerOn.
                case AT88SC153:
                    At88sc153Param k12 = new At88sc153Param();
                    k12.setAddress(memory.getBlock());
                    k12.setLength(memory.getLength());
                    k12.setZone(memory.getSector());
                    k12.setType(1);
                    ret = Ddi.at88sc153Write(k12, memory.getData(), memory.getLength());
                    break;
                case AT88SC1608:
                    At88sc153Param k13 = new At88sc153Param();
                    k13.setAddress(memory.getBlock());
                    k13.setLength(memory.getLength());
                    k13.setZone(memory.getSector());
                    k13.setType(2);
                    ret = Ddi.at88sc153Write(k13, memory.getData(), memory.getLength());
                    break;
                case SLE4428:
                    Sle4428Param k15 = new Sle4428Param();
                    k15.setAddress(memory.getBlock());
                    k15.setLength(memory.getLength());
                    k15.setArea(memory.getSector());
                    ret = Ddi.sle4428Write(k15, memory.getData(), memory.getLength());
                    break;
                // SLE4442 writes have no special case for area 1, unlike read, so the address and
                // length from the request are used unchanged.
                case SLE4442:
                    Sle4442Param k14 = new Sle4442Param();
                    k14.setAddress(memory.getBlock());
                    k14.setLength(memory.getLength());
                    k14.setArea(memory.getSector());
                    ret = Ddi.sle4442Write(k14, memory.getData(), memory.getLength());
                    break;
                default:
                    return -1;
            }
            // As in read, the code is logged before the outcome is decided. The 0 or -1 mapping
            // happens after the try block, using i_ret.
            i_ret = ret;
            Logger2.debug("write{}", i_ret);
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            return -1;
        }
        if (i_ret == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Only AT88SC101, AT88SC102 and IS23SC1604 are accepted. Every other reader, including the SLE
     * and AT88SC153 families, gets -2, the same code as a null request. The request fields are
     * placed in struct slots whose names differ from theirs: getSector becomes the address,
     * getBlock the length, and getLength the zone. For example, sector 3, block 2 and length 1
     * produce address 3, length 2 and zone 1.
     */
    @Override
    public int access(MemoryAccess memory) {
        int ret;
        int i_ret;
        if (memory == null) {
            return -2;
        }
        try {
            switch (memory.getReader()) {
                case AT88SC101:
                    At88sc102Param k9 = new At88sc102Param();
                    k9.setAddress(memory.getSector());
                    k9.setLength(memory.getBlock());
                    k9.setZone(memory.getLength());
                    k9.setType(0);
                    ret = Ddi.at88sc102Access(k9);
                    break;
                case AT88SC102:
                    At88sc102Param k10 = new At88sc102Param();
                    k10.setAddress(memory.getSector());
                    k10.setLength(memory.getBlock());
                    k10.setZone(memory.getLength());
                    k10.setType(1);
                    ret = Ddi.at88sc102Access(k10);
                    break;
                case IS23SC1604:
                    At88sc102Param k11 = new At88sc102Param();
                    k11.setAddress(memory.getSector());
                    k11.setLength(memory.getBlock());
                    k11.setZone(memory.getLength());
                    k11.setType(2);
                    ret = Ddi.at88sc102Access(k11);
                    break;
                // The default here returns -2, whereas read, transfer, readBlock, readRange and
                // readBuffer use -1 for an unlisted reader.
                default:
                    return -2;
            }
            i_ret = ret;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            return -1;
        }
        // Any non-zero native code becomes -1, so only 0 means the access call succeeded.
        if (i_ret == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * On success this returns the driver-reported count from realLen[0]; otherwise it returns -1,
     * or -2 for a null request or any AT24C reader. The request's data array is placed into the
     * struct or passed directly to the native call, rather than a new buffer being allocated here.
     */
    @Override
    public int readBlock(MemoryBlock memory) {
        int ret;
        int i_ret;
        int[] realLen;
        if (memory == null) {
            return -2;
        }
        try {
            realLen = new int[1];
            switch (memory.getReader()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                // The three AT88SC102-style chips use type 0, 1 and 2, and the int length is
                // passed as is.
                case AT88SC101:
                    At88sc102DataParam k9 = new At88sc102DataParam();
                    k9.setData(memory.getData());
                    k9.setOffset(memory.getOffset());
                    k9.setLength(memory.getLength());
                    k9.setType(0);
                    ret = Ddi.at88sc102ReadBlock(k9, realLen);
                    i_ret = ret;
                    break;
                case AT88SC102:
                    At88sc102DataParam k10 = new At88sc102DataParam();
                    k10.setData(memory.getData());
                    k10.setOffset(memory.getOffset());
                    k10.setLength(memory.getLength());
                    k10.setType(1);
                    ret = Ddi.at88sc102ReadBlock(k10, realLen);
                    i_ret = ret;
                    break;
                case IS23SC1604:
                    At88sc102DataParam k11 = new At88sc102DataParam();
                    k11.setData(memory.getData());
                    k11.setOffset(memory.getOffset());
                    k11.setLength(memory.getLength());
                    k11.setType(2);
                    ret = Ddi.at88sc102ReadBlock(k11, realLen);
                    i_ret = ret;
                    break;
                // At88sc153DataParam takes the length as a byte, so values above 127 wrap around.
                // For example, 200 becomes -56 before it reaches the driver.
                case AT88SC153:
                    At88sc153DataParam k12 = new At88sc153DataParam();
                    k12.setType(1);
                    k12.setLength((byte) memory.getLength());
                    k12.setOffset(memory.getOffset());
                    k12.setData(memory.getData());
                    ret = Ddi.at88sc153ReadBlock(k12, realLen);
                    i_ret = ret;
                    break;
                case AT88SC1608:
                    At88sc153DataParam k13 = new At88sc153DataParam();
                    k13.setType(2);
                    k13.setLength((byte) memory.getLength());
                    k13.setOffset(memory.getOffset());
                    k13.setData(memory.getData());
                    ret = Ddi.at88sc153ReadBlock(k13, realLen);
                    i_ret = ret;
                    break;
                // The SLE routines take only the data array and the length out-parameter; offset
                // and length from the request are not used.
                case SLE4442:
                    ret = Ddi.sle4442ReadBlock(memory.getData(), realLen);
                    i_ret = ret;
                    break;
                case SLE4428:
                    ret = Ddi.sle4428ReadBlock(memory.getData(), realLen);
                    i_ret = ret;
                    break;
                default:
                    return -1;
            }
            // A non-zero native result returns -1 before realLen is read. realLen[0] is therefore
            // returned only after a successful call.
            if (i_ret != 0) {
                return -1;
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            return -1;
        }
        return realLen[0];
    }

    /**
     * Asks the driver for a start-to-end range and returns the count it reports in realLen[0]. It
     * returns -1 on failure or an unlisted reader, and -2 for a null request or the AT24C family.
     */
    @Override
    public int readRange(MemoryRange memory) {
        int ret;
        int i_ret;
        int[] realLen;
        if (memory == null) {
            return -2;
        }
        try {
            realLen = new int[1];
            switch (memory.getReader()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                // The AT88SC102-style chips pass both start and end as ints, with type 0, 1 and 2.
                case AT88SC101:
                    At88sc102RangeParam k9 = new At88sc102RangeParam();
                    k9.setType(0);
                    k9.setStart(memory.getStart());
                    k9.setEnd(memory.getEnd());
                    ret = Ddi.at88sc102ReadRange(k9, realLen);
                    i_ret = ret;
                    break;
                case AT88SC102:
                    At88sc102RangeParam k10 = new At88sc102RangeParam();
                    k10.setType(1);
                    k10.setStart(memory.getStart());
                    k10.setEnd(memory.getEnd());
                    ret = Ddi.at88sc102ReadRange(k10, realLen);
                    i_ret = ret;
                    break;
                case IS23SC1604:
                    At88sc102RangeParam k11 = new At88sc102RangeParam();
                    k11.setType(2);
                    k11.setStart(memory.getStart());
                    k11.setEnd(memory.getEnd());
                    ret = Ddi.at88sc102ReadRange(k11, realLen);
                    i_ret = ret;
                    break;
                case AT88SC153:
                    // For the AT88SC153 pair, only the end is cast to a byte while the start stays
                    // an int, so an end value above 127 wraps negative.
                    At88sc153RangeParam k15 = new At88sc153RangeParam();
                    k15.setType(1);
                    k15.setEnd((byte) memory.getEnd());
                    k15.setStart(memory.getStart());
                    ret = Ddi.at88sc153ReadRange(k15, realLen);
                    i_ret = ret;
                    break;
                case AT88SC1608:
                    At88sc153RangeParam k16 = new At88sc153RangeParam();
                    k16.setType(2);
                    k16.setEnd((byte) memory.getEnd());
                    k16.setStart(memory.getStart());
                    ret = Ddi.at88sc153ReadRange(k16, realLen);
                    i_ret = ret;
                    break;
                // The SLE routines take no range at all, so getStart and getEnd are ignored for
                // these cards.
                case SLE4442:
                    ret = Ddi.sle4442ReadRange(realLen);
                    i_ret = ret;
                    break;
                case SLE4428:
                    ret = Ddi.sle4428ReadRange(realLen);
                    i_ret = ret;
                    break;
                default:
                    return -1;
            }
            // As in readBlock, realLen[0] is returned only after the native call reports 0.
            if (i_ret != 0) {
                return -1;
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            return -1;
        }
        return realLen[0];
    }

    /**
     * Passes the request's data array, offset and length to the chip's read-buffer routine and
     * returns only a status: 0 on success, -1 on failure, an unlisted reader or a caught error,
     * and -2 for a null request or the AT24C family. No length out-parameter is used, so the
     * caller learns nothing about how many bytes were produced.
     */
    @Override
    public int readBuffer(MemoryBuffer memory) {
        int ret;
        if (memory == null) {
            return -2;
        }
        try {
            switch (memory.getReader()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                case AT88SC101:
                    At88sc102DataParam k9 = new At88sc102DataParam();
                    k9.setData(memory.getData());
                    k9.setOffset(memory.getOffset());
                    k9.setLength(memory.getLength());
                    k9.setType(0);
                    ret = Ddi.at88sc102ReadBuffer(k9);
                    break;
                case AT88SC102:
                    At88sc102DataParam k10 = new At88sc102DataParam();
                    k10.setData(memory.getData());
                    k10.setOffset(memory.getOffset());
                    k10.setLength(memory.getLength());
                    k10.setType(1);
                    ret = Ddi.at88sc102ReadBuffer(k10);
                    break;
                case IS23SC1604:
                    At88sc102DataParam k11 = new At88sc102DataParam();
                    k11.setData(memory.getData());
                    k11.setOffset(memory.getOffset());
                    k11.setLength(memory.getLength());
                    k11.setType(2);
                    ret = Ddi.at88sc102ReadBuffer(k11);
                    break;
                // The same byte cast on length applies here as in readBlock, with type 1 for
                // AT88SC153 and 2 for AT88SC1608.
                case AT88SC153:
                    At88sc153DataParam k12 = new At88sc153DataParam();
                    k12.setType(1);
                    k12.setLength((byte) memory.getLength());
                    k12.setOffset(memory.getOffset());
                    k12.setData(memory.getData());
                    ret = Ddi.at88sc153ReadBuffer(k12);
                    break;
                case AT88SC1608:
                    At88sc153DataParam k13 = new At88sc153DataParam();
                    k13.setType(2);
                    k13.setLength((byte) memory.getLength());
                    k13.setOffset(memory.getOffset());
                    k13.setData(memory.getData());
                    ret = Ddi.at88sc153ReadBuffer(k13);
                    break;
                // SLE4442 and SLE4428 receive only the data array; offset and length from the
                // request are not passed on.
                case SLE4442:
                    ret = Ddi.sle4442ReadBuffer(memory.getData());
                    break;
                case SLE4428:
                    ret = Ddi.sle4428ReadBuffer(memory.getData());
                    break;
                default:
                    return -1;
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            return -1;
        }
        // The status check sits outside the try block. It is reached only when a case has assigned
        // ret, because every other path returns earlier.
        if (ret == 0) {
            return 0;
        } else {
            return -1;
        }
    }
}
