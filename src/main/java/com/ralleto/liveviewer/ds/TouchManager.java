package com.ralleto.liveviewer.ds;

import android.view.MotionEvent;

/**
 * Keeps the position of every pointer (by pointer id) at the current and the previous touch
 * event. A pointer that is lifted, or not yet down, has no position.
 */
public class TouchManager {
	private final int maxNumberOfTouchPoints;
	private Vector2D[] points;
	private Vector2D[] previousPoints;

	public TouchManager(int maxNumberOfTouchPoints) {
		this.maxNumberOfTouchPoints = maxNumberOfTouchPoints;
		points = new Vector2D[maxNumberOfTouchPoints];
		previousPoints = new Vector2D[maxNumberOfTouchPoints];
	}

	public void update(MotionEvent event) {
		int action = event.getActionMasked();
		previousPoints = points;
		points = new Vector2D[maxNumberOfTouchPoints];
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			return;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex())
				continue;
			int id = event.getPointerId(i);
			if (id < maxNumberOfTouchPoints)
				points[id] = new Vector2D(event.getX(i), event.getY(i));
		}
	}

	/** Movement of pointer id since the previous event; (0,0) unless it was down at both. */
	public Vector2D moveDelta(int id) {
		if (points[id] == null || previousPoints[id] == null)
			return new Vector2D();
		return new Vector2D(points[id].getX() - previousPoints[id].getX(), points[id].getY() - previousPoints[id].getY());
	}

	/** Vector from pointer a to pointer b now, or null when either is not down. */
	public Vector2D getVector(int a, int b) {
		return between(points, a, b);
	}

	/** Vector from pointer a to pointer b at the previous event, or null. */
	public Vector2D getPreviousVector(int a, int b) {
		return between(previousPoints, a, b);
	}

	private static Vector2D between(Vector2D[] p, int a, int b) {
		if (p[a] == null || p[b] == null)
			return null;
		return new Vector2D(p[b].getX() - p[a].getX(), p[b].getY() - p[a].getY());
	}
}
