/*
 * Shows a splash image full screen and hands over to the game exactly once, through dismiss, after
 * a three-second timer, any key press, a short tap or the canvas being hidden. showNotify starts
 * the timer thread and plays track 0.
 */
package unnamed;

import com.nokia.mid.appl.np.NatureParkMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

	private Image splashImage;
	private final NatureParkMIDlet midlet;
	private boolean dismissed;
	private int x;
	private int y;

	public SplashCanvas(final NatureParkMIDlet midlet) {
		// Turn on full screen mode
		setFullScreenMode(true);

		this.midlet = midlet;

		try {
			// On failure splashImage stays null and paint draws nothing.
			splashImage = Image.createImage("/splash.png");

		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		try {
			Thread.sleep(3000);
			dismiss();
		} catch (final InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#hideNotify()
	 */
	protected final void hideNotify() {
		dismiss();
	}

	/**
	 * The synchronized dismissed flag lets only the first caller switch to the game; showGame
	 * itself hides this canvas, so the hideNotify call that follows finds the flag already set.
	 */
	private synchronized void dismiss() {
		if (!dismissed) {
			dismissed = true;
			splashImage = null;
			midlet.showGame();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected final void keyPressed(final int keyCode) {
		dismiss();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected final void paint(final Graphics g) {
		if (splashImage != null) {
			g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#pointerDragged(int, int)
	 */
	protected final void pointerDragged(int x, int y) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
	 */
	protected final void pointerPressed(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#pointerReleased(int, int)
	 */
	protected final void pointerReleased(int x, int y) {
		// Counts as a tap only if the release is within 9 px of the press on both axes: a press at
		// (50,50) released at (58,45) dismisses, but one released at (50,62) does not.
		if (Math.abs(this.x - x) < 10 && Math.abs(this.y - y) < 10) {
			dismiss();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#showNotify()
	 */
	protected final void showNotify() {
		this.repaint();
		// Each showNotify starts another timer thread; the dismissed flag stops the extra threads
		// from calling showGame again.
		new Thread(this).start();

		NatureParkMIDlet.playMusic(0);
	}

}
