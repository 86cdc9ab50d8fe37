/*
 * Method names that incoming request JSON carries in its method field; RequestDeserializer uses
 * them as keys to choose the request class. Values are matched exactly and case-sensitively, so
 * each string must equal what the sender puts in that field.
 */
package com.sdk.common.cashbox.privat;

public class RequestMethods {

    public static final String PING_DEVICE = "PingDevice";
    /**
     * ServiceMessage is the only method that is split further: RequestDeserializer may prefix
     * "SYSTEM_" to it depending on params.msgType, so this value also forms part of that second
     * key.
     */
    public static final String SERVICE_MESSAGE = "ServiceMessage";
    public static final String PURCHASE = "Purchase";
    public static final String REFUND = "Refund";
    public static final String WITHDRAWAL = "Withdrawal";
    /**
     * WithdrawalPartly maps to the same WithdrawalRequest class as Withdrawal.
     */
    public static final String WITHDRAWAL_PARTLY = "WithdrawalPartly";
    public static final String CHECK_CONNECTION = "CheckConnection";
    public static final String GET_BALANCE = "GetBalance";
    public static final String VERIFY = "Verify";
    public static final String GET_TERMINAL_INFO = "GetTerminalInfo";
    public static final String SERVICE_GENERIC = "ServiceGeneric";
    public static final String PRINT_HTML = "PrintHTML";
    public static final String VERIFY_COPY = "VerifyCopy";
    /**
     * ReadCardBank and ReadCardDiscount both map to ReadCardRequest.
     */
    public static final String READ_CARD_BANK = "ReadCardBank";
    public static final String READ_CARD_DISCOUNT = "ReadCardDiscount";
    /**
     * The service constants from here through SERVICE_REF_PBI_PRIVATE_REQUEST use the simple name
     * of their mapped class as the value; for example, "ServicePbPPrivateRequest" selects
     * ServicePbPPrivateRequest.
     */
    public static final String SERVICE_PBP_PRIVATE_REQUEST = "ServicePbPPrivateRequest";
    public static final String SERVICE_PBP_PERIOD_PRIVATE_REQUEST = "ServicePbPperiodPrivateRequest";
    public static final String SERVICE_PBI_ACT_PRIVATE_REQUEST = "ServicePbIActPrivateRequest";
    public static final String SERVICE_INSTANT_PBI_PRIVATE_REQUEST = "ServiceInstantPbIPrivateRequest";
    public static final String SERVICE_REF_PBI_ACT_PRIVATE_REQUEST = "ServiceRefPbIActPrivateRequest";
    public static final String SERVICE_PARTLY_REF_PBP_PRIVATE_REQUEST = "ServicePartlyRefPbPPrivateRequest";
    public static final String SERVICE_PARTLY_REF_PBP_PERIOD_PRIVATE_REQUEST = "ServicePartlyRefPbPperiodPrivateRequest";
    public static final String SERVICE_PARTLY_REF_PBI_PRIVATE_REQUEST = "ServicePartlyRefPbIPrivateRequest";
    public static final String SERVICE_REF_PBP_PRIVATE_REQUEST = "ServiceRefPbPPrivateRequest";
    public static final String SERVICE_REF_PBP_PERIOD_PRIVATE_REQUEST = "ServiceRefPbPperiodPrivateRequest";
    public static final String SERVICE_REF_PBI_PRIVATE_REQUEST = "ServiceRefPbIPrivateRequest";
    public static final String AUDIT = "Audit";
}
