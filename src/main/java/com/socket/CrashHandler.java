/*
 * Replaces the process-wide default uncaught-exception handler with a singleton. On a crash it
 * shows a toast, gathers the app version and Build fields into a shared map, and appends them with
 * the stack trace to one log file on external storage. It then relaunches MainActivity and kills
 * the process. init must run before any crash so that the context and the previous default handler
 * are set. The previous handler is used only when handleException returns false, which in the
 * shown code happens only for a null throwable.
 */
package com.socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.example.protest.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements UncaughtExceptionHandler {
	/** CrashHandler实例 */
	private static CrashHandler instance = new CrashHandler();
	/** 程序的Context对象 */
	private Context context;
	/** 系统默认的UncaughtException处理类 */
	private UncaughtExceptionHandler defaultHandler;
	/** 用来保存设备的信息 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	/** 用于格式化日期,作为日志文件名的一部分 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context ctx) {
		context = ctx;
		// Must be read before this instance is installed, otherwise defaultHandler would point
		// back at this object.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 注意：该函数是系统回调函数
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Every non-null throwable makes handleException return true, so it takes the restart
		// branch even when a default handler exists.
		if (!handleException(ex) && defaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// Gives the toast thread started in handleException about a second to appear
				// before the process is killed.
				Thread.sleep(1000);
                // 睡眠一下，让Toast显示其上        
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "error : ", e);
			}
			Log.e("出现异常", "保存异常"+ex);
			//重启
		
			Intent intent = new Intent();
			// Starting an activity from a non-activity context such as the application context
			// requires FLAG_ACTIVITY_NEW_TASK.
			intent.setClass(context, MainActivity.class);
			//立刻启动该应用程序
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			// 退出程序
			android.os.Process.killProcess(android.os.Process.myPid());				
		}
	}

	/**
	 * 自定义错误处理,收集错误信息并保存到文件
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		//使用Toast来显示异常信息       
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, "很抱歉，程序出现异常，即将退出。", Toast.LENGTH_LONG)
				.show();
				Looper.loop();
			}
		}.start();
        // 收集设备信息         
		collectDeviceInfo(context);
        // 保存错误报告文件         
		saveCrashLog(ex);

		return true;
	}

	/**
	 * 收集设备参数信息 
	 * 
	 * @param ctx
	 */
	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			// If the package lookup fails, the error is only logged and the version keys are left
			// out of the report.
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler", "an error occured when collect package info", e);
		}
		// Reads each declared field of Build with a null receiver, which works for static fields;
		// a field that throws, such as one whose value is null when toString is called, is logged
		// and skipped without stopping the loop.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d("CrashHandler", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler", "an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return      返回日志的名称
	 */
	@SuppressLint("SdCardPath") private String saveCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		// HashMap gives no fixed order, so the key=value lines can appear in any order.
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		// printStackTrace already prints the "Caused by" sections, so this loop writes each cause
		// a second time as its own trace.
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());
		String fileName;
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// Used only as a header line inside the shared log file, not as the name of a file.
			fileName = "crash-" + time + "-" + timestamp + ".log";
			// When storage is not mounted nothing is written, yet fileName is still returned.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String path = "/mnt/sdcard/mkspad.log";
				File logFile = new File(path);
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				// Opened in append mode, so each crash adds its header line and report after the
				// earlier ones.
				FileWriter fw=new FileWriter(logFile,true);
				PrintWriter  pw=new PrintWriter(fw);
				pw.println(fileName);
				pw.println(sb.toString());
				dateFormat=null;
				pw.flush();

				try{
					fw.flush();
					pw.close();
					fw.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			return fileName;
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
		// Reached only when building the name or writing the file threw.
		return null;
	}
    
}
