/*
 * Shows a tool menu whose FileSelectView reports a chosen position, which this fragment maps to a
 * settings, slicing, Wi-Fi, binding or about screen, or to a language picker. The language picker
 * feeds the tapped index into a confirmation dialog; confirming stores it in the "language"
 * preferences, relaunches MainActivity and kills the process. onSaveInstanceState and onCreate
 * carry the hidden flag across recreation so the fragment comes back with the same visibility.
 */
package com.example.printing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.example.protest.AboutActivity;
import com.example.protest.BindActivity;
import com.example.protest.MainActivity;
import com.example.protest.NetConnectActivity;
import com.example.protest.R;
import com.example.protest.SliceActivity;
import com.example.protest.SysConfig;
import com.selnero.customui.FileSelectView;
import com.selnero.customui.LoadingDialog;
import com.makebase.adapter.AppConfig;
import com.evbenor.toolsutil.ToolUtils;

public class ToolBoxFragment extends Fragment {

	public static String toolBoxTag = "ToolBoxFragment";
	private FileSelectView fileSelectView;
	private LoadingDialog languageDialog;
	public ToolBoxFragment() {
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.frame_toolbox,null);
		setupFileSelect(rootView);
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on recreation: the flag saved in onSaveInstanceState is replayed as a hide or show
		// transaction, so a fragment that was hidden before stays hidden.
		if (savedInstanceState != null) {
			boolean isSupportHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (isSupportHidden) {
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

	private void setupFileSelect(View root){

		fileSelectView = (FileSelectView)root.findViewById(R.id.fileselect);
		fileSelectView.setOnChooseListener(new FileSelectView.ChooseListener() {
			@Override
			public void onChoose(int position) {
				// Positions 0 and 1 are refused with a toast while heating is on and the job is
				// not paused; once paused, or when not heating, the screen opens. Positions 2 to 5
				// have no such check, and any other position does nothing.
				switch(position){
				case 0://配置设置
					if(AppConfig.getInstance().heating && !AppConfig.getInstance().jobPaused){
						Toast.makeText(getActivity(), getResources().getString(R.string.printing), Toast.LENGTH_SHORT).show();
					}
					else{
						Intent sysConfigActivity = new Intent(getActivity(),SysConfig.class);
						startActivity(sysConfigActivity);
					}
					break;
				case 1://模型切片
					if(AppConfig.getInstance().heating && !AppConfig.getInstance().jobPaused){
						Toast.makeText(getActivity(), getResources().getString(R.string.printing), Toast.LENGTH_SHORT).show();
					}
					else{
						Intent sliceActivity = new Intent(getActivity(),SliceActivity.class);
						startActivity(sliceActivity);
					}
					break;
				case 2://WIFI设置
					Intent wifiConnectActivity = new Intent(getActivity(),NetConnectActivity.class);
					startActivity(wifiConnectActivity);
					break;
				case 3:
					Intent bindActivity = new Intent(getActivity(), BindActivity.class);
					startActivity(bindActivity);
					break;
				case 4://关于
					Intent aboutActivity = new Intent(getActivity(),AboutActivity.class);
					startActivity(aboutActivity);
					break;
				case 5:
					// The tapped row's index (0 or 1) goes straight to confirmLanguageChange; the
					// choice list itself stays open behind the confirmation dialog.
					showLanguageDialog( new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirmLanguageChange(which);
						} });
					break;
				}
				
			}
		});
	}

	private Dialog showLanguageDialog( DialogInterface.OnClickListener singleListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.ChooseDialog);
		builder.setTitle(getResources().getString(R.string.language));
		SharedPreferences pref = getActivity().getSharedPreferences("language",Context.MODE_PRIVATE);
		// The stored index preselects a row; with nothing stored, the default 1 selects the second
		// entry, "English".
		int currentLanguage = pref.getInt("language",1);
		String[] languageStrings = {"中文","English"};
		builder.setSingleChoiceItems(languageStrings,currentLanguage, singleListener);
		// Not cancelable, so back presses and outside taps do not close it; it closes through the
		// positive button or when a confirmed change ends the process.
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.nosave), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	private void confirmLanguageChange(final int language){
		languageDialog = ToolUtils.createProgressDialog(getActivity());
		languageDialog.setTitle(getResources().getString(R.string.changelanguage));
        languageDialog.setPositiveText(getResources().getString(R.string.dlgsubmit));
        languageDialog.setNegativeText(getResources().getString(R.string.cancel));
        Point windowSize=new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(windowSize);
		// Half the screen width and 40% of its height; on a 1280x800 display that is 640x320
		// pixels.
		int dialogWidth = (int) (windowSize.x * 0.5F);
		int dialogHeight = (int) (windowSize.y * 0.4F);
		languageDialog.setSize(dialogWidth, dialogHeight);
		languageDialog.setActionListener(new LoadingDialog.DialogActionListener() {
			@Override
			public void onPositive() {
				// Writes the index under the same file and key that showLanguageDialog reads, so
				// the next picker preselects it.
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("language",Context.MODE_PRIVATE).edit();
				editor.putInt("language",language);
				editor.apply();
				languageDialog.dismiss();
				// Restart the app so the new language takes effect
				Intent intent = new Intent();
			   	intent.setClass(getActivity(),MainActivity.class);
			   	// The launch is issued before killProcess below; nothing after killProcess runs in
			   	// this process.
			   	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			   	getActivity().startActivity(intent); 	              
			   	android.os.Process.killProcess(android.os.Process.myPid());
			}
			@Override
			public void onNegative() {
				// Cancelling only closes the confirmation; the stored language stays as it was.
				languageDialog.dismiss();
			}
		});
		languageDialog.show();
	}

}
