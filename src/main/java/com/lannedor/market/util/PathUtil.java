/*
 * Static file helpers: a fixed cache path on external storage, and a per-app cache directory that
 * falls back to internal cache when external storage is not mounted. They also copy a single file
 * through MiscUtil.copyStream and split file names around the last dot.
 */
package com.lannedor.market.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PathUtil
{
	public static String getCachePath()
	{
		File cacheFile = new File(Environment.getExternalStorageDirectory(),"/Android/data/com.lannedor.market/cache");
		return cacheFile.getAbsolutePath();
	}
	
	public static boolean copyFile(File source,File dest)
	{
		boolean res=false;
		// A null, missing or directory source returns false without touching dest.
		if(source==null || !source.exists()  || source.isDirectory())
			return res;
		
		FileInputStream in=null;
		try
		{
			in=new FileInputStream(source);
			// A 1024-byte buffer is used; reaching the next line means the whole stream was
			// written without an exception.
			MiscUtil.copyStream(in, new FileOutputStream(dest), 1024);
			res=true;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			if(in!=null)
				try{in.close();}catch(Exception e){}
		}
		return res;
	}
	
	public static String getFilenameWithoutExtension(File file)
	{
		try{
			String f=file.getName();
			int dotIndex=f.lastIndexOf(".");
			return (dotIndex>0?f.substring(0, dotIndex):f);
		}catch(Exception e){}
		return "";
	}
	
	public static String getFilenameExtension(File file)
	{
		try{
			String f=file.getName();
			int dotIndex=f.lastIndexOf(".");
			// a.txt gives txt, while a trailing dot (a.) or a leading-dot name (.x) gives an empty
			// string.
			return (dotIndex>0 && dotIndex<f.length()-1?f.substring(dotIndex+1):"");
		}catch(Exception e){}
		return "";
	}
	
	public static File getCacheDirectory(Context context,String subCacheDir)
	{
		File cacheDir = null;
		// The directory is only built as a File here, not created, so callers must create it
		// before writing.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir=new File(Environment.getExternalStorageDirectory(),"/Android/data/"+context.getPackageName()+"/"+subCacheDir);
		else
			cacheDir=new File(context.getCacheDir(),subCacheDir);
		
		return cacheDir;
	}

}
