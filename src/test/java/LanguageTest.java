/*
 * Picks the second language on first start, then checks the German text and that settings int 0
 * holds 1. It restarts in a child JVM to see the choice kept, then switches back through Optionen
 * and Sprache and checks the English text and a saved 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest
{
	@Test
	public void languageChosenFirstIsSavedAndUsedAtTheNextStartAndOptionsChangeItAtOnce() throws Exception
	{
		Harness.start(true, new String[0]);
		Harness.waitFor(8);
		Harness.key(Harness.DOWN);
		Harness.key(Harness.SELECT);
		Harness.waitFor(7);
		assertEquals("Ton einschalten?", Device.getText(55));
		assertEquals(1, Harness.recordInt(0));
		// the next start skips the language list and speaks German
		assertEquals("state 7 0 Ton einschalten?", Harness.restart(7));

		Harness.key(Harness.SELECT);
		Harness.waitFor(37);
		Harness.key(Harness.SELECT);
		Harness.waitFor(0);
		Harness.open("Optionen");
		Harness.waitFor(4);
		Harness.open("Sprache");
		Harness.waitFor(9);
		Harness.key(Harness.SELECT);
		Harness.waitFor(4);
		assertEquals("Language", Harness.focused());
		assertEquals("Page 1: Sunny Shore", MenuList.pageTitles[0]);
		assertEquals(0, Harness.recordInt(0));
	}
}
