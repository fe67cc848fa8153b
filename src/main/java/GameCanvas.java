/*
 * Runs a casino game's shell on one full-screen canvas. run() loops about every 62 ms, calling
 * updateFrame and repainting when it reports a change, while keyPressed and keyReleased set
 * held-key flags that the update routines consume and clear. screenState picks the phase (1 logo
 * fade, 2 title and its menus, 3 an active GameScreen, 4 level thumbnails) and subState the step
 * within it; an open popup or menu overlays any phase and takes input first. Credits, unlocked
 * level, music mode and language live in a single 12-byte record of the CXData record store, and
 * localized strings load from <language>.dat into texts, which drawing and menu code index by
 * number.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas covers the whole display, so soft keys arrive as ordinary key codes (-6 and -7) in
 * keyPressed; run() holds the frame loop.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    //  ---------- MUSIC PLAYER ----------
    public String[]            texts        = null;
    /**
     * Path of the looping track now playing; it is null when nothing plays or when a one-shot
     * track was asked for, so playMusic can skip restarting only a matching loop.
     */
    public String              currentMusic = null;
    private Player             player       = null;
    /**
     * Value 1 means music on; playTitleMusic and playIngameMusic treat any other value as off. It
     * is stored as byte 1 of the save record.
     */
    public byte                musicMode;

    /**
     * Reads a resource laid out as a big-endian short count n followed by n DataInput UTF strings,
     * so entry i in the file becomes texts[i] in code. texts is nulled first, so a failed load
     * leaves no stale table, and any read error goes to showError.
     */
    public final void loadStrings(String filePath) {
        texts = null;

        DataInputStream is = null;

        try {
            is = new DataInputStream (getClass().getResourceAsStream(filePath));

            // read number of strings
            short n = is.readShort();

            // A negative count makes this allocation throw, which lands in the catch like any
            // other read failure.
            texts = new String[n];

            // read strings
            for (int i = 0; i < n; i++) {
                texts[i] = is.readUTF();
            }
        } catch (Exception e) {
            showError();
        } finally {
            // The finally block closes the stream whether the read succeeded or failed.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * A looping request returns early when the same path already plays as the loop, so showing the
     * title again does not restart its track; a one-shot request clears currentMusic first, so it
     * never matches. A MIDI player is built from the resource, set to loop forever (-1) or play
     * once, given a volume when the device offers one, then prefetched and started. Any failure is
     * swallowed and leaves music silent.
     */
    public final void playMusic(String path, int volType, boolean asLoop) {
        if (asLoop) {
            if (currentMusic != null && currentMusic.compareTo(path) == 0) {
                return;
            }
        } else {
            currentMusic = null;
        }

        // stopMusic also nulls currentMusic, so it is set again below only after start() succeeds.
        stopMusic();

        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.setLoopCount(asLoop ? -1 : 1);
            // The player must be realized before getControl can return its controls, which is why
            // realize comes ahead of the volume lookup.
            player.realize();

            try {
                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");

                if (vc != null) {
                    // Level is on the 0-100 scale; the callers here pass volType 1, giving level
                    // 25.
                    vc.setLevel(25 * volType);
                }
            } catch (Exception e) {}

            player.prefetch();
            player.start();

            currentMusic = path;

            try {
                // The calling thread, which can be the frame loop, is held for 250 ms before
                // returning.
                Thread.sleep(250L);
            } catch (Exception e) {}
        } catch (Exception e) {}
    }

    /**
     * Stops, deallocates and closes the player, ignoring failures, and always drops the reference
     * so the next playMusic builds a new one. currentMusic is cleared even when no player exists.
     */
    public final void stopMusic() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();

                try {
                    Thread.sleep(250L);
                } catch (Throwable t) {}
            } catch (Throwable t) {}

            player = null;
        }

        currentMusic = null;
    }

    public CasinoXXX midlet;
    public int       screenWidth;
    public int       screenHeight;
    /**
     * 0 until loadLogo runs; after that 1 is the logo fade, 2 the title and menus, 3 a game screen
     * and 4 the thumbnail selector.
     */
    public int       screenState = 0;
    /**
     * Within a phase: 1 while images load, 2 interactive, 3 the logo fade or press-any-key title,
     * 5 the level preview, 0 right after leaving a screen.
     */
    public int       subState = 1;
    private String   language = "EN";
    public Random    random;
    public long      displayedCredits;
    /**
     * Player balance, stored as bytes 2-9 of the save record; the cheat path adds to it directly
     * in keyPressed.
     */
    public long      credits;
    public long      displayedWin;
    public long      winnings;
    public long      totalBet;
    private boolean  firstRun;
    /**
     * Set on every non-zero key press, together with idleTicks going back to 0.
     */
    public boolean   keyActivity;
    public int       idleTicks = 0;
    /**
     * The held flags are set by keyPressed and cleared either by keyReleased or by the update
     * routine that consumes the press, so one press acts once even while the key stays down.
     */
    public boolean   softLeftHeld;
    public boolean   softRightHeld;
    public boolean   upHeld;
    public boolean   downHeld;
    public boolean   leftHeld;
    public boolean   rightHeld;
    public boolean   fireHeld;
    public boolean   hashPressed;
    public boolean   anyKeyHeld;
    // cheat code
    private int[]    cheatCode = {'1', '3', '7', '9'};
    private int      cheatIndex = 0;
    private boolean  cheatActive = false;
    /**
     * Credit totals needed per level. levelFor counts how many are reached, updateLevel unlocks
     * that count minus one, and the locked-thumbnail popup quotes the entry for the chosen thumb.
     */
    private static final long[] levelThresholds = {200L, 1000L, 5000L, 10000L, 20000L};
    // graphics
    public BitmapFont font;
    public Image      background;
    public Image      guiImage;
    public Image      cursorImage;
    public Image      chipsImage;
    public Image      tooltipImage;
    public Image      digitsImage;
    public Image      dialogImage;
    public Image      dialogBackImage;
    // popup
    public boolean    popupOpen = false;
    /**
     * When true, showPopup and updatePopup keep the amount entry and its bounds even.
     */
    public boolean    evenStep = false;
    /**
     * 0 is a notice that only confirms, 1 a confirm-or-cancel question, 2 a numeric amount entry.
     */
    public int        popupType;
    /**
     * Passed back unchanged to onSoftKey or the active screen's handleAction when the popup
     * closes.
     */
    public int        popupId;
    public int        popupX;
    public int        popupY;
    public int        popupWidth;
    public int        popupHeight;
    public int        padX;
    public int        padY;
    /**
     * First wrapped line shown; maxScroll is the largest value it may take, as computed by
     * font.wrap in showPopup.
     */
    public int        scrollPos;
    public int        maxScroll;
    public int        textX;
    public int        textY;
    /**
     * Digit of the amount being edited, 0 being the units; stepSize stays equal to 10 to the power
     * of digitIndex.
     */
    public int        digitIndex;
    public long       amount;
    public long       minAmount;
    public long       maxAmount;
    private long      stepSize;
    // menu
    public boolean    menuOpen = false;
    public boolean    menuHasMore;
    /**
     * 0 main menu, 1 options, 3 language choice; onSelect dispatches on it.
     */
    private int       menuType;
    private int       menuScroll;
    private int       menuVisible;
    private int       menuSelected;
    /**
     * Item ids; when menuLabels is null each id is also the texts index drawn for that row,
     * otherwise menuLabels[i] is drawn.
     */
    private int[]     menuItems;
    private String[]  menuLabels;
    // render flags
    private boolean   visible = false;
    /**
     * Ends the run() loop, which then stops music and notifies the MIDlet.
     */
    public boolean    stopped = false;
    public boolean    ready = false;
    // fade
    private int       fadeState = 0; // logo: 0 = fade in, 1 = hold, otherwise fade out; title: blink toggle
    /**
     * Grey level 0-255 used as the red, green and blue fill behind the logo.
     */
    private int       fadeLevel = 0;
    private int       fadeTimer;
    // screens
    private GameScreen activeScreen = null;
    // thumbnail selector
    private Image     thumbsImage;
    public Image      previewImage;
    /**
     * Main menu row to restore when a game screen or the thumbnail selector returns to the title.
     */
    private int       savedSelection;
    private int       thumbIndex;
    /**
     * Thumb whose preview image is loaded, so selecting it again reuses the image instead of
     * loading it anew.
     */
    private int       lastThumbIndex;
    private int       thumbsX;
    private int       thumbsY;
    private int       thumbsWidth;
    private int       thumbsHeight;
    /**
     * Highest unlocked level index; -1 means none, and thumb i is playable when i <=
     * unlockedLevel. It is stored as byte 0 of the save record.
     */
    public int        unlockedLevel = -1;
    // menu structures
    private int[]     mainMenuItems;
    private int[]     optionsMenuItems;
    /**
     * Each entry is the offset of a language code inside the language spec string, just past its
     * '=', not a position in the list; onSelect reads the code from that offset up to the next
     * ';'.
     */
    private int[]     languageIndexes;
    private String[]  languageNames;

    // ---------- MISC ----------
    private final void parseLanguages() {
        // The spec holds Name=CODE pairs, each ended by ';'. The first loop counts the semicolons
        // to size both arrays, and the second records each name and the offset of its code. For
        // "English=EN;" the loop finds p1=0 and p2=7, giving the name "English" and offset 8, and
        // the next pair starts at 11.
        String src = "English=EN;Deutsch=DE;Fran\u00e7ais=FR;Italiano=IT;Espa\u00f1ol=SP;Portugu\u00eas=PG;";

        // count items
        int n = 0;

        // indexOf returns -1 after the last ';', which ends the count, so a pair without a
        // trailing ';' would not be counted.
        for (int from = 0; ; n++) {
            from = src.indexOf(';', from);

            if (from == -1)
                break;

            from++;
        }

        // allocate arrays
        languageIndexes = new int [n];
        languageNames   = new String[n];

        // split
        int p1 = 0;

        for (int i = 0; i < n; i++) {
            int p2 = src.indexOf('=', p1);
            languageNames[i] = src.substring(p1, p2);
            languageIndexes[i] = p2 + 1;

            p1 = src.indexOf(';', p2) + 1;
        }
    }

    private final int findLanguageIndex() {
        // Walks the same spec in step with languageNames and compares each code with language,
        // returning the matching position or 0 when none matches. showMenu takes a non-negative
        // selection as a row position, so the result highlights the current language.
        // parseLanguages must have run first, since the loop bound is languageNames.length.
        String src = "English=EN;Deutsch=DE;Fran\u00e7ais=FR;Italiano=IT;Espa\u00f1ol=SP;Portugu\u00eas=PG;";

        int from = 0;

        for (int i = 0; i < languageNames.length; i++) {
            from = src.indexOf('=', from) + 1;

            int to = src.indexOf(';', from);

            if (language.compareTo(src.substring(from, to)) == 0)
                return i;

            from = to + 1;
        }

        return 0;
    }

    /**
     * Rewrites the first 22 or 23 entry to 22 when music is on and to 23 otherwise, so the options
     * row shows the text index that matches musicMode. The array is changed in place, and later
     * entries are left alone.
     */
    public final void toggleSoundItem(int[]itemsList) {
        for (int i = 0; i < itemsList.length; i++) {
            if (itemsList[i] == 22 || itemsList[i] == 23) {
                itemsList[i] = (musicMode == 1) ? 22 : 23;
                break;
            }
        }
    }

    // ---------- SAVE GAME ----------
    private final boolean ensureSaveRecord() {
        // Makes sure CXData holds exactly one record. If opening fails, count stays -1; any count
        // other than 1 triggers a rebuild, in which a store holding records is deleted and
        // reopened empty. A default record is then appended with no level unlocked (-1), music on,
        // 100 credits and the current language. The return value is true only when the default was
        // written, and the constructor treats that as a first run.
        boolean isNew = false;

        try {
            RecordStore rs = null;
            int count = -1;

            try {
                rs = RecordStore.openRecordStore("CXData", true);

                // get num records
                count = rs.getNumRecords();
            } catch (Exception e) {}

            // Count -1 (open failed) or more than 1 deletes the store; count 0 goes straight to
            // appending.
            if (count != 1) {
                isNew = true;

                // delete if any
                if (count != 0) {
                    // rs is null when the open itself failed, so only an opened store is closed
                    // before the delete.
                    if (rs != null)
                        rs.closeRecordStore();

                    RecordStore.deleteRecordStore("CXData");
                    rs = RecordStore.openRecordStore("CXData", true);
                }

                // create first default record
                byte[] newRecord = new byte[1 + 1 + 8 + 2];

                // fill data
                newRecord[0] = (byte)-1;
                // Record layout: byte 0 unlocked level, byte 1 music mode, bytes 2-9 credits
                // big-endian, bytes 10-11 the two-letter language code.
                newRecord[1] = (byte)1;
                writeLong(newRecord, 2, 100L);
                // The language must be two characters to fit; a longer one runs past the array,
                // and the exception lands in the catch.
                writeString(newRecord, 10, language);

                // add record
                rs.addRecord(newRecord, 0, newRecord.length);
            }

            // close store
            rs.closeRecordStore();
        } catch (Exception e) {
            showError();
        }

        return isNew;
    }

    /**
     * Stores each char as its low 8 bits starting at pos, with no bounds check, and returns the
     * number of chars written.
     */
    private final int writeString(byte[] data, int pos, String value) {
        // write
        int len = value.length();

        for (int i = 0; i < len; i++) {
            data[pos++] = (byte)value.charAt(i);
        }

        return len;
    }

    /**
     * Turns each byte back into a char, so codes in the 0-127 range such as the language codes
     * round-trip unchanged.
     */
    private final String readString(byte[] data, int pos, int len) {
        // read
        char[] value = new char [len];

        for (int i = 0; i < len; i++) {
            value[i] = (char)data[pos++];
        }

        // convert to string
        return new String(value);
    }

    /**
     * Big-endian: the shift runs 56, 48 … 0, so the most significant byte lands at pos; 100
     * becomes seven zero bytes followed by 0x64. Returns the 8 bytes used.
     */
    private int writeLong(byte[]data, int pos, long v) {
        for (int i = 0, sh = 64 - 8; i < 8; i++, sh -= 8) {
            data[pos + i] = (byte)(0xFF & (v >>> sh));
        }

        return 8;
    }

    private long readLong(byte[] data, int pos) {
        long v = 0L;

        for (int i = 0, sh = 64 - 8, mask = 0xFF; i < 8; i++, sh -= 8) {
            // The mask turns each signed byte into 0-255 before the shift, so a byte like 0xFF
            // cannot sign-extend into the higher bytes; the cast to long comes before the shift,
            // so shifts of 32 and more work.
            v |= (long)(mask & data[pos + i]) << sh;
        }

        return v;
    }

    private final void loadSave() {
        // Unpacks record 1 using the layout written by saveGame. The byte at 0 sign-extends, so a
        // stored 0xFF reads back as -1, meaning no level unlocked.
        byte[] data = readRecord(1);

        // unlocked level
        unlockedLevel = data[0];

        // sound
        musicMode = data[1];

        // credit
        credits = readLong(data, 2);

        // language
        language = readString(data, 10, 2);
    }

    /**
     * Inverse of loadSave: packs level, music mode, credits and language into 12 bytes and
     * overwrites record 1.
     */
    public final void saveGame() {
        byte[] save = new byte[1 + 1 + 8 + 2];

        // fill data
        save[0] = (byte)unlockedLevel;

        // save sound
        save[1] = musicMode;

        // save credit
        writeLong(save, 2, credits);

        // save language
        writeString(save, 10, language);

        // write record
        writeRecord(1, save);
    }

    private final byte[] readRecord(int number) {
        // On any failure the store is closed if it was opened, then deleted as a whole, so the
        // next start rebuilds defaults in ensureSaveRecord; showError follows and null is
        // returned.
        byte[] data = null;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("CXData", false);

            // get record
            data = rs.getRecord(number);

            // close store
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.closeRecordStore();

                RecordStore.deleteRecordStore("CXData");
            } catch (Exception er) {}

            showError();
        }

        return data;
    }

    private final void writeRecord(int number, byte[] data) {
        // Opens without creating, so a missing store fails here; like readRecord, a failure
        // deletes the whole store before showError.
        try {
            RecordStore rs = RecordStore.openRecordStore("CXData", false);

            // set record
            rs.setRecord(number, data, 0, data.length);

            // close store
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore("CXData");
            } catch (Exception er) {}

            showError();
        }
    }

    // ---------- CONSTRUCTOR ----------
    public GameCanvas(CasinoXXX parentMIDlet) {
        // Order matters: the save record must exist before loadSave reads it, and loadSave sets
        // language before the string table named after it loads. parseLanguages fills the language
        // menu data, and loadLogo enters the logo phase. The frame loop is not started here.
        this.midlet = parentMIDlet;

        // ensure save record
        firstRun = ensureSaveRecord();

        // load save
        loadSave();

        // load language
        loadStrings(language + ".dat");

        // init stuff
        random = new Random(System.currentTimeMillis());

        screenWidth  = getWidth();
        screenHeight = getHeight();
        // Spacing, accent-row and format values pass straight through to BitmapFont.
        font = createFont("/fstd", 0, 1, 4, -2, 0, 0x1F);

        // Texts indexes of the main menu rows; onSelect menu 0 switches on these same values.
        mainMenuItems = new int[] {12, 13, 14, 18, 19, 17, 21, 15};
        // The first entry switches between 22 and 23 through toggleSoundItem.
        optionsMenuItems = new int[] {22, 20};

        // parse languages
        parseLanguages();

        // load logo
        loadLogo();
    }

    private final void showError() {
        // Shows a modal alert with texts[0], then polls every 50 ms until the fire key flag is set
        // and destroys the app. The calling thread is blocked until then, so when the frame loop
        // calls it no further frames run.
        Alert alert = new Alert("Error", texts[0], null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        midlet.display.setCurrent(alert, this);

        while (!fireHeld) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }

        midlet.destroyApp(true);
    }

    public void keyPressed(int keyCode) {
        // Code 0 is ignored on both press and release.
        if (keyCode == 0)
            return;

        // The sequence is tracked only on the title menu (screenState 2, subState 2) and only
        // while the cheat is not yet active. A matching key advances cheatIndex and a wrong one
        // resets it; pressing 1, 3, 7, 9 in order activates it.
        if (!(cheatActive || screenState != 2 || (subState != 2))) {
            if (keyCode == cheatCode[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex >= cheatCode.length) {
                    cheatIndex = 0;
                    cheatActive = true;
                }
            } else {
                cheatIndex = 0;
            }
        }

        // anyKeyHeld is what the press-any-key title checks; idleTicks restarts at 0 on every
        // press.
        anyKeyHeld = keyActivity = true;
        idleTicks = 0;

        // Each action has a keypad digit and a negative device code: 5 or -5 fire, 2 or -1 up, 4
        // or -3 left, 6 or -4 right, 8 or -2 down, with -6 and -7 as the soft keys.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
            fireHeld = true;
        } else if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
            upHeld = true;
        } else if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
            leftHeld = true;
        } else if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
            rightHeld = true;
        } else if (keyCode == -6) {
            softLeftHeld = true;
        } else if (keyCode == -7) {
            softRightHeld = true;
        } else if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
            downHeld = true;
        } else if (keyCode == Canvas.KEY_POUND) {
            hashPressed = true;

            // With the cheat active, each '#' press adds 1000 credits at once; the title menu then
            // repaints to show the new total.
            if (cheatActive)
                credits += 1000L;
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode == 0)
            return;

        // Any release clears anyKeyHeld, even when another key is still down.
        anyKeyHeld = false;

        if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
            fireHeld = false;
        } else if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
            upHeld = false;
        } else if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
            downHeld = false;
        } else if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
            leftHeld = false;
        } else if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
            rightHeld = false;
        } else if (keyCode == -6) {
            softLeftHeld = false;
        } else if (keyCode == -7) {
            softRightHeld = false;
        } else if (keyCode == Canvas.KEY_POUND) {
            hashPressed = false;
        }
    }

    // ---------- COMMON ROUTINES ----------
    public final long newtonRoot(long number, long guess) {
        // Runs exactly two Newton steps of x = (n/x + x)/2 from guess, without iterating to
        // convergence, so accuracy depends on the guess. For n=100 and guess 8 the steps give
        // (12+8)/2=10, then (10+10)/2=10. A guess of 0 throws ArithmeticException on the division.
        long pre = guess;

        for (int i = 0; i < 2; i++) {
            pre = ((number / pre) + pre) >> 1;
        }

        return pre;
    }

    private int levelFor(long credits) {
        // Counts thresholds reached, stopping at the first one not reached; the result ranges over
        // 0-5. For 1500 credits, 200 and 1000 are reached and 5000 is not, giving 2.
        int idx = 0;

        while (idx < levelThresholds.length) {
            if (credits < levelThresholds[idx])
                break;

            idx++;
        }

        return idx;
    }

    public final boolean updateLevel() {
        // The level is the threshold count minus one, so under 200 credits gives -1 and 5000 gives
        // 2. unlockedLevel only ever rises, the game is saved either way, and true means a new
        // level was unlocked.
        int forLevel = levelFor(credits);

        forLevel -= 1;

        if (forLevel > unlockedLevel) {
            unlockedLevel = forLevel;

            saveGame();

            return true;
        }

        saveGame();

        return false;
    }

    public final long smallStep() {
        // Step grows by a factor of ten with each credit decade: up to 100 gives 1, up to 1000
        // gives 10, and so on up to 100000. For 2500 credits it returns 100, while largeStep gives
        // 1000 for the same balance.
        if (credits <= 100L)
            return 1L;

        if (credits <= 1000L)
            return 10L;

        if (credits <= 10000L)
            return 100L;

        if (credits <= 100000L)
            return 1000L;

        if (credits <= 1000000L)
            return 10000L;

        return 100000L;
    }

    public final long largeStep() {
        if (credits <= 100L)
            return 10L;

        if (credits <= 1000L)
            return 100L;

        if (credits <= 10000L)
            return 1000L;

        if (credits <= 100000L)
            return 10000L;

        if (credits <= 1000000L)
            return 100000L;

        return 1000000L;
    }

    public final short tierOf(long amount) {
        // Number of decimal digits minus one, capped at 6: 7 gives 0, 250 gives 2, and anything
        // from a million up gives 6.
        if (amount < 10L)
            return 0;

        if (amount < 100L)
            return 1;

        if (amount < 1000L)
            return 2;

        if (amount < 10000L)
            return 3;

        if (amount < 100000L)
            return 4;

        if (amount < 1000000L)
            return 5;

        return 6;
    }

    public final void applyTier(Wager wager) {
        // Derives the chip tier from the wager's current amount, so it must be called again after
        // the amount changes.
        wager.chipTier = tierOf(wager.amount);
    }

    // ---------- RENDERING ----------
    public void paint(Graphics g) {
        // Draws the current phase, then at most one overlay, with the popup taking precedence over
        // the menu. On the title, the prompt text blinks with fadeState, which updateIntro
        // toggles, and the main menu adds a credits box near the top. The logo is drawn over a
        // grey fill of fadeLevel, game screens paint themselves, and the thumbnail phase draws
        // either the preview or the grid.
        switch (screenState) {
        case 2:
            if (subState == 2 || subState == 3) {
                g.drawImage(background, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);

                if (subState == 3 && fadeState != 0) {
                    // -24 + screenHeight + 8 is the text line inside the 24-pixel strip at the
                    // bottom used for prompts and soft-key labels.
                    font.drawText(g, screenWidth >> 1, -24 + screenHeight + 8, (byte) 2, texts[24]);
                } else if (subState == 2 && menuOpen && !popupOpen && menuType == 0) {
                    String credStr = new StringBuffer().append(texts[7]).append(": ").append(credits).toString();
                    int w = font.textWidth(credStr) + 10;
                    int h = font.glyphHeight + 10;

                    // The box is sized to the credit string plus 5 px padding on each side and
                    // centred horizontally at y 14.
                    drawDialog(g, (screenWidth - w) >> 1, 14, w, h, true);
                    font.drawText(g, screenWidth >> 1, 14 + 5, (byte) 2, credStr);
                }
            }

            break;
        case 1:
            if (subState == 3) {
                g.setColor(fadeLevel, fadeLevel, fadeLevel);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(background, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            break;
        case 3:
            if (activeScreen != null)
                activeScreen.paint(g);

            break;
        case 4:

            switch (subState) {
            case 5:
                paintPreview(g);
                break;
            case 2:
                g.drawImage(background, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);

                paintThumbs(g);
                break;
            }
        }

        // ---------- paint popup or menu, if any ----------
        if (popupOpen) {
            drawDialog(g, popupX, popupY, popupWidth, popupHeight, true);
            // Draws the wrapped text starting from line scrollPos inside the padding.
            font.drawLines(g, scrollPos, popupX + padX, popupY + padY);

            // The amount entry draws 7 digits from right to left, units first at dx+48 and each
            // further digit 8 px left, padding with zeros. Markers from digitsImage go above and
            // below the column at digitIndex; amount 350 with digitIndex 1 shows 0000350 with the
            // markers on the 5.
            if (popupType == 2) {
                // draw selector
                int dy = popupY + textY + 5 + 1;
                int dx = popupX + textX;
                long tmpAmount = amount;

                for (int i = 0; i < 6 + 1; i++) {
                    char dc = (char)('0' + (tmpAmount % 10L));
                    drawChar(g, dc, dx + 40 + 8, dy);

                    if (i == digitIndex) {
                        drawClipped(g, digitsImage, 84 + (i == digitIndex ? 6 : 0), 0, 6, 5, dx + 40 + 8, popupY + textY);
                        drawClipped(g, digitsImage, 96 + (i == digitIndex ? 6 : 0), 0, 6, 5, dx + 40 + 8, popupY + textY + 5 + 1 + 10 + 1);
                    }

                    dx -= 8;
                    tmpAmount /= 10L;
                }
            } else {
                // draw arrows
                if (scrollPos < maxScroll) {
                    drawClipped(g, digitsImage, 115, 0, 7, 7,
                        (screenWidth >> 1) - 7,
                        popupY + popupHeight - 10 - (padY >> 1));
                }

                if (scrollPos > 0) {
                    drawClipped(g, digitsImage, 108, 0, 7, 7,
                        (screenWidth >> 1),
                        popupY + popupHeight - 10 - (padY >> 1));
                }
            }

            // Texts indexes of the soft-key labels: type 0 shows only a left label, type 1 uses 3
            // and 4, type 2 uses 1 and 2.
            int idx1 = -1;
            int idx2 = -1;

            switch (popupType) {
            case 0:
                idx1 = 1;
                break;
            case 1:
                idx1 = 3;
                idx2 = 4;
                break;
            case 2:
                idx1 = 1;
                idx2 = 2;
                break;
            }

            // draw tips
            if (idx1 != -1)
                font.drawText(g, 5, -24 + screenHeight + 8, (byte) 0, texts[idx1]);

            if (idx2 != -1)
                font.drawText(g, -5 + screenWidth, -24 + screenHeight + 8, (byte) 1, texts[idx2]);
        } else if (menuOpen) {
            // Rows from menuScroll to menuScroll + menuVisible - 1 are drawn centred, one row per
            // glyph height plus line spacing.
            int cx = screenWidth >> 1;
            int p1y = popupY + padY;
            int lineHeight = font.glyphHeight + font.lineSpacing;

            // draw menu
            drawDialog(g, popupX, popupY, popupWidth, popupHeight, true);
            g.setColor(0xD70200);

            for (int i = 0; i < menuVisible; i++) {
                int idx = menuScroll + i;

                if (idx == menuSelected) {
                    // drawClipped leaves the clip shrunk to its last sprite, so the full-screen
                    // clip is restored before filling the highlight bar, or the bar would be cut
                    // away.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(popupX + 1, p1y - 1, popupWidth - 2, font.glyphHeight + 2);
                }

                // draw item text
                font.drawText(g, cx, p1y, (byte) 2,
                    menuLabels == null ? texts[menuItems[idx]] : menuLabels[idx]);

                // next text position
                p1y += lineHeight;
            }

            // draw arrows
            if (menuScroll + menuVisible < menuItems.length) {
                // Arrows mark rows hidden below or above the visible window.
                drawClipped(g, digitsImage, 115, 0, 7, 7, cx - 7, popupY + popupHeight);
            }

            if (menuScroll > 0) {
                drawClipped(g, digitsImage, 108, 0, 7, 7, cx, popupY + popupHeight);
            }

            // draw tips
            font.drawText(g, 5, -24 + screenHeight + 8, (byte) 0, texts[5]);

            // The right label appears only when the menu accepts soft right as cancel.
            if (menuHasMore)
                font.drawText(g, -5 + screenWidth, -24 + screenHeight + 8, (byte) 1, texts[6]);
        }
    }

    private final void paintThumbs(Graphics g) {
        // Lays five 48x48 thumbs out in a dialog, two on the top row and three below, with 12 px
        // gaps. Thumb i comes from source x 48*(i+2); the tile at x 0 is overlaid on locked thumbs
        // and the tile at 48 on the selected one.
        drawDialog(g, thumbsX, thumbsY, thumbsWidth, thumbsHeight, true);

        int i = 0;
        // The extra 24+6 px, half a cell plus half a gap, centres the two top thumbs over the
        // three below.
        int dx = thumbsX + 12 + 24 + 6;
        int dy = thumbsY + 12;

        for (; i <= 1; i++) {
            drawClipped(g, thumbsImage, 48 * (i + 2), 0, 48, 48, dx, dy);

            if (i > unlockedLevel)
                drawClipped(g, thumbsImage, 0, 0, 48, 48, dx, dy);

            if (i == thumbIndex)
                drawClipped(g, thumbsImage, 48, 0, 48, 48, dx, dy);

            dx += 48 + 12;
        }

        dx = thumbsX + 12;
        dy += 48 + 12;

        for (; i <= 4; i++) {
            drawClipped(g, thumbsImage, 48 * (i + 2), 0, 48, 48, dx, dy);

            if (i > unlockedLevel)
                drawClipped(g, thumbsImage, 0, 0, 48, 48, dx, dy);

            if (i == thumbIndex)
                drawClipped(g, thumbsImage, 48, 0, 48, 48, dx, dy);

            dx += 48 + 12;
        }

        // While a popup is open it draws its own labels, so these are skipped.
        if (!popupOpen) {
            // draw tips
            font.drawText(g, 5, -24 + screenHeight + 8, (byte) 0, texts[5]);
            font.drawText(g, -5 + screenWidth, -24 + screenHeight + 8, (byte) 1, texts[6]);
        }
    }

    public final void paintPreview(Graphics g) {
        // Clears the screen to black with a full clip, because a previous drawClipped may have
        // left a narrow clip.
        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(previewImage, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);

        font.drawText(g, -5 + screenWidth, -24 + screenHeight + 8, (byte) 1, texts[6]);
    }

    public final void drawClipped(Graphics g, Image img, int srcX, int srcY, int w, int h, int destX, int destY) {
        // Sprite-sheet blit: clipping to the destination rectangle and offsetting the whole image
        // by the source corner shows only the wanted cell. The clip stays set afterwards, so
        // unclipped drawing must reset it.
        g.setClip(destX, destY, w, h);
        g.drawImage(img, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    public final Image loadImage(Image img, String path) {
        // An already loaded image is returned unchanged, so a field must be nulled to force a
        // reload from a different path; on failure showError runs and null is returned.
        if (img != null)
            return img;

        try {
            return Image.createImage(path);
        } catch (Throwable t) {
            showError();

            return null;
        }
    }

    private final BitmapFont createFont(String path, int letterSpacing, int lineSpacing, int spaceWidth, int upperAccentRow, int lowerAccentRow, int format) {
        try {
            return new BitmapFont(this, path, (byte)letterSpacing, (byte)lineSpacing, (byte)spaceWidth, (byte)upperAccentRow, (byte)lowerAccentRow, (byte)format);
        } catch (Throwable t) {
            showError();

            return null;
        }
    }

    public final void drawChar(Graphics g, char c, int x, int y) {
        int n;

        // Cells in the digit strip are 7 px wide: digits use cells 0-9, '.' cell 10 and ':' cell
        // 11, so '7' is read from source x 49. Other chars draw nothing, though drawText still
        // advances past them.
        if (c >= '0' && c <= '9') {
            n = c - '0';
        } else if (c == '.') {
            n = 10;
        } else if (c == ':') {
            n = 11;
        } else {
            return;
        }

        drawClipped(g, digitsImage, 7 * n, 0, 7, 10, x, y);
    }

    public final void drawText(Graphics g, String text, int x, int y, int width, int anchor) {
        // Uses a fixed 8 px pitch with a 7 px last glyph, so the text spans 8*(len-1)+7 px. Anchor
        // 1 right-aligns and 2 centres within width, anything else stays left; for 3 chars (23 px)
        // in width 40, right alignment adds 17 and centring adds 8.
        final int charSpace = 8;

        int len = text.length();

        if (anchor == 1) {
            x += width - ((charSpace * (len - 1) + 7));
        } else if (anchor == 2) {
            x += (width - ((charSpace * (len - 1) + 7))) >> 1;
        }

        for (int i = 0; i < len; i++) {
            drawChar(g, text.charAt(i), x, y);
            x += charSpace;
        }
    }

    public final void drawNumber(Graphics g, long n, int x, int y, int width, int anchor) {
        final int charSpace = 8;

        // get numdigits
        int numDigits = 1;
        long num = 10L;

        while (n >= num) {
            num *= 10L;
            numDigits++;
        }

        if (anchor == 1) {
            x += width - ((charSpace * (numDigits - 1) + 7));
        } else if (anchor == 2) {
            x += (width - ((charSpace * (numDigits - 1) + 7))) >> 1;
        }

        x += charSpace * (numDigits - 1);

        // draw digits
        for (int i = 1; i <= numDigits; i++) {
            drawChar(g, (char)('0' + (n % 10L)), x, y);

            n /= 10L;
            x -= charSpace;
        }
    }

    public final void drawTooltip(Graphics g, int x, int y, int width, int height, String desc, String odds) {
        // The box is 4 px left cap + text width + 5 px right cap; 4 chars give 4+31+5=40. It flips
        // to the left of the anchor when it would pass the right edge and above it when it would
        // reach the bottom 24-pixel strip. With odds it is 34 px tall for two lines, otherwise 19.
        int len = Math.max(desc.length(), (odds != null) ? odds.length() : 0);
        int requiredWidth = 4 + ((len - 1) * 8 + 7) + (5);

        if ((x + requiredWidth) >= screenWidth)
            x -= width + requiredWidth;

        if (odds != null) {
            // no space at bottom?
            if ((y + 34) >= (screenHeight - 24))
                y -= height + 34;

            // draw start
            drawClipped(g, tooltipImage, 0, 0, 4, 34, x, y);

            // draw middle
            int dx = 4;

            // The middle is built from one 8 px slice per char and 7 px for the last, so the body
            // exactly matches the drawText span.
            for (int i = 0; i < len; i++) {
                int charWidth = 7 + ((i < (len - 1)) ? 1 : 0);
                drawClipped(g, tooltipImage, 4, 0, charWidth, 34, x + dx, y);

                dx += charWidth;
            }

            // draw end
            drawClipped(g, tooltipImage, 11, 0, 5, 34, x + dx, y);

            // draw texts
            drawText(g, desc, x, y + 4, requiredWidth, 2);
            drawText(g, odds, x, y + 19, requiredWidth, 2);
        } else {
            // no space at bottom?
            if ((y + 19) >= (screenHeight - 24))
                y -= height + 19;

            // draw start
            drawClipped(g, tooltipImage, 0, 34, 4, 19, x, y);

            // draw middle
            int dx = 4;

            for (int i = 0; i < len; i++) {
                int charWidth = 7 + ((i < (len - 1)) ? 1 : 0);
                drawClipped(g, tooltipImage, 4, 34, charWidth, 19, x + dx, y);

                dx += charWidth;
            }

            // draw end
            drawClipped(g, tooltipImage, 11, 34, 5, 19, x + dx, y);
            drawText(g, desc, x, y + 4, requiredWidth, 2);
        }
    }

    public final void drawDialog(Graphics g, int x, int y, int width, int height, boolean fill) {
        // Fills the rectangle either with 64x64 background tiles or with plain black, then draws a
        // frame of 20x20 pieces reaching 7 px outside it. The frame is laid out over width-26 and
        // height-26 inner spans between corners, so for width 100 the right corner sits at x+87
        // and ends at x+107.
        int dy, dh, dx, dw, tw;

        // draw background
        if (fill) {
            dy = y;
            dh = 64;
            tw = 0;

            // Tiles advance 64 px at a time and only the last row and column are cropped: height
            // 150 yields rows of 64, 64 and 22.
            while (tw < height) {
                tw += 64;

                if (tw > height)
                    dh = 64 - (tw - height);

                dx = x;
                dw = 64;
                int w = 0;

                while (w < width) {
                    w += 64;

                    if (w > width)
                        dw = 64 - (w - width);

                    drawClipped(g, dialogBackImage, 0, 0, dw, dh, dx, dy);

                    dx += dw;
                }

                dy += dh;
            }
        } else {
            g.setColor(0x000000);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(x, y, width, height);
        }

        x -= 7;
        y -= 7;
        width -= 13 * 2;
        height -= 13 * 2;

        // draw corners
        drawClipped(g, dialogImage, 0, 0, 20, 20, x, y);
        drawClipped(g, dialogImage, 20, 0, 20, 20, x + 20 + width, y);
        drawClipped(g, dialogImage, 40, 0, 20, 20, x, y + 20 + height);
        drawClipped(g, dialogImage, 60, 0, 20, 20, x + 20 + width, y + 20 + height);

        // draw top & bottom
        dx = x + 20;
        dw = 20;
        tw = 0;

        // Edge pieces tile in 20 px steps with the last one cropped; when the inner span is 0 or
        // less no edge pieces are drawn.
        while (tw < width) {
            tw += 20;

            if (tw > width)
                dw = 20 - (tw - width);

            drawClipped(g, dialogImage, 80, 0, dw, 20, dx, y);
            drawClipped(g, dialogImage, 100, 0, dw, 20, dx, y + 20 + height);

            dx += dw;
        }

        // draw sides
        dy = y + 20;
        dh = 20;
        int h = 0;

        while (h < height) {
            h += 20;

            if (h > height)
                dh = 20 - (h - height);

            drawClipped(g, dialogImage, 120, 0, 20, dh, x, dy);
            drawClipped(g, dialogImage, 140, 0, 20, dh, x + 20 + width, dy);

            dy += dh;
        }
    }

    // ---------- POPUPS ----------
    public final void showPopup(int type, int id, String desc, int place, boolean useTitleY) {
        // Starts from the screen minus 1/16, 14 px of margin, the 60 px title band when useTitleY
        // is set, and the 24 px bottom strip. desc is wrapped into that area, and the value
        // font.wrap returns becomes maxScroll. The height then shrinks to the wrapped text plus
        // padding, with 10 px more when arrows are needed.
        popupType   = type;
        popupId     = id;
        popupWidth  = screenWidth  - (screenWidth  >> 4) - (7 << 1);
        popupHeight = screenHeight - (screenHeight >> 4) - (useTitleY ? 60 : 0) - 24 - (7 << 1);
        popupX      = (screenWidth - popupWidth) >> 1;
        padX        = 5;
        padY        = 5;
        scrollPos   = 0;
        maxScroll   = font.wrap(desc, popupWidth - (padX << 1), popupHeight - (padY << 1));

        // shrink popup height
        popupHeight = font.textHeight() + (padY << 1);

        if (maxScroll > 0) {
            popupHeight += 10;
        }

        // check type
        if (type == 2) {
            // The amount entry centres a 55 px selector below the text and adds room for the
            // digits and their markers; editing starts on the units digit with step 1.
            textX = (popupWidth - (48 + 7)) >> 1;
            textY = popupHeight - padY + font.lineSpacing;

            popupHeight += font.lineSpacing + 12 + 10;

            digitIndex = 0;
            stepSize = 1L;

            // make each bound even
            if (evenStep) {
                if (minAmount % 2L != 0L)
                    minAmount += 1L;

                if (maxAmount % 2L != 0L)
                    maxAmount -= 1L;

                if (amount % 2L != 0L)
                    amount += 1L;
            }

            if (amount > maxAmount)
                amount = maxAmount;

            if (amount < minAmount)
                amount = minAmount;
        }

        // Place 3 puts the popup 14 px below the title band, place 4 puts it 14 px above the
        // bottom strip, and any other value centres it between them.
        switch (place) {
        default:
            popupY = (useTitleY ? 60 : 0) + ((screenHeight - (useTitleY ? 60 : 0) - 24 - popupHeight) >> 1);
            break;
        case 3:
            popupY = (useTitleY ? 60 : 0) + 14;
            break;
        case 4:
            popupY = -14 + -24 + screenHeight - popupHeight;
            break;
        }

        // consume keys
        softLeftHeld = softRightHeld = false;

        popupOpen = true;

        resetKeys();
    }

    private final void resetKeys() {
        upHeld = downHeld = rightHeld = leftHeld = anyKeyHeld = softRightHeld = softLeftHeld = fireHeld = false;
    }

    public final void showMenu(int type, String[] labels, int[] items, int selection, boolean hasMoreOption, boolean useTitleY) {
        // A negative selection means choosing the row whose id equals its magnitude, so -19
        // selects id 19, row 4 of the main menu, and an id not found selects row 0. The width is
        // the widest label plus padding, limited to between half the screen and the screen minus
        // 14. The scroll window is then placed so the selection is visible.
        menuType = type;
        menuItems = items;
        menuLabels = labels;
        menuHasMore = hasMoreOption;

        // specific item?
        if (selection < 0) {
            selection = -selection;

            boolean found = false;

            for (int i = 0; i < items.length; i++) {
                if (selection == items[i]) {
                    found = true;
                    selection = i;

                    break;
                }
            }

            if (!found)
                selection = 0;
        }

        // get menu item widths
        int maxWidth = 0;
        int total = items.length;

        for (int i = 0; i < total; i++) {
            maxWidth = Math.max(font.textWidth(labels == null ? texts[items[i]] : labels[i]), maxWidth);
        }

        // get width and number of visible items
        padX = 5;
        padY = 5;
        popupWidth = maxWidth + (padX << 1);
        popupWidth = Math.min(popupWidth, screenWidth  - (7 << 1));
        popupWidth = Math.max(popupWidth, screenWidth  >> 1);
        popupX = (screenWidth - popupWidth) >> 1;

        // n rows need n*pitch - lineSpacing px, so adding lineSpacing to the available height
        // before dividing by the pitch gives the number of rows that fit.
        int num = ((screenHeight - (screenHeight >> 4) - (useTitleY ? 60 : 0) - 24 - (7 << 1)) + font.lineSpacing);

        num /= (font.glyphHeight + font.lineSpacing);

        if (total < num)
            num = total;

        // compute height
        popupHeight = (num * (font.glyphHeight + font.lineSpacing)) - font.lineSpacing + (padY << 1);

        // center on screen y
        popupY = (useTitleY ? 60 : 0) + ((screenHeight - (useTitleY ? 60 : 0) - 24 - popupHeight) >> 1);

        // update menu selection
        menuScroll   = 0;
        menuVisible  = num;

        // A row position past the end falls back to the last row.
        if (selection >= total) {
            selection = total - 1;
        }

        if (menuScroll > selection) {
            menuScroll = selection;
        }

        if (selection >= (menuScroll + menuVisible)) {
            menuScroll = selection - menuVisible + 1;
        }

        menuSelected = selection;

        // consume keys
        softRightHeld = softLeftHeld = false;

        menuOpen = true;

        resetKeys();
    }

    // ---------- APPLICATION ----------
    public void hideNotify() {
        visible = false;
    }

    public void showNotify() {
        visible = true;
    }

    public void run() {
        // Each pass calls updateFrame twice, before and after painting, so logic advances two
        // ticks per frame; requests made while hidden accumulate until the canvas is visible.
        // Passes aim at 62 ms: the measured time plus a 10 ms margin is subtracted, so 30 ms of
        // work sleeps 22 ms. Once stopped, music stops and the MIDlet is notified.
        boolean repaintRequested = true;

        while (!stopped) {
            long nowTime = System.currentTimeMillis();

            repaintRequested |= updateFrame();

            if (visible && repaintRequested) {
                repaintRequested = false;

                repaint();
                // serviceRepaints returns only after the pending paint completes, so the next
                // updateFrame cannot change state mid-paint.
                serviceRepaints();
            }

            if (!stopped) {
                repaintRequested |= updateFrame();

                long elapsed = System.currentTimeMillis() - nowTime;

                elapsed += 10L;

                if (elapsed < 62L) {
                    try {
                        Thread.sleep(62L - elapsed);
                    } catch (Exception e) {}
                }
            }
        }

        // stop music
        stopMusic();

        midlet.notifyDestroyed();
    }

    // ---------- SCREENS ----------
    private final void loadLogo() {
        // subState 1 covers the load; the fade then starts from fadeState 0 and fadeLevel 0.
        subState = 1;

        background = loadImage(background, "/logo.png");
        screenState = 1;
        subState = 3;
    }

    public final boolean updateFrame() {
        // Returns whether a repaint is needed. The logo fades in by 5 per tick up to 255 (51
        // ticks), holds for 40 ticks, then fades out by 5 to 0. After that it drops the logo and
        // opens the title, or the language menu on a first run. Any exception ends in showError.
        try {
            switch (screenState) {
            case 1:
                if (fadeState == 0) {
                    fadeLevel += 5;

                    if (fadeLevel >= 255) {
                        fadeState = 1;
                        fadeTimer = 0;
                        fadeLevel = 255;
                    }

                    return true;
                } else if (fadeState == 1) {
                    fadeTimer++;

                    // -3 is simply a value other than 0 and 1, which selects the fade-out branch.
                    if (fadeTimer >= 40)
                        fadeState = -3;

                    return true;
                } else {
                    fadeLevel -= 5;

                    if (fadeLevel <= 0) {
                        fadeState = 0;
                        fadeLevel = 0;

                        // The logo is released so the next phase's loadImage call finds the field
                        // null and loads its own background.
                        background = null;

                        if (!firstRun) {
                            startTitle();

                            return true;
                        }

                        startGame();
                    }

                    return true;
                }

            case 2:
                return updateIntro();
            case 3:
                // A popup takes input before a menu, and a menu before the game screen.
                if (popupOpen)
                    return updatePopup();

                if (menuOpen)
                    return updateMenu();

                return activeScreen.update();
            case 4:
                if (popupOpen)
                    return updatePopup();

                return updateThumbs();
            }

            return false;
        } catch (Exception e) {
            showError();

            return false;
        }
    }

    private final boolean updatePopup() {
        // In amount entry, up and down add or subtract stepSize, going to the bound when a step
        // would cross it: amount 120, step 10 and max 125 become 125. Because showPopup made the
        // bounds even, the odd-value fix-up never leaves them. Left moves to the next higher digit
        // (step times ten, up to digit 6) and right back down.
        boolean repaintRequested = false;
        boolean hasConfirm = true;
        boolean hasScroll = true;

        switch (popupType) {
        case 2:
            hasScroll = false;

            if (upHeld) {
                upHeld = false;

                if ((amount + stepSize) <= maxAmount) {
                    amount += stepSize;

                    if (evenStep && amount % 2L != 0L)
                        amount += 1L;
                } else {
                    amount = maxAmount;
                }

                repaintRequested = true;
            } else if (downHeld) {
                downHeld = false;

                if ((amount - stepSize) >= minAmount) {
                    amount -= stepSize;

                    if (evenStep && amount % 2L != 0L)
                        amount -= 1L;
                } else {
                    amount = minAmount;
                }

                repaintRequested = true;
            } else if (leftHeld) {
                leftHeld = false;

                if (digitIndex < 6) {
                    digitIndex++;
                    stepSize *= 10L;
                    repaintRequested = true;
                }
            } else if (rightHeld) {
                rightHeld = false;

                if (digitIndex > 0) {
                    digitIndex--;
                    stepSize /= 10L;
                    repaintRequested = true;
                }
            }

            break;

        case 0:
            hasConfirm = false;

            break;
        }

        // Soft left or fire confirm (true) and soft right cancels (false), except in type 0 where
        // soft right is ignored. popupOpen is cleared before the handler runs, so the handler may
        // open another popup; the result goes to onSoftKey when no game screen is active.
        if (softLeftHeld || fireHeld || (hasConfirm && softRightHeld)) {
            boolean result = softLeftHeld || fireHeld;

            fireHeld = softLeftHeld = softRightHeld = false;
            popupOpen = false;

            if (activeScreen == null)
                onSoftKey(popupId, result);
            else
                activeScreen.handleAction(popupId, result);

            return true;
        }

        // Amount entry uses up and down for the value, so only the other types scroll text.
        if (hasScroll) {
            if (upHeld) {
                upHeld = false;

                if (scrollPos > 0) {
                    scrollPos--;
                    repaintRequested = true;
                }
            } else if (downHeld) {
                downHeld = false;

                if (scrollPos < maxScroll) {
                    scrollPos++;
                    repaintRequested = true;
                }
            }
        }

        return repaintRequested;
    }

    private final boolean updateMenu() {
        // Confirm and cancel work as in updatePopup, with cancel allowed only when menuHasMore.
        // menuOpen is cleared before the handler runs, so the handler may reopen a menu. Up and
        // down wrap around and shift the window to keep the selection visible; with 8 rows and 5
        // visible, up from row 0 goes to row 7 with menuScroll 3.
        boolean repaintRequested = false;

        if (softLeftHeld || fireHeld || (menuHasMore && softRightHeld)) {
            boolean result = softLeftHeld || fireHeld;

            fireHeld = softLeftHeld = softRightHeld = false;
            menuOpen = false;

            // On the title the choice goes to onSelect; in a game screen it goes to that screen's
            // handleEvent.
            if (screenState == 2)
                onSelect(menuType, menuItems[menuSelected], result);
            else
                activeScreen.handleEvent(menuType, menuItems[menuSelected], result);

            repaintRequested = true;
        } else if (upHeld) {
            upHeld = false;

            if (menuSelected > 0) {
                menuSelected--;
            } else {
                menuSelected = menuItems.length - 1;
            }

            if (menuSelected < menuScroll) {
                menuScroll = menuSelected;
            } else if (menuSelected >= (menuScroll + menuVisible)) {
                menuScroll = menuSelected - menuVisible + 1;
            }

            repaintRequested = true;
        } else if (downHeld) {
            downHeld = false;

            if (menuSelected < (menuItems.length - 1)) {
                menuSelected++;
            } else {
                menuSelected = 0;
            }

            if (menuSelected < menuScroll) {
                menuScroll = menuSelected;
            } else if (menuSelected >= (menuScroll + menuVisible)) {
                menuScroll = menuSelected - menuVisible + 1;
            }

            repaintRequested = true;
        }

        return repaintRequested;
    }

    private final void loadGameImages() {
        // Images already loaded, such as the digits and dialog images shared with the title, are
        // kept by loadImage.
        guiImage = loadImage(guiImage, "/gui.png");
        cursorImage = loadImage(cursorImage, "/cursor.png");
        chipsImage = loadImage(chipsImage, "/chips.png");
        tooltipImage = loadImage(tooltipImage, "/tooltip.png");
        digitsImage = loadImage(digitsImage, "/digits.png");
        dialogImage = loadImage(dialogImage, "/dlg.png");
        dialogBackImage = loadImage(dialogBackImage, "/dlg_back.png");
    }

    private final void loadTitleImages() {
        background = loadImage(background, "/title.png");
        digitsImage = loadImage(digitsImage, "/digits.png");
        dialogImage = loadImage(dialogImage, "/dlg.png");
        dialogBackImage = loadImage(dialogBackImage, "/dlg_back.png");
    }

    private final void unloadImages() {
        // Only the background is released; the other images stay loaded across screens.
        background = null;
    }

    private final void openScreen(int screenType) {
        // Remembers the main menu row for closeScreen. Screen type 0 opens roulette, 1 blackjack
        // and anything else sic bo; enter() runs before the phase switches to 3, and a repaint is
        // forced at once.
        savedSelection = menuSelected;
        subState = 1;

        unloadImages();
        loadGameImages();

        switch (screenType) {
        case 0:
            activeScreen = new RouletteScreen(this);
            break;
        case 1:
            activeScreen = new BlackjackScreen(this);
            break;
        default:
            activeScreen = new SicBoTable(this);
            break;
        }

        activeScreen.enter();

        screenState = 3;

        repaint();
        serviceRepaints();
    }

    public final void closeScreen() {
        // Runs the screen's exit, drops it, saves the changed credits and returns to the title
        // menu at the remembered row; resumeGame reloads the title background that openScreen
        // released.
        screenState = 2;
        subState = 0;

        activeScreen.exit();
        activeScreen = null;

        saveGame();

        resumeGame(savedSelection);
    }

    private final void openThumbs() {
        savedSelection = menuSelected;
        subState = 1;

        previewImage = null;

        thumbsImage = loadImage(thumbsImage, "/thumbs.png");
        thumbsWidth = 192;
        thumbsHeight = 132;
        thumbsX = (screenWidth - thumbsWidth) >> 1;
        // Shift binds looser than + and -, so this is (screenHeight - 24 - 132) >> 1, centring the
        // grid above the bottom strip; a 208 px screen gives 26.
        thumbsY = -24 + screenHeight - thumbsHeight >> 1;

        thumbIndex = 0;
        lastThumbIndex = -1;

        subState = 2;
        screenState = 4;
    }

    private final boolean updateThumbs() {
        // The preview step returns to the grid on soft right. In the grid, left/up and right/down
        // cycle through thumbs 0-4 with wrap-around, and soft right closes the selector.
        // Confirming an unlocked thumb shows its preview; a locked one opens a notice quoting its
        // threshold, so thumb 3 quotes 10000.
        boolean repaintRequested = false;

        switch (subState) {
        case 5:
            if (softRightHeld) {
                softRightHeld = false;
                subState = 2;
                repaintRequested = true;
            }

            break;

        case 2:
            if (leftHeld || upHeld) {
                upHeld = leftHeld = false;
                thumbIndex--;

                if (thumbIndex < 0)
                    thumbIndex = 4;

                repaintRequested = true;
            } else if (rightHeld || downHeld) {
                downHeld = rightHeld = false;
                thumbIndex++;

                if (thumbIndex > 4)
                    thumbIndex = 0;

                repaintRequested = true;
            } else if (softLeftHeld || fireHeld) {
                fireHeld = softLeftHeld = false;

                if (thumbIndex <= unlockedLevel) {
                    // loadImage keeps any non-null image, so the old preview is cleared only when
                    // a different thumb is chosen.
                    if (lastThumbIndex != thumbIndex)
                        previewImage = null;

                    loadPreview(thumbIndex);

                    lastThumbIndex = thumbIndex;
                } else {
                    // Popup id 0 matches no case in onSoftKey, so closing the notice just leaves
                    // the grid showing.
                    showPopup(0, 0, (new StringBuffer().append(texts[36]).append(levelThresholds[thumbIndex]).append(texts[37])).toString(), 2, false);
                }

                repaintRequested = true;
            } else if (softRightHeld) {
                softRightHeld = false;
                closeThumbs();
                repaintRequested = true;
            }
        }

        return repaintRequested;
    }

    private final void closeThumbs() {
        subState = 0;

        thumbsImage = null;
        previewImage = null;

        resumeGame(savedSelection);
    }

    public final void loadPreview(int levelIndex) {
        // Loads /p<levelIndex>.png and switches to the preview step.
        subState = 1;
        previewImage = loadImage(previewImage, (new StringBuffer().append("/p").append(levelIndex).append(".png")).toString());
        subState = 5;
    }

    private final void playTitleMusic() {
        // Plays only with music on; a repeated call while the loop already plays does nothing.
        if (musicMode == 1)
            playMusic("/title.mid", 1, true);
    }

    public final void playIngameMusic() {
        if (musicMode == 1)
            playMusic("/ingame.mid", 1, true);
    }

    private final boolean updateIntro() {
        // In the press-any-key step, any key opens the main menu; otherwise the prompt blink
        // toggles every 40 ticks. On the menu, a popup takes input first. With the cheat active,
        // '#' forces a repaint so the credits box shows the total keyPressed raised.
        switch (subState) {
        case 3:
            if (anyKeyHeld) {
                // showMenu clears anyKeyHeld through resetKeys, so this press is not reused by the
                // menu.
                showMenu(0, null, mainMenuItems, 0, false, true);
                subState = 2;

                return true;
            }

            fadeTimer++;

            if (fadeTimer >= 40) {
                fadeTimer = 0;
                fadeState = fadeState == 0 ? 1 : 0;

                return true;
            }

            return false;
        case 2:
            if (popupOpen)
                return updatePopup();

            if (menuOpen) {
                boolean repaintRequested = false;

                if (cheatActive) {
                    if (hashPressed) {
                        hashPressed = false;
                        repaintRequested = true;
                    }
                }

                return repaintRequested | updateMenu();
            }

            return false;
        }

        return false;
    }

    private final void startTitle() {
        // Loads title images, starts title music and enters the press-any-key step with the blink
        // reset.
        subState = 1;

        loadTitleImages();
        playTitleMusic();
        resetKeys();

        fadeState = 0;
        fadeTimer = 0;
        screenState = 2;
        subState = 3;
    }

    private final void startGame() {
        // First run: the language menu opens over the title without the title band and without
        // cancel; onSelect then moves on to the title.
        subState = 1;

        loadTitleImages();
        resetKeys();
        showMenu(3, languageNames, languageIndexes, findLanguageIndex(), false, false);

        screenState = 2;
        subState = 2;
    }

    private final void resumeGame(int selection) {
        // Returns to the title with the main menu open at the given row and title music playing.
        subState = 1;

        loadTitleImages();
        playTitleMusic();
        showMenu(0, null, mainMenuItems, selection, false, true);

        screenState = 2;
        subState = 2;
    }

    public final void onSelect(int menuType, int id, boolean confirmed) {
        // Main menu ids open game screens, the thumbnail selector, the options menu, notices with
        // id 6, or the exit question with id 2. In options, the music row flips musicMode, starts
        // or stops music, relabels the row and saves, and 20 opens the language menu; cancel
        // returns to the main menu on row 19. Cancelling the main menu does nothing.
        switch (menuType) {
        case 0:
            if (confirmed) {
                switch (id) {
                case 13:
                    openScreen(1);
                    break;
                case 12:
                    openScreen(0);
                    break;
                case 14:
                    openScreen(2);
                    break;
                case 18:
                    openThumbs();
                    break;
                case 19:
                    toggleSoundItem(optionsMenuItems);

                    showMenu(1, null, optionsMenuItems, 0, true, false);

                    break;
                case 17:
                    showPopup(0, 6, texts[39], 2, false);
                    break;
                case 21:
                    showPopup(0, 6, texts[40], 2, false);
                    break;
                case 15:
                    showPopup(1, 2, texts[35], 2, false);
                    break;
                }
            }

            break;
        case 1:
            if (confirmed) {
                switch (id) {
                case 22:
                case 23:
                    musicMode = (musicMode == 1) ? (byte)0 : (byte)1;
                    if (musicMode == 1) {
                        playTitleMusic();
                    } else {
                        stopMusic();
                    }

                    toggleSoundItem(optionsMenuItems);
                    saveGame();
                    // updateMenu closed the menu, but its items, selection and scroll are still
                    // set, so reopening shows the same options menu with the relabelled row.
                    menuOpen = true;

                    break;
                case 20:
                    showMenu(3, languageNames, languageIndexes, findLanguageIndex(), true, false);

                    break;
                }
            } else {
                showMenu(0, null, mainMenuItems, -19, false, true);
            }

            break;
        case 3:
            if (confirmed) {
                String src = "English=EN;Deutsch=DE;Fran\u00e7ais=FR;Italiano=IT;Espa\u00f1ol=SP;Portugu\u00eas=PG;";
                // id is the offset of a code in the spec, so the substring up to ';' is the
                // two-letter code; offset 8 gives "EN". Strings reload and the game saves only
                // when the code changes.
                String arg = src.substring(id, src.indexOf(';', id));

                if (arg.compareTo(language) != 0) {
                    language = arg;

                    loadStrings(new StringBuffer().append(language).append(".dat").toString());
                    saveGame();
                }
            }

            // Normally returns to the options menu on row 20; on the first run it ends first-run
            // mode and shows the title instead.
            if (!firstRun) {
                showMenu(1, null, optionsMenuItems, -20, true, false);

                break;
            }

            firstRun = false;

            startTitle();
        }
    }

    public void onSoftKey(int id, boolean confirmed) {
        // Exit question: confirming destroys the app and cancelling reopens the main menu. Notices
        // with id 6 also reopen it; menuSelected still holds the main menu row, because the popup
        // did not change it.
        switch (id) {
        case 2:
            if (confirmed) {
                midlet.destroyApp(true);
            } else {
                showMenu(0, null, mainMenuItems, menuSelected, false, true);
            }

            break;
        case 6:
            showMenu(0, null, mainMenuItems, menuSelected, false, true);

            break;
        }
    }
}
