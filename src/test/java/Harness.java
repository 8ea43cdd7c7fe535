import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.fail;

/**
 * Starts the game in-process in MicroEmulator's headless host, with the app properties given, and
 * drives it with key presses. Each test class runs in its own JVM with its own record folder.
 */
final class Harness
{
	static final int UP = 50;
	static final int LEFT = 52;
	static final int SELECT = 53;
	static final int RIGHT = 54;
	static final int DOWN = 56;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	/**
	 * Starts the MIDlet; clear drops the records of earlier starts.
	 */
	static void start(boolean clear, String[] properties) throws Exception
	{
		File home = new File(System.getProperty("user.home"));

		if (clear)
		{
			delete(home);
		}

		home.mkdirs();
		File jad = new File(home, "test.jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Game,,AppLauncher\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n");

		for (int i = 0; i < properties.length; i++)
		{
			w.write(properties[i] + "\n");
		}

		w.close();
		final String path = jad.getPath();
		Thread t = new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", path, "AppLauncher"});
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void delete(File f)
	{
		File[] files = f.listFiles();

		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}

		f.delete();
	}

	static int state()
	{
		return ChestLogic.instance == null ? -1 : ChestLogic.instance.currentState;
	}

	static void waitFor(int state) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;

		while (state() != state)
		{
			if (System.currentTimeMillis() > end)
			{
				fail("state " + state + " not reached, still in " + state());
			}

			Thread.sleep(20);
		}

		// one more frame, so the screen's list is focused and its soft keys are shown
		Thread.sleep(250);
	}

	static void key(int code) throws InterruptedException
	{
		DCChest.instance.keyPressed(code);
		Thread.sleep(120);
		DCChest.instance.keyReleased(code);
		Thread.sleep(200);
	}

	/**
	 * Through the first-run questions (first language, sound on or off) and the title to the main
	 * menu.
	 */
	static void toMainMenu(boolean sound) throws InterruptedException
	{
		waitFor(8);
		key(SELECT);
		waitFor(7);

		if (!sound)
		{
			key(DOWN);
		}

		key(SELECT);
		waitFor(37);
		key(SELECT);
		waitFor(0);
	}
}
