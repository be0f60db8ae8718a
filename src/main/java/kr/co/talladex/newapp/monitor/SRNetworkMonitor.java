/*
 * Receives connectivity broadcasts and reduces them to whether any active network exists. It
 * passes that result to the web activity and the offline activity through their static methods,
 * but only while the static instance of each is set and not finishing. The offline activity
 * registers this receiver only on platforms before Android N.
 */
package kr.co.talladex.newapp.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kr.co.talladex.newapp.GlobalApplication;
import kr.co.talladex.newapp.webview.SROfflineActivity;
import kr.co.talladex.newapp.webview.SRWebActivity;

public class SRNetworkMonitor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isForegroundOn = GlobalApplication.getInstance().isForeground();
        // Any non-null active network counts as connected; its isConnected state is not checked.
        if (networkInfo != null) {
            // The isFinishing check keeps the update away from an activity that is already
            // shutting down.
            if (SRWebActivity.activity != null && !SRWebActivity.activity.isFinishing()) {
            	SRWebActivity.onNetworkChanged(true);
            }
            
            if (SROfflineActivity.activity != null && !SROfflineActivity.activity.isFinishing()) {
            	SROfflineActivity.showConnectionDialog(true);
            }

        } else {
            if (SRWebActivity.activity != null && !SRWebActivity.activity.isFinishing()) {
            	SRWebActivity.onNetworkChanged(false);
            }
            
            if (SROfflineActivity.activity != null && !SROfflineActivity.activity.isFinishing()) {
            	SROfflineActivity.showConnectionDialog(false);
            }
        }
	}
}
