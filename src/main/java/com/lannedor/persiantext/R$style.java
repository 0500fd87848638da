/*
 * Holds the integer resource ids for the AppBaseTheme and AppTheme styles.
 */
package com.lannedor.persiantext;

public final class R$style {
        public static final int AppBaseTheme=0x7f070005;

        public static final int AppTheme=0x7f070006;
}
