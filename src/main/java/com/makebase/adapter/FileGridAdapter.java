/*
 * A BaseAdapter shows a List of File objects as single TextViews. The layout resource is a
 * constructor argument, so a subclass can reuse all the binding logic with another layout. The
 * list is held by reference, and after changing it the caller must call notifyDataSetChanged.
 */
package com.makebase.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.protest.R;

import java.io.File;
import java.util.List;

/**
 * 文件网格：文件夹粗体并以 / 结尾；第 0 项“返回上一级”不存在，按普通文字显示
 */
public class FileGridAdapter extends BaseAdapter {

	private Context context;
	private List<File> files;
	private int layout;

	public FileGridAdapter(Context context, List<File> files) {
		this(context, files, R.layout.item_file_grid);
	}

	/**
	 * Package-private so that only subclasses in this package, such as the list variant, can
	 * choose the layout.
	 */
	FileGridAdapter(Context context, List<File> files, int layout) {
		this.context = context;
		this.files = files;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast requires the layout's root to be a TextView. Otherwise this throws
		// ClassCastException.
		TextView text = (TextView) convertView;
		if (text == null) {
			text = (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
		}
		File file = files.get(position);
		// isDirectory checks the filesystem on every bind. A path that does not exist returns
		// false and is shown as plain text.
		if (file.isDirectory()) {
			text.setText(file.getName() + "/");
			// Both branches set the typeface, because a recycled view would otherwise keep bold
			// from an earlier folder.
			text.setTypeface(null, Typeface.BOLD);
		} else {
			text.setText(file.getName());
			text.setTypeface(null, Typeface.NORMAL);
		}
		return text;
	}
}
