/*
 * Drives the SDK's consent dialog under Robolectric: each test answers the dialog the example
 * activity shows by clicking a button, then checks the stored status and which packets reach the
 * server. Allowing sends launch tracking and suppresses later dialogs, denying keeps events from
 * being sent, and a repair dialog replaces an earlier answer.
 */
package jp.privavio.tracking.sp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.privavio.tracking.sp.android.example.ExampleActivity;
import jp.privavio.tracking.sp.android.permission.DialogType;
import jp.privavio.tracking.sp.android.permission.PermissionProxy;
import jp.privavio.tracking.sp.android.permission.Status;

public class PermissionTest extends SdkTestSupport {

	private ExampleActivity activity;

	@Before
	public void launchExample() {
		// The example app calls setupPermission on create.
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
	}

	/**
	 * Checks that the newest dialog has the expected title, clicks the button and idles the main
	 * looper so the click's handler runs. The reset means a later getLatestAlertDialog sees only
	 * dialogs shown after this call.
	 */
	private static void choose(String title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
	}

	@Test
	public void setupAsksOnceAndAllowTracksTheLaunch() throws Exception {
		choose(DialogType.english.getTitle(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Status.allow, PermissionProxy.getStatus(app));
		// Allowing sends a status packet and then a track packet, and next checks them in that
		// order.
		next("status");
		next("track");

		// A stored choice makes setup show nothing; the null check holds only because choose reset
		// the shadow.
		PrivaVioConnector.setupPermission(DialogType.english, activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void denySendsNothing() throws Exception {
		choose(DialogType.english.getTitle(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Status.deny, PermissionProxy.getStatus(app));
		PrivaVioConnector.event(app, "signup");
		// Waits 1.5 seconds and expects no packet, so the denied event is dropped rather than
		// queued.
		assertNothingSent();
	}

	@Test
	public void repairAsksAgainAndReplacesTheChoice() throws Exception {
		choose(DialogType.english.getTitle(), DialogInterface.BUTTON_NEGATIVE);
		// Repair shows a dialog even though a deny is stored, here in the other language.
		PrivaVioConnector.repairPermission(DialogType.japanese, activity);
		choose(DialogType.japanese.getTitle(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Status.allow, PermissionProxy.getStatus(app));
		PrivaVioConnector.event(app, "signup");
		next("event");
	}
}
