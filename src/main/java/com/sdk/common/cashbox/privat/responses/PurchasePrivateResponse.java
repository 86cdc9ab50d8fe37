/*
 * Typed response for a purchase. PurchaseParams extends PaymentInfo with twenty-four string fields
 * for card, terminal and host data, and Gson maps each one to a JSON key. Its inner
 * PurchaseParamsBuilder is bound to the params object it came from: newBuilder() creates that
 * object, each with* call sets one field on it, and build() returns it. Unlike the agreement and
 * map responses, this class extends PrivateResponse directly rather than
 * ParameterizedPrivateResponse, and its copy constructor takes a PrivateResponse<ParamsBase>.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.ParamsBase;
import com.sdk.common.cashbox.privat.PaymentInfo;

public class PurchasePrivateResponse extends PrivateResponse<PurchasePrivateResponse.PurchaseParams> {
    public PurchasePrivateResponse() {
    }

    /**
     * Passes the generic response up unchanged; its params are typed as ParamsBase, and this
     * constructor does no conversion to PurchaseParams itself.
     */
    public PurchasePrivateResponse(PrivateResponse<ParamsBase> privateResponse) {
        super(privateResponse);
    }

    public static class PurchaseParams extends PaymentInfo {
        /**
         * Inner, non-static class, so an instance exists only through a PurchaseParams, and all of
         * its writes land on that one object.
         */
        public class PurchaseParamsBuilder{
            final PurchaseParams params;
            public PurchaseParamsBuilder(){
                // Keeps the enclosing instance itself, so the builder holds no state of its own
                // and build() has nothing to copy.
                this.params = PurchaseParams.this;
            }

            /**
             * @param amount
             * - Сумма транзакции
             * @return Билдер
             */
            public PurchaseParamsBuilder withAmount(String amount) {
                // The amount is kept as text exactly as given; nothing here parses it or checks
                // its format.
                this.params.amount = amount;
                return this;
            }
            /**
             * @param approvalCode
             * - код авторизации хоста.
             * @return Билдер
             */
            public PurchaseParamsBuilder withApprovalCode(String approvalCode) {
                // Every with* method returns this so calls chain, e.g.
                // newBuilder().withAmount(a).withApprovalCode(c).build() yields one params with
                // both fields set.
                this.params.approvalCode = approvalCode;
                return this;
            }
            /**
             * @param captureReference
             * - Reference providing the ISO 8583 field 15 (Settlement date) and 37 (RRN).
             * @return Билдер
             */
            public PurchaseParamsBuilder withCaptureReference(String captureReference) {
                // Stored as one string; this class does not split it into settlement date and RRN,
                // nor fill rrn from it.
                this.params.captureReference = captureReference;
                return this;
            }
            /**
             * @param cardExpiryDate
             * - Срок действия карты.
             * @return Билдер
             */
            public PurchaseParamsBuilder withCardExpirDate(String cardExpiryDate) {
                // The parameter is named cardExpiryDate, but the value goes into cardExpirDate and
                // is serialized under the JSON key cardExpirDate, whereas the withdrawal and
                // agreement params use the key cardExpiryDate.
                this.params.cardExpirDate = cardExpiryDate;
                return this;
            }
            /**
             * @param cardHolderName
             * - Имя держателя карты.
             * @return Билдер
             */
            public PurchaseParamsBuilder withCardHolderName(String cardHolderName) {
                this.params.cardHolderName = cardHolderName;
                return this;
            }
            /**
             * @param date
             * - Дата транзакции.
             * @return Билдер
             */
            public PurchaseParamsBuilder withDate(String date) {
                // Date and time are separate strings set independently; nothing here joins them or
                // checks their format.
                this.params.date = date;
                return this;
            }
            /**
             * @param discount
             * - Скидка
             * @return Билдер
             */
            public PurchaseParamsBuilder withDiscount(String discount) {
                // Overrides the "0.00" default; passing null leaves discount null, so
                // getDiscount() then returns null and Gson's default settings omit the key.
                this.params.discount = discount;
                return this;
            }
            /**
             * @param hstFld63Sf89
             * - Поле 63, подполе 89 ответа хоста
             * @return Билдер
             */
            public PurchaseParamsBuilder withHstFld63Sf89(String hstFld63Sf89) {
                this.params.hstFld63Sf89 = hstFld63Sf89;
                return this;
            }
            /**
             * @param invoiceNumber
             * - Номер счета, используемый процессором.
             * @return Билдер
             */
            public PurchaseParamsBuilder withInvoiceNumber(String invoiceNumber) {
                this.params.invoiceNumber = invoiceNumber;
                return this;
            }
            /**
             * @param issuerName
             * - Имя эмитента платежа.
             * @return Билдер
             */
            public PurchaseParamsBuilder withIssuerName(String issuerName) {
                this.params.issuerName = issuerName;
                return this;
            }
            /**
             * @param merchant
             * - Наименование мерчанта.
             * @return Билдер
             */
            public PurchaseParamsBuilder withMerchant(String merchant) {
                this.params.merchant = merchant;
                return this;
            }
            /**
             * @param pan
             * - Номер счета клиента.
             * @return Билдер
             */
            public PurchaseParamsBuilder withPan(String pan) {
                this.params.pan = pan;
                return this;
            }
            /**
             * @param posConditionCode
             * - POS код условия.
             * @return Билдер
             */
            public PurchaseParamsBuilder withPosConditionCode(String posConditionCode) {
                this.params.posConditionCode = posConditionCode;
                return this;
            }
            /**
             * @param posEntryMode
             * - Режим ввода POS.
             * @return Билдер
             */
            public PurchaseParamsBuilder withPosEntryMode(String posEntryMode) {
                this.params.posEntryMode = posEntryMode;
                return this;
            }
            /**
             * @param processingCode
             * - Код обработки.
             * @return Билдер
             */
            public PurchaseParamsBuilder withProcessingCode(String processingCode) {
                this.params.processingCode = processingCode;
                return this;
            }
            /**
             * @param receipt
             * - Строка чека с полями ISO8583, разделенными запятой.
             * @return Билдер
             */
            public PurchaseParamsBuilder withReceipt(String receipt) {
                // Stores the whole receipt line as one string; this class does not split it at the
                // commas.
                this.params.receipt = receipt;
                return this;
            }
            /**
             * @param responseCode
             * - Код ответа.
             * @return Билдер
             */
            public PurchaseParamsBuilder withResponseCode(String responseCode) {
                this.params.responseCode = responseCode;
                return this;
            }
            /**
             * @param rrn
             * - Ссылочный номер транзакции (RRN).
             * @return Билдер
             */
            public PurchaseParamsBuilder withRrn(String rrn) {
                // rrn is an independent field; setting it does not touch captureReference, which
                // may carry the same number.
                this.params.rrn = rrn;
                return this;
            }
            /**
             * @param terminalId
             * - Идентификатор терминала.
             * @return Билдер
             */
            public PurchaseParamsBuilder withTerminalId(String terminalId) {
                this.params.terminalId = terminalId;
                return this;
            }
            /**
             * @param time
             * - Время транзакции.
             * @return Билдер
             */
            public PurchaseParamsBuilder withTime(String time) {
                this.params.time = time;
                return this;
            }
            /**
             * @param track1
             * - Дорожка 1 карты.
             * @return Билдер
             */
            public PurchaseParamsBuilder withTrack1(String track1) {
                this.params.track1 = track1;
                return this;
            }
            /**
             * @param track2
             * - Дорожка 2 карты.
             * @return Билдер
             */
            public PurchaseParamsBuilder withTrack2(String track2) {
                this.params.track2 = track2;
                return this;
            }
            /**
             * @param txnType
             * - Тип транзакции.
             * @return Билдер
             */
            public PurchaseParamsBuilder withTxnType(String txnType) {
                this.params.txnType = txnType;
                return this;
            }
            /**
             * @param trnStatus
             * - Результат авторизации транзакции.
             * @return Билдер
             */
            public PurchaseParamsBuilder withTrnStatus(String trnStatus) {
                // trnStatus and responseCode are stored separately, and nothing in this class
                // keeps the two consistent.
                this.params.trnStatus = trnStatus;
                return this;
            }

            /**
             * @param paymentSystem
             * - Платежная система карты
             * @return Билдер
             */
            public PurchaseParamsBuilder withPaymentSystem(String paymentSystem) {
                // paymentSystem is not among the fields declared below; it comes from PaymentInfo,
                // and this class has no getter or setter of its own for it.
                this.params.paymentSystem = paymentSystem;
                return this;
            }
            /**
             * Returns the live params object rather than a snapshot, so using the builder after
             * build() changes params already handed out.
             */
            public PurchaseParams build(){
                return this.params;
            }
        }
        /**
         * Each call creates a new PurchaseParams, so separate builders never share state.
         */
        public static PurchaseParamsBuilder newBuilder (){
            return new PurchaseParams().new PurchaseParamsBuilder();
        }

        /**
         * Getters hand back the stored strings; a field never set reads as "" (or "0.00" for
         * discount), not null.
         */
        public String getAmount() {
            return amount;
        }
        public String getApprovalCode() {
            return approvalCode;
        }
        public String getCaptureReference() {
            return captureReference;
        }
        /**
         * Getter and setter follow the field spelling cardExpirDate, which differs from the
         * builder parameter and from WithdrawalParams.getCardExpiryDate().
         */
        public String getCardExpirDate() {
            return cardExpirDate;
        }
        public String getCardHolderName() {
            return cardHolderName;
        }
        public String getDate() {
            return date;
        }
        public String getDiscount() {
            return discount;
        }
        public String getHstFld63Sf89() {
            return hstFld63Sf89;
        }
        public String getInvoiceNumber() {
            return invoiceNumber;
        }
        public String getIssuerName() {
            return issuerName;
        }
        public String getMerchant() {
            return merchant;
        }
        public String getPan() {
            return pan;
        }
        public String getPosConditionCode() {
            return posConditionCode;
        }
        public String getPosEntryMode() {
            return posEntryMode;
        }
        public String getProcessingCode() {
            return processingCode;
        }
        public String getReceipt() {
            return receipt;
        }
        public String getResponseCode() {
            return responseCode;
        }
        public String getRrn() {
            return rrn;
        }
        public String getTerminalId() {
            return terminalId;
        }
        public String getTime() {
            return time;
        }
        public String getTrack1() {
            return track1;
        }
        public String getTrack2() {
            return track2;
        }
        public String getTxnType() {
            return txnType;
        }
        public String getTrnStatus() {
            return trnStatus;
        }
        /**
         * Setters write the same fields the builder writes, for changing a params object after it
         * has been built or deserialized.
         */
        public void setAmount(String amount) {
            this.amount = amount;
        }
        public void setApprovalCode(String approvalCode) {
            this.approvalCode = approvalCode;
        }
        public void setCaptureReference(String captureReference) {
            this.captureReference = captureReference;
        }
        public void setCardExpirDate(String cardExpirDate) {
            this.cardExpirDate = cardExpirDate;
        }
        public void setCardHolderName(String cardHolderName) {
            this.cardHolderName = cardHolderName;
        }
        public void setDate(String date) {
            this.date = date;
        }
        public void setDiscount(String discount) {
            this.discount = discount;
        }
        public void setHstFld63Sf89(String hstFld63Sf89) {
            this.hstFld63Sf89 = hstFld63Sf89;
        }
        public void setInvoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
        }
        public void setIssuerName(String issuerName) {
            this.issuerName = issuerName;
        }
        public void setMerchant(String merchant) {
            this.merchant = merchant;
        }
        public void setPan(String pan) {
            this.pan = pan;
        }
        public void setPosConditionCode(String posConditionCode) {
            this.posConditionCode = posConditionCode;
        }
        public void setPosEntryMode(String posEntryMode) {
            this.posEntryMode = posEntryMode;
        }
        public void setProcessingCode(String processingCode) {
            this.processingCode = processingCode;
        }
        public void setReceipt(String receipt) {
            this.receipt = receipt;
        }
        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }
        public void setRrn(String rrn) {
            this.rrn = rrn;
        }
        public void setTerminalId(String terminalId) {
            this.terminalId = terminalId;
        }
        public void setTime(String time) {
            this.time = time;
        }
        public void setTrack1(String track1) {
            this.track1 = track1;
        }
        public void setTrack2(String track2) {
            this.track2 = track2;
        }
        public void setTxnType(String txnType) {
            this.txnType = txnType;
        }
        public void setTrnStatus(String trnStatus) {
            this.trnStatus = trnStatus;
        }

        @Expose @SerializedName("amount")
        private String amount = "";

        @Expose @SerializedName("approvalCode")
        private String approvalCode = "";

        @Expose @SerializedName("captureReference")
        private String captureReference = "";

        /**
         * The JSON key here is cardExpirDate; code reading both purchase and withdrawal JSON must
         * look for two different keys.
         */
        @Expose @SerializedName("cardExpirDate")
        private String cardExpirDate = "";

        @Expose @SerializedName("cardHolderName")
        private String cardHolderName = "";

        @Expose @SerializedName("date")
        private String date = "";

        /**
         * The only field with a non-empty default, so a purchase built without withDiscount
         * serializes discount as "0.00" rather than "".
         */
        @Expose @SerializedName("discount")
        private String discount = "0.00";

        @Expose @SerializedName("hstFld63Sf89")
        private String hstFld63Sf89 = "";

        @Expose @SerializedName("invoiceNumber")
        private String invoiceNumber = "";

        @Expose @SerializedName("issuerName")
        private String issuerName = "";

        @Expose @SerializedName("merchant")
        private String merchant = "";

        @Expose @SerializedName("pan")
        private String pan = "";

        @Expose @SerializedName("posConditionCode")
        private String posConditionCode = "";

        @Expose @SerializedName("posEntryMode")
        private String posEntryMode = "";

        @Expose @SerializedName("processingCode")
        private String processingCode = "";

        /**
         * When Gson fills these fields through the no-arg constructor, keys missing from the JSON
         * keep their defaults instead of becoming null.
         */
        @Expose @SerializedName("receipt")
        private String receipt = "";

        @Expose @SerializedName("responseCode")
        private String responseCode = "";

        @Expose @SerializedName("rrn")
        private String rrn = "";

        @Expose @SerializedName("terminalId")
        private String terminalId = "";

        @Expose @SerializedName("time")
        private String time = "";

        @Expose @SerializedName("track1")
        private String track1 = "";

        @Expose @SerializedName("track2")
        private String track2 = "";

        @Expose @SerializedName("txnType")
        private String txnType = "";

        /**
         * Holds the host's authorization result as text; whoever builds the params sets it, and no
         * other field is derived from it.
         */
        @Expose @SerializedName("trnStatus")
        private String trnStatus = "";
    }
}
