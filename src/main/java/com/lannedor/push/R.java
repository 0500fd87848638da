package com.lannedor.push;

public final class R {

	public static final class attr {
	}

	public static final class string {
		/** general application name. */
		public static int app_name=0x7f020000;
		
	}

	public static final class style {
        public static int AppBaseTheme=0x7f030000;
        public static int AppTheme=0x7f030001;
	}

}
