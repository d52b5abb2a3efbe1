/*
 * Shows the basic slicing settings from the shared AppConfig SliceData. Numeric text fields are
 * edited through a KeyboardPopup2, two option buttons choose support type and platform adhesion
 * from a WifiPopupWindow list, and a checkbox holds retraction. The option buttons display
 * localized labels: refreshViews maps the stored codes ("none", "buildplate", "everywhere",
 * "brim", "raft") to labels, and saveSettings maps them back. Both buttons share optionValues;
 * loadOptions refills it before each popup. The popup stores the tapped button's id as its
 * selected position, so the item callback knows which button to update.
 */
package com.example.printing;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.example.protest.R;
import com.selnero.customui.SelectedButton;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.PopupListAdapter;
import com.evbenor.entity.SliceData;

import java.util.ArrayList;
import java.util.List;

public class BaseSliceFragment extends Fragment {
    public static String TAG = "BaseSliceFragment";
    /**
     * 每个切片的高度mm
     */
    private TextView layerHeightView;
    /**
     * 模型壳的厚度mm
     */
    private TextView wallThicknessView;
    /**
     * 模型顶部和底部固定层厚度
     */
    private TextView solidLayerThicknessView;

    /**
     * 填充密度
     */
    private TextView fillDensityView;

    /**
     * support结构类型按钮
     */
    private SelectedButton supportTypeButton;

    /**
     * 打印速度
     */
    private TextView printSpeedView;

    /**
     * 打印温度
     */
    private TextView printTemperatureView;
    /**
     * 热床温度
     */
    private TextView printBedTemperatureView;
    /**
     * 耗材直径
     */
    private TextView filamentDiameterView;
    /**
     * 挤出比例
     */
    private TextView filamentFlowView;
    /**
     * 平台附着类型按钮
     */
    private SelectedButton platformAdhesionButton;
    /**
     * 缩回使能
     */
    private CheckBox retractionCheckBox;


    /**
     * 选项弹窗
     */
    private WifiPopupWindow optionPopup;
    /**
     * 选项适配器
     */
    private PopupListAdapter optionAdapter;
    /**
     * One keyboard popup serves every text field and is retargeted on each tap.
     */
    private KeyboardPopup2 keyboardPopup;

    /**
     * Read from AppConfig at construction and again in each refreshViews; saveSettings mutates
     * this object and stores it back.
     */
    private SliceData sliceData = AppConfig.getInstance().sliceData;
    /**
     * The adapter is built from this list. loadOptions clears and refills the list in place
     * instead of replacing it.
     */
    private List<String> optionValues = new ArrayList<>();




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frame_slicebase, null);
        // Views must be bound before refreshViews writes values into them.
        bindViews(rootView);
        refreshViews();
        return rootView;
    }

    /**
     * 绑定
     * @param rootView
     */
    private void bindViews(View rootView) {
        layerHeightView = (TextView) rootView.findViewById(R.id.layer_height);
        wallThicknessView = (TextView) rootView.findViewById(R.id.wall_thickness);
        solidLayerThicknessView = (TextView) rootView.findViewById(R.id.solid_layer_thickness);
        fillDensityView = (TextView) rootView.findViewById(R.id.fill_density);
        printSpeedView = (TextView) rootView.findViewById(R.id.print_speed);
        printTemperatureView = (TextView) rootView.findViewById(R.id.print_temperature);
        printBedTemperatureView = (TextView) rootView.findViewById(R.id.print_bed_temperature);
        filamentDiameterView = (TextView) rootView.findViewById(R.id.filament_diameter);
        filamentFlowView = (TextView) rootView.findViewById(R.id.filament_flow);
        supportTypeButton = (SelectedButton) rootView.findViewById(R.id.support_type);
        platformAdhesionButton = (SelectedButton) rootView.findViewById(R.id.platform_adhesion);
        retractionCheckBox = (CheckBox) rootView.findViewById(R.id.retraction_enable);

        layerHeightView.setOnClickListener(new BaseClickListener());
        wallThicknessView.setOnClickListener(new BaseClickListener());
        solidLayerThicknessView.setOnClickListener(new BaseClickListener());
        fillDensityView.setOnClickListener(new BaseClickListener());
        printSpeedView.setOnClickListener(new BaseClickListener());
        printTemperatureView.setOnClickListener(new BaseClickListener());
        printBedTemperatureView.setOnClickListener(new BaseClickListener());
        filamentDiameterView.setOnClickListener(new BaseClickListener());
        filamentFlowView.setOnClickListener(new BaseClickListener());
        supportTypeButton.setOnClickListener(new BaseClickListener());
        platformAdhesionButton.setOnClickListener(new BaseClickListener());
        retractionCheckBox.setOnClickListener(new BaseClickListener());

        optionAdapter = new PopupListAdapter(optionValues, getActivity(), supportTypeButton.getHeight() - 10);
        // Whatever width is given here, showOptionPopup resets it from the tapped button each time
        // the popup opens.
        optionPopup = new WifiPopupWindow(getActivity(), supportTypeButton.getWidth(),supportTypeButton.getHeight());
        optionPopup.setPopAdapter(optionAdapter);
        optionPopup.setOnPopWindowListener(new WifiPopupWindow.PopItemListener() {
            @Override
            public void onPopItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selected position holds the view id set in showOptionPopup, not a list
                // index, so it is matched against button ids. position indexes optionValues as it
                // was loaded for that button.
                switch (optionPopup.getSelectedPosition()) {
                    case R.id.support_type:
                        supportTypeButton.setNum(optionValues.get(position));
                        break;
                    case R.id.platform_adhesion:
                        platformAdhesionButton.setNum(optionValues.get(position));
                        break;
                }
                // The popup is closed after any pick, but only if it is still showing.
                if (optionPopup.isShowing()) {
                    optionPopup.dismiss();
                }
            }
        });
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        keyboardPopup=new KeyboardPopup2(getActivity(), 440);
    }

    /**
     * 选项点击事件
     */
    private void showOptionPopup(View view) {
        // Fills optionValues for the tapped button (0 = support types, 1 = adhesion types) before
        // the adapter is notified. An unlisted id leaves the previous list unchanged.
        switch (view.getId()) {
            case R.id.support_type:
                loadOptions(0);
                break;
            case R.id.platform_adhesion:
                loadOptions(1);
                break;
        }
        if (optionAdapter != null) {
            optionAdapter.notifyDataSetChanged();
        }
        // The popup is 10 px narrower than the button and shifted 5 px right, leaving 5 px on each
        // side. For example, a 200 px button gets a 190 px popup starting at x+5.
        optionPopup.setWidth(view.getWidth() - 10);
        // Records which button opened the popup so onPopItemClick can route the choice.
        optionPopup.setSelectedPosition(view.getId());
        optionPopup.showAsDropDown(view,5,0);
    }

    /**
     * Labels here must be the same resource strings the label-to-code helpers compare against.
     * Index 0 is the shared "nope" label for both types, and any other type leaves the list empty.
     */
    private void loadOptions(int type) {
        optionValues.clear();
        switch (type){
            case 0:
                optionValues.add(getResources().getString(R.string.nope));
                optionValues.add(getResources().getString(R.string.osupport));
                optionValues.add(getResources().getString(R.string.asupport));
                break;
            case 1:
                optionValues.add(getResources().getString(R.string.nope));
                optionValues.add(getResources().getString(R.string.brim));
                optionValues.add(getResources().getString(R.string.raft));
                break;
        }
    }

    /**
     * Points the shared popup at the tapped field and shows it directly below, with no offset.
     */
    private void showKeyboard(TextView textView) {
        keyboardPopup.setTextTarget(textView);
        int[] location = new int[2];
        textView.getLocationInWindow(location);
        keyboardPopup.showAsDropDown(textView,0,0);
    }

    /**
     * Needs bindViews first. The value-to-label helpers call equals on the stored codes, so a null
     * support or adhesion value throws NullPointerException. An unknown code shows an empty label.
     */
    public void refreshViews() {
        sliceData = AppConfig.getInstance().sliceData;
        layerHeightView.setText(String.valueOf(sliceData.getLayer_height()));
        wallThicknessView.setText(String.valueOf(sliceData.getWall_thickness()));
        solidLayerThicknessView.setText(String.valueOf(sliceData.getSolid_layer_thickness()));
        fillDensityView.setText(String.valueOf(sliceData.getFill_density()));
        printSpeedView.setText(String.valueOf(sliceData.getPrint_speed()));
        printTemperatureView.setText(String.valueOf(sliceData.getPrint_temperature()));
        printBedTemperatureView.setText(String.valueOf(sliceData.getPrint_bed_temperature()));
        filamentDiameterView.setText(String.valueOf(sliceData.getFilament_diameter()));
        filamentFlowView.setText(String.valueOf(sliceData.getFilament_flow()));
        supportTypeButton.setNum(supportValueToLabel(sliceData.getSupport()));
        platformAdhesionButton.setNum(adhesionValueToLabel(sliceData.getPlatform_adhesion()));
        retractionCheckBox.setChecked(sliceData.isRetraction_enable());
    }

    /** 表单保存 */
    public void saveSettings () {
        // The save is refused with a toast if layer height, print speed or filament diameter is
        // non-empty and zero. Layer height goes through parseDouble, so "0.05" passes. Print speed
        // goes through parseInt, so "0.4" rounds to 0 and is refused.
        if (!isEmpty(layerHeightView) && parseDouble(layerHeightView) == 0 || !isEmpty(printSpeedView) && parseInt(printSpeedView) == 0
                || !isEmpty(filamentDiameterView) && parseDouble(filamentDiameterView) == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.dataerr), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty field keeps its earlier value. Solid layer thickness, fill density, print
        // speed, bed temperature and flow are rounded to int, so "12.6" becomes 13.
        if (!isEmpty(layerHeightView)) sliceData.setLayer_height(parseDouble(layerHeightView));
        if (!isEmpty(wallThicknessView)) sliceData.setWall_thickness(parseDouble(wallThicknessView));
        if (!isEmpty(solidLayerThicknessView)) sliceData.setSolid_layer_thickness(parseInt(solidLayerThicknessView));
        if (!isEmpty(fillDensityView)) sliceData.setFill_density(parseInt(fillDensityView));
        if (!isEmpty(printSpeedView)) sliceData.setPrint_speed(parseInt(printSpeedView));
        if (!isEmpty(printTemperatureView)) sliceData.setPrint_temperature(parseDouble(printTemperatureView));
        if (!isEmpty(printBedTemperatureView)) sliceData.setPrint_bed_temperature(parseInt(printBedTemperatureView));
        if (!isEmpty(filamentDiameterView)) sliceData.setFilament_diameter(parseDouble(filamentDiameterView));
        if (!isEmpty(filamentFlowView)) sliceData.setFilament_flow(parseInt(filamentFlowView));
        // Both option codes are always written. A label that matches none of the three strings
        // saves as "", which includes the empty label shown for an unknown stored code.
        sliceData.setSupport(supportLabelToValue(supportTypeButton.getNum()));
        sliceData.setPlatform_adhesion(adhesionLabelToValue(platformAdhesionButton.getNum()));
        sliceData.setRetraction_enable(retractionCheckBox.isChecked());
        // Stores the edited object in AppConfig, replacing any SliceData put there since the last
        // refresh.
        AppConfig.getInstance().sliceData=sliceData;
    }

    /**
     * Only the exact empty string counts; whitespace-only text goes on to the parsers.
     */
    private boolean isEmpty(TextView textView) {
        return textView.getText().toString().equals("");
    }
    /**
     * Double.valueOf throws NumberFormatException on empty or non-numeric text, so callers test
     * isEmpty before parsing.
     */
    private double parseDouble(TextView textView) {
        String text = textView.getText().toString();
        if (text.indexOf(".") == text.length()) {
            text = text.substring(0, text.length() - 1);
        }
        return Double.valueOf(text);
    }
    /**
     * Rounds half up through Math.round before narrowing to int: "2.5" gives 3 and "-2.5" gives
     * -2.
     */
    private int parseInt(TextView textView) {
        String text = textView.getText().toString();
        if (text.indexOf(".") == text.length()) {
            text = text.substring(0, text.length() - 1);
        }
        return (int)Math.round(Double.valueOf(text));
    }


    /**
     * Uses separate ifs; since the three codes differ, at most one matches. Any other code returns
     * "".
     */
    private String supportValueToLabel(String value) {
        String label = "";
        if (value.equals("none")) {
            label = getResources().getString(R.string.nope);
        }
        if (value.equals("buildplate")) {
            label = getResources().getString(R.string.osupport);
        }
        if (value.equals("everywhere")) {
            label = getResources().getString(R.string.asupport);
        }
        return label;
    }
    /**
     * Compares against the current locale's strings, so the label must come from the same
     * resources used in loadOptions. An unmatched label yields "".
     */
    private String supportLabelToValue(String label) {
        String value = "";
        if (label.equals(getResources().getString(R.string.nope))) {
            value = "none";
        }
        if (label.equals(getResources().getString(R.string.osupport))) {
            value = "buildplate";
        }
        if (label.equals(getResources().getString(R.string.asupport))) {
            value = "everywhere";
        }
        return value;
    }
    /**
     * Same pattern as the support mapping, using the adhesion codes "none", "brim" and "raft"; any
     * other code returns "".
     */
    private String adhesionValueToLabel(String value) {
        String label = "";
        if (value.equals("none")) {
            label = getResources().getString(R.string.nope);
        }
        if (value.equals("brim")) {
            label = getResources().getString(R.string.brim);
        }
        if (value.equals("raft")) {
            label = getResources().getString(R.string.raft);
        }
        return label;
    }
    /**
     * Inverse of adhesionValueToLabel; a label outside the three adhesion strings yields "".
     */
    private String adhesionLabelToValue(String label) {
        String value = "";
        if (label.equals(getResources().getString(R.string.nope))) {
            value = "none";
        }
        if (label.equals(getResources().getString(R.string.brim))) {
            value = "brim";
        }
        if (label.equals(getResources().getString(R.string.raft))) {
            value = "raft";
        }
        return value;
    }
    /**
     * Text fields open the keyboard and the two option buttons open the list popup. The retraction
     * checkbox only logs its state, since the checkbox has already toggled itself before the click
     * reaches this listener. Its value is read in saveSettings.
     */
    public class BaseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layer_height:
                    showKeyboard((TextView) view);
                    break;
                case R.id.wall_thickness:
                    showKeyboard((TextView) view);
                    break;
                case R.id.fill_density:
                    showKeyboard((TextView) view);
                    break;
                case R.id.support_type:
                    showOptionPopup(view);
                    break;
                case R.id.print_speed:
                    showKeyboard((TextView) view);
                    break;
                case R.id.print_temperature:
                    showKeyboard((TextView) view);
                    break;
                case R.id.print_bed_temperature:
                    showKeyboard((TextView) view);
                    break;
                case R.id.solid_layer_thickness:
                    showKeyboard((TextView) view);
                    break;
                case R.id.retraction_enable:
                    Log.e("",retractionCheckBox.isChecked()+"");
                    break;
                case R.id.platform_adhesion:
                    showOptionPopup(view);
                    break;
                case R.id.filament_diameter:
                    showKeyboard((TextView) view);
                    break;
                case R.id.filament_flow:
                    showKeyboard((TextView) view);
                    break;
            }
        }
    }

}
