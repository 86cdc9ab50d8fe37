/*
 * Typed response for an agreement operation. AgreementParams holds six string fields that Gson
 * maps to JSON keys of the same names, and AgreementParamsBuilder fills them in place. The builder
 * is an inner class bound to the params object it was created from: newBuilder() makes a fresh
 * params, each with* call writes straight into it, and build() hands back that same object. The
 * response class fixes the params type of ParameterizedPrivateResponse to AgreementParams.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.ParamsBase;

public class AgreementPrivateResponse extends ParameterizedPrivateResponse<AgreementPrivateResponse.AgreementParams> {
    /**
     * Creates an empty response; what its params hold at this point depends on the base class.
     */
    public AgreementPrivateResponse() {
    }

    /**
     * Takes a raw PrivateResponse, so a response with any params type is accepted here, and the
     * compiler only warns about the unchecked conversion to the base constructor's
     * PrivateResponse<ParamsBase> parameter.
     */
    public AgreementPrivateResponse(PrivateResponse privateResponse) {
        super(privateResponse);
    }


    public static class AgreementParams extends ParamsBase {
        /**
         * Non-static inner class, so each builder is tied to one AgreementParams instance and must
         * be created through an instance, as newBuilder does, rather than with a plain new.
         */
        public class AgreementParamsBuilder{
            final AgreementParams params;
            public AgreementParamsBuilder(){
                // Keeps the enclosing instance itself, not a copy, so builder and params share
                // state; a builder made as p.new AgreementParamsBuilder() edits an existing p.
                this.params = AgreementParams.this;
            }

            /**
             * @param responseCode
             * Код ответа.
             */
            public AgreementParamsBuilder withResponseCode(String responseCode) {
                // Returns this so calls chain; a null argument is stored as it is and replaces the
                // empty-string default.
                this.params.responseCode = responseCode;
                return this;
            }

            /**
             * @param amount
             * Сумма транзакции.
             */
            public AgreementParamsBuilder withAmount(String amount) {
                this.params.amount = amount;
                return this;
            }

            /**
             * @param cardExpiryDate
             * Срок действия карты.
             */
            public AgreementParamsBuilder withCardExpiryDate(String cardExpiryDate) {
                this.params.cardExpiryDate = cardExpiryDate;
                return this;
            }

            /**
             * @param receipt
             * Строка чека с полями ISO8583, разделенными запятой.
             */
            public AgreementParamsBuilder withReceipt(String receipt) {
                this.params.receipt = receipt;
                return this;
            }

            /**
             * @param hstFld63Sf89
             * Host Field 63 Subfield 89
             */
            public AgreementParamsBuilder withHstFld63Sf89(String hstFld63Sf89) {
                this.params.hstFld63Sf89 = hstFld63Sf89;
                return this;
            }

            /**
             * @param agreementNum
             * Номер договора.
             */
            public AgreementParamsBuilder withAgreementNum(String agreementNum) {
                this.params.agreementNum = agreementNum;
                return this;
            }

            /**
             * Returns the same object the builder has been writing to, so with* calls made after
             * build() still change it, and two build() calls give the same instance.
             */
            public AgreementParams build(){
                return this.params;
            }

        }

        /**
         * Starts from a new AgreementParams, so every field begins at "" until a with* call sets
         * it.
         */
        public static AgreementParamsBuilder newBuilder  () {
            return new AgreementParams().new AgreementParamsBuilder();
        }

        @Expose @SerializedName("responseCode")
        private String responseCode="";

        @Expose @SerializedName("amount")
        private String amount="";

        @Expose @SerializedName("cardExpiryDate")
        private String cardExpiryDate="";

        @Expose @SerializedName("receipt")
        private String receipt="";

        @Expose @SerializedName("hstFld63Sf89")
        private String hstFld63Sf89="";

        /**
         * When Gson reads JSON through the no-arg constructor, a key missing from the input leaves
         * its field at "" rather than null.
         */
        @Expose @SerializedName("agreementNum")
        private String agreementNum="";


        /**
         * Getters return the stored reference; given the defaults, they yield "" unless null was
         * set explicitly.
         */
        public String getResponseCode() {
            return responseCode;
        }

        public String getAmount() {
            return amount;
        }

        public String getCardExpiryDate() {
            return cardExpiryDate;
        }

        public String getReceipt() {
            return receipt;
        }

        public String getHstFld63Sf89() {
            return hstFld63Sf89;
        }

        public String getAgreementNum() {
            return agreementNum;
        }

        /**
         * Setters write the same fields as the builder, for callers that already hold a params
         * object.
         */
        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCardExpiryDate(String cardExpiryDate) {
            this.cardExpiryDate = cardExpiryDate;
        }

        public void setReceipt(String receipt) {
            this.receipt = receipt;
        }

        public void setHstFld63Sf89(String hstFld63Sf89) {
            this.hstFld63Sf89 = hstFld63Sf89;
        }

        public void setAgreementNum(String agreementNum) {
            this.agreementNum = agreementNum;
        }
    }
}
