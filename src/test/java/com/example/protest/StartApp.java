package com.example.protest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

import stubs.Stubs;

/**
 * The start command (see README): starts the stand-ins, launches MainActivity as the launcher does
 * (or the activity named by -Dactivity), runs the main looper for -Dseconds, prints the app's log and
 * writes a screenshot of the window to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// Sends the app's log to the console.
		ShadowLog.stream = System.out;
		Stubs.startAll();
		Class<? extends Activity> name = (Class<? extends Activity>) Class.forName(
				System.getProperty("activity", MainActivity.class.getName()));
		Activity activity = AppHost.launch(name);
		// The seconds property is converted to milliseconds; the default is 10 s, or 10000 ms.
		AppHost.runUntil(Long.getLong("seconds", 10) * 1000, null);
		View root = activity.getWindow().getDecorView();
		// Drawn after the looper has run, so layout has given the decor view a size. A zero size
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The folder of the screenshot path must already exist.
		String file = System.getProperty("screenshot", "target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
