/*
 * Describes a void to be run through the cashbox logic and turns it into the EcrCommand sent to
 * the host. Instances come only from newBuilder: the builder collects the fields and passes itself
 * to the protected constructor. The self-typed generics let subclasses add their own builders
 * while the setters keep returning the subclass type. Unless set, the operation code defaults to
 * the VOID entity's value, and toCommand copies each field into the command.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

public class CashboxVoidRequest extends CashboxRequest {
    private int operationCode;
    private Long amount;
    private Integer currency;
    /**
     * Sent as receiptNum, not as rrn like CashboxRefundRequest. Swapping the two request types changes
     * which command field holds the number.
     */
    private String trxNumber;
    private String token;

    /**
     * This fallback is used only when setOperationCode was never called on the builder.
     */
    private static int defaultOperationCode() {
        return AriaEntityType.VOID.getValue();
    }

    protected CashboxVoidRequest(final VoidRequestBuilder<?, ?> b) {
        super(b);
        // The flag decides, not the value: setOperationCode(0) keeps 0, while a builder that never
        // set a code gets the VOID code.
        if (b.operationCodeSet) {
            this.operationCode = b.operationCode;
        } else {
            this.operationCode = defaultOperationCode();
        }

        this.amount = b.amount;
        this.currency = b.currency;
        this.trxNumber = b.trxNumber;
        this.token = b.token;
    }

    public static VoidRequestBuilder<?, ?> newBuilder() {
        return new VoidRequestBuilderImpl();
    }

    /**
     * Fields left null in the request reach the command builder as null. trxNumber goes to
     * receiptNum and the token goes to trn.
     */
    @Override
    public EcrCommand toCommand() {
        return EcrCommand.builder()
                .setAmount(this.getAmount())
                .setCurrency(this.getCurrency())
                .setOperation(this.getOperationCode())
                .setReceiptNum(this.getTrxNumber())
                .setMerchantId(this.getMerchantId())
                .setTrn(this.getToken())
                .build();
    }

    @Override
    public String toString() {
        return "VoidRequest(operationCode=" + this.getOperationCode() + ", amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", trxNumber=" + this.getTrxNumber() + ", token=" + this.getToken() + ")";
    }

    /**
     * The operation code has no setter, so it is fixed once the request is built. The amount,
     * currency, trxNumber and token can still change after build.
     */
    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    public Long getAmount() {
        return this.amount;
    }

    public Integer getCurrency() {
        return this.currency;
    }

    public String getTrxNumber() {
        return this.trxNumber;
    }

    public String getToken() {
        return this.token;
    }

    public void setAmount(final Long amount) {
        this.amount = amount;
    }

    public void setCurrency(final Integer currency) {
        this.currency = currency;
    }

    public void setTrxNumber(final String trxNumber) {
        this.trxNumber = trxNumber;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * B is the concrete builder type each setter returns, so chained calls keep the subclass's own
     * methods. C is the request type that build produces.
     */
    public abstract static class VoidRequestBuilder<C extends CashboxVoidRequest, B extends VoidRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        /**
         * Records whether setOperationCode ran, because an int field cannot tell an explicit 0
         * from a value that was never set.
         */
        private boolean operationCodeSet;
        private int operationCode;
        private Long amount;
        private Integer currency;
        private String trxNumber;
        private String token;

        public VoidRequestBuilder() {
        }

        public B setOperationCode(final int operationCode) {
            this.operationCode = operationCode;
            this.operationCodeSet = true;
            return this.self();
        }

        public B setAmount(final Long amount) {
            this.amount = amount;
            return this.self();
        }

        public B setCurrency(final Integer currency) {
            this.currency = currency;
            return this.self();
        }

        public B setTrxNumber(final String trxNumber) {
            this.trxNumber = trxNumber;
            return this.self();
        }

        public B setToken(final String token) {
            this.token = token;
            return this.self();
        }

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            return "VoidRequest.VoidRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ", amount=" + this.amount + ", currency=" + this.currency + ", trxNumber=" + this.trxNumber + ", token=" + this.token + ")";
        }
    }

    /**
     * This is the builder that newBuilder hands out. Each build call makes a new request from the
     * builder's current values, so one builder can produce several requests.
     */
    private static final class VoidRequestBuilderImpl extends VoidRequestBuilder<CashboxVoidRequest, VoidRequestBuilderImpl> {
        private VoidRequestBuilderImpl() {
        }

        @Override
        protected VoidRequestBuilderImpl self() {
            return this;
        }

        @Override
        public CashboxVoidRequest build() {
            return new CashboxVoidRequest(this);
        }
    }
}
