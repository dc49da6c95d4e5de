package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API backlight control, which no registry serves. The
 * emulator has no backlight, so the call does nothing.
 */
public final class DeviceControl {

	/**
	 * Does nothing in this stub, unlike the Nokia UI API, which sets the backlight.
	 */
	public static void setLights(int num, int level) {
	}

	private DeviceControl() {
	}
}
