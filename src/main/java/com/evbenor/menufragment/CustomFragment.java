/*
 * Shows a grid of custom buttons taken from AppConfig, each with a bitmap icon and a label. On
 * every start, onStart rebuilds the item list from the current customButtons list and binds it
 * through a SimpleAdapter. Its ViewBinder puts Bitmap values into the image view. The click
 * listener is attached afterwards, while the layout inflation and grid lookup happen once in
 * onCreateView.
 */
package com.evbenor.menufragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.example.protest.R;
import com.makebase.adapter.CloudGridAdapter;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.ConfigEntity;
import com.evbenor.toolsutil.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *	@brief 自定义设置界面
 */
public class CustomFragment extends Fragment 
{
	
	/** 网格View VIew */
	private GridView gridView;
	/** 数据源*/
	private CloudGridAdapter adapter;
	/** 图片与文字 */
	private List<Map<String, Object>> items;
	/** 按钮列表 */
	private List<ConfigEntity.GButton> buttons = new ArrayList<ConfigEntity.GButton>();
	
	
	public CustomFragment() 
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_frame4, null);
        gridView = (GridView) view.findViewById(R.id.mgridview);
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		items = buildItems();

		String[] from = {"icon","text"};
		int[] to = {R.id.gridview_image,R.id.gridview_text};  
        SimpleAdapter iconAdapter = new SimpleAdapter(getContext(), items, R.layout.gridview_item, from, to);
        // SimpleAdapter has no built-in binding for Bitmap values, so they are set here and true
        // is returned. Any other value returns false and falls back to the adapter's default
        // binding, such as text for the label.
        iconAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String text) {
				if (data instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});
        gridView.setAdapter(iconAdapter);
        
        initListeners();
	}
	
	/**
	 *	@brief 设置网格点击事件
	 */
	private void initListeners()
	{
		
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CloudGridAdapter.ViewHolder holder = (CloudGridAdapter.ViewHolder)view.getTag();
			}
		});   
	}
	
	/**	
	 * @return 菜单项
	 */
	private List<Map<String, Object>> buildItems()
	{
		// One pass over the buttons fills three parallel lists, and a second pass zips them by
		// index into maps; because all three grow together, index i refers to the same button in
		// each list. An empty button list gives an empty grid.
		List<String> texts = new ArrayList<String>();
		List<Bitmap> icons = new ArrayList<Bitmap>();
		List<String> gcodes = new ArrayList<String>();
		
		buttons = AppConfig.getInstance().customButtons;
		String cloudToken = AppConfig.getInstance().cloudToken;
        for(ConfigEntity.GButton button : buttons)
        {
        	String text = button.getContent();
        	String iconUrl = button.getBackgroundurl();
        	String gcode = button.getGcode();
        	Bitmap bitmap = ToolUtils.loadBitmapFile(iconUrl);
			
        	texts.add(text);
        	icons.add(bitmap);
        	gcodes.add(gcode);
		}		
		
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for(int i = 0;i < texts.size();i++)
		{
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", icons.get(i));
			item.put("text", texts.get(i));
			// The "gcode" entry is kept in every map but is not among the from keys, so it is
			// carried without being displayed.
			item.put("gcode", gcodes.get(i));
			items.add(item);
		}
		
		return items;
	}

}
