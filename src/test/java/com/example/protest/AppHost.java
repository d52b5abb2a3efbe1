package com.example.protest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.db.utils.DBHelper;
import com.makebase.adapter.AppConfig;
import com.socket.PrintApp;
import com.socket.PrinterClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the app under Robolectric, as a device would: the running-task list with
 * the app on top, creating mService when the app starts it and handing its binder to the app's
 * ServiceConnection, and running the main looper in step with real time.
 */
public class AppHost {

	/**
	 * PrintApp as a device runs it: each test's application starts as a fresh process would, without
	 * the singletons of the test before; and Robolectric's onTerminate, which a device never calls, does
	 * not exit the JVM.
	 */
	public static class App extends PrintApp {
		@Override
		public void onCreate() {
			// Statics are cleared before super.onCreate, so PrintApp builds its singletons fresh.
			clearProcess();
			new File("/mnt/sdcard").mkdirs();
			// a device's storage is mounted; Robolectric's starts "removed"
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			super.onCreate();
		}

		@Override
		public void onTerminate() {
			// super is not called; clearing the statics is all a test's end needs.
			clearProcess();
		}

		// A process's singletons and the cloud socket PrinterClient keeps in a static field: they end with
		// the process, its socket and database closed, and the next process starts without them.
		private static void clearProcess() {
			Object[][] statics = {{PrinterClient.class, "socket"}, {PrinterClient.class, "instance"}, {AppConfig.class, "instance"},
					{PrintApp.class, "instance"}, {DBHelper.class, "instance"}};
			for (Object[] field : statics) {
				try {
					Field cleared = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
					cleared.setAccessible(true);
					// Values that can be closed, such as the socket, are closed before being
					// cleared, so nothing of the old process stays open.
					if (cleared.get(null) instanceof AutoCloseable) {
						((AutoCloseable) cleared.get(null)).close();
					}
					cleared.set(null, null);
				} catch (Exception e) {
					// A renamed or missing field fails at once instead of leaving a singleton
					// behind.
					throw new AssertionError(e);
				}
			}
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void putAppOnTop() {
		// Reports a single running task with MainActivity on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), MainActivity.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Launches an activity as its intent does (MainActivity as the launcher does), then starts what it started. */
	public static <T extends Activity> T launch(Class<T> activity) {
		putAppOnTop();
		// MainActivity gets the package's launch intent, so it starts with what the launcher would
		// give it.
		Intent intent = activity == MainActivity.class
				? app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
				: new Intent(app(), activity);
		// mService instances of earlier tests (a device's fresh process has none) keep stamping sessionStartTime,
		// and MainActivity starts and binds mService only while it is 0
		Thread fresh = new Thread(() -> {
			// Writes 0 without pause, so an old mService's stamp cannot stand while setup checks
			// it.
			while (!Thread.currentThread().isInterrupted()) {
				AppConfig.getInstance().sessionStartTime = 0;
			}
		});
		fresh.start();
		T started;
		try {
			started = Robolectric.buildActivity(activity, intent).setup().get();
		} finally {
			// Done in finally, so a failing setup does not leave the thread running.
			fresh.interrupt();
		}
		try {
			// Joined, so no 0 is written after launch returns, once the new service's stamp must
			// stand.
			fresh.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Robolectric only records startService; the service is created here.
		startServices();
		return started;
	}

	public static void startServices() {
		Intent intent = shadowOf(app()).getNextStartedService();
		// Only the next started service is looked at, and only mService is created; anything else,
		// or nothing, is ignored.
		if (intent == null || !mService.class.getName().equals(intent.getComponent().getClassName())) {
			return;
		}
		mService service = Robolectric.buildService(mService.class, intent).create().get();
		for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
			// Every bound connection gets the same service's binder.
			connection.onServiceConnected(intent.getComponent(), service.onBind(intent));
		}
	}

	/** What a stand-in's live list has received since the given size: a copy, as the app keeps adding to it. */
	public static List<String> since(List<String> list, int from) {
		// The list is copied first: the app keeps adding to it, and a subList of a list that
		// changes would fail when used.
		List<String> all = new ArrayList<>(list);
		return all.subList(from, all.size());
	}

	/** A finger's tap at (x, y) in the view, after the screen has drawn it (custom views measure in onDraw). */
	public static void tap(View view, float x, float y) {
		// At least 1 px each way, since a bitmap cannot have a zero side.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP follows DOWN after 50 ms, so this is a tap, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the click handlers the tap posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for up to the given time, until the condition holds (null: the whole time). */
	public static boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition != null && condition.call()) {
				return true;
			}
			// A real sleep plus 50 ms of looper time keeps the looper in step with real time and
			// gives background threads time to answer.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// With a null condition, true after the whole time; otherwise one last check at the
		// deadline.
		return condition == null || condition.call();
	}

	/**
	 * The device's download service, the host's part: Robolectric's keeps the queued request, and this one
	 * answers as a device does (sizes through getInt, -1 until known), then downloads the file from the stand-in.
	 */
	public static class Downloads extends DownloadManager {
		/**
		 * It is volatile because complete() polls it from the test's loop.
		 */
		private volatile Request queued;

		Downloads(Context context) {
			super(context);
		}

		public static Downloads install(Activity activity) {
			Downloads downloads = new Downloads(activity);
			((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService(Context.DOWNLOAD_SERVICE, downloads);
			return downloads;
		}

		@Override
		public long enqueue(Request request) {
			long id = super.enqueue(request);
			// Total size reads -1 until known, as on a device.
			shadowOf(request).setTotalSize(-1);
			queued = request;
			return id;
		}

		@Override
		public Cursor query(Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public int getInt(int column) {
					// The status column is read as an int; every other column is read as a long
					// and narrowed, so sizes come through getInt.
					return column == getColumnIndex(COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
				}
			};
		}

		/** Downloads the queued file from the stand-in into its destination and marks it done; returns its URL. */
		public String complete(long millis) throws Exception {
			assertTrue(AppHost.runUntil(millis, () -> queued != null));
			ShadowDownloadManager.ShadowRequest request = shadowOf(queued);
			// It is cleared before downloading, so a second complete() waits for a new enqueue.
			queued = null;
			byte[] data;
			try (InputStream in = new URL(request.getUri().toString()).openStream()) {
				data = in.readAllBytes();
			}
			Files.write(new File(request.getDestination().getPath()).toPath(), data);
			synchronized (ShadowDownloadManager.class) {
				request.setTotalSize(data.length);
				request.setBytesSoFar(data.length);
				request.setStatus(STATUS_SUCCESSFUL);
			}
			return request.getUri().toString();
		}
	}
}
