/*
 * Runs as a started service that polls a web server for push titles and, depending on the site in
 * the start intent, either watches data usage on a router or counts minutes, asking the router to
 * close the session once a limit is reached. Timer threads only post messages or start
 * HttpGetThread requests; replies return as messages to one Handler, which does the follow-up
 * work. Destroying the service schedules an alarm that restarts it five seconds later in boot
 * mode.
 */
package com.dralera.zgwifi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ZGWifiNetService extends Service {
	
	/**
	 * Message codes for the handler; onDestroy clears codes 256 to 265, which covers all six.
	 */
	public static final int HANDLER_GET_DATA_FLOW = 257;
	public static final int HANDLER_GET_TIME = 259;
	public static final int HANDLER_HTTP_GET_FLOW_RE = 260;
	public static final int HANDLER_HTTP_CLOSE_FLOW_RE = 261;
	public static final int HANDLER_PUSH_NOTIFI = 262;
	public static final int HANDLER_GET_PUSH_MSG = 263;
	
	
	/**
	 * Cleared once a limit closes the session; while false, flow replies are ignored.
	 */
	boolean mRun;
	private int mSite;
	private int mNetErrorNum;
	long mTime;
	
	Timer mTimerTime;
	Timer mTimerGetFlow;
	
	final String TAG = "---ZGWifiNetService----------";
	final String PREFERENCES_NAME = "zgwifi";
	
    NotificationManager notificationManager;
	static final int mNotification_ID = 256;
	
	long mTimeTick;
	/**
	 * Milliseconds between push requests, 20 minutes at first; a failed request drops it to 2
	 * minutes until a later reply sets it back.
	 */
	long push_time = 1200000;
	Timer mTimerPush;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		 Log.d(TAG, "onCreate");
	};
	
	@Override
	public void onDestroy() {
		 Log.d(TAG, "onDestroy");
		for (int i = 256; i < (HANDLER_PUSH_NOTIFI + 4); i++) {
				handler.removeMessages(i);
		}
		// This instance's timers end with it.
		for (Timer timer : new Timer[] {mTimerPush, mTimerGetFlow, mTimerTime}) {
			if (timer != null) timer.cancel();
		}
		ReStartService();
		super.onDestroy();
	}
	/**
	 * The alarm fires 5000 ms from now even during sleep; the boot-mode extra makes onStartCommand
	 * restart only push polling, and request code 1 with FLAG_UPDATE_CURRENT reuses one pending
	 * intent.
	 */
	private void  ReStartService(){
		AlarmManager am;
        am = (AlarmManager)getSystemService(ALARM_SERVICE);
        
        Date d = new Date();
        Intent intent = new Intent(getApplicationContext(),ZGWifiNetService.class);
        intent.putExtra("WIFI_WAY", Global.WIFI_WAY_BOOT);
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, d.getTime() + 5000, pi);
	}
	
	public void StartPush(){
		 Log.d(TAG, "StartPush");
		if(mTimerPush != null){
			mTimerPush.cancel();
		}
		mTimerPush = new Timer();
		// With the tick at zero the first check, 10 s in, always sends; later checks every 10 s
		// send only after push_time has passed, about every 120th check at 20 minutes.
		mTimeTick = 0;
		mTimerPush.schedule(new TimerTask() {
			@Override
			public void run() {
				long tempTime = new Date().getTime();
				if((tempTime - mTimeTick) > push_time){
					handler.sendEmptyMessage(HANDLER_GET_PUSH_MSG);
					mTimeTick = tempTime;
				}
			}
		}, 10000, 10000);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 Log.d(TAG, "onStartCommand");
		StartPush();
		// A null intent from a sticky restart, or a boot-mode intent from the alarm, starts
		// neither the flow nor the time timer.
		if(intent != null){
			int way = intent.getIntExtra("WIFI_WAY", 0);
			if(way != Global.WIFI_WAY_BOOT){
			mRun = true;
			mTime = 0;
			mNetErrorNum = 0;
			mSite = intent.getIntExtra("WIFI_SITE", 0);
			
			// Cancelling old timers keeps repeated start commands from running two timers for one
			// job.
			if (mTimerGetFlow != null) {
				mTimerGetFlow.cancel();
			}
			if (mTimerTime != null) {
				mTimerTime.cancel();
			}
			
			if(mSite == Global.WIFI_SITE_BUS){
				mTimerGetFlow = new Timer();
				mTimerGetFlow.schedule(new TimerTask() {
					public void run() {
						String urlStr = getString(R.string.router) + "/mobile/get_flow.php";
						HttpGetThread h = new HttpGetThread(handler, HANDLER_HTTP_GET_FLOW_RE, urlStr);
						h.start();
					}
				}, 1000, 20*1000);
			}
			if(mSite == Global.WIFI_SITE_STATION){
				mTimerTime = new Timer();
				mTimerTime.schedule(new TimerTask() {
					public void run() {
		            	handler.sendEmptyMessage(HANDLER_GET_TIME);
					}
				}, 60*1000, 60*1000);
			}
			
			}
		}
		
		
		return START_STICKY;
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the thread that creates the service;
	 * reply text is read from the key data.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == HANDLER_HTTP_GET_FLOW_RE && mRun) {
				OnHttpGetFlowRe(msg.getData().getString("data"));
			}
			
			if (msg.what == HANDLER_GET_TIME ) {
				GetTime();
			}
			if (msg.what == HANDLER_PUSH_NOTIFI) {
				String str = msg.getData().getString("data");
				Log.d(TAG, "Push msg : " + str);
				// Replies longer than 100 characters, or without a tab, are ignored.
				if(str.length() > 100){
				}else if(str.contains("NETERROR")){
					push_time = 2*60*1000;
					
				}else if (str.contains("msg_null")){
					push_time = 20*60*1000;
				}else if (str.contains("\t")){
					ShowNotification(str);
				}
			}
			if (msg.what == HANDLER_GET_PUSH_MSG) {
				Log.d(TAG, "HANDLER_GET_PUSH_MSG");
				String urlStr = getString(R.string.websit) 
						+ "/get_push_title.php?mac=" 
						+ Global.SharedPreGetString(ZGWifiNetService.this, "mac", "");
				HttpGetThread hntf = new HttpGetThread(handler, HANDLER_PUSH_NOTIFI, urlStr);
				hntf.start();
			}
		}
	};
	
	
	public void ShowNotification(String str) {
		// Expects an id, a tab, then a title.
		String[] res = str.split("\t", 2);
		// Limit 2 keeps further tabs inside the title; 42, a tab and Hello opens
		// get_push_msg.php?id=42 showing Hello.
		String m_id = res[0];
		String title = res[1];
		
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(getString(R.string.websit) 
				+ "/get_push_msg.php?id=" + m_id);
		i.setData(content_url);
		
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0,  
			i, 0); 
		
		
		Notification notification = new NotificationCompat.Builder(this)  
	        .setSmallIcon(R.drawable.logo3)  
	        .setAutoCancel(true)  
	        .setTicker("本地消息")  
	        .setContentTitle("新消息")  
	        .setContentText(title)  
	        .setContentIntent(pendIntent)  
	        .build();  
		// The fixed id makes each new notification replace the previous one.
		notificationManager.notify(mNotification_ID, notification); 
		
		push_time = 20*60*1000;
	}
	
	/**
	 * Called once a minute; the count is saved as time_num, and the 61st call stops the count and
	 * asks close.php to end the session, whose code-0 reply matches no handler branch.
	 */
	private void GetTime() {
		mTime += 1;
		Global.SharedPrePutLong(this, "time_num", mTime);
		if (mTime > 60) {
			mRun = false;
			mTimerTime.cancel();
			String urlStr = getString(R.string.router) + "/mobile/close.php";
			HttpGetThread h = new HttpGetThread(handler, 0, urlStr);
			h.start();
		}
	}
	
	private void OnHttpGetFlowRe(String str) {
		if(str.contains("NETERROR")){
			mNetErrorNum++;
			 Log.d(TAG, "neterror!!!");
			// The fourth consecutive error stops the polling. The count resets on a reply and on a
			// new start command.
			if(mNetErrorNum > 3){
				mTimerGetFlow.cancel();
				 Log.d(TAG, "service stop!");
			}
		}else{
			mNetErrorNum = 0;
			 int real_flow_byte = Global.GetResultInt(str, "FILTER", "\t");
			
			// A result of -9999 stores nothing and skips the limit check.
			if(real_flow_byte == -9999){
			} else{
				Global.SharedPrePutLong(this, "flow_num", real_flow_byte);
				
				// flow_all is scaled by 1,000,000 with default 10, giving 10,000,000; with
				// flow_all 50, a reading of 50,000,001 exceeds 50,000,000 and closes the session.
				long flow_all_byte = 1000*1000 
						* Global.SharedPreGetLong(this, "flow_all", 10);
				
				if(real_flow_byte > flow_all_byte){
					mRun = false;
					mTimerGetFlow.cancel();
					String urlStr = getString(R.string.router) + "/mobile/close.php";
					HttpGetThread h = new HttpGetThread(handler, 0, urlStr);
					h.start();
				}
			}
		}
	}

}
