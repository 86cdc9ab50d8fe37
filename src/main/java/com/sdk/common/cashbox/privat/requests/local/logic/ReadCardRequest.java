package com.sdk.common.cashbox.privat.requests.local.logic;

import android.content.Context;

import com.sdk.common.cashbox.privat.RequestMethods;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.ReadCardBankRequest;
import com.sdk.common.messages.aria.entities.AriaEntityType;

/**
 * ReadCardBank / ReadCardDiscount: reads a card in the terminal's local flow and answers with its
 * fields (tracks, masked PAN).
 */
public class ReadCardRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        AriaEntityType type = RequestMethods.READ_CARD_DISCOUNT.equals(method) ? AriaEntityType.READ_CARD_DISCOUNT : AriaEntityType.READ_CARD_BANK;
        return answerMap(runOnHost(ReadCardBankRequest.newBuilder().setOperationCode(type.getValue()).build()), null);
    }
}
