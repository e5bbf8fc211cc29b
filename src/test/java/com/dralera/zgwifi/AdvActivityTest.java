/*
 * Drives AdvActivity past its video: each test serves a router.xml with a chosen versionmin, ends
 * the video by hand and checks the outcome, along with the flow counters left in preferences. The
 * outcome is IndexActivity in state 1 or 2 with a toast, an upgrade dialog, a wait dialog or a
 * clock error.
 */
package com.dralera.zgwifi;

import static com.dralera.zgwifi.Servers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.VideoView;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvActivityTest {
	/**
	 * The %s is the versionmin android value; the tests pass 1.0 to go on and 2.0 to be refused as
	 * too old.
	 */
	static final String ROUTER_XML = "<router><site name=\"bus\" title=\"一路\"/><popup video=\"0\"/><versionmin android=\"%s\"/></router>";
	@Rule public Servers servers = new Servers();
	final Context app = RuntimeEnvironment.getApplication();
	AdvActivity adv;

	// Plays the video ad to its end, then waits for the next activity or a dialog.
	void videoEnds(String versionMin) throws InterruptedException {
		servers.router("/mobile/router.xml", String.format(ROUTER_XML, versionMin));
		adv = Robolectric.setupActivity(AdvActivity.class);
		// Nothing plays under Robolectric, so the completion listener is called directly to stand
		// for the video's end.
		shadowOf((VideoView) adv.findViewById(R.id.adv_videoView)).getOnCompletionListener().onCompletion(null);
		// The result follows a router request, so the helper polls until an activity start or a
		// dialog shows.
		until(() -> shadowOf(adv).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
	}

	@Test
	public void gettingFlowResetsTheCountersAndOpensIndex() throws Exception {
		Global.SharedPrePutLong(app, "flow_num", 123);
		for (int i = 1; i <= 3; i++) servers.router("/mobile/adv_img/flip" + i + ".jpg", "flip");
		servers.router("/mobile/open90fO2n0z6M8c2B1V7a.php", "ERROR=0");
		videoEnds("1.0");
		Intent index = shadowOf(adv).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
		assertEquals(1, index.getIntExtra("ZGWIFI_STATE", 0));
		assertEquals(Global.WIFI_SITE_BUS, index.getIntExtra("WIFI_SITE", 0));
		assertEquals("获取流量成功！地点：一路", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Global.SharedPreGetLong(app, "flow_num", -1));
		// get_flow_time must be restamped with the current time, within 5 seconds of this check.
		assertTrue(new Date().getTime() - Global.StrToDate(Global.SharedPreGetString(app, "get_flow_time", "")).getTime() < 5000);
		ViewPager flips = (ViewPager) adv.findViewById(R.id.adv_viewpager);
		until(() -> flips.getAdapter() != null);
		assertEquals(3, flips.getAdapter().getCount());
	}

	@Test
	public void refusedFlowOpensIndexInStateTwo() throws Exception {
		// A router answer of ERROR=1 is expected to open the index in state 2 with the failure
		// toast.
		servers.router("/mobile/open90fO2n0z6M8c2B1V7a.php", "ERROR=1");
		videoEnds("1.0");
		assertEquals(2, shadowOf(adv).getNextStartedActivity().getIntExtra("ZGWIFI_STATE", 0));
		assertEquals("获取流量失败,你只能访问本地资源！", ShadowToast.getTextOfLatestToast());
		ViewPager flips = (ViewPager) adv.findViewById(R.id.adv_viewpager);
		until(() -> flips.getAdapter() != null);   // though no flip image could be had
		assertEquals(3, flips.getAdapter().getCount());
	}

	@Test
	public void tooOldVersionOffersTheRoutersApk() throws Exception {
		// The router serves the apk; after the positive button the app must fetch it from port
		// 8081 and offer it to the package installer through its file provider URI.
		servers.router("/mobile/zgwifi.apk", "apk");
		videoEnds("2.0");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您的软件版本过低", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(adv).peekNextStartedActivity() != null);
		Intent install = shadowOf(adv).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content://com.dralera.zgwifi.fileprovider/files/zgwifi.apk", install.getDataString());
		assertTrue(servers.asked("8081 /mobile/zgwifi.apk"));
	}

	@Test
	public void flowUsedUpWithinHalfAnHourAsksToWait() throws Exception {
		Global.SharedPrePutLong(app, "flow_all", 10);
		Global.SharedPrePutLong(app, "flow_num", 10_000_001);
		// Flow is used up (flow_num far above flow_all) and the last get was 10 min 1 s ago; 30
		// min minus that leaves 19 min 59 s, shown as 20 minutes.
		Global.SharedPrePutString(app, "get_flow_time", Global.DateToStr(new Date(new Date().getTime() - 10 * 60_000 - 1000)));
		videoEnds("1.0");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请20分钟后再获取流量", shadowOf(dialog).getMessage().toString());
		// Cancelling the wait dialog still opens the index, in state 2.
		dialog.cancel();
		until(() -> shadowOf(adv).peekNextStartedActivity() != null);
		assertEquals(2, shadowOf(adv).getNextStartedActivity().getIntExtra("ZGWIFI_STATE", 0));
	}

	@Test
	public void clockBeforeTheLastGetIsAnError() throws Exception {
		// A stored get time far in the future means the clock reads earlier than the last get,
		// which must raise the date-time error dialog.
		Global.SharedPrePutString(app, "get_flow_time", "2999-01-01 00:00:00");
		videoEnds("1.0");
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("时间日期出错"));
	}
}
