/*
 * Loads an STL file, in the binary form when the file length matches the triangle count in its
 * header and as text otherwise, collecting three coordinates and that facet's normal for each
 * vertex. The vertices are then centred on their bounding box and published with the normals and
 * the box size through AppConfig, while progress is posted to the dialog on the main thread.
 * buildPreview later reads those AppConfig arrays to draw a shaded picture and save it as a JPEG.
 * A cancel set through setCancelled stops loading and leaves AppConfig unchanged.
 */
package com.evbenor.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.makebase.adapter.AppConfig;
import com.selnero.customui.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * STL加载（文本或二进制）：顶点居中后放入AppConfig.graphXValues，每个顶点一个法向量放入graphYValues，
 * 模型尺寸放入posX/posY/posZ；buildPreview生成预览图/mnt/sdcard/mkspv.jpg
 */
public class ModelLoader {

	private static final String PREVIEW_PATH = "/mnt/sdcard/mkspv.jpg";
	private static final int PREVIEW_SIZE = 300;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private static volatile boolean cancelled;
	private static float[] vertices;
	private static float[] normals;
	/**
	 * Number of floats filled in both vertices and normals, a multiple of three.
	 */
	private static int count;
	private static int lastPercent;

	public static void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	public static void reset() {
		AppConfig.getInstance().graphXValues = null;
		AppConfig.getInstance().graphYValues = null;
	}

	public static void loadModel(String path, LoadingDialog progress) {
		vertices = new float[9 * 1024];
		normals = new float[9 * 1024];
		count = 0;
		lastPercent = -1;
		long length = new File(path).length();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			byte[] header = new byte[84];
			in.readFully(header);
			// Bytes 80 to 83 hold the triangle count as an unsigned little-endian int; the mask
			// keeps counts above 2^31 positive.
			long triangles = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(80) & 0xffffffffL;
			// Each binary record is 50 bytes, so two triangles need exactly 184 bytes; any other
			// length is read as text.
			if (length == 84 + 50 * triangles) {
				byte[] record = new byte[50];
				ByteBuffer buffer = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
				for (long i = 0; i < triangles && !cancelled; i++) {
					in.readFully(record);
					// Offsets 12, 24 and 36 are the three corners; bytes 0 to 11 are the facet
					// normal and the last two bytes are skipped.
					for (int v = 12; v < 48; v += 12) {
						addVertex(buffer.getFloat(v), buffer.getFloat(v + 4), buffer.getFloat(v + 8),
								buffer.getFloat(0), buffer.getFloat(4), buffer.getFloat(8));
					}
					// Progress stays at or below 99 while loading.
					report(progress, i * 99 / triangles);
				}
			} else {
				// The text reader opens the file again from its start.
				in.close();
				try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
					float[] normal = new float[3];
					long read = 0;
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						read += line.length() + 1;
						String[] parts = line.trim().split("\\s+");
						// A facet normal nx ny nz line sets the normal for the vertex lines after
						// it; other lines, blank ones included, are skipped.
						if (parts[0].equals("facet")) {
							for (int i = 0; i < 3; i++) {
								normal[i] = Float.parseFloat(parts[i + 2]);
							}
						} else if (parts[0].equals("vertex")) {
							addVertex(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]),
									normal[0], normal[1], normal[2]);
						}
						report(progress, read * 99 / length);
					}
				}
			}
		} catch (Exception e) {
			// A file shorter than its header or a malformed number ends the read here, and
			// whatever was collected is still centred and published.
			e.printStackTrace();
		}
		if (cancelled) {
			return;
		}
		float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
		float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int i = 0; i < count; i++) {
			min[i % 3] = Math.min(min[i % 3], vertices[i]);
			max[i % 3] = Math.max(max[i % 3], vertices[i]);
		}
		for (int i = 0; i < count; i++) {
			// i % 3 picks the axis, since coordinates are stored x, y, z in turn.
			vertices[i] -= (min[i % 3] + max[i % 3]) / 2;
		}
		AppConfig.getInstance().graphXValues = Arrays.copyOf(vertices, count);
		AppConfig.getInstance().graphYValues = Arrays.copyOf(normals, count);
		// Box sizes: triangles spanning x 0 to 20, y 0 to 10 and z 0 to 4.5 give 20, 10 and 4.5.
		AppConfig.getInstance().posX = max[0] - min[0];
		AppConfig.getInstance().posY = max[1] - min[1];
		AppConfig.getInstance().posZ = max[2] - min[2];
		// Drops the working arrays; the trimmed copies in AppConfig remain.
		vertices = normals = null;
	}

	// 追加一个顶点及其所在面的法向量
	private static void addVertex(float x, float y, float z, float nx, float ny, float nz) {
		// Both arrays double together so the same count indexes each.
		if (count + 3 > vertices.length) {
			vertices = Arrays.copyOf(vertices, vertices.length * 2);
			normals = Arrays.copyOf(normals, normals.length * 2);
		}
		vertices[count] = x;
		vertices[count + 1] = y;
		vertices[count + 2] = z;
		normals[count] = nx;
		normals[count + 1] = ny;
		normals[count + 2] = nz;
		count += 3;
	}

	// 加载在后台线程进行，进度交给主线程显示
	private static void report(final LoadingDialog progress, long percent) {
		// Posting only on a change limits the main thread to about one update per percent; the
		// value goes into a final local because lastPercent keeps changing.
		if (percent != lastPercent) {
			lastPercent = (int) percent;
			final int value = lastPercent;
			handler.post(new Runnable() {
				@Override
				public void run() {
					progress.setProgress(value);
				}
			});
		}
	}

	/** 从前上方（俯视30度）看的平面着色预览图，远的三角形先画 */
	public static void buildPreview(String path, LoadingDialog progress) {
		float[] v = AppConfig.getInstance().graphXValues;
		float[] n = AppConfig.getInstance().graphYValues;
		if (v == null) {
			return;
		}
		// The view looks down at 30°; the same cos and sin serve depth, projection and shading.
		float cos = (float) Math.cos(Math.PI / 6);
		float sin = (float) Math.sin(Math.PI / 6);
		AppConfig config = AppConfig.getInstance();
		// Scales the box diagonal to 270 pixels; every centred vertex lies within half that
		// diagonal of the origin and the projection never lengthens vectors, so the picture stays
		// within 135 pixels of the middle of the 300-pixel image.
		float scale = PREVIEW_SIZE * 0.9f / (float) Math.sqrt(config.posX * config.posX + config.posY * config.posY + config.posZ * config.posZ);
		int triangles = v.length / 9;
		Integer[] order = new Integer[triangles];
		final float[] depth = new float[triangles];
		for (int t = 0; t < triangles; t++) {
			order[t] = t;
			// Three times the centroid's distance along the view direction (0, cos, −sin); larger
			// is farther, so the descending sort draws far triangles first and nearer ones cover
			// them.
			depth[t] = (v[t * 9 + 1] + v[t * 9 + 4] + v[t * 9 + 7]) * cos - (v[t * 9 + 2] + v[t * 9 + 5] + v[t * 9 + 8]) * sin;
		}
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Float.compare(depth[b], depth[a]);
			}
		});
		float[] points = new float[triangles * 6];
		int[] colors = new int[triangles * 3];
		for (int s = 0; s < triangles; s++) {
			int t = order[s];
			// Light comes from the viewer: a normal facing it gives 255 and one facing away keeps
			// the 0.3 floor; an upward normal (0, 0, 1) gives 0.3 + 0.7 × 0.5 = 0.65, shade 165
			// and colour (123, 165, 123).
			int shade = (int) (255 * (0.3f + 0.7f * Math.max(0, n[t * 9 + 2] * sin - n[t * 9 + 1] * cos)));
			for (int k = 0; k < 3; k++) {
				int i = t * 9 + k * 3;
				points[s * 6 + k * 2] = PREVIEW_SIZE / 2f + v[i] * scale;
				// Screen y grows downward, so height and depth are subtracted from the centre.
				points[s * 6 + k * 2 + 1] = PREVIEW_SIZE / 2f - (v[i + 2] * cos + v[i + 1] * sin) * scale;
				colors[s * 3 + k] = Color.rgb(shade * 3 / 4, shade, shade * 3 / 4);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(PREVIEW_SIZE, PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		// The vertex count here is the number of floats in points, and colors holds one colour per
		// x,y pair.
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, points.length, points, 0, null, 0, colors, 0, null, 0, 0, new Paint());
		try {
			FileOutputStream out = new FileOutputStream(PREVIEW_PATH);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		report(progress, 99);
	}
}
