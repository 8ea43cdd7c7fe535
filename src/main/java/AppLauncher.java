import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas (DCChest) and starts its loop.
 */
public class AppLauncher extends MIDlet
{
	/**
	 * Set by the constructor, so the static helpers here and in Device can reach the MIDlet.
	 */
	public static AppLauncher instance;
	public static boolean needsRepaint;
	public boolean quitRequested;
	private DCChest scene;

	public AppLauncher()
	{
		instance = this;
	}

	protected void startApp()
	{
		// startApp runs again after a pause; the scene is built only once, so a resume starts no
		// second loop.
		if (scene == null)
		{
			scene = new DCChest();
			Display.getDisplay(this).setCurrent(scene);
			scene.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (scene != null)
		{
			scene.stop();
		}

		Device.stopSound();
		notifyDestroyed();
	}

	public final MenuList createMenu()
	{
		return scene.createItem();
	}

	/**
	 * Asks the phone to open url; false when the platform refuses it.
	 */
	public static boolean openUrl(String url)
	{
		try
		{
			instance.platformRequest(url);
			return true;
		}
		catch (ConnectionNotFoundException e)
		{
			return false;
		}
	}
}
