/*
 * Stand-in for the lk.qf partner SDK's data class (com.lk.qf.pay.standard.MPosInfo), which is not
 * available: YlMposAdapter fills it.
 */
package com.lk.qf.pay.standard;

public class MPosInfo {
    private String softVer;
    private String hardSN;
    private String clientSN;
    private String productModel;

    public void setSoftVer(String softVer) {
        this.softVer = softVer;
    }

    public void setHardSN(String hardSN) {
        this.hardSN = hardSN;
    }

    public void setClientSN(String clientSN) {
        this.clientSN = clientSN;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }
}
