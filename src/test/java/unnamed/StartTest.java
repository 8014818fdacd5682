/*
 * Checks inside the emulator that the MIDlet starts: it waits for the view to hold all bits of
 * 0x800000, then asserts the canvas is on show at 176 by 208, the tick counter advances by at
 * least five, and font, math tables and view have finished loading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.iplay.wcp2010.WCP2010;

@RunWith(InEmulator.class)
public class StartTest {

    @Test
    public void theMidletShowsTheCanvasAndRunsFrames() throws Exception {
        for (int i = 0; i < 100 && !GameScreen.view.hasAllJ(0x800000); i++) {
            Thread.sleep(100);
        }
        assertTrue("the canvas is on show", WCP2010.screen.isShown());
        assertEquals(176, GameScreen.screenWidth);
        assertEquals(208, GameScreen.screenHeight);
        int ticks = GameScreen.ticks;
        // Polls at most 100 times at 100 ms, so five ticks get about ten seconds before the assert
        // fails.
        for (int i = 0; i < 100 && GameScreen.ticks < ticks + 5; i++) {
            Thread.sleep(100);
        }
        assertTrue("frames advance", GameScreen.ticks >= ticks + 5);
        assertTrue("loading finished", BitmapFont.isLoaded() && FixedMath.isLoaded() && !GameScreen.view.isLoading());
    }
}
