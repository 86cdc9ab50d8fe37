package exchange;

import com.torrovik.common.ErrorCode;

import connection.ConnectionException;

/**
 * An exchange with the Aria host over the terminal service failed: to the message loop the host
 * is not reachable.
 */
public class ExchangeException extends ConnectionException {

    public ExchangeException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
