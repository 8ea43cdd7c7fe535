/*
 * Chooses Exit from the main menu and waits until the emulator's current MIDlet is no longer the
 * game. It then checks the launcher's quit flag and that DCChest's private running flag is false.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
		Harness.open("Exit");
		Harness.until("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != AppLauncher.instance);
		assertTrue(AppLauncher.instance.quitRequested);
		assertFalse(((Boolean) Harness.field(DCChest.instance, "running")).booleanValue());
	}
}
