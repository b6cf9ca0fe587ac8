/*
 * Shows the password request page in a web view and closes the screen when the navigation bar's
 * left panel is tapped. Loading is skipped when the layout has no web view.
 */
package com.eldavel.digital.digitaldripped;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

public class ForgotPasswordWebViewActivity extends AppCompatActivity {

    public static final String URL = "https://songhub.example/password_request";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        webView = (WebView) findViewById(R.id.webView1);
        if (webView != null) {
            webView.loadUrl(URL);
        }

        // The left panel acts as a back button: tapping it finishes this activity and returns to
        // the screen that opened it.
        View leftButtonView = findViewById(R.id.navigationBarLeftPanel);
        if (leftButtonView != null) {
            leftButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }
}
