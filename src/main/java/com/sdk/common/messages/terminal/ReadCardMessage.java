/*
 * Carries the data of a card read: String fields that Gson maps to JSON keys, plus five fields
 * with no Gson annotations. getReadCardMessageSetVars() turns the non-null fields into SetVar
 * pairs with RC_-prefixed names, and LocalReadCardMessage builds on that list. The copy
 * constructor, and so copy(), passes the source to super and then copies all 21 fields declared
 * here. toString() prints every field but shows the PAN, card holder name and EMV dump only as
 * "***" or "null" through hidden().
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;

import java.util.ArrayList;
import java.util.List;

public class ReadCardMessage extends TerminalMessage {

    //region constructors

    public ReadCardMessage(final ReadCardMessage other) {
        super(other);
        // A null source leaves every field declared here null.
        if (other == null) {
            return;
        }
        // Plain reference copies are enough because every field here is an immutable String.
        AID = other.AID;
        AIP = other.AIP;
        appLabel = other.appLabel;
        country = other.country;
        encryptedCardData = other.encryptedCardData;
        entryMode = other.entryMode;
        panMasked = other.panMasked;
        panSn = other.panSn;
        expDate = other.expDate;
        encryptedExpDate = other.encryptedExpDate;
        ATC = other.ATC;
        currency = other.currency;
        formFactor = other.formFactor;
        appPrefName = other.appPrefName;
        issuerCodeTableIndex = other.issuerCodeTableIndex;
        pan = other.pan;
        encryptedPan = other.encryptedPan;
        cardHolderName = other.cardHolderName;
        addCardDataEncrypted = other.addCardDataEncrypted;
        emvDump = other.emvDump;
        formattedAmount = other.formattedAmount;
    }

    public ReadCardMessage() {}

    //endregion

    //region methods

    public List<SetVar> getReadCardMessageSetVars() {
        // Builds a new list on each call, so a caller such as buildSetVars can append to it
        // freely. Only non-null fields are added, in the fixed order below. encryptedCardData,
        // ATC, currency, appPrefName and issuerCodeTableIndex are never added. For example, with
        // only AID and panMasked set the result is [RC_AID, RC_PAN_MASKED]; with nothing set it is
        // an empty list, not null.
        List<SetVar> setVars = new ArrayList<>();
        if (getAID() != null)
            setVars.add(new SetVar("RC_AID", getAID()));
        if (getAIP() != null)
            setVars.add(new SetVar("RC_AIP", getAIP()));
        if (getAppLabel() != null)
            setVars.add(new SetVar("RC_APP_LABEL", getAppLabel()));
        // The name is the JSON key C_CNTRY with the RC_ prefix, not the field name.
        if (getCountry() != null)
            setVars.add(new SetVar("RC_C_CNTRY", getCountry()));
        if (getEntryMode() != null)
            setVars.add(new SetVar("RC_ENTRY_MODE", getEntryMode()));
        if (getFormFactor() != null)
            setVars.add(new SetVar("RC_FORM_FACTOR", getFormFactor()));
        if (getPanMasked() != null)
            setVars.add(new SetVar("RC_PAN_MASKED", getPanMasked()));
        if (getPanSn() != null)
            setVars.add(new SetVar("RC_PAN_SN", getPanSn()));
        if (getExpDate() != null)
            setVars.add(new SetVar("RC_EXP_DATE", getExpDate()));
        // Unlike toString(), this list carries the full PAN and the card holder name unmasked when
        // they are set.
        if (getPan() != null)
            setVars.add(new SetVar("RC_PAN", getPan()));
        if (getCardHolderName() != null)
            setVars.add(new SetVar("RC_CARDHOLDER_NAME", getCardHolderName()));
        // The encrypted and display values follow the same rule: an unset value leaves its entry
        // out, and it gets no placeholder.
        if (getEncryptedPan() != null) {
            setVars.add(new SetVar("RC_PAN_ENCRYPTED", getEncryptedPan()));
        }
        if (getEncryptedExpDate() != null) {
            setVars.add(new SetVar("RC_EXP_DATE_ENCRYPTED", getEncryptedExpDate()));
        }
        if (getFormattedAmount() != null) {
            setVars.add(new SetVar("RC_FORMATTED_AMOUNT", getFormattedAmount()));
        }
        // This field's JSON key already has the RC_ prefix, so its JSON name and its SetVar name
        // are the same.
        if (getAddCardDataEncrypted() != null) {
            setVars.add(new SetVar("RC_ADD_CARD_DATA_ENCRYPTED", getAddCardDataEncrypted()));
        }
        if (getEmvDump() != null) {
            setVars.add(new SetVar("RC_EMV_DUMP", getEmvDump()));
        }
        return setVars;
    }

    @Override
    public TerminalMessage copy() {
        return new ReadCardMessage(this);
    }

    //endregion

    //region getters setters

    @SerializedName("FORM_FACTOR")
    @Expose
    private String formFactor;

    @SerializedName("AID")
    @Expose
    private String AID;

    @SerializedName("AIP")
    @Expose
    private String AIP;

    @SerializedName("APP_LABEL")
    @Expose
    private String appLabel;

    @SerializedName("C_CNTRY")
    @Expose
    private String country;

    @SerializedName("ENCRYPTED_CARD_DATA")
    @Expose
    private String encryptedCardData;

    @SerializedName("ENTRY_MODE")
    @Expose
    private String entryMode;

    @SerializedName("PAN_MASKED")
    @Expose
    private String panMasked;

    @SerializedName("PAN_SN")
    @Expose
    private String panSn;

    @SerializedName("EXP_DATE")
    @Expose
    private String expDate;

    @SerializedName("ATC")
    @Expose
    private String ATC;

    @SerializedName("C_CURR")
    @Expose
    private String currency;

    @SerializedName("APP_PREF_NAME")
    @Expose
    private String appPrefName;

    @SerializedName("ISSUER_CODE_TABLE_INDEX")
    @Expose
    private String issuerCodeTableIndex;

    @SerializedName("RC_ADD_CARD_DATA_ENCRYPTED")
    @Expose
    private String addCardDataEncrypted;

    @SerializedName("EMV_DUMP")
    @Expose
    private String emvDump;

    /**
     * These five fields have no Gson annotations, so a Gson instance set to handle only exposed
     * fields neither reads nor writes them. They still take part in copying, in building the
     * SetVar list and in toString().
     */
    private String pan;
    private String encryptedPan;
    private String encryptedExpDate;
    private String cardHolderName;
    private String formattedAmount;

    public String getFormFactor() {
        return formFactor;
    }

    public String getAID() {
        return AID;
    }

    public String getAIP() {
        return AIP;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getCountry() {
        return country;
    }

    public String getEncryptedCardData() {
        return encryptedCardData;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getPanMasked() {
        return panMasked;
    }

    public String getPanSn() {
        return panSn;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getATC() {
        return ATC;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAppPrefName() {
        return appPrefName;
    }

    public String getIssuerCodeTableIndex() {
        return issuerCodeTableIndex;
    }

    public String getAddCardDataEncrypted() {
        return addCardDataEncrypted;
    }

    public String getEmvDump() {
        return emvDump;
    }

    public String getPan() {
        return pan;
    }

    public String getEncryptedPan() { return encryptedPan; }

    public String getEncryptedExpDate() { return encryptedExpDate; }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getFormattedAmount() {
        return formattedAmount;
    }

    /**
     * Setters store the value as given, with no checks. Setting a field to null removes its entry
     * from getReadCardMessageSetVars().
     */
    public void setFormFactor(final String formFactor) {
        this.formFactor = formFactor;
    }

    public void setAID(final String AID) {
        this.AID = AID;
    }

    public void setAIP(final String AIP) {
        this.AIP = AIP;
    }

    public void setAppLabel(final String appLabel) {
        this.appLabel = appLabel;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public void setEncryptedCardData(final String encryptedCardData) {
        this.encryptedCardData = encryptedCardData;
    }

    public void setEntryMode(final String entryMode) {
        this.entryMode = entryMode;
    }

    public void setPanMasked(final String panMasked) {
        this.panMasked = panMasked;
    }

    public void setPanSn(final String panSn) {
        this.panSn = panSn;
    }

    public void setExpDate(final String expDate) {
        this.expDate = expDate;
    }

    public void setATC(final String ATC) {
        this.ATC = ATC;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setAppPrefName(final String appPrefName) {
        this.appPrefName = appPrefName;
    }

    public void setIssuerCodeTableIndex(final String issuerCodeTableIndex) {
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }

    public void setAddCardDataEncrypted(final String addCardDataEncrypted) {
        this.addCardDataEncrypted = addCardDataEncrypted;
    }

    public void setEmvDump(final String emvDump) {
        this.emvDump = emvDump;
    }

    public void setPan(final String pan) {
        this.pan = pan;
    }

    public void setEncryptedPan(final String encryptedPan) { this.encryptedPan = encryptedPan; }

    public void setEncryptedExpDate(final String encryptedExpDate) { this.encryptedExpDate = encryptedExpDate; }

    public void setCardHolderName(final String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setFormattedAmount(final String formattedAmount) {
        this.formattedAmount = formattedAmount;
    }

    @Override
    public String toString() {
        // Lists every field through its getter. Null values print as "null"; pan, cardHolderName
        // and emvDump print as "***" when set.
        return "ReadCardMessage(formFactor=" + this.getFormFactor() + ", AID=" + this.getAID() + ", AIP=" + this.getAIP() + ", appLabel=" + this.getAppLabel() + ", country=" + this.getCountry() + ", encryptedCardData=" + this.getEncryptedCardData() + ", entryMode=" + this.getEntryMode() + ", panMasked=" + this.getPanMasked() + ", panSn=" + this.getPanSn() + ", expDate=" + this.getExpDate() + ", ATC=" + this.getATC() + ", currency=" + this.getCurrency() + ", appPrefName=" + this.getAppPrefName() + ", issuerCodeTableIndex=" + this.getIssuerCodeTableIndex() + ", addCardDataEncrypted=" + this.getAddCardDataEncrypted() + ", emvDump=" + hidden(this.getEmvDump()) + ", pan=" + hidden(this.getPan()) + ", encryptedPan=" + this.getEncryptedPan() + ", encryptedExpDate=" + this.getEncryptedExpDate() + ", cardHolderName=" + hidden(this.getCardHolderName()) + ", formattedAmount=" + this.getFormattedAmount() + ")";
    }

    /**
     * Any non-null value, even an empty one, prints as "***", so neither its content nor its
     * length shows in the text.
     */
    private static String hidden(final String value) {
        return value == null ? "null" : "***";
    }

    //endregion
}
