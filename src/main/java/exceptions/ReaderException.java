package exceptions;

import com.sdk.common.rkl.CadProtocol;
import com.torrovik.common.BaseException;

/** The CAD did not acknowledge a request. */
public class ReaderException extends BaseException {

    public ReaderException() {
        super(CadProtocol.CadErrorCode.CAD_MISSED_ACK);
    }
}
