/*
 * The same file adapter, inflating the list-row layout in place of the grid cell.
 */
package com.makebase.adapter;

import android.content.Context;

import com.example.protest.R;

import java.io.File;
import java.util.List;

public class FileListAdapter extends FileGridAdapter {

	public FileListAdapter(Context context, List<File> files) {
		super(context, files, R.layout.item_file_list);
	}
}
