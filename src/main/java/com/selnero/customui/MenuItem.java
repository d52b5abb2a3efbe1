/*
 * Inflates the data_item layout, looks up its icon ImageView and TextView, and adds the inflated
 * view as this LinearLayout's only child.
 */
package com.selnero.customui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.protest.R;

/**
 * 自定义菜单控件
 */
public class MenuItem extends LinearLayout {

    private View itemView;
    private TextView textView;
    private ImageView iconView;
    private String namespace = "http://schemas.android.com/apk/res/com.selnero.customui";

    @SuppressLint("NewApi")
    public MenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a null root, attachToRoot has no effect; addView below attaches the inflated view.
        itemView = LayoutInflater.from(context).inflate(R.layout.data_item, null, true);
        iconView = (ImageView) itemView.findViewById(R.id.dataitem_imageview);
        textView = (TextView) itemView.findViewById(R.id.dataitem_textview);
        addView(itemView);
    }


}
