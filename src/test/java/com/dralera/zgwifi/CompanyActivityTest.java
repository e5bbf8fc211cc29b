/*
 * Checks which url CompanyActivity loads for an ad image. Offline it loads the bundled company
 * page; online it asks the website's adv_image_url.xml and loads the matching option's url,
 * keeping the bundled page when nothing answers. Only the back key closes it.
 */
package com.dralera.zgwifi;

import static com.dralera.zgwifi.Servers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The company page for the ad image the splash showed: image N's link is option N-1 (1 -> 6), as the
// code maps it.
@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {
	@Rule public Servers servers = new Servers();
	final Context app = RuntimeEnvironment.getApplication();
	CompanyActivity company;

	WebView page() {
		// Image 3.jpg belongs to option 2 and to the bundled company/2.html.
		Intent intent = new Intent().putExtra("advimage", "http://127.0.0.1:8081/mobile/adv_img/3.jpg");
		company = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
		return (WebView) company.findViewById(R.id.webview_company);
	}

	String loaded() throws InterruptedException {
		WebView page = page();
		// The page may load later, so the helper polls until a url is recorded.
		until(() -> shadowOf(page).getLastLoadedUrl() != null);
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void onlineLoadsTheWebsitesLink() throws Exception {
		// Two options are served so that picking id 2 over id 3 is shown.
		servers.website("/hw/adv_image_url.xml", "<options><option id=\"2\" url=\"http://c.example/2\"/><option id=\"3\" url=\"http://c.example/3\"/></options>");
		assertEquals("http://c.example/2", loaded());
	}

	@Test
	public void offlineLoadsTheBundledLink() {
		// A null active network is how these tests make the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("http://127.0.0.1:8082/company/2.html", shadowOf(page()).getLastLoadedUrl());
	}

	@Test
	public void onlineWithoutAnAnswerKeepsTheBundledLink() throws Exception {
		// Nothing is served for adv_image_url.xml, so the bundled url stays the last one loaded.
		assertEquals("http://127.0.0.1:8082/company/2.html", loaded());
	}

	@Test
	public void onlyTheBackKeyLeaves() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		page();
		// A volume key also reaches onKeyDown and must leave the activity running.
		company.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(company.isFinishing());
		company.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(company.isFinishing());
	}
}
