/*
 * Requests the small plain proportional font and reads its height, discarding the value.
 */
import javax.microedition.lcdui.Font;

public final class FontProbe
{

    public FontProbe()
    {
    }

    public static void warmFont()
    {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    }
}
