/*
 * Opens Help and holds DOWN for 700 ms rather than a short tap, so the text scrolls past offset 0.
 * It then leaves with the left soft key, back to state 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest
{
	@Test
	public void helpTextScrollsWithDownAndBackReturnsToTheMenu() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
		Harness.open("Help");
		Harness.waitFor(26);
		MenuList help = (MenuList) Harness.field(DCChest.instance, "activeItem");
		assertEquals(0, help.scrollOffset);
		DCChest.instance.keyPressed(Harness.DOWN);
		Thread.sleep(700);
		DCChest.instance.keyReleased(Harness.DOWN);
		assertTrue(help.scrollOffset > 0);
		Harness.key(Harness.SOFT_LEFT);
		Harness.waitFor(0);
	}
}
