/*
 * Edits the list of custom button settings and hands it back to the caller. onStart replaces the
 * AppConfig list set in onCreate with the launching intent's gbutton extra. The add button appends
 * a blank entry. The back area returns the list with result code 3. A result code 2 from a started
 * activity sets its pic path as the background of the entry at selectedIndex.
 */
package com.example.protest;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.ConfigEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义按钮功能设置页面
 * 
 * @Package com.example.protest
 */

public class CustomSetActivity extends BaseActivity {

	private LinearLayout backLayout;
	private TextView addButton;
	private ListView buttonListView;
	private List<ConfigEntity.GButton> buttons = new ArrayList<ConfigEntity.GButton>();
	private int selectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customdesign);
		buttons = AppConfig.getInstance().customButtons;
		buttonListView = (ListView) findViewById(R.id.custombutton_listview);

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again each time the activity returns to the foreground, so the list is
		// reloaded from the intent extra every time.
		buttons = (List<ConfigEntity.GButton>) getIntent().getSerializableExtra("gbutton");
		backLayout = (LinearLayout) findViewById(R.id.back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// 采用Bundle对象保存数据
				Bundle bundle = new Bundle();
				bundle.putSerializable("GButton", (Serializable) buttons);
				intent.putExtras(bundle);
				// The caller reads the list under the GButton key and recognises this screen by
				// result code 3.
				CustomSetActivity.this.setResult(3, intent);
				CustomSetActivity.this.finish();
			}
		});
		addButton = (TextView) findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// New entries start with empty content, G-code and background URL.
				ConfigEntity.GButton gbtn = new ConfigEntity.GButton();
				gbtn.setContent("");
				gbtn.setGcode("");
				gbtn.setBackgroundurl("");
				buttons.add(gbtn);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 2 is handled, and its data must carry a pic string.
		if (resultCode == 2) {
			Bundle bundle = data.getExtras();
			String path = bundle.getString("pic");
			Log.e("getResult", "path:" + path);
			buttons.get(selectedIndex).setBackgroundurl(path);
		}
	}

}
