/*
 * Opens the URL passed under URL_TAG in a web view with JavaScript enabled. Nothing is loaded when
 * the extras, the URL string or the web view are missing.
 */
package com.eldavel.digital.digitaldripped;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class PurchaseWebViewActivity extends AppCompatActivity {

    /**
     * Callers such as MoreSongOptionsActivity.purchaseViewSong put the page URL under this key.
     */
    public static final String URL_TAG = "URL_TAG";

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_web_view);

        webView = (WebView) findViewById(R.id.webView1);

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }
        if (extras != null) {
            String url = extras.getString(URL_TAG);
            if (url != null) {
                if (webView != null) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(url);
                }
            }
        }
    }
}
