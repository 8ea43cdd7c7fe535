import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws chars from a glyph bitmap when it has them, else with a system font, outlined when the
 * outline colour differs from the colour.
 */
public final class Font2
{
	Image bitmap;
	boolean outlined;
	private Font font;
	private int color;
	private int outlineColor;
	private char[] glyphChars;
	private int[] glyphX;
	private int[] glyphWidths;
	private int glyphHeight;

	/**
	 * data holds a u16 glyph count, a u8 glyph height, then per glyph a u16 char, a u16 x and a
	 * u8 width. Glyph i is the region (x, 0, width, height) of the bitmap.
	 */
	public Font2(Image bitmap, byte[] data, Font font, int color, int outlineColor) throws IOException
	{
		this.bitmap = bitmap;
		this.font = font == null ? Font.getDefaultFont() : font;
		this.color = color & 0xffffff;
		this.outlineColor = outlineColor & 0xffffff;
		outlined = outlineColor != color;
		glyphChars = new char[0];
		// Glyphs load only when both the bitmap and the data are given; otherwise every char uses
		// the system font.
		if (bitmap != null && data != null)
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int n = in.readUnsignedShort();
			glyphHeight = in.readUnsignedByte();
			glyphChars = new char[n];
			glyphX = new int[n];
			glyphWidths = new int[n];
			for (int i = 0; i < n; i++)
			{
				glyphChars[i] = (char)in.readUnsignedShort();
				glyphX[i] = in.readUnsignedShort();
				glyphWidths[i] = in.readUnsignedByte();
			}
			in.close();
		}
	}

	public final int getHeight()
	{
		if (glyphChars.length > 0)
		{
			return glyphHeight;
		}
		// The outline adds one pixel above and one below.
		return font.getHeight() + (outlined ? 2 : 0);
	}

	public final int charWidth(char c)
	{
		int i = glyph(c);
		if (i >= 0)
		{
			return glyphWidths[i];
		}
		return font.charWidth(c);
	}

	/**
	 * The sum of charWidth over the chars, plus the two outline pixels of system-font text.
	 */
	public final int stringWidth(String s)
	{
		// With a bitmap font, chars it lacks take their system width, and no outline pixels are
		// added.
		int w = glyphChars.length == 0 && outlined ? 2 : 0;
		for (int i = 0; i < s.length(); i++)
		{
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	/**
	 * HCENTER and RIGHT shift x by half or all of the width, BOTTOM shifts y by the height, and
	 * anything else is TOP|LEFT.
	 */
	public final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		// HCENTER is tested first, so it wins over RIGHT. VCENTER and BASELINE are not handled.
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= stringWidth(s) / 2;
		}
		else
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= stringWidth(s);
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= getHeight();
		}
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		// Set for the chars the system font draws; the old font and colour are restored at the
		// end.
		g.setFont(font);
		if (glyphChars.length == 0)
		{
			drawSystem(g, s, x, y);
		}
		else
		{
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				int k = glyph(c);
				if (k >= 0)
				{
					g.drawRegion(bitmap, glyphX[k], 0, glyphWidths[k], glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					drawSystem(g, String.valueOf(c), x, y);
				}
				x += charWidth(c);
			}
		}
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	/**
	 * The outline takes one pixel on each side, so outlined text starts at (x + 1, y + 1).
	 */
	private void drawSystem(Graphics g, String s, int x, int y)
	{
		int anchor = Graphics.TOP | Graphics.LEFT;
		if (outlined)
		{
			x++;
			y++;
			g.setColor(outlineColor);
			// The eight neighbours form the outline; the text in the main colour then covers the
			// centre.
			for (int dy = -1; dy <= 1; dy++)
			{
				for (int dx = -1; dx <= 1; dx++)
				{
					if (dx != 0 || dy != 0)
					{
						g.drawString(s, x + dx, y + dy, anchor);
					}
				}
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	private int glyph(char c)
	{
		// A linear search; for a char listed twice, the first entry wins.
		for (int i = 0; i < glyphChars.length; i++)
		{
			if (glyphChars[i] == c)
			{
				return i;
			}
		}
		return -1;
	}
}
