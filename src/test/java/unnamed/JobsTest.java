/*
 * Drives each menu job and control of the MIDlet end to end through Phone's helpers. A test writes
 * a saved game into the record store and lets a new GameScreen read it, then sends keys, touches
 * or commands and steps frames by hand. Results come back from a fresh save, the shown screen,
 * frame pixels or the current music player. Every test shares the one emulator that start() opens.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** One test for each job that the MIDlet offers. */
public class JobsTest {

	/**
	 * The middle row holds tiles 1, 2 and 3, and grid column j lands at board column COLUMN + j.
	 */
	static final int[][] ROW_PIECE = { { 0, 0, 0 }, { 1, 2, 3 }, { 0, 0, 0 } };
	/**
	 * The four ints that play takes: level 1, no cleared cells, gravity 1, score 0.
	 */
	static final int[] LEVEL_1 = { 1, 0, 1, 0 };

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	static List noGameMenu() throws Exception {
		// With the save store gone, the new GameScreen finds no game, so the menu lacks Continue.
		RecordStore.deleteRecordStore("NatureParkData");
		restart();
		return menu();
	}

	@Test
	public void splashPlaysTheThemeThenTheMenuShows() throws Exception {
		world().setState(1);
		SplashCanvas splash = new SplashCanvas(canvas.getMidlet());
		display.setCurrent(splash);
		waitFor(SplashCanvas.class);
		assertEquals("/midi/theme.mid", track());
		splash.keyPressed(Canvas.KEY_NUM5);
		waitFor(List.class);
		assertTrue(display.getCurrent() instanceof List);
		canvas.stopGame();
	}

	@Test
	public void menuOffersContinueOnlyInAGameAndKeepsItsCursor() throws Exception {
		List menu = noGameMenu();
		assertEquals("Menu", menu.getTitle());
		assertEquals(Arrays.asList("New game", "High scores", "Instructions", "More games"),
				Arrays.asList(items(menu)));
		// A saved game in progress, here an empty board with one falling tile, puts Continue
		// first.
		play(new int[13][7], TILE, 6, LEVEL_1);
		menu = menu();
		assertEquals("Continue", items(menu)[0]);
		select(menu, 3);
		command((Command) get(GameScreen.class, "backCommand"));
		assertEquals(3, ((List) display.getCurrent()).getSelectedIndex());
	}

	@Test
	public void newGameStartsEmptyAtLevelOneWithTheGravityProperty() throws Exception {
		select(noGameMenu(), 0);
		int[] game = saved();
		// State 3 is the falling state that resolve() waits for; gravity is 2 although the game
		// starts at level 1.
		assertEquals(3, game[STATE]);
		assertEquals(1, game[LEVEL]);
		assertEquals(2, game[GRAVITY]);
		assertEquals(0, game[SCORE]);
		int piece = 0, next = 0, board = 0;
		// The 91 ints are the 13 by 7 board and the 9 ints a piece's 3 by 3 grid, so the board
		// must be empty while both the falling and the next piece hold tiles.
		for (int i = 0; i < 91; i++) {
			board += game[BOARD + i];
		}
		for (int i = 0; i < 9; i++) {
			piece += game[PIECE + i];
			next += game[NEXT + i];
		}
		assertTrue(board == 0 && piece > 0 && next > 0);
		assertSame(canvas, display.getCurrent());
	}

	@Test
	public void keysMoveRotateAndDrop() throws Exception {
		play(new int[13][7], ROW_PIECE, 1, LEVEL_1);
		// From column 2, two left presses reach 0 and the wall stops the third.
		key(Canvas.KEY_NUM4);
		key(canvas.getKeyCode(Canvas.LEFT));
		key(Canvas.KEY_NUM4);
		assertEquals(0, saved()[COLUMN]);
		// Pressed and released before any frame runs, the key is never seen, so the column stays
		// 0.
		canvas.keyPressed(Canvas.KEY_NUM6);
		canvas.keyReleased(Canvas.KEY_NUM6);
		frames(1);
		assertEquals(0, saved()[COLUMN]);
		// Rotating shifts each colour one place right, the last to the front, so 1, 2, 3 becomes
		// 3, 1, 2 in row 12 after the drop.
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM8);
		resolve();
		int[] game = saved();
		assertEquals(Arrays.asList(3, 1, 2, 0), Arrays.asList(cell(game, 12, 0), cell(game, 12, 1),
				cell(game, 12, 2), cell(game, 12, 3)));
	}

	@Test
	public void touchDragsTapsFlicksAndPresses() throws Exception {
		play(new int[13][7], ROW_PIECE, 1, LEVEL_1);
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas); // showing it again would hide it first, and pause
			waitFor(GameCanvas.class);
		}
		// A 30-pixel drag to the right moves the piece one column, from 2 to 3.
		touch(100, 100, 130, 100);
		frames(1);
		assertEquals(3, saved()[COLUMN]);
		// A press and release 2 pixels apart is a tap and rotates the colours; the 100-pixel
		// downward move after it is a flick straight down and drops the piece.
		touch(80, 150, 82, 152);
		touch(80, 100, 80, 200);
		resolve();
		int[] game = saved();
		assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(cell(game, 12, 3), cell(game, 12, 4),
				cell(game, 12, 5)));
		// A tap in the bottom right corner of the 240 by 320 screen opens the menu, state 1.
		touch(200, 300, 200, 300);
		assertEquals(1, world().getState());
	}

	@Test
	public void landedRunOfThreeExplodesAndScores() throws Exception {
		// The 5 lands between the 5s at columns 2 and 4 and completes a row of three.
		play(board(new int[][] { { 0, 0, 5, 0, 5, 0, 0 } }), TILE, 6, LEVEL_1);
		key(Canvas.KEY_NUM8);
		assertEquals(5, world().getState());
		while (world().getState() == 5) {
			frames(1);
		}
		assertEquals(4, world().getState());
		resolve();
		int[] game = saved();
		assertEquals(3, game[SCORE]);
		for (int c = 0; c < 7; c++) {
			assertEquals(0, cell(game, 12, c));
		}
	}

	@Test
	public void pauseShowsTheGameDarkenedAndResumes() throws Exception {
		play(new int[13][7], ROW_PIECE, 1, LEVEL_1);
		// Key code -7 opens the menu mid-game; its first item returns to the canvas, which then
		// draws the game with less green than the background.
		key(-7);
		List menu = menu();
		select(menu, 0);
		assertSame(canvas, display.getCurrent());
		frames(1);
		int background = 0x4a7a3a, shaded = pixel(60, 200);
		assertTrue(shaded != 0 && (shaded & 0xff00) < (background & 0xff00));
		assertEquals(0xc5da8d, pixel(10, 300));
		// Key code -6 resumes the fall; hiding the canvas goes back to state 1.
		canvas.keyPressed(-6);
		assertEquals(3, world().getState());
		canvas.hideNotify();
		assertEquals(1, world().getState());
	}

	@Test
	public void newGameOverAGameInProgressAsksFirst() throws Exception {
		play(board(new int[][] { { 1, 0, 0, 0, 0, 0, 0 } }), TILE, 6, LEVEL_1);
		select(menu(), 1);
		command(new Command(Texts.get(3), Command.BACK, 1));
		select((List) display.getCurrent(), 1);
		assertTrue(display.getCurrent() instanceof Alert);
		command(new Command(Texts.get(0), Command.OK, 1));
		assertSame(canvas, display.getCurrent());
		// OK on the Alert starts a new game, so the 1 at row 12, column 0 is gone.
		assertEquals(0, cell(saved(), 12, 0));
	}

	/** Column 0 reaches row 1; the piece lands at column 3 and the game is over. */
	static void lastPiece(int score) throws Exception {
		int[][] board = new int[13][7];
		for (int r = 1; r < 13; r++) {
			board[r][0] = 6;
		}
		drop(board, 5, new int[] { 1, 0, 1, score });
	}

	@Test
	public void gameOverShowsTheMessageThenTheHighScores() throws Exception {
		// After 48 frames the state is still 3 with flag 4, which these tests read as game over,
		// set; one more frame gives state 2.
		lastPiece(500);
		frames(48);
		assertEquals(3, world().getState());
		assertTrue(flag(4));
		frames(1);
		assertEquals(2, world().getState());
		canvas.keyPressed(-7);
		assertEquals(1, world().getState());
	}

	static byte[] scores(int[] entries) {
		// The 80 bytes are 20 big-endian ints, four per entry: score, day, month, year. For 300
		// the loop shifts by 24, 16, 8 and 0 and gives bytes 0, 0, 1 and 44.
		byte[] data = new byte[80];
		for (int i = 0; i < entries.length * 4; i++) {
			data[i] = (byte) (entries[i / 4] >> (24 - 8 * (i % 4)));
		}
		return data;
	}

	@Test
	public void highScoresAreKeptAndANewOneTakesItsPlaceWithTodaysDate() throws Exception {
		// 200 falls between 300 and 100 and takes the middle place with today's date, using
		// Calendar's zero-based month plus 1.
		write("NatureParkScore", scores(new int[] { 300, 1, 2, 2020, 100, 3, 4, 2021 }));
		lastPiece(200);
		frames(50);
		Calendar today = Calendar.getInstance();
		assertArrayEquals(scores(new int[] { 300, 1, 2, 2020, 200, today.get(Calendar.DATE),
				today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR), 100, 3, 4, 2021 }),
				record("NatureParkScore"));
	}

	@Test
	public void exitSavesTheGameAndTheNextStartContinuesIt() throws Exception {
		// The 4 at row 12 and one move right must both survive stopGame and a new GameScreen.
		play(board(new int[][] { { 4, 0, 0, 0, 0, 0, 0 } }), ROW_PIECE, 1, LEVEL_1);
		key(Canvas.KEY_NUM6);
		canvas.stopGame();
		restart();
		List menu = menu();
		assertEquals("Continue", menu.getString(0));
		select(menu, 0);
		canvas.keyPressed(-6);
		int[] game = saved();
		assertEquals(3, game[STATE]);
		assertEquals(3, game[COLUMN]);
		assertEquals(4, cell(game, 12, 0));
	}

	@Test
	public void instructionsNameTheDeviceKeys() throws Exception {
		select(noGameMenu(), 2);
		Form form = (Form) display.getCurrent();
		assertEquals("Instructions", form.getTitle());
		String text = ((StringItem) form.get(0)).getText();
		assertTrue(text.indexOf(canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT))) != -1);
		assertTrue(text.indexOf(canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN))) != -1);
		command((Command) get(GameScreen.class, "backCommand"));
		assertTrue(display.getCurrent() instanceof List);
	}

	@Test
	public void moreGamesAsksThePlatformToOpenTheUrl() throws Exception {
		final StringBuffer shown = new StringBuffer();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				shown.append(text);
			}
		});
		select(noGameMenu(), 3);
		// Waits up to 40 times 50 ms for the emulator to report the URL to its message listener.
		for (int i = 0; i < 40 && shown.length() == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(shown.toString().indexOf("http://localhost:8080/games") != -1);
	}

	@Test
	public void eachEventPlaysItsOwnTrackOneAtATime() throws Exception {
		play(new int[13][7], ROW_PIECE, 1, LEVEL_1);
		key(Canvas.KEY_NUM2);
		assertEquals("/midi/cycle.mid", track());
		Object rotate = get(MusicManager.class, "currentPlayer");
		// After 300 ms, the drop's track replaces the rotation's, and the rotation's player field
		// is left null.
		Thread.sleep(300);
		key(Canvas.KEY_NUM8);
		assertEquals("/midi/drop.mid", track());
		assertNull(get(rotate, "player"));
		MusicManager.play(6); // a bomb's track, then its combo's, in one frame
		Object bomb = get(MusicManager.class, "currentPlayer");
		MusicManager.play(11);
		Thread.sleep(1000);
		assertNull(get(bomb, "player"));
	}
}
