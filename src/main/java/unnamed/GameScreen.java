/*
 * Runs a falling-block matching game on a 240x320 screen: a 3x3 piece drops into a 13-row,
 * 7-column board, lines of three or more equal values from 1 to 5 are cleared, and special tiles
 * clear whole areas. paint drives everything: each call acts on the current state, so the game
 * advances one step per repaint. Scenery, settled tiles, score and preview are drawn into an
 * off-screen buffer by the draw methods, and each frame copies that buffer and draws the falling
 * piece and message boxes on top. A landed piece goes through placePiece, the gleam state and
 * resolveMatches, which either starts the explosion state (clearMarked, then another match pass)
 * or spawns the next piece. High scores and the whole game state are kept in two record stores.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen implements CommandListener 
{
	/**
	 * Shared generator behind random(int), so every call draws from one sequence.
	 */
	private static final Random random = new Random();
	/**
	 * Built when the class loads, so Texts.get must already work at that point; commandAction
	 * tells these commands apart with equals.
	 */
	private static final Command exitCommand = new Command( Texts.get(9, null), Command.EXIT, 0);
	private static final Command backCommand=new Command( Texts.get(12,null), Command.BACK, 0);

	/**
	 * Five ranked high-score slots, best first; days, months and years hold each slot's date at
	 * the same index, and the load, save and insert code keeps all four arrays in step.
	 */
	private final int[] scores;
	private final int[] days;
	private final int[] months;
	private final int[] years;
	private int score;
	/**
	 * Match rounds since the last placement: placePiece zeroes it and resolveMatches adds one per
	 * round that marks cells. It feeds the score bonus and the combo number.
	 */
	private int chain;
	/**
	 * Starts at 1; clearMarked raises it, and it selects the scenery, the grass and the
	 * special-piece odds.
	 */
	private int level;
	private int clearedCount;
	/**
	 * Paints left to show the combo box; set to 20 from the second round of a chain on.
	 */
	private int comboTimer;
	/**
	 * Explosion counter; frame / 4 picks the 22-pixel frame of explosionImage.
	 */
	private int frame;
	/**
	 * Board position of the top-left cell of the piece's 3x3 grid. row is a probe: the piece is
	 * drawn one row above it, and it is moved into an occupied cell to detect touchdown, after
	 * which placePiece steps it back.
	 */
	private int column;
	private int row;
	/**
	 * Pixels added to fallOffset per paint during a normal fall.
	 */
	private int gravity;
	/**
	 * Cell of the last placed tile of value 7, 8 or 9, read by resolveMatches while specialPending
	 * is set.
	 */
	private int specialColumn;
	private int specialRow;
	/**
	 * Pixel offset inside the current row, 0 to 21; reaching 22, one tile height, advances the
	 * row.
	 */
	private int fallOffset;
	/**
	 * Paints of grace after first contact, started at 10 by checkLanding.
	 */
	private int landTimer;
	/**
	 * True while the piece touches down but is not yet placed; a free sideways move clears it.
	 */
	private boolean landing;
	/**
	 * Set by resolveMatches when the current pass marks any cell.
	 */
	private boolean matched;
	private int previousColumn;
	private boolean explosionStarted;
	/**
	 * Paints to hold after an explosion has cleared its cells, before the next match pass.
	 */
	private int pauseTimer;
	/**
	 * Current frame of the gleam strip; placePiece resets it to 0, and state 5 ends once it passes
	 * 7.
	 */
	private int gleamFrame;
	private int bonusCounter;
	/**
	 * Settled tiles indexed [row][column]; 0 is empty, 1 to 5 are the matchable values and 6 to 9
	 * come from special pieces. Rows 0 and 1 are never drawn.
	 */
	private int[][] board;
	/**
	 * Falling piece as a 3x3 [row][column] grid of tile values, 0 where empty.
	 */
	private int[][] piece;
	/**
	 * Preview piece in the same layout as piece; spawnPiece copies it into play.
	 */
	private int[][] nextPiece;
	/**
	 * Which rows of the piece grid checkLanding last found touching.
	 */
	private boolean[] landedRows;
	/**
	 * Cells chosen for clearing by resolveMatches, read by drawExplosions and clearMarked.
	 */
	private boolean[][] markedCells;
	/**
	 * Cells filled by the last placePiece, drawn with the gleam animation.
	 */
	private boolean[][] highlightCells;
	/**
	 * Layout index 0 to 6 of the falling piece; rotatePiece uses it to know which cells to cycle.
	 */
	private int shape;
	private int nextShape;
	/**
	 * Paints the game-over box stays before the high-score table is shown.
	 */
	private int messageTimer;
	/**
	 * Set by moveLeft and moveRight and used once by the next updateDrop.
	 */
	private boolean moveLeftRequested;
	private boolean moveRightRequested;
	private boolean extraFlagA;
	private boolean extraFlagB;
	private boolean gameOver;
	/**
	 * When set, the next playfield paint copies the whole buffer instead of only the board area.
	 */
	private boolean needsRedraw;
	/**
	 * Hard drop in progress; updateDrop loops until placePiece clears it.
	 */
	private boolean fastDrop;
	/**
	 * A tile of value 7, 8 or 9 was just placed, so resolveMatches applies its effect instead of
	 * scanning lines; while set, checkGameOver does not end the game.
	 */
	private boolean specialPending;
	
	private final GameCanvas canvas;
	private List menu;
	/**
	 * Off-screen 240x320 image that holds scenery, settled tiles, score and preview; the playfield
	 * paints copy it every frame.
	 */
	private Graphics bufferGraphics;
	private Image buffer;
	private Image background;
	private final Image explosionImage;
	private final Image tilesImage;
	private final Image gleamImage;
	private final Image menuButtonImage;
	private final Image playButtonImage;
	private final Image[] treeImages;
	private final Image[] digitImages;
	private final Image[] grassImages;
    /**
     * Screen state dispatched by paint; saved and restored with the game.
     */
    private int state;
    /**
     * Starts at -1 and changes only through setMode or a loaded game.
     */
    private int mode;
    /**
     * True while a game can be resumed; it adds an extra first menu entry and shifts the meaning
     * of menu indices.
     */
    private boolean gameInProgress;
    /**
     * Set when a game ends, so the high-score table can bold the entry for today's final score.
     */
    boolean newHighScore;
    /**
     * True while the new-game confirmation alert is shown, so its commands are handled first.
     */
    private boolean waitingForAlert;
    /**
     * Raw list index of the last selection, before any shift, which buildMenu selects again.
     */
    private int selectedMenuIndex;
	
	/**
	 * Starts on the menu (state 1), then loads the scores and any saved game, which may replace
	 * state, mode and all play data. loadGame is also where the board and piece arrays are first
	 * created, so it must run before any drawing or play. Images that fail to load stay null.
	 */
	public GameScreen(GameCanvas canvas)
	{
		state = 1;
		mode = -1;
		this.canvas = canvas;
		scores = new int[5];
		days = new int[5];
		months = new int[5];
		years = new int[5];
		loadScores();
		loadGame();
		try 
		{
			// Buffer size matches the fixed 240x320 coordinates used by all drawing code.
			buffer = Image.createImage(240, 320);
			bufferGraphics = buffer.getGraphics();
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		background = loadImage("/background.png");
		explosionImage = loadImage("/explosion.png");
		tilesImage = loadImage("/tiles.png");
		gleamImage = loadImage("/gleam.png");
		treeImages = new Image[3];
		for (int i = 0; i < 3; i++) 
			treeImages[i] = loadImage("/tree0" + (i + 1) + ".png");

		digitImages = new Image[10];
		for (int i = 0; i < digitImages.length; i++) 
			digitImages[i] = loadImage("/" + i + ".png");

		grassImages = new Image[2];
		for (int i = 0; i < grassImages.length; i++) 
			grassImages[i] = loadImage("/grass_" + i + ".png");

		menuButtonImage = loadImage("/menuButt.png");
		playButtonImage = loadImage("/playButt.png");
	}

	/**
	 * Reads record 1 of the score store as five groups of four big-endian ints (score, day, month,
	 * year), 80 bytes in all, the layout saveScores writes. With no record the arrays keep their
	 * zeros, which the table shows as empty ranks. Every failure is printed and ignored.
	 */
	private void loadScores()
	{
		RecordStore store = null;
		ByteArrayInputStream bais = null;
		try 
		{
			store =RecordStore.openRecordStore("NatureParkScore", true);
			if (store.getNumRecords() > 0) 
			{
				byte[] data = store.getRecord(1);
				bais = new ByteArrayInputStream(data);
				for (int i = 0; i < 5; i++) 
				{
					// Each field is rebuilt from four bytes, most significant first; for example
					// bytes 0, 0, 1, 44 give 256 + 44 = 300.
					scores[i] = ((bais.read() & 0xff) << 24)
							+ ((bais.read() & 0xff) << 16)
							+ ((bais.read() & 0xff) << 8) + (bais.read() & 0xff);

					days[i] = ((bais.read() & 0xff) << 24)
							+ ((bais.read() & 0xff) << 16)
							+ ((bais.read() & 0xff) << 8) + (bais.read() & 0xff);

					months[i] = ((bais.read() & 0xff) << 24)
							+ ((bais.read() & 0xff) << 16)
							+ ((bais.read() & 0xff) << 8) + (bais.read() & 0xff);

					years[i] = ((bais.read() & 0xff) << 24)
							+ ((bais.read() & 0xff) << 16)
							+ ((bais.read() & 0xff) << 8) + (bais.read() & 0xff);

				}
			}
			else
			{
				store.closeRecordStore();
			}
		} 
		catch (RecordStoreNotOpenException ex) 
		{
			ex.printStackTrace();
		} 
		catch (RecordStoreFullException ex) 
		{
			ex.printStackTrace();
		} 
		catch (InvalidRecordIDException ex) 
		{
			ex.printStackTrace();
		} 
		catch (RecordStoreNotFoundException ex) 
		{
			ex.printStackTrace();
		} 
		catch (RecordStoreException ex) 
		{
			ex.printStackTrace();
		} 
		finally 
		{
			if (bais != null) 
			{
				try 
				{
					bais.close();
				} 
				catch (IOException ex) 
				{
					ex.printStackTrace();
				}
			}
			if (store != null) 
			{
				try 
				{
					store.closeRecordStore();
				} 
				catch (RecordStoreException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Restores a game written by saveGame, reading every field in exactly the order it was
	 * written, so a change to either method's order must be made in both. The arrays are allocated
	 * before the record check, so they exist even when no game was saved.
	 */
	private void loadGame()
	{
		RecordStore store = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try 
		{
			store = RecordStore.openRecordStore("NatureParkData", true);
			board = new int[13][7];
			markedCells = new boolean[13][7];
			highlightCells = new boolean[13][7];
			piece = new int[3][3];
			nextPiece = new int[3][3];
			landedRows = new boolean[3];
			if (store.getNumRecords() > 0) 
			{
				byte[] data = store.getRecord(1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				needsRedraw =dis.readBoolean();
				gameInProgress = dis.readBoolean();
				fastDrop = dis.readBoolean();
				landing = dis.readBoolean();
				gameOver = dis.readBoolean();
				matched = dis.readBoolean();
				explosionStarted = dis.readBoolean();
				extraFlagA = dis.readBoolean();
				extraFlagB = dis.readBoolean();
				specialPending = dis.readBoolean();
				for (int i = 0; i < 3; i++) 
					landedRows[i] = dis.readBoolean();

				for (int i = 0; i < 13; i++) 
					for (int j = 0; j < 7; j++) 
						highlightCells[i][j] = dis.readBoolean();

				for (int i = 0; i < 13; i++) 
					for (int j = 0; j < 7; j++) 
						markedCells[i][j] = dis.readBoolean();

				state = dis.readInt();
				mode = dis.readInt();
				level = dis.readInt();
				clearedCount = dis.readInt();
				column = dis.readInt();
				row = dis.readInt();
				previousColumn = dis.readInt();
				specialColumn = dis.readInt();
				specialRow = dis.readInt();
				pauseTimer = dis.readInt();
				gleamFrame =dis.readInt();
				bonusCounter = dis.readInt();
				shape = dis.readInt();
				nextShape = dis.readInt();
				comboTimer =dis.readInt();
				frame = dis.readInt();
				fallOffset = dis.readInt();
				landTimer = dis.readInt();
				gravity = dis.readInt();
				score = dis.readInt();
				chain = dis.readInt();
				// fallOffset is read a second time because saveGame writes it in two slots;
				// dropping either read would shift every later field.
				fallOffset = dis.readInt();
				// nextPiece, piece and board are stored row by row, outer index first.
				for (int i = 0; i < 3; i++) 
					for (int j = 0; j < 3; j++) 
						nextPiece[i][j] = dis.readInt();

				for (int i = 0; i < 3; i++) 
					for (int j = 0; j < 3; j++) 
						piece[i][j] = dis.readInt();

				for (int i = 0; i < 13; i++) 
					for (int j = 0; j < 7; j++) 
						board[i][j] = dis.readInt();
			}
			else
			{
				store.closeRecordStore();
			}
		} 
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		} 
		finally 
		{
			if (dis != null) 
			{
				try 
				{
					dis.close();
				} 
				catch (IOException ex) 
				{
					ex.printStackTrace();
				}
			}
			if (bais != null) 
			{
				try 
				{
					bais.close();
				} 
				catch (IOException ex) 
				{
					ex.printStackTrace();
				}
			}
			if (store != null) 
			{
				try 
				{
					store.closeRecordStore();
				} 
				catch (RecordStoreException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null instead of throwing when a resource is missing or unreadable, so callers get
	 * null images in that case.
	 */
	private static Image loadImage(String path)
	{
		Image loaded = null;
		try 
		{
			loaded = Image.createImage(path);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return loaded;
	}

	public final int getState() 
	{
		return state;
	}

	public final void setState(int m) 
	{
		state = m;
	}

	public final int getMode() 
	{
		return mode;
	}

	public static void cancelMoveUp() 
	{
	}

	public final void cancelMoveLeft() 
	{
		moveLeftRequested = false;
	}

	public final void cancelMoveRight() 
        {
		moveRightRequested = false;
	}

	public static void cancelMoveDown() 
	{
	}

	public final void requestRedraw() 
	{
		needsRedraw = true;
	}

	/**
	 * Handles the confirmation alert, Exit, Back and menu selections. With a game in progress the
	 * list has an extra first entry, so the index is shifted down one: that entry becomes -1
	 * (resume) and the others reach the same cases as without a game. For example, with a game
	 * running, the second entry gives index 0, which asks before starting a new game.
	 */
	public final void commandAction(Command c, Displayable d) 
	{
		if(waitingForAlert){
			waitingForAlert=false;
			// The alert's commands are new objects, so its OK choice is recognised by its label,
			// Texts.get(0); any other alert command returns to the menu.
			if(c.getLabel().equals(Texts.get(0))){		
				startGame();
				canvas.getDisplay().setCurrent(canvas);
			} else {
				canvas.getDisplay().setCurrent(buildMenu());
			}
		}
		if (c.equals(exitCommand)) {
			canvas.getMidlet().destroyApp(false);
			return;
		}
                if(c.equals(backCommand))
                {
                	canvas.getDisplay().setCurrent(buildMenu());
                	return;
                }
    		if (c.equals(List.SELECT_COMMAND)) 
		{
			int index=menu.getSelectedIndex();
			this.selectedMenuIndex=index;
			if(gameInProgress)
			{
				index--;
			}
			switch(index)
			{
				case 0:
					// A new game would discard the running one, so a warning alert asks first; its
					// answer comes back here with waitingForAlert set.
					if(gameInProgress)
					{
						Alert alert;
						waitingForAlert = true;
						alert = new Alert("\n",Texts.get(1), null, AlertType.WARNING);
						alert.addCommand(new Command( Texts.get(3, null), Command.BACK, 1 ));
						alert.addCommand(new Command( Texts.get(0, null), Command.OK, 1 ) );
						alert.setCommandListener(this);
						canvas.getDisplay().setCurrent(alert);
					}
					else
					{
						canvas.getDisplay().setCurrent(canvas);
						startGame();
					}
				break;
				case 1:
					state = 2;//Hi-score table
					canvas.getDisplay().setCurrent(canvas);
				break;
				case 2:
				{
					Form form;
					// The controls text gets the device's key names for left, right, fire, down
					// and up as arguments to Texts.get(14, ...).
					form = new Form( Texts.get(5, null) );
					String[] args = new String[5];
					args[0] = canvas.getKeyName(canvas.getKeyCode( GameCanvas.LEFT ) );
					args[1] = canvas.getKeyName( canvas.getKeyCode( GameCanvas.RIGHT ) );
					args[2] = canvas.getKeyName( canvas.getKeyCode( GameCanvas.FIRE ) );
					args[3] = canvas.getKeyName( canvas.getKeyCode( GameCanvas.DOWN ) );
			    	args[4] = canvas.getKeyName( canvas.getKeyCode( GameCanvas.UP ) );
			    	form.append(Texts.get(14, args) ); 	
					form.addCommand(backCommand);
					form.setCommandListener(this);
					canvas.getDisplay().setCurrent(form);
				}
				break;
				case 3:
					try 
					{
						// In MIDP, platformRequest returning true means the MIDlet must exit
						// before the device can handle the request.
						boolean shouldExit = canvas.getMidlet().platformRequest(canvas.getMidlet().moreGamesUrl);
						if(shouldExit) 
						{						
							canvas.getMidlet().destroyApp(true);
						}
					} 
					catch (ConnectionNotFoundException ex) 
					{
						ex.printStackTrace();
					}
				break;
				case-1:
					// Resume: rebuilds every buffer layer from the current game data, then shows
					// the paused view, state 0, with needsRedraw set so its first paint copies the
					// whole buffer.
					drawScenery();
					drawBoard();
					drawScore();
					drawNextPiece();
					needsRedraw = true;
					state = 0;//paused game view
					canvas.getDisplay().setCurrent(canvas);
				break;
			}
		}
	}
		
    /**
     * Each step of falling, gleaming and exploding runs inside this method, so the game moves one
     * step per repaint and saved state values resume at the same step.
     */
    public final void paint(Graphics g) 
    {
    	
		switch(state)
		{	
			case 0:
			{
			//states: 0 paused game under a dark overlay, 1 main menu, 2 high scores, 3 falling piece, 4 explosion, 5 gleam
				resetClip(g);
				// The game picture is drawn only when needsRedraw is set, and this state leaves
				// the flag set.
				if (needsRedraw) 
				{
					g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawFallingPiece(g);
					drawComboText(g);
					resetClip(g);
				} 
			
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				int[] x = {0, 240, 240, 0};
				int[] y = {0, 0, 320, 320};
				// The Nokia DirectGraphics call takes an ARGB colour, so this fills the screen
				// with black at alpha 0xaa to dim everything behind the buttons.
				dg.fillPolygon(x, 0, y, 0, 4, 0xaa000000);
				
				g.setClip(7, 292, playButtonImage.getWidth(), playButtonImage.getHeight());	
				g.drawImage(this.playButtonImage,7, 292, Graphics.TOP | Graphics.LEFT);
				g.setClip(185, 292, menuButtonImage.getWidth(), menuButtonImage.getHeight());
				g.drawImage(this.menuButtonImage, 185, 292, Graphics.TOP | Graphics.LEFT);	
			break;
			}
			case 1:
				canvas.getDisplay().setCurrent(buildMenu());
			break;
			case 2:
			{
				if (background == null)
					background = loadImage("/background.png");

				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				int[] x = {0, 240, 240, 0};
				int[] y = {0, 0, 320, 320};
				dg.fillPolygon(x, 0, y, 0, 4, 0xaa000000);

				g.setColor(0xffffff);
				g.drawString(Texts.get(6), 20, 40, Graphics.TOP | Graphics.LEFT);
				boolean boldApplied = false;
				for (int i = 0; i < 5; i++) 
				{
					String s = "";
					// Texts.get(10) is a date template whose DD, MM and YYYY tokens are replaced
					// by the slot's numbers; only the first occurrence of each token is replaced,
					// and a missing token is skipped.
					String date = Texts.get(10);
					int index = date.indexOf("DD");
					if (index != -1) 
						date = date.substring(0, index) + days[i] + date.substring(index + 2);

					index = date.indexOf("MM");
					if (index != -1) 
						date = date.substring(0, index) + months[i] + date.substring(index + 2);

					index = date.indexOf("YYYY");
					if (index != -1)
						date = date.substring(0, index) + years[i] + date.substring(index + 4);

					s += (i + 1) + ". ";
					// Empty slots, with score 0, show only their rank.
					if (scores[i] > 0) 
						s += scores[i] + " (" + date + ")";

					g.setColor(0xc5da8d);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					Calendar cal;
					// After a game ends, the first slot whose score equals the final score and
					// whose date is today is drawn bold and white; boldApplied keeps a second
					// equal slot from being highlighted. Calendar.MONTH counts from 0, hence the +
					// 1.
					if (newHighScore && !boldApplied && (cal = Calendar.getInstance()) != null)
					{
						if (score == scores[i]) 
						{
							if (days[i] == cal.get(Calendar.DATE)
								&& months[i] == cal.get(Calendar.MONTH) + 1
								&& years[i] == cal.get(Calendar.YEAR)) 
							{
								g.setColor(0xffffff);
								g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
								boldApplied = true;
							}
						}
					}
					// Rows are 30 pixels apart starting at y = 110, so rank 5 sits at y = 230.
					g.drawString(s, 20, 110 + 30 * i, Graphics.TOP | Graphics.LEFT);
				}
				
				g.setClip(185, 292, menuButtonImage.getWidth(), menuButtonImage.getHeight());
				g.drawImage(this.menuButtonImage,185, 292, Graphics.TOP | Graphics.LEFT);
			break;
			}
			case 3:
				drawPlayfield(g);
				updateDrop(g);
				drawOverlay(g);
			break;
			case 4:
				drawPlayfield(g);
				drawExplosions(g);
				drawOverlay(g);
				// frame counts paints only until the explosion finishes; frame / 4 > 3 first holds
				// at frame 16, after explosion frames 0 to 3 have each shown for four paints. Then
				// the marked cells are removed, the buffer is redrawn and a pause begins.
				if (!explosionStarted && ++frame / 4 > 3) 
				{
					clearMarked();
					drawBoard();
					drawScore();
					explosionStarted = true;
					pauseTimer = 10;
				}
				
				// The same paint takes pauseTimer from 10 to 9, so resolveMatches runs ten paints
				// after the clearing paint and may start another chain round.
				if (explosionStarted && --pauseTimer < 0) 
				{
					state = 3;
					resolveMatches();
				}
			break;
			case 5:
				// resolveMatches is called with state already 3, so it only changes state when it
				// finds something to clear.
				if (++gleamFrame > 7) 
				{
					state = 3;
					resolveMatches();
				}
				drawPlayfield(g);
				drawOverlay(g);
				drawGleams(g);
			break;
		}
  	}
  	 
    /**
     * Creates a new implicit list on each call. Entry order must match the index cases in
     * commandAction: the resume entry only while a game is in progress, then the entries for cases
     * 0 to 2, then the case 3 entry only when the MIDlet enables it and its URL is non-empty.
     */
    private List buildMenu()
    {
    	menu = new List(Texts.get(13, null), List.IMPLICIT);
    	menu.setCommandListener(this);
    	menu.addCommand(exitCommand);
		if(this.gameInProgress) {
			menu.append(Texts.get(11, null) ,null);
		}
    	menu.append(Texts.get( 4, null ) ,null);
    	menu.append( Texts.get( 7, null ) ,null);
    	menu.append(Texts.get( 5, null ) ,null);
    	final String url=canvas.getMidlet().moreGamesUrl;
    	if(canvas.getMidlet().moreGamesEnabled&&url!=null&&!url.equals("")){
    		menu.append(Texts.get( 2, null ) ,null);
    	}
    	menu.setSelectedIndex(this.selectedMenuIndex, true);
		return menu;	
    }
    
    /**
     * Moves the falling piece one step per paint. A pending sideways move is applied first and
     * undone by revertIfBlocked if it collides. Unless touching down, fallOffset grows by gravity
     * and the piece advances a row each time it reaches 22; gravity 3, for example, advances after
     * 8 paints (24 pixels). While landing, only landTimer counts down before contact is checked
     * again. Nothing moves after game over.
     */
    private void updateDrop(Graphics g) 
	{
		if (gameOver) 
		{
			return;
		}
		if (moveLeftRequested) 
		{
			previousColumn = column;
			--column;
			revertIfBlocked();
			moveLeftRequested = false;
		}
		else if (moveRightRequested) 
		{
			previousColumn = column;
			++column;
			revertIfBlocked();
			moveRightRequested = false;
		}
		drawFallingPiece(g);
		if (!landing)
		{ 
			if(!fastDrop)
			{
				fallOffset += gravity;
				if (fallOffset >= 22) 
				{
					++row;
					checkLanding();
					fallOffset = 0;
				}
			}
			// Hard drop: each pass adds a full tile height, so every pass checks contact and then
			// advances a row, all within one paint, until placePiece clears fastDrop. Here contact
			// is tested before the advance, unlike the normal fall.
			if(fastDrop)
			{
				do 
				{
					fallOffset += 22;
					if (fallOffset >= 22)
					{
						checkLanding();
						++row;
						fallOffset = 0;
					} 
				} while(fastDrop);
				return;
			}
		}
		else if (landing && --landTimer < 0) 
		{
			checkLanding();
		}
    }
         
	/**
	 * Restores previousColumn when any filled cell of the piece would leave columns 0 to 6 or
	 * overlap a settled tile at the current row. A free move ends landing, so a piece that has
	 * touched down can slide off a ledge and fall on.
	 */
	private void revertIfBlocked()
	{
		boolean blocked = false;
		try
		{
			for (int col = 0; col < 3; col++) 
			{
				for (int r = 0; r < 3; r++) 
				{
					if (piece[r][col] > 0)
					{
						if(col + column < 0) 
						{
							blocked = true;
						}
						if(col + column >= 7) 
						{
							blocked = true;
						}
						// The !blocked guard skips the board lookup once the column is known to be
						// off the board, where it would index outside 0 to 6.
						if (!blocked && board[row + r][column + col] > 0) 
						{
							blocked = true;
						}
					} 
				}
			}
			if (blocked) 
			{
				column = previousColumn;
			} 
			else 
			{
				landing = false;
			}
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Contact is found by overlap: the piece touches down when a filled cell lies below row 12 or
	 * on a settled tile at the current probe row. A hard drop is placed at once; otherwise the
	 * first contact starts the 10-paint grace period and a later call places the piece once
	 * landTimer has run out. No contact clears landing.
	 */
	private void checkLanding()
	{
		boolean mayLand = false;
		for (int i = 0; i < 3; i++)
		{ 
			landedRows[i] = false;
		}
		for (int c = 0; c < 3; c++) 
		{
			for (int r = 0; r < 3; r++) 
			{
				if (piece[r][c] > 0) 
				{
					// Tested before the board lookup, since row + r of 13 is outside the board.
					if (row + r >= 13) 
					{
						mayLand = true;
						landedRows[r] = true;
					} 
					else if (board[row + r][column + c] > 0) 
					{
						mayLand = true;
						landedRows[r] = true;
					}
				} 
			}
		}
	    if (mayLand) 
	    {
	    	if(fastDrop)
	    	{
	    		placePiece();
	    		return;
	    	}
	    	if(!landing) 
	    	{
	    		landing = true;
	    		landTimer = 10;
	    		return;
	    	}
	    	if (landing&&landTimer<=0)
	    	{
	    		placePiece();
		    }
	    } 
	    else 
	    {
	    	landing = false;
	    }
	}

	/**
	 * Settles the piece one row above the overlapping probe and starts the gleam state. Cells are
	 * handled per column from the bottom of the grid up, so a cell with empty space below falls
	 * alone until it rests on a tile or the bottom, and a cell above it in the same column then
	 * lands on top of it. Every placed tile is marked for the gleam and drawn into the buffer.
	 */
	private void placePiece()
	{
		canvas.playMusic(12);
		for (int column = 0; column < 7; column++)
		{
			for (int row = 0; row < 13; row++)
			{
				highlightCells[row][column] = false;
			}
		}
		// row was the overlapping probe position; one row up is the last free one.
		--row;
		landing = false;
		landTimer = 0;
		chain = 0;
		bonusCounter = 0;
		for (int c = 0; c < 3; c++)
		{
			for (int r = 2; r >= 0; r--)
			{
				if (piece[r][c] > 0)
				{
					// Example: after the step back, row is 5 and cell r = 1 sits at board row 6;
					// if rows 7 to 10 are empty and row 11 is filled, the loop below stops with
					// fallDepth 10 and the tile lands there.
					if (row + r + 1 < 13 && board[row + r + 1][column + c] <= 0 && !gameOver)
					{
						int fallDepth = row + r;
						boolean done = false;
						do 
						{
							++fallDepth;
							if (fallDepth + 1 < 13)
							{
								if (board[fallDepth + 1][column + c] > 0)
									done = true;
							}
							else done = true;
						} while (!done);
						
						board[fallDepth][column + c] = piece [r][c];
						highlightCells[fallDepth][column + c] = true;
						drawTile(column + c, fallDepth);
					}
					else
					{
						board[row + r][column + c] = piece[r][c];
						highlightCells[row + r][column + c] = true;
						drawTile(column + c, row + r);
						// Tiles of value 7, 8 or 9 are remembered for resolveMatches, only the
						// last one when several are placed; value 6 only vibrates. A single
						// special tile always reaches this branch, because the cell below it is
						// the one the overlap test found filled or past the bottom.
						switch(board[row + r][column + c])
						{
							case 9:
								specialPending = true;
								specialColumn = column + c;
								specialRow = row + r;
							break;
							case 8:
								specialPending = true;
								specialColumn = column + c;
								specialRow = row + r;
							break;
							case 7:
								specialPending = true;
								specialColumn = column + c;
								specialRow = row + r;
							break;
							case 6:
								canvas.vibrate();
							break;
									
				 		}
					} 
				} 
			}
		}
		fastDrop = false;
		state = 5;//gleam
		gleamFrame = 0;
	}

    /**
     * Ends the game when any tile sits in rows 0 or 1, or when one of columns 2 to 4 of row 2 is
     * filled and the next piece, which spawns at column 2, has a cell in that same column. A
     * pending special tile suspends the end; otherwise the game is marked in progress again.
     */
    private void checkGameOver() 
	{
		boolean limitHit = false;
		for (int r = 0; r < 2; r++)
		{
			for (int c = 0; c < 7; c++)
			{
				if( board[r][c] != 0) 
				{
	   				limitHit = true;
        		}
			}
		}
		if (board[2][2] != 0) 
		{
			if (nextPiece[0][0] != 0 || nextPiece[1][0] != 0 || nextPiece[2][0] != 0)
    		{
    			limitHit = true;
    		}
    	}
    	if (board[2][3] != 0) 
	    {
	    	if (nextPiece[0][1] != 0 || nextPiece[1][1] != 0 || nextPiece[2][1] != 0)
	    	{
	    		limitHit = true;
	    	}
	    }
	    if (board[2][4] != 0) 
	    {
	    	if (nextPiece[0][2] != 0 || nextPiece[1][2] != 0 || nextPiece[2][2] != 0)
	    	{
	    		limitHit = true;
	    	}
		}
		if (limitHit) 
		{
			if (!specialPending) 
			{
				gameOver = true;
				gameInProgress = false;
				return;
			}
		}
		gameOver = false;
		gameInProgress = true;
    }

	/**
	 * Redraws one settled cell into the buffer. tilesImage is a horizontal strip of 22-pixel
	 * frames; shifting it left by value * 22 inside a one-cell-wide clip shows the frame for that
	 * value, and the -35 offset puts row 2 at y = 9, the top of the playfield.
	 */
	private void drawTile(int column, int row) 
	{
		bufferGraphics.setClip(8 + column * 22, 9, 22, 264);
		bufferGraphics.drawImage(tilesImage, 8 + column * 22 - board[row][column] * 22, -35 + row * 22, Graphics.TOP | Graphics.LEFT);
	}
		
	/**
	 * Draws explosion frame frame / 4 over each marked cell, with the same strip-and-clip method
	 * as the tiles.
	 */
	private void drawExplosions(Graphics g)
	{
		for (int c = 0; c < 7; c++) 
		{
			for (int r = 0; r < 13; r++) 
			{
				if (markedCells[r][c]) 
				{
					g.setClip(8 + c * 22, 9, 22, 250);
					g.drawImage(explosionImage, 8 + c * 22 - (frame / 4) * 22, -35 + r * 22, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
    }

	/**
	 * Empties every marked cell, counting it toward score and level, then closes the gaps and
	 * checks for game over. Score gains 2 * (chain - 1) plus one per cleared cell: three cells in
	 * the first round add 3, four cells in the third round add 4 + 4 = 8.
	 */
	private void clearMarked() 
	{
		int bonus = 0;
		boolean hasCleared = false;
		for (int i = 0; i < 7; i++) 
        {
            for (int j = 0; j < 13; j++) 
            {
                if(markedCells[j][i]) 
                {
                	bonus++;
					hasCleared = true;
                    // Thresholds grow as 30 * level * level: 30 cells reach level 2, then
                    // clearedCount is clamped to 30 and must reach 120 for level 3 and 270 for
                    // level 4. Each level-up redraws the scenery and adds the new level / 2 to
                    // gravity: 1 on reaching levels 2 and 3, 2 on reaching level 4.
                    if(++clearedCount >= 30 * level * level) 
                    {
                        clearedCount = 30 * level * level;
                        level++;
                        drawScenery();
                        gravity += level / 2;
                    }
                    board[j][i] = 0;
                }
            }
            
        }
		if(hasCleared) 
		{
			// chain - 1 << 1 parses as (chain - 1) << 1, because subtraction binds tighter than
			// shift.
			score += (chain - 1 << 1) + bonus;
        }
		// Each marked cell is closed by shifting everything above it down one row. The marks shift
		// with the tiles. r++ rechecks the same row, because a marked cell may have just moved
		// into it. The top row is left empty and unmarked.
		for (int c = 0; c < 7; c++) 
		{
			for (int r = 12; r > 0; r--) 
			{
				if (markedCells[r][c]) 
				{
					for (int k = r; k > 0; k--) 
					{
						markedCells[k][c] = markedCells[k - 1][c];
						board [k][c] = board [k - 1][c];
					}
					markedCells[0][c] = false;
					board[0][c] = 0;
					r++;
				}
			}
		}
		checkGameOver();
	}

	/**
	 * Repaints the whole buffer with the background, then adds a tree on every level whose
	 * remainder mod 4 is not 1, cycling through the three images: level 2 uses tree02, level 3
	 * tree03, level 4 tree01 and level 5 none.
	 */
	private void drawScenery()
	{
		bufferGraphics.setClip(0, 0, 240, 320);
		bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (level % 4 != 1) 
		{
			bufferGraphics.setClip(160, 88, treeImages[(level - 1) % 3].getWidth(), treeImages[(level - 1) % 3].getHeight());
			bufferGraphics.drawImage(treeImages[(level - 1) % 3], 160, 88, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Restores the background under the 154x250 playfield, then draws every visible cell of rows 2
	 * to 12, empty ones as strip frame 0.
	 */
	private void drawBoard() 
	{
		bufferGraphics.setClip(8, 9, 154, 250);
		bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int col = 0; col < 7; col++) 
		{
            for(int row = 2; row < 13; row++) 
            {
				bufferGraphics.setClip(8 + col * 22, 9, 22, 250);
                bufferGraphics.drawImage(tilesImage, 8 + col * 22 - board[row][col] * 22, -35 + row * 22, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

	/**
	 * Splits score into thousands, hundreds, tens and units and draws digit images left to right
	 * from x = 12, skipping leading zeros but always drawing units: 1045 gives 1, 0, 4, 5 and 45
	 * gives only 4, 5. Each digit moves x on by its own image width.
	 */
	private void drawScore() 
	{
		int thousands, hundreds, tens, units;
		thousands = score / 1000;
		hundreds = (score - thousands * 1000) / 100;
		tens = (score - (thousands * 1000) - (hundreds * 100)) / 10;
		units = score - (thousands * 1000) - (hundreds * 100) - (tens * 10);
		int xShift = 12;
		boolean higherDigitDrawn = false;
		bufferGraphics.setClip(0, 255, 240, 75);		
		bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		// On levels with remainder 3 or 0 mod 4 a grass image goes in the bottom-right corner:
		// grass_1 for remainder 0, grass_0 for remainder 3.
		if (level % 4 == 0 || level % 4 == 3) 
		{
			bufferGraphics.setClip(0, canvas.getHeight() - grassImages[1].getHeight(), grassImages[1].getWidth(), grassImages[1].getHeight());
			bufferGraphics.drawImage(grassImages[(level % 4 == 0) ? 1 : 0], canvas.getWidth(), canvas.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (thousands > 0) 
		{
			bufferGraphics.setClip(xShift, 260, digitImages[thousands].getWidth(), digitImages[thousands].getHeight());
			bufferGraphics.drawImage(digitImages[thousands], xShift, 260, Graphics.TOP | Graphics.LEFT);
			xShift += digitImages[thousands].getWidth();
			higherDigitDrawn = true;
		}
		if (higherDigitDrawn || hundreds > 0) 
		{
			bufferGraphics.setClip(xShift, 260, digitImages[hundreds].getWidth(), digitImages[hundreds].getHeight());
			bufferGraphics.drawImage(digitImages[hundreds], xShift, 260, Graphics.TOP | Graphics.LEFT);
			xShift += digitImages[hundreds].getWidth();
			higherDigitDrawn = true;
		}
		if (higherDigitDrawn || tens > 0) 
		{
			bufferGraphics.setClip(xShift, 260, digitImages[tens].getWidth(), digitImages[tens].getHeight());
			bufferGraphics.drawImage(digitImages[tens], xShift, 260, Graphics.TOP | Graphics.LEFT);
			xShift += digitImages[tens].getWidth();
		}
		if (units >= 0)
		{
			bufferGraphics.setClip(xShift, 260, digitImages[units].getWidth(), digitImages[units].getHeight());
			bufferGraphics.drawImage(digitImages[units], xShift, 260, Graphics.TOP | Graphics.LEFT);
			xShift += digitImages[units].getWidth();
		}
	}
	
	/**
	 * Copies the buffer to the screen. After needsRedraw the whole screen is copied once and the
	 * flag cleared; otherwise the clip limits the copy to the playfield, so the menu button below
	 * only appears on those full copies.
	 */
	private void drawPlayfield(Graphics g)
	{
		if (needsRedraw) 
		{
			resetClip(g);
			needsRedraw = false;
		} 
		else g.setClip(8, 9, 154, 250);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.menuButtonImage, 185, 292, Graphics.TOP | Graphics.LEFT);
    }

		/**
		 * Draws the game-over box or the combo box over the playfield. During game over,
		 * messageTimer counts down from 50; when it reaches 0 the game stops, the score is entered
		 * if it beats a slot, the table is saved and paint switches to the high-score screen.
		 * Returning after the game-over box keeps the combo box from being drawn over it.
		 */
		private void drawOverlay(Graphics g)
		{
			resetClip(g);
			if (gameOver && state == 3) 
			{
				if(--messageTimer == 0) 
				{
					gameInProgress = false;
					state = 2;
					if (score > 0) 
					{
						Calendar cal;
						if ((cal = Calendar.getInstance()) != null) 
						{
							int currentDate = cal.get(Calendar.DATE);
							int currentMonth = cal.get(Calendar.MONTH) + 1;
							int currentYear = cal.get(Calendar.YEAR);
							for (int i = 0; i < 5; i++) 
							{
								// Inserts at the first slot the score strictly beats, shifting
								// lower slots down and dropping the fifth: 50, 40, 30, 20, 10 with
								// a score of 35 become 50, 40, 35, 30, 20. A tie does not displace
								// the older entry.
								if (score > scores[i]) 
								{
									if (i != 4) 
									{
										for (int k = 4; k > i; k--) 
										{
											scores[k] = scores[k - 1];
											days[k] = days[k - 1];
											months[k] = months[k - 1];
											years[k] = years[k - 1];
										}		
										scores[i] = score;
										days[i] = currentDate;
										months[i] = currentMonth;
										years[i] = currentYear;
									} 
									else 
									{
										scores[i] = score;
										days[i] = currentDate;
										months[i] = currentMonth;
										years[i] = currentYear;
									}
									break;
								}
							}
							// The table is saved even when no slot was beaten.
							saveScores();
						}
					}
				}
				drawMessageBox(g, Texts.get(8));
				return;
			}
			if (comboTimer > 0)
			{
				drawComboText(g);
				comboTimer--;
			}
		}

	/**
	 * Replaces the score store with a single 80-byte record of big-endian ints, as loadScores
	 * expects. The store is deleted first so the new record is its first and gets ID 1, the one
	 * loadScores reads; when no store exists the delete throws, which is printed and ignored.
	 */
	public final void saveScores() 
	{
		try
		{
			RecordStore.deleteRecordStore("NatureParkScore");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		try 
		{
			store = RecordStore.openRecordStore("NatureParkScore", true);
			baos = new ByteArrayOutputStream();
			for (int i = 0; i < 5; i++) 
			{
				// write keeps only the low 8 bits, so the four shifts emit the int's bytes most
				// significant first.
				baos.write(scores[i]>> 24);
				baos.write(scores[i] >> 16);
				baos.write(scores[i] >> 8);
				baos.write(scores[i]);

				baos.write(days[i]>> 24);
				baos.write(days[i]>> 16);
				baos.write(days[i]>> 8);
				baos.write(days[i]);

				baos.write(months[i] >> 24);
				baos.write(months[i] >> 16);
				baos.write(months[i] >> 8);
				baos.write(months[i]);

				baos.write(years[i]>> 24);
				baos.write(years[i] >> 16);
				baos.write(years[i] >> 8);
				baos.write(years[i]);

			}
			byte[] data = baos.toByteArray();

			store.addRecord(data, 0, data.length);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		} 
		finally 
		{
			if(baos != null) {
				try {
				baos.close();
				} 			
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			if(store != null) {
				try {
					store.closeRecordStore();
				} 
				catch (RecordStoreException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Draws text in a translucent box with 3-pixel cut corners centred on (82, 135), then restores
	 * the colour. The box is sized with the font already set on g, before the large bold font is
	 * set for the text. Example: width 100 and height 50 give x corners 32, 35, 132, 135 and y
	 * corners 104, 107, 154, 157.
	 */
	private static void drawMessageBox(Graphics g, String text) 
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int boxWidth = g.getFont().stringWidth(text) + 30;
		int boxHeight = g.getFont().getHeight() + 30;
		int[] xc =new int[8];
			xc[0] = 82 - boxWidth / 2;
			xc[1] = xc[0] + 3;
			xc[2] = xc[1] + boxWidth - 3;
			xc[3] = xc[2] + 3;
			xc[4] = xc[3];
			xc[5] = xc[2];
			xc[6] = xc[1];
			xc[7] = xc[0];
		int[] yc = new int[8];
			yc[0] = 135 - boxHeight / 2 - 3;
			yc[1] = yc[0] - 3;
			yc[2] = yc[1];
			yc[3] = yc[0];
			yc[4] = yc[3] + boxHeight - 3;
			yc[5] = yc[4] + 3;
			yc[6] = yc[5];
			yc[7] = yc[6] - 3;

		g.setClip(xc[0], yc[1], boxWidth + 6, boxHeight + 6);
		dg.fillPolygon(xc, 0, yc, 0, 8, 0xaac5da8d);//fill box
		dg.drawPolygon(xc, 0, yc, 0, 8, 0xff2c5a1e);//border
		int x = 82;
		int y = 135 - (boxHeight / 2) + 8;

		int oldColor = g.getColor();
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.setClip(x - (g.getFont().stringWidth(text) + 1) / 2, y, g.getFont().stringWidth(text) + 1, g.getFont().getHeight() + 1);
		// Two black copies shifted down and right form a shadow under the green text drawn last.
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0x2c5a1e);
		g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
		g.setColor(oldColor);
	}

	/**
	 * Draws gleam frame gleamFrame over each highlighted visible cell.
	 */
	private void drawGleams(Graphics g)
	{
		for (int column = 0; column < 7; column++)
		{
			for (int row = 2; row < 13; row++)
			{
				if (highlightCells[row][column])
				{
					g.setClip(8 + column * 22, 9, 22, 250);
					g.drawImage(gleamImage, 8 + column * 22 - gleamFrame * 22, -35 + row * 22, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Picks the cells to clear after a placement or a previous clear. A pending special tile
	 * applies its own effect; otherwise rows, columns and both diagonals are scanned for runs of
	 * three or more equal values from 1 to 5. If any cell is marked, the explosion state starts
	 * and chain grows by one, with a sound for rounds 1 to 4 and one for longer chains; if not,
	 * game over is checked and the next piece is spawned even when the game has ended.
	 */
	private void resolveMatches() 
	{
		int i, j;
		for (i=0; i < 7; i++) 
		{
			for (j = 0; j < 13; j++) 
			{
				markedCells[j][i] = false;
			}
		}
		matched = false;
		int column = 0;
		int row = 0;
		int tiles = 0;
		int mark = 0;
		if (specialPending) 
		{
			// Value 9 marks every occupied cell in the 3x3 block around it, clipped to the board;
			// 8 marks itself and every cell equal to the tile under it, or only itself on the
			// bottom row; 7 marks its own cell and every cell below it in its column.
			switch(board[specialRow][specialColumn]) 
			{
				case 9:
					canvas.playMusic(6);
					for (i = specialColumn - 1; i <= specialColumn + 1 ; i++) 
					{
						for (j = specialRow - 1; j <= specialRow + 1; j++) 
						{
							if (i >= 0 && j >= 0 && i < 7 && j < 13) 
							{
								if (board[j][i] > 0) 
								{
									markedCells[j][i] = true;
									matched = true;
								}
							}
						}
					}
				break;
			case 8:
				canvas.playMusic(4);
				markedCells[specialRow][specialColumn] = true;
				matched = true;
				if (specialRow < 12) 
				{
					// Example: if the tile under it is a 3, every 3 on the board is marked.
					mark = board[specialRow + 1][specialColumn];
					for (i = 0; i < 7; i++)
					{
						for (j = 0; j < 13; j++) 
						{
							if (board[j][i] == mark)
							{
								markedCells[j][i] = true;
							}
						}
					}
				}
			break;
			case 7:
				canvas.playMusic(5);
				for(i = specialRow; i < 13; i++)
				{
					markedCells[i][specialColumn] = true;
					matched = true;
				}
			break;
			}
		specialPending = false;
		}
		else
		{
			try
			{
				// Row scan: mark is the value of the current run's first cell and tiles counts
				// equal cells after it, so tiles > 1 means three in a row. Values 2, 2, 2 from
				// column 0 reach tiles 2 at column 2 and mark columns 0 to 2; a fourth 2 marks 0
				// to 3. A different, empty or 6-plus value starts a new run.
				for (row = 0; row < 13; row++) 
				{
					mark = board[row][0];
					int startColumn = 0;
					tiles = 0;
					for (column = 1; column < 7; column++) 
					{
						int currentMark;
						if ((currentMark = board[row][column]) > 0 && currentMark < 6 && currentMark == mark) 
						{
							if (++tiles > 1) 
							{
								matched = true;
								for (i = startColumn; i <= startColumn + tiles; i++) 
								{
									markedCells[row][i] = true;
								}
							}
						} 
						else 
						{
							mark = board[row][column];
							startColumn = column;
							tiles = 0;
						}
					}
				}
				// Same run logic down each column.
				for (column = 0; column < 7; column++) 
				{
					mark = board[0][column];
					int startRow = 0;
					tiles = 0;
					for (row = 1; row < 13; row++) 
					{
						int currentMark;
						if ((currentMark = board[row][column]) > 0 && currentMark < 6 && currentMark == mark) 
						{
							if (++tiles > 1) 
							{
								matched = true;
								for (i = startRow; i <= startRow + tiles; i++) 
								{
									markedCells[i][column] = true;
								}
							}
						} 
						else 
						{
							mark = board[row][column];
							startRow = row;
							tiles = 0;
						}
					}
				}
				// Down-right diagonals, walked from every cell in columns 0 to 4 so each run is
				// found from some start; marking a cell twice does no harm. Setting i to 99 ends a
				// walk once the diagonal leaves the board.
				for (row = 0; row < 13; row++) 
				{
					for (column = 0; column < 5; column++) 
					{
						int startRow = row;
						int startColumn = column;
						mark = board[row][column];
						tiles = 0;
						for (i = 1; i < 7; i++) 
						{
							if (column + i < 7 && row + i < 13) 
							{
								int currentMark;
								if ((currentMark = board[row + i][column + i]) > 0 && currentMark < 6) 
								{
									if (currentMark == mark) 
									{
										if (++tiles >= 2) 
										{
											matched = true;
											for (j = 0; j <= tiles; j++)
											{
												markedCells[startRow + j][startColumn + j] = true;
											}
										}
										if (column >= 6)
										{
											i = 99;
										}
									} 
									else 
									{
										startColumn = column + i;
										startRow = row + i;
										tiles = 0;
										mark = currentMark;
									}
								} 
								else 
								{
									mark = 0;
									startColumn = column + i;
									startRow = row + i;
									tiles = 0;
								}
							} 
							else 
							{
								i = 99;
							}
						}
					}
				}
				// Up-right diagonals starting from the bottom row; the row - i > 1 bound stops
				// them before rows 0 and 1.
				for (row = 12; row > 0; row--) 
				{
					for (column = 0; column < 5; column++) 
					{
						int startRow = row;
						int startColumn = column;
						mark = board[row][column];
						tiles = 0;
						for (i = 1; i < 7; i++) 
						{
							if (column + i < 7 && row - i > 1) 
							{
								int currentMark;
								if ((currentMark = board[row - i][column + i]) > 0 && currentMark < 6) 
								{
									if (currentMark == mark) 
									{
										if (++tiles >= 2) 
										{
											matched = true;
											for (j = 0; j <= tiles; j++)
											{
												markedCells[startRow - j][startColumn + j] = true;
											}
										}
										if (column >= 6) 
										{
											i = 99;
										}
									} 
									else 
									{
										startColumn = column + i;
										startRow = row - i;
										tiles = 0;
										mark = currentMark;
									}
								} 
								else 
								{
									mark = 0;
									startColumn = column + i;
									startRow = row - i;
									tiles = 0;
								}
							} 
							else 
							{
								i = 99;
							}
						}
					}
				}
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if(matched) 
		{
			state = 4;//explode
			explosionStarted = false;
			frame = 0;
			chain++;
			// From the second round of a chain the combo box shows for 20 paints.
			if(chain >1)
			{
				comboTimer = 20;
			}
			switch(chain)
			{
				case 1:
					canvas.playMusic(11);
				break;
				case 2:
					canvas.playMusic(10);
				break;
				case 3:
					canvas.playMusic(9);
				break;
				case 4:
					canvas.playMusic(8);
				break;
				default:
					canvas.playMusic(7);
				break;
			}
		} 
		else 
		{
			checkGameOver();
			if(gameOver)
			{
				try 
				{
					Thread.sleep(100);
				} 
				catch (InterruptedException ex) 
				{
				}
				canvas.playMusic(3);
				// The game-over box stays for 50 paints, and newHighScore lets the table highlight
				// the new entry.
				messageTimer = 50;
				newHighScore = true;
			}	
			spawnPiece();
		}
    }
    		        
	/**
	 * Moves the preview piece into play at column 2, row 0, then chooses and draws a new preview.
	 * chooseNextPiece must already have run once, as startGame ensures.
	 */
	private void spawnPiece() 
	{
		int i,j;
		for (j = 0; j < 3; j++) 
		{
    		for (i = 0; i < 3; i++) 
    		{
				piece[i][j] = nextPiece[i][j];
    		}
    	}
    	shape = nextShape;
    	column = 2;
		row = 0;
		chooseNextPiece();
		drawNextPiece();
    }

	/**
	 * Builds a random preview piece. Level 1 always gets a normal piece; levels 2 to 4 draw from
	 * 20 outcomes and later levels from 50, so the four special outcomes come 1 time in 5, then 2
	 * times in 25.
	 */
	private void chooseNextPiece() 
	{
		int i, j;
		for(j = 0; j <3; j++)
		{
			for(i = 0; i < 3; i++)
			{
				nextPiece[i][j] = 0;
			}
		}
		byte label;
		byte rand = 0;
		if (level == 1) 
		{
			rand = 99;
		}
		else if(level <= 4)
		{
			rand = (byte)(random(20)); //values 0-3 give a special piece
		}
		else rand = (byte)(random(50));

		switch(rand)
		{
			// Outcome 0 fills any of the seven layouts with value 6; outcomes 1 to 3 are single
			// special tiles.
			case 0:
				nextShape = random(7);
				label = 6;
			break;
			case 1:
				nextShape = 6;
				label = 9; //clears the 3x3 area around it
			break;
			case 2:
				nextShape = 6;
				label = 7; //clears its column downwards
			break;
			case 3:
				nextShape = 6;
				label = 8; //clears all tiles of the kind below it
			break;
			default:
				// Normal pieces use layouts 0 to 5, never the single tile.
				nextShape = random(6);
				label = 1;
		}
		// Cells are [row][column] in the 3x3 grid; layouts 2 and 3 are three-cell corners on the
		// bottom row, 4 is a horizontal pair and 5 a vertical pair.
		switch (nextShape)
		{
		 case 0:
		    nextPiece[2][1] = nextPiece[1][1] = nextPiece[0][1] = label; //vertical shape
		break;
		 case 1:
		    nextPiece[1][2] = nextPiece[1][1] = nextPiece[1][0] = label; //horizontal shape
		break;
		 case 2:
		    nextPiece[2][1] = nextPiece[2][0] = nextPiece[1][1] = label;
		break;
		 case 3:
		    nextPiece[2][2] = nextPiece[2][1] = nextPiece[1][1] = label;
		break;
		 case 4:
		    nextPiece[2][1] = nextPiece[2][0] = label;
		break;
		 case 5:
		    nextPiece[2][1] = nextPiece[1][1] = label;
		break;
		 case 6:
			nextPiece [1][1] = label; //single tile
		break;
	 }
	 // Each cell of a normal piece gets its own value from 1 to 5, so one piece can mix values.
	 if (label == 1)//is not special
	 {
		 for (j = 0; j < 3; j++) 
		 {
			 for (i = 0; i < 3; i++) 
			 {
				 nextPiece[i][j] *= random(5) + 1;
			 }
		 }
	 }
	}

	/**
	 * Reduces the absolute value of a random int modulo max.
	 */
	private static int random(int max)
	{
		return Math.abs(random.nextInt()) % max;
	}

	/**
	 * Redraws the 3x3 preview at (166, 9) into the buffer and sets needsRedraw, because the
	 * preview lies outside the clip used for ordinary playfield copies.
	 */
	private void drawNextPiece() 
	{
		bufferGraphics.setClip(166, 9, 66, 66);
		bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int col = 0; col < 3; col++) 
		{
			for (int row = 0; row < 3; row++) 
			{
				bufferGraphics.setClip(166 + col * 22, 9, 22, 66);
				bufferGraphics.drawImage(tilesImage, 166 + col * 22 - nextPiece[row][col] * 22, 9 + row * 22, Graphics.TOP | Graphics.LEFT );
			}
		}
		needsRedraw = true;
	}

    /**
     * Draws the piece straight to the screen, not into the buffer, fallOffset pixels below its
     * row. Each cell is drawn one row above row + r, the probe position, so at touchdown it
     * already shows where placePiece will put it. Cells of value 0 draw strip frame 0.
     */
    private void drawFallingPiece(Graphics g) 
	{
    	for (int col = 0; col< 3; col++) 
    	{
            for(int row = 0; row < 3; row++) 
            {
            	g.setClip(8 + column * 22 + col * 22, 9, 22, 250);
                g.drawImage(tilesImage, 8 + column * 22 + col * 22 - piece[row][col] * 22, this.row * 22 + (row - 1) * 22 + fallOffset -35, Graphics.TOP | Graphics.LEFT);
            }
        }
        resetClip(g);
    }
	
	/**
	 * Shows chain - 1 as the combo number, so 2 on the third round.
	 */
	private void drawComboText(Graphics g)
	{
		if (comboTimer>0) 
		{
			drawMessageBox(g, "" + (chain - 1));
		}
    }

	private static void resetClip(Graphics g) 
	{
		g.setClip(0, 0, 240, 320);
    }

	/**
	 * Writes one record to an empty store. Deleting first keeps the saved game as the store's only
	 * record, and loadGame reads it as record 1. The layout is ten flags, landedRows, then
	 * highlightCells and markedCells row by row, then 22 ints, then nextPiece, piece and board.
	 */
	public final void saveGame() 
	{
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try 
		{
			RecordStore.deleteRecordStore("NatureParkData");
			store = RecordStore.openRecordStore("NatureParkData", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeBoolean(needsRedraw);
			dos.writeBoolean(gameInProgress);
			dos.writeBoolean(fastDrop);
			dos.writeBoolean(landing);
			dos.writeBoolean(gameOver);
			dos.writeBoolean(matched);
			dos.writeBoolean(explosionStarted);
			dos.writeBoolean(extraFlagA);
			dos.writeBoolean(extraFlagB);
			dos.writeBoolean(specialPending);
			int i, j;
			for (i = 0; i < 3; i++)
			{
				dos.writeBoolean(landedRows[i]);
			}
			for (i = 0; i < 13; i++) 
			{
				for (j = 0; j < 7; j++) 
				{
					dos.writeBoolean(highlightCells[i][j]);
				}
			}
			for (i = 0; i < 13; i++) 
			{
				for (j = 0; j < 7; j++) 
				{
					dos.writeBoolean(markedCells[i][j]);
				}
			}
			dos.writeInt(state);
			dos.writeInt(mode);
			dos.writeInt(level);
			dos.writeInt(clearedCount);
			dos.writeInt(column);
			dos.writeInt(row);
			dos.writeInt(previousColumn);
			dos.writeInt(specialColumn);
			dos.writeInt(specialRow);
			dos.writeInt(pauseTimer);
			dos.writeInt(gleamFrame);
			dos.writeInt(bonusCounter);
			dos.writeInt(shape);
			dos.writeInt(nextShape);
			dos.writeInt(comboTimer);
			dos.writeInt(frame);
			dos.writeInt(fallOffset);
			dos.writeInt(landTimer);
			dos.writeInt(gravity);
			dos.writeInt(score);
			dos.writeInt(chain);
			// fallOffset again, matching the second read in loadGame.
			dos.writeInt(fallOffset);
			for (i = 0; i < 3; i++) 
			{
				for (j = 0; j < 3; j++) 
				{
					dos.writeInt(nextPiece[i][j]);
				}
			}
			for (i = 0; i < 3; i++) 
			{
				for (j = 0; j < 3; j++) 
				{
					dos.writeInt(piece[i][j]);
				}
			}
			for (i = 0; i < 13; i++) 
			{
				for (j = 0; j < 7; j++) 
				{
					dos.writeInt(board[i][j]);
				}
			}
			byte[] data = baos.toByteArray();
			store.addRecord(data, 0, baos.size());
			store.closeRecordStore();
		} 
		catch (RecordStoreException ex) 
		{
			ex.printStackTrace();
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		} 
		finally 
		{
			if (dos != null) 
			{
                try 
                {
					dos.close();
                } catch (IOException ex) 
                {
					ex.printStackTrace();
                }
			}
			if (baos != null) 
			{
				try 
				{
					baos.close();
				} 
				catch (IOException ex) 
				{
					ex.printStackTrace();
				}
			}
			if (store != null) 
			{
				try 
				{
					store.closeRecordStore();
				} 
				catch (RecordStoreException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
    }

	/**
	 * Accepts only 3, 4 and 5; any other value leaves mode unchanged.
	 */
	public final void setMode(int m) 
	{
		if(m== 3 || m == 4 ||m == 5) 
		{
			mode = m;
		}
	}

	/**
	 * Resets play and starts the falling state. Gravity comes from the Nokia-MIDlet-NP-Gravity
	 * application property and falls back to 1 when it is absent, empty or not a number.
	 * chooseNextPiece runs before spawnPiece because spawnPiece copies the preview into play and
	 * then picks the next one. All buffer layers are redrawn, and needsRedraw makes the first
	 * frame copy the full screen.
	 */
	private void startGame()
	{
		gameInProgress = true;
		this.level = 1;
		this.clearedCount = 0;
		String prop = canvas.getMidlet().getAppProperty("Nokia-MIDlet-NP-Gravity");
		if (prop != null && !prop.equals("")) 
		{
			try 
			{
				gravity = Integer.parseInt(prop);
			} 
			catch (NumberFormatException ex) 
			{
				ex.printStackTrace();
				gravity = 1;
			}
		}
		else gravity = 1;
		score = 0;
		fallOffset = 0;
		fastDrop = false;
		landing = false;
		gameOver = false;
		board = new int[13][7];
		markedCells = new boolean[13][7];
		highlightCells = new boolean[13][7];
		piece = new int[3][3];
		nextPiece = new int[3][3];
		landedRows = new boolean[3];
		chooseNextPiece();
		spawnPiece();
		drawScenery();
		drawBoard();
		drawScore();
		drawNextPiece();
		state = 3;//start falling again
		needsRedraw = true;
	}

	/**
	 * Only during the falling state and before game over; updateDrop then drops the piece within
	 * one paint.
	 */
	public final void startFastDrop()
	{
		if (state == 3 && !gameOver && !fastDrop) 
		{
			fastDrop = true;
		}
	}

	/**
	 * Only the board edges are checked here; settled tiles are checked when updateDrop applies the
	 * move.
	 */
	public final void moveLeft()
	{ 
		if (state == 3 && canMoveTo(column - 1)) 
		{
			moveLeftRequested = true;
		} 
	}

	/**
	 * True when every filled cell of the piece would lie in columns 0 to 6 with its grid at col;
	 * settled tiles are not considered. A layout 1 piece uses grid columns 0 to 2, so col 5 fails
	 * (5 + 2 = 7) while col 4 passes.
	 */
	private boolean canMoveTo(int col)
	{
		boolean ok = true;
		for (int c = 0; c < 3; c++) 
		{
			for (int r = 0; r < 3; r++) 
			{
				if (piece[r][c] > 0) 
				{
					if (c + col < 0)
					{
						ok = false;
					}
					if (c + col >= 7) 
					{
						ok = false;
					}
				}
			}
		}
		return ok;
    }

	public final void moveRight()
	{
		if (state == 3 &&canMoveTo(column + 1)) 
		{
			moveRightRequested = true;
		}
	}

	/**
	 * Rotation is ignored outside the falling state.
	 */
	public final void requestRotate() 
	{
		if(state == 3) 
		{
			rotatePiece();
		} 
	}
						
	/**
	 * Cycles the tile values among the piece's occupied cells instead of turning its shape, so the
	 * cells never move and no collision check is needed. For layout 0, a vertical bar reading A,
	 * B, C from the top reads C, A, B after one call. Two-cell layouts swap their values, and the
	 * single tile stays as it is.
	 */
	public final void rotatePiece() 
	{	
		int[][] tempArray = new int[3][3];
		int i = 0;
		int j = 0;
		canvas.playMusic(13);
		for(j = 0; j < 3; j++) 
		{
			for(i = 0; i < 3; i++) 
			{
				tempArray[i][j] = piece[i][j];
			}
		}
		switch(shape) 
		{
			case 0:
				piece[1][1] = tempArray[0][1];
				piece[2][1] = tempArray[1][1];
				piece[0][1] = tempArray[2][1];
			break;
			case 1:
				piece[1][1] = tempArray[1][0];
				piece[1][2] = tempArray[1][1];
				piece[1][0] = tempArray[1][2];
			break;
			case 2:
				piece[1][1] = tempArray[2][0];
				piece[2][1] = tempArray[1][1];
				piece[2][0] = tempArray[2][1];
			break;
			case 3:
				piece[1][1] = tempArray[2][2];
				piece[2][1] = tempArray[1][1];
				piece[2][2] = tempArray[2][1];
			break;
			case 4:
				piece[2][0] = tempArray[2][1];
				piece[2][1] = tempArray[2][0];
			break;
			case 5:			
				piece[2][1] = tempArray[1][1];
				piece[1][1] = tempArray[2][1];
			break;
		}
	}

}
