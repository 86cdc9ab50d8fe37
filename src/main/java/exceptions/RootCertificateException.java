package exceptions;

import com.sdk.common.rkl.RklErrorCode;
import com.torrovik.common.BaseException;

/** The root certificate is missing from the store or cannot be read. */
public class RootCertificateException extends BaseException {

    public RootCertificateException() {
        super(RklErrorCode.ERROR_READ_CA_CERT, "Root certificate is missing");
    }
}
