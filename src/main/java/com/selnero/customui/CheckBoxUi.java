/*
 * Stacks three rows, each a checkbox with a label, as a single-choice picker of the value 10, 1 or
 * 0.1. Clicking a row, or calling selectIndex, checks only that row's box, unchecks the others and
 * passes the value and index to the registered listener.
 */
package com.selnero.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.protest.R;

public class CheckBoxUi extends LinearLayout{
	private View tenRow,oneRow,tenthRow;
	private CheckBox tenCheck,oneCheck,tenthCheck;
	private TextView tenLabel,oneLabel,tenthLabel;
	/**
	 * These defaults match the 1 row, but no box is checked until selectIndex first runs.
	 */
	private int selectedIndex=1;
	private double selectedValue=1;
	private CheckListener checkListener;
	public CheckBoxUi(Context context,AttributeSet attrs) {
		super(context,attrs);
		// With a null root the attach flag has no effect, so each call returns a separate row
		// built from the same layout.
		tenRow=LayoutInflater.from(context).inflate(R.layout.control_item,null,true);
		oneRow=LayoutInflater.from(context).inflate(R.layout.control_item,null,true);
		tenthRow=LayoutInflater.from(context).inflate(R.layout.control_item,null,true);
		tenCheck=(CheckBox)tenRow.findViewById(R.id.control_item_ckbox);
		oneCheck=(CheckBox)oneRow.findViewById(R.id.control_item_ckbox);
		tenthCheck=(CheckBox)tenthRow.findViewById(R.id.control_item_ckbox);
		tenLabel=(TextView)tenRow.findViewById(R.id.control_item_tv);
		oneLabel=(TextView)oneRow.findViewById(R.id.control_item_tv);
		tenthLabel=(TextView)tenthRow.findViewById(R.id.control_item_tv);
		oneLabel.setText("  1 mm");
		tenthLabel.setText("0.1 mm");
		tenRow.setOnClickListener(new CheckItemClickListener());
		oneRow.setOnClickListener(new CheckItemClickListener());
		tenthRow.setOnClickListener(new CheckItemClickListener());
		addView(tenRow);
		addView(oneRow);
	    addView(tenthRow);
	    setOrientation(LinearLayout.VERTICAL);
	}
	class CheckItemClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
            // Only the index matters here, because selectIndex sets the value again from it.
            if(v==tenRow){
    			selectedIndex=0;
    			selectedValue=10;
    		}
    		if(v==oneRow){
    			selectedIndex=1;
    			selectedValue=1;
    		}
    		if(v==tenthRow){
    			selectedIndex=2;
    			selectedValue=0.1;
    		}
    		selectIndex(selectedIndex);
		}
	}
	/**
	 * An index outside 0 to 2 leaves every box unchecked and keeps the previous value, yet the
	 * listener is still called with that value.
	 */
	public void selectIndex(int index){
		selectedIndex=index;
		tenCheck.setChecked(false);
		oneCheck.setChecked(false);
		tenthCheck.setChecked(false);
		switch(selectedIndex){
		case 0:
			tenCheck.setChecked(true);
			selectedValue=10;
			break;
		case 1:
			oneCheck.setChecked(true);
			selectedValue=1;
			break;
		case 2:
			tenthCheck.setChecked(true);
			selectedValue=0.1;
			break;
		}
		// Without a listener the selection changes only the boxes and fields.
		if(checkListener!=null){
			checkListener.onCheckChanged(selectedValue,selectedIndex);
		}
	}
	public void setOnCheckListener(CheckListener listener){
		this.checkListener=listener;
	}
	public interface CheckListener{
		public void onCheckChanged(double value,int index);
	}
}
