/*
 * Turns a G-code file into line segments for drawing. It tracks the X, Y, Z, E position through
 * G0/G1 moves and keeps each move that raises E and changes X or Y as six floats, start x,y,z then
 * end x,y,z, in file order. Afterwards every point is shifted so the box around the kept points is
 * centred on the origin, normals is filled in step, and the Z shift is saved for getZOffset. reset
 * clears the static state; while cancelled is true, loadFile stops at the next line.
 */
package com.evbenor.opengl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * G代码解析：把挤出的G0/G1移动按文件（层）顺序转换成线段顶点，模型居中
 */
public class GcodeLoader {

	private static final String AXES = "XYZE";

	/** 每个顶点一个法向量：线段在水平面上的垂直方向 */
	public static float[] normals = new float[0];
	/**
	 * Volatile so a value set on another thread stops the read loop at its next line.
	 */
	public static volatile boolean cancelled;
	public static boolean parsing;
	private static float zOffset;

	public interface ProgressListener {
		void onProgress(String msg);
	}

	public static void reset() {
		cancelled = false;
		parsing = false;
		normals = new float[0];
		zOffset = 0;
	}

	/** 模型z坐标 = 打印机Z + getZOffset() */
	public static float getZOffset() {
		return zOffset;
	}

	public static float[] loadFile(String path, ProgressListener listener) {
		parsing = true;
		float[] data = new float[6 * 1024];
		int count = 0;
		float[] pos = new float[4];
		float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
		float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		boolean relative = false;
		boolean relativeE = false;
		File file = new File(path);
		long read = 0;
		long lastPercent = -1;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while (!cancelled && (line = reader.readLine()) != null) {
				// Characters plus one per newline approximate the bytes read, so 500 of a
				// 1000-byte file reports 50%; the listener is called only when the whole percent
				// changes.
				read += line.length() + 1;
				long percent = read * 100 / Math.max(1, file.length());
				if (percent != lastPercent) {
					lastPercent = percent;
					listener.onProgress(percent + "%");
				}
				int comment = line.indexOf(';');
				line = (comment >= 0 ? line.substring(0, comment) : line).trim().toUpperCase(Locale.US);
				if (line.isEmpty()) {
					continue;
				}
				char type = line.charAt(0);
				int code = (int) value(line, type, -1);
				if (type == 'G' && (code == 0 || code == 1)) {
					float[] next = new float[4];
					for (int i = 0; i < 4; i++) {
						float v = value(line, AXES.charAt(i), Float.NaN);
						// A missing axis keeps its value; otherwise relative mode adds and
						// absolute mode replaces, so from X=10 the word X5 gives 15 or 5.
						next[i] = Float.isNaN(v) ? pos[i] : (i == 3 ? relativeE : relative) ? pos[i] + v : v;
					}
					// Travel, Z-only moves and retractions are dropped; requiring an X or Y change
					// also keeps the horizontal length used for the normal above zero.
					if (next[3] > pos[3] && (next[0] != pos[0] || next[1] != pos[1])) {
						if (count + 6 > data.length) {
							data = Arrays.copyOf(data, data.length * 2);
						}
						for (int i = 0; i < 6; i++) {
							float v = i < 3 ? pos[i] : next[i - 3];
							data[count++] = v;
							min[i % 3] = Math.min(min[i % 3], v);
							max[i % 3] = Math.max(max[i % 3], v);
						}
					}
					pos = next;
				} else if (type == 'G' && (code == 90 || code == 91)) {
					relative = relativeE = code == 91;
				} else if (type == 'G' && code == 92) {
					for (int i = 0; i < 4; i++) {
						// Redefines the position without a move and without storing a segment.
						pos[i] = value(line, AXES.charAt(i), pos[i]);
					}
				} else if (type == 'M' && (code == 82 || code == 83)) {
					relativeE = code == 83;
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		float[] vertices = Arrays.copyOf(data, count);
		normals = new float[count];
		if (count > 0) {
			// Kept layers from Z 0.2 to 0.6 give −0.4; with no segments the previous offset stays.
			zOffset = -(min[2] + max[2]) / 2;
		}
		for (int i = 0; i < count; i += 6) {
			for (int j = 0; j < 6; j++) {
				vertices[i + j] -= (min[j % 3] + max[j % 3]) / 2;
			}
			float dx = vertices[i + 3] - vertices[i];
			float dy = vertices[i + 4] - vertices[i + 1];
			float length = (float) Math.hypot(dx, dy);
			// The segment direction turned 90° in XY, (−dy, dx)/length, is given to both ends with
			// z left 0; a segment along +X gives (0, 1, 0).
			normals[i] = normals[i + 3] = -dy / length;
			normals[i + 1] = normals[i + 4] = dx / length;
		}
		parsing = false;
		return vertices;
	}

	// 取字母后面的数值，没有该字母时返回def
	private static float value(String line, char letter, float def) {
		int start = line.indexOf(letter);
		if (start < 0) {
			return def;
		}
		int end = start + 1;
		// Takes the digits, dots and signs right after the first such letter, so X-1.5Y2 gives
		// −1.5; an empty or bad run gives def.
		while (end < line.length() && "0123456789.-+".indexOf(line.charAt(end)) >= 0) {
			end++;
		}
		try {
			return Float.parseFloat(line.substring(start + 1, end));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
