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

	private static Bitmap draw(View view, int width, int height) {
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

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
		assertTrue(draw(chart, 400, 200).sameAs(draw(chart, 400, 200)));
	}
}
