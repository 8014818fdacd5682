package unnamed;

import com.iplay.wcp2010.WCP2010;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapFont extends PlaceholderState {

	public static CachedImage[] fontImages = new CachedImage[2];
	public static int fontStyle = 1;
	public static boolean ready = true;
	private static int dataOffset = 0;
	private static boolean shortMetrics = true;
	private static short[] charIndex;
	private static short[] xOffsetsShort;
	private static short[] yOffsetsShort;
	private static int[] xOffsetsWide;
	private static int[] yOffsetsWide;
	private static short[] advances;

	public static int currentFont = -1;
	public static int wrapPosition = 0;
	public static int lineCount = 0;
	private static boolean wrapFlag = false;
	public static int lineHeight;
	public static boolean hasExtraMetrics = false;
	public static int spaceWidth;

	public static final int[] fontIds = { 286, 287, 288, 289, 290 };

	private static int[] stringWidths;

	private static short stringCount;
	private static int[] stringOffsets;
	private static short[] stringLengths;
	private static int charCount = 0;
	private static int loadProgress = 0;
	private static int readPosition = 0;
	private static char[][] strings;
	public static int clipDepth = 0;
	public static int[] clipXStack = new int[10];
	public static int[] clipYStack = new int[10];
	public static int[] clipWidthStack = new int[10];
	public static int[] clipHeightStack = new int[10];
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	// bit 1: font metrics, bit 2: string table header, bit 4: all string blocks
	private static int loadState = 0;
	private static boolean initialized = false;

	/**
	 * Returns how many loadStep calls remain, one for the metrics plus one per string block. It
	 * loads the string header here if needed, so the block count is known and the header step is
	 * never counted.
	 */
	public static final int pendingLoadSteps() {
		int steps = 0;
		if ((loadState & 1) == 0)
			steps++;
		if ((loadState & 2) == 0) {
			loadStringHeader();
			loadState = loadState | 2;
		}
		if ((loadState & 4) == 0)
			steps += stringOffsets.length / 2;
		return steps;
	}

	public static final boolean isLoaded() {
		return (loadState & 7) == 7;
	}

	/**
	 * Does one unit of loading per call and returns false while work remains. Metrics must load
	 * before any string block, because block loading measures each string, and glyphWidth returns
	 * 0 while advances is still null.
	 */
	public static final boolean loadStep() {
		if ((loadState & 1) == 0) {
			tryLoadMetrics();
			loadState = loadState | 1;
			return false;
		}
		if ((loadState & 2) == 0) {
			loadStringHeader();
			loadState = loadState | 2;
			return false;
		}
		if ((loadState & 4) == 0) {
			loadFont(WCP2010.languageIndex, loadProgress);
			loadProgress++;
			// Blocks are read in order 0, 1, 2, ... because loadStringBlock resumes from the
			// running readPosition.
			if (loadProgress >= stringOffsets.length / 2) {
				loadState = loadState | 4;
				if (!WCP2010.namesInitialized)
					GameData.ensureDefaultNames();
			}
			return false;
		}
		GameScreen.checkOrientation();
		return true;
	}

	/**
	 * Clears only bit 4 (-5 is ~4), so metrics and the header are kept and only the string blocks
	 * reload. readPosition must return to 0 because each block is read starting at dataOffset +
	 * readPosition.
	 */
	public static final void resetLoading() {
		((Sprite) GameScreen.view).setJFlag(8388608, false);
		loadProgress = 0;
		readPosition = 0;
		loadState = loadState & -5;
	}

	private static final void tryLoadMetrics() {
		try {
			loadMetrics();
		} catch (Throwable t) {
		}
	}

	/**
	 * The header is a short block count, one pair of ints per block, then a short string count.
	 */
	public static final void loadStringHeader() {
		InputStream in = null;
		Class cls = WCP2010.instance.getClass();
		try {
			in = cls.getResourceAsStream("/" + WCP2010.languageFiles[WCP2010.languageIndex] + ".utf8");
			DataInputStream data = new DataInputStream(in);
			stringOffsets = new int[data.readShort() * 2];
			for (int i = 0; i < stringOffsets.length; i++)
				stringOffsets[i] = data.readInt();
			stringCount = data.readShort();
			// Counts two shorts (4 bytes) plus 4 bytes per int. Example: 3 blocks give 6 ints, so
			// dataOffset is 4 + 24 = 28.
			dataOffset = 4 + 4 * stringOffsets.length;
			strings = new char[stringCount][];
			stringLengths = new short[stringCount];
			stringWidths = new int[stringCount];
		} catch (Throwable t) {
			try {
				in.close();
			} catch (IOException e) {
			}
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	private static final void loadMetrics() {
		DataInputStream data = null;
		try {
			System.gc();
			fontImages[0] = CachedImage.load("/font.png");
			System.gc();
			fontImages[1] = CachedImage.load("/selectedfont.png");
			System.gc();
			InputStream in = (WCP2010.instance.getClass()).getResourceAsStream("/font.fif");
			data = new DataInputStream(in);
			data.readShort();
			short numEntries = data.readShort();
			// The third short divides half the font image height. A later non-zero y offset
			// replaces this value.
			lineHeight = fontImages[0].getHalfHeight() / data.readShort();
			shortMetrics = data.readBoolean();
			charIndex = new short[256];
			if (shortMetrics) {
				xOffsetsShort = new short[numEntries];
				yOffsetsShort = new short[numEntries];
			} else {
				xOffsetsWide = new int[numEntries];
				yOffsetsWide = new int[numEntries];
			}
			advances = new short[numEntries];
			try {
				// -1 marks a code with no glyph. glyphWidth and drawString both test for it.
				for (int i = 0; i < 256; i++) {
					charIndex[i] = -1;
				}
			} catch (Throwable t) {
			}
			try {
				for (int idx = 0; idx < numEntries; idx++) {
					short ch = data.readShort();
					if (ch < 256)
						charIndex[ch] = (short) idx;
					else if (ch == 8220)
						charIndex[0] = (short) idx;
					else if (ch == 8222)
						charIndex[1] = (short) idx;
					else if (ch == 8364)
						charIndex[2] = (short) idx;
					if (shortMetrics) {
						xOffsetsShort[idx] = data.readShort();
						yOffsetsShort[idx] = data.readShort();
					} else {
						xOffsetsWide[idx] = data.readInt();
						yOffsetsWide[idx] = data.readInt();
					}
					if (!hasExtraMetrics) {
						if (shortMetrics) {
							if (yOffsetsShort[idx] != 0) {
								hasExtraMetrics = true;
								lineHeight = yOffsetsShort[idx];
							}
						} else if (yOffsetsWide[idx] != 0) {
							hasExtraMetrics = true;
							lineHeight = yOffsetsWide[idx];
						}
					}
					advances[idx] = data.readShort();
				}
			} catch (Throwable t) {
			}
		} catch (IOException e) {
		} finally {
			try {
				data.close();
			} catch (Exception e) {
			}
			data = null;
		}
		// The space width is half the advance of 'A'. Example: an advance of 10 gives 5. The font
		// must therefore contain 'A'.
		spaceWidth = advances[charIndex[65]] >> 1;
		System.gc();
	}

	public static final boolean loadFont(int fontIndex, int blockIndex) {
		currentFont = fontIds[fontIndex];
		return loadStringBlock("/" + WCP2010.languageFiles[WCP2010.languageIndex] + ".utf8", blockIndex);
	}

	/**
	 * Each string is stored as a short byte length followed by that many UTF-8 bytes. If reading
	 * fails, the block is still copied, and entries that were never read stay null.
	 */
	public static final boolean loadStringBlock(String resource, int blockIndex) {
		InputStream in = null;
		int bufSize = 1024;
		int startIndex = stringOffsets[blockIndex * 2];
		int endIndex = stringOffsets[blockIndex * 2 + 1] - 1;
		int count = stringOffsets[blockIndex * 2 + 1] - stringOffsets[blockIndex * 2];
		short[] blockLengths = new short[count];
		int[] blockWidths = new int[count];
		char[][] blockStrings = new char[count][];
		long offset = dataOffset + readPosition;
		Class cls = WCP2010.instance.getClass();
		read: {
			try {
				in = cls.getResourceAsStream(resource);
				DataInputStream data = new DataInputStream(in);
				data.skip(offset);
				byte[] buffer = new byte[bufSize];
				for (int i = startIndex; i <= endIndex; i++) {
					short strLen = data.readShort();
					readPosition += 2;
					// The buffer is reused across strings and only grows. tempBuf gives the
					// decoder an array of the exact length.
					if (strLen >= buffer.length)
						buffer = new byte[strLen];
					blockLengths[i - startIndex] = strLen;
					for (int j = 0; j < strLen; j++) {
						buffer[j] = data.readByte();
						readPosition++;
					}
					byte[] tempBuf = new byte[strLen];
					System.arraycopy(buffer, 0, tempBuf, 0, strLen);
					try {
						blockStrings[i - startIndex] = decodeUtf8(tempBuf);
						blockWidths[i - startIndex] = measureWidth(blockStrings[i - startIndex]);
					} catch (Throwable t) {
					}
					tempBuf = null;
				}
			} catch (Throwable t) {
				try {
					in.close();
				} catch (IOException e) {
				}
				break read;
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		System.arraycopy(blockStrings, 0, strings, startIndex, count);
		System.arraycopy(blockLengths, 0, stringLengths, startIndex, count);
		System.arraycopy(blockWidths, 0, stringWidths, startIndex, count);
		blockStrings = null;
		blockLengths = null;
		blockWidths = null;
		System.gc();
		return true;
	}

	/**
	 * Decodes 1-, 2- and 3-byte sequences. The output never has more chars than the input has
	 * bytes, so it is sized to the input and then trimmed. Example: C3 A9 gives (3 << 6) | 41 =
	 * 233.
	 */
	public static char[] decodeUtf8(byte[] utf8) {
		char[] result = new char[utf8.length];
		int i = 0;
		for (int idx = 0; idx < utf8.length;) {
			int ch2 = utf8[idx++] & 255;
			if (ch2 < 128)
				;
			else if (ch2 < 224)
				ch2 = (ch2 & 31) << 6 | (utf8[idx++] & 63);
			else
				ch2 = (ch2 & 15) << 12 | (utf8[idx++] & 63) << 6 | (utf8[idx++] & 63);
			result[i++] = (char) ch2;
		}
		char[] trimmedResult = new char[i];
		System.arraycopy(result, 0, trimmedResult, 0, i);
		result = null;
		return trimmedResult;
	}

	public static final boolean isLongText(int length) {
		return length > 200;
	}

	/**
	 * Adds the word and an optional trailing space to the line and returns the new x. In measure
	 * mode only the space width is added. Clearing wrapFlag lets wrapText tell whether a line has
	 * been emitted since.
	 */
	public static int flushWord(int separatorType, java.lang.StringBuffer lineBuffer, java.lang.StringBuffer wordBuffer, int x, boolean measureOnly) {
		wrapFlag = false;
		if (measureOnly) {
			if (separatorType == 1)
				x += charWidth(' ');
			return x;
		}
		lineBuffer.append(wordBuffer.toString());
		if (separatorType == 1) {
			lineBuffer.append(' ');
			x += charWidth(' ');
		}
		wordBuffer.setLength(0);
		return x;
	}

	/**
	 * Increments lineCount and sets wrapFlag, which the incremental mode of wrapText waits for
	 * before it yields.
	 */
	public static void emitLine(int lineIdx, int lineWidth, char[][] lines, int[] widths, java.lang.StringBuffer lineBuf, boolean measureOnly) {
		lineCount++;
		wrapFlag = true;
		if (measureOnly) {
			lineBuf = null;
			return;
		}
		if (lineIdx >= lines.length) {
			char[][] newLines = new char[lineIdx + 1][];
			int[] newWidths = new int[lineIdx + 1];
			System.arraycopy(lines, 0, newLines, 0, lines.length);
			System.arraycopy(widths, 0, newWidths, 0, widths.length);
			lines = newLines;
			widths = newWidths;
			newLines = null;
			newWidths = null;
		}
		// A trailing space is dropped so the stored width matches the visible text.
		if (lineBuf.length() > 0 && lineBuf.charAt(lineBuf.length() - 1) == ' ') {
			lineBuf.setLength(lineBuf.length() - 1);
			lineWidth -= spaceWidth;
		}
		lines[lineIdx] = new char[lineBuf.length()];
		widths[lineIdx] = lineWidth;
		lineBuf.getChars(0, lineBuf.length(), lines[lineIdx], 0);
		lineBuf.setLength(0);
	}

	public static void resetLayout() {
		lineCount = 0;
		wrapPosition = 0;
	}

	/**
	 * Returns the number of lines, or -1 when the incremental mode (skipUpdate) yields. A later
	 * call resumes from wrapPosition and lineCount.
	 */
	public static int wrapText(char[][] lines, int[] widths, char[] text, int textLen, int maxWidth, boolean measureOnly, boolean skipUpdate) {
		java.lang.StringBuffer wordBuffer = null;
		java.lang.StringBuffer lineBuffer = null;
		int startIdx = 0;
		int sepType = 0;
		int currentWordWidth = 0;
		int char_width = 0;
		int consumed = 0;
		int i = 0;
		int breakPos = 0;
		int hyphenPos = 0;
		int lineCountVar = 0;
		if (!measureOnly) {
			wordBuffer = new java.lang.StringBuffer(0);
			lineBuffer = new java.lang.StringBuffer(0);
		}
		if (skipUpdate) {
			lineCountVar = lineCount;
			startIdx = wrapPosition;
		}
		while (startIdx < textLen) {
			wrapPosition = startIdx;
			if (skipUpdate)
				GameScreen.progress = measureOnly ? startIdx : (text.length + startIdx);
			// incremental mode yields after roughly 30 characters once a line was emitted
			if (skipUpdate && consumed >= 30 && wrapFlag) {
				wrapFlag = false;
				// Moves wrapPosition back by the length of the last word consumed before yielding.
				wrapPosition -= i;
				return -1;
			}
			char currentChar = text[startIdx];
			i = 0;
			char_width = 0;
			breakPos = 0;
			hyphenPos = 0;
			if (!measureOnly)
				wordBuffer.setLength(0);
			boolean wordComplete = false;
			while (!wordComplete) {
				sepType = charType(currentChar);
				if (sepType == 1 || sepType == 10) {
					if (!measureOnly && wordBuffer.length() == 0)
						wordBuffer.append(currentChar);
					wordComplete = true;
					continue;
				} else {
					int cw = charWidth(currentChar);
					// A word wider than maxWidth breaks at the last soft hyphen, adding '-'.
					// Failing that, it breaks at the last zero-width break, and failing that,
					// before the current char. A break position of 0 counts as none.
					if (char_width + cw > maxWidth) {
						if (hyphenPos != 0) {
							if (!measureOnly) {
								wordBuffer.setLength(hyphenPos);
								wordBuffer.append('-');
							}
							i = hyphenPos;
						} else if (breakPos != 0) {
							if (!measureOnly) {
								wordBuffer.setLength(breakPos);
							}
							i = breakPos;
						} else {
							// After the increment at the end of the word, the overflowing char
							// starts the next word.
							i--;
						}
						break;
					}
					if (sepType == 2)
						breakPos = i;
					else if (sepType == 3)
						hyphenPos = i;
					else {
						if (!measureOnly)
							wordBuffer.append(currentChar);
						char_width += cw;
					}
				}
				i++;
				if (startIdx + i >= textLen) {
					// Reaching the end of the text acts as a newline, so the final line is always
					// emitted.
					sepType = 10;
					break;
				}
				currentChar = text[startIdx + i];
			}
			// The word either fits on the current line, or starts a new one after the current line
			// is emitted. If the line is empty, the word is emitted alone even though it is too
			// wide.
			if (currentWordWidth + char_width < maxWidth) {
				currentWordWidth = flushWord(sepType, lineBuffer, wordBuffer, currentWordWidth + char_width, measureOnly);
			} else if (currentWordWidth > 0) {
				emitLine(lineCountVar++, currentWordWidth, lines, widths, lineBuffer, measureOnly);
				currentWordWidth = flushWord(sepType, lineBuffer, wordBuffer, char_width, measureOnly);
			} else {
				int lineChars = flushWord(sepType, lineBuffer, wordBuffer, char_width, measureOnly);
				emitLine(lineCountVar++, lineChars, lines, widths, lineBuffer, measureOnly);
				currentWordWidth = 0;
			}
			i++;
			startIdx += i;
			consumed += i;
			if (sepType == 10) {
				emitLine(lineCountVar++, currentWordWidth, lines, widths, lineBuffer, measureOnly);
				currentWordWidth = 0;
				i = 0;
			}
		}
		return lineCountVar;
	}

	public static final int mapChar(int ch) {
		switch (ch) {
		default:
			return ch;
		case 314:
			return 123;
		}
	}

	/**
	 * Returns 1 for a space, 10 for a newline, 2 for a break opportunity with no width, 3 for a
	 * soft hyphen, and -1 otherwise.
	 */
	public static int charType(int ch) {
		if (ch == 32)
			return 1;
		if (ch == 10)
			return 10;
		if (ch == 130 || ch == 8203)
			return 2;
		else if (ch == 173)
			return 3;
		return -1;
	}

	public static int charWidth(char ch) {
		return glyphWidth(ch, true);
	}

	/**
	 * Codes 1, 32 and 160 use spaceWidth, and codes without a glyph count as 0.
	 */
	public static int glyphWidth(char ch, boolean asSpace) {
		if (advances != null) {
			char mapped = ch;
			if (mapped == 1 || mapped == 32 || mapped == 160)
				return spaceWidth;
			else if (mapped == 8203 || mapped == 10 || mapped == 130)
				return 0;
			// quotes and the euro sign are stored in slots 0..2
			else if (mapped == 8220) {
				mapped = 0;
			} else if (mapped == 8222) {
				mapped = 1;
			} else if (mapped == 8364) {
				mapped = 2;
			} else if (mapped == 173) {
				mapped = '-';
			}
			if (mapped > 255 || charIndex[mapped] == -1)
				return 0;
			return advances[charIndex[mapped]];
		}
		return 0;
	}

	public static final char[] getString(int index) {
		return strings[index];
	}

	public static int measureWidth(char[] text) {
		int totalWidth = 0;
		for (char ch : text)
			totalWidth += charWidth(ch);
		return totalWidth;
	}

	public static int getStringWidth(int index) {
		return stringWidths[index];
	}

	/**
	 * "$s" or "$S" inserts string-table entry values[n], and "$d" inserts values[n] as a decimal.
	 * Any other char after '$' drops both chars. Once all values are used, '$' is copied as is.
	 * Example: "Score $d" with {5} gives "Score 5". Any exception returns an empty array.
	 */
	public static final char[] formatWithInts(int templateIdx, int[] values) {
		try {
			char[] template = getString(templateIdx);
			java.lang.StringBuffer tempBuf = new java.lang.StringBuffer(0);
			int numSpecifiers = 0;
			int copyStart = 0;
			int i = 0;
			for (i = 0; i < template.length; i++)
				if (template[i] == '$' && numSpecifiers != values.length) {
					tempBuf.append(template, copyStart, i - copyStart);
					if (template[i + 1] == 's' || template[i + 1] == 'S' || template[i + 1] == 'd') {
						if (template[i + 1] == 's' || template[i + 1] == 'S')
							tempBuf.append(getString(values[numSpecifiers++]));
						else if (template[i + 1] == 'd')
							tempBuf.append(Integer.toString(values[numSpecifiers++]));
					}
					i++;
					copyStart = i + 1;
				}
			tempBuf.append(template, copyStart, i - copyStart);
			char[] result = new char[tempBuf.length()];
			tempBuf.getChars(0, tempBuf.length(), result, 0);
			return result;
		} catch (Throwable t) {
			return "".toCharArray();
		}
	}

	public static final String getStringAsText(int idx) {
		try {
			// A negative index falls back to entry 0. A missing entry gives "".
			if (idx < 0)
				idx = 0;
			return new String(strings[idx], 0, strings[idx].length);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Only "$s" and "$S" take a value. Any other pair after '$' is dropped without consuming one.
	 */
	public static final char[] formatWithStrings(int templateIdx, char[][] strValues) {
		try {
			char[] template = getString(templateIdx);
			java.lang.StringBuffer tempBuf = new java.lang.StringBuffer(0);
			int numSpecifiers = 0;
			int copyStart = 0;
			int i = 0;
			for (i = 0; i < template.length; i++) {
				if (template[i] == '$' && numSpecifiers != strValues.length) {
					tempBuf.append(template, copyStart, i - copyStart);
					if (template[i + 1] == 's' || template[i + 1] == 'S')
						tempBuf.append(strValues[numSpecifiers++]);
					i++;
					copyStart = i + 1;
				}
			}
			tempBuf.append(template, copyStart, i - copyStart);
			char[] result = new char[tempBuf.length()];
			tempBuf.getChars(0, tempBuf.length(), result, 0);
			return result;
		} catch (Exception e) {
			return "".toCharArray();
		}
	}

	public static void resetClip(Graphics2 g, int width, int height) {
		g.setClip(0, 0, width, height);
		clipDepth = 0;
		clipXStack[clipDepth] = clipX = 0;
		clipYStack[clipDepth] = clipY = 0;
		clipWidthStack[clipDepth] = clipWidth = width;
		clipHeightStack[clipDepth] = clipHeight = height;
	}

	/**
	 * The stack holds 10 entries. The new clip is intersected with its parent, and the depth is
	 * restored when the result is empty.
	 */
	public static boolean pushClip(Graphics2 g, int x, int y, int width, int height) {
		if (clipDepth < 9)
			clipDepth++;
		if (!applyClip(g, x, y, width, height)) {
			if (clipDepth < 10)
				clipDepth--;
			return false;
		}
		return true;
	}

	public static boolean applyClip(Graphics2 g, int x, int y, int width, int height) {
		// At depth 0 there is no parent to intersect with.
		if (clipDepth > 0) {
			if (x < clipXStack[clipDepth - 1]) {
				width = x + width - clipXStack[clipDepth - 1];
				x = clipXStack[clipDepth - 1];
			}
			if (x + width > clipXStack[clipDepth - 1] + clipWidthStack[clipDepth - 1])
				width = clipXStack[clipDepth - 1] + clipWidthStack[clipDepth - 1] - x;
			if (width < 0)
				width = 0;
			if (y < clipYStack[clipDepth - 1]) {
				height = y + height - clipYStack[clipDepth - 1];
				y = clipYStack[clipDepth - 1];
			}
			if (y + height > clipYStack[clipDepth - 1] + clipHeightStack[clipDepth - 1])
				height = clipYStack[clipDepth - 1] + clipHeightStack[clipDepth - 1] - y;
			if (height < 0)
				height = 0;
		}
		if (width <= 0 || height <= 0)
			return false;
		clipXStack[clipDepth] = x;
		clipYStack[clipDepth] = y;
		clipWidthStack[clipDepth] = width;
		clipHeightStack[clipDepth] = height;
		g.setClip(x, y, width, height);
		return true;
	}

	public static void reapplyClip(Graphics2 g) {
		applyClip(g, clipXStack[clipDepth], clipYStack[clipDepth], clipWidthStack[clipDepth], clipHeightStack[clipDepth]);
	}

	public static void popClip(Graphics2 g) {
		if (clipDepth > 0)
			clipDepth--;
		applyClip(g, clipXStack[clipDepth], clipYStack[clipDepth], clipWidthStack[clipDepth], clipHeightStack[clipDepth]);
	}

	/**
	 * Intersects with the stack top without pushing and records the result in clipX..clipHeight.
	 * The graphics clip is set even when the result is empty.
	 */
	public static boolean setClip(Graphics2 g, int x, int y, int width, int height) {
		if (x < clipXStack[clipDepth]) {
			width = x + width - clipXStack[clipDepth];
			x = clipXStack[clipDepth];
		}
		if (x + width > clipXStack[clipDepth] + clipWidthStack[clipDepth])
			width = clipXStack[clipDepth] + clipWidthStack[clipDepth] - x;
		if (width < 0)
			width = 0;
		if (y < clipYStack[clipDepth]) {
			height = y + height - clipYStack[clipDepth];
			y = clipYStack[clipDepth];
		}
		if (y + height > clipYStack[clipDepth] + clipHeightStack[clipDepth])
			height = clipYStack[clipDepth] + clipHeightStack[clipDepth] - y;
		if (height < 0)
			height = 0;
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		g.setClip(x, y, width, height);
		if (width <= 0 || height <= 0)
			return false;
		return true;
	}

	public static final void release() {
	}

	public static int drawString(Graphics2 g, char[] text, int overrideWidth, int x, int y, int anchor, int bgType) {
		if (overrideWidth == -1)
			overrideWidth = measureWidth(text);
		int totalWidth = overrideWidth;
		// Anchor bit 1 centres horizontally and bit 8 aligns right. Bit 2 centres vertically and
		// bit 32 aligns to the bottom.
		if ((anchor & 1) != 0)
			x -= totalWidth >> 1;
		else if ((anchor & 8) != 0)
			x -= totalWidth;
		if ((anchor & 2) != 0)
			y -= lineHeight >> 1;
		else if ((anchor & 32) != 0)
			y -= lineHeight;
		if (text.length == 1 && (text[0] == '\r' || text[0] == '\n'))
			return 1;
		for (int i = 0; i < text.length; i++) {
			char ch = text[i];
			if (ch == 1 || ch == 32 || ch == 160)
				x += spaceWidth;
			else if (ch == 8203 || ch == 10)
				;
			else {
				if (ch == 8220)
					ch = 0;
				else if (ch == 8222)
					ch = 1;
				else if (ch == 8364)
					ch = 2;
				else if (ch == 173)
					ch = '-';
				short cidx = ch < 255 ? charIndex[ch] : -1;
				if (ch < 255 && cidx != -1) {
					int xOffset = 0;
					int yOffset = 0;
					if (shortMetrics) {
						xOffset = xOffsetsShort[cidx];
						yOffset = yOffsetsShort[cidx];
					} else {
						xOffset = xOffsetsWide[cidx];
						yOffset = yOffsetsWide[cidx];
					}
					int adv = advances[cidx];
					// clip to the glyph cell so only this glyph of the strip is drawn
					setClip(g, x, y, adv, lineHeight);
					if (bgType == 1)
						g.drawImage(fontImages[1], x - xOffset, y - yOffset, 20);
					else {
						if (bgType == 2) {
							// bgType 2 fills the cell behind the glyph, and bgType 1 draws from
							// the selected-font image.
							g.setColor(16719904);
							g.fillRect(x, y, adv, lineHeight);
						}
						g.drawImage(fontImages[0], x - xOffset, y - yOffset, 20);
					}
					x += adv;
				}
			}
		}
		// Restores the clip from the stack top that the per-glyph clips replaced.
		setClip(g, clipXStack[clipDepth], clipYStack[clipDepth], clipWidthStack[clipDepth], clipHeightStack[clipDepth]);
		return 1;
	}
}
