/*
 * Drives the menu screen against stub servers: each test starts the main activity, waits for the
 * state it needs, then opens MenuActivity and checks what reaches the printer stub or the
 * fragment's fields. Private fields are read through reflection to check the wait dialog and the
 * progress updater.
 */
package com.evbenor.menufragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.widget.TextView;

import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.MenuActivity;
import com.example.protest.R;
import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class PrintingFragmentTest {

	@Before
	public void setUp() {
		Stubs.startAll();
	}

	@Test
	public void pauseReachesThePrinter() throws Exception {
		// The printer stub starts with a running job.
		PrinterServer.jobState = "Printing";
		try {
			AppHost.launch(MainActivity.class);
			// Waits up to 10 s for heating to become true before the menu opens.
			assertTrue(AppHost.runUntil(10000, () -> AppConfig.getInstance().heating));
			MenuActivity menu = AppHost.launch(MenuActivity.class);
			menu.findViewById(R.id.pause).performClick();
			assertTrue(AppHost.runUntil(5000, () -> "Paused".equals(PrinterServer.jobState)));
		} finally {
			// Restored in finally so a failed assertion does not leave the next test with a
			// running job.
			PrinterServer.jobState = "Operational";
			AppHost.runUntil(3000, null);
		}
	}

	@Test
	public void speedStepsFromTheShownPercent() throws Exception {
		PrinterServer.jobState = "Printing";
		try {
			AppHost.launch(MainActivity.class);
			assertTrue(AppHost.runUntil(10000, () -> AppConfig.getInstance().heating));
			AppConfig.getInstance().printSpeedPercent = 150;
			MenuActivity menu = AppHost.launch(MenuActivity.class);
			menu.findViewById(R.id.plus).performClick();
			// The step starts from the shown 150%, not from 100, and 160 is sent as M220 S160, the
			// speed-factor command.
			assertEquals("160%", ((TextView) menu.findViewById(R.id.precent)).getText().toString());
			assertTrue(AppHost.runUntil(5000, () -> PrinterServer.commands.contains("M220 S160")));
		} finally {
			PrinterServer.jobState = "Operational";
			AppHost.runUntil(3000, null);
		}
	}

	@Test
	public void leavingEndsTheUpdatesAndTheNextScreenShowsItsOwnWaitDialog() throws Exception {
		AppHost.launch(MainActivity.class);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		// as the print tab does before it has the server slice a model
		AppConfig.getInstance().heating = true;
		AppConfig.getInstance().printPaused = true;
		ActivityController<MenuActivity> first = Robolectric.buildActivity(MenuActivity.class).setup();
		PrintingFragment printing = ReflectionHelpers.getField(first.get(), "printingFragment");
		Dialog wait = ReflectionHelpers.getField(printing, "waitDialog");
		assertTrue(wait.isShowing());
		// Destroying the activity must remove the pending progressUpdater, which is checked next.
		first.pause().stop().destroy();
		Handler handler = ReflectionHelpers.getField(printing, "handler");
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(printing, "progressUpdater")));
		MenuActivity second = Robolectric.buildActivity(MenuActivity.class).setup().get();
		Dialog next = ReflectionHelpers.getField(ReflectionHelpers.getField(second, "printingFragment"), "waitDialog");
		// The new activity must have its own dialog showing, not the one from the destroyed
		// screen.
		assertTrue(next != wait && next.isShowing());
	}
}
