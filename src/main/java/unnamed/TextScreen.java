/*
 * A popup sprite that shows one text field and reacts to confirm input. The static createScreen
 * maps a box mode to its text, layout mode, timer, rank and draw flags, then builds the box, and
 * the constructor turns the layout mode into flag and frame settings. Later the sprite callbacks
 * take over: isReady fits the height to the contents, onLayoutDone and onTick add and remove a
 * mark on an optional listener, and hitTestChild switches on getSlot() to change game settings or
 * queue menu actions before closing with setRank(0) and layoutChildren(0). The static introShown
 * is set whenever mode 0 is built.
 */
package unnamed;

import com.iplay.wcp2010.WCP2010;

/**
* class TextScreen
* popup box holding a single text field
* 
*/
public class TextScreen extends Sprite
{
	/*====================
		Static Global Variables
	  ====================*/
	
	public static boolean introShown						= false;
	
	/*====================
		Variables
	  ====================*/
	
	private int layoutMode;
	
	/**
	 * Built in the constructor and attached as the first child; setText rebuilds one if it is
	 * somehow null.
	 */
	private TextField textBox;
	
	/**
	 * The listener and its index are used only as a pair: onLayoutDone adds the mark and onTick
	 * removes it. Case 25 of hitTestChild passes both on when it shows the next page.
	 */
	private GameEvent listener = null;
	private int listenerIndex = -1;
	
	/*====================
		Methods: Construction
	  ====================*/
	
	/**
	 * static constructor interface
	 * 
	 * @param boxMode - ID of one of the preset box settings
	 * @param x - left bounding coordinate of popup textbox
	 * @param y - upper bounding coordinate of popup textbox
	 */
	public static final TextScreen createScreen
	( 
		int boxMode, 
		int x, 
		int y, 
		int justifyX, 
		int justifyY,
		int w,
		int h,
		char[] displayText,
		int[] addendumVal
	)
	{
		// Defaults for modes the switch does not change: no layout mode, no timer (-1), rank 3,
		// auto sizing on, and a jX derived from the extents below.
		int layoutMode = -1;
		int timer = -1;
		int expireFlags = 0;
		boolean autoSize = true;
		int rank = 3;
		int jX = -1;

		//update based on type of box
		switch(boxMode)
		{
			case 0:
				introShown = true;
				
				// The message is string 291, filled in with the font id of the current language.
				int[] addends = {BitmapFont.fontIds[WCP2010.languageIndex]};
				
				displayText = BitmapFont.formatWithInts( 291, addends );
				
				layoutMode = 1;
				break;
			// Modes 31 and 32 swap in string 41 and then fall through to take mode 1's layout and
			// rank.
			case 31:
			case 32:
				displayText = BitmapFont.getString(41);
				//fall through
			case 1:
				layoutMode = 1;
				rank = 3;
				break;
			case 4:
				layoutMode = 2;
				// nextRandom(10, false) yields 0 to 9, so values 0 to 4 play sound 20 and 5 to 9
				// play sound 21, an even split. The caller's text is kept.
				if (FixedMath.nextRandom(10, false) < 5)
				{
					BattleScreen.playSound(20, 0);
					break;
				}
				BattleScreen.playSound(21, 0);
				break;
			case 5:
				// A timed banner placed above justifyY by getMaxY() plus one line. Its width comes
				// from justifyX, and string 25 is formatted from addendumVal only when the caller
				// passed no text.
				y = justifyY - GameScreen2.getMaxY() - BitmapFont.lineHeight;
				if (displayText == null)
					displayText = BitmapFont.formatWithInts(25, addendumVal);
				rank = 0;
				expireFlags = 738197504;
				layoutMode = -1;
				timer = 2000;
				autoSize = false;
				w = justifyX;
				break;
			case 8:
			{
				char[][] insertion = new char[1][];
				// The string index steps by two per slot value, so a value of 3 inserts string 53
				// into template 172.
				insertion[0] = BitmapFont.getString(47 + 2 * FormationLayout.getSlotValue(CommandBuffer.getSelectValue()));
				displayText =  BitmapFont.formatWithStrings( 172, insertion );
				layoutMode = 2;
				break;
			}
			case 9:
			{
				char[][] insertion = new char[1][];
				insertion[0] = BitmapFont.getString(47 + 2 * FormationLayout.getSlotValue(CommandBuffer.getLinkedValue()));
				displayText =  BitmapFont.formatWithStrings( 171, insertion );
				layoutMode = 2;
				break;
			}
			case 16:
			{
				int[] ints1 = {WCP2010.displayValue};
				
				String text = new String();
				for ( int b = 0; b <= 16; b++ )
				{
					if (GameData.getScore(b) != 0)
					{
						int[] score = {GameData.getScore(b)};
						
						int tempBoxMode = b;
						if (b == 16 && GameData.getStage() == 1)
							tempBoxMode = 99;
						
						//concat results are not kept, the box gets the passed text
						text.concat(new String( BitmapFont.formatWithInts( tempBoxMode, score ) ));
						text.concat( "\n" );
					}
				}
				break;
			}
			case 18:
				displayText = BitmapFont.getString(86);
				layoutMode = 1;
				expireFlags = 0;
				break;
			case 19:
				displayText = BitmapFont.getString(121);
				layoutMode = 1;
				expireFlags = 0;
				break;
			case 20:
				displayText = BitmapFont.getString(2);
				layoutMode = 1;
				break;
			case 21:
				displayText = BitmapFont.getString(41);
				layoutMode = 1;
				rank = 3;
				break;
			case 22:
			{
				char[][] insertion = new char[1][];
				// The index is offset by the slot value minus 6, so a value of 7 picks string 91.
				insertion[0] = BitmapFont.getString(90 + (FormationLayout.getSlotValue(1) - 6));
				displayText =  BitmapFont.formatWithStrings( 147, insertion );
				layoutMode = 2;
				break;
			}
			case 23:
			{
				char[][] insertion = new char[1][];
				insertion[0] = BitmapFont.getString(90 + Deck.seed);
				displayText =  BitmapFont.formatWithStrings( 173, insertion );
				layoutMode = 2;
				break;
			}
			case 24:
				layoutMode = 2;
				break;
			case 25:
				layoutMode = 2;
				displayText = GameScreen.currentText();
				break;
			case 26:
				layoutMode = 2;
				displayText = BitmapFont.getString(296);
				rank = 3;
				break;
			case 27:
			case 37:
			{
				int[] args = new int[1];
				// Modes 27 and 37 differ only in the template: 23, or 24 for mode 37.
				args[0] = FormationLayout.getSlot(1).getCharacter();
				layoutMode = 2;
				int stringId = 23;
				if (boxMode == 37)
					stringId = 24;
				displayText = BitmapFont.formatWithInts(stringId, args);
				break;
			}
			case 28:
			{
				int[] args = new int[1];
				args[0] = FormationLayout.getSlot(1).getCharacter();
				layoutMode = 2;
				displayText = BitmapFont.formatWithInts(-5, args);
				break;
			}
			case 29:
				displayText = BitmapFont.getString(292);
				layoutMode = 1;
				break;
			case 30:
				displayText = BitmapFont.getString(22);
				layoutMode = 2;
				// Building this box also applies the formation layout to the table balls, so
				// creating it has side effects.
				FormationLayout.applyLayout(BilliardsControl.balls, 8, false);
				break;
			case 33:
				displayText = BitmapFont.getString(43);
				layoutMode = 4;
				rank = 3;
				break;
			case 34:
				displayText = BitmapFont.getString(41);
				layoutMode = 1;
				break;
			case 35:
			{
				int[] addendum = new int[1];
				addendum[0] = 90 + Deck.seed;
				displayText = BitmapFont.formatWithInts(180, addendum);
				layoutMode = 2;
				rank = 3;
				break;
			}
			case 36:
				displayText =  BitmapFont.getString( 94 );
				rank = 0;
				layoutMode = -1;
				// Starts one and a half screen widths to the right and presets jX to two widths,
				// so the derivation below is skipped. At width 240 this gives x 360 and jX 480.
				x = GameScreen.screenWidth + ( GameScreen.screenWidth >> 1 );
				jX = GameScreen.screenWidth << 1;
				expireFlags = 704643072;
				break;
			default:
				break;
		}
		
		//derive the draw offset from the box extents if none was set
		if ( jX == -1 )
		{
			int tempX, tempY, tempW;
			
			// Bit 0x4000000 measures along y, justifyY and h instead of x, justifyX and w.
			if ( (expireFlags & 0x4000000) != 0 )
			{
				tempX = y;
				tempY = justifyY;
				tempW = h;
			}
			else 
			{
				tempX = x;
				tempY = justifyX;
				tempW = w;
			}
			
			// Without bit 0x8000000 the offset is start plus half size, e.g. x 10 and w 100 give
			// 60. With both bits set, y 20, justifyY 200 and h 40 give 200 - 20 + 20 = 200.
			if ( (expireFlags & 0x8000000) != 0 )
				jX = tempY - tempX + ( tempW >> 1 );
			else
				jX = tempX + ( tempW >> 1 );
		}
		
		// Layout mode 1 always ends at rank 3, whatever the case set.
		if (layoutMode == 1)
			rank = 3;
		
		TextScreen box = new TextScreen( x, y, w, h, 3, boxMode, layoutMode, timer, rank );
		// The autoSize choice is kept in flag 16384; only mode 5 turns it off.
		box.setAFlag(16384, autoSize);
			
		//add text with indicated contents
		box.setText( displayText );
		box.setDrawFlags( expireFlags, jX );

		//return created box
		return box;
	}
	
	/**
	 * 
	 * create a text box with initial arguments
	 * 
	 * @param x - left coordinate of box
	 * @param y - top coordinate of box
	 * @param width - width of display dimension
	 * @param height - height of display dimension
	 * @param anchor - anchor of the box position
	 */
	public TextScreen( int x, int y, int width, int height, int anchor, int createType, int mode, int lifeFrames, int initialRank )
	{	
		super(createType, 6, x, y, width, height, anchor);
		
		//store layout mode
		layoutMode = mode;
		
		rank = initialRank;
		
		setAFlag(71175, true);
		setAFlag(8192, true);
		
		// A value of -1 means no timer; createScreen passes 2000 only for mode 5.
		if (lifeFrames != -1)
			setTimer(lifeFrames);
		
		if (getSlot() == 5)
			setAFlag(3, false);
		else
			setAFlag(131072, true);
		
		// flags is rebuilt from the layout mode alone. Mode 3 matches both tests, so it gets 12288
		// | 0xc0005020.
		flags = 0;
		
		if ( layoutMode == 1 || layoutMode == 3 )
			flags = 12288;
		
		if ( layoutMode == 2 || layoutMode == 3 )
			flags |= 0xc0005020;
		
		if ( layoutMode == 4 && getSlot() != 33 )
			flags |= 0x2000;
		
		if ( getSlot() == 25 )
			flags |= 0x20002000;
		
		// The field is centred at half the box width and is narrower by two defaultScale. Its
		// height loses getRowHeight(), which is cellCount + 3, so before FixedMath.loadTables sets
		// cellCount it is just 3.
		textBox = new TextField( -1, 1, this.width >> 1, 0, this.width - (defaultScale << 1), this.height - FixedMath.getRowHeight(), 3, false, false);
		
		//set auto scrolling flag
		if ( getSlot() == 5 || getSlot() == 2 )
			textBox.startScroll();

		setPriority(2);
		
		//add text as first child
		addChild(textBox, false, false);
	}
	
	public final void setListener( GameEvent obj, int uid )
	{
		listener = obj;
		listenerIndex = uid;
	}
	
	/*====================
		Methods: Attributes
	  ====================*/
	
	public final void setText( char[] text )
	{
		// The fallback field uses the full height and style argument 17, unlike the constructor's
		// field.
		if (textBox == null)
		{
			TableGraphics.logEvent("===================ERROR FINDING TEXTBOX===============================");
			textBox = new TextField( -1, 1, width >> 1, 0, width - (defaultScale << 1), height, 17, false, false);
		}
		
		if (textBox != null)
			textBox.setText(text, false);
	}
	
	/*====================
		Methods: Events
	  ====================*/
		
	public final void onEnable()
	{			
		// Mode 1 clears both frames. Modes 2 and 3 clear the high frame, and the low frame only
		// for mode 3 or slot 25.
		if (layoutMode == 1)
		{
			setFrameHigh(-1);
			setFrameLow(-1);
		}
		else if (layoutMode == 2 || layoutMode == 3)
		{
			setFrameHigh(-1);
			if (layoutMode == 3 || getSlot() == 25)
				setFrameLow(-1);
		}
	}
	
	public final void onDisable() 
	{			
		if (layoutMode == 1)
		{
			setFrameHigh(0);
			setFrameLow(1);
		}
		else if (layoutMode != 2 && layoutMode != 3)
		{
			// && binds tighter than ||, so this reads (mode 4 and slot not 33) or slot 25.
			if (layoutMode == 4 && getSlot() != 33 || getSlot() == 25)
				setFrameLow(9);
		}
		else
		{
			setFrameHigh(2);
			if (layoutMode == 3)
				setFrameLow(4);
		}
		
		if ( getSlot() == 25 )	
			setFrameLow(9);
	}
	
	public int measureSize()
	{
		return 0;						
	}
	
	public final void onLayoutDone()
	{				
		// Slot 5 keeps its rank; the others go to rank 1, which onTick later drops to 0.
		if ( getSlot() != 5 )
			setRank(1);
		
		setJFlag(8192, true);
		propagateDirty();
		
		if ( isLockedG() )
			acquireResource( 1073742080 );
		
		if (!hasAllJ( 8388608 ))
			setJFlag( 64, false );
		
		if (listenerIndex != -1 && listener != null)
			listener.addMark(listenerIndex);
	}
	
	public final void onLayoutPass (int frameProgress)
	{
	}
	
	public final void onUpdate (boolean init)
	{				
		// Slot 33 sets battleState 1 here, and onTick sets it to 2.
		if ( getSlot() == 33 )
			BattleScreen.battleState = 1;
		
		switch ( getSlot() )
		{
			case 33:
				CommandBuffer.getCurrent().setFlags(16384);
			break;
						
			case 36:
				setDrawFlags(0, 0);
				layoutChildren(0);
			break;
			
			default:
			break;
		}
	}
	
	public final void onTick()
	{
		if (listenerIndex != -1 && listener != null)
			listener.removeMark(listenerIndex);
		
		if ( getSlot() == 33 )
			BattleScreen.battleState = 2;
		
		if (rank == 1)
			setRank(0);
	}
	
	/**
	 * fit the box height to the text and selection contents
	 */
	public boolean isReady() 
	{		
		// Content height is the largest of the text height, the bottom of node (7, 3) and the
		// current action's height. The box shrinks to content plus row height only when content is
		// smaller or the height is 0: height 120, content 80 and row 10 give 90. Otherwise the
		// height is unchanged.
		int contentHeight = textBox.getContentHeight();
		
		Sprite select = findNode( 7, 3 );
		if (select != null)
			contentHeight = contentHeight > select.getBottom() ? contentHeight : select.getBottom();
		if (currentAction != -1)
			contentHeight = heightOf(currentAction) > contentHeight ? heightOf(currentAction) : contentHeight;
		
		if (contentHeight < height)
			height = contentHeight + FixedMath.getRowHeight();
		else if (height == 0)
			height = contentHeight + FixedMath.getRowHeight();
		
		//adjust text field to update size
		if (textBox != null)
			textBox.setPosY(height >> 1);
				
		setJFlag(64, true);	
		
		return true;
	}
	
	public final void onReset()
	{
	}
		
	/**
	 * handle confirmation signals
	 */
	public int hitTestChild( int fuindex, int delay, boolean invokeCallback )
	{
		// Most modes return this base value; mode 1 ORs extra bits into it.
		int result = 16777216;
		
		switch( getSlot() )
		{
			case 0:
			{
				Sprite option = ((Sprite) GameScreen.getView()).findNode(5, 10);
				if (option != null)
					option.setJFlag(256, true);
				
				// Only input 12 commits the chosen language and saves it. Any other input copies
				// selectedLevel back into languageIndex, undoing the preview.
				if (fuindex == 12)
				{
					Sprite other = ((Sprite) GameScreen.getView()).findNode(5, 6);
					if (other != null)
						other.layoutChildren(268435456);
					GameScreen.view.addItem(GameScreen2.currentIndex, 51, true);
					GameScreen.view.addItem(GameScreen2.currentIndex, 10, false);
					BitmapFont.resetLoading();
					GameSettings.selectedLevel = WCP2010.languageIndex;
					SaveStore.save();
				}
				else
				{
					WCP2010.languageIndex = GameSettings.selectedLevel;
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			}
			
			case 1:
				if (fuindex == 12)
					GameSettings.soundOn = true;
				else
					GameSettings.soundOn = false;
				
				// Mode 1 sets soundOn from whether the input was 12.
				result |= 0x50000002;
				break;
			
			case 4:
			case 8:
			case 9:
			case 11:
			case 22:
			case 23:
			case 35:
				if (fuindex == 14)
				{
					setRank(0);
					layoutChildren(0);
				}
				result = 16777216;
				break;
			
			case 18:
				if (fuindex != 13)
				{
					CommandBuffer.setCurrent(CommandBuffer.getCurrent());
					GameState.resetState();
					Deck.newRound();

					result |= 0x50000026;
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			
			case 19:
				if (fuindex == 12)
				{
					SoundBank.clearSound();
					SaveStore.allocate();
					((ScrollList) ((Sprite) GameScreen.view).findNode(2, 4)).refreshItems();
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			
			case 20:
				if (fuindex == 12)
				{
					MenuItem.queueAction(20);
					setJFlag(16, true);
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			
			// On input 12 this breaks early without setRank(0) or layoutChildren(0), so the box is
			// not closed here.
			case 21:
				if (fuindex == 12)
				{
					MenuItem.queueAction(4);
					setJFlag(16, true);
					GameScreen.view.addItem(2, 0, true);
					break;
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			
			case 25:
				if (fuindex != 13)
				{
					//step through the pages and sections, wrapping at the ends
					if (fuindex == 19)
					{
						// The page count is bindings[stage][1]. With 3 pages and subIndex 2, input
						// 19 wraps to 0, and input 17 from 0 wraps to 2.
						if (GameScreen.subIndex < GameScreen.bindings[GameScreen.stage][1] - 1)
							GameScreen.subIndex++;
						else
							GameScreen.subIndex = 0;
					}
					else if (fuindex == 17)
					{
						if (GameScreen.subIndex > 0)
							GameScreen.subIndex--;
						else
							GameScreen.subIndex = GameScreen.bindings[GameScreen.stage][1] - 1;
					}
					else if (fuindex == 14)
					{
						// Input 14 moves to the next stage, wrapping to 0 after the last, and
						// restarts at page 0.
						GameScreen.subIndex = 0;
						if (GameScreen.stage < GameScreen.bindings.length - 1)
							GameScreen.stage++;
						else
							GameScreen.stage = 0;
					}
					
					layoutChildren(0);
					((BattleScreen) parent).showMessage(25, null, listener, listenerIndex, null);
					break;
				}
				
				layoutChildren(0);
				break;
			
			case 29:
				if (fuindex == 12)
				{
					MenuItem.queueAction(22);
					setJFlag(16, true);
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			
			case 30:
				setRank(0);
				layoutChildren(0);
				result = 16777216;
				break;
			
			case 31:
				if (fuindex == 12)
				{
					// On input 12 layoutChildren(0) runs here and again after setRank(0).
					layoutChildren(0);
					MenuItem.queueAction(14);
					MenuItem.queueAction(2);
					setJFlag(16, true);
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			
			case 32:
				if (fuindex == 12)
				{
					MenuItem.queueAction(6);
					MenuItem.queueAction(26);
					setJFlag(16, true);
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			
			case 34:
				if (fuindex == 12)
				{
					MenuItem.queueAction(29);
					setJFlag(16, true);
				}
				
				setRank(0);
				layoutChildren(0);
				break;
			
			default:
				setRank(0);
				//fade and exit
				layoutChildren(0);
			break;
		}
		
		return result;
	}

//dummy unused overloads
	
	public final int applyModifier(int c){return c;};
	public void paintSelf(Graphics2 g, int xoff, int yoff, boolean flipMirror){};
	/**
	 * The box closes once its timer reaches 0 and the text field is idle. With no text field, only
	 * the timer matters.
	 */
	public void onTimeAdvance(int dt)
	{		
		switch( getSlot() )
		{
			default:
				
				boolean crawling = true;
				if (textBox != null)
					crawling = textBox.isIdle();
					
				if ( timer == 0 && crawling)
					layoutChildren(0);
			break;			
		}
	}
	public void onChildAttached(Sprite c){};
	public void onChildAdded(Sprite c){};
	public void paintOverlay(Graphics2 g, int xoff, int yoff, boolean flip){};

}
