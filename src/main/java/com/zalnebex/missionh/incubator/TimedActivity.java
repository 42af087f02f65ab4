/*
 * Runs an inactivity timer: each user interaction or resume reposts a 30-second callback on one
 * shared static handler, and onStop cancels it. When the timer fires, system screen brightness is
 * set to 0 and the MOTHER package's launch intent is started, while onResume writes BRIGHTNESS
 * back.
 */
package com.zalnebex.missionh.incubator;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

public class TimedActivity extends Activity {

	public static int BRIGHTNESS;
	/**
	 * Static, so every instance posts to one handler; handleMessage does nothing, and the handler
	 * only runs posted callbacks.
	 */
	public static Handler appResetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	private ContentResolver cResolver;
	public static final long RESET_TIMEOUT = 1000 * 30;
	public static final String MOTHER = "com.zalnebex.missionh.reproductionlab";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cResolver = this.getContentResolver();
		
		// Full brightness on create; the reset callback sets it to 0, and onResume restores it.
		BRIGHTNESS = 255;
		Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,
				BRIGHTNESS);
	}

	// After inactivity: dim the screen and return to the mother app
	private Runnable appResetCallback = new Runnable() {
		@Override
		public void run() {
			Settings.System.putInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS, 0);
			Intent intent = getPackageManager().getLaunchIntentForPackage(MOTHER);
			// If MOTHER has no launch intent, the screen stays dimmed and nothing is started.
			if (intent == null) {
				return;
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	};

	public void resetTimer() {
		// Removing first keeps at most one pending callback, so each interaction restarts the full
		// 30 seconds.
		appResetHandler.removeCallbacks(appResetCallback);
		appResetHandler.postDelayed(appResetCallback, RESET_TIMEOUT);
	}

	public void stopTimer() {
		appResetHandler.removeCallbacks(appResetCallback);
	}

	@Override
	public void onUserInteraction() {
		resetTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,
				BRIGHTNESS);
		resetTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopTimer();
	}

}
