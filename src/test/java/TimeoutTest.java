/*
 * With a buy address and CFG-11 at 10, the game goes from the sound question to state 41, then
 * through 37 on its own to state 50. There the left soft key leads to 43, where the right soft key
 * ends the MIDlet.
 */
import org.junit.Test;

public class TimeoutTest
{
	@Test
	public void theTimeOutLeadsThroughTheTrialScreenToTheEnd() throws Exception
	{
		Harness.start(true, new String[]{"DCHOC-CFG-10: http://localhost/buy", "DCHOC-CFG-11: 10"});
		Harness.waitFor(8);
		Harness.key(Harness.SELECT);
		Harness.waitFor(7);
		Harness.key(Harness.SELECT);
		Harness.waitFor(41);
		Harness.key(Harness.SOFT_LEFT);
		Harness.waitFor(37);
		// No key is pressed between the two waits: the game leaves 37 for 50 by itself.
		Harness.waitFor(50);
		Harness.key(Harness.SOFT_LEFT);
		Harness.waitFor(43);
		Harness.key(Harness.SOFT_RIGHT);
		Harness.until("the MIDlet ends", () -> AppLauncher.instance.quitRequested);
	}
}
