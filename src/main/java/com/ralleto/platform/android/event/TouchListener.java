package com.ralleto.platform.android.event;

import android.view.MotionEvent;

/**
 * Gets the touch events of a preview view.
 */
public interface TouchListener {
	void passTouchEvent(MotionEvent event);
}
