/*
 * Tests the billiards physics, the event log and two drawn controls inside the emulator. The first
 * call to table() walks the menus once to the aim; every test then calls table() to park all
 * balls, puts back the ones it needs with put(), launches the cue ball with strike(), and steps
 * the simulation with simulateUntil() or shootOn(). Results are read from
 * BilliardsControl.simBalls and from the entries in CommandBuffer. Every test shares the one
 * running game and its static state, so each relies on table() to re-lay the balls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class TablePhysicsTest {

    /**
     * Static, so the menu walk runs once per class load; later calls only re-lay and park the
     * balls.
     */
    static boolean booted;

    /** Starts a 2-player 9-ball quick match up to the aim (the table, the balls and the shot record built); parks every ball. */
    static Ball[] table() throws Exception {
        if (!booted) {
            booted = true;
            Play.takeOver();
            // Slots of the pages to reach in turn: for each, up to 200 frames are stepped until it
            // is focused, 10 more let it settle, hints are turned off, then FIRE confirms.
            int[] pages = {11, 4, 3, 0};
            for (int p = 0; p < pages.length; p++) {
                for (int i = 0; i < 200 && Play.page() != pages[p]; i++) Play.frames(1);
                Play.frames(10);
                GameSettings.hintsOn = false;
                Play.press(Play.FIRE);
            }
            // These six presses depend on the order of the menu items; each one also runs 10
            // frames.
            Play.press(Play.FIRE);
            Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            Play.press(Play.RIGHT);
            Play.press(Play.FIRE);
            // Waits up to 300 frames for gameState 1, pressing FIRE on every 20th frame (i = 19,
            // 39, …); the assert stops the boot if aiming is never reached.
            for (int i = 0; i < 300 && BattleScreen.gameState != 1; i++) {
                Play.frames(1);
                if (i % 20 == 19) Play.press(Play.FIRE);
            }
            assertEquals("aiming", 1, BattleScreen.gameState);
        }
        Ball[] b = BilliardsControl.balls;
        // Layout 4 is applied again before every test, then each active slot gets flags 0xe, z
        // 5000 and no speed, so a test sees only the balls it puts back.
        FormationLayout.applyLayout(b, 4, true);
        for (int i = 0; i < FormationLayout.activeSlots; i++) {
            b[i].flags = 0xe;
            b[i].setCoords(0, 0, 5000);
            b[i].setVelocity(0, 0, 0);
        }
        return b;
    }

    static void put(Ball[] b, int i, int x, int y) {
        // Clearing the flags and setting z to -1000 puts the ball back in play at (x, y), in the
        // units of pocketCenters.
        b[i].flags = 0;
        b[i].setCoords(x, y, -1000);
    }

    static int logCount() throws Exception {
        // count is private, so it is read by reflection; it bounds the scans in logged() and the
        // full-log check.
        java.lang.reflect.Field f = CommandBuffer.class.getDeclaredField("count");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** The first log entry with all these flag bits (0x3000 ball-ball, 0x5000 cushion, 0x8000 pot), or null. */
    static GameEvent logged(int flags) throws Exception {
        // Scans from entry 0, so the earliest matching entry wins.
        for (int i = 0; i < logCount(); i++) {
            if ((CommandBuffer.get(i).getFlags() & flags) == flags) return CommandBuffer.get(i);
        }
        return null;
    }

    /** Simulates frame by frame until the log holds an entry with these flags; false if the balls stop first. */
    static boolean simulateUntil(int flags) throws Exception {
        while (logged(flags) == null) {
            // A step result of 0 means the balls have stopped.
            if (BattleScreen.simulateStep(BilliardsControl.simBalls, FormationLayout.activeSlots, false) == 0) return false;
        }
        return true;
    }

    static void strike(int power, int angle) {
        // The shot is given to simBalls[0] only after copyToSim, so every check reads the
        // simulation copy.
        BattleScreen.prepareSimulation();
        BattleScreen.copyToSim();
        BilliardsControl.simBalls[0].shoot(power, angle, 0, 0, 0);
    }

    @Test
    public void aStraightShotPotsTheBallInTheCornerItIsAimedAt() throws Exception {
        Ball[] b = table();
        Vector2 pocket = BilliardsControl.pocketCenters[5];
        // Ball 1 sits at (7000, 11000) and the cue ball 6000 units behind it on the line to pocket
        // 5: the unit direction (dx/len, dy/len) times 6000 is taken off the object ball's
        // position.
        int dx = pocket.x - 7000, dy = pocket.y - 11000;
        int len = Vector2.length(dx, dy);
        put(b, 1, 7000, 11000);
        put(b, 0, 7000 - dx * 6000 / len, 11000 - dy * 6000 / len);
        // The same dx, dy give the shot angle, so the cue ball runs through ball 1 toward the
        // pocket.
        strike(700, FixedMath.angle(dx, dy));
        assertTrue("the object ball drops", simulateUntil(0x8000));
        GameEvent pot = logged(0x8000);
        assertEquals("ball", 1, pot.getValue(0));
        assertEquals("pocket", 5, pot.getValue(1));
        // Value 1 of the first ball-ball entry is the ball struck.
        assertEquals("the cue ball hit it first", 1, logged(0x3000).getValue(1));
        // shootOn() runs the rest of the shot; its count is never negative, so that half only
        // makes the balls settle first.
        assertTrue("the cue ball stays on the table", shootOn() >= 0 && !BilliardsControl.simBalls[0].isOffTable());
        assertTrue("ball 1 is off the table", BilliardsControl.simBalls[1].isOffTable());
    }

    /** Simulates until every ball stops; the frames taken. */
    static int shootOn() {
        // Counts only steps that return nonzero, so a board already at rest gives 0.
        int frames = 0;
        while (BattleScreen.simulateStep(BilliardsControl.simBalls, FormationLayout.activeSlots, false) != 0) frames++;
        return frames;
    }

    @Test
    public void twoBallsExchangeSpeedHeadOn() throws Exception {
        Ball[] b = table();
        // The cue ball sits 5000 behind ball 1 on the y axis; angle 0 shoots along +y, as the
        // checks on velocity.y show.
        put(b, 0, 0, -5000);
        put(b, 1, 0, 0);
        strike(800, 0);
        assertTrue(simulateUntil(0x3000));
        // Value 3 of the ball-ball entry is the speed at impact; head on, the cue ball keeps at
        // most 2 of it and the object ball takes it within 2.
        int speed = logged(0x3000).getValue(3);
        Ball[] s = BilliardsControl.simBalls;
        assertTrue("the cue ball stops dead: " + s[0].velocity.y, Math.abs(s[0].velocity.y) <= 2 && s[0].velocity.x == 0);
        assertTrue("the object ball takes its speed: " + s[1].velocity.y + " of " + speed,
                Math.abs(s[1].velocity.y - speed) <= 2 && s[1].velocity.x == 0);
    }

    @Test
    public void aBallBouncesOffACushionAtTheMirroredAngle() throws Exception {
        Ball[] b = table();
        put(b, 0, 0, -6000);
        // Angle 512 gives equal positive x and y speed, which the mirrored-angle check needs after
        // the bounce.
        strike(600, 512);
        Ball c = BilliardsControl.simBalls[0];
        assertTrue(simulateUntil(0x5000));
        GameEvent hit = logged(0x5000);
        assertEquals("ball", 0, hit.getValue(0));
        assertEquals("the long rail at +x, y>0", 2, hit.getValue(1));
        assertTrue("x reversed, y kept: " + c.velocity.x + "," + c.velocity.y, c.velocity.x < 0 && c.velocity.y > 0);
        // After the bounce x should equal minus y, so their sum must stay within vy/50, about 2%
        // of it.
        assertTrue("mirrored angle", Math.abs(c.velocity.y + c.velocity.x) <= c.velocity.y / 50);
        // 600 * 181 / 256 is 424, the y share of power 600 at 45 degrees (181/256 ≈ 0.707).
        assertTrue("slower", c.velocity.y < 600 * 181 / 256);
    }

    @Test
    public void aFullLogAndAFullCollisionQueueTakeNoMoreAndKeepTheEarliest() throws Exception {
        Ball[] b = table();
        CommandBuffer.reset();
        // Fills the log with 80 entries, which the test takes as full; the ball hit and rail hit
        // after them must be dropped, leaving the count at 80.
        for (int i = 0; i < 80; i++) CommandBuffer.addCommand(0, 0, 0, 0, 0, 0, 0, 0, 3, null);
        CommandBuffer.addBallHit(0, 1, 0, b[0].position, 0, 0);
        CommandBuffer.addRailHit(2, 1, 0, b[1].position, 0);
        assertEquals("no entry could make room", 80, logCount());
        CommandBuffer.reset();

        // Each add returns the earliest contact time held afterwards.
        Solver.init(256, 5);
        for (int i = 0; i < 15; i++) Solver.addBallContact(i + 1, 0, 100);
        // After 15 contacts at 100 the queue is full, and one more at 100 still reports 100.
        assertEquals(100, Solver.addBallContact(1, 2, 100));
        assertEquals(100, Solver.addTableContact(1, 3, 103));
        // Full as it is, an add at 98, earlier than all held, makes the add report 98.
        assertEquals("an earlier hit still comes first", 98, Solver.addTableContact(1, 4, 98));
        // 14 more at 98, then one at 96 reports 96.
        for (int i = 0; i < 14; i++) Solver.addBallContact(i + 1, 0, 98);
        assertEquals(96, Solver.addBallContact(2, 3, 96));
    }

    @Test
    public void theSpinPadGivesTheSpinOfWhereTheTipStands() throws Exception {
        table();
        JoystickPad pad = OptionsScreen.spinPad;
        pad.hitTestChild(12, 0, false);
        pad.hitTestChild(16, 32, false);
        pad.hitTestChild(19, 32, false);
        assertEquals("side spin", -256, JoystickPad.spinX);
        assertEquals("screw", -256, JoystickPad.spinY);
        // The first call is repeated, since spinPad and spinX/spinY are static and shared with
        // later tests.
        pad.hitTestChild(12, 0, false);
    }

    @Test
    public void theTrayDrawsABallOnTheTableAndItsMarkerInTheBallsCell() throws Exception {
        Ball[] b = table();
        put(b, 1, 0, 0);
        ScrollMenu.initItems();
        BattleScreen.focusBall = -1;
        // Layout, the cache update and layout again run in this order before drawY and
        // drawHeightSnap are set by hand.
        ScrollMenu tray = new ScrollMenu(0, 0, 0, 0, 20);
        tray.onLayoutDone();
        Sprite.updateCache(true);
        tray.onLayoutDone();
        tray.drawY = 40;
        tray.drawHeightSnap = tray.height;
        final Vector xs = new Vector();
        // Records the x of each image drawn with anchor 33, which in MIDP is HCENTER | BOTTOM (1 |
        // 32).
        Graphics2 g = new Graphics2(Image.createImage(352, 416).getGraphics()) {
            public void drawImage(CachedImage image, int x, int y, int anchor) {
                if (anchor == 33) xs.addElement(Integer.valueOf(x));
                super.drawImage(image, x, y, anchor);
            }
        };
        tray.paintSelf(g, 10, 0, false);
        assertEquals("the ball and its marker", 2, xs.size());
        // With paintSelf given x 10, the ball and its marker must both be centred at 10 plus half
        // the tray width.
        for (int i = 0; i < xs.size(); i++) assertEquals(Integer.valueOf(10 + (tray.width >> 1)), xs.elementAt(i));
    }

    @Test
    public void aFullPowerBreakSpreadsTheRackToTheCushions() throws Exception {
        Ball[] b = table();
        // The current mode is kept so finally can restore it, since other tests share these static
        // settings.
        int mode = FormationLayout.getModeBits(-1);
        try {
            FormationLayout.setModeBits(1);
            FormationLayout.applyLayout(b, 2, true);
            put(b, 0, 0, -12389);
            strike(1500, 0);
            shootOn();
            int railed = 0, balls = 0;
            // railed holds one bit per ball number (ball 3 sets bit 8), so each ball counts once;
            // ball 0 is marked but not counted.
            for (int i = 0; i < logCount(); i++) {
                GameEvent e = CommandBuffer.get(i);
                if ((e.getFlags() & 0x5000) == 0x5000 && (railed & 1 << e.getValue(0)) == 0) {
                    railed |= 1 << e.getValue(0);
                    if (e.getValue(0) > 0) balls++;
                }
            }
            assertTrue("object balls sent to a cushion: " + balls, balls >= 4);
        } finally {
            FormationLayout.setModeBits(mode);
        }
    }

    @Test
    public void replayingABreakEndsWhereTheSimulationLeftTheBalls() throws Exception {
        Ball[] b = table();
        FormationLayout.applyLayout(b, 4, true);
        put(b, 0, 300, -12000);
        strike(1500, 0);
        // The start state is saved before the shot is simulated, so restoreBoard can put the shown
        // balls back to it for the replay.
        FormationLayout.saveLayout(BilliardsControl.simBalls);
        shootOn();
        BattleScreen.restoreBoard();
        int frames = 0;
        while (!BilliardsControl.advanceTime(100) && frames < 2000) frames++;
        Ball[] s = BilliardsControl.simBalls;
        for (int i = 0; i < FormationLayout.activeSlots; i++) {
            // Slot 9 must show number 1 and every other slot its own index.
            assertEquals("the shown ball keeps its number " + i, i == 9 ? 1 : i, b[i].slotType);
            assertEquals("x of ball " + i, s[i].position.x, b[i].position.x);
            assertEquals("y of ball " + i, s[i].position.y, b[i].position.y);
            assertEquals("on or off the table " + i, s[i].isOffTable(), b[i].isOffTable());
        }
    }
}
