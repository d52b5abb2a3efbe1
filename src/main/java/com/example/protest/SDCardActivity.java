/*
 * Lets the user browse storage from /mnt and act on a chosen file: G-code is uploaded to the
 * printer, and an STL model is parsed and shown in a 3D viewer. Browsing keeps fileList with a "go
 * up" placeholder at index 0, then directories, then files, and the grid adapter reads that same
 * list. For STL files, ModelLoadTask clears the static lists and bounds, then offsetVertices
 * triggers loadModel, which fills vertexList and normalList, tracks per-axis min and max through
 * maxMin, and sets centring offsets. The arrays for drawing go to AppConfig before OpenSTLActivity
 * starts, and the static loadingDialog must exist first because loadModel reports progress to it.
 */
package com.example.protest;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.makebase.adapter.AppConfig;
import com.makebase.adapter.FileGridAdapter;
import com.evbenor.opengl.OpenSTLActivity;
import com.evbenor.toolsutil.ByteUtil;
import com.evbenor.toolsutil.FormatTransfer;
import com.evbenor.toolsutil.PrintControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SDCardActivity extends BaseActivity {

	private LinearLayout backButton;
	private GridView gridView;
	private FileGridAdapter adapter;
	private File currentDir;
	/**
	 * Backing list of the grid adapter; index 0 is always the placeholder entry, so a real entry's
	 * position equals its index here.
	 */
	private List<File> fileList = new ArrayList<>();

	private String currentPath = "";
	private static ProgressDialog loadingDialog;
	/**
	 * Model data is static, so one parse is shared by the static helpers and lasts beyond this
	 * activity instance.
	 */
	private static List<Float> vertexList = new ArrayList<>();
	private static List<Float> normalList = new ArrayList<>();
	/**
	 * Start values for the bounds: the first coordinate on each axis replaces them through maxMin.
	 */
	private static float maxX = -999;
	private static float minX = 999;
	private static float maxY = -999;
	private static float minY = 999;
	private static float maxZ = -999;
	private static float minZ = 999;
	private static float offsetX;
	private static float offsetY;
	private static float offsetZ;
	/**
	 * Multiplier in offsetVertices; at 1 the centred coordinates keep their size.
	 */
	private static float scale = 1;
	private static float[] vertexArray;
	private static float[] normalArray;
	private static int fileSize;
	private static int bytesRead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdcardfile);
		backButton = (LinearLayout) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		gridView = (GridView) findViewById(R.id.sdcard_Gridview);
		File file = Environment.getExternalStorageDirectory();
		if (file != null) {
			Log.e("文件夹路径", file.toString() + "path1:");
		}
		initFileList();
	}

	private void initFileList() {
		// Browsing starts at /mnt rather than the external storage path logged above.
		File rootFile = new File("/mnt");
		File[] filesList = rootFile.listFiles();
		currentDir = rootFile;
		// Marker entry for the grid, never opened as a file; a tap at position 0 goes up a level.
		File f = new File("/返回上一级");
		fileList.add(f);
		if (filesList != null) {
			addSortedFiles(filesList);
		}
		// 都添加进去
		adapter = new FileGridAdapter(getApplicationContext(), fileList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					// 返回上一级，第一项返回上一级
					goToParentDirectory();
				} else {
					File tempFile = fileList.get(position);
					if (tempFile.isFile()) {
						selectFile(tempFile);
					} else {
						openDirectory(tempFile);
					}

				}
			}
		});
	}

	private void goToParentDirectory() {
		// 返回上一级
		// 从后往前找最后一个"/"没有的话就到根目录了
		String currentDirPath = currentDir.toString();
		int index = currentDirPath.lastIndexOf("/");
		int sindex = currentDirPath.indexOf("/");
		// More than one slash means a parent exists, e.g. "/mnt/sdcard" has last slash 4 and first
		// 0, giving "/mnt"; for "/mnt" both are 0 and the toast shows.
		if (index > sindex) {
			// 相等时已经是顶层目录，不能再往上走了
			String parentPath = currentDirPath.substring(0, index);
			File previousDir = new File("/返回上一级");
			File parentDir = new File(parentPath);
			File[] files = parentDir.listFiles();// 上一级目录下的文件
			// A parent that is empty or cannot be listed leaves the view and currentDir as they
			// are.
			if (files == null || files.length == 0) {
				// 是空文件夹
			} else {
				currentDir = parentDir;
				fileList.clear();
				fileList.add(previousDir);
				addSortedFiles(files);
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(getApplicationContext(), "已经是根目录了", Toast.LENGTH_SHORT).show();
		}
	}

	private void openDirectory(File dir) {
		// listFiles returns null for unreadable paths; that case shows only the placeholder.
		File nowFilelist[] = dir.listFiles();
		currentDir = dir;
		Log.e("文件夹路径", "" + dir.toString());
		fileList.clear();
		File previousDir = new File("/返回上一级");
		fileList.add(previousDir);
		if (nowFilelist == null || nowFilelist.length == 0) {
			// 是空文件夹
		} else {
			addSortedFiles(nowFilelist);
		}
		// 都添加进去
		adapter.notifyDataSetChanged();

	}

	private void selectFile(File file) {
		String fileName = file.toString();
		// Reset print progress before any selection, including an invalid one.
		AppConfig.getInstance().printPaused = true;
		AppConfig.getInstance().printedLayers = 0;
		AppConfig.getInstance().homed = false;
		Log.d("SDlist", "select file:" + fileName);
		// Matches these endings, a prefix of ".gcode" in either all-lower or all-upper case.
		if (fileName.endsWith(".G") || fileName.endsWith(".g")
				|| fileName.endsWith(".GC") || fileName.endsWith(".gc")
				|| fileName.endsWith(".GCO") || fileName.endsWith(".gco")
				|| fileName.endsWith(".GCOD") || fileName.endsWith(".gcod")
				|| fileName.endsWith(".GCODE") || fileName.endsWith(".gcode")) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setTitle("正在准备打印");
			loadingDialog.setMessage("正在加载模型数据");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			// The dialog here is the static loadingDialog, closed on upload failure (negative
			// progress) or when printing starts.
			PrintControl.uploadAndPrint(fileName, new PrintControl.CanPrintListener() {
				@Override
				public void onProgress(int progress) {
					// 上传失败时回调 -1
					if (progress < 0) {
						loadingDialog.dismiss();
					}
				}

				@Override
				public void onPrintStarted(boolean success) {
					loadingDialog.dismiss();
					Intent intent = new Intent(SDCardActivity.this,
							MenuActivity.class);
					// Flags set just before the menu screen opens; this activity then finishes.
					AppConfig.getInstance().homed = true;
					AppConfig.getInstance().heating = true;
					startActivity(intent);
					finish();
				}
			});

		} else if (fileName.endsWith(".stl") || fileName.endsWith(".STL")) {

			// Parsing runs off the UI thread; onPreExecute creates the progress dialog first.
			new ModelLoadTask().execute(fileName);

		} else {
			Toast.makeText(getApplicationContext(), "请选择正确的GCODE文件", Toast.LENGTH_SHORT).show();
			Log.d("SDlist", "Selected invalid gcode file!");
		}
	}

	/**
	 * Must run before loadModel, since maxMin only widens the current bounds and stale values
	 * would skew the offsets.
	 */
	private void resetModelBounds() {
		vertexList.clear();
		normalList.clear();
		maxX = -999;
		minX = 999;
		maxY = -999;
		minY = 999;
		maxZ = -999;
		minZ = 999;
		offsetX = 0;
		offsetY = 0;
		offsetZ = 0;
	}

	public static void loadModel(String fileName) {
		vertexList.clear();
		normalList.clear();
		// 打开字节输入流
		try (FileInputStream in = new FileInputStream(fileName)) {
			byte[] mark = new byte[4];
			// Reads the first 4 bytes: ASCII STL begins with "solid", and in the binary branch
			// these are the first 4 of the 80-byte header.
			in.read(mark);
			String header = new String(mark);
			Log.e("开头", "starwidth" + header);
			// Bytes left after the header, the 100 % base for both progress formulas below.
			fileSize = in.available();
			// 以"so"开头的按文本格式STL处理，否则按二进制格式处理
			if (header.startsWith("so")) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "GB2312"));
				String line = null;
				int index = 1;
				while ((line = reader.readLine()) != null) {
					index++;
					if (index * 25 <= fileSize) {
						bytesRead = index * 25;
					} else {
						bytesRead = fileSize;
					}
					// 这里会带来性能上的损失，
					loadingDialog.setProgress(bytesRead * 100 / fileSize);
					if (line.contains("facet normal")) {
						// First "l" ends "normal", so skipping it and the space leaves "nx ny nz";
						// values must be single-space separated.
						line = line.substring(line.indexOf("l") + 2);
						String[] normalStr = line.split(" ");
						for (int k = 0; k < 3; k++) {
							normalList.add(Float.parseFloat(normalStr[k]));
						}
					} else if (line.contains("vertex")) {
						// Likewise the first "x" ends "vertex", leaving the three coordinates;
						// each passes through maxMin by axis index.
						line = line.substring(line.indexOf("x") + 2);
						String[] vertexStr = line.split(" ");
						for (int i = 0; i < 3; i++) {
							float temp = Float.parseFloat(vertexStr[i]);
							vertexList.add(temp);
							maxMin(temp, i);
						}
					}
				}
			} else {
				// 刚才那个BYTE虽然输入完了，但指针还在那里，现在接着处理
				byte[] nameByte = new byte[76];
				// 4+76 bytes skip the 80-byte binary header; the next 4 bytes hold the facet
				// count, not used to bound the loop.
				in.read(nameByte);
				// 进入循环前读取计数信息
				byte[] temp4 = new byte[4];
				in.read(temp4);
				FormatTransfer.reverseInt(ByteUtil.bytesToInt(temp4));
				// 循环分解输入流
				byte[] temp = null;
				// Each binary facet takes 50 bytes: 12 floats of 4 bytes (normal and three
				// vertices) plus a 2-byte attribute.
				while (0 < in.available()) {
					bytesRead = in.available();
					// 读取法向量信息
					for (int i = 0; i < 3; i++) {
						temp = new byte[4];
						in.read(temp);
						float xyz = ByteUtil.bytesToFloat(temp, 0);

						normalList.add(xyz);
					}
					// 读取第1点
					for (int i = 0; i < 3; i++) {
						temp = new byte[4];
						in.read(temp);
						float xyz = ByteUtil.bytesToFloat(temp, 0);

						maxMin(xyz, i);
						vertexList.add(xyz);
					}
					// 读取第2点
					for (int i = 0; i < 3; i++) {
						temp = new byte[4];
						in.read(temp);
						float xyz = ByteUtil.bytesToFloat(temp, 0);
						maxMin(xyz, i);

						vertexList.add(xyz);
					}
					// 读取第3点
					for (int i = 0; i < 3; i++) {
						temp = new byte[4];
						in.read(temp);
						float xyz = ByteUtil.bytesToFloat(temp, 0);

						maxMin(xyz, i);

						vertexList.add(xyz);
					}
					byte[] attr = new byte[2];
					in.read(attr); // 读取属性信息

					// Progress is the share consumed, e.g. 1000 bytes with 600 left before this
					// facet gives 40 %.
					loadingDialog.setProgress((fileSize - bytesRead) * 100
							/ fileSize);

				}
			}
			// Computes offsets only after every vertex has updated the bounds.
			applyOffsets();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 记录三个轴坐标的最大值和最小值
	public static void maxMin(float value, int axis) {
		// Axis index is 0, 1, 2 for x, y, z; other values change nothing.
		switch (axis) {
		case 0:
			// 处理X
			if (value > maxX) {
				maxX = value;
			}
			if (value < minX) {
				minX = value;
			}
			break;
		case 1:
			// 处理Y
			if (value > maxY) {
				maxY = value;
			}
			if (value < minY) {
				minY = value;
			}
			break;
		case 2:
			// 处理Z
			if (value > maxZ) {
				maxZ = value;
			}
			if (value < minZ) {
				minZ = value;
			}
			break;
		}

	}

	// 利用三坐标的最值计算三个轴的中心点坐标偏移量
	private static void applyOffsets() {
		offsetX = centerOffset(maxX, minX);
		offsetY = centerOffset(maxY, minY);
		offsetZ = centerOffset(maxZ, minZ);

		// Extents stored per axis; with no vertices the start values remain and give -1998.
		AppConfig.getInstance().posX = maxX - minX;
		AppConfig.getInstance().posY = maxY - minY;
		AppConfig.getInstance().posZ = maxZ - minZ;
	}

	/**
	 * Each branch returns the negated midpoint: max 10, min 2 gives -6; max 4, min -2 gives 3-4 =
	 * -1; max -2, min -8 gives 3+2 = 5. With max below 0 and min above 0 (no data) it stays 0.
	 */
	private static float centerOffset(float max, float min) {
		float offset = 0;
		// 几种情况都要考虑
		if (max >= 0 && min >= 0) {
			offset = -(min + ((max - min) / 2)); // 都在正半轴
		} else if (max >= 0 && min <= 0) {
			float abs = Math.abs(max - min);
			offset = abs / 2 - max; // 两边都有
		} else if (max <= 0 && min <= 0) {
			offset = (max - min) / 2 - max; // 都在负半轴

		}
		return offset;
	}

	// 法向量转换
	public static float[] expandNormals(List<Float> normals, String fileName) {
		// Loads only when the list is empty; in ModelLoadTask offsetVertices has already filled
		// it.
		if (normals.size() <= 0) {
			// 确保之前读取过数据
			loadModel(fileName);
		}
		int dec = 0;
		// One normal per facet becomes one per vertex: each group of 3 floats is written 3 times,
		// so the array is three times the list.
		float[] vertexNormals = new float[normals.size() * 3];
		for (int i = 0; i < normals.size(); i++) {
			// Every third float starts facet k at 9k, e.g. i=3 sets dec to 9, and the writes at
			// dec, dec+3 and dec+6 fill 9..17.
			if (i % 3 == 0 && i != 0) {
				dec = i * 3;
			}
			vertexNormals[dec] = normals.get(i);
			vertexNormals[dec + 3] = normals.get(i);
			vertexNormals[dec + 6] = normals.get(i);
			dec++;
		}

		return vertexNormals;

	}

	public static float[] offsetVertices(List<Float> vertices,
			String fileName) {
		// An empty list triggers loadModel, which fills this same static list and sets the offsets
		// read below.
		if (vertices.size() <= 0) {
			loadModel(fileName);
		}
		float[] vertexArray = new float[vertices.size()];
		int offsetCount = 0;
		float offset = 0;
		for (int i = 0; i < vertices.size(); i++) {
			// offsetCount cycles 0,1,2 so x, y and z each get their own axis offset.
			if (i % 3 == 0 && i != 0) {
				offsetCount = 0;
			}
			// 偏移量
			switch (offsetCount) {
			case 0:
				offset = offsetX;
				break;
			case 1:
				offset = offsetY;
				break;
			case 2:
				offset = offsetZ;
				break;
			default:
				offset = 0;
				break;
			}
			// 偏移图形中心且放大坐标值
			vertexArray[i] = (vertices.get(i) + offset) * scale;
			offsetCount++;
		}
		return vertexArray;

	}

	/**
	 * Directories first, then files, each keeping listFiles order; there is no name sorting.
	 */
	private void addSortedFiles(File[] filesList) {
		for (File file : filesList) {
			if (!file.isFile()) {
				fileList.add(file);
			}
		}
		for (File file : filesList) {
			if (file.isFile()) {
				fileList.add(file);
			}
		}
	}

	class ModelLoadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e("onPreExcute", "onPreExcute");
			loadingDialog = new ProgressDialog(SDCardActivity.this);
			loadingDialog.setTitle("正在加载。。。");
			loadingDialog.setMessage("正在加载模型数据");
			loadingDialog.setCancelable(false);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadingDialog.show();

		}

		@Override
		protected String doInBackground(String... string) {
			Log.e("doInBackground", "doInBackground");
			// Clears the lists so offsetVertices sees them empty and parses this file fresh.
			resetModelBounds();
			String fileName = string[0];
			// Must precede expandNormals, since this call runs the parse that fills normalList.
			vertexArray = offsetVertices(vertexList, fileName);
			normalArray = expandNormals(normalList, fileName);
			// 进入3D视图
			AppConfig.getInstance().graphXValues = vertexArray;
			AppConfig.getInstance().graphYValues = normalArray;

			return fileName;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// loadingDialog is static, so this checks the shared instance created in onPreExecute.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				Intent intent = new Intent(SDCardActivity.this,
						OpenSTLActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("URL", result);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}

		}
	}
}
