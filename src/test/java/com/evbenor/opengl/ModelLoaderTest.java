/*
 * Writes the same two triangles as binary and as text STL, and checks that ModelLoader reports
 * their bounding-box size and one normal for each coordinate.
 */
package com.evbenor.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.makebase.adapter.AppConfig;
import com.selnero.customui.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModelLoaderTest {

	/** A binary STL of the given triangles (9 coordinates each), every facet's normal +z. */
	static byte[] binaryStl(float... vertices) {
		// 84 header bytes and then 50 per triangle, the length the loader uses to recognise the
		// binary form.
		ByteBuffer b = ByteBuffer.allocate(84 + vertices.length / 9 * 50).order(ByteOrder.LITTLE_ENDIAN);
		b.position(80);
		b.putInt(vertices.length / 9);
		for (int i = 0; i < vertices.length; i++) {
			if (i % 9 == 0) {
				// The facet normal comes before the first corner of each triangle, and a two-byte
				// attribute follows the ninth coordinate.
				b.putFloat(0).putFloat(0).putFloat(1);
			}
			b.putFloat(vertices[i]);
			if (i % 9 == 8) {
				b.putShort((short) 0);
			}
		}
		return b.array();
	}

	static byte[] asciiStl(float... vertices) {
		StringBuilder s = new StringBuilder("solid test\n");
		for (int i = 0; i < vertices.length; i += 9) {
			s.append("  facet normal 0 0 1\n    outer loop\n");
			for (int v = i; v < i + 9; v += 3) {
				// Coordinates are written by StringBuilder.append(float), such as 20.0 and 4.5,
				// which Float.parseFloat reads back exactly.
				s.append("      vertex ").append(vertices[v]).append(' ').append(vertices[v + 1]).append(' ').append(vertices[v + 2]).append('\n');
			}
			s.append("    endloop\n  endfacet\n");
		}
		return s.append("endsolid test\n").toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Two triangles spanning x 0 to 20, y 0 to 10 and z 0 to 4.5, the sizes both tests expect.
	 */
	private static final float[] TRIANGLES = {0, 0, 0, 20, 0, 0, 0, 10, 0, 0, 0, 0, 20, 10, 0, 10, 5, 4.5f};

	private float[] load(byte[] stl) throws Exception {
		File file = File.createTempFile("model", ".stl");
		Files.write(file.toPath(), stl);
		LoadingDialog dialog = new LoadingDialog(Robolectric.buildActivity(Activity.class).setup().get());
		// Clearing the cancel flag and the AppConfig arrays keeps leftover state from stopping the
		// load or satisfying the assertions.
		ModelLoader.setCancelled(false);
		ModelLoader.reset();
		ModelLoader.loadModel(file.getPath(), dialog);
		file.delete();
		AppConfig config = AppConfig.getInstance();
		assertEquals(TRIANGLES.length, config.graphXValues.length);
		assertEquals(TRIANGLES.length, config.graphYValues.length);
		return new float[] {config.posX, config.posY, config.posZ};
	}

	@Test
	public void binaryStlGivesTheModelSize() throws Exception {
		assertArrayEquals(new float[] {20, 10, 4.5f}, load(binaryStl(TRIANGLES)), 0.001f);
	}

	@Test
	public void asciiStlGivesTheModelSize() throws Exception {
		assertArrayEquals(new float[] {20, 10, 4.5f}, load(asciiStl(TRIANGLES)), 0.001f);
	}
}
