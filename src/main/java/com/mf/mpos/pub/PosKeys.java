package com.mf.mpos.pub;

public class PosKeys {

    /**
     * Reader parameters kept by DeviceParamStore; checkKey and getKeyValue index it by position.
     */
    public enum Type {
        TERMINAL_ID, MERCHANT_ID, BATCH_NO, FLOW_NO, DEVICE_SN
    }
}
