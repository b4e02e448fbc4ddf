/*
 * Runs a time-limited trial of a two-board falling-piece battle game on a 240 x 240 canvas, as a
 * state machine kept in static fields. Each update copies the requested controller, step and timer
 * into renderer, renderStep and renderTimer, then calls one update method, which writes the next
 * request; renderFrame then draws from the copied render fields. Control passes from the inherited
 * trial screen to a notice, a resource loader, the title pages, a stage card and story, the
 * battle, and a banner screen that the trial limits lead to. Images, players and scripts are read
 * from numbered resources in steps that repeat while closeResource returns false. Options and 15
 * high scores persist in the record "cfg".
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state is static, so the constructor and the instance methods only connect the inherited
 * frame loop and key callbacks to the static update and draw methods.
 */
public final class PuyoDXTrial extends TrialGame {
    // per character frame: column, row, vertical offset
    public static final int[][] CHARACTER_FRAMES = {
      new int[] {   2,   1, 12 }, new int[] {   3,   6, 16 }, new int[] {   4,   5, 16 },
      new int[] {   0,   3, 12 }, new int[] {   3,   0,  8 }, new int[] {   0,   6, 12 },
      new int[] {   4,   1, 12 }, new int[] {   0,   4, 12 }, new int[] {   0,   5, 12 },
      new int[] {   4,   6, 12 }, new int[] {   0,   1, 12 }, new int[] {   3,   3, 12 },
      new int[] {   4,   3, 12 }, new int[] {   0,   0, 12 }, new int[] {   5,   3, 12 },
      new int[] {   3,   4, 12 }, new int[] {   0,   2, 12 }, new int[] {   5,   2, 12 },
    };
    /**
     * Frame counter of the attract page; it restarts at 0 on each entry to title step 0 and wraps
     * at 512, and fixed values of it trigger the scripted animation events.
     */
    public static int timerTitle;
    public static final WaveAnimation animTitle;
    public static Image imgCursor;
    public static Image[] imgBackgrounds = new Image[3];
    public static Image imgScoreDigit;
    public static Image imgPortraits;
    public static Image imgFont;
    public static Image imgTextFont;
    public static Image imgDimOverlay;
    public static Image[] sprite;
    public static Image imgBanner;
    public static Font font = Font.getDefaultFont();
    /**
     * Music players; musm[0] and musm[1] are reloaded by each loading step that needs them, and
     * slots 2 and 3 only by the battle loader.
     */
    public static Player[] musm;
    public static Player[] sefx;
    public static Player[] voices;
    /**
     * Stage index: 0 to 2 are the lessons, 3 to 15 the numbered stages with 15 shown as the final
     * stage, and 16 a story-only stage reached after stage 2; it indexes stageScripts, stageTable
     * rows and portrait rows.
     */
    public static int stage;
    /**
     * Value handed to both boards when a battle starts, set to 150 / (stage + 3).
     */
    public static int timerFall;
    public static byte[][] stageScripts;
    public static byte[] stageTable;
    public static PuyoField[] board;
    /**
     * Ring of 128 colour pairs shared by both boards through spawnPiece; remain flags a pair drawn
     * by one board and not yet taken by the other.
     */
    public static byte[][] puyoStack;
    public static boolean[] remain;
    /**
     * Player's score, carried from one stage into the next board start and finally into
     * recordScore.
     */
    public static int boardScore;
    /**
     * Top five scores per game mode, highest first.
     */
    public static int[][] highScores;
    public static Tween titleActor = new Tween(0);
    public static Tween titleProp = new Tween(0);
    /**
     * The three actors of a stage story; the low two bits of a script opcode select one of them.
     */
    public static Tween[] talkObj;
    public static String[] talkLines;
    /**
     * Number of balloon lines shown (0 hides the balloon), the pixel width of the widest line, and
     * the index of the speaking actor.
     */
    public static int talkCont;
    public static int talkWidth;
    public static int talkWay;
    /**
     * Active menu: first resource text index (negative for a horizontal menu), item count and
     * cursor, set by setMenu and read by updateMenu and the draw methods.
     */
    public static int menuBase;
    public static int menuCount;
    public static int menuCursor;
    /**
     * Three stored options; index 1 mirrors music and index 2 enables vibration in the stage 11
     * story.
     */
    public static boolean[] optionFlags;
    public static boolean appPaused;
    public static boolean music;
    public static int gameMode;
    public static int rankingMode;
    public static int winnerIndex;
    public static int loserIndex;
    public static CharacterAnim character;
    /**
     * renderStep of the previous frame, so a method can run set-up once when lastStep differs from
     * its own step.
     */
    public static int lastStep;
    /**
     * Copies of controller, step and timer taken at the start of each update; the switch
     * statements and draw methods read these while the update writes the next request.
     */
    public static int renderer;
    public static int renderStep;
    public static int renderTimer;
    /**
     * Requested controller, step and timer for the next frame.
     */
    public static int controller;
    public static int step;
    public static int timer;
    /**
     * Battle state saved on entering the pause and restored on resume.
     */
    public static int pausedController;
    public static int pausedStep;
    public static int pausedTimer;
    /**
     * How the current story finished: 0 while running, 1 when skipped by a key, 2 when the script
     * reached its end.
     */
    public static int talkEnd;
    /**
     * Battle clock: timeBackStage is the last sample of System.currentTimeMillis, timeMillis the
     * play time added up from the differences, and timeSec the newest sample.
     */
    public static long timeBackStage;
    public static long timeSec;
    public static long timeMillis;
    /**
     * Read position in the current stage script, and frames left before its next opcodes run.
     */
    static int talkRun;
    static int talkWait;
    /**
     * Sine in 16.16 fixed point, 65536 being 1.0, at 16 steps per turn; the four extra entries
     * repeat the start, so index i + 4 for the cosine stays in range up to i = 15.
     */
    public static final int[] SINE_TABLE;

    static {
        animTitle = new WaveAnimation();
        // One script per stage index, 0 to 16.
        stageScripts = new byte[17][];
        talkLines = new String[2];
        talkObj = new Tween[3];
        character = new CharacterAnim();
        musm = new Player[4];
        sefx = new Player[12];
        voices = new Player[4];
        SINE_TABLE = new int[] {
            0, 25080, 46341, 60547, 65536, 60547, 46341, 25080,
            0, -25080, -46341, -60547, -65536, -60547, -46341, -25080,
            0, 25080, 46341, 60547,
        };
    }

    /**
     * Starts at controller 0, the inherited trial screen, with a single soft key label.
     */
    public PuyoDXTrial () {
        controller = 0;
        step = 0;
        timer = 0;
        setSoftKeys("次へ", null);
    }
    /**
     * Runs one frame: snapshots the request into the render fields, then lets the current
     * controller's update choose the next request. appPaused is set only for the length of this
     * call.
     */
    public final void updateGame (boolean wasPaused) {
        appPaused = wasPaused;
        // key 1 toggles the sound
        if ((keysPressed & 2) != 0) {
            music = !music;
            // The render fields still hold the previous frame here, so while the battle is paused
            // (controller 4, step 7) turning music on keeps the sound muted until resume.
            setSoundMuted(!music || renderer == 4 && renderStep == 7);
        }
        // lastStep must be taken before renderStep is overwritten.
        lastStep = renderStep;
        renderer = controller;
        renderStep = step;
        renderTimer = timer;
        switch (renderer) {
        case 0:
            // updateTrial comes from the base class; a true result moves to the notice screen.
            if (updateTrial()) {
                controller = 8;
                step = 0;
                timer = 0;
            }
            break;
        case 1: updateLoad(); break;
        case 2: updateTitle(); break;
        case 3: updateStageLoad(); break;
        case 4: updateGame(); break;
        case 5: updatePlayStart(); break;
        case 6: updateIntro(); break;
        case 7: updateBanner(); break;
        case 8: updateNotice(); break;
        default: break;
        }
        appPaused = false;
    }
    /**
     * Draws the state captured at the start of this frame's update. On the loading steps (title
     * 11, stage load 3, battle 6, controller 5 step 1, controller 6 step 2) nothing is drawn.
     */
    public final void renderFrame () {
        switch (renderer) {
        case 0: drawTrial(); return;
        case 1: drawProgress(14); return;
        case 2: if (renderStep != 11) { drawTitle(); return; } break;
        case 3: if (renderStep != 3) { drawStageLoad(); return; } break;
        case 4: if (renderStep != 6) { drawPlayfield(); return; } break;
        case 5: if (renderStep != 1) { drawPlayStart(); return; } break;
        case 6: if (renderStep != 2) { drawIntro(); return; } break;
        case 7: drawBanner(); return;
        case 8: drawNotice(); break;
        default: break;
        }
    }
    /**
     * Loads shared data one step per frame: step is advanced before the switch, which reads
     * renderStep, so each frame runs one case and System.gc runs after it. Steps 2 to 9 read
     * resource 1, 10 the sound players, 11 the scripts and stage table, and every later step waits
     * for a confirm key or isDeadlinePassed before title step 11.
     */
    private static void updateLoad () {
        step++;
        switch (renderStep) {
        case 0:
            break;
        case 1:
            puyoStack = new byte[128][2];
            remain = new boolean[128];
            board = new PuyoField[2];
            board[0] = new PuyoField(0, 2, 0);
            board[1] = new PuyoField(9, 2, 1);
            board[0].opponent = board[1];
            board[1].opponent = board[0];
            // loadConfig also applies the stored music setting to the mute state.
            loadConfig();
            break;
        case 2:
            openResource(1);
            break;
        case 3:
            imgCursor = readImage();
            break;
        case 4:
            imgFont = readImage();
            imgTextFont = readImage();
            break;
        case 5:
            imgBackgrounds[0] = readImage();
            imgBackgrounds[1] = readImage();
            imgBackgrounds[2] = readImage();
            break;
        case 6:
            imgPortraits = readImage();
            break;
        case 7:
            imgScoreDigit = readImage();
            break;
        case 8: {
            // half-transparent black overlay for dimmed cells
            int[] pixels = new int[1472];
            for (int i = 0; i < 1472; i++)
                pixels[i] = Integer.MIN_VALUE;
            // 46 x 32 matches one portrait cell in drawPortrait. Alpha is processed unless the
            // display reports exactly two alpha levels.
            imgDimOverlay = Image.createRGBImage(pixels, 46, 32, Display.getDisplay(midlet).numAlphaLevels() != 2);
            // The block that follows in resource 1 is skipped rather than decoded.
            skipBlocks(1);
            break;
        }
        case 9:
            // A false closeResource sends the loader back to step 2, reopening resource 1 and
            // reading every image again.
            if (!closeResource())
                step = 2;
            break;
        case 10:
            // Loops within one frame until closeResource succeeds; the 12 effect players come
            // before the 4 voice players in the resource.
            do {
                openResource(2);
                for (int i = 0; i < 12; i++)
                    sefx[i] = loadMidiPlayer();
                for (int i = 0; i < 4; i++)
                    voices[i] = loadSoundPlayer();
            } while (!closeResource());
            break;
        case 11:
            do {
                openResource(3);
                // Scripts are stored in stage order 0 to 16, followed by the stage table.
                for (int i = 0; i < stageScripts.length; i++)
                    stageScripts[i] = readBlock();
                stageTable = readBlock();
            } while (!closeResource());
            break;
        default:
            // Steps 12 and later stay in this branch until a confirm key or the deadline.
            if ((keysPressed & 0x10c20) == 0 && !isDeadlinePassed())
                break;
            controller = 2;
            step = 11;
            timer = 0;
            break;
        }
        System.gc();
    }
    /**
     * Leaves the notice for the loader on a confirm key or when commandResult has bit 0x20000 or
     * 0x40000, clearing the soft keys first.
     */
    private static void updateNotice () {
        if ((keysPressed & 0x10c20) != 0 || (commandResult & 0x20000) != 0 || (commandResult & 0x40000) != 0) {
            setSoftKeys(null, null);
            controller = 1;
            step = 0;
            timer = 0;
        }
    }
    /**
     * Clears the offscreen buffer to black and calls drawRegionClipped before centring six white
     * lines; the second line is built from the same 90 that updateGame uses as the play limit in
     * seconds.
     */
    private static void drawNotice () {
        offscreen.setColor(0);
        offscreen.fillRect(0, 0, 240, 240);
        canvas.drawRegionClipped(0, 0, 240, 240, 0, 0);
        String[] lines = {"\u4f53\u9a13\u7248\u306f1\u9762\u76ee\u3092",
                new StringBuffer().append(Integer.toString(90)).append("\u79d2\u9593\u697d\u3057\u3081\u307e\u3059")
                .toString(), "\u300c\u3077\u3088\u3077\u3088\u300d\u88fd\u54c1\u7248\u306f",
                "\u30df\u30e9\u30a4\u306e\u30b2\u30fc\u30e0\u30b5\u30a4\u30c8",
                "\u300c\u30df\u30e9\u30a4\u30a2\u30fc\u30ab\u30a4\u30d6\u300d\u306b\u3066", "\u597d\u8a55\u914d\u4fe1\u4e2d\uff01"};
        drawTextToBufferCentered(16777215, lines[0], 10);
        drawTextToBufferCentered(16777215, lines[1], 40);
        drawTextToBufferCentered(16777215, lines[2], 100);
        drawTextToBufferCentered(16777215, lines[3], 130);
        drawTextToBufferCentered(16777215, lines[4], 160);
        drawTextToBufferCentered(16777215, lines[5], 190);
    }
    /**
     * Step 0 loads the banner image from resource 8, retrying until closeResource succeeds, and
     * opens a two-item menu at text index 256; later frames only run the menu. Either choice ends
     * at title step 11, which reloads the title resources.
     */
    private static void updateBanner () {
        step++;
        switch (renderStep) {
        case 0:
            openResource(8);
            imgBanner = readImage();
            while (!closeResource()) {}
            setMenu(256, 2, 0);
            System.gc();
            break;
        default:
            break;
        }
        if (updateMenu()) {
            int next;
            switch (menuCursor) {
            case 0:
                try {
                    // The link comes from the application property when it is set, else from a
                    // fixed default; a true platformRequest result means the platform wants the
                    // MIDlet to exit first, so notifyDestroyed is called.
                    String appProperty = midlet.getAppProperty("AGES-MNT-TOP-URL");
                    if (midlet.platformRequest(appProperty != null ? appProperty
                            : "http://portal.example/banner_log.jsp?bid=ageswc71&tmp1=prin&tmp2=101")) {
                        midlet.notifyDestroyed();
                    }
                } catch (ConnectionNotFoundException ex) {}
                // After the request, control falls into the default branch, so choice 0 also
                // returns to the title.
                canvas.showNotify();
            default:
                next = 2;
                break;
            case 1:
                next = 2;
                break;
            }
            controller = next;
            step = 11;
            timer = 0;
        }
    }
    /**
     * The cursor sits at y 188 for the first item and 210 for the second; any other cursor value
     * draws no cursor.
     */
    private static void drawBanner () {
        offscreen.drawImage(imgBanner, 0, 0, 20);
        canvas.drawRegionClipped(0, 0, 240, 240, 0, 0);
        int x;
        int y;
        switch (menuCursor) {
        case 0:
            x = 60;
            y = 188;
            break;
        case 1:
            x = 60;
            y = 210;
            break;
        default:
            return;
        }
        drawCursor(x, y);
    }
    /**
     * Reads "cfg" as saveConfig writes it: byte 0 holds option i in bit i, then 15 big-endian ints
     * in mode-major order, five ranks per mode. Example: bytes 00 00 01 2C give a score of 300.
     * Without a record, all options and music are on and the defaults are saved with force set.
     */
    private static void loadConfig () {
        optionFlags = new boolean[3];
        highScores = new int[3][5];
        byte[] data;
        if ((data = loadRecord("cfg")) != null) {
            byte flags = data[0];
            for (int i = 0; i < 3; i++) {
                // flags % 2 together with flags /= 2 reads bit 0, then bit 1, then bit 2.
                optionFlags[i] = flags % 2 != 0;
                flags /= 2;
            }
            music = optionFlags[1];
            int pos = 1;
            for (int mode = 0; mode < 3; mode++) {
                for (int rank = 0; rank < 5; rank++) {
                    highScores[mode][rank] = 0;
                    for (int n = 0; n < 4; n++) {
                        highScores[mode][rank] <<= 8;
                        // & 0xff keeps a byte of 0x80 or more from sign-extending into the upper
                        // bits.
                        highScores[mode][rank] += data[pos++] & 0xff;
                    }
                }
            }
        } else {
            for (int mode = 0; mode < 3; mode++) {
                for (int rank = 0; rank < 5; rank++) {
                    highScores[mode][rank] = 0;
                }
            }
            for (int i = 0; i < 3; i++) {
                optionFlags[i] = true;
            }
            music = true;
            saveConfig(true);
        }
        setSoundMuted(!music);
    }
    /**
     * Writes the same layout loadConfig reads. Example: options on, off, on give byte 0 = 5, and a
     * score of 300 becomes 00 00 01 2C. force is passed straight to saveRecord.
     */
    private static void saveConfig (boolean force) {
        // 1 flag byte, then 3 x 5 scores as big-endian ints
        byte[] data = new byte[61];
        data[0] = 0;
        for (int i = 0; i < 3; i++) {
            if (optionFlags[i]) {
                data[0] |= (byte) (1 << i);
            }
        }
        int pos = 1;
        for (int mode = 0; mode < 3; mode++) {
            for (int rank = 0; rank < 5; rank++) {
                for (int shift = 24; shift >= 0; shift -= 8) {
                    data[pos++] = (byte) (highScores[mode][rank] >> shift & 0xff);
                }
            }
        }
        saveRecord("cfg", data, force);
    }
    /**
     * Inserts boardScore into the descending top five of gameMode: the first rank holding a
     * strictly lower score takes it, lower ranks shift down and the fifth drops out; a tie never
     * displaces an entry. Example: 500 400 300 200 100 with 350 gives 500 400 350 300 200. The
     * score is then cleared and the list saved with the current music setting.
     */
    private static void recordScore () {
        int rank = 0;
        while (rank < 5) {
            if (boardScore <= highScores[gameMode][rank]) {
                rank++;
                continue;
            }
            for (int i = 4; i > rank; i--) {
                highScores[gameMode][i] = highScores[gameMode][i - 1];
            }
            highScores[gameMode][rank] = boardScore;
            break;
        }
        boardScore = 0;
        optionFlags[1] = music;
        saveConfig(false);
    }
    /**
     * Draws capitals and digits from imgTextFont, 8 x 14 glyphs with A to Z at indexes 0 to 25 and
     * digits at 26 to 35; every character, a space included, advances 10 px. Example: '3' gives
     * index 29, source x 232.
     */
    private static void drawAlphabet (String text, int x, int y) {
        for (int n = 0; n < text.length(); n++) {
            char ch;
            if ((ch = text.charAt(n)) != ' ') {
                int index = 'A' <= ch && ch <= 'Z' ? ch - 65 : ch - 48 + 26;
                RegionDraw.drawRegion(offscreen, imgTextFont, 8 * index, 0, 8, 14, RegionDraw.MODE_NORMAL, x, y, 20);
            }
            x += 10;
        }
    }
    /**
     * Draws value right-aligned with x as its right edge, taking digits from the lowest upward and
     * stepping 10 px left for each, and returns the left edge. Zero still draws one digit.
     * Example: 42 at x 120 draws 2 at 110 and 4 at 100, returning 100.
     */
    public static int drawNumber (Graphics target, int value, int x, int y) {
        do {
            x -= 10;
            RegionDraw.drawRegion(target, imgFont, 8 * (value % 10), 0, 8, 14, RegionDraw.MODE_NORMAL, x, y, 20);
        } while ((value /= 10) > 0);
        return x;
    }
    /**
     * Drops the current sprite array before a new one is loaded and requests a collection.
     */
    private static void disposeImages () {
        sprite = null;
        System.gc();
    }
    /**
     * Plays sound effect index through playSoundAt with first argument 2.
     */
    private static void playSe (int index) {
        playSoundAt(2, sefx[index]);
    }
    private static void setMenu (int base, int count, int cursor) {
        menuBase = base;
        menuCount = count;
        menuCursor = cursor;
    }
    // a negative base means a horizontal menu
    private static boolean updateMenu () {
        // Returns true only on a confirm key; movement keys play effect 5 and wrap the cursor, and
        // both directions can apply in the same frame.
        if ((keysPressed & 0x10c20) != 0) {
            playSe(7);
            return true;
        }
        if (menuBase >= 0) {
            if ((keyTrigger & 0x1004) != 0) {
                // Adding count - 1 before the modulo steps back without going negative: count 4
                // and cursor 0 give 3.
                menuCursor = (menuCursor + menuCount - 1) % menuCount;
                playSe(5);
            }
            // With no forward key the method returns here; otherwise both branches share the
            // forward step below.
            if ((keyTrigger & 0x8100) == 0) {
                return false;
            }
        } else {
            if ((keyTrigger & 0x2010) != 0) {
                menuCursor = (menuCursor + menuCount - 1) % menuCount;
                playSe(5);
            }
            if ((keyTrigger & 0x4040) == 0) {
                return false;
            }
        }
        menuCursor = (menuCursor + 1) % menuCount;
        playSe(5);
        return false;
    }
    /**
     * Draws the items 30 px apart, white on the cursor row and grey elsewhere, and centres the 16
     * px cursor on the font height: a 20 px font puts it 2 px below the row top.
     */
    private static void drawMenu (int x, int y) {
        for (int i = 0; i < menuCount; i++) {
            drawResourceTextAt(i == menuCursor ? 16777215 : 12632256, menuBase + i, x + 20, y + i * 30);
        }
        drawCursor(x, y + menuCursor * 30 + (font.getHeight() - 16) / 2);
    }
    /**
     * Steps 0 to 3 are the paged title screens (attract animation, ranking, a text page, the key
     * table), 4 the main menu, 5 mode selection, 7 options, 8 the external link, 9 and 10 a
     * score-clear dialogue and its result, and 11 loads the title resources.
     */
    private static void updateTitle () {
        switch (renderStep) {
        case 0:
        case 1:
        case 2:
        case 3:
            if (renderStep == 0) {
                // (timerTitle + 1) & 0x1ff wraps after 511, so the animation replays every 512
                // frames; entering from another step restarts it at 0.
                timerTitle = lastStep != 0 ? 0 : timerTitle + 1 & 0x1ff;
                // Frame 0 resets both tweens and the wave animation; later fixed frames change
                // poses and velocities, and the additions below apply those velocities once per
                // frame.
                if (timerTitle == 0) {
                    titleActor.baseX = 54;
                    titleActor.baseY = 160;
                    titleActor.deltaY = 0;
                    titleActor.pose = 0;
                    titleProp.baseX = 240;
                    titleProp.baseY = 0;
                    titleProp.deltaX = 0;
                    titleProp.deltaY = 0;
                    animTitle.init(252);
                }
                if (timerTitle == 50) {
                    titleActor.pose = 1;
                }
                if (timerTitle == 80) {
                    titleProp.deltaX = -14;
                    titleProp.deltaY = 16;
                }
                if (timerTitle == 90) {
                    titleActor.pose = 2;
                    titleActor.deltaY = 5;
                    titleProp.deltaX = -2;
                    titleProp.deltaY = -2;
                }
                if (timerTitle == 100) {
                    titleProp.deltaX = -7;
                    titleProp.deltaY = 8;
                }
                if (timerTitle == 110) {
                    animTitle.setMode(1);
                }
                if (timerTitle == 170) {
                    animTitle.setMode(2);
                }
                if (timerTitle == 180) {
                    animTitle.setMode(3);
                }
                if (timerTitle == 200) {
                    titleActor.pose = 3;
                    titleActor.baseY = 240;
                    titleActor.deltaY = -4;
                }
                if (timerTitle == 220) {
                    titleActor.deltaY = 0;
                }
                titleActor.baseY += titleActor.deltaY;
                titleProp.baseX += titleProp.deltaX;
                titleProp.baseY += titleProp.deltaY;
                animTitle.step();
            }
            if (renderStep == 1) {
                if ((keysPressed & 0x1004) != 0) {
                    playSoundAt(2, sefx[5]);
                    // Adding 2 modulo 3 steps the ranking mode back by one: 0 gives 2.
                    rankingMode = (rankingMode + 2) % 3;
                }
                if ((keysPressed & 0x8100) != 0) {
                    playSoundAt(2, sefx[5]);
                    rankingMode = (rankingMode + 1) % 3;
                }
            }
            // Confirm on any of the four pages opens the main menu.
            if ((keysPressed & 0x10c20) != 0) {
                playSoundAt(2, sefx[7]);
                step = 4;
            }
            // left / right flip through the title pages; only going back reaches the ranking page
            if ((keysPressed & 0x2010) != 0) {
                playSoundAt(2, sefx[5]);
                // Adding 3 modulo 4 steps back by one page.
                step = (step + 3) % 4;
            }
            if ((keysPressed & 0x4040) != 0) {
                playSoundAt(2, sefx[5]);
                step = (step + 1) % 4;
                if (step == 1) {
                    step = 2;
                    return;
                }
            }
            break;
        case 4:
            // Set-up runs only on the first frame of the step, detected through lastStep.
            if (lastStep != 4) {
                setMenu(79, 4, 0);
                startPlayerPair(musm[0], null);
            }
            if (updateMenu()) {
                // Menu rows map to mode selection, options, the external link and back to the
                // attract page.
                int[] nextSteps = {5, 7, 8, 0};
                step = nextSteps[menuCursor];
                if (step == 0) {
                    stopAllSound();
                    playSoundAt(2, sefx[7]);
                }
                if (step == 0) {
                    stopAllSound();
                    playSoundAt(2, sefx[7]);
                    return;
                }
            }
            break;
        case 5:
            if (lastStep != 5) {
                // A base of -1 makes the three-item menu horizontal, moved with left and right.
                setMenu(-1, 3, 0);
            }
            if (updateMenu()) {
                menuCursor = 0;
                stopAllSound();
                playSoundAt(2, sefx[7]);
                gameMode = menuCursor;
                // stage is three times menuCursor, and timerFall shrinks as the stage grows: stage
                // 0 gives 150 / 3 = 50, stage 4 gives 150 / 7 = 21.
                stage = menuCursor * 3;
                boardScore = 0;
                timerFall = 150 / (stage + 3);
                controller = 3;
                // Step 3 of the stage loader reads the stage's graphics before anything is shown.
                step = 3;
            }
            menuCursor = 0;
            return;
        case 7:
            if (lastStep != 7) {
                setMenu(79, 4, 0);
                startPlayerPair(musm[0], null);
            }
            // Keeps option 1 equal to music, which key 1 can toggle at any time in updateGame.
            optionFlags[1] = music;
            if ((keysPressed & 2) != 0) {
                playSe(7);
            }
            // A confirm key, left or right changes the row under the cursor; up and down only move
            // it.
            if (!updateMenu() && (keysPressed & 0x6050) == 0) {
                break;
            }
            // Row 3 is the exit row: only confirm leaves it, saving the options without force.
            if (menuCursor == 3) {
                if ((keysPressed & 0x10c20) != 0) {
                    step = 4;
                    timer = 0;
                    saveConfig(false);
                    return;
                }
                break;
            }
            // Re-reading option 1 after the toggle applies a music change at once.
            optionFlags[menuCursor] = !optionFlags[menuCursor];
            music = optionFlags[1];
            setSoundMuted(!music);
            return;
        case 8:
            // Same link request as the banner screen, then back to the attract page.
            try {
                String appProperty = midlet.getAppProperty("AGES-MNT-TOP-URL");
                if (midlet.platformRequest(appProperty != null ? appProperty
                        : "http://portal.example/banner_log.jsp?bid=ageswc71&tmp1=prin&tmp2=101")) {
                    midlet.notifyDestroyed();
                }
            } catch (ConnectionNotFoundException ex) {}
            canvas.showNotify();
            step = 0;
            return;
        case 9:
            if (lastStep != 9) {
                // Two-item dialogue that opens with the cursor on the second item, which keeps the
                // scores.
                setMenu(87, 2, 1);
            }
            if (updateMenu()) {
                int next;
                // Item 0 zeroes all 15 scores and shows the result page, item 1 returns to
                // options; the record is saved in both cases.
                if (menuCursor == 0) {
                    for (int mode = 0; mode < 3; mode++) {
                        for (int rank = 0; rank < 5; rank++) {
                            highScores[mode][rank] = 0;
                        }
                    }
                    next = 10;
                } else {
                    next = 7;
                }
                step = next;
                timer = 0;
                saveConfig(false);
                return;
            }
            break;
        case 10:
            if ((keysPressed & 0x10c20) != 0) {
                step = 7;
                timer = 0;
            }
            break;
        case 11:
            // Sprites 0 to 7 and the title music come from resource 6, then sprite 8 from resource
            // 9. If either close fails, step 11 stays set and the whole load repeats next frame.
            disposeImages();
            sprite = new Image[9];
            openResource(6);
            for (int i = 0; i < 8; i++) {
                sprite[i] = readImage();
            }
            musm[0] = loadMidiPlayer();
            if (!closeResource()) {
                System.gc();
                return;
            }
            openResource(9);
            sprite[8] = readImage();
            if (closeResource()) {
                // Reaching the title this way records the score of the game just left, and the
                // ranking page then shows that game's mode.
                recordScore();
                rankingMode = gameMode;
                gameMode = 0;
                step = 0;
                timer = 0;
            }
            System.gc();
            return;
        default:
            break;
        }
    }
    /**
     * Draws the scrolling background and the current page; pages from 1 onward sit inside a framed
     * panel, and pages 0 to 3 get blinking page arrows.
     */
    private static void drawTitle () {
        // The background tile is stacked four times into the offscreen buffer only when the
        // previous step was 11 or 6.
        if (lastStep == 11 || lastStep == 6) {
            for (int i = 0; i < 4; i++) {
                offscreen.drawImage(sprite[2], 0, i * sprite[2].getHeight(), 20);
            }
        }
        // The source y runs from tile height - 1 down to 0 and wraps, one pixel per frame, so the
        // stacked tiles appear to scroll downward.
        canvas.drawRegionClipped(0, sprite[2].getHeight() - frameCount % sprite[2].getHeight() - 1, 240, 240, 0, 0);
        if (renderStep != 0) {
            screenGraphics.setColor(16744512);
            screenGraphics.drawRect(8, 8, 223, 223);
            screenGraphics.setColor(8405024);
            screenGraphics.drawRect(9, 9, 221, 221);
            screenGraphics.setColor(4235328);
            screenGraphics.fillRect(10, 10, 220, 220);
        }
        switch (renderStep) {
        case 0:
            // The actor sheet holds 132 x 80 frames stacked vertically, one per pose.
            RegionDraw.drawRegion(screenGraphics, sprite[3], 0, titleActor.pose * 80, 132, 80, RegionDraw.MODE_NORMAL, titleActor.baseX, titleActor.baseY, 20);
            screenGraphics.drawImage(sprite[4], titleProp.baseX, titleProp.baseY, 20);
            animTitle.draw(sprite[5]);
            screenGraphics.drawImage(sprite[0], 15, 12, 20);
            screenGraphics.drawImage(sprite[0], 15 + sprite[0].getWidth(), 12, 20);
            screenGraphics.drawImage(sprite[1], 203, 57, 20);
            screenGraphics.drawImage(sprite[7], 120, 240, 33);
            drawTextBuffered("PRESS KETTEI KEY", 41, 102);
            screenGraphics.drawImage(sprite[8], 33, 66, 20);
            break;
        case 1:
            drawResourceTextToBufferCentered(16776960, 39, 20);
            // Scores are right-aligned at x 208 (anchor 24 is TOP | RIGHT), 32 px apart from y 72.
            drawResourceTextToBufferCentered(16777215, 41 + rankingMode, 48);
            for (int i = 0; i < 5; i++) {
                drawResourceTextAt(14737536, 45 + i, 32, 72 + 32 * i);
                drawTextToBuffer(14745568, new StringBuffer().append("").append(highScores[rankingMode][i]).toString(), 208, 72 + 32 * i, 24);
            }
            break;
        case 2: {
            drawResourceTextToBufferCentered(16776960, 50, 20);
            int color = 16777215;
            drawTextAt(16777215, "\u843d\u3061\u7269\u30b2\u30fc\u30e0\u306e\u6c7a\u5b9a\u7248", 40, 164);
            drawTextAt(color, "\u52e2\u305e\u308d\u3044\u3002", 40, 136);
            drawTextAt(color, "\u304a\u306a\u3058\u307f\u306e\u6575\u30ad\u30e3\u30e9\u3082", 40, 108);
            drawTextAt(color, "\u304c\u767b\u5834\u3002", 40, 80);
            drawTextAt(color, "1992\u5e74\u306b\u30a2\u30fc\u30b1\u30fc\u30c9\u7248", 40, 52);
            break;
        }
        case 3: {
            drawResourceTextToBufferCentered(16776960, 57, 20);
            String[][] rows = {{"\uff79\uff6f\uff83\uff72,*,#,5 ", "...", "\u53f3\u56de\u8ee2"},
                    {"\u2191,2,0 ", ".......", "\u5de6\u56de\u8ee2"},
                    {"\u2193,8 ", ".......", "\u3077\u3088\u843d\u4e0b"},
                    {"\u2190,4 ", ".....", "\u3077\u3088\u5de6\u79fb\u52d5"},
                    {"\u2192,6 ", ".....", "\u3077\u3088\u53f3\u79fb\u52d5"},
                    {"1 ", ".......", "\uff7b\uff73\uff9d\uff84\uff9eON/OFF"}};
            int color = 16777215;
            // The widest of the six rows, measured with the placeholder dots, sets the block
            // width; the dots are then rebuilt per row so each key and action spread across that
            // width.
            int maxWidth = 0;
            int dotWidth = font.stringWidth(".");
            int[] dotCounts = new int[6];
            for (int r = 0; r < 6; r++) {
                int width = 0;
                for (int c = 0; c < 3; c++) {
                    width += font.stringWidth(rows[r][c]);
                }
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }
            // Centres the block: maxWidth 180 gives left 30 and right 210.
            int left = (240 - maxWidth) / 2;
            int right = left + maxWidth;
            // fill the gap between key and action with dots
            for (int r = 0; r < 6; r++) {
                // Example: maxWidth 180, key plus action 120 px wide and a 4 px dot give 15 dots;
                // integer division can leave a gap narrower than one dot.
                dotCounts[r] = (maxWidth - font.stringWidth(new StringBuffer().append(rows[r][0]).append(rows[r][2]).toString()))
                        / dotWidth;
                rows[r][1] = "";
                for (int n = 0; n < dotCounts[r]; n++) {
                    rows[r][1] = new StringBuffer().append(rows[r][1]).append(".").toString();
                }
                int y = 52 + 28 * r;
                drawTextAt(color, rows[r][0], left, y);
                drawTextToBufferAt(color, new StringBuffer().append(rows[r][1]).append(rows[r][2]).toString(), right, y);
            }
            break;
        }
        case 4:
            drawResourceTextAt(16777215, 65, 20, 24);
            drawResourceTextAt(16777215, 67, 20, 52);
            // Same layout as drawMenu, but at x 12 for the cursor and from y 100.
            for (int i = 0; i < menuCount; i++) {
                drawResourceTextAt(i == menuCursor ? 16777215 : 12632256, menuBase + i, 32, 100 + i * 30);
            }
            drawCursor(12, 100 + menuCursor * 30 + (font.getHeight() - 16) / 2);
            break;
        case 5: {
            drawResourceTextAt(16777215, 66, 20, 24);
            drawResourceTextAt(16777215, 67, 20, 52);
            screenGraphics.drawImage(sprite[6], 25, 140, 20);
            // All three mode portraits are drawn dimmed at alpha 96, then the selected one is
            // drawn again at full strength on white.
            for (int i = 2; i >= 0; i--) {
                drawStageLabel(screenGraphics, 30 + i * 66, 94, i * 3);
                drawPortrait(30 + i * 66, 104, i * 3, 0, 0, 96);
            }
            drawPortrait(30 + menuCursor * 66, 104, menuCursor * 3, 0, 16777215, 255);
            String[] lines = {"\u88fd\u54c1\u7248\u3067\u306f",
                    "\u300c\u3075\u3064\u3046\u300d\u300c\u3080\u305a\u3044\u300d\u3082",
                    "\u3048\u3089\u3079\u308b\u3088\u3002"};
            // The note shows for 51 of every 60 frames, so it blinks.
            if (frameCount % 60 <= 50) {
                drawTextToBufferCentered(16777215, lines[0], 160);
                drawTextToBufferCentered(16777215, lines[1], 184);
                drawTextToBufferCentered(16777215, lines[2], 208);
            }
            break;
        }
        case 7: {
            drawResourceTextToBufferCentered(16777215, 68, 32);
            int i;
            for (i = 0; i < 3; i++) {
                drawResourceTextAt(16777215, 69 + i, 32, 72 + 28 * i);
                int color;
                int label;
                // Set and clear options differ in colour and in label text: 72 + i when set, 75 +
                // i when clear, right-aligned at x 220.
                if (optionFlags[i]) {
                    color = 16777152;
                    label = 72;
                } else {
                    color = 12632319;
                    label = 75;
                }
                drawResourceTextToBuffer(color, label + i, 220, 72 + 28 * i, 24);
            }
            // After the loop i is 3, so the exit row sits below the three options, 28 px apart
            // like the cursor steps.
            drawResourceTextAt(16744576, 78, 32, 72 + 28 * i);
            drawCursor(14, 72 + menuCursor * 28 + (font.getHeight() - 16) / 2);
            break;
        }
        case 9:
        case 10:
            drawResourceTextToBufferCentered(16777215, 95, 32);
            if (renderStep == 9) {
                drawResourceTextToBufferCentered(16777215, 97, 60);
                drawMenu(72, 156);
                break;
            }
            drawResourceTextToBufferCentered(16777215, 96, 60);
            break;
        default:
            break;
        }
        // blinking page arrows
        if (renderStep <= 3) {
            screenGraphics.setColor(16777215);
            // Bit 4 of frameCount toggles every 16 frames; in one phase left and right arrows show
            // on every page, in the other up and down arrows show only on the ranking page, where
            // up and down change the mode.
            if ((frameCount & 0x10) == 0) {
                for (int i = 0; i < 6; i++) {
                    // Line i spans 120 - i to 120 + i at x = i, so the six lines form a triangle
                    // pointing at the screen edge.
                    screenGraphics.drawLine(i, 120 - i, i, 120 + i);
                    screenGraphics.drawLine(239 - i, 120 - i, 239 - i, 120 + i);
                }
            } else if (renderStep == 1) {
                for (int i = 0; i < 6; i++) {
                    screenGraphics.drawLine(120 - i, i, 120 + i, i);
                    screenGraphics.drawLine(120 - i, 239 - i, 120 + i, 239 - i);
                }
            }
        }
    }
    /**
     * Battle controller: step 6 loads, 0 runs the start animation, 1 plays, 2 and 3 end a lost
     * game, 4 and 5 end a won stage, and 7 is the pause. timer advances before the switch, so
     * loadGame sees renderTimer count 0, 1, 2 and so on.
     */
    private static void updateGame () {
        timer++;
        if (renderStep == 6) {
            loadGame();
            return;
        }
        // A pause comes from command bit 0x20000 or a paused app; the saved timer is renderTimer,
        // the value from before this frame's increment, so resuming repeats this frame's step.
        if (renderStep != 7 && ((commandResult & 0x20000) != 0 || appPaused)) {
            GameMidlet.display.vibrate(0);
            setSoundMuted(true);
            setSoftKeys("再開", null);
            pausedController = renderer;
            pausedStep = renderStep;
            pausedTimer = renderTimer;
            step = 7;
            timer = 0;
            return;
        }
        switch (renderStep) {
        case 0: // START
            if (renderTimer == 0)
                startPlayerPair(musm[0], musm[1]);
            if (character.update()) {
                board[0].startGarbage();
                board[1].startGarbage();
                playSoundAt(2, sefx[11]);
                step = 1;
            }
            // The clock is re-based on every start frame, so play time counts from the first PLAY
            // frame.
            timeBackStage = System.currentTimeMillis();
            timeSec = 0L;
            timeMillis = 0L;
            break;
        case 1: // PLAY
            // Adding the difference between samples, rather than comparing with a start time, lets
            // resume drop the paused time by re-basing timeBackStage. Example: two samples 1000 ms
            // apart add 1000 to timeMillis.
            if (frameCount % 8 == 0) {
                timeSec = System.currentTimeMillis();
                timeMillis += timeSec - timeBackStage;
                timeBackStage = timeSec;
                // the trial ends after 90 seconds
                if (timeMillis > 90000L) {
                    controller = 7;
                    step = 0;
                    timer = 0;
                }
            }
            character.update();
            updateBattle();
            break;
        case 2: // GAMEOVER1
            character.update();
            // The player lost: the loser's fill animation runs first, then the winner's result
            // animation, which receives keysPressed, then controller 5.
            if (!board[loserIndex].animateFill()) {
                step = 3;
                timer = 0;
            }
            break;
        case 3: // GAMEOVER2
            character.update();
            if (!board[winnerIndex].animateResult(keysPressed)) {
                controller = 5;
                step = 1;
                timer = 0;
            }
            break;
        case 4: // CLIMAX1
            character.update();
            if (!board[loserIndex].animateFill()) {
                // Only on a stage win does the winner's finishGame run before its result
                // animation.
                board[winnerIndex].finishGame();
                step = 5;
                timer = 0;
            }
            break;
        case 5: // CLIMAX2
            character.update();
            if (!board[winnerIndex].animateResult(keysPressed)) {
                // After stage 2 the loader gets stage 16, which it starts at the story; after
                // stage 15 controller 6 loads its pages; otherwise the next stage is loaded with a
                // new timerFall, such as 150 / 8 = 18 for stage 5.
                if (stage == 2) {
                    controller = 3;
                    step = 3;
                    timer = 0;
                    stage = 16;
                    break;
                }
                if (stage == 15) {
                    controller = 6;
                    step = 2;
                    timer = 0;
                    break;
                }
                controller = 3;
                step = 3;
                timer = 0;
                stage++;
                timerFall = 150 / (stage + 3);
            }
            break;
        case 7: // PAUSE
            if (commandResult != 0) {
                if ((commandResult & 0x20000) != 0) {
                    setSoftKeys("休憩", null);
                    controller = pausedController;
                    step = pausedStep;
                    timer = pausedTimer;
                    timeBackStage = System.currentTimeMillis();
                    timeSec = timeBackStage;
                }
                setSoundMuted(!music);
            }
            break;
        default:
            break;
        }
        // Any change of controller stops all sound, clears the soft keys and keeps the player's
        // score for the next board start and for recordScore.
        if (controller != renderer) {
            stopAllSound();
            setSoftKeys(null, null);
            boardScore = board[0].score;
        }
    }
    /**
     * Loads the battle over five frames chosen by renderTimer: free sprites, open resource 4, read
     * two images, read four music players, then close. A good close sets up both boards and moves
     * to step 0; timer is reset to 0 in both outcomes, so a failed close restarts the sequence
     * from frame 0.
     */
    private static void loadGame () {
        switch (renderTimer) {
        case 0:
            disposeImages();
            sprite = new Image[2];
            return;
        case 1:
            openResource(4);
            return;
        case 2:
            for (int i = 0; i < sprite.length; i++)
                sprite[i] = readImage();
            break;
        case 3:
            musm[0] = loadMidiPlayer();
            musm[1] = loadMidiPlayer();
            musm[2] = loadMidiPlayer();
            musm[3] = loadMidiPlayer();
            return;
        case 4:
            if (closeResource()) {
                character.setPosition(120, 160);
                PuyoField.faceX = stage;
                PuyoField.faceIndex = 0;
                // 11 bytes of opponent parameters per stage
                int[] puTemp = new int[11];
                int k = stage * 11;
                int j = 0;
                // Row k = stage * 11 (stage 2 starts at byte 22): bytes 0, 2, 3 and the last six
                // are read unsigned, bytes 1 and 4 signed, and several are scaled by 4 or 2 before
                // they reach board 1.
                puTemp[j++] = (stageTable[k++] & 0xff) * 4;
                puTemp[j++] = stageTable[k++] * 4;
                puTemp[j++] = (stageTable[k++] & 0xff) * 2;
                puTemp[j++] = stageTable[k++] & 0xff;
                puTemp[j++] = stageTable[k++];
                for (int n = 0; n < 6; n++) {
                    puTemp[j++] = (stageTable[k++] & 0xff) * 4;
                }
                // Clearing remain restarts the shared piece sequence for both boards.
                for (int i = 0; i < 128; i++) {
                    remain[i] = false;
                }
                // Board 0 keeps the carried score and gets no parameter row; board 1 starts from 0
                // with the stage row.
                board[0].start(timerFall, boardScore, null);
                board[1].start(timerFall, 0, puTemp);
                // -1 marks that no board has failed yet.
                winnerIndex = -1;
                loserIndex = -1;
                setSoftKeys("休憩", null);
                step = 0;
            }
            timer = 0;
            break;
        default:
            break;
        }
    }
    /**
     * Updates board 0 and then board 1 with the same key bits: confirm, up and key 0 from
     * keysPressed, left and right from keyTrigger, down from keyState. The first board whose
     * update returns false has lost; the loop stops there, so the other board is not updated that
     * frame.
     */
    private static void updateBattle () {
        for (int i = 0; i < 2; i++) {
            if (!board[i].update(keysPressed & 0x11c25 | keyTrigger & 0x6050 | keyState & 0x8100)) {
                loserIndex = i;
                winnerIndex = i ^ 1;
                stopAllSound();
                // A failed board 1 means the player won and goes to CLIMAX with effect 10; a
                // failed board 0 goes to GAMEOVER with effect 8.
                if (i == 1) {
                    playSoundAt(2, sefx[10]);
                    step = 4;
                    timer = 0;
                } else {
                    playSoundAt(2, sefx[8]);
                    step = 2;
                    timer = 0;
                }
                break;
            }
        }
        // The shared face and music helpers run on every PLAY frame, including the one that ends
        // the game.
        PuyoField.updateFace(board[0], board[1]);
        PuyoField.updateMusic(board[0]);
    }
    /**
     * On frame 0 of step 0 the static layout is composed into the offscreen buffer. On steps 0 to
     * 5 the boards draw into that buffer, drawRegionClipped is called, the face, character and
     * fields follow on the screen graphics, and the clock is drawn into the buffer last.
     */
    private static void drawPlayfield () {
        switch (renderStep) {
        case 0: // STARTED
            if (renderTimer == 0) {
                // The background tile is repeated until the 240 x 240 screen is covered.
                for (int x = 0; x < 240; x += imgBackgrounds[0].getWidth()) {
                    for (int y = 0; y < 240; y += imgBackgrounds[0].getHeight()) {
                        offscreen.drawImage(imgBackgrounds[0], x, y, 20);
                    }
                }
                // Each side gets 2 x 6 well tiles of 48 x 32 px starting at y 39: x 0 and 48 on
                // the left, 144 and 192 on the right.
                for (int x = 1; x >= 0; x--)
                for (int y = 5; y >= 0; y--) {
                    offscreen.drawImage(imgBackgrounds[1], x * 48, y * 32 + 39, 20);
                    offscreen.drawImage(imgBackgrounds[1], x * 48 + 144, y * 32 + 39, 20);
                }
                // Black panels behind the score strip, the next box and two narrow slots, then the
                // stage label and the SCORE and NEXT captions.
                offscreen.setColor(0);
                offscreen.fillRect(0, 4, 240, 20);
                offscreen.fillRect(100, 75, 42, 18);
                offscreen.fillRect(100, 39, 16, 32);
                offscreen.fillRect(125, 39, 16, 32);
                drawStageLabel(offscreen, 96, 100, stage);
                drawAlphabet("SCORE", 96, 8);
                drawAlphabet("NEXT", 102, 77);
            }
            break;
        case 1: // PLAY
        case 2: // GAMEOVER1
        case 3: // GAMEOVER2
        case 4: // CLIMAX1
        case 5: // CLIMAX2
            break;
        case 7: // PAUSE
            // The pause redraws the well tiles on the screen graphics over the buffer, PAUSE
            // blinks every 16 frames, and the default return means drawBoard and drawField are not
            // called.
            canvas.drawRegionClipped(0, 0, 240, 240, 0, 0);
            for (int x = 1; x >= 0; x--)
            for (int y = 5; y >= 0; y--) {
                screenGraphics.drawImage(imgBackgrounds[1], x * 48, y * 32 + 39, 20);
                screenGraphics.drawImage(imgBackgrounds[1], x * 48 + 144, y * 32 + 39, 20);
            }
            PuyoField.drawFace();
            drawCharacter(character);
            if ((renderTimer & 0x10) == 0) {
                drawTextBuffered("PAUSE", 24, 100);
                drawTextBuffered("PAUSE", 168, 100);
            }
        default:
            return;
        }
        board[0].drawBoard();
        board[1].drawBoard();
        canvas.drawRegionClipped(0, 0, 240, 240, 0, 0);
        PuyoField.drawFace();
        drawCharacter(character);
        board[0].drawField();
        board[1].drawField();

        // remaining trial seconds
        offscreen.setColor(0);
        offscreen.fillRect(96, 179, 49, 18);
        // sec is the tens digit of the remaining seconds and mil the ones digit. Example:
        // timeMillis 25300 leaves 64700 ms, giving 6 and 4, drawn right-aligned at 120 and 132 as
        // 64.
        if (timeMillis <= 90000L) {
            int sec = (int) ((90000L - timeMillis) / 10000L);
            int mil = (int) ((90000L - timeMillis) / 1000L % 10L);
            drawNumber(offscreen, sec, 120, 181);
            drawNumber(offscreen, mil, 132, 181);
            return;
        }
        // Once the limit is passed both digits show 0.
        drawNumber(offscreen, 0, 120, 181);
        drawNumber(offscreen, 0, 132, 181);
    }
    /**
     * Gives both boards one piece sequence: a caller reaching index n with no pending pair rolls a
     * new pair and marks it pending, and the next caller at n gets the same pair and clears the
     * mark. Stages below 3 use 4 colours, later ones 5. The next index wraps with & 127, which
     * needs the ring length to be a power of two: n 127 returns 0.
     */
    public static int spawnPiece (int n, int[] puyo) {
        if (remain[n])
            remain[n] = false;
        else {
            puyoStack[n][0] = (byte) randomInt(stage < 3 ? 4 : 5);
            puyoStack[n][1] = (byte) randomInt(stage < 3 ? 4 : 5);
            remain[n] = true;
        }
        puyo[0] = puyoStack[n][0];
        puyo[1] = puyoStack[n][1];
        return (n + 1) & (puyoStack.length - 1);
    }
    /**
     * Controller 5, reached after a lost game: step 1 loads one image from resource 7, retrying
     * each frame until the close succeeds, then step 0 waits for any key and moves to the banner.
     */
    private static void updatePlayStart () {
        switch (renderStep) {
        case 0:
            if (keysPressed != 0) {
                controller = 7;
                step = 0;
                timer = 0;
            }
            break;
        case 1:
            disposeImages();
            sprite = new Image[1];
            openResource(7);
            sprite[0] = readImage();
            if (closeResource()) {
                setMenu(87, 2, 0);
                step = 0;
                timer = 0;
            }
            System.gc();
            return;
        default:
            break;
        }
    }
    /**
     * The image goes into the offscreen buffer only on the first frame after the load step.
     */
    private static void drawPlayStart () {
        if (lastStep == 1)
            offscreen.drawImage(sprite[0], 0, 0, 20);

        canvas.drawRegionClipped(0, 0, 240, 240, 0, 0);
    }
    /**
     * Controller 6, reached after stage 15: step 2 loads two images from resource 7 past its first
     * block, step 0 lasts until timer 240 or confirm, and step 1 until 304 or confirm, then title
     * step 11. timer is incremented first, so step 0 ends on its 240th frame.
     */
    private static void updateIntro () {
        timer++;
        int next;
        switch (renderStep) {
        case 0:
            if (timer != 240 && (keysPressed & 0x10c20) == 0) return;
            next = 1;
            break;
        case 1:
            if (timer != 304 && (keysPressed & 0x10c20) == 0) return;
            controller = 2;
            next = 11;
            break;
        case 2:
            disposeImages();
            sprite = new Image[2];
            openResource(7);
            skipBlocks(1);
            sprite[0] = readImage();
            sprite[1] = readImage();
            if (closeResource()) {
                step = 0;
                timer = 0;
            }
            System.gc();
            return;
        default:
            return;
        }
        step = next;
        timer = 0;
    }
    private static void drawIntro () {
        switch (renderStep) {
        case 0:
            if (lastStep != 0) {
                offscreen.setColor(0);
                offscreen.fillRect(0, 0, 240, 240);
                offscreen.drawImage(sprite[0], 120, 120, 3);
            }
            // Lines appear at renderTimer 16 and 64; each reveal redraws every line so far, 29 px
            // apart from y 172.
            if (renderTimer % 48 == 16 && renderTimer < 112) {
                for (int i = (renderTimer - 16) / 48; i >= 0; i--)
                    drawResourceTextCentered(16777215, 89 + i, 172 + i * 29);
            }
            break;
        case 1:
            if (lastStep != 1) {
                offscreen.setColor(0);
                offscreen.fillRect(0, 0, 240, 240);
            }
            if (renderTimer % 32 == 16 && renderTimer < 144) {
                for (int i = (renderTimer - 16) / 32; i >= 0; i--)
                    drawResourceTextCentered(16777215, 91 + i, 48 * i + 24);
            }
            break;
        default:
            break;
        }
        canvas.drawRegionClipped(0, 0, 240, 240, 0, 0);
    }
    /**
     * Controller 3: step 3 loads the stage's story graphics and music, 0 shows the stage card, 1
     * runs the script, and 2 hands over to the battle loader, or the title for stage 16, and from
     * stage 1 on to the banner instead. timer is incremented first; steps that break out of the
     * switch set timer to next.
     */
    private static void updateStageLoad () {
        timer++;
        int next;
        switch (renderStep) {
        case 0:
            // The card lasts until renderTimer 75 or a confirm key.
            if (renderTimer != 75 && (keysPressed & 0x10c20) == 0) return;
            step = 1;
            next = 0;
            break;
        case 1: // story before the stage
            if (lastStep != 1 && stage < 16) {
                startPlayerPair(musm[0], musm[1]);
            }
            if (stageScript()) {
                step = 2;
                next = 0;
                break;
            }
            return;
        case 2: {
            // For the first four frames the step only reapplies the mute state.
            if (renderTimer < 4) {
                setSoundMuted(!music);
                return;
            }
            stopAllSound();
            setSoundMuted(!music);
            if (stage < 16) {
                controller = 4;
                step = 6;
            } else {
                controller = 2;
                step = 11;
            }
            timer = 0;
            // the trial ends after the first lesson
            if (stage >= 1) {
                controller = 7;
                step = 0;
                timer = 0;
            }
            // When stage 1's script ran to its end (talkEnd 2), the request is put back to this
            // step with timer + 1 until renderTimer reaches 65, so the story stays drawn that long
            // before the banner.
            if (stage == 1) {
                switch (talkEnd) {
                case 1:
                    return;
                case 2:
                    if (renderTimer < 65) {
                        controller = renderer;
                        step = renderStep;
                        timer = renderTimer + 1;
                    }
                    return;
                default:
                    return;
                }
            }
            return;
        }
        case 3: { // load
            talkEnd = 0;
            disposeImages();
            // vB marks which of the 15 sheets to decode; the rest are skipped in file order.
            // Sheets 5 and 6 hold the frames of actors 0 and 2 (ids 16 and 17), so every stage
            // loads them, and each stage adds the sheets its own actor's frames fall on, computed
            // as in drawMessage: stage 1, id 1 at column 3 row 6, gives sheet 14.
            boolean[] vB = new boolean[15];
            vB[1] = true;
            vB[5] = true;
            vB[6] = true;
            switch (stage) {
            case 0: vB[3] = true; vB[4] = true; break;
            case 1: vB[14] = true; break;
            case 2: vB[12] = true; break;
            case 3: vB[7] = true; break;
            case 4: vB[2] = true; break;
            case 5: vB[13] = true; break;
            case 6: vB[4] = true; break;
            case 7: vB[9] = true; break;
            case 8: vB[11] = true; vB[12] = true; break;
            case 9: vB[14] = true; break;
            case 10: vB[3] = true; break;
            case 11: vB[8] = true; break;
            case 12: vB[8] = true; break;
            case 13: vB[0] = true; break;
            case 14: vB[8] = true; break;
            case 15:
            case 16: vB[10] = true; break;
            default: break;
            }
            sprite = new Image[15];
            openResource(5);
            musm[0] = loadMidiPlayer();
            musm[1] = loadMidiPlayer();
            // Block order in resource 5: two music players, sheet 0, sheets 2 to 14, then the
            // backdrops; sheet 1 is the backdrop and is read last.
            if (vB[0]) sprite[0] = readImage(); else skipBlocks(1);

            for (int i = 2; i < 15; i++)
                if (vB[i]) sprite[i] = readImage(); else skipBlocks(1);

            // Skips stage / 11 + stage / 15 backdrops: none for stages 0 to 10, one for 11 to 14,
            // two for 15 and 16.
            skipBlocks(stage / 11 + stage / 15);
            sprite[1] = readImage();
            if (closeResource()) {
                // Actor 0 gets id 16, actor 1 the stage (16 mapped to 15) and actor 2 id 17; these
                // ids index CHARACTER_FRAMES.
                for (int i = talkObj.length - 1; i >= 0; i--) {
                    Tween t;
                    if (i == 0) {
                        t = new Tween(16);
                    } else if (i == 1) {
                        t = new Tween(stage == 16 ? 15 : stage);
                    } else {
                        t = new Tween(17);
                    }
                    talkObj[i] = t;
                }
                talkCont = 0;
                talkWidth = 0;
                talkWait = 0;
                talkRun = 0;
                if (stage < 16) {
                    step = 0;
                    // Stages 0 and 3 start the card at timer 30, past the slide-in; stage 16 skips
                    // the card and goes straight to the story.
                    timer = stage != 0 && stage != 3 ? 0 : 30;
                } else {
                    step = 1;
                    timer = 0;
                }
            }
            System.gc();
            return;
        }
        default:
            return;
        }
        timer = next;
    }
    /**
     * Step 0 draws the stage card; steps 1 and 2 draw the story.
     */
    private static void drawStageLoad () {
        switch (renderStep) {
        case 0: {
            if (lastStep != 0) {
                for (int x = 0; x < 240; x += imgBackgrounds[2].getWidth()) {
                    for (int y = 0; y < 240; y += imgBackgrounds[2].getHeight()) {
                        offscreen.drawImage(imgBackgrounds[2], x, y, 20);
                    }
                }
            }
            // The title is drawn into the buffer once, at renderTimer 40, centred at 10 px per
            // character: "LESSON 1" has 8 characters, so x = 120 - 40 + 1 = 81. Stages 3 to 14
            // show as STAGE 1 to 12.
            if (renderTimer == 40) {
                String title;
                if (stage < 3) {
                    title = new StringBuffer().append("LESSON ").append(stage + 1).toString();
                } else if (stage == 15) {
                    title = "FINAL STAGE";
                } else {
                    title = new StringBuffer().append("STAGE ").append(stage - 2).toString();
                }
                drawAlphabet(title, 120 - title.length() * 5 + 1, 72);
            }
            canvas.drawRegionClipped(0, 0, 240, 240, 0, 0);

            // Lessons show three portraits (0 to 2) and stages thirteen (3 to 15), 60 px apart.
            int count;
            int first;
            if (stage < 3) {
                count = 2;
                first = 0;
            } else {
                count = 12;
                first = 3;
            }
            // offT puts the current stage's 48 px cell at x 96, centred on 120; for the first 30
            // frames it starts 60 px further right and moves 2 px per frame into place. Example:
            // stage 4 gives offT 36, so cell 1 lands at 96.
            int offT = -(stage - first) * 60 - 24 + 120;
            if (renderTimer < 30) offT -= renderTimer * 2 - 60;
            screenGraphics.setColor(0);
            for (; count >= 0; count--) {
                screenGraphics.fillRect(offT + count * 60, 103, 48, 34);
                // Portraits of stages already passed use column 2 and are dimmed; the current and
                // later ones are drawn in full.
                if (first + count >= stage)
                    drawPortrait(offT + count * 60, 103, first + count, 0, 0, 255);
                else
                    drawPortrait(offT + count * 60, 103, first + count, 2, 0, 96);
            }
            // From frame 40 a frame around the current cell blinks, on for 4 frames and off for 4.
            if (renderTimer >= 40 && (renderTimer & 4) != 0) {
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(offT + (stage - first) * 60, 103, 47, 33);
                return;
            }
            break;
        }
        case 1:
        case 2:
            drawMessage();
            break;
        default:
            break;
        }
    }
    // runs the stage's story script; the low two bits of an opcode pick the character
    private static boolean stageScript () {
        byte[] script = stageScripts[stage];
        // A confirm key skips the rest of the script at once.
        if ((keysPressed & 0x10c20) != 0) {
            talkEnd = 1;
            return true;
        }
        // talkWait counts down frames. When it runs out, opcodes are executed until one of them
        // sets a new wait. All script durations are in units of 2 frames. A byte of -1 ends the
        // script, and talkEnd = 2 records that it ran to the end, while a key press gives talkEnd
        // = 1.
        if (--talkWait <= 0) {
            GameMidlet.display.vibrate(0);
            while (talkWait <= 0) {
                byte op;
                if ((op = script[talkRun++]) == -1) {
                    talkEnd = 2;
                    return true;
                }
                // Operands follow the opcode byte; each case leaves talkRun on the next opcode.
                int who = op & 3;
                Tween t = talkObj[who];
                switch (op & 0xfc) {
                case 0x00: // WAIT
                    talkWait = (script[talkRun++] & 0xff) * 2;
                    continue;
                case 0x04: // POSITION
                    t.baseX = script[talkRun++] & 0xff;
                    t.baseY = script[talkRun++] & 0xff;
                    t.elapsed = 0;
                    continue;
                case 0x08: // FRAME
                    t.pose = script[talkRun++];
                    continue;
                case 0x0c: // CLEAR TEXT
                    talkCont = 0;
                    talkWidth = 0;
                    talkWait = (script[talkRun++] & 0xff) * 2;
                    continue;
                case 0x10: { // BALLOON1
                    talkWay = who;
                    int start = talkRun;
                    // Text runs up to a zero byte, which the string excludes, and the wait byte
                    // follows it. If SJIS is unsupported the platform's default encoding is used.
                    while (script[talkRun++] != 0) {}
                    try {
                        talkLines[0] = new String(script, start, talkRun - start - 1, "SJIS");
                    } catch (UnsupportedEncodingException ex) {
                        talkLines[0] = new String(script, start, talkRun - start - 1);
                    }
                    talkWidth = font.stringWidth(talkLines[0]);
                    talkCont = 1;
                    talkWait = (script[talkRun++] & 0xff) * 2;
                    continue;
                }
                case 0x14: { // BALLOON2
                    talkWay = who;
                    int start = talkRun;
                    while (script[talkRun++] != 0) {}
                    try {
                        talkLines[0] = new String(script, start, talkRun - start - 1, "SJIS");
                    } catch (UnsupportedEncodingException ex) {
                        talkLines[0] = new String(script, start, talkRun - start - 1);
                    }
                    talkWidth = font.stringWidth(talkLines[0]);
                    int start2 = talkRun;
                    while (script[talkRun++] != 0) {}
                    try {
                        talkLines[1] = new String(script, start2, talkRun - start2 - 1, "SJIS");
                    } catch (UnsupportedEncodingException ex) {
                        talkLines[1] = new String(script, start2, talkRun - start2 - 1);
                    }
                    // The balloon is as wide as its wider line.
                    if (font.stringWidth(talkLines[1]) > talkWidth) {
                        talkWidth = font.stringWidth(talkLines[1]);
                    }
                    talkCont = 2;
                    talkWait = (script[talkRun++] & 0xff) * 2;
                    continue;
                }
                case 0x18: // STOP
                    // Commits the part of the current move that has elapsed before clearing it.
                    // Example: deltaX 40 over duration 20 with elapsed 10 adds 20 to baseX.
                    t.baseX += t.deltaX * t.elapsed / t.duration;
                    t.baseY += t.deltaY * t.elapsed / t.duration;
                    t.deltaX = 0;
                    t.deltaY = 0;
                    continue;
                case 0x1c: // MOVE
                    t.baseX += t.deltaX * t.elapsed / t.duration;
                    t.baseY += t.deltaY * t.elapsed / t.duration;
                    // The duration byte is doubled into frames, the deltas are signed bytes, and
                    // elapsed restarts at 0.
                    t.duration = (script[talkRun++] & 0xff) * 2;
                    t.deltaX = script[talkRun++];
                    t.deltaY = script[talkRun++];
                    t.elapsed = 0;
                    // Only in stage 11 with option 2 on does a move upward by more than 5 px
                    // vibrate, for 500 ms.
                    if (stage == 11 && t.deltaY < -5 && optionFlags[2]) {
                        GameMidlet.display.vibrate(500);
                    }
                    continue;
                default:
                    continue;
                }
            }
        }
        // All three actors advance one frame of their current move on every frame the script keeps
        // running.
        for (int i = talkObj.length - 1; i >= 0; i--) {
            talkObj[i].elapsed++;
        }
        return false;
    }
    /**
     * Draws the backdrop into the buffer on entering step 1, then after drawRegionClipped a
     * balloon for the speaker and the three actors clipped to the backdrop band.
     */
    private static void drawMessage () {
        if (lastStep != 1 && renderStep == 1) {
            offscreen.setColor(0);
            offscreen.fillRect(0, 0, 240, 240);
            offscreen.drawImage(sprite[1], 0, 36, 20);
        }
        canvas.drawRegionClipped(0, 0, 240, 240, 0, 0);

        // 台詞
        if (talkCont > 0) {
            // The balloon's bottom edge sits at y 104. A box for actor 0 starts at x 6 but moves
            // right until its right edge reaches anchorX + 16; other boxes end at x 234 but start
            // at anchorX - 16 when that is further left. Example: width 100 and anchorX 100 for
            // actor 1 give posX 84.
            int posW = talkWidth;
            int posH = talkCont * font.getHeight();
            int posY = 104 - posH;
            int anchorX = talkObj[talkWay].getX();
            int posX;
            if (talkWay == 0) {
                posX = 6;
                if (6 + posW < anchorX + 16) {
                    posX = anchorX + 16 - posW;
                }
            } else if ((posX = 234 - posW) > anchorX - 16 && talkObj[talkWay].pose != -1) {
                posX = anchorX - 16;
            }
            screenGraphics.setColor(16777215);
            // A white rounded box 6 px larger on each side under a black one 4 px larger leaves a
            // 2 px white border.
            screenGraphics.fillRoundRect(posX - 6, posY - 6, posW + 12, posH + 12, 16, 16);
            screenGraphics.setColor(0);
            screenGraphics.fillRoundRect(posX - 4, posY - 4, posW + 8, posH + 8, 16, 16);
            // The tail is drawn only for a visible speaker: six white lines from y 108 and six
            // black ones 2 px higher form an outlined triangle pointing down at anchorX.
            if (talkObj[talkWay].pose >= 0) {
                for (int i = 0; i < 6; i++) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(anchorX - (6 - i), 108 + i, anchorX + (6 - i), 108 + i);
                    screenGraphics.setColor(0);
                    screenGraphics.drawLine(anchorX - (6 - i), 106 + i, anchorX + (6 - i), 106 + i);
                }
            }
            screenGraphics.setColor(16777215);
            for (int posT = 0; posT < talkCont; posT++) {
                screenGraphics.drawString(talkLines[posT], posX, posY, 20);
                posY += font.getHeight();
            }
        }
        // Actors are clipped to the backdrop band from y 36, and the full clip is restored
        // afterwards.
        screenGraphics.setClip(0, 36, 240, sprite[1].getHeight());

        // キャラクター
        for (int posT = 0; posT < talkObj.length; posT++) {
            // A pose of -1 hides an actor.
            if (talkObj[posT].pose != -1) {
                int[] frame = CHARACTER_FRAMES[talkObj[posT].id];
                // The pose is added to the frame column, so consecutive poses step 88 px along
                // the same row, and can run over into the next sheet.
                int p = 88 * (frame[0] + talkObj[posT].pose);
                int row = 72 * frame[1];
                int image;
                // Each sheet is 264 px wide, which is 3 frames of 88, and one 72 px row high, with
                // two sheets per character row. sprite[1] holds the backdrop, so every index above
                // 0 is shifted past it. For example, column 4, pose 0, row 1 gives p = 352 and
                // image = 1 + 2 = 3, shifted to 4, with srcX = 88.
                if ((image = p / 264 + row / 72 * 2) > 0)
                    image++;
                int srcX = p % 264;
                int srcY = row % 72;
                // Anchor 33 is BOTTOM | HCENTER; frame[2] doubled minus 22 shifts each character
                // vertically.
                RegionDraw.drawRegion(screenGraphics, sprite[image], srcX, srcY, 88, 72, RegionDraw.MODE_NORMAL, talkObj[posT].getX(), talkObj[posT].getY() + frame[2] * 2 - 22, 33);
            }
        }
        screenGraphics.setClip(0, 0, 240, 240);
    }
    /**
     * Maps keys to bit groups: confirm 0x10c20 from *, # and 5, up 0x1004, left 0x2010, right
     * 0x4040, down 0x8100, key 0 as 0x1 and key 1 as 0x2. Digit keys are matched before
     * getGameAction, so only other codes reach the game-action mapping, and unknown keys are
     * ignored.
     */
    public final void onKeyPressed (int i) {
        int j;
        switch (i) {
        case Canvas.KEY_STAR:
        case Canvas.KEY_POUND:
        case Canvas.KEY_NUM5:
            j = 0x10c20; break;
        case Canvas.KEY_NUM0: j = 0x1; break;
        case Canvas.KEY_NUM1: j = 0x2; break;
        case Canvas.KEY_NUM2: j = 0x1004; break;
        case Canvas.KEY_NUM4: j = 0x2010; break;
        case Canvas.KEY_NUM6: j = 0x4040; break;
        case Canvas.KEY_NUM8: j = 0x8100; break;
        default:
            switch (canvas.getGameAction(i)) {
            case Canvas.UP: j = 0x1004; break;
            case Canvas.LEFT: j = 0x2010; break;
            case Canvas.RIGHT: j = 0x4040; break;
            case Canvas.DOWN: j = 0x8100; break;
            case Canvas.FIRE: j = 0x10c20; break;
            default: return;
            }
            break;
        }
        // pressedKeys is only ever set here, and a release clears only heldKeys, so a press is still
        // seen after a quick release.
        heldKeys |= j;
        pressedKeys |= j;
    }
    /**
     * Clears from heldKeys the same bit group that onKeyPressed sets for the key.
     */
    public final void onKeyReleased (int i) {
        int j;
        switch (i) {
        case Canvas.KEY_STAR:
        case Canvas.KEY_POUND:
        case Canvas.KEY_NUM5:
            j = ~0x10c20; break;
        case Canvas.KEY_NUM0: j = ~0x1; break;
        case Canvas.KEY_NUM1: j = ~0x2; break;
        case Canvas.KEY_NUM2: j = ~0x1004; break;
        case Canvas.KEY_NUM4: j = ~0x2010; break;
        case Canvas.KEY_NUM6: j = ~0x4040; break;
        case Canvas.KEY_NUM8: j = ~0x8100; break;
        default:
            switch (canvas.getGameAction(i)) {
            case Canvas.UP: j = ~0x1004; break;
            case Canvas.LEFT: j = ~0x2010; break;
            case Canvas.RIGHT: j = ~0x4040; break;
            case Canvas.DOWN: j = ~0x8100; break;
            case Canvas.FIRE: j = ~0x10c20; break;
            default: return;
            }
            break;
        }
        heldKeys &= j;
    }
    /**
     * Tiles are 16 x 16 cells of sprite[0], addressed by row and column.
     */
    public static final void drawTileOnScreen (int row, int col, int x, int y) {
        RegionDraw.drawRegion(screenGraphics, sprite[0], col * 16, row * 16, 16, 16, RegionDraw.MODE_NORMAL, x, y, 20);
    }
    public static final void drawTileOffscreen (int row, int col, int x, int y) {
        RegionDraw.drawRegion(offscreen, sprite[0], col * 16, row * 16, 16, 16, RegionDraw.MODE_NORMAL, x, y, 20);
    }
    /**
     * The cursor strip has four 16 px frames and advances one every 4 frames, cycling every 16.
     */
    private static void drawCursor (int x, int y) {
        RegionDraw.drawRegion(screenGraphics, imgCursor, (frameCount >> 2 & 3) * 16, 0, 16, 16, RegionDraw.MODE_NORMAL, x, y, 20);
    }
    /**
     * Swaps offscreen for screenGraphics around drawAlphabet so the glyphs land on the screen,
     * then restores it.
     */
    public static final void drawTextBuffered (String text, int x, int y) {
        Graphics saved = offscreen;
        offscreen = screenGraphics;
        drawAlphabet(text, x, y);
        offscreen = saved;
    }
    /**
     * Levels above 2 show the stage caption with the number level - 2, plus a leading 1 at x + 32
     * from 10 on; levels 0 to 2 show the lesson caption with level + 1. Example: level 14 gives
     * 12, glyph 1 at x + 32 and glyph 2 at x + 40.
     */
    private static void drawStageLabel (Graphics target, int x, int y, int level) {
        if (level > 2) {
            level -= 2;
            RegionDraw.drawRegion(target, imgScoreDigit, 80, 0, 32, 8, RegionDraw.MODE_NORMAL, x, y, 20);
            if (level >= 10)
                RegionDraw.drawRegion(target, imgScoreDigit, 8, 0, 8, 8, RegionDraw.MODE_NORMAL, x + 32, y, 20);
            RegionDraw.drawRegion(target, imgScoreDigit, 8 * (level % 10), 0, 8, 8, RegionDraw.MODE_NORMAL, x + 40, y, 20);
        } else {
            RegionDraw.drawRegion(target, imgScoreDigit, 112, 0, 34, 8, RegionDraw.MODE_NORMAL, x, y, 20);
            RegionDraw.drawRegion(target, imgScoreDigit, 8 * (level + 1), 0, 8, 8, RegionDraw.MODE_NORMAL, x + 40, y, 20);
        }
    }
    /**
     * Fills a 48 x 34 cell with bgCol and draws the 46 x 32 portrait of the given row and column 1
     * px inside it; an alpha below 255 adds the dim overlay.
     */
    public static final void drawPortrait (int sx, int sy, int row, int col, int bgCol, int bgAlpha) {
        screenGraphics.setColor(bgCol);
        screenGraphics.fillRect(sx, sy, 48, 34);
        RegionDraw.drawRegion(screenGraphics, imgPortraits, 46 * col, 32 * row, 46, 32, RegionDraw.MODE_NORMAL, sx + 1, sy + 1, 20);
        if (bgAlpha < 255) {
            RegionDraw.drawRegion(screenGraphics, imgPortraits, 46 * col, 32 * row, 46, 32, RegionDraw.MODE_NORMAL, sx + 1, sy + 1, 20);
            screenGraphics.drawImage(imgDimOverlay, sx + 1, sy + 1, 20);
        }
    }
    /**
     * sprite[1] holds 40 x 19 frames, four per row: sprite 6 gives column 2, row 1, source 80, 19,
     * drawn centred (anchor 3) with the animation's transform.
     */
    private static void drawCharacter (CharacterAnim anim) {
        RegionDraw.drawRegion(screenGraphics, sprite[1], (anim.sprite & 3) * 40, (anim.sprite >> 2) * 19, 40, 19, anim.transform, anim.posX, anim.posY, 3);
        if (anim.layer != 0) {
            // ring of 16 tiles around the character
            for (int i = 15; i >= 0; i--) {
                // SINE_TABLE[i + 4] is a quarter turn ahead of SINE_TABLE[i], so x and y trace a
                // circle of radius layer. The >> 16 removes the fixed-point scale, and -8
                // centres the 16-pixel tile on the point. For example, i = 0 and layer 20
                // give x = posX - 8 and y = posY + 20 - 8.
                drawTileOnScreen(5, 3, anim.posX + (SINE_TABLE[i + 0] * anim.layer >> 16) - 8, anim.posY + (SINE_TABLE[i + 4] * anim.layer >> 16) - 8);
            }
        }
    }
}
