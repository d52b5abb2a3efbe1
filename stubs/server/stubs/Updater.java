// Stands in for the device's updater daemon on 127.0.0.1:10001, which AboutActivity asks (through SocketClient) to "update lib".
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Updater {
	// Non-empty lines received
	public static final List<String> lines = new CopyOnWriteArrayList<>();
	private static boolean started;

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Http.listen(10001, new Http.Client() {
			public void run(Socket socket) throws IOException {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (!line.isEmpty()) {
						lines.add(line);
					}
				}
			}
		});
	}
}
