/*
 * Shows three or four pages in a ViewPager kept in step with a TitleBar: a tab click moves the
 * pager, and a page change selects the matching tab. While a print is heating and not paused, page
 * 1 is refused from both paths with a toast. The page list is fixed at creation from AppConfig's
 * heating flag and its custom buttons.
 */
package com.example.protest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selnero.customui.TitleBar;
import com.makebase.adapter.AppConfig;
import com.makebase.adapter.mpagerAdapter;
import com.evbenor.menufragment.ConfigFragment;
import com.evbenor.menufragment.CustomFragment;
import com.evbenor.menufragment.HandControlFrame;
import com.evbenor.menufragment.PrintingFragment;
import com.evbenor.menufragment.ReadyFragment;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends BaseFragmentActivity {

	private ViewPager viewPager;
	private TitleBar titleBar;
	private mpagerAdapter pagerAdapter;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * A snapshot of AppConfig.heating taken in initFragments; it is not updated later.
	 */
	private boolean isPrinting = false;
	private PrintingFragment printingFragment;
	/**
	 * Refreshed from AppConfig.jobPaused on every tab click and page change, so pausing lifts the
	 * page-1 block without recreating the activity.
	 */
	private boolean printingBlocked = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_truemenu);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.selectTab(0);
		titleBar.setOnBarClickListener(new TitleBar.TitleBarClickListener() {
			
			@Override
			public void onTabSelected(View tabView, int tabPosition) {
				printingBlocked = AppConfig.getInstance().jobPaused;
				// On refusal, the tab bar goes back to the pager's current page and the pager
				// stays where it was.
				if (isPrinting && !printingBlocked) {
					if (tabPosition == 1) {
						Toast.makeText(getApplicationContext(), "打印中,不能进入手控页面", Toast.LENGTH_SHORT).show();
						int cur = viewPager.getCurrentItem();
						titleBar.selectTab(cur);
						return;
					}
				}
				viewPager.setCurrentItem(tabPosition, true);
			}
		});
		
		// Must run before the adapter is built, because mpagerAdapter is given this list.
		initFragments();
		
		pagerAdapter = new mpagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		setupPageListener();
		
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		Log.e("MenuActivity onStart", "MenuActivity onStart");
	}

	private void setupPageListener() {
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				printingBlocked = AppConfig.getInstance().jobPaused;
				if (isPrinting && !printingBlocked) {
					if (position == 1) {
						Toast.makeText(getApplicationContext(), "打印中,不能进入手控页面", Toast.LENGTH_SHORT).show();
						// 根据当前标签跳过手控页面
						int pos = titleBar.getPosition();
						switch (pos) {
						case 0:
							position = 2;
							break;
						case 2:
							position = 0;
							break;
						default:
							break;
						}
						viewPager.setCurrentItem(position, true);
					}
				}
				titleBar.selectTab(position);
			}
		});
	}

	private void initFragments() {
		isPrinting = AppConfig.getInstance().heating;
		ReadyFragment readyFragment = new ReadyFragment();
		printingFragment = new PrintingFragment();
		HandControlFrame handControlFrame = new HandControlFrame();
		ConfigFragment configFragment = new ConfigFragment();
		CustomFragment customFragment = new CustomFragment();
		// When heating, page 0 is the printing fragment and the first tab is relabelled; otherwise
		// page 0 is the ready fragment. The custom page is added only for a non-empty button list.
		if (isPrinting) {
			fragments.add(printingFragment);
			titleBar.setTag1("打印中");
		} else {
			fragments.add(readyFragment);
		}
		fragments.add(handControlFrame);
		fragments.add(configFragment);
		if (AppConfig.getInstance().customButtons != null && AppConfig.getInstance().customButtons.size() > 0) {
			fragments.add(customFragment);
		}
	}
	
	
}
