/*
 * Drives a chest selection screen. loadImages builds sprites in three stages and registers each
 * one in loadedSprites so that releaseImages can free them together. init derives the frame layout
 * from the font height and places the cursor. onKey moves the cursor or records a pending command,
 * which update turns into a return code. render draws the visible rows of the 60-chest grid with
 * lock, rating and cursor overlays. Cursor, scroll position, command and sprites are static state
 * shared by every call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static chest picker over a 12-row by 5-column grid of 60 chests; the cursor is row cursorRow and
 * column column.
 */
public final class ChestMenu {

    /**
     * Column 0 to 4; onKey clamps it, and render hides the left or right arrow at either end.
     */
    private static int column;
    /**
     * Row 0 to 11, clamped by onKey; render scrolls so this row stays in view.
     */
    private static int cursorRow;
    private static int sideMargin;
    private static int titleY;
    private static int frameWidth;
    private static int frameHeight;
    private static int ratingX;
    private static int ratingY;
    private static String title;
    private static String counterFormat;
    private static Sprite itemBg;
    private static Sprite lockedBg;
    private static Sprite selBg;
    private static Sprite lockOverlay;
    private static Sprite[] ratingIcons;
    private static Sprite[] chapterIcons;
    private static Sprite[] arrows;
    /**
     * Pending command, -1 when none; onKey ignores all input until init clears it, and update maps
     * 0 to -2 and 13 to -3.
     */
    private static int command = -1;
    private static int cursorX;
    private static int cursorY;
    public static int selectedIndex;
    /**
     * Every sprite made by loadSprite, kept so releaseImages can release each one; null until the
     * first load.
     */
    private static Vector loadedSprites;

    // loads sprite group 0, 1 or 2
    public static void loadImages(int stage) {
        // All three stages must be loaded before render. Stage 1 needs at least one rating icon,
        // because ratingIcons[0] sets the box offsets.
        if (stage == 0) {
            // Ten chapter icons; render indexes them with chestSpriteIndex and with r / 2, which
            // spans 0 to 5 for rows 0 to 11.
            int[] ids = {
                    327814, 327816, 327819, 327820, 327818,
                    327815, 327817, 327813, 327812, 327811
            };
            chapterIcons = new Sprite[ids.length];
            for (int i = 0; i < ids.length; i++) {
                chapterIcons[i] = loadSprite(ids[i], true);
            }
        } else if (stage == 1) {
            itemBg = loadSprite(327920, true);
            lockedBg = loadSprite(327918, true);
            selBg = loadSprite(327915, true);
            lockOverlay = loadSprite(327903, true);
            int ratingCount = GameBoard.ratingIconIds.length;
            ratingIcons = new Sprite[ratingCount];
            for (int i = 0; i < ratingCount; i++) {
                ratingIcons[i] = loadSprite(GameBoard.ratingIconIds[i], true);
            }
            // Centres a rating icon inside the item background: a 40 px background and a 20 px icon
            // give ratingX 10.
            ratingX = (itemBg.getWidth() - ratingIcons[0].getWidth()) >> 1;
            ratingY = (itemBg.getHeight() - ratingIcons[0].getHeight()) >> 1;
        } else if (stage == 2) {
            // render uses these as the left, right, up and down arrows, in that order.
            arrows = new Sprite[4];
            arrows[0] = loadSprite(327807, true);
            arrows[1] = loadSprite(327808, true);
            arrows[2] = loadSprite(327916, true);
            arrows[3] = loadSprite(327922, true);
            ChestLogic.loadFontHeight();
        }
    }

    /**
     * Releases every registered sprite before dropping the list, so the next loadSprite call
     * starts a fresh Vector.
     */
    public static void releaseImages() {
        if (loadedSprites != null) {
            for (int i = 0; i < loadedSprites.size(); i++) {
                ((Sprite) loadedSprites.elementAt(i)).release();
            }
            loadedSprites = null;
        }
        itemBg = null;
        lockedBg = null;
        selBg = null;
        arrows = null;
        lockOverlay = null;
        ratingIcons = null;
        chapterIcons = null;
    }

    public static void onKey(int keyCode, int keyAction) {
        // While a command waits for update, further keys are ignored.
        if (command != -1) return;

        // Action 3 stores the raw key code as the command; the next test then returns, so this
        // action never also moves the cursor.
        if (keyAction == 3) {
            command = keyCode;
        }

        if (keyAction != 0) return;

        // The key characters are the digits 5, 2, 8, 4 and 6: 5 selects, giving command 0 and
        // update result -2, while 2, 8, 4 and 6 move up, down, left and right within the grid.
        switch (Device.getKeyChar(keyCode)) {
            case 53:
                command = 0;
                break;
            case 50:
                if (cursorRow > 0) cursorRow--;
                break;
            case 56:
                if (cursorRow < 11) cursorRow++;
                break;
            case 52:
                if (column > 0) column--;
                break;
            case 54:
                if (column < 4) column++;
                break;
        }
    }

    public static void resetProgress() {
        GameBoard.currentChest = 0;
    }

    /**
     * Layout comes from the font height: with fontHeight 16, titleY is 8 + 4 = 12, sideMargin is
     * 8, frameWidth on a 240 px screen is 224, and frameHeight is the screen height less the soft
     * key bar and 12.
     */
    public static void init(int fromStateArg) {
        frameHeight = Device.getHeight() - Device.getSoftKeyHeight()
                - (ChestLogic.fontHeight >> 1) - (ChestLogic.fontHeight >> 2);
        titleY = (ChestLogic.fontHeight >> 1) + (ChestLogic.fontHeight >> 2);
        sideMargin = ChestLogic.fontHeight >> 1;
        frameWidth = Device.getWidth() - (sideMargin << 1);
        title = Device.getText(251);
        counterFormat = Device.getText(240);

        // Argument 0 resets cursor and scroll, 34 keeps the previous cursor, and any other value
        // puts the cursor on GameBoard.currentChest; chest 13 gives row 2, column 3.
        if (fromStateArg == 0) {
            column = 0;
            cursorRow = 0;
            scrollRow = 0;
        } else if (fromStateArg != 34) {
            // place the cursor on the current chest
            cursorRow = GameBoard.currentChest / 5;
            column = GameBoard.currentChest % 5;
        }

        // Soft keys 0 and 13 carry the same codes that update turns into -2 and -3.
        Device.setSoftKey(0, 0);
        Device.setSoftKey(13, 0);
        command = -1;
    }

    public static int update(int dt) {
        // Row-major index, so row 2, column 3 gives 13, which render shows as 14/60.
        selectedIndex = cursorRow * 5 + column;

        if (command != -1) {
            if (command == 0) return -2;
            if (command == 13) return -3;
        }

        // The arrows animate at twice the elapsed time.
        int doubleDt = dt << 1;
        arrows[0].update(doubleDt);
        arrows[1].update(doubleDt);
        arrows[2].update(doubleDt);
        arrows[3].update(doubleDt);

        return -1;
    }

    /**
     * First visible grid row; render moves it so cursorRow always lies within the maxRows rows
     * shown.
     */
    private static int scrollRow;

    public static void render(Graphics g) {
        final int cols = 5;
        final int rows = 12;

        // background
        MenuList.paintBackdrop(g);

        // title
        ChestLogic.drawCenteredText(g, title, sideMargin + 4, titleY - (ChestLogic.fontHeight >> 1),
                frameWidth - 8, ChestLogic.fontHeight);

        // The panel sits 2 px inside the frame. The gradient extends headerH past each side and
        // the frame another 2 px beyond that, so with fontHeight 16 headerH is 4 and the frame
        // starts 6 px left of panelX and is 12 px wider.
        int panelX = sideMargin + 2;
        int panelY = titleY + ChestLogic.fontHeight + 2;
        int panelW = frameWidth - 4;
        int panelH = frameHeight - ChestLogic.fontHeight - 4;
        int headerH = ChestLogic.fontHeight >> 2;

        int headerX = panelX - headerH - 2;
        int headerY = panelY - 2;
        int headerW = panelW + ((headerH + 2) << 1);
        int headerHTotal = panelH + 4;

        MenuList.fillVerticalGradientFine(g, panelX - headerH, panelY,
                panelW + (headerH << 1), panelH,
                12774400, 8305408);
        MenuList.drawFrame(g, headerX, headerY, headerW, headerHTotal);

        // ---- LAYOUT ----
        Font2 font = DCChest.bodyText;
        int labelSpace = font.getHeight();

        int gridH = panelH - labelSpace;

        int boxW = itemBg.getWidth();
        int boxH = itemBg.getHeight();

        // Column offsets come from ChestLogic.computeBars; the gap between the first two becomes
        // the cell pitch in both directions.
        int[] horiz = ChestLogic.computeBars(cols, panelW);
        int cellW = (horiz[1] - horiz[0]);

        // Whole rows that fit below the counter text: gridH 250 and cellW 44 give 5 rows and 220
        // px used, and gridY moves down 15 px to centre them.
        int maxRows = gridH / cellW;

        int gridY = panelY + labelSpace;
        int usedH = maxRows * cellW;
        gridY += (gridH - usedH) >> 1;

        // progress text
        GameBoard.drawText(g, font, Device.format(counterFormat,
                        new String[]{"" + (selectedIndex + 1) + "/" + 60}),
                panelX + (panelW >> 1),
                panelY + ((gridY - panelY) >> 1));

        // ---- SCROLL ----
        if (scrollRow > cursorRow) {
            // Cursor above the window: scroll up so its row is the first one shown.
            scrollRow = cursorRow;
        } else if (scrollRow <= cursorRow - maxRows) {
            // Cursor below the window: with maxRows 5 and cursorRow 7, scrollRow 2 becomes 3, so
            // rows 3 to 7 show and the cursor sits in the last one.
            scrollRow = cursorRow - maxRows + 1;
        }

        int startRow = scrollRow;
        int endRow = startRow + maxRows;

        // ---- DRAW GRID ----
        int centerOffset = cellW / 2;
        // Screen slot of the current visible row; it grows only for rows that are not skipped, so
        // the first row shown lands in slot 0.
        int row = 0;

        for (int r = 0; r < rows; r++) {

            if (r < startRow || r >= endRow)
                continue;

            for (int col = 0; col < cols; col++) {

                int chestId = r * cols + col;

                // Chests above unlockedChest are locked; the chest equal to it is drawn unlocked.
                if (chestId > GameBoard.unlockedChest) {
                    lockedBg.paint(g, panelX + horiz[col],
                            gridY + centerOffset + row * cellW);
                } else {
                    itemBg.paint(g, panelX + horiz[col],
                            gridY + centerOffset + row * cellW);
                }

                // chest sprite
                int icon = GameBoard.chestSpriteIndex(chestId);
                chapterIcons[icon].paint(g, panelX + horiz[col],
                        gridY + centerOffset + row * cellW +
                                (chapterIcons[r / 2].getHeight() - chapterIcons[r / 2].getOffsetY()) / 2);

                // lock logic
                if (chestId > GameBoard.unlockedChest) {
                    // The lock is painted over the chest, 12 px left of the cell origin.
                    lockOverlay.paint(g, panelX + horiz[col] - 12,
                            gridY + centerOffset + row * cellW);
                } else {
                    int rating = GameBoard.getRating(chestId,
                            GameBoard.chestResults[chestId]);

                    // A rating of 0 draws no icon; a rating of n uses ratingIcons[n - 1].
                    if (rating > 0) {
                        ratingIcons[rating - 1].paint(g,
                                panelX + horiz[col] + ratingX,
                                gridY + centerOffset + row * cellW + ratingY);
                    }
                }
            }

            row++;
        }

        // ---- CURSOR ----
        int mapCol = horiz[column];
        // Screen slot of the cursor row, in range because the scroll step above already ran.
        int mapRow = (cursorRow - scrollRow);

        cursorX = panelX + mapCol;
        cursorY = gridY + centerOffset + mapRow * cellW;

        // Painted after the grid so the highlight lies on top of the cells.
        selBg.paint(g, cursorX, cursorY);

        // Arrows appear only toward moves onKey allows, each offset by half a box from the cursor.
        if (column > 0)
            arrows[0].paint(g, cursorX - (boxW >> 1), cursorY);
        if (column < cols - 1)
            arrows[1].paint(g, cursorX + (boxW >> 1), cursorY);
        if (cursorRow > 0)
            arrows[2].paint(g, cursorX, cursorY - (boxH >> 1));
        if (cursorRow < rows - 1)
            arrows[3].paint(g, cursorX, cursorY + (boxH >> 1));
    }

    private static Sprite loadSprite(int resId, boolean keepList) {
        // ImageLoader.load takes the id in a one-element array; the new sprite is appended to
        // loadedSprites, which is created on first use.
        int[] resWrap = new int[]{resId};
        Sprite s = new Sprite(ImageLoader.load(resWrap, true), true);
        if (loadedSprites == null) loadedSprites = new Vector();
        loadedSprites.addElement(s);
        return s;
    }

}
