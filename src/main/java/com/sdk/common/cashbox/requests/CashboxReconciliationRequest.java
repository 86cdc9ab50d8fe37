/*
 * Builds a reconciliation request and maps it to an EcrCommand with operation code, merchant id,
 * ecr parameter and token as trn. Values flow from the builder returned by newBuilder into the
 * protected constructor, which runs the CashboxRequest constructor for the shared fields first.
 * The operation code defaults to the RECONCILIATION entity value when the builder never received
 * setOperationCode. Ecr parameter and token remain mutable on the built request, while the
 * operation code is fixed at construction.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

public class CashboxReconciliationRequest extends CashboxRequest {
    private int operationCode;
    /**
     * An Integer, so it is null when unset. CashboxReportRequest's int commandMode, by contrast,
     * defaults to 0.
     */
    private Integer ecrParam;
    private String token;

    private static int defaultOperationCode() {
        return AriaEntityType.RECONCILIATION.getValue();
    }

    protected CashboxReconciliationRequest(final ReconciliationRequestBuilder<?, ?> b) {
        super(b);
        // An explicit code, even 0, wins over the default, because only the operationCodeSet flag
        // triggers the RECONCILIATION fallback.
        if (b.operationCodeSet) {
            this.operationCode = b.operationCode;
        } else {
            this.operationCode = defaultOperationCode();
        }

        this.ecrParam = b.ecrParam;
        this.token = b.token;
    }

    public static ReconciliationRequestBuilder<?, ?> newBuilder() {
        return new ReconciliationRequestBuilderImpl();
    }

    @Override
    public EcrCommand toCommand() {
        // getEcrParam is passed through unchanged, so a request built without setEcrParam hands
        // null to the command builder.
        return EcrCommand.builder()
                .setOperation(this.getOperationCode())
                .setMerchantId(this.getMerchantId())
                .setEcrParam(this.getEcrParam())
                .setTrn(this.getToken())
                .build();
    }

    @Override
    public String toString() {
        // Base fields such as merchantId are left out of this string.
        return "ReconciliationRequest(operationCode=" + this.getOperationCode() + ", ecrParam=" + this.getEcrParam() + ", token=" + this.getToken() + ")";
    }

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    public Integer getEcrParam() {
        return this.ecrParam;
    }

    public String getToken() {
        return this.token;
    }

    public void setEcrParam(final Integer ecrParam) {
        this.ecrParam = ecrParam;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * The generic self type B keeps every setter, including those inherited from RequestBuilder,
     * returning the concrete builder for chaining.
     */
    public abstract static class ReconciliationRequestBuilder<C extends CashboxReconciliationRequest, B extends ReconciliationRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        private boolean operationCodeSet;
        private int operationCode;
        private Integer ecrParam;
        private String token;

        public ReconciliationRequestBuilder() {
        }

        public B setOperationCode(final int operationCode) {
            this.operationCode = operationCode;
            this.operationCodeSet = true;
            return this.self();
        }

        public B setEcrParam(final Integer ecrParam) {
            this.ecrParam = ecrParam;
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
            return "ReconciliationRequest.ReconciliationRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ", ecrParam=" + this.ecrParam + ", token=" + this.token + ")";
        }
    }

    /**
     * The sole concrete builder: self returns this, and each build call makes a new request from
     * whatever the fields hold at that moment.
     */
    private static final class ReconciliationRequestBuilderImpl extends ReconciliationRequestBuilder<CashboxReconciliationRequest, ReconciliationRequestBuilderImpl> {
        private ReconciliationRequestBuilderImpl() {
        }

        @Override
        protected ReconciliationRequestBuilderImpl self() {
            return this;
        }

        @Override
        public CashboxReconciliationRequest build() {
            return new CashboxReconciliationRequest(this);
        }
    }
}
