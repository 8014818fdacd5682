package unnamed;

public class ZoomSlider extends Sprite {
    public static int defaultLives = 30;
    public static int defaultSpeed = 16;
    public static int startValue;
    private static int lastTick = 0;
    private boolean paused = false;
    private static int frameCounter = 0;
    private static int mode = 1;

    public ZoomSlider(int virtualHeight, int rows) {
        super(1, 8, virtualHeight, rows, 0, 0, 10);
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
        if (FormationLayout.getFocusedValue() == 0 && Settings.turnOwner != 2) {
            setFrameHigh(4);
        }
    }

    public int hitTestChild(int keyCode, int param, boolean pressed) {
        switch (Settings.gameState) {
        case 1:
            switch (keyCode) {
            case 10:
                Settings.hudPanel.refresh();
            default:
                break;
            }
        default:
            break;
        }
        int result = 16777216;

        if (keyCode == 15) {
            keyCode = 14;
        }

        if (keyCode == 17) {
            Settings.timeLimit += param;
            if (Settings.timeLimit > 1500) {
                Settings.timeLimit = 1500;
            }
            if (Settings.pendingAction) {
                Settings.confirmed = true;
            }
        } else if (keyCode == 19) {
            Settings.timeLimit -= param;
            if (Settings.timeLimit < 16) {
                Settings.timeLimit = 16;
            }
            if (Settings.pendingAction) {
                Settings.confirmed = true;
            }
        } else if (keyCode == 14) {
            if (!pressed) {
                GameScreen2.table.playEffect(11);
                OptionsScreen.resetSlider();
                MenuItem.queueAction(5);
                setJFlag(16, true);
                return 16777216;
            }
        } else if (keyCode == 12) {
            if (Settings.turnOwner != 2) {
                GameScreen2.table.playEffect(6);
                result |= 0x10000000;
            }
        } else if (keyCode == 3) {
            result = 0;
        }

        if (Settings.confirmed) {
            Settings.needsRefresh = true;
            Settings.animationDone = false;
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
        if (FormationLayout.getFocusedValue() == 0 && Settings.turnOwner != 2) {
            setFrameHigh(4);
        }
        acquireResource(0x40000022);
    }

    public void onUpdate(boolean param) {
    }

    public void onTimeAdvance(int elapsed) {
    }

    public void paintSelf(Graphics2 g, int clipX, int clipY, boolean param) {
        int scaled = Settings.timeLimit * Sprite.heightOf(0x40000005) / 1500;
        g.fillArea(this.drawX, this.drawY + (this.height >> 1) + (Sprite.heightOf(0x40000005) >> 1) - scaled, this.width, scaled);
        Sprite.drawSprite(g, 0x40000005, clipX, clipY, this.anchor);
        Draw.flush(g);
        Sprite.drawSprite(g, 0x40000001, clipX, clipY, this.anchor);
    }

    public void onChildAttached(Sprite s) {
    }

    public void onChildAdded(Sprite child) {
    }

    public void paintOverlay(Graphics2 g, int clipX, int clipY, boolean param) {
    }
}
