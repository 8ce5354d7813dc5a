/*
 * An HttpURLConnection whose getters answer from fields that the inner SpdyCallback fills as SPDY
 * events arrive. Body chunks grow inputStreamdata and len, and the stream response sets
 * httpStatusCode and responseHead. A stream close or a session failure counts down the latch.
 * connect creates, on first use, one SpdyAgent shared by every instance and builds a GET
 * SpdyRequest for the URL. Headers given to setRequestProperty are kept in requestHead, and the
 * output stream buffers in memory.
 */
package anetwork.channel.anet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdyRequest;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdySessionKind;
import org.android.spdy.SpdyStatusCode;
import org.android.spdy.SpdyVersion;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;
import org.android.spdy.SuperviseData;

/** 
 * 
 * 注意！该类已经标记为Deprecated，外部不要使用
 *
 */
@Deprecated
public class SpdyConnection extends HttpURLConnection {
	/**
	 * Static and created on the first connect, so every instance shares one SPDY3 agent.
	 */
	static SpdyAgent agent = null;

	private static final String TAG = "ANet.SpdyConnection";
	/**
	 * Pseudo-header that carries the status code in a SPDY response; its first value is parsed
	 * into httpStatusCode.
	 */
	private static final String HTTP_STATUS = ":status";
	/**
	 * Looked up in responseHead with exactly this capitalisation.
	 */
	private static final Object ENCODE = "Content-Encoding";
	private SpdySession session = null;
	byte[] inputStreamdata = null;
	Object sessionUserData = null;
	Object streamUserData = null;
	private SpdyRequest request = null;
	private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	private Map<String, List<String>> requestHead = new HashMap<String, List<String>>();
	private Map<String, List<String>> responseHead = new HashMap<String, List<String>>();
	private URL url;
	private int len;
	/**
	 * Rebuilt over the whole body on every chunk. It stays null until the first chunk arrives, and
	 * until then getInputStream throws.
	 */
	public ByteArrayInputStream inputStream;
	volatile Boolean connected = false;
	private int mConnectTimeout = 10000;

	private int mReadTimeout = 10000;

	/**
	 * Has a count of one and is released by either a stream close or a session failure; a later
	 * countDown on a latch already at zero has no effect.
	 */
	private CountDownLatch countDownLatch = new CountDownLatch(1);

	/**
	 * 0 until a stream response arrives, and -1 if that response had no numeric :status.
	 */
	public int httpStatusCode;

	protected SpdyConnection(URL url) {
		super(url);
		this.url = url;
	}
	
	@Override
	public void disconnect() {

	}

	@Override
	public void connect() throws IOException {
		if (agent == null) {
			agent = SpdyAgent.getInstance(SpdyVersion.SPDY3,
					SpdySessionKind.NONE_SESSION);
		}
		streamUserData = url.toString();
		// The method is fixed to GET here.
		request = new SpdyRequest(url, "GET");

	}

	protected void excute() {

	}

	@Override
	public boolean usingProxy() {

		return false;
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		excute();
		return responseHead;
	}

	@Override
	public String getHeaderField(String key) {

		excute();
		List<String> header = responseHead.get(key);
		if (header == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < header.size(); i++) {
			// Each value is followed by a comma, so ["a", "b"] becomes "a,b,". A missing key gives
			// null.
			builder.append(header.get(i)).append(",");
		}

		return builder.toString();
	}

	@Override
	public InputStream getInputStream() throws IOException {

		excute();

		if (inputStream == null) {
			throw new IOException("Spdy IOException");
		}

		return inputStream;
	}

	@Override
	public String getContentEncoding() {

		excute();
		// Falls back to utf-8 when there is no Content-Encoding entry or the entry is empty;
		// otherwise the first value wins.
		String encode = "utf-8";
		if (responseHead != null) {
			List<String> list = responseHead.get(ENCODE);
			if (list != null && list.size() > 0) {
				encode = list.get(0);
			}

		}

		return encode;
	}

	@Override
	public int getContentLength() {

		excute();

		return len;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	@Override
	public int getResponseCode() throws IOException {
		excute();
		return httpStatusCode;
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return requestHead;
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		mConnectTimeout = timeoutMillis;
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		mReadTimeout = timeoutMillis;
	}

	@Override
	public void setRequestProperty(String field, String newValue) {
		if (requestHead == null) {
			requestHead = new HashMap<String, List<String>>();
		}
		// Replaces any earlier values for the field with a one-element list.
		List<String> value = new ArrayList<String>();
		value.add(newValue);
		requestHead.put(field, value);
	}

	private Map<String, String> convertRequestHead(
			Map<String, List<String>> header) {
		Map<String, String> ret = null;
		if (header != null) {
			ret = new HashMap<String, String>();
			Set<String> keys = header.keySet();
			for (String key : keys) {
				List<String> values = header.get(key);
				if (values != null) {
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < values.size(); i++) {
						// Flattens each list the same way as getHeaderField, with a trailing
						// comma. Keys whose list is null are dropped, and a null map gives null.
						builder.append(values.get(i) + ",");
					}
					ret.put(key, builder.toString());
				}
			}
		}

		return ret;
	}

	private Map<String, List<String>> convertResponseHead(
			Map<String, String> header) {

		if (header != null) {

			if (responseHead == null) {
				responseHead = new HashMap<String, List<String>>();
			}

			Set<String> keys = header.keySet();
			for (String key : keys) {

				// Each value becomes a one-element list that overwrites any entry with the same
				// key; a null map returns responseHead unchanged.
				List<String> vList = new ArrayList<String>();
				vList.add(header.get(key));
				responseHead.put(key, vList);
			}

		}

		return responseHead;
	}

	class SpdyCallback implements Spdycb {

		public void spdyDataChunkRecvCB(SpdySession session, boolean isEof,
				long streamId, byte[] data, int len, Object obj) {
			// Each chunk is appended to the body read so far, so the stream holds the whole body,
			// and len is its length.
			byte[] body = inputStreamdata == null ? new byte[0] : inputStreamdata;
			// Grows the array by len and copies the new bytes to its tail, so 10 bytes held plus a
			// 5-byte chunk gives 15.
			inputStreamdata = Arrays.copyOf(body, body.length + len);
			System.arraycopy(data, 0, inputStreamdata, body.length, len);
			inputStream = new ByteArrayInputStream(inputStreamdata);
			SpdyConnection.this.len = inputStreamdata.length;
			// Decodes the whole data array with the platform charset, not only its first len
			// bytes.
			TBSdkLog.i(TAG,"[spdyDataChunkRecvCB] +data:" + new String(data));

		}

		public void spdyDataRecvCallback(SpdySession session, boolean fin,
				long streamId, int length, Object streamContext) {
			TBSdkLog.i(TAG,"[spdyDataRecvCallback]");

		}

		public void spdyDataSendCallback(SpdySession session, boolean fin,
				long streamId, int length, Object streamContext) {
			TBSdkLog.i(TAG,"[spdyDataSendCallback]");

		}

		public void spdyPingRecvCallback(SpdySession session, long uniqueId,
				Object pingContext) {
			TBSdkLog.i(TAG,"[spdyDataChunkRecvCB]");

		}

		public void spdyRequestRecvCallback(SpdySession session, long streamId,
				Object context) {
			TBSdkLog.i(TAG,"[spdyDataChunkRecvCB]");

		}

		public void spdySessionConnectCB(SpdySession session,
				SuperviseConnectInfo connectInfo) {
			TBSdkLog.i(TAG,"[spdySessionConnectCB]");

		}

		public void spdySessionFailedError(SpdySession session, int errorId,
				Object sessionContext) {
			TBSdkLog.i(TAG,"[spdySessionFailedError]");
			countDownLatch.countDown();

		}

		public void spdyStreamCloseCallback(SpdySession session, long streamId,
				SpdyStatusCode status, Object marker,
				SuperviseData superviseData) {
			TBSdkLog.i(TAG,"[spdyStreamCloseCallback]");
			countDownLatch.countDown();
		}

		public void spdyOnStreamResponse(SpdySession session, long streamId,
				Map<String, List<String>> header, Object marker) {
			TBSdkLog.i(TAG,"[spdyOnStreamResponse]");
			TBSdkLog.i(TAG,"header" + header);
			// Reset first, so a missing key or an unparsable value, caught as Throwable, leaves
			// -1.
			httpStatusCode = -1;
			try {
				httpStatusCode = Integer.parseInt(header.get(HTTP_STATUS).get(0));
			}catch(Throwable e){

			}
			// The callback's own map becomes responseHead, so later lookups and
			// convertResponseHead work on that map.
			responseHead = header;
		}

	}

}
