/*
 * Holds drawing state for a buffer: mostly plain fields, nine int layers allocated on demand, and
 * a six-entry colour table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderBuffer
{
    Image image;
    Graphics graphics;
    boolean dirty;
    int[][] layers;
    int bufferSize;
    int offset;
    int pixelCount;
    int stride;
    int[] colors;
    int[] depths;
    int position;
    int limit;
    int[] xs;
    int[] ys;
    int frameIndex;
    int startX;
    int startY;
    Image backImage;
    int[] scratch;

    /**
     * Returns false and keeps layer i when it already holds at least j ints; otherwise allocates,
     * 20% larger when flag is set, e.g. 100 becomes 120, and returns true.
     */
    final boolean allocateLayer(int i, int j, boolean flag)
    {
        if (layers[i] != null)
        {
            if (j <= layers[i].length)
            {
                return false;
            }
        }
        if (flag)
        {
            j = (j * 120) / 100;
        }
        layers[i] = new int[j];
        return true;
    }

    final int[] activeLayer()
    {
        // Colour 0xff808080 in slot 0 selects layer 8 instead of layer 0.
        if (colors[0] != 0xff808080)
        {
            return layers[0];
        }
        else
        {
            return layers[8];
        }
    }

    public RenderBuffer()
    {
        layers = new int[9][];
        colors = new int[6];
    }
}
