/*
 * Draws a bordered button whose label is num followed by text, with either one icon or an upper
 * and lower icon pair at the right edge. Attributes from the LightButton styleable supply the
 * label, border tint and icons, and supplying srcSelected switches to the paired layout. With both
 * icons present, dispatchTouchEvent sets pressedState from the half that was pressed, which
 * changes how the icon column is filled, and reports a tap to the OnSelectedListener. If either
 * icon is missing, touches go to the default View handling.
 */
package com.selnero.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.ToolUtils;

public class SelectedButton extends View{

	private Paint borderPaint;
	private Paint textPaint;
	private OnSelectedListener listener; 
	private String num;
	private String text;
	private RectF bounds;
	private RectF touchArea;
	private RectF buttonArea;
	private boolean hasSecondaryImage;
	private boolean hasPrimaryImage;
	private Bitmap primaryIcon;
	private Bitmap secondaryIcon;
	private float downX;
	private float upX;
	private float downY;
	private float upY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * 0 means idle, 110 a press on the upper half of the icon column, 111 the lower half, and 112
	 * a press outside it; this value is what the listener receives.
	 */
	private int pressedState;

	public SelectedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		num = "1";
		text = "";
		hasSecondaryImage = false;
		hasPrimaryImage = false;

		pressedState = 0;
		primaryIcon = BitmapFactory.decodeResource(getResources(), R.drawable.machinecontrol13);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LightButton);
		text = ta.getString(R.styleable.LightButton_label);
		int chooseborder = getResources().getColor(R.color.chooseborder);
		int borderColor = ta.getColor(R.styleable.LightButton_tintBorder, chooseborder);
		
		BitmapDrawable primaryDrawable = (BitmapDrawable) ta.getDrawable(R.styleable.LightButton_srcNormal);
		if(primaryDrawable!=null){
			primaryIcon = primaryDrawable.getBitmap();
			hasPrimaryImage = true;
		}
		
		BitmapDrawable secondaryDrawable = (BitmapDrawable) ta.getDrawable(R.styleable.LightButton_srcSelected);
		if(secondaryDrawable!=null){
			secondaryIcon = secondaryDrawable.getBitmap();
			hasSecondaryImage = true;
			// The paired layout takes over whenever srcSelected is set, so hasPrimaryImage is
			// cleared even if srcNormal was also given.
			hasPrimaryImage = false;
		}
		ta.recycle();
		
		borderPaint = new Paint();
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setTextSize(15f);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		bounds = new RectF();
		bounds.left = 5;
		bounds.right = viewWidth - 5;
		bounds.top = 5;
		bounds.bottom = viewHeight - 5;
		canvas.drawRoundRect(bounds, 5, 5, borderPaint);
		
		if(!hasSecondaryImage){
			// A supplied single icon fills the right edge, 0.65 of the view height wide and the
			// inner height tall; the default icon is a square a third of the view height, centred
			// vertically and 10 pixels in from the right edge.
			if(hasPrimaryImage){
				primaryIcon = ToolUtils.scaleBitmap(primaryIcon, viewHeight * 0.65f,
						bounds.bottom - bounds.top);
				canvas.drawBitmap(primaryIcon, bounds.right - viewHeight * 0.65f, 5, borderPaint);
			}else{
				primaryIcon = ToolUtils.scaleBitmap(primaryIcon, viewHeight / 3, viewHeight / 3);
				canvas.drawBitmap(primaryIcon, bounds.right - 10 - viewHeight / 3, 
						viewHeight / 2 - viewHeight / 6, borderPaint);
			}
		}else{

			// Both icons become (height − 10)/2.5 wide and keep their aspect ratio: in a
			// 60-pixel-high view that is 20 pixels, so a 40x30 source becomes 20x15.
			primaryIcon = ToolUtils.scaleBitmap(primaryIcon, (viewHeight - 10) / 2.5f,
					(viewHeight - 10) / 2.5f * primaryIcon.getHeight() / primaryIcon.getWidth());
			secondaryIcon = ToolUtils.scaleBitmap(secondaryIcon, (viewHeight - 10) / 2.5f,
					(viewHeight - 10) / 2.5f * secondaryIcon.getHeight() / secondaryIcon.getWidth());
			// dispatchTouchEvent reads touchArea, so before the first draw in paired mode every
			// press counts as 112.
			touchArea = new RectF();
			touchArea.left = bounds.right - 20 - viewHeight / 3;
			touchArea.top = bounds.top;
			touchArea.right = bounds.right;
			touchArea.bottom = bounds.bottom;
			
			buttonArea = new RectF();
			buttonArea.left = bounds.right - 20 - viewHeight / 3;
			buttonArea.top = bounds.top;
			buttonArea.right = bounds.right;
			buttonArea.bottom = bounds.bottom;
			
			// When idle, the whole icon column is filled; 110 fills only the part below the split
			// 3 pixels under the middle, 111 only the part above it, and 112 fills nothing.
			if(pressedState==0) canvas.drawRoundRect(buttonArea, 5, 5, textPaint);
			if(pressedState==110){
				buttonArea.top = viewHeight / 2 + 3;
				canvas.drawRoundRect(buttonArea, 5, 5, textPaint);
			}
			if(pressedState==111){
				buttonArea.bottom = viewHeight / 2 + 3;
				canvas.drawRoundRect(buttonArea, 5, 5, textPaint);
			}
			
			canvas.drawBitmap(primaryIcon, bounds.right - 8 - (viewHeight - 10) / 2.5f,
					viewHeight / 2 - primaryIcon.getHeight() - 3, borderPaint);
			canvas.drawBitmap(secondaryIcon, bounds.right - 8 - (viewHeight - 10) / 2.5f,
					viewHeight / 2 + 6, borderPaint);
		}
		
		if(text==null) text = "";
		String label = num + text;
		Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
		// Adds the full ascent and descent; the baseline is half of this below the middle, less 5.
		int textHeight = Math.abs(fm.bottom) + Math.abs(fm.top);
		canvas.drawText(label, bounds.left + 10, viewHeight / 2 - 5 + textHeight / 2 , textPaint);
	}
	
	 @Override  
	 public boolean dispatchTouchEvent(MotionEvent event) {
		if (primaryIcon != null && secondaryIcon != null) {
			// While printing, only releases are reported, with no tap-distance check and with
			// pressedState left at whatever it last held.
			if (AppConfig.getInstance().printing) {
			   if (listener != null && event.getAction() == MotionEvent.ACTION_UP) listener.onSelected(pressedState);
	        }else{
	        	switch (event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
	        		downX = event.getX();
	        		downY = event.getY();
	        		// Presses up to 10 pixels left of the icon column also count; a press exactly
	        		// on the split line sets neither state and keeps the previous one.
	        		if(touchArea!=null && downX >= (touchArea.left - 10) && downX<=touchArea.right && downY>=bounds.top){
	        			if(downY>viewHeight / 2+3) pressedState = 111;
	        			if(downY<viewHeight / 2+3) pressedState = 110;
		        	}else{
		        		pressedState = 112;
		        	}
	        		break;
	        	case MotionEvent.ACTION_UP:
	        		upX = event.getX();
	        		upY = event.getY();
	        		
	        		// A release within 8 pixels of the press in both directions counts as a tap;
	        		// either way the state returns to idle.
	        		if (Math.abs(downX - upX) <= 8 && Math.abs(downY - upY) <= 8 ) {
	        			if (listener != null) listener.onSelected(pressedState);
		    		}
	        		pressedState = 0;
	        		break;
	        	}
	        }
			invalidate();
			return true;
		}else{
			return super.dispatchTouchEvent(event); 
		}  
	}
	 
	public void setOnSelectedListener(OnSelectedListener l) {
		this.listener = l;
	}
	
	public interface OnSelectedListener {
		public void onSelected(int pressedState);
	}

	public void setNum(String num) {  
		this.num = num;
        invalidate();
	}
	
    public String getNum() {  
        return num;
    }
    
}
