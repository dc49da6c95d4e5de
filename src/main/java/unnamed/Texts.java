/*
 * Maps text ids, which are array positions, to the game's texts, and fills a text's %i markers
 * from args.
 */
package unnamed;

/**
 * The game's texts by id. In text 14 the markers %0 to %4 stand for the args.
 */
final class Texts {

	private static final String[] TEXTS = {
		"OK",
		"End the game in progress and start a new one?",
		"More games",
		"Back",
		"New game",
		"Instructions",
		"High scores",
		"High scores",
		"Game over",
		"Exit",
		"DD.MM.YYYY",
		"Continue",
		"Back",
		"Menu",
		"4 or %0: move left\n"
			+ "6 or %1: move right\n"
			+ "2: rotate the colours (%4 too while falling)\n"
			+ "8 or %3: drop\n"
			+ "Touch: drag sideways to move, tap to rotate, flick down to drop. "
			+ "Tap the bottom right corner for the menu and the bottom left corner to resume a paused game."};

	static String get(final int id) {
		return get(id, null);
	}

	static String get(final int id, final String[] args) {
		String text = TEXTS[id];
		// Null args leave the text as it is. Arg i replaces only the first %i and is dropped if
		// the text has none, so args[2] never reaches text 14, while args[3] turns "8 or %3" into
		// "8 or <D>".
		for (int i = 0; args != null && i < args.length; i++) {
			final int index = text.indexOf("%" + i);
			if (index != -1) {
				text = text.substring(0, index) + args[i] + text.substring(index + 2);
			}
		}
		return text;
	}

	private Texts() {
	}
}
