/*
 * Holds one parameter with id CERT_EXPIRE, whose value is the message read through option.options
 * at construction.
 */
package com.sdk.common.logics.sdk;

import com.sdk.common.entities.Option;

import java.util.ArrayList;

class CertExpireParams extends ArrayList<Option.Params> {

    final CertExpireOption option;

    CertExpireParams(final CertExpireOption option) {
        super();
        this.option = option;
        add(new Option.Params() {
            {
                setParamId("CERT_EXPIRE");
                // Reads through the option's final options field, which CertExpireOption assigns
                // before it creates these params.
                setValue(CertExpireParams.this.option.options.message);
            }
        });
    }

}
