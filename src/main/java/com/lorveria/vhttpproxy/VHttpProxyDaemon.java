/*
 * Runs a local HTTP server on a fixed port and hands each accepted connection to a
 * VHttpProxySession. The constructor opens the listening socket and prepares an accept thread, and
 * start() launches that thread. Each new connection asks the previous session to quit, so only the
 * latest session is kept. Settings made on the daemon (listener, auto-buffering, source, type,
 * offset) are stored in fields and copied into every new session. The query methods forward to
 * that session or return 0/false when none exists yet, and the build*Uri methods make URIs that
 * point players at this server.
 */
package com.lorveria.vhttpproxy;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public final class VHttpProxyDaemon {

	private static String TAG = "VProxyHttpd"; 

	private String _serverRoot;
	private int _httpdPort;
	private ServerSocket _httpdSocket;
	private Thread _httpdThread;
	private Runnable _httpdRunnable;
	/**
	 * Captured when the thread object is made, before it starts, so the log lines in run() can
	 * show it.
	 */
	private long _httpdTid;
	private boolean _running;
	private VHttpProxySession _lastSession;
	private OnBufferingStatus _bufferStatuslistener;
	private boolean _autoBuffering;
	private String _source;
	private String _type;
	private int _offset;

	public VHttpProxyDaemon(int port) throws IOException{
		_httpdPort = port;		
		// Computed once here, so URIs built later keep the address found at construction even if
		// the network changes.
		_serverRoot = "http://" + getLocalIpAddress() + ":" + _httpdPort;
		_httpdSocket = new ServerSocket(_httpdPort);
		
		_httpdRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "VProxyHttpd running at port " + _httpdPort +
						", tid " + _httpdTid);
				try {
					// The loop has no exit of its own; it ends only when accept() or a session
					// call throws, as when stop() closes the socket.
					while (true) {
						//开始接收数据 
						Socket s = _httpdSocket.accept();
						
						// Asking the old session to quit before replacing it keeps a single active
						// session per daemon.
						if (_lastSession != null) {
							Log.d(TAG, "VProxyHttpd close last session for accept new session");
							_lastSession.requestQuit();
							_lastSession = null;
						}
						
						_lastSession =new VHttpProxySession(s);
						// These stored values are copied at accept time, so setters called on the
						// daemon before a player connects still reach its session.
						_lastSession.setOnBufferingStatusListener(_bufferStatuslistener);
						_lastSession.enableAutoBuffering(_autoBuffering);
						_lastSession.setSource(_source, _type);
						_lastSession.setPlayOffset(_offset);
						
						_lastSession.startSession();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.d(TAG, "VProxyHttpd exit at port " + _httpdPort +
						", tid " + _httpdTid);
			}
		};
		// The thread is only created here; nothing is served until start() runs it.
		_httpdThread = new Thread(_httpdRunnable);
		_httpdTid = _httpdThread.getId();
	}

	public void start() {
		if (_running) {
			Log.w(TAG, "VProxyHttpd already running");
			return;
		}
		// stop() closed the socket and ended the thread: a restart takes new ones on the same port
		if (_httpdThread == null) {
			try {
				_httpdSocket = new ServerSocket(_httpdPort);
			} catch (IOException e) {
				Log.e(TAG, "VProxyHttpd can't listen at port " + _httpdPort + ": " + e);
				return;
			}
			_httpdThread = new Thread(_httpdRunnable);
			_httpdTid = _httpdThread.getId();
		}
		// HttpHelper is set up before the accept thread starts and shut down in stop() after that
		// thread has ended.
		HttpHelper.init();
		_httpdThread.start();
		_running = true;
	}

	public void stop() {
		if (!_running) {
			return;
		}
		if (_httpdSocket != null) {
			// Closing the socket makes the blocked accept() throw, which ends the loop so join()
			// can return; if close or join throws, the fields stay set and the next start() reuses
			// them.
			try { _httpdSocket.close(); 
			_httpdThread.join(); 
			HttpHelper.shutdown();				
			_httpdSocket = null; 
			_httpdThread = null; 
			} catch (Exception e) { e.printStackTrace(); }
		}
		// the accept thread has ended, so the last session is asked to quit here
		if (_lastSession != null) {
			_lastSession.requestQuit();
		}
		_running = false;
	}

	/**
	 * Before the first connection, and after stop() until a new one, these getters report 0 or
	 * false instead of failing.
	 */
	public int getDownloadSpeed() {
		if (_lastSession == null) {
			return 0;
		}
		return _lastSession.getDownloadSpeed();		
	}
	
	public int getBufferPercent() {
		if (_lastSession == null) {
			Log.e(TAG, "daemon getBufferPercent, _lastSession null");
			return 0;
		}
		return _lastSession.getBufferPercent();
	}
	
	public long getTotalLength() {
		if (_lastSession == null) {
			return 0;
		}
		return _lastSession.getTotalLength();
	}
	
	public long getBufferReadInBytes() {
		if (_lastSession == null) {
			return 0;
		}
		return _lastSession.getBufferReadInBytes();
	}
	
	public long getBufferWriteOutBytes() {
		if (_lastSession == null) {
			return 0;
		}
		return _lastSession.getBufferWriteOutBytes();
	}
	
	public int getBufferAvaiableBytes() {
		if (_lastSession == null) {
			Log.e(TAG, "daemon getBufferAvaiableBytes, _lastSession null");
			return 0;
		}
		return _lastSession.getBufferAvaiableBytes();
	}
	
	public int getPlayOffset() {
		if (_lastSession == null) {
			Log.e(TAG, "daemon getPlayOffset, _lastSession null");
			return 0;
		}
		return _lastSession.getPlayOffset();
	}
	
	public int getHlsDuration() {
		if (_lastSession == null) {
			Log.e(TAG, "daemon getHlsDuration, _lastSession null");
			return 0;
		}
		return _lastSession.getHlsDuration();
	}
	
	public boolean isBuffering() {
		if (_lastSession == null) {
			return false;
		}
		
		return _lastSession.isBuffering();
	}
	
	/**
	 * The flag is stored even without a session so that later sessions get it; a false result only
	 * means no live session took it now.
	 */
	public boolean enableAutoBuffering(boolean on) {
		_autoBuffering = on;

		if (_lastSession == null) {
			return false;
		}

		return _lastSession.enableAutoBuffering(on);
	}
	
	public boolean startBuffering() {
		if (_lastSession == null) {
			return false;
		}

		return _lastSession.startBuffering();
	}
	
	public boolean stopBuffering() {
		if (_lastSession == null) {
			return false;
		}

		return _lastSession.stopBuffering();
	}
	
	public boolean setOnBufferingStatusListener(OnBufferingStatus listener) {
		_bufferStatuslistener = listener;

		if (_lastSession == null) {
			return false;
		}

		return _lastSession.setOnBufferingStatusListener(listener);
	}
	
	/**
	 * Touches only the stored fields, so the current session keeps its source and only connections
	 * accepted afterwards use the new one.
	 */
	public void setSource(String source, String type, int offset) {
		_source = source;
		_type = type;
		_offset = offset;
	}
	
	public void setPlayOffset(int offset){
		_offset = offset;
	}
	
	public void setBufferSize(int size) {
		DataSource.setBufferSize(size);
	}

	/**
	 * The query parameters are encoded into a query-only Uri, and that Uri's string is appended as
	 * an encoded path after the server root. For example, port 8080, source "a b" and type "local"
	 * give the server root, a slash, then "?source=a%20b&type=local".
	 */
	public Uri buildUri(String source, String type) {
		Uri query = new Uri.Builder()
			.appendQueryParameter("source", source)
			.appendQueryParameter("type", type).build();
		
		return new Uri.Builder()
			.encodedPath(_serverRoot)
			.appendEncodedPath(query.toString())
			.build();
	}
	
	public Uri buildFileUri(String file) {
		if (file == null) {
			return null;
		}
		return buildUri(file, "local");
	}

	public Uri buildHttpUri(String url) {
		if (url == null) {
			return null;
		}
		return buildUri(url, "normal");
	}

	public Uri buildHlsUri(String url) {
		if (url == null) {
			return null;
		}
		return buildUri(url, "hls");
	}
	
	public Uri buildHlsUri(String url, int offset) {
		if (url == null) {
			return null;
		}
		// A negative offset yields null rather than a URI.
		if (offset < 0) {
			return null;
		}
		Uri query = new Uri.Builder()
		.appendQueryParameter("source", url)
		.appendQueryParameter("type", "hls")
		.appendQueryParameter("offset", ""+offset)
		.build();
		
		return new Uri.Builder()
			.encodedPath(_serverRoot)
			.appendEncodedPath(query.toString())
			.build();
	}
	
	/**
	 * Callbacks set through the daemon are passed to every session it creates.
	 */
	public static interface OnBufferingStatus {
		void onStartOfBuffering();
		void onStopOfBuffering();
		void onUpdateBuffering(int bufferedSizeInBytes);
	}

	// below are log config
	public static void enableSessionLog(boolean enabled) { 
		VHttpProxySession.enableSessionLog(enabled);
	}
	
	public static void enableDataSourceLog(boolean enabled) {
		DataSource.enableDataSourceLog(enabled);
	}
	
	public static void enableDataSourceBufferLog(boolean enabled) {
		DataSource.enableDataSourceBufferLog(enabled);
	}
	
	public static void enableDataSourceM3u8Log(boolean enabled) {
		DataSource.enableDataSourceM3u8Log(enabled);
	}

	//////////////////////////////////////////////////////////////////////////
	// Helpers

	private static String getLocalIpAddress() {

		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order; if none
			// is found or enumeration fails, it falls back to 127.0.0.1.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() &&
							(inetAddress instanceof Inet4Address)) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, ex.toString());
		}
		return "127.0.0.1";
	}
	
	private static String getExternalStoragePath() {
		
		String state = Environment.getExternalStorageState();
		// Returns null unless storage is mounted either read-write or read-only.
		if (!Environment.MEDIA_MOUNTED.equals(state) &&
				!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return null;
		}
		
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
