/*
 * Plays into the first board, steps up once, pauses with the right soft key and continues with the
 * player still on row 0. It then hides and shows the canvas to bring up the pause menu and
 * restarts, which puts the player back at row 1, column 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseTest
{
	@Test
	public void pauseResumesWhereItWasRestartsTheLevelAndOpensOnAnInterruption() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
		Harness.story("Continue", "Start playing");
		Harness.readPages(48);
		Harness.waitFor(15);
		Harness.key(Harness.SELECT);
		Harness.waitFor(16);
		Harness.key(Harness.SELECT);
		Harness.waitFor(44);
		Harness.walk("U");
		GameBoard game = GameBoard.current;
		// The step is animated, so this waits until the board takes keys again and the row has
		// changed before pausing.
		Harness.until("the step up", () -> game.gamePhase == 2 && game.playerRow == 0);

		Harness.key(Harness.SOFT_RIGHT);
		Harness.waitFor(10);
		Harness.open("Continue");
		Harness.waitFor(44);
		assertEquals(0, game.playerRow);

		// a call or another application hides the game: back, it shows the pause menu
		DCChest.instance.hideNotify();
		DCChest.instance.showNotify();
		Harness.waitFor(10);
		Harness.open("Restart");
		Harness.waitFor(44);
		assertEquals(1, game.playerRow);
		assertEquals(0, game.playerCol);
	}
}
