/*
 * Checks the rules the jobs rest on, mostly by laying tiles at the bottom of a board, dropping one
 * tile and reading cells, score and level from the save. Runs, inert tiles, special tiles, chains,
 * level steps, the landing delay, game over, the top row, the save round trip and text markers
 * each get a test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	static int[] drop(int[][] bottom) throws Exception {
		// A 5 lands at column 3 and only gives the runs laid in columns 0 to 2 a turn to resolve.
		return Phone.drop(board(bottom), 5, new int[] { 1, 0, 1, 0 });
	}

	@Test
	public void runsOfThreeMatchInRowsColumnsAndBothDiagonals() throws Exception {
		int[] row = drop(new int[][] { { 2, 2, 2, 0, 0, 0, 0 } });
		assertEquals(0, cell(row, 12, 0) + cell(row, 12, 1) + cell(row, 12, 2));
		int[] column = drop(new int[][] { { 2, 0, 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0, 0, 0 },
				{ 2, 0, 0, 0, 0, 0, 0 } });
		assertEquals(0, cell(column, 12, 0));
		// The 2s at (10,0), (11,1) and (12,2) go as a downward diagonal, while the two 3s stay.
		int[] down = drop(new int[][] { { 2, 0, 0, 0, 0, 0, 0 }, { 3, 2, 0, 0, 0, 0, 0 },
				{ 4, 3, 2, 0, 0, 0, 0 } });
		assertArrayEquals(new int[] { 0, 3, 4, 0, 3, 0 }, new int[] { cell(down, 11, 1),
				cell(down, 11, 0), cell(down, 12, 0), cell(down, 10, 0), cell(down, 12, 1),
				cell(down, 12, 2) });
		int[] up = drop(new int[][] { { 0, 0, 2, 0, 0, 0, 0 }, { 0, 2, 3, 0, 0, 0, 0 },
				{ 2, 3, 4, 0, 0, 0, 0 } });
		assertArrayEquals(new int[] { 0, 3, 0, 3, 4 }, new int[] { cell(up, 12, 0),
				cell(up, 12, 1), cell(up, 11, 1), cell(up, 11, 2), cell(up, 12, 2) });
	}

	@Test
	public void tilesSixToNineNeverMatch() throws Exception {
		// Runs of 9, 8, 7 and 6 in rows 9 to 12 stay put and score nothing.
		int[][] bottom = { { 9, 9, 9, 0, 0, 0, 0 }, { 8, 8, 8, 0, 0, 0, 0 },
				{ 7, 7, 7, 0, 0, 0, 0 }, { 6, 6, 6, 0, 0, 0, 0 } };
		int[] game = drop(bottom);
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 3; c++) {
				assertEquals(bottom[r][c], cell(game, 9 + r, c));
			}
		}
		assertEquals(0, game[SCORE]);
	}

	@Test
	public void specialTilesClearTheirArea() throws Exception {
		// Level 2, with level 1's quota of 30 × 1² cells already cleared.
		int[] level2 = { 2, 30, 1, 0 };
		// The bomb lands at (10,3); row 11, columns 2 to 4, goes, while row 12 stays.
		int[] bomb = Phone.drop(board(new int[][] { { 0, 0, 1, 2, 1, 0, 0 }, { 4, 0, 2, 1, 2, 0, 0 } }), 9,
				level2);
		assertArrayEquals(new int[] { 4, 2, 1, 2, 0, 0, 0 }, new int[] { cell(bomb, 12, 0),
				cell(bomb, 12, 2), cell(bomb, 12, 3), cell(bomb, 12, 4), cell(bomb, 11, 2),
				cell(bomb, 11, 3), cell(bomb, 11, 4) });
		// The lightning lands at row 9 and empties column 3, leaving the 3 in column 2.
		int[] lightning = Phone.drop(board(new int[][] { { 0, 0, 0, 1, 0, 0, 0 }, { 0, 0, 0, 2, 0, 0, 0 },
				{ 0, 0, 3, 1, 0, 0, 0 } }), 7, level2);
		for (int r = 0; r < 13; r++) {
			assertEquals(r == 12 ? 3 : 0, cell(lightning, r, 2) + cell(lightning, r, 3));
		}
		// The star lands on the 4 at (12,3); every 4 in the row goes, and so does the star.
		int[] star = Phone.drop(board(new int[][] { { 4, 1, 2, 4, 1, 2, 4 } }), 8, level2);
		assertArrayEquals(new int[] { 0, 1, 2, 0, 1, 2, 0 }, new int[] { cell(star, 12, 0),
				cell(star, 12, 1), cell(star, 12, 2), cell(star, 12, 3), cell(star, 12, 4),
				cell(star, 12, 5), cell(star, 12, 6) });
		assertEquals(0, cell(star, 11, 3));
	}

	@Test
	public void chainsScoreMoreAndShowTheComboCount() throws Exception {
		// The piece's 1 lands at (11,2) and completes row 11. The tiles above then fall, and the
		// 2s at (10,0), (11,1) and (12,2) clear as the second link.
		int[][] board = board(new int[][] { { 2, 0, 0, 0, 0, 0, 0 }, { 3, 2, 0, 0, 0, 0, 0 },
				{ 1, 1, 0, 0, 0, 0, 0 }, { 4, 5, 2, 0, 0, 0, 0 } });
		play(board, new int[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 0, 0 } }, 6,
				new int[] { 1, 0, 1, 0 });
		key(Canvas.KEY_NUM8);
		for (int i = 0; i < 200 && !"/midi/combo_2.mid".equals(track()); i++) {
			frames(1);
		}
		int[] combo = saved();
		assertEquals(20, combo[COMBO]);
		assertEquals(2, combo[20]); // chain; the box shows chain - 1
		resolve();
		int[] game = saved();
		// 3 for each run plus (2 - 1) × 2 for the chain gives 8.
		assertEquals(3 + (2 - 1) * 2 + 3, game[SCORE]);
		assertArrayEquals(new int[] { 4, 5, 0, 3, 0 }, new int[] { cell(game, 12, 0),
				cell(game, 12, 1), cell(game, 12, 2), cell(game, 11, 0), cell(game, 10, 0) });
	}

	@Test
	public void aLevelEndsEveryThirtyTimesLevelSquaredClearedCells() throws Exception {
		// The quota is 30 × level². From 27, three more make 30 and level 2. At level 2 the quota
		// is 120, so 116 + 3 stays and 117 + 3 reaches level 3.
		int[][] run = { { 2, 2, 2, 0, 0, 0, 0 } };
		int[] two = Phone.drop(board(run), 5, new int[] { 1, 27, 1, 0 });
		assertArrayEquals(new int[] { 2, 30, 2 }, new int[] { two[LEVEL], two[CLEARED], two[GRAVITY] });
		int[] stay = Phone.drop(board(run), 5, new int[] { 2, 116, 2, 0 });
		assertArrayEquals(new int[] { 2, 119, 2 }, new int[] { stay[LEVEL], stay[CLEARED], stay[GRAVITY] });
		int[] three = Phone.drop(board(run), 5, new int[] { 2, 117, 2, 0 });
		assertArrayEquals(new int[] { 3, 120, 3 }, new int[] { three[LEVEL], three[CLEARED], three[GRAVITY] });
	}

	@Test
	public void aLandedPieceWaitsTenFramesAndATileBlocksItsMove() throws Exception {
		play(board(new int[][] { { 0, 0, 5, 1, 0, 0, 0 } }), TILE, 6, new int[] { 1, 0, 22, 0 });
		// Flag 3 marks the landed piece; counting the key's frame, ten frames pass in state 3
		// before state 5.
		for (int i = 0; i < 20 && !flag(3); i++) {
			frames(1);
		}
		key(Canvas.KEY_NUM4);
		assertEquals(2, saved()[COLUMN]);
		frames(9);
		assertEquals(3, world().getState());
		frames(1);
		assertEquals(5, world().getState());
	}

	@Test
	public void theGameIsOverWhenTheNextPieceHasNoRoom() throws Exception {
		// With column 3 full from row 2, the next piece, play's single centre tile, has no room;
		// moving that top cell to column 4 frees it.
		int[][] board = new int[13][7];
		for (int r = 2; r < 13; r++) {
			board[r][3] = 6;
		}
		int[][] left = { { 0, 0, 0 }, { 5, 0, 0 }, { 0, 0, 0 } };
		play(board, left, 6, new int[] { 1, 0, 1, 0 });
		key(Canvas.KEY_NUM8);
		resolve();
		assertTrue(flag(4));
		board[2][3] = 0;
		board[2][4] = 6;
		play(board, left, 6, new int[] { 1, 0, 1, 0 });
		key(Canvas.KEY_NUM8);
		resolve();
		assertFalse(flag(4));
	}

	@Test(timeout = 10000)
	public void aMatchReachingTheTopRowClearsWithoutFreezing() throws Exception {
		// Column 3 alternates 1 and 2, so it has no run; the 4s land in rows 0 to 2 and must clear
		// within the timeout.
		int[][] board = new int[13][7];
		for (int r = 3; r < 13; r++) {
			board[r][3] = 1 + r % 2;
		}
		play(board, new int[][] { { 0, 4, 0 }, { 0, 4, 0 }, { 0, 4, 0 } }, 0, new int[] { 1, 0, 1, 0 });
		key(Canvas.KEY_NUM8);
		resolve();
		int[] game = saved();
		assertEquals(0, cell(game, 0, 3) + cell(game, 1, 3) + cell(game, 2, 3));
		assertEquals(3, game[SCORE]);
	}

	@Test
	public void aSavedGameIsReadBackFieldForField() throws Exception {
		// After saving mid-explosion, the bytes that a new GameScreen reads and saves again must
		// be equal.
		play(board(new int[][] { { 0, 0, 5, 0, 5, 0, 0 } }), TILE, 6, new int[] { 2, 40, 3, 7 });
		key(Canvas.KEY_NUM8);
		while (world().getState() != 4) {
			frames(1);
		}
		frames(3);
		world().saveGame();
		byte[] saved = record("NatureParkData");
		restart().saveGame();
		assertArrayEquals(saved, record("NatureParkData"));
	}

	@Test
	public void instructionsTakeTheKeyNames() {
		// %2 is absent from text 14, so <F> goes unchecked.
		String text = Texts.get(14, new String[] { "<L>", "<R>", "<F>", "<D>", "<U>" });
		assertTrue(text.indexOf("<L>") != -1 && text.indexOf("<R>") != -1
				&& text.indexOf("<D>") != -1 && text.indexOf("<U>") != -1);
		assertEquals(-1, text.indexOf('%'));
	}
}
