/*
 * Progress bar whose setPrecent hands the value unchanged to the inherited setProgress.
 */
package com.selnero.customui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 打印进度条（百分比）
 */
public class insidePro extends ProgressBar {

	public insidePro(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPrecent(int precent) {
		setProgress(precent);
	}
}
