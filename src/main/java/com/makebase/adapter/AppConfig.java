/*
 * Holds the app's shared state in one lazily created object: server settings, machine defaults,
 * printer status, temperatures, progress and the loaded model. Other classes read and write the
 * public fields directly; only creation in getInstance is synchronized, and the fields themselves
 * carry no locking.
 */
package com.makebase.adapter;

import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;

import com.evbenor.entity.SliceData;
import com.evbenor.toolsutil.ConfigEntity;
import com.evbenor.toolsutil.PrintJob;
import com.evbenor.toolsutil.PrintUtil;
import com.evbenor.toolsutil.PrinterProfile;
import com.evbenor.toolsutil.SysBaseConfig;
import com.example.protest.mService;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局状态与默认配置（单例）
 */
public class AppConfig {

	private static AppConfig instance;

	/**
	 * Synchronized so two threads calling it first cannot create two objects.
	 */
	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	// 打印服务器（OctoPrint）地址与密钥，以及云服务地址：都指向本机
	public String localServerUrl = "http://127.0.0.1:80";
	public String licenseKey = "A1BA13C7DCAF8846544503BE9A28BE30";
	public String serverUrl = "http://127.0.0.1:8090";
	public String imageBaseUrl = "http://127.0.0.1:8090";
	public String serverHost = "127.0.0.1";

	// 广播与文件路径
	public String tempUpdateAction = "com.example.protest.TEMP_UPDATE";
	public String rateUpdateAction = "com.example.protest.RATE_UPDATE";
	public String workDir = "/mnt/sdcard/mksdebug";
	public String currentFileName = "/mnt/sdcard/mkstest.txt";

	// 机器配置的默认值
	public String boardType = "mks";
	public float bedWidth = 200;
	public float bedDepth = 200;
	public float bedHeight = 200;
	public int extruderCount = 1;
	public boolean autoHome = true;
	public String bedShape = "square";
	public int baudRate = 115200;
	public int travelX = 260;
	public int travelY = 110;
	/**
	 * Start sequence: home all axes, move Z to 15 at 6000 mm/min and set the extruder position to
	 * 0; commands are separated by newlines.
	 */
	public String startGcodeTemplate = "G28\nG1 Z15.0 F6000\nG92 E0\n";
	/**
	 * End sequence: heaters off for hotend and bed, relative moves to pull the filament back 1 mm,
	 * home X and Y, motors off, then absolute mode again.
	 */
	public String endGcodeTemplate = "M104 S0\nM140 S0\nG91\nG1 E-1 F300\nG28 X0 Y0\nM84\nG90\n";
	public String appVersion = "";
	public String connectStatusText = "";
	public String cloudToken = "";

	// 运行状态
	public SysBaseConfig sysConfig;
	public SliceData sliceData;
	public PrinterProfile printerProfile;
	public PrintUtil printUtil;
	public PrintJob printJob;
	public mService.ServiceBinder serviceListener;
	public List<ConfigEntity.GButton> customButtons = new ArrayList<ConfigEntity.GButton>();
	public boolean autoSave;
	public boolean configDirty;
	public boolean debugMode;
	public boolean fileLoaded;
	public boolean heating;
	public boolean homed;
	public boolean levelingEnabled;
	public boolean notifyEnabled = true;
	public boolean printing;
	public boolean printPaused;
	public boolean serialOpen;
	public boolean slicing;
	public boolean jobPaused;
	public int bedTemp;
	/**
	 * Whole-number slicing progress taken from server push messages.
	 */
	public int sliceProgress;
	public int currentLayer;
	public int hotend2NowTemp;
	public int bedNowTemp;
	public int shownHotendTarget;
	public int hotend2TargetTemp;
	public int hotendNowTemp;
	public int hotendTemp;
	public int printedLayers;
	/**
	 * Feed-rate percentage, 100 meaning normal speed; the printing screen steps it by 10.
	 */
	public int printSpeedPercent = 100;
	public int targetBedTemp;
	public int targetHotendTemp;
	public int targetSecondHotendTemp;
	public int shownBedTarget;
	public int shownHotend2Target;
	public long elapsedTime;
	public long endTime;
	public long printEndMillis;
	public long printStartMillis;
	public long sessionStartTime;
	public long startTime;
	public float moveStep = 1;
	public float progress;
	/**
	 * posX, posY and posZ receive the loaded model's box size from ModelLoader.
	 */
	public float posX;
	public float posY;
	public float posZ;
	/**
	 * Centred vertex coordinates and matching per-vertex normals from ModelLoader, three floats
	 * each; null before a model loads or after reset.
	 */
	public float[] graphXValues;
	public float[] graphYValues;
	public String selectedNozzle = "1";
	public String deviceName = "";
	public String pinCode = "HJNLA000";
	public String localIp;
	public String serverAddress = "";
	public String userId = "";
	public String sliceFilePath;
	public String statusMessage;
	public Socket socket;
	public Bitmap thumbnail;
	public WifiInfo wifiInfo;
	public List<Integer> tempHistory = new ArrayList<Integer>();
	public List<Integer> hotend2History = new ArrayList<Integer>();
	public List<Integer> bedHistory = new ArrayList<Integer>();
	public List<Integer> speedHistory = new ArrayList<Integer>();
	public List<Integer> layerHistory = new ArrayList<Integer>();
}
