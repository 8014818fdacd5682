package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.iplay.wcp2010.WCP2010;

/** Exit from the main menu: right soft key, its confirm dialog, Yes; the loop ends and the MIDlet is destroyed. */
@RunWith(InEmulator.class)
public class ExitTest {

    @Test
    public void exitFromTheMainMenuThroughItsConfirmDialogEndsTheMidlet() throws Exception {
        MenuJobsTest.boot();
        Play.press(Play.RIGHT_SOFT);
        Play.frames(20);
        assertEquals("the exit dialog", 20, MenuJobsTest.dialog());
        Play.press(Play.LEFT_SOFT);
        Play.frames(20);
        assertEquals(4, WCP2010.state);

        // hand the frames back to the game's own loop: it sees state 4 and ends the MIDlet
        GameScreen.running = true;
        WCP2010.screen.start();
        for (int i = 0; i < 100 && GameScreen.view != null; i++) {
            Thread.sleep(50);
        }
        assertFalse("the loop ends", GameScreen.running);
        assertNull("the view is disposed", GameScreen.view);
    }
}
