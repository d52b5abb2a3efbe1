/*
 * Builds a manual motion panel by inflating the arrow_item layout into this vertical LinearLayout
 * and routing taps on its twelve buttons through one click listener class. The listener maps the
 * tapped view's id to a PrintControl call. The XY and Z arrows send an adjust command with a
 * direction code and the step from AppConfig, and the two home buttons send job commands. The
 * E1/E2 buttons select a tool with a fixed ±5 offset. After each tap the registered MoveListener,
 * if any, receives the five stored axis coordinates.
 */
package com.selnero.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.protest.R;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.PrintControl;

/**
 * 打印手动控制器/自定义控件
 */
public class HandControlView extends LinearLayout {
    /**
     * Root of the inflated arrow_item layout; every button lookup in bindViews and the constructor
     * searches inside it, so it must exist before they run.
     */
    private View arrowView;

    private ImageView upButton, downButton,leftButton,rightButton,homeButton;// XY轴平移/复位键
    private ImageView zUpButton, zDownButton,zHomeButton;// Z轴平移/复位键
    private ImageView e1UpButton, e1DownButton, e2UpButton, e2DownButton;// E1/E2平移键
    /**
     * Container of the E2 controls, looked up from arrowView in the constructor.
     */
    private LinearLayout e2Layout;// E2Layout

    //各轴当前坐标
    private double xPos = 0.0, yPos = 0.0;
    private double zPos = 0.0;
    private double e1Pos = 0.0;
    private double e2Pos = 0.0;

    /**
     * 移动监听回调接口
     */
    public interface MoveListener {
        void onMove(double x, double y, double z, double e1, double e2);
    }

    /**
     * Optional; while it is null, taps still send their commands but nothing is notified.
     */
    private MoveListener moveListener;

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public HandControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with a null parent, so it is not attached here; addView at the end of the
        // constructor makes it this layout's child.
        arrowView = LayoutInflater.from(getContext()).inflate(R.layout.arrow_item, null);
        // Must run after arrowView is inflated, because each findViewById call searches that view.
        bindViews();

        e2Layout = (LinearLayout) arrowView.findViewById(R.id.e2);

        this.setOrientation(LinearLayout.VERTICAL);
        this.addView(arrowView);
    }

    // 控件初始化
    private void bindViews() {
        upButton = (ImageView) arrowView.findViewById(R.id.up);
        downButton = (ImageView) arrowView.findViewById(R.id.down);
        leftButton = (ImageView) arrowView.findViewById(R.id.left);
        rightButton = (ImageView) arrowView.findViewById(R.id.right);
        homeButton = (ImageView) arrowView.findViewById(R.id.home);

        zUpButton = (ImageView) arrowView.findViewById(R.id.z_up);
        zDownButton = (ImageView) arrowView.findViewById(R.id.z_down);
        zHomeButton = (ImageView) arrowView.findViewById(R.id.z_home);

        e1UpButton = (ImageView) arrowView.findViewById(R.id.e1_up);
        e1DownButton = (ImageView) arrowView.findViewById(R.id.e1_down);
        e2UpButton = (ImageView) arrowView.findViewById(R.id.e2_up);
        e2DownButton = (ImageView) arrowView.findViewById(R.id.e2_down);

        // Each button gets its own listener instance, but the instances hold no state and dispatch
        // only on the view id, so they all behave the same.
        upButton.setOnClickListener(new ButtonClickListener());
        downButton.setOnClickListener(new ButtonClickListener());
        leftButton.setOnClickListener(new ButtonClickListener());
        rightButton.setOnClickListener(new ButtonClickListener());
        homeButton.setOnClickListener(new ButtonClickListener());
        zUpButton.setOnClickListener(new ButtonClickListener());
        zDownButton.setOnClickListener(new ButtonClickListener());
        zHomeButton.setOnClickListener(new ButtonClickListener());
        e1UpButton.setOnClickListener(new ButtonClickListener());
        e1DownButton.setOnClickListener(new ButtonClickListener());
        e2UpButton.setOnClickListener(new ButtonClickListener());
        e2DownButton.setOnClickListener(new ButtonClickListener());

    }

    // 按键事件监听器
    class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // Direction codes for sendAdjustCommand are 0 up, 1 down, 2 left, 3 right, 4 Z up and
            // 5 Z down. moveStep is read from AppConfig at tap time, so a changed step applies
            // from the next tap.
            switch (view.getId()) {
                case R.id.up:
                    PrintControl.sendAdjustCommand(0, AppConfig.getInstance().moveStep);
                    break;
                case R.id.down:
                    PrintControl.sendAdjustCommand(1, AppConfig.getInstance().moveStep);
                    break;
                case R.id.left:
                    PrintControl.sendAdjustCommand(2, AppConfig.getInstance().moveStep);
                    break;
                case R.id.right:
                    PrintControl.sendAdjustCommand(3, AppConfig.getInstance().moveStep);
                    break;
                case R.id.home://复位指令
                    PrintControl.sendJobCommand(7);// XY home
                    break;
                case R.id.z_up:
                    PrintControl.sendAdjustCommand(4, AppConfig.getInstance().moveStep);
                    break;
                case R.id.z_down:
                    PrintControl.sendAdjustCommand(5, AppConfig.getInstance().moveStep);
                    break;
                case R.id.z_home:
                    PrintControl.sendJobCommand(6);// Z home
                    break;
                case R.id.e1_up:
                    // Tool index 0 is E1 and 1 is E2; the up button passes -5.0 and the down
                    // button +5.0, a fixed amount that does not use moveStep.
                    PrintControl.selectTool(0, -5.0F);
                    break;
                case R.id.e1_down:
                    PrintControl.selectTool(0, 5.0F);
                    break;
                case R.id.e2_up:
                    PrintControl.selectTool(1, -5.0F);
                    break;
                case R.id.e2_down:
                    PrintControl.selectTool(1, 5.0F);
                    break;
                default:
                    break;
            }
            // Runs after the switch on every tap, so the listener is notified even when the id
            // matched no case.
            if (moveListener != null) {
                moveListener.onMove(xPos, yPos, zPos, e1Pos, e2Pos);// 通知监听者各轴坐标
            }
        }

    }
}
