/*
 * Runs a trial gate as a per-frame state machine. updateTrial is called once per frame until it
 * returns true, and drawTrial paints the screen for the current state; both share the static
 * state, selection, counter and deadline fields. The saved record "p" holds 12 bytes: a 4-byte
 * play count followed by an 8-byte expiry time. If plays remain and an expiry is stored, the
 * certificate download is skipped. Otherwise checkCertificate picks state 2, 3 or 4 after the
 * wait.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Trial licence check and play-count controller.
 *
 * <pre>
 * state 0: read saved play count and expiry from record store "p"
 * state 1: wait up to 4 seconds (a key skips it), then check the certificate
 * state 2: certificate accepted, grant 15 plays for 21 days
 * state 3: certificate refused, show retry/portal/quit menu
 * state 4: download failed, show retry/portal/quit menu
 * state 5: count down, then use up one play and save
 * state 6: done, return true
 * </pre>
 */
public abstract class TrialGame extends GameMidlet {

    /**
     * Indexed by state - 1 for states 1 to 4; each row lists the resource text ids that drawTrial
     * draws as body lines for that state.
     */
    private static final int[][] states = {
        {
            2, 3, 4, 5, 6
        }, {
            7, 8
        }, {
            2, 9, 10, 11
        }, {
            12, 13, 14, 11
        }
    };
    private static int state;
    private static int counter;
    private static long deadline;
    private static int selection;
    private static int remaining;
    private static long expiry;
    private static boolean storeMissing;
    private static byte[] storedData;

    protected static final boolean updateTrial() {
        switch (state) {
            case 0:
                storedData = loadRecord("p");
                storeMissing = storedData == null;

                if (!storeMissing) {
                    remaining = readInt(storedData, 0);

                    // Builds the expiry big-endian from bytes 4 to 11; eight shifts of 8 bits push
                    // out any earlier value, so the result comes only from the record.
                    for (int i = 0; i < 8; i++) {
                        expiry = (expiry << 8) + (storedData[4 + i] & 255);
                    }
                }

                // A missing record leaves remaining at 0, which forces state 1. For example, 3
                // saved plays with a nonzero expiry go straight to state 5.
                state = remaining > 0 && expiry != 0 ? 5 : 1;
                deadline = System.currentTimeMillis() + 4000;
                break;

            case 1:
                // The wait ends when the 4-second deadline passes or a key in the mask is pressed.
                // The check's result becomes the new state, and the menu cursor starts on the
                // first option.
                if (deadline < System.currentTimeMillis() || (keysPressed & 68640) != 0) {
                    if ((state = checkCertificate()) != 2) {
                        selection = 0;
                    }
                }

                break;

            case 2:
                resetTrial();
                counter = 60;
                state = 5;
                break;

            case 3:
            case 4:
                if ((keysPressed & 68640) != 0) {
                    // Option 0 retries with a fresh 4-second wait, option 1 opens the portal page,
                    // and option 2 quits.
                    switch (selection) {
                        case 0:
                            state = 1;
                            deadline = System.currentTimeMillis() + 4000;
                            break;

                        case 1:
                            try {
                                String url = midlet.getAppProperty("AGES-MNT-TOP-URL");
                                // The URL comes from the application property when it is set,
                                // otherwise from the built-in address. The midlet exits only when
                                // platformRequest returns true.
                                if (midlet.platformRequest(url != null ? url : "http://portal.example/banner_log.jsp?bid=banner01&tmp1=prin&tmp2=101")) {
                                    midlet.notifyDestroyed();
                                }
                            } catch (ConnectionNotFoundException e) {
                            }

                            canvas.showNotify();
                            break;

                        case 2:
                            midlet.notifyDestroyed();
                    }
                } else if ((keyTrigger & 4100) != 0) {
                    // The cursor wraps within 0 to 2, so moving up from 0 lands on 2.
                    --selection;

                    if (selection < 0) {
                        selection = 2;
                    }
                } else if ((keyTrigger & 33024) != 0) {
                    ++selection;

                    if (selection > 2) {
                        selection = 0;
                    }
                }

                break;

            case 5:
                // Because counter starts at 0, arriving here straight from state 0 uses a play on
                // the first frame.
                if (--counter < 0) {
                    counter = 0;
                    --remaining;

                    // 1814400000 ms is 21 days. An expiry already passed, or more than 21 days
                    // ahead, is cleared, so the next start goes through the certificate check.
                    if (expiry < System.currentTimeMillis() || expiry > System.currentTimeMillis() + 1814400000) {
                        expiry = 0;
                    }

                    saveState();
                    state = 6;
                }
        }

        if (state == 6) {
            return true;
        } else {
            return false;
        }
    }

    protected static final void drawTrial() {
        // States 0, 5 and 6 draw nothing here.
        if (state != 0 && state != 5 && state != 6) {
            drawBackground();
            // Title text 0 is used for states 1 and 2, and title text 1 for the menus in states 3
            // and 4.
            drawResourceTextCentered(16752800, state < 3 ? 0 : 1, 8);

            for (int i = states[state - 1].length - 1; i >= 0; --i) {
                // Body lines are spaced 26 pixels apart from y = 48, so four lines end at y = 126.
                drawResourceTextCentered(8438000, states[state - 1][i], 48 + i * 26);
            }

            if (state >= 3) {
                drawText(16777215, "\u30ea\u30c8\u30e9\u30a4\u3059\u308b", 64, 162, 20);
                drawText(16777215, "\u30dd\u30fc\u30bf\u30eb\u3078", 64, 188, 20);
                drawText(16777215, "\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3059\u308b", 64, 214, 20);
                // The arrow sits at y = 162 + 26 * selection, beside the chosen option row.
                drawText(16777215, "\u2192", 32, 162 + 26 * selection, 20);
            }

            ((TrialCanvas) canvas).drawRegionClipped(0, 0, 240, 240, 0, 0);
        }
    }

    protected static final boolean isDeadlinePassed() {
        if (deadline < System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    protected static final void drawProgress(int nextFrame) {
        // The first call, while counter is 0, starts a 4-second deadline that isDeadlinePassed
        // tests.
        if (counter == 0) {
            deadline = System.currentTimeMillis() + 4000;
        }

        if ((counter += nextFrame) > 256) {
            counter = 256;
        }

        drawBackground();
        drawResourceTextCentered(16777215, 16, 96);
        drawResourceTextCentered(16777215, 15, 64);
        offscreen.fillRect(55, 141, 130, 18);
        offscreen.setColor(16744512);
        // The bar fill is capped at 256 steps and scales to 128 pixels; for example, a counter of
        // 128 fills 64 pixels.
        offscreen.fillRect(56, 142, counter * 128 / 256, 16);
        ((TrialCanvas) canvas).drawRegionClipped(0, 0, 240, 240, 0, 0);
    }

    /**
     * Downloads bytes from a URL.
     *
     * @param url web address
     * @param arraySize the maximum number of bytes to download; the returned
     * array is shortened to the bytes actually read
     * @param checkCert if true, a response starting with the refuse marker
     * yields null
     * @return the downloaded bytes, or null on failure
     */
    protected static final byte[] downloadBytes(String url, int arraySize, boolean checkCert) {
        int readSize = 0;
        byte[] data = new byte[arraySize];

        try {
            HttpConnection conn;
            (conn = (HttpConnection) Connector.open(url, 1, true)).setRequestMethod("GET");
            InputStream stream = conn.openInputStream();

            int i;

            // Reading stops when a read returns no data or when at least arraySize - 1 bytes have
            // arrived.
            do {
                if ((i = stream.read(data, readSize, arraySize - readSize)) > 0) {
                    readSize += i;
                }
            } while (readSize < arraySize - 1 && i > 0);

            stream.close();
            conn.close();

            // A short read is copied into an exact-length array, so callers can compare lengths.
            if (readSize != arraySize) {
                byte[] tmp = data;
                data = new byte[readSize];
                System.arraycopy(tmp, 0, data, 0, readSize);
            }

            // A reply shorter than the marker makes the String constructor throw, and the catch
            // below turns that into null.
            if (checkCert && "APDATA__REFUSE".equals(new String(data, 0, "APDATA__REFUSE".length()))) {
                return null;
            } else {
                return data;
            }
        } catch (Exception e) {
            return null;
        }
    }

    protected static final byte[] downloadBytes(String url, int arraySize) {
        return downloadBytes(url, arraySize, false);
    }

    private static final int checkCertificate() {
        byte[] cert;
        String url;

        // A 4-byte reply "OK15" gives state 2 and any other 4-byte reply gives state 3. A failed
        // or shorter download gives state 4.
        if ((cert = downloadBytes((url = midlet.getAppProperty("AGES-MNT-URL")) != null ? url : "http://cert.example/reg/cert/cert001.txt?tmp1=part&tmp2=app&tmp3=game", 4)) != null && cert.length == 4) {
            if ("OK15".equals(new String(cert))) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return 4;
        }
    }

    /**
     * Grants 15 plays and sets the expiry to 21 days from now.
     */
    private static final void resetTrial() {
        remaining = 15;
        // 1814400000 ms is 21 days.
        expiry = System.currentTimeMillis() + 1814400000;
    }

    /**
     * Saves the remaining play count and the expiry time to the record store.
     */
    private static final void saveState() {
        if (storedData == null) {
            // With no loaded record, a 12-byte buffer is created to match the layout read in state
            // 0.
            storedData = new byte[12];
        }

        writeInt(storedData, 0, remaining);
        // The expiry is split into its high and low 32 bits, which state 0 reassembles big-endian.
        writeInt(storedData, 4, (int) (expiry >> 32));
        writeInt(storedData, 8, (int) expiry);
        saveRecord("p", storedData, storeMissing);
        // Later saves in this run pass false to saveRecord.
        storeMissing = false;
    }
}
