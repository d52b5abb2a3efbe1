/*
 * Robolectric tests of the app's cloud link, run against the local CloudService and PrinterServer.
 * setUp starts both servers, launches MainActivity and waits for the app's first status report on
 * the cloud socket. Most tests then push a cloud message through CloudService.push and poll with
 * AppHost.runUntil until its effect shows up in AppConfig, in what PrinterServer recorded, or in
 * what CloudService received. The servers' static state outlives each test, so tests count entries
 * before acting and look only at those added since, and tearDown resets the job, the bed and the
 * test files.
 */
package com.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.makebase.adapter.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.CloudService;
import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class PrinterClientTest {
	/**
	 * The path PrinterServer uses as its upload folder by default; the print and download tests
	 * put their files here.
	 */
	private static final File UPLOAD = new File("/mnt/sdcard/mksprint/upload");
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Stubs.startAll();
		PrinterServer.jobState = "Operational";
		// Counting before launch makes only status messages sent by this launch satisfy the wait.
		int before = CloudService.messages.size();
		activity = AppHost.launch(MainActivity.class);
		// a cloud socket lost between tests comes back within the app's 30 s reconnect throttle
		assertTrue(AppHost.runUntil(90000, () -> sentSince(before, "sendStatus").size() > 0));
	}

	@After
	public void tearDown() throws Exception {
		// Puts back the values PrinterServer starts with, 25 actual and 0 target, because
		// sendStatusReportsThePrinterState changes the bed.
		PrinterServer.jobState = "Operational";
		PrinterServer.actual.put("bed", 25f);
		PrinterServer.target.put("bed", 0f);
		// The pc12 folder is listed after its files because File.delete removes only an empty
		// directory.
		for (String name : new String[] {"/mnt/sdcard/pc12/part.gcode", "/mnt/sdcard/pc12/notes.txt", "/mnt/sdcard/pc12",
				UPLOAD + "/pc12.gcode", UPLOAD + "/cloudprint.gcode"}) {
			new File(name).delete();
		}
	}

	@Test
	public void bindSetsTheUser() throws Exception {
		push("bind", "{\"value\":{\"username\":\"carol\"}}");
		assertTrue(AppHost.runUntil(10000, () -> "carol".equals(AppConfig.getInstance().deviceName)));
	}

	@Test
	public void unbindClearsTheUser() throws Exception {
		AppConfig.getInstance().deviceName = "carol";
		push("unbind", "{\"value\":{\"username\":\"carol\"}}");
		// Unbinding must leave deviceName as an empty string, not null.
		assertTrue(AppHost.runUntil(10000, () -> "".equals(AppConfig.getInstance().deviceName)));
	}

	@Test
	public void directCallsThePrinterApi() throws Exception {
		final int before = PrinterServer.commands.size();
		// The value is itself a JSON string holding the command body, so its quotes are escaped
		// twice, once for Java and once for JSON.
		push("direct", "{\"api\":\"api/printer/command\",\"value\":\"{\\\"command\\\":\\\"M117 from cloud\\\"}\"}");
		assertTrue(AppHost.runUntil(10000, () -> AppHost.since(PrinterServer.commands, before).contains("M117 from cloud")));
	}

	@Test
	public void filesPostsTheListingOfAFolder() throws Exception {
		new File("/mnt/sdcard/pc12").mkdirs();
		Files.write(new File("/mnt/sdcard/pc12/part.gcode").toPath(), "G1 X1\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File("/mnt/sdcard/pc12/notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
		final int before = received("/printer/nodifyfiles").size();
		push("files", "{\"value\":\"/mnt/sdcard/pc12\"}");
		assertTrue(AppHost.runUntil(10000, () -> received("/printer/nodifyfiles").size() > before));
		// Index before is the first listing posted after the push; its fileValues must name the
		// .gcode file with its full path and leave out the .txt file.
		String listing = received("/printer/nodifyfiles").get(before).get("fileValues");
		assertTrue(listing, listing.contains("\"name\":\"part.gcode\"") && listing.contains("\"path\":\"/mnt/sdcard/pc12/part.gcode\""));
		assertFalse(listing, listing.contains("notes.txt"));
	}

	@Test
	public void printsdcardfilePrintsTheFile() throws Exception {
		Files.write(new File(UPLOAD, "pc12.gcode").toPath(), "G1 X10\nG1 X20\n".getBytes(StandardCharsets.UTF_8));
		push("printsdcardfile", "{\"value\":\"" + UPLOAD + "/pc12.gcode\"}");
		assertTrue(AppHost.runUntil(10000, () -> "pc12.gcode".equals(PrinterServer.jobFile) && "Printing".equals(PrinterServer.jobState)));
	}

	@Test
	public void downloadFetchesReportsAndPrintsTheFileWithItsProgress() throws Exception {
		AppHost.Downloads downloads = AppHost.Downloads.install(activity);
		final int before = received("/printer/downloaded").size(), sent = CloudService.messages.size();
		// CloudService serves the relative url /files/cube.gcode from its data folder through its
		// default GET case.
		push("download", "{\"value\":{\"url\":\"/files/cube.gcode\",\"printFileId\":\"41\",\"userId\":\"7\"}}");
		downloads.complete(15000);
		assertTrue(AppHost.runUntil(10000, () -> "cloudprint.gcode".equals(PrinterServer.jobFile) && "Printing".equals(PrinterServer.jobState)));
		List<String> types = new ArrayList<String>();
		// Only the reports posted after the push are checked: each must carry printFileId 41, and
		// their types must be 1 and then 2.
		for (Map<String, String> report : received("/printer/downloaded").subList(before, received("/printer/downloaded").size())) {
			assertEquals("41", report.get("printFileId"));
			types.add(report.get("type"));
		}
		assertEquals(types.toString(), "[1, 2]", types.toString());
		// The downloaded cloudprint.gcode must match the served file byte for byte, when both are
		// read as text.
		assertEquals(new String(Files.readAllBytes(new File("stubs/data/files/cube.gcode").toPath())),
				new String(Files.readAllBytes(new File(UPLOAD, "cloudprint.gcode").toPath())));
		assertTrue(AppHost.runUntil(10000, () -> sentSince(sent, "sendPrintingStatus").size() > 0));
	}

	@Test
	public void sendStatusReportsThePrinterState() throws Exception {
		// With the target also at 61, PrinterServer's tick, which moves actual toward the target,
		// keeps the bed at 61, so "61.0" must appear in a later status message.
		PrinterServer.actual.put("bed", 61f);
		PrinterServer.target.put("bed", 61f);
		final int before = CloudService.messages.size();
		assertTrue(AppHost.runUntil(10000, () -> sentSince(before, "sendStatus").toString().contains("61.0")));
	}

	@Test
	public void aMessageWithoutItsParameterLeavesTheNextOnesRead() throws Exception {
		final int before = PrinterServer.commands.size();
		// A files message whose parameter is null must not stop the app from acting on the direct
		// command pushed right after it.
		push("files", "null");
		push("direct", "{\"api\":\"api/printer/command\",\"value\":\"{\\\"command\\\":\\\"M117 still read\\\"}\"}");
		assertTrue(AppHost.runUntil(10000, () -> AppHost.since(PrinterServer.commands, before).contains("M117 still read")));
	}

	@Test
	public void sendingToTheUpdaterAgainClosesTheSocketBefore() throws Exception {
		SocketClient.getInstance().sendMessage("update lib");
		// The second send must close the socket the first send opened, read here from
		// SocketClient's static field.
		Socket first = ReflectionHelpers.getStaticField(SocketClient.class, "socket");
		SocketClient.getInstance().sendMessage("update lib");
		assertTrue(first.isClosed());
	}

	@Test
	public void consoleLogReadsFramesOfEncodedMessages() throws Exception {
		// The frame is a SockJS "a" array whose one string is a JSON message; each entry of its
		// current.logs must reach ConsoleLog.lines.
		new ConsoleLog(new URI("ws://127.0.0.1/")).onMessage("a[\"{\\\"current\\\":{\\\"logs\\\":[\\\"Recv: T:21\\\"]}}\"]");
		assertTrue(ConsoleLog.lines.contains("Recv: T:21"));
	}

	/**
	 * Wraps the parameter in the cloud message envelope. The assertion fails when CloudService has
	 * no printer socket or the write fails.
	 */
	private static void push(String method, String parameter) {
		assertTrue(CloudService.push("{\"format\":\"json\",\"method\":\"" + method + "\",\"id\":\"HJNLA000\",\"type\":\"PRINTER\",\"parameter\":" + parameter + "}"));
	}

	/**
	 * Matches on the "method" substring of each line the app sent to the cloud after index before.
	 */
	private static List<String> sentSince(int before, String method) {
		List<String> sent = new ArrayList<String>();
		for (String message : AppHost.since(CloudService.messages, before)) {
			if (message.contains("\"method\":\"" + method + "\"")) {
				sent.add(message);
			}
		}
		return sent;
	}

	/**
	 * Gives an empty list for a path never requested, so callers can take size() before the first
	 * request arrives.
	 */
	private static List<Map<String, String>> received(String path) {
		List<Map<String, String>> forms = CloudService.received.get(path);
		return forms == null ? Collections.<Map<String, String>>emptyList() : forms;
	}
}
