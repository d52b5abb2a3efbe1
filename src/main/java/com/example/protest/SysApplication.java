/*
 * Application class that installs a CrashHandler when the process starts and requests garbage
 * collection on low memory. It also exposes fixed string keys for extruder and bed current and
 * desired temperatures, plus message names for temperature, fan speed, print rate and receive-ok
 * events.
 */
package com.example.protest;

import android.app.Activity;
import android.app.Application;

import com.socket.CrashHandler;

import java.util.LinkedList;
import java.util.List;

public class SysApplication extends Application {
    /**
     * The key names are public instance fields, so callers reach them through the Application
     * instance.
     */
    public final String e0CurTempKey = "EXTRA_E0_CUR_TEMP";
    public final String e0DesTempKey = "EXTRA_E0_DES_TEMP";
    public final String e1CurTempKey = "EXTRA_E1_CUR_TEMP";
    public final String e1DesTempKey = "EXTRA_E1_DES_TEMP";
    public final String bedCurTempKey = "EXTRA_BED_CUR_TEMP";
    public final String bedDesTempKey = "EXTRA_BED_DES_TEMP";
    public final String tempReturnMsg = "MSG_TEMP_RETURN";
    public final String fanSpeedMsg = "MSG_FAN_SPEED";
    public final String printRateMsg = "MSG_PRINT_RATE";
    public final String rcvOkMsg = "MSG_RCV_OK";
    public int activeCount = 1;
    private List<Activity> activities = new LinkedList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

}
