/*
 * Runs the example app end to end under Robolectric against a live server. It sets the emulated
 * clock to real time, builds the Activity, presses the consent alert's positive button, and then
 * keeps pumping the main looper for five seconds so that queued network work and its callbacks can
 * finish.
 */
package jp.privavio.tracking.sp.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example app's Activity under Robolectric, allows sending as its user would, and runs
 * the main looper while the packets go out to the server named by -Dprivavio.server.
 * Run it by name (see README); a plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void launch() throws InterruptedException {
		// Sends Log output from the run to the console.
		ShadowLog.stream = System.out;
		// Robolectric's clock starts in 1970, and the SDK sends nothing dated before 2011.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		Robolectric.buildActivity(ExampleActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deadline uses real wall-clock time, not Robolectric time. Each pass runs the queued
		// main-looper tasks and then sleeps 50 ms so background threads can post their results,
		// which gives about 100 passes in all.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
