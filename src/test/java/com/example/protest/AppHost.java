package com.example.protest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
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
			for (Class<?> singleton : new Class<?>[] {AppConfig.class, PrintApp.class, DBHelper.class, PrinterClient.class}) {
				try {
					Field instance = singleton.getDeclaredField("instance");
					instance.setAccessible(true);
					instance.set(null, null);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
			new File("/mnt/sdcard").mkdirs();
			super.onCreate();
		}

		@Override
		public void onTerminate() {
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void putAppOnTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), MainActivity.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Launches an activity as its intent does (MainActivity as the launcher does), then starts what it started. */
	public static <T extends Activity> T launch(Class<T> activity) {
		putAppOnTop();
		Intent intent = activity == MainActivity.class
				? app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
				: new Intent(app(), activity);
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		startServices();
		return started;
	}

	public static void startServices() {
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null || !mService.class.getName().equals(intent.getComponent().getClassName())) {
			return;
		}
		mService service = Robolectric.buildService(mService.class, intent).create().get();
		for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
			connection.onServiceConnected(intent.getComponent(), service.onBind(intent));
		}
	}

	/** A finger's tap at (x, y) in the view, after the screen has drawn it (custom views measure in onDraw). */
	public static void tap(View view, float x, float y) {
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for up to the given time, until the condition holds (null: the whole time). */
	public static boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition != null && condition.call()) {
				return true;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return condition == null || condition.call();
	}
}
