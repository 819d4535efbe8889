/*
 * Checked exception that carries a numeric error code, optionally with a message and a cause;
 * callers read the code back with getErrorCode.
 */
package jp.co.dorsaria.panoramasample.panohelper;

public class PanoNwClientException extends Exception
{
	private long errorCode;

	public PanoNwClientException(long errCode) 
	{
		errorCode = errCode;
	}
	

	public PanoNwClientException(long errCode, String msg) 
	{
		super(msg);
		errorCode = errCode;
	}

	

	public PanoNwClientException(long errCode, String msg, Exception innerEx) 
	{
		super(msg, innerEx);
		errorCode = errCode;
	}

	public long getErrorCode()
	{
		return errorCode;
	}
}
