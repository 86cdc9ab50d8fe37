package emvcallback;

/**
 * Stand-in for the EMV kernel's cardholder certificate check request (libpboc callback data, not
 * available here). The stand-in kernel asks for no such check.
 */
public class CertInfo {

    public String getCert() {
        return null;
    }

    public String getCertResult() {
        return null;
    }
}
