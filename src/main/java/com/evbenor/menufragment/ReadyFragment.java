/*
 * Shows the print-ready menu page: a print button that opens file selection, and a data display
 * that is refreshed each time the fragment starts.
 */
package com.evbenor.menufragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.protest.FileSelectActivity;
import com.example.protest.R;
import com.selnero.customui.DataShowView;

/**
 *	@brief 打印准备菜单项
 */
public class ReadyFragment extends Fragment 
{
	/** 打印配置 */
	private ImageView printButton;
	/** 数据显示 */
	private DataShowView dataShowView;
	
    public ReadyFragment() 
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_frame1,
                null);
        
        printButton = (ImageView)view.findViewById(R.id.print);
        // Shows a short toast, then starts FileSelectActivity from the host activity.
        printButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				Toast.makeText(getContext(), "打印", Toast.LENGTH_SHORT).show();
				Intent mIntent = new Intent(getActivity(),FileSelectActivity.class );
				startActivity(mIntent);
			}
		});
        
        dataShowView = (DataShowView) view.findViewById(R.id.datashowview);
         
        return view;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// Refreshing in onStart rather than onCreateView updates the readings each time the page
    	// becomes visible again, not only when its view is first created.
    	dataShowView.refreshData();
    }
}
