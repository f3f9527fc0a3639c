/*
 * Tests launch tracking with consent allowed. Each tracked launch sends status and then track.
 * Depending on the server's adMethod and the blowser meta-data, the tracking site is loaded once
 * in a hidden WebView, opened once in a browser, opened on every tracked launch, or a referrer
 * packet is sent once.
 */
package jp.privavio.tracking.sp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class LaunchTrackingTest extends SdkTestSupport {

	@Before
	public void allow() {
		consent("allow");
	}

	/**
	 * Asserts one full tracked launch: a status packet, then a track packet, then nothing more.
	 */
	private void trackedLaunch() throws InterruptedException {
		PrivaVioConnector.track(app);
		next("status");
		next("track");
		assertNothingSent();
	}

	@Test
	public void defaultModeLoadsTheHiddenPageOnce() throws Exception {
		// adMethod 1 makes the launch render a page into PrivaVioConnector.webView instead of
		// starting a browser.
		serverApp("active", 1);
		// Cleared first so that the later null check proves the second launch created no view.
		PrivaVioConnector.webView = null;
		trackedLaunch();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(PrivaVioConnector.webView).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("src='https://track.privavio.jp/app/prefs.js'"));
		assertTrue(page.data.contains("'" + Reference.BROWSER_URL + "track?xa="));
		assertTrue(page.data.contains("'&user_prefs='"));
		assertTrue(MetaDataProxy.getPreferences(app).getBoolean(PrivaVioConnector.OPEN_FLG, false));

		PrivaVioConnector.webView = null;
		nextDay();
		trackedLaunch();
		assertNull(PrivaVioConnector.webView);
	}

	@Test
	public void defaultModeOpensTheBrowserOnce() throws Exception {
		serverApp("active", 2);
		trackedLaunch();
		assertTrue(openedBrowser().startsWith(Reference.BROWSER_URL + "track?xa="));
		nextDay();
		trackedLaunch();
		assertNull(openedBrowser());
	}

	@Test
	public void forceModeOpensTheBrowserOnEveryTrackedLaunch() throws Exception {
		metaData("blowser", "Force");
		serverApp("active", 2);
		trackedLaunch();
		assertTrue(openedBrowser().startsWith(Reference.BROWSER_URL));
		nextDay();
		trackedLaunch();
		assertTrue(openedBrowser().startsWith(Reference.BROWSER_URL));
	}

	@Test
	public void referrerModeSendsTheReferrerPacketOnce() throws Exception {
		metaData("blowser", "Referrer");
		// Stores the referrer already encoded, as the receiver keeps it; the referrer packet then
		// carries it decoded as utm=ad.
		MetaDataProxy.getPreferences(app).edit().putString(PrivaVioInstallReceiver.REFERRER, "utm%3Dad").putString(PrivaVioInstallReceiver.MARK, "MK").commit();
		PrivaVioConnector.track(app);
		assertEquals("referrer=utm%3Dad", next("track").params.get("publisherKey"));
		java.util.Map<String, String> referrer = next("referrer").params;
		assertEquals("referrer", referrer.get("eventType"));
		assertEquals("utm=ad", referrer.get("Referrer"));
		assertEquals("MK", referrer.get("Mark"));
		nextDay();
		PrivaVioConnector.track(app);
		// On the second day, track is still sent but no referrer packet follows, so the referrer
		// goes out only once.
		next("track");
		assertNothingSent();
	}

	@Test
	public void secondTrackOnTheSameDaySendsNothing() throws Exception {
		trackedLaunch();
		// Same day: DiffDays already holds today's date, so neither status nor track is sent.
		PrivaVioConnector.track(app);
		assertNothingSent();
	}

	@Test
	public void browserUrlCarriesThePacketAndGoesThroughTheInterceptor() {
		assertTrue(PrivaVioConnector.getBrowserUrl(app).startsWith(Reference.BROWSER_URL + "track?xa="));
		// The interceptor cuts the URL before track? and wraps the rest, so getBrowserUrl must
		// return exactly the rewritten string.
		assertEquals("https://example.test/?u=" + Reference.BROWSER_URL,
				PrivaVioConnector.getBrowserUrl(app, url -> "https://example.test/?u=" + url.substring(0, url.indexOf("track?"))));
	}
}
