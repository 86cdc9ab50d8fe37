package codes;

import com.torrovik.common.ModuleCode;

/** Errors of remote calls (network, TLS, HTTP) and of the screen resources. */
public enum ErrorCode implements com.torrovik.common.ErrorCode {
    NETWORK(100),
    CONNECTION(101),
    SOCKET_TIMEOUT(102),
    SOCKET(103),
    ROUTE(104),
    RUNTIME(105),
    UNKNOWN_HOST(106),
    SSL_PEER_UNVERIFIED(107),
    SSL_HANDSHAKE(108),
    SSL_PROTOCOL(109),
    SSL(110),
    UNKNOWN_SERVICE(111),
    CONNECTION_SHUTDOWN(112),
    JSON_SYNTAX(113),
    ARIA_INCORRECT_MAC(114),
    CONNECTION_TYPE_UNAVAILABLE(115),
    EMPTY_RESPONSE(116),
    HTTP_ERROR(117),
    ERROR_FONT_NOT_FOUND(200);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_COMMON;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String code() {
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
