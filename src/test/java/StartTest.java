import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest
{
	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.toMainMenu(true);
		assertEquals("Play", Device.getText(22));
		assertNotNull(Device.loadRecord("settings"));
	}
}
