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
	public void storesTheChoice() {
		LanguageActivity language = AppHost.launch(LanguageActivity.class);
		language.findViewById(R.id.chinese).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.connect_btn_yes).performClick();
		assertEquals(0, language.getSharedPreferences("language", Context.MODE_PRIVATE).getInt("language", 1));
	}
}
