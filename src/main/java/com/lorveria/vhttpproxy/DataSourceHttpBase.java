/*
 * Shared base for the HTTP data sources. readable() reports the bytes held in _buffer, and
 * _videoHandler copies a response body into that buffer through write(). Before copying, the
 * handler calls preHttpHandle(), which subclasses override to take the status, headers and
 * lengths; a false result stops handling. Copying ends at the stream end, on a read error or when
 * _quit is set.
 */
package com.lorveria.vhttpproxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

abstract class DataSourceHttpBase extends DataSource {
	
	private static String TAG = "DataSourceHttpBase";
	
	/**
	 * 可读数据的大小
	 */
	@Override
	public long readable() {
		return _buffer.length();
	}
	
	/**
	 * http处理器前的处理，默认就判断了inputstream是否为空
	 * @param in http inputstream
	 * @param headers http回应头
	 * @param contentLength http entity的contentLength值
	 * @param status http回应状态码
	 * @return true表示可以进行下一步处理，false相反
	 */
	protected boolean preHttpHandle(InputStream in, HashMap<String, String> headers, 
			long contentLength, int status) {
		// The default only rejects a null stream, which HttpHelper passes for error statuses and
		// exceptions.
		return in != null;
	}

	protected HttpHandler _videoHandler = new HttpHandler() {
		
		private int _readBufSize = 16 * 1024;
		private byte[] _readBuf = new byte[_readBufSize];

		public boolean handle(InputStream in, HashMap<String, String> headers, 
				long contentLength, int status) {
			long begin, elapsed/*s*/, speed, totalRead = 0, totalWrite = 0;
			int r;
			begin = System.currentTimeMillis();
			if (!preHttpHandle(in, headers, contentLength, status))
				return false;
			r = -1;
			while (true) {
				if (_quit) {
					if (DEBUG_DATASOURCE)
						log_d(TAG, "giveup read http inputstream for quit");
					break;
				}
				try {
					r = in.read(_readBuf, 0, _readBufSize);	
				} catch (IOException e) {
					e.printStackTrace();
					r = -1;
				}
				if (r == -1) {
					break;
				}
				totalRead += r;
				r = write(_readBuf, 0, r);
				totalWrite += r;
			}
			// Elapsed time is in whole seconds; a run under one second skips the speed log to
			// avoid dividing by zero.
			elapsed = (System.currentTimeMillis() - begin) / 1000;
			if (elapsed > 0) {
				// Bytes become kilobits per second: 2,000,000 bytes in 4 s gives 2,000,000 * 8 / 4
				// / 1000 = 4000.
				speed = (totalRead * 8 / elapsed / 1000);
				if (DEBUG_DATASOURCE) {
					log_v(TAG, "http handler end, this connection read %d bytes, " +
							"write %d bytes, speed %d KiB", totalRead, totalWrite, speed);
				}
			}

			// Returning false on quit makes HttpHelper abort the request instead of draining the
			// rest of the body.
			if (_quit)
				return false;

			return true;
		}

	};
}
