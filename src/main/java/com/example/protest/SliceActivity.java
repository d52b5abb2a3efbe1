/*
 * Hosts the slicing-parameter screen. Three tab buttons switch among three settings fragments
 * inside one frame, each created when its tab is first opened, and three action rows save, leave
 * or reset. Saving asks every created fragment to store its settings, then copies the shared
 * AppConfig slice record into a SliceDataSend and checks key fields. If they pass, it uploads the
 * copy through the service listener when one is set, persists the record with SliceDao and closes.
 * Resetting writes default values into the same shared record, persists it and refreshes the open
 * fragments.
 */
package com.example.protest;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.socket.PrintApp;
import com.db.utils.SliceDao;
import com.example.printing.AdvancedSliceFragment;
import com.example.printing.BaseSliceFragment;
import com.example.printing.SliceRangeFragment;
import com.selnero.customui.MButton;
import com.makebase.adapter.AppConfig;
import com.evbenor.entity.SliceData;
import com.evbenor.entity.SliceDataSend;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * ClassName：SliceActivity <br>
 * Function： 切片参数设置.
 */
public class SliceActivity extends BaseFragmentActivity {

    /**
     * Set in initFragments before the first showFragment call; tab clicks rely on it being
     * non-null.
     */
    private FragmentManager fragmentManager;
    /**
     * Each fragment is created on first display and kept for the life of the activity; a null
     * field means that tab was never opened, which saveSlice and resetSlice use to skip it.
     * currentFragment is the one now shown, so the next switch can hide it.
     */
    private Fragment baseFragment, advancedFragment, currentFragment, rangeFragment;
    /**
     * Held only while showFragment builds one transaction and cleared after commit.
     */
    private FragmentTransaction fragmentTransaction;
    private MButton baseTab, advancedTab, rangeTab;
    private LinearLayout saveLayout, noSaveLayout, resetLayout;
    /**
     * Working reference to the shared AppConfig.getInstance().sliceData record; saveSlice and
     * resetSlice reload it each time and null it when done.
     */
    private SliceData sliceData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slice);
        // Registers this activity with the PrintApp singleton.
        PrintApp.getInstance().addActivity(this);
        initViews();
        // Runs after initViews so the manager and first fragment are set up once the views and
        // listeners exist.
        initFragments();
    }

    private void initViews() {
        baseTab = (MButton) findViewById(R.id.base);
        advancedTab = (MButton) findViewById(R.id.advanced);
        rangeTab = (MButton) findViewById(R.id.secode);
        saveLayout = (LinearLayout) findViewById(R.id.save);
        noSaveLayout = (LinearLayout) findViewById(R.id.nosave);
        resetLayout = (LinearLayout) findViewById(R.id.reset);
        // One SaveActionListener class serves all three action rows and dispatches on the clicked
        // view's id.
        noSaveLayout.setOnClickListener(new SaveActionListener());
        resetLayout.setOnClickListener(new SaveActionListener());
        saveLayout.setOnClickListener(new SaveActionListener());
        baseTab.setOnClickListener(new TabClickListener());
        advancedTab.setOnClickListener(new TabClickListener());
        // Marks the base tab selected to match showFragment(0), which initFragments runs next.
        baseTab.setSelected(true);
        rangeTab.setOnClickListener(new TabClickListener());
    }

    /**
     * Maps each tab id to a fragment index: base to 0, advanced to 1, the view with id secode to
     * 2; any other id only clears the tab selection.
     */
    public class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clears all three highlights first so, for a known id, exactly one tab ends up
            // selected.
            resetTabSelection();
            switch (v.getId()) {
            case R.id.base:
                showFragment(0);
                baseTab.setSelected(true);
                break;
            case R.id.advanced:
                showFragment(1);
                advancedTab.setSelected(true);
                break;
            case R.id.secode:
                showFragment(2);
                rangeTab.setSelected(true);
                break;
            default:
                break;
            }
        }
    }

    private void resetTabSelection() {
        baseTab.setSelected(false);
        advancedTab.setSelected(false);
        rangeTab.setSelected(false);
    }

    private void initFragments() {
        fragmentManager = getFragmentManager();
        showFragment(0);
    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     * 
     * @param index
     *            选中的fragement索引
     */
    private void showFragment(int index) {
        // A fresh transaction per call, since a FragmentTransaction can be committed only once.
        fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = null;
        String tag = "";
        switch (index) {
        case 0:
            if (baseFragment == null) {
                baseFragment = new BaseSliceFragment();
            }
            fragment = baseFragment;
            tag = BaseSliceFragment.TAG;
            break;
        case 1:
            if (advancedFragment == null) {
                advancedFragment = new AdvancedSliceFragment();
            }
            fragment = advancedFragment;
            tag = AdvancedSliceFragment.TAG;
            break;
        case 2:
            if (rangeFragment == null) {
                rangeFragment = new SliceRangeFragment();
            }
            fragment = rangeFragment;
            tag = SliceRangeFragment.fragmentTag;
            break;
        default:
            break;
        }
        // Adds the fragment only if the manager holds none with this tag, so revisiting a tab
        // reuses the added instance instead of stacking a duplicate in the sliceframe container.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentTransaction.add(R.id.sliceframe, fragment, tag);
        }
        fragmentTransaction.show(fragment);
        // Hides the previous fragment instead of removing it, so its views and entered values stay
        // alive; skipped when the same tab is tapped again, which would otherwise hide the
        // fragment just shown.
        if (currentFragment != null && currentFragment != fragment)
            fragmentTransaction.hide(currentFragment);
        fragmentTransaction.commit();
        // Recorded so the next call knows what to hide; for example, with base shown, index 1 adds
        // and shows advanced, hides base and makes advanced current.
        currentFragment = fragment;
        fragmentTransaction = null;
    }

    /**
     * save runs saveSlice, nosave closes without saving, and reset runs resetSlice and keeps the
     * screen open.
     */
    public class SaveActionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.save:
                saveSlice();
                break;
            case R.id.nosave:
                finish();
                break;
            case R.id.reset:
                resetSlice();
                break;
            default:
                break;
            }
        }
    }

    private void saveSlice() {
        // Only fragments that were opened are asked to save, and this happens before sliceData is
        // read below, so their saving is done first.
        if (baseFragment != null) {
            ((BaseSliceFragment) baseFragment).saveSettings();
        }
        if (advancedFragment != null) {
            ((AdvancedSliceFragment) advancedFragment).saveSettings();
        }
        if (rangeFragment != null) {
            ((SliceRangeFragment) rangeFragment).saveSliceData();
        }
        SliceDataSend sliceDataSend = new SliceDataSend();
        sliceData = AppConfig.getInstance().sliceData;
        // Collects the four per-nozzle values in a fixed order: index 0 is print_temperature, then
        // print_temperature1 to 3; the diameters list follows the same order.
        List<Double> temperatures = new ArrayList<Double>();
        temperatures.add(sliceData.getPrint_temperature());
        temperatures.add(sliceData.getPrint_temperature1());
        temperatures.add(sliceData.getPrint_temperature2());
        temperatures.add(sliceData.getPrint_temperature3());
        List<Double> diameters = new ArrayList<Double>();
        diameters.add(sliceData.getFilament_diameter());
        diameters.add(sliceData.getFilament_diameter1());
        diameters.add(sliceData.getFilament_diameter2());
        diameters.add(sliceData.getFilament_diameter3());
        // Every listed field must be non-zero, else nothing is sent or stored; only the first
        // filament diameter is checked. The reset defaults 0.12, 50, 1.75, 40, 100, 150 and 20 all
        // pass.
        if (sliceData.getLayer_height() != 0 && sliceData.getPrint_speed() != 0
                && sliceData.getFilament_diameter() != 0 && sliceData.getRetraction_speed() != 0
                && sliceData.getFirst_layer_width_factor() != 0
                && sliceData.getTravel_speed() != 0
                && sliceData.getBottom_layer_speed() != 0) {

            sliceDataSend.setLayer_height(sliceData.getLayer_height());
            sliceDataSend.setWall_thickness(sliceData.getWall_thickness());
            sliceDataSend.setSolid_layer_thickness(sliceData.getSolid_layer_thickness());
            sliceDataSend.setFill_density(sliceData.getFill_density());
            sliceDataSend.setPrint_speed(sliceData.getPrint_speed());
            sliceDataSend.setPrint_bed_temperature(sliceData.getPrint_bed_temperature());
            sliceDataSend.setRetraction_enable(sliceData.isRetraction_enable());
            sliceDataSend.setSupport(sliceData.getSupport());
            sliceDataSend.setPlatform_adhesion(sliceData.getPlatform_adhesion());
            sliceDataSend.setPrint_temperature(temperatures);
            sliceDataSend.setFilament_diameter(diameters);
            sliceDataSend.setFilament_flow(sliceData.getFilament_flow());
            sliceDataSend.setRetraction_speed(sliceData.getRetraction_speed());
            sliceDataSend.setRetraction_amount(sliceData.getRetraction_amount());
            sliceDataSend.setBottom_thickness(sliceData.getBottom_thickness());
            sliceDataSend.setFirst_layer_width_factor(sliceData.getFirst_layer_width_factor());
            sliceDataSend.setObject_sink(sliceData.getObject_sink());
            sliceDataSend.setOverlap_dual(sliceData.getOverlap_dual());
            sliceDataSend.setTravel_speed(sliceData.getTravel_speed());
            sliceDataSend.setBottom_layer_speed(sliceData.getBottom_layer_speed());
            sliceDataSend.setInfill_speed(sliceData.getInfill_speed());
            sliceDataSend.setOuter_shell_speed(sliceData.getOuter_shell_speed());
            sliceDataSend.setInner_shell_speed(sliceData.getInner_shell_speed());
            sliceDataSend.setRetraction_hop(sliceData.getRetraction_hop());
            sliceDataSend.setCool_min_layer_time(sliceData.getCool_min_layer_time());
            sliceDataSend.setFan_enabled(sliceData.isFan_enabled());
            sliceDataSend.setSkirt_line_count(sliceData.getSkirt_line_count());
            // 四个喷头各一份起始/结束 G 代码
            List<String> startGcodes = new ArrayList<String>();
            List<String> endGcodes = new ArrayList<String>();
            // Each entry wraps the code in two double-quote characters on each side; all four
            // entries hold the same start code, and the end codes below follow the same pattern.
            startGcodes.add("\"" + "\"" + sliceData.getStartcode() + "\"" + "\"");
            startGcodes.add("\"" + "\"" + sliceData.getStartcode() + "\"" + "\"");
            startGcodes.add("\"" + "\"" + sliceData.getStartcode() + "\"" + "\"");
            startGcodes.add("\"" + "\"" + sliceData.getStartcode() + "\"" + "\"");
            endGcodes.add("\"" + "\"" + sliceData.getEndcode() + "\"" + "\"");
            endGcodes.add("\"" + "\"" + sliceData.getEndcode() + "\"" + "\"");
            endGcodes.add("\"" + "\"" + sliceData.getEndcode() + "\"" + "\"");
            endGcodes.add("\"" + "\"" + sliceData.getEndcode() + "\"" + "\"");
            sliceDataSend.setStart_gcode(startGcodes);
            sliceDataSend.setEnd_gcode(endGcodes);
            // Upload is skipped when no service listener is set, but the record is still stored
            // and the screen still closes.
            if (AppConfig.getInstance().serviceListener != null)
                AppConfig.getInstance().serviceListener.uploadSlicing(
                        sliceDataSend);
            SliceDao sliceDao = new SliceDao(getApplicationContext());
            // Stores the full SliceData record, not the SliceDataSend copy.
            sliceDao.UpdateSlice(sliceData);
            sliceData = null;
            finish();
        } else {
            // On a failed check the activity stays open with the dataerr message, and the shared
            // record keeps whatever the fragments saved.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.dataerr), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Overwrites the shared record in place with fixed defaults and stores it; only the first
     * print temperature and filament diameter are set, so the other three per-nozzle values keep
     * what they had.
     */
    private void resetSlice() {
        SliceDao sliceDao = new SliceDao(getApplicationContext());
        sliceData = AppConfig.getInstance().sliceData;
        sliceData.setLayer_height(0.12);
        sliceData.setWall_thickness(0.8);
        sliceData.setSolid_layer_thickness(1);
        sliceData.setFill_density(30);
        sliceData.setPrint_speed(50);
        sliceData.setPrint_temperature(210.0);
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
        // Start and end G-code are restored from the templates held in AppConfig.
        sliceData.setStartcode(AppConfig.getInstance().startGcodeTemplate);
        sliceData.setEndcode(AppConfig.getInstance().endGcodeTemplate);
        sliceDao.UpdateSlice(sliceData);
        // Assigns the same object back to AppConfig, so its field refers to the reset record.
        AppConfig.getInstance().sliceData = sliceData;
        // Only the base and advanced fragments are refreshed, and only if they were created.
        if (baseFragment != null) {
            ((BaseSliceFragment) baseFragment).refreshViews();
        }
        if (advancedFragment != null) {
            ((AdvancedSliceFragment) advancedFragment).refreshViews();
        }
        // Drops the working reference; the next save or reset reads AppConfig again.
        sliceData = null;
    }

}
