/*
 * Shows the advanced slicing parameters from the shared AppConfig SliceData as tappable text
 * fields plus a fan checkbox. onCreateView inflates the layout, binds the views and their
 * listeners, then refreshViews copies the current values into the fields. Tapping a field points
 * one shared KeyboardPopup2 at it, so typed input lands in that view. saveSettings validates the
 * text, parses it back into the same SliceData object and stores that object in AppConfig.
 */
package com.example.printing;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;
import com.evbenor.entity.SliceData;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSliceFragment extends Fragment {
    public static String TAG = "AdvancedSliceFragment";

    /**
     * 收缩速度
     */
    private TextView retractionSpeedView;
    /**
     * 收缩量
     */
    private TextView retractionAmountView;
    /**
     * 底部厚度
     */
    private TextView bottomThicknessView;
    /**
     * 第一层宽度系数
     */
    private TextView firstLayerWidthFactorView;
    /**
     * 对象沉降
     */
    private TextView objectSinkView;
    /**
     * 重叠隔层
     */
    private TextView overlapDualView;
    /**
     * 行进速度
     */
    private TextView travelSpeedView;

    /**
     * 底部层速度
     */
    private TextView bottomLayerSpeedView;
    /**
     * 填充速度
     */
    private TextView infillSpeedView;
    /**
     * 外壳速度
     */
    private TextView outerShellSpeedView;
    /**
     * 内壳速度
     */
    private TextView innerShellSpeedView;

    /**
     * 缩回跳跃
     */
    private TextView retractionHopView;
    /**
     * 冷却最小层时间
     */
    private TextView coolMinLayerTimeView;
    /**
     * 风扇使能
     */
    private CheckBox fanCheckBox;


    /**
     * One popup serves every field; showKeyboard retargets it before each display.
     */
    private KeyboardPopup2 keyboardPopup;

    /**
     * Taken from AppConfig when the fragment object is built and re-read in refreshViews, so
     * saveSettings edits the object AppConfig held at the last refresh.
     */
    private SliceData sliceData = AppConfig.getInstance().sliceData;
    private List<String>valueList=new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frame_sliceadvanced, null);
        // bindViews must run first, because refreshViews writes into the fields it looks up.
        bindViews(rootView);
        refreshViews();
        return rootView;
    }

    /**
     * Gives each text field its own AdvancedClickListener. The fan checkbox gets no listener, so
     * its state is read only when saving.
     */
    private void bindViews(View rootView) {
        retractionSpeedView = (TextView) rootView.findViewById(R.id.retraction_speed);
        retractionAmountView = (TextView) rootView.findViewById(R.id.retraction_amount);
        bottomThicknessView = (TextView) rootView.findViewById(R.id.bottom_thickness);
        firstLayerWidthFactorView = (TextView) rootView.findViewById(R.id.first_layer_width_factor);
        objectSinkView = (TextView) rootView.findViewById(R.id.object_sink);
        overlapDualView = (TextView) rootView.findViewById(R.id.overlap_dual);
        travelSpeedView = (TextView) rootView.findViewById(R.id.travel_speed);

        bottomLayerSpeedView = (TextView) rootView.findViewById(R.id.bottom_layer_speed);
        infillSpeedView = (TextView) rootView.findViewById(R.id.infill_speed);
        outerShellSpeedView = (TextView) rootView.findViewById(R.id.outer_shell_speed);
        innerShellSpeedView = (TextView) rootView.findViewById(R.id.inner_shell_speed);

        retractionHopView = (TextView) rootView.findViewById(R.id.retraction_hop);
        coolMinLayerTimeView = (TextView) rootView.findViewById(R.id.cool_min_layer_time);

        fanCheckBox = (CheckBox) rootView.findViewById(R.id.fan_enabled);

        retractionSpeedView.setOnClickListener(new AdvancedClickListener());
        retractionAmountView.setOnClickListener(new AdvancedClickListener());
        bottomThicknessView.setOnClickListener(new AdvancedClickListener());
        firstLayerWidthFactorView.setOnClickListener(new AdvancedClickListener());
        objectSinkView.setOnClickListener(new AdvancedClickListener());
        overlapDualView.setOnClickListener(new AdvancedClickListener());
        travelSpeedView.setOnClickListener(new AdvancedClickListener());

        bottomLayerSpeedView.setOnClickListener(new AdvancedClickListener());
        infillSpeedView.setOnClickListener(new AdvancedClickListener());
        outerShellSpeedView.setOnClickListener(new AdvancedClickListener());
        innerShellSpeedView.setOnClickListener(new AdvancedClickListener());

        retractionHopView.setOnClickListener(new AdvancedClickListener());
        coolMinLayerTimeView.setOnClickListener(new AdvancedClickListener());



        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        keyboardPopup=new KeyboardPopup2(getActivity(), 440);

    }

    /**
     * Writes each value with String.valueOf, so a double shows as e.g. "4.5" and an int as "40".
     * It must be called only after bindViews has filled the fields.
     */
    public void refreshViews() {
        sliceData = AppConfig.getInstance().sliceData;
        retractionSpeedView.setText(String.valueOf((sliceData.getRetraction_speed())));
        retractionAmountView.setText(String.valueOf(sliceData.getRetraction_amount()));
        bottomThicknessView.setText(String.valueOf(sliceData.getBottom_thickness()));
        firstLayerWidthFactorView.setText(String.valueOf(sliceData.getFirst_layer_width_factor()));
        objectSinkView.setText(String.valueOf( sliceData.getObject_sink()));
        overlapDualView.setText(String.valueOf(sliceData.getOverlap_dual()));
        travelSpeedView.setText(String.valueOf(sliceData.getTravel_speed()));

        bottomLayerSpeedView.setText(String.valueOf(sliceData.getBottom_layer_speed()));
        infillSpeedView.setText(String.valueOf(sliceData.getInfill_speed()));
        outerShellSpeedView.setText(String.valueOf(sliceData.getOuter_shell_speed()));
        innerShellSpeedView.setText(String.valueOf(sliceData.getInner_shell_speed()));

        retractionHopView.setText(String.valueOf(sliceData.getRetraction_hop()));
        coolMinLayerTimeView.setText(String.valueOf(sliceData.getCool_min_layer_time()));

        fanCheckBox.setChecked(sliceData.isFan_enabled());
    }


    /**
     * The whole save is rejected with a toast if any of retraction speed, first-layer width
     * factor, travel speed or bottom layer speed is non-empty and rounds to 0. For example, "0.4"
     * rounds to 0 and is rejected, while "0.5" rounds to 1 and passes.
     */
    public void saveSettings () {
        if (!isEmpty(retractionSpeedView) && parseInt(retractionSpeedView) == 0
                || !isEmpty(firstLayerWidthFactorView) && parseInt(firstLayerWidthFactorView) == 0
                || !isEmpty(travelSpeedView) && parseInt(travelSpeedView) == 0
                || !isEmpty(bottomLayerSpeedView) && parseInt(bottomLayerSpeedView) == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.dataerr), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty field keeps its previous value in sliceData. Int fields are rounded, so "12.6"
        // is stored as 13. Text that Double.valueOf cannot parse throws NumberFormatException, and
        // any setters that already ran stay applied.
        if (!isEmpty(retractionSpeedView)) sliceData.setRetraction_speed(parseInt(retractionSpeedView));
        if (!isEmpty(retractionAmountView)) sliceData.setRetraction_amount(parseDouble(retractionAmountView));
        if (!isEmpty(bottomThicknessView)) sliceData.setBottom_thickness(parseDouble(bottomThicknessView));
        if (!isEmpty(firstLayerWidthFactorView)) sliceData.setFirst_layer_width_factor(parseInt(firstLayerWidthFactorView));
        if (!isEmpty(objectSinkView)) sliceData.setObject_sink(parseInt(objectSinkView));
        if (!isEmpty(overlapDualView)) sliceData.setOverlap_dual(parseDouble(overlapDualView));
        if (!isEmpty(travelSpeedView)) sliceData.setTravel_speed(parseInt(travelSpeedView));

        if (!isEmpty(bottomLayerSpeedView)) sliceData.setBottom_layer_speed(parseInt(bottomLayerSpeedView));
        if (!isEmpty(infillSpeedView)) sliceData.setInfill_speed(parseDouble(infillSpeedView));
        if (!isEmpty(outerShellSpeedView)) sliceData.setOuter_shell_speed(parseDouble(outerShellSpeedView));
        if (!isEmpty(innerShellSpeedView)) sliceData.setInner_shell_speed(parseDouble(innerShellSpeedView));

        if (!isEmpty(retractionHopView)) sliceData.setRetraction_hop(parseDouble(retractionHopView));
        if (!isEmpty(coolMinLayerTimeView)) sliceData.setCool_min_layer_time(parseInt(coolMinLayerTimeView));

        // The fan flag is always written, unlike text fields, which are skipped when empty.
        sliceData.setFan_enabled(fanCheckBox.isChecked());
        // Puts the fragment's object into AppConfig, replacing any SliceData placed there since
        // the last refreshViews.
        AppConfig.getInstance().sliceData=sliceData;
    }
    /**
     * Only the exact empty string counts as empty; whitespace-only text still reaches the parsers.
     */
    private boolean isEmpty(TextView textView) {
        return textView.getText().toString().equals("");
    }
    /**
     * Parses with Double.valueOf, which throws NumberFormatException on empty text; callers check
     * isEmpty first for that reason.
     */
    private double parseDouble(TextView textView) {
        String text = textView.getText().toString();
        if (text.indexOf(".") == text.length() && !text.equals("")) {
            text = text.substring(0, text.length() - 1);
        }
        return Double.valueOf(text);
    }
    /**
     * Parses as a double, rounds half up with Math.round and narrows to int: "2.5" gives 3 and
     * "-2.5" gives -2.
     */
    private int parseInt(TextView textView) {
        String text = textView.getText().toString();
        if (text.indexOf(".") == text.length() && !text.equals("")) {
            text = text.substring(0, text.length() - 1);
        }
        return (int)Math.round(Double.valueOf(text));
    }
    /**
     * 弹出键盘
     */
    private void showKeyboard(TextView textView) {
        // Retargets the shared popup to the tapped field, then drops it directly below the field
        // with no offset.
        keyboardPopup.setTextTarget(textView);
        int[] location = new int[2];
        textView.getLocationInWindow(location);
        keyboardPopup.showAsDropDown(textView,0,0);
    }

    /**
     * Each listed id does the same thing, opening the keyboard for the tapped TextView; any other
     * id is ignored.
     */
    public class AdvancedClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.retraction_speed:
                    showKeyboard((TextView) view);
                    break;
                case R.id.retraction_amount:
                    showKeyboard((TextView) view);
                    break;
                case R.id.bottom_thickness:
                    showKeyboard((TextView) view);
                    break;
                case R.id.first_layer_width_factor:
                    showKeyboard((TextView) view);
                    break;
                case R.id.object_sink:
                    showKeyboard((TextView) view);
                    break;
                case R.id.overlap_dual:
                    showKeyboard((TextView) view);
                    break;
                case R.id.travel_speed:
                    showKeyboard((TextView) view);
                    break;


                case R.id.infill_speed:
                    showKeyboard((TextView) view);
                    break;
                case R.id.bottom_layer_speed:
                    showKeyboard((TextView) view);
                    break;
                case R.id.outer_shell_speed:
                    showKeyboard((TextView) view);
                    break;
                case R.id.inner_shell_speed:
                    showKeyboard((TextView) view);
                    break;

                case R.id.retraction_hop:
                    showKeyboard((TextView) view);
                    break;
                case R.id.cool_min_layer_time:
                    showKeyboard((TextView) view);
                    break;
            }
        }
    }
}
