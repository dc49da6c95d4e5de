/*
 * Closes a player once it reports end of media or device unavailable, unless it is already closed,
 * releasing it for the next track.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlayerEndListener implements PlayerListener {

	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA
				|| event == PlayerListener.DEVICE_UNAVAILABLE) {
			if (player.getState() != Player.CLOSED) {
				player.close();
			}
		}
	}

}
