/*
 * Input pad that moves a drag point with four direction keys, within a radius scaled by a
 * character stat. It turns that point into spinX, spinY and elevation by bilinear interpolation in
 * FixedMath.spinTable. The drag point, side and outputs are static fields shared by every
 * instance, so resetColor, hitTestChild, computeSpin and paintSelf all act on one state. Each
 * handled key runs computeSpin, then sets BattleScreen.needsRefresh and clears animationDone.
 */
package unnamed;

public class JoystickPad extends Sprite {
    public static boolean hasPendingMove = false;
    private boolean dragging = false;
    private boolean moved = false;
    /**
     * Drag offset. paintSelf maps 768 units to scale pixels, and each key step moves it by param *
     * 8.
     */
    public static int dragX;
    public static int dragY;
    /**
     * Either 0 or 6, toggled by key 0. computeSpin multiplies it by 49 to pick a block of table
     * cells.
     */
    public static int sideIndex;
    public static int knobWidth = 0;
    public static int baseWidth = 0;
    public static int knobHeight = 0;
    /**
     * Pixel distance the knob is drawn from its rest point when a drag reaches 768 units.
     */
    public static int scale = 0;
    public static int angleFrame = 0;
    public static int spinX = 0;
    public static int spinY = 0;
    public static int elevation = 0;

    /**
     * Size comes from the static knob and base sizes, so those must be set before construction.
     * For example, knobWidth 30, knobHeight 40 and baseWidth 50 give height 60 and width 120.
     */
    public JoystickPad(int rows, int cols) {
        super(2, 8, rows, cols, 0, 0, 3);
        this.height = (knobWidth > knobHeight ? knobWidth : knobHeight) + 20;
        this.width = baseWidth + knobHeight + 30;
        this.flags = 0x600f5d75;
        setDrawFlags(0x22100000, (GameScreen.screenWidth >> 1) + (this.width >> 1));
        setAFlag(8192, true);
        setAFlag(66183, true);
    }

    // Interpolates the spin from the lookup table for the current drag position.
    private final void computeSpin() {
        // Each axis is clamped to just inside ±768, so a cell index is at most 2 and its neighbour
        // at most 3, which stays inside the 7-by-7 grid after the offset of 3.
        int x = dragX;
        int y = dragY;

        if (x >= 768) {
            x = 767;
        } else if (x <= -768) {
            x = -767;
        }

        if (y >= 768) {
            y = 767;
        } else if (y <= -768) {
            y = -767;
        }

        int fracX;
        int fracY;
        // The fraction inside the cell comes from the magnitude, so both signs interpolate away
        // from zero. For example, x = -300 gives fracX 44.
        if (x < 0) {
            fracX = -x & 0xff;
        } else {
            fracX = x & 0xff;
        }
        if (y < 0) {
            fracY = -y & 0xff;
        } else {
            fracY = y & 0xff;
        }

        int i;
        // The cell index rounds toward zero, and the neighbour lies one step further from zero.
        // For example, x = -300 gives i = -1 and k = -2.
        if (x < 0) {
            i = -(-x >> 8);
        } else {
            i = x >> 8;
        }

        if (i >= 3) {
            i = 2;
        } else if (i <= -3) {
            i = -2;
        }

        int k;
        if (x < 0) {
            k = i - 1;
        } else {
            k = i + 1;
        }

        int cellY;
        if (y < 0) {
            cellY = -(-y >> 8);
        } else {
            cellY = y >> 8;
        }

        if (cellY >= 3) {
            cellY = 2;
        } else if (cellY <= -3) {
            cellY = -2;
        }

        int nextCellY;
        if (y < 0) {
            nextCellY = cellY - 1;
        } else {
            nextCellY = cellY + 1;
        }

        // The four corner cells each span 4 table ints, of which the first three are read. For x =
        // 300, y = 0 and sideIndex 0, i = 1, k = 2, cellY = 0 and nextCellY = 1, giving offsets
        // 100, 104, 128 and 132.
        int[] indices = {
            (i + 3 + (cellY + 3) * 7 + sideIndex * 49) * 4,
            (k + 3 + (cellY + 3) * 7 + sideIndex * 49) * 4,
            (i + 3 + (nextCellY + 3) * 7 + sideIndex * 49) * 4,
            (k + 3 + (nextCellY + 3) * 7 + sideIndex * 49) * 4
        };

        // A Throwable anywhere in this block leaves spinX, spinY and elevation at their previous
        // values.
        try {
            int[] sideSpins = new int[8];
            int[] followSpins = new int[8];
            int[] elevations = new int[8];

            for (int j = 0; j < 4; j++) {
                sideSpins[j] = FixedMath.spinTable[indices[j] + 0];
                followSpins[j] = FixedMath.spinTable[indices[j] + 1];
                elevations[j] = FixedMath.spinTable[indices[j] + 2];
            }

            // Interpolates along x on row cellY into slot 5 and on row nextCellY into slot 6, then
            // along y between those two. For example, corners 0 and 256 with fracX 128 give 128.
            sideSpins[5] = sideSpins[0] + (((sideSpins[1] - sideSpins[0]) * fracX) >> 8);
            followSpins[5] = followSpins[0] + (((followSpins[1] - followSpins[0]) * fracX) >> 8);
            elevations[5] = elevations[0] + (((elevations[1] - elevations[0]) * fracX) >> 8);
            sideSpins[6] = sideSpins[2] + (((sideSpins[3] - sideSpins[2]) * fracX) >> 8);
            followSpins[6] = followSpins[2] + (((followSpins[3] - followSpins[2]) * fracX) >> 8);
            elevations[6] = elevations[2] + (((elevations[3] - elevations[2]) * fracX) >> 8);

            spinX = sideSpins[5] + (((sideSpins[6] - sideSpins[5]) * fracY) >> 8);
            spinY = followSpins[5] + (((followSpins[6] - followSpins[5]) * fracY) >> 8);
            elevation = elevations[5] + (((elevations[6] - elevations[5]) * fracY) >> 8);
        } catch (Throwable t) {
        }
    }

    /**
     * Clears the drag point, side and all three outputs without computeSpin, so the outputs become
     * zero. Key 12 also recentres, but it recomputes them from the centre cell instead.
     */
    public static final void resetColor() {
        dragX = 0;
        dragY = 0;
        sideIndex = 0;
        spinX = 0;
        spinY = 0;
        elevation = 0;
    }

    public boolean isLockedF() {
        return true;
    }

    public int measureSize() {
        return 0;
    }

    public void onDisable() {
        setFrameHigh(9);
    }

    public void onEnable() {
    }

    public void onLayoutPass(int param) {
        setFrameHigh(-1);
    }

    public void onTick() {
        setFrameHigh(-1);
    }

    public boolean isReady() {
        return false;
    }

    public final void onReset() {
    }

    /**
     * Acquires a sprite resource and shows tip 11 for the command buffer head on the battle
     * screen.
     */
    public void onLayoutDone() {
        acquireResource(0x40000605);
        GameScreen2.battleScreen.showTip(11, CommandBuffer.getHead(), 8192, false);
    }

    public void onUpdate(boolean param) {
    }

    /**
     * Returns 16777216, with bit 0x10000000 added for keys 10, 12 and 14. Keys 16 and 18 move x,
     * and keys 17 and 19 move y, each by param * 8 and clamped to ±maxDistance. When the distance
     * check then exceeds maxDistance, the other axis is recomputed from maxDistance and the moved
     * axis, keeping its sign.
     */
    public int hitTestChild(int keyCode, int param, boolean pressed) {
        int result = 16777216;
        boolean handled = false;
        int distance = 768;
        // The radius scales with stat 4 of the focused character as a percentage. For example, a
        // stat of 50 gives 768 * 50 / 100 = 384.
        int maxDistance = 768 * Calc.getStat(FormationLayout.getFocusedSlot().getCharacter(), 4) / 100;

        switch (keyCode) {
        case 16:
            this.dragX -= (param << 3);
            if (this.dragX < -maxDistance) {
                this.dragX = -maxDistance;
            }

            distance = FixedMath.isqrt((this.dragX * this.dragX + this.dragY * this.dragY) >> 8);
            if (distance > maxDistance) {
                int sign = this.dragY < 0 ? -1 : 1;
                this.dragY = sign * FixedMath.isqrt((maxDistance * maxDistance - this.dragX * this.dragX) >> 8);
            }

            handled = true;
            // Each handled move also confirms a pending battle action.
            if (BattleScreen.pendingAction) {
                BattleScreen.confirmed = true;
            }
            break;
        case 18:
            this.dragX += (param << 3);
            if (this.dragX > maxDistance) {
                this.dragX = maxDistance;
            }

            distance = FixedMath.isqrt((this.dragX * this.dragX + this.dragY * this.dragY) >> 8);
            if (distance > maxDistance) {
                int sign = this.dragY < 0 ? -1 : 1;
                this.dragY = sign * FixedMath.isqrt((maxDistance * maxDistance - this.dragX * this.dragX) >> 8);
            }

            handled = true;
            if (BattleScreen.pendingAction) {
                BattleScreen.confirmed = true;
            }
            break;
        case 17:
            this.dragY += (param << 3);
            if (this.dragY > maxDistance) {
                this.dragY = maxDistance;
            }

            distance = FixedMath.isqrt((this.dragX * this.dragX + this.dragY * this.dragY) >> 8);
            if (distance > maxDistance) {
                int sign = this.dragX < 0 ? -1 : 1;
                this.dragX = sign * FixedMath.isqrt((maxDistance * maxDistance - this.dragY * this.dragY) >> 8);
            }

            handled = true;
            if (BattleScreen.pendingAction) {
                BattleScreen.confirmed = true;
            }
            break;
        case 19:
            this.dragY -= (param << 3);
            if (this.dragY < -maxDistance) {
                this.dragY = -maxDistance;
            }

            distance = FixedMath.isqrt((this.dragX * this.dragX + this.dragY * this.dragY) >> 8);
            if (distance > maxDistance) {
                int sign = this.dragX < 0 ? -1 : 1;
                this.dragX = sign * FixedMath.isqrt((maxDistance * maxDistance - this.dragY * this.dragY) >> 8);
            }

            handled = true;
            if (BattleScreen.pendingAction) {
                BattleScreen.confirmed = true;
            }
            break;
        case 0:
            if (!pressed) {
                // The side flips between 0 and 6 only on release. The key still counts as handled
                // on press, so spin is recomputed on both.
                this.sideIndex = this.sideIndex == 0 ? 6 : 0;
            }
            handled = true;
            if (BattleScreen.pendingAction) {
                BattleScreen.confirmed = true;
            }
            break;
        case 14:
        case 10:
            result |= 0x10000000;
            break;
        // Recentres and resets the side, then still goes through computeSpin. The outputs
        // therefore take the centre cell's table values rather than zero.
        case 12:
            dragY = 0;
            dragX = 0;
            sideIndex = 0;
            handled = true;
            result |= 0x10000000;
            break;
        default:
            break;
        }

        if (handled) {
            computeSpin();
            BattleScreen.needsRefresh = true;
            BattleScreen.animationDone = false;
        }

        return result;
    }

    public int applyModifier(int mod) {
        return mod;
    }

    public void onTimeAdvance(int elapsed) {
    }

    /**
     * Draws the base, then one of two side sprites chosen by sideIndex, then the knob offset by
     * scale pixels per 768 units. For example, scale 20 and dragX 384 place it 10 pixels right;
     * dragY is subtracted, so a positive value moves the knob up.
     */
    public void paintSelf(Graphics2 g, int clipX, int clipY, boolean param) {
        Sprite.drawSprite(g, 0x40000000, clipX + 10, this.posY, 6);

        if (this.sideIndex == 0) {
            Sprite.drawSprite(g, 0x40000009, clipX - 10, this.posY + (knobWidth >> 1), 40);
        } else {
            Sprite.drawSprite(g, 0x4000000a, clipX - 10, this.posY + (knobWidth >> 1), 40);
        }

        Sprite.drawSprite(g, 0x40000002, clipX + 10 + (knobHeight >> 1) + this.dragX * scale / 768, this.posY - this.dragY * scale / 768, 3);
    }

    public void onChildAttached(Sprite s) {
    }

    public void onChildAdded(Sprite child) {
    }

    public void paintOverlay(Graphics2 g, int clipX, int clipY, boolean param) {
    }
}
