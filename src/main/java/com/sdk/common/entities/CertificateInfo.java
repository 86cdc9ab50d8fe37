/*
 * Bean of one certificate's type, status and expiry, each null until set.
 */
package com.sdk.common.entities;

import java.util.Date;

/**
 * State of one certificate of the chain, as reported to the host.
 */
public class CertificateInfo {
    private CertificateType type;
    private CertificateStatus status;
    /**
     * The Date is stored and returned by reference, so changing it outside this object also
     * changes this entry.
     */
    private Date expirationDate;

    public CertificateType getType() {
        return type;
    }

    public void setType(CertificateType type) {
        this.type = type;
    }

    public CertificateStatus getStatus() {
        return status;
    }

    public void setStatus(CertificateStatus status) {
        this.status = status;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public String toString() {
        return "CertificateInfo(type=" + type + ", status=" + status + ", expirationDate=" + expirationDate + ")";
    }
}
