/*
 * Application subclass that, at process start, stores the application context statically, installs
 * the crash handler, and installs LeakCanary outside its analyzer process. It keeps an ordered
 * list of activities that callers register, remove, or trim down to the first one. It also holds
 * fixed key strings for temperature extras and message names.
 */
package com.socket;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.squareup.leakcanary.LeakCanary;

import java.util.LinkedList;
import java.util.List;

public class PrintApp extends Application {

	private static Context appContext;
	private static PrintApp instance;
	// 额外显示温度的键值
	public final String extraE0CurTemp = "EXTRA_E0_CUR_TEMP";
	public final String extraE0DesTemp = "EXTRA_E0_DES_TEMP";
	public final String extraE1CurTemp = "EXTRA_E1_CUR_TEMP";
	public final String extraE1DesTemp = "EXTRA_E1_DES_TEMP";
	public final String extraBedCurTemp = "EXTRA_BED_CUR_TEMP";
	public final String extraBedDesTemp = "EXTRA_BED_DES_TEMP";
	public final String msgTempReturn = "MSG_TEMP_RETURN";
	public final String msgFanSpeed = "MSG_FAN_SPEED";
	public final String msgPrintRate = "MSG_PRINT_RATE";
	public final String msgRcvOk = "MSG_RCV_OK";
	public int state = 1;
	public PrintApp() {
		// Field initializers run before the constructor body, so this assignment replaces the null
		// set on the field declared below.
		activities = new LinkedList<Activity>();
	}

	private List<Activity> activities = null;

	@Override
	public void onCreate() {
		super.onCreate();
        // Set only here, so getAppContext returns null until the application has been created.
        appContext=getApplicationContext();
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
		//内存泄露
		if (!LeakCanary.isInAnalyzerProcess(this)) {
			LeakCanary.install(this);
		}
	}
	public static Context getAppContext() {
		return appContext;
    }
	/**
	 * Synchronized, so concurrent first calls still build a single object with new.
	 */
	public static synchronized PrintApp getInstance(){ 

		if (null == instance) { 

			instance = new PrintApp(); 

		} 

		return instance; 

	} 
	/** 
	 * add Activity 添加Activity到栈 
	 */ 
	public void addActivity(Activity activity) { 

		// Duplicate adds are ignored, so each activity appears at most once.
		if(!activities.contains(activity)){ 

			activities.add(activity); }

	} 
	/** 
	 * remove Activity移出Activity到栈 
	 */ 
	public void removeActivity(Activity activity) { 

		if (activity!=null &&activities.contains(activity)) { 

			activities.remove(activity);
		}

		// Logs the remaining count whether or not anything was removed.
		Log.e("removeActivity", "removeActivity"+activities.size());
	} 
	/**
	 * 关闭最底层以外的所有activity，返回最底层的activity
	 */
	public Activity getTopActivity() {

		// Walks from the last index down to 1, finishing and removing each, so index 0 survives;
		// with three activities, index 2 and then index 1 are finished. At least one activity must
		// be registered, or get(0) throws IndexOutOfBoundsException.
		if (activities.size() > 1) {

			for (int i = activities.size() - 1; i >= 1; i--) {

				if (i != 0) {// 保留最底层的Activity
					activities.get(i).finish();
					activities.remove(i);
				}
			}

		}

		return activities.get(0);

	}

	/**
	 * 当应用程序装载内存降低的时候
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		//释放内存资源
		System.gc();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		//释放所有资源
		System.exit(0);
	}
}
