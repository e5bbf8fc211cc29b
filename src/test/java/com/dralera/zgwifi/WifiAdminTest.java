/*
 * Runs WifiAdmin against Robolectric's shadow WifiManager through one connection: turning WiFi on,
 * finding an SSID among the scan results, and joining that network. A saved profile with the same
 * SSID is left in place beforehand, and the join must end with exactly one configured network,
 * which is also the one last enabled.
 */
package com.dralera.zgwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiAdminTest {
	final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

	/**
	 * Builds a scan entry that holds only an SSID.
	 */
	static ScanResult seen(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		return result;
	}

	@Test
	public void opensWifiFindsTheRouterAndJoinsItInPlaceOfAnOldProfile() {
		wifi.setWifiEnabled(false);
		WifiConfiguration old = new WifiConfiguration();
		// Configured SSIDs carry literal quotes, while the scan results below hold the bare name.
		old.SSID = "\"zgwifi\"";
		wifi.addNetwork(old);
		shadowOf(wifi).setScanResults(Arrays.asList(seen("home"), seen("zgwifi")));
		WifiAdmin admin = new WifiAdmin(RuntimeEnvironment.getApplication());

		admin.openWifi();
		assertTrue(wifi.isWifiEnabled());
		// This is false even though "zgwifi2" begins with a scanned name, so a scanned SSID must
		// match the wanted name in full.
		assertFalse(admin.ScanWifi("zgwifi2"));
		assertTrue(admin.ScanWifi("zgwifi"));
		admin.ConnetWifi("zgwifi");
		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		// One network rather than two, so the old profile with the same quoted SSID does not
		// remain alongside a new one.
		assertEquals(1, networks.size());
		assertEquals("\"zgwifi\"", networks.get(0).SSID);
		// The first element of the pair is the id of the network that was enabled.
		assertEquals(networks.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}
}
