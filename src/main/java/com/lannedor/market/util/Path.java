/*
 * Wraps a File together with its path string and adds existence checks, name and extension
 * parsing, and whole-file text reading and writing. Errors in these are printed and not passed on.
 */
package com.lannedor.market.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * This class represents a file or directory Path on phone OR device memory
 */
public class Path
{
	File file;
	String path;
	
	public Path(File f)
	{
		this.file=f;
		this.path=f.getAbsolutePath();
	}
	
	public Path(String path)
	{
		this.path=path;
		this.file=new File(path);
	}
	
	public boolean exists()
	{
		return file.exists();
	}
	
	public boolean isDirectory()
	{
		return file.isDirectory();
	}
	
	public boolean isFile()
	{
		return file.isFile();
	}
	
	public String getExtension()
	{
		String[] a =path.split("\\.");
		// Splits the whole path on dots, so /sdcard/a.tar.gz gives gz, and a path with no dot
		// gives a single piece and so an empty string.
		return (a!=null && a.length>1?a[a.length-1]:"");
	}
	
	public String getFilename()
	{
		return file.getName();
	}
	
	public String getFilenameWitoutExtension()
	{
		try{
			String f=file.getName();
			int dotIndex=f.lastIndexOf(".");
			// dotIndex>0 keeps a name that starts with a dot, such as .nomedia, whole; a.b.txt
			// gives a.b.
			return (dotIndex>0?f.substring(0, dotIndex):f);
		}catch(Exception e){}
		return "";
	}
	
	public String readToEnd()
	{
		try
		{
			// Returns early because a zero-length buffer would make read return 0 every time and
			// the loop would never reach -1.
			if(file.length()==0)
				return "";

			BufferedReader br = new BufferedReader( new FileReader(file));
			// The buffer is sized from the byte length; the loop still reads until -1 if the text
			// needs more passes.
			char[] buffer = new char[(int) file.length()];
			StringBuilder sb = new StringBuilder();
			int n;
			while((n = br.read(buffer, 0, buffer.length)) != -1)
				sb.append(buffer, 0, n);
			br.close();
			return sb.toString();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// A read error gives the same empty result as an empty file.
		return "";
	}
	
	public void writeStringContent(String txt, boolean append)
	{
		try
		{
			FileWriter wr = new FileWriter(file, append);
			try
			{
				wr.write(txt);
			}
			finally
			{
				wr.close();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
