/*
 * Shows a stage's sequence of illustrated pages. loadPage builds one sprite per page, and start
 * wraps each page's text to the screen width. update opens each page with a sliding band and then
 * types its text one character at a time, and paint draws the image, frame and revealed lines. All
 * state is static and shared, and every method returns at once while stage is zero or below.
 * Callers go enterStage, loadPage(0) before loadPage(1..n), start, then update and paint per
 * frame, and finally dispose.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LockPuzzle
{
    /**
     * One sprite per page of the current stage, indexed by load position minus one. loadPage(0)
     * allocates it, so that step must come before any page position.
     */
    private static Sprite[] pages;
    /**
     * Wrapped text lines per page, built in start. paint also reads every page's line count to
     * size the text area.
     */
    private static String[][] pageLines;
    /**
     * For each line of the current page, how many characters are revealed. A zero ends the drawn
     * text in paint, and the array is reallocated (all zero) when the page changes.
     */
    private static int[] cursorPositions;
    private static Font2 font;
    private static int currentPage;
    /**
     * Time left before the next character is revealed, in the timeStep units update receives. It
     * is reset to 50 each time it reaches zero.
     */
    private static int frameCountdown;
    private static int marginX;
    private static int marginY;
    private static int textWidth;
    private static int areaHeight;
    /**
     * Vertical centre of the opening band: baseY minus slideOffset is the band top and twice
     * slideOffset is its height.
     */
    private static int baseY;
    /**
     * Grows from 0 to slideTarget while the band opens; text and the next-key soft key appear only
     * once the two are equal.
     */
    private static int slideOffset;
    /**
     * Computed once in start from the first page's height, e.g. a 60 px image gives (60 + 4 - 3) /
     * 2 = 30. Page changes reset only slideOffset.
     */
    private static int slideTarget;
    
    /**
     * Key code waiting for update, or -1 for none; update reads and clears it.
     */
    private static int pendingKey = -1;
    /**
     * Set when the soft-key labels must be rebuilt on the next update.
     */
    private static boolean needsRedraw;
    
    /** Image ids of the pages, per stage. */
    private static final int[][] pageImageIds =
    {
        new int[] { },
        new int[] { 327907, 327909, 327912, 327911, 327910 },
        new int[] { 327914 },
        new int[] { 327913 },
        new int[] { 327908 }
    };
    
    /** String ids of the page texts, per stage. */
    private static final int[][] pageTextIds =
    {
        new int[] { },
        new int[] { 128, 129, 130, 131, 132 },
        new int[] { 133 },
        new int[] { 127 },
        new int[] { 126 }
    };

    /** Text alignment per page: 1 = centered, 0 = left. */
    private static final int[][] alignments =
    {
        new int[] { 1, },
        new int[] { 1, 0, 0, 0, 0 },
        new int[] { 0 },
        new int[] { 0 },
        new int[] { 0 }
    };

    /** Page count per stage. */
    private static int[] pageCounts = { 0, 5, 1, 1, 1 };
    
    /**
     * Row index into the per-stage tables; zero or below disables every method.
     */
    private static int stage;
    
    /**
     * Every sprite created by loadPage, kept so dispose can release them.
     */
    private static Vector activeWidgets;

    /** Enter stage. */
    public static int enterStage(int stage)
    {
        LockPuzzle.stage = stage;
        // Returns the number of load steps for loadPage: positions 0..pageCount, so stage 1
        // gives 6 and stages 2 to 4 give 2.
        return pageCounts[LockPuzzle.stage] + 1; // +1 for the border
    }

    /** Load step position: 1..pageCount for the pages and 0 for the border. */
    public static void loadPage(int position)
    {
        if (LockPuzzle.stage <= 0)
        {
            return;
        }
        if (position == 0) // Load the border.
        {
            LockPuzzle.pages = new Sprite[LockPuzzle.pageCounts[LockPuzzle.stage]];
            MenuList.initBorderSprites();
        }
        else if (position > 0 && position <= LockPuzzle.pageCounts[LockPuzzle.stage]) // Load the page.
        {
            Sprite[] pages = LockPuzzle.pages;
            int index = position - 1;
            int[] row = { pageImageIds[LockPuzzle.stage][position - 1] };
            Sprite sprite = new Sprite(ImageLoader.loadFrames(row, true), true);
            if (activeWidgets == null)
            {
                activeWidgets = new Vector();
            }
            activeWidgets.addElement(sprite);
            pages[index] = sprite;
        }
    }

    /** Dispose. */
    public static void dispose()
    {
        if (LockPuzzle.stage <= 0)
        {
            return;
        }
        if (activeWidgets != null)
        {
            // Every sprite created by loadPage is released here, whichever page it belongs to.
            for (int i = 0; i < activeWidgets.size(); ++i)
            {
                ((Sprite)activeWidgets.elementAt(i)).release();
            }
            activeWidgets = null;
        }
        // After this, loadPage and start must run again before paint can draw.
        LockPuzzle.pages = null;
        LockPuzzle.pageLines = null;
        LockPuzzle.font = null;
    }

    /** Input event handler. */
    public static void onEvent(int key, int event)
    {
        if (LockPuzzle.stage <= 0)
        {
            return;
        }
        // Event 3 queues the key as is; update acts on codes 14 (exit) and 15 (next), the codes
        // given to the soft keys.
        if (event == 3)
        {
            LockPuzzle.pendingKey = key;
        }
        else if (LockPuzzle.slideOffset == LockPuzzle.slideTarget && event == 0)
        {
            // Other events count only after the band has opened, and only a key whose char is 53
            // becomes the next-key code 15.
            int action = Device.getKeyChar(key);
            if (action == 53)
            {
                LockPuzzle.pendingKey = 15;
            }
        }
    }

    /** Start lock puzzle. */
    public static void start()
    {
        if (LockPuzzle.stage <= 0)
        {
            return;
        }
        LockPuzzle.needsRedraw = true;
        LockPuzzle.pendingKey = -1;

        // Usable height is the screen minus the title bar and 3 px.
        LockPuzzle.areaHeight = Device.getHeight() - Device.getTitleHeight() - 3;
        LockPuzzle.marginX = 3;
        LockPuzzle.marginY = 3;
        LockPuzzle.textWidth = Device.getWidth() - (LockPuzzle.marginX << 1);

        LockPuzzle.currentPage = 0;
        LockPuzzle.font = DCChest.defaultText;
        int lineWidth = LockPuzzle.textWidth;
        LockPuzzle.pageLines = new String[LockPuzzle.pageCounts[LockPuzzle.stage]][];
        for (int i = 0; i < LockPuzzle.pageCounts[LockPuzzle.stage]; ++i)
        {
            LockPuzzle.pageLines[i] = MenuList.wrapText(Device.getText(LockPuzzle.pageTextIds[LockPuzzle.stage][i]), LockPuzzle.font, lineWidth);
        }
        // Cursors for the first page start at zero, so no text shows until update reveals it.
        LockPuzzle.cursorPositions = new int[LockPuzzle.pageLines[LockPuzzle.currentPage].length];
        
        LockPuzzle.slideOffset = 0;
        LockPuzzle.slideTarget = (LockPuzzle.pages[LockPuzzle.currentPage].getHeight() + 4 - LockPuzzle.marginY) / 2;
        // baseY minus slideTarget equals marginY, so a fully opened band starts at the top margin.
        LockPuzzle.baseY = LockPuzzle.marginY + LockPuzzle.slideTarget;
    }

    /** Update (returns -1 to continue, -2 for exit). */
    public static int update(int timeStep)
    {
        if (LockPuzzle.stage <= 0)
        {
            return -1;
        }
        // Soft key 14 is always offered and 15 only once the band is open. Reaching the target
        // sets needsRedraw again, so the next update adds 15.
        if (LockPuzzle.needsRedraw)
        {
            Device.clearSoftKeys();
            Device.setSoftKey(14, 3);
            if (LockPuzzle.slideOffset == LockPuzzle.slideTarget)
            {
                Device.setSoftKey(15, 1);
            }
            LockPuzzle.needsRedraw = false;
        }
        if (LockPuzzle.slideOffset < LockPuzzle.slideTarget)
        {
            // Grows by an eighth of the target per call, whatever timeStep is; e.g. a target of 30
            // steps by 3, and the last step is clamped.
            LockPuzzle.slideOffset += LockPuzzle.slideTarget / 8;
            if (LockPuzzle.slideOffset >= LockPuzzle.slideTarget)
            {
                LockPuzzle.slideOffset = LockPuzzle.slideTarget;
                LockPuzzle.needsRedraw = true;
            }
        }
        if (LockPuzzle.pendingKey != -1)
        {
            int key = LockPuzzle.pendingKey;
            LockPuzzle.pendingKey = -1;
            if (key == 14)
            {
                return -2;
            }
            else if (key == 15)
            {
                if (LockPuzzle.currentPage < LockPuzzle.pageCounts[LockPuzzle.stage])
                {
                    // First press reveals the whole page, the next one moves to the following page.
                    boolean ended = true;
                    for (int i = 0; i < LockPuzzle.cursorPositions.length; ++i)
                    {
                        if (LockPuzzle.cursorPositions[i] < LockPuzzle.pageLines[LockPuzzle.currentPage][i].length())
                        {
                            LockPuzzle.cursorPositions[i] = LockPuzzle.pageLines[LockPuzzle.currentPage][i].length();
                            ended = false;
                        }
                    }
                    if (ended)
                    {
                        // The last page exits instead of advancing, so currentPage never passes
                        // pageCount - 1 here.
                        if (LockPuzzle.currentPage == LockPuzzle.pageCounts[LockPuzzle.stage] - 1)
                        {
                            return -2; // done
                        }
                        ++LockPuzzle.currentPage;
                        // The next page starts with no text revealed and its band closed, so it
                        // reopens before typing.
                        LockPuzzle.cursorPositions = new int[LockPuzzle.pageLines[LockPuzzle.currentPage].length];
                        LockPuzzle.slideOffset = 0;
                        LockPuzzle.needsRedraw = true;
                    }
                    LockPuzzle.needsRedraw = true;
                }
                else
                {
                    return -2;
                }
            }
        }
        if (LockPuzzle.slideOffset == LockPuzzle.slideTarget)
        {
            // Typing runs only once the band is open.
            LockPuzzle.frameCountdown -= timeStep;
            if (LockPuzzle.frameCountdown <= 0)
            {
                LockPuzzle.frameCountdown = 50;
                boolean ended = true;
                // Only the first unfinished line gains one character, so lines fill in order.
                for (int i = 0; i < LockPuzzle.cursorPositions.length; ++i)
                {
                    if (LockPuzzle.cursorPositions[i] < LockPuzzle.pageLines[LockPuzzle.currentPage][i].length())
                    {
                        ++LockPuzzle.cursorPositions[i];
                        ended = false;
                        break;
                    }
                }
                // On the last page with all text shown, only the next-key soft key remains, and
                // pressing it makes update return -2.
                if (LockPuzzle.currentPage == LockPuzzle.pageCounts[LockPuzzle.stage] - 1 && ended)
                {
                    Device.clearSoftKeys();
                    Device.setSoftKey(15, 1);
                }
            }
        }
        return -1;
    }

    /** Paint. */
    public static void paint(Graphics g)
    {
        if (LockPuzzle.stage <= 0)
        {
            return;
        }
        int x = LockPuzzle.marginX;
        int y = LockPuzzle.baseY - LockPuzzle.slideOffset;
        int width = LockPuzzle.textWidth;
        int height = LockPuzzle.areaHeight;
        int midX = x + (width >> 1);
        int pageH = LockPuzzle.pages[LockPuzzle.currentPage].getHeight();
        // Lines that fit under the image, capped at the longest page of the stage so the layout
        // stays fixed across pages. E.g. area 200, image 60 and font 14 give 10, capped to 6 if no
        // page is longer.
        int lines = (height - pageH) / LockPuzzle.font.getHeight();
        int maxLines = 0;
        for (int i = 0; i < LockPuzzle.pageLines.length; ++i)
        {
            if (maxLines < LockPuzzle.pageLines[i].length)
            {
                maxLines = LockPuzzle.pageLines[i].length;
            }
        }
        if (lines > maxLines)
        {
            lines = maxLines;
        }
        int tH = lines * LockPuzzle.font.getHeight();
        // The height left after image, text and 4 px is split into three gaps, e.g. (200 - 60 - 84
        // - 4) / 3 = 17.
        int spacing = (height - (pageH + tH) - 4) / 3;
        
        // Paint the background
        int startY = LockPuzzle.baseY - LockPuzzle.slideTarget + spacing + 2;
        // startY is marginY + spacing + 2, since baseY - slideTarget is marginY; with the numbers
        // above it is 22, so filledY = 82 and the gradient begins under the image.
        int filledY = 0;
        
        if (LockPuzzle.pages[LockPuzzle.currentPage] != null && LockPuzzle.pages[LockPuzzle.currentPage].getHeight() > 0)
        {
            filledY = startY + LockPuzzle.pages[LockPuzzle.currentPage].getHeight(); // Start position of fill color.
            g.setColor(0xFFF09C);
            g.fillRect(0, 0, GameBoard.current.width, GameBoard.current.height); // The background.
        }
        
        // Clips the image, gradient and frame to the opening band, so they grow outward from baseY
        // as slideOffset rises.
        g.setClip(0, y, GameBoard.current.width, LockPuzzle.slideOffset << 1);
        LockPuzzle.pages[LockPuzzle.currentPage].paint(g, midX, y + 2 + LockPuzzle.pages[LockPuzzle.currentPage].getOffsetY());
        MenuList.fillVerticalGradientCoarse(g, 0, filledY, GameBoard.current.width, GameBoard.current.height - filledY, 0xFFF09C, 0xFFFEFD);
        MenuList.drawFrame(g, ((GameBoard.current.width - LockPuzzle.pages[LockPuzzle.currentPage].getWidth() >> 1) - 2), y, LockPuzzle.pages[LockPuzzle.currentPage].getWidth() + 4, LockPuzzle.slideOffset << 1);
        if (LockPuzzle.slideOffset == LockPuzzle.slideTarget)
        {
            g.setClip(0, 0, GameBoard.current.width, GameBoard.current.height);
            // Text starts one gap plus 2 px below the image's slot.
            y = startY + (LockPuzzle.pages[LockPuzzle.currentPage].getHeight() + spacing) + 2;
            startY = y;
            int count = 0;
            for (int i = 0; i < LockPuzzle.cursorPositions.length; ++i)
            {
                if (LockPuzzle.cursorPositions[i] != 0)
                {
                    ++count;
                }
            }
            // Scroll up by whole lines when the revealed text exceeds the text area.
            int overflow = (y + count * LockPuzzle.font.getHeight()) - (y + tH);
            // E.g. 8 revealed lines, a 6-line area and font 14 give overflow 28, so the block
            // moves up two lines; lines that land above startY are skipped below.
            if (overflow > 0)
            {
                y -= (overflow / LockPuzzle.font.getHeight()) * LockPuzzle.font.getHeight();
            }
            for (int i = 0; i < LockPuzzle.pageLines[LockPuzzle.currentPage].length; ++i)
            {
                if (y < startY)
                {
                    y += LockPuzzle.font.getHeight();
                    continue;
                }
                int len;
                // A line with nothing revealed ends the loop, since reveal runs in line order.
                if ((len = LockPuzzle.cursorPositions[i]) == 0)
                {
                    break;
                }
                String str = LockPuzzle.pageLines[LockPuzzle.currentPage][i];
                int xx = midX;
                if (LockPuzzle.alignments[LockPuzzle.stage][LockPuzzle.currentPage] == 1)
                {
                    xx -= LockPuzzle.font.stringWidth(str) >> 1;
                }
                else if (LockPuzzle.alignments[LockPuzzle.stage][LockPuzzle.currentPage] == 0)
                {
                    // Left alignment starts at the text edge, since midX minus half the width is
                    // the margin.
                    xx -= width >> 1;
                }
                // A partly typed line is cut to its revealed length, and the loop ends after it is
                // drawn.
                if (len < str.length())
                {
                    str = str.substring(0, len);
                    i = LockPuzzle.pageLines[LockPuzzle.currentPage].length;
                }
                LockPuzzle.font.drawString(g, str, xx, y, Graphics.TOP | Graphics.LEFT);
                y += LockPuzzle.font.getHeight();
            }
        }
	}
    
}
