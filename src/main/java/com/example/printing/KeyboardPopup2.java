/*
 * Numeric keypad popup that edits one target at a time: either a TextView's text or a
 * SelectedButton's number, whichever setter ran last. KeyBoard key events go to a single listener.
 * "sub" closes the popup, "del" removes the last character, and any other key is appended. A
 * decimal point is only ever added to a text target.
 */
package com.example.printing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.protest.R;
import com.selnero.customui.KeyBoard;
import com.selnero.customui.SelectedButton;

/**
 * 自定义数字软键盘
 */
public class KeyboardPopup2 extends PopupWindow {

	private Context context;
	private KeyBoard keyboard;
	private TextView targetView;
	private SelectedButton targetButton;
	/**
	 * Selects which target the key listener edits; each setter flips it, and the other reference
	 * is kept but ignored.
	 */
	private boolean targetIsButton = false;

	public KeyboardPopup2(Context context, int width) {
		super(context);
		this.context = context;
		setupKeyboard(width);
	}

	public void setTextTarget(TextView target) {
		this.targetView = target;
		targetIsButton = false;
	}
	
	public void setButtonTarget(SelectedButton target) {
		this.targetButton = target;
		targetIsButton = true;
	}

	private void close() {
		this.dismiss();
	}

	private void setupKeyboard(int width) {
		View view = LayoutInflater.from(context).inflate(R.layout.popkeyboard,
				null);
		setContentView(view);
		setWidth(width);
		// The height keeps a 440:230 ratio with integer division, so a width of 880 gives 460.
		int height = width * 230 / 440;
		setHeight(height);
		// Focusable, so the popup takes input focus while it is shown.
		setFocusable(true);

		keyboard = (KeyBoard) view.findViewById(R.id.keyboard);
		keyboard.setOnKeyBoardListener(new KeyBoard.KeyListener() {
			@Override
			public void onKey(String key) {
				if (key.equals("sub")) {
					close();

				} else if (key.equals("del")) {
					// Deleting from empty or null text does nothing.
					if(!targetIsButton){
						if (targetView != null
								&& targetView.getText().toString().length() > 0) {
							String oldString = targetView.getText().toString();
							String newString = oldString.substring(0,
									oldString.length() - 1);
							targetView.setText(newString);
						}
					}else{
						if (targetButton != null
								&& targetButton.getNum().length() > 0) {
							String oldString = targetButton.getNum();
							String newString = oldString.substring(0,
									oldString.length() - 1);
							targetButton.setNum(newString);
						}
					}
		
				} else {
					if(!targetIsButton){
						// Unlike delete, appending does not check for null, so setTextTarget must
						// be called before any key is pressed.
						String textBefore = targetView.getText().toString();
						// A dot is appended only to non-empty text that has no dot yet: "" stays
						// "", "12" becomes "12.", and "1.5" is unchanged.
						if (key.equals(".")) {
							if (textBefore.length() <= 0) {
							} else {
								if (textBefore.contains(".")) {
								} else {
									targetView.setText(textBefore + key);
								}
							}
						} else {
							targetView.setText(textBefore + key);
						}
					}else{
						String textBefore = targetButton.getNum();
						if (key.equals(".")) {
							// a decimal point is not accepted for a button target
						} else {
							targetButton.setNum(textBefore+key);
						}
					}
				}

			}
		});
	}
}
