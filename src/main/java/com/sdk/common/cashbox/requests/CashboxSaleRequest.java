/*
 * Builds a sale request and converts it to an EcrCommand with amount, currency, operation code,
 * merchant id, and token as trn. The builder from newBuilder collects the values, and build passes
 * it to the protected constructor. The constructor runs the CashboxRequest constructor for the
 * shared fields and then copies the sale fields. When setOperationCode was not called, the SALE
 * entity value is used. Amount, currency and token can be changed on the built request, but the
 * operation code cannot.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

public class CashboxSaleRequest extends CashboxRequest {
    private int operationCode;
    /**
     * Boxed, so it stays null when the builder never set it; toCommand forwards it without scaling
     * or checks.
     */
    private Long amount;
    private Integer currency;
    private String token;

    private static int defaultOperationCode() {
        return AriaEntityType.SALE.getValue();
    }

    protected CashboxSaleRequest(final SaleRequestBuilder<?, ?> b) {
        super(b);
        // Only the operationCodeSet flag triggers the SALE default, so an explicit
        // setOperationCode(0) is kept as 0.
        if (b.operationCodeSet) {
            this.operationCode = b.operationCode;
        } else {
            this.operationCode = defaultOperationCode();
        }

        this.amount = b.amount;
        this.currency = b.currency;
        this.token = b.token;
    }

    public static SaleRequestBuilder<?, ?> newBuilder() {
        return new SaleRequestBuilderImpl();
    }

    @Override
    public EcrCommand toCommand() {
        // Each getter value goes to the command as is, including nulls, and no validation of
        // amount or currency happens here.
        return EcrCommand.builder()
                .setAmount(this.getAmount())
                .setCurrency(this.getCurrency())
                .setOperation(this.getOperationCode())
                .setMerchantId(this.getMerchantId())
                .setTrn(this.getToken())
                .build();
    }

    @Override
    public String toString() {
        return "SaleRequest(operationCode=" + this.getOperationCode() + ", amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", token=" + this.getToken() + ")";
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

    public String getToken() {
        return this.token;
    }

    public void setAmount(final Long amount) {
        this.amount = amount;
    }

    public void setCurrency(final Integer currency) {
        this.currency = currency;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * B is the concrete builder, which lets sale setters and inherited ones like setMerchantId
     * chain in any order.
     */
    public abstract static class SaleRequestBuilder<C extends CashboxSaleRequest, B extends SaleRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        private boolean operationCodeSet;
        private int operationCode;
        private Long amount;
        private Integer currency;
        private String token;

        public SaleRequestBuilder() {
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
            // Shows the raw builder field, which is 0 before setOperationCode, not the SALE
            // default that build applies.
            return "SaleRequest.SaleRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ", amount=" + this.amount + ", currency=" + this.currency + ", token=" + this.token + ")";
        }
    }

    /**
     * self returns this, and each build creates a separate request from the builder's current
     * fields, so one builder can be reused.
     */
    private static final class SaleRequestBuilderImpl extends SaleRequestBuilder<CashboxSaleRequest, SaleRequestBuilderImpl> {
        private SaleRequestBuilderImpl() {
        }

        @Override
        protected SaleRequestBuilderImpl self() {
            return this;
        }

        @Override
        public CashboxSaleRequest build() {
            return new CashboxSaleRequest(this);
        }
    }
}
