/*
 * A mutable holder with public getters and setters and no validation. Every number starts at zero
 * and limitedCreditEnabled starts at false. The byte fields read back negative above 127.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The settings of a DESFire value file to create: communication settings, access rights, the
 * lower and upper limits, the initial value and whether limited credit is enabled.
 */
public class ValueFileParams {
    private byte commSettings;
    private byte accessRights;
    /**
     * The limits are not checked against each other, so lowerLimit may exceed upperLimit if it is
     * set that way.
     */
    private int lowerLimit;
    private int upperLimit;
    /**
     * value is not checked to lie between the limits: with limits 0 and 100, a value of 150 is
     * kept as given.
     */
    private int value;
    /**
     * flags, rights and limit sit beside commSettings, accessRights and the limits, and nothing in
     * this class links them; each reads back only as it was set.
     */
    private byte flags;
    private byte rights;
    private int limit;
    private boolean limitedCreditEnabled;

    public byte getCommSettings() {
        return commSettings;
    }

    public void setCommSettings(byte commSettings) {
        this.commSettings = commSettings;
    }

    public byte getAccessRights() {
        return accessRights;
    }

    public void setAccessRights(byte accessRights) {
        this.accessRights = accessRights;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public byte getRights() {
        return rights;
    }

    public void setRights(byte rights) {
        this.rights = rights;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isLimitedCreditEnabled() {
        return limitedCreditEnabled;
    }

    public void setLimitedCreditEnabled(boolean limitedCreditEnabled) {
        this.limitedCreditEnabled = limitedCreditEnabled;
    }
}
