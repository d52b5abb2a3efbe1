/*
 * Shows a six-cell settings grid of icons and labels and reacts to touches on it. onCreateView
 * only inflates the layout and finds the grid, and onStart builds the item maps, binds them
 * through a SimpleAdapter and attaches the listeners, so the grid is refilled each time the
 * fragment starts. A tap on the first cell opens the network connection screen. Long presses on
 * the last cell feed a counter kept within a ten-second window.
 */
package com.evbenor.menufragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.example.protest.NetConnectActivity;
import com.example.protest.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *	@brief 配置菜单页
 */
public class ConfigFragment extends Fragment{

	/** 网格View VIew */
	private GridView gridView;
	/** 数据源*/
	private SimpleAdapter adapter;
	/** 图片与文字 */
	private List<Map<String, Object>> items;
	/** 点击次数 */
	private int clickCount = 0;
	/** 设置图标*/
	private int[] icons = {
		R.drawable.config_wifi,
		R.drawable.config_language,
		R.drawable.config_screen,
		R.drawable.config_connect,
		R.drawable.config_more,
		R.drawable.config_about
		};		
	/** 标签名字 */
	private String[] titles = new String [] {"WIFI","语言","触屏纠正","连接","更多","关于"};
	private int selectedIndex = 0;
	/**
	 * Start of the current long-press window in milliseconds; 0 means no window is open.
	 */
	private long lastClickTime = 0;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_frame4, null);
        gridView = (GridView) view.findViewById(R.id.mgridview);

		return view;
	}
    
	@Override
	public void onStart()
	{
		super.onStart();
	
		items = buildMenuItems();
		
		// Keys of each item map, paired by position with the view ids they fill: "icon" goes to
		// the image and "text" to the label.
		String[] from = {"icon","text"};
		int[] to = {R.id.gridview_image,R.id.gridview_text};  
        adapter = new SimpleAdapter(getContext(), items,R.layout.gridview_item, from, to); //Adapter绑定数据源
        gridView.setAdapter(adapter);
        
        initListeners();
	}
	
	/**
	 *	@brief 设置网格点击与长按事件
	 */
	private void initListeners()
	{
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean ret = false;
				switch(position)
				{
				// Only the sixth cell (index 5) consumes the long press by returning true; every
				// other position returns false and leaves the event unhandled.
				case 5:
					ConfigFragment.this.countLongPressTaps();
					ret = true;
					break;
					default:
						ret = false;
						break;
					}
				
				return ret;
			}
		});
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch(position)
				{
					case 0:
					{
						openNetConnect();
						break;
					}
					default:
						break;
				}

			}
		});   
	}
	
	/**
	 *	@brief 统计10秒内的长按次数，达到3次后重新计数
	 */
	private void countLongPressTaps()
	{
		// Trace: the first press opens a window at the current time and counts 1, presses within
		// 10 000 ms count 2 and then 3, and reaching 3 resets both fields to 0. A press more than
		// 10 s after the window opened starts a new window with a count of 1.
		if(lastClickTime == 0)
		{
			lastClickTime = System.currentTimeMillis();
		}

		if(System.currentTimeMillis() - lastClickTime > 10000)
		{
			lastClickTime = System.currentTimeMillis();
			clickCount = 1;
		}
		else
		{
			clickCount++;
		}

		if(clickCount >= 3)
		{
			lastClickTime = 0;
			clickCount = 0;
		}
	}
	
	/**
	 *	@brief 打开网络连接界面
	 */
	private void openNetConnect()
	{
		Intent mIntent = new Intent(getActivity(),NetConnectActivity.class );
		startActivity(mIntent);		
	}

	/**	
	 * @return 菜单项
	 */
	private List<Map<String, Object>> buildMenuItems()
	{
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// The loop runs to icons.length and indexes titles with the same i, so both arrays must
		// keep the same length (six now) or titles[i] throws.
		for(int i = 0;i < icons.length;i++)
		{
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", icons[i]);
			item.put("text", titles[i]);

			items.add(item);
		}
		
		return items;
	}
	
}
