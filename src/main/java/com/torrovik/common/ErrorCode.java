package com.torrovik.common;

/**
 * An error as the terminal reports it: the module it comes from, its number in that module, and
 * code(), the text sent to the host ("0" is success).
 */
public interface ErrorCode {

    ModuleCode getModuleCode();

    int getValue();

    String code();

    /** The success code, "0". */
    static String success() {
        return Code.ERROR_OK.code();
    }

    enum Code implements ErrorCode {
        ERROR_OK(0),
        ERROR_PROCESSING(1),
        ERROR_USER_CANCELLED(2),
        ERROR_USER_TIMEOUT(3),
        ERROR_NO_SUPPORT(4),
        ERROR_INVALID_ARG(5),
        ERROR_ACTIVITY_IS_NULL(6),
        ERROR_EXECUTE_WRONG_END_TRX(7);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMON;
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
