/*
 * Shows the shared ConsoleLog lines in a list and refreshes them every two seconds through a
 * handler loop, which onCreateView starts and onDestroyView stops. Typed text goes to
 * PrintControl.sendGcode only when AppConfig reports no print running and the serial link open;
 * otherwise a toast explains why. Text is entered through a KeyboardPopup shown under the field in
 * place of the system keyboard, and the popup's send callback reuses the send button's listener.
 * The fragment's hidden or shown state is saved and reapplied when it is recreated.
 */
package com.example.printing;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.protest.R;
import com.selnero.customui.LightButton;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.PopupListAdapter;
import com.evbenor.toolsutil.PrintControl;
import com.socket.ConsoleLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ConsoleFragment extends Fragment implements View.OnClickListener {
	public static String TAG = "ConsoleFragment";
	private LightButton clearButton, sendButton;
	private CheckBox scrollCheck;
	private ListView listView;
	private EditText inputText;
	private PopupListAdapter adapter;
	private KeyboardPopup popup;
	private LinearLayout consoleLayout;
	private String sentHistory = "";
	
	private Handler handler = new Handler();

	private List<String> lines = new ArrayList<String>();
	/**
	 * Each run takes the ConsoleLog.lines reference into the adapter, jumps to the last row when
	 * auto-scroll is checked, asks the service listener to connect the socket, then reposts itself
	 * 2000 ms later. The loop keeps going until onDestroyView removes it.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			lines = ConsoleLog.lines;
			// The cast holds only while ConsoleLog.lines is an ArrayList; any other List type
			// throws ClassCastException here.
			adapter.updateItems((ArrayList<String>) lines);
			if (scrollCheck.isChecked()) {
				// getCount() - 1 is the last index, so 10 lines select row 9.
				listView.setSelection(adapter.getCount() - 1);
			}
			AppConfig.getInstance().serviceListener.connectSocket();
			handler.postDelayed(this, 2000);
		}
	};

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frame_console, null);

		listView = (ListView) view.findViewById(R.id.console_lv);
		// The list starts disabled; the scroll checkbox enables it again only while auto-scroll is
		// unchecked.
		listView.setEnabled(false);
		lines = ConsoleLog.lines;
		adapter = new PopupListAdapter(lines, getActivity(), 0);
		listView.setAdapter(adapter);
		scrollCheck = (CheckBox) view.findViewById(R.id.scroll);
		listView.setSelection(listView.getBottom());
		inputText = (EditText) view.findViewById(R.id.console_et);

		// get the layout and set the click listener
		consoleLayout = (LinearLayout) view.findViewById(R.id.console_layout);

		clearButton = (LightButton) view.findViewById(R.id.lb_clear);
		clearButton.setOnLBClickListener(new LightButton.ClickListener() {
			@Override
			public void onLightClick(boolean isLightUp, View lightbutton) {
				ConsoleLog.clear();
			}
		});

		scrollCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both settings follow the checkbox in opposite directions: when it is checked,
				// the list is disabled and ConsoleLog auto-scroll is on.
				listView.setEnabled(!scrollCheck.isChecked());
				ConsoleLog.setAutoScroll(scrollCheck.isChecked());
			}
		});
		sendButton = (LightButton) view.findViewById(R.id.lb_send);
		// Declared final so the popup's send callback can call it. The input is cleared only after
		// a successful send, and the keyboard is hidden on every branch.
		final LightButton.ClickListener sendListener = new LightButton.ClickListener() {
			@Override
			public void onLightClick(boolean islightUp, View lightButton) {
				// Send command to printer

				if (!AppConfig.getInstance().printing) {
					if (AppConfig.getInstance().serialOpen) {
						PrintControl.sendGcode(10, inputText.getText().toString());
						inputText.setText("");
					} else {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.connecting),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.heating),
							Toast.LENGTH_SHORT).show();
				}
				hideKeyboard(lightButton);
			}
		};
		sendButton.setOnLBClickListener(sendListener);

		consoleLayout.setOnClickListener(this);
		// Stops the system keyboard from opening on its own when the window gains focus.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Reflection picks the method name for the running SDK level so the field gains focus
		// without raising the system keyboard. Any failure is caught and printed, including a null
		// name on levels below both checks.
		try {
			String methodName = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				methodName = "setShowSoftInputOnFocus";
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				methodName = "setSoftInputShownOnFocus";
			final Method method = EditText.class.getMethod(methodName,
					boolean.class);
			method.setAccessible(true);
			method.invoke(inputText, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		inputText.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The popup is dismissed and shown again so that it attaches to the touched field.
				// Returning false lets the EditText still handle the touch itself.
				popup.dismiss();
				showPopup((TextView) v);
				return false;
			}
		});

		// 显示数字软键盘弹窗
		Point outSize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
		// The popup is 70% of the display width, so a 1280 px screen gives 896 px.
		popup = new KeyboardPopup(getActivity(), // context
				(int) (outSize.x * 0.7));
		popup.setOnSendListener(new KeyboardPopup.SendListener() {
			@Override
			public void onSend() {
				// The text is recorded before the send listener runs, so it is kept even when that
				// listener refuses to send.
				sentHistory += inputText.getText().toString() + "\n";
				sendListener.onLightClick(true, sendButton);
			}
		});
		// The first refresh runs 1000 ms after the view is created; after that the runnable
		// reposts itself every 2000 ms.
		handler.postDelayed(refreshRunnable, 1000);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Without this removal the runnable would keep firing and touching the views of a
		// destroyed layout.
		handler.removeCallbacks(refreshRunnable);
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reapplies the visibility that onSaveInstanceState stored under the same key.
		if (savedInstanceState != null) {
			boolean isHidden = savedInstanceState
					.getBoolean("STATE_SAVE_IS_HIDDEN");

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (isHidden) {
				ft.hide(this);
			} else {
				ft.show(this);
			}
			ft.commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden());
	}

	private void showPopup(TextView v) {
		popup.setTargetText(v);
		int[] cent = new int[2];
		v.getLocationInWindow(cent);
		// Drops the popup directly below the field with no offset.
		popup.showAsDropDown(v, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Clicking the console layout background hides the keyboard.
		hideKeyboard(v);
	}

	private void hideKeyboard(View v) {
		// 隐藏输入法键盘
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}
}
