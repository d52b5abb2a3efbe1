/*
 * Draws a five-part direction pad over an optional background image and reports which part was
 * pressed: top, bottom, optional left and right wedges, and a centre button. The constructor
 * decodes every image at natural size. The first onDraw that runs with a width scales them all to
 * the view through layoutBitmaps, and drawing and touch handling then read the scaled sizes. A
 * touch-down stores a button code in pressedButton (1 top, 2 bottom, 3 left, 4 right, 5 centre, 0
 * none), and onDraw uses it to swap in the pressed image. The matching touch-up hands that code to
 * the SteerListener and clears it.
 */
package com.selnero.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;
import com.evbenor.toolsutil.ToolUtils;

public class SteerView extends View {
    /**
     * Normal and pressed images are kept in pairs. layoutBitmaps scales each pressed image to the
     * size computed from its normal partner, so the hit tests can measure either one.
     */
    private Bitmap topNormalBitmap, bottomNormalBitmap, leftNormalBitmap, rightNormalBitmap;
    private Bitmap centerBitmap;
    private Bitmap topPressedBitmap, bottomPressedBitmap, leftPressedBitmap, rightPressedBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap[] normalBitmaps;
    private Bitmap[] pressedBitmaps;

    private Paint paint;
    /**
     * Pixel gap used around the pad. The top image sits at three times this from the top edge, and
     * the side images sit this far from the left and right edges. The hit tests also shift their
     * origins by it.
     */
    private int buttonMargin = 10;
    /**
     * Zero until the first layout. Despite its name, sideButtonHeight holds the scaled height of
     * the bottom image; sideButtonHeightScaled is the height of the left and right images.
     */
    private float wheelWidth, wheelHeight, sideButtonHeight;
    private float leftButtonWidth, rightButtonWidth, sideButtonHeightScaled;
    private SteerListener steerListener;
    private int viewWidth, viewHeight;
    /**
     * Set only on touch-down and cleared only on touch-up; onDraw reads it to choose pressed
     * images.
     */
    private int pressedButton = 0;
    private boolean showSideButtons = true;

    /**
     * Reads hasSides (default true) and an optional srcNormal drawable from the LightButton
     * styleable. When the drawable is absent, backgroundBitmap stays null and onDraw skips the
     * background.
     */
    public SteerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LightButton);
        showSideButtons = ta.getBoolean(R.styleable.LightButton_hasSides, true);
        BitmapDrawable drawable = (BitmapDrawable) ta.getDrawable(R.styleable.LightButton_srcNormal);
        if (drawable == null) {
        } else {
            backgroundBitmap = drawable.getBitmap();
        }
        ta.recycle();
        topNormalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol01);
        bottomNormalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol02);
        leftNormalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol03);
        rightNormalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol04);
        centerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol05);
        topPressedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol01_white);
        bottomPressedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol02_white);
        leftPressedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol03_white);
        rightPressedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.machinecontrol04_white);
        normalBitmaps = new Bitmap[] { topNormalBitmap, bottomNormalBitmap, leftNormalBitmap, rightNormalBitmap };
        pressedBitmaps = new Bitmap[] { topPressedBitmap, bottomPressedBitmap, leftPressedBitmap, rightPressedBitmap };
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is re-read on every draw, and the hit tests in dispatchTouchEvent reuse these
        // values. A touch arriving before the first draw therefore sees zero width and height.
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Runs layoutBitmaps only while the widths are still zero. Images are sized once and are
        // not resized if the view later changes size.
        if (wheelWidth == 0 || wheelHeight == 0) {
            layoutBitmaps();
        }

        if (backgroundBitmap != null) {
            // The background is rescaled on every draw to two pixels wider than the top image,
            // keeping its aspect ratio, and then centred. For example, a 400x200 image with
            // wheelWidth 200 becomes 202x101.
            backgroundBitmap =
                    ToolUtils.scaleBitmap(backgroundBitmap, wheelWidth + 2, (wheelWidth + 2)
                            * backgroundBitmap.getHeight() / backgroundBitmap.getWidth());
            canvas.drawBitmap(backgroundBitmap, (viewWidth - backgroundBitmap.getWidth()) / 2,
                    (viewHeight - backgroundBitmap.getHeight()) / 2, paint);
        }
        // Top button: horizontally centred plus two pixels, with its top edge at buttonMargin*3
        // (30 px).
        if (pressedButton == 1) {
            canvas.drawBitmap(topPressedBitmap, (viewWidth - topPressedBitmap.getWidth()) / 2 + 2,
                    buttonMargin * 3, paint);
        } else {
            canvas.drawBitmap(topNormalBitmap, (viewWidth - topNormalBitmap.getWidth()) / 2 + 2,
                    buttonMargin * 3, paint);
        }
        // Bottom button: centred minus five pixels, with its bottom edge flush with the view's
        // bottom.
        if (pressedButton == 2) {
            canvas.drawBitmap(bottomPressedBitmap,
                    (viewWidth - bottomPressedBitmap.getWidth()) / 2 - 5, viewHeight
                            - bottomPressedBitmap.getHeight(), paint);
        } else {
            canvas.drawBitmap(bottomNormalBitmap, (viewWidth - bottomNormalBitmap.getWidth()) / 2 - 5,
                    viewHeight - bottomNormalBitmap.getHeight(), paint);
        }
        // Side buttons are drawn and hit-tested only when hasSides was true. The left one sits
        // buttonMargin from the left edge; the right one sits buttonMargin from the right edge and
        // seven pixels below centre.
        if (showSideButtons) {
            if (pressedButton == 3) {
                canvas.drawBitmap(leftPressedBitmap, buttonMargin, (viewHeight / 2)
                        - leftPressedBitmap.getHeight() / 2, paint);
            } else {
                canvas.drawBitmap(leftNormalBitmap, buttonMargin, (viewHeight / 2)
                        - leftNormalBitmap.getHeight() / 2, paint);
            }
            if (pressedButton == 4) {
                canvas.drawBitmap(rightPressedBitmap,
                        viewWidth - rightPressedBitmap.getWidth() - buttonMargin,
                        (viewHeight / 2) - rightPressedBitmap.getHeight() / 2 + 7, paint);
            } else {
                canvas.drawBitmap(rightNormalBitmap,
                        viewWidth - rightNormalBitmap.getWidth() - buttonMargin,
                        (viewHeight / 2) - rightNormalBitmap.getHeight() / 2 + 7, paint);
            }
        }
        // The centre image is drawn last so it covers any overlap with the wedges. This matches
        // dispatchTouchEvent, where the centre test runs last and wins.
        canvas.drawBitmap(centerBitmap, (viewWidth - centerBitmap.getWidth()) / 2,
                (viewHeight - centerBitmap.getHeight()) / 2, paint);
    }

    /**
     * Derives every image size from the view size and each image's own aspect ratio, then replaces
     * the fields with scaled copies. The top image is viewWidth/2.5 wide with sides or
     * viewWidth/1.8 without, so a 500-px view gives 200 or about 278 px, and the bottom image is
     * about 1.2 times that width. Side images follow the height (viewHeight/2.5 tall), and the
     * centre image is viewWidth/4.5 wide. Needs viewWidth and viewHeight set by onDraw first.
     */
    private void layoutBitmaps() {
        if (showSideButtons) {
            wheelWidth = viewWidth / 2.5f;
        } else {
            wheelWidth = viewWidth / 1.8f;
        }
        // These heights read the unscaled top and bottom images, so they must be computed before
        // those fields are replaced below.
        wheelHeight = wheelWidth * topNormalBitmap.getHeight() / topNormalBitmap.getWidth();
        sideButtonHeight = wheelWidth * 1.203125f * bottomNormalBitmap.getHeight() / bottomNormalBitmap.getWidth();
        topNormalBitmap = ToolUtils.scaleBitmap(topNormalBitmap, wheelWidth, wheelHeight);
        topPressedBitmap = ToolUtils.scaleBitmap(topPressedBitmap, wheelWidth, wheelHeight);
        bottomNormalBitmap = ToolUtils.scaleBitmap(bottomNormalBitmap, wheelWidth * 1.203125f, sideButtonHeight);
        bottomPressedBitmap = ToolUtils.scaleBitmap(bottomPressedBitmap, wheelWidth * 1.203125f,
                sideButtonHeight);
        sideButtonHeightScaled = viewHeight / 2.5f;
        // Side widths keep each side image's aspect at the fixed height. For example, viewHeight
        // 300 gives a height of 120, and a 50x100 source then gets a width of 60.
        leftButtonWidth = sideButtonHeightScaled * leftNormalBitmap.getWidth() /
                leftNormalBitmap.getHeight();
        rightButtonWidth = sideButtonHeightScaled * rightNormalBitmap.getWidth() /
                rightNormalBitmap.getHeight();
        leftNormalBitmap = ToolUtils.scaleBitmap(leftNormalBitmap, leftButtonWidth, sideButtonHeightScaled);
        leftPressedBitmap = ToolUtils.scaleBitmap(leftPressedBitmap, leftButtonWidth,
                sideButtonHeightScaled);
        rightNormalBitmap = ToolUtils.scaleBitmap(rightNormalBitmap, rightButtonWidth,
                sideButtonHeightScaled);
        rightPressedBitmap = ToolUtils.scaleBitmap(rightPressedBitmap, rightButtonWidth,
                sideButtonHeightScaled);
        // Both size arguments read the unscaled centre image before the field is replaced, so the
        // aspect ratio is kept.
        centerBitmap = ToolUtils.scaleBitmap(centerBitmap, viewWidth / 4.5f, viewWidth / 4.5f
                * centerBitmap.getHeight() / centerBitmap.getWidth());

    }

    /**
     * Handles touches directly and always returns true, consuming every event. Because super is
     * not called, onTouchEvent and any OnTouchListener are never reached. Each candidate button is
     * checked against a rectangle around its drawn position, then by hitTest against its wedge
     * shape; a later match overwrites an earlier one. Actions other than down and up leave
     * pressedButton unchanged, and every event triggers a redraw.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();
                // Horizontal band shared by the top and bottom buttons, taken from the top image
                // width with a five-pixel margin on the left and two on the right.
                if (x > viewWidth / 2 - topPressedBitmap.getWidth() / 2 - 5
                        && x < viewWidth / 2 + topPressedBitmap.getWidth() / 2 + 2) {
                    // The top button's vertical band runs from its drawn top (30 px) to that plus
                    // wheelHeight. The bottom button's band is its image height above the view's
                    // bottom edge.
                    if (y > buttonMargin * 3 && y < buttonMargin * 3 + wheelHeight) {
                        if (hitTest(topPressedBitmap, 1, x, y)) {
                            pressedButton = 1;
                        }
                    } else if (y > viewHeight - bottomPressedBitmap.getHeight() && y < viewHeight) {
                        if (hitTest(bottomPressedBitmap, 2, x, y)) {
                            pressedButton = 2;
                        }
                    }
                }
                // 判断是否按下中间按钮
                if (x > (viewWidth - centerBitmap.getWidth()) / 2 &&
                        y > (viewHeight - centerBitmap.getHeight()) / 2 &&
                        x < (viewWidth + centerBitmap.getWidth()) / 2 &&
                        y < (viewHeight + centerBitmap.getHeight()) / 2) {
                    pressedButton = 5;
                }
                // Left and right share one vertical band, taken from the left image height around
                // the view's vertical centre; the right test uses the right image width.
                if (showSideButtons) {
                    if (y > ((viewHeight / 2) - leftPressedBitmap.getHeight() / 2)
                            && y < ((viewHeight / 2) + leftPressedBitmap.getHeight() / 2)) {
                        if (x > buttonMargin && x < leftPressedBitmap.getWidth() + buttonMargin) {
                            if (hitTest(leftPressedBitmap, 3, x, y)) {
                                pressedButton = 3;
                            }
                        } else if (x > viewWidth - rightNormalBitmap.getWidth() - buttonMargin
                                && x < viewWidth - buttonMargin) {
                            if (hitTest(rightPressedBitmap, 4, x, y)) {
                                pressedButton = 4;
                            }
                        }
                    }
                }
                // 判断是否按下中间按钮
                if (x > (viewWidth - centerBitmap.getWidth()) / 2 &&
                        y > (viewHeight - centerBitmap.getHeight()) / 2 &&
                        x < (viewWidth + centerBitmap.getWidth()) / 2 &&
                        y < (viewHeight + centerBitmap.getHeight()) / 2) {
                    // Repeating the centre test after the side tests makes the centre win over any
                    // wedge whose hit area reaches into it.
                    pressedButton = 5;
                }
            }
            break;
            // The listener receives the stored code even when it is 0, which happens when the
            // touch-down hit no button.
            case MotionEvent.ACTION_UP:
                if (steerListener != null) {
                    steerListener.onSteer(pressedButton, this);
                }
                pressedButton = 0;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Pass null to stop notifications; dispatchTouchEvent checks for null before calling.
     */
    public void setOnSteerListener(SteerListener listener) {
        this.steerListener = listener;
    }

    /**
     * Tests whether a point already inside a button's band lies inside that button's wedge. Each
     * wedge is modelled as an isosceles triangle filling the image: types 1 and 2 use the image
     * width as base, types 3 and 4 the image height. vertical is how far the triangle reaches from
     * its base at the touch's distance from the nearer end of the base. offset is the touch's
     * distance from the base, and the point hits when 0 <= offset <= vertical. Any other type
     * returns false.
     */
    private boolean hitTest(Bitmap bitmap, int type, float x, float y) {
        boolean isTouch = false;
        float width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (type == 1) {
            // beta is the base angle of a triangle with base width and apex height height, so
            // vertical works out to parallel*height/(width/2). Example: width 100 and height 50
            // give beta 45 degrees, and a touch 20 px from the left end may lie up to 20 px from
            // the base.
            double beta = Math.acos((width / 2)
                    / Math.sqrt(Math.pow((width / 2), 2) + Math.pow((height), 2)));
            // parallel measures from the left edge of an image centred in the view; it does not
            // include the two-pixel shift used when drawing.
            double parallel = x - (viewWidth / 2 - width / 2);
            double vertical = 0;
            double offset = 0;
            // Past the midpoint the distance is taken from the right end, so the reach peaks at
            // height in the middle and falls to zero at both corners.
            if (parallel <= width / 2) {
                vertical = Math.sqrt(Math.pow(parallel / Math.cos(beta), 2) - Math.pow(parallel, 2));
                // offset counts upward from the top image's bottom edge (drawn top 30 plus
                // height). This puts the triangle's base along the bottom and its apex at the top
                // centre.
                offset = (height - (y - (buttonMargin * 3)));
            } else {
                vertical = Math.sqrt(Math.pow((width - parallel) / Math.cos(beta), 2)
                        - Math.pow((width - parallel), 2));
                offset = (height - (y - (buttonMargin * 3)));
            }
            if (offset <= (vertical) && offset >= 0) {
                isTouch = true;
            }
        } else if (type == 2) {
            double beta = Math.acos((width / 2)
                    / Math.sqrt(Math.pow((width / 2), 2) + Math.pow((height), 2)));
            double parallel = x - (viewWidth / 2 - width / 2);
            double vertical = 0;
            double offset = 0;
            if (parallel <= width / 2) {
                vertical = Math.sqrt(Math.pow(parallel / Math.cos(beta), 2) - Math.pow(parallel, 2));
                // For the bottom button, offset counts downward from buttonMargin below the
                // image's top edge. This puts the base near the top and the apex at the bottom
                // centre.
                offset = (y - (getHeight() - bitmap.getHeight()) - buttonMargin);
            } else {
                vertical = Math.sqrt(Math.pow((width - parallel) / Math.cos(beta), 2)
                        - Math.pow((width - parallel), 2));
                offset = (y - (getHeight() - bitmap.getHeight()) - buttonMargin);
            }
            if (offset <= (vertical) && offset >= 0) {
                isTouch = true;
            }
        } else if (type == 3) {
            // For side buttons the base is vertical, and the reach is parallel*width/(height/2).
            // parallel is measured down from the image's top, taking the image as vertically
            // centred; height/2 here is integer division.
            double hypotenuse = Math.sqrt(Math.pow(width, 2) + Math.pow((height / 2), 2));
            double beta = Math.acos((height / 2) / hypotenuse);
            double parallel = y - (getHeight() / 2 - bitmap.getHeight() / 2);
            double vertical = 0;
            double offset = 0;
            if (parallel <= height / 2) {
                vertical = Math.sqrt(Math.pow(parallel / Math.cos(beta), 2) - Math.pow(parallel, 2));
                // offset counts leftward from a line three quarters of the way across the left
                // image (x = 0.75*width + buttonMargin), so the apex points left.
                offset = (width - x - (width * 0.25) + buttonMargin);
            } else {
                vertical = Math.sqrt(Math.pow((height - parallel) / Math.cos(beta), 2)
                        - Math.pow((height - parallel), 2));
                offset = (width - x - (width * 0.25) + buttonMargin);
            }
            if (offset <= (vertical) && offset >= 0) {
                isTouch = true;
            }
        } else if (type == 4) {
            double hypotenuse = Math.sqrt(Math.pow(width, 2) + Math.pow((height / 2), 2));
            double beta = Math.acos((height / 2) / hypotenuse);
            double parallel = y - (getHeight() / 2 - bitmap.getHeight() / 2);
            double vertical = 0;
            double offset = 0;
            if (parallel <= height / 2) {
                vertical = Math.sqrt(Math.pow(parallel / Math.cos(beta), 2) - Math.pow(parallel, 2));
                // offset counts rightward from viewWidth minus the right image width plus
                // buttonMargin. That point lies 2*buttonMargin right of where the image is drawn,
                // and the apex points right.
                offset = (x - (viewWidth - rightNormalBitmap.getWidth()) - buttonMargin);
            } else {
                vertical = Math.sqrt(Math.pow((height - parallel) / Math.cos(beta), 2)
                        - Math.pow((height - parallel), 2));
                offset = (x - (viewWidth - rightNormalBitmap.getWidth()) - buttonMargin);
            }
            if (offset <= (vertical) && offset >= 0) {
                isTouch = true;
            }
        }
        return isTouch;
    }

    /**
     * onSteer receives the same codes as pressedButton, including 0, together with the touched
     * view.
     */
    public interface SteerListener {
        void onSteer(int index, View view);
    }
}
