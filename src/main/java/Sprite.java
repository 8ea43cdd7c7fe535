/*
 * Plays the chosen Sprite2 clip from an array by keeping a millisecond clock that update advances.
 * An endless loop wraps the clock, a counted loop subtracts whole clip lengths until its last
 * pass, and that pass holds at the end. progress maps the clock to a part index through the clip's
 * partOffsets, and paint hands the clock to Sprite2.draw. Every accessor goes through current, so
 * an out-of-range clip or a released array yields null, zero or nothing drawn.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Plays one of several clips. Time is in ms since the start of the current clip.
 */
public final class Sprite
{
	private Sprite2[] clips;
	private int clip;
	private int time;
	private int loops;
	private boolean finished;

	public Sprite(Sprite2[] clips, boolean loop)
	{
		this.clips = clips;
		clip = -1;
		setAnimation(0, loop ? -1 : 1, true);
	}

	/**
	 * loops is -1 for forever, 0 to hold the first part, or the number of times to play.
	 */
	public final void setAnimation(int clip, int loops, boolean restart)
	{
		if (restart || clip != this.clip)
		{
			time = 0;
		}
		this.clip = clip;
		this.loops = loops;
		// A loop count of 0 is finished at once, so update never moves the clock.
		finished = loops == 0;
		update(0);
	}

	public final void update(int ms)
	{
		Sprite2 c = current();
		if (c == null)
		{
			return;
		}
		int total = length(c);
		// A clip whose partLengths sum to zero or less is treated as finished at time 0.
		if (total <= 0)
		{
			time = 0;
			finished = true;
			return;
		}
		if (loops == 0 || finished)
		{
			return;
		}
		time += ms;
		if (loops < 0)
		{
			// Example: total 300, time 250, ms 100 gives 350, which wraps to 50.
			time %= total;
			return;
		}
		// Example: loops 2, total 300, time 650. The first pass leaves loops 1 and time 350, and
		// the second pass clamps time to 300 and finishes.
		while (time >= total)
		{
			if (loops == 1)
			{
				// The last part holds once the final loop is done.
				time = total;
				finished = true;
				return;
			}
			loops--;
			time -= total;
		}
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final int getAnimation()
	{
		return clip;
	}

	public final int getAnimationCount()
	{
		return clips == null ? 0 : clips.length;
	}

	public final void setFrame(int part)
	{
		Sprite2 c = current();
		if (c != null && part >= 0 && part < c.partOffsets.length)
		{
			// Only the clock moves; the loop count and finished flag are kept.
			time = c.partOffsets[part];
		}
	}

	public final int progress()
	{
		Sprite2 c = current();
		if (c == null)
		{
			return 0;
		}
		int k = c.partOffsets.length - 1;
		// Scans down from the last offset. Example: offsets {0,100,250} and time 120 give 1.
		while (k > 0 && time < c.partOffsets[k])
		{
			k--;
		}
		return k;
	}

	public final void paint(Graphics g, int x, int y)
	{
		Sprite2 c = current();
		if (c != null)
		{
			c.draw(g, x, y, time);
		}
	}

	public final int getWidth()
	{
		Sprite2 c = current();
		return c == null ? 0 : c.frameWidth;
	}

	public final int getHeight()
	{
		Sprite2 c = current();
		return c == null ? 0 : c.frameHeight;
	}

	public final int getOffsetX()
	{
		Sprite2 c = current();
		return c == null ? 0 : c.originX;
	}

	public final int getOffsetY()
	{
		Sprite2 c = current();
		return c == null ? 0 : c.originY;
	}

	public final void release()
	{
		// After this, current is null, so paint draws nothing and the size getters return 0.
		clips = null;
	}

	/**
	 * Alpha needs more than two alpha levels on the display.
	 */
	public static boolean supportsAlpha()
	{
		if (AppLauncher.instance == null)
		{
			return false;
		}
		return Display.getDisplay(AppLauncher.instance).numAlphaLevels() > 2;
	}

	private Sprite2 current()
	{
		if (clips == null || clip < 0 || clip >= clips.length)
		{
			return null;
		}
		return clips[clip];
	}

	private static int length(Sprite2 c)
	{
		int total = 0;
		for (int i = 0; i < c.partLengths.length; i++)
		{
			total += c.partLengths[i];
		}
		return total;
	}
}
