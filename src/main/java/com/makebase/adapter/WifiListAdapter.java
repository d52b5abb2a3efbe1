/*
 * A BaseAdapter lists scanned Wi-Fi networks as a name and a signal level, with the connected
 * network in bold. setConnectedInfo stores the current connection and publishes it to
 * AppConfig.wifiInfo only when that network is in the scan list. The list is held by reference.
 */
package com.makebase.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.printing.WifiConnectFragment;
import com.example.protest.R;

import java.util.List;

/**
 * 扫描到的 Wi-Fi 列表（名称与信号强度），当前连接的网络加粗；
 * 连接的网络在列表中时记入 AppConfig.wifiInfo，否则清空
 */
public class WifiListAdapter extends BaseAdapter {

	private Context context;
	private List<ScanResult> results;
	private WifiInfo connectedInfo;

	public WifiListAdapter(Context context, List<ScanResult> results, WifiInfo connectedInfo,
			WifiConnectFragment.WifiInfoListener listener) {
		this.context = context;
		this.results = results;
		// Also runs the AppConfig update, so building the adapter already sets or clears wifiInfo.
		setConnectedInfo(connectedInfo);
	}

	public void setConnectedInfo(WifiInfo info) {
		connectedInfo = info;
		// Cleared first, so a connection that is not among the scan results leaves wifiInfo null
		// instead of stale.
		AppConfig.getInstance().wifiInfo = null;
		for (ScanResult result : results) {
			if (isConnected(result)) {
				AppConfig.getInstance().wifiInfo = info;
			}
		}
	}

	public ScanResult getScanResult(int position) {
		return results.get(position);
	}

	private boolean isConnected(ScanResult result) {
		// Android returns a UTF-8 SSID in double quotes, so scan result Home is compared as
		// "\"Home\"". A null connectedInfo matches nothing.
		return connectedInfo != null && connectedInfo.getSSID().equals("\"" + result.SSID + "\"");
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_list, parent, false);
		}
		// The item layout must contain views with the platform ids text1 and text2.
		TextView ssid = (TextView) convertView.findViewById(android.R.id.text1);
		TextView detail = (TextView) convertView.findViewById(android.R.id.text2);
		ScanResult result = results.get(position);
		boolean connected = isConnected(result);
		ssid.setText(result.SSID);
		ssid.setTypeface(null, connected ? Typeface.BOLD : Typeface.NORMAL);
		// level is the scan's signal strength, shown for example as "-55 dBm".
		detail.setText(result.level + " dBm");
		return convertView;
	}
}
