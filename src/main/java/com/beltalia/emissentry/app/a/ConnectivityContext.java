/*
 * Wraps a context and records the active network once, at construction. isConnected answers from
 * that snapshot and is false when no network was active then.
 */
package com.beltalia.emissentry.app.a;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityContext extends ContextWrapper {
    public NetworkInfo activeNetworkInfo;
    public ConnectivityContext(Context base) {
        super(base);
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = manager.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
