/*
 * Displays and controls a running print job. onStart reads the pause and homing flags from
 * AppConfig, may show a blocking wait dialog, and posts progressUpdater. While AppConfig.heating
 * is true, progressUpdater reposts itself every second to refresh the elapsed and remaining time,
 * the status text and the progress bar. The buttons change the speed percentage, toggle pause and
 * ask to stop. The confirm dialog, used both for stopping and for completion, clears the job flags
 * and returns to MenuActivity, and onStop removes pending ticks so that the next onStart restarts
 * the loop once.
 */
package com.evbenor.menufragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.protest.MenuActivity;
import com.example.protest.R;
import com.selnero.customui.DataShowView;
import com.selnero.customui.insidePro;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.PrintControl;
import com.evbenor.toolsutil.PrintImformation;

/**
 *	@brief 打印中菜单项
 */
public class PrintingFragment extends Fragment 
{
	/** 减少按钮 */
	private ImageView minusButton;
	/** 增加按钮 */
	private ImageView plusButton;
	/** 速度比率 */
	private TextView percentText;
	/** 暂停更新 */
	private TextView pauseButton;
	/** 停止按钮 */
	private TextView stopButton;
	/** 打印的文件名 */
	private TextView fileNameText;
	/** 打印时间与层数 */
	private TextView timePathText;
	/** 数据显示 */
	private DataShowView dataShowView;
	/** 进度条 */
	private insidePro progressBar;
	/** 速度比例 */
	private int percent = 100;
	/** 打印状态 */
	private boolean paused = false;
	private boolean hasPaused = false;
	/** 定时器 */
	private Handler handler = new Handler();
	private String message = "";
	private String secondsPadding = "";
	/**
	 * onStart shows this wait dialog only while it is null; the updater sets it back to null after
	 * dismissing it.
	 */
	private Dialog waitDialog = null;
	/** 首次运行 */
	private boolean firstRun = true;
	/** 开始*/
	private boolean started = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_frame5, null);
		bindViews(view);
		return view;
	}
	
	
	/**
	 *	@brief 每秒刷新打印时间与进度
	 */
	Runnable progressUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
	         // The loop keeps going only while heating is true. Once heating is false no further
	         // post is made, and the updates stay stopped until onStart posts again.
	         if(AppConfig.getInstance().heating)
	         {
	        	 // The wait dialog closes on the first tick where the print is no longer paused.
	        	 // firstRun is cleared at that point, so completion can be reported afterwards.
	        	 if(waitDialog != null && !AppConfig.getInstance().printPaused)
	        	 {
		        	 if(waitDialog.isShowing())
		        	 {
			        	 waitDialog.dismiss();
			        	 waitDialog = null;
			        	 firstRun = false;
		        	 }	 
	        	 }
	        	 
	        	 AppConfig.getInstance().configDirty = true;
	        	 
		         // The stored value is split as a count of seconds: 3725 gives hour 1, minute 2
		         // and second 5, shown as 01:02:05. The remaining time below is split the same
		         // way.
		         long printStartMillis = AppConfig.getInstance().printStartMillis;
		         int hour = (int) (printStartMillis/3600L);
		         int minute = (int) ((printStartMillis%3600L)/60L);
		         int second = (int) (printStartMillis%60L);
		         
		         // printedLayers is used as a percentage: it drives the progress bar, and a value
		         // of 100 or more marks the print as finished.
		         int layers = AppConfig.getInstance().printedLayers;
		         
		         long printEndMillis = AppConfig.getInstance().printEndMillis;
		         int remainingHour = (int) (printEndMillis/3600L);
		         int remainingMinute = (int) ((printEndMillis%3600L)/60L);
		         int remainingSecond = (int) (printEndMillis%60L);
		         
		         if(remainingSecond < 10)
		        	 secondsPadding = "0";
		         else
		        	 secondsPadding = "";
		         
		          
		         String text = "已打印："  + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second) + 
		        		 "   " + "剩余：" + String.format("%02d", remainingHour) + ":" + String.format("%02d", remainingMinute) + ":" + String.format("%02d", remainingSecond);
		         fileNameText.setText(AppConfig.getInstance().statusMessage);
		         timePathText.setText(text);
		         progressBar.setPrecent(layers);
		         
		         PrintImformation.requestStatus(5);
		         
		         // Completion is reported only after firstRun has been cleared, either by
		         // dismissing the wait dialog or by the homed branch in onStart. Showing the
		         // dialog also ends the loop, because this branch makes no new post.
		         if(layers >= 100 && !firstRun)
		         {
		        	 showConfirmDialog("打印完成，总时间：" + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second), "确定", false);
		         }
		         else
		         {
		        	 handler.postDelayed(progressUpdater, 1000); 
		         }	         
	         }         
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The local pause state is reloaded from AppConfig on each start, so the button image
		// matches a pause made earlier.
		paused = AppConfig.getInstance().jobPaused;
		updatePauseButton();
		
		dataShowView.refreshData();
		
		// If homed is not set, a paused print gets the wait dialog unless one already exists. If
		// homed is set, the flag is consumed and firstRun is cleared, so completion can be shown
		// straight away.
		if(!AppConfig.getInstance().homed)
		{
			if(AppConfig.getInstance().printPaused && waitDialog == null)
			{
				 showScalingDialog();
			}
		}
		else
		{
	        firstRun = false;
	        AppConfig.getInstance().homed = false;
		}

        // started prevents a second pending post of progressUpdater if onStart runs again before
        // onStop. The first tick comes after 50 ms.
        if(!started)
        {
        	handler.postDelayed(progressUpdater, 50);
        	started = true;
        }		
	}

	@Override
	public void onStop()
	{
		// Removes any pending tick and clears started, so the next onStart posts the loop again.
		handler.removeCallbacks(progressUpdater);
		started = false;
		super.onStop();
	}

	/**
	 *	@brief 按暂停状态切换按钮背景
	 */
	private void updatePauseButton()
	{
		if(paused)
		{
			pauseButton.setBackgroundResource(R.drawable.button_resumepng);
		}
		else
		{
			pauseButton.setBackgroundResource(R.drawable.button_pausepng);
		}		
	}
	
	/**	
	 *	@brief 绑定控件
	 */
	private void bindViews(View view)
	{
		minusButton = (ImageView) view.findViewById(R.id.minus);
		plusButton = (ImageView) view.findViewById(R.id.plus);
		percentText = (TextView) view.findViewById(R.id.precent);
		pauseButton = (TextView) view.findViewById(R.id.pause);
		stopButton = (TextView) view.findViewById(R.id.stop);
		
		fileNameText = (TextView) view.findViewById(R.id.FileName);
		timePathText = (TextView) view.findViewById(R.id.Time_Path);
		
		dataShowView = (DataShowView) view.findViewById(R.id.datashowview);
		
		progressBar = (insidePro) view.findViewById(R.id.print_porgress); 

        // The speed percent is loaded from AppConfig when the views are bound, so adjustPercent
        // continues from the last value that was set.
        percent = AppConfig.getInstance().printSpeedPercent;
        percentText.setText(AppConfig.getInstance().printSpeedPercent + "%");
		
		minusButton.setOnClickListener(new ControlClickListener());
		plusButton.setOnClickListener(new ControlClickListener());
		percentText.setOnClickListener(new ControlClickListener());
		pauseButton.setOnClickListener(new ControlClickListener());
		stopButton.setOnClickListener(new ControlClickListener());
	}
	
	/**	
	 *	@brief 显示等待对话框
	 */
	@SuppressLint("InflateParams")
	private void showScalingDialog()
	{
		waitDialog = new Dialog(getActivity(), R.style.myDialogTheme);
	    View view = LayoutInflater.from(getActivity()).inflate(R.layout.sclingdialog, null);
	    waitDialog.setContentView(view);//设置view为dialog的布局    
	    waitDialog.setCanceledOnTouchOutside(false);  
	    
	    Point point = new Point();
	    getActivity().getWindowManager().getDefaultDisplay().getSize(point);
	    Window dialogWindow = waitDialog.getWindow();
	    WindowManager.LayoutParams lp= dialogWindow.getAttributes(); //获得对话框当前的参数值 
	    // The dialog takes half the screen in each direction, for example 640 by 400 on a 1280 by
	    // 800 display.
	    lp.width = point.x / 2; //设置宽度  
	    lp.height = point.y / 2; //设置高度 
	    dialogWindow.setAttributes(lp);
	    
	    waitDialog.show();	        	        
	}
	
	/**	
	 *	@brief 显示确认对话框
	 */
	private void showConfirmDialog(String message,String positiveString,final boolean showNegative)
	{
		final Dialog dialog = new Dialog(getActivity(), R.style.myDialogTheme);
	    View view = LayoutInflater.from(getActivity()).inflate(R.layout.okdialog, null);
	    dialog.setContentView(view);//设置view为dialog的布局    
	    dialog.setCanceledOnTouchOutside(true); 
	    
	    TextView dsc = (TextView) view.findViewById(R.id.connect_tv);
	    dsc.setText(message);

	    TextView yesBtn = (TextView) view.findViewById(R.id.connect_btn_yes);
	    yesBtn.setText(positiveString);
	    yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Clearing heating stops progressUpdater from reposting. Job command 14 is sent
				// only from the stop dialog, where showNegative is true, and not from the
				// completion dialog.
				AppConfig.getInstance().heating = false;
				AppConfig.getInstance().jobPaused = false;
				if(showNegative)
				{
					PrintControl.sendJobCommand(14);
				}
				AppConfig.getInstance().printStartMillis = 0;
				dialog.dismiss();
				// Both the stop path and the completion path leave this screen by starting
				// MenuActivity and finishing the host activity.
				Intent intent = new Intent(getActivity(),MenuActivity.class);
				startActivity(intent);
				getActivity().finish();	
			}
		});
	    
	    TextView noBtn = (TextView) view.findViewById(R.id.connect_btn_no);
	    // The completion dialog hides the negative button. In the stop dialog that button only
	    // dismisses, without sending any command.
	    if(!showNegative)
	    {
	    	noBtn.setVisibility(View.GONE);
	    }
	    noBtn.setText("否");
	    noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	    
	    Point point = new Point();
	    getActivity().getWindowManager().getDefaultDisplay().getSize(point);
	    Window dialogWindow = dialog.getWindow();
	    WindowManager.LayoutParams lp= dialogWindow.getAttributes();
	    lp.width = point.x / 2; //设置宽度  
	    lp.height = point.y / 2; //设置高度 
	    dialogWindow.setAttributes(lp);
	    
	    dialog.show();		
	}
	
	/**	
	 *	@brief 改变percent
	 */
	private void adjustPercent(boolean isAdd)
	{
		// Steps by 10 within 10 to 1000, so plus turns 100 into 110. At a limit the value stays
		// the same and that value is sent again. M220 S is the G-code speed override percentage,
		// and the value is also stored in AppConfig and shown.
		if(isAdd == true && percent < 1000)
		{
			percent += 10;
			
			if(percent > 1000)
			{
				percent = 1000;
			}
		}
		else if(isAdd == false && percent > 10)
		{
			percent -= 10;
			
			if(percent < 10)
			{
				percent = 10;
			}			
		}
		PrintControl.sendGcode(10,"M220 S" + percent);
		
		AppConfig.getInstance().printSpeedPercent = percent;
		percentText.setText(percent + "%");
	}
	
	/**	
	 *	@brief 暂停
	 */
	private void togglePause()
	{
		// Both directions send job command 13. Only the local flag, the button image and
		// AppConfig.jobPaused tell a pause from a resume.
		if(!paused)
		{
			paused = true;
			Log.e("改变时", paused + "");
			pauseButton.setBackgroundResource(R.drawable.button_resumepng);
			PrintControl.sendJobCommand(13);
			hasPaused = true;
		}
		else
		{
			paused = false;
			pauseButton.setBackgroundResource(R.drawable.button_pausepng);
			PrintControl.sendJobCommand(13);
		}
		
		AppConfig.getInstance().jobPaused = paused;
		
	}
	
	class ControlClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// A single listener class serves the controls and dispatches on the id of the clicked
			// view.
			switch(v.getId())
			{
				case R.id.plus:
				{
					adjustPercent(true);
					break;
					}
				case R.id.minus:
				{
					adjustPercent(false);
					break;
					}
				case R.id.pause:
				{
					togglePause();
					break;
					}
				case R.id.stop:
				{
					showConfirmDialog("是否停止打印", "是", true);
					break;
					}
			}
		}		
	}

}
