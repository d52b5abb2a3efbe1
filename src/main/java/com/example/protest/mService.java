/*
 * Runs as a background Android service that keeps a local print server's printer connection alive
 * and copies its state into the shared AppConfig singleton. A GET of /api/connection decides the
 * path: a state other than Operational, Printing or Paused leads to a connect POST, or to another
 * poll while Connecting. A live state opens the console websocket, starts PrinterClient, patches
 * the printer profile and starts the /api/printer loop, which falls back to the connection check
 * on failure. Every HTTP call is asynchronous through one static OkHttpClient, so results reach
 * the UI only through AppConfig fields, broadcasts and MainActivity calls. Bound clients drive the
 * same methods through ServiceBinder.
 */
package com.example.protest;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.socket.ConsoleLog;
import com.socket.PrintApp;
import com.socket.PrinterClient;
import com.core.SerialLink;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.makebase.adapter.AppConfig;
import com.evbenor.entity.SliceDataSend;
import com.evbenor.entity.SliceDataUpload;
import com.evbenor.toolsutil.ConnectUtil;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.PrintJob;
import com.evbenor.toolsutil.PrintUtil;
import com.evbenor.toolsutil.PrinterProfile;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public  class mService extends Service {
    /**
     * One OkHttpClient shared by every request. baseUrl and apiKey are read from AppConfig once,
     * when the class is first initialized, so later changes to those AppConfig fields are not seen
     * here.
     */
    private static OkHttpClient client = new OkHttpClient();
    private static String baseUrl = AppConfig.getInstance().localServerUrl;
    private static String apiKey = AppConfig.getInstance().licenseKey;
    /**
     * Shared by the connection check and the profile upload; uploadPrinterProfile overwrites it
     * with the profile path, so readers that need the connection endpoint set it again right
     * before use.
     */
    private  static String connectionUrl="";
    /**
     * Filled in onCreate from the string resource sb; uploadPrinterProfile maps a bed form equal
     * to it to "rectangular" and any other bed form to "circular".
     */
    private static String squareBedLabel="";

    private  Boolean connected= false;
    private SerialLink serialLink;
    /**
     * Console websocket client, created lazily by connectSocket or by a successful connection
     * check, and set back to null by closeSocket.
     */
    private ConsoleLog socketClient;
    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the service, and statusChecker runs there.
     */
    private Handler handler= new Handler();
    // Brings MainActivity back and kills the process whenever another app is in the foreground
    Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            if(!isPrinterAppOnTop()){
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Reached only while the check passes, so it keeps a 100 ms polling loop alive for as
            // long as the process lives.
            handler.postDelayed(statusChecker,100);
        }
    };
    @Override
    public void onCreate() {
        // squareBedLabel must be set before uploadPrinterProfile reads it. The connection check
        // starts before the profile upload, and the foreground watcher starts with no delay. The
        // serial link starts last, and an IOException from it is only logged, so the service keeps
        // running without the link.
        super.onCreate();

        squareBedLabel = this.getResources().getString(R.string.sb);
        connectionUrl=baseUrl+"/api/connection";
        fetchConnection(connectionUrl);
        Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.connecting),Toast.LENGTH_SHORT).show();

        uploadPrinterProfile();
        AppConfig.getInstance().sessionStartTime = System.currentTimeMillis();
        handler.postDelayed(statusChecker,0);
        serialLink = new SerialLink();
        try {
            serialLink.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Asks ActivityManager for just the most recent task and returns true only when its top
     * activity's component string contains the text of resource pn or the fixed restart package
     * name. A null or empty task list gives false, which makes statusChecker relaunch
     * MainActivity.
     */
    public  boolean isPrinterAppOnTop(){
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(getApplicationContext().ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        String topActivity = null;
        if (runningTaskInfo != null && !runningTaskInfo.isEmpty()) {
            ComponentName topComponent = runningTaskInfo.get(0).topActivity;
            topActivity = topComponent.toString();
        }
        if (topActivity != null && ((topActivity.contains(this.getResources().getString(R.string.pn)))||topActivity.contains("com.example.administrator.restartprotest"))){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Restart the service so it keeps running
        startService(new Intent(this, mService.class));
        super.onDestroy();
        // The serial link is stopped only after the restart request is issued and the base class
        // teardown has run.
        if (serialLink!=null) {
            serialLink.stop();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder; it holds no state of its own and forwards every call
        // to this service instance.
        return new ServiceBinder();
    }
    /**
     * Every method only starts asynchronous work and returns at once. disconnectPrinter is always
     * called with an empty port preference.
     */
    public  class  ServiceBinder extends Binder{
        public void reconnect(){mService.this.reconnect();}
        public  void  resetPrinterProfile(){
            uploadPrinterProfile();
        }
        public  void  uploadSlicing(SliceDataSend slicingData){
            uploadSlicingProfile(slicingData);
        }
        public  void  requestJobState(){
            mService.this.requestJobState();
        }
        public void connectSocket(){mService.this.connectSocket();}
        public void closeSocket(){mService.this.closeSocket();}
        public void disconnectPrinter(){mService.this.disconnectPrinter("");}
    }

    public void connectSocket(){
        // The missing braces mean this condition guards the whole try block. A new client is built
        // only when there is none or the current one is closed or closing, so repeated calls never
        // replace an open socket.
        if (socketClient==null||socketClient.isClosed()||socketClient.isClosing())
        try {
            socketClient = new ConsoleLog(new URI("ws://127.0.0.1:80/sockjs/929/6n7z0nl1/websocket"));
            socketClient.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
    private void closeSocket(){
        // The client is dropped after closing so the next connectSocket builds a fresh one.
        if(socketClient!=null){
            socketClient.close();
            socketClient= null;
        }
    }
    public void reconnect(){
        // Reset here because uploadPrinterProfile may have left the profile path in the shared
        // field.
        connectionUrl=baseUrl+"/api/connection";
        requestConnectionState(connectionUrl);
        Log.e("reconn","reconn");
    }
    public void fetchConnection(String connectionUrl) {
        requestConnectionState(connectionUrl);
    }
    private void requestConnectionState(String connectionUrl) {
        // Both timestamps are refreshed on every check. A network failure waits 3 s and retries
        // indefinitely. A 200 or 201 reply picks between the reconnect path and the live-state
        // path. Any other status code only closes the body and starts no retry.
        AppConfig.getInstance().endTime = System.currentTimeMillis();
        AppConfig.getInstance().sessionStartTime = System.currentTimeMillis();
        Request request = new Request.Builder()
                .addHeader("Content-Type","application/json")
                .addHeader("X-Api-Key",apiKey)
                .url(connectionUrl)
                .build();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("ConnectPrint", "req faile"+request.toString()+e);
                // The outer thread starts a PrinterClient connection check on a thread of its own,
                // then sleeps 3 s. This gives an unreachable server a retry about every 3 seconds
                // without blocking OkHttp's callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (this){
                                    PrinterClient.getInstance().checkConnection();
                                }
                            }
                        }).start();
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Marks the serial side as not open before retrying, so AppConfig readers
                        // see the printer as unavailable while the server is down.
                        AppConfig.getInstance().serialOpen = false;
                        requestConnectionState(baseUrl+"/api/connection");
                    }
                }).start();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // OkHttp invokes this callback on its own worker thread; the body can be read only
                // once, so it is kept as a string.
                String json = response.body().string();
                if (response.code() == 200 || response.code() == 201) {
                    final ConnectUtil connectUtil = new Gson().fromJson(json, ConnectUtil.class);
                    // Any state outside these three, for example "Connecting" or any other string,
                    // takes the reconnect branch.
                    if (!connectUtil.getCurrent().getState().equals("Operational")
                            && !connectUtil.getCurrent().getState().equals("Printing")&&
                            !connectUtil.getCurrent().getState().equals("Paused"))
                    {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Checks the state captured from this same response after a 1 s
                                // pause. "Connecting" means the server is already trying, so it
                                // only polls again. Any other state sends a fresh connect command.
                                if (connectUtil.getCurrent().getState().equals("Connecting")){
                                    requestConnectionState(baseUrl+"/api/connection");
                                }else {
                                    connectPrinter(connectUtil.getOptions().getPortPreference());
                                }
                            }
                        }).start();
                        // Cleared immediately, before the delayed thread above acts.
                        AppConfig.getInstance().serialOpen = false;
                    } else {
                        // Unlike connectSocket, a socket that is still closing is kept here rather
                        // than replaced.
                        if (socketClient==null||socketClient.isClosed()){
                            try {
                                socketClient = new ConsoleLog(new URI("ws://127.0.0.1:80/sockjs/929/6n7z0nl1/websocket"));
                                socketClient.connect();
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (this){
                                    PrinterClient.getInstance().connect();
                                }
                            }
                        }).start();

                        // The printer profile is patched again on every successful connection
                        // check, not only once at startup.
                        uploadPrinterProfile();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (this){
                                    PrinterClient.getInstance().checkConnection();
                                }

                            }
                        }).start();

                        // Starts the printer-state polling loop. serialOpen is set last, after the
                        // socket, PrinterClient and profile work has been started.
                        requestPrinterState();
                        AppConfig.getInstance().serialOpen = true;
                    }
                }
                response.body().close();
            }
        });
    }




    private void requestPrinterState() {
        // GETs /api/printer. A network failure, a non-2xx status or malformed JSON hands control
        // back to requestConnectionState. A successful parse schedules the next poll after 1 s,
        // giving roughly one poll per second.
        String url = baseUrl + "/api/printer";
        AppConfig.getInstance().endTime = System.currentTimeMillis();
        Request request = new Request.Builder()
                .addHeader("Content-Type","application/json")
                .addHeader("X-Api-Key",apiKey)
                .url(url)
                .build();

        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("sendHttp", "req faile" + request.toString());
                requestConnectionState(baseUrl+"/api/connection");
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onResponse(Response response) throws IOException {
                // Any response, including an error status, marks serialOpen true and refreshes
                // sessionStartTime before the status code is checked.
                if (!AppConfig.getInstance().serialOpen){
                    AppConfig.getInstance().serialOpen = true;
                }
                AppConfig.getInstance().sessionStartTime = System.currentTimeMillis();
                String json = response.body().string();
                if (response.code() == 200 || response.code() == 201) {
                    try {
                        PrintUtil util = new Gson()
                                .fromJson(json, PrintUtil.class);
                        AppConfig.getInstance().printUtil = util;
                        // Detects a job start: printing or paused while the heating latch is
                        // clear. Setting heating makes this fire once per job. After 1 s, the
                        // MainActivity taken from PrintApp at this moment is switched to tab 0.
                        if ((util.getState().getFlags().isPrinting()||
                                util.getState().getFlags().isPaused())&&
                                !AppConfig.getInstance().heating){
                            AppConfig.getInstance().homed = true;
                            AppConfig.getInstance().heating = true;
                            final MainActivity mainActivity = (MainActivity)PrintApp.getInstance().getTopActivity();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    synchronized (this){
                                        mainActivity.selectTab(0);
                                    }
                                }
                            }).start();
                        }
                        // Mirrors the server's paused flag on every poll.
                        AppConfig.getInstance().jobPaused = util.getState().getFlags().isPaused();
                        // Detects a job end only when all five hold: not printing, heating
                        // latched, not paused, printedLayers is 0, and printPaused is false.
                        // printedLayers comes from requestJobState's truncated completion, so
                        // completion 37.5 gives 37 and blocks this branch, while 0.4 gives 0 and
                        // allows it.
                        if (!util.getState().getFlags().isPrinting() && AppConfig.getInstance().heating&& !util.getState().getFlags().isPaused()&&
                                AppConfig.getInstance().printedLayers == 0&& !AppConfig.getInstance().printPaused){

                            PrintControl.notifyPrintResult();
                            AppConfig.getInstance().heating = false;
                            AppConfig.getInstance().jobPaused = false;
                            PrintControl.sendJobCommand(14);

                            // Cleared so the next job's elapsed time starts from zero.
                            AppConfig.getInstance().printStartMillis = 0;
                            final MainActivity mainActivity = (MainActivity)PrintApp.getInstance().getTopActivity();

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    synchronized (this){
                                        mainActivity.removeLiveFragment();
                                        mainActivity.selectTab(0);
                                    }
                                }
                            }).start();
                        }

                        // Pushes the snapshot stored in AppConfig above to PrinterClient on every
                        // successful poll.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (this){
                                    PrinterClient.getInstance().sendStatus(AppConfig.getInstance().printUtil);
                                }
                            }
                        }).start();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (this){
                                    PrinterClient.getInstance().checkConnection();
                                }

                            }
                        }).start();
                        // Targets are truncated by the int cast, and actual readings are rounded.
                        // Target 60.7 gives 60, and actual 59.5 rounds to 60. A missing bed entry
                        // writes zeros and appends 0, so bed history still gains one sample per
                        // poll. Missing tool entries leave their values and histories unchanged.
                        if (util.getTemperature()!=null)
                        {
                            if (util.getTemperature().getBed()!=null){
                                AppConfig.getInstance().bedTemp = (int)util.getTemperature().getBed().getTarget();
                                final float bedTemp = util.getTemperature().getBed().getActual();
                                AppConfig.getInstance().bedNowTemp = Math.round(bedTemp);
                                appendBedHistory(bedTemp);
                            }
                            else {
                                AppConfig.getInstance().bedTemp = 0;
                                AppConfig.getInstance().bedNowTemp = Math.round(0.0F);
                                appendBedHistory(0.0F);
                            }
                            if (util.getTemperature().getTool0()!=null){
                                AppConfig.getInstance().hotendTemp = (int)util.getTemperature().getTool0().getTarget();
                                final float tool0Temp = util.getTemperature().getTool0().getActual();
                                AppConfig.getInstance().targetBedTemp = Math.round(tool0Temp);
                                appendTool0History(tool0Temp);}
                            if (util.getTemperature().getTool1()!=null){
                                AppConfig.getInstance().targetHotendTemp = (int)util.getTemperature().getTool1().getTarget();
                                float tool1Temp = util.getTemperature().getTool1().getActual();
                                AppConfig.getInstance().hotend2NowTemp = Math.round(tool1Temp);
                                appendTool1History(tool1Temp);
                            }

                            // The temperature broadcast is sent only when the temperature object
                            // is present.
                            Intent intent = new Intent();
                            intent.setAction(AppConfig.getInstance().tempUpdateAction);
                            // sendBroadcastAsUser needs API level 17, which matches the TargetApi
                            // annotation on this callback.
                            sendBroadcastAsUser(intent, Process.myUserHandle());
                        }
                        // The loop continues only through this delayed call; the failure paths
                        // below go back to the connection check instead.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                synchronized (this){
                                    requestPrinterState();
                                }
                            }
                        }).start();
                    }catch (JsonSyntaxException ex){
                        Log.d("json异常", "json异常");
                        // Malformed JSON restarts from the connection check, and this printer poll
                        // is not scheduled again.
                        requestConnectionState(baseUrl+"/api/connection");
                    }
                } else {
                    requestConnectionState(baseUrl+"/api/connection");
                }
                response.body().close();
            }
        });
    }

    /**
     * Wraps the slicing data with a fixed description and display name and PUTs it to a fixed
     * slicing-profile path; the reply is discarded.
     */
    public static void uploadSlicingProfile(SliceDataSend slicingData){
        Gson gson = new Gson();
        SliceDataUpload profile = new SliceDataUpload();
        profile.setDescription("Scling data");
        profile.setDisplayName("HightQ_With_Support");
        profile.setData(slicingData);
        String sendmsg = gson.toJson(profile);
        putRequest(baseUrl + "/api/slicing/cura/profiles/Hight_Support", sendmsg);
    }
    public static void uploadPrinterProfile(){
        // Overwrites the shared URL field. Because the method is static, it can run before
        // onCreate has set squareBedLabel.
        connectionUrl = baseUrl + "/api/printerprofiles/_default";
        String msg = "{\n" +
                "\"profile\":{ \n" +
                "      \"axes\": {\n" +
                "        \"e\": {\n" +
                "          \"inverted\": false, \n" +
                "          \"speed\": 300\n" +
                "        }, \n" +
                "        \"x\": {\n" +
                "          \"inverted\": false, \n" +
                "          \"speed\": 6000\n" +
                "        }, \n" +
                "        \"y\": {\n" +
                "          \"inverted\": false, \n" +
                "          \"speed\": 6000\n" +
                "        }, \n" +
                "        \"z\": {\n" +
                "          \"inverted\": false, \n" +
                "          \"speed\": 200\n" +
                "        }\n" +
                "      }, \n" +
                "      \"color\": \"default\", \n" +
                "      \"current\": true, \n" +
                "      \"default\": true, \n" +
                "      \"extruder\": {\n" +
                "        \"count\": 1, \n" +
                "        \"nozzleDiameter\": 0.4, \n" +
                "        \"offsets\": [\n" +
                "          [\n" +
                "            0.0, \n" +
                "            0.0\n" +
                "          ]\n" +
                "        ]\n" +
                "      }, \n" +
                "      \"heatedBed\": true, \n" +
                "      \"id\": \"_default\", \n" +
                "      \"model\": \"Generic RepRap Printer\", \n" +
                "      \"name\": \"Qdefault\", \n" +
                "      \"volume\": {\n" +
                "        \"depth\": 200.0, \n" +
                "        \"formFactor\": \"rectangular\", \n" +
                "        \"height\": 200.0, \n" +
                "        \"origin\": \"center\", \n" +
                "        \"width\": 200.0\n" +
                "      }\n" +
                "      }\n" +
                "}";
        Gson gson = new Gson();
        // Starts from a fixed template: one extruder with offset [0,0], a 200 x 200 x 200 volume
        // and fixed axis speeds. When sysConfig is present, the fields below are overridden from
        // it.
        PrinterProfile printerProfile = gson.fromJson(msg, PrinterProfile.class);
        printerProfile.getProfile().setDefaultX(true);
        String formFactor = "";
        if(AppConfig.getInstance().sysConfig!=null){
            if (AppConfig.getInstance().sysConfig.getBedform().equals(squareBedLabel))
            {
                formFactor = "rectangular";
            }else {
                formFactor = "circular";
            }
            printerProfile.getProfile().setHeatedBed(AppConfig.getInstance().sysConfig.isHasbed());
            // The int casts truncate, so a length of 200.9 becomes 200. sysConfig's length sets
            // the volume width, and sysConfig's width sets the depth.
            printerProfile.getProfile().getVolume().setWidth((int) AppConfig.getInstance().sysConfig.getLength());
            printerProfile.getProfile().getVolume().setDepth((int) AppConfig.getInstance().sysConfig.getWidth());
            printerProfile.getProfile().getVolume().setHeight((int) AppConfig.getInstance().sysConfig.getHeight());
            printerProfile.getProfile().getAxes().getX().setSpeed((int)AppConfig.getInstance().sysConfig.getXyspeed());
            printerProfile.getProfile().getAxes().getY().setSpeed((int)AppConfig.getInstance().sysConfig.getXyspeed());
            printerProfile.getProfile().getAxes().getZ().setSpeed((int)AppConfig.getInstance().sysConfig.getZspeed());
            printerProfile.getProfile().getAxes().getE().setSpeed((int)AppConfig.getInstance().sysConfig.getExtruspeed());
            printerProfile.getProfile().getExtruder().setNozzleDiameter(AppConfig.getInstance().sysConfig.getExtrudesize());
            printerProfile.getProfile().getExtruder().setCount(AppConfig.getInstance().sysConfig.getPrinthead());
            // Only with two print heads is a second offset pair appended after the template's
            // [0,0]. For example, x offset 18 and y offset 0 give [[0.0,0.0],[18.0,0.0]]; any
            // other head count keeps the single pair.
            if (AppConfig.getInstance().sysConfig.getPrinthead()==2) {
                List<List<Double>> offsetsList = printerProfile.getProfile().getExtruder().getOffsets();
                List<Double> list = new ArrayList<>();
                list.add(Double.valueOf(AppConfig.getInstance().sysConfig.getXoffset()));
                list.add(Double.valueOf(AppConfig.getInstance().sysConfig.getYoffset()));
                offsetsList.add(list);
                printerProfile.getProfile().getExtruder().setOffsets(offsetsList);
            }
        }
        printerProfile.getProfile().getVolume().setFormFactor(formFactor);
        // Stored before sending, so AppConfig holds the profile even if the PATCH fails.
        AppConfig.getInstance().printerProfile = printerProfile;
        // The Java field is named defaultX because "default" is a keyword
        String sendmsg = gson.toJson(printerProfile).replaceAll("defaultX", "default");
        patchRequest(connectionUrl, sendmsg);
    }
    private static  void putRequest(String url, String json){
        // Fire-and-forget: a failure is only logged. On success the body is read and closed so the
        // connection is released, and the content is ignored.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .addHeader("Content-Type","application/json")
                .addHeader("X-Api-Key",apiKey)
                .url(url)
                .put(body)
                .build();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("addScling", "req faile"+request.toString());
            }
            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                response.body().close();
            }
        });
    }
    private static  void patchRequest(String url, String json){
        // Same fire-and-forget pattern as putRequest, sent with PATCH.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .addHeader("Content-Type","application/json")
                .addHeader("X-Api-Key",apiKey)
                .url(url)
                .patch(body)
                .build();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("addPF", "req faile"+request.toString());
            }
            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                response.body().close();
            }
        });
    }

    private void connectPrinter(String portPreference) {
        // Defaults are 115200 baud on /dev/ttyUSB0. With sysConfig present, the baud rate comes
        // from getConnport, and the port switches to /dev/ttyS4 when the connection is not over
        // USB.
        int baudrate = 115200;
        String port = "/dev/ttyUSB0";
        if (AppConfig.getInstance().sysConfig!=null){


            baudrate = AppConfig.getInstance().sysConfig.getConnport();
            if(!AppConfig.getInstance().sysConfig.isUsbconnect()){
                port = "/dev/ttyS4";
            }

        }

        // Built by string concatenation, with the port quoted and the baud rate as a bare number.
        // save and autoconnect ask the server to keep these settings.
        String json = "{\n  \"command\": \"connect\",\n" +
                "  \"port\": \"" + port + "\",\n" +
                "  \"baudrate\": " + baudrate + ",\n" +
                "  \"printerProfile\": \"_default\",\n" +
                "  \"save\": true,\n" +
                "  \"autoconnect\": true\n" +
                "}";

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, json);
        final String connectionUrl = baseUrl + "/api/connection";
        Request request = new Request.Builder()
                .addHeader("Content-Type","application/json")
                .addHeader("X-Api-Key",apiKey)
                .url(connectionUrl)
                .post(body)
                .build();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed POST is only logged, so this reconnect cycle stops here until a later
                // call starts a new connection check.
                Log.e("Connect", "req faile"+request.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // Any response code leads to a fresh connection check, which closes the loop back
                // to requestConnectionState.
                requestConnectionState(connectionUrl);
                response.body().close();
            }
        });
    }
    // Disconnects the printer and then connects it again
    private void disconnectPrinter(String portPreference) {
        String json = "{\n  \"command\": \"disconnect\"\n}";
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, json);
        final String connectionUrl = baseUrl + "/api/connection";
        Request request = new Request.Builder()
                .addHeader("Content-Type","application/json")
                .addHeader("X-Api-Key",apiKey)
                .url(connectionUrl)
                .post(body)
                .build();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("Connect", "req faile"+request.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The reconnect starts only after the disconnect reply arrives, whatever its
                // status code.
                connectPrinter(connectionUrl);
                response.body().close();
            }
        });
    }
    // Appends a reading, keeping only the most recent values once the history grows too long
    private static void appendTool0History(float temp) {
        // Works on the same list object that AppConfig holds, clearing and refilling it in place.
        // Above 500 entries, for example at 501, it copies indices 3 to 500 (498 values, skipping
        // nulls), clears the list and appends the new reading, leaving 499. Below the limit, it
        // just appends one rounded value.
        List<Integer> dataTemps = new ArrayList<>();
        List<Integer> history = AppConfig.getInstance().tempHistory;
        if (history.size() > 500) {
            for (int i = (history.size() - 498); i < history.size(); i++) {
                try {
                    if ((i < history.size()) && (history.get(i) != null)) {
                        dataTemps.add(history.get(i));
                    }
                }catch (IndexOutOfBoundsException e){
                    Log.d("IndexOutOfBounds","IndexOutOfBounds");
                }
            }
            AppConfig.getInstance().tempHistory.clear();
        }
        dataTemps.add(Math.round(temp));
        AppConfig.getInstance().tempHistory.addAll(dataTemps);

    }
    private static void appendBedHistory(float temp) {
        List<Integer> dataTemps = new ArrayList<>();

        List<Integer> history = AppConfig.getInstance().bedHistory;
        // Trims at 500 or more rather than above 500. At exactly 500 it copies indices 2 to 499,
        // then appends the new reading, leaving 499.
        if (history.size() >= 500) {
            for (int i = (history.size() - 498); i < history.size(); i++) {
                try {
                    if ((i < history.size()) && (history.get(i) != null)) {
                        dataTemps.add(history.get(i));
                    }
                }catch (IndexOutOfBoundsException e){
                    Log.e("IndexOutOfBounds","IndexOutOfBounds");
                }
            }
            AppConfig.getInstance().bedHistory.clear();
        }
        dataTemps.add(Math.round(temp));
        AppConfig.getInstance().bedHistory.addAll(dataTemps);
    }
    private static void appendTool1History(float temp) {
        List<Integer> dataTemps = new ArrayList<>();

        List<Integer> history = AppConfig.getInstance().hotend2History;
        // Uses a smaller window: above 300, for example at 301, it keeps indices 11 to 300 (290
        // values) plus the new reading, leaving 291.
        if (history.size() > 300) {
            for (int i = (history.size() - 290); i < history.size(); i++) {
                if ((i < history.size()) && (history.get(i) != null)) {
                    try {
                        dataTemps.add(history.get(i));
                    }catch (IndexOutOfBoundsException e){
                        Log.e("IndexOutOfBounds","IndexOutOfBounds");
                    }
                }
            }
            AppConfig.getInstance().hotend2History.clear();
        }
        dataTemps.add(Math.round(temp));
        AppConfig.getInstance().hotend2History.addAll(dataTemps);
    }

    public void requestJobState() {
        // A one-shot GET of /api/job that does not reschedule itself; it runs only when called,
        // for example through the binder. Network failures and non-2xx replies only log or close
        // the body.
        String url = baseUrl + "/api/job";
        Request request = new Request.Builder()
                .addHeader("Content-Type","application/json")
                .addHeader("X-Api-Key",apiKey)
                .url(url)
                .build();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req", "req faile"+request.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                if (response.code() == 200 || response.code() == 201) {
                    try {
                        PrintJob job = new Gson()
                                .fromJson(json, PrintJob.class);
                        AppConfig.getInstance().printJob = job;
                        // Setting the latch here means a later printer poll that sees printing
                        // skips its job-start branch.
                        if (job.getState().equals("Printing")) {
                            AppConfig.getInstance().heating = true;
                        }
                        // Progress fields are updated only when the job has a file name.
                        // Completion is truncated to an int, so 99.8 becomes 99, and printPaused
                        // is cleared for any state other than Operational.
                        if (job.getJob().getFile().getName() != null) {
                            AppConfig.getInstance().printedLayers = (int)job.getProgress().getCompletion();
                            AppConfig.getInstance().statusMessage = (String) job.getJob().getFile().getName();
                            if (!job.getState().equals("Operational")){
                                AppConfig.getInstance().printPaused = false;
                            }
                            if (job.getProgress().getPrintTime()!=null){
                                try {
                                    // If the print time raises NumberFormatException or
                                    // ClassCastException, printStartMillis is set to 0.
                                    AppConfig.getInstance().printStartMillis = Long.valueOf(job.getProgress().getPrintTime());
                                }catch (NumberFormatException e){
                                    Log.e("数据格式有误","数据格式有误"+job.getProgress().getPrintTime());
                                    AppConfig.getInstance().printStartMillis = 0;
                                }catch (ClassCastException e){
                                    Log.e("数据格式有误","数据格式有误"+job.getProgress().getPrintTime());
                                    AppConfig.getInstance().printStartMillis = 0;
                                }
                            }
                            if(job.getProgress().getPrintTimeLeft()!=null){
                            }
                        }
                        // Sent after every successful parse, including when there is no file name,
                        // so listeners refresh on each call.
                        Intent intent = new Intent();
                        intent.setAction(AppConfig.getInstance().rateUpdateAction);
                        sendBroadcastAsUser(intent, Process.myUserHandle());

                    }catch (JsonSyntaxException ex){
                        Log.d("json异常", "json异常");
                    }
                }
                response.body().close();
            }
        });
    }


}
