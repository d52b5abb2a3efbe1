/*
 * Robolectric tests of the machine-control tab, which the main activity shows on launch, run
 * against the printer test server. launch waits until the nozzle temperature shows and the link is
 * open, then records the request count so received and receives see only this test's requests. The
 * helpers drive the custom views with raw touch events, popup lists and the keypad dialog. Tests
 * then check the requests and G-code PrinterServer gets for jogging, homing, nozzle choice,
 * extruding, heater targets, the fan, the connecting dialog and resuming a saved print. The
 * saved-state file and PrinterServer's static fields are reset around each test so no state passes
 * to the next.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.makebase.adapter.AppConfig;
import com.selnero.customui.LoadingDialog;
import com.selnero.customui.SelectedButton;
import com.selnero.customui.TempBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class MachineControlFragmentTest {

	/**
	 * Saved print state read at start; when present the resume dialog appears, so setUp deletes it
	 * for the other tests.
	 */
	private static final File STATE = new File("/mnt/sdcard/dsv");
	private MainActivity activity;
	private View root;
	private int before;

	@Before
	public void setUp() {
		Stubs.startAll();
		STATE.delete();
		PrinterServer.jobState = "Operational";
		// Nozzle at 25 degrees with no target, too cold to extrude, unless a test raises it before
		// launching.
		PrinterServer.actual.put("tool0", 25f);
		PrinterServer.target.put("tool0", 0f);
	}

	@After
	public void tearDown() {
		STATE.delete();
		new File(PrinterServer.uploadDir, "resume.gcode").delete();
		PrinterServer.jobState = "Operational";
		PrinterServer.jobFile = null;
		PrinterServer.completion = 0;
	}

	/** Launches the app on this tab and waits until the printer is connected and its temperatures shown. */
	private void launch() throws Exception {
		activity = AppHost.launch(MainActivity.class);
		root = activity.getFragmentManager().findFragmentByTag(MachineControlFragment.TAG).getView();
		final TextView tool = root.findViewById(R.id.extruderTemp);
		assertTrue(AppHost.runUntil(20000, () -> tool.getText().length() > 0 && AppConfig.getInstance().serialOpen));
		// Later checks read only requests from this index on.
		before = PrinterServer.requests.size();
	}

	private List<String> received() {
		return AppHost.since(PrinterServer.requests, before);
	}

	private boolean receives(final String request) throws Exception {
		// Polls for up to five seconds for one exact request line: method, path and body.
		return AppHost.runUntil(5000, () -> received().contains(request));
	}

	/** A finger going down at (x, y1) and lifting at (x, y2), after the view has drawn. */
	private static void touch(View view, float x, float y1, float y2) {
		// The view is drawn once into a throwaway bitmap before the touches are sent.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		// Down, move and up events are 20 ms apart at one x. A drag passes different y1 and y2; a
		// tap passes the same y twice.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y2, 0));
	}

	/** Opens a dropdown (nozzle or extrude length) and picks the item at the position; returns how many it offered. */
	private int choose(int button, int position) {
		root.findViewById(button).performClick();
		ListView list = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_listview);
		list.performItemClick(null, position, position);
		return list.getAdapter().getCount();
	}

	/** Types the keys on the temperature dialog's NumKeyBoard ('d' delete, 's' submit). */
	private static void type(Dialog dialog, String keys) {
		View keyboard = dialog.findViewById(R.id.keyboard);
		// Three keys per row; the width is divided as an int before becoming a float, and the row
		// height is derived from the key width.
		float keyWidth = keyboard.getWidth() / 3, rowHeight = (keyWidth - 8) * 56 / 101 + 10;
		// Keys in reading order, three per row: 1 to 3, 4 to 6, 7 to 9, then delete, 0 and submit.
		String layout = "123456789d0s";
		for (char key : keys.toCharArray()) {
			int index = layout.indexOf(key);
			// The index picks the cell. For example, '8' is index 7, so column 1 and row 2; 's' is
			// index 11, so column 2 and row 3.
			AppHost.tap(keyboard, (index % 3 + 0.5f) * keyWidth, (index / 3 + 0.5f) * rowHeight);
		}
	}

	/** Taps a heater bar twice at the same spot (the second time on the marker the first one set) and returns the dialog it opens. */
	private Dialog openKeyboard(View bar) {
		touch(bar, 20, bar.getHeight() / 2f, bar.getHeight() / 2f);
		touch(bar, 20, bar.getHeight() / 2f, bar.getHeight() / 2f);
		// Runs the main looper's queued work so the dialog is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void jogsByTheChosenStepAndHomes() throws Exception {
		launch();
		View step = root.findViewById(R.id.move_unit), xy = root.findViewById(R.id.sv_move), z = root.findViewById(R.id.z_move);
		// One sixth of the step control's width, the centre of its first third, selects the 10
		// step.
		AppHost.tap(step, step.getWidth() / 6f, step.getHeight() / 2f);
		assertEquals(10f, AppConfig.getInstance().moveStep, 0);
		int commands = PrinterServer.commands.size();
		// A tap 45 px from the top of the XY pad jogs Y by +10, and a tap at its centre homes X
		// and Y.
		AppHost.tap(xy, xy.getWidth() / 2f, 45);
		AppHost.tap(xy, xy.getWidth() / 2f, xy.getHeight() / 2f);
		// A tap near the bottom of the Z control jogs Z by -10; its centre homes Z.
		AppHost.tap(z, z.getWidth() / 2f, z.getHeight() - 40);
		AppHost.tap(z, z.getWidth() / 2f, z.getHeight() / 2f);
		assertTrue(receives("POST /api/printer/printhead {\"command\": \"jog\", \"y\": 10.0}"));
		assertTrue(receives("POST /api/printer/printhead {\"command\": \"jog\", \"z\": -10.0}"));
		// Only G-code sent after the taps is looked at.
		assertTrue(AppHost.runUntil(5000, () -> AppHost.since(PrinterServer.commands, commands).containsAll(Arrays.asList("G1 Y10 F6000", "G28 X0 Y0", "G1 Z-10 F6000", "G28 Z0"))));
	}

	@Test
	public void choosesTheSecondNozzleWhenTheSettingsHaveTwo() throws Exception {
		launch();
		// With two print heads configured, the nozzle dropdown offers two entries, and picking
		// entry 1 shows 2 on the button.
		AppConfig.getInstance().sysConfig.setPrinthead(2);
		assertEquals(2, choose(R.id.selected_btn, 1));
		assertEquals("2", ((SelectedButton) root.findViewById(R.id.selected_btn)).getNum());
		TempBar bar = root.findViewById(R.id.extruderBar);
		// A drag from 60 px above the bar's bottom up to its middle sets a target, which must
		// reach tool1 and be sent as M104 with T1.
		touch(bar, bar.getWidth() / 2f, bar.getHeight() - 60, bar.getHeight() / 2f);
		final float temp = bar.getTargetTemp();
		assertTrue(temp > 0);
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.target.get("tool1") == temp));
		assertTrue(PrinterServer.commands.contains("M104 T1 S" + (int) temp));
	}

	@Test
	public void extrudesAndRetractsTheChosenLengthWithOneHead() throws Exception {
		launch();
		// The extrude length dropdown offers three lengths. Entry 2 gives 10 mm, sent after G91 as
		// E10.0 and E-10.0 at F300.
		assertEquals(3, choose(R.id.extruder_minus, 2));
		View plus = root.findViewById(R.id.lb_plus), minus = root.findViewById(R.id.lb_minus);
		AppHost.tap(plus, plus.getWidth() / 2f, plus.getHeight() / 2f);
		assertTrue(receives("POST /api/printer/command {\"command\":\"G91\"}"));
		assertTrue(receives("POST /api/printer/command {\"command\":\"G1 E10.0 F300\"}"));
		AppHost.tap(minus, minus.getWidth() / 2f, minus.getHeight() / 2f);
		assertTrue(receives("POST /api/printer/command {\"command\":\"G1 E-10.0 F300\"}"));
	}

	@Test
	public void selectsTheToolThenExtrudesWithTwoHeads() throws Exception {
		// Nozzle already at 200, so the two-head extrude passes the temperature check.
		PrinterServer.actual.put("tool0", 200f);
		PrinterServer.target.put("tool0", 200f);
		launch();
		AppConfig.getInstance().sysConfig.setPrinthead(2);
		final TempBar bar = root.findViewById(R.id.extruderBar);
		assertTrue(AppHost.runUntil(5000, () -> bar.getNowTemp() > 170));
		View plus = root.findViewById(R.id.lb_plus);
		AppHost.tap(plus, plus.getWidth() / 2f, plus.getHeight() / 2f);
		String select = "POST /api/printer/tool {\"command\": \"select\",\"tool\": \"tool0\"}";
		String extrude = "POST /api/printer/tool {\"command\": \"extrude\",\"amount\": 1.0}";
		assertTrue(receives(extrude));
		// The tool must be selected before the extrude request is sent.
		assertTrue(received().indexOf(select) >= 0 && received().indexOf(select) < received().indexOf(extrude));
	}

	@Test
	public void refusesToExtrudeBelowTheMinimumTemperature() throws Exception {
		launch();
		// The nozzle is still at 25 from setUp, so the two-head extrude is refused with a toast
		// and no tool request is sent.
		AppConfig.getInstance().sysConfig.setPrinthead(2);
		View plus = root.findViewById(R.id.lb_plus);
		AppHost.tap(plus, plus.getWidth() / 2f, plus.getHeight() / 2f);
		assertEquals(activity.getString(R.string.mctoasttemp), ShadowToast.getTextOfLatestToast());
		AppHost.runUntil(1000, null);
		for (String request : received()) {
			assertFalse(request, request.startsWith("POST /api/printer/tool"));
		}
	}

	@Test
	public void setsTheNozzleTargetByDraggingItsBar() throws Exception {
		launch();
		TempBar bar = root.findViewById(R.id.extruderBar);
		touch(bar, bar.getWidth() / 2f, bar.getHeight() - 60, bar.getHeight() / 2f);
		final int temp = bar.getTargetTemp();
		assertTrue(temp > 0);
		// The bar's integer target is sent as a float, e.g. 180 becomes 180.0.
		assertTrue(receives("POST /api/printer/tool {\"command\": \"target\",\"targets\": {\"tool0\": " + (float) temp + "}}"));
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.target.get("tool0") == temp));
	}

	@Test
	public void setsTheBedTargetOnTheKeyboard() throws Exception {
		launch();
		Dialog dialog = openKeyboard(root.findViewById(R.id.bedBar));
		type(dialog, "86");
		assertEquals("86", ((EditText) dialog.findViewById(R.id.dialog_et)).getText().toString());
		type(dialog, "s");
		assertFalse(dialog.isShowing());
		assertTrue(receives("POST /api/printer/bed {\"command\": \"target\",\"target\": 86.0}"));
	}

	@Test
	public void refusesATargetAboveTheMaximum() throws Exception {
		launch();
		Dialog dialog = openKeyboard(root.findViewById(R.id.extruderBar));
		// 261 is rejected on submit with the maximum toast, so no later request may contain that
		// number.
		type(dialog, "261s");
		assertEquals(activity.getString(R.string.mctoastheight), ShadowToast.getTextOfLatestToast());
		AppHost.runUntil(1000, null);
		for (String request : received()) {
			assertFalse(request, request.contains("261"));
		}
	}

	@Test
	public void turnsTheHeatersOff() throws Exception {
		// Both heaters start with a target of 50, so turning them off is a visible change to 0.
		PrinterServer.target.put("tool0", 50f);
		PrinterServer.target.put("bed", 50f);
		launch();
		View nozzleOff = root.findViewById(R.id.extruderBtn), bedOff = root.findViewById(R.id.bedBtn);
		AppHost.tap(nozzleOff, nozzleOff.getWidth() / 2f, nozzleOff.getHeight() / 2f);
		AppHost.tap(bedOff, bedOff.getWidth() / 2f, bedOff.getHeight() / 2f);
		assertTrue(receives("POST /api/printer/tool {\"command\": \"target\",\"targets\": {\"tool0\": 0.0}}"));
		assertTrue(receives("POST /api/printer/bed {\"command\": \"target\",\"target\": 0.0}"));
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.target.get("tool0") == 0 && PrinterServer.target.get("bed") == 0));
	}

	@Test
	public void switchesTheFanOnAndOff() throws Exception {
		PrinterServer.fan = 0;
		launch();
		View fan = root.findViewById(R.id.fanBtn);
		AppHost.tap(fan, fan.getWidth() / 2f, fan.getHeight() / 2f);
		// The first press sets the fan to 255; the second sends M106 S0.
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.fan == 255));
		AppHost.tap(fan, fan.getWidth() / 2f, fan.getHeight() / 2f);
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.fan == 0));
		assertTrue(received().contains("POST /api/printer/command {\"command\":\"M106 S0\"}"));
	}

	@Test
	public void showsTheConnectingDialogWhileThePrinterIsNotOperational() throws Exception {
		launch();
		// Takes the printer offline and waits for the app to notice before tapping.
		PrinterServer.connected = false;
		assertTrue(AppHost.runUntil(10000, () -> !AppConfig.getInstance().serialOpen));
		View xy = root.findViewById(R.id.sv_move);
		AppHost.tap(xy, xy.getWidth() / 2f, xy.getHeight() / 2f);
		LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.connecting), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		// The home request from the pad centre must not go out while connecting.
		assertFalse(received().contains("POST /api/printer/printhead {\"command\": \"home\",  \"axes\": [\"x\", \"y\"]  }"));
		// The connecting dialog must close on its own within 20 s.
		assertTrue(AppHost.runUntil(20000, () -> !dialog.isShowing()));
	}

	private LoadingDialog resumeDialog() throws Exception {
		new File(PrinterServer.uploadDir).mkdirs();
		// A three-line G-code file, plus a state file giving progress 40.0 and that file's path;
		// launch then shows the resume dialog.
		Files.write(new File(PrinterServer.uploadDir, "resume.gcode").toPath(), "G28\nG1 X10 Y10 F3000\nG1 X20 E1\n".getBytes(StandardCharsets.UTF_8));
		Files.write(STATE.toPath(), ("progress:40.0\n" + PrinterServer.uploadDir + "/resume.gcode\n").getBytes(StandardCharsets.UTF_8));
		launch();
		final String title = activity.getString(R.string.resumedlgtitle);
		assertTrue(AppHost.runUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && title.equals(
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString())));
		return (LoadingDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void resumesTheSavedPrintAfterPowerLoss() throws Exception {
		resumeDialog().findViewById(R.id.connect_btn_yes).performClick();
		assertTrue(receives("POST /api/files/local/resume.gcode {\"command\": \"select\",\"print\": false}"));
		// After selecting the file without printing, the app sends the contiune request, and the
		// job then runs as resume.gcode.
		assertTrue(receives("GET /api/job/contiune"));
		assertTrue(AppHost.runUntil(5000, () -> "Printing".equals(PrinterServer.jobState) && "resume.gcode".equals(PrinterServer.jobFile)));
		// the print ends here, so that no late answer about it reaches the next test's app
		PrinterServer.jobState = "Operational";
		AppHost.runUntil(2500, null);
	}

	@Test
	public void cancellingTheResumeDeletesTheSavedState() throws Exception {
		resumeDialog().findViewById(R.id.connect_btn_no).performClick();
		// Declining the resume deletes the saved state file.
		assertFalse(STATE.exists());
	}
}
