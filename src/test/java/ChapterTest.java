/*
 * Plays a new game through all six boards of the first chapter with the walks in
 * Harness.SOLUTIONS. It checks that the next chapter's progress moves from -1 to 0, and that a
 * fresh GameBoard reading the saved records through initialize sees the same progress and stars.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ChapterTest
{
	@Test
	public void sixLevelsUnlockTheNextChapterAndTheProgressIsKept() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
		Harness.story("New game", "Start playing");
		Harness.waitFor(48);
		Harness.key(Harness.SOFT_RIGHT);
		Harness.waitFor(15);
		Harness.key(Harness.SELECT);
		Harness.waitFor(16);
		GameBoard game = GameBoard.current;
		assertEquals(-1, game.chapterProgress[1]);

		for (int level = 0; level < 6; level++)
		{
			Harness.key(Harness.SELECT);
			Harness.waitFor(44);
			Harness.walk(Harness.SOLUTIONS[level]);
			// After the sixth board the game lands in state 15 rather than 16, so the last wait
			// differs.
			Harness.waitFor(level < 5 ? 16 : 15);
		}

		assertEquals(0, game.chapterProgress[1]);
		assertEquals(1, ((MenuList) Harness.field(DCChest.instance, "activeItem")).focusIndex);
		Harness.key(Harness.SELECT);
		Harness.waitFor(25);

		GameBoard saved = new GameBoard();
		saved.initialize();
		assertEquals(0, saved.chapterProgress[1]);
		// one of the last board's three shells is on the way: two stars
		assertEquals(2, saved.stars[5]);
	}
}
