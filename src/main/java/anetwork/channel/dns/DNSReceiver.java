/*
 * Receives a broadcast carrying host-to-IP mappings and hands them to DnsMgr as override
 * addresses. onReceive only logs the intent and starts an AsyncTask. The background step loads a
 * security component class by name, calls its static ParserDomainIP through reflection to decode
 * the intent, and reads each returned item's name and ip fields. Raw address bytes become strings,
 * and each host with at least one address is stored through DnsMgr.onHackHost, where getHackUrl
 * later picks from them.
 */
package anetwork.channel.dns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import mtopsdk.common.util.ReflectUtils;
import mtopsdk.common.util.TBSdkLog;

public class DNSReceiver extends BroadcastReceiver {
	
	/**
	 * DNS请求Intent
	 */
	private static final String DNS_ACTION = "setaobao.bbox.DNS";
	
	private static final String TAG = "ANet.DNSReceiver";
	
	private Class<?> mAppStateManager_Class;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TBSdkLog.i(TAG, "intent:" + intent);
		// The reflection and address conversion run on a background thread through the AsyncTask
		// rather than inside onReceive.
		new CAsyncTask(context, intent).execute(new Object());// 使用异步任务处理
	}
	
	private void doWithIntent(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}

		try {
			mAppStateManager_Class = Class.forName("com.taobao.securityjni.bcast.AppStateManager");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Nothing happens unless the class loaded and the action equals DNS_ACTION.
		if (mAppStateManager_Class != null
                && action.equals(DNS_ACTION)) {
		    Object ret = ReflectUtils.invokeStaticMethod(mAppStateManager_Class.getName(), "ParserDomainIP", new Class[]{Intent.class}, new Object[]{intent}); 
			if (ret != null && ret instanceof List) {

				@SuppressWarnings("unchecked")
				ArrayList<? extends Object> retList = (ArrayList<? extends Object>) ret;
				
				TBSdkLog.i(TAG, "ret :" + ret.toString());
				for (int i = 0; i < retList.size(); i++) {
					Object item = retList.get(i);
					if (item != null) {
						// Concatenating with an empty string always yields a non-null String,
						// which is the text null when the field value is null.
						String host = ReflectUtils.getField(item, "name")+ "";
						Object ipbyte = ReflectUtils.getField(item, "ip");
						
						byte[][] ips = null;
						ArrayList<String> ipList = null;
						if (ipbyte != null && ipbyte instanceof byte[][]) {
							ips = (byte[][])ipbyte;
						
							if (host != null && ips != null) {
								int length = ips.length;
								ipList = new ArrayList<String>();
								for (int j = 0; j < length; j++) {
									byte[] ipByte = ips[j];
									if(ipByte!=null){
										String ipStr = ipToStr(ipByte,host);
										ipList.add(ipStr);
										TBSdkLog.i("TAG","ip str:"+ipStr);
									}
								}
							}
						}
						
						// A host whose entry yields no address leaves its earlier DnsMgr list in
						// place.
						if (host != null && ipList != null && ipList.size()>0 ) {
							DnsMgr.onHackHost(host, ipList);
						}

					}
				}
			}
		}
	
	}
	
	/**
	 * getByAddress accepts 4-byte or 16-byte arrays; any other length throws, which is logged here
	 * and yields null.
	 */
	private String ipToStr(byte[] bytes, String hostName){
		if(bytes==null || hostName==null){
			return null;
		}
		
		String address = null;
		try {
			InetAddress inetAddress = InetAddress.getByAddress(bytes);
			address = inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			TBSdkLog.e(TAG, "convert byte[] ip to Str error.", e);
		}
		return address;
	}
	
	
	class CAsyncTask extends AsyncTask {

		private Context context;
		private Intent intent;

		public CAsyncTask(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}

		protected Object doInBackground(Object... params) {
			doWithIntent(context, intent);
			return null;
		}
	}
	
	static void main(){
		System.out.print("test");
	}
	
}
