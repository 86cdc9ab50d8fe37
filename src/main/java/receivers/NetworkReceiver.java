/*
 * On each broadcast, queries the active network and calls the handler only when the online state
 * differs from the one seen on the previous broadcast. The first broadcast is always reported.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity changes; the handler hears only a change between online and offline.
 */
@SuppressWarnings("deprecation")
public class NetworkReceiver extends BroadcastReceiver {

    public interface NetworkHandler {
        void onNetworkChanged(boolean isOnline);
    }

    private volatile NetworkHandler handler;
    /**
     * null until the first broadcast, so the first state is never suppressed.
     */
    private Boolean lastOnline;

    public void setHandler(NetworkHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no ConnectivityManager or no active network, the device counts as offline.
        boolean online = info != null && info.isConnected();
        NetworkHandler h = handler;
        // The comparison happens before the handler check, and lastOnline updates even with no
        // handler set, so a handler attached later hears only the next change.
        if (lastOnline != null && lastOnline == online) {
            return;
        }
        lastOnline = online;
        if (h != null) {
            h.onNetworkChanged(online);
        }
    }
}
