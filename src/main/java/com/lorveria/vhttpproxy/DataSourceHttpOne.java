/*
 * Streams a remote URL into the shared buffer on one dedicated thread. For a new source, open()
 * checks the range, rewrites the request Range to start at _rangeStart and starts the thread
 * through init(). It then waits until the thread is parked on _taskLock and notifies it. A reused
 * source only resets its flags and rebuilds its range headers. The thread's task() calls
 * HttpHelper.execute with _videoHandler, whose preHttpHandle() override takes the length, type and
 * headers from the response. release() stops and joins the thread.
 */
package com.lorveria.vhttpproxy;

import java.io.InputStream;
import java.util.HashMap;

class DataSourceHttpOne extends DataSourceHttpBase {

	private static String TAG = "DataSourceHttpOne";

	/**
	 * With 0, the first failure makes ++redo equal 1, which exceeds the limit, so a failed
	 * download is not retried.
	 */
	private static int MAX_RETRY = 0;

	private Object _taskLock = new Object();
	
	private Thread _thread;
	private volatile boolean _threadLive;
	private volatile boolean _waitTask;

	@Override
	public String getSourceType() {
		return "normal";
	}

	public DataSourceHttpOne() {
	}

	/**
	 * 初始化数据源，启动负责提供数据源的独立线程
	 * @param url 数据源连接
	 * @return ok为0, error为-1
	 */
	private int init(String url) {
		_source = url;
		if (_rangeStart != -1)
			_rangeOffset = _rangeStart;
		if (_source == null) {
			_responseStatus = 400;
			log_e(TAG, "url is null");
			return -1;
		}
		
		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// _threadLive turns true only once the thread runs; open() still waits for
				// _waitTask, which feed() sets after this.
				_threadLive = true;
				feed();
			}
		}, "http");
		_thread.start();
		
		return 0;
	}
	
	/**
	 * 打开一个数据源，初始化功能交给了init（）
	 * 非复用时修改请求的range并启动下载线程
	 * 复用时只更新http回应头
	 */
	@Override
	public int open(String url, boolean reuse) {
		_source = url;
		if (_rangeEnd >= 0) {
			if (DEBUG_DATASOURCE)
				log_d(TAG, "set source range end");
			if (_rangeStart > _rangeEnd) {
				_responseStatus = 416;
				log_e(TAG, "range start %d exceed range end %d",
						_rangeStart, _rangeEnd);
				return -1;
			}
			// A suffix range needs the total length, which is unknown until the response arrives.
			if (_rangeStart < 0) {
				_responseStatus = 416;
				log_e(TAG, "range start < 0 and range end %d can't support for unknown total length", _rangeEnd);
				return -1;
			}
		}
		
		int r;
		
		if (!reuse) {
			// Must run before the thread starts, since task() sends _requestHeaders as they stand.
			changeRequestRange();
			r = init(url);
			if (r != 0)
				return -1;
			if (DEBUG_DATASOURCE)
				log_d(TAG, "wait for thread state");
			while (true) {
				if (!_waitTask) {
					if (DEBUG_DATASOURCE)
						log_d(TAG, "wait 50 millisecond for _waitTask");
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			if (DEBUG_DATASOURCE)
				log_d(TAG, "notify lock");
			synchronized (_taskLock) {
				_taskLock.notify();
			}
		} else {
			// only a reused source is reset: a new one's task may already have set _eof
			_eof = false;
			_quit = false;
			changeReuseResponseHeader();
		}

		return 0;
	}

	/**
	 * 结束对数据源的使用，这里直接返回
	 */
	@Override
	public int close() {
		return 0;
	}
	
	/**
	 * 结束对一个数据源实例的使用
	 */
	@Override
	public void release() {
		_quit = true;
		if (_threadLive) {
			_threadLive = false;
			synchronized (_taskLock) {
				_taskLock.notify();
			}
			if (DEBUG_DATASOURCE)
				log_d(TAG, "begin join http thread");
			try {
				_thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (DEBUG_DATASOURCE)
				log_d(TAG, "end join http thread");
		}  else {
			if (DEBUG_DATASOURCE)
				log_v(TAG, "http thread not live");
		}
	}
	
	/**
	 * 修改请求头里的range字段
	 * 把原来为bytes=0-使其变成类似bytes=1223-的字段
	 * 偏移位置根据具体情况确定，而结束位置不设定
	 */
	private void changeRequestRange() {
		String range;
		
		range = _requestHeaders.get("range");
		// Only a lowercase "range" header from the client is replaced, with a start-only "Range";
		// start 1223 gives "bytes=1223-".
		if (range != null) {
			range = String.format("bytes=%d-", _rangeStart);
			_requestHeaders.remove("range");
			_requestHeaders.put("Range", range);
		}
	}
	
	/**
	 * 如果这个数据源是允许复用，需要更改一些http回应头
	 * 主要是设置正确的range和contentlength
	 */
	private void changeReuseResponseHeader() {
		String range;
		
		/* Content-Length of original _source */
		if (_rangeEnd != -1) {
			// For start 100 and end 199 the length is 100.
			_contentLength = _rangeEnd - _rangeStart + 1;
		} else {
			/* no range end */
			_contentLength = _totalLength - _rangeStart;
			/* update rangeEnd */
			_rangeEnd = _totalLength - 1;
		}
			
		/* Content-Range of original _source */
		_responseHeaders.remove("Content-Range");
		// For start 100, end 199 and a 5000-byte total this gives "bytes 100-199/5000".
		range = String.format("bytes %d-%d/%d", _rangeStart, _rangeEnd, _totalLength);
		_responseHeaders.put("Content-Range", range);
		
		_responseHeaders.remove("Content-Length");
		_responseHeaders.put("Content-Length", _contentLength + "");
	}
	
	/**
	 * 下载前请求的range只设定了开始位置，
	 * 这里按请求的range设置正确的range和contentlength回应头
	 */
	private void changeResponseRange() {
		String range;
		// The request asked for an open end, so when the client named an end the length and
		// Content-Range are narrowed to it; otherwise the end becomes the last byte.
		if (_rangeStart != -1) {
			if (_rangeEnd != -1) {
				_contentLength = _rangeEnd - _rangeStart + 1;
				_responseHeaders.remove("Content-Range");
				range = String.format("bytes %d-%d/%d", _rangeStart, _rangeEnd, _totalLength);
				_responseHeaders.put("Content-Range", range);
				_responseHeaders.remove("Content-Length");
				_responseHeaders.put("Content-Length", _contentLength + "");
			} else {
				_rangeEnd = _totalLength - 1;
			}
		}
	}
	
	/**
	 * 设置这个数据源相关的参数和http回应头，由http处理器调用
	 */
	@Override
	protected boolean preHttpHandle(InputStream in,
			HashMap<String, String> headers, long contentLength, int status) {
		boolean f = super.preHttpHandle(in, headers, contentLength, status);
		// The entity length is the first guess for the total; a Content-Range below replaces it
		// with the full resource size.
		_contentLength = contentLength;
		_totalLength = _contentLength;
		_responseHeaders = headers;
		if (DEBUG_DATASOURCE)
			dumpHeaders(_responseHeaders, "response headers");
		if (_responseHeaders != null) {
			_contentType = _responseHeaders.get("Content-Type");
			String range = _responseHeaders.get("Content-Range");
			if (range != null) {
				int slash = range.indexOf('/');
				if (slash > 0) {
					String totalText = range.substring(slash + 1);
					// This takes the part after "/", for example "bytes 100-199/5000" gives 5000.
					// An unknown "*" total is taken as the bytes up to the end of this entity.
					_totalLength = totalText.equals("*") ? _rangeOffset + _contentLength : Long.valueOf(totalText);
					if (DEBUG_DATASOURCE)
						log_d(TAG, "get total length from range %d", _totalLength);
				}
			}
			// Connection is dropped from the map this source exposes as its response headers.
			_responseHeaders.remove("Connection");
		}

		// Must run after the total length is parsed, because it builds Content-Range and the end
		// from _totalLength.
		changeResponseRange();

		if (DEBUG_DATASOURCE)
			log_d(TAG, "response status %d", status);
		_responseStatus = status;
		return f;
	}

	private void task() {
		boolean r;
		int redo = 0;
		if (DEBUG_DATASOURCE)
			log_d(TAG, "http download task begin");

		if (DEBUG_DATASOURCE)
			dumpHeaders(_requestHeaders, "request headers");
		while (true) {
			if (_quit) {
				break;
			}
			// True means the whole body was copied; false covers error statuses, exceptions and
			// quitting.
			r = HttpHelper.execute(_source, _videoHandler, _requestHeaders);
			if (r) {
				break;
			}
			if (_quit) {
				log_i(TAG, "http download exit for quit");
				break;
			}
			if (++redo > MAX_RETRY)
				break;
			log_w(TAG, "http download error ************ retry times:" + redo);
			if (DEBUG_DATASOURCE)
				log_d(TAG, "wait 200 millisecond for retry download");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Set on every exit, including quit and failure, so readers stop waiting for more data.
		_eof = true;
		if (DEBUG_DATASOURCE)
			log_d(TAG, "http download task end");
		if (DEBUG_DATASOURCE) {
			log_d(TAG, "http content length %d, range start %d, range end %d, got %d",
					_totalLength, _rangeStart, _rangeEnd, _bufferInBytes);
		}
	}
	
	void feed() {
		if (DEBUG_DATASOURCE)
			log_d(TAG, "enter http thread");
		while (_threadLive) {
			synchronized (_taskLock) {
				if (DEBUG_DATASOURCE)
					log_d(TAG, "wait for task");
				try {
					_waitTask = true;
					// release() may have cleared _threadLive before this thread took the lock
					if (_threadLive)
						_taskLock.wait();
					_waitTask = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (DEBUG_DATASOURCE)
					log_d(TAG, "wait for task back");
			}
			// A wake from release() must not start a download.
			if (!_threadLive)
				break;
			task();
		}
		if (DEBUG_DATASOURCE)
			log_d(TAG, "http thread exit");
	}
}
