package com.torrovik.asap.protocol;

/**
 * Protocol constants.
 *
 * Body field codes: 0 amount, 1 currency, 2 hostDateTime, 3 readType, 4 pan, 5 respCode,
 * 6 trxNumber/uniqTrxNumber, 7 extDeviceId, 8 merchantId, 9 trxStatus, 10 uuid,
 * 11 authCode/approvalCode, 12 refNumber (rrn), 13 extDeviceDateTime, 14 printData, 15 expDate,
 * 16 cardHolderName, 17 signVerify, 18 paymentSystem, 19 issuerName, 20 serverTrxId,
 * 21 acquiringBank, 22 invoiceNumber, 23 token, 24 origTrxNumber, 25 operationCode,
 * 26 commandMode, 27 panHash, 28 origInvoiceNumber, 29 success, 30 errorReason,
 * 31 errorMessage; 1002/1003 the INIT certificates and nonce, 2001 the AUTH session key,
 * 3001-3005 the host data exchange.
 */
public class API {
    // Wrapper layouts: synchronous or asynchronous exchange, V1 (code and data) or V2 fields
    public static final String VERSION_SYNC_FIELD_V1 = "SYNC_FIELD_V1";
    public static final String VERSION_ASNC_FIELD_V1 = "ASNC_FIELD_V1";
    public static final String VERSION_ASNC_FIELD_V2 = "ASNC_FIELD_V2";

    // Protocol version of this server
    public static final String PROTOCOL_VERSION = "0.2.6";

    // Operation codes (field 25)
    public static final int OP_SALE = 0x01;
    public static final int OP_VOID = 0x04;
    public static final int OP_BALANCE = 0x0D;
    public static final int OP_WAIT = 21;
    public static final int OP_REFUND = 0x1D;
    public static final int OP_CARD_DATA = 0x1E;
    public static final int OP_STATUS = 0x1F;
    public static final int OP_RECONCILIATION = 0x3B;
    public static final int OP_PAYMENT = 0x3D;
    public static final int OP_LOG = 0x65;
    public static final int OP_REPORT = 0x66;

    public static final int FIELD_OPERATION_CODE = 25;
    public static final int FIELD_CERTIFICATES = 1002;
    public static final int FIELD_NONCE = 1003;
    public static final int FIELD_SESSION_KEY = 2001;

    // TAIL error codes
    public static final int ERROR_OK = 0;
    public static final int ERROR_INIT_REQUIRED = 1;
    public static final int ERROR_AUTH_REQUIRED = 2;
    public static final int ERROR_EXCHANGE_REQUIRED = 3;
    public static final int ERROR_NO_EXCHANGE = 4;
    public static final int ERROR_BAD_REQUEST = 400;
}
