import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	/**
	 * Ms since the text was shown. The game adds to it and resets it.
	 */
	static int elapsed;

	/**
	 * Text taller than h holds for 1000 ms, then scrolls up one pixel per 50 ms until the last
	 * line is at the bottom of the box.
	 */
	static void drawWrapped(Graphics g, String s, Font2 font, int x, int y, int w, int h)
	{
		String[] lines = MenuList.wrapText(s, font, w);
		int lineHeight = font.getHeight();
		int scroll = 0;
		// Pixels beyond the box. For 5 lines of 12 px in a 40 px box this is 20. At 1500 ms the
		// scroll is 10, and it stops at 20 from 2000 ms.
		int overflow = lines.length * lineHeight - h;
		if (overflow > 0 && elapsed > 1000)
		{
			scroll = Math.min((elapsed - 1000) / 50, overflow);
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		int ly = y - scroll;
		for (int i = 0; i < lines.length; i++)
		{
			// Only lines overlapping the box are drawn.
			if (ly + lineHeight > y && ly < y + h)
			{
				font.drawString(g, lines[i], x, ly, Graphics.TOP | Graphics.LEFT);
			}
			ly += lineHeight;
		}
		// The caller's clip is restored.
		g.setClip(cx, cy, cw, ch);
	}
}
