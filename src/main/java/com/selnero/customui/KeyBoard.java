/*
 * Draws a numeric keypad on a canvas and turns touches into key strings for a KeyListener. onDraw
 * sizes a 4×3 grid to the left three quarters of the width, merges the first two cells of the last
 * row into one wide key, and fills the right quarter with a delete key above a submit key.
 * onTouchEvent maps the touch point back to a row and column with the same geometry, stores the
 * cell so the redraw highlights it, and on release reports the cell's label, "del" or "sub". Touch
 * mapping reads keyHeight and keyInnerWidth, which are only set once onDraw has run.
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
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;

/**
 * 字符键盘自定义控件
 */
public class KeyBoard extends View {

    /**
     * Derived in onDraw from the view width and reused by onTouchEvent to map touch points to
     * cells.
     */
    private float keysAreaWidth, keyInnerWidth;
    private float keyWidth, keyHeight, touchY, touchX, submitHeight;
    private Paint textPaint, pressedPaint, keyPaint;
    private Rect textBounds;
    private int viewWidth, viewHeight;
    private RectF keyRect;
    /**
     * 22 marks the delete key and 23 the submit key; it is set to 99 on release.
     */
    private int pressedKey;

    /**
     * Indexed by row*3+col. Index 9 is shown on the wide bottom key, and index 10 belongs to the
     * merged cell, which is neither drawn nor reported.
     */
    private String[] keyLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ".", "."};
    private Bitmap deleteBlackBitmap, deleteWhiteBitmap;

    /**
     * 99 means no cell is pressed; any value outside the grid keeps the highlight test in onDraw
     * false.
     */
    private int pressedRow = 99;
    private int pressedCol = 99;

    /**
     * 获取按键事件
     */
    public interface KeyListener {
        void onKey(String key);
    }

    private KeyListener keyListener;

    public KeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        int textGreenColor = getResources().getColor(R.color.textgreen);
        int keyGraveColor = getResources().getColor(R.color.keygrave);

        textPaint = new Paint();
        textPaint.setTextSize(18f);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);

        pressedPaint = new Paint();
        pressedPaint.setColor(textGreenColor);
        pressedPaint.setAntiAlias(true);

        keyPaint = new Paint();
        keyPaint.setColor(keyGraveColor);
        keyPaint.setAntiAlias(true);

        textBounds = new Rect();

        deleteBlackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_black);
        deleteWhiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_white);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        // Keys take 75% of the width split into three columns; a 400px-wide view gives
        // keysAreaWidth 300 and keyWidth 100.
        keysAreaWidth = viewWidth * 0.75f;
        keyWidth = keysAreaWidth / 3;

        //绘制矩形
        keyInnerWidth = keyWidth - 8;
        // Keeps a 101:56 ratio to the inner width; with keyWidth 100, keyInnerWidth is 92 and
        // keyHeight is about 51.
        keyHeight = keyInnerWidth * 56 / 101;
        keyRect = new RectF();
        // A 4px inset on each side leaves an 8px gap between neighbouring keys.
        keyRect.top = 4;
        keyRect.left = 4;
        keyRect.right = keyWidth - 4;
        keyRect.bottom = keyHeight - 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                // Draws nothing for cell (3,1). It only sets left to right-keyWidth+8, which after
                // the wide key's advance puts the rect at column 2 (left 2*keyWidth+4, right
                // 3*keyWidth-4) for the next cell.
                if (i == 3 && j == 1) {
                    //第四行第二个键并入第一个键，不单独绘制
                    keyRect.left = keyRect.right - keyWidth + 8;
                } else {
                    if (i == 3 && j == 0) {
                        // Stretches the first bottom-row key over two columns, with its right edge
                        // at 2*keyWidth-4.
                        keyRect.right = keyRect.right + keyWidth;
                    }
                    // The pressed cell is filled with the white text paint and the others with the
                    // key colour. For the merged key the touch handler has already folded
                    // pressedCol to 0.
                    if (i == pressedRow && j == pressedCol) {
                        canvas.drawRoundRect(keyRect, 5, 5, textPaint);
                    } else {
                        canvas.drawRoundRect(keyRect, 5, 5, keyPaint);
                    }

                    //Text偏移
                    String keyLabel = keyLabels[i * 3 + j];
                    textPaint.getTextBounds(keyLabel, 0, keyLabel.length(), textBounds);
                    FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
                    // Sum of the font's bottom and its negative top; subtracting half of it from
                    // the key's vertical middle roughly centres the glyphs.
                    int baseLine = fontMetrics.bottom + fontMetrics.top;

                    if (i == 3 && j == 0) {
                        //加宽按键的Text
                        canvas.drawText(keyLabel, keyRect.right - keyInnerWidth - textBounds.width() / 2 - 4, keyRect.bottom - keyHeight / 2 - baseLine / 2 + 4, textPaint);
                    } else {
                        //绘制text
                        canvas.drawText(keyLabel, keyRect.right - keyInnerWidth / 2 - textBounds.width() / 2, keyRect.bottom - keyHeight / 2 - baseLine / 2 + 4, textPaint);
                    }

                    // Advances one column; the next row resets left and right below.
                    keyRect.left = keyRect.left + keyWidth;
                    keyRect.right = keyRect.right + keyWidth;
                }
            }
            //每绘制完一行进行清理和初始化
            keyRect.top = keyRect.top + keyHeight;
            keyRect.bottom = keyRect.bottom + keyHeight;
            keyRect.left = 4;
            keyRect.right = keyWidth - 4;
        }

        //绘制删除键
        submitHeight = (keyRect.bottom - 4 - keyHeight);
        keyRect.top = 4;
        keyRect.left = keysAreaWidth + 4;
        keyRect.right = viewWidth - 4;
        keyRect.bottom = submitHeight / 2;
        // While pressedKey is 22 the delete key is inverted: white fill with the black icon
        // instead of key colour with the white icon, centred in the upper half.
        if (pressedKey != 22) {
            canvas.drawRoundRect(keyRect, 5, 5, keyPaint);
            canvas.drawBitmap(deleteWhiteBitmap,
                    keyRect.right - (keyRect.right - keyRect.left) / 2 - deleteWhiteBitmap.getWidth() / 2,
                    keyRect.top + submitHeight / 4 - deleteWhiteBitmap.getHeight() / 2, textPaint);
        } else {
            canvas.drawRoundRect(keyRect, 5, 5, textPaint);
            canvas.drawBitmap(deleteBlackBitmap,
                    keyRect.right - (keyRect.right - keyRect.left) / 2 - deleteBlackBitmap.getWidth() / 2,
                    keyRect.top + submitHeight / 4 - deleteBlackBitmap.getHeight() / 2, textPaint);
        }

        //绘制提交键
        keyRect.top = submitHeight / 2 + 8;
        keyRect.bottom = submitHeight + 4;
        // Submit is normally filled with the green pressedPaint and turns white while pressed.
        if (pressedKey == 23) {
            canvas.drawRoundRect(keyRect, 5, 5, textPaint);
        } else {
            canvas.drawRoundRect(keyRect, 5, 5, pressedPaint);
        }

        //提交Text偏移
        String submitLabel = getResources().getString(R.string.dlgsubmit);
        textPaint.getTextBounds(submitLabel, 0, submitLabel.length(), textBounds);
        FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        int baseLine = (fontMetrics.bottom) + (fontMetrics.top);

        //绘制提交键
        canvas.drawText(submitLabel, keyRect.right - (keyRect.right - keyRect.left) / 2 - textBounds.width() / 2,
                keyRect.bottom - submitHeight / 4 - baseLine / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchX = event.getX();
                touchY = event.getY();

                // Rows are keyHeight tall and columns keyInnerWidth+8 (equal to keyWidth) wide.
                // With keyHeight 51 and keyWidth 100, a touch at (150, 120) gives row 2 and column
                // 1, which is label index 7 ("8").
                pressedRow = (int) (touchY / keyHeight);
                pressedCol = (int) (touchX / (keyInnerWidth + 8f));
                // Touches on the right half of the wide key fold back to column 0, so they report
                // the same label as its left half.
                if (pressedRow == 3 && pressedCol == 1) {
                    pressedRow = 3;
                    pressedCol = 0;
                }
                //右侧删除/提交键
                if (pressedRow < 4 && pressedCol >= 3) {
                    if (pressedRow <= 1) {
                        pressedKey = 22;
                    } else {
                        pressedKey = 23;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                // Grid cells report their label; other touches report del or sub only if the down
                // event set pressedKey to 22 or 23.
                if (keyListener != null && pressedCol < 3 && pressedRow < 4) {
                    keyListener.onKey(keyLabels[pressedRow * 3 + pressedCol]);
                } else if (keyListener != null) {
                    if (pressedKey == 22) {
                        keyListener.onKey("del");
                    }
                    if (pressedKey == 23) {
                        keyListener.onKey("sub");
                    }
                }
                // Resets to 99 so the next redraw highlights no key.
                pressedKey = 99;
                pressedRow = 99;
                pressedCol = 99;
            }
            break;
            default:
                break;
        }

        // Redraws on every event so the highlight appears on down and clears on up. Returning true
        // keeps the rest of the gesture coming to this view.
        invalidate();
        return true;
    }

    public void setOnKeyBoardListener(KeyListener listener) {
        this.keyListener = listener;
    }
}
