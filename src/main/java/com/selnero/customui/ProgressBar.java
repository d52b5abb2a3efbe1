/*
 * Draws a segmented horizontal progress bar: a rounded outline, a row of filled rounded segments
 * whose count follows the percentage, and the percentage as white text. All geometry is recomputed
 * in onDraw from the current view size. setProgress stores the value and requests a redraw, so it
 * is the only call a caller needs.
 */
package com.selnero.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.protest.R;

public class ProgressBar extends View {

    private int drawWidth;
    private int drawHeight;
    private Paint borderPaint;
    private Paint segmentPaint;
    private Paint textPaint;
    private RectF borderRect;
    private int padding = 5;
    private float segmentWidth;
    private float segmentHeight;
    private RectF segmentRect;
    private float segmentGap;
    private float filledWidth;
    private String progressText = "0%";
    private Rect textBounds;
    private int progress = 0;

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        int borderColor = getResources().getColor(R.color.bordergreen);
        int textColor = getResources().getColor(R.color.textgreen);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);

        segmentPaint = new Paint();
        segmentPaint.setColor(textColor);
        segmentPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18f);
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawWidth = getWidth() - padding * 2;
        drawHeight = getHeight() - padding * 2;

        // drawWidth is an int, so this divides as integers before widening: a 400-pixel-wide view
        // gives drawWidth 390, segmentWidth 9, segmentHeight 27 and segmentGap 3.
        segmentWidth = drawWidth / 40;
        segmentHeight = segmentWidth * 3;
        segmentGap = segmentWidth / 3;

        borderRect = new RectF();
        borderRect.left = padding;
        // The outline is centred vertically and reaches one gap above and below the segment row,
        // so the segments sit inside it with a one-gap margin.
        borderRect.top = getHeight() / 2 - segmentHeight / 2 - segmentGap;
        borderRect.right = padding + drawWidth;
        borderRect.bottom = segmentHeight + borderRect.top + segmentGap * 2;

        canvas.drawRoundRect(borderRect, 5, 5, borderPaint);

        segmentRect = new RectF();
        // Seeds right so that the first loop pass puts the first segment's left edge at padding
        // plus one and a half gaps.
        segmentRect.right = padding + segmentGap / 2;

        // Integer arithmetic: with drawWidth 390 and progress 50, filledWidth is 195, and
        // segmentCount is 195 / 12 truncated to 16.
        filledWidth = drawWidth * progress / 100;

        int segmentCount = (int) (filledWidth / (segmentWidth + segmentGap));

        for (int i = 0; i < segmentCount; i++) {
            segmentRect.left = segmentRect.right + segmentGap;
            segmentRect.top = getHeight() / 2 - segmentHeight / 2;
            segmentRect.right = segmentRect.left + segmentWidth;
            segmentRect.bottom = segmentRect.top + segmentHeight;

            canvas.drawRoundRect(segmentRect, 3, 3, segmentPaint);
        }

        progressText = progress + "%";

        textBounds = new Rect();
        textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);

        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        int textHeight = Math.abs(fm.bottom) + Math.abs(fm.top);

        // The x position centres the text within drawWidth without adding padding, and the
        // baseline sits half the full ascent-plus-descent height below the middle of drawHeight.
        canvas.drawText(progressText,
                drawWidth / 2 - textBounds.width() / 2,
                drawHeight / 2 + textHeight / 2,
                textPaint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
