/*
 * Drives GameBoard directly through board, step and walk, with no canvas involved. board picks the
 * chapter and level from one index, sets the static game mode and lets the board settle. step
 * presses one key and runs a second of updates, then compares cells. The static fields difficulty,
 * chestResults and unlockedChest are shared by all tests, so any test that changes them sets them
 * back or relies on them only within itself.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the board and its units, on the boards of levels.txt, with the game started and
 * resting in its main menu.
 */
public class BoardTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
	}

	private static GameBoard board(int level, int mode)
	{
		GameBoard b = new GameBoard();
		b.initialize();
		// Example: index 7 gives chapter 1, level 1; indexes 0 to 59 cover ten chapters of six.
		b.selectChapter(level / 6);
		b.selectLevel(level % 6);
		// gameMode is static and set before startLevel, so it stays in force for later boards
		// until set again.
		GameBoard.gameMode = mode;
		b.startLevel();
		run(b, 700);
		return b;
	}

	private static void run(GameBoard b, int ms)
	{
		// Runs in 50 ms updates and rounds up: 250 gives five updates.
		for (int t = 0; t < ms; t += 50)
		{
			b.update(50);
		}
	}

	/**
	 * One step; true when the player moved.
	 */
	private static boolean step(GameBoard b, int key)
	{
		int col = b.playerCol;
		int row = b.playerRow;
		b.handleKey(key, 0);
		// One second lets the move finish before the cells are compared.
		run(b, 1000);
		return b.playerCol != col || b.playerRow != row;
	}

	private static void walk(GameBoard b, String keys)
	{
		for (int i = 0; i < keys.length(); i++)
		{
			assertTrue("step " + i + " of " + keys, step(b, Harness.code(keys.charAt(i))));
		}
	}

	@Test
	public void gapsWallsRocksClosedBridgesAndTheEdgeRefuseAStep()
	{
		GameBoard first = board(0, 0);
		assertFalse("the edge", step(first, Harness.LEFT));
		assertTrue(step(first, Harness.RIGHT));
		assertFalse("a bridge whose switch is not pressed", step(first, Harness.RIGHT));
		assertTrue(step(first, Harness.UP));
		assertFalse("a gap", step(first, Harness.RIGHT));

		GameBoard rock = board(2, 0);
		assertFalse("a rock", rock.canEnter(4, 1));

		GameBoard wall = board(5, 0);
		assertFalse("a wall", wall.canEnter(2, 2));
		assertTrue("a decoration", wall.canEnter(1, 3));
	}

	@Test
	public void switchesOpenAndCloseTheirBridgesInTheirOrder()
	{
		// kind 8 opens its kind 2 bridge
		GameBoard first = board(0, 0);
		walk(first, "UR");
		assertTrue(first.canEnter(2, 1));

		// kind 9 works only after its parent: its bridge stays open until then, and closes
		GameBoard nine = board(2, 0);
		walk(nine, "UR");
		assertTrue(nine.canEnter(2, 0));
		walk(nine, "LDD");
		assertTrue(nine.canEnter(2, 2));
		walk(nine, "UU");
		// The last press is not checked as a move, and only 250 ms pass before the bridge is
		// tested.
		nine.handleKey(Harness.RIGHT, 0);
		run(nine, 250);
		assertFalse(nine.canEnter(2, 0));

		// kind 11 keeps its kind 3 bridge open until it works; kind 10 opens its bridge
		GameBoard eleven = board(3, 0);
		assertTrue(eleven.canEnter(3, 0));
		assertFalse(eleven.canEnter(3, 2));
		walk(eleven, "DRR");
		assertTrue(eleven.canEnter(3, 2));
		walk(eleven, "LU");
		eleven.handleKey(Harness.UP, 0);
		run(eleven, 250);
		assertFalse(eleven.canEnter(3, 0));
	}

	@Test
	public void shellsCountOnceAndTheGoalOnHardWantsThemAll()
	{
		GameBoard chest = board(0, 1);
		// The text shows found over total. Walking onto the shell changes " 0/1" to " 1/1".
		assertEquals(" 0/1", chest.hudText);
		walk(chest, "URDRRR");
		assertEquals(" 1/1", chest.hudText);
		assertEquals(0, chest.remaining);
		// Stepping off and back onto the shell cell leaves found at 1.
		walk(chest, "LR");
		assertEquals(1, chest.found);

		// level 7 keeps a second shell off the way
		GameBoard.difficulty = 1;
		GameBoard hard = board(6, 0);
		walk(hard, Harness.SOLUTIONS[0]);

		assertEquals(hard.goalCol, hard.playerCol);
		assertEquals(hard.goalRow, hard.playerRow);
		// On hard, reaching the goal with a shell left keeps the phase at 2; it reaches 5 only
		// after the detour.
		assertEquals(2, hard.gamePhase);
		walk(hard, "ULLRR");
		hard.handleKey(Harness.DOWN, 0);
		run(hard, 500);
		assertEquals(5, hard.gamePhase);
		GameBoard.difficulty = 0;
	}

	@Test
	public void everyLevelLoadsAndCanBeFinished()
	{
		for (int level = 0; level < 60; level++)
		{
			GameBoard b = board(level, 0);
			// Solutions are indexed by level%6, so the same position in every chapter shares one
			// key path.
			walk(b, Harness.SOLUTIONS[level % 6]);

			run(b, 1600);
			assertFalse("level " + level, b.running);
		}
	}

	@Test
	public void chestRatingsFollowTheShellsFoundAndResultsAndUnlocksNeverGoBack()
	{
		// Example with 5 as the first argument: -1 gives 0, 0 gives 1, 2 gives 2 and 3 gives 3.
		assertEquals(0, GameBoard.getRating(5, -1));
		assertEquals(1, GameBoard.getRating(5, 0));
		assertEquals(2, GameBoard.getRating(5, 2));
		assertEquals(3, GameBoard.getRating(5, 3));

		GameBoard chest = board(0, 1);
		// Preset higher values. Finishing without the shell must lower neither of them, while
		// currentChest moves on to 1.
		GameBoard.unlockedChest = 4;
		GameBoard.chestResults[0] = 1;
		// the flag without the shell
		walk(chest, "URDRRDRRU");
		run(chest, 1600);
		assertFalse(chest.running);
		assertEquals(1, GameBoard.chestResults[0]);
		assertEquals(4, GameBoard.unlockedChest);
		assertEquals(1, GameBoard.currentChest);
	}
}
