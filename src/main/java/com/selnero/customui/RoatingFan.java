/*
 * Draws a gauge whose pointer eases from its current angle toward the angle set by setSpeed. Each
 * draw decodes both images, scales them to the view, draws the dial and then the pointer rotated
 * to angle. While angle differs from targetAngle, onDraw posts updateTask, which moves angle by a
 * step from nextStep and invalidates, so draws and steps alternate until the two meet. startAngle
 * marks where the current move began and shapes the step sizes.
 */
package com.selnero.customui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.example.protest.R;

@SuppressLint("DrawAllocation")
public class RoatingFan extends View{
	private Paint paint;
	private Bitmap fanBitmap; // The fan background, remains static
	private Bitmap pointerBitmap; // The fan pointer, acts as a progress bar, gradually rotating
	private float angle; // Angle between the pointer and the 0° line
	private int viewWidth;
	private int viewHeight; 
	/**
	 * Used directly as the target angle in degrees.
	 */
	private int speed = 0; // Current speed
	private int defaultSpeed = 106;
	private float targetAngle; // Target angle to rotate to
	private float startAngle; // Starting angle
	private int frameCount; // Number of animation steps taken towards the current target
	
	public RoatingFan(Context context, AttributeSet attrs) {
		super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_pointerh);
		fanBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_fannopointh);
		viewWidth = getWidth();
		viewHeight = getHeight();

		fanBitmap = scaleToView(fanBitmap);
		pointerBitmap = scaleToView(pointerBitmap);
		
		canvas.drawBitmap(fanBitmap, 0, 0, paint);
		
		// When the pointer is at rest, its position becomes the start of the next move before the
		// new target is read.
		if(targetAngle==angle) startAngle = targetAngle;
		targetAngle = speed;
		
		canvas.drawBitmap(rotateBitmapAngle(pointerBitmap, angle), 0, 0, paint);
		
		if(targetAngle!=angle) handler.postDelayed(updateTask, 0);
		else frameCount = 0;
	}

	public void setSpeed(int speed){
		this.speed = speed;
		invalidate();
	}
	
	public Bitmap scaleToView(Bitmap source) {
		Matrix matrix = new Matrix();
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		matrix.postScale((float) viewWidth / sourceWidth, (float) viewHeight / sourceHeight);
		return Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);
	}
	
    private Bitmap rotateBitmapAngle(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		matrix.postRotate(angle, 0.5f, 0.5f);
		Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);
	        
		int rotatedWidth = rotatedBitmap.getWidth();
		int rotatedHeight = rotatedBitmap.getHeight();
	        
		int left = (rotatedWidth - sourceWidth) / 2;
		int top = (rotatedHeight - sourceHeight) / 2;
	        
		return Bitmap.createBitmap(rotatedBitmap, left, top, sourceWidth, sourceHeight);
	}
	    
	private Handler handler = new Handler();
	Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			float step = nextStep(10f);
			frameCount++;
			Log.e("速度msp","msp："+step);
			if(targetAngle>angle){
				angle +=step;
				// Snaps to the target within 1 degree, which ends the loop because onDraw then
				// stops posting.
				if(targetAngle-angle<=1) {
					angle = targetAngle;
					startAngle = targetAngle;
				}
			}else if(targetAngle<angle){
				angle -=step;
				if(angle-targetAngle<=1) {
					angle = targetAngle;
					startAngle = targetAngle;
				}
			} 
			invalidate();
		}
	};
	
	/**
	 * Gives a parabolic step over the distance already travelled, zero at the start and at the
	 * full range D and peaking at D/2. Here b works out to 4·maxSpeed/D and a to −b/D, so the peak
	 * step equals maxSpeed; D = 100 gives b 0.4, a −0.004 and a 10-degree step halfway.
	 */
	private float nextStep(float maxSpeed){
		float totalAngleRange = Math.abs(targetAngle - startAngle);
		float halfDistance = totalAngleRange / 2;
		float quadratic_b = maxSpeed * totalAngleRange / (halfDistance * totalAngleRange - halfDistance * halfDistance);
		float quadratic_a = -(totalAngleRange * quadratic_b / (totalAngleRange * totalAngleRange));
		return quadraticStep(quadratic_a,quadratic_b);
	}
	
	private float quadraticStep(float quadratic_a,float quadratic_b){
		float x;
		// At the start x is taken as 1 instead of 0, because a zero distance would give a zero
		// step and the pointer would never leave startAngle; D = 100 gives a first step of about
		// 0.4.
		if(this.angle==startAngle) {
			x = 1;
		}else{
			x = Math.abs(this.angle - startAngle);
		}
		 
		return quadratic_a * x * x + quadratic_b * x;
	}
}
