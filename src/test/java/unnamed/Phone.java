package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host, once for all tests, and drives it. */
final class Phone {

	/** Ints of the saved game, in saveGame's order. */
	static final int STATE = 0, LEVEL = 2, CLEARED = 3, COLUMN = 4, COMBO = 14,
			GRAVITY = 18, SCORE = 19, NEXT = 22, PIECE = 31, BOARD = 40;
	static GameCanvas canvas;
	static Display display;
	static Image image;
	static final int[][] TILE = { { 0, 0, 0 }, { 0, 5, 0 }, { 0, 0, 0 } };

	static synchronized void start() throws Exception {
		if (canvas == null) {
			// One headless MIDlet serves both test classes. The null check keeps a second start
			// from launching another.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240",
					"320", "--rms", "memory", "com.nokia.mid.appl.np.NatureParkMIDlet",
					"--propertiesjad", "src/test/resources/test.jad" });
			// The image is as large as the 240 by 320 device, so pixel and touch coordinates
			// agree.
			image = Image.createImage(240, 320);
			canvas = GameCanvas.getInstance();
			display = canvas.getDisplay();
			waitFor(List.class);
			canvas.stopGame(); // ends the frame loop: frames() advances the game
		}
	}

	static void waitFor(Class screen) throws Exception {
		// Waits at most 100 × 50 ms, 5 s. If the screen never shows, nothing fails here, and later
		// asserts do.
		for (int i = 0; i < 100 && !screen.isInstance(display.getCurrent()); i++) {
			Thread.sleep(50);
		}
		settle();
	}

	/** Waits until the MIDlet's pending events have run. */
	static void settle() throws Exception {
		final Object done = new Object();
		// The lock is taken before callSerially, so run cannot notify before wait has started. A 5
		// s timeout returns silently.
		synchronized (done) {
			display.callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
	}

	static Object get(Object target, String name) throws Exception {
		// A Class as target reads its static field, and anything else reads an instance field.
		Field field = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target instanceof Class ? null : target);
	}

	static GameScreen world() throws Exception {
		return (GameScreen) get(canvas, "world");
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Each paint of the world is one game frame. No frame runs except through here.
			world().paint(image.getGraphics());
		}
	}

	/** Runs frames until a piece falls again (state 3), after a drop through gleam and explosions. */
	static void resolve() throws Exception {
		// The first frame lets the state leave 3 before the loop tests for it. The loop is capped
		// at 500 frames.
		frames(1);
		for (int i = 0; i < 500 && world().getState() != 3; i++) {
			frames(1);
		}
	}

	/** Drops a single tile at column 3 onto the board and plays until the next piece falls. */
	static int[] drop(int[][] board, int tile, int[] ints) throws Exception {
		play(board, new int[][] { { 0, 0, 0 }, { 0, tile, 0 }, { 0, 0, 0 } }, 6, ints);
		key(Canvas.KEY_NUM8);
		resolve();
		return saved();
	}

	/** A key held for one frame. */
	static void key(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
	}

	static void select(List menu, int index) throws Exception {
		menu.setSelectedIndex(index, true);
		command(List.SELECT_COMMAND);
	}

	/** A command on the shown screen, given on the MIDlet's event thread as the List's are. */
	static void command(final Command command) throws Exception {
		final GameScreen world = world();
		final Displayable screen = display.getCurrent();
		display.callSerially(new Runnable() {
			public void run() {
				world.commandAction(command, screen);
			}
		});
		// The first settle runs the command, and the second runs whatever the command posted in
		// turn.
		settle();
		settle();
	}

	static String[] items(List menu) {
		String[] items = new String[menu.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = menu.getString(i);
		}
		return items;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha, so results compare with plain RGB values.
		return rgb[0] & 0xffffff;
	}

	/** The pointer as MicroEmulator's input hands it on: press, drag to, release. */
	static void touch(int x, int y, int toX, int toY) throws Exception {
		// Fetched on each call, because a gesture registration swaps in a proxy that must see the
		// pointer.
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		access.pointerPressed(x, y);
		access.pointerDragged(toX, toY);
		access.pointerReleased(toX, toY);
		settle();
		settle();
	}

	static List menu() throws Exception {
		world().setState(1);
		frames(1);
		settle();
		return (List) display.getCurrent();
	}

	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		// Opening with create set makes a missing store come back as null, not as an error. Record
		// 1 is the first record added.
		byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
		store.closeRecordStore();
		return data;
	}

	static void write(String name, byte[] data) throws Exception {
		try {
			// Deleting first keeps a single record. A missing store throws, and that is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception notThere) {
		}
		RecordStore store = RecordStore.openRecordStore(name, true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	/** The saved game's ints after its 195 flags; flag(i) reads flag i. */
	static int[] saved() throws Exception {
		// Saves first, so the record reflects the game as it is now.
		world().saveGame();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("NatureParkData")));
		// 195 = the two flags that play writes plus its 193 zero bytes.
		in.skip(195);
		// 131 ints = 22 single values + 9 for the next piece + 9 for the piece + 91 for the board.
		int[] ints = new int[131];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}

	static boolean flag(int i) throws Exception {
		world().saveGame();
		return record("NatureParkData")[i] != 0;
	}

	static int cell(int[] saved, int row, int column) {
		// Row-major with 7 columns; for example, row 12, column 3 is 40 + 84 + 3 = 127.
		return saved[BOARD + row * 7 + column];
	}

	/**
	 * Writes a game in progress in saveGame's layout, and starts it as the MIDlet does on its next
	 * start: a new GameScreen reads it. The piece is at column 2, row 0; ints gives level, cleared
	 * cells, gravity and score.
	 */
	static GameScreen play(int[][] board, int[][] piece, int shape, int[] ints) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(true);
		out.writeBoolean(true);
		out.write(new byte[193]);
		// Index 0 is state 3, a piece falling, and index 4 is column 2. The next piece is a single
		// 1 in its centre.
		int[] values = { 3, 3, ints[0], ints[1], 2, 0, 2, 0, 0, 0, 0, 0, shape, 6, 0, 0, 0, 0,
				ints[2], ints[3], 0, 0 };
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
		for (int i = 0; i < 9; i++) {
			out.writeInt(i == 4 ? 1 : 0);
		}
		for (int i = 0; i < 9; i++) {
			out.writeInt(piece[i / 3][i % 3]);
		}
		for (int i = 0; i < 91; i++) {
			out.writeInt(board[i / 7][i % 7]);
		}
		write("NatureParkData", bytes.toByteArray());
		return restart();
	}

	/** The MIDlet's next start, as far as the game goes: a new GameScreen reads the stores. */
	static GameScreen restart() throws Exception {
		// The world is replaced directly, so the stores are read again without restarting the
		// MIDlet.
		GameScreen screen = new GameScreen(canvas);
		Field field = GameCanvas.class.getDeclaredField("world");
		field.setAccessible(true);
		field.set(canvas, screen);
		return screen;
	}

	/** A board of 13 rows, the given rows laid at its bottom. */
	static int[][] board(int[][] bottom) {
		int[][] board = new int[13][7];
		for (int i = 0; i < bottom.length; i++) {
			// These rows are the caller's arrays, not copies.
			board[13 - bottom.length + i] = bottom[i];
		}
		return board;
	}

	static String track() throws Exception {
		Object player = get(MusicManager.class, "currentPlayer");
		return player == null ? null : (String) get(player, "path");
	}

	private Phone() {
	}
}
