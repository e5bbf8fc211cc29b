/*
 * Shows a swipeable guide whose pages are two inflated image layouts in a ViewPager, shown in list
 * order. The adapter also receives the "zgwifi" preferences name, the same value as
 * Global.PREFERENCES_NAME, and the "isFirstIn" key, along with this activity.
 */
package com.dralera.zgwifi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {  

	private ViewPager viewPager;  
	private List<View> views;  
	  
	final String PREFERENCES_NAME="zgwifi";
	
	private ViewPagerAdapter_Guide adapter_Guide;  

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
	    LayoutInflater inflater = LayoutInflater.from(this);     
	    //初始化引导图片列表  
	    views = new ArrayList<View>();     
        views.add(inflater.inflate(R.layout.imageview_guide1, null));      
        views.add(inflater.inflate(R.layout.imageview_guide4, null)); 
        //初始化Adapter  
        adapter_Guide = new ViewPagerAdapter_Guide(views, this, PREFERENCES_NAME,"isFirstIn");  
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);  
        viewPager.setAdapter(adapter_Guide);  
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	

}
