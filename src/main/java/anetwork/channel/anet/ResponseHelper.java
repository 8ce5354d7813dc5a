/*
 * Reads response metadata from a header map whose lower-case keys each map to a list of values,
 * and inflates gzip bodies. Every parser uses only the first value of a list. The numeric parsers
 * fall back to a default instead of throwing when a header is missing or is not a number.
 */
package anetwork.channel.anet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import mtopsdk.common.util.TBSdkLog;

public class ResponseHelper {
	private static final String STATUS_CODE = ":status";
	private static final String HTTP_LENGTH = "content-length";
	private static final String CONTENT_ENCODING = "content-encoding";
	private static final String MRES_LENGTH = "mres-length";
	private static final String M_BIN_LENGTH = "m-bin-length";
	
	private final static String TAG = "ANet.ResponseHelper";

	public static boolean parseContentEncoding(Map<String, List<String>> header) {
		boolean ret = false;
		String contentEncoding = null;
		if (header != null) {
			List<String> tmpList = header.get(CONTENT_ENCODING);
			if (tmpList != null) {
				contentEncoding = tmpList.get(0);
				// Only the first value is checked, ignoring case, so "gzip" also matches. The
				// entry is removed only on a match, so any other encoding stays in the map.
				if ("GZIP".equalsIgnoreCase(contentEncoding)) {
					ret = true;
					header.remove(CONTENT_ENCODING);
				}
			}
		}

		return ret;
	}

	public static int parseBodyLength(Map<String, List<String>> header) {
		int length = 0;

		try{
            length = Integer.valueOf(header.get(HTTP_LENGTH).get(0));
		}catch (Exception e){
			TBSdkLog.d(TAG,"content-length prase exception");
		}

		// -1 marks a missing or unparsable header, so a header whose value is literally -1 counts
		// as absent.
		int api3_len = -1;
        try {
            api3_len = Integer.valueOf(header.get(MRES_LENGTH).get(0));
        }catch (Exception e){
            TBSdkLog.d(TAG,"mres-length prase exception");
        }

		int api4_len = -1;
        try {
            api4_len = Integer.valueOf(header.get(M_BIN_LENGTH).get(0));
        }catch (Exception e){
            TBSdkLog.d(TAG,"m-bin-length prase exception");
        }

		// m-bin-length beats mres-length, which beats content-length. With content-length 100 and
		// mres-length 80 the result is 80, and adding m-bin-length 60 makes it 60. A null map
		// leaves all three at their defaults and returns 0.
		if(api3_len != -1) {
			length = api3_len;
		}
		if(api4_len != -1){
			length = api4_len;
		}

		return length;
	}

	public static int parseStatusCode(Map<String, List<String>> header) {
		int ret = -1;
		if (header != null) {
			try {
				// Returns -1 for a null map, a missing :status entry or a non-numeric value.
				ret = Integer.valueOf(header.get(STATUS_CODE).get(0));
			}catch (Exception e){
				TBSdkLog.i(TAG,"status code prase exception");
			}
		}
		return ret;
	}
	
	/**
	 * GZIP解压方法，将用gzip压缩后的字节流解压成源数据字节流
	 * 
	 * @param data 已压缩的字节数组
	 * @return 返回解压的byte流
	 */
	public static byte[] unGZip(byte[] data){
        byte[] b = null;
        ByteArrayInputStream bis = null;
        GZIPInputStream gzip = null;
        ByteArrayOutputStream baos = null;
        try {
            bis = new ByteArrayInputStream(data);
            gzip = new GZIPInputStream(bis);
            byte[] buf = new byte[1024];
            int num = -1;
            baos = new ByteArrayOutputStream();
            while ((num = gzip.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, num);
            }
            // b is set only after the whole stream has been read, so any failure while inflating
            // returns null. The finally block closes the streams on both paths.
            b = baos.toByteArray();
            return b;
        }catch(Exception e){
        }finally{
            try {
                if (baos != null) {
                    baos.flush();
                }
                if (gzip != null) {
                    gzip.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
	}
	
}
