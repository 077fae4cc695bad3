package com.ralleto.liveviewer.ds;

/**
 * A 2D vector of screen coordinates, used by the pinch and pan gestures.
 */
public class Vector2D {
	private float x;
	private float y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Adds v to this vector in place and returns this. */
	public Vector2D add(Vector2D v) {
		x += v.x;
		y += v.y;
		return this;
	}

	/** Returns a new vector, this one turned by angle radians. */
	public Vector2D rotate(float angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		return new Vector2D((float) (x * cos - y * sin), (float) (x * sin + y * cos));
	}

	/** The signed angle in radians that turns a onto b, in (-pi, pi]. */
	public static float getSignedAngleBetween(Vector2D a, Vector2D b) {
		return (float) Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}
}
