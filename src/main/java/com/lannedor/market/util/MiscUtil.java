package com.lannedor.market.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

public class MiscUtil
{
	/**
	 * Shuffles a list of objects
	 * @param list The input list
	 */
	public static void shuffleList(List list)
	{
		int i, n=list.size();
		Random rand = new Random();
		// The first random value is drawn and discarded.
		rand.nextInt();
		for(i=0; i<n; i++)
		{
			// Fisher-Yates: each slot takes a random element from the not-yet-placed tail [i, n).
			// With n=3, i=0 picks from 0..2 and i=2 can only pick 2.
			int change = i + rand.nextInt(n-i);
			swap(list, i, change);
		}
	}
	private static void swap(List list, int i, int change)
	{
		Object helper = list.get(i);
		list.set(i, list.get(change));
		list.set(change, helper);
	} //end-shuffle
	//---------------------------------------------------------------------------------------------------
	/**
	* used to write from is to os
	* @param is inputStream
	* @param os OutputStream
	* @param bufferSize
	* @return totalCount of read bytes
	* @throws IOException
	*/
   public  static int copyStream(InputStream is, OutputStream os,int bufferSize) throws IOException
    {
        byte[] buffer = new byte[bufferSize]; // or other buffer size
        int read;
        int totalCount=0;

       Log.i("Cando2","Copying stream...");
        // Copies until end of stream and returns the byte count. Neither stream is closed here.
        while ((read = is.read(buffer, 0, bufferSize)) != -1) {
            os.write(buffer, 0, read);
            totalCount+=read;
            Log.i("Cando2","Copying stream: "+totalCount+" bytes copied totally. ");
        }

        os.flush();
        return totalCount;
    }
	 /**
	* used to write from is to os
	* @param is inputStream
	* @param os OutputStream
	* @param size Size of data in stream that must be copied
	* @param bufferSize
	* @return totalCount of read bytes
	* @throws IOException
	*/
   public  static int copyStream(InputStream is, OutputStream os,int size,int bufferSize) throws IOException
    {
       // The buffer is never larger than the amount requested.
       if(size<bufferSize)
           bufferSize=size;

        byte[] buffer = new byte[bufferSize]; // or other buffer size
        int read,rem;
        int totalCount=size;

       Log.i("Cando2","Copying stream...size="+size);
       rem=size;
        do
        {
            read = is.read(buffer, 0, (rem > bufferSize?bufferSize:rem));// rem can be greater than internal buffer size...
            if(read==-1) break;
            os.write(buffer, 0, read);
            rem-=read;
            Log.i("Cando2","Copying stream: "+read+" bytes copied. "+rem+" remained.");
        } while ((rem>0));

        os.flush();
        // Returns the bytes actually copied. With size=5000 and a stream that ends after 3000, rem
        // is 2000 and the result is 3000.
        return totalCount-rem;
    }
    
    public static String readString(InputStream is,int maxSize) throws IOException
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	int b;
    	
    	// Reads at most maxSize bytes. Zero bytes are dropped, so a field padded by writeString
    	// comes back trimmed. Bytes are decoded with the platform default charset.
    	for(int i=0;i<maxSize;i++)
    	{
    		b=is.read();
    		if(b==-1) break;
    		
    		//b can have zeros between chars but its safe to remove 0's
    		if(b!=0)
    			out.write(b);
    	}
    	
    	return out.toString();
    }
    
    public static void writeString(OutputStream os,String str,int size) throws IOException
    {
    	byte b[]=str.getBytes();
    	// Writes exactly size bytes, truncating longer strings. A 3-byte string with size=8 writes
    	// 3 bytes and then 5 zeros.
    	int writeCnt= b.length<size?b.length:size;
    	os.write(b,0,writeCnt);
    	
    	//if size of string is smaller than full space then write zeros
    	for(int i=0;i<size-writeCnt;i++)
    	{
    		os.write(0);
    	}
    }
    
    /**
     * Stops at end of stream or on any exception and returns the bytes read so far.
     */
    public static int readStream(InputStream is,int size,byte buffer[],int startPos)
    {
    	int rem=size,totalRead=0;
    	try	{
	    	do
	    	{
	    		int c=is.read(buffer,startPos+totalRead,rem);
	    		
	    		if(c==-1) break;
	    		
	    		rem-=c;
	    		totalRead+=c;
	    	
		    }while(rem!=0);
    	}catch(Exception e)
    	{
    	}
    	
    	return totalRead;
    }
    
    public static void writeInt(OutputStream os,int value)
    {
    	// Little-endian, low byte first: 0x12345678 is written as 78 56 34 12. OutputStream.write
    	// keeps only the low 8 bits of each value.
    	int i[]  = { value & 0x000000FF, (value & 0x0000FF00) >> 8, (value & 0x00FF0000) >> 16, (value & 0xFF000000) >> 24 };
		try {
			os.write(i[0]);
			os.write(i[1]);
			os.write(i[2]);
			os.write(i[3]);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    //reads a little-endian int as written by writeInt
    public static int readInt(InputStream is) throws IOException
    {
    	int b0=is.read(),b1=is.read(),b2=is.read(),b3=is.read();
    	if((b0|b1|b2|b3)<0) throw new EOFException();
    	return  b0 | (b1 << 8) | (b2 << 16)| (b3 << 24) ;

    }

    public static boolean isValidEmailFormat(String strEmail)
    {
    	return StringUtil.isValidEmailFormat(strEmail);
    }

    public static boolean isValidMobileNumberFormat(String strMobile)
    {
    	return StringUtil.isValidMobileNumberFormat(strMobile);
    }
}
