package com.selreto.fragment.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selreto.client.R;

/**
 * Base for fragments showing a web page. The subclass's layout holds the web_view WebView; pages
 * open inside it and the refreshing state follows each load.
 */
public abstract class SelretoWebFragment extends SelretoFragment {

    protected WebView webView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setRefreshing(false);
            }
        });
    }
}
