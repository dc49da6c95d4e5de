package com.nokia.mid.ui.gestures;

/**
 * Stand-in for the phone's gesture API, which no registry serves: the gestures, as a bit mask,
 * that a registered container wants to receive.
 */
public class GestureInteractiveZone {

	public static final int GESTURE_TAP = 1;
	public static final int GESTURE_FLICK = 2;

	final int gestures;

	public GestureInteractiveZone(int gestures) {
		this.gestures = gestures;
	}
}
