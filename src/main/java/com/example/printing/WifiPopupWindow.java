/*
 * A focusable PopupWindow that shows a ListView from the popupwindow layout; callers attach a
 * PopupListAdapter and a PopItemListener, and each row tap is forwarded to that listener. The
 * width comes from the constructor and the height wraps the content. selectedPosition is only
 * stored and returned here for callers to track.
 */
package com.example.printing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.protest.R;
import com.makebase.adapter.PopupListAdapter;

public class WifiPopupWindow extends PopupWindow {
	
	public interface PopItemListener
	{
		void onPopItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	private ListView popListView;
	private PopupListAdapter popAdapter;
	private PopItemListener itemListener;
	private int selectedPosition;
	private Context context;
	/**
	 * initView runs in the constructor, so popListView is ready before setPopAdapter is called.
	 */
	public WifiPopupWindow(Context context,int width,int height) {
		super(context);
		this.context = context;
		initView(width,height);
	}
	public void setPopAdapter(PopupListAdapter adapter)
	{
		popAdapter = adapter;
		popListView.setAdapter(adapter);
	}
	private void initView(int width,int height)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.popupwindow, null); 
        this.setContentView(view);  
        this.setWidth(width);  
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);  
        this.setFocusable(true);
        popListView = (ListView)view.findViewById(R.id.pop_listview);
        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Taps before a listener is set, or after it is set to null, are ignored.
				if(null != itemListener)
				{
					itemListener.onPopItemClick(parent, view, position, id);
				}
			}});
	}
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}
	public int getSelectedPosition()
	{
		return selectedPosition;
	}
	public void setOnPopWindowListener(PopItemListener listener)
	{
		itemListener = listener;
	}
}
