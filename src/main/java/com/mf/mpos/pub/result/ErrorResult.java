package com.mf.mpos.pub.result;

/**
 * All three fields start null until the setters run.
 */
public class ErrorResult extends BaseResult {
    private ErrorCode errorCode;
    private String errorText;
    private String detail;

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public enum ErrorCode {
        SUCCESS((byte) 0x01),//成功
        FAIL((byte) 0x02),//失败
        CARD_LOCK((byte) 0x03),//锁卡
        APP_LOCK((byte) 0x04),//应用锁定
        ;

        private byte value;

        ErrorCode(byte value) {
            this.value = value;
        }

        /**
         * Any byte not listed, including 0x01 and 0x00, maps to SUCCESS. So toEnum(x.toByte())
         * returns x for every constant.
         */
        public static ErrorCode toEnum(byte b) {
            switch (b) {
                case (byte) 0x02:
                    return FAIL;
                case (byte) 0x03:
                    return CARD_LOCK;
                case (byte) 0x04:
                    return APP_LOCK;
                default:
                    return SUCCESS;
            }
        }

        public byte toByte() {
            return value;
        }
    }

}
