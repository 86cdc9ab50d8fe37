/*
 * Builds the KeyParams object that DukptClient.processAsync sends to the service, starting from
 * fixed defaults and letting fluent setters overwrite single fields. The static builder(keyId)
 * entry point is the only way to get a Builder, and it applies keyId, which sets key version 2 and
 * turns the enable flag on. The setters convert the nested enums into the byte codes KeyParams
 * stores. Setter order matters where calls overlap: calling keyId or keyIdAndVersion after
 * enableFlag(false) sets the flag back to 1.
 */
package com.pos.sdk.dukpt;

import com.pos.sdk.pinpad.KeyParams;
import com.torrovik.asap.utils.ByteUtils;

/**
 * Holds the KeyParams filled in by the builder. getKeyParams returns that same object, not a
 * copy.
 */
public class DukptConfig {

    public enum KeyType {
        WORK_KEY,
        PROCESS_KEY,
    }

    public enum KeyCount {
        ONECE,
        TWICE,
    }

    public enum CryptoMode {
        MODE_ZERO,
        MODE_ONE,
        MODE_TWO,
        MODE_THREE,
        MODE_FOUR,
    }

    public static class Builder {
        private KeyParams params;
        /**
         * Defaults are a fixed 10-byte initial KSN, key index 0, auto increment on, crypto mode 0,
         * usage count 0 and key type 0; fields not set here keep whatever a new KeyParams starts
         * with.
         */
        private Builder() {
            params = new KeyParams();
            params.setInitialKsn(new byte[]{0, 4, 5, 6, 7, 8, 9, 10, 11, 12});
            params.setKeyIndex((byte) 0);
            params.setAutoIncrement(true);
            params.setCryptoMode((byte) 0);
            params.setUsageCount((byte) 0);
            params.setKeyType((byte) 0);
        }
        public Builder keyId(String id) {
            // Version 2 is fixed here; keyIdAndVersion is the way to choose another version.
            return keyIdAndVersion(id, 2);
        }

        public Builder keyIdAndVersion(String id, int version) {
            this.params.setKeyId(id);
            this.params.setKeyVersion(version);
            return enableFlag(true);
        }

        public Builder keyIndex(int idx) {
            // Narrowed to a byte: 300 becomes 44 and 200 becomes -56.
            this.params.setKeyIndex((byte) idx);
            return this;
        }

        public Builder keyType(KeyType type) {
            // Compared by reference, so a null type falls to the else branch and stores 0 like
            // WORK_KEY.
            if (type == KeyType.PROCESS_KEY) {
                this.params.setKeyType((byte) 1);
            } else {
                this.params.setKeyType((byte) 0);
            }
            return this;
        }

        public Builder serialNumber(byte[] sn) {
            // A null serial number clears the field; otherwise the bytes are stored as the string
            // ByteUtils.toHexString returns.
            if (sn == null) {
                this.params.setSerialNumber(null);
            } else {
                this.params.setSerialNumber(ByteUtils.toHexString(sn));
            }
            return this;
        }

        public Builder counter(int ctr) {
            this.params.setCounter(ctr);
            return this;
        }

        public Builder offset(int offset) {
            this.params.setOffset(offset);
            return this;
        }

        public Builder initialKsn(byte[] ksn) {
            this.params.setInitialKsn(ksn);
            return this;
        }

        public Builder enableFlag(boolean enable) {
            this.params.setEnableFlag((byte) (enable ? 1 : 0));
            return this;
        }

        public Builder slot(int slot) {
            this.params.setSlot(slot);
            return this;
        }

        public Builder oneWay(boolean oneWay) {
            this.params.setOneWay(oneWay);
            return this;
        }

        public Builder useBuffer(boolean useBuf) {
            this.params.setUseBuffer(useBuf);
            return this;
        }

        public Builder autoIncrement(boolean autoInc) {
            this.params.setAutoIncrement(autoInc);
            return this;
        }

        public Builder strictMode(boolean strict) {
            this.params.setStrictMode(strict);
            return this;
        }

        public Builder validate(boolean val) {
            this.params.setValidate(val);
            return this;
        }

        public Builder usageCount(KeyCount count) {
            // ONECE maps to 0 and TWICE to 1; a null count throws NullPointerException from the
            // switch.
            switch (count) {
                case ONECE: this.params.setUsageCount((byte) 0); break;
                case TWICE: this.params.setUsageCount((byte) 1); break;
                default: this.params.setUsageCount((byte) 0); break;
            }
            return this;
        }

        public Builder cryptoMode(CryptoMode mode) {
            // Each mode is stored as its own number, MODE_ZERO as 0 up to MODE_FOUR as 4; a null
            // mode throws NullPointerException.
            switch (mode) {
                case MODE_ZERO:  this.params.setCryptoMode((byte) 0); break;
                case MODE_ONE:   this.params.setCryptoMode((byte) 1); break;
                case MODE_TWO:   this.params.setCryptoMode((byte) 2); break;
                case MODE_THREE: this.params.setCryptoMode((byte) 3); break;
                case MODE_FOUR:  this.params.setCryptoMode((byte) 4); break;
                default:         this.params.setCryptoMode((byte) 1); break;
            }
            return this;
        }

        public DukptConfig build() {
            // The builder's own KeyParams is handed over. Builder calls made after build() still
            // change the built config.
            return new DukptConfig(this.params);
        }
    }

    private DukptConfig(KeyParams params) {
        this.keyParams = params;
    }

    public static Builder builder(String keyId) {
        return new Builder().keyId(keyId);
    }

    /**
     * Set from the builder and replaceable through setKeyParams, which stores the given object,
     * null included.
     */
    private KeyParams keyParams;

    public KeyParams getKeyParams() {
        return keyParams;
    }

    public void setKeyParams(KeyParams keyParams) {
        this.keyParams = keyParams;
    }
}
