package unnamed;

import com.iplay.wcp2010.WCP2010;

/**
 * Drives the running game from a test: takes over the frame loop, steps frames of 40 ms and presses the phone's keys
 * through GameScreen's key handlers, as MicroEmulator does.
 */
public final class Play {

    /**
     * Negative codes stand for the navigation and soft keys; digits, '*' and '#' are passed as
     * their char codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Play() {
    }

    /** Waits for the start to finish loading, then stops the loop so that the test steps the frames itself. */
    public static void takeOver() throws InterruptedException {
        // Polls at most 200 times every 50 ms, so after 10 s it goes on even if the flag never
        // came.
        for (int i = 0; i < 200 && (GameScreen.view == null || !GameScreen.view.hasAllJ(0x800000)); i++) {
            Thread.sleep(50);
        }
        // Clearing the flag only asks the loop to end; the wait below makes sure no thread is
        // still in BaseCanvas.run stepping frames beside the test.
        GameScreen.running = false;
        for (int i = 0; i < 200 && loopRuns(); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean loopRuns() {
        java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
        while (it.hasNext()) {
            StackTraceElement[] trace = (StackTraceElement[]) it.next();
            for (int i = 0; i < trace.length; i++) {
                if (trace[i].getClassName().equals(BaseCanvas.class.getName()) && trace[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            WCP2010.screen.update(40);
            WCP2010.screen.refresh();
        }
    }

    /** Presses and releases a key (a key code: '0'..'9', '*', '#' or one of the constants), then lets 10 frames run. */
    public static void press(int key) {
        WCP2010.screen.keyPressed(key);
        // The key stays down for 2 frames so that handlers acting on a held key see it before the
        // release.
        frames(2);
        WCP2010.screen.keyReleased(key);
        frames(8);
    }

    /** The page on show: the slot of the focused page (kind 5) on the layer on show, or -1. */
    public static int page() {
        // Returns -1 when the layer is missing or has no active kind-5 child.
        Sprite layer = GameScreen.view.findNode(10, GameScreen2.currentIndex);
        for (Sprite s = layer == null ? null : layer.firstChild; s != null; s = s.getNextSibling()) {
            if (s.getKind() == 5 && s.isActiveA()) {
                return s.getSlot();
            }
        }
        return -1;
    }
}
