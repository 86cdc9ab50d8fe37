/*
 * Builds a data-list request whose EcrCommand carries only the operation code and merchant id. A
 * builder from newBuilder collects the base fields and an optional operation code. build passes it
 * to the protected constructor, which falls back to the DATA_LIST entity value when
 * setOperationCode was never called. The operation code has no setter on the request, so it is
 * fixed once built.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

public class ListDataRequest extends CashboxRequest {
    public static final int CODE_201 = 201;
    public static final int CODE_202 = 202;
    public static final int CODE_203 = 203;
    private int operationCode;

    private static int defaultOperationCode() {
        return AriaEntityType.DATA_LIST.getValue();
    }

    protected ListDataRequest(final ListDataRequestBuilder<?, ?> b) {
        super(b);
        // Keyed on the flag, so setOperationCode(0) keeps 0, while no call yields DATA_LIST.
        if (b.operationCodeSet) {
            this.operationCode = b.operationCode;
        } else {
            this.operationCode = defaultOperationCode();
        }

    }

    public static ListDataRequestBuilder<?, ?> newBuilder() {
        return new ListDataRequestBuilderImpl();
    }

    @Override
    public EcrCommand toCommand() {
        // Only the operation code and merchant id are set, because the request holds no token or
        // other payload.
        return EcrCommand.builder()
                .setOperation(this.getOperationCode())
                .setMerchantId(this.getMerchantId())
                .build();
    }

    @Override
    public String toString() {
        return "ListDataRequest(operationCode=" + this.getOperationCode() + ")";
    }

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    /**
     * Self-typed builder, so the base setters and setOperationCode chain with the concrete type.
     */
    public abstract static class ListDataRequestBuilder<C extends ListDataRequest, B extends ListDataRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        private boolean operationCodeSet;
        private int operationCode;

        public ListDataRequestBuilder() {
        }

        public B setOperationCode(final int operationCode) {
            this.operationCode = operationCode;
            this.operationCodeSet = true;
            return this.self();
        }

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            // operationCode$value is the raw builder field: it is 0 before setOperationCode, even
            // though build would then use DATA_LIST.
            return "ListDataRequest.ListDataRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ")";
        }
    }

    private static final class ListDataRequestBuilderImpl extends ListDataRequestBuilder<ListDataRequest, ListDataRequestBuilderImpl> {
        private ListDataRequestBuilderImpl() {
        }

        @Override
        protected ListDataRequestBuilderImpl self() {
            return this;
        }

        @Override
        public ListDataRequest build() {
            return new ListDataRequest(this);
        }
    }
}
