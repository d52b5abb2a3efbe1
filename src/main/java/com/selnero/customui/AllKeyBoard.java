/*
 * A custom view draws a 5-row by 10-column G-code keyboard and turns touches into key events.
 * onDraw works out the cell size from the view size and merges runs of equal labels into one wide
 * rounded key, highlighting the key that is pressed. onTouchEvent records the cell under
 * ACTION_DOWN and, on ACTION_UP, reports that cell's label to the listener, or calls onConfirm for
 * the submit key.
 */
package com.selnero.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;

/**
 * 全键盘自定义控件（输入G代码），相同标签的相邻格子合并成一个宽键
 */
public class AllKeyBoard extends View {

	/**
	 * Every row has 10 cells. Repeated adjacent labels form one wide key: del spans 2 cells, the
	 * space bar 7 and sub 3.
	 */
	private static final String[][] KEYS = {
			{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
			{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
			{"A", "S", "D", "F", "G", "H", "J", "K", "L", "-"},
			{"Z", "X", "C", "V", "B", "N", "M", ".", "del", "del"},
			{" ", " ", " ", " ", " ", " ", " ", "sub", "sub", "sub"}};

	/**
	 * These are set in onDraw and read by onTouchEvent, so touches map using the size from the
	 * most recent draw.
	 */
	private float keyWidth, keyHeight;
	private int keyColor;
	private Paint textPaint, keyPaint, submitPaint, pressedPaint;
	private Rect textBounds = new Rect();
	private RectF keyRect = new RectF();
	private Bitmap deleteBlackBitmap, deleteWhiteBitmap;
	/**
	 * -1 means no key is held. onDraw and ACTION_UP both treat that as no press.
	 */
	private int pressedRow = -1;
	private int pressedCol = -1;
	private OnAKBListener listener;

	/**
	 * 按键事件，key为"del"表示退格
	 */
	public interface OnAKBListener {
		void onKeyInput(String key);

		void onConfirm();
	}

	public AllKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		keyColor = getResources().getColor(R.color.keygrave);

		textPaint = new Paint();
		textPaint.setTextSize(22f);
		textPaint.setAntiAlias(true);

		keyPaint = new Paint();
		keyPaint.setColor(keyColor);
		keyPaint.setAntiAlias(true);

		submitPaint = new Paint();
		submitPaint.setColor(getResources().getColor(R.color.textgreen));
		submitPaint.setAntiAlias(true);

		pressedPaint = new Paint();
		pressedPaint.setColor(Color.WHITE);
		pressedPaint.setAntiAlias(true);

		deleteBlackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_black);
		deleteWhiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_white);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		keyWidth = getWidth() / 10f;
		keyHeight = getHeight() / (float) KEYS.length;
		for (int row = 0; row < KEYS.length; row++) {
			int col = 0;
			while (col < KEYS[row].length) {
				String key = KEYS[row][col];
				int end = col;
				// Extends the run while labels match. In the last row, col 0 gives end 7, so one
				// space key spans 7 cell widths.
				while (end < KEYS[row].length && KEYS[row][end].equals(key)) {
					end++;
				}
				// A 4-pixel inset on each side leaves an 8-pixel gap between neighbouring keys.
				keyRect.set(col * keyWidth + 4, row * keyHeight + 4, end * keyWidth - 4, (row + 1) * keyHeight - 4);
				// True when the pressed cell lies anywhere in the merged run, so a touch on any
				// part of a wide key lights the whole key.
				boolean pressed = row == pressedRow && pressedCol >= col && pressedCol < end;
				canvas.drawRoundRect(keyRect, 5, 5, pressed ? pressedPaint : key.equals("sub") ? submitPaint : keyPaint);
				if (key.equals("del")) {
					Bitmap icon = pressed ? deleteBlackBitmap : deleteWhiteBitmap;
					// Centers the icon. The black icon is used on the white pressed background and
					// the white icon on the dark key.
					canvas.drawBitmap(icon, keyRect.centerX() - icon.getWidth() / 2f,
							keyRect.centerY() - icon.getHeight() / 2f, textPaint);
				} else {
					String label = key.equals("sub") ? getResources().getString(R.string.dlgsubmit) : key;
					textPaint.setColor(pressed ? keyColor : Color.WHITE);
					textPaint.getTextBounds(label, 0, label.length(), textBounds);
					// Adding half the text height to the center y places the baseline so the
					// glyphs sit roughly centered in the key.
					canvas.drawText(label, keyRect.centerX() - textBounds.width() / 2f,
							keyRect.centerY() + textBounds.height() / 2f, textPaint);
				}
				// Skips the cells that were just drawn as part of the merged key.
				col = end;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Clamped so a touch on the very bottom edge, where y / keyHeight equals 5, maps
				// to row 4 and not past the array.
				pressedRow = Math.min(KEYS.length - 1, (int) (event.getY() / keyHeight));
				pressedCol = Math.min(9, (int) (event.getX() / keyWidth));
				break;
			case MotionEvent.ACTION_UP:
				// The key is chosen from the DOWN position. Moving the finger before lifting does
				// not change which key fires.
				if (listener != null && pressedRow >= 0) {
					// Every cell of a merged key holds the same label, so the lookup needs no
					// merge logic.
					String key = KEYS[pressedRow][pressedCol];
					if (key.equals("sub")) {
						listener.onConfirm();
					} else {
						listener.onKeyInput(key);
					}
				}
				pressedRow = -1;
				pressedCol = -1;
				break;
			default:
				break;
		}
		// Redraws on every event so the highlight appears on DOWN and clears on UP.
		invalidate();
		// Returning true claims the gesture, so this view also receives the following ACTION_UP.
		return true;
	}

	public void setOnAKBListener(OnAKBListener listener) {
		this.listener = listener;
	}
}
