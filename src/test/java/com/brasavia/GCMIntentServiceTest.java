/*
 * Robolectric tests of GCMIntentService that play the host's part. deliver builds and creates the
 * service and calls onHandleIntent directly with each intent. push builds a message intent with
 * title, message and id extras. setUp starts the default server before each test, and the server's
 * /push/registrations listing shows what the service sent. Whether a message shows as a dialog or
 * a notification depends on the activity's state when it arrives.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brasavia.cauet.GCMIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: push registration with the push server, unregistration, and a message as a dialog or a notification. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	@Before
	public void setUp() throws Exception {
		StandIn.startServer("stubs/data");
	}

	@After
	public void tearDown() {
		StandIn.close();
	}

	/** The host's part: runs the intent the push service hands to GCMIntentService. */
	static void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	static Intent push(String title, String message, String id) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title).putExtra("message", message).putExtra("id", id);
	}

	@Test
	public void theLaunchRegistersWithThePushServerUntilUnregistered() throws Exception {
		StandIn.launch(StandIn.PHONE);
		// The launch itself starts GCMIntentService with a registration_id, which is then followed
		// as the token.
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		String token = registration.getStringExtra("registration_id");
		assertTrue(token.startsWith("123456789012."));

		// Handling that intent sends the token to the server, which lists it with the appid
		// "cauet".
		deliver(registration);
		String registrations = StandIn.get("/push/registrations");
		// The listing is passed as the message, so a failure shows what was registered.
		assertTrue(registrations, registrations.contains("\"token\":\"" + token + "\""));
		assertTrue(registrations.contains("\"appid\":\"cauet\""));

		// An unregistered extra with the same token removes it from the listing.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", token));
		assertFalse(StandIn.get("/push/registrations").contains(token));
	}

	@Test
	public void aMessageShowsAsADialogWhileTheAppIsVisibleElseAsANotification() throws Exception {
		ActivityController<FCMainActivity> app = StandIn.launch(StandIn.PHONE);
		assertTrue(FCMainActivityTest.runToMosaic(app));
		deliver(push("News", "New album out today", "7"));
		// A half-second wait lets the dialog show.
		StandIn.runUntil(() -> false, 500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New album out today", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The dialog is drawn to target/push-dialog.png with FCFoloBoxAdTest's helpers.
		FCFoloBoxAdTest.save(FCFoloBoxAdTest.draw(dialog.getWindow().getDecorView()), "target/push-dialog.png");

		// Once paused the activity is not visible, so the next message goes to the notification
		// manager.
		app.pause();
		deliver(push("Tour", "Tickets on sale", "8"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by 8, the id extra of that message.
		Notification shown = shadowOf(notifications).getNotification(8);
		assertEquals("Tour", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tickets on sale", shown.extras.getString(Notification.EXTRA_TEXT));
	}
}
