/*
 * Opens the tool box from the title bar's last quarter and checks its items. The first two are
 * refused with a toast while a print is heating. The language item, after confirmation, kills the
 * process and restarts MainActivity in the chosen locale.
 */
package com.example.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.protest.AppHost;
import com.example.protest.MainActivity;
import com.example.protest.R;
import com.makebase.adapter.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class ToolBoxFragmentTest {

	@Before
	public void setUp() {
		Stubs.startAll();
	}

	private static ViewGroup openToolBox(MainActivity main) {
		View bar = main.findViewById(R.id.tb);
		// 3.5/4 of the width is the middle of the bar's fourth quarter.
		AppHost.tap(bar, bar.getWidth() * 3.5f / 4, bar.getHeight() / 2f);
		return (ViewGroup) main.findViewById(R.id.fileselect);
	}

	@Test
	public void settingsAndSlicingAreRefusedWhilePrinting() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class);
		ViewGroup items = openToolBox(main);
		// With heating set, the app treats a print as under way.
		AppConfig.getInstance().heating = true;
		for (int item = 0; item < 2; item++) {
			// Each of items 0 and 1 must show the printing toast and start no activity.
			items.getChildAt(item).performClick();
			assertEquals(main.getString(R.string.printing), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void languageChoiceRestartsMainActivityInThatLocale() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class);
		openToolBox(main).getChildAt(5).performClick();
		// Item 0 of the language list is expected to give Chinese.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.changelanguage),
				((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
		confirm.findViewById(R.id.connect_btn_yes).performClick();

		// The restart must kill this process and start MainActivity again; building an activity
		// from that intent checks that the new locale applies.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(Locale.CHINESE, restarted.getResources().getConfiguration().locale);
	}
}
