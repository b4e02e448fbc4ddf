import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Base MIDlet for the game.
 *
 * <p>Sets up the double-buffered canvas, runs the fixed-rate game loop,
 * reads packed resource files and the string table, and provides record
 * store, sound, softkey and text drawing helpers.
 *
 * @see TrialCanvas
 */
public abstract class GameMidlet extends MIDlet implements CommandListener, Runnable {

    public static MIDlet midlet;

    public static TrialCanvas canvas;

    /**
     * The game loop thread, started once in {@link #startApp()}.
     */
    private static Thread gameThread;

    private static Class gameClass;

    /**
     * Shared {@link Display} reference. Obtained once in {@link #run()}.
     */
    public static Display display;

    public static int keyState;

    /**
     * Keys newly pressed this frame: {@code keyState & ~prevKeyState}.
     */
    public static int keysPressed;

    /**
     * Keys reported since the last frame; merged into {@link #keyState}
     * and cleared once per frame.
     */
    public static int pressedKeys;

    /**
     * Graphics of the 240×336 offscreen image.
     */
    public static Graphics offscreen = null;

    public static int frameCount;

    protected static MediaPlaybackManager soundManager = MediaPlaybackManager.getInstance();

    public Object lock = new Object();

    public GameMidlet() {
        Font.getFont(0, 0, 16);
        midlet = this;
        gameClass = this.getClass();
        // gameClass must be set before loadResources, because openResource loads through it.
        loadResources();
        canvas = new GameMidlet.TrialCanvas();
        canvas.setCommandListener(this);
    }

    public final void startApp() {
        // startApp can be called again after pauseApp; the loop thread is created only once.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

    }

    public final void pauseApp() {
        // Wait up to 500 ms for the game loop to finish its frame, then flag
        // the pause and clear the held keys.
        synchronized (lock) {
            try {
                lock.wait(500L);
            } catch (InterruptedException e) {
            }
        }

        // run() reads and clears this once per frame, so updateGame gets true on exactly one
        // frame.
        paused = true;
        heldKeys = 0;
    }

    public void destroyApp(boolean unconditional) {
        // Ends the loop in run()
        destroyed = true;
    }

    public final void run() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);

        // Frames start only once the canvas is visible.
        while (!canvas.isShown()) {
            sleep(100L);
        }

        long nextFrameTime = System.currentTimeMillis();

        do {
            ++frameCount;

            // keysPressed holds new presses; keyTrigger adds key repeat,
            // first after 8 frames of an unchanged key state, then every 2 frames
            keyState = heldKeys | pressedKeys;
            pressedKeys = 0;
            keysPressed = keyState & ~prevKeyState;
            keyTrigger = keysPressed;

            if (keyState != prevKeyState) {
                repeatTimer = 8;
            } else if (--repeatTimer == 0) {
                keyTrigger = keyState;
                repeatTimer = 2;
            }

            prevKeyState = keyState;
            boolean isPaused = paused;
            paused = false;
            soundManager.tick();
            updateGame(isPaused);
            // Cleared after updateGame, so a showNotify between frames is seen by the next
            // updateGame.
            canvas.notified = false;
            renderFrame();
            canvas.flushGraphics();

            // Wake pauseApp() if it is waiting for the frame to end
            synchronized (lock) {
                lock.notifyAll();
            }

            // The target is one frame per 30 ms. For example, if next is 1000 and now is 990, it
            // sleeps 10 and next becomes 1030. When 5 ms or less is left, it sleeps 5 and restarts
            // the schedule from now, so there is no catch-up burst after a slow frame.
            long wait = nextFrameTime - System.currentTimeMillis();
            if (wait > 5L) {
                sleep(wait);
                nextFrameTime = nextFrameTime + 30L;
            } else {
                sleep(5L);
                nextFrameTime = System.currentTimeMillis() + 30L;
            }
        } while (!destroyed);

    }

    // Called once per frame to update the game state.
    // wasPaused is true if pauseApp() was called since the last frame.
    public abstract void updateGame(boolean wasPaused);

    // Called once per frame after updateGame(); the canvas is flushed afterwards.
    public abstract void renderFrame();

    // Key events forwarded from the canvas.
    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    private static final void pauseBriefly() {
        sleep(10L);
    }

    private static final void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }

    }

    public static final int randomInt(int num) {
        // Masking clears the sign bit, so the result is 0 to num - 1. num must be above 0, or the
        // modulo throws ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % num;
    }

    // Sets commandResult to 0x20000 for the left softkey or 0x40000 for the right one.
    public void commandAction(Command command, Displayable displayable) {
        if (command != leftCommand) {
            if (command == rightCommand) {
                commandResult = 0x40000;
            }
        } else {
            commandResult = 0x20000;
        }
    }

    // Replaces the softkey commands. Pass null for an unused softkey.
    public static final void setSoftKeys(String leftLabel, String rightLabel) {
        // Old commands are removed before new ones are added, and commandResult is reset so a
        // press made under the old labels is not read.
        if (leftCommand != null) {
            canvas.removeCommand(leftCommand);
            leftCommand = null;
        }

        if (rightCommand != null) {
            canvas.removeCommand(rightCommand);
            rightCommand = null;
        }

        if (leftLabel != null) {
            leftCommand = new Command(leftLabel, 1, 1);
            canvas.addCommand(leftCommand);
        }

        if (rightLabel != null) {
            rightCommand = new Command(rightLabel, 1, 2);
            canvas.addCommand(rightCommand);
        }

        commandResult = 0;
    }

    // Currently open packed resource file; each block is a little-endian
    // 4-byte length followed by that many bytes.
    private static InputStream resourceStream;

    private static boolean resourceOpen;
    private static boolean paused;

    public static void drawText(int color, String text, int x, int y, int anchor) {
        offscreen.setColor(color);
        offscreen.drawString(text, x, y, anchor);
    }

    public static void drawTextCentered(int color, String text, int y) {
        // 120 is the horizontal middle of the 240-wide area, and anchor 17 is HCENTER | TOP. The
        // helpers below use 20 for TOP | LEFT and 24 for TOP | RIGHT.
        drawText(color, text, 120, y, 17);
    }

    public static void drawResourceTextCentered(int color, int index, int y) {
        drawTextCentered(color, getResourceString(index), y);
    }

    /**
     * screenGraphics is the canvas graphics, translated and clipped to the 240×240 area. offscreen
     * is the untranslated 240×336 image.
     */
    public static void drawTextToBuffer(int color, String text, int x, int y, int anchor) {
        screenGraphics.setColor(color);
        screenGraphics.drawString(text, x, y, anchor);
    }

    public static final void drawTextAt(int color, String text, int x, int y) {
        drawTextToBuffer(color, text, x, y, 20);
    }

    public static void drawTextToBufferCentered(int color, String text, int y) {
        drawTextToBuffer(color, text, 120, y, 17);
    }

    public static void drawTextToBufferAt(int color, String text, int x, int y) {
        drawTextToBuffer(color, text, x, y, 24);
    }

    public static void drawResourceTextToBuffer(int color, int index, int x, int y, int anchor) {
        drawTextToBuffer(color, getResourceString(index), x, y, anchor);
    }

    public static void drawResourceTextAt(int color, int index, int x, int y) {
        drawTextAt(color, getResourceString(index), x, y);
    }

    public static void drawResourceTextToBufferCentered(int color, int index, int y) {
        drawTextToBufferCentered(color, getResourceString(index), y);
    }

    private boolean destroyed;

    /**
     * {@link #keysPressed} plus key repeat.
     */
    public static int keyTrigger;

    private static int repeatTimer;

    private static int prevKeyState;

    public static int commandResult;

    private static Command leftCommand;

    private static Command rightCommand;

    public static Graphics screenGraphics;

    public static class TrialCanvas extends GameCanvas {

        public boolean notified;

        private Image offscreenImage;

        public TrialCanvas() {
            super(false);
            // This centres the 240×240 area. For example, a canvas height of 320 gives offset 40,
            // and a canvas 240 wide gives 0.
            GameMidlet.setOffsetX(this.getWidth() - 240 >> 1);
            GameMidlet.setOffsetY(this.getHeight() - 240 >> 1);
            this.offscreenImage = Image.createImage(240, 336);
            GameMidlet.offscreen = this.offscreenImage.getGraphics();
            GameMidlet.screenGraphics = this.getGraphics();
            GameMidlet.screenGraphics.setColor(0);
            GameMidlet.screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            // The translate and clip come after the fill, so the whole canvas outside the game
            // area is cleared black.
            GameMidlet.screenGraphics.translate(GameMidlet.getOffsetX(), GameMidlet.getOffsetY());
            GameMidlet.screenGraphics.setClip(0, 0, 240, 240);
        }

        public final void paint(Graphics graphics) {
            super.paint(graphics);
        }

        public final void showNotify() {
            this.notified = true;
        }

        /**
         * The destination is clipped to the 240×240 area, and the source moves by the same amount.
         * For example, destX -10 with width 50 becomes srcX + 10, width 40, destX 0.
         */
        public final void drawRegionClipped(int srcX, int srcY, int width, int height, int destX, int destY) {
            if (destX < 0) {
                width += destX;
                srcX -= destX;
                destX = 0;
            }

            if (destY < 0) {
                height += destY;
                srcY -= destY;
                destY = 0;
            }

            if (destX + width > 240) {
                width = 240 - destX;
            }

            if (destY + height > 240) {
                height = 240 - destY;
            }

            if (width > 0 && height > 0) {
                RegionDraw.drawRegion(GameMidlet.screenGraphics, this.offscreenImage, srcX, srcY, width, height, RegionDraw.MODE_NORMAL, destX, destY, 20);
            }
        }

        protected final void keyPressed(int keyCode) {
            ((GameMidlet) midlet).onKeyPressed(keyCode);
        }

        protected final void keyReleased(int keyCode) {
            ((GameMidlet) midlet).onKeyReleased(keyCode);
        }
    }

    // String table from resource "f0"; entries end with a carriage return.
    private static byte[] textData;

    static int setOffsetX(int offset) {
        return offsetX = offset;
    }

    static int setOffsetY(int offset) {
        return offsetY = offset;
    }

    static int getOffsetX() {
        return offsetX;
    }

    static int getOffsetY() {
        return offsetY;
    }

    /**
     * Random number generator. Seeded with {@link System#currentTimeMillis()} at class load.
     */
    private static final Random random;

    /**
     * Keys currently held down. Cleared in {@link #pauseApp()}.
     */
    public static int heldKeys;

    static {
        random = new Random(System.currentTimeMillis());
    }

    /**
     * resourceOpen is set first. A missing file gives a null stream rather than a throw, so the
     * first readBlock then fails and clears the flag. Throwables from close or open are retried
     * forever.
     */
    public static final void openResource(int number) {
        resourceOpen = true;

        while (true) {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                }

                resourceStream = gameClass.getResourceAsStream("f" + number);
                return;
            } catch (Throwable e) {
                pauseBriefly();
            }
        }
    }

    /**
     * Returns false if a read since the open failed, or if the stream is null. loadResources
     * retries on false.
     */
    public static final boolean closeResource() {
        if (!resourceOpen) {
            return false;
        } else {
            try {
                resourceStream.close();
                resourceStream = null;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static final byte[] readBlock() {
        if (!resourceOpen) {
            return null;
        } else {
            try {
                // The length is 4 bytes, little-endian. For example, bytes 10 01 00 00 give 272.
                // At end of stream read returns -1, so the length goes negative and the allocation
                // throws; that is handled as a failed read.
                int low8 = resourceStream.read();
                int low16 = low8 + (resourceStream.read() << 8);
                int low24 = low16 + (resourceStream.read() << 16);
                byte[] data = new byte[low24 + (resourceStream.read() << 24)];
                // A short block makes readFully throw EOFException, which is handled like any
                // failed read.
                new DataInputStream(resourceStream).readFully(data);
                return data;
            } catch (Throwable e) {
                resourceOpen = false;
                return null;
            }
        }
    }

    public static final boolean skipBlocks(int count) {
        while (count > 0) {
            try {
                int low8 = resourceStream.read();
                int low16 = low8 + (resourceStream.read() << 8);
                int low24 = low16 + (resourceStream.read() << 16);
                int length = low24 + (resourceStream.read() << 24);
                new DataInputStream(resourceStream).skipBytes(length);
                --count;
            } catch (Throwable e) {
                resourceOpen = false;
                return false;
            }
        }

        return true;
    }

    public static final Image readImage() {
        try {
            byte[] data = readBlock();
            // When readBlock returns null, data.length throws, and the call returns null.
            return Image.createImage(data, 0, data.length);
        } catch (Throwable e) {
            pauseBriefly();
            resourceOpen = false;
            return null;
        }
    }

    public static final Player loadMidiPlayer() {
        return soundManager.createPlayer(readBlock(), "audio/midi");
    }

    public static final Player loadSoundPlayer() {
        return soundManager.createPlayer(readBlock(), "audio/midi");
    }

    // Record store helpers retry after a short sleep until the operation succeeds, closing the
    // store that a failed try left open.
    public static final byte[] loadRecord(String name) {
        while (true) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, false);
                // Only record 1 is used. A missing store returns null at once rather than
                // retrying.
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                return record;
            } catch (RecordStoreNotFoundException e) {
                return null;
            } catch (Exception e) {
                // store is still null if the open threw; closeStore swallows the resulting
                // exception.
                closeStore(store);
                pauseBriefly();
            }
        }
    }

    public static final void saveRecord(String name, byte[] data, boolean isNew) {
        while (true) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, true);
                // In a new store, addRecord creates record 1, which later saves overwrite with
                // setRecord.
                if (isNew) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }

                store.closeRecordStore();
                return;
            } catch (Exception e) {
                closeStore(store);
                pauseBriefly();
            }
        }
    }

    private static final void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Big-endian, unlike the little-endian block lengths in resource files. For example, bytes 00
     * 00 01 02 give 258.
     */
    public static final int readInt(byte[] data, int offset) {
        int value = data[offset] & 255;
        value = (value << 8) + (data[offset + 1] & 255);
        value = (value << 8) + (data[offset + 2] & 255);
        value = (value << 8) + (data[offset + 3] & 255);
        return value;
    }

    public static final void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static final void startPlayer(Player player) {
        soundManager.play(player);
    }

    public static final void startPlayerPair(Player player, Player second) {
        soundManager.startPair(player, second, true);
    }

    public static final void playSound(Player player) {
        soundManager.queue(player);
    }

    public static final void playSoundAt(int slot, Player player) {
        playSound(player);
    }

    public static void setSoundMuted(boolean muted) {
        soundManager.setPaused(muted);
    }

    public static final void stopAllSound() {
        soundManager.stopAll();
    }

    private static final void loadResources() {
        while (true) {
            // Repeats until the string table is read and the file closes without error.
            openResource(0);
            textData = readBlock();
            if (closeResource()) {
                return;
            }
        }
    }

    public static final String getResourceString(int index) {
        int pos = 0;

        while (index > 0) {
            // Each skipped entry must end with '\r'. A missing terminator, or an index past the
            // last entry, runs off the array and throws.
            while (textData[pos++] != '\r') {
            }

            --index;
        }

        int start = pos;

        while (textData[pos++] != '\r') {
        }

        try {
            // The length excludes the '\r'. If SJIS is not supported, the platform default
            // encoding is used.
            return new String(textData, start, pos - start - 1, "SJIS");
        } catch (UnsupportedEncodingException e) {
            return new String(textData, start, pos - start - 1);
        }
    }

    public static final void drawBackground() {
        // Fills rows 0 to 239 of offscreen from dark green at the top to near black. Row 0 gets
        // (63, 127, 63) and row 239 gets (4, 8, 4).
        for (int line = 255; line >= 16; --line) {
            offscreen.setColor(line * 64 / 256, line * 128 / 256, line * 64 / 256);
            offscreen.drawLine(0, 255 - line, 240, 255 - line);
        }

    }

    /**
     * X offset of the 240×240 game area, centering it horizontally in the canvas.
     */
    private static int offsetX;

    /**
     * Y offset of the 240×240 game area, centering it vertically in the canvas.
     */
    private static int offsetY;

}
