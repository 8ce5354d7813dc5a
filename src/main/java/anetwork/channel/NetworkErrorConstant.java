/*
 * Defines the numeric result codes of the network channel, with 200 for success and negative
 * values for failures, and maps each code to a Chinese description in a static table filled once
 * when the class loads; getErrMsg reads from that table.
 */
package anetwork.channel;

import android.util.SparseArray;

public class NetworkErrorConstant {

  public static final int HTTP_SC_OK = 200;
  public static final int API_NETWORK_ERROR             = -1; //网络错误 
  public static final int API_READ_RESPONSE_ERROR       = -4; //请求读取内容失败
  
  public static final int API_CONN_CANCEL               = -5; //取消
  public static final int API_URL_ERROR                 = -6; //url错误
  public static final int API_SPDY_RETRY_ERROR          = -7; //重试降级
  public static final int API_SPDY_PROTOCOL_ERROR		= -8; //spdy请求失败,降级
  public static final int API_SPDY_STREAM_CLOASE_ERROR  = -9; //spdy请求失败
  public static final int API_SPDY_TIMEOUT_ERROR        = -10; //spdy请求超时
  public static final int API_SPDY_SERRION_FAILED       = -11; //spdy session请求失败
  public static final int API_REMOTE_CALL_FAILED        = -12; //远程方法调用错误

  /**
   * Keyed by the codes above; the static block below is the only place in this class that fills
   * it.
   */
  static SparseArray<String> errDesc = new SparseArray<String>();


  static {
    errDesc.put(API_NETWORK_ERROR, "网络错误");
    errDesc.put(API_READ_RESPONSE_ERROR, "请求读取内容失败");
    errDesc.put(API_CONN_CANCEL, "请求被取消");
    errDesc.put(API_URL_ERROR, "URL错误");
    errDesc.put(API_SPDY_RETRY_ERROR, "尝试多次失败,降级");
    errDesc.put(API_SPDY_PROTOCOL_ERROR, "SPDY请求失败,降级");
    errDesc.put(HTTP_SC_OK, "调用成功");
    errDesc.put(API_SPDY_STREAM_CLOASE_ERROR, "SPDY请求失败");
    errDesc.put(API_SPDY_TIMEOUT_ERROR, "SPDY 请求超时");
    errDesc.put(API_SPDY_SERRION_FAILED, "SPDY SESSION请求失败");
    errDesc.put(API_REMOTE_CALL_FAILED, "远程方法调用错误"); 
  }


  /**
   * Returns the description stored for code, or null when no entry exists; for example
   * getErrMsg(-5) gives the cancel text while getErrMsg(-2) gives null.
   */
  public static String getErrMsg(int code) {
    return errDesc.get(code);
  }

}
