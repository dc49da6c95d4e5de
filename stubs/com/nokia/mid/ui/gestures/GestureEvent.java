package com.nokia.mid.ui.gestures;

/**
 * Stand-in for the phone's gesture API, which no registry serves: one recognised gesture.
 */
public class GestureEvent {

	private final int type;
	private final int startX;
	private final int startY;
	private final float flickDirection;

	GestureEvent(int type, int startX, int startY, float flickDirection) {
		this.type = type;
		this.startX = startX;
		this.startY = startY;
		this.flickDirection = flickDirection;
	}

	public int getType() {
		return type;
	}

	public int getStartX() {
		return startX;
	}

	public int getStartY() {
		return startY;
	}

	/** The angle of the movement in radians, y downwards: straight down is about 1.57. */
	public float getFlickDirection() {
		return flickDirection;
	}
}
