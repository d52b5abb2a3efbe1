/*
 * Shows a running print job: a GL view that renders a toolpath model loaded from a G-code file,
 * temperature charts and labels, layer progress, and controls for pause/resume, cancel, speed, fan
 * and temperatures. A broadcast receiver for the rate-update action refreshes the UI on the UI
 * thread from the shared AppConfig singleton. The first such update that arrives while printPaused
 * is false starts ModelLoadTask, which fills the static vertex and normal arrays and then has the
 * renderer rebuild the model on the GL thread. A handler loop started in onStart polls every two
 * seconds while AppConfig's heating flag is set: it checks the filament state, queries the Z
 * position (which the next broadcast feeds into model.currentZ) and stores the view angles and
 * zoom. Button actions in the panel are handled only while AppConfig's printing and printPaused
 * flags are both false.
 */
package com.example.printing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.socket.PrinterClient;
import com.db.utils.ModelDao;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.selnero.customui.ChartsView;
import com.selnero.customui.DrawableTextView;
import com.selnero.customui.LoadingDialog;
import com.selnero.customui.ProgressBar;
import com.selnero.customui.SelectedButton;
import com.makebase.adapter.AppConfig;
import com.evbenor.entity.ModelShow;
import com.evbenor.opengl.AspectRatio;
import com.evbenor.opengl.GcodeLoader;
import com.evbenor.opengl.GcodeModel;
import com.evbenor.opengl.MatrixState;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.SysBaseConfig;
import com.evbenor.toolsutil.ToolUtils;

import java.io.File;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印界面的Fragment
 * 
 */
public class PrintingFragment3 extends Fragment{

	/**
	 * Multiplied with touch deltas in ACTION_MOVE; a 100-pixel horizontal drag adds 56.25 to
	 * model.zAngle.
	 */
	private final float rotateFactor = 0.5625f; // 模型原始的转速

	/** 打印界面的显示 */
	private ChartsView chartsView;
	/**
	 * Set to printedLayers on each broadcast; a value of 100 or more, outside slicing, raises the
	 * finish dialog.
	 */
	private ProgressBar progressBar;
	private TextView loadingText;
	/**
	 * Shows either the slicing percentage or the file name with the elapsed time, depending on
	 * printPaused.
	 */
	private TextView printTimeText;

	/** 温度调节 */
	private TextView tool1Label, tool2Label, bedLabel;
	/**
	 * Editable inputs: a click opens keyboardPopup on them, and applyTemperatures reads them with
	 * ToolUtils.getTextValue, skipping any that give -1.
	 */
	private TextView tool1Temp, tool2Temp, bedTemp;
	private TextView tool1TargetTemp, tool2TargetTemp, bedTargetTemp;

	/** 切换调节界面 */
	private LinearLayout normalPanel;
	/**
	 * Swapped with normalPanel: the adjust button shows this panel, and save or no-save hides it
	 * again.
	 */
	private LinearLayout adjustPanel;

	private DrawableTextView adjustButton, pauseButton, cancelButton;
	/**
	 * fanOpenButton starts checked; applyTemperatures turns the choice into M106 S255 or M106 S0.
	 */
	private RadioButton fanOpenButton, fanCloseButton;

	// 打印模型显示
	private ImageView loadingImage;
	/**
	 * Assigned in setupGlView; the renderer passes it to each new GcodeModel.
	 */
	private GLSurfaceView modelView = null;
	private GlRenderer renderer;
	/**
	 * Built on the GL thread in onSurfaceCreated and replaced on every reloadRenderer; the touch
	 * listener and the receiver also read it from the UI thread.
	 */
	private GcodeModel model;
	private float touchX, touchY;
	/**
	 * Updated at the end of every touch event, so each move delta is measured from the previous
	 * event.
	 */
	private float lastTouchX, lastTouchY;
	/**
	 * Only the horizontal distance between pointer 0 and pointer 1 is measured.
	 */
	private float pinchDistance, lastPinchDistance;
	/**
	 * Set only when a second pointer goes down and cleared only on the final ACTION_UP, so after a
	 * pinch, one-finger moves do not rotate until every finger lifts.
	 */
	private boolean dragging = false;
	private boolean pinching = false;
	/**
	 * Uniform model scale; overwritten from the stored config by loadModelConfig and kept at zero
	 * or above by the pinch handler.
	 */
	private float zoom = 0.02f;
	/**
	 * Zoom change per pixel of pinch distance; spreading the fingers 200 pixels further apart adds
	 * 0.014.
	 */
	private float zoomSpeed = (float) 0.00007;

	private LinearLayout saveLayout;
	private LinearLayout noSaveLayout;
	/**
	 * Hidden when the printer config reports a single print head.
	 */
	private LinearLayout tool2Layout;// 双喷头为显示

	/**
	 * Follows AppConfig.printPaused on each broadcast and also goes false on poll ticks; while
	 * true, no finish dialog is raised.
	 */
	private boolean isSlicing = true;// 是否再切片
	/**
	 * Held only for the length of one receiver update, then set back to null.
	 */
	private SysBaseConfig printerConfig = null;
	/**
	 * Stops the finish notification and dialog from repeating; cleared when layers drop below 100,
	 * when slicing resumes with the dialog showing, or when the dialog is confirmed.
	 */
	private boolean finishShown = false;

	/**
	 * Holds the speed percent as text; adjustSpeed and applyTemperatures parse it with
	 * Integer.valueOf.
	 */
	private SelectedButton speedButton;
	/**
	 * One popup shared by the temperature fields and the speed button; it is dismissed before each
	 * reuse so it can be re-anchored.
	 */
	private KeyboardPopup2 keyboardPopup;
	/**
	 * Kept so the confirm dialog can cancel a load still running.
	 */
	private ModelLoadTask loadTask;

	public static String TAG = "PrintingGFragment";
	/**
	 * Static so loaded geometry outlives a view rebuild; both start empty, and onSurfaceCreated
	 * builds GcodeModel from whatever they hold at that moment.
	 */
	private static float modelVertices[] = new float[0], modelNormals[] = new float[0];

	private static Dialog staticDialog = null;
	private LoadingDialog loadingDialog;
	private Dialog confirmDialog;

	/**
	 * Drives pollRunnable; postDelayed and removeCallbacks in onStart and onStop use this same
	 * instance.
	 */
	private Handler handler = new Handler();

	/**
	 * Reset on each view creation and cleared once a load task starts, so each view starts at most
	 * one load.
	 */
	private boolean needLoadModel = true;

	/**
	 * True from onPreExecute until onModelLoaded; the confirm dialog checks it to decide whether
	 * to cancel loadTask.
	 */
	private boolean loadingModel = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each new view must load the model again.
		needLoadModel = true;
		View view = inflater.inflate(R.layout.frame_printing_g, null);
		setupGlView(view);
		initViews(view);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConfig.getInstance().rateUpdateAction);
		// Registered per view creation; onDestroy is where it is unregistered.
		getActivity().registerReceiver(progressReceiver, intentFilter);
		// Clears loader state before any ModelLoadTask runs for this view.
		GcodeLoader.reset();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On restore, reapplies the hidden or shown state that onSaveInstanceState stored under
		// the same key.
		if (savedInstanceState != null) {
			boolean isSupportHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (isSupportHidden) {
				ft.hide(this);
			} else {
				ft.show(this);
			}

			ft.commit();
		}
	}

	/** 模型的渲染器 */
	public class GlRenderer implements GLSurfaceView.Renderer {

		/**
		 * Each frame clears colour and depth, sets the light, scales by the current zoom inside a
		 * push/pop pair so the scale does not build up across frames, and draws the model.
		 */
		@Override
		public void onDrawFrame(GL10 gl) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			MatrixState.setLightLocation(1f, 0.5f, 100);
			MatrixState.pushMatrix();
			MatrixState.scale(zoom, zoom, zoom);
			// model is set in onSurfaceCreated, which GLSurfaceView runs before any frame.
			model.draw();
			MatrixState.popMatrix();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			// The frustum's horizontal half-extent equals the aspect ratio; a 1280x800 surface
			// gives 1.6, so x spans -1.6 to 1.6 while y spans -1 to 1, with near 20 and far 100.
			AspectRatio.aspectRatio = (float) width / height;
			MatrixState.setProjectFrustum(-AspectRatio.aspectRatio, AspectRatio.aspectRatio, -1.0f, 1.0f, 20.0f, 100.0f);// 设置投影
			// The camera sits at z=30 looking at the origin with y up, so geometry near the origin
			// falls inside the 20 to 100 depth range.
			MatrixState.setCamera(0f, 0f, 30f, 0f, 0f, 0f, 0f, 1f, 0f);// 设置相机
			// Resets the matrix stack that onDrawFrame pushes and pops.
			MatrixState.initStack();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GLES20.glClearColor(0, 0, 0, 1.0f);

			// Rebuilds the model from the static arrays; reloadRenderer calls this method again
			// once a load finishes, so the new geometry is picked up.
			model = new GcodeModel(modelView, modelVertices, modelNormals);

			// Must follow the model assignment, because loadModelConfig does nothing while model
			// is null; it restores the stored angles and zoom.
			loadModelConfig();
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			// 打开背面剪裁
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to restore the visibility.
		outState.putBoolean("STATE_SAVE_IS_HIDDEN", this.isHidden());
	}

	/* 广播监听打印状态的更新 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		// Posts all the work to the UI thread, since it touches views.
		public void onReceive(Context context, Intent intent) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					AppConfig.getInstance().configDirty = true;
					// The value is split into hours, minutes and seconds; 3725 gives 01:02:05.
					long duration = AppConfig.getInstance().printStartMillis;
					int minute = (int) (duration % 3600L / 60L);
					int hour = (int) (duration / 3600L);
					int second = (int) (duration % 60);
					final int layers = AppConfig.getInstance().printedLayers;

					progressBar.setProgress(layers);
					String status = AppConfig.getInstance().statusMessage;
					// Starts the model load only once, and only when printPaused is false.
					if (needLoadModel && !AppConfig.getInstance().printPaused) {
						loadTask = new ModelLoadTask();
						loadTask.execute(new String[0]);
						needLoadModel = false;
					}
					// The loading image goes GONE only after a load finishes, so the model's Z
					// marker is moved to the loader's offset plus the height from queryZPosition
					// only once geometry exists.
					if (loadingImage.getVisibility() == View.GONE) {
						model.currentZ = GcodeLoader.getZOffset() + AppConfig.getInstance().progress;
					}
					if (status != null && !status.isEmpty()) {
						// Splits the status at its last dot, or at its end if there is none;
						// "benchy_large_part.gcode" shows as "benchy_lar..", then ".gcode", then
						// the elapsed time.
						int dot = status.lastIndexOf(".") < 0 ? status.length() : status.lastIndexOf(".");
						String fileName = status.substring(0, dot);
						if (fileName.length() > 10) {
							fileName = fileName.substring(0, 10) + "..";
						}
						status = getResources().getString(R.string.file) + fileName + status.substring(dot)
								+ getResources().getString(R.string.alreadyorint) + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":"
								+ String.format("%02d", second) + " ";
					}
					// While printPaused is set, the view shows slicing progress, marks isSlicing
					// and zeroes the bar.
					if (AppConfig.getInstance().printPaused) {
						isSlicing = true;
						printTimeText.setText(getResources().getString(R.string.slicing) + AppConfig.getInstance().sliceProgress + "%");
						progressBar.setProgress(0);
					} else {
						// The info dialog from ButtonClickListener is closed once the printing
						// flag clears.
						if (loadingDialog != null && loadingDialog.isShowing() && !AppConfig.getInstance().printing) {
							loadingDialog.dismiss();
						}
						printTimeText.setText(status);
						isSlicing = false;
					}

					// The chart is fed only when both the hotend and bed histories have entries.
					if (AppConfig.getInstance().tempHistory.size() > 0 && AppConfig.getInstance().bedHistory.size() > 0) {
						chartsView.setData(AppConfig.getInstance().tempHistory, AppConfig.getInstance().hotend2History, AppConfig.getInstance().bedHistory);
					}
					MainActivity activity = (MainActivity) getActivity();
					// The pause button label and the activity title follow jobPaused on every
					// update.
					if (AppConfig.getInstance().jobPaused) {
						pauseButton.setText(getResources().getString(R.string.pfresume));
						activity.updateTitle(getResources().getString(R.string.resumeprinting));
					} else {
						pauseButton.setText(getResources().getString(R.string.pause));
						activity.updateTitle(getResources().getString(R.string.pfprinting));
					}
					printerConfig = AppConfig.getInstance().sysConfig;
					if (printerConfig != null) {
						tool1Label.setText(AppConfig.getInstance().targetBedTemp + "℃" + "/" + AppConfig.getInstance().hotendTemp);
						tool2Label.setText(AppConfig.getInstance().hotend2NowTemp + "℃" + "/" + AppConfig.getInstance().targetHotendTemp);
						bedLabel.setText(AppConfig.getInstance().bedNowTemp + "℃" + "/" + AppConfig.getInstance().bedTemp);

						tool1TargetTemp.setText(AppConfig.getInstance().targetBedTemp + "℃" + "/" + AppConfig.getInstance().hotendTemp);
						tool2TargetTemp.setText(AppConfig.getInstance().hotend2NowTemp + "℃" + "/" + AppConfig.getInstance().targetHotendTemp);
						bedTargetTemp.setText(AppConfig.getInstance().bedNowTemp + "℃" + "/" + AppConfig.getInstance().bedTemp);
						// A count of 1 from getPrinthead hides the second tool row; any other
						// value shows it.
						if (printerConfig.getPrinthead() == 1) {
							tool2Layout.setVisibility(View.GONE);
						} else {
							tool2Layout.setVisibility(View.VISIBLE);
						}
					}
					printerConfig = null;

					// Progress fell back below 100 after the finish dialog appeared, so the dialog
					// is closed and may be raised again later.
					if (layers < 100 && finishShown) {
						if (confirmDialog != null && confirmDialog.isShowing()) {
							confirmDialog.dismiss();
						}
						finishShown = false;
					}
					// First update at 100 layers or more outside slicing: it reports the result,
					// sends the job status and shows a finish dialog with only a confirm button
					// (mustStop false).
					if (layers >= 100 && !isSlicing && !finishShown) {
						if (!finishShown) {
							PrintControl.notifyPrintResult();
							PrinterClient.getInstance().sendPrintingStatus(AppConfig.getInstance().printJob);
						}
						showConfirmDialog(getResources().getString(R.string.ptfinish) + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":"
								+ String.format("%02d", second), getResources().getString(R.string.dlgsubmit), false);
						finishShown = true;
					}
					// Slicing restarted while the finish dialog is up, so the dialog is closed.
					if (isSlicing && finishShown) {
						if (confirmDialog != null && confirmDialog.isShowing()) {
							confirmDialog.dismiss();
							finishShown = false;
						}
					}
				}
			});
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Shows the stored speed percent each time the fragment starts.
		speedButton.setNum(AppConfig.getInstance().printSpeedPercent + "");
		// Starts polling shortly after start; onStop removes any pending tick.
		handler.postDelayed(pollRunnable, 50);
	}

	@Override
	public void onStop() {
		handler.removeCallbacks(pollRunnable);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(progressReceiver);
		super.onDestroy();
	}

	/**
	 * Reschedules itself only while AppConfig.heating is true; once heating goes false, the loop
	 * stops until the next onStart posts it again.
	 */
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (AppConfig.getInstance().heating) {
				if (!AppConfig.getInstance().printPaused) {
					// A poll while printPaused is false ends the slicing state.
					isSlicing = false;
				}
				checkFilamentState();
				queryZPosition();
				saveModelConfig();
				// Next tick in two seconds, posted before the job-state request.
				handler.postDelayed(pollRunnable, 2 * 1000);
				AppConfig.getInstance().serviceListener.requestJobState();
				// Network work runs off the handler thread; a NullPointerException from any null
				// in the AppConfig or printUtil chains is caught and logged.
				new Thread(new Runnable() {
					public void run() {
						synchronized (this) {
							try {
								long now = System.currentTimeMillis();
								// A sessionStartTime of 0 or less skips this; otherwise, once more
								// than 10 seconds have passed, the timestamp is renewed and the
								// listener reconnects.
								if (AppConfig.getInstance().sessionStartTime > 0 && (now - AppConfig.getInstance().sessionStartTime) > 10 * 1000) {
									AppConfig.getInstance().sessionStartTime = now;
									if (AppConfig.getInstance().serviceListener != null)
										AppConfig.getInstance().serviceListener.reconnect();
								}

								// Status is re-sent only while a job exists, no finish dialog is
								// up, and the printer state is printing or paused.
								if (AppConfig.getInstance().printJob != null && !finishShown) {
									if (AppConfig.getInstance().printUtil.getState().getFlags().isPrinting()
											|| AppConfig.getInstance().printUtil.getState().getFlags().isPaused()) {

										PrinterClient.getInstance().sendPrintingStatus(AppConfig.getInstance().printJob);
									}
								}
							} catch (java.lang.NullPointerException e) {
								Log.d("数据异常", "数据异常");
							}
						}
					}
				}).start();
			}
		}
	};

	/**
	 * Runs on every poll tick: seeds one row if the table is empty (xAngle -80, zAngle 0, current
	 * zoom), re-reads the table, and writes the model's current angles and zoom into the first
	 * row.
	 */
	private void saveModelConfig() {
		if (model != null) {
			ModelDao dao = new ModelDao(getActivity());
			List<ModelShow> lists = dao.getConfig();
			// getConfig returning null is handled by calling onUpgradeConfig; the seeding below
			// then runs as well.
			if (lists == null) {
				dao.onUpgradeConfig();
			}
			if (lists == null || lists.size() <= 0) {
				ModelShow modelShow = new ModelShow();
				modelShow.setScale(zoom);
				modelShow.setXangle(-80);
				modelShow.setZangle(0);
				dao.addConfig(modelShow);
			}
			// Re-reads so that get(0) sees a row that was just added.
			lists = dao.getConfig();
			ModelShow modelShow = lists.get(0);
			modelShow.setXangle(model.xAngle);
			modelShow.setZangle(model.zAngle);
			modelShow.setScale(zoom);
			dao.UpdateMS(modelShow);
		}

	}

	/**
	 * Called from onSurfaceCreated on the GL thread: seeds row id 1 with defaults if needed, then
	 * copies the first row's angles into the model and its scale into zoom.
	 */
	private void loadModelConfig() {
		if (model != null) {
			ModelDao dao = new ModelDao(getActivity());
			List<ModelShow> lists = dao.getConfig();
			if (lists == null) {
				dao.onUpgradeConfig();
			}
			if (lists == null || lists.size() <= 0) {
				ModelShow modelShow = new ModelShow();
				modelShow.setId(1);
				modelShow.setScale(zoom);
				modelShow.setXangle(-80);
				modelShow.setZangle(0);
				dao.addConfig(modelShow);
			}

			lists = dao.getConfig();
			ModelShow modelShow = lists.get(0);
			model.xAngle = modelShow.getXangle();
			model.zAngle = modelShow.getZangle();
			zoom = modelShow.getScale();
		}

	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupGlView(View view) {
		modelView = (GLSurfaceView) view.findViewById(R.id.gcode_view);
		// The GLES20 calls in the renderer need an OpenGL ES 2.0 context, which must be requested
		// before setRenderer.
		modelView.setEGLContextClientVersion(2);

		renderer = new GlRenderer();

		modelView.setRenderer(renderer);
		// Continuous mode redraws every frame, so rotation and zoom changes made on the UI thread
		// show up without requesting a render.
		modelView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

		modelView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchX = event.getX();
				touchY = event.getY();
				// Masking removes the pointer index, so the ACTION_POINTER_* events match
				// whichever finger caused them.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// A second finger switches to pinch mode and records the starting finger distance.
				case MotionEvent.ACTION_POINTER_DOWN:
					dragging = true;
					pinching = true;
					lastPinchDistance = Math.abs(event.getX(0) - event.getX(1));
					break;
				case MotionEvent.ACTION_DOWN:
					break;
				// Ends zooming, but dragging stays true, so rotation stays off until the last
				// finger lifts.
				case MotionEvent.ACTION_POINTER_UP:
					pinching = false;
					break;
				// The last finger lifted: the next one-finger move rotates again, and the model is
				// told that rotation stopped.
				case MotionEvent.ACTION_UP:
					dragging = false;
					model.rotating = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// One-finger drag: x movement turns zAngle and y movement turns xAngle; a
					// 40-pixel downward move adds 22.5 to xAngle.
					if (!dragging) {
						model.rotating = true;
						float diffY = touchY - lastTouchY;
						float diffX = touchX - lastTouchX;
						float prevRotX = model.xAngle;
						model.zAngle += rotateFactor * diffX;
						model.xAngle += rotateFactor * diffY;
					} else if (pinching) {
						pinchDistance = Math.abs(event.getX(0) - event.getX(1));
						// A change in finger distance scales zoom; any result below zero is
						// clamped to zero.
						zoom += (pinchDistance - lastPinchDistance) * zoomSpeed;
						if (zoom < 0) {
							zoom = 0;
						}
						lastPinchDistance = pinchDistance;
					}
				}

				// Done for every event, including ACTION_DOWN, so the first move is measured from
				// the touch-down point.
				lastTouchY = touchY;
				lastTouchX = touchX;
				return true;
			}
		});
	}

	/**
	 * Runs onSurfaceCreated on the GL thread through queueEvent, so the new GcodeModel is built
	 * while the GL context is current; the null arguments are not read by that method.
	 */
	public void reloadRenderer() {
		modelView.queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.onSurfaceCreated(null, null);
			}

		});
	}

	private void initViews(View view) {
		loadingText = (TextView) view.findViewById(R.id.g_loading);

		chartsView = (ChartsView) view.findViewById(R.id.charts);

		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		printTimeText = (TextView) view.findViewById(R.id.printtime);
		tool1Label = (TextView) view.findViewById(R.id.printing_tool1);
		tool2Label = (TextView) view.findViewById(R.id.printing_tool2);
		bedLabel = (TextView) view.findViewById(R.id.printing_bed);

		tool1Temp = (TextView) view.findViewById(R.id.printing_tool1_temp);
		tool2Temp = (TextView) view.findViewById(R.id.printing_tool2_temp);
		bedTemp = (TextView) view.findViewById(R.id.printing_bed_temp);
		tool1TargetTemp = (TextView) view.findViewById(R.id.tv_tool1);
		tool2TargetTemp = (TextView) view.findViewById(R.id.tv_tool2);
		bedTargetTemp = (TextView) view.findViewById(R.id.tv_bed);
		adjustButton = (DrawableTextView) view.findViewById(R.id.printing_adjust);
		pauseButton = (DrawableTextView) view.findViewById(R.id.printing_pause);
		cancelButton = (DrawableTextView) view.findViewById(R.id.printing_cancel);

		normalPanel = (LinearLayout) view.findViewById(R.id.normal_panel);
		adjustPanel = (LinearLayout) view.findViewById(R.id.adjust_panel);

		tool2Layout = (LinearLayout) view.findViewById(R.id.tool2layout);

		fanOpenButton = (RadioButton) view.findViewById(R.id.printing_fanopen);
		fanCloseButton = (RadioButton) view.findViewById(R.id.printing_fanclose);
		fanOpenButton.setChecked(true);

		saveLayout = (LinearLayout) view.findViewById(R.id.save);
		noSaveLayout = (LinearLayout) view.findViewById(R.id.nosave);

		// Every clickable control shares one listener class, which chooses its action by view id.
		saveLayout.setOnClickListener(new ButtonClickListener());
		noSaveLayout.setOnClickListener(new ButtonClickListener());
		adjustButton.setOnClickListener(new ButtonClickListener());
		pauseButton.setOnClickListener(new ButtonClickListener());
		cancelButton.setOnClickListener(new ButtonClickListener());
		tool1Temp.setOnClickListener(new ButtonClickListener());
		tool2Temp.setOnClickListener(new ButtonClickListener());
		bedTemp.setOnClickListener(new ButtonClickListener());

		loadingImage = (ImageView) view.findViewById(R.id.loadingimg);

		speedButton = (SelectedButton) view.findViewById(R.id.selecte_speed);
		// Ids 110 and 111 step the speed and 112 opens the keyboard; all are ignored with a toast
		// while AppConfig.printing is true.
		speedButton.setOnSelectedListener(new SelectedButton.OnSelectedListener() {
			@Override
			public void onSelected(int id) {
				if (!AppConfig.getInstance().printing) {
					switch (id) {
					case 110: // 加速
						adjustSpeed(speedButton.getNum(), true);
						break;
					case 111: // 减速
						adjustSpeed(speedButton.getNum(), false);
						break;
					case 112: // 点击数值,弹出输入框
						// The shared popup is dismissed before it is re-anchored to the speed
						// button.
						keyboardPopup.dismiss();
						showSpeedPopup(speedButton);
						break;
					}
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.heating), Toast.LENGTH_SHORT).show();
				}

			}
		});

		Point p = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(p);
		// popwindow width=440
		keyboardPopup = new KeyboardPopup2(getActivity(), 440);
	}

	/**
	 * 展示温度的弹窗
	 */
	private void showTempPopup(TextView textView) {
		// The popup writes its input into this TextView and drops down beneath it.
		keyboardPopup.setTextTarget(textView);
		int[] loc = new int[2];
		textView.getLocationInWindow(loc);
		keyboardPopup.showAsDropDown(textView, 0, 0);
	}

	/**
	 * 展示速度的弹窗
	 */
	private void showSpeedPopup(SelectedButton button) {
		// The same popup is pointed at the speed button instead of a text field.
		keyboardPopup.setButtonTarget(button);
		int[] loc = new int[2];
		button.getLocationInWindow(loc);
		keyboardPopup.showAsDropDown(button, 0, 0);
	}

	/**
	 * 调整打印机速度
	 */
	private void adjustSpeed(String numStr, boolean increment) {
		// Steps by 10 and clamps to 10..1000; "995" plus 10 gives 1000, and "15" minus 10 gives
		// 10. Non-numeric text throws NumberFormatException.
		int num = Integer.valueOf(numStr);
		if (increment)
			num += 10;
		else
			num -= 10;
		if (num >= 1000)
			num = 1000;
		if (num <= 10)
			num = 10;
		speedButton.setNum(String.valueOf(num));
	}

	/**
	 * Sends the speed factor (M220 S<percent>), the fan state (M106), hotend 1 and the bed through
	 * sendAdjustCommand codes 8 and 9, and hotend 2 through an M104 T1 command; any field that
	 * reads -1 is skipped.
	 */
	private void applyTemperatures() {

		int speed = Integer.valueOf(speedButton.getNum());
		AppConfig.getInstance().printSpeedPercent = speed;
		PrintControl.sendGcode(10, "M220 S" + speed);
		if (fanOpenButton.isChecked()) {
			PrintControl.sendGcode(10, "M106 S255");
		} else {
			PrintControl.sendGcode(10, "M106 S0");
		}
		if (ToolUtils.getTextValue(tool1Temp) != -1) {
			PrintControl.sendAdjustCommand(8, (float) ToolUtils.getTextValue(tool1Temp));
			// Kept in AppConfig so that later screens see the new hotend target.
			AppConfig.getInstance().hotendTemp = (int) ToolUtils.getTextValue(tool1Temp);
		}
		if (ToolUtils.getTextValue(tool2Temp) != -1) {
			PrintControl.sendGcode(10, "M104 T1" + " " + "S" + ToolUtils.getTextValue(tool2Temp));
			AppConfig.getInstance().targetHotendTemp = (int) ToolUtils.getTextValue(tool2Temp);
		}
		if (ToolUtils.getTextValue(bedTemp) != -1) {
			PrintControl.sendAdjustCommand(9, (float) ToolUtils.getTextValue(bedTemp));
		}

	}

	// 加载模型

	class ModelLoadTask extends AsyncTask {

		@SuppressLint("SdCardPath")
		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread; params is the empty String array passed by the receiver.
			return loadModel((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			// Runs on the UI thread once loading returns.
			onModelLoaded((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e("onPreExcute", "onPreExcute");
			loadingModel = true;
		}

		/**
		 * 開始加载模型
		 */
		@SuppressLint("SdCardPath")
		protected String loadModel(String... param) {
			Log.e("doInBackground", "doInBackground");
			// Resets the loader, then loads the upload-folder file named by statusMessage; each
			// progress message is posted to the UI thread for loadingText. The loader's normals
			// are read after loadFile returns, and the returned string only marks completion.
			GcodeLoader.reset();
			modelVertices = GcodeLoader.loadFile("/mnt/sdcard/mksprint/upload/" + AppConfig.getInstance().statusMessage, new GcodeLoader.ProgressListener() {
				@Override
				public void onProgress(final String msg) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingText.setText(getResources().getString(R.string.loadingmodel) + "：" + msg);
						}
					});
				}
			});// 开始加载模型
			modelNormals = GcodeLoader.normals;// 加载模型的法向量
			return "a";
		}

		/**
		 * 加载完成后,刷新界面
		 */
		protected void onModelLoaded(String result) {
			super.onPostExecute(result);
			loadingModel = false;
			// Rebuilds the GL model from the new arrays, then shows the view and hides the loading
			// image, which also turns on the receiver's currentZ updates.
			reloadRenderer();
			modelView.setVisibility(View.VISIBLE);
			loadingImage.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
		}
	}

	/**
	 * Sized to half the screen width and 40% of its height (1280x800 gives 640x320); confirm and
	 * cancel both just dismiss it.
	 */
	private void showInfoDialog() {
		loadingDialog = ToolUtils.createProgressDialog(getActivity());
		loadingDialog.setMessage(getResources().getString(R.string.hos));
		loadingDialog.setButtonText(getResources().getString(R.string.dlgsubmit));
		loadingDialog.initDialog();
		Point p = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(p);
		int dialogWidth = (int) (p.x * 0.5f);
		int dialogHeight = (int) (p.y * 0.4f);
		loadingDialog.setSize(dialogWidth, dialogHeight);
		loadingDialog.setDialogActionListener(new LoadingDialog.DialogActionListener() {

			@Override
			public void onConfirm() {
				loadingDialog.dismiss();
			}

			@Override
			public void onCancel() {
				loadingDialog.dismiss();
			}
		});
		loadingDialog.show();
	}

	/**
	 * Used for the finish notice (mustStop false, confirm only) and for cancelling (mustStop true,
	 * with a no button). Confirm clears the job flags, stops the job when mustStop is set, cancels
	 * a running load, and returns to fragment 0.
	 */
	private void showConfirmDialog(final String message, final String yes, final boolean mustStop) {
		confirmDialog = new Dialog(getActivity(), R.style.myDialogTheme);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.okdialog, null);
		confirmDialog.setContentView(view);
		confirmDialog.setCanceledOnTouchOutside(false);

		((TextView) view.findViewById(R.id.connect_tv)).setText(message);
		TextView yesButton = (TextView) view.findViewById(R.id.connect_btn_yes);
		yesButton.setText(yes);

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.getInstance().heating = false;
				AppConfig.getInstance().jobPaused = false;
				AppConfig.getInstance().sliceProgress = 0;
				AppConfig.getInstance().printedLayers = 0;
				if (mustStop) {
					PrintControl.notifyPrintResult();
					// The result is reported before job command 14 is sent.
					PrintControl.sendJobCommand(14);
				}
				if (loadingModel) {
					// Cancels both the AsyncTask and the loader, through its shared cancelled
					// flag.
					loadTask.cancel(true);
					GcodeLoader.cancelled = true;
				}

				AppConfig.getInstance().printStartMillis = 0;
				MainActivity activity = (MainActivity) getActivity();
				activity.removeLiveFragment();
				activity.switchFragment(0);
				finishShown = false;
				// The preview image file is deleted when it exists.
				File removeImage = new File("/mnt/sdcard/mkspv.jpg");
				if (removeImage.exists()) {
					removeImage.delete();
				}
				confirmDialog.dismiss();
			}

		});

		TextView noButton = (TextView) view.findViewById(R.id.connect_btn_no);
		if (!mustStop) {
			noButton.setVisibility(View.GONE);
		}
		noButton.setText(getResources().getString(R.string.nosave));

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		Point p = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(p);
		Window dialogWindow = confirmDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The dialog takes one third of the screen in each direction.
		lp.width = p.x / 3;
		lp.height = p.y / 3;
		dialogWindow.setAttributes(lp);
		confirmDialog.show();
	}

	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Every action here needs both printing and printPaused to be false; otherwise the
			// info dialog is shown.
			if (!AppConfig.getInstance().printing && !AppConfig.getInstance().printPaused) {
				switch (v.getId()) {
				case R.id.save:
					applyTemperatures();
					normalPanel.setVisibility(View.VISIBLE);
					adjustPanel.setVisibility(View.GONE);
					break;
				case R.id.nosave:
					normalPanel.setVisibility(View.VISIBLE);
					adjustPanel.setVisibility(View.GONE);
					break;
				case R.id.printing_adjust:
					speedButton.setNum(AppConfig.getInstance().printSpeedPercent + "");
					normalPanel.setVisibility(View.GONE);
					adjustPanel.setVisibility(View.VISIBLE);
					break;
				case R.id.printing_pause:
					// Disabled until the command callback re-enables it on the UI thread, whether
					// the command succeeds or fails. Both branches send job command 13, and
					// jobPaused decides the label and title.
					pauseButton.setEnabled(false);
					MainActivity activity = (MainActivity) getActivity();
					if (!AppConfig.getInstance().printing) {
						if (AppConfig.getInstance().jobPaused) {
							pauseButton.setText(getResources().getString(R.string.pause));
							AppConfig.getInstance().jobPaused = false;
							PrintControl.sendJobCommandWithCallback(13, new PrintControl.commandCallback() {
								@Override
								public void onSuccess(String result) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pauseButton.setEnabled(true);
										}
									});
								}

								@Override
								public void onError() {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pauseButton.setEnabled(true);
										}
									});
								}
							});
							activity.updateTitle(getResources().getString(R.string.pfprinting));
						} else {
							pauseButton.setText(getResources().getString(R.string.pfresume));
							AppConfig.getInstance().jobPaused = true;
							PrintControl.sendJobCommandWithCallback(13, new PrintControl.commandCallback() {
								@Override
								public void onSuccess(String result) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pauseButton.setEnabled(true);
										}
									});
								}

								@Override
								public void onError() {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pauseButton.setEnabled(true);
										}
									});
								}
							});

							activity.updateTitle(getResources().getString(R.string.resumeprinting));

						}
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.heating), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.printing_cancel:
					// Cancel asks for confirmation unless printPaused and printing are both true,
					// in which case a wait toast is shown.
					if (!AppConfig.getInstance().printPaused || !AppConfig.getInstance().printing) {
						showConfirmDialog(getResources().getString(R.string.isexit), getResources().getString(R.string.dlgsubmit), true);
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.waitfor), Toast.LENGTH_SHORT).show();
					}

					break;
				// The three temperature fields all reopen the shared popup anchored to the clicked
				// field.
				case R.id.printing_tool1_temp:
					keyboardPopup.dismiss();
					showTempPopup((TextView) v);
					break;
				case R.id.printing_tool2_temp:
					keyboardPopup.dismiss();
					showTempPopup((TextView) v);
					break;
				case R.id.printing_bed_temp:
					keyboardPopup.dismiss();
					showTempPopup((TextView) v);
					break;
				}
			} else {
				// Shows only one info dialog at a time.
				if (loadingDialog == null || !loadingDialog.isShowing()) {
					showInfoDialog();
				}
			}

		}
	}

	/**
	 * Polls the filament endpoint; a response containing "1" when isalsoclose() is false, or "0"
	 * when it is true, pauses the job. jobPaused is set first, so later polls do not resend
	 * command 13.
	 */
	public void checkFilamentState() {
		PrintControl.httpGet("/api/job/checkleavl", new PrintControl.commandCallback() {
			@Override
			public void onSuccess(final String result) {
				if (result != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!AppConfig.getInstance().jobPaused && result.contains("1") && !AppConfig.getInstance().sysConfig.isalsoclose()) {
								AppConfig.getInstance().jobPaused = true;
								PrintControl.sendJobCommand(13);
								Toast.makeText(getActivity(), getResources().getString(R.string.rtpause), Toast.LENGTH_SHORT).show();
							}
							if (!AppConfig.getInstance().jobPaused && result.contains("0") && AppConfig.getInstance().sysConfig.isalsoclose()) {
								AppConfig.getInstance().jobPaused = true;
								PrintControl.sendJobCommand(13);
								Toast.makeText(getActivity(), getResources().getString(R.string.rtpause), Toast.LENGTH_SHORT).show();
							}
						}
					});

				}
			}

			@Override
			public void onError() {
			}
		});
	}

	/**
	 * Reads the "zpos" JSON string and stores the number after its first Z in AppConfig.progress;
	 * bad JSON or a bad number is logged and ignored.
	 */
	public void queryZPosition() {

		PrintControl.httpGet("/api/job/getzpos", new PrintControl.commandCallback() {
			@Override
			public void onSuccess(String result) {
				if (result != null) {
					try {
						JSONObject jo = new JSONObject(result);
						String zpos = jo.getString("zpos");
						if (zpos.contains("G0") && zpos.contains("X") && zpos.contains("Y") && zpos.contains("Z")) {
							// G0 form: "G0 X10 Y20 Z1.2*45" takes the text between Z and the last
							// '*', giving 1.2; with no '*' after Z, it takes everything after Z.
							if (zpos.lastIndexOf("*") > zpos.indexOf("Z")) {
								String position = zpos.substring(zpos.indexOf("Z") + 1, zpos.lastIndexOf("*")).replaceAll(" ", "");
								AppConfig.getInstance().progress = Float.parseFloat(position);
							} else {
								String position = zpos.substring(zpos.indexOf("Z") + 1).replaceAll(" ", "");
								AppConfig.getInstance().progress = Float.parseFloat(position);
							}
						} else if (zpos.contains("G1") && zpos.contains("Z") && zpos.contains("F")) {
							// G1 form, skipped while the loader is parsing: "G1 Z0.6 F3000" takes
							// the text from Z up to the first F after it, giving 0.6.
							if (!GcodeLoader.parsing) {
								Log.e("printstate", zpos + "");
								int end = zpos.indexOf("F", zpos.indexOf("Z"));
								String position = zpos.substring(zpos.indexOf("Z") + 1, end < 0 ? zpos.length() : end).replace(" ", "");
								AppConfig.getInstance().progress = Float.parseFloat(position);
							}
						}
					} catch (JSONException | NumberFormatException e) {
						Log.d("json error", "not a json");
					}
				}
			}

			@Override
			public void onError() {
			}
		});
	}
}
