/*
 * Builds the screen through Robolectric, hands it a permission result with empty permission and
 * grant arrays, and checks that the latest toast is the "Whrite Denied" message.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestReadFileFragmentTest {

	@Test
	public void anInterruptedPermissionRequestIsTakenAsRefused() {
		TestReadFileFragment screen = Robolectric.buildActivity(TestReadFileFragment.class).setup().get();
		screen.onRequestPermissionsResult(0, new String[0], new int[0]);
		assertEquals("Whrite Denied", ShadowToast.getTextOfLatestToast());
	}
}
