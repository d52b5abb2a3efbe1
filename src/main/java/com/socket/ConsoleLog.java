/*
 * Listens on a WebSocket for server push messages, copying console log lines into a shared list
 * and slicing progress into AppConfig. Writers build each new list under the class lock, and
 * readers take the volatile reference without locking.
 */
package com.socket;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makebase.adapter.AppConfig;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * OctoPrint 的 SockJS 推送连接，收集 current 消息里的终端日志。
 * lines 每次追加都换成新列表，界面线程拿到的列表不会再被改动。
 */
public class ConsoleLog extends WebSocketClient {

	private static final String TAG = "ConsoleLog";
	private static final int MAX_LINES = 300;

	public static volatile List<String> lines = new ArrayList<String>();
	private static volatile boolean autoScroll = true;

	public ConsoleLog(URI serverUri) {
		super(serverUri);
	}

	public static synchronized void clear() {
		lines = new ArrayList<String>();
	}

	/** 关闭自动滚动时不再丢弃旧行，方便翻看 */
	public static void setAutoScroll(boolean enabled) {
		autoScroll = enabled;
	}

	private static synchronized void append(JsonArray logs) {
		List<String> next = new ArrayList<String>(lines);
		for (JsonElement log : logs) {
			next.add(log.getAsString());
		}
		if (autoScroll && next.size() > MAX_LINES) {
			next = new ArrayList<String>(next.subList(next.size() - MAX_LINES, next.size()));
		}
		lines = next;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		Log.d(TAG, "open " + handshake.getHttpStatus());
	}

	@Override
	public void onMessage(String message) {
		// Data messages start with a followed by a JSON array of frames; c closes the connection,
		// and any other prefix is ignored.
		if (message.startsWith("a")) {
			for (JsonElement frame : JsonParser.parseString(message.substring(1)).getAsJsonArray()) {
				if (frame.isJsonPrimitive()) {
					// A frame sent as a JSON string holds encoded JSON, so it is parsed a second
					// time.
					frame = JsonParser.parseString(frame.getAsString());
				}
				JsonObject current = frame.getAsJsonObject().getAsJsonObject("current");
				if (current != null && current.has("logs")) {
					append(current.getAsJsonArray("logs"));
				}
				JsonObject slicing = frame.getAsJsonObject().getAsJsonObject("slicingProgress");
				if (slicing != null) {
					// Read as an int from the frame's progress field.
					AppConfig.getInstance().sliceProgress = slicing.get("progress").getAsInt();
				}
			}
		} else if (message.startsWith("c")) {
			close();
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		Log.d(TAG, "close " + code + " " + reason);
	}

	@Override
	public void onError(Exception ex) {
		Log.e(TAG, "error", ex);
	}
}
