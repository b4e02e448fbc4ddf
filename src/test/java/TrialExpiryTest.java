/*
 * With the check first left waiting at the download-failed menu, a play record is written with
 * three plays and an expiry 30 days away. Setting state 0 then sends the check round again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Saved plays whose expiry lies outside the 21 days of a grant. */
public class TrialExpiryTest {

    @Test
    public void anExpiryBeyond21DaysIsClearedWhenAPlayIsUsed() throws Exception {
        GameHost.start(false);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the download-failed menu, which waits for a key",
                () -> GameHost.number(TrialGame.class, "state") == 4);
        long expiry = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        byte[] saved = new byte[12];
        GameMidlet.writeInt(saved, 0, 3);
        GameMidlet.writeInt(saved, 4, (int) (expiry >> 32));
        GameMidlet.writeInt(saved, 8, (int) expiry);
        GameMidlet.saveRecord("p", saved, true);
        GameHost.set(TrialGame.class, "state", 0);

        GameHost.waitFor("the notice", () -> PuyoDXTrial.controller == 8);
        byte[] record = GameMidlet.loadRecord("p");
        // One of the three plays is used, and the expiry, 9 days past a 21-day grant, is cleared
        // to 0.
        assertEquals(2, GameMidlet.readInt(record, 0));
        assertEquals(0, GameMidlet.readInt(record, 4));
        assertEquals(0, GameMidlet.readInt(record, 8));
    }
}
