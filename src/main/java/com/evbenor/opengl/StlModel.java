/*
 * Renders a mesh from flat position and normal arrays with a small GLSL program that shades by
 * light direction and clips by height. The constructor copies the arrays into native-order direct
 * buffers. draw applies rotationX and rotationY through MatrixState and then calls drawArrays. On
 * its first call, drawArrays compiles and links this instance's program, so it must run on the GL
 * thread. It then uploads the matrices, light position and clip height, binds both attributes and
 * draws. Subclasses reuse drawArrays with another primitive mode and clip height.
 */
package com.evbenor.opengl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * STL模型（三角形，漫反射光照）
 */
public class StlModel {

	/**
	 * Brightness is 0.3 + 0.7 * |cos| of the angle between normal and light, so no face falls
	 * below 30%, and back faces light like front faces because of abs. A vertex gets vVisible 0
	 * when its z is above uMaxZ. With uMaxZ 10, a triangle with vertices at z 8, 8 and 12 has that
	 * value interpolated across it, so fragments near the z = 12 corner drop below 0.5 and are
	 * cut.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n"
			+ "uniform mat4 uMMatrix;\n"
			+ "uniform vec3 uLightLocation;\n"
			+ "uniform float uMaxZ;\n"
			+ "attribute vec3 aPosition;\n"
			+ "attribute vec3 aNormal;\n"
			+ "varying float vLight;\n"
			+ "varying float vVisible;\n"
			+ "void main() {\n"
			+ "  gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n"
			+ "  vec3 normal = normalize((uMMatrix * vec4(aNormal, 0.0)).xyz);\n"
			+ "  vec3 toLight = normalize(uLightLocation - (uMMatrix * vec4(aPosition, 1.0)).xyz);\n"
			+ "  vLight = 0.3 + 0.7 * abs(dot(normal, toLight));\n"
			+ "  vVisible = aPosition.z > uMaxZ ? 0.0 : 1.0;\n"
			+ "}\n";
	/**
	 * The fragment shader discards wherever interpolated visibility is under 0.5. Otherwise it
	 * colors a fixed green scaled by the vertex brightness.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "varying float vLight;\n"
			+ "varying float vVisible;\n"
			+ "void main() {\n"
			+ "  if (vVisible < 0.5) discard;\n"
			+ "  gl_FragColor = vec4(vec3(0.3, 0.9, 0.5) * vLight, 1.0);\n"
			+ "}\n";

	public float rotationX;
	public float rotationY;
	private final FloatBuffer vertexBuffer;
	private final FloatBuffer normalBuffer;
	private final int vertexCount;
	/**
	 * 0 means the program is not yet built. It is created lazily because GL calls are invalid
	 * outside the GL thread, and the constructor may run on another thread.
	 */
	private int program;

	public StlModel(GLSurfaceView view, float[] vertices, float[] normals) {
		vertexBuffer = toBuffer(vertices);
		normalBuffer = toBuffer(normals);
		// Three floats per vertex: 36 floats give 12 vertices. normals must supply one three-float
		// normal for each of those vertices.
		vertexCount = vertices.length / 3;
	}

	private static FloatBuffer toBuffer(float[] values) {
		// 4 bytes per float. Native order and a direct buffer are needed because GL reads this
		// memory directly.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put advances the position to the end. It is reset to 0 so GL reads from the first float.
		buffer.put(values).position(0);
		return buffer;
	}

	public void draw() {
		MatrixState.rotate(rotationX, 1, 0, 0);
		MatrixState.rotate(rotationY, 0, 1, 0);
		// Float.MAX_VALUE passes every vertex, so a whole STL model is never clipped.
		drawArrays(GLES20.GL_TRIANGLES, Float.MAX_VALUE);
	}

	/** 画出顶点z不大于maxZ的部分，着色器在第一次绘制时（GL线程）编译 */
	void drawArrays(int mode, float maxZ) {
		if (program == 0) {
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(program);
		}
		GLES20.glUseProgram(program);
		// The uniform locations are looked up again on every frame instead of being cached in
		// fields.
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, MatrixState.getFinalMatrix(), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMMatrix"), 1, false, MatrixState.getMMatrix(), 0);
		GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "uLightLocation"), 1, MatrixState.lightLocation, 0);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMaxZ"), maxZ);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int normal = GLES20.glGetAttribLocation(program, "aNormal");
		// A stride of 12 bytes, which is 3 floats of 4 bytes each, matches the tightly packed
		// arrays from the constructor.
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 12, normalBuffer);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glEnableVertexAttribArray(normal);
		GLES20.glDrawArrays(mode, 0, vertexCount);
	}

	/**
	 * Returns the compiled shader handle, which drawArrays attaches before linking.
	 */
	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
