import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and caches images and clips, and draws the alpha-blended primitives of clip commands.
 */
public final class ImageLoader
{
	private static Hashtable images = new Hashtable();

	static void init()
	{
		// After clearing, every image is loaded from the device again.
		images.clear();
	}

	/**
	 * Returns null when the resource is missing. Missing images are not cached.
	 */
	static Image loadImage(int id)
	{
		Integer key = new Integer(id);
		Image image = (Image)images.get(key);
		if (image == null)
		{
			// A missing image is looked up on the device again on every call.
			image = Device.loadImage(id);
			if (image != null)
			{
				images.put(key, image);
			}
		}
		return image;
	}

	/**
	 * The region arguments are accepted and ignored: the whole image is returned.
	 */
	static Image loadImage(int id, int first, int count)
	{
		return loadImage(id);
	}

	static Sprite2 loadTile(int id, boolean preload)
	{
		return new Sprite2(id, preload);
	}

	static Sprite2[] load(int id, boolean preload)
	{
		return loadFrames(new int[] { id }, preload);
	}

	static Sprite2[] load(int[] ids, boolean preload)
	{
		return loadFrames(ids, preload);
	}

	static Sprite2[] loadFrames(int id, boolean preload)
	{
		return loadFrames(new int[] { id }, preload);
	}

	/**
	 * Returns one clip per id, in the order of the ids.
	 */
	static Sprite2[] loadFrames(int[] ids, boolean preload)
	{
		Sprite2[] clips = new Sprite2[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			clips[i] = loadTile(ids[i], preload);
		}
		return clips;
	}

	/**
	 * Draws a Bresenham line pixel by pixel, blended with the alpha in the top byte of argb.
	 */
	static void drawAlphaLine(Graphics g, int x1, int y1, int x2, int y2, int argb)
	{
		// One pixel array is reused for every point. drawRGB with processAlpha true blends it over
		// the frame.
		int[] pixel = new int[] { argb };
		int dx = Math.abs(x2 - x1);
		// dy is kept negative so err tracks both axes at once. From (0,0) to (3,1): dx 3, dy -1,
		// err 2.
		int dy = -Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1;
		int sy = y1 < y2 ? 1 : -1;
		int err = dx + dy;
		while (true)
		{
			g.drawRGB(pixel, 0, 1, x1, y1, 1, 1, true);
			// Both ends are drawn, so a zero-length line draws one pixel.
			if (x1 == x2 && y1 == y2)
			{
				break;
			}
			int e2 = 2 * err;
			if (e2 >= dy)
			{
				err += dy;
				x1 += sx;
			}
			if (e2 <= dx)
			{
				err += dx;
				y1 += sy;
			}
		}
	}

	/**
	 * Fills the rectangle with the current colour of g at half alpha, one row at a time.
	 */
	static void drawAlphaRect(Graphics g, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		// Alpha 0x80 is half. The colour comes from g, so set it before calling.
		int argb = 0x80000000 | g.getColor() & 0xffffff;
		// The row is built once and drawn h times.
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
		{
			row[i] = argb;
		}
		for (int j = 0; j < h; j++)
		{
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}
}
