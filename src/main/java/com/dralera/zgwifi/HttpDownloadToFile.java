/*
 * Downloads a URL on its own thread into a file in the app's private files directory, then posts
 * an empty message to a Handler. The message goes out whether or not the download succeeded, so
 * the receiver has to check the file itself; an I/O error after the file is opened removes the
 * partial file.
 */
package com.dralera.zgwifi;

import android.content.Context;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloadToFile extends Thread {	
	private Context mContext;
	private Handler mHandler;
	private int mMsgId;
	private String mUrl;
	private String mFilename;
	
	//--HttpDownloadToFile-----------------------------------------------------------------------------------------------------------------------------
	public HttpDownloadToFile(Context mContext,Handler mHandler,int mMsgId,String mUrl,String mFilename) {
		this.mContext=mContext;
		this.mHandler=mHandler;
		this.mMsgId=mMsgId;
		this.mUrl=mUrl;
		this.mFilename=mFilename;
		}
	//--HttpDownloadToFile-----------------------------------------------------------------------------------------------------------------------------
	public HttpDownloadToFile(Context mContext,Handler mHandler,String mUrl,String mFilename) {
		this.mContext=mContext;
		this.mHandler=mHandler;
		this.mUrl=mUrl;
		this.mFilename=mFilename;
		}
		
	@Override
	public void run() {
		// 下载到文件
		InputStream is = null;
		FileOutputStream fs = null;
		try {   	
    		URL url = new URL(mUrl);
    		URLConnection con = url.openConnection();
    		// 3 s to connect and 15 s per read; a timeout raises an IOException handled below.
    		con.setConnectTimeout(3*1000);  //连接超时单位毫秒  
    		con.setReadTimeout(15*1000);    //读取超时单位毫秒 
    		is = con.getInputStream();
    		fs= mContext.openFileOutput(mFilename, Context.MODE_WORLD_READABLE);
    		// Reads in 256 KiB chunks and writes only the len bytes actually read.
    		byte[] bs = new byte[1024*256]; 
    		int len;
    		while ((len = is.read(bs)) != -1) {
    			fs.write(bs, 0, len);
    		}
    		fs.flush();  
    		fs.close();  
    		} catch (IOException e) {  
    				e.printStackTrace();  
    				if (fs != null) mContext.deleteFile(mFilename);   //下载中断：不留下不完整的文件
    		} finally {
    			try {
    				if (is != null) is.close();
    				if (fs != null) fs.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}

		// 发送消息（数据）到Handler
		if (mHandler!=null){
			mHandler.sendEmptyMessage(mMsgId);
		}
	}	
}
