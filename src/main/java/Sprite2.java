/*
 * Parses a packed resource into a multi-part animated sprite and draws the part that a time value
 * selects. The constructor reads a header, then one type byte, one length and one 32-bit id per
 * part, then command lists. Parts whose type byte is 255 own a GraphicsCache; the others share one
 * built for another part. Part offsets are running sums of the lengths. draw uses them to pick the
 * part, then replays that part's images, lines and rectangles relative to the origin.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{
    int originX;
    int originY;
    int frameWidth;
    int frameHeight;
    GraphicsCache[] parts;
    int[] partLengths;
    int[] partOffsets;
    int[] partIds;
    byte[] partTypes;
    boolean looping;

    public Sprite2(int id, boolean preload)
    {
        // An id of -1 builds a one-part placeholder without loading anything; with its single
        // offset at 0, every non-negative time selects it.
        if (id == -1)
        {
            parts = new GraphicsCache[1];
            parts[0] = new GraphicsCache(true);
            partTypes = (new byte[]
                    {
                        0
                    });
            partLengths = (new int[]
                    {
                        65535
                    });
            partOffsets = new int[1];
            partIds = (new int[]
                    {
                        0xff808080
                    });
            return;
        }
        byte[] abyte0 = Device.loadResource(id);
        // Both flag bits in byte 0 take effect when clear: bit 0 clear selects the compact header
        // with 8-bit fields and is passed on to readCommands, and bit 1 clear selects one-byte
        // part lengths instead of two.
        boolean flag1 = (abyte0[0] & 1) == 0;
        boolean flag2 = (abyte0[0] & 2) == 0;
        // Byte 1 is the part count, read unsigned, so 0 to 255 parts; byte 3 is never read.
        int k = abyte0[1] & 0xff;
        partLengths = new int[k];
        partOffsets = new int[k];
        parts = new GraphicsCache[k];
        partTypes = new byte[k];
        looping = abyte0[2] == 1;
        int i1 = 8;
        if (flag1)
        {
            // Compact form: origin as signed bytes, frame size as unsigned bytes, and part data
            // from offset 8.
            originX = abyte0[4];
            originY = abyte0[5];
            frameWidth = (short)(abyte0[6] & 0xff);
            frameHeight = (short)(abyte0[7] & 0xff);
        }
        else
        {
            // Wide form: four big-endian signed 16-bit values at bytes 4 to 11, and part data from
            // offset 12.
            originX = (short)(abyte0[4] << 8 | abyte0[5] & 0xff);
            originY = (short)(abyte0[6] << 8 | abyte0[7] & 0xff);
            frameWidth = (short)(abyte0[8] << 8 | abyte0[9] & 0xff);
            frameHeight = (short)(abyte0[10] << 8 | abyte0[11] & 0xff);
            i1 = 12;
        }
        for (int j1 = 0; j1 < k; j1++)
        {
            partTypes[j1] = abyte0[i1++];
            // Type 255 marks a part with its own command list; any other type is the index of the
            // part whose cache it will share.
            if ((partTypes[j1] & 0xff) == 255)
            {
                parts[j1] = new GraphicsCache(false);
            }
            int k1 = 0;
        }

        int l1 = 0;
        for (int i2 = 0; i2 < k; i2++)
        {
            if (flag2)
            {
                partLengths[i2] = abyte0[i1++] & 0xff;
            }
            else
            {
                partLengths[i2] = (abyte0[i1++] & 0xff) << 8;
                partLengths[i2] |= abyte0[i1++] & 0xff;
            }
            // Offsets are running totals, e.g. lengths 100, 50, 200 give offsets 0, 100, 150.
            partOffsets[i2] = l1;
            l1 += partLengths[i2];
        }

        partIds = new int[k];
        // Each part id is four bytes, big-endian.
        for (int j2 = 0; j2 < k; j2++)
        {
            int k2 = 0;
            k2 |= (abyte0[i1++] & 0xff) << 24;
            k2 |= (abyte0[i1++] & 0xff) << 16;
            k2 |= (abyte0[i1++] & 0xff) << 8;
            k2 |= abyte0[i1++] & 0xff;
            partIds[j2] = k2;
        }

        // One byte between the id table and the command lists is skipped.
        i1++;
        for (int k2 = 0; k2 < k; k2++)
        {
            int l2;
            if ((l2 = partTypes[k2] & 0xff) == 255)
            {
                // readCommands consumes this part's list and returns the index where the next list
                // begins, so the lists must appear in part order.
                i1 = parts[k2].readCommands(abyte0, i1, flag1, preload);
            }
            else
            {
                // Shares the cache object of part l2 by reference, so shared parts draw identical
                // commands.
                parts[k2] = parts[l2];
            }
        }

    }

    /**
     * time selects the last part whose offset is not above it. It must be at least 0, because a
     * negative time finds no part.
     */
    public final void draw(Graphics g, int x, int y, int time)
    {
        // Scans from the last part down, e.g. offsets 0, 100, 150 with time 120 stop at part 1,
        // and a time of exactly 150 picks part 2.
        int l = partLengths.length;
        do
        {
            if (--l < 0)
            {
                l = -1;
                break;
            }
            if (time >= partOffsets[l])
            {
                break;
            }
        }
        while (true);
        GraphicsCache cache = parts[l];
        // After this shift, command point (originX, originY) lands on (x, y).
        x -= originX;
        y -= originY;
        // The DirectGraphics wrapper is fetched at most once per call, first from the shared
        // GraphicsCache.directGraphics map; if the map has none, one is created and stored there
        // for later calls.
        DirectGraphics directgraphics = null;
        for (int j1 = 0; j1 < cache.commands.length; j1++)
        {
            int ai[];
            int type;
            // Type 1 commands are images laid out as type, x, y, image id and flip bits; the other
            // types start with type and colour.
            if ((type = (ai = cache.commands[j1])[0]) == 1)
            {
                int px = ai[1] + x;
                int py = ai[2] + y;
                int imageId = ai[3];
                int flip = ai[4];
                Image image = ImageLoader.loadImage(imageId);
                if (flip != 0)
                {
                    // bit 0 flips horizontally, bit 1 vertically
                    int manipulation = 0;
                    if ((flip & 1) != 0)
                    {
                        manipulation = DirectGraphics.FLIP_HORIZONTAL;
                    }
                    if ((flip & 2) != 0)
                    {
                        manipulation |= DirectGraphics.FLIP_VERTICAL;
                    }
                    if (directgraphics == null && (directgraphics = (DirectGraphics)GraphicsCache.directGraphics.get(g)) == null)
                    {
                        directgraphics = DirectUtils.getDirectGraphics(g);
                        GraphicsCache.directGraphics.put(g, directgraphics);
                    }
                    directgraphics.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT, manipulation);
                }
                else
                {
                    // Unflipped images go through Device.drawImage instead of DirectGraphics.
                    Device.drawImage(g, image, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                // The colour is set for every non-image command, including types this loop does
                // not draw, and it stays set on g afterwards.
                g.setColor(ai[1]);
                if (type == 4)
                {
                    // Lines go through ImageLoader.drawAlphaLine, which also receives the colour,
                    // when Sprite.supportsAlpha() reports support; otherwise a plain line is
                    // drawn.
                    if (!Sprite.supportsAlpha())
                    {
                        g.drawLine(x + ai[2], y + ai[3], x + ai[4], y + ai[5]);
                    }
                    else
                    {
                        ImageLoader.drawAlphaLine(g, x + ai[2], y + ai[3], x + ai[4], y + ai[5], ai[1]);
                    }
                }
                else
                if (type == 3)
                {
                    // Rectangle commands carry x, y, width and height; only the corner is offset,
                    // and the size is used as is.
                    g.drawRect(x + ai[2], y + ai[3], ai[4], ai[5]);
                }
                else
                if (type == 2)
                {
                    g.fillRect(x + ai[2], y + ai[3], ai[4], ai[5]);
                }
                else
                if (type == 5)
                {
                    // Type 5 passes no colour to ImageLoader.drawAlphaRect; the colour has already
                    // been set on g above.
                    ImageLoader.drawAlphaRect(g, x + ai[2], y + ai[3], ai[4], ai[5]);
                }
            }
        }

    }
}
