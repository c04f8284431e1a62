/*
 * Runs the game's canvas. The constructor starts a thread that calls initGame and then, at about
 * 40 ms per frame, runs gameTick and a blocking repaint until exitGame clears loopRunning.
 * screenState selects both the update step in gameTick and the drawing in paint: timed brand
 * images, a press-any-key splash, menus, play handed to a BattleScene, and scrolling intro
 * screens. Key events only set bits in the static keyFlags and heldMovement, and update code takes
 * them with consumeKey, so the order of those checks decides which action wins in a tick. Menus
 * are a stack of String arrays driven by setMenu and handleMenuAction behind a three-stage colour
 * fade. Images come from an indexed resource pack read through one static stream, and settings,
 * scores and three save slots go to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameScreen2 implements Runnable, CommandListener
{
    /**
     * Runs once at class load, so playerTag starts as Main.strings[33] until loadRecords or a
     * recorded score replaces it.
     */
    static
    {
        GameScreen.playerTag = Main.strings[33];
    }
    
    /**
     * Colour of the row that drawScrollList is fading in from black; setScrollItems resets it to
     * 0.
     */
    private int hoverTick = -1;
    /**
     * Ticks left after a press that ends as action 256; keyPressed sets 5, updateMenu sets 4, and
     * gameTick counts it down to 0.
     */
    public int keyCooldownA;
    /**
     * Index into currentItems of the highlighted entry; -1 until setMenu first sets it.
     */
    public int selectedIndex = -1;
    public static boolean ignoreInput;
    public boolean autoRefresh;
    public static boolean needsRedraw = false;
    /**
     * Top y of the menu block; setupMenu puts it two pixels under the logo, or centres it for the
     * in-game menu.
     */
    public int menuTop;
    /**
     * Absolute byte offset in the pack file of each entry, parallel to resourceNames and
     * resourceSizes.
     */
    private static int[] resourceOffsets;
    /**
     * While uploading, gameTick returns early every tick until this becomes true.
     */
    public static boolean uploadDone;
    /**
     * Stage of the menu fade: 0 fades up to full, 1 fades down and runs the action at 0, 2 fades
     * back to the resting colours.
     */
    public int transitionStage;
    /**
     * Rows shown at once: the smaller of the entry count and 6.
     */
    public int visibleItems;
    /**
     * In state 6 it makes drawBackground show the logo and drawGameFrame draw the menu;
     * updateScreens clears it every tick.
     */
    private boolean menuLocked;
    public String[] playerItems;
    public String currentLabel;
    /**
     * Text colour on result screens, stepped by 1118481 between 0 and 16777215 during a fade.
     */
    private int fadeLevel;
    /**
     * While true, paint returns without drawing, so the last frame stays on screen; loadMenuAssets
     * sets it and resumeGame clears it.
     */
    public boolean loading;
    /**
     * Index, 0 to 4, of the filled dot in drawRadioDots.
     */
    public short animFrame;
    /**
     * Set for the length of paint; paint and gameTick both skip their work while it is set.
     */
    private boolean painting;
    private static String playerName = "";
    public boolean hasSubmenu;
    private int colorTick = -1;
    public String[] optionItems;
    /**
     * Position of resourceStream within the pack file. readResource uses it to choose between
     * skipping forward and reopening.
     */
    private static int streamPos;
    /**
     * Level of each of the three save slots, read from record 3 or copied from the live session
     * when it is saved.
     */
    public int[] savedLevels = new int[3];
    private Sprite introImage;
    private String pendingText;
    public boolean menuOpen;
    public static MIDlet midlet;
    public static int tickCount;
    private int brandCount;
    public Sprite selectaRedImage;
    private Sprite splashImage;
    /**
     * Tick counter for timed screens: updateSplash counts it up to 40, and in state 6
     * updateScreens measures frameCounter against it.
     */
    private int screenTimer;
    private Sprite menuBg;
    public String[] highScoreNames = new String[10];
    /**
     * Incremented at the end of every gameTick that gets past the pause and interruption checks;
     * its value-4 bit makes text blink.
     */
    public static int frameCounter;
    /**
     * Action bits of keys currently held. keyPressed sets them, keyReleased clears them, and
     * updateGameplay passes them to the session.
     */
    private static int heldMovement;
    public String[] backItems;
    private static short[] resourceSizes;
    public String[] currentItems;
    /**
     * First index of aboutLines shown on a result screen.
     */
    private int textScroll;
    /**
     * Writer for the score request body held in byteBuffer; submitScore creates both.
     */
    private DataOutputStream writer;
    public boolean hidden;
    public int scrollPos;
    /**
     * Selects the update and drawing: 0 brand images, 2 splash, 3 menu, 4 play, 5 and 6 intro
     * screens, 7 back menu, -3 a fixed picture. It stays -1 until loadBrandImages sets 0.
     */
    public int screenState = -1;
    private Sprite logoImage;
    public long startTime = 0L;
    public int backX;
    /**
     * Number of menus pushed onto menuStack; -1 until the first setMenu call with -2 sets it to 0.
     */
    public int menuDepth = -1;
    /**
     * Set by resumeGame and initSplash; run clears it, together with needsRedraw, after the next
     * frame.
     */
    public static boolean justLoaded = false;
    Image aboutImage;
    /**
     * Step added to or taken from fadeGreen on each tick of a transition; fadeStepR does the same
     * for fadeRed.
     */
    public int fadeInStep;
    /**
     * Extra pixels between rows of the scrolling intro list.
     */
    private int listRowGap = 2;
    public boolean uploading;
    public String[] playMenu;
    public int menuY;
    public int fadeRed;
    /**
     * Track request read by the sound block in gameTick: 0 or 1 asks for the looping track 0, 2
     * for a single play of track 1, and -1 for none.
     */
    public int soundState = -1;
    public String[] uploadConfirmItems;
    public int bottomY;
    private ByteArrayOutputStream byteBuffer;
    public int fadeGreen;
    public String[] spareItems;
    /**
     * Score of the last finished game; findScoreSlot sets it only when the score enters the table.
     */
    private static int lastScore;
    public String[] exitConfirmItems;
    public String[] highScoreItems;
    /**
     * Toggled by the hidden key sequence in updateMenu; while set, the first help page in a
     * running game gives lives and gold.
     */
    private boolean cheatFlag = false;
    public int keyCooldownB;
    public boolean showButtons;
    private boolean uploadEnabled;
    private String uploadUrl;
    public String[] helpTopicItems;
    private static String resourceName = "";
    public boolean loadSaved;
    private int brandIndex;
    public static int sequenceIndex = 0;
    private String gameCode;
    private String portalCode;
    private int gameLevel;
    /**
     * One value per save slot. -1 marks an empty slot in record 3, and loadRecords reads slot data
     * only for other values.
     */
    public long[] levelTimes = new long[] {
        -1L, -1L, -1L
    };
    private Sprite glueImage;
    /**
     * soundState as it was after the last track started; a change in soundState makes gameTick
     * start a track again.
     */
    public int lastSoundMode = -1;
    public static GameScreen instance;
    public String[] settingsItems;
    /**
     * Hero state for each slot, as int arrays from Actor.readState or writeState. Element 0 goes
     * to the Actor constructor when the slot is loaded.
     */
    public int[][] savedSpeeds = new int[3][8];
    private static String[] resourceNames;
    public Sprite[] tooltipImages;
    private boolean inResult;
    /**
     * Save slot of the game in play, 0 to 2, or -1. saveRecords writes the live session's data
     * into this slot.
     */
    public int selectedSlot = -1;
    public int fadeStepR;
    /**
     * Set when the back key starts a fade, so the end of stage 1 pops a menu instead of acting on
     * the selected entry.
     */
    public boolean menuPending;
    /**
     * Open stream over the current pack. It only reads forward, so readResource reopens it to go
     * back.
     */
    private static DataInputStream resourceStream;
    public static Random random = new Random();
    /**
     * Parent menus by depth. There are five rows, so no more than five menus can be pushed at
     * once.
     */
    public String[][] menuStack = new String[5][0];
    boolean drewText;
    /**
     * Set once fadeTimer has reached 105; only then does drawMenuItems draw the selection arrows.
     */
    boolean timeUp;
    /**
     * Set by drawMenuItems when the in-game menu covers the screen; paint then draws the soft-key
     * labels in the bottom corners.
     */
    boolean drewButtons;
    public boolean inGameMenu;
    private Sprite currentImage;
    /**
     * Wrapped lines of the current result-screen text, made by setMessage.
     */
    private String[] aboutLines;
    public boolean swapKeys;
    public int menuBottom;
    /**
     * Size of the request header: the type int plus both code strings.
     */
    private int requestHeaderSize;
    /**
     * Whether each slot holds saved data. loadRecords only ever sets entries to true.
     */
    public boolean[] slotFilled = new boolean[] {
        false, false, false
    };
    public String[] mainItems;
    /**
     * Height of one menu row: smallLineHeight plus 6, set first thing in initGame.
     */
    public int rowHeight;
    /**
     * Row that drawScrollList is fading in, or -1 when no row is fading in.
     */
    private int hoverRow;
    public static Display display;
    public Sprite[] arrowImages;
    public int[] highScores = new int[10];
    public static boolean soundOn = true;
    public boolean wasInterrupted;
    public String[] quitToMenuConfirmItems;
    /**
     * One-shot action bits pending since the last consumeKey, consumeAnyKey or clearKeys.
     */
    public static int keyFlags;
    public static boolean enabled = true;
    /**
     * Companion state for each slot, in the same form as savedSpeeds.
     */
    public int[][] savedMasks = new int[3][8];
    public Sprite tooltipBase;
    public String[] optionsMenu;
    private int cheatStep = 0;
    /**
     * Label of the menu at each depth, saved on push and restored on pop.
     */
    public String[] menuHistory = new String[5];
    /**
     * Pixels the intro list moves up per tick. setScrollItems sets it to 1.
     */
    public int dimStep = 1;
    public int menuHeight;
    public static String playerTag;
    public boolean pausedFlag;
    public boolean hasStarted;
    /**
     * Whether the white flash of state 6 is drawn in the current frame.
     */
    private boolean showResult;
    public static Image iconImage;
    public String[] resultItems = new String[0];
    /**
     * Rows of the scrolling intro list; drawScrollList blanks each row once it has faded out.
     */
    private String[] listItems;
    public Sprite selecta;
    /**
     * Paints done so far in state -3.
     */
    int splashFrames;
    /**
     * Selected entry at each depth, saved on push so a pop can restore it.
     */
    public int[] menuHistoryIdx = new int[5];
    /**
     * Upward slide of the menu text, 0 to 105 in steps of 5.
     */
    byte fadeTimer;
    /**
     * Counts rows drawn by drawMenuItems; every 20th row advances fadeTimer.
     */
    byte ticks;
    Image splashPicture;
    /**
     * Row that drawScrollList is fading out, or -1 when none is.
     */
    private int selectedRow = -1;
    private Sprite[] selectionArrows;
    public String pendingTitle;
    private static Hashtable resourceCache;
    /**
     * Lines of aboutLines shown at once on a result screen.
     */
    public int visibleRows;
    public int leftX;
    /**
     * Set when entry 4 is confirmed; paint then adds a confirm label beside the back label.
     */
    boolean hasDialog;
    public BattleScene gameSession;
    public Sprite[] menuBorders;
    public boolean transitioning;
    /**
     * Five characters used as the player name when a score is recorded or uploaded.
     */
    private char[] nameChars = new char[5];
    /**
     * Y of the first row of the intro list; it starts at 208, the bottom edge, and falls each
     * tick.
     */
    private int listY;
    /**
     * Keeps run's frame loop going; exitGame clears it.
     */
    public boolean loopRunning;
    /**
     * Brand sprites shown in order in state 0; releaseSprites drops them.
     */
    private Sprite[] brandImages;
    
    /**
     * Binds the canvas to the MIDlet's display, reads the key-swap property and starts the game
     * thread. instance is set before the thread starts, because readResource reaches the canvas
     * through it.
     */
    public GameScreen(final Main main) {
        GameScreen.midlet = main;
        GameScreen.soundOn = true;
        GameScreen.display = Display.getDisplay(main);
        // Only a trimmed value of "1" turns swapKeys on; a missing property leaves it false.
        final String appProperty = GameScreen.midlet.getAppProperty("ms-skPos");
        if (appProperty != null) {
            this.swapKeys = appProperty.trim().equals("1");
        }
        // setCurrent is called only when this canvas is not already the one shown.
        if (GameScreen.display.getCurrent() == null || !GameScreen.display.getCurrent().equals(this)) {
            GameScreen.display.setCurrent(this);
        }
        this.setPaused(true);
        try {
            // The icon is static and loaded once; a failed load leaves it null.
            if (GameScreen.iconImage == null) {
                GameScreen.iconImage = Image.createImage("/26.png");
            }
        }
        catch (IOException ex) {}
        GameScreen.instance = this;
        // This first thread finds loopRunning false, so run calls initGame and enters the frame
        // loop.
        new Thread(this).start();
    }
    
    /**
     * Ends the upload screen: clears uploading and pendingTitle, paints once, and drops keys
     * pressed during the wait. gameTick calls it once uploadDone is set.
     */
    public void restartGame() {
        this.pendingTitle = null;
        this.uploading = false;
        this.repaintNow();
        clearKeys();
    }
    
    /**
     * Drops the brand, glue, menu background and current images so they can be collected.
     * advanceScreen checks brandImages to see whether this has already run.
     */
    private void releaseSprites() {
        if (this.brandImages != null) {
            for (int i = 0; i < this.brandImages.length; ++i) {
                this.brandImages[i] = null;
            }
        }
        this.brandImages = null;
        this.currentImage = null;
        this.glueImage = null;
        this.menuBg = null;
    }
    
    /**
     * Only clears loopRunning. run finishes its current frame, then stops sound and calls
     * notifyDestroyed.
     */
    public void exitGame() {
        this.loopRunning = false;
    }
    
    /**
     * Leaves the pause screen. Keys are cleared so the key that ended the pause does not also act.
     */
    public void resume() {
        this.pausedFlag = false;
        this.repaintNow();
        clearKeys();
    }
    
    private void stopThread() {
    }
    
    /**
     * Moves the filled loading dot and paints at once, so the dots move even while the caller
     * holds up the game loop. Example: animFrame 4 becomes (4 + 1) % 5 = 0.
     */
    public void advanceFrame() {
        needsRedraw = true;
        this.animFrame = (short)((this.animFrame + 1) % 5);
        repaintNow();
    }
    
    /**
     * Drops the selection arrows and logo; loadGameImages loads them again when they are next
     * needed.
     */
    public void releaseLogo() {
        this.selectionArrows = null;
        this.logoImage = null;
    }
    
    /**
     * Returns the exclusive end of the next piece of text from n, for wrapText. A wide character
     * at n is a piece by itself. Otherwise the piece runs through the next space, or to the end of
     * text, and is cut short before the first wide character after n. Example: "ab cd" with n 0
     * finds the space at 2 and returns 3.
     */
    private static int findLineBreak(final String text, int n) {
        if (isWideChar(text.charAt(n))) {
            return n + 1;
        }
        int length = 0;
        // indexOf returns 0 only when n is 0 and the text starts with a space; n then moves past
        // that space and the search repeats.
        while (true) {
            length = text.indexOf(32, n);
            if (length != 0) {
                break;
            }
            ++n;
        }
        if (length == -1) {
            length = text.length();
        }
        else {
            // The space closes the piece, so it is kept inside it.
            ++length;
        }
        // The scan starts at n + 1 because the character at n is already known not to be wide.
        for (int i = n + 1; i < length; ++i) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return length;
    }
    
    /**
     * Splits text into lines no wider than maxWidth pixels in font. A '\n' forces a break and is
     * not copied, and every line is trimmed. Lines break after a space or on either side of a wide
     * character. A word wider than maxWidth is cut at its longest prefix that fits; if not even
     * one character fits, the word is kept whole.
     */
    public static String[] wrapText(final String text, final int maxWidth, final Font font) {
        // Each pass of the outer loop builds one line starting at i. The inner loop adds pieces
        // from findLineBreak until the line is too wide, meets a '\n' or reaches the end of text.
        final Vector vector = new Vector();
        int i = 0;
        final int length = text.length();
        String trim = null;
        do {
            int end = i;
            // Found once per line; pieces are clipped to it, so a line never runs past a forced
            // break.
            final int newline = text.indexOf(10, end);
            do {
                final int start = end;
                // Kept so the line can fall back to the last text that fitted.
                final String previous = trim;
                end = findLineBreak(text, end);
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                // Trimming drops the trailing space of the last piece and any leading one, so the
                // width is measured on the visible text.
                trim = text.substring(i, end).trim();
                if (font.stringWidth(trim) > maxWidth) {
                    if (start == i) {
                        // a single word is too wide: cut it to the longest fitting prefix
                        int n4 = trim.length() - 1;
                        while (n4 > 0) {
                            final String part = trim.substring(0, n4);
                            if (font.stringWidth(part) <= maxWidth) {
                                end = start + n4;
                                trim = part;
                                break;
                            }
                            --n4;
                        }
                        break;
                    }
                    // Gives back the last piece, and the next line starts where it began. Example:
                    // if "ab cd " fits but "ab cd ef" does not, the line is "ab cd" and the next
                    // line starts at "ef".
                    end = start;
                    trim = previous;
                    break;
                }
                // Steps over the '\n' so the next line starts after it. Two '\n' in a row give an
                // empty line, because the second one is met with end equal to i and an empty trim.
                if (end == newline) {
                    ++end;
                    break;
                }
            } while (end < length);
            vector.addElement(trim);
            // The next line starts where this one ended, after any '\n' skipped above.
            i = end;
        } while (i < length);
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }
    
    /**
     * Rewrites record store s. Record 1 holds the two settings flags. Record 2 holds soundOn,
     * lastScore, playerName, playerTag and ten score/name pairs. Record 3 is written only when b
     * is true and holds the three save slots. loadRecords reads the same order, so any change here
     * must be made there too. Returns false on any failure; when b is true the store is deleted
     * first, so a failure can leave it holding only the records written before it.
     */
    public boolean saveRecords(final String s, final boolean b) {
        // The start time is used by the elapsed-time check after the store is closed.
        final long currentTimeMillis = System.currentTimeMillis();
        // Deleting first normally leaves the reopened store empty, so the addRecord branches run.
        // Without the slots, records 1 and 2 are set in place and record 3 is kept.
        if (b) {
            deleteRecords(s);
        }
        try {
            // The store is created if missing. setRecord or addRecord is chosen per record from
            // getNumRecords, so on a fresh store addRecord hands out ids 1, 2 and 3 in order.
            final RecordStore open = RecordStore.openRecordStore(s, true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(os);
            out.writeBoolean(GameScreen2.soundEnabled);
            out.writeBoolean(GameScreen2.vibrationEnabled);
            // DataOutputStream writes straight through to os, so the byte array is complete before
            // the streams are closed.
            final byte[] byteArray = os.toByteArray();
            out.close();
            os.close();
            if (open.getNumRecords() > 0) {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            final ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            final DataOutputStream out2 = new DataOutputStream(os2);
            out2.writeBoolean(GameScreen.soundOn);
            out2.writeInt(GameScreen.lastScore);
            out2.writeUTF(GameScreen.playerName);
            out2.writeUTF(GameScreen.playerTag);
            // Always ten entries, which loadRecords reads back. writeUTF throws on a null name,
            // and that ends the whole save with false.
            for (int i = 0; i < 10; ++i) {
                out2.writeInt(this.highScores[i]);
                out2.writeUTF(this.highScoreNames[i]);
            }
            final byte[] byteArray2 = os2.toByteArray();
            out2.close();
            os2.close();
            if (open.getNumRecords() > 1) {
                open.setRecord(2, byteArray2, 0, byteArray2.length);
            }
            else {
                open.addRecord(byteArray2, 0, byteArray2.length);
            }
            if (b) {
                final ByteArrayOutputStream os3 = new ByteArrayOutputStream();
                final DataOutputStream out3 = new DataOutputStream(os3);
                // Every slot writes its levelTimes value, and level and actor data follow only for
                // filled slots. loadRecords reads that data when levelTimes[j] is not -1, so
                // slotFilled[j] must be true exactly when levelTimes[j] is not -1.
                for (int j = 0; j < this.levelTimes.length; ++j) {
                    out3.writeLong(this.levelTimes[j]);
                    if (this.slotFilled[j]) {
                        if (j != this.selectedSlot || this.gameSession == null) {
                            out3.writeInt(this.savedLevels[j]);
                            for (int k = 0; k < this.savedSpeeds[j].length; ++k) {
                                out3.writeInt(this.savedSpeeds[j][k]);
                            }
                            for (int l = 0; l < this.savedMasks[j].length; ++l) {
                                out3.writeInt(this.savedMasks[j][l]);
                            }
                        }
                        else {
                            // The slot in play is written from the live session, and the saved
                            // arrays are updated to match what was written.
                            out3.writeInt(this.gameSession.level);
                            this.savedLevels[this.selectedSlot] = this.gameSession.level;
                            this.savedSpeeds[this.selectedSlot] = this.gameSession.hero.writeState(out3);
                            this.savedMasks[this.selectedSlot] = this.gameSession.companion.writeState(out3);
                        }
                    }
                }
                final byte[] byteArray3 = os3.toByteArray();
                out3.close();
                os3.close();
                if (open.getNumRecords() > 2) {
                    open.setRecord(3, byteArray3, 0, byteArray3.length);
                }
                else {
                    open.addRecord(byteArray3, 0, byteArray3.length);
                }
            }
            open.closeRecordStore();
            // The elapsed time is negative only if the clock went back during the save; the thread
            // then sleeps for that many milliseconds.
            final long n = System.currentTimeMillis() - currentTimeMillis;
            if (n < 0L) {
                Thread.sleep(0L - n);
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Copies the stream to its end one byte at a time, then closes it. On an exception it returns
     * the bytes read so far. A null stream, which getResourceAsStream gives for a missing file,
     * yields an empty array.
     */
    public static byte[] readAllBytes(final InputStream inputStream) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int read;
            while ((read = inputStream.read()) != -1) {
                out.write(read);
            }
            inputStream.close();
        }
        catch (Exception ex) {}
        return out.toByteArray();
    }
    
    /**
     * Reads each named resource fully once and keeps the bytes in resourceCache. Each call returns
     * a new ByteArrayInputStream over the cached array, so callers never share a read position. A
     * missing resource is cached as an empty array and is not looked up again.
     */
    public static InputStream openResource(final String s) {
        if (GameScreen.resourceCache == null) {
            GameScreen.resourceCache = new Hashtable();
        }
        byte[] array = (byte[])GameScreen.resourceCache.get(s);
        if (array == null) {
            array = readAllBytes(GameScreen.midlet.getClass().getResourceAsStream(s));
            GameScreen.resourceCache.put(s, array);
        }
        return new ByteArrayInputStream(array);
    }
    
    /**
     * Builds a request body: n, then s2 and s as UTF strings, then name/value pairs that depend on
     * n (1 sends a name and a score, 2 asks for ten scores). Callers pass the game code as s and
     * the portal code as s2, so the portal code comes first. requestHeaderSize keeps the size of
     * the fixed header. A new thread is then started on this object's run().
     */
    private void submitScore(final int n, final String s, final String s2, final String s3, final String s4) {
        try {
            this.byteBuffer = new ByteArrayOutputStream();
            this.writer = new DataOutputStream(this.byteBuffer);
            this.writer.writeInt(n);
            // writeUTF throws on null, so if either code property was absent the request is not
            // built and the catch runs.
            this.writer.writeUTF(s2);
            this.writer.writeUTF(s);
            // Taken after the type and both codes, so it marks where the name/value pairs begin.
            this.requestHeaderSize = this.byteBuffer.size();
            // Any other n adds no pairs and leaves only the header.
            switch (n) {
                case 1: {
                    // Each pair is written as a name then a value: the player name, a score group
                    // of "score", then the score text s4.
                    this.writer.writeUTF("playerName");
                    this.writer.writeUTF(s3);
                    this.writer.writeUTF("scoreGroup");
                    this.writer.writeUTF("score");
                    this.writer.writeUTF("score");
                    this.writer.writeUTF(s4);
                    break;
                }
                case 2: {
                    this.writer.writeUTF("ap-numReturnedScores");
                    this.writer.writeUTF(String.valueOf(10));
                    break;
                }
            }
            new Thread(this).start();
            this.advanceFrame();
            if (n == 1) {
                // For a score upload, soundOn ends true when the request was built and false when
                // building it threw.
                GameScreen.soundOn = true;
            }
        }
        catch (Exception ex) {
            if (n == 1) {
                GameScreen.soundOn = false;
            }
        }
    }
    
    /**
     * Draws white text over a black copy one pixel right and down. Both are drawn one pixel below
     * y.
     */
    public static void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        final int textY = y + 1;
        graphics.setFont(GameScreen2.smallFont);
        setDrawColor(graphics, 0);
        graphics.drawString(text, x + 1, textY + 1, anchor);
        setDrawColor(graphics, 16777215);
        graphics.drawString(text, x, textY, anchor);
    }
    
    /**
     * Draws s in colour n4, clipped to a band of height n3 at y n2. It then draws s again in
     * colour n5, clipped to the top n3 / 4 + 1 pixels, so the upper part of the text takes the
     * second colour. Example: n3 of 18 gives a top band of 5 pixels. n is x and n6 the anchor. The
     * clip is reset to the full 176 by 208 area afterwards.
     */
    public void drawClippedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setFont(GameScreen2.smallFont);
        setDrawColor(graphics, n4);
        graphics.setClip(0, n2, 176, n3);
        graphics.drawString(s, n, n2, n6);
        graphics.setClip(0, n2, 176, n3 / 4 + 1);
        setDrawColor(graphics, n5);
        graphics.drawString(s, n, n2, n6);
        graphics.setClip(0, 0, 176, 208);
    }
    
    /**
     * Draws the label between the top and bottom border sprites on x 88, in a row rowHeight tall.
     * The text y centres one small-font line in that row, one pixel higher.
     */
    public void drawTitle(final Graphics graphics, final String text, final int y) {
        this.menuBorders[0].draw(graphics, 88 - (this.menuBorders[0].width >> 1), y);
        this.drawClippedText(graphics, text, 88, y + this.menuBorders[0].height + (this.rowHeight >> 1) - (GameScreen2.smallLineHeight >> 1) - 1, this.rowHeight, 16777215, 16777215, 17);
        this.menuBorders[1].draw(graphics, 88 - (this.menuBorders[1].width >> 1), y + this.menuBorders[0].height + this.rowHeight);
    }
    
    /**
     * Formats day/month hour:minute:second with two digits each and no year. Calendar.MONTH counts
     * from 0, hence the + 1. Example: 5 March at 9:07:03 gives "05/03 09:07:03".
     */
    public String formatDate(final Calendar calendar) {
        final StringBuffer sb = new StringBuffer();
        final int value = calendar.get(Calendar.DAY_OF_MONTH);
        if (value < 10) {
            sb.append(0);
        }
        sb.append(value);
        sb.append('/');
        final int value2 = calendar.get(Calendar.MONTH) + 1;
        if (value2 < 10) {
            sb.append(0);
        }
        sb.append(value2);
        sb.append(' ');
        final int value3 = calendar.get(Calendar.HOUR_OF_DAY);
        if (value3 < 10) {
            sb.append(0);
        }
        sb.append(value3);
        sb.append(':');
        final int value4 = calendar.get(Calendar.MINUTE);
        if (value4 < 10) {
            sb.append(0);
        }
        sb.append(value4);
        sb.append(':');
        final int value5 = calendar.get(Calendar.SECOND);
        if (value5 < 10) {
            sb.append(0);
        }
        sb.append(value5);
        return sb.toString();
    }
    
    /**
     * Switches currentItems and sets the label, depth and scroll. A scrollPos of -1 pushes the
     * current menu and opens the new one at entry 0. -2 resets to a root menu at depth 0. Any
     * other value restores a popped menu with that entry selected; the caller must already have
     * decremented menuDepth.
     */
    public void setMenu(final String[] currentItems, final int scrollPos) {
        if (scrollPos == -1) {
            // Saves the entry and label at this depth so a later pop can restore them.
            this.menuHistoryIdx[this.menuDepth] = this.selectedIndex;
            this.menuHistory[this.menuDepth] = this.currentLabel;
            if (currentItems == this.backItems) {
                this.currentLabel = Main.getString(28);
            }
            else if (currentItems == this.mainItems) {
                this.currentLabel = Main.getString(0);
            }
            else if (currentItems == this.uploadConfirmItems) {
                this.currentLabel = Main.getString(30);
            }
            else if (currentItems == this.optionItems) {
                this.currentLabel = Main.getString(21);
            }
            else {
                // Any other submenu is titled with the entry that opened it, read before
                // currentItems changes below.
                this.currentLabel = this.currentItems[this.selectedIndex];
            }
            // menuDepth must already be 0 or more, which a -2 call ensures. menuStack has five
            // rows, so no more than five pushes can be outstanding.
            this.menuStack[this.menuDepth++] = this.currentItems;
            this.selectedIndex = 0;
            this.hasSubmenu = true;
        }
        else if (scrollPos == -2) {
            this.menuDepth = 0;
            this.selectedIndex = 0;
            this.hasSubmenu = false;
            this.menuOpen = false;
            if (currentItems == this.optionItems) {
                this.currentLabel = Main.getString(21);
            }
            else {
                this.currentLabel = Main.getString(0);
            }
            this.menuHistory[0] = this.currentLabel;
        }
        else {
            this.selectedIndex = scrollPos;
            this.currentLabel = this.menuHistory[this.menuDepth];
            // Entry 4 sets hasDialog when it is confirmed in updateMenu; coming back to it clears
            // the flag.
            if (this.selectedIndex == 4) {
                this.hasDialog = false;
            }
        }
        this.currentItems = currentItems;
        if (this.currentItems == this.mainItems) {
            this.hasSubmenu = false;
        }
        // Keeps the selection on screen. With 8 entries and selectedIndex 7, visibleItems is 6 and
        // scrollPos is 7 + 1 - 6 = 2, showing entries 2 to 7.
        this.visibleItems = Math.min(this.currentItems.length, 6);
        if (this.selectedIndex >= this.visibleItems) {
            this.scrollPos = this.selectedIndex + 1 - this.visibleItems;
        }
        else {
            this.scrollPos = 0;
        }
    }
    
    /**
     * Draws a filled white triangle of size n3 at (n, n2) from straight lines. n4 picks the
     * direction: 0 and 2 stack horizontal lines upward and downward, 1 and 3 stack vertical lines
     * to the right and to the left. Each line is two pixels shorter than the last and shifted one
     * pixel to stay centred.
     */
    public void drawArrow(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n5 = n3;
        final int n6 = (n5 >> 1) + 1;
        int i = n;
        int n7 = n2;
        setDrawColor(graphics, 16777215);
        if (n4 == 0) {
            // Runs n3 / 2 + 1 rows; once the width goes negative it is set back to 1 for the rows
            // that remain.
            for (int j = 0; j < n6; ++j) {
                graphics.drawLine(i, n7 + n6, i + n5, n7 + n6);
                --n7;
                --n5;
                ++i;
                --n5;
                if (n5 < 0) {
                    n5 = 1;
                }
            }
        }
        else if (n4 == 1) {
            // Example with n3 of 8: columns of height 8, 6, 4, 2 and 0 are drawn, then the height
            // reaches -2 and the loop stops, after five columns.
            for (int k = 0; k < n3; ++k) {
                graphics.drawLine(i, n7, i, n7 + n5);
                ++n7;
                ++i;
                n5 -= 2;
                if (n5 < 0) {
                    break;
                }
            }
        }
        else if (n4 == 2) {
            for (int l = 0; l < n6; ++l) {
                graphics.drawLine(i, n7, i + n5, n7);
                ++n7;
                ++i;
                --n5;
                --n5;
                if (n5 < 0) {
                    n5 = 1;
                }
            }
        }
        else if (n4 == 3) {
            for (int n8 = 0; n8 < n3; ++n8) {
                graphics.drawLine(i, n7, i, n7 + n5);
                ++n7;
                --i;
                --n5;
                --n5;
                if (n5 < 0) {
                    break;
                }
            }
        }
    }
    
    /**
     * Fills the area with a dark colour and outlines it in white. drawRect covers width + 1 by
     * height + 1 pixels, hence the - 1, which keeps the outline inside the filled area.
     */
    public void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean b) {
        setDrawColor(graphics, 0x202040);
        graphics.fillRect(x, y, width, height);
        setDrawColor(graphics, 16777215);
        graphics.drawRect(x, y, width - 1, height - 1);
    }
    
    /**
     * States 3 and 7 get a black screen with the logo at the top, and state 6 gets the logo while
     * menuLocked is set. Every other case draws introImage at the top, which must then be loaded.
     */
    private void drawBackground(final Graphics graphics) {
        if (this.screenState == 3 || this.screenState == 7) {
            setDrawColor(graphics, 0);
            graphics.fillRect(0, 0, 176, 208);
        }
        if (this.screenState == 3 || this.screenState == 7 || (this.screenState == 6 && this.menuLocked)) {
            this.logoImage.draw(graphics, 88 - (this.logoImage.width >> 1), 0);
        }
        else if (this.screenState != 3) {
            this.introImage.draw(graphics, 88 - (this.introImage.width >> 1), 0);
        }
    }
    
    /**
     * Draws listItems as a column starting at y n, one row every smallLineHeight + listRowGap
     * pixels, centred on x 88. Only rows between n2 and the bottom of the screen are drawn. A row
     * entering the bottom band fades in from black, one row at a time. A row reaching n2 fades out
     * and is then set to "" so it stays blank.
     */
    public void drawScrollList(final Graphics graphics, int n, final int n2) {
        graphics.setFont(GameScreen2.smallFont);
        for (int i = 0; i < this.listItems.length; ++i) {
            // Row i sits at n + i * (smallLineHeight + listRowGap). A row is drawn only while its
            // top is below n2 - smallLineHeight and no lower than 208 - smallLineHeight.
            if (n + i * (GameScreen2.smallLineHeight + this.listRowGap) > n2 - GameScreen2.smallLineHeight && n + i * (GameScreen2.smallLineHeight + this.listRowGap) <= 208 - GameScreen2.smallLineHeight) {
                // A row inside the bottom band starts fading in, but only when no other row is
                // fading in, since hoverRow must be -1.
                if (n + i * (GameScreen2.smallLineHeight + this.listRowGap) > 208 - (GameScreen2.smallLineHeight + this.listRowGap) && n + i * (GameScreen2.smallLineHeight + this.listRowGap) <= 208 && this.hoverRow != i && this.hoverRow == -1) {
                    this.hoverRow = i;
                    this.hoverTick = 0;
                }
                else if (n + i * (GameScreen2.smallLineHeight + this.listRowGap) > n2 - GameScreen2.smallLineHeight && n + i * (GameScreen2.smallLineHeight + this.listRowGap) <= n2 + (GameScreen2.smallLineHeight >> 1) && this.selectedRow != i) {
                    this.selectedRow = i;
                    this.colorTick = 16777215;
                }
                if (i == this.hoverRow) {
                    // Each frame adds 1579032 to the colour. From 0, ten steps give 15790320 and
                    // the eleventh passes 16777215; the row then stays white and hoverRow is free
                    // for the next row.
                    this.hoverTick += 1579032;
                    setDrawColor(graphics, this.hoverTick);
                    if (this.hoverTick >= 16777215 || this.hoverTick < 0) {
                        setDrawColor(graphics, 16777215);
                        this.hoverTick = 16777215;
                        this.hoverRow = -1;
                    }
                }
                else if (i == this.selectedRow) {
                    // Fading out uses the same step downward: 16777215 drops to 986895 after 10
                    // frames and below 0 at the 11th, when the row is blanked for good.
                    this.colorTick -= 1579032;
                    setDrawColor(graphics, this.colorTick);
                    if (this.colorTick <= 0) {
                        setDrawColor(graphics, 0);
                        this.colorTick = 16777215;
                        this.listItems[i] = "";
                    }
                }
                else {
                    setDrawColor(graphics, 16777215);
                }
                graphics.drawString(this.listItems[i], 88, n + i * (GameScreen2.smallLineHeight + this.listRowGap), 17);
            }
        }
    }
    
    /**
     * Installs the list and resets the fade state. listY of 208 puts the first row at the bottom
     * edge, and updateScreens then moves it up dimStep pixels per tick.
     */
    public void setScrollItems(final String[] listItems) {
        this.listItems = listItems;
        this.hoverTick = 0;
        this.colorTick = 16777215;
        this.selectedRow = -1;
        this.hoverRow = -1;
        this.listY = 208;
        this.dimStep = 1;
    }
    
    /**
     * Steps the timed image sequence of state 0: each brand image in turn, then the glue image,
     * then menuBg, then initSplash. The current image is checked first because brandIndex keeps
     * its last value. Example with brandCount 2: brand0, brand1, glue, menuBg, splash. screenTimer
     * restarts, so updateSplash gives each image 40 ticks.
     */
    private void advanceScreen() {
        if (this.currentImage == this.menuBg) {
            if (this.brandImages != null) {
                this.releaseSprites();
            }
            this.initSplash();
        }
        else if (this.currentImage == this.glueImage) {
            this.currentImage = this.menuBg;
        }
        else if (this.brandIndex < this.brandCount - 1) {
            this.currentImage = this.brandImages[++this.brandIndex];
        }
        else {
            this.currentImage = this.glueImage;
        }
        this.screenTimer = 0;
    }
    
    /**
     * Tests a circle with centre (n5, n6) and radius n7 against the box from x n to n3 and y n2 to
     * n4, where n <= n3 and n2 <= n4. Where the centre lies outside the box picks a corner, tested
     * by squared distance against n7 squared, or an edge, tested by the plain gap. A centre inside
     * always hits. The tests are strict, so touching does not count. Example: box 0..10 and centre
     * (13, 5) miss with radius 3 and hit with radius 4.
     */
    public static boolean circleHitsRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int n8 = n7 * n7;
        final int n9 = n3 - n5;
        final int n10 = n4 - n6;
        final int n11 = n - n5;
        final int n12 = n2 - n6;
        if (n9 < 0) {
            if (n10 < 0) {
                return n9 * n9 + n10 * n10 < n8;
            }
            if (n12 > 0) {
                return n9 * n9 + n12 * n12 < n8;
            }
            return Math.abs(n9) < n7;
        }
        else if (n11 > 0) {
            if (n10 < 0) {
                return n11 * n11 + n10 * n10 < n8;
            }
            if (n12 > 0) {
                return n11 * n11 + n12 * n12 < n8;
            }
            return n11 < n7;
        }
        else {
            if (n10 < 0) {
                return Math.abs(n10) < n7;
            }
            if (n12 > 0) {
                return n12 < n7;
            }
            return true;
        }
    }
    
    /**
     * Tests the segment (n, n2)-(n3, n4) against two edges of the box at (n5, n6) of size n7 by
     * n8. It takes the vertical edge on the side of the box centre where the start x lies, and the
     * horizontal edge on the side where the start y lies. Example: a start left of and above the
     * centre tests the left and top edges.
     */
    public static boolean segmentHitsRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return segmentsIntersect(n, n2, n3, n4, (n > n5 + (n7 >> 1)) ? (n5 + n7) : n5, n6, (n > n5 + (n7 >> 1)) ? (n5 + n7) : n5, n6 + n8) || segmentsIntersect(n, n2, n3, n4, n5, (n2 < n6 + (n8 >> 1)) ? n6 : (n6 + n8), n5 + n7, (n2 < n6 + (n8 >> 1)) ? n6 : (n6 + n8));
    }
    
    /**
     * Gives the side of point (n5, n6) relative to the directed line from (n, n2) to (n3, n4): 1
     * or -1 by the sign of the cross product. For collinear points it gives -1 when the point lies
     * behind the start, 1 beyond the end, and 0 on the segment. Example on (0,0)-(2,0): (1,0)
     * gives 0, (3,0) gives 1 since 4 < 9, and (-1,0) gives -1.
     */
    public static int orientation(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = n3 - n;
        final int n8 = n4 - n2;
        final int n9 = n5 - n;
        final int n10 = n6 - n2;
        if (n7 * n10 > n8 * n9) {
            return 1;
        }
        if (n7 * n10 < n8 * n9) {
            return -1;
        }
        if (n7 * n9 < 0 || n8 * n10 < 0) {
            return -1;
        }
        return (n7 * n7 + n8 * n8 < n9 * n9 + n10 * n10) ? 1 : 0;
    }
    
    /**
     * Estimates sqrt(n*n + n2*n2) for non-negative arguments without a square root. It takes max +
     * min / 2, less min / 8, min / 4 or 3/8 of min as max grows compared with min. Examples: (3,
     * 4) gives 5, (10, 0) gives 10, and (10, 10) gives 15 - 1 = 14.
     */
    public static int approxDistance(final int n, final int n2) {
        final int max = Math.max(n, n2);
        final int min = Math.min(n, n2);
        final int n3 = max + (min >> 1);
        if (n3 < min << 1) {
            return n3 - (min >> 3);
        }
        if (n3 < min << 2) {
            return n3 - (min >> 2);
        }
        return n3 - ((min >> 2) + (min >> 3));
    }
    
    /**
     * Returns 0 to n - 1. Math.abs is applied after %, so the sign of nextInt does not matter. An
     * n of 0 throws ArithmeticException.
     */
    public static int randomBelow(final int n) {
        return Math.abs(GameScreen.random.nextInt() % n);
    }
    
    /**
     * Treats chars in the half-open ranges 0x2E80-0xAC00, 0xF900-0xFB00 and 0xFF00-0xFFE0 as wide;
     * findLineBreak allows a line break on either side of them.
     */
    private static boolean isWideChar(final int c) {
        return (c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504);
    }
    
    /**
     * Reads the records saveRecords writes, in the same order. Returns true only when record 1
     * exists and every read succeeded. Later records are read only if present, so a store holding
     * just record 1 keeps the scores already in memory. On an exception it returns false, and
     * fields read before the failure keep their new values.
     */
    public boolean loadRecords(final String s) {
        boolean boolean1 = false;
        try {
            final RecordStore open = RecordStore.openRecordStore(s, true);
            if (open.getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(open.getRecord(1));
                DataInputStream in = new DataInputStream(stream);
                this.setOption(0, in.readBoolean());
                this.setOption(1, in.readBoolean());
                in.close();
                stream.close();
                if (open.getNumRecords() > 1) {
                    stream = new ByteArrayInputStream(open.getRecord(2));
                    in = new DataInputStream(stream);
                    GameScreen.soundOn = in.readBoolean();
                    GameScreen.lastScore = in.readInt();
                    GameScreen.playerName = in.readUTF();
                    GameScreen.playerTag = in.readUTF();
                    for (int i = 0; i < 10; ++i) {
                        this.highScores[i] = in.readInt();
                        this.highScoreNames[i] = in.readUTF();
                    }
                }
                if (open.getNumRecords() > 2) {
                    stream = new ByteArrayInputStream(open.getRecord(3));
                    in = new DataInputStream(stream);
                    for (int j = 0; j < this.levelTimes.length; ++j) {
                        this.levelTimes[j] = in.readLong();
                        // -1 marks an empty slot with no data after it.
                        if (this.levelTimes[j] != -1L) {
                            // The byte cast keeps only the low 8 bits, as a signed value.
                            this.savedLevels[j] = (byte)in.readInt();
                            this.savedSpeeds[j] = Actor.readState(in);
                            this.savedMasks[j] = Actor.readState(in);
                            this.slotFilled[j] = true;
                        }
                    }
                }
                in.close();
                stream.close();
                boolean1 = true;
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
        return boolean1;
    }
    
    /**
     * With dropIndex true the pack's name and index are also dropped, so the next openResourcePack
     * reads the header again. With dropIndex false the index stays and readResource reopens the
     * pack on demand.
     * When no stream is open, nothing happens, and that includes the index reset.
     */
    public static void closeResourceStream(final boolean dropIndex) {
        if (GameScreen.resourceStream != null) {
            if (dropIndex) {
                GameScreen.resourceName = "";
                GameScreen.resourceNames = null;
                GameScreen.resourceOffsets = null;
                GameScreen.resourceSizes = null;
            }
            try {
                // resourceStream becomes null only when close succeeds.
                GameScreen.resourceStream.close();
                GameScreen.resourceStream = null;
            }
            catch (Exception ex) {}
            System.gc();
        }
    }
    
    /**
     * Runs the three-stage fade after a game ends, and at its midpoint records lastScore in the
     * table, saves, and opens the score screen. A confirm press starts the fade; a second press
     * during stage 0 or 1 jumps to stage 1 with both colours at 0, so the midpoint comes on the
     * next call. Stage 0 raises fadeRed and fadeGreen to 16777215, stage 1 lowers them to 0, and
     * stage 2 brings them back to their resting values of 4755632 and 9501912. On result screens
     * fadeLevel does the same.
     */
    public void updateTransition() {
        final String s = new String(this.nameChars);
        if (consumeKey(64) || (this.showButtons && consumeKey(128))) {
            if (!this.transitioning) {
                this.transitioning = true;
                this.fadeStepR = 1182471;
                this.fadeInStep = 1245188;
            }
            else if (this.transitionStage < 2) {
                this.fadeGreen = (this.fadeRed = 0);
                this.fadeInStep = (this.fadeStepR = 1118481);
                this.transitionStage = 1;
            }
        }
        if (!s.equals(new String(this.nameChars))) {
            this.currentItems[this.currentItems.length - 1] = new String(this.nameChars);
        }
        if (this.transitioning) {
            if (this.transitionStage == 0) {
                if (this.inResult) {
                    this.fadeLevel += 1118481;
                    if (this.fadeLevel >= 16777215) {
                        this.fadeLevel = 16777215;
                    }
                    if (this.fadeLevel == 16777215) {
                        ++this.transitionStage;
                        this.fadeLevel = 16777215;
                    }
                }
                else {
                    // From the resting colours with steps of 1182471 and 1245188, red needs 11
                    // calls to clamp and green 6, so stage 0 ends on the 11th call.
                    this.fadeRed = this.fadeRed + this.fadeStepR;
                    if (this.fadeRed >= 16777215) {
                        this.fadeRed = 16777215;
                    }
                    this.fadeGreen = this.fadeGreen + this.fadeInStep;
                    if (this.fadeGreen >= 16777215) {
                        this.fadeGreen = 16777215;
                    }
                    if (this.fadeRed == 16777215 && this.fadeGreen == 16777215) {
                        ++this.transitionStage;
                        this.fadeGreen = 16777215;
                        this.fadeRed = 16777215;
                        // Both steps become 1118481, which goes into 16777215 exactly 15 times, so
                        // stage 1 reaches 0 after 15 calls without clamping.
                        this.fadeStepR = 1118481;
                        this.fadeInStep = 1118481;
                    }
                }
            }
            else if (this.transitionStage == 1) {
                if (this.inResult) {
                    this.fadeLevel -= 1118481;
                    if (this.fadeLevel <= 0) {
                        this.fadeLevel = 0;
                    }
                    if (this.fadeLevel == 0) {
                        this.handleMenuAction(null);
                        this.fadeInStep = 1118481;
                        this.fadeStepR = 1118481;
                        ++this.transitionStage;
                        this.inResult = false;
                    }
                }
                else {
                    this.fadeRed = this.fadeRed - this.fadeStepR;
                    if (this.fadeRed <= 0) {
                        this.fadeRed = 0;
                    }
                    this.fadeGreen = this.fadeGreen - this.fadeInStep;
                    if (this.fadeGreen <= 0) {
                        this.fadeGreen = 0;
                    }
                    if (this.fadeRed == 0 && this.fadeGreen == 0) {
                        this.loadMenuAssets();
                        GameScreen.playerName = new String(this.nameChars);
                        // Inserts lastScore before the first entry it beats. Entries from there to
                        // the ninth move down one place, and the tenth is dropped. Example: 50,
                        // 40, 30 with lastScore 45 give 50, 45, 40, 30. An equal score does not
                        // beat an entry.
                        for (int i = 0; i < this.highScoreNames.length; ++i) {
                            if (GameScreen.lastScore > this.highScores[i]) {
                                for (int j = this.highScoreNames.length - 2; j >= i; --j) {
                                    this.highScoreNames[j + 1] = this.highScoreNames[j];
                                    this.highScores[j + 1] = this.highScores[j];
                                }
                                this.highScores[i] = GameScreen.lastScore;
                                this.highScoreNames[i] = (GameScreen.playerTag = GameScreen.playerName);
                                break;
                            }
                        }
                        // false keeps record 3, so the saved slots stay as they were.
                        this.saveRecords("MS_CHAOSENGINE", false);
                        this.setupMenu(false);
                        this.setMenu(this.mainItems, -2);
                        // Builds one line per rank: a fixed prefix, the rank padded to two digits,
                        // a fixed suffix and separator, then the score padded to four digits.
                        // Example: rank 3 with score 42 shows 03 and 0042. Scores of 1000 or more
                        // are not padded.
                        final StringBuffer sb = new StringBuffer();
                        System.out.println("ooooooooooooooo");
                        for (int k = 0; k < 10; ++k) {
                            if (k < 9) {
                                sb.append(new StringBuffer().append("\u7b2c 0").append(k + 1).append(" \u540d").toString());
                            }
                            else {
                                sb.append(new StringBuffer().append("\u7b2c ").append(k + 1).append(" \u540d").toString());
                            }
                            sb.append(": \u3000\u3000");
                            if (this.highScores[k] < 10) {
                                sb.append(new StringBuffer().append("000").append(this.highScores[k]).toString());
                            }
                            else if (this.highScores[k] < 100) {
                                sb.append(new StringBuffer().append("00").append(this.highScores[k]).toString());
                            }
                            else if (this.highScores[k] < 1000) {
                                sb.append(new StringBuffer().append("0").append(this.highScores[k]).toString());
                            }
                            else {
                                sb.append(this.highScores[k]);
                            }
                            sb.append("\n");
                        }
                        this.setMessage(sb.toString());
                        // The score screen is pushed over the rebuilt main menu, so back returns
                        // there. With uploads enabled, a confirmation is pushed on top of it.
                        this.setMenu(this.resultItems, -1);
                        this.currentLabel = Main.getString(24);
                        if (this.uploadEnabled) {
                            if (this.uploadConfirmItems == null) {
                                this.uploadConfirmItems = wrapText(Main.getString(26), 174, GameScreen2.smallFont);
                            }
                            this.setMenu(this.uploadConfirmItems, -1);
                            this.menuOpen = true;
                        }
                        else {
                            this.inResult = true;
                        }
                        // Clears loading, which loadMenuAssets set above, so paint draws again.
                        this.resumeGame();
                        // Returns at once, so this call does none of the stage 2 work.
                        ++this.transitionStage;
                        return;
                    }
                }
            }
            else if (this.transitionStage == 2) {
                if (this.inResult) {
                    this.fadeLevel += 1118481;
                    if (this.fadeLevel >= 16777215) {
                        this.fadeLevel = 16777215;
                    }
                    if (this.fadeLevel == 16777215) {
                        this.transitionStage = 0;
                        this.transitioning = false;
                        clearKeys();
                    }
                }
                else {
                    this.fadeRed = this.fadeRed + this.fadeStepR;
                    // Stage 2 adds 1118481 per call: red reaches its resting value on the 5th call
                    // and green on the 9th, which ends the fade.
                    if (this.fadeRed >= 4755632) {
                        this.fadeRed = 4755632;
                    }
                    this.fadeGreen = this.fadeGreen + this.fadeInStep;
                    if (this.fadeGreen >= 9501912) {
                        this.fadeGreen = 9501912;
                    }
                    if (this.fadeRed == 4755632 && this.fadeGreen == 9501912) {
                        this.transitionStage = 0;
                        this.transitioning = false;
                        clearKeys();
                    }
                }
            }
        }
    }
    
    private void drawGameArea(final Graphics graphics) {
        this.gameSession.paint(graphics);
    }
    
    /**
     * True when the endpoints of each segment lie on opposite sides of the other segment's line,
     * or on it, as given by orientation. A product of 0 means an endpoint touches, so touching
     * counts. Example: (0,0)-(2,0) and (2,0)-(2,2) share an endpoint and intersect.
     */
    public static boolean segmentsIntersect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return orientation(n, n2, n3, n4, n5, n6) * orientation(n, n2, n3, n4, n7, n8) <= 0 && orientation(n5, n6, n7, n8, n, n2) * orientation(n5, n6, n7, n8, n3, n4) <= 0;
    }
    
    /**
     * Returns the bytes of pack entry s, or null when the loaded index has no such name;
     * openResourcePack must have loaded the index first. The stream only moves forward. An entry
     * at or past streamPos is reached by skipping ahead; one behind it needs the pack reopened
     * from its cached bytes and skipped from the start. Reading entries in index order therefore
     * never reopens.
     */
    public static byte[] readResource(final String s) {
        // Moves the loading dots once per resource while a loading or upload screen is up.
        if (GameScreen.instance.loading || GameScreen.instance.uploading) {
            GameScreen.instance.advanceFrame();
        }
        int i = 0;
        while (i < GameScreen.resourceNames.length) {
            try {
                if (!s.equals(GameScreen.resourceNames[i])) {
                    ++i;
                    continue;
                }
                // reopen the pack when the entry lies behind the current read position
                if (GameScreen.resourceStream == null || GameScreen.streamPos > GameScreen.resourceOffsets[i]) {
                    closeResourceStream(false);
                    GameScreen.resourceStream = new DataInputStream(openResource(GameScreen.resourceName));
                    GameScreen.resourceStream.skipBytes(GameScreen.resourceOffsets[i]);
                }
                else if (GameScreen.streamPos <= GameScreen.resourceOffsets[i]) {
                    GameScreen.resourceStream.skip(GameScreen.resourceOffsets[i] - GameScreen.streamPos);
                }
                // Sizes are stored as signed shorts, so an entry holds at most 32767 bytes.
                final byte[] array = new byte[GameScreen.resourceSizes[i]];
                GameScreen.resourceStream.readFully(array);
                // Records where the stream now stands, so the next call can skip forward from
                // here.
                GameScreen.streamPos = GameScreen.resourceOffsets[i] + GameScreen.resourceSizes[i];
                return array;
            }
            catch (Exception ex) {}
        }
        return null;
    }
    
    /**
     * Returns true if any bit of mask is pending, and then clears every pending bit, not just mask.
     * A failed check leaves the flags alone, but after one check succeeds the later checks in the
     * same tick find nothing, so the order of consumeKey calls decides which action wins.
     */
    public static boolean consumeKey(final int mask) {
        if ((GameScreen.keyFlags & mask) != 0x0) {
            GameScreen.keyFlags = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Pause screen: black, with string 40 centred.
     */
    private void drawSplashText(final Graphics graphics) {
        setDrawColor(graphics, 0);
        graphics.fillRect(0, 0, 176, 208);
        setDrawColor(graphics, 16777215);
        graphics.setFont(GameScreen2.smallFont);
        graphics.drawString(Main.getString(40), 88, 104 - (GameScreen2.smallLineHeight >> 1), 17);
    }
    
    /**
     * Loads the menu images and makes the menu the active screen in state 3. With hasSubmenu false
     * it shows the main menu under the logo; if the session is in state 8 it keeps the current
     * menu. With true it shows the three-entry in-game options menu centred on screen. Entry
     * arrays are built only on first use. Fade colours return to their resting values unless the
     * screen was in state 7.
     */
    public void setupMenu(final boolean hasSubmenu) {
        this.loadGameImages();
        // Soft-key label positions come from the tooltip sprite: leftX is half its width from the
        // left, backX is 176 less one and a half widths, and bottomY sits one pixel above its
        // height from the bottom.
        this.leftX = this.tooltipBase.width >> 1;
        this.backX = 176 - this.tooltipBase.width - (this.tooltipBase.width >> 1);
        this.bottomY = 208 - this.tooltipBase.height - 1;
        this.showButtons = true;
        this.setPaused(true);
        this.screenTimer = 0;
        if (this.mainItems == null) {
            this.mainItems = new String[5];
            int n2 = 0;
            this.mainItems[n2++] = Main.getString(1);
            // The sound entry embeds string 19 or 20 by the current setting; handleMenuAction
            // finds it by prefix.
            this.mainItems[n2++] = Main.formatString(17, new String[] { GameScreen2.soundEnabled ? Main.getString(19) : Main.getString(20) });
            this.mainItems[n2++] = Main.getString(2);
            this.mainItems[n2++] = Main.getString(5);
            this.mainItems[n2++] = Main.getString(6);
            this.currentLabel = Main.getString(0);
        }
        if (!hasSubmenu) {
            if (this.gameSession == null || this.gameSession.state != 8) {
                this.setMenu(this.mainItems, -2);
            }
            this.menuTop = this.logoImage.height + 2;
            // + binds tighter than <<, so this is menuTop plus twice the border height plus twice
            // rowHeight.
            this.menuBottom = this.menuTop + (this.menuBorders[0].height + this.rowHeight << 1);
            this.inGameMenu = false;
            this.soundState = 0;
        }
        else {
            if (this.optionItems == null) {
                this.optionItems = new String[3];
                int n4 = 0;
                this.optionItems[n4++] = Main.getString(2);
                this.optionItems[n4++] = Main.formatString(17, new String[] { GameScreen2.soundEnabled ? Main.getString(19) : Main.getString(20) });
                this.optionItems[n4++] = Main.getString(22);
            }
            this.setMenu(this.optionItems, -2);
            // Example with rowHeight 18, border height 10 and arrow height 6: 54 + 20 + 36 + 12 =
            // 122, so menuTop is 104 - 61 + 2 = 45.
            this.menuHeight = 3 * this.rowHeight + (this.menuBorders[0].height << 1) + (this.rowHeight << 1) + (this.arrowImages[0].height << 1) + 0;
            this.menuTop = 208 / 2 - (this.menuHeight >> 1) + 2;
            this.menuBottom = this.menuTop + (this.menuBorders[0].height + this.rowHeight << 1);
            this.inGameMenu = true;
            this.hasSubmenu = true;
            GameScreen.justLoaded = true;
        }
        if (this.screenState != 7) {
            this.fadeRed = 4755632;
            this.fadeGreen = 9501912;
            this.fadeStepR = 1182471;
            this.fadeInStep = 1245188;
        }
        this.screenState = 3;
        clearKeys();
    }
    
    /**
     * Update step for states 5, 6 and 7. Either confirm key jumps to the main menu and drops
     * introImage. The 256 key stops sound and ends the MIDlet. Otherwise the intro list moves up
     * dimStep pixels.
     */
    private void updateScreens() {
        if (consumeKey(128) || consumeKey(64)) {
            this.setupMenu(false);
            this.introImage = null;
        }
        else if (consumeKey(256)) {
            GameScreen2.stopAllPlayers();
            GameScreen2.prevSound = -1;
            GameScreen.midlet.notifyDestroyed();
        }
        else {
            this.listY -= this.dimStep;
            // An exact match, met because listY falls by 1 each tick. At that value the last row's
            // top is one row step above introImage.height - smallLineHeight, so every row has
            // reached the fade-out band, and state 5 hands over to the menu.
            if (this.screenState == 5 && this.listY == this.introImage.height - GameScreen2.smallLineHeight - this.listItems.length * (GameScreen2.smallLineHeight + this.listRowGap)) {
                this.screenState = 3;
                this.screenTimer = GameScreen.frameCounter;
            }
            else if (this.screenState == 6) {
                this.showResult = false;
                this.menuLocked = false;
                // Flashes white: the screen is white at offsets of 0 or less, 2, and 4 to 8 ticks
                // from screenTimer, and not at 1 or 3. Offsets 5 to 8 are caught above, so the
                // last branch first runs at 9, when the menu takes over.
                if (GameScreen.frameCounter - this.screenTimer <= 0) {
                    this.showResult = true;
                }
                else if (GameScreen.frameCounter - this.screenTimer == 2) {
                    this.showResult = true;
                }
                else if (GameScreen.frameCounter - this.screenTimer == 4) {
                    this.showResult = true;
                }
                else if (GameScreen.frameCounter - this.screenTimer == 5) {
                    this.showResult = true;
                }
                else if (GameScreen.frameCounter - this.screenTimer == 6) {
                    this.showResult = true;
                }
                else if (GameScreen.frameCounter - this.screenTimer == 7) {
                    this.showResult = true;
                }
                else if (GameScreen.frameCounter - this.screenTimer == 8) {
                    this.showResult = true;
                }
                else if (GameScreen.frameCounter - this.screenTimer >= 5) {
                    this.listItems = null;
                    this.setupMenu(false);
                    this.introImage = null;
                }
            }
        }
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
    }
    
    /**
     * Errors, such as a store that does not exist, are ignored.
     */
    private static void deleteRecords(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws five 8-pixel circles 10 pixels apart, with tops at y 191, and fills a 5-pixel dot
     * inside the one at index animFrame. The row is counted as 5 * 8 + 4 = 44 wide, so the first
     * circle starts at x 88 - 22 = 66.
     */
    public void drawRadioDots(final Graphics graphics) {
        final int n = 196;
        final int n2 = 5;
        final int n3 = 8;
        int n4 = 88 - (n3 * 5 + 4 >> 1);
        for (int i = 0; i < 5; ++i) {
            setDrawColor(graphics, 10132122);
            graphics.drawArc(n4, n - 5, n3, n3, 0, 360);
            setDrawColor(graphics, 13290186);
            if (i == this.animFrame) {
                graphics.fillArc(n4 + 2, n + 2 - 5, n2, n2, 0, 360);
            }
            n4 += n3 + 2;
        }
    }
    
    /**
     * Switches to state 7 and pushes a three-entry back menu: a fixed label, an empty row, and
     * playerTag as it was when the array was first built. It pushes with setMenu(-1), so menuDepth
     * must already be 0 or more.
     */
    public void showMainMenu() {
        this.loadGameImages();
        this.screenState = 7;
        if (this.backItems == null) {
            this.backItems = new String[3];
            this.backItems[0] = "\u8fd4\u56de\u4e3b\u83dc\u5355";
            this.backItems[1] = "";
            this.backItems[2] = GameScreen.playerTag;
        }
        this.menuTop = this.logoImage.height + 2;
        this.menuBottom = this.menuTop + (this.menuBorders[0].height + this.rowHeight << 1);
        this.setMenu(this.backItems, -1);
        this.hasSubmenu = false;
        this.gameLevel = 0;
        this.fadeStepR = 1182471;
        this.fadeInStep = 1245188;
        clearKeys();
    }
    
    /**
     * Creates a new session when newSession is true or none exists; otherwise it resumes the
     * current one. With loadSaved, the level and both actors are restored from slot selectedSlot,
     * which must be 0 to 2, and loadSaved is then cleared.
     */
    private void startGame(final boolean newSession) {
        if (this.gameSession == null || newSession) {
            // Sets loading, so paint draws nothing while the session is built; resumeGame below
            // clears it.
            this.loadMenuAssets();
            this.splashImage = null;
            this.releaseLogo();
            this.screenTimer = 0;
            this.gameSession = null;
            this.gameSession = new BattleScene(this, this.loadSaved);
            this.loadMenuAssets();
            if (this.loadSaved) {
                this.loadMenuAssets();
                // Restores the slot's level and replaces both actors. The old ones are unlinked,
                // the first element of each saved array goes to the new Actor, and loadState then
                // applies the whole array.
                this.gameSession.level = (byte)this.savedLevels[this.selectedSlot];
                if (this.gameSession.hero != null) {
                    this.gameSession.hero.unlink(this.gameSession.hero);
                }
                this.gameSession.hero = new Actor(this.savedSpeeds[this.selectedSlot][0], null, null);
                this.gameSession.hero.loadState(this.savedSpeeds[this.selectedSlot]);
                if (this.gameSession.companion != null) {
                    this.gameSession.companion.unlink(this.gameSession.companion);
                }
                this.gameSession.companion = new Actor(this.savedMasks[this.selectedSlot][0], null, null);
                this.gameSession.companion.loadState(this.savedMasks[this.selectedSlot]);
                this.loadSaved = false;
            }
            this.screenState = 4;
            this.resumeGame();
        }
        else {
            System.out.println("ttttttttttttttttttttttttt");
            // Going back to a running session only switches to state 4.
            this.screenState = 4;
            this.hasSubmenu = true;
        }
    }
    
    /**
     * Sets loading, which makes paint leave the screen alone until resumeGame clears it. Loads the
     * border sprite only once.
     */
    public void loadMenuAssets() {
        this.pendingTitle = Main.getString(34);
        if (this.menuBorders == null) {
            openResourcePack("/res_0.bin");
            final Sprite bitmapFont = new Sprite("menuBorder.png");
            // Splits the sprite into top and bottom halves, menuBorders[0] and menuBorders[1].
            this.menuBorders = bitmapFont.split(bitmapFont.width, bitmapFont.height >> 1);
            closeResourceStream(false);
            // Centres two border halves and one row on y 104. Example: border height 10 and
            // rowHeight 18 give 104 - (38 >> 1) = 85.
            this.menuY = 104 - ((this.menuBorders[0].height << 1) + this.rowHeight >> 1);
        }
        this.loading = true;
        this.repaintNow();
        this.animFrame = 0;
    }
    
    /**
     * Wraps s into aboutLines at 146 pixels and works out how many lines fit: the free height
     * divided by lineSpacing, plus 6, capped at the number of lines. Example: 14 rows computed for
     * a 9-line text gives 9. textScroll goes back to the top.
     */
    private void setMessage(final String s) {
        this.aboutLines = wrapText(s, 146, GameScreen2.smallFont);
        if (this.inGameMenu && this.menuHeight != 208) {
            this.visibleRows = (this.menuHeight - (this.arrowImages[0].height << 1) - (this.menuBorders[0].height << 1) - (this.rowHeight << 1) - 2) / GameScreen2.lineSpacing;
        }
        else {
            this.visibleRows = (208 - this.menuBottom - GameScreen2.smallLineHeight - this.arrowImages[0].height - 2) / GameScreen2.lineSpacing;
        }
        this.visibleRows += 6;
        this.visibleRows = ((this.visibleRows <= this.aboutLines.length) ? this.visibleRows : this.aboutLines.length);
        this.textScroll = 0;
    }
    
    /**
     * State 0: a white screen with currentImage centred.
     */
    private void drawMenu(final Graphics graphics) {
        setDrawColor(graphics, 16777215);
        graphics.fillRect(0, 0, 176, 208);
        this.currentImage.draw(graphics, 88 - (this.currentImage.width >> 1), 104 - (this.currentImage.height >> 1));
    }
    
    /**
     * Unlike randomBelow, the result keeps the sign of nextInt, so it lies between -(n - 1) and n
     * - 1.
     */
    public static int randomInt(final int n) {
        return GameScreen.random.nextInt() % n;
    }
    
    /**
     * Black screen with the five loading dots and a fixed text just above the middle. paint uses
     * it only while uploading and not loading.
     */
    private void drawLoadingScreen(final Graphics graphics) {
        needsRedraw = true;
        setDrawColor(graphics, 0);
        graphics.fillRect(0, 0, 176, 208);
        this.drawRadioDots(graphics);
        setDrawColor(graphics, 16777215);
        graphics.drawString("\u6e38\u620f\u52a0\u8f7d...", 88, 208 / 2 - 4, 17);
    }
    
    /**
     * Carries out a menu action at the midpoint of a fade. anObject is the selected entry's text,
     * or null when back started the fade. Menus are told apart by array identity and entries by
     * comparing with Main strings, so labels must equal those strings exactly. menuPending comes
     * first: it pops one menu or, at the root of the in-game menu, resumes play.
     */
    private void handleMenuAction(final String anObject) {
        if (this.menuPending) {
            if (this.gameSession != null && this.inGameMenu && this.menuDepth <= 0) {
                System.out.println("eeeeeeeeeeee");
                this.startGame(false);
                this.inGameMenu = false;
            }
            else {
                // Arguments are evaluated left to right, so both indexes use the already
                // decremented menuDepth.
                this.setMenu(this.menuStack[--this.menuDepth], this.menuHistoryIdx[this.menuDepth]);
                if (this.currentItems == this.resultItems) {
                    this.inResult = true;
                }
                else {
                    this.inResult = false;
                }
                // Result screens hide the label tied to showButtons and show the one tied to
                // hasSubmenu.
                if (this.inResult) {
                    this.showButtons = false;
                    this.hasSubmenu = true;
                }
                else {
                    this.showButtons = true;
                }
            }
            this.menuPending = false;
            this.menuOpen = false;
        }
        else if (this.currentItems == this.mainItems || this.currentItems == this.optionsMenu || this.currentItems == this.optionItems) {
            if (anObject.equals(Main.getString(1))) {
                this.loadMenuAssets();
                // In mainItems this entry is at index 0, so slot 0 is used.
                this.selectedSlot = this.selectedIndex;
                this.startGame(true);
                System.out.println("skip2");
                this.clearIntro();
            }
            else if (anObject.equals(Main.getString(6))) {
                if (this.exitConfirmItems == null) {
                    // Confirmation texts are wrapped once and reused, and each wrapped line
                    // becomes a menu entry.
                    this.exitConfirmItems = wrapText(Main.getString(16), 174, GameScreen2.smallFont);
                }
                this.setMenu(this.exitConfirmItems, -1);
                this.menuOpen = true;
            }
            else if (anObject.equals(Main.getString(22))) {
                if (this.quitToMenuConfirmItems == null) {
                    this.quitToMenuConfirmItems = wrapText(Main.getString(16), this.menuBorders[0].width, GameScreen2.smallFont);
                }
                this.setMenu(this.quitToMenuConfirmItems, -1);
                this.menuOpen = true;
            }
            else if (anObject.equals(Main.getString(3))) {
                // Without uploads the table is shown at once; with uploads a two-entry menu offers
                // the local table or the online one.
                if (!this.uploadEnabled) {
                    final StringBuffer sb = new StringBuffer();
                    System.out.println("eeeeeeeeeeeeeee");
                    for (int i = 0; i < 10; ++i) {
                        if (i < 9) {
                            sb.append(new StringBuffer().append("\u7b2c 0").append(i + 1).append(" \u540d").toString());
                        }
                        else {
                            sb.append(new StringBuffer().append("\u7b2c ").append(i + 1).append(" \u540d").toString());
                        }
                        sb.append(": \u3000\u3000");
                        if (this.highScores[i] < 10) {
                            sb.append(new StringBuffer().append("000").append(this.highScores[i]).toString());
                        }
                        else if (this.highScores[i] < 100) {
                            sb.append(new StringBuffer().append("00").append(this.highScores[i]).toString());
                        }
                        else if (this.highScores[i] < 1000) {
                            sb.append(new StringBuffer().append("0").append(this.highScores[i]).toString());
                        }
                        else {
                            sb.append(this.highScores[i]);
                        }
                        sb.append("\n");
                    }
                    this.setMessage(sb.toString());
                    this.setMenu(this.resultItems, -1);
                    this.inResult = true;
                    return;
                }
                if (this.highScoreItems == null) {
                    this.highScoreItems = new String[2];
                    this.highScoreItems[0] = Main.getString(24);
                    this.highScoreItems[1] = Main.getString(25);
                }
                this.setMenu(this.highScoreItems, -1);
            }
            else if (anObject.equals(Main.getString(4))) {
                this.setMenu(this.optionsMenu, -1);
            }
            else if (anObject.startsWith(Main.formatString(17, new String[] { "" }))) {
                // Toggles sound, stops or restarts the current track, saves only record 1, then
                // rewrites the entry's label in whichever menu holds it.
                GameScreen2.soundEnabled = !GameScreen2.soundEnabled;
                if (!GameScreen2.soundEnabled) {
                    GameScreen2.stopSound(GameScreen2.curSound);
                }
                else {
                    GameScreen2.playSound(GameScreen2.curSound, false);
                }
                System.out.println(new StringBuffer().append("xxxxxxxxxxxxxxxxxxxxxxxxx = ").append(GameScreen2.curSound).toString());
                this.saveSettings("MS_CHAOSENGINE");
                if (this.optionsMenu != null) {
                    this.optionsMenu[0] = Main.formatString(17, new String[] { GameScreen2.soundEnabled ? Main.getString(19) : Main.getString(20) });
                }
                else {
                    this.mainItems[1] = Main.formatString(17, new String[] { GameScreen2.soundEnabled ? Main.getString(19) : Main.getString(20) });
                    if (this.optionItems != null) {
                        this.optionItems[1] = this.mainItems[1];
                    }
                }
            }
            else if (anObject.startsWith(Main.formatString(79, new String[] { "" }))) {
                // This label toggles the same soundEnabled flag but leaves the playing track
                // alone.
                GameScreen2.soundEnabled = !GameScreen2.soundEnabled;
                this.saveSettings("MS_CHAOSENGINE");
                if (this.optionsMenu != null) {
                    this.optionsMenu[0] = Main.formatString(79, new String[] { GameScreen2.soundEnabled ? Main.getString(19) : Main.getString(20) });
                }
            }
            else if (anObject.startsWith(Main.formatString(18, new String[] { "" }))) {
                // Vibration toggles the same way, and vibrate(1000) runs when it is switched on.
                GameScreen2.vibrationEnabled = !GameScreen2.vibrationEnabled;
                this.saveSettings("MS_CHAOSENGINE");
                if (this.optionsMenu != null) {
                    this.optionsMenu[1] = Main.formatString(18, new String[] { GameScreen2.vibrationEnabled ? Main.getString(19) : Main.getString(20) });
                }
                else {
                    this.mainItems[2] = Main.formatString(18, new String[] { GameScreen2.vibrationEnabled ? Main.getString(19) : Main.getString(20) });
                    if (this.optionItems != null) {
                        this.optionItems[1] = this.mainItems[2];
                    }
                }
                if (GameScreen2.vibrationEnabled) {
                    GameScreen2.vibrate(1000);
                }
            }
            else if (anObject.equals(Main.getString(2))) {
                if (this.helpTopicItems == null) {
                    this.helpTopicItems = new String[2];
                    this.helpTopicItems[0] = Main.getString(12);
                    this.helpTopicItems[1] = Main.getString(14);
                }
                this.setMenu(this.helpTopicItems, -1);
            }
            else if (anObject.equals(Main.getString(5))) {
                try {
                    this.aboutImage = Image.createImage("/about.png");
                }
                catch (IOException ex) {}
                // The text is string 39 filled with the MIDlet-Version property.
                this.setMessage(Main.formatString(39, new String[] { GameScreen.midlet.getAppProperty("MIDlet-Version") }));
                this.setMenu(this.resultItems, -1);
                this.inResult = true;
            }
        }
        else if (this.currentItems == this.helpTopicItems) {
            // Help pages are strings 43 onward, one per entry. The first page also appends strings
            // from 71 on: six of them, or the ones listed in characterOrder.
            final StringBuffer text = new StringBuffer(Main.getString(43 + this.selectedIndex));
            if (43 + this.selectedIndex == 43) {
                if (GameScreen2.characterOrder == null) {
                    for (int i = 0; i < 6; ++i) {
                        text.append(Main.getString(71 + i));
                    }
                }
                else {
                    for (int i = 0; i < GameScreen2.characterOrder.length; ++i) {
                        text.append(Main.getString(71 + GameScreen2.characterOrder[i]));
                    }
                }
            }
            this.setMessage(text.toString());
            this.setMenu(this.resultItems, -1);
            this.inResult = true;
        }
        else if (this.currentItems == this.settingsItems) {
            // Entries are save slots: a filled slot opens the playerItems confirmation, and an
            // empty one does nothing.
            if (this.slotFilled[this.selectedIndex]) {
                if (this.playerItems == null) {
                    this.playerItems = wrapText(Main.getString(9), this.menuBorders[0].width, GameScreen2.smallFont);
                }
                this.setMenu(this.playerItems, -1);
                this.menuOpen = true;
            }
        }
        else if (this.currentItems == this.playMenu) {
            // Loads the chosen slot, or shows string 11 on a result screen when the slot is empty.
            if (this.slotFilled[this.selectedIndex]) {
                this.loadMenuAssets();
                this.clearIntro();
                this.loadSaved = true;
                this.selectedSlot = this.selectedIndex;
                this.startGame(true);
            }
            else {
                this.setMessage(Main.getString(11));
                this.setMenu(this.resultItems, -1);
                this.inResult = true;
            }
        }
        else if (this.currentItems == this.playerItems) {
            this.loadMenuAssets();
            // The confirmation is popped first, so selectedIndex is back to the slot chosen in the
            // parent menu before it becomes selectedSlot.
            this.setMenu(this.menuStack[--this.menuDepth], this.menuHistoryIdx[this.menuDepth]);
            this.menuPending = false;
            this.menuOpen = false;
            this.selectedSlot = this.selectedIndex;
            this.startGame(true);
            this.clearIntro();
        }
        else if (this.currentItems == this.exitConfirmItems) {
            this.exitGame();
        }
        else if (this.currentItems == this.highScoreItems) {
            if (anObject.equals(Main.getString(24))) {
                final StringBuffer sb2 = new StringBuffer();
                sb2.append(new StringBuffer().append(Main.getString(3)).append("\n\n").toString());
                System.out.println("iiiiiiiiiiiiiiii");
                for (int j = 0; j < 10; ++j) {
                    if (j < 9) {
                        sb2.append(new StringBuffer().append("\u7b2c 0").append(j + 1).append(" \u540d").toString());
                    }
                    else {
                        sb2.append(new StringBuffer().append("\u7b2c ").append(j + 1).append(" \u540d").toString());
                    }
                    sb2.append(": \u3000\u3000");
                    if (this.highScores[j] < 10) {
                        sb2.append(new StringBuffer().append("000").append(this.highScores[j]).toString());
                    }
                    else if (this.highScores[j] < 100) {
                        sb2.append(new StringBuffer().append("00").append(this.highScores[j]).toString());
                    }
                    else if (this.highScores[j] < 1000) {
                        sb2.append(new StringBuffer().append("0").append(this.highScores[j]).toString());
                    }
                    else {
                        sb2.append(this.highScores[j]);
                    }
                    sb2.append("\n");
                }
                this.setMessage(sb2.toString());
                this.setMenu(this.resultItems, -1);
                this.inResult = true;
                return;
            }
            if (anObject.equals(Main.getString(25))) {
                this.showUploadScreen();
                // Requests the online table with type 2. The result screen is pushed at once, and
                // gameTick fills it from pendingText once uploadDone is set.
                this.submitScore(2, this.gameCode, this.portalCode, "", "");
                this.setMenu(this.resultItems, -1);
                this.inResult = true;
            }
        }
        else if (this.currentItems == this.uploadConfirmItems) {
            this.showUploadScreen();
            // The five name characters become both playerName and playerTag before the score is
            // sent with type 1.
            GameScreen.playerName = (GameScreen.playerTag = new String(this.nameChars));
            this.submitScore(1, this.gameCode, this.portalCode, GameScreen.playerTag, new StringBuffer().append(GameScreen.lastScore).append("").toString());
            // Resetting to the main menu first leaves the result screen one level above it, so
            // back returns to the main menu.
            this.setMenu(this.mainItems, -2);
            this.setMenu(this.resultItems, -1);
            this.currentLabel = Main.getString(25);
            this.inResult = true;
            this.menuOpen = false;
        }
        else if (this.currentItems == this.quitToMenuConfirmItems) {
            this.loadMenuAssets();
            // Drops the session and brings back the intro image and main menu; resumeGame clears
            // the loading state set first.
            this.gameSession.reset();
            this.gameSession = null;
            this.loadIntro();
            this.setupMenu(false);
            this.menuOpen = false;
            this.selectedSlot = -1;
            this.resumeGame();
        }
    }
    
    /**
     * Loads the index of pack packName and leaves resourceStream at the start of the data. If that
     * name is still recorded, nothing is done: closeResourceStream(false) keeps the name, and
     * readResource reopens the pack from the cached bytes when needed. If a read fails, the index
     * is left partly built.
     */
    public static void openResourcePack(final String packName) {
        if (GameScreen.resourceName.equals(packName)) {
            return;
        }
        try {
            closeResourceStream(true);
            GameScreen.resourceName = packName;
            GameScreen.resourceStream = new DataInputStream(openResource(GameScreen.resourceName));
            // header: data start, entry count, then name / offset / size per entry
            final short dataStart = GameScreen.resourceStream.readShort();
            GameScreen.resourceNames = new String[GameScreen.resourceStream.readShort()];
            GameScreen.resourceOffsets = new int[GameScreen.resourceNames.length];
            GameScreen.resourceSizes = new short[GameScreen.resourceNames.length];
            for (int i = 0; i < GameScreen.resourceNames.length; ++i) {
                GameScreen.resourceNames[i] = GameScreen.resourceStream.readUTF();
                // Stored offsets count from the data start, so dataStart is added to make them
                // absolute within the file. Example: a data start of 120 and a stored offset of 0
                // give an absolute offset of 120.
                GameScreen.resourceOffsets[i] = GameScreen.resourceStream.readInt() + dataStart;
                GameScreen.resourceSizes[i] = GameScreen.resourceStream.readShort();
            }
            // This assumes the index ends exactly at dataStart. readResource measures its forward
            // skips from this value, so a header of any other length puts every read at the wrong
            // place.
            GameScreen.streamPos = dataStart;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns three quarters of n, rounded down, and never less than 1. Example: 10 gives 1920 >>
     * 8 = 7, and 1 gives 0, which is raised to 1. Negative n also gives 1.
     */
    public static int scaleValue(final int n) {
        int i = n * 192 >> 8;
        if (i <= 0) {
            i = 1;
        }
        return i;
    }
    
    /**
     * Draws the menu of states 3 and 7. Outside result screens it lists visibleItems entries from
     * scrollPos, with arrows when more entries lie above or below. On a result screen it draws
     * visibleRows lines of aboutLines from textScroll, or aboutImage in their place when one is
     * loaded.
     */
    private void drawMenuItems(final Graphics graphics) {
        this.drewButtons = false;
        graphics.setFont(GameScreen2.smallFont);
        // The in-game menu paints the session and then covers it with black; drewButtons then puts
        // the soft-key labels in the bottom corners.
        if (this.inGameMenu && this.menuHeight != 208) {
            this.drawGameArea(graphics);
            setDrawColor(graphics, 0);
            graphics.fillRect(0, 0, 176, 208);
            this.drewButtons = true;
        }
        else {
            if (this.screenState != 3 && this.screenState == 7) {}
            this.drawBackground(graphics);
        }
        int n = this.menuTop + (this.menuBorders[0].height << 1) + this.rowHeight;
        // The up arrow shows while entries or lines lie above the first one shown, and never
        // during a fade.
        if (!this.transitioning && ((!this.inResult && this.scrollPos > 0) || (this.inResult && this.textScroll > 0))) {
            n += (this.rowHeight >> 1) - (this.arrowImages[0].height >> 1);
            this.arrowImages[0].draw(graphics, 88 - (this.arrowImages[0].width >> 1), n);
        }
        // The down arrow shows while entries or lines remain below, placed one step past the last
        // row.
        if (!this.transitioning && ((!this.inResult && this.scrollPos < this.currentItems.length - this.visibleItems) || (this.inResult && this.textScroll < this.aboutLines.length - this.visibleRows))) {
            final int step = this.inResult ? GameScreen2.lineSpacing : (this.rowHeight + 3);
            final int halfLine = GameScreen2.smallLineHeight >> 1;
            final int rows = this.inResult ? (this.visibleRows + 1) : this.visibleItems;
            this.arrowImages[1].draw(graphics, 88 - (this.arrowImages[0].width >> 1), n + 3 + rows * step + halfLine);
        }
        if (!this.inResult) {
            int k = this.scrollPos;
            if (this.visibleItems == 2 && !this.inGameMenu) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(255, 215, 49);
                graphics.drawString("\u786e\u5b9a", 6, 201, Graphics.LEFT | Graphics.BOTTOM);
            }
            for (int n4 = 0; n4 < this.visibleItems; ++n4) {
                final int stringWidth = GameScreen2.smallFont.stringWidth(this.currentItems[k]);
                // Rows start at menuBottom; two-entry menus and the back menu start 50 pixels
                // lower.
                int n6 = this.menuBottom + n4 * this.rowHeight;
                if (this.screenState == 7) {
                    graphics.setColor(255, 200, 0);
                    graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 88, 100, 17);
                }
                this.drewText = false;
                // ticks counts rows drawn, not frames, so with six rows fadeTimer moves 5 pixels
                // about every three to four frames.
                ++this.ticks;
                if (this.ticks % 20 == 0) {
                    this.ticks = 0;
                    if (this.fadeTimer < 105) {
                        this.fadeTimer += 5;
                    }
                    else {
                        this.timeUp = true;
                    }
                }
                if (this.currentItems.length == 2 || this.currentItems[0] == "\u8fd4\u56de\u4e3b\u83dc\u5355") {
                    n6 += 50;
                }
                // != compares references, so only the literal "AAAAA" is skipped, not an equal
                // string built at runtime.
                if (this.currentItems[k] != "AAAAA") {
                    // Text is drawn 70 - fadeTimer below its row, so it rises from 70 pixels below
                    // to 35 above as fadeTimer climbs from 0 to 105.
                    this.drawClippedText(graphics, this.currentItems[k], 88, n6 + 70 - this.fadeTimer, this.rowHeight, this.fadeRed, this.fadeGreen, 17);
                }
                // Arrows appear only once the slide is over. Their offset of -50 + 15 = -35
                // matches the final text offset of 70 - 105 = -35.
                if (k == this.selectedIndex && !this.transitioning && this.currentItems.length > 1 && this.screenState != 7 && !this.menuOpen && this.timeUp) {
                    System.out.println(33333333);
                    this.selectionArrows[0].draw(graphics, 88 - (stringWidth >> 1) - 2 - this.selectionArrows[0].width, n6 + (GameScreen2.smallLineHeight >> 1) - (this.selectionArrows[0].height >> 1) + 1 - 50 + 15);
                    this.selectionArrows[1].draw(graphics, 88 + (stringWidth >> 1) + 2, n6 + (GameScreen2.smallLineHeight >> 1) - (this.selectionArrows[1].height >> 1) + 1 - 50 + 15);
                }
                ++k;
            }
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        setDrawColor(graphics, this.fadeLevel);
        graphics.setFont(GameScreen2.smallFont);
        int j = this.textScroll;
        int lineY = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        for (int n3 = 0; n3 < this.visibleRows; ++n3) {
            // When aboutImage is loaded it is drawn centred in place of all text lines.
            if (this.aboutImage != null) {
                graphics.drawImage(this.aboutImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            // Lines are 18 pixels apart, starting at y 18 and x 16.
            lineY += 18;
            graphics.drawString(this.aboutLines[j], 16, lineY, 20);
            ++j;
        }
    }
    
    public void clearIntro() {
        this.introImage = null;
    }
    
    /**
     * Writes only record 1, the two settings flags, in the layout saveRecords uses, and leaves
     * scores and slots untouched. Returns false on any failure.
     */
    public boolean saveSettings(final String s) {
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            final RecordStore open = RecordStore.openRecordStore(s, true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(os);
            out.writeBoolean(GameScreen2.soundEnabled);
            out.writeBoolean(GameScreen2.vibrationEnabled);
            final byte[] byteArray = os.toByteArray();
            out.close();
            os.close();
            if (open.getNumRecords() > 0) {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            final long n = System.currentTimeMillis() - currentTimeMillis;
            if (n < 0L) {
                Thread.sleep(0L - n);
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Returns the index of the first entry that score beats, or -1. lastScore is set only when
     * score qualifies, and a score equal to an entry does not beat it.
     */
    public int findScoreSlot(final int score) {
        for (int i = 0; i < this.highScores.length; ++i) {
            if (score > this.highScores[i]) {
                GameScreen.lastScore = score;
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Ends a loading screen: clears loading and pendingTitle so paint draws again, repaints at
     * once, and drops keys pressed while loading.
     */
    public void resumeGame() {
        GameScreen.justLoaded = true;
        this.pendingTitle = null;
        this.loading = false;
        this.repaintNow();
        clearKeys();
    }
    
    /**
     * State 2: the splash image centred on black, with a prompt that blinks on the value-4 bit of
     * frameCounter, four ticks on and four off.
     */
    private void drawSplash(final Graphics graphics) {
        setDrawColor(graphics, 0);
        graphics.fillRect(0, 0, 176, 208);
        this.splashImage.draw(graphics, 88 - (this.splashImage.width >> 1), 104 - (this.splashImage.height >> 1));
        graphics.setColor(16777215);
        if ((GameScreen.frameCounter & 0x4) != 0x0) {
            graphics.drawString("\u6309\u4efb\u610f\u952e", 88, 198, 33);
        }
    }
    
    /**
     * Runs when the canvas is hidden: stops sound and drops keys, and hidden stops run from
     * ticking until showNotify. requestPause is called here only when hasStarted is set and no
     * upload is running. Otherwise wasInterrupted lets gameTick decide later, pausing unless an
     * upload is running.
     */
    public void hideNotify() {
        this.painting = false;
        this.wasInterrupted = true;
        this.hidden = true;
        GameScreen2.stopAll();
        clearKeys();
        if (this.hasStarted && !this.uploading) {
            this.requestPause();
        }
    }
    
    /**
     * Returns null when the pack has no entry s.
     */
    private Sprite loadImage(final String s) {
        final byte[] resource = readResource(s);
        if (resource != null) {
            return new Sprite(resource);
        }
        return null;
    }
    
    /**
     * Draws states 5 and 6 over black. In state 5 it draws the scrolling list, with a blinking
     * arrow at the bottom on the side set by swapKeys, then the background. In state 6 it draws
     * the menu while menuLocked is set and a white flash while showResult is set. Exceptions are
     * swallowed and leave the frame partly drawn.
     */
    private void drawGameFrame(final Graphics graphics) {
        try {
            setDrawColor(graphics, 0);
            graphics.fillRect(0, 0, 176, 208);
            if (this.screenState == 5) {
                this.drawScrollList(graphics, this.listY, this.introImage.height);
                if ((GameScreen.frameCounter & 0x4) != 0x0) {
                    this.drawArrow(graphics, this.swapKeys ? 168 : 5, 194, 8, 1);
                }
            }
            this.drawBackground(graphics);
            if (this.screenState == 6) {
                if (this.menuLocked) {
                    this.drawMenuItems(graphics);
                }
                if (this.showResult) {
                    setDrawColor(graphics, 16777215);
                    graphics.fillRect(0, 0, 176, 208);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Goes from the splash to the main menu. It loads the intro image, prepares string 41 as the
     * scrolling list, sets up the main menu with the soft-key labels hidden, and clears the
     * loading state set by loadMenuAssets.
     */
    private void resetToMenu() {
        this.splashImage = null;
        this.loadMenuAssets();
        this.loadIntro();
        this.screenTimer = 0;
        this.listItems = wrapText(Main.getString(41), 159, GameScreen2.smallFont);
        this.hoverTick = 0;
        this.colorTick = 16777215;
        this.selectedRow = -1;
        this.listY = 208;
        this.dimStep = 1;
        this.setScrollItems(this.listItems);
        this.setupMenu(false);
        this.showButtons = false;
        this.screenState = 3;
        this.setPaused(true);
        clearKeys();
        this.resumeGame();
    }
    
    /**
     * Maps the key through keyToAction and records the action both as held and as a one-shot flag.
     * KEY_NUM0 is ignored.
     */
    public void keyPressed(final int n) {
        if (n == Canvas.KEY_NUM0) {
            return;
        }
        int keyToAction = this.keyToAction(n);
        // With swapKeys, actions 128 and 256 trade places. keyCooldownB is set for a resulting 128
        // and keyCooldownA for a resulting 256, 5 ticks each.
        if (keyToAction == 128) {
            if (this.swapKeys) {
                keyToAction = 256;
                this.keyCooldownA = 5;
            }
            else {
                this.keyCooldownB = 5;
            }
        }
        else if (keyToAction == 256) {
            if (this.swapKeys) {
                keyToAction = 128;
                this.keyCooldownB = 5;
            }
            else {
                this.keyCooldownA = 5;
            }
        }
        GameScreen.heldMovement |= keyToAction;
        GameScreen.keyFlags |= keyToAction;
    }
    
    /**
     * One logic step, run by the loop thread before each repaint. A paint in progress skips the
     * tick, an upload waits for uploadDone, the pause screen waits for any key, and an
     * interruption becomes a pause unless an upload is running. Only then does the state's update
     * run, followed by cooldowns, music and frameCounter.
     */
    public void gameTick() {
        if (this.painting) {
            return;
        }
        // While uploading, the dots advance every tick and the rest of the tick is skipped until
        // uploadDone; then pendingText becomes the result message.
        if (this.uploading) {
            needsRedraw = true;
            ++tickCount;
            if (tickCount % 1 == 0) {
                this.advanceFrame();
            }
            if (!GameScreen.uploadDone) {
                return;
            }
            this.setMessage(this.pendingText);
            this.restartGame();
        }
        // Any key ends the pause. That key is consumed, so it does not act on the screen behind.
        if (this.pausedFlag) {
            if (consumeAnyKey()) {
                this.resume();
                if (this.gameSession != null) {
                    GameScreen2.replaySound();
                }
                this.hidden = false;
                this.wasInterrupted = false;
            }
            return;
        }
        if (this.wasInterrupted) {
            if (!this.uploading) {
                GameScreen2.stopAll();
                this.hidden = false;
                if (!this.uploading) {
                    this.requestPause();
                }
                return;
            }
            this.wasInterrupted = false;
            this.hidden = false;
        }
        // States without a case do nothing here.
        switch (this.screenState) {
            case 0: {
                this.updateSplash();
                break;
            }
            case 2: {
                this.updateLoading();
                break;
            }
            case 3: {
                this.updateMenu();
                break;
            }
            case 4: {
                this.updateGameplay();
                break;
            }
            case 5:
            case 6: {
                this.updateScreens();
                break;
            }
            case 7: {
                this.updateScreens();
                break;
            }
        }
        if (this.keyCooldownB > 0) {
            --this.keyCooldownB;
        }
        if (this.keyCooldownA > 0) {
            --this.keyCooldownA;
        }
        this.drewText = false;
        // Starts a track when sound is on and either the wanted track has stopped or soundState
        // has changed. soundState 0 or 1 plays track 0 with the flag true and leaves soundState at
        // 0, so the track restarts whenever it ends. 2 plays track 1 with the flag false, then
        // sets soundState to -1, so it plays once. With sound off, anything playing is stopped.
        if (!this.wasInterrupted && GameScreen2.soundEnabled && ((this.soundState > -1 && !GameScreen2.isPlaying()) || this.soundState != this.lastSoundMode)) {
            boolean b = false;
            if (this.soundState >= 0 && this.soundState <= 1) {
                b = true;
            }
            this.drewText = true;
            if (this.soundState == 2) {
                this.soundState = 1;
            }
            else {
                this.soundState = 0;
            }
            GameScreen2.playSound(this.soundState, b);
            if (!b) {
                this.soundState = -1;
            }
            this.lastSoundMode = this.soundState;
        }
        else if (!GameScreen2.soundEnabled && GameScreen2.isPlaying()) {
            GameScreen2.stopAllPlayers();
        }
        ++GameScreen.frameCounter;
        // Checked again because hideNotify may have run during the tick.
        if (this.wasInterrupted) {
            if (this.uploading) {
                this.wasInterrupted = false;
                this.hidden = false;
            }
            else {
                GameScreen2.stopAll();
                this.hidden = false;
                if (!this.uploading) {
                    this.requestPause();
                }
            }
        }
    }
    
    public void keyReleased(final int n) {
        if (n == Canvas.KEY_NUM0) {
            return;
        }
        // Clears only the held bit, swapped for the soft keys as keyPressed set it. A one-shot flag
        // still pending in keyFlags survives, so a quick tap is still seen by the next tick.
        int keyToAction = this.keyToAction(n);
        if (this.swapKeys && (keyToAction == 128 || keyToAction == 256)) {
            // 384 is 128 | 256, so the XOR swaps those two values.
            keyToAction ^= 384;
        }
        GameScreen.heldMovement &= ~keyToAction;
    }
    
    /**
     * Each image of state 0 stays for 40 ticks, at least 1.6 seconds at the loop's 40 ms pace,
     * before advanceScreen moves on.
     */
    private void updateSplash() {
        if (++this.screenTimer >= 40) {
            this.setPaused(true);
            this.advanceScreen();
        }
    }
    
    /**
     * Loads the splash image and enters state 2, where any key leads on; without a splash image it
     * goes straight to the main menu. closeResourceStream(true) drops the pack index, so the next
     * openResourcePack reads it again.
     */
    private void initSplash() {
        openResourcePack("/res_0.bin");
        this.splashImage = this.loadImage("splash.png");
        if (this.splashImage == null) {
            this.releaseSprites();
            this.resetToMenu();
            return;
        }
        this.screenTimer = 0;
        this.soundState = 0;
        this.screenState = 2;
        closeResourceStream(true);
        this.setPaused(true);
        clearKeys();
        GameScreen.needsRedraw = true;
        GameScreen.justLoaded = true;
    }
    
    /**
     * In state 2 any key frees the brand images and moves on to the menu.
     */
    public void updateLoading() {
        if (consumeAnyKey()) {
            this.releaseSprites();
            this.resetToMenu();
        }
    }
    
    /**
     * Loads each group of menu sprites only if it is still missing; the arrow sheets are split
     * into left and right halves. The pack index stays loaded afterwards.
     */
    public void loadGameImages() {
        openResourcePack("/res_0.bin");
        Sprite sprite = null;
        if (this.arrowImages == null) {
            sprite = new Sprite("menuArrows.png");
            this.arrowImages = sprite.split(sprite.width >> 1, sprite.height);
        }
        if (this.logoImage == null) {
            this.logoImage = new Sprite("menuLogo.png");
        }
        if (this.selectionArrows == null) {
            sprite = new Sprite("menuSelectionArrows.png");
            this.selectionArrows = sprite.split(sprite.width >> 1, sprite.height);
        }
        if (this.selecta == null) {
            this.selecta = new Sprite("selecta.png");
            this.selectaRedImage = new Sprite("selectaRed.png");
            this.tooltipBase = new Sprite("tooltipBase.png");
            this.tooltipImages = new Sprite("tooltips.png").split(6, 6);
        }
        closeResourceStream(false);
    }
    
    /**
     * Menu logic for state 3: the hidden key sequence on some result screens, up and down
     * movement, confirm and back keys, and the fade that runs the chosen action at its midpoint
     * through handleMenuAction. consumeKey clears every pending bit when it matches, so in one
     * tick only the first matching check acts.
     */
    private void updateMenu() {
        if (!this.transitioning && this.menuOpen) {
            if (this.keyCooldownB <= 0) {
                this.keyCooldownB = 4;
            }
            if (this.keyCooldownA <= 0) {
                this.keyCooldownA = 4;
            }
        }
        if (this.currentItems == this.resultItems && (this.currentLabel.equals(Main.getString(5)) || (this.gameSession != null && this.currentLabel.equals(Main.getString(12))))) {
            // hidden key sequence toggles debug mode or the stat cheats
            final int cheatStep = this.cheatStep;
            // The sequence is the key bits 2048, 8, 16, 2048, 16, 1024. Its last step toggles
            // debugMode on the About screen, or cheatFlag on the first help page during a game.
            if (this.cheatStep == 0 && consumeKey(2048)) {
                ++this.cheatStep;
            }
            else if (this.cheatStep == 1 && consumeKey(8)) {
                ++this.cheatStep;
            }
            else if (this.cheatStep == 2 && consumeKey(16)) {
                ++this.cheatStep;
            }
            else if (this.cheatStep == 3 && consumeKey(2048)) {
                ++this.cheatStep;
            }
            else if (this.cheatStep == 4 && consumeKey(16)) {
                ++this.cheatStep;
            }
            else if (this.cheatStep == 5 && consumeKey(1024)) {
                this.cheatStep = 0;
                if (this.currentLabel.equals(Main.getString(5))) {
                    BattleScene.debugMode = !BattleScene.debugMode;
                }
                else {
                    this.cheatFlag = !this.cheatFlag;
                }
                this.keyCooldownA = 4;
            }
            // A pending key that did not advance the sequence restarts it; the comparison uses the
            // step value saved before this tick.
            if (GameScreen.keyFlags != 0 && cheatStep > 0 && this.cheatStep == cheatStep) {
                this.cheatStep = 0;
            }
            // With cheatFlag on, four keys each add a life or 200 gold to the hero or the
            // companion.
            if (this.cheatFlag && this.gameSession != null && this.currentLabel.equals(Main.getString(12))) {
                if (consumeKey(512)) {
                    ++this.gameSession.hero.lives;
                    this.keyCooldownA = 4;
                }
                if (consumeKey(2048)) {
                    this.gameSession.hero.gold += 200;
                    this.keyCooldownA = 4;
                }
                if (consumeKey(1024)) {
                    ++this.gameSession.companion.lives;
                    this.keyCooldownA = 4;
                }
                if (consumeKey(4096)) {
                    this.gameSession.companion.gold += 200;
                    this.keyCooldownA = 4;
                }
            }
        }
        if (this.inResult && this.showButtons) {
            this.showButtons = false;
        }
        // Key 2 moves up: it scrolls result text, scrolls a dialog, or moves the selection and
        // scrolls to keep it visible.
        if (!this.transitioning && consumeKey(2)) {
            if (this.inResult) {
                if (this.textScroll > 0) {
                    --this.textScroll;
                }
            }
            else if (this.menuOpen) {
                if (this.scrollPos > 0) {
                    --this.scrollPos;
                }
            }
            else if (this.selectedIndex > 0) {
                if (--this.selectedIndex < this.scrollPos) {
                    --this.scrollPos;
                }
            }
        }
        else if (!this.transitioning && consumeKey(4)) {
            if (this.inResult) {
                if (this.textScroll < this.aboutLines.length - this.visibleRows) {
                    ++this.textScroll;
                }
            }
            else if (this.menuOpen) {
                // Dialog text scrolls until its last three lines are showing.
                if (this.scrollPos < this.currentItems.length - 3) {
                    ++this.scrollPos;
                }
            }
            else if (this.selectedIndex < this.currentItems.length - 1 && ++this.selectedIndex - this.scrollPos >= this.visibleItems) {
                ++this.scrollPos;
            }
        }
        else if (!this.inResult && (consumeKey(64) || consumeKey(128) || (consumeKey(128) && this.hasDialog) || (this.showButtons && consumeKey(128)))) {
            System.out.println(new StringBuffer().append("C = ").append(this.selectedIndex).toString());
            System.out.println("ccccccccccccccccccccccccccc");
            if (this.selectedIndex == 4) {
                this.hasDialog = true;
            }
            if (!this.transitioning) {
                System.out.println("vvvvvvvvvvvvvvvvvvvvvvvvvv");
                this.transitioning = true;
                this.fadeStepR = 1182471;
                this.fadeInStep = 1245188;
            }
            else if (this.transitionStage < 2) {
                this.fadeGreen = (this.fadeRed = 0);
                this.fadeInStep = (this.fadeStepR = 1118481);
                this.transitionStage = 1;
            }
        }
        else if (this.hasSubmenu && consumeKey(256)) {
            System.out.println("ddddddddddddddddddddd");
            this.aboutImage = null;
            if (!this.transitioning) {
                // Back starts a fade only below the root menu or in the in-game menu, and never
                // while a back fade is already pending.
                if (!this.menuPending && (this.menuDepth > 0 || this.inGameMenu)) {
                    this.menuPending = true;
                    this.transitioning = true;
                    this.fadeStepR = 1182471;
                    this.fadeInStep = 1245188;
                }
            }
            else if (this.transitionStage < 2) {
                this.fadeGreen = (this.fadeRed = 0);
                this.fadeInStep = (this.fadeStepR = 1118481);
                this.transitionStage = 1;
            }
            clearKeys();
        }
        // The fade runs as in updateTransition. At the end of stage 1 the selected entry's text
        // goes to handleMenuAction, or null when back was pressed. On result screens fadeLevel
        // fades instead and the action is always null.
        if (this.transitioning) {
            if (this.transitionStage == 0) {
                if (this.inResult) {
                    this.fadeLevel += 1118481;
                    if (this.fadeLevel >= 16777215) {
                        this.fadeLevel = 16777215;
                    }
                    if (this.fadeLevel == 16777215) {
                        ++this.transitionStage;
                        this.fadeLevel = 16777215;
                    }
                }
                else {
                    this.fadeRed = this.fadeRed + this.fadeStepR;
                    if (this.fadeRed >= 16777215) {
                        this.fadeRed = 16777215;
                    }
                    this.fadeGreen = this.fadeGreen + this.fadeInStep;
                    if (this.fadeGreen >= 16777215) {
                        this.fadeGreen = 16777215;
                    }
                    if (this.fadeRed == 16777215 && this.fadeGreen == 16777215) {
                        ++this.transitionStage;
                        this.fadeGreen = 16777215;
                        this.fadeRed = 16777215;
                        this.fadeStepR = 1118481;
                        this.fadeInStep = 1118481;
                    }
                }
            }
            else if (this.transitionStage == 1) {
                if (this.inResult) {
                    this.fadeLevel -= 1118481;
                    if (this.fadeLevel <= 0) {
                        this.fadeLevel = 0;
                    }
                    if (this.fadeLevel == 0) {
                        this.handleMenuAction(null);
                        this.fadeInStep = 1118481;
                        this.fadeStepR = 1118481;
                        ++this.transitionStage;
                        this.inResult = false;
                    }
                }
                else {
                    this.fadeRed = this.fadeRed - this.fadeStepR;
                    if (this.fadeRed <= 0) {
                        this.fadeRed = 0;
                    }
                    this.fadeGreen = this.fadeGreen - this.fadeInStep;
                    if (this.fadeGreen <= 0) {
                        this.fadeGreen = 0;
                    }
                    if (this.fadeRed == 0 && this.fadeGreen == 0) {
                        if (!this.menuPending) {
                            this.handleMenuAction(this.currentItems[this.selectedIndex]);
                        }
                        else {
                            this.handleMenuAction(null);
                        }
                        ++this.transitionStage;
                    }
                }
            }
            else if (this.transitionStage == 2) {
                if (this.inResult) {
                    this.fadeLevel += 1118481;
                    if (this.fadeLevel >= 16777215) {
                        this.fadeLevel = 16777215;
                    }
                    if (this.fadeLevel == 16777215) {
                        this.transitionStage = 0;
                        this.transitioning = false;
                        clearKeys();
                    }
                }
                else {
                    this.fadeRed = this.fadeRed + this.fadeStepR;
                    if (this.fadeRed >= 4755632) {
                        this.fadeRed = 4755632;
                    }
                    this.fadeGreen = this.fadeGreen + this.fadeInStep;
                    if (this.fadeGreen >= 9501912) {
                        this.fadeGreen = 9501912;
                    }
                    if (this.fadeRed == 4755632 && this.fadeGreen == 9501912) {
                        this.transitionStage = 0;
                        this.transitioning = false;
                        clearKeys();
                    }
                }
            }
        }
    }
    
    /**
     * Draws the current screen unless a paint is already in progress. Special states come first:
     * the pause text; a fixed picture in state -3 for ten paints; nothing while loading, which
     * leaves the previous frame; or the loading dots while uploading. Then the state's drawing
     * runs, followed by the soft-key labels, whose sides swap with swapKeys.
     */
    public void paint(final Graphics graphics) {
        if (this.painting) {
            return;
        }
        this.painting = true;
        graphics.setClip(0, 0, 176, 208);
        if (this.pausedFlag) {
            drawSplashText(graphics);
            this.painting = false;
            return;
        }
        if (this.screenState == -3) {
            // After ten paints the picture is released and state 0 begins.
            if (this.splashFrames < 10) {
                ++this.splashFrames;
                if (this.splashPicture == null) {
                    try {
                        this.splashPicture = Image.createImage("/4.png");
                    }
                    catch (IOException ex) {}
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(this.splashPicture, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            }
            else {
                this.screenState = 0;
                this.splashFrames = 0;
                this.splashPicture = null;
            }
        }
        else if (this.loading || this.uploading) {
            if (!this.loading) {
                this.drawLoadingScreen(graphics);
            }
            this.painting = false;
            return;
        }
        switch (this.screenState) {
            case 0: {
                this.drawMenu(graphics);
                break;
            }
            case 2: {
                this.drawSplash(graphics);
                break;
            }
            case 3:
            case 7: {
                this.drawMenuItems(graphics);
                break;
            }
            case 4: {
                this.drawGameArea(graphics);
                break;
            }
            case 5:
            case 6: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);

                graphics.setColor(255, 200, 0);

                graphics.drawString("\u6e38\u620f\u521d\u59cb\u5316", 88, 104, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u786e\u5b9a", 2, 206, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString("\u53d6\u6d88", 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            }
        }
        if (this.screenState == 4 && this.gameSession.state == 8 && this.gameSession != null) {
            graphics.setColor(255, 200, 0);

            graphics.drawString("\u786e\u5b9a", 2, 206, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("\u8fd4\u56de", 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // The confirm label follows showButtons, or hasSubmenu with swapKeys, and shows only
        // without a session, in the in-game menu, or in session states 7, 8, 11 and 12.
        if (((!this.swapKeys && this.showButtons) || (this.swapKeys && this.hasSubmenu)) && (this.gameSession == null || this.inGameMenu || this.gameSession.state == 8 || this.gameSession.state == 7 || this.gameSession.state == 12 || this.gameSession.state == 11)) {
            final int n = (this.inGameMenu && this.menuHeight != 208) ? (208 / 2 + (this.menuHeight >> 1) - this.tooltipBase.height - 1) : this.bottomY;
            if (this.drewButtons) {
                graphics.setColor(255, 200, 0);
                graphics.drawString("\u786e\u5b9a", 2, 206, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (this.screenState != 4 && this.menuTop != 82 ) {
                graphics.setColor(255, 200, 0);
                graphics.drawString("\u786e\u5b9a", this.leftX, n - 4, 20);
            }
        }
        // The back label follows hasSubmenu, or showButtons with swapKeys. hasDialog adds a
        // confirm label on the left at the same height.
        if (((!this.swapKeys && this.hasSubmenu) || (this.swapKeys && this.showButtons)) && (this.gameSession == null || this.inGameMenu || this.gameSession.state == 8 || this.gameSession.state == 7 || this.gameSession.state == 12 || this.gameSession.state == 11)) {
            final int n2 = (this.inGameMenu && this.menuHeight != 208) ? (208 / 2 + (this.menuHeight >> 1) - this.tooltipBase.height - 1) : this.bottomY;
            graphics.setColor(255, 200, 0);
            if (this.drewButtons) {
                graphics.drawString("\u8fd4\u56de", 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
            }
            else {
                graphics.drawString("\u8fd4\u56de", this.backX + 4, n2 - 4, 20);
            }
            System.out.println(this.hasDialog);
            if (this.hasDialog) {
                graphics.setColor(255, 200, 0);

                graphics.drawString("\u786e\u5b9a", 2, n2 - 4, 20);
            }
        }
        this.painting = false;
    }
    
    /**
     * Score upload is on only when its property is a trimmed "1". The three upload properties are
     * read only then, and stay null when absent.
     */
    private void readAppProperties() {
        final String appProperty = GameScreen.midlet.getAppProperty("ms-highscoreUpload");
        if (appProperty != null) {
            this.uploadEnabled = appProperty.trim().equals("1");
        }
        if (this.uploadEnabled) {
            final String appProperty2 = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (appProperty2 != null) {
                this.uploadUrl = appProperty2.trim();
            }
            final String appProperty3 = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (appProperty3 != null) {
                this.gameCode = appProperty3.trim();
            }
            final String appProperty4 = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (appProperty4 != null) {
                this.portalCode = appProperty4.trim();
            }
        }
    }
    
    /**
     * Sets uploading, so paint shows the loading dots and gameTick waits for uploadDone before
     * restartGame clears it.
     */
    public void showUploadScreen() {
        this.pendingTitle = Main.getString(35);
        this.uploading = true;
        this.repaintNow();
        this.animFrame = 0;
    }
    
    /**
     * Game loop. A call while the loop is already running returns at once, so a second thread on
     * this object runs no frames. Each frame runs gameTick and a blocking repaint unless hidden is
     * set, then sleeps out the rest of 40 ms: a 15 ms frame sleeps 25 ms, and one over 40 ms does
     * not sleep. An exception drops only its own frame. When exitGame ends the loop, sound stops
     * and the MIDlet is destroyed.
     */
    public void run() {
        if (this.loopRunning) {
            this.stopThread();
            return;
        }
        if (!this.hasStarted) {
            this.initGame();
        }
        this.loopRunning = true;
        while (this.loopRunning) {
            final long currentTimeMillis = System.currentTimeMillis();
            try {
                if (!this.hidden) {
                    this.gameTick();
                    this.repaintNow();
                }
                final long n = System.currentTimeMillis() - currentTimeMillis;
                if (n < 40L) {
                    Thread.sleep(40L - n);
                }
            }
            catch (Exception ex) {}
            // justLoaded lasts one frame, after which needsRedraw is cleared as well.
            if (GameScreen.justLoaded) {
                needsRedraw = false;
                GameScreen.justLoaded = false;
            }
        }
        GameScreen2.stopAllPlayers();
        GameScreen2.prevSound = -1;
        GameScreen.midlet.notifyDestroyed();
    }
    
    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is on screen before
     * this returns.
     */
    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Records lastScore at once, without the fade in updateTransition. It inserts the score into
     * the table, saves records 1 and 2, rebuilds the main menu, and pushes the score table as a
     * result screen above it. No upload prompt is offered here.
     */
    public void submitHighScore() {
        for (int i = 0; i < this.highScoreNames.length; ++i) {
            if (GameScreen.lastScore > this.highScores[i]) {
                for (int j = this.highScoreNames.length - 2; j >= i; --j) {
                    this.highScoreNames[j + 1] = this.highScoreNames[j];
                    this.highScores[j + 1] = this.highScores[j];
                }
                this.highScores[i] = GameScreen.lastScore;
                this.highScoreNames[i] = (GameScreen.playerTag = GameScreen.playerName);
                break;
            }
        }
        this.saveRecords("MS_CHAOSENGINE", false);
        this.setupMenu(false);
        this.setMenu(this.mainItems, -2);
        final StringBuffer sb = new StringBuffer();
        System.out.println("rrrrrrrrrrrrr");
        for (int k = 0; k < 10; ++k) {
            if (k < 9) {
                sb.append(new StringBuffer().append("\u7b2c 0").append(k + 1).append(" \u540d").toString());
            }
            else {
                sb.append(new StringBuffer().append("\u7b2c ").append(k + 1).append(" \u540d").toString());
            }
            sb.append(": \u3000\u3000");
            if (this.highScores[k] < 10) {
                sb.append(new StringBuffer().append("000").append(this.highScores[k]).toString());
            }
            else if (this.highScores[k] < 100) {
                sb.append(new StringBuffer().append("00").append(this.highScores[k]).toString());
            }
            else if (this.highScores[k] < 1000) {
                sb.append(new StringBuffer().append("0").append(this.highScores[k]).toString());
            }
            else {
                sb.append(this.highScores[k]);
            }
            sb.append("\n");
        }
        this.setMessage(sb.toString());
        this.setMenu(this.resultItems, -1);
        this.currentLabel = Main.getString(24);
        this.inResult = true;
    }
    
    /**
     * Lets run tick again and clears painting so the next paint is not skipped.
     */
    public void showNotify() {
        this.painting = false;
        this.hidden = false;
    }
    
    /**
     * Start-up on the game thread. rowHeight must be set before loadMenuAssets, which uses it for
     * menuY. If no records can be read, the table gets ten zero scores named "AAA" and a whole new
     * store is written, slot record included. Brand images then put the screen in state 0, and
     * resumeGame clears loading.
     */
    public void initGame() {
        this.rowHeight = GameScreen2.smallLineHeight + 6;
        this.loadMenuAssets();
        this.loadPlayers();
        this.readAppProperties();
        if (!this.loadRecords("MS_CHAOSENGINE")) {
            for (int i = 0; i < 10; ++i) {
                this.highScores[i] = 0;
                this.highScoreNames[i] = "AAA";
            }
            this.saveRecords("MS_CHAOSENGINE", true);
        }
        this.loadBrandImages();
        this.resumeGame();
    }
    
    /**
     * Counts brand0.png, brand1.png and so on up to the first missing name, so a gap ends the
     * list, then builds a Sprite for each. With none, the sequence starts at the glue image. Sets
     * state 0, where advanceScreen steps through the images.
     */
    private void loadBrandImages() {
        openResourcePack("/res_0.bin");
        int i = 0;
        boolean b = true;
        try {
            while (b) {
                if (readResource(new StringBuffer().append("brand").append(i).append(".png").toString()) != null) {
                    ++i;
                }
                else {
                    b = false;
                }
            }
            if (i > 0) {
                this.brandImages = new Sprite[i];
                for (int j = 0; j < i; ++j) {
                    this.brandImages[j] = new Sprite(new StringBuffer().append("brand").append(j).append(".png").toString());
                }
                this.brandIndex = 0;
                this.brandCount = i;
                this.currentImage = this.brandImages[this.brandIndex];
            }
            else {
                this.brandIndex = -1;
            }
        }
        catch (Exception ex) {}
        this.menuBg = new Sprite("bitmap.png");
        this.glueImage = new Sprite("glu.png");
        if (this.brandIndex == -1) {
            this.currentImage = this.glueImage;
        }
        this.screenTimer = 0;
        this.screenState = 0;
        closeResourceStream(false);
    }
    
    /**
     * Falls back to menuLogo.png when the pack has no introImg.png.
     */
    public void loadIntro() {
        openResourcePack("/res_0.bin");
        if (this.introImage == null) {
            this.introImage = this.loadImage("introImg.png");
        }
        if (this.introImage == null) {
            this.introImage = new Sprite("menuLogo.png");
        }
        closeResourceStream(false);
    }
    
    /**
     * The session gets the held action bits, not the one-shot flags.
     */
    private void updateGameplay() {
        this.gameSession.update(GameScreen.heldMovement);
    }
    
    /**
     * The pause screen stays until gameTick sees a key.
     */
    public void requestPause() {
        this.pausedFlag = true;
        this.repaintNow();
    }
    
    /**
     * Drops both one-shot and held bits, so a key held across this call must be pressed again to
     * count.
     */
    public static void clearKeys() {
        GameScreen.keyFlags = 0;
        GameScreen.heldMovement = 0;
    }
    
    /**
     * Like consumeKey for any bit: returns true if anything is pending and clears all of it.
     */
    public static boolean consumeAnyKey() {
        if (GameScreen.keyFlags != 0) {
            GameScreen.keyFlags = 0;
            return true;
        }
        return false;
    }
}
