import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: progress over ten chapters of six levels and the sixty chests, the loading screen, the
 * screen layout, and the board of the level being played. Levels come from /levels.txt; the board
 * is a grid of tiles seen in the isometric projection of Unit (x = col*15 - row*9, y = col*5 +
 * row*9), with the units of the level on it. The player is the level's kind 4 unit.
 */
public final class GameBoard
{
	public static final int TRANSITION_NONE = -1;
	public static final int TRANSITION_HOLD = 4;
	public static final int TRANSITION_SKIP = 5;

	static GameBoard current;

	// 0 plays the chapters, 1 the chests
	static int gameMode;
	static int difficulty;
	// the highest level that may be started: every level, or in chest mode the unlocked chests
	static int maxLevel = 59;
	static boolean inputLocked;
	static int currentChest;
	static int unlockedChest;
	// collected count of each chest's best run, -1 when never finished
	static int[] chestResults = new int[60];
	// the rating icons 1 to 3
	static final int[] ratingIconIds = {327891, 327892, 327893};

	private static final int PAUSE_COMMAND = 16;
	private static Vector levels;

	//-- layout
	int width;
	int height;
	int margin;
	int footerHeight;
	int textHeight;
	String[] introLines;

	//-- progress
	int chapter;
	int level;
	// per chapter the last unlocked level position (0..5), -1 while the chapter is locked
	int[] chapterProgress = new int[10];
	int[] stars = new int[60];
	boolean[] pagesUnlocked = new boolean[30];
	boolean seenFirstPuzzle;
	boolean seenSecondPuzzle;
	boolean hardMode;
	boolean purchased;
	int score;
	int selection = -1;
	int cachedIndex = -1;
	private boolean continuing;

	//-- menu states
	int state;
	int stateTimer;
	Sprite popup;
	boolean setFocusPending;
	boolean stepFocusPending;
	int resumeIndex = -1;
	private Image backdrop;

	//-- loading screen
	int progressWidth;
	int progressMax;
	private Image loadingImage;

	//-- the board
	int transition = TRANSITION_NONE;
	boolean needsRedraw;
	boolean running;
	// 0 idle before a start, 1 intro, 2 waiting for a key, 3 moving, 4 units at work, 5 goal reached
	int gamePhase;
	// the unit kind (shells) whose count in the level picks the goal music on hard difficulty
	int targetIndex = 1;
	// the shells found on this board
	int found;
	// moves made; its parity picks the play music
	int tick;
	int levelId;
	int columns;
	int rows;
	byte[] grid;
	int[] tiles;
	Unit[] units;
	Unit player;
	int playerCol;
	int playerRow;
	int goalCol;
	int goalRow;
	int cameraX;
	int cameraY;
	boolean ready;
	int selectedRow;
	int dragTicks;
	int targetX;
	int targetY;
	int dragX;
	int dragY;
	// the board's shells, and those not collected yet
	int total;
	int remaining;
	int[] solvedCells;
	boolean solvedChanged;
	String hudText;
	String hudSuffix;
	Sprite[] hudSprites;
	Unit activeUnit;
	Unit firstLinked;
	Unit secondLinked;
	Unit lastClicked;
	boolean moved;
	boolean selectionChanged;
	private int phaseTimer;
	private int queuedKey = -1;
	private int nextCol;
	private int nextRow;
	private boolean pauseRequested;

	public GameBoard()
	{
		current = this;
		MenuList.display = this;
		Unit.level = this;
	}

	//-- progress

	/**
	 * Lays out the screen and restores the progress record.
	 */
	public final void initialize()
	{
		width = Device.getWidth();
		height = Device.getHeight();
		// 8 pixels at 240 wide, scaled with the width: 176 wide gives 5.
		margin = 8 * width / 240;
		footerHeight = Device.getSoftKeyHeight();
		introLines = MenuList.wrapText(Device.getText(57), DCChest.defaultText, width - (margin << 1));
		textHeight = introLines.length * DCChest.defaultText.getHeight();
		resetProgress();

		byte[] data = Device.loadRecord("progress");

		if (data != null)
		{
			try
			{
				// Record: 10 chapter bytes, 60 pairs of stars and chest result, 30 page flags,
				// currentChest, unlockedChest, two flags and the score int, 168 bytes in all. The
				// order must match saveProgress.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

				for (int i = 0; i < 10; i++)
				{
					// readByte is signed, so the -1 of a locked chapter comes back as written.
					chapterProgress[i] = in.readByte();
				}

				for (int i = 0; i < 60; i++)
				{
					stars[i] = in.readByte();
					chestResults[i] = in.readByte();
				}

				for (int i = 0; i < 30; i++)
				{
					pagesUnlocked[i] = in.readBoolean();
				}

				currentChest = in.readByte();
				unlockedChest = in.readByte();
				seenFirstPuzzle = in.readBoolean();
				seenSecondPuzzle = in.readBoolean();
				score = in.readInt();
				in.close();
			}
			catch (Exception e)
			{
				// A short or broken record restores resetProgress's defaults over the fields
				// already read.
				resetProgress();
			}
		}
	}

	private void resetProgress()
	{
		for (int i = 0; i < 10; i++)
		{
			// Only the first chapter starts unlocked, at its first level.
			chapterProgress[i] = i == 0 ? 0 : -1;
		}

		for (int i = 0; i < 60; i++)
		{
			stars[i] = 0;
			chestResults[i] = -1;
		}

		for (int i = 0; i < 30; i++)
		{
			pagesUnlocked[i] = false;
		}

		ChestMenu.resetProgress();
		unlockedChest = 0;
		seenFirstPuzzle = false;
		// score is not reset here.
		seenSecondPuzzle = false;
	}

	private void saveProgress()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			for (int i = 0; i < 10; i++)
			{
				out.writeByte(chapterProgress[i]);
			}

			for (int i = 0; i < 60; i++)
			{
				out.writeByte(stars[i]);
				out.writeByte(chestResults[i]);
			}

			for (int i = 0; i < 30; i++)
			{
				out.writeBoolean(pagesUnlocked[i]);
			}

			out.writeByte(currentChest);
			out.writeByte(unlockedChest);
			out.writeBoolean(seenFirstPuzzle);
			out.writeBoolean(seenSecondPuzzle);
			out.writeInt(score);
			out.close();
			Device.saveRecord("progress", bytes.toByteArray());
		}
		catch (Exception ignored)
		{
		}
	}

	public final void clearProgress()
	{
		resetProgress();
		saveProgress();
	}

	/**
	 * Continuing goes on with the last unlocked chapter; a new game starts with the first.
	 */
	public final void setContinue(boolean on)
	{
		continuing = on;
	}

	public final void newGame()
	{
		chapter = 0;

		// Continuing takes the highest unlocked chapter.
		for (int i = 0; continuing && i < 10; i++)
		{
			if (chapterProgress[i] > -1)
			{
				chapter = i;
			}
		}

		level = chapter * 6;
		hardMode = difficulty == 1;
	}

	public final void resetRound()
	{
		popup = null;
		resumeIndex = -1;
		state = 0;
		transition = TRANSITION_NONE;
	}

	public final void unlockAll()
	{
		for (int i = 0; i < 10; i++)
		{
			chapterProgress[i] = 5;
		}

		for (int i = 0; i < 30; i++)
		{
			pagesUnlocked[i] = true;
		}

		unlockedChest = 59;
		saveProgress();
	}

	public final void spend(int n)
	{
		score = Math.max(0, score - n);
	}

	public final void selectChapter(int index)
	{
		chapter = index;
	}

	/**
	 * From a level list the index is the position in the chapter; from the chest grid (state 53)
	 * it is the chest, and the level plays as a chest.
	 */
	public final void selectLevel(int index)
	{
		// State 53 is the chest grid.
		gameMode = ChestLogic.instance != null && ChestLogic.instance.currentState == 53 ? 1 : 0;

		if (gameMode == 1)
		{
			currentChest = index;
			level = index;
			maxLevel = unlockedChest;
		}
		else
		{
			level = chapter * 6 + index;
			maxLevel = 59;
		}
	}

	/**
	 * The rating (0 none, 1 to 3) of a chest result: the share of the chest's collectables found.
	 */
	static int getRating(int index, int result)
	{
		if (result < 0)
		{
			return 0;
		}

		int all = countMatches(index, 1);
		// Computed as 1 + (2 * found) / all. With 5 collectables, 2 found rates 1, 3 or 4 rate 2,
		// and only all 5 rate 3. A chest with none rates 3.
		return all == 0 ? 3 : 1 + 2 * Math.min(result, all) / all;
	}

	/**
	 * The chapter icon a chest shows.
	 */
	static int chestSpriteIndex(int chest)
	{
		return chest / 6;
	}

	//-- screen helpers

	static int easeStep(int t, int duration, int delta)
	{
		// A quarter of what remains each step, at least one pixel, and all of it at the end.
		if (t >= duration - 1 || Math.abs(delta) <= 4)
		{
			return delta;
		}

		return delta / 4;
	}

	static int interpolate(int i, int n, int span)
	{
		// An n of 0 gives 0 instead of dividing by zero. i 1, n 4 and span 100 give 25.
		return n == 0 ? 0 : i * span / n;
	}

	static void drawText(Graphics g, Font2 font, String s, int x, int y)
	{
		// y is the vertical middle of the text.
		font.drawString(g, s, x, y - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
	}

	public final void setBackground(boolean on, Image img)
	{
		backdrop = on ? img : null;
	}

	public final void closePopup()
	{
		popup = null;
	}

	//-- loading screen

	public final void setLoading(boolean withImage, Image img)
	{
		progressWidth = 0;
		loadingImage = withImage ? img : null;
	}

	/**
	 * The chapter and level lists focus the current chapter and level once built.
	 */
	public final void beginProgress()
	{
		setFocusPending = true;
		stepFocusPending = true;
	}

	public final void paintLoading(Graphics g, boolean bar, Image img, boolean levelName)
	{
		g.setClip(0, 0, width, height);
		g.setColor(0x4f51e8);
		g.fillRect(0, 0, width, height);

		if (img == null)
		{
			img = loadingImage;
		}

		Device.drawImage(g, img, width >> 1, margin << 1, Graphics.HCENTER | Graphics.TOP);

		if (bar && progressMax > 0)
		{
			int y = height - footerHeight - (margin << 1);
			g.setColor(0xffffff);
			g.drawRect(margin, y, width - (margin << 1), 4);
			// The filled share of the inner width: 224 wide at 3 of 4 gives 168. The check that
			// progressMax is above 0 keeps this from dividing by zero.
			g.fillRect(margin, y, (width - (margin << 1)) * progressWidth / progressMax, 4);
		}

		if (levelName)
		{
			drawText(g, DCChest.defaultText, levelTitle(), width >> 1, height >> 1);
		}
	}

	private String levelTitle()
	{
		// The title text ids go up by 2 per chapter: level 13 is chapter 2, text 89, shown as
		// "3-2".
		return Device.getText(85 + 2 * (level / 6 % 10)) + " " + (level / 6 + 1) + "-" + (level % 6 + 1);
	}

	//-- levels

	/**
	 * levels.txt holds one block per level: "level n", "size columns rows", one "row" line of tiles
	 * per board row ('.' gap, 'o' floor, '#' wall, 'b' fixed bridge), "unit kind column row parent
	 * step row" lines (parent is the index of an earlier unit line, -1 none) and "deco" lines of four
	 * decoration codes.
	 */
	private static Vector levels()
	{
		if (levels == null)
		{
			levels = new Vector();
			String[] lines = Device.readLines("/levels.txt");
			Vector block = null;

			for (int i = 0; i < lines.length; i++)
			{
				// Blocks are numbered by order; the number on the "level" line is not read, and
				// lines before the first block are dropped.
				if (lines[i].startsWith("level"))
				{
					block = new Vector();
					levels.addElement(block);
				}
				else if (block != null)
				{
					block.addElement(lines[i]);
				}
			}
		}

		return levels;
	}

	private static int[] numbers(String line)
	{
		Vector v = new Vector();
		// The first word is skipped: "unit 4 2 3 -1 0 1" gives {4, 2, 3, -1, 0, 1}. Runs of spaces
		// give no empty numbers.
		int i = line.indexOf(' ');

		while (i != -1)
		{
			int j = line.indexOf(' ', i + 1);
			String t = line.substring(i + 1, j == -1 ? line.length() : j).trim();

			if (t.length() > 0)
			{
				v.addElement(t);
			}

			i = j;
		}

		int[] n = new int[v.size()];

		for (int k = 0; k < n.length; k++)
		{
			n[k] = Integer.parseInt((String) v.elementAt(k));
		}

		return n;
	}

	/**
	 * How many units of this kind the level holds.
	 */
	static int countMatches(int index, int kind)
	{
		if (index < 0 || index >= levels().size())
		{
			return 0;
		}

		Vector block = (Vector) levels().elementAt(index);
		int n = 0;

		for (int i = 0; i < block.size(); i++)
		{
			String line = (String) block.elementAt(i);

			if (line.startsWith("unit") && numbers(line)[0] == kind)
			{
				n++;
			}
		}

		return n;
	}

	static int tileType(int code)
	{
		// Gap 0 gives 0 and wall 2 gives 10; floor, bridge and any other code give 1, the only
		// value canEnter accepts.
		switch (code)
		{
			case 0:
				return 0;

			case 2:
				return 10;

			default:
				return 1;
		}
	}

	final int tileAt(int col, int row)
	{
		if (col < 0 || row < 0 || col >= columns || row >= rows)
		{
			// Outside the board counts as gap, so the edge is closed.
			return 0;
		}

		return grid[row * columns + col];
	}

	final Unit unitAt(int col, int row)
	{
		// The column check keeps a column past the edge from matching a cell of the next row. The
		// first unit on a cell wins.
		for (int i = 0; units != null && col >= 0 && col < columns && i < units.length; i++)
		{
			if (units[i].cell == row * columns + col)
			{
				return units[i];
			}
		}

		return null;
	}

	//-- the board

	public final void restartLevel()
	{
		startLevel();
	}

	/**
	 * Builds the board of the selected level from its block in levels.txt.
	 */
	public final void startLevel()
	{
		running = false;
		gamePhase = 0;

		if (level < 0 || level >= levels().size())
		{
			return;
		}

		Vector block = (Vector) levels().elementAt(level);
		Vector made = new Vector();
		Vector deco = new Vector();
		int row = 0;
		levelId = level;

		for (int i = 0; i < block.size(); i++)
		{
			String line = (String) block.elementAt(i);
			// Row lines hold tile characters, not numbers.
			int[] n = line.startsWith("row") ? null : numbers(line);

			if (line.startsWith("size"))
			{
				// The size line must come before any row or unit line, because those index the
				// grid by columns.
				columns = n[0];
				rows = n[1];
				grid = new byte[columns * rows];
			}
			else if (line.startsWith("row"))
			{
				String t = line.substring(3).trim();

				for (int c = 0; c < columns && c < t.length(); c++)
				{
					grid[row * columns + c] = (byte) ".o#b".indexOf(t.charAt(c));
				}

				row++;
			}
			else if (line.startsWith("unit"))
			{
				Unit u = new Unit(n[0]);
				// The unit line gives the column first, then the row.
				u.cell = n[2] * columns + n[1];
				// parent is an index into the units built so far, so it must name an earlier unit
				// line.
				u.parent = n[3] >= 0 ? (Unit) made.elementAt(n[3]) : null;
				u.step = n[4];
				u.row = n[5];
				u.blankTile = (byte) tileAt(n[1], n[2]);
				made.addElement(u);
			}
			else if (line.startsWith("deco"))
			{
				for (int k = 0; k < n.length; k++)
				{
					deco.addElement(new Integer(n[k]));
				}
			}
		}

		tiles = new int[deco.size()];

		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = ((Integer) deco.elementAt(i)).intValue();
		}

		units = new Unit[made.size()];
		made.copyInto(units);
		total = 0;

		for (int i = 0; i < units.length; i++)
		{
			Unit u = units[i];

			if (u.kind == 1)
			{
				// Each shell gets its order number: 0, 1, 2, ...
				u.remaining = total++;
			}
			else if (u.kind == 4)
			{
				// A level needs a kind 4 unit, because player.row is read below.
				player = u;
				playerCol = u.cell % columns;
				playerRow = u.cell / columns;
			}
			else if (u.kind == 7)
			{
				goalCol = u.cell % columns;
				goalRow = u.cell / columns;
			}

			u.init();
		}

		// Runs only after every unit has been built and initialised.
		for (int i = 0; i < units.length; i++)
		{
			if (units[i].kind == 4 && units[i].parent != null)
			{
				units[i].collectNeighbors();
			}
		}

		remaining = total;
		found = 0;
		solvedCells = new int[total];
		solvedChanged = false;
		activeUnit = null;
		firstLinked = null;
		secondLinked = null;
		lastClicked = null;
		inputLocked = false;
		queuedKey = -1;
		pauseRequested = false;
		selectedRow = player.row;
		hudSprites = new Sprite[]{new Sprite(ImageLoader.load(327775, true), false)};
		hudSprites[0].setAnimation(0, 0, false);
		// Chest mode shows the found count out of the total (" 0/5"); chapter play shows the level
		// title.
		hudSuffix = gameMode == 1 ? "/" + total : "";
		hudText = gameMode == 1 ? " 0" + hudSuffix : levelTitle();
		transition = TRANSITION_NONE;
		ready = false;
		running = true;
		// The intro holds input for 600 units of update's elapsed time.
		phaseTimer = 600;
		gamePhase = 1;
		follow();
	}

	private void follow()
	{
		cameraX = player.posX - (width >> 1);
		cameraY = player.posY - (height >> 1);
	}

	/**
	 * Moves, opens and finishes the board; returns 1 when the player asks for the pause menu,
	 * otherwise 0.
	 */
	public final int update(int elapsed)
	{
		if (!running)
		{
			return 0;
		}

		// Set on every update, because a screen change clears the soft keys.
		Device.setSoftKey(PAUSE_COMMAND, 0);

		for (int i = 0; i < units.length; i++)
		{
			units[i].advance(elapsed);
		}

		if (hudSprites != null)
		{
			hudSprites[0].update(elapsed);
		}

		// Returns before the phase timer moves, so the phase resumes where it stopped.
		if (pauseRequested)
		{
			pauseRequested = false;
			return 1;
		}

		if (moved || selectionChanged || solvedChanged)
		{
			AppLauncher.needsRepaint = true;
			moved = false;
			selectionChanged = false;
			solvedChanged = false;
		}

		phaseTimer -= elapsed;

		switch (gamePhase)
		{
			case 1:
			case 4:
				if (phaseTimer <= 0)
				{
					ready = true;
					inputLocked = false;
					gamePhase = 2;
				}

				break;

			case 2:
				if (queuedKey != -1)
				{
					int key = queuedKey;
					queuedKey = -1;
					step(key);
				}

				break;

			case 3:
				// Adds at least 1 per update: elapsed 40 adds 21, so a step takes five updates.
				dragTicks = Math.min(100, dragTicks + elapsed / 2 + 1);
				follow();
				AppLauncher.needsRepaint = true;

				if (dragTicks >= 100)
				{
					arrive();
				}

				break;

			case 5:
				if (phaseTimer <= 0)
				{
					finish();
				}

				break;
		}

		return 0;
	}

	/**
	 * Tries a step in a direction: the cell must be floor, and each unit on it is asked (without
	 * acting) whether it lets the player in.
	 */
	private void step(int key)
	{
		int col = playerCol;
		int row = playerRow;

		// The codes come from getKeyChar: 50 up, 56 down, 52 left, 54 right.
		if (key == 50)
		{
			row--;
		}
		else if (key == 56)
		{
			row++;
		}
		else if (key == 52)
		{
			col--;
		}
		else if (key == 54)
		{
			col++;
		}

		if (!canEnter(col, row))
		{
			return;
		}

		nextCol = col;
		nextRow = row;
		selectedRow = player.row;
		targetX = isoX(col, row);
		targetY = isoY(col, row);
		dragTicks = 0;
		gamePhase = 3;
	}

	// Unit's projection of a cell
	private static int isoX(int col, int row)
	{
		return col * 15 + row * -9;
	}

	private static int isoY(int col, int row)
	{
		return col * 5 + row * 9;
	}

	final boolean canEnter(int col, int row)
	{
		if (col < 0 || row < 0 || col >= columns || row >= rows)
		{
			return false;
		}

		int code = tileAt(col, row);

		for (int i = 0; i < units.length; i++)
		{
			if (units[i] != player && units[i].cell == row * columns + col)
			{
				// The unit is asked without acting. Its answer replaces the tile's code, so a unit
				// can make a gap walkable; any unit that answers with a code that is not walkable
				// blocks the cell.
				code = units[i].interact(1, false);

				if (tileType(code) != 1)
				{
					return false;
				}
			}
		}

		return tileType(code) == 1;
	}

	/**
	 * The player stands on the new cell: the units there act, the move is counted, and the goal
	 * ends the level.
	 */
	private void arrive()
	{
		playerCol = nextCol;
		playerRow = nextRow;
		player.cell = playerRow * columns + playerCol;
		gamePhase = 2;

		for (int i = 0; i < units.length; i++)
		{
			if (units[i] != player && units[i].cell == player.cell)
			{
				// The units on the cell act before the player itself.
				units[i].interact(0, true);
			}
		}

		player.interact(0, true);

		if (inputLocked || selectionChanged)
		{
			// a switch at work, or one that is not free yet: the board waits a moment
			gamePhase = 4;
			phaseTimer = 800;
		}

		// The goal check comes after the wait and overrides it. Difficulty 0 needs only the goal;
		// otherwise every shell must be collected.
		if (playerCol == goalCol && playerRow == goalRow && (difficulty == 0 || remaining == 0))
		{
			gamePhase = 5;
			phaseTimer = 1500;
			ChestLogic.restartMusic = true;
		}
	}

	final void pushMove(int code)
	{
		tick++;
	}

	final void linkPressed(int code)
	{
		ready = true;
	}

	final void moveNode(int code)
	{
		ready = true;
	}

	final void addScore(int n)
	{
		// score keeps growing across levels; found counts only this board.
		score += n;
		found += n;
	}

	/**
	 * Records the result and sends the menus to the next level, the chapter list, the end, or (in
	 * chest mode) the chest grid.
	 */
	private void finish()
	{
		running = false;
		gamePhase = 0;

		if (gameMode == 1)
		{
			// Keeps the best run; the next chest unlocks, up to the last one (59).
			chestResults[level] = Math.max(chestResults[level], found);
			currentChest = Math.min(59, level + 1);
			unlockedChest = Math.max(unlockedChest, currentChest);
			// The transition codes: 1 returns to the chest grid, 0 goes to the next level, 2 to
			// the next chapter, 3 to the end.
			transition = 1;
		}
		else
		{
			int c = level / 6;
			int p = level % 6;
			// 1 + 5 * found / total: 2 of 4 shells give 3, all give 6, and a board with none gives
			// 6.
			stars[level] = Math.max(stars[level], total == 0 ? 6 : 1 + 5 * found / total);
			// One page per two levels: 60 levels, 30 pages.
			pagesUnlocked[level / 2] = true;

			if (p < 5)
			{
				// max keeps a replay of an earlier level from locking later ones.
				chapterProgress[c] = Math.max(chapterProgress[c], p + 1);
				level++;
				transition = 0;
			}
			else if (c < 9)
			{
				chapterProgress[c + 1] = Math.max(chapterProgress[c + 1], 0);
				chapter = c + 1;
				level = chapter * 6;
				setFocusPending = true;
				transition = 2;
			}
			else
			{
				transition = 3;
			}
		}

		saveProgress();
	}

	/**
	 * Keys: the arrows or 2/4/6/8 step, select stays (the units on the cell are asked again), the
	 * pause soft key asks for the pause menu.
	 */
	public final void handleKey(int key, int type)
	{
		if (!running)
		{
			return;
		}

		if (type == 3)
		{
			// Any other command clears a pending pause.
			pauseRequested = key == PAUSE_COMMAND;
			return;
		}

		int k = Device.getKeyChar(key);

		if (type == 0 && !inputLocked && (k == 50 || k == 52 || k == 54 || k == 56))
		{
			// Only the last key counts; a key pressed during a move waits until phase 2.
			queuedKey = k;
		}
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, width, height);

		// The screen is fully cleared on request, or whenever there is no backdrop.
		if (needsRedraw || backdrop == null)
		{
			g.setColor(0x102040);
			g.fillRect(0, 0, width, height);
			needsRedraw = false;
		}

		Device.drawImage(g, backdrop, width >> 1, 0, Graphics.HCENTER | Graphics.TOP);

		if (units == null)
		{
			return;
		}

		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				int code = tileAt(col, row);
				Unit u = unitAt(col, row);

				// an open bridge shows its planks over the gap
				if (code == 0 && u != null && (u.kind == 2 || u.kind == 3) && u.interact(1, false) == 3)
				{
					code = 3;
				}

				if (code != 0)
				{
					// the cell's rhombus, centred on the point where its units stand
					int x = isoX(col, row) - cameraX - 3;
					int y = isoY(col, row) - cameraY - 7;
					g.setColor(code == 2 ? 0x808080 : code == 3 ? 0xa06020 : 0x40a040);
					// The corners follow the projection: (15, 5) is one column, (-9, 9) one row,
					// and (6, 14) both.
					g.fillTriangle(x, y, x + 15, y + 5, x + 6, y + 14);
					g.fillTriangle(x, y, x + 6, y + 14, x - 9, y + 9);
				}
			}
		}

		// The player is drawn last, over the other units.
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] != player)
			{
				units[i].draw(g);
			}
		}

		player.draw(g);

		if (activeUnit != null && activeUnit.cell >= 0)
		{
			int col = activeUnit.cell % columns;
			int row = activeUnit.cell / columns;
			g.setColor(0xffff00);
			// A 12 by 12 box centred on the unit's cell point.
			g.drawRect(isoX(col, row) - cameraX - 6, isoY(col, row) - cameraY - 6, 12, 12);
		}

		// HUD
		Font2 font = DCChest.defaultText;
		hudSprites[0].paint(g, margin + hudSprites[0].getOffsetX(), margin + hudSprites[0].getOffsetY());
		font.drawString(g, hudText, margin + hudSprites[0].getWidth() + 4, margin, Graphics.TOP | Graphics.LEFT);

		if (gamePhase == 5)
		{
			drawText(g, font, Device.getText(58), width >> 1, height >> 1);
		}
	}
}
