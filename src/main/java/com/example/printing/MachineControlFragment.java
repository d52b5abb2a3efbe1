/*
 * Shows a 3D printer's motion, extrusion, fan and temperature state and sends control commands
 * from one fragment. A broadcast receiver, registered while the view exists, repaints the extruder
 * and bed temperature bars from the shared AppConfig singleton. When notifications are enabled, it
 * also asks the printer over HTTP whether a saved job can be resumed. Every input handler (steer
 * pads, light buttons, popup list, temperature bars) first checks AppConfig.serialOpen and shows a
 * connecting dialog when it is false; otherwise it sends commands through PrintControl and writes
 * new targets back into AppConfig. The AppConfig shown*Target fields record the target each bar
 * last displayed, so the receiver resets a bar's target only when that value changes.
 */
package com.example.printing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.example.protest.R;
import com.selnero.customui.LightButton;
import com.selnero.customui.LoadingDialog;
import com.selnero.customui.NumKeyBoard;
import com.selnero.customui.SelectedButton;
import com.selnero.customui.SteerView;
import com.selnero.customui.TempBar;
import com.selnero.customui.extrudeCView;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.PopupListAdapter;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.SysBaseConfig;
import com.evbenor.toolsutil.ToolUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备状态监控界面
 */
public class MachineControlFragment extends Fragment {

    public static String TAG = "MachineControlFragment";

    /**
     * 喷头选择
     */
    private SelectedButton selectedBtn;
    /**
     * 挤出长度
     */
    private SelectedButton extruderMinusBtn;
    /**
     * XY坐标移动模块
     */
    private SteerView xySteerView;
    /**
     * Z坐标移动模块
     */
    private SteerView zSteerView;

    /**
     * Plus and minus extrude or retract by the length shown on extruderMinusBtn, extruderBtn and
     * bedBtn reset heating, and fanBtn toggles the fan. All five share LightButtonListener, which
     * dispatches on the view id.
     */
    private LightButton plusBtn,minusBtn,extruderBtn,fanBtn,bedBtn;

    /**
     * One popup serves both selectedBtn and extruderMinusBtn. Its selected position holds the id
     * of the button that opened it, so the item click handler knows which button receives the
     * chosen value.
     */
    private WifiPopupWindow stepPopup;

    private PopupListAdapter stepAdapter;

    /**
     * Items shown in the popup. setStepOptions clears and refills this same list with nozzle
     * numbers or extrusion lengths instead of replacing it, and the click handler reads the chosen
     * item back from it by position.
     */
    private List<String> stepOptions = new ArrayList<>();
    private List<String> pendingList = new ArrayList<>();

    /**
     * Holds AppConfig.sysConfig only for one receiver update and is set back to null right after,
     * so no config carries over between broadcasts.
     */
    private SysBaseConfig cachedConfig=null;

    /**
     * refreshTask uses this handler to repost itself 1500 ms later.
     */
    private Handler handler = new Handler();

    /**
     * 挤出机温度
     */
    private TempBar extruderBar;
    /**
     * 热床温度
     */
    private TempBar bedBar;

    /**
     * 挤出机温度文本
     */
    private TextView extruderTempText;
    /**
     * 热床温度文本
     */
    private TextView bedTempText;

    /**
     * Its change listener only logs AppConfig.moveStep; the move senders read the step from
     * AppConfig.moveStep at send time.
     */
    private extrudeCView moveUnitView;


    private ImageView fanImage;
    /**
     * 未连接时的提示对话框
     */
    private LoadingDialog connectingDialog;

    /**
     * Created anew on each showResumeDialog call. Its buttons either resume the job named in the
     * saved job file or delete that file.
     */
    private LoadingDialog resumeDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_machinectr,null);
        bindViews(view);
        // The receiver is registered here and unregistered in onDestroyView, so it only runs while
        // the bars and text views it writes to are bound.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.getInstance().tempUpdateAction);
        getActivity().registerReceiver(statusReceiver,filter);
        return view;
    }

    /**
     * 在fragment初始化时，恢复销毁时保存下的状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only runs on recreation. It reapplies the hidden flag written by onSaveInstanceState, so
        // the restored fragment keeps the visibility it had instead of the default shown state.
        if (savedInstanceState != null) {
            // Restore last state
            boolean isHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }

    }

    /**
     * 在fragment UI销毁前，保存当前fragment的状态
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean isHidden = isHidden();
        // The key must match the one read in onCreate.
        outState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(statusReceiver);
    }

    /**
     * 广播监听，实时刷新界面数值
     */
    private  BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The update touches views, so it is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any temperature broadcast closes the connecting prompt if it is open.
                    if(connectingDialog!=null&&connectingDialog.isShowing()){
                        connectingDialog.dismiss();
                    }

                    // checkResumableJob clears notifyEnabled before its request, so the check runs
                    // once per enable. Only a failed request sets the flag true again, and the
                    // next broadcast then retries.
                    if (AppConfig.getInstance().notifyEnabled) {
                        checkResumableJob();
                    }

                    cachedConfig = AppConfig.getInstance().sysConfig;
                    System.currentTimeMillis();

                    // Bar scales follow the configured maximum head and bed temperatures and are
                    // reapplied on every broadcast while sysConfig is present.
                    if (cachedConfig != null) {

                        extruderBar.setMaxTemp(cachedConfig.getHeadtemp());
                        bedBar.setMaxTemp(cachedConfig.getBedtemp());
                    }
                    cachedConfig = null;

                    /*更新打印头温度*/
                    if (AppConfig.getInstance().selectedNozzle.equals("1")) {
                        extruderBar.setNowTemperature(AppConfig.getInstance().targetBedTemp);
                        if (AppConfig.getInstance().targetHotendTemp != AppConfig.getInstance().shownHotendTarget) {
                            extruderBar.setTargetTemp(AppConfig.getInstance().targetHotendTemp);
                            AppConfig.getInstance().shownHotendTarget = AppConfig.getInstance().targetHotendTemp;
                        }
                        extruderTempText.setText(AppConfig.getInstance().targetBedTemp + "℃");
                    }

                    if (AppConfig.getInstance().selectedNozzle.equals("2")) {
                        extruderBar.setNowTemperature(AppConfig.getInstance().hotend2NowTemp);
                        if (AppConfig.getInstance().targetSecondHotendTemp != AppConfig.getInstance().shownHotend2Target) {
                            extruderBar.setTargetTemp(AppConfig.getInstance().targetSecondHotendTemp);
                            AppConfig.getInstance().shownHotend2Target = AppConfig.getInstance().targetSecondHotendTemp;
                        }
                        extruderTempText.setText(AppConfig.getInstance().hotend2NowTemp + "℃");
                    }

                    // Same change-only rule for the bed target. The bed's current temperature and
                    // its text are refreshed on every broadcast.
                    if (AppConfig.getInstance().bedTemp != AppConfig.getInstance().shownBedTarget) {
                        bedBar.setTargetTemp(AppConfig.getInstance().bedTemp);
                        AppConfig.getInstance().shownBedTarget = AppConfig.getInstance().bedTemp;
                    }
                    bedBar.setNowTemperature(AppConfig.getInstance().bedNowTemp);
                    bedTempText.setText(AppConfig.getInstance().bedNowTemp + "℃");

                }
            });
        }
    };

    /**
     * Requests /api/job/havefile and shows the resume dialog when the response contains "save" but
     * not "nosave". The "nosave" test must come first because "nosave" also contains "save": the
     * response "save" opens the dialog, while "nosave" does nothing.
     */
    private void checkResumableJob() {
        AppConfig.getInstance().notifyEnabled = false;
        PrintControl.httpGet("/api/job/havefile", new PrintControl.commandCallback() {
            @Override
            public void onSuccess(String response) {
                Log.e("aa", response);

                if (!response.contains("nosave")) {
                        if(response.contains("save")) {
                            if (!response.contains("nosave")) {
                                showResumeDialog();
                            }
                        }
                }
            }
            @Override
            public void onError() {
                AppConfig.getInstance().notifyEnabled = true;
            }
        });
    }

    /**
     * Once posted, this task reposts itself every 1500 ms and does nothing else.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(refreshTask,1500);
        }
    };

    /**
     * Builds and shows the dialog inside runOnUiThread, so it can be called from the HTTP
     * callback.
     */
    private void showResumeDialog() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resumeDialog = ToolUtils.createProgressDialog(getActivity());

                resumeDialog.setTitleText(getResources().getString(R.string.resumedlgtitle));
                resumeDialog.setSubmitText(getResources().getString(R.string.dlgsubmit));
                resumeDialog.setCancelText(getResources().getString(R.string.nosave));
                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                // The dialog takes half the display width and 40% of its height, for example 640 x
                // 320 on a 1280 x 800 display.
                int dialogW = (int) (size.x*0.5f);
                int dialogH = (int) (size.y*0.4f);
                resumeDialog.setSize(dialogW,dialogH);

                resumeDialog.setOnDialogActionListener(new LoadingDialog.DialogActionListener() {
                    @Override
                    public void onSubmit() {

                        resumeDialog.dismiss();

                        // Reads the saved job file line by line. The last line containing "/mnt"
                        // becomes the job path, and if no line matches, the path stays null.
                        File savedJobFile = new File("/mnt/sdcard/dsv");

                        String savedJobPath = null;
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(savedJobFile));
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                if(line.contains("/mnt")) {
                                    //文件
                                    savedJobPath = line;
                                }
                            }
                            br.close();
                            // The toast appears only after the file was read without an exception.
                            // Once printUploadedFile reports that printing started,
                            // /api/job/contiune is requested so the printer continues the saved
                            // job.
                            Toast.makeText(getActivity(), getResources().getString(R.string.resume), Toast.LENGTH_SHORT).show();
                            PrintControl.printUploadedFile(savedJobPath, new PrintControl.CanPrintListener() {
                                @Override
                                public void onPrintStarted(boolean success) {
                                    PrintControl.httpGet("/api/job/contiune", new PrintControl.commandCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                            Log.e("", response);
                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });
                                }

                                @Override
                                public void onProgress(int i) {

                                }
                            });
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Declining deletes the saved job file on the device if it exists.
                        resumeDialog.dismiss();
                        File savedJobFile = new File("/mnt/sdcard/dsv");
                        if (savedJobFile.exists()) {
                            savedJobFile.delete();
                        }
                    }
                });
                resumeDialog.show();
            }
        });
    }

    /**
     * When the fragment is shown again, this reloads the nozzle title, the nozzle button, the bed
     * lock, and both bars' current and target values from AppConfig. It then sets the shown*Target
     * fields to the same targets so the next broadcast does not push them again. The null check
     * skips all of this before bindViews has run.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (extruderBar != null && extruderTempText != null) {
                extruderBar.setTitle(getResources().getString(R.string.toolname) + AppConfig.getInstance().selectedNozzle);
                selectedBtn.setNum(AppConfig.getInstance().selectedNozzle);
                bedBar.setLock(!AppConfig.getInstance().sysConfig.isHasbed());
                if (AppConfig.getInstance().selectedNozzle.equals("1")) {
                    extruderBar.setNowTemperature(AppConfig.getInstance().targetBedTemp);
                    extruderBar.setTargetTemp(AppConfig.getInstance().targetHotendTemp);
                    extruderTempText.setText(AppConfig.getInstance().targetBedTemp + "℃");
                }
                if (AppConfig.getInstance().selectedNozzle.equals("2")) {
                    extruderBar.setNowTemperature(AppConfig.getInstance().hotend2NowTemp);
                    extruderBar.setTargetTemp(AppConfig.getInstance().targetSecondHotendTemp);
                    extruderTempText.setText(AppConfig.getInstance().hotend2NowTemp + "℃");
                }

                bedBar.setNowTemperature(AppConfig.getInstance().bedNowTemp);
                bedBar.setTargetTemp(AppConfig.getInstance().bedTemp);

                AppConfig.getInstance().shownHotendTarget = AppConfig.getInstance().targetHotendTemp;
                AppConfig.getInstance().shownHotend2Target = AppConfig.getInstance().targetSecondHotendTemp;
                AppConfig.getInstance().shownBedTarget = AppConfig.getInstance().bedTemp;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Titles start at nozzle 1; onHiddenChanged replaces the title with the selected nozzle
        // when the fragment is shown.
        extruderBar.setTitle(getResources().getString(R.string.toolname) + "1");
        bedBar.setTitle(getResources().getString(R.string.mcheatbed));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up every view, locks the bed bar when the config reports no bed, restores the fan
     * button from AppConfig.fileLoaded, builds the popup and wires all listeners. It must run
     * before the receiver or any listener touches these fields, and it reads AppConfig.sysConfig
     * directly.
     */
    private void bindViews(View v) {

        xySteerView =  v.findViewById(R.id.sv_move);
        zSteerView =  v.findViewById(R.id.z_move);
        extruderTempText =  v.findViewById(R.id.extruderTemp);
        bedTempText =  v.findViewById(R.id.bedTemp);
        fanImage = v.findViewById(R.id.fan);

        extruderBar =  v.findViewById(R.id.extruderBar);

        bedBar =  v.findViewById(R.id.bedBar);
        bedBar.setLock(!AppConfig.getInstance().sysConfig.isHasbed());

        selectedBtn =  v.findViewById(R.id.selected_btn);

        extruderMinusBtn =  v.findViewById(R.id.extruder_minus);

        moveUnitView = v.findViewById(R.id.move_unit);

        plusBtn = v.findViewById(R.id.lb_plus);
        minusBtn = v.findViewById(R.id.lb_minus);
        extruderBtn = v.findViewById(R.id.extruderBtn);
        fanBtn = v.findViewById(R.id.fanBtn);
        bedBtn = v.findViewById(R.id.bedBtn);

        fanBtn.setOn(AppConfig.getInstance().fileLoaded);

        // Fills the nozzle options before stepAdapter exists, so the suffix step is skipped on
        // this first call.
        setStepOptions(0);

        stepAdapter = new PopupListAdapter(stepOptions,getActivity(),selectedBtn.getHeight()-10);
        stepPopup = new WifiPopupWindow(getActivity(),selectedBtn.getWidth(),selectedBtn.getHeight());
        stepPopup.setPopAdapter(stepAdapter);
        stepPopup.setOnPopWindowListener(new WifiPopupWindow.PopItemListener() {

            @Override
            public void onPopItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list order is "1" then "2", so position 0 shows nozzle 1's target and
                // position 1 shows nozzle 2's. The choice is stored in AppConfig.selectedNozzle,
                // which the receiver and the temperature senders read.
                if (AppConfig.getInstance().serialOpen) {
                    switch (stepPopup.getSelectedPosition()) {
                        case R.id.selected_btn:
                            extruderBar.setTitle(getResources().getString(R.string.toolname) + stepOptions.get(position));
                            if (position == 0) {
                                extruderBar.setTargetTemp(AppConfig.getInstance().targetHotendTemp);
                            } else if (position == 1) {
                                extruderBar.setTargetTemp(AppConfig.getInstance().targetSecondHotendTemp);
                            }

                            AppConfig.getInstance().selectedNozzle = stepOptions.get(position);
                            selectedBtn.setNum(stepOptions.get(position));
                            break;
                        case R.id.extruder_minus:
                            extruderMinusBtn.setNum(stepOptions.get(position));
                            break;
                    }
                    if (stepPopup.isShowing()) {
                        stepPopup.dismiss();
                    }
                } else {
                    // The same guard appears in every handler: a new connecting dialog is shown
                    // only when none exists or the current one is closed.
                    if (connectingDialog == null||!connectingDialog.isShowing()) {
                        showConnectingDialog();
                    }
                }
            }
        });

        xySteerView.setOnSteerListener(new SteerListener());
        zSteerView.setOnSteerListener(new SteerListener());

        extruderBtn.setOnLBClickListener(new LightButtonListener());
        fanBtn.setOnLBClickListener(new LightButtonListener());
        bedBtn.setOnLBClickListener(new LightButtonListener());

        plusBtn.setOnLBClickListener(new LightButtonListener());
        minusBtn.setOnLBClickListener(new LightButtonListener());
        selectedBtn.setOnClickListener(new ButtonClickListener());
        extruderMinusBtn.setOnClickListener(new ButtonClickListener());

        extruderBar.setOnBarClickListener(new TempBarListener());
        bedBar.setOnBarClickListener(new TempBarListener());

        moveUnitView.setOnChangeListener(new extrudeCView.ChangeListener() {
            @Override
            public void onChange(int value) {
                Log.e("mu","mu"+AppConfig.getInstance().moveStep);
            }
        });
    }

    /**
     * A single-button prompt, sized like the resume dialog at 50% x 40% of the display. Both of
     * its actions only dismiss it.
     */
    private void showConnectingDialog() {
        connectingDialog = ToolUtils.createProgressDialog(getActivity());

        connectingDialog.setTitleText(getResources().getString(R.string.connecting));
        connectingDialog.setSubmitText(getResources().getString(R.string.dlgsubmit));

        connectingDialog.setSingleButton();

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int dialogW = (int) (size.x*0.5f);
        int dialogH = (int) (size.y*0.4f);
        connectingDialog.setSize(dialogW,dialogH);
        connectingDialog.setOnDialogActionListener(new LoadingDialog.DialogActionListener() {
            @Override
            public void onSubmit() {
                    connectingDialog.dismiss();
            }

            @Override
            public void onCancel() {
                connectingDialog.dismiss();
            }
        });
        connectingDialog.show();
    }

    /**
     * XY pad: ops 1 to 4 map to adjust codes 0 to 3, each sent with the current
     * AppConfig.moveStep. Op 5 sends job command 7. Any other op sends nothing.
     */
    private void sendMoveCommand(int op) {
        switch (op) {
            case 1:
                //+x，+y,+z
                PrintControl.sendAdjustCommand(0, AppConfig.getInstance().moveStep);
                break;
            case 2:
                //-x，-y,-z
                PrintControl.sendAdjustCommand(1, AppConfig.getInstance().moveStep);
                break;
            case 3:
                //+x,+y,+z,xy全速回零
                PrintControl.sendAdjustCommand(2, AppConfig.getInstance().moveStep);
                break;
            case 4:
                //+x,+y,+z,回原点
                PrintControl.sendAdjustCommand(3, AppConfig.getInstance().moveStep);
                break;
            case 5:
                //x,y电机停机
                PrintControl.sendJobCommand(7);
                break;
        }
    }
    /**
     * Z pad: ops 1 and 2 map to adjust codes 4 and 5 with AppConfig.moveStep, and op 5 sends job
     * command 6. Ops 3, 4 and others send nothing from this pad.
     */
    private  void sendZMoveCommand(int op) {
        switch (op) {
            case 1:
                //+z
                PrintControl.sendAdjustCommand(4, AppConfig.getInstance().moveStep);
                break;
            case 2:
                //-z
                PrintControl.sendAdjustCommand(5, AppConfig.getInstance().moveStep);
                break;
            case 5:
                PrintControl.sendJobCommand(6);
                break;
        }
    }


    /**
     * 设置弹出列表的选项：0为喷头编号，1为挤出长度
     */
    private void setStepOptions(int type) {
        // Type 0 lists "1", plus "2" only when the config reports two print heads. Type 1 lists
        // 0.1, 1 and 10 with an "mm" suffix. Any other type leaves the list as it was.
        if (type == 0) {
            stepOptions.clear();
            stepOptions.add("1");
            if(AppConfig.getInstance().sysConfig.getPrinthead()==2){
                stepOptions.add("2");
            }
            if (stepAdapter != null) {
                stepAdapter.setSuffix("");
            }
        } else if (type == 1) {
            stepOptions.clear();
            stepOptions.add("0.1");
            stepOptions.add("1");
            stepOptions.add("10");
            if (stepAdapter != null) {
                stepAdapter.setSuffix("mm");
            }
        }
    }

    @SuppressLint("NewApi")
    private void showStepPopup(View v) {
        // The popup is 10 px narrower than the button, and negative y offsets lift it above the
        // button. With a 60 px button, the two-nozzle list is shifted up 150 px (-120 - 30) and
        // the length list 195 px (-180 - 15). h/4 uses integer division.
        stepPopup.setWidth(v.getWidth()-10);
        int[] position = new int[2];
        v.getLocationInWindow(position);
        switch (v.getId()) {
            case R.id.selected_btn:
                stepPopup.setSelectedPosition(R.id.selected_btn);
                if(AppConfig.getInstance().sysConfig.getPrinthead()==2) {
                    stepPopup.showAsDropDown(v,5,-v.getHeight()*2-(v.getHeight()/2));
                }else{
                    stepPopup.showAsDropDown(v,5,0);
                }
                break;
            case R.id.extruder_minus:
                stepPopup.setSelectedPosition(R.id.extruder_minus);
                stepPopup.showAsDropDown(v,5,-v.getHeight()*3-(v.getHeight()/4));
                break;
        }
    }

    /**
     * The EditText uses TYPE_NULL, so text comes only from NumKeyBoard. "del" removes the last
     * character; "sub" applies the value if there is one and closes the dialog. Any other key is
     * appended while the text is shorter than 4 characters, so "125" plus "0" gives "1250" and
     * later keys are ignored. The window is one third of the display width and 58% of its height,
     * for example 426 x 464 on 1280 x 800.
     */
    private void showKeyboardDialog(final View view) {
        final Dialog dialog = new Dialog(getActivity(), R.style.myDialogTheme);
        View v =  LayoutInflater.from(getActivity()).inflate(R.layout.temp_dialog, null);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        final EditText editText = (EditText) v.findViewById(R.id.dialog_et);
        editText.setInputType(InputType.TYPE_NULL);
        NumKeyBoard keyboard = (NumKeyBoard) v.findViewById(R.id.keyboard);
        keyboard.setOnKeyBoardListener(new NumKeyBoard.NumKeyListener() {
            @Override
            public void onKey(String value) {
                if (value.equals("del")) {
                    if (editText.getText().toString() != "" && editText.getText().toString().length() > 0)
                        editText.setText(deleteLastChar(editText.getText().toString()));
                } else if (value.equals("sub")) {
                    if (editText.getText().toString() != "" && editText.getText().toString().length() > 0) {
                        // The temperature is parsed from the digits typed so far and checked
                        // against the bar's maximum in applyTemperature.
                        applyTemperature(view, Integer.valueOf(editText.getText().toString()));
                    }
                    dialog.dismiss();
                } else {
                    if (editText.getText().toString() != "" && editText.getText().toString().length() < 4) {
                        editText.setText(editText.getText().toString() + value);
                    }
                }
            }
        });
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = size.x / 3;
        layoutParams.height = (int)(size.y * 0.58f);
        dialogWindow.setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * Callers check that the text is non-empty, so the substring bounds hold; "125" becomes "12".
     */
    private String deleteLastChar(String str) {
        String result = str.substring(0, str.length() - 1);
        if (result == null) result = "";
        return result;
    }

    /**
     * 设置热床和打印头温度
     */
    private void applyTemperature(View view, int temp) {
        // The limit comes from the config chosen by bar id. A value above it shows a toast; an
        // equal value is accepted. With a maximum of 260, 260 is applied and 261 is rejected.
        int maxTemp = 0;
        switch (view.getId()) {
            case R.id.extruderBar:
                maxTemp = AppConfig.getInstance().sysConfig.getHeadtemp();
                break;
            case R.id.bedBar:
                maxTemp = AppConfig.getInstance().sysConfig.getBedtemp();
                break;
        }
        if (temp > maxTemp) {
            Toast.makeText(getActivity(), getResources().getString(R.string.mctoastheight), Toast.LENGTH_SHORT).show();
        } else {
            ((TempBar) view).setTargetTemp(temp);
            sendTemperatureCommand(view, temp);
        }
    }

    /**
     * Nozzle 1 uses adjust code 8 and stores targetHotendTemp. Nozzle 2 sends the G-code M104 T1
     * S<temp>, which sets tool 1's hotend target, and stores targetSecondHotendTemp. The bed uses
     * adjust code 9 and stores bedTemp.
     */
    private void sendTemperatureCommand(View v, int temp) {
        switch (v.getId()) {
            case R.id.extruderBar:
                if (AppConfig.getInstance().selectedNozzle.equals("1")) {
                    PrintControl.sendAdjustCommand(8, temp);
                    AppConfig.getInstance().targetHotendTemp = temp;
                }
                if (AppConfig.getInstance().selectedNozzle.equals("2")) {
                    PrintControl.sendGcode(10,"M104 T1 S"+temp);
                    AppConfig.getInstance().targetSecondHotendTemp = temp;
                }
                break;
            case R.id.bedBar:
                PrintControl.sendAdjustCommand(9, temp);
                AppConfig.getInstance().bedTemp=temp;
                break;
        }
    }


    /**
     * Acts only while the serial link is open; otherwise it shows the connecting prompt. It
     * dispatches on the id of the light button that was clicked.
     */
    public class LightButtonListener implements LightButton.ClickListener {

        @Override
        public void onLightClick(boolean isOn,View v) {
            if (AppConfig.getInstance().serialOpen) {
                switch (v.getId()) {
                    case R.id.lb_plus:
                        // For a single head, G91 switches to relative positioning so the following
                        // G1 E moves the filament by the chosen length from where it is, at feed
                        // rate 300. For example, "10" becomes "G1 E10.0 F300". With more heads,
                        // the move runs only when the bar's current temperature is above the
                        // configured minimum, and the tool index is the nozzle number minus one
                        // ("2" gives 1).
                        if (AppConfig.getInstance().sysConfig.getPrinthead() == 1) {
                            PrintControl.sendGcode(10, "G91");
                            PrintControl.sendGcode(10, "G1 E" + Float.valueOf(extruderMinusBtn.getNum()) + " F300");
                        } else {
                            if (extruderBar.getNowTemp() > AppConfig.getInstance().sysConfig.getExtrumin()) {
                                PrintControl.selectTool(Integer.valueOf(selectedBtn.getNum()) - 1, Float.valueOf(extruderMinusBtn.getNum()));
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.mctoasttemp), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.lb_minus:
                        if (AppConfig.getInstance().sysConfig.getPrinthead() == 1) {
                            PrintControl.sendGcode(10, "G91");
                            PrintControl.sendGcode(10, "G1 E-" + Float.valueOf(extruderMinusBtn.getNum()) + " F300");
                        } else {
                            if (extruderBar.getNowTemp() > AppConfig.getInstance().sysConfig.getExtrumin()) {
                                PrintControl.selectTool(Integer.valueOf(selectedBtn.getNum()) - 1, -Float.valueOf(extruderMinusBtn.getNum()));
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.mctoasttemp), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    // Clears the bar and sends target 0 through adjust code 8, the same code used
                    // for nozzle 1's target.
                    case R.id.extruderBtn:
                        extruderBar.reset();
                        PrintControl.sendAdjustCommand(8, 0f);
                        break;
                    // M106 S255 runs the fan at full speed and M106 S0 stops it. The state is kept
                    // in AppConfig.fileLoaded, which bindViews reads to restore the button.
                    case R.id.fanBtn:
                        if (!isOn) {
                            PrintControl.sendGcode(10,"M106 S0");
                        } else {
                            PrintControl.sendGcode(10,"M106 S255");
                        }
                        AppConfig.getInstance().fileLoaded = isOn;
                        break;
                    case R.id.bedBtn:
                        bedBar.reset();
                        PrintControl.sendAdjustCommand(9, 0f);
                        break;
                    case R.id.lb_pause:
                        if (!isOn) {
                            PrintControl.sendJobCommand(12);
                        } else {
                            PrintControl.sendJobCommand(13);
                        }
                        break;
                }
            } else {
                if (connectingDialog == null||!connectingDialog.isShowing()) {
                    showConnectingDialog();
                }
            }
        }
    }

    /**
     * Refills the option list for the tapped button, notifies the adapter so the popup shows the
     * new items, then opens the popup at that button.
     */
    public class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (AppConfig.getInstance().serialOpen) {
                switch (v.getId()) {
                    case R.id.selected_btn:
                        setStepOptions(0);
                        break;
                    case R.id.extruder_minus:
                        setStepOptions(1);
                        break;

                    case R.id.lb_plus:
                        if (extruderBar.getTargetTemp()<AppConfig.getInstance().sysConfig.getExtrumin()){
                            Toast.makeText(getActivity(), getResources().getString(R.string.mctoasttemp), Toast.LENGTH_SHORT).show();
                        }else {
                            PrintControl.selectTool(Integer.valueOf(selectedBtn.getNum()), Float.valueOf(extruderMinusBtn.getNum()));
                        }
                        break;
                    case R.id.lb_minus:
                        if (extruderBar.getTargetTemp()<AppConfig.getInstance().sysConfig.getExtrumin()){
                            Toast.makeText(getActivity(), getResources().getString(R.string.mctoasttemp), Toast.LENGTH_SHORT).show();
                       }else {
                          PrintControl.selectTool(Integer.valueOf(selectedBtn.getNum()), -Float.valueOf(extruderMinusBtn.getNum()));
                         }
                        break;
                }
                if (stepAdapter != null) {
                    stepAdapter.notifyDataSetChanged();
                }
                showStepPopup(v);
            } else {
                if (connectingDialog == null || !connectingDialog.isShowing()) {
                    showConnectingDialog();
                }
            }
        }
    }

    /**
     * Tapping a bar opens the numeric keyboard, where the value is checked against the maximum. A
     * value change on the bar is sent directly.
     */
    public class TempBarListener implements TempBar.TempBarClickListener {
        @Override
        public void onBarTapped(View view) {
            if (AppConfig.getInstance().serialOpen) {
                showKeyboardDialog(view);
            } else {
                if (connectingDialog == null||!connectingDialog.isShowing()) {
                    showConnectingDialog();
                }
            }

        }

        @Override
        public void onBarValueChanged(View view, int value) {
            if (AppConfig.getInstance().serialOpen) {
                switch (view.getId()) {
                    case R.id.extruderBar:
                        // shownHotendTarget is set to the old target before targetHotendTemp
                        // changes. The next broadcast then sees a difference and writes the new
                        // value into the bar.
                        AppConfig.getInstance().shownHotendTarget = AppConfig.getInstance().targetHotendTemp;
                        if (AppConfig.getInstance().selectedNozzle.equals("1")) {
                            PrintControl.sendAdjustCommand(8, value);
                            AppConfig.getInstance().targetHotendTemp = value;
                        }
                        if (AppConfig.getInstance().selectedNozzle.equals("2")) {
                            PrintControl.sendGcode(10,"M104 T1 S"+value);
                            AppConfig.getInstance().targetSecondHotendTemp = value;
                        }
                        break;
                    case R.id.bedBar:
                        // Same ordering for the bed: shownBedTarget gets the old bedTemp first, so
                        // the next broadcast re-applies the new target.
                        AppConfig.getInstance().shownBedTarget = AppConfig.getInstance().bedTemp;
                        PrintControl.sendAdjustCommand(9, value);
                        AppConfig.getInstance().bedTemp=value;
                        break;
                }
            } else {
                if (connectingDialog == null||!connectingDialog.isShowing()) {
                    showConnectingDialog();
                }
            }
        }
    }

    /**
     * Routes each pad event by view id: sv_move goes to the XY sender and z_move to the Z sender,
     * with the same op code.
     */
    public class SteerListener implements SteerView.SteerListener {

        @Override
        public void onSteer(int op, View v) {
            if (AppConfig.getInstance().serialOpen) {
                switch (v.getId()) {
                    case R.id.sv_move:
                        sendMoveCommand(op);
                        break;
                    case R.id.z_move:
                        sendZMoveCommand(op);
                        break;
                }
            } else {
                if (connectingDialog == null||!connectingDialog.isShowing()) {
                    showConnectingDialog();
                }
            }
        }
    }
}
