/*
 * Checked exception with no state beyond message and cause; each of its four constructors passes
 * straight to Exception's.
 */
package com.lannedor.market.download.exception;

public class SkipException extends Exception
{
	private static final long serialVersionUID = -9119438346796317291L;

	public SkipException()
	{
		super();
	}

	public SkipException(String detailMessage)
	{
		super(detailMessage);
	}

	public SkipException(Throwable throwable)
	{
		super(throwable);
	}

	public SkipException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
