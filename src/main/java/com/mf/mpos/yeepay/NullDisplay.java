/*
 * Implements SecureKeypad with show and clear that do nothing.
 */
package com.mf.mpos.yeepay;

import posapi.SecureKeypad;

public class NullDisplay implements SecureKeypad {
    @Override
    public void show(String hints, int timeout) {

    }

    @Override
    public void clear() {

    }
}
