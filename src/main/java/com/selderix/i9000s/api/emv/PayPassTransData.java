/*
 * Carries the per-transaction inputs for a contactless transaction in one mutable object:
 * transaction type, currency, amounts, account type, card-detection settings and a few on/off
 * flags held as ints. The constructor fills non-zero defaults for most settings. The two balance
 * fields get 100 at declaration, while the type, currency code and both amounts start at zero
 * until set. Amounts can be set from a string, converted by Funs.StrAmtToLong, or from a Long; on
 * both paths null becomes 0.
 */
package com.selderix.i9000s.api.emv;

import com.selderix.sdk.utils.Funs;

public class PayPassTransData {
    private int bTranstype;                  //refer to emv manual, such as goods, cashback, query card balance...
    private int TransCurrCode;
    private long lAmount;                    //amount,  ex: 1,000,  1000/100.0=10.0 ==> $10
    private long lAountBack;                 //amount backfill, ex: 1,000,   1000/100.0=10.0 ==> $10
    private int iCheckCardTimeouts ;
    private int accountType ;                //Account type maybe 0=Default、10=Savings、20=Cheque、30=Credit
    /**
     * Both balances start at 100 from their declarations, not from the constructor.
     */
    private int balanceBeforeGac = 100 ;
    private int balanceAferGac = 100 ;
    private int transCategoryCode ;
    private int transCurrExp ;                 //Maximum number of digits after the decimal point of the transaction amount， ex:USD, EUR are 2
    private int bForceInputPin;                 //	0 or 1: input pin or not when card holder type pin
    private int bSupportDRL ;
    private int iCheckCardMode ;

    /**
     * Defaults: a card-check timeout of 30, category code 1, currency exponent 2 (so an amount of
     * 1000 reads as 10.00), PIN forcing and DRL both off (0), account type 0 and check-card mode
     * 7.
     */
    public PayPassTransData() {
        this.iCheckCardTimeouts = 30;
        this.transCategoryCode = 1;
        this.transCurrExp = 2;
        this.bForceInputPin = 0;
        this.bSupportDRL = 0 ;
        this.accountType = 0 ;
        this.iCheckCardMode = 7;
    }

    public int getbTranstype() {
        return bTranstype;
    }

    public int getTransCurrCode() {
        return TransCurrCode;
    }

    public long getlAmount() {
        return lAmount;
    }

    public long getlAountBack() {
        return lAountBack;
    }


    public int getAccountType() {
        return accountType;
    }

    public int getBalanceBeforeGac() {
        return balanceBeforeGac;
    }

    public int getBalanceAferGac() {
        return balanceAferGac;
    }

    public int getTransCategoryCode() {
        return transCategoryCode;
    }

    public int getTransCurrExp() {
        return transCurrExp;
    }


    public void setbTranstype(int bTranstype) {
        this.bTranstype = bTranstype;
    }


    public void setTransCurrCode(int transCurrCode) {
        this.TransCurrCode = transCurrCode;
    }


    /**
     * A null string sets the amount to 0 instead of throwing. Any other string goes through
     * Funs.StrAmtToLong, and its result is stored as it is.
     */
    public void setlAmount(String lAmount) {
        if (lAmount == null) {
            this.lAmount = 0;
        }
        else
        {
            this.lAmount = Funs.StrAmtToLong(lAmount);
        }

    }

    /**
     * Follows the same null-to-zero rule as the String setter. A non-null Long is unboxed and
     * stored without conversion, so it should already be in the minor units described on the
     * field.
     */
    public void setLongAmount(Long lAmount) {
        if (lAmount == null) {
            this.lAmount = 0;
        }
        else
        {
            this.lAmount = lAmount;
        }

    }
    /**
     * Counterpart of setlAmount(String) for the other amount, with the same null handling and
     * conversion through Funs.StrAmtToLong.
     */
    public void setlAountBack(String lAountBack) {
        if (lAountBack == null) {
            this.lAountBack = 0;
        }
        else
        {
            this.lAountBack = Funs.StrAmtToLong(lAountBack);
        }

    }

    /**
     * Counterpart of setLongAmount for the other amount: null becomes 0, and any other value is
     * unboxed and stored unchanged.
     */
    public void setLongAountBack(Long lAountBack) {
        if (lAountBack == null) {
            this.lAountBack = 0;
        }
        else
        {
            this.lAountBack = lAountBack;
        }

    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setBalanceBeforeGac(int balanceBeforeGac) {
        this.balanceBeforeGac = balanceBeforeGac;
    }

    public void setBalanceAferGac(int balanceAferGac) {
        this.balanceAferGac = balanceAferGac;
    }

    public void setTransCategoryCode(int transCategoryCode) {
        this.transCategoryCode = transCategoryCode;
    }

    public void setTransCurrExp(int transCurrExp) {
        this.transCurrExp = transCurrExp;
    }

    public int getbForceInputPin() {
        return bForceInputPin;
    }

    public void setbForceInputPin(int bForceInputPin) {
        this.bForceInputPin = bForceInputPin;
    }

    public int getiCheckCardTimeouts() {
        return iCheckCardTimeouts;
    }

    public void setiCheckCardTimeouts(int iCheckCardTimeouts) {
        this.iCheckCardTimeouts = iCheckCardTimeouts;
    }

    public int getbSupportDRL() {
        return bSupportDRL;
    }

    public void setbSupportDRL(int bSupportDRL) {
        this.bSupportDRL = bSupportDRL;
    }

    public int getiCheckCardMode() {
        return iCheckCardMode;
    }

    public void setiCheckCardMode(int iCheckCardMode) {
        this.iCheckCardMode = iCheckCardMode;
    }
}
