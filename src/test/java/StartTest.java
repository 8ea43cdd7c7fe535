import javax.microedition.lcdui.Image;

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
		// The second setItem argument 1 makes item 0 plain text, and 0 makes an item focusable.
		list.init(0, 3, 0);
		list.setItem(0, 1, "text", null, 0);
		list.setItem(1, 0, "first", null, 0);
		list.setItem(2, 0, "second", null, 0);
		list.layout(Device.getWidth(), Device.getHeight(), false);
		assertEquals(1, list.focusIndex);

		// an option item with more labels than images paints every value
		MenuList options = new MenuList();
		options.init(0, 1, 0);
		options.setOptionItem(0, "option", null, new String[]{"a", "b"}, new Image[]{Image.createImage(4, 4)}, 0);
		options.layout(Device.getWidth(), Device.getHeight(), false);
		// With two labels but only one image, the value LEFT reaches may have no image, and the
		// paint must not throw.
		options.handleKey(Harness.LEFT, 0);
		// The list is painted into an off-screen image, so no display is needed.
		options.paintAtOrigin(Image.createImage(Device.getWidth(), Device.getHeight()).getGraphics());
	}
}
