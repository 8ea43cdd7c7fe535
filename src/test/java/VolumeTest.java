/*
 * Checks the default volume 3 and the playing track, then raises the volume with RIGHT and lowers
 * it with LEFT to 0, each change saved as settings int 1. Leaving the options with volume 0 sets
 * currentTrack to -1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VolumeTest
{
	@Test
	public void volumeInTheOptionsIsAppliedAndSavedAndZeroStopsTheMusic() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(true);
		assertEquals(3, Device.getVolume());
		assertEquals(65557, ChestLogic.currentTrack);
		Harness.open("Options");
		Harness.waitFor(4);
		assertEquals("Volume", Harness.focused());
		Harness.key(Harness.RIGHT);
		assertEquals(4, Device.getVolume());
		assertEquals(4, Harness.recordInt(1));

		// Four LEFT presses take the volume from 4 down to 0.
		for (int i = 0; i < 4; i++)
		{
			Harness.key(Harness.LEFT);
		}

		assertEquals(0, Harness.recordInt(1));
		Harness.key(Harness.SOFT_RIGHT);
		Harness.waitFor(0);
		assertEquals(-1, ChestLogic.currentTrack);
	}
}
