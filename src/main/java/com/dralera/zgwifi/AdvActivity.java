/*
 * Plays a locally stored ad video while showing three ad images that are fetched one at a time
 * from the router. A 100 ms timer drives the progress bar and picks the image page, one page per
 * third of the video. When playback ends it fetches the router XML, compares the router's minimum
 * app version with this app's version, and either offers an APK update or requests network flow.
 * The result is handed to IndexActivity. Every background thread reports back through the single
 * handler, and mRun stops new work once the activity is destroyed.
 */
package com.dralera.zgwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdvActivity extends Activity {
	
	final String TAG="---AdvActivity----------";
	/**
	 * Message codes run from 256 to 264 with no gaps, and onDestroy clears them by looping over
	 * that range, so a new code should stay inside it.
	 */
	public static final int HANDLER_SET_VIEWPAGER_ADAPTER=256;
	public static final int HANDLER_DOWN_NEXT=257;
	public static final int HANDLER_SET_PROGRESSBAR=258;
	public static final int HANDLER_TOAST_SHOW=259;
	public static final int HANDLER_HTTP_GET_ROUTER_XML=260;
	public static final int HANDLER_HTTP_OPEN_FLOW=261;
	public static final int HANDLER_ASK_VERSION=262;
	public static final int HANDLER_DOWNLOAD_APK=263;
	public static final int HANDLER_INSTALL_APK=264;
	final String PREFERENCES_NAME="zgwifi";
	VideoView videoView;
	/**
	 * A 1-based index of the image being fetched: flip<num>.jpg is put into views.get(num-1), and
	 * the value reaching 4 ends the chain.
	 */
	int num;//图片的数目
	Timer timer_prog;//progressbar的计时器
	int viewpager_posi=0;//当前ViewPager位置
	private List<View> views;//ViewPager包括多个View对象
	private ViewPagerAdapter_Adv adapter_Adv;
	private ViewPager viewPager;
	/**
	 * Stays false until the adapter is attached; before that viewPager is still null, so the
	 * progress tick must not touch it.
	 */
	private boolean mViewPagerState;//确定ViewPager是否加载好
	ProgressBar bar;
	String mToaskMsg;//Toask要显示的文本
	String mRouterXmlStr;
	/**
	 * True from onCreate until onDestroy. Callbacks check it before starting threads, sending
	 * messages or launching the next screen.
	 */
	boolean mRun;//判断是否还在运行
	/**
	 * Set from the XML site name. OpenFlow uses it for the bus limit, and it is passed on to
	 * IndexActivity.
	 */
	int mSite;//站点
	String apkName = "zgwifi.apk";
	float router_version;
	float app_version;
	/**
	 * Set to WIFI_ZGWIFI_OPEN or WIFI_ZGWIFI_CLOSE before each call to GoNextActivity.
	 */
	int mState;//我的状态
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adv);
		mRun = true;
		
		num=1;
		viewpager_posi=0;
		mViewPagerState=false;
		PlayVideo();//启动视频播放
		InitViewPager();//初始化滑动的代码
		bar = (ProgressBar) findViewById(R.id.adv_progressBar);
		timer_prog = new Timer();//启动播放进度定时器
		// The timer thread may not touch views, so it only posts a message. The first tick comes
		// after 1 s, then one every 100 ms.
		timer_prog.schedule(new TimerTask() {
			@Override
			public void run() {//定时器开始
				handler.sendEmptyMessage(HANDLER_SET_PROGRESSBAR);
			}
		}, 1000, 100);
	}
	@Override
	protected void onDestroy() {
		// The condition i<HANDLER_INSTALL_APK+2 removes codes 256 through 265, which covers every
		// code defined above.
		for(int i=HANDLER_SET_VIEWPAGER_ADAPTER;i<HANDLER_INSTALL_APK+2;i++)
			handler.removeMessages(i);
		mRun=false;
		// Without cancelling, the timer would keep posting progress ticks after the activity is
		// gone.
		timer_prog.cancel();//停止定时器
		super.onDestroy();
	}
	private void PlayVideo() {//播放视频
		videoView = (VideoView) findViewById(R.id.adv_videoView);
		String path;
		path = getFilesDir().getPath()+"/"+Global.mAdvVideoFileName;
		Log.d(TAG, path);
		videoView.setVideoPath(path);// 设置视频路径
		videoView.start();// 开始播放
		// The version check and flow request start only when the video finishes, so the whole
		// hand-off waits for playback to end.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				String urlStr;
				//开始看路由器是否有新版本
				urlStr = getString(R.string.router)+"/mobile/router.xml";
				if(mRun) new HttpGetThread(handler,HANDLER_HTTP_GET_ROUTER_XML,urlStr).start();
			}
		});
	}
	private void InitViewPager() {//初始化滑动的代码
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.imageview_adv1, null));
		views.add(inflater.inflate(R.layout.imageview_adv2, null));
		views.add(inflater.inflate(R.layout.imageview_adv3, null));
		// Reset so the chain starts at flip1.jpg.
		num=1;
		DownloadImgThread();
	}

	
	
	/**
	 * Fetches one image, then always posts HANDLER_DOWN_NEXT from finally. The handler increments
	 * num and starts the next fetch, so images load one after another rather than in parallel.
	 */
	private void DownloadImgThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream stream = null;
				try {
					String urlStr;
					urlStr=getString(R.string.router);
					urlStr=urlStr+"/mobile/adv_img/flip";
					urlStr=urlStr+String.valueOf(num)+".jpg";
					Log.d(TAG, urlStr);
					URL url = new URL(urlStr);
					URLConnection con = url.openConnection();
					stream = con.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					((ImageView) views.get(num-1)).setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {   //取不到这张也接着取下一张
					try {
						if(stream != null) stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(mRun) handler.sendEmptyMessage(HANDLER_DOWN_NEXT);
				}
			}
		}).start();
	}
	
/**
 * Both the negative button and a cancel end the activity. Only the positive button goes on to the
 * download.
 */
private void AskVersionDlg(){
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("您的软件版本过低");
		String messString="路由器要求最低软件版本:v"+String.valueOf(router_version)+"\n"+
							"您的当前版本:v"+String.valueOf(app_version)+"\n"+
							"需要更新吗？";
		builder.setMessage(messString);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {//点击屏幕外围退出
				
				finish();
			}
		});
		setPositiveButton(builder);
		setNegativeButton(builder).create().show();
	}
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(HANDLER_DOWNLOAD_APK);//开始下载最新版
			}
		});
	}
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
		return builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	/**
	 * Reads the last flow time and the bytes used since then, with defaults if they were never
	 * saved. A stored time in the future shows an error dialog instead of a request.
	 */
	private void OpenFlow() {
		String keyNameTime = "get_flow_time";
		String keyNameFlow = "flow_num";
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String last_time_str = "2001-01-01 00:00:00";
		if (preferences.contains(keyNameTime))
			last_time_str = preferences.getString(keyNameTime, "2001-01-01 00:00:00");

		long flow_num=0;
		if (preferences.contains(keyNameFlow))
			flow_num = preferences.getLong(keyNameFlow, 0);

		Date time_now = new Date();
		Date time_last = Global.StrToDate(last_time_str);
		
		if (time_now.getTime() < time_last.getTime()) {//时间出错
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("时间日期出错，重新设置手机时间，或者重装软件可能解决问题");
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {// 点击屏幕外围退出
						@Override
						public void onCancel(DialogInterface dialog) {
							mState = Global.WIFI_ZGWIFI_CLOSE;
							GoNextActivity("获取流量失败,你只能访问本地资源！");
						}
					});
			builder.create().show();
			
		} else {// 时间正确
			long flow_all_byte;
			// The limit is stored in millions of bytes and defaults to 10. For example, 10 becomes
			// 10,000,000 bytes.
			flow_all_byte = Global.SharedPreGetLong(this, "flow_all", 10L);
			flow_all_byte *= 1000 * 1000;// 转换成byte
			// The wait applies only on the bus site and only once the counter is over the limit.
			if (flow_num > flow_all_byte && mSite==Global.WIFI_SITE_BUS) {// 需要禁1
				long time_limit_delta = time_now.getTime() - time_last.getTime();
				// Integer division truncates, so 29.9 minutes counts as 29. For example, 12
				// minutes elapsed gives "18 minutes".
				time_limit_delta /= 1000 * 60;// 转换成分钟
				int time_sec = 30;
				if (time_limit_delta < time_sec) {
					time_sec = (int) (time_sec - time_limit_delta);
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示")
							.setMessage("请" + time_sec + "分钟后再获取流量");
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {//点击屏幕外围退出
						@Override
						public void onCancel(DialogInterface dialog) {
							mState = Global.WIFI_ZGWIFI_CLOSE;
							GoNextActivity("获取流量失败,你只能访问本地资源！");
						}
					});
					builder.create().show();
					// Returning here means no request is sent. The user leaves only by cancelling
					// the dialog.
					return;
				}
			}

			String urlStr;
			urlStr = getString(R.string.router);
			urlStr += "/mobile/open90fO2n0z6M8c2B1V7a.php";
			if(mRun) new HttpGetThread(handler,HANDLER_HTTP_OPEN_FLOW,urlStr).start();
		}

	}//OpenFlow
	
	/**
	 * Does nothing once mRun is false, so a late HTTP reply after destroy starts no new activity.
	 */
	private void GoNextActivity(String msg) {
		if(mRun){
			mToaskMsg=msg;
			if(mState==Global.WIFI_ZGWIFI_OPEN){
				mToaskMsg+="地点："+ Global.GetXmlAttribute(mRouterXmlStr, "site", "title");
			}
			handler.sendEmptyMessage(HANDLER_TOAST_SHOW);//显示Toask信息
			// Saving the time as now and the counter as 0 restarts the bus wait from this success.
			if(mState==Global.WIFI_ZGWIFI_OPEN){//成功获取流量清空流量数据，方便下次看滚动流量
				String keyNameTime = "get_flow_time";
				String keyNameFlow = "flow_num";
				SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(keyNameTime, Global.DateToStr(new Date()));
				editor.putLong(keyNameFlow, 0);
				editor.commit();
			}
			
			Intent intent=new Intent();
			intent.setClass(this, IndexActivity.class);
			intent.putExtra("WIFI_WAY", Global.WIFI_WAY_ZGWIFI);
			intent.putExtra("ZGWIFI_STATE", mState);
			intent.putExtra("WIFI_SITE",mSite);
			intent.putExtra("ROUTER_XML", mRouterXmlStr);
			startActivity(intent);
			finish();
		}
		
	}
	
	/**
	 * For example, a router minimum of 1.2 against app version 1.1 posts HANDLER_ASK_VERSION. An
	 * equal or newer app goes straight on to OpenFlow.
	 */
	private void GetRouterXml(String httpStr) {
		mRouterXmlStr=httpStr;
		router_version = Global.StrToFloat(Global.GetXmlAttribute(mRouterXmlStr, "versionmin", "android"));
		app_version = Global.StrToFloat(Global.getVersion(this));
		if (router_version > app_version){
			if(mRun) handler.sendEmptyMessage(HANDLER_ASK_VERSION);
		}else{
			mSite=Global.SiteNameToInt(Global.GetXmlAttribute(mRouterXmlStr, "site", "name"));
			OpenFlow();
		}//else
		Log.d(TAG, "get version:"+httpStr);	
	}
	
	/**
	 * HttpDownloadToFile is given HANDLER_INSTALL_APK, and the install branch looks for the file
	 * under getFilesDir() by the same apkName.
	 */
	private void DownloadApkThread(){
		String urlStr;
		urlStr = getString(R.string.router);
		urlStr+="/mobile/"+apkName;
		new HttpDownloadToFile(this, handler,HANDLER_INSTALL_APK, urlStr, apkName).start();
	}
	
	
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread. This lets it touch views for the worker threads.
	 */
	Handler handler=new Handler(){
		
		public void handleMessage(Message msg){
			if(msg.what==HANDLER_SET_VIEWPAGER_ADAPTER){
				adapter_Adv = new ViewPagerAdapter_Adv(views);
				viewPager = (ViewPager) findViewById(R.id.adv_viewpager);
				viewPager.setAdapter(adapter_Adv);
				mViewPagerState=true;
			}
				
			if(msg.what==HANDLER_DOWN_NEXT){
				num++;
				if(num<4){
					 DownloadImgThread();
				}else{
					// Reached after the third image, whether or not each fetch succeeded.
					handler.sendEmptyMessage(HANDLER_SET_VIEWPAGER_ADAPTER);
					Log.d(TAG, "adv video len:"+videoView.getDuration());
				}
			}
			
			if(msg.what==HANDLER_SET_PROGRESSBAR){//定时器执行周期代码
				// Works in tenths of a second. For example, a duration of 30000 ms gives f=300 and
				// t=100, and a position of 15000 ms gives c=150, which selects page 1.
				int f=videoView.getDuration()/100;
				int c=videoView.getCurrentPosition()/100;
				bar.setMax(f);
				bar.setProgress(c);
				int t=f/3;
				// An unknown or zero duration gives f=0, and the floor of 1 prevents division by
				// zero.
				if(t<1)	t=1;
				c=c/t;
				// The page is set only when the third changes, so a swipe by the user is not
				// undone on every tick.
				if(viewpager_posi!=c){
					viewpager_posi=c;
					if(mViewPagerState)viewPager.setCurrentItem(viewpager_posi);
				}
			}
			
			if(msg.what==HANDLER_TOAST_SHOW){
				Toast.makeText(AdvActivity.this, mToaskMsg, Toast.LENGTH_LONG).show();
			}
			
			if(msg.what==HANDLER_HTTP_GET_ROUTER_XML){
				GetRouterXml(msg.getData().getString("data"));
			}
			
			if(msg.what==HANDLER_HTTP_OPEN_FLOW){//获取流量结果
				String result = msg.getData().getString("data");
				Log.d(TAG, "get flow:"+result);
				// Success is decided only by the substring "ERROR=0" in the reply body.
				if(result.contains("ERROR=0")){//获取流量成功
					mState=Global.WIFI_ZGWIFI_OPEN;
					GoNextActivity("获取流量成功！");
				}else{//获取流量失败
					mState=Global.WIFI_ZGWIFI_CLOSE;
					GoNextActivity("获取流量失败,你只能访问本地资源！");
				}
			}
			
			if(msg.what==HANDLER_ASK_VERSION) AskVersionDlg();
			if(msg.what==HANDLER_DOWNLOAD_APK) DownloadApkThread();
			// Skipped if the activity was destroyed while the download ran.
			if (msg.what == HANDLER_INSTALL_APK && mRun) {// 安装最新apk(页面已关闭则不装)
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Global.ApkUri receives the intent as well as the file path.
				Uri uri = Global.ApkUri(AdvActivity.this, intent, new File(getFilesDir(), apkName));
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				startActivity(intent);
				finish();
			}
		}
		
	};
	
	
}
