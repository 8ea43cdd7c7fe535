/*
 * With CFG-12 at 2, two child JVM starts show the usual sound question. The third start, in this
 * JVM, goes to state 41 with the count 3 stored in the pc record. There select changes nothing and
 * the right soft key ends the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TrialTest
{
	private static final String[] PROPERTIES = {"DCHOC-CFG-10: http://localhost/buy", "DCHOC-CFG-12: 2"};

	@Test
	public void eachStartCountsAndTheThirdOffersOnlyTheLinkOrFinishingWhichEndTheMidlet() throws Exception
	{
		// prepare only writes the JAD and clears the records; the two restarts and the later
		// launch all run on them.
		Harness.prepare(true, PROPERTIES);
		assertEquals("state 8 0 Enable sound?", Harness.restart(8));
		assertEquals("state 8 0 Enable sound?", Harness.restart(8));
		Harness.launch();
		Harness.waitFor(8);
		Harness.key(Harness.SELECT);
		Harness.waitFor(7);
		Harness.key(Harness.SELECT);
		Harness.waitFor(41);
		assertEquals(3, Device.loadRecord("pc")[0]);
		assertEquals(1, Device.getGameScreen().state);
		assertEquals(0, Device.getSoftKeySide(24));
		assertEquals(1, Device.getSoftKeySide(6));

		// select does nothing else; finishing ends the MIDlet
		Harness.key(Harness.SELECT);
		// Select leaves the game in state 41.
		assertEquals(41, Harness.state());
		Harness.key(Harness.SOFT_RIGHT);
		Harness.until("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != AppLauncher.instance);
	}
}
