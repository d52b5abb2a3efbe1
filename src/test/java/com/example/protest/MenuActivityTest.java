/*
 * Exercises MenuActivity's pages against PrinterServer. A hand-control jog must reach the printer
 * as a G-code command, entry to hand control is refused while printing, and a custom button draws
 * the image at its background path. The first two tests launch MainActivity and wait for
 * AppConfig's serialOpen or heating flag before opening the menu. Native graphics mode makes the
 * decoded PNG hold real pixels for the colour check.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;

import com.evbenor.toolsutil.ConfigEntity;
import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.PrinterServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuActivityTest {

	@Before
	public void setUp() {
		Stubs.startAll();
		PrinterServer.jobState = "Operational";
	}

	@Test
	public void handControlJogReachesThePrinter() throws Exception {
		AppHost.launch(MainActivity.class);
		assertTrue(AppHost.runUntil(20000, () -> AppConfig.getInstance().serialOpen));
		MenuActivity menu = AppHost.launch(MenuActivity.class);
		menu.findViewById(R.id.tag2).performClick();
		// tag2 moves the pager to page 1, the hand-control page.
		assertEquals(1, ((ViewPager) menu.findViewById(R.id.viewpager)).getCurrentItem());
		menu.findViewById(R.id.radbtn_1).performClick();
		int before = PrinterServer.commands.size();
		// With radbtn_1 selected, pressing up must send exactly "G1 Y10 F6000" after the recorded
		// command count.
		menu.findViewById(R.id.up).performClick();
		assertTrue(AppHost.runUntil(5000,
				() -> AppHost.since(PrinterServer.commands, before).contains("G1 Y10 F6000")));
	}

	@Test
	public void handControlIsRefusedWhilePrinting() throws Exception {
		PrinterServer.jobState = "Printing";
		try {
			AppHost.launch(MainActivity.class);
			assertTrue(AppHost.runUntil(10000, () -> AppConfig.getInstance().heating));
			MenuActivity menu = AppHost.launch(MenuActivity.class);
			menu.findViewById(R.id.tag2).performClick();
			assertEquals("打印中,不能进入手控页面", ShadowToast.getTextOfLatestToast());
			// A refused entry leaves the pager on page 0 and shows the busy toast.
			assertEquals(0, ((ViewPager) menu.findViewById(R.id.viewpager)).getCurrentItem());
		} finally {
			PrinterServer.jobState = "Operational";
			AppHost.runUntil(3000, null);
		}
	}

	@Test
	public void customButtonShowsItsImage() throws Exception {
		// An 8x8 image filled red; one pixel is read back from the shown bitmap, so any decoded
		// size still has a red (4,4).
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		File file = File.createTempFile("button", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ConfigEntity.GButton button = new ConfigEntity.GButton();
		button.setContent("Home");
		button.setGcode("G28");
		button.setBackgroundurl(file.getPath());
		// The button is added before launch so the grid is built with exactly one entry.
		AppConfig.getInstance().customButtons.add(button);
		MenuActivity menu = AppHost.launch(MenuActivity.class);
		menu.findViewById(R.id.tag4).performClick();
		// The grid exists only after tag4 is clicked and its child appears once laid out, hence
		// polling for both.
		assertTrue(AppHost.runUntil(3000, () -> menu.findViewById(R.id.mgridview) != null
				&& ((GridView) menu.findViewById(R.id.mgridview)).getChildCount() == 1));
		ImageView icon = (ImageView) ((GridView) menu.findViewById(R.id.mgridview)).getChildAt(0).findViewById(R.id.gridview_image);
		assertEquals(Color.RED, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(4, 4));
		file.delete();
	}
}
