package errors;

import com.torrovik.common.BaseException;
import com.torrovik.common.ErrorCode;

/** A processing failure after which the terminal must not initialize again. */
public class NoReinitException extends BaseException {

    public NoReinitException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
