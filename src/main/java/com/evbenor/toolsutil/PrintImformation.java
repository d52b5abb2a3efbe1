/*
 * Asks the local server for the current job and copies the result into shared AppConfig state,
 * then broadcasts rateUpdateAction so other components can refresh. requestStatus maps type 5 to
 * /api/job; other types send nothing. The reply is parsed into PrintJob with Gson on OkHttp's
 * callback thread.
 */
package com.evbenor.toolsutil;

import android.content.Intent;
import android.util.Log;

import com.socket.PrintApp;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.makebase.adapter.AppConfig;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class PrintImformation {
    public interface   MessageBack{

    }
    /**
     * This client and the cached base URL and key belong to this class alone, read when it loads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final String baseUrl= AppConfig.getInstance().localServerUrl;
    private static final String Api_Key = AppConfig.getInstance().licenseKey;
    public static void requestStatus(int type){
        String httpUrl="";
        switch (type){
            case 5:httpUrl=baseUrl+"/api/job";
                break;
            default:
                break;
        }
        if(!httpUrl.equals("")){
            requestJob(httpUrl);
        }
    }

    private static void requestJob(String httpUrl){
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Api-Key", Api_Key)
                .url(httpUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req","req faile"+request.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String string=response.body().string();
                // Only 200 and 201 update state or broadcast.
                if(response.code()==200||response.code()==201){
                    try {
                       Gson gson=new Gson();
                       PrintJob printJob = gson.fromJson(string, PrintJob.class);
                       // Replaces the stored job. heating is set true when the state is "Printing"
                       // and is never cleared here.
                       AppConfig.getInstance().printJob=null;
                        AppConfig.getInstance().printJob=printJob;
                        if(printJob.getState().equals("Printing")){
                            AppConfig.getInstance().heating=true;
                        }

                        // In PrintJob the file name is typed Object, so the cast below expects
                        // Gson to have read it as a string.
                        if(printJob.getJob().getFile().getName()!=null) {

                            // Truncates the completion percentage, so 42.7 becomes 42.
                            AppConfig.getInstance().printedLayers=(int)printJob.getProgress().getCompletion();
                            AppConfig.getInstance().statusMessage=(String)printJob.getJob().getFile().getName();

                            // printPaused is cleared whenever the state is anything other than
                            // "Operational".
                            if(!printJob.getState().equals("Operational")){
                                AppConfig.getInstance().printPaused=false;
                            }
                            if(printJob.getProgress().getPrintTime()!=null) {
                                try {
                                    // Parses printTime as a whole number. Text such as "12.5"
                                    // throws NumberFormatException and sets printStartMillis to 0.
                                    AppConfig.getInstance().printStartMillis=Long.valueOf(printJob.getProgress().getPrintTime());
                                }catch (NumberFormatException e){
                                    Log.e("数据格式有误","数据格式有误"+printJob.getProgress().getPrintTime());
                                    AppConfig.getInstance().printStartMillis=0;
                                } catch (ClassCastException e){
                                    Log.e("数据格式有误","数据格式有误"+printJob.getProgress().getPrintTime());
                                    AppConfig.getInstance().printStartMillis=0;
                                }
                            }
                            String printTimeLeft = printJob.getProgress().getPrintTimeLeft();
                        }

                    }catch (JsonSyntaxException e){
                        Log.d("json异常","json异常");
                    }
                    // Sent after any 200 or 201 reply, including one whose JSON failed to parse.
                    Intent intent = new Intent();
                    intent.setAction(AppConfig.getInstance().rateUpdateAction);
                    PrintApp.getAppContext().sendBroadcast(intent);
                }
                response.body().close();
            }
        });
    }
}
