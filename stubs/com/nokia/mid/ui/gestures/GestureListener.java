package com.nokia.mid.ui.gestures;

/**
 * Stand-in for the phone's gesture API, which no registry serves: receives the gestures that
 * GestureRegistrationManager recognises on a registered container.
 */
public interface GestureListener {

	void gestureAction(Object container, GestureInteractiveZone gestureInteractiveZone,
			GestureEvent event);
}
