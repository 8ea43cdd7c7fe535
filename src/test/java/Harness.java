import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the game in-process in MicroEmulator's headless host, with the app properties given, and
 * drives it with key presses. Each test class runs in its own JVM with its own record folder.
 */
final class Harness
{
	/**
	 * Directions are numeric key codes ('2' is 50, '8' is 56), and the soft keys are the negative
	 * codes below.
	 */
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
		prepare(clear, properties);
		launch();
	}

	/**
	 * Writes the JAD with the properties given; clear drops the records of earlier starts.
	 */
	static void prepare(boolean clear, String[] properties) throws Exception
	{
		// With clear set, user.home itself and everything under it is deleted and then remade, so
		// it must be a folder used only by this test class.
		File home = new File(System.getProperty("user.home"));

		if (clear)
		{
			delete(home);
		}

		home.mkdirs();
		File jad = new File(home, "test.jad");
		FileWriter w = new FileWriter(jad);
		// These are JAD lines in "Key: value" form, and they name AppLauncher as the MIDlet, as
		// each property given must.
		w.write("MIDlet-1: Game,,AppLauncher\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n");

		for (int i = 0; i < properties.length; i++)
		{
			w.write(properties[i] + "\n");
		}

		w.close();
	}

	static void launch()
	{
		final String path = new File(System.getProperty("user.home"), "test.jad").getPath();
		// The emulator runs on its own daemon thread, so the test thread stays free to send keys
		// and the JVM can end while it still runs.
		Thread t = new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main(new String[]{"--rms", "file", "--usesystemclassloader", "--propertiesjad", path, "AppLauncher"});
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void delete(File f)
	{
		File[] files = f.listFiles();

		// listFiles gives null for a plain file or a missing folder, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}

		f.delete();
	}

	static int state()
	{
		// This reads -1 until ChestLogic has an instance.
		return ChestLogic.instance == null ? -1 : ChestLogic.instance.currentState;
	}

	static void waitFor(int state) throws InterruptedException
	{
		// Each state gets 20 s, polled every 20 ms.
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

	interface Check
	{
		boolean holds() throws Exception;
	}

	/**
	 * Waits up to ten seconds for what the check tells, and fails without it.
	 */
	static void until(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;

		while (!check.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				fail(what);
			}

			Thread.sleep(20);
		}
	}

	/**
	 * A field of the game that it keeps private, read the way a debugger would.
	 */
	static Object field(Object owner, String name) throws Exception
	{
		Class c = owner.getClass();

		// The search climbs superclasses until one declares the name; if none does,
		// getDeclaredField on the last class throws NoSuchFieldException.
		while (c.getSuperclass() != null && !hasField(c, name))
		{
			c = c.getSuperclass();
		}

		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static boolean hasField(Class c, String name)
	{
		try
		{
			c.getDeclaredField(name);
			return true;
		}
		catch (NoSuchFieldException e)
		{
			return false;
		}
	}

	static int recordInt(int index)
	{
		byte[] d = Device.loadRecord("settings");
		// This reads a big-endian int from bytes 4*index to 4*index+3, so recordInt(1) reads bytes
		// 4 to 7; a missing or short record throws.
		return (d[index * 4] & 0xff) << 24 | (d[index * 4 + 1] & 0xff) << 16 | (d[index * 4 + 2] & 0xff) << 8 | d[index * 4 + 3] & 0xff;
	}

	/**
	 * Moves the focus of the list on screen to the item whose text is given, and selects it.
	 */
	static void open(String item) throws Exception
	{
		// There are at most 20 DOWN presses, so an item that is never focused fails the assert
		// instead of looping forever.
		for (int i = 0; i < 20 && !item.equals(focused()); i++)
		{
			key(DOWN);
		}

		assertEquals(item, focused());
		key(SELECT);
	}

	static String focused() throws Exception
	{
		MenuList list = (MenuList) field(DCChest.instance, "activeItem");
		String[][] lines = (String[][]) field(list, "itemLines");
		// The first line of the focused item is the text open compares.
		return lines[list.focusIndex][0];
	}


	/**
	 * Starts the game again in a new JVM on the same JAD and records, waits for the state given and
	 * returns what the child printed: the state, the trial screen's state, then the text of id 55.
	 */
	static String restart(int state) throws Exception
	{
		// Under Surefire, java.class.path may hold only its booter jar, so
		// surefire.test.class.path is preferred when set.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child gets the same user.home, hence the same JAD and records, and runs main below
		// with the state.
		Process p = new ProcessBuilder(new String[]{System.getProperty("java.home") + "/bin/java",
			"-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"), "-cp", cp,
			"Harness", "" + state}).redirectErrorStream(true).start();
		java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), "UTF-8"));
		String line;
		String last = null;

		// Only the last "state " line counts; all other output, stderr included, is skipped, and
		// null comes back if none was printed.
		while ((line = r.readLine()) != null)
		{
			if (line.startsWith("state "))
			{
				last = line;
			}
		}

		// The output is read to its end before waiting, so the child cannot block on a full pipe.
		p.waitFor();
		return last;
	}

	public static void main(String[] args) throws Exception
	{
		launch();
		waitFor(Integer.parseInt(args[0]));
		// Callers compare this whole line, as in "state 8 0 Enable sound?".
		System.out.println("state " + state() + " " + Device.getGameScreen().state + " " + Device.getText(55));
		// exit ends the child at once, whatever threads the emulator left running.
		System.exit(0);
	}

	/**
	 * Walks the board with the keys given (U, D, L, R), each when the board waits for a key.
	 */
	static void walk(String keys) throws InterruptedException
	{
		for (int i = 0; i < keys.length(); i++)
		{
			// Each key waits up to 5 s for gamePhase 2 and is sent anyway after that.
			long end = System.currentTimeMillis() + 5000;

			while (GameBoard.current.gamePhase != 2 && System.currentTimeMillis() < end)
			{
				Thread.sleep(10);
			}

			key(code(keys.charAt(i)));
		}
	}

	/**
	 * From the main menu: Play, then "Continue" or "New game", then the story list's item.
	 */
	static void story(String game, String item) throws Exception
	{
		open("Play");
		waitFor(3);
		open(game);
		waitFor(13);
		open(item);
	}

	/**
	 * Selects until the story pages of this state are done.
	 */
	static void readPages(int state) throws Exception
	{
		waitFor(state);

		// At most 40 selects are sent, and only while the state holds, since a page can take two.
		for (int i = 0; i < 40 && state() == state; i++)
		{
			key(SELECT);
		}
	}

	static int code(char way)
	{
		// Any other letter, lower case included, gives RIGHT.
		return way == 'U' ? UP : way == 'D' ? DOWN : way == 'L' ? LEFT : RIGHT;
	}

	// the way through the six boards of each chapter
	static final String[] SOLUTIONS = {"URDRRRR", "RRRDLLDDRRD", "URRRRRD", "URRRRRRD", "URDRRRRRR", "UURRRRRRDDR"};

	static void key(int code) throws InterruptedException
	{
		// The key goes straight to DCChest.instance from the test thread: held 120 ms, then 200 ms
		// for the game to react.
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
			// With sound off, the second choice of the sound question is taken.
			key(DOWN);
		}

		key(SELECT);
		waitFor(37);
		key(SELECT);
		waitFor(0);
	}
}
