package com.mf.mpos.pub.result;

import java.util.List;

public class RecordListResult extends BaseResult {

    /**
     * One transaction log record of queryLogRecords, as text fields.
     */
    public static class Record {
        private String transDate;
        private String transTime;
        private String authAmount;
        private String otherAmount;
        private String currency;
        private String country;
        private String merchant;
        private String type;
        private String atc;

        public String getTransDate() {
            return transDate;
        }

        public void setTransDate(String transDate) {
            this.transDate = transDate;
        }

        public String getTransTime() {
            return transTime;
        }

        public void setTransTime(String transTime) {
            this.transTime = transTime;
        }

        public String getAuthAmount() {
            return authAmount;
        }

        public void setAuthAmount(String authAmount) {
            this.authAmount = authAmount;
        }

        public String getOtherAmount() {
            return otherAmount;
        }

        public void setOtherAmount(String otherAmount) {
            this.otherAmount = otherAmount;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getMerchant() {
            return merchant;
        }

        public void setMerchant(String merchant) {
            this.merchant = merchant;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAtc() {
            return atc;
        }

        public void setAtc(String atc) {
            this.atc = atc;
        }
    }

    /**
     * Stays null until setRecords is called; the getter returns the stored list, not a copy.
     */
    private List<Record> records;

    public List<Record> getRecords() {
        return records;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }
}
