/*
 * Shows the printer's Wi-Fi setup screen: a WifiConnectFragment fills the config_item container
 * and reports the current network, and a dialog collects an SSID and password for a new one. The
 * fragment's listener writes the SSID and IP into connectText, replacing the initial status text
 * taken from AppConfig. The add-network row opens the dialog, and its confirm button passes both
 * inputs to the same fragment instance, so showWifiFragment must run before the dialog can connect
 * anything. The activity registers itself with PrintApp on creation and unregisters on destroy.
 */
package com.example.protest;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.socket.PrintApp;
import com.example.printing.WifiConnectFragment;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.ToolUtils;

public class NetConnectActivity extends BaseFragmentActivity {

	private TextView preStepButton;
	private WifiConnectFragment wifiConnector;
	private TextView connectText;
	private LinearLayout addNetLayout;
	/**
	 * Container that showWifiFragment fills; the fragment replaces whatever is already there.
	 */
	private int containerId = R.id.config_item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstconfig);
		// Paired with removeActivity in onDestroy, so PrintApp holds this activity only while it
		// is alive.
		PrintApp.getInstance().addActivity(this);
		preStepButton = (TextView) findViewById(R.id.preStep);
		connectText = (TextView) findViewById(R.id.connecttext);
		// Placeholder status until the fragment's listener reports a network and overwrites this
		// text.
		connectText.setText(AppConfig.getInstance().connectStatusText);
		
		addNetLayout = (LinearLayout) findViewById(R.id.addnet);
	
		// Sets wifiConnector, which the dialog's confirm button later uses.
		showWifiFragment();

		preStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		addNetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showConnectDialog();
				// 在设置界面点击了添加，需要配网
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PrintApp.getInstance().removeActivity(this);
	}

	private void showWifiFragment() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		wifiConnector = new WifiConnectFragment();
		// Invoked by the fragment whenever its Wi-Fi info changes, and rewrites the status line
		// each time.
		wifiConnector.setInfoListener(new WifiConnectFragment.WifiInfoListener() {
			@Override
			public void onWifiInfoChanged(WifiInfo info) {
				// ToolUtils turns the integer IP from WifiInfo into display text.
				String ip = ToolUtils.ipToString(info
						.getIpAddress());
				String ssid = info.getSSID();
				// Drops the first and last characters, the double quotes that WifiInfo.getSSID
				// puts around a UTF-8 name; a name shorter than two characters would throw here.
				ssid = ssid.substring(1, ssid.length() - 1);
				connectText.setText(NetConnectActivity.this.getResources()
						.getString(R.string.nowconnect) + ssid + "  IP: " + ip);
				connectText.setTextSize(18);
				
			}
		});
		// replace removes any fragment already in the container, so only this connector is shown.
		ft.replace(containerId, wifiConnector);
		ft.commit();
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 0:
			// Reads only the first entry, so the result must hold at least one grant.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "Whrite Denied", Toast.LENGTH_SHORT).show();
			}
			break;
		case 1:
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "获取权限失败", Toast.LENGTH_SHORT).show();
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

	}

	/**
	 * 显示添加网络对话框
	 */
	private void showConnectDialog() {
	
		final Dialog dialog = new Dialog(this, R.style.myDialogTheme);// 创建自定义样式dialog
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dialogView = inflater.inflate(R.layout.connecct_dialog, null);// 得到加载view
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		// The shared connect_dialog layout is changed here: the label is hidden and the title
		// field is shown and used for the SSID.
		dialogView.findViewById(R.id.connect_tv).setVisibility(View.GONE);
		final EditText ssidInput = (EditText) dialogView
				.findViewById(R.id.title_et);
		ssidInput.setVisibility(View.VISIBLE);
		final EditText passwordInput = (EditText) dialogView.findViewById(R.id.connect_et);
		dialogView.findViewById(R.id.connect_btn_yes).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String ssid = ssidInput.getText().toString();
						String password = passwordInput.getText().toString();
						// Skips connecting if no fragment has been created, but the dialog still
						// closes and the "connecting" toast still shows.
						if (wifiConnector != null) {
							wifiConnector.connectNetwork(ssid, password);
						}
						dialog.dismiss();
						Toast.makeText(getApplicationContext(),NetConnectActivity.this.getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
						
					}
				});
		dialogView.findViewById(R.id.connect_btn_no).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		//获取屏幕分辨率
		Point outSize = new Point();
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getSize(outSize);
		
		//修改dialog大小
		Window dialogWindow = dialog.getWindow(); 
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值 
		// The dialog gets two thirds of the screen on each axis with integer division, e.g. a
		// 1080x1920 display gives 1080-360=720 wide and 1920-640=1280 high.
		p.width = outSize.x-outSize.x/3;//宽高可设置具体大小 
		p.height =outSize.y-outSize.y/3;
		dialogWindow.setAttributes(p);
		
		dialog.show();

	}
	
}
