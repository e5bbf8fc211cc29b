/*
 * Index pager that shows its views exactly as the base adapter does.
 */
package com.dralera.zgwifi;

import android.content.Context;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter_Index extends ViewPagerAdapter_Adv {
	public ViewPagerAdapter_Index(List<View> views, Context context) {
		super(views);
	}
}
