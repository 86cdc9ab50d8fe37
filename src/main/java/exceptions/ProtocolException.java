package exceptions;

import com.sdk.common.rkl.CadProtocol;
import com.torrovik.common.BaseException;

/** A CAD response frame is malformed. */
public class ProtocolException extends BaseException {

    public ProtocolException() {
        super(CadProtocol.CadErrorCode.CAD_FRAME_ERROR);
    }
}
