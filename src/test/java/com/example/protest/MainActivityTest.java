/*
 * Covers MainActivity against PrinterServer: connecting and showing temperatures, the heartbeat
 * that reshows the start dialog, refusing tab switches while printing, saving job state on
 * discharge, relaunching on an empty task list, and cleanup on recreate. Each test launches
 * through AppHost and polls with AppHost.runUntil(timeout in ms, condition). PrinterServer's
 * static fields both feed the app and record what it sent. Tests therefore note a list's size
 * before an action and inspect only later entries through AppHost.since.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.example.printing.ConsoleFragment;
import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Stubs.startAll();
	}

	@Test
	public void startsConnectsAndShowsThePrinterTemperatures() throws Exception {
		// Tool and bed get different values, 33 and 47, so each label can only pass when it shows
		// its own heater.
		PrinterServer.actual.put("tool0", 33f);
		PrinterServer.target.put("tool0", 33f);
		PrinterServer.actual.put("bed", 47f);
		PrinterServer.target.put("bed", 47f);
		MainActivity activity = AppHost.launch(MainActivity.class);
		final TextView tool = (TextView) activity.findViewById(R.id.extruderTemp);
		final TextView bed = (TextView) activity.findViewById(R.id.bedTemp);
		assertTrue(AppHost.runUntil(20000, () -> "47℃".equals(bed.getText().toString())));
		assertEquals("33℃", tool.getText().toString());
		// Besides the labels, the connection must be open on both sides and a printer profile must
		// have been sent.
		assertTrue(PrinterServer.connected);
		assertTrue(AppConfig.getInstance().serialOpen);
		assertTrue(PrinterServer.printerProfile != null);
	}

	@Test
	public void heartbeatShowsTheStartDialogAgainOnceDismissed() throws Exception {
		AppHost.launch(MainActivity.class);
		final Dialog first = ShadowDialog.getLatestDialog();
		first.findViewById(R.id.connect_btn_yes).performClick();
		// A different dialog instance that is showing must appear within 8 s of the first one's
		// dismissal.
		assertTrue(AppHost.runUntil(8000, () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void tabSwitchIsRefusedWhilePrinting() throws Exception {
		MainActivity activity = AppHost.launch(MainActivity.class);
		// The state changes after launch; waiting for heating shows the app has seen the print
		// before the tab is tapped.
		PrinterServer.jobState = "Printing";
		try {
			assertTrue(AppHost.runUntil(10000, () -> AppConfig.getInstance().heating));
			android.view.View bar = activity.findViewById(R.id.tb);
			// 3.5/4 of the width is the centre of the bar's last quarter; the toast and the
			// still-visible PrintingFragment3 show the switch was refused.
			AppHost.tap(bar, bar.getWidth() * 3.5f / 4, bar.getHeight() / 2f);
			assertEquals(activity.getString(R.string.matoastno), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.getFragmentManager().findFragmentByTag(com.example.printing.PrintingFragment3.TAG).isVisible());
		} finally {
			// the print ends; the app settles back to the file list before the next test
			PrinterServer.jobState = "Operational";
			// With no condition the looper simply runs for 3 s, so the app sees the print end
			// before the next test.
			AppHost.runUntil(3000, null);
		}
	}

	@Test
	public void dischargingSavesTheJobState() throws Exception {
		MainActivity activity = AppHost.launch(MainActivity.class);
		int before = PrinterServer.requests.size();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// A discharging battery broadcast must lead to a savestate request within 5 s.
		assertTrue(AppHost.runUntil(5000, () -> AppHost.since(PrinterServer.requests, before).contains("GET /api/job/savestate")));
	}

	@Test
	public void anEmptyTaskListBringsTheAppBack() throws Exception {
		AppHost.launch(MainActivity.class);
		// An empty task list from ActivityManager must start MainActivity again within 2 s.
		shadowOf((ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		assertTrue(AppHost.runUntil(2000, () -> {
			Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
			return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName());
		}));
	}

	@Test
	public void aRecreatedScreenSwitchesTabsAndTheOldOneLetsGoOfHeartbeatAndService() throws Exception {
		MainActivity old = AppHost.launch(MainActivity.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.connect_btn_yes).performClick();
		// Robolectric, unlike a device, hands an unregistered receiver the broadcasts queued for it: the old
		// screen's control page would take temperature updates after it is gone
		AppConfig.getInstance().tempUpdateAction += ".recreated";
		old.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling after recreate lets the old instance finish tearing down; no bound service
		// connection may remain.
		assertTrue(shadowOf(AppHost.app()).getBoundServiceConnections().isEmpty());
		// The recreated screen is taken as the resumed activity.
		MainActivity main = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
		View bar = main.findViewById(R.id.tb);
		// 2.5/4 of the width is the centre of the third quarter, which must show ConsoleFragment
		// on the new screen.
		AppHost.tap(bar, bar.getWidth() * 2.5f / 4, bar.getHeight() / 2f);
		assertTrue(main.getFragmentManager().findFragmentByTag(ConsoleFragment.TAG).isVisible());
		// the old screen's heartbeat would show its dismissed start dialog again after 5 s
		Dialog shown = ShadowDialog.getLatestDialog();
		// Running 7 s goes past the old heartbeat's 5 s, and the latest dialog must still be the
		// same object.
		AppHost.runUntil(7000, null);
		assertSame(shown, ShadowDialog.getLatestDialog());
	}
}
