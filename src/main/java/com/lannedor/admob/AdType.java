/*
 * Names the ad content types the server reports and maps file extensions onto them. AdProxy.getAd
 * compares the adType response header against these strings, ignoring case.
 */
package com.lannedor.admob;

public class AdType
{
	public final static String ZIP_HTML = "Zip-Html";
	public final static String IMAGE_JPG = "Image-JPG";
	public final static String IMAGE_PNG = "Image-PNG";
	public final static String IMAGE_GIF = "Image-GIF";
	public final static String IMAGE = "Image";
	public final static String INVALID_TYPE = "InvalidType";

	public static String getTypeByExtension(String ex)
	{
		if ("htm".equalsIgnoreCase(ex) || "html".equalsIgnoreCase(ex))
			return ZIP_HTML;
		else if ("jpg".equalsIgnoreCase(ex))
			return IMAGE_JPG;
		else if ("png".equalsIgnoreCase(ex))
			return IMAGE_PNG;
		else if ("gif".equalsIgnoreCase(ex))
			return IMAGE_GIF;
		else if ("image".equalsIgnoreCase(ex))
			return IMAGE;

		// Any unmatched or null extension ends up here, because each check calls equalsIgnoreCase
		// on the literal.
		return INVALID_TYPE;
	}
}
