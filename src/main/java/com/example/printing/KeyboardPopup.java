/*
 * Shows an AllKeyBoard in a popup window and edits a target TextView directly. Each key string is
 * appended to the target's text, "del" removes the last character, and confirm calls the optional
 * SendListener before dismissing the popup. Callers set the target with setTargetText before
 * showing; with no target, key input is ignored.
 */
package com.example.printing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.protest.R;
import com.selnero.customui.AllKeyBoard;

/**
 * 自定义键盘弹窗
 */
public class KeyboardPopup extends PopupWindow {

    private Context context;
    private AllKeyBoard keyboard;
    private TextView targetText;
    private SendListener sendListener;

    public KeyboardPopup(Context context, int width) {
        super(context);
        this.context = context;
        initView(width);
    }

    public void setTargetText(TextView targetText) {
        this.targetText = targetText;
    }

    private void dismissPopup() {
        dismiss();
    }

    private void initView(int width) {
        // 加载键盘布局
        View view = LayoutInflater.from(context).inflate(R.layout.popakb, null);
        setContentView(view);
        setWidth(width); // 使用传入的宽度
        // Height is always half the width, so width 440 gives a 440 by 220 popup.
        setHeight(width/2); // 设置高度
        setFocusable(true); // 设置可聚焦

        // 初始化键盘和监听器
        keyboard = (AllKeyBoard) view.findViewById(R.id.keyboard);
        keyboard.setOnAKBListener(new AllKeyBoard.OnAKBListener() {
            @Override
            public void onKeyInput(String str) {
                if (targetText != null) {
                    // "del" is reserved: it deletes a character and is never appended. On empty
                    // text it does nothing.
                    if (str.equals("del")) {
                        String textContent = targetText.getText().toString();
                        if (textContent.length() > 0) {
                            textContent = textContent.substring(0, textContent.length() - 1);
                            targetText.setText(textContent);
                        }
                    } else {
                        targetText.setText(targetText.getText().toString() + str);
                    }
                }
            }

            @Override
            public void onConfirm() {
                // The listener is optional and runs before the popup is dismissed.
                if (sendListener != null) {
                    sendListener.onSend();
                }
                dismissPopup(); // 点击发送后关闭键盘
            }
        });
    }

    // 设置发送监听器
    public void setOnSendListener(SendListener listener) {
        this.sendListener = listener;
    }

    public interface SendListener {
        void onSend();
    }
}
