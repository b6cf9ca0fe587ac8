/*
 * Shows the online store page in a WebView inside the main screen. The fragment registers itself
 * as the activity's current fragment and loads the page each time its view is created.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;

public class MerchFragment extends BaseFragment {

    private static final String STORE_URL = "http://songhub.example/store";

    public MerchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).currentFragment = this;

        view = inflater.inflate(R.layout.fragment_merch, container, false);

        WebView webView = (WebView) view.findViewById(R.id.webView1);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(STORE_URL);
        }

        return view;
    }
}
