import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Behind the licence check: the notice, the loading step and the title; the reader and the keys. */
public class StartupTest {

    @BeforeClass
    public static void startBehindTheCheck() {
        GameHost.start(true);
    }

    @Test
    public void theNoticeThenLoadingReadsEveryResourceAndTheTitleComesUp() {
        GameHost.title();
        for (Object image : new Object[] {PuyoDXTrial.imgCursor, PuyoDXTrial.imgFont, PuyoDXTrial.imgTextFont,
                PuyoDXTrial.imgBackgrounds[0], PuyoDXTrial.imgBackgrounds[1], PuyoDXTrial.imgBackgrounds[2], PuyoDXTrial.imgPortraits,
                PuyoDXTrial.imgScoreDigit}) {
            assertNotNull(image);
        }
        // There are twelve effects, and each of the 17 stage scripts ends in -1. The stage table
        // holds 16 x 11 entries.
        for (int i = 0; i < 12; i++) {
            assertNotNull(PuyoDXTrial.sefx[i]);
        }
        for (int i = 0; i < 17; i++) {
            assertEquals(-1, PuyoDXTrial.stageScripts[i][PuyoDXTrial.stageScripts[i].length - 1]);
        }
        assertEquals(16 * 11, PuyoDXTrial.stageTable.length);
        for (int i = 0; i < 9; i++) {
            assertNotNull(PuyoDXTrial.sprite[i]);
        }
        assertEquals(2, PuyoDXTrial.controller);
        assertEquals(0, PuyoDXTrial.step);
        assertNotNull(PuyoDXTrial.optionFlags);
    }

    @Test
    public void theHostsDisplayShowsTheFramesTheGameDraws() {
        GameHost.title();
        GameHost.press(GameHost.RIGHT);
        GameHost.frames(2);
        BufferedImage screen = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = screen.createGraphics();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(graphics, 0, 0, 240, 240);
        graphics.dispose();
        // getRGB carries alpha in its top byte, and the mask drops it.
        assertEquals(0x0060a0, screen.getRGB(3, 100) & 0xffffff);
        assertEquals(0x40a040, screen.getRGB(120, 120) & 0xffffff);
        // LEFT leaves the page RIGHT opened.
        GameHost.press(GameHost.LEFT);
    }

    @Test
    public void theReaderTakesWholeBlocksByTheirLengthsSkipsThemAndReportsAReadPastTheEnd() throws Exception {
        GameHost.title();
        List<byte[]> blocks = new ArrayList<byte[]>();
        try (InputStream in = StartupTest.class.getResourceAsStream("/f7")) {
            DataInputStream data = new DataInputStream(in);
            int low;
            while ((low = data.read()) >= 0) {
                // Each block is a 4-byte little-endian length, then that many bytes. For example,
                // 10 01 00 00 gives 272.
                byte[] block = new byte[low | data.read() << 8 | data.read() << 16 | data.read() << 24];
                data.readFully(block);
                blocks.add(block);
            }
        }
        assertEquals(3, blocks.size());
        GameMidlet.openResource(7);
        assertTrue(GameMidlet.skipBlocks(1));
        assertArrayEquals(blocks.get(1), GameMidlet.readBlock());
        assertArrayEquals(blocks.get(2), GameMidlet.readBlock());
        // A read past the last block gives null. closeResource then reports false, where a clean
        // close reports true.
        assertNull(GameMidlet.readBlock());
        assertFalse(GameMidlet.closeResource());

        GameMidlet.openResource(7);
        // The stream is swapped for one that gives at most 100 bytes a read or skip. readBlock and
        // skipBlocks must loop until a whole block is taken or passed.
        GameHost.set(GameMidlet.class, "resourceStream", new FilterInputStream(StartupTest.class.getResourceAsStream("/f7")) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 100));
            }

            @Override
            public long skip(long length) throws IOException {
                return super.skip(Math.min(length, 100));
            }
        });
        assertArrayEquals("from a stream that hands out 100 bytes a read", blocks.get(0), GameMidlet.readBlock());
        assertTrue(GameMidlet.skipBlocks(1));
        assertArrayEquals("after a skip of 100 bytes a call", blocks.get(2), GameMidlet.readBlock());
        assertTrue(GameMidlet.closeResource());
    }

    @Test
    public void aHeldKeyRepeatsAfter8FramesThenEvery2() throws Exception {
        GameHost.title();
        StringBuilder wrong = new StringBuilder();
        long end = System.currentTimeMillis() + 5000;
        int first = -1;
        int last = GameMidlet.frameCount;
        GameHost.game().onKeyPressed(GameHost.DOWN);
        while ((first < 0 || last < first + 16) && System.currentTimeMillis() < end) {
            int frame = GameMidlet.frameCount;
            // The test polls every 1 ms for a new frame and waits 3 ms once one has come. A sample
            // is dropped if another frame passes meanwhile, since the key state may then belong to
            // the later frame.
            Thread.sleep(frame == last ? 1 : 3);
            if (frame == last || frame != GameMidlet.frameCount) {
                continue;
            }
            last = frame;
            // 0x8100 is the mask this test reads for the DOWN key it holds.
            if (first < 0 && (GameMidlet.keysPressed & 0x8100) != 0) {
                first = frame;
            }
            int age = frame - first;
            // The key triggers in its first frame, then at ages 8, 10, 12, 14 and 16. The loop
            // stops at 16 or after 5 s.
            boolean expected = age == 0 || age >= 8 && age % 2 == 0;
            if (first >= 0 && expected != ((GameMidlet.keyTrigger & 0x8100) != 0)) {
                wrong.append(" frame ").append(age);
            }
        }
        GameHost.game().onKeyReleased(GameHost.DOWN);
        assertTrue("the press was seen", first >= 0);
        assertEquals("", wrong.toString());
    }
}
