/*
 * A status query with no fields of its own: only the operation code API.OP_STATUS is sent.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;

public class StatusRequest extends Request {

    public StatusRequest() {
        super(API.OP_STATUS);
    }
}
