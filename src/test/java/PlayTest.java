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
		Harness.open("Play");
		Harness.waitFor(3);
		Harness.open("New game");
		Harness.waitFor(13);
		Harness.open("Read the story");
		Harness.waitFor(47);

		// each page: select shows all of its text, the next select turns the page
		for (int i = 0; i < 40 && Harness.state() == 47; i++)
		{
			Harness.key(Harness.SELECT);
		}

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
