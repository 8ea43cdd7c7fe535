/*
 * Lays out, animates, paints and takes key input for one scrollable menu drawn with a J2ME
 * Graphics context. A caller runs init, which sizes the per-item arrays and applies a style
 * through setPage, then fills slots with setTitle and setItem or its variants, then calls
 * setBounds. setBounds runs layout, which calls layoutTitle and layoutItems to build itemBounds
 * and the body rectangle and then picks the starting focus. On every frame, update advances
 * timers, scrolling, slides and queued focus requests and hands back any action that handleKey
 * stored, and paint draws the background, title, visible items and scroll arrows from the stored
 * geometry. Sprites, fonts, the shared display object and the page-turning state live in static
 * fields that every instance shares. Orientation 0 is a list of single-line rows with a focus bar;
 * orientation 1 is wrapped text that scrolls in whole text lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
	public static String[] labels;

	// space kept free above the body for the up arrow
	static int topMargin;

	// space kept free below the body for the down arrow
	static int bottomMargin;

	/**
	 * Drawn centred at arrowX/arrowY while content lies above the body; animation 1 plays once
	 * after a focus step, and update returns it to looping animation 0 when it finishes.
	 */
	static Sprite upArrow;

	/**
	 * Drawn centred at arrowX/downArrowY while content lies below the body; in orientation 1,
	 * update shows animation 2 while scrolling down and animation 0 otherwise.
	 */
	static Sprite downArrow;

	/**
	 * 0 means no scrolling, 1 moves scrollOffset down the content and 2 moves it back up; only
	 * orientation 1 key presses set it.
	 */
	private int scrollMode;

	/**
	 * Pixels of content scrolled above the body top; update keeps it within
	 * 0..contentHeight-bodyHeight, and focusItem sets it to a whole number of rows.
	 */
	public int scrollOffset;

	/**
	 * Ticks not yet turned into scroll pixels, carried between updates so that slow frame rates
	 * still scroll at a steady speed.
	 */
	private int scrollRemainder;

	/**
	 * Bottom edge of the content, computed by layoutItems from the last item's y plus its height.
	 */
	private int contentHeight;

	/**
	 * Arrow centre positions relative to the paint origin; layoutItems sets them only in the pass
	 * that reserves arrow margins.
	 */
	private int arrowX;

	private int arrowY;

	private int downArrowY;

	/**
	 * Handshake between press, update and release: 0 after a press, 1 once update has scrolled, 2
	 * if the release came first, in which case update scrolls one step and then stops, so a short
	 * tap still moves the text.
	 */
	private int scrollState;

	/**
	 * Scratch state for updateBounce; update copies the title's or the focused item's timer,
	 * offset and direction in, calls it and copies the results back.
	 */
	private int bounceOffset;

	private int bounceDir;

	private int bounceTimer;

	/**
	 * Shared default fonts for title, focused text and normal text; init hands them to setFonts.
	 */
	static Font2 titleFont;

	static Font2 itemFont;

	static Font2 selectedFont;

	/**
	 * Font for the title, the hint row, the page-29 description and the resume label; headerHeight
	 * caches its height.
	 */
	private Font2 textFont;

	private int headerHeight;

	/**
	 * Font used to wrap and draw orientation 1 text; focusHeight + 3 is the text line pitch in
	 * that orientation.
	 */
	private Font2 focusFont;

	private int focusHeight;

	/**
	 * Font used for orientation 0 row labels and option texts; normalHeight caches its height.
	 */
	private Font2 normalFont;

	private int normalHeight;

	/**
	 * Input to wrapLines, set just before each call; wrapLines resets it to null when it finishes.
	 */
	private static Font2 wrapFont;

	/**
	 * Last style id passed to setPage.
	 */
	int style;

	private boolean hasBackground;

	/**
	 * When set, layout shrinks the area by 4 pixels and paint shifts it by 2, leaving room for the
	 * frame drawn around the list.
	 */
	private boolean framed;

	/**
	 * When set, the title spans the full screen width from x 0, and getPreferredWidth ignores the
	 * title width.
	 */
	private boolean wideLayout;

	/**
	 * When set with a title, paint moves the body below the title and, in orientation 1, fills a
	 * gradient bar behind it.
	 */
	private boolean inlineTitle;

	private int bgColor;

	private int fgColor;

	private int focusColor;

	private int focusShadow;

	/**
	 * Lets layoutItems reserve arrow margins even when content fits, provided at least three rows
	 * or lines still fit.
	 */
	private boolean shrinkable;

	/**
	 * Left and right inset of the body; setPage picks 5 for framed styles and 4 otherwise.
	 */
	private int inset;

	/**
	 * Vertical padding above the items when there is no title, and below the body.
	 */
	private int rowPadding;

	private int screenWidth;

	private int screenHeight;

	/**
	 * Soft-key bar height, taken off the screen height when layoutItems limits the body.
	 */
	private int statusBarHeight;

	/**
	 * 0 for the focus-bar row list, 1 for wrapped scrolling text; paint switches it briefly on
	 * page 29.
	 */
	public int orientation;

	int originX;

	private int originY;

	private int width;

	int height;

	private int itemCount;

	/**
	 * Set by handleKey when an action is produced; update returns actionResult once and clears the
	 * flag, so each action is delivered once.
	 */
	private boolean actionPending;

	/**
	 * Reused pair: [0] is 1 for an item selection or 0 for a soft-key action, and [1] is the
	 * item's action code or the key code.
	 */
	private final int[] actionResult = new int[2];

	/**
	 * Two soft-key codes, -1 for none; in orientation 0, softKeys[0] selects the focused item and
	 * softKeys[1] produces action 0.
	 */
	final int[] softKeys = new int[2];

	private boolean hasTitle;

	/**
	 * Bit 1 centres the title text horizontally unless the header image is used.
	 */
	private int titleFlags;

	/**
	 * Horizontal scroll state for a title too wide for its column, advanced by updateBounce.
	 */
	private int titleOffset;

	private int titleDir;

	private int titleTimer;

	private String titleText;

	private String[] titleLines;

	private Image titleIcon;

	private Sprite titleSprite;

	/**
	 * X shift applied to the title so that a centred title sits in the middle of its area.
	 */
	private int titleShift;

	/**
	 * When set, the title area shows DCChest.background instead of text and icon.
	 */
	private boolean useHeader;

	private int titleHeight;

	private int titleTextWidth;

	private int titleIconWidth;

	private int leftInset;

	/**
	 * Top of the item body relative to the list top, below the title and any arrow margin.
	 */
	private int bodyY;

	private int bodyWidth;

	private int bodyHeight;

	/**
	 * Bit 1 centres items and wrapped lines horizontally; bit 2 centres content vertically when it
	 * is shorter than the body.
	 */
	private int flags;

	/**
	 * Slot kind per item: -1 empty, 4 value gauge, 5 option cycler; isFocusable accepts 0, 3, 4, 5
	 * and 7.
	 */
	private int[] itemStates;

	/**
	 * Four ints per item at index i << 2: x offset, y within the content, width and height.
	 */
	private int[] itemBounds;

	/**
	 * Orientation 1 only: how many text lines of an item sit beside its icon and are indented by
	 * the icon width.
	 */
	private int[] itemLineCounts;

	/**
	 * Text column width per item, including 6 pixels of padding.
	 */
	private int[] itemWidths;

	private int[] itemIconWidths;

	/**
	 * Per-item image arrays indexed by paintItemImage's state: 0 normal, 1 focused, 2 disabled, 3
	 * value at zero.
	 */
	private Image[][] itemImages;

	Sprite[] itemSprites;

	/**
	 * Raw label text; a non-preference layout moves it into itemLines and sets it to null.
	 */
	private String[] itemLabels;

	private String[][] itemLines;

	/**
	 * Index of the focused item, or -1 when none is focusable.
	 */
	int focusIndex;

	/**
	 * 1 marks an item disabled: its text is greyed and it cannot be selected or changed.
	 */
	private int[] itemDisabled;

	/**
	 * Code returned in actionResult[1] when the item is selected.
	 */
	private int[] itemActions;

	/**
	 * Whole rows that fit in the body in orientation 0; focusItem uses it to centre the focused
	 * row.
	 */
	private int visibleCount;

	private int rowHeight;

	/**
	 * Horizontal scroll state for the focused item's label when it is wider than its column.
	 */
	private int itemOffset;

	private int itemDir;

	private int itemTimer;

	/**
	 * Per item, the width of the option text column and of the option image or gauge column on the
	 * right of the row.
	 */
	private int[] itemLabelWidths;

	private int[] itemImageWidths;

	/**
	 * Current value per item and the number of values; values range over 0..itemCounts-1.
	 */
	int[] itemValues;

	int[] itemCounts;

	private String[][] itemOptions;

	private Image[][] itemOptionImages;

	Sprite[] itemOptionSprites;

	/**
	 * Optional blink pattern per item: alternating visible and hidden durations in ticks.
	 */
	private int[][] itemFrames;

	/**
	 * Running tick count, masked to 28 bits in update so that it stays non-negative for the blink
	 * modulo.
	 */
	private int tick;

	/**
	 * Page 29 pictures: one per page index 0..29, and index 30 stands in for any page not yet
	 * unlocked.
	 */
	public static Sprite[] frameSprites;
	public static Sprite fullMark;
	public static Sprite openMark;
	public static Sprite earnedMark;
	public static Sprite unearnedMark;
	/**
	 * Eight frame pieces used by drawFrame: 6, 7, 1 and 2 are the top-left, top-right, bottom-left
	 * and bottom-right corners, 5 and 0 the top and bottom edges, 3 and 4 the left and right
	 * edges.
	 */
	public static Sprite[] borderSprites;
	/**
	 * Shared sprite advanced on each update when present.
	 */
	public static Sprite animator;
	/**
	 * Arrow blink counters for page 29: 0 is steady, a page turn sets 8, update counts to 16 and
	 * back to 0, and the arrow is hidden while bit 8 is set.
	 */
	public static int prevBlink;
	public static int nextBlink;
	/**
	 * Indexed by display.chapter; its width shifts the hint row on pages 16 to 25.
	 */
	public static Sprite[] chapterIcons;
	public static Sprite prevArrow;
	public static Sprite nextArrow;
	public static Sprite lockMark;
	public static Sprite[] sprites;

	/**
	 * When set, a focus change in orientation 1 rewinds scrollOffset to the top.
	 */
	public static boolean rewindOnFocus;
	/**
	 * One-shot request that update consumes on page 15 by focusing the latest chapter with
	 * progress.
	 */
	public static boolean focusLatestChapter;
	/**
	 * Chapter whose progress value update turns into a focus request; -1 means no request.
	 */
	public static int pendingChapter;
	/**
	 * Page shown on page 29, kept in 0..29 by handleKey's wrapping.
	 */
	public static int currentPage;
	private static String resumeText;
	public static int slideX; //left when negative, right when positive
	/**
	 * Duration handed to GameBoard.easeStep for the page slide; slideElapsed counts ticks since
	 * the slide began.
	 */
	public static int slideDuration;
	private static int slideElapsed;
	public static boolean sliding;
	/**
	 * Space below the page-29 body, set by updateDescription to the down arrow's height plus 5.
	 */
	private static int footerHeight;
	public static int lockedOffset; // the gallery page's item offset: 0 while unlocked, 30 while locked
	/**
	 * Description text per page, shown under the page-29 pictures.
	 */
	public static String[] pageTitles;
	private String currentDescription;
	private int descAvail; //available description text width
	private int descWidth; //required description text width
	private int descScroll; //current description text scroll
	private int descScrollDir;
	/**
	 * Pause countdown at the ends of the description and hint scrolls; shared by both, and reset
	 * on each page or hint change.
	 */
	private int scrollDelay;
	private int hintScroll; //hint text scroll
	private int hintScrollDir;
	private int hintAvail;
	private int hintWidth;
	/**
	 * Page identifier that selects page-specific layout, painting and key rules throughout the
	 * class.
	 */
	public int pageId;
	public static boolean compactLayout;

	static GameBoard display;

	/**
	 * When false, keys are ignored on pages 15, 16 to 25 and 33; handleKey clears it after each
	 * item selection.
	 */
	public boolean interactive;

	/**
	 * Widest cell seen on page 33 across layouts; the rating sprite is painted at this x in each
	 * row.
	 */
	private static int maxCellWidth; //maximum cell width
	/**
	 * Cached "n/30" label for page 29, rebuilt on each page turn.
	 */
	String pageLabel;
	/**
	 * Text for the hint row on pages 16 to 25; only the first entry is drawn.
	 */
	private String[] hintLines;

	public MenuList()
	{

	}

	private static boolean isCompactLayout()
	{
		if (compactLayout)
		{
			return true;
		}

		return false;
	}

	/**
	 * Loads the eight frame pieces once; the order of the ids must match the indexes drawFrame
	 * reads.
	 */
	public static void initBorderSprites()
	{
		if (borderSprites == null)
		{
			borderSprites = new Sprite[8];

			int[] array = new int[] {327861, 327862, 327858, 327863, 327860, 327864, 327859, 327857};

			for (int i = 0; i < array.length; i++)
			{
				borderSprites[i] = new Sprite(ImageLoader.load(array[i], true), true);
				borderSprites[i].setAnimation(0, 0, false);
			}
		}
	}

	/**
	 * Measures hint number hint against the space from the hint's x to 10 pixels short of the
	 * screen edge, the same x that paint uses; it reads itemBounds, so layout must already have
	 * run. Text that is too wide starts scrolling left, otherwise hintScroll is half the free
	 * space, centring the text: 60 pixels of text in 100 pixels gives an offset of 20.
	 */
	public final void setHint(int hint, boolean inactive)
	{
		scrollDelay = 1000;
		slideElapsed = 0;
		slideDuration = 1000;

		int[] array = {84, 86, 88, 90, 92, 94, 96, 98, 100, 102};
		String s = "" + Device.getText(array[hint]);

		Device.getWidth();

		int i = 0;

		if (chapterIcons != null)
		{
			i = chapterIcons[display.chapter].getWidth();
		}

		int j = leftInset + itemBounds[0] + i + 1;
		int k = Device.getWidth() - 10;

		hintWidth = textFont.stringWidth(s);
		hintAvail = k - j;
		hintScroll = 0;
		hintScrollDir = 0;

		if (hintWidth > hintAvail)
		{
			hintScrollDir = -1;
			return;
		}

		for (int x = 0; x < (hintAvail - hintWidth) / 2; x++)
		{
			hintScroll++;
		}
	}

	/**
	 * Loads the current page's description and measures it against the width between the page
	 * arrows less 10 pixels on each side; a 240-pixel screen with 20-pixel arrows leaves 240 - 40
	 * - 20 = 180. It also sets lockedOffset from the unlock flag and footerHeight, so nextArrow,
	 * downArrow and display must be loaded first.
	 */
	public final void updateDescription()
	{
		scrollDelay = 1000;
		slideElapsed = 0;
		slideDuration = 1000;
		currentDescription = pageTitles[currentPage];
		descWidth = textFont.stringWidth(currentDescription);
		descAvail = Device.getWidth() - 2 * nextArrow.getWidth() - 10 * 2;
		descScroll = 0;
		descScrollDir = 0;

		// Too wide starts a leftward scroll; otherwise the offset centres the text, as in setHint.
		if (descWidth > descAvail)
		{
			descScrollDir = -1;
		}
		else
		{
			for (int i = 0; i < (descAvail - descWidth) / 2; i++)
			{
				descScroll++;
			}
		}

		if (display.pagesUnlocked[currentPage])
		{
			lockedOffset = 0;
		}
		else
		{
			lockedOffset = 30;
		}

		footerHeight = downArrow.getHeight() + 5;
	}

	/**
	 * Must run before any setItem call, because it reallocates every per-item array to itemCount
	 * and marks every slot empty (-1). It also clears focus and scrolling and applies the default
	 * fonts and style 3 through setPage(0, 3).
	 */
	public final void init(int orientation, int itemCount, int flags)
	{
		this.orientation = orientation;

		focusIndex = -1;
		scrollOffset = 0;
		scrollMode = 0;
		this.flags = flags;
		scrollRemainder = 0;

		rewindOnFocus = true;

		resumeText = Device.getText(237);

		titleFlags = flags;

		this.itemStates = new int[itemCount];

		for (int i = 0; i < itemCount; i++)
		{
			this.itemStates[i] = -1;
		}

		itemLabels = new String[itemCount];
		itemLines = new String[itemCount][];
		itemActions = new int[itemCount];
		itemDisabled = new int[itemCount];
		itemImages = new Image[itemCount][];
		itemSprites = new Sprite[itemCount];
		this.itemCount = itemCount;
		titleDir = 1;
		hasTitle = false;
		itemDir = 1;
		softKeys[0] = -1;
		softKeys[1] = -1;

		setFonts(titleFont, itemFont, selectedFont);
		setPage(0, 3);

		screenWidth = Device.getWidth();
		screenHeight = Device.getHeight();
		statusBarHeight = Device.getSoftKeyHeight();
	}

	/**
	 * Records the page and applies style id: each of ids 1 to 5 sets colours and layout flags, and
	 * any other id leaves the previous values in place. Page 29 also refreshes the description, so
	 * the shared arrow sprites and display must be ready before that call.
	 */
	public final void setPage(int page, int id)
	{
		pageId = page;

		if (page == 29)
		{
			updateDescription();
		}

		switch (id)
		{
			case 1:
			{
				hasBackground = true;
				bgColor = 16777215;
				fgColor = 16777215;
				wideLayout = false;
				inlineTitle = false;
				framed = false;
				shrinkable = true;

				break;
			}

			case 2:
			{
				hasBackground = true;
				bgColor = 16773276;
				fgColor = 16776957;
				wideLayout = false;
				inlineTitle = true;
				focusColor = 12774400;
				focusShadow = 8305408;
				framed = true;
				shrinkable = true;

				break;
			}

			case 3:
			{
				hasBackground = true;
				bgColor = 16773276;
				fgColor = 16776957;
				wideLayout = false;
				inlineTitle = true;
				focusColor = 12774400;
				focusShadow = 8305408;
				framed = false;
				shrinkable = true;

				break;
			}

			case 4:
			{
				hasBackground = true;
				bgColor = 16773276;
				fgColor = 16776957;
				wideLayout = true;
				inlineTitle = true;
				focusColor = 12774400;
				focusShadow = 8305408;
				framed = true;
				shrinkable = false;

				break;
			}

			case 5:
			{
				hasBackground = true;
				bgColor = 16773276;
				fgColor = 16776957;
				wideLayout = false;
				inlineTitle = true;
				framed = true;
				shrinkable = false;

				break;
			}
		}

		// The inset and padding depend on framed, so they follow the switch and take its value, or
		// the earlier one for an unknown id.
		if (framed)
		{
			inset = 5;
			rowPadding = 1;
		}
		else
		{
			inset = 4;
			rowPadding = 6;
		}

		style = id;
	}

	/**
	 * A title exists when it has text or an icon; clearing titleLines makes the next layoutTitle
	 * rebuild the lines from titleText.
	 */
	public final void setTitle(String titleText, Image titleIcon, int titleFlags)
	{
		hasTitle = (titleText != null) || (titleIcon != null);

		this.titleText = titleText;
		this.titleIcon = titleIcon;
		this.titleFlags = titleFlags;
		titleLines = null;
	}

	/**
	 * setTitle is called with no image first, so hasTitle is then widened to cover the sprite as
	 * well.
	 */
	public final void setTitleSprite(String titleText, Sprite titleSprite, int titleFlags)
	{
		setTitle(titleText, (Image)null, titleFlags);
		hasTitle |= titleSprite != null;
		this.titleSprite = titleSprite;
	}

	/**
	 * An occupied slot is cleared first, so that focus moves off it and the option and sprite data
	 * from its old content are dropped.
	 */
	public final void setItem(int itemIndex, int itemState, String itemLabel, Image[] itemImages, int pageAction)
	{
		if (this.itemStates[itemIndex] != -1)
		{
			clearItem(itemIndex);
		}

		this.itemStates[itemIndex] = itemState;
		this.itemActions[itemIndex] = pageAction;
		this.itemImages[itemIndex] = itemImages;
		this.itemLabels[itemIndex] = itemLabel;
	}

	/**
	 * Makes an option cycler (kind 5) whose value starts at 0; the value, count, option and sprite
	 * arrays are created lazily at full itemCount on first use.
	 */
	public final void setOptionItem(int itemIndex, String command, Image[] itemImages, String[] songDirectories, Image[] datumImages, int pageAction)
	{
		setItem(itemIndex, 5, command, itemImages, pageAction);

		if (itemValues == null)
		{
			itemValues = new int[itemCount];
			itemCounts = new int[itemCount];
		}

		itemValues[itemIndex] = 0;
		// The option count is the larger of the label and image counts, so a value can point past
		// the shorter array; painting checks the length of each.
		this.itemCounts[itemIndex] = (songDirectories != null ? songDirectories.length : 0);

		if (itemOptions == null)
		{
			itemOptions = new String[itemCount][];
		}

		this.itemOptions[itemIndex] = songDirectories;
		this.itemCounts[itemIndex] = Math.max(this.itemCounts[itemIndex], datumImages != null ? datumImages.length : 0);

		if (itemOptionImages == null)
		{
			itemOptionImages = new Image[itemCount][];
		}

		this.itemOptionImages[itemIndex] = datumImages;

		if (itemOptionSprites == null)
		{
			itemOptionSprites = new Sprite[itemCount];
		}
	}

	/**
	 * Makes a gauge (kind 4) whose values run from 0 to maxValue: a maxValue of 4 gives 5 values
	 * and a gauge of 4 bars.
	 */
	public final void setValueItem(int itemIndex, String itemLabel, Image[] itemImages, int value, int maxValue, int pageAction)
	{
		setItem(itemIndex, 4, itemLabel, itemImages, pageAction);

		if (itemValues == null)
		{
			itemValues = new int[itemCount];
			itemCounts = new int[itemCount];
		}

		itemValues[itemIndex] = value;
		this.itemCounts[itemIndex] = maxValue + 1;
	}

	/**
	 * When the cleared item holds focus, focus moves to the next focusable item, or to the
	 * previous one if the forward search wrapped past the end. With items 0..4 and focus on 4, the
	 * forward search wraps to 0, which is lower, so focus goes to 3.
	 */
	public final void clearItem(int itemIndex)
	{
		if (this.itemStates[itemIndex] != -1)
		{
			if (focusIndex == itemIndex)
			{
				focusIndex = nextFocusable(itemIndex);

				if (focusIndex < itemIndex)
				{
					focusIndex = prevFocusable(itemIndex);
				}

				// Both searches wrap back to this slot when it is the only focusable one.
				if (focusIndex == itemIndex)
				{
					focusIndex = -1;
				}
			}
		}

		if (this.itemImages != null)
		{
			this.itemImages[itemIndex] = null;
		}

		if (this.itemOptionImages != null)
		{
			this.itemOptionImages[itemIndex] = null;
		}

		if (this.itemSprites != null)
		{
			this.itemSprites[itemIndex] = null;
		}

		if (this.itemOptionSprites != null)
		{
			this.itemOptionSprites[itemIndex] = null;
		}

		this.itemLabels[itemIndex] = null;
		this.itemLines[itemIndex] = null;
		this.itemStates[itemIndex] = -1;

		if (this.itemOptions != null)
		{
			this.itemOptions[itemIndex] = null;
		}
	}

	/**
	 * A null argument keeps the current font and its cached height.
	 */
	public final void setFonts(Font2 titleFont, Font2 focusFont, Font2 normalFont)
	{
		if (titleFont != null)
		{
			textFont = titleFont;
			headerHeight = titleFont.getHeight();
		}

		if (focusFont != null)
		{
			this.focusFont = focusFont;
			focusHeight = focusFont.getHeight();
		}

		if (normalFont != null)
		{
			this.normalFont = normalFont;
			normalHeight = normalFont.getHeight();
		}

		if (focusFont != null)
		{
			focusFont.getHeight();
		}
	}

	/**
	 * Runs a preference layout with unbounded height, so labels are measured but not consumed. The
	 * result is the widest item plus the space outside the body: width 200 with bodyWidth 192 and
	 * a widest item of 120 gives 200 - 72 = 128, plus the 4 pixels the frame takes.
	 */
	public final int getPreferredWidth(int availWidth)
	{
		layout(availWidth, Integer.MAX_VALUE, true);

		int title = 0;

		if (!wideLayout)
		{
			title = Math.max(0, titleTextWidth + titleIconWidth);
		}

		int items = 0;

		for (int i = 0; i < itemCount; i++)
		{
			items = Math.max(items, itemBounds[(i << 2) + 2]);
		}

		int result = Math.max(title, width - (bodyWidth - items));

		if (framed)
		{
			result += 4;
		}

		return result;
	}

	/**
	 * Runs a preference layout, trims the visible part of the body to whole rows or text lines and
	 * adds back the space outside the body. With rowHeight 30, a 100-pixel body and 200 pixels of
	 * content, the body trims to 90, so a list height of 120 returns 110, plus 4 when framed.
	 */
	public final int getPreferredHeight(int availWidth, int availHeight)
	{
		layout(availWidth, availHeight, true);

		int height = Math.min(bodyHeight, contentHeight);

		if (orientation == 1)
		{
			height = (height / (focusHeight + 3)) * (focusHeight + 3);
		}
		else if (orientation == 0)
		{
			height = (height / rowHeight) * rowHeight;
		}

		height = this.height - (bodyHeight - height);

		if (framed)
		{
			height += 4;
		}

		return height;
	}

	/**
	 * Shrinks the area for the frame, picks the body width, lays out the title and then the items,
	 * and, unless preferLayout is set, chooses the starting focus and scroll. Preference layouts
	 * keep labels so that they can be measured again.
	 */
	final void layout(int width, int height, boolean preferLayout)
	{
		if (framed)
		{
			width -= 4;
			height -= 4;
		}

		this.width = width;
		this.height = height;

		leftInset = inset;

		// Page 15 and pages 16 to 25 keep room right of the body for marks; paintItem draws six
		// pips starting one mark width past bodyWidth, so seven mark widths reach their right
		// edge.
		if (pageId == 15)
		{
			bodyWidth = display.width - 3 * fullMark.getWidth();
		}
		else if ((pageId == 16) || (pageId == 25) || (pageId == 24) || (pageId == 23) || (pageId == 22) || (pageId == 21) || (pageId == 20) || (pageId == 19) || (pageId == 18) || (pageId == 17))
		{
			if (earnedMark.getWidth() == unearnedMark.getWidth())
			{
				bodyWidth = display.width - 7 * earnedMark.getWidth();
			}
			else
			{
				bodyWidth = display.width - 6 * earnedMark.getWidth();
			}
		}
		else
		{
			bodyWidth = width - (inset << 1);
		}

		// The header image is used only on page 0, when a background image exists, the last chest
		// command was not 4 and no resume index is set.
		useHeader = ((ChestLogic.lastCommandId != 4) && (pageId == 0) && (DCChest.background != null));

		if (useHeader)
		{
			useHeader = display.resumeIndex == -1;
		}

		layoutTitle(preferLayout);
		layoutItems(preferLayout);

		if (this.orientation == 0)
		{
			if (useHeader)
			{
				// fewer than two rows fit below the header image: drop it
				if ((this.bodyHeight / this.rowHeight) < 2)
				{
					useHeader = false;
					layoutTitle(preferLayout);
					layoutItems(preferLayout);
				}
			}
		}

		// A preference layout stops here and leaves focus and scroll untouched.
		if (preferLayout)
		{
			return;
		}

		if (orientation == 0)
		{
			visibleCount = (bodyHeight / rowHeight);
		}

		// A list with no focus starts the search at item 0.
		if (focusIndex == -1)
		{
			focusIndex = 0;
		}

		// Going forward and then back lands on focusIndex itself when it is focusable, else the
		// forward step keeps the next focusable item. When nothing is focusable, focus stays -1.
		int first = focusIndex;
		focusIndex = nextFocusable(focusIndex);

		if (focusIndex != -1)
		{
			int prev = prevFocusable(focusIndex);

			if (prev == first)
			{
				focusIndex = prev;
			}
		}

		scrollOffset = 0;

		if (focusIndex != -1)
		{
			// Re-focusing after scrollOffset is reset scrolls the list so that the focused row is
			// visible.
			focusItem(focusIndex);
		}
	}

	/**
	 * Lays out at the given size first and only then stores the origin that paintAtOrigin uses.
	 */
	public final void setBounds(int x, int y, int width, int height)
	{
		int i = height;
		int j = width;

		layout(j, i, false);

		originX = x;
		originY = y;
	}

	/**
	 * Re-installs the soft keys and stops scrolling, the title scroll and the blink clock, and
	 * restarts both arrows on looping animation 0.
	 */
	public final void reset()
	{
		onFocusChanged();
		scrollMode = 0;
		titleTimer = 0;
		tick = 0;
		upArrow.setAnimation(0, -1, true);
		downArrow.setAnimation(0, -1, true);
	}

	/**
	 * Advances every timer by ticks, applies focus requests queued by other code, scrolls,
	 * animates the sprites and returns actionResult once if an action is pending, otherwise null.
	 */
	public final int[] update(int ticks)
	{
		tick += ticks;
		tick &= 268435455;

		if (sliding)
		{
			if (slideElapsed == 0)
			{
				// Items are laid out again at the start of a slide because the page turn changed
				// which item sets contentHeight on page 29.
				layoutItems(false);
			}

			// GameBoard.easeStep returns the part of slideX to remove this step, so the slide shrinks
			// toward 0 and stops sliding once it gets there.
			slideX -= GameBoard.easeStep(slideElapsed, slideDuration, slideX);
			slideElapsed += ticks;

			if (slideX == 0)
			{
				sliding = false;
			}
		}

		if (pageId == 15)
		{
			if (display.setFocusPending)
			{
				focusItem(display.chapter);
				display.setFocusPending = false;
			}
		}

		if (display.stepFocusPending)
		{
			if ((pageId == 16) || (pageId == 25) || (pageId == 24) || (pageId == 23) || (pageId == 22) || (pageId == 21) || (pageId == 20) || (pageId == 19) || (pageId == 18) || (pageId == 17))
			{
				// Focuses the step display.level modulo 6 within the six steps of a chapter.
				focusItem(display.level % 6);
				display.stepFocusPending = false;
			}
		}

		if ((focusLatestChapter) && (pageId == 15))
		{
			// Searches backward for the latest chapter with progress above -1; if that is the last
			// chapter and its progress is 5, focus goes back to item 0 instead.
			for (int i = display.chapterProgress.length - 1; i >= 0; i--)
			{
				if (display.chapterProgress[i] > -1)
				{
					if ((i == display.chapterProgress.length - 1) && (display.chapterProgress[i] == 5))
					{
						i = 0;
					}

					focusItem(i);
					break;
				}
			}

			focusLatestChapter = false;
		}

		if (pendingChapter != -1)
		{
			// When the last chapter and the pending one both have progress 5, focus goes to item
			// 0; otherwise the pending chapter's progress value becomes the focused index.
			if ((display.chapterProgress[display.chapterProgress.length - 1] == 5) && (display.chapterProgress[pendingChapter] == 5))
			{
				focusItem(0);
			}
			else
			{
				focusItem(display.chapterProgress[pendingChapter]);
			}

			pendingChapter = -1;
		}

		if (animator != null)
		{
			animator.update(ticks);
		}

		if (pageId == 29)
		{
			if (prevBlink >= 8)
			{
				if (++prevBlink == 16)
				{
					prevBlink = 0;
				}
			}

			if (nextBlink >= 8)
			{
				if (++nextBlink >= 16)
				{
					nextBlink = 0;
				}
			}

			// description scrolling, pausing at the beginning and end
			if (descScrollDir != 0)
			{
				if (scrollDelay > 0 && (Math.abs(descScroll) == 0 || Math.abs(descScroll) >= descWidth - descAvail))
				{
					scrollDelay -= ticks;
				}
				else
				{
					scrollDelay = 500;
					descScroll += 2 * descScrollDir;

					if ((Math.abs(descScroll) == 0 || Math.abs(descScroll) >= descWidth - descAvail))
					{
						descScrollDir = -descScrollDir;
					}
				}
			}
		}

		if ((pageId == 16) || (pageId == 25) || (pageId == 24) || (pageId == 23) || (pageId == 22) || (pageId == 21) || (pageId == 20) || (pageId == 19) || (pageId == 18) || (pageId == 17))
		{
			// hint scrolling
			if (hintScrollDir != 0)
			{
				if (scrollDelay > 0 && (Math.abs(hintScroll) == 0 || Math.abs(hintScroll) >= hintWidth - hintAvail))
				{
					scrollDelay -= ticks;
				}
				else
				{
					scrollDelay = 1000;
					hintScroll += hintScrollDir;

					if (Math.abs(hintScroll) == 0 || Math.abs(hintScroll) >= hintWidth - hintAvail)
					{
						hintScrollDir = -hintScrollDir;
					}
				}
			}
		}

		int scrollActive = scrollMode;

		// Scroll speed is one text line per 300 ticks. With a line pitch of 15 and 50 ticks,
		// amount = 50 * 15 / 300 = 2 pixels, and the remainder drops by 2 * 300 / 15 = 40,
		// carrying 10 ticks.
		if ((scrollMode != 0) && (contentHeight > bodyHeight))
		{
			scrollRemainder += ticks;

			int amount = scrollRemainder * (focusHeight + 3) / 300;

			scrollRemainder -= amount * 300 / (focusHeight + 3);

			if (scrollMode == 2)
			{
				scrollOffset -= amount;
			}
			else if (scrollMode == 1)
			{
				scrollOffset += amount;
			}

			// A release that came before this step stops scrolling now; otherwise the step is
			// recorded so that the release can stop it.
			if (scrollState == 2)
			{
				scrollMode = 0;
			}
			else
			{
				scrollState = 1;
			}

			scrollOffset = Math.max(scrollOffset, 0);
			scrollOffset = Math.min(scrollOffset, contentHeight - bodyHeight);
		}

		if (hasTitle)
		{
			int j = ticks;
			MenuList list = this;

			if (list.titleSprite != null)
			{
				list.titleSprite.update(j);
			}

			String[] lines = null;

			if (list.titleLines != null)
			{
				lines = list.titleLines;
			}

			// The title has its own bounce fields, copied through the shared scratch fields
			// because updateBounce works only on those.
			if (lines != null)
			{
				list.bounceTimer = list.titleTimer;
				list.bounceOffset = list.titleOffset;
				list.bounceDir = list.titleDir;

				list.updateBounce(j, list.textFont.stringWidth(lines[0]), list.titleTextWidth - 6);

				list.titleOffset = list.bounceOffset;
				list.titleDir = list.bounceDir;
				list.titleTimer = list.bounceTimer;
			}
		}

		for (int k = 0; k < itemCount; k++)
		{
			int j = ticks;
			int i = k;
			MenuList list = this;

			if ((list.itemSprites[i] != null) && (list.itemSprites[i] != null))
			{
				list.itemSprites[i].update(j);
			}

			if (list.itemOptionSprites != null)
			{
				if (list.itemOptionSprites[i] != null)
				{
					list.itemOptionSprites[i].update(j);
				}
			}

			// Only the focused item's label scrolls; the others keep their saved offsets.
			if (i == list.focusIndex)
			{
				if (list.itemLines[i] != null)
				{
					list.bounceTimer = list.itemTimer;

					String[] lines;

					if ((lines = list.itemLines[i]) != null)
					{
						list.bounceOffset = list.itemOffset;
						list.bounceDir = list.itemDir;

						list.updateBounce(j, list.normalFont.stringWidth(lines[0]), list.itemWidths[i] - 6);

						list.itemOffset = list.bounceOffset;
						list.itemDir = list.bounceDir;
					}

					list.itemTimer = list.bounceTimer;
				}
			}
		}

		// Arrow animations advance at most 90 ticks per update, so a long frame does not skip
		// their animation.
		int clipped = Math.min(ticks, 90);

		upArrow.update(clipped);
		downArrow.update(clipped);

		// Pages 26, 28 and 34 leave the arrow animations as they stand.
		if (pageId != 26 && pageId != 34 && pageId != 28)
		{
			if (this.orientation == 1)
			{
				int scrollActionTime = (scrollActive == 1 && contentHeight > bodyHeight) ? 2 : 0;

				if (scrollActionTime != downArrow.getAnimation())
				{
					downArrow.setAnimation(scrollActionTime, -1, true);
				}
			}
			else
			{
				if (upArrow.isFinished())
				{
					upArrow.setAnimation(0, -1, true);
				}

				if (downArrow.isFinished())
				{
					downArrow.setAnimation(0, -1, true);
				}
			}
		}

		if (actionPending)
		{
			actionPending = false;
			return actionResult;
		}

		return null;
	}

	/**
	 * Fills the whole display, ignoring any rectangle: one gradient over the top third, then a
	 * second from a third of the height down, running past the bottom, where the clip cuts it.
	 */
	public static void paintBackdrop(Graphics g)
	{
		fillVerticalGradient(g, 0, 0, display.width, display.height / 3, 94951, 4108030, 4);
		fillVerticalGradient(g, 0, display.height / 3, display.width, display.height, 102645, 22270, 4);
	}

	/**
	 * @param g the graphics context to be used for and limited to painting the item
	 * @param left the x-offset of the item region
	 * @param top the y-offset of the item region
	 */
	public final void paint(Graphics g, int left, int top)
	{
		// The 2-pixel shift matches the 4 pixels that layout took off the width and height for the
		// frame.
		if (this.framed)
		{
			left += 2;
			top += 2;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int titleX = 0;
		int titleY = 0;
		int titleWidth = 0;
		int titleHeight = 0;
		int x = left;
		int y = top;
		int width = this.width;
		int height = this.height;

		if (this.hasTitle)
		{
			if (this.wideLayout)
			{
				titleX = 0;
				titleY = 0;
				titleWidth = screenWidth;
			}
			else
			{
				titleX = left;
				titleY = top;
				titleWidth = this.width;
			}

			titleHeight = this.titleHeight;
		}

		// Compact layout stretches the body across the full device width from x 0.
		if (isCompactLayout())
		{
			x = 0;
			width = Device.getWidth();
		}

		if (this.hasTitle && this.inlineTitle)
		{
			y += titleHeight;
			height -= titleHeight;
		}

		// Page 29 paints its own scene: a strip of five page pictures around the current page
		// shifted by slideX, the blinking arrows, the "n/30" label and the scrolling description.
		if (pageId == 29)
		{
			int frameY = titleY + titleHeight + (bodyY - footerHeight - titleHeight - 6) / 2;
			g.setClip(0, 0, Device.getWidth(), Device.getHeight());
			orientation = 0;
			paintBackground(g, x, titleY, width, titleHeight);
			orientation = 1;
			paintBackground(g, x, y, width, height);

			if (hasTitle)
			{
				int shiftedX = titleX + titleShift;
				fillVerticalGradientFine(g, 0, titleY + titleHeight, display.width, bodyY - footerHeight - titleHeight - 6, focusColor, focusShadow);
				paintTitle(g, shiftedX, titleY, titleHeight);
			}

			drawFrame(g, -20, titleY + titleHeight, display.width + 40, bodyY - footerHeight - titleHeight - 6);

			// Adding 30 before the modulo keeps the index non-negative: current page 1 shows pages
			// 29 and 0 on its left.
			if (display.pagesUnlocked[(currentPage + 30 - 2) % 30])
			{
				frameSprites[(currentPage + 30 - 2) % 30].paint(g, -1 * (display.width / 2) + slideX, frameY);
			}
			else
			{
				frameSprites[30].paint(g, -1 * (display.width / 2) + slideX, frameY);
			}

			if (display.pagesUnlocked[(currentPage + 30 - 1) % 30])
			{
				frameSprites[(currentPage + 30 - 1) % 30].paint(g, 0 + slideX, frameY);
			}
			else
			{
				frameSprites[30].paint(g, 0 + slideX, frameY);
			}

			// The current page sits at half the display width; the neighbours are spaced half a
			// width apart, and locked pages show picture 30.
			if (display.pagesUnlocked[currentPage])
			{
				frameSprites[currentPage].paint(g, display.width / 2 + slideX, frameY);
			}
			else
			{
				frameSprites[30].paint(g, display.width / 2 + slideX, frameY);
			}

			if (display.pagesUnlocked[(currentPage + 1) % 30])
			{
				frameSprites[(currentPage + 1) % 30].paint(g, display.width + slideX, frameY);
			}
			else
			{
				frameSprites[30].paint(g, display.width + slideX, frameY);
			}

			if (display.pagesUnlocked[(currentPage + 2) % 30])
			{
				frameSprites[(currentPage + 2) % 30].paint(g, display.width + display.width / 2 + slideX, frameY);
			}
			else
			{
				frameSprites[30].paint(g, display.width + display.width / 2 + slideX, frameY);
			}

			if ((prevBlink & 8) == 0)
			{
				prevArrow.paint(g, prevArrow.getWidth() / 2 + 10, bodyY - footerHeight - titleHeight - 6);
			}

			if ((nextBlink & 8) == 0)
			{
				nextArrow.paint(g, Device.getWidth() - nextArrow.getWidth() / 2 - 10, bodyY - footerHeight - titleHeight - 6);
			}

			if (pageLabel == null)
			{
				pageLabel = ((currentPage + 1) + "/" + 30);
			}

			g.setClip(prevArrow.getWidth() + 10, 0, descAvail, Device.getHeight());
			int width2 = textFont.stringWidth(pageLabel);

			// Portrait and landscape place the label and description at different heights relative
			// to the footer.
			if (display.height > display.width)
			{
				textFont.drawString(g, pageLabel, Device.getWidth() / 2 - width2 / 2, bodyY - footerHeight - titleHeight - 3 - headerHeight - 2, 20);
			}
			else
			{
				textFont.drawString(g, pageLabel, Device.getWidth() / 2 - width2 / 2, bodyY - footerHeight / 2 - titleHeight - 3 - headerHeight - 2, 20);
			}

			if (display.height > display.width)
			{
				textFont.drawString(g, currentDescription, prevArrow.getWidth() + 10 + descScroll, bodyY - footerHeight - titleHeight - 6 - 2, 20);
			}
			else
			{
				textFont.drawString(g, currentDescription, prevArrow.getWidth() + 10 + descScroll, bodyY - footerHeight / 2 - titleHeight - 6 - 2, 20);
			}
		}

		if (this.pageId != 29)
		{
			if (hasBackground)
			{
				// Orientation 0 lists, other than page 40, paint the background from y 0 so that
				// it also covers the title area.
				if (orientation != 1 && pageId != 40)
				{
					g.setClip(x, 0, width, height + y);
					paintBackground(g, x, 0, width, height + y);
				}
				else
				{
					g.setClip(0, 0, Device.getWidth(), Device.getHeight());
					paintBackground(g, x, y, width, height);
				}
			}

			if (hasTitle)
			{
				if (inlineTitle)
				{
					if (orientation == 1)
					{
						g.setClip(0, 0, Device.getWidth(), Device.getHeight());
						int barX = titleX;
						int barWidth = titleWidth;

						if (isCompactLayout())
						{
							barX = x;
							barWidth = width;
						}

						fillVerticalGradient(g, barX, titleY, barWidth, titleHeight, focusColor, focusShadow, 2);
					}
				}
			}
		}

		if (framed)
		{
			// The frame is widened up over an inline title, so the frame encloses both title and
			// body.
			if (!wideLayout && inlineTitle)
			{
				y -= titleHeight;
				height += titleHeight;
			}

			// outer frame
			drawFrame(g, x - 4, y - 4, width + 8, height + 8);
		}

		int bodyTop = top;

		if (this.hasTitle)
		{
			int shiftedX = titleX + titleShift;

			g.setClip(shiftedX, titleY, titleWidth, this.titleHeight);
			paintTitle(g, shiftedX, titleY, this.titleHeight);

			bodyTop += this.titleHeight;
		}

		// paint menu content
		g.setClip(left, bodyTop, this.width, this.height - this.titleHeight);

		// Vertical centring applies with flag 2, or on page 0 of a 128-pixel-high device, and only
		// when the content is shorter than the body.
		if (((this.flags & 2) != 0) && (this.contentHeight < this.bodyHeight) ||
			((pageId == 0) && (Device.getHeight() == 128) && (this.contentHeight < this.bodyHeight)))
		{
			top += (this.bodyHeight - this.contentHeight) >> 1;
		}

		if (this.orientation == 0)
		{
			int arrowHeight = 0;
			int cursorWidth = 0;

			if (upArrow != null)
			{
				arrowHeight = upArrow.getHeight();
			}

			if (chapterIcons != null)
			{
				cursorWidth = chapterIcons[display.chapter].getWidth();
			}

			// Pages 16 to 25 draw the hint row just above the body, beside the chapter icon.
			if ((this.pageId == 16)
				|| (this.pageId == 25)
				|| (this.pageId == 24)
				|| (this.pageId == 23)
				|| (this.pageId == 22)
				|| (this.pageId == 21)
				|| (this.pageId == 20)
				|| (this.pageId == 19)
				|| (this.pageId == 18)
				|| (this.pageId == 17))
			{
				int hintX = left + leftInset + itemBounds[0] + cursorWidth + 1;
				int hintY = top + bodyY - itemBounds[3] - arrowHeight;
				hintY -= 6;

				paintLabel(g, -1, hintX, hintY, Device.getWidth() - hintX - 10, itemBounds[3]);

				if (chapterIcons != null)
				{
					chapterIcons[display.chapter].paint(g, left + leftInset + itemBounds[0] + chapterIcons[display.chapter].getWidth() / 2,
						top + bodyY - itemBounds[3] - arrowHeight + chapterIcons[display.chapter].getOffsetY());
				}
			}

			for (int i = 0; i < itemCount; i++)
			{
				int bx = left + leftInset + itemBounds[i << 2];
				int by = itemBounds[(i << 2) + 1] - scrollOffset;
				int bw = itemBounds[(i << 2) + 2];
				int bh = itemBounds[(i << 2) + 3];

				// Only rows fully inside the body are painted; partly scrolled rows are skipped.
				if (by >= 0 && by + bh <= bodyHeight)
				{
					int itemY = by + (top + bodyY);

					g.setClip(0, top + bodyY, Device.getWidth(), bodyHeight);
					paintItem(g, i, bx, itemY, bw, bh);
				}
			}
		}
		else if (this.orientation == 1)
		{
			// Page 29 paints only item 0's cell, but with the height of item lockedOffset +
			// currentPage; paintLabel's -3 index then draws that item's lines.
			if (pageId == 29)
			{
				int bx = leftInset + itemBounds[0];
				int by = bodyY + itemBounds[1] - scrollOffset;
				int bw = itemBounds[2];
				int bh = itemBounds[((lockedOffset + currentPage) << 2) + 3];

				if (by + bh >= bodyY && by < bodyY + bodyHeight)
				{
					g.setClip(left + leftInset, top + bodyY, bodyWidth, bodyHeight);
					paintItem(g, 0, left + bx, top + by, bw, bh);
				}
			}
			else
			{
				int extra = 0;

				for (int i = 0; i < itemCount; i++)
				{
					// In compact layout, every item after the first is painted 2 pixels lower, and
					// the clip grows to match.
					if (isCompactLayout() && i > 0)
					{
						extra = 2;
					}

					int bx = leftInset + itemBounds[i << 2];
					int by = bodyY + itemBounds[(i << 2) + 1] - scrollOffset;
					int bw = itemBounds[(i << 2) + 2];
					int bh = itemBounds[(i << 2) + 3];

					if (by + bh >= bodyY && by < bodyY + bodyHeight)
					{
						g.setClip(left + leftInset, top + bodyY, bodyWidth, bodyHeight + extra);
						paintItem(g, i, left + bx, top + by + extra, bw, bh);
					}
				}
			}
		}

		// Each arrow shows only when content lies beyond that edge of the body.
		int up = (scrollOffset > 0) ? 1 : 0;
		int down = (scrollOffset + bodyHeight < contentHeight) ? 1 : 0;

		if (scrollOffset > 0)
		{
			up |= (upArrow.getAnimation() == 1) ? 1 : 0;
		}

		if (scrollOffset + bodyHeight < contentHeight)
		{
			down |= (downArrow.getAnimation() == 1) ? 1 : 0;
		}

		if (up != 0)
		{
			int ax = left + arrowX;
			int ay = top + arrowY;

			ax -= upArrow.getWidth() >> 1;
			ay -= upArrow.getHeight() >> 1;

			g.setClip(clipX, clipY, clipWidth, clipHeight);

			upArrow.paint(g, ax + upArrow.getOffsetX(), ay + upArrow.getOffsetY());
		}

		if (down != 0)
		{
			int ax = left + arrowX;
			int ay = top + downArrowY;

			ax -= downArrow.getWidth() >> 1;
			ay -= downArrow.getHeight() >> 1;

			g.setClip(clipX, clipY, clipWidth, clipHeight);
			downArrow.paint(g, ax + downArrow.getOffsetX(), ay + downArrow.getOffsetY());
		}

		// Restores the caller's clip, which every section above has changed.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void paintAtOrigin(Graphics graphics)
	{
		paint(graphics, originX, originY);
	}

	/**
	 * Turns a key event into focus moves, value changes, scrolling, page turns or a pending
	 * action; update hands the action to the caller. Nothing new is taken while an earlier action
	 * is still pending.
	 */
	public final void handleKey(int key, int kEvent)
	{
		if (!interactive)
		{
			if ((pageId == 15) || (pageId == 33) || (pageId == 16) || (pageId == 25) || (pageId == 24) || (pageId == 23) || (pageId == 22) || (pageId == 21) || (pageId == 20) || (pageId == 19) || (pageId == 18) || (pageId == 17))
			{
				return;
			}
		}

		int action = -1;

		if (!actionPending)
		{
			switch (kEvent)
			{
				case 0:
				{
					if (display.state == 20 && pageId != 10)
					{
						return;
					}

					int gameAction = Device.getKeyChar(key);

					if (pageId != 10)
					{
						if (display.state != 20)
						{
							if (gameAction == 53 && display.popup != null)
							{
								display.closePopup();
							}
						}
					}

					// A focused, enabled gauge or option item changes value on codes 52 and 54: a
					// gauge clamps to its range, an option wraps. With 3 options at value 0, a
					// decrement gives -1, which wraps to (-1 + 3) % 3 = 2.
					if ((orientation == 0) && (focusIndex != -1) && (itemStates[focusIndex] == 4 || itemStates[focusIndex] == 5))
					{
						if (itemDisabled[focusIndex] != 1)
						{
							int value = itemValues[focusIndex];

							if (gameAction == 52)
							{
								itemValues[focusIndex]--;
							}
							else if (gameAction == 54)
							{
								itemValues[focusIndex]++;
							}

							if (itemStates[focusIndex] == 4)
							{
								itemValues[focusIndex] = Math.max(Math.min(itemValues[focusIndex], itemCounts[focusIndex] - 1), 0);
							}
							else
							{
								itemValues[focusIndex] = (itemValues[focusIndex] + itemCounts[focusIndex]) % itemCounts[focusIndex];
							}

							if (itemValues[focusIndex] != value)
							{
								action = 1;
							}
						}
					}

					// Code 53 selects a plain item (kind 0) or advances a value item with
					// wrapping; in orientation 1 it acts as the first soft key.
					if (gameAction == 53)
					{
						if (this.orientation == 0)
						{
							if (focusIndex != -1 && itemDisabled[focusIndex] != 1)
							{
								if (itemStates[focusIndex] == 0)
								{
									action = 1;
								}
								else if (itemStates[focusIndex] == 5 || itemStates[focusIndex] == 4)
								{
									itemValues[focusIndex] = (itemValues[focusIndex] + 1) % itemCounts[focusIndex];
									action = 1;
								}
							}
						}
						else
						{
							action = 0;
							key = softKeys[0];
						}
					}
					else if (gameAction == 50)
					{
						if (orientation == 0)
						{
							int pf = prevFocusable(focusIndex);

							if (pf != -1)
							{
								focusItem(pf);

								if (scrollOffset > 0)
								{
									upArrow.setAnimation(1, 1, true);
								}

								onFocusChanged();
							}
						}
						else if (orientation == 1)
						{
							scrollMode = 2;
							scrollState = 0;
						}
					}
					else if (gameAction == 56)
					{
						if (orientation == 0)
						{
							int nf = nextFocusable(focusIndex);

							if (nf != -1)
							{
								focusItem(nf);

								if ((scrollOffset + bodyHeight) < contentHeight)
								{
									downArrow.setAnimation(1, 1, true);
								}

								onFocusChanged();
							}
						}
						else if (orientation == 1)
						{
							scrollMode = 1;
							scrollState = 0;
						}
					}

					// On page 29, codes 52 and 54 turn the page with wrap-around and start a slide
					// from half a screen width, which update eases back to 0.
					if (gameAction == 52
						&& pageId == 29)
					{
						currentPage--;
						scrollOffset = 0;
						scrollMode = 0;

						if (currentPage < 0)
						{
							currentPage = 29;
						}

						pageLabel = (currentPage + 1) + "/" + 30;
						updateDescription();
						slideX = -1 * (display.width / 2);
						sliding = true;
						prevBlink = 8;
					}

					if (gameAction == 54
						&& pageId == 29)
					{
						currentPage = (++currentPage) % 30;
						pageLabel = (currentPage + 1) + "/" + 30;
						scrollMode = 0;
						scrollOffset = 0;
						updateDescription();
						slideX = display.width / 2;
						sliding = true;
						nextBlink = 8;
					}

					break;
				}

				// Release: stops scrolling if update has already moved the text, otherwise marks
				// the release so that update stops after one step.
				case 1:
				{
					if (scrollState == 1)
					{
						scrollMode = 0;
					}
					else
					{
						scrollState = 2;
					}

					break;
				}

				// In orientation 0, the second soft key gives action 0 and the first selects the
				// focused enabled item, advancing its value first if it is a gauge or option.
				case 3:
				{
					if (orientation == 0)
					{
						if (key == softKeys[1])
						{
							action = 0;
						}

						if ((focusIndex != -1) && (itemDisabled[focusIndex] != 1))
						{
							if (key == softKeys[0])
							{
								if (itemStates[focusIndex] == 4 || itemStates[focusIndex] == 5)
								{
									itemValues[focusIndex] = (itemValues[focusIndex] + 1) % itemCounts[focusIndex];
								}

								action = 1;
							}
						}

						break;
					}

					action = 0;

					// When display.state is 20, the soft keys change display state directly; on
					// page 0 the first soft key also steps display.level back.
					if (display.state == 20
						&& kEvent == 3)
					{
						if (key == softKeys[1]
							&& pageId == 0)
						{
							display.setBackground(true, DCChest.background);
							display.state = 7;
							display.stateTimer = 0;
							display.setFocusPending = true;
						}

						if (key == softKeys[0])
						{
							display.state = 9;

							if (pageId == 0)
							{
								display.level--;
							}
						}
					}

					if (display.popup != null)
					{
						display.closePopup();
					}

					break;
				}
			}
		}

		if ((kEvent != 3 || key != 14) && kEvent == 0)
		{
			Device.getKeyChar(key);
		}

		// A selection returns the focused item's action code and clears interactive; any other
		// action returns the key code.
		if (action != -1)
		{
			actionPending = true;
			actionResult[0] = action;

			if (action == 1)
			{
				actionResult[1] = itemActions[focusIndex];

				interactive = false;
				return;
			}

			actionResult[1] = key;
		}
	}

	/**
	 * nextFocusable(index - 1) returns index itself when it is focusable, otherwise the next
	 * focusable item. The scroll then centres the requested index's row: with 5 visible rows and
	 * row 10, n lies in [10 - 2, 10 - 2], so rows 8 to 12 show with 10 in the middle, clamped to
	 * the content.
	 */
	public final void focusItem(int index)
	{
		focusIndex = nextFocusable(index - 1);

		if (focusIndex == -1)
		{
			return;
		}

		itemTimer = 0;

		itemOffset = 0;

		itemDir = 0;

		if (contentHeight > bodyHeight)
		{
			int n = scrollOffset / rowHeight;
			int m = contentHeight / rowHeight;
			int i = itemBounds[(index << 2) + 1] / rowHeight;

			n = Math.min(Math.max(n, i - (visibleCount >> 1)), i - (visibleCount - 1 >> 1));
			n = Math.max(n, 0);
			n = Math.min(n, m - visibleCount);
			scrollOffset = n * rowHeight;
		}
		else
		{
			scrollOffset = 0;
		}

		itemDir = 0;
		itemOffset = 0;
	}

	/**
	 * Fills bands of step pixels whose colour moves linearly per channel from rgb1 at the top
	 * towards rgb2, reaching it at offset h - 1. The last band is trimmed to fit: with h 5 and
	 * step 2, the bands start at 0, 2 and 4, and the last is 1 pixel tall.
	 */
	public static void fillVerticalGradient(Graphics g, int x, int y, int w, int h, int rgb1, int rgb2, int step)
	{
		if (rgb1 != rgb2)
		{
			int r = (rgb1 >> 16) & 255;
			int gr = (rgb1 >> 8) & 255;
			int b = rgb1 & 255;
			int ra = ((rgb2 >> 16) & 255) - r;
			int ga = ((rgb2 >> 8) & 255) - gr;
			int ba = (rgb2 & 255) - b;

			for (int offset = 0; offset < h; offset += step)
			{
				if (offset + step > h)
				{
					step = h - offset;
				}

				g.setColor(r + ((offset * ra) / (h - 1)), gr + ((offset * ga) / (h - 1)), b + ((offset * ba) / (h - 1)));
				g.fillRect(x, y + offset, w, step);
			}
		}
		else
		{
			g.setColor(rgb1);
			g.fillRect(x, y, w, h);
		}
	}

	/**
	 * Horizontal version of the vertical gradient; w is raised to 2 when it is 1 or less, so that
	 * w - 1 is never zero in the divisions.
	 */
	public static void fillHorizontalGradient(Graphics g, int x, int y, int w, int h, int rgb1, int rgb2, int step)
	{
		if (rgb1 != rgb2)
		{
			int r = (rgb1 >> 16) & 255;
			int gr = (rgb1 >> 8) & 255;
			int b = rgb1 & 255;
			int ra = ((rgb2 >> 16) & 255) - r;
			int ga = ((rgb2 >> 8) & 255) - gr;
			int ba = (rgb2 & 255) - b;

			for (int offset = 0; offset < w; offset += step)
			{
				if (offset + step > w)
				{
					step = w - offset;
				}

				if (w <= 1)
				{
					w = 2;
				}

				g.setColor(r + ((offset * ra) / (w - 1)), gr + ((offset * ga) / (w - 1)), b + ((offset * ba) / (w - 1)));
				g.fillRect(offset, y, step, h);
			}
		}
		else
		{
			g.setColor(rgb1);
			g.fillRect(0, y, w, h);
		}
	}

	/**
	 * Public entry to wrapLines: sets the static font that wrapLines reads, with no indented
	 * lines.
	 */
	public static String[] wrapText(String text, Font2 font, int avail)
	{
		wrapFont = font;
		return wrapLines(text, avail, 0, 0, true);
	}

	/**
	 * Sizes the title: the icon or sprite (the sprite wins) plus 6 pixels, then text clipped to
	 * the space left. A centred title shifts by half the free space: avail 240, icon 26 and text
	 * 100 + 6 give 240 - 132 = 108, so a shift of 54.
	 */
	private void layoutTitle(boolean preferLayout)
	{
		if (hasTitle)
		{
			int iconWidth = 0;
			int iconHeight = 0;

			if (titleIcon != null)
			{
				iconWidth = titleIcon.getWidth() + 6;
				iconHeight = titleIcon.getHeight();
			}

			if (titleSprite != null)
			{
				iconWidth = titleSprite.getWidth() + 6;
				iconHeight = titleSprite.getHeight();
			}

			titleIconWidth = iconWidth;

			if (useHeader)
			{
				titleHeight = DCChest.background.getHeight();
			}
			else
			{
				// Without the header image, the title is as tall as the taller of its text and
				// icon, plus 6 pixels.
				titleHeight = Math.max(headerHeight, iconHeight) + 6;
			}

			int avail = wideLayout ? screenWidth : width;

			if (titleText != null)
			{
				titleLines = new String[]{titleText};
			}

			int textWidth = 0;
			boolean hasLines = false;

			if (titleLines != null)
			{
				for (int i = 0; i < titleLines.length; i++)
				{
					String s = titleLines[i];
					textWidth = Math.max(textWidth, textFont.stringWidth(s));
				}

				hasLines = true;

				// A real layout drops titleText; titleLines keeps the text, and later layouts
				// reuse it.
				if (!preferLayout)
				{
					titleText = null;
				}
			}

			if (hasLines)
			{
				titleTextWidth = Math.min(textWidth, avail - iconWidth - 6) + 6;
				iconWidth += titleTextWidth;
			}
			else
			{
				titleTextWidth = 0;
			}

			titleShift = 0;

			// centered title
			if ((titleFlags & 1) != 0 && !useHeader)
			{
				titleShift = avail - iconWidth >> 1;
				return;
			}
		}
		else
		{
			titleHeight = 0;
		}
	}

	/**
	 * Measures every item and places them top to bottom, sizing the body; when content overflows,
	 * or when the list is shrinkable and enough fits, a second pass reserves margins for the
	 * scroll arrows.
	 */
	public final void layoutItems(boolean preferLayout)
	{
		int top;

		if (hasTitle)
		{
			top = titleHeight;

			if (wideLayout)
			{
				top += rowPadding;
			}
		}
		else
		{
			top = rowPadding;
		}

		bodyY = top;

		int availHeight = 0 + screenHeight - statusBarHeight;
		int bottom = originY + height;
		// fullHeight is the body without arrows, arrowedHeight the body with topMargin and
		// bottomMargin removed; both are capped by the screen above the soft-key bar.
		int fullHeight = Math.min(bottom - bodyY - rowPadding, availHeight - bodyY);
		int arrowedHeight = Math.min(bottom - rowPadding - bottomMargin, availHeight) - bodyY - topMargin;
		int iconWidth = 0;
		int iconHeight = 0;
		boolean hasValues = false;

		if (orientation == 0 && ((pageId == 16) || (pageId == 25) || (pageId == 24) || (pageId == 23) || (pageId == 22) || (pageId == 21) || (pageId == 20) || (pageId == 19) || (pageId == 18) || (pageId == 17)))
		{
			hintLines = new String[2];
			hintLines[0] = "";
			hintLines[1] = "";

			switch (pageId)
			{
				case 16: hintLines[0] = Device.getText(84);
					break;

				case 17: hintLines[0] = Device.getText(102);
					break;

				case 18: hintLines[0] = Device.getText(100);
					break;

				case 19: hintLines[0] = Device.getText(98);
					break;

				case 20: hintLines[0] = Device.getText(96);
					break;

				case 21: hintLines[0] = Device.getText(94);
					break;

				case 22: hintLines[0] = Device.getText(92);
					break;

				case 23: hintLines[0] = Device.getText(90);
					break;

				case 24: hintLines[0] = Device.getText(88);
					break;

				case 25: hintLines[0] = Device.getText(86);
					break;

				default: hintLines[0] = "";
					break;
			}
		}

		// In orientation 0, the icon column is the widest and tallest icon of any item, so that
		// every row lines up.
		if (orientation == 0)
		{
			for (int i = 0; i < itemCount; i++)
			{
				Image[] images;

				if ((images = itemImages[i]) != null)
				{
					for (int j = 0; j < images.length; j++)
					{
						if (images[j] != null)
						{
							iconWidth = Math.max(iconWidth, images[j].getWidth() + 6);
							iconHeight = Math.max(iconHeight, images[j].getHeight() + 6);
						}
					}
				}

				Sprite sprite;

				if ((sprite = itemSprites[i]) != null)
				{
					// Each animation is selected in turn to measure its size; paintItemImage sets
					// the wanted animation again before drawing.
					for (int j = 0; j < sprite.getAnimationCount(); j++)
					{
						sprite.setAnimation(j, -1, true);
						iconWidth = Math.max(iconWidth, sprite.getWidth() + 6);
						iconHeight = Math.max(iconHeight, sprite.getHeight() + 6);
					}
				}

				hasValues |= itemStates[i] == 4 || itemStates[i] == 5;

				if (itemStates[i] == 5)
				{
					Image[] optionImages;

					if ((optionImages = itemOptionImages[i]) != null)
					{
						for (int j = 0; j < optionImages.length; j++)
						{
							if (optionImages[j] != null)
							{
								iconHeight = Math.max(iconHeight, optionImages[j].getHeight() + 6);
							}
						}
					}

					Sprite optionSprite;

					if ((optionSprite = itemOptionSprites[i]) != null)
					{
						for (int j = 0; j < optionSprite.getAnimationCount(); j++)
						{
							optionSprite.setAnimation(j, -1, true);
							iconHeight = Math.max(iconHeight, optionSprite.getHeight() + 6);
						}
					}
				}
			}
		}

		if ((pageId == 16) || (pageId == 25) || (pageId == 24) || (pageId == 23) || (pageId == 22) || (pageId == 21) || (pageId == 20) || (pageId == 19) || (pageId == 18) || (pageId == 17))
		{
			iconWidth = fullMark.getWidth();
			iconHeight = fullMark.getHeight();
		}

		itemBounds = new int[itemCount << 2];
		itemIconWidths = new int[itemCount];
		itemWidths = new int[itemCount];

		if (orientation == 1)
		{
			itemLineCounts = new int[itemCount];
		}

		if (hasValues)
		{
			itemImageWidths = new int[itemCount];
			itemLabelWidths = new int[itemCount];
		}

		// Rows are the taller of the icon and the text plus padding; when bgColor is not 16777215,
		// rows use the text height alone. Both cases add 6.
		if (orientation == 0)
		{
			rowHeight = Math.max(iconHeight, normalHeight + 6);

			if (bgColor != 16777215)
			{
				rowHeight = normalHeight;
			}

			rowHeight += 6;
		}

		for (int i = 0; i < itemCount; i++)
		{
			int cellIconWidth = 0;
			int cellHeight = 0;

			if (orientation == 0)
			{
				cellIconWidth = iconWidth;
				cellHeight = iconHeight;
			}
			else
			{
				if (itemImages[i] != null)
				{
					cellIconWidth = itemImages[i][0].getWidth() + 6;
					cellHeight = itemImages[i][0].getHeight();
				}

				if (itemSprites[i] != null)
				{
					cellIconWidth = itemSprites[i].getWidth() + 6;
					cellHeight = itemSprites[i].getHeight();
				}
			}

			itemIconWidths[i] = cellIconWidth;

			int cellWidth = 0;

			// An option row needs the widest option image plus the widest option text, each padded
			// by 6.
			if (itemStates[i] == 5)
			{
				int optionWidth = 0;
				Image[] images;

				if ((images = itemOptionImages[i]) != null)
				{
					for (int j = 0; j < images.length; j++)
					{
						if (images[j] != null)
						{
							optionWidth = Math.max(optionWidth, images[j].getWidth() + 6);
						}
					}
				}

				Sprite sprite;

				if ((sprite = itemOptionSprites[i]) != null)
				{
					for (int j = 0; j < sprite.getAnimationCount(); j++)
					{
						sprite.setAnimation(j, -1, true);
						optionWidth = Math.max(optionWidth, sprite.getWidth() + 6);
					}
				}

				itemImageWidths[i] = optionWidth;

				int optionTextWidth = 0;

				if (itemOptions[i] != null)
				{
					for (int j = 0; j < itemOptions[i].length; j++)
					{
						String s;

						if ((s = itemOptions[i][j]) != null)
						{
							optionTextWidth = Math.max(optionTextWidth, normalFont.stringWidth(s));
						}
					}

					optionTextWidth += 6;
				}

				itemLabelWidths[i] = optionTextWidth;
				cellWidth = 0 + (optionWidth + optionTextWidth);
			}

			if (itemStates[i] == 4)
			{
				// bar gauge: 5 pixels per step
				int gaugeWidth = 4 + (itemCounts[i] - 2) * 5 + 6;
				itemImageWidths[i] = gaugeWidth;
				itemLabelWidths[i] = 0;
				cellWidth += gaugeWidth;
			}

			int lineIndent = 0;
			int indentLines = 0;

			// The number of lines beside the icon rounds its height up to whole line pitches: a
			// 20-pixel icon with a pitch of 15 gives (19 / 15) + 1 = 2 indented lines.
			if (orientation == 1)
			{
				if (itemImages[i] != null)
				{
					lineIndent = itemImages[i][0].getWidth() + 6;
					int imageHeight = itemImages[i][0].getHeight();
					indentLines = (imageHeight - 1) / (focusHeight + 3) + 1;
				}

				if (itemSprites[i] != null)
				{
					lineIndent = itemSprites[i].getWidth() + 6;
					int spriteHeight = itemSprites[i].getHeight();
					indentLines = (spriteHeight - 1) / (focusHeight + 3) + 1;
				}

				itemLineCounts[i] = indentLines;
			}

			if (orientation == 0)
			{
				cellWidth += cellIconWidth;
			}

			String[] lines = itemLines[i];
			String label;

			// Orientation 0 keeps the label as a single line; orientation 1 wraps it to the body
			// width, narrowing the first indentLines lines by the icon width.
			if ((label = itemLabels[i]) != null)
			{
				if (orientation == 0)
				{
					lines = new String[]{label};
				}
				else
				{
					int avail = bodyWidth - 6 - cellWidth;
					wrapFont = orientation == 0 ? normalFont : focusFont;
					lines = wrapLines(label, avail, lineIndent, indentLines, true);
				}
			}

			if (lines != null)
			{
				int textWidth = 0;

				for (int j = 0; j < lines.length; j++)
				{
					String s = lines[j];
					int lineWidth;

					if (orientation == 0)
					{
						lineWidth = normalFont.stringWidth(s);
					}
					else
					{
						lineWidth = focusFont.stringWidth(s);
					}

					if (j < indentLines)
					{
						lineWidth += lineIndent;
					}

					textWidth = Math.max(textWidth, lineWidth);
				}

				// Text wider than the space left is clipped to it here; update and paintLabel
				// scroll the rest into view when the item has focus.
				int clippedWidth = Math.min(textWidth, bodyWidth - cellWidth - 6);
				itemWidths[i] = clippedWidth + 6;
				cellWidth += itemWidths[i];

				int textHeight;

				if (orientation == 0)
				{
					textHeight = normalHeight + 6;
				}
				else
				{
					textHeight = focusHeight * lines.length + 3 * lines.length;
				}

				cellHeight = Math.max(cellHeight, textHeight);

				// A real layout consumes the label; the wrapped lines stay in itemLines, and later
				// layouts reuse them.
				if (!preferLayout)
				{
					itemLabels[i] = null;
				}

				itemLines[i] = lines;
			}
			else if (itemImages[i] == null && itemSprites[i] == null)
			{
				cellHeight = 0;
			}

			if (orientation == 1 && lines == null)
			{
				cellWidth += cellIconWidth;
			}

			// In a real layout, value and option rows span the whole body so that their value
			// column sits at the right edge.
			if (!preferLayout && (itemStates[i] == 5 || itemStates[i] == 4))
			{
				cellWidth = bodyWidth;
			}

			if (orientation == 0 && cellHeight > 0)
			{
				cellHeight = rowHeight;
			}

			itemBounds[(i << 2) + 2] = cellWidth;
			itemBounds[(i << 2) + 3] = cellHeight;

			if (pageId == 33 && itemBounds[(i << 2) + 2] > maxCellWidth)
			{
				maxCellWidth = itemBounds[(i << 2) + 2];
			}
		}

		for (int i = 0; i < itemCount; i++)
		{
			// Flag 1 centres each item's cell in the body width.
			if ((flags & 1) != 0)
			{
				itemBounds[i << 2] = bodyWidth - itemBounds[(i << 2) + 2] >> 1;
			}
		}

		// a second pass reserves room for the scroll arrows
		boolean withArrows = false;

		// The loop runs once, or twice when the first pass finds overflow or the shrinkable rule
		// applies; the arrow pass always ends it.
		do
		{
			if (withArrows)
			{
				bodyY = top + topMargin;
				bodyHeight = arrowedHeight;

				if ((pageId == 16) || (pageId == 25) || (pageId == 24) || (pageId == 23) || (pageId == 22) || (pageId == 21) || (pageId == 20) || (pageId == 19) || (pageId == 18) || (pageId == 17))
				{
					bodyY += titleHeight;
					bodyHeight -= titleHeight;
				}

				if (pageId == 29)
				{
					if (display.height > display.width)
					{
						bodyY += 3 * titleHeight;
						bodyHeight -= 3 * titleHeight;
					}
					else
					{
						bodyY = display.height / 2;
						bodyHeight = display.height / 2 - (focusHeight + 3);
					}
				}

				arrowX = width >> 1;
				arrowY = bodyY - topMargin + (topMargin >> 1);
				downArrowY = bodyY + bodyHeight + (bottomMargin >> 1);
			}
			else
			{
				bodyHeight = fullHeight;
			}

			// Orientation 1 pads the body by 3 pixels and, in a real layout, trims it to whole
			// lines, centring the leftover: 100 pixels with a pitch of 15 gives 90 pixels,
			// starting 5 lower.
			if (orientation == 1)
			{
				bodyY += 3;
				bodyHeight -= 6;

				if (!preferLayout)
				{
					int lineHeight = focusHeight + 3;
					bodyY += bodyHeight % lineHeight >> 1;
					bodyHeight = bodyHeight / lineHeight * lineHeight;
				}
			}

			int itemY = 0;

			for (int i = 0; i < itemCount; i++)
			{
				itemBounds[(i << 2) + 1] = itemY;
				itemY += itemBounds[(i << 2) + 3];

				// In orientation 1, each next item starts on a line boundary: with a pitch of 15,
				// an item 20 tall makes the next start at 30.
				if (orientation == 1 && itemY != 0)
				{
					itemY = ((itemY - 1) / (focusHeight + 3) + 1) * (focusHeight + 3);
				}
			}

			if (itemCount > 0)
			{
				if (pageId == 29)
				{
					contentHeight = itemBounds[1] + itemBounds[((lockedOffset + currentPage) << 2) + 3];
				}
				else
				{
					contentHeight = itemBounds[((itemCount - 1) << 2) + 1] + itemBounds[((itemCount - 1) << 2) + 3];
				}
			}

			if (withArrows)
			{
				withArrows = false;
			}
			else if (contentHeight > bodyHeight)
			{
				withArrows = true;
			}
			else if (!preferLayout && shrinkable)
			{
				if (orientation == 0 && rowHeight != 0 && arrowedHeight / rowHeight >= 3)
				{
					withArrows = true;
				}
				else if (orientation == 1 && arrowedHeight / (focusHeight + 3) >= 3)
				{
					withArrows = true;
				}
			}
		}
		while (withArrows);
	}

	/**
	 * Moves bounceOffset one pixel per 40 ticks between -25 and end + 25. paintLabel clamps the
	 * drawn shift to 0..textWidth - labelWidth, so the 25 extra pixels at each end hold the text
	 * still for 1000 ticks: text 130 in a 100 column travels 0 to 55 and shows shifts 0 to 30.
	 */
	private void updateBounce(int ticks, int textWidth, int labelWidth)
	{
		int end = textWidth - labelWidth;

		if (end <= 0)
		{
			bounceOffset = 0;
			return;
		}

		end += 25;

		for (bounceTimer -= ticks; bounceTimer < 0; bounceTimer += 40)
		{
			if (bounceDir == 1)
			{
				bounceOffset++;
			}
			else
			{
				bounceOffset--;
			}

			if (bounceOffset > end)
			{
				bounceOffset = end;
				bounceDir = 0;
			}
			else if (bounceOffset < -25)
			{
				bounceOffset = -25;
				bounceDir = 1;
			}
		}
	}

	public static void fillVerticalGradientFine(Graphics g, int x, int y, int w, int h, int rgb1, int rgb2)
	{
		fillVerticalGradient(g, x, y, w, h, rgb1, rgb2, 2);
	}

	/**
	 * Orientation 0 with a bgColor other than 16777215 paints the full-display backdrop instead of
	 * the given rectangle.
	 */
	private void paintBackground(Graphics g, int x, int y, int w, int h)
	{
		if (orientation == 0 && bgColor != 16777215)
		{
			paintBackdrop(g);
			return;
		}

		fillVerticalGradientCoarse(g, x, y, w, h, bgColor, fgColor);
	}

	public static void fillVerticalGradientCoarse(Graphics g, int x, int y, int w, int h, int rgb1, int rgb2)
	{
		fillVerticalGradient(g, x, y, w, h, rgb1, rgb2, 4);
	}

	/**
	 * Tiles the edges under clips so that the last tile is cut to fit, then draws the corners on
	 * top; the caller's clip is restored at the end.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		int i = g.getClipX();
		int j = g.getClipY();
		int k = g.getClipWidth();
		int l = g.getClipHeight();

		//top and bottom
		int m = w - borderSprites[6].getWidth() - borderSprites[7].getWidth();
		int n = x + borderSprites[6].getWidth();

		g.setClip(n, y, m, h);

		while (m > 0)
		{
			borderSprites[5].paint(g, n, y);
			borderSprites[0].paint(g, n, (y + h - borderSprites[7].getHeight()));
			m -= borderSprites[5].getWidth();
			n += borderSprites[5].getWidth();
		}

		//left and right
		int o = h - borderSprites[6].getHeight() - borderSprites[1].getHeight();
		int p = y + borderSprites[6].getHeight();

		g.setClip(x, p, w, o);

		while (o > 0)
		{
			borderSprites[3].paint(g, x, p);
			borderSprites[4].paint(g, x + w - borderSprites[7].getWidth(), p);
			o -= borderSprites[3].getHeight();
			p += borderSprites[3].getHeight();
		}

		//corners
		g.setClip(x, y, w, h);

		borderSprites[6].paint(g, x, y);
		borderSprites[7].paint(g, (x + w - borderSprites[7].getWidth()), y);
		borderSprites[1].paint(g, x, (y + h - borderSprites[7].getHeight()));
		borderSprites[2].paint(g, (x + w - borderSprites[7].getWidth()), (y + h - borderSprites[7].getHeight()));

		//return clip
		g.setClip(i, j, k, l);
	}

	/**
	 * The header image replaces icon and text and is centred at the top of the display.
	 */
	private void paintTitle(Graphics g, int x, int y, int height)
	{
		if (useHeader)
		{
			Device.drawImage(g, DCChest.background, display.width >> 1, 0, Graphics.HCENTER | Graphics.TOP);
			return;
		}

		int space = titleTextWidth;
		int iconWidth = titleIconWidth;
		paintItemImage(g, -2, x, y, iconWidth, height);
		paintLabel(g, -2, x + iconWidth, y, space, height);
	}

	/**
	 * Paints one row or text block: focus bar, blink check, page-specific marks, icon, label and
	 * then any option or gauge column on the right.
	 */
	private void paintItem(Graphics g, int i, int x, int y, int w, int h)
	{
		int space = itemWidths[i];
		int iconWidth = itemIconWidths[i];

		// Orientation 1 text is indented inside paintLabel, so the label starts at x rather than
		// after the icon.
		if (orientation == 1)
		{
			if (space > 0)
			{
				iconWidth = 0;
			}
		}

		// The bar spans the display: 2 dark pixels top and bottom, 1 light line inside each, and a
		// gradient between. For h 30: dark at 0-1 and 28-29, light at 2 and 27, gradient over
		// 3-26.
		if (i == focusIndex && orientation == 0)
		{
			int barY = y;
			int barHeight = h;

			g.setColor(5930496);
			g.fillRect(0, barY, display.width, 2);

			barY += 2;
			barHeight -= 4;

			g.fillRect(0, barY + barHeight, display.width, 2);

			g.setColor(16777215);
			g.drawLine(0, barY, display.width, barY);

			barY += 1;
			barHeight -= 2;

			g.drawLine(0, barY + barHeight, display.width, barY + barHeight);

			fillHorizontalGradient(g, 0, barY, display.width, barHeight, 12774400, 8305408, 2);
		}

		boolean flashing = false;
		int[] frames;

		// The tick modulo the pattern's total picks a frame: with {300, 100}, a tick of 350 falls
		// in frame 1, which is odd, so the item is hidden.
		if (this.itemFrames != null && (frames = this.itemFrames[i]) != null)
		{
			int frameTotal = 0;

			for (int j = 0; j < frames.length; j++)
			{
				frameTotal += frames[j];
			}

			int frameTime = this.tick % frameTotal;
			int c = 0;

			for (int j = 0; j < frames.length; j++)
			{
				c += frames[j];

				if (frameTime < c)
				{
					// odd frames hide the item
					flashing = (j & 1) == 1;
					break;
				}
			}
		}

		if (flashing)
		{
			return;
		}

		switch (pageId)
		{
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			{
				// Draws six pips for the step at index i: unearned marks where its stars are at
				// most 5 - j, earned marks for the rest, so earned stars fill from the left.
				if (display.chapterProgress[display.chapter] >= i && display.stars[display.chapter * 6 + i] > 0)
				{
					for (int j = 0; j < 6; j++)
					{
						if (display.stars[display.chapter * 6 + i] <= 5 - j)
						{
							unearnedMark.paint(g, bodyWidth + (6 - j) * unearnedMark.getWidth(), y + h / 2 + 4 - 3);
						}
						else
						{
							earnedMark.paint(g, bodyWidth + (6 - j) * unearnedMark.getWidth(), y + h / 2 + 4 - 3);
						}
					}
				}

				break;
			}

			case 33:
			{
				Sprite sm = null;

				if (GameBoard.getRating(i, GameBoard.chestResults[i]) > 0)
				{
					sm = sprites[GameBoard.getRating(i, GameBoard.chestResults[i])];
				}

				if (sm != null)
				{
					sm.paint(g, x + maxCellWidth + sm.getOffsetX(), y + (h >> 1));
				}

				break;
			}
		}

		paintItemImage(g, i, x, y, itemIconWidths[i], h);

		if (pageId == 29)
		{
			paintLabel(g, -3, x + iconWidth, y, space, h);
		}
		else
		{
			paintLabel(g, i, x + iconWidth, y, space, h);
		}

		if (itemStates[i] == 5)
		{
			int labelWidth = itemLabelWidths[i];
			int imageWidth = itemImageWidths[i];
			int optionX = x + w - labelWidth - imageWidth;
			int value = itemValues[i];
			Image image;

			// A value past the end of the option images or texts draws nothing for that part,
			// since the count is the larger of the two lengths.
			if (itemOptionImages[i] != null && value < itemOptionImages[i].length && (image = itemOptionImages[i][value]) != null)
			{
				Device.drawImage(g, image, optionX + (imageWidth >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}

			if (itemOptionSprites[i] != null)
			{
				Sprite sm = itemOptionSprites[i];

				if (value != sm.getAnimation())
				{
					sm.setAnimation(value, -1, true);
				}

				sm.paint(g, optionX + sm.getOffsetX() + (imageWidth - sm.getWidth() >> 1), y + sm.getOffsetY() + (h - sm.getHeight() >> 1));
			}

			String tx;

			if (itemOptions[i] != null && value < itemOptions[i].length && (tx = itemOptions[i][value]) != null)
			{
				int textX = optionX + imageWidth + 3;
				int textY = y + (h - normalHeight >> 1);

				normalFont.drawString(g, tx, textX, textY, 20);
			}
		}

		if (itemStates[i] == 4)
		{
			int gaugeX = x + w - itemLabelWidths[i] - itemImageWidths[i];
			int steps = itemCounts[i] - 1;
			int value = itemValues[i];

			// Bars grow with j and share a bottom edge; with 4 steps and a text height of 12,
			// their heights are 3, 6, 9 and 12. Bars up to the value are filled.
			for (int j = 1; j <= steps; j++)
			{
				int barX = gaugeX + (j - 1) * 5 + 3;
				int barBottom = y + (h + normalHeight >> 1);
				int barHeight = normalHeight * j / steps;

				if (value >= j)
				{
					//filled
					g.setColor(16711680);
				}
				else
				{
					//unfilled
					g.setColor(0);
				}

				g.fillRect(barX, barBottom - barHeight, 4, barHeight);
			}
		}
	}

	/**
	 * Chooses the image or sprite state: 0 normal, 1 focused, 2 disabled, and 3 for a value item
	 * at 0, which overrides the others. The title and orientation 1 always use 0.
	 */
	private void paintItemImage(Graphics g, int i, int x, int y, int w, int h)
	{
		boolean title = i == -2;
		int action;

		if (!title && orientation != 1)
		{
			if (itemDisabled[i] == 0)
			{
				action = i == focusIndex ? 1 : 0;
			}
			else
			{
				//inactive
				action = 2;
			}

			if ((itemStates[i] == 5 || itemStates[i] == 4) && itemValues[i] == 0)
			{
				action = 3;
			}
		}
		else
		{
			action = 0;
		}

		Image image = null;

		if (title)
		{
			image = titleIcon;
		}
		else if (itemImages[i] != null)
		{
			image = itemImages[i][action];
		}

		if (image != null)
		{
			int xx = x + ((w - image.getWidth()) >> 1);
			int yy = y;

			if (!title && orientation != 0)
			{
				// In orientation 1, an icon beside wrapped text is centred on its indented lines:
				// 2 lines with a pitch of 15 give 27 pixels, so a 20-pixel image moves down 3.
				if (itemLines[i] != null && itemLines[i].length > itemLineCounts[i])
				{
					int yi = itemLineCounts[i] * (focusHeight + 3) - 3;

					if (image.getHeight() > yi)
					{
						yi += 3;
					}

					yy += (yi - image.getHeight()) >> 1;
				}
			}
			else
			{
				yy += (h - image.getHeight()) >> 1;
			}

			Device.drawImage(g, image, xx, yy, Graphics.TOP | Graphics.LEFT);
		}

		Sprite sprite;

		if (title)
		{
			sprite = titleSprite;
		}
		else
		{
			sprite = itemSprites[i];
		}

		if (sprite != null)
		{
			if (pageId != 33 && action != sprite.getAnimation())
			{
				sprite.setAnimation(action, -1, true);
			}

			int xx = x + ((w - sprite.getWidth()) >> 1);
			int yy = y;

			if (!title && orientation != 0)
			{
				if (itemLines[i] != null && itemLines[i].length > itemLineCounts[i])
				{
					int yi = itemLineCounts[i] * (focusHeight + 3) - 3;

					if (sprite.getHeight() > yi)
					{
						yi += 3;
					}

					yy += (yi - sprite.getHeight()) >> 1;
				}
			}
			else
			{
				yy += (h - sprite.getHeight()) >> 1;
			}

			// Page 15 overlays a mark at the centre: locked when progress is -1, full when all six
			// steps have 6 stars, open otherwise.
			if (pageId == 15)
			{
				int cx = x + (w >> 1);
				int cy = y + (h >> 1);
				int j;

				if (display.chapterProgress[i] == -1)
				{
					lockMark.paint(g, cx, cy);
				}
				else
				{
					for (j = 0; j < 6; j++)
					{
						if (display.stars[i * 6 + j] != 6)
						{
							break;
						}
					}

					if (j == 6)
					{
						fullMark.paint(g, cx, cy);
					}
					else
					{
						openMark.paint(g, cx, cy);
					}
				}
			}

			if (!(pageId == 16)
				&& !(pageId == 25)
				&& !(pageId == 24)
				&& !(pageId == 23)
				&& !(pageId == 22)
				&& !(pageId == 21)
				&& !(pageId == 20)
				&& !(pageId == 19)
				&& !(pageId == 18)
				&& !(pageId == 17))
			{
				sprite.paint(g, xx + sprite.getOffsetX(), yy + sprite.getOffsetY());

				// On pages other than 10 and 15, when display.resumeIndex is set, the resume label
				// is drawn centred on the screen below the sprite.
				if (pageId != 10
					&& pageId != 15
					&& display.resumeIndex > -1)
				{
					int textWidth = textFont.stringWidth(Device.getText(237));

					int x2 = (Device.getWidth() >> 1) - (textWidth >> 1);
					g.setClip(x2, g.getClipY(), g.getClipWidth(), g.getClipHeight());
					paintLabel(g, -4, x2, yy + sprite.getHeight(), textWidth, sprite.getHeight());
				}
			}
			else
			{
				// Pages 16 to 25 show a full or open mark in place of the sprite; the sprite is
				// drawn only for steps beyond the chapter's progress.
				int cx = x + (w >> 1);
				int cy = y + (h >> 1);

				if (display.stars[(display.chapter * 6) + i] == 6
					&& fullMark != null)
				{
					fullMark.paint(g, cx, cy);
				}
				else if (display.chapterProgress[display.chapter] >= i && openMark != null)
				{
					openMark.paint(g, cx, cy);
				}
				else if (display.chapterProgress[display.chapter] < i)
				{
					sprite.paint(g, cx + (sprite.getOffsetX() - (sprite.getWidth() >> 1)), cy + (sprite.getOffsetY() - (sprite.getHeight() >> 1)));
				}
			}
		}
	}

	/**
	 * Index -2 draws the title, -1 the hint, -4 the resume text and -3 the page-29 item. For -3
	 * the placeholder array only passes the null check, and i is remapped so that the multi-line
	 * branch reads that item's lines.
	 */
	private void paintLabel(Graphics g, int i, int x, int y, int w, int h)
	{
		String[] labels;

		if (i == -2)
		{
			labels = titleLines;
		}
		else if (i == -1)
		{
			labels = hintLines;
		}
		else if (i == -4)
		{
			labels = new String[]{resumeText, ""};
		}
		else if (i == -3)
		{
			labels = new String[]{"", ""};
			i = lockedOffset + currentPage;
		}
		else
		{
			labels = itemLines[i];
		}

		if (labels != null)
		{
			int textX = x + 3;
			int fontHeight;
			Font2 font;

			if (i != -2 && i != -1 && i != -4)
			{
				if (orientation == 0)
				{
					fontHeight = normalHeight;
					font = normalFont;

					switch (pageId)
					{
						case 15:
						{
							// count of completed steps
							int full = 0;

							for (int j = i * 6; j < i * 6 + 6; j++)
							{
								if (display.stars[j] == 6)
								{
									full++;
								}
							}

							String s = full + "/" + 6;
							int offset = fullMark.getWidth();

							if (Device.getWidth() < 102)
							{
								offset = -1 * font.charWidth('i');
							}

							font.drawString(g, s, bodyWidth + offset, y + (h - fontHeight >> 1), 20);

							break;
						}

						default:
						{
							break;
						}
					}
				}
				else
				{
					fontHeight = focusHeight;
					font = focusFont;
				}
			}
			else
			{
				fontHeight = headerHeight;
				font = textFont;
			}

			if (i == focusIndex)
			{
				g.setColor(0);
			}
			else if (i != -2 && i != -1 && i != -4)
			{
				if (i == -3)
				{
					g.setColor(0);
				}
				else if (itemDisabled[i] == 0)
				{
					g.setColor(0);
				}
				else if (itemDisabled[i] == 1)
				{
					g.setColor(8355711);
				}
			}
			else
			{
				g.setColor(16776960);
			}

			if (i != -4 && i != -2 && orientation == 1)
			{
				// multi-line text, only the lines inside the clip
				int lineHeight = fontHeight + 3;
				int top = y;
				int clipY = g.getClipY();
				int clipHeight = g.getClipHeight();
				int first = 0;

				if (top < clipY)
				{
					first = (clipY - top) / lineHeight;
				}

				int rest = clipY + clipHeight - (top + first * lineHeight);
				int last = Math.min(first + (rest == 0 ? 0 : (rest - 1) / lineHeight + 1), itemLines[i].length);
				int indent = 0;
				int indentLines = 0;

				if (orientation == 1)
				{
					indent = itemIconWidths[i];
					indentLines = itemLineCounts[i];
				}

				for (int line = first; line < last; line++)
				{
					String s = itemLines[i][line];
					int lineX = textX;
					int lineY = top + lineHeight * line;

					if (line < indentLines)
					{
						lineX += indent;
					}
					else if ((this.flags & 1) != 0)
					{
						lineX += ((w - font.stringWidth(s)) >> 1) - 3;
					}

					font.drawString(g, s, lineX, lineY, 20);
				}
			}
			else
			{
				int textY = y + (h - fontHeight >> 1);
				int textWidth = font.stringWidth(labels[0]);

				// Steps past the chapter's progress on pages 16 to 25 measure against the clip
				// width instead of the column.
				if (display.chapterProgress[display.chapter] < i && ((pageId == 16) || (pageId == 25) || (pageId == 24) || (pageId == 23) || (pageId == 22) || (pageId == 21) || (pageId == 20) || (pageId == 19) || (pageId == 18) || (pageId == 17)))
				{
					w = g.getClipWidth() - 3;
				}

				if (i == -1 || i == -4)
				{
					if (i == -1)
					{
						w = g.getClipWidth() - x;
					}
					else
					{
						w = g.getClipWidth() - 3;
					}
				}

				boolean fits = textWidth <= w - 6;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();

				// Text wider than its column is clipped to the column and shifted by its scroll
				// offset; the hint adds hintScroll, which is negative while scrolling left.
				if (!fits)
				{
					int clipRight = clipX + clipWidth;
					int clipBottom = clipY + clipHeight;
					int minX = Math.max(clipX, textX);
					int minY = Math.max(clipY, y);

					g.setClip(minX, minY, Math.max(minX, Math.min(clipRight, textX + (w - 6))) - minX,
						Math.max(minY, Math.min(clipBottom, y + h)) - minY);

					// scroll text that is too wide
					if (i == -2)
					{
						if (titleOffset >= 0)
						{
							textX -= Math.min(textWidth - (titleTextWidth - 6), titleOffset);
						}
					}
					else if (i == focusIndex)
					{
						if (itemOffset >= 0)
						{
							textX -= Math.min(textWidth - (itemWidths[i] - 6), itemOffset);
						}
					}
					else if (i == -1)
					{
						textX += hintScroll;
					}
				}

				// The resume label is drawn one text height above y, starting at x.
				if (i == -4)
				{
					textY = y - fontHeight;
					textX = x;
				}

				font.drawString(g, labels[0], textX, textY, 20);

				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	/**
	 * Re-installs the soft keys for the new focus; the select key is left out when the focused
	 * item is disabled.
	 */
	private void onFocusChanged()
	{
		Device.clearSoftKeys();

		int disabled = 0;

		if (itemDisabled != null && focusIndex < itemDisabled.length && focusIndex != -1)
		{
			disabled = itemDisabled[focusIndex];
		}

		if (softKeys[0] != -1 && disabled != 1)
		{
			Device.setSoftKey(softKeys[0], 0);
		}

		if (softKeys[1] != -1)
		{
			Device.setSoftKey(softKeys[1], 0);
		}

		if (orientation == 1)
		{
			if (rewindOnFocus)
			{
				scrollOffset = 0;
				rewindOnFocus = true;
			}
		}

		itemTimer = 0;
	}

	/**
	 * Steps forward with wrap-around and returns the first focusable index, or -1 once every slot
	 * has been checked without a match. With 5 items, 4 wraps to 0, and a start of -1 begins at 0.
	 */
	private int nextFocusable(int i)
	{
		if (itemCount == 0)
		{
			return -1;
		}

		int total = itemCount;

		do
		{
			i = (i + 1) % itemCount;
		} while (total-- > 0 && !(isFocusable(i)));

		if (total < 0)
		{
			i = -1;
		}

		return i;
	}

	/**
	 * A start of -1 is treated as 0, so the backward search begins at the last item: with 5 items
	 * it checks 4 first.
	 */
	private int prevFocusable(int i)
	{
		if (itemCount == 0)
		{
			return -1;
		}

		if (i == -1)
		{
			i = 0;
		}

		int total = itemCount;

		do
		{
			i = ((i + itemCount) - 1) % itemCount;
		} while (total-- > 0 && !(isFocusable(i)));

		if (total < 0)
		{
			i = -1;
		}

		return i;
	}

	private boolean isFocusable(int i)
	{
		int state = itemStates[i];

		if (state != 0
			&& state != 3
			&& state != 4
			&& state != 5
			&& state != 7)
		{
			return false;
		}

		return true;
	}

	/**
	 * Greedy wrap by pixel width. A line breaks after its last space, else after the last '.' or
	 * '/', else before the character that overflowed. The two-character backslash-n sequence
	 * starts a new paragraph, which is why i skips 2 past it. The first `first` lines are narrower
	 * by indent, and empty text gives one empty line.
	 */
	private static String[] wrapLines(String text, int avail, int indent, int first, boolean preferLayout)
	{
		char[] articles = new char[]{'.', '/'};
		Font2 font = wrapFont;
		// An outlined font with no bitmap loses 2 pixels of width.
		avail -= (font.bitmap == null && font.outlined) ? 2 : 0;
		int startIndex = 0;
		int endIndex = 0;
		int textLen = text.length();
		Vector vector = new Vector();
		int numLines = 0;

		if (text.length() == 0)
		{
			vector.addElement(text);
		}

		while (endIndex < textLen)
		{
			if ((endIndex = text.indexOf("\\n", startIndex)) == -1)
			{
				endIndex = textLen;
			}

			boolean endOfParagraph = false;

			while (!endOfParagraph)
			{
				int i = startIndex;
				int i2 = 0;
				int i3 = -1;
				int i4 = avail;

				if (numLines < first)
				{
					i4 -= indent;
				}

				while (i2 <= i4 && i < endIndex)
				{
					char ch = text.charAt(i);
					i2 += wrapFont.charWidth(ch);

					i++;

					if (ch == ' ')
					{
						i3 = i;
					}
				}

				if (i == endIndex && i2 <= i4)
				{
					endOfParagraph = true;
				}
				else if (i3 != -1)
				{
					// i3 points just past the space, so the line ends before the space and i++
					// below skips it.
					i = i3 - 1;
				}
				else
				{
					i--;
					boolean a = false;

					for (int j = i; j > startIndex && !a; j--)
					{
						char ch = text.charAt(j);

						for (int k = articles.length; --k >= 0 && !a; )
						{
							if (ch == articles[k])
							{
								i = j + 1;
								a = true;
							}
						}
					}
				}

				vector.addElement(text.substring(startIndex, i));
				numLines++;

				if ((endOfParagraph) && (i < textLen))
				{
					i += 2;
				}
				else if (i3 != -1)
				{
					i++;
				}

				startIndex = i;
			}
		}

		String[] result = new String[vector.size()];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = (String)vector.elementAt(i);
		}

		wrapFont = null;
		return result;
	}

	/**
	 * Sets item i's blink pattern, creating the array for every item on first use; paintItem hides
	 * the item during the odd-numbered durations.
	 */
	public final void setFrames(int i, int[] frames)
	{
		if (itemFrames == null)
		{
			itemFrames = new int[itemCount][];
		}

		itemFrames[i] = frames;
	}

}
