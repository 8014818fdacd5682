/*
 * Vertical gauge that changes BattleScreen.timeLeft with keys 17 and 19 within 16 to 1500, and
 * draws a fill in proportion to it. Its key handler also moves the battle state: key 14 (or 15),
 * on release, goes to state 11 and resets the slider through OptionsScreen, and key 12 goes to
 * state 6 unless turnMode is 2.
 */
package unnamed;

public class ZoomSlider extends Sprite {
    public static int defaultLives = 30;
    public static int defaultSpeed = 16;
    public static int startValue;
    private static int lastTick = 0;
    private boolean paused = false;
    private static int frameCounter = 0;
    private static int mode = 1;

    /**
     * Height comes from startValue and width from defaultSpeed, so both must be set before
     * construction. Progress starts full at 500.
     */
    public ZoomSlider(int posX, int posY) {
        super(1, 8, posX, posY, 0, 0, 10);
        this.height = startValue;
        this.width = defaultSpeed;
        this.flags = 0x700ad524;
        setDrawFlags(0x2a000000, this.width * 2);
        this.maxProgress = 500;
        this.progress = this.maxProgress;
        setAFlag(66183, true);
    }

    public boolean isLockedF() {
        return true;
    }

    public int measureSize() {
        return 0;
    }

    public void onDisable() {
        if (FormationLayout.getFocusedValue() == 0 && BattleScreen.turnMode != 2) {
            setFrameHigh(4);
        }
    }

    public int hitTestChild(int keyCode, int param, boolean pressed) {
        // In game state 1, key 10 calls hud.onConfirm. Both switches fall through to their
        // defaults, so handling always continues below.
        switch (BattleScreen.gameState) {
        case 1:
            switch (keyCode) {
            case 10:
                BattleScreen.hud.onConfirm();
            default:
                break;
            }
        default:
            break;
        }
        int result = 16777216;

        // Key 15 is treated exactly like key 14.
        if (keyCode == 15) {
            keyCode = 14;
        }

        // Each step moves timeLeft by param, clamped to 16..1500. For example, 1490 plus 20 gives
        // 1500.
        if (keyCode == 17) {
            BattleScreen.timeLeft += param;
            if (BattleScreen.timeLeft > 1500) {
                BattleScreen.timeLeft = 1500;
            }
            if (BattleScreen.pendingAction) {
                BattleScreen.confirmed = true;
            }
        } else if (keyCode == 19) {
            BattleScreen.timeLeft -= param;
            if (BattleScreen.timeLeft < 16) {
                BattleScreen.timeLeft = 16;
            }
            if (BattleScreen.pendingAction) {
                BattleScreen.confirmed = true;
            }
        } else if (keyCode == 14) {
            // Acts only on release and returns at once, which skips the refresh flags below.
            if (!pressed) {
                GameScreen2.battleScreen.setGameState(11);
                OptionsScreen.resetSlider();
                MenuItem.queueAction(5);
                setJFlag(16, true);
                return 16777216;
            }
        } else if (keyCode == 12) {
            if (BattleScreen.turnMode != 2) {
                GameScreen2.battleScreen.setGameState(6);
                result |= 0x10000000;
            }
        } else if (keyCode == 3) {
            result = 0;
        }

        // Raised whenever BattleScreen.confirmed is true, including when it was set before this
        // call.
        if (BattleScreen.confirmed) {
            BattleScreen.needsRefresh = true;
            BattleScreen.animationDone = false;
        }

        return result;
    }

    public int applyModifier(int mod) {
        return mod;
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
        if (FormationLayout.getFocusedValue() == 0 && BattleScreen.turnMode != 2) {
            setFrameHigh(4);
        }
        acquireResource(0x40000022);
    }

    public void onUpdate(boolean param) {
    }

    public void onTimeAdvance(int elapsed) {
    }

    public void paintSelf(Graphics2 g, int clipX, int clipY, boolean param) {
        // The fill is timeLeft's share of the gauge sprite's height, drawn up from the gauge
        // bottom. For example, height 100 with timeLeft 750 fills 50 pixels.
        int scaled = BattleScreen.timeLeft * Sprite.heightOf(0x40000005) / 1500;
        g.fillArea(this.drawX, this.drawY + (this.height >> 1) + (Sprite.heightOf(0x40000005) >> 1) - scaled, this.width, scaled);
        Sprite.drawSprite(g, 0x40000005, clipX, clipY, this.anchor);
        BitmapFont.reapplyClip(g);
        Sprite.drawSprite(g, 0x40000001, clipX, clipY, this.anchor);
    }

    public void onChildAttached(Sprite s) {
    }

    public void onChildAdded(Sprite child) {
    }

    public void paintOverlay(Graphics2 g, int clipX, int clipY, boolean param) {
    }
}
