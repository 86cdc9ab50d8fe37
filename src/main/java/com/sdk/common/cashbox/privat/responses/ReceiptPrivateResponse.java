/*
 * Response for a receipt request, whose ReceiptParams extends PaymentInfo with only a receipt
 * string and a response code. As in the other params classes, newBuilder() creates the params
 * object, the inner builder writes into it, and build() returns that same instance.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.ParamsBase;
import com.sdk.common.cashbox.privat.PaymentInfo;

public class ReceiptPrivateResponse extends PrivateResponse<ReceiptPrivateResponse.ReceiptParams> {
    public ReceiptPrivateResponse() {
    }

    /**
     * Hands the generic response to the base constructor unchanged; no field is read or converted
     * here.
     */
    public ReceiptPrivateResponse(PrivateResponse<ParamsBase> privateResponse) {
        super(privateResponse);
    }

    public static class ReceiptParams extends PaymentInfo {
        public class ReceiptParamsBuilder{
            final ReceiptParams params;

            public ReceiptParamsBuilder(){
                // Binds the builder to the enclosing ReceiptParams, so withReceipt and the other
                // methods change that object directly.
                this.params = ReceiptParams.this;
            }

            /**
             * @param receipt
             * Строка чека с полями ISO8583, разделенными запятой.
             * @return Билдер
             */
            public ReceiptParams.ReceiptParamsBuilder withReceipt(String receipt) {
                this.params.receipt = receipt;
                return this;
            }

            /**
             * @param responseCode
             * - Код ответа.
             * @return Билдер
             */
            public ReceiptParams.ReceiptParamsBuilder withResponseCode(String responseCode) {
                this.params.responseCode = responseCode;
                return this;
            }
            /**
             * @param paymentSystem
             * - Платежная система карты
             * @return Билдер
             */
            public ReceiptParams.ReceiptParamsBuilder withPaymentSystem(String paymentSystem) {
                // paymentSystem is not declared among this class's fields; it is the one
                // PaymentInfo provides, and here only the builder writes it.
                this.params.paymentSystem = paymentSystem;
                return this;
            }

            /**
             * No copy is made; the returned object is the one the builder keeps changing.
             */
            public ReceiptParams build(){
                return this.params;
            }
        }
        /**
         * Each call starts a new ReceiptParams with both fields at "".
         */
        public static ReceiptParams.ReceiptParamsBuilder newBuilder  () {
            return new ReceiptParams().new ReceiptParamsBuilder();
        }

        /**
         * Both fields default to "", so an unset receipt or response code is serialized as an
         * empty string instead of being left out.
         */
        @Expose
        @SerializedName("receipt")
        private String receipt = "";

        @Expose
        @SerializedName("responseCode")
        private String responseCode = "";

        public String getReceipt() {
            return receipt;
        }
        public String getResponseCode() {
            return responseCode;
        }

        public void setReceipt(String receipt) {
            this.receipt = receipt;
        }
        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }
    }
}
