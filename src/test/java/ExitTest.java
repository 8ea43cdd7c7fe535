import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(false);
		Harness.open("Exit");
		Thread.sleep(500);
		assertTrue(AppLauncher.instance.quitRequested);
		assertNotSame(AppLauncher.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
		assertFalse(((Boolean) Harness.field(DCChest.instance, "running")).booleanValue());
	}
}
