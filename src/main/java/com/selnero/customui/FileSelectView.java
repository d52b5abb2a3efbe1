/*
 * Builds six clickable rows from one item layout, each with an icon and a text label taken from
 * resources, and reports the tapped row to a registered listener as an index from 0 to 5. The
 * constructor inflates the rows and attaches click handlers. findViews then locates each row's
 * image and text, bindContent fills them in, and the rows are added in index order.
 */
package com.selnero.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.protest.R;

public class FileSelectView extends LinearLayout{
	private ImageView machineIcon,sliceIcon,wifiIcon,
	bindIcon,aboutIcon,languageIcon;
	private TextView machineLabel,sliceLabel,wifiLabel,
	bindLabel,aboutLabel,languageLabel;
	private View machineItem,sliceItem,wifiItem,
	bindItem,aboutItem,languageItem;
	private ChooseListener chooseListener;
	/**
	 * Holds the index of the last tapped row; it starts at 0.
	 */
	private int selectedIndex;
	public FileSelectView(Context context,AttributeSet attrs) {
		super(context,attrs);
		machineItem=LayoutInflater.from(context).inflate(R.layout.file_choose_item,null);
		sliceItem=LayoutInflater.from(context).inflate(R.layout.file_choose_item,null);
		wifiItem=LayoutInflater.from(context).inflate(R.layout.file_choose_item,null);
		bindItem=LayoutInflater.from(context).inflate(R.layout.file_choose_item,null);
		aboutItem=LayoutInflater.from(context).inflate(R.layout.file_choose_item,null);
		languageItem=LayoutInflater.from(context).inflate(R.layout.file_choose_item,null);
		machineItem.setOnClickListener(new FileItemClickListener());
		sliceItem.setOnClickListener(new FileItemClickListener());
		wifiItem.setOnClickListener(new FileItemClickListener());
		bindItem.setOnClickListener(new FileItemClickListener());
		aboutItem.setOnClickListener(new FileItemClickListener());
		languageItem.setOnClickListener(new FileItemClickListener());
		// findViews must run before bindContent, because bindContent writes to the views it looks
		// up.
		findViews();
		bindContent();
		// Rows are added in the same order as their click indices, so index 0 is the first child.
		addView(machineItem);
		addView(sliceItem);
		addView(wifiItem);
		addView(bindItem);
		addView(aboutItem);
		addView(languageItem);
	}
	private void findViews(){
		machineIcon=(ImageView)machineItem.findViewById(R.id.file_choose_image);
		sliceIcon=(ImageView)sliceItem.findViewById(R.id.file_choose_image);
		wifiIcon=(ImageView)wifiItem.findViewById(R.id.file_choose_image);
		bindIcon=(ImageView)bindItem.findViewById(R.id.file_choose_image);
		aboutIcon=(ImageView)aboutItem.findViewById(R.id.file_choose_image);
		languageIcon=(ImageView)languageItem.findViewById(R.id.file_choose_image);
		
		machineLabel=(TextView)machineItem.findViewById(R.id.file_choose_textview);
		sliceLabel=(TextView)sliceItem.findViewById(R.id.file_choose_textview);
		wifiLabel=(TextView)wifiItem.findViewById(R.id.file_choose_textview);
		bindLabel=(TextView)bindItem.findViewById(R.id.file_choose_textview);
		aboutLabel=(TextView)aboutItem.findViewById(R.id.file_choose_textview);
		languageLabel=(TextView)languageItem.findViewById(R.id.file_choose_textview);
	}
	private void bindContent(){
		machineIcon.setImageResource(R.drawable.sys);
		sliceIcon.setImageResource(R.drawable.sliceup);
		wifiIcon.setImageResource(R.drawable.wifi);
		bindIcon.setImageResource(R.drawable.bound);
		aboutIcon.setImageResource(R.drawable.about);
		languageIcon.setImageResource(R.drawable.language);
		machineLabel.setText(getResources().getString(R.string.machineset));
		sliceLabel.setText(getResources().getString(R.string.tfslice));
		wifiLabel.setText(getResources().getString(R.string.tfwifi));
		bindLabel.setText(getResources().getString(R.string.tfbind));
		aboutLabel.setText(getResources().getString(R.string.tfabout));
		languageLabel.setText(getResources().getString(R.string.language));
	}
	/**
	 * One handler class serves all six rows; it tells them apart by comparing the clicked view
	 * with each stored row.
	 */
	class FileItemClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(v==machineItem){
				selectedIndex=0;
			}else if(v==sliceItem){
				selectedIndex=1;
			}else if(v==wifiItem){
				selectedIndex=2;
			}else if(v==bindItem){
				selectedIndex=3;
			}else if(v==aboutItem){
				selectedIndex=4;
			}else if(v==languageItem){
				selectedIndex=5;
			}
			// With no listener set, a tap only updates selectedIndex.
			if(chooseListener!=null){
				chooseListener.onChoose(selectedIndex);
			}
		}
	}
	public interface ChooseListener{
		public void onChoose(int index);
	}
	/**
	 * Only one listener is kept, so each call replaces the previous one, and passing null stops
	 * notifications.
	 */
	public void setOnChooseListener(ChooseListener listener){
		this.chooseListener=listener;
	}
}
