/*
 * Fetches a URL as text on a background thread and hands it to a Handler as a Message whose what
 * is the given id and whose Bundle holds the body under "data". Lines are joined without their
 * line breaks, and any I/O failure, a timeout included, replaces the body with "NETERROR", the
 * marker CompanyActivity checks for.
 */
package com.dralera.zgwifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpGetThread extends Thread {	
	private Handler mHandler;
	private int mMsgId;
	private String mUrl;
	final String TAG="---HttpGetThread----------";
	//--HttpGetThread-----------------------------------------------------------------------------------------------------------------------------
	public HttpGetThread(int mMsgId,String mUrl) {
		this.mMsgId=mMsgId;
		this.mUrl=mUrl;
	}
	
	//--HttpGetThread-----------------------------------------------------------------------------------------------------------------------------
	public HttpGetThread(Handler mHandler,int mMsgId,String mUrl) {
				
		this.mHandler=mHandler;
		this.mMsgId=mMsgId;
		this.mUrl=mUrl;
	}
		
	//--run-----------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void run() {
		// 网络数据
		String result="";
		BufferedReader buffer_reader = null;
	    try {   	
			URL url=new URL(mUrl);
			URLConnection conn=url.openConnection (); 
			
			conn.setRequestProperty("accept","*/*"); 
			conn.setRequestProperty("connection","Keep-Alive");
			conn.setRequestProperty("user-agent","Mozilla/4.0 (compatible;MSIE 6.0;Windows NT 5.1;SV1)");
			// 3 s to connect and 8 s per read before an IOException ends the fetch with
			// "NETERROR".
			conn.setConnectTimeout(3000);

			conn.setReadTimeout(8000);
			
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
	   
	    //发送消息（请求网络数据）到Handler
	 
		Message msg= new Message();       
		Bundle data=new Bundle();  
		msg.what=mMsgId;
			
		// An id of 0 also suppresses delivery, so callers expecting a reply must use a non-zero
		// id.
		if(mMsgId!=0 && mHandler!=null){
			data.putString("data", result);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}	
	
	
}
