/*
 * Keeps one long-lived TCP connection to a cloud server and acts on the JSON messages read from it
 * in a blocking loop inside connect. Replies go back over the same socket, while file lists and
 * download states go out as OkHttp form POSTs. connect splits the incoming text into single
 * objects, dispatchMessage filters them, and handleMessage routes them by substring checks to raw
 * commands, bind or unbind, file listing, local printing, or downloading and then printing. The
 * static socket holds the connection state, and every setting and printer flag is read and written
 * through AppConfig's shared instance. Connection attempts are gated by autoSave and a 30-second
 * window tracked in startTime.
 */
package com.socket;

import android.annotation.SuppressLint;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.example.protest.MainActivity;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.makebase.adapter.AppConfig;
import com.evbenor.entity.ServerFilelist;
import com.evbenor.entity.isBindEntity;
import com.evbenor.entity.recvBind;
import com.evbenor.entity.recvDirect;
import com.evbenor.entity.recvDownload;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.PrintControl.CanPrintListener;
import com.evbenor.toolsutil.PrintControl.ProCallBack;
import com.evbenor.toolsutil.PrintJob;
import com.evbenor.toolsutil.PrintUtil;
import com.evbenor.toolsutil.ToolUtils;
import com.evbenor.toolsutil.UpLoadTemp;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class PrinterClient {
	private static volatile PrinterClient instance = null;
	/**
	 * Shared by all callers; set by connect and cleared to null by connect, sendMessage or
	 * checkConnection when the link is judged lost, which makes the next connect open a fresh one.
	 */
	private static Socket socket = null;
	private static OkHttpClient httpClient = new OkHttpClient();
	private PrinterClient() {	}
	private ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(10);
	/**
	 * Double-checked locking on the volatile field; the lock object is AppConfig.class, so it is
	 * shared with any other code synchronizing on that class.
	 */
	public static PrinterClient getInstance() {
		if (instance == null) {
			synchronized (AppConfig.class) {
				if (instance == null) {
					instance = new PrinterClient();
				}
			}
		}
		return instance;
	}

	/**
	 * 处理后台的消息
	 */
	@SuppressLint("SdCardPath")
	public void handleMessage(String message) {
		try {
			Gson gson = new Gson();

				// 发送指令
				if (message.contains("direct")) {
					recvDirect bean = gson.fromJson(message, recvDirect.class);
					String jsonMsg = bean.getParameter().getValue();
					// The URL is the local server base plus the api name from the message, and the
					// value is forwarded unchanged as the command body.
					PrintControl.sendRawCommand(AppConfig.getInstance().localServerUrl+"/"+bean.getParameter().getApi(), jsonMsg);

				}
				// 绑定服务器的解析
				if (message.contains("bind")&&!message.contains("unbind")) {
					recvBind bean = gson.fromJson(message, recvBind.class);
					AppConfig.getInstance().deviceName = bean.getParameter().getValue()
							.getUsername();
				}
				// 发送文件列表
				if (message.contains("\"method\":\"files\"")) {
					recvDirect bean = gson.fromJson(message, recvDirect.class);
					String filePath = bean.getParameter().getValue();
					sendFileList(filePath);

				}
				// 本地打印
				if (message.contains("\"method\":\"printsdcardfile\"")) {
					recvDirect bean = gson.fromJson(message, recvDirect.class);
					String filePath = bean.getParameter().getValue();				
					File file = new File(filePath);
					// Paths that do not exist, are directories or are not a printable type
					// according to ToolUtils are ignored without a reply.
					if (file.exists() && file.isFile() && ToolUtils.isPrintableFile(file)) {
						startPrint(filePath);
					}
				}
				// 解除解析
				if (message.contains("unbind")) {
					recvBind bean = gson.fromJson(message, recvBind.class);
					AppConfig.getInstance().deviceName = "";

				}
				// 下载解析
				if (message.contains("download")) {
					// While heating, paused or printing, the request is refused with state 3, and
					// slicing is cleared so the refusal leaves no busy flag.
					if (AppConfig.getInstance().heating||AppConfig.getInstance().jobPaused||AppConfig.getInstance().printPaused||AppConfig.getInstance().printing) {
						AppConfig.getInstance().slicing = false;
						reportDownloadState(3);
						return;
					}
					AppConfig.getInstance().slicing = true;
					// Earlier downloaded and sliced files are deleted, then the thread sleeps a
					// second before parsing and fetching.
					File file = new File("/mnt/sdcard/mksprint/upload/cloudprint.gcode");
					if (file.exists()) {
						file.delete();
					}
					File file2 = new File("/mnt/sdcard/mksprint/upload/cloudprint-1.stl");
					if (file2.exists()) {
						file2.delete();
						
					}
					File file3 = new File("/mnt/sdcard/mksprint/upload/cloudprint-2.stl");
					if (file3.exists()) {
						file3.delete();
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					} 


					recvDownload bean = gson.fromJson(message, recvDownload.class);
					String downloadUrl=AppConfig.getInstance().serverUrl + bean.getParameter().getValue().getUrl();
					AppConfig.getInstance().printedLayers=1;

					File file4=new File("/mnt/sdcard/mkspv.jpg");
					if (file4.exists()) {
						file4.delete();
					}
					// Stored here because reportDownloadState reads the file id and user id from
					// AppConfig for every state it posts.
					AppConfig.getInstance().serverAddress=bean.getParameter().getValue().getPrintFileId();
					AppConfig.getInstance().userId=bean.getParameter().getValue().getUserId();
					// Takes the first registered activity, finishing all others, and casts it, so
					// that activity must be a MainActivity.
					final MainActivity activity=(MainActivity) PrintApp.getInstance().getTopActivity();
					// State 1 is posted before the download starts; the callback later posts
					// whatever status the download ends with.
					reportDownloadState(1);
					PrintControl.downloadFile(downloadUrl, "cloudprint.gcode", activity,new ProCallBack() {

						@Override
						public void onProgress(int progress) {
						}

						@Override
						public void onFinished(File downloaded, int status) {
							reportDownloadState(status);
							// Only status 2 leads to printing; any other status first posts that
							// status, then clears slicing and posts state 3 as well.
							if (status == 2) {
								// If heating or a pause began during the download, printing is not
								// started and slicing stays true.
								if (AppConfig.getInstance().heating||AppConfig.getInstance().jobPaused||AppConfig.getInstance().printPaused) {
									return;
								}
								Log.e("下载完成", "下载完成");
								AppConfig.getInstance().slicing=false;
								String filePath=downloaded.toString();
								// Only a file under the upload folder is printed, addressed by its
								// bare name through the local server's files API.
								if (filePath.contains("/mnt/sdcard/mksprint/upload")) {
									String fileName=filePath.substring(filePath.lastIndexOf("/")+1);
									PrintControl.printFile(AppConfig.getInstance().localServerUrl + "/api/files/local/" + fileName,new CanPrintListener() {

										@Override
										public void onProgress(int percent) {

										}

										@Override
										public void onPrintStarted(boolean can) {
											MainActivity activity=(MainActivity) PrintApp.getInstance().getTopActivity();
											AppConfig.getInstance().homed = true;
											AppConfig.getInstance().heating = true;
											activity.selectTab(0);
										}
									});
								}

							}else {
								AppConfig.getInstance().slicing = false;
								reportDownloadState(3);

							}
						}
					});
				}
			
		} catch (JsonSyntaxException | NullPointerException e) {
			AppConfig.getInstance().slicing=false;
			Log.d("json异常", "json异常");
		}
	}

	/**
	 * 发送消息
	 */
	public void sendMessage(String msg) {
		// Nothing is sent while autoSave is off; each send refreshes startTime, which pushes the
		// next allowed connect attempt 30 seconds away.
		if (AppConfig.getInstance().autoSave) {
			if (socket != null) {
				AppConfig.getInstance().startTime = System.currentTimeMillis();
				PrintWriter pw;
				try {
					OutputStream os = socket.getOutputStream();
					pw = new PrintWriter(os);
					pw.println(msg);
					pw.flush();

				} catch (SocketException e) {
					Log.d("重连", "重连");
				} catch (IOException e) {
					socket = null;
					connect();
					Log.d("重连", "重连");
				}
			} else {
				// With no socket, the message is dropped and a connection attempt is made instead.
				connect();
			}
		}
	}

	public void checkConnection() {
		try {
			// Sends one urgent byte as a probe; any failure, including a null socket, discards the
			// socket and reconnects if autoSave is on.
			socket.sendUrgentData(255);
		} catch (Exception e) {
			socket = null;
			if (AppConfig.getInstance().autoSave) {
				connect();
			}
		}
	}

	@SuppressWarnings("unused")
	public void connect() {
		// Allows at most one attempt per 30 seconds measured from startTime, which sendMessage
		// also updates.
		if (System.currentTimeMillis()
				- AppConfig.getInstance().startTime > 30*1000
				&& AppConfig.getInstance().autoSave) {
			AppConfig.getInstance().startTime = System.currentTimeMillis();
			try {
				if (socket == null) {
					// Connects to serverHost on fixed port 10086 with a 5-second timeout, then
					// waits 4 seconds before asking for the bind status.
					socket = new Socket();
					InetAddress serverAd = InetAddress
							.getByName(AppConfig.getInstance().serverHost);
					socket.connect(
							new InetSocketAddress(AppConfig.getInstance().serverHost, 10086),
							5 * 1000);
					AppConfig.getInstance().socket=socket;
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					queryBindStatus();
					// The call does not return while the session lasts: each read blocks for up to
					// 4096 bytes, and the loop ends only when autoSave turns off, the stream ends
					// or the server's idle notice arrives.
					while (AppConfig.getInstance().autoSave) {
						InputStream is = socket.getInputStream();
						byte[] buffer = new byte[1024 * 4];
						int count=is.read(buffer);
						if (count != -1) {
							String received=new String(buffer, 0, count);
							// 一次读到多条JSON时按"}{"拆开分别处理
							if (received.indexOf("}{")>0) {
								// Cuts where one object ends and the next begins, keeping each
								// brace with its own object; for example "{a}{b}{c}" dispatches
								// "{a}", then "{b}", then "{c}" after the loop.
								while(received.indexOf("}{")>0){
									if (received.indexOf("}{")>0) {
										dispatchMessage(received.substring(0,received.indexOf("}{")+1));
										received=received.substring(received.indexOf("}{")+1,(received.length()));
										
									}
								}
								dispatchMessage(received);
							}else {
								dispatchMessage(received);
							}
							//处理断开连接30s
							if (received.contains("more than 30s idle time disconnection....")) {
								Log.e("buffer","break");
								socket = null;
								break;
							}
						} else {
							// A read of -1 means the server closed the stream.
							socket.close();
							socket = null;
							break;
						}
					}

				}
			} catch (IOException e) {
				Log.d("h_bl", "连接失败，30秒后重连");
			} catch (NullPointerException e) {
				// startTime was just set, so this retry finds the 30-second window closed and
				// returns at once.
				connect();
			}catch (NetworkOnMainThreadException e) {
				Log.d("h_bl", "ping异常，30秒后重连");
			}
		}
	}
	private void dispatchMessage(String message) {
		// Method messages are ignored while printing, so server commands, bind changes and
		// downloads cannot act mid-print; bind-status replies are handled regardless.
		if (message.contains("method")&&!AppConfig.getInstance().printing) {
			handleMessage(message);
		}
		if (message.contains("\"isBinded\":true")) {
			handleBindStatus(message);
		}

	}
	//处理绑定状态
	private void handleBindStatus(String message) {
		Gson gson=new Gson();
		isBindEntity bindBean=gson.fromJson(message, isBindEntity.class);
		if (bindBean!=null) {
			// The user name from the bind-status reply becomes the displayed deviceName.
			AppConfig.getInstance().deviceName=bindBean.getParameter().getUsername();
		}
	}
	/**
	 * 处理解绑
	 */
public void removeBind(){
	// Same four-field object as queryBindStatus, differing only in method; it goes through
	// sendMessage, so it is dropped when no socket is open.
	Gson gson = new Gson();
	Map<String, String> map = new HashMap<String, String>();
	map.put("format", "json");
	map.put("method", "removeBind");
	map.put("id", AppConfig.getInstance().pinCode);
	map.put("type", "PRINTER");
	sendMessage(gson.toJson(map));
	
}
	/**
	 * 查询绑定状态
	 */
	public void queryBindStatus() {
		Gson gson = new Gson();
		Map<String, String> map = new HashMap<String, String>();
		map.put("format", "json");
		map.put("method", "getBindStatus");
		map.put("id", AppConfig.getInstance().pinCode);
		map.put("type", "PRINTER");
		sendMessage(gson.toJson(map));

	}

	/**
	 * 发送当前的温度，当前的进度等信息，异步发送
	 */
	
public void sendPrintingStatus(PrintJob job){
	// The payload carries the given job plus AppConfig's current printUtil as the status.
	UpLoadTemp bean = new UpLoadTemp();
	bean.setFormat("json");
	bean.setMethod("sendPrintingStatus");
	bean.setId(AppConfig.getInstance().pinCode);
	bean.setType("PRINTER");
	bean.setJobInfo(job);
	bean.setStatus(AppConfig.getInstance().printUtil);
	Gson gson=new Gson();
	sendMessage(gson.toJson(bean));
	}	
	private void startPrint(String path) {
		// Marks slicing and shows the bare file name as the status message before printing is
		// requested.
		AppConfig.getInstance().slicing = true;
		AppConfig.getInstance().statusMessage = path.substring(
				path.lastIndexOf("/") + 1, path.length());
		// Files already under the upload folder are printed by name through the local server; any
		// other path is uploaded first, and only that path clears slicing once printing starts.
		if (path.contains("/mnt/sdcard/mksprint/upload")) {
			String fileName=path.substring(path.lastIndexOf("/")+1);
			PrintControl.printFile(AppConfig.getInstance().localServerUrl + "/api/files/local/" + fileName,new CanPrintListener() {

				@Override
				public void onProgress(int percent) {

				}

				@Override
				public void onPrintStarted(boolean can) {
					AppConfig.getInstance().homed = true;
					AppConfig.getInstance().heating = true;
				}
			});
		}
		else {
			PrintControl.uploadAndPrint(path, new CanPrintListener() {
				
				@Override
				public void onProgress(int percent) {

				}
				@Override
				public void onPrintStarted(boolean can) {
					AppConfig.getInstance().slicing = false;

					AppConfig.getInstance().homed = true;
					AppConfig.getInstance().heating = true;
				}
			});
		}
	}

	/**
	 * 发送文件列表
	 */
	public void sendFileList(String path) {
	    ServerFilelist list=new ServerFilelist();
		list.setMethod("files");
		list.setFormat("json");
		list.setId(AppConfig.getInstance().pinCode);
		list.setType("PRINTER");
		List<ServerFilelist.FilesBean> filesList=new ArrayList<ServerFilelist.FilesBean>();
		// For the root path, one directory entry is added per storage location that currently
		// lists at least one file: the local upload folder, the external SD card and USB.
		if (path.equals("/")) {
			File dir = new File("/mnt/sdcard/mksprint/upload");
			File[] files = dir.listFiles();
			if (!(files==null)&&!(files.length==0)) {
				ServerFilelist.FilesBean file=new ServerFilelist.FilesBean();
				file.setIsDirectory(true);
				file.setName("local");
				file.setOrigin("local");
				file.setPath("/mnt/sdcard/mksprint/upload");
				file.setSize(0);
                filesList.add(file);
			}
			File sdDir = new File("/mnt/extsd");
			File[] sdFiles = sdDir.listFiles();
			if (!(sdFiles==null)&&!(sdFiles.length==0)) {
				ServerFilelist.FilesBean file=new ServerFilelist.FilesBean();
				file.setIsDirectory(true);
				file.setName("sdcard");
				file.setOrigin("sdcard");
				file.setPath("/mnt/extsd");
				file.setSize(0);
                filesList.add(file);
			}
			File usbDir = new File("/mnt/usbhost1");
			File[] usbFiles = usbDir.listFiles();
			if (!(usbFiles==null)&&!(usbFiles.length==0)) {
				ServerFilelist.FilesBean file=new ServerFilelist.FilesBean();
				file.setIsDirectory(true);
				file.setName("usb");
				file.setOrigin("usb");
				file.setPath("/mnt/usbhost1");
				file.setSize(0);
                filesList.add(file);
			}

		}else {
			File dir = new File(path);
			File[] files = dir.listFiles();
			if (!(files==null)&&!(files.length==0)) {
				// Origin comes from the path prefix and defaults to local; entries of one
				// directory share a prefix, so they all get the same origin.
				String origin="local";
				
				for (int i = 0; i < files.length; i++) {
					// Only directories and printable files are listed, with size taken from
					// File.length.
					if (files[i].isDirectory()||ToolUtils.isPrintableFile(files[i])) {
						if (files[i].toString().contains("/mnt/usbhost")) {
							origin="usb";
						}else if (files[i].toString().contains("/mnt/extsd")) {
							origin="sdcard";
						}
						ServerFilelist.FilesBean file=new ServerFilelist.FilesBean();
						file.setIsDirectory(files[i].isDirectory());
						file.setName(files[i].getName());
						file.setOrigin(origin);
						file.setPath(files[i].toString());
						file.setSize(files[i].length());
		                filesList.add(file);
					}

				}
			}
		}
		list.setFiles(filesList);
		Gson gson=new Gson();
        // Sent over HTTP rather than the socket, as the single form field fileValues.
        postForm("/printer/nodifyfiles", gson.toJson(list));
	}
	
	/**
	 * 发送硬件信息给服务器，可用来查询硬件是否正常
	 */
	
public void sendStatus(PrintUtil util){
	UpLoadTemp bean = new UpLoadTemp();
	bean.setFormat("json");
	bean.setMethod("sendStatus");
	bean.setId(AppConfig.getInstance().pinCode);
	bean.setType("PRINTER");
	bean.setStatus(util);
	Gson gson=new Gson();
	sendMessage(gson.toJson(bean));
	}

	/**
	 * Posts asynchronously on OkHttp's threads; the response is read only to log it.
	 */
	private void postForm(String url, String jsonValues) {
		final MediaType JSON= MediaType.parse("application/json; charset=utf-8");
		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();//创建表单请求体
		formEncodingBuilder.add("fileValues", jsonValues);//传递键值对参数
		url = AppConfig.getInstance().serverUrl + url;
		Request request = new Request.Builder()//创建Request 对象。
				.url(url)
				.post(formEncodingBuilder.build())//传递请求体
				.build();
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e("addScling","req faile"+request.toString()+e.toString());
			}

			@Override
			public void onResponse(Response response) throws IOException {
				Log.e("response addScling", ""+response.body().string());
				response.body().close();
			}
		});
	}

	/**
	 * Posts the state with file id, user id and printer number to /printer/downloaded; callers
	 * pass 1 before a download, 3 on refusal or failure, and the download's own final status.
	 */
	private void reportDownloadState(int state) {
		final MediaType JSON= MediaType.parse("application/json; charset=utf-8");
		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();//创建表单请求体
		formEncodingBuilder.add("type", String.valueOf(state));//传递键值对参数
		formEncodingBuilder.add("printFileId", AppConfig.getInstance().serverAddress);//传递键值对参数
		formEncodingBuilder.add("userId", AppConfig.getInstance().userId);//传递键值对参数
		formEncodingBuilder.add("printerNum", AppConfig.getInstance().pinCode);//传递键值对参数

		String url = AppConfig.getInstance().serverUrl + "/printer/downloaded";
		Request request = new Request.Builder()//创建Request 对象。
				.url(url)
				.post(formEncodingBuilder.build())//传递请求体
				.build();
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e("addScling","req faile"+request.toString()+e.toString());
			}

			@Override
			public void onResponse(Response response) throws IOException {
				Log.e("response addScling", ""+response.body().string());
			}
		});

	}
	
}
