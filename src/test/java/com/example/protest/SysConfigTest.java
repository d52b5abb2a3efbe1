/*
 * Tests the system settings screen, toolbox item 0, and holds helpers shared with the slicing
 * tests. openTool reaches a toolbox screen through MainActivity's tab bar, enter types on the
 * keypad popup, and choose picks a drop-down option. The first test saves a length, baud rate and
 * bed shape, then checks the SysDao row, the uploaded printer profile, a connection request and
 * the reopened values. The second saves after building MainActivity directly, before its service
 * is connected.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.db.utils.SysDao;
import com.evbenor.toolsutil.SysBaseConfig;
import com.selnero.customui.SelectedButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class SysConfigTest {

	@Before
	public void setUp() {
		Stubs.startAll();
	}

	/** Opens the toolbox tab of MainActivity, chooses the item and starts the screen it asks for. */
	static Activity openTool(MainActivity main, int item) throws Exception {
		View bar = main.findViewById(R.id.tb);
		// The centre of the bar's last quarter selects the toolbox tab.
		AppHost.tap(bar, bar.getWidth() * 3.5f / 4, bar.getHeight() / 2f);
		((ViewGroup) main.findViewById(R.id.fileselect)).getChildAt(item).performClick();
		// The item's click is recorded as a start Intent; the screen is built from that Intent so
		// its extras reach it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	static View latestPopup() {
		return shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
	}

	/** Taps the field, clears it and types the value on the KeyboardPopup2 keys, then submits. */
	static void enter(TextView field, String value) {
		field.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View keyboard = latestPopup();
		// The digit keys span 0.75 of the popup width in three columns, and row height follows key
		// width: a 400-wide popup gives keyWidth 100 and rowHeight 92 * 56 / 101 + 4, about 55.0.
		float keyWidth = keyboard.getWidth() * 0.75f / 3, rowHeight = (keyWidth - 8) * 56 / 101 + 4;
		// The key at column 3, row 0 is tapped once per character already in the field to clear
		// it.
		for (int i = field.getText().length(); i > 0; i--) {
			AppHost.tap(keyboard, keyWidth * 3.5f, rowHeight * 0.5f);
		}
		for (char c : value.toCharArray()) {
			// '1' to '9' map to 0..8 row by row, '0' to 9 and '.' to 11; '5' gives 4 (column 1,
			// row 1) and '.' gives 11 (column 2, row 3).
			int key = c == '.' ? 11 : c == '0' ? 9 : c - '1';
			AppHost.tap(keyboard, keyWidth * (key % 3 + 0.5f), rowHeight * (key / 3 + 0.5f));
		}
		// Column 3, row 2 submits the entry.
		AppHost.tap(keyboard, keyWidth * 3.5f, rowHeight * 2.5f);
	}

	static void choose(View dropDown, int option) {
		// The option index is passed as both position and id.
		dropDown.performClick();
		((ListView) latestPopup().findViewById(R.id.pop_listview)).performItemClick(null, option, option);
	}

	@Test
	public void savingPersistsTheSettingsAndReuploadsThePrinterProfile() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class);
		Activity sysConfig = openTool(main, 0);
		enter((TextView) sysConfig.findViewById(R.id.llength), "250");
		// Option 6 must be stored as the port value 250000.
		choose(sysConfig.findViewById(R.id.buadrate), 6);
		// Option 0 must upload formFactor "circular" and show R.string.cb on reopening.
		choose(sysConfig.findViewById(R.id.bedraft), 0);
		// Request count before saving, so only requests made by the save are searched for the
		// connection call.
		int before = PrinterServer.requests.size();
		sysConfig.findViewById(R.id.save).performClick();

		SysBaseConfig saved = new SysDao(sysConfig).getConfig().get(0);
		assertEquals(250f, saved.getLength(), 0);
		assertEquals(250000, saved.getConnport());
		assertTrue(sysConfig.isFinishing());
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.printerProfile
				.getAsJsonObject("profile").getAsJsonObject("volume").get("width").getAsInt() == 250));
		assertEquals("circular", PrinterServer.printerProfile.getAsJsonObject("profile").getAsJsonObject("volume").get("formFactor").getAsString());
		assertTrue(AppHost.runUntil(5000,
				() -> AppHost.since(PrinterServer.requests, before).contains("GET /api/connection")));

		Activity reopened = openTool(main, 0);
		// The length reads back as float text, "250.0".
		assertEquals("250.0", ((TextView) reopened.findViewById(R.id.llength)).getText().toString());
		assertEquals(reopened.getString(R.string.cb), ((SelectedButton) reopened.findViewById(R.id.bedraft)).getNum());
	}

	@Test
	public void aNewBaudRateIsSavedBeforeTheServiceIsConnected() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity sysConfig = openTool(main, 0);
		choose(sysConfig.findViewById(R.id.buadrate), 6);
		sysConfig.findViewById(R.id.save).performClick();
		assertEquals(250000, new SysDao(sysConfig).getConfig().get(0).getConnport());
		assertTrue(sysConfig.isFinishing());
	}
}
