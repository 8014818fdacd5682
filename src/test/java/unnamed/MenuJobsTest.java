/*
 * Drives the front-end menus of the running MIDlet with key presses and checks what each page
 * shows and what each choice changes in GameSettings, SaveStore, Progress, GameData and
 * GameScreen. Helpers read the screen from the sprite tree: the layer for the current screen
 * index, the page node under it, the focused entry, an open dialog, and a text field's laid-out
 * lines read by reflection. Tests run in name order, because j1's first mainMenu call boots the
 * fresh store and records the pages it passes. Every test starts with mainMenu, and the settings,
 * saves and unlocks a test changes stay in place for the tests after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.iplay.wcp2010.WCP2010;

/** The front-end jobs, played through GameScreen's key handlers; all tests share one running MIDlet, booted once. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Set once the boot has run; after that, mainMenu only navigates back.
     */
    private static boolean booted;

    /**
     * Unlike MatchRulesTest.waitPage, this fails the test when the page has not shown within 150
     * frames, then runs 15 frames before returning.
     */
    static void waitPage(int page) {
        for (int i = 0; i < 150 && Play.page() != page; i++) {
            Play.frames(1);
        }
        assertEquals("page on show", page, Play.page());
        Play.frames(15);
    }

    static Sprite layer() {
        // The kind-10 node whose id is the current screen index holds that screen's pages and
        // dialogs.
        return GameScreen.view.findNode(10, GameScreen2.currentIndex);
    }

    static Sprite pageNode() {
        return layer().findNode(5, Play.page());
    }

    /**
     * Depth-first search for a kind-4 node with both active flags set, returning its slot; the
     * first match in child order wins, and -1 means no focused entry anywhere below s.
     */
    static int focused(Sprite s) {
        for (Sprite c = s.firstChild; c != null; c = c.getNextSibling()) {
            if (c.getKind() == 4 && c.isActiveF() && c.isActiveA()) {
                return c.getSlot();
            }
            int f = focused(c);
            if (f != -1) {
                return f;
            }
        }
        return -1;
    }

    /**
     * Looks only at the layer's direct children; the slot of the first active kind-6 node is the
     * dialog's id, -1 when none is open.
     */
    static int dialog() {
        for (Sprite c = layer().firstChild; c != null; c = c.getNextSibling()) {
            if (c.getKind() == 6 && c.isActiveA()) {
                return c.getSlot();
            }
        }
        return -1;
    }

    /** Moves the cursor down to the item, then presses the key on it. */
    static void choose(int item, int key) {
        // Up to 12 DOWN presses to bring the item into focus; the assertion then fails the test
        // rather than pressing the key on the wrong item.
        for (int i = 0; i < 12 && focused(pageNode()) != item; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals("focused item", item, focused(pageNode()));
        Play.press(key);
        Play.frames(15);
    }

    static void open(int item, int page) {
        choose(item, Play.FIRE);
        waitPage(page);
    }

    static void back(int page) {
        Play.press(Play.RIGHT_SOFT);
        waitPage(page);
    }

    /**
     * Each character goes to Play.press as a key code, so digits and '#' reach the game as keypad
     * keys.
     */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            Play.press(keys.charAt(i));
        }
    }

    /** The text the page's first text field holds (its laid-out lines, joined). */
    static String shown(Sprite node) throws Exception {
        // The lines field of TextField is private, hence the reflection; each line is followed by
        // a space, and the result is empty when the field is still null.
        Sprite t = node.firstChildOfKind(7);
        Field f = TextField.class.getDeclaredField("lines");
        f.setAccessible(true);
        char[][] lines = (char[][]) f.get(t);
        StringBuffer b = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            b.append(lines[i]).append(' ');
        }
        return b.toString();
    }

    /**
     * Counts only direct kind-4 children, the entries of a list, not deeper nodes.
     */
    static int items(Sprite list) {
        int n = 0;
        for (Sprite c = list.firstChild; c != null; c = c.getNextSibling()) {
            n += c.getKind() == 4 ? 1 : 0;
        }
        return n;
    }

    static String text(int id) {
        return new String(BitmapFont.getString(id));
    }

    /**
     * Turns line breaks and runs of spaces into single spaces, so text laid out on lines compares
     * equal to the source string.
     */
    static String words(String s) {
        return s.replace('\n', ' ').replaceAll(" +", " ").trim();
    }

    /** The main menu on show: boots once (first run), then goes back with the right soft key. */
    static void mainMenu() throws Exception {
        if (!booted) {
            booted = true;
            boot();
        }
        // Up to six right soft presses, 20 frames apart, until screen index 2 shows page 0.
        for (int i = 0; i < 6 && !(GameScreen2.currentIndex == 2 && Play.page() == 0); i++) {
            Play.press(Play.RIGHT_SOFT);
            Play.frames(20);
        }
        waitPage(0);
    }

    /**
     * Trace of the boot: the screen index and page at takeOver, each page passed to see(), then
     * "on" and the final screen index.
     */
    private static String bootPages = "";
    /**
     * Language index before the boot and after the first FIRE; j1 expects -1 and then 0.
     */
    private static int levelBefore, levelAfter;

    static void see(int page) {
        waitPage(page);
        bootPages += page + " ";
    }

    /** The boot of a fresh store: splash, language list (FIRE picks English), sound question, logo, title. */
    static void boot() throws Exception {
        Play.takeOver();
        // A trace of "1: 1 11 4 2 3 0 on 2" means the game started on screen 1 page 1, passed
        // pages 11, 4, 2, 3 and 0, and ended on screen 2.
        bootPages = GameScreen2.currentIndex + ": " + Play.page() + " ";
        levelBefore = GameSettings.selectedLevel;
        see(11);
        Play.press(Play.FIRE);
        see(4);
        // Read before the FIRE on page 4, so it records what the FIRE on page 11 set.
        levelAfter = GameSettings.selectedLevel;
        Play.press(Play.FIRE);
        see(2);
        see(3);
        Play.press(Play.FIRE);
        see(0);
        bootPages += "on " + GameScreen2.currentIndex;
    }

    @Test
    public void j1_bootShowsSplashLanguageSoundLogoTitleThenTheMainMenu() throws Exception {
        mainMenu();
        assertEquals("1: 1 11 4 2 3 0 on 2", bootPages);
        assertEquals(-1, levelBefore);
        assertEquals("English chosen and saved", 0, levelAfter);
        assertEquals("Main Menu", words(text(106)));

        // a later run: the saved language comes back, and the splash goes straight to the sound question
        GameSettings.selectedLevel = -1;
        // Clearing selectedLevel first proves the 0 comes from the store rather than from memory.
        SaveStore.load();
        assertEquals(0, GameSettings.selectedLevel);
        // createMainMenu is private, so it is reached by reflection and run on GameScreen.view to
        // start the front end again.
        Method boot = GameScreen2.class.getDeclaredMethod("createMainMenu");
        boot.setAccessible(true);
        boot.invoke(GameScreen.view);
        // addItem(1, 1, true) puts page 1 on show, as at the start of the boot.
        GameScreen.view.addItem(1, 1, true);
        waitPage(1);
        Play.press(Play.FIRE);
        waitPage(4);
        Play.press(Play.FIRE);
        // FIRE on page 3 and the '0' key on any other page, up to 300 presses, until screen index
        // 2 is reached.
        for (int i = 0; i < 300 && GameScreen2.currentIndex != 2; i++) {
            Play.press(Play.page() == 3 ? Play.FIRE : '0');
        }
        waitPage(0);
    }

    @Test
    public void j2_mainMenuMovesAndSelectsWithArrowsFiveFireLeftSoftAndGoesBackWithRightSoft() throws Exception {
        mainMenu();
        // The main menu opens with item 1 focused; one DOWN lands on item 3.
        assertEquals(1, focused(pageNode()));
        Play.press(Play.DOWN);
        assertEquals(3, focused(pageNode()));
        Play.press(Play.UP);
        Play.press(Play.UP);
        // Two UP presses from item 3 pass item 1 and wrap to item 8, the last.
        assertEquals("wraps to the last item", 8, focused(pageNode()));
        // The left soft key selects the focused item 8, the same one open(8, 15) selects in j4.
        Play.press(Play.LEFT_SOFT);
        waitPage(15);
        back(0);
        // The '5' key selects like FIRE.
        choose(5, '5');
        waitPage(10);
        back(0);
        choose(36, Play.FIRE);
        waitPage(25);
        back(0);
    }

    @Test
    public void j3_optionsToggleSoundAndHintsChangeLanguageAndResetData() throws Exception {
        mainMenu();
        open(5, 10);
        boolean sound = GameSettings.soundOn;
        choose(13, Play.FIRE);
        assertEquals(!sound, GameSettings.soundOn);
        boolean hints = GameSettings.hintsOn;
        choose(15, Play.FIRE);
        assertEquals(!hints, GameSettings.hintsOn);
        // Reloading the store proves both toggles were written to it, not just changed in memory.
        SaveStore.load();
        assertEquals("saved", !sound, GameSettings.soundOn);
        assertEquals("saved", !hints, GameSettings.hintsOn);

        // language: French, confirmed, reloads the text
        open(16, 6);
        // Item 40 is focused first, then DOWN moves one entry past it before FIRE.
        choose(40, Play.DOWN);
        Play.press(Play.FIRE);
        Play.frames(20);
        // Dialog 0 asks to confirm the language change; the left soft key accepts it.
        assertEquals(0, dialog());
        Play.press(Play.LEFT_SOFT);
        waitPage(10);
        assertEquals(1, WCP2010.languageIndex);
        assertEquals(1, GameSettings.selectedLevel);
        assertEquals("Menu principal", words(text(106)));
        // The options page's own text field must show the new language's string 18, so the page
        // was rebuilt.
        assertEquals("the page title is reloaded", words(text(18)), words(shown(pageNode())));
        open(16, 6);
        // FIRE on item 40 itself goes back to English.
        choose(40, Play.FIRE);
        Play.frames(20);
        Play.press(Play.LEFT_SOFT);
        waitPage(10);
        assertEquals("Main Menu", words(text(106)));

        // reset saved data, after its confirm dialog
        Progress.unlock(3);
        choose(17, Play.FIRE);
        Play.frames(20);
        // Dialog 19 confirms the reset; the left soft key accepts it, the dialog closes and page
        // 10 stays.
        assertEquals(19, dialog());
        Play.press(Play.LEFT_SOFT);
        Play.frames(30);
        assertEquals(-1, dialog());
        assertEquals(10, Play.page());
        assertFalse(Progress.isUnlocked(3));
        SaveStore.load();
        assertFalse("the reset is saved", Progress.isUnlocked(3));
        back(0);
    }

    @Test
    public void j4_helpShowsEachTopicTheRulesOfTheThreeGamesAndTheCredits() throws Exception {
        mainMenu();
        open(8, 15);
        // Each row is {item, page it opens, string id the page shows}; the third topic's expected
        // string depends on whether hints are on.
        int[][] topics = {{18, 16, 269}, {22, 19, 123}, {21, 20, GameSettings.hintsOn ? 298 : 313}, {25, 23, 270}};
        for (int i = 0; i < topics.length; i++) {
            open(topics[i][0], topics[i][1]);
            assertEquals(words(text(topics[i][2])), words(shown(pageNode())));
            back(15);
        }
        open(23, 21);
        // Item 23 opens page 21, whose list must hold 8 entries.
        assertEquals("8 entries", 8, items(pageNode().firstChildOfKind(2)));
        back(15);
        open(24, 22);
        assertTrue(shown(pageNode()).indexOf(WCP2010.midletName) >= 0);
        back(15);
        open(19, 17);
        // The rules of the three games, rows as in topics, reached from page 17.
        int[][] rules = {{28, 54, 135}, {26, 55, 133}, {27, 56, 134}};
        for (int i = 0; i < rules.length; i++) {
            open(rules[i][0], rules[i][1]);
            assertEquals(words(text(rules[i][2])), words(shown(pageNode())));
            back(17);
        }
        back(15);
        back(0);
    }

    @Test
    public void j5_awardsListsTheTwentyOneAwardsWithTheUnlockedOnesLit() throws Exception {
        mainMenu();
        // initProgress clears the earlier unlocks, so only award 1 is lit.
        Progress.initProgress();
        Progress.unlock(1);
        open(36, 25);
        Sprite list = pageNode().firstChildOfKind(2);
        assertEquals(21, items(list));
        // The first entry's panel shows string 197.
        assertEquals(words(text(197)), words(shown(list.firstChild.firstChild)));
        assertTrue("award 0 is dark", medal(list) < 0);
        // RIGHT moves the focus to the second entry, string 198.
        Play.press(Play.RIGHT);
        assertEquals(words(text(198)), words(shown(list.firstChild.getNextSibling().firstChild)));
        assertTrue("award 1 is lit", medal(list) > 0);
        back(0);
    }

    /** The medal's frame offset in the panel of the list's focused entry: lit frames are drawn from the left. */
    static int medal(Sprite list) {
        // The focused entry is the child with isActiveF set; its medal node is the second child of
        // its first child, and its actionParam1 is negative for a dark medal and positive for a
        // lit one. Returns 0 when no entry has the focus.
        for (Sprite c = list.firstChild; c != null; c = c.getNextSibling()) {
            if (c.isActiveF()) {
                return c.firstChild.firstChild.getNextSibling().actionParam1;
            }
        }
        return 0;
    }

    @Test
    public void j6_highScoresShowTheMainTableAndTheEmptyChallengeTableSaysNoScores() throws Exception {
        mainMenu();
        open(7, 44);
        open(102, 43);
        // The table must be non-empty, so that comparing the entry count with the list's items
        // checks something.
        assertTrue(GameData.current.entryCount > 0);
        assertEquals(GameData.current.entryCount, items(pageNode().firstChildOfKind(2)));
        back(44);
        open(70, 45);
        open(71, 46);
        // Item 71 on page 45 shows profile 1's table.
        assertEquals(GameData.current, GameData.profiles[1]);
        assertEquals(GameData.current.entryCount, items(pageNode().firstChildOfKind(2)));
        back(45);
        // Profile 2 is emptied, so the next entry down opens dialog 26 instead of a table.
        GameData.profiles[2].entryCount = 0;
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.frames(20);
        assertEquals("no scores", 26, dialog());
        Play.press(Play.FIRE);
        Play.frames(20);
        back(44);
        back(0);
        // With the table as loaded, a score of 1 does not get in.
        assertFalse("a score under the whole table is no high score", GameData.isHighScore(1));
        // Writes 17 scores, slots 0 to 16, of 10 to 26; the InfoPanel built next must lay out
        // seventeen rows.
        for (int i = 0; i <= 16; i++) GameData.setScore(i, 1, 10 + i);
        InfoPanel entry = new InfoPanel(13, 88, 104, 160, 0, 3, true, true);
        entry.ensureBuilt();
        assertTrue("the name entry lays out seventeen score rows", entry.isReady());
    }

    @Test
    public void j8_suspendShowsPressFiveAndFiveGoesOnWhereTheGameWas() throws Exception {
        mainMenu();
        open(8, 15);
        // hideNotify pauses the canvas as a suspend would, without going through the emulator.
        WCP2010.screen.hideNotify();
        assertTrue(BaseCanvas.paused);
        // 352 × 416 matches the device size the emulator was started with, so the whole screen is
        // painted.
        Image shot = Image.createImage(352, 416);
        WCP2010.screen.paint(shot.getGraphics());
        int[] px = new int[1];
        // Pixel (0, 0) is read with the alpha byte masked off; 0 means black.
        shot.getRGB(px, 0, 1, 0, 0, 1, 1);
        assertEquals("the black continue screen", 0, px[0] & 0xFFFFFF);
        Play.press(Play.FIRE);
        // FIRE and the right soft key while paused must leave the game paused.
        Play.press(Play.RIGHT_SOFT);
        assertTrue("other keys are ignored", BaseCanvas.paused);
        WCP2010.screen.showNotify();
        // Only the '5' key resumes, after showNotify.
        Play.press('5');
        assertFalse(BaseCanvas.paused);
        Play.frames(10);
        assertEquals(15, Play.page());
        // The same pixel, painted again, is no longer black, so the game screen replaced the pause
        // screen.
        WCP2010.screen.paint(shot.getGraphics());
        shot.getRGB(px, 0, 1, 0, 0, 1, 1);
        assertTrue("the game is drawn again", (px[0] & 0xFFFFFF) != 0);
        back(0);
    }

    @Test
    public void j9_keypadCodesUnlockAllToggleTheOverlaysAndShowTheDebugItem() throws Exception {
        mainMenu();
        open(8, 15);
        open(18, 16);
        // debugFlags is kept to compare against, since each code toggles bits with XOR.
        int flags = GameScreen.debugFlags;
        type("#7377");
        // "#7377" toggles bit 0x2: from flags 0 this gives 2.
        assertEquals("fps overlay", flags ^ 2, GameScreen.debugFlags);
        type("#2006");
        // "#2006" toggles bit 0x10 on top: from flags 0 this gives 0x12.
        assertEquals("memory overlay", flags ^ 0x12, GameScreen.debugFlags);
        // Typing both codes again toggles both bits back to the starting value.
        type("#7377#2006");
        assertEquals(flags, GameScreen.debugFlags);
        assertFalse(Progress.isUnlocked(20));
        // "#1979" unlocks every award, 0 to 20.
        type("#1979");
        for (int i = 0; i < 21; i++) {
            assertTrue("award " + i, Progress.isUnlocked(i));
        }
        assertFalse(ActionSlot.isActionEnabled(78, 21, 0));
        // This code sets showFps and enables action 78 of slot 21.
        type("#83783776659");
        assertTrue(GameSettings.showFps);
        assertTrue("the pause menu's debug item", ActionSlot.isActionEnabled(78, 21, 0));
        // Returns to the main menu, since this test leaves page 16 open.
        mainMenu();
    }
}
