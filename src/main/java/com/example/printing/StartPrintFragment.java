/*
 * Lets the user pick a file from one of three local storage roots or from a paged cloud model
 * library and send it to the printer. `onCreateView` wires every listener, starts on the internal
 * upload folder and fetches the cloud model types in the background. Tapping a G-code file leads
 * to a confirm dialog and then `printFile`. Other printable files go through `ModelLoadTask` and
 * `OpenSTLActivity`, then `printLastDownload`. A cloud item is downloaded by `downloadModel`, then
 * handled by `printPendingTask`. The flows share the `AppConfig` singleton, the `progressDialog`
 * field and the `downloading` and `modelLoading` flags, which keep a second download or model load
 * from starting.
 */
package com.example.printing;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.protest.MainActivity;
import com.example.protest.R;
import com.selnero.customui.LoadingDialog;
import com.selnero.customui.MButton;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.CloudGridAdapter;
import com.makebase.adapter.FileListAdapter;
import com.evbenor.entity.ChooseItem;
import com.evbenor.entity.CloudBean;
import com.evbenor.entity.CloudItemBean;
import com.evbenor.opengl.ModelLoader;
import com.evbenor.opengl.OpenSTLActivity;
import com.evbenor.toolsutil.CloudServer;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.ToolUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SdCardPath")
public class StartPrintFragment extends Fragment{
	
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the fragment. Network callbacks post list refreshes and dialogs through it.
	 */
	private Handler mhandler = new Handler();
	public static String TAG = "StartPrintFragment";
	/**
	 * `currentPath` is the label shown while browsing local folders: the source button's text plus
	 * one appended segment per folder entered. `cloudPath` is the breadcrumb for the cloud grid,
	 * with its levels separated by "/".
	 */
	private String currentPath = "", cloudPath = "模型库";
	/**
	 * Saved by `loadCloudSource` so `onBottomReached` can ask for the next page of the same
	 * subtype.
	 */
	private String currentTypeId;
	private List<File> fileList = new ArrayList<File>();
	/**
	 * `switchSource` sets both; `openParentDirectory` refuses to climb above `rootDir`.
	 */
	private File currentDir, rootDir;
	/**
	 * One-based page number of cloud items. The up button resets it to 1 and `onBottomReached`
	 * raises it; `refreshItemsTask` replaces the list on page 1 and appends on later pages.
	 */
	private int page = 1;
	private ModelLoadTask loadTask;
	private MButton usbLayout;
	private MButton hostLayout;
	private MButton sdcardLayout;
	private MButton cloudLayout;
	/**
	 * Set when a cloud item's details are requested and cleared on failure, on cancel, on download
	 * result 3, when `printPendingFile` has issued its print request, or when a model load ends.
	 * While it is true, tapping a cloud item shows the connecting dialog instead of starting
	 * another download.
	 */
	private boolean downloading = false;
	/**
	 * `progressDialog` is reused by the delete confirm, the print confirm, print progress and
	 * download progress. Each flow overwrites the field, so callbacks test it for null before use.
	 */
	private LoadingDialog loadingDialog, progressDialog,connectDialog;
	private LoadingDialog downloadDialog;
	private ListView fileListView;
	private GridView cloudGrid;
	private CloudGridAdapter adapter;
	private TextView pathText;
	private LinearLayout upLayout;
	private String currentSource = "";
	private SwipeRefreshLayout fileRefreshLayout, gridRefreshLayout;
	private FileListAdapter fileListAdapter;
	private boolean isCloudSource, isCloudTypeSource = false;
	private CloudBean cloudBean;
	/**
	 * This same list object is handed to `CloudGridAdapter` in `initView`. `refreshTypesTask`
	 * refills it in place with clear and addAll instead of assigning a new list.
	 */
	private List<CloudBean.RowsBean.ModelTypesBean> modelTypes = new ArrayList<CloudBean.RowsBean.ModelTypesBean>();
	private CloudItemBean cloudItemBean;
	private List<CloudItemBean.RowsBean> cloudItems = new ArrayList<CloudItemBean.RowsBean>();
	/**
	 * Files of a cloud model that has more than one file. `chooseFileTask` and the download thread
	 * it starts both index into it.
	 */
	private List<ChooseItem.RowsBean.ModelFilesBean> chooseItemBeans = new ArrayList<ChooseItem.RowsBean.ModelFilesBean>();
	/**
	 * Set when a download finishes with result 2; `printPendingTask` and `printPendingFile` read
	 * it.
	 */
	private File downloadedFile;
	/**
	 * True from the moment a `ModelLoadTask` is started until it finishes or is cancelled. While
	 * it is set, no second task is launched.
	 */
	private boolean modelLoading = false;
	/**
	 * Time of the last accepted tap on the file list, used to drop taps that come less than a
	 * second later.
	 */
	private long lastClickTime = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frame_startprint, null);
		// `initView` must run first: it creates the adapter and the refresh layouts that the types
		// callback touches once the response arrives.
		initView(view);
		loadCloudTypes();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation, applies the hidden flag saved by `onSaveInstanceState`, so the fragment
		// comes back hidden or shown as before. A fresh start has a null bundle and skips this.
		if(savedInstanceState !=null){
			boolean isSupportHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if(isSupportHidden){
				transaction.hide(this);
			}else{
				transaction.show(this);
			}
			transaction.commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden());
	}

	/**
	 * Order matters here. The grid adapter must exist before `initListener`, which registers its
	 * bottom listener. `initButton`, `initRefreshLayout` and the file list adapter must all be set
	 * up before the closing `switchSource` call, which toggles the refresh layouts and refills the
	 * list.
	 */
	private void initView(View v){
		cloudGrid = (GridView) v.findViewById(R.id.CloudGrid);
		adapter = new CloudGridAdapter(getActivity(),modelTypes);
		initListener();
		cloudGrid.setAdapter(adapter);
		upLayout = (LinearLayout) v.findViewById(R.id.layout);
		initButton(v);
		initRefreshLayout(v);
		fileListView = (ListView) v.findViewById(R.id.start_lv);
		pathText = (TextView) v.findViewById(R.id.start_tv);
		upLayout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View clicked) {
				// Cloud mode is recognised by the file list being hidden. There the up button
				// climbs one grid level; in local mode it opens the parent folder.
				page = 1;
				if(fileListView.getVisibility()==View.GONE){
					// From the item level (child state) it returns to the subtypes of the
					// remembered parent type; from the subtype level it returns to the top-level
					// types. At the top level nothing happens.
					if(adapter.isShowingChildren()){
						if(adapter.isChildState()){
							page = 1;
							adapter.setShowingChildren(true,adapter.getParentPosition());
						}else{
							adapter.setShowingChildren(false,0);		
						}
						
						// Drops the last breadcrumb segment, e.g. "Lib/Toys/Cars" becomes
						// "Lib/Toys". A text with no "/" after index 0 is left unchanged.
						cloudPath = pathText.getText().toString();
						int lastIndex = cloudPath.lastIndexOf("/");
						if(lastIndex>0){
							cloudPath = cloudPath.substring(0, lastIndex);
						}
						pathText.setText(cloudPath);
						adapter.notifyDataSetChanged();
					}
				}else{
					openParentDirectory();
				}
			}
		});
		fileListAdapter = new FileListAdapter(getActivity(), fileList);
		fileListView.setAdapter(fileListAdapter);
		// A long press asks before deleting. The dialog shows only the name after the last "/", so
		// "/mnt/extsd/a/part.gcode" is shown as "part.gcode".
		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final File file = fileList.get(position);
				progressDialog = ToolUtils.createProgressDialog(getActivity());
				progressDialog.setMessage(getResources().getString(R.string.isdel)+file.toString().substring(file.toString().lastIndexOf("/")+1,file.toString().length()));
				progressDialog.setPositiveText(getResources().getString(R.string.dlgsubmit));
				progressDialog.setNegativeText(getResources().getString(R.string.nosave));
				Point outSize = new Point();
				getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
				// Dialogs are sized to half the screen width and 40% of its height, e.g. 1024x600
				// gives 512x240.
				int width = (int)(outSize.x * 0.5f);
				int height = (int)(outSize.y * 0.4f);
				progressDialog.setSize(width, height);
				progressDialog.setActionListener(new LoadingDialog.DialogActionListener() {
					@Override
					public void onPositive() {
						
						progressDialog.dismiss();
						progressDialog = null;
						if(file.exists()){
							file.delete();
							// Re-lists the current folder after the delete so the removed row
							// disappears.
							File[] childs = currentDir.listFiles();
							refreshLocalFiles(childs);
							}
					}
					@Override
					public void onNegative() {
						progressDialog.dismiss();
						progressDialog = null;
					}
				});
				progressDialog.show();
				return true;
			}
		});
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long currentTime = System.currentTimeMillis();

				// ignore repeated taps within one second
				if(currentTime - lastClickTime>1000){
					lastClickTime = currentTime;
				// Items are counted in the order `refreshLocalFiles` built them, so a position
				// maps straight into `fileList`.
				File clickedFile = fileList.get(position);
					if(clickedFile.isFile()){
							// A file is accepted only while `AppConfig`'s `slicing` flag is false.
							// Otherwise the download dialog is shown, unless it is already open.
							if(!AppConfig.getInstance().slicing){
								// Records the chosen file in the shared config and resets
								// `printedLayers` to 0 and `printPaused` to true before anything
								// starts. Any existing file at the fixed jpg path is then removed.
								AppConfig.getInstance().sliceFilePath = clickedFile.toString();
								AppConfig.getInstance().printedLayers = 0;
                                AppConfig.getInstance().printPaused = true;
								File file = new File("/mnt/sdcard/mkspv.jpg");
								if(file.exists()){
									file.delete();
								}
								String path = clickedFile.toString();
								AppConfig.getInstance().statusMessage = path.substring(path.lastIndexOf("/")+1);
								// Printing needs the serial link open; without it, only the
								// connecting dialog appears (once).
								if(AppConfig.getInstance().serialOpen){
                                    // G-code files get a print confirm. Any other printable file
                                    // is rendered by `ModelLoadTask`, which later opens
                                    // `OpenSTLActivity`.
                                    if(ToolUtils.matchesGcodeExtension(clickedFile)){
										progressDialog = ToolUtils.createProgressDialog(getActivity());
										progressDialog.setMessage(getResources().getString(R.string.isprint)+AppConfig.getInstance().statusMessage);
										progressDialog.setPositiveText(getResources().getString(R.string.dlgsubmit));
										progressDialog.setNegativeText(getResources().getString(R.string.nosave));
										Point outSize = new Point();
										getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
										int width = (int)(outSize.x * 0.5f);
										int height = (int)(outSize.y * 0.4f);
										progressDialog.setSize(width, height);
										final File target = clickedFile;
										progressDialog.setActionListener(new LoadingDialog.DialogActionListener() {
											@Override
											public void onPositive() {
												progressDialog.dismiss();
												progressDialog = null;
												// The file is checked again because it may have been
												// deleted while the dialog was open.
												if(target.exists()){
													printFile(target);
												}
											}
											@Override
											public void onNegative() {
												progressDialog.dismiss();
												progressDialog = null;
											}
										});
										progressDialog.show();
									}else if (!modelLoading){
										modelLoading = true;
										loadTask = new ModelLoadTask();
										loadTask.execute(clickedFile.toString());
									}
									
								}else{
									if(connectDialog == null || !connectDialog.isShowing()){
										showConnectingDialog();
									}
								}
							}else{
								if(downloadDialog == null || !downloadDialog.isShowing()){
									showDownloadDialog();
								}
							}
					}else{
						// Anything that is not a regular file is treated as a folder and opened.
						browseDirectory(clickedFile);
					} 
				}
			}
		});
		switchSource("/sdcard/mksprint/upload");
	}
	private void browseDirectory(File dir) {
		// `listFiles` returns null for an unreadable folder; `refreshLocalFiles` turns that into
		// an empty list. `updatePath` then appends the folder's name to the label.
		File[] children = dir.listFiles();
		currentDir = dir;
		refreshLocalFiles(children);
		updatePath(false);
	}
	private void initListener(){
		// The grid has three levels: top-level types, subtypes of one type (showing children), and
		// model items (child state). Cloud use requires `AppConfig`'s `autoSave` flag; when it is
		// false, only a toast appears.
		cloudGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
				if(AppConfig.getInstance().autoSave){
					if(!adapter.isChildState()){
						// A tap on a top-level type opens its subtypes, and the breadcrumb becomes
						// the cloud label plus "/" plus the type name.
						if(!adapter.isShowingChildren()){
							adapter.setShowingChildren(true,position);
							adapter.notifyDataSetChanged();
							int firstIndex = cloudPath.indexOf("/");
							if(firstIndex>0){
								cloudPath = cloudPath.substring(0, firstIndex);
							}
							cloudPath = getResources().getString(R.string.cloud)+"/"+modelTypes.get(position).getName().toString();
						}else{
							// A tap on a subtype looks up its id under the remembered parent type
							// and requests that subtype's items at the current page. The
							// breadcrumb then gets three segments.
							String typeId = modelTypes.get(adapter.getParentPosition()).getChildren().get(position).getId().toString();
							loadCloudSource(typeId);
							adapter.setSelectedPosition(position);
							int lastIndex = cloudPath.lastIndexOf("/");
							if(lastIndex>0){
								cloudPath = cloudPath.substring(0, lastIndex);
							}
							cloudPath = getResources().getString(R.string.cloud)+"/"+modelTypes.get(adapter.getParentPosition()).getName().toString()+"/"+modelTypes.get(adapter.getParentPosition()).getChildren().get(position).getName().toString();
						}	
						pathText.setText(cloudPath);
					}else{
						if(!AppConfig.getInstance().slicing){
							// If a download is already running or the serial link is closed, the
							// connecting dialog is shown instead of starting a new download.
							if(downloading || !AppConfig.getInstance().serialOpen){
								if(connectDialog == null || !connectDialog.isShowing()){
									showConnectingDialog();
								}
							}else{
								Toast.makeText(getActivity(), getResources().getString(R.string.dlgdownloading), Toast.LENGTH_SHORT).show();
								// Set before the request so further taps are turned away until
								// this download ends or fails.
								downloading = true;
								Map<String,String> map = new HashMap<String,String>();
								map.put("modelId", cloudItems.get(position).getId());
								CloudServer.post("/mobile/listmodeldetails", map, new CloudServer.PostBackListener() {
									@Override
									public void onSuccess(String result) {
										com.google.gson.Gson gson = new com.google.gson.Gson();
										try {
											ChooseItem chooseItem = gson.fromJson(result, ChooseItem.class);
											// With more than one file, the user picks one through
											// `chooseFileTask`; with exactly one, it downloads at
											// once. An empty file list makes `get(0)` throw
											// `IndexOutOfBoundsException`, which is caught and
											// clears `downloading`.
											if(chooseItem.getRows().getModelFiles().size()>1){
												chooseItemBeans = chooseItem.getRows().getModelFiles();
												mhandler.postDelayed(chooseFileTask, 0);
											}else{
												// The download URL is `imageBaseUrl` joined directly
												// to the file's path, with no separator added.
												String downloadUrl = AppConfig.getInstance().imageBaseUrl+chooseItem.getRows().getModelFiles().get(0).getPath();
												downloadModel(downloadUrl, chooseItem.getRows().getModelFiles().get(0).getFileName());
											}
										} catch (com.google.gson.JsonSyntaxException | IndexOutOfBoundsException e) {
											e.printStackTrace();
											downloading = false;
										}
									}
									
									@Override
									public void onFailure() {
										// Clearing the flag lets the user retry with another tap.
										downloading = false;
									}
								});
							}
							
						}else{
							if(downloadDialog == null || !downloadDialog.isShowing()){
								showDownloadDialog();
							}
						}
					}
				}else{
					Toast.makeText(getActivity(), getResources().getString(R.string.notcloud), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		adapter.setOnBottomListener(new CloudGridAdapter.OnBottomListener() {
			@Override
			public void onBottomReached() {
                    // `page` is raised only when the adapter reports more data.
                    // `setCanLoadMore(false)` keeps repeated bottom events from firing more
                    // requests for the same page.
                    if(adapter.canLoadMore()){
						page++;
						loadCloudSource(currentTypeId);
						adapter.setCanLoadMore(false);
						Toast.makeText(getActivity(), getResources().getString(R.string.clfm), Toast.LENGTH_SHORT).show();
					}else if(!adapter.canLoadMore() && page > 1){
						Toast.makeText(getActivity(), getResources().getString(R.string.nomore), Toast.LENGTH_SHORT).show();	
					}
			}
		});
	}
	/**
	 * Runs on `mhandler` after a types request, whether it succeeded or failed, so the
	 * pull-to-refresh spinner always stops. With no parsed response, the grid keeps its old types.
	 */
	Runnable refreshTypesTask = new Runnable() {
		@Override
		public void run() {
			gridRefreshLayout.setRefreshing(false);
			if(cloudBean!=null){
				modelTypes.clear();
				modelTypes.addAll(cloudBean.getRows().getModelTypes());
			}
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Shows a progress dialog with only the positive button and records the full path as
	 * `statusMessage`. Files under the upload folder are printed by URL through `printFile`; every
	 * other file goes through `uploadAndPrint`.
	 */
	private void printFile(File file) {
		progressDialog = ToolUtils.createProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.readyprint));
		progressDialog.setPositiveText(getResources().getString(R.string.nosave));
		progressDialog.setNegativeVisibility(View.GONE);
		Point outSize = new Point();
		AppConfig.getInstance().statusMessage = file.toString();
		getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
		int width = (int)(outSize.x * 0.5f);
		int height = (int)(outSize.y * 0.4f);
		progressDialog.setSize(width, height);
		progressDialog.show();
		// The short path is everything after the last "upload/", e.g.
		// "/mnt/sdcard/mksprint/upload/sub/a.gcode" gives "sub/a.gcode". The print URL is then
		// `localServerUrl` + "/api/files/local/sub/a.gcode".
		if(file.toString().contains("/mnt/sdcard/mksprint/upload")){
			String fileName = file.toString();
			String baseName = "upload/";
			int location = file.toString().lastIndexOf(baseName);
			int locationLen = baseName.length();
			String shortPath = fileName.substring(location+locationLen);
			PrintControl.printFile(AppConfig.getInstance().localServerUrl+"/api/files/local/"+shortPath,
					new PrintControl.CanPrintListener() {
				@Override
				public void onPrintStarted(boolean result) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// The cast assumes the host activity is `MainActivity`. Tab 0 is selected once
					// the print has started.
					MainActivity mainActivity = (MainActivity) getActivity();
					AppConfig.getInstance().homed = true;
					AppConfig.getInstance().heating = true;
					mainActivity.selectTab(0);
				}

				@Override
				public void onProgress(int progress) {
					if (progressDialog != null) {
						// A progress of -1 closes the dialog and drops the field. A reported 100
						// is shown as 99; the dialog is finally closed by `onPrintStarted`.
						if (progress == -1) {
							progressDialog.dismiss();
							if (progressDialog != null) {
								progressDialog = null;
							}
						} else {
							if (progress == 100) {
								progress = 99;
							}
							progressDialog.setProgress(progress);
						}
					}
				}
			});
		}else{
			// The file is not under the upload folder, so `PrintControl` uploads it first; the
			// callbacks behave the same as in the branch above.
			PrintControl.uploadAndPrint(file.toString(),
					new PrintControl.CanPrintListener() {
						@Override
						public void onPrintStarted(boolean result) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							MainActivity mainActivity = (MainActivity) getActivity();
							AppConfig.getInstance().homed = true;
							AppConfig.getInstance().heating = true;
							mainActivity.selectTab(0);
						}

					@Override
					public void onProgress(int progress) {
						if (progressDialog != null) {
							if (progress == -1) {
								progressDialog.dismiss();
								if (progressDialog != null) {
									progressDialog = null;
								}
							} else {
								if (progress == 100) {
									progress = 99;
								}
								progressDialog.setProgress(progress);
							}
						}
					}
				}
			);
		}
	}
	/**
	 * Polls every 100 ms while `downloadDialog` is showing. It stops after dismissing the dialog
	 * and showing a toast once `slicing` is false or `PrintControl.progress` reaches 100, or when
	 * the user has already closed the dialog.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (downloadDialog != null && downloadDialog.isShowing()) {
				if(!AppConfig.getInstance().slicing || PrintControl.progress == 100){
					downloadDialog.dismiss();
					Toast.makeText(getActivity(), getResources().getString(R.string.dlfinish), Toast.LENGTH_SHORT).show();
				}else{
					downloadDialog.setProgress(PrintControl.progress);
					delayHandler.postDelayed(progressUpdater,100);
				}
			}
		}
	};
	private Handler delayHandler = new Handler();
	/**
	 * Posted after a download ends with result 2. It records the downloaded file in the config
	 * with `printedLayers` 1 and `printPaused` true. It then prints G-code directly, or loads any
	 * other file as a model unless a load is already running.
	 */
	Runnable printPendingTask = new Runnable() {
		@Override
		public void run() {
			AppConfig.getInstance().sliceFilePath = downloadedFile.toString();
            AppConfig.getInstance().printedLayers = 1;
            AppConfig.getInstance().printPaused = true;
			File file = new File("/mnt/sdcard/mkspv.jpg");
			if(file.exists()){
				file.delete();
			}
            if(ToolUtils.matchesGcodeExtension(downloadedFile)){
				printPendingFile();
			}else if(!modelLoading){
              modelLoading = true;
			  loadTask = new ModelLoadTask();
			  loadTask.execute(downloadedFile.toString());
			}
		}
	};
	/**
	 * Shows the file chooser on the handler thread. Tapping entry `which` downloads that entry on
	 * a new thread and then closes the chooser; the index matches the order in which
	 * `showChooseDialog` built its names.
	 */
	Runnable chooseFileTask = new Runnable() {
		@Override
		public void run() {
			showChooseDialog(chooseItemBeans, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Thread chooseThread = new Thread(new Runnable() {
						@Override
						public void run() {
							String downloadUrl = AppConfig.getInstance().imageBaseUrl + chooseItemBeans.get(which).getPath();
							downloadModel(downloadUrl,chooseItemBeans.get(which).getFileName());
							dialog.dismiss();
						}
					});
					chooseThread.start();
				}
			});
		}
	};
	/**
	 * Prints the downloaded file using the same upload-folder split as `printFile`. When the file
	 * had to be uploaded, the downloaded copy is deleted once printing starts.
	 */
	private void printPendingFile() {
		progressDialog = ToolUtils.createProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.readyprint));
		progressDialog.setPositiveText(getResources().getString(R.string.nosave));
		progressDialog.setNegativeVisibility(View.GONE);
		Point outSize = new Point();
		AppConfig.getInstance().statusMessage = downloadedFile.toString();
		getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
		int width = (int)(outSize.x * 0.5f);
		int height = (int)(outSize.y * 0.4f);
		progressDialog.setSize(width, height);
		progressDialog.setActionListener(new LoadingDialog.DialogActionListener() {
			@Override
			public void onPositive() {
				progressDialog.dismiss();
			}
			@Override
			public void onNegative() {
				progressDialog.dismiss();
			}
		});
		progressDialog.show();
		if(downloadedFile.toString().contains("/mnt/sdcard/mksprint/upload")){
			String fileName = downloadedFile.toString();
			String baseName = "upload/";
			int location = downloadedFile.toString().lastIndexOf(baseName);
			int locationLen = baseName.length();
			String shortPath = fileName.substring(location+locationLen);
			PrintControl.printFile(AppConfig.getInstance().localServerUrl+"/api/files/local/"+shortPath,
					new PrintControl.CanPrintListener() {
				@Override
				public void onPrintStarted(boolean result) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					MainActivity mainActivity = (MainActivity) getActivity();
					AppConfig.getInstance().homed = true;
					AppConfig.getInstance().heating = true;
					mainActivity.selectTab(0);
				}

				@Override
				public void onProgress(int progress) {
					if (progressDialog != null) {
						if (progress == -1) {
							progressDialog.dismiss();
							if (progressDialog != null) {
								progressDialog = null;
							}
						} else {
							if (progress == 100) {
								progress = 99;
							}
							progressDialog.setProgress(progress);
						}
					}
				}
			});
		}else{
			PrintControl.uploadAndPrint(downloadedFile.toString(),
					new PrintControl.CanPrintListener() {
						@Override
						public void onPrintStarted(boolean result) {
							if (downloadedFile.exists()) {
								downloadedFile.delete();
							}
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							MainActivity mainActivity = (MainActivity) getActivity();
							AppConfig.getInstance().homed = true;
							AppConfig.getInstance().heating = true;
							mainActivity.selectTab(0);
						}
						@Override
						public void onProgress(int progress) {
							if (progressDialog != null) {
								if (progress == -1) {
									progressDialog.dismiss();
									if (progressDialog != null) {
										progressDialog = null;
									}
								} else {
									if (progress == 100) {
										progress = 99;
									}
									progressDialog.setProgress(progress);
								}
							}
						}
					}
      		);
		}
		// `downloading` is cleared as soon as the print request has been issued, without waiting
		// for its callbacks.
		downloading = false;
	}
	/**
	 * Posted by `downloadModel` so the download dialog exists before progress arrives. The
	 * positive button cancels the transfer through `PrintControl.setCancelled` and clears
	 * `downloading`; the negative button only closes the dialog.
	 */
	Runnable showDownloadDialogTask = new Runnable() {
		@Override
		public void run() {
			progressDialog = ToolUtils.createProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.dlgdownloading));
			progressDialog.setPositiveText(getResources().getString(R.string.nosave));
			progressDialog.setNegativeText(getResources().getString(R.string.dlbg));
			Point outSize = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
			int width = (int)(outSize.x * 0.5f);
			int height = (int)(outSize.y * 0.4f);
			progressDialog.setSize(width, height);
			progressDialog.setActionListener(new LoadingDialog.DialogActionListener() {
				@Override
				public void onPositive() {
					PrintControl.setCancelled(true);
					downloading = false;
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				@Override
				public void onNegative() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
			progressDialog.show();
		}
	};
	/**
	 * Page 1 replaces the list with the response rows and disables loading more; later pages
	 * append. A page with fewer than 10 rows also shows a toast, e.g. page 3 returning 4 rows is
	 * appended and the toast appears.
	 */
	Runnable refreshItemsTask = new Runnable() {
		@Override
		public void run() {
			if(cloudItemBean != null){
				if(page == 1){
					cloudItems.clear();
					cloudItems = cloudItemBean.getRows();
					adapter.setCanLoadMore(false);
				}else{
					cloudItems.addAll(cloudItemBean.getRows());
				}	
				adapter.setSearchResults(cloudItems);
				if(cloudItemBean.getRows().size()<10){
					Toast.makeText(getActivity(), getResources().getString(R.string.SFToast), Toast.LENGTH_SHORT).show();
				}
			}
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Names are listed in the same order as the beans, so the click index selects the matching
	 * file. Entry 0 is pre-checked. The dialog cannot be cancelled, so the user either taps an
	 * entry or presses the button, which clears `downloading`.
	 */
	private Dialog showChooseDialog(List<ChooseItem.RowsBean.ModelFilesBean> chooseItemBeans,DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ChooseDialog);
		builder.setTitle(getResources().getString(R.string.csone));
		String[] array = new String[chooseItemBeans.size()];
		for (int i = 0; i < chooseItemBeans.size(); i++) {
			array[i] = chooseItemBeans.get(i).getFileName();
		}
		builder.setSingleChoiceItems(array, 0, onClickListener);
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.nosave), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downloading = false;
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * Message-only dialog with the progress bar hidden; both buttons just dismiss it. Callers
	 * check `isShowing` first so dialogs don't stack.
	 */
	private void showConnectingDialog() {
		connectDialog = ToolUtils.createProgressDialog(getActivity()); 
		connectDialog.setMessage(getResources().getString(R.string.connecting)); 
		connectDialog.setPositiveText(getResources().getString(R.string.dlgsubmit)); 
		connectDialog.hideProgress(); 
		Point outSize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
		int width = (int)(outSize.x * 0.5f);
		int height = (int)(outSize.y * 0.4f);
		connectDialog.setSize(width, height);
		connectDialog.setActionListener(new LoadingDialog.DialogActionListener() 
		{ 

			@Override 
			public void onPositive() { 

				 connectDialog.dismiss(); 
			} 
			@Override 
			public void onNegative() { 
				connectDialog.dismiss(); 
			} 
		}); 
		connectDialog.show(); 
	}
	/**
	 * The negative button cancels the transfer through `PrintControl`; the positive button only
	 * hides the dialog. `progressUpdater` is started at once to drive the bar.
	 */
	private void showDownloadDialog() {
		downloadDialog = ToolUtils.createProgressDialog(getActivity()); 
		downloadDialog.setMessage(getResources().getString(R.string.connecting)); 
		downloadDialog.setPositiveText(getResources().getString(R.string.dlbg)); 
		downloadDialog.setNegativeText(getResources().getString(R.string.cancelprint)); 
		Point outSize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
		int width = (int)(outSize.x * 0.5f);
		int height = (int)(outSize.y * 0.4f);
		downloadDialog.setSize(width, height);
		downloadDialog.setActionListener(new LoadingDialog.DialogActionListener() 
		{ 

			@Override 
			public void onPositive() { 

				 downloadDialog.dismiss(); 
			} 
			@Override 
			public void onNegative() { 
				PrintControl.setCancelled(true); 
				downloadDialog.dismiss(); 
			} 
		}); 
		downloadDialog.show(); 
		delayHandler.postDelayed(progressUpdater, 0);
	}
	/**
	 * Requests one page of items for a subtype, using the current value of `page`. A parse error
	 * is logged and the grid is left as it was; a network failure is only logged.
	 */
	private void loadCloudSource(final String typeId) {
		currentTypeId = typeId;
		Map<String, String> params = new HashMap<String,String>();
		params.put("secondModelTypeId", typeId);
		params.put("page", String.valueOf(page));
		CloudServer.post("/mobile/listmodels", params, new CloudServer.PostBackListener() {
			@Override
			public void onSuccess(String str) {
				com.google.gson.Gson gson = new com.google.gson.Gson();
				try {
					
					cloudItemBean = gson.fromJson(str, CloudItemBean.class);
					mhandler.post(refreshItemsTask);
				} catch (com.google.gson.JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure() {
			   Log.d("获取失败", "获取失败");
			}
		});
	}
	
	/**
	 * Parses the types response on a new thread, then posts `refreshTypesTask` to update the grid.
	 * Failure posts the same task so the refresh spinner still stops.
	 */
	private void loadCloudTypes() {
		CloudServer.postForm("/mobile/listmodellibrary", new FormEncodingBuilder(), new CloudServer.PostBackListener() {
			
			@Override
			public void onSuccess(final String str) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						com.google.gson.Gson gson = new com.google.gson.Gson();
						try {
							cloudBean = gson.fromJson(str, CloudBean.class);
							mhandler.post(refreshTypesTask);
						} catch (com.google.gson.JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}).start();
				
			}
			
			@Override
			public void onFailure() {
				mhandler.post(refreshTypesTask);
			}
		});
	}
	/**
	 * Posts the dialog task first; progress reports that arrive before the dialog is showing are
	 * ignored. On finish, result 2 stores the file and queues `printPendingTask`, and result 3
	 * clears `downloading`. Any other result leaves `downloading` set.
	 */
	private void downloadModel(String url,String filename){
		mhandler.postDelayed(showDownloadDialogTask,0);
		PrintControl.downloadFile(url,filename, getActivity(), new PrintControl.ProCallBack(){
			@Override
			public void onProgress(final int progress) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setProgress(progress);
				}
			}
			@Override
			public void onFinished(final File file,int result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					if (progressDialog != null) {
						progressDialog = null;
					}
				}
				if(result == 2){
					downloadedFile = file;
					mhandler.postDelayed(printPendingTask,0);
				}
				if(result == 3){
					downloading = false;
				}
			}
		});
	}
	/**
	 * All four source buttons share one listener class. Host starts selected, matching the upload
	 * folder that `initView` opens.
	 */
	private void initButton(View view) {
		usbLayout = (MButton) view.findViewById(R.id.usb);
		sdcardLayout = (MButton) view.findViewById(R.id.sdcard);
		hostLayout = (MButton) view.findViewById(R.id.host);
		cloudLayout = (MButton) view.findViewById(R.id.cloud);
		usbLayout.setOnClickListener(new SourceButtonListener());
		sdcardLayout.setOnClickListener(new SourceButtonListener());
		hostLayout.setOnClickListener(new SourceButtonListener());
		cloudLayout.setOnClickListener(new SourceButtonListener());
		hostLayout.setSelected(true);
	}

	/**
	 * Pulling the file list re-reads `currentDir` and stops its spinner at once. Pulling the grid
	 * refetches the types; that spinner is stopped by `refreshTypesTask`.
	 */
	private void initRefreshLayout(View view) {
		fileRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshlayout);
		gridRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.grefreshlayout);
		fileRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				File[] files = currentDir.listFiles();
				refreshLocalFiles(files);
				fileRefreshLayout.setRefreshing(false);
			}
		});
		gridRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Toast.makeText(getActivity(), getResources().getString(R.string.refreshing), Toast.LENGTH_SHORT).show();
				loadCloudTypes();
			}
		});
	}

	/**
	 * Any path containing "cloud" switches to the grid view; a local path gets the "/mnt" prefix,
	 * e.g. "/extsd" becomes "/mnt/extsd". Each switch to a local root makes it both `rootDir` and
	 * `currentDir`. Cloud types are fetched here only if none have loaded yet.
	 */
	private void switchSource(String path) {
		currentSource = path;
		if (!path.contains("cloud")) {
			isCloudSource = false;
			File dir = new File("/mnt"+path);
			File[] childs = dir.listFiles();
			rootDir = dir;
			currentDir = rootDir;
			refreshLocalFiles(childs);
			fileRefreshLayout.setVisibility(View.VISIBLE);
			fileListView.setVisibility(View.VISIBLE);
			cloudGrid.setVisibility(View.GONE);
			gridRefreshLayout.setVisibility(View.GONE);
		}else{
			if(cloudBean == null){
				loadCloudTypes();
			}
			isCloudSource = true;
			fileRefreshLayout.setVisibility(View.GONE);
			fileListView.setVisibility(View.GONE);
			cloudGrid.setVisibility(View.VISIBLE);
			gridRefreshLayout.setVisibility(View.VISIBLE);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Going down appends "/" and the folder's last name: "Host" with
	 * "/mnt/sdcard/mksprint/upload/models" becomes "Host/models". Going up cuts at the last "/"
	 * only if it lies past index 1, so "Host/models" returns to "Host".
	 */
	private void updatePath(boolean toParent) {
		String dirPath = currentDir.toString();
		if (toParent) {
			if (currentPath.lastIndexOf("/") > 1) {
				currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
			}
		} else {
			String newPath = dirPath.substring(dirPath.lastIndexOf("/"));
			currentPath = currentPath+ newPath;
		}
		pathText.setText(currentPath);
	}

	/**
	 * Stops at `rootDir` or at a path with a single "/", showing a toast. A parent with no
	 * listable entries (null or empty) is ignored silently, without changing folder or label.
	 * Otherwise "/mnt/extsd/a" moves to "/mnt/extsd".
	 */
	private void openParentDirectory() {
		String dirPath = currentDir.toString();
		int firstIndex = dirPath.indexOf("/");
		int lastIndex = dirPath.lastIndexOf("/");
		if (lastIndex > firstIndex && !(rootDir.equals(currentDir))) {
			String newPath = dirPath.substring(0, lastIndex);
			File parentDir = new File(newPath);
			File[] childs = parentDir.listFiles();
			if (childs == null || childs.length == 0) {
				return;
			}
			currentDir = parentDir;
			refreshLocalFiles(childs);
			updatePath(true);
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.alreadyroot), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must be 59. That is the request code `ModelLoadTask` uses to open
		// `OpenSTLActivity`, and the activity must also return 59 as its result.
		if (resultCode == 59 && requestCode == 59) {
			printLastDownload();
		}
	}
    /**
     * Uploads and prints whatever `sliceFilePath` holds, set either by a file tap or by
     * `printPendingTask`. It always uses `uploadAndPrint`, even for files in the upload folder. It
     * is also reached from the loading dialog's negative button, without opening the viewer.
     */
    private void printLastDownload(){
		progressDialog = ToolUtils.createProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.readyprint));
		progressDialog.setPositiveText(getResources().getString(R.string.nosave));
		progressDialog.setNegativeVisibility(View.GONE);
		Point outSize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
		int width = (int)(outSize.x * 0.5f);
		int height = (int)(outSize.y * 0.4f);
		progressDialog.setSize(width, height);
		progressDialog.setActionListener(new LoadingDialog.DialogActionListener() {
			@Override
			public void onPositive() {
				progressDialog.dismiss();
			}
			@Override
			public void onNegative() {
				progressDialog.dismiss();
			}
		});
		progressDialog.show();
		String path = AppConfig.getInstance().sliceFilePath;
		AppConfig.getInstance().statusMessage = path.substring(path.lastIndexOf("/")+1);
        PrintControl.uploadAndPrint(AppConfig.getInstance().sliceFilePath,
				new PrintControl.CanPrintListener() {
					@Override
					public void onPrintStarted(boolean result) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						MainActivity mainActivity = (MainActivity) getActivity();
						AppConfig.getInstance().homed = true;
						AppConfig.getInstance().heating = true;
						mainActivity.selectTab(0);
					}

					@Override
					public void onProgress(int progress) {
						if (progressDialog != null) {
							if (progress == -1) {
								progressDialog.dismiss();
								if (progressDialog != null) {
									progressDialog = null;
								}
							} else {
								if (progress == 100) {
									progress = 99;
								}
								progressDialog.setProgress(progress);
							}
						}
					}
				});
    }
	private void refreshLocalFiles(File[] files) {
		// Cleared first, so a null or empty listing leaves an empty list.
		fileList.clear();
		if (files == null || files.length == 0) {
		} else {
			// directories first, then printable files
			for (File f : files) {
				// Anything that is not a regular file is added in the first pass. Files are added
				// in the second pass only if `ToolUtils.isPrintableFile` accepts them, and both
				// passes keep the order given by `listFiles`.
				if (!f.isFile()) {
					fileList.add(f);
				}
			}
			for (File f : files) {
				if (f.isFile()) {
					if (ToolUtils.isPrintableFile(f)) {
						fileList.add(f);
					}
				}
			}
		}
		if (fileListAdapter != null) {
			fileListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * `onPreExecute` shows the loading dialog on the UI thread, and the background step loads the
	 * model and builds its preview while reporting to that dialog. `onPostExecute` then opens
	 * `OpenSTLActivity`. Either dialog button cancels the task and the loader and clears both
	 * flags; the negative button then prints via `printLastDownload`.
	 */
	class ModelLoadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... fileNames) {
			return loadModelFile(fileNames);
		}

		@Override
		protected void onPostExecute(String result) {
			onLoadResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e("onPreExcute", "onPreExcute");
			loadingDialog = ToolUtils.createProgressDialog(getActivity());
			loadingDialog.setMessage(getResources().getString(R.string.loadingmodel));
			loadingDialog.setPositiveText(getResources().getString(R.string.nosave));
			loadingDialog.setNegativeText(getResources().getString(R.string.nowait));
			Point outSize = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
			int width = (int)(outSize.x * 0.5f);
			int height = (int)(outSize.y * 0.4f);
			loadingDialog.setSize(width, height);
			loadingDialog.setActionListener(new LoadingDialog.DialogActionListener() {
				@Override
				public void onPositive() {
					loadTask.cancel(true);
					ModelLoader.setCancelled(true);
					loadTask = null;
					downloading = false;
					modelLoading = false;
					loadingDialog.dismiss();
					if (loadingDialog != null) {
						loadingDialog = null;
					}
				}
				@Override
				public void onNegative() {
					loadTask.cancel(true);
					ModelLoader.setCancelled(true);
					loadTask = null;
					modelLoading = false;
					downloading = false;
					loadingDialog.dismiss();
					if (loadingDialog != null) {
						loadingDialog = null;
					}
					printLastDownload();
				}
			});
			loadingDialog.show();
		}

		/**
		 * Resets the loader's cancel flag and state before each load; only the first argument is
		 * used.
		 */
		protected String loadModelFile(String... fileNames) {
			Log.e("doInBackground", "doInBackground");
			ModelLoader.setCancelled(false);
			ModelLoader.reset();
			String fileName = fileNames[0];
			ModelLoader.loadModel(fileName, loadingDialog);
			ModelLoader.buildPreview(fileName, loadingDialog);
			return fileName;
		}
		protected void onLoadResult(String result) {
			super.onPostExecute(result);
			// The viewer opens only while `loadingDialog` is still set; both cancel buttons null
			// it, so a cancelled load does not open it.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				modelLoading = false;
				downloading = false;
				Intent renderIntent = new Intent(getActivity(), OpenSTLActivity.class);
				startActivityForResult(renderIntent, 59);
			}

		}
	}
	/**
	 * Clears every button, selects the tapped one, and makes its label the new local path root
	 * before switching source. For the cloud button, the text shows `cloudPath`, the last cloud
	 * breadcrumb, instead.
	 */
	public class SourceButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			cleanSelectedState();
			int id = v.getId();
			switch (id) {
			case R.id.usb:
				usbLayout.setSelected(true);
				currentPath = usbLayout.getText();
				switchSource("/usbhost1");
				pathText.setText(currentPath);
				break;
			case R.id.sdcard:
				sdcardLayout.setSelected(true);
				currentPath = sdcardLayout.getText();
				switchSource("/extsd");
				pathText.setText(currentPath);
				break;
			case R.id.host:
				hostLayout.setSelected(true);
				currentPath = hostLayout.getText();
				switchSource("/sdcard/mksprint/upload");
				pathText.setText(currentPath);
				break;
			case R.id.cloud:
				cloudLayout.setSelected(true);
				currentPath = cloudLayout.getText();
				switchSource("/cloud");
				pathText.setText(cloudPath);
				break;
			}
		}
	}
	private void cleanSelectedState() {
		usbLayout.setSelected(false);
		hostLayout.setSelected(false);
		cloudLayout.setSelected(false);
		sdcardLayout.setSelected(false);
	}
}
