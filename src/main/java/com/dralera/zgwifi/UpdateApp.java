/*
 * Loads a fixed app-download page into the layout's WebView when the activity is created.
 */
package com.dralera.zgwifi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class UpdateApp extends Activity{
	protected void onCreate(Bundle savedInstanceState){
		String url="http://downloads.example/download_android_app.php";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_app);
		
		WebView webview=(WebView) findViewById(R.id.webview_update_app);
		webview.loadUrl(url);
	}
	
}
