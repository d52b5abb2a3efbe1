/*
 * Draws a ring: a stroked circle centred in the view, in the ring colour, with a radius of half
 * the width minus 5. The constructor also prepares a second stroke paint whose colour is read from
 * index 0 of the LightButton styleable, falling back to the extrudergreen colour.
 */
package com.selnero.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.example.protest.R;

public class RoundShow extends View{
	private Paint ringPaint;
	private Paint arcPaint;
    private int viewWidth;
	private int viewHeight;
	private int arcColor;
	
	public RoundShow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int ringColor = getResources().getColor(R.color.roundgrave);
		int extrudergreen = getResources().getColor(R.color.extrudergreen);
		
		ringPaint = new Paint();
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3);
		ringPaint.setColor(ringColor);
		ringPaint.setAntiAlias(true); 
		
        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3);
        arcPaint.setAntiAlias(true);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LightButton);
        arcColor = ta.getInt(0, extrudergreen);
        arcPaint.setColor(arcColor);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth  = getWidth();
		viewHeight = getHeight();
		
		// The radius follows only the width, so in a non-square view the ring keeps the width's
		// size; the 5-pixel inset keeps the 3-pixel stroke inside the edges.
		canvas.drawCircle( viewWidth / 2, viewHeight / 2, viewWidth / 2 - 5, ringPaint);
	}
	
}
