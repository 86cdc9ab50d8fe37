package exceptions;

import com.sdk.common.rkl.RklErrorCode;
import com.torrovik.common.BaseException;

/** The CAD certificate is missing from the store or cannot be read. */
public class CadCertificateException extends BaseException {

    public CadCertificateException() {
        super(RklErrorCode.ERROR_READ_CERT, "CAD certificate is missing");
    }
}
