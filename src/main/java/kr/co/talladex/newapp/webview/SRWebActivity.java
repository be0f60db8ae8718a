package kr.co.talladex.newapp.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.talladex.newapp.R;
import kr.co.talladex.newapp.monitor.SRNetworkMonitor;

/**
 * The app's main screen: the web service in a WebView. {@link #activity} is the live instance.
 */
public class SRWebActivity extends Activity {
    public static Activity activity;

    private WebView webView;
    private SRNetworkMonitor networkMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_url));
        networkMonitor = new SRNetworkMonitor();
        registerReceiver(networkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkMonitor);
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    public static void loadPage(String url) {
        if (activity != null) {
            ((SRWebActivity) activity).webView.loadUrl(url);
        }
    }

    /** Back online, the page is loaded again; offline, the offline ticket screen takes this screen's place. */
    public static void onNetworkChanged(boolean connected) {
        if (activity == null) {
            return;
        }
        if (connected) {
            ((SRWebActivity) activity).webView.reload();
        } else {
            activity.startActivity(new Intent(activity, SROfflineActivity.class));
            activity.finish();
        }
    }
}
