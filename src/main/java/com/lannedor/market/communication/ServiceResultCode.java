/*
 * Integer result codes: 0 means success, 1001 to 1004 cover network timeout, network IO, unknown
 * and server errors, and 503 marks an unavailable server.
 */
package com.lannedor.market.communication;

public class ServiceResultCode {

	public final static int RESULT_CODE_OK = 0;
	public final static int RESULT_CODE_ERROR_NETWORK_TIMEOUT = 1001;
	public final static int RESULT_CODE_ERROR_NETWORK_IO = 1002;
	public final static int RESULT_CODE_ERROR_UNKNOWN = 1003;
	public final static int RESULT_CODE_ERROR_SERVER = 1004;
	public final static int RESULT_CODE_ERROR_SERVER_UNAVAILABLE = 503;
}
