/*
 * Shows a five-tab header by inflating the title_bar layout into this LinearLayout, and keeps one
 * selected index, position, from 0 to 4. Selection is shown by resetting every tab to white text
 * and the normal arrow, then giving the chosen tab the textcolor colour and the chosen arrow. A
 * label click notifies the TitleBarClickListener and then highlights that tab; selectTab
 * highlights without notifying. A separate custom area is shown only when AppConfig lists at least
 * one custom button.
 */
package com.selnero.customui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;

public class TitleBar extends LinearLayout {

    private TextView tabLabel1, tabLabel2, tabLabel3, tabLabel4, tabLabel5;
    private ImageView tabArrow1, tabArrow2, tabArrow3, tabArrow4, tabArrow5;
    private LinearLayout customLayout;
    private TitleBarClickListener barClickListener;
    private int position;
    /**
     * Inflates without a parent and adds the result as a child afterwards. Every tab starts
     * unselected, even though position defaults to 0, until selectTab or a click.
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.title_bar,null,true);
        this.tabLabel1 = (TextView) view.findViewById(R.id.tag1);
        this.tabLabel2 = (TextView) view.findViewById(R.id.tag2);
        this.tabLabel3 = (TextView) view.findViewById(R.id.tag3);
        this.tabLabel4 = (TextView) view.findViewById(R.id.tag4);
        this.tabLabel5 = (TextView) view.findViewById(R.id.tag5);
        this.tabArrow1 = (ImageView) view.findViewById(R.id.anglebtn_1);
        this.tabArrow2 = (ImageView) view.findViewById(R.id.anglebtn_2);
        this.tabArrow3 = (ImageView) view.findViewById(R.id.anglebtn_3);
        this.tabArrow4 = (ImageView) view.findViewById(R.id.anglebtn_4);
        this.tabArrow5 = (ImageView) view.findViewById(R.id.anglebtn_5);
        tabLabel1.setOnClickListener(new TagClickListener());
        tabLabel2.setOnClickListener(new TagClickListener());
        tabLabel3.setOnClickListener(new TagClickListener());
        tabLabel4.setOnClickListener(new TagClickListener());
        tabLabel5.setOnClickListener(new TagClickListener());
        customLayout = (LinearLayout) view.findViewById(R.id.custom);
        // Visibility is decided once here, so later changes to AppConfig's customButtons are not
        // reflected.
        if(AppConfig.getInstance().customButtons!=null&&AppConfig.getInstance().customButtons.size()>0){
            customLayout.setVisibility(VISIBLE);
        }else{
            customLayout.setVisibility(GONE);
        }
        resetTabs();
        this.addView(view);
    }
    public interface TitleBarClickListener{
        void onTabSelected(View v,int position);
    }
    public void setTag1(String s){
        tabLabel1.setText(s);
    }
    public int getPosition() {
        return position;
    }

    public void selectTab(int position){
        this.position = position;
        refreshTabs();
    }
    /**
     * Positions outside 0 to 4 fall to the default case and leave every tab unselected.
     */
    private void refreshTabs() {
        resetTabs();
        int selectedColor = getResources().getColor(R.color.textcolor);
        switch (position) {
            case 0:
                tabLabel1.setTextColor(selectedColor);
                tabArrow1.setImageResource(R.drawable.angle_choose);
                break;
            case 1:
                tabLabel2.setTextColor(selectedColor);
                tabArrow2.setImageResource(R.drawable.angle_choose);
                break;
            case 2:
                tabLabel3.setTextColor(selectedColor);
                tabArrow3.setImageResource(R.drawable.angle_choose);
                break;
            case 3:
                tabLabel4.setTextColor(selectedColor);
                tabArrow4.setImageResource(R.drawable.angle_choose);
                break;
            case 4:
                tabLabel5.setTextColor(selectedColor);
                tabArrow5.setImageResource(R.drawable.angle_choose);
                break;
            default:
                break;
        }
    }

    private void resetTabs() {
        tabArrow1.setImageResource(R.drawable.angle_normal);
        tabArrow2.setImageResource(R.drawable.angle_normal);
        tabArrow3.setImageResource(R.drawable.angle_normal);
        tabArrow4.setImageResource(R.drawable.angle_normal);
        tabArrow5.setImageResource(R.drawable.angle_normal);
        tabLabel1.setTextColor(Color.WHITE);
        tabLabel2.setTextColor(Color.WHITE);
        tabLabel3.setTextColor(Color.WHITE);
        tabLabel4.setTextColor(Color.WHITE);
        tabLabel5.setTextColor(Color.WHITE);
    }

    public void setOnBarClickListener(TitleBarClickListener listener) {
        this.barClickListener = listener;
    }

    /**
     * Stores the index without redrawing; the highlight stays as it was until refreshTabs runs
     * from selectTab or a click.
     */
    public void setScrollTo(int position) {
        this.position = position;
    }

    /**
     * One instance per label, mapping the clicked view's id to its tab index. Nothing happens, not
     * even highlighting, when no listener is set. The listener is called before position changes,
     * so getPosition inside the callback still returns the previous tab.
     */
    class TagClickListener implements OnClickListener{

        @Override
        public void onClick(View v) {
            if(barClickListener!=null){
                switch (v.getId()){
                    case R.id.tag1:
                        barClickListener.onTabSelected(v, 0);
                        position = 0;
                        break;
                    case R.id.tag2:
                        barClickListener.onTabSelected(v, 1);
                        position = 1;
                        break;
                    case R.id.tag3:
                        barClickListener.onTabSelected(v, 2);
                        position = 2;
                        break;
                    case R.id.tag4:
                        barClickListener.onTabSelected(v, 3);
                        position = 3;
                        break;
                    case R.id.tag5:
                        barClickListener.onTabSelected(v, 4);
                        position = 4;
                        break;
                }
                refreshTabs();
            }
        }
    }
}
