/*
 * Edits the start and end codes of the slice data held in the AppConfig singleton: onCreateView
 * inflates the layout and fills two text fields from that object, and saveSliceData copies the
 * field text back.
 */
package com.example.printing;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;
import com.evbenor.entity.SliceData;

public class SliceRangeFragment extends Fragment{

	public static String fragmentTag = "StartEndFragment";
    private EditText startCodeEdit;
    private EditText endCodeEdit;
    private SliceData sliceData = AppConfig.getInstance().sliceData;

	public SliceRangeFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View rootView = inflater.inflate(R.layout.frame_segcode,null);
		bindViews(rootView);
		return rootView;
	}
	private void bindViews(View rootView){
		startCodeEdit = (EditText)rootView.findViewById(R.id.startcode);
		endCodeEdit = (EditText)rootView.findViewById(R.id.endcode);
		startCodeEdit.setText(sliceData.getStartcode());
		endCodeEdit.setText(sliceData.getEndcode());
	}
	
	/**
	 * Call only after onCreateView, since the edit fields stay null until bindViews runs; the last
	 * line puts this fragment's object back into the singleton even if another one was set there
	 * after construction.
	 */
	public void saveSliceData(){
		sliceData.setStartcode(startCodeEdit.getText().toString());
		sliceData.setEndcode(endCodeEdit.getText().toString());
		AppConfig.getInstance().sliceData = sliceData;
	}

	
}
