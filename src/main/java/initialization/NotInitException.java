package initialization;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkServiceException;

/** A remote service is used before it was initialized. */
public class NotInitException extends SdkServiceException {

    public NotInitException() {
        super(ErrorCode.Code.ERROR_PROCESSING, "Service not initialized");
    }
}
