package connection;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkServiceException;

/** The host cannot be reached after the allowed attempts. */
public class ConnectionException extends SdkServiceException {

    public ConnectionException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
