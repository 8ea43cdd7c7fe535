/*
 * Feeds link properties through the JAD and checks the addresses LinkMenu.loadLinks builds, then
 * walks the link pages. A nolink page shows a notice, and a host that refuses platformRequest
 * brings up a failure page that closes the links. An accepted address returns to the main menu.
 * Refusing is swapped in as the emulator host through MIDletBridge and the real host is put back
 * afterwards.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class LinkTest
{
	/**
	 * CFG-5 packs several entries separated by !.!, among them nolink, none and empty ones.
	 * CFG-2's value shows up as car= in the built addresses.
	 */
	private static final String[] PROPERTIES = {
		"DCHOC-CFG-2: demo",
		"DCHOC-CFG-5: http://localhost/a!.!nolink!.!none!.!!.!http://localhost/b?lng=de!.!http://localhost/c!.!",
		"DCHOC-CFG-25: http://localhost/x",
		"DCHOC-GMG-5: http://localhost/x",
		"DCHOC-GMG-2: http://localhost/d"};

	/**
	 * The host, whose platformRequest refuses every address as a phone without a browser would.
	 */
	static final class Refusing implements MicroEmulator
	{
		private final MicroEmulator host;

		Refusing(MicroEmulator host)
		{
			this.host = host;
		}

		public boolean platformRequest(String url)
		{
			// refuse throws the checked ConnectionNotFoundException without declaring it. Its type
			// parameter is given as RuntimeException, so the compiler sees no checked exception,
			// and erasure makes the cast do nothing at run time.
			return Refusing.<RuntimeException>refuse(new ConnectionNotFoundException(url));
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> boolean refuse(Throwable t) throws T
		{
			throw (T) t;
		}

		public RecordStoreManager getRecordStoreManager()
		{
			// Each other host call shown goes to the wrapped emulator, so records, properties and
			// resources behave as before.
			return host.getRecordStoreManager();
		}

		public Launcher getLauncher()
		{
			return host.getLauncher();
		}

		public String getAppProperty(String name)
		{
			return host.getAppProperty(name);
		}

		public InputStream getResourceAsStream(String name)
		{
			return host.getResourceAsStream(name);
		}

		public void notifyDestroyed(MIDletContext c)
		{
			host.notifyDestroyed(c);
		}

		public void destroyMIDletContext(MIDletContext c)
		{
			host.destroyMIDletContext(c);
		}

		public int checkPermission(String permission)
		{
			return host.checkPermission(permission);
		}
	}

	private static void openLinks() throws Exception
	{
		Harness.open("More games");
		Harness.waitFor(40);
		// LinkMenu.active is set some time after state 40 is reached, so this polls for it.
		Harness.until("a link page", () -> LinkMenu.active != null);
	}

	@Test
	public void linksAreReadFromTheProperties() throws Exception
	{
		Harness.start(true, PROPERTIES);
		Harness.toMainMenu(false);
		assertArrayEquals(new String[]{
			"http://localhost/a&aid=APP_ID&clk=0&car=demo&lng=en",
			"nolink",
			"http://localhost/d",
			"nolink",
			"http://localhost/b?lng=de&aid=APP_ID&clk=0&car=demo",
			null}, LinkMenu.loadLinks());

		openLinks();
		// There are five pages, one fewer than the six entries loadLinks returned.
		assertEquals(5, LinkMenu.pages.length);

		// the nolink page shows its notice, and select goes back to it
		Harness.key(Harness.RIGHT);
		Harness.key(Harness.SELECT);
		// shownPage -2 is the notice; the next select brings back page 1, the nolink page that
		// RIGHT moved to from page 0.
		Harness.until("the nolink notice", () -> LinkMenu.shownPage == -2);
		Harness.key(Harness.SELECT);
		Harness.until("back on the nolink page", () -> LinkMenu.shownPage == 1);

		// a refused address shows the failure page, which closes the links
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator(new Refusing(host));
		Harness.key(Harness.LEFT);
		Harness.key(Harness.LEFT);
		// From page 1, two LEFT presses come before select. The chosen page's address goes to the
		// Refusing host, so shownPage turns -1.
		Harness.key(Harness.SELECT);
		Harness.until("the failure page", () -> LinkMenu.shownPage == -1);
		Harness.key(Harness.SELECT);
		Harness.waitFor(0);
		// The real host must be back before the next openLinks so that the address is accepted
		// there.
		MIDletBridge.setMicroEmulator(host);

		// an address the host takes closes the links; back in the menu "more games" is seen
		openLinks();
		Harness.key(Harness.SELECT);
		Harness.waitFor(0);
		assertEquals(8, ((MenuList) Harness.field(DCChest.instance, "activeItem")).focusIndex);
	}
}
