/*
 * Base for the SDK tests. Before each test it starts one server for the whole JVM on a free port
 * and points the SDK at it through the privavio.server property. It also resets the app's server
 * answer to active with adMethod 0 and drains leftover packets. Helpers change the server answer,
 * manifest meta-data and stored preferences, and read packets while idling the main looper so the
 * SDK's posted work runs.
 */
package jp.privavio.tracking.sp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Instant;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.privavio.tracking.sp.android.utils.MetaDataProxy;
import server.TrackingServer;

/**
 * Runs the SDK against the stand-in tracking server, started in-process on a free port, as the
 * example app's AndroidManifest.xml sets it up (access code 1234567).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

	static final String ACCESS_CODE = "1234567";
	/**
	 * Static, because JUnit builds a new instance for each test method and an instance field would
	 * start a server per test.
	 */
	private static TrackingServer server;

	Application app;

	@Before
	public void startServer() throws IOException, InterruptedException {
		if (server == null) {
			server = TrackingServer.start(0);
			System.setProperty("privavio.server", server.getUrl());
		}
		// Robolectric's clock starts in 1970, and the SDK sends nothing dated before 2011.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		app = RuntimeEnvironment.getApplication();
		// Resets the answer a previous test may have changed through serverApp.
		server.putApp(ACCESS_CODE, "active", 0);
		// poll(0) returns at once, so the loop ends as soon as the queue is empty.
		while (server.poll(0) != null) {
			// what an earlier test's threads sent
		}
	}

	void serverApp(String packetStatus, int adMethod) {
		server.putApp(ACCESS_CODE, packetStatus, adMethod);
	}

	void metaData(String name, String value) {
		// Writes into Robolectric's package info for this app, so the SDK's meta-data reads see
		// the value. This relies on the metaData bundle already existing.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(name, value);
	}

	void consent(String status) {
		// commit writes synchronously, so the SDK reads the new status at once.
		MetaDataProxy.getPreferences(app).edit().putString("PermissionStatus", status).commit();
	}

	/** Lets launch tracking run again, as on the next day. */
	void nextDay() {
		MetaDataProxy.getPreferences(app).edit().remove("TrackDay").commit();
	}

	/** The next packet, running the main looper while waiting; null when none comes. */
	TrackingServer.Packet poll(long millis) throws InterruptedException {
		// Each round idles the main looper and then waits up to 20 ms on the queue, so poll(1500)
		// runs about 75 rounds before giving up.
		long end = System.currentTimeMillis() + millis;
		TrackingServer.Packet packet = null;
		while (packet == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			packet = server.poll(20);
		}
		// Runs callbacks posted after the last packet, such as handling the server's answer.
		shadowOf(Looper.getMainLooper()).idle();
		return packet;
	}

	TrackingServer.Packet next(String function) throws InterruptedException {
		TrackingServer.Packet packet = poll(10000);
		assertNotNull("no " + function + " packet", packet);
		assertEquals(function, packet.function);
		return packet;
	}

	void assertNothingSent() throws InterruptedException {
		// 1.5 seconds without a packet counts as nothing sent.
		assertNull(poll(1500));
	}

	/** The browser the SDK opened, or null. */
	String openedBrowser() {
		// Robolectric records started activities, and each call consumes one of them.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
