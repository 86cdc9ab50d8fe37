package com.sdk.common.cashbox.privat;

/**
 * Base of the "params" object of a Privat request or response; each type adds its own keys.
 */
public class ParamsBase {
}
