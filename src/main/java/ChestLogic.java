/*
 * Drives the screens of a menu-based MIDP game. For each numbered state it advances timers and
 * sub-screens, paints, routes key events, runs menu commands, answers menu conditions and labels,
 * and loads or frees resources in numbered steps. A state is entered through enterState. After
 * that, updateNode, paint and handlePointer are called with the same state id, and updateNode
 * returns -1 to stay or another value to leave. Language, volume and the more-games flag are read
 * in the constructor and written by saveSettings in the same order. Much state is shared through
 * statics of LinkMenu, MenuList, GameBoard and Device, and updateMusic picks the track from the
 * state and the board's progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves every state. Per-screen data (scroll, popup, dialog, menus) lives in fields,
 * while the flags that pause, triggerBonus and checkCondition exchange are static. The constructor
 * publishes the object in instance.
 */
public final class ChestLogic {
    /**
     * Scroll values for state 37 are fixed point with 8 fractional bits. paint shifts them right
     * by 8 to get pixels.
     */
    private int scrollVelocity = 0;
    private int scrollPosition = 0;
    /**
     * Target scroll position, set on entering state 37 to (board height − 2 × margin) << 8. With a
     * height of 300 and a margin of 10 that is 280 << 8 = 71680.
     */
    private int scrollLimit = 0;
    private DCChest chest;
    private GameBoard gameState;
    private Sprite popup;
    /**
     * Countdown for the state 36 popup, in the same units as elapsed. It starts at 3600, and a
     * select sets it to 0 to skip the rest.
     */
    private int popupTimer;
    /**
     * State 37 sub-phase: 1 while the scroll settles, 2 while pauseTimer counts down before
     * leaving.
     */
    private int phase;
    private int pauseTimer;
    private MenuList currentMenu;
    private MenuList previousMenu;
    /**
     * State id most recently passed to enterState as the target. pause and several enterState
     * checks read it.
     */
    public int currentState;
    /**
     * Focus index of the menu that was current before the latest enterState. checkCondition(58)
     * compares chapter progress against it.
     */
    private int menuFocus;
    /**
     * When set, the next updateNode re-selects music and clears the flag.
     */
    public static boolean restartMusic;
    /**
     * Set together with pendingSkip by pause, and consumed together by updateNode in state 44.
     */
    private static boolean pendingAction;
    private static boolean pendingSkip;
    /**
     * Stays false until the first select or type 3 key event. Until then updateMusic picks no
     * track, so nothing plays.
     */
    private boolean hasInteracted;
    /**
     * Track id last passed to Device.playMusic, or -1 for none. It is static so pause and
     * updateNode can force a restart.
     */
    public static int currentTrack;
    private boolean linkOpened;
    /**
     * Language index, -1 when unset. checkCondition(54) reports whether it is still -1.
     */
    private int language;
    /**
     * Starts false and changes only through commands 1, 4, 5 and 17. While false, updateMusic
     * picks no track.
     */
    private boolean soundOn;
    /**
     * Six values compared with the low 4 bits of the last six type 0 key codes in state 0.
     */
    private static final int[] cheatSequence = {8, 6, 8, 3, 6, 2};
    /**
     * Ring buffer of the last six masked key codes. cheatIndex counts presses and picks the slot
     * to write.
     */
    private int[] cheatInput;
    private int cheatIndex;
    /**
     * Message box built in load step 1 of kind 0 and shown while overlayTimer is positive, for
     * 6000 after a successful sequence.
     */
    private MenuList overlayMenu;
    private int overlayTimer;
    /**
     * True when device property 5 is present. It decides whether menu 0 items 1 and 8 can appear.
     */
    private boolean hasMoreGames;
    /**
     * Set true by the constructor. It gates stageView calls and the back shortcut.
     */
    private static boolean isReady;
    /**
     * True when the stage view had link text at construction. addSpriteItem then puts that text on
     * menu 0 items 0 and 13.
     */
    private boolean hasCaption;
    private GameScreen stageView;
    private MenuList languageMenu;
    /**
     * Set by triggerBonus. The next updateNode consumes it and returns 65 before doing anything
     * else.
     */
    private boolean backRequested;
    /**
     * Result of stageView.handleKey(2), taken on entering state 55 while ready. Conditions 55 and
     * 71 read it.
     */
    private static boolean bonusAvailable;
    /**
     * Small plain monospace font used by language menus 7 and 8. It stays null if creation throws,
     * and commands 4 and 5 clear it.
     */
    private Font2 languageFont;
    /**
     * True when device property 10 is present. saveSettings then brackets each write with
     * Device.setSaving(true) and setSaving(false).
     */
    private static final boolean featureLocked;
    /**
     * The state left by the latest enterState. updateMusic uses it to skip music changes coming
     * back from the link menu.
     */
    private int lastState;
    /**
     * True only while state 44 is current. updateNode then skips the repaint request during board
     * phase 2.
     */
    private boolean inPlayState;
    /**
     * Persisted in the settings record and set by command 59. It chooses between menu 0 items 1
     * and 8.
     */
    private static boolean moreGamesSeen;
    /**
     * Result of stageView.handleKey(2) from kind 3 step 0. Step 1 builds the stage menus only when
     * it is true.
     */
    private boolean bonusFlag;
    private boolean hasInfo;
    /**
     * True once the last chest image step of kind 0 has run. Later kind 0 steps then do nothing
     * until unloadKind(0, …) clears it.
     */
    private boolean loaded;
    public static ChestLogic instance;
    /**
     * Id of the last kind passed to getKindSteps, -1 before any.
     */
    public static int lastCommandId;
    /**
     * Set by command 37 when the language really changes. getNodeSteps(4) returns 4 once and
     * clears it.
     */
    private boolean languageChanged = false;
    /**
     * Info box shown in state 34. enterState creates it, enterState clears it on every state
     * change, and it takes key events before the current state does.
     */
    private MenuList dialogMenu;
    private Sprite dialogImage;
    /**
     * Outer frame of the dialog. The menu itself is placed 2 pixels inside it on every side.
     */
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Height of DCChest.defaultText, filled in by loadFontHeight.
     */
    public static int fontHeight;

    /**
     * Builds the board, reads the device properties that switch features, and then restores saved
     * settings. A saved language or volume overrides the defaults set just before.
     */
    public ChestLogic(DCChest ic, Font2 font2, Font2 font22) {
        language = -1;
        cheatInput = new int[cheatSequence.length];
        chest = ic;
        gameState = new GameBoard();
        // Only whether a property is present matters here. Its value is not read.
        hasMoreGames = Device.getProperty(5) != null;
        hasInfo = Device.getProperty(23) != null;
        isReady = true;
        stageView = Device.getGameScreen();
        hasCaption = stageView.getLinkText() != null;
        try {
            // Any IOException is swallowed and languageFont stays null. Menus 7 and 8 then get
            // null fonts.
            languageFont = new Font2(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException ex) {
        }
        gameState.initialize();
        currentTrack = -1;
        // Property 7 makes the device language the default. A settings record read below replaces
        // it.
        if (Device.getProperty(7) != null) {
            language = Device.getLanguage();
        }
        // The settings record holds the language (int), then the volume (int), then moreGamesSeen
        // (boolean), in the order saveSettings writes them. If the record is short or damaged,
        // reading stops at the failing read, and values read before it stay applied.
        byte[] data = Device.loadRecord("settings");
        if (data != null) {
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                language = dataInputStream.readInt();
                // Resources are reloaded at once for the saved language, before the volume is
                // read. A record cut short after the language still changes the language.
                chest.reloadResources(language);
                int volume = dataInputStream.readInt();
                Device.setVolume(volume);
                Device.applyVolume(volume);
                moreGamesSeen = dataInputStream.readBoolean();
                dataInputStream.close();
            } catch (IOException ex2) {
            }
        }
        // Published last, so instance refers to a fully built object.
        instance = this;
    }

    public final void pause() {
        // Clearing currentTrack makes the next updateMusic start the music again.
        currentTrack = -1;
        // Only an interrupted game is marked: state 44, board phase not 1, and a transition other
        // than 0, hold or skip. updateNode(44) then may jump to state 14 instead of resuming.
        if (gameState.transition != 0 && gameState.transition != GameBoard.TRANSITION_HOLD && gameState.transition != GameBoard.TRANSITION_SKIP && gameState.gamePhase != 1 && this.currentState == 44) {
            pendingAction = true;
            pendingSkip = true;
        }
        // State 11 keeps its sound. Every other state stops sound and restarts the DCChest phase 3
        // sequence from time zero.
        if (this.currentState != 11) {
            Device.stopSound();
            DCChest.phase = 3;
            DCChest.phaseTimer = 0;
        }
    }

    /**
     * Advances state n by elapsed and returns -1 to stay. Other values come from the state's own
     * update or from fixed cases: -2 when a timed or sub-screen state ends, -3 when the link menu
     * ends, 65 when back is requested, and 14, 38 or a LockPuzzle or ChestMenu result in states 44
     * to 53.
     */
    public final int updateNode(int n, int elapsed) {
        if (!inPlayState || GameBoard.current.gamePhase != 2) {
            AppLauncher.needsRepaint = true;
        }
        if (backRequested) {
            backRequested = false;
            return 65;
        }
        // This chooses the music for the current state, then clears currentTrack. The next
        // updateMusic therefore starts the track again even if it is the same one.
        if (restartMusic) {
            restartMusic = false;
            updateMusic(n);
            currentTrack = -1;
        }
        // Text animation time grows here and is reset to 0 by enterState.
        TextRenderer.elapsed += elapsed;
        if (dialogMenu != null) {
            dialogMenu.update(elapsed);
        }
        if (isReady && backRequested) {
            Device.stopSound();
            backRequested = false;
            return 65;
        }
        switch (n) {
            case 36: {
                // Leaves with -2 when the popup animation finishes or the timer drops below zero.
                // With no popup loaded the state ends on its first update.
                if (popup != null) {
                    popup.update(elapsed);
                    popupTimer -= elapsed;
                    if (!popup.isFinished() && popupTimer >= 0) {
                        break;
                    }
                    return -2;
                }
                return -2;
            }
            case 37: {
                // The scroll speeds up by 448 (1.75 pixels) on every call, whatever elapsed is. On
                // overshoot it is clamped and bounces back at a third of the speed. For example,
                // speed 3000 at the limit becomes −1000, then −552 and −104 on the next calls, and
                // then turns positive again.
                if (phase == 1) {
                    scrollVelocity += 448;
                    scrollPosition += scrollVelocity;
                    if (scrollPosition > scrollLimit) {
                        scrollPosition = scrollLimit;
                        scrollVelocity = -(scrollVelocity / 3);
                    }
                    // The scroll settles only when it sits exactly at the limit and its speed is
                    // below one step. setPhase(2) then restarts pauseTimer at 1500.
                    if (Math.abs(scrollVelocity) < 448 && scrollPosition == scrollLimit) {
                        setPhase(2);
                    }
                }
                if (phase == 2) {
                    pauseTimer -= elapsed;
                }
                // This is checked in both phases, but pauseTimer falls only in phase 2, or jumps
                // to -1 when a key skips the intro.
                if (pauseTimer < 0) {
                    return -2;
                }
                break;
            }
            case 40: {
                AppLauncher.needsRepaint = true;
                int result = 0;
                LinkMenu.elapsed += elapsed;
                int outcome;
                // With no links at all the menu ends at once with outcome 2.
                if (LinkMenu.links.length == 0) {
                    outcome = 2;
                } else {
                    MenuList page = null;
                    // Page codes: 0 and above index pages, -1 is the failure page and -2 the
                    // no-link page. The update after a page change only switches and resets the
                    // menu, and picks are read from the next update on.
                    if (LinkMenu.page >= 0) {
                        page = LinkMenu.pages[LinkMenu.page];
                    } else if (LinkMenu.page == -1) {
                        page = LinkMenu.failMenu;
                    } else if (LinkMenu.page == -2) {
                        page = LinkMenu.noLinkMenu;
                    }
                    if (LinkMenu.active != null && LinkMenu.active == page) {
                        int[] picked;
                        if ((picked = LinkMenu.active.update(elapsed)) != null) {
                            // On the failure page any pick ends the menu. On the no-link page a
                            // pick returns to the page that was showing before.
                            if (LinkMenu.shownPage < 0) {
                                if (LinkMenu.shownPage == -2) {
                                    LinkMenu.page = LinkMenu.returnPage;
                                } else {
                                    result = 2;
                                }
                            } else if (picked[1] == LinkMenu.confirmCode) {
                                // The link text "nolink" shows the no-link page and remembers the
                                // current page. Any other link is run, and if that leaves page at
                                // -1 the failure page is shown.
                                if ((LinkMenu.url = LinkMenu.links[LinkMenu.shownPage]).equals("nolink")) {
                                    LinkMenu.returnPage = LinkMenu.shownPage;
                                    LinkMenu.page = -2;
                                } else {
                                    new LinkMenu().run();
                                    boolean opened = LinkMenu.page != -1;
                                    if (opened) {
                                        result = 1;
                                    } else {
                                        LinkMenu.page = -1;
                                    }
                                }
                            } else {
                                // A pick that is not the confirm code closes the menu without
                                // opening anything.
                                result = 2;
                            }
                        }
                    } else {
                        LinkMenu.shownPage = LinkMenu.page;
                        LinkMenu.active = page;
                        page.reset();
                    }
                    // On closing, all LinkMenu statics are dropped, so the next visit has to build
                    // its menus again.
                    if (result != 0) {
                        LinkMenu.shownPage = 0;
                        LinkMenu.page = 0;
                        Device.clearSoftKeys();
                        LinkMenu.active = null;
                        LinkMenu.pages = null;
                        LinkMenu.failMenu = null;
                        LinkMenu.noLinkMenu = null;
                        LinkMenu.leftArrow = null;
                        LinkMenu.rightArrow = null;
                    }
                    outcome = result;
                }
                // Result 1 means a link was opened. linkOpened then makes the next enterState skip
                // updateMusic once. Both results leave through -3.
                if (outcome != 0) {
                    linkOpened = outcome == 1;
                    return -3;
                }
                break;
            }
            case 41:
            case 42:
            case 45:
            case 46: {
                // While ready, sound is stopped on every update of these states. Any non-zero
                // stage view result ends the state. When not ready, the stage view does not update
                // at all.
                if (isReady) {
                    Device.stopSound();
                    if (stageView.update(elapsed) != 0) {
                        return -2;
                    }
                }
                break;
            }
            case 43:
            case 50:
            case 51:
            case 52: {
                // Here only stage view result 4 ends the state, and other results keep it running.
                if (stageView.update(elapsed) == 4) {
                    return -2;
                }
                break;
            }
            case 44: {
                // Both flags are set together by pause and consumed here once. The jump to 14
                // happens only for board phases 1–4 and 10. In other phases the board updates
                // normally.
                if (pendingAction && pendingSkip) {
                    pendingAction = false;
                    pendingSkip = false;
                    if (GameBoard.current.gamePhase != 0) {
                        if (GameBoard.current.gamePhase < 5 || GameBoard.current.gamePhase == 10) {
                            return 14;
                        }
                    }
                }
                int update;
                // Board results: 1 leads to state 14, 4 to state 38 and 2 ends with -2. Any other
                // result keeps the board running.
                if ((update = gameState.update(elapsed)) == 1) {
                    return 14;
                }
                if (update == 4) {
                    return 38;
                }
                if (update == 2) {
                    return -2;
                }
                break;
            }
            case 47:
            case 48:
            case 49: {
                int update2;
                // Any result except -1 ends the puzzle. The board round is reset before the result
                // is returned as the next state.
                if ((update2 = LockPuzzle.update(elapsed)) != -1) {
                    GameBoard.current.resetRound();
                    return update2;
                }
                break;
            }
            case 53: {
                int update;
                // Result -2 means a chest was picked. The level at ChestMenu.selectedIndex is
                // selected and started before the result is returned.
                if ((update = ChestMenu.update(elapsed)) == -2) {
                    this.gameState.selectLevel(ChestMenu.selectedIndex);
                    this.gameState.startLevel();
                }
                // Returning here skips the overlay countdown below for state 53.
                return update;
            }
            default:
                break;
        }
        // The overlay countdown runs only for states that break out of the switch, such as state
        // 0.
        if (overlayTimer > 0) {
            if (overlayMenu != null) {
                overlayMenu.update(elapsed);
            }
            overlayTimer -= elapsed;
        }
        return -1;
    }

    public final void paint(int n, Graphics graphics) {
        switch (n) {
            case 0: {
                if (overlayMenu != null && overlayTimer > 0) {
                    overlayMenu.paintAtOrigin(graphics);
                }
                break;
            }
            case 36: {
                // 16777215 is 0xFFFFFF, so the screen is cleared to white before the popup is
                // drawn centred.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                if (popup != null) {
                    popup.paint(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
                    return;
                }
                break;
            }
            case 37: {
                MenuList.paintBackdrop(graphics);
                if (DCChest.background != null) {
                    // Anchor 17 is HCENTER | TOP. The image starts scrollLimit pixels below 2 ×
                    // margin and reaches that line once scrollPosition equals scrollLimit.
                    Device.drawImage(graphics, DCChest.background, gameState.width >> 1, (gameState.margin << 1) + (scrollLimit - scrollPosition >> 8), 17);
                    return;
                }
                int n2;
                // With no background, the intro lines are drawn without scrolling. Example: height
                // 320, footer 40, text height 60 and margin 8 give (280 >> 1) = 140 > 60, so the
                // text starts at 140 − 60 − 8 = 72. Otherwise the block is centred in the space
                // left by the footer.
                if (gameState.height - gameState.footerHeight >> 1 > gameState.textHeight) {
                    n2 = (gameState.height - gameState.footerHeight >> 1) - gameState.textHeight - gameState.margin;
                } else {
                    n2 = gameState.height - (gameState.textHeight + gameState.margin + gameState.footerHeight) >> 1;
                }
                for (int i = 0; i < gameState.introLines.length; ++i) {
                    DCChest.defaultText.drawString(graphics, gameState.introLines[i], gameState.width >> 1, n2 + i * DCChest.defaultText.getHeight(), 17);
                }
                break;
            }
            case 38:
                return;
            case 39:
                return;
            case 40: {
                if (LinkMenu.shownPage < 0) {
                    if (LinkMenu.shownPage == -1) {
                        LinkMenu.failMenu.paint(graphics, 0, 0);
                    }
                    if (LinkMenu.shownPage == -2) {
                        LinkMenu.noLinkMenu.paint(graphics, 0, 0);
                    }
                    return;
                }
                // With more than one page the menu shifts right by one arrow width plus 5 to make
                // room for the left arrow.
                if (LinkMenu.active != null) {
                    int offset = 0;
                    if (LinkMenu.pageCount > 1) {
                        offset = LinkMenu.rightArrow.getWidth() + 5;
                    }
                    LinkMenu.active.paint(graphics, offset, 0);
                    if (LinkMenu.shownPage > -1 && LinkMenu.pageCount > 1) {
                        // arrows bounce sideways over time
                        int bounce = LinkMenu.elapsed / 120 % 5;
                        Device.drawImage(graphics, LinkMenu.leftArrow, 5 - bounce, Device.getHeight() / 2, 6);
                        Device.drawImage(graphics, LinkMenu.rightArrow, Device.getWidth() - 5 + bounce, Device.getHeight() / 2, 10);
                    }
                }
                return;
            }
            case 41:
            case 42:
            case 45:
            case 46: {
                // White background first, because the stage view in these states does not cover
                // the whole screen itself.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                stageView.paint(graphics);
                return;
            }
            case 43:
            case 50:
            case 51:
            case 52: {
                stageView.paint(graphics);
                return;
            }
            case 44: {
                gameState.paint(graphics);
                return;
            }
            case 47:
            case 48:
            case 49: {
                LockPuzzle.paint(graphics);
                return;
            }
            case 53: {
                ChestMenu.render(graphics);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Switches from state n to state n2, with currentMenu as the menu of n2. It runs n2's entry
     * setup, sets the music, keeps the old menu as background where needed, and then commits
     * currentMenu and currentState. Board transitions are applied last.
     */
    public final void enterState(int n, int n2, MenuList currentMenu) {
        dialogMenu = null;
        dialogImage = null;
        if (n2 == 44) {
            inPlayState = true;
        } else {
            inPlayState = false;
        }
        if (currentMenu != null) {
            // Orientation 1 menus start scrolled to the top, and the entered menu is made
            // interactive again.
            if (currentMenu.orientation == 1) {
                currentMenu.scrollOffset = 0;
            }
            currentMenu.interactive = true;
        }
        TextRenderer.elapsed = 0;
        // The stage view gets event 6 on entering state 10 and event 7 on entering play from
        // states 10 or 31.
        if (isReady) {
            if (n2 == 10) {
                stageView.handleKey(6);
            } else if ((n == 10 || n == 31) && n2 == 44) {
                stageView.handleKey(7);
            }
        }
        switch (n2) {
            case 0: {
                inPlayState = false;
                // Coming back from the link menu focuses item 8 and coming from state 35 focuses
                // item 11. Only a return from state 4 saves settings.
                if (n == 40) {
                    currentMenu.focusItem(8);
                }
                MenuList.compactLayout = false;
                gameState.selection = -1;
                if (n == 4) {
                    saveSettings(true);
                }
                if (n == 35) {
                    currentMenu.focusItem(11);
                }
                break;
            }
            case 13: {
                gameState.newGame();
                gameState.resetRound();
                break;
            }
            case 34: {
                int[] nameIds = {85, 87, 89, 91, 93, 95, 97, 99, 101, 103};
                int index;
                String message;
                // Index 56 and above uses text 254. Below 8 the count is 4 with name 0. Otherwise
                // index − 8 picks name (index − 8) / 6 + 1, and the count is 1 for remainders 0–2
                // and 4 for 3–5. Example: index 17 gives 9, name index 2 (text 89) and count 4.
                if ((index = ChestMenu.selectedIndex) >= 56) {
                    message = Device.getText(254);
                } else {
                    int nameIndex;
                    int count;
                    if (index >= 8) {
                        index -= 8;
                        nameIndex = index / 6 + 1;
                        count = index % 6 / 3 * 3 + 1;
                    } else {
                        nameIndex = 0;
                        count = 4;
                    }
                    message = Device.format(Device.getText(253),
                            new String[]{new StringBuffer().append("").append(count).toString(), Device.getText(nameIds[nameIndex])});
                }
                String title = Device.getText(252);
                dialogImage = null;
                if (title != null) {
                    currentMenu.setTitle(title, (Image) null, 1);
                }
                dialogMenu = new MenuList();
                dialogMenu.init(1, 3, 3);
                if (title != null) {
                    dialogMenu.setTitle(title, (Image) null, 1);
                }
                dialogMenu.setItem(0, 1, message, null, 0);
                // The margin is 8 pixels on a 240-wide screen, scaled for other widths. 176 pixels
                // wide gives 1408 / 240 = 5.
                int margin = 8 * Device.getWidth() / 240;
                dialogWidth = Device.getWidth() - (margin << 1);
                dialogHeight = Device.getHeight() - Device.getSoftKeyHeight() - (margin << 1);
                dialogWidth = dialogMenu.getPreferredWidth(dialogWidth);
                dialogHeight = dialogMenu.getPreferredHeight(dialogWidth, dialogHeight);
                // The dialog keeps at least three quarters of the width and at least half the
                // height, whatever size it prefers. It is then centred in the space above the soft
                // keys.
                if (dialogWidth < Device.getWidth() - (Device.getWidth() >> 2)) {
                    dialogWidth = Device.getWidth() - (Device.getWidth() >> 2);
                }
                if (dialogHeight < Device.getHeight() - (Device.getHeight() >> 1)) {
                    dialogHeight = Device.getHeight() - (Device.getHeight() >> 1);
                }
                dialogX = Device.getWidth() - dialogWidth >> 1;
                dialogY = Device.getHeight() - Device.getSoftKeyHeight() - dialogHeight >> 1;
                // Focus -1 leaves the message item unselected, so the text is not highlighted.
                dialogMenu.focusIndex = -1;
                dialogMenu.setBounds(dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 4);
                break;
            }
            case 36: {
                popupTimer = 3600;
                break;
            }
            case 37: {
                Device.clearSoftKeys();
                setPhase(1);
                final int n3 = GameBoard.current.margin << 1;
                // scrollVelocity is not reset here. pauseTimer is set to 1500 again when
                // setPhase(2) runs.
                scrollLimit = ((gameState.height - n3) << 8);
                scrollPosition = 0;
                pauseTimer = 1500;
                break;
            }
            case 40: {
                MenuList.compactLayout = true;
                break;
            }
            case 43: {
                stageView.handleKey(4);
                break;
            }
            case 47:
            case 48: {
                LockPuzzle.start();
                break;
            }
            case 49: {
                LockPuzzle.start();
                break;
            }
            case 53: {
                ChestMenu.init(n);
                break;
            }
            case 55: {
                // When not ready, bonusAvailable keeps whatever value it had.
                if (isReady) {
                    bonusAvailable = stageView.handleKey(2);
                }
                break;
            }
            default:
                break;
        }
        // lastState holds the state being left. It is set before updateMusic so that the state 40
        // check there sees it.
        lastState = n;
        // linkOpened is set only when the link menu opened a link. The next state change skips
        // updateMusic once and clears the flag.
        if (linkOpened) {
            linkOpened = false;
        } else {
            updateMusic(n2);
        }
        if (this.currentMenu != null) {
            // this.currentMenu still holds the menu being left, because it is replaced further
            // down. menuFocus therefore records where the focus was on the previous screen, and
            // checkCondition(58) compares against that.
            menuFocus = this.currentMenu.focusIndex;
        } else {
            menuFocus = 0;
        }
        // The page browser starts on page 1 of 30 with its label built as "1/30". Both arrow blink
        // counters restart.
        if (n2 == 29) {
            MenuList.currentPage = 0;
            currentMenu.pageLabel = new StringBuffer().append(MenuList.currentPage + 1).append("/").append(30).toString();
            currentMenu.updateDescription();
            currentMenu.layoutItems(false);
            MenuList.prevBlink = 0;
            MenuList.nextBlink = 0;
        }
        int previous = this.currentState;
        boolean fromHint = previous == 59 || previous == 60 || previous == 61 || previous == 62 || previous == 63
                || previous == 64 || previous == 65 || previous == 66 || previous == 67 || previous == 68;
        // Returning from a hint state 59–68 to a level list selects hint previous − 59. For
        // example, leaving state 62 selects hint 3.
        if (fromHint && isSelectState(n2)) {
            int hint;
            switch (this.currentState) {
                case 59:
                    hint = 0;
                    break;
                case 60:
                    hint = 1;
                    break;
                case 61:
                    hint = 2;
                    break;
                case 62:
                    hint = 3;
                    break;
                case 63:
                    hint = 4;
                    break;
                case 64:
                    hint = 5;
                    break;
                case 65:
                    hint = 6;
                    break;
                case 66:
                    hint = 7;
                    break;
                case 67:
                    hint = 8;
                    break;
                case 68:
                    hint = 9;
                    break;
                default:
                    hint = 0;
                    break;
            }
            currentMenu.setHint(hint, true);
            for (int n8 = 0; n8 < MenuList.labels.length; ++n8) {
                // Each label shows one level's stars out of 6, indexed chapter * 6 + level. labels
                // is allocated in loadKindStep step 3.
                MenuList.labels[n8] = new StringBuffer().append(gameState.stars[gameState.chapter * 6 + n8]).append("/").append(6).toString();
            }
        }
        // The star labels are rebuilt on every entry into a level list so they show current
        // results. labels must already exist, which needs kind 0 step 3 to have run.
        if (isSelectState(n2)) {
            for (int n9 = 0; n9 < MenuList.labels.length; ++n9) {
                MenuList.labels[n9] = new StringBuffer().append(gameState.stars[gameState.chapter * 6 + n9]).append("/").append(6).toString();
            }
        }
        // Entering the main menu, or state 15 from state 57, asks the list to focus the latest
        // chapter.
        if (n2 == 0 || (n2 == 15 && n == 57)) {
            MenuList.focusLatestChapter = true;
        }
        if (n2 == 47) {
            gameState.seenFirstPuzzle = true;
        }
        if (n2 == 48) {
            gameState.seenSecondPuzzle = true;
        }
        // The background menu is dropped unless the target is an overlay state (58, 60–68, 26, 28)
        // or the state being left is 34.
        if (n2 != 58 && n2 != 60 && n2 != 61 && n2 != 62 && n2 != 63 && n2 != 64 && n2 != 65 && n2 != 66 && n2 != 67 && n2 != 68 && n2 != 26 && this.currentState != 34 && n2 != 28) {
            previousMenu = null;
        }
        // Leaving the main menu or a chapter or level list keeps that menu so paintWithMenu can
        // draw it under states 12, 6, 26, 34 and 28.
        if (this.currentState == 4 || this.currentState == 0 || this.currentState == 15 || this.currentState == 16
                || this.currentState == 25 || this.currentState == 24 || this.currentState == 23 || this.currentState == 22
                || this.currentState == 21 || this.currentState == 20 || this.currentState == 19 || this.currentState == 18
                || this.currentState == 17) {
            previousMenu = this.currentMenu;
        }
        this.currentMenu = currentMenu;
        currentState = n2;
        // Each pending board transition is applied once to the new menu and then cleared.
        // Transition 0 focuses level % 6, so level 14 focuses item 2. Transitions 2 and 3 ask the
        // board to redraw.
        if (gameState.transition != GameBoard.TRANSITION_NONE) {
            switch (gameState.transition) {
                case 0: {
                    this.currentMenu.focusItem(gameState.level % 6);
                    setState(GameBoard.TRANSITION_NONE);
                    break;
                }
                case 1: {
                    setState(GameBoard.TRANSITION_NONE);
                    break;
                }
                case 2: {
                    gameState.needsRedraw = true;
                    setState(GameBoard.TRANSITION_NONE);
                    break;
                }
                case 3: {
                    gameState.needsRedraw = true;
                    setState(GameBoard.TRANSITION_NONE);
                    break;
                }
                default:
                    break;
            }
        }
        // Leaving state 10 while the board is in phase 11 stops the board.
        if (n == 10 && gameState.gamePhase == 11) {
            gameState.running = false;
        }
    }

    /**
     * The level list states are 16 through 25.
     */
    private static boolean isSelectState(int n) {
        return n == 16 || n == 25 || n == 24 || n == 23 || n == 22 || n == 21 || n == 20 || n == 19 || n == 18 || n == 17;
    }

    /**
     * Passes key event n2 of type n3 to state n. The dialog box sees the event first, and the
     * state's own handler still runs after it.
     */
    public final void handlePointer(int n, int n2, int n3) {
        if (dialogMenu != null) {
            dialogMenu.handleKey(n2, n3);
        }
        final int keyChar = Device.getKeyChar(n2);
        // A select is key char 53 on a type 0 event, or a type 3 event on the left soft key.
        final boolean select = (n3 == 0 && keyChar == 53) || (n3 == 3 && Device.getSoftKeySide(n2) == 0);
        // The first select or type 3 event lets updateMusic start music.
        if (!hasInteracted && (select || n3 == 3)) {
            hasInteracted = true;
        }
        switch (n) {
            case 0: {
                if (overlayMenu != null && overlayTimer > 0) {
                    overlayMenu.handleKey(n2, n3);
                }
                // Active only when device property 16 is present. Each type 0 event stores its low
                // 4 bits in slot cheatIndex % 6, then compares the six newest entries, oldest
                // first, against cheatSequence. Example: cheatIndex 7 writes slot 1 and compares
                // slots 2, 3, 4, 5, 0, 1.
                if (n3 == 0 && Device.getProperty(16) != null) {
                    // compare the last keys pressed against the secret sequence
                    cheatInput[cheatIndex % cheatSequence.length] = (n2 & 0xF);
                    boolean mismatch = false;
                    for (int i = 0; i < cheatSequence.length && !mismatch; ++i) {
                        if (cheatInput[(i + cheatIndex + 1) % cheatSequence.length] != cheatSequence[i]) {
                            mismatch = true;
                        }
                    }
                    // A full match unlocks everything and shows the overlay from its top for 6000.
                    if (!mismatch) {
                        gameState.unlockAll();
                        overlayMenu.scrollOffset = 0;
                        overlayTimer = 6000;
                    }
                    ++cheatIndex;
                    return;
                }
                break;
            }
            case 53: {
                ChestMenu.onKey(n2, n3);
                break;
            }
            case 8: {
                // Key chars 50 and 56 apply the language focused in the list stored by
                // onListStage. languageMenu must already be set.
                if (n3 == 0 && (keyChar == 50 || keyChar == 56)) {
                    int focus = languageMenu.focusIndex;
                    Device.applyLanguageCode(Device.getLanguages()[focus][1]);
                    return;
                }
                break;
            }
            case 36: {
                // Zeroing the timer ends the popup on the next update with positive elapsed time.
                if (select) {
                    popupTimer = 0;
                    return;
                }
                break;
            }
            case 37: {
                // Key char 53 skips the scroll. A pauseTimer of -1 makes the next update return
                // -2.
                if (n3 == 0 && Device.getKeyChar(n2) == 53) {
                    setPhase(2);
                    pauseTimer = -1;
                    return;
                }
                break;
            }
            case 38:
                return;
            case 39:
                return;
            case 40: {
                if (LinkMenu.active != null) {
                    if (LinkMenu.pages != null) {
                        int pressed = 0;
                        if (n3 == 0) {
                            pressed = Device.getKeyChar(n2);
                        }
                        // Key chars 52 and 54 step the page down or up, wrapping at both ends. For
                        // example, page 0 with 52 goes to the last page. The new page shows on the
                        // next updateNode, and the active menu still handles the same key.
                        if (LinkMenu.shownPage >= 0) {
                            if (pressed == 52) {
                                if (--LinkMenu.page < 0) {
                                    LinkMenu.page = LinkMenu.pages.length - 1;
                                }
                            } else if (pressed == 54 && ++LinkMenu.page > LinkMenu.pages.length - 1) {
                                LinkMenu.page = 0;
                            }
                        }
                    }
                    LinkMenu.active.handleKey(n2, n3);
                }
                return;
            }
            case 41:
            case 42:
            case 45:
            case 46: {
                stageView.onPointer(n2, n3);
                return;
            }
            case 43:
            case 50:
            case 51:
            case 52: {
                stageView.onPointer(n2, n3);
                return;
            }
            case 44: {
                gameState.handleKey(n2, n3);
                return;
            }
            case 47:
            case 48:
            case 49: {
                LockPuzzle.onEvent(n2, n3);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returns whether menu condition n holds. Condition 58 also changes state when it succeeds,
     * and unknown conditions are false.
     */
    public final boolean checkCondition(int n) {
        boolean b = false;
        switch (n) {
            case 55: {
                return isReady && bonusAvailable;
            }
            case 69: {
                b = true;
                break;
            }
            case 56: {
                return true;
            }
            case 76: {
                return false;
            }
            case 71: {
                return isReady && bonusAvailable;
            }
            case 77: {
                b = true;
                break;
            }
            case 57: {
                return gameState.seenSecondPuzzle;
            }
            case 58: {
                // A purchase goes through only if the chapter's progress is at least the focus
                // index recorded on entry. Example: progress 3 with focus 2 spends 1 and marks the
                // board as purchased.
                if (gameState.chapterProgress[gameState.chapter] < menuFocus) {
                    return false;
                }
                gameState.spend(1);
                gameState.purchased = true;
                return true;
            }
            case 74: {
                return GameBoard.difficulty == 0;
            }
            case 75: {
                return gameState.level <= GameBoard.maxLevel;
            }
            case 54: {
                return language == -1;
            }
            case 73: {
                return isReady && stageView.handleKey(5);
            }
            case 72: {
                return isReady && stageView.handleKey(3);
            }
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68: {
                // Every hint condition 59–68 reads the same value: whether the current chapter has
                // any progress above -1.
                return gameState.chapterProgress[gameState.chapter] > -1;
            }
            default: {
                return false;
            }
        }
        return b;
    }

    public final void paintWithMenu(int n, Graphics graphics, MenuList menuList) {
        // Overlay states paint the kept menu first, so their own menu shows on top of it.
        if ((this.currentState == 12 || this.currentState == 6 || this.currentState == 26 || this.currentState == 34 || this.currentState == 28) && previousMenu != null) {
            previousMenu.paintAtOrigin(graphics);
        }
        // Button menus darken what is behind them with black one-pixel lines every two pixels in
        // both directions, so three of every four pixels turn black.
        if (isButtonMenu(menuList)) {
            graphics.setColor(0);
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            for (int n2 = 0; n2 < Device.getHeight(); n2 += 2) {
                graphics.fillRect(0, n2, Device.getWidth(), 1);
            }
            for (int n3 = 0; n3 < Device.getWidth(); n3 += 2) {
                graphics.fillRect(n3, 0, 1, Device.getHeight());
            }
        }
        menuList.paintAtOrigin(graphics);
        if (dialogMenu != null) {
            dialogMenu.paintAtOrigin(graphics);
            // The frame is drawn after the dialog menu, around the full outer box, 2 pixels
            // outside the menu's own bounds.
            MenuList.drawFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
        }
        if (n == 0 && overlayMenu != null && overlayTimer > 0) {
            overlayMenu.paintAtOrigin(graphics);
        }
    }

    /**
     * Runs menu command n on the current board and settings. Unknown commands, and commands 0, 2,
     * 16 and 18, do nothing.
     */
    public final void handleCommand(int n) {
        switch (n) {
            case 0:
            case 16: {
                return;
            }
            case 1:
            case 17: {
                // Command 1 reads the volume from item 1 and command 17 from item 2, the same
                // items onListStage fills. Any non-zero volume turns sound on and plays a sample
                // before saving.
                final int n2 = (n == 1) ? 1 : 2;
                int n3 = currentMenu.itemValues[n2];
                this.soundOn = (n3 != 0);
                Device.stopSound();
                Device.setVolume(n3);
                Device.applyVolume(n3);
                if (this.soundOn) {
                    // 65556 is played only as a sample of the new volume. saveSettings then stores
                    // the volume with the language.
                    Device.playSound(65556);
                }
                saveSettings(true);
                return;
            }
            case 2:
            case 18: {
                return;
            }
            case 3:
            case 15:
            case 19: {
                gameState.restartLevel();
                return;
            }
            case 4: {
                // setSound raises a zero volume to 3 when turning sound on, and sets 0 when
                // turning it off.
                setSound(true);
                // The language font is dropped after any sound toggle, so a language menu built
                // later gets null fonts.
                languageFont = null;
                return;
            }
            case 5: {
                setSound(false);
                languageFont = null;
                return;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 46: {
                // The level index is the focus of the current menu, and the same index goes to
                // GameBoard.selectLevel.
                gameState.selectLevel(currentMenu.focusIndex);
                gameState.startLevel();
                return;
            }
            case 12: {
                AppLauncher.instance.quitRequested = true;
                return;
            }
            case 13: {
                gameState.setContinue(true);
                return;
            }
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32: {
                // Commands 23 to 32 all select the chapter at the menu's focus index, so the
                // command number itself does not matter.
                gameState.selectChapter(currentMenu.focusIndex);
                return;
            }
            case 33: {
                gameState.setContinue(false);
                // Starting over drops the continue flag, clears progress and zeroes the score.
                gameState.clearProgress();
                gameState.score = 0;
                return;
            }
            case 34: {
                // languageMenu must have been stored by onListStage. It is dropped after the
                // language is applied and saved.
                language = languageMenu.focusIndex;
                chest.reloadResources(language);
                saveSettings(true);
                languageMenu = null;
                return;
            }
            case 37: {
                language = currentMenu.focusIndex;
                // Only an actual language change has an effect here. The 30 page titles are
                // fetched again in the new language, and getNodeSteps(4) reports 4 once.
                if (language != Device.getLanguage()) {
                    languageChanged = true;
                    chest.reloadResources(language);
                    saveSettings(true);
                    final int[] array = {147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176};
                    for (int i = 0; i < array.length; ++i) {
                        MenuList.pageTitles[i] = Device.getText(array[i]);
                    }
                    return;
                }
                break;
            }
            case 59: {
                // This is only remembered in memory. The flag reaches the settings record on the
                // next saveSettings.
                moreGamesSeen = true;
                break;
            }
            case 60: {
                // The cached index is reset only when the difficulty actually changes.
                if (GameBoard.difficulty != 0) {
                    GameBoard.difficulty = 0;
                    gameState.cachedIndex = -1;
                    return;
                }
                break;
            }
            case 61: {
                if (GameBoard.difficulty != 1) {
                    GameBoard.difficulty = 1;
                    gameState.cachedIndex = -1;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returns the text for label n2 of menu n, or null when that text is empty. Menu 0 with a
     * third argument of 0 always uses the stage view's link text.
     */
    public final String getLabel(final int n, final int n2, final int n3) {
        String s = Device.getText(n2);
        if (isReady) {
            // When the stage view has a URL, label 18 of menu 3 and label 25 of menu 0 use texts
            // 44 and 48 instead.
            final int n4 = stageView.hasUrl ? 4 : 2;
            if (n4 == 4) {
                if (n == 3 && n2 == 18) {
                    s = Device.getText(44);
                } else if (n == 0 && n2 == 25) {
                    s = Device.getText(48);
                }
            }
        }
        if (n == 0) {
            if (n3 == 0) {
                return stageView.getLinkText();
            }
        } else if (n2 == 23 && hasInfo) {
            // Label 23 outside menu 0 gets the device info text filled in, but only when info is
            // available.
            return Device.format(s, new String[]{Device.getInfoText()});
        }
        if (s != null && s.length() == 0) {
            return null;
        }
        return s;
    }

    /**
     * Called at stage n2 of building list n. Stage 1 sets fonts and stage 2 fills values from the
     * device.
     */
    public final void onListStage(final int n, final MenuList list, final int n2) {
        if (n2 == 1) {
            switch (n) {
                // Menus 7 and 8 use languageFont, and menu 8 is also kept for language keys and
                // command 34.
                case 7: {
                    list.setFonts(null, languageFont, languageFont);
                    break;
                }
                case 8: {
                    languageMenu = list;
                    list.setFonts(null, languageFont, languageFont);
                    break;
                }
            }
        }
        if (n2 == 2) {
            switch (n) {
                case 4: {
                    final int d = Device.getVolume();
                    // The volume goes into item 1 of menu 4 and item 2 of menu 10. These are the
                    // items commands 1 and 17 read back.
                    list.itemValues[1] = d;
                    break;
                }
                case 10: {
                    final int d2 = Device.getVolume();
                    list.itemValues[2] = d2;
                    return;
                }
            }
        }
    }

    /**
     * Only kinds 0 and 1 share resources, in that order. unloadKind(0, 1) keeps kind 0's assets.
     */
    public static boolean sharesResources(final int n, final int n2) {
        return n == 0 && n2 == 1;
    }

    /**
     * Returns the number of load steps kind i needs, and records i in lastCommandId. Kinds 6 and 7
     * use the story step count, and kind 7 uses story 4 in hard mode and story 3 otherwise.
     */
    public final int getKindSteps(final int i) {
        lastCommandId = i;
        switch (i) {
            case 6: {
                return LockPuzzle.enterStage(1);
            }
            case 7: {
                return LockPuzzle.enterStage(gameState.hardMode ? 4 : 3);
            }
            case 2: {
                return 1;
            }
            case 0: {
                if (!loaded) {
                    int n3;
                    // Kind 0 reports 15 + c steps, where c = LockPuzzle.enterStage(2). With c = 4
                    // that is 19 steps. loaded is set at step 12, so steps 13–18 return at once.
                    return (n3 = 6 + LockPuzzle.enterStage(2) + 3) + 6;
                }
                return 0;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Runs load step n2 of kind n. Steps of one kind are expected in rising order, since later
     * steps use objects built by earlier ones.
     */
    public final void loadKindStep(final int n, final int n2) {
        switch (n) {
            case 3: {
                if (n2 == 0) {
                    bonusFlag = stageView.handleKey(2);
                    return;
                }
                if (n2 == 1 && bonusFlag) {
                    stageView.buildMenus();
                    return;
                }
                if (n2 == 5) {
                    return;
                }
                break;
            }
            case 6: {
                // No break here: step n2 of screen 6 also runs story load step n2.
                if (n2 == 0) {
                    popup = new Sprite(ImageLoader.load(327906, true), false);
                }
            }
            case 7: {
                LockPuzzle.loadPage(n2);
                return;
            }
            case 0: {
                if (loaded) {
                    return;
                }
                if (n2 == 0) {
                    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    try {
                        // The font is built from image 65542 and data 65543 in red (16711680 is
                        // 0xFF0000), with a bold monospace font as fallback. It is not stored
                        // here, and load errors are ignored.
                        new Font2(Device.loadImage(65542), Device.loadResource(65543), font, 16711680, 0);
                    } catch (IOException ex2) {
                    }
                }
                if (n2 == 1) {
                    // The overlay takes three quarters of the width and three quarters of the
                    // height minus the soft keys. On 240×320 with 20-pixel soft keys it is 180×220
                    // at (30, 50).
                    final int n3 = Device.getWidth() - (Device.getWidth() >> 2);
                    final int n4 = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftKeyHeight();
                    final int x = Device.getWidth() - n3 >> 1;
                    final int y = Device.getHeight() - n4 >> 1;
                    overlayMenu = new MenuList();
                    overlayMenu.init(1, 1, 3);
                    overlayMenu.setItem(0, 1, Device.getText(61), null, -1);
                    overlayMenu.softKeys[0] = 1;
                    overlayMenu.setPage(0, 4);
                    overlayMenu.setBounds(x, y, n3, n4);
                    MenuList.pendingChapter = -1;
                    MenuList.slideDuration = 0;
                    MenuList.sliding = false;
                    MenuList.slideX = 0;
                    MenuList.currentPage = 0;
                    MenuList.lockedOffset = 30;
                    MenuList.pageTitles = new String[30];
                    final int[] array2 = {147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176};
                    for (int i = 0; i < array2.length; ++i) {
                        MenuList.pageTitles[i] = Device.getText(array2[i]);
                    }
                    // 31 frame sprites: one for each of the 30 pages plus a final sprite at index
                    // 30.
                    MenuList.frameSprites = new Sprite[30 + 1];
                    final int[] array3 = {327850, 327830, 327838, 327851, 327852, 327825, 327846, 327837, 327844, 327829, 327832, 327828, 327843, 327823, 327842, 327831, 327827, 327822, 327848, 327834, 327840, 327845, 327835, 327839, 327841, 327826, 327833, 327836, 327824, 327849};
                    for (int j = 0; j < 30; ++j) {
                        MenuList.frameSprites[j] = new Sprite(ImageLoader.load(array3[j], true), true);
                    }
                    MenuList.frameSprites[30] = new Sprite(ImageLoader.load(327847, true), true);
                }
                if (n2 == 2) {
                    MenuList.fullMark = null;
                    MenuList.openMark = null;
                    MenuList.fullMark = new Sprite(ImageLoader.load(327853, true), false);
                    MenuList.fullMark.setAnimation(0, 0, false);
                    MenuList.openMark = new Sprite(ImageLoader.load(327854, true), false);
                    MenuList.openMark.setAnimation(0, 0, false);
                    // The ten chapter icons match the ten chapter hint states 59–68 and the ten
                    // level lists 16–25.
                    MenuList.chapterIcons = new Sprite[10];
                    final int[] array4 = {327814, 327816, 327819, 327820, 327818, 327815, 327817, 327813, 327812, 327811};
                    for (int k = 0; k < MenuList.chapterIcons.length; ++k) {
                        MenuList.chapterIcons[k] = new Sprite(ImageLoader.load(array4[k], true), true);
                    }
                }
                if (n2 == 3) {
                    Device.getText(237);
                    // Six labels, one per level of a chapter, are filled by enterState with star
                    // counts.
                    MenuList.labels = new String[6];
                    MenuList.earnedMark = null;
                    MenuList.unearnedMark = null;
                    MenuList.earnedMark = new Sprite(ImageLoader.load(327855, true), false);
                    MenuList.earnedMark.setAnimation(0, 0, false);
                    MenuList.unearnedMark = new Sprite(ImageLoader.load(327856, true), false);
                    MenuList.unearnedMark.setAnimation(0, 0, false);
                    MenuList.animator = null;
                    MenuList.animator = new Sprite(ImageLoader.load(327886, true), false);
                    MenuList.animator.setAnimation(0, -1, false);
                }
                if (n2 == 4) {
                    MenuList.initBorderSprites();
                    MenuList.sprites = new Sprite[4];
                    for (int l = 0; l < 4; ++l) {
                        int n5;
                        if (l == 0) {
                            n5 = 327890;
                        } else {
                            // Sprite 0 is fixed, and sprites 1–3 come from GameBoard.ratingIconIds.
                            n5 = GameBoard.ratingIconIds[l - 1];
                        }
                        MenuList.sprites[l] = new Sprite(ImageLoader.load(n5, true), true);
                    }
                }
                if (n2 == 5) {
                    MenuList.prevArrow = new Sprite(ImageLoader.load(327807, true), false);
                    MenuList.prevArrow.setAnimation(0, -1, false);
                    MenuList.nextArrow = new Sprite(ImageLoader.load(327808, true), false);
                    MenuList.nextArrow.setAnimation(0, -1, false);
                    MenuList.lockMark = new Sprite(ImageLoader.load(327874, true), false);
                    MenuList.lockMark.setAnimation(0, 0, false);
                }
                // Steps 0–5 load fixed assets. Steps 6 to 5 + c run story load steps 0 to c − 1,
                // and the next three steps load chest images 0–2. With c = 4, story steps run on
                // steps 6–9 and images on steps 10–12.
                if (n2 > 5 && n2 < 6 + LockPuzzle.enterStage(2)) {
                    LockPuzzle.loadPage(n2 - 6);
                }
                if (n2 >= 6 + LockPuzzle.enterStage(2) && n2 < 6 + LockPuzzle.enterStage(2) + 3) {
                    ChestMenu.loadImages(n2 - (6 + LockPuzzle.enterStage(2)));
                }
                // Loading counts as done only after the last chest image step. After that, every
                // step returns at once and getKindSteps reports 0.
                if (n2 == 6 + LockPuzzle.enterStage(2) + 3 - 1) {
                    loaded = true;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Frees what loadKindStep built for kind n. unloadKind(0, 1) keeps everything, matching
     * sharesResources.
     */
    public final void unloadKind(final int n, final int n2) {
        switch (n) {
            case 0: {
                if (n2 != 1) {
                    overlayMenu = null;
                    // Clearing loaded makes the next kind 0 load run every step again.
                    loaded = false;
                    MenuList.labels = null;
                    if (MenuList.prevArrow != null) {
                        MenuList.prevArrow.release();
                        MenuList.prevArrow = null;
                    }
                    if (MenuList.nextArrow != null) {
                        MenuList.nextArrow.release();
                        MenuList.nextArrow = null;
                    }
                    if (MenuList.lockMark != null) {
                        MenuList.lockMark.release();
                        MenuList.lockMark = null;
                    }
                    LockPuzzle.dispose();
                    ChestMenu.releaseImages();
                    // MenuList.sprites must exist here, which step 4 of kind 0 ensures.
                    for (int i = 0; i < 4; ++i) {
                        MenuList.sprites[i].release();
                    }
                    MenuList.sprites = null;
                    System.gc();
                }
                break;
            }
            // No break: kind 6 clears its popup and then also frees the story like kind 7.
            case 6: {
                popup = null;
            }
            case 7: {
                LockPuzzle.dispose();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns how many node load steps state n needs. Only the language-change case changes state.
     */
    public final int getNodeSteps(final int n) {
        switch (n) {
            case 4: {
                if (languageChanged) {
                    languageChanged = false;
                    return 4;
                }
                return 0;
            }
            case 39:
            case 40:
            case 51: {
                // States 39, 40 and 51 report 100 steps, though loadNodeStep acts only on steps 1
                // and 2 of state 40.
                return 100;
            }
            default: {
                return 0;
            }
        }
    }

    public final void loadNodeStep(final int n, final int n2) {
        switch (n) {
            case 0: {
                return;
            }
            case 37: {
                Device.getText(57);
                return;
            }
            case 40: {
                if (n2 == 1) {
                    // Grid format: one byte with the row count, then four ints per row. They are
                    // stored column-first, so gridTable[j][i] is field j of row i. Read errors are
                    // ignored and keep what was read.
                    final byte[] gridData = Device.loadResource(262183);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(gridData);
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    try {
                        final byte byte1 = dataInputStream.readByte();
                        LinkMenu.gridTable = new int[4][byte1];
                        for (int i = 0; i < byte1; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                LinkMenu.gridTable[j][i] = dataInputStream.readInt();
                            }
                        }
                        dataInputStream.close();
                        byteArrayInputStream.close();
                    } catch (IOException ex) {
                    }
                    Device.register(34, 263, null, 0);
                    final String[] links = LinkMenu.loadLinks();
                    // The columns are passed in the order 1, 3, 0, 2, together with the links, id
                    // 34 and 5.
                    LinkMenu.buildMenu(LinkMenu.gridTable[1], LinkMenu.gridTable[3], LinkMenu.gridTable[0], LinkMenu.gridTable[2], links, 34, 5);
                    return;
                }
                if (n2 == 2) {
                    System.out.println("saveSettings");
                    saveSettings(true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Changing sound re-selects music for the current state at once.
     */
    private void setSound(final boolean soundOn) {
        this.soundOn = soundOn;
        if (soundOn) {
            if (Device.getVolume() == 0) {
                Device.applyVolume(3);
                Device.setVolume(3);
            }
        }
        else {
            Device.applyVolume(0);
            Device.setVolume(0);
        }
        updateMusic(currentState);
    }

    /**
     * Picks the music track for state n and starts it if it differs from the one playing. While a
     * link is open and state 40 is involved on either side, nothing changes, including
     * currentTrack.
     */
    public final void updateMusic(final int n) {
        if (linkOpened && (n == 40 || lastState == 40)) {
            return;
        }
        int track = -1;
        // A track is chosen only when sound is on and the user has interacted. In every other case
        // the track is -1 and sound stops.
        if (this.soundOn && hasInteracted) {
            switch (n) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 14:
                case 15:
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
                case 26:
                case 27:
                case 28:
                case 29:
                case 32:
                case 33:
                case 34:
                case 47:
                case 48:
                case 49:
                case 53:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 71:
                case 72:
                case 74:
                case 75:
                case 77:
                case 65536: {
                    track = 65557;
                    break;
                }
                case 37: {
                    track = 65557;
                    break;
                }
                case 44: {
                    // During board phases 5–7 the track depends on progress. On difficulty 1, any
                    // match for the target switches to 65561. On other difficulties, 65561 is used
                    // when exactly six remain (total − found == 6). Other phases alternate between
                    // two tracks by tick parity, except phases 0 and 11, which play nothing.
                    if (GameBoard.current.gamePhase >= 5 && GameBoard.current.gamePhase <= 7) {
                        track = 65560;
                        if (GameBoard.difficulty == 1) {
                            if (GameBoard.countMatches(GameBoard.current.level, GameBoard.current.targetIndex) >= 1) {
                                track = 65561;
                            }
                            break;
                        }
                        if (GameBoard.current.total - GameBoard.current.found == 6) {
                            track = 65561;
                            break;
                        }
                    }
                    else if (GameBoard.current.gamePhase != 0 && GameBoard.current.gamePhase != 11) {
                        // Tick parity picks the track: an even tick such as 4 gives 65558, and an
                        // odd tick gives 65559.
                        track = (((GameBoard.current.tick % 2 == 0) ? 65558 : 65559));
                        break;
                    }
                    break;
                }
            }
        }
        // Playback stops on every call that yields no track. A track is only started when it
        // differs from currentTrack, so repeated calls keep the same piece playing. Clearing
        // currentTrack elsewhere forces the next call to start it again.
        if (track == -1) {
            Device.stopSound();
        } else if (track != currentTrack) {
            if (track == -1) {
                Device.stopSound();
            } else {
                Device.playMusic(track);
            }
        }
        currentTrack = track;
    }

    /**
     * Writes the language, the current device volume and moreGamesSeen, the format the constructor
     * reads. An IOException is ignored, and then the record is not saved.
     */
    private void saveSettings(final boolean b) {
        if (ChestLogic.featureLocked) {
            Device.setSaving(true);
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(language);
            dataOutputStream.writeInt(Device.getVolume());
            dataOutputStream.writeBoolean(moreGamesSeen);
            dataOutputStream.close();
            Device.saveRecord("settings", byteArrayOutputStream.toByteArray());
        }
        catch (IOException ex) {}
        if (ChestLogic.featureLocked) {
            Device.setSaving(false);
        }
    }

    public final void triggerBonus() {
        // This works only while ready, and the next updateNode then returns 65.
        if (isReady) {
            backRequested = true;
        }
    }

    /**
     * Styles 2, 4 and 5 are drawn as centred boxes over a darkened screen, and other styles fill
     * the screen.
     */
    private static boolean isButtonMenu(final MenuList list) {
        return list.style == 4 || list.style == 5 || list.style == 2;
    }

    /**
     * Decides whether item n2 of menu n is added. Menu 4 drops items 0, 2 and 3, and item 5 too
     * when only one language exists. Menu 10 drops items 1, 3 and 4. Menu 0 drops items 4, 6, 9
     * and 13, and makes items 0, 1, 8 and 11 depend on the link text, more-games flags and info.
     */
    private boolean isItemVisible(final int n, final int n2) {
        switch (n) {
            case 4: {
                if (n2 == 3) {
                    return false;
                }
                break;
            }
            case 10: {
                if (n2 == 4) {
                    return false;
                }
                break;
            }
            case 0: {
                if (n2 == 9) {
                    return false;
                }
                if (n2 == 1) {
                    // Items 1 and 8 of menu 0 are alternatives. Both need hasMoreGames, and
                    // moreGamesSeen decides which one shows.
                    return hasMoreGames && !ChestLogic.moreGamesSeen;
                }
                if (n2 == 8) {
                    return hasMoreGames && ChestLogic.moreGamesSeen;
                }
                if (n2 == 4) {
                    return false;
                }
                if (n2 == 0) {
                    return stageView.getLinkText() != null;
                }
                if (n2 == 13) {
                    return false;
                }
                if (n2 == 6) {
                    return false;
                }
                if (n2 == 11) {
                    return hasInfo;
                }
                break;
            }
        }
        return (n != 4 || n2 != 2) && (n != 10 || n2 != 3) && (Device.getLanguages().length > 1 || n != 4 || n2 != 5) && (n != 0 || n2 != 9) && (n != 0 || n2 != 4) && (n != 4 || n2 != 0) && (n != 10 || n2 != 1);
    }

    /**
     * Menus 8 and 9 replace the given item count with one entry per language. n2, n3 and value are
     * reused as the command, the loop index and column 0.
     */
    public final void setupList(final int n, final MenuList list, int n2, int n3, int value) {
        if (n != 8 && n != 9) {
            list.init(n2, n3, value);
        }
        else {
            // Menus 8 and 9 get one item per language, using column 0 as its name. Menu 8 uses
            // command 34 and menu 9 uses command 37, and handlePointer applies column 1.
            final String[][] languages = Device.getLanguages();
            list.init(n2, languages.length, value);
            n2 = ((n == 8) ? 34 : 37);
            n3 = 0;
            while (n3 < languages.length) {
                value = 0;
                list.setItem(n3, value, languages[n3][value], null, n2);
                ++n3;
            }
        }
    }

    /**
     * The text is used only when there is no sprite, so a sprite title never has text over it.
     */
    public static void setSpriteHeader(final MenuList list, final String s, final Sprite sprite, final int n) {
        list.setTitleSprite(sprite == null ? s : null, sprite, n);
    }

    public static void setImageHeader(final MenuList list, final String s, final Image image, final int n) {
        list.setTitle(image == null ? s : null, image, n);
    }

    public final void setListSlot(final MenuList list, final int n, final int n2) {
        list.softKeys[n2] = n;
    }

    /**
     * Hidden items are never set, so the slot keeps whatever the list had. Menu 0 item 1 still
     * gets frame times of 300, 300, 300, 300, 1000 and 300, visible or not.
     */
    public final void addSpriteItem(final int n, final MenuList list, final int n2, final int kind, String text, final Sprite sprite, final int n3) {
        if (isItemVisible(n, n2)) {
            if (n == 0 && (n2 == 0 || n2 == 13) && isReady && hasCaption) {
                text = stageView.getLinkText();
            }
            list.setItem(n2, kind, text, null, n3);
            list.itemSprites[n2] = sprite;
        }
        if (n == 0 && n2 == 1) {
            list.setFrames(n2, new int[] { 300, 300, 300, 300, 1000, 300 });
        }
    }

    public final void addImageItem(final int n, final MenuList list, final int n2, final int n3, final String s, final Image[] array, final int n4) {
        if (isItemVisible(n, n2)) {
            list.setItem(n2, n3, s, array, n4);
        }
        if (n == 0 && n2 == 1) {
            list.setFrames(n2, new int[] { 300, 300, 300, 300, 1000, 300 });
        }
    }

    public final void addSpriteOptionItem(final int n, final MenuList list, final int n2, final String s, final Sprite sprite, final String[] array, final Sprite sprite2, final int n3) {
        if (isItemVisible(n, n2)) {
            list.setOptionItem(n2, s, null, array, null, n3);
            // The item's width entry grows to at least the option sprite's width and never
            // shrinks.
            list.itemCounts[n2] = Math.max(list.itemCounts[n2], (sprite2 != null) ? sprite2.getWidth() : 0);
            list.itemSprites[n2] = sprite;
            list.itemOptionSprites[n2] = sprite2;
        }
    }

    public final void addImageOptionItem(final int n, final MenuList list, final int n2, final String s, final Image[] array, final String[] array2, final Image[] array3, final int n3) {
        if (isItemVisible(n, n2)) {
            list.setOptionItem(n2, s, array, array2, array3, n3);
        }
    }

    public final void addSpriteRangeItem(final int n, final MenuList list, final int n2, final String s, final Sprite sprite, final int n3, final int n4, final int n5) {
        if (isItemVisible(n, n2)) {
            list.setValueItem(n2, s, null, n3, n4, n5);
            list.itemSprites[n2] = sprite;
        }
    }

    public final void addImageRangeItem(final int n, final MenuList list, final int n2, final String s, final Image[] array, final int n3, final int n4, final int n5) {
        if (isItemVisible(n, n2)) {
            list.setValueItem(n2, s, array, n3, n4, n5);
        }
    }

    public static void setListStyle(final int n, final MenuList list, final int n2) {
        list.setPage(n, n2);
    }

    /**
     * Button menus get their preferred size, centred above the soft keys. For example, a 200×120
     * menu on 240×320 with 20-pixel soft keys lands at (20, 90). Other menus fill the whole
     * screen.
     */
    public final void layoutMenu(final MenuList list) {
        int width;
        int height;
        int x;
        int y;
        if (isButtonMenu(list)) {
            final int screenWidth = Device.getWidth();
            final int n = Device.getHeight() - Device.getSoftKeyHeight();
            width = list.getPreferredWidth(screenWidth);
            height = list.getPreferredHeight(width, n);
            x = screenWidth - width >> 1;
            y = n - height >> 1;
        }
        else {
            width = Device.getWidth();
            height = Device.getHeight();
            x = 0;
            y = 0;
        }
        list.setBounds(x, y, width, height);
    }

    /**
     * States 7, 8, 36 and 37 are not kept in history.
     */
    public static boolean keepsHistory(final int n) {
        return n != 8 && n != 7 && n != 36 && n != 37;
    }

    public final int getTransition() {
        return gameState.transition;
    }

    private void setState(final int transition) {
        gameState.transition = transition;
    }

    public final int getChapter() {
        return gameState.chapter;
    }

    /**
     * Returns five values offset by a tenth of n2, spread by GameBoard.interpolate over the other
     * four fifths. For n2 = 100 the offset is 10 and the span is 80, and n is not used.
     */
    public static int[] computeBars(final int n, final int n2) {
        final int[] array = new int[5];
        final int n3 = n2 / 5;
        final int n4 = n3 >> 1;
        final int n5 = n3;
        final int n6 = n2 - n5;
        for (int i = 0; i < 5; ++i) {
            array[i] = n4 + GameBoard.interpolate(i, 5 - 1, n6);
        }
        return array;
    }

    public static void loadFontHeight() {
        ChestLogic.fontHeight = DCChest.defaultText.getHeight();
    }

    /**
     * The text is wrapped inside a box inset 6 pixels from each side of width n3. Null text draws
     * nothing.
     */
    public static void drawCenteredText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4) {
        if (s != null) {
            TextRenderer.drawWrapped(graphics, s, DCChest.defaultText, n + 6, n2, n3 - 12, n4);
        }
    }

    /**
     * Only phase 2 has setup, which restarts the 1500 pause before state 37 ends.
     */
    private void setPhase(final int phase) {
        this.phase = phase;
        switch (phase) {
            case 0: {
                return;
            }
            case 2: {
                pauseTimer = 1500;
                break;
            }
            default:
                break;
        }
    }

    static {
        currentTrack = -1;
        // Read once when the class loads, so a later change to property 10 has no effect.
        featureLocked = (Device.getProperty(10) != null);
        ChestLogic.lastCommandId = -1;
    }
}
