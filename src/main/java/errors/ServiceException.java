package errors;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkServiceException;

/** A host message whose MAC cannot be computed or does not match. */
public class ServiceException extends SdkServiceException {

    public ServiceException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ServiceException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message);
        initCause(cause);
    }
}
