/*
 * Shows and edits the single stored printer configuration. loadSettings reads the first SysDao
 * record into the config field and fills the text views, check boxes and option buttons.
 * saveSettings copies them back, writes the record and publishes it through the AppConfig
 * singleton. Numeric fields open one shared keyboard popup. Option buttons refill the shared
 * options list through fillOptions and open one dropdown popup, whose item handler routes the
 * choice by the view id stored with setSelectedPosition. Picking a baud rate or connection mode
 * makes a later save ask the service listener to reconnect, and confirming a language stores it in
 * preferences and restarts the app.
 */
package com.example.protest;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.socket.PrintApp;
import com.db.utils.SysDao;
import com.example.printing.KeyboardPopup2;
import com.example.printing.WifiPopupWindow;
import com.selnero.customui.LoadingDialog;
import com.selnero.customui.SelectedButton;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.PopupListAdapter;
import com.evbenor.toolsutil.SysBaseConfig;
import com.evbenor.toolsutil.ToolUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen. The widgets are found in initViews and must exist before loadSettings writes to
 * them. The option popup and keyboard popup are created once and reused for every button and
 * field.
 */
public class SysConfig extends BaseActivity {

    private TextView lengthView, widthView, heightView,
            extruderTempView, bedTempView, extruderMinView;
    private TextView xySpeedView, zSpeedView, extruderSpeedView, extruderSizeView;
    private TextView xOffsetView, yOffsetView;
    private EditText serverInput, talkAddressInput;
    private SelectedButton extruderNumButton, bedFormButton, baudRateButton;
    private SelectedButton usbConnectButton, alsoCloseButton, languageButton;
    private LinearLayout saveButton, cancelButton;
    private CheckBox hasBedCheckBox, useCloudCheckBox, posCenterCheckBox;

    private LoadingDialog languageDialog;
    /**
     * Built over the same options instance below, so fillOptions changes what this adapter lists
     * without building a new adapter.
     */
    private PopupListAdapter optionAdapter;
    private SysDao dao;

    private KeyboardPopup2 inputPopup;// 数字键盘弹窗
    private WifiPopupWindow optionPopup;// 下拉选项
    /**
     * Shared by the adapter and the item-click handler, which reads options.get(position), so it
     * must still hold the entries that were shown when the user taps one.
     */
    private List<String> options = new ArrayList<String>();


    /**
     * Holds the first record returned by SysDao. saveSettings writes into this same object and
     * then clears the field; it stays unset when the DAO returns no records.
     */
    private SysBaseConfig config;
    /**
     * Set only when a baud rate or a USB/AUX choice is picked. saveSettings reads it to decide
     * whether to call reconnect.
     */
    private boolean optionChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sysconfig);
        // Registers this activity with the PrintApp singleton.
        PrintApp.getInstance().addActivity(this);
        initViews();
        // Must follow initViews, because loadSettings writes into the views found there.
        loadSettings();
    }

    private void initViews() {
        lengthView = (TextView) findViewById(R.id.llength);
        widthView = (TextView) findViewById(R.id.wwidth);
        heightView = (TextView) findViewById(R.id.hheight);
        extruderTempView = (TextView) findViewById(R.id.extrutemp);
        bedTempView = (TextView) findViewById(R.id.bedtemp);
        extruderMinView = (TextView) findViewById(R.id.extrumin);
        xySpeedView = (TextView) findViewById(R.id.xyspeed);
        zSpeedView = (TextView) findViewById(R.id.zspeed);
        extruderSpeedView = (TextView) findViewById(R.id.extruspeed);
        xOffsetView = (TextView) findViewById(R.id.xoffset);
        yOffsetView = (TextView) findViewById(R.id.yoffset);

        serverInput = (EditText) findViewById(R.id.server);
        talkAddressInput = (EditText) findViewById(R.id.talkaddress);

        // TYPE_NULL keeps the system soft keyboard from opening for these five fields, so a tap
        // only triggers the click listener and the custom number keyboard.
        lengthView.setInputType(InputType.TYPE_NULL);
        widthView.setInputType(InputType.TYPE_NULL);
        heightView.setInputType(InputType.TYPE_NULL);
        extruderTempView.setInputType(InputType.TYPE_NULL);
        bedTempView.setInputType(InputType.TYPE_NULL);

        // Every numeric field, and extruderSizeView further down, gets an InputFieldListener,
        // which routes the tap to showInputPopup with that view as the target.
        lengthView.setOnClickListener(new InputFieldListener());
        widthView.setOnClickListener(new InputFieldListener());
        heightView.setOnClickListener(new InputFieldListener());
        extruderTempView.setOnClickListener(new InputFieldListener());
        bedTempView.setOnClickListener(new InputFieldListener());
        extruderMinView.setOnClickListener(new InputFieldListener());
        xySpeedView.setOnClickListener(new InputFieldListener());
        zSpeedView.setOnClickListener(new InputFieldListener());
        extruderSpeedView.setOnClickListener(new InputFieldListener());
        xOffsetView.setOnClickListener(new InputFieldListener());
        yOffsetView.setOnClickListener(new InputFieldListener());

        hasBedCheckBox = (CheckBox) findViewById(R.id.hasbed);
        useCloudCheckBox = (CheckBox) findViewById(R.id.isusecloud);
        posCenterCheckBox = (CheckBox) findViewById(R.id.poscenter);

        extruderNumButton = (SelectedButton) findViewById(R.id.extrude_num);
        bedFormButton = (SelectedButton) findViewById(R.id.bedraft);
        extruderSizeView = (TextView) findViewById(R.id.extrudesize);
        baudRateButton = (SelectedButton) findViewById(R.id.buadrate);
        usbConnectButton = (SelectedButton) findViewById(R.id.usbconnect);
        alsoCloseButton = (SelectedButton) findViewById(R.id.alsoclose);
        languageButton = (SelectedButton) findViewById(R.id.language);

        saveButton = (LinearLayout) findViewById(R.id.save);
        cancelButton = (LinearLayout) findViewById(R.id.nosave);

        cancelButton.setOnClickListener(new SaveOrCancelListener());
        saveButton.setOnClickListener(new SaveOrCancelListener());

        extruderNumButton.setOnClickListener(new OptionButtonListener());
        bedFormButton.setOnClickListener(new OptionButtonListener());
        extruderSizeView.setOnClickListener(new InputFieldListener());
        baudRateButton.setOnClickListener(new OptionButtonListener());
        usbConnectButton.setOnClickListener(new OptionButtonListener());
        alsoCloseButton.setOnClickListener(new OptionButtonListener());
        languageButton.setOnClickListener(new OptionButtonListener());
        // The adapter row height is the button height minus 10. The popup is created with the
        // button's width and height, and showOptionPopup later resets the width from the tapped
        // anchor.
        optionAdapter = new PopupListAdapter(options, getApplicationContext(),
                extruderNumButton.getHeight() - 10);
        optionPopup = new WifiPopupWindow(getApplicationContext(), extruderNumButton.getWidth(),
                extruderNumButton.getHeight());
        optionPopup.setPopAdapter(optionAdapter);
        optionPopup.setOnPopWindowListener(new WifiPopupWindow.PopItemListener() {

            @Override
            public void onPopItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getSelectedPosition returns the R.id of the button that opened the popup, which
                // showOptionPopup stored; position is the row index into options.
                switch (optionPopup.getSelectedPosition()) {
                    case R.id.extrude_num:
                        extruderNumButton.setNum(options.get(position));
                        break;
                    case R.id.bedraft:
                        bedFormButton.setNum(options.get(position));
                        break;
                    case R.id.buadrate:
                        // Baud rate and connection mode both mark optionChanged, so saving
                        // afterwards asks the service listener to reconnect with the new settings.
                        optionChanged = true;
                        baudRateButton.setNum(options.get(position));
                        break;
                    case R.id.usbconnect:
                        optionChanged = true;
                        usbConnectButton.setNum(options.get(position));
                        break;
                    case R.id.alsoclose:
                        alsoCloseButton.setNum(options.get(position));
                        break;
                    case R.id.language:
                        languageButton.setNum(options.get(position));
                        // Choosing a language opens the confirm dialog straight away. The confirm
                        // handler re-reads the button label rather than using this position.
                        showLanguageDialog(position);
                        break;

                    default:
                        break;
                }

                // The popup closes after any row is chosen, including rows for an id with no case.
                if (optionPopup.isShowing())
                    optionPopup.dismiss();
            }
        });
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);

        inputPopup = new KeyboardPopup2(getApplicationContext(), 440);
    }

    /**
     * Builds a confirm dialog sized from the display: half its width and 40% of its height, so a
     * 1280x800 display gives a 640x320 dialog. Cancel only dismisses it, leaving the new label on
     * the button and nothing stored.
     */
    private void showLanguageDialog(int position) {

        languageDialog = ToolUtils.createProgressDialog(SysConfig.this);
        languageDialog.setMessage(getResources().getString(R.string.changelanguage));
        languageDialog.setConfirmText(getResources().getString(R.string.dlgsubmit));
        languageDialog.setCancelText(getResources().getString(R.string.cancel));
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);

        int width = (int) (point.x * 0.5f);
        int height = (int) (point.y * 0.4f);
        languageDialog.setSize(width, height);
        languageDialog.setDialogActionListener(new LoadingDialog.DialogActionListener() {

            @Override
            public void onCancel() {
                languageDialog.dismiss();
            }

            @Override
            public void onConfirm() {
                // Maps the button label to the stored index in the same order fillOptions(6) lists
                // them: "中文" gives 0, "English" gives 1, and any other label keeps 0.
                int position = 0;
                if (readButtonText(languageButton).equals("中文")) {
                    position = 0;
                } else if (readButtonText(languageButton).equals("English")) {
                    position = 1;
                }

                // The file and key are both "language", the same pair that loadSettings reads, so
                // the stored index picks the language label and bed-form handling on the next
                // load.
                SharedPreferences preferences = getSharedPreferences("language", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("language", position);
                editor.apply();
                languageDialog.dismiss();
                // Starting from the application context rather than an activity requires
                // FLAG_ACTIVITY_NEW_TASK. The activity is launched before the process is killed.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);

                // restart the app so the new language takes effect
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        languageDialog.show();

    }

    /**
     * Loads the first stored record into config and the views. With an empty result nothing is
     * set, and the views keep their layout defaults.
     */
    private void loadSettings() {
        dao = new SysDao(getApplicationContext());

        List<SysBaseConfig> configList = dao.getConfig();

        if (configList.size() > 0) {
            config = configList.get(0);
            SharedPreferences preferences = getSharedPreferences("language", MODE_PRIVATE);
            int language = preferences.getInt("language", 0);

            // Normalises the stored bed form to the current localized label. "circle" or "圆形"
            // becomes R.string.cb and anything else becomes R.string.sb. Both language branches do
            // the same mapping, and other language values skip it.
            if (language == 0) {
                if (config.getBedform().equals("circle") || config.getBedform().equals("圆形")) {
                    config.setBedform(getResources().getString(R.string.cb));
                } else {
                    config.setBedform(getResources().getString(R.string.sb));
                }

            } else if (language == 1) {
                if (config.getBedform().equals("圆形") || config.getBedform().equals("circle")) {
                    config.setBedform(getResources().getString(R.string.cb));
                } else {
                    config.setBedform(getResources().getString(R.string.sb));
                }
            }

            // Numbers are shown through String.valueOf, so a float length of 200 appears as
            // "200.0", which readNumber parses back with Double.valueOf on save.
            lengthView.setText(String.valueOf(config.getLength()));
            widthView.setText(String.valueOf(config.getWidth()));
            heightView.setText(String.valueOf(config.getHeight()));
            extruderTempView.setText(String.valueOf(config.getHeadtemp()));
            bedTempView.setText(String.valueOf(config.getBedtemp()));
            extruderMinView.setText(String.valueOf(config.getExtrumin()));
            xySpeedView.setText(String.valueOf(config.getXyspeed()));
            zSpeedView.setText(String.valueOf(config.getZspeed()));
            extruderSpeedView.setText(String.valueOf(config.getExtruspeed()));
            xOffsetView.setText(String.valueOf(config.getXoffset()));
            yOffsetView.setText(String.valueOf(config.getYoffset()));

            serverInput.setText(config.getServeraddress());
            talkAddressInput.setText(config.getTalkaddress());

            hasBedCheckBox.setChecked(config.isHasbed());
            useCloudCheckBox.setChecked(config.isusecloud());
            posCenterCheckBox.setChecked(config.iscenter());

            extruderNumButton.setNum(String.valueOf(config.getPrinthead()));
            bedFormButton.setNum(String.valueOf(config.getBedform()));
            extruderSizeView.setText(String.valueOf(config.getExtrudesize()));
            baudRateButton.setNum(String.valueOf(config.getConnport()));
            // A stored language value other than 0 or 1 leaves the button label unchanged.
            if (language == 0) {
                languageButton.setNum("中文");
            } else if (language == 1) {
                languageButton.setNum("English");

            }

            // Booleans are shown as labels: USB or AUX, and the aclose or aopen strings.
            // saveSettings turns them back into booleans by comparing against the same labels.
            if (config.isUsbconnect()) {
                usbConnectButton.setNum("USB");
            } else {
                usbConnectButton.setNum("AUX");
            }

            if (config.isalsoclose()) {
                alsoCloseButton.setNum(getResources().getString(R.string.aclose));
            } else {
                alsoCloseButton.setNum(getResources().getString(R.string.aopen));
            }

        }

    }

    /**
     * Copies the views back into config. A numeric field is written only when readNumber does not
     * return -1, so an empty field keeps its previous value, and a field holding exactly -1 is
     * skipped the same way. The int setters truncate, so "60.7" stores 60.
     */
    private void saveSettings() {
        if (readNumber(lengthView) != -1) {
            config.setLength((float) readNumber(lengthView));
        }
        if (readNumber(widthView) != -1) {
            config.setWidth((float) readNumber(widthView));
        }
        if (readNumber(heightView) != -1) {
            config.setHeight((float) readNumber(heightView));
        }
        if (readNumber(extruderTempView) != -1) {
            config.setHeadtemp((int) readNumber(extruderTempView));
        }
        if (readNumber(bedTempView) != -1) {
            config.setBedtemp((int) readNumber(bedTempView));
        }
        if (readNumber(extruderSizeView) != -1) {
            config.setExtrudesize(readNumber(extruderSizeView));
        }
        if (readNumber(extruderMinView) != -1) {
            config.setExtrumin((int) readNumber(extruderMinView));
        }
        if (readNumber(xOffsetView) != -1) {
            config.setXoffset(readNumber(xOffsetView));
        }
        if (readNumber(yOffsetView) != -1) {
            config.setYoffset(readNumber(yOffsetView));
        }

        if (readNumber(xySpeedView) != -1) {
            config.setXyspeed((int) readNumber(xySpeedView));
        }
        if (readNumber(zSpeedView) != -1) {
            config.setZspeed((int) readNumber(zSpeedView));
        }
        if (readNumber(extruderSpeedView) != -1) {
            config.setExtruspeed((int) readNumber(extruderSpeedView));
        }
        // The option labels are parsed as integers. Their values come from the fillOptions lists
        // ("1"/"2" and the baud rates) or from the stored record.
        if (readButtonInt(extruderNumButton) != -1) {
            config.setPrinthead(readButtonInt(extruderNumButton));
        }
        if (readButtonInt(baudRateButton) != -1) {
            config.setConnport(readButtonInt(baudRateButton));
        }
        // The bed form is stored as the displayed localized label, which loadSettings maps back to
        // cb or sb on the next load.
        if (readButtonText(bedFormButton) != null) {
            config.setBedform(readButtonText(bedFormButton));
        }

        // Only the exact label "USB" gives true; every other label stores false.
        if (readButtonText(usbConnectButton).equals("USB")) {
            config.setUsbconnect(true);
        } else {
            config.setUsbconnect(false);
        }

        // Compared against the current resource string, so the label must have been produced under
        // the same locale as this comparison.
        if (readButtonText(alsoCloseButton).equals(getResources().getString(R.string.aclose))) {
            config.setIsalsoclose(true);
        } else {
            config.setIsalsoclose(false);
        }

        // One address feeds both the image base URL and the server URL in AppConfig, as well as
        // the stored record.
        String serverAddress = serverInput.getText().toString();
        AppConfig.getInstance().imageBaseUrl = serverAddress;
        AppConfig.getInstance().serverUrl = serverAddress;
        config.setServeraddress(serverAddress);

        String talkAddress = talkAddressInput.getText().toString();
        AppConfig.getInstance().serverHost = talkAddress;
        config.setTalkaddress(talkAddress);

        // The cloud check box sets both AppConfig.autoSave and the record's isusecloud flag.
        AppConfig.getInstance().autoSave = useCloudCheckBox.isChecked();

        config.setIsusecloud(useCloudCheckBox.isChecked());
        config.setIscenter(posCenterCheckBox.isChecked());
        config.setHasbed(hasBedCheckBox.isChecked());

        // The record is written first, then the same object is published as AppConfig.sysConfig,
        // and the field is cleared, leaving AppConfig as the only holder here.
        dao.UpdateMKS(config);
        AppConfig.getInstance().sysConfig = config;
        // Reconnect happens only if a baud rate or connection mode was picked on this screen and a
        // service listener is registered.
        if (optionChanged && AppConfig.getInstance().serviceListener != null)
            AppConfig.getInstance().serviceListener.reconnect();
        config = null;
    }

    /**
     * Returns -1 for empty text and otherwise parses with Double.valueOf, so "235" gives 235.0;
     * non-numeric text makes Double.valueOf throw NumberFormatException.
     */
    private double readNumber(TextView v) {
        return v.getText().toString() != "" && v.getText().toString().length() > 0 ? Double
                .valueOf(v.getText().toString()) : -1;
    }

    /**
     * Parses the button label with Integer.valueOf, so "115200" gives 115200.
     */
    private int readButtonInt(SelectedButton v) {

        return Integer.valueOf(v.getNum());
    }

    private String readButtonText(SelectedButton v) {

        return v.getNum().toString();
    }


    /**
     * Refills the shared options list for one button, using the codes chosen in
     * OptionButtonListener. Clearing first removes the previous button's entries, and a code with
     * no case leaves the list empty. For code 6 the order matches the stored language index.
     */
    private void fillOptions(int type) {
        options.clear();
        switch (type) {
            case 0:
                options.add("1");
                options.add("2");
                break;
            case 1:
                options.add(getResources().getString(R.string.cb));
                options.add(getResources().getString(R.string.sb));
                break;
            case 3:
                options.add("2400");
                options.add("9600");
                options.add("19200");
                options.add("38400");
                options.add("57600");
                options.add("115200");
                options.add("250000");
                break;
            case 4:
                options.add("USB");
                options.add("AUX");
                break;
            case 5:
                options.add(getResources().getString(R.string.aclose));
                options.add(getResources().getString(R.string.aopen));
                break;
            case 6:
                options.add("中文");
                options.add("English");
                break;

            default:
                break;
        }
    }


    /**
     * Hands the tapped field to the keyboard popup as its text target and shows the popup directly
     * below that field.
     */
    private void showInputPopup(TextView anchor) {
        inputPopup.setTextTarget(anchor);
        int[] l = new int[2];
        anchor.getLocationInWindow(l);
        inputPopup.showAsDropDown(anchor, 0, 0);
    }

    @SuppressLint("NewApi")
    private void showOptionPopup(View anchor) {
        // The popup is 10 px narrower than the anchor and shifted 5 px right, so it sits centred
        // under it: a 200 px button gives a 190 px list starting 5 px in.
        optionPopup.setWidth(anchor.getWidth() - 10);
        int[] l = new int[2];
        anchor.getLocationInWindow(l);
        int offsetx = 5;
        int offsety = 0;
        // Stores the anchor id so onPopItemClick knows which button to update. An id with no case
        // shows no popup.
        switch (anchor.getId()) {
            case R.id.extrude_num:
                optionPopup.setSelectedPosition(R.id.extrude_num);
                optionPopup.showAsDropDown(anchor, offsetx, offsety);
                break;
            case R.id.bedraft:
                optionPopup.setSelectedPosition(R.id.bedraft);
                optionPopup.showAsDropDown(anchor, offsetx, offsety);
                break;
            case R.id.buadrate:
                optionPopup.setSelectedPosition(R.id.buadrate);
                optionPopup.showAsDropDown(anchor, offsetx, offsety);
                break;
            case R.id.usbconnect:
                optionPopup.setSelectedPosition(R.id.usbconnect);
                optionPopup.showAsDropDown(anchor, offsetx, offsety);
                break;
            case R.id.alsoclose:
                optionPopup.setSelectedPosition(R.id.alsoclose);
                optionPopup.showAsDropDown(anchor, offsetx, offsety);
                break;
            case R.id.language:
                optionPopup.setSelectedPosition(R.id.language);
                optionPopup.showAsDropDown(anchor, offsetx, offsety);
                break;

            default:
                break;
        }
    }

    public class InputFieldListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dismissing first lets a tap on another field move the keyboard to that field instead
            // of leaving it under the old one.
            inputPopup.dismiss();
            showInputPopup((TextView) v);
        }

    }

    public class OptionButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each button id maps to a fillOptions code. The adapter is then notified because the
            // list was changed in place, and only after that is the popup shown.
            switch (v.getId()) {
                case R.id.extrude_num:
                    fillOptions(0);
                    break;
                case R.id.bedraft:
                    fillOptions(1);
                    break;
                case R.id.buadrate:
                    fillOptions(3);
                    break;
                case R.id.usbconnect:
                    fillOptions(4);
                    break;
                case R.id.alsoclose:
                    fillOptions(5);
                    break;
                case R.id.language:
                    fillOptions(6);
                    break;
                default:
                    break;
            }

            if (optionAdapter != null)
                optionAdapter.notifyDataSetChanged();

            showOptionPopup(v);

        }

    }

    public class SaveOrCancelListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.e("qaq", "qaq");
            // Save writes and publishes the settings, asks the service listener to reset its
            // printer profile, and closes the screen. Cancel closes without writing, although a
            // confirmed language change was already stored when it was confirmed.
            switch (v.getId()) {
                case R.id.save:
                    saveSettings();
                    if (AppConfig.getInstance().serviceListener != null)
                        AppConfig.getInstance().serviceListener.resetPrinterProfile();
                    finish();

                    break;
                case R.id.nosave:
                    Log.e("nosave", "nosave");
                    finish();
                    break;
            }
        }

    }

}
