/*
 * Holds an account number, account name and bank name as plain strings. Each stays null until its
 * setter runs, and the setters store values without any checks.
 */
package com.mf.mpos.lefu;

public class AccountInfo {

    private String accountNo;
    private String accountName;
    private String bankName;

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getBankName() {
        return bankName;
    }

}
