package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Before
	public void setUp() {
		Stubs.startAll();
		PrinterServer.jobState = "Operational";
	}

	@Test
	public void handControlJogReachesThePrinter() throws Exception {
		AppHost.launch(MainActivity.class);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		MenuActivity menu = AppHost.launch(MenuActivity.class);
		menu.findViewById(R.id.tag2).performClick();
		assertEquals(1, ((ViewPager) menu.findViewById(R.id.viewpager)).getCurrentItem());
		menu.findViewById(R.id.radbtn_1).performClick();
		int before = PrinterServer.commands.size();
		menu.findViewById(R.id.up).performClick();
		assertTrue(AppHost.runUntil(5000,
				() -> PrinterServer.commands.subList(before, PrinterServer.commands.size()).contains("G1 Y10 F6000")));
	}

	@Test
	public void handControlIsRefusedWhilePrinting() throws Exception {
		PrinterServer.jobState = "Printing";
		try {
			AppHost.launch(MainActivity.class);
			assertTrue(AppHost.runUntil(10000, () -> AppConfig.getInstance().heating));
			MenuActivity menu = AppHost.launch(MenuActivity.class);
			menu.findViewById(R.id.tag2).performClick();
			assertEquals("打印中,不能进入手控页面", ShadowToast.getTextOfLatestToast());
			assertEquals(0, ((ViewPager) menu.findViewById(R.id.viewpager)).getCurrentItem());
		} finally {
			PrinterServer.jobState = "Operational";
			AppHost.runUntil(3000, null);
		}
	}
}
