/*
 * Robolectric tests of the printer console tab against the printer test server. setUp launches the
 * app, taps the third quarter of the tab bar (x = width × 2.5 / 4) and keeps the console's view
 * once its fragment is visible. Tests type through the popup keyboard or set the input text
 * directly, tap send, and check what PrinterServer received and what the log list shows. Others
 * check refusals while printing or disconnected, clearing, auto-scroll, and that removing the
 * fragment leaves no pending refresh.
 */
package com.example.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class ConsoleFragmentTest {

	private MainActivity activity;
	private View console;

	@Before
	public void setUp() throws Exception {
		Stubs.startAll();
		activity = AppHost.launch(MainActivity.class);
		View bar = activity.findViewById(R.id.tb);
		AppHost.tap(bar, bar.getWidth() * 2.5f / 4, bar.getHeight() / 2f);
		assertTrue(AppHost.runUntil(5000, () -> activity.getFragmentManager().findFragmentByTag(ConsoleFragment.TAG) != null
				&& activity.getFragmentManager().findFragmentByTag(ConsoleFragment.TAG).isVisible()));
		console = activity.getFragmentManager().findFragmentByTag(ConsoleFragment.TAG).getView();
	}

	/**
	 * Reads every adapter item, not only the rows on screen.
	 */
	private static List<String> shown(ListView list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add((String) list.getAdapter().getItem(i));
		}
		return items;
	}

	@Test
	public void typedCommandReachesThePrinterAndItsLogIsListed() throws Exception {
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen && PrinterServer.connected));
		EditText input = (EditText) console.findViewById(R.id.console_et);
		AppHost.tap(input, 5, 5);
		View keyboard = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
		assertTrue(AppHost.runUntil(2000, () -> keyboard.getWidth() > 0));
		// The keyboard is treated as ten columns by five rows, and a key given as {row, column} is
		// tapped at its cell's centre, e.g. {3, 6} at x = 6.5 × kw, y = 3.5 × kh.
		float kw = keyboard.getWidth() / 10f, kh = keyboard.getHeight() / 5f;
		// M 1 1 7 space K B X, del (drops the X), then the send key
		int[][] keys = {{3, 6}, {0, 0}, {0, 0}, {0, 6}, {4, 0}, {2, 7}, {3, 4}, {3, 1}, {3, 8}, {4, 8}};
		for (int[] key : keys) {
			AppHost.tap(keyboard, (key[1] + 0.5f) * kw, (key[0] + 0.5f) * kh);
		}
		// The X typed before delete must not reach the printer, and the input empties once the
		// line is sent.
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.commands.contains("M117 KB")));
		assertEquals("", input.getText().toString());
		ListView list = (ListView) console.findViewById(R.id.console_lv);
		assertTrue(AppHost.runUntil(5000, () -> shown(list).contains("Send: M117 KB")));
	}

	@Test
	public void keyboardSendIsRefusedWhilePrinting() throws Exception {
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen && PrinterServer.connected));
		EditText input = (EditText) console.findViewById(R.id.console_et);
		AppHost.tap(input, 5, 5);
		input.setText("M117 BUSY");
		View keyboard = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
		assertTrue(AppHost.runUntil(2000, () -> keyboard.getWidth() > 0));
		// Set after the keyboard is up, so only the send press meets the printing flag.
		AppConfig.getInstance().printing = true;
		// 0.85 and 0.9 of the keyboard size are the centre of column 8, row 4 in the grid above,
		// the send key used in the first test.
		AppHost.tap(keyboard, keyboard.getWidth() * 0.85f, keyboard.getHeight() * 0.9f);
		assertEquals(activity.getString(R.string.heating), ShadowToast.getTextOfLatestToast());
		AppHost.runUntil(1000, null);
		assertFalse(PrinterServer.commands.contains("M117 BUSY"));
	}

	@Test
	public void closingTheConsoleEndsItsRefresh() throws Exception {
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(ConsoleFragment.TAG);
		// commitNow removes the fragment at once, so its teardown has run before the handler is
		// checked.
		activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
		Handler handler = ReflectionHelpers.getField(fragment, "handler");
		// No refreshRunnable may remain queued on the fragment's handler after removal.
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(fragment, "refreshRunnable")));
	}

	@Test
	public void sendIsRefusedWhileNotConnected() throws Exception {
		EditText input = (EditText) console.findViewById(R.id.console_et);
		input.setText("M117 OFFLINE");
		// Counting toasts before the tap proves exactly one is shown.
		int toasts = ShadowToast.shownToastCount();
		AppConfig.getInstance().serialOpen = false;
		View send = console.findViewById(R.id.lb_send);
		AppHost.tap(send, 10, 10);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.connecting), ShadowToast.getTextOfLatestToast());
		// The refused text stays in the input.
		assertEquals("M117 OFFLINE", input.getText().toString());
		AppHost.runUntil(1000, null);
		assertFalse(PrinterServer.commands.contains("M117 OFFLINE"));
	}

	@Test
	public void clearEmptiesTheList() throws Exception {
		ListView list = (ListView) console.findViewById(R.id.console_lv);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		((EditText) console.findViewById(R.id.console_et)).setText("M117 CLEAR");
		AppHost.tap(console.findViewById(R.id.lb_send), 10, 10);
		assertTrue(AppHost.runUntil(5000, () -> shown(list).contains("Send: M117 CLEAR")));
		View clear = console.findViewById(R.id.lb_clear);
		AppHost.tap(clear, 10, 10);
		assertTrue(AppHost.runUntil(3000, () -> list.getAdapter().getCount() == 0));
	}

	@Test
	public void autoScrollFollowsTheLogUntilUnchecked() throws Exception {
		ListView list = (ListView) console.findViewById(R.id.console_lv);
		EditText input = (EditText) console.findViewById(R.id.console_et);
		View send = console.findViewById(R.id.lb_send);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		// Ten commands joined by commas in one send, enough rows to overflow the list so scrolling
		// can be seen.
		input.setText("M117 A1,M117 A2,M117 A3,M117 A4,M117 A5,M117 A6,M117 A7,M117 A8,M117 A9,M117 A10");
		AppHost.tap(send, 10, 10);
		// Waits until the log holds the ok reply, lists M117 A10 as an entry after the first, and
		// shows its last row.
		assertTrue(AppHost.runUntil(5000, () -> shown(list).contains("Recv: ok") && shown(list).indexOf("Send: M117 A10") > 0
				&& list.getLastVisiblePosition() == list.getCount() - 1));
		// Clicking the scroll control turns auto-scroll off.
		console.findViewById(R.id.scroll).performClick();
		input.setText("M117 B1,M117 B2,M117 B3,M117 B4,M117 B5,M117 B6,M117 B7,M117 B8,M117 B9,M117 B10");
		AppHost.tap(send, 10, 10);
		assertTrue(AppHost.runUntil(5000, () -> shown(list).contains("Send: M117 B10")));
		AppHost.runUntil(500, null);
		// With auto-scroll off, the view stays put while the second batch is appended, leaving
		// more than ten rows below the last visible one.
		assertTrue(list.getLastVisiblePosition() < list.getCount() - 10);
	}
}
