/*
 * Callback that receives a response body stream, headers, length and status.
 */
package com.lorveria.vhttpproxy;

import java.io.InputStream;
import java.util.HashMap;

interface HttpHandler {
	
	boolean handle(InputStream in, HashMap<String, String> headers, 
			long contentLength, int status);
}
