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

		// a list whose first item is plain text is laid out focused on its first focusable item
		MenuList list = new MenuList();
		list.init(0, 3, 0);
		list.setItem(0, 1, "text", null, 0);
		list.setItem(1, 0, "first", null, 0);
		list.setItem(2, 0, "second", null, 0);
		list.layout(Device.getWidth(), Device.getHeight(), false);
		assertEquals(1, list.focusIndex);
	}
}
