/*
 * Builds a refund request and converts it to an EcrCommand carrying amount, currency, operation
 * code, the original transaction reference, merchant id and token. A builder from newBuilder
 * collects the values, and build passes it to the protected constructor. The constructor has
 * CashboxRequest copy the merchant id and error fields before copying the refund fields. If
 * setOperationCode was never called, the REFUND entity value is used. Every refund field except
 * the operation code has a setter, so a built request can still be altered before toCommand is
 * called.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

/**
 * Refund request. The original transaction is named by trxNumber, which goes out as the rrn field.
 * CashboxVoidRequest sends its field of the same name as receiptNum instead.
 */
public class CashboxRefundRequest extends CashboxRequest {
    private int operationCode;
    /**
     * Boxed, so an unset amount stays null rather than 0; the value reaches the command unchanged,
     * with no scaling here.
     */
    private Long amount;
    private Integer currency;
    private String trxNumber;
    private String token;

    private static int defaultOperationCode() {
        return AriaEntityType.REFUND.getValue();
    }

    protected CashboxRefundRequest(final RefundRequestBuilder<?, ?> b) {
        super(b);
        // Uses the flag so that setOperationCode(0) keeps 0, and only a builder that never had the
        // setter called gets the REFUND default.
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

    public static RefundRequestBuilder<?, ?> newBuilder() {
        return new RefundRequestBuilderImpl();
    }

    @Override
    public EcrCommand toCommand() {
        // Fields are copied one to one, so nulls for amount, currency, trxNumber or token reach
        // the command builder unchanged; the token goes out as trn.
        return EcrCommand.builder()
                .setAmount(this.getAmount())
                .setCurrency(this.getCurrency())
                .setOperation(this.getOperationCode())
                .setRrn(this.getTrxNumber())
                .setMerchantId(this.getMerchantId())
                .setTrn(this.getToken())
                .build();
    }

    @Override
    public String toString() {
        // Lists only the refund fields, not merchantId or the error state from the base class.
        return "RefundRequest(operationCode=" + this.getOperationCode() + ", amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", trxNumber=" + this.getTrxNumber() + ", token=" + this.getToken() + ")";
    }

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
     * The recursive B parameter makes each setter return the concrete builder, so refund setters
     * and inherited base setters can be chained in any order.
     */
    public abstract static class RefundRequestBuilder<C extends CashboxRefundRequest, B extends RefundRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        private boolean operationCodeSet;
        private int operationCode;
        private Long amount;
        private Integer currency;
        private String trxNumber;
        private String token;

        public RefundRequestBuilder() {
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
            // operationCode$value is the builder's raw field, which is 0 before setOperationCode,
            // not the REFUND default that build would apply.
            return "RefundRequest.RefundRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ", amount=" + this.amount + ", currency=" + this.currency + ", trxNumber=" + this.trxNumber + ", token=" + this.token + ")";
        }
    }

    /**
     * self returns this, and build wraps the current builder state in a new request; calling build
     * twice gives two separate request objects with the same field values.
     */
    private static final class RefundRequestBuilderImpl extends RefundRequestBuilder<CashboxRefundRequest, RefundRequestBuilderImpl> {
        private RefundRequestBuilderImpl() {
        }

        @Override
        protected RefundRequestBuilderImpl self() {
            return this;
        }

        @Override
        public CashboxRefundRequest build() {
            return new CashboxRefundRequest(this);
        }
    }
}
