/*
 * Builds and lays out an info panel whose children depend on its slot. build() creates the text,
 * icon, medal and list children for the slot, and onLayoutDone() runs it once through
 * ensureBuilt() until onReset() clears the built flag and detaches the children. isReady()
 * measures the children into row heights kept in the static counts array, which every instance
 * shares and reuses on each call. It then sets contentSize and the panel height, and in stacked
 * mode gives each child its final y. When content is taller than the panel, hitTestChild() moves
 * offsetY within range and paintSelf() draws indicators past the visible edges, while the attach
 * hooks and updateSlot() retarget children found with findNode().
 */
package unnamed;

public class InfoPanel extends Sprite {

	/**
	 * Row heights from the latest isReady() call, one entry per stacked row; being static, it is
	 * shared by all panels, overwritten on each call, and grown by 10 entries whenever a row index
	 * reaches its length.
	 */
	private static int[] counts = new int[ 10 ];
	/**
	 * Row index into counts during isReady(); after the call it is one past the last row written,
	 * so it equals the number of rows measured.
	 */
	private static int countIndex = 0;
	/**
	 * Total measured height of the children, set by isReady(); scrolling and the indicators
	 * compare it against height.
	 */
	private int contentSize = 0;

	/**
	 * When true, isReady() stacks rows one under another and assigns each child its y; build()
	 * sets it false for slots 0, 3 and 9 to 12, where children keep their own positions and the
	 * content height is the lowest child bottom.
	 */
	private boolean stacked = true;

	/**
	 * Set by isReady() and cleared by onReset().
	 */
	private boolean laidOut = false;
	/**
	 * Guards build() through ensureBuilt(); cleared by onReset() so the next onLayoutDone()
	 * creates the children again.
	 */
	private boolean built = false;

	public InfoPanel( int slot, int x, int y, int width, int height, int anchor, boolean focusable, boolean selectable ) {
		super( slot, 11, x, y, width, height, anchor );
		flags = 537919487;
		setAFlag( 8192, focusable );
		setAFlag( 16384, selectable );
		setAFlag( 102528, true );
		setDrawFlags( 708837376, GameScreen.screenWidth );
	}

	@Override
	public int measureSize() {
		// Reports no intrinsic size; the panel height is decided in isReady() instead.
		return 0;
	}

	@Override
	public void onUpdate(boolean isFocused) {
		// For slot 3, clears the panel's own draw flags and gives children 4 and 5 the full width
		// and child 9 the height, where build() gives slot 0 half widths; the three lookups are
		// dereferenced directly, so build() must have run first.
		switch ( getSlot() ) {
			case 3:			
				setDrawFlags( 0, 0 );

				// adjust method item region
				findNode( 7, 4 ).setDrawFlags( 571473920, width );
				findNode( 7, 5 ).setDrawFlags( 704643072, width );
				findNode( 7, 9 ).setDrawFlags( 605028352, height );
				break;
			
			default:
				break;
		}
		
	}

	@Override
	public void onLayoutDone() {
		// Children must exist before the flag is set and dirtiness propagates, so the first layout
		// after construction or after onReset() builds them here.
		ensureBuilt();

		setJFlag( 8192, true );
		
		propagateDirty();
	}

	
	@Override
	public void paintSelf( Graphics2 g, int parentRefX, int parentRefY, boolean isPressed ) {
		// draw scroll indicators above and below the visible area
		if ( contentSize > height ) {
			// Only when content overflows: the upper indicator is drawn one row above drawY while
			// content is hidden above, the lower one a row below the visible bottom while offsetY
			// is short of its maximum, contentSize - height.
			if ( offsetY > 0 ) {
				FixedMath.drawSlashes( g, parentRefX, drawY - FixedMath.getRowHeight(), 2, FixedMath.getRowHeight(), 16777215 );
			}

			if ( offsetY < ( contentSize - height ) ) {
				FixedMath.drawSlashes( g, parentRefX, drawY + drawHeightSnap + FixedMath.getRowHeight(), 4, FixedMath.getRowHeight(), 16777215 );
			}
		}
	}

	@Override
	public void paintOverlay( Graphics2 g, int parentRefX, int parentRefY, boolean isPressed ) {
	}

	@Override
	public boolean isReady() {
		// initialize count data
		countIndex = 0;
		// Only counts[0] is cleared; each later entry is assigned by the child that opens its row
		// before it is ever read.
		counts[ countIndex ] = 0;
		
		int totalLen = 0;
		int prevHeight = 0;
		
		// A child whose posY is not -1 opens a new row, and a child with posY -1 joins the current
		// one. Stacked example: A (posY 0, getHeightValue 10), B (posY -1, height 14), C (posY 5,
		// getHeightValue 8) give counts[0] = max(10, 14 + 0) = 14 and counts[1] = 8 + 5 = 13, so
		// contentSize is 27.
		Sprite node = firstChild;
		
		// calculate dimensions of parent of stacked nodes
		while( node != null ) {
			
			// handle stacked rows
			if ( node.posY != -1 ) {
				
				if ( stacked ) {
					
					// The opener's height is measured from the top of its row, and prevHeight
					// keeps its posY so children joining the row are measured from the same
					// offset.
					counts[ countIndex ] = node.getHeightValue() + node.getPosY();
					
					prevHeight = node.getPosY();
				} else {
					
					// update node count if necessary
					if ( node.height + node.posY > counts[ countIndex ] ) {
						// In unstacked mode every child feeds counts[0]; the unadjusted bottom
						// decides whether to update, then the stored bottom is raised by the full
						// height for anchor bit 0x20 or half of it for bit 2, so a child of height
						// 20 at posY 50 with bit 2 stores 60 rather than 70.
						int posY = node.posY;
						
						if ( ( node.anchor & 0x20 ) != 0 ) {
							posY -= node.height;
						} else if ( ( node.anchor & 2 ) != 0 ) {
							posY -= node.height >> 1;
						}
						
						counts[ countIndex ] = node.height + posY;
					}
					
				}
				
			} else { // stack simple rows
				
				// A joining child widens the row to its height plus the opener's posY when that is
				// larger; in unstacked mode prevHeight stays 0.
				counts[ countIndex ] = counts[ countIndex ] > node.height + prevHeight ? counts[ countIndex ] : node.height + prevHeight;
				
			}

			// advance to next child
			node = node.getNextSibling();
			
			// increment length total if necessary
			if ( stacked && node != null ) {
				if ( node.posY != -1 ) {
					// A finished row is added to the total only when the next child opens a new
					// row, so the last row is added after the loop.
					totalLen += counts[ countIndex ];

					// move to next count index
					if ( ++countIndex == counts.length ) {
						// Growing by 10 keeps the index in bounds, and the static field then holds
						// the larger array for every panel.
						int[] grown = new int[ counts.length + 10 ];
						System.arraycopy( counts, 0, grown, 0, counts.length );
						counts = grown;
					}
				}
			}
			
		}

		// calculate max height
		final int total = totalLen + counts[ countIndex ];
		++countIndex;
		
		// The content height then sets the panel height: zero height means size to content; a
		// stacked panel that fits shrinks to its content while an unstacked one keeps its height;
		// an overflowing panel gives up two row heights, the rows where paintSelf() draws the
		// indicators, and sets the scroll flag bits.
		contentSize = total;

		
		// set content height
		if ( height == 0 ) {
			height = contentSize;
		} else if ( contentSize <= height && stacked ) {
			height = contentSize;
		} else if ( contentSize > height ) {

			// calculate visible rows
			height -= FixedMath.getRowHeight() * 2;

			// flag scroll state
			setAFlag( 98436, true );
		}
		

		if ( stacked ) {
		
			// Second pass: a row opener's y becomes the height of all rows above plus its own
			// posY, and a joining child reuses its opener's y; anchor bit 2 then adds half the row
			// height and bit 0x20 the whole. Continuing the example, A and B get y 0 and C gets 14
			// + 5 = 19.
			int offset = 0;
			int countPos = 0;
			int runningLen = 0;
			
			node = firstChild;
			
			// position stacked rows
			while( node != null ) {
				
				if ( node.posY >= 0 ) {
					offset = runningLen + node.posY;
				}
				
				node.setPosY( offset );

				if ( ( node.anchor & 2 ) != 0 ) {
					node.setPosY( node.getPosY() + ( counts[ countPos ] >> 1 ) );
				} else if ( ( node.anchor & 0x20 ) != 0 ) {
					node.setPosY( node.getPosY() + counts[ countPos ] );
				}
				
				// advance to next node
				node = node.getNextSibling();

				// increment position if required
				if ( node != null ) {
					if ( node.getPosY() >= 0 ) {
						// The row index advances only when the next child opens a row, mirroring
						// the first pass.
						runningLen += counts[ countPos++ ];
					}
				}
				
			}

		}
		
		
		// Always reports ready.
		return laidOut = true;
	}

	@Override
	public void onTick() {
	}

	@Override
	public void onTimeAdvance( int stepDelta ) {
	}
	
	@Override
	public int hitTestChild( int dir, int amt, boolean isPressed ) {
		// Directions 17 and 19 move offsetY by amt, only while content overflows, clamped to
		// 0..contentSize - height; e.g. contentSize 100, height 60, offsetY 30 and amt 20 down
		// give 50, clamped to 40. The result is 0 for every direction.
		int result = 0;

		switch ( dir ) {
			case 17:
				// scroll up
				if ( contentSize > height ) {
					offsetY -= amt;
					if ( offsetY < 0 ) {
						offsetY = 0;
					}
				}
				break;

			case 19:
				// scroll down
				if ( contentSize > height ) {
					offsetY += amt;
					if ( offsetY > contentSize - height ) {
						offsetY = contentSize - height;
					}
				}
				break;

			default:
				break;
		}

		return result;
	}
	
	@Override
	public int applyModifier( int param ) {

		switch ( getSlot() ) {
			default:
				break;
		}
		
		// No slot alters the value, so param is returned unchanged.
		return param;
	}

	@Override
	public void onChildAdded( Sprite child ) {

		switch ( getSlot() ) {

			case 0:
				
				// In a slot-0 panel, a kind-7 child arriving with slot 5 gets the current deck
				// card's face and is laid out, then renumbered to 7, the slot that
				// onChildAttached() handles for slot 0.
				if ( child.getKind() == 7 ) {
					
					switch ( ( ( TextField ) child ).getSlot() ) {
						
						case 5: {
							child.setAction( 0x20000000 | Sprite.encodeFace( Deck.current(), false ), 0, 0 );
							child.setDrawFlags( 704643072, width );
							child.layoutNode( 0 );
							
							child.setSlot( 7 );


							// The index counts down from 36 by the cards after the current one:
							// size 10 and index 7 leave two, giving 34. Anything below 34 falls
							// back to 31, so three remaining gives 33 and becomes 31. The parent
							// must be an ActionButton for the cast.
							int messageIndex = 36 - ( Deck.size - 1 - Deck.getIndex() );
							
							if ( messageIndex < 34 ) {
								messageIndex = 31;
							}
							
							
							( ( ActionButton ) parent ).showMessage( messageIndex, true );
							
						}
						
						break;
					
					}
					
				}
				
				break;				
			
			default:
				break;
		}

		
	}

	
	@Override
	public void onChildAttached( Sprite child ) {
		switch ( getSlot() ) {
		
			case 0:
				
				if ( child.getKind() == 7 ) {
					
					// The renumbered slot-7 child is narrowed to half the panel width, and node 5,
					// 24 of the game view gets a fixed flag value and frame 2.
					switch ( child.getSlot() ) {
						
						case 7: {
							
							// set method items image size
							child.setDrawFlags( 704643072, width >> 1 );
							
							// unlock this item
							( ( Sprite ) GameScreen.view ).findNode( 5, 24 ).flags = -1073713120;
							( ( Sprite ) GameScreen.view ).findNode( 5, 24 ).setFrameHigh( 2 );
							
							break;
						}						
											
					}
				}
				
				break;

			case 3:

				if ( child.getKind() == 7 ) {
					
					// In slot 3, attaching child 4 lays out the child found at 7, 9 again, and
					// attaching child 9 does the same for 7, 5, so each dependent updates after
					// its neighbour; the null checks cover a dependent not yet attached.
					switch ( ( ( TextField ) child ).getSlot() ) {
						
						case 4: {
							
							// adjust method item region
							child.setDrawFlags( 0, 0 );
							
							Sprite target = ( ( TextField ) findNode( 7, 9 ) );
							
							// force layout dependent sprite
							if ( target != null ) {
								target.layoutNode( 0 );
							}
							
							break;
						}						
						
						case 9: {
							
							// adjust method item region
							child.setDrawFlags( 0, 0 );
							
							Sprite target = ( ( TextField ) findNode( 7, 5 ) );
							
							// force layout dependent sprite
							if ( target != null ) {
								target.layoutNode( 0 );
							}
							
							break;
						}						
						
						// Attaching child 5 changes node 5, 13 of the game view in the same way
						// slot 0 changes node 5, 24.
						case 5: {
							
							// adjust method item region
							child.setDrawFlags( 0, 0 );
							
							// unlock this item
							( ( Sprite ) GameScreen.view ).findNode( 5, 13 ).flags = -1073713120;
							( ( Sprite ) GameScreen.view ).findNode( 5, 13 ).setFrameHigh( 2 );
							
							break;
						}						
											
					}
				}
				
				break;
				
			default:
				break;
		}
	}
	
	public void onEnable() {
	}

	@Override
	public void onDisable() {
		
	}

	@Override
	public void onReset() {
		// Clearing built and detaching the children makes the next onLayoutDone() create a fresh
		// set through build().
		laidOut = false;
		built = false;
		
		detachChild();
	}
	
	public void ensureBuilt() {
		// Runs build() at most once between resets.
		if ( !built ) {
			build();
		}
	}

	public final void build() {

		// offset stays 0, so every use of it passes 0; subLen is a one-element argument array for
		// formatWithInts().
		int offset = 0;
		
		int[] subLen = new int[ 1 ];
		
		int centerX = width >> 1;
		
		// Integer division truncates, so width 75 gives 67.
		int w90 = ( width * 90 ) / 100;

		
		switch ( getSlot() ) {
			
			case 0:
			case 3: {

				// Slots 0 and 3 share three children, numbered 4, 9 and 5: the first player's
				// face, the title and the second player's face; stacked is then cleared so
				// isReady() takes the lowest child bottom as the content height.
				setDrawFlags( 0, 0 );
				
				final int firstPlayer = FormationLayout.getSlotValue( 0 );
				final int secondPlayer = FormationLayout.getSlotValue( 1 );
				
				// add method icon
				TextField icon = new TextField( 4, 1, 5, BitmapFont.lineHeight + 10, offset, offset, 20, false, false );
				
				// In slot 3 the icon's draw flags are cleared when the phase bits are 0.
				if ( getSlot() == 3 && FormationLayout.getPhaseBits( -1 ) == 0 ) {
					icon.setDrawFlags( 0, 0 );
				}
				
				icon.setAction( 0x20000000 | Sprite.encodeFace( firstPlayer, false ), 0, 0 );
				addChild( icon, false, false );

				// add title
				TextField title = new TextField( 9, 1, width >> 1, height >> 1, width, 0, 3, false, false );
				// set localized value
				title.setText( BitmapFont.getString( 21 ), false );
				if ( getSlot() == 3 ) {
					title.setDrawFlags( 704643072, width >> 1 );
					title.setAFlag( 512, true );
				}				
				addChild( title, false, false );
				
				// add method action
				icon = new TextField( 5, 1, width - 5, height - BitmapFont.lineHeight - 5, offset, offset, 40, false, false );
				icon.setWidth( offset );
				icon.setDrawFlags( 704643072, width >> 1 );

				if ( getSlot() == 3 ) {
					icon.setAFlag( 512, true );
				} else {
					// Only the slot-0 action child gets a timer; in slot 3 it gets flag 512 like
					// the title.
					icon.setTimer( 1000 );
				}
				
				icon.setAction( 0x20000000 | Sprite.encodeFace( secondPlayer, false ), 0, 0 );
				addChild( icon, false, false );
				
				stacked = false;

				// Slot 3 stops here and sets its children's sizes in onUpdate(); slot 0 gets half
				// widths now.
				if ( getSlot() == 3 ) {
					break;
				}

				// set method icon flags
				setDrawFlags( 0, 0 );
				findNode( 7, 4 ).setDrawFlags( 571473920, width >> 1 );
				findNode( 7, 5 ).setDrawFlags( 704643072, width >> 1 );
				findNode( 7, 9 ).setDrawFlags( 605028352, height );
				
				break;
			}

			case 1: {
				setDrawFlags( 0, 0 );
				// Slots 1, 4, 16 and 17 read the difficulty from the parent, which must be an
				// ActionSlot, and leave stacked unchanged, so isReady() stacks their children into
				// rows.
				final int currentDifficulty = ( ( ActionSlot ) parent ).getDepth();
				int evaluation = 0;
				
				TextField stageTag = new TextField( -1, 1, centerX, 0, width, 0, 17, false, false );
				stageTag.setText( BitmapFont.getString( 239 + currentDifficulty ), false );
				addChild( stageTag, false, false );

				int medalSize = Sprite.heightOf( 1073741835 );
				int currentRank = GameData.getRank( currentDifficulty, -1 );

				// A rank of -1 adds no medal; otherwise the medal image is offset by rank times
				// the medal size, e.g. rank 2 with size 16 gives 32.
				if ( currentRank != -1 ) {
					// add rank medal
					stageTag = new TextField( -1, 1, centerX, evaluation, medalSize, medalSize, 17, false, false );
					stageTag.setAction( 1073741835, currentRank * medalSize, 0 );						
					stageTag.setWidth( medalSize ); 
					addChild( stageTag, false, false );
				}

				stageTag = new TextField( -1, 1, centerX, evaluation, width, 0, 17, false, false );
				stageTag.setText( BitmapFont.formatWithInts( 28, new int[] { GameData.getBest( currentDifficulty ) } ), false );
				addChild( stageTag, false, false );

				// next rank
				if ( GameData.getRank( currentDifficulty, -1 ) < 2 ) {

					// Shown while the rank is below 2, including -1: the line uses string 274 +
					// rank + 1 and LEVEL_TIMINGS at column rank + 1, e.g. rank 0 uses string 275
					// and column 1.
					stageTag = new TextField( -1, 1, centerX, evaluation, width, 0, 17, false, false );
					stageTag.setText( BitmapFont.formatWithInts( 103, new int[] { 274 + ( GameData.getRank( currentDifficulty, -1 ) + 1 ), FormationLayout.LEVEL_TIMINGS[ currentDifficulty ][ GameData.getRank( currentDifficulty, -1 ) + 1 ] } ), false );
					addChild( stageTag, false, false );
				}

				evaluation += 5;
				
				// add level tag label
				stageTag = new TextField( -1, 1, centerX, evaluation, width, 0, 17, false, false );
				stageTag.setText( BitmapFont.getString( 254 + currentDifficulty ), false );
				addChild( stageTag, false, false );
			}
			break;

			case 4: {
				setDrawFlags( 0, 0 );

				TextField stageTag = new TextField( -1, 1, centerX, 0, width, height, 17, false, false );
				stageTag.setText( BitmapFont.getString( 187 + ( ( ActionSlot ) parent ).getDepth() ), false );
				addChild( stageTag, false, false );
			}
			break;
		
			case 16: {
				
				setDrawFlags( 0, 0 );
				
				final int currentDifficulty = ( ( ActionSlot ) parent ).getDepth();
				int evaluation = 0;
				
				TextField stageTag = new TextField( -1, 1, centerX, evaluation, width, evaluation, 17, false, false );
				stageTag.setText( BitmapFont.getString( 130 + currentDifficulty ), false );			
				addChild( stageTag, false, false );
				
				// add rank medal
				int medalSize = Sprite.heightOf( 1073741835 );
				stageTag = new TextField( -1, 1, centerX, evaluation, medalSize, medalSize, 17, false, false );
				stageTag.setAction( 1073741835, GameData.getRank( currentDifficulty, -1 ) * medalSize, 0 );						
				stageTag.setWidth( medalSize ); 
				addChild( stageTag, false, false );
	
				
				// A stage rank of -2 adds one line formatted with 239 + (difficulty + 1) * 5, e.g.
				// 244 for difficulty 0, and the break leaves the switch before the score lines.
				if ( GameData.getStageRank( currentDifficulty ) == -2 ) {
					stageTag = new TextField( -1, 1, centerX, evaluation, width, evaluation, 17, false, false );
					stageTag.setText( BitmapFont.formatWithInts( 102, new int[] { 239 + ( ( currentDifficulty + 1 ) * 5 ) } ), false );					
					addChild( stageTag, false, false );
					break;
				}

				stageTag = new TextField( -1, 1, centerX, evaluation, width, evaluation, 17, false, false );
				stageTag.setText( BitmapFont.formatWithInts( 28, new int[] { GameData.getStageScore( currentDifficulty ) } ), false );
				addChild( stageTag, false, false );
				
				// next rank
				if ( GameData.getStageRank( currentDifficulty ) < 2 ) {
					
					stageTag = new TextField( -1, 1, centerX, evaluation, width, evaluation, 17, false, false );
					stageTag.setText( BitmapFont.formatWithInts( 103, new int[] { 274 + ( GameData.getStageRank( currentDifficulty ) + 1 ), FormationLayout.STAGE_TIMINGS[ currentDifficulty ][ GameData.getStageRank( currentDifficulty ) + 1 ] } ), false );
					addChild( stageTag, false, false );
				}				


				// add level tag label
				stageTag = new TextField( -1, 1, centerX, evaluation, width, evaluation, 17, false, false );
				stageTag.setText( BitmapFont.getString( 254 + currentDifficulty ), false );			
				addChild( stageTag, false, false );
				
			}
			
			break;
	
			case 17: {
				
				setDrawFlags( 0, 0 );
				
				final int currentDifficulty = ( ( ActionSlot ) parent ).getDepth();
				int evaluation = 0;
				
				TextField stageTag = new TextField( -1, 1, centerX, evaluation, width, evaluation, 17, false, false );
				stageTag.setText( BitmapFont.getString( 197 + currentDifficulty ), false );			
				addChild( stageTag, false, false );
				
				int medalSize = Sprite.heightOf( 1073741835 );
				stageTag = new TextField( -1, 1, centerX, evaluation, medalSize, medalSize, 17, false, false );
				// The medal offset is +2 or -2 medal sizes depending on whether the difficulty is
				// unlocked.
				if ( Progress.isUnlocked( currentDifficulty ) ) {
					stageTag.setAction( 1073741835, 2 * medalSize, 0 );
				} else {
					stageTag.setAction( 1073741835, -2 * medalSize, 0 );
				}
				stageTag.setWidth( medalSize ); 
				addChild( stageTag, false, false );
				
				// add level tag label
				stageTag = new TextField( -1, 1, centerX, evaluation, width, evaluation, 17, false, false );
				stageTag.setText( BitmapFont.getString( 218 + currentDifficulty ), false );			
				addChild( stageTag, false, false );
				
			}
			
			break;

			case 9:
			case 10:
			case 11:
			case 12: {
				
				// descTag runs from 33 for slot 9 to 36 for slot 12.
				final int descTag = 33 + ( getSlot() - 9 );
				final int faceSize = Sprite.largeFaceSize;
				int cupRound = GameSettings.cupRound;
				int marginTop = 0;
				int descPadding = 0;
				int scrollHeight;
				
				
				// scrollHeight fits five lines of lineHeight + 5 when there is room. With
				// lineHeight 12 and smallFaceSize 20 that is 85: a height above 127 gets 85 with
				// padding 5, a height from 118 to 127 gets 85 without padding, and anything lower
				// gets height - 42.
				if ( 5 * ( 5 + BitmapFont.lineHeight ) + Sprite.smallFaceSize + BitmapFont.lineHeight + 10 < height ) {
					
					// standard statistics
					scrollHeight = 5 * ( 5 + BitmapFont.lineHeight );
					
					descPadding = 5;

				} else if ( 5 * ( 5 + BitmapFont.lineHeight ) + Sprite.smallFaceSize + BitmapFont.lineHeight < height ) {

					// minimum standard statistics
					scrollHeight = 5 * ( 5 + BitmapFont.lineHeight ); 

				} else {
				
					// shrink statistics to the available height
					scrollHeight = height - Sprite.smallFaceSize - 10 - BitmapFont.lineHeight;
				
				}
				
				// add progress tag
				TextField descTagLabel = new TextField( 2, 1, width >> 1, 0, width, 0, 17, false, false );
				String name = new String( BitmapFont.getString( 47 ) );
				// The subtitle is the description chars for index 0, a space, then string 47, the
				// same form updateSlot() builds for param 0.
				String subTitle = ( new String( Calc.getDescChars( 0 ) ) ).concat( " " );
				subTitle = subTitle.concat( name );
				descTagLabel.setText( subTitle.toCharArray(), false );
				addChild( descTagLabel, false, false );
				
				// The icon and list start one text line plus padding below the top, and the
				// description label sits below the list by scrollHeight plus the padding.
				int evaluation = marginTop + ( BitmapFont.lineHeight + descPadding );

				// add level icon
				TextField levelIcon = new TextField( 3, 1, width - 5, evaluation, faceSize, faceSize, 24, false, false );
				levelIcon.setWidth( faceSize );
				levelIcon.setAction( 536870912, 0, 0 );
				addChild( levelIcon, false, false );

				Sprite scrollList = ScrollList.create( 38, 5, evaluation, width - faceSize - 10, faceSize, 20 );
				scrollList.setHeight( scrollHeight );
				scrollList.setDrawFlags( 0, 0 );
				addChild( scrollList, false, false );

				// add level operator label
				Sprite descLabel = ScrollList.create( descTag, width >> 1, evaluation + ( scrollHeight + descPadding ), 0, Sprite.smallFaceSize, 17 );
				descLabel.setDrawFlags( 0, 0 );
				addChild( descLabel, false, true );
				
				// Unstacked, so isReady() keeps these children's own positions and measures their
				// lowest bottom.
				stacked = false;
			}
				
			break;
			
			case 14:
			case 15: {

				// add character sheet
				TextField input = new TextField( 3, 1, 0, 0, Sprite.smallFaceSize, Sprite.smallFaceSize, 20, false, false );
				addChild( input, false, false );
				
				int evaluation = -1;
				int menuLeft = Sprite.smallFaceSize;
				
				// add menu item for next page
				Sprite menuItem = new TextField( 11, 1, menuLeft, evaluation, Sprite.heightOf( 1073741847 ), Sprite.heightOf( 1073741847 ), 20, false, false );
				menuItem.setAction( 1073741847, 0, 0 );
				addChild( menuItem, false, false );				
			
				// add menu item for previous page
				menuItem = new TextField( 12, 1, menuLeft, evaluation, Sprite.heightOf( 1073741849 ), Sprite.heightOf( 1073741849 ), 20, false, false );
				menuItem.setAction( 1073741849, 0, 0 );
				addChild( menuItem, false, false );
				
				ScoreDisplay scoreDisplay = new ScoreDisplay( 0, 0, 0, 20, 6, true );
				scoreDisplay.reset();
				addChild( scoreDisplay, false, false );

				// add next label
				TextField nextLabel = new TextField( 13, 1, 0, 0, width, 0, 20, false, false );
				nextLabel.setText( new String( "x1" ).toCharArray(), true );
				addChild( nextLabel, false, false );
			}
				
			break;				
			
			case 5:
			case 13: {
			
				// add instructive label
				TextField input = new TextField( -1, 1, 10, 0, width - 20, 0, 20, false, false );
				input.setText( BitmapFont.getString( 295 ), false );
				addChild( input, false, false );
				
				// add 1st level menu
				TextField menu = new TextField( 0, 2, centerX, 0, w90, BitmapFont.lineHeight, 17, true, false );
				menu.setMode( 2 );
				addChild( menu, false, true );

				// create choice mode list
				if ( getSlot() == 13 ) {
	
					// populate 1st level list
					menu.setText( BitmapFont.getString( 47 + 2 * FormationLayout.getFocusIndex() ), false );
					
					// Indices 0 through 16 are checked, 17 in all, and only nonzero scores get a
					// line; index 16 uses string 99 instead of 97 when the stage is 1.
					for ( int index = 0; index <= 16; ++index ) {
						if ( GameData.getScore( index ) != 0 ) {
							TextField titleMenu = new TextField( -1, 1, centerX, 0, width, 0, 17, false, false );
							int[] values = { GameData.getScore( index ) };
							int stringIndex = 97;
							
							if ( index == 16 && GameData.getStage() == 1 ) {
								stringIndex = 99;
							}
								
							titleMenu.setText( BitmapFont.formatWithInts( stringIndex, values ), false );
							addChild( titleMenu, false, false );
						}
					}
				
				}
			}
				
			break;
				
			case 8: {
				// Zero height makes isReady() size this panel to its content.
				height = 0;

				// subLen is reused, first for the slot's param and then for its total, each
				// formatted into its own line.
				subLen[ 0 ] = FormationLayout.getSlot( 0 ).param;
				
				TextField score = new TextField( -1, 1, centerX, 0, width, 0, 17, false, false );
				score.setText( BitmapFont.formatWithInts( 278, subLen ), false );

				addChild( score, false, false );	
				
				subLen[ 0 ] = FormationLayout.getSlot( 0 ).getTotal();

				
				score = new TextField( -1, 1, centerX, 0, width, 0, 17, false, false );
				score.setText( BitmapFont.formatWithInts( 26, subLen ), false );

				addChild( score, false, false );			
			}
				
			break;
			
			case 7: {

				// add mode choice element
				TextField score = new TextField( -1, 1, centerX, 0, width, 0, 17, false, false );
				score.setText( BitmapFont.getString( 272 ), false );
				addChild( score, false, false );				
				
				// pref is the rank for the selected variant at the current total. In phase 2 it is
				// clamped to at least 0 and shown as string 274 + pref; otherwise the string comes
				// from the stage rank for the mode bits, while the icon offset below still uses
				// pref.
				int pref = GameData.getRank( FormationLayout.selectedVariant, FormationLayout.getSlot( 0 ).getTotal() );

				if ( FormationLayout.getPhaseBits( -1 ) == 2 ) {
					
					// force range for current level display
					pref = pref >= 0 ? pref : 0;
					
					subLen[ 0 ] = pref + 274;
				} else {
					subLen[ 0 ] = GameData.getStageRank( FormationLayout.getModeBits( -1 ) ) + 274;
				}

				// add mode result data
				score = new TextField( -1, 1, centerX, 0, width, 0, 17, false, false );
				score.setText( BitmapFont.formatWithInts( 273, subLen ), false );
				addChild( score, false, false );

				int iconSize = Sprite.heightOf( 1073741835 );
				
				// add choice result icon
				score = new TextField( -1, 1, centerX, 0, iconSize, iconSize, 17, false, true );
				score.setAction( 1073741835, pref * iconSize, 0 );						
				score.setWidth( iconSize ); 
				
				addChild( score, false, false );				
				
			}
			break;

			default:
				break;
			
		}

		// Set after the switch, so slot 16's early break also leaves the panel built.
		built = true;
		
	}

	public void onLayoutPass( int focusedChild ) {
	}

	
	// update the badge image and title for the given index
	public final void updateSlot( int param ) {

		// An unearned badge shows face 10 and an empty title; an earned one shows its own face and
		// the description chars plus string 47 + 2 * param, e.g. string 51 for param 2.
		if ( Progress.isBadgeEarned( param ) ) {
			findNode( 7, 3 ).setAction( 0x20000000 | Sprite.encodeFace( param, false ), 0, 0 );
		} else {
			findNode( 7, 3 ).setAction( 0x20000000 | Sprite.encodeFace( 10, false ), 0, 0 );
		}


		String name = new String( BitmapFont.getString( 47 + 2 * param ) );
		String subTitle = ( new String( Calc.getDescChars( param ) ) ).concat( " " );
		subTitle = subTitle.concat( name );

		if ( !Progress.isBadgeEarned( param ) ) {
			( ( TextField ) findNode( 7, 2 ) ).setText( "".toCharArray(), false );
		} else {
			( ( TextField ) findNode( 7, 2 ) ).setText( subTitle.toCharArray(), false );
		}
		
		( ( TextField ) findNode( 7, 2 ) ).update();

		
		// update badge completion status
		for ( ActionSlot button = ( ActionSlot ) findNode( 2, 38 ).firstChild; button != null; button = ( ActionSlot ) button.getNextSibling() ) {
			
			// Every child of node 2, 38 is cast to ActionSlot and has its bar width recomputed.
			button.computeBarWidth();
			
		}
		
	}

	public final void resetProgress() {

		// The child at 7, 5 gets draw flags sized to the full panel height before its children are
		// laid out again.
		TextField title = ( TextField ) findNode( 7, 5 );
		title.setDrawFlags( 738197504, height );

		title.layoutChildren( 0 );
		
	}
	
}
