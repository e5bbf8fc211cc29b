/*
 * Guide pager that reuses the list adapter and arms the last page: a click on its iv_guide4 view
 * writes false under the given key in the named private preferences, starts MainActivity and
 * finishes the host activity.
 */
package com.dralera.zgwifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter_Guide extends ViewPagerAdapter_Adv {
	Activity mActivity;
	String mPreferencesName;
	String mKey;

	public ViewPagerAdapter_Guide(List<View> views, Activity activity, String preferencesName, String key) {
		super(views);
		mActivity = activity;
		mPreferencesName = preferencesName;
		mKey = key;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object page = super.instantiateItem(container, position);
		// Only the last position is armed; the listener is set again each time the pager
		// re-creates that page, replacing the earlier one.
		if (position == views.size() - 1) {   //最后一页：点击进入应用
			views.get(position).findViewById(R.id.iv_guide4).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = mActivity.getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE).edit();
					editor.putBoolean(mKey, false);   //不再是第一次进入
					editor.commit();
					mActivity.startActivity(new Intent(mActivity, MainActivity.class));
					mActivity.finish();
				}
			});
		}
		return page;
	}
}
