// Tiny HTTP/1.1 and TCP server plumbing shared by the stand-ins: loopback only, a thread per connection,
// one request per HTTP connection (Connection: close).
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Http {
	interface Client {
		void run(Socket socket) throws IOException;
	}

	// Returns the reply (a String, a byte[] or an object written as JSON), or null when it answered by itself
	interface Handler {
		Object handle(Http request) throws IOException;
	}

	static final Gson GSON = new Gson();

	final InputStream in;
	final OutputStream out;
	String method, path, query;
	final Map<String, String> headers = new HashMap<>();
	byte[] body;
	int code = 200;
	String type = "application/json; charset=utf-8";

	private Http(Socket socket) throws IOException {
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	static void listen(int port, final Client client) {
		try {
			final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			daemon(new Runnable() {
				public void run() {
					while (true) {
						final Socket socket;
						try {
							socket = server.accept();
						} catch (IOException e) {
							return;
						}
						daemon(new Runnable() {
							public void run() {
								try {
									client.run(socket);
								} catch (IOException e) {
									// the peer went away
								} catch (RuntimeException e) {
									e.printStackTrace();
								} finally {
									try {
										socket.close();
									} catch (IOException e) {
										// already closed
									}
								}
							}
						});
					}
				}
			});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void serve(int port, final Handler handler) {
		listen(port, new Client() {
			public void run(Socket socket) throws IOException {
				Http request = new Http(socket);
				request.read();
				Object reply = handler.handle(request);
				if (reply != null) {
					request.send(reply);
				}
			}
		});
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private void read() throws IOException {
		String[] requestLine = line().split(" ");
		method = requestLine[0];
		URI uri = URI.create(requestLine[1]);
		path = uri.getPath();
		query = uri.getRawQuery();
		for (String header = line(); !header.isEmpty(); header = line()) {
			int colon = header.indexOf(':');
			headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int size; (size = Integer.parseInt(line().split(";")[0].trim(), 16)) > 0; line()) {
				data.write(bytes(size));
			}
			line();
		} else if (headers.containsKey("content-length")) {
			data.write(bytes(Integer.parseInt(headers.get("content-length"))));
		}
		body = data.toByteArray();
	}

	private String line() throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private byte[] bytes(int count) throws IOException {
		byte[] data = new byte[count];
		new DataInputStream(in).readFully(data);
		return data;
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	JsonObject json() {
		return JsonParser.parseString(text()).getAsJsonObject();
	}

	// Query string and url-encoded body together
	Map<String, String> form() {
		Map<String, String> form = new LinkedHashMap<>();
		String body = headers.getOrDefault("content-type", "").contains("urlencoded") ? text() : "";
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	void send(Object reply) throws IOException {
		byte[] data = reply instanceof byte[] ? (byte[]) reply
				: (reply instanceof String ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + (code < 400 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		out.flush();
	}
}
