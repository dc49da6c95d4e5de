/*
 * Full-screen game view that runs a fixed-rate repaint loop on its own thread and turns keys,
 * drags, taps and flicks into calls on a GameScreen. startThread begins the loop, and stopGame
 * ends it while saving scores and the game. Hiding or the -7 key records the current state as the
 * mode and sets state 1. Touch input comes through class a, which reads the static instance, so
 * the constructor sets instance before loading it.
 */
package unnamed;

import com.nokia.mid.appl.np.NatureParkMIDlet;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private final GameScreen world;
	private final Display display;
	private final NatureParkMIDlet midlet;
	private volatile Thread thread;

	private long lastFrameTime;
	private long frameDuration;
	private int lastPointerX;
	private static GameCanvas instance;

	public GameCanvas(final NatureParkMIDlet midlet, final Display display) {
		instance = this;
		setFullScreenMode(true);
		this.midlet = midlet;
		this.display = display;
		if (hasPointerEvents()) {
			try {
				// The class is loaded by name only when the device reports pointer events, so a
				// and its gesture classes are never loaded otherwise; any failure here aborts
				// construction.
				Class.forName("unnamed.a").newInstance();
			} catch (ClassNotFoundException cnfe) {
				throw new RuntimeException(cnfe.getMessage());
			} catch (InstantiationException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		world = new GameScreen(this);
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	public final Display getDisplay() {
		return display;
	}

	public final NatureParkMIDlet getMidlet() {
		return midlet;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		final Thread t = Thread.currentThread();

		try {
			while (t == this.thread) {
				lastFrameTime = System.currentTimeMillis();

				if (isShown()) {
					repaint();
				}

				frameDuration = System.currentTimeMillis() - lastFrameTime;

				// Caps the loop at about one frame per 60 ms: a 10 ms frame waits 50 ms, while a
				// frame of 60 ms or more starts the next one at once. stopGame clears thread
				// without notifying, so the loop ends after the current wait.
				if (frameDuration < 60) {
					synchronized (this) {
						this.wait(60 - frameDuration);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#hideNotify()
	 */
	protected final void hideNotify() {
		if (world != null) {
			world.setMode(world.getState());
			world.setState(1);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	protected final void keyReleased(final int keyCode) {
		// Any key release cancels all four movement directions, not just the one that was pressed.
		world.cancelMoveLeft();
		world.cancelMoveRight();
		world.cancelMoveUp();
		world.cancelMoveDown();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected final void paint(final Graphics g) {
		world.paint(g);
	}

	public final void playMusic(int id) {
		midlet.playMusic(id);
	}

	protected final void pointerDragged(final int x, final int y) {

		// Each horizontal drag of more than 27 px acts as one left or right key press: a press at
		// 100 dragged to 130 gives KEY_NUM6 and moves the anchor to 130.
		if (Math.abs(lastPointerX - x) > 27) {
			keyPressed(lastPointerX > x ? KEY_NUM4 : KEY_NUM6);
			lastPointerX = x;
		}
	}

	public final void onFlick(final float direction) {
		
		// Only flick directions strictly between 1.2 and 1.9 trigger a fast drop; 1.5 does, while
		// 2.0 is ignored.
		if( direction>1.2 && direction<1.9 ) {
			keyPressed(KEY_NUM8);	
		}
		
		
	}

	protected final void keyPressed(final int keyCode) {

		if (world.getState() == 0) {
			if (keyCode == -7) {
				world.setState(1);
			} else if (keyCode == -6) {
				// Returns to the state that the -7 case, hideNotify or stopGame stored as the
				// mode.
				world.setState(world.getMode());
				world.requestRedraw();
			}
		} else if (world.getState() == 2) {
			if (keyCode == -7) {
				world.setState(1);
				world.newHighScore = false;
			}
		} else {
			switch (keyCode) {
			case -7:
				world.setMode(world.getState());
				world.setState(1);
				break;
			case -6:
				// not in use
				break;
			case KEY_NUM2:
				world.rotatePiece();
				break;
			case KEY_NUM4:
				world.moveLeft();
				break;
			case KEY_NUM6:
				world.moveRight();
				break;
			case KEY_NUM8:
				world.startFastDrop();
				break;
			default:
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					world.requestRotate();
					break;
				case Canvas.LEFT:
					world.moveLeft();
					break;
				case Canvas.RIGHT:
					world.moveRight();
					break;
				case Canvas.DOWN:
					world.startFastDrop();
					break;
				case Canvas.FIRE:
					break;
				}
			}
		}
	}

	protected final void pointerPressed(final int x, final int y) {
		lastPointerX = x;

	}

	protected final void pointerReleased(final int x, final int y) {
		

	}

	public final void handlePointer(final int x, final int y) {

		// Clicked the soft key
		boolean clickedSoftKey = false;
		// Division binds tighter than <<, so the right zone starts at twice a third of the width:
		// with a width of 240 and a height of 320, only taps with x > 160 and y > 279 count as -7.
		if (x > getWidth() / 3 << 1 && y > getHeight() - 41) {
			keyPressed(-7);
			clickedSoftKey = true;
		} else if (x < getWidth() / 3 && y > getHeight() - 41) {
			keyPressed(-6);
			clickedSoftKey = true;

		}
		if (!clickedSoftKey && world.getState() == 3) {
			keyPressed(Canvas.KEY_NUM2);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#showNotify()
	 */
	protected final void showNotify() {
		if (world != null) {
			DeviceControl.setLights(0, 100);
			world.requestRedraw();
		}
	}

	public synchronized final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void stopGame() {
		thread = null;
		world.setMode(world.getState());
		world.setState(1);
		world.saveScores();
		world.saveGame();
	}

	public final void vibrate() {
		try {
			display.vibrate(200);
		} catch (IllegalArgumentException e) {
		}
	}
}
