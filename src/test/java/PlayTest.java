/*
 * Starts a new game, reads the story pages and plays board 0 with its walk. It checks the stars,
 * the chapter progress, the first unlocked gallery page, and that the list shown next is focused
 * on item 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest
{
	@Test
	public void newGameReadsTheStoryPlaysTheFirstLevelToItsEndAndShowsItsStars() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
		Harness.story("New game", "Read the story");
		// each page: select shows all of its text, the next select turns the page
		Harness.readPages(47);
		Harness.waitFor(15);
		Harness.key(Harness.SELECT);
		Harness.waitFor(16);
		Harness.key(Harness.SELECT);
		Harness.waitFor(44);
		Harness.walk(Harness.SOLUTIONS[0]);
		Harness.waitFor(16);

		GameBoard game = GameBoard.current;
		assertEquals(6, game.stars[0]);
		assertEquals(1, game.chapterProgress[0]);
		assertTrue(game.pagesUnlocked[0]);
		assertEquals(1, ((MenuList) Harness.field(DCChest.instance, "activeItem")).focusIndex);
	}
}
