/**
 * The drawing commands of one clip part. Each command is an int[] whose first entry is its type.
 */
public final class GraphicsCache
{
	static java.util.Hashtable directGraphics = new java.util.Hashtable();
	int[][] commands;

	/**
	 * A placeholder draws an 8x8 grey square centred on the origin.
	 */
	GraphicsCache(boolean placeholder)
	{
		if (placeholder)
		{
			commands = new int[][]
			{
				{
					2, 0x808080, -4, -4, 8, 8
				}
			};
		}
		else
		{
			commands = new int[0][];
		}
	}

	/**
	 * Reads a u8 count and that many commands from d at k, and returns the position after them.
	 */
	final int readCommands(byte[] d, int k, boolean byteCoords, boolean preload)
	{
		// The count is one unsigned byte, so there are at most 255 commands. A count of 0 leaves
		// an empty command list.
		int n = d[k++] & 0xff;
		commands = new int[n][];
		for (int i = 0; i < n; i++)
		{
			int type = d[k++] & 0xff;
			// Type 1 draws an image: x, y, a 4-byte id and a flip byte. Every other type is a
			// 4-byte colour followed by four coordinates.
			if (type == 1)
			{
				int x = readCoord(d, k, byteCoords);
				k += byteCoords ? 1 : 2;
				int y = readCoord(d, k, byteCoords);
				k += byteCoords ? 1 : 2;
				int id = readInt(d, k);
				k += 4;
				int flip = d[k++] & 0xff;
				commands[i] = new int[]
				{
					1, x, y, id, flip
				};
				// Preloading fills the image cache now, so drawing does not have to load.
				if (preload)
				{
					ImageLoader.loadImage(id);
				}
			}
			else
			{
				int[] c = new int[6];
				c[0] = type;
				c[1] = readInt(d, k);
				k += 4;
				for (int j = 2; j < 6; j++)
				{
					c[j] = readCoord(d, k, byteCoords);
					k += byteCoords ? 1 : 2;
				}
				commands[i] = c;
			}
		}
		return k;
	}

	private static int readCoord(byte[] d, int k, boolean byteCoords)
	{
		if (byteCoords)
		{
			// Byte coordinates are signed, from -128 to 127.
			return d[k];
		}
		// Big-endian signed 16-bit; bytes 0xFF 0xFE give -2.
		return (short)(d[k] << 8 | d[k + 1] & 0xff);
	}

	private static int readInt(byte[] d, int k)
	{
		return (d[k] & 0xff) << 24 | (d[k + 1] & 0xff) << 16 | (d[k + 2] & 0xff) << 8 | d[k + 3] & 0xff;
	}
}
