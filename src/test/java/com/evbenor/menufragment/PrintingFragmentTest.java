package com.evbenor.menufragment;

import static org.junit.Assert.assertTrue;

import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.MenuActivity;
import com.example.protest.R;
import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		PrinterServer.jobState = "Printing";
		try {
			AppHost.launch(MainActivity.class);
			assertTrue(AppHost.runUntil(10000, () -> AppConfig.getInstance().heating));
			MenuActivity menu = AppHost.launch(MenuActivity.class);
			menu.findViewById(R.id.pause).performClick();
			assertTrue(AppHost.runUntil(5000, () -> "Paused".equals(PrinterServer.jobState)));
		} finally {
			PrinterServer.jobState = "Operational";
			AppHost.runUntil(3000, null);
		}
	}
}
