package com.selderix.i9000s.api.emv;

import java.util.Hashtable;

/**
 * An AID of the contact kernel with the parameters it was loaded with.
 */
public class EmvAidData {
    public final String aid;
    public final Hashtable<String, String> params;

    public EmvAidData(String aid, Hashtable<String, String> params) {
        this.aid = aid;
        this.params = params;
    }
}
