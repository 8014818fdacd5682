/*
 * Entry point of the MIDlet, holding the static state the rest of the game reads and writes. The
 * first startApp reads the descriptor properties, loads the save store, and takes
 * GameSettings.selectedLevel as the language index when it is a valid one. It then sets up the
 * command pool and sounds, builds one GameScreen as both screen and input handler, binds the menu,
 * shows the canvas and starts it. Later startApp calls only resume and reshow that canvas.
 * pauseApp stops and saves; exitGame runs destroyApp, which saves, releases sounds and disposes
 * the view, before notifyDestroyed.
 */
package com.iplay.wcp2010;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CommandBuffer;
import unnamed.GameScreen;
import unnamed.GameSettings;
import unnamed.MenuItem;
import unnamed.SaveStore;
import unnamed.SoundBank;

public class WCP2010 extends MIDlet {

    /**
     * Set by the constructor; exitGame and other static callers go through it, so they need the
     * MIDlet to exist first.
     */
    public static WCP2010 instance;

    public static String[] languageFiles = { "en", "fr", "it", "de", "es" };
    /**
     * Index into languageFiles; startApp replaces it only with a level that isLanguageAvailable
     * accepts.
     */
    public static int languageIndex = 0;

    public static boolean chooseLanguage = true;
    public static boolean namesInitialized = false;

    public static String midletName = "WCP2010";
    public static String vendor = "iPlay";
    public static String version = "1.0.0";

    public static GameScreen screen;
    /**
     * Always the same canvas as screen, both assigned in startApp.
     */
    public static GameScreen inputHandler;

    public static int gameState = 0;
    public static boolean suspended = false;
    public static boolean menuOpen = false;
    public static long elapsedMillis = 0;
    public static int fps = 0;
    public static int state = 0;

    public static int menuState = 0;
    public static String pendingUpdate = null;
    public static boolean demoMode = false;
    public static boolean moreGamesEnabled = true;
    public static boolean extrasEnabled = false;
    public static int displayValue = 0;
    public static boolean fullVersion = false;
    public static boolean saveEnabled = true;
    public static boolean saveFailed = false;

    private boolean started = false;

    public WCP2010() {
        instance = this;
    }

    /**
     * Range and null check, e.g. index 5 with five entries gives false.
     */
    public static boolean isLanguageAvailable(int index) {
        return index >= 0 && index < languageFiles.length && languageFiles[index] != null;
    }

    public static boolean checkLicense(WCP2010 midlet) {
        return false;
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * A pending update link is handed to the platform before exiting; any exception it throws is
     * swallowed so the exit still happens.
     */
    public void setState(int menuState) {
        if (pendingUpdate != null) {
            try {
                platformRequest(pendingUpdate);
            } catch (Exception e) {
            }
        }
        exitGame();
    }

    public void showScreen(int key) {
        screen.tapKey(key);
    }

    private String property(String name, String fallback) {
        String value = getAppProperty(name);
        return value != null ? value : fallback;
    }

    protected void startApp() {
        // A second startApp after a pause must not rebuild the canvas or reload saves, so it only
        // resumes and reshows the existing screen.
        if (started) {
            GameScreen.resume();
            suspended = false;
            Display.getDisplay(this).setCurrent(screen);
            return;
        }
        started = true;
        // Descriptor attributes override the built-in defaults, which stay when an attribute is
        // absent.
        midletName = property("MIDlet-Name", midletName);
        vendor = property("MIDlet-Vendor", vendor);
        version = property("MIDlet-Version", version);
        // The load runs before selectedLevel is read on the next line.
        SaveStore.load();
        if (GameSettings.selectedLevel >= 0 && isLanguageAvailable(GameSettings.selectedLevel)) {
            languageIndex = GameSettings.selectedLevel;
        }
        CommandBuffer.initPool();
        SoundBank.initSounds();
        GameScreen canvas = new GameScreen(true, this);
        MenuItem.bind(canvas, this);
        screen = inputHandler = canvas;
        canvas.initGame();
        Display.getDisplay(this).setCurrent(canvas);
        // Guards against a canvas that reports no size yet; resize gets half of each dimension,
        // e.g. 240x320 gives 120x160.
        if (canvas.getWidth() > 0 && canvas.getHeight() > 0) {
            canvas.resize(canvas.getWidth() / 2, canvas.getHeight() / 2);
        }
        canvas.start();
    }

    protected void pauseApp() {
        suspended = true;
        GameScreen.stopGame();
        SaveStore.save();
    }

    protected void destroyApp(boolean unconditional) {
        SaveStore.save();
        SoundBank.releaseAll();
        GameScreen.running = false;
        GameScreen.disposeView();
    }
}
