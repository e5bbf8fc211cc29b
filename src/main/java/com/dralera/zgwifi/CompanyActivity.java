/*
 * Shows an advertiser's web page in a WebView, picking the page by the number in an ad image URL.
 * onCreate saves the image URL passed in the intent, cuts the number out of it, and makes sure an
 * XML option list is cached in preferences, seeding it from the bundled asset when nothing is
 * cached. With a connection it fetches a fresh list on HttpGetThread and the handler finishes the
 * work when the reply arrives; without one it parses the cached list at once. Both paths turn the
 * number into an option id and load that option's url.
 */
package com.dralera.zgwifi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.EncodingUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CompanyActivity extends Activity {
	WebView webView;
	TextView  textView;
	Map<String, String> map;
	String urlStr;
	/**
	 * Number taken from the ad image file name; it selects which option's page is shown.
	 */
	int key;
	String keyName="adv_image_url_xml";
	String xml;
	String default_xml;
	int mWifiWay;
	Boolean netWorkOK;
	final public static int HANDLER_HTTP_CHECK_NETWORK=1;
	final public static int HANDLER_HTTP_GET_ROUTER_XML=2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
			
		webView=(WebView)findViewById(R.id.webview_company);  
		WebSettings settings = webView.getSettings();  
	    settings.setJavaScriptEnabled(true);
	    webView.requestFocus();
	    webView.setWebViewClient(new WebViewClient(){
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		// Loading every link in this same WebView and returning true keeps navigation
	    		// inside the activity rather than handing it to a browser.
	    		webView.loadUrl(url);
	    		return true;
	    	}
	    });  

	    
		//--取id --
	    urlStr="http://shop.example/mobile/adv_img/1.jpg";
	    Global.SharedPreGetString(CompanyActivity.this, "advImage", urlStr);
	    urlStr=getIntent().getStringExtra("advimage");
	    if(urlStr!="")
	    	Global.SharedPrePutString(CompanyActivity.this, "advImage", urlStr);
	    // Reading back through preferences means the URL parsed below is whatever is stored under
	    // "advImage" after the update above.
	    String url=Global.SharedPreGetString(CompanyActivity.this, "advImage", urlStr);
		Log.i("log",url);			
		map = new HashMap<String, String>();
		//--分离id---
	    int i1=url.indexOf("adv_img/");
	    int i2=url.lastIndexOf(".jpg");
	    String s1=url.substring(i1+8,i2);
	    key=Integer.parseInt(s1);
	    // Seeding the cache first gives both paths below some XML to parse before any download has
	    // succeeded.
	    if (Global.SharedPreGetString(CompanyActivity.this, keyName, "").length()==0) {   //还没有缓存时用自带文件
		    default_xml = getFromAssets1("adv_image_url.xml");
			Global.SharedPrePutString(CompanyActivity.this, keyName, default_xml);
		}
	    
	 // 如果是有网络
	    if (Global.isNetworkConnected(this)) {
	    	String url1=this.getString(R.string.websit) +"/hw/adv_image_url.xml";
			new HttpGetThread(handler, HANDLER_HTTP_CHECK_NETWORK, url1).start();  
		}
	    else{
	    	// 无网络时
		    xml=Global.SharedPreGetString(CompanyActivity.this, keyName, xml);
		    Log.i("log",xml);
		    map=parseXml(xml);
		    Log.i("log",map.toString()+"1111");
		    // 设置WEB页面
		    switch(key-1)
		    {
		    case 0:
		    	webView.loadUrl(map.get("6"));
		    	break;
		    case 1:
		    	webView.loadUrl(map.get("1"));
		    	break;
		    case 2:
		    	webView.loadUrl(map.get("2"));
		    	break;
		    case 3:
		    	webView.loadUrl(map.get("3"));
		    	break;
		    case 4:
		    	webView.loadUrl(map.get("4"));
		    	break;
		    case 5:
		    	webView.loadUrl(map.get("5"));
		    	break;
		    }
	    }
	    mWifiWay=Global.WIFI_WAY_PRIVATE;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through the WebView's own history; only when none is left does it close
	    // the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {  
	    	webView.goBack();// 返回前一个页面  
	        return true;  
	    }
	    else if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	this.finish();
	    }
	    return super.onKeyDown(keyCode, event);  
	}
	
	/**
	 * Built during construction on the main thread, so replies posted by HttpGetThread are handled
	 * on the UI thread, where the WebView may be used.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){  
			if(msg.what==HANDLER_HTTP_CHECK_NETWORK){
				// This block only works out and logs whether the reply contains "network=ok"; the
				// page is chosen in the next block, which tests the same message id.
				netWorkOK=Global.CheckNetworkOK(msg.getData().getString("data"));
				Log.i("log", msg.getData().getString("data"));
				Log.i("log", netWorkOK+"111");
			}
			
			if(msg.what==HANDLER_HTTP_CHECK_NETWORK){
				xml=msg.getData().getString("data");
			    if(!xml.contains("NETERROR"))   //取不到时保留已缓存的文件
			    	Global.SharedPrePutString(CompanyActivity.this, keyName, xml);
			    // Reading back after the conditional store yields the new XML on success, or the
			    // earlier cached or bundled copy when the fetch returned "NETERROR".
			    xml=Global.SharedPreGetString(CompanyActivity.this, keyName, xml);
			    Log.i("log",xml);
			    map=parseXml(xml);
			    Log.i("log",map.toString()+"1111");
			    // 设置WEB页面
			    switch(key-1)
			    {
			    case 0:
			    	webView.loadUrl(map.get("6"));
			    	break;
			    case 1:
			    	webView.loadUrl(map.get("1"));
			    	break;
			    case 2:
			    	webView.loadUrl(map.get("2"));
			    	break;
			    case 3:
			    	webView.loadUrl(map.get("3"));
			    	break;
			    case 4:
			    	webView.loadUrl(map.get("4"));
			    	break;
			    case 5:
			    	webView.loadUrl(map.get("5"));
			    	break;
			    }
			}
		}
	};
	// 解析XML，取出 option 的 id 与 url
    private Map<String,String> parseXml(String str){  
    	Map<String,String> map = new HashMap<String,String>();   //解析出错时为空表
    	
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			try {
				// Rejects any DOCTYPE in the input; a parser lacking this feature throws here and
				// parsing goes on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时忽略
			}
			DocumentBuilder builder = factory.newDocumentBuilder(); 
			Document doc = builder.parse(new InputSource(new StringReader(str)));
			Element root = doc.getDocumentElement(); 
			NodeList items = root.getElementsByTagName("option");
			map = new HashMap<String,String>();
			for(int i=0 ; i<items.getLength() ;i++){
				Element  siteNode = (Element) items.item(i);
				String router_id = siteNode.getAttribute("id");
				String router_url = siteNode.getAttribute("url");
				// A repeated id keeps the url of its last option; a missing attribute is stored as
				// "", which is what DOM getAttribute returns.
				map.put(router_id, router_url);
			}
		}catch (Exception e){
			// Errors are swallowed, so callers get an empty map, or the entries added before a
			// failure inside the loop.
			e.printStackTrace();
		}
		return map;
	} 

	
	
  // get方法请求数据  
    public String get(final String mUrl){  
    	
	    // Blocking read that joins all lines without their line breaks and returns "NETERROR" on
	    // any IOException, the same marker HttpGetThread uses; on Android it has to run off the
	    // main thread.
	    String result="";
		BufferedReader buffer_reader = null;
	    try {   	
			URL url=new URL(mUrl);
			URLConnection conn=url.openConnection(); 
			conn.connect();
			buffer_reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));         
		    String temp="";    
		    while((temp=buffer_reader.readLine())!=null){       
		    	result+=temp;       
		    }     
		} catch (IOException e) {     
			e.printStackTrace();  
		    result="NETERROR"; 
		}  finally {
			try {
				if(buffer_reader!=null)
					buffer_reader.close();	
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
	    return result;  
	} 
    
    //读取asset目录下文件。   
    public String getFromAssets1(String fileName){    
          
         String result = ""; 
             
         try {    
        	 InputStream is = getResources().getAssets().open(fileName); 
        	 
             // The whole asset is read into one buffer sized from available(), then decoded as
             // UTF-8; any failure leaves the result as "".
             int lenght = is.available();    
             byte[]  buffer = new byte[lenght];    
             new DataInputStream(is).readFully(buffer);
             is.close();
             result = EncodingUtils.getString(buffer, "utf-8");    
         } catch (Exception e) {    
             e.printStackTrace();    
         }  
         return result;    
    }
    
  //读取asset目录下文件。
    public String getFromAssets(String fileName){ 
        // Unlike getFromAssets1, this decodes with the platform default charset and drops the line
        // breaks between lines; an error gives "" or the lines read so far.
        String Result = ""; 
            
        try {    
             InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open(fileName));    
             BufferedReader bufReader = new BufferedReader(inputReader);    
             String line = ""; 
                 
             while((line = bufReader.readLine()) != null)
            	 Result += line; 
             bufReader.close();
        } 
        catch(Exception e){    
        	e.printStackTrace();    
        }    
        return Result; 
    }


}
