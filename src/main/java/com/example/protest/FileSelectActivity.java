/*
 * Menu where the user picks a file source. Only position 3, the memory card, leads on: it opens
 * SDCardActivity when external storage is mounted and closes this screen. Positions 0 to 2 show a
 * fixed toast, and the back area simply finishes.
 */
package com.example.protest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selnero.customui.FileSelectView;

/**
 * 文件查看界面
 * 
 * @Package com.example.protest
 * @ClassName: FileSelectActivity
 */
public class FileSelectActivity extends BaseActivity {

	private FileSelectView fileSelectView;
	private LinearLayout backLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fileselect);
		fileSelectView = (FileSelectView) findViewById(R.id.fileselect);
		fileSelectView.setOnChooseListener(new FileSelectView.ChooseListener() {
			@Override
			public void onChoose(int position) {
				// Positions outside 0 to 3 match no case and do nothing.
				switch (position) {
				case 0:
				case 1:
				case 2:
					Toast.makeText(getApplicationContext(), "功能未开放", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// 从内存卡加载
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(getApplicationContext(), "不存在内存卡" + position, Toast.LENGTH_SHORT).show();
						break;
					}
					Intent intent = new Intent(FileSelectActivity.this, SDCardActivity.class);
					startActivity(intent);
					// Finishing here means going back from the card browser skips this menu.
					finish();
				}
			}
		});

		backLayout = (LinearLayout) findViewById(R.id.back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileSelectActivity.this.finish();
			}
		});
	}

}
