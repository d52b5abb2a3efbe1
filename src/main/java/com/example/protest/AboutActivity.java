/*
 * Shows the app and server versions and offers two update actions, each allowed only when its file
 * exists on the external card. On creation it asks the print service for its version over HTTP.
 * The reply handler cuts the quoted value out of the JSON and redraws the label, so serverVersion
 * starts as the configured value and is replaced once a reply arrives. The app update sends an
 * HTTP command, while the library update sends a text message through the socket client on a
 * worker thread and opens a dialog. The activity registers with PrintApp on create and unregisters
 * on destroy.
 */
package com.example.protest;

import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.socket.PrintApp;
import com.socket.SocketClient;
import com.selnero.customui.LightButton;
import com.selnero.customui.LoadingDialog;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.ToolUtils;

import java.io.File;

public class AboutActivity extends BaseActivity {

	private TextView backButton;
	private LightButton updateButton, updateServerButton;
	private TextView versionText;
	private LoadingDialog updateDialog;
	/**
	 * Starts from the configured version, so the label has a value before any server reply
	 * replaces it in sendCommand.
	 */
	private String serverVersion = AppConfig.getInstance().appVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		PrintApp.getInstance().addActivity(this);
		// Asks the server for its version; the callback in sendCommand parses the reply and
		// refreshes the label.
		sendCommand("/api/job/getversion");
		updateButton = (LightButton) findViewById(R.id.update);
		updateButton.setOnLBClickListener(new LightButton.ClickListener() {
			@Override
			public void onLightClick(boolean islight, View lightButton) {
				// The server command is sent only when this file is present; otherwise a different
				// toast is shown and nothing is sent.
				if (new File("/mnt/extsd/mkspad.apk").exists()) {
					sendCommand("/api/printer/updateapk");
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.installing),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.fnexist),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		updateServerButton = (LightButton) findViewById(R.id.updateser);
		updateServerButton.setOnLBClickListener(new LightButton.ClickListener() {
			@Override
			public void onLightClick(boolean islight, View lightButton) {
				if (new File("/mnt/extsd/MKS_PAD_LIB.tar").exists()) {

					// The socket send runs off the UI thread, so the dialog and toast below appear
					// without waiting for it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (this) {
								SocketClient.getInstance().sendMessage(
										"update lib");

							}
						}
					}).start();
					// A new dialog is built only when none is showing, so repeated clicks do not
					// stack dialogs.
					if (updateDialog == null || !updateDialog.isShowing()) {
						showUpdateDialog();
					}
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.installing),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.fnexist),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		backButton = (TextView) findViewById(R.id.preStep);
		// 返回事件
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		versionText = (TextView) findViewById(R.id.software);
		showAppVersion();

	}

	/**
	 * Reads the installed version name and puts both versions into one two-line label;
	 * runOnUiThread makes the view update land on the UI thread whichever thread calls this.
	 */
	private void showAppVersion() {
		try {
			final String version = ToolUtils.getVersionName(AboutActivity.this);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					versionText.setText(getResources().getString(
							R.string.appversion)
							+ version
							+ "\n"
							+ getResources().getString(
									R.string.serverversion) + serverVersion);

				}
			});

		} catch (PackageManager.NameNotFoundException e1) {
			// If the package lookup fails, the label keeps its previous text.
			Log.d("NameNotFound", "NameNotFound");
		}
	}

	private void sendCommand(String command) {
		PrintControl.httpGet(command, new PrintControl.commandCallback() {
			@Override
			public void onSuccess(String json) {
				Log.e("", json);
				// Takes the text between the first ': "' and the last quote: for {"version":
				// "1.2"} the start is just past ': "' and the end is the quote after 1.2, giving
				// 1.2. Replies without "version" are ignored.
				if (json.contains("version")) {
					serverVersion = json.substring(
							json.indexOf(": \"") + ": \"".length(),
							json.lastIndexOf("\""));
					showAppVersion();
				}
			}

			@Override
			public void onError() {

			}
		});
	}

	@Override
	protected void onDestroy() {
		PrintApp.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Sizes the dialog to half the screen width and 40% of its height; on a 1024x600 display that
	 * is 512x240. Both confirm and cancel only dismiss it.
	 */
	private void showUpdateDialog() {
		updateDialog = ToolUtils.createProgressDialog(this);
		updateDialog.setTitleText(getResources().getString(R.string.updatetitle));
		updateDialog.setConfirmText(getResources().getString(R.string.dlgsubmit));
		updateDialog.setStyle(4);
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int width = (int) (size.x * 0.5f);
		int height = (int) (size.y * 0.4f);
		updateDialog.setSize(width, height);
		updateDialog.setListener(new LoadingDialog.DialogActionListener() {
			@Override
			public void onConfirm() {
				updateDialog.dismiss();
			}

			@Override
			public void onCancel() {
				updateDialog.dismiss();
			}
		});
		updateDialog.show();

	}

}
