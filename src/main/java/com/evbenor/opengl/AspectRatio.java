/*
 * Holds the current GL viewport width-to-height ratio in one static field.
 */
package com.evbenor.opengl;

public class AspectRatio {
	public static float aspectRatio;
}
