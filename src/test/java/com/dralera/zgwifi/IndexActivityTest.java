/*
 * Tests the index screen. Each test starts IndexActivity with a WIFI_WAY (1 on the router, 2 off
 * it with a network, 9 as MainActivity picks without one), state 1, a site and a router XML, then
 * reads the tab titles and the play button text. Tabs come from the website's ad_android.xml or,
 * offline, from a bundled list, and the wifi="1" tab shows only in way 1.
 */
package com.dralera.zgwifi;

import static com.dralera.zgwifi.Servers.settle;
import static com.dralera.zgwifi.Servers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
	/**
	 * self decides whether a tab's links open inside it; wifi="1" marks the router-only tab.
	 */
	static final String TABS = "<sites><site title=\"首页\" url=\"http://a.example/\" self=\"1\" wifi=\"0\"/>"
			+ "<site title=\"本地\" url=\"http://127.0.0.1:8081/local.html\" self=\"1\" wifi=\"1\"/>"
			+ "<site title=\"新闻\" url=\"http://b.example/\" self=\"0\" wifi=\"0\"/></sites>";
	/**
	 * Every test gets this version and tab list; aNewerVersionOffersTheUpdate replaces the version
	 * with 9.9.
	 */
	@Rule public Servers servers = new Servers().website("/mobile/version.txt", "1.0").website("/mobile/ad_android.xml", TABS);
	final Context app = RuntimeEnvironment.getApplication();
	IndexActivity index;

	IndexActivity start(int way, int site) {
		Intent intent = new Intent().putExtra("WIFI_WAY", way).putExtra("ZGWIFI_STATE", 1).putExtra("WIFI_SITE", site)
				.putExtra("ROUTER_XML", "<router><site name=\"bus\" title=\"一路 车\"/></router>");
		return index = Robolectric.buildActivity(IndexActivity.class, intent).setup().get();
	}

	String tabs() {
		LinearLayout titles = (LinearLayout) index.findViewById(R.id.index_title_LinearLayout);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < titles.getChildCount(); i++) s.append(((TextView) titles.getChildAt(i)).getText()).append(' ');
		return s.toString().trim();
	}

	String button() {
		return ((Button) index.findViewById(R.id.index_btn_play)).getText().toString();
	}

	@Test
	public void offTheRouterShowsTheWebsitesTabsAndVisitsAndStartsTheService() throws Exception {
		// The button is expected to show pv 7 from getpv.php first and count 3 from getcount.php
		// second.
		servers.website("/hw/getpv.php", "{\"pv\":\"7\"}").website("/hw/getcount.php", "{\"count\":\"3\"}");
		start(2, 0);
		until(() -> button().startsWith("当日"));
		assertEquals("首页 新闻", tabs());
		// One WebView per shown tab is registered with the index, which releases them.
		assertEquals(2, index.mWebViewList.size());
		assertEquals("当日登录数：外网7；内网3", button());
		assertEquals(TABS, Global.SharedPreGetString(app, "title_xml", ""));
		Intent service = shadowOf(index).getNextStartedService();
		assertEquals(ZGWifiNetService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.dralera.zgwifi.ZGWIFI_NET_SERVICE", service.getAction());
	}

	@Test
	public void offlineShowsTheBundledTabs() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(9, 0);
		assertEquals("首页 新闻", tabs());
		assertEquals("请打开网络 重启APP", button());
		assertNull(shadowOf(index).getNextStartedService());
	}

	@Test
	public void onTheRouterOnABusLogsInAndShowsTheFlowUsed() throws Exception {
		// On the router the app reads device_id and mac from the router and logs in through
		// app_interface.php, whose tab-separated answer gives flow_all, visits and file_server. It
		// then calls that file server with device_id and mac.
		servers.router("/mobile/get_download_info.php", "device_id=D1&mac=M1").website("/hw/getpv.php", "{\"pv\":\"2\"}")
				.website("/app_interface.php", "flow_num=30\tvisits_num=4\tfile_server=http://127.0.0.1:8082/fs.php");
		start(1, Global.WIFI_SITE_BUS);
		assertEquals("首页 本地 新闻", tabs());
		until(() -> servers.asked("fs.php") && button().startsWith("当日"));
		assertTrue(servers.asked("/hw/test.php?site=%E4%B8%80%E8%B7%AF%20%E8%BD%A6&"));   // the router's site title
		// The second number here is visits_num 4 from app_interface.php; getcount.php is not
		// served.
		assertEquals("当日登录数：外网2；内网4", button());
		assertEquals(30, Global.SharedPreGetLong(app, "flow_all", 0));
		assertEquals("M1", Global.SharedPreGetString(app, "mac", ""));
		assertTrue(servers.asked("/fs.php?device_id=D1&mac=M1"));
		assertEquals(1, shadowOf(index).getNextStartedService().getIntExtra("WIFI_SITE", 0));

		// Worked case: flow_num 15,000,000 over 1,000,000 per M gives 15.00M, shown against
		// flow_all 30.
		Global.SharedPrePutLong(app, "flow_num", 15_000_000);
		index.handler.sendEmptyMessage(IndexActivity.HANDLER_GET_DATA_FLOW);
		until(() -> button().startsWith("已用"));
		assertEquals("已用:15.00M/30M", button());
		// At 31,000,000, past the 30M allowance, the used text gives way to the get prompt.
		Global.SharedPrePutLong(app, "flow_num", 31_000_000);
		index.handler.sendEmptyMessage(IndexActivity.HANDLER_GET_DATA_FLOW);
		until(() -> button().startsWith("获取"));
		assertEquals("获取免费WIFI", button());
	}

	@Test
	public void atAStationShowsTheMinutesUsed() throws Exception {
		// At a station the button first shows a fixed text, then time_num 12 against a 60-minute
		// limit.
		Global.SharedPrePutLong(app, "time_num", 12);
		start(1, Global.WIFI_SITE_STATION);
		assertEquals("无限流量", button());
		until(() -> button().startsWith("已用"));
		assertEquals("已用:12分钟/60分钟", button());
	}

	@Test
	public void aNewerVersionOffersTheUpdate() throws Exception {
		// 9.9 is newer than the app, so a dialog offers the update with update_alert.txt as its
		// message; the apk served is not a real package.
		servers.website("/mobile/version.txt", "9.9").website("/mobile/update_alert.txt", "修复问题").website("/mobile/zgwifi.apk", "not an apk");
		start(9, 0);
		until(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("zgwifi更新", shadowOf(dialog).getTitle().toString());
		assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
		assertTrue(servers.asked("http://version.example/mobile/version.txt"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> new File(app.getFilesDir(), "zgwifi.apk").length() > 0);
		settle();
		assertNull(shadowOf(index).getNextStartedActivity());   // not signed as this app: not installed
		assertFalse(index.isFinishing());
	}

	@Test
	public void backTwiceOrQuitCloses() {
		start(9, 0);
		// Each pass is a full down-up back press; the first shows the press-again toast and keeps
		// the activity, the second finishes it.
		for (int i = 0; i < 2; i++) {
			assertFalse(index.isFinishing());
			for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
				new KeyEvent(action, KeyEvent.KEYCODE_BACK).dispatch(index, index.getWindow().getDecorView().getKeyDispatcherState(), index);
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(index.isFinishing());
		start(9, 0).findViewById(R.id.index_btn_return).performClick();
		assertTrue(index.isFinishing());
	}
}
