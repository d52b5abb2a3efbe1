// Stands in for the cloud service: its HTTP API on 127.0.0.1:8090 (model library, printer reports, file downloads)
// and the printer socket on 127.0.0.1:10086 that PrinterClient keeps open.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static stubs.Http.obj;

public class CloudService {
	public static File dataDir = new File("stubs/data");
	// Forms (query and url-encoded body) received over HTTP, by path
	public static final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
	// Lines the printer sent on the socket
	public static final List<String> messages = new CopyOnWriteArrayList<>();
	// The user the printer is bound to, null when unbound
	public static volatile String boundUser;
	private static volatile Socket printer;
	private static JsonObject catalogue;

	public static synchronized void start() {
		if (catalogue != null) {
			return;
		}
		try {
			catalogue = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Http.serve(8090, new Http.Handler() {
			public Object handle(Http r) throws IOException {
				return answer(r);
			}
		});
		Http.listen(10086, new Http.Client() {
			public void run(Socket socket) throws IOException {
				printer = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (!line.isEmpty()) {
						messages.add(line);
						try {
							answer(socket, JsonParser.parseString(line).getAsJsonObject());
						} catch (RuntimeException e) {
							System.err.println("CloudService: not a message: " + line);
						}
					}
				}
			}
		});
	}

	// Sends a message to the connected printer as the cloud would (bind, unbind, direct, files, printsdcardfile, download)
	public static boolean push(String json) {
		JsonObject message = JsonParser.parseString(json).getAsJsonObject();
		String method = message.get("method").getAsString();
		if (method.equals("bind")) {
			boundUser = message.getAsJsonObject("parameter").getAsJsonObject("value").get("username").getAsString();
		} else if (method.equals("unbind")) {
			boundUser = null;
		}
		return printer != null && write(printer, json);
	}

	// Messages go out without a separator: PrinterClient splits what it reads on "}{"
	private static boolean write(Socket socket, String json) {
		try {
			synchronized (socket) {
				socket.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void answer(Socket socket, JsonObject message) {
		String method = message.get("method").getAsString();
		if (method.equals("getBindStatus")) {
			write(socket, Http.GSON.toJson(obj("method", "getBindStatus", "isBinded", boundUser != null,
					"parameter", boundUser == null ? obj() : obj("username", boundUser))));
		} else if (method.equals("removeBind")) {
			boundUser = null;
		}
	}

	private static Object answer(Http r) throws IOException {
		Map<String, String> form = r.form();
		received.putIfAbsent(r.path, new CopyOnWriteArrayList<Map<String, String>>());
		received.get(r.path).add(form);
		switch (r.path) {
			case "/mobile/listmodellibrary":
				return obj("success", true, "rows", obj("modelTypes", catalogue.get("modelTypes")));
			case "/mobile/listmodels": {
				List<JsonElement> models = new ArrayList<>();
				for (JsonElement model : catalogue.getAsJsonArray("models")) {
					if (model.getAsJsonObject().get("typeId").getAsString().equals(form.get("secondModelTypeId"))) {
						models.add(model);
					}
				}
				int page = Integer.parseInt(form.get("page"));
				return obj("success", true, "total", models.size(),
						"rows", models.subList(Math.min(models.size(), page * 10 - 10), Math.min(models.size(), page * 10)));
			}
			case "/mobile/listmodeldetails":
				for (JsonElement model : catalogue.getAsJsonArray("models")) {
					if (model.getAsJsonObject().get("id").getAsString().equals(form.get("modelId"))) {
						return obj("success", true, "rows", model);
					}
				}
				break;
			case "/control/push":
				r.code = push(r.text()) ? 200 : 409;
				return r.code == 200 ? "pushed" : "no printer connected";
			case "/printer/nodifyfiles":
			case "/printer/downloaded":
			case "/printer/nodifyprintresult":
				return obj("success", true);
			default:
				File file = new File(dataDir, r.path);
				if (r.method.equals("GET") && file.isFile()) {
					r.type = "application/octet-stream";
					return Files.readAllBytes(file.toPath());
				}
		}
		r.code = 404;
		return obj("success", false);
	}
}
