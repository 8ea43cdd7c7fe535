/*
 * Shows a link screen built from device properties. The constructor reads the link (property 10),
 * a timeout in seconds (11) and a launch limit (12), and counts launches in record "pc". handleKey
 * sets state, and update builds three MenuLists lazily, shows menus[state] and acts on the result
 * of the chosen menu. paint and onPointer forward to the shown menu, and once a result finishes
 * the screen, update calls destroyApp on the launcher.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable {

    public GameScreen() {
        url = Device.getProperty(10);
        hasUrl = (url != null);
        // Only the exact value "nolink" disables the link; a missing url leaves this true but
        // hasUrl false, which update, paint, handleKey and onPointer check first.
        linkEnabled = !"nolink".equals(url);

        String t = Device.getProperty(11);

        if (t != null) {
            // Seconds become milliseconds: "30" becomes 30000.
            timeoutMs = Integer.parseInt(t) * 1000;
        }

        String ma = Device.getProperty(12);
        if (ma != null) {
            maxAttempts = Integer.parseInt(ma);

            // launch counter kept in record "pc"
            if (maxAttempts != 0) {
                // Launches are counted in one byte; when no record exists a new one is made, so
                // the first launch stores 1.
                byte[] attemptsData = Device.loadRecord("pc");
                if (attemptsData != null) {
                    attempts = attemptsData[0];
                } else {
                    attemptsData = new byte[1];
                }
                attemptsData[0] = (byte) (++attempts);
                Device.saveRecord("pc", attemptsData);

                // With a limit of 3, the fourth launch stores 4 and starts in state 1.
                if (attempts > maxAttempts) {
                    state = 1; // attempts used up
                }
            }
        }
    }

    /**
     * Key 2 returns to the intro, or to the status menu once launches exceed the limit; key 4
     * opens the closing menu. The switch shows on the next update.
     */
    public final boolean handleKey(int key) {
        if (!hasUrl) return false;
        if (key == 2) {
            Device.clearSoftKeys();
            if (attempts > maxAttempts) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        if (key == 4) {
            exitPending = false;
            state = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 without a link, 0 once finished, 4 after an exit choice and 0 otherwise.
     */
    public final int update(int dt) {
        if (!hasUrl) {
            return 2;
        }

        if (finished) {
            return 0;
        }

        int result = 0;
        if (menus == null) {
            buildMenus();
        }

        // A state change leaves menu pointing at the old list, so this frame swaps in menus[state]
        // and resets it instead of updating it.
        if (menu != null && menu == menus[state]) {
            int[] menuResult = menu.update(dt);
            if (menuResult != null) {

                // Results 1 and 5 request exit, 24 opens the link and finishes, and 6 finishes
                // without opening it.
                if (menuResult[1] == 1) {
                    exitPending = true;
                    result = 4;
                } else if (menuResult[1] == 24) {
                    // open the link
                    AppLauncher.openUrl(url);
                    finished = true;
                } else if (menuResult[1] == 5) {
                    exitPending = true;
                    result = 4;
                } else if (menuResult[1] == 6) {
                    finished = true;
                }
            }
        } else {
            menu = menus[state];
            menu.reset();
        }

        // Dropping the menus makes the next update rebuild them from state 0 with current texts.
        if (result != 0) {
            // reset to first menu
            state = 0;
            Device.clearSoftKeys();
            menu = null;
            menus = null;
        }

        // terminate the MIDlet once finished
        if (finished) {
            // Any exception from destroyApp is ignored, so update still returns its result.
            try {
                AppLauncher.instance.destroyApp(false);
            } catch (Exception ex) {
            }
        }

        return result;
    }

    public final void paint(Graphics g) {
        if (!hasUrl) return;

        if (menu != null) {
            menu.paint(g, 0, 0);
        }
    }

    public final void onPointer(int x, int y) {
        if (hasUrl && !finished) {
            if (menu != null) {
                // Pointer coordinates go to the menu's handleKey.
                menu.handleKey(x, y);
            }
        }
    }

    public final void run() {
        // intentionally empty
    }

    private String url;
    boolean hasUrl;
    private boolean linkEnabled;

    private int attempts;
    private int maxAttempts;
    int timeoutMs;

    private MenuList[] menus;
    private MenuList menu;

    private boolean finished;
    boolean exitPending;

    int state;

    int extra;

    /**
     * Builds the intro, status and closing menus; the strings join their parts with a backslash
     * followed by n, not a newline character.
     */
    public final void buildMenus() {
        String str1 = Device.getText(267);
        String status;

        if (maxAttempts > 0) {
            // Remaining launches: a limit of 3 with attempts at 1 shows 3.
            str1 += "\\n" + Device.format(Device.getText(268),
                    new String[]{((maxAttempts - attempts) + 1) + ""});

            if (attempts > maxAttempts) {
                status = Device.getText(269);
            } else {
                status = Device.getText(270);
            }
        } else {
            status = Device.getText(270);
        }
        String str2;
        String str3;
        if (linkEnabled) {
            // Code 24, used as a soft key below, is registered only when the link is enabled.
            Device.register(24, 271, null, 0);
            str2 = status + "\\n" + Device.getText(272);
            str3 = Device.getText(273);
        } else {
            str3 = Device.getText(274);
            str2 = status + "\\n" + str3;
        }

        menus = new MenuList[3];
        String str4 = Device.getText(275);

        // menu 0: intro with remaining attempts
        menus[0] = AppLauncher.instance.createMenu();
        menus[0].init(1, 2, 0);
        menus[0].setTitle(str4, (Image) null, 1);
        menus[0].setItem(1, 1, str1, null, 0);
        // The soft key codes set here, 1, 5, 6 and 24, are the values update checks in the menu
        // result.
        menus[0].softKeys[0] = 1;
        menus[0].layout(Device.getWidth(), Device.getHeight(), false);

        // menu 1: status text
        menus[1] = AppLauncher.instance.createMenu();
        menus[1].init(1, 2, 0);
        menus[1].setTitle(str4, (Image) null, 1);
        menus[1].setItem(1, 1, str2, null, 0);
        if (linkEnabled) {
            menus[1].softKeys[0] = 24;
        }
        menus[1].softKeys[1] = 6;
        menus[1].layout(Device.getWidth(), Device.getHeight(), false);

        // menu 2: closing text
        menus[2] = AppLauncher.instance.createMenu();
        menus[2].init(1, 2, 0);
        menus[2].setTitle(str4, (Image) null, 1);
        menus[2].setItem(1, 1, str3, null, 0);
        if (linkEnabled) {
            menus[2].softKeys[0] = 24;
        }
        // After the limit, the closing menu's right soft key finishes (6) instead of requesting
        // exit (5).
        if (attempts > maxAttempts) {
            menus[2].softKeys[1] = 6;
        } else {
            menus[2].softKeys[1] = 5;
        }
        menus[2].layout(Device.getWidth(), Device.getHeight(), false);
    }

    public final String getLinkText() {
        // Returns null when there is no link.
        if (!hasUrl) return null;
        return Device.getText(46);
    }
}
