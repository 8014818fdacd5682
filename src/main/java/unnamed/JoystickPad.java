package unnamed;

public class JoystickPad extends Sprite {
    public static boolean hasPendingMove = false;
    private boolean dragging = false;
    private boolean moved = false;
    public static int dragX;
    public static int dragY;
    public static int sideIndex;
    public static int knobWidth = 0;
    public static int baseWidth = 0;
    public static int knobHeight = 0;
    public static int scale = 0;
    public static int angleFrame = 0;
    public static int outRed = 0;
    public static int outGreen = 0;
    public static int outBlue = 0;

    public JoystickPad(int rows, int cols) {
        super(2, 8, rows, cols, 0, 0, 3);
        this.height = (knobWidth > knobHeight ? knobWidth : knobHeight) + 20;
        this.width = baseWidth + knobHeight + 30;
        this.flags = 0x600f5d75;
        setDrawFlags(0x22100000, (GameScreen.screenWidth >> 1) + (this.width >> 1));
        setAFlag(8192, true);
        setAFlag(66183, true);
    }

    // Interpolates the output color from the lookup table for the current drag position.
    private final void computeShade() {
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

        int[] indices = {
            (i + 3 + (cellY + 3) * 7 + sideIndex * 49) * 4,
            (k + 3 + (cellY + 3) * 7 + sideIndex * 49) * 4,
            (i + 3 + (nextCellY + 3) * 7 + sideIndex * 49) * 4,
            (k + 3 + (nextCellY + 3) * 7 + sideIndex * 49) * 4
        };

        try {
            int[] red = new int[8];
            int[] green = new int[8];
            int[] blue = new int[8];

            for (int j = 0; j < 4; j++) {
                red[j] = FixedMath.extraTable[indices[j] + 0];
                green[j] = FixedMath.extraTable[indices[j] + 1];
                blue[j] = FixedMath.extraTable[indices[j] + 2];
            }

            red[5] = red[0] + (((red[1] - red[0]) * fracX) >> 8);
            green[5] = green[0] + (((green[1] - green[0]) * fracX) >> 8);
            blue[5] = blue[0] + (((blue[1] - blue[0]) * fracX) >> 8);
            red[6] = red[2] + (((red[3] - red[2]) * fracX) >> 8);
            green[6] = green[2] + (((green[3] - green[2]) * fracX) >> 8);
            blue[6] = blue[2] + (((blue[3] - blue[2]) * fracX) >> 8);

            outRed = red[5] + (((red[6] - red[5]) * fracY) >> 8);
            outGreen = green[5] + (((green[6] - green[5]) * fracY) >> 8);
            outBlue = blue[5] + (((blue[6] - blue[5]) * fracY) >> 8);
        } catch (Throwable t) {
        }
    }

    public static final void resetColor() {
        dragX = 0;
        dragY = 0;
        sideIndex = 0;
        outRed = 0;
        outGreen = 0;
        outBlue = 0;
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

    public void onLayoutDone() {
        acquireResource(0x40000605);
        GameScreen2.battleScreen.showTip(11, CommandBuffer.getHead(), 8192, false);
    }

    public void onUpdate(boolean param) {
    }

    public int hitTestChild(int keyCode, int param, boolean pressed) {
        int result = 16777216;
        boolean handled = false;
        int distance = 768;
        int maxDistance = 768 * Calc.compute(FormationLayout.getFocusedSlot().getValue(), 4) / 100;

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
            computeShade();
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
