/*
 * Broadcast receiver that only logs the action of each intent it receives; it starts nothing and
 * keeps no state.
 */
package com.example.protest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		 Log.e("LibraryTestActivity", "recevie boot completed ... " +
		 intent.getAction());
		 Log.e("qq", "qq");
	}

	
}
