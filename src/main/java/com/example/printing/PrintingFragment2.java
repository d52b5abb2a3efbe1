/*
 * Runs a live print-status screen. It shows hotend and bed temperature bars, a temperature chart,
 * layer progress with elapsed time and a preview image, and lets the user change target
 * temperatures, print speed, the fan, pause and stop. Almost all state lives in the shared
 * AppConfig singleton. A broadcast on rateUpdateAction makes statusReceiver copy that state into
 * the views. pollTask is posted in onStart and removed in onStop, and while heating is set it
 * reposts itself every 1.5 s to check filament, request job state and report status. The receiver
 * is registered in onCreateView and unregistered in onDestroyView, so those two calls must stay
 * paired.
 */
package com.example.printing;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.socket.PrinterClient;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.selnero.customui.ChartsView;
import com.selnero.customui.LightButton;
import com.selnero.customui.LoadingDialog;
import com.selnero.customui.NumKeyBoard;
import com.selnero.customui.ProgressBar;
import com.selnero.customui.SelectedButton;
import com.selnero.customui.TempBar;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.PopupListAdapter;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.SysBaseConfig;
import com.evbenor.toolsutil.ToolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrintingFragment2 extends Fragment {

    public static String TAG = "PrintingFragment";

    //控件
    private ChartsView chartsView;
    private ProgressBar progressBar;
    private TextView extruderTempText, bedTempText;
    private ImageView previewImage;
    private ImageView fanImage;

    private TempBar extruderBar;
    private TempBar bedBar;

    private LightButton pauseButton, stopButton;
    private LightButton extruderButton, bedButton, fanButton;
    private TextView printTimeText;
    private SelectedButton extruderSelector, speedSelector;


    private PopupListAdapter nozzleAdapter;

    /**
     * Created when the fragment is constructed, so it uses that thread's looper; pollTask is
     * posted to and removed from this handler only.
     */
    private Handler handler = new Handler();

    //切片状态
    private boolean slicing = true;
    /**
     * Built lazily by showBusyDialog; the receiver dismisses it once neither printPaused nor
     * printing is set.
     */
    private LoadingDialog busyDialog;
    /**
     * Holds whichever dialog showConfirmDialog built last; each call replaces the reference, so
     * only the newest dialog can be dismissed through this field.
     */
    private Dialog confirmDialog;
    /**
     * Static, so it is shared by all instances; onStart reads it as one of the conditions for
     * entering the slicing state.
     */
    private static Dialog tipDialog = null;
    /**
     * Filled in initViews with "1", plus "2" when the board reports two print heads; popup
     * positions index directly into this list.
     */
    private List<String> nozzleNumbers = new ArrayList<String>();
    private WifiPopupWindow nozzlePopup;
    /**
     * Set from sysConfig inside the receiver and cleared again at the end of the same pass, so it
     * holds nothing between broadcasts.
     */
    private SysBaseConfig printerConfig = null;
    /**
     * True while the completion dialog is up; it stops the completion notification and dialog from
     * repeating on every broadcast, and it is cleared when progress drops, slicing restarts or the
     * dialog's OK is pressed.
     */
    private boolean finishShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before the lines below, because it assigns the bars they configure.
        View view = inflater.inflate(R.layout.frame_printing, null);
        initViews(view);

        extruderBar.setTitle("喷头" + AppConfig.getInstance().selectedNozzle);
        bedBar.setTitle("热床");
        extruderBar.setTargetTemp(AppConfig.getInstance().hotendTemp);
        // The current targets are copied into targetHotendTemp and targetBedTemp so that
        // onBarValueChanged has a previous value to keep when the user changes a target.
        AppConfig.getInstance().targetHotendTemp = AppConfig.getInstance().hotendTemp;
        bedBar.setTargetTemp(AppConfig.getInstance().bedTemp);
        AppConfig.getInstance().targetBedTemp = AppConfig.getInstance().bedTemp;


        //注册全局广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.getInstance().rateUpdateAction);
        // Registered on every view creation; onDestroyView unregisters it, so a recreated view
        // registers it once again and does not stack receivers.
        getActivity().registerReceiver(statusReceiver, filter);
        return view;
    }

    /*
	 * 当 Activity 的被系统回收后再次打开时，恢复显示该 Activity 原本的 Fragment。
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            boolean isSupportHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");/*isSupportHidden 用来标记当前Activity的Fragment的显示或隐藏状态。*/
            // Reapplies the hidden flag written by onSaveInstanceState under the same key; without
            // it, a restored fragment could appear over whichever fragment was visible before.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isSupportHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_SAVE_IS_HIDDEN", this.isHidden());/*onSaveInstanceState 存储当前Activity的Fragment的显示或隐藏状态*/
    }

    @Override
    public void onDestroyView() {
        //销毁全局广播接收器
        getActivity().unregisterReceiver(statusReceiver);
        // The receiver is removed before super so that no broadcast reaches views that are being
        // torn down.
        super.onDestroyView();
    }


    //全局广播接收器，接收打印状态信息
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler already runs on the main thread, so
            // runOnUiThread executes this block immediately rather than queuing it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //设置暂停按钮
                    pauseButton.setOn(AppConfig.getInstance().jobPaused);
                    //更新printSpeedPercent
                    speedSelector.setNum(String.valueOf(AppConfig.getInstance().printSpeedPercent));
                    // Marks the shared config as dirty on every broadcast, whatever values
                    // changed.
                    AppConfig.getInstance().configDirty = true;

                    long time = AppConfig.getInstance().printStartMillis;
                    // printStartMillis is split as a count of seconds: 3725 gives hour 1, minute
                    // 2, second 5, which is shown as 01:02:05.
                    int hour = (int) (time / 3600);
                    int minute = (int) (time % 3600 / 60);
                    int second = (int) (time % 60);
                    // printedLayers is used as a percentage here; the completion check below fires
                    // at 100 or more.
                    int progress = AppConfig.getInstance().printedLayers;
                    progressBar.setProgress(progress);
                    String status = AppConfig.getInstance().statusMessage;
                    if (status != null && !status.isEmpty()) {
                        // Shortens the base name to 10 characters and keeps the extension:
                        // "calibration_cube.gcode" becomes "calibratio.." + ".gcode". With no dot,
                        // dot is the full length and the extension is empty.
                        int dot = status.lastIndexOf(".") < 0 ? status.length() : status.lastIndexOf(".");
                        String fname = status.substring(0, dot);
                        if (fname.length() > 10) fname = fname.substring(0, 10) + "..";
                        fname += status.substring(dot);
                        status = "文件：" + fname + " 已打印："
                                + String.format("%02d", hour) + ":"
                                + String.format("%02d", minute) + ":"
                                + String.format("%02d", second) + " ";
                    }

                    // While printPaused is set, the screen shows slicing progress and forces the
                    // bar to 0. Otherwise it shows the file/time line (possibly empty) and closes
                    // the busy dialog only if printing is also clear.
                    if (AppConfig.getInstance().printPaused) {
                        slicing = true;
                        printTimeText.setText("正在切片  " + AppConfig.getInstance().sliceProgress + "%");
                        progressBar.setProgress(0);
                    } else {
                        if (busyDialog != null && busyDialog.isShowing()) {
                            if (!AppConfig.getInstance().printing)
                                busyDialog.dismiss();
                        }
                        printTimeText.setText(status);
                        slicing = false;
                    }

                    //更新温度曲线
                    if (AppConfig.getInstance().tempHistory.size() > 0 && AppConfig.getInstance().bedHistory.size() > 0) {
                        chartsView.setData(AppConfig.getInstance().tempHistory, AppConfig.getInstance().hotend2History, AppConfig.getInstance().bedHistory);
                    }
                    //读取主板配置
                    printerConfig = AppConfig.getInstance().sysConfig;
                    // 设置最高温控件的最高温度
                    if (printerConfig != null) {
                        // Bar ceilings come from the board's configured maximum head and bed
                        // temperatures and are refreshed each broadcast.
                        extruderBar.setMaxTemp(printerConfig.getHeadtemp());
                        bedBar.setMaxTemp(printerConfig.getBedtemp());

                    }
                    printerConfig = null;
                    //更新喷头温度
                    if (AppConfig.getInstance().selectedNozzle.equals("1")) {
                        extruderBar.setNowTemperature(AppConfig.getInstance().hotendNowTemp);
                        extruderBar.setTargetTemp(AppConfig.getInstance().hotendTemp);
                        extruderTempText.setText(AppConfig.getInstance().hotendNowTemp + "℃");
                    }
                    if (AppConfig.getInstance().selectedNozzle.equals("2")) {
                        extruderBar.setNowTemperature(AppConfig.getInstance().hotend2NowTemp);
                        extruderBar.setTargetTemp(AppConfig.getInstance().hotend2TargetTemp);
                        extruderTempText.setText(AppConfig.getInstance().hotend2NowTemp + "℃");
                    }
                    bedBar.setTargetTemp(AppConfig.getInstance().bedTemp);
                    bedBar.setNowTemperature(AppConfig.getInstance().bedNowTemp);
                    bedTempText.setText(AppConfig.getInstance().bedNowTemp + "℃");
                    // If progress falls below 100 while the completion dialog is still open (a new
                    // job started), the dialog is closed and the flag reset so completion can fire
                    // again.
                    if (progress < 100 && finishShown && confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                        finishShown = false;
                    }
                    // Completion fires once per job: at 100% or more, outside slicing, with no
                    // dialog shown. It notifies the result, reports the job status, and shows a
                    // non-cancelable dialog with the elapsed time. Setting finishShown stops the
                    // next broadcast from repeating this.
                    if (progress >= 100 && !slicing && !finishShown) {
                        if (!finishShown) {
                            PrintControl.notifyPrintResult();
                            PrinterClient.getInstance().sendPrintingStatus(AppConfig.getInstance().printJob);
                        }
                        showConfirmDialog("打印完成，总时间：" +
                                String.format("%02d", hour) + ":" +
                                String.format("%02d", minute) + ":" +
                                String.format("%02d", second), "确定", false);
                        finishShown = true;
                    }


                    // A return to slicing also closes a completion dialog that is still open.
                    if (slicing && finishShown && confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                        finishShown = false;
                    }

                }
            });
        }
    };
    /**
     * Keeps running only while heating is set; once that flag is cleared, nothing reposts it until
     * onStart posts it again.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.getInstance().heating) {
                // Leaving the paused state also ends the slicing display here, independently of
                // the receiver.
                if (!AppConfig.getInstance().printPaused) {
                    slicing = false;
                }

                checkFilament();
                // Reposted before the job-state request, so a 1500 ms cadence holds as long as
                // heating stays set.
                handler.postDelayed(this, 1500);
                AppConfig.getInstance().serviceListener.requestJobState();
                // 定时发送打印状态
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 使状态同步
                        synchronized (PrintingFragment2.this) {
                            try {
                                //每隔10s修改会话时间 服务指示灯
                                long curTime = System.currentTimeMillis();
                                //判断会话是否结束
                                if (AppConfig.getInstance().sessionStartTime > 0 && (curTime - AppConfig.getInstance().sessionStartTime) > 10000) {
                                    //更新开始时间
                                    AppConfig.getInstance().sessionStartTime = curTime;
                                    if (AppConfig.getInstance().serviceListener != null) {
                                        AppConfig.getInstance().serviceListener.reconnect();
                                    }
                                }

                                // Status is reported only when a job exists, completion is not yet
                                // shown, and the printer state flags report printing or paused.
                                if (AppConfig.getInstance().printJob != null && !finishShown) {
                                    // 打印中或暂停时上报状态
                                    if (AppConfig.getInstance().printUtil.getState().getFlags()
                                            .isPrinting()
                                            || AppConfig.getInstance().printUtil.getState()
                                            .getFlags().isPaused()) {
                                        PrinterClient.getInstance().sendPrintingStatus(
                                                AppConfig.getInstance().printJob);
                                    }
                                }
                            } catch (NullPointerException e) {
                                //存在数据异常情况
                                Log.d("数据异常", "数据异常");
                            }

                        }
                    }
                }).start();

            }
        }
    };

    //断料检测
    public void checkFilament() {
        // Runs on every poll tick. How the reply is read depends on isalsoclose: when it is false,
        // a "1" in the result means runout; when it is true, a "0" does. Each branch requires
        // jobPaused to be false and then sets it, so the pause command is sent once per runout and
        // not repeated on later ticks.
        PrintControl.httpGet("/api/job/checkleavl", new PrintControl.commandCallback() {
            @Override
            public void onSuccess(final String result) {
                if (result != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!AppConfig.getInstance().jobPaused && result.contains("1")
                                    && !AppConfig.getInstance().sysConfig.isalsoclose()) {
                                AppConfig.getInstance().jobPaused = true;
                                PrintControl.sendJobCommand(13);
                                Toast.makeText(getActivity(), "检测到断料，将暂停打印", Toast.LENGTH_SHORT).show();
                            }
                            if (!AppConfig.getInstance().jobPaused && result.contains("0")
                                    && AppConfig.getInstance().sysConfig.isalsoclose()) {
                                AppConfig.getInstance().jobPaused = true;
                                PrintControl.sendJobCommand(13);
                                Toast.makeText(getActivity(), "检测到断料，将暂停打印", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            // Failures are ignored; the next poll tick simply asks again.
            @Override
            public void onError() {
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refreshes the nozzle title, bed lock and temperatures when the fragment is shown again.
        // Unlike onStart, it neither touches the slicing state nor restarts polling.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            extruderBar.setTitle("喷头" + AppConfig.getInstance().selectedNozzle);
            bedBar.setLock(!AppConfig.getInstance().sysConfig.isHasbed());
            extruderSelector.setNum(AppConfig.getInstance().selectedNozzle);
            if (AppConfig.getInstance().selectedNozzle.equals("1")) {
                extruderBar.setNowTemperature(AppConfig.getInstance().hotendNowTemp);
                extruderBar.setTargetTemp(AppConfig.getInstance().hotendTemp);
                extruderTempText.setText(AppConfig.getInstance().hotendNowTemp + "℃");
            }
            if (AppConfig.getInstance().selectedNozzle.equals("2")) {
                extruderBar.setNowTemperature(AppConfig.getInstance().hotend2NowTemp);
                extruderBar.setTargetTemp(AppConfig.getInstance().hotend2TargetTemp);
                extruderTempText.setText(AppConfig.getInstance().hotend2NowTemp + "℃");
            }
            bedBar.setNowTemperature(AppConfig.getInstance().bedNowTemp);
            bedBar.setTargetTemp(AppConfig.getInstance().bedTemp);
        }
    }


    //在主界面启动时初始化背景断料检测线程状态和图标显示状态
    @Override
    public void onStart() {
        super.onStart();
        // homed is consumed here: if it is set, slicing is turned off and the flag is cleared.
        // Otherwise slicing is turned on only when printPaused is set and tipDialog is null, and
        // in every other case it keeps its previous value.
        if (!AppConfig.getInstance().homed) {
            if (AppConfig.getInstance().printPaused && tipDialog == null) {
                slicing = true;
            }
        } else {
            slicing = false;
            AppConfig.getInstance().homed = false;
        }

        extruderBar.setTitle("喷头" + AppConfig.getInstance().selectedNozzle);
        // The bed bar is locked when the board reports no heated bed.
        bedBar.setLock(!AppConfig.getInstance().sysConfig.isHasbed());
        extruderSelector.setNum(AppConfig.getInstance().selectedNozzle);

        // 初始化温度信息

        if (AppConfig.getInstance().selectedNozzle.equals("1")) {
            extruderBar.setNowTemperature(AppConfig.getInstance().hotendNowTemp);
            extruderBar.setTargetTemp(AppConfig.getInstance().hotendTemp);
            extruderTempText.setText(AppConfig.getInstance().hotendNowTemp + "℃");
        }
        if (AppConfig.getInstance().selectedNozzle.equals("2")) {
            extruderBar.setNowTemperature(AppConfig.getInstance().hotend2NowTemp);
            extruderBar.setTargetTemp(AppConfig.getInstance().hotend2TargetTemp);
            extruderTempText.setText(AppConfig.getInstance().hotend2NowTemp + "℃");
        }

        bedBar.setNowTemperature(AppConfig.getInstance().bedNowTemp);

        bedBar.setTargetTemp(AppConfig.getInstance().bedTemp);

        // Polling starts 50 ms after start and is removed in onStop, so it runs only while the
        // fragment is started and heating is set.
        handler.postDelayed(pollTask, 50);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(pollTask);
        super.onStop();
    }


    /**
     * Opens a numeric keypad dialog for the tapped bar. "del" removes the last digit; "sub"
     * applies the value if any digits were typed and always closes the dialog; any other key
     * appends to at most 4 digits. For example, keys 2, 1, 0 and then sub call applyTemperature
     * with 210.
     */
    private void showTempInputDialog(final View view) {
        final Dialog dialog = new Dialog(getActivity(), R.style.myDialogTheme);
        View cv = LayoutInflater.from(getActivity()).inflate(R.layout.temp_dialog, null);
        dialog.setContentView(cv);
        dialog.setCanceledOnTouchOutside(true);
        final EditText input = (EditText) cv.findViewById(R.id.dialog_et);
        // TYPE_NULL keeps the system keyboard from opening, so the on-screen NumKeyBoard is the
        // only input.
        input.setInputType(InputType.TYPE_NULL);
        ((NumKeyBoard) cv.findViewById(R.id.keyboard)).setOnKeyBoardListener(new NumKeyBoard.NumKeyListener() {

            @Override
            public void onKey(String key) {
                if (key.equals("del")) {
                    if (input.getText().toString() != "" && input.getText().toString().length() > 0)
                        input.setText(removeLastChar(input.getText().toString()));
                } else if (key.equals("sub")) {
                    if (input.getText().toString() != "" && input.getText().toString().length() > 0)
                        applyTemperature(view, Integer.valueOf(input.getText().toString()));
                    dialog.dismiss();
                } else {
                    if (input.getText().toString() != "" && input.getText().toString().length() < 4)
                        input.setText(input.getText().toString() + key);
                }
            }
        });
        Point p = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // On a 1024x600 display the dialog is 341 wide and 348 tall (a third of the width, 58% of
        // the height).
        wl.width = p.x / 3;
        wl.height = (int) (p.y * 0.58f);
        window.setAttributes(wl);

        dialog.show();
    }

    /**
     * Callers invoke this only with non-empty text, so the substring always has a valid end index.
     */
    private String removeLastChar(String str) {
        String output = str.substring(0, str.length() - 1);
        if (output == null)
            output = "";
        return output;
    }

    private void applyTemperature(View v, int temp) {
        // The ceiling is looked up by bar id; an id that matches neither bar keeps a ceiling of 0,
        // so any positive value is rejected. With a head maximum of 260, input 275 only shows the
        // toast, while 210 is applied.
        int maxTemp = 0;
        switch (v.getId()) {
            case R.id.extruderBar:
                maxTemp = AppConfig.getInstance().sysConfig.getHeadtemp();
                break;
            case R.id.bedBar:
                maxTemp = AppConfig.getInstance().sysConfig.getBedtemp();
                break;
            default:
                break;
        }
        if (temp > maxTemp) {
            Toast.makeText(getActivity(), "输入温度超过最大温度.", Toast.LENGTH_SHORT).show();
        } else {
            ((TempBar) v).setTargetTemp(temp);
            sendTemperature(v, temp);
        }
    }

    /**
     * Nozzle 1 and the bed go through the adjust command with codes 8 and 9. Nozzle 2 uses the
     * G-code M104 with T1, which sets the second tool's temperature. Each branch also stores the
     * value in AppConfig so that later refreshes show it.
     */
    private void sendTemperature(View v, int temp) {
        switch (v.getId()) {
            case R.id.extruderBar: {
                if (AppConfig.getInstance().selectedNozzle.equals("1")) {
                    PrintControl.sendAdjustCommand(8, temp);
                    AppConfig.getInstance().hotendTemp = temp;
                }
                if (AppConfig.getInstance().selectedNozzle.equals("2")) {
                    PrintControl.sendGcode(10, "M104 T1 S" + temp);
                    AppConfig.getInstance().hotend2TargetTemp = temp;
                }
                break;
            }
            case R.id.bedBar: {
                Log.e("bedBar", "bedBar");
                PrintControl.sendAdjustCommand(9, temp);
                AppConfig.getInstance().bedTemp = temp;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Used for completion (cancelable false, no "否" button) and for the exit prompt (true). OK
     * clears the heating, pause, slice and layer state. Only when cancelable is true does OK also
     * notify the result and send command 14. In both cases it zeroes the start time, switches to
     * fragment 0 and deletes the preview image.
     */
    private void showConfirmDialog(final String message, String yes, final boolean cancelable) {
        confirmDialog = new Dialog(getActivity(), R.style.myDialogTheme);
        //将 okdialog的 布局 设置给 cv
        View cv = LayoutInflater.from(getActivity()).inflate(R.layout.okdialog, null);
        confirmDialog.setContentView(cv);
        confirmDialog.setCanceledOnTouchOutside(true);
        ((TextView) cv.findViewById(R.id.connect_tv)).setText(message);
        TextView ok = (TextView) cv.findViewById(R.id.connect_btn_yes);
        ok.setText(yes);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().heating = false;
                AppConfig.getInstance().jobPaused = false;
                AppConfig.getInstance().sliceProgress = 0;
                AppConfig.getInstance().printedLayers = 0;
                if (cancelable) {
                    PrintControl.notifyPrintResult();
                    PrintControl.sendJobCommand(14);
                }
                //打印时间归零
                AppConfig.getInstance().printStartMillis = 0;
                MainActivity activity = (MainActivity) getActivity();
                activity.removeLiveFragment();
                activity.switchFragment(0);
                finishShown = false;
                File fl = new File("/mnt/sdcard/mkspv.jpg");
                if (fl.exists()) {
                    fl.delete();
                }
                confirmDialog.dismiss();
            }
        });
        TextView cancel = (TextView) cv.findViewById(R.id.connect_btn_no);
        // cancelable only hides the second button and selects the stop path on OK; touching
        // outside can still close the dialog in both modes.
        if (!cancelable) cancel.setVisibility(View.GONE);
        cancel.setText("否");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        Point p = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);
        Window window = confirmDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // The dialog takes a third of the display in each dimension.
        wl.width = p.x / 3;
        wl.height = (p.y / 3);
        window.setAttributes(wl);

        confirmDialog.show();
    }

    /**
     * Steps by 10 and clamps the result to 10..1000, then sends M220, the G-code speed-factor
     * percentage. 100 stepped up becomes 110 and sends "M220 S110"; 15 stepped down becomes 5 and
     * is clamped to 10. Non-numeric text makes Integer.valueOf throw.
     */
    private void adjustSpeed(String speedPercent, boolean up) {
        int percent = Integer.valueOf(speedPercent);
        if (up) {
            percent += 10;
        } else {
            percent -= 10;
        }
        if (percent >= 1000) {
            percent = 1000;
        }
        if (percent <= 10) {
            percent = 10;
        }
        AppConfig.getInstance().printSpeedPercent = percent;
        PrintControl.sendGcode(10, "M220 S" + percent);
        speedSelector.setNum(String.valueOf(percent));
    }

    /**
     * Shown whenever a control is used while printing or printPaused is set. Both of its buttons
     * only dismiss it, and its size is half the display width by 40% of its height.
     */
    private void showBusyDialog() {
        busyDialog = ToolUtils.createProgressDialog(getActivity());
        busyDialog.setMessage("加热/切片中，请稍后..");
        busyDialog.setButtonText("确定");
        busyDialog.build();
        Point p = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);
        int w = (int) (p.x * 0.5f);
        int h = (int) (p.y * 0.4f);
        busyDialog.setSize(w, h);
        busyDialog.setOnDialogActionListener(new LoadingDialog.DialogActionListener() {

            @Override
            public void onCancel() {
                busyDialog.dismiss();
            }

            @Override
            public void onConfirm() {
                busyDialog.dismiss();
            }
        });

        busyDialog.show();
    }

    private void initViews(View view) {

        chartsView = (ChartsView) view.findViewById(R.id.charts);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        extruderTempText = (TextView) view.findViewById(R.id.extruderTemp);
        bedTempText = (TextView) view.findViewById(R.id.bedTemp);

        fanImage = (ImageView) view.findViewById(R.id.fan);

        previewImage = (ImageView) view.findViewById(R.id.stlpreview);
        File f = new File("/mnt/sdcard/mkspv.jpg");
        // The preview is loaded only when the image file exists; showConfirmDialog deletes that
        // file, so the next view starts without a preview.
        if (f.exists()) {
            Bitmap b = BitmapFactory.decodeFile("/mnt/sdcard/mkspv.jpg");
            previewImage.setImageBitmap(b);
        }

        pauseButton = (LightButton) view.findViewById(R.id.lb_pause);
        stopButton = (LightButton) view.findViewById(R.id.lb_stop);
        extruderButton = (LightButton) view.findViewById(R.id.extruderBtn);
        fanButton = (LightButton) view.findViewById(R.id.fanBtn);
        bedButton = (LightButton) view.findViewById(R.id.bedBtn);
        printTimeText = (TextView) view.findViewById(R.id.printtime);
        // The fan button state is restored from fileLoaded, which the fan handler in
        // LightButtonListener writes.
        fanButton.setOn(AppConfig.getInstance().fileLoaded);

        //extruderBar bedBar Bar的控件
        extruderBar = (TempBar) view.findViewById(R.id.extruderBar);
        bedBar = (TempBar) view.findViewById(R.id.bedBar);
        bedBar.setLock(!AppConfig.getInstance().sysConfig.isHasbed());

        //extruderBar bedBar Bar监听器
        extruderBar.setOnBarClickListener(new TempBarListener());
        bedBar.setOnBarClickListener(new TempBarListener());

        // 左侧绑定控件
        extruderSelector = (SelectedButton) view.findViewById(R.id.select_ext);
        speedSelector = (SelectedButton) view.findViewById(R.id.selecte_speed);
        speedSelector.setOnSelectedListener(new SelectedButton.OnSelectedListener() {

            @Override
            public void onSelected(int id) {
                // Speed changes are refused while printing is set; unlike the other controls,
                // printPaused does not block them.
                if (!AppConfig.getInstance().printing) {
                    // 110 加速，111 减速
                    switch (id) {
                        case 110:
                            adjustSpeed(speedSelector.getNum(), true);
                            break;
                        case 111:
                            adjustSpeed(speedSelector.getNum(), false);
                            break;
                        default:
                            break;
                    }
                } else {
                    Toast.makeText(getActivity(), "加热中请不要进行其他操作。", Toast.LENGTH_SHORT).show();
                }

            }
        });

        //设置监听器
        extruderButton.setOnLBClickListener(new LightButtonListener());
        fanButton.setOnLBClickListener(new LightButtonListener());
        bedButton.setOnLBClickListener(new LightButtonListener());
        pauseButton.setOnLBClickListener(new LightButtonListener());
        stopButton.setOnLBClickListener(new LightButtonListener());
        // In this class ToolbarClickListener is attached only to extruderSelector; the stop button
        // goes through LightButtonListener.
        extruderSelector.setOnClickListener(new ToolbarClickListener());


        speedSelector.setNum(AppConfig.getInstance().printSpeedPercent + "");

        // Nozzle
        nozzleNumbers.clear();
        nozzleNumbers.add("1");
        // The second nozzle is offered only when the board reports exactly two print heads.
        if (AppConfig.getInstance().sysConfig.getPrinthead() == 2) {
            nozzleNumbers.add("2");
        }
        // The popup is sized from the selector's current dimensions; its width is set again from
        // the clicked view each time it is shown.
        nozzleAdapter = new PopupListAdapter(nozzleNumbers, getActivity(), extruderSelector.getHeight() - 10);
        nozzlePopup = new WifiPopupWindow(getActivity(), extruderSelector.getWidth(), extruderSelector.getHeight());
        nozzlePopup.setPopAdapter(nozzleAdapter);
        nozzlePopup.setOnPopWindowListener(new WifiPopupWindow.PopItemListener() {

            @Override
            public void onPopItemClick(AdapterView<?> parent, View view, int position, long id) {
                extruderBar.setTitle("喷头" + nozzleNumbers.get(position));
                // Writes the shared selection that the receiver, onStart, onHiddenChanged and the
                // temperature senders branch on.
                AppConfig.getInstance().selectedNozzle = nozzleNumbers.get(position);
                extruderSelector.setNum(nozzleNumbers.get(position));
                extruderSelector.setNum(nozzleNumbers.get(position));
                if (nozzlePopup.isShowing()) {
                    nozzlePopup.dismiss();
                }
            }
        });
    }

    /**
     * Each click is refused while printing or printPaused is set; the busy dialog is shown
     * instead, and only if it is not already visible.
     */
    public class ToolbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.e("click", "click");
            if (AppConfig.getInstance().printing || AppConfig.getInstance().printPaused) {
                if (busyDialog == null || !busyDialog.isShowing()) {
                    showBusyDialog();
                }
                return;
            }
            switch (v.getId()) {
                case R.id.select_ext:
                    nozzlePopup.setWidth(v.getWidth() - 10);
                    nozzlePopup.setSelectedPosition(R.id.select_ext);
                    nozzlePopup.showAsDropDown(extruderSelector);
                    break;

                case R.id.lb_stop:
                    // Sends command 14 with no confirmation and clears heating, which stops
                    // pollTask from reposting before the view switches to fragment 0.
                    PrintControl.sendJobCommand(14);
                    MainActivity activity = (MainActivity) getActivity();
                    AppConfig.getInstance().heating = false;
                    activity.removeLiveFragment();
                    activity.switchFragment(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the five light buttons after the same busy guard as the other listeners; selected
     * carries the button's new on/off state.
     */
    public class LightButtonListener implements LightButton.ClickListener {

        @Override
        public void onLightClick(boolean selected, View v) {
            Log.e("lblistener", "lblistener");
            if (AppConfig.getInstance().printing || AppConfig.getInstance().printPaused) {
                if (busyDialog == null || !busyDialog.isShowing()) {
                    showBusyDialog();
                }
                return;
            }
            switch (v.getId()) {
                case R.id.extruderBtn:
                    // Resetting a bar is left to TempBar itself; no command is sent from here.
                    extruderBar.reset();
                    break;
                case R.id.fanBtn:
                    // M106 sets the fan speed: S255 is full speed and S0 turns it off. The state
                    // is saved in fileLoaded so initViews can restore the button.
                    if (!selected) PrintControl.sendGcode(10, "M106 S0");
                    else PrintControl.sendGcode(10, "M106 S255");
                    AppConfig.getInstance().fileLoaded = selected;
                    break;
                case R.id.bedBtn:
                    bedBar.reset();
                    break;
                case R.id.lb_pause: {
                    MainActivity activity = (MainActivity) getActivity();
                    if (AppConfig.getInstance().printing) {
                        Toast.makeText(getActivity(), "加热中。", Toast.LENGTH_SHORT).show();
                    } else {
                        // Pausing and resuming both send command 13; only the stored jobPaused
                        // value and the activity title depend on the button state.
                        if (!selected) {
                            AppConfig.getInstance().jobPaused = false;
                            PrintControl.sendJobCommand(13);
                            activity.updateTitle("正在打印");
                        } else {
                            AppConfig.getInstance().jobPaused = true;
                            PrintControl.sendJobCommand(13);
                            activity.updateTitle("暂停打印");
                        }
                    }
                    break;
                }
                case R.id.lb_stop:
                    if (AppConfig.getInstance().printPaused) {
                        Toast.makeText(getActivity(), "请等待切片完成再退出打印。", Toast.LENGTH_SHORT).show();
                    } else {
                        // Exiting goes through the cancelable confirm dialog, whose OK path sends
                        // the stop command.
                        showConfirmDialog("是否退出", "是", true);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * A tap opens the keypad dialog, which checks the board's maximum. A value change from the bar
     * is sent directly, after the same busy guard.
     */
    public class TempBarListener implements TempBar.TempBarClickListener {

        @Override
        public void onBarTapped(View v) {
            if (AppConfig.getInstance().printing || AppConfig.getInstance().printPaused) {
                if (busyDialog == null || !busyDialog.isShowing()) {
                    showBusyDialog();
                }
                return;
            } else {
                showTempInputDialog(v);
            }
        }

        @Override
        public void onBarValueChanged(View v, int value) {
            if (AppConfig.getInstance().printing || AppConfig.getInstance().printPaused) {
                if (busyDialog == null || !busyDialog.isShowing()) {
                    showBusyDialog();
                }
                return;
            } else {
                switch (v.getId()) {
                    case R.id.extruderBar: {
                        // The old target is saved before it is overwritten; this copies hotendTemp
                        // even when nozzle 2 is selected.
                        AppConfig.getInstance().targetHotendTemp = AppConfig.getInstance().hotendTemp;
                        if (AppConfig.getInstance().selectedNozzle.equals("1")) {
                            PrintControl.sendAdjustCommand(8, value);
                            AppConfig.getInstance().hotendTemp = value;
                        }
                        if (AppConfig.getInstance().selectedNozzle.equals("2")) {
                            // Same M104 T1 path that sendTemperature uses for the second nozzle.
                            PrintControl.sendGcode(10, "M104 T1 S" +
                                    value);
                            AppConfig.getInstance().hotend2TargetTemp = value;
                        }
                        break;
                    }
                    case R.id.bedBar: {
                        // The bed's previous target is kept in targetBedTemp, then the new value
                        // is sent with code 9 and stored.
                        AppConfig.getInstance().targetBedTemp = AppConfig.getInstance().bedTemp;
                        PrintControl.sendAdjustCommand(9, value);
                        AppConfig.getInstance().bedTemp = value;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

}
