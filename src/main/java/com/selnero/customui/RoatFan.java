/*
 * Animates a fan by drawing a static wind image and then the fan image rotated by the current
 * angle on top of it. Both bitmaps are scaled to a square the width of the view on the first draw.
 * Unless isPaused is set, each draw posts rotateTask 500 ms later; the task advances the angle by
 * 10 degrees and invalidates, which causes the next draw, so the loop keeps itself going.
 */
package com.selnero.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.example.protest.R;
import com.evbenor.toolsutil.ToolUtils;

public class RoatFan extends View{
	private Paint paint;
	private Bitmap windBitmap;
	private Bitmap fanBitmap;
	private Bitmap rotatedBitmap;
	private boolean isPaused = false;
	private float scaledSize;
	private int viewWidth;
	private int viewHeight;
	private int angle;
	
	
	public RoatFan(Context context, AttributeSet attrs) {
		super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        fanBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fanroat);
        windBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wind);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		// scaledSize starts at 0 and is set here, so scaling happens once and later draws reuse
		// the scaled bitmaps.
		if(scaledSize==0){
			scaledSize = viewWidth;
			fanBitmap = ToolUtils.scaleBitmap(fanBitmap, viewWidth, viewWidth);
			windBitmap = ToolUtils.scaleBitmap(windBitmap, viewWidth, viewWidth);
		}
		
		canvas.drawBitmap(windBitmap, 0, 0, paint);
		rotatedBitmap = rotateBitmapBy(fanBitmap, angle);
		canvas.drawBitmap(rotatedBitmap, 0, 0, paint);
		
		if(!isPaused) handler.postDelayed(rotateTask, 500);
	}
	
	private Bitmap rotateBitmapBy(Bitmap source, int degrees) {
		Matrix matrix = new Matrix();
        // the fan bitmap is scaled to a square, so the width serves for both sides
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getWidth();
        // Rotates about the point (0.5, 0.5); createBitmap then returns a bitmap large enough to
        // hold the rotated bounds, so the centre is cropped back to the original size below.
        matrix.postRotate(degrees, 0.5f, 0.5f);
        
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);
        int rotatedWidth = rotatedBitmap.getWidth();
        int rotatedHeight = rotatedBitmap.getWidth();
        
        int left = (rotatedWidth - sourceWidth) / 2;
        // A 100-pixel square rotated 45 degrees grows to about 141 pixels, giving left and top of
        // 20, which trims equal margins from each side.
        int top = (rotatedHeight - sourceHeight) / 2;
        
        return Bitmap.createBitmap(rotatedBitmap, left, top, sourceWidth, sourceHeight);
	}
	
    private Handler handler = new Handler();

    Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Wraps at 360, so the angle cycles 0, 10 … 350, 0: a full turn every 36 ticks, about
            // 18 seconds at 500 ms each.
            angle = (angle + 10) % 360;
            invalidate();
        }
    };
}
