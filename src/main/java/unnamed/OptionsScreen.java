/*
 * Container sprite that builds and drives one set of widgets: two InfoPanel tracks, a JoystickPad,
 * a ZoomSlider, a ScrollMenu and a ScoreDisplay. They are held in static fields, so buildWidgets
 * creates each one only once, and the static helpers act on whichever instance built them. Most
 * helpers dereference these fields and need buildWidgets to have run first. Widget state is
 * switched by pairing layoutNode with rank 1 or layoutChildren with rank 0, while rank 2 alone
 * defers layout to onUpdate. The pendingRefresh and pendingClick flags defer toggleButton changes
 * to onTimeAdvance.
 */
package unnamed;

public class OptionsScreen extends Sprite {
    public static ZoomSlider sliderLevel = null;
    public static JoystickPad spinPad = null;
    private static InfoPanel leftTrack = null;
    private static InfoPanel rightTrack = null;
    private static ScrollMenu toggleButton = null;
    private static ScoreDisplay counterLabel = null;
    private static TextField textBox = null;
    /**
     * Set by updateInput and consumed by onTimeAdvance once toggleButton has JFlag 1. onTick also
     * clears it.
     */
    private static boolean pendingRefresh = false;
    /**
     * Set by updateStatus when toggleButton is neither A- nor B-active. onTimeAdvance consumes it
     * once the button is A-active and ScrollMenu has no active item.
     */
    private static boolean pendingClick = false;

    /**
     * spinPad alone serves as the null test for all widgets, because buildWidgets creates them in
     * one call. Both pending flags are cleared and each widget drops to rank 0.
     */
    public static void resetAll() {
        if (spinPad != null) {
            pendingRefresh = false;
            pendingClick = false;
            spinPad.setRank(0);
            leftTrack.setRank(0);
            rightTrack.setRank(0);
            toggleButton.setRank(0);
            sliderLevel.setRank(0);
            counterLabel.setRank(0);
        }
    }

    /**
     * Uses the same guard. toggleButton goes through updateStatus, which may only set pendingClick
     * instead of acting at once.
     */
    public static void refreshAll() {
        if (spinPad != null) {
            spinPad.layoutChildren(0);
            leftTrack.layoutChildren(0);
            rightTrack.layoutChildren(0);
            updateStatus();
            sliderLevel.layoutChildren(0);
            counterLabel.layoutChildren(0);
        }
    }

    /**
     * Moves the selection to spinPad. If the slider lacks JFlag 1, the slider is reset to rank 0
     * and the pad is raised to rank 2 without layout. Otherwise the pad is laid out at rank 1 and
     * the slider is left as it is.
     */
    public void onConfirm() {
        this.selectedIndex = spinPad.getDepth();
        if (!sliderLevel.hasAllJ(1)) {
            sliderLevel.layoutChildren(0);
            sliderLevel.setRank(0);
            spinPad.setRank(2);
        } else {
            spinPad.layoutNode(0);
            spinPad.setRank(1);
        }
    }

    /**
     * Selects the slider. It is laid out at rank 1 when this screen is A-active; otherwise only
     * rank 2 is set, and onUpdate lays it out later.
     */
    public void onCancel() {
        this.selectedIndex = sliderLevel.getDepth();
        if (isActiveA()) {
            sliderLevel.layoutNode(0);
            sliderLevel.setRank(1);
        } else {
            sliderLevel.setRank(2);
        }
    }

    /**
     * 0 selects leftTrack and any other value selects rightTrack. setPressed, resetTrack and the
     * setTrack helpers below follow the same rule.
     */
    public boolean isPressed(int param) {
        if (param == 0) {
            return leftTrack.isActiveA();
        } else {
            return rightTrack.isActiveA();
        }
    }

    public void setPressed(int param) {
        if (isActiveA()) {
            if (param == 0) {
                leftTrack.layoutNode(0);
                leftTrack.setRank(1);
            } else {
                rightTrack.layoutNode(0);
                rightTrack.setRank(1);
            }
        } else {
            if (param == 0) {
                leftTrack.setRank(2);
            } else {
                rightTrack.setRank(2);
            }
        }
    }

    /**
     * Sets pendingRefresh when the phase bits are 2, or when no head flag is set and either the
     * mode bits are not 1 or 2, or neither the bonus flag nor kind C applies. For example, mode 0
     * with no head flag sets it whatever the bonus flag is.
     */
    public void updateInput() {
        if (!CommandBuffer.hasHeadFlag()
                && (!CommandBuffer.hasBonusFlag() || FormationLayout.getModeBits(-1) != 2 && FormationLayout.getModeBits(-1) != 1)
                && (FormationLayout.getModeBits(-1) != 2 && FormationLayout.getModeBits(-1) != 1 || !FormationLayout.isKindC(-1))
                || FormationLayout.getPhaseBits(-1) == 2) {
            pendingRefresh = true;
        }
    }

    public static void initScene() {
    }

    public static void disposeScene() {
    }

    public static void updateStatus() {
        if (toggleButton.isActiveA()) {
            toggleButton.layoutChildren(0);
            toggleButton.setRank(0);
        } else if (!toggleButton.isActiveB()) {
            pendingClick = true;
        }
    }

    public static void resetSlider() {
        sliderLevel.layoutChildren(0);
        sliderLevel.setRank(0);
    }

    public static void resetSliderTrack() {
        spinPad.layoutChildren(0);
        spinPad.setRank(0);
    }

    public static void resetTrack(int index) {
        if (index == 0) {
            leftTrack.layoutChildren(0);
            leftTrack.setRank(0);
        } else {
            rightTrack.layoutChildren(0);
            rightTrack.setRank(0);
        }
    }

    /**
     * Unless toggleButton has JFlag 1, the counter is first moved to the button's y plus its
     * height. It is then laid out at rank 1.
     */
    public static void updateCounter() {
        if (!toggleButton.hasAllJ(1)) {
            counterLabel.setPosY(toggleButton.getPosY() + toggleButton.getHeightValue());
        }
        counterLabel.layoutNode(0);
        counterLabel.setRank(1);
    }

    public static void hideCounter() {
        counterLabel.setJFlag(16384, false);
    }

    public static void showCounter() {
        counterLabel.setJFlag(16384, true);
    }

    /**
     * Each widget is created only while its static field is null. A later instance therefore
     * reuses the existing widgets and never adds them as its own children.
     */
    public void buildWidgets() {
        if (leftTrack == null) {
            leftTrack = new InfoPanel(14, 0, 0, this.width >> 1, 0, 20, false, false);
            leftTrack.setDrawFlags(0x22100000, this.width >> 1);
            leftTrack.setAFlag(512, true);
            leftTrack.ensureBuilt();
            addChild(leftTrack, false, false);
        }
        if (rightTrack == null) {
            rightTrack = new InfoPanel(15, 0, 0, this.width >> 1, 0, 20, false, false);
            rightTrack.setDrawFlags(0x22100000, this.width >> 1);
            rightTrack.setAFlag(512, true);
            rightTrack.ensureBuilt();
            addChild(rightTrack, false, false);
        }
        if (spinPad == null) {
            spinPad = new JoystickPad(this.width >> 1, this.height >> 1);
            spinPad.setAFlag(512, true);
            addChild(spinPad, false, false);
        }
        if (sliderLevel == null) {
            sliderLevel = new ZoomSlider(this.width, this.height >> 1);
            sliderLevel.setAFlag(512, true);
            addChild(sliderLevel, false, false);
        }
        if (toggleButton == null) {
            // Works out to smallFaceSize + 10.
            int computedY = Sprite.smallFaceSize + 5 * 2 - 0;
            toggleButton = new ScrollMenu(0, computedY, Sprite.widthOf(0x40000006), Sprite.heightOf(0x40000006), 20);
            toggleButton.setAFlag(512, true);
            addChild(toggleButton, false, false);
        }
        if (counterLabel == null) {
            counterLabel = new ScoreDisplay(1, this.width >> 1, 0, 17, 3, true);
            counterLabel.setAFlag(512, true);
            counterLabel.setTimer(2, 10);
            counterLabel.start(true);
            addChild(counterLabel, false, false);
        }
    }

    /**
     * Needs buildWidgets first. Each track's kind-7 node 3 gets the face for its formation slot,
     * node 11 gets (bestOf / 2 + 1) units of one sprite's height, and node 12 is emptied. For
     * example, bestOf 5 gives node 11 three units.
     */
    public static void layoutWidgets() {
        leftTrack.findNode(7, 3).setAction(0x20000000 | (Sprite.encodeFace(FormationLayout.getSlotValue(0), true)), 0, 0);
        rightTrack.findNode(7, 3).setAction(0x20000000 | (Sprite.encodeFace(FormationLayout.getSlotValue(1), true)), 0, 0);
        leftTrack.findNode(7, 11).setWidth(((FormationLayout.bestOf >> 1) + 1) * Sprite.heightOf(0x40000017));
        rightTrack.findNode(7, 11).setWidth(((FormationLayout.bestOf >> 1) + 1) * Sprite.heightOf(0x40000017));
        leftTrack.findNode(7, 12).setWidth(0);
        rightTrack.findNode(7, 12).setWidth(0);
    }

    /**
     * Unlike layoutWidgets, this sets only the left track's face and empties node 11 on both
     * tracks. The left track then gets text x1, offset 0 and marker 0.
     */
    public static final void resetLayout() {
        leftTrack.findNode(7, 3).setAction(0x20000000 | (Sprite.encodeFace(FormationLayout.getSlotValue(0), true)), 0, 0);
        leftTrack.findNode(7, 11).setWidth(0);
        rightTrack.findNode(7, 11).setWidth(0);
        leftTrack.findNode(7, 12).setWidth(0);
        rightTrack.findNode(7, 12).setWidth(0);
        setTrackText(0, 1);
        setTrackOffset(0, 0);
        setTrackMarker(0, 0);
    }

    /**
     * Passes value to the track's kind-12 ScoreDisplay. The only difference from
     * setTrackMarkerVisible is the false given to addScore.
     */
    public static void setTrackMarker(int index, int value) {
        if (index == 0) {
            ((ScoreDisplay)leftTrack.findNode(12, -1)).addScore(value, false);
        } else {
            ((ScoreDisplay)rightTrack.findNode(12, -1)).addScore(value, false);
        }
    }

    public static void setTrackMarkerVisible(int index, int value) {
        if (index == 0) {
            ((ScoreDisplay)leftTrack.findNode(12, -1)).addScore(value, true);
        } else {
            ((ScoreDisplay)rightTrack.findNode(12, -1)).addScore(value, true);
        }
    }

    /**
     * Width is value units of a sprite height. For example, value 2 with a height of 12 gives 24.
     */
    public static void setTrackOffset(int index, int value) {
        if (index == 0) {
            leftTrack.findNode(7, 12).setWidth(value * Sprite.heightOf(0x40000017));
        } else {
            rightTrack.findNode(7, 12).setWidth(value * Sprite.heightOf(0x40000017));
        }
    }

    /**
     * Shows value prefixed by x; for example, 3 becomes x3.
     */
    public static void setTrackText(int index, int value) {
        if (index == 0) {
            ((TextField)leftTrack.findNode(7, 13)).setText(new String("x" + Integer.toString(value)).toCharArray(), true);
        } else {
            ((TextField)rightTrack.findNode(7, 13)).setText(new String("x" + Integer.toString(value)).toCharArray(), true);
        }
    }

    public static void setCounterFlag(int value) {
        counterLabel.addScore(value, true);
    }

    public static void setCounterLevel(int value) {
        counterLabel.setValue(value);
    }

    public OptionsScreen(int slot, int virtualHeight, int rows, int rank, int flags) {
        super(-1, 8, slot, virtualHeight, rows, rank, flags);
        setAFlag(4, true);
    }

    public int measureSize() {
        return 0;
    }

    /**
     * Lays out only the first child matched by flag -1.
     */
    public void onDisable() {
        Sprite child = firstChildWithFlag(-1);
        if (child != null) {
            child.layoutNode(0);
        }
    }

    public void onEnable() {
    }

    /**
     * Children with slot 0 are ignored. Slot 2 lays out only the slider, and any other slot lays
     * out every child currently at rank 2.
     */
    public void onChildAdded(Sprite child) {
        if (child.getSlot() != 0) {
            if (child.getSlot() == 2) {
                sliderLevel.layoutNode(0);
            } else {
                Sprite current = this.firstChild;
                while (current != null) {
                    if (current.rank == 2) {
                        current.layoutNode(0);
                    }
                    current = current.getNextSibling();
                }
            }
        }
    }

    public void onChildAttached(Sprite s) {
    }

    public void onLayoutPass(int param) {
    }

    /**
     * Ranks 0 and 1 fall to 0, while rank 2 survives until onUpdate. pendingRefresh is dropped on
     * every tick, so a request from updateInput lasts only until the next onTick.
     */
    public void onTick() {
        if (this.rank <= 1) {
            this.rank = 0;
        }
        pendingRefresh = false;
    }

    public int hitTestChild(int keyCode, int param, boolean pressed) {
        return 0;
    }

    /**
     * Consumes bit 0x10000000. If the slider has JFlag 2 it is reset. Otherwise, if the pad has
     * JFlag 2, the slider is raised to rank 2 and selected, and the pad is reset. The bit is
     * cleared from the returned value either way.
     */
    public int applyModifier(int mod) {
        if ((mod & 0x10000000) != 0) {
            if (sliderLevel.hasAllJ(2)) {
                resetSlider();
            } else if (spinPad.hasAllJ(2)) {
                sliderLevel.setRank(2);
                this.selectedIndex = sliderLevel.getDepth();
                resetSliderTrack();
            }
            mod &= ~0x10000000;
        }
        return mod;
    }

    public boolean isReady() {
        return true;
    }

    public void onLayoutDone() {
        setRank(1);
    }

    /**
     * Lays out every child ranked above 0 and settles it at rank 1. This completes the rank-2
     * requests left by onCancel, onConfirm and setPressed.
     */
    public void onUpdate(boolean param) {
        Sprite child = this.firstChild;
        while (child != null) {
            if (child.rank > 0) {
                child.layoutNode(0);
                child.setRank(1);
            }
            child = child.getNextSibling();
        }
    }

    public void paintSelf(Graphics2 g, int clipX, int clipY, boolean param) {
    }

    public void onReset() {
    }

    /**
     * At most one deferred action runs per call, and pendingRefresh takes priority. Each flag is
     * cleared here only when its own action runs.
     */
    public void onTimeAdvance(int elapsed) {
        if (pendingRefresh && toggleButton.hasAllJ(1)) {
            ScrollMenu.setLevel(FormationLayout.getStateBits());
            pendingRefresh = false;
            toggleButton.layoutNode(0);
            toggleButton.setRank(1);
        } else if (pendingClick && toggleButton.isActiveA() && !ScrollMenu.hasActiveItem) {
            pendingClick = false;
            toggleButton.layoutChildren(0);
            toggleButton.setRank(0);
        }
    }

    public void paintOverlay(Graphics2 g, int clipX, int clipY, boolean param) {
    }
}
