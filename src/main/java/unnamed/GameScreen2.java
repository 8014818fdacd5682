/*
 * Builds and runs a root screen sprite that holds one battle screen, four background menus and two
 * side panels, all kept in static fields so other code can reach them. onLayoutDone creates the
 * two panels and the main menu. isReady is then polled: its first call creates the battle screen
 * and the other menus and attaches the panels, and later calls step through font, sprite and
 * math-table loading until it returns true. Children of kind 10 are stacked by rank: addItem and
 * onChildAdded move ranks and lay out the highest entry. onTimeAdvance re-selects the panels'
 * items from collected flags whenever the global sprite dirty flag is set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class GameScreen2 extends Sprite implements CommandListener {
    /**
     * Created once by createTable during the first isReady call and added as a child.
     */
    public static BattleScreen battleScreen = null;
    /**
     * The main menu is made in onLayoutDone; the options, help and quit menus are made only on the
     * first isReady call.
     */
    public static BackgroundMenu mainMenu = null, optionsMenu = null, helpMenu = null, quitMenu = null;
    public static MenuItem leftPanel = null, rightPanel = null;
    private Sprite activeChild = null;
    /**
     * setIndex copies currentIndex into previousIndex before overwriting it, so only one step of
     * history is kept.
     */
    public static int currentIndex = 1, previousIndex = 1;
    /**
     * Static, so once the first isReady call sets it, later instances skip the build stage.
     */
    public static boolean initialized = false;

    public GameScreen2(final int pX, final int pY, final int pWidth, final int pHeight) {
        super(-1, 1, pX, pY, pWidth, pHeight, 0);
        this.setAFlag(32772, true);
        this.flags = 8192;
    }

    private final void createPanels() {
        // Each panel is half the screen width minus 10, for example 110 for a width of 240. The
        // left panel sits at x 0 and the right at x equal to the width, both at y equal to the
        // height.
        GameScreen2.leftPanel = new MenuItem(0, 0, this.height, (this.width >> 1) - 10, 36);
        GameScreen2.rightPanel = new MenuItem(1, this.width, this.height, (this.width >> 1) - 10, 40);
        // The panels start with nothing selected until onTimeAdvance picks items from the
        // collected flags.
        GameScreen2.leftPanel.selectItem(-1);
        GameScreen2.rightPanel.selectItem(-1);
        this.createMainMenu();
        super.wasDrawn = true;
    }

    private final void createMainMenu() {
        GameScreen2.mainMenu = new BackgroundMenu(1, this.posX, this.posY, this.width, this.height);
        this.addChild(GameScreen2.mainMenu, false, true);
    }

    /**
     * The help menu differs from the options and quit menus: its flags are replaced by 8192 and
     * bit 4 is set on top of flag 512.
     */
    private final void createMenus() {
        GameScreen2.optionsMenu = new BackgroundMenu(2, this.posX, this.posY, this.width, this.height);
        GameScreen2.helpMenu = new BackgroundMenu(4, this.posX, this.posY, this.width, this.height);
        GameScreen2.quitMenu = new BackgroundMenu(3, this.posX, this.posY, this.width, this.height);
        this.addChild(GameScreen2.optionsMenu, false, true);
        this.addChild(GameScreen2.helpMenu, false, true);
        this.addChild(GameScreen2.quitMenu, false, true);
        GameScreen2.optionsMenu.setAFlag(512, true);
        GameScreen2.helpMenu.setAFlag(512, true);
        GameScreen2.helpMenu.flags = 8192;
        GameScreen2.helpMenu.setAFlag(4, true);
        GameScreen2.quitMenu.setAFlag(512, true);
    }

    private final void createTable() {
        GameScreen2.battleScreen = new BattleScreen(this.posX, this.posY, this.width, this.height);
        GameScreen2.battleScreen.setAFlag(512, true);
        this.addChild(GameScreen2.battleScreen, true, false);
        GameScreen2.battleScreen.setJFlag(8192, true);
        // The battle screen is marked dirty right after it is added so its first frame is drawn.
        GameScreen2.battleScreen.propagateDirty();
    }

    public final void setIndex(final int pIndex) {
        GameScreen2.previousIndex = GameScreen2.currentIndex;
        GameScreen2.currentIndex = pIndex;
    }

    public final boolean isLoading() {
        return this.hasAllJ(1024) || this.hasAllJ(2048);
    }

    public final void onResume() {
        super.wasDrawn = true;
        this.propagateDirty();
    }

    /**
     * Finds the first child with rank 1. If one exists, the battle screen drops to rank 2 and that
     * child lays out its own children; otherwise the battle screen is laid out itself.
     */
    public final void focusNext() {
        Sprite sprite;
        for (sprite = this.firstChild; sprite != null && sprite.rank != 1; sprite = sprite.getNextSibling()) {
        }
        if (sprite != null) {
            GameScreen2.battleScreen.setRank(2);
            sprite.layoutChildren(268435456);
        } else {
            GameScreen2.battleScreen.layoutNode(268435456);
        }
    }

    public final void addItem(final int kind, final int buttonId, final boolean onTop) {
        final Sprite node = this.findNode(10, kind);
        // Keys are cleared even when no matching node exists.
        GameScreen.clearKeys();
        if (node == null) {
            return;
        }
        // Only a node at rank 0 is re-stacked; a node that is already ranked just gets the button
        // added.
        if (node.rank == 0) {
            Sprite sprite;
            for (sprite = this.firstChild; sprite != null && sprite.rank != 1; sprite = sprite.getNextSibling()) {
            }
            // maxRank starts at 1, so with only rank 0 and rank 1 children an on-top node gets
            // rank 2.
            int maxRank = 1;
            for (Sprite sibling = this.firstChild; sibling != null; sibling = sibling.getNextSibling()) {
                if (sibling.rank > maxRank) {
                    maxRank = sibling.rank;
                }
            }
            if (onTop) {
                node.setRank(maxRank + 1);
            } else {
                // When not on top, every rank above 1 moves up by one and the node takes rank 2.
                // For example, ranks 2 and 3 become 3 and 4, and the node becomes 2.
                if (maxRank > 1) {
                    for (Sprite sibling = this.firstChild; sibling != null; sibling = sibling.getNextSibling()) {
                        if (sibling.rank > 1) {
                            if (onTop) {
                                sibling.rank = 0;
                            } else {
                                ++sibling.rank;
                            }
                        }
                    }
                }
                node.setRank(2);
            }
            // If a rank-1 child exists but the node is not on top, no layout is done here.
            if (sprite != null && onTop) {
                sprite.layoutChildren(268435456);
            } else if (sprite == null) {
                this.findNode(10, kind).layoutNode(268435456);
            }
            // For kind 3, the rank-1 child takes the node's rank and the node moves one above it.
            // For example, if the node has rank 4, the child becomes 4 and the node 5; then that
            // child's own rank-1 children are raised to 2.
            if (kind == 3 && sprite != null) {
                sprite.setRank(node.rank);
                node.setRank(node.rank + 1);
                for (Sprite sibling = sprite.firstChild; sibling != null; sibling = sibling.getNextSibling()) {
                    if (sibling.rank == 1) {
                        sibling.setRank(2);
                    }
                }
            }
        }
        ((BackgroundMenu) this.findNode(10, kind)).addButton(buttonId, 268435456, onTop);
    }

    public final void grantAward(final int id, final int type) {
        // Negative ids are ignored. While the focused value is 1, only id 13 passes, and nothing
        // is granted while the bonus flag is set.
        if (id < 0 || (FormationLayout.getFocusedValue() == 1 && id != 13) || CommandBuffer.hasBonusFlag()) {
            return;
        }

        switch (type) {
            case 0: {
                if (Progress.isUnlocked(id)) {
                    return;
                }
                // Only ids below 21 show a centred text screen with text ids {196, 197 + id}, for
                // example {196, 200} for id 3; higher ids are not marked unlocked either.
                if (id < 21) {
                    final int[] textIds = {196, 197 + id};
                    final TextScreen textScreen = TextScreen.createScreen(5, this.width >> 1, this.height >> 1, this.width, this.height, this.width, this.height, null, textIds);
                    this.addChild(textScreen);
                    Progress.unlock(id);
                }
                break;
            }
            case 1: {
                if (Progress.isBadgeEarned(id)) {
                    return;
                }
                // Only badges 6 to 9 are earned. Each one also grants the type-0 award 14 +
                // Deck.seed, for example 16 for seed 2, and shows text id 47 + 2 * id, which is 61
                // for id 7.
                final int deckIndex = Deck.seed + 1;
                if (id < 10 && id >= 6) {
                    if (!Progress.isBadgeEarned(id)) {
                        Progress.earnBadge(id);
                        this.grantAward(14 + (deckIndex - 1), 0);
                        final int[] badgeTextIds = {47 + (id << 1)};
                        final char[] badgeText = BitmapFont.formatWithInts(181, badgeTextIds);
                        final TextScreen badgeScreen = TextScreen.createScreen(5, this.width >> 1, this.height >> 1, this.width, this.height, this.width, this.height, badgeText, badgeTextIds);
                        this.addChild(badgeScreen);
                    }
                }
                break;
            }
            case 3: {
                if (Progress.isUnlocked(id)) {
                    return;
                }
                if (BattleScreen.gameState != 4 && BattleScreen.gameState != 5) {
                    return;
                }
                // The award is only queued, and only while gameState is 4 or 5. The id indexes
                // pendingAwards directly, so it must be within that array.
                BattleScreen.pendingAwards[id] = true;
                break;
            }
        }
    }

    /**
     * Looks for an existing kind 6, slot 5 child before attaching. Only when none is found is the
     * new screen laid out here.
     */
    public final void addChild(final TextScreen textScreen) {
        Sprite sprite;
        for (sprite = this.firstChild; sprite != null && (sprite.getKind() != 6 || sprite.getSlot() != 5); sprite = sprite.getNextSibling()) {
        }
        this.addChild(textScreen, false, false);
        if (sprite == null) {
            textScreen.layoutNode(268435456);
        }
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        TableGraphics.logEvent("GOT A COMMAND");
    }

    @Override
    public int measureSize() {
        // Counts the font load steps still pending and returns 0 once the font is loaded.
        int size = 0;
        if (!BitmapFont.isLoaded()) {
            size += BitmapFont.pendingLoadSteps();
        }
        if (!Sprite.needsLoading()) {
        }
        return size;
    }

    /**
     * These accessors dereference the panels, so they must not be called before onLayoutDone has
     * created them.
     */
    public static final int getLeftSoftKey() {
        return GameScreen2.leftPanel.getSlot();
    }

    public static final int getRightSoftKey() {
        return GameScreen2.rightPanel.getSlot();
    }

    public static final int getMaxY() {
        // Returns the taller of the two panel heights.
        return (GameScreen2.rightPanel.height > GameScreen2.leftPanel.height) ? GameScreen2.rightPanel.height : GameScreen2.leftPanel.height;
    }

    @Override
    public final void onLayoutDone() {
        this.createPanels();
        this.propagateDirty();
    }

    @Override
    public final void onLayoutPass(final int i) {

    }

    @Override
    public final void onUpdate(final boolean pIsActive) {
    }

    @Override
    public final void onTick() {
    }

    @Override
    public int hitTestChild(final int keyCode, final int action, final boolean repeated) {
        // Only a non-repeated key code 13 while the right panel's slot is 6 is handled. It opens
        // the kind 3 item with button 14 on top and returns 16777216; everything else returns 0.
        if (GameScreen2.rightPanel.getSlot() == 6 && keyCode == 13 && !repeated) {
            this.addItem(3, 14, true);
            return 16777216;
        }
        return 0;
    }

    @Override
    public int applyModifier(final int pModifier) {
        return pModifier;
    }

    @Override
    public final boolean isReady() {
        // Each call does one loading stage and returns false, so the caller keeps polling.
        // GameScreen.progress is decremented once, on the build stage, and the font stage returns
        // loadStep's own result.
        if (!GameScreen2.initialized) {
            this.createTable();
            this.createMenus();
            // Attaching the panels needs onLayoutDone to have run first; otherwise these fields
            // are still null.
            this.addChild(GameScreen2.leftPanel, false, false);
            this.addChild(GameScreen2.rightPanel, false, false);
            GameScreen2.initialized = true;
            --GameScreen.progress;
            return false;
        }
        if (!BitmapFont.isLoaded()) {
            return BitmapFont.loadStep();
        }
        if (!Sprite.loaded) {
            // Score display statics are set up before all sprites are loaded in the same stage.
            ScoreDisplay.initStatic();
            Sprite.loadAll();
            return false;
        }
        if (!FixedMath.isLoaded()) {
            FixedMath.loadTables();
            return false;
        }
        return true;
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onDisable() {
    }

    @Override
    public final void onEnable() {
    }

    @Override
    public final void paintSelf(final Graphics2 graphics, final int pX, final int pY, final boolean drawBg) {

    }

    @Override
    public void paintOverlay(final Graphics2 pCanvas, final int pX, final int pY, final boolean pIsActive) {
    }

    @Override
    public void onTimeAdvance(final int pElapsed) {
        FixedMath.updateSway(pElapsed);
        BitmapFont.release();
        if (Sprite.dirtyFlag) {
            // The collected flag word is split into frames: the high one selects the left panel
            // item and the low one the right panel item. Clearing the flag afterwards means this
            // runs again only after the next change.
            final int index = this.collectFlags(0);
            GameScreen2.leftPanel.selectItem(this.getFrameHigh(index));
            GameScreen2.rightPanel.selectItem(this.getFrameLow(index));
            Sprite.dirtyFlag = false;
        }
    }

    @Override
    public void onChildAttached(final Sprite pChild) {
    }

    @Override
    public void onChildAdded(final Sprite sprite) {
        // A new kind 10 child is forced to rank 0. The highest-ranked sibling is then found, and
        // on ties the first one wins because the comparison is strict.
        if (sprite.getKind() == 10) {
            sprite.rank = 0;
            int maxRank = 0;
            Sprite topSprite = null;
            for (Sprite sibling = this.firstChild; sibling != null; sibling = sibling.getNextSibling()) {
                if (sibling.rank > maxRank) {
                    maxRank = sibling.rank;
                    topSprite = sibling;
                }
            }
            if (topSprite == null) {
                // If no child has a rank above 0, nothing is selected or laid out.
                return;
            }
            // When the top child's slot is 3, the new child is raised to rank 2.
            if (topSprite.getSlot() == 3) {
                sprite.setRank(2);
            }
            this.selectedIndex = topSprite.getDepth();
            topSprite.layoutNode(268435456);
        } else if (sprite.getKind() == 6 && sprite.rank == 0) {
            Sprite sibling;
            for (sibling = this.firstChild; sibling != null && (sibling.getKind() != 6 || sibling.getSlot() != 5); sibling = sibling.getNextSibling()) {
            }
            if (sibling != null) {
                sibling.layoutNode(0);
            }
        }
    }

    @Override
    public boolean isLockedF() {
        return false;
    }

}
