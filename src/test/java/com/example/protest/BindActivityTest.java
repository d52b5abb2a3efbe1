/*
 * Drives BindActivity through its QR code, bound-user, unbind and brightness behaviour under
 * Robolectric, with CloudService and PrinterServer state set per test. The first test launches
 * MainActivity before BindActivity and polls with AppHost.runUntil for the user label and QR
 * image. It then taps unbind and checks both the cloud message log and the views. The second test
 * steps BindActivity's lifecycle by hand with an ActivityController to check the brightness
 * setting and that the user label stops updating once the activity is destroyed.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import stubs.CloudService;
import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class BindActivityTest {

	@Before
	public void setUp() {
		Stubs.startAll();
		// PrinterServer.jobState is static and outlives a test, so every test here starts from
		// "Operational".
		PrinterServer.jobState = "Operational";
	}

	@Test
	public void showsTheQrCodeAndTheBoundUserThenUnbinds() throws Exception {
		CloudService.boundUser = "alice";
		// Deleting the QR file first makes the isFile check below prove that this run wrote it.
		new File("/mnt/sdcard/mksqr.jpg").delete();
		AppHost.launch(MainActivity.class);
		final BindActivity activity = AppHost.launch(BindActivity.class);
		final TextView user = (TextView) activity.findViewById(R.id.username);
		final ImageView qr = (ImageView) activity.findViewById(R.id.QR);
		assertTrue(AppHost.runUntil(20000, () -> user.getText().toString().equals(activity.getString(R.string.abind) + "alice")));
		assertTrue(AppHost.runUntil(3000, () -> qr.getDrawable() != null));
		assertTrue(new File("/mnt/sdcard/mksqr.jpg").isFile());

		// The message count is taken before the tap so that AppHost.since looks only at messages
		// sent by the unbind.
		final int before = CloudService.messages.size();
		final View unbind = activity.findViewById(R.id.unbind);
		AppHost.tap(unbind, unbind.getWidth() / 2f, unbind.getHeight() / 2f);
		assertTrue(AppHost.runUntil(5000, () -> CloudService.boundUser == null));
		assertTrue(AppHost.since(CloudService.messages, before).toString().contains("\"removeBind\""));
		assertTrue(AppHost.runUntil(2000, () -> unbind.getVisibility() == View.GONE));
		assertEquals(activity.getString(R.string.abind), user.getText().toString());
	}

	@Test
	public void leavingRestoresTheBrightnessAndStopsTheStatusRefresh() {
		ContentResolver settings = AppHost.app().getContentResolver();
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
		ActivityController<BindActivity> bind = Robolectric.buildActivity(BindActivity.class).setup();
		// Setup raises the brightness from 100 to 255; pause and stop must put the earlier 100
		// back.
		assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
		bind.pause().stop();
		assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));

		bind.destroy();
		TextView user = (TextView) bind.get().findViewById(R.id.username);
		String shown = user.getText().toString();
		// Changing deviceName after destroy and then idling 2 s checks that no periodic refresh
		// still rewrites the label.
		AppConfig.getInstance().deviceName = "bob";
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(shown, user.getText().toString());
	}
}
