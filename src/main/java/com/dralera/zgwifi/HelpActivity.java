/*
 * Shows the help page: the websit string resource plus a fixed path gives the address, which the
 * layout's WebView loads.
 */
package com.dralera.zgwifi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity{
	protected void onCreate(Bundle savedInstanceState){
		String url=getString(R.string.websit)+"/mobile/help.html";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		WebView webview=(WebView) findViewById(R.id.help_webView);
		webview.loadUrl(url);
	}
	
}
