/*
 * Feeds a small G-code file through GcodeLoader and checks the layer heights and the Z offset.
 */
package com.evbenor.opengl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

public class GcodeLoaderTest {

	@Test
	public void parsesTheLayersAndTheZOffset() throws Exception {
		File file = File.createTempFile("layers", ".gcode");
		file.deleteOnExit();
		Files.write(file.toPath(), ("; three layers\nG21\nG90\nM82\nG92 E0\nG1 Z0.2 F600\nG0 X0 Y0\nG1 X10 Y0 E1\nG1 X10 Y10 E2\n"
				+ "G1 Z0.4\nG1 X0 Y10 E3 ; outline\nG1 X0 Y0 E4\nG1 Z0.6\nG0 X5 Y5\nG1 X10 Y0 E5\nG1 Z10\n").getBytes(StandardCharsets.UTF_8));
		GcodeLoader.reset();
		float[] vertices = GcodeLoader.loadFile(file.getPath(), msg -> { });
		Set<Float> layers = new TreeSet<>();
		for (int k = 0; k < vertices.length / 3; k++) {
			layers.add(vertices[3 * k + 2] - GcodeLoader.getZOffset());
		}
		assertEquals(3, layers.size());
		// Extruding moves sit at Z 0.2, 0.4 and 0.6, and the final Z10 move does not extrude, so
		// the offset is −(0.2 + 0.6) / 2; subtracting it restores each layer's printer Z.
		assertEquals(-0.4f, GcodeLoader.getZOffset(), 1e-5);
		assertEquals(0.2f, ((TreeSet<Float>) layers).first(), 1e-5);
	}
}
