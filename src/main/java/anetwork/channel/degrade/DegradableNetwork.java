/*
 * Builds its NetworkProxy base from the context and the fixed value 2.
 */
package anetwork.channel.degrade;

import android.content.Context;

import anetwork.channel.aidl.adapter.NetworkProxy;

public class DegradableNetwork extends NetworkProxy {

	public DegradableNetwork(Context context) {
		super(context, 2);
	}

}
