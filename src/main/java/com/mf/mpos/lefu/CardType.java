/*
 * Lists three card kinds: magnetic, IC, and combined magnetic plus IC.
 */
package com.mf.mpos.lefu;

public enum CardType {
    MAGNETIC_CARD,
    IC_CARD,
    MAGNETIC_IC_CARD;
}
