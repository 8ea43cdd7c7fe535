import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The platform: texts in the chosen language, resources by id (/res/id), app properties, records,
 * key mapping, the soft-key bar, sound and the screen size.
 */
public final class Device
{
	static Canvas canvas;
	static boolean saving;

	private static int width;
	private static int height;
	private static Font2 font;

	private static String[][] languages;
	/**
	 * -1 until getLanguage or loadLanguage picks a slot.
	 */
	private static int language = -1;
	private static Hashtable texts = new Hashtable();

	// registered commands: id -> {label text id, flags}, and their icons
	private static Hashtable commands = new Hashtable();
	private static Hashtable icons = new Hashtable();
	// the command shown on the left (0) and right (1) soft key, or -1
	private static final int[] softKeys = {-1, -1};

	private static Player player;
	private static int volume = 3;
	private static GameScreen gameScreen;

	static void setCanvas(Canvas c)
	{
		canvas = c;
		width = c.getWidth();
		height = c.getHeight();
	}

	public static int getWidth()
	{
		return width;
	}

	public static int getHeight()
	{
		return height;
	}

	/**
	 * The bar at the bottom that shows the soft-key labels.
	 */
	public static int getSoftKeyHeight()
	{
		// Before setFont the font height counts as 12, so the bar is 16 pixels.
		return (font != null ? font.getHeight() : 12) + 4;
	}

	public static int getTitleHeight()
	{
		return (font != null ? font.getHeight() : 12) + 6;
	}

	public static void setFont(Font2 f)
	{
		font = f;
	}

	//-- texts

	/**
	 * Languages come from /lang/languages.txt, one "code name" line each: {name, code}.
	 */
	public static String[][] getLanguages()
	{
		if (languages == null)
		{
			String[] lines = readLines("/lang/languages.txt");
			languages = new String[lines.length][];

			for (int i = 0; i < lines.length; i++)
			{
				// The line splits at the first space, so the name may hold spaces but the code may
				// not. A line without a space throws.
				int sp = lines[i].indexOf(' ');
				languages[i] = new String[]{lines[i].substring(sp + 1), lines[i].substring(0, sp)};
			}
		}

		return languages;
	}

	/**
	 * The slot of the language in use; before any choice, the phone's (microedition.locale), else
	 * the first.
	 */
	public static int getLanguage()
	{
		if (language == -1)
		{
			String locale = System.getProperty("microedition.locale");
			language = 0;

			// A prefix match, and the last match wins: locale "en-US" picks code "en".
			for (int i = 0; locale != null && i < getLanguages().length; i++)
			{
				if (locale.startsWith(getLanguages()[i][1]))
				{
					language = i;
				}
			}
		}

		return language;
	}

	/**
	 * Loads the texts of language slot t from /lang/code.txt, one "id text" line each.
	 */
	public static void loadLanguage(int t)
	{
		// A slot out of range falls back to the slot in use, or to the phone's.
		if (t < 0 || t >= getLanguages().length)
		{
			t = getLanguage();
		}

		language = t;
		// A fresh table, so an id the new language lacks gives null instead of the old language's
		// text.
		texts = new Hashtable();
		String[] lines = readLines("/lang/" + getLanguages()[t][1] + ".txt");

		for (int i = 0; i < lines.length; i++)
		{
			int sp = lines[i].indexOf(' ');
			// Keys are Integers equal by value to those getText builds. An id that is not a number
			// throws out of loadLanguage.
			texts.put(Integer.valueOf(lines[i].substring(0, sp)), lines[i].substring(sp + 1));
		}
	}

	public static void applyLanguageCode(String code)
	{
		for (int i = 0; i < getLanguages().length; i++)
		{
			// An unknown code leaves the language as it is.
			if (getLanguages()[i][1].equals(code))
			{
				loadLanguage(i);
			}
		}
	}

	public static String getText(int id)
	{
		return (String) texts.get(new Integer(id));
	}

	/**
	 * Replaces {0}, {1}, ... by the arguments.
	 */
	public static String format(String s, String[] args)
	{
		if (s == null)
		{
			return null;
		}

		// Every occurrence of each placeholder is replaced; placeholders beyond the arguments stay
		// in the text.
		for (int i = 0; i < args.length; i++)
		{
			String key = "{" + i + "}";
			int at;

			while ((at = s.indexOf(key)) != -1)
			{
				s = s.substring(0, at) + args[i] + s.substring(at + key.length());
			}
		}

		return s;
	}

	/**
	 * n paragraph breaks, the marker MenuList wraps at.
	 */
	public static String paragraphBreaks(int n)
	{
		String s = "";

		for (int i = 0; i < n; i++)
		{
			// Appends the two characters '\' and 'n', not a newline: paragraphBreaks(2) is four
			// characters long.
			s += "\\n";
		}

		return s;
	}

	/**
	 * The information line of the help page: app property 23.
	 */
	public static String getInfoText()
	{
		return getProperty(23);
	}

	/**
	 * The lines of a text resource, trimmed, without empty lines and lines starting with '#'.
	 */
	static String[] readLines(String name)
	{
		byte[] d = read(name);
		Vector v = new Vector();

		if (d != null)
		{
			try
			{
				String s = new String(d, "UTF-8");
				int start = 0;

				while (start < s.length())
				{
					// Lines end at '\n'; trim removes a '\r' left by CRLF files.
					int end = s.indexOf('\n', start);

					if (end == -1)
					{
						end = s.length();
					}

					String line = s.substring(start, end).trim();

					if (line.length() > 0 && line.charAt(0) != '#')
					{
						v.addElement(line);
					}

					start = end + 1;
				}
			}
			catch (Exception ignored)
			{
			}
		}

		// A missing resource gives an empty array, never null.
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	//-- resources and properties

	static byte[] read(String name)
	{
		try
		{
			InputStream in = Device.class.getResourceAsStream(name);

			if (in == null)
			{
				return null;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;

			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}

			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Resource id, or null; -1 is the tables' "none".
	 */
	public static byte[] loadResource(int id)
	{
		return id == -1 ? null : read("/res/" + id);
	}

	public static Image loadImage(int id)
	{
		byte[] d = loadResource(id);

		try
		{
			return d == null ? null : Image.createImage(d, 0, d.length);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
	{
		if (img != null)
		{
			g.drawImage(img, x, y, anchor);
		}
	}

	/**
	 * App property index n is the JAD attribute DCHOC-CFG-n.
	 */
	public static String getProperty(int index)
	{
		return getProperty("DCHOC-CFG-" + index);
	}

	public static String getProperty(String name)
	{
		return AppLauncher.instance == null ? null : AppLauncher.instance.getAppProperty(name);
	}

	public static GameScreen getGameScreen()
	{
		if (gameScreen == null)
		{
			gameScreen = new GameScreen();
		}

		return gameScreen;
	}

	//-- records

	public static byte[] loadRecord(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			// Record ids start at 1, and only the first record is read. A missing store throws,
			// and the result is null.
			byte[] d = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return d;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);

			// The store holds one record: the first save adds it, and later saves overwrite it.
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}

			rs.closeRecordStore();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * While saving, the canvas is not repainted.
	 */
	public static void setSaving(boolean on)
	{
		saving = on;
	}

	//-- keys and soft keys

	/**
	 * Up, left, select, right and down answer 50, 52, 53, 54 and 56, from the keypad digits and
	 * from the arrow keys alike; other keys answer their own code.
	 */
	public static int getKeyChar(int keyCode)
	{
		// Keypad codes for '2', '4', '5', '6' and '8' pass unchanged, before the game-action
		// lookup can remap them.
		if (keyCode == 50 || keyCode == 52 || keyCode == 53 || keyCode == 54 || keyCode == 56)
		{
			return keyCode;
		}

		int action = 0;

		try
		{
			// getGameAction throws for a code that is no key; that counts as no action.
			action = canvas == null ? 0 : canvas.getGameAction(keyCode);
		}
		catch (IllegalArgumentException ignored)
		{
		}

		switch (action)
		{
			case Canvas.UP:
				return 50;

			case Canvas.LEFT:
				return 52;

			case Canvas.FIRE:
				return 53;

			case Canvas.RIGHT:
				return 54;

			case Canvas.DOWN:
				return 56;
		}

		return keyCode;
	}

	/**
	 * Registers command id with its label text, icon and flags; flag bit 0 puts it on the right soft
	 * key.
	 */
	public static void register(int id, int textId, Image img, int flags)
	{
		// A later register of the same id replaces the label and the flags.
		commands.put(new Integer(id), new int[]{textId, flags});

		// A null image leaves any icon registered earlier in place.
		if (img != null)
		{
			icons.put(new Integer(id), img);
		}
	}

	/**
	 * Shows registered command id on its soft key; n is the caller's slot and is not used.
	 */
	public static void setSoftKey(int id, int n)
	{
		int[] c = (int[]) commands.get(new Integer(id));

		if (c != null)
		{
			// Bit 0 of the flags picks the side, so of two commands on one side the later wins. An
			// unregistered id changes nothing.
			softKeys[c[1] & 1] = id;
		}
	}

	public static void clearSoftKeys()
	{
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	/**
	 * The side (0 left, 1 right) a shown command sits on, or -1.
	 */
	public static int getSoftKeySide(int id)
	{
		return softKeys[0] == id ? 0 : softKeys[1] == id ? 1 : -1;
	}

	/**
	 * The command on the soft key with this key code (-6 left, -7 right), or -1.
	 */
	static int getCommand(int keyCode)
	{
		// Only -6 and -7 reach the soft keys; any other code gives -1.
		return keyCode == -6 ? softKeys[0] : keyCode == -7 ? softKeys[1] : -1;
	}

	public static void showLoading()
	{
		clearSoftKeys();
		AppLauncher.needsRepaint = true;
	}

	// frames left of the wipe that opens a new screen (Scene draws it)
	static int transition;

	/**
	 * A screen change: the soft keys go, and the next screen opens over the last one.
	 */
	public static void startTransition()
	{
		clearSoftKeys();
		transition = 4;
	}

	public static void skipTransition()
	{
		transition = 0;
	}

	static void paintSoftKeys(Graphics g)
	{
		int h = getSoftKeyHeight();
		int y = height - h;
		// The clip is reset even when nothing is drawn, so later painting is not confined.
		g.setClip(0, 0, width, height);

		if (font == null || (softKeys[0] == -1 && softKeys[1] == -1))
		{
			return;
		}

		MenuList.fillVerticalGradient(g, 0, y, width, h, 0x7ebb00, 0x3f5e00, 2);

		for (int side = 0; side < 2; side++)
		{
			int[] c = softKeys[side] == -1 ? null : (int[]) commands.get(new Integer(softKeys[side]));
			String label = c == null ? null : getText(c[0]);
			Image icon = c == null ? null : (Image) icons.get(new Integer(softKeys[side]));
			int anchor = (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.TOP;

			// When a command has both, the icon is drawn instead of the label.
			if (icon != null)
			{
				g.drawImage(icon, side == 0 ? 2 : width - 2, y + 2, anchor);
			}
			else if (label != null)
			{
				font.drawString(g, label, side == 0 ? 3 : width - 3, y + 2, anchor);
			}
		}
	}

	//-- sound

	public static int getVolume()
	{
		return volume;
	}

	public static void setVolume(int v)
	{
		volume = v;
	}

	/**
	 * Volume steps 0..5 are 0..100 on the player.
	 */
	public static void applyVolume(int v)
	{
		if (player != null)
		{
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");

			if (vc != null)
			{
				// Step 3 gives level 60.
				vc.setLevel(v * 20);
			}
		}
	}

	public static void playMusic(int id)
	{
		play(id, -1);
	}

	public static void playSound(int id)
	{
		play(id, 1);
	}

	private static void play(int id, int loops)
	{
		// The old sound stops even when the new one cannot play.
		stopSound();

		byte[] d = loadResource(id);

		if (volume == 0 || d == null)
		{
			return;
		}

		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(d), "audio/x-wav");
			player.realize();
			// -1 loops until stopped (music); 1 plays once.
			player.setLoopCount(loops);
			applyVolume(volume);
			player.start();
		}
		catch (Exception e)
		{
			// After a failure nothing plays, and later stop calls find no player.
			player = null;
		}
	}

	public static void stopSound()
	{
		if (player != null)
		{
			try
			{
				// stop may throw; close runs anyway.
				player.stop();
			}
			catch (Exception ignored)
			{
			}

			player.close();
			player = null;
		}
	}
}
