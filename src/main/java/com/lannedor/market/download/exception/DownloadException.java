/*
 * Checked exception for download failures that carries an integer code: negative constants name
 * local categories, and any other value, such as an HTTP status, is classified by the is...
 * predicates.
 */
package com.lannedor.market.download.exception;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class DownloadException extends Exception
{
	public static final int ERROR_CODE_NETWORK = -1;
	public static final int ERROR_CODE_DOWNLOAD = -2;
	public static final int ERROR_CODE_DISK = -3;
	
	private static final long serialVersionUID = 7894779252291642740L;
	/**
	 * Stays zero when the throwable constructor wraps anything other than an IOException or
	 * ClientProtocolException, and zero matches none of the predicates.
	 */
	int errorCode;

	public DownloadException(int errorCode)
	{
		super();
		this.errorCode = errorCode;
	}

	public DownloadException(Throwable throwable)
	{
		super(throwable);
		
		if(throwable instanceof IOException || throwable instanceof ClientProtocolException)
			errorCode = ERROR_CODE_NETWORK;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public boolean isServerError()
	{
		// Covers the HTTP 5xx range, so 503 returns true and 600 returns false.
		return errorCode < 600 && errorCode >= 500;
	}
	
	public boolean isForbiddenError()
	{
		return errorCode == 403;
	}
	
	public boolean isNetworkError()
	{
		return errorCode == ERROR_CODE_NETWORK;
	}
	
	public boolean isDownloadError()
	{
		return errorCode == ERROR_CODE_DOWNLOAD;
	}
	
	public boolean isDiskError()
	{
		return errorCode == ERROR_CODE_DISK;
	}
}
