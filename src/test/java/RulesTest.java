/*
 * Checks the scoring, contact and end-of-game rules on a fresh Phone by setting marble coordinates
 * directly and calling Score, Dash and Hits, or by running one frame. apart() is called first so
 * that only the pair under test can touch, and scores are measured from the centre (85, 49).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules that the jobs rest on: score bands, contact pushes, round banking and the 1000 end. */
public class RulesTest
{
    /** Puts all six marbles far from the centre and from each other, contact flags cleared. */
    private static MarbleMania apart(Phone p)
    {
        MarbleMania a = p.app;
        // Player marbles at x 20 and computer marbles at x 160, on rows 20 px apart, so no two
        // start out touching.
        a.um1x = a.um2x = a.um3x = 20;
        a.cm1x = a.cm2x = a.cm3x = 160;
        a.um1y = a.cm1y = 150;
        a.um2y = a.cm2y = 170;
        a.um3y = a.cm3y = 190;
        a.Hits();
        return a;
    }

    @Test
    public void scoreBandsAtTheirEdgesForBothSides()
    {
        MarbleMania a = apart(new Phone());
        // Each row puts both first marbles band[0] px right of the centre. The two sides share the
        // 50 band (0 to 17) and the 10 band (35 to 49), but the player's 30 band reaches 34 and
        // the computer's only 29; at 50 neither scores.
        int[][] bands = {
            // distance from the centre, player's points, computer's points
            {0, 50, 50}, {17, 50, 50}, {18, 30, 30}, {29, 30, 30}, {30, 30, 10},
            {34, 30, 10}, {35, 10, 10}, {49, 10, 10}, {50, 0, 0},
        };
        for (int[] band : bands)
        {
            a.um1x = a.cm1x = 85 + band[0];
            a.um1y = a.cm1y = 49;
            a.Score();
            assertEquals("player at " + band[0], band[1], a.score);
            assertEquals("computer at " + band[0], band[2], a.scorec);
        }
    }

    @Test
    public void sameSidePairIsPushedApartInEachXOrder()
    {
        Phone p = new Phone();
        MarbleMania a = apart(p);
        // Five px apart on one row: the first marble moves 1 px left, the second 2 px right, and
        // both move 1 px up.
        a.um2x = 100; a.um2y = 100; a.um3x = 105; a.um3y = 100;
        a.Dash();
        assertArrayEquals(new int[] {99, 99, 107, 99}, new int[] {a.um2x, a.um2y, a.um3x, a.um3y});
        // Five more Dash calls on the same touching pair add no tone.
        for (int i = 0; i < 5; i++) a.Dash();
        assertEquals("one tone for the whole contact", 1, p.contactTones);

        a = apart(p);
        // With the x order reversed, the first marble still moves 1 px and the second 2 px, each
        // away from the other.
        a.um2x = 105; a.um2y = 100; a.um3x = 100; a.um3y = 100;
        a.Dash();
        assertArrayEquals(new int[] {106, 99, 98, 99}, new int[] {a.um2x, a.um2y, a.um3x, a.um3y});

        a = apart(p);
        // With equal x, the second marble is set 13 px above the first, which stays put.
        a.um2x = 100; a.um2y = 100; a.um3x = 100; a.um3y = 105;
        a.Dash();
        assertArrayEquals("equal x: the second marble 13 px above the first",
                new int[] {100, 100, 100, 87}, new int[] {a.um2x, a.um2y, a.um3x, a.um3y});
    }

    @Test
    public void mixedPairPushesTheComputersMarbleSideways()
    {
        MarbleMania a = apart(new Phone());
        a.um1x = 100; a.um1y = 100; a.cm1x = 105; a.cm1y = 100;
        a.Dash();
        assertArrayEquals(new int[] {99, 99, 107, 99}, new int[] {a.um1x, a.um1y, a.cm1x, a.cm1y});

        // Reset between cases so that the next Dash treats the pair as a new contact.
        a.Hits();
        a.um1x = 105; a.um1y = 100; a.cm1x = 100; a.cm1y = 100;
        a.Dash();
        assertArrayEquals(new int[] {106, 99, 98, 99}, new int[] {a.um1x, a.um1y, a.cm1x, a.cm1y});

        a.Hits();
        // With equal x on a mixed pair, the player's marble moves 2 px up and the computer's 1 px
        // down.
        a.um1x = 100; a.um1y = 100; a.cm1x = 100; a.cm1y = 105;
        a.Dash();
        assertArrayEquals(new int[] {100, 98, 100, 104}, new int[] {a.um1x, a.um1y, a.cm1x, a.cm1y});
    }

    /**
     * Starts a game and lets the computer's third marble come to rest far from the centre, so
     * that the round adds nothing to the given totals.
     */
    private static Phone lastShotOfARound(int playerTotal, int computerTotal)
    {
        Phone p = new Phone();
        p.startGame();
        MarbleMania a = apart(p);
        // These fields make the next frame play as the computer's last marble of the round coming
        // to rest; after apart() it is far from the centre and scores nothing.
        a.pos1 = 2;
        a.chance = 2;
        a.hit1 = 1;
        a.cmy = a.cm1y;
        a.score1 = playerTotal;
        a.scorec1 = computerTotal;
        p.frames(1);
        return p;
    }

    @Test
    public void roundIsBankedAndTheGameEndsAtATotalOf1000()
    {
        // Neither total reaches 1000, so the round is banked and a new one starts.
        Phone p = lastShotOfARound(999, 990);
        assertSame("under 1000 a new round starts", p.app.gameCanvas, p.shown());
        assertEquals(999, p.app.score1);
        assertEquals(990, p.app.scorec1);
        assertEquals(1, p.app.chance);

        // Each new Phone starts with empty stores, as the 0 wins after the previous case shows, so
        // a win or a loss counts exactly 1.
        p = lastShotOfARound(1000, 990);
        assertSame(p.app.gameover, p.shown());
        assertEquals(1, p.app.HighScoreDisplayDB());
        assertEquals(0, p.app.HScLostDB());

        p = lastShotOfARound(990, 1000);
        assertSame(p.app.gameover, p.shown());
        assertEquals(0, p.app.HighScoreDisplayDB());
        assertEquals(1, p.app.HScLostDB());
    }
}
