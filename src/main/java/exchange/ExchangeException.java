package exchange;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkServiceException;

/** An exchange with the Aria host over the terminal service failed. */
public class ExchangeException extends SdkServiceException {

    public ExchangeException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
