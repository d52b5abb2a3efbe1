/*
 * Draws a line chart of up to three integer series on a fixed 0 to 250 scale, with a coloured
 * legend box for each series. The constructor builds one Paint per colour. onDraw works out the
 * whole layout again from the current view size on every pass: it draws the axes, the labelled
 * grid lines and the legend, then plots each series at one point per pixel. setData swaps in new
 * lists and asks for a redraw. Whether the second and bed series appear, along with their legend
 * entries, is read from the AppConfig system configuration at draw time.
 */
package com.selnero.customui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class ChartsView extends View{
	private Paint greenPaint;
	private Paint axisPaint;
	private Paint textPaint;
	private Paint gridPaint;
	private Paint orangePaint;
	private Paint yellowPaint;
	private Rect textBounds=new Rect();
	private int chartRight;
	private int chartBottom;
	private float gridSpacing;
	/**
	 * Widest label on the value axis; its measured width decides where the vertical axis goes, so
	 * that every label fits to its left.
	 */
	private String maxLabel="250";
	private float valueLabelX;
	private float axisX;
	private float legendSize;//表示图例
	private float legendBoxWidth;//图例宽度
	private RectF legendRect;
	private int visibleCount;
	private float pixelsPerUnit;
	/**
	 * setData can replace these lists with null; onDraw checks for null before plotting.
	 */
	private List<Integer>primaryData=new ArrayList<Integer>();
	private List<Integer>secondaryData=new ArrayList<Integer>();
	private List<Integer>bedData=new ArrayList<Integer>();
	/**
	 * Grid values drawn from the bottom up, one gridSpacing apart; they match the plotting scale
	 * of 50 units per gridSpacing.
	 */
	private int gridValues[]={0,50,100,150,200,250};
	public ChartsView(Context context,AttributeSet attrs) {
		super(context,attrs);
		int orange=getResources().getColor(R.color.bedorange);
		int green=getResources().getColor(R.color.extrudegreen);
		int darkgreen=getResources().getColor(R.color.chartgreen);
		int graylineColor=getResources().getColor(R.color.lineblack);
		int yellow=getResources().getColor(R.color.extrudeyellow);
		yellowPaint=new Paint();
		yellowPaint.setColor(yellow);
		yellowPaint.setAntiAlias(true);
		// The series paints use width 2, while the axis and grid paints keep the default hairline
		// width.
		yellowPaint.setStrokeWidth(2);
		orangePaint=new Paint();
		orangePaint.setColor(orange);
		orangePaint.setAntiAlias(true);
		orangePaint.setStrokeWidth(2);
		greenPaint=new Paint();
		greenPaint.setColor(green);
		greenPaint.setAntiAlias(true);
		greenPaint.setStrokeWidth(2);
		axisPaint=new Paint();
		axisPaint.setColor(darkgreen);
		axisPaint.setAntiAlias(true);
		textPaint=new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(18);
		textPaint.setAntiAlias(true);
		gridPaint=new Paint();
		gridPaint.setColor(graylineColor);
		gridPaint.setAntiAlias(true);
	}
	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		chartRight=getWidth()-5;
		chartBottom=getHeight()-10;
		textBounds=new Rect();
		gridSpacing=chartBottom/6;
		textPaint.getTextBounds(maxLabel,0, maxLabel.length(), textBounds);
		valueLabelX=chartRight-textBounds.width()-5;
		// The axis sits 10 pixels right of the width of "250", which leaves room for the value
		// labels drawn to its left.
		axisX=textBounds.width()+10;
		canvas.drawLine(axisX, 5, axisX,chartBottom, axisPaint);
		canvas.drawLine(axisX,chartBottom,chartRight, chartBottom,axisPaint);
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();  
		// top is negative and bottom positive, so their sum is usually negative, and subtracting
		// half of it below moves each label down to centre it on its grid line; top -19 and bottom
		// 5 give -14, lowering the text by 7.
		int baseline = fontMetrics.bottom + fontMetrics.top;
		// legendRect first serves as a y cursor for the grid lines, starting at the x axis and
		// moving up gridSpacing each pass; it is then reused for the legend boxes.
		legendRect=new RectF();
		legendRect.top=chartBottom;
		for(int value:gridValues){
			String valueLabel=value+"";
			textPaint.getTextBounds(valueLabel,0, valueLabel.length(), textBounds);
			canvas.drawText(valueLabel,axisX-textBounds.width()-5,legendRect.top-baseline/2,textPaint);
			canvas.drawLine(axisX+1, legendRect.top, chartRight,legendRect.top,gridPaint);
			legendRect.top=legendRect.top-gridSpacing;
		}
		// Each legend box is 8% of the plot height tall and twice that wide; later entries stack
		// below the previous one with a gap of a third of the box height.
		legendSize=chartBottom*0.08f;
		legendBoxWidth=legendSize*2;
		legendRect.top=legendSize;
		legendRect.bottom=legendSize*2;
		legendRect.left=axisX+5;
		legendRect.right=legendRect.left+legendBoxWidth;
		canvas.drawRoundRect(legendRect,2,2,greenPaint);
		// Adding 1 to a String appends the digit, giving the tool name followed by 1.
		canvas.drawText(getResources().getString(R.string.toolname)+1, 
				legendRect.left+legendBoxWidth+5,legendRect.bottom, textPaint);
		if(AppConfig.getInstance().sysConfig!=null){
			if(AppConfig.getInstance().sysConfig.getPrinthead()>1){
				legendRect.top=legendRect.bottom+legendSize/3;
				legendRect.bottom=legendRect.top+legendSize;
				canvas.drawRoundRect(legendRect,2,2,yellowPaint);
				canvas.drawText(getResources().getString(R.string.toolname)+2, legendRect.left+legendBoxWidth+5,
						legendRect.bottom, textPaint); 
			}	
	    }
		if(AppConfig.getInstance().sysConfig!=null&&AppConfig.getInstance().sysConfig.isHasbed()){
			legendRect.top=legendRect.bottom+legendSize/3;
			legendRect.bottom=legendRect.top+legendSize;
			canvas.drawRoundRect(legendRect,2,2,orangePaint);
			canvas.drawText(getResources().getString(R.string.mcheatbed), 
					legendRect.left+legendBoxWidth+5,legendRect.bottom, textPaint);
		}
		// One data point is plotted per horizontal pixel, so the number of visible points equals
		// the pixel width between the axis and the right edge.
		visibleCount=(int)(chartRight-axisX);
		// 50 data units span one gridSpacing; with gridSpacing 50 that is 1 pixel per unit, so a
		// value of 200 rises 200 pixels and meets the 200 grid line.
		pixelsPerUnit=gridSpacing/50;
		// A segment needs at least two points.
		if(primaryData!=null&&primaryData.size()>1){
			// When there are more points than pixels, only the newest visibleCount points are
			// drawn, shifted so the first one shown lands on the axis.
			if(primaryData.size()>visibleCount){
				for(int i=primaryData.size()-visibleCount;i<primaryData.size()-1;i++){
					if(i<primaryData.size()-1){
						try{
							// With 500 points and visibleCount 400, i starts at 100, giving startX
							// = axisX; the last segment, i = 498, ends at axisX + 399.
							float startX=i-(primaryData.size()-visibleCount)+axisX;
							float startHeight=pixelsPerUnit*primaryData.get(i);
							float endX=i-(primaryData.size()-visibleCount)+1+axisX;
							float endHeight=pixelsPerUnit*primaryData.get(i+1);
							// Negative values are clamped to the x axis, so no line dips below it.
							if(startHeight<0) startHeight=0;
							if(endHeight<0) endHeight=0;
							canvas.drawLine(startX, chartBottom-startHeight, endX,chartBottom-endHeight, greenPaint);
						}catch(NullPointerException e){
							Log.e("null point", "null point");
						}
						catch(IndexOutOfBoundsException e1){
							Log.e("IndexOutOfBounds", "IndexOutOfBoundsException");
						}
					}
				}
			}else{
				// A series that fits is drawn from the left, starting 2 pixels right of the axis.
				for(int i=0;i<primaryData.size()-1;i++){
					try{
						if(primaryData.size()>i){
							// Segments that touch a null entry are skipped here instead of
							// failing.
							if(primaryData.get(i)!=null&&primaryData.get(i+1)!=null){
								float startX=i+(axisX+2);
								float startHeight=pixelsPerUnit*primaryData.get(i);
								float endX=i+1+(axisX+2);
								float endHeight=pixelsPerUnit*primaryData.get(i+1);
								if(startHeight<0) startHeight=0;
								if(endHeight<0) endHeight=0;
								canvas.drawLine(startX, chartBottom-startHeight, endX,chartBottom-endHeight, greenPaint);
							}
						}
					}catch(NullPointerException e){
						Log.e("null point", "null point");
					}catch(IndexOutOfBoundsException e1){
						Log.e("IndexOutOfBounds", "inout"+primaryData.size()+"~!@#$"+i);
					}
				}
			}
		}
		// The second series is plotted only when the configuration reports more than one print
		// head, matching its legend entry; it uses the same windowing and clamping as the first
		// series.
		if(AppConfig.getInstance().sysConfig!=null&&AppConfig.getInstance().sysConfig.getPrinthead()>1&&secondaryData!=null&&secondaryData.size()>1){
			if(secondaryData.size()>visibleCount){
				for(int i=secondaryData.size()-visibleCount;i<secondaryData.size()-1;i++){
					if(i<secondaryData.size()-1){
						try{
							float startX=i-(secondaryData.size()-visibleCount)+axisX;
							float startHeight=pixelsPerUnit*secondaryData.get(i);
							float endX=i-(secondaryData.size()-visibleCount)+1+axisX;
							float endHeight=pixelsPerUnit*secondaryData.get(i+1);
							if(startHeight<0) startHeight=0;
							if(endHeight<0) endHeight=0;
							canvas.drawLine(startX, chartBottom-startHeight, endX,chartBottom-endHeight, yellowPaint);
						}catch(NullPointerException e){
							Log.e("null point", "null point");
						}
						catch(IndexOutOfBoundsException e1){
							Log.e("IndexOutOfBounds", "IndexOutOfBoundsException");
						}
					}
				}
			}else{
				for(int i=0;i<secondaryData.size()-1;i++){
					try{
						if(secondaryData.size()>i){
							if(secondaryData.get(i)!=null&&secondaryData.get(i+1)!=null){
								float startX=i+(axisX+2);
								float startHeight=pixelsPerUnit*secondaryData.get(i);
								float endX=i+1+(axisX+2);
								float endHeight=pixelsPerUnit*secondaryData.get(i+1);
								if(startHeight<0) startHeight=0;
								if(endHeight<0) endHeight=0;
								canvas.drawLine(startX, chartBottom-startHeight, endX,chartBottom-endHeight, yellowPaint);
							}
						}
					}catch(NullPointerException e){
						Log.e("null point", "null point");
					}catch(IndexOutOfBoundsException e1){
						Log.e("IndexOutOfBounds", "inout"+primaryData.size()+"~!@#$"+i);
					}
				}
			}
		}
		// The bed series likewise needs the configuration to report a bed.
		if(bedData!=null&&bedData.size()>1&&AppConfig.getInstance().sysConfig!=null&&AppConfig.getInstance().sysConfig.isHasbed()){
			if(bedData.size()>visibleCount){
				for(int i=bedData.size()-visibleCount;i<bedData.size()-1;i++){
					try{
						if(i<bedData.size()-1){
							float startX=i-(bedData.size()-visibleCount)+axisX;
							float startHeight=pixelsPerUnit*bedData.get(i);
							float endX=i-(bedData.size()-visibleCount)+1+axisX;
							float endHeight=pixelsPerUnit*bedData.get(i+1);
							if(startHeight<0) startHeight=0;
							if(endHeight<0) endHeight=0;
							canvas.drawLine(startX, chartBottom-startHeight, endX,chartBottom-endHeight, orangePaint);
						}
					}catch(NullPointerException e){
						Log.e("null point", "null point");
					}
					catch(IndexOutOfBoundsException e1){
						Log.e("IndexOutOfBounds", "bedlistIndexOutOfBoundsException");
					}
				}
			}else{
				for(int i=0;i<bedData.size()-1;i++){
					try{
						if(bedData.size()>i){
							if(bedData.get(i)!=null&&bedData.get(i+1)!=null){
								float startX=i+(axisX+2);
								float startHeight=pixelsPerUnit*bedData.get(i);
								float endX=i+1+(axisX+2);
								float endHeight=pixelsPerUnit*bedData.get(i+1);
								if(startHeight<0) startHeight=0;
								if(endHeight<0) endHeight=0;
								canvas.drawLine(startX, chartBottom-startHeight, endX,chartBottom-endHeight, orangePaint);
							}
						}
					}catch(NullPointerException e){
						Log.e("null point", "null point");
					}catch(IndexOutOfBoundsException e1){
						Log.e("IndexOutOf CV", "bedlistIndexOutOfBoundsException");
					}
				}
			}
		}
		// Both objects are created again at the start of each draw, so clearing them here does not
		// affect the next pass.
		textBounds=null;
		legendRect=null;
	}
	/**
	 * The lists are stored as given, not copied, so later changes by the caller appear on the next
	 * draw; any of them may be null.
	 */
	public void setData(List<Integer>firstData,List<Integer>secondData,List<Integer>bedlist){
		this.primaryData=firstData;
		this.secondaryData=secondData;
		this.bedData=bedlist;
		invalidate();
	}
}
