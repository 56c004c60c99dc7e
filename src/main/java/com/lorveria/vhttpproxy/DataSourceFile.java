/*
 * Serves a local file as a data source. open() checks the path and the requested byte range, sets
 * the response status and headers, then wakes a dedicated reader thread that copies the file into
 * the shared buffer through write(). init() starts that thread, which parks in feed() on _taskLock
 * and raises _waitTask. open() sleeps in 50 ms steps until that flag is up before notifying, so
 * the wake-up cannot arrive before the wait. Each wake runs task() once, reading 16 KiB chunks
 * until the file end, a read error or _quit. release() clears _threadLive, notifies and joins the
 * thread, then closes the file.
 */
package com.lorveria.vhttpproxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;

class DataSourceFile extends DataSource {

	private static String TAG = "DataSourceFile";

	/**
	 * Monitor shared by open(), release() and the reader thread; a notify on it either starts one
	 * task() or lets feed() see that _threadLive is false.
	 */
	private Object _taskLock = new Object();
	
	private Thread _thread;
	private volatile boolean _threadLive;
	/**
	 * Set by the reader thread just before it waits; open() polls it so its notify is never sent
	 * while nobody is waiting yet.
	 */
	private volatile boolean _waitTask;

	private RandomAccessFile _raf;
	
	private int _readBufSize = 16 * 1024;
	/**
	 * One buffer reused for every chunk, so task() never asks for more than _readBufSize bytes per
	 * read.
	 */
	private byte[] _readBuf = new byte[_readBufSize];

	/**
	 * 获取数据源类型，值为local
	 */
	@Override
	public String getSourceType() {
		return "local";
	}

	/**
	 * 初始化数据源，包括启动独立的文件读取线程等
	 * @return ok为0, error为-1
	 */
	private int init() {
		// The reader thread is started before any validation, so it exists even when init()
		// returns -1 and must still be stopped by release(); it counts as live from here on.
		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				feed();
			}
		}, "file");
		_threadLive = true;
		_thread.start();
		
		// A start of -1 means no start was requested, so reading begins at the current file
		// position.
		if (_rangeStart != -1) {
			_rangeOffset = _rangeStart;
		}

		File file = new File(_source);
		if (!file.exists()) {
			log_e(TAG, _source + " not exist");
			_responseStatus = 404;
			return -1;
		}
		if (file.isDirectory()) {
			log_e(TAG, _source + " is directory");
			_responseStatus = 400;
			return -1;
		}
		try {
			_raf = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			_responseStatus = 404;
			log_e(TAG, "open RandomAccessFile exception");
			_raf = null;
			return -1;
		}
		// The length is taken once here, so later range checks and headers all use the size seen
		// at open time.
		_totalLength = file.length();
		if (_rangeStart != -1) {
			try {
				_raf.seek(_rangeOffset);
				// A mismatch is only logged; a start at or past the end is rejected later in
				// open() with 416.
				if (_raf.getFilePointer() != _rangeStart) {
					log_e(TAG, "file seek error");
				}
				if (DEBUG_DATASOURCE)
					log_d(TAG, "file position is %d", _raf.getFilePointer());
			} catch (IOException e) {
				e.printStackTrace();
				_responseStatus = 500;
				return -1;
			}
		}
		
		String ext = "";
		int pos = _source.lastIndexOf('.');
		// pos > 0 skips a leading dot and the upper bound skips a trailing one, so "movie.mp4"
		// gives "mp4" while "movie." leaves ext empty.
		if (pos > 0 && pos < _source.length() - 1) {
			ext = _source.substring(pos + 1);
		}

		_contentType = getMime(ext);		

		// The hash covers path, modification time and length, so touching or resizing the file
		// yields a different ETag.
		String etag = Integer.toHexString((file.getAbsolutePath() 
				+ file.lastModified() + file.length()).hashCode());
		String lastModified = getFormatedDate(new Date(file.lastModified()));
		// Built once per init(); each open() then adds Date and Content-Length, and Content-Range
		// for ranges, to this same map.
		_responseHeaders = new HashMap<String, String>(8);
		_responseHeaders.put("Content-Type", _contentType);
		_responseHeaders.put("Last-Modified", lastModified);
		_responseHeaders.put("ETag", etag);
		_responseHeaders.put("Accept-Ranges", "bytes");

		return 0;
	}

	/**
	 * 打开一个数据源，source一般是一个本地磁盘的文件路径
	 * 设置数据源的状态、属性值以及回应头，并通知读取线程提供数据
	 * 
	 * @param source 打开的文件路径
	 * 
	 * @param reuse true：复用这个数据源；false：重新初始化数据源
	 * 
	 * @return ok为0, error为-1
	 */
	@Override
	public int open(String source, boolean reuse) {    
		_source = source;
		// Checked before init(), so a null path never starts a reader thread.
		if (_source == null) {
			log_e(TAG, "source is null");
			_responseStatus = 400;
			return -1;
		}

		// Reuse keeps the running thread, the file position and the headers built earlier; only
		// the end and quit flags are cleared.
		if (reuse) {
			_eof = false;
			_quit = false;	
		} else {
			int r = init();
			if (r != 0)
				return r;
		}
		_contentLength = _totalLength;

		if (_rangeStart >= 0) {
			if (DEBUG_DATASOURCE)
				log_d(TAG, "set file source range start");
			// For a 1000-byte file, start 1000 gives 416, while start 200 leaves a content length
			// of 800.
			if (_rangeStart >= _totalLength) {
				log_e(TAG, "range start %d exceed file length %d",
						_rangeStart, _totalLength);
				_responseStatus = 416;
				return -1;
			}
			_contentLength -= _rangeStart;
		}
		if (_rangeEnd >= 0) {
			if (DEBUG_DATASOURCE)
				log_d(TAG, "set file source range end");
			
			if (_rangeStart > _rangeEnd) {
				_responseStatus = 416;
				log_e(TAG, "range start %d exceed range end %d",
						_rangeStart, _rangeEnd);
				return -1;
			}
			// The last byte is at _totalLength - 1; a suffix length may be the whole file.
			if (_rangeStart >= 0 ? _rangeEnd >= _totalLength : _rangeEnd > _totalLength) {
				_responseStatus = 416;
				log_e(TAG, "range end %d exceed file length %d", 
						_rangeEnd, _totalLength);
				return -1;
			}
			// A negative start with an end set means a suffix range: for a 1000-byte file and end
			// 100, the result is bytes 900-999 with length 100. A new source's reader starts there.
			if (_rangeStart < 0) {
				_contentLength = _rangeEnd;
				_rangeStart = _totalLength - _contentLength;
				_rangeEnd = _totalLength - 1;
				if (!reuse) {
					_rangeOffset = _rangeStart;
					try {
						_raf.seek(_rangeOffset);
					} catch (IOException e) {
						e.printStackTrace();
						_responseStatus = 500;
						return -1;
					}
				}
			} else {
				// For start 200 and end 299 the length is 299 - 200 + 1 = 100.
				_contentLength = _rangeEnd - _rangeStart + 1;
			}
		}
		// An open range is closed at the last byte, so start 200 on a 1000-byte file yields "bytes
		// 200-999/1000".
		if (_rangeStart != -1 && _rangeEnd < 0) {
			_rangeEnd = _totalLength - 1;
		}

		String date = getFormatedDate(new Date());
		
		_responseHeaders.put("Date", date);
		_responseHeaders.put("Content-Length", _contentLength + "");

		if (_rangeStart != -1) {
			_responseStatus = 206;
			_responseHeaders.put("Content-Range", "bytes" 
					+ " " + _rangeStart + "-" + _rangeEnd 
					+ "/" + _totalLength);
		} else {
			_responseStatus = 200;
		}

		// A reused source already has a thread running or finished, so only a new source needs the
		// handshake and the notify.
		if (!reuse) {
			while (true) {
				if (!_waitTask) {
					try {
						Thread.sleep(50);
						if (DEBUG_DATASOURCE)
							log_d(TAG, "wait for _waitTask true");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			synchronized (_taskLock) {
				// A single notify wakes the reader, which runs task() once and then waits again.
				_taskLock.notify();
			}
		}
		return 0;
	}

	/**
	 * 结束对数据源的使用，这里直接返回
	 * 
	 * @return ok为0, error为-1
	 */
	@Override
	public int close() {
		// Nothing is freed here; the thread and file stay open for reuse until release().
		return 0;
	}

	/**
	 * 完全释放一个数据源，结束读取线程并关闭文件
	 */
	@Override
	public void release() {
		// _quit is set first so a running task() stops at its next chunk, letting the join below
		// return.
		_quit = true;
		if (_threadLive) {
			_threadLive = false;
			synchronized (_taskLock) {
				_taskLock.notify();
			}
			if (DEBUG_DATASOURCE)
				log_d(TAG, "begin join file thread");
			try {
				_thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (DEBUG_DATASOURCE)
				log_d(TAG, "end join file thread");
		} else {
			if (DEBUG_DATASOURCE)
				log_d(TAG, "file thread not live");
		}
		try {
			if (_raf != null)
				_raf.close();
			_raf = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 获取还未被读出的数据长度
	 * @return 文件总长度减去已输出的字节数
	 */
	@Override
	public long readable() {
		// The amount is measured against the whole file, counting bytes already taken out of the
		// buffer.
		return _totalLength - _bufferOutBytes;
	}

	/**
	 * 具体读取文件和写入缓冲区的实现
	 */
	void task() {
		long totalRead = 0;
		if (DEBUG_DATASOURCE)
			log_d(TAG, "file write task begin");
		while (true) {
			if (_quit) {
				if (DEBUG_DATASOURCE)
					log_v(TAG, "exit file read task for quit");
				break;
			}
			// Counts to the file end from the start offset. For a 1000-byte file at offset 900,
			// the first pass reads 100 bytes and the next finds 0 and ends.
			long left = _totalLength - _rangeOffset - totalRead;
			int n = left > _readBufSize ? _readBufSize : (int) left;
			if (n == 0) {
				_eof = true;
				if (DEBUG_DATASOURCE)
					log_v(TAG, "read file got all the need content");
				break;
			}
			try {
				n = _raf.read(_readBuf, 0, n);
			} catch (IOException e) {
				// the read failed: end the data here rather than send the buffer's old bytes
				e.printStackTrace();
				n = -1;
			}
			if (n == -1) {
				_eof = true;
				if (DEBUG_DATASOURCE)
					log_d(TAG, "read file get eof");
				break;
			} else {
				// The count shrinks left on the next pass, and write() hands the chunk to the
				// shared buffer.
				totalRead += n;
				write(_readBuf, 0, n);
			}
		}
		if (DEBUG_DATASOURCE)
			log_d(TAG, "file write task end");
		if (DEBUG_DATASOURCE) {
			log_v(TAG, "file length %d, range start %d, range end %d",
					_totalLength, _rangeStart, _rangeEnd);
			log_v(TAG, "content length %d, total read %d, total write %d",
					_contentLength, totalRead, _bufferInBytes);
		}
	}

	/**
	 * 读取线程的主体，等待任务，并
	 * 执行读取文件到缓冲区的操作
	 */
	void feed() {
		if (DEBUG_DATASOURCE)
			log_d(TAG, "enter file thread");
		// Each pass waits for one notify, then runs one task(); clearing _threadLive ends the
		// loop.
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
			// A wake from release() must not start a read.
			if (!_threadLive)
				break;
			task();
		}
		if (DEBUG_DATASOURCE)
			log_d(TAG, "file thread exit");
	}

	/**
	 * 获取文件后缀对应的Mime
	 * @param ext 文件后缀
	 * @return mime type字符串
	 */
	String getMime(String ext) {
	     // Each entry is "mime:ext1,ext2", and the first exact, case-sensitive match wins; for
	     // example "mkv" gives "video/x-matroska".
	     for (String s : MIMES) {
	    	 String[] line = s.split(":");
	    	 String mime = line[0];
	    	 String[] exts = line[1].split(",");
	    	 for (String _ext : exts) {
	    		 if (ext.equals(_ext)) {
	    			 return mime;
	    		 }
	    	 }
	     }
	     log_e(TAG, "can't find mime for " + ext);
	     // Any unlisted extension, including an empty one, falls back to "video".
	     return "video";
	}

	/**
	 * Entries are split on ':' and ',' in getMime(), so neither character may appear inside a MIME
	 * type or extension.
	 */
	private static String[] MIMES = {
		"video/3gpp:3gp",
		"video/3gpp2:3g2",
		"video/h261:h261",
		"video/h263:h263",
		"video/h264:h264",
		"video/jpeg:jpgv",
		"video/jpm:jpm,jpgm",
		"video/mj2:mj2,mjp2",
		"video/mp2t:ts",
		"video/mp4:mp4,mp4v,mpg4",
		"video/mpeg:mpeg,mpg,mpe,m1v,m2v",
		"video/ogg:ogv,ogg",
		"video/quicktime:qt,mov",
		"video/webm:webm",
		"video/x-f4v:f4v",
		"video/x-fli:fli",
		"video/x-flv:flv",
		"video/x-m4v:m4v",
		"video/x-matroska:mkv,mk3d,mks",
		"video/x-mng:mng",
		"video/x-ms-asf:asf,asx",
		"video/x-ms-vob:vob",
		"video/x-ms-wm:wm",
		"video/x-ms-wmv:wmv",
		"video/x-ms-wmx:wmx",
		"video/x-ms-wvx:wvx",
		"video/x-msvideo:avi",
		"video/x-sgi-movie:movie",
		"video/x-smv:smv",
		"x-conference/x-cooltalk:ice"
	};
}
