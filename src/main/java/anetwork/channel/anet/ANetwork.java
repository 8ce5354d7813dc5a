package anetwork.channel.anet;

import android.content.Context;

import anetwork.channel.aidl.adapter.NetworkProxy;

/**
 * A proxy class to make the network call
 */
public class ANetwork extends NetworkProxy {

    /**
     * Wraps NetworkProxy with a fixed second argument of 1.
     */
    public ANetwork(Context context) {
        super(context, 1);
    }
}
