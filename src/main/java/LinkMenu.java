/*
 * Turns a link list from device property 5 into one MenuList page per usable link, plus menus for
 * the no-link and failure cases, all held in static fields. loadLinks splits the property on
 * "!.!", tags each URL with query parameters and lets DCHOC-GMG-n properties replace or remove
 * entries. buildMenu resolves text and image ids and passes them, with those URLs, to setupCore,
 * which keeps only the non-null URLs.
 */
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {

    // ---------------------------------------------------------------
    // Runnable — opens url, page becomes -1 on failure
    // ---------------------------------------------------------------
    public final void run()

    {
        // page is only written on failure; a successful open leaves it unchanged.
        if (!AppLauncher.openUrl(url)) {
            page = -1;
        }
    }

    // ---------------------------------------------------------------
    // loadLinks — splits config entry 5 on "!.!", overridden by DCHOC-GMG-n
    // ---------------------------------------------------------------
    public static String[] loadLinks() {
        String linkStr = Device.getProperty(5);
        if (linkStr == null) {
            return new String[]{"none"};
        }
        int linkCount = 0;
        int pos = 0;
        // Counts segments: "a!.!b" gives 2 and "a!.!!.!b" gives 3, a trailing separator adds none,
        // and an empty property gives an empty array.
        while (pos < linkStr.length()) {
            linkCount++;
            pos = linkStr.indexOf("!.!", pos);
            if (pos == -1) break;
            pos += "!.!".length();
        }
        String[] urls = new String[linkCount];
        int start = 0;
        String lang = Device.getText(264);
        for (int i = 0; i < urls.length; i++) {
            int end = linkStr.indexOf("!.!", start);
            if (end == -1) end = linkStr.length();
            // An empty segment, such as the one between two adjacent separators, becomes "nolink".
            if (start < end) {
                String raw = linkStr.substring(start, end);
                // "none" leaves the entry null, so setupCore makes no page for it.
                if ("none".equals(raw)) {
                    urls[i] = null;
                } else if ("nolink".equals(raw)) {
                    urls[i] = "nolink";
                } else {
                    // Each parameter is appended only when its key text appears nowhere in the
                    // URL; the language check looks for "lng" without the equals sign.
                    if (raw.indexOf("aid=") == -1) raw += "&aid=APP_ID";
                    if (raw.indexOf("clk=") == -1) raw += "&clk=0";
                    if (raw.indexOf("car=") == -1) raw += ("&car=" + Device.getProperty(2));
                    if (raw.indexOf("lng") == -1) raw += ("&lng=" + lang);
                    urls[i] = raw;
                }
            } else {
                urls[i] = "nolink";
            }
            String gmgUrl = Device.getProperty("DCHOC-GMG-" + i);
            // A non-empty override for index i replaces the parsed entry, and "none" or a value
            // equal to property 25 removes it.
            if (gmgUrl != null && !gmgUrl.equals("")) {
                gmgUrl = gmgUrl.trim();
                if (gmgUrl.equals("none") || gmgUrl.equals(Device.getProperty(25))) {
                    gmgUrl = null;
                }
                urls[i] = gmgUrl;
            }
            // Skips past the separator; after the last segment start runs beyond the string, but
            // the loop has ended by then.
            start = end + "!.!".length();
        }
        return urls;
    }


    static int confirmCode;

    public static int returnPage;
    static int page;
    static String url;
    static int shownPage;
    static int elapsed;
    static MenuList[] pages;
    static MenuList failMenu;
    static MenuList noLinkMenu;


    static int[][] gridTable;

    static MenuList active;


    static String[] links;
    static int pageCount;

    static Image leftArrow;
    static Image rightArrow;

    /**
     * icons, linkLists and hintLists need at least titles.length entries, and urls no more than
     * that, because setupCore reads the resolved arrays at every url index.
     */
    static void buildMenu(int[] titles, int[] icons,
                          int[] linkLists, int[] hintLists,
                          String[] urls, int uid, int tp) {
        String[] title = new String[titles.length];
        Image[] iconImg = new Image[titles.length];
        String[] link = new String[titles.length];
        Image[] hint = new Image[titles.length];
        for (int i = 0; i < titles.length; i++) {
            title[i] = Device.getText(titles[i]);
            iconImg[i] = Device.loadImage(icons[i]);
            link[i] = Device.getText(linkLists[i]);
            hint[i] = Device.loadImage(hintLists[i]);
        }
        setupCore(titles.length, title, iconImg, link, hint, urls, uid, tp);
    }

    private static void setupCore(int titleCount, String[] title, Image[] titleImg,
                                  String[] link, Image[] linkImg,
                                  String[] urls, int uid, int height) {

        links = urls;
        pageCount = 0;
        // Null entries make no page, so pageCount counts the rest.
        for (int k = 0; k < urls.length; k++) {
            if (urls[k] != null) pageCount++;
        }
        confirmCode = 34;
        int rowWidth = 0;

        // Arrow images load only when there are at least two pages, and their widths plus 10 px
        // narrow every page layout; arrows 8 px wide leave each page 26 px narrower.
        if (pageCount > 1) {
            leftArrow = Device.loadImage(65536);
            rightArrow = Device.loadImage(65537);
            rowWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }

        // links is rebuilt to hold only the non-null entries; pages[n] belongs to links[n].
        links = new String[pageCount];
        pages = new MenuList[pageCount];
        int idx = 0;
        for (int z = 0; z < urls.length; z++) {
            if (urls[z] != null) {
                links[idx] = urls[z];
                // A hint image raises the third init argument to 1 and takes item 0, which pushes
                // the text to item 1.
                int linksUsed = 0;
                Image imgA = null;
                if (titleImg[z] != null) imgA = titleImg[z];
                String textA = null;
                if (title[z] != null) textA =title[z];
                Image imgB = null;
                String textB = null;
                if (linkImg[z] != null) {
                    imgB = linkImg[z];
                    linksUsed = 1;
                }
                if (link[z] != null) textB = link[z] + Device.paragraphBreaks(2);

                MenuList m = AppLauncher.instance.createMenu();
                m.init(1, 2, linksUsed);
                m.setTitle(textA, imgA, 1);
                if (imgB != null) {
                    m.setItem(0, 1, null, new Image[]{imgB}, 0);
                    m.setItem(1, 1, textB, null, 0);
                } else {
                    m.setItem(0, 1, textB, null, 0);
                }
                // The left soft key carries confirmCode 34 and the right soft key carries 5.
                m.softKeys[0] = confirmCode;
                m.softKeys[1] = 5;

                m.layout(Device.getWidth() - rowWidth, Device.getHeight(), false);
                pages[idx] = m;
                idx++;
            }
        }

        // Both fallback menus share heading 49 and offer soft key 1; only their message text
        // differs.
        String heading = Device.getText(49);
        noLinkMenu = AppLauncher.instance.createMenu();
        noLinkMenu.init(1, 1, 0);
        noLinkMenu.setTitle(heading, null, 1);
        noLinkMenu.setItem(0, 1, Device.getText(265), null, 0);
        noLinkMenu.softKeys[0] = 1;
        noLinkMenu.layout(Device.getWidth(), Device.getHeight(), false);

        failMenu = AppLauncher.instance.createMenu();
        failMenu.init(1, 1, 0);
        failMenu.setTitle(heading, null, 1);
        failMenu.setItem(0, 1, Device.getText(266), null, 0);
        failMenu.softKeys[0] = 1;
        failMenu.layout(Device.getWidth(), Device.getHeight(), false);
    }
}
