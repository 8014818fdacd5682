/*
 * Draws a full-screen backdrop for a menu layer and manages the buttons and text screens stacked
 * on it as children. The chosen backdrop is kept in static fields shared by every instance:
 * setBackground either loads one of the listed images or switches to a drawn mode, and paintSelf
 * reads that same state on each frame. Children carry a rank. addButton gives a new button rank 2
 * and shifts the other raised ranks up, and onChildAdded then lays out the highest-ranked child as
 * the selection using the action stored in selectionAction. applyModifier reads bit fields of an
 * int and calls addButton or addLabel from them.
 */
package unnamed;

public class BackgroundMenu extends Sprite {
    /**
     * setBackground loads only entries 0 to 2 through CachedImage.load. Indices 3, 4 and 5 instead
     * select modes that paintSelf draws.
     */
    private static final String[] backgroundPaths = {"/publishsplash.png", "/bladelogo.png", "/splash.png", "/mnuback.png",
                                                    "GAME BACKGROUND", "NO BACKGROUND"};
    /**
     * Starts at -1 until a background is chosen. It is static, so all instances share it, and
     * setBackground compares against it so that choosing the same index again does nothing.
     */
    private static int currentBackground = -1;
    /**
     * Non-null only while an image from indices 0 to 2 is held. paintSelf checks it before
     * currentBackground, so a loaded image takes priority over any drawn mode.
     */
    private static CachedImage backgroundImage = null;
    /**
     * addLabel uses this to shrink the line height. paintSelf uses it as the full banner height in
     * mode 4.
     */
    public static int padding = 0;
    /**
     * Holds the last action passed to addButton. onChildAdded and onUpdate pass it to layoutNode
     * of the selected child.
     */
    public static int selectionAction = 0;

    /**
     * entityId also chooses the setup: any id other than 1 gets draw flags with the value 750,
     * while id 1 gets AFlag 1024 instead.
     */
    public BackgroundMenu(int entityId, int posX, int posY, int width, int height) {
        super(entityId, 10, posX, posY, width, height, 0);
        this.flags = 0x600fffff;
        setAFlag(128, true);
        if (entityId != 1) {
            setDrawFlags(0x05000000, 750);
        } else {
            setAFlag(1024, true);
        }
        setRank(0);
    }

    /**
     * Returns without any change when index equals the current one, is 6 or -1, or is 5 while no
     * image is held. For example, in mode 3 (no image), setBackground(5) returns early, so mode 3
     * stays.
     */
    public final void setBackground(int index) {
        if (currentBackground == index) {
            return;
        } else if (index == 6) {
            return;
        } else if (backgroundImage == null && index == 5) {
            return;
        } else if (index == -1) {
            return;
        } else {
            // The old image reference is cleared before Sprite.runGc and the load, so it is no
            // longer referenced during the load. currentBackground changes only if the load
            // succeeds, and any Throwable is swallowed, leaving no image and the old index.
            if (index != 5 && index != 4 && index != 3) {
                try {
                    backgroundImage = null;
                    Sprite.runGc();
                    backgroundImage = CachedImage.load(backgroundPaths[index]);
                    Sprite.runGc();
                    currentBackground = index;
                } catch (Throwable e) {
                }
                return;
            } else {
                // Modes 3, 4 and 5 drop any image so that paintSelf falls through to its
                // currentBackground branches.
                backgroundImage = null;
                Sprite.runGc();
                currentBackground = index;
                // Only mode 4 acquires these three resources.
                if (index == 4) {
                    acquireResource(0x40000100);
                    acquireResource(0x40040000);
                    acquireResource(0x41000000);
                }
                return;
            }
        }
    }

    /**
     * Adds or re-raises the button for slotId, unless that button is already A-active or already
     * ranked above 0. For example, with children at ranks 1, 2 and 3, the rank-2 and rank-3
     * children become 3 and 4, and the new button takes rank 2.
     */
    public final void addButton(int slotId, int action, boolean animate) {
        Sprite template = null;
        Sprite c = this.firstChild;
        while (c != null) {
            if (c.rank == 1) {
                template = c;
                break;
            }
            c = c.getNextSibling();
        }
        // Looks for an existing kind-5 node for slotId. A new ActionButton with this menu's size
        // is created only when none is found.
        Sprite button = (ActionButton) findNode(5, slotId);
        if (button == null) {
            button = ActionButton.create(slotId, 0, 0, this.width, this.height);
        } else if (button.isActiveA()) {
            return;
        }
        if (button.rank > 0) {
            return;
        } else {
            int maxRank = 0;
            Sprite maxChild = null;
            c = this.firstChild;
            while (c != null) {
                if (c.rank > maxRank) {
                    maxChild = c;
                    maxRank = c.rank;
                }
                c = c.getNextSibling();
            }
            // Only ranks above 1 are shifted, so the rank-1 child used as template keeps its rank
            // and rank 2 is left free for the new button.
            if (maxRank > 1) {
                Sprite child = this.firstChild;
                while (child != null) {
                    if (child.rank > 1) {
                        child.rank++;
                    }
                    child = child.getNextSibling();
                }
            }
            button.setRank(2);
            addChild(button, false, (template == null && maxChild == null));
            // When A-active, the change is laid out now, animated through the template only when
            // animate is set. When B-active, flags are set instead: JFlag 256 for the very first
            // ranked child, or AFlag 512 otherwise.
            if (isActiveA()) {
                if (template != null && animate) {
                    template.layoutChildren(0x10000000);
                } else if (template == null && maxChild == null) {
                    button.layoutNode(0x10000000);
                }
            } else if (isActiveB()) {
                if (template == null && maxChild == null) {
                    button.setJFlag(256, true);
                } else {
                    button.setAFlag(512, true);
                }
            }
            // Stored even when no layout ran, so that onChildAdded and onUpdate can use it later.
            selectionAction = action;
        }
    }

    /**
     * Creates a TextScreen centred on this menu, with a line height of 90% of the height left
     * after padding on both sides. For example, height 200 with padding 10 gives (200 - 20) * 90 /
     * 100 = 162.
     */
    public final void addLabel(int slotId, char[] strings, GameEvent listener, int stringMode, int[] alts) {
        int maxWidth = this.width;
        int lineHeight = (this.height - padding * 2) * 90 / 100;
        int yPos = this.height >> 1;
        TextScreen text = TextScreen.createScreen(slotId, this.width >> 1, yPos, this.width, this.height, maxWidth, lineHeight, strings, alts);
        text.setListener(listener, stringMode);
        addChild(text, false, true);
        // If a kind-6 child already exists, the text only gets JFlag 256 instead of being laid out
        // now.
        if (firstChildOfKind(6) != null) {
            text.setJFlag(256, true);
        } else {
            text.layoutNode(0x10000000);
        }
    }

    /**
     * True for every slot except 1 and 4.
     */
    public boolean isLockedF() {
        return (getSlot() != 1 && getSlot() != 4);
    }

    public int measureSize() {
        return 0;
    }

    public void onDisable() {
    }

    public void onEnable() {
    }

    public void onLayoutPass(int param) {
    }

    /**
     * Drops the rank 1 that onLayoutDone sets back to 0. Higher ranks are kept.
     */
    public void onTick() {
        if (this.rank == 1) {
            setRank(0);
        }
    }

    /**
     * Only key code 13, on release, adds an item to GameScreen.view. Every key returns 0.
     */
    public int hitTestChild(int keyCode, int param, boolean pressed) {
        if (keyCode == 13 && !pressed) {
            GameScreen.view.addItem(3, 14, true);
        }
        return 0;
    }

    /**
     * Reads mod as bit fields. Bits 0x30000000 send it to the active child's layoutChildren. Bit
     * 0x40000000 adds a button; otherwise the sign bit 0x80000000 adds a label. Either one uses
     * the low byte as the slot. Bit 0x2000000 sets JFlag 16. For example, 0x40000007 adds a button
     * for slot 7, with the whole mod as its action.
     */
    public int applyModifier(int mod) {
        Sprite active = firstChildOfKind(-1);
        // A first match that has JFlag 8 is passed over for its next sibling of the same kind,
        // when such a sibling exists.
        if (active != null && active.hasAllJ(8) && active.firstSiblingOfKind(-1) != null) {
            active = active.firstSiblingOfKind(-1);
        }
        if ((mod & 0x30000000) != 0 && active != null) {
            active.layoutChildren(mod);
        }
        if ((mod & 0x40000000) != 0) {
            int li = mod & 0xff;
            if (li != -1) {
                addButton(li, mod, true);
            }
        } else if ((mod & 0x80000000) != 0) {
            int li = mod & 0xff;
            if (li != -1) {
                addLabel(li, null, null, -1, null);
            }
        }
        if ((mod & 0x2000000) != 0) {
            setJFlag(16, true);
        }
        return mod;
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Sets rank 1, which onTick clears, and reports the slot to GameScreen.view. Slot 2 resets
     * BattleScreen effects unless a kind-5 node with slot 24 exists. The backdrop then follows the
     * category of the first kind-5 node found.
     */
    public void onLayoutDone() {
        setRank(1);
        GameScreen.view.setIndex(getSlot());
        switch (getSlot()) {
        case 1:
            addChild(ActionButton.create(1, 0, 0, this.width, this.height), false, true);
            break;
        case 2:
            if (findNode(5, 24) == null) {
                BattleScreen.resetEffects();
            }
            break;
        default:
            break;
        }
        if (findNode(5, -1) != null) {
            setBackground(ActionButton.getCategory(findNode(5, -1).getSlot()));
        }
    }

    /**
     * Slot 4 forces frame 6. The first child matched by flag -1 is then laid out with
     * selectionAction.
     */
    public void onUpdate(boolean param) {
        switch (getSlot()) {
        case 4:
            setFrameLow(6);
            break;
        default:
            break;
        }
        if (firstChildWithFlag(-1) != null) {
            firstChildWithFlag(-1).layoutNode(selectionAction);
        }
    }

    /**
     * A held image is drawn at this sprite's centre point over a white fill, and it wins over
     * every mode.
     */
    public void paintSelf(Graphics2 g, int clipX, int clipY, boolean param) {
        if (backgroundImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(backgroundImage, this.posX + (this.width >> 1), this.posY + (this.height >> 1), 3);
            return;
        } else if (currentBackground == 5) {
            g.setColor(0x808080);
            g.fillRect(0, 0, this.width, this.height);
            return;
        } else if (currentBackground == 3) {
            // Mode 3 fills 2-pixel bands in which each channel fades from (170, 58, 60) toward
            // black. At v = height / 2 the colour is (85, 29, 30).
            int v = 0;
            int r = 170;
            int gr = 58;
            int b = 60;
            while (v < this.height) {
                g.setColor(r - v * r / this.height, gr - v * gr / this.height, b - v * b / this.height);
                g.fillRect(0, v, this.width, 2);
                v += 2;
            }
        } else if (currentBackground == 4 && GameScreen.screenId == -1) {
            int yi = 0;
            int gap = Sprite.heightOf(0x40000008);
            int banner = padding - this.alpha * padding / 256;
            g.setColor(0);
            g.fillArea(0, 0, this.width, banner);
            for (yi = 0; yi < banner; yi += gap) {
                Sprite.drawSprite(g, 0x40000008, 0, yi, 0);
            }
            BitmapFont.reapplyClip(g);
            yi = this.height - banner;
            while (yi < this.height) {
                Sprite.drawSprite(g, 0x40000008, 0, yi, 0);
                yi = yi + gap;
            }
        }
    }

    public void onReset() {
    }

    public void onTimeAdvance(int elapsed) {
    }

    public void onChildAttached(Sprite s) {
    }

    /**
     * Only kind-5 children are handled. The added child is reset to rank 0, and the highest-ranked
     * child becomes selectedIndex by its depth and is laid out with selectionAction. If no child
     * ranks above 0, all children are laid out with 0 instead.
     */
    public void onChildAdded(Sprite child) {
        if (child.getKind() == 5) {
            // JFlag 16, which applyModifier sets, without JFlag 8 flushes pending MenuItem actions
            // first.
            if (hasAllJ(16) && !hasAllJ(8)) {
                MenuItem.flushActions();
            }
            child.rank = 0;
            Sprite target = null;
            int maxRank = 0;
            Sprite c = this.firstChild;
            while (c != null) {
                if (c.rank > maxRank) {
                    maxRank = c.rank;
                    target = c;
                }
                c = c.getNextSibling();
            }
            if (target != null) {
                this.selectedIndex = target.getDepth();
                target.layoutNode(selectionAction);
            } else {
                layoutChildren(0);
            }
        }
    }

    public void paintOverlay(Graphics2 g, int clipX, int clipY, boolean param) {
    }
}
