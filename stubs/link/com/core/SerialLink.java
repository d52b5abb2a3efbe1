// Stand-in for the device's serial link (the printer UART bridge that mService starts and stops).
// The real link is part of the device firmware; here it only keeps its running state.
package com.core;

import android.util.Log;

import java.io.IOException;

public class SerialLink {

	public boolean running;

	public void start() throws IOException {
		running = true;
		Log.i("SerialLink", "started");
	}

	public void stop() {
		running = false;
		Log.i("SerialLink", "stopped");
	}
}
