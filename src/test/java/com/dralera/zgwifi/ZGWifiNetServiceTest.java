/*
 * Runs ZGWifiNetService under Robolectric, with the Servers rule answering for the router on 8081
 * and the website on 8082. Each test starts the service for a site through start. It then either
 * lets the service's timers and HTTP calls run, waiting with until and settle, or feeds crafted
 * messages straight to its handler to reach one branch. The checks cover flow and time counts
 * stored in shared preferences, calls to close.php past a limit, counting of network errors, push
 * notifications, and the alarm that restarts the service.
 */
package com.dralera.zgwifi;

import static com.dralera.zgwifi.Servers.settle;
import static com.dralera.zgwifi.Servers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ZGWifiNetServiceTest {
	@Rule public Servers servers = new Servers();
	final Context app = RuntimeEnvironment.getApplication();
	ServiceController<ZGWifiNetService> controller;

	ZGWifiNetService start(int site) {
		Intent intent = new Intent(app, ZGWifiNetService.class).putExtra("WIFI_SITE", site);
		// The controller is kept so a test can destroy the service later; startCommand(0, 1)
		// passes no flags and start id 1.
		return (controller = Robolectric.buildService(ZGWifiNetService.class, intent).create().startCommand(0, 1)).get();
	}

	/**
	 * Builds a message like a reply the service's handler receives, with its text under the Bundle
	 * key "data".
	 */
	static Message reply(int what, String data) {
		Message msg = Message.obtain(null, what);
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		msg.setData(bundle);
		return msg;
	}

	@Test
	public void onABusStoresTheFlowUsedAndClosesPastTheLimit() throws Exception {
		// A flow_all of 10 puts the 12000000 reported by get_flow.php past the limit, so the
		// service goes on to call close.php.
		Global.SharedPrePutLong(app, "flow_all", 10);
		servers.router("/mobile/get_flow.php", "FILTER=12000000").router("/mobile/close.php", "OK");
		start(Global.WIFI_SITE_BUS);
		until(() -> servers.asked("close.php"));
		assertEquals(12_000_000, Global.SharedPreGetLong(app, "flow_num", 0));
		assertTrue(servers.asked("8081 /mobile/close.php"));
	}

	@Test
	public void theFourthNetworkErrorInARowStopsPolling() {
		ZGWifiNetService service = start(Global.WIFI_SITE_BUS);
		// Three errors, then a good reply, then three more errors: the good reply must reset the
		// count, so the timer still accepts a task afterwards.
		for (int i = 0; i < 3; i++) service.handler.handleMessage(reply(ZGWifiNetService.HANDLER_HTTP_GET_FLOW_RE, "NETERROR"));
		service.handler.handleMessage(reply(ZGWifiNetService.HANDLER_HTTP_GET_FLOW_RE, "FILTER=1"));
		for (int i = 0; i < 3; i++) service.handler.handleMessage(reply(ZGWifiNetService.HANDLER_HTTP_GET_FLOW_RE, "NETERROR"));
		// An empty task, used only to probe whether the timer has been cancelled.
		TimerTask none = new TimerTask() { public void run() {} };
		service.mTimerGetFlow.schedule(none, 60_000);
		service.handler.handleMessage(reply(ZGWifiNetService.HANDLER_HTTP_GET_FLOW_RE, "NETERROR"));
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so this shows that
		// the fourth error in a row cancelled the flow timer.
		assertThrows(IllegalStateException.class, () -> service.mTimerGetFlow.schedule(none, 60_000));
	}

	@Test
	public void atAStationClosesAfterSixtyMinutes() throws Exception {
		servers.router("/mobile/close.php", "OK");
		ZGWifiNetService service = start(Global.WIFI_SITE_STATION);
		// Each HANDLER_GET_TIME message adds one to time_num; 60 of them do not yet reach the
		// close.
		for (int i = 0; i < 60; i++) service.handler.handleMessage(Message.obtain(null, ZGWifiNetService.HANDLER_GET_TIME));
		assertEquals(60, Global.SharedPreGetLong(app, "time_num", 0));
		// The 61st message passes the limit and leads to a close.php request on the router.
		service.handler.handleMessage(Message.obtain(null, ZGWifiNetService.HANDLER_GET_TIME));
		until(() -> servers.asked("close.php"));
		assertTrue(servers.asked("8081 /mobile/close.php"));
	}

	@Test
	public void aPushedTitleBecomesANotificationAndNoMessageDoesNot() throws Exception {
		Global.SharedPrePutString(app, "mac", "M1");
		// msg_null is the reply for no waiting message, so no notification may appear.
		servers.website("/get_push_title.php", "msg_null");
		ZGWifiNetService service = start(0);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		service.handler.sendEmptyMessage(ZGWifiNetService.HANDLER_GET_PUSH_MSG);
		until(() -> servers.asked("get_push_title.php?mac=M1"));
		// until returns as soon as the request arrives, possibly before its reply is handled;
		// settle lets that reply run so the empty check means something.
		settle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// A reply without the id, tab, title form also makes no notification.
		service.handler.handleMessage(reply(ZGWifiNetService.HANDLER_PUSH_NOTIFI, "busy"));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// The reply is id 7 and a title, separated by a tab: the title becomes the notification
		// text, and the id goes into the get_push_msg.php link.
		servers.website("/get_push_title.php", "7\t新优惠");
		service.handler.sendEmptyMessage(ZGWifiNetService.HANDLER_GET_PUSH_MSG);
		until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("新消息", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("新优惠", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("http://127.0.0.1:8082/get_push_msg.php?id=7", shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void restartsItselfByAlarmAfterDestroy() {
		ZGWifiNetService service = start(Global.WIFI_SITE_BUS);
		controller.destroy();
		// After destroy, both timers must be cancelled, so scheduling on either one throws.
		for (java.util.Timer ended : new java.util.Timer[] {service.mTimerPush, service.mTimerGetFlow})
			assertThrows(IllegalStateException.class, () -> ended.schedule(new TimerTask() { public void run() {} }, 60_000));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent holds the restart intent, which carries WIFI_WAY 3, as the
		// boot broadcast's intent does.
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ZGWifiNetService.class.getName(), restart.getComponent().getClassName());
		assertEquals(3, restart.getIntExtra("WIFI_WAY", 0));
	}
}
