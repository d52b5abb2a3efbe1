/*
 * A reusable dialog built on the okdialog layout, with a title, a message, a progress bar and one
 * or two buttons. It starts with a single button. Button clicks go to a DialogActionListener, or
 * close the dialog if none is set. The many setter aliases all forward to the same few core
 * setters, so any of them can be used.
 */
package com.selnero.customui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.protest.R;

/**
 * 通用对话框：标题、提示文字、进度条，以及一个或两个按钮（布局 okdialog）
 */
public class LoadingDialog extends Dialog implements View.OnClickListener {

	private TextView titleView, messageView, positiveButton, negativeButton;
	private ProgressBar progressBar;
	private DialogActionListener listener;

	/**
	 * Every callback is a default no-op, so a listener overrides only the ones it uses.
	 */
	public interface DialogActionListener {
		default void onPositive() {}
		default void onNegative() {}
		default void onSubmit() {}
		default void onConfirm() {}
		default void onCancel() {}
	}

	public LoadingDialog(Context context) {
		super(context, R.style.myDialogTheme);
		setContentView(R.layout.okdialog);
		titleView = (TextView) findViewById(R.id.dialog_title);
		messageView = (TextView) findViewById(R.id.connect_tv);
		progressBar = (ProgressBar) findViewById(R.id.dialog_progress);
		positiveButton = (TextView) findViewById(R.id.connect_btn_yes);
		negativeButton = (TextView) findViewById(R.id.connect_btn_no);
		// Hidden at first, so the dialog starts with one button until setNegativeText or
		// setNegativeVisibility shows the second.
		negativeButton.setVisibility(View.GONE);
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no listener, either button just dismisses. With a listener, the dialog stays open
		// and the listener must dismiss it.
		if (listener == null) {
			dismiss();
		} else if (v == positiveButton) {
			// The positive button fires all three callbacks in this order, so a listener that
			// overrides more than one of them runs each.
			listener.onPositive();
			listener.onSubmit();
			listener.onConfirm();
		} else {
			listener.onNegative();
			listener.onCancel();
		}
	}

	public void setTitleText(String title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	// 主题不显示窗口标题，标题写在对话框自己的标题栏里
	@Override
	public void setTitle(CharSequence title) {
		setTitleText(title.toString());
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setPositiveText(String text) {
		positiveButton.setText(text);
	}

	public void setNegativeText(String text) {
		negativeButton.setText(text);
		negativeButton.setVisibility(View.VISIBLE);
	}

	public void setNegativeVisibility(int visibility) {
		negativeButton.setVisibility(visibility);
	}

	public void setSingleButton() {
		negativeButton.setVisibility(View.GONE);
	}

	// 样式4：只有标题，没有提示文字
	public void setStyle(int style) {
		// Only style 4 hides the message. Every other value makes it visible again.
		messageView.setVisibility(style == 4 ? View.GONE : View.VISIBLE);
	}

	// 可在后台线程调用（上传、下载进度回调）
	public void setProgress(final int progress) {
		// post runs the update on the UI thread. The bar becomes visible on the first update and
		// stays visible until hideProgress is called.
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
			}
		});
	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	public void setSize(int width, int height) {
		getWindow().setLayout(width, height);
	}

	public void setActionListener(DialogActionListener listener) {
		this.listener = listener;
	}

	/**
	 * These aliases forward to setPositiveText or setNegativeText and add no behavior of their
	 * own.
	 */
	public void setSubmitText(String text) { setPositiveText(text); }
	public void setConfirmText(String text) { setPositiveText(text); }
	public void setButtonText(String text) { setPositiveText(text); }
	public void setCancelText(String text) { setNegativeText(text); }
	/**
	 * Both initDialog and build only hide the negative button.
	 */
	public void initDialog() { setSingleButton(); }
	public void build() { setSingleButton(); }
	/**
	 * All three aliases replace the one listener. Whichever is called last wins.
	 */
	public void setDialogActionListener(DialogActionListener l) { setActionListener(l); }
	public void setOnDialogActionListener(DialogActionListener l) { setActionListener(l); }
	public void setListener(DialogActionListener l) { setActionListener(l); }
}
