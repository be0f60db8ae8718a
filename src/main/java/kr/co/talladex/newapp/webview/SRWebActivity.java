package kr.co.talladex.newapp.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.talladex.newapp.R;

/**
 * The app's main screen: the web service in a WebView. {@link #activity} is the live instance.
 */
public class SRWebActivity extends Activity {
    public static Activity activity;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_url));
    }

    @Override
    protected void onDestroy() {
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

    public static void onNetworkChanged(boolean connected) {
        if (activity != null && connected) {
            ((SRWebActivity) activity).webView.reload();
        }
    }
}
