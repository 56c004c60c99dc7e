package com.lorveria.vhttpproxy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for sources that fill a circular buffer with write() on a producer thread while consumers
 * drain it with read(). Byte counters and range fields are shared between those threads.
 */
abstract class DataSource
{

	private static String TAG = "DataSource";

	// 2M for data buffering
	private static int DATASOURCE_BUFFER_SIZE = 2 * 1024 * 1024;

	// buffering lasts until the circle buffer holds at least BUFFERING_SIZE
	// bytes
	private static int BUFFERING_SIZE = DATASOURCE_BUFFER_SIZE - (64 * 1024);

	// the buffering process take at most 60 * 1000 millisecond = 60 seconds
	private static int MAX_BUFFERING_TIME = 60 * 1000;

	// In range mode, allow skipping some data for reading from circle buffer.
	protected static int ALLOW_RANGE_DELTA = 512 * 1024;

	protected static boolean DEBUG_DATASOURCE = false;
	protected static boolean DEBUG_BUFFER = false;
	protected static boolean DEBUG_M3U8 = false;

	// original source data(url or file path)
	protected String _source;
	// source total data length
	protected long _totalLength = -1;

	// total bytes written into the buffer
	protected long _bufferInBytes;
	// total read bytes from the buffer
	protected long _bufferOutBytes;

	// requested range(from Range header) if exist
	protected long _rangeStart = -1;
	protected long _rangeEnd = -1;

	// source offset of the first buffered byte
	protected long _rangeOffset;

	// if range mode then skip some data
	protected int _rangeSkip;

	// seek time offset requested by the application
	protected int _playOffset;

	protected int _hlsDuration;

	// end of data reached
	protected volatile boolean _eof;

	// true when reading should quit
	protected volatile boolean _quit;

	// data buffering, it is a circle buffer
	protected CircleBuffer _buffer = new CircleBuffer(DATASOURCE_BUFFER_SIZE);

	// infomation of HTTP request, buffer, etc
	protected long _startTime = System.currentTimeMillis();
	protected int _responseStatus;
	protected long _contentLength;
	protected String _contentType;
	protected HashMap<String, String> _requestHeaders;
	protected HashMap<String, String> _responseHeaders;

	// true if it is buffering
	protected boolean _isBuffering;

	// if it is true, do data auto buffering for next read
	protected boolean _enableAutoBuffering;

	// buffering is force requested by external component
	protected boolean _doBuffer;

	protected VHttpProxyDaemon.OnBufferingStatus _bufferingListener;

	private static SimpleDateFormat _dateFormater = new SimpleDateFormat( "E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US );

	static {
		_dateFormater.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
	}

	/**
	 * Set overall buffer size for data buffering
	 * 
	 * @param size
	 *            size of buffer in bytes
	 */
	static void setBufferSize( int size )
	{
		// A zero or negative size falls back to the 2 MB default. Only buffers created after this
		// call see the new size, because _buffer is sized when the instance is created.
		if ( size <= 0 ) {
			size = 2 * 1024 * 1024;
		}
		DATASOURCE_BUFFER_SIZE = size;
		// Kept 64 KB below the buffer size so the buffering wait can end before the writer has to
		// block for room.
		BUFFERING_SIZE = DATASOURCE_BUFFER_SIZE - (64 * 1024);
	}

	/**
	 * Prepare data source for reading data
	 * 
	 * @param source
	 *            URL or file path
	 * @param reuse
	 *            true when this source serves a further request of its session
	 * @return 0, success
	 */
	public abstract int open( String source, boolean reuse );

	/**
	 * Quit reading data
	 * 
	 * @return 0, success
	 */
	public abstract int close();

	/**
	 * Release the data source
	 */
	public abstract void release();

	/**
	 * Auto buffering is only worth it when enabled, a response status has been set, at least
	 * BUFFERING_SIZE source bytes remain after the current position, and the request is not a
	 * range shorter than 1024 bytes.
	 */
	private boolean needAutoBuffering()
	{
		if ( !_enableAutoBuffering ) {
			return false;
		}

		if ( _responseStatus == 0 ) {
			return false;
		}

		// there is not too much data. don't buffer
		if ( _totalLength - _bufferOutBytes - _rangeOffset < BUFFERING_SIZE ) {
			log_i( TAG, "reach the tail [%d-%d], don't buffering", _rangeOffset + _bufferOutBytes, _totalLength );
			return false;
		}

		// range is small. don't buffer
		if ( _rangeEnd >= 0 && (_rangeEnd - _rangeStart) < 1024 ) {
			log_i( TAG, "range is small [%d-%d], don't buffering", _rangeStart, _rangeEnd );
			return false;
		}

		return true;
	}

	/**
	 * Blocks the reading thread, polling once a second, until the buffer holds BUFFERING_SIZE
	 * bytes. It also ends after MAX_BUFFERING_TIME, on _quit, or when stopBuffering() clears
	 * _isBuffering. The listener always gets a stop call after a start call.
	 */
	private void doBuffering()
	{

		if ( DEBUG_DATASOURCE ) {
			log_i( TAG, "begin of buffering" );
		}

		if ( _bufferingListener != null )
			_bufferingListener.onStartOfBuffering();

		_isBuffering = true;
		long t = System.currentTimeMillis();
		while ( !_quit && _isBuffering ) {
			if ( _bufferingListener != null )
				_bufferingListener.onUpdateBuffering( getBufferPercent() );
			// The time is measured from entry, so a slow source gives up after about 60 s with
			// whatever data has arrived.
			long elapsed = System.currentTimeMillis() - t;
			if ( elapsed > MAX_BUFFERING_TIME ) {
				if ( DEBUG_DATASOURCE )
					log_i( TAG, "buffering too long %d seconds, exit, avaible %d bytes", (int) (elapsed / 1000), _buffer.length() );
				break;
			} else if ( _buffer.length() < BUFFERING_SIZE ) {
				try {
					Thread.sleep( 1000 );
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
			} else {
				if ( DEBUG_DATASOURCE )
					log_i( TAG, "end of buffering %d seconds, avaible %d bytes", (int) (elapsed / 1000), _buffer.length() );
				break;
			}
		}

		if ( _bufferingListener != null )
			_bufferingListener.onStopOfBuffering();

		_isBuffering = false;
		if ( DEBUG_DATASOURCE ) {
			log_i( TAG, "end of buffering" );
		}
	}

	/**
	 * Read buffered data into dst
	 * 
	 * @return number of read bytes, 0 if no data is available yet, -1 at end
	 *         of data
	 */
	public synchronized final int read( byte[] dst, int offset, int length )
	{
		int r;

		if ( DEBUG_BUFFER ) {
			log_b( TAG, "read ..." );
		}

		if ( length <= 0 ) {
			log_e( TAG, "wrong read length " + length );
			return length;
		}

		// For an inclusive range end, reading stops at byte _rangeEnd. For example, with _rangeEnd
		// 999, _rangeOffset 0 and 900 bytes read, at most 100 more bytes are returned, and -1
		// comes once 1000 bytes have been read. A pending range skip is read past first, so it
		// does not count toward the limit.
		if ( _rangeEnd != -1 ) {
			if ( _rangeEnd + 1 == _bufferOutBytes + _rangeOffset ) {
				_eof = true;
				return -1;
			} else {
				int max = (int) (_rangeEnd + 1 - _bufferOutBytes - _rangeOffset - _rangeSkip);
				if ( length > max )
					length = max;
			}
		}

		do {
			// A pending range skip is discarded from the buffer before any data is handed out. It
			// is counted in _bufferOutBytes so the position stays aligned with the source.
			if ( _rangeSkip > 0 ) {
				if ( _quit ) {
					log_d( TAG, "giveup range skip for quit" );
					// Returns 0 rather than -1 on quit, so a quitting reader does not see a clean
					// end of stream.
					return 0;
				}

				r = 0;
				int avaible = _buffer.length();
				if ( avaible > 0 ) {
					r = avaible >= _rangeSkip ? _rangeSkip : avaible;
					_buffer.skip( r );
					_bufferOutBytes += r;
					if ( DEBUG_BUFFER )
						dumpBufferPercent( "skip" );
				} else {
					try {
						if ( DEBUG_BUFFER )
							log_b( TAG, "wait 50 millisecond for skip" );
						Thread.sleep( 50 );
					} catch ( InterruptedException e ) {
						e.printStackTrace();
					}
				}
				_rangeSkip -= r;
				if ( DEBUG_DATASOURCE )
					log_d( TAG, "skip %d bytes for range skip", r );
			} else {
				// A forced buffering request from startBuffering() is handled only once the range
				// skip is finished, and it fires once.
				if ( _doBuffer ) {
					if ( DEBUG_DATASOURCE )
						log_d( TAG, "do buffer" );
					doBuffering();
					_doBuffer = false;
				}
				r = 0;

				// read from the circle buffer
				int avaible = _buffer.length();
				if ( avaible > 0 ) {
					r = avaible >= length ? length : avaible;
					_buffer.read( dst, offset, r );
					_bufferOutBytes += r;

					if ( DEBUG_BUFFER ) {
						dumpBufferPercent( "read" );
					}
				} else if ( avaible == 0 ) {
					// A result of -1 needs both an empty buffer and _eof. An empty buffer without
					// _eof gives 0, and may trigger auto buffering first.
					if ( _eof )
						r = -1;
					else
					{
						r = 0;
						if ( needAutoBuffering() ) {
							if ( DEBUG_DATASOURCE )
								log_d( TAG, "need auto buffering" );
							doBuffering();
						}
					}
				}

				if ( DEBUG_BUFFER ) {
					log_b( TAG, "read %d bytes, readable %d bytes, total read %d bytes", r, _buffer.length(), _bufferOutBytes );
				}

				return r;
			}
		} while ( !_eof );

		return -1;
	}

	public final int read( byte[] dst, int length )
	{
		return read( dst, 0, length );
	}

	public final int read( byte[] dst )
	{
		return read( dst, 0, dst.length );
	}

	/**
	 * Blocks, sleeping one second at a time, until the whole chunk fits, so the buffer never takes
	 * a partial write. On _quit nothing is written and 0 is returned.
	 */
	protected final int write( byte[] src, int offset, int length )
	{
		if ( length <= 0 ) {
			log_e( TAG, "wrong write length " + length );
			return length;
		}

		int n = 0;

		while ( _buffer.avaiableRoom() < length ) {
			if ( !_quit ) {
				if ( DEBUG_BUFFER )
					log_b( TAG, "write wait: writable %d bytes, need %d bytes", _buffer.avaiableRoom(), length );
				try {
					if ( DEBUG_BUFFER )
						log_b( TAG, "write 1 second for buffer write" );
					Thread.sleep( 1000 );
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
			} else {
				if ( DEBUG_DATASOURCE )
					log_d( TAG, "giveup wait write buffer space for quit" );
				break;
			}
		}

		if ( !_quit ) {
			n = _buffer.write( src, offset, length );
			_bufferInBytes += n;

			if ( DEBUG_BUFFER )
				log_b( TAG, "write: %d bytes, buffer writable %d bytes, total write %d bytes", length, _buffer.avaiableRoom(), _bufferInBytes );

			if ( DEBUG_BUFFER )
				dumpBufferPercent( "write" );
		}
		return n;
	}

	protected final int write( byte[] src, int length )
	{
		return write( src, 0, length );
	}

	protected final int write( byte[] src )
	{
		return write( src, 0, src.length );
	}

	public final InputStream getInputStream()
	{

		return new InputStream() {

			@Override
			public int read() throws IOException
			{
				log_w( TAG, "read DataSource inputstream only one byte" );
				byte[] b = new byte[1];
				// The stream's own read waits while no byte is buffered, so 0 is never taken as data.
				int r = read( b, 0, 1 );
				// The byte is masked to 0..255 so a 0xFF data byte is not mistaken for -1 end of
				// stream.
				return r > 0 ? (b[0] & 0xff) : r;
			}

			@Override
			public int read( byte[] dst, int offset, int length ) throws IOException
			{
				if ( DEBUG_BUFFER ) {
					log_b( TAG, "read DataSource inputstream offset %d, length %d, target buffer length %d", offset, length, dst.length );
				}
				int r = 0;
				// Retries every 500 ms while the source returns 0, so stream callers block rather
				// than see 0. After _quit it returns the 0 it got, unless the source also ended
				// (_eof): then what is left is read out, and -1 after it.
				for ( ;; ) {
					if ( r == 0 && (!_quit || _eof) ) {
						r = DataSource.this.read( dst, offset, length );
						if ( r == 0 ) {
							try {
								if ( DEBUG_BUFFER )
									log_b( TAG, "wait 500 millisecond for data source inputstream read" );
								Thread.sleep( 500 );
							} catch ( InterruptedException e ) {
								e.printStackTrace();
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}

				if ( DEBUG_BUFFER ) {
					log_b( TAG, "read DataSource inputstream get %d bytes", r );
				}

				return r;
			}

			@Override
			public int read( byte[] dst ) throws IOException
			{
				log_b( TAG, "read DataSource inputstream " + dst.length );
				return read( dst, 0, dst.length );
			}

			@Override
			public boolean markSupported()
			{
				log_w( TAG, "not support mark DataSource inputstream" );
				return false;
			}

			@Override
			public void close()
			{
				if ( DEBUG_DATASOURCE ) {
					log_d( TAG, "close DataSource inputstream" );
				}
				// Closing the stream closes the whole data source, not just this view.
				DataSource.this.close();
			}

		};
	}

	public boolean startBuffering()
	{
		_doBuffer = true;
		return true;
	}

	/**
	 * Clearing _isBuffering also ends a doBuffering wait already running on another thread.
	 */
	public boolean stopBuffering()
	{
		_doBuffer = false;
		_isBuffering = false;
		return true;
	}

	public boolean enableAutoBuffering( boolean can )
	{
		log_e( TAG, "set can auto buffering to %B", can );
		_enableAutoBuffering = can;
		return true;
	}

	public boolean setOnBufferingStatusListener( VHttpProxyDaemon.OnBufferingStatus listener )
	{
		_bufferingListener = listener;
		return true;
	}

	public final long getBufferReadInBytes()
	{
		return _bufferInBytes;
	}

	public final long getBufferWriteOutBytes()
	{
		return _bufferOutBytes;
	}

	public final boolean isBuffering()
	{
		return _isBuffering;
	}

	/**
	 * @return readable data length for reading call
	 */
	public abstract long readable();

	protected final boolean eof()
	{
		return _eof;
	}

	public final int getBufferPercent()
	{
		// The value is an integer percentage that rounds down. For example, 1048576 bytes held in
		// a 2097152-byte buffer gives 50.
		return (_buffer.length() * 100) / _buffer.capacity();
	}

	public final int getBufferAvaiableBytes()
	{
		return _buffer.length();
	}

	public final long getTotalLength()
	{
		return _totalLength;
	}

	/**
	 * @return length of the current request
	 */
	public final long getContentLength()
	{
		return _contentLength;
	}

	public final String getContentType()
	{
		return _contentType;
	}

	public final int getResponseStatus()
	{
		return _responseStatus;
	}

	public final HashMap<String, String> getResponseHeaders()
	{
		return _responseHeaders;
	}

	public final int getDownloadSpeed()
	{
		int s = 0;

		long current = System.currentTimeMillis();
		// Whole seconds since the instance was created, so the speed is 0 during the first second.
		int t = (int) (current - _startTime) / 1000;

		if ( DEBUG_BUFFER ) {
			log_b( TAG, "current %d, start %d, delta %d, write bytes %d", current, _startTime, t, _bufferInBytes );
		}

		if ( t != 0 ) {
			// The rate is KB/s times 8, giving kbps. For example, 10240 KB written in 10 s gives
			// 1024 * 8 = 8192.
			s = (int) (_bufferInBytes / 1024 / t) * 8;
		}
		return s;
	}

	/**
	 * @return get seek time offset request from application. offset is a hls
	 *         related
	 */
	public int getPlayOffset()
	{
		return _playOffset;
	}

	/**
	 * @return duration for a hls stream
	 */
	public int getHlsDuration()
	{
		return _hlsDuration;
	}

	/**
	 * @return the type of this request
	 */
	public abstract String getSourceType();

	/**
	 * Set play offset requested by the application
	 * 
	 * @param offset
	 *            time offset since begin of vod stream
	 */
	public void setPlayOffset( int offset )
	{
		_playOffset = offset;
	}

	public final void setRequestHeaders( HashMap<String, String> headers )
	{
		_requestHeaders = headers;

		// Header keys are looked up in lower case here and in parseRange, so the map must already
		// hold lower-case names.
		if ( _requestHeaders != null )
			_requestHeaders.remove( "host" );

		// Must run after _requestHeaders is set, because the range fields come from it.
		parseRange();
	}

	protected String getFormatedDate( Date d )
	{
		return _dateFormater.format( d );
	}

	/**
	 * Accepts "bytes=a-b", "bytes=a-" and "bytes=-b". A missing bound leaves its field at -1. Only
	 * the first range in a multi-range header is used.
	 */
	private void parseRange()
	{
		if ( _requestHeaders == null )
			return;

		String range = _requestHeaders.get( "range" );
		if ( range != null ) {
			Pattern p = Pattern.compile( "bytes=(\\d+)?-(\\d+)?" );
			Matcher m = p.matcher( range );
			if ( m.find() ) {
				String g = m.group( 1 );
				_rangeStart = g != null ? Long.valueOf( g ) : -1;

				g = m.group( 2 );
				_rangeEnd = g != null ? Long.valueOf( g ) : -1;

				if ( DEBUG_DATASOURCE ) {
					log_d( TAG, "parsed range " + (_rangeStart == -1 ? "" : _rangeStart) + "-" + (_rangeEnd == -1 ? "" : _rangeEnd) );
				}
			}
		}
	}

	/**
	 * A source can be reused only for the same source string and a range start that is not behind
	 * the current read position. The start may be ahead by at most ALLOW_RANGE_DELTA. A request
	 * without a start begins at byte 0, so it reuses only a source that nothing was read from.
	 */
	public boolean canReuse( String source )
	{
		if ( source == null || !source.equals( _source ) ) {
			// not same source
			return false;
		}

		if ( DEBUG_DATASOURCE ) {
			log_d( TAG, "range start %d, range end %d,  read %d ", _rangeStart, _rangeEnd, _bufferOutBytes );
		}

		if ( _rangeStart < 0 && _bufferOutBytes + _rangeOffset > 0 ) {
			return false;
		}

		if ( _rangeStart >= 0 ) {
			if ( _rangeStart < (_bufferOutBytes + _rangeOffset) ) {
				// range can't be supported
				if ( DEBUG_DATASOURCE )
					log_d( TAG, "range start %d is less than read offset %d + read bytes %d, can't support range", _rangeStart, _rangeOffset, _bufferOutBytes );
				return false;
			} else {
				// skip unnecessary bytes; a skip past the int range is kept just over the limit
				_rangeSkip = (int) Math.min( _rangeStart - _bufferOutBytes - _rangeOffset, ALLOW_RANGE_DELTA + 1L );
				if ( _rangeSkip > ALLOW_RANGE_DELTA ) {
					if ( DEBUG_DATASOURCE ) {
						log_d( TAG, "range skip is too big %d bytes, range start %d, read offset %d, current read %d", _rangeSkip, _rangeStart,
								_rangeOffset, _bufferOutBytes );
					}
					// _rangeSkip stays set even when reuse is refused.
					return false;
				} else {
					if ( DEBUG_DATASOURCE ) {
						log_d( TAG, "range skip set to %d bytes in canReuse", _rangeSkip );
					}
				}
			}
		}

		return true;
	}

	protected void dumpHeaders( HashMap<String, String> headers, String what )
	{
		log_d( TAG, what );

		if ( headers != null ) {
			for ( String k : headers.keySet() ) {
				log_d( TAG, "DUMP " + k + " : " + headers.get( k ) );
			}
		}
	}

	protected void dumpBufferPercent( String prompt )
	{
		int n, readable, writable;
		int p;
		String symbol;

		symbol = "";
		readable = _buffer.length();
		writable = _buffer.avaiableRoom();
		p = (readable * 100) / _buffer.capacity();
		for ( n = 0; n < p; ++n ) {
			symbol += '*';
		}

		long current = System.currentTimeMillis();
		long elapsed = (current - _startTime) / 1000;

		long speed = 0;
		if ( elapsed != 0 ) {
			// Same kbps figure as getDownloadSpeed, but computed in long arithmetic.
			speed = (8 * (_bufferInBytes) / 1024) / elapsed;
		}

		log_d( TAG, "%5s [ readable %8d bytes, writable %8d bytes, %3d%%, %4d kbps, %5d second ] %s", prompt, readable, writable, p, speed, elapsed,
				symbol );
	}

	public static void enableDataSourceLog( boolean enable )
	{
		DEBUG_DATASOURCE = enable;
	}

	public static void enableDataSourceBufferLog( boolean enable )
	{
		DEBUG_BUFFER = enable;
	}

	public static void enableDataSourceM3u8Log( boolean enable )
	{
		DEBUG_M3U8 = enable;
	}

	void log_s( String tag, String msg )
	{
		Log.v( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + msg );
	}

	void log_b( String tag, String msg )
	{
		Log.v( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + msg );
	}

	void log_v( String tag, String msg )
	{
		Log.v( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + msg );
	}

	void log_d( String tag, String msg )
	{
		Log.d( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + msg );
	}

	void log_i( String tag, String msg )
	{
		Log.i( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + msg );
	}

	void log_w( String tag, String msg )
	{
		Log.w( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + msg );
	}

	void log_e( String tag, String msg )
	{
		Log.e( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + msg );
	}

	void log_s( String tag, String msgfmt, Object... args )
	{
		Log.v( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + String.format( msgfmt, args ) );
	}

	void log_b( String tag, String msgfmt, Object... args )
	{
		Log.v( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + String.format( msgfmt, args ) );
	}

	void log_v( String tag, String msgfmt, Object... args )
	{
		Log.v( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + String.format( msgfmt, args ) );
	}

	void log_d( String tag, String msgfmt, Object... args )
	{
		Log.d( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + String.format( msgfmt, args ) );
	}

	void log_i( String tag, String msgfmt, Object... args )
	{
		Log.i( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + String.format( msgfmt, args ) );
	}

	void log_w( String tag, String msgfmt, Object... args )
	{
		Log.w( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + String.format( msgfmt, args ) );
	}

	void log_e( String tag, String msgfmt, Object... args )
	{
		Log.e( tag, "Thread " + Thread.currentThread().getId() + " DataSource: " + String.format( msgfmt, args ) );
	}

}
