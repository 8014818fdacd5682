package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.iplay.wcp2010.WCP2010;

@RunWith(InEmulator.class)
public class SaveAndResourcesTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once for the class; every test after it steps frames itself.
        Play.takeOver();
    }

    @Test
    public void aSettingAnAwardAndAChallengeBestSurviveASaveAndAFreshLoad() {
        GameSettings.soundOn = true;
        GameSettings.hintsOn = false;
        Progress.unlock(7);
        GameData.recordStage(3, 180);
        // A name beyond ASCII checks that the save keeps such characters.
        GameData.profiles[4].names[0] = "Andr\u00e9s";
        assertTrue(SaveStore.save());

        // Both settings are flipped after the save, so only a working load brings them back.
        GameSettings.soundOn = false;
        GameSettings.hintsOn = true;
        SaveStore.load();

        assertTrue(GameSettings.soundOn);
        assertFalse(GameSettings.hintsOn);
        assertTrue(Progress.isUnlocked(7));
        assertFalse(Progress.isUnlocked(8));
        assertEquals(180, GameData.getBest(3));
        // The best of stage 3 is expected in profiles[4].values[2].
        assertEquals("in the challenge's table", 180, GameData.profiles[4].values[2]);
        assertEquals("a name with an accent", "Andr\u00e9s", GameData.profiles[4].names[0]);
    }

    @Test
    public void aChallengeKeepsItsBestAndTheTrialTableRefusesALowScore() {
        // The refused score below holds only for the trial table.
        assertFalse("the trial stays a trial", WCP2010.fullVersion || WCP2010.checkLicense(WCP2010.instance));
        GameData.recordStage(14, 90);
        GameData.recordStage(14, 60);
        assertEquals("a worse result keeps the best", 90, GameData.getBest(14));

        // Cloned before the submit, so the check compares against the table as it was.
        int[] table = (int[]) GameData.profiles[15].values.clone();
        // A score of 1 must not enter the table and must set no pending flag.
        GameData.submitScore(15, 1);
        assertEquals(table[4], GameData.profiles[15].values[4]);
        assertFalse(GameData.hasPendingFlag());
    }

    @Test
    public void aTemplateWithStringAndNumberFormatsFromTheEnglishFile() {
        // Template 103 with 275, taken as a text, and 500, taken as a number, is expected to read
        // "Silver: 500 points".
        assertEquals("Silver: 500 points", new String(BitmapFont.formatWithInts(103, new int[] {275, 500})));
        assertEquals("Sound: Off", new String(BitmapFont.formatWithInts(17, new int[] {16})));
        assertEquals("the message after a cup won names that cup", "Winning the Rookie Cup has opened the next tournament!",
                new String(BitmapFont.formatWithInts(180, new int[] {90})));
    }

    @Test
    public void aCharacterWithNoGlyphTakesNoRoomAndDrawsNothing() {
        char[] text = "A\u4e00B".toCharArray();
        // The CJK character has no glyph, so the width is just that of 'A' plus 'B'.
        assertEquals(BitmapFont.charWidth('A') + BitmapFont.charWidth('B'), BitmapFont.measureWidth(text));
        Image image = Image.createImage(352, 416);
        assertEquals(1, BitmapFont.drawString(new Graphics2(image.getGraphics()), text, -1, 10, 10, 20, 0));
    }

    @Test
    public void sineAndAngleAgreeOnTheShippedTables() {
        // A full turn is 4096 and 256 stands for 1.0: a quarter turn has sine 256, a half turn
        // cosine -256.
        assertEquals(256, FixedMath.sin(1024));
        assertEquals(-256, FixedMath.cos(2048));
        for (int a = 0; a < 4096; a += 160) {
            int back = FixedMath.angle(FixedMath.sin(a), FixedMath.cos(a));
            // Wraps the difference into -2048..2047, so back 4090 for a = 5 counts as -11, not
            // 4085; 50 is about 4.4 degrees.
            int diff = ((back - a) % 4096 + 4096 + 2048) % 4096 - 2048;
            assertTrue("angle " + a + " came back as " + back, Math.abs(diff) <= 50);
        }
    }

    @Test
    public void anIndexedPngWithTransparencyDecodes() throws Exception {
        Image image = CachedImage.load("/balls.png").image;
        assertEquals(224, image.getWidth());
        assertEquals(14, image.getHeight());
        int[] px = new int[2];
        image.getRGB(px, 0, 1, 0, 0, 1, 1);
        // Row 6 of the 14-pixel-high strip is in the ball's body; (0,0) is the corner.
        image.getRGB(px, 1, 1, 0, 6, 1, 1);
        assertEquals("corner is transparent", 0, px[0] >>> 24);
        assertEquals("ball body is opaque", 255, px[1] >>> 24);
    }
}
