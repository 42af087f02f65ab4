package com.zalnebex.missionh.incubator;

import android.os.Bundle;
import android.widget.FrameLayout;

import processing.android.PFragment;

/**
 * Launcher: hosts the Incubator sketch full screen.
 */
public class MainActivity extends TimedActivity {

	/**
	 * Set in onCreate; onRestart comes only after a stop, so it always finds the sketch.
	 */
	Incubator sketch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		setContentView(frame);
		sketch = new Incubator();
		new PFragment(sketch).setView(frame, this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A visitor who comes back gets a new game.
		sketch.reinit();
	}
}
