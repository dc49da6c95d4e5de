package com.nokia.mid.ui.gestures;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Stand-in for the phone's gesture API, which no registry serves. The phone's recogniser is
 * replaced by one over MicroEmulator's pointer input: the MIDlet's DisplayAccess is wrapped, so
 * it sees each press and release before the shown container does. A press and release less than
 * 10 pixels apart on each axis is a tap at the press point, any other release a flick in the
 * direction of the movement. The gesture reaches the container's listener through
 * Display.callSerially, in turn with the MIDlet's other events.
 */
public final class GestureRegistrationManager implements InvocationHandler {

	private static final Hashtable zones = new Hashtable();
	private static final Hashtable listeners = new Hashtable();

	private final DisplayAccess target;
	private int pressX;
	private int pressY;

	private GestureRegistrationManager(DisplayAccess target) {
		this.target = target;
	}

	public static boolean register(Object container, GestureInteractiveZone gestureInteractiveZone) {
		zones.put(container, gestureInteractiveZone);
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (!Proxy.isProxyClass(access.getDisplayAccess().getClass())) {
			access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(
					DisplayAccess.class.getClassLoader(), new Class[] { DisplayAccess.class },
					new GestureRegistrationManager(access.getDisplayAccess())));
		}
		return true;
	}

	public static void setListener(Object container, GestureListener listener) {
		listeners.put(container, listener);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("pointerPressed")) {
			pressX = ((Integer) args[0]).intValue();
			pressY = ((Integer) args[1]).intValue();
		} else if (method.getName().equals("pointerReleased")) {
			int dx = ((Integer) args[0]).intValue() - pressX;
			int dy = ((Integer) args[1]).intValue() - pressY;
			if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
				recognised(GestureInteractiveZone.GESTURE_TAP, 0);
			} else {
				recognised(GestureInteractiveZone.GESTURE_FLICK, (float) Math.atan2(dy, dx));
			}
		}
		return method.invoke(target, args);
	}

	private void recognised(int type, float direction) {
		final Displayable container = target.getCurrent();
		if (container == null || !container.isShown()) {
			return;
		}
		final GestureInteractiveZone zone = (GestureInteractiveZone) zones.get(container);
		final GestureListener listener = (GestureListener) listeners.get(container);
		if (zone == null || listener == null || (zone.gestures & type) == 0) {
			return;
		}
		final GestureEvent event = new GestureEvent(type, pressX, pressY, direction);
		target.getDisplay().callSerially(new Runnable() {
			public void run() {
				listener.gestureAction(container, zone, event);
			}
		});
	}
}
