/*
 * Draws a rounded-rectangle button whose look and label depend on a mode read from XML. Mode 0
 * lights up while held, mode 1 is a latching switch showing onText or offText, and mode 2 shows
 * onText only while held. dispatchTouchEvent tracks the press. When the finger lifts within 8px of
 * where it went down, it flips isOn and reports the new state to the ClickListener. Touch events
 * and the setters call invalidate, so onDraw re-renders from the current isPressed, isOn and label
 * fields.
 */
package com.selnero.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;

/**
 * 自定义按键控件
 */
public class LightButton extends View {

    private int viewWidth;
    private int viewHeight;
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    private Rect textBounds;
    private RectF drawRect;
    private Paint pressPaint;
    private Paint glowPaint;
    private Paint strokePaint;
    private Paint textPaint;

    private String currentText = "";
    private String onText = "ON";
    private String offText = "OFF";
    /**
     * Field initialisers run after the View super constructor and before the constructor body, so
     * getResources is usable here.
     */
    private int onColor = getResources().getColor(R.color.textgreen);
    private int borderColor = getResources().getColor(R.color.bordergreen);
    private int textColor = getResources().getColor(R.color.textwhite);

    private int mode = 0;// 0:带荧光灯按件;1:开关型;2:点动命令型
    private boolean isOn = false;
    /**
     * isPressed drives the held look of modes 0 and 2; isOn flips on each accepted tap in every
     * mode but only changes the look in mode 1.
     */
    private boolean isPressed = false;

    public interface ClickListener {
        void onLightClick(boolean isOn, View view);
    }

    private ClickListener clickListener;

    public LightButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = new Paint();
        textPaint.setTextSize(18f);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);

        glowPaint = new Paint();
        glowPaint.setShadowLayer(25f, 5, 5, textColor);
        glowPaint.setColor(textColor);
        glowPaint.setAntiAlias(true);

        pressPaint = new Paint();
        pressPaint.setColor(onColor);
        pressPaint.setShadowLayer(25f, 5, 5, onColor);
        pressPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setColor(borderColor);
        strokePaint.setAntiAlias(true);

        // Reads from the LightButton styleable; buttonMode defaults to 0 when the attribute is
        // absent.
        TypedArray typedArrays = context.obtainStyledAttributes(attrs, R.styleable.LightButton);
        mode = typedArrays.getInt(R.styleable.LightButton_buttonMode, 0);

        currentText = typedArrays.getString(R.styleable.LightButton_label);
        onText = typedArrays.getString(R.styleable.LightButton_pressedText);
        offText = typedArrays.getString(R.styleable.LightButton_releasedText);
        // Recycled once the values are copied out; the array must not be read after this.
        typedArrays.recycle();
        // getString returns null for an absent attribute, so the label falls back to empty text
        // for onDraw's length() call.
        if (currentText == null) {
            currentText = "";
        }

        // Only onText is tested: if it is missing or empty, both labels reset to ON/OFF together,
        // overriding any releasedText.
        if (null == onText || onText.equals("")) {
            onText = "ON";
            offText = "OFF";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        // Inset 5px from each view edge.
        drawRect = new RectF();
        drawRect.left = 5;
        drawRect.right = viewWidth - 5;
        drawRect.top = 5;
        drawRect.bottom = viewHeight - 5;
        switch (mode) {
            case 0://带荧光灯点动按键
                // In mode 0 the green pressPaint fill is the resting look and the white glowPaint
                // fill is the held look; currentText is never replaced, so the XML label stays.
                if (isPressed) {
                    canvas.drawRoundRect(drawRect, 5, 5, glowPaint);
                    textPaint.setColor(onColor);
                } else {
                    canvas.drawRoundRect(drawRect, 5, 5, pressPaint);
                    textPaint.setColor(textColor);

                }
                break;
            case 1://开关按键
                // In mode 1 the look follows isOn, not the finger: a white fill with onText when
                // on, and only an outline with offText when off.
                if (isOn) {
                    canvas.drawRoundRect(drawRect, 5, 5, glowPaint);
                    textPaint.setColor(onColor);
                    currentText = onText;
                } else {
                    canvas.drawRoundRect(drawRect, 5, 5, strokePaint);
                    textPaint.setColor(textColor);
                    currentText = offText;
                }
                break;
            case 2://点动命令按键
                if (isPressed) {
                    canvas.drawRoundRect(drawRect, 5, 5, glowPaint);
                    textPaint.setColor(onColor);
                    currentText = onText;
                } else {
                    canvas.drawRoundRect(drawRect, 5, 5, strokePaint);
                    textPaint.setColor(textColor);
                    currentText = offText;
                }
                break;
            default:
                break;
        }

        textBounds = new Rect();
        textPaint.getTextBounds(currentText, 0, currentText.length(), textBounds);
        FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Uses the absolute font top plus bottom, i.e. the full line height. Half of it, minus 5,
        // is added to the vertical centre to place the baseline.
        int baseline = Math.abs(fontMetricsInt.bottom) + Math.abs(fontMetricsInt.top);
        canvas.drawText(currentText, viewWidth / 2 - textBounds.width() / 2, viewHeight / 2 + baseline / 2 - 5, textPaint);
        drawRect = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downX = event.getX();
                isPressed = true;
                break;
            case MotionEvent.ACTION_UP:
                upY = event.getY();
                upX = event.getX();
                isPressed = false;

                // A release more than 8px from the down point on either axis counts as a drag: the
                // held look clears but nothing toggles or is reported. For example, down at
                // (10,10) and up at (17,19) fails on Y by 9.
                if (Math.abs(upX - downX) <= 8 && Math.abs(upY - downY) <= 8) {
                    // toggle runs before the callback, so the listener receives the new state.
                    toggle();
                    if (clickListener != null) {
                        clickListener.onLightClick(isOn, this);
                    }
                }
                break;
            default:
                break;
        }
        // Redraws on every event and returns true to consume the gesture. Because this override
        // does not call super, touch and click listeners set on the view through the View API are
        // not reached.
        invalidate();
        return true;
    }

    /**
     * 按键反转
     */
    private void toggle() {
        if (!isOn) {
            isOn = true;
        } else {
            isOn = false;
        }
    }

    /**
     * 设置按键状态标签
     *
     * @param on  ON
     * @param off OFF
     */
    public void setLabels(String on, String off) {
        // New labels only appear in modes 1 and 2, where onDraw copies them into currentText.
        onText = on;
        offText = off;
        invalidate();
    }

    /**
     * Changes the latched state without notifying the ClickListener.
     */
    public void setOn(boolean isOn) {
        this.isOn = isOn;
        invalidate();
    }

    public void setOnLBClickListener(ClickListener listener) {
        this.clickListener = listener;
    }
}
