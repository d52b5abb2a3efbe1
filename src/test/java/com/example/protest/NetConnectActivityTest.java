/*
 * Gives WifiManager's shadow a current connection and two WPA2 scan results. It checks that
 * NetConnectActivity's header names the current network and address, and that choosing the second
 * network and entering a password adds and enables a WPA-PSK configuration.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetConnectActivityTest {

	@Test
	public void connectsToAScannedNetworkWithWpa() throws Exception {
		WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412),
				ShadowScanResult.newInstance("Workshop", "00:11:22:33:44:66", "[WPA2-PSK-CCMP]", -60, 2437)));
		final NetConnectActivity activity = AppHost.launch(NetConnectActivity.class);
		final TextView header = (TextView) activity.findViewById(R.id.connecttext);
		assertTrue(AppHost.runUntil(3000,
				() -> header.getText().toString().equals(activity.getString(R.string.nowconnect) + "Home  IP: 192.168.1.23")));

		ListView list = (ListView) activity.findViewById(R.id.network_listview);
		// Position 1 is "Workshop", the network not yet connected; a row view is built for it
		// because performItemClick takes one.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.connect_et)).setText("secret12");
		dialog.findViewById(R.id.connect_btn_yes).performClick();

		// SSIDs in configured networks are wrapped in double quotes; if none matches, added stays
		// null and the next line throws.
		WifiConfiguration added = null;
		for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
			if (config.SSID.equals("\"Workshop\"")) {
				added = config;
			}
		}
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		// The password is also stored quoted.
		assertEquals("\"secret12\"", added.preSharedKey);
		// The network that was added must be the last one enabled.
		assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}
}
