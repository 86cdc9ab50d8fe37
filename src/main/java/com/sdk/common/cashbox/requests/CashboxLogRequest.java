/*
 * Builds a log request whose EcrCommand carries only the operation code, the token as trn, and the
 * merchant id. The caller gets a builder from newBuilder, sets fields, and build hands the builder
 * to the protected constructor. That constructor copies the base fields through CashboxRequest and
 * then its own. Without a setOperationCode call, the code comes from the LOG entity type.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

public class CashboxLogRequest extends CashboxRequest {
    private int operationCode;
    private String token;

    private static int defaultOperationCode() {
        return AriaEntityType.LOG.getValue();
    }

    protected CashboxLogRequest(final LogRequestBuilder<?, ?> b) {
        super(b);
        // Checking operationCodeSet rather than the int lets an explicit 0 survive, while an unset
        // builder yields the LOG value.
        if (b.operationCodeSet) {
            this.operationCode = b.operationCode;
        } else {
            this.operationCode = defaultOperationCode();
        }

        this.token = b.token;
    }

    public static LogRequestBuilder<?, ?> newBuilder() {
        return new LogRequestBuilderImpl();
    }

    @Override
    public EcrCommand toCommand() {
        // No amount or currency is set on the command for a log request.
        return EcrCommand.builder()
                .setOperation(this.getOperationCode())
                .setTrn(this.getToken())
                .setMerchantId(this.getMerchantId())
                .build();
    }

    @Override
    public String toString() {
        return "LogRequest(operationCode=" + this.getOperationCode() + ", token=" + this.getToken() + ")";
    }

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * Setters return self() so chains keep the concrete builder type, including setters inherited
     * from RequestBuilder.
     */
    public abstract static class LogRequestBuilder<C extends CashboxLogRequest, B extends LogRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        private boolean operationCodeSet;
        private int operationCode;
        private String token;

        public LogRequestBuilder() {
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

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            // operationCode$value shows the builder's own field, which stays 0 until
            // setOperationCode is called, not the default that build would apply.
            return "LogRequest.LogRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ", token=" + this.token + ")";
        }
    }

    private static final class LogRequestBuilderImpl extends LogRequestBuilder<CashboxLogRequest, LogRequestBuilderImpl> {
        private LogRequestBuilderImpl() {
        }

        @Override
        protected LogRequestBuilderImpl self() {
            return this;
        }

        @Override
        public CashboxLogRequest build() {
            return new CashboxLogRequest(this);
        }
    }
}
