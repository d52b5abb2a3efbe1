/*
 * Lets the user choose Chinese or English, stored as an int in the private "language" preferences
 * file: 0 is Chinese, 1 is English, and 1 is the default. On open, the stored value decides which
 * button gets the selected background. Tapping either button opens a confirm dialog. Confirming
 * saves the choice, starts MainActivity in a new task and kills the current process, while cancel
 * only closes the dialog.
 */
package com.example.protest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnero.customui.LoadingDialog;
import com.evbenor.toolsutil.ToolUtils;

/**
 * 语言设置界面
 * 
 * @Package com.example.protest
 * @ClassName: LanguageActivity
 */
public class LanguageActivity extends BaseActivity {

	private TextView chineseView, englishView;
	private TextView backButton;
	private TextView connectText;
	private LoadingDialog languageDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		backButton = (TextView) findViewById(R.id.preStep);
		connectText = (TextView) findViewById(R.id.connecttext);
		connectText.setText(getResources().getString(R.string.language));
		// 返回事件
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		bindViews();
		highlightSelectedLanguage();
	}

	/**
	 * 获取已设置语言，中文或英文，并高亮对应按钮
	 */
	private void highlightSelectedLanguage() {
		SharedPreferences preferences = getSharedPreferences("language",
				Activity.MODE_PRIVATE);
		// Values other than 0 or 1 highlight neither button.
		int currentLanguage = preferences.getInt("language", 1);
		switch (currentLanguage) {
		case 0:
			chineseView
					.setBackgroundResource(R.drawable.button_language_true);
			break;
		case 1:
			englishView
					.setBackgroundResource(R.drawable.button_language_true);
			break;
		}
	}

	private void bindViews() {
		chineseView = (TextView) findViewById(R.id.chinese);
		englishView = (TextView) findViewById(R.id.english);
		// Each view gets its own listener, but both open the same dialog, which tells them apart
		// by view id.
		chineseView.setOnClickListener(new LanguageClickListener());
		englishView.setOnClickListener(new LanguageClickListener());
	}

	private class LanguageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showLanguageDialog(v);

		}
	}
	/**
	 * A new dialog is built on every tap and replaces the field; it is half the screen width and
	 * 40% of its height.
	 */
	private void showLanguageDialog(final View view) {
		languageDialog = ToolUtils.createProgressDialog(this);
		languageDialog.setTitleText(getResources().getString(R.string.changelanguage));
		languageDialog.setConfirmText(getResources().getString(R.string.dlgsubmit));
		languageDialog.setCancelText(getResources().getString(R.string.cancel));
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int width = (int) (size.x * 0.5f);
		int height = (int) (size.y * 0.4f);
		languageDialog.setSize(width, height);
		languageDialog.setListener(new LoadingDialog.DialogActionListener() {
			@Override
			public void onConfirm() {
				SharedPreferences preferences = getSharedPreferences("language",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// Any id other than the two buttons falls back to English (1).
				switch (view.getId()) {
				case R.id.chinese:
					editor.putInt("language", 0);
					break;
				case R.id.english:
					editor.putInt("language", 1);
					break;
				default:
					editor.putInt("language", 1);
				}
				editor.apply();
				languageDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MainActivity.class);
				// NEW_TASK is required because the start goes through the application context, not
				// an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
				// Ends the current process right after requesting MainActivity, so the app starts
				// again from a fresh process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			@Override
			public void onCancel() {
				languageDialog.dismiss();
			}
		});
		languageDialog.show();
		

	}

}
