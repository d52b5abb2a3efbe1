// Stands in for the printer's OctoPrint server (REST API, uploads, a pretend Cura slicer, the device's /api/job extras)
// and its SockJS push websocket, on 127.0.0.1:80.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makebase.adapter.AppConfig;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.Http.obj;

public class PrinterServer {
	public static volatile String uploadDir = "/mnt/sdcard/mksprint/upload", stateFile = "/mnt/sdcard/dsv", version = "1.3.5";
	// Filament sensor level answered by /api/job/checkleavl: 1 is a run-out unless sysConfig.isalsoclose inverts it
	// (the app's default, a normally closed switch, reads 1 with filament loaded)
	public static volatile int filamentSensor = 1;
	public static volatile float degreesPerSecond = 10, percentPerSecond = 5;

	public static volatile boolean connected;
	public static volatile String port, jobState = "Operational", jobFile;
	public static volatile int baudrate, tool, fan, feedRate = 100;
	public static volatile float completion, printSeconds;
	// {x, y, z, e}
	public static final float[] position = new float[4];
	public static final Map<String, Float> actual = new ConcurrentHashMap<>(), target = new ConcurrentHashMap<>();
	public static final List<Float> extrusions = new CopyOnWriteArrayList<>();
	// G-code lines sent (REST actions included, as OctoPrint turns them into G-code), and every request "METHOD /path [json body]"
	public static final List<String> commands = new CopyOnWriteArrayList<>(), requests = new CopyOnWriteArrayList<>();
	public static volatile JsonObject printerProfile;
	public static final Map<String, JsonObject> slicingProfiles = new ConcurrentHashMap<>();

	private static final String[] HEATERS = {"tool0", "tool1", "bed"};
	private static final Pattern PARAM = Pattern.compile("([A-Z])\\s*(-?[0-9]*\\.?[0-9]+)");
	private static final List<OutputStream> sockets = new CopyOnWriteArrayList<>();
	private static final List<String> logs = new ArrayList<>(), messages = new ArrayList<>();
	private static List<String> lines = Collections.emptyList();
	private static int executed;
	private static boolean relative, started;
	private static float feed = 600;

	static {
		for (String heater : HEATERS) {
			actual.put(heater, 25f);
			target.put(heater, 0f);
		}
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		// the device's upload folder belongs to this server: the app reads and downloads into it
		new File(uploadDir).mkdirs();
		Http.serve(80, new Http.Handler() {
			public Object handle(Http r) throws IOException {
				return r.path.startsWith("/sockjs/") ? websocket(r) : route(r);
			}
		});
		Http.daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
					tick(0.5f);
				}
			}
		});
	}

	private static synchronized Object route(Http r) throws IOException {
		String body = r.text().startsWith("{") ? " " + r.text() : "";
		requests.add(r.method + " " + r.path + body);
		if (!AppConfig.getInstance().licenseKey.equals(r.headers.get("x-api-key"))) {
			return reply(r, 403, "Invalid API key");
		}
		String route = r.method + " " + r.path;
		if (route.startsWith("POST /api/printer/") && !connected) {
			return reply(r, 409, "Printer is not operational");
		}
		if (route.startsWith("POST /api/files/local/")) {
			return file(r, r.path.substring("/api/files/local/".length()), r.json());
		}
		if (route.startsWith("PUT /api/slicing/cura/profiles/")) {
			slicingProfiles.put(r.path.substring("/api/slicing/cura/profiles/".length()), r.json());
			return reply(r, 201, r.text());
		}
		switch (route) {
			case "GET /api/connection":
				// The port and baud-rate options are fixed lists in this stub, where OctoPrint
				// offers the serial ports it actually finds.
				return obj("current", obj("state", state(), "port", port, "baudrate", baudrate, "printerProfile", "_default"),
						"options", obj("ports", Arrays.asList("/dev/ttyUSB0", "/dev/ttyS4"), "baudrates", Arrays.asList(115200, 250000),
								"printerProfiles", Collections.singletonList(obj("id", "_default", "name", "Qdefault")),
								"portPreference", port, "baudratePreference", baudrate, "printerProfilePreference", "_default", "autoconnect", true));
			case "POST /api/connection": {
				JsonObject b = r.json();
				if (command(b).equals("connect")) {
					port = b.get("port").getAsString();
					baudrate = b.has("baudrate") ? b.get("baudrate").getAsInt() : 115200;
					setState(true, jobState);
				} else {
					setState(false, "Operational");
				}
				return reply(r, 204, "");
			}
			case "GET /api/printer":
				if (!connected) {
					return reply(r, 409, "Printer is not operational");
				}
				// Here the SD card always reads as not ready and every heater offset as 0, where
				// OctoPrint takes these from the printer's state and its own offset settings.
				return obj("temperature", temperatures(), "sd", obj("ready", false), "state", stateInfo());
			case "POST /api/printer/printhead": {
				JsonObject b = r.json();
				if (command(b).equals("jog")) {
					// This stub ignores the jog request's absolute and speed fields, which
					// OctoPrint honours: every jog here is a relative move at F6000.
					StringBuilder move = new StringBuilder("G1");
					for (String axis : new String[] {"x", "y", "z"}) {
						if (b.has(axis)) {
							move.append(' ').append(axis.toUpperCase()).append(number(b.get(axis).getAsFloat()));
						}
					}
					gcode("G91", true);
					gcode(move + " F6000", true);
					gcode("G90", true);
				} else {
					StringBuilder home = new StringBuilder("G28");
					for (JsonElement axis : b.getAsJsonArray("axes")) {
						home.append(' ').append(axis.getAsString().toUpperCase()).append('0');
					}
					gcode(home.toString(), true);
				}
				return reply(r, 204, "");
			}
			case "POST /api/printer/tool": {
				JsonObject b = r.json();
				if (command(b).equals("target")) {
					for (Map.Entry<String, JsonElement> t : b.getAsJsonObject("targets").entrySet()) {
						gcode("M104 T" + t.getKey().substring(4) + " S" + number(t.getValue().getAsFloat()), true);
					}
				} else if (command(b).equals("select")) {
					gcode("T" + b.get("tool").getAsString().substring(4), true);
				} else {
					gcode("G91", true);
					gcode("G1 E" + number(b.get("amount").getAsFloat()) + " F300", true);
					gcode("G90", true);
				}
				return reply(r, 204, "");
			}
			case "POST /api/printer/bed":
				gcode("M140 S" + number(r.json().get("target").getAsFloat()), true);
				return reply(r, 204, "");
			case "POST /api/printer/command":
				for (String line : gcodeLines(r.text())) {
					gcode(line, true);
				}
				return reply(r, 204, "");
			case "GET /api/job":
				return obj("job", jobInfo(), "progress", progress(), "state", connected ? jobState : "Offline");
			case "POST /api/job":
				return jobCommand(r, r.json());
			case "POST /api/files/local":
				return upload(r);
			case "PATCH /api/printerprofiles/_default":
				// This stub replaces the stored profile with the request body and echoes the body
				// back, whereas OctoPrint merges the given fields into the existing profile.
				printerProfile = r.json();
				return r.text();
			case "GET /api/job/savestate":
				if (jobFile == null) {
					return "nojob";
				}
				new File(stateFile).getParentFile().mkdirs();
				Files.write(new File(stateFile).toPath(), ("progress:" + completion + "\n" + new File(uploadDir, jobFile) + "\n").getBytes(StandardCharsets.UTF_8));
				return "ok";
			case "GET /api/job/havefile":
				return new File(stateFile).exists() ? "save" : "nosave";
			case "GET /api/job/contiune":
				return resume(r);
			case "GET /api/job/checkleavl":
				return String.valueOf(filamentSensor);
			case "GET /api/job/getzpos":
				return obj("zpos", "G1 Z" + number(position[2]) + " F" + number(feed));
			case "GET /api/job/getversion":
				return "{\"version\": \"" + version + "\"}";
			case "GET /api/printer/updateapk":
				return "ok";
			default:
				return reply(r, 404, "Not found");
		}
	}

	private static Object reply(Http r, int code, Object body) {
		r.code = code;
		return body;
	}

	private static String command(JsonObject body) {
		return body.get("command").getAsString();
	}

	private static String number(float value) {
		return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
	}

	private static String state() {
		return connected ? jobState : "Closed";
	}

	private static void setState(boolean connect, String job) {
		String old = state();
		connected = connect;
		jobState = job;
		if (!old.equals(state())) {
			logs.add("Changing monitoring state from \"" + old + "\" to \"" + state() + "\"");
		}
	}

	private static Map<String, Object> stateInfo() {
		return obj("text", state(), "flags", obj("operational", connected, "printing", state().equals("Printing"),
				"paused", state().equals("Paused"), "pausing", false, "cancelling", false, "sdReady", false, "error", false,
				"ready", state().equals("Operational"), "closedOrError", !connected));
	}

	private static Map<String, Object> temperatures() {
		Map<String, Object> temps = obj();
		for (String heater : HEATERS) {
			temps.put(heater, obj("actual", actual.get(heater), "target", target.get(heater), "offset", 0));
		}
		return temps;
	}

	/**
	 * estimatedPrintTime here is just the time the pretend progress needs to reach 100 %, for
	 * example 100 / 5 = 20 s at the default rate, and printTimeLeft is derived the same way.
	 * OctoPrint estimates these from the file.
	 */
	private static Map<String, Object> jobInfo() {
		return obj("file", obj("name", jobFile, "origin", "local", "size", jobFile == null ? null : new File(uploadDir, jobFile).length()),
				"estimatedPrintTime", (int) (100 / percentPerSecond));
	}

	private static Map<String, Object> progress() {
		return obj("completion", completion, "printTime", (int) printSeconds, "printTimeLeft", (int) ((100 - completion) / percentPerSecond));
	}

	private static Map<String, Object> refs(String name) {
		String base = AppConfig.getInstance().localServerUrl;
		return obj("resource", base + "/api/files/local/" + name, "download", base + "/downloads/files/local/" + name);
	}

	// {"command":"G28"}, {"commands":["G91","G1 E5"]}, or the raw list PrintControl.sendGcode sends: {"commands": [M104 T1 S200,M106 S255]}
	private static List<String> gcodeLines(String body) {
		List<String> lines = new ArrayList<>();
		try {
			JsonObject b = JsonParser.parseString(body).getAsJsonObject();
			if (b.has("command")) {
				lines.add(command(b));
			} else {
				for (JsonElement line : b.getAsJsonArray("commands")) {
					lines.add(line.getAsString());
				}
			}
		} catch (RuntimeException e) {
			// For a body that is not valid JSON, this stub still takes the comma-separated
			// commands from between the brackets, where OctoPrint answers 400 Bad Request.
			for (String line : body.substring(body.indexOf('[') + 1, body.lastIndexOf(']')).split(",")) {
				lines.add(line.replace("\"", "").trim());
			}
		}
		return lines;
	}

	// Applies one G-code line to the machine state; sent lines are also logged, job lines run silently
	private static void gcode(String line, boolean sent) {
		String code = line.split(";")[0].trim().toUpperCase();
		if (code.isEmpty()) {
			return;
		}
		if (sent) {
			commands.add(line);
			logs.add("Send: " + line);
			logs.add("Recv: ok");
			messages.add("ok");
		}
		String word = code.split("\\s+")[0];
		Map<Character, Float> p = new HashMap<>();
		for (Matcher m = PARAM.matcher(code.substring(word.length())); m.find(); ) {
			p.put(m.group(1).charAt(0), Float.parseFloat(m.group(2)));
		}
		Float s = p.get('S');
		if (word.matches("G9[01]")) {
			relative = word.equals("G91");
		} else if (word.matches("G[01]|G92")) {
			boolean set = word.equals("G92");
			for (int i = 0; i < 4; i++) {
				Float v = p.get("XYZE".charAt(i));
				if (v != null) {
					float to = relative && !set ? position[i] + v : v;
					if (i == 3 && sent && !set) {
						extrusions.add(to - position[3]);
					}
					position[i] = to;
				}
			}
			feed = p.containsKey('F') ? p.get('F') : feed;
		} else if (word.equals("G28")) {
			for (int i = 0; i < 3; i++) {
				position[i] = p.isEmpty() || p.containsKey("XYZ".charAt(i)) ? 0 : position[i];
			}
		} else if (word.matches("M10[49]") && s != null) {
			target.put("tool" + (p.containsKey('T') ? p.get('T').intValue() : tool), s);
		} else if (word.matches("M1[49]0") && s != null) {
			target.put("bed", s);
		} else if (word.matches("M10[67]")) {
			fan = word.equals("M107") ? 0 : s == null ? 255 : s.intValue();
		} else if (word.equals("M220") && s != null) {
			feedRate = s.intValue();
		} else if (word.matches("T\\d")) {
			tool = word.charAt(1) - '0';
		}
	}

	private static Object jobCommand(Http r, JsonObject b) {
		String c = command(b), action = b.has("action") ? b.get("action").getAsString() : "toggle";
		// Cancel succeeds here in any state, even with no job running, where OctoPrint answers 409
		// Conflict when there is no active job.
		if (c.equals("cancel")) {
			setState(connected, "Operational");
			completion = printSeconds = 0;
		} else if (c.equals("start") && jobFile != null && state().equals("Operational") || c.equals("restart") && state().equals("Paused")) {
			startJob(0);
		} else if (c.equals("pause") && state().equals("Printing") && !action.equals("resume")) {
			setState(true, "Paused");
		} else if (c.equals("pause") && state().equals("Paused") && !action.equals("pause")) {
			setState(true, "Printing");
		} else {
			return reply(r, 409, "Cannot " + c + " now");
		}
		return reply(r, 204, "");
	}

	private static void startJob(float from) {
		completion = from;
		printSeconds = executed = 0;
		setState(true, "Printing");
	}

	private static int select(String name, boolean print) throws IOException {
		File file = new File(uploadDir, name);
		if (!file.isFile()) {
			return 404;
		}
		if (!jobState.equals("Operational") || print && !connected) {
			return 409;
		}
		if (name.toLowerCase().endsWith(".stl")) {
			return 415;
		}
		jobFile = name;
		lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		completion = printSeconds = 0;
		if (print) {
			startJob(0);
		}
		return 204;
	}

	// Power-loss resume: reselects the file saved by savestate and prints on from the saved progress
	private static Object resume(Http r) throws IOException {
		if (!state().equals("Operational")) {
			return "printing";
		}
		float from = 0;
		File saved = new File(stateFile);
		if (saved.exists()) {
			List<String> state = Files.readAllLines(saved.toPath());
			from = Float.parseFloat(state.get(0).substring("progress:".length()));
			select(state.get(state.size() - 1).substring(uploadDir.length() + 1), false);
			saved.delete();
		}
		if (jobFile == null) {
			return reply(r, 409, "nofile");
		}
		startJob(from);
		return "ok";
	}

	/**
	 * Only the multipart part named file is read. The upload's select and print fields, with which
	 * OctoPrint selects or starts the file at once, are ignored here.
	 */
	private static Object upload(Http r) throws IOException {
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		String boundary = body.substring(0, body.indexOf("\r\n"));
		int part = body.indexOf("name=\"file\"");
		int nameStart = body.indexOf("filename=\"", part) + "filename=\"".length();
		String name = new String(body.substring(nameStart, body.indexOf('"', nameStart)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		int start = body.indexOf("\r\n\r\n", part) + 4;
		File file = new File(uploadDir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.copyOfRange(r.body, start, body.indexOf("\r\n" + boundary, start)));
		return reply(r, 201, obj("files", obj("local", obj("name", name, "origin", "local", "refs", refs(name))), "done", true));
	}

	private static Object file(Http r, String name, JsonObject b) throws IOException {
		if (!new File(uploadDir, name).isFile()) {
			return reply(r, 404, "File not found");
		}
		final boolean print = b.has("print") && b.get("print").getAsBoolean();
		if (command(b).equals("select")) {
			return reply(r, select(name, print), "");
		}
		if (!command(b).equals("slice") || !name.toLowerCase().endsWith(".stl")) {
			return reply(r, 415, "Cannot slice this file");
		}
		final String stl = name;
		final String gcode = name.substring(0, name.lastIndexOf('/') + 1) + b.get("gcode").getAsString();
		JsonObject profile = slicingProfiles.get(b.has("profile") ? b.get("profile").getAsString() : "");
		final JsonObject data = profile == null ? new JsonObject() : profile.getAsJsonObject("data");
		final JsonObject at = b.has("position") ? b.getAsJsonObject("position") : new JsonObject();
		Http.daemon(new Runnable() {
			public void run() {
				try {
					for (int percent = 0; percent <= 100; percent += 25) {
						broadcast(obj("slicingProgress", obj("slicer", "cura", "source_location", "local", "source_path", stl,
								"dest_location", "local", "dest_path", gcode, "progress", percent)));
						Thread.sleep(200);
					}
					String sliced = slice(new File(uploadDir, stl), data, at.has("x") ? at.get("x").getAsFloat() : 0, at.has("y") ? at.get("y").getAsFloat() : 0);
					Files.write(new File(uploadDir, gcode).toPath(), sliced.getBytes(StandardCharsets.UTF_8));
					synchronized (PrinterServer.class) {
						select(gcode, print);
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		return reply(r, 202, obj("origin", "local", "name", gcode, "path", gcode, "refs", refs(gcode)));
	}

	// The pretend slicer: heats as the profile says, then one layer per layer height, each the outline of the model's footprint
	private static String slice(File stl, JsonObject profile, float x, float y) throws IOException {
		float[] box = bounds(Files.readAllBytes(stl.toPath()));
		// Only layer_height, print_bed_temperature and the first print_temperature are read from
		// the Cura profile; every other setting is ignored.
		float layer = profile.has("layer_height") ? profile.get("layer_height").getAsFloat() : 0.1f;
		StringBuilder g = new StringBuilder("; sliced from " + stl.getName() + ", layer height " + layer + "\n");
		if (profile.has("print_bed_temperature")) {
			g.append("M140 S").append(profile.get("print_bed_temperature").getAsInt()).append('\n');
		}
		if (profile.has("print_temperature")) {
			g.append("M104 S").append(profile.getAsJsonArray("print_temperature").get(0).getAsInt()).append('\n');
		}
		g.append("G21\nG90\nG28\nG92 E0\n");
		float w = (box[1] - box[0]) / 2, d = (box[3] - box[2]) / 2, e = 0;
		float[][] corners = {{x - w, y - d}, {x + w, y - d}, {x + w, y + d}, {x - w, y + d}, {x - w, y - d}};
		int layers = Math.max(1, Math.round((box[5] - box[4]) / layer));
		for (int i = 1; i <= layers; i++) {
			g.append(String.format(Locale.US, "G1 Z%.3f F600\nG0 X%.2f Y%.2f F3000\n", i * layer, corners[0][0], corners[0][1]));
			for (int c = 1; c < corners.length; c++) {
				e += 0.05f * (Math.abs(corners[c][0] - corners[c - 1][0]) + Math.abs(corners[c][1] - corners[c - 1][1]));
				g.append(String.format(Locale.US, "G1 X%.2f Y%.2f E%.4f F1200\n", corners[c][0], corners[c][1], e));
			}
		}
		return g.append("M104 S0\nM140 S0\nG28 X0 Y0\nM84\n").toString();
	}

	// {minX, maxX, minY, maxY, minZ, maxZ} of a binary or ASCII STL
	private static float[] bounds(byte[] stl) {
		float[] box = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
		ByteBuffer data = ByteBuffer.wrap(stl).order(ByteOrder.LITTLE_ENDIAN);
		if (stl.length >= 84 && stl.length == 84 + 50L * data.getInt(80)) {
			for (int t = 0; t < data.getInt(80); t++) {
				for (int i = 0; i < 9; i++) {
					grow(box, i % 3, data.getFloat(84 + 50 * t + 12 + 4 * i));
				}
			}
		} else {
			Matcher m = Pattern.compile("vertex\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)").matcher(new String(stl, StandardCharsets.ISO_8859_1));
			while (m.find()) {
				for (int axis = 0; axis < 3; axis++) {
					grow(box, axis, Float.parseFloat(m.group(axis + 1)));
				}
			}
		}
		return box;
	}

	private static void grow(float[] box, int axis, float value) {
		box[2 * axis] = Math.min(box[2 * axis], value);
		box[2 * axis + 1] = Math.max(box[2 * axis + 1], value);
	}

	private static synchronized void tick(float seconds) {
		for (String heater : HEATERS) {
			float now = actual.get(heater), goal = Math.max(target.get(heater), 25), step = degreesPerSecond * seconds;
			actual.put(heater, now < goal ? Math.min(goal, now + step) : Math.max(goal, now - step));
		}
		if (state().equals("Printing")) {
			completion = Math.min(100, completion + percentPerSecond * seconds);
			printSeconds += seconds;
			// Here progress grows with time at percentPerSecond, and the job's lines are applied
			// until they catch up with it. OctoPrint's completion follows how far through the file
			// the printer has got.
			for (int upTo = (int) (lines.size() * completion / 100); executed < upTo; ) {
				gcode(lines.get(executed++), false);
			}
			if (completion == 100) {
				setState(true, "Operational");
			}
		}
		Map<String, Object> temps = temperatures();
		temps.put("time", System.currentTimeMillis() / 1000);
		broadcast(obj("current", obj("state", stateInfo(), "job", jobInfo(), "progress", progress(), "currentZ", position[2],
				"offsets", obj(), "temps", Collections.singletonList(temps), "logs", new ArrayList<>(logs), "messages", new ArrayList<>(messages))));
		logs.clear();
		messages.clear();
	}

	private static void broadcast(Object message) {
		String frame = "a[" + Http.GSON.toJson(message) + "]";
		for (OutputStream socket : sockets) {
			try {
				text(socket, frame);
			} catch (IOException e) {
				sockets.remove(socket);
			}
		}
	}

	/**
	 * Every /sockjs/ request is answered as a websocket upgrade. A SockJS server also answers
	 * /sockjs/info with JSON, offers other transports and sends "h" heartbeat frames, none of
	 * which this stub does.
	 */
	private static Object websocket(Http r) throws IOException {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest((r.headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		r.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		text(r.out, "o");
		text(r.out, "a[" + Http.GSON.toJson(obj("connected", obj("version", version, "display_version", version))) + "]");
		sockets.add(r.out);
		try {
			while (readFrame(r.in, r.out) != 8) {
				// client frames are ignored, pings answered, until it closes
			}
		} finally {
			sockets.remove(r.out);
		}
		frame(r.out, 0x88, new byte[0]);
		return null;
	}

	// Reads one client frame, answers a ping, and returns the opcode (8, close, also at the end of the stream)
	private static int readFrame(InputStream in, OutputStream out) throws IOException {
		int opcode = in.read() & 15, second = in.read();
		if (second < 0) {
			return 8;
		}
		long length = second & 127;
		if (length >= 126) {
			int bytes = length == 126 ? 2 : 8;
			length = 0;
			for (int i = 0; i < bytes; i++) {
				length = length << 8 | in.read();
			}
		}
		DataInputStream data = new DataInputStream(in);
		byte[] mask = new byte[(second & 128) != 0 ? 4 : 0], payload = new byte[(int) length];
		data.readFully(mask);
		data.readFully(payload);
		for (int i = 0; i < payload.length && mask.length > 0; i++) {
			payload[i] ^= mask[i % 4];
		}
		if (opcode == 9) {
			frame(out, 0x8A, payload);
		}
		return opcode;
	}

	private static void text(OutputStream out, String text) throws IOException {
		frame(out, 0x81, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void frame(OutputStream out, int first, byte[] payload) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(payload.length + 10).put((byte) first);
		if (payload.length < 126) {
			frame.put((byte) payload.length);
		} else if (payload.length < 65536) {
			frame.put((byte) 126).putShort((short) payload.length);
		} else {
			frame.put((byte) 127).putLong(payload.length);
		}
		frame.put(payload);
		synchronized (out) {
			out.write(frame.array(), 0, frame.position());
			out.flush();
		}
	}
}
