/*
 * Lists nearby named Wi-Fi networks and connects the device to the one the user taps. onStart
 * obtains the WifiManager through refreshWifiState, wraps the shared scanResults list in a
 * WifiListAdapter and starts refreshRunnable, which refills that list and reposts itself each
 * second until onStop sets stopped and removes it. A tap records selectedSsid; a network with a
 * saved configuration gets a choice between entering a new password and reusing the saved one, and
 * any other network goes straight to the password dialog. Connecting builds or reuses a
 * WifiConfiguration, drops the current network, then adds, enables and saves the new one.
 */
package com.example.printing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.protest.R;
import com.selnero.customui.LoadingDialog;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.WifiListAdapter;
import com.evbenor.toolsutil.ToolUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiConnectFragment extends Fragment {
	private ListView networkListView;
	private TextView connectTextView;
	private LoadingDialog loadingDialog;
	private WifiManager wifiManager;
	/**
	 * Last connection info read from WifiManager; connectWithType, connectNetwork and
	 * connectSavedConfig read its network id to disable the current network, so refreshWifiState
	 * must have set it first.
	 */
	private WifiInfo connectionInfo;
	/**
	 * Handed to the adapter when onStart builds it and also called on each refresh tick; set it
	 * through setInfoListener before onStart so the adapter gets it too.
	 */
	private WifiInfoListener infoListener;
	private WifiListAdapter scanAdapter;
	/**
	 * One list instance for the fragment's life: the adapter holds this reference, so
	 * updateScanResults refills it in place instead of replacing it.
	 */
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	/**
	 * Set on each list tap and read later by the dialogs and by connectWithType, which builds the
	 * quoted SSID from it.
	 */
	private String selectedSsid;
	private ConnectivityManager connectivityManager;
    private Handler refreshHandler = new Handler();
    private Handler idleHandler = new Handler();
    /**
     * Checked by refreshRunnable before reposting; onStart clears it and onStop sets it.
     */
    private boolean stopped = false;
	
	
	/**
	 * Receives the WifiInfo kept in AppConfig on each refresh tick that found scan results,
	 * provided both that info and the listener are non-null.
	 */
	public interface WifiInfoListener{
		public void onWifiInfoChanged(WifiInfo newInfo);
	}
	

	
	
    Runnable heartbeat = new Runnable() {
    	
        @Override
        public void run() {        	
            refreshHandler.postDelayed(heartbeat, 2000);
        }
    };
    
    // Refreshes the scan list every second until the fragment is stopped.
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
        	// Skips the whole update when the system returns no results, so the list keeps its
        	// previous contents; updateScanResults then fetches the results again itself.
        	List<ScanResult> tempList = wifiManager.getScanResults();
        	if(tempList!=null && tempList.size()>0)
        	{
        		updateScanResults();
        		connectionInfo = wifiManager.getConnectionInfo();
        		scanAdapter.setConnectedInfo(connectionInfo);
                
            	// The listener gets the WifiInfo stored in AppConfig, not the connectionInfo just
            	// read above.
            	if(AppConfig.getInstance().wifiInfo!=null && infoListener!=null)
            		infoListener.onWifiInfoChanged(AppConfig.getInstance().wifiInfo);
        		scanAdapter.notifyDataSetChanged();
        	}
            // Reposts only while started; onStop also removes any pending post, so no tick runs
            // after the fragment stops.
            if(!stopped)
            	refreshHandler.postDelayed(refreshRunnable, 1*1000);         	
        }
    };

	@Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container,
   			Bundle savedInstanceState) {
   		View rootView = inflater.inflate(R.layout.config_frame,null);
   		View firstConfigView = inflater.inflate(R.layout.activity_firstconfig,null);
   			networkListView = (ListView)rootView.findViewById(R.id.network_listview);
   			connectTextView = (TextView)firstConfigView.findViewById(R.id.connecttext);
   			return rootView;
    }

	@Override
    public void onStart(){
    	super.onStart();
   		// Must run before the adapter is built, because it sets wifiManager and connectionInfo,
   		// which the adapter and all later steps use.
   		refreshWifiState();
   		connectivityManager = (ConnectivityManager)this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
   		scanAdapter = new WifiListAdapter(this.getActivity(),scanResults,connectionInfo,infoListener);
   		networkListView.setAdapter(scanAdapter);
   		stopped = false;
   		// A zero delay queues the first refresh at once; refreshRunnable then schedules the rest.
   		refreshHandler.postDelayed(refreshRunnable,0);
   		setupItemClick();
    }
	@Override
	public void onStop(){
		this.stopped = true;
		refreshHandler.removeCallbacks(refreshRunnable);
		super.onStop();
	}
    
    /**
     * Re-fetches the WifiManager, requests a scan, prompts to turn Wi-Fi on if it is off, refills
     * the list, reads the connection info and stores ToolUtils.ipToString of its int address in
     * AppConfig.localIp.
     */
    private void refreshWifiState(){
 		wifiManager = null; 
        wifiManager = (WifiManager)(this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    	wifiManager.startScan();
    	if(!wifiManager.isWifiEnabled())
    		showEnableWifiDialog();
    	updateScanResults();
    	connectionInfo = wifiManager.getConnectionInfo();
    	int ip = connectionInfo.getIpAddress();
    	AppConfig.getInstance().localIp = ToolUtils.ipToString(ip);
    }
    
    private void setupItemClick(){
    	networkListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,long id) {
				// The adapter maps the clicked row to its ScanResult; its SSID becomes
				// selectedSsid for the dialogs that follow.
				ScanResult selectResult = scanAdapter.getScanResult(pos);
				selectedSsid = selectResult.SSID;
				
				WifiConfiguration savedConfig = findSavedConfig(selectedSsid);
				if(savedConfig!=null){
					loadingDialog = ToolUtils.createProgressDialog(WifiConnectFragment.this.getActivity());
			  	  	loadingDialog.setTitle(WifiConnectFragment.this.getResources().getString(R.string.savedssid));
			        // Positive ("reenter") opens the password dialog; negative ("connect") looks
			        // the saved configuration up again and reconnects with it without asking for a
			        // password.
			        loadingDialog.setPositiveText(WifiConnectFragment.this.getResources().getString(R.string.reenter));
			        loadingDialog.setNegativeText(WifiConnectFragment.this.getResources().getString(R.string.connect));
			        Point windowSize=new Point();
					WifiConnectFragment.this.getActivity().getWindowManager().getDefaultDisplay().getSize(windowSize);
					// Half the screen width and 40% of the height, e.g. 640x320 on a 1280x800
					// display.
					int dialogWidth = (int) (windowSize.x * 0.5F);
					int dialogHeight = (int) (windowSize.y * 0.4F);
					loadingDialog.setSize(dialogWidth, dialogHeight);
					loadingDialog.setActionListener(new LoadingDialog.DialogActionListener() {
						@Override
						public void onPositive() {
							loadingDialog.dismiss();
							showConnectDialog();
						}

						@Override
						public void onNegative() {
							loadingDialog.dismiss();
							WifiConfiguration config = findSavedConfig(selectedSsid);
							connectSavedConfig(config);
						}
					});
					loadingDialog.show();
				}
				else
					showConnectDialog();
			}  		   	    	   
       });
    }
    
    /**
     * Saved configurations keep SSIDs in double quotes, so a scan SSID MyNet is matched against
     * "\"MyNet\""; returns null when the list is unavailable or nothing matches.
     */
    private WifiConfiguration findSavedConfig(String ssid){
    	List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
    	if(configs == null)
    		return null;
    	for(WifiConfiguration config : configs){
    		if(config.SSID.equals("\""+ssid+"\""))
    			return config;
    	}
    	return null;
    }
    
    private void updateScanResults(){
    	// Clears and refills in place, dropping entries whose SSID is null or empty, so every row
    	// carries a name.
    	scanResults.clear();
    	// Each call also requests a fresh scan; the results read right after may still come from
    	// the previous one.
    	wifiManager.startScan();
    	List<ScanResult> tempList = wifiManager.getScanResults();
    	for(ScanResult result : tempList){
    		if(result.SSID==null||result.SSID.equals(""))
    			continue;
    		else
    			scanResults.add(result);
    	}
    }


	public void setInfoListener(WifiInfoListener listener) {
		infoListener = listener;
	}
    /**
     * Reuses the connect dialog layout with its text field hidden: OK asks WifiManager to turn
     * Wi-Fi on and shows a toast, the other button just closes.
     */
    private void showEnableWifiDialog(){
    	final Dialog dialog=new Dialog(this.getActivity(),R.style.myDialogTheme);    
	    dialog.setContentView(LayoutInflater.from(this.getActivity()).inflate(R.layout.connecct_dialog, null)); 
	    dialog.setCanceledOnTouchOutside(true);
        View view = dialog.getWindow().getDecorView();

        TextView promptText = (TextView) view.findViewById(R.id.connect_tv);
        promptText.setText(this.getResources().getString(R.string.opwifi));
    	EditText input = (EditText) view.findViewById(R.id.connect_et);
        input.setVisibility(View.GONE);
    	TextView okButton = (TextView) view.findViewById(R.id.connect_btn_yes);
    	okButton.setText(this.getResources().getString(R.string.dlgsubmit));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	wifiManager.setWifiEnabled(true);
        		Toast.makeText(WifiConnectFragment.this.getActivity(), WifiConnectFragment.this.getResources().getString(R.string.opingwifi), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }); 
        TextView noButton = (TextView) view.findViewById(R.id.connect_btn_no);
        noButton.setText(this.getResources().getString(R.string.nosave));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                dialog.dismiss();
             }
        }); 
        Point windowSize=new Point();
		this.getActivity().getWindowManager().getDefaultDisplay().getSize(windowSize);
		Window dlgWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dlgWindow.getAttributes();
		// A third of the screen width by a quarter of its height, e.g. 426x200 on 1280x800.
		lp.width = windowSize.x/3;
		lp.height = windowSize.y/4;
	    dlgWindow.setAttributes(lp);
        dialog.show();
    }
    
    @SuppressLint("SetTextI18n")
    private void showConnectDialog(){
        final Dialog dialog=new Dialog(this.getActivity(),R.style.myDialogTheme);    
	    dialog.setContentView(LayoutInflater.from(this.getActivity()).inflate(R.layout.connecct_dialog, null)); 
	    dialog.setCanceledOnTouchOutside(true);
        TextView connecttv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.connect_tv);
        // The prompt is the resource text followed directly by the SSID, with no separator added.
        connecttv.setText(this.getResources().getString(R.string.connectto) + selectedSsid);
        
    	final EditText input = (EditText) dialog.getWindow().getDecorView().findViewById(R.id.connect_et);
        
    	TextView okButton = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.connect_btn_yes);
        okButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 String pwd = input.getText().toString();
            	 // An empty password selects type 1 (open network); anything else selects type 3
            	 // (WPA/WPA2 pre-shared key).
            	 if(pwd.length()==0){
            		 connectWithType(pwd,1);
            	 }
            	 else{
            		 connectWithType(pwd,3);
            	 }
                 // Refreshes state right after requesting the connection, so the connection info
                 // read here may still describe the old network.
                 refreshWifiState();
                 dialog.dismiss();
             	Toast.makeText(WifiConnectFragment.this.getActivity(), WifiConnectFragment.this.getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
                 scanAdapter.notifyDataSetChanged();
             }
        }); 
        TextView cancelButton = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.connect_btn_no);
        cancelButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                dialog.dismiss();
             }
         }); 
        Point windowSize=new Point();
		this.getActivity().getWindowManager().getDefaultDisplay().getSize(windowSize);
		Window dlgWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dlgWindow.getAttributes();
		// Two thirds of each screen dimension, e.g. 1280x800 gives 1280-426=854 by 800-266=534.
		lp.width = windowSize.x-windowSize.x/3;
		lp.height = windowSize.y-windowSize.y/3;
	    dlgWindow.setAttributes(lp);
        dialog.show();
    }
    
    /**
     * Same WPA/WPA2 setup as type 3 in connectWithType but for a given SSID, followed by a state
     * refresh and a list redraw.
     */
    public void connectNetwork(String ssid,String pwd){
		   	WifiConfiguration connectConfig = new WifiConfiguration();
		   	connectConfig.allowedAuthAlgorithms.clear();
		   	connectConfig.allowedGroupCiphers.clear();
		   	connectConfig.allowedKeyManagement.clear();
		   	connectConfig.allowedPairwiseCiphers.clear();
		   	connectConfig.allowedProtocols.clear();
		   	connectConfig.SSID = "\"" + ssid + "\"";
		   	wifiManager.disableNetwork(connectionInfo.getNetworkId()); 
		   	wifiManager.disconnect();
		   	Log.e("链接wifi",ssid);
	    	// Pre-shared keys are quoted so WifiManager reads them as an ASCII passphrase rather
	    	// than hex.
	    	connectConfig.preSharedKey = "\""+pwd+"\"";
	    	connectConfig.hiddenSSID = true;
	    	connectConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
	    	connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);  
	    	connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	    	connectConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
	    	connectConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	    	connectConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	    	connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
	    	connectConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	    	connectConfig.status = WifiConfiguration.Status.ENABLED; 
	    	int connectID = wifiManager.addNetwork(connectConfig);
	    	wifiManager.enableNetwork(connectID, true); 
	    	wifiManager.saveConfiguration();
	    	refreshWifiState();
	    	scanAdapter.notifyDataSetChanged();
    }
    
    
    /**
     * Builds a configuration for selectedSsid from the password and a type: 1 open, 2 WEP with the
     * password as key 0, 3 WPA/WPA2 PSK with TKIP and CCMP; any other type leaves only the SSID
     * set.
     */
    private void connectWithType(String pwd,int type){
    	WifiConfiguration connectConfig = new WifiConfiguration();
    	connectConfig.allowedAuthAlgorithms.clear();
    	connectConfig.allowedGroupCiphers.clear();
    	connectConfig.allowedKeyManagement.clear();
    	connectConfig.allowedPairwiseCiphers.clear();
    	connectConfig.allowedProtocols.clear();
        connectConfig.SSID = "\"" + selectedSsid + "\"";
    	// Drops the current network before adding the new one; this needs connectionInfo from
    	// refreshWifiState.
    	wifiManager.disableNetwork(connectionInfo.getNetworkId()); 
    	wifiManager.disconnect();
    	switch(type){
    	case 1://开放
	        connectConfig.wepKeys[0]="\"\"";
	        connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            connectConfig.wepTxKeyIndex=0;
    		break;
    	case 2://WEP
            connectConfig.hiddenSSID=true; 
            connectConfig.wepKeys[0]="\"" +pwd+"\"";
            connectConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            connectConfig.wepTxKeyIndex=0;
    		break;
    	case 3:
    	    	Log.e("链接wifi",selectedSsid);
    	    	connectConfig.preSharedKey = "\""+pwd+"\"";
    	    	connectConfig.hiddenSSID = true;
    	    	connectConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
    	    	connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);  
    	    	connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    	    	connectConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
    	    	connectConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
    	    	connectConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    	    	connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    	    	connectConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
    	    	connectConfig.status = WifiConfiguration.Status.ENABLED;
    	    	break;
    	}
    	int connectID = wifiManager.addNetwork(connectConfig);
    	// Passing true asks the system to disable other networks so the new one is tried.
    	wifiManager.enableNetwork(connectID, true); 
    	wifiManager.saveConfiguration();
    	
    }
    /**
     * Reconnects with a stored configuration after leaving the current network; the caller passes
     * the result of findSavedConfig.
     */
    private void connectSavedConfig(WifiConfiguration config){
    	wifiManager.disableNetwork(connectionInfo.getNetworkId()); 
    	wifiManager.disconnect();
    	int connectID = wifiManager.addNetwork(config);
    	wifiManager.enableNetwork(connectID, true); 
    	wifiManager.saveConfiguration();
    }
}
