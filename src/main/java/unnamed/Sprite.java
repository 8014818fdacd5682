/*
 * Keeps a static, reference-counted cache of three image tables (sprites, faces, icons) and
 * defines an abstract tree node that uses those images. Images are named by resource ids that hold
 * a type bit plus an index or a bitmask of indices. Each node records in stateMaskA/E/R which
 * images it holds. acquireResource and releaseResource change the shared counts and the "needed"
 * masks, and updateCache later loads or drops images until the "loaded" masks match. loadAll must
 * run first, because it allocates the tables and measures the sprite sizes that widthOf and
 * heightOf read. Nodes are linked through parent, firstChild and sibling pointers, and bit flags
 * in typeFlags and stateFlags steer the recursive layout, selection, update, timing, input and
 * paint passes, with subclasses supplying the hooks.
 */
package unnamed;

public abstract class Sprite {

  /**
   * Indexed by the low bits of a sprite resource id; its 26 entries match the sizes of sprites,
   * frameSizes and spriteRefCounts.
   */
  public static final String[] spritePaths = {
    "/helpercueangle.png",
    "/powerbar.png",
    "/helperspot.png",
    "/whiteballmoveicon.png",
    "/nowhiteicon.png",
    "/powerbarinside.png",
    "/nominatebarfront.png",
    "/nominatebarback.png",
    "/background.png",
    "/cueangledown.png",
    "/cueangleup.png",
    "/status.png",
    "/leftarrow.png",
    "/rightarrow.png",
    "/locks.png",
    "/faceselector.png",
    "/hudballs.png",
    "/targetball.png",
    "/tableoverhead.png",
    "/nominatebarpot.png",
    "/nominatebarhole.png",
    "/nominatebarfront9.png",
    "/nominatebarback9.png",
    "/framecount.png",
    "/backsliver.png",
    "/wincount.png"
  };
  /**
   * Indexed by the low bits of an icon resource id; 13 entries to match iconSprites and
   * iconRefCounts, and several indices share the same file.
   */
  public static final String[] iconPaths = {
    "/select.png",
    "/cancel.png",
    "/select.png",
    "/select.png",
    "/back.png",
    "none",
    "/pause.png",
    "none",
    "/skip.png",
    "/cancel.png",
    "none",
    "none",
    "none"
  };
  /**
   * Each table is null until loadAll or updateCache allocates it; a slot is non-null only while
   * its image is held.
   */
  private static CachedImage[] sprites = null;
  private static CachedImage[] faceSprites = null;
  private static CachedImage[] iconSprites = null;
  /**
   * frameSizes[i] holds {getHalfWidth, getHalfHeight} of sprite i as measured in loadAll; it stays
   * zero for a sprite whose load failed.
   */
  private static int[][] frameSizes = null;
  public static boolean loaded = false;
  /**
   * Bit i is set while image i of that table is in the cache; only updateCache changes these
   * masks.
   */
  private static int loadedSpriteMask = 0;
  private static int loadedFaceMask = 0;
  private static int loadedIconMask = 0;
  /**
   * Bit i is set while image i has a positive reference count; updateCache compares these against
   * the loaded masks.
   */
  private static int neededSpriteMask = 0;
  private static int neededFaceMask = 0;
  private static int neededIconMask = 0;
  /**
   * Per-image counts of how many nodes hold a reference; they are bytes, so past 127 a count wraps
   * negative and the "> 0" tests treat it like zero.
   */
  private static byte[] spriteRefCounts = new byte[26];
  private static byte[] faceRefCounts = new byte[22];
  private static byte[] iconRefCounts = new byte[13];
  /**
   * Defaults used until loadAll measures face0.png and face0small.png.
   */
  public static int smallFaceSize = 45;
  public static int largeFaceSize = 100;
  public static int defaultScale = 1;
  public static final int[] shadowColors = {
    0,
    5796532,
    4210943
  };
  public static int frameTick = 0;
  public static int extraCounterC = 0;
  public static int extraCounterX = 0;
  public static int ballSpriteIndex = 0;
  /**
   * Shared by every node; set by setFrameLow/High, tryActivate and layoutChildren.
   */
  public static boolean dirtyFlag = false;
  /**
   * Matched by findNode and the firstChildOfKind searches; paintNode casts kind 2 to ScrollList
   * and canFinish delays kind 1 by one tick.
   */
  public int kind;
  private int slot;
  /**
   * Bit n lets acceptsKey pass key n; bits 28 to 31 also switch on the substitutions in remapKey.
   */
  public int flags;
  public Sprite parent = null;
  public Sprite nextSibling = null;
  public Sprite prevSibling = null;
  public Sprite firstChild = null;
  /**
   * Depth of the selected child, or -1 for none.
   */
  public int selectedIndex = -1;
  /**
   * Position among siblings, counted from 0; set by addChild and insertSibling and closed up by
   * removeChild.
   */
  public int depth = -1;
  public int posX;
  public int posY;
  /**
   * Last painted origin after transition offsets and anchoring; getCenterX reads drawX, so it
   * reflects the last paint, not posX.
   */
  public int drawX;
  public int drawY;
  public int drawWidthSnap;
  public int drawHeightSnap;
  public int sortKey = 0;
  public int lockCounter = 0;
  public int width;
  public int height;
  public int anchor;
  public int priority = 1;
  public int rank = 0;
  /**
   * 0x808 sets bits 8 and 0x800, so isLockedC and isLockedD start out true.
   */
  private int typeFlags = 0x808;
  /**
   * Starts with bit 1 set, so isActiveB is true for a new node.
   */
  private int stateFlags = 1;
  /**
   * Low 16 bits are a pixel amount read by getDrawFlagLow; higher bits choose the transition style
   * and direction in paintNode.
   */
  private int drawFlags = 0;
  /**
   * progress runs between 0 and maxProgress and drives alpha on a 0..256 scale in advance;
   * maxProgress must stay nonzero, because advance divides by it.
   */
  public int maxProgress = 500;
  public int progress = 500;
  public int alpha = 256;
  /**
   * Resource id of the image this node is showing, or -1; setAction keeps one reference on it.
   */
  public int currentAction = -1;
  public int actionParam1;
  public int actionParam2;
  /**
   * Per-node record of held images: the type bit is kept set and the low bits mark indices, so
   * each mask is itself a valid argument for releaseResource, as resetTree uses it.
   */
  public int stateMaskA = 0x40000000;
  public int stateMaskE = 0x20000000;
  public int stateMaskR = 0x10000000;
  public boolean wasDrawn = false;
  /**
   * -1 means not counting; advance counts it down and stops at 0.
   */
  public int timer = -1;
  public int offsetY = 0;
  /**
   * Packs two frame numbers, each stored plus one, in the low and high 16 bits.
   */
  public int frameIndices = 0;
  public int tintAlpha = 0;

  // Resource ids: 0x40000000 marks a sprite, 0x20000000 a face, 0x10000000 an icon; the low bits hold the index.
  public static final int widthOf (int resourceId){
    if (resourceId != -1) {
      // Clears the three type bits; for example 0x40000012 gives index 18. Sprite ids read
      // frameSizes, so loadAll must have run; a face id gives the small or large face size by
      // parity, and -1 gives 0.
      int index = resourceId & 0x8fffffff;
      if ((resourceId & 0x20000000) != 0){
        if (index % 2 != 0){
          return smallFaceSize;
        }

        return largeFaceSize;
      }
      if ((resourceId & 0x10000000) != 0){
        return MenuItem.iconHalfWidth;
      }

      return frameSizes[index][0];
    }

    return 0;
  }

  public static final int heightOf (int resourceId){
    if (resourceId != -1) {
      // Same decoding as widthOf, returning the height half of the pair.
      int index = resourceId & 0x8fffffff;
      if ((resourceId & 0x20000000) != 0){
        if (index % 2 != 0){
          return smallFaceSize;
        }

        return largeFaceSize;
      }
      if ((resourceId & 0x10000000) != 0){
        return MenuItem.iconHalfHeight;
      }

      return frameSizes[index][1];
    }

    return 0;
  }

  // Even face ids are the large image, odd ids the small one.
  public static final String faceFileName (int faceId){
    // For example, faceId 7 gives "/face3small.png" and faceId 4 gives "/face2.png".
    String name = new StringBuffer().append("/face").append(Integer.toString(faceId / 2)).toString();
    if (faceId % 2 != 0){
      name = name.concat("small");
    }

    name = name.concat(".png");
    return name;
  }

  public static final int encodeFace (int face, boolean small){
    // Inverse of faceFileName's numbering: face 3 with small set gives 7.
    int faceId = face * 2;
    if (small){
      faceId += 1;
    }

    return faceId;
  }

  public static final void runGc (){
    System.gc();
    return;
  }

  public static final void loadAll (){
    // Each table is allocated only once, so the reference counts are zeroed only on that first
    // call and later calls keep the current arrays.
    if (sprites == null){
      sprites = new CachedImage[26];
      frameSizes = new int[26][2];
      for (int i = 0; i < 26; i += 1){
        frameSizes[i][0] = 0;
        frameSizes[i][1] = 0;
        spriteRefCounts[i] = 0;
      }
    }
    if (faceSprites == null){
      faceSprites = new CachedImage[22];
      for (int i = 0; i < 22; i += 1){
        faceRefCounts[i] = 0;
      }
    }
    if (iconSprites == null){
      iconSprites = new CachedImage[13];
      for (int i = 0; i < 13; i += 1){
        iconRefCounts[i] = 0;
      }
    }
    // Sprite 18 is loaded and measured before the general loop.
    loadSprite(0x40000012);
    frameSizes[18][0] = sprites[18].getHalfWidth();
    frameSizes[18][1] = sprites[18].getHalfHeight();
    loadSprite(0x40000012);
    // Each sprite is loaded only to record its size and is then dropped again; the loaded masks
    // are not changed, so drawSprite will not draw any of them until updateCache loads it.
    for (int i = 0; i < 26; i += 1){
      if (loadSprite(1073741824 | i)){
        frameSizes[i][0] = sprites[i].getHalfWidth();
        frameSizes[i][1] = sprites[i].getHalfHeight();
        unloadSprite(1073741824 | i);
      }
    }
    // Control sizes are taken from the measured sprites; 1073741824 is the sprite type bit, so
    // these ids are sprites 1, 9, 10, 0, 2 and 12.
    ZoomSlider.defaultSpeed = widthOf(1073741825);
    ZoomSlider.startValue = heightOf(1073741825);
    JoystickPad.knobWidth = heightOf(1073741833);
    JoystickPad.baseWidth = widthOf(1073741833);
    // The joystick sizes keep the larger of sprites 9 and 10 in each dimension.
    if (JoystickPad.knobWidth < heightOf(1073741834)){
      JoystickPad.knobWidth = heightOf(1073741834);
    }
    if (JoystickPad.baseWidth < widthOf(1073741834)){
      JoystickPad.baseWidth = widthOf(1073741834);
    }
    JoystickPad.knobHeight = heightOf(1073741824);
    // For example, a knob height of 50 gives a scale of 20.
    JoystickPad.scale = JoystickPad.knobHeight * 2 / 5;
    JoystickPad.angleFrame = heightOf(1073741826);
    ballSpriteIndex = heightOf(1073741836);
    // A failure loading face0, face0small or the first icon is swallowed, leaving that value and
    // any later ones at their current settings.
    try{
      largeFaceSize = CachedImage.load("/face0.png").getHalfHeight();
      runGc();
      smallFaceSize = CachedImage.load("/face0small.png").getHalfHeight();
      runGc();
      CachedImage icon = CachedImage.load(iconPaths[0]);
      MenuItem.iconHalfHeight = icon.getHalfHeight();
      MenuItem.iconHalfWidth = icon.getHalfWidth();
      runGc();
    }catch(Throwable e){}finally{
      runGc();
    }
    // Set even when a measurement above has failed.
    loaded = true;
    return;
  }

  public static final boolean loadSprite (int resourceId){
    // Returns false only when the load throws; an id with no type bit loads nothing and returns
    // true. The loaded masks are left to the caller.
    int index = resourceId & 0x8fffffff;
    if ((resourceId & 0x40000000) != 0){
      try{
        sprites[index] = CachedImage.load(spritePaths[index]);
        runGc();
      }catch(Throwable e){
        return false;
      }
    }
    else if ((resourceId & 0x20000000) != 0){
      try{
        faceSprites[index] = CachedImage.load(faceFileName(index));
        runGc();
      }catch(Throwable e){
        return false;
      }
    }
    else if ((resourceId & 0x10000000) != 0){
      try{
        iconSprites[index] = CachedImage.load(iconPaths[index]);
        runGc();
      }catch(Throwable e){
        return false;
      }
    }

    return true;
  }

  public static final void unloadSprite (int resourceId){
    // Only clears the table slot; the masks and reference counts are untouched.
    int index = resourceId & 0x8fffffff;
    if ((resourceId & 0x40000000) != 0){
      sprites[index] = null;
    }
    else if ((resourceId & 0x20000000) != 0){
      faceSprites[index] = null;
    }
    else if ((resourceId & 0x10000000) != 0){
      iconSprites[index] = null;
    }
    runGc();
    return;
  }

  public static final boolean needsLoading (){
    // Each pair of tests together means the needed and loaded masks are equal, so this returns
    // true as soon as any table differs; for example needed 0b101 and loaded 0b001 gives true.
    if ((neededSpriteMask & loadedSpriteMask) == neededSpriteMask && (neededSpriteMask & loadedSpriteMask) == loadedSpriteMask){
      if ((neededFaceMask & loadedFaceMask) == neededFaceMask && (neededFaceMask & loadedFaceMask) == loadedFaceMask){
        if ((neededIconMask & loadedIconMask) == neededIconMask && (neededIconMask & loadedIconMask) == loadedIconMask){
          return false;
        }

        return true;
      }

      return true;
    }

    return true;
  }

  public final void acquireResource (int resourceMask){
    // Only the first type bit found (sprite, then face, then icon) is used; the low bits are a
    // bitmask of indices, not a single index.
    if ((resourceMask & 0x70000000) == 0){
      return;
    }
    int bits = resourceMask & 0x8fffffff;
    if ((resourceMask & 0x40000000) != 0){
      // The type bit of stateMaskA clears the matching bit of the argument, so only indices this
      // node does not already hold remain; for example stateMaskA 0x40000001 with argument
      // 0x40000003 leaves 0x2 and counts sprite 1 once.
      int newBits = bits & ~stateMaskA;
      if (newBits == 0){
        return;
      }
      for (int i = 0; i < 26; i += 1){
        if ((newBits & 1 << i) != 0 && (stateMaskA & 1 << i) == 0){
          spriteRefCounts[i] = (byte)(spriteRefCounts[i] + 1);
          neededSpriteMask |= 1 << i;
          stateMaskA |= 1 << i;
        }
      }
    }
    else if ((resourceMask & 0x20000000) != 0){
      int newBits = bits & ~stateMaskE;
      if (newBits == 0){
        return;
      }
      for (int i = 0; i < 22; i += 1){
        if ((newBits & 1 << i) != 0 && (stateMaskE & 1 << i) == 0){
          faceRefCounts[i] = (byte)(faceRefCounts[i] + 1);
        }
      }
      // Face and icon indices are marked needed all at once from newBits, while sprites are marked
      // per index inside the loop.
      neededFaceMask |= newBits;
      stateMaskE |= newBits;
    }
    else if ((resourceMask & 0x10000000) != 0){
      int newBits = bits & ~stateMaskR;
      if (newBits == 0){
        return;
      }
      for (int i = 0; i < 13; i += 1){
        if ((newBits & 1 << i) != 0 && (stateMaskR & 1 << i) == 0){
          iconRefCounts[i] = (byte)(iconRefCounts[i] + 1);
        }
      }
      neededIconMask |= newBits;
      stateMaskR |= newBits;
    }

    return;
  }

  public final void releaseResource (int resourceMask){
    if ((resourceMask & 0x70000000) == 0){
      return;
    }
    int bits = resourceMask & 0x8fffffff;
    // Only indices this node holds are counted down; an index whose count reaches zero leaves the
    // needed mask, and bits this node does not hold are ignored.
    if ((resourceMask & 0x40000000) != 0){
      if ((stateMaskA & 0x8fffffff) == 0){
        return;
      }
      for (int i = 0; i < 32; i += 1){
        if ((stateMaskA & 1 << i) != 0 && (bits & 1 << i) != 0 && spriteRefCounts[i] > 0){
          spriteRefCounts[i] = (byte)(spriteRefCounts[i] - 1);
          if (spriteRefCounts[i] == 0){
            neededSpriteMask &= ~(1 << i);
          }
        }
      }
      // bits has its type bits cleared, so stateMaskA keeps its own type bit.
      stateMaskA &= ~bits;
    }
    else if ((resourceMask & 0x20000000) != 0){
      if ((stateMaskE & 0x8fffffff) == 0){
        return;
      }
      for (int i = 0; i < 22; i += 1){
        if ((stateMaskE & 1 << i) != 0 && (bits & 1 << i) != 0 && faceRefCounts[i] > 0){
          faceRefCounts[i] = (byte)(faceRefCounts[i] - 1);
          if (faceRefCounts[i] == 0){
            neededFaceMask &= ~(1 << i);
          }
        }
      }
      stateMaskE &= ~bits;
    }
    else {
      if ((stateMaskR & 0x8fffffff) == 0){
        return;
      }
      for (int i = 0; i < 13; i += 1){
        if ((stateMaskR & 1 << i) != 0 && (bits & 1 << i) != 0 && iconRefCounts[i] > 0){
          iconRefCounts[i] = (byte)(iconRefCounts[i] - 1);
          if (iconRefCounts[i] == 0){
            neededIconMask &= ~(1 << i);
          }
        }
      }
      stateMaskR &= ~bits;
    }

    return;
  }

  // Loads referenced images and drops unreferenced ones; returns the time spent in milliseconds.
  public static final int updateCache (boolean force){
    runGc();
    long startTime = System.currentTimeMillis();
    // Allocates any missing table but not frameSizes.
    if (sprites == null){
      sprites = new CachedImage[26];
    }
    if (faceSprites == null){
      faceSprites = new CachedImage[22];
    }
    if (iconSprites == null){
      iconSprites = new CachedImage[13];
    }
    // A table is scanned only when its loaded mask differs from its needed mask.
    if ((neededSpriteMask & loadedSpriteMask) != neededSpriteMask || (neededSpriteMask & loadedSpriteMask) != loadedSpriteMask){
      for (int i = 0; i < 26; i += 1){
        if ((loadedSpriteMask & 1 << i) == 0 && spriteRefCounts[i] > 0){
          // An image with references but not loaded is loaded; if that fails its needed bit is
          // cleared so the table counts as settled and needsLoading stops reporting it.
          if (loadSprite(1073741824 | i)){
            loadedSpriteMask |= 1 << i;
          }
          else {
            neededSpriteMask &= ~(1 << i);
          }
        }
        else if ((loadedSpriteMask & 1 << i) != 0 && spriteRefCounts[i] == 0){
          if (sprites == null){
            break;
          }
          sprites[i] = null;
          runGc();
          loadedSpriteMask &= ~(1 << i);
        }
      }
    }
    if ((neededFaceMask & loadedFaceMask) != neededFaceMask || (neededFaceMask & loadedFaceMask) != loadedFaceMask){
      for (int i = 0; i < 22; i += 1){
        if ((loadedFaceMask & 1 << i) == 0 && faceRefCounts[i] > 0){
          if (loadSprite(0x20000000 | i)){
            loadedFaceMask |= 1 << i;
          }
          else {
            neededFaceMask &= ~(1 << i);
          }
        }
        else if ((loadedFaceMask & 1 << i) != 0 && faceRefCounts[i] == 0){
          if (faceSprites == null){
            break;
          }
          faceSprites[i] = null;
          runGc();
          loadedFaceMask &= ~(1 << i);
        }
      }
    }
    if ((neededIconMask & loadedIconMask) != neededIconMask || (neededIconMask & loadedIconMask) != loadedIconMask){
      for (int i = 0; i < 13; i += 1){
        if ((loadedIconMask & 1 << i) == 0 && iconRefCounts[i] > 0){
          if (loadSprite(0x10000000 | i)){
            loadedIconMask |= 1 << i;
          }
          else {
            neededIconMask &= ~(1 << i);
          }
        }
        else if ((loadedIconMask & 1 << i) != 0 && iconRefCounts[i] == 0){
          if (iconSprites == null){
            break;
          }
          iconSprites[i] = null;
          runGc();
          loadedIconMask &= ~(1 << i);
        }
      }
    }
    long endTime = System.currentTimeMillis();
    return (int)(endTime - startTime);
  }

  public static final void drawSprite (Graphics2 g, int resourceId, int x, int y, int drawAnchor){
    widthOf(resourceId);
    heightOf(resourceId);
    int index = resourceId & 0x8fffffff;
    // Draws only if the image's loaded bit is set, so an id not yet brought in by updateCache
    // draws nothing.
    if ((resourceId & 0x40000000) != 0){
      if ((loadedSpriteMask & 1 << index) != 0){
        g.drawImage(sprites[index], x, y, drawAnchor);
      }
    }
    else if ((resourceId & 0x20000000) != 0){
      if ((loadedFaceMask & 1 << index) != 0){
        g.drawImage(faceSprites[index], x, y, drawAnchor);
      }
    }
    else if ((resourceId & 0x10000000) != 0){
      if ((loadedIconMask & 1 << index) != 0){
        g.drawImage(iconSprites[index], x, y, drawAnchor);
      }
    }

    return;
  }

  public final boolean acceptsKey (int frame){
    // Tests bit frame of flags; for example key 5 needs bit 0x20. Java uses only the low five bits
    // of a shift count, so frames 32 and up wrap around.
    return (flags & 1 << frame) != 0;
  }

  public final int remapKey (int frame){
    // The first matching rule wins: bit 30 maps 5 to 14, bit 29 maps 2, 4, 6 and 8 to 17, 16, 18
    // and 19, bit 31 maps 12 to 14 and bit 28 maps 15 to 14; anything else passes through.
    if ((flags & 0x40000000) != 0 && frame == 5){
      return 14;
    }
    if ((flags & 0x20000000) != 0){
      switch (frame){
      case 2:
        {
          return 17;
        }
      case 4:
        {
          return 16;
        }
      case 6:
        {
          return 18;
        }
      case 8:
        {
          return 19;
        }
      }
    }
    if ((flags & 0x80000000) != 0 && frame == 12){
      return 14;
    }
    if ((flags & 0x10000000) != 0 && frame == 15){
      return 14;
    }

    return frame;
  }

  public Sprite (){

  }

  public Sprite (int slot, int kind, int posX, int posY, int width, int height, int anchor){
    this.posX = posX;
    this.posY = posY;
    this.width = width;
    this.height = height;
    this.kind = kind;
    this.slot = slot;
    this.anchor = anchor;
  }

  public final int getKind (){
    return kind;
  }

  public final int getSlot (){
    return slot;
  }

  public final int getDepth (){
    return depth;
  }

  public final int getWidthValue (){
    return width;
  }

  public final int getHeightValue (){
    return height;
  }

  public final int getPosX (){
    return posX;
  }

  public final int getCenterX (){
    // Uses drawX, the last painted position, plus half the width.
    return drawX + (width >> 1);
  }

  public final int getPosY (){
    return posY;
  }

  /**
   * Uses posY, not the painted drawY.
   */
  public final int getBottom (){
    return posY + height;
  }

  /**
   * isLockedA to isLockedH each test one typeFlags bit, and isActiveA to isActiveG test stateFlags
   * bits.
   */
  public final boolean isLockedA (){
    return (typeFlags & 1) != 0;
  }

  public final boolean isLockedB (){
    return (typeFlags & 2) != 0;
  }

  public final boolean isLockedC (){
    return (typeFlags & 8) != 0;
  }

  public final boolean isLockedD (){
    return (typeFlags & 0x800) != 0;
  }

  public final boolean isLockedE (){
    return (typeFlags & 0x1000) != 0;
  }

  public boolean isLockedF (){
    return (typeFlags & 0x20) != 0;
  }

  public boolean isLockedG (){
    return (typeFlags & 0x2000) != 0;
  }

  public boolean isLockedH (){
    return (typeFlags & 0x4000) != 0;
  }

  public final boolean isActiveA (){
    return (stateFlags & 2) != 0;
  }

  public final boolean isActiveB (){
    return (stateFlags & 1) != 0;
  }

  public final boolean isActiveC (){
    return (stateFlags & 4) != 0;
  }

  public final boolean isActiveD (){
    return (stateFlags & 8) != 0;
  }

  public final boolean isActiveE (){
    // True when either bit 0x400 or bit 0x800 is set.
    return (stateFlags & 0xc00) != 0;
  }

  public final boolean isActiveF (){
    return (stateFlags & 0x20) != 0;
  }

  public final boolean isActiveG (){
    return (stateFlags & 0x40) != 0;
  }

  public final void setSlot (int slot){
    this.slot = slot;
    return;
  }

  public final void setPosX (int posX){
    this.posX = posX;
    return;
  }

  public final void setPosY (int posY){
    this.posY = posY;
    return;
  }

  public final void setWidth (int width){
    this.width = width;
    return;
  }

  public final void setHeight (int height){
    this.height = height;
    return;
  }

  public final void setTimer (int timer){
    this.timer = timer;
    return;
  }

  public final void setDrawFlags (int amount, int mode){
    // A nonzero amount sets typeFlags bit 32 (isLockedF) and keeps amount in the low bits with
    // mode's style bits above; zero turns transitions off and clears both.
    if (amount != 0){
      setAFlag(32, true);
      drawFlags = amount | mode;
    }
    else {
      setAFlag(32, false);
      drawFlags = 0;
    }

    return;
  }

  public final void setPriority (int priority){
    this.priority = priority;
    return;
  }

  public final void setRank (int rank){
    this.rank = rank;
    return;
  }

  public final int getDrawFlagLow (){
    return drawFlags & 0xffff;
  }

  // Frame indices are stored plus one so that zero means "none".
  public final void setFrameLow (int frame){
    // For example frame 3 stores 4 in the low half and frame -1 stores 0; frame + 1 must fit in 16
    // bits or it spills into the high half.
    frameIndices = frameIndices & 0xffff0000 | frame + 1;
    dirtyFlag = true;
    return;
  }

  public final void setFrameHigh (int frame){
    // The shift applies to frame + 1, so frame 2 stores 3 << 16.
    frameIndices = frameIndices & 0xffff | frame + 1 << 16;
    dirtyFlag = true;
    return;
  }

  public final int getFrameLow (int packed){
    // -1 means read this node's own frameIndices; for example a packed value of 0x00050004 gives a
    // low frame of 3, and a stored 0 gives -1.
    if (packed == -1){
      packed = frameIndices;
    }

    return (packed & 0xffff) - 1;
  }

  public final int getFrameHigh (int packed){
    if (packed == -1){
      packed = frameIndices;
    }

    return (packed >> 16 & 0xffff) - 1;
  }

  public final int getFrameIndexLow (){
    // Returns the raw stored halves, still plus one, with the high half left in place so it can be
    // ORed into a packed value.
    return frameIndices & 0xffff;
  }

  public final int getFrameIndexHigh (){
    return frameIndices & 0xffff0000;
  }

  public final int collectFlags (int packed){
    // Later siblings are merged first, then this node's children and then this node, and each half
    // is filled only while still empty; so, for example, a later sibling's low frame wins over
    // this node's.
    if (nextSibling != null){
      packed |= nextSibling.collectFlags(packed);
    }
    if (isActiveF()){
      if (firstChild != null){
        packed |= firstChild.collectFlags(packed);
      }
      if (getFrameLow(frameIndices) != -1 && getFrameLow(packed) == -1){
        packed |= getFrameIndexLow();
      }
      if (getFrameHigh(frameIndices) != -1 && getFrameHigh(packed) == -1){
        packed |= getFrameIndexHigh();
      }
    }

    return packed;
  }

  public final void markDirtyA (){
    // Bit 4096 is picked up by updateTree, which then calls propagateDirty.
    stateFlags |= 4096;
    return;
  }

  public final void propagateDirty (){
    // Climbs to the root and sets bit 8192 there, where countActive consumes it.
    if (parent != null){
      parent.propagateDirty();
    }
    else {
      setJFlag(8192, true);
    }

    return;
  }

  public void setAction (int action, int param1, int param2){
    // The previous action's image is released before the new one is acquired. The size only grows
    // to fit the image and never shrinks; for example action 0x40000003 acquires mask 0x40000008.
    if (action == currentAction){
      return;
    }
    if (currentAction != -1 || action == -1){
      releaseResource(currentAction & 0x70000000 | 1 << (currentAction & 0x8fffffff));
    }
    currentAction = action;
    actionParam1 = param1;
    actionParam2 = param2;
    if (action != -1){
      acquireResource(action & 0x70000000 | 1 << (action & 0x8fffffff));
      if (width < widthOf(action)){
        width = widthOf(action);
      }
      if (height < heightOf(action)){
        height = heightOf(action);
      }
    }

    return;
  }

  public final void setParent (Sprite parent){
    this.parent = parent;
    return;
  }

  private final void setPrevSibling (Sprite prevSibling){
    this.prevSibling = prevSibling;
    return;
  }

  private final void setNextSibling (Sprite nextSibling){
    this.nextSibling = nextSibling;
    return;
  }

  private final void setFirstChild (Sprite firstChild){
    this.firstChild = firstChild;
    return;
  }

  private final void insertSibling (Sprite node, boolean insertHere){
    // With insertHere false the call walks to the end of the chain and appends; only the tail
    // append sets depth to the previous depth plus one.
    if (nextSibling != null){
      if (!insertHere){
        nextSibling.insertSibling(node, false);
      }
      else {
        node.setNextSibling(nextSibling);
        node.setPrevSibling(this);
        node.setParent(parent);
        nextSibling.setPrevSibling(node);
        nextSibling = node;
      }
    }
    else {
      node.setPrevSibling(this);
      node.setParent(parent);
      nextSibling = node;
      nextSibling.depth = depth + 1;
    }

    return;
  }

  public final void addChild (Sprite child, boolean atFront, boolean select){
    // Appending uses insertSibling, and a lone first child gets depth 0; putting a child at the
    // front relinks it ahead of the others without renumbering any depth.
    if (firstChild != null){
      if (!atFront){
        firstChild.insertSibling(child, false);
      }
      else {
        child.setNextSibling(firstChild);
        child.setParent(this);
        firstChild.setPrevSibling(child);
        firstChild = child;
      }
    }
    else {
      child.setParent(this);
      firstChild = child;
      firstChild.depth = 0;
    }
    // Selects the new child by its depth only when it is isLockedA.
    if (select && child.isLockedA()){
      setSelectedIndex(child.depth);
    }

    return;
  }

  public final Sprite removeChild (Sprite child){
    Sprite next = child.getNextSibling();
    int nextDepth = child.getDepth();
    // Closes the gap in depths: removing depth 2 from depths 0 to 4 makes the old 3 and 4 become 2
    // and 3.
    for (Sprite sibling = child.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()){
      sibling.depth = nextDepth++;
    }
    // unlinkNode releases the child's resources and tears down its subtree; the removed child
    // keeps its depth for the check below.
    child.unlinkNode();
    if (child.getDepth() == selectedIndex){
      // If the removed child was selected, selection moves to the first remaining child that is
      // isLockedA, or stays -1.
      setSelectedIndex(-1);
      for (Sprite node = firstChild; node != null; node = node.getNextSibling()){
        if (node.isLockedA()){
          setSelectedIndex(node.depth);
          return next;
        }
      }
    }

    // Returns the removed child's old next sibling so a caller walking the list can continue, as
    // updateTree does.
    return next;
  }

  public final void detachChild (){
    if (firstChild != null){
      // clearLinks on the first child also clears every later sibling and all their subtrees.
      firstChild.clearLinks();
      firstChild = null;
    }

    return;
  }

  public final void detachNext (){
    if (nextSibling != null){
      nextSibling.clearLinks();
      nextSibling = null;
    }
    runGc();
    return;
  }

  public final void setSelectedIndex (int selectedIndex){
    this.selectedIndex = selectedIndex;
    return;
  }

  // Returns the highest-ranked selectable node in this subtree.
  private final Sprite findSelected (boolean selected){
    Sprite best = null;
    for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
      // Each child is told whether its depth is this node's selectedIndex; among the candidates a
      // strictly higher rank replaces the current best, so ties keep the earlier child.
      Sprite candidate = child.findSelected(child.getDepth() == selectedIndex);
      if (candidate != null){
        if (best != null){
          if (candidate.rank > best.rank){
            best = candidate;
          }
        }
        else {
          best = candidate;
        }
      }
    }
    if (best != null){
      return best;
    }

    // Without any candidate below, this node qualifies only if its caller marked it selected and
    // it is both isLockedA and isActiveA.
    return selected && isLockedA() && isActiveA() ? this : null;
  }

  public final boolean tryActivate (boolean activate, int level){
    // Three cases by isActiveF (stateFlags 0x20) against the request. Turning off is refused for
    // an isLockedB, isActiveA node whose priority exceeds level, and needs every child turned off
    // first; children already turned off before a refusal stay off.
    if (isActiveF() && !activate){
      if (isLockedB() && isActiveA() && priority > level){
        return false;
      }
      for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
        if (!child.tryActivate(false, level)){
          return false;
        }
      }
      onEnable();
      setJFlag(32, activate);
      dirtyFlag = true;
    }
    else if (!isActiveF() && activate){
      // Turning on first turns on each ancestor in turn, and fails if any of them refuses.
      if (parent != null && !parent.tryActivate(activate, level)){
        return false;
      }
      onDisable();
      setJFlag(32, activate);
      dirtyFlag = true;
    }
    else if (isActiveF() && activate){
      // An active node asked to turn on turns off its active children.
      for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
        if (child.isActiveF() && !child.tryActivate(false, level)){
          return false;
        }
      }
    }

    return true;
  }

  public final void markDirtyB (){
    setJFlag(64, true);
    return;
  }

  public final Sprite getNextSibling (){
    return nextSibling;
  }

  public final Sprite findChildByDepth (int slotId){
    Sprite child;
    // Compares depth, not slot; returns null when no child has that depth.
    for (child = firstChild; child != null && child.getDepth() != slotId; child = child.getNextSibling()){
    }
    return child;
  }

  public final Sprite findNode (int kindId, int slotId){
    int targetSlot = slotId;
    // -1 makes each node compare against its own slot, so only kindId has to match; the original
    // slotId is passed on so every node does the same.
    if (slotId == -1){
      targetSlot = slot;
    }
    if (kind == kindId && slot == targetSlot){
      return this;
    }
    Sprite found = null;
    if (firstChild != null){
      // Searches children before later siblings, depth first, and returns the first match or null.
      found = firstChild.findNode(kindId, slotId);
    }
    if (found == null && nextSibling != null){
      found = nextSibling.findNode(kindId, slotId);
    }

    return found;
  }

  public final Sprite firstChildOfKind (int kindId){
    Sprite child;
    for (child = firstChild; child != null; child = child.getNextSibling()){
      // Skips children with stateFlags bit 1 set; kindId -1 matches any kind. The loop ends with
      // child null, so no match returns null.
      if (!child.hasAllJ(1) && (kindId == -1 || kindId == child.getKind())){
        return child;
      }
    }
    return child;
  }

  public final Sprite firstSiblingOfKind (int kindId){
    Sprite sibling;
    for (sibling = nextSibling; sibling != null; sibling = sibling.getNextSibling()){
      if (!sibling.hasAllJ(1) && (kindId == -1 || kindId == sibling.getKind())){
        return sibling;
      }
    }
    return sibling;
  }

  public final Sprite firstChildWithFlag (int kindId){
    for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
      // Requires stateFlags bit 256; kindId -1 matches any kind.
      if (child.hasAllJ(256) && (kindId == -1 || kindId == child.getKind())){
        return child;
      }
    }

    return null;
  }

  public abstract void onEnable();

  public abstract void onDisable();

  public final void unlinkNode (){
    // Releases the resources of this whole subtree before unlinking it.
    resetTree();
    if (nextSibling != null){
      if (prevSibling != null){
        prevSibling.setNextSibling(nextSibling);
        if (nextSibling != null){
          nextSibling.setPrevSibling(prevSibling);
        }
      }
      else if (parent != null){
        nextSibling.setParent(parent);
        nextSibling.setPrevSibling(null);
        parent.setFirstChild(nextSibling);
      }
    }
    else if (prevSibling != null){
      prevSibling.setNextSibling(null);
    }
    else if (parent != null){
      parent.setFirstChild(null);
    }
    parent = null;
    prevSibling = null;
    nextSibling = null;
    // Links are nulled first so clearLinks only tears down this node's children, not its former
    // siblings.
    clearLinks();
    runGc();
    return;
  }

  public final void clearLinks (){
    // Recursively clears every later sibling and every descendant, calling onReset on each, and
    // cuts the previous sibling's link to this node.
    if (nextSibling != null){
      nextSibling.clearLinks();
      nextSibling = null;
    }
    nextSibling = null;
    if (prevSibling != null){
      prevSibling.setNextSibling(null);
      prevSibling = null;
    }
    onReset();
    if (firstChild != null){
      firstChild.clearLinks();
      firstChild = null;
    }
    firstChild = null;
    parent = null;

    return;
  }

  public final int countActive (){
    int total = 0;
    // Only nodes flagged 8192 (set on the root by propagateDirty) are measured, and the flag is
    // consumed.
    if (hasAllJ(8192)){
      setJFlag(8192, false);
      total += measureSize();
      // Unless bit 0x800000 (set by canFinish) is present, the node is marked pending with 1024,
      // and 2048 is set on every ancestor.
      if (!hasAllJ(0x800000)){
        setJFlag(1024, true);
        propagateFlagUp(2048, true);
      }
    }
    // Each child recurses over its own children, so the whole subtree below is summed.
    for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
      total += child.countActive();
    }

    return total;
  }

  public abstract int measureSize();

  public final void layoutNode (int mode){
    // Nodes in states A or C are left alone.
    if (isActiveA() || isActiveC()){
      return;
    }
    // Bit 0x1000000 marks the node as where this layout pass takes effect: the root, or a node
    // whose parent is neither in state C nor flagged 256.
    if (parent != null && !parent.isActiveC() && !parent.hasAllJ(256) || parent == null){
      setJFlag(0x1000000, true);
    }
    else {
      setJFlag(0x1000000, false);
    }
    setJFlag(64, true);
    // The mask 0xf7efffff clears the two direction bits; mode 0x10000000 picks 0x8000000 and mode
    // 0x20000000 picks 0x100000, the reverse of layoutChildren. paintNode slides toward negative
    // offsets when 0x100000 is set.
    if (isLockedF() && (drawFlags & 0x400000) != 0){
      if ((mode & 0x10000000) != 0){
        drawFlags = drawFlags & 0xf7efffff | 0x8000000;
      }
      else if ((mode & 0x20000000) != 0){
        drawFlags = drawFlags & 0xf7efffff | 0x100000;
      }
    }
    // 524296 is 0x80008, clearing bits 8 and 0x80000.
    setJFlag(524296, false);
    if (hasAllJ(0x1000000)){
      setJFlag(257, false);
      setJFlag(4, true);
    }
    else {
      // This branch needs a parent, which the test above guarantees, because a null parent always
      // sets 0x1000000.
      parent.setJFlag(1048576, true);
      setJFlag(256, true);
    }
    if (isLockedG()){
      // 1073742080 is the sprite type bit with bit 8 set, so it references sprite 8.
      acquireResource(1073742080);
    }
    onLayoutDone();
    for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
      // Children with typeFlags 512 are skipped.
      if (!child.hasAllA(512)){
        child.layoutNode(mode);
      }
    }

    return;
  }

  public final void layoutChildren (int mode){
    // Nodes in state B or still waiting on 0x80000 are skipped.
    if (isActiveB() || hasAllJ(524288)){
      return;
    }
    if (parent != null && !parent.isActiveD() || parent == null){
      setJFlag(0x1000000, true);
    }
    else {
      setJFlag(0x1000000, false);
    }
    if (isLockedF() && (drawFlags & 0x400000) != 0){
      if ((mode & 0x10000000) != 0){
        drawFlags = drawFlags & 0xf7efffff | 0x100000;
      }
      else if ((mode & 0x20000000) != 0){
        drawFlags = drawFlags & 0xf7efffff | 0x8000000;
      }
    }
    // 6 clears bits 2 and 4.
    setJFlag(6, false);
    // The first child is read before onLayoutPass, so a child that the hook puts at the front is
    // not visited.
    Sprite child = firstChild;
    onLayoutPass(mode);
    setJFlag(8, true);
    for (; child != null; child = child.getNextSibling()){
      child.layoutChildren(mode);
      // A child that ends with bit 8 or 0x80000 makes this node wait with 0x80000, which then
      // clears this node's own bit 8.
      if (child.hasAllJ(8) || child.hasAllJ(524288)){
        setJFlag(524288, true);
      }
    }
    if (hasAllJ(524288)){
      setJFlag(8, false);
    }
    if (hasAllJ(0x1000000)){
      // Where the pass takes effect, the node tries to turn itself off at its own priority.
      tryActivate(false, priority);
    }
    dirtyFlag = true;
    return;
  }

  public abstract void onLayoutDone();

  public abstract void onLayoutPass (int mode);

  public final boolean refreshSelection (boolean selected){
    if (hasAllJ(0x1000000)){
      setJFlag(0x1000000, false);
    }
    // The hook is told the node is selected only if it is also isLockedA.
    onUpdate(selected && isLockedA());
    Sprite child = firstChild;
    boolean anySelected = false;
    for (; child != null; child = child.getNextSibling()){
      // Only children with bit 2 are refreshed, each told whether its depth is selectedIndex.
      if (child.hasAllJ(2)){
        boolean childSelected = child.refreshSelection(child.getDepth() == selectedIndex);
        if (childSelected){
          anySelected = true;
        }
      }
    }
    // With no selected index and nothing selected below, a selected node turns itself on and
    // reports true.
    if (selectedIndex == -1 && selected && !anySelected){
      tryActivate(true, priority);
      anySelected = true;
    }

    return anySelected;
  }

  public final void onSelected (){
    // 260 clears bits 4 and 256, then bit 2 marks the node as finished.
    setJFlag(260, false);
    setJFlag(2, true);
    Sprite child = this.firstChild;
    // While bit 1048576 is set, children flagged 256 are focused; otherwise the parent is told, or
    // the root refreshes selection.
    if (hasAllJ(1048576)){
      for (; child != null; child = child.getNextSibling()){
        if (child.hasAllJ(256)){
          child.onFocus();
        }
      }
    }
    else if (parent != null){
      parent.onChildRemoved(this);
    }
    else {
      refreshSelection(true);
    }

    return;
  }

  public final void onChildRemoved (Sprite child){
    // Calls the onChildAttached hook first.
    onChildAttached(child);
    if (hasAllJ(1048576)){
      setJFlag(1048576, false);
      // Bit 1048576 is recomputed from whether any child still has bit 4; once none do, the notice
      // goes up to the parent or the root refreshes.
      for (Sprite node = firstChild; node != null; node = node.getNextSibling()){
        if (node.hasAllJ(4)){
          setJFlag(1048576, true);
        }
      }
      if (!hasAllJ(1048576)){
        if (parent != null){
          parent.onChildRemoved(this);
        }
        else {
          refreshSelection(true);
        }
      }
    }
    else {
      child.refreshSelection(child.getDepth() == selectedIndex);
    }

    return;
  }

  public final void onFocus (){
    // 257 clears bits 1 and 256.
    setJFlag(257, false);
    setJFlag(4, true);
    return;
  }

  public abstract void onChildAttached (Sprite child);

  public final void updateTree (){
    setJFlag(1, true);
    setJFlag(2, false);
    // Bit 64 is cleared unless typeFlags also has 64.
    if (!hasAllA(64)){
      setJFlag(64, false);
    }
    Sprite child = firstChild;
    while (child != null){
      child.updateTree();
      // Children with typeFlags 1024, rank at most 1 and not isActiveG are removed; removeChild
      // returns the next sibling so the loop continues.
      if (child.hasAllA(1024) && child.rank <= 1 && !child.isActiveG()){
        child = removeChild(child);
        continue;
      }
      child = child.getNextSibling();
    }
    // Bit 4096 is not cleared here, so while it stays set each update marks the root again.
    if ((stateFlags & 4096) != 0){
      propagateDirty();
    }
    onTick();
    // Bit 16 requests one MenuItem.flushActions call and is consumed.
    if (hasAllJ(16)){
      setJFlag(16, false);
      MenuItem.flushActions();
    }
    if (hasAllJ(0x1000000)){
      setJFlag(0x1000000, false);
    }

    return;
  }

  public abstract void onUpdate (boolean selected);

  public abstract void onTick ();

  public final void setAFlag (int mask, boolean on){
    if (on){
      typeFlags |= mask;
    }
    else {
      typeFlags &= ~mask;
    }

    return;
  }

  public final void setJFlag (int mask, boolean on){
    if (on){
      stateFlags |= mask;
    }
    else {
      stateFlags &= ~mask;
    }

    return;
  }

  public final void propagateFlagUp (int mask, boolean on){
    // Sets the flag on every ancestor but not on this node.
    if (parent != null){
      parent.setFlagAndPropagate(mask, on);
    }

    return;
  }

  public final void markDirtyC (){
    setJFlag(2048, false);
    // Recomputes 2048 from children that have 1024 or 2048; when it clears, the parent recomputes
    // too, and climbing stops where the bit remains.
    for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
      if (child.hasAllJ(1024) || child.hasAllJ(2048)){
        setJFlag(2048, true);
      }
    }
    if (!hasAllJ(2048) && parent != null){
      parent.markDirtyC();
    }

    return;
  }

  public final void handleActivation (){
    // A node waiting with bit 8 finishes: where the pass took effect it updates its subtree and
    // tells its former parent, otherwise it hands on to the parent, which exists because a null
    // parent always sets 0x1000000.
    if (hasAllJ(8)){
      setJFlag(1, true);
      setJFlag(8, false);
      if (hasAllJ(0x1000000)){
        Sprite oldParent = parent;
        updateTree();
        if (oldParent != null){
          oldParent.onChildChanged(this);
        }
      }
      else {
        parent.handleActivation();
      }
    }
    else if (hasAllJ(524288)){
      // A node waiting on 0x80000 keeps waiting while any child lacks bit 1; once all have it, bit
      // 8 is set for the next call.
      setJFlag(524288, false);
      for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
        if (!child.hasAllJ(1)){
          setJFlag(524288, true);
        }
      }
      if (!hasAllJ(524288)){
        setJFlag(8, true);
      }
    }

    return;
  }

  public final void onChildChanged (Sprite child){
    // Saved before removeChild, which can reset selectedIndex.
    int previousSelection = selectedIndex;
    if (child.hasAllA(1024) && child.rank <= 1 && !child.isActiveG()){
      removeChild(child);
    }
    onChildAdded(child);
    // If the changed child had been selected, the best candidate is turned on when nothing is
    // selected, or when the selected child has rank exactly 1.
    if (isActiveF() && previousSelection == child.depth){
      if (selectedIndex == -1){
        Sprite candidate = findSelected(false);
        if (candidate != null){
          candidate.tryActivate(true, candidate.priority);
        }
      }
      else {
        Sprite selected = findChildByDepth(selectedIndex);
        if (selected != null && selected.rank == 1){
          Sprite candidate = findSelected(false);
          if (candidate != null){
            candidate.tryActivate(true, candidate.priority);
          }
        }
      }
    }

    return;
  }

  public abstract void onChildAdded (Sprite child);

  public final void setFlagAndPropagate (int mask, boolean on){
    if (on){
      stateFlags |= mask;
    }
    else {
      stateFlags &= ~mask;
    }
    if (parent != null){
      parent.setFlagAndPropagate(mask, on);
    }

    return;
  }

  public final boolean hasAllA (int mask){
    // A mask with several bits needs all of them; a mask of 0 is always true.
    return (typeFlags & mask) == mask;
  }

  public final boolean hasAllJ (int mask){
    return (stateFlags & mask) == mask;
  }

  public final boolean canFinish (){
    // A pending node (1024) that is not isLockedE must be ready before its children are checked;
    // an isLockedE node is checked after them. A child that has already finished stays finished
    // even if a later sibling is not ready.
    if (hasAllJ(1024) && !isLockedE() && !isReady()){
      return false;
    }
    for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
      if (!child.canFinish()){
        return false;
      }
    }
    if (hasAllJ(1024) && isLockedE() && !isReady()){
      return false;
    }
    if (hasAllJ(1024)){
      // A kind 1 node holds off once per tick: it records the tick and returns false, so the next
      // call in the same tick passes.
      if (getKind() == 1 && GameScreen.syncedTick < GameScreen.ticks){
        GameScreen.syncedTick = GameScreen.ticks;
        return false;
      }
      // Finishing clears 1024, recomputes 2048 up the ancestors and sets 0x800000 so countActive
      // does not mark the node pending again.
      setJFlag(1024, false);
      markDirtyC();
      setJFlag(0x800000, true);
      return true;
    }

    return true;
  }

  public final void resetTree (){
    // Children are reset before their parent.
    for (Sprite child = firstChild; child != null; child = child.getNextSibling()){
      child.resetTree();
    }
    onReset();
    // The action reference is released first, then every image still held in each table.
    setAction(-1, 0, 0);
    releaseResource(stateMaskA);
    releaseResource(stateMaskE);
    releaseResource(stateMaskR);
    setJFlag(0x800000, false);
    return;
  }

  public abstract boolean isReady ();

  public abstract void onReset ();

  public final int hitTest (int keyCode, int action, boolean repeated){
    // Keys 12 and 13 are ignored while the matching side panel's slot is -1.
    if (keyCode == 12 && GameScreen2.leftPanel.getSlot() == -1){
      return 0;
    }
    if (keyCode == 13 && GameScreen2.rightPanel.getSlot() == -1){
      return 0;
    }
    int result = 0;
    // A node in transition (C, D or E) answers 0x4000000 at once, and its later siblings are not
    // asked.
    if (isActiveC() || isActiveD() || isActiveE()){
      return result | 0x4000000;
    }
    if (isActiveA() && (isActiveF() || hasAllA(32768))){
      if (firstChild != null){
        result = firstChild.hitTest(keyCode, action, repeated);
      }
      // Children answer first. This node handles the key only if none did, the key is not a repeat
      // unless typeFlags 128 allows it, and typeFlags 4 is set; acceptsKey checks the raw code
      // while hitTestChild gets the remapped one, so key 5 with flags bits 5 and 30 reaches
      // hitTestChild as 14.
      if (result == 0 && (!repeated || hasAllA(128)) && hasAllA(4)){
        int key = remapKey(keyCode);
        if (acceptsKey(keyCode)){
          result = hitTestChild(key, action, repeated);
        }
      }
      // typeFlags 131072 claims any key except 13, and 0x1000000 stops the sibling search below.
      if (hasAllA(131072) && keyCode != 13){
        result |= 0x1000000;
      }
      if (result != 0){
        result = applyModifier(result);
      }
    }
    // Without 0x1000000 the next sibling is asked, and its answer replaces this node's result.
    if ((result & 0x1000000) == 0 && nextSibling != null){
      result = nextSibling.hitTest(keyCode, action, repeated);
    }

    return result;
  }

  public abstract int hitTestChild (int key, int action, boolean repeated);

  public abstract int applyModifier (int result);

  public abstract void onTimeAdvance (int elapsed);

  public void advance (int elapsed){
    // State D counts up: without isLockedF it jumps straight to full. Because the check comes
    // before the increment, handleActivation runs on the call after progress reaches maxProgress.
    if (isActiveD()){
      if (!isLockedF()){
        progress = maxProgress;
        alpha = 256;
      }
      if (progress >= maxProgress){
        handleActivation();
      }
      progress += elapsed;
      if (progress >= maxProgress){
        progress = maxProgress;
        alpha = 256;
      }
    }
    // State C counts down the same way and calls onSelected on the call after progress reaches 0.
    if (isActiveC()){
      if (!isLockedF()){
        progress = 0;
        alpha = 0;
      }
      if (progress <= 0){
        alpha = 0;
        progress = 0;
        onSelected();
      }
      progress -= elapsed;
      if (progress <= 0){
        progress = 0;
        alpha = 0;
      }
    }
    if (isLockedF() && (isActiveC() || isActiveD())){
      // Smoothstep easing of the transition progress, in 8.8 fixed point.
      int easeEnd = 77;
      int easeStart = 0;
      // For example progress 250 of 500 gives step 128 and pos 38; the curve at 38 is 15 and at 77
      // is 56, so alpha is (15 << 8) / 56 = 68, and at full progress pos 77 gives exactly 256.
      int step = progress * 256 / maxProgress;
      int curveStart = (3 * (easeStart * easeStart) >> 8) - (2 * (easeStart * easeStart * easeStart) >> 16);
      int curveEnd = (3 * (easeEnd * easeEnd) >> 8) - (2 * (easeEnd * easeEnd * easeEnd) >> 16);
      int pos = (step * (easeEnd - easeStart) >> 8) + easeStart;
      alpha = ((3 * (pos * pos) >> 8) - (2 * (pos * pos * pos) >> 16) - curveStart << 8) / (curveEnd - curveStart);
    }
    // The timer and onTimeAdvance run for isLockedC nodes in state A, or for nodes with typeFlags
    // 256.
    if (isLockedC() && isActiveA() || hasAllA(256)){
      if (timer != -1){
        timer -= elapsed;
        if (timer < 0){
          timer = 0;
        }
      }
      onTimeAdvance(elapsed);
    }
    // Recurses into children and then later siblings, so one call on the root advances the whole
    // tree.
    if (firstChild != null){
      firstChild.advance(elapsed);
    }
    if (nextSibling != null){
      nextSibling.advance(elapsed);
    }

    return;
  }

  public final void paintNode (Graphics2 g, int parentX, int parentY, int parentWidth, int parentHeight, boolean forceRedraw){
    try{
      int x = parentX + posX;
      int y = parentY + posY;
      drawWidthSnap = width;
      drawHeightSnap = height;
      int screenWidth = GameScreen.screenWidth;
      drawX = x;
      drawY = y;
      // isLockedD forces this node and its subtree to repaint this time.
      if (isLockedD()){
        wasDrawn = true;
      }
      // Only isActiveG nodes are drawn, and their children are skipped when they are not.
      if (isActiveG()){
        if (isLockedF()){
          if ((drawFlags & 0x20000000) != 0){
            if ((drawFlags & 0x2000000) != 0){
              // A slide moves the node by the low amount scaled by alpha: offset 40 at alpha 128
              // moves it 20 pixels, toward negative when 0x100000 is set.
              int offset = getDrawFlagLow();
              if ((drawFlags & 0x100000) != 0){
                x -= offset * alpha >> 8;
              }
              else {
                x += offset * alpha >> 8;
              }
            }
            else if ((drawFlags & 0x4000000) != 0){
              int offset = getDrawFlagLow();
              if ((drawFlags & 0x100000) != 0){
                y -= offset * alpha >> 8;
              }
              else {
                y += offset * alpha >> 8;
              }
            }
            drawY = y;
            drawX = x;
          }
          else if ((drawFlags & 0x40000000) != 0){
            // A collapse shrinks the height about its centre: height 100 at alpha 64 gives 75
            // pixels starting 13 below y.
            drawHeightSnap = height - (height * alpha >> 8);
            drawY = y + (height >> 1) - (drawHeightSnap >> 1);
            drawX = x;
          }
          else if ((drawFlags & 0x80000000) != 0){
            drawHeightSnap = height;
            // The tint runs from 255 at alpha 0 down to 0 at alpha 256.
            tintAlpha = 255 - (255 * alpha >> 8);
            drawY = y;
            drawX = x;
          }
          else if ((drawFlags & 0x10000000) != 0 && !hasAllJ(2)){
            // A plain offset applies only while stateFlags bit 2 is clear.
            drawY = y + getDrawFlagLow();
            drawX = x + getDrawFlagLow();
          }
        }
        // Anchor bits 1 and 8 centre or right-align, and bits 2 and 0x20 centre or bottom-align;
        // they move drawX/drawY only, so paintSelf and paintOverlay receive the unanchored x and
        // y.
        if ((anchor & 1) != 0){
          drawX -= width >> 1;
        }
        else if ((anchor & 8) != 0){
          drawX -= width;
        }
        if ((anchor & 2) != 0){
          drawY -= height >> 1;
        }
        else if ((anchor & 0x20) != 0){
          drawY -= height;
        }
        if (isActiveG()){
          if (isLockedG()){
            drawFrame(g, drawX, drawY, drawWidthSnap, drawHeightSnap, isLockedH());
            drawFrame(g, drawX, drawY, drawWidthSnap, drawHeightSnap, isLockedH());
          }
          // Content is painted only when pushClip returns true.
          if (BitmapFont.pushClip(g, drawX, drawY, drawWidthSnap, drawHeightSnap)){
            paintSelf(g, x, y, (wasDrawn | forceRedraw));
            if (firstChild != null){
              int scrollX = 0;
              int scrollY = offsetY;
              // Children are placed from the anchored origin minus the scroll offset; a kind 2
              // ScrollList with flag 16 scrolls horizontally using offsetY.
              if (kind == 2 && (((ScrollList)this).getFlags() & 16) != 0){
                scrollX = offsetY;
                scrollY = 0;
              }
              firstChild.paintNode(g, drawX - scrollX, drawY - scrollY, width, height, (forceRedraw | wasDrawn));
            }
            paintOverlay(g, x, y, (wasDrawn | forceRedraw));
            BitmapFont.popClip(g);
          }
        }
      }
      wasDrawn = false;
      if (nextSibling != null){
        // Siblings are painted against the same parent origin.
        nextSibling.paintNode(g, parentX, parentY, screenWidth, parentHeight, forceRedraw);
      }

      return;
    }catch(Throwable e){
      // A throw in this node's own painting is printed, and the later siblings are then skipped
      // because their call follows in the same try.
      e.printStackTrace();
    }

    return;
  }

  public abstract void paintSelf (Graphics2 g, int x, int y, boolean forceRedraw);

  public abstract void paintOverlay (Graphics2 g, int x, int y, boolean forceRedraw);

  public static final void drawFrame (Graphics2 g, int x, int y, int frameWidth, int frameHeight, boolean highlighted){
    // Runs any pending cache update first, then clips to the rectangle and fills it with a fixed
    // colour.
    if (needsLoading()){
      updateCache(false);
    }
    BitmapFont.setClip(g, x, y, frameWidth, frameHeight);
    g.setColor(4210752);
    g.fillRect(x, y, frameWidth, frameHeight);
    return;
  }
}
