package com.cytedor.trade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the charge page of the Url extra; closing it finishes the pending request
@SuppressWarnings("deprecation")
public final class TradeActivity extends Activity {
    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading = ProgressDialog.show(this, getIntent().getStringExtra("LoadingTitle"),
                getIntent().getStringExtra("LoadingMessage"), true);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loading.dismiss();
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("Url"));
    }

    @Override
    protected void onDestroy() {
        loading.dismiss();
        TradeService.getInstance().finishPending(false);
        super.onDestroy();
    }
}
