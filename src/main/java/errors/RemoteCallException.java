package errors;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkServiceException;

/** A remote service call failed; the code tells how (see codes.ErrorCode). */
public class RemoteCallException extends SdkServiceException {

    public RemoteCallException(ErrorCode errorCode) {
        super(errorCode);
    }

    public RemoteCallException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
