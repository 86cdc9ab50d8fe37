/*
 * Single option for control cert_expire_msg; its parameters, built by CertExpireParams, read the
 * message from the owning CertExpireOptions.
 */
package com.sdk.common.logics.sdk;

import com.sdk.common.entities.Option;

class CertExpireOption extends Option {

    final CertExpireOptions options;

    CertExpireOption(final CertExpireOptions options) {
        super();
        this.options = options;
        setControlId("cert_expire_msg");
        setParams(new CertExpireParams(this));
    }

}
