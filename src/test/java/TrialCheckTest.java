/*
 * Runs the licence check from launch, with the refusing server already listening on the jad's
 * port, and reads TrialGame's private state and selection by reflection. The refusal leads to a
 * menu of three entries. Stopping the server turns a retry into the download-failed menu, from
 * which the MIDlet is quit, and no play record is ever saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** The licence check, with no saved plays, against the refusing certificate-server stand-in. */
public class TrialCheckTest {

    private static int state() throws Exception {
        return GameHost.number(TrialGame.class, "state");
    }

    private static int selection() throws Exception {
        return GameHost.number(TrialGame.class, "selection");
    }

    @Test
    public void refusedMenuThenDownloadFailedMenuThenQuit() throws Exception {
        HttpServer server = CertServer.start(GameHost.certPort());
        GameHost.start(false);
        assertNull(GameMidlet.loadRecord("p"));
        GameHost.waitFor("the wait for the check", () -> state() == 1);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the refused menu", () -> state() == 3);
        assertEquals(0, PuyoDXTrial.controller);
        assertEquals(0, selection());
        // The three entries wrap: DOWN goes 0 to 1, UP twice goes 1 to 0 to 2, and DOWN goes 2 to
        // 0.
        GameHost.press(GameHost.DOWN);
        assertEquals(1, selection());
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        assertEquals(2, selection());
        GameHost.press(GameHost.DOWN);
        assertEquals(0, selection());

        server.stop(0);
        GameHost.press(GameHost.SELECT);
        assertEquals(1, state());
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the download-failed menu", () -> state() == 4);
        assertNull(GameMidlet.loadRecord("p"));

        GameHost.press(GameHost.UP);
        // Pressed without release, since press would then wait for frames of a MIDlet that has
        // ended.
        GameHost.game().onKeyPressed(GameHost.SELECT);
        GameHost.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet);
        assertEquals(0, PuyoDXTrial.controller);
    }
}
