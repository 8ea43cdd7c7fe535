import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its loop: update with the elapsed milliseconds, then a repaint through
 * renderFrame with the soft-key bar on top. Keys reach onPointer as (keyCode, 0) on press and
 * (keyCode, 1) on release, a soft key as (commandId, 3); hiding is onAction(0), showing
 * onAction(1).
 */
public abstract class Scene extends Canvas implements Runnable
{
	private boolean running;

	protected Scene()
	{
		setFullScreenMode(true);
		Device.setCanvas(this);
	}

	public abstract void update(int deltaTime);

	public abstract void renderFrame(Graphics g);

	public abstract void onPointer(int x, int y);

	public abstract void onAction(int actionId);

	public final void start()
	{
		running = true;
		new Thread(this).start();
	}

	public final void stop()
	{
		running = false;
	}

	public final void run()
	{
		long last = System.currentTimeMillis();
		long painted = 0;

		while (running)
		{
			long now = System.currentTimeMillis();
			update((int) (now - last));
			last = now;

			if (AppLauncher.instance.quitRequested)
			{
				AppLauncher.instance.destroyApp(true);
				return;
			}

			// Screens ask for repaints through needsRepaint; loading frames are shown at least
			// every 100 ms.
			if ((AppLauncher.needsRepaint || now - painted >= 100) && !Device.saving)
			{
				AppLauncher.needsRepaint = false;
				painted = now;
				repaint();
				serviceRepaints();
			}

			Thread.yield();
		}
	}

	protected final void paint(Graphics g)
	{
		renderFrame(g);
		Device.paintOverlay(g);
	}

	protected final void keyPressed(int keyCode)
	{
		int id = Device.getCommand(keyCode);

		if (id != -1)
		{
			onPointer(id, 3);
		}
		else
		{
			onPointer(keyCode, 0);
		}
	}

	protected final void keyReleased(int keyCode)
	{
		onPointer(keyCode, 1);
	}

	protected final void hideNotify()
	{
		onAction(0);
	}

	protected final void showNotify()
	{
		onAction(1);
	}

	protected final void sizeChanged(int w, int h)
	{
		Device.setCanvas(this);
	}
}
