/*
 * Drives the print tab's file browser, StartPrintFragment, with real files under the USB and SD
 * card mount folders and the PrinterServer upload folder. It covers browsing, refreshing, deleting
 * and starting prints. Each test opens the tab through the title bar and picks a source. It then
 * finds rows and dialogs by the text they show and clicks the on-screen row views. runPromptly
 * takes the place of AppHost.runUntil where the print start must run message by message, and
 * drawFrame stamps the frame time so the pull-to-refresh animation advances.
 */
package com.example.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.makebase.adapter.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class StartPrintFragmentTest {

	/**
	 * Every file the tests write gets this same short G-code.
	 */
	private static final String GCODE = "G21\nG90\nG1 Z0.2 F600\nG1 X10 Y0 E1\n";
	/**
	 * The spftest folders keep the tests' files apart from anything else on those mounts; usbFile
	 * sits at the USB root, so it is listed without opening a folder.
	 */
	private final File usbDir = new File("/mnt/usbhost1/spftest"), sdDir = new File("/mnt/extsd/spftest"),
			uploaded = new File(PrinterServer.uploadDir, "spf_local.gcode"), usbFile = new File("/mnt/usbhost1/spf_usb.gcode");
	private MainActivity activity;

	@Before
	public void setUp() {
		Stubs.startAll();
		PrinterServer.jobState = "Operational";
	}

	@After
	public void tearDown() {
		PrinterServer.jobState = "Operational";
		// The last entry is the upload folder's copy of the USB file, left by the upload test.
		for (File f : new File[] {usbDir, sdDir, uploaded, usbFile, new File(PrinterServer.uploadDir, usbFile.getName())}) {
			delete(f);
		}
	}

	@Test
	public void browsesFoldersUpToTheRootAndRefreshes() throws Exception {
		// notes.txt is written but must not be listed, and the folder z must come before a.gcode,
		// shown with a trailing slash.
		write(new File(usbDir, "a.gcode"));
		write(new File(usbDir, "notes.txt"));
		write(new File(usbDir, "z/inner.gcode"));
		ListView lv = openPrintTab();
		source(R.id.usb);
		View pathBar = activity.findViewById(R.id.layout);
		// At the source's root the path bar has no folder to go up to, so it only shows a toast.
		pathBar.performClick();
		assertEquals(activity.getString(R.string.alreadyroot), ShadowToast.getTextOfLatestToast());
		lv.performItemClick(row(lv, "spftest/"), position(lv, "spftest/"), 0);
		assertEquals(Arrays.asList("z/", "a.gcode"), shown(lv));
		// Waits a little over a second before the next tap into a folder.
		AppHost.runUntil(1100, null);
		lv.performItemClick(row(lv, "z/"), position(lv, "z/"), 0);
		assertEquals(Arrays.asList("inner.gcode"), shown(lv));
		assertTrue(((TextView) activity.findViewById(R.id.start_tv)).getText().toString().endsWith("/spftest/z"));
		// From spftest/z, the path bar goes back up to spftest.
		pathBar.performClick();
		assertEquals(Arrays.asList("z/", "a.gcode"), shown(lv));
		// b.gcode is added after the listing, so only a refresh can show it.
		write(new File(usbDir, "b.gcode"));
		View refresh = activity.findViewById(R.id.refreshlayout);
		swipeDown(refresh);
		// An offscreen canvas the size of the refresh layout, drawn on each check so the spinner's
		// animation can run to its end.
		Canvas screen = new Canvas(Bitmap.createBitmap(refresh.getWidth(), refresh.getHeight(), Bitmap.Config.ARGB_8888));
		assertTrue(AppHost.runUntil(3000, () -> {
			drawFrame(refresh, screen);
			return shown(lv).contains("b.gcode");
		}));
	}

	@Test
	public void longPressDeletesAfterConfirmation() throws Exception {
		File file = new File(sdDir, "old.gcode");
		write(file);
		write(new File(sdDir, "keep.gcode"));
		ListView lv = openPrintTab();
		source(R.id.sdcard);
		lv.performItemClick(row(lv, "spftest/"), position(lv, "spftest/"), 0);
		// A long press asks for confirmation; after yes, the file is gone from disk and the list
		// is rebuilt without it.
		row(lv, "old.gcode").performLongClick();
		dialog(activity.getString(R.string.isdel)).findViewById(R.id.connect_btn_yes).performClick();
		assertFalse(file.exists());
		assertEquals(Arrays.asList("keep.gcode"), shown(lv));
	}

	@Test
	public void printsAFileOfTheUploadFolderByItsUrl() throws Exception {
		write(uploaded);
		ListView lv = openPrintTab();
		int before = PrinterServer.requests.size();
		printAndWait(lv, uploaded.getName());
		// A file already in the upload folder is started by its own URL.
		assertTrue(AppHost.since(PrinterServer.requests, before).stream()
				.anyMatch(r -> r.startsWith("POST /api/files/local/spf_local.gcode")));
	}

	@Test
	public void uploadsAFileFromElsewhereThenPrintsIt() throws Exception {
		write(usbFile);
		ListView lv = openPrintTab();
		source(R.id.usb);
		int before = PrinterServer.requests.size();
		printAndWait(lv, usbFile.getName());
		// A file from USB is first sent to /api/files/local itself, then printed.
		assertTrue(AppHost.since(PrinterServer.requests, before).contains("POST /api/files/local"));
	}

	@Test
	public void printingWhileNotConnectedShowsTheConnectingDialog() throws Exception {
		write(uploaded);
		ListView lv = openPrintTab();
		int before = PrinterServer.requests.size();
		// With the serial link marked closed, tapping a file must show the connecting dialog and
		// send nothing to the server within the next second.
		AppConfig.getInstance().serialOpen = false;
		lv.performItemClick(row(lv, uploaded.getName()), position(lv, uploaded.getName()), 0);
		assertTrue(dialog(activity.getString(R.string.connecting)).isShowing());
		AppHost.runUntil(1000, null);
		assertFalse(AppHost.since(PrinterServer.requests, before).stream()
				.anyMatch(r -> r.startsWith("POST /api/files/local")));
	}

	// Taps a G-code file, confirms, and waits for the stand-in to print it and the printing tab to show
	private void printAndWait(ListView lv, String name) throws Exception {
		lv.performItemClick(row(lv, name), position(lv, name), 0);
		dialog(activity.getString(R.string.isprint)).findViewById(R.id.connect_btn_yes).performClick();
		assertTrue(runPromptly(10000, () -> activity.getFragmentManager().findFragmentByTag(PrintingFragment3.TAG) != null
				&& activity.getFragmentManager().findFragmentByTag(PrintingFragment3.TAG).isVisible()));
		assertTrue(AppHost.runUntil(10000, () -> name.equals(PrinterServer.jobFile) && "Printing".equals(PrinterServer.jobState)));
	}

	// Runs the main looper as a device's runs, each message as soon as it is posted, with its clock in step with real
	// time. (The print's listener is called twice, switching tabs twice: in AppHost.runUntil's 50 ms batches both
	// switches would run before the first switch's fragment transaction, which then adds PrintingFragment3 twice.)
	private static boolean runPromptly(long millis, Callable<Boolean> condition) throws Exception {
		// clock holds the time up to which the looper has run; each pass idles it forward by the
		// real time since then, so if 30 ms pass between checks, 30 ms of posted messages run.
		long start = System.currentTimeMillis(), clock = start;
		while (!condition.call()) {
			long now = System.currentTimeMillis();
			// Returns false once more than millis of real time have passed without the condition
			// holding.
			if (now - start > millis) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
		}
		return true;
	}

	// Launches the app, waits for the printer connection and opens the first tab (the title bar's first quarter)
	private ListView openPrintTab() throws Exception {
		activity = AppHost.launch(MainActivity.class);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		View bar = activity.findViewById(R.id.tb);
		// One eighth of the width is the middle of the bar's first quarter.
		AppHost.tap(bar, bar.getWidth() / 8f, bar.getHeight() / 2f);
		assertTrue(AppHost.runUntil(3000, () -> activity.findViewById(R.id.start_lv) != null
				&& activity.findViewById(R.id.start_lv).isShown()));
		return (ListView) activity.findViewById(R.id.start_lv);
	}

	private void source(int button) {
		View b = activity.findViewById(button);
		// Taps the button's centre, after AppHost.tap has drawn it.
		AppHost.tap(b, b.getWidth() / 2f, b.getHeight() / 2f);
	}

	private static List<String> shown(ListView lv) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Builds a fresh view for each adapter item and takes its text, so it sees the whole
			// list whether or not rows are on screen; each item view must be a TextView.
			names.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
		}
		return names;
	}

	private static int position(ListView lv, String name) {
		// Returns -1 when the name is not listed.
		return shown(lv).indexOf(name);
	}

	// The row on screen showing the name, scrolled into view
	private static View row(ListView lv, String name) throws Exception {
		int at = position(lv, name);
		assertTrue(name + " listed", at >= 0);
		// Scrolls so the row is laid out; its child index is the position minus the first visible
		// position, and found carries the row out of the lambda.
		lv.setSelection(at);
		View[] found = new View[1];
		assertTrue(AppHost.runUntil(2000, () -> {
			View child = lv.getChildAt(at - lv.getFirstVisiblePosition());
			found[0] = child;
			return child != null && name.equals(((TextView) child).getText().toString());
		}));
		return found[0];
	}

	private static Dialog dialog(String messageStart) {
		// Searches from the newest shown dialog back, so the latest one with a matching message
		// wins; only dialogs still showing count.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog d = ShadowDialog.getShownDialogs().get(i);
			TextView message = (TextView) d.findViewById(R.id.connect_tv);
			if (d.isShowing() && message != null && message.getText().toString().startsWith(messageStart)) {
				return d;
			}
		}
		throw new AssertionError("no dialog " + messageStart);
	}

	// A finger's pull down from the top of the list
	private static void swipeDown(View layout) throws Exception {
		// All events share the down time t: after the press at y 10, there is a move every 20 px
		// from y 30 to 410, twenty in all timed t + y, then the release at t + 450, a 400 px pull.
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 410; y += 20) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, 410, 0));
	}

	// Draws the view as the screen's frame now would (ViewRootImpl stamps the frame time the views' animations run by):
	// the spinner's animation, which ends in the refresh, runs as the screen draws its frames
	private static void drawFrame(View view, Canvas screen) throws Exception {
		// Both fields are private framework fields reached by reflection; mAttachInfo is set only
		// while the view is attached.
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(view);
		Field frameTime = info.getClass().getDeclaredField("mDrawingTime");
		frameTime.setAccessible(true);
		frameTime.setLong(info, SystemClock.uptimeMillis());
		view.draw(screen);
	}

	private static void write(File file) throws Exception {
		// Creates missing parent folders, such as z for inner.gcode.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), GCODE.getBytes(StandardCharsets.UTF_8));
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion;
		// file.delete then removes the file or the emptied folder, and a missing path is passed
		// over without error.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
