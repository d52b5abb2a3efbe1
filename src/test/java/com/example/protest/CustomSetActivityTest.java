package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evbenor.toolsutil.ConfigEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomSetActivityTest {

	@Test
	@SuppressWarnings("unchecked")
	public void returnsAnAddedButton() {
		// opened as its caller would, with the current buttons
		Intent intent = new Intent(AppHost.app(), CustomSetActivity.class).putExtra("gbutton", new ArrayList<ConfigEntity.GButton>());
		CustomSetActivity set = Robolectric.buildActivity(CustomSetActivity.class, intent).setup().get();
		set.findViewById(R.id.add).performClick();
		set.findViewById(R.id.back).performClick();
		assertEquals(3, shadowOf(set).getResultCode());
		List<ConfigEntity.GButton> buttons = (List<ConfigEntity.GButton>) shadowOf(set).getResultIntent().getSerializableExtra("GButton");
		assertEquals(1, buttons.size());
	}
}
