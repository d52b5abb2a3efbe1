/*
 * Checks two result flows: CustomSetActivity handing its button list back to a caller, and
 * SelectImageActivity returning a picked picture path. Both build the activity with Robolectric
 * and read the result code and result Intent through the activity's shadow.
 */
package com.example.protest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.evbenor.toolsutil.ConfigEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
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
		// Starting from an empty list and pressing add once must give back result code 3 with a
		// one-element list under "GButton".
		assertEquals(3, shadowOf(set).getResultCode());
		List<ConfigEntity.GButton> buttons = (List<ConfigEntity.GButton>) shadowOf(set).getResultIntent().getSerializableExtra("GButton");
		assertEquals(1, buttons.size());
	}

	@Test
	public void thePicturePickerOpensOnAnUnlistableCardAndTakesAJpeg() throws Exception {
		Path card = Files.createTempDirectory("card");
		// The first picker is built over a folder that does not exist, only to show that setup
		// gets through a card it cannot list.
		ShadowEnvironment.setExternalStorageDirectory(card.resolve("missing"));
		Robolectric.buildActivity(SelectImageActivity.class).setup();

		Files.write(card.resolve("icon.jpeg"), new byte[1]);
		ShadowEnvironment.setExternalStorageDirectory(card);
		SelectImageActivity pick = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
		((GridView) pick.findViewById(R.id.sdcard_Gridview)).performItemClick(null, 1, 1);
		// A pick ends with result code 2 and the file's full path under "pic"; the file holds a
		// single byte, so only the ".jpeg" name selects it.
		assertEquals(2, shadowOf(pick).getResultCode());
		assertEquals(card.resolve("icon.jpeg").toString(), shadowOf(pick).getResultIntent().getStringExtra("pic"));
	}
}
