/*
 * Tests where the splash screen goes. With the guide already seen, MainActivity reads router.xml
 * from the router and downloads the next ad image or video by rotation. It then starts
 * IndexActivity (WIFI_WAY 1 on the router, 2 when only the website answers, 9 after the no-network
 * dialog), or AdvActivity when video is asked for. A cut download and a reply after destroy are
 * also covered.
 */
package com.dralera.zgwifi;

import static com.dralera.zgwifi.Servers.settle;
import static com.dralera.zgwifi.Servers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * video="1" in popup sends the splash to the index and "0" to the video ad; a page without the
	 * setting also goes to the video ad.
	 */
	static final String ROUTER_XML = "<router><site name=\"bus\" title=\"一路\"/><popup video=\"%s\"/><versionmin android=\"1.0\"/></router>";
	@Rule public Servers servers = new Servers();
	final Context app = RuntimeEnvironment.getApplication();
	MainActivity main;

	@Before
	public void notFirstRun() {
		// Without this flag MainActivity starts the guide instead, as GuideActivityTest shows.
		app.getSharedPreferences("zgwifi", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
	}

	Intent next() throws InterruptedException {
		main = Robolectric.setupActivity(MainActivity.class);
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void onTheRouterWithoutVideoTellsTheRouterAndOpensIndex() throws Exception {
		Global.SharedPrePutLong(app, "adv_image_num", 7);   // image rotation: 7 % 6 + 1
		String xml = String.format(ROUTER_XML, 1);
		// Rotation picks 2, so 2.jpg is served; it must land in adv.jpg and the counter move to 8.
		servers.router("/mobile/router.xml", xml).router("/mobile/adv_img/2.jpg", "image 2").router("/mobile/open90fO2n0z6M8c2B1V7a.php", "ERROR=0");
		Intent index = next();
		assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
		assertEquals(1, index.getIntExtra("WIFI_WAY", 0));
		assertEquals(1, index.getIntExtra("ZGWIFI_STATE", 0));
		assertEquals(Global.WIFI_SITE_BUS, index.getIntExtra("WIFI_SITE", 0));
		assertEquals(xml, index.getStringExtra("ROUTER_XML"));
		until(() -> servers.asked("open90fO2n0z6M8c2B1V7a.php"));
		// The open request must reach the router's port 8081.
		assertTrue(servers.asked("8081 /mobile/open90fO2n0z6M8c2B1V7a.php"));
		assertEquals("image 2", new String(Files.readAllBytes(new File(app.getFilesDir(), "adv.jpg").toPath())));
		assertEquals(8, Global.SharedPreGetLong(app, "adv_image_num", 0));
	}

	@Test
	public void aBrokenDownloadLeavesNoFile() throws Exception {
		// A local server sends one 4-byte chunk without the terminating chunk and closes, so the
		// body ends early.
		try (ServerSocket half = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = half.accept()) {
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nhalf\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// run() is called on this thread with no handler; a body cut short must not leave
			// adv.jpg behind.
			new HttpDownloadToFile(app, null, "http://127.0.0.1:" + half.getLocalPort() + "/", "adv.jpg").run();
		}
		assertFalse(new File(app.getFilesDir(), "adv.jpg").exists());
	}

	@Test
	public void onTheRouterWithVideoDownloadsItAndOpensTheVideoAd() throws Exception {
		Global.SharedPrePutLong(app, "adv_video_num", 11);   // video rotation: 11 % 6 + 1
		// Rotation picks 6, so 6.mp4 is served; it must be saved as adv.mp4 and the counter move
		// to 12.
		servers.router("/mobile/router.xml", String.format(ROUTER_XML, 0)).router("/mobile/adv_video/6.mp4", "video 6");
		assertEquals(AdvActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("video 6", new String(Files.readAllBytes(new File(app.getFilesDir(), "adv.mp4").toPath())));
		assertEquals(12, Global.SharedPreGetLong(app, "adv_video_num", 0));
	}

	@Test
	public void splashShowsTheBundledImageAndATapGoesOnAtOnce() throws Exception {
		servers.router("/mobile/router.xml", String.format(ROUTER_XML, 1));
		main = Robolectric.setupActivity(MainActivity.class);
		// With video off the test waits for the image's click listener; no activity has started by
		// then, and a tap starts the index at once.
		until(() -> main.findViewById(R.id.imageView_main).hasOnClickListeners());
		assertNull(shadowOf(main).peekNextStartedActivity());
		assertEquals(R.drawable.index, shadowOf(((ImageView) main.findViewById(R.id.imageView_main)).getDrawable()).getCreatedFromResId());
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_settings));
		main.findViewById(R.id.imageView_main).performClick();
		assertEquals(IndexActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPageWithoutTheVideoSettingGoesToTheVideoAd() throws Exception {
		servers.router("/mobile/router.xml", "<html>portal</html>");
		assertEquals(AdvActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void offTheRouterWithNetworkOpensIndexTheSecondWay() throws Exception {
		// Only the website answers check_network.php, so the app opens the index the second way
		// and fetches the ad image from port 8082.
		servers.website("/check_network.php", "network=ok");
		Intent index = next();
		assertEquals(2, index.getIntExtra("WIFI_WAY", 0));
		assertTrue(servers.asked("8082 /mobile/adv_img/"));
	}

	@Test
	public void withoutNetworkAsksForWifiThenOpensIndexOffline() throws Exception {
		main = Robolectric.setupActivity(MainActivity.class);
		until(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请打开WIFI并连接至zgwifi，或者通过其他方式联网", shadowOf(dialog).getMessage().toString());
		// Six looper seconds without a click must start nothing: the dialog holds the flow until
		// answered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // an answer may take its time
		assertNull(shadowOf(main).peekNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		// Accepting goes on with WIFI_WAY 9.
		assertEquals(9, shadowOf(main).getNextStartedActivity().getIntExtra("WIFI_WAY", 0));
	}

	@Test
	public void aReplyAfterLeavingShowsNoDialog() throws Exception {
		// The activity is destroyed right after create; after two settle calls no dialog may have
		// been shown.
		Robolectric.buildActivity(MainActivity.class).create().destroy();
		settle();
		settle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
