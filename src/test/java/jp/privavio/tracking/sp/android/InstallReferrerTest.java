/*
 * Tests, with consent allowed, what happens when an install referrer arrives. In Referrer mode the
 * receiver stores the referrer and mark and opens the browser. The referrer wait starts tracking
 * when a referrer arrives or after a timeout. In Referrer mode, sends made before the open flag is
 * set are held for ten seconds.
 */
package jp.privavio.tracking.sp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.observer.GMOMrasReferrerTrack;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class InstallReferrerTest extends SdkTestSupport {

	@Before
	public void allow() {
		consent("allow");
	}

	private void installReferrer(String referrer) {
		// Broadcasts the Play Store install-referrer intent, then runs the main looper so that the
		// receiver and anything it posts finish before the assertions.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void receiverKeepsReferrerAndMarkAndOpensTheBrowser() {
		metaData("blowser", "Referrer");
		metaData("referrer", "utm%3Dad");
		// The raw referrer carries a mark between encoded # signs. The test expects the part
		// before them to be kept as the referrer and MK to be kept as the mark.
		installReferrer("utm%3Dad%23MK%23");
		assertEquals("utm%3Dad", PrivaVioInstallReceiver.getReferrer(app));
		assertEquals("MK", MetaDataProxy.getPreferences(app).getString(PrivaVioInstallReceiver.MARK, null));
		assertTrue(openedBrowser().startsWith(Reference.BROWSER_URL));
		// A second poll returns null, so the browser opened exactly once.
		assertNull(openedBrowser());
		assertTrue(MetaDataProxy.getPreferences(app).getBoolean(PrivaVioConnector.OPEN_FLG, false));
	}

	@Test
	public void referrerWaitTracksWithTheReferrerWhenItArrives() throws Exception {
		GMOMrasReferrerTrack.PrivaVioSetObserver(app);
		installReferrer("utm%3Dad");
		assertNothingSent();
		GMOMrasReferrerTrack.referrerTrack(app);
		next("status");
		assertEquals("referrer=utm%3Dad", next("track").params.get("publisherKey"));
		// the observer is gone: a later referrer starts no tracking
		nextDay();
		installReferrer("utm%3Dad");
		assertNothingSent();
	}

	@Test
	public void referrerWaitTracksAfterTheTimeout() throws Exception {
		GMOMrasReferrerTrack.PrivaVioSetObserver(app, 3000);
		assertNothingSent();
		// Advances the main-looper clock by three seconds, matching the 3000 passed above, so the
		// wait gives up and tracks.
		idleFor(3);
		next("status");
		next("track");
	}

	@Test
	public void referrerModeHoldsSendsTenSecondsBeforeTheFlag() throws Exception {
		metaData("blowser", "Referrer");
		PrivaVioConnector.event(app, "signup");
		PrivaVioConnector.order(app, "o-1", 100, "m1", new PrivaVioOrderDetail().add("A", 100, 1));
		assertNothingSent();
		idleFor(10);
		assertEquals(new HashSet<>(Arrays.asList("event", "order")),
				new HashSet<>(Arrays.asList(poll(10000).function, poll(10000).function)));
		assertTrue(MetaDataProxy.getPreferences(app).getBoolean(PrivaVioConnector.OPEN_FLG, false));
	}
}
