/*
 * Builds PuyoField boards directly and steps them with update calls from the test. It checks
 * scores, the garbage the boards send and receive, the AI's choice of column and the shared queue
 * of pairs. Pairs come from PuyoDXTrial's static puyoStack and its remain flags, which player
 * fills and clearTheQueue resets; nextPair then runs frames until pieceCount rises.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules, on boards joined as loadGame joins them, while the game waits at the title. */
public class PuyoFieldTest {

    private static final int RED = 0;
    private static final int YELLOW = 1;
    private static final int GARBAGE = 5;
    private static final int EMPTY = -1;

    // weights as loadGame hands them on; column 1 is the one the AI likes best
    private static final int[] WEIGHTS = {8, 200, 20, 8, 4, 400, 40, 40, 40, 40, 40};

    @BeforeClass
    public static void waitAtTheTitle() {
        GameHost.start(true);
        GameHost.title();
    }

    @Before
    public void clearTheQueue() {
        Arrays.fill(PuyoDXTrial.remain, false);
        PuyoDXTrial.optionFlags[0] = true;
    }

    /** A player's board whose pairs (pivot, child) come next from the shared queue. */
    private static PuyoField player(int... pairs) {
        // Pair i goes to slot i and is marked; an odd last argument is ignored by the division.
        for (int i = 0; i < pairs.length / 2; i++) {
            PuyoDXTrial.puyoStack[i][0] = (byte) pairs[2 * i];
            PuyoDXTrial.puyoStack[i][1] = (byte) pairs[2 * i + 1];
            PuyoDXTrial.remain[i] = true;
        }
        PuyoField player = new PuyoField(0, 2, 0);
        player.opponent = new PuyoField(9, 2, 1);
        // The player gets an opponent to receive its garbage, and null weights where the AI test
        // passes WEIGHTS.
        player.start(0, 0, null);
        return player;
    }

    /** Runs the board until the next pair falls. */
    private static void nextPair(PuyoField field, int input) throws Exception {
        int pieces = GameHost.number(field, "pieceCount");
        // pieceCount is read again each frame; update must keep returning true, and the 3000-frame
        // limit bounds a pair that never lands.
        for (int frame = 0; GameHost.number(field, "pieceCount") == pieces; frame++) {
            assertTrue(field.update(input));
            assertTrue(frame < 3000);
        }
    }

    /** Turns the falling pair once (child to the right), moves it (left below 0) and lets it fall. */
    private static void place(PuyoField field, boolean turn, int moves) throws Exception {
        if (turn) {
            field.update(0x10c20);
        }
        for (int i = Math.abs(moves); i > 0; i--) {
            field.update(moves < 0 ? 0x2010 : 0x4040);
        }
        nextPair(field, 0);
    }

    private static void start(PuyoField field) throws Exception {
        field.startGarbage();
        nextPair(field, 0);
    }

    @Test
    public void chainGroupSizeAndColourBonusesAndTheGarbageTheySend() throws Exception {
        // two colours cleared at once: 8 puyo x 10 x (colour bonus 3)
        PuyoField twoColours = player(RED, YELLOW, RED, YELLOW, RED, YELLOW, RED, YELLOW);
        // Each pair is turned and moved two left, stacking red in column 1 and yellow in column 2;
        // the fourth clears both, and 240 / 70 sends 3 garbage.
        start(twoColours);
        for (int i = 0; i < 4; i++) {
            place(twoColours, true, -2);
        }
        assertEquals(240, twoColours.score);
        assertEquals(240 / 70, GameHost.number(twoColours.opponent, "garbage"));
        assertEquals(EMPTY, GameHost.cells(twoColours)[13][1]);

        // a group of five: 5 x 10 x (size bonus 2)
        PuyoField five = player(RED, RED, RED, YELLOW, RED, RED);
        start(five);
        place(five, true, -2);
        place(five, false, 0);
        place(five, false, 1);
        // 100 points over 70 sends 1 garbage, and the leftover yellow settles on row 13 of column
        // 3.
        assertEquals(100, five.score);
        assertEquals(1, GameHost.number(five.opponent, "garbage"));
        assertEquals(YELLOW, GameHost.cells(five)[13][3]);

        // a chain of two: 40 x 1, then 40 x (chain bonus 8)
        PuyoField chain = player(RED, RED, RED, YELLOW, YELLOW, YELLOW, RED, YELLOW);
        start(chain);
        place(chain, false, -2);
        place(chain, false, -2);
        place(chain, false, -1);
        // Nothing clears in the first three pairs; the fourth sets off both links, and 360 / 70
        // sends 5 garbage.
        assertEquals(0, chain.score);
        place(chain, false, -1);
        assertEquals(40 + 320, chain.score);
        assertEquals(360 / 70, GameHost.number(chain.opponent, "garbage"));
    }

    @Test
    public void garbageFallsInFullRowsThenOneAtATimeFromTheOuterColumnsIn() throws Exception {
        PuyoField field = player();
        GameHost.set(field, "garbage", 8);
        start(field);
        int[][] cells = GameHost.cells(field);
        // 8 garbage makes one full row of six on row 13, with the two left over at the outer
        // columns 1 and 6 of row 12.
        for (int column = 1; column < 7; column++) {
            assertEquals(GARBAGE, cells[13][column]);
            assertEquals(column == 1 || column == 6 ? GARBAGE : EMPTY, cells[12][column]);
        }
        // Three more fall after the next pair lands, taking columns 2, 5 and 4 of row 12 and
        // leaving the count at 0.
        GameHost.set(field, "garbage", 3);
        place(field, false, 0);
        assertEquals(GARBAGE, cells[12][5]);
        assertEquals(GARBAGE, cells[12][2]);
        assertEquals(GARBAGE, cells[12][4]);
        assertEquals(0, GameHost.number(field, "garbage"));
    }

    @Test
    public void theAiKeepsOutOfColumnsItCannotReach() throws Exception {
        PuyoField ai = new PuyoField(9, 2, 1);
        ai.opponent = new PuyoField(0, 2, 0);
        ai.start(0, 0, WEIGHTS);
        // A wall of garbage in column 2, rows 2 to 13, cuts off column 1, which the weights
        // favour, so every target must be column 3 or right of it.
        for (int row = 2; row < 14; row++) {
            GameHost.cells(ai)[row][2] = GARBAGE;
        }
        ai.startGarbage();
        for (int piece = 0; piece < 4; piece++) {
            nextPair(ai, 0);
            assertTrue("target column " + GameHost.number(ai, "targetCol"), GameHost.number(ai, "targetCol") >= 3);
        }
    }

    @Test
    public void bothBoardsDrawTheSamePairsFromTheSharedQueue() throws Exception {
        PuyoField player = player();
        PuyoField ai = new PuyoField(9, 2, 1);
        // Each board is the other's opponent; the player draws five pairs first, then the AI, and
        // both must get the same colours in the same order.
        player.opponent = ai;
        ai.opponent = player;
        ai.start(0, 0, WEIGHTS);
        List<List<Integer>> pairs = new ArrayList<List<Integer>>();
        for (PuyoField field : new PuyoField[] {player, ai}) {
            List<Integer> colours = new ArrayList<Integer>();
            start(field);
            for (int piece = 0; piece < 5; piece++) {
                colours.add(GameHost.number(field, "pieceColorA"));
                colours.add(GameHost.number(field, "pieceColorB"));
                nextPair(field, 0);
            }
            pairs.add(colours);
        }
        assertEquals(pairs.get(0), pairs.get(1));
        // After both boards have drawn, no slot from 0 to 5 may still be marked.
        for (int slot = 0; slot < 6; slot++) {
            assertEquals(false, PuyoDXTrial.remain[slot]);
        }
    }
}
