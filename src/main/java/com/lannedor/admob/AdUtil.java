/*
 * Static helpers for the ad code. They extract a downloaded zip beside itself and skip entries
 * that would land outside that folder. They read layout attributes, including @string references,
 * as strings, longs, booleans and pixel sizes. They also parse a pipe-separated transition list,
 * split file names, copy streams, and measure or empty folder trees. Most helpers swallow their
 * own exceptions and report failure with null, zero, an empty string or the given default.
 * fetchStringAttr instead throws IllegalArgumentException for a bad resource reference.
 */
package com.lannedor.admob;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class AdUtil
{

	/**
	 * Extracts into the zip's own parent folder and returns the regular files written, in entry
	 * order; directories are created but not listed. Any failure, even partway through, returns
	 * null.
	 */
	public static List unzip(File file, int bufferSize)
	{
		Log.i("AdCando", "Unzipping...");
		try
		{
			File dir = file.getParentFile();
			List unzippedFiles = new ArrayList();
			FileInputStream fis = new FileInputStream(file);
			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry ze = null;
			byte[] buffer = new byte[bufferSize];
			try
			{
			while ((ze = zis.getNextEntry()) != null)
			{
				Log.v("AdCando", "Unzipping " + ze.getName());

				// Uses a canonical-path check against the target folder: an entry such as ../x
				// resolves outside it and is skipped rather than written.
				if (!_isInsideDir(dir, new File(dir, ze.getName())))
				{
					Log.e("AdCando", "Skipping entry outside of target folder: " + ze.getName());
					zis.closeEntry();
					continue;
				}

				if(ze.isDirectory())
				{
					_dirChecker(ze.getName(), dir);
				}
				else
				{
					File fileItem = new File(dir, ze.getName());
					// Parent folders are created even when the zip has no separate directory
					// entries for them.
					fileItem.getParentFile().mkdirs();

					FileOutputStream fos = new FileOutputStream(fileItem);
					try
					{
						int size;
						// On a ZipInputStream, read returns -1 at the end of the current entry,
						// not at the end of the archive.
						while ((size = zis.read(buffer, 0, buffer.length)) != -1)
						{
							fos.write(buffer, 0, size);
						}
					}
					finally
					{
						fos.close();
					}

					zis.closeEntry();

					unzippedFiles.add(fileItem);
				}
			}
			}
			finally
			{
				zis.close();
			}
			return unzippedFiles;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if (!TextUtils.isEmpty(e.getMessage()))
				Log.e("AdCando", e.getMessage());

			return null;
		}
	}

	/**
	 * Appending the separator stops a sibling such as /data/ad2 from counting as inside /data/ad.
	 * The base folder itself counts as outside.
	 */
	private static boolean _isInsideDir(File baseDir, File f) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String path = f.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return path.startsWith(basePath);
	}

	private static void _dirChecker(String dir, File parentDir)
	{
		File f = new File(parentDir, dir);

		if(!f.isDirectory())
			f.mkdirs();
	}

	/**
	 * Fetch a String value from the given XML attribute set, including support
	 * for string resources.
	 *
	 * @param attrs
	 *            the {@link AttributeSet} to fetch from
	 * @param namespace
	 *            the namespace, ie "http://schemas.android.com/apk/res/android"
	 *            or "http://schemas.android.com/apk/res-auto"
	 * @param attribute
	 *            the name of the attribute
	 * @return the fetched attribute value, or null if none was defined
	 */
	public static String fetchStringAttr(Context ctx, AttributeSet attrs, String namespace, String attribute)
	{
		// Returns null when the attribute is absent, and literal values pass through unchanged.
		String value = attrs.getAttributeValue(namespace, attribute);

		// if it's a resource, need to fetch it
		if (value != null && value.startsWith("@string/"))
		{
			String name = value.substring("@string/".length());

			String packageName = ctx.getPackageName();
			TypedValue tv = new TypedValue();
			try
			{
				// Resolves package:string/name in the app's own package. The final argument
				// follows references, so an alias yields its final text.
				ctx.getResources().getValue(packageName + ":string/" + name, tv, true);
			}
			catch (Resources.NotFoundException e)
			{
				throw new IllegalArgumentException("Could not find resource for " + attribute + ": " + value);
			}
			if (tv.string != null)
			{
				value = tv.string.toString();
			}
			else
			{
				throw new IllegalArgumentException("Resource " + attribute + " was not a string: " + tv);
			}
		}

		return value;
	}

	/**
	 * Falls back to defaultVal when the attribute is missing, empty, or not a valid long such as
	 * "12px".
	 */
	public static long fetchLongAttr(Context ctx, AttributeSet attrs, String namespace, String attribute, long defaultVal)
	{
		long val = defaultVal;
		String strVal = fetchStringAttr(ctx, attrs, namespace, attribute);
		if (!TextUtils.isEmpty(strVal))
		{
			try
			{
				val = Long.parseLong(strVal);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return val;
	}

	public static boolean fetchBooleanAttr(Context ctx, AttributeSet attrs, String namespace, String attribute, boolean defaultVal)
	{
		boolean val = defaultVal;
		String strVal = fetchStringAttr(ctx, attrs, namespace, attribute);
		if (!TextUtils.isEmpty(strVal))
		{
			try
			{
				// Boolean.parseBoolean never throws: any text other than "true" in any case gives
				// false, not defaultVal.
				val = Boolean.parseBoolean(strVal);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return val;
	}

	public static float dp2px(Context ctx, float dp)
	{
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
		return px;
	}

	/**
	 * Converts a dimension string to whole pixels, truncating. The first suffix found in the order
	 * px, sp, dp, dip sets the unit. For example, "16dp" at density 2 gives 32, "12" gives 12, and
	 * unparsable text gives 0.
	 */
	public static int parseDimenAttr(Context ctx, String dimenStr)
	{
		String postFixes[] = new String[]{"px", "sp", "dp", "dip"};
		int i, a = -1;
		String ps = "";
		for(i = 0; i < postFixes.length; i++)
		{
			a = dimenStr.indexOf(postFixes[i]);
			if(a >= 0)
			{
				ps = postFixes[i];
				break;
			}
		}
		try
		{
			float val = Float.parseFloat(a >= 0 ? dimenStr.substring(0, a) : dimenStr);
			if(ps.equalsIgnoreCase("sp"))
				return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, val, ctx.getResources().getDisplayMetrics());
			else if(ps.equalsIgnoreCase("dp") || ps.equalsIgnoreCase("dip"))
				return (int) AdUtil.dp2px(ctx, val);
			else
				return (int) val;
		}
		catch(Exception ex) {}
		return 0;
	}

	/**
	 * Splits on | and maps each name to an AdTransition code, ignoring case and surrounding
	 * spaces. Unknown names are dropped, so "FadeIn | foo" yields [FadeIn]. Empty input gives
	 * null.
	 */
	public static List parseTransition(String input)
	{
		if (TextUtils.isEmpty(input))
			return null;

		String[] flags = input.split("\\|");
		if (flags == null || flags.length == 0)
			return null;

		List transitions = new ArrayList();
		for (int i=0; i<flags.length; i++)
		{
			String key = flags[i].trim().toLowerCase();
			if (key.equals("fadein"))
				transitions.add(AdTransition.FadeIn);
			else if (key.equals("downin"))
				transitions.add(AdTransition.DownIn);
			else if (key.equals("fadeout"))
				transitions.add(AdTransition.FadeOut);
			else if (key.equals("downout"))
				transitions.add(AdTransition.DownOut);
		}

		return transitions;
	}

	public static String getFilenameWithoutExtension(File f)
	{
		try
		{
			String fn = f.getName();
			int sep = fn.lastIndexOf(".");
			// A dot in first place, as in .hidden, keeps the whole name.
			if (sep > 0)
				fn = fn.substring(0, sep);
			return fn;
		}
		catch (Exception ex) {}

		return "";
	}

	public static String getFilenameExtension(File f)
	{
		try
		{
			String fn = f.getName();
			int sep = fn.lastIndexOf(".");
			// Returns empty when there is no dot, the dot is first, or the dot is last. a.tar.gz
			// gives gz, while .cfg and name. give empty.
			if (sep > 0 && sep < (fn.length() - 1))
				fn = fn.substring(sep + 1);
			else
				fn = "";

			return fn;
		}
		catch (Exception ex) {}

		return "";
	}

	/**
	 * Neither stream is closed here, only flushed. The count is an int, so totals above
	 * Integer.MAX_VALUE bytes overflow.
	 */
	public static int copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException
	{
		byte[] buffer = new byte[bufferSize];
		int n, tLen = 0;

		// Read till the end of the stream.
		while ((n = input.read(buffer, 0, buffer.length)) != -1)
		{
			output.write(buffer, 0, n);
			tLen += n;
		}

		output.flush();
		return tLen;
	}

	/**
	 * Matches on the file name only, ignoring case and folder, and returns the first hit. A null
	 * list or no match gives null.
	 */
	public static File findFile(List files, String findFileName)
	{
		if (files != null)
		{
			Iterator it = files.iterator();
			while (it.hasNext())
			{
				File f = (File) it.next();
				if (f.getName().equalsIgnoreCase(findFileName))
					return f;
			}
		}

		return null;
	}

	/**
	 * Sums file lengths recursively. A plain file or an unreadable folder gives 0, because
	 * listFiles returns null for them.
	 */
	public static long getFileSize(File path)
	{
		long size = 0;

		try
		{
			File[] files = path.listFiles();

			if (files != null)
			{
				for (File file : files)
				{
					if (file.isDirectory())
						size += getFileSize(file);
					else
						size += file.length();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return size;
	}

	/**
	 * Empties the folder tree from the bottom up but leaves path itself in place; each subfolder
	 * is emptied before it is deleted.
	 */
	public static void deltree(File path)
	{
		try
		{
			if (path != null && path.exists())
			{
				File[] files = path.listFiles();

				if (files != null && files.length > 0)
				{
					for (File file : files)
					{
						if (file.isDirectory())
							deltree(file);
						file.delete();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
