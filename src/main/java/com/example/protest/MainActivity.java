/*
 * Runs the printer's main screen: a tab bar calls switchFragment, which swaps fragments inside one
 * content frame. onCreate loads the language, system and slicing settings into the AppConfig
 * singleton, starts and binds the background service, and schedules a heartbeat. Each heartbeat
 * tick does its checks on a new worker thread and then reposts itself on the main Handler. That
 * tick drives the socket connection, reconnects and the connection dialog. The AppConfig flags
 * heating and jobPaused decide which fragment tab 0 shows and which tabs can be entered, and
 * onDestroy undoes the socket, heartbeat, binding and receiver set up in onCreate.
 */
package com.example.protest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.socket.PrintApp;
import com.socket.PrinterClient;
import com.db.utils.SliceDao;
import com.db.utils.SysDao;
import com.example.printing.ConsoleFragment;
import com.example.printing.MachineControlFragment;
import com.example.printing.PrintingFragment2;
import com.example.printing.PrintingFragment3;
import com.example.printing.StartPrintFragment;
import com.example.printing.ToolBoxFragment;
import com.selnero.customui.LoadingDialog;
import com.selnero.customui.RTitleBar;
import com.makebase.adapter.AppConfig;
import com.evbenor.entity.SliceData;
import com.evbenor.entity.SliceDataSend;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.QRCodeUtils;
import com.evbenor.toolsutil.SysBaseConfig;
import com.evbenor.toolsutil.ToolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("SdCardPath")
public class MainActivity extends BaseFragmentActivity {
	
	/**
	 * Created once in createFragments and kept for the activity's life; switchFragment adds the
	 * one it selects on first use and afterwards only shows or hides it, so its state survives tab
	 * changes.
	 */
	private Fragment controlFragment;
	private Fragment consoleFragment;
	private Fragment idleFragment;
	private Fragment toolBoxFragment;
	private Fragment liveFragment;
	private Fragment printingFragment;
	private FragmentManager fragmentManager;
	/**
	 * Holds a transaction only while switchFragment or removeLiveFragment builds it; both set it
	 * back to null after committing.
	 */
	private FragmentTransaction fragmentTransaction;
	/**
	 * The fragment on screen now; the next switchFragment hides it when a different one is chosen,
	 * then replaces this reference.
	 */
	private Fragment currentFragment;

	private RTitleBar titleBar;             // 导航栏控件
	/**
	 * Written by selectTab and read later by selectTabRunnable on the main thread.
	 */
	private int selectedIndex;              // 当前选中的标签页索引
	private LinearLayout rootLayout;        // 根布局，用于切换背景
	private String pendingTitle = "";
	private TextView titleText;             // 顶部标题文本控件
	/**
	 * Set by switchFragment for tab 0 and pushed to the title bar by titleRunnable.
	 */
	private String title = "";              // 当前页面标题

	/**
	 * Built during construction on the main thread, so every Runnable posted to it runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();    // 主线程Handler，用于UI更新
	/**
	 * Null until MainServiceConnection receives the binder, and stays null when this instance did
	 * not bind the service; every caller checks for null.
	 */
	private mService.ServiceBinder serviceBinder;  // 后台服务绑定实例，用于与服务通信
	private MainServiceConnection serviceConnection;  // 服务连接监听器
	private LoadingDialog startDialog;  // 启动对话框
	/**
	 * Set before the save request and cleared by either callback, so repeated discharging
	 * broadcasts send at most one request at a time.
	 */
	private boolean savingState = false;  // 保存作业状态请求进行中标记

	// 标签页切换任务，在主线程执行
	Runnable selectTabRunnable = new Runnable() {
		@Override
		public void run() {
			// Going through handler.post lets selectTab be called from any thread.
			// executePendingTransactions then applies the commit from switchFragment at once, not
			// on a later loop pass.
			titleBar.setSelected(selectedIndex);
			switchFragment(selectedIndex);
			fragmentManager.executePendingTransactions();
		}
	};

	// 标题更新任务，在主线程执行
	Runnable titleRunnable = new Runnable() {
		@Override
		public void run() {
			updateTitle(title);
		}
	};
	
	// 心跳运行时，每隔20秒执行一次各种系统检查任务
	Runnable heartbeatRunnable = new Runnable() {
		@Override
		public void run() {
			// The worker is started and the next tick is scheduled without waiting for it. File
			// checks, socket calls and System.gc stay off the UI thread, and only dialog creation
			// goes back through runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					File newFile = new File(AppConfig.getInstance().workDir);
					// If the work directory exists, debug mode is forced on; nothing here switches
					// it back off.
					if (newFile.exists()) {
						AppConfig.getInstance().debugMode = true;
					}
					// 调试模式下不显示连接对话框
					if (AppConfig.getInstance().debugMode) {
						if (startDialog != null && startDialog.isShowing()) {
							startDialog.dismiss();
							startDialog = null;
						}
					} else {
						if (startDialog == null || !startDialog.isShowing()) {
							// 对话框只能在主线程创建
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showStartDialog();
								}
							});
						}
					}
					
					// One timestamp serves both interval checks. Example: with sessionStartTime
					// 100000 and now 115000, the 15000 ms gap exceeds 10000, so reconnect runs and
					// sessionStartTime becomes 115000. A sessionStartTime of 0 skips reconnecting.
					long startTime = System.currentTimeMillis();
					// 尝试建立socket链接
					if (serviceBinder != null) {
						serviceBinder.connectSocket();
					}

					// 每隔十秒重新连接一次
					if (AppConfig.getInstance().sessionStartTime > 0 && 
						startTime - AppConfig.getInstance().sessionStartTime > 10000) {
						if (serviceBinder != null) {
							serviceBinder.reconnect();
						}
						AppConfig.getInstance().sessionStartTime = startTime;
					}
				
					// elapsedTime holds the time of the last gc request; it moves forward only
					// when the gap exceeds 20000 ms.
					if (startTime - AppConfig.getInstance().elapsedTime > 20000) {
						// 每隔二十秒，建议系统垃圾回收
						AppConfig.getInstance().elapsedTime = startTime;
						System.gc();
					}
					PrinterClient.getInstance().checkConnection();
					
				}
			}).start();
			// 每隔20秒执行一次
			handler.postDelayed(heartbeatRunnable, 20000);
				
		}
	};
	
	// 重置打印状态并跳转到连接页面
	Runnable connectRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Clears heating before the connection screen opens, so a later switchFragment(0)
			// picks the idle fragment instead of the print fragment.
			AppConfig.getInstance().heating = false;
			Intent intent = new Intent(MainActivity.this, NetConnectActivity.class);
			startActivity(intent);
		}
	};
	
	// 电池状态广播接收器，在放电状态时保存作业状态
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so this also runs right after
			// registration with the current state. A missing extra defaults to unknown and falls
			// through to default.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			switch (status) {
			
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					// 放电状态时保存作业状态
					if (!savingState) {
						saveJobState();
					}
					break;
					
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 重建时不恢复系统保存的Fragment，下面总是重新创建
		super.onCreate(null);
		setContentView(R.layout.activity_newmain);
		// 读取语言设置，获取对应的 Resources 对象来动态改变应用语言
		SharedPreferences sharedPreferences = getSharedPreferences("language", Activity.MODE_PRIVATE);
		// Defaults to 1 here, so a fresh install gets English and 1 is written back. 0 selects
		// Chinese, and any other value leaves the locale unchanged.
		int language = sharedPreferences.getInt("language", 1);
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration config = resources.getConfiguration();
		if (language == 0) {
			config.locale = Locale.CHINESE;
		} else if (language == 1) {
			config.locale = Locale.ENGLISH;

			SharedPreferences settings = getSharedPreferences("language", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("language", 1);
			editor.apply();
		}
		// updateConfiguration changes the app Resources in place, so strings loaded afterwards,
		// including those in loadConfig and the fragments, use the chosen language.
		resources.updateConfiguration(config, dm);
		showStartDialog();
		// Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and pinCode is the fixed prefix
		// followed by those twelve characters. With no MAC, pinCode and endTime keep their earlier
		// values.
		String mac = ToolUtils.getMac();
		if (mac != null) {
			mac = mac.replaceAll( ":", "");
			// 记录时间戳，并生成 PIN 码（基于 MAC 地址）
			AppConfig.getInstance().endTime = System.currentTimeMillis();
			AppConfig.getInstance().pinCode = "HJNLA000" + mac;
		}
		// 初始化UI视图（标题栏、标题文本、背景布局）
		initViews();
		// 初始化所有Fragment
		createFragments();
		
		// Both loaders fill AppConfig before the service is started below; loadSliceConfig sends
		// its profile through the static mService method, not the binder.
		loadConfig();      // 加载配置参数
		loadSliceConfig();  // 加载切片配置参数
		PrintApp.getInstance().addActivity(this);  // 将当前Activity添加到应用管理列表
		
		// 首次启动时启动并绑定后台服务
		if (AppConfig.getInstance().sessionStartTime == 0) {
			// A sessionStartTime of zero marks the first launch. A later instance skips starting
			// and binding, so serviceConnection stays null and onDestroy does not unbind.
			Intent serviceIntent = new Intent(MainActivity.this, mService.class);
			serviceConnection = new MainServiceConnection();
			startService(serviceIntent);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// 生成二维码图片并加载为位图
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Renders the QR image from pinCode off the UI thread, then decodes the file at
				// the fixed sdcard path into AppConfig.thumbnail only if that file exists.
				QRCodeUtils.getQRCodeBitmap(AppConfig.getInstance().pinCode, 300, 300, null);
				
				File file = new File("/mnt/sdcard/mksqr.jpg");
				if (file.exists()) {
					AppConfig.getInstance().thumbnail = BitmapFactory.decodeFile("/mnt/sdcard/mksqr.jpg");
				}
			}
		}).start();
		// The first heartbeat runs 5000 ms after creation; after that it reposts itself every
		// 20000 ms until onDestroy removes it.
		handler.postDelayed(heartbeatRunnable, 5000);

		// 注册电池状态广播接收器
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		ToolUtils.logStartupBanner();
	}
	
	// 更新标题文本
	public void updateTitle(String title) {
		// Returns quietly when called before initViews has found the views.
		if (titleBar == null || titleText == null) {
			return;
		}
		titleBar.setTitle(title);
		titleText.setText(title);
	}
	
	// 加载系统配置，如果不存在则从默认配置初始化
	private void loadConfig() {
		SysDao sysDao = new SysDao(getApplicationContext());
		List<SysBaseConfig> configs = sysDao.getConfig();
		// A null list runs onUpgradeConfig before the defaults are inserted; an empty list only
		// inserts them. In both cases the table is read again, so the cached entry is the stored
		// row, not the local default object.
		if (configs == null) {
			sysDao.onUpgradeConfig();
		}
		if (configs == null || configs.size() <= 0) {
			SysBaseConfig sysBaseConfig = new SysBaseConfig();
			// Defaults come from AppConfig fields, and several go into setters with other names:
			// bedDepth into setHeight, bedHeight into setLength, travelX into setHeadtemp and
			// travelY into setBedtemp. The cached row keeps that mapping.
			sysBaseConfig.setWidth(AppConfig.getInstance().bedWidth);
			sysBaseConfig.setHeight(AppConfig.getInstance().bedDepth);
			sysBaseConfig.setLength(AppConfig.getInstance().bedHeight);
			sysBaseConfig.setPrinthead(AppConfig.getInstance().extruderCount);
			sysBaseConfig.setHasbed(AppConfig.getInstance().autoHome);
			sysBaseConfig.setBedform(AppConfig.getInstance().bedShape);
			sysBaseConfig.setConnport(AppConfig.getInstance().baudRate);
			sysBaseConfig.setHeadtemp(AppConfig.getInstance().travelX);
			sysBaseConfig.setIscenter(false);
			sysBaseConfig.setBedtemp(AppConfig.getInstance().travelY);
			sysBaseConfig.setName(AppConfig.getInstance().boardType);
			sysBaseConfig.setUsbconnect(true);
			sysBaseConfig.setXoffset(0);
			sysBaseConfig.setYoffset(0);
			sysBaseConfig.setExtrudesize(0.4);
			sysBaseConfig.setExtrumin(170);
			sysBaseConfig.setXyspeed(6000);
			sysBaseConfig.setZspeed(2000);
			sysBaseConfig.setExtruspeed(300);
			sysBaseConfig.setServeraddress(AppConfig.getInstance().serverUrl);
			sysBaseConfig.setTalkaddress(AppConfig.getInstance().serverHost);
			sysBaseConfig.setIsalsoclose(true);
			sysBaseConfig.setIsusecloud(true);
			sysDao.addConfig(sysBaseConfig);
		}
		// 将SysBaseConfig放入缓存
		configs = sysDao.getConfig();
		// Only the first row is used; any further rows are ignored.
		AppConfig.getInstance().sysConfig = configs.get(0);
		
		SharedPreferences sharedPreferences = getSharedPreferences("language", Activity.MODE_PRIVATE);
		// Here a missing key defaults to 0. For both 0 and 1 the result is the same: a stored
		// "circle" or "圆形" becomes R.string.cb and anything else becomes R.string.sb, in the
		// active language. Other values leave bedform unchanged.
		int language = sharedPreferences.getInt("language", 0);
		if (language == 0) {
			if (AppConfig.getInstance().sysConfig.getBedform().equals("circle") || AppConfig.getInstance().sysConfig.getBedform().equals("圆形")) {
				AppConfig.getInstance().sysConfig.setBedform(getResources().getString(R.string.cb));
			} else {
				AppConfig.getInstance().sysConfig.setBedform(getResources().getString(R.string.sb));
			}
		} else if (language == 1) {
			if (AppConfig.getInstance().sysConfig.getBedform().equals("圆形") || AppConfig.getInstance().sysConfig.getBedform().equals("circle")) {
				AppConfig.getInstance().sysConfig.setBedform(getResources().getString(R.string.cb));
			} else {
				AppConfig.getInstance().sysConfig.setBedform(getResources().getString(R.string.sb));
			}
		}
		
		// Copies the stored addresses and the cloud flag back into AppConfig, so saved values
		// replace the in-memory defaults used when seeding.
		AppConfig.getInstance().serverUrl = AppConfig.getInstance().sysConfig.getServeraddress();
		AppConfig.getInstance().serverHost = AppConfig.getInstance().sysConfig.getTalkaddress();
		AppConfig.getInstance().autoSave = AppConfig.getInstance().sysConfig.isusecloud();

	}
	// 加载切片配置，如果不存在则从默认配置初始化
	private void loadSliceConfig() {
		SliceDao dao = new SliceDao(getApplicationContext());
		List<SliceData> sliceList = dao.getData();
		// Uses the same sequence as loadConfig: upgrade on null, seed on empty, then read again.
		// The first stored row becomes AppConfig.sliceData.
		if (sliceList == null) {
			dao.onUpgradeConfig();
		}
		if (sliceList == null || sliceList.size() <= 0) {
			SliceData sliceData = new SliceData();
			sliceData.setLayer_height(0.12);
			sliceData.setWall_thickness(0.8);
			sliceData.setSolid_layer_thickness(1);
			sliceData.setFill_density(30);
			sliceData.setPrint_speed(50);
			sliceData.setPrint_temperature(210);
			sliceData.setPrint_bed_temperature(0);
			sliceData.setRetraction_enable(true);
			sliceData.setSupport("none");
			sliceData.setPlatform_adhesion("raft");
			sliceData.setFilament_diameter(1.75);
			sliceData.setFilament_flow(100);
			sliceData.setRetraction_speed(40);
			sliceData.setRetraction_amount(4.5);
			sliceData.setBottom_thickness(0.3);
			sliceData.setFirst_layer_width_factor(100);
			sliceData.setObject_sink(0);
			sliceData.setOverlap_dual(0.15);
			sliceData.setTravel_speed(150);
			sliceData.setBottom_layer_speed(20);
			sliceData.setInfill_speed(0.0);
			sliceData.setOuter_shell_speed(0.0);
			sliceData.setInner_shell_speed(0.0);
			sliceData.setRetraction_hop(0.0);
			sliceData.setCool_min_layer_time(5);
			sliceData.setFan_enabled(true);
			sliceData.setSkirt_line_count(1);
			sliceData.setStartcode(AppConfig.getInstance().startGcodeTemplate);
			sliceData.setEndcode(AppConfig.getInstance().endGcodeTemplate);
			dao.addConfig(sliceData);
		}
		sliceList = dao.getData();
		AppConfig.getInstance().sliceData = sliceList.get(0);
		
		// SliceDataSend carries the per-extruder values as lists. Index 0 is the base temperature
		// or diameter and indexes 1 to 3 come from the numbered getters, so each list always has
		// four entries.
		SliceDataSend sliceData = new SliceDataSend();
		SliceData sd = AppConfig.getInstance().sliceData;
		List<Double> temperatures = new ArrayList<Double>();
		temperatures.add(sd.getPrint_temperature());
		temperatures.add(sd.getPrint_temperature1());
		temperatures.add(sd.getPrint_temperature2());
		temperatures.add(sd.getPrint_temperature3());
		List<Double> diameters = new ArrayList<Double>();
		diameters.add(sd.getFilament_diameter());
		diameters.add(sd.getFilament_diameter1());
		diameters.add(sd.getFilament_diameter2());
		diameters.add(sd.getFilament_diameter3());
		sliceData.setLayer_height(sd.getLayer_height());
		sliceData.setWall_thickness(sd.getWall_thickness());
		sliceData.setSolid_layer_thickness(sd.getSolid_layer_thickness());
		sliceData.setFill_density(sd.getFill_density());
		sliceData.setPrint_speed(sd.getPrint_speed());
		sliceData.setPrint_bed_temperature(sd.getPrint_bed_temperature());
		sliceData.setRetraction_enable(sd.isRetraction_enable());
		sliceData.setSupport(sd.getSupport());
		sliceData.setPlatform_adhesion(sd.getPlatform_adhesion());
		sliceData.setPrint_temperature(temperatures);
		sliceData.setFilament_diameter(diameters);
		sliceData.setFilament_flow(sd.getFilament_flow());
		sliceData.setRetraction_speed(sd.getRetraction_speed());
		sliceData.setRetraction_amount(sd.getRetraction_amount());
		sliceData.setBottom_thickness(sd.getBottom_thickness());
		sliceData.setFirst_layer_width_factor(sd.getFirst_layer_width_factor());
		sliceData.setObject_sink(sd.getObject_sink());
		sliceData.setOverlap_dual(sd.getOverlap_dual());
		sliceData.setTravel_speed(sd.getTravel_speed());
		sliceData.setBottom_layer_speed(sd.getBottom_layer_speed());
		sliceData.setInfill_speed(sd.getInfill_speed());
		sliceData.setOuter_shell_speed(sd.getOuter_shell_speed());
		sliceData.setInner_shell_speed(sd.getInner_shell_speed());
		sliceData.setRetraction_hop(sd.getRetraction_hop());
		sliceData.setCool_min_layer_time(sd.getCool_min_layer_time());
		sliceData.setFan_enabled(sd.isFan_enabled());
		sliceData.setSkirt_line_count(sd.getSkirt_line_count());
		// Sent once for each creation of this activity, after any default row has been seeded.
		mService.uploadSlicingProfile(sliceData);
	}

	/**
	 * Creates new instances on every onCreate, which fits the null passed to super.onCreate, and
	 * opens tab 1. It must run after initViews, because switchFragment uses rootLayout.
	 */
	private void createFragments() {
		controlFragment = new MachineControlFragment();
		consoleFragment = new ConsoleFragment();
		idleFragment = new StartPrintFragment();
		toolBoxFragment = new ToolBoxFragment();
		liveFragment = new PrintingFragment2();
		printingFragment = new PrintingFragment3();
		fragmentManager = getFragmentManager();
		switchFragment(1);
	}
	
	/**
	 * Builds one transaction per call. It picks the fragment and tag for the tab, adds the
	 * fragment if the manager has neither the tag nor the instance, and drops a finished print
	 * fragment. It then shows the target and hides the previous one. Tab 0 shows the idle fragment
	 * when heating is false and the print fragment when it is true.
	 */
	public void switchFragment(int tabSelected) {
		try {
			Fragment fragment = null;
			String tag = "";
			fragmentTransaction = fragmentManager.beginTransaction();
			// Reset to black on every call, so only tab 1 replaces it with its drawable.
			rootLayout.setBackgroundColor(getResources().getColor(R.color.myblack));
			switch (tabSelected) {
			case 0:
				if (!AppConfig.getInstance().heating) {
					fragment = idleFragment;
					tag = StartPrintFragment.TAG;
					title = getResources().getString(R.string.matitle);

				} else {
					fragment = printingFragment;
					tag = PrintingFragment3.TAG;
					title = getResources().getString(R.string.maprinting);
				}
				// Posted rather than called, so the title update runs after the current message on
				// the main thread.
				handler.postDelayed(titleRunnable, 0);
				break;
			case 1:
				fragment = controlFragment;
				tag = MachineControlFragment.TAG;
				rootLayout.setBackgroundResource(R.drawable.machinecontrol33);
				break;
			case 2:
				fragment = consoleFragment;
				tag = ConsoleFragment.TAG;
				break;
			case 3:
				fragment = toolBoxFragment;
				tag = ToolBoxFragment.toolBoxTag;
				break;
			default:
				break;
			}

			// Checking both the tag and isAdded avoids adding the same instance twice, which
			// FragmentManager rejects with an exception.
			if (fragmentManager.findFragmentByTag(tag) == null) {

				if (!fragment.isAdded()) {
					fragmentTransaction.add(R.id.CenterFrame, fragment, tag);
				}
			}
			// When no print is heating or paused, the print fragment is removed, so the next print
			// re-adds it and its view is rebuilt.
			if (AppConfig.getInstance().heating == false &&
					AppConfig.getInstance().jobPaused == false &&
					fragmentManager.findFragmentByTag(PrintingFragment3.TAG) != null) {
				fragmentTransaction.remove(printingFragment);
			}
			fragmentTransaction.show(fragment);
			if (currentFragment != null) {
				if (currentFragment != fragment) {
					fragmentTransaction.hide(currentFragment);
				}
			}
			// commitAllowingStateLoss lets a switch happen after onSaveInstanceState without
			// throwing; onCreate rebuilds all fragments anyway.
			fragmentTransaction.commitAllowingStateLoss();
			currentFragment = fragment;
			fragmentTransaction = null;
		} catch (IllegalStateException e) {
			Log.d("stp", "");
		}

	}

	// 移除实时监控Fragment
	public void removeLiveFragment() {
		// Looks the live fragment up by tag, so nothing happens when it was never added.
		try {
			fragmentTransaction = fragmentManager.beginTransaction();
			if (fragmentTransaction != null && fragmentManager.findFragmentByTag(PrintingFragment2.TAG) != null) {
				fragmentTransaction.remove(fragmentManager.findFragmentByTag(PrintingFragment2.TAG)).commitAllowingStateLoss();
			}
			fragmentTransaction = null;
		} catch (IllegalStateException e) {
			Log.d("live", "onsaveinstance");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Can be called from worker threads, because the actual switch is posted to the main Handler.
	 */
	public void selectTab(int tab) {
		this.selectedIndex = tab;
		handler.post(selectTabRunnable);
	}

	private void initViews() {
		titleBar = findViewById(R.id.tb);
		titleText = findViewById(R.id.Title);
		titleText.setText(getResources().getString(R.string.macontrol));
		rootLayout = findViewById(R.id.bgmain);
		// 设置导航栏的点击监听器
		titleBar.setOnBarCheckListener(new RTitleBar.OnBarCheckListener() {
			
			@Override
			public void onBarCheck(int position, String tabTitle) {
				if (AppConfig.getInstance().heating && !AppConfig.getInstance().jobPaused) {
					// 打印中禁止切换到第1、3个标签页，改为显示第0个标签页
					if (position == 1 || position == 3) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.matoastno), Toast.LENGTH_SHORT).show();
						titleBar.setSelected(0);
						switchFragment(0);
						return;
					}
				}
				// The header text takes the tab's own title; for tab 0, switchFragment can also
				// set the title bar title through titleRunnable.
				titleText.setText(tabTitle);
				switchFragment(position);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each cleanup step mirrors a setup step in onCreate; the null checks cover instances that
		// never bound the service.
		if (serviceBinder != null) {
			serviceBinder.closeSocket();
		}
		// 停止心跳，解绑后台服务
		handler.removeCallbacks(heartbeatRunnable);
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
		// 注销电池广播接收器
		unregisterReceiver(batteryReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 59 with result 59 starts a print. A path containing the
		// R.string.sdcardpath text is printed in place: for ".../models/cube.gcode", the name
		// "cube.gcode" is appended to localServerUrl + "/api/files/local/". Any other path is
		// first uploaded by uploadAndPrint.
		if (resultCode == 59 && requestCode == 59) {
			String filePath = AppConfig.getInstance().sliceFilePath;
			if (filePath.contains(getResources().getString(R.string.sdcardpath))) {
				int begin = filePath.lastIndexOf("/") + 1;
				String filename = filePath.substring(begin);
				PrintControl.printFile(AppConfig.getInstance().localServerUrl + "/api/files/local/" + filename, new PrintControl.CanPrintListener() {
					@Override
					public void onPrintStarted(boolean success) {
						// Both callbacks set heating before switchFragment(0), so tab 0 shows the
						// print fragment. This branch also sets homed, while the upload branch
						// sets printPaused instead.
						AppConfig.getInstance().homed = true;
						AppConfig.getInstance().heating = true;
						switchFragment(0);
					}

					@Override
					public void onProgress(int progress) {
					}
				});
			} else {
				PrintControl.uploadAndPrint(AppConfig.getInstance().sliceFilePath, new PrintControl.CanPrintListener() {
					@Override
					public void onPrintStarted(boolean success) {
						AppConfig.getInstance().printPaused = true;
						AppConfig.getInstance().heating = true;
						switchFragment(0);
					}

					@Override
					public void onProgress(int progress) {
					}
				});
			}
		} 
	}

	// 显示启动对话框
	private void showStartDialog() {
		startDialog = ToolUtils.createProgressDialog(this);
		startDialog.setTitleText(getResources().getString(R.string.dlgtitle));
		startDialog.setSubmitText(getResources().getString(R.string.dlgsubmit));
		startDialog.setStyle(4);
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Sizes the dialog to half the screen width and 40% of its height; on a 1024x600 display
		// that is 512x240 pixels.
		int width = (int) (size.x * 0.5f);
		int height = (int) (size.y * 0.4f);
		startDialog.setSize(width, height);
		startDialog.setDialogActionListener(new LoadingDialog.DialogActionListener() {
			
			@Override
			public void onCancel() {
				// Both buttons only dismiss, and startDialog keeps the dismissed instance. Outside
				// debug mode, the heartbeat's isShowing check then creates a new dialog on the
				// next tick.
				startDialog.dismiss();
			}
			
			@Override
			public void onSubmit() {
				startDialog.dismiss();
			}
		});
		startDialog.show();
	}

	// 断开外部电源时保存作业状态
	private void saveJobState() {
		// The socket is closed before the HTTP call, and savingState stays set until one of the
		// two callbacks runs.
		savingState = true;
		// 关闭 socket 链接
		if (serviceBinder != null) {
			serviceBinder.closeSocket();
		}
		PrintControl.httpGet("/api/job/savestate", new PrintControl.commandCallback() {
			@Override
			public void onSuccess(String result) {
				// 请求结束后清除保存标记
				savingState = false;
			}
			
			@Override
			public void onError() {
				savingState = false;
			}
			
		});
	}

	/**
	 * Stores the binder both in the field and in AppConfig.serviceListener; onServiceDisconnected
	 * leaves both references as they were.
	 */
	public class MainServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			//服务开启后会得到service实例，可执行绑定实例中的方法
			serviceBinder = (mService.ServiceBinder) service;

			AppConfig.getInstance().serviceListener = serviceBinder;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	}

}
