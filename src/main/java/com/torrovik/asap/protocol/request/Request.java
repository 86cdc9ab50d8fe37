/*
 * Base of every terminal operation request: each subclass passes its operation code to the
 * constructor, which stores it in the annotated opCode field so it is serialized along with the
 * subclass's own fields. A caller may attach a RequestCallback, and toString renders the request
 * through FieldsSerializer.
 */
package com.torrovik.asap.protocol.request;

import com.sdk.common.cashbox.response.Response;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Format;

import exceptions.Asn1Exception;

/**
 * An operation the client asks the terminal for. Its @ASAPField fields travel in the XCHG BODY;
 * field 25 names the operation.
 */
public abstract class Request {

    public enum WaitInfo {
        INIT,
        AUTH,
        XCHG
    }

    public interface RequestCallback {
        void onWait(WaitInfo info);

        void onComplete(Response response);

        void onError(Throwable exception);
    }

    @ASAPField(fieldCode = 25, format = Format.INT, name = "operationCode")
    protected int opCode;

    private RequestCallback callback;

    protected Request(int opCode) {
        this.opCode = opCode;
    }

    public int getOpCode() {
        return opCode;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public String toString() {
        // Output looks like SaleRequest(name=data, ...) with a trailing ", " left before the
        // closing parenthesis; if serialization throws, the exception message stands in for all
        // fields.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('(');
        try {
            for (Body.Field_V2 field : new FieldsSerializer().serialize(this)) {
                sb.append(field.getName()).append('=').append(field.getData()).append(", ");
            }
        } catch (Asn1Exception e) {
            sb.append(e.getMessage());
        }
        return sb.append(')').toString();
    }
}
