/*
 * Holds the static matrices for drawing: a projection, a camera view and a current model matrix
 * that scale and rotate change in place, with a ten-deep stack to save and restore it.
 * getFinalMatrix multiplies them as projection × view × model into one shared array, so each call
 * overwrites the previous result.
 */
package com.evbenor.opengl;

import android.opengl.Matrix;

/**
 * 矩阵状态：投影、相机、模型变换栈和光源位置（GL线程使用）
 */
public class MatrixState {

	private static float[] projMatrix = new float[16];
	private static float[] viewMatrix = new float[16];
	private static float[] currMatrix = new float[16];
	private static float[] viewModelMatrix = new float[16];
	private static float[] finalMatrix = new float[16];
	private static float[][] stack = new float[10][16];
	/**
	 * −1 means empty; pushes and pops must pair, and an eleventh open push or a pop when empty
	 * runs off the array.
	 */
	private static int stackTop = -1;
	static float[] lightLocation = new float[3];

	public static void initStack() {
		Matrix.setIdentityM(currMatrix, 0);
	}

	public static void pushMatrix() {
		System.arraycopy(currMatrix, 0, stack[++stackTop], 0, 16);
	}

	public static void popMatrix() {
		System.arraycopy(stack[stackTop--], 0, currMatrix, 0, 16);
	}

	public static void scale(float x, float y, float z) {
		Matrix.scaleM(currMatrix, 0, x, y, z);
	}

	public static void rotate(float angle, float x, float y, float z) {
		Matrix.rotateM(currMatrix, 0, angle, x, y, z);
	}

	public static void setCamera(float cx, float cy, float cz, float tx, float ty, float tz, float upx, float upy, float upz) {
		Matrix.setLookAtM(viewMatrix, 0, cx, cy, cz, tx, ty, tz, upx, upy, upz);
	}

	public static void setProjectFrustum(float left, float right, float bottom, float top, float near, float far) {
		Matrix.frustumM(projMatrix, 0, left, right, bottom, top, near, far);
	}

	public static void setLightLocation(float x, float y, float z) {
		lightLocation[0] = x;
		lightLocation[1] = y;
		lightLocation[2] = z;
	}

	public static float[] getFinalMatrix() {
		Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, currMatrix, 0);
		Matrix.multiplyMM(finalMatrix, 0, projMatrix, 0, viewModelMatrix, 0);
		return finalMatrix;
	}

	/**
	 * The live model matrix, not a copy, so later scale or rotate calls change what callers hold.
	 */
	public static float[] getMMatrix() {
		return currMatrix;
	}
}
