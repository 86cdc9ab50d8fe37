/*
 * Builds the single option held by a CertExpireOptionList, with control id cert_expire_msg and its
 * own CertExpireParams.
 */
package com.sdk.common.messages.aria.commands;

import com.sdk.common.entities.Option;

class CertExpireOption extends Option {
    final CertExpireOptionList optionList;

    CertExpireOption(final CertExpireOptionList optionList) {
        this.optionList = optionList;
        ((Option)this).setControlId("cert_expire_msg");
        ((Option)this).setParams(new CertExpireParams(this));
    }
}
