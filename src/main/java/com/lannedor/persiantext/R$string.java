/*
 * Holds the integer resource id for the app_name string.
 */
package com.lannedor.persiantext;

public final class R$string {
    public static final int app_name=0x7f06001c;
}
