/*
 * Robolectric tests of the cloud model library reached from the print tab, run against the cloud
 * service and printer test servers. openCloud launches the app, installs a download recorder,
 * waits for the printer link and opens the cloud grid at its top categories; openFigures then
 * walks Toys and Figures to the first page of models. Tests check the paging requests and that
 * tapping a model downloads its file and prints it. They also check that a failed or empty details
 * answer does not block a later download, that a local G-code can be chosen mid-download, and that
 * the cloud is refused when its setting is off. Names are read from the grid's child views, so
 * only what is on screen counts.
 */
package com.example.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.evbenor.toolsutil.PrintControl;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.makebase.adapter.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.CloudService;
import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class CloudLibraryTest {

	/**
	 * The printed model arrives under this name although its cloud file is cube.gcode; teardown
	 * deletes it along with dragon.gcode from the second print.
	 */
	private final File downloaded = new File(PrinterServer.uploadDir, "knight.gcode");
	private MainActivity activity;
	/**
	 * Set by openCloud; complete waits for the app's pending download and returns its URL.
	 */
	private AppHost.Downloads downloads;
	private GridView grid;

	@Before
	public void setUp() {
		Stubs.startAll();
		PrinterServer.jobState = "Operational";
	}

	@After
	public void tearDown() {
		PrinterServer.jobState = "Operational";
		downloaded.delete();
		new File(PrinterServer.uploadDir, "dragon.gcode").delete();
	}

	@Test
	public void listsTheCategoriesThenPagesOfModels() throws Exception {
		openCloud();
		// CloudService.received is static, so listing requests made before this test's taps are
		// counted and skipped; getOrDefault covers a run where none exist yet.
		int before = CloudService.received.getOrDefault("/mobile/listmodels", Collections.emptyList()).size();
		openFigures();
		assertEquals(activity.getString(R.string.cloud) + "/Toys/Figures", ((TextView) activity.findViewById(R.id.start_tv)).getText().toString());
		assertEquals(Arrays.asList("Robot", "Knight", "Dragon", "Cat", "Dog", "Owl", "Astronaut", "Dinosaur", "Rabbit", "Fox"), shown().subList(0, 10));
		// Selecting item 9, the last of the first page of ten, makes the app ask for page 2, after
		// which the grid holds 12 items.
		grid.setSelection(9);
		assertTrue(AppHost.runUntil(5000, () -> grid.getCount() == 12));
		grid.setSelection(11);
		assertTrue(AppHost.runUntil(2000, () -> shown().containsAll(Arrays.asList("Bear", "Penguin"))));
		List<Map<String, String>> asked = CloudService.received.get("/mobile/listmodels");
		asked = asked.subList(before, asked.size());
		// The first listing request names the Figures category by id 11, and the next two ask for
		// pages 1 and 2.
		assertEquals("11", asked.get(0).get("secondModelTypeId"));
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(asked.get(0).get("page"), asked.get(1).get("page")));
	}

	@Test
	public void downloadsAndPrintsAModelWithOneFile() throws Exception {
		openCloud();
		openFigures();
		// The static id is set to -1 before each tapped download in this file, since its value
		// outlives a test.
		PrintControl.downloadId = -1;
		// Child 1 is Knight, the second name on the first page.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(activity.getString(R.string.dlgdownloading), ShadowToast.getTextOfLatestToast());
		assertEquals(AppConfig.getInstance().imageBaseUrl + "/files/cube.gcode", downloads.complete(5000));
		assertTrue(AppHost.runUntil(10000, () -> "knight.gcode".equals(PrinterServer.jobFile) && "Printing".equals(PrinterServer.jobState)));
		assertArrayEquals(Files.readAllBytes(new File(CloudService.dataDir, "files/cube.gcode").toPath()), Files.readAllBytes(downloaded.toPath()));
		assertTrue(AppHost.runUntil(5000, () -> activity.getFragmentManager().findFragmentByTag(PrintingFragment3.TAG).isVisible()));
		// The downloading dialog is searched for among every dialog shown so far, not just the
		// latest.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.connect_tv) != null
				&& activity.getString(R.string.dlgdownloading).equals(((TextView) d.findViewById(R.id.connect_tv)).getText().toString())));
		// the print ends; the next model downloads and prints too
		PrinterServer.jobState = "Operational";
		// Gives the app a second to see the printer back at Operational before the next model is
		// tapped.
		AppHost.runUntil(1000, null);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		downloads.complete(5000);
		assertTrue(AppHost.runUntil(10000, () -> "dragon.gcode".equals(PrinterServer.jobFile) && "Printing".equals(PrinterServer.jobState)));
	}

	@Test
	public void aFailedOrEmptyDetailsAnswerLetsTheNextModelDownload() throws Exception {
		openCloud();
		openFigures();
		String server = AppConfig.getInstance().serverUrl;
		// For one tap the server URL points at a local port so that tap's details request fails;
		// the URL is restored straight after.
		AppConfig.getInstance().serverUrl = "http://127.0.0.1:9";
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		AppHost.runUntil(1000, null);
		AppConfig.getInstance().serverUrl = server;
		JsonObject knight = ReflectionHelpers.<JsonObject>getStaticField(CloudService.class, "catalogue")
				.getAsJsonArray("models").get(1).getAsJsonObject();
		JsonElement files = knight.remove("modelFiles");
		knight.add("modelFiles", new JsonArray());
		try {
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			AppHost.runUntil(1000, null);
		} finally {
			knight.add("modelFiles", files);
		}
		PrintControl.downloadId = -1;
		// After both bad answers, a third tap must still download cube.gcode and print it as
		// knight.gcode.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(AppConfig.getInstance().imageBaseUrl + "/files/cube.gcode", downloads.complete(5000));
		assertTrue(AppHost.runUntil(10000, () -> "knight.gcode".equals(PrinterServer.jobFile)));
	}

	@Test
	public void aLocalGcodeTappedDuringADownloadAsksToPrint() throws Exception {
		File local = new File(PrinterServer.uploadDir, "local.gcode");
		Files.write(local.toPath(), "G28\n".getBytes(StandardCharsets.UTF_8));
		try {
			openCloud();
			openFigures();
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			View host = activity.findViewById(R.id.host);
			// Tapping the middle of the host view while the download is pending brings up the
			// local file list read below.
			AppHost.tap(host, host.getWidth() / 2f, host.getHeight() / 2f);
			ListView lv = (ListView) activity.findViewById(R.id.start_lv);
			for (int i = 0; i < lv.getCount(); i++) {
				if (((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString().equals(local.getName())) {
					// Each row's text is compared with the file name, and a matching row is
					// clicked by position with no view passed.
					lv.performItemClick(null, i, i);
				}
			}
			// The confirmation text is the prompt string followed directly by the file name.
			String asked = activity.getString(R.string.isprint) + local.getName();
			assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.connect_tv) != null
					&& asked.equals(((TextView) d.findViewById(R.id.connect_tv)).getText().toString())));
			// The cloud download still completes afterwards and its model prints.
			downloads.complete(5000);
			assertTrue(AppHost.runUntil(10000, () -> "knight.gcode".equals(PrinterServer.jobFile)));
		} finally {
			local.delete();
		}
	}

	@Test
	public void cloudTurnedOffIsRefused() throws Exception {
		openCloud();
		// Turning autoSave off makes the app refuse the cloud here with the notcloud toast, and
		// the grid stays on the two top categories.
		AppConfig.getInstance().autoSave = false;
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(activity.getString(R.string.notcloud), ShadowToast.getTextOfLatestToast());
		AppHost.runUntil(500, null);
		assertEquals(Arrays.asList("Toys", "Home"), shown());
	}

	// Launches the app, waits for the printer connection, opens the first tab and its cloud source
	private void openCloud() throws Exception {
		activity = AppHost.launch(MainActivity.class);
		downloads = AppHost.Downloads.install(activity);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		View bar = activity.findViewById(R.id.tb);
		// Width / 8 is the middle of the first quarter of the tab bar.
		AppHost.tap(bar, bar.getWidth() / 8f, bar.getHeight() / 2f);
		assertTrue(AppHost.runUntil(3000, () -> activity.findViewById(R.id.cloud) != null && activity.findViewById(R.id.cloud).isShown()));
		View cloud = activity.findViewById(R.id.cloud);
		AppHost.tap(cloud, cloud.getWidth() / 2f, cloud.getHeight() / 2f);
		grid = (GridView) activity.findViewById(R.id.CloudGrid);
		// Toys and Home are the two top categories; the wait ends once both are on screen in that
		// order.
		assertTrue(AppHost.runUntil(5000, () -> Arrays.asList("Toys", "Home").equals(shown())));
	}

	// Toys, then Figures: the first page of its models
	private void openFigures() throws Exception {
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(AppHost.runUntil(2000, () -> Arrays.asList("Figures", "Puzzles").equals(shown())));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// A page counts as loaded once at least ten names show, with Robot first.
		assertTrue(AppHost.runUntil(5000, () -> shown().size() >= 10 && "Robot".equals(shown().get(0))));
	}

	// The names the grid shows on screen
	private List<String> shown() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i)).getText().toString());
		}
		return names;
	}
}
