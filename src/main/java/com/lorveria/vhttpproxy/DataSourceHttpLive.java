/*
 * Serves an HLS stream as one endless MPEG-TS response by downloading playlists and segments on
 * two background threads and passing segment bytes to _videoHandler. The "Source" thread fetches
 * the playlist at _sourceUrl, parses it into Source records sorted by bandwidth, and steps
 * _currentUpdateIndex through every variant before sleeping for a time derived from the playing
 * variant's new media. The "Slice" thread downloads _currentSliceSequence from
 * _sources[_currentSourceIndex], retries or skips on failure, and after each segment may switch
 * variant by measured speed and buffer fill. Both threads share _sources and the index fields,
 * with parsing and slice lookup serialized by _updateLock and wake-ups passed through _sourceLock
 * and _sliceLock; open starts the threads and release stops and joins them.
 */
package com.lorveria.vhttpproxy;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DataSourceHttpLive extends DataSourceHttpBase {

	private static String TAG = "DataSourceHttpLive";

	/**
	 * Prefix shared by every tag; isTagLine and isCommentLine use it to tell "#EXT..." tag lines
	 * from plain "#" comment lines.
	 */
	private static String EXT = "#EXT";
	private static String EXTINF = "#EXTINF";
	private static String EXTM3U = "#EXTM3U";
	private static String EXT_X_TARGETDURATION = "#EXT-X-TARGETDURATION";
	private static String EXT_X_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE";
	private static String EXT_X_KEY = "#EXT-X-KEY";
	private static String EXT_X_PROGRAM_DATE_TIME = "#EXT-X-PROGRAM-DATE-TIME";
	private static String EXT_X_ALLOW_CACHE = "#EXT-X-ALLOW-CACHE";
	private static String EXT_X_PLAYLIST_TYPE = "#EXT-X-PLAYLIST-TYPE";
	private static String EXT_X_ENDLIST = "#EXT-X-ENDLIST";
	private static String EXT_X_STREAM_INF = "#EXT-X-STREAM-INF";

	/**
	 * Recognized by parseSlices but only logged, so a discontinuity or version tag does not change
	 * parsing.
	 */
	private static String EXT_X_DISCONTINUITY = "#EXT-X-DISCONTINUITY";
	private static String EXT_X_VERSION = "#EXT-X-VERSION";

	/**
	 * Used as a regex prefix in getBandwidth, followed by a digit capture group.
	 */
	private static String A_BANDWIDTH = "BANDWIDTH=";

	/**
	 * One media segment: duration comes from its EXTINF line in seconds, sequence is counted from
	 * the media sequence, and url is the line after EXTINF as written, possibly relative and
	 * resolved only when downloaded.
	 */
	private static class Slice {
		float duration;
		int sequence;
		String url;
	}

	/**
	 * One variant playlist: firstSequence..lastSequence is the window it offers, numOfSlices is
	 * the count the slices vector must reach after a refresh, updateDuration and updateTime are
	 * the seconds of newly added media and the millisecond time of that parse, and endList stops
	 * further refreshes.
	 */
	private static class Source {
		int bandwidth;
		int targetDuration;
		int firstSequence;
		int lastSequence;
		int updateSequence; // indicate where slice start
		int numOfSlices;
		float updateDuration;
		long updateTime;
		boolean endList;
		String url;
		Vector<Slice> slices;
	}
	
	public DataSourceHttpLive() {

	}

	/**
	 * The giveup counter in downloadSlice is never reset, so the fourth skipped past slice in the
	 * whole session forces a quit.
	 */
	private static int MAX_GIVEUP_SLICES = 3;
	/**
	 * Counts consecutive playlist failures only; each successful fetch resets the counter, so six
	 * failures in a row end the stream.
	 */
	private static int MAX_GIVEUP_SOURCE = 5;
	
	/**
	 * getBiggestSequenceSource moves to a later source only when its lastSequence exceeds the best
	 * so far by more than this.
	 */
	private static int ALLOW_SEQ_DELTA = 6;

	/**
	 * The slice thread waits here without a timeout; parseSource, chooseFirstSource and release
	 * notify it.
	 */
	private Object _sliceLock = new Object();
	/**
	 * The source thread waits here with a computed timeout; updateSource, chooseSource and release
	 * notify it early.
	 */
	private Object _sourceLock = new Object();
	/**
	 * Serializes playlist parsing against slice lookup and source switching, so the slice thread
	 * never reads a slices vector mid-update.
	 */
	private Object _updateLock = new Object();

	private Thread _sourceThread;
	private Thread _sliceThread;

	/**
	 * After a master playlist this is sorted by ascending bandwidth, so a higher index means a
	 * higher bitrate; chooseSource relies on that order.
	 */
	private Vector<Source> _sources;
	/**
	 * Starts as the opened URL, which also serves as the base for relative variant URLs;
	 * updateSource then points it at the variant to refresh.
	 */
	private String _sourceUrl;

	/**
	 * True while the slice thread is blocked on _sliceLock or about to be; other code checks it to
	 * decide whether a notify is needed.
	 */
	private volatile boolean _sliceWait;
	/**
	 * Set when updateSource has passed the last source; the source thread then sleeps before
	 * restarting from index 0.
	 */
	private volatile boolean _sourceWait;

	/**
	 * Makes the next updateSource restart from index 0 instead of advancing to the next source.
	 */
	private boolean _resetSourceUpdate;

	/**
	 * Set by either thread when it starts; release uses it to skip joining when no thread ever
	 * ran.
	 */
	private volatile boolean _threadLive;

	/**
	 * Stays false until chooseFirstSource has picked the start source and sequence; until then
	 * parsed playlists do not wake the slice thread directly.
	 */
	private boolean _firstSeqSet;

	/**
	 * Set only for a request range of exactly 0-0, which is answered without starting any thread.
	 */
	private boolean _hackRange;

	private int _numOfSources;

	/**
	 * Index of the source whose playlist the source thread fetches and parses next.
	 */
	private int _currentUpdateIndex;
	/**
	 * Index of the source the slice thread downloads from; it can differ from _currentUpdateIndex.
	 */
	private int _currentSourceIndex;

	/**
	 * Sequence number of the segment downloaded next; it is incremented after each finished or
	 * skipped segment and can jump forward on lost sequences.
	 */
	private int _currentSliceSequence;

	/**
	 * Time and byte count recorded just before each segment request, so getSliceDownloadSpeed can
	 * measure only that request.
	 */
	private long _sliceStartTime;
	private long _sliceStartBytes;

	/**
	 * Compound assignment truncates each sum to int, so adding a 2.5 s segment to 3 gives 5.
	 */
	private int _totalSliceDuration;

	@Override
	public String getSourceType() {
		return "hls";
	}

	@Override
	public boolean canReuse(String source) {
		// A hacked 0-0 request started no download threads, so it cannot be reused for a real
		// stream.
		if (_hackRange) {
			log_w(TAG, "hacked range can't reuse");
			return false;
		}
		return super.canReuse(source);
	}

	/**
	 * Stores the URL and starts both threads once; returns -1 for a null URL or a second call, and
	 * 0 otherwise, including for the 0-0 case.
	 */
	private int init(String source) {
		_source = source;
		_sourceUrl = _source;

		if (_source == null) {
			log_e(TAG, "url is null");
			return -1;
		}

		// A range of exactly bytes 0-0 gets one byte written directly and returns before any
		// thread starts; open then reports a Content-Length of 0-0+1 = 1.
		if (_rangeStart == 0 && _rangeEnd == 0) {
			byte[] b = new byte[1];
			b[0] = 'G';
			_hackRange = true;
			log_w(TAG, "hack for special range [0-0]");
			write(b, 0, 1);
			return 0;
		}

		// _sourceThread being set means a previous init already started the threads.
		if (_sourceThread != null) {
			log_e(TAG, "only can open one time");
			return -1;
		}

		if (DEBUG_DATASOURCE) {
			log_i(TAG, "HttpLive: the play offset is " + _playOffset);
			log_i(TAG, "send the first start of buffering");
		}

		_sourceThread = new Thread(new Runnable() {
			public void run() {
				_threadLive = true;
				downloadSource();
			}
		}, "Source");
		_sourceThread.start();

		// Set before the slice thread starts so its first loop blocks on _sliceLock until
		// chooseFirstSource has picked a start sequence.
		_sliceWait = true;
		_sliceThread = new Thread(new Runnable() {
			public void run() {
				_threadLive = true;
				downloadSlice();
			}
		}, "Slice");
		_sliceThread.start();

		return 0;
	}

	/**
	 * Runs init unless reused, then builds response headers for a stream of unknown length. A
	 * range of 100 to -1 (open end) becomes end 2147483646, Content-Length 2147483547 and status
	 * 206; no range (start -1) gives status 200 and Content-Length 2147483647. Returns -1 with
	 * status 416 for a start above the end or a negative start with an end set.
	 */
	@Override
	public int open(String source, boolean reuse) {
		if (!reuse) {
			if (init(source) != 0) {
				return -1;
			}
		}

		_eof = false;
		_quit = false;

		_responseStatus = 0;
		// A live stream has no known size, so the total is reported as the largest int.
		_totalLength = Integer.MAX_VALUE;

		_responseHeaders = new HashMap<String, String>(4);

		_responseHeaders.put("Content-Type", "video/mp2t");
		_responseHeaders.put("Accept-Ranges", "bytes");

		if (_rangeEnd >= 0) {
			if (DEBUG_DATASOURCE) {
				log_d(TAG, "set source range end");
			}
			if (_rangeStart > _rangeEnd) {
				_responseStatus = 416;
				log_e(TAG, "range start %d exceed range end %d", _rangeStart, _rangeEnd);
				return -1;
			} else if (_rangeStart < 0) {
				_responseStatus = 416;
				log_e(TAG, "range start < 0 and range end %d can't support for unknown total length", _rangeEnd);
				return -1;
			}
		}
		// When no end was given, the range runs to the reported total.
		if (_rangeStart != -1) {
			if (_rangeEnd < 0) {
				_rangeEnd = _totalLength - 1;
			}
			_contentLength = _rangeEnd - _rangeStart + 1;
		} else {
			_contentLength = _totalLength;
		}

		String date = getFormatedDate(new Date());
		_responseHeaders.put("Date", date);
		_responseHeaders.put("Content-Length", _contentLength + "");

		if (_rangeStart != -1) {
			_responseStatus = 206;
			_responseHeaders.put("Content-Range", "bytes " + _rangeStart + "-" + _rangeEnd + "/" + _totalLength);
		} else {
			_responseStatus = 200;
		}

		return 0;
	}

	/**
	 * Does not stop the download threads; only release does that.
	 */
	@Override
	public int close() {
		return 0;
	}

	/**
	 * Sets _quit first so every loop sees it after waking, notifies each lock whose wait flag is
	 * set, then joins the source thread and the slice thread in that order.
	 */
	@Override
	public void release() {

		_quit = true;

		// Nothing to stop when neither thread has started, as after the 0-0 case.
		if (!_threadLive) {
			if (DEBUG_DATASOURCE) {
				log_d(TAG, "threads not live");
			}
			return;
		}

		if (_sourceWait) {
			if (DEBUG_DATASOURCE) {
				log_d(TAG, "signal source thread for exit");
			}
			synchronized (_sourceLock) {
				_sourceLock.notify();
			}
		}

		if (_sliceWait) {
			if (DEBUG_DATASOURCE) {
				log_d(TAG, "signal slice thread for exit");
			}
			synchronized (_sliceLock) {
				_sliceLock.notify();
			}
		}

		if (DEBUG_DATASOURCE) {
			log_d(TAG, "begin join source thread");
		}
		try {
			_sourceThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (DEBUG_DATASOURCE) {
			log_d(TAG, "end join source  thread");
			log_d(TAG, "begin join slice thread");
		}
		try {
			_sliceThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (DEBUG_DATASOURCE) {
			log_d(TAG, "end join slice  thread");
		}

		_threadLive = false;
	}

	/**
	 * Debug dump of one source; it reads the first numOfSlices entries, so numOfSlices must not
	 * exceed the vector size.
	 */
	private void dumpSource(Source source) {
		log_d(TAG, "-------------------------------- source --------------------------------");
		if (source == null) {
			log_d(TAG, "null source");
			return;
		}
		log_d(TAG, "url: " + source.url);
		log_d(TAG, "bandwidth: " + source.bandwidth);
		log_d(TAG, "target duration: " + source.targetDuration);
		log_d(TAG, "first sequence: " + source.firstSequence);
		log_d(TAG, "last sequence: " + source.lastSequence);
		log_d(TAG, "number of sequence: " + source.numOfSlices);
		log_d(TAG, "update sequence: " + source.updateSequence);
		log_d(TAG, "update time: " + source.updateTime);
		log_d(TAG, "update duration: " + source.updateDuration);
		log_d(TAG, "end list : " + (source.endList ? "true" : "false"));

		Vector<Slice> slices = source.slices;
		if (slices == null) {
			log_d(TAG, "null slices");
			return;
		}
		for (int i = 0; i < source.numOfSlices; i++) {
			Slice slice = slices.elementAt(i);
			log_d(TAG, "index: " + i);
			log_d(TAG, "duration: " + slice.duration);
			log_d(TAG, "sequence: " + slice.sequence);
			log_d(TAG, "url: " + slice.url);
		}
	}

	private void dumpCurrentSource() {
		Source source = _sources.elementAt(_currentSourceIndex);
		dumpSource(source);
	}

	private void dumpAllSources() {
		log_d(TAG, "================================ dump ================================");
		log_d(TAG, "total sources " + _numOfSources);
		for (int i = 0; i < _sources.size(); i++) {
			log_d(TAG, "source " + (i + 1));
			Source source = _sources.elementAt(i);
			dumpSource(source);
			log_d(TAG, " ");
		}
		log_d(TAG, "++++++++++++++++++++++++++++++++ dump ++++++++++++++++++++++++++++++++");
	}

	/**
	 * Replaces _sources with n empty records and resets both indexes to 0; used with the
	 * STREAM-INF count for a master playlist and with 1 for a single media playlist.
	 */
	private void initSources(int n) {
		_numOfSources = n;
		_currentSourceIndex = 0;
		_currentUpdateIndex = 0;
		log_i(TAG, "total sources: " + _numOfSources);

		_sources = new Vector<Source>(n);
		for (int i = 0; i < n; i++) {
			Source s = new Source();
			s.slices = new Vector<Slice>(3);
			_sources.add(s);
		}
	}

	/**
	 * Setting both flags stops both thread loops and lets the reader see end of stream.
	 */
	private void onParseFailed(String prompt) {
		log_e(TAG, "parse failed, force quit: " + prompt);
		_quit = true;
		_eof = true;
	}

	/**
	 * Case-sensitive: true for lines starting with "#" but not "#EXT".
	 */
	private boolean isCommentLine(String src) {
		if (src.startsWith("#") && !src.startsWith(EXT)) {
			return true;
		}
		return false;
	}

	private boolean isTagLine(String line) {
		if (line.startsWith(EXT)) {
			return true;
		}
		return false;
	}

	/**
	 * The line is upper-cased before the prefix test, so "#extinf:" matches EXTINF; the tag
	 * constants are already upper case.
	 */
	private boolean isTag(String src, String tag) {
		if (src.toUpperCase().startsWith(tag)) {
			return true;
		}
		return false;
	}

	// #EXT-X-STREAM-INF:BANDWIDTH=325000,PROGRAM-ID=1,RESOLUTION=640x360
	private int getBandwidth(String line) {
		// Takes the first "BANDWIDTH=" digit run anywhere in the line and returns 0 when there is
		// none.
		int b = 0;
		Pattern p = Pattern.compile(A_BANDWIDTH + "(\\d+)");
		Matcher m = p.matcher(line);
		if (m.find()) {
			b = Integer.valueOf(m.group(1));
		}
		return b;
	}

	// #EXTINF:10,
	private float getDuration(String line) {
		// "#EXTINF:9.009," gives 9.009 and "#EXTINF:10," gives 10.0; a line without a number gives
		// 0.
		float f = 0;
		Pattern p = Pattern.compile(EXTINF + ":(\\d+(?:\\.\\d+)?)");
		Matcher m = p.matcher(line);
		if (m.find()) {
			f = Float.valueOf(m.group(1));
		}
		return f;
	}

	private int getTargetDuration(String line) {
		int d = 0;
		Pattern p = Pattern.compile(EXT_X_TARGETDURATION + ":(\\d+)");
		Matcher m = p.matcher(line);
		if (m.find()) {
			d = Integer.valueOf(m.group(1));
		}
		return d;
	}

	/**
	 * Returns 0 when the tag has no digits; a value too large for int makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private int getSequence(String line) {
		int d = 0;
		Pattern p = Pattern.compile(EXT_X_MEDIA_SEQUENCE + ":(\\d+)");
		Matcher m = p.matcher(line);
		if (m.find()) {
			d = Integer.valueOf(m.group(1));
		}
		return d;
	}

	private int getNumOfSource(String[] lines) {
		int n = 0;
		for (String l : lines) {
			if (isTag(l, EXT_X_STREAM_INF)) {
				n++;
			}
		}
		return n;
	}

	private String makeRelativeUrl(String base, String relative) {
		String target = "";
		if (relative.charAt(0) == '/') {
			if (base.length() < 8) {
				log_e(TAG, "base url is too short when make relative uri: %s", base);
				return "";
			}
			int p = base.indexOf('/', 8);
			if (p != -1) {
				target = base.substring(0, p);
				target += relative;
			} else {
				log_e(TAG, "base url no / when make relative uri: " + base);
				target = base + relative;
			}
		} else {
			int p = base.lastIndexOf('/');
			if (p != -1) {
				target = base.substring(0, p + 1);
				target += relative;
			} else {
				log_e(TAG, "base url no / when make relative uri 2: " + base);
			}
		}
		return target;
	}

	/**
	 * Fills the pre-created sources in file order: each STREAM-INF line gives the bandwidth, and
	 * the line right after it is taken as the URL without checking.
	 */
	private void parseSources(String[] lines) {
		// loop the lines
		int index = 0;
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i];
			if (isTag(l, EXT_X_STREAM_INF)) {
				Source source = _sources.elementAt(index);
				source.bandwidth = getBandwidth(l);
				i++;
				l = lines[i];
				// URLs not starting with "http", in any case, are resolved against _sourceUrl,
				// which still holds the master playlist URL here.
				if (l.toLowerCase().startsWith("http")) { // absolute url
					source.url = l;
				} else { // relative url
					source.url = makeRelativeUrl(_sourceUrl, l);
				}
				index++;
			}
		}

		// The line consumed as a URL is not tested as a tag, so a STREAM-INF line followed
		// directly by another leaves index below the count and fails the parse.
		if (index != _numOfSources) {
			onParseFailed("wrong number of sources");
		}

		sortSources();
	}

	/**
	 * Rebuilds _sources in ascending bandwidth order; Arrays.sort on objects is stable, so equal
	 * bandwidths keep playlist order.
	 */
	private void sortSources() {
		Object[] a = _sources.toArray();

		Arrays.sort(a, new Comparator<Object>() {
			public int compare(Object lhs, Object rhs) {
				// 300000 - 500000 is negative, so the 300000 source sorts first and ends at index
				// 0.
				return ((Source) lhs).bandwidth - ((Source) rhs).bandwidth;
			}
		});

		_sources = new Vector<Source>(a.length);
		for (int i = 0; i < a.length; i++) {
			_sources.add((Source) a[i]);
		}
	}

	private int getNumOfSlice(String[] lines) {
		int n = 0;
		for (String l : lines) {
			if (isTag(l, EXTINF)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Uses the first media sequence tag only and returns 0 when none exists.
	 */
	private int getMediaSequence(String[] lines) {
		int seq = 0;
		for (String l : lines) {
			if (isTag(l, EXT_X_MEDIA_SEQUENCE)) {
				seq = getSequence(l);
				break;
			}
		}
		return seq;
	}

	/**
	 * Works out which entries of a refreshed media playlist are new for _currentUpdateIndex, keeps
	 * the stored slices not yet downloaded, and sets the window fields parseSlices relies on. It
	 * returns the total slice count the vector must reach, or 0 when nothing is new, leaving the
	 * source untouched.
	 */
	private int prepareSliceParse(String[] lines) {
		int numOfSlices = getNumOfSlice(lines);
		int firstSequence = getMediaSequence(lines);
		int updateSequence = firstSequence;
		int lastSequence = firstSequence + numOfSlices - 1;

		Source source = _sources.elementAt(_currentUpdateIndex);

		if (DEBUG_M3U8) log_s(TAG, "begin prepare update source %d, sequence: [%d - %d], num %d", 
				_currentUpdateIndex, firstSequence, lastSequence, numOfSlices);

		// Overlap case: old window 100..105 and a new playlist with sequence 102 and 6 entries
		// (102..107) contain old last 105, so updateSequence becomes 106 and 2 slices are new.
		// Without overlap, including the first parse, every entry counts as new.
		if (source.numOfSlices > 0 && (source.lastSequence >= firstSequence && source.lastSequence <= lastSequence)) {
			if (DEBUG_M3U8) {
				if (source.lastSequence > firstSequence) {
					log_s(TAG, "slices overlap [%d - %d], for source %d", firstSequence, source.lastSequence,
							_currentUpdateIndex);
				}
				if (lastSequence > source.lastSequence) {
					log_s(TAG, "slices valid [%d - %d], for source %d, number of new slices %d", source.lastSequence + 1,
							lastSequence, _currentUpdateIndex, lastSequence - source.lastSequence);
				} else {
					log_s(TAG, "source %d no new slice", _currentUpdateIndex);
				}
			}
			updateSequence = source.lastSequence + 1;
			firstSequence = updateSequence;
			numOfSlices = lastSequence - source.lastSequence;
		}

		// Zero or negative means the refresh only repeats known sequences, as when the new last
		// equals the old last.
		if (numOfSlices <= 0) {
			if (DEBUG_M3U8) {
				log_s(TAG, "end prepare update source: no new slice found");
			}
			return 0;
		}

		// Stored slices after _currentSliceSequence are kept. With stored 100..105 and current
		// 103, index 4 (sequence 104) is the first kept, notDownload is 2 and the total becomes 2
		// + 2 = 4: 104, 105, then 106, 107 from parseSlices. The slice equal to the current
		// sequence is dropped.
		int notDownload = 0;
		int firstUndownloadIndex = -1;
		if (source.numOfSlices > 0) {
			for (int i = 0; i < source.numOfSlices; i++) {
				Slice slice = source.slices.elementAt(i);
				if (slice.sequence > _currentSliceSequence) {
					firstUndownloadIndex = i;
					break;
				}
			}
			if (firstUndownloadIndex != -1) {
				notDownload = source.numOfSlices - firstUndownloadIndex;
				firstSequence = source.slices.elementAt(firstUndownloadIndex).sequence;
				if (DEBUG_M3U8) {
					log_s(TAG, "left %d slices from sequence %d at source %d still not downloaded", notDownload,
							firstSequence, _currentUpdateIndex);
				}
			}

			// If the slice thread is waiting on this source, its next sequence jumps to the first
			// kept or new one; after finishing 105 it waits at 106, and this refresh sets it to
			// 106.
			if (_sliceWait && _currentSourceIndex == _currentUpdateIndex) {
				_currentSliceSequence = firstSequence;
				if (DEBUG_M3U8) {
					log_s(TAG, "prepare slice, reset current download sequence to " + _currentSliceSequence);
				}
			}

			numOfSlices += notDownload;
		}

		// Only slices before the first kept one are removed, so the vector still starts with the
		// oldest undownloaded slice.
		if (notDownload > 0) {
			if (DEBUG_M3U8) {
				log_s(TAG, "left %d slice not downloaded", notDownload);
			}

			for (int i = 0; i < firstUndownloadIndex; i++) {
				source.slices.remove(0);
			}
		} else {
			if (DEBUG_M3U8) {
				log_s(TAG, "no slice not downloaded", notDownload);
			}

			source.slices.clear();
		}

		source.numOfSlices = numOfSlices;
		source.firstSequence = firstSequence;
		source.lastSequence = lastSequence;
		source.updateSequence = updateSequence;

		if (DEBUG_M3U8) {
			log_s(TAG, "end prepare update source %d, sequence: first %d, update %d, last %d, num %d", _currentUpdateIndex,
					firstSequence, updateSequence, lastSequence, numOfSlices);
		}
		return numOfSlices;
	}

	/**
	 * Appends each EXTINF entry whose counted sequence is at least updateSequence to the vector
	 * trimmed by prepareSliceParse, so prepareSliceParse must run first. It also records target
	 * duration and end-of-list, and fails the parse when the slice count differs from numOfSlices
	 * or a repeated media sequence appears without an end-of-list tag.
	 */
	private void parseSlices(String[] lines) {
		int seq = 0;
		int first = 0;
		int sum = 0;
		int news = 0;
		
		Source source = _sources.elementAt(_currentUpdateIndex);
		Vector<Slice> slices = source.slices;
		
		boolean dup_seq = false;
		sum = slices.size();
		if (sum > 0) {
			if (DEBUG_M3U8) log_s(TAG, "slice parser skip %d slots of still not downloaded slices", sum);
		}
		
		// Reset only when new slices are parsed, so after refreshes that add nothing
		// computeSourceWaitTime keeps counting from the last productive one and waits less.
		source.updateTime = System.currentTimeMillis();
		source.updateDuration = 0;

		for (int ii = 0; ii < lines.length; ii++) {
			String line = lines[ii];
			if (isTagLine(line)) { // tag lines
				if (isTag(line, EXTINF)) {
					float duration = getDuration(line);
					ii++;
					line = lines[ii];

					// Sequences are counted from the media sequence, so an EXTINF before that tag
					// counts from 0 and the later tag is then treated as a duplicate.
					if (seq < source.updateSequence) {
						if (DEBUG_M3U8) log_s(TAG, "slice parser skip seq = " + seq);
					} else {
						Slice slice = new Slice();
						slices.add(slice);
							
						slice.duration = duration;
						slice.sequence = seq;
						slice.url = line;
		
						source.updateDuration += duration;
							
						news++;
						if (DEBUG_M3U8) log_s(TAG, "slice parser got sum = %d, seq = %d, news = %d", sum, seq, news);						
						sum++;
					}
					
					seq++;
					
				} else if (isTag(line, EXT_X_TARGETDURATION)) {
					source.targetDuration = getTargetDuration(line);
				} else if (isTag(line, EXT_X_MEDIA_SEQUENCE)) {
					// A counter still at 0 is read as no media sequence seen yet.
					if (seq == 0) {
						first = seq = getSequence(line);
						if (DEBUG_M3U8) log_s(TAG, "slice parser first seq = " + first);
					} else {
						int rseq = getSequence(line);
						dup_seq = true;
						log_w(TAG, "more than one EXT_X_MEDIA_SEQUENCE ignore it:" + rseq);
					}
				} else if (isTag(line, EXT_X_ENDLIST)) {
					// _hlsDuration gets only this refresh's added seconds, truncated to int, not
					// the length of the whole list.
					source.endList = true;
					_hlsDuration = (int) source.updateDuration;
				} else if (isTag(line, EXT_X_DISCONTINUITY)) {
					if (DEBUG_DATASOURCE) {
						log_v(TAG, "todo support the EXT-X-DISCUNTINUITY");
					}
				} else if (isTag(line, EXT_X_VERSION)) {
					if (DEBUG_DATASOURCE) {
						log_v(TAG, "unprocessed TAG: " + line);
					}
				}
			}
		}

		if (DEBUG_M3U8) {
			log_s(TAG, "slice parser: source %d: seq [%d - %d], news %d, update duration %f; slice download at source %d, wait %B",
					_currentUpdateIndex, first, source.lastSequence, news, source.updateDuration, _currentSourceIndex,
					_sliceWait);
		}

		// sum began at the kept slice count, so it must reach the total prepareSliceParse stored.
		if (sum != source.numOfSlices) {
			log_e(TAG, "slice parser wrong number of slices, sum = %d, num of slcies %d, seq %d", sum, source.numOfSlices, seq);
			onParseFailed("wrong number of slices");
		}
		
		// Repeated media sequence tags are accepted only in a playlist that also ends with an
		// end-of-list tag.
		if (dup_seq && !source.endList) {
			log_e(TAG, "more than one EXT_X_MEDIA_SEQUENCE but not EXT_X_ENDLIST");
			onParseFailed("wrong EXT_X_MEDIA_SEQUENCE");
		}
	}

//	#EXTM3U 
//	#EXT-X-STREAM-INF:BANDWIDTH=300000,PROGRAM-ID=1,RESOLUTION=640x360 
//	/0/526ed990a2103813c5236f64/1mbps/prog_index.m3u8
//	#EXT-X-STREAM-INF:BANDWIDTH=500000,PROGRAM-ID=1,RESOLUTION=640x360 
//	/0/526ed990a2103813c5236f64/2mbps/prog_index.m3u8
//	#EXT-X-STREAM-INF:BANDWIDTH=600000,PROGRAM-ID=1,RESOLUTION=720x480 
//	/0/526ed990a2103813c5236f64/3mbps/prog_index.m3u8
	private void parseSource(String source) {
		// Runs under _updateLock so the slice thread cannot read sources while they are rebuilt.
		synchronized (_updateLock) {
			String[] lines = source.split("\r?\n");
			
			// Only the first line is checked, case-insensitively, so a leading blank line fails
			// the parse.
			if (!isTag(lines[0], EXTM3U)) { // #EXTM3U
				onParseFailed("m3u8 first line doesn't come with #EXTM3U");
				return;
			}

			// if source contain a new #EXT-X-STREAM-INF, there should be more than one playlist
			if (source.contains(EXT_X_STREAM_INF)) {
				if (DEBUG_M3U8) log_s(TAG, "this url contain another playlist");
											
				// Master playlist: every variant is recreated empty and parsed, and updateSource
				// then points _sourceUrl at index 0, the lowest bandwidth, for the next fetch.
				int n = getNumOfSource(lines);
				initSources(n);
				parseSources(lines);
				_resetSourceUpdate = true; // to make updateSource restart from first
				updateSource();
			} else {
				// A media playlist with no prior master becomes the only source, with the opened
				// URL as its URL.
				if (_sources == null) {
					if (DEBUG_M3U8) log_s(TAG, "only one layer playlist");
					
					initSources(1);
					_sources.firstElement().url = _sourceUrl;
				}
				int num = prepareSliceParse(lines);
				if (num > 0) {
					parseSlices(lines);
					
					// Before the start is chosen, chooseFirstSource acts only once the last source
					// has been parsed; afterwards a waiting slice thread is woken only when this
					// refresh was for the source it plays.
					if (!_firstSeqSet) {
						chooseFirstSource();
					} else {
						if (_sliceWait && _currentSourceIndex == _currentUpdateIndex) {
							if (DEBUG_M3U8) log_s(TAG, "slice signal");
							synchronized (_sliceLock) {
								_sliceLock.notify();
							}
						}
					}
				}
				// Runs even when nothing new was parsed, so the source thread still moves to the
				// next variant.
				updateSource();
			}
		}
	}

	/**
	 * Whole-second waits indexed by the remaining seconds when these are 1 to 5: 1 s gives 1, 3
	 * gives 2, 5 gives 3.
	 */
	private static int[] WAIT_INTERVALS = {1, 1, 1, 2, 2, 3};
	/**
	 * Estimates in milliseconds when the playing source will have new segments, from the seconds
	 * of media its last productive refresh added minus the seconds since then. Returns 200 when
	 * that time has passed and caps the result at 60 s.
	 */
	private long computeSourceWaitTime() {
		Source source = _sources.elementAt(_currentSourceIndex);
		
		int elapsed = (int) (System.currentTimeMillis() - source.updateTime) / 1000;	
		int delta =  (int) (source.updateDuration - elapsed);
		if (delta <= 0) {
			log_w(TAG, "escaped time %d more than duration %.2f, may be lost sequence", elapsed, source.updateDuration);
			return 200;
		}
		
		long wait;
		// With target 10, 26 s left gives 17 s, 8 s gives 3 s and 4 s gives 2 s. The "delta > 5"
		// branch can only run for targets of 12 or more: with target 20, 8 s left gives 5 s.
		if (delta > source.targetDuration)
			wait = delta - source.targetDuration + 1;
		else if (delta > source.targetDuration / 2)
			wait = delta - source.targetDuration / 2;
		else if (delta > 5)
			wait = delta - 3;
		else
			wait = WAIT_INTERVALS[delta];
		
		if (wait > 60)
			wait = 60;
		wait *= 1000;
		
		return wait;
	}

	/**
	 * Moves _currentUpdateIndex to the next source to refresh, or back to 0 after a reset,
	 * skipping sources that already ended by recursion. Past the last source it only sets
	 * _sourceWait and leaves _sourceUrl unchanged.
	 */
	private void updateSource() {
		if (_resetSourceUpdate) {
			_resetSourceUpdate = false;
			_currentUpdateIndex = 0;
		} else {
			_currentUpdateIndex++;
			if (_currentUpdateIndex >= _numOfSources) {
				if (DEBUG_M3U8) log_s(TAG, "source reach the last source");
				_sourceWait = true;
				return;
			}
		}
		
		Source source = _sources.elementAt(_currentUpdateIndex);
		// A source that has EXT-X-ENDLIST is not refetched: the update moves on to the next one.
		if (source.endList) {
			if (DEBUG_DATASOURCE) {
				log_i(TAG, "source " + _currentUpdateIndex + " alread get end list");
			}
			updateSource();
			return;
		}
		
		// Setting this alone redirects the source thread's next fetch.
		_sourceUrl = source.url;
		if (DEBUG_M3U8) log_s(TAG, "source url set to: index " + _currentUpdateIndex + " " + _sourceUrl);		
		
		if (_sourceWait) {
			if (DEBUG_M3U8) log_s(TAG, "source signal");
			synchronized (_sourceLock) {
				_sourceLock.notify();
			}
		}
	}

	/**
	 * Source thread loop: sleep when all sources are refreshed, fetch _sourceUrl, parse it, and
	 * repeat until quit, failure or the end of the list.
	 */
	private void downloadSource() {
		int retry = 0;
		
		TextContentHandler handler = new TextContentHandler();
		while (true) {
			if (_quit) {
				break;
			}
			// A notify during the wait ends it early; afterwards updating restarts from source 0.
			if (_sourceWait) {
				long delta = computeSourceWaitTime();
				if (DEBUG_M3U8) log_s(TAG, "source download wait millisecond:" + delta);
				synchronized (_sourceLock) {
					try {
						if (!_quit)
							_sourceLock.wait(delta);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (DEBUG_M3U8) log_s(TAG, "source download wait back");
				}
				_sourceWait = false;
				_resetSourceUpdate = true;
				updateSource();
			}
			if (DEBUG_M3U8) log_s(TAG, "source download url: " + _sourceUrl);
			// Downloads the whole playlist text into the reused handler.
			boolean result = HttpHelper.execute(_sourceUrl, handler, null);
			if (DEBUG_M3U8) log_s(TAG, "download source end");
			if (_quit) {
				log_i(TAG, "exit source thread for quit");
				break;
			}
			// The loop ends when the last source, the highest bandwidth after sorting, has an
			// end-of-list tag; other sources are not checked.
			if (result) {
				retry = 0;
				String content = handler.getContent();
				parseSource(content);
				// check if all source already get end list tag.then exit;
				if (_sources.lastElement().endList) {
					log_i(TAG, "exit source thread for got all the source end list");
					_sourceWait = false;
					break;
				}
			} else {
				// After a failure the same URL is fetched again after 100 ms; the sixth failure in
				// a row ends the stream.
				retry++;
				if (retry > MAX_GIVEUP_SOURCE) {
					_sourceWait = false;
					_quit = true;
					_eof = true;
					log_e(TAG, "source download !!!!!!!! force quit after retry " + retry);
					break;
				}
				
				log_e(TAG, "source download error, ******** retry times " + retry);
				try {
					if (DEBUG_M3U8) log_s(TAG, "wait 100 millisecond for retry source download");					
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs after each segment to pick the next source. Speed 0, meaning under one second measured,
	 * keeps the current source. A buffer less than half full picks the highest source whose
	 * bandwidth does not exceed the speed; otherwise it steps up one source. A switch must land on
	 * a source whose window holds the sequence.
	 */
	private void chooseSource() {
		int speed = getSliceDownloadSpeed();
		
		int old = _currentSourceIndex;
		int choose = _currentSourceIndex;
		
		if (speed == 0) {
			log_w(TAG, "HttpLive: this slice %d download error, don't choose source", _currentSliceSequence);
			return;
		}
						
		// avaiableRoom above half the capacity means under half the buffer is filled, so the
		// choice follows the measured speed.
		if (_buffer.avaiableRoom() > _buffer.capacity()/2) {
			if (DEBUG_M3U8) log_s(TAG, "HttpLive: buffer is used less than 50, choose source based on speed");
			
			int i;
			for (i = 0; i < _numOfSources; i++) {
				Source source = _sources.elementAt(i);
				if (speed < source.bandwidth)
					break;
			}
			// Bandwidths 300000, 500000, 600000 with speed 550000 stop at index 2, choosing 1;
			// speed 200000 chooses 0 and 700000 chooses 2.
			if (i > 0)
				choose = i - 1;
			else
				choose = 0;
		} else {
			if (DEBUG_M3U8) log_s(TAG, "HttpLive: network is good, choose better quality source");
			
			if (_currentSourceIndex < _numOfSources - 1) {
				if (DEBUG_M3U8) log_s(TAG, "choose better quality source for good network speed");
				choose = _currentSourceIndex + 1;
			}
		}
		
		// then check if this source contains the current sequence, searching downwards
		if (choose != old) {
			boolean find = false;
			for (int i = choose; i >= 0; i--) {
				Source source = _sources.elementAt(i);
				// _currentSliceSequence is still the one just downloaded, so a source qualifies
				// when it holds that sequence and its window starts no later than the next one; if
				// none qualifies the speed choice stands.
				if (source.lastSequence >= _currentSliceSequence &&
						source.firstSequence <= _currentSliceSequence + 1) {
					choose = i;
					find = true;
					break;
				} else {
					log_w(TAG, "don't choose source %d, not in range [%d - %d] (itv requirement)",
							i, source.firstSequence, source.lastSequence);
				}
			}	
			
			// then search from lower to higher
			if (!find) { 
				for (int i = 0; i < _numOfSources; i++) {
					Source source = _sources.elementAt(i);
					if (source.lastSequence >= _currentSliceSequence &&
							source.firstSequence <= _currentSliceSequence + 1) {
						choose = i;
						find = true;
						log_w(TAG, "choose source %d, it's the lowest source in range (itv requirement)", i);
						break;
					}
				}	
			}
			_currentSourceIndex = choose;
		}

		// on a switch, wake the source update or restart it from the first source
		if (_currentSourceIndex != old) {
			synchronized (_updateLock) {
				if (DEBUG_DATASOURCE) {
					log_i(TAG, "switch source from %d to %d", old, _currentSourceIndex);
				}
				if (DEBUG_M3U8) log_s(TAG, "trigger source update for switch source");
				// A waiting source thread is woken so it restarts from source 0 and refreshes the
				// new source soon.
				if (_sourceWait) {
					if (DEBUG_M3U8) log_s(TAG, "source update is wait, trigger it");
					synchronized (_sourceLock) {
						_sourceLock.notify();
					}
				} else {
					// When the new source was already passed in this round, the next updateSource
					// restarts from 0 so it is refreshed before the thread sleeps.
					if (_currentSourceIndex < _currentUpdateIndex) {
						if (DEBUG_M3U8) log_s(TAG, "source update not wait, reset it");
						_resetSourceUpdate = true;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the index of the source whose lastSequence leads the earlier ones by more than
	 * ALLOW_SEQ_DELTA. With last sequences 100, 103, 110: 100 beats 0 + 6, 103 does not beat 106,
	 * and 110 does, giving index 2.
	 */
	private int getBiggestSequenceSource() {
		int seq = 0;
		int index = 0;
		for (int i = 0; i < _numOfSources; i++) {
			Source source = _sources.elementAt(i);
			if (source.lastSequence > seq + ALLOW_SEQ_DELTA) {
				seq = source.lastSequence;
				index = i;
			}
		}
		return index;
	}
	
	private void chooseFirstSource() {
		// True only when the playlist just parsed is at the last index, so the start source is
		// chosen after every source has been parsed once.
		if (_currentUpdateIndex + 1 == _numOfSources) {
			_currentSourceIndex = getBiggestSequenceSource();
			seekSequenceToOffset();
			_firstSeqSet = true;
			if (DEBUG_DATASOURCE) {
				log_d(TAG, "set first source to " + _currentSourceIndex);
				log_d(TAG, "set first sequence to " + _currentSliceSequence);
				log_d(TAG, "slice signal");
			}
			synchronized (_sliceLock) {
				_sliceLock.notify();
			}
		}
	}
	
	/**
	 * Sets the start sequence from _playOffset seconds by walking slice durations. With 10 s
	 * slices and offset 25, two slices are passed with 5 s left, so the sequence is the first plus
	 * 2 and _playOffset becomes 20, the start of that slice. An offset beyond all slices only logs
	 * and leaves the sequence unchanged.
	 */
	private void seekSequenceToOffset() {
		Source source = _sources.elementAt(_currentSourceIndex);
		if (_playOffset != 0) {
			Vector<Slice> slices = source.slices;
			int offset = _playOffset;
			int i;
			for (i = 0; i < source.numOfSlices; i++) {
				Slice slice = slices.elementAt(i);
				// offset is an int, so subtracting a float duration truncates: 25 - 9.5 gives 15.
				if (offset >= slice.duration) {
					offset -= slice.duration;
				} else {
					break;
				}
			}
			if (i < source.numOfSlices) {
				// Assumes the stored slices have consecutive sequences starting at element 0.
				_currentSliceSequence = slices.elementAt(0).sequence + i;				
				if (offset != 0) {
					_playOffset -= offset;
					if (DEBUG_DATASOURCE) {
						log_i(TAG, "play offset align to: " + _playOffset);
					}
				}
			} else {
				log_e(TAG, "error: offset is large than all avaible slices duration");
			}
		} else { // no offset: start from the first available slice
			_currentSliceSequence = source.slices.elementAt(0).sequence;
		}
	}

	/**
	 * True only when the playing source has an end-of-list tag and the current sequence is its
	 * last stored slice; checked before the sequence is incremented.
	 */
	private boolean isEndSlice() {
		Source source = _sources.elementAt(_currentSourceIndex);
		if (!source.endList || source.slices == null) {
			return false;
		}

		Slice slice = source.slices.elementAt(source.numOfSlices - 1);
		if (slice.sequence == _currentSliceSequence) {
			return true;
		}

		return false;
	}

	/**
	 * Like isEndSlice without the end-of-list test, and true when the source has no slices.
	 */
	private boolean isLastSlice() {
		Source source = _sources.elementAt(_currentSourceIndex);
		if (source.slices == null || source.numOfSlices == 0) {
			log_w(TAG, "not get source, treat as last slice");
			return true;
		}

		Slice slice = source.slices.elementAt(source.numOfSlices - 1);
		if (slice.sequence == _currentSliceSequence) {
			return true;
		}

		return false;
	}

	/**
	 * True for any sequence up to lastSequence, leaving gaps to getCurrentSlice; false for an
	 * empty source or a sequence the source has not yet published, so the slice thread then waits
	 * for a refresh.
	 */
	private boolean hasSliceToDownload() {
		Source source = _sources.elementAt(_currentSourceIndex);
		if (source == null) {
			return false;
		}
		if (source.slices == null || source.numOfSlices == 0) {
			return false;
		}
		if (source.lastSequence >= _currentSliceSequence) {
			return true;
		}
		// the next sequence is not published yet
		if (source.lastSequence + 1 == _currentSliceSequence) {
			return false;
		}
		
		if (source.firstSequence <= source.lastSequence && _currentSliceSequence < source.firstSequence) {
			log_w(TAG, "slice download, lost sequences [%d - %d], reset current download sequence to %d",
					 _currentSliceSequence, source.firstSequence - 1, source.firstSequence);
			synchronized (_updateLock) {
				_currentSliceSequence = source.firstSequence;
			}			
			return true;
		}
		
		return false;
	}

	/**
	 * A sequence below the latest refresh's first new entry is treated as past, so a failed
	 * download of it is skipped, not retried: with updateSequence 106, a failed 104 is skipped.
	 */
	private boolean isSliceInThePast(long seq) {
		synchronized (_updateLock) {
			Source source = _sources.elementAt(_currentSourceIndex);
			if (seq < source.updateSequence) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Finds the segment for _currentSliceSequence: first in the playing source, then in each
	 * source by index, switching _currentSourceIndex to the one that has it, then the next higher
	 * sequence in the playing source, skipping lost ones. Returns null when nothing is at or after
	 * it, and also sets _quit when the playing source is empty.
	 */
	private Slice getCurrentSlice() {
		Source source;
		Vector<Slice> slices;
		
		synchronized (_updateLock) {
			source = _sources.elementAt(_currentSourceIndex);
			if (source.slices == null || source.numOfSlices == 0) {
				_quit = true;
				log_e(TAG, "fatal error, no slice");
				return null;
			}
	
			slices = source.slices;
			// find exactly in current source
			for (int i = 0; i < source.numOfSlices; i++) {
				Slice slice = slices.elementAt(i);
				if (slice.sequence == _currentSliceSequence) {
					return slice;
				}
			}
			log_w(TAG, "can't find sequence %d in source %d", _currentSliceSequence, _currentSourceIndex);
	
			// find in other source
			for (int si = 0; si < _numOfSources; si++) {
				source = _sources.elementAt(si);
				slices = source.slices;
				for (int i = 0; i < source.numOfSlices; i++) {
					Slice slice = slices.elementAt(i);
					if (slice.sequence == _currentSliceSequence) {
						log_i(TAG, "find sequence %d in source %d, switch to source %d", _currentSliceSequence, si, si);
						_currentSourceIndex = si;
						return slice;
					}
				}
				log_w(TAG, "can't find sequence %d in source %d, [%d - %d]", _currentSliceSequence, si, source.firstSequence,
						source.lastSequence);
			}
	
			// fall back to the next available sequence in current source
			source = _sources.elementAt(_currentSourceIndex);
			slices = source.slices;
			for (int i = 0; i < source.numOfSlices; i++) {
				Slice slice = slices.elementAt(i);
				if (slice.sequence > _currentSliceSequence) {
					log_w(TAG, "lost sequences [%d - %d] at source %d, reset current download sequence to %d",
							 _currentSliceSequence, slice.sequence - 1, _currentSourceIndex, slice.sequence);
					_currentSliceSequence = slice.sequence;
					return slice;
				}
			}
			return null;
		}
	}

	/**
	 * Returns bits per second over whole seconds since the request began, or 0 under one second:
	 * 1,250,000 bytes in 2.4 s counts as 2 s and gives 5,000,000.
	 */
	private int getSliceDownloadSpeed() {
		int t = (int) (System.currentTimeMillis() - _sliceStartTime) / 1000;
		if (t != 0) {
			int s = 8 * (int) (_bufferInBytes - _sliceStartBytes) / t;
			if (DEBUG_M3U8) log_d(TAG, "slice %d download speed  %d KiB/s, %d KB", _currentSliceSequence, s/1000, s/1024);
			return s;
		}
		return 0;
	}
	
	/**
	 * Passes the response straight to the base class.
	 */
	@Override
	protected boolean preHttpHandle(InputStream is, HashMap<String, String> headers, long contentLength, int status) {
		return super.preHttpHandle(is, headers, contentLength, status);
	}
	
	/**
	 * Slice thread loop: wait until a segment is available, download it, and on failure retry
	 * after 500 ms, move to another source, or skip it when it is past. After each finished or
	 * skipped segment it stops at the last one of an ended list, otherwise calls chooseSource and
	 * moves to the next sequence.
	 */
	private void downloadSlice() {
		String url = null;
		int giveup = 0;
		
		main:
		while (!_quit) {
			if (DEBUG_DATASOURCE) {
				log_d(TAG, "slice main loop");
			}
			// No timeout: only a notify from parseSource, chooseFirstSource or release wakes this
			// wait.
			if (_sliceWait) {
				if (DEBUG_M3U8) log_s(TAG, "slice download is waiting");
				synchronized (_sliceLock) {
					try {
						// release() sets _quit before it notifies, so a quit seen here needs no wait
						if (!_quit)
							_sliceLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				_sliceWait = false;
				if (DEBUG_M3U8) log_s(TAG, "slice download wait back");
			}
			
			// Counts retries of the current segment for logging only.
			int redo = 0;
			
			if (_quit) {
				log_i(TAG, "slice download exit by quit");
				break;
			}
			
			// A sequence not yet published sends the thread back to wait for the next refresh.
			if (!hasSliceToDownload()) {
				if (DEBUG_M3U8) log_s(TAG, "no slice to download, wait");
				_sliceWait = true;
				continue;
			}
			
			// The source in use when the segment was chosen; on failure only other sources are
			// tried.
			int orgSourceIndex = _currentSourceIndex;
			int trySourceIndex = 0;
			
			choose: 
			while (true) {
				if (DEBUG_DATASOURCE) {
					log_d(TAG, "slice choose loop");
				}
				if (_quit) {
					break main;
				}				
				Slice slice = getCurrentSlice();
				// getCurrentSlice can return null, which ends the stream like a null URL.
				url = slice != null ? slice.url : null;
				float duration = slice != null ? slice.duration : 0;
				if (url == null) {
					log_e(TAG, "fatal error, can't get current sequence url, force quit");
					_quit = true;
					_eof = true;
					break main;
				}
				// Relative segment URLs are resolved against the playing source's playlist URL,
				// which may differ from the one first tried after a switch.
				if (!url.toLowerCase().startsWith("http")) {
					url = makeRelativeUrl(_sources.elementAt(_currentSourceIndex).url, url);
				}
				if (DEBUG_M3U8) log_s(TAG, "slice download: seq %d, duration %f at source %d, url %s", _currentSliceSequence,
						duration, _currentSourceIndex, url);
				
				while (true) {
					if (DEBUG_DATASOURCE) {
						log_d(TAG, "slice retry loop");
					}					
					if (_quit) {
						break main;
					}
					
					boolean r;
					// Taken just before each attempt, so the speed covers only the final attempt.
					_sliceStartTime = System.currentTimeMillis();
					_sliceStartBytes = _bufferInBytes;

					// Segment bytes go to _videoHandler; false means the request failed.
					r = HttpHelper.execute(url, this._videoHandler, null);
					if (DEBUG_DATASOURCE) {
						log_v(TAG, "exit http helper execute");
					}
					
					if (r) {
						break;
					} else {
						if (DEBUG_M3U8) log_s(TAG, "slice download error, _quit %B", _quit);			
					}
					
					if (_quit) {
						if (DEBUG_M3U8) log_d(TAG, "break to main for quit");
						break main;
					}
					
					// A failed past segment is skipped with duration 0 and counts toward
					// MAX_GIVEUP_SLICES.
					if (isSliceInThePast(_currentSliceSequence)) {
						duration = 0;
						giveup++;
						log_e(TAG, "slice in the past !!!!!!!!, give up sequence %d, total give up %d", _currentSliceSequence, giveup);
						if (giveup > MAX_GIVEUP_SLICES) {
							log_e(TAG, "slice download error !!!!!!!!!!!!!!!! too many giveup, force quit");
							_sliceWait = false;
							_quit = true;
							_eof = true;
							break main;
						}
						break;
					} else {
						redo++;
						log_w(TAG, "slice download ************ retry times: " + redo);
					}
					
					// Tries a later source that holds the sequence; continuing the choose loop
					// makes getCurrentSlice read the segment from that source.
					for (int t = trySourceIndex; t < _numOfSources; t++) {
						if (t != orgSourceIndex) {
							if (_sources.elementAt(t).lastSequence >= _currentSliceSequence) {
								_currentSourceIndex = t;
								log_w(TAG, "slice download retry sequence %d from source %d", _currentSliceSequence, t);					
								trySourceIndex++;
								log_w(TAG, "slice download goto rechoose");	
								continue choose;
							}
						}
					}
					
					// With no other source to try, the same URL is retried after 500 ms.
					try {
						if (DEBUG_M3U8) log_d(TAG, "sleep 500 miliisecond for retry slice download");
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					log_w(TAG, "slice download goto retry");
				}
				
				_totalSliceDuration += duration;
				
				if (DEBUG_M3U8) log_s(TAG, "slice download end");

				// An ended list stops at its last segment and marks end of stream.
				if (isEndSlice()) {
					log_i(TAG, "got the end slice");
					_eof = true;
					break main;
				}
				
				// Runs before the increment, so chooseSource checks windows against the segment
				// just finished.
				chooseSource();
				_currentSliceSequence++;
				continue main;
			}
		}

		if (DEBUG_DATASOURCE) {
			log_d(TAG, "exit the slice thread");
		}
	}
}
