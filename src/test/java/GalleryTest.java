/*
 * With DCHOC-CFG-16 set, typing the six-key sequence on the main menu unlocks the pages, chapters
 * and chests and starts an overlay timer. The gallery then opens on page 0, moves one page right,
 * and goes back past page 0 to the last page, 29.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GalleryTest
{
	/**
	 * Key codes are the characters' values, the same way Harness's direction codes 50 to 56 are
	 * the digits 2 to 8.
	 */
	private static final int[] SEQUENCE = {'8', '6', '8', '3', '6', '2'};

	static void typeSequence() throws InterruptedException
	{
		for (int i = 0; i < SEQUENCE.length; i++)
		{
			Harness.key(SEQUENCE[i]);
		}
	}

	@Test
	public void theKeySequenceUnlocksEverythingAndTheGalleryPagesSlideAndWrap() throws Exception
	{
		Harness.start(true, new String[]{"DCHOC-CFG-16: on"});
		Harness.toMainMenu(false);
		GameBoard game = GameBoard.current;
		assertFalse(game.pagesUnlocked[3]);
		typeSequence();
		assertTrue(game.pagesUnlocked[3]);
		assertEquals(5, game.chapterProgress[9]);
		assertEquals(59, GameBoard.unlockedChest);
		assertTrue(((Integer) Harness.field(ChestLogic.instance, "overlayTimer")).intValue() > 0);

		Harness.open("Gallery");
		Harness.waitFor(29);
		assertEquals(0, MenuList.currentPage);
		assertEquals(0, MenuList.lockedOffset);
		Harness.key(Harness.RIGHT);
		assertEquals(1, MenuList.currentPage);
		// The RIGHT press may still be animating, so either the slide is running or it has already
		// settled at offset 0.
		assertTrue(MenuList.sliding || MenuList.slideX == 0);
		Harness.key(Harness.LEFT);
		Harness.key(Harness.LEFT);
		assertEquals(29, MenuList.currentPage);
		// The label counts from 1, so page index 29 shows as 30/30.
		assertEquals("30/30", ((MenuList) Harness.field(DCChest.instance, "activeItem")).pageLabel);
	}
}
