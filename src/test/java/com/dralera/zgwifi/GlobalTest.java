/*
 * Checks Global's parsing helpers: key=value lookup in delimited answers, XML attribute reading,
 * site name mapping and lenient float parsing, plus a request thread run with no handler.
 */
package com.dralera.zgwifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
	@Test
	public void readsKeyedValuesAndTellsAMissingKey() {
		assertEquals(30, Global.GetResultInt("flow_num=30\tvisits_num=4", "flow_num", "\t"));
		assertEquals(4, Global.GetResultInt("flow_num=30\tvisits_num=4", "visits_num", "\t"));
		// A missing key gives -9999 from the int reader; the string reader gives an empty string
		// instead.
		assertEquals(-9999, Global.GetResultInt("NETERROR", "FILTER", "\t"));
		assertEquals("M1", Global.GetResultStr("device_id=D1&mac=M1", "mac", "&"));
		assertEquals("", Global.GetResultStr("device_id=D1", "mac", "&"));
	}

	@Test
	public void readsAnXmlAttributeOrNothing() {
		String xml = "<router><site name=\"tea\"/><popup video=\"1\"/></router>";
		assertEquals("1", Global.GetXmlAttribute(xml, "popup", "video"));
		assertEquals("", Global.GetXmlAttribute(xml, "versionmin", "android"));
		assertEquals("", Global.GetXmlAttribute("NETERROR", "site", "name"));
	}

	@Test
	public void namesSitesAndReadsNumbers() {
		assertEquals(Global.WIFI_SITE_BUS, Global.SiteNameToInt("bus"));
		assertEquals(Global.WIFI_SITE_TEA, Global.SiteNameToInt("tea"));
		assertEquals(Global.WIFI_SITE_STATION, Global.SiteNameToInt("station"));
		assertEquals(Global.WIFI_SITE_OTHER, Global.SiteNameToInt("ship"));
		assertEquals(1.5f, Global.StrToFloat("1.5"), 0);
		// Text that is not a number reads as 0 instead of throwing.
		assertEquals(0f, Global.StrToFloat("v1.x"), 0);
	}

	@Test
	public void aRequestWithoutAHandlerEndsQuietly() {
		// Nothing is expected on port 1, so the request fails; run() is called on this thread and
		// must just return.
		new HttpGetThread(HttpGetThread.class.hashCode(), "http://127.0.0.1:1/").run();
	}
}
