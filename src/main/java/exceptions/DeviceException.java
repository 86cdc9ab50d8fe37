package exceptions;

import com.sdk.common.rkl.CadProtocol;
import com.torrovik.common.BaseException;

/** The CAD sent no response frame. */
public class DeviceException extends BaseException {

    public DeviceException() {
        super(CadProtocol.CadErrorCode.CAD_MISSED_STX);
    }
}
