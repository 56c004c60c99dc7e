/*
 * Serves HTTP GET and HEAD requests from one client socket on a thread of its own, and can keep
 * the connection open for further requests. run loops over readRequest, which fills the shared
 * header buffer and parses the request line, query parameters and headers, then over
 * handleRequest, which picks, creates or reuses a data source and calls sendResponse to write its
 * status, its headers and its stream. The source and type come from query parameters or from
 * setSource, and _requestQuit, set from another thread, can end the waits and the copy loop. The
 * public getters and buffering calls pass through to the current data source, and closeSession
 * frees everything at the end.
 */
package com.lorveria.vhttpproxy;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;

/**
 * One instance serves exactly one accepted socket and must be started once through startSession.
 */
class VHttpProxySession implements Runnable
{
	private static String TAG = "VHttpProxySession";
	/**
	 * This flag is shared by every session; enableSessionLog switches it, and it gates all debug
	 * logging.
	 */
	private static boolean DEBUG_SESSION = false;
	
	/**
	 * Maps a status code to the text written after "HTTP/1.1 " in sendError and sendResponse.
	 */
	public static final SparseArray<String> _STATUS_LINE_MAP;
	
	private DataSource _dataSource;
	
	private String _uri;
	private String _method;
	private String _version;
	private HashMap<String, String> _params = new HashMap<String, String>();
	private HashMap<String, String> _headers = new HashMap<String, String>();

	private long _sessionTid;
	private Socket _sessionSocket;
	private InputStream _socketInputStream;
	private OutputStream _socketOutputStream;
	
	/**
	 * The longest time, 20000 ms, that readRequest waits idle for a next request on a kept-alive
	 * connection before the session ends.
	 */
	private static long SESSION_KEEP_ALIVE_WAIT = 1000 * 20; 

	/**
	 * _autoBuffering and _bufferStatuslistener are kept here so that a data source created later
	 * in handleRequest gets them too.
	 */
	private boolean _autoBuffering;
	private String _source;
	private String _type;
	private int _offset;
	
	private boolean _closeSession;
	/**
	 * requestQuit sets this from another thread, and the wait, header-read and send loops poll it,
	 * hence volatile.
	 */
	private volatile boolean _requestQuit;
	
	private VHttpProxyDaemon.OnBufferingStatus _bufferStatuslistener;

	//buffer and input stream
	int _headerBufferSize = 8 * 1024;
	/**
	 * Holds one request head of at most 8 KB, and is also reused to drain any request body.
	 */
	byte[] _headerBuffer = new byte[_headerBufferSize];	
	private static int _responseBufferSize = 32 * 1024;
	private byte[] _responseBuffer = new byte[_responseBufferSize];

	private InputStream _dataSourceInputStream;
	/**
	 * Both wrap _headerBuffer once and are rewound for each request rather than rebuilt.
	 */
	private HeaderByteArrayInputStream _headerByteArrayInputStream;
	private BufferedReader _headerBufferdReader;

	private PrintWriter _printWriter;
	
	static {
		_STATUS_LINE_MAP = new SparseArray<String>();
		_STATUS_LINE_MAP.put(200, "200 OK");
		_STATUS_LINE_MAP.put(206, "206 Partial Content");
		_STATUS_LINE_MAP.put(400, "400 Bad Request");
		_STATUS_LINE_MAP.put(403, "403 Forbidden");
		_STATUS_LINE_MAP.put(404, "404 Not Found");
		_STATUS_LINE_MAP.put(416, "416 Requested Range Not Satisfiable");
		_STATUS_LINE_MAP.put(500, "500 Internal Server Error");
		_STATUS_LINE_MAP.put(501, "501 Not Implemented");
	}
	
	/**
	 * Each getter below passes through to the current data source and returns 0 or false while
	 * there is none, as before the first request or after closeSession.
	 */
	public int getDownloadSpeed()
	{
		if (_dataSource == null) {
			return 0;
		}
		return _dataSource.getDownloadSpeed();
	}
	
	public int getBufferPercent()
	{
		if (_dataSource == null) {
			log_e("session getBufferAvaiableBytes, _dataSource null");
			return 0;
		}
		return _dataSource.getBufferPercent();
	}
	
	public final long getTotalLength()
	{
		if (_dataSource == null) {
			return 0;
		}
		return _dataSource.getTotalLength();
	}
	
	public final long getBufferReadInBytes()
	{
		if (_dataSource == null) {
			return 0;
		}
		return _dataSource.getBufferReadInBytes();
	}
	
	public final long getBufferWriteOutBytes()
	{
		if (_dataSource == null) {
			return 0;
		}
		return _dataSource.getBufferWriteOutBytes();
	}
	
	public final int getBufferAvaiableBytes()
	{
		if (_dataSource == null) {
			log_e("session getBufferAvaiableBytes, _dataSource null");
			return 0;
		}
		return _dataSource.getBufferAvaiableBytes();
	}
	
	public final int  getPlayOffset()
	{
		if (_dataSource == null) {
			log_e("session getPlayOffset, _dataSource null");
			return 0;
		}
		return _dataSource.getPlayOffset();
	}

	public final int getHlsDuration()
	{
		if (_dataSource == null) {
			log_e("session getHlsDuration, _dataSource null");
			return 0;
		}
		return _dataSource.getHlsDuration();
	}
	
	public boolean isBuffering() {
		if (_dataSource == null) {
			return false;
		}
		return _dataSource.isBuffering(); 
	}

	public boolean startBuffering() {
		if (_dataSource == null) {
			return false;
		}
		return _dataSource.startBuffering(); 
	}
	
	public boolean stopBuffering() {
		if (_dataSource == null) {
			return false;
		}
		return _dataSource.stopBuffering(); 
	}
	
	/**
	 * The flag is stored even when no data source exists yet, and handleRequest applies it to the
	 * next one it creates, though this call then returns false.
	 */
	public boolean enableAutoBuffering(boolean enable) {
		_autoBuffering = enable;
		if (_dataSource == null) {
			return false;		
		}
		return _dataSource.enableAutoBuffering(enable); 
	}
	
	public boolean setOnBufferingStatusListener(VHttpProxyDaemon.OnBufferingStatus listener) {
		_bufferStatuslistener = listener;
		if (_dataSource == null) {
			return false;		
		}
		return _dataSource.setOnBufferingStatusListener(listener); 
	}
	
	/**
	 * These are defaults, used when a request carries no source or type query parameter.
	 */
	public void setSource(String source, String type)
	{
		_source = source;
		_type = type;
	}
	
	/**
	 * This is the default start offset, and an offset query parameter in a request replaces it.
	 */
	public void setPlayOffset(int offset)
	{
		_offset = offset; 
	}
	
	public void requestQuit()
	{
		_requestQuit = true;
	}

	/**
	 * The thread id is taken before start so that log lines from run carry it.
	 */
	public void startSession()
	{
		Thread t = new Thread(this);
		_sessionTid = t.getId();
		t.start();
	}

	/**
	 * Releases the data stream, the data source, both socket streams, the writer and the socket in
	 * that order, then drops the buffers and maps, so the session cannot run again afterwards.
	 */
	public void closeSession()
	{
		if (DEBUG_SESSION) {
			log_d("close session");
		}
		if (_dataSourceInputStream != null) {
			try {
				_dataSourceInputStream.close();	
			} catch (IOException e) {
				e.printStackTrace();
			}
			_dataSourceInputStream = null;
		}
		
		if(_dataSource != null){
			log_d("close data source in close session");
			_dataSource.close();
			_dataSource.release();
			_dataSource = null;
		}
		
		if (_socketInputStream != null) {
			try {
				_socketInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_socketInputStream = null;
		}

		if (_socketOutputStream != null) {
			try {
				_socketOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_socketOutputStream = null;
			// The writer is closed only when the output stream existed, since run creates both
			// together.
			_printWriter.close();
			_printWriter = null;
		}

		if (_sessionSocket != null) {
			try {
				_sessionSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_sessionSocket = null;
		}

		_headerBuffer = null;
		_responseBuffer = null;
		_headerByteArrayInputStream = null;
		_headerBufferdReader = null;
		_params = null;
		_headers = null;
	}

	/**
	 * Field initializers have already allocated _headerBuffer, so the stream and reader can wrap
	 * it here, and run opens the socket streams later.
	 */
	public VHttpProxySession(Socket s)
	{
		_headerByteArrayInputStream = new HeaderByteArrayInputStream(_headerBuffer, 0, _headerBufferSize);
		_headerBufferdReader = new BufferedReader(new InputStreamReader(_headerByteArrayInputStream), _headerBufferSize);
		_sessionSocket = s;
	}

	/**
	 * Returns the length of the head, that is the index just past the first CR LF CR LF, or -1 if
	 * there is none. For "\r\n\r\nX" with bufSize 5 the match ends at index 3 and the result is 4.
	 */
	private int findHeaderSplit(byte[] buf, int bufSize)
	{
		boolean match = false;
		int splitPos = 0;
		// the four bytes of a match must lie within the bytes received
		while (splitPos + 3 < bufSize) {
			if (buf[splitPos] == '\r') {
				if (buf[++splitPos] == '\n') {
					if (buf[++splitPos] == '\r') {
						if (buf[++splitPos] == '\n') {
							match = true;
							break;
						}
					}
				}
			}
			splitPos++;
		}
		// The final increment turns the index of the last '\n' into a length.
		splitPos++;
		return match ? splitPos : -1;
	}

	/**
	 * Leaves _method null when no line is read or the line does not split into exactly three
	 * space-separated fields, and run then closes the session.
	 */
	private void parseRequestLine(BufferedReader in) throws InterruptedException
	{
		try {
			String line = in.readLine();
			if (DEBUG_SESSION) {
				log_d("Header: " + line);
			}
			if (line == null) {
				return;
			}

			String[] fields = line.split(" ");
			if (fields.length != 3) {
				log_e("BAD REQUEST: %s", line);
				return;
			}

			_method = fields[0];
			_uri = fields[1];
			_version = fields[2];

			// Decode parms from query string.
			int pos = _uri.indexOf('?');
			// The query string is split off before the path is decoded, so an encoded '?' in the
			// path stays part of the path.
			if (pos >= 0) {
				parseQueryString(_uri.substring(pos + 1));
				_uri = Uri.decode(_uri.substring(0, pos));
			} else {
				_uri = Uri.decode(_uri);
			}
		} catch (Exception e) {
			// Errors are answered with a 500 response on the same connection, and the request
			// fields may stay null.
			sendError(500, "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Keys are trimmed and then decoded. A pair that does not split into exactly two parts is
	 * dropped, such as "flag", "a=" or "a=b=c", and a repeated key keeps its last value.
	 */
	private void parseQueryString(String parms) throws InterruptedException
	{
		if (parms == null) {
			return;
		}
		for (String query : parms.split("&")) {
			String kv[] = query.split("=");
			if (kv.length == 2) {
				_params.put(Uri.decode(kv[0].trim()), Uri.decode(kv[1]));
			}
		}
	}

	/**
	 * Reads until a blank line or the end of input. Names are trimmed and lower-cased so that
	 * lookups such as "connection" match, lines without ':' are skipped and a repeated name keeps
	 * its last value.
	 */
	private void parseHeaders(BufferedReader in) throws InterruptedException
	{
		try {
			while (true) {
				String line = in.readLine();
				if (line == null || line.trim().length() == 0) {
					return;
				}
				if (DEBUG_SESSION) {
					log_d("Header:" + line);
				}
				int pos = line.indexOf(':');
				if (pos >= 0) {
					_headers.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
				}
			}

		} catch (Exception e) {
			sendError(500, "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void readRequest() throws IOException, InterruptedException
	{
		//wait socket input stream data
		long current = System.currentTimeMillis();
		// Polls every 500 ms rather than blocking in read, so a quit request or the 20 s idle
		// limit can end the wait, and returning here leaves _method null.
		while (_socketInputStream.available() <= 0) {
			if (_requestQuit) {
				if (DEBUG_SESSION) {
					log_d("quit session for request quit");
				}
				return;
			}
			
			if (System.currentTimeMillis() - current > SESSION_KEEP_ALIVE_WAIT) {
				if (DEBUG_SESSION) {
					log_e("session reuse wait more than %d millisecond, no request, close session", SESSION_KEEP_ALIVE_WAIT);
				}
				return;
			}
			
			if (DEBUG_SESSION) {
				log_d("session wait 500 millisecond for session reuse input request");				
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// read till read header end '\r\n\r\n'
		int splitPos = -1;
		// Reads until the end of the head is seen, the 8 KB buffer is full or the stream ends, and
		// bytes of a body may arrive in the same read.
		int totalRead = 0;
		while (totalRead < _headerBufferSize) {
			int bytesRead = _socketInputStream.read(_headerBuffer, totalRead, _headerBufferSize - totalRead);
			if (bytesRead == -1) {
				if (DEBUG_SESSION) {
					log_d("end of socket input stream");
				}
				break;
			}
			totalRead += bytesRead;
			splitPos = findHeaderSplit(_headerBuffer, totalRead);
			if (splitPos != -1) {
				break;
			}
			
			if (_requestQuit) {
				if (DEBUG_SESSION) {
					log_d("quit session for request quit");
				}
				return;
			}
		}
		if (DEBUG_SESSION) {
			log_d("read input head length: " + totalRead);
		}
		
		// exit when no bytes were read
		if (totalRead == 0) {
			// Nothing was read, so _method stays null and run closes the session.
			log_d("no input head request read");
			return;
		}

		// parse request line and headers
		int bufferLength = totalRead;
		// Limits the header stream to the bytes of this request, so bytes left from an earlier,
		// longer request are not parsed.
		_headerByteArrayInputStream.reset(bufferLength);
		_headerBufferdReader.mark(0);
		_headerBufferdReader.reset();
		parseRequestLine(_headerBufferdReader);
		parseHeaders(_headerBufferdReader);

		//support for content will not use in GET/HEAD request
		long size = Long.MAX_VALUE;
		// Without Content-Length there is no body, and a non-numeric value is logged and likewise
		// treated as no body.
		String contentLength = _headers.get("content-length");
		if (contentLength != null) {
			try {
				size = Integer.parseInt(contentLength);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// we have more data socket input stream; splitPos is the length of the header
		if (size == Long.MAX_VALUE) {
			// no content
			size = 0;
		} else if (splitPos < bufferLength) {
			// Subtracts the body bytes already read along with the head: with Content-Length 500
			// and a 100-byte head, 120 bytes read leave 480 to drain.
			size -= (bufferLength - splitPos);
		}

		if (size > 0) {
			//no content should be here for GET/HEAD
			log_e("GET/HEAD should not content");
		}
		// the content that the first read did not hold is read and dropped
		while (bufferLength >= 0 && size > 0) {
			// The rest of the body is read into _headerBuffer and discarded until the count is
			// used up or the stream ends.
			bufferLength = _socketInputStream.read(_headerBuffer, 0, _headerBufferSize);
			size -= bufferLength;
		}
	}

	/**
	 * The message is only logged, the response always has an empty body and the status text comes
	 * from _STATUS_LINE_MAP.
	 */
	private void sendError(int status, String msg)
	{
		log_e("the error msg is: "+msg);
		_printWriter.print("HTTP/1.1 " + _STATUS_LINE_MAP.get(status) + " \r\nContent-Length: 0\r\n\r\n");
		_printWriter.flush();
	}

	/**
	 * Writes the status line and the headers from the data source in HashMap order, then copies
	 * its input stream to the socket in 32 KB chunks until the end of the stream.
	 */
	private void sendResponse() throws IOException
	{
		int status = _dataSource.getResponseStatus();
		HashMap<String, String> headers = _dataSource.getResponseHeaders();

		String statusline = _STATUS_LINE_MAP.get(status);
		if (statusline == null) {
			log_e("null status line, check it");
		}
		
		if (DEBUG_SESSION) {
			log_d("OUT STATUS: %d", status);
		}
		
		_printWriter.print("HTTP/1.1 " + statusline + " \r\n");
		if (headers != null) {
			for (String k : headers.keySet()) {
				if (DEBUG_SESSION) {
					log_d("OUT HEADER: '" + k + "' = '" + headers.get(k) + "'");
				}
				_printWriter.print(k + ": " + headers.get(k) + "\r\n");
			}
		}else {
			log_e("head is null, status is %d", status);
		}
		_printWriter.print("\r\n");
		_printWriter.flush();

		// data source input stream
		if (_dataSourceInputStream != null) {
			int bytesRead;
			int totalRead = 0;
			while ((bytesRead = _dataSourceInputStream.read(_responseBuffer, 0, _responseBufferSize)) != -1) {
				totalRead += bytesRead;
				// write till eof, no sleep for now
				if (bytesRead > 0) {
					// A zero-length read loops again, so the copy stops only at the end of the
					// stream or, after an empty read, on a quit request.
					_socketOutputStream.write(_responseBuffer, 0, bytesRead);
					continue;
				}
				// nothing read, stop only on quit request
				if (_requestQuit) {
					if (DEBUG_SESSION) {
						log_d("quit session for request quit");
					}
					break;
				}
			}

			if (DEBUG_SESSION) {
				log_d("end of session send, write %d bytes to socket outputstream", totalRead);
			}
		}
		_socketOutputStream.flush();
	}

	/**
	 * The query parameters source, type and offset override the values set through setSource and
	 * setPlayOffset.
	 */
	public void handleRequest() throws IOException
	{
		if (DEBUG_SESSION) {
			log_d(_method + " '" + _uri + "' ");
		}

		if (!_method.equals("GET") && !_method.equals("HEAD")) {
			// only GET & HEAD are supported
			if (DEBUG_SESSION) {
				log_e("not support " + _method);
			}
			sendError(501, "not support");
			return ;
		}

		if (DEBUG_SESSION) {
			for (String k : _headers.keySet()) {
				log_d("IN HEADER: '" + k + "' = '" + _headers.get(k) + "'");
			}

			for (String k : _params.keySet()) {
				log_d("IN PARAMETER: '" + k + "' = '" + _params.get(k) + "'");
			}
		}
				
		String source = _params.get("source");
		if (source == null) {
			source = _source;
		}
		// A missing source is only logged, and the data source is then opened with null.
		if (source == null) {
			log_e("no source parameter");
		}
		
		String type = _params.get("type");
		if (type == null) {
			type = _type;
		}
		if (type == null) {
			log_e("no type parameter");
			sendError(400, "no type parameter");
			return;
		}
		
		String offset = _params.get("offset");
		if (offset != null) {
			try {
				// An offset that cannot be parsed is logged and the previous offset is kept.
				_offset = Integer.valueOf(offset);
			} catch (Exception e) {
				log_e("wrong offset parameter: " + offset);
			}
		}

		// try to reuse the data source, drop it if type or source changed
		if (_dataSource != null) {
			// The existing data source is kept only when its type matches and it accepts the new
			// source, otherwise it is released and a new one is built below.
			_dataSource.setRequestHeaders(_headers);
			if (!type.equals(_dataSource.getSourceType()) || !_dataSource.canReuse(source)) {
				_dataSourceInputStream.close();
				_dataSourceInputStream = null;
				_dataSource.release();
				_dataSource = null;
			}
		}

		int r = 0;
		if (_dataSource == null) {
			// new data source for first request of a session
			if (DEBUG_SESSION) {
				log_d("new data source");
			}
			
			// The type selects the implementation, and an unknown type returns without writing any
			// response.
			if (type.equals("hls")) {
				_dataSource = new DataSourceHttpLive();
			}else if (type.equals("local")) {
				_dataSource = new DataSourceFile();
			}else if(type.equals("normal")){
				_dataSource = new DataSourceHttpOne();
			}else { 
				log_e("need type parameter");
				return ;
			}
			// Settings are applied before open, including the listener and auto-buffering flag
			// stored before any data source existed.
			_dataSource.setRequestHeaders(_headers);			
			_dataSource.setOnBufferingStatusListener(_bufferStatuslistener);
			_dataSource.enableAutoBuffering(_autoBuffering);
			_dataSource.setPlayOffset(_offset);		
			r = _dataSource.open(source, false);
			_dataSourceInputStream = _dataSource.getInputStream();
		} else {
			// reuse data source for more than one request
			if (DEBUG_SESSION) {
				log_d("reuse data source");
			}
			// A reused source keeps the input stream fetched when it was first opened.
			r = _dataSource.open(source, true);
		}

		// open data source error
		if (r != 0) {
			log_e("open data source error");
			sendError(_dataSource.getResponseStatus(), "open data source error");
			// Closing a socket's input stream also closes the socket, so the session ends on the
			// next pass of run, which fails to get a stream, or when its loop exits.
			_socketInputStream.close();
			_socketInputStream = null;
			return ;
		}

		// Waits with no time limit until the data source reports a status code.
		while (_dataSource.getResponseStatus() == 0) {
			if (DEBUG_SESSION) {
				log_d("wait 200 millisecond for response code");
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// handle response
		sendResponse();
		// Only closes the source, and the object stays for the next request on this connection
		// until a mismatch or closeSession releases it.
		_dataSource.close();
	}

	/**
	 * Serves requests one after another on the same socket, and any exception ends the session
	 * through closeSession.
	 */
	public void run()
	{
		if (DEBUG_SESSION) {
			log_d("a new http session start running");
		}

		try {
			do {
				// new or reuse session, reset input output stream and print writer
				if (_socketInputStream == null) {
					// The streams are fetched only when null, so a kept-alive connection reuses
					// them.
					_socketInputStream = _sessionSocket.getInputStream();	
				}
				if (_socketOutputStream == null) {
					_socketOutputStream = _sessionSocket.getOutputStream();
					_printWriter = new PrintWriter(_socketOutputStream);
				}
				// reset parameters header and request
				_params.clear();
				_headers.clear();
				_method = null;
				_uri = null;
				_version = null;
				
				// read request line and headers
				readRequest();

				//no request should break and close session
				if (_method == null || _socketInputStream == null) {
					if (DEBUG_SESSION) {
						log_d("close session for end of socket inputstream");
					}
					closeSession();
					return;
				}
				
				// get & parse request line and headers
				String connection = _headers.get("connection");
				// HTTP/1.1 stays open unless Connection is close, and HTTP/1.0 closes unless
				// Connection is Keep-Alive. Any other version keeps the previous value, which is
				// false on the first request.
				if (_version.equals("HTTP/1.1")) {
					_closeSession = false;
					if (connection != null) {
						if (connection.equalsIgnoreCase("close")) {
							_closeSession = true;
						}
					}
				} else if (_version.equals("HTTP/1.0")) {
					_closeSession = true;
					if (connection != null) {
						if (connection.equalsIgnoreCase("Keep-Alive")) {
							_closeSession = false;
						}
					}
				}
	
				// http request and response handling
				handleRequest();
			} while (!_closeSession);
			
			if (DEBUG_SESSION) {
				log_d("close session for _closeSession");
			}
			closeSession();
		} catch (Exception e) {
			if (DEBUG_SESSION) {
				log_e("io exception of session write");
				e.printStackTrace();
				log_d("close session for exception");
			}
			closeSession();
		}
	}

	/**
	 * A ByteArrayInputStream whose readable length can be changed, so the single header buffer
	 * serves every request.
	 */
	class HeaderByteArrayInputStream extends ByteArrayInputStream
	{
		public HeaderByteArrayInputStream(byte[] buf)
		{
			super(buf);
		}

		public HeaderByteArrayInputStream(byte[] buf, int offset, int length)
		{
			super(buf, offset, length);
		}

		/**
		 * Rewinds to the start and makes exactly length bytes readable, so reset(120) exposes
		 * bytes 0 to 119 of the buffer.
		 */
		public void reset(int length)
		{
			this.mark = 0;
			this.pos = 0;
			this.count = length;
		}
	}
	
	/**
	 * The flag is static, so this switches debug logging for every session at once.
	 */
	static void enableSessionLog(boolean enable) {
		DEBUG_SESSION = enable;
	}
	
	/*
	 * log api for session instance
	 */
	void log_d(String message)
	{
		// The session thread id is prefixed so that log lines of different sessions can be told
		// apart.
		Log.d(TAG, "Thread " + _sessionTid + " Session: " + message);
	}

	void log_e(String message)
	{
		Log.e(TAG, "Thread " + _sessionTid + " Session: " + message);
	}

	void log_d(String format, Object... args)
	{
		Log.d(TAG, "Thread " + _sessionTid + " Session: " + String.format(format, args));
	}

	void log_e(String format, Object... args)
	{
		Log.e(TAG, "Thread " + _sessionTid + " Session: " + String.format(format, args));
	}

}
