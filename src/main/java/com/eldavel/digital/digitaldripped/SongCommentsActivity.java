/*
 * Shows the Disqus comment thread for a song inside a WebView. The thread id comes from the
 * DISQUS_THREAD_ID intent extra. getDisqusPage builds a small HTML page that sets that id as both
 * the page URL and the identifier and then loads the embed script. onCreate loads that page with
 * the id as its base URL, and loads nothing when the extra or the WebView is absent.
 */
package com.eldavel.digital.digitaldripped;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.json.JSONObject;

public class SongCommentsActivity extends AppCompatActivity {

    public static final String DISQUS_THREAD_ID = "DISQUS_THREAD_ID";
    private static final String DISQUS_SHORTNAME = "digitaleldavel";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_comments);

        webView = (WebView) findViewById(R.id.webView1);

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }
        if (extras != null) {
            String threadId = extras.getString(DISQUS_THREAD_ID);
            if (threadId != null && webView != null) {
                // JavaScript must be on because the page only creates the thread through its
                // script.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadDataWithBaseURL(threadId, getDisqusPage(threadId), "text/html", "UTF-8", null);
            }
        }
    }

    private String getDisqusPage(String threadId) {
        // quote wraps the id in double quotes and escapes characters such as quotes and
        // backslashes, so it lands in the script as a single string literal used for both fields.
        String quotedId = JSONObject.quote(threadId);
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + "<div id=\"disqus_thread\"></div>"
                + "<script type=\"text/javascript\">"
                + "var disqus_config = function () { this.page.url = " + quotedId + "; this.page.identifier = " + quotedId + "; };"
                + "(function() { var s = document.createElement('script');"
                + " s.src = 'https://" + DISQUS_SHORTNAME + ".disqus.com/embed.js';"
                + " s.setAttribute('data-timestamp', +new Date());"
                + " (document.head || document.body).appendChild(s); })();"
                + "</script></body></html>";
    }
}
