/*
 * Runs a game loop on its own thread. Each pass measures the elapsed time, clamps it and passes it
 * to the subclass's update unless paused, then calls refresh and sleeps to fill a 40 ms frame.
 * Subclasses supply update and refresh, and start must be called to create the thread. The loop
 * lasts while GameScreen.running is true, writes a frames-per-second figure into WCP2010.fps and
 * ends the game once WCP2010.state equals 4.
 */
package unnamed;

import com.iplay.wcp2010.WCP2010;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas implements Runnable {

    public static boolean paused = false;

    private static final int FRAME_MILLIS = 40;
    private static final int MAX_DELTA = 250;

    private Thread thread;

    public BaseCanvas(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }

    public abstract int update(int delta);

    public abstract void refresh();

    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        long fpsStart = last;
        int frameCount = 0;
        while (GameScreen.running) {
            long now = System.currentTimeMillis();
            // WCP2010.elapsedMillis is subtracted from the wall-clock gap and then reset to zero,
            // so time recorded there is left out of this step and counted only once.
            int delta = (int) (now - last - WCP2010.elapsedMillis);
            WCP2010.elapsedMillis = 0;
            last = now;
            // Clamped to 0..250 so a clock jump or long stall cannot give a negative or huge step;
            // a 900 ms gap becomes 250.
            if (delta < 0) {
                delta = 0;
            } else if (delta > MAX_DELTA) {
                delta = MAX_DELTA;
            }
            if (!paused) {
                update(delta);
            }
            refresh();
            frameCount++;
            if (now - fpsStart >= 1000) {
                // Averages over the window: 26 frames in 1040 ms gives 26000 / 1040 = 25.
                WCP2010.fps = (int) ((frameCount * 1000L) / (now - fpsStart));
                frameCount = 0;
                fpsStart = now;
            }
            if (WCP2010.state == 4) {
                GameScreen.running = false;
                WCP2010.exitGame();
                break;
            }
            // Sleeps off the rest of the 40 ms budget, so a frame that took 15 ms sleeps 25 ms; a
            // frame over budget only yields.
            long spent = System.currentTimeMillis() - now;
            if (spent < FRAME_MILLIS) {
                try {
                    Thread.sleep(FRAME_MILLIS - spent);
                } catch (InterruptedException e) {
                }
            } else {
                Thread.yield();
            }
        }
        // Clearing the field lets a later start call create a fresh thread.
        thread = null;
    }
}
