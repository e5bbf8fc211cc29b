/*
 * Shows a long toast of the given name followed by a fixed greeting, using the context passed at
 * construction.
 */
package com.dralera.zgwifi;

import android.content.Context;
import android.widget.Toast;

public class myJScriptObject {
	Context mContext;
	final String TAG = "---myJScriptObject----------";
	
	public myJScriptObject(Context c) {
		mContext = c;
	}																	
	
	public void showToast(String name) {
		Toast.makeText(mContext, name+"你好", Toast.LENGTH_LONG).show();
	}
	
	
}
