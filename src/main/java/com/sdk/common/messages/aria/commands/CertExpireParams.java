/*
 * Supplies the parameter list for a CertExpireOption: one entry with id CERT_EXPIRE whose value is
 * the Translator text for key MSG_INACTIVE_NFC.
 */
package com.sdk.common.messages.aria.commands;

import com.sdk.common.Translator;
import com.sdk.common.entities.Option;

import java.util.ArrayList;

class CertExpireParams extends ArrayList<Option.Params> {
    final CertExpireOption option;

    CertExpireParams(final CertExpireOption option) {
        this.option = option;
        // The text is fetched when this list is built, using whatever translations are loaded at
        // that moment.
        this.add(new Option.Params() {
            {
                ((Option.Params)this).setParamId("CERT_EXPIRE");
                ((Option.Params)this).setValue(Translator.getInstance().get("MSG_INACTIVE_NFC"));
            }
        });
    }
}
