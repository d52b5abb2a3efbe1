/*
 * Shows three side-by-side cells for a movement step of 10, 1 or 0.1 mm and keeps the choice in
 * AppConfig.moveStep. The constructor preselects the cell whose step equals the current moveStep.
 * onTouchEvent turns the x of a finger lift into a cell index, writes that step back, calls the
 * listener and invalidates. onDraw then fills the selected cell and outlines the others.
 */
package com.selnero.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;

/**
 * 移动步长选择控件（10 / 1 / 0.1 mm），选中后写入AppConfig.moveStep
 */
public class extrudeCView extends View {

	/**
	 * Parallel arrays indexed by selected. The drawing and the touch mapping both split the width
	 * into exactly three cells, so these arrays must keep three entries.
	 */
	private final float[] steps = {10f, 1f, 0.1f};
	private final String[] labels = {"10 mm", "1 mm", "0.1 mm"};
	/**
	 * Starts at 1, the 1 mm cell, and stays there if the exact equality test in the constructor
	 * finds no step equal to moveStep.
	 */
	private int selected = 1;
	private int onColor;
	private int textColor;
	private Paint borderPaint;
	private Paint fillPaint;
	private Paint textPaint;
	private RectF cellRect = new RectF();
	private Rect textBounds = new Rect();
	private ChangeListener changeListener;

	/**
	 * value: 选中项序号，0=10mm，1=1mm，2=0.1mm
	 */
	public interface ChangeListener {
		void onChange(int value);
	}

	public extrudeCView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onColor = getResources().getColor(R.color.textgreen);
		textColor = getResources().getColor(R.color.textwhite);

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(getResources().getColor(R.color.bordergreen));
		borderPaint.setAntiAlias(true);

		fillPaint = new Paint();
		fillPaint.setColor(textColor);
		fillPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setTextSize(18f);
		textPaint.setAntiAlias(true);

		for (int i = 0; i < steps.length; i++) {
			if (steps[i] == AppConfig.getInstance().moveStep) {
				selected = i;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellWidth = getWidth() / 3f;
		for (int i = 0; i < steps.length; i++) {
			// Each cell is inset by 5 px on every side: with a width of 300, cell 1 spans x 105 to
			// 195 and cell 2 spans 205 to 295.
			cellRect.set(i * cellWidth + 5, 5, (i + 1) * cellWidth - 5, getHeight() - 5);
			if (i == selected) {
				canvas.drawRoundRect(cellRect, 5, 5, fillPaint);
				textPaint.setColor(onColor);
			} else {
				canvas.drawRoundRect(cellRect, 5, 5, borderPaint);
				textPaint.setColor(textColor);
			}
			textPaint.getTextBounds(labels[i], 0, labels[i].length(), textBounds);
			// Text is centred with its measured bounds, and adding half the text height to centerY
			// puts the baseline so the glyphs sit roughly mid-cell.
			canvas.drawText(labels[i], cellRect.centerX() - textBounds.width() / 2f,
					cellRect.centerY() + textBounds.height() / 2f, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// With width 300, a lift at x = 250 gives 250*3/300 = 2, the 0.1 mm cell. The clamp
			// keeps lifts that end outside the view, such as x = 320 giving 3, within 0 to 2.
			selected = Math.max(0, Math.min(steps.length - 1, (int) (event.getX() * 3 / getWidth())));
			AppConfig.getInstance().moveStep = steps[selected];
			if (changeListener != null) {
				changeListener.onChange(selected);
			}
			invalidate();
		}
		// Returning true for every action claims ACTION_DOWN; without that the view would not
		// receive the later ACTION_UP.
		return true;
	}

	public void setOnChangeListener(ChangeListener listener) {
		this.changeListener = listener;
	}
}
