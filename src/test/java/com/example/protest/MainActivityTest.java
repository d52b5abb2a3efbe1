package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
		PrinterServer.actual.put("tool0", 33f);
		PrinterServer.target.put("tool0", 33f);
		PrinterServer.actual.put("bed", 47f);
		PrinterServer.target.put("bed", 47f);
		MainActivity activity = AppHost.launch(MainActivity.class);
		final TextView tool = (TextView) activity.findViewById(R.id.extruderTemp);
		final TextView bed = (TextView) activity.findViewById(R.id.bedTemp);
		assertTrue(AppHost.runUntil(20000, () -> "47℃".equals(bed.getText().toString())));
		assertEquals("33℃", tool.getText().toString());
		assertTrue(PrinterServer.connected);
		assertTrue(AppConfig.getInstance().serialOpen);
		assertTrue(PrinterServer.printerProfile != null);
	}

	@Test
	public void heartbeatShowsTheStartDialogAgainOnceDismissed() throws Exception {
		AppHost.launch(MainActivity.class);
		final Dialog first = ShadowDialog.getLatestDialog();
		first.findViewById(R.id.connect_btn_yes).performClick();
		assertTrue(AppHost.runUntil(8000, () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void tabSwitchIsRefusedWhilePrinting() throws Exception {
		MainActivity activity = AppHost.launch(MainActivity.class);
		PrinterServer.jobState = "Printing";
		try {
			assertTrue(AppHost.runUntil(10000, () -> AppConfig.getInstance().heating));
			android.view.View bar = activity.findViewById(R.id.tb);
			AppHost.tap(bar, bar.getWidth() * 3.5f / 4, bar.getHeight() / 2f);
			assertEquals(activity.getString(R.string.matoastno), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.getFragmentManager().findFragmentByTag(com.example.printing.PrintingFragment3.TAG).isVisible());
		} finally {
			// the print ends; the app settles back to the file list before the next test
			PrinterServer.jobState = "Operational";
			AppHost.runUntil(3000, null);
		}
	}

	@Test
	public void dischargingSavesTheJobState() throws Exception {
		MainActivity activity = AppHost.launch(MainActivity.class);
		int before = PrinterServer.requests.size();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertTrue(AppHost.runUntil(5000, () -> AppHost.since(PrinterServer.requests, before).contains("GET /api/job/savestate")));
	}
}
