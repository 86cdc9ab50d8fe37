/*
 * Builds a card-read request whose EcrCommand runs a list of local-logic commands. The builder
 * from newBuilder collects the command list and an optional operation code, and build passes it to
 * the protected constructor. That constructor copies the base fields via CashboxRequest and
 * defaults the operation code to the READ_CARD_BANK entity value. toCommand uses neither the
 * request's operation code nor its merchant id, so those values appear only in the getters and
 * toString.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.entities.AriaEntityType;

import java.util.List;

public class ReadCardBankRequest extends CashboxRequest {
    private int operationCode;
    /**
     * Holds the same list object given to the builder, not a copy, so later changes to that list
     * show up in the request.
     */
    private List<String> commandsOfLocalLogic;

    private static int defaultOperationCode() {
        return AriaEntityType.READ_CARD_BANK.getValue();
    }

    protected ReadCardBankRequest(final ReadCardBankRequestBuilder<?, ?> b) {
        super(b);
        // An explicit code, even 0, is kept, and READ_CARD_BANK applies only when the flag is
        // unset.
        if (b.operationCodeSet) {
            this.operationCode = b.operationCode;
        } else {
            this.operationCode = defaultOperationCode();
        }

        this.commandsOfLocalLogic = b.commandsOfLocalLogic;
    }

    public static ReadCardBankRequestBuilder<?, ?> newBuilder() {
        return new ReadCardBankRequestBuilderImpl();
    }

    @Override
    public EcrCommand toCommand() {
        // The card read runs as local logic with zero amount, currency and operation
        return EcrCommand.builder()
                .setAmount(0L)
                .setCurrency(0)
                .setOperation(0)
                .setLocalLogic(true)
                .setCommandsOfLocalLogic(this.getCommandsOfLocalLogic())
                .build();
    }

    @Override
    public String toString() {
        // The list is printed through its own toString, and a null list appears as "null".
        return "ReadCardBankRequest(operationCode=" + this.getOperationCode() + ", commandsOfLocalLogic=" + this.getCommandsOfLocalLogic() + ")";
    }

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    public List<String> getCommandsOfLocalLogic() {
        return this.commandsOfLocalLogic;
    }

    public void setCommandsOfLocalLogic(final List<String> commandsOfLocalLogic) {
        this.commandsOfLocalLogic = commandsOfLocalLogic;
    }

    /**
     * Self-typed generics keep setCommandsOfLocalLogic chainable after inherited base setters.
     */
    public abstract static class ReadCardBankRequestBuilder<C extends ReadCardBankRequest, B extends ReadCardBankRequestBuilder<C, B>> extends RequestBuilder<C, B> {
        private boolean operationCodeSet;
        private int operationCode;
        private List<String> commandsOfLocalLogic;

        public ReadCardBankRequestBuilder() {
        }

        public B setOperationCode(final int operationCode) {
            this.operationCode = operationCode;
            this.operationCodeSet = true;
            return this.self();
        }

        public B setCommandsOfLocalLogic(final List<String> commandsOfLocalLogic) {
            this.commandsOfLocalLogic = commandsOfLocalLogic;
            return this.self();
        }

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            return "ReadCardBankRequest.ReadCardBankRequestBuilder(super=" + super.toString() + ", operationCode$value=" + this.operationCode + ", commandsOfLocalLogic=" + this.commandsOfLocalLogic + ")";
        }
    }

    /**
     * self returns this, and build creates a new request that shares the builder's current list
     * reference.
     */
    private static final class ReadCardBankRequestBuilderImpl extends ReadCardBankRequestBuilder<ReadCardBankRequest, ReadCardBankRequestBuilderImpl> {
        private ReadCardBankRequestBuilderImpl() {
        }

        @Override
        protected ReadCardBankRequestBuilderImpl self() {
            return this;
        }

        @Override
        public ReadCardBankRequest build() {
            return new ReadCardBankRequest(this);
        }
    }
}
