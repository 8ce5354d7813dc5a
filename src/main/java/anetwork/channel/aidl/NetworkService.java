/*
 * Android bound service that hands out network implementations over a binder: onBind stores the
 * application context and returns a stub whose get call builds a delegate for the requested type.
 */
package anetwork.channel.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import anetwork.channel.anet.ANetworkDelegate;
import anetwork.channel.degrade.DegradableNetworkDegate;
import anetwork.channel.http.HttpNetworkDelegate;

import mtopsdk.common.util.TBSdkLog;

public class NetworkService extends Service {

	protected static final int NETWORK_TYPE_HTTP = 0;
	protected static final int NETWORK_TYPE_SPDY = 1;
	protected static final int NETWORK_TYPE_DEGRADEABLE = 2;
	private static final String TAG  = null;
	private Context context;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Kept in a field because get passes it to every delegate it constructs.
		context = this.getApplicationContext();
		TBSdkLog.i(TAG,"onBind:"+this+" :sub"+stub);
		return stub;
	}
	
	IRemoteNetworkGetter.Stub stub = new IRemoteNetworkGetter.Stub(){
		@Override
		public RemoteNetwork get(int networkType) throws RemoteException {
			 // unknown types fall back to plain http
			 switch (networkType) {
		        // Each call constructs a new delegate, so callers never share an instance through
		        // this stub.
		        case NETWORK_TYPE_SPDY:
		          return new ANetworkDelegate(context);
		        case NETWORK_TYPE_DEGRADEABLE:
		          return new DegradableNetworkDegate(context);
		        default:
		          return new HttpNetworkDelegate(context);
			 }
		}
		
	};

	@Override
	public void onDestroy() {
	}
}
