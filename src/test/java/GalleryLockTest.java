/*
 * Without the DCHOC-CFG-16 property, the key sequence from GalleryTest leaves page 0 locked and
 * chapter 1 at -1. The gallery then opens with MenuList.lockedOffset at 30, against 0 once pages
 * are unlocked.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class GalleryLockTest
{
	@Test
	public void withoutProperty16TheSequenceChangesNothingAndLockedPagesShowTheLockedText() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
		GalleryTest.typeSequence();
		assertFalse(GameBoard.current.pagesUnlocked[0]);
		assertEquals(-1, GameBoard.current.chapterProgress[1]);
		Harness.open("Gallery");
		Harness.waitFor(29);
		assertEquals(30, MenuList.lockedOffset);
	}
}
