/*
 * Runs a two-dice betting table: the player steers a cursor over 25 cells, stakes amounts on them,
 * rolls, and is paid from a fixed odds table. The canvas calls enter once, then update each tick
 * and paint to draw, both dispatching on game.subState (2 betting, 3 rolling, 5 level preview).
 * Popup and menu results come back through handleAction and handleEvent. Bets are Wager objects in
 * the bets Vector, at most one per cell. game.totalBet tracks their sum while the stakes stay
 * inside game.credits until startRoll settles them. Cell 23 is special: its wager can survive a
 * roll unresolved and then stays locked on the table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SicBoTable implements GameScreen {
    public GameCanvas game;
    /**
     * Horizontal shift that centres the 240-pixel-wide table artwork; it is added to every table x
     * coordinate when drawing.
     */
    public int xOffset = 0;
    /**
     * Item ids given to showMenu and handed to toggleSoundItem whenever the sound setting changes.
     */
    private int[] menuItems;
    /**
     * At most one wager per cell, because firing on an occupied cell edits its wager instead of
     * adding one; wagers stay here across rounds.
     */
    private Vector bets;
    private Image tableImage;
    private Image animImage;
    private Image diceImage;
    /**
     * Index 0..24 of the selected cell.
     */
    private short cursor;
    /**
     * Centre of each cell in table-image coordinates, filled by layoutCells; the screen position
     * adds xOffset and subtracts scrollY.
     */
    private short[] cellX = new short[25];
    private short[] cellY = new short[25];
    /**
     * Output slots of computeCell, copied out by layoutCells.
     */
    private int scratchX;
    private int scratchY;
    /**
     * Drawn cursor position, which glides 4 pixels per tick toward targetX/targetY, the centre of
     * the selected cell.
     */
    private int curX;
    private int curY;
    private int targetX;
    private int targetY;
    /**
     * Vertical scroll of the table, kept within -60..maxScroll by clampScroll.
     */
    private int scrollY;
    private int maxScroll;
    /**
     * Position in bets of the wager on the selected cell, or -1 when it has none; betText only
     * matters when this is not -1.
     */
    private int betIndex;
    private String betText;
    private String oddsText;
    /**
     * Roll result, ordered so die1 >= die2.
     */
    private int die1;
    private int die2;
    private int diceX;
    private int diceY;
    /**
     * Dice animation position in 8-bit fixed point; diceX/diceY hold the integer part.
     */
    private int fixX;
    private int fixY;
    /**
     * Animation frame 0..5; tick counts ticks between frame steps, and rollTicks counts ticks of
     * the whole throw.
     */
    private int frame;
    private int tick;
    private int rollTicks;
    private int velX;
    private int velY;
    private boolean rollDone;
    /**
     * True while a cell-23 wager stands unresolved after a roll; it then cannot be edited or
     * cleared, and leaving the table forfeits it.
     */
    private boolean hasBigBet;
    /**
     * How the last resolved cell-23 wager ended, used for the message in returnToBetting.
     */
    private boolean bigBetWon;
    /**
     * Soft-key labels and actions: both are off during a roll, and the left one stays off while
     * the menu it opened is shown.
     */
    private boolean leftEnabled;
    private boolean rightEnabled;
    /**
     * Selects whether the panel shows the total bet or the last win.
     */
    private boolean showBet;

    public SicBoTable(GameCanvas gameCanvas) {
        game = gameCanvas;
        // Centres the 240-pixel table: a 320-pixel screen gives (320 - 240) >> 1 = 40, and a
        // narrower screen gives a negative offset.
        xOffset = (gameCanvas.screenWidth - 240) >> 1;
    }

    public void paint(Graphics g) {
        // The table and its chips are drawn underneath both the betting and the rolling states.
        if (game.subState == 2 || game.subState == 3) {
            int i;
            // Fills the margins beside a centred table before the table image covers the middle.
            if (xOffset != 0) {
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                g.setColor(18196);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            }
            g.drawImage(tableImage, xOffset, -scrollY, Graphics.LEFT | Graphics.TOP);
            int size = bets.size();
            // Each chip is a 15-pixel tile picked by chipTier and centred on its cell, hence the
            // -7.
            for (i = 0; i < size; i++) {
                Wager wager = (Wager)bets.elementAt(i);
                game.drawClipped(g, game.chipsImage,
                    wager.chipTier * 15, 0, 15, 15,
                    cellX[wager.spot] - 7 + xOffset, cellY[wager.spot] - 7 - scrollY);
            }
        }

        switch (game.subState) {
            case 2:
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                g.drawImage(game.cursorImage, curX - 4 + xOffset, curY - 0 - scrollY, Graphics.LEFT | Graphics.TOP);
                // The tooltip waits until the glide has finished; with a wager it shows the amount
                // over the odds, otherwise the odds alone.
                if (curX == targetX && curY == targetY) {
                    game.drawTooltip(g,
                        curX - 4 + 17 + xOffset,
                        curY - scrollY - 0 + 24,
                        17, 24,
                        betIndex != -1 ? betText : oddsText,
                        betIndex != -1 ? oddsText : null);
                }
                drawPanel(g);
                break;
            case 3:
                // While thrown, both dice use the same sheet of six 30x32 frames; the second runs
                // three frames out of step and sits 15 left and 32 down.
                if (!rollDone) {
                    game.drawClipped(g, animImage,
                        frame * 30, 0, 30, 32,
                        diceX, diceY);
                    game.drawClipped(g, animImage,
                        ((frame + 3) % 6) * 30, 0, 30, 32,
                        diceX - 15, diceY + 32);
                    drawPanel(g);
                } else {
                    // After the throw the two 66-pixel faces sit in a 153-wide dialog below the
                    // popup: 7 + 66 + 7 + 66 + 7 = 153.
                    drawPanel(g);
                    int dialogW = 153;
                    int dialogH = 80;
                    int dialogY = game.popupY + game.popupHeight + 21;
                    int dX = (game.screenWidth - dialogW) >> 1;
                    game.drawDialog(g, dX, dialogY, dialogW, dialogH, false);
                    int dx = dX + 7;
                    int dy = dialogY + 7;
                    drawDie(g, dx, dy, die1);
                    drawDie(g, dx + 66 + 7, dy, die2);
                }
                break;
            case 5:
                game.paintPreview(g);
                break;
        }
    }

    /**
     * Draws a blank 66x66 face, then 15x15 pips taken from x = 66 in the dice sheet, centred 16,
     * 33 or 49 pixels into the face (subtracting 7 centres the tile). Odd counts get the middle
     * pip, every count above 1 gets one diagonal, 4 and up the other diagonal, and 6 the two
     * middle-side pips, so 5 is the middle plus four corners.
     */
    private final void drawDie(Graphics g, int x, int y, int pips) {
        game.drawClipped(g, diceImage, 0, 0, 66, 66, x, y);
        int half = 33;
        int quarter = 16;
        int center = 7;
        if ((pips & 1) != 0) {
            game.drawClipped(g, diceImage, 66, 0, 15, 15,
                x + half - center, y + half - center);
        }
        if (pips != 1) {
            game.drawClipped(g, diceImage, 66, 0, 15, 15,
                x + quarter - center, y + half + quarter - center);
            game.drawClipped(g, diceImage, 66, 0, 15, 15,
                x + half + quarter - center, y + quarter - center);
        }
        if (pips >= 4) {
            game.drawClipped(g, diceImage, 66, 0, 15, 15,
                x + quarter - center, y + quarter - center);
            game.drawClipped(g, diceImage, 66, 0, 15, 15,
                x + half + quarter - center, y + half + quarter - center);
        }
        if (pips == 6) {
            game.drawClipped(g, diceImage, 66, 0, 15, 15,
                x + quarter - center, y + half - center);
            game.drawClipped(g, diceImage, 66, 0, 15, 15,
                x + half + quarter - center, y + half - center);
        }
    }

    /**
     * Per-tick step; returns true when something changed that needs repainting.
     */
    public final boolean update() {
        switch (game.subState) {
            case 2:
                // Soft-left opens the game menu once; leftEnabled stays off until handleEvent
                // reports the menu closed, so a held key does not reopen it.
                if (leftEnabled && game.softLeftHeld) {
                    game.showMenu(2, null, menuItems, 0, true, true);
                    leftEnabled = false;
                    return true;
                }
                return updateBetting();
            case 3:
                return updateRolling();
            case 5:
                return finishRound();
            default:
                return false;
        }
    }

    /**
     * Prepares a fresh table: loads the artwork, lays out the cells, drops all bets including any
     * standing cell-23 wager, and starts betting. With no credits it at once raises the popup
     * whose action 1 refills the purse to 100.
     */
    public final void enter() {
        hasBigBet = false;
        showBet = true;
        rightEnabled = true;
        leftEnabled = true;
        menuItems = new int[]{16, 22, 17, 15};
        game.toggleSoundItem(menuItems);
        tableImage = game.loadImage(tableImage, "/c_table.png");
        animImage = game.loadImage(animImage, "/c_danim.png");
        diceImage = game.loadImage(diceImage, "/c_dice.png");
        resetTable();
        game.subState = 2;
        game.playIngameMusic();
        if (game.credits <= 0L) {
            game.showPopup(0, 1, game.texts[26], 2, true);
        }
    }

    /**
     * Releases the three table images; enter loads them again.
     */
    public final void exit() {
        tableImage = null;
        animImage = null;
        diceImage = null;
    }

    /**
     * The top strip shows credits and either the total bet or the last win. The bottom strip shows
     * the soft-key labels, hidden while a popup or the menu covers them.
     */
    private final void drawPanel(Graphics g) {
        game.drawClipped(g, game.guiImage, 0, 0, 240, 60, 0, 0);
        game.drawClipped(g, game.guiImage, 0, 56, 240, 24, 0, game.screenHeight - 24);

        if (!game.popupOpen && !game.menuOpen) {
            if (leftEnabled) {
                game.font.drawText(g, 5, game.screenHeight - 24 + 8, (byte)0, game.texts[10]);
            }
            if (rightEnabled) {
                game.font.drawText(g, game.screenWidth - 5, game.screenHeight - 24 + 8, (byte)1, game.texts[11]);
            }
        }

        game.drawNumber(g, game.displayedCredits, 14, 12, 96, 1);
        game.font.drawText(g, 61, 40, (byte)2, game.texts[7]);
        game.drawNumber(g, showBet ? game.totalBet : game.displayedWin, 131, 12, 96, 1);
        game.font.drawText(g, 178, 40, (byte)2, game.texts[showBet ? 8 : 9]);
    }

    /**
     * Must run after tableImage is loaded, since maxScroll depends on its height; the extra 24
     * lets the table's bottom scroll above the bottom bar. The cursor starts on cell 15 with no
     * glide pending.
     */
    private final void resetTable() {
        layoutCells();
        maxScroll = tableImage.getHeight() + 24 - game.screenHeight;

        cursor = 15;
        curX = cellX[cursor];
        curY = cellY[cursor];
        targetX = curX;
        targetY = curY;
        clampScroll();

        // Credits are left alone and only the bet total is cleared, because stakes are not taken
        // from credits until a roll.
        bets = new Vector(12);
        game.totalBet = 0L;
        game.displayedCredits = game.credits;
        refreshSelection();
    }

    private final void layoutCells() {
        for (int i = 0; i <= 24; i++) {
            computeCell(i);
            cellX[i] = (short)scratchX;
            cellY[i] = (short)scratchY;
        }
    }

    /**
     * Cells sit on a grid of 17-pixel units with 2-pixel gaps (19 per step), 7 pixels from the
     * left; a cell spans cols units, and offset counts cells of that width. Row centres are at 24
     * + 38 * row. For example, index 9 is row 2, cols 2, offset 1: w = (34 + 2) >> 1 = 18, x = 7 +
     * 38 + 18 = 63, y = 100.
     */
    private final void computeCell(int index) {
        int row;
        int cols;
        int offset;
        if (index <= 3) {
            row = 0;
            cols = 3;
            offset = index;
            scratchX = 7 + offset * 19 + 8;
        } else if (index <= 7) {
            row = 1;
            cols = 3;
            offset = index - 4;
        } else if (index <= 13) {
            row = 2;
            cols = 2;
            offset = index - 8;
        } else if (index <= 16) {
            row = 3;
            cols = 4;
            offset = index - 14;
        } else if (index <= 18) {
            row = 4;
            cols = 6;
            offset = index - 17;
        } else if (index <= 20) {
            // Cells 19 and 20, like 21 and 22 below, sit at the left and right ends of their row:
            // offsets 0 and 3 at three-unit width.
            row = 5;
            cols = 3;
            offset = index == 19 ? 0 : 3;
        } else if (index <= 22) {
            row = 6;
            cols = 3;
            offset = index == 21 ? 0 : 3;
        } else {
            // Cell 23 is placed by hand at x 120, between the row 5 centre (214) and the row 6
            // centre (252).
            if (index == 23) {
                scratchX = 120;
                scratchY = 234;
                return;
            }
            // Cell 24 spans all 12 units, giving x = 7 + 113 = 120 and y = 290.
            row = 7;
            cols = 12;
            offset = 0;
        }

        // Half the cell width; the shift binds after the additions, so for cols 3 this is (51 + 4)
        // >> 1 = 27.
        int w = (cols * 17 + (cols - 1) * 2 >> 1);
        scratchX = 7 + offset * cols * 19 + w;
        scratchY = 6 + row * 38 + 18;
    }

    /**
     * Odds label for the tooltip; cell 23 pays differently by pair, so it lists both rates as "9:1
     * 7:1".
     */
    private final String describeBet(int spot) {
        if (spot != 23) {
            return new StringBuffer().append(oddsFor(spot, 1)).append(":1").toString();
        }
        return new StringBuffer()
            .append(oddsFor(spot, 4)).append(":1 ")
            .append(oddsFor(spot, 5)).append(":1")
            .toString();
    }

    /**
     * Net payout per unit staked: a winner keeps its stake and gains amount times this. Only cell
     * 23 uses value, the larger die, which for its winning doubles is the pair value: 3 or 4 pays
     * 9, 2 or 5 pays 7. The final 5 is for cell 24.
     */
    private final int oddsFor(int spot, int value) {
        if (spot <= 8) return 15;
        if (spot <= 12) return 30;
        if (spot <= 16) return 15;
        if (spot == 17) return 4;
        if (spot == 18) return 7;
        if (spot <= 20) return 30;
        if (spot <= 22) return 15;
        if (spot == 23) return value == 4 || value == 3 ? 9 : 7;
        return 5;
    }

    /**
     * Centres the cursor vertically, then limits the scroll. -60 keeps the table top just below
     * the 60-pixel top panel, and maxScroll keeps its bottom above the bottom bar. Example: on a
     * 320-high screen, curY 138 gives 138 - 160 = -22, which stays as is.
     */
    private final void clampScroll() {
        scrollY = curY - (game.screenHeight >> 1);
        if (scrollY < -60) {
            scrollY = -60;
        } else if (scrollY > maxScroll) {
            scrollY = maxScroll;
        }
    }

    /**
     * Direction 0 is left, 1 up, 2 right, 3 down. Returns true and re-targets the glide when a
     * cell is chosen. Returns false when none lies that way, which lets updateBetting drop the
     * held key.
     */
    private final boolean moveCursor(int dir) {
        int selected = -1;
        long bestDistance = -1L;
        long bestScore = -1L;

        // Cells in rows 3 and 4 get their sideways neighbours set by hand, and cells at either end
        // of a row cannot move further that way.
        switch (dir) {
            case 0:
                if (cursor == 15) selected = 14;
                else if (cursor == 16) selected = 15;
                else if (cursor == 18) selected = 17;
                else if (cursor == 0 || cursor == 4 || cursor == 8 || cursor == 14 ||
                         cursor == 17 || cursor == 19 || cursor == 21 || cursor == 24) {
                    return false;
                }
                break;
            case 2:
                if (cursor == 14) selected = 15;
                else if (cursor == 15) selected = 16;
                else if (cursor == 17) selected = 18;
                else if (cursor == 3 || cursor == 7 || cursor == 13 || cursor == 16 ||
                         cursor == 18 || cursor == 20 || cursor == 22 || cursor == 24) {
                    return false;
                }
                break;
        }

        // Otherwise the nearest cell strictly in the chosen direction wins, preferring cells
        // within 45 degrees of the axis. Once an in-cone cell is found, cells outside the cone are
        // no longer taken, and the first in-cone cell replaces any earlier out-of-cone pick even
        // if it is farther. Ties keep the lower index because the comparison is strict.
        if (selected == -1) {
            for (int i = 0; i <= 24; i++) {
                if (i == cursor) continue;
                switch (dir) {
                    case 0:
                        // Compares against curX/curY, which equal the selected cell's centre,
                        // because updateBetting only calls this once the glide has arrived.
                        if (cellX[i] >= curX) continue;
                        break;
                    case 1:
                        if (cellY[i] >= curY) continue;
                        break;
                    case 2:
                        if (cellX[i] <= curX) continue;
                        break;
                    default:
                        if (cellY[i] <= curY) continue;
                        break;
                }
                long dx = Math.abs(cellX[i] - curX);
                long dy = Math.abs(cellY[i] - curY);
                // Distance is newtonRoot of the squared length, seeded with the longer side.
                long distance = game.newtonRoot(dx * dx + dy * dy, Math.max(dx, dy));
                // sideways deviation over distance in 12-bit fixed point; 2896 is about sin(45 degrees)
                long score = ((dir != 1 && dir != 3) ? (dy << 12) : (dx << 12)) / distance;
                // Example: moving up from cell 15 at (120, 138) to cell 10 at (101, 100) gives dx
                // 19 and dy 38; with a distance near 42 the score is about 19 * 4096 / 42 = 1853,
                // inside the cone.
                if (score <= 2896L) {
                    if (bestDistance == -1L || bestScore == -1L || distance < bestDistance) {
                        selected = i;
                        bestDistance = distance;
                        bestScore = score;
                    }
                } else if (bestScore == -1L && (bestDistance == -1L || distance < bestDistance)) {
                    selected = i;
                    bestDistance = distance;
                }
            }
        }

        // Only the target changes here; updateBetting glides curX/curY to it over the next ticks.
        if (selected != -1) {
            cursor = (short)selected;
            targetX = cellX[cursor];
            targetY = cellY[cursor];
            refreshSelection();
            clampScroll();
            return true;
        }
        return false;
    }

    /**
     * Finds the wager on the selected cell by linear search and fills the tooltip texts. With no
     * match, betText keeps its old value, which the tooltip ignores while betIndex is -1.
     */
    private final void refreshSelection() {
        int count = bets.size();
        Wager wager = null;
        for (int i = 0; i < count; i++) {
            wager = (Wager)bets.elementAt(i);
            if (wager.spot == cursor) {
                betIndex = i;
                betText = String.valueOf(wager.amount);
                oddsText = describeBet(cursor);
                return;
            }
        }
        oddsText = describeBet(cursor);
        betIndex = -1;
    }

    /**
     * In the preview state the right soft key drops the preview image and goes back to betting.
     */
    private final boolean finishRound() {
        if (game.softRightHeld) {
            game.softRightHeld = false;
            game.previewImage = null;
            returnToBetting();
            return true;
        }
        return false;
    }

    /**
     * Runs once per tick while betting, in this order: the no-credit check, the cursor glide,
     * direction input, then fire (set an amount) or soft-right (roll).
     */
    private final boolean updateBetting() {
        boolean redraw = false;
        // With no credits, each tick raises the refill popup (action 1) and nothing else runs.
        if (game.credits <= 0L) {
            game.showPopup(0, 1, game.texts[26], 2, true);
            return true;
        }

        // Each axis steps 4 pixels and snaps on overshoot, so 120 toward 101 goes 116, 112, 108,
        // 104, 101; input waits until the glide ends.
        if (curX != targetX || curY != targetY) {
            if (curX != targetX) {
                if (curX < targetX) {
                    curX += 4;
                    if (curX > targetX) curX = targetX;
                } else {
                    curX -= 4;
                    if (curX < targetX) curX = targetX;
                }
            }
            if (curY != targetY) {
                if (curY < targetY) {
                    curY += 4;
                    if (curY > targetY) curY = targetY;
                } else {
                    curY -= 4;
                    if (curY < targetY) curY = targetY;
                }
            }
            clampScroll();
            redraw = true;
            if (curX != targetX || curY != targetY) return true;
        }

        // idleTicks limits the repeat rate: a held key makes one cell move, and keyActivity, when
        // raised, arms a 10-tick pause before the next. A failed move clears the held flag so that
        // key is not retried every tick.
        if (game.idleTicks <= 0) {
            if (game.upHeld) {
                redraw |= moveCursor(1);
                if (!redraw) game.upHeld = false;
            } else if (game.downHeld) {
                redraw |= moveCursor(3);
                if (!redraw) game.downHeld = false;
            } else if (game.leftHeld) {
                redraw |= moveCursor(0);
                if (!redraw) game.leftHeld = false;
            } else if (game.rightHeld) {
                redraw |= moveCursor(2);
                if (!redraw) game.rightHeld = false;
            }

            if (game.keyActivity) {
                game.keyActivity = false;
                game.idleTicks = 10;
            }
        } else {
            game.idleTicks--;
        }

        // Fire opens the amount popup (action 4) for the selected cell. It is refused when a new
        // wager has no unstaked credit left, or when the cell holds a standing cell-23 wager,
        // which is locked.
        if (game.fireHeld) {
            game.fireHeld = false;
            if (betIndex == -1 && game.credits - game.totalBet <= 0L) {
                game.showPopup(0, 1, game.texts[game.credits > 0L ? 25 : 26], 2, true);
                return true;
            }
            if (betIndex != -1 && cursor == 23 && hasBigBet) {
                game.showPopup(0, 0, game.texts[57], 2, true);
                return true;
            }
            game.evenStep = false;
            game.minAmount = 0L;
            if (betIndex != -1) {
                Wager wager = (Wager)bets.elementAt(betIndex);
                game.amount = wager.amount;
                // An existing wager may reuse its own stake: with 100 credits, 30 staked in all
                // and 10 of it on this cell, the limit is 100 - 30 + 10 = 80.
                game.maxAmount = game.credits - game.totalBet + wager.amount;
            } else {
                game.amount = 0L;
                game.maxAmount = game.credits - game.totalBet;
            }
            if (game.maxAmount < 0L) game.maxAmount = 0L;
            game.showPopup(2, 4, game.texts[34], 2, true);
            redraw = true;
        } else if (game.softRightHeld) {
            game.softRightHeld = false;
            if (game.credits - game.totalBet < 0L) {
                game.showPopup(0, 1, game.texts[game.credits > 0L ? 25 : 26], 2, true);
                return true;
            }
            if (game.totalBet < game.smallStep()) {
                game.showPopup(0, 0,
                    new StringBuffer().append(game.texts[29]).append(game.smallStep()).append(game.texts[30]).toString(),
                    2, true);
                return true;
            }
            if (game.totalBet > game.largeStep()) {
                game.showPopup(0, 0,
                    new StringBuffer().append(game.texts[27]).append(game.largeStep()).append(game.texts[28]).toString(),
                    2, true);
                return true;
            }
            leftEnabled = false;
            rightEnabled = false;
            showBet = false;
            game.displayedCredits = game.credits - game.totalBet;
            startRoll();
            redraw = true;
        }

        return redraw;
    }

    /**
     * Decides and settles the roll up front; the animation that follows only reveals it. The dice
     * fly from the bottom-right corner to (-30, -32), just off the top-left, in 48 ticks. On a
     * 240-wide screen, velX = (-270 << 8) / 48 = -1440, and 61440 - 48 * 1440 = -7680, which is
     * -30.
     */
    private final void startRoll() {
        game.subState = 3;
        tick = 0;
        rollTicks = 0;
        // Random start frame 0..5; the absolute value keeps a negative remainder in range.
        frame = Math.abs(game.random.nextInt() % 6);
        diceX = game.screenWidth;
        diceY = game.screenHeight;
        // dice position and velocity in 8-bit fixed point, reaching the target in 48 ticks
        fixX = diceX << 8;
        fixY = diceY << 8;
        velX = (-diceX - 30 << 8) / 48;
        velY = (-diceY - 32 << 8) / 48;
        rollDone = false;

        int count = bets.size();
        game.winnings = 0L;
        game.displayedWin = 0L;
        // Each die is 1..6; the swap puts the larger first, which oddsFor relies on for cell 23.
        die1 = Math.abs(game.random.nextInt() % 6) + 1;
        die2 = Math.abs(game.random.nextInt() % 6) + 1;
        if (die2 > die1) {
            int tmp = die1;
            die1 = die2;
            die2 = tmp;
        }
        // Recomputed below: true only if a cell-23 wager survives this roll.
        hasBigBet = false;

        // Stakes never left credits, so a loser is subtracted and a winner only adds amount times
        // odds; 10 on cell 17 with a seven adds 40.
        for (int i = 0; i < count; i++) {
            Wager wager = (Wager)bets.elementAt(i);
            if (wager.spot != 23) {
                if (matchesBet(die1, die2, wager.spot)) {
                    game.winnings += wager.amount * oddsFor(wager.spot, die1);
                } else {
                    game.credits -= wager.amount;
                }
            } else {
                hasBigBet = true;
                if (matchesBet(die1, die2, wager.spot)) {
                    game.winnings += wager.amount * oddsFor(wager.spot, die1);
                    hasBigBet = false;
                    bigBetWon = true;
                } else {
                    // An unmatched cell-23 wager loses on a seven, or on 4, 6, 8 or 10 made
                    // without the pair; any other total leaves it standing for the next roll.
                    int total = die1 + die2;
                    if (total == 4 | total == 6 | total == 8 | total == 10 | total == 7) {
                        game.credits -= wager.amount;
                        hasBigBet = false;
                        bigBetWon = false;
                    }
                }
            }
        }
        // Credits change now, but the panel keeps the old figure until updateRolling ends the
        // animation.
        game.credits += game.winnings;
    }

    /**
     * Moves the dice one fixed-point step per tick and advances the frame every second tick. After
     * 48 ticks it reveals the settled figures and shows the result popup with action 3. Soft-key
     * flags are cleared so presses made during the throw are not acted on later.
     */
    private final boolean updateRolling() {
        boolean redraw = false;
        if (!rollDone) {
            rollTicks++;
            if (rollTicks >= 48) {
                rollDone = true;
                game.softLeftHeld = false;
                game.softRightHeld = false;
                game.displayedCredits = game.credits;
                game.displayedWin = game.winnings;
                redraw = true;
                if (game.winnings > 0L) {
                    showBet = false;
                    game.showPopup(0, 3,
                        new StringBuffer().append(game.texts[31]).append(game.winnings).append(game.texts[32]).toString(),
                        3, true);
                } else {
                    game.showPopup(0, 3, game.texts[33], 3, true);
                }
            } else {
                int oldX = diceX;
                int oldY = diceY;
                fixX += velX;
                fixY += velY;
                diceX = fixX >> 8;
                diceY = fixY >> 8;
                // Redraws only when the integer position changes, since the fraction builds up in
                // fixX/fixY.
                if (diceX != oldX || diceY != oldY) redraw = true;
                tick++;
                if (tick >= 2) {
                    tick = 0;
                    frame = (frame + 1) % 6;
                    redraw = true;
                }
            }
        }
        return redraw;
    }

    /**
     * Maps a cell to its winning outcome, with a and b the dice in either order. Cells 0..16 and
     * 19..22 need a specific pair, 17 a total of 7, 18 a total of 2, 3 or 12, 23 one of the
     * doubles 2..5, and 24 (the default) 2, 3, 11 or 12.
     */
    private final boolean matchesBet(int a, int b, int spot) {
        switch (spot) {
            case 0: return isPairOf(a, b, 6, 2);
            case 1: return isPairOf(a, b, 5, 3);
            case 2: return isPairOf(a, b, 4, 2);
            case 3: return isPairOf(a, b, 5, 1);
            case 4: return isPairOf(a, b, 6, 3);
            case 5: return isPairOf(a, b, 5, 4);
            case 6: return isPairOf(a, b, 3, 2);
            case 7: return isPairOf(a, b, 4, 1);
            case 8: return isPairOf(a, b, 6, 4);
            case 9: return isPairOf(a, b, 5, 5);
            case 10: return isPairOf(a, b, 4, 4);
            case 11: return isPairOf(a, b, 3, 3);
            case 12: return isPairOf(a, b, 2, 2);
            case 13: return isPairOf(a, b, 3, 1);
            case 14: return isPairOf(a, b, 6, 1);
            case 15: return isPairOf(a, b, 5, 2);
            case 16: return isPairOf(a, b, 4, 3);
            case 17: return a + b == 7;
            case 18: {
                int total = a + b;
                return total == 2 || total == 3 || total == 12;
            }
            case 19: return isPairOf(a, b, 6, 6);
            case 20: return isPairOf(a, b, 1, 1);
            case 21: return isPairOf(a, b, 6, 5);
            case 22: return isPairOf(a, b, 2, 1);
            case 23: return isPairOf(a, b, 4, 4) || isPairOf(a, b, 3, 3) || isPairOf(a, b, 5, 5) || isPairOf(a, b, 2, 2);
            default: {
                int total = a + b;
                return total == 2 || total == 3 || total == 11 || total == 12;
            }
        }
    }

    /**
     * Order-insensitive match of two dice against a pair.
     */
    private final boolean isPairOf(int a, int b, int x, int y) {
        return (a == x && b == y) || (a == y && b == x);
    }

    /**
     * With a standing cell-23 wager, only the other wagers are removed and texts[57] is shown, the
     * same notice used when editing it is refused. The index advances only when nothing is
     * removed, because removal shifts later elements down.
     */
    private final void clearBets() {
        if (hasBigBet) {
            int i = 0;
            int count = bets.size();
            Wager wager = null;
            while (i < count) {
                wager = (Wager)bets.elementAt(i);
                if (wager.spot != 23) {
                    game.totalBet -= wager.amount;
                    bets.removeElementAt(i);
                    count--;
                } else {
                    i++;
                }
            }
            refreshSelection();
            game.showPopup(0, 0, game.texts[57], 2, true);
        } else {
            bets.removeAllElements();
            betIndex = -1;
            game.totalBet = 0L;
        }
    }

    /**
     * Receives popup results; the action numbers match the second argument of the showPopup calls
     * in this class.
     */
    public void handleAction(int action, boolean confirmed) {
        Wager wager;
        switch (action) {
            case 1:
                // Action 1 refills an empty purse to 100 credits.
                if (game.credits <= 0L) {
                    game.credits = 100L;
                    game.displayedCredits = 100L;
                }
                break;
            case 2:
                // Leaving while a cell-23 wager stands forfeits its stake, which still sits inside
                // credits.
                if (confirmed) {
                    if (hasBigBet) {
                        int count = bets.size();
                        wager = null;
                        for (int i = 0; i < count; i++) {
                            wager = (Wager)bets.elementAt(i);
                            if (wager.spot == 23) {
                                game.credits -= wager.amount;
                                break;
                            }
                        }
                    }
                    game.closeScreen();
                }
                break;
            case 3:
                // After the result popup, a true updateLevel leads to the preview popup (action
                // 5); otherwise betting resumes.
                if (game.updateLevel()) {
                    game.subState = 2;
                    game.showPopup(0, 5, game.texts[38], 2, true);
                } else {
                    returnToBetting();
                }
                break;
            case 4:
                // Action 4 applies the amount popup to the selected cell: zero removes an existing
                // wager or ignores a new one, and the table total may never exceed largeStep.
                if (!confirmed) return;
                long previous = 0L;
                if (betIndex != -1) {
                    wager = (Wager)bets.elementAt(betIndex);
                    previous = wager.amount;
                    if (game.amount <= 0L) {
                        game.totalBet -= wager.amount;
                        bets.removeElementAt(betIndex);
                        betIndex = -1;
                        return;
                    }
                    if (game.totalBet - previous + game.amount > game.largeStep()) {
                        game.showPopup(0, 0,
                            new StringBuffer().append(game.texts[27]).append(game.largeStep()).append(game.texts[28]).toString(),
                            2, true);
                        return;
                    }
                    wager.amount = game.amount;
                } else {
                    if (game.amount <= 0L) return;
                    if (game.totalBet + game.amount > game.largeStep()) {
                        game.showPopup(0, 0,
                            new StringBuffer().append(game.texts[27]).append(game.largeStep()).append(game.texts[28]).toString(),
                            2, true);
                        return;
                    }
                    wager = new Wager(cursor, game.amount);
                    bets.addElement(wager);
                    betIndex = bets.indexOf(wager);
                    oddsText = describeBet(cursor);
                }
                betText = String.valueOf(wager.amount);
                game.applyTier(wager);
                // Adds only the change, so raising 10 to 25 adds 15; a new wager has previous 0.
                game.totalBet += wager.amount - previous;
                break;
            case 5:
                game.loadPreview(game.unlockedLevel);
                break;
        }
    }

    /**
     * Starts the next betting round with the previous wagers still on the table. A cell-23 wager
     * resolved this roll (hasBigBet false) is taken off and its outcome announced, with the text
     * chosen by bigBetWon; a standing one stays.
     */
    private final void returnToBetting() {
        leftEnabled = true;
        rightEnabled = true;
        game.subState = 2;
        showBet = true;
        if (!hasBigBet) {
            int i = 0;
            int count = bets.size();
            Wager wager = null;
            while (i < count) {
                wager = (Wager)bets.elementAt(i);
                if (wager.spot == 23) {
                    game.totalBet -= wager.amount;
                    bets.removeElementAt(i);
                    game.showPopup(0, 0,
                        new StringBuffer()
                            .append(game.texts[59])
                            .append(game.texts[bigBetWon ? 60 : 61])
                            .append(game.texts[62])
                            .toString(),
                        2, true);
                    count--;
                } else {
                    i++;
                }
            }
            refreshSelection();
        }
    }

    /**
     * Event 2 arrives when the game menu closes; it re-enables soft-left and acts on the chosen
     * item when confirmed.
     */
    public final void handleEvent(int event, int itemId, boolean confirmed) {
        switch (event) {
            case 2:
                leftEnabled = true;
                if (confirmed) {
                    switch (itemId) {
                        // Exit asks for confirmation (action 2), with an extra warning when a
                        // standing cell-23 wager would be forfeited.
                        case 15:
                            game.showPopup(1, 2,
                                hasBigBet
                                    ? new StringBuffer().append(game.texts[58]).append(game.texts[35]).toString()
                                    : game.texts[35],
                                2, true);
                            break;
                        case 16:
                            clearBets();
                            break;
                        case 17:
                            game.showPopup(0, 0, game.texts[56], 2, true);
                            break;
                        // Both sound item ids toggle the music; the menu item is updated and the
                        // setting saved.
                        case 22:
                        case 23:
                            if (game.musicMode == 1) {
                                game.musicMode = 0;
                                game.stopMusic();
                            } else {
                                game.musicMode = 1;
                                game.playIngameMusic();
                            }
                            game.toggleSoundItem(menuItems);
                            game.saveGame();
                            game.menuOpen = true;
                            break;
                    }
                }
                break;
        }
    }
}
