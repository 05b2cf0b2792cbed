/*
 * Shows the page given in "sign_url" inside a WebView with a loading bar, and sets the title from
 * the "tag" extra. onCreate rejects an empty url with a toast and finishes before looking up any
 * view. Otherwise it enables JavaScript and DOM storage, keeps link navigation inside the WebView,
 * and loads the url. Back, from either the title button or the system key, steps back through the
 * page history and closes the screen only when there is no history left.
 */
package com.lx.triptogether;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 商城网页：tag 1 为用户中心，否则为商品详情，地址为 sign_url
 */
public class SyncWebActivity extends AppCompatActivity implements View.OnClickListener {

    TextView title_tv;
    Button back_btn;
    ProgressBar progressBar;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_web);
        String url = getIntent().getStringExtra("sign_url");
        int tag = getIntent().getIntExtra("tag", 0);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "链接地址为空", Toast.LENGTH_SHORT).show();
            finish();
            // finish() does not stop onCreate, so the return is needed to skip the view set-up and
            // the page load.
            return;
        }

        title_tv = (TextView) findViewById(R.id.title_tv);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        progressBar = (ProgressBar) findViewById(R.id.web_progressbar);
        webView = (WebView) findViewById(R.id.webview);
        title_tv.setText(tag == 1 ? "个人中心" : "商品详情");
        back_btn.setOnClickListener(this);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage lets pages that use localStorage or sessionStorage work inside the WebView.
        settings.setDomStorageEnabled(true);
        // 链接在当前页面打开
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true after loadUrl tells the WebView the app handled the link, so the
                // load stays here instead of going to another app.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Hides the bar once loading reaches 100, and shows it again for any later load
                // below 100, such as after tapping a link.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        // Routes the title button through onBackPressed, so both back paths use the same history
        // check.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // 先返回网页的上一页
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
