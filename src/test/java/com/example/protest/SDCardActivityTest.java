/*
 * Writes a two-line G-code file to the card and opens SDCardActivity once MainActivity's serial
 * connection is open. It picks the file through the grid and waits until PrinterServer prints that
 * file, then expects a move to MenuActivity. tearDown deletes the local file and its uploaded copy
 * and resets the shared job fields, so later tests start idle.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.makebase.adapter.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class SDCardActivityTest {

	private final File file = new File("/mnt/sdcard/sdprint.gcode");

	@Before
	public void setUp() throws Exception {
		Stubs.startAll();
		PrinterServer.jobState = "Operational";
		Files.write(file.toPath(), "G28\nG1 X10 Y10\n".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		file.delete();
		// The upload keeps the file's name inside PrinterServer.uploadDir.
		new File(PrinterServer.uploadDir, file.getName()).delete();
		PrinterServer.jobState = "Operational";
		PrinterServer.jobFile = null;
	}

	@Test
	public void printsAGcodeFile() throws Exception {
		AppHost.launch(MainActivity.class);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		SDCardActivity sd = AppHost.launch(SDCardActivity.class);
		choose(sd, file);
		assertTrue(AppHost.runUntil(15000, () -> file.getName().equals(PrinterServer.jobFile) && "Printing".equals(PrinterServer.jobState)));
		// peek only waits and leaves the Intent queued, so getNextStartedActivity below still
		// returns it.
		assertTrue(AppHost.runUntil(5000, () -> shadowOf(sd).peekNextStartedActivity() != null));
		assertEquals(MenuActivity.class.getName(), shadowOf(sd).getNextStartedActivity().getComponent().getClassName());
	}

	/** Goes into the file's folder, then taps the file, in the browser's grid. */
	public static void choose(SDCardActivity sd, File file) {
		GridView grid = (GridView) sd.findViewById(R.id.sdcard_Gridview);
		// The folder is clicked first to enter it, then the file; items match adapter entries by
		// File equality, and one not found is skipped without error.
		for (File item : new File[] {file.getParentFile(), file}) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				if (item.equals(grid.getAdapter().getItem(i))) {
					grid.performItemClick(null, i, i);
					break;
				}
			}
		}
	}
}
