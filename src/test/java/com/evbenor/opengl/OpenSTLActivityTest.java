/*
 * Robolectric tests of the STL preview activity, run against the printer and cloud test servers
 * started before each test. The open helper writes a model into the upload folder, taps it in the
 * print tab's list, and takes the intent the main activity starts for a result. It then builds the
 * preview from that intent by hand, and keeps the main activity and intent so a test can return
 * the preview's result. Tests check the size labels, the slicing profile sent on print, the
 * refusal of an oversized model, state kept across a restart, and the exported STL text.
 * PrinterServer's static job fields are shared across tests, so teardown resets them.
 */
package com.evbenor.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.printing.StartPrintFragment;
import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.example.protest.SDCardActivity;
import com.example.protest.SDCardActivityTest;
import com.db.utils.SliceDao;
import com.google.gson.JsonObject;
import com.makebase.adapter.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class OpenSTLActivityTest {

	/**
	 * Kept by open so a test can hand the preview's result back to the activity that asked for it.
	 */
	private MainActivity main;
	private Intent preview;
	/**
	 * Every test in this class sets this to the model it writes, and teardown relies on it being
	 * set.
	 */
	private File model;

	@Before
	public void setUp() {
		Stubs.startAll();
		PrinterServer.jobState = "Operational";
	}

	@After
	public void tearDown() {
		// Removes the model and the sliced file the print test uploads, then puts PrinterServer's
		// static job fields back, since they outlive the test.
		model.delete();
		new File(PrinterServer.uploadDir, "stlbox.gcode").delete();
		PrinterServer.jobState = "Operational";
		PrinterServer.jobFile = null;
	}

	/** Taps the model in the internal-storage list of the print tab, as the user does; returns the preview it opens. */
	private OpenSTLActivity open(String name, byte[] stl) throws Exception {
		File file = model = new File(PrinterServer.uploadDir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), stl);
		main = AppHost.launch(MainActivity.class);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		View bar = main.findViewById(R.id.tb);
		// The tap lands in the middle of the first quarter of the tab bar: width × 0.5 / 4, e.g. x
		// = 60 on a 480-pixel bar.
		AppHost.tap(bar, bar.getWidth() * 0.5f / 4, bar.getHeight() / 2f);
		StartPrintFragment start = (StartPrintFragment) main.getFragmentManager().findFragmentByTag(StartPrintFragment.TAG);
		ListView list = (ListView) start.getView().findViewById(R.id.start_lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared as File objects. If none matches, nothing is clicked and the wait
			// below fails after 10 s.
			if (file.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		assertTrue(AppHost.runUntil(10000, () -> shadowOf(main).peekNextStartedActivityForResult() != null));
		preview = shadowOf(main).getNextStartedActivityForResult().intent;
		// Robolectric records the started intent but does not launch it, so the preview is built
		// and set up from that intent here.
		return Robolectric.buildActivity(OpenSTLActivity.class, preview).setup().get();
	}

	/** One frame of the GL thread, which does not draw under Robolectric. */
	private static void drawFrame(OpenSTLActivity stl) {
		((GLSurfaceView.Renderer) ReflectionHelpers.getField(stl, "renderer")).onDrawFrame(null);
	}

	/**
	 * True when any request recorded from index before onward starts with the given text, so the
	 * method and path must match while any body after them is ignored.
	 */
	private static boolean sent(int before, String request) {
		for (String r : AppHost.since(PrinterServer.requests, before)) {
			if (r.startsWith(request)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Eighteen coordinates, read as two triangles of three x, y, z vertices: (0,0,0), (20,0,0),
	 * (0,10,0) and (0,0,0), (20,10,0), (10,5,4.5). The model therefore spans 20 in x, 10 in y and
	 * 4.5 in z, the sizes the label checks expect.
	 */
	private static final float[] TRIANGLES = {0, 0, 0, 20, 0, 0, 0, 10, 0, 0, 0, 0, 20, 10, 0, 10, 5, 4.5f};

	@Test
	public void printSlicesTheModelWithTheQuickSettingsAndPrintsIt() throws Exception {
		OpenSTLActivity stl = open("stlbox.stl", ModelLoaderTest.binaryStl(TRIANGLES));
		assertEquals("x：20.00 mm", ((TextView) stl.findViewById(R.id.stl_x)).getText().toString());
		assertEquals("z：4.50 mm", ((TextView) stl.findViewById(R.id.stl_z)).getText().toString());

		TextView layer = (TextView) stl.findViewById(R.id.layer_height);
		layer.performClick();
		// The layer height field opens a popup number keyboard. It is given a fixed 440 by 230
		// size so the tap coordinates below land on fixed keys.
		View keyboard = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.keyboard);
		keyboard.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(230, View.MeasureSpec.EXACTLY));
		keyboard.layout(0, 0, 440, 230);
		// Five deletes empty the value the field showed, so it reads exactly 0.2 afterwards.
		for (int i = 0; i < 5; i++) {
			AppHost.tap(keyboard, 385, 30); // delete
		}
		AppHost.tap(keyboard, 55, 211); // 0
		AppHost.tap(keyboard, 275, 211); // .
		AppHost.tap(keyboard, 165, 30); // 2
		assertEquals("0.2", layer.getText().toString());
		stl.findViewById(R.id.support_type).performClick();
		PopupWindow support = shadowOf(AppHost.app()).getLatestPopupWindow();
		ListView options = (ListView) support.getContentView().findViewById(R.id.pop_listview);
		// Item 2 of the support popup is the choice the profile later carries as "everywhere".
		options.performItemClick(null, 2, 2);

		// Request count before the print tap, so sent only looks at requests this tap causes.
		int before = PrinterServer.requests.size();
		stl.findViewById(R.id.print).performClick();
		// The app writes its settings to the profile named Hight_Support; the checks below read
		// PrinterServer's stored copy of it.
		assertTrue(AppHost.runUntil(5000, () -> sent(before, "PUT /api/slicing/cura/profiles/Hight_Support")));
		JsonObject profile = PrinterServer.slicingProfiles.get("Hight_Support").getAsJsonObject("data");
		assertEquals(0.2, profile.get("layer_height").getAsDouble(), 1e-6);
		assertEquals("everywhere", profile.get("support").getAsString());
		assertEquals(0.2, new SliceDao(stl).getData().get(0).getLayer_height(), 1e-6);
		// One renderer frame is run by hand before the activity's result and finishing state are
		// checked.
		drawFrame(stl);
		assertEquals(59, shadowOf(stl).getResultCode());
		assertTrue(stl.isFinishing());

		// Hands the preview's result code back to the main activity, which then uploads the sliced
		// file and starts the print.
		shadowOf(main).receiveResult(preview, 59, new Intent());
		assertTrue(AppHost.runUntil(15000, () -> "stlbox.gcode".equals(PrinterServer.jobFile) && "Printing".equals(PrinterServer.jobState)));
		assertTrue(AppHost.since(PrinterServer.requests, before).contains("POST /api/files/local"));
		String gcode = new String(Files.readAllBytes(new File(PrinterServer.uploadDir, "stlbox.gcode").toPath()), StandardCharsets.UTF_8);
		// The uploaded G-code must begin with a line naming the source model and the 0.2 layer
		// height typed above.
		assertTrue(gcode, gcode.startsWith("; sliced from stlbox.stl, layer height 0.2"));
	}

	@Test
	public void aModelLargerThanTheBedIsRefused() throws Exception {
		// One triangle reaching x = 300, too wide to print, so printing must be refused before any
		// profile is sent.
		OpenSTLActivity stl = open("stlwide.stl", ModelLoaderTest.asciiStl(0, 0, 0, 300, 0, 0, 0, 10, 5));
		int before = PrinterServer.requests.size();
		stl.findViewById(R.id.print).performClick();
		drawFrame(stl);
		assertEquals(stl.getString(R.string.sizeerr), ShadowToast.getTextOfLatestToast());
		// The preview stays open after the refusal.
		assertFalse(stl.isFinishing());
		assertFalse(sent(before, "PUT /api/slicing/cura/profiles/Hight_Support"));
	}

	@Test
	public void theSdCardBrowserOpensAnStlInThePreview() throws Exception {
		// Written straight to the SD card path rather than the upload folder, because this route
		// goes through the SD card browser.
		File file = model = new File("/mnt/sdcard/stlsd.stl");
		Files.write(file.toPath(), ModelLoaderTest.binaryStl(TRIANGLES));
		AppHost.launch(MainActivity.class);
		SDCardActivity sd = AppHost.launch(SDCardActivity.class);
		SDCardActivityTest.choose(sd, file);
		assertTrue(AppHost.runUntil(10000, () -> shadowOf(sd).peekNextStartedActivity() != null));
		// As in open, the started intent is replayed by hand; the controller is kept to drive the
		// lifecycle later.
		ActivityController<OpenSTLActivity> preview = Robolectric.buildActivity(OpenSTLActivity.class, shadowOf(sd).getNextStartedActivity()).setup();
		OpenSTLActivity stl = preview.get();
		assertEquals("x：20.00 mm", ((TextView) stl.findViewById(R.id.stl_x)).getText().toString());
		assertEquals("y：10.00 mm", ((TextView) stl.findViewById(R.id.stl_y)).getText().toString());
		float zoom = ReflectionHelpers.getField(stl, "zoomScale");
		// A full pause-to-resume cycle must leave the zoom exactly as it was, hence the zero
		// tolerance.
		preview.pause().stop().restart().start().resume();
		assertEquals(zoom, ReflectionHelpers.<Float>getField(stl, "zoomScale"), 0);
	}

	@Test
	public void exportWritesEachFacetWithItsThreeVerticesAndPrintsIt() throws Exception {
		OpenSTLActivity stl = open("stlout.stl", ModelLoaderTest.binaryStl(TRIANGLES));
		// A granted permission result, with request code 0 and no permission names, starts the
		// export here; the exported STL is then printed as Upload_OutPut.gcode.
		stl.onRequestPermissionsResult(0, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(AppHost.runUntil(15000, () -> "Upload_OutPut.gcode".equals(PrinterServer.jobFile)));
		String out = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Upload_OutPut.stl").toPath()));
		// The pattern requires the header line and exactly two facets. Each facet has a normal of
		// three values and three vertex lines of three values, and each keyword line ends with one
		// space. The closing endsolid line follows.
		assertTrue(out, out.matches("solid Maker_Base \n(facet normal( \\S+){3}\nouter loop \n(vertex( \\S+){3}\n){3}endloop \nendfacet \n){2}endsolid.*"));
	}
}
