/*
 * Drives the printing screen, PrintingFragment3, end to end against the PrinterServer stub. Each
 * test launches MainActivity through AppHost and waits for the printer link. It then starts a job
 * through the server's REST API and watches the screen or the server's static fields. setUp and
 * tearDown share that server's static state (job state, completion, rate, sensor, job file) and
 * its upload folder, so each test leaves them as the next expects. Helpers read views by id and
 * private fields through ReflectionHelpers, and requestsSince counts the requests logged after a
 * recorded size.
 */
package com.example.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.makebase.adapter.AppConfig;
import com.evbenor.opengl.GcodeLoader;
import com.evbenor.opengl.GcodeModel;
import com.socket.ConsoleLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.CloudService;
import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class PrintingFragment3Test {

	private static final String FILE = "cube.gcode";
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Stubs.startAll();
		// The job starts idle at 0 % and the rate is set to 1 % per second, so a test still sees
		// the job running; the finishing test raises the rate itself.
		PrinterServer.jobState = "Operational";
		PrinterServer.completion = 0;
		PrinterServer.percentPerSecond = 1;
		// Six moves over two layers, Z 0.2 and Z 0.4, written into the server's upload folder
		// where its file API finds them.
		File gcode = new File(PrinterServer.uploadDir, FILE);
		gcode.getParentFile().mkdirs();
		Files.write(gcode.toPath(), "G1 Z0.2 F600\nG1 X10 Y0 E1\nG1 X10 Y10 E2\nG1 Z0.4 F600\nG1 X0 Y10 E3\nG1 X0 Y0 E4\n"
				.getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		// These fields are static and outlive each test, so they are reset to fixed values; the
		// rate goes back to 5 here, while setUp sets 1 for this class.
		PrinterServer.percentPerSecond = 5;
		PrinterServer.filamentSensor = 1;
		PrinterServer.jobState = "Operational";
		PrinterServer.completion = 0;
		PrinterServer.jobFile = null;
		// Removes every file a test here can create, including the copy with no extension and the
		// slicing test's model and output.
		for (String name : new String[] {FILE, "cube", "tri.stl", "tri.gcode"}) {
			new File(PrinterServer.uploadDir, name).delete();
		}
	}

	// Starts the print on the stand-in as its REST API does, and waits for the printing screen's first update
	private PrintingFragment3 startPrint() throws Exception {
		return startPrint(FILE);
	}

	private PrintingFragment3 startPrint(String file) throws Exception {
		launch();
		// Selecting with print true makes the server start the job; 204 is the status the test
		// expects, and the screen must then switch on its own.
		assertEquals(204, post("/api/files/local/" + file, "{\"command\": \"select\", \"print\": true}"));
		assertTrue(AppHost.runUntil(20000, () -> fragment() != null && fragment().isVisible()
				&& text(R.id.printtime).contains(file)));
		// the GL thread's part, which has no surface under Robolectric
		((GLSurfaceView.Renderer) ReflectionHelpers.getField(fragment(), "renderer")).onSurfaceCreated(null, null);
		return fragment();
	}

	private void launch() throws Exception {
		activity = AppHost.launch(MainActivity.class);
		assertNotNull(AppConfig.getInstance().serviceListener);
		// serviceListener being set shows that AppHost bound mService; the wait then covers both
		// the server seeing a connection and the app marking its serial link open.
		assertTrue(AppHost.runUntil(20000, () -> PrinterServer.connected && AppConfig.getInstance().serialOpen));
	}

	private static int post(String path, String json) throws Exception {
		// The URL and the X-Api-Key value come from AppConfig; only the status code is read, never
		// the body.
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getInstance().localServerUrl + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("X-Api-Key", AppConfig.getInstance().licenseKey);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}

	private PrintingFragment3 fragment() {
		return (PrintingFragment3) activity.getFragmentManager().findFragmentByTag(PrintingFragment3.TAG);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The progress bar's value is read from its private progress field by reflection.
	 */
	private int progress() {
		return ReflectionHelpers.<Integer>getField(activity.findViewById(R.id.progressbar), "progress");
	}

	/**
	 * Compares with all spaces removed, so JSON spacing does not matter: a request logged as
	 * {"command":"pause"} still matches the spaced form given by a test.
	 */
	private int requestsSince(int before, String request) {
		int n = 0;
		for (String r : AppHost.since(PrinterServer.requests, before)) {
			n += r.replace(" ", "").equals(request.replace(" ", "")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void showsTheRisingProgressAndTheFileName() throws Exception {
		// tool0 reads 25 with target 0, shown as "25℃/0"; with only tool0 reported, the second
		// tool's row must stay hidden.
		PrinterServer.actual.put("tool0", 25f);
		PrinterServer.target.put("tool0", 0f);
		startPrint();
		// The printed time is HH:MM:SS, with two spaces after the file name and one trailing
		// space.
		assertTrue(text(R.id.printtime).matches("File: cube\\.gcode  Printed: \\d\\d:\\d\\d:\\d\\d "));
		assertTrue(AppHost.runUntil(5000, () -> text(R.id.printing_tool1).equals("25℃/0")));
		final int first = progress();
		// progress is sampled once, then must grow while the stub's completion rises at 1 % per
		// second.
		assertTrue(AppHost.runUntil(5000, () -> progress() > first));
		assertEquals(View.GONE, activity.findViewById(R.id.tool2layout).getVisibility());
	}

	@Test
	public void showsAFileNameWithoutExtension() throws Exception {
		// The same G-code copied under a name with no extension, which the screen must show as it
		// is.
		Files.copy(new File(PrinterServer.uploadDir, FILE).toPath(), new File(PrinterServer.uploadDir, "cube").toPath());
		startPrint("cube");
		assertTrue(text(R.id.printtime).startsWith("File: cube  Printed: "));
	}

	@Test
	public void stoppingTheScreenEndsItsPolling() throws Exception {
		PrintingFragment3 printing = startPrint();
		// Detaching runs the fragment's stop path; afterwards its handler must hold no pending
		// poll callback, or polling would go on for a screen no longer shown.
		activity.getFragmentManager().beginTransaction().detach(printing).commitNow();
		Handler handler = ReflectionHelpers.getField(printing, "handler");
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(printing, "pollRunnable")));
	}

	@Test
	public void previewsTheGcodeUpToThePrintedHeight() throws Exception {
		PrintingFragment3 printing = startPrint();
		// Halfway through, the preview must finish loading (its loading image hidden) and cut the
		// model at the first layer, Z 0.2, shifted by the loader's Z offset: with that offset at
		// -0.3, the expected currentZ is -0.1.
		PrinterServer.completion = 50;
		final GcodeModel model = ReflectionHelpers.getField(printing, "model");
		assertTrue(AppHost.runUntil(8000, () -> activity.findViewById(R.id.loadingimg).getVisibility() == View.GONE
				&& Math.abs(model.currentZ - (GcodeLoader.getZOffset() + 0.2f)) < 1e-4));
		assertEquals(-0.3f, GcodeLoader.getZOffset(), 1e-4);
		assertEquals(-80f, model.xAngle, 0); // the view angles' row in tb_modelshow
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gcode_view).getVisibility());
	}

	@Test
	public void showsTheSlicingProgressWhileSlicing() throws Exception {
		// A one-facet ASCII STL for the server to slice into tri.gcode.
		Files.write(new File(PrinterServer.uploadDir, "tri.stl").toPath(), ("solid t\nfacet normal 0 0 1\nouter loop\n"
				+ "vertex 0 0 0\nvertex 10 0 0\nvertex 0 10 1\nendloop\nendfacet\nendsolid t\n").getBytes(StandardCharsets.UTF_8));
		launch();
		// as the print tab does before it has the server slice a model
		AppConfig.getInstance().heating = true;
		AppConfig.getInstance().printPaused = true;
		activity.selectTab(0);
		// this$0 is the outer instance that holds serviceListener; the test waits for that
		// instance's socketClient to be open before asking for the slice.
		final Object service = ReflectionHelpers.getField(AppConfig.getInstance().serviceListener, "this$0");
		assertTrue(AppHost.runUntil(10000, () -> ReflectionHelpers.getField(service, "socketClient") != null
				&& ((ConsoleLog) ReflectionHelpers.getField(service, "socketClient")).isOpen()));
		assertEquals(202, post("/api/files/local/tri.stl", "{\"command\": \"slice\", \"gcode\": \"tri.gcode\"}"));
		// 202 means the server accepted the slice; the printing screen must then appear on its own
		// and reach 100 %.
		assertTrue(AppHost.runUntil(8000, () -> fragment() != null && text(R.id.printtime).equals("Slicing 100%")));
	}

	@Test
	public void pauseThenResumeReachTheStandIn() throws Exception {
		startPrint();
		final View pause = activity.findViewById(R.id.printing_pause);
		// Requests are counted from this size, so earlier ones such as the job start are ignored.
		int before = PrinterServer.requests.size();
		pause.performClick();
		// The wait needs the button enabled again as well as the server in Paused, after which its
		// label must read Resume.
		assertTrue(AppHost.runUntil(5000, () -> pause.isEnabled() && PrinterServer.jobState.equals("Paused")));
		assertEquals("Resume", text(R.id.printing_pause));
		pause.performClick();
		assertTrue(AppHost.runUntil(5000, () -> pause.isEnabled() && PrinterServer.jobState.equals("Printing")));
		assertEquals("Pause", text(R.id.printing_pause));
		// Both clicks send the same pause command, so the server's log must hold exactly two since
		// the recorded size.
		assertEquals(2, requestsSince(before, "POST /api/job {\"command\": \"pause\"}"));
	}

	@Test
	public void adjustSendsSpeedFanAndTemperatures() throws Exception {
		startPrint();
		activity.findViewById(R.id.printing_adjust).performClick();
		final View speed = activity.findViewById(R.id.selecte_speed);
		// The selector has no width until it is laid out; the tap then lands 10 px from its right
		// end, a quarter of the way down, which the test expects to set a feed rate of 110.
		assertTrue(AppHost.runUntil(1000, () -> speed.getWidth() > 0));
		AppHost.tap(speed, speed.getWidth() - 10, speed.getHeight() / 4f);
		((TextView) activity.findViewById(R.id.printing_bed_temp)).setText("60");
		// fanclose is expected to send M106 S0 to the printer, and save to bring back the normal
		// panel.
		activity.findViewById(R.id.printing_fanclose).performClick();
		activity.findViewById(R.id.save).performClick();
		// If the wait fails, the message shows the server's feed rate and targets.
		assertTrue(PrinterServer.feedRate + " " + PrinterServer.target, AppHost.runUntil(5000, () -> PrinterServer.feedRate == 110 && PrinterServer.target.get("bed") == 60f));
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.commands.contains("M106 S0")));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.normal_panel).getVisibility());
	}

	@Test
	public void cancelAfterConfirmingReturnsToTheFileList() throws Exception {
		startPrint();
		activity.findViewById(R.id.printing_cancel).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The confirmation dialog is identified by its text before its yes button is pressed.
		assertEquals("Stop printing?", ((TextView) dialog.findViewById(R.id.connect_tv)).getText().toString());
		int before = PrinterServer.requests.size();
		dialog.findViewById(R.id.connect_btn_yes).performClick();
		assertTrue(AppHost.runUntil(5000, () -> requestsSince(before, "POST /api/job {\"command\": \"cancel\"}") > 0));
		// Runs the looper another half second so the switch back to the file list completes before
		// the screens are checked.
		AppHost.runUntil(500, null);
		assertEquals("Operational", PrinterServer.jobState);
		assertNull(fragment());
		assertTrue(activity.getFragmentManager().findFragmentByTag(StartPrintFragment.TAG).isVisible());
	}

	@Test
	public void finishShowsTheDialogAndTellsTheCloud() throws Exception {
		startPrint();
		// Clears any earlier result report, so the check below sees only one sent for this print.
		CloudService.received.remove("/printer/nodifyprintresult");
		// At 50 % per second, the job completes in about two seconds.
		PrinterServer.percentPerSecond = 50;
		assertTrue(AppHost.runUntil(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.connect_tv)).getText().toString().startsWith("Print finished")));
		assertTrue(AppHost.runUntil(5000, () -> CloudService.received.containsKey("/printer/nodifyprintresult")));
		ShadowDialog.getLatestDialog().findViewById(R.id.connect_btn_yes).performClick();
		AppHost.runUntil(500, null);
		assertNull(fragment());
	}

	@Test
	public void filamentRunOutPausesThePrint() throws Exception {
		startPrint();
		// A reading of 0 means no filament; the app must pause the job and show a toast.
		PrinterServer.filamentSensor = 0;
		assertTrue(AppHost.runUntil(5000, () -> PrinterServer.jobState.equals("Paused")));
		assertEquals("Filament run out, pausing", ShadowToast.getTextOfLatestToast());
	}
}
