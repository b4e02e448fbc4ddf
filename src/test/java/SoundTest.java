import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The battle's sound, on the silent MIDI device. It runs in a session of its own: MicroEmulator
 * closes a MIDI player that plays to its end, and MediaPlaybackManager then leaves its slot alone.
 */
public class SoundTest {

    @Test
    public void theMusicIntroHandsOnToItsLoopAMoveQueuesItsEffectAndKey1MutesAndUnmutes() {
        GameHost.start(true);
        GameHost.battle();
        MediaPlaybackManager sound = MediaPlaybackManager.getInstance();
        // The intro plays first, and the loop waits in nextPlayers[1] to follow it.
        Player intro = PuyoDXTrial.musm[0];
        Player loop = PuyoDXTrial.musm[1];
        GameHost.waitFor("the intro", () -> sound.players[0] == intro && intro.getState() == Player.STARTED);
        assertSame(loop, sound.nextPlayers[1]);

        GameHost.press(GameHost.LEFT);
        // The move's effect takes player slot 1, beside the music in slot 0.
        GameHost.waitFor("the move's effect", () -> sound.players[1] == PuyoDXTrial.sefx[5]
                && PuyoDXTrial.sefx[5].getState() == Player.STARTED);

        GameHost.press(Canvas.KEY_NUM1);
        assertTrue(sound.paused);
        // Muting stops the intro back to REALIZED. Unmuting then starts the loop, not the intro,
        // with looping on.
        GameHost.waitFor("the intro to stop", () -> intro.getState() == Player.REALIZED);

        GameHost.press(Canvas.KEY_NUM1);
        assertFalse(sound.paused);
        GameHost.waitFor("the loop", () -> sound.players[0] == loop && loop.getState() == Player.STARTED);
        assertTrue(sound.looping);
    }
}
