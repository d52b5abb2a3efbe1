/*
 * Shows a loaded STL mesh in an OpenGL ES 2.0 view that the user rotates and pinch-zooms, and
 * edits slicing settings before a print is requested. Vertex and normal arrays come from
 * AppConfig, and reload, run from onStart, rebuilds the StlModel on the GL thread through
 * onSurfaceCreated. Touch handling on the UI thread and drawing on the GL thread share the
 * rotation, zoom and print-request fields. Pressing print saves the settings, sends them to the
 * service listener when one is set and stores them through SliceDao, then sets a flag that the
 * next frame reads to clear the mesh, set result 59 and finish. Cancel finishes with result 58.
 */
package com.evbenor.opengl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.socket.PrintApp;
import com.db.utils.SliceDao;
import com.example.printing.KeyboardPopup2;
import com.example.printing.WifiPopupWindow;
import com.example.protest.BaseActivity;
import com.example.protest.MenuActivity;
import com.example.protest.R;
import com.selnero.customui.SelectedButton;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.PopupListAdapter;
import com.evbenor.entity.SliceData;
import com.evbenor.entity.SliceDataSend;
import com.evbenor.toolsutil.PrintControl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenSTLActivity extends BaseActivity{
	public int  printCount=0;
	private static String stlPath = "/storage/57C4-1C27/Hinged_Box.stl";
	String label = null;
	public float[][] slicePoints = null;
	public float[][] sliceNormals =null;
	public int layerIndex = 0;
	public int triangleCount = 0;
	StringBuffer stlBuffer=new StringBuffer();
	/**
	 * Passed as the first light-location coordinate every frame; nothing in this class changes it.
	 */
	float zoom=1.0f;
	private String outputPath = "";

	private float lastTouchX,lastTouchY;
	private float touchX,touchY;
	private boolean printRequested=false;
	/**
	 * Rotation added to the model per pixel of one-finger drag: a 40-pixel vertical drag adds 40 ×
	 * 0.5625 = 22.5 to rotationX.
	 */
	private final float rotateSpeed=0.5625f;
	private GLSurfaceView glView;
	private int viewWidth;
	private int viewHeight;
	private StlRenderer renderer;
	private StlModel model;
	private boolean dragging=false;

	/**
	 * Set while two pointers are down; a pinch changes zoomScale only in this state.
	 */
	private boolean zooming=false;
	private float lastPinchDistance;
	private float pinchDistance;
	/**
	 * Uniform scale applied to the model each frame; updateSizeLabels replaces this start value on
	 * every reload.
	 */
	private float zoomScale=0.02f;
	/**
	 * Zoom change per pixel of pinch-distance change, also recomputed in updateSizeLabels.
	 */
	private float zoomStep=0.0001f;
	/**
	 * The size factor used is modelScale/10, so the default 10 leaves exported coordinates and
	 * size labels unscaled.
	 */
	private float modelScale=10.0f;

	private ProgressDialog progressDialog;
	private Handler handler=new Handler();

	private boolean needsReload=true;
	private boolean paused=false;

	private Intent resultIntent=new Intent();
	/**
	 * Flat x,y,z floats, nine per triangle; static so the UI thread and the GL thread read the
	 * same arrays, and onDrawFrame nulls them when a print is requested.
	 */
	private static float[] vertices;
	/**
	 * Indexed in parallel with vertices; writeStlFile reads the three floats at each triangle's
	 * first vertex.
	 */
	private static float[] normals;
	private static float defaultScale=1.0f;
	private static List<Float> vertexList=new ArrayList<Float>();
	private static List<Float> normalList=new ArrayList<Float>();
	/**
	 * Bounds and centre, reset to zero by resetModel.
	 */
	private static float minX,minY,minZ,maxX,maxY,maxZ,centerX,centerY,centerZ;
	private static float scaleX=1.0f;
	private static float scaleY=1.0f;
	private static float scaleZ=1.0f;
	private TextView sizeXLabel;
	private TextView sizeYLabel;
	private TextView sizeZLabel;
	private LinearLayout printButton;
	private LinearLayout cancelButton;

	private static boolean ready=false;

	private WifiPopupWindow supportPopup;
	private PopupListAdapter supportAdapter;
	private List<String> supportOptions=new ArrayList<String>();
	private TextView layerHeightView;
	private TextView wallThicknessView;
	private TextView fillDensityView;
	private SelectedButton supportTypeButton;
	private TextView printSpeedView;
	private TextView printTemperatureView;
	private TextView bedTemperatureView;
	private KeyboardPopup2 valuePopup;
	/**
	 * The shared settings object from AppConfig; the views below show it and saveSettings writes
	 * back into it.
	 */
	private SliceData sliceData;
	private SliceDataSend sliceDataSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_openstl);
		PrintApp.getInstance().addActivity(this);
		// The mesh arrays are read here and again in reload; onSurfaceCreated builds the StlModel
		// from whatever these static fields hold at that moment.
		vertices=AppConfig.getInstance().graphXValues;
		normals=AppConfig.getInstance().graphYValues;
		initGlView();
		initViews();
		printButton=(LinearLayout)findViewById(R.id.print);
		cancelButton=(LinearLayout)findViewById(R.id.cancel);
		sizeXLabel=(TextView)findViewById(R.id.stl_x);
		sizeYLabel=(TextView)findViewById(R.id.stl_y);
		sizeZLabel=(TextView)findViewById(R.id.stl_z);
		// A separate listener instance per button; each dispatches on the view id.
		printButton.setOnClickListener(new ActionClickListener());
		cancelButton.setOnClickListener(new ActionClickListener());
	}
	@SuppressLint("CutPasteId")
	private void initViews(){

		layerHeightView=(TextView)findViewById(R.id.layer_height);
		wallThicknessView=(TextView)findViewById(R.id.wall_thickness);
		fillDensityView=(TextView)findViewById(R.id.fill_density);
		printSpeedView=(TextView)findViewById(R.id.print_speed);
		printTemperatureView=(TextView)findViewById(R.id.print_temperature);
		bedTemperatureView=(TextView)findViewById(R.id.print_bed_temperature);
		supportTypeButton=(SelectedButton)findViewById(R.id.support_type);


		// The order none, build-plate, everywhere is the order shown in the support popup;
		// supportToLabel and labelToSupport map each entry to its stored keyword.
		supportOptions.add(getResources().getString(R.string.nope));
		supportOptions.add(getResources().getString(R.string.osupport));
		supportOptions.add(getResources().getString(R.string.asupport));
		layerHeightView.setOnClickListener(new OptionClickListener());
		wallThicknessView.setOnClickListener(new OptionClickListener());
		fillDensityView.setOnClickListener(new OptionClickListener());
		printSpeedView.setOnClickListener(new OptionClickListener());
		printTemperatureView.setOnClickListener(new OptionClickListener());
		// Without a heated bed the bed temperature field is hidden; its listener is still
		// attached, but a GONE view receives no taps.
		if(!AppConfig.getInstance().sysConfig.isHasbed()){
			bedTemperatureView.setVisibility(View.GONE);
		}
		bedTemperatureView.setOnClickListener(new OptionClickListener());
		supportTypeButton.setOnClickListener(new OptionClickListener());

		supportAdapter=new PopupListAdapter(supportOptions,OpenSTLActivity.this.getApplicationContext(),supportTypeButton.getHeight()-10);
		supportPopup =new WifiPopupWindow(getApplicationContext(),supportTypeButton.getWidth(),supportTypeButton.getHeight());
		supportPopup.setPopAdapter(supportAdapter);
		supportPopup.setOnPopWindowListener(new WifiPopupWindow.PopItemListener(){
			@Override
			public void onPopItemClick(AdapterView<?> parent, View view,
									   int position, long id) {
				// The popup stores the id of the view that opened it (see showSupportPopup), so
				// the button text changes only when the support selector opened it.
				switch(supportPopup.getSelectedPosition()){
					case R.id.support_type:
						supportTypeButton.setNum(supportOptions.get(position));
						break;
				}
				if(supportPopup.isShowing()){
					supportPopup.dismiss();
				}
			}

		});
		Point outSize=new Point();
		getWindowManager().getDefaultDisplay().getSize(outSize);
		// One keyboard popup shared by all value fields; showValuePopup retargets it before each
		// show.
		valuePopup=new KeyboardPopup2(getApplicationContext(),440);
		
		// read the current slice settings.
		sliceData=AppConfig.getInstance().sliceData;
		layerHeightView.setText(String.valueOf(sliceData.getLayer_height()));
		wallThicknessView.setText(String.valueOf(sliceData.getWall_thickness()));
		fillDensityView.setText(String.valueOf(sliceData.getFill_density()));
		printSpeedView.setText(String.valueOf(sliceData.getPrint_speed()));
		printTemperatureView.setText(String.valueOf(sliceData.getPrint_temperature()));
		bedTemperatureView.setText(String.valueOf(sliceData.getPrint_bed_temperature()));
		// The stored support keyword is turned into the localized label; an unknown keyword shows
		// an empty label.
		supportTypeButton.setNum(supportToLabel(sliceData.getSupport()));
		
	}
	/**
	 * Points the shared keyboard popup at the tapped field through setTextTarget, then shows it
	 * anchored below that field.
	 */
	private void showValuePopup(TextView v){
		valuePopup.setTextTarget(v);
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		valuePopup.showAsDropDown(v, 0, 0);
	}
	/**
	 * Refreshes the list, sizes the popup to the anchor's current width less 10, and records the
	 * anchor id that onPopItemClick switches on; the popup is shown 5 pixels right of the anchor's
	 * left edge.
	 */
	private void showSupportPopup(View v){
		if(supportAdapter!=null){
			supportAdapter.notifyDataSetChanged();
		}
		supportPopup.setWidth(v.getWidth()-10);
		supportPopup.setSelectedPosition(v.getId());
		supportPopup.showAsDropDown(v, 5, 0);
	}
	/**
	 * Copies each non-empty field into sliceData, so an emptied field keeps its old value. Support
	 * is always written, and an unmatched label stores an empty string.
	 */
	private void saveSettings() {
		if(!isEmpty(layerHeightView)){
			sliceData.setLayer_height(readDouble(layerHeightView));
		}
		if(!isEmpty(wallThicknessView)){
			sliceData.setWall_thickness(readDouble(wallThicknessView));
		}
		if(!isEmpty(fillDensityView)){
			// Fill density, print speed and bed temperature are stored as integers rounded from
			// the typed text, so 12.6 becomes 13.
			sliceData.setFill_density(readInt(fillDensityView));
		}
		if(!isEmpty(printSpeedView)){
			sliceData.setPrint_speed(readInt(printSpeedView));
		}
		if(!isEmpty(printTemperatureView)){
			sliceData.setPrint_temperature(readDouble(printTemperatureView));
		}
		if(!isEmpty(bedTemperatureView)){
			sliceData.setPrint_bed_temperature(readInt(bedTemperatureView));
		}
		sliceData.setSupport(labelToSupport(supportTypeButton.getNum()));

		// save data for global getting.
		AppConfig.getInstance().sliceData = sliceData;
		// send slice data and save it to DB.
		sendSliceData();
	}
	/**
	 * Empty means exactly zero characters; a field holding only spaces counts as filled and goes
	 * on to the parser.
	 */
	private boolean isEmpty(TextView v){
		if(v.getText().toString().equals("")){
			return true;
		}
		return false;
	}
	/**
	 * Parses the field with Double.valueOf; text that is not a number, such as "abc", throws
	 * NumberFormatException out through saveSettings to the click handler.
	 */
	private double readDouble(TextView v){
		String val=v.getText().toString();
		if(val.indexOf(".")==val.length()){
			val=val.substring(0,val.length()-1);
		}
		return Double.valueOf(val);
	}
	/**
	 * Parses as a double and rounds half up to an int, so "7.5" gives 8 and "7.4" gives 7.
	 */
	private int readInt(TextView v){
		String val=v.getText().toString();
		if(val.indexOf(".")==val.length()){
			val=val.substring(0,val.length()-1);
		}
		return (int)Math.round(Double.valueOf(val));
	}
	
	/**
	 * Each check can overwrite the previous result; the three keywords differ, so at most one
	 * matches and anything else returns an empty string. A null argument throws
	 * NullPointerException.
	 */
	private String supportToLabel(String support){
		String label="";
		label=(support.equals("none"))?getResources().getString(R.string.nope):label;
		label=(support.equals("buildplate"))?getResources().getString(R.string.osupport):label;
		label=(support.equals("everywhere"))?getResources().getString(R.string.asupport):label;
		return label;
	}
	
	/**
	 * Inverse of supportToLabel, compared against the current locale's strings; a label from
	 * another locale, or an empty one, maps to an empty string.
	 */
	private String labelToSupport(String label){
		String support="";
		support=(label.equals(getResources().getString(R.string.nope)))?"none":support;
		support=(label.equals(getResources().getString(R.string.osupport)))?"buildplate":support;
		support=(label.equals(getResources().getString(R.string.asupport)))?"everywhere":support;
		return support;
	}

	/**
	 * Rebuilds the outgoing message from the copy in AppConfig, which saveSettings has just set to
	 * sliceData.
	 */
	private void sendSliceData(){
		sliceDataSend = new SliceDataSend();
		sliceData = AppConfig.getInstance().sliceData;
		// Per-extruder temperatures and filament diameters go in as four-element lists in slot
		// order 0, 1, 2, 3.
		List<Double> temp=new ArrayList<Double>();
		temp.add(sliceData.getPrint_temperature());
		temp.add(sliceData.getPrint_temperature1());
		temp.add(sliceData.getPrint_temperature2());
		temp.add(sliceData.getPrint_temperature3());
		List<Double> diameter=new ArrayList<Double>();
		diameter.add(sliceData.getFilament_diameter());
		diameter.add(sliceData.getFilament_diameter1());
		diameter.add(sliceData.getFilament_diameter2());
		diameter.add(sliceData.getFilament_diameter3());
		sliceDataSend.setLayer_height(sliceData.getLayer_height());
		sliceDataSend.setWall_thickness(sliceData.getWall_thickness());
		sliceDataSend.setSolid_layer_thickness(sliceData.getSolid_layer_thickness());
		sliceDataSend.setFill_density(sliceData.getFill_density());
		sliceDataSend.setPrint_speed(sliceData.getPrint_speed());
		sliceDataSend.setPrint_bed_temperature(sliceData.getPrint_bed_temperature());
		sliceDataSend.setRetraction_enable(sliceData.isRetraction_enable());
		sliceDataSend.setSupport(sliceData.getSupport());
		sliceDataSend.setPlatform_adhesion(sliceData.getPlatform_adhesion());
		sliceDataSend.setPrint_temperature(temp);
		sliceDataSend.setFilament_diameter(diameter);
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

		// The upload happens only when a service listener is registered; the database update below
		// runs either way.
		if(AppConfig.getInstance().serviceListener!=null)
			AppConfig.getInstance().serviceListener.uploadSlicing(sliceDataSend);
		SliceDao sliceDao=new SliceDao(OpenSTLActivity.this.getApplicationContext());
		sliceDao.UpdateSlice(sliceData);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so returning to it reloads whatever mesh
		// AppConfig holds now.
		reload();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		glView.destroyDrawingCache();
	}
	/**
	 * Clears the static bounds and re-reads the mesh arrays. It then queues onSurfaceCreated on
	 * the GL thread so the StlModel is rebuilt where a GL context is current, recomputes the size
	 * labels and zoom scale, and closes any open progress dialog.
	 */
	public void reload(){
		resetModel();
		vertices=AppConfig.getInstance().graphXValues;
		normals=AppConfig.getInstance().graphYValues;
		needsReload=false;
		glView.queueEvent(new Runnable(){
			@Override
			public void run() {
				// Null arguments are accepted because onSurfaceCreated uses only GLES20 calls and
				// never reads its parameters.
				renderer.onSurfaceCreated(null, null);
			}
		});
		updateSizeLabels();
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 0 starts the background STL export once write permission is granted; a
		// denial only shows a toast.
		switch (requestCode) {
			case 0: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The string argument only fills path[0]; writeStlFile picks its own output
					// path.
					new SaveStlTask().execute(new String[]{"whrite code"});
				} else {
					Toast.makeText(this, "Whrite Denied", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {
					Toast.makeText(this, "Whrite Denied", Toast.LENGTH_SHORT).show();
				}
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * Cancel and the cloud-slicing branch finish with result 58; a print request that passes the
	 * size check ends later with result 59 from onDrawFrame.
	 */
	public class ActionClickListener implements View.OnClickListener {


		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.print:
					// While AppConfig reports slicing in progress, the press is turned away with a
					// toast and the screen closes.
					if(!AppConfig.getInstance().slicing){
						// Compares model X with the machine width and model Y with the machine
						// height; exceeding either shows a size error and changes nothing.
						if(AppConfig.getInstance().sysConfig.getWidth()<AppConfig.getInstance().posX||
								AppConfig.getInstance().sysConfig.getHeight()<AppConfig.getInstance().posY){
							Toast.makeText(OpenSTLActivity.this.getApplicationContext(), getResources().getString(R.string.sizeerr),Toast.LENGTH_SHORT).show();
						}else{
							// Only sets the flag; onDrawFrame on the GL thread does the teardown
							// and finishes the activity on its next frame.
							printRequested=true;
							saveSettings();
						}
					}else{
						Toast.makeText(OpenSTLActivity.this.getApplicationContext(), getResources().getString(R.string.cloudprinting),Toast.LENGTH_SHORT).show();
						resultIntent =new Intent();
						setResult(58,resultIntent);
						finish();
					}
					break;
				case R.id.cancel:
					resultIntent =new Intent();
					setResult(58,resultIntent);
					finish();
					break;
			}
		}
	}

	/**
	 * Each numeric field opens the keyboard popup on itself; the support selector opens the list
	 * popup instead.
	 */
	public class OptionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.layer_height:
					showValuePopup((TextView)v);
					break;
				case R.id.wall_thickness:
					showValuePopup((TextView)v);
					break;
				case R.id.fill_density:
					showValuePopup((TextView)v);
					break;
				case R.id.support_type:
					showSupportPopup(v);
					break;
				case R.id.print_speed:
					showValuePopup((TextView)v);
					break;
				case R.id.print_temperature:
					showValuePopup((TextView)v);
					break;
				case R.id.print_bed_temperature:
					showValuePopup((TextView)v);
					break;
				case R.id.solid_layer_thickness:
					showValuePopup((TextView)v);
					break;
			}
		}
	}
	/**
	 * Writes the mesh as ASCII STL to a fixed file on external storage and returns its path, or
	 * null when opening or writing fails. Expects vertices to hold whole triangles (a multiple of
	 * nine floats) and normals to be at least as long.
	 */
	private String writeStlFile(){
		outputPath = Environment.getExternalStorageDirectory()+"/Upload_OutPut.stl";
		File fout;
		try {
			fout = new File(outputPath);
			if (!fout.exists()) {
				fout.createNewFile();
			}
			FileOutputStream output = new FileOutputStream(outputPath);
			output.write(("solid Maker_Base \n").getBytes());
			// One pass over the floats: at i=0 it opens a facet with normals[0..2] and writes
			// vertex 0..2, at i=3 it writes vertex 3..5, and at i=6 it writes vertex 6..8 and
			// closes the facet; i=9 starts the next triangle.
			for (int i = 0; i < vertices.length; i++) {
				if (i == 0 || i % 9 == 0) {
					String facet = "facet normal";
					for (int n = i; n < i + 3; n++) {
						facet += " " + normals[n];
					}
					output.write((facet + "\n").getBytes());
					output.write(("outer loop \n").getBytes());
				}
				if (i == 0 || i % 3 == 0) {
					String vertex = "vertex";
					for (int v = i; v < i + 3; v++) {
						// Coordinates are multiplied by modelScale/10, which is 1 with the default
						// scale of 10.
						vertex += " " + vertices[v]*(modelScale/10.0f);

					}
					output.write((vertex + "\n").getBytes());
				}
				if (i % 9 == 6) {
					output.write(("endloop \n").getBytes());
					output.write(("endfacet \n").getBytes());
				}
			}
			output.write(("endsolidfilenamestl Maker_Base").getBytes());
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return outputPath;
	}
	/**
	 * Uploads and starts printing the file through PrintControl. When the print starts, whatever
	 * isPrint says, it closes the progress dialog, sets the heating flag and replaces this screen
	 * with the menu.
	 */
	private void printFile(String path){
		PrintControl.uploadAndPrint(path,new PrintControl.CanPrintListener(){
			@Override
			public void onPrintStarted(boolean isPrint) {
				progressDialog.dismiss();
				Intent it = new Intent(OpenSTLActivity.this, MenuActivity.class);
				AppConfig.getInstance().heating=true;
				startActivity(it);
				finish();
			}

			@Override
			public void onProgress(int progress) {

			}
		});
	}
	/**
	 * Runs the STL export off the UI thread behind a non-cancelable progress dialog, then hands
	 * the path to printFile on the UI thread.
	 */
	class SaveStlTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object[] params) {
			return saveStlFile((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onFileSaved((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(OpenSTLActivity.this);
			progressDialog.setTitle(getResources().getString(R.string.readyprint));
			progressDialog.setMessage(getResources().getString(R.string.loadingmodel));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected String saveStlFile(String... path) {
			String savePath = path[0];
			return writeStlFile();
		}

		/**
		 * A null path means the export failed, so the dialog is just closed; a real path goes on
		 * to upload and print, and that step closes the dialog itself.
		 */
		protected void onFileSaved(String path) {
			super.onPostExecute(path);
			if (progressDialog != null) {
				if (path == null) {
					progressDialog.dismiss();
				} else {
					printFile(path);
				}
			}
		}
	}
	Runnable emptyTask=new Runnable(){

		@Override
		public void run() {

		}};
	/**
	 * Sets up an OpenGL ES 2.0 surface that redraws continuously, so rotation and zoom changes
	 * from touches show on the next frame without a render request.
	 */
	private void initGlView() {
		glView=(GLSurfaceView) findViewById(R.id.glview);
		glView.setEGLContextClientVersion(2);
		renderer=new StlRenderer();
		glView.setRenderer(renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		glView.setOnTouchListener(new View.OnTouchListener(){
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// First-pointer coordinates; saved as the last position after every event so the
				// next move can compute its delta.
				touchX=event.getX();
				touchY =event.getY();
				switch (event.getAction()&MotionEvent.ACTION_MASK){
					// A second finger switches to pinch mode; distance is measured along x only,
					// so a purely vertical pinch barely zooms.
					case MotionEvent.ACTION_POINTER_DOWN:
						dragging=true;
						zooming=true;
						lastPinchDistance=Math.abs(event.getX(0)-event.getX(1));
						break;
					// Lifting one of two fingers ends zooming, but dragging stays true until the
					// last finger lifts, so the rest of that gesture neither rotates nor zooms.
					case MotionEvent.ACTION_POINTER_UP:
						zooming=false;
						break;
					case MotionEvent.ACTION_UP:
						dragging=false;
						break;
					case MotionEvent.ACTION_MOVE:
						// one finger rotates the model, two fingers zoom it
						if(!dragging){
							// Vertical movement turns the model about x and horizontal movement
							// about y.
							float yDiff=touchY-lastTouchY;
							float xDiff=touchX-lastTouchX;
							model.rotationX+=yDiff*rotateSpeed;
							model.rotationY+=xDiff*rotateSpeed;
						}else if(zooming){
							pinchDistance=Math.abs(event.getX(0)-event.getX(1));
							// Pinching out by 100 pixels with zoomStep 0.0001 raises zoomScale by
							// 0.01; pinching in lowers it, and no clamp is applied.
							float delta=pinchDistance-lastPinchDistance;
							zoomScale+=delta*zoomStep;
							lastPinchDistance=pinchDistance;
						}
						break;
					default:
						break;
				}
				lastTouchY=touchY;
				lastTouchX=touchX;
				return true;
			}
		});
	}

	/**
	 * Fits the initial zoom to the larger of the model's X and Z extents and writes the three
	 * sizes with two decimals. With posX 40 and posZ 20, zoomScale becomes 0.02·80/40 = 0.04 and
	 * zoomStep becomes 0.0001·90/40 = 0.000225; if X is not larger, posZ is used instead.
	 */
	private void updateSizeLabels(){
		DecimalFormat format=new DecimalFormat("0.00");
		if(AppConfig.getInstance().posX>AppConfig.getInstance().posZ){
			zoomScale=0.02f*80.0f/AppConfig.getInstance().posX;
			zoomStep=0.0001f*90.0f/AppConfig.getInstance().posX;
		}else{
			zoomScale=0.02f*80.0f/AppConfig.getInstance().posZ;
			zoomStep=0.0001f*90.0f/AppConfig.getInstance().posZ;
		}
		// With the default factor of 1, posX 40 shows as "x：40.00 mm".
		float size= AppConfig.getInstance().posX*(modelScale/10.0f);
		String text = format.format(size);
		sizeXLabel.setText("x："+text+" mm");
		size= AppConfig.getInstance().posY*(modelScale/10.0f);
		text = format.format(size);
		sizeYLabel.setText("y："+text+" mm");
		size= AppConfig.getInstance().posZ*(modelScale/10.0f);
		text = format.format(size);
		sizeZLabel.setText("z："+text+" mm");
	}
	/**
	 * Empties the static vertex and normal lists and zeroes the bounds and centre before new mesh
	 * data is read.
	 */
	private void resetModel(){
		vertexList.clear();
		normalList.clear();
		minX=0;minY=0;minZ=0;maxX=0;maxY=0;maxZ=0;centerX=0;centerY=0;centerZ=0;
	}
	/**
	 * Draws on the GL thread. The model is replaced only in onSurfaceCreated, and each frame first
	 * checks the print request set by the print button.
	 */
	public class StlRenderer implements GLSurfaceView.Renderer{
		@Override
		public void onDrawFrame(GL10 gl) {
			// Clears homing, sets the heating and paused flags, drops the mesh arrays both here
			// and in AppConfig, and finishes with result 59.
			if (printRequested) {
				printRequested = false;
				AppConfig.getInstance().homed = false;
				AppConfig.getInstance().heating = true;
				AppConfig.getInstance().printPaused = true;
				vertices = null;
				AppConfig.getInstance().graphXValues  = null;
				normals = null;
				AppConfig.getInstance().graphYValues = null;
				resultIntent =new Intent();
				setResult(59,resultIntent);
				finish();
			}

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);
			MatrixState.setLightLocation(zoom, (float)0.5, 100);
			// zoomScale is applied inside a pushed matrix that is popped after drawing, so the
			// scale does not build up across frames.
			MatrixState.pushMatrix();
			MatrixState.pushMatrix();
			MatrixState.scale(zoomScale,zoomScale, zoomScale);
			model.draw();
			MatrixState.popMatrix();
			MatrixState.popMatrix();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			viewWidth = width;
			viewHeight = height;
			AspectRatio.aspectRatio = (float)width/(float)height;
			MatrixState.setProjectFrustum(-AspectRatio.aspectRatio, AspectRatio.aspectRatio, -1f, 1f, 20, 100);
			MatrixState.setCamera(0, 0, 30, 0, 0, 0, 0, 1, 0);
			MatrixState.initStack();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			model=new StlModel(glView,vertices,normals);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		}
	}
}
