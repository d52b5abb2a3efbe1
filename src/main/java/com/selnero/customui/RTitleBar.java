/*
 * Draws a four-tab bar in which each tab shows an icon followed by a title, and the selected tab
 * uses an alternate icon and the tinted paint. Icons are decoded in the constructor and scaled to
 * half the view height while drawing. Titles 1 to 3 are read from string resources on every draw,
 * while title 0 can be replaced through setTitle. A touch picks a tab from its down and up x
 * positions, updates selectedIndex, notifies the OnBarCheckListener and redraws. setSelected moves
 * the highlight without notifying the listener.
 */
package com.selnero.customui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;

public class RTitleBar extends View {

    private Paint normalPaint;
    private Paint selectedPaint;
    private Paint currentPaint;

    private String[] titles;
    private String currentText;
    private int textPadding;

    private Rect textBounds;

    private Bitmap normalIcon0;
    private Bitmap normalIcon1;
    private Bitmap normalIcon2;
    private Bitmap normalIcon3;
    private Bitmap selectedIcon0;
    private Bitmap selectedIcon1;
    private Bitmap selectedIcon2;
    private Bitmap selectedIcon3;

    private Bitmap[] normalIcons;
    private Bitmap[] selectedIcons;

    private int textColor;
    /**
     * Index of the highlighted tab, matched against 0 to 3 in onDraw; it starts on the second tab.
     */
    private int selectedIndex = 1;
    private float tabWidth;
    private float iconSize;
    private float textOffset;
    private float downX;
    private float upX;
    private int viewWidth;
    private int viewHeight;
    private float unsetIconSize;

    private OnBarCheckListener listener;

    public interface OnBarCheckListener {
        void onBarCheck(int index, String title);
    }

    public RTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPadding = 10;
        currentText = "";
        titles = new String[4];
        normalIcons = new Bitmap[4];
        selectedIcons = new Bitmap[4];
        normalPaint = new Paint();

        textColor = getResources().getColor(R.color.textgreen);
        textBounds = new Rect();

        normalPaint.setTextSize(24f);
        normalPaint.setAntiAlias(true);
        normalPaint.setStrokeWidth(3);
        normalPaint.setColor(Color.WHITE);

        selectedPaint = new Paint();
        selectedPaint.setTextSize(24f);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(3);
        selectedPaint.setColor(textColor);

        loadIcons();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stored value decides text spacing below: 1, which is also the default when nothing
        // is stored, gives every tab a fixed 20-pixel text allowance instead of the measured title
        // width.
        SharedPreferences preferences = getContext().getSharedPreferences("language", Context.MODE_PRIVATE);
        int languageIndex = preferences.getInt("language", 1);

        // Title 0 is loaded from resources only while setTitle has not supplied one; the other
        // three are reassigned on every draw, so nothing else can replace them.
        if (titles[0] == null) {
            titles[0] = getResources().getString(R.string.startp);
        }
        titles[1] = getResources().getString(R.string.machinecon);
        titles[2] = getResources().getString(R.string.controlp);
        titles[3] = getResources().getString(R.string.toolb);

        super.onDraw(canvas);

        viewWidth = getWidth();
        viewHeight = getHeight();

        // unsetIconSize is never assigned in this class, so this condition holds on every draw:
        // iconSize becomes half the view height and the icons are rescaled from their previous
        // bitmaps each time.
        if (unsetIconSize == 0 || iconSize == 0) {
            iconSize = viewHeight / 2f;
            scaleIcons();
        }

        tabWidth = viewWidth / 4f;

        for (int i = 0; i < 4; i++) {
            Bitmap iconToDraw;

            if (selectedIndex != i) {
                iconToDraw = normalIcons[i];
                currentPaint = normalPaint;
            } else {
                iconToDraw = selectedIcons[i];
                currentPaint = selectedPaint;
            }

            currentText = titles[i];
            currentPaint.getTextBounds(currentText, 0, currentText.length(), textBounds);

            Paint.FontMetricsInt fm = currentPaint.getFontMetricsInt();
            // fm.top is negative and fm.bottom positive; with top -28 and bottom 7 this gives -10,
            // so the baseline at the centre minus this value lands 10 pixels below the centre.
            int textHeight = (fm.bottom + fm.top) / 2;

            // The icon starts half of textOffset into its tab, so a wider title pushes its icon
            // further right, and the text follows after the icon and textPadding.
            textOffset = iconSize + textPadding + textBounds.width();

            if (languageIndex == 1) {
                textOffset = iconSize + textPadding + 20f;
            }

            canvas.drawBitmap(iconToDraw, tabWidth * i + textOffset / 2, viewHeight / 2 - iconSize / 2, currentPaint);
            canvas.drawText(currentText, tabWidth * i + textOffset / 2 + iconSize + textPadding, viewHeight / 2 - textHeight, currentPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();

                // A tap counts only when the finger moved at most one tab width, and both points
                // must lie past the same boundary, checked from the rightmost tab down; with
                // tabWidth 100, down at 250 and up at 230 selects tab 2. If no branch matches,
                // selectedIndex keeps its old value but the listener is still called.
                if (Math.abs(downX - upX) <= tabWidth) {
                    if (downX > tabWidth * 3 && upX > tabWidth * 3) {
                        selectedIndex = 3;
                    } else if (downX > tabWidth * 2 && upX > tabWidth * 2) {
                        selectedIndex = 2;
                    } else if (downX > tabWidth && upX > tabWidth) {
                        selectedIndex = 1;
                    } else if (downX < tabWidth && upX < tabWidth) {
                        selectedIndex = 0;
                    }

                    if (listener != null) {
                        listener.onBarCheck(selectedIndex, titles[selectedIndex]);
                    }

                    invalidate();
                }
                break;
        }
        // Returning true for every event keeps this view receiving the rest of each gesture,
        // including ACTION_UP.
        return true;
    }

    public void setOnBarCheckListener(OnBarCheckListener listener) {
        this.listener = listener;
    }

    public void setSelected(int index) {
        // Only the upper bound is checked; a negative index passes and leaves no tab highlighted,
        // since onDraw compares it against 0 to 3.
        if (index <= 3) {
            selectedIndex = index;
            invalidate();
        }
    }

    public void setTitle(String title) {
        // onDraw keeps this value because it reloads title 0 only while it is null.
        titles[0] = title;
        invalidate();
    }

    private void scaleIcons() {
        normalIcon0 = scaleBitmap(normalIcon0, iconSize, iconSize);
        selectedIcon0 = scaleBitmap(selectedIcon0, iconSize, iconSize);
        normalIcon1 = scaleBitmap(normalIcon1, iconSize, iconSize);
        selectedIcon1 = scaleBitmap(selectedIcon1, iconSize, iconSize);
        normalIcon2 = scaleBitmap(normalIcon2, iconSize, iconSize);
        selectedIcon2 = scaleBitmap(selectedIcon2, iconSize, iconSize);
        normalIcon3 = scaleBitmap(normalIcon3, iconSize, iconSize);
        selectedIcon3 = scaleBitmap(selectedIcon3, iconSize, iconSize);
        assignIcons();
    }

    /**
     * onDraw reads only the arrays, so this must run after any change to the individual icon
     * fields.
     */
    private void assignIcons() {
        normalIcons[0] = normalIcon0;
        selectedIcons[0] = selectedIcon0;
        normalIcons[1] = normalIcon1;
        selectedIcons[1] = selectedIcon1;
        normalIcons[2] = normalIcon2;
        selectedIcons[2] = selectedIcon2;
        normalIcons[3] = normalIcon3;
        selectedIcons[3] = selectedIcon3;
    }

    private void loadIcons() {
        normalIcon0 = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol22);
        selectedIcon0 = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol23);
        normalIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol24);
        selectedIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol25);
        normalIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol26);
        selectedIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol27);
        normalIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol28);
        selectedIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol29);

        assignIcons();
    }

    private Bitmap scaleBitmap(Bitmap bitmap, float targetWidth, float targetHeight) {
        // Separate x and y factors make the result exactly the target size whatever its aspect
        // ratio; a 64x48 bitmap scaled to 30 uses factors of about 0.47 and 0.625.
        float scaleX = targetWidth / bitmap.getWidth();
        float scaleY = targetHeight / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
