/*
 * Holds the integer resource id for the ic_launcher drawable.
 */
package com.lannedor.persiantext;

public final class R$drawable {
    public static final int ic_launcher=0x7f0200e5;
}
