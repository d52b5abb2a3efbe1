/*
 * Shows the binding page: a pad ID and QR code built from the device MAC address, the bound name
 * and an unbind button. On creation one worker thread queries bind status and another renders the
 * QR image, which is read back from a file into AppConfig and posted to the view. A one-second
 * repeating task redraws the bound-name text from AppConfig.deviceName, so changes made elsewhere
 * appear without a callback. Screen brightness is forced to maximum while the page is visible and
 * restored when it stops.
 */
package com.example.protest;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.socket.PrintApp;
import com.socket.PrinterClient;
import com.selnero.customui.LightButton;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.QRCodeUtils;
import com.evbenor.toolsutil.ToolUtils;

import java.io.File;

public class BindActivity extends BaseActivity {

	private TextView backButton;
	private TextView connectText;
	private TextView userNameText;
	private TextView printIdText;
	private ImageView qrImage;
	private LightButton unbindButton;
	private int originalBrightness;
	/**
	 * Created on the UI thread, so runnables posted to it from the worker threads run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind);
		PrintApp.getInstance().addActivity(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				PrinterClient.getInstance().queryBindStatus();
			}
		}).start();
		String mac = ToolUtils.getMac();

		// Colons are stripped, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; with no MAC the pinCode
		// already in AppConfig is kept.
		final String macStr = mac != null ? mac.replaceAll(":", "") : null;
		if (macStr != null) {
			AppConfig.getInstance().endTime = System.currentTimeMillis();
			AppConfig.getInstance().pinCode = "HJNLA000" + macStr;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				QRCodeUtils.getQRCodeBitmap(AppConfig.getInstance().pinCode, 300,
						300, null);
				// The QR image is taken from this file, decoded into AppConfig.thumbnail and
				// handed to showQrRunnable on the UI thread; if the file is absent the view keeps
				// any earlier thumbnail.
				if (new File("/mnt/sdcard/mksqr.jpg").exists()) {
					AppConfig.getInstance().thumbnail = BitmapFactory
							.decodeFile("/mnt/sdcard/mksqr.jpg");
					handler.postDelayed(showQrRunnable, 0);
				}
			}
		}).start();

		qrImage = (ImageView) findViewById(R.id.QR);
		backButton = (TextView) findViewById(R.id.preStep);

		printIdText = (TextView) findViewById(R.id.printId);
		connectText = (TextView) findViewById(R.id.connecttext);
		userNameText = (TextView) findViewById(R.id.username);
		unbindButton = (LightButton) findViewById(R.id.unbind);

		// Captured in onCreate, before onStart overrides the brightness, so onStop can restore it;
		// if the setting is missing, originalBrightness stays 0.
		try {
			originalBrightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		unbindButton.setOnLBClickListener(new LightButton.ClickListener() {

			@Override
			public void onLightClick(boolean islight, View lightButton) {
				// Clearing deviceName makes the next status tick hide the unbind button and drop
				// the name from the label.
				PrinterClient.getInstance().removeBind();
				AppConfig.getInstance().deviceName = "";
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.unbinding),
						Toast.LENGTH_SHORT).show();
			}
		});
		refreshStatus();

		connectText.setText(getResources().getString(R.string.bind));
		printIdText.setText(getResources().getString(R.string.padid)
				+ AppConfig.getInstance().pinCode);
		// 返回事件
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// Shows a thumbnail cached from an earlier visit at once, while the worker thread renders
		// the current one.
		if (AppConfig.getInstance().thumbnail != null) {
			qrImage.setImageBitmap(AppConfig.getInstance().thumbnail);
		}
		handler.postDelayed(statusRunnable, 0);

	}

	/**
	 * A null or empty deviceName counts as unbound.
	 */
	private void refreshStatus() {
		if (AppConfig.getInstance().deviceName != null
				&& !AppConfig.getInstance().deviceName.equals("")) {
			userNameText.setText(getResources().getString(R.string.abind)
					+ AppConfig.getInstance().deviceName);
			unbindButton.setVisibility(View.VISIBLE);
		} else {
			userNameText.setText(getResources().getString(R.string.abind));
			unbindButton.setVisibility(View.GONE);

		}
	}

	/**
	 * Reschedules itself every second until onDestroy removes it.
	 */
	Runnable statusRunnable = new Runnable() {

		@Override
		public void run() {
			refreshStatus();
			handler.postDelayed(statusRunnable, 1000);
		}
	};

	Runnable showQrRunnable = new Runnable() {

		@Override
		public void run() {
			if (AppConfig.getInstance().thumbnail != null) {
				qrImage.setImageBitmap(AppConfig.getInstance().thumbnail);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Writes the system-wide brightness setting, where 255 is the top of the 0 to 255 range;
		// this needs the permission to write system settings.
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 离开页面时恢复原来的屏幕亮度
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the one-second refresh so the handler no longer updates this activity's views.
		handler.removeCallbacks(statusRunnable);
		PrintApp.getInstance().removeActivity(this);
	}

}
