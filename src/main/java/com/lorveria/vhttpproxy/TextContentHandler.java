/*
 * Holds the full text of a response body, read in one pass from the stream given to handle();
 * getContent() returns it afterwards, or the empty string if nothing was read.
 */
package com.lorveria.vhttpproxy;

import java.io.InputStream;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Scanner;

/*package*/class TextContentHandler implements HttpHandler {

	private String _content = "";
	
	@Override
	public boolean handle(InputStream is, HashMap<String, String> headers,
			long contentLength, int status) {
		if (is == null) {
			return false;
		}
		try {
			// The "\A" delimiter matches only the start of input, so next() returns the whole
			// stream as one token; an empty stream throws NoSuchElementException, and _content
			// keeps its earlier value.
			_content = new Scanner(is).useDelimiter("\\A").next();
		} catch (NoSuchElementException e) {
			return false;
		}
		return true;
	}

	public String getContent() {
		return _content;	
	}
}
