/*
 * Sends printer-control requests to a local HTTP server. The server's base URL and API key are
 * read once from AppConfig when the class loads. Public methods turn an integer command code or a
 * G-code string into a JSON body and pass it to one of several private post helpers. These helpers
 * share one static OkHttpClient, add the key as the X-Api-Key header and run the call
 * asynchronously, so results arrive later on OkHttp's callback thread. Printing a file either
 * selects it for printing directly or, for .stl files, posts a slice request with print set to
 * true. downloadFile instead blocks, polling Android's DownloadManager until the download
 * finishes, fails or setCancelled(true) is called.
 */
package com.evbenor.toolsutil;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;

import com.google.gson.Gson;
import com.makebase.adapter.AppConfig;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PrintControl {
    /**
     * One client serves every request in this class. uploadAndPrint changes its timeouts, so once
     * an upload has run, its 180-second values apply to all later calls too.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Both values are copied from AppConfig when the class is initialised; reassigning those
     * AppConfig fields later does not change them here. printUploadedFile rereads localServerUrl
     * instead.
     */
    private static final String baseUrl=AppConfig.getInstance().localServerUrl;
    private static final String Api_Key =AppConfig.getInstance().licenseKey;
    /**
     * Written by downloadFile: the id of the most recently queued DownloadManager request, and the
     * last percentage it computed.
     */
    public static long downloadId;
    public static int progress;
    /**
     * Volatile so that a setCancelled call from another thread is seen by downloadFile's polling
     * loop, which reads the flag on every pass.
     */
    private static volatile boolean cancelled=false;

    //发送点动指令
    public static void sendAdjustCommand(int commandType,float value){//移动xyz轴

        // Codes 0-5 jog the print head by value along one axis: 0 is +y, 1 is -y, 2 is -x, 3 is
        // +x, 4 is +z and 5 is -z. Codes 8, 9 and 15 set target temperatures. Any other code
        // leaves httpurl empty, so nothing is sent.
        String httpurl="";
        // Every case that sets a URL also replaces this body, so this default text is never
        // posted.
        String stringJson="{\"command\": \"jog\",  \"x\": 10,\"y\": 5,\n\"z\": 3\n}";

        switch (commandType){
            case 0:httpurl=baseUrl+"/api/printer/printhead";
                // The direction comes from the case and value is appended as Java prints a float.
                // For example, code 1 with 10.0f sends {"command": "jog", "y": -10.0}.
                stringJson="{\"command\": \"jog\", \"y\": "+value
                        +"}";
                break;
            case 1:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"jog\", \"y\": -"+value
                        +"}";
                break;
            case 2:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"jog\", \"x\": -"+value
                        +"}";
                break;
            case 3:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"jog\", \"x\": "+value
                        +"}";
                break;
            case 4:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"jog\", \"z\": "+value
                        +"}";
                break;
            case 5:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"jog\", \"z\": -"+value
                        +"}";
                break;
            case 8:httpurl=baseUrl+"/api/printer/tool";
                // Code 8 sets only tool0's target temperature to value.
                stringJson="{\"command\": \"target\","+"\"targets\": {\"tool0\": "+value+"}}";
                break;
            // Code 9 sets the heated bed; its body uses a single "target" key rather than a
            // "targets" map.
            case 9:httpurl=baseUrl+"/api/printer/bed";
                stringJson="{\"command\": \"target\","+
                        "\"target\": "+value+"}";
                break;
            // Code 15 sets both nozzles in one request: tool0 gets the hotendTemp stored in
            // AppConfig and tool1 gets value. For example, value 210.0 sends "tool1": 210.0 next
            // to tool0's stored setting.
            case 15:httpurl=baseUrl+"/api/printer/tool";
                stringJson="{\"command\": \"target\","+"\"targets\": {\"tool0\":"+
                        AppConfig.getInstance().hotendTemp+",\"tool1\": "
                        +value+"}}";
                break;
            default:
                break;
        }
        if(!httpurl.equals("")){
            postJsonAndLog(httpurl,stringJson);
        }

    }

    /**
     * The caller supplies the full URL, because baseUrl is not prepended, and command is posted
     * unchanged as the JSON body. An empty URL sends nothing.
     */
    public static void sendRawCommand(String httpurl,String command){//发送原生指令
        if(!httpurl.equals("")){
            postJsonAndLog(httpurl,command);
        }
    }

    public static void sendJobCommand(int commandType){
        // Codes 6 and 7 home z alone, or x and y together. Codes 11-14 start, restart, pause or
        // cancel the current job. Any other code sends nothing, and the response is only logged.
        String httpurl="";
        String stringJson="";

        switch (commandType){
            case 6:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"home\"," +
                        "  \"axes\": [\"z\"]" +
                        "  }";
                break;
            case 7:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"home\"," +
                        "  \"axes\": [\"x\", \"y\"]" +
                        "  }";
                break;
            case 11:httpurl=baseUrl+"/api/job";
                stringJson="{\"command\": \"start\"}";
                break;
            case 12:httpurl=baseUrl+"/api/job";
                stringJson="{\"command\": \"restart\"}";
                break;
            case 13:httpurl=baseUrl+"/api/job";
                stringJson="{\"command\": \"pause\"}";
                break;
            case 14:httpurl=baseUrl+"/api/job";
                stringJson="{\"command\": \"cancel\"}";
                break;
            default:
                break;
        }
        if(!httpurl.equals("")){
            postJsonAndLog(httpurl,stringJson);
        }

    }
    public static void sendJobCommandWithCallback(int commandType,commandCallback callback){
        // Uses the same code table as sendJobCommand, but reports the outcome. onSuccess gets the
        // response body, onError is called on a network failure, and for an unknown code neither
        // is called. Both run on OkHttp's callback thread.
        String httpurl="";
        String stringJson="";

        switch (commandType){
            case 6:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"home\"," +
                        "  \"axes\": [\"z\"]" +
                        "  }";
                break;
            case 7:httpurl=baseUrl+"/api/printer/printhead";
                stringJson="{\"command\": \"home\"," +
                        "  \"axes\": [\"x\", \"y\"]" +
                        "  }";
                break;
            case 11:httpurl=baseUrl+"/api/job";
                stringJson="{\"command\": \"start\"}";
                break;
            case 12:httpurl=baseUrl+"/api/job";
                stringJson="{\"command\": \"restart\"}";
                break;
            case 13:httpurl=baseUrl+"/api/job";
                stringJson="{\"command\": \"pause\"}";
                break;
            case 14:httpurl=baseUrl+"/api/job";
                stringJson="{\"command\": \"cancel\"}";
                break;
            default:
                break;
        }
        if(!httpurl.equals("")){
            postJsonWithCallback(httpurl,stringJson,callback);
        }
    }

    public static void sendGcode(int commandType,String gcode){
        String httpurl=baseUrl+"/api/printer/command";
        // For a single command, Gson builds the body from a SendEntity holding gcode.
        Gson gson=new Gson();
        SendEntity sendEntity=new SendEntity();
        sendEntity.SetCommand(gcode);
        String stringJson=gson.toJson(sendEntity);
        // A comma means gcode is taken to be a list of already-quoted JSON strings, and it is
        // placed verbatim inside a commands array. For example, "G28","G1 X10" gives {"commands":
        // ["G28","G1 X10"]}; the Gson body is then discarded.
        if(gcode.contains(",")){//判断是否有多条指令
            stringJson="{\"commands\": ["+gcode+"]}";
        }
        postJsonAndLog(httpurl,stringJson);
    }

    public static void selectTool(int tool,float amount){
        // Tool 0 or 1 selects that nozzle. Any other number leaves the body empty, but the request
        // is still posted. postExtrude sends the extrude only after this select call is answered.
        String httpurl=baseUrl+"/api/printer/tool";
        String stringJson="";
        switch (tool){
            case 0:
                stringJson="{\"command\": \"select\",\"tool\": \"tool0\"}";
                break;
            case 1:
                stringJson="{\"command\": \"select\",\"tool\": \"tool1\"}";
                break;
            default:
                break;
        }
        //先选择喷头，响应后再发送挤出指令
        postExtrude(httpurl,stringJson,amount);
    }

    /**
     * Fire-and-forget POST: it builds a JSON request carrying the API key, enqueues it and only
     * logs the reply or the failure. Callers get no result back.
     */
    private static void postJsonAndLog(String httpurl, String stringJson){
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        RequestBody requestBody = RequestBody.create(mediaType,stringJson );
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Api-Key", Api_Key)
                .url(httpurl)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req","req faile"+request.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Reads the whole body as text, then closes it so the connection is released.
                String string = response.body().string();
                response.body().close();
                Log.e("上传成功",""+string);
            }
        });
    }
    /**
     * Works like postJsonAndLog, but forwards the result to callback, which is called without a
     * null check and so must not be null.
     */
    private static void postJsonWithCallback(String httpurl, String stringJson,final commandCallback callback){
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        RequestBody requestBody = RequestBody.create(mediaType,stringJson );
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Api-Key", Api_Key)
                .url(httpurl)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req","req faile"+request.toString());
                callback.onError();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String string = response.body().string();
                response.body().close();
                Log.e("上传成功",""+string);
                // onSuccess fires for every HTTP response, including error status codes, so the
                // caller must inspect the body to tell them apart.
                callback.onSuccess(string);
            }
        });
    }

    /**
     * Sends the tool-select POST and, only once it has a response, posts the extrude command with
     * the captured amount to the same endpoint. This orders extrusion after the selection; if the
     * select fails at the network level, no extrude is sent.
     */
    private static void postExtrude(String httpurl, String stringJson,final float amount){
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        RequestBody requestBody = RequestBody.create(mediaType,stringJson );
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Api-Key", Api_Key)
                .url(httpurl)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req","req faile"+request.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().string();
                // For example, amount 5.0 gives {"command": "extrude","amount": 5.0}. The select's
                // status code is not checked, so an error reply still triggers extrusion.
                String stringJson="{\"command\": \"extrude\",\"amount\": "+amount+"}";
                String httpurl=baseUrl+"/api/printer/tool";

                response.body().close();
                postJsonAndLog(httpurl,stringJson);
            }
        });
    }

    public static void printFile(String filepath, final CanPrintListener listener){
        // A path ending in .stl or .STL is sliced with print set to true, and its path is also the
        // URL the slice request is posted to. Any other path is itself the URL that receives the
        // select-and-print command.
        if(filepath.endsWith(".stl")||filepath.endsWith(".STL")){//不能直接打印stl文件
            AppConfig.getInstance().printPaused=true;
            // Takes the name between the last '/' and the last '.'. For example,
            // "/sd/models/cube.stl" gives start 11 and end 15, so filename is "cube" and the
            // output becomes "cube.gcode". A path with no '/' gives start 0.
            int end=filepath.lastIndexOf(".");
            int start=filepath.lastIndexOf("/")+1;
            String filename=filepath.substring(start,end);

            sliceAndPrint(filename,filepath,listener);
        }else {
            String stringJson="{\"command\": \"select\",\"print\": true}";

            postJson(filepath,stringJson,listener);
            // onPrintStarted(true) runs here at once and again from postJson when the reply
            // arrives, so listeners can see it twice.
            listener.onPrintStarted(true);
        }
    }

    public static void uploadAndPrint(String filePath, final CanPrintListener listener){//上传打印
        // Uploads the file as multipart field "file" and reports percentage progress through
        // CountingRequestBody. On status 200 or 201, the JSON reply supplies the stored name and
        // resource URL, which go through the same stl-or-select choice as printFile.
        String url=baseUrl+"/api/files/local";
        File _file=new File(filePath);
        MultipartBuilder requestBody=new MultipartBuilder()
                .type(MultipartBuilder.FORM);
        MediaType mediaType= MediaType.parse("application/octet-stream");
        requestBody.addFormDataPart("file",_file.getName(),RequestBody.create(mediaType,_file));

        RequestBody body=requestBody.build();
        CountingRequestBody countingRequestBody=new CountingRequestBody(body, new CountingRequestBody.Listener() {
            @Override
            public void onProgress(long num, long total) {

                // num and total are longs, so the percentage is computed in float and then
                // truncated. For example, 512 of 2048 bytes gives 25.
                listener.onProgress((int )(100.0F*num/total));
            }
        });
        Request request=new Request.Builder()


                .addHeader("Content-Type", "multipart/form-data")
                .addHeader("X-Api-Key", Api_Key)
                .url(url).post(countingRequestBody)
                .build();
        // These timeouts are set on the shared static client, not on this call alone.
        client.setConnectTimeout(180, TimeUnit.SECONDS);
        client.setWriteTimeout(180,TimeUnit.SECONDS);
        client.setReadTimeout(180,TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req","req faile"+request.toString()+e.toString());
                // -1 is the failure signal, distinct from the 0-100 progress values.
                listener.onProgress(-1);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String string=response.body().string();
                // Any other status code leaves the listener uncalled; the body is still closed
                // below.
                if(response.code()==201||response.code()==200){
                    Gson gson=new Gson();
                    UpLoad upload=gson.fromJson(string,UpLoad.class);
                    String resource=upload.getFiles().getLocal().getRefs().getResource();
                    String filename=upload.getFiles().getLocal().getName();
                    Log.e("uploadfinish",""+string);
                    if(filename.endsWith(".stl")||filename.endsWith(".STL")){
                        AppConfig.getInstance().printPaused=true;
                        int end=filename.lastIndexOf(".");

                        // Here the slice request goes to the server's resource URL, not a local
                        // path. The G-code is named from the uploaded name without its extension,
                        // so "cube.stl" becomes "cube".
                        sliceAndPrint(filename.substring(0,end),resource,listener);

                    }else {
                        String stringJson="{\"command\": \"select\",\"print\": true}";

                        postJson(resource,stringJson,listener);
                        listener.onPrintStarted(true);
                    }
                }
                response.body().close();
            }
        });
    }

    public static void printUploadedFile(String filename, CanPrintListener listener){
        String localServerUrl=AppConfig.getInstance().localServerUrl;
        String uploadFolder="upload/";
        // Everything after the last "upload/" is the server-side name; for example,
        // "/mnt/sdcard/mksprint/upload/cube.gcode" gives "cube.gcode". If "upload/" is absent,
        // lastIndexOf returns -1, start becomes 6 and the first six characters are dropped.
        int start=filename.lastIndexOf(uploadFolder)+uploadFolder.length();
        String uploadedName=filename.substring(start);
        // print is false here, so the file is only selected, not started.
        String string="{\"command\": \"select\",\"print\": false}";
        String url=localServerUrl+"/api/files/local/"+uploadedName;
        postJson(url,string,listener);
        listener.onPrintStarted(true);
    }

    /**
     * On any HTTP response, calls listener.onPrintStarted(true) if a listener was given. Network
     * failures are only logged.
     */
    private static void postJson(String url,String stringJson,final CanPrintListener listener){
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        RequestBody requestBody = RequestBody.create(mediaType,stringJson );
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Api-Key", Api_Key)
                .url(url)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req","req faile"+request.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.e("上传成功",""+response.body().string());
                if(listener!=null){
                    listener.onPrintStarted(true);
                }
                response.body().close();
            }
        });
    }

    public static void logPrinterState(){
        String url=baseUrl+"/api/printer";
        // Fetches /api/printer through pOkhttp.Companion.get and logs the body when no exception
        // is reported.
        pOkhttp.Companion.get(url, new Function2<String, Exception, Unit>() {
            @Override
            public Unit invoke(String s, Exception e) {
                if (e == null) {
                    Log.d("kotlin", "s:" + s);
                }
                return null;

            }
        });
    }

    public static void httpGet(String url, final commandCallback callback){
        // url is a path appended to baseUrl, such as "/api/job". onSuccess receives the body for
        // any status code, and onError is called on a network failure.
        String httpurl=baseUrl+url;
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Api-Key", Api_Key)
                .url(httpurl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req","req faile"+request.toString());
                callback.onError();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String st=response.body().string();
                callback.onSuccess(st);
                response.body().close();
            }
        });
    }

    public interface  CanPrintListener{
        /**
         * Receives 0-100 during an upload, or -1 when the upload request fails.
         */
        void onProgress(int progress);
        /**
         * Can fire more than once for one print; see printFile and postJson.
         */
        void onPrintStarted(boolean canPrint);
    }


    public  interface FilelistListener{
    }

    public  interface commandCallback{
        void onSuccess(String string);
        void onError();
    }

    public interface ProCallBack{
        void onProgress(int progress);
        /**
         * status is 2 when the download succeeded and the file exists, and 3 when it failed, was
         * paused or was cancelled.
         */
        void onFinished(File file,int status);
    }
    /**
     * Stops downloadFile's loop when called from another thread. downloadFile resets the flag to
     * false at its start, so a call made before it starts has no effect.
     */
    public static void setCancelled(boolean cancel){
        cancelled=cancel;
    }
    /**
     * Blocks the calling thread until the download ends, so it should be run off the UI thread. It
     * deletes leftover files, queues the request, then polls its status.
     */
    @SuppressLint("SdCardPath")
    public static void downloadFile(String url,String filename,Context context,final ProCallBack proCallBack){
        cancelled=false;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
        String cloudGcodePath="/mnt/sdcard/cloud1.gocde";
        File cloudGcode=new File(cloudGcodePath);
        // Removes leftovers from an earlier download: two fixed cloud files and the upload copy
        // named by the pinyin form of filename.
        if(cloudGcode.exists()){
            cloudGcode.delete();
        }
        String pinyin=ToolUtils.toPinyin(filename);
        String uploadPath="/mnt/sdcard/mksprint/upload/"+pinyin;
        File uploadFile=new File(uploadPath);
        if(uploadFile.exists()){//是否存在文件，存在则删除
            uploadFile.delete();
        }
        String cloudStlPath="/mnt/sdcard/cloud1-1.stl";
        File cloudStl=new File(cloudStlPath);
        if(cloudStl.exists()){//是否存在文件，存在则删除
            cloudStl.delete();
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The destination name is toPinyin applied again to the converted name; its path is
        // recorded in AppConfig.sliceFilePath.
        String pinyin2=ToolUtils.toPinyin(pinyin);
        File file=new File( "/mnt/sdcard/mksprint/upload/"+pinyin2);
        AppConfig.getInstance().sliceFilePath=file.toString();
        request.setDestinationUri(Uri.fromFile(file));
        downloadId= downloadManager.enqueue(request);
        // Queries DownloadManager repeatedly with no delay between passes. The loop ends on
        // success, failure, pause or cancel.
        while(!cancelled){
            DownloadManager.Query query=new DownloadManager.Query();//使用downloadManager查询下载状态
            query.setFilterById(downloadId);
            Cursor cursor=downloadManager.query(query);
            if(cursor!=null&&cursor.moveToFirst()){


                int fileNameIdx=cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                int uriIdx=cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                cursor.getString(fileNameIdx);
                cursor.getString(uriIdx);

                int totalIdx=cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadIdx=cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int total =cursor.getInt(totalIdx);
                int download=cursor.getInt(downloadIdx);
                //下载状态
                int status=cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Integer percentage. For example, 3,000,000 of 12,000,000 bytes gives 300,000,000
                // / 12,000,000 = 25.
                progress=download*100/total;
                proCallBack.onProgress(download*100/total);
                if(status==DownloadManager.STATUS_SUCCESSFUL){//下载成功
                    if(file.exists()){
                        proCallBack.onFinished(file,2);
                    }

                    cursor.close();
                    break;
                } else if(status==DownloadManager.STATUS_FAILED||status==DownloadManager.STATUS_PAUSED){//下载失败或暂停
                    if(file.exists()){
                        file.delete();
                    }

                    proCallBack.onFinished(file,3);
                    cursor.close();
                    break;
                }
            }
            cursor.close();
        }
        // On cancel, the request is removed from DownloadManager, any partial file is deleted and
        // status 3 is reported.
        if(cancelled){
            downloadManager.remove(downloadId);
            if(file.exists()){

                file.delete();
            }

            proCallBack.onFinished(file,3);

        }
        // Clears AppConfig.slicing and the cancel flag on every way out of the loop.
        AppConfig.getInstance().slicing=false;
        cancelled=false;
    }


    /**
     * Gson builds the slice request from a map: fixed slicer and profile names, output named
     * filename + ".gcode", and print true so the server prints after slicing. It is posted to
     * resource, the file's URL on the server.
     */
    private static void sliceAndPrint( String filename, String resource, final CanPrintListener listener) {
        int positionX=0;
        int positionY=0;
        // When iscenter() is false, the position is half the bed's length and width; for example,
        // a 220 by 220 bed gives x 110 and y 110. When it is true, both stay 0.
        if(!AppConfig.getInstance().sysConfig.iscenter()){//判断模型是否跟随平台中心
            positionX=(int) (AppConfig.getInstance().sysConfig.getLength()/2.0F);
            positionY=(int)  (AppConfig.getInstance().sysConfig.getWidth()/2.0F);
        }
        Map<String,Object> position=new HashMap<>();
        position.put("x",positionX);
        position.put("y",positionY);
        Map<String,Object> map=new HashMap<>();
        map.put("command","slice");
        map.put("slicer","cura");
        map.put("gcode",filename+".gcode");
        map.put("printerProfile","_default");
        map.put("profile","Hight_Support");
        map.put("position",position);
        map.put("print",true);
        Gson gson=new Gson();
        String sliceJson=gson.toJson(map);
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");


        RequestBody requestBody = RequestBody.create(mediaType,sliceJson );
        Log.e("slicingjson",sliceJson);
        Request request=new Request.Builder()


                .addHeader("Content-Type", "multipart/form-data")
                .addHeader("X-Api-Key", Api_Key)
                .url(resource).post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("req","req faile"+request.toString()+e.toString());

            }

            @Override
            public void onResponse(Response response) throws IOException {
                String string=response.body().string();
                Log.e("slicingFinish",""+string);
                // 202 (accepted, work still running) counts as success alongside 200 and 201.
                if(response.code()==202||response.code()==201||response.code()==200){
                    listener.onPrintStarted(true);
                }
                response.body().close();
            }
        });
    }

    /**
     * Posts a form to AppConfig.serverUrl rather than the local baseUrl, without the API key
     * header. fileId is taken from serverAddress and printerNum from pinCode, and the reply is
     * only logged.
     */
    public static void notifyPrintResult(){
        String httpurl;
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        FormEncodingBuilder formEncodingBuilder=new FormEncodingBuilder();
        formEncodingBuilder.add("fileId",AppConfig.getInstance().serverAddress);
        formEncodingBuilder.add("userId",AppConfig.getInstance().userId);
        formEncodingBuilder.add("printerNum",AppConfig.getInstance().pinCode);
        httpurl= AppConfig.getInstance().serverUrl+"/printer/nodifyprintresult";

        Request request=new Request.Builder()
                .url(httpurl)
                .post(formEncodingBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("addScling","req faile"+request.toString()+e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String string=response.body().string();
                Log.e("response addScling",""+string);

                response.body().close();
            }
        });
    }
}
