/*
 * Runs the launch screen: on first run it hands off to GuideActivity; otherwise it fetches the
 * router's XML, falls back to an external network check and then a dialog, and so settles how the
 * app was entered (mWifiWay). Once the way is known it downloads a rotating ad image and, for
 * router entry with video ads on, an ad video. Every background thread reports back through the
 * one Handler by message code. A 5-second timer plus an optional 20-second wait decide when
 * GoNextActivity opens IndexActivity or AdvActivity and finishes this screen.
 */
package com.dralera.zgwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;

public class MainActivity extends Activity 
	{
	final String TAG="---MainActivity----------";
	final String PREFERENCES_NAME="zgwifi";
	final String advImgFilename="adv.jpg";
	
	/**
	 * Codes run consecutively from 256, so onDestroy can clear them all with one loop over a
	 * range.
	 */
	public static final int HANDLER_DOWNLOAD_IMG_START=256;
	public static final int HANDLER_DOWNLOAD_IMG_OK=HANDLER_DOWNLOAD_IMG_START+1;           //下载图片成功的消息
	public static final int HANDLER_DOWNLOAD_VIDEO_OK=HANDLER_DOWNLOAD_IMG_START+2;         //下载视频成功的消息
	public static final int HANDLER_TIMER_END=HANDLER_DOWNLOAD_IMG_START+3;                 //等待视频下载定时器(20s)到的消息
	public static final int HANDLER_TIMER_NEXTACTIVITY=HANDLER_DOWNLOAD_IMG_START+4;        //进入下一个页面定时器到的消息
	public static final int HANDLER_HTTP_GET_ROUTER_XML=HANDLER_DOWNLOAD_IMG_START+5;       //获取路由器xml
	public static final int HANDLER_HTTP_CHECK_NETWORK=HANDLER_DOWNLOAD_IMG_START+6;        //检查网络是否连通，区分路由器wifi内部和外网
	
	int mVideoState;                                                                  //视频广告状态，1:不播放视频广告，直接进入首页
	int mWifiWay;                                                                     //1:通过路由器wifi进入应用 2:通过外网进入应用 9:未联网进入应用  3:由后台服务自动进入应用
	boolean bRun;                                                                      //MainActivity 是否在运行
	String mRouterXmlStr;                                                              //路由器xml内容

    boolean bFirstIn;                                    //是否第一次进入应用
    
    /*下载图片视频*/
    String urlStr,advpath;
    boolean bDownloading;  //正在下载视频标志
    boolean bWaitDownload; //等待视频下载标志，如果下载超过20秒视为下载超时
    boolean onclick;
    ImageView image1;
    /**
     * Holds the way returned by GetRouterXml; LoadBitmap picks its image source from it, while
     * mWifiWay may be set later by the network check or dialog.
     */
    int isWify=0;
  
    /**
     * Runs on the main thread. The two HTTP result codes carry their response text under the
     * bundle key "data". Each message is tested against every code in turn, not with else-if.
     */
    Handler handler=new Handler(){
    	public void handleMessage(Message msg){       //处理接收到的消息
    		if(!bRun)return;                          //页面已销毁，迟到的回复不再处理
    		if(msg.what==HANDLER_HTTP_GET_ROUTER_XML){
    			// The router reply both fixes the image source and shows the splash image, even
    			// while the external check is still pending.
    			isWify = GetRouterXml(msg.getData().getString("data"));
    			LoadBitmap();
    			}
    		if(msg.what==HANDLER_HTTP_CHECK_NETWORK)
    			CheckNetwork(msg.getData().getString("data"));
    		// Example: the timer fires at 5 s with the video still downloading; the screen then
    		// stays until VIDEO_OK or TIMER_END, whichever comes first, since both check
    		// bWaitDownload.
    		if(msg.what==HANDLER_TIMER_NEXTACTIVITY){
    			if(mWifiWay==0)bWaitDownload=true;    //进入方式未定(对话框未答)：答后下载结束时再进入
       			else if(bDownloading){
    				bWaitDownload=true;
    				handler.sendEmptyMessageDelayed(HANDLER_TIMER_END,20000);	            //等待视频下载20秒
    			}    			
    			else GoNextActivity();
    		}	
    		if(msg.what==HANDLER_DOWNLOAD_IMG_START){
    			DownloadAdvImg();
    		}	
    		// The video download starts only after the image finishes, so bDownloading stays true
    		// across both.
    		if(msg.what==HANDLER_DOWNLOAD_IMG_OK){
    			DownloadAdvVideo();
    		}	   	
    		if(msg.what==HANDLER_DOWNLOAD_VIDEO_OK){
    			bDownloading=false;
    			if(bWaitDownload){
    				GoNextActivity();      //下载视频成功，如果正处于等待状态，进入下一页面
    			}
    			// Cleared so a later TIMER_END does not open the next activity a second time.
    			bWaitDownload=false;
       			Log.d(TAG,"download video ok!");
    		}
    		if(msg.what==HANDLER_TIMER_END){
    			if(bWaitDownload)GoNextActivity();
    		}
    	}
    };
    
    private View.OnClickListener imageOnclickListener=new View.OnClickListener(){
    	public void onClick(View view){
    		GoNextActivity();     //点击图片进入下一页面
    	}
    };
	@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			
			Log.d(TAG,"version------");              //打印版本内容
			Log.d(TAG,Global.getVersion(this));      //打印版本内容
			
			// Must be true before any thread starts, because the handler drops every message while
			// it is false.
			bRun=true;
			bWaitDownload=false;
			onclick=false;
		    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,Activity.MODE_PRIVATE);
		    bFirstIn=sharedPreferences.getBoolean("isFirstIn", true); //判断当前程序是否第一次运行
		    
		    if(bFirstIn){
		    	Intent intent=new Intent();
				intent.setClass(MainActivity.this, GuideActivity.class);
				startActivity(intent);  //进入引导页面
				// Init does not run on first launch, and finishing keeps this screen off the back
				// stack.
				finish();
		    	}
		    else Init();
		}
	protected void onDestroy(){
		// Codes 256 to 265 cover all seven codes above; replies arriving later are still dropped
		// by the bRun check.
		for(int i=HANDLER_DOWNLOAD_IMG_START;i<HANDLER_DOWNLOAD_IMG_START+10;i++)
			handler.removeMessages(i);             //删除未完的消息
		bRun=false;
		super.onDestroy();
	}
	
     private void Init(){
       	// With DEBUG false the stub branch never runs.
       	boolean DEBUG=false;
       	if(DEBUG){   //测试桩
			bDownloading=true;
			mWifiWay=1;
			handler.sendEmptyMessageDelayed(HANDLER_DOWNLOAD_IMG_START,200);
			handler.sendEmptyMessageDelayed(HANDLER_TIMER_NEXTACTIVITY,3000);
		}
       	else{ //正常程序		
			/*获取路由器环境*/
			String urlStr=getString(R.string.router)+"/mobile/router.xml";
			HttpGetThread httpGetRouterXml=new HttpGetThread(handler,HANDLER_HTTP_GET_ROUTER_XML,urlStr);//读取路由器XML线程
			httpGetRouterXml.start();          //启动httpGetRouterXml线程
			Log.d(TAG,"获取路由器xml设置文件...");
       	}
  	}
     private int GetRouterXml(String httpStr){
    	 // The returned way feeds only isWify; in the NETERROR case mWifiWay stays 0 until
    	 // CheckNetwork or the dialog decides it.
    	 int way=Global.WIFI_WAY_BOOT;                                          //进入程序第一个界面(引导，多媒体广告界面)的方式
 		 Log.d(TAG,"路由器环境:"+httpStr);
 		 mRouterXmlStr=httpStr;
 		 if(!mRouterXmlStr.contains("NETERROR")){
 			 way=Global.WIFI_WAY_ZGWIFI;
 			bDownloading=true;
 			mWifiWay=way;
 			// A missing or non-numeric popup/video attribute counts as 0, the video ad.
 			mVideoState=(int)Global.StrToFloat(Global.GetXmlAttribute(mRouterXmlStr,"popup","video"));
 			// Image download after 200 ms, plus the 5-second timer that ends the splash screen.
 			handler.sendEmptyMessageDelayed(HANDLER_DOWNLOAD_IMG_START,200);
 			handler.sendEmptyMessageDelayed(HANDLER_TIMER_NEXTACTIVITY,5000);
 			Log.d(TAG,"zgwifi路由器连接正常!");
 		 }else{
 			 way=Global.WIFI_WAY_PRIVATE;    
 			String urlStr=getString(R.string.websit)+"/check_network.php";
 			HttpGetThread httpCheckNetwork=new HttpGetThread(handler,HANDLER_HTTP_CHECK_NETWORK,urlStr);//判断是否外网连接线程
 			httpCheckNetwork.start();  
 		 }
  	     return way;
 	  }
     
     private void CheckNetwork(String httpStr){
    	 // Any reply without network=ok, including an error text, leads to the dialog.
    	 if(httpStr.contains("network=ok")){
    		 NoZGWifi(Global.WIFI_WAY_PRIVATE);        //通过外网方式进入
    		 Log.d(TAG,"外网连接正常!");
    	 }
    	 else ConnectWifiDlg();
     }
     
     /**
      * Until the user answers, mWifiWay stays 0, so an expired display timer only sets
      * bWaitDownload.
      */
     private void ConnectWifiDlg(){
    	 
				AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("请打开WIFI并连接至zgwifi，或者通过其他方式联网");
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						NoZGWifi(Global.WIFI_WAY_OFF);   //取消或者点击确定，都是通过非路由器wifi方式进入
						}});
				setPositiveButton(builder);
				AlertDialog Dlg= builder.create();					
				Dlg.show();     				
	     
      }
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NoZGWifi(Global.WIFI_WAY_OFF);     //通过非路由器wifi方式进入
				}
				});
	}
    /**
     * The way is set before the download starts; the image download then leads to VIDEO_OK and, if
     * the timer already fired, to GoNextActivity.
     */
    private void NoZGWifi(int way){   //通过非路由器wifi方式进入应用
		mWifiWay=way;
		bDownloading=true;
		handler.sendEmptyMessageDelayed(HANDLER_DOWNLOAD_IMG_START,200);
		}
      
	private void LoadBitmap(){
    	Log.i("log", "isWify:"+isWify);
		image1 = (ImageView) findViewById(R.id.imageView_main);
		image1.setOnClickListener(imageOnclickListener);
		 if(isWify==Global.WIFI_WAY_ZGWIFI){   //判断已连接wifi
			advpath = getFilesDir().getPath() + "/" + advImgFilename;
			File file = new File(getFilesDir().getPath(),advImgFilename);
			// The file's full length sizes the buffer for a single read.
			int len = (int) file.length();        		
			 if (file.exists() && file.length() > 0) {
					try {      
						FileInputStream fin = new FileInputStream(file);      
						byte[] buffer = new byte[len];      
						fin.read(buffer);             
						Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);            
						image1.setImageBitmap(bm);
						fin.close();          
						}catch(Exception e){          
							e.printStackTrace();      
						}  
				 }else{
					image1.setImageResource(R.drawable.index);
				} 
		}if(isWify==Global.WIFI_WAY_PRIVATE){
			// DownloadAdvImg has not run yet on this path, so the URL comes from the advImage
			// entry saved by an earlier launch.
			String url=Global.SharedPreGetString(this, "advImage",urlStr);//获取网络图种的随机图片的地址
			Log.i("log", url+"111");
			Picasso.with(this).load(url).into(image1);
			// Router entry schedules its timer in GetRouterXml; this one covers the external path.
			handler.sendEmptyMessageDelayed(HANDLER_TIMER_NEXTACTIVITY,5000);
		}
	}
	private void GoNextActivity(){       //进入下一页面
	   // finish runs even when bRun is false, so a late call still closes this screen.
	   if(bRun){
			Intent intent=new Intent();
		if(mWifiWay==Global.WIFI_WAY_ZGWIFI){	
			// The router is notified over HTTP with code 0, which the handler has no branch for,
			// so its reply is ignored.
			if(mVideoState==1){               //非视频广告，直接进入首页
				String urlStr=getString(R.string.router)+"/mobile/open90fO2n0z6M8c2B1V7a.php";
				HttpGetThread httpGetThread=new HttpGetThread(handler,0,urlStr);//进入应用，通知路由器线程
				httpGetThread.start();               //启动httpGetThread线程
				intent.setClass(this, IndexActivity.class);  
				intent.putExtra("WIFI_WAY",mWifiWay);        //进入应用方式mWifiWay        并进入首页
				intent.putExtra("ZGWIFI_STATE", Global.WIFI_ZGWIFI_OPEN);      //路由器状态(无差错)
				intent.putExtra("WIFI_SITE", Global.SiteNameToInt(Global.GetXmlAttribute(mRouterXmlStr,"site","name")));     //路由器所在站点
				intent.putExtra("ROUTER_XML", mRouterXmlStr);        //路由器xml内容
				}
			else intent.setClass(this, AdvActivity.class);   //视频广告页面
			}
		if(mWifiWay==Global.WIFI_WAY_PRIVATE||mWifiWay==Global.WIFI_WAY_OFF){
			intent.setClass(this,IndexActivity.class);     //mWifiWay==3在后台服务中处理
			intent.putExtra("WIFI_WAY",mWifiWay);
			}
		startActivity(intent);
	   }
   	   finish();   //销毁MainActivity
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void DownloadAdvImg(){
		/*随机下载广告图片*/
		urlStr=getString(R.string.router);   
		// External entry fetches from the website, every other way from the router.
		if(mWifiWay==Global.WIFI_WAY_PRIVATE)urlStr=getString(R.string.websit);  
		urlStr+="/mobile/adv_img/";		
		String keyName="adv_image_num";
		// rand is 1 to 6 and is passed as the fallback for the stored count. Example: stored 4
		// gives 4%6+1 = 5.jpg and saves 5, so the next launch loads 6.jpg, then 1.jpg.
		long rand=(long)(Math.random()*6+1);
		long num=Global.SharedPreGetLong(this,keyName,rand);
		urlStr+=String.valueOf(num%6+1);
        urlStr+=".jpg";
        num+=1;   //累加后，保存该值
        Global.SharedPrePutLong(this,keyName,num);
		Log.d(TAG,"adv image:"+urlStr);
		Global.SharedPreGetString(this, "advImage",urlStr);//获取网络图种的随机图片的地址
		// Saved so a later external-path launch can show this picture through Picasso in
		// LoadBitmap.
		Global.SharedPrePutString(this, "advImage",urlStr);
		HttpDownloadToFile httpDowloadImg=new HttpDownloadToFile(this,handler,HANDLER_DOWNLOAD_IMG_OK,urlStr,advImgFilename);//下载到本地广告图片
		httpDowloadImg.start();           //启动httpDowloadImg线程		
	}
	
	private void DownloadAdvVideo(){
		// Every other case reports VIDEO_OK at once, so the wait logic still completes.
		if(mWifiWay==Global.WIFI_WAY_ZGWIFI&&mVideoState!=1){          //视频广告
			int video_num=6;
			String urlStr=getString(R.string.router);
			urlStr+="/mobile/adv_video/";
			String keyName="adv_video_num";
			// Same six-file rotation as the image, under its own key.
			long rand=(long)(Math.random()*video_num+1);
			long num=Global.SharedPreGetLong(this,keyName,rand);
		        urlStr+=String.valueOf(num%video_num+1);
		        urlStr+=".mp4";
		        num+=1;   //累加后，保存该值
		        Global.SharedPrePutLong(this,keyName,num);
			Log.d(TAG,"adv video:"+urlStr);
			HttpDownloadToFile httpDownloadThread=new HttpDownloadToFile(this,handler,HANDLER_DOWNLOAD_VIDEO_OK,urlStr,Global.mAdvVideoFileName);//下载视频
			httpDownloadThread.start();           //启动httpDownloadThread线程		
		}
		else handler.sendEmptyMessage(HANDLER_DOWNLOAD_VIDEO_OK);   //不下载视频，下载已结束
		
    }   
		
}
