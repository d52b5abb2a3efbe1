/*
 * A toolpath is drawn as GL_LINES, clipped at currentZ, after rotating by xAngle and then zAngle.
 * While rotating is false, each frame adds 0.2 to zAngle, so the auto-spin speed follows the frame
 * rate.
 */
package com.evbenor.opengl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

/**
 * G代码模型（挤出线段），只画到当前打印高度currentZ；用户不拖动时缓慢自转
 */
public class GcodeModel extends StlModel {

	public float xAngle;
	public float zAngle;
	public float currentZ;
	public boolean rotating;

	public GcodeModel(GLSurfaceView view, float[] vertices, float[] normals) {
		super(view, vertices, normals);
	}

	@Override
	public void draw() {
		if (!rotating) {
			zAngle += 0.2f;
		}
		MatrixState.rotate(xAngle, 1, 0, 0);
		MatrixState.rotate(zAngle, 0, 0, 1);
		// Line segments whose vertices lie above currentZ are discarded by the shader, so raising
		// currentZ reveals more of the path.
		drawArrays(GLES20.GL_LINES, currentZ);
	}
}
