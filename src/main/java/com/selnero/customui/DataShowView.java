/*
 * Shows four equal-width panels: three hold a value label and a chart, and one holds a fan view.
 * All four are refreshed from the shared AppConfig state once per second. The constructor inflates
 * and wires the panels, then posts refreshTask, which calls refreshData and reposts itself until
 * the view is detached. The labels, charts and fan view live in static fields, so the public
 * static refreshData updates the views of whichever instance was constructed last.
 */
package com.selnero.customui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;

public class DataShowView extends LinearLayout{
	private View nozzle1Item,nozzle2Item,bedItem,fanItem;
	private static TextView nozzle1Value,nozzle2Value,
	       bedValue,fanValue;
	private TextView nozzle1Title,nozzle2Title,bedTitle,fanTitle;
	private static linetest nozzle1Chart,nozzle2Chart,bedChart;
	private static RoatingFan fanView;
    private Handler handler=new Handler();  
    public DataShowView(Context context,AttributeSet attrs) {
		super(context,attrs);
		nozzle1Item=LayoutInflater.from(context).inflate(R.layout.line_data_item,null);
		nozzle2Item=LayoutInflater.from(context).inflate(R.layout.line_data_item,null);
		bedItem=LayoutInflater.from(context).inflate(R.layout.line_data_item,null);
		fanItem=LayoutInflater.from(context).inflate(R.layout.fan_item,null);
		// Width 0 with weight 1 gives each of the four panels a quarter of the row; all four share
		// this one params object.
		LayoutParams params=new LinearLayout.LayoutParams(0, 
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		nozzle1Item.setLayoutParams(params);
		nozzle2Item.setLayoutParams(params);
		bedItem.setLayoutParams(params);
		fanItem.setLayoutParams(params);
		nozzle1Value=(TextView)nozzle1Item.findViewById(R.id.dataitem_textview);
		nozzle2Value=(TextView)nozzle2Item.findViewById(R.id.dataitem_textview);
		bedValue=(TextView)bedItem.findViewById(R.id.dataitem_textview);
		fanValue=(TextView)fanItem.findViewById(R.id.dataitem_textview);
		nozzle1Title=(TextView)nozzle1Item.findViewById(R.id.dataitem_title);
		nozzle2Title=(TextView)nozzle2Item.findViewById(R.id.dataitem_title);
		bedTitle=(TextView)bedItem.findViewById(R.id.dataitem_title);
		fanTitle=(TextView)fanItem.findViewById(R.id.dataitem_title);
		nozzle2Title.setText("喷头2温度");
		bedTitle.setText("热床温度");
		fanTitle.setText("风扇转速");
		nozzle1Chart=(linetest)nozzle1Item.findViewById(R.id.dataitem_chart);
		nozzle2Chart=(linetest)nozzle2Item.findViewById(R.id.dataitem_chart);
		bedChart=(linetest)bedItem.findViewById(R.id.dataitem_chart);
		// Chart limits are set here only if a hotend value is already known; refreshData sets them
		// again on every pass anyway.
		if(AppConfig.getInstance().hotendTemp!=0){
			nozzle1Chart.setmaxline(AppConfig.getInstance().hotendTemp);
			bedChart.setmaxline(AppConfig.getInstance().bedTemp);
		}		
		fanView=(RoatingFan)fanItem.findViewById(R.id.roatfan);
		addView(nozzle1Item);
		addView(nozzle2Item);
		addView(bedItem);
		addView(fanItem);
		// A delay of 0 runs the first refresh on the next pass of the handler's message loop, not
		// inside the constructor.
		handler.postDelayed(refreshTask, 0);
	}
	private float spareValue1=0;
	private float spareValue2=0;
	private float spareValue3=0;
	private float spareValue4=0;
	private float spareValue5=0;
	private float spareValue6=0;
    Runnable refreshTask=new Runnable(){  
        @Override
        public void run() {  
        	refreshData();
            //每隔一秒再次刷新
            handler.postDelayed(refreshTask, 1000);  
        }  
    };
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the pending post stops the self-reposting refresh once the view leaves the
		// window.
		handler.removeCallbacks(refreshTask);
	}
	public static void refreshData(){
		int hotendTemp=AppConfig.getInstance().hotendTemp;
		int bedTemp=AppConfig.getInstance().bedTemp;
		nozzle1Chart.setmaxline(hotendTemp);
		bedChart.setmaxline(bedTemp);
		// Each value label shows two AppConfig fields joined by a slash.
		nozzle1Value.setText(AppConfig.getInstance().targetBedTemp +"/"+hotendTemp);
		bedValue.setText(AppConfig.getInstance().bedNowTemp+"/"+bedTemp);
		fanValue.setText(""+AppConfig.getInstance().currentLayer);
		// A chart gets new data only when both of its history lists are non-empty; otherwise it
		// keeps what it had.
		if(AppConfig.getInstance().tempHistory.size()>0&&AppConfig.getInstance().speedHistory.size()>0){
			nozzle1Chart.setData(AppConfig.getInstance().tempHistory,AppConfig.getInstance().speedHistory);
		}
		if(AppConfig.getInstance().bedHistory.size()>0&&AppConfig.getInstance().layerHistory.size()>0){
			bedChart.setData(AppConfig.getInstance().bedHistory,AppConfig.getInstance().layerHistory);
		}
		fanView.setSpeed(AppConfig.getInstance().currentLayer);
		// The second nozzle panel is updated only while levelingEnabled is false.
		if(!AppConfig.getInstance().levelingEnabled){
			int noz2HotTemp=AppConfig.getInstance().targetHotendTemp;
			nozzle2Chart.setmaxline(AppConfig.getInstance().targetHotendTemp);
			nozzle2Value.setText(AppConfig.getInstance().hotend2NowTemp+"/"+noz2HotTemp);
		}
	}
}
