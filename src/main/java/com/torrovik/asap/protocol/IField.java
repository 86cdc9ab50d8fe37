package com.torrovik.asap.protocol;

/** One field of a message BODY. */
public interface IField {
    int getCode();

    String getData();
}
