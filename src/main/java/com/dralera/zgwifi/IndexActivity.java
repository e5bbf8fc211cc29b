/*
 * Builds the app's home screen: a ViewPager whose pages are child activities, one for each <site>
 * entry in a downloaded or bundled XML list, with a scrolling row of titles kept in step with the
 * pages. The bottom button shows, depending on how the device is connected, the used traffic, the
 * used minutes or the day's login counts, and these figures come from shared preferences and HTTP
 * queries. Network work runs on background threads or HttpGetThread, and results come back to the
 * main thread through the single handler, keyed by the HANDLER_* codes. The screen also checks a
 * remote version number and can download, verify and install an update APK.
 */
package com.dralera.zgwifi;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("deprecation")
public class IndexActivity extends ActivityGroup {

	final String TAG = "---IndexActivity----------";
	final String PREFERENCES_NAME = "zgwifi";
	private String debug_str;
	/**
	 * Set true in onCreate and false in onDestroy; timers, retries, the update dialog and the APK
	 * install all check it so they do nothing once the screen is gone.
	 */
	private boolean mRun;
	/**
	 * True for 1.5 seconds after the first back press; a second press inside that window lets the
	 * activity close.
	 */
	private boolean mReturnFlag;
	private int mWifiWay;  //连接方式
	public ArrayList<WebView> mWebViewList;
	
	private Timer mTimerGetFlow;
	private Timer mTimerGetTime;
	/**
	 * ZGWIFI_STATE from the launching intent, read only when the connection way is
	 * WIFI_WAY_ZGWIFI; compared with WIFI_ZGWIFI_OPEN by the buttons and the state text.
	 */
	private int mState;
	/**
	 * Text for the next HANDLER_SHOW_TOAST message; it must be set before that message is sent.
	 */
	private String mToastMsg;
	/**
	 * Query string returned by the router (it contains "device_id="); it is appended to
	 * app_interface.php on every outside-network test and retry.
	 */
	private String mRouterIdStr;
	String mRouterXmlStr;
	String mUrl = "";
	/**
	 * Filled by the fetch thread in LoadTitleXml and read on the main thread only after join()
	 * returns.
	 */
	String result = "";
	/**
	 * Counts failed outside-network tests; AccWebsitRe stops scheduling retries once it reaches 5.
	 */
	private int mNetTestNu;
	private int mSite;
	
	
	/**
	 * Message codes for the handler; they lie in the range 0x0100 to 0x0122, which onDestroy
	 * clears with a loop over that range.
	 */
	public static final int HANDLER_GET_DATA_FLOW = 0x0100;
	public static final int HANDLER_SHOW_DATA_FLOW = 0x0101;
	public static final int HANDLER_RETURN = 0x0102;
	public static final int HANDLER_GET_TIME = 0x0103;
	public static final int HANDLER_SHOW_TOAST = 0x0104;
	public static final int HANDLER_HTTP_GET_DOWNLOAD_INFO = 0x0105;
	public static final int HANDLER_HTTP_NETWORK_TEST = 0x0107;
	public static final int HANDLER_HTTP_ACC_WEBSIT = 0x0106;
	public static final int HANDLER_HTTP_GET_TITLE = 0x0108;
	public static final int HANDLER_HTTP_GET_PV = 0x0109;
	public static final int HANDLER_HTTP_GET_COUNT = 0x0110;
	public static final int HANDLER_INSTALL_APK = 0x0120;
	public static final int HANDLER_DOWNLOAD_APK = 0x0121;
	public static final int HANDLER_HTTP_CHECK_NETWORK = 0x0122;
	
	
	/*页面指向title变化*/
	private ViewPager main_viewPager;                          //页卡内容
	private ArrayList<View> pagerViews;                        //用于页卡
	private LinearLayout title_LinearLayout;                   //用于title布局
	private ArrayList<TextView> title_textViews;               //存储title textview
	private int screen_Width;                                  //屏幕宽度
	/**
	 * Starting value only; onCreate replaces it with screen width / 7 before any title is added,
	 * and titles are 30 pixels shorter than this.
	 */
	private int title_Height=70;                               //title高度
	public HorizontalScrollView title_HScrollView;             //title的滚动框
	/**
	 * Number of titles, and pages, actually added; it is also the next page index, because each
	 * title's view id and child activity id equal its position.
	 */
	private int title_len;                                     //标题的长度
	/*页面指向title变化*/
	
	/*状态按钮相关*/
	private Button btn_play;
	private Button btn_help;
	private Button btn_return;
	/*状态按钮相关*/
	
	public void AccWebsitRe(String str)
	{
		// Handles the app_interface.php reply, a tab-separated result. A flow_num of -9999 is
		// taken as a failed outside-network test and schedules another test 2 seconds later, up to
		// five retries. Any other value is stored as flow_all, and the visit count and file server
		// from the same reply are then processed.
		int tmp=0;
		
		tmp = Global.GetResultInt(str, "flow_num", "\t");
		Log.i("log",String.valueOf(tmp));
		if(tmp == -9999)
		{
			// The counter goes up after the check, so failures seen at counts 0 through 4 each
			// schedule a retry, and the failure at count 5 ends the chain.
			if(mNetTestNu < 5 && mRun)
				handler.sendEmptyMessageDelayed(HANDLER_HTTP_NETWORK_TEST, 2000);
			mNetTestNu++;
		}
		else
		{
			
			//获得亲网流量
			Global.SharedPrePutLong(this,"flow_all",tmp);
			Toast.makeText(this, "外网连接正常", Toast.LENGTH_LONG).show();
			
			tmp = Global.GetResultInt(str, "visits_num", "\t");
			if(tmp != -9999)
			{
				String url=getString(R.string.websit)+"/hw/getpv.php?site=其他&_date=" + date;
				if(Global.isNetworkConnected(this)){
					final int count=tmp;
					// getPV blocks on HTTP, so it runs off the main thread, and the button text is
					// set back on the UI thread; a null result from getPV shows the failure text.
					new Thread(){ public void run(){   //网络请求放在后台线程
					final String visits_num = getPV(url);
					runOnUiThread(new Runnable(){ public void run(){
					btn_play.setText(visits_num==null ? "获取数据失败" : "当日登录数：外网"+visits_num+"；内网"+count);
					}});
					}}.start();
				}else{
					btn_play.setText("获取数据失败");
				}
			}
			String file_server = Global.GetResultStr(str, "file_server", "\t");
			if(file_server.length() > 0)
			{
				// The router's query string is passed on to the file server; message code 0 has no
				// branch in handleMessage, so this reply is not acted on here.
				file_server = file_server + "?" + mRouterIdStr;
				new HttpGetThread(handler,0,file_server).start();
			}
			Log.d(TAG, "get flow all UDP:"+str);
			Log.d(TAG, "file server addr:"+file_server);
		}
	}
	
	// handler接收到消息后就会执行此方法
	final Handler handler = new Handler()
	{
		// Runs on the main thread and dispatches on msg.what; the HTTP replies carry their text
		// under the "data" key of the message bundle. The timer ticks also cancel their own timer
		// here once mRun is false, so a timer stops on its first tick after the screen closes.
		public void handleMessage(Message msg)
		{
			if(msg.what == HANDLER_GET_DATA_FLOW){
				GetDataFlow();
				if(mRun == false)
					mTimerGetFlow.cancel();
			}
			if(msg.what == HANDLER_GET_TIME){
				GetTime();
				if(mRun == false)
					mTimerGetTime.cancel();
			}
			if(msg.what == HANDLER_RETURN){
				mReturnFlag = false;
			}
			if(msg.what == HANDLER_SHOW_TOAST){
				Toast.makeText(IndexActivity.this, mToastMsg, Toast.LENGTH_SHORT).show();
			}
			if(msg.what == HANDLER_HTTP_GET_PV)
			{
			}
			if(msg.what == HANDLER_HTTP_GET_DOWNLOAD_INFO){
				String str = msg.getData().getString("data");
				// Only a reply containing "device_id=" counts as a router answer; it is kept as
				// mRouterIdStr and starts the first outside-network test, whose reply comes back
				// as HANDLER_HTTP_ACC_WEBSIT.
				if(str.contains("device_id="))
				{
					mRouterIdStr = str;
					String accwebsit = getString(R.string.websit) + "/app_interface.php?" + str;
					new HttpGetThread(handler,HANDLER_HTTP_ACC_WEBSIT,accwebsit).start();
					Toast.makeText(IndexActivity.this, "WiFi连接成功！", Toast.LENGTH_LONG).show();
					// The mac value is read from the same &-separated query string and stored for
					// other screens to use.
					String mac = Global.GetResultStr(str, "mac", "&");
					Global.SharedPrePutString(IndexActivity.this,"mac",mac);
				}
		
				Log.d(TAG, "get download info UDP:"+str);
			}
			if(msg.what == HANDLER_HTTP_NETWORK_TEST)
			{
				String str = getString(R.string.websit)+"/app_interface.php?" + mRouterIdStr;
				new HttpGetThread(handler,HANDLER_HTTP_ACC_WEBSIT,str).start();
			}
			if(msg.what == HANDLER_HTTP_ACC_WEBSIT)
			{
				AccWebsitRe(msg.getData().getString("data"));
			}
			if(msg.what == HANDLER_HTTP_GET_TITLE)
			{
				
			}
			if(msg.what == HANDLER_INSTALL_APK)
			{				
				String apkPath = getFilesDir().getPath() +"/zgwifi.apk";
				// The downloaded file is installed only if it has this app's package name and the
				// same signatures, and only while the screen is still open; the activity then
				// finishes so the installer takes over.
				if(mRun && isSignedAsThisApp(apkPath))   //页面已关闭则不再安装
				{
					Intent intent = new Intent();
					// 执行动作
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Global.ApkUri(IndexActivity.this, intent, new File(apkPath));
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					startActivity(intent);
					IndexActivity.this.finish();
				}

			}
			if(msg.what == HANDLER_DOWNLOAD_APK)
			{
				DownloadApkThread();
			}
			if(msg.what == HANDLER_HTTP_GET_PV){
			}
			if(msg.what == HANDLER_HTTP_GET_COUNT){
				Global.SharedPrePutString(IndexActivity.this,"count",msg.getData().getString("data"));
			}
			if(msg.what == HANDLER_HTTP_CHECK_NETWORK){
				
			}
		}
	};
	
	/* implements OnClickListener Interface */
	private View.OnClickListener Button_listener = new View.OnClickListener()
	{
		// Handles the two bottom buttons: play defers to OnButtonPlayClick, and return finishes
		// the activity, showing a reminder toast first when the ZGWIFI connection is open.
		@Override
		public void onClick(View v)
		{
			int view_id = v.getId();
            if (view_id == R.id.index_btn_play){
            	
            	OnButtonPlayClick();
            }
            if (view_id == R.id.index_btn_return){
            	if(mState == Global.WIFI_ZGWIFI_OPEN)
				{
					mToastMsg = "退出APP依然可以使用zgwifi的流量!";
					// The toast goes through the handler, so it is queued on the main thread ahead
					// of the finish that follows.
					handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
				}
            	finish();
            }
		}
		
	};
    /* implements OnClickListener Interface */
    
    /* implements ViewPager's Listener Interface */
	private ViewPager.OnPageChangeListener viewPagerChangeListner = new ViewPager.OnPageChangeListener() {

		// Only a settled page selection matters; it moves the title highlight to match the page
		// that was swiped to.
		@Override
		public void onPageSelected(int arg0) {
			setTitleSelector(arg0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
	};
    /* implements ViewPager's Listener Interface */
	
	/*实现标题选中状态*/
	/////////////////////////////////////////////////////////////////
	/**
	 * 根据标题位置设置标题颜色
	 */
	public void setTitleSelector(int id)
	{
		
		// Highlights the title at position id and clears the rest, then moves the pager to that
		// page. Titles past index 2 are scrolled to width*i - 180; with a 1080-pixel screen each
		// title is 270 wide, so index 4 scrolls to 1080 - 180 = 900. Calling setCurrentItem from a
		// pager callback selects the same page again, so no further selection is made.
		for(int i=0;i<title_len;i++)
        {
        	if(id==i)
        	{
        		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title_bg_selected3);
        		title_textViews.get(id).setBackgroundDrawable(new BitmapDrawable(bitmap));
        		title_textViews.get(id).setTextColor(Color.BLUE);
        		if(i > 2)
        			title_HScrollView.smoothScrollTo(title_textViews.get(i).getWidth()*i - 180, 0);
        		else
        			title_HScrollView.smoothScrollTo(0, 0);
        		main_viewPager.setCurrentItem(i);
        	}
        	else
        	{
        		title_textViews.get(i).setBackgroundDrawable(new BitmapDrawable());
        		title_textViews.get(i).setTextColor(Color.BLACK);
        	}
        		
        }
		
	}
	/////////////////////////////////////////////////////////////////
	/*实现标题选中状态*/
	
	
	/*实现add新标题*/
	/**
	 * 添加标题
	 * @param id
	 * @param title
	 */
	private void AddTitle(int id,String title)
	{
		
		// Four titles fit across the screen; any more are reached by scrolling the
		// HorizontalScrollView.
		int title_width=screen_Width / 4;
		TextView textView = new TextView(this);
		
		textView.setText(title);
		
		textView.setTextSize(15);
		textView.setTextColor(Color.BLACK);
     	textView.setWidth(title_width);
     	textView.setHeight(title_Height-30);
     	
     	textView.setGravity(Gravity.CENTER);
     	
     	// The view id is the page index, which titleClickListener reads back to choose the page.
     	textView.setId(id);

     	textView.setOnClickListener(titleClickListener);
     	
     	title_textViews.add(textView);
     	title_LinearLayout.addView(textView);
		
	}
	/*添加标题*/
	private View.OnClickListener titleClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			// The title's view id is its page position, as set in AddTitle.
			int position = arg0.getId();
			setTitleSelector(position);
			
		}
	};
	/*实现add新标题*/
	/*初始化viewpager*/
	public void InitViewPager() {
		// Both lists must exist before LoadTitleXml, which fills them one entry for each accepted
		// <site>. The adapter is created only after that, and setTitleSelector(0) then highlights
		// the first title.
		pagerViews = new ArrayList<View>();   //获得页面列表
		title_textViews = new ArrayList<TextView>();
		LoadTitleXml();
        
        ViewPagerAdapter_Index vpAdapter = new ViewPagerAdapter_Index(pagerViews, this);  //viewpager适配
        main_viewPager.setAdapter(vpAdapter);
        main_viewPager.setOnPageChangeListener(viewPagerChangeListner);
        setTitleSelector(0);
        
	}

	/*初始化viewpager*/
	
	/*创建页面初始化各种设定以及加载页面*/
	String date;
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	
    }
	String version;
	String newVersion;
	String update_alert;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// ReturnKey returns true on the first back press, which consumes the key; the second press
		// within 1.5 seconds gets false and falls through to the default back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && ReturnKey())
			return true;
		return super.onKeyDown(keyCode, event);
	}
	Boolean netWorkOK;
	String checkNetWorkURL;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        //获得版本号
        version = Global.getVersion(this);
        // The version check runs in the background; Float.compare returns a negative number only
        // when the local version is lower than the remote one, and only then is the update text
        // fetched and the dialog shown, provided the screen is still open.
        if(Global.isNetworkConnected(this)){
        	new Thread(){ public void run(){   //网络请求放在后台线程
        	 newVersion = get("http://version.example/mobile/version.txt");
        	 //比较版本号
        	int i=Float.compare(Global.StrToFloat(version),Global.StrToFloat(newVersion));
        	if(i<0){
        		update_alert = get(getString(R.string.websit)+"/mobile/update_alert.txt");
        		//apk下载对话框
        		runOnUiThread(new Runnable(){ public void run(){ if(mRun) showUpdateDialog(); }});
        	}
        	}}.start();
        }
       
        
        // The day string (yyyy-MM-dd) is sent as the _date or date parameter in every visit-count
        // query.
        SimpleDateFormat   formatter = new SimpleDateFormat("yyyy-MM-dd");   
        Date curDate = new Date(System.currentTimeMillis());
        date = formatter.format(curDate);
        Log.i("log", date);
        
        /*基本初始化设定以及关联*/
        screen_Width = getWindowManager().getDefaultDisplay().getWidth();
        title_LinearLayout = (LinearLayout) findViewById(R.id.index_title_LinearLayout);
        main_viewPager = (ViewPager) findViewById(R.id.index_main_ViewPager);
        title_HScrollView = (HorizontalScrollView) findViewById(R.id.index_title_HScrollView);
        title_Height=screen_Width/7;
        mReturnFlag = false;
        mRun = true;
        mNetTestNu = 0;   //    外网测试次数
        mWifiWay = getIntent().getIntExtra("WIFI_WAY", Global.WIFI_WAY_ZGWIFI);   //  确定连接方式
        /*基本初始化设定以及关联*/
        
        /*初始化状态按钮*/
        InitViewPager();    //  ====内容闸值区域
        InitButton();       //   首页 ====底部安装与退出按钮
        InitState();        //   首页====底部显示按钮 text
        Log.d(TAG, "onCreate");
    }
    /**
     * Returns the whole response body with the line breaks removed, since lines are joined
     * directly. Any IOException makes the result the fixed text "NETERROR" instead of partial
     * content.
     */
    public String get(String url){
   	  String result = "";
   	  BufferedReader reader = null;
   	  try {
   	   URL url1 = new URL(url);
   	   URLConnection conn = url1.openConnection();
   	   conn.connect();
   	   reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
   	   String line = null;
   	   while((line = reader.readLine()) != null){
   	    result += line;
   	   }
   	  } catch (IOException e) {
   	   e.printStackTrace();
   	   result = "NETERROR";
   	  } finally {
   	   if(reader != null){
   	    try {
   	     reader.close();
   	    } catch (IOException e) {
   	     e.printStackTrace();
   	    }
   	   }
   	  }
   	  return result;
   	 }
    private void InitButton(){
        //状态按钮信息
        btn_play = (Button) findViewById(R.id.index_btn_play);
        btn_play.setOnClickListener(Button_listener);
        
        
        btn_return = (Button) findViewById(R.id.index_btn_return);
        btn_return.setOnClickListener(Button_listener);
    }
    /**
     * Sets the bottom button and starts the background work that matches the connection way from
     * the launch intent. With WIFI_WAY_PRIVATE it queries test.php, then the outside visit count
     * and the inside login count. With WIFI_WAY_ZGWIFI it reports the router's site, sets up the
     * flow or time display for an open connection, and asks the router for its download info. Both
     * of these ways then start ZGWifiNetService.
     */
    private void InitState()
    {
    	if(mWifiWay == Global.WIFI_WAY_OFF)
    	{
    		btn_play.setText("请打开网络 重启APP");
    		
    	}
    	if(mWifiWay == Global.WIFI_WAY_PRIVATE){    		
    		Log.i("log","111111111111");
    		String url=getString(R.string.websit)+"/hw/test.php?site=其他&_date=" + date;
    		String url2=getString(R.string.websit)+"/hw/getpv.php?site=其他&_date=" + date;
    		String url3=getString(R.string.websit)+"/hw/getcount.php?date=" + date;
    		if(Global.isNetworkConnected(this)){
    			new Thread(){ public void run(){   //网络请求放在后台线程
    			// The reply to this first request is discarded; only the getpv and getcount
    			// replies are shown.
    			getPV(url);
    			final String pv_num = getPV(url2);
        		Log.i("log", pv_num+"===12332");
    			final String getCount = getCount(handler, HANDLER_HTTP_GET_COUNT, url3);
    			Log.i("log", "222222222");
    			runOnUiThread(new Runnable(){ public void run(){
    			btn_play.setText(pv_num==null||getCount==null ? "获取数据失败！" : "当日登录数：外网"+pv_num+"；内网"+getCount);
    			}});
    			Log.i("log", "33333333");
    			}}.start();
    		}else{
    			Log.i("log", "44444444");
    			btn_play.setText("获取数据失败！");
    			
    		}  		
    	}
    	if(mWifiWay == Global.WIFI_WAY_ZGWIFI)
    	{
    		mState = getIntent().getIntExtra("ZGWIFI_STATE", Global.WIFI_ZGWIFI_OPEN);
    		mRouterXmlStr = getIntent().getStringExtra("ROUTER_XML");
    		Log.i("log",mRouterXmlStr);
    		// parseXml returns the title of the last <site> in the router XML, or an empty string,
    		// and this is sent URL-encoded as the site parameter.
    		String title = parseXml(mRouterXmlStr);
    		final String url=getString(R.string.websit)+"/hw/test.php?site="+Uri.encode(title)+"&_date=" + date;
    		if(Global.isNetworkConnected(this)){
    			Log.i("log", url);
    			new Thread(){ public void run(){ getPV(url); }}.start();   //网络请求放在后台线程
    		}
    		
    		if(mState == Global.WIFI_ZGWIFI_OPEN)
    		{
    			mSite = getIntent().getIntExtra("WIFI_SITE", Global.WIFI_SITE_BUS);
    			// STATION and TEA have no traffic limit. BUS shows the stored quota (10 if none is
    			// stored) and refreshes the flow every 10 seconds. STATION refreshes the used time
    			// every 10 seconds, and both timers start after 4 seconds.
    			if(mSite == Global.WIFI_SITE_STATION || mSite == Global.WIFI_SITE_TEA)
    			{
    				btn_play.setText("无限流量");
    			}
    			if(mSite == Global.WIFI_SITE_BUS)
    			{
    				long tmp = Global.SharedPreGetLong(this,"flow_all",10);
    				btn_play.setText("已获得"+tmp+"M流量");
        			//定时器定时获取流量信息
        			mTimerGetFlow = new Timer(); 
        			mTimerGetFlow.schedule(new TimerTask() {
        	            public void run() {
        	            	
        	            	handler.sendEmptyMessage(HANDLER_GET_DATA_FLOW);
        	            }
        				}, 4000, 10000);
    			}
    			if(mSite == Global.WIFI_SITE_STATION)
    			{
        			//定时器定时获取已用时间
        			mTimerGetTime = new Timer(); 
        			mTimerGetTime.schedule(new TimerTask() {
        	            public void run() {
        	            	handler.sendEmptyMessage(HANDLER_GET_TIME);
        	            }
        				}, 4000, 10000);
    			}
    			String mRouterInfo = getString(R.string.router)+"/mobile/get_download_info.php";
    			// The router's reply arrives as HANDLER_HTTP_GET_DOWNLOAD_INFO and drives the
    			// outside-network test.
    			new HttpGetThread(handler,HANDLER_HTTP_GET_DOWNLOAD_INFO,mRouterInfo).start();
    			Log.d(TAG, "get download info");
    		}
    	}
    	
    	if(mWifiWay == Global.WIFI_WAY_ZGWIFI || mWifiWay == Global.WIFI_WAY_PRIVATE)
    	{
    		Intent intent = new Intent(this, ZGWifiNetService.class);
    		intent.setAction("com.dralera.zgwifi.ZGWIFI_NET_SERVICE");
    		// mSite is assigned only in the open ZGWIFI branch; on the other paths the service
    		// gets the int default 0.
    		intent.putExtra("WIFI_SITE", mSite);
    		startService(intent);
    	}
    }
    /**
     * 读取assets中的文件
     * 
     * @return
     */
   
        
    public String getFromAssets(String fileName){ 
        // Reads a text asset line by line and joins the lines without separators; any failure is
        // only logged, and whatever was read before it (often nothing) is returned.
        String Result = ""; 
           try { 
                    InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open(fileName));                          
                    BufferedReader bufReader = new BufferedReader(inputReader); 
                    String line=""; 
          
                    while((line = bufReader.readLine()) != null) 
                    		Result += line; 
                    bufReader.close();
                    }
               catch (Exception e) 
                   { 
                    e.printStackTrace(); 
                   } 
                   return Result;
   
    }
    public String getFromAssets1(String fileName){ 
        String result = ""; 
           try { 
                   // Reads as many bytes as available() reports in one readFully call and decodes
                   // them as UTF-8; on failure the result stays empty.
                   InputStream in = getResources().getAssets().open(fileName);
                   int lenght = in.available();
                   byte[] buffer = new byte[lenght];
                   new DataInputStream(in).readFully(buffer);
                   in.close();
                   result = EncodingUtils.getString(buffer, "utf-8");
                    }
               catch (Exception e) 
                   { 
                    e.printStackTrace(); 
                   } 
                   return result;
   
    }
    
    
    //  ====== 内容区 ================================== main_viewPager============
    private void LoadTitleXml(){
    	// Builds the titles and pages from the <site> list. When online, the list is fetched on a
    	// separate thread while this thread waits in join(), and the fetched text is saved as
    	// title_xml. A stored text shorter than 10 characters falls back to the bundled
    	// ad_android.xml asset.
    	mWebViewList = new ArrayList<WebView>();
    	
    	if(Global.isNetworkConnected(this)){
    		mUrl=getString(R.string.websit)+"/mobile/ad_android.xml";
    		Thread fetch = new Thread(){ public void run(){ result = get(mUrl); }};   //网络请求不能在主线程：在后台取，等它取回标签
    		fetch.start();
    		try { fetch.join(); } catch (InterruptedException e) { e.printStackTrace(); }
    		Log.i("log", result+"==indexActivity");
    		if(result != ""){
    			Global.SharedPrePutString(this,"title_xml",result);
    		}
    		else{
    			Global.SharedPrePutString(this,"title_xml","");
    		}
    	}
    	String title_xml = Global.SharedPreGetString(this,"title_xml",result);
    	Log.i("log",title_xml+"123213213213");
    	if(title_xml.length() < 10)
			title_xml = getFromAssets("ad_android.xml");
		try 
		{			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(title_xml)));
			Element root = doc.getDocumentElement();
			NodeList items = root.getElementsByTagName("site");
			title_len = 0;
			int i;
			boolean metchflag;
			for (i = 0; i < items.getLength(); i++) 
			{					
				Element siteNode = (Element)items.item(i);
				metchflag = true;
				
				//wifi标签
				if(siteNode.getAttribute("wifi").equals("1"))
				{
					// A site marked wifi="1" is shown only with a ZGWIFI connection; sites without
					// that mark are always shown.
					if(mWifiWay == Global.WIFI_WAY_ZGWIFI)
						metchflag = true;
					else
						metchflag = false;
				}
				if(metchflag)
				{
					AddTitle(title_len,siteNode.getAttribute("title"));  //   加入标签 标头
					Intent intent = new Intent(this,IndexCommActivity.class);	
					intent.putExtra("url",siteNode.getAttribute("url"));
					intent.putExtra("self",siteNode.getAttribute("self"));
					intent.putExtra("index", title_len);
					// Each page is the decor view of a child IndexCommActivity started under the
					// id String.valueOf(title_len), with the site's url and self attributes and
					// its index as extras.
					pagerViews.add(getLocalActivityManager().  //intent中取出到内容区 页面
					startActivity(String.valueOf(title_len), intent).getDecorView());
					title_len++;
				}
				
			}
		
		} catch (Exception e) {
			// A parse error stops the loop, so any titles and pages added before it stay in place.
			e.printStackTrace();
		}
    }
    
    /*销毁页面*/
    @Override
    protected void onDestroy()
    {
    	// Pending handler messages are dropped and mRun cleared before teardown, so delayed
    	// retries, timer ticks or install messages do not act on a destroyed screen.
    	for(int i=HANDLER_GET_DATA_FLOW;i<=HANDLER_HTTP_CHECK_NETWORK;i++)
        	handler.removeMessages(i);
    	mRun = false;
        super.onDestroy();
        //WebView中的播放器释放掉
        int max = mWebViewList.size();
        for(int i=0;i<max;i++)
        {
        	if(mWebViewList.get(i) != null)
        		mWebViewList.get(i).destroy();
        }
    }
    /*销毁页面*/
    //底部右侧帮助按钮
    private void OnButtonHelpClick()
    {
    	Intent intent = new Intent();
		intent.setClass(this, HelpActivity.class);
		startActivity(intent);
    }
    //底部中间打开或者安装按钮
    private void OnButtonPlayClick()
    {
    	// The button shows this label only after GetDataFlow or GetTime found the quota used up,
    	// so clicking it then opens AdvActivity and closes this screen; otherwise it just shows a
    	// hint for the current site.
    	if(btn_play.getText().toString().compareTo("获取免费WIFI") == 0)
    	{
    		
    		Intent intent = new Intent();
    		intent.setClass(this, AdvActivity.class);
    		startActivity(intent);
    		this.finish();
    	}
    	else
    	{
    		if(mState == Global.WIFI_ZGWIFI_OPEN && mSite == Global.WIFI_SITE_BUS)
    		{
    			mToastMsg = "时间到后可以重新获取流量哦!";
    			handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
    		}
    		if(mState == Global.WIFI_ZGWIFI_OPEN && mSite == Global.WIFI_SITE_STATION)
    		{
    			mToastMsg = "流量用完后过一段时间可以重新获取流量哦!";
    			handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
    		}
    	}
    }
    
    //获得流量信息
    private void GetDataFlow()
    {
    	// flow_num is divided by 1,000,000 for display, while the quota is stored in the same M
    	// units and multiplied up. With flow_num 2,500,000 and flow_all 10 it shows 2.50M used of
    	// 10M; the label changes once flow_num exceeds 10,000,000.
    	long tmp = Global.SharedPreGetLong(this,"flow_num",0);
    	double flow_use = (float)tmp/1000000.0;
    	long get_flow = Global.SharedPreGetLong(this,"flow_all",10)*1000000;
    	if(tmp > get_flow)
    		btn_play.setText("获取免费WIFI");
    	else
    		btn_play.setText("已用:"+ String.format("%.2f", flow_use) +"M/"+ get_flow/1000000 +"M");
    }
    //获得时间
    private void GetTime()
    {
    	// More than 60 stored minutes switches the button to the label that OnButtonPlayClick
    	// treats as exhausted; 60 itself still shows 60 of 60.
    	long tmp = Global.SharedPreGetLong(this,"time_num",0);
    	if(tmp > 60)
    	{
    		btn_play.setText("获取免费WIFI");
    	}
    	else
    	{
    		btn_play.setText("已用:"+ tmp +"分钟/60分钟");
    	}
    	
    }
    /*处理keyback事件*/
    public boolean ReturnKey()
    {
    	// The HANDLER_RETURN message clears the flag after 1500 ms, so two presses more than 1.5
    	// seconds apart each count as a first press.
    	boolean bRet = true;
    	if(!mReturnFlag)
    	{
    		mReturnFlag = true;
    		handler.sendEmptyMessageDelayed(HANDLER_RETURN, 1500);
    		Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		bRet = false;
    	}
    	return bRet;
    }
    /*处理keyback事件*/
    
    /*在线更新升级*/
    private void showUpdateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("zgwifi更新");
		// With no network no dialog is shown. The update button sends the download through the
		// handler, and "later" just closes the dialog.
		if(Global.isNetworkConnected(this)){
         	builder.setMessage(update_alert);
			builder.setPositiveButton("马上更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(IndexActivity.this, "app后台下载中...", Toast.LENGTH_LONG).show();
					handler.sendEmptyMessage(HANDLER_DOWNLOAD_APK);
				}
			});
			 
	        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	        
	        builder.show(); 
		}	
	}
	//获取网页的流量和登录人的数量
	public String getPV(String url){
		// Returns the "pv" field of the JSON body, or null if the request or parsing fails before
		// it is read. The lines read so far are parsed again after each line, so a multi-line body
		// is parsed once its lines join into valid JSON. The client's connections are shut down in
		// every case.
		HttpClient httpClient = new DefaultHttpClient();            //实例化HttpClient
    	StringBuilder builder = new StringBuilder();                //StringBuilder对象：
    	HttpGet myget = new HttpGet(url);                           //生成一个 Get 对象
    	String pv = null;// 记录网页返回的pv值
    	try {
    		HttpResponse response = httpClient.execute(myget);         //执行 Get对象
			HttpEntity entity = response.getEntity();
			BufferedReader reader = new BufferedReader( new InputStreamReader(entity.getContent()) );  //获取输入流
			String line = reader.readLine();     //readLine()  读取数据指令     先读取一段数据   然后读取下一段数据
			while(line!=null){
				builder.append(line);
				String json = builder.toString();
				JSONObject jsonObject = new JSONObject(json);
				for(int i=0;i<jsonObject.length();i++){
					pv = jsonObject.getString("pv");
				}
				line = reader.readLine();
			}
			reader.close();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();   //关闭连接
		}
		return pv;
	}
	//获取内网用户登录数
	private String getCount(final Handler handler,final int msgId,final String url) {
    	// Works like getPV but returns the "count" field, or null on failure.
    	HttpClient httpClient = new DefaultHttpClient();            //实例化HttpClient
    	StringBuilder builder = new StringBuilder();                //StringBuilder对象：
    	HttpGet myget = new HttpGet(url);                           //生成一个 Get 对象
    	String count = null;/*记录网页返回的count值*/ 
    	try {
			HttpResponse response = httpClient.execute(myget);         //执行 Get对象
			HttpEntity entity = response.getEntity();
			BufferedReader reader = new BufferedReader( new InputStreamReader(entity.getContent()) );  //获取输入流
			String line = reader.readLine();     //readLine()  读取数据指令     先读取一段数据   然后读取下一段数据
			while(line!=null){
				builder.append(line);
				String json = builder.toString();
				JSONObject jsonObject = new JSONObject(json);
				for(int i=0;i<jsonObject.length();i++){
					count = jsonObject.getString("count");
				}
				line = reader.readLine();
			}
			reader.close();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();   //关闭连接
		}
		return count;
	}	
	/*
	 * 
	 * 从url下载apk文件
	 * */
	private void DownloadApkThread()
	{		
		// The download reports completion as HANDLER_INSTALL_APK, whose branch checks the file's
		// signature before installing it.
		String downloadFileURL = getString(R.string.websit);
		downloadFileURL += "/mobile/zgwifi.apk";
	    new HttpDownloadToFile(this, handler,HANDLER_INSTALL_APK,downloadFileURL,"zgwifi.apk").start();
	  
	}
	private boolean isSignedAsThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			// A file that cannot be parsed, or belongs to another package, or has no signatures,
			// is rejected before this app's own signatures are looked up.
			if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null)
				return false;
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures in order, so both the number and the order of
			// signatures must match.
			return archive.signatures.length > 0 && Arrays.equals(archive.signatures, own.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	private String parseXml(String xml) {
		// Only the last <site> element's title is kept; if there is no site element or parsing
		// fails, the result is an empty string.
		String router_site = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();				
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			Element root = doc.getDocumentElement();
			NodeList items = root.getElementsByTagName("site");		
			for (int i = 0; i < items.getLength(); i++) {					
				Element siteNode = (Element)items.item(i);
				router_site = siteNode.getAttribute("title");
				Log.i("log",router_site);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return router_site;
	}
	
	
	
	
}
