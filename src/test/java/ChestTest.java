/*
 * Drives chest mode. It opens the chest grid from Play, plays chest 0 with the first board's walk,
 * and checks its result, its rating and the unlock that moves the grid selection on. It then tries
 * a locked chest, which returns to the grid, and opens the ratings list.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ChestTest
{
	@Test
	public void theFirstChestIsPlayedRatedAndUnlocksTheNextWhileLockedOnesStayShut() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
		// keys on the main menu leave the chest grid's cursor alone
		Harness.key(Harness.DOWN);
		// cursorRow is a static field, so it is read by reflection with a null owner.
		java.lang.reflect.Field row = ChestMenu.class.getDeclaredField("cursorRow");
		row.setAccessible(true);
		assertEquals(0, row.getInt(null));
		Harness.key(Harness.UP);
		Harness.open("Play");
		Harness.waitFor(3);
		Harness.open("Chests");
		Harness.waitFor(53);
		assertEquals(0, GameBoard.unlockedChest);
		assertEquals(0, ChestMenu.selectedIndex);

		Harness.key(Harness.SELECT);
		Harness.waitFor(34);
		Harness.key(Harness.SOFT_LEFT);
		Harness.waitFor(44);
		assertEquals(" 0/1", GameBoard.current.hudText);
		Harness.walk(Harness.SOLUTIONS[0]);
		Harness.waitFor(53);
		assertEquals(1, GameBoard.chestResults[0]);
		assertEquals(3, GameBoard.getRating(0, GameBoard.chestResults[0]));
		assertEquals(1, GameBoard.unlockedChest);
		// Winning chest 0 also moves the grid selection from 0 to 1.
		assertEquals(1, ChestMenu.selectedIndex);

		// chest 3 is locked: its message shows, but play goes back to the grid
		Harness.key(Harness.RIGHT);
		Harness.key(Harness.SELECT);
		Harness.waitFor(34);
		Harness.key(Harness.SOFT_LEFT);
		Harness.waitFor(53);
		// RIGHT moved the selection from 1 to 2, and it stays on the locked chest after play is
		// turned down.
		assertEquals(2, ChestMenu.selectedIndex);

		Harness.key(Harness.SOFT_RIGHT);
		Harness.waitFor(3);
		Harness.open("Ratings");
		Harness.waitFor(33);
		assertEquals("Chest 1", Harness.focused());
		MenuList ratings = (MenuList) Harness.field(DCChest.instance, "activeItem");
		// The ratings list has sixty rows, counted through its private itemLines array.
		assertEquals(60, ((String[][]) Harness.field(ratings, "itemLines")).length);

		// Back leaves the ratings, before and after a row is selected
		Harness.key(Harness.SOFT_RIGHT);
		Harness.waitFor(3);
		Harness.open("Ratings");
		Harness.waitFor(33);
		Harness.key(Harness.SELECT);
		Harness.waitFor(33);
		Harness.key(Harness.SOFT_RIGHT);
		Harness.waitFor(3);
	}
}
