/*
 * Draws a 4×3 numeric keypad and turns touches into strings for a NumKeyListener; the bottom row
 * holds a delete key with an icon, 0, and a highlighted submit key. onDraw takes the key size from
 * the view width, refreshes the delete and submit labels from string resources, and fills the
 * pressed key white. dispatchTouchEvent maps a touch to a row and column using the key height plus
 * the same 10px row gap that onDraw uses. It stores that cell so the redraw highlights it, and on
 * release reports the digit label, "del" or "sub".
 */
package com.selnero.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;

/**
 * 数字键盘自定义控件
 */
public class NumKeyBoard extends View {

    private float keyWidth, keyHeight, touchY, touchX, iconWidth, halfKeyHeight;
    private RectF keyRect;
    private Bitmap deleteWhiteBitmap, deleteBlackBitmap;
    private float keyInnerWidth;
    private Rect textBounds;
    private Paint textPaint, pressedPaint, keyPaint, accentPaint;
    private int viewWidth, viewHeight;
    /**
     * Indexed by row*3+col. Entries 9 and 11 are overwritten from resources on each draw, and
     * entry 9 is never drawn because the delete key shows an icon.
     */
    private String[] keyLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确定"};
    private float rowHeight;
    /**
     * 99 means no key is pressed; it is reset after every release.
     */
    private int pressedRow = 99;
    private int pressedCol = 99;

    /**
     * 获取按键事件
     */
    public interface NumKeyListener {
        void onKey(String key);
    }

    private NumKeyListener keyListener;

    public NumKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        int keyGraveColor = getResources().getColor(R.color.keygrave);
        int borderGreenColor = getResources().getColor(R.color.bordergreen);

        deleteBlackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_black);
        deleteWhiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_white);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(22f);
        textPaint.setAntiAlias(true);

        pressedPaint = new Paint();
        pressedPaint.setColor(Color.WHITE);
        pressedPaint.setAntiAlias(true);

        keyPaint = new Paint();
        keyPaint.setColor(keyGraveColor);
        keyPaint.setAntiAlias(true);

        accentPaint = new Paint();
        accentPaint.setColor(borderGreenColor);
        accentPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        // viewWidth/3 is integer division and truncates before conversion to float; a 302px view
        // gives keyWidth 100.
        keyWidth = viewWidth / 3;
        rowHeight = viewHeight / 4;

        keyLabels[9] = getResources().getString(R.string.dell);
        keyLabels[11] = getResources().getString(R.string.dlgsubmit);
        textBounds = new Rect();

        keyRect = new RectF();
        keyRect.left = 4;
        keyRect.right = keyWidth - 4;
        keyInnerWidth = keyRect.right - keyRect.left;
        // Same 101:56 ratio as KeyBoard; with keyWidth 100 the inner width is 92 and keyHeight is
        // about 51.
        keyHeight = keyInnerWidth * 56 / 101;
        keyRect.top = 4;
        keyRect.bottom = keyHeight + 4;
        halfKeyHeight = keyHeight / 2;
        // The delete icon is drawn half a key tall, with its bitmap's aspect ratio kept for the
        // width.
        iconWidth = halfKeyHeight * deleteBlackBitmap.getWidth() / deleteBlackBitmap.getHeight();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                if (i == pressedRow && j == pressedCol) {
                    canvas.drawRoundRect(keyRect, 5, 5, pressedPaint);
                } else {
                    // The submit key (3,2) uses the green accent fill unless it is pressed.
                    if (i == 3 && j == 2) {
                        canvas.drawRoundRect(keyRect, 5, 5, accentPaint);
                    } else {
                        canvas.drawRoundRect(keyRect, 5, 5, keyPaint);
                    }
                }

                //删除键计算偏移Icon位置
                if (i == 3 && j == 0) {
                    if (pressedRow == i && pressedCol == j) {
                        canvas.drawBitmap(deleteBlackBitmap,
                                keyRect.right - (keyInnerWidth) / 2 - iconWidth - 4,
                                (keyRect.bottom - keyHeight / 2) - halfKeyHeight - 2, keyPaint);
                    } else {
                        canvas.drawBitmap(deleteWhiteBitmap,
                                keyRect.right - (keyInnerWidth) / 2 - iconWidth - 4,
                                (keyRect.bottom - keyHeight / 2) - halfKeyHeight - 2, keyPaint);
                    }
                } else {
                    //Text偏移
                    String keyLabel = keyLabels[i * 3 + j];
                    textPaint.getTextBounds(keyLabel, 0, keyLabel.length(), textBounds);
                    FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
                    int baseLine = fontMetrics.bottom + fontMetrics.top;
                    //绘制文本
                    canvas.drawText(keyLabel, keyRect.right - (keyInnerWidth) / 2 - textBounds.width() / 2,
                            keyRect.bottom - keyHeight / 2 - baseLine / 2, textPaint);
                }

                //移动到下一个按键位置
                keyRect.left = keyRect.left + keyWidth;
                keyRect.right = keyRect.right + keyWidth;
            }
            //每绘制完一行进行清理和初始化
            keyRect.top = keyRect.top + 10 + keyHeight;
            keyRect.bottom = keyRect.bottom + 10 + keyHeight;
            keyRect.left = 4;
            keyRect.right = keyWidth - 4;
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();

                // With keyHeight 51 and keyInnerWidth 92, a touch at (250, 130) gives row 130/61 =
                // 2 and column 250/100 = 2, which is label index 8 ("9").
                pressedRow = (int) (touchY / (keyHeight + 10f));
                pressedCol = (int) (touchX / (keyInnerWidth + 8f));
                break;
            case MotionEvent.ACTION_UP:
                // Row 3, columns 0 and 2 are the delete and submit keys and report fixed strings
                // whatever their resource labels say; every other cell reports its label.
                if (keyListener != null && pressedCol < 3 && pressedRow < 4) {
                    Log.e("key", "cols" + pressedCol + " rows" + pressedRow);
                    if (pressedRow == 3 && (pressedCol == 0 || pressedCol == 2)) {
                        if (pressedCol == 0) {
                            keyListener.onKey("del");
                        } else {
                            keyListener.onKey("sub");
                        }
                    } else {
                        keyListener.onKey(keyLabels[pressedRow * 3 + pressedCol]);
                    }
                }
                // Resets so the next redraw highlights no key.
                pressedRow = 99;
                pressedCol = 99;
                break;
            default:
                break;
        }
        // Redraws on every event. Returning true from this override consumes the gesture without
        // passing it to onTouchEvent or any touch listener.
        invalidate();
        return true;
    }

    public void setOnKeyBoardListener(NumKeyListener listener) {
        this.keyListener = listener;
    }
}
