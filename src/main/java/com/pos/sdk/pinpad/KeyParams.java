/*
 * Packs key settings into a Parcel and reads them back. A Parcel holds only values, so
 * writeToParcel and the Parcel constructor must handle the fields in the same sequence. IDukpt's
 * service side rebuilds the object through CREATOR. Fields are set one at a time through setters,
 * and keyIndex alone has a getter.
 */
package com.pos.sdk.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parameters of a DUKPT key, sent to the key service in a parcel (fields in declaration
 * order).
 */
public class KeyParams implements Parcelable {
    private byte keyIndex;
    private byte keyType;
    private byte cryptoMode;
    private byte usageCount;
    private byte enableFlag;
    private String keyId;
    private int keyVersion;
    private String serialNumber;
    private int counter;
    private int offset;
    private int slot;
    private byte[] initialKsn;
    private boolean autoIncrement;
    private boolean oneWay;
    private boolean useBuffer;
    private boolean strictMode;
    private boolean validate;

    public KeyParams() {
    }

    /**
     * Reads must follow writeToParcel step for step. A field added to one side only, or at another
     * position, shifts every later read onto the wrong values.
     */
    protected KeyParams(Parcel in) {
        keyIndex = in.readByte();
        keyType = in.readByte();
        cryptoMode = in.readByte();
        usageCount = in.readByte();
        enableFlag = in.readByte();
        keyId = in.readString();
        keyVersion = in.readInt();
        serialNumber = in.readString();
        counter = in.readInt();
        offset = in.readInt();
        slot = in.readInt();
        // A null array written by writeByteArray comes back here as null, not as an empty array.
        initialKsn = in.createByteArray();
        // The array needs exactly five slots, the number writeToParcel packs, because
        // readBooleanArray throws when the written length differs from the array's length.
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        autoIncrement = flags[0];
        oneWay = flags[1];
        useBuffer = flags[2];
        strictMode = flags[3];
        validate = flags[4];
    }

    /**
     * IDukpt.Stub.onTransact calls createFromParcel only after a non-zero presence marker, so a
     * null KeyParams never reaches it.
     */
    public static final Creator<KeyParams> CREATOR = new Creator<KeyParams>() {
        @Override
        public KeyParams createFromParcel(Parcel in) {
            return new KeyParams(in);
        }

        @Override
        public KeyParams[] newArray(int size) {
            return new KeyParams[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored, so every call writes the same output.
        dest.writeByte(keyIndex);
        dest.writeByte(keyType);
        dest.writeByte(cryptoMode);
        dest.writeByte(usageCount);
        dest.writeByte(enableFlag);
        dest.writeString(keyId);
        dest.writeInt(keyVersion);
        dest.writeString(serialNumber);
        dest.writeInt(counter);
        dest.writeInt(offset);
        dest.writeInt(slot);
        dest.writeByteArray(initialKsn);
        // Reordering this array requires the same change to the flags indexes in the constructor.
        dest.writeBooleanArray(new boolean[]{autoIncrement, oneWay, useBuffer, strictMode, validate});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(byte keyIndex) {
        this.keyIndex = keyIndex;
    }

    public void setKeyType(byte keyType) {
        this.keyType = keyType;
    }

    public void setCryptoMode(byte cryptoMode) {
        this.cryptoMode = cryptoMode;
    }

    public void setUsageCount(byte usageCount) {
        this.usageCount = usageCount;
    }

    public void setEnableFlag(byte enableFlag) {
        this.enableFlag = enableFlag;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show up in the next writeToParcel.
     */
    public void setInitialKsn(byte[] initialKsn) {
        this.initialKsn = initialKsn;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
    }

    public void setUseBuffer(boolean useBuffer) {
        this.useBuffer = useBuffer;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }
}
