/*
 * Tests the About screen, opened through SysConfigTest.openTool with index 4. The screen shows the
 * app version and the server's version, and its update buttons act only when their file exists on
 * the SD card. The tests create the apk and library files as needed, and tearDown deletes them.
 * tearDown also restores PrinterServer.version, which is static.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stubs.PrinterServer;
import stubs.Stubs;
import stubs.Updater;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private final File apk = new File("/mnt/extsd/mkspad.apk"), lib = new File("/mnt/extsd/MKS_PAD_LIB.tar");

	@Before
	public void setUp() {
		Stubs.startAll();
		apk.getParentFile().mkdirs();
	}

	@After
	public void tearDown() {
		apk.delete();
		lib.delete();
		// Restores the static server version that showsTheAppAndServerVersions changes.
		PrinterServer.version = "1.3.5";
	}

	private static Activity openAbout() throws Exception {
		return SysConfigTest.openTool(AppHost.launch(MainActivity.class), 4);
	}

	private static void tap(View button) {
		AppHost.tap(button, button.getWidth() / 2f, button.getHeight() / 2f);
	}

	@Test
	public void showsTheAppAndServerVersions() throws Exception {
		PrinterServer.version = "2.4.1";
		Activity about = openAbout();
		TextView versions = (TextView) about.findViewById(R.id.software);
		// The server version arrives after the screen opens, so the text is awaited before its
		// whole value is checked.
		assertTrue(AppHost.runUntil(5000, () -> versions.getText().toString().endsWith("2.4.1")));
		assertEquals(about.getString(R.string.appversion) + "1.0\n" + about.getString(R.string.serverversion) + "2.4.1",
				versions.getText().toString());
	}

	@Test
	public void updatingTheApkWithoutTheFileIsRefused() throws Exception {
		apk.delete();
		Activity about = openAbout();
		int before = PrinterServer.requests.size();
		tap(about.findViewById(R.id.update));
		assertEquals(about.getString(R.string.fnexist), ShadowToast.getTextOfLatestToast());
		// Gives a refused update a second in which any request would have been logged.
		AppHost.runUntil(1000, null);
		assertFalse(AppHost.since(PrinterServer.requests, before).contains("GET /api/printer/updateapk"));
	}

	@Test
	public void updatingTheApkWithTheFileAsksTheServer() throws Exception {
		apk.createNewFile();
		Activity about = openAbout();
		int before = PrinterServer.requests.size();
		tap(about.findViewById(R.id.update));
		assertEquals(about.getString(R.string.installing), ShadowToast.getTextOfLatestToast());
		// The GET may go out after the toast, so it is awaited.
		assertTrue(AppHost.runUntil(5000,
				() -> AppHost.since(PrinterServer.requests, before).contains("GET /api/printer/updateapk")));
	}

	@Test
	public void updatingTheServerLibraryWithTheFileReachesTheUpdater() throws Exception {
		lib.createNewFile();
		Activity about = openAbout();
		int before = Updater.lines.size();
		tap(about.findViewById(R.id.updateser));
		// A dialog must show at once; the Updater stub must then log "update lib".
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppHost.runUntil(8000, () -> {
			List<String> lines = AppHost.since(Updater.lines, before);
			return lines.contains("update lib");
		}));
	}
}
