/*
 * Adapts a native DESFire card layer, the Ddi ddi_rf_desfire_* functions, to the MifareCardApi
 * interface. Each method makes one native call, passing small arrays as output slots. On success
 * it either maps the return code through toResultCode or unpacks the output arrays into a result
 * object, list or byte array. Every call catches exceptions, NoSuchMethodError and
 * UnsatisfiedLinkError, so a missing native library or method becomes -1, null or an empty result
 * instead of propagating. The three WithCipher methods run a two-step exchange: they fetch a
 * challenge from the card, let the caller's MifareCipher encrypt it, send it back, then hand the
 * card's reply to the cipher to check.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DesfireCard implements MifareCardApi {

    private Context context;

    public DesfireCard(Context context) {
        this.context = context;
    }

    // Maps DDI return codes onto the API's result codes
    private int toResultCode(int result){
        // Only three native codes are kept apart. For example, native -2 becomes -3, native -6
        // becomes -2, 0 stays 0, and anything else, such as -5 or 1, becomes -1. Because -1 is
        // also what every catch block returns, a -1 result may be an unrecognised card code or a
        // call that threw.
        switch (result){
            case -2:
                return -3;
            case -6:
                return -2;
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public int authenticate(byte keyNo, byte[] key) {
        // The pattern here repeats in the other single-call methods: call the native function, map
        // its code, and fall through to -1 only when the call throws or cannot be linked.
        try {
            // The key array is forwarded unchanged; its length is not checked here, so any length
            // rule is left to the native function.
            int rc = Ddi.ddi_rf_desfire_authenticate(keyNo, key);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Reached only after the catch block runs, because both successful and failing native
        // codes return from inside the try.
        return -1;
    }

    @Override
    public int authenticateIso(byte keyNo, byte[] key) {
        try {
            // Same shape as authenticate, but it runs the native ISO authentication variant.
            int rc = Ddi.ddi_rf_desfire_authenticate_iso(keyNo, key);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int authenticateAes(byte keyNo, byte[] key) {
        try {
            // Same shape as authenticate, but it runs the native AES authentication variant.
            int rc = Ddi.ddi_rf_desfire_authenticate_aes(keyNo, key);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int changeKeySettings(byte keySettings) {
        try {
            // The single settings byte is passed through without validation.
            int rc = Ddi.ddi_rf_desfire_change_key_settings(keySettings);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public MifareBytePair getKeySettings() {
        try {
            byte[] result0 = new byte[1];
            byte[] result1 = new byte[1];
            // The native call fills one byte into each array. They are read back only when rc is
            // 0, so on any other code this method returns null and never maps rc through
            // toResultCode.
            int rc = Ddi.ddi_rf_desfire_get_key_settings(result0, result1);
            if (rc == 0) {
                MifareBytePair info = new MifareBytePair();
                info.setFirst(result0[0]);
                info.setSecond(result1[0]);
                return info;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int changePiccMasterKey(CipherType keyType, byte[] newKey, byte keyVersion) {
        // The enum maps DES_TDES_128 to 0, TDES_192 to 1 and AES to 2, and any other constant
        // keeps the default 0. A null keyType makes the switch throw NullPointerException outside
        // the try, so that error reaches the caller instead of becoming -1.
        byte keyKind = 0;
        switch (keyType) {
            case DES_TDES_128:
                keyKind = 0;
                break;
            case TDES_192:
                keyKind = 1;
                break;
            case AES:
                keyKind = 2;
                break;
        }
        try {
            int rc = Ddi.ddi_rf_desfire_change_picc_masterkey(keyKind, newKey, keyVersion);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same key-type numbering as changePiccMasterKey. A null keyType also throws before the try.
     */
    @Override
    public int changeApplicationKey(CipherType keyType, byte keyNo, byte[] newKey, byte[] oldKey, byte keyVersion) {
        byte keyKind = 0;
        switch (keyType) {
            case DES_TDES_128:
                keyKind = 0;
                break;
            case TDES_192:
                keyKind = 1;
                break;
            case AES:
                keyKind = 2;
                break;
        }
        try {
            // The new key and the old key are both forwarded unchanged, together with the key
            // number and version.
            int rc = Ddi.ddi_rf_desfire_change_app_key(keyKind, keyNo, newKey, oldKey, keyVersion);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte getKeyVersion(byte keyNo) {
        try {
            byte[] result = new byte[1];
            // The version byte is returned raw, not mapped through toResultCode. A nonzero rc or a
            // throw gives -1 instead.
            int rc = Ddi.ddi_rf_desfire_get_key_version(keyNo, result);
            if (rc == 0)
                return result[0];
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same key-type numbering as changePiccMasterKey. A null info or cipher type throws before the
     * try. The two booleans are sent as 1 or 0, and the last argument is always 0.
     */
    @Override
    public int createApplication(ApplicationParams info) {
        byte keyKind = 0;
        switch (info.getCipherType()) {
            case DES_TDES_128:
                keyKind = 0;
                break;
            case TDES_192:
                keyKind = 1;
                break;
            case AES:
                keyKind = 2;
                break;
        }
        try {
            // The native call takes a fixed 16-byte buffer. The DF name is copied to its start,
            // the rest stays zero, and its real length is passed separately. For example, an
            // 8-byte DF name leaves bytes 8 to 15 zero and sends length 8. A DF name longer than
            // 16 bytes makes arraycopy throw, which ends in -1.
            byte[] temp = new byte[16];
            System.arraycopy(info.getDfName(), 0, temp, 0, info.getDfName().length);
            // getDfName() is read for the copy and for the length. A null DF name throws
            // NullPointerException inside the try, so the result is -1 even when isDfNamePresent
            // is false. The AID, key settings and key count pass through unchanged.
            int rc = Ddi.ddi_rf_desfire_create_application(info.getAid(), info.getKeySettings(), info.getKeyCount(), keyKind,
                    (byte) (info.isIsoFileIdPresent() ? 1 : 0), (byte) (info.isDfNamePresent() ? 1 : 0),
                    info.getIsoFileId(), (byte) info.getDfName().length, temp, (byte)0);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int deleteApplication(byte[] aid) {
        try {
            // The AID array is forwarded as is; its size is not checked here.
            int rc = Ddi.ddi_rf_desfire_delete_application(aid);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public List<byte[]> getApplicationIds() {
        // The list is created before the try, so a failed or throwing call yields an empty list,
        // never null.
        List<byte[]> result = new ArrayList<>();
        try {
            byte[] num = new byte[1];
            // The 84-byte buffer holds up to 28 three-byte AIDs.
            byte[] ids = new byte[84];
            int rc = Ddi.ddi_rf_desfire_get_application_ids(num, ids);
            if (rc == 0) {
                // num[0] is a signed byte count, and entry i is the slice from 3i to 3i+3. For
                // example, num 2 yields ids[0..3) and ids[3..6). A count of 29 or more makes
                // copyOfRange start past the end and throw, which stops the loop and returns the
                // entries already added.
                for (int i = 0; i < num[0]; i++)
                    result.add(Arrays.copyOfRange(ids, 3 * i, 3 * i + 3));
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each record is 24 bytes, in a buffer sized for 28 records. Bytes 0 to 2 go to aid and bytes
     * 3 to 4 to isoFileId. Byte 5 holds the used length of the 16-byte DF name in bytes 6 to 21.
     * Bytes 22 and 23 are not read.
     */
    @Override
    public List<DfNameInfo> getDfNames() {
        // As with getApplicationIds, failure returns an empty list rather than null.
        List<DfNameInfo> result = new ArrayList<>();
        try {
            byte[] num = new byte[1];
            byte[] data = new byte[24*28];
            int rc = Ddi.ddi_rf_desfire_get_dfnames(num, data);
            if (rc == 0) {
                for(int i=0; i<num[0]; i++){
                    DfNameInfo item = new DfNameInfo();
                    byte[] buffer = Arrays.copyOfRange(data, 24 * i, 24 * i + 24);
                    item.setAid(Arrays.copyOfRange(buffer, 0, 3));
                    item.setIsoFileId(Arrays.copyOfRange(buffer, 3, 5));
                    byte[] temp = Arrays.copyOfRange(buffer, 6, 22);
                    // buffer[5] sets how many bytes of the 16-byte name field are kept. For
                    // example, 7 keeps the first 7 bytes. A value above 16 is padded with zeros by
                    // copyOfRange. A negative value throws IllegalArgumentException, which ends
                    // the loop with the items already added.
                    item.setDfName(Arrays.copyOfRange(temp, 0, buffer[5]));
                    result.add(item);
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int selectApplication(byte[] aid) {
        try {
            // Forwards the 3-byte AID form used by getApplicationIds; the size is not checked
            // here.
            int rc = Ddi.ddi_rf_desfire_select_application(aid);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike clearRecordFile(byte), which runs the clear-record-file call, this overload runs the
     * format call.
     */
    @Override
    public int formatPicc() {
        try {
            // No arguments are sent; the native result is mapped like the other single-call
            // methods.
            int rc = Ddi.ddi_rf_desfire_format_picc();
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public VersionInfo getVersion() {
        try {
            // Each output is a one-byte slot except uid, which has 7 bytes, and batchNumber, which
            // has 5 bytes.
            byte[] hardwareVendorId=new byte[1], hardwareType=new byte[1], hardwareSubType=new byte[1],
                    hardwareMajorVersion=new byte[1], hardwareMinorVersion=new byte[1];
            byte[] hardwareStorageSize=new byte[1], hardwareProtocol=new byte[1], softwareVendorId=new byte[1],
                    softwareType=new byte[1], softwareSubType=new byte[1];
            byte[] softwareMajorVersion=new byte[1], softwareMinorVersion=new byte[1],
                    softwareStorageSize=new byte[1], softwareProtocol=new byte[1], uid=new byte[7];
            byte[] batchNumber=new byte[5], productionWeek=new byte[1], productionYear=new byte[1];
            // The native function fills the arrays by position, so the argument order must match
            // its signature exactly. Swapping two one-byte slots would silently swap their values.
            int rc = Ddi.ddi_rf_desfire_get_version(hardwareVendorId, hardwareType, hardwareSubType,
                    hardwareMajorVersion, hardwareMinorVersion, hardwareStorageSize, hardwareProtocol,
                    softwareVendorId, softwareType, softwareSubType, softwareMajorVersion, softwareMinorVersion,
                    softwareStorageSize, softwareProtocol, uid, batchNumber, productionWeek, productionYear);
            if (rc == 0) {
                VersionInfo result = new VersionInfo();
                result.setHardwareVendorId(hardwareVendorId[0]);
                result.setHardwareType(hardwareType[0]);
                result.setHardwareSubType(hardwareSubType[0]);
                result.setHardwareMajorVersion(hardwareMajorVersion[0]);
                result.setHardwareMinorVersion(hardwareMinorVersion[0]);
                result.setHardwareStorageSize(hardwareStorageSize[0]);
                result.setHardwareProtocol(hardwareProtocol[0]);
                result.setSoftwareVendorId(softwareVendorId[0]);
                result.setSoftwareType(softwareType[0]);
                result.setSoftwareSubType(softwareSubType[0]);
                result.setSoftwareMajorVersion(softwareMajorVersion[0]);
                result.setSoftwareMinorVersion(softwareMinorVersion[0]);
                result.setSoftwareStorageSize(softwareStorageSize[0]);
                result.setSoftwareProtocol(softwareProtocol[0]);
                // uid and batchNumber are handed over as the arrays the native call filled,
                // whereas the other fields are unpacked to single bytes.
                result.setUid(uid);
                result.setBatchNumber(batchNumber);
                result.setProductionWeek(productionWeek[0]);
                result.setProductionYear(productionYear[0]);
                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Any nonzero rc or any throw gives null, so callers must check for null before reading
        // fields.
        return null;
    }

    @Override
    public int getFreeMemory() {
        try {
            // The free memory arrives in an int slot and is returned raw. A nonzero rc or a throw
            // returns -1.
            int[] result = new int[1];
            int rc = Ddi.ddi_rf_desfire_free_memory(result);
            if (rc == 0)
                return result[0];
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * data.length is cast to byte, so lengths above 127 arrive negative; 200 becomes -56. A null
     * data throws inside the try and returns -1.
     */
    @Override
    public int setConfiguration(byte option, byte[] data) {
        try {
            // The length byte and the data array are sent together, so the native side sees the
            // cast length described above.
            int rc = Ddi.ddi_rf_desfire_set_configuration(option, (byte) data.length, data);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] getCardUid() {
        try {
            // The 7-byte buffer is returned whole on success, whatever number of bytes the native
            // call actually wrote. Failure returns null.
            byte[] result = new byte[7];
            int rc = Ddi.ddi_rf_desfire_get_card_uid(result);
            if (rc == 0)
                return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<byte[]> getFileIds() {
        List<byte[]> result = new ArrayList<>();
        try {
            byte[] num = new byte[1];
            // The buffer holds up to 32 file numbers of one byte each.
            byte[] ids = new byte[32];
            int rc = Ddi.ddi_rf_desfire_get_fid(num, ids);
            if (rc == 0) {
                // Each file number is wrapped in its own one-byte array. For example, num 3 yields
                // [ids[0]], [ids[1]] and [ids[2]]. A count above 32 makes ids[32] throw, which
                // ends the loop with the entries already added.
                for (int i = 0; i < num[0]; i++) {
                    byte[] temp = new byte[1];
                    temp[0] = ids[i];
                    result.add(temp);
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the same native call as getFileIds but reads the buffer as 2-byte entries, 64 bytes for
     * 32 of them. Entry i is bytes 2i and 2i+1.
     */
    @Override
    public List<byte[]> getIsoFileIds() {
        List<byte[]> result = new ArrayList<>();
        try {
            byte[] num = new byte[1];
            byte[] ids = new byte[32*2];
            int rc = Ddi.ddi_rf_desfire_get_fid(num, ids);
            if (rc == 0) {
                // For example, num 2 yields bytes 0 and 1, then bytes 2 and 3.
                for (int i = 0; i < num[0]; i++)
                    result.add(Arrays.copyOfRange(ids, 2 * i, 2 * i + 2));
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public FileSettings getFileSettings(byte fileNo) {
        try {
            // Access and type fields come back in byte slots, while sizes, limits and record
            // counts come back in int slots.
            byte[] fileType = new byte[1], commSettings=new byte[1], readAccess=new byte[1], writeAccess=new byte[1];
            byte[] readWriteAccess = new byte[1], changeAccess=new byte[1];
            int[] fileSize=new int[1], lowerLimit=new int[1], upperLimit=new int[1], limitedCreditValue=new int[1];
            byte[] limitedCreditEnabled=new byte[1];
            int[] recordSize=new int[1], maxRecords=new int[1], currentRecords=new int[1];
            // Like getVersion, this native call fills the arrays by position, so the order must
            // match its signature.
            int rc = Ddi.ddi_rf_desfire_get_filesetting(fileNo, fileType, commSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize,
                    lowerLimit, upperLimit, limitedCreditValue, limitedCreditEnabled, recordSize, maxRecords, currentRecords);
            // All fields are copied on success whatever the file type; no field is skipped here.
            if (rc == 0) {
                FileSettings result = new FileSettings();
                result.setFileType(fileType[0]);
                result.setCommSettings(commSettings[0]);
                result.setReadAccess(readAccess[0]);
                result.setWriteAccess(writeAccess[0]);
                result.setReadWriteAccess(readWriteAccess[0]);
                result.setChangeAccess(changeAccess[0]);
                result.setFileSize(fileSize[0]);
                result.setLowerLimit(lowerLimit[0]);
                result.setUpperLimit(upperLimit[0]);
                result.setLimitedCreditValue(limitedCreditValue[0]);
                // limitedCreditEnabled is true only when the byte is exactly 1.
                result.setLimitedCreditEnabled(limitedCreditEnabled[0]==1);
                result.setRecordSize(recordSize[0]);
                result.setMaxRecords(maxRecords[0]);
                result.setCurrentRecords(currentRecords[0]);
                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // A nonzero rc or a throw returns null.
        return null;
    }

    @Override
    public int changeFileSettings(byte fileNo, byte commSettings, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
        try {
            // All six bytes are forwarded unchanged.
            int rc = Ddi.ddi_rf_desfire_change_filesettings(fileNo, commSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The isoFileIdPresent flag is sent as 1 or 0; every other field passes through unchanged.
     * createBackupDataFile does the same with the backup-data-file call.
     */
    @Override
    public int createStdDataFile(byte fileNo, DataFileParams info) {
        try {
            // A null info throws inside the try and returns -1.
            int rc = Ddi.ddi_rf_desfire_create_std_datafile(fileNo, (byte) (info.isIsoFileIdPresent() ? 1 : 0), info.getIsoFileId(), info.getCommSettings(),
                    info.getReadAccess(), info.getWriteAccess(), info.getReadWriteAccess(), info.getChangeAccess(), info.getFileSize());
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createBackupDataFile(byte fileNo, DataFileParams info) {
        try {
            // A null info ends in -1, the same as in createStdDataFile.
            int rc = Ddi.ddi_rf_desfire_create_backup_datafile(fileNo, (byte) (info.isIsoFileIdPresent() ? 1 : 0), info.getIsoFileId(),
                   info.getCommSettings(), info.getReadAccess(), info.getWriteAccess(), info.getReadWriteAccess(), info.getChangeAccess(), info.getFileSize());
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createValueFile(byte fileNo, ValueFileParams param) {
        try {
            // Only isLimitedCreditEnabled is converted, to 1 or 0; the limits, value, flags,
            // rights and limit pass through unchanged. A null param returns -1.
            int rc = Ddi.ddi_rf_desfire_create_valuefile(fileNo, param.getCommSettings(), param.getAccessRights(),
                    param.getLowerLimit(), param.getUpperLimit(), param.getValue(),
                    param.getFlags(), param.getRights(), param.getLimit(),
                    (byte) (param.isLimitedCreditEnabled() ? 1 : 0));
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createLinearRecordFile(byte fileNo, RecordFileParams info) {
        try {
            // Two booleans are converted. isEncrypted becomes a byte 1 or 0, and isCommitted
            // becomes an int 1 or 0 with no byte cast, because it is the last argument.
            int rc = Ddi.ddi_rf_desfire_create_linear_recordfile(fileNo, (byte) (info.isEncrypted() ? 1 : 0),
                    info.getCommMode(), info.getAccessRights(),
                    info.getRecordSize(), info.getMaxRecords(),
                    info.getCurrentRecords(), info.getCurrentSize(),
                    info.getFlags(), info.getAccessMode(),
                    info.getCount(), info.isCommitted() ? 1 : 0);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same arguments as createLinearRecordFile, for the cyclic record file call.
     */
    @Override
    public int createCyclicRecordFile(byte fileNo, RecordFileParams info) {
        try {
            // The argument list and boolean conversions must stay identical to
            // createLinearRecordFile.
            int rc = Ddi.ddi_rf_desfire_create_cyclic_recordfile(fileNo, (byte) (info.isEncrypted() ? 1 : 0),
                    info.getCommMode(), info.getAccessRights(),
                    info.getRecordSize(), info.getMaxRecords(),
                    info.getCurrentRecords(), info.getCurrentSize(),
                    info.getFlags(), info.getAccessMode(),
                    info.getCount(), info.isCommitted() ? 1 : 0);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int deleteFile(byte fileNo) {
        try {
            // Takes only the file number; the result is mapped like the other single-call methods.
            int rc = Ddi.ddi_rf_desfire_delete_file(fileNo);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] readData(byte fileNo, byte commSettings, int offset, int length) {
        try {
            int[] resultLength = new int[1];
            // The buffer has length bytes, or 4096 when length is 0, so a zero length lets the
            // native side return up to 4096 bytes. A negative length throws
            // NegativeArraySizeException, which ends in the empty array below.
            byte[] result = new byte[length==0 ? 0x1000 : length];
            // The caller's length is sent, not the buffer size, so 0 reaches the native call as 0.
            int rc = Ddi.ddi_rf_desfire_read_data(fileNo, commSettings, offset, length, resultLength, result);
            // The result is trimmed to the length the native call reports. For example, a
            // 4096-byte buffer with resultLength 20 returns 20 bytes. A reported length larger
            // than the buffer is padded with zeros by copyOfRange.
            if (rc == 0)
                return Arrays.copyOfRange(result, 0, resultLength[0]);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // On failure the method returns an empty array rather than null.
        return new byte[0];
    }

    /**
     * The length sent is always data.length. A null data ends in -1.
     */
    @Override
    public int writeData(byte fileNo, byte commSettings, int offset, byte[] data) {
        try {
            // The full data array is always written at the given offset.
            int rc = Ddi.ddi_rf_desfire_write_data(fileNo, commSettings, offset, data.length, data);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getValue(byte fileNo, byte commSettings) {
        try {
            // The stored value is returned raw and is not mapped by toResultCode. Failure returns
            // -1.
            int[] result = new int[1];
            int rc = Ddi.ddi_rf_desfire_get_value(fileNo, commSettings, result);
            if (rc == 0) {
                return result[0];
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int credit(byte fileNo, byte commSettings, int amount) {
        try {
            // The amount is forwarded as a signed int without range checks.
            int rc = Ddi.ddi_rf_desfire_credit(fileNo, commSettings, amount);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int debit(byte fileNo, byte commSettings, int amount) {
        try {
            // The amount is forwarded as a signed int without range checks, as in credit.
            int rc = Ddi.ddi_rf_desfire_debit(fileNo, commSettings, amount);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int limitedCredit(byte fileNo, byte commSettings, int amount) {
        try {
            // Same forwarding as credit, using the limited-credit native call.
            int rc = Ddi.ddi_rf_desfire_limited_credit(fileNo, commSettings, amount);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeRecord(byte fileNo, byte commSettings, int offset, int length, byte[] data) {
        try {
            // Unlike writeData, the length is taken from the caller and sent beside data, and the
            // two are not checked against each other here.
            int rc = Ddi.ddi_rf_desfire_write_record(fileNo, commSettings, offset, length, data);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] readRecords(byte fileNo, byte commSettings, int recordSize, int offset, int count) {
        try {
            int[] resultLength = new int[1];
            // The buffer is recordSize*count bytes, or 4096 when count is 0; for example, recordSize=3
            // and count=16 give 48 bytes. A negative product throws NegativeArraySizeException, which ends in an empty
            // array.
            byte[] result = new byte[count==0 ? 0x1000 : recordSize*count];
            int rc = Ddi.ddi_rf_desfire_read_records(fileNo, commSettings, recordSize, offset, count, resultLength, result);
            // The result is trimmed to the reported length, exactly as in readData.
            if (rc == 0)
                return Arrays.copyOfRange(result, 0, resultLength[0]);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    public int clearRecordFile(byte fileNo) {
        try {
            // Only the file number is sent.
            int rc = Ddi.ddi_rf_desfire_clear_recordfile(fileNo);
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int commitTransaction() {
        try {
            // Takes no arguments; the native code is mapped by toResultCode.
            int rc = Ddi.ddi_rf_desfire_commit_transaction();
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int abortTransaction() {
        try {
            // Takes no arguments; the native code is mapped by toResultCode, as in
            // commitTransaction.
            int rc = Ddi.ddi_rf_desfire_abort_transaction();
            return toResultCode(rc);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Command bytes shared by both native steps of each exchange. authenticateWithCipher uses
     * NATIVE_AUTH_CMD, authenticateIsoWithCipher uses ISO_AUTH_CMD and authenticateAesWithCipher
     * uses AES_AUTH_CMD.
     */
    private static final byte NATIVE_AUTH_CMD = (byte)0x0A;
    private static final byte ISO_AUTH_CMD = (byte)0x1A;
    private static final byte AES_AUTH_CMD = (byte)0xAA;

    @Override
    public int authenticateWithCipher(byte keyNo, MifareCipher cipher) {
        // The int arrays are output slots, and only index 0 of each is read. The 128-byte arrays
        // receive the card's challenge and reply.
        int[] rndBLen = new int[10];
        byte[] rnd_b_xor_a = new byte[128];
        int[] rnd_a = new int[10];
        byte[] rndABResult = new byte[128];

        // A null cipher returns before any native call, so the card is not contacted.
        if (cipher == null) {
            return -1;
        }
        try {
            // Step one: the native layer writes the challenge bytes into rnd_b_xor_a and their
            // count into rndBLen[0].
            int ret = Ddi.ddi_rf_desfire_authenticate_rndB(NATIVE_AUTH_CMD, keyNo, rnd_b_xor_a, rndBLen);
            Logger2.debug("ddi_rf_desfire_authenticate_rndB result = {}", ret);
            // A failed first step is mapped and returned without the cipher ever being used.
            if (ret != 0) {
                return toResultCode(ret);
            }
            // The cipher receives the whole 128-byte buffer together with the length the card
            // reported.
            byte[] encryptX = cipher.encrypt(rnd_b_xor_a, rndBLen[0]);
            // A null from the cipher aborts with -1 before the second native step.
            if (encryptX == null) {
                return -1;
            }
            // Step two sends the encrypted bytes with their own length, under the same command
            // byte and key number. The native layer then fills rndABResult and puts its length in
            // rnd_a[0].
            ret = Ddi.ddi_rf_desfire_authenticate_rndAB(NATIVE_AUTH_CMD, keyNo, encryptX, encryptX.length, rndABResult, rnd_a);
            Logger2.debug("ddi_rf_desfire_authenticate_rndAB result = {}",ret);
            if (ret != 0) {
                return toResultCode(ret);
            }
            // The cipher's checksum result is itself mapped through toResultCode. So 0 means
            // success, and for example -6 from the cipher becomes -2.
            ret = cipher.checksum(rndABResult, rnd_a[0]);
            Logger2.debug("authenticateRndAB result = {}",ret);
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            // Unlike the single-call methods, the catch returns -1 directly.
            return -1;
        }
    }

    /**
     * Same exchange as authenticateWithCipher, with ISO_AUTH_CMD.
     */
    @Override
    public int authenticateIsoWithCipher(byte keyNo, MifareCipher cipher) {
        int[] rndBLen = new int[10];
        byte[] rnd_b_xor_a = new byte[128];
        int[] abLength = new int[10];
        int[] rnd_a = new int[10];
        byte[] rndABResult = new byte[128];
        if (cipher == null) {
            return -1;
        }
        try {
            int ret = Ddi.ddi_rf_desfire_authenticate_rndB(ISO_AUTH_CMD, keyNo, rnd_b_xor_a, rndBLen);
            Logger2.debug("ddi_rf_desfire_authenticate_iso_rndB result = {}", ret);
            if (ret != 0) {
                return toResultCode(ret);
            }
            byte[] encryptX = cipher.encrypt(rnd_b_xor_a, rndBLen[0]);
            Logger2.debug("authenticateRndB result = {}", ret);
            Logger2.debug("authenticateRndB rndABLen = {}", new Object[]{abLength});
            if (encryptX == null) {
                return -1;
            }
            // abLength[0] is set to the encrypted length, but the native call is given
            // encryptX.length directly.
            abLength[0] = encryptX.length;
            ret = Ddi.ddi_rf_desfire_authenticate_rndAB(ISO_AUTH_CMD, keyNo, encryptX, encryptX.length, rndABResult, rnd_a);
            Logger2.debug("ddi_rf_desfire_authenticate_iso_rndAB result = {}",ret);
            if (ret != 0) {
                return toResultCode(ret);
            }
            ret = cipher.checksum(rndABResult, rnd_a[0]);
            Logger2.debug("authenticateRndAB result = {}",ret);
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same exchange as authenticateWithCipher, with AES_AUTH_CMD.
     */
    @Override
    public int authenticateAesWithCipher(byte keyNo, MifareCipher cipher) {
        int[] rndBLen = new int[10];
        byte[] rnd_b_xor_a = new byte[128];
        int[] rnd_a = new int[10];
        byte[] rndABResult = new byte[128];
        if (cipher == null) {
            return -1;
        }
        try {
            // Only the command byte and log text differ from authenticateWithCipher; the control
            // flow and the mapping of each step's result are the same.
            int ret = Ddi.ddi_rf_desfire_authenticate_rndB(AES_AUTH_CMD, keyNo, rnd_b_xor_a, rndBLen);
            Logger2.debug("ddi_rf_desfire_authenticate_aes_rndB result = {}",ret);
            if (ret != 0) {
                return toResultCode(ret);
            }
            byte[] encryptX = cipher.encrypt(rnd_b_xor_a, rndBLen[0]);
            Logger2.debug("authenticateRndB result = {}",ret);
            if (encryptX == null) {
                return -1;
            }
            ret = Ddi.ddi_rf_desfire_authenticate_rndAB(AES_AUTH_CMD, keyNo, encryptX, encryptX.length, rndABResult, rnd_a);
            Logger2.debug("ddi_rf_desfire_authenticate_aes_rndAB result = {}",ret);
            if (ret != 0) {
                return toResultCode(ret);
            }
            ret = cipher.checksum(rndABResult, rnd_a[0]);
            Logger2.debug("authenticateRndAB result = {}",ret);
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
