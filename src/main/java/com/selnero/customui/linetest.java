/*
 * Draws a line chart of two integer series and a horizontal target line at maxLine, all on one
 * vertical scale. onDraw finds the largest of maxLine and every data value and rounds it up to a
 * multiple of 50. It lays out the axes from that label's width, then draws the grid, the axes, the
 * target line and both series through drawSeries. drawSeries reads the layout fields that onDraw
 * has just set, so it is only called from there. setData keeps the passed lists themselves,
 * setmaxline stores the target, and both invalidate to redraw.
 */
package com.selnero.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.example.protest.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 两条曲线的折线图，附一条目标值横线
 */
public class linetest extends View {

	private Paint axisPaint;
	private Paint gridPaint;
	private Paint textPaint;
	private Paint firstPaint;
	private Paint secondPaint;
	private Paint maxPaint;
	private Rect textBounds = new Rect();
	/**
	 * Layout in pixels, recomputed at the start of each onDraw and shared with drawSeries.
	 */
	private float axisX;
	private float chartRight;
	private float chartBottom;
	private float pixelsPerUnit;
	private int maxLine;
	private List<Integer> firstData = new ArrayList<Integer>();
	private List<Integer> secondData = new ArrayList<Integer>();

	public linetest(Context context, AttributeSet attrs) {
		super(context, attrs);
		axisPaint = createPaint(R.color.chartgreen);
		gridPaint = createPaint(R.color.lineblack);
		firstPaint = createPaint(R.color.extrudegreen);
		secondPaint = createPaint(R.color.extrudeyellow);
		maxPaint = createPaint(R.color.bedorange);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(14);
		textPaint.setAntiAlias(true);
	}

	private Paint createPaint(int colorId) {
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(colorId));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int top = maxLine;
		for (int value : firstData) {
			top = Math.max(top, value);
		}
		for (int value : secondData) {
			top = Math.max(top, value);
		}
		// Rounds to the next multiple of 50 strictly above: 120 gives 150, 150 gives 200 and 0
		// gives 50, leaving headroom over the highest value.
		top = (top / 50 + 1) * 50;
		String topLabel = String.valueOf(top);
		textPaint.getTextBounds(topLabel, 0, topLabel.length(), textBounds);
		// The top label is taken as the widest, so the y axis sits 10 px right of its width.
		axisX = textBounds.width() + 10;
		chartRight = getWidth() - 5;
		chartBottom = getHeight() - 10;
		// Maps value 0 to chartBottom and value top to y = 5.
		pixelsPerUnit = (chartBottom - 5) / top;
		// top is a multiple of 50, so top/5 is a multiple of 10 and six labelled grid lines
		// result: top 150 gives 0, 30, 60, 90, 120 and 150.
		for (int value = 0; value <= top; value += top / 5) {
			float y = chartBottom - value * pixelsPerUnit;
			String label = String.valueOf(value);
			textPaint.getTextBounds(label, 0, label.length(), textBounds);
			canvas.drawText(label, axisX - textBounds.width() - 5, y + textBounds.height() / 2f, textPaint);
			canvas.drawLine(axisX + 1, y, chartRight, y, gridPaint);
		}
		canvas.drawLine(axisX, 5, axisX, chartBottom, axisPaint);
		canvas.drawLine(axisX, chartBottom, chartRight, chartBottom, axisPaint);
		float maxY = chartBottom - maxLine * pixelsPerUnit;
		canvas.drawLine(axisX + 1, maxY, chartRight, maxY, maxPaint);
		drawSeries(canvas, firstData, firstPaint);
		drawSeries(canvas, secondData, secondPaint);
	}

	// 每个数据点占一个像素，只画最近能显示下的部分
	private void drawSeries(Canvas canvas, List<Integer> data, Paint paint) {
		// One pixel per point, so only the newest chartRight - axisX points fit. With 165 px and
		// 300 points, start is 135 and the oldest 135 are skipped.
		int start = Math.max(0, data.size() - (int) (chartRight - axisX));
		// Each step joins point i to point i+1, so an empty or one-point list draws nothing.
		// Negative values are clamped to the baseline.
		for (int i = start; i < data.size() - 1; i++) {
			float x = axisX + 1 + i - start;
			canvas.drawLine(x, chartBottom - Math.max(0, data.get(i)) * pixelsPerUnit,
					x + 1, chartBottom - Math.max(0, data.get(i + 1)) * pixelsPerUnit, paint);
		}
	}

	public void setmaxline(int maxLine) {
		this.maxLine = maxLine;
		invalidate();
	}

	public void setData(List<Integer> firstData, List<Integer> secondData) {
		// The lists are kept by reference, so later changes to them show on the next redraw.
		this.firstData = firstData;
		this.secondData = secondData;
		invalidate();
	}
}
