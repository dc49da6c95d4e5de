/*
 * Builds the splash and game canvases up front and shows the splash; the splash later calls
 * showGame, which starts the game canvas's frame thread and switches the display to it. destroyApp
 * stops that thread and saves game state before notifying the platform.
 */
package com.nokia.mid.appl.np;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MusicManager;
import unnamed.SplashCanvas;

public final class NatureParkMIDlet extends MIDlet {

	private final SplashCanvas splashCanvas;
	private final GameCanvas gameCanvas;

	public final boolean moreGamesEnabled;
	public final String moreGamesUrl;

	public NatureParkMIDlet() {

		splashCanvas = new SplashCanvas(this);
		gameCanvas = new GameCanvas(this, Display.getDisplay(this));

		Display.getDisplay(this).setCurrent(splashCanvas);

		String gamesStatus = getAppProperty("more_games_status");

		// Calling equalsIgnoreCase on the literal makes a missing property (null) count as off;
		// only "on", in any letter case, enables it.
		if ("on".equalsIgnoreCase(gamesStatus)) {
			moreGamesEnabled = true;
		} else {
			moreGamesEnabled = false;
		}

		moreGamesUrl = getAppProperty("more_games_url");

	}

	/**
	 * Destroys this application by stopping the GameCanvas thread and notifying
	 * the destruction of the application to the manager.
	 */
	public final void destroyApp(boolean unconditional) {
		gameCanvas.stopGame();
		notifyDestroyed();
	}

	protected final void pauseApp() {
		// do nothing
	}

	public static void playMusic(int id) {
		MusicManager.play(id);
	}

	protected final void startApp() {
	}

	public final void showGame() {
		gameCanvas.startThread();
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
}
