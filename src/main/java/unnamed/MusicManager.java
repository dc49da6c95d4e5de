package unnamed;

public final class MusicManager {

	/**
	 * Index is the id passed to play.
	 */
	private static final String[] TRACKS = { 
		"/midi/theme.mid", 
		"/midi/level_up.mid",
		"/midi/high_score.mid",
		"/midi/game_over.mid", 
		"/midi/star.mid", 
		"/midi/lightning.mid",
		"/midi/bomb.mid", 
		"/midi/combo_5.mid",
		"/midi/combo_4.mid",
		"/midi/combo_3.mid",
		"/midi/combo_2.mid",
		"/midi/combo_1.mid",
		"/midi/drop.mid",
		"/midi/cycle.mid"};

	private static MidiPlayer currentPlayer;

	public static void play(final int id) {
		
		// Ids outside TRACKS are ignored silently, leaving any current track playing.
		if( id<0 || id>=TRACKS.length ) {
			return;
		}
		
		// Only one track plays at a time; the previous one is stopped first.
		if (currentPlayer != null) {
			currentPlayer.stop();
		}

		currentPlayer = new MidiPlayer(TRACKS[id]);

		new Thread(currentPlayer).start();
	}

	/**
	 * Private constructor
	 */
	private MusicManager() {

	}

}
