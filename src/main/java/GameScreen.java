/*
 * Runs a tile-based puzzle game on one 176 by 220 MIDP canvas: gameLoop advances one step (splash,
 * level banner, death sequence, key movement, blocks, sprites, bonus timer, camera, toast), then
 * paint draws the layers in a fixed order. Mode changes are requested by storing pendingMode and
 * are carried out by applyPendingMode on the next step, which loads level resources with
 * loadLevel, restores progress from the "BNT" record store with loadProgress and writes it with
 * saveLevel. Dialog text goes through transitionTo, which splits it into sections with layoutText
 * and wraps them with wrapText and findWordBreak; when a dialog runs out of pages,
 * processPendingAction runs the action deferred in pendingAction. Nearly all state is static and
 * shared across these methods; saveState and restoreState keep the dialog and screen fields as a
 * pair across a pause, and pushLevel and popLevel park one level while a bonus or menu level runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The constructor must run before any static helper here that calls through instance, since
 * transitionTo, advanceProgress and applyPendingMode repaint and control the ticker through it.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Set by the constructor; static helpers use it to repaint, to call stopTicker and
     * startTicker, and to play tracks.
     */
    public static GameScreen instance;

    /**
     * While true, gameLoop skips all game updates and only applies pending modes and updates the
     * current player on screen 5; keys go to handlePauseKey unless mode is 3.
     */
    public static boolean paused;
    public static long pauseStartTime;
    /**
     * Values applyPendingMode acts on: 0 and 2 load or return to a level, 1 parks the current
     * level and loads a bonus level, 3 loads the level at nextLevel with screen 5, 4 is the full
     * reset and 5 reloads the current level from its save. 99 means none has been applied yet.
     */
    public static byte mode;
    /**
     * 99 means nothing is pending. Each applyPendingMode call copies it into mode and sets it back
     * to 99, so a request runs once.
     */
    public static byte pendingMode;
    /**
     * The code treats 1 as play, 2 as selection, 4 as an open dialog, 5 as the menu view, 6 as
     * free camera panning, 7 as year entry and 8 as the death sequence.
     */
    public static byte screen;
    /**
     * Screen to return to when a dialog closes. transitionTo only stores it when not already on
     * screen 4, so a dialog opened from another dialog still returns to the screen under both.
     */
    public static byte savedScreen;
    public static Level level;
    public static Level savedLevel;
    /**
     * -1 before the first load. The code treats indices below 5 as levels with saved progress,
     * below 13 as levels with scores and sprites, 13 to 24 as year-entry levels, and 25 and up as
     * menu levels.
     */
    public static byte levelIx;
    public static byte nextLevel;
    public static byte savedLevelIx;
    /**
     * Bit 1 is set by key 50 or game action UP, 8 by key 56 or DOWN, 2 by key 52 or LEFT, 4 by key
     * 54 or RIGHT, 16 by # or *, and 32 by key 48. On screen 6 the corner keys set two direction
     * bits at once, for example 3 for up and left.
     */
    public static byte keyBits;
    public static TileMap camera;
    public static TileMap savedCamera;
    /**
     * Global count stored in byte 2 of record 1; drawHud shows it and rewardCheck compares it with
     * 20 for level 4.
     */
    public static byte stars;
    /**
     * Score of the running bonus level; checkBonusTimer copies it into levelStars when the time
     * runs out and it beats the stored value.
     */
    public static byte bonusScore;
    /**
     * Per-level score for the first 13 levels, stored in record 1. A value of exactly 100 marks a
     * level as complete for rewardGiven and rewardCheck.
     */
    public static byte[] levelStars;
    /**
     * Filled from the level table by loadLevelTable, then overwritten by loadLevel in modes 0 and
     * 1 and by spawnCollectibles with the number of collectibles placed.
     */
    public static short[] levelThresholds;
    public static boolean cheatUnlocked;
    /**
     * Indexed by level 0 to 5 in rewardCheck; once true, rewardCheck returns at once for that
     * level.
     */
    public static boolean[] rewardGiven;
    /**
     * Bits 0 to 3 record that the threshold dialog for levels 0 to 3 has been shown; rewardCheck
     * sets them and reads them.
     */
    public static byte rewardFlags;
    public static int currentPlayer;
    /**
     * String index of the open dialog, or -1 when none is open; transitionTo sets it and clears it
     * when the dialog closes.
     */
    public static int menuCode;
    public static int menuSub;
    /**
     * menuPage is the first and menuLine the last text section shown on the current dialog page;
     * the next page starts at menuLine + 1.
     */
    public static int menuPage;
    public static int menuLine;
    /**
     * Index into level.groups whose name becomes the dialog header and whose lock state picks the
     * track; values outside 0 to groupCount - 1 mean no door.
     */
    public static int selectedDoor;
    /**
     * 0 means no bonus timer, -1 means a bonus level is loaded but its clock waits for the intro
     * dialog to close, and a positive value is the absolute end time in milliseconds.
     */
    public static long bonusDeadline;
    /**
     * Action run by processPendingAction when the current dialog closes; pendingArg carries its
     * argument, such as a level index for action 3 or a dialog code for action 9.
     */
    public static byte pendingAction;
    public static int pendingArg;
    public static String dropdownText;
    /**
     * Digits typed on the year entry screen, as characters; yearDigits counts how many are filled.
     */
    public static char[] yearEntry;
    private static int yearDigits;
    /**
     * 0 slides the year panels in, 1 holds them, 2 slides them out, and 3 ends the screen;
     * updateYearEntry advances it on a timer.
     */
    private static int yearPhase;
    private static boolean cursorVisible;
    private static int yearTimer;
    private static int yearSlideTopMax;
    private static int yearSlideTop;
    private static int yearSlideBottomMax;
    private static int yearSlideBottom;
    public static Font yearFont;
    /**
     * A key pressed on screen 7 is parked here by keyPressed and handed to enterYearDigit by
     * handleMovement on the next step.
     */
    public static int pendingKey;
    public static boolean yearTextVisible;
    /**
     * 25 rows of four digit characters from the level table; leading '0' characters are padding,
     * so a row can hold a year of one to four digits.
     */
    public static char[][] yearTable;
    public static boolean levelNeedsHint;
    /**
     * Row and column of the player start, read from a level record by loadProgress and written
     * back by saveLevel.
     */
    public static byte savedRow;
    public static byte savedCol;
    /**
     * While true, gameLoop only slides the banner and applies pending modes, so play is held until
     * the banner leaves the screen.
     */
    public static boolean bannerShown;
    /**
     * Four decimal digits of the banner number, ones first; unused high digits stay 0 and
     * drawBanner trims them.
     */
    public static int[] bannerDigits;
    /**
     * Left edge of the banner in pixels; starts at the right edge, 176, and moves 12 px left each
     * unpaused step.
     */
    public static int bannerX;
    public static int bannerY;
    /**
     * Size in cells of each banner digit glyph, read from the first data record after the tile
     * images by loadTileMap.
     */
    public static int tileCols;
    public static int tileRows;
    /**
     * For each of 10 digits, a grid of tile numbers; 0 leaves the cell empty and n draws
     * tileImages[n - 1] as shadow and tileImages[n + 4] as face.
     */
    public static byte[][][] tileMap;
    public static Image[] tileImages;
    public static boolean bannerDone;
    public static Image[][][] spriteImages;
    public static Image[] yearImages;
    public static Image[] digitImages;
    public static Image[] deathImages;
    /**
     * Maps a cell value to its type for 95 cell values; entries 0 to 38 come from state 0 and 39
     * to 94 from the level's cell state, see loadCellTypes.
     */
    public static byte[] cellTypes;
    public static byte[] savedCellTypes;
    // Markers that split dialog text into sections
    private static final String[] markerTokens = {"^", "%B", "%T", "%BOT", "%C", "%G", "%D", "%P"};
    /**
     * Shared strings from locale record 0, loaded once; localizedStrings holds the record of the
     * current level, which getString reads when its second argument is not 0.
     */
    public static String[] strings;
    public static String[] localizedStrings;
    /**
     * Raw bytes of the last locale record read. loadStrings keeps it only for record 0, so
     * getString can parse single strings from it when localizedStrings is null.
     */
    public static byte[] localeData;
    public static String lookedUpText;
    public static Font smallFont;
    public static Font bodyFont;
    public static Font titleFont;
    /**
     * Width of one space in bodyFont, added after each word when wrapText measures a row.
     */
    public static final int spaceWidth;
    public static String menuText;
    public static String menuTextLong;
    /**
     * Up to five row end positions in menuText, written by wrapText for the current dialog page;
     * -1 marks an unused slot.
     */
    public static int[] lineBreaks;
    /**
     * lineStart, lineEnd and lineKind describe up to 55 text sections found by layoutText: the
     * section's start and end offsets in menuText and the index of the marker that opened it.
     */
    public static int[] lineStart;
    public static int[] lineEnd;
    public static int[] lineKind;
    /**
     * Number of sections found by layoutText; -1 after a level load until a dialog lays out text.
     */
    public static int lineCount;
    /**
     * Scan state shared by wrapText and findWordBreak: the next break position (-1 once the page's
     * text fits), the section being wrapped, and the row count of the shown page.
     */
    private static int wrapPos;
    private static int wrapLine;
    private static int wrapLines;
    /**
     * Manual pan offsets for screen 6, clamped by scrollCamera and passed to the camera each step
     * by updatePlayer.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Set while the death sequence runs; deathTimer counts steps, with 15 opening the death dialog
     * and values above 30 restarting the level.
     */
    public static boolean dying;
    public static int deathTimer;
    /**
     * Holds the last ten key codes as a decimal string, rebuilt on every key press by recordCheat;
     * cheatKeys is the ring buffer behind it and cheatIx its next write slot.
     */
    public static StringBuffer cheatBuffer;
    public static int[] cheatKeys;
    public static byte cheatIx;
    public static boolean cheatFlag;
    /**
     * The toast slides down over 10 steps, stays for 40, slides up over 10 and is then cleared;
     * toastPhase counts these stages and toastY is the drawn height.
     */
    public static int toastTimer;
    public static Font toastFont;
    public static String toastText;
    public static int toastY;
    public static byte toastPhase;
    public static int toastHeight;
    /**
     * Four path points on a 0 to 255 scale; loadSplash scales them by the image size into
     * splashStops (x) and splashHeights (y).
     */
    private static short[][] splashPoints;
    private static Image splashMid;
    private static Image splashEnd;
    private static Image splashStart;
    private static short[] splashStops;
    private static short[] splashHeights;
    /**
     * 1 while the splash image animates, 2 while the end image shows, 0 once the splash is done;
     * gameLoop skips all game work while it is 1.
     */
    public static byte splashState;
    private static short splashDelay;
    /**
     * Loading bar position and length; advanceProgress moves it, and paint draws only the bar
     * while progress is below progressMax. progressMax starts at -1 so nothing is treated as
     * loading before the first level load.
     */
    private static short progress;
    private static short progressMax;
    private static short splashTopY;
    private static short splashX;
    private static short splashOffsetY;
    private static short splashStep;
    private static byte splashIndex;
    /**
     * Once set, paint draws only this text and debugLabel on screen.
     */
    public static String errorText;
    /**
     * Name of the step gameLoop or paint is in, printed and drawn with errors so the failing step
     * can be seen.
     */
    public static String debugLabel;
    public static Random random;
    /**
     * These fields hold the dialog, screen and pending action state saved by saveState while the
     * game is paused.
     */
    public static int savedPlayer;
    public static byte pausedScreen;
    public static int savedMenuCode;
    public static int savedMenuSub;
    public static int savedSelectedDoor;
    public static byte pausedSavedScreen;
    public static int savedMenuPage;
    public static int savedMenuLine;
    public static byte savedPendingAction;
    public static int savedPendingArg;
    /**
     * While true, keyPressed treats key -6 as confirming the full reset (mode 4) and key -7 as
     * cancelling, and paint draws the two-choice bar.
     */
    public static boolean nukeActive;
    public static boolean helpVisible;
    public static long splashStartTime;
    public static boolean shiftHeld;
    public static boolean unlockedAll;
    /**
     * saveStore and saveBuffer are shared by loadProgress and saveLevel; both are set back to null
     * or closed once a load or a full save finishes.
     */
    public static RecordStore saveStore;
    public static byte[] saveBuffer;
    /**
     * loadFailed is true when record 1 is missing or marked empty, recordEmpty when the level
     * record is; either makes loadProgress reset the level cursors.
     */
    public static boolean loadFailed;
    public static boolean recordEmpty;

    static {
        Font.getFont(0, 0, 8);
        // With mode 99 and pendingMode 3, the first step that passes the splash applies mode 3 and
        // loads the level at nextLevel, 25, as the menu level.
        mode = 99;
        pendingMode = 3;
        screen = 5;
        levelIx = -1;
        nextLevel = 25;
        savedLevelIx = -1;
        levelStars = new byte[13];
        levelThresholds = new short[13];
        cheatUnlocked = false;
        rewardGiven = new boolean[6];
        menuCode = -1;
        pendingAction = 0;
        yearEntry = new char[]{' ', ' ', ' ', ' '};
        // Face 64 is FACE_PROPORTIONAL, 32 FACE_MONOSPACE, style 1 STYLE_BOLD, and size 8, 0 and
        // 16 are SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE in the MIDP Font constants.
        yearFont = Font.getFont(64, 0, 16);
        pendingKey = 0;
        yearTextVisible = true;
        spriteImages = new Image[10][][];
        smallFont = Font.getFont(64, 0, 8);
        bodyFont = Font.getFont(64, 0, 0);
        Font.getFont(64, 1, 16);
        titleFont = Font.getFont(32, 1, 16);
        // bodyFont must be assigned above before its space can be measured here.
        spaceWidth = bodyFont.charWidth(' ');
        scrollX = 0;
        scrollY = 0;
        toastFont = bodyFont;
        // Leaving progress at 0 and progressMax at -1 lets pauseGame's load check pass and keeps
        // paint from drawing the bar before any load.
        progressMax = -1;
        random = new Random();
        savedMenuCode = -1;
        splashStartTime = 0L;
        saveStore = null;
        saveBuffer = null;
        loadFailed = false;
        recordEmpty = false;
        // Splash path control points, scaled by the image size (x/256)
        splashPoints = new short[][]{{19, 24}, {105, 82}, {200, 82}, {240, 32}};
        cheatBuffer = new StringBuffer(32);
        cheatKeys = new int[10];
    }

    /**
     * Order matters here: the digit strip comes first, the level table fills yearTable and the
     * thresholds, cell types start from state 0, and loadProgress with level -1 reads only the
     * global record, since no level exists yet and its player reset is skipped.
     */
    public GameScreen(KeanuMidlet game) {
        super(game);
        midlet = game;
        instance = this;
        lineBreaks = new int[5];
        lineStart = new int[55];
        lineEnd = new int[55];
        lineKind = new int[55];
        lineCount = -1;
        digitImages = new Image[1];
        loadImages(0, digitImages);
        loadLevelTable();
        loadCellTypes(0);
        loadProgress(-1, true);
        loadMidi();
        loadSplash();
    }

    /**
     * Called when the canvas is hidden; the pause only happens if pauseGame's conditions allow it.
     */
    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
    }

    /**
     * Pauses only outside dying, an existing pause, a dialog in bonus mode, modes 2 and 3, year
     * entry, the reset prompt, loading and the splash; it then saves the dialog state and opens
     * dialog 14.
     */
    public final void pauseGame() {
        if (!dying && !paused && (screen != 4 || mode != 1) && mode != 2 && screen != 7 && !nukeActive && mode != 3 && progress >= progressMax && splashState == 0) {
            saveState();
            paused = true;
            bannerShown = false;
            transitionTo(14, -1, 0);
        }
    }

    /**
     * Clearing keyBits stops a key held when the pause starts from acting after resume.
     */
    public static final void saveState() {
        keyBits = 0;
        // If the open dialog is the pause dialog itself (14 with view 0), -1 is stored so resuming
        // does not reopen it.
        if (menuCode == 14 && menuSub == 0) {
            savedMenuCode = -1;
        } else {
            savedMenuCode = menuCode;
        }
        savedMenuSub = menuSub;
        savedSelectedDoor = selectedDoor;
        // pausedSavedScreen keeps savedScreen and pausedScreen keeps screen. restoreState and
        // handlePauseKey read them back in the same pairing.
        pausedSavedScreen = savedScreen;
        pausedScreen = screen;
        savedMenuPage = menuPage;
        savedMenuLine = menuLine;
        // Kept so handlePauseKey and the resume path in keyPressed can push the bonus deadline
        // back by the paused time.
        pauseStartTime = System.currentTimeMillis();
        savedPendingAction = pendingAction;
        savedPendingArg = pendingArg;
    }

    /**
     * Reopening the saved dialog goes through transitionTo, which resets menuPage and menuLine, so
     * the dialog restarts at its first page rather than at the restored page.
     */
    public static final void restoreState() {
        menuCode = savedMenuCode;
        menuSub = savedMenuSub;
        selectedDoor = savedSelectedDoor;
        savedScreen = pausedSavedScreen;
        screen = pausedScreen;
        menuPage = savedMenuPage;
        menuLine = savedMenuLine;
        pendingAction = savedPendingAction;
        pendingArg = savedPendingArg;
        if (menuCode != -1) {
            transitionTo(savedMenuCode, savedSelectedDoor, savedMenuSub);
        }
    }

    /**
     * cellTypes is copied because loading the next level overwrites the shared array through
     * loadCellTypes; saveLevel uses this copy when it writes the parked level. level and camera
     * are only kept by reference.
     */
    public static final void pushLevel() {
        savedLevelIx = levelIx;
        savedLevel = level;
        savedCellTypes = new byte[95];
        System.arraycopy(cellTypes, 0, savedCellTypes, 0, 95);
        savedCamera = camera;
        savedPlayer = currentPlayer;
    }

    /**
     * cellTypes is not restored here. Callers reload it with loadCellTypes(savedLevel.cellState)
     * before calling, because savedLevel is cleared below.
     */
    public static final void popLevel() {
        levelIx = savedLevelIx;
        level = savedLevel;
        camera = savedCamera;
        currentPlayer = savedPlayer;
        savedLevelIx = -1;
        savedLevel = null;
        savedCamera = null;
        savedCellTypes = null;
    }

    /**
     * Drops the parked level without going back to it; the camera of a parked level at index 5 or
     * above is unloaded too. Does nothing when no level is parked, and also clears menuCode.
     */
    public static final void releaseLevel() {
        if (savedLevelIx != -1) {
            savedLevel.releaseData();
            if (savedLevelIx >= 5) {
                savedCamera.unload();
                savedCamera = null;
                System.gc();
            }
            savedLevel = null;
            savedLevelIx = -1;
            savedCellTypes = null;
            System.gc();
            menuCode = -1;
        }
    }

    /**
     * Each step runs in a fixed order: splash, banner, death, then pending mode, keys, blocks,
     * sprites, bonus timer, camera and toast, and lastly the year entry animation. Any exception
     * stops the ticker and leaves errorText set, so paint shows only the error from then on.
     */
    public final void gameLoop() {
        try {
            serviceRepaints();
            if (splashState != 0) {
                updateSplash();
                // While the splash animates nothing else runs, so no level loads during it.
                if (splashState == 1) {
                    repaint();
                    serviceRepaints();
                    return;
                }
            }
            if (bannerShown) {
                if (!paused) {
                    bannerX -= 12;
                    // drawBanner sets bannerDone once the last digit has passed the left edge; the
                    // banner is hidden on the following step.
                    if (bannerDone) {
                        bannerDone = false;
                        hideBanner();
                    }
                }
                applyPendingMode();
                repaint();
                serviceRepaints();
                return;
            }
            // In mode 3 the death sequence does not advance.
            if (dying && mode != 3) {
                debugLabel = "proc death";
                updateDeath();
            }
            if (!dying && !paused) {
                debugLabel = "proc game state";
                applyPendingMode();
                // handleMovement only runs when a key bit or a parked year entry key is present.
                if (keyBits != 0 || pendingKey != 0) {
                    debugLabel = "proc non movement";
                    handleMovement();
                }
                debugLabel = "proc blocks";
                updateBlocks();
                debugLabel = "proc sprites";
                updateSprites();
                if (mode == 1) {
                    debugLabel = "proc bonus";
                    checkBonusTimer();
                }
                debugLabel = "proc thomas";
                updatePlayer();
                debugLabel = "proc dropdown";
                updateToast();
            } else if (paused) {
                applyPendingMode();
                if (screen == 5) {
                    level.players[currentPlayer].update();
                }
            }
            debugLabel = "update year entry";
            updateYearEntry();
            repaint();
        } catch (Exception exception) {
            System.err.println(new StringBuffer().append("run: ").append(exception).toString());
            System.err.println(debugLabel);
            exception.printStackTrace();
            errorText = new StringBuffer().append("run: ").append(exception).toString();
            stopTicker();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Runs only in mode 1 and acts once the deadline is positive and passed. The best bonus score
     * is kept; 50 or more opens dialog 4, anything less dialog 10, and action 2 returns to the
     * parked level when that dialog closes.
     */
    public final void checkBonusTimer() {
        if (bonusDeadline > 0L && System.currentTimeMillis() > bonusDeadline) {
            if (bonusScore > levelStars[levelIx]) {
                levelStars[levelIx] = bonusScore;
            }
            int targetMode = 10;
            if (bonusScore >= 50) {
                targetMode = 4;
            }
            transitionTo(targetMode, -1, 0);
            pendingAction = 2;
        }
    }

    /**
     * 99 means nothing is pending.
     */
    public static final void applyPendingMode() {
        if (pendingMode == 99) {
            return;
        }
        mode = pendingMode;
        pendingMode = 99;
        switch (mode) {
            case 0:
            // Modes 0 and 2 either return to a parked level or load nextLevel fresh. Coming from
            // year entry (screen 7) the screen is repainted first, and any parked level is dropped
            // rather than returned to.
            case 2: {
                yearTextVisible = false;
                boolean fromYearEntry = false;
                if (screen == 7) {
                    fromYearEntry = true;
                    instance.repaint();
                    instance.serviceRepaints();
                }
                if (yearImages != null) {
                    clearImages(yearImages);
                    yearImages = null;
                }
                levelIx = nextLevel;
                // Returning to a parked level: its cell types are reloaded before popLevel clears
                // savedLevel, then its strings are reloaded from record levelIx + 1.
                if (savedLevelIx != -1 && screen != 7) {
                    loadCellTypes(savedLevel.cellState);
                    popLevel();
                    localizedStrings = loadStrings(levelIx + 1);
                    // A pause that was active while the other level ran is resolved here: a saved
                    // dialog is reopened and the saved screen and pending action come back.
                    if (paused) {
                        if (pausedScreen == 4) {
                            instance.stopTicker();
                            if (savedMenuCode != -1) {
                                transitionTo(savedMenuCode, savedSelectedDoor, savedMenuSub);
                            }
                        }
                        restoreState();
                        if (!dying) {
                            deathTimer = 0;
                        }
                        paused = false;
                    }
                } else {
                    paused = false;
                    if (screen == 7) {
                        yearPhase = 3;
                        screen = 1;
                        releaseLevel();
                    }
                    loadLevel(levelIx, true);
                    level.resetCursors();
                    // Levels 0 to 4 read their saved progress from the record store; other levels
                    // start fresh and ask hideBanner to start the first group's hint.
                    if (levelIx < 5) {
                        loadProgress(levelIx, true);
                    } else {
                        levelNeedsHint = true;
                    }
                    deathTimer = 0;
                }
                updatePlayer();
                advanceProgress();
                if (fromYearEntry || !unlockedAll) {
                    // The banner shows level.number. Once unlockedAll is set, it shows only
                    // when coming from the year entry screen.
                    showBanner(level.number);
                }
                // Shows the banner if digits are still set from earlier and the game is not
                // paused, because showBanner may not have run above.
                if (!bannerShown && bannerDigits != null && !paused) {
                    bannerShown = true;
                }
                if (deathImages == null) {
                    deathImages = new Image[3];
                    loadImages(1, deathImages);
                }
                // rewardGiven for levels 0 to 3 is recomputed from whether the level's score is
                // already 100, so a completed level does not show its reward dialog again.
                if (levelIx < 4) {
                    rewardGiven[levelIx] = levelStars[levelIx] == 100;
                }
                yearTextVisible = true;
                return;
            }
            // The current level is parked and the bonus level loaded; dialog 8 opens, and action 1
            // starts the clock only when it closes, while the deadline stays -1 so checkBonusTimer
            // waits.
            case 1:
                pushLevel();
                levelIx = nextLevel;
                loadLevel(levelIx, true);
                level.resetCursors();
                transitionTo(8, -1, 0);
                pendingAction = 1;
                bonusScore = 0;
                bonusDeadline = -1L;
                return;
            // Loads the menu level at nextLevel. A current play level below 25 is parked and its
            // progress saved, so a later mode 0 can return to it.
            case 3:
                if (strings == null) {
                    strings = loadStrings(0);
                }
                if (deathImages != null) {
                    clearImages(deathImages);
                    deathImages = null;
                }
                if (yearImages == null) {
                    yearImages = new Image[3];
                    loadImages(7, yearImages);
                }
                if (levelIx < 25) {
                    pushLevel();
                    if (levelIx != -1) {
                        saveLevel(levelIx, true);
                    }
                }
                levelIx = nextLevel;
                dropdownText = null;
                currentPlayer = 0;
                loadLevel(levelIx, true);
                level.resetCursors();
                updatePlayer();
                advanceProgress();
                screen = 5;
                break;
            // Full reset. Clears scores, rewards, the cheat flag and unlockedAll, recreates the record
            // store, reloads the layout, and sets mode 3 directly without another pass.
            case 4:
                pendingAction = 0;
                deathTimer = 0;
                dying = false;
                levelStars = new byte[13];
                stars = 0;
                paused = false;
                releaseLevel();
                cheatUnlocked = false;
                unlockedAll = false;
                initRecordStore();
                loadLevel(levelIx, false);
                loadProgress(levelIx, true);
                mode = 3;
                rewardGiven = new boolean[6];
                return;
            // Restarts the current level: a menu level first gives way to the parked play level,
            // then progress is saved, objects and sprites are reloaded, and loadProgress reapplies
            // the saved record, which puts both players back at the saved start cell.
            case 5:
                if (levelIx >= 25) {
                    loadCellTypes(savedLevel.cellState);
                    popLevel();
                    localizedStrings = loadStrings(levelIx + 1);
                    if (deathImages == null) {
                        deathImages = new Image[3];
                        loadImages(1, deathImages);
                    }
                }
                deathTimer = 0;
                level.players[0].goalX = -1;
                level.players[1].goalX = -1;
                saveLevel(levelIx, true);
                loadLevel(levelIx, false);
                loadProgress(levelIx, true);
                mode = 0;
                if (screen == 2) {
                    level.cancelSelect();
                }
                if (levelIx < 4) {
                    rewardGiven[levelIx] = levelStars[levelIx] == 100;
                }
                screen = 1;
                level.players[0].resetOffsets();
                level.players[1].resetOffsets();
                return;
            default:
                break;
        }
    }

    /**
     * On screen 1 in mode 0, key 48 switches between the two players and * or # opens free panning
     * (screen 6). On screen 6, arrows pan and either of those keys leaves. On screen 7 the parked
     * key goes to enterYearDigit.
     */
    public static final void handleMovement() {
        if (screen == 1) {
            if (mode == 0) {
                if ((keyBits & 32) != 0) {
                    int previous = currentPlayer;
                    currentPlayer = (currentPlayer + 1) % 2;
                    // The camera offset is the tile distance between the players in pixels, so the
                    // view moves from the old player to the new one. Example: columns 3 and 7 give
                    // offsetX (7 - 3) * 24 = 96. tileY is the column and tileX the row.
                    camera.offsetX = (level.players[currentPlayer].tileY - level.players[previous].tileY) * 24;
                    camera.offsetY = (level.players[currentPlayer].tileX - level.players[previous].tileX) * 24;
                } else if ((keyBits & 16) != 0) {
                    savedScreen = screen;
                    screen = 6;
                }
            }
        } else if (screen == 6) {
            if ((keyBits & 32) != 0) {
                Actor x = level.players[currentPlayer];
                // Pixel centre of the old player, so the pan offset can be carried over to the
                // other player and the view stays where it was.
                int offx = x.offsetX + (x.tileY * 24) + 12;
                int offy = x.offsetY + (x.tileX * 24) + 12;
                currentPlayer = (currentPlayer + 1) % 2;
                x = level.players[currentPlayer];
                scrollX = camera.offsetX = x.tileY * 24 - offx + scrollX;
                scrollY = camera.offsetY = x.tileX * 24 - offy + scrollY;
                camera.setTarget(x.offsetX + (x.tileY * 24) + 12, x.offsetY + (x.tileX * 24) + 12);
            }
            // A switch on screen 6 also leaves the screen, since bit 32 is still set when this
            // test runs.
            if ((keyBits & 16) == 0 && (keyBits & 32) == 0) {
                scrollCamera();
            } else {
                scrollY = 0;
                scrollX = 0;
                screen = 1;
                keyBits = 0;
            }
        } else if (screen == 7 && pendingKey != 0) {
            enterYearDigit(pendingKey);
            pendingKey = 0;
        }
        // Clears bits 16 and 32 so switching and entering panning act once per press; the four
        // direction bits stay while held.
        keyBits &= 15;
    }

    /**
     * sprites holds enemies at 0..spriteCount-1, followed by up to four block slots. Enemies step
     * in reverse order and only when level.bonus is false. Nothing in the sprite list updates at
     * index 13 and above or on screen 2.
     */
    public static final void updateSprites() {
        short enemyLimit = level.spriteCount;
        if (levelIx < 13 && screen != 2) {
            for (int x = 0; x < 4; x++) {
                Actor block;
                if ((block = level.sprites[enemyLimit + x]) != null) {
                    block.update();
                }
            }
            if (!level.bonus) {
                for (int x = enemyLimit - 1; x >= 0; x--) {
                    level.sprites[x].step();
                }
            }
        }
        if (level.selector != null) {
            // The selector rides along with the level on every step, screen 2 included.
            level.selector.ride(level);
        }
        if (screen != 2) {
            // The inactive player updates only in levels 0 to 4 and 13 to 24; elsewhere only the
            // current player moves.
            if (levelIx < 5 || (levelIx >= 13 && levelIx < 25)) {
                level.players[(currentPlayer + 1) % 2].update();
            }
            level.players[currentPlayer].update();
        }
    }

    /**
     * Steps the objects from firstActive to lastActive inclusive; firstActive -1 means none are
     * active.
     */
    public static final void updateBlocks() {
        if (level.firstActive != -1) {
            for (int x = level.firstActive; x <= level.lastActive; x++) {
                level.objects[x].step();
            }
        }
    }

    /**
     * The camera aims at the pixel centre of the current player, or of the selector on screen 2:
     * tile * 24 + 12 plus the player's offset. Example: column 3 with offsetX 0 gives x 84. The
     * pan offsets are applied first, and the camera repaints with the result of its update.
     */
    public static final void updatePlayer() {
        Actor player = level.players[currentPlayer];
        if (screen == 2) {
            player = level.selector;
        }
        camera.smoothScroll(scrollX, scrollY);
        camera.setTarget(player.offsetX + (player.tileY * 24) + 12, player.offsetY + (player.tileX * 24) + 12);
        boolean updated = camera.update(false);
        camera.repaint(updated);
    }

    /**
     * Pans 10 px per step. Limits are the target minus half the 220 by 176 area (110 and 88), and
     * the same with the map size subtracted. Example: targetY 300 and mapPixelHeight 600 keep
     * scrollY between -190 and 190.
     */
    public static final void scrollCamera() {
        if ((keyBits & 1) != 0) {
            scrollY = Math.min(scrollY + 10, camera.targetY - 110);
        } else if ((keyBits & 8) != 0) {
            scrollY = Math.max(scrollY - 10, camera.targetY - camera.mapPixelHeight + 110);
        }
        if ((keyBits & 2) != 0) {
            scrollX = Math.min(scrollX + 10, camera.targetX - 88);
        } else if ((keyBits & 4) != 0) {
            scrollX = Math.max(scrollX - 10, camera.targetX - camera.mapPixelWidth + 88);
        }
    }

    /**
     * In mode 3 only action 9 does anything: it opens dialog pendingArg with view 1; any other
     * action returns to screen 5. Outside mode 3 the action is run and then cleared.
     */
    public static final void processPendingAction() {
        if (mode == 3) {
            if (pendingAction == 9) {
                int c = pendingArg;
                pendingAction = 0;
                transitionTo(c, -1, 1);
                return;
            }
            pendingAction = 0;
            screen = 5;
            return;
        }
        if (pendingAction != 0) {
            switch (pendingAction) {
                case 1:
                    // The bonus clock gets number seconds. Example: 30 gives 30000 ms.
                    bonusDeadline = System.currentTimeMillis() + level.number * 1000;
                    break;
                // Ends a bonus level: returns to the parked level through mode 0, checks the bonus
                // reward (index 5) and stops the clock.
                case 2:
                    pendingMode = 0;
                    nextLevel = savedLevelIx;
                    rewardCheck(5);
                    bonusDeadline = 0L;
                    break;
                case 3:
                    rewardCheck(pendingArg);
                    break;
                case 5:
                    yearTextVisible = false;
                    resetYearEntry();
                    savedLevelIx = -1;
                    break;
                case 6:
                    if (mode == 3) {
                        screen = 5;
                        return;
                    }
                    dying = true;
                    screen = 8;
                    break;
                case 7:
                    unlockCheat();
                    break;
                case 8:
                    // pendingAction is cleared before rewardCheck and unlockCheat, and the method
                    // returns here, so an action they queue is not wiped by the reset at the end.
                    levelStars[levelIx] += pendingArg;
                    pendingAction = 0;
                    pendingArg = 0;
                    rewardCheck(levelIx);
                    unlockCheat();
                    return;
                default:
                    break;
            }
        }
        pendingAction = 0;
    }

    /**
     * State 1 counts splashDelay down one per step while the image moves; when it reaches 0, track
     * 2 plays, the end image stays and the start and middle images are freed. State 2 ends after
     * the loading bar is full and 3000 ms have passed, freeing all splash data.
     */
    public static final void updateSplash() {
        if (splashState == 1) {
            if (--splashDelay <= 0) {
                instance.playTrack(2);
                splashStartTime = System.currentTimeMillis();
                splashState = 2;
                splashStart = null;
                splashMid = null;
                System.gc();
                instance.repaint();
                return;
            }
            stepSplash();
            return;
        }
        if (splashState == 2 && progress == progressMax && System.currentTimeMillis() - splashStartTime > 3000L) {
            splashState = 0;
            splashStart = null;
            splashEnd = null;
            splashMid = null;
            splashPoints = null;
            splashStops = null;
            splashHeights = null;
            System.gc();
        }
    }

    /**
     * splashX moves splashStep pixels per step and stops at the last stop; splashIndex moves to
     * the next segment once the step would reach that segment's end. Example: width 100 gives
     * stops 7, 41, 78 and 93 and a step of 4.
     */
    private static void stepSplash() {
        if (splashIndex < splashStops.length - 1) {
            if (splashX + splashStep >= splashStops[splashIndex + 1]) {
                splashIndex++;
            }
            splashX = (short) Math.min(splashX + splashStep, splashStops[splashStops.length - 1]);
            splashOffsetY = (short) splashOffset(splashX, splashIndex == 1, splashIndex == 2);
        }
    }

    /**
     * Each segment eases quadratically: the first rises from height 0 toward height 1, the middle
     * one is a parabola centred on its midpoint that is at height 0 in the centre and height 1 at
     * both ends, and the last falls from height 2 to height 3. Example with image height 100
     * (heights 9, 32, 32, 12): in segment 0 (7 to 41, span 34) at x 24, the distance 17 gives 9 +
     * 17*17*23/1156 = 14.
     */
    private static int splashOffset(int x, boolean isMid, boolean isEnd) {
        if (splashIndex >= splashHeights.length - 1) {
            return splashHeights[splashHeights.length - 1];
        }
        int span;
        int min = Math.min(span = (splashStops[splashIndex + 1] - splashStops[splashIndex]), x - splashStops[splashIndex]);
        int h;
        int start;
        int denom;
        if (isMid) {
            h = splashHeights[1] - splashHeights[0];
            start = splashHeights[1] - h;
            denom = (span >> 1) * (span >> 1);
            min -= span >> 1;
        } else if (isEnd) {
            h = splashHeights[2] - splashHeights[3];
            start = splashHeights[3];
            min -= span;
            denom = span * span;
        } else {
            h = splashHeights[1] - splashHeights[0];
            start = splashHeights[0];
            denom = span * span;
        }
        return start + Math.min(h, min * min * h / denom);
    }

    /**
     * Moves the loading bar one step, capped at progressMax, and repaints at once so the bar
     * updates during a long load. Example: with progress already 15 of 15, the post-increment
     * makes 16 and the cap puts it back to 15.
     */
    public static final void advanceProgress() {
        if (progress++ == progressMax) {
            progress = progressMax;
        }
        System.gc();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Stores the number as digits, ones first; digits above the number's size stay 0. Example: 305
     * gives {5, 0, 3, 0}, which drawBanner shows as 3, 0, 5. The banner starts at the right edge,
     * x 176.
     */
    public static final void showBanner(int n) {
        bannerX = 176;
        bannerY = 44;
        bannerDigits = new int[4];
        bannerDigits[0] = n % 10;
        if (n >= 10) {
            bannerDigits[1] = n / 10 % 10;
        }
        if (n >= 100) {
            bannerDigits[2] = n / 100 % 10;
        }
        if (n >= 1000) {
            bannerDigits[3] = n / 1000 % 10;
        }
        updatePlayer();
        if (!paused) {
            bannerShown = true;
        }
    }

    public static final void hideBanner() {
        bannerShown = false;
        bannerDigits = null;
        // On a level with no saved progress, the first hidden banner starts group 0 from state 2
        // at index 0 for player 1, and the progress is saved except in mode 2.
        if (levelNeedsHint && level.groups != null && level.groups.length > 0 && level.groups[0] != null) {
            levelNeedsHint = false;
            Lane lane = level.groups[0];
            lane.state = 2;
            lane.index = 0;
            lane.update(level.players[1]);
            if (mode != 2) {
                saveLevel(levelIx, true);
            }
        }
    }

    /**
     * Each digit key adds to the entry and searches levels 0 to 4 and 13 to 24 for the first year
     * whose digits, after its leading zeros, begin with what was typed. Example: a stored 0,5,0,0
     * skips one zero, so typed 5,0,0 is compared with positions 1 to 3.
     */
    public static final void enterYearDigit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 && yearDigits < 4) {
            boolean found = false;
            yearEntry[yearDigits++] = (char) keyCode;
            int matchedLevel = -1;
            for (int i = 0; i < 25; i++) {
                if (i < 5 || i >= 13) {
                    boolean matches = true;
                    for (int digit = 0; digit < yearDigits; digit++) {
                        // skip leading zeros of the stored year
                        int lead;
                        for (lead = 0; lead < 3 && yearTable[i][lead] == '0'; lead++) {
                        }
                        if (lead + digit < 4 && yearTable[i][lead + digit] != yearEntry[digit]) {
                            matches = false;
                        }
                    }
                    if (matches) {
                        found = true;
                        matchedLevel = i;
                        break;
                    }
                }
            }
            if (found) {
                // wait until the whole year has been typed
                if (yearDigits != 4 && (yearTable[matchedLevel][0] != '0' || yearDigits != 3)
                        && (yearTable[matchedLevel][0] != '0' || yearTable[matchedLevel][1] != '0' || yearDigits != 2)
                        && (yearTable[matchedLevel][0] != '0' || yearTable[matchedLevel][1] != '0' || yearTable[matchedLevel][2] != '0' || yearDigits != 1)) {
                    return;
                }
                // Level 0 needs cheatUnlocked; without it dialog 7 opens instead of a load.
                if (matchedLevel == 0 && !cheatUnlocked) {
                    if (levelIx < 25) {
                        screen = 1;
                    } else {
                        screen = 5;
                    }
                    yearPhase = 3;
                    transitionTo(7, -1, 0);
                    return;
                }
                nextLevel = (byte) matchedLevel;
                // Levels 13 and up load through mode 2; lower levels save the level being left
                // first, either the current one or the parked one when a year-entry level is
                // active, if it is below 5.
                if (matchedLevel >= 13) {
                    pendingMode = 2;
                    return;
                }
                byte saveIx = -1;
                if (levelIx < 5) {
                    saveIx = levelIx;
                } else if (levelIx >= 13) {
                    saveIx = savedLevelIx;
                }
                if (saveIx >= 0 && saveIx < 5) {
                    saveLevel(saveIx, true);
                }
                pendingMode = 0;
                return;
            }
            // No year matches: dialog 6 opens. In mode 2, action 5 restarts the entry when it
            // closes; otherwise the screen goes back to play or the menu view.
            if (mode != 2) {
                if (levelIx < 25) {
                    screen = 1;
                    getString(12, 0);
                } else {
                    screen = 5;
                }
            } else {
                pendingAction = 5;
            }
            yearPhase = 3;
            transitionTo(6, -1, 0);
            return;
        }
        // Key -7 leaves year entry outside mode 2; in mode 0 the year images are freed as well.
        if (keyCode == -7 && mode != 2) {
            if (mode == 0) {
                clearImages(yearImages);
                yearImages = null;
                screen = 1;
            } else {
                screen = 5;
            }
            yearPhase = 3;
        }
    }

    /**
     * Starts a fresh entry: the panels slide in over 10 steps, 71 px for the top panel and 32 px
     * for the bottom one.
     */
    public static final void resetYearEntry() {
        if (yearImages == null) {
            yearImages = new Image[3];
            loadImages(7, yearImages);
        }
        yearEntry = new char[]{' ', ' ', ' ', ' '};
        yearDigits = 0;
        yearPhase = 0;
        yearTimer = 10;
        yearSlideTopMax = 71;
        yearSlideBottomMax = 32;
    }

    /**
     * Runs on screen 7 and while phase 2 slides the panels out after leaving it. The cursor blinks
     * on bit 8 of the clock, so it changes every 256 ms.
     */
    private static void updateYearEntry() {
        if (screen != 7 && yearPhase != 2) {
            return;
        }

        cursorVisible = ((int) System.currentTimeMillis() & 256) == 256;
        // Phase 1 does not count down, so the panels stay open until another part of the code
        // changes the phase.
        if (yearTimer > 0) {
            if (yearPhase != 1) {
                yearTimer--;
                if (yearTimer <= 0) {
                    yearPhase++;
                }
            }
            // Phase 3 closes both panels at once and, if still on screen 7, returns to screen 1.
            if (yearPhase == 3) {
                yearSlideTop = 0;
                yearSlideBottom = 0;
                yearTimer = -1;
                if (screen == 7) {
                    screen = 1;
                    return;
                }
                return;
            }
            if (yearPhase == 0) {
                // Slides in proportionally. Example: with timer 7, the top panel is at 71 * 3 / 10
                // = 21.
                yearSlideTop = yearSlideTopMax * (10 - yearTimer) / 10;
                yearSlideBottom = yearSlideBottomMax * (10 - yearTimer) / 10;
            } else if (yearPhase == 1) {
                if (yearTimer <= 0) {
                    yearSlideTop = yearSlideTopMax;
                    yearSlideBottom = yearSlideBottomMax;
                    yearTimer = 1;
                    return;
                }
            } else if (yearPhase == 2) {
                if (yearTimer <= 0) {
                    yearTimer = 10;
                }
                yearSlideBottom = yearSlideBottomMax * yearTimer / 10;
                yearSlideTop = yearSlideTopMax * yearTimer / 10;
            }
        }
    }

    /**
     * Phase 0 slides down over 10 steps, phase 1 holds 40 steps, phase 2 slides up over 10 steps,
     * phase 3 clears the text. Example: toastHeight 20 and timer 4 in phase 0 give toastY 20 * 6 /
     * 10 = 12.
     */
    public static final void updateToast() {
        if (toastTimer > 0) {
            toastTimer--;
            if (toastTimer <= 0) {
                toastPhase++;
            }
            if (toastPhase == 3) {
                toastY = 0;
                toastTimer = -1;
                toastText = null;
                return;
            }
            if (toastPhase == 0) {
                toastY = toastHeight * (10 - toastTimer) / 10;
                return;
            }
            if (toastPhase == 1) {
                if (toastTimer <= 0) {
                    toastTimer = 40;
                }
                toastY = toastHeight;
                return;
            }
            if (toastPhase == 2) {
                if (toastTimer <= 0) {
                    toastTimer = 10;
                }
                toastY = toastHeight * toastTimer / 10;
            }
        }
    }

    /**
     * At step 15 the death dialog (11) opens with action 6, which on closing sets dying and screen
     * 8; past step 30 the level is restarted through mode 5. keyPressed on screen 8 can jump the
     * timer to 30 once it passes 15.
     */
    public static final void updateDeath() {
        deathTimer++;
        if (deathTimer == 15) {
            pendingAction = 6;
            transitionTo(11, -1, 0);
        }
        if (deathTimer > 30) {
            deathTimer = 0;
            screen = 1;
            pendingMode = 5;
            dying = false;
            level.players[0].resetOffsets();
            level.players[1].resetOffsets();
        }
    }

    /**
     * An error hides everything else. While the splash runs, it returns early only within 3000 ms
     * after splashStartTime, which updateSplash sets when state 2 begins. During loading only the
     * bar is drawn. Otherwise the layers are drawn bottom to top: map, sprites, death, HUD,
     * dialog, banner, year entry, menu label, reset prompt and pause bar.
     */
    public final void paint(Graphics g) {
        if (errorText != null) {
            g.setClip(0, 0, 176, 220);
            g.setColor(16711680);
            g.drawString(errorText, 1, 3, 20);
            if (debugLabel != null) {
                g.drawString(debugLabel, 1, 20, 20);
            }
        } else {
            if (splashState != 0) {
                debugLabel = "splash";
                drawSplash(g);
                if (System.currentTimeMillis() < splashStartTime + 3000L) {
                    return;
                }
            }
            if (progress < progressMax) {
                drawProgress(g);
            } else {
                if (helpVisible) {
                    debugLabel = "help text";
                    g.setColor(0);
                    g.fillRect(0, 220 - (bodyFont.getHeight() + 2), 176, bodyFont.getHeight() + 2);
                }
                if (camera != null) {
                    debugLabel = "layer";
                    camera.paint(g);
                    debugLabel = "sprites";
                    drawSprites(g);
                    if (dying) {
                        debugLabel = "death";
                        drawDeath(g);
                    }
                    // The HUD is hidden on menu levels, in modes 2 and 3, on year entry and on
                    // level 4.
                    if (levelIx < 25 && mode != 2 && mode != 3 && screen != 7 && levelIx != 4) {
                        debugLabel = "HUD";
                        drawHud(g);
                    }
                    if (screen == 4) {
                        debugLabel = "dialog";
                        drawDialog(g);
                    }
                    if (bannerShown) {
                        debugLabel = "banner";
                        drawBanner(g);
                    }
                }
                if (screen == 7 || yearPhase == 2) {
                    debugLabel = "yearentry";
                    drawYearEntry(g);
                }
                if (screen == 5 && mode == 3) {
                    debugLabel = "menu item";
                    drawMenuItem(g);
                }
                if (nukeActive) {
                    debugLabel = "nuke";
                    g.setColor(0);
                    g.fillRect(0, 220 - (bodyFont.getHeight() + 2), 176, bodyFont.getHeight() + 2);
                    g.setFont(bodyFont);
                    g.setColor(16777215);
                    // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the two choices sit
                    // at the lower corners.
                    g.drawString(getString(11, 1), 0, 220, 36);
                    g.drawString(getString(12, 1), 176, 220, 40);
                }
                if (paused && mode != 3) {
                    debugLabel = "continue";
                    g.setColor(0);
                    g.fillRect(0, 220 - (bodyFont.getHeight() + 2), 176, bodyFont.getHeight() + 2);
                    g.setFont(bodyFont);
                    g.setColor(16777215);
                    g.drawString(strings[16], 0, 220, 36);
                    if (mode != 1) {
                        g.drawString(strings[17], 176, 220, 40);
                    }
                }
            }
        }
    }

    /**
     * The start image is centred at the top (anchor 17 is TOP|HCENTER). The middle image is
     * centred on splashX measured from the start image's left edge: the shift applies to 176 minus
     * the width, which gives that edge. In state 2 the end image sits at the bottom centre (anchor
     * 33).
     */
    public final void drawSplash(Graphics g) {
        if (splashState == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(splashStart, 88, splashTopY, 17);
            g.drawImage(splashMid, splashX - (splashMid.getWidth() >> 1) + (176 - splashStart.getWidth() >> 1), splashTopY + splashOffsetY - (splashMid.getHeight() >> 1), 20);
        } else if (splashState == 2 && splashEnd != null) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(splashEnd, 88, 220, 33);
        }
    }

    /**
     * Example: progress 6 of 15 fills 104 * 6 / 15 = 41 of the bar's 104 px. progressMax is 4 or
     * 15 whenever this is drawn, so the division has a non-zero divisor.
     */
    public static final void drawProgress(Graphics g) {
        g.setColor(6052445);
        g.fillRoundRect(19, 100, 132, 58, 20, 20);
        g.setColor(15536509);
        g.fillRoundRect(22, 97, 132, 58, 20, 20);
        g.setColor(16777215);
        g.setFont(titleFont);
        g.drawString(getString(22, 0), 32, 102, 20);
        g.setColor(0);
        g.fillRect(32, 126, 112, 20);
        g.setColor(8679950);
        g.fillRect(36, 130, 104, 12);
        int x = 104 * progress / progressMax;
        g.setColor(15584536);
        g.fillRect(36, 130, x, 12);
    }

    /**
     * Trims leading zero digits from the top, then draws the remaining digits left to right from
     * bannerX, each as a tileRows by tileCols grid with a shadow 5 px down and right. Drawing
     * stops once x passes 176. Example: two digits with tileCols 3 and tileWidth 8 take 32 px
     * each, so bannerDone is set once bannerX reaches -64.
     */
    public static final void drawBanner(Graphics g) {
        g.setClip(0, 0, 176, 220);
        int d = bannerDigits.length - 1;
        for (; d > 0 && bannerDigits[d] == 0; --d) {
        }
        int xPos = bannerX;
        for (int i = d; i >= 0; --i) {
            int digit = bannerDigits[i];
            int yPos = bannerY;
            for (int row = 0; row < tileRows; ++row) {
                int xPos_cell = xPos;
                for (int col = 0; col < tileCols; ++col) {
                    int tile;
                    if ((tile = tileMap[digit][row][col] - 1) >= 0) {
                        // shadow first, then the tile itself
                        g.drawImage(tileImages[tile], xPos_cell + 5, yPos + 5, 20);
                        g.drawImage(tileImages[tile + 5], xPos_cell, yPos, 20);
                    }
                    xPos_cell += camera.tileWidth;
                }
                yPos += camera.tileHeight;
            }
            if ((xPos += (tileCols + 1) * camera.tileWidth) > 176) {
                break;
            }
        }
        if (xPos <= 0) {
            bannerDone = true;
        }
    }

    /**
     * A bonus level shows its score and a time bar on the right edge. Otherwise the HUD shows an
     * icon, then stars, glyph 12 and 20 read left to right from x 26, and on the right the level
     * score, glyph 12 and 100 drawn leftwards from x 156. Scores of 80 or more use row 1 of the
     * digit strip.
     */
    public static final void drawHud(Graphics g) {
        g.setFont(toastFont);
        if (level.bonus) {
            drawNumber(g, bonusScore, 2, 8, 204, true);
            g.setClip(0, 0, 176, 220);
            g.setColor(0xff);
            // Remaining ms divided by number runs from 1000 down to 0, so the bar height is
            // 220*y/1000. Example: number 30 with 15000 ms left gives 500 and a 110 px bar.
            int y = (int) ((bonusDeadline - System.currentTimeMillis()) / level.number);
            g.fillRect(171, 0, 5, 220 * y / 1000);
        } else {
            Image image;
            if ((image = camera.tileImages[17]) != null) {
                if (deathImages != null) {
                    image = deathImages[2];
                }
                g.drawImage(image, 8, 218, 36);
            }
            byte starCount = stars;
            drawNumber(g, 20, 2, drawDigit(g, 12, 2, drawNumber(g, starCount, 2, 26, 204, true), 204, true), 204, true);
            byte levelStar;
            int flashing;
            if ((levelStar = levelStars[levelIx]) >= 80) {
                flashing = 1;
            } else {
                flashing = 0;
            }
            drawNumber(g, levelStar, flashing, drawDigit(g, 12, flashing, drawNumber(g, 100, flashing, 156, 204, false), 204, false), 204, false);
            // The toast is clipped to its text width and current height toastY, so it appears to
            // slide down from the top edge.
            if (screen != 4 && toastTimer > 0) {
                int width = toastFont.stringWidth(toastText) + 4;
                g.setClip(0, 0, width, toastY);
                g.setColor(0);
                g.fillRect(0, 0, width, toastY);
                g.setColor(16777215);
                g.drawString(toastText, 2, toastY - 2, 36);
            }
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * With reverse true the digits go left to right from x, most significant first; with false
     * they go right to left from x, ones first. Leading zeros are left out. Example: 105 with
     * reverse draws 1, 0, 5 at x, x+10 and x+20 and returns x+30; without reverse from 156 it
     * draws 5, 0, 1 at 156, 146, 136 and returns 126.
     */
    public static final int drawNumber(Graphics g, int n, int kind, int x, int y, boolean reverse) {
        int hundreds = n / 100;
        int tens = n % 100 / 10;
        int ones = n % 10;
        if (reverse) {
            if (hundreds != 0) {
                x = drawDigit(g, hundreds, kind, x, y, reverse);
            }
        } else {
            x = drawDigit(g, ones, kind, x, y, reverse);
        }
        if (hundreds != 0 || tens != 0) {
            x = drawDigit(g, tens, kind, x, y, reverse);
        }
        if (reverse) {
            x = drawDigit(g, ones, kind, x, y, reverse);
        } else if (hundreds != 0) {
            x = drawDigit(g, hundreds, kind, x, y, reverse);
        }
        return x;
    }

    /**
     * The digit strip is a grid of 9 by 12 cells, the column picked by digit and the row by kind;
     * clipping to one cell and shifting the image shows only that glyph. Example: digit 3 in row 1
     * draws the image at x - 27, y - 12. The clip is left set, so callers reset it afterwards.
     */
    public static final int drawDigit(Graphics g, int digit, int kind, int x, int y, boolean reverse) {
        int digitX = -digit * 9;
        int digitY = -kind * 12;
        Image image = digitImages[0];
        g.setClip(x, y, 9, 12);
        g.drawImage(image, x + digitX, y + digitY, 20);
        if (reverse) {
            x += 10;
        } else {
            x -= 10;
        }
        return x;
    }

    /**
     * Draw order puts enemies first, then the four block slots, the selector, the other player,
     * and the current player on top. An enemy is not drawn when camera.isBitSet reports its cell.
     */
    public static final void drawSprites(Graphics g) {
        short enemyLimit = level.spriteCount;
        if (levelIx < 13) {
            if (!level.bonus) {
                for (int x = 0; x < enemyLimit; x++) {
                    if (x >= level.sprites.length) {
                        System.out.println("spriteIx >= sLevel.mSprites.length. This is unexpected.");
                        break;
                    }
                    if (level.sprites[x] == null) {
                        System.out.println("Sprite #" + x + " is null. This is unexpected.");
                    } else {
                        byte row = level.sprites[x].tileX;
                        byte col = level.sprites[x].tileY;
                        if (!camera.isBitSet(row, col)) {
                            level.sprites[x].draw(g);
                        }
                    }
                }
            }
            for (int x = 0; x < 4; x++) {
                if (x >= level.sprites.length) {
                    System.out.println("spriteIx >= sLevel.mSprites.length for blocks. This is unexpected.");
                    break;
                }
                Actor block;
                if ((block = level.sprites[enemyLimit + x]) != null) {
                    block.draw(g);
                }
            }
        }
        if (level.selector != null) {
            level.selector.draw(g);
        }
        if (levelIx < 5 || (levelIx >= 13 && levelIx < 25)) {
            level.players[1 - currentPlayer].draw(g);
        }
        level.players[currentPlayer].draw(g);
    }

    /**
     * If the player is not between tiles, the cell one column to the left is used. deathImages[0]
     * rises into a 24 px cell over the first 15 steps: at step 5 it is cropped by 24 - 8 = 16 px.
     * After step 15, deathImages[1] is uncovered top-down over the player: at step 20 the clip is
     * 24 * 5 / 15 = 8 px high.
     */
    public static final void drawDeath(Graphics g) {
        byte i = level.players[currentPlayer].tileX;
        int j = level.players[currentPlayer].tileY;
        if (i == level.players[currentPlayer].nextTileX && j == level.players[currentPlayer].nextTileY) {
            j--;
        }
        int y = camera.toScreenY(i * 24) - level.players[currentPlayer].offsetY;
        int x = camera.toScreenX(j * 24) - level.players[currentPlayer].offsetX;
        g.setClip(x, y, 24, 24);
        int timer = deathTimer;
        int yCrop = 0;
        if (timer < 15) {
            yCrop = 24 - 24 * timer / 15;
        }
        g.drawImage(deathImages[0], x, y + yCrop, 20);
        if (dying && deathTimer > 15) {
            Player player = level.players[currentPlayer];
            int x1 = camera.toScreenX(player.offsetX + (player.tileY * 24));
            int y1 = camera.toScreenY(player.offsetY + (player.tileX * 24));
            g.setClip(x1, y1, 24, 24 * (deathTimer - 15) / 15);
            g.drawImage(deathImages[1], x1, y1, 20);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * The kind of the page's first section picks the box colour and header; kind 3 follows the
     * current player, kinds 5 and 6 have no header, and other kinds use the selected door's name,
     * coloured by its lock state. Example: a font 15 px high, three rows and a header give a box
     * 15 * 4 + 8 = 68 px tall.
     */
    public static final void drawDialog(Graphics g) {
        String header;
        switch (lineKind[menuPage]) {
            case 1:
                g.setColor(65280);
                header = strings[18];
                break;
            case 2:
                g.setColor(16711680);
                header = strings[19];
                break;
            case 3:
                if (currentPlayer == 0) {
                    g.setColor(65280);
                    header = strings[18];
                } else {
                    g.setColor(16711680);
                    header = strings[19];
                }
                break;
            case 5:
            case 6:
                g.setColor(13421772);
                header = null;
                break;
            case 7:
                g.setColor(13421772);
                header = strings[13];
                break;
            default:
                if (selectedDoor < 0 || selectedDoor >= level.groupCount) {
                    g.setColor(13421772);
                    header = null;
                } else if (level.groups[selectedDoor].locked) {
                    g.setColor(6711039);
                    header = getString(level.groups[selectedDoor].nameIndex, 1);
                } else {
                    g.setColor(16737894);
                    header = getString(level.groups[selectedDoor].nameIndex, 1);
                }
                break;
        }
        int rows = wrapLines + (header != null ? 1 : 0);
        int top = 4;
        int bottom = 4;
        int boxHeight = bodyFont.getHeight() * rows + top + bottom;
        g.fillRoundRect(0, 0, 176, boxHeight, 15, 15);
        g.setColor(0);
        g.drawRoundRect(0, 0, 176, boxHeight, 15, 15);
        g.setColor(0);
        if (header != null) {
            g.setFont(smallFont);
            g.drawString(header, 88, 2, 17);
        }
        g.setFont(bodyFont);
        drawText(g, menuCode, menuPage, menuLine, header != null);
    }

    /**
     * Rows run from the page's first section start to each lineBreaks entry; the last row ends at
     * the end of the last section on the page. '^' is replaced by a space before cutting, and each
     * row is trimmed.
     */
    private static void drawText(Graphics g, int tab, int page, int startLine, boolean hasHeader) {
        String text = menuText;
        int py = 4;
        if (hasHeader) {
            py = 4 + bodyFont.getHeight();
        }
        int lastPos = lineStart[page];
        for (int y = 0; y < wrapLines; y++) {
            if (lineBreaks[y] == -1) {
                return;
            }
            int end = lineBreaks[y] == -1 ? text.length() : lineBreaks[y];
            if (y == wrapLines - 1) {
                end = lineEnd[startLine];
            }
            String line = text.replace('^', ' ').substring(lastPos, end).trim();
            g.drawString(line, 5, py, 20);
            py += bodyFont.getHeight();
            lastPos = lineBreaks[y];
        }
    }

    /**
     * The top panel is anchored by its bottom edge at yearSlideTop (anchor 36) and the bottom
     * panel's top sits at 220 - yearSlideBottom, so both slide in from the edges. With the bottom
     * slide at its full 32 px, the label's base is at 214.
     */
    public static final void drawYearEntry(Graphics g) {
        if (yearPhase == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
        }
        g.drawImage(yearImages[1], 0, yearSlideTop, 36);
        g.drawImage(yearImages[2], 0, 220 - yearSlideBottom, 20);
        if (yearTextVisible) {
            g.setColor(16777215);
            g.setFont(toastFont);
            g.drawString(strings[21], 171, 246 - yearSlideBottom, 40);
        }
        if (yearEntry == null || yearTable == null) {
            System.out.println("SEVERE: " + (yearEntry == null ? "sYearEntry is null " : "") + (yearTable == null ? "sLevelYears is null " : ""));
        }
        g.setColor(16777215);
        g.setFont(yearFont);
        if (yearDigits > 0) {
            // The typed digits are centred at x 88 and move down with the top panel, 35 px above
            // its lower edge.
            g.drawChars(yearEntry, 0, yearDigits, 88, -35 + yearSlideTop, 17);
        }
        int textWidth = 0;
        for (int i = 0; i < yearDigits; ++i) {
            textWidth += yearFont.charWidth(yearEntry[i]);
        }
        if (cursorVisible) {
            // The cursor sits just right of the centred text: '_' while digits are missing, '|'
            // once all four are typed.
            g.drawChar(yearDigits != 4 ? '_' : '|', 88 + (textWidth >> 1), -35 + yearSlideTop, 20);
        }
        // The held phase lists levels 1 to 4 (and 0 once cheatUnlocked), 13 px apart from y 75:
        // the year right-aligned at x 74, then the score, glyph 12 and 100 from x 93; level 4
        // shows strings[20] instead. A level that reached its threshold uses row 1 of the digit
        // strip.
        if (yearPhase == 1) {
            int y = 75;
            for (int i = cheatUnlocked ? 0 : 1; i < 5; i++) {
                if (yearTable[i] == null) {
                    System.out.println("SEVERE: sLevelYears[levelIx] is null ");
                }
                int gold = 0;
                if (levelStars[i] >= levelThresholds[i]) {
                    gold = 1;
                }
                int tx = 74;
                // Counts the year's digits after the padding zeros. Example: 0,5,0,0 gives 3, so
                // positions 3, 2 and 1 are drawn leftwards at x 74, 64 and 54.
                int digits = yearTable[i][0] != '0' ? 4 : yearTable[i][1] != '0' ? 3 : yearTable[i][2] != '0' ? 2 : 1;
                for (int x = 3; x >= 4 - digits; x--) {
                    tx = drawDigit(g, yearTable[i][x] - 48, gold, tx, y, false);
                }
                if (i != 4) {
                    drawNumber(g, i < 4 ? 100 : 0, gold,
                            drawDigit(g, 12, gold, drawNumber(g, levelStars[i], gold, 93, y, true), y, true), y, true);
                } else {
                    g.setClip(0, 0, 176, 220);
                    g.setColor(16711680);
                    g.setFont(bodyFont);
                    g.drawString(strings[20], 93, y, 20);
                }
                y += 13;
            }
        }
    }

    /**
     * Labels the menu cell above the current player (row tileX - 1) in the bottom bar. The label
     * is looked up again only when none is cached or the player's column has changed; cell values
     * come in pairs that share a label, and a value that matches no pair keeps the previous label.
     */
    public final void drawMenuItem(Graphics g) {
        if (camera == null) {
            return;
        }
        if (yearImages[0] != null) {
            g.drawImage(yearImages[0], 88, 0, 17);
        }
        g.setColor(0);
        g.fillRect(0, 220 - bodyFont.getHeight() - 2, 176, bodyFont.getHeight() + 2);
        if (dropdownText == null || level.players[currentPlayer].prevY != level.players[currentPlayer].tileY) {
            switch (camera.getCellValue(level.players[currentPlayer].tileX - 1, level.players[currentPlayer].tileY)) {
                case 29:
                case 30:
                    dropdownText = getString(3, 1);
                    break;
                case 39:
                case 40: {
                    if (paused) {
                        dropdownText = strings[16];
                    } else {
                        dropdownText = getString(2, 1);
                    }
                    break;
                }
                case 41:
                case 42:
                    dropdownText = getString(5, 1);
                    break;
                case 43:
                case 44:
                    dropdownText = getString(4, 1);
                    break;
                case 45:
                case 46:
                    dropdownText = getString(2, 1);
                    break;
                case 47:
                case 48:
                    dropdownText = getString(15, 0);
                    break;
                case 49:
                case 50:
                    dropdownText = getString(9, 1);
                    break;
                case 51:
                case 52:
                    dropdownText = getString(8, 1);
                    break;
                case 53:
                case 54: {
                    if (soundOn) {
                        dropdownText = getString(6, 1);
                    } else {
                        dropdownText = getString(7, 1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (dropdownText != null) {
            g.setColor(16777215);
            g.setFont(bodyFont);
            g.drawString(dropdownText, 88, 220, 33);
        }
    }

    /**
     * With a target code, opens that dialog: its text is getString(target, view), or menuTextLong
     * for view 2, and a valid door plays track 3 when locked and 4 when not. With -1, moves to the
     * page after menuLine. It then lays out the text and either fills a page or, when no sections
     * are left, closes the dialog and runs the pending action. stopTicker is called on entry and
     * startTicker only on closing.
     */
    public static final void transitionTo(int targetCode, int sourceCode, int view) {
        instance.stopTicker();
        boolean showMenu = true;
        if (targetCode != -1) {
            if (view == 2) {
                menuText = menuTextLong;
            } else {
                menuText = getString(targetCode, view);
            }
            menuSub = view;
            menuCode = targetCode;
            selectedDoor = sourceCode;
            menuPage = 0;
            if (screen != 4) {
                savedScreen = screen;
            }
            if (selectedDoor >= 0 && selectedDoor < level.groupCount) {
                int track = 3;
                if (!level.groups[selectedDoor].locked) {
                    track = 4;
                }
                instance.playTrack(track);
            }
        } else {
            menuPage = menuLine;
            menuPage++;
        }
        menuLine = menuPage;
        layoutText();
        int lineCount = GameScreen.lineCount;
        int headerRow = 1;
        // The door name takes one of the five rows unless the section kind is 5 or 6 or no door is
        // selected.
        if (lineKind[menuPage] == 5 || lineKind[menuPage] == 6 || selectedDoor < 0 || selectedDoor >= level.groupCount) {
            headerRow = 0;
        }
        if (menuLine < lineCount) {
            screen = 4;
            int count = wrapLines = wrapText(menuPage, menuLine);
            // add following sections while they share the kind and fit on screen
            while (menuLine < lineCount - 1 && count + headerRow < 5) {
                menuLine++;
                if (lineKind[menuLine] != 0 && lineKind[menuPage] != lineKind[menuLine]) {
                    menuLine--;
                    break;
                }
                if ((count = wrapText(menuPage, menuLine)) + headerRow > 5) {
                    menuLine--;
                    break;
                }
                wrapLines = count;
            }
            // lineBreaks has five slots, so a single section longer than five rows is cut to five.
            if (wrapLines > 5) {
                wrapLines = 5;
            }
        } else {
            // Closing a dialog in mode 2 goes back to year entry with a fresh entry; otherwise to
            // savedScreen with no door selected. helpVisible ends unless an action is still
            // pending.
            showMenu = false;
            if (mode == 2) {
                yearTextVisible = false;
                screen = 7;
                resetYearEntry();
            } else {
                screen = savedScreen;
                selectedDoor = -1;
            }
            instance.startTicker();
            menuCode = -1;
            if (helpVisible && pendingAction == 0) {
                helpVisible = false;
            }
            processPendingAction();
        }
        if (showMenu) {
            // An open dialog ends any year entry animation so the panels are not drawn over it.
            yearPhase = 3;
            yearTimer = -1;
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    /**
     * Each pass finds the earliest marker after pos; its index in markerTokens becomes the new
     * section's kind. Equal positions go to the marker checked first, the highest index, so "%BOT"
     * wins over "%B". Example: "Hi%TBye^end" gives sections "Hi" (kind -1), "Bye" (kind 2) and
     * "end" (kind 2, inherited because '^' is kind 0).
     */
    private static void layoutText() {
        lineCount = 1;
        int pos = 0;
        for (int i = 54; i >= 0; i--) {
            lineStart[i] = -1;
            lineEnd[i] = -1;
            lineKind[i] = -1;
        }
        lineStart[0] = 0;
        lineEnd[0] = menuText.length();
        int limit = -1;
        int kind;
        do {
            kind = -1;
            int pos2 = Integer.MAX_VALUE;
            for (int x = markerTokens.length - 1; x >= 0; x--) {
                int y;
                if ((y = menuText.indexOf(markerTokens[x], pos)) != -1 && y < pos2) {
                    pos2 = y;
                    kind = x;
                }
            }
            if (kind != -1) {
                pos = pos2 + markerTokens[kind].length();
                // A marker at the very start does not open a new section; it sets the kind of
                // section 0 and moves its start past the marker.
                if (pos2 > 0) {
                    lineEnd[lineCount - 1] = pos2;
                    lineStart[lineCount] = pos;
                    lineEnd[lineCount] = menuText.length();
                    lineKind[lineCount] = kind;
                    // a plain break keeps the kind of the last marked section
                    if (kind == 0 && limit > 0) {
                        lineKind[lineCount] = limit;
                    }
                    if (kind > 0) {
                        limit = kind;
                    }
                    lineCount++;
                } else {
                    lineStart[0] = markerTokens[kind].length();
                    lineKind[0] = kind;
                    lineEnd[0] = menuText.length();
                }
            }
        } while (kind != -1);
    }

    /**
     * Fills lineBreaks with row ends for sections lineIx1 to lineIx2 and returns the row count.
     * Each word's width plus one space is taken from a 166 px budget, 176 minus two 5 px margins;
     * a word that does not fit starts the next row. Example: words 60 px wide cost 64 each, so
     * after two words 38 px remain and the third goes to a new row.
     */
    public static final synchronized int wrapText(int lineIx1, int lineIx2) {
        for (int x = 4; x >= 0; x--) {
            lineBreaks[x] = -1;
        }
        wrapLine = lineIx1;
        int pos = lineStart[lineIx1];
        wrapPos = pos - 1;
        int lineIx = 0;
        int pixWidth = 166;
        findWordBreak(lineIx2, wrapLine, pos);
        while (true) {
            if (pixWidth >= 0 && wrapPos != -1) {
                int strWidth = wrapPos - pos;
                if (strWidth < 0) {
                    strWidth = 0;
                }
                if (strWidth > 0) {
                    pixWidth -= bodyFont.substringWidth(menuText, pos, strWidth);
                }
                if (strWidth > 0) {
                    pixWidth -= spaceWidth;
                }
                if (pixWidth >= 0) {
                    pos = wrapPos;
                    if (wrapPos != lineEnd[lineIx2]) {
                        pos++;
                    } else if (wrapPos < menuText.length()) {
                        pos += menuText.charAt(wrapPos) != ' ' ? 1 : 0;
                    }
                    findWordBreak(lineIx2, wrapLine, pos);
                    strWidth = wrapPos - pos;
                    if (strWidth < 0) {
                        strWidth = 0;
                    }
                    // When the break reaches the end of the last section and the rest fits,
                    // wrapPos becomes -1, which ends the loop after the current row is stored.
                    if (wrapPos == lineEnd[lineIx2] && (strWidth == 0 || bodyFont.substringWidth(menuText, pos, strWidth) < pixWidth)) {
                        wrapPos = -1;
                    }
                }
                continue;
            }
            if (lineIx < 5) {
                lineBreaks[lineIx] = wrapPos != -1 ? pos : lineEnd[lineIx2];
                // a single word wider than the line is cut by character width
                if (wrapPos != -1 && ((lineIx > 0 && lineBreaks[lineIx] == lineBreaks[lineIx - 1]) || (lineIx == 0 && lineBreaks[lineIx] == lineStart[lineIx1]))) {
                    int room = 166;
                    while (room > 0) {
                        room -= bodyFont.charWidth(menuText.charAt(pos));
                        pos++;
                    }
                    // Steps back one character so the one that went over the width starts the next
                    // row.
                    pos--;
                    lineBreaks[lineIx] = pos;
                }
            }
            lineIx++;
            pixWidth = 166;
            if (wrapPos == -1) {
                return lineIx;
            }
        }
    }

    /**
     * Finds the next space, or an earlier hyphen, at or after pos. When the previous break sat at
     * the end of a section and more follow, the scan moves to the next section's start. A break
     * past the current section's end is cut to that end, and with none before the last section's
     * end, the break is that end.
     */
    private static void findWordBreak(int lastLine, int currentLine, int pos) {
        int space = menuText.indexOf(' ', pos);
        int hyphen;
        if ((hyphen = menuText.indexOf('-', pos)) > 0 && hyphen < space) {
            space = hyphen;
        }
        if (wrapPos == lineEnd[currentLine] && currentLine < lastLine) {
            wrapPos = lineStart[++wrapLine];
        }
        if (space <= lineEnd[lastLine] && space != -1) {
            if (space > lineEnd[currentLine]) {
                wrapPos = lineEnd[currentLine];
                return;
            }
            wrapPos = space;
            return;
        }
        wrapPos = lineEnd[lastLine];
    }

    /**
     * During the splash any key only calls stopTrack. Keys 6 and 7 are treated as -6 and -7, which
     * get no game action. On screen 5, FIRE or key 53 acts as key 50 and sets shiftHeld so
     * keyReleased can clear the same bit.
     */
    public final void keyPressed(int keyCode) {
        if (splashState > 0) {
            instance.stopTrack();
            return;
        }
        int a = 0;
        if (keyCode == 6) {
            keyCode = -6;
        }
        if (keyCode == 7) {
            keyCode = -7;
        }
        if (keyCode != -6 && keyCode != -7) {
            a = getGameAction(keyCode);
        }
        if (screen == 5 && (a == 8 || keyCode == 53)) {
            keyCode = 50;
            a = getGameAction(50);
            shiftHeld = true;
        }
        if (paused && mode != 3) {
            handlePauseKey(keyCode);
            return;
        }
        // The reset prompt takes -6 to confirm, which closes the dialog and queues mode 4, or -7
        // to cancel.
        if (nukeActive) {
            if (keyCode == -6) {
                nukeActive = false;
                transitionTo(-1, -1, 1);
                pendingMode = 4;
            } else if (keyCode == -7) {
                nukeActive = false;
                transitionTo(-1, -1, 1);
            }
        } else if (screen == 4) {
            if (keyCode == -7 && !helpVisible && !dying) {
                if (!paused) {
                    pauseGame();
                } else {
                    pendingMode = 3;
                    nextLevel = 26;
                    instance.startTicker();
                }
            } else if (paused && keyCode == -6 && !helpVisible) {
                paused = false;
                if (mode == 1 && bonusDeadline != -1L) {
                    bonusDeadline += System.currentTimeMillis() - pauseStartTime;
                }
                instance.repaint();
                instance.serviceRepaints();
            } else if (keyCode == 53 || keyCode == -6 || a == 8) {
                transitionTo(-1, -1, 0);
            }
        } else if (screen == 7) {
            pendingKey = keyCode;
        } else if (screen == 8) {
            // Skipping is only allowed once the second half of the death animation has begun.
            if (dying && deathTimer > 15) {
                deathTimer = 30;
            }
        } else {
            recordCheat(keyCode);
            // Direction and switch keys set bits unless the key is -7 on a play screen; that case,
            // outside screen 5, dying and mode 5, pauses the game instead.
            if (keyCode != -7 || screen == 5 || dying || mode == 5) {
                if (keyCode == 48) {
                    keyBits |= 32;
                } else if (keyCode == 35 || keyCode == 42) {
                    keyBits |= 16;
                } else if (keyCode == 50 || a == 1) {
                    keyBits |= 1;
                } else if (keyCode == 56 || a == 6) {
                    keyBits |= 8;
                } else if (keyCode == 52 || a == 2) {
                    keyBits |= 2;
                } else if (keyCode == 54 || a == 5) {
                    keyBits |= 4;
                } else if (keyCode == 49 && screen == 6) {
                    keyBits |= 3;
                } else if (keyCode == 51 && screen == 6) {
                    keyBits |= 5;
                } else if (keyCode == 55 && screen == 6) {
                    keyBits |= 10;
                } else if (keyCode == 57 && screen == 6) {
                    keyBits |= 12;
                }
            } else {
                paused = true;
                bannerShown = false;
                saveState();
                transitionTo(14, -1, 0);
                if (bannerShown) {
                    bannerShown = false;
                }
            }
        }
    }

    /**
     * Clears the bits keyPressed set. A release of 53 or FIRE after a remapped press is treated as
     * key 50. The corner keys clear two direction bits: -4 is the complement of 3, clearing bits 1
     * and 2. In a dialog or year entry all bits are cleared.
     */
    public final void keyReleased(int keyCode) {
        int a = 0;
        if (keyCode != -6 && keyCode != -7) {
            a = getGameAction(keyCode);
        }
        if (shiftHeld && (keyCode == 53 || a == 8)) {
            shiftHeld = false;
            a = getGameAction(keyCode);
            keyCode = 50;
        }
        if (screen != 4 && screen != 7) {
            if (keyCode == 48) {
                keyBits &= -33;
                return;
            }
            if (keyCode == 35 || keyCode == 42) {
                keyBits &= -17;
                return;
            }
            if (keyCode == 50 || a == 1) {
                keyBits &= -2;
                return;
            }
            if (keyCode == 56 || a == 6) {
                keyBits &= -9;
                return;
            }
            if (keyCode == 52 || a == 2) {
                keyBits &= -3;
                return;
            }
            if (keyCode == 54 || a == 5) {
                keyBits &= -5;
                return;
            }
            if (keyCode == 49) {
                keyBits &= -4;
                return;
            }
            if (keyCode == 51) {
                keyBits &= -6;
                return;
            }
            if (keyCode == 55) {
                keyBits &= -11;
                return;
            }
            if (keyCode == 57) {
                keyBits &= -13;
                return;
            }
        } else {
            keyBits = 0;
        }
    }

    /**
     * Key -6 resumes: the saved screen and pending action come back if a dialog was open, and that
     * dialog reopens; with no saved dialog, the call with -1 pages past the pause dialog. The
     * bonus deadline moves back by the paused time, for example 5000 ms later after a 5 s pause.
     */
    public static final void handlePauseKey(int keyCode) {
        if (keyCode == -6) {
            paused = false;
            if (savedMenuCode != -1) {
                screen = pausedSavedScreen;
                pendingAction = savedPendingAction;
                pendingArg = savedPendingArg;
            }
            transitionTo(savedMenuCode, savedSelectedDoor, savedMenuSub);
            bonusDeadline += System.currentTimeMillis() - pauseStartTime;
            if (!bannerShown && bannerDigits != null) {
                bannerShown = true;
            }
            if (screen == 4) {
                instance.repaint();
                instance.serviceRepaints();
                return;
            }
            return;
        }
        // Key -7 quits to menu level 26 through mode 3, except in a bonus level.
        if (keyCode == -7 && mode != 1) {
            if (screen == 4) {
                instance.startTicker();
            }
            pendingMode = 3;
            nextLevel = 26;
            return;
        }
        // Key 57 restarts the level through mode 5, or in a bonus level gives up and returns to
        // the parked level with the clock stopped.
        if (keyCode == 57) {
            if (mode != 1) {
                pendingMode = 5;
                paused = false;
                transitionTo(-1, -1, 0);
                instance.startTicker();
                return;
            }
            paused = false;
            pendingMode = 0;
            nextLevel = savedLevelIx;
            bonusDeadline = 0L;
            transitionTo(-1, -1, 0);
            instance.startTicker();
        }
    }

    /**
     * Writes the key into a ten-slot ring, then rebuilds the history oldest first by appending
     * each code in decimal, so a sequence of key codes can be matched as a string suffix. Example:
     * with cheatIx 3, slots 3 to 9 come before 0 to 2.
     */
    public static final void recordCheat(int val) {
        if (cheatBuffer != null) {
            cheatKeys[cheatIx++] = val;
            if (cheatIx >= cheatKeys.length) {
                cheatIx = 0;
            }
            if (cheatBuffer.length() > 0) {
                cheatBuffer.delete(0, cheatBuffer.length());
            }
            // rebuild the recent key history, oldest key first
            int offset;
            for (int i = 0; i < cheatKeys.length; i++) {
                if ((offset = i + cheatIx) >= cheatKeys.length) {
                    offset -= cheatKeys.length;
                }
                cheatBuffer.append(cheatKeys[offset]);
            }
            String combo;
            // This sequence sets both unlock flags and levels 0 to 3 to 79, then writes only the
            // global record, since level -1 skips the level record.
            if ((combo = cheatBuffer.toString()).endsWith("5754545155")) {
                cheatUnlocked = true;
                unlockedAll = true;
                for (int i = 0; i < 4; i++) {
                    levelStars[i] = 79;
                }
                saveLevel(-1, true);
                return;
            }
            // This sequence toggles cheatFlag and redraws every shape of the level.
            if (combo.endsWith("5156525155515053")) {
                cheatFlag = !cheatFlag;
                for (int i = 0; i < level.flags.length; i++) {
                    level.drawShape(i);
                }
            }
        }
    }

    /**
     * Level n has seven records in "/res/l" starting at 1 + n * 7: a header, objects, sprites,
     * groups, keys, shapes and map data; without toPlay only objects, sprites and the map record
     * (start + 6) are read into the existing level. Example: level 2 starts at record 15.
     * progressMax matches the advanceProgress calls: 14 here in the full path plus one from the
     * caller or the mode 1 branch, and 4 in the short path.
     */
    public static final void loadLevel(byte levelNum, boolean toPlay) {
        System.gc();
        ResourceReader reader = new ResourceReader("/res/l");
        progressMax = toPlay ? (short) 15 : (short) 4;
        progress = 0;
        byte[] levelData = reader.readRecord(1 + levelNum * 7);
        // Header byte 0 is skipped; multi-byte values are read big-endian.
        int recordLevel = 1;
        if (toPlay) {
            level = new Level();
            level.groupCount = (short) (levelData[recordLevel++] & 0xff);
            level.objectCount = (short) (levelData[recordLevel++] & 0xff);
            level.spriteCount = (short) (levelData[recordLevel++] & 0xff);
            level.keys = new int[levelData[recordLevel++] & 0xff];
            level.values = new byte[level.keys.length];
            level.flags = new short[levelData[recordLevel++] & 0xff];
            level.rects = new int[level.flags.length][];
            level.cursorY = levelData[recordLevel++];
            level.cursorX = levelData[recordLevel++];
            level.bonus = levelData[recordLevel++] != 0;
            short threshold = (short) (((levelData[recordLevel++] & 0xff) << 8) | (levelData[recordLevel++] & 0xff));
            // Thresholds from the header are kept only for play in modes 0 and 1.
            if ((mode == 0 || mode == 1) && levelNum < 25) {
                levelThresholds[levelNum] = threshold;
            }
            level.number = (short) (((levelData[recordLevel++] & 0xff) << 8) | (levelData[recordLevel++] & 0xff));
            level.jumpMargin = (byte) (levelData[recordLevel++] & 0xff);
            level.cellState = levelData[recordLevel++];
            recordLevel++;
            recordLevel++;
            level.exitX = levelData[recordLevel++];
            level.exitY = levelData[recordLevel++];
            level.minCol = levelData[recordLevel++];
            level.maxCol = levelData[recordLevel++];
            level.selectedIndex = levelData[recordLevel++];
            level.startX = levelData[recordLevel++];
            level.startY = levelData[recordLevel++];
            level.rideEnd = levelData[recordLevel++];
            byte count = levelData[recordLevel++];
            level.route = new byte[count][2];
            advanceProgress();
            for (int i = 0; i < count; i++) {
                level.route[i][0] = levelData[recordLevel++];
                level.route[i][1] = levelData[recordLevel++];
            }
            advanceProgress();
            count = levelData[recordLevel++];
            level.savableKeys = new byte[count];
            for (int i = 0; i < count; i++) {
                level.savableKeys[i] = levelData[recordLevel++];
            }
            advanceProgress();
            loadCellTypes(level.cellState);
            advanceProgress();
        }
        level.loadObjects(reader.readNext(), toPlay);
        advanceProgress();
        level.loadSprites(reader.readNext(), levelNum, toPlay);
        advanceProgress();
        byte[] data;
        if (toPlay) {
            level.loadGroups(reader.readNext());
            advanceProgress();
            level.loadKeys(reader.readNext());
            advanceProgress();
            level.loadShapes(reader.readNext());
            advanceProgress();
            data = reader.readNext();
            advanceProgress();
        } else {
            data = reader.readRecord(1 + levelNum * 7 + 6);
            advanceProgress();
        }
        reader.close();
        cheatFlag = false;
        Level.loadLevel(data, toPlay, level.bonus, true);
        advanceProgress();
        System.gc();
        if (toPlay) {
            loadSpriteImages(levelNum);
            advanceProgress();
            if (mode != 0 && mode != 2) {
                if (mode == 3) {
                    localizedStrings = loadStrings(26);
                }
            } else {
                localizedStrings = loadStrings(levelNum + 1);
            }
            advanceProgress();
            lineCount = -1;
            // Levels 0 to 4 set every collision bit and draw shape 0 before play starts.
            if (levelNum < 5) {
                for (int i = camera.collisionBits.length - 1; i >= 0; i--) {
                    camera.collisionBits[i] = -1;
                }
                level.drawShape(0);
            }
            // Runs after the cell types and camera are set up, since it reads cell values and
            // types from them.
            if (level.bonus) {
                spawnCollectibles();
            }
            if (tileMap == null) {
                loadTileMap();
            }
            advanceProgress();
            camera.initBuffer();
        }
        if (mode == 1) {
            advanceProgress();
        }
    }

    /**
     * Record 1 holds global data (byte 0 non-zero when valid, byte 2 stars, 3 to 15 scores, then
     * cheatUnlocked, unlockedAll and soundOn); record n + 2 holds level n. The level record is
     * read in the same order saveLevel writes it: player, start cell, selector flag, moved
     * objects, flags, groups, then keys. Both players and the camera are reset first.
     */
    public static final void loadProgress(int levelNum, boolean firstLoad) {
        if (level != null && level.players != null && camera != null) {
            for (int i = 0; i <= 1; i++) {
                Player player = level.players[i];
                player.direction = 0;
                player.setState(1);
                player.anchorY = 0;
                player.anchorX = 0;
            }
            camera.offsetY = 0;
            camera.offsetX = 0;
            scrollY = 0;
            scrollX = 0;
        }
        // Set before the try so any failure opening or reading the store leaves loadFailed true,
        // which recreates the store below.
        loadFailed = firstLoad;
        try {
            if (firstLoad) {
                saveStore = RecordStore.openRecordStore("BNT", false);
                saveBuffer = saveStore.getRecord(1);
                loadFailed = saveBuffer == null || saveBuffer.length == 0 || saveBuffer[0] == 0;
            }
        } catch (Exception e) {
        }
        if (loadFailed && firstLoad) {
            closeStore(saveStore);
            initRecordStore();
        } else {
            if (firstLoad) {
                int offset = 3;
                stars = saveBuffer[2];
                for (int i = 0; i < 13; ++i) {
                    if (levelStars != null) {
                        levelStars[i] = saveBuffer[offset++];
                    } else {
                        ++offset;
                    }
                }
                cheatUnlocked = saveBuffer[offset++] != 0;
                unlockedAll = saveBuffer[offset++] == 1;
                soundOn = saveBuffer[offset] == 1;
            }
            if (levelNum < 0 || levelNum >= 25) {
                closeStore(saveStore);
                return;
            }
            recordEmpty = true;
            try {
                if (firstLoad) {
                    saveBuffer = saveStore.getRecord(levelNum + 2);
                }
                recordEmpty = saveBuffer == null || saveBuffer.length == 0 || saveBuffer[0] == 0;
            } catch (Exception e) {
            }
            if (!recordEmpty) {
                currentPlayer = saveBuffer[1];
                byte b1 = saveBuffer[2];
                level.players[1].nextTileX = b1;
                level.players[1].tileX = b1;
                level.players[0].nextTileX = b1;
                level.players[0].tileX = b1;
                savedRow = b1;
                byte b2 = saveBuffer[3];
                level.players[1].nextTileY = b2;
                level.players[1].tileY = b2;
                level.players[0].nextTileY = b2;
                level.players[0].tileY = b2;
                savedCol = b2;
                if (saveBuffer[4] == 1) {
                    level.createSelector();
                } else {
                    level.cancelSelect();
                    level.releaseSelector();
                }
                int offset = 6;
                // Each moved object loses its camera entry and is marked moved again.
                for (int i = saveBuffer[5] - 1; i >= 0; --i) {
                    int id = saveBuffer[offset++] & 0xff;
                    Piece piece = level.objects[id];
                    camera.removeEntry(piece.x, piece.y);
                    piece.moved = true;
                }

                for (int i = level.flags.length - 1; i >= 0; i--) {
                    // A saved non-zero byte sets bit 0x100 of the flag, and that shape is redrawn.
                    int v = saveBuffer[offset++] != 0 ? 0x100 : 0;
                    level.flags[i] |= v;
                    if (v > 0) {
                        level.drawShape(i);
                    }
                }

                for (int i = level.groupCount - 1; i >= 0; i--) {
                    Lane lane = level.groups[i];
                    lane.state = saveBuffer[offset++];
                    lane.index = saveBuffer[offset++];
                    lane.progress = saveBuffer[offset++];
                    for (int j = lane.count - 1; j >= 0; j--) {
                        lane.slots[j].met = saveBuffer[offset++];
                    }
                }

                // Each saved key index gives a key whose green and blue bytes are the x and y of
                // its pickup; the pickup is toggled, and a linked object (values entry other than
                // 255) not yet moved is flipped and its cell set to its tile + 1.
                for (int i = saveBuffer[offset++] - 1; i >= 0; i--) {
                    byte keyIx = saveBuffer[offset++];
                    int key = level.keys[keyIx];
                    Piece piece = getPickupAt(getGreenByte(key), getBlueByte(key));
                    piece.moved = false;
                    piece.toggle(true);
                    int linked;
                    Piece target;
                    if ((linked = level.values[keyIx] & 0xff) != 255 && !(target = level.objects[linked]).moved) {
                        target.moved = !target.moved;
                        int tile = target.getTile();
                        camera.setCell(target.x, target.y, tile + 1);
                    }
                }
            }
            if (firstLoad) {
                closeStore(saveStore);
            }
        }
        saveBuffer = null;
        // Missing level progress resets the cursors; outside mode 4 it also asks hideBanner to
        // start the hint. Level -1 is excluded because no level is loaded then.
        if ((loadFailed || recordEmpty) && levelNum != -1) {
            level.resetCursors();
            if (mode != 4) {
                levelNeedsHint = true;
            }
        }
        cheatFlag = false;
    }

    /**
     * Deletes the store, logging the exception when it is missing, then creates it with six
     * one-byte zero records. In a new store RMS numbers records from 1, so these are record 1 and
     * the records of levels 0 to 4, all reading as empty until written.
     */
    private static void initRecordStore() {
        RecordStore store = null;
        byte[] defaultRecord = new byte[1];
        try {
            RecordStore.deleteRecordStore("BNT");
        } catch (RecordStoreException e) {
            System.out.println("RecordStoreException is expected");
            System.out.println("Prob. Exception " + e.toString());
        }
        try {
            store = RecordStore.openRecordStore("BNT", true);
            for (int i = 0; i < 6; i++) {
                store.addRecord(defaultRecord, 0, defaultRecord.length);
            }
        } catch (RecordStoreFullException e) {
            System.err.println("initRMS: RMS Full");
            return;
        } catch (Exception e) {
            System.err.println("initRMS: " + e);
            return;
        } finally {
            closeStore(store);
        }
    }

    public static final void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moved pieces of the nine listed types are not written by saveLevel.
     */
    private static boolean isPersistentType(int type) {
        if (type != 16 && type != 15 && type != 2 && type != 3 && type != 4 && type != 22 && type != 14 && type != 13 && type != 12) {
            return true;
        }
        return false;
    }

    /**
     * Saves the parked level, with its copied cell types, when levelNum is not the current level.
     * The 1024-byte buffer first goes to record 1, then is overwritten from byte 0 with the level
     * data for record levelNum + 2; levelNum -1 writes only record 1. With levelOnly false nothing
     * is written and the buffer is left in saveBuffer.
     */
    public static final void saveLevel(int levelNum, boolean levelOnly) {
        Level pl = level;
        byte[] cellTypes = GameScreen.cellTypes;
        if (levelNum != levelIx) {
            pl = savedLevel;
            cellTypes = savedCellTypes;
        }
        saveBuffer = new byte[1024];
        int a = 0;
        // A non-zero first byte marks the record as filled; loadProgress treats a zero byte there
        // as empty.
        saveBuffer[a++] = 69;
        saveBuffer[a++] = (byte) levelNum;
        saveBuffer[a++] = stars;
        for (int i = 0; i < 13; i++) {
            saveBuffer[a++] = levelStars[i];
        }
        saveBuffer[a++] = cheatUnlocked ? (byte) 1 : (byte) 0;
        saveBuffer[a++] = unlockedAll ? (byte) 1 : (byte) 0;
        saveBuffer[a] = soundOn ? (byte) 1 : (byte) 0;
        try {
            if (levelOnly) {
                saveStore = RecordStore.openRecordStore("BNT", false);
                saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            if (levelNum >= 0) {
                a = 0;
                saveBuffer[a++] = 69;
                saveBuffer[a++] = (byte) currentPlayer;
                saveBuffer[a++] = savedRow;
                saveBuffer[a++] = savedCol;
                saveBuffer[a++] = pl.selector == null ? (byte) 0 : (byte) 1;
                // Byte 5 is reserved for the moved object count, written after the loop.
                a++;
                int savedObjectCount = 0;
                for (int i = pl.objectCount - 1; i >= 0; i--) {
                    Piece obj = pl.objects[i];
                    byte type = cellTypes[obj.kind];
                    if (obj.moved && isPersistentType(type)) {
                        savedObjectCount++;
                        saveBuffer[a++] = obj.id;
                    }
                }
                saveBuffer[5] = (byte) savedObjectCount;
                for (int i = pl.flags.length - 1; i >= 0; i--) {
                    saveBuffer[a++] = (pl.flags[i] & 256) == 0 ? (byte) 0 : (byte) 1;
                }

                for (int i = pl.groupCount - 1; i >= 0; i--) {
                    Lane lane = pl.groups[i];
                    saveBuffer[a++] = lane.state;
                    saveBuffer[a++] = lane.index;
                    saveBuffer[a++] = lane.progress;
                    for (int j = lane.count - 1; j >= 0; j--) {
                        saveBuffer[a++] = lane.slots[j].met;
                    }
                }

                // slot for the record count, filled in after the loop
                int countIx = a++;
                int savedRecordCount = 0;
                // A savable key is written when some moved object stands at the key's x (green
                // byte) and y (blue byte).
                for (int i = pl.savableKeys.length - 1; i >= 0; i--) {
                    int key = pl.keys[pl.savableKeys[i]];
                    byte col = getGreenByte(key);
                    byte row = getBlueByte(key);
                    Piece objA = null;
                    boolean f = false;
                    short len = pl.objectCount;
                    for (int j = 0; j < len; j++) {
                        if ((objA = pl.objects[j]).moved && objA.x == col && objA.y == row) {
                            f = true;
                            break;
                        }
                    }
                    if (f && objA.moved) {
                        savedRecordCount++;
                        saveBuffer[a++] = pl.savableKeys[i];
                    }
                }
                saveBuffer[countIx] = (byte) savedRecordCount;
                if (levelOnly) {
                    saveStore.setRecord(levelNum + 2, saveBuffer, 0, saveBuffer.length);
                }
            }
        } catch (Exception e) {
            logDebug(e.toString(), true);
            e.printStackTrace();
        }
        if (levelOnly) {
            closeStore(saveStore);
            saveBuffer = null;
        }
    }

    /**
     * Groups 0 and 1 are decoded for every level; level n also decodes groups n + 2 and n + 6, and
     * level 4 decodes group 2 instead. Example: level 1 decodes groups 0, 1, 3 and 7. Levels 5 and
     * up load only groups 0 and 1 and skip the load when they are already present. Every image
     * record is read even when not decoded, so the reader stays on the right record.
     */
    public static final void loadSpriteImages(int levelNum) {
        boolean alreadyLoaded = spriteImages[1] != null;
        if (levelNum >= 5 && alreadyLoaded) {
            return;
        }
        ResourceReader reader = new ResourceReader("/res/spI");
        byte[] data = reader.readNext();
        int offset = 0;
        reader.maxRecordSize();
        ++offset;
        byte groupCount = data[0];
        if (levelNum >= 5) {
            groupCount = 2;
        }
        for (int i = 0; i < groupCount; ++i) {
            byte setCount = data[offset++];
            spriteImages[i] = new Image[setCount][];
            for (int j = 0; j < setCount; ++j) {
                byte imageLen = data[offset++];
                spriteImages[i][j] = new Image[imageLen];
                for (int k = 0; k < imageLen; ++k) {
                    byte[] imageData = reader.readNext();
                    if (i <= 1 || (i == levelNum + 2 && levelNum != 4) || (i == levelNum + 6 && levelNum != 4) || (i == 2 && levelNum == 4)) {
                        spriteImages[i][j][k] = Image.createImage(imageData, 0, imageData.length);
                    }
                }
            }
        }
        System.gc();
        reader.close();
    }

    /**
     * State 0 reads record 6 into cellTypes from index 0; any other state reads record 6 + state
     * into index 39 onwards. State 5 reads nothing and sets entries 39 to 94 to type 24.
     */
    public static final void loadCellTypes(int stateIx) {
        if (cellTypes == null) {
            cellTypes = new byte[95];
        }
        if (stateIx == 5) {
            for (int i = 39; i < 95; ++i) {
                cellTypes[i] = 24;
            }
        } else {
            ResourceReader reader = new ResourceReader("/res/td");
            byte[] data = reader.readRecord(6 + stateIx);
            reader.close();
            int offset = stateIx == 0 ? 0 : 39;
            System.arraycopy(data, 0, cellTypes, offset, data.length);
        }
    }

    /**
     * Seeks to record start, then reads arr.length consecutive images into one buffer sized for
     * the largest record.
     */
    public static final void loadImages(int start, Image[] arr) {
        ResourceReader reader = new ResourceReader("/res/a");
        reader.seek(start);
        byte[] buff = new byte[reader.maxRecordSize()];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = readImage(reader, buff);
        }
        System.gc();
        reader.close();
    }

    public static final void clearImages(Image[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = null;
            System.gc();
        }
        System.gc();
    }

    /**
     * Two passes over the map: the first counts cells of type 1 or 10 other than the cursor cell,
     * the second appends a kind 14 piece for each after the existing objects and registers them
     * with the camera. Example: 3 objects and 5 such cells give 8 objects, new indices 3 to 7, and
     * a threshold of 5.
     */
    public static final void spawnCollectibles() {
        byte type;
        int numRows = camera.mapRows;
        int numCols = camera.mapCols;
        int count = 0;
        for (int i = 0; i < numRows; ++i) {
            for (int j = 0; j < numCols; ++j) {
                if (((type = cellTypes[camera.getCellValue(i, j)]) == 1 || type == 10) && (i != level.cursorX || j != level.cursorY)) {
                    ++count;
                }
            }
        }
        levelThresholds[levelIx] = (short) count;
        short oldCount = level.objectCount;
        level.objectCount += (short) count;
        Piece[] pieces = new Piece[level.objectCount];
        System.arraycopy(level.objects, 0, pieces, 0, oldCount);
        level.objects = pieces;
        int index = oldCount;
        int j = 0;
        byte[] xs = new byte[count];
        byte[] ys = new byte[count];
        short[] ids = new short[count];
        for (int i = 0; i < numRows; ++i) {
            for (int k = 0; k < numCols; ++k) {
                if (((type = cellTypes[camera.getCellValue(i, k)]) == 1 || type == 10) && (i != level.cursorX || k != level.cursorY)) {
                    pieces[index] = new Piece(index, i, k, 14);
                    xs[j] = (byte) i;
                    ys[j] = (byte) k;
                    ids[j] = 14;
                    ++index;
                    ++j;
                }
            }
        }
        camera.loadEntries(xs, ys, ids);
    }

    /**
     * Reads 10 tile images, then a record with the glyph width and height, then 10 records of
     * row-major tile numbers, one per digit.
     */
    public static final void loadTileMap() {
        ResourceReader reader = new ResourceReader("/res/aB");
        tileImages = new Image[10];
        byte[] buff = new byte[reader.maxRecordSize()];
        for (int i = 0; i < tileImages.length; ++i) {
            tileImages[i] = readImage(reader, buff);
        }
        reader.readInto(buff);
        tileCols = buff[0];
        tileRows = buff[1];
        tileMap = new byte[10][tileRows][tileCols];
        for (int i = 0; i < 10; ++i) {
            reader.readInto(buff);
            for (int row = 0; row < tileRows; ++row) {
                for (int col = 0; col < tileCols; ++col) {
                    tileMap[i][row][col] = buff[row * tileCols + col];
                }
            }
        }
        reader.close();
    }

    /**
     * Uses images 4 to 6 of "/res/a". Path points are scaled by the start image's size divided by
     * 256, the image is centred on y 110, and the step of 2 * width / 50 crosses the full width in
     * 25 steps. On any error splashState stays 0 and the splash is skipped.
     */
    public static final void loadSplash() {
        try {
            Image[] images = new Image[3];
            loadImages(4, images);
            splashStart = images[0];
            int width = splashStart.getWidth();
            int height = splashStart.getHeight();
            splashEnd = images[2];
            splashTopY = (short) (110 - (height >> 1));
            splashMid = images[1];
            splashStops = new short[4];
            splashHeights = new short[4];
            splashStep = (short) (2 * width / 50);
            for (int i = 0; i < splashStops.length; i++) {
                splashStops[i] = (short) (width * splashPoints[i][0] >> 8);
                splashHeights[i] = (short) (height * splashPoints[i][1] >> 8);
            }
            splashIndex = 0;
            splashX = splashStops[0];
            splashOffsetY = splashHeights[0];
            splashDelay = 50;
            splashState = 1;
        } catch (Throwable t) {
            System.err.println(new StringBuffer().append("loadResource:").append(t).toString());
            t.printStackTrace();
        }
    }

    /**
     * Unmoved pieces always match; moved pieces match only for types 2, 3, 15 and 16. Returns the
     * first match at or after startIx, or -1.
     */
    public static final int findPieceAt(int tx, int ty, int startIx) {
        short max = level.objectCount;
        for (int i = startIx; i < max; i++) {
            Piece piece = level.objects[i];
            byte type = cellTypes[piece.kind];
            boolean counts = !piece.moved || type == 2 || type == 3 || type == 16 || type == 15;
            if (counts && piece.x == tx && piece.y == ty) {
                return i;
            }
        }
        return -1;
    }

    public static final Piece getPickup(byte id) {
        return level.objects[id];
    }

    /**
     * Returns null when no piece matches at x, y.
     */
    public static final Piece getPickupAt(int x, int y) {
        Piece piece = null;
        int index;
        if ((index = findPieceAt(x, y, 0)) != -1) {
            piece = level.objects[index];
        }
        return piece;
    }

    /**
     * Searches from the end, so with two groups on the same cell the higher index is returned.
     */
    public static final int findGroupIndex(byte row, byte col) {
        for (int i = level.groups.length - 1; i >= 0; i--) {
            if (level.groups[i].row == row && level.groups[i].col == col) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the last chain listing the piece's id, or -1.
     */
    public static final int findPieceChain(Piece piece) {
        for (int i = level.chains.length - 1; i >= 0; i--) {
            LinkChain chain = level.chains[i];
            for (int j = chain.pieces.length - 1; j >= 0; j--) {
                if (chain != null && chain.pieces[j] == piece.id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Finds the enemy's index in the sprite list, then the last chain listing that index; -1 when
     * either is not found.
     */
    public static final int findEnemyChain(Actor enemy) {
        int i = -1;
        for (int j = level.sprites.length - 1; j >= 0; j--) {
            if (level.sprites[j] == enemy) {
                i = j;
                break;
            }
        }
        if (i == -1) {
            System.out.println("Model.getPuzzleIxUsingMonster() didn't find monster");
        }
        for (int k = level.chains.length - 1; k >= 0; k--) {
            LinkChain chain = level.chains[k];
            for (int l = chain.sprites.length - 1; l >= 0; l--) {
                if (chain != null && chain.sprites[l] == i) {
                    return k;
                }
            }
        }
        return -1;
    }

    /**
     * Checks enemies only (0 to spriteCount - 1), skipping dead ones, at their current or next
     * tile; returns the lowest index.
     */
    public static final int findBlockAt(int x, int y) {
        for (int i = 0; i < level.spriteCount; i++) {
            Actor a;
            if (!(a = level.sprites[i]).dead && ((a.nextTileX == x && a.nextTileY == y) || (a.tileX == x && a.tileY == y))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ignoreIndex is a block slot number 0 to 3, not a sprite index, so a block can test a cell
     * without finding itself.
     */
    public static final boolean isBlockOccupied(int x, int y, int ignoreIndex) {
        for (int i = 0; i < 4; i++) {
            if (i < level.sprites.length) {
                Actor a;
                if (ignoreIndex != i && (a = level.sprites[level.spriteCount + i]) != null) {
                    if ((a.tileX == x && a.tileY == y) || (a.nextTileX == x && a.nextTileY == y)) {
                        return true;
                    }
                }
            } else {
                System.out.println("spriteIx >= sLevel.mSprites.length for blocks. This is unexpected.");
                break;
            }
        }
        return false;
    }

    /**
     * Restarts the toast from phase 0; the height leaves 4 px of room around the text.
     */
    public static final void showToast(String text) {
        toastText = text;
        toastPhase = 0;
        toastTimer = 10;
        toastHeight = toastFont.getHeight() + 4;
    }

    /**
     * A level 0 to 3 that first reaches its threshold shows dialog 0, activates group 0 and queues
     * a second check through action 3. The rest picks a reward dialog: 1 for a level 0 to 3 at
     * 100, 0 for level 4 with 20 stars, 2 for level 5 when levels 5 to 12 all scored 50 or more.
     * While another dialog is open, the check is queued instead.
     */
    public static final void rewardCheck(int levelNbr) {
        if (rewardGiven[levelNbr]) {
            return;
        }
        if (levelNbr <= 3 && levelStars[levelNbr] >= levelThresholds[levelNbr] && (rewardFlags & 1 << levelNbr) == 0) {
            if (screen != 4) {
                int menuNum = -1;
                switch (levelNbr) {
                    case 0:
                        rewardFlags |= 1;
                        menuNum = 0;
                        break;
                    case 1:
                        rewardFlags |= 2;
                        menuNum = 0;
                        break;
                    case 2:
                        rewardFlags |= 4;
                        menuNum = 0;
                        break;
                    case 3:
                        rewardFlags |= 8;
                        menuNum = 0;
                        break;
                    default:
                        break;
                }
                transitionTo(menuNum, -1, 1);
                level.groups[0].activate(0);
                pendingAction = 3;
                pendingArg = levelNbr;
                return;
            }
            pendingAction = 3;
            pendingArg = levelNbr;
        }

        int menuNum = -1;
        String append;
        int textKind = 0;
        if (levelNbr <= 3) {
            if (levelStars[levelNbr] == 100) {
                switch (levelNbr) {
                    case 0:
                        menuNum = 1;
                        break;
                    case 1:
                        menuNum = 1;
                        break;
                    case 2:
                        menuNum = 1;
                        break;
                    case 3:
                        menuNum = 1;
                        break;
                    default:
                        break;
                }
                textKind = 1;
            }
        } else if (levelNbr == 4) {
            if (stars >= 20) {
                menuNum = 0;
            }
        } else if (levelNbr == 5) {
            boolean allMet = true;
            for (int i = 0; i < 8; i++) {
                allMet = allMet && levelStars[5 + i] >= 50;
            }
            if (allMet) {
                menuNum = 2;
            }
        }
        if (menuNum != -1) {
            // When the next string has a "www" placeholder that resolves, both strings are joined
            // into menuTextLong and view 2 shows the joined text.
            if ((append = expandPlaceholder(getString(menuNum + 1, textKind))) != null) {
                menuTextLong = new StringBuffer().append(getString(menuNum, textKind)).append(append).toString();
                textKind = 2;
            }
            if (screen == 4) {
                pendingAction = 3;
                pendingArg = levelNbr;
                return;
            }
            rewardGiven[levelNbr] = true;
            transitionTo(menuNum, -1, textKind);
        }
    }

    /**
     * Needs levels 1 to 3 at their thresholds; level 0 is not checked. While a dialog is open,
     * action 7 retries when it closes.
     */
    public static final void unlockCheat() {
        if (!cheatUnlocked) {
            for (int i = 1; i < 4; i++) {
                if (levelStars[i] < levelThresholds[i]) {
                    return;
                }
            }
            if (screen == 4) {
                pendingAction = 7;
                return;
            }
            cheatUnlocked = true;
            transitionTo(9, -1, 0);
        }
    }

    /**
     * Record 0 keeps localeData so getString can look up single strings later; any other record
     * frees it.
     */
    public static final String[] loadStrings(int record) {
        loadLocale(record);
        String[] allStrings = parseStrings(-1);
        if (record != 0) {
            localeData = null;
        }
        return allStrings;
    }

    /**
     * The locale is the first two letters of microedition.locale, else the Locale application
     * property, else "en"; the file is "/res/<locale>.loc". If it cannot be read, the property or
     * "en" is tried once more.
     */
    public static final void loadLocale(int record) {
        localeData = null;
        System.gc();
        String property;
        String locale;
        if ((property = System.getProperty("microedition.locale")) != null && property.length() >= 2) {
            locale = property.substring(0, 2);
        } else if ((locale = midlet.getAppProperty("Locale")) == null) {
            locale = "en";
        }
        ResourceReader reader = new ResourceReader(new StringBuffer().append("/res/").append(locale).append(".loc").toString());
        localeData = reader.readRecord(record);
        if (!reader.ready) {
            reader.close();
            String fallback;
            if ((fallback = midlet.getAppProperty("Locale")) == null) {
                fallback = "en";
            }
            reader = new ResourceReader(new StringBuffer().append("/res/").append(fallback).append(".loc").toString());
            localeData = reader.readRecord(record);
        }
        reader.close();
    }

    /**
     * A record starts with a big-endian string count; each string is a length and its UTF-8 bytes.
     * With stringNum -1 all strings are returned; otherwise only that one is decoded into
     * lookedUpText and the returned array is null. An error sets errorText, so paint shows it.
     */
    public static final String[] parseStrings(int stringNum) {
        int offset = 2;
        int stringIndex = 0;
        int len = 0;
        int totalLen = localeData.length;
        int numStrings = (localeData[0] << 8) + (localeData[1] & 0xff);
        String[] allStrings = null;
        if (stringNum == -1) {
            allStrings = new String[numStrings];
        }
        try {
            for (; offset < totalLen; offset += len) {
                // lengths above 127 take a second byte
                if ((len = localeData[offset++] & 0xff) > 127) {
                    len = (len & 0x7f) << 7 | localeData[offset++];
                }
                if (stringNum == -1 || stringNum == stringIndex) {
                    String text = readUtf8(localeData, offset, len);
                    if (stringNum != -1) {
                        lookedUpText = text;
                        return allStrings;
                    }
                    allStrings[stringIndex] = text;
                }
                stringIndex++;
            }
        } catch (Exception e) {
            lookedUpText = "";
            errorText = e.toString();
            debugLabel = new StringBuffer().append("bx ").append(offset).append(" sx ").append(stringIndex).append(" len ").append(len).toString();
            e.printStackTrace();
        }
        return allStrings;
    }

    /**
     * which 0 reads the shared strings; any other value reads the level strings, or parses one
     * string from localeData when those are not loaded.
     */
    public static final String getString(int stringNum, int which) {
        String strA;
        if (which == 0) {
            strA = strings[stringNum];
        } else if (localizedStrings != null) {
            strA = localizedStrings[stringNum];
        } else {
            parseStrings(stringNum);
            strA = lookedUpText;
        }
        return strA;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars. Example: bytes C3 A9 give (3
     * << 6) | 0x29 = 0xE9.
     */
    public static final String readUtf8(byte[] byteArray, int dataOffset, int strLen) {
        char[] cc = new char[strLen];
        int len = 0;
        for (int i = dataOffset; i < strLen + dataOffset; ++i) {
            int a;
            int b = a = byteArray[i] & 0xFF; //convert to unsigned
            if (b >= 128) { //high bit
                if (a < 224) {
                    //110xxxxx 10xxxxxx
                    b = (a & 31) << 6;
                    b |= (byteArray[++i] & 63); //2nd byte
                } else {
                    //1110xxxx  10xxxxxx 10xxxxxx
                    // keep 4 bits from this byte, 6 from next, 6 final bits
                    b = (a & 15) << 12;
                    b |= (byteArray[++i] & 63) << 6; //2nd byte
                    b |= (byteArray[++i] & 63); //3rd byte
                    // skip the byte order mark
                    if (b == 65279) {
                        continue;
                    }
                }
            }
            cc[len++] = (char) b;
        }
        return new String(cc, 0, len);
    }

    /**
     * The first record of "/res/l" holds 25 entries of six bytes: four year digits as characters,
     * then a 16-bit threshold kept for the first 13 levels.
     */
    private final void loadLevelTable() {
        ResourceReader reader = new ResourceReader("/res/l");
        byte[] data = reader.readNext();
        int dataOffset = 0;
        yearTable = new char[25][4];
        for (int i = 0; i < 25; ++i) {
            yearTable[i][0] = (char) data[dataOffset++];
            yearTable[i][1] = (char) data[dataOffset++];
            yearTable[i][2] = (char) data[dataOffset++];
            yearTable[i][3] = (char) data[dataOffset++];
            byte hi = data[dataOffset++];
            byte lo = data[dataOffset++];
            if (i < 13) {
                levelThresholds[i] = (short) (hi << 8 | lo);
            }
        }
        reader.close();
    }

    /**
     * The mask keeps the top byte and the shift brings it down to the low byte.
     */
    public static final byte getAlphaByte(int rgb) {
        return (byte) ((rgb & ~0xFFFFFF) >> 24);
    }

    public static final byte getRedByte(int rgb) {
        return (byte) ((rgb & 0xFF0000) >> 16);
    }

    /**
     * Keys store a piece's x in this byte and its y in the blue byte, see loadProgress and
     * saveLevel.
     */
    public static final byte getGreenByte(int rgb) {
        return (byte) ((rgb & 0xFF00) >> 8);
    }

    public static final byte getBlueByte(int rgb) {
        return (byte) (rgb & 0xFF);
    }

    /**
     * Collects garbage first, then prints the text with a "DBG> " prefix.
     */
    public static final void logDebug(String debugText, boolean log) {
        System.gc();
        System.out.println(new StringBuffer().append("DBG> ").append(debugText).toString());
    }

    /**
     * The length is read before readInto moves on, and only that many bytes are decoded, since the
     * buffer is sized for the largest record.
     */
    private static final Image readImage(ResourceReader reader, byte[] buff) {
        int len = reader.currentLength();
        reader.readInto(buff);
        return Image.createImage(buff, 0, len);
    }

    // Replaces a "www" + digit placeholder with the matching application property
    public static final String expandPlaceholder(String str) {
        int ix;
        String result = str;
        // The key is "www" plus the next character, and four characters are replaced. Example:
        // "see www1 now" with property www1 set to X gives "see X now"; with the property unset
        // the result is null and rewardCheck keeps the plain text.
        if ((ix = str.indexOf("www")) != -1) {
            String proKey = new StringBuffer().append("www").append(str.charAt(ix + 3)).toString();
            String str2;
            if ((str2 = midlet.getAppProperty(proKey)) == null) {
                result = null;
            } else {
                result = new StringBuffer().append(str.substring(0, ix)).append(str2).append(str.substring(ix + 4)).toString();
            }
        }
        return result;
    }
}
