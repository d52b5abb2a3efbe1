/*
 * A TextView that, when it has a left compound drawable, shifts its whole content right before the
 * normal drawing.
 */
package com.selnero.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawableTextView extends TextView{
    public DrawableTextView(Context context, AttributeSet attrs,int defStyle) {
	   super(context, attrs,defStyle);
    }
    public DrawableTextView(Context context, AttributeSet attrs) {
	   super(context, attrs);
   }
    public DrawableTextView(Context context) {
	   super(context);
   }
    @Override
    protected void onDraw(Canvas canvas) {
	    Drawable[] drawables=this.getCompoundDrawables();
	    // Index 0 of the compound drawables array is the left drawable.
	    if(drawables!=null){
	       Drawable drawableLeft=drawables[0];
	       if(drawableLeft!=null){
		      float textWidth=this.getPaint().measureText(
		      getText().toString());
		      int drawablePadding=this.getCompoundDrawablePadding();
		      int drawableWidth=0;
		      drawableWidth=drawableLeft.getIntrinsicWidth();
		      float bodyWidth=textWidth+drawableWidth+drawablePadding;
		      // The shift is a sixth of the free width: a 300 pixel view with 120 pixels of text,
		      // a 40 pixel icon and 20 of padding shifts by 20.
		      canvas.translate((this.getWidth()-bodyWidth)/6, 0);
	       }
	    }  
      super.onDraw(canvas);
   }
}
