/*
 * Draws a selectable button with a rounded outline, an optional icon and a text label, all
 * coloured by whether it is selected. The icon drawables and label come from the LightButton
 * styleable, and the constructor pulls bitmaps out of the drawables. On each draw the icon is
 * scaled to the view height minus 20 and placed left of the text, and the text is shifted right by
 * half the icon width so the pair is centred together. setSelected swaps colours and icon and
 * redraws.
 */
package com.selnero.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.example.protest.R;
import com.evbenor.toolsutil.ToolUtils;

public class MButton extends View {

    private int viewWidth;
    private int viewHeight;
    /**
     * Set in onDraw; stays 0 when there is no normal icon, which leaves the text centred on its
     * own.
     */
    private float imageWidth;
    private float imageHeight;
    private Rect textBounds = new Rect();
    private RectF drawRect;
    private Paint textPaint;
    private Paint borderPaint;
    private Paint fillPaint;
    private Bitmap normalBitmap;
    /**
     * Optional; when it is absent, the selected state reuses the normal icon.
     */
    private Bitmap selectedBitmap;

    private String text = "";
    private boolean isSelected = false;

    /**
     * Unselected state draws the outline and text in the grey border colour, selected state in the
     * green text colour.
     */
    private int borderColor = getResources().getColor(R.color.bordergrave);
    private int textColor = getResources().getColor(R.color.textgreen);

    public MButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reuses the LightButton styleable for srcNormal, srcSelected and label; the casts require
        // the drawables to be BitmapDrawables.
        TypedArray typeArrays = context.obtainStyledAttributes(attrs, R.styleable.LightButton);
        BitmapDrawable imgNormal = (BitmapDrawable) typeArrays.getDrawable(R.styleable.LightButton_srcNormal);
        BitmapDrawable imgSelected = (BitmapDrawable) typeArrays.getDrawable(R.styleable.LightButton_srcSelected);
        text = typeArrays.getString(R.styleable.LightButton_label);
        // A missing label becomes empty text so getTextBounds and drawText have a string.
        if (text == null) {
            text = "";
        }
        if (imgNormal != null) {
            normalBitmap = imgNormal.getBitmap();
        }
        if (imgSelected != null) {
            selectedBitmap = imgSelected.getBitmap();
        }
        typeArrays.recycle();

        textPaint = new Paint();
        textPaint.setTextSize(18f);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setColor(textColor);
        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        drawRect = new RectF();
        drawRect.left = 5;
        drawRect.right = viewWidth - 5;
        // Insets are 7px vertically and 5px horizontally.
        drawRect.top = 7;
        drawRect.bottom = viewHeight - 7;

        if (isSelected) {
            borderPaint.setColor(textColor);
            textPaint.setColor(textColor);
        } else {
            borderPaint.setColor(borderColor);
            textPaint.setColor(borderColor);
        }

        //绘制矩形外边框
        canvas.drawRoundRect(drawRect, 2, 2, borderPaint);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        int baseLine = fontMetrics.bottom + fontMetrics.top;

        if (normalBitmap != null) {
            // Icon height is the view height minus 20, and the width keeps the bitmap's aspect
            // ratio; a 60px-tall view with a 32×32 icon gives 40×40.
            imageHeight = viewHeight - 20;
            imageWidth = imageHeight * normalBitmap.getWidth() / normalBitmap.getHeight();
            // The scaled result replaces normalBitmap, so later draws scale from this copy rather
            // than from the bitmap taken in the constructor.
            normalBitmap = ToolUtils.scaleBitmap(normalBitmap, imageWidth, imageHeight);
            if (!isSelected) {
                canvas.drawBitmap(normalBitmap,
                        viewWidth / 2 - 5 - textBounds.width() / 2 - imageWidth / 2,
                        viewHeight / 2 - imageHeight / 2, textPaint);
            } else {
                // The selected icon, or the normal one if none was given, is scaled to the same
                // size so both states line up.
                selectedBitmap = ToolUtils.scaleBitmap(selectedBitmap != null ? selectedBitmap : normalBitmap, imageWidth, imageHeight);
                canvas.drawBitmap(selectedBitmap,
                        viewWidth / 2 - 5 - textBounds.width() / 2 - imageWidth / 2,
                        viewHeight / 2 - imageHeight / 2, textPaint);
            }
        }
        // Text x is half an icon width right of the centred position, which leaves a 5px gap after
        // the icon placed above.
        canvas.drawText(text, viewWidth / 2 - textBounds.width() / 2 + imageWidth / 2,
                viewHeight / 2 - baseLine / 2, textPaint);

    }

    public String getText() {
        return text;
    }

    /**
     * Does not call super, so only this class's flag changes and the View's own selected state is
     * left as it was.
     */
    @Override
    public void setSelected(boolean isCurrent) {
        isSelected = isCurrent;
        invalidate();
    }

}
