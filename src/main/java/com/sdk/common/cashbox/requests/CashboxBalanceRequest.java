/*
 * Builds a balance request and converts it to an EcrCommand carrying currency, operation code,
 * merchant id and token. newBuilder hands out a private concrete builder, and build passes that
 * builder to the protected constructor. The constructor lets CashboxRequest copy the shared fields
 * before copying its own. The operation code falls back to the BALANCE entity value unless
 * setOperationCode was called on the builder. Currency and token stay changeable through setters
 * after building, while the operation code has no setter.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

public class CashboxBalanceRequest extends CashboxRequest {
    private int operationCode;
    private Integer currency;
    private String token;

    private static int defaultOperationCode() {
        return AriaEntityType.BALANCE.getValue();
    }

    protected CashboxBalanceRequest(final BalanceRequestBuilder<?, ?> b) {
        super(b);
        // The flag, not the value, decides the fallback, so an explicit setOperationCode(0) keeps
        // 0 instead of being replaced by the BALANCE value.
        if (b.operationCodeSet) {
            this.operationCode = b.operationCode;
        } else {
            this.operationCode = defaultOperationCode();
        }

        this.currency = b.currency;
        this.token = b.token;
    }

    public static BalanceRequestBuilder<?, ?> newBuilder() {
        return new BalanceRequestBuilderImpl();
    }

    @Override
    public EcrCommand toCommand() {
        // The token is sent in the trn field, and a null currency or token is handed to the
        // command builder unchanged.
        return EcrCommand.builder()
                .setCurrency(this.getCurrency())
                .setOperation(this.getOperationCode())
                .setMerchantId(this.getMerchantId())
                .setTrn(this.getToken())
                .build();
    }

    @Override
    public String toString() {
        return "BalanceRequest(operationCode=" + this.getOperationCode() + ", currency=" + this.getCurrency() + ", token=" + this.getToken() + ")";
    }

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    public Integer getCurrency() {
        return this.currency;
    }

    public String getToken() {
        return this.token;
    }

    public void setCurrency(final Integer currency) {
        this.currency = currency;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * The self-typed B parameter lets setters inherited from RequestBuilder return the concrete
     * builder, so calls like setMerchantId(...).setToken(...) chain without casts.
     */
    public abstract static class BalanceRequestBuilder<C extends CashboxBalanceRequest, B extends BalanceRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        private boolean operationCodeSet;
        private int operationCode;
        private Integer currency;
        private String token;

        public BalanceRequestBuilder() {
        }

        public B setOperationCode(final int operationCode) {
            this.operationCode = operationCode;
            this.operationCodeSet = true;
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
            // Prints the raw builder field, so before setOperationCode it shows
            // operationCode$value=0 even though build would use the BALANCE default.
            return "BalanceRequest.BalanceRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ", currency=" + this.currency + ", token=" + this.token + ")";
        }
    }

    private static final class BalanceRequestBuilderImpl extends BalanceRequestBuilder<CashboxBalanceRequest, BalanceRequestBuilderImpl> {
        private BalanceRequestBuilderImpl() {
        }

        @Override
        protected BalanceRequestBuilderImpl self() {
            return this;
        }

        @Override
        public CashboxBalanceRequest build() {
            return new CashboxBalanceRequest(this);
        }
    }
}
