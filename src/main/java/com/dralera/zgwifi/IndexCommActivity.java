/*
 * Runs one index tab: a JavaScript-enabled WebView loads the url extra, exposes a myJScriptObject
 * bridge to the page, and sends each clicked link either into itself or out to another app, as the
 * self extra decides.
 */
package com.dralera.zgwifi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*首页的一个标签页，由IndexActivity的LocalActivityManager启动*/
public class IndexCommActivity extends Activity {
	WebView webView;
	String mSelf;   //"1":链接在本页打开，否则用浏览器打开

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_comm);
		mSelf = getIntent().getStringExtra("self");

		webView = (WebView) findViewById(R.id.index_comm_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new myJScriptObject(this), "myJScriptObject");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both branches return true, so the WebView never follows a link by itself; any
				// self other than "1", null included, opens the link as ACTION_VIEW.
				if ("1".equals(mSelf))
					view.loadUrl(url);
				else
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		((IndexActivity) getParent()).mWebViewList.add(webView);   //退出时由IndexActivity释放
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
