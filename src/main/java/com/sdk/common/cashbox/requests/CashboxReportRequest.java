/*
 * Builds a report request and converts it to an EcrCommand with operation code, merchant id, token
 * as trn, and the command mode as the ecr parameter. newBuilder returns the private concrete
 * builder, and build hands it to the protected constructor. The constructor copies the base fields
 * via CashboxRequest and then the token and command mode. The operation code defaults to the
 * REPORT entity value unless setOperationCode was called.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

public class CashboxReportRequest extends CashboxRequest {
    private int operationCode;
    private String token;
    /**
     * A primitive, so a builder that never calls setCommandMode produces 0, and toCommand always
     * supplies a number for the ecr parameter.
     */
    private int commandMode;

    private static int defaultOperationCode() {
        return AriaEntityType.REPORT.getValue();
    }

    protected CashboxReportRequest(final ReportRequestBuilder<?, ?> b) {
        super(b);
        // The fallback is keyed on the flag: setOperationCode(0) yields 0, while no call yields
        // the REPORT value.
        if (b.operationCodeSet) {
            this.operationCode = b.operationCode;
        } else {
            this.operationCode = defaultOperationCode();
        }

        this.token = b.token;
        this.commandMode = b.commandMode;
    }

    public static ReportRequestBuilder<?, ?> newBuilder() {
        return new ReportRequestBuilderImpl();
    }

    @Override
    public EcrCommand toCommand() {
        // The command mode is sent in the ecr parameter slot, and no amount or currency is set.
        return EcrCommand.builder()
                .setOperation(this.getOperationCode())
                .setMerchantId(this.getMerchantId())
                .setTrn(this.getToken())
                .setEcrParam(this.getCommandMode())
                .build();
    }

    @Override
    public String toString() {
        return "ReportRequest(operationCode=" + this.getOperationCode() + ", token=" + this.getToken() + ", commandMode=" + this.getCommandMode() + ")";
    }

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    public String getToken() {
        return this.token;
    }

    public int getCommandMode() {
        return this.commandMode;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setCommandMode(final int commandMode) {
        this.commandMode = commandMode;
    }

    /**
     * Self-typed generics let inherited base setters such as setMerchantId return this builder
     * type, so setCommandMode can follow in the same chain.
     */
    public abstract static class ReportRequestBuilder<C extends CashboxReportRequest, B extends ReportRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        private boolean operationCodeSet;
        private int operationCode;
        private String token;
        private int commandMode;

        public ReportRequestBuilder() {
        }

        public B setOperationCode(final int operationCode) {
            this.operationCode = operationCode;
            this.operationCodeSet = true;
            return this.self();
        }

        public B setToken(final String token) {
            this.token = token;
            return this.self();
        }

        public B setCommandMode(final int commandMode) {
            this.commandMode = commandMode;
            return this.self();
        }

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            // Prints the builder's raw operation code, which is 0 until setOperationCode runs,
            // rather than the REPORT default.
            return "ReportRequest.ReportRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ", token=" + this.token + ", commandMode=" + this.commandMode + ")";
        }
    }

    private static final class ReportRequestBuilderImpl extends ReportRequestBuilder<CashboxReportRequest, ReportRequestBuilderImpl> {
        private ReportRequestBuilderImpl() {
        }

        @Override
        protected ReportRequestBuilderImpl self() {
            return this;
        }

        @Override
        public CashboxReportRequest build() {
            return new CashboxReportRequest(this);
        }
    }
}
