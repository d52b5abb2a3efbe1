/*
 * Lets the user pick the manual move step with a radio group and writes the choice to the object
 * returned by AppConfig.getInstance().
 */
package com.evbenor.menufragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;

/**
 *	@brief 手动控制菜单页
 */
public class HandControlFrame extends Fragment 
{
	/** 单选按钮 */
	private RadioGroup radioGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_frame2, null);
		radioGroup = (RadioGroup) view.findViewById(R.id.fragment2rg);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				float step = 1;
				// radbtn_1 gives 10 and radbtn_3 gives 0.1. Any other id, including -1 when the
				// group is cleared, keeps the default of 1.
				switch(checkedId)
				{
					case R.id.radbtn_1:
					{
						step = 10;
						break;
						}
					case R.id.radbtn_3:
					{
						step = 0.1f;
						break;
						}
				}
				AppConfig.getInstance().moveStep = step;
			}
		});
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

}
