package unnamed;

import com.nokia.mid.ui.gestures.GestureEvent;
import com.nokia.mid.ui.gestures.GestureInteractiveZone;
import com.nokia.mid.ui.gestures.GestureListener;
import com.nokia.mid.ui.gestures.GestureRegistrationManager;

/**
 * Gesture listener for the game canvas; loaded by name from GameCanvas.
 */
public final class a implements GestureListener {

	/**
	 * Registers this listener on the game canvas, so GameCanvas.getInstance() must already be set.
	 */
	public a() {
		final GestureInteractiveZone giz = new GestureInteractiveZone(63);
		GestureRegistrationManager.register(GameCanvas.getInstance(), giz);
		GestureRegistrationManager.setListener(GameCanvas.getInstance(), this);
	}

	public final void gestureAction(Object container,
			GestureInteractiveZone gestureInteractiveZone, GestureEvent event) {

		// A tap is routed like a pointer press at its start point; a flick passes its direction to
		// onFlick.
		if (event.getType() == GestureInteractiveZone.GESTURE_TAP) {
			GameCanvas.getInstance().handlePointer(event.getStartX(), event.getStartY());

		} else if (event.getType() == GestureInteractiveZone.GESTURE_FLICK) {
			GameCanvas.getInstance().onFlick(event.getFlickDirection());

		}

	}

}
