package com.mf.mpos.pub.result;

/**
 * Adds no fields; it carries only the inherited error.
 */
public class PosStatusResult extends BaseResult {
}
