/*
 * Lists the callbacks that a request's statistics collector receives, from start, DNS, connect,
 * send and response through data receipt and finish, plus timeout, exception, degrade and
 * native-layer timing events.
 */
package anetwork.channel.statist;

import anetwork.channel.aidl.DefaultFinishEvent;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.android.spdy.SuperviseData;

public interface StatisticsMonitor {
  void onSessionStarted(long startTime);
  void onStarted();
  void onDnsed();
  void onConnected();
  void onSessionConnected(long connTime);
  void onPosted();
  void onResponseCode(int respCode, Map<String, List<String>> arg);
  void onDataFirstReceiveed();
  void onDataReceiveSize(int index, int size, int total, byte[] out);
  void onDataFinished(long totalSize);
  void onDisConnectioned();
  void onFinish(DefaultFinishEvent event);
  void onSocketTimeout(URL url);
  void onConnectTimeout(URL url);
  void onException(String msg);
  /**
   * The boolean result is returned to the caller; Statistics always returns true.
   */
  boolean onDegrade(int respCode);
  void onStaticsDataReceived(SuperviseData data);
}
