/*
 * Appends timestamped lines to log.txt through the single shared Instance; init must run first so
 * the file is set.
 */
package com.lannedor.market.util;

import android.content.Context;

import com.lannedor.market.image.ImageLoaderConfig;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{
	private static final String FILENAME = "log.txt";
	
	File logFile; 
	
	static public Logger Instance = new Logger();
	
	public void init(Context ctx)
	{
		// Takes ImageLoaderConfig.CacheDir as it is at this moment, so that directory must be set
		// before init.
		logFile = new File(ImageLoaderConfig.CacheDir, FILENAME);
	}
	
	public synchronized void add(String text)
	{
		try
		{
			// The file is reopened in append mode on each call, and synchronized keeps concurrent
			// lines from interleaving.
			FileWriter wr = new FileWriter(logFile,true);
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				wr.write(sdf.format(new Date(System.currentTimeMillis())) + ": " + text + "\r\n");
			}
			finally
			{
				wr.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
