/*
 * Public key and value string pair. The setters assign the fields directly, and both fields start
 * null.
 */
package com.mf.mpos.lefu;

public class NameValue {

    public String key;
    public String value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
