/*
 * Drives the title screens by key: paging and ranking modes, the options page and its saved
 * record, and how a finished game's score goes into the ranking. It also covers muting the menu
 * music with key 1. Each test starts from GameHost.title, and the options test goes back there
 * itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title pages, the options page, the ranking, and the menu music. */
public class TitleTest {

    @BeforeClass
    public static void startBehindTheCheck() {
        GameHost.start(true);
    }

    private static void flip(int key, int page) {
        GameHost.press(key);
        assertEquals(page, PuyoDXTrial.step);
    }

    @Test
    public void leftAndRightFlipThePagesAndUpAndDownChangeTheRankingsMode() {
        GameHost.title();
        flip(GameHost.RIGHT, 2);
        flip(GameHost.RIGHT, 3);
        // RIGHT wraps from page 3 to page 0, and LEFT walks back down.
        flip(GameHost.RIGHT, 0);
        flip(GameHost.LEFT, 3);
        flip(GameHost.LEFT, 2);
        flip(GameHost.LEFT, 1);
        GameHost.press(GameHost.DOWN);
        assertEquals(1, PuyoDXTrial.rankingMode);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        assertEquals(2, PuyoDXTrial.rankingMode);
        flip(GameHost.RIGHT, 2);
        flip(GameHost.LEFT, 1);
        flip(GameHost.LEFT, 0);
    }

    @Test
    public void eachOptionTogglesAndLeavingSavesThemForLoadConfig() throws Exception {
        GameHost.title();
        GameHost.press(GameHost.SELECT);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the options page", () -> PuyoDXTrial.renderStep == 7);
        boolean[] before = PuyoDXTrial.optionFlags.clone();
        for (int i = 0; i < 3; i++) {
            // Option 1 is toggled with LEFT and the others with RIGHT; either direction flips a
            // flag.
            GameHost.press(i == 1 ? GameHost.LEFT : GameHost.RIGHT);
            assertEquals(!before[i], PuyoDXTrial.optionFlags[i]);
            GameHost.press(GameHost.DOWN);
        }
        // Flag 1 is music: it drives the music field, and the sound is paused while it is off.
        assertEquals(PuyoDXTrial.optionFlags[1], PuyoDXTrial.music);
        assertEquals(!PuyoDXTrial.music, MediaPlaybackManager.getInstance().paused);
        boolean[] toggled = PuyoDXTrial.optionFlags.clone();
        GameHost.press(GameHost.SELECT);
        assertEquals(4, PuyoDXTrial.step);

        // Byte 0 of cfg packs the flags as bits 1, 2 and 4, so flags true, false, true store 5.
        assertEquals((toggled[0] ? 1 : 0) | (toggled[1] ? 2 : 0) | (toggled[2] ? 4 : 0),
                GameMidlet.loadRecord("cfg")[0]);
        // Putting the old flags back before loadConfig shows that it reads the toggled values from
        // the record.
        PuyoDXTrial.optionFlags = before;
        GameHost.call(PuyoDXTrial.class, "loadConfig");
        assertArrayEquals(toggled, PuyoDXTrial.optionFlags);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the title", () -> PuyoDXTrial.renderStep == 0);
    }

    private static int[] rankAfterAGame(int score) {
        // Going back to the title enters boardScore into the ranking; the clone keeps this result
        // safe from later changes.
        PuyoDXTrial.boardScore = score;
        GameHost.title();
        return PuyoDXTrial.highScores[0].clone();
    }

    @Test
    public void aScoreGoesInAboveLowerOnesAndOneNoHigherThanTheFifthIsDropped() throws Exception {
        GameHost.title();
        PuyoDXTrial.highScores[0] = new int[] {500, 400, 300, 200, 100};
        // 350 goes in at index 2, pushing 300 and 200 down and 100 out; 200, equal to the fifth,
        // is dropped; 300 goes below the 300 already there, pushing 200 out.
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, rankAfterAGame(350));
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, rankAfterAGame(200));
        assertArrayEquals(new int[] {500, 400, 350, 300, 300}, rankAfterAGame(300));
        // The fifth slot sits at byte 1 + 4 × 4 = 17 of cfg.
        assertEquals(300, GameMidlet.readInt(GameMidlet.loadRecord("cfg"), 1 + 4 * 4));
    }

    @Test
    public void key1StopsTheLoopingMenuMusicAndStartsItAgain() {
        GameHost.title();
        GameHost.press(GameHost.SELECT);
        MediaPlaybackManager sound = MediaPlaybackManager.getInstance();
        Player music = PuyoDXTrial.musm[0];
        GameHost.waitFor("the menu music", () -> sound.players[0] == music && music.getState() == Player.STARTED);
        assertTrue(sound.looping);

        // Key 1 stops the player back to REALIZED but keeps it in slot 0, and the second press
        // starts the same player again.
        GameHost.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
        assertTrue(sound.paused);
        GameHost.waitFor("the music to stop", () -> music.getState() == Player.REALIZED);
        assertSame(music, sound.players[0]);

        GameHost.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
        assertFalse(sound.paused);
        GameHost.waitFor("the music again", () -> music.getState() == Player.STARTED);
        assertSame(music, sound.players[0]);
    }
}
