/*
 * Static helpers used across the app: integer constants for connection mode, site and hotspot
 * state, converters for dates and numbers, readers for XML attributes and key=value reply strings,
 * and wrappers over one private SharedPreferences file named by PREFERENCES_NAME. Several
 * converters catch their failures and return a fallback ("", null or 0); the key=value readers do
 * not and can throw on malformed input. isNetworkConnected reports whether the device has an
 * active connection, while CheckNetworkOK only inspects a server reply for "network=ok". ApkUri
 * builds the install URI suited to the running Android version.
 */
package com.dralera.zgwifi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Global {
	//---大厅函数-----------------------------------------------------------------------------------------------------------------
	
	static final String TAG="---Global----------";
	/**
	 * Every preference helper here opens this file in private mode; GuideActivity passes the same
	 * name to its adapter.
	 */
	public static final String PREFERENCES_NAME = "zgwifi";

	// 上网方式 
	public static final int WIFI_WAY_ZGWIFI=1;
	public static final int WIFI_WAY_PRIVATE=2;
	public static final int WIFI_WAY_BOOT=3;

	public static final int WIFI_WAY_OFF=9;
	
	//上网站点-------------------  	
	public static final int WIFI_SITE_BUS=1;
	public static final int WIFI_SITE_TEA=2;
	public static final int WIFI_SITE_STATION=3;
	public static final int WIFI_SITE_OTHER=9;
	

	// ZGWIFI 热点
	public static final int WIFI_ZGWIFI_OPEN=1;
	public static final int WIFI_ZGWIFI_CLOSE=2;

	//-读取版本号------------------------------------------
	public static String getVersion(Context context){
		// Returns the package's versionName, not its numeric version code, and "0" when the lookup
		// throws.
		String versionCode="0";
		//获取包管理器
		try{
			PackageManager pm = context.getPackageManager(); 
	    //返回在一个包上所有被检索到的信息。
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode =info.versionName;
		}catch(Exception e){}
		return versionCode;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// SITE: string to int   
	public static int SiteNameToInt(String SiteName){
		// Exact, case-sensitive match; any other name gives WIFI_SITE_OTHER, and a null name
		// throws NullPointerException.
		int site=WIFI_SITE_OTHER;
		if (SiteName.equals("bus"))
			site=Global.WIFI_SITE_BUS;
		if (SiteName.equals("station"))
			site=Global.WIFI_SITE_STATION;
		if (SiteName.equals("tea"))
			site=Global.WIFI_SITE_TEA;
		return site;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// 从XML取出属性
	public static String GetXmlAttribute(String xml_str,String NodeName,String AttrName) {
		String str="";
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时忽略
			}
			DocumentBuilder builder = factory.newDocumentBuilder(); 
			Document doc = builder.parse(new InputSource(new StringReader(xml_str)));
			Element root = doc.getDocumentElement(); 
			// Searches elements below the root in document order, not the root itself, and reads
			// only the first match; no match, a missing attribute or a parse error all give "".
			NodeList items=root.getElementsByTagName(NodeName);
			if(items.getLength()>0){
				Element  siteNode = (Element) items.item(0);
				str= siteNode.getAttribute(AttrName);
			}
		}catch (Exception e){
			e.printStackTrace();
			Log.d(TAG,"get xml error");
		}
		return str;
	} 
	// ----------------------------------------------------------------------------------------------------------------
	// DateToStr: 将Date型日期转成String 
	public static String DateToStr(Date date) {
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; HH
		// is the 24-hour clock and the default time zone applies.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str = format.format(date);
		
		return str;
    }
	// ----------------------------------------------------------------------------------------------------------------
	// StrToDate: 将String型日期转成Date
	public static Date StrToDate(String str) { 
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
		  // Text that does not fit the pattern returns null, so callers must check before using
		  // the date.
		  date = format.parse(str);
		} catch (ParseException e) {
		  e.printStackTrace();
		}
		return date;
    }

	// ----------------------------------------------------------------------------------------------------------------
	// StrToFloat: 将String型转成float
	public static float StrToFloat(String str){
		
		float result=0;
		try{
			  // Null or non-numeric text yields 0, which cannot be told apart from a real "0".
			  result=Float.parseFloat(str);
			}catch(Exception e){
			  
			}
		return result;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
		// GetResultInt:   取右边的整型数
		public static int GetResultInt(String result,String findKey,String separator) {
			
			int IntData=-9999;
			// Example: result "a=1&b=22&c=3", findKey "b", separator "&": the slice starts at
			// "b=22&c=3", splitting by "&" keeps "b=22" and the part after "=" gives 22. An absent
			// key returns -9999; separator is a regular expression, and a value that is not an
			// integer throws.
			int i1=result.indexOf(findKey+"=");
			if(i1!=-1){
				String ieStr=result.substring(i1);           	
				String[] checkData = ieStr.split(separator);
				IntData=Integer.parseInt(checkData[0].split("=")[1]);
			}					
			return 	IntData;	
		}

		// ----------------------------------------------------------------------------------------------------------------
		// GetResultStr:   取右边的字符串
		public static String GetResultStr(String result,String findKey,String separator) {
			
			String Str="";
			// Same slicing as GetResultInt but returns the text; an absent key gives "", while
			// "key=" with nothing after it throws ArrayIndexOutOfBoundsException.
			int i1=result.indexOf(findKey+"=");
			if(i1!=-1){
				String ieStr=result.substring(i1);           	
				String[] checkData = ieStr.split(separator);
				Str=checkData[0].split("=")[1];
			}					
			return Str;	
		}
	
		// ----------------------------------------------------------------------------------------------------------------
		//SharedPreferences.long 读写
		public static long SharedPreGetLong(Context context,String key,long def) {		
			
			SharedPreferences sharedPreferences;
			sharedPreferences = context.getSharedPreferences(Global.PREFERENCES_NAME, Context.MODE_PRIVATE);
			// Returns def when the key has never been stored.
			return	 sharedPreferences.getLong(key, def);	
			
		}
		
		public static void SharedPrePutLong(Context context,String key,long value) {		
			
			SharedPreferences sharedPreferences;
			sharedPreferences = context.getSharedPreferences(Global.PREFERENCES_NAME, Context.MODE_PRIVATE);	
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(key, value);
			// commit writes to disk synchronously, so the value is persisted once this call
			// returns.
			editor.commit();
			
		}
		
		// ----------------------------------------------------------------------------------------------------------------
		//SharedPreferences.string 读写
		public static String SharedPreGetString(Context context,String key,String def) {		
			
			SharedPreferences sharedPreferences;
			sharedPreferences = context.getSharedPreferences(Global.PREFERENCES_NAME, Context.MODE_PRIVATE);
			return	 sharedPreferences.getString(key, def);	
			
		}
		
		public static void SharedPrePutString(Context context,String key,String value) {		
			
			SharedPreferences sharedPreferences;
			sharedPreferences = context.getSharedPreferences(Global.PREFERENCES_NAME, Context.MODE_PRIVATE);	
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, value);
			editor.commit();
			
		}
	
		// ----------------------------------------------------------------------------------------------------------------
		//CheckNetworkOK:  取网络状态 
		public static Boolean CheckNetworkOK(String httpStr) {
			
			Boolean network=false;		
			// Plain case-sensitive substring test on the raw reply.
			if (httpStr.contains("network=ok")) {
				network=true;
			}
			return network;	
		}	

		// ----------------------------------------------------------------------------------------------------------------
		public static boolean isNetworkConnected(Context context) { 
		        // A null context or no active network gives false; otherwise the active network's
		        // isAvailable decides. No server is contacted.
		        if (context != null) { 
		            ConnectivityManager mConnectivityManager = (ConnectivityManager) context 
		                    .getSystemService(Context.CONNECTIVITY_SERVICE); 
		            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo(); 
		            if (mNetworkInfo != null) { 
		            	
		            	Log.i("log", "网络连接正常=="+context);
		                return mNetworkInfo.isAvailable(); 
		            } 
		        } 
		        
		        Log.i("log", "连接网络失败=="+context);
		    
		        return false; 
		} 
	
	// ----------------------------------------------------------------------------------------------------------------
	
	// --------------------------------------------------------------------------------------------------------------------------
	//ApkUri: 交给安装器的apk地址；7.0起安装器读不到私有目录的file://，改由FileProvider授权读取
	public static Uri ApkUri(Context context, Intent intent, File apk) {
		// Below API 24 a plain file URI is used; from 24 a content URI is built and the intent
		// grants the installer read access to it. The authority must match a FileProvider declared
		// in the app manifest.
		if (Build.VERSION.SDK_INT < 24)
			return Uri.fromFile(apk);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return FileProvider.getUriForFile(context, "com.dralera.zgwifi.fileprovider", apk);
	}

	// --------------------------------------------------------------------------------------------------------------------------
	//全局文件名
	public static final String mAdvVideoFileName="adv.mp4";

}
