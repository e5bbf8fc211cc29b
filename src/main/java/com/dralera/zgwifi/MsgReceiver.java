/*
 * Handles any broadcast it receives by starting ZGWifiNetService, tagging the start intent with
 * WIFI_WAY set to Global.WIFI_WAY_BOOT; it only logs the received intent.
 */
package com.dralera.zgwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MsgReceiver extends BroadcastReceiver {
	final String TAG="---MsgReceiver----------";
		/*接收器，接收广播消息*/	
		public void onReceive(Context context,Intent intent) 
			{
				Log.d(TAG,"onReceive");
				Intent startServiceIntent = new Intent(context,ZGWifiNetService.class);// 获取启动服务Intent;
				startServiceIntent.putExtra("WIFI_WAY", Global.WIFI_WAY_BOOT);
				context.startService(startServiceIntent);
			} 
	}
