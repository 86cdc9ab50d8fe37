/*
 * Generic PrivateResponse subclass that lets a response fix its params type to a ParamsBase
 * subtype, adding two pass-through constructors.
 */
package com.sdk.common.cashbox.privat.responses;

import com.sdk.common.cashbox.privat.ParamsBase;

public class ParameterizedPrivateResponse<T_PARAMS extends ParamsBase> extends PrivateResponse<T_PARAMS>{

    public ParameterizedPrivateResponse() {
    }

    public ParameterizedPrivateResponse(PrivateResponse<ParamsBase> privateResponse) {
        super(privateResponse);
    }
}
