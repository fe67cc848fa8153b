/*
 * Runs a roulette round on a scrollable, 240-pixel-wide betting table, then animates a wheel spin
 * whose result is fixed before the animation starts. engine.subState selects the mode: 2 is
 * betting, where update moves a cursor over 184 bet spots and paint draws the table, chips and
 * tooltip; 3 is the spin, driven by updateSpin and drawWheel; 5 hands painting to the engine's
 * preview. Wagers are kept in a Vector, and their sum is kept in engine.totalBet, which
 * handleAction, clearBets and the spin code adjust alongside engine.credits. startSpin settles
 * every wager at once, and updateSpin then steers the digit strip so it comes to rest on the
 * chosen number. enter must run before update or paint, because it loads the images and builds the
 * slot tables they read.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps shared game state such as credits, totalBet, displayed counters and key flags on the
 * engine rather than in copies of its own, so each change made here is what the HUD and popups
 * see.
 */
public class RouletteScreen implements GameScreen
{
    public GameCanvas engine;

    // Table layout ---------------------------------------------------
    private Image    tableImage;
    private Image    highImage;
    /**
     * Horizontal shift that centres the 240-pixel layout on the screen. It is added to the x
     * coordinates of the table and the wheel, but not to those of the HUD bars.
     */
    public  int      offsetX = 0;

    /**
     * Centre point of each of the 184 bet spots, in table-image coordinates, filled by
     * buildSlotPositions. Chips, the cursor and the navigation search all use these values;
     * offsetX and scrollY are applied only when drawing.
     */
    private short[]  slotX = new short[184];
    private short[]  slotY = new short[184];
    /**
     * Top-left corner of each pocket cell, 0 to 36, on the table image. computeSlotPos derives
     * most spot centres from these, so they must be filled first.
     */
    private short[]  pocketX = new short[37];
    private short[]  pocketY = new short[37];
    /**
     * Index of the spot the cursor is heading to, from 0 to 183. The index range sets the bet
     * type, the covered numbers and the payout; see payoutFor and coversPocket.
     */
    private short    selected;
    /**
     * Ball position relative to the wheel centre, recomputed from sinTable on every tick in which
     * the wheel moves.
     */
    private int      ballOffsetX, ballOffsetY;
    /**
     * Vertical scroll of the table in pixels. clampScroll keeps it between -60 and maxScroll.
     */
    private int      scrollY;
    /**
     * Largest scroll that still shows the bottom of the table above the 24-pixel soft-key bar.
     * initBoard computes it from the table image height.
     */
    private int      maxScroll;
    /**
     * Drawn cursor position. It glides 4 pixels per tick towards targetX/targetY, and the
     * highlight, the tooltip and further moves wait until both coordinates match.
     */
    private int      cursorX, cursorY;
    /**
     * Centre of the selected spot. moveSelection sets it as soon as a move succeeds.
     */
    private int      targetX, targetY;
    /**
     * Toggled every 16 ticks, so the pockets covered by the selected spot flash.
     */
    private boolean  blinkOn;
    /**
     * Wager objects, one per spot: pressing Fire on a spot that already has a wager edits that
     * wager through placedIndex instead of adding another.
     */
    private Vector   wagers;
    /**
     * Index in wagers of the wager on the selected spot, or -1 when that spot has none.
     * handleAction uses it to choose between editing a wager and adding one.
     */
    private int      placedIndex;
    /**
     * Amount text for the tooltip. It is shown only while placedIndex is not -1.
     */
    private String   amountText;
    /**
     * Payout text such as "17:1", built by updateLabels and handleAction from payoutFor.
     */
    private String   oddsText;

    // Pocket numbers in the order they sit on the wheel
    private byte[] wheelOrder = {0,32,15,19,4,21,2,25,17,34,6,27,13,36,11,30,8,23,10,5,24,16,33,1,20,14,31,9,22,18,29,7,28,12,35,3,26};
    /**
     * Output of computePocketPos and computeSlotPos. buildSlotPositions copies it into the short
     * arrays right after each call.
     */
    private int scratchX, scratchY;

    /**
     * Counts ticks towards the next blink toggle.
     */
    private int      blinkTimer;
    /**
     * Number of ticks the wheel spins at full speed before the stop window is checked. startSpin
     * sets it to 64.
     */
    private int      waitTimer;
    /**
     * Strip distance in pixels covered between the stop trigger and rest. enter derives it as 617
     * from the slowdown sum, so updateSpin can start the strip that far before its target.
     */
    private int      startOffset;
    /**
     * Lower and upper bounds of the ball angle, in 1/256-degree units, at which the slowdown may
     * begin. enter sets them to 74752 and 76288.
     */
    private int      windowLow;
    private int      windowHigh;
    /**
     * wheelPos with 8 fractional bits. It is kept modulo 388352, which is 1517 << 8: one full lap
     * of 37 cells, each 41 pixels wide.
     */
    private int      wheelFixed;
    /**
     * Scroll position of the number strip in pixels, from 0 to 1516. wheelPos / 41 is the
     * wheelOrder index of the first visible cell.
     */
    private int      wheelPos;
    /**
     * Set once the slowdown has begun. drawWheel then marks the winning cell, and updateSpin
     * lowers the speed.
     */
    private boolean  stopping;
    /**
     * Speed factor: 128 while the wheel spins freely, then lowered by 2 per tick once stopping. At
     * 0 the wheel is at rest and nothing moves.
     */
    private int      spinSpeed;
    /**
     * Adds up spinSpeed in 1/256-frame steps to choose spinFrame.
     */
    private int      spinOffset;

    // Wheel animation assets -----------------------------------------
    private Image digitsImage;
    /**
     * Sheet holding the three 41x61 strip cell backgrounds at x 0, 41 and 82, the ball and the
     * winning-cell marker.
     */
    private Image bgImage;
    private Image backImage;
    /**
     * Sheet of spin overlay frames, each 140x51, stacked vertically.
     */
    private Image animImage;
    private Image frontImage;

    /**
     * 0 draws no overlay; 1 and 2 select the first and second rows of animImage.
     */
    private int      spinFrame;
    /**
     * Ball angle in 1/256-degree units, from 0 to 92159. Every moving tick lowers it.
     */
    private int      wheelAngle;
    /**
     * Whole degrees of wheelAngle, used as the sinTable index.
     */
    private int      angleIndex;
    /**
     * Drawn by startSpin before any animation, in the range 0 to 36.
     */
    private int      winningNumber;

    /**
     * 360 entries loaded from /sintab.dat. An entry times a radius, shifted right by 10, gives a
     * ball offset in pixels.
     */
    private short[]  sinTable = new short[360];

    /**
     * leftEnabled both shows the left label and allows update to open the menu; rightEnabled only
     * controls drawing of the right label.
     */
    private boolean  leftEnabled, rightEnabled;
    /**
     * Chooses whether the second HUD counter shows the total bet or the last win.
     */
    private boolean  showBet;

    /**
     * Folds 19 to 36 onto 1 to 18 with 1 + (n - 1) % 18, then tests a fixed list: 21 folds to 3
     * and is red, 30 folds to 12 and is red, 22 folds to 4 and is not. For 0, Java's remainder
     * gives -1, so the folded value is 0 and the result is false.
     */
    private boolean isRed(int number)
    {
        number = 1 + (number - 1) % 18;
        return number == 1 ||
            number == 3 ||
            number == 5 ||
            number == 7 ||
            number == 9 ||
            number == 12||
            number == 14||
            number == 16||
            number == 18;
    }

    /**
     * Only stores the engine and centres the layout; images and tables are loaded later, in enter.
     */
    public RouletteScreen(GameCanvas engine) {
        this.engine = engine;
        // The arithmetic shift keeps the sign: a 320-pixel screen gives 40, and a 176-pixel screen
        // gives -32.
        this.offsetX = (engine.screenWidth - 240) >> 1;
    }

    /**
     * Prepares a fresh betting session, precomputes the spin stop constants and switches the
     * engine into betting.
     */
    public final void enter()
    {
        showBet = true;
        rightEnabled = true;
        leftEnabled = true;
        // Keeps the item array so that handleEvent can pass the same array back when the music
        // setting is toggled.
        engine.toggleSoundItem(menuItems = new int[] {16,22,17,15});
        loadTableImages();
        // initBoard reads the height of tableImage, so loadTableImages must come first.
        initBoard();
        loadWheelImages();
        loadSinTable();
        computeWheelY();

        // Replays the slowdown that updateSpin runs once the stop is triggered, with speeds 128,
        // 126 and so on down to 2. The speeds add up to 4160, so the angle falls by 4160 * 12 =
        // 49920 and the strip advances 4160 * 38 = 158080 fixed-point units.
        int posA = 0;
        int posB = 0;
        for (int delta = 0; delta <= 128; delta += 2)
        {
            posA += delta * 12;
            posB += delta * 38;
        }
        // 158080 >> 8 = 617 pixels. The 128 that is dropped is the half pixel that makes the strip
        // land exactly on its target in updateSpin.
        startOffset = posB >> 8;
        // Centre of the stop window, 75520. An angle this far above 25600 is lowered by the 49920
        // slowdown to 25600, which is 100 degrees.
        int mid = (25600 + posA) % 92160;
        // The window is 1536 units wide, exactly one full-speed step of 128 * 12, so a freely
        // spinning ball always produces at least one angle inside it.
        windowLow  = mid - 768;
        windowHigh = mid + 768;
        // Betting starts in sub-state 2.
        engine.subState = 2;
        engine.playIngameMusic();
    }

    /**
     * Reads 360 big-endian shorts. Any failure, including a missing resource, is swallowed, and
     * the entries not yet read stay 0.
     */
    private final void loadSinTable()
    {
        DataInputStream input = null;
        try
        {
            input = new DataInputStream(getClass().getResourceAsStream("/sintab.dat"));
            for (int i = 0; i < 360; i++)
            {
                sinTable[i] = input.readShort();
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // Closing in finally releases the stream after success and after failure alike.
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    private final void loadTableImages()
    {
        tableImage = engine.loadImage(tableImage, "/r_table.png");
        highImage = engine.loadImage(highImage, "/r_high.png");
    }

    /**
     * Draws according to engine.subState; any other sub-state draws nothing here.
     */
    public void paint(Graphics graphics)
    {
        switch (engine.subState)
        {
            case 2:
            {
                // When offsetX is non-zero, the whole screen is filled first so the margins beside
                // the table are covered.
                if (offsetX != 0)
                {
                    graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
                    graphics.setColor(18196);
                    graphics.fillRect(0, 0, engine.screenWidth, engine.screenHeight);
                }
                graphics.drawImage(tableImage, offsetX, -scrollY, Graphics.LEFT | Graphics.TOP);
                // The highlight appears only in the blink-on phase and once the cursor has reached
                // its target, so nothing flashes during a glide.
                if (blinkOn)
                {
                    if (cursorX == targetX && cursorY == targetY)
                    {
                        drawCovered(graphics, selected);
                    }
                }

                int count = wagers.size();
                for (int index = 0; index < count; index++)
                {
                    Wager wager = (Wager) wagers.elementAt(index);
                    // Each chip is 15x15, taken from column chipTier of the chip sheet and centred
                    // on its spot by the -7 shift.
                    engine.drawClipped(graphics, engine.chipsImage, (wager.chipTier * 15), 0, 15, 15, ((slotX[wager.spot] - 7) + offsetX), ((slotY[wager.spot] - 7) - scrollY));
                }
                graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
                // The cursor image has its left edge 4 pixels left of the spot centre and its top
                // at the centre's height.
                graphics.drawImage(engine.cursorImage, ((cursorX - 4) + offsetX), ((cursorY - 0) - scrollY), Graphics.LEFT | Graphics.TOP);
                if (cursorX == targetX && cursorY == targetY)
                {
                    // If the spot holds a wager, the tooltip's first line is the amount and the
                    // second is the payout; otherwise the payout text is the only line.
                    engine.drawTooltip(graphics, (((cursorX - 4) + 17) + offsetX), ((cursorY - scrollY) - 0) + 24, 17, 24, (placedIndex != -1) ? amountText : oddsText, (placedIndex != -1) ? oddsText : null);
                }
                drawHud(graphics);
                break;
            }

            case 3:
            {
                // Layers are drawn back to front: black fill, number strip, wheel back, spin
                // overlay, ball, wheel front, then the HUD.
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.screenWidth, engine.screenHeight);
                drawWheel(graphics);
                graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
                graphics.drawImage(backImage, offsetX, wheelY, Graphics.LEFT | Graphics.TOP);
                if (spinFrame > 0)
                {
                    engine.drawClipped(graphics, animImage, 0, ((spinFrame - 1) * 51), 140, 51, (50 + offsetX), (wheelY + 20));
                }
                // The 11x11 ball is centred on x 119 + ballOffsetX and y wheelY + 46 +
                // ballOffsetY.
                engine.drawClipped(graphics, bgImage, 123, 20, 11, 11, ((119 + ballOffsetX) - 5) + offsetX, ((wheelY + 46 + ballOffsetY) - 5));
                graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
                graphics.drawImage(frontImage, offsetX, wheelY + 38, Graphics.LEFT | Graphics.TOP);
                drawHud(graphics);
                break;
            }

            case 5:
                engine.paintPreview(graphics);
                break;
        }
    }

    /**
     * Draws the 240x60 top bar and the 24-pixel bottom bar at x 0, without offsetX, then the
     * soft-key labels and the two counters.
     */
    private final void drawHud(Graphics graphics)
    {
        engine.drawClipped(graphics, engine.guiImage, 0, 0, 240, 60, 0, 0);
        engine.drawClipped(graphics, engine.guiImage, 0, 56, 240, 24, 0, engine.screenHeight - 24);
        // Soft-key labels are hidden while a popup or the menu is open.
        if (!engine.popupOpen && !engine.menuOpen)
        {
            if (leftEnabled)
            {
                engine.font.drawText(graphics, 5, (engine.screenHeight - 24) + 8, (byte) 0, engine.texts[10]);
            }
            if (rightEnabled)
            {
                engine.font.drawText(graphics, engine.screenWidth - 5, (engine.screenHeight - 24) + 8, (byte) 1, engine.texts[11]);
            }
        }
        engine.drawNumber(graphics, engine.displayedCredits, 14, 12, 96, 1);
        engine.font.drawText(graphics, 61, 40, (byte) 2, engine.texts[7]);
        // While betting, the second counter shows the total bet; once a spin has settled, it shows
        // the win.
        engine.drawNumber(graphics, showBet ? engine.totalBet : engine.displayedWin, 131, 12, 96, 1);
        engine.font.drawText(graphics, 178, 40, (byte) 2, engine.texts[showBet ? 8 : 9]);
    }

    private final void loadWheelImages()
    {
        backImage = engine.loadImage(backImage, "/r_wback.png");
        animImage = engine.loadImage(animImage, "/r_wanim.png");
        frontImage = engine.loadImage(frontImage, "/r_wfront.png");
        digitsImage = engine.loadImage(digitsImage, "/r_wdigits.png");
        bgImage = engine.loadImage(bgImage, "/r_wdbg.png");
    }

    /**
     * Top of the wheel area on screen, set by computeWheelY. The strip, ball and wheel images are
     * placed relative to it.
     */
    private int wheelY;

    /**
     * 277 is 60 + 24 + 193. On taller screens the 193-pixel wheel area is centred between the top
     * HUD and the bottom bar; otherwise it sits directly on the bottom bar. Subtraction binds
     * tighter than >>, so a 320-pixel screen gives 60 + (43 >> 1) = 81.
     */
    private final void computeWheelY()
    {
        if (engine.screenHeight > 277)
        {
            wheelY = 60 + (((engine.screenHeight - 60) - 24) - 193 >> 1);
        }
        else
        {
            wheelY = (engine.screenHeight - 24) - 193;
        }
    }

    /**
     * Draws the horizontal number strip from left to right, starting at the cell that wheelPos
     * points into. reel is the wheelOrder index of the first visible cell and slot is its x,
     * between 17 and 57. With cells 41 pixels apart, four or five of them start before x 182.
     */
    private final void drawWheel(Graphics graphics)
    {
        int reel = wheelPos / 41;
        int slot = 57 - wheelPos % 41;
        int digitY = (wheelY + 121) + 0;
        for (int x = slot; x < 182; x += 41)
        {
            byte number = wheelOrder[reel];
            // Frame 2 is the zero cell, 1 is red and 0 is any other number. The same index picks a
            // 150-pixel block of ten 15-pixel digits in digitsImage.
            int cellFrame = ((number == 0) ? 2 : (isRed(number) ? 1 : 0));
            engine.drawClipped(graphics, bgImage, (41 * cellFrame), 0, 41, 61, x + offsetX, wheelY + 121);
            // A single digit is centred at x + 13; two digits sit side by side at x + 5 and x +
            // 20.
            if (number <= 9)
            {
                engine.drawClipped(graphics, digitsImage, ((150 * cellFrame) + (number * 15)), 0, 15, 29, ((x + 13) + offsetX), digitY);
            }
            else
            {
                byte tens = (byte) (number / 10);
                int cellX = x + 5;
                engine.drawClipped(graphics, digitsImage, ((150 * cellFrame) + (tens * 15)), 0, 15, 29, (cellX + offsetX), digitY);
                byte units = (byte) (number % 10);
                cellX += 15;
                engine.drawClipped(graphics, digitsImage, ((150 * cellFrame) + (units * 15)), 0, 15, 29, (cellX + offsetX), digitY);
            }
            // Marks the winning number's cell only after the slowdown has begun, with a 20x20
            // marker at the bottom of the cell.
            if (stopping && (number == winningNumber))
            {
                engine.drawClipped(graphics, bgImage, 123, 0, 20, 20, ((x + 10) + offsetX), ((wheelY + 121 + 61) - 20));
            }
            // Wraps after the 37th entry, so the strip reads as a loop.
            reel++;
            if (reel >= 37)
            {
                reel = 0;
            }
        }
    }

    /**
     * Resets the table for a new session: slot positions, scroll limit, cursor on spot 56 (the
     * split of 17 and 20), no wagers and a zero total bet.
     */
    private final void initBoard()
    {
        buildSlotPositions();
        // Adding the 24-pixel bottom bar lets the last table row scroll clear of it.
        maxScroll = (tableImage.getHeight() + 24) - engine.screenHeight;
        selected = 56;
        // The cursor starts on its target, so no glide happens on entry.
        cursorX = slotX[selected];
        cursorY = slotY[selected];
        targetX = cursorX;
        targetY = cursorY;
        blinkOn = true;
        blinkTimer = 0;
        clampScroll();
        wagers = new Vector(12);
        engine.totalBet = 0L;
        // displayedCredits is the counter the HUD draws. It is synchronised here and again when
        // each spin comes to rest.
        engine.displayedCredits = engine.credits;
        updateLabels();
    }

    /**
     * Pockets must be built first, because computeSlotPos reads pocketX and pocketY.
     */
    private final void buildSlotPositions()
    {
        for (int i = 0; i <= 36; i++)
        {
            computePocketPos(i);
            pocketX[i] = (short) scratchX;
            pocketY[i] = (short) scratchY;
        }
        for (int i = 0; i <= 183; i++)
        {
            computeSlotPos(i);
            slotX[i] = (short) scratchX;
            slotY[i] = (short) scratchY;
        }
    }

    /**
     * Pockets 1 to 36 form a 3-column grid of 29x20 cells, with a 2-pixel gap before each column
     * and each row; pocket 0 sits above them at (74, 4). Pocket 14 is in column 1, row 4: x = 72 +
     * 29 + 4 = 105 and y = 28 + 80 + 10 = 118.
     */
    private final void computePocketPos(int n)
    {
        if (n != 0)
        {
            int col = (n - 1) % 3;
            scratchX = 72 + (col * 29) + ((col + 1) << 1);
            int row = (n - 1) / 3;
            scratchY = 28 + (row * 20) + ((row + 1) << 1);
        }
        else
        {
            scratchX = 74;
            scratchY = 4;
        }
    }

    /**
     * Places the centre of each spot, using the same index ranges as coversPocket. Spots 0 to 36
     * sit inside their pocket, 37 to 72 on the top edge of pocket s - 36, 73 to 96 on a pocket's
     * left edge, 97 to 120 on its top-left corner, and the street and six-line ranges on the left
     * or right border of their row. Spots from 169 up are fixed points in the outside-bet areas.
     */
    private final void computeSlotPos(int s)
    {
        if (s <= 36)
        {
            if (s == 0)
            {
                scratchX = pocketX[s] + 45;
                scratchY = pocketY[s] + 12;
            }
            else
            {
                scratchX = pocketX[s] + 14;
                scratchY = pocketY[s] + 10;
            }
        }
        else if (s <= 72)
        {
            int p = s - 36;
            scratchX = pocketX[p] + 14;
            scratchY = pocketY[p] - 2 + 1;
        }
        else if (s <= 96)
        {
            // Split spots come in pairs per row: s = 73 gives p 2, 74 gives 3, 75 gives 5 and 76
            // gives 6, so only pockets in the second and third columns get a left-edge split.
            int p = ((((s - 73) * 3) >> 1) + 2);
            scratchX = pocketX[p] - 2 + 1;
            scratchY = pocketY[p] + 10;
        }
        else if (s <= 120)
        {
            int p = ((((s - 97) * 3) >> 1) + 2);
            scratchX = pocketX[p] - 2 + 1;
            scratchY = pocketY[p] - 2 + 1;
        }
        else if (s <= 132)
        {
            // Streets: s = 121 is the row holding 1 to 3, and each later spot moves one row down.
            // The spot sits on the left border of the row's first pocket.
            int p = ((((s - 121) * 3) + 1));
            scratchX = pocketX[p] - 2 + 1;
            scratchY = pocketY[p] + 10;
        }
        else if (s <= 144)
        {
            int p = ((((s - 133) * 3) + 1));
            scratchX = pocketX[p] - 2 + 1;
            scratchY = pocketY[p] - 2 + 1;
        }
        else if (s <= 156)
        {
            // The right-side street copies use the row's third pocket, p = 3, 6 and so on up to
            // 36, and sit 30 pixels right of its left edge.
            int p = ((((s - 145) * 3) + 3));
            scratchX = pocketX[p] + 29 + 1;
            scratchY = pocketY[p] + 10;
        }
        else if (s <= 168)
        {
            int p = ((((s - 157) * 3) + 3));
            scratchX = pocketX[p] + 29 + 1;
            scratchY = pocketY[p] - 2 + 1;
        }
        else
        {
            // Columns, dozens, red, black, even, odd, low and high are single points laid out by
            // hand. Spots 172 to 177 give each dozen two separate points.
            switch (s)       
            {
                case 169:
                {
                    scratchX = 88;
                    scratchY = 304;
                    break;
                }
                case 170:
                {
                    scratchX = 119;
                    scratchY = 304;
                    break;
                }
                case 171:
                {
                    scratchX = 150;
                    scratchY = 304;
                    break;
                }
                case 172:
                {
                    scratchX = 22;
                    scratchY = 304;
                    break;
                }
                case 173:
                {
                    scratchX = 42;
                    scratchY = 304;
                    break;
                }
                case 174:
                {
                    scratchX = 62;
                    scratchY = 304;
                    break;
                }
                case 175:
                {
                    scratchX = 177;
                    scratchY = 304;
                    break;
                }
                case 176:
                {
                    scratchX = 197;
                    scratchY = 304;
                    break;
                }
                case 177:
                {
                    scratchX = 217;
                    scratchY = 304;
                    break;
                }
                case 178:
                {
                    scratchX = 197;
                    scratchY = 249;
                    break;
                }
                case 179:
                {
                    scratchX = 42;
                    scratchY = 249;
                    break;
                }
                case 180:
                {
                    scratchX = 42;
                    scratchY = 161;
                    break;
                }
                case 181:
                {
                    scratchX = 197;
                    scratchY = 161;
                    break;
                }
                case 182:
                {
                    scratchX = 197;
                    scratchY = 73;
                    break;
                }
                case 183:
                {
                    scratchX = 42;
                    scratchY = 73;
                }
            }
        }
    }

    /**
     * Returns the win multiple for a spot index. startSpin pays it on top of the stake, which a
     * winning wager keeps. 97 and 98 cover 0 plus two numbers and pay 11; 133 and 157 cover 0 to 3
     * and pay 8; 134 to 144 and 158 to 168 cover six numbers and pay 5.
     */
    private final int payoutFor(int s)
    {
        if (s <= 36)
        {
            return 35;
        }
        if (s <= 96)
        {
            return 17;
        }
        if (s <= 98)
        {
            return 11;
        }
        if (s <= 120)
        {
            return 8;
        }
        if (s <= 132)
        {
            return 11;
        }
        if (s <= 133)
        {
            return 8;
        }
        if (s <= 144)
        {
            return 5;
        }
        if (s <= 156)
        {
            return 11;
        }
        if (s <= 157)
        {
            return 8;
        }
        if (s <= 168)
        {
            return 5;
        }
        if (s <= 177)
        {
            return 2;
        }
        return 1;
    }

    /**
     * Overlays one pocket from the highlight sheet: red pockets use the frame at x 0 and the
     * others the frame at x 29. Pocket 0 uses a wider 91x24 frame at x 58.
     */
    private void drawPocket(Graphics graphics, int number)
    {
        if (number != 0)
        {
            engine.drawClipped(graphics, highImage, isRed(number) ? 0 : 29, 0, 29, 20, pocketX[number] + offsetX, pocketY[number] - scrollY);
            return;
        }
        engine.drawClipped(graphics, highImage, 58, 0, 91, 24, pocketX[0] + offsetX, pocketY[0] - scrollY);
    }

    /**
     * Highlights the pockets that coversPocket accepts for the same region, using the same index
     * arithmetic, so the two methods must change together.
     */
    private void drawCovered(Graphics graphics, int region)
    {
        if (region <= 36)
        {
            drawPocket(graphics, region);
        }
        else if (region <= 72)
        {
            int p = region - 36;
            drawPocket(graphics, p);
            // The first three vertical splits, 37 to 39, pair pockets 1 to 3 with 0 instead of
            // with a pocket above.
            if (region <= 39)
            {
                drawPocket(graphics, 0);
            }
            else
            {
                drawPocket(graphics, p - 3);
            }
        }
        else if (region <= 96)
        {
            int p = ((((region - 73) * 3) >> 1) + 2);
            drawPocket(graphics, p);
            drawPocket(graphics, p - 1);
        }
        else if (region <= 120)
        {
            int p = ((((region - 97) * 3) >> 1) + 2);
            drawPocket(graphics, p);
            drawPocket(graphics, p - 1);
            // Corners 97 and 98 join 0 with pockets 1 and 2, and with pockets 2 and 3.
            if (region <= 98)
            {
                drawPocket(graphics, 0);
            }
            else
            {
                drawPocket(graphics, p - 3);
                drawPocket(graphics, p - 4);
            }
        }
        else if (region <= 132)
        {
            int p = ((region - 121) * 3) + 1;
            int offset = 0;
            while (offset < 3)
            {
                drawPocket(graphics, p + offset);
                offset++;
            }
        }
        else if (region <= 144)
        {
            int p = ((region - 133) * 3) + 1;
            int offset = 0;
            while (offset < 3)
            {
                drawPocket(graphics, p + offset);
                offset++;
            }
            if (region == 133)
            {
                drawPocket(graphics, 0);
            }
            else
            {
                p -= 3;
                offset = 0;
                while (offset < 3)
                {
                    drawPocket(graphics, p + offset);
                    offset++;
                }
            }
        }
        else if (region <= 156)
        {
            int p = ((region - 145) * 3) + 1;
            int offset = 0;
            while (offset < 3)
            {
                drawPocket(graphics, p + offset);
                offset++;
            }
        }
        else if (region <= 168)
        {
            int p = ((region - 157) * 3) + 1;
            int offset = 0;
            while (offset < 3)
            {
                drawPocket(graphics, p + offset);
                offset++;
            }
            if (region == 157)
            {
                drawPocket(graphics, 0);
            }
            else
            {
                p -= 3;
                offset = 0;
                while (offset < 3)
                {
                    drawPocket(graphics, p + offset);
                    offset++;
                }
            }
        }
        else
        {
            switch (region)          
            {
                case 169:
                {
                    int p = 1;
                    int group = 0;
                    while (group < 12)
                    {
                        drawPocket(graphics, p);
                        p += 3;
                        group++;
                    }
                    break;
                }
                case 170:
                {
                    int p = 2;
                    int group = 0;
                    while (group < 12)
                    {
                        drawPocket(graphics, p);
                        p += 3;
                        group++;
                    }
                    break;
                }
                case 171:
                {
                    int p = 3;
                    int group = 0;
                    while (group < 12)
                    {
                        drawPocket(graphics, p);
                        p += 3;
                        group++;
                    }
                    break;
                }
                case 172:
                case 175:
                {
                    int p = 1;
                    int group = 0;
                    while (group < 12)
                    {
                        drawPocket(graphics, p + group);
                        group++;
                    }
                    break;
                }
                case 173:
                case 176:
                {
                    int p = 13;
                    int group = 0;
                    while (group < 12)
                    {
                        drawPocket(graphics, p + group);
                        group++;
                    }
                    break;
                }
                case 174:
                case 177:
                {
                    int p = 25;
                    int group = 0;
                    while (group < 12)
                    {
                        drawPocket(graphics, p + group);
                        group++;
                    }
                    break;
                }
                // Red and black loop over 1 to 36 only, so 0 is never lit for them.
                case 178:
                {
                    for (int p = 1; p <= 36; ++p)
                    {
                        if (isRed(p))
                        {
                            drawPocket(graphics, p);
                        }
                    }
                    break;
                }
                case 179:
                {
                    for (int p = 1; p <= 36; ++p)
                    {
                        if (!isRed(p))
                        {
                            drawPocket(graphics, p);
                        }
                    }
                    break;
                }
                case 180:
                {
                    for (int p = 2; p <= 36; p += 2)
                    {
                        drawPocket(graphics, p);
                    }
                    break;
                }
                case 181:
                {
                    for (int p = 1; p <= 36; p += 2)
                    {
                        drawPocket(graphics, p);
                    }
                    break;
                }
                case 182:
                {
                    for (int p = 1; p <= 18; ++p)
                    {
                        drawPocket(graphics, p);
                    }
                    break;
                }
                case 183:
                {
                    for (int p = 19; p <= 36; ++p)
                    {
                        drawPocket(graphics, p);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Scrolls so the cursor sits at mid-screen, then limits the result. -60 lets the table top
     * drop below the 60-pixel top HUD, and maxScroll stops at the bottom of the table. Because it
     * uses cursorY, the scroll follows the cursor during a glide.
     */
    private final void clampScroll()
    {
        scrollY = cursorY - (engine.screenHeight >> 1);
        if (scrollY < -60)
        {
            scrollY = -60;
        }
        else if (scrollY > maxScroll)
        {
            scrollY = maxScroll;
        }
    }

    /**
     * Picks the next spot in a direction: 0 west, 1 north, 2 east, anything else south.
     * Outside-bet spots follow fixed links; every other move is a nearest-neighbour search from
     * the cursor. Returns false when nothing lies that way, which updateSelection uses to release
     * the held key.
     */
    private final boolean moveSelection(int direction)
    {
        int bestIndex = -1;
        long bestDistance = -1L;

        long bestRatio = -1L;
        switch (direction)
        {
            // West and east are blocked at the fixed outside spots on the table's sides: 179, 180
            // and 183 at x 42, and 178, 181 and 182 at x 197.
            case 0:
                //West

                if ((selected == 183) || (selected == 180) || (selected == 179))
                {
                    return false;
                }
                break;

            // The bottom spots link upward through fixed chains: dozens 172 to 174 go to 179 and
            // 175 to 177 go to 178, then 178 goes to 181 and 182, and 179 goes to 180 and 183.
            case 1:
                //North

                if ((selected >= 172) && (selected <= 174))
                {
                    bestIndex = 179;
                    break;
                }
                if ((selected >= 175) && (selected <= 177))
                {
                    bestIndex = 178;
                    break;
                }
                if (selected == 178)
                {
                    bestIndex = 181;
                    break;
                }
                if (selected == 179)
                {
                    bestIndex = 180;
                    break;
                }
                if (selected == 180)
                {
                    bestIndex = 183;
                    break;
                }
                if (selected == 181)
                {
                    bestIndex = 182;
                }
                break;
            case 2:
                //East

                if ((selected == 182) || (selected == 181) || (selected == 178))
                {
                    return false;
                }
                break;

            // South reverses those chains, with 179 and 178 dropping to the middle dozens 173 and
            // 176.
            default:
                //South

                if (selected == 183)
                {
                    bestIndex = 180;
                    break;
                }
                if (selected == 182)
                {
                    bestIndex = 181;
                    break;
                }
                if (selected == 181)
                {
                    bestIndex = 178;
                    break;
                }
                if (selected == 180)
                {
                    bestIndex = 179;
                    break;
                }
                if (selected == 179)
                {
                    bestIndex = 173;
                    break;
                }
                if (selected == 178)
                {
                    bestIndex = 176;
                }
                break;
        }
        if (bestIndex == -1)
        {
            // Only spots strictly beyond the cursor along the movement axis are considered.
            for (int candidate = 0; candidate <= 183; candidate++)
            {
                if (candidate != selected)
                {
                    switch (direction)
                    {
                        case 0:
                        {
                            if (slotX[candidate] >= cursorX)
                            {
                                continue;
                            }
                            break;
                        }
                        case 1:
                        {
                            if (slotY[candidate] >= cursorY)
                            {
                                continue;
                            }
                            break;
                        }
                        case 2:
                        {
                            if (slotX[candidate] <= cursorX)
                            {
                                continue;
                            }
                            break;
                        }
                        default:
                        {
                            if (slotY[candidate] <= cursorY)
                            {
                                continue;
                            }
                            break;
                        }
                    }
                    long dx = Math.abs(slotX[candidate] - cursorX);
                    long dy = Math.abs(slotY[candidate] - cursorY);
                    long distance = dx * dx + dy * dy;
                    // engine.newtonRoot receives the squared distance, with max(dx, dy) as its
                    // second argument. Its result is used as the candidate's distance in every
                    // comparison below.
                    long principal = engine.newtonRoot(distance, Math.max(dx, dy));
                    // Sideways offset relative to the distance, in 1/4096 units
                    long component = ((direction == 1 || direction == 3) ? dx : dy) << 12;
                    // For a move east with dx 30 and dy 10, a root of 31 gives 40960 / 31 = 1321,
                    // well inside the 2896 limit.
                    long ratio = component / principal;
                    // Within about 45 degrees of the movement direction
                    if (ratio <= 2896)
                    {
                        // A candidate inside the cone replaces an earlier one if it is closer. The
                        // first cone candidate also replaces any fallback found so far, even a
                        // nearer one, because bestRatio is still -1 at that point.
                        if (bestDistance == -1 || bestRatio == -1 || principal < bestDistance)
                        {
                            bestIndex = candidate;
                            bestDistance = principal;

                            bestRatio = ratio;
                        }
                        continue;
                    }
                    // Outside the cone, a spot is kept only as a fallback while no cone candidate
                    // has been found.
                    if (bestRatio == -1 && (bestDistance == -1 || principal < bestDistance))
                    {
                        bestIndex = candidate;
                        bestDistance = principal;
                    }
                }
            }
        }
        if (bestIndex != -1)
        {
            // A successful move sets only the target; the cursor glides there in later
            // updateSelection calls.
            selected = (short) bestIndex;
            targetX = slotX[selected];
            targetY = slotY[selected];
            updateLabels();
            blinkOn = true;
            blinkTimer = 0;
            clampScroll();
            return true;
        }
        return false;
    }

    /**
     * One betting tick: glides the cursor, blinks the highlight, handles held direction keys with
     * a repeat delay, opens the amount dialog on Fire and starts the spin on the right soft key.
     * Returns whether anything changed.
     */
    private final boolean updateSelection()
    {
        boolean changed = false;
        // With no credits left, only the popup is shown and the rest of the tick is skipped.
        if (engine.credits <= 0)
        {
            engine.showPopup(0, 1, engine.texts[26], 2, true);
            return true;
        }
        // While the cursor is still gliding the method returns early, so keys, Fire and the soft
        // key are not read until it arrives.
        if (cursorX != targetX || cursorY != targetY)
        {
            if (cursorX != targetX)
            {
                if (cursorX < targetX)
                {
                    cursorX += 4;
                    if (cursorX > targetX)
                    {
                        cursorX = targetX;
                    }
                }
                else
                {
                    cursorX -= 4;
                    if (cursorX < targetX)
                    {
                        cursorX = targetX;
                    }
                }
            }
            if (cursorY != targetY)
            {
                if (cursorY < targetY)
                {
                    cursorY += 4;
                    if (cursorY > targetY)
                    {
                        cursorY = targetY;
                    }
                }
                else
                {
                    cursorY -= 4;
                    if (cursorY < targetY)
                    {
                        cursorY = targetY;
                    }
                }
            }
            clampScroll();
            if (cursorX != targetX || cursorY != targetY)
            {
                return true;
            }
            changed = true;
        }
        blinkTimer++;

        // 256 >> 4 is 16 ticks per blink phase.
        if (blinkTimer >= 256 >> 4)
        {
            blinkTimer = 0;
            blinkOn = !blinkOn;
            changed = true;
        }
        // Direction keys are read only once idleTicks has run out. After key activity is seen, the
        // next 10 ticks only count idleTicks down, which gives held keys a repeat delay.
        if (engine.idleTicks <= 0)
        {
            if (engine.upHeld)
            {
                changed |= moveSelection(1);
                // When a move fails, the held flag is cleared, so a blocked key is not retried
                // every tick.
                if (!changed)
                {
                    engine.upHeld = false;
                }
            }
            else if (engine.downHeld)
            {
                changed |= moveSelection(3);
                if (!changed)
                {
                    engine.downHeld = false;
                }
            }
            else if (engine.leftHeld)
            {
                changed |= moveSelection(0);
                if (!changed)
                {
                    engine.leftHeld = false;
                }
            }
            else if (engine.rightHeld)
            {
                changed |= moveSelection(2);
                if (!changed)
                {
                    engine.rightHeld = false;
                }
            }
            if (engine.keyActivity)
            {
                engine.keyActivity = false;
                engine.idleTicks = 10;
            }
        }
        else
        {
            engine.idleTicks--;
        }
        if (engine.fireHeld)
        {
            engine.fireHeld = false;
            // Outside-bet conflicts are checked before the dialog opens, so a conflicting spot
            // never gets an amount.
            if (!validateBets())
            {
                return true;
            }
            // A new wager needs free credit, but an existing wager can still be edited with
            // nothing left.
            if ((placedIndex == -1) && (engine.credits - engine.totalBet <= 0))
            {
                engine.showPopup(0, 1, engine.texts[(engine.credits > 0) ? 25 : 26], 2, true);
                return true;
            }
            engine.evenStep = false;
            engine.minAmount = 0L;
            if (placedIndex != -1)
            {
                Wager wager = (Wager) wagers.elementAt(placedIndex);
                engine.amount = wager.amount;
                // The dialog maximum adds back the wager's own amount. With 100 credits, a total
                // bet of 60 and 25 of it on this spot, the spot can go up to 65.
                engine.maxAmount = (engine.credits - engine.totalBet) + wager.amount;
            }
            else
            {
                engine.amount = 0L;
                engine.maxAmount = engine.credits - engine.totalBet;
            }
            if (engine.maxAmount < 0L)
            {
                engine.maxAmount = 0L;
            }
            engine.showPopup(2, 4, engine.texts[34], 2, true);
            changed = true;
        }
        else if (engine.softRightHeld)
        {
            engine.softRightHeld = false;
            // The spin is refused while the bets exceed the credits, or while the total lies
            // outside smallStep to largeStep.
            if (engine.credits - engine.totalBet < 0)
            {
                engine.showPopup(0, 1, engine.texts[(engine.credits > 0) ? 25 : 26], 2, true);
                return true;
            }
            if (engine.totalBet < engine.smallStep())
            {
                engine.showPopup(0, 0, engine.texts[29] + engine.smallStep() + engine.texts[30], 2, true);
                return true;
            }
            if (engine.totalBet > engine.largeStep())
            {
                engine.showPopup(0, 0, engine.texts[27] + engine.largeStep() + engine.texts[28], 2, true);
                return true;
            }
            leftEnabled = false;
            rightEnabled = false;
            showBet = false;
            // The HUD credits drop by the stake now; startSpin settles the real balance, and it is
            // shown when the wheel stops.
            engine.displayedCredits = engine.credits - engine.totalBet;
            startSpin();
            changed = true;
        }
        return changed;
    }

    /**
     * Resets the animation, picks the winning number and settles every wager at once, before
     * anything is drawn. A losing wager's amount is taken from credits. A winning wager keeps its
     * stake and adds amount times payoutFor to winnings, which then go to credits; a 10 split on
     * 17 and 20 that hits adds 170.
     */
    private final void startSpin()
    {
        engine.subState = 3;
        spinSpeed = 128;
        spinFrame = 0;
        spinOffset = 0;
        // 82 is two cells in, so the strip starts with wheelOrder index 2 at x 57.
        wheelPos = 82;
        wheelFixed = wheelPos << 8;
        stopping = false;
        angleIndex = 90;
        wheelAngle = angleIndex << 8;
        waitTimer = 64;
        int count = wagers.size();
        engine.displayedWin = engine.winnings = 0;
        // The remainder lies between -36 and 36, and Math.abs folds it into 0 to 36.
        winningNumber = Math.abs(engine.random.nextInt() % 37);
        for (int i = 0; i < count; i++)
        {
            Wager wager = (Wager) wagers.elementAt(i);
            if (coversPocket(winningNumber, wager.spot))
            {
                engine.winnings += (wager.amount * payoutFor(wager.spot));
            }
            else
            {
                engine.credits -= wager.amount;
            }
        }
        engine.credits += engine.winnings;
    }

    /**
     * One spin tick. It waits out waitTimer at full speed, then waits for the ball angle to enter
     * the stop window, then places the strip so the remaining slowdown ends on the winning number.
     * From then on it lowers spinSpeed by 2 each tick until it reaches 0, when the result popup
     * appears. Returns whether anything moved or changed.
     */
    private final boolean updateSpin()
    {
        boolean changed = false;
        if (waitTimer <= 0)
        {
            if (stopping)
            {
                if (spinSpeed > 0)
                {
                    spinSpeed -= 2;
                    // Speed reaches 0 after 64 decrements. Only then are the settled win and
                    // credits shown.
                    if (spinSpeed <= 0)
                    {
                        engine.softLeftHeld = false;
                        engine.softRightHeld = false;
                        engine.displayedWin = engine.winnings;
                        engine.displayedCredits = engine.credits;
                        if (engine.winnings > 0)
                        {
                            showBet = false;
                            engine.showPopup(0, 3, engine.texts[31] + engine.winnings + engine.texts[32], 3, true);
                        }
                        else
                        {
                            engine.showPopup(0, 3, engine.texts[33], 3, true);
                        }
                        changed = true;
                    }
                }
            }
            else if (wheelAngle >= windowLow && wheelAngle <= windowHigh)
            {
                // From here the ball has 49920 units of slowdown left, so it rests between angle
                // 24832 and 26368, which is degree 97 to 103.
                stopping = true;
                int targetIndex = 0;
                for (int i = 0; i < 37; i++)
                {
                    if (wheelOrder[i] == winningNumber)
                    {
                        // Strip position at which the winning number's cell starts.
                        targetIndex = i * 41;
                        break;
                    }
                }
                // Backing off 42 pixels, one cell plus one pixel, puts the winning cell at x 99
                // when the strip rests. wheelPos (i - 2) * 41 + 40 gives reel i - 2 and slot 17,
                // so cells fall at 17, 58 and 99. Index 0 gives -42, which wraps to 1475.
                targetIndex -= 42;
                if (targetIndex < 0)
                {
                    targetIndex += 1517;
                }
                // Starting startOffset pixels early: the slowdown adds 158080 fixed-point units,
                // or 617.5 pixels, so wheelFixed ends at targetIndex << 8 plus 128 and wheelPos
                // lands exactly on targetIndex.
                wheelPos = targetIndex - startOffset;

                while (wheelPos < 0)
                {
                    wheelPos += 1517;
                }

                wheelFixed = wheelPos << 8;
            }
        }
        else
        {
            waitTimer--;
        }
        if (spinSpeed > 0)
        {

            // The strip moves 38 fixed-point units per unit of speed. The modulo keeps it within
            // one lap of 1517 pixels.
            wheelFixed = (wheelFixed + (spinSpeed * 38)) % 388352;
            wheelPos = wheelFixed >> 8;

            spinOffset += spinSpeed;
            spinFrame = spinOffset >> 8;
            // spinFrame cycles through 0, 1 and 2. Subtracting 768 rather than zeroing keeps the
            // leftover fraction.
            if (spinFrame > 2)
            {
                spinFrame = 0;
                spinOffset -= 768;
            }
            // At full speed the angle drops 1536 units per tick, one revolution every 60 ticks.
            wheelAngle -= spinSpeed * 12;
            if (wheelAngle < 0)
            {
                wheelAngle += 92160;
            }
            angleIndex = wheelAngle >> 8;
            // Scales table entries to an 80-pixel horizontal and a 32-pixel vertical radius. The
            // vertical entry is read 270 entries ahead, wrapping at 360.
            ballOffsetX = (80 * sinTable[angleIndex]) >> 10;
            ballOffsetY = (32 * sinTable[(angleIndex + 270) % 360]) >> 10;
            changed = true;
        }
        return changed;
    }

    /**
     * Runs when Fire is pressed on an outside spot. It marks the outside spots already wagered
     * plus the selected one, at index spot - 169, and refuses with a popup any set that covers
     * both red and black, both even and odd, both low and high, all three columns, or all three
     * dozens. Inside spots always pass.
     */
    private final boolean validateBets()
    {
        if (selected >= 169)
        {
            int count = wagers.size();

            boolean[] outsideBets = new boolean[15];
            outsideBets[selected - 169] = true;
            for (int i = 0; i < count; i++)
            {
                Wager wager = (Wager) wagers.elementAt(i);
                if (wager.spot >= 169)
                {
                    outsideBets[wager.spot - 169] = true;
                }
            }
            if (outsideBets[9] && outsideBets[10])
            {
                engine.showPopup(0, 0, engine.texts[42], 2, true);
                return false;
            }
            if (outsideBets[11] && outsideBets[12])
            {
                engine.showPopup(0, 0, engine.texts[43], 2, true);
                return false;
            }
            if (outsideBets[13] && outsideBets[14])
            {
                engine.showPopup(0, 0, engine.texts[44], 2, true);
                return false;
            }
            if (outsideBets[0] && outsideBets[1] && outsideBets[2])
            {
                engine.showPopup(0, 0, engine.texts[45], 2, true);
                return false;
            }
            // Each dozen counts if either of its two spots is marked: 172 or 175, 173 or 176, 174
            // or 177.
            if ((outsideBets[3] || outsideBets[6]) && (outsideBets[4] || outsideBets[7]) && (outsideBets[5] || outsideBets[8]))
            {
                engine.showPopup(0, 0, engine.texts[46], 2, true);
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a spot index wins for the given number, using the same index arithmetic as
     * computeSlotPos and drawCovered. For corner spot 100, p = (3 * 3 >> 1) + 2 = 6, so it covers
     * 2, 3, 5 and 6.
     */
    private boolean coversPocket(int number, int slotRegion)
    {
        if (slotRegion <= 36)
        {
            return number == slotRegion;
        }
        if (slotRegion <= 72)
        {
            int p = slotRegion - 36;
            if (slotRegion <= 39)
            {
                // Splits 37 to 39 join 0 with pocket 1, 2 or 3.
                return number == 0 || number == p;
            }
            return number == p - 3 || number == p;
        }
        if (slotRegion <= 96)
        {
            int p = ((((slotRegion - 73) * 3) >> 1) + 2);
            return number == p || number == p - 1;
        }
        if (slotRegion <= 120)
        {
            int p = ((((slotRegion - 97) * 3) >> 1) + 2);
            if (slotRegion <= 98)
            {
                return number == 0 || number == p || number == p - 1;
            }
            return number == p - 3 || number == p - 4 || number == p || number == p - 1;
        }
        if (slotRegion <= 132)
        {
            int p = ((slotRegion - 121) * 3) + 1;
            return number == p || number == p + 1 || number == p + 2;
        }
        if (slotRegion <= 144)
        {
            int p = ((slotRegion - 133) * 3) + 1;
            if (slotRegion == 133)
            {
                return number == 0 || number == p || number == p + 1 || number == p + 2;
            }
            return number == p - 3 || number == p - 2 || number == p - 1 || number == p || number == p + 1 || number == p + 2;
        }
        if (slotRegion <= 156)
        {
            int p = ((slotRegion - 145) * 3) + 1;
            return number == p || number == p + 1 || number == p + 2;
        }
        if (slotRegion <= 168)
        {
            int p = ((slotRegion - 157) * 3) + 1;
            if (slotRegion == 157)
            {
                return number == 0 || number == p || number == p + 1 || number == p + 2;
            }
            return number == p - 3 || number == p - 2 || number == p - 1 || number == p || number == p + 1 || number == p + 2;
        }
        switch (slotRegion)       
        {
            case 169:
            {
                int p = 1;
                int i = 0;
                while (i < 12)
                {
                    if (number == p)
                    {
                        return true;
                    }
                    p += 3;
                    i++;
                }
                break;
            }
            case 170:
            {
                int p = 2;
                int i = 0;
                while (i < 12)
                {
                    if (number == p)
                    {
                        return true;
                    }
                    p += 3;
                    i++;
                }
                break;
            }
            case 171:
            {
                int p = 3;
                int i = 0;
                while (i < 12)
                {
                    if (number == p)
                    {
                        return true;
                    }
                    p += 3;
                    i++;
                }
                break;
            }
            case 172:
            case 175:
            {
                int p = 1;
                int i = 0;
                while (i < 12)
                {
                    if (number == p + i)
                    {
                        return true;
                    }
                    i++;
                }
                break;
            }
            case 173:
            case 176:
            {
                int p = 13;
                int i = 0;
                while (i < 12)
                {
                    if (number == p + i)
                    {
                        return true;
                    }
                    i++;
                }
                break;
            }
            case 174:
            case 177:
            {
                int p = 25;
                int i = 0;
                while (i < 12)
                {
                    if (number == p + i)
                    {
                        return true;
                    }
                    i++;
                }
                break;
            }
            case 178:
                // Outside bets lose on 0. The explicit test keeps 0 out of black and even, which
                // isRed and % 2 alone would let in.
                return number != 0 && isRed(number);
            case 179:
                return number != 0 && !isRed(number);
            case 180:
                return number != 0 && (number % 2 == 0);
            case 181:
                return number != 0 && (number % 2 != 0);
            case 182:
                return number >= 1 && number <= 18;
            case 183:
                return number >= 19 && number <= 36;
        }
        // Columns and dozens fall through here when their loop finds no match.
        return false;
    }

    /**
     * Refreshes the tooltip state for the selected spot. When the spot has a wager, it sets
     * placedIndex and amountText from it; otherwise placedIndex becomes -1 and amountText is left
     * unchanged, since paint then shows only oddsText. A split, for example, gets "17:1".
     */
    private final void updateLabels()
    {
        int count = wagers.size();
        for (int i = 0; i < count; i++)
        {
            Wager wager = (Wager) wagers.elementAt(i);
            if (wager.spot == selected)
            {
                placedIndex = i;
                amountText = String.valueOf(wager.amount);
                oddsText = new StringBuffer().append(payoutFor(selected)).append(":1").toString();
                return;
            }
        }
        oddsText = new StringBuffer().append(payoutFor(selected)).append(":1").toString();
        placedIndex = -1;
    }

    /**
     * Item ids for the in-game menu. enter creates the array, and it is passed to engine.showMenu
     * and toggleSoundItem.
     */
    private int[] menuItems;

    /**
     * Receives menu results; type 2 matches the showMenu call in update. The left soft key is
     * re-enabled whatever was chosen, and only a confirmed choice has any effect.
     */
    public final void handleEvent(int type, int itemId, boolean confirmed) {
        switch (type) {
            case 2:
                leftEnabled = true;
                if (confirmed)
                {
                    switch (itemId)
                    {
                        case 15:
                            engine.showPopup(1, 2, engine.texts[35], 2, true);
                            break;
                        case 16:
                            clearBets();
                            break;
                        case 17:
                            engine.showPopup(0, 0, engine.texts[41], 2, true);
                            break;
                        // 22 and 23 both flip musicMode between 0 and 1 and stop or start the
                        // music, then update the menu entries, save, and leave the menu open.
                        case 22:
                        case 23:
                            if (engine.musicMode == 1)
                            {
                                engine.musicMode = 0;
                                engine.stopMusic();
                            }
                            else
                            {
                                engine.musicMode = 1;
                                engine.playIngameMusic();
                            }
                            engine.toggleSoundItem(menuItems);
                            engine.saveGame();
                            engine.menuOpen = true;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * In sub-state 5 the right soft key drops the preview image and returns to betting.
     */
    private final boolean handleResume()
    {
        if (engine.softRightHeld)
        {
            engine.softRightHeld = false;
            engine.previewImage = null;
            resetBetting();
            return true;
        }
        return false;
    }

    /**
     * Returns to the betting sub-state with the HUD and soft keys restored. Wagers and totalBet
     * are left as they are, so the previous round's chips stay on the table for the next spin.
     */
    private final void resetBetting()
    {
        leftEnabled = true;
        rightEnabled = true;
        engine.subState = 2;
        showBet = true;
        blinkOn = true;
        blinkTimer = 0;
    }

    /**
     * Dispatches one tick by sub-state and returns whether anything changed. The left soft key
     * opens the menu only while leftEnabled is set, and leftEnabled stays cleared until
     * handleEvent receives the result.
     */
    public final boolean update()
    {
        switch (engine.subState)
        {
            case 2:
            {
                if (leftEnabled && engine.softLeftHeld)
                {
                    engine.showMenu(2, null, menuItems, 0, true, true);
                    leftEnabled = false;
                    return true;
                }
                return updateSelection();
            }
            case 3:
                return updateSpin();
            case 5:
                return handleResume();
        }
        return false;
    }

    /**
     * Removes every chip and zeroes the total. The cursor and its target stay where they are.
     */
    private final void clearBets()
    {
        wagers.removeAllElements();
        placedIndex = -1;
        engine.totalBet = 0L;
    }

    /**
     * Handles the outcome of popups and dialogs, by action number.
     */
    public void handleAction(int action, boolean confirmed)
    {
        switch (action)
        {
            case 1:
            {
                if (engine.credits <= 0)
                {
                    // When out of credits, the balance and its display restart at 100.
                    engine.displayedCredits = engine.credits = 100L;
                }
                break;
            }
            case 3:
            {
                // When engine.updateLevel returns true, a further popup with text 38 is shown
                // instead of resuming; otherwise betting resumes at once.
                if (engine.updateLevel())
                {
                    engine.showPopup(0, 5, engine.texts[38], 2, true);
                    break;
                }
                resetBetting();
                break;
            }
            case 4:
            {
                // A cancelled amount dialog leaves the wagers unchanged.
                if (!confirmed)
                {
                    return;
                }
                if (placedIndex != -1)
                {
                    Wager wager = (Wager) wagers.elementAt(placedIndex);
                    // An amount of 0 or less removes the wager and takes its amount off totalBet.
                    if (engine.amount <= 0L)
                    {
                        engine.totalBet -= wager.amount;
                        wagers.removeElementAt(placedIndex);
                        placedIndex = -1;
                        return;
                    }
                    long old = wager.amount;
                    // The limit check swaps the old amount for the new one: a total of 50 with 20
                    // on this spot and a new amount of 35 tests 65 against largeStep.
                    if (engine.totalBet - old + engine.amount > engine.largeStep())
                    {
                        engine.showPopup(0, 0, engine.texts[27] + engine.largeStep() + engine.texts[28], 2, true);
                        return;
                    }
                    wager.amount = engine.amount;
                    amountText = String.valueOf(wager.amount);
                    engine.applyTier(wager);
                    engine.totalBet += wager.amount - old;
                }
                else
                {
                    // Confirming 0 on an empty spot adds nothing.
                    if (engine.amount <= 0L)
                    {
                        return;
                    }
                    if (engine.totalBet + engine.amount > engine.largeStep())
                    {
                        engine.showPopup(0, 0, engine.texts[27] + engine.largeStep() + engine.texts[28], 2, true);
                        return;
                    }
                    Wager wager = new Wager(selected, engine.amount);
                    wagers.addElement(wager);
                    placedIndex = wagers.indexOf(wager);
                    amountText = String.valueOf(wager.amount);
                    // oddsText is rebuilt here because updateLabels is not called after a wager is
                    // added.
                    oddsText = new StringBuffer().append(payoutFor(selected)).append(":1").toString();
                    engine.applyTier(wager);
                    engine.totalBet += wager.amount;
                }
                break;
            }
            case 5:
                // Loads the preview for engine.unlockedLevel; handleResume then waits in sub-state
                // 5 for the right soft key.
                engine.loadPreview(engine.unlockedLevel);
                break;
            case 2:
            {
                if (confirmed)
                {
                    engine.closeScreen();
                }
                break;
            }
        }
    }

    /**
     * Drops the image references loaded in enter. enter reloads them, and rebuilds the board and
     * tables, if the screen is entered again.
     */
    public final void exit()
    {
        tableImage = null;
        highImage = null;
        backImage = null;
        animImage = null;
        frontImage = null;
        digitsImage = null;
        bgImage = null;
    }
}
