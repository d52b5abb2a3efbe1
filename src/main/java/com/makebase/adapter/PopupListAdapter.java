/*
 * A BaseAdapter shows a list of strings as single TextViews and adds a shared suffix to every row.
 * An optional fixed row height is set once, when a row is inflated. setSuffix and updateItems both
 * call notifyDataSetChanged so the visible rows rebind at once.
 */
package com.makebase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.protest.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 单行文字列表：下拉选项弹窗和终端日志
 */
public class PopupListAdapter extends BaseAdapter {

	private List<String> items;
	private Context context;
	private int itemHeight;
	/**
	 * An empty default, so the rows show the items unchanged until setSuffix is called.
	 */
	private String suffix = "";

	/** itemHeight <= 0 时行高随内容 */
	public PopupListAdapter(List<String> items, Context context, int itemHeight) {
		this.items = items;
		this.context = context;
		this.itemHeight = itemHeight;
	}

	/**
	 * The suffix applies to every row: item "0.4" with suffix " mm" shows "0.4 mm".
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
		notifyDataSetChanged();
	}

	/**
	 * The list is kept by reference, not copied, so later changes to the caller's list also show
	 * up here.
	 */
	public void updateItems(ArrayList<String> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) convertView;
		if (text == null) {
			text = (TextView) LayoutInflater.from(context).inflate(R.layout.item_popup_list, parent, false);
			// The height is set only on inflation. Recycled views keep it, which is valid only
			// because itemHeight never changes after construction.
			if (itemHeight > 0) {
				text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			}
		}
		text.setText(items.get(position) + suffix);
		return text;
	}
}
