package unnamed;

public class TextField extends Sprite {
	public static int maxChars = 10;
	
	//First character produced by each key
	private static final char charTable[] = {'0', '1', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'};
	//Number of characters in the cycle for each key
	private static final int cycleLengths[] = {1, 1, 4, 4, 4, 4, 4, 5, 4, 5, 0};
	
	//Flashing cursor
	private static boolean cursorVisible = true;
	private static long blinkTimer = 0;
	//Timer for the scrolling single line
	private static long idleTime = 0;
	
	//1 = static text, otherwise key entry (3 = digits only)
	private int mode = -1;
	
	//Raw text (cleared after layout in mode 1)
	private char[] text;
	//Wrapped lines (mode 1)
	private char[][] lines;
	//Pixel width of each line
	private int[] lineWidths;
	//Number of lines
	private int lineCount;
	
	private int anchor2 = -1;
	//Total height of the wrapped text, or overflow width of a scrolling line
	private int scrollRange;
	
	//The cursor position for key entry
	private int cursorPos = 0;
	//The text length for key entry
	private int textLength = 0;
	//Time the current character has been pending, -1 when none
	private int holdTime = -1;
	//The cycle length for the last key
	private int repeatLimit = -1;
	//Which one in the cycle is used (for the current character)
	private int repeatCount = -1;
	//True if the next character should be uppercase
	private boolean upperCase = true;
	//Key whose characters are currently being cycled, -1 when none
	private int lastKey = -1;
	//Where the TextField should be aligned
	private int alignment = 0;
	
	private boolean dirty = false;
	
	private boolean scrolling = false;
	private boolean ready = true;
	private boolean atEnd = true;
	private boolean laidOut = false;
	
	//---- Constructors ----

	public TextField() { }
	
	public TextField(int slot, int mode, int x, int y, int w, int h, int anchor, boolean pad, boolean fixed) {
		super(slot, 7, x, y, w, h, anchor);
		// Always starts as static text. The mode argument only sets a flag, and setMode switches
		// to key entry.
		this.mode = 1;
		lineCount = -1;
		
		setAFlag(8192, pad);
		setAFlag(16384, fixed);
		
		if(mode != 1) setAFlag(65541, true);
		
		offsetY = 0;
		scrollRange = 0;
		this.flags = 0;
		
		text = null;
	}
	
	//---- Procedures ----
	
	public final void reset() {
		lines = null;
		lineWidths = null;
		dirty = false;
		
		ready = true;
		atEnd = true;
		
		lineCount = -1;
	}
	
	//Only for key entry text boxes
	public final void setMode(int mode) {
		this.mode = mode;
		if(this.mode == 2 | this.mode == 3) {
			flags = 1015807;
			
			// maxChars is static, so this resets the limit for every field.
			maxChars = 10;
			lineWidths = new int[1];
			lineWidths[0] = 0;
			
			if(text != null) {
				lineWidths[0] = BitmapFont.measureWidth(text);
				cursorPos = text.length;
				textLength = cursorPos;
			}
		}
	}
	
	private final void layoutLines() {
		// The counting pass sizes the arrays, and the second pass fills them.
		lineCount = BitmapFont.wrapText(null, null, text, text.length, width, true, false);
		lines = new char[lineCount][];
		lineWidths = new int[lineCount];
		
		BitmapFont.wrapText(lines, lineWidths, text, text.length, width, false, false);
	}
	
	public final void setText(char[] text, boolean doInit) {
		if(mode == 1) {
			if(this.scrolling) {
				this.lineCount = 1;
				this.height = BitmapFont.lineHeight;
				this.drawHeightSnap = this.height;
				
				this.lines = new char[this.lineCount][];
				this.lines[0] = text;
				this.text = null;
				
				this.lineWidths = new int[this.lineCount];
				this.lineWidths[0] = BitmapFont.measureWidth(this.lines[0]);
				this.scrollRange = this.lineWidths[0] - this.width;
				
				// Lines narrower than width - 5 do not scroll.
				if(this.lineWidths[0] <= this.width - 5) {
					offsetY = -5;
					return;
				}
				//Make sure scrolling starts just outside of view
				offsetY = -BitmapFont.charWidth(this.lines[0][0]);
				atEnd = false;
				ready = false;
			} else {
				lineCount = -1;
				dirty = false;
				this.text = text;
				laidOut = false;
				
				if(doInit) update();
			}
		} else {
			lineCount = -1;
			dirty = false;
			this.text = text;
			lineWidths = new int[1];
			lineWidths[0] = 0;
			if(this.text != null) {
				lineWidths[0] = BitmapFont.measureWidth(this.text);
				cursorPos = this.text.length;
				textLength = cursorPos;
			}
		}
	}
	
	public final boolean update() {
		if(text == null || scrolling || laidOut) {
			laidOut = true;
			dirty = false;
			return true;
		}
		
		if(!BitmapFont.isLongText(text.length)) {
			layoutLines();
		} else {
			//Layout is done in several passes
			if(!dirty) {
				BitmapFont.resetLayout();
				reset();
				dirty = true;
			}
			
			if(lineCount == -1) {
				lineCount = BitmapFont.wrapText(null, null, text, text.length, this.width, true, true);
				if(lineCount != -1) {
					BitmapFont.resetLayout();
					lines = new char[lineCount][];
					lineWidths = new int[lineCount];
				}
				
				return false;
			} else {
				// Returns -1 until the incremental fill is complete.
				if(BitmapFont.wrapText(lines, lineWidths, text, text.length, this.width, false, true) == -1) {
					return false;
				}
				System.gc();
			}
		}
		
		text = null;
		
		scrollRange = lineCount * BitmapFont.lineHeight;
		// Taller than the box: shrink by two rows to leave room for the arrows paintSelf draws
		// above and below. A zero height means size to the content.
		if(scrollRange > this.height && this.height != 0) {
			this.height -= FixedMath.getRowHeight() * 2;
			setAFlag(98436, true);
			flags = 537854292;
		} else {
			this.height = scrollRange;
		}
		
		// A multi-pass layout finishes by returning false. The next call sees text null and
		// returns true, so completion is reported one call late.
		if(dirty) {
			dirty = false;
			return false;
		}
		
		laidOut = true;
		dirty = false;
		
		return true;
	}
	
	public final void startScroll() {
		scrolling = true;
		idleTime = 0;
		offsetY = -10;
	}
	
	public final boolean isIdle() {
		// After reaching the end, a scrolling line stays busy for another 500.
		return !scrolling || (atEnd && (idleTime >= 500));
	}
	
	public final void setAlignment(int align) {
		this.alignment = align;
	}
	
	public final int getContentHeight() {
		if(scrolling) return height;
		
		return scrollRange;
	}
	
	//---- Event Implementations ----
	
	public final void onEnable() {
	}
	
	public final void onDisable() {
		if(text != null && mode != 1) {
			setFrameHigh(3);
			setFrameLow(7);
		}
	}
	
	public int measureSize() {
		//Allocate 2 bytes for each character when using wide chars
		int size = 0;
		// Only long texts count, at 2 bytes per character; short ones report 0.
		if(text != null && BitmapFont.isLongText(text.length)) size += text.length * 2;
		return size;
	}

	public final void onLayoutDone() {
		if(mode == 1) {
			setJFlag(8192, true);
			propagateDirty();
		}
	}

	public final void onLayoutPass(int passes) { }

	public final void onUpdate(boolean dirty) {
		if(getSlot() == 3) {
			setDrawFlags(0, 0);
		}
	}

	public final void onTick() { }

	public boolean isReady() {
		if(hasAllJ(8388608)) return true;
		
		if(!update()) return false;
		
		if(currentAction != -1) {
			int actionHeight = Sprite.heightOf(currentAction);
			// Grows to fit the action sprite drawn behind the text.
			if(actionHeight > height) height = actionHeight;
		}
		
		// Turns a missing layout into 0 lines so paintSelf no longer treats the field as unloaded.
		if(lineCount == -1) lineCount = 0;
		return true;
	}
	
	public final void onReset() {
		dirty = false;
		
		scrolling = false;
		ready = true;
		atEnd = true;
		laidOut = false;
		
		text = null;
		lines = null;
		lineWidths = null;
		
		lineCount = -1;
	}

	public void paintSelf(Graphics2 g, int drawX, int drawY, boolean p2) {
		if(mode == 1 && (lineCount < 0 || (text != null && this.currentAction == -1))) return; //Unloaded
		
		int heightToDraw = (height);
		
		//For text area
		if(currentAction != -1) {
			Sprite.drawSprite(g, currentAction, drawX - actionParam1, drawY, anchor);
		}
		
		if(mode == 1) {
			int align = alignment; //How to align the label
			//Check if loaded
			if(lines == null) return;
			
			//Scrolling of one line
			if(scrolling) {
				BitmapFont.drawString(g, lines[0], lineWidths[0], this.drawX - offsetY, drawY, 6, align);
			} else {
				//Check if clipped to draw arrows
				if(scrollRange > this.height) {
					if(offsetY > 0) {
						FixedMath.drawSlashes(g, this.drawX + (drawWidthSnap >> 1), this.drawY - FixedMath.getRowHeight(), 2, FixedMath.getRowHeight(), 0xFFFFFF);
					}
					//Check if we will scroll further when pressing down
					if(offsetY < scrollRange - this.height) {
						FixedMath.drawSlashes(g, this.drawX + (drawWidthSnap >> 1), (this.drawY + drawHeightSnap) + FixedMath.getRowHeight(), 4, FixedMath.getRowHeight(), 0xFFFFFF);
					}
					if((GameScreen.debugFlags & 0x40) != 0) TableGraphics.drawTable(g, this.drawX, this.drawY, drawWidthSnap, drawHeightSnap, 10027212);
				}
				
				// Drops anchor bits 2 and 32; their vertical offset is applied to drawY below.
				int flags = this.anchor & 13;
				if((this.anchor & 2) != 0) {
					drawY -= this.height >> 1;
				} else if((this.anchor & 32) != 0) {
					drawY -= this.height;
				}
				
				int currentY = drawY - offsetY;
				int lines = this.lineCount;
				for(int i = 0; i < lines; i++) {
					// Lines outside the visible band are skipped but still advance currentY.
					if(this.lines[i] != null && currentY + BitmapFont.lineHeight >= this.drawY && currentY <= this.drawY + heightToDraw) {
						BitmapFont.drawString(g, this.lines[i], lineWidths[i], drawX, currentY, flags, align);
						currentY += BitmapFont.lineHeight;
					} else {
						currentY += BitmapFont.lineHeight;
					}
				}
			}
		} else {
			//Draw for text input
			if((GameScreen.debugFlags & 0x40) != 0) TableGraphics.drawTable(g, this.drawX, this.drawY, drawWidthSnap, drawHeightSnap, 10027212);
			if(text != null) {
				BitmapFont.drawString(g, text, lineWidths[0], drawX, drawY, this.anchor, alignment);
			}
			// No cursor is drawn while a multi-tap character is pending.
			if(holdTime == -1) {
				if(cursorVisible) {
					if((anchor & 1) != 0) drawX -= lineWidths[0] >> 1;
					for(int i = 0; i < cursorPos; i++) {
						if(i == textLength) break;
						drawX += BitmapFont.charWidth(text[i]);
					}
					
					// The cursor turns red once the text reaches maxChars.
					if(textLength < maxChars) {
						g.setColor(0x009933);
					} else {
						g.setColor(0xFF2020);
					}
					g.fillRect(drawX, drawY - (((anchor & 2) != 0) ? BitmapFont.lineHeight >> 1 : 0), 2, BitmapFont.lineHeight);
				}
			}
		}
	}
	
	public int hitTestChild(int button, int delta, boolean repeat) {
		int ret = 0;
		
		if(mode == 1) {
			if(scrollRange > height) {
				if(button == 19) {
					offsetY += delta;
					// The offset stays between 0 and scrollRange - height.
					if(offsetY > scrollRange - height) offsetY = scrollRange - height;
					ret |= 16777216;
				} else if(button == 17) {
					offsetY -= delta;
					if(offsetY < 0) offsetY = 0;
					ret |= 16777216;
				}
			}
		} else {
			ret |= (1 << 24); //Send all key presses to the form
			switch(button) {
			//Backspace
			case 13:
				if(textLength > 0) {
					// A held backspace does not repeat.
					if(cursorPos > 0 && !repeat) deleteChar();
					ret |= (1 << 24); //Send all key presses to the form
				}
				break;
			//Numeric button
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if(!repeat) insertChar(button);
				ret |= (1 << 24); //Send all key presses to the form
				break;
			//Left arrow
			case 16:
				if(!repeat && cursorPos > 0) {
					cursorPos--;
					holdTime = -1;
					lastKey = -1;
				}
				break;
			//Right arrow
			case 18:
				if(!repeat && cursorPos < textLength) {
					cursorPos++;
					holdTime = -1;
					lastKey = -1;
				}
				break;
			case 12:
			case 14:
				// Bit 28 is added only when the left soft key is 3.
				if(GameScreen2.getLeftSoftKey() == 3) ret |= (1 << 28);
				break;
			}
		}
		
		return ret;
	}
	
	public int applyModifier(int hitFlags) {
		return hitFlags;
	}
	
	public void onTimeAdvance(int delta) { 
		switch(getSlot()) {
		case 5: if(timer <= 0) {
			if(((InfoPanel)parent).getSlot() == 0) ((InfoPanel)parent).resetProgress();
		} break;
		}
		
		if(mode != 1) {
			if(holdTime != -1) {
				holdTime += delta;
				// A pending multi-tap character is committed after 1000 without another press.
				if(holdTime > 1000) {
					cursorPos++;
					holdTime = -1;
					lastKey = -1;
				}
			}
			// blinkTimer and cursorVisible are static, so every key-entry field adds its delta to
			// the same blink.
			blinkTimer += delta;
			if(blinkTimer >= 500) {
				cursorVisible = !cursorVisible;
				blinkTimer = 0;
			}
		}
		
		if(scrolling) {
			if(!isIdle()) {
				idleTime += delta;
				// Waits 500 before the first scroll step.
				if(!ready && idleTime >= 500) {
					ready = true;
					idleTime = 0;
				} else if(ready && idleTime >= 100 && !atEnd) {
					// Catches up after a large delta: idleTime 250 gives two 3-pixel steps and
					// keeps 50.
					while(idleTime >= 100) {
						offsetY += 3;
						idleTime -= 100;
					}
					// Stops once the part past the offset is narrower than width - 10.
					if(lineWidths[0] - offsetY < width - 10) {
						atEnd = true;
						idleTime = 0;
					}
				}
			}
		}
	}
	
	//---- Private Members ----
	
	private final void insertChar(int key) {
		//Only digit keys in mode 3
		if(mode == 3 && (key == 11 || key == 10)) return;
		
		char c;
		
		if(cursorPos < maxChars) {
			if(key == lastKey) {
				// The same key again replaces the pending character, so its width is removed
				// first.
				lineWidths[0] -= BitmapFont.charWidth(text[cursorPos]);
				
				repeatCount++;
				//The digit itself comes at the end of the cycle
				if(repeatCount == repeatLimit && upperCase) {
					c = (char)(key + '0');
				} else if(repeatCount >= repeatLimit) {
					//Cycle wrapped: start from the beginning with the other case
					repeatCount = 1;
					upperCase = !upperCase;
					
					c = charTable[key];
					if(upperCase) c -= 32;
				} else {
					//Next character in the key's sequence
					c = (char)(text[cursorPos] + 1);
				}
				text[cursorPos] = c;
			} else {
				//Prevent appending to a full string
				if(textLength >= maxChars) return;
				
				//This means another key was already activated
				if(lastKey != -1) cursorPos++;
				lastKey = key;
				
				if(text == null) {
					text = new char[1];
					textLength++;
				} else {
					// Copies around a gap at cursorPos, where the new character is written below.
					char[] text2 = new char[textLength + 1];
					int c2 = 0;
					for(int i = 0; i < textLength; i++) {
						if(i == cursorPos) c2++;
						text2[c2++] = text[i];
					}
					text = text2;
					textLength++;
				}
				
				// Keys 10 and 11 are handled here because charTable has no entries for them.
				if(key == 11) { //Underscore
					c = '_';
					lastKey = -1;
				} else if(key == 10) { //Asterisk
					c = '*';
					lastKey = -1;
				} else if(mode == 3) {
					c = (char)(key + '0');
					lastKey = -1;
				} else {
					c = charTable[key];
					repeatLimit = cycleLengths[key];
					
					// Keys whose cycle is 1 ('0' and '1') commit at once and are never shifted by
					// 32.
					if(repeatLimit <= 1) {
						lastKey = -1;
					} else if(upperCase) {
						c -= 32;
					}
					
					repeatCount = 1;
				}
			}
			
			text[cursorPos] = c;
			lineWidths[0] += BitmapFont.charWidth(c);
			
			// A cycling key leaves the cursor on its character and starts holdTime. onTimeAdvance
			// commits the character after 1000.
			if(lastKey == -1) {
				cursorPos++;
				holdTime = -1;
			} else {
				holdTime = 0;
			}
			
			setFrameHigh(3);
			setFrameLow(7);
		}
	}
	
	private final void deleteChar() {
		if(cursorPos <= 0) return; //Do nothing when cursorPos is zero
		
		char[] text2 = new char[textLength - 1];
		int c2 = 0;
		int cp2 = cursorPos;
		// A pending character sits at cursorPos and is deleted in place. Otherwise the character
		// before the cursor is deleted.
		if(holdTime == -1) cp2--;
		lineWidths[0] -= BitmapFont.charWidth(text[cp2]);
		for(int i = 0; i < textLength; i++) {
			if(i != cp2) {
				text2[c2++] = text[i];
			}
		}
		text = text2;
		
		if(holdTime == -1) cursorPos--;
		holdTime = -1;
		lastKey = -1;
		textLength--;
		
		if(textLength == 0) {
			setFrameHigh(-1);
			setFrameLow(-1);
		}
	}
	
	public void paintOverlay(Graphics2 g, int x, int y, boolean disabled) { }

	public void onChildAttached(Sprite s) { }
	public void onChildAdded(Sprite s) { }
}
