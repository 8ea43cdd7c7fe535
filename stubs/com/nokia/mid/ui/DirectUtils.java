// Stand-in for the Nokia UI class of the same name, written for this game, holding only what Sprite2 calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new Direct(g);
	}

	/**
	 * Draws flipped images with MIDP 2 drawRegion transforms.
	 */
	private static class Direct implements DirectGraphics
	{
		private final Graphics g;

		Direct(Graphics g)
		{
			this.g = g;
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation)
		{
			if (img == null)
			{
				return;
			}
			// 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 and 3 is TRANS_ROT180.
			int transform = 0;
			// Rotation bits are ignored here; Nokia's class also rotates.
			boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
			boolean v = (manipulation & FLIP_VERTICAL) != 0;
			if (h && v)
			{
				transform = 3;
			}
			else
			if (h)
			{
				transform = 2;
			}
			else
			if (v)
			{
				transform = 1;
			}
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}
	}
}
