/*
 * List handed to the cert_expire layout fragment; its constructor adds one CertExpireOption linked
 * back to this list.
 */
package com.sdk.common.logics.sdk;

import com.sdk.common.entities.Option;

import java.util.ArrayList;

class CertExpireOptions extends ArrayList<Option> {

    final AriaPaymentActivity activity;
    final String message;

    CertExpireOptions(final AriaPaymentActivity activity, final String message) {
        super();
        this.activity = activity;
        this.message = message;
        // message has to be assigned before this add, because building the option's params reads
        // it.
        add(new CertExpireOption(this));
    }

}
