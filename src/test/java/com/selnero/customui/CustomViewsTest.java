/*
 * Renders the app's custom widgets under Robolectric with native graphics, so drawing produces
 * real pixels that can be compared. Most tests build a view on the application context and size it
 * with layout. They then either draw it into a bitmap through draw, or tap it through AppHost.tap
 * and read what its listener received. The fan and data-view tests also drive the main looper, so
 * that time passes for the views' scheduled frames and refreshes.
 */
package com.selnero.customui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.protest.AppHost;
import com.example.protest.R;
import com.makebase.adapter.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Lays the view out at the given size first, so it has those bounds when drawn. ARGB_8888
	 * bitmaps let a test compare two renderings pixel by pixel with sameAs.
	 */
	private static Bitmap draw(View view, int width, int height) {
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Has no assertion: it passes as long as drawing throws nothing, both for a selected MButton
	 * given only srcNormal and for a LightButton built without attributes.
	 */
	@Test
	public void buttonsDrawWithoutLabelOrSelectedImage() {
		MButton button = new MButton(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.srcNormal, "@drawable/machinecontrol13").build());
		button.setSelected(true);
		draw(button, 200, 72);
		draw(new LightButton(context, null), 100, 50);
	}

	@Test
	public void chartKeepsItsCurvesOnRedrawBeforeTheSettingsLoad() {
		ChartsView chart = new ChartsView(context, null);
		chart.setData(Collections.nCopies(300, 100), Collections.nCopies(300, 150), Collections.nCopies(300, 60));
		// Both renderings of the same chart must be identical, so the first draw has to leave the
		// chart's data as it found it; 300 copies each of 100, 150 and 60 give three flat series.
		assertTrue(draw(chart, 400, 200).sameAs(draw(chart, 400, 200)));
	}

	@Test
	public void keyJustBelowTheTopOfTheFourthRowIsThatRowsKey() {
		KeyBoard keyboard = new KeyBoard(context, null);
		String[] key = new String[1];
		keyboard.setOnKeyBoardListener(k -> key[0] = k);
		keyboard.layout(0, 0, 400, 300);
		// keys are 100 px wide and 51 px apart: the fourth row starts at 157
		AppHost.tap(keyboard, 50, 160);
		assertEquals("0", key[0]);
	}

	@Test
	public void titleBarKeepsTheTitleItIsGiven() {
		RTitleBar bar = new RTitleBar(context, null);
		String[] title = new String[1];
		bar.setOnBarCheckListener((index, text) -> title[0] = text);
		bar.layout(0, 0, 800, 60);
		bar.setTitle("Printing");
		// The listener's text must be the title set after layout, so a later setTitle has to reach
		// what a tap on the bar reports.
		AppHost.tap(bar, 50, 30);
		assertEquals("Printing", title[0]);
	}

	@Test
	public void fansMove() {
		RoatingFan pointer = new RoatingFan(context, null);
		// Each speed gets 40 draw-and-idle rounds to settle. After one more draw the looper must
		// have nothing queued, which means the pointer stopped scheduling work once it reached its
		// speed.
		for (int speed : new int[] {5, 60}) {
			pointer.setSpeed(speed);
			for (int i = 0; i < 40; i++) {
				draw(pointer, 100, 100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		draw(pointer, 100, 100);
		assertTrue("the pointer rests at its speed", shadowOf(Looper.getMainLooper()).isIdle());

		RoatFan fan = new RoatFan(context, null);
		Bitmap before = draw(fan, 100, 100);
		// 600 ms of looper time must change the RoatFan's picture between two draws, so it
		// animates without the test asking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(before.sameAs(draw(fan, 100, 100)));
	}

	@Test
	public void dataShowViewStopsRefreshingOnceRemoved() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DataShowView view = new DataShowView(activity, null);
		activity.setContentView(view);
		// Idling once lets the view's first refresh fill its rows before the shown text is read.
		shadowOf(Looper.getMainLooper()).idle();
		TextView nozzle = view.getChildAt(0).findViewById(R.id.dataitem_textview);
		String shown = nozzle.getText().toString();
		((ViewGroup) view.getParent()).removeView(view);
		// Changing targetBedTemp gives any further refresh new data. The first row's text must
		// still be unchanged after 2 s of looper time.
		AppConfig.getInstance().targetBedTemp = 42;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(shown, nozzle.getText().toString());
	}

	@Test
	public void checkBoxSelectedInCodeGivesItsStep() {
		CheckBoxUi box = new CheckBoxUi(context, null);
		double[] step = new double[1];
		box.setOnCheckListener((value, index) -> step[0] = value);
		// Selecting index 0 from code must still call the listener, and with 10 as that index's
		// value.
		box.selectIndex(0);
		assertEquals(10, step[0], 0);
	}
}
