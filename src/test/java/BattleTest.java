/*
 * Plays stage 0 from the title through scene and battle to each of its ends, steering only by
 * polling PuyoDXTrial's public statics through GameHost. All tests share the MIDlet started once
 * by the class setup. So each test first rebuilds its starting point with GameHost.title or
 * GameHost.battle, and the banner helper brings the game back to title page 0 afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0 behind the licence check: its card and scene, the battle, its three ends. */
public class BattleTest {

    @BeforeClass
    public static void startBehindTheCheck() {
        GameHost.start(true);
    }

    private static void toTheBannerAndBackToTheTitle() {
        // The two frames let the banner (controller 7) run before DOWN and SELECT, the keys the
        // last wait expects to bring back title page 0.
        GameHost.waitFor("the banner", () -> PuyoDXTrial.controller == 7);
        GameHost.frames(2);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the title", () -> PuyoDXTrial.controller == 2 && PuyoDXTrial.renderStep == 0);
    }

    @Test
    public void theStageCardThenTheSceneRunsToItsEndAndTheBattleBegins() {
        GameHost.title();
        GameHost.press(GameHost.SELECT);
        GameHost.press(GameHost.SELECT);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the stage card", () -> PuyoDXTrial.controller == 3 && PuyoDXTrial.renderStep == 0);
        assertEquals(0, PuyoDXTrial.stage);
        GameHost.waitFor("the scene", () -> PuyoDXTrial.renderStep == 1);
        GameHost.waitFor("a balloon", () -> PuyoDXTrial.talkCont > 0);
        // With no key pressed the scene plays out, moving the opponent left past x 180.
        GameHost.waitFor("the opponent moving", () -> PuyoDXTrial.talkObj[1].getX() < 180);
        GameHost.waitFor("the battle", () -> PuyoDXTrial.controller == 4);
        // talkEnd 2 marks a scene that ran to its end, against 1 when SELECT cuts it short.
        assertEquals(2, PuyoDXTrial.talkEnd);
        assertEquals(80, PuyoDXTrial.talkObj[1].baseX);
    }

    @Test
    public void aSelectKeyCutsTheSceneShort() {
        GameHost.battle();
        assertEquals(1, PuyoDXTrial.talkEnd);
    }

    @Test
    public void thePairMovesRotatesAndDrops() throws Exception {
        GameHost.battle();
        PuyoField player = PuyoDXTrial.board[0];
        int column = GameHost.number(player, "pivotCol");
        // Rotation 1 puts the child one column right of the pivot, back in the column the pivot
        // started in.
        GameHost.press(GameHost.LEFT);
        assertEquals(column - 1, GameHost.number(player, "pivotCol"));
        GameHost.press(GameHost.SELECT);
        assertEquals(1, GameHost.number(player, "rotation"));
        assertEquals(column, GameHost.number(player, "subCol"));

        int score = player.score;
        int pieces = GameHost.number(player, "pieceCount");
        // DOWN is held, not pressed, so the pair keeps dropping until pieceCount rises with the
        // next pair.
        GameHost.game().onKeyPressed(GameHost.DOWN);
        GameHost.waitFor("the pair to land", () -> GameHost.number(player, "pieceCount") > pieces);
        GameHost.game().onKeyReleased(GameHost.DOWN);
        assertTrue(player.score > score);
        // Row 13 is the bottom row: the pair lies flat there, with the pivot in column - 1 and the
        // child in column.
        assertNotEquals(-1, GameHost.cells(player)[13][column - 1]);
        assertNotEquals(-1, GameHost.cells(player)[13][column]);
    }

    @Test
    public void thePauseSoftKeyPausesAndResumes() throws Exception {
        GameHost.battle();
        PuyoField player = PuyoDXTrial.board[0];
        GameHost.softKey();
        GameHost.waitFor("the pause", () -> PuyoDXTrial.renderStep == 7);
        assertTrue(MediaPlaybackManager.getInstance().paused);
        int row = GameHost.number(player, "pivotRow");
        // Sixty frames with the same pivotRow show that the pair stays frozen while paused.
        GameHost.frames(60);
        assertEquals(row, GameHost.number(player, "pivotRow"));
        GameHost.softKey();
        GameHost.waitFor("the play again", () -> PuyoDXTrial.renderStep == 1);
        assertFalse(MediaPlaybackManager.getInstance().paused);
        GameHost.waitFor("the pair to fall", () -> GameHost.number(player, "pivotRow") != row);
    }

    @Test
    public void theTrialsNinetySecondsEndAtTheBannerWhichLeadsBackToTheTitle() {
        GameHost.battle();
        // the trial's clock is set near its end, rather than waited for
        GameHost.waitFor("the banner", () -> {
            // Applied on every 5 ms poll, 10 ms short of 90000; Math.max never sets back a clock
            // that is already past that.
            PuyoDXTrial.timeMillis = Math.max(PuyoDXTrial.timeMillis, 89990L);
            return PuyoDXTrial.controller == 7;
        });
        toTheBannerAndBackToTheTitle();
    }

    @Test
    public void gameOverPutsTheScoreInTheRankingWhichIsSaved() {
        GameHost.battle();
        // Holding DOWN stacks pair after pair until the board tops out at the game-over screen.
        GameHost.game().onKeyPressed(GameHost.DOWN);
        GameHost.waitFor("the game-over screen", () -> PuyoDXTrial.controller == 5 && PuyoDXTrial.renderStep == 0);
        GameHost.game().onKeyReleased(GameHost.DOWN);
        int score = PuyoDXTrial.boardScore;
        assertTrue(score > 0);
        assertEquals(1, PuyoDXTrial.winnerIndex);
        GameHost.press(GameHost.SELECT);
        toTheBannerAndBackToTheTitle();
        int rank = 0;
        while (rank < 5 && PuyoDXTrial.highScores[0][rank] != score) {
            rank++;
        }
        assertTrue(rank < 5);
        // Byte 0 of cfg holds the options, and each ranked score starts at byte 1 + 4 × rank, so
        // rank 2 starts at byte 9.
        assertEquals(score, GameMidlet.readInt(GameMidlet.loadRecord("cfg"), 1 + 4 * rank));
    }

    @Test
    public void winningDropsTheOpponentsBoardAddsTheBonusAndGoesOnToTheNextStage() throws Exception {
        GameHost.battle();
        PuyoField player = PuyoDXTrial.board[0];
        PuyoField opponent = PuyoDXTrial.board[1];
        // Garbage (5) filling column 3 from row 2 to row 13 tops out the opponent, so the player
        // wins.
        for (int row = 2; row < 14; row++) {
            GameHost.cells(opponent)[row][3] = 5;
        }
        GameHost.waitFor("the player's result", () -> PuyoDXTrial.renderStep == 5);
        for (int row = 1; row < 15; row++) {
            for (int column = 1; column < 7; column++) {
                assertEquals(-1, GameHost.cells(opponent)[row][column]);
            }
        }
        int bonus = GameHost.number(player, "bonus");
        assertTrue(bonus > 0);
        // animTimer is read as the score before the bonus; the two must add up to the player's
        // score at the next card.
        int scoreBefore = GameHost.number(player, "animTimer");
        GameHost.waitFor("the next stage's card", () -> PuyoDXTrial.controller == 3 && PuyoDXTrial.renderStep == 0);
        assertEquals(scoreBefore + bonus, player.score);
        assertEquals(1, PuyoDXTrial.stage);
        GameHost.waitFor("its scene", () -> PuyoDXTrial.renderStep == 1);
        toTheBannerAndBackToTheTitle();
    }
}
