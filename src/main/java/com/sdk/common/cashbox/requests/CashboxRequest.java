/*
 * Base of all cashbox requests: it holds the merchant id and an error flag with its description,
 * and declares toCommand and getOperationCode for each request type to supply. Subclass
 * constructors call this constructor with their builder, so the shared fields are copied before
 * the subclass fields. RequestBuilder supplies the matching chained setters and leaves self and
 * build to the concrete builders.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

public abstract class CashboxRequest {
    protected String errorDescription;
    protected String merchantId;
    protected boolean error;

    /**
     * Copies the three shared builder fields, and runs first in every subclass constructor through
     * super(b).
     */
    protected CashboxRequest(final RequestBuilder<?, ?> b) {
        this.errorDescription = b.errorDescription;
        this.merchantId = b.merchantId;
        this.error = b.error;
    }

    public abstract EcrCommand toCommand();

    public abstract int getOperationCode();

    public String getErrorDescription() {
        return this.errorDescription;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public boolean isError() {
        return this.error;
    }

    public void setErrorDescription(final String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
    }

    public void setError(final boolean error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Request(errorDescription=" + this.getErrorDescription() + ", merchantId=" + this.getMerchantId() + ", error=" + this.isError() + ")";
    }

    /**
     * B is the concrete builder type; setters return self() so chains started here continue with
     * subclass setters.
     */
    public abstract static class RequestBuilder<C extends CashboxRequest, B extends RequestBuilder<C, B>> {
        private String errorDescription;
        private String merchantId;
        private boolean error;

        public RequestBuilder() {
        }

        public B setErrorDescription(final String errorDescription) {
            this.errorDescription = errorDescription;
            return this.self();
        }

        public B setMerchantId(final String merchantId) {
            this.merchantId = merchantId;
            return this.self();
        }

        public B setError(final boolean error) {
            this.error = error;
            return this.self();
        }

        /**
         * Each concrete builder returns this, which gives the setters their subclass return type
         * without casts.
         */
        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "Request.RequestBuilder(errorDescription=" + this.errorDescription + ", merchantId=" + this.merchantId + ", error=" + this.error + ")";
        }
    }
}
