/*
 * Drives the slicing settings screen, opened as toolbox item 1 with SysConfigTest.openTool, typing
 * values with SysConfigTest.enter. A valid layer height must be uploaded in PrinterServer's
 * "Hight_Support" profile and written to the SliceDao store. A 0 is refused with the dataerr
 * toast, cleared fields keep their stored value, and reset brings back 0.12.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.db.utils.SliceDao;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class SliceActivityTest {

	@Before
	public void setUp() {
		Stubs.startAll();
	}

	private static double storedLayerHeight(Activity activity) {
		// Reads row 0 of the SliceDao data, the row these tests compare against.
		return new SliceDao(activity).getData().get(0).getLayer_height();
	}

	@Test
	public void savingSendsTheProfileAndStoresIt() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class);
		Activity slice = SysConfigTest.openTool(main, 1);
		SysConfigTest.enter((TextView) slice.findViewById(R.id.layer_height), "0.2");
		slice.findViewById(R.id.save).performClick();

		// Polls because the profile reaches PrinterServer after the click; an exact 0.2 compare
		// holds since the same text parses to the same double.
		assertTrue(AppHost.runUntil(5000, () -> {
			JsonObject profile = PrinterServer.slicingProfiles.get("Hight_Support");
			return profile != null && profile.getAsJsonObject("data").get("layer_height").getAsDouble() == 0.2;
		}));
		assertEquals(0.2, storedLayerHeight(slice), 0);
		JsonArray startCodes = PrinterServer.slicingProfiles.get("Hight_Support").getAsJsonObject("data").getAsJsonArray("start_gcode");
		// The uploaded start_gcode must have equal first and third entries.
		assertEquals(startCodes.get(0), startCodes.get(2));
		assertTrue(slice.isFinishing());
	}

	@Test
	public void aZeroLayerHeightIsRefused() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class);
		Activity slice = SysConfigTest.openTool(main, 1);
		SysConfigTest.enter((TextView) slice.findViewById(R.id.layer_height), "0");
		slice.findViewById(R.id.save).performClick();

		assertEquals(slice.getString(R.string.dataerr), ShadowToast.getTextOfLatestToast());
		// 0.12 is the value before the edit; both the in-memory sliceData and the stored row keep
		// it after the refusal.
		assertEquals(0.12, AppConfig.getInstance().sliceData.getLayer_height(), 0);
		assertEquals(0.12, storedLayerHeight(slice), 0);
	}

	@Test
	public void aClearedFieldKeepsItsValue() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class);
		Activity slice = SysConfigTest.openTool(main, 1);
		SysConfigTest.enter((TextView) slice.findViewById(R.id.layer_height), "");
		slice.findViewById(R.id.advanced).performClick();
		// retraction_speed is found only once the advanced section is shown, hence the wait.
		assertTrue(AppHost.runUntil(2000, () -> slice.findViewById(R.id.retraction_speed) != null));
		SysConfigTest.enter((TextView) slice.findViewById(R.id.retraction_speed), "");
		slice.findViewById(R.id.save).performClick();

		// Saving with both fields emptied keeps 0.12 and still closes the screen.
		assertEquals(0.12, storedLayerHeight(slice), 0);
		assertTrue(slice.isFinishing());
	}

	@Test
	public void resetRestoresTheDefaults() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class);
		Activity slice = SysConfigTest.openTool(main, 1);
		SysConfigTest.enter((TextView) slice.findViewById(R.id.layer_height), "0.3");
		slice.findViewById(R.id.save).performClick();
		assertEquals(0.3, storedLayerHeight(slice), 0);

		// Reopening must show the saved 0.3; reset then shows 0.12 and stores it with no further
		// save.
		slice = SysConfigTest.openTool(main, 1);
		TextView layerHeight = (TextView) slice.findViewById(R.id.layer_height);
		assertEquals("0.3", layerHeight.getText().toString());
		slice.findViewById(R.id.reset).performClick();
		assertEquals("0.12", layerHeight.getText().toString());
		assertEquals(0.12, storedLayerHeight(slice), 0);
	}
}
