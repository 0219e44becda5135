/*
 * Immutable pen point with its capture time, used to get drawing speed from an earlier point.
 */
package com.fenmevia.signature;

public class TimedPoint {
	public final float x;
	public final float y;
	public final long timestamp;
	
	public TimedPoint(float x, float y, long timestamp) {
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}
	
	private float distanceTo(TimedPoint startPoint) {
		return (float) Math.sqrt(Math.pow(x - startPoint.x, 2) + Math.pow(y - startPoint.y, 2));
	}
	
	public float speedTo(TimedPoint startPoint) {
		// Equal timestamps make the divisor zero, giving Infinity, or NaN if the points coincide.
		return distanceTo(startPoint) / (timestamp - startPoint.timestamp);
	}
}
