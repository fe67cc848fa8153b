/*
 * Draws text from a bitmap glyph sheet named by the image parameter, with per-glyph widths read
 * from a matching ".fnt" resource, and lays strings out into centered lines inside a box. The
 * constructor gives each enabled character group a block of glyph slots and works out each glyph's
 * row and x offset on the sheet. glyphIndex maps a char to a slot and may also set accentIndex and
 * accentBefore, which drawChar reads right after to overlay an accent glyph. wrap stores the text
 * and box size and fills the line list, so it must run before drawLines or textHeight.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	private GameCanvas drawer;
	private Image sheet;
	/**
	 * Advance width per glyph slot; slot 0 is the space and takes spaceWidth instead of a value
	 * from the stream.
	 */
	private byte[] advances;
	/**
	 * Sheet row of each glyph; the source y is this times glyphHeight.
	 */
	private byte[] rows;
	/**
	 * X offset in pixels of each glyph within its row, the sum of the advances before it in that
	 * row.
	 */
	private short[] offsets;
	private short digitBase;
	private short upperBase;
	private short lowerBase;
	private short punctBase;
	private short specialBase;
	/**
	 * Absolute slot of the accent to overlay for the last looked-up char, or -1 for none;
	 * overwritten by every glyphIndex call.
	 */
	private short accentIndex;

	private boolean hasDigits;
	private boolean hasUpper;
	private boolean hasLower;
	private boolean hasPunct;
	private boolean hasSpecial;

	private boolean accentBefore;

	/**
	 * Each element is a Long packing a line's start index, end index and pixel width, as built in
	 * addLine.
	 */
	private Vector lines;
	private String text;

	public int width;
	public int height;
	public int lineCount;
	public byte glyphHeight;
	public byte letterSpacing;
	public byte lineSpacing;
	public byte upperAccentRow;
	public byte lowerAccentRow;
	public byte accentOffsetY;

	public BitmapFont(GameCanvas drawer, String image, byte letterSpacing, byte lineSpacing, byte spaceWidth, byte upperAccentRow, byte lowerAccentRow, byte format) throws Throwable {
		DataInputStream metricsStream;
		int i;
		int j;
		int k;
		byte[] rowTotals;
		short glyphIndex;

		this.drawer = drawer;
		this.letterSpacing = letterSpacing;
		this.lineSpacing = lineSpacing;
		this.upperAccentRow = upperAccentRow;
		this.lowerAccentRow = lowerAccentRow;
		// glyph 0 is the space; each enabled group follows in order
		glyphIndex = 1;
		// Format bits choose the groups: 1 digits (10 slots), 2 upper (26), 4 lower (26), 8
		// punctuation (10), 16 specials, placed last with no fixed count. For example, format 6
		// gives upperBase 1 and lowerBase 27.
		hasDigits = (format & 1) != 0;

		if (hasDigits) {
			digitBase = glyphIndex;
			glyphIndex += 10;
		}

		hasUpper = (format & 2) != 0;

		if (hasUpper) {
			upperBase = glyphIndex;
			glyphIndex += 26;
		}

		hasLower = (format & 4) != 0;

		if (hasLower) {
			lowerBase = glyphIndex;
			glyphIndex += 26;
		}

		hasPunct = (format & 8) != 0;

		if (hasPunct) {
			punctBase = glyphIndex;
			glyphIndex += 10;
		}

		hasSpecial = (format & 16) != 0;

		if (hasSpecial) {
			specialBase = glyphIndex;
		}

		sheet = Image.createImage(new StringBuffer().append(image).append(".png").toString());
		metricsStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(image).append(".fnt").toString()));
		// Stream layout: glyph height, row count, one glyph count per row, then one advance byte
		// per glyph in sheet order.
		glyphHeight = metricsStream.readByte();
		byte rowCount = metricsStream.readByte();
		rowTotals = new byte[rowCount];
		// Starts at 1 because the space slot is not stored in the stream.
		int glyphCount = 1;

		for (i = 0; i < rowCount; i++) {
			rowTotals[i] = metricsStream.readByte();
			glyphCount += rowTotals[i];
		}

		advances = new byte[glyphCount];
		rows = new byte[glyphCount];
		offsets = new short[glyphCount];
		advances[0] = spaceWidth;
		// The space gets a row index one past the last row read.
		rows[0] = rowCount;
		offsets[0] = 0;
		i = 0;
		k = 0;
		int rowGlyphs = 0;
		byte currentRow = rowTotals[i];

		// Walks glyphs in sheet order, moving to the next row once the current row's count is used
		// up and restarting x at 0. With row counts {3,2}, glyphs 1 to 3 land on row 0 and glyph 4
		// starts row 1 at offset 0.
		for (j = 1; j < glyphCount; j++) {
			if (++rowGlyphs > currentRow) {
				i++;
				currentRow = rowTotals[i];
				k = 0;
				rowGlyphs = 1;
			}

			offsets[j] = (short)k;
			rows[j] = (byte)i;
			advances[j] = metricsStream.readByte();
			k += advances[j];
		}

		metricsStream.close();
		lines = new Vector(20, 10);
	}

	private final int glyphIndex(char theChar) {
		int i = -1;
		// Reset first so a plain char never draws a leftover accent from the previous lookup.
		accentIndex = -1;

		if (theChar == ' ') {
			i = 0;
		}
		else if (hasLower && (theChar >= 'a' && theChar <= 'z')) {
			i = lowerBase + (theChar - 'a');
		}
		else if (hasUpper && (theChar >= 'A' && theChar <= 'Z')) {
			i = upperBase + (theChar - 'A');
		}
		else if (hasDigits && (theChar >= '0' && theChar <= '9')) {
			i = digitBase + (theChar - '0');
		}
		else {
			if (hasPunct) {
				i = punctIndex(theChar);
			}

			if (i == -1 && hasSpecial) {
				i = specialIndex(theChar);
			}
		}

		// Chars with no glyph fall back to the space slot, so they take the space's width and draw
		// the space's image.
		if (i == -1) {
			i = 0;
		}

		return i;
	}

	private final int punctIndex(char theChar) {
		// Offsets are fixed within the punctuation group: '.' is 0 and ',' is 1. wrap only tests
		// the result against -1, so it still finds these chars when the font has no punctuation
		// group.
		int i = punctBase;

		switch (theChar) {
		case ',':
			return i + 1;

		case '.':
			return i;

		case ':':
			return i + 2;

		case ';':
			return i + 3;

		case '-':
			return i + 4;

		case '!':
			return i + 5;

		case '?':
			return i + 6;

		case '*':
			return i + 7;

		case '@':
			return i + 8;

		case '©':
			return i + 9;
		}

		return -1;
	}

	private final int specialIndex(char theChar) {
		if (theChar == 'ß') {
			return specialBase;
		}

		if (theChar == '\'') {
			return specialBase + 1;
		}

		// For accented letters the returned slot is the base letter, while accentIndex holds the
		// accent's offset inside the special group.
		int i = accentIndex(theChar);

		if (i != -1) {
			// Turns that offset into an absolute slot; for example 233 ('é') gives base lowerBase
			// + 4 and accent specialBase + 4.
			accentIndex += specialBase;
			return i;
		}

		return -1;
	}

	// returns the base letter glyph and sets the accent glyph and its vertical offset
	private final int accentIndex(char theChar) {
		accentBefore = true;
		accentIndex = -1;
		accentOffsetY = upperAccentRow;

		switch (theChar) {
		case 200:
			accentIndex = 3;
			return 4 + upperBase;

		case 201:
			accentIndex = 4;
			return 4 + upperBase;

		case 202:
			accentIndex = 5;
			return 4 + upperBase;

		case 203:
			accentIndex = 7;
			return 4 + upperBase;

		case 204:
			accentIndex = 3;
			return 8 + upperBase;

		case 205:
			accentIndex = 4;
			return 8 + upperBase;

		case 206:
			accentIndex = 5;
			return 8 + upperBase;

		case 207:
			accentIndex = 7;
			return 8 + upperBase;

		case 209:
			accentIndex = 6;
			return 13 + upperBase;

		case 210:
			accentIndex = 3;
			return 14 + upperBase;

		case 211:
			accentIndex = 4;
			return 14 + upperBase;

		case 212:
			accentIndex = 5;
			return 14 + upperBase;

		case 213:
			accentIndex = 6;
			return 14 + upperBase;

		case 214:
			accentIndex = 7;
			return 14 + upperBase;

		case 217:
			accentIndex = 3;
			return 20 + upperBase;

		case 218:
			accentIndex = 4;
			return 20 + upperBase;

		case 219:
			accentIndex = 5;
			return 20 + upperBase;

		case 220:
			accentIndex = 7;
			return 20 + upperBase;

		// The cedilla case draws accent 2 after the base at the base's own y, not at the accent
		// row.
		case 199:
			accentIndex = 2;
			accentOffsetY = 0;
			accentBefore = false;
			return 2 + upperBase;

		case 192:
			accentIndex = 3;
			return upperBase;

		case 193:
			accentIndex = 4;
			return upperBase;

		case 194:
			accentIndex = 5;
			return upperBase;

		case 195:
			accentIndex = 6;
			return upperBase;

		case 196:
			accentIndex = 7;
			return upperBase;
		}

		// Chars past the first switch are lower case, so their accents sit at lowerAccentRow.
		accentOffsetY = lowerAccentRow;

		switch (theChar) {
		case 224:
			accentIndex = 3;
			return lowerBase;

		case 225:
			accentIndex = 4;
			return lowerBase;

		case 226:
			accentIndex = 5;
			return lowerBase;

		case 227:
			accentIndex = 6;
			return lowerBase;

		case 228:
			accentIndex = 7;
			return lowerBase;

		case 231:
			accentIndex = 2;
			accentOffsetY = 0;
			accentBefore = false;
			return 2 + lowerBase;

		case 232:
			accentIndex = 3;
			return 4 + lowerBase;

		case 233:
			accentIndex = 4;
			return 4 + lowerBase;

		case 234:
			accentIndex = 5;
			return 4 + lowerBase;

		case 235:
			accentIndex = 7;
			return 4 + lowerBase;

		case 236:
			accentIndex = 3;
			return 8 + lowerBase;

		case 237:
			accentIndex = 4;
			return 8 + lowerBase;

		case 238:
			accentIndex = 5;
			return 8 + lowerBase;

		case 239:
			accentIndex = 7;
			return 8 + lowerBase;

		case 241:
			accentIndex = 6;
			return 13 + lowerBase;

		case 242:
			accentIndex = 3;
			return 14 + lowerBase;

		case 243:
			accentIndex = 4;
			return 14 + lowerBase;

		case 244:
			accentIndex = 5;
			return 14 + lowerBase;

		case 245:
			accentIndex = 6;
			return 14 + lowerBase;

		case 246:
			accentIndex = 7;
			return 14 + lowerBase;

		case 249:
			accentIndex = 3;
			return 20 + lowerBase;

		case 250:
			accentIndex = 4;
			return 20 + lowerBase;

		case 251:
			accentIndex = 5;
			return 20 + lowerBase;

		case 252:
			accentIndex = 7;
			return 20 + lowerBase;
		}

		return -1;
	}

	public final int charWidth(char c) {
		return advances[glyphIndex(c)];
	}

	public final int textWidth(String string) {
		return textWidth(string, 0, string.length());
	}

	public final int textWidth(String string, int begin, int end) {
		int total = 0;

		if (begin >= end) {
			return 0;
		}

		for (int j = begin; j < end; j++) {
			// Each char adds its advance plus spacing, and the last spacing is removed below;
			// widths 4 and 5 with spacing 1 give 4+1+5+1-1 = 10.
			total += charWidth(string.charAt(j)) + letterSpacing;
		}

		return total - letterSpacing;
	}

	public final byte drawChar(Graphics g, int x, int y, char c) {
		int i = glyphIndex(c);
		byte advance = advances[i];

		// The accent is centered on the base: (advance - accentAdvance) >> 1 with subtraction done
		// first, so advance 6 and accent 4 shift it 1 pixel right.
		if (accentIndex != -1 && accentBefore) {
			byte accentAdvance = advances[accentIndex];
			drawer.drawClipped(g, sheet, offsets[accentIndex], glyphHeight * rows[accentIndex], accentAdvance, glyphHeight, x + (advance - accentAdvance >> 1), y + accentOffsetY);
		}

		drawer.drawClipped(g, sheet, offsets[i], glyphHeight * rows[i], advance, glyphHeight, x, y);

		if (accentIndex != -1 && !accentBefore) {
			byte accentAdvance = advances[accentIndex];
			drawer.drawClipped(g, sheet, offsets[accentIndex], glyphHeight * rows[accentIndex], accentAdvance, glyphHeight, x + (advance - accentAdvance >> 1), y + accentOffsetY);
		}

		// Only the base advance is returned; the accent adds no width.
		return advance;
	}

	public final void drawText(Graphics g, int x, int y, byte anchor, String string) {
		drawText(g, x, y, anchor, string, 0, string.length());
	}

	public final void drawText(Graphics g, int x, int y, byte anchor, String string, int begin, int end) {
		// Anchor 1 treats x as the right edge, 2 as the center; any other value draws from x as
		// the left edge.
		switch (anchor) {
		case 0:
		default:
			break;

		case 1:
			x -= textWidth(string, begin, end);
			break;

		case 2:
			x -= textWidth(string, begin, end) / 2;
			break;
		}

		for (int i = begin; i < end; i++) {
			x += drawChar(g, x, y, string.charAt(i)) + letterSpacing;
		}
	}

	private final void addLine(int lineBegin, int lineEnd, int lineWidth) {
		int spaceAdvance = advances[0] + letterSpacing;

		// Trims leading and then trailing spaces while keeping at least one char, taking one space
		// advance plus spacing off the width for each.
		while ((lineBegin < (lineEnd - 1)) && text.charAt(lineBegin) == ' ') {
			lineBegin++;
			lineWidth -= spaceAdvance;
		}

		while (((lineEnd - 1) > lineBegin) && text.charAt(lineEnd - 1) == ' ') {
			lineEnd--;
			lineWidth -= spaceAdvance;
		}

		// begin in bits 0-15, end in bits 16-31, width from bit 32
		long packed = lineBegin | (long)lineEnd << 16 | (long)lineWidth << 32;
		lines.addElement(new Long(packed));
	}

	/**
	 * Tracks col, the char count on the current line, and lastBreak, the index of the latest space
	 * or punctuation char that can end it. Returns how many lines do not fit in boxHeight.
	 */
	public final int wrap(String text, int wrapWidth, int boxHeight) {
		int length = text.length();
		int lineStart = 0;
		int lastBreak = -1;
		int col = 0;
		int lineWidth = 0;
		this.text = text;
		width = wrapWidth;
		height = boxHeight;
		lines.removeAllElements();

		for (int idx = lineStart; idx < length; idx++) {
			char tc = text.charAt(idx);

			// '#' forces a line break
			if (tc == '#') {
				addLine(lineStart, lineStart + col, lineWidth - letterSpacing);
				col = 0;
				lineStart = idx + 1;
				lastBreak = -1;
				lineWidth = 0;
			}
			else {
				int cw = charWidth(tc);
				int wouldBeWidth = lineWidth + cw;

				// The next char would reach or pass the wrap width, so the current line has to be
				// closed.
				if (wouldBeWidth >= wrapWidth) {
					if (col > 0) {
						if (lastBreak == -1) {
							// No break point: if the width is passed, the char starts the next
							// line; if it fits exactly, it ends this one.
							if (wouldBeWidth > wrapWidth) {
								addLine(lineStart, lineStart + col, (wouldBeWidth - cw) - letterSpacing);
								col = 1;
								lineStart = idx;
								lineWidth = cw + letterSpacing;
							}
							else {
								addLine(lineStart, (lineStart + col) + 1, wouldBeWidth);
								col = 0;
								lineStart = idx + 1;
								lineWidth = 0;
							}
						}
						else {
							// At an exact fit a space or punctuation char becomes the break
							// itself.
							if (wouldBeWidth == wrapWidth && (tc == ' ' || punctIndex(tc) != -1)) {
								lastBreak = idx;
							}

							// Ends the line just after the break char and carries the chars after
							// it to the new line, recounting their width.
							addLine(lineStart, lastBreak + 1, textWidth(text, lineStart, lastBreak + 1));
							col = idx - lastBreak;
							lineStart = lastBreak + 1;
							lineWidth = lastBreak != idx ? textWidth(text, lastBreak + 1, idx + 1) + letterSpacing : 0;
							lastBreak = -1;
						}
					}
					else {
						// A line holding no chars yet takes this char alone, even though it
						// reaches the wrap width.
						addLine(lineStart, (lineStart + col) + 1, wouldBeWidth);
						col = 0;
						lineStart = idx + 1;
						lineWidth = 0;
						lastBreak = -1;
					}
				}
				else {
					lineWidth = wouldBeWidth + letterSpacing;
					col++;
				}

				// Records a break only inside the current line, so a char already moved to a
				// closed line is not used.
				if (lineStart <= idx && (tc == ' ' || punctIndex(tc) != -1)) {
					lastBreak = idx;
				}
			}
		}

		if (col > 0) {
			addLine(lineStart, lineStart + col, lineWidth - letterSpacing);
		}

		// Each line takes glyphHeight plus lineSpacing except the last; boxHeight 40, glyphHeight
		// 8, lineSpacing 2 give 42 / 10 = 4 lines.
		lineCount = Math.min(((boxHeight + lineSpacing) / (glyphHeight + lineSpacing)), lines.size());
		return lines.size() - lineCount;
	}

	public final int textHeight() {
		// Also replaces height with the text block's height, so later drawLines calls add no
		// vertical centering offset. Three lines of height 8 with spacing 2 give 28.
		return (height = lineCount * (glyphHeight + lineSpacing) - lineSpacing);
	}

	public final int drawLines(Graphics g, int lineOffset, int x, int y) {
		int linesHeight = lineCount * (glyphHeight + lineSpacing) - lineSpacing;
		// Centers the drawn lines vertically in height, the box height from wrap unless textHeight
		// has replaced it.
		int lineY = y + (height - linesHeight >> 1);
		int firstLineY = lineY;

		// lineOffset is the first stored line to draw, so lineOffset + lineCount must not pass the
		// number of wrapped lines.
		for (int i = 0; i < lineCount; lineY += glyphHeight + lineSpacing) {
			long line = ((Long)lines.elementAt(lineOffset)).longValue();
			// Each line is centered horizontally in the wrap width using the width packed in bits
			// 32 and up.
			drawText(g, x + (width - (int)(line >>> 32 & 65535L) >> 1), lineY, (byte)0, text, (int)(line & 65535L), (int)(line >>> 16 & 65535L));
			i++;
			lineOffset++;
		}

		return firstLineY;
	}
}
