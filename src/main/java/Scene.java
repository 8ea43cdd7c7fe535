import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and its loop: update with the elapsed milliseconds, then a repaint through
 * renderFrame with the soft-key bar on top. Keys reach onPointer as (keyCode, 0) on press and
 * (keyCode, 1) on release, a soft key as (commandId, 3); hiding is onAction(0), showing
 * onAction(1).
 */
public abstract class Scene extends Canvas implements Runnable
{
	private boolean running;
	private Image buffer;
	private Image last;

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

	/**
	 * The loop. Once the trial time-out (GameScreen.timeoutMs) has passed since the start, the
	 * game is told once through onAction(5).
	 */
	public final void run()
	{
		long last = System.currentTimeMillis();
		long painted = 0;
		long timeout = 0;

		while (running)
		{
			long now = System.currentTimeMillis();
			// The first update gets close to 0 ms.
			update((int) (now - last));
			last = now;

			if (Device.getGameScreen().timeoutMs > 0 && timeout != -1)
			{
				// The deadline is set on the first pass with a time-out. Setting it to -1
				// afterwards keeps onAction(5) to one call.
				timeout = timeout == 0 ? now + Device.getGameScreen().timeoutMs : timeout;

				if (now >= timeout)
				{
					timeout = -1;
					onAction(5);
				}
			}

			// Returning ends the loop thread without another repaint.
			if (AppLauncher.instance.quitRequested)
			{
				AppLauncher.instance.destroyApp(true);
				return;
			}

			// Screens ask for repaints through needsRepaint; loading frames are shown at least
			// every 100 ms.
			if ((AppLauncher.needsRepaint || now - painted >= 100) && !Device.saving)
			{
				// While Device.saving is set, nothing is repainted, even when asked.
				AppLauncher.needsRepaint = false;
				painted = now;
				repaint();
				// serviceRepaints waits for paint to finish, so update never overlaps a paint.
				serviceRepaints();
			}

			// Without a sleep the loop spins; yielding lets key and paint events through.
			Thread.yield();
		}
	}

	/**
	 * Frames are drawn into a buffer that keeps the last frame, which popups draw over. After a
	 * screen change the new screen opens from the middle over the old one.
	 */
	protected final void paint(Graphics g)
	{
		// A new buffer after a size change loses the kept frame.
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight())
		{
			buffer = Image.createImage(getWidth(), getHeight());
		}

		if (Device.transition > 0 && last == null)
		{
			// The old frame is copied before renderFrame draws over the buffer.
			last = Image.createImage(buffer);
		}

		Graphics b = buffer.getGraphics();
		renderFrame(b);
		Device.paintSoftKeys(b);

		if (Device.transition > 0 && last != null)
		{
			// The band grows as transition counts down. For height 320, transition 4 gives 32 (a
			// 64 px strip), and transition 1 gives 128.
			int band = getHeight() * (5 - Device.transition) / 10;
			g.drawImage(last, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Only the centre strip shows the new frame; the old frame stays outside it.
			g.setClip(0, (getHeight() >> 1) - band, getWidth(), band << 1);
			Device.transition--;
		}
		else
		{
			// Cleared so the next transition copies a fresh frame.
			last = null;
		}

		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected final void keyPressed(int keyCode)
	{
		// A soft key is reported as a command, but its release still arrives as (keyCode, 1).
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
