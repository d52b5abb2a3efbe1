/*
 * Draws a vertical temperature gauge and lets the user drag to choose a target temperature between
 * 0 and maxTemp. The gradient fill and upper icon follow the value given to setNowTemperature,
 * while a marker with the target text follows targetTemp. Both are placed by the same linear
 * mapping of trackLength pixels onto maxTemp degrees, and valueFromY applies the inverse for
 * touches. Track geometry is computed in onDraw, so the mappings need a completed draw first.
 * Touches change targetTemp live, but the listener hears the value only on release, and a short
 * tap near the previous release point is also reported as a tap.
 */
package com.selnero.customui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.ToolUtils;

public class TempBar extends View {

    private int viewWidth;
    private int viewHeight;
    private float contentWidth;
    /**
     * touchY is the finger y that targetTemp is computed from; it is kept between trackTop and
     * trackBottom.
     */
    private float touchY, downY, upY, moveY;
    private float downX, upX, moveX, trackBottomY;
    /**
     * gaugeWidth and gaugeHeight size the icons. targetOffset holds the y used by tap detection,
     * set from the last release or by setTargetTemp. thumbOffset is scratch space shared by
     * targetOffset() and currentOffset().
     */
    private float gaugeWidth, gaugeHeight, targetOffset, thumbOffset, trackLength;
    /**
     * maxDragX and maxDragY record the farthest the finger moved from its down point on each axis
     * during one gesture. prevX is the x of the previous release.
     */
    private float maxDragX, maxDragY, prevX;
    /**
     * trackTop is the fixed y of the track's top. textHeight and trackBottom are recomputed on
     * every draw from the title text.
     */
    private int textHeight, trackTop = 20, trackBottom, maxTemp = 250;
    /**
     * Temperatures in degrees; a targetTemp of 0 is shown as OFF.
     */
    private int targetTemp = 0, nowTemp = 0, lastTargetTemp = 0;
    private int bottomColor, centerColor, topColor, shadowColor,borderColor;
    private String temperatureText, title = "标题";
    private boolean showTitle = true, hasMoved = false, hasLongPressed = false, locked = false;
    private Paint fillPaint, borderPaint, textPaint, activeTextPaint;
    private Bitmap barBackground, topIcon, bottomIcon;
    private RectF fillRect;
    private Rect textBounds;
    private Handler handler = new Handler();
    private TempBarClickListener barClickListener;

    /**
     * Reads tempMax (default 250) from the LightButton styleable. targetOffset() runs here while
     * trackLength is still 0, so it returns trackTop.
     */
    public TempBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LightButton);
        maxTemp = ta.getInt(R.styleable.LightButton_tempMax, 250);
        ta.recycle();

        targetOffset = targetOffset();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.RED);
        fillPaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderColor = this.getResources().getColor(R.color.abordergreen);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(1);
        textPaint = new Paint();
        textPaint.setStrokeWidth(3);
        textPaint.setTextSize(18);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        activeTextPaint = new Paint(textPaint);
        activeTextPaint.setShadowLayer(25, 2, 2, Color.WHITE);


        barBackground = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol15);
        topIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol18);
        bottomIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol069);

        bottomColor = this.getResources().getColor(R.color.bottomgreen);
        centerColor = this.getResources().getColor(R.color.centeryellow);
        topColor = this.getResources().getColor(R.color.topred);
        shadowColor = this.getResources().getColor(R.color.textshadow);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        textBounds = new Rect();
        textPaint.getTextBounds(title, 0, title.length(), textBounds);
        // Adds 20 px of padding to the title height; the track ends this far plus 10 px above the
        // view's bottom edge.
        textHeight = textBounds.height() + 20;
        float textY = viewHeight - 10 - textBounds.height() / 2;
        float textX = viewWidth / 2 - textBounds.width() / 2;
        canvas.drawText(title, textX, textY, textPaint);
        // Sizes the images from the first measured view only, so they are not rescaled after a
        // size change.
        if (contentWidth == 0 || trackBottomY == 0) {
            contentWidth = viewWidth;
            trackBottomY = viewHeight - 10 - textHeight - trackTop;
            gaugeWidth = contentWidth - 16 - 16;
            // The marker keeps a 76:34 ratio. For example, a 100-px-wide view gives gaugeWidth 68
            // and a marker 58 wide by about 25.9 tall.
            gaugeHeight = (gaugeWidth - 10) * 34f / 76f;
            // trackBottomY serves as the background's height: the distance from trackTop to the
            // track's bottom.
            barBackground = ToolUtils.scaleBitmap(barBackground, contentWidth - 16, trackBottomY);
            topIcon = ToolUtils.scaleBitmap(topIcon, gaugeWidth, 20);
            bottomIcon = ToolUtils.scaleBitmap(bottomIcon, gaugeWidth - 10,gaugeHeight);
        }
        canvas.drawBitmap(barBackground, 8, trackTop, fillPaint);
        //画出灰色底栏
        trackBottom = viewHeight - 10 - textHeight;
        // Example: viewHeight 400 and textHeight 40 give trackBottom 350 and trackLength 330.
        trackLength = trackBottom - trackTop;
        fillRect = new RectF();
        fillRect.left = viewWidth / 2 - 5;
        fillRect.bottom = trackBottom;
        fillRect.right = (float) (viewWidth / 2 + 5 + 0.5);
        fillRect.top = trackTop + 6;
        canvas.drawRect(fillRect, borderPaint);
        float y = currentOffset();
        float targetHeight = targetOffset();
        int[] colors = {topColor, centerColor, bottomColor};
        float[] positions = {0f, 0.5f,1f};
        // The gradient spans the whole track with the top colour at the top. The fill therefore
        // reveals the lower part of one fixed gradient rather than stretching it to the fill
        // height.
        LinearGradient linearGradient = new LinearGradient(0, trackTop + 6, 10, viewHeight - 11 - textHeight, colors, positions,
                Shader.TileMode.MIRROR);
        fillPaint.setShader(linearGradient);
        fillRect = new RectF();
        fillRect.left = viewWidth / 2 - 5;
        fillRect.bottom = trackBottom - 1;
        fillRect.right = viewWidth / 2 + 5;
        // The fill runs from six pixels below the current-value position down to one pixel above
        // the track bottom.
        fillRect.top = 6 + y;
        canvas.drawRect(fillRect, fillPaint);
        canvas.drawBitmap(topIcon, viewWidth / 2 - gaugeWidth / 2, y - 4, fillPaint);
        // The marker is centred vertically on the target y.
        canvas.drawBitmap(bottomIcon, viewWidth / 2 - (gaugeWidth - 10) / 2, targetHeight - gaugeHeight / 2,
                fillPaint);
        if (targetTemp == 0) {
            temperatureText = "OFF";
        } else {
            temperatureText = targetTemp + "℃";
        }
        activeTextPaint.setTextSize(18);
        activeTextPaint.getTextBounds(temperatureText, 0, temperatureText.length(), textBounds);
        Paint.FontMetricsInt fontMetricsInt = activeTextPaint.getFontMetricsInt();
        int descent = Math.abs(fontMetricsInt.bottom);
        int ascent = Math.abs(fontMetricsInt.top);
        // Setting the baseline one full line height (ascent plus descent) plus 2 px below the
        // marker's top edge keeps the text inside the marker.
        textY = descent + ascent + targetHeight + 2 - gaugeHeight / 2;
        textX = viewWidth / 2 - 7;
        canvas.drawText(temperatureText, textX, textY, activeTextPaint);
        temperatureText = null;
        textBounds = null;
        fillRect = null;
    }

    /**
     * While locked, or when AppConfig's serialOpen is false or its printing or printPaused flag is
     * set, each event only re-reports the unchanged targetTemp and goes to the default handling.
     * Otherwise targetTemp is recomputed from touchY on every event, so the marker follows the
     * finger. onBarValueChanged fires only on release. Returns true so the rest of the gesture
     * keeps arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked || !AppConfig.getInstance().serialOpen || AppConfig.getInstance().printing ||
                AppConfig.getInstance().printPaused) {
            if (barClickListener != null) {
                barClickListener.onBarValueChanged(this, targetTemp);
            }
            return super.onTouchEvent(event);
        }


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downX = event.getX();
                touchY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                moveY = event.getY();
                moveX = event.getX();
                touchY = moveY;
                // Tracks the largest distance from the down point, not the final one, so a finger
                // that wanders away and comes back is not treated as a tap.
                if (Math.abs(downX - moveX) > maxDragX) {
                    maxDragX = Math.abs(downX - moveX);
                }
                if (Math.abs(downY - moveY) > maxDragY) {
                    maxDragY = Math.abs(downY - moveY);
                }
                break;
            case MotionEvent.ACTION_UP:
                upY = event.getY();
                upX = event.getX();
                Log.d("downxy", "dx:" + Math.abs(prevX - upX) + " preY:" + Math.abs(
                        prevX - upY));
                // A tap needs the release within 35 px of the previous release x and of
                // targetOffset in y, with no drag of 20 px or more on either axis.
                if (Math.abs(prevX - upX) > 35 || Math.abs(targetOffset - upY) > 35) {
                } else {
                    if (maxDragX < 20 && maxDragY < 20) {
                        if (barClickListener != null) {
                            barClickListener.onBarTapped(this);
                        }
                    }
                }
                // These become the reference for the next tap test. lastTargetTemp keeps the value
                // from before this release's recomputation.
                prevX = upX;
                targetOffset = upY;
                lastTargetTemp = targetTemp;
                touchY = upY;
                break;
        }
        // Clamping keeps the mapped value between 0 at trackBottom and maxTemp at trackTop.
        if (touchY <= trackTop) {
            touchY = trackTop;
        }
        if (touchY >= trackBottom) {
            touchY = trackBottom;
        }

        // Example: trackBottom 350, trackLength 330, maxTemp 250 and touchY 200 give 150 px, and
        // 250/330*150 = 113.6 truncates to 113.
        targetTemp = valueFromY(trackBottom - touchY);
        if (barClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            barClickListener.onBarValueChanged(this, targetTemp);
        }
        // Drag extents are cleared only after the tap test has used them, ready for the next
        // gesture.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            maxDragX = 0;
            maxDragY = 0;
        }
        invalidate();
        return true;
    }

    public int getTargetTemp() {
        return targetTemp;
    }

    public int getNowTemp() {
        return nowTemp;
    }

    public void setOnBarClickListener(TempBarClickListener listener) {
        this.barClickListener = listener;
    }

    /**
     * Only drawing reads nowTemp. A value outside 0..maxTemp maps to trackTop and draws as a full
     * bar.
     */
    public void setNowTemperature(int temperature) {
        nowTemp = temperature;
        invalidate();
    }

    /**
     * Also moves targetOffset, so the next tap test is measured against the new marker; no
     * listener is notified.
     */
    public void setTargetTemp(int temperature) {
        targetTemp = temperature;
        targetOffset = targetOffset();
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        this.title = t;
        invalidate();
    }

    /**
     * Maps targetTemp to a y: trackTop plus the share of trackLength for the degrees below
     * maxTemp. With trackLength 330 and maxTemp 250, 100 degrees gives 20 + 198 = 218.
     * Out-of-range values return trackTop.
     */
    private float targetOffset() {
        thumbOffset = 0;
        if (targetTemp < 0 || targetTemp > maxTemp) {
        } else {
            thumbOffset = (trackLength / (float) maxTemp) *
                    (float) (maxTemp - targetTemp);
        }
        return trackTop + thumbOffset;
    }

    /**
     * Takes effect at the next draw or touch; the view is not redrawn here.
     */
    public void setMaxTemp(int temp) {
        maxTemp = temp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    /**
     * Same mapping as targetOffset(), applied to nowTemp.
     */
    private float currentOffset() {
        thumbOffset = 0;
        if (nowTemp < 0 || nowTemp > maxTemp) {
        } else {
            thumbOffset = (trackLength / (float) maxTemp) * (float) (maxTemp - nowTemp);
        }
        return trackTop + thumbOffset;
    }

    /**
     * Unlike setTargetTemp, this notifies onBarValueChanged with 0 and leaves the targetOffset
     * field unchanged.
     */
    public void reset() {
        targetTemp = 0;
        if (barClickListener != null) {
            barClickListener.onBarValueChanged(this, targetTemp);
        }
        invalidate();
    }

    /**
     * While locked, onTouchEvent ignores input and only re-reports the current target.
     */
    public void setLock(boolean lock) {
        locked = lock;
    }

    public interface TempBarClickListener {
        void onBarTapped(View view);

        void onBarValueChanged(View view, int value);
    }

    /**
     * Inverse of targetOffset(): converts a pixel distance above trackBottom to degrees, truncated
     * toward zero.
     */
    private int valueFromY(float y) {
        float valuePerPixel = (float) maxTemp / trackLength;
        return (int) (valuePerPixel * y);
    }

    /**
     * Only calls invalidate, which must run on the UI thread, so it suits posting to a Handler on
     * that thread for a later redraw.
     */
    public Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
}
