/*
 * Picks Chinese in LanguageActivity and confirms the dialog. It then checks the stored preference
 * and that a newly launched MainActivity resolves its strings in that language.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

	@Test
	public void storesTheChoiceAndRestartsInIt() {
		LanguageActivity language = AppHost.launch(LanguageActivity.class);
		language.findViewById(R.id.chinese).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.connect_btn_yes).performClick();
		// Chinese is stored as 0; the default of 1 in getInt makes the check fail if nothing was
		// written.
		assertEquals(0, language.getSharedPreferences("language", Context.MODE_PRIVATE).getInt("language", 1));
		// the restarted window speaks Chinese: the first tab's label
		MainActivity main = AppHost.launch(MainActivity.class);
		assertEquals("打印", main.findViewById(R.id.tb).getResources().getString(R.string.startp));
	}
}
