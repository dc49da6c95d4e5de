/*
 * Plays one MIDI resource on whichever thread runs it while another thread may stop it; run and
 * stop touch the player and the stopped flag only while holding this object's lock.
 * PlayerEndListener closes the player when playback finishes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MidiPlayer implements Runnable {

	private final String path;
	private Player player;
	private boolean stopped;

	public MidiPlayer(final String path) {
		if( path==null || path.equals("")) {
			throw new IllegalArgumentException("midiPath");
		}
		
		this.path = path;
	}

	public final void run() {
		try {
			// The player is created outside the lock, so stop is not held up while the resource
			// loads.
			final Player created = Manager.createPlayer(getClass().getResourceAsStream(path),
					"audio/midi");
			created.addPlayerListener(new PlayerEndListener());
			synchronized (this) {
				if (stopped) {
					created.close();
					return;
				}
				player = created;
				player.start();
			}
		} catch (IOException e) {

			e.printStackTrace();
		} catch (MediaException e) {

			e.printStackTrace();
		}
	}

	/**
	 * If stop is called before run has created the player, run closes it unplayed.
	 */
	public final synchronized void stop() {
		stopped = true;
		if (player != null) {
			try {
				if (player.getState() != Player.CLOSED) {
					player.stop();
					player.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		player = null;
		
	}
}
