/*
 * A one-element option list tied to its owning ReadCardCommand. The constructor adds one
 * CertExpireOption that points back to this list.
 */
package com.sdk.common.messages.aria.commands;

import com.sdk.common.entities.Option;

import java.util.ArrayList;

class CertExpireOptionList extends ArrayList<Option> {
    final ReadCardCommand command;

    CertExpireOptionList(final ReadCardCommand command) {
        this.command = command;
        this.add(new CertExpireOption(this));
    }
}
