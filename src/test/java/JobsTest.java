/*
 * Plays each job of the game through Phone, which launches MarbleMania headless, stops its timer
 * and counts the contact and rest tones. Every test builds its own Phone, then moves time on only
 * by frames, key codes and game-action presses, each followed by one frame and a wait for the host
 * to paint. Results are read from the MIDlet's fields, from the canvas on display and from
 * drawn(), which repaints the intro canvas into a recording Graphics. Menu items are picked by
 * counting DOWN presses from the first item, so the menu's order matters to every menu test.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test for each job in JOBS.md, played through MarbleMania as MicroEmulator runs it. */
public class JobsTest
{
    @Test
    public void startShowsLoadingBarThenBlinkingJoystick()
    {
        Phone p = new Phone();
        assertNotNull(p.app.imgintro);
        assertNotNull(p.app.imgpower);
        assertSame(p.app.intro, p.shown());
        assertEquals(0, p.app.state);
        int count = p.app.count;
        // One frame after the first paint moves the loading bar by exactly one step.
        p.frames(1);
        assertEquals("the bar grows one step a frame", count + 1, p.app.count);
        // Twenty-one frames in all reach the press-a-key state 1, and the menu test below uses the
        // same count.
        p.frames(20);
        assertEquals(1, p.app.state);
        int joystick = 0;
        // No frame runs between these five paints, so the blink moves on with each paint of the
        // intro rather than with the timer.
        for (int i = 0; i < 5; i++)
        {
            if (p.drawn().contains(p.app.imgjoy)) joystick++;
        }
        assertEquals("hidden one frame in five", 4, joystick);
    }

    @Test
    public void menuHighlightMovesAndStopsAtBothEnds()
    {
        Phone p = new Phone();
        p.frames(21);
        // Key code -6 is the left soft key; in state 1 it opens the menu, state 2.
        p.key(-6);
        assertEquals(2, p.app.state);
        assertTrue(p.drawn().containsAll(List.of("Start2play", "Game2play", "How2play", "Sound(on)", "Top Score", "Exit")));
        // Seven presses over six items: the highlight stops at 6, whose row is 83 + 5 * 15 = 158,
        // so rows are 15 px apart starting at 83.
        p.press(Canvas.DOWN, 7);
        assertEquals(6, p.app.selectno);
        assertEquals(83 + 5 * 15, p.app.selecty);
        p.press(Canvas.UP);
        assertEquals("the press after the last item is not lost", 5, p.app.selectno);
        p.press(Canvas.UP, 5);
        assertEquals(1, p.app.selectno);
        assertEquals(83, p.app.selecty);
        // From item 1, two DOWN presses give 3, so the extra UP presses at the top were dropped
        // too.
        p.press(Canvas.DOWN, 2);
        assertEquals("the press after the first item is not lost", 3, p.app.selectno);
    }

    @Test
    public void rulesPageOpensAndReturns()
    {
        Phone p = new Phone();
        p.openMenu();
        // One DOWN selects the second item, Game2play, which opens the rules page, state 3.
        p.press(Canvas.DOWN);
        p.press(Canvas.FIRE);
        assertEquals(3, p.app.state);
        assertTrue(p.drawn().contains("You have 3 marbles to roll over"));
        p.press(Canvas.FIRE);
        assertEquals(2, p.app.state);
    }

    @Test
    public void controlsPageOpensAndReturns()
    {
        Phone p = new Phone();
        p.openMenu();
        // Two DOWN presses select How2play, the controls page, state 4.
        p.press(Canvas.DOWN, 2);
        p.press(Canvas.FIRE);
        assertEquals(4, p.app.state);
        assertTrue(p.drawn().contains("To move left: LEFT or Key 4"));
        p.press(Canvas.FIRE);
        assertEquals(2, p.app.state);
    }

    @Test
    public void soundOffSilencesContactsAndRestThenTurnsBackOn()
    {
        Phone p = new Phone();
        p.openMenu();
        // Three DOWN presses select the sound item, which toggles its label without leaving the
        // menu.
        p.press(Canvas.DOWN, 3);
        p.press(Canvas.FIRE);
        assertTrue(p.drawn().contains("Sound(off)"));
        // Back up to Start2play to play a shot with the sound off.
        p.press(Canvas.UP, 3);
        p.press(Canvas.FIRE);
        // Parking the computer's second marble at (90, 100) puts it in the path of a shot from x
        // 85 at power 75, so a contact happens.
        p.app.cm2x = 90;
        p.app.cm2y = 100;
        p.shoot(85, 75);
        assertTrue("the marble was pushed", p.app.cm2x > 90);
        assertEquals(0, p.contactTones + p.restTones);
        // The soft key during play returns to the menu with the highlight on the first item, so
        // three DOWN presses again reach the sound item.
        p.key(-6);
        p.press(Canvas.DOWN, 3);
        p.press(Canvas.FIRE);
        assertTrue(p.drawn().contains("Sound(on)"));
    }

    @Test
    public void topScoreReadsBothStores() throws Exception
    {
        Phone p = new Phone();
        p.openMenu();
        p.press(Canvas.DOWN, 4);
        p.press(Canvas.FIRE);
        assertEquals(5, p.app.state);
        assertTrue(p.drawn().containsAll(List.of("Total Game Played: 0", "You Won: 0", "You Lost: 0")));
        // The stores are written after the screen is open and the next paint shows them, so the
        // screen reads Marble as wins and Marble1 as losses on each paint; played is their sum, 2
        // + 1 = 3.
        Phone.store("Marble", 2);
        Phone.store("Marble1", 1);
        assertTrue(p.drawn().containsAll(List.of("Total Game Played: 3", "You Won: 2", "You Lost: 1")));
        p.press(Canvas.FIRE);
        assertEquals(2, p.app.state);
    }

    @Test
    public void exitDestroysTheMidletAndShowsTheLauncher()
    {
        Phone p = new Phone();
        p.openMenu();
        // Five DOWN presses select Exit.
        p.press(Canvas.DOWN, 5);
        p.press(Canvas.FIRE);
        assertEquals(6, p.app.state);
        // Once the MIDlet is destroyed, the host switches back to its launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void playerAimsWithinBoundsAndRollsToThePowerRow()
    {
        Phone p = new Phone();
        p.startGame();
        assertSame(p.app.gameCanvas, p.shown());
        // Each press moves the shooter 5 px from its start at 50; seven LEFT presses would reach
        // 15 but it stops at 20, and thirty RIGHT presses stop at 135.
        p.press(Canvas.LEFT, 7);
        assertEquals(20, p.app.um1x);
        p.press(Canvas.RIGHT, 30);
        assertEquals(135, p.app.um1x);
        assertTrue(p.app.um1x <= p.app.width - 40);
        int low = 100, high = 0;
        // With no key pressed the power bar moves every frame; thirty frames cover its whole swing
        // from 20 to 80.
        for (int i = 0; i < 30; i++)
        {
            p.frames(1);
            low = Math.min(low, p.app.py);
            high = Math.max(high, p.app.py);
        }
        assertEquals("the power bar swings", 20, low);
        assertEquals(80, high);
        // From x 85 at power 75 the marble stops at y 49, the centre RulesTest scores from, so it
        // earns the top band of 50.
        p.shoot(85, 75);
        assertEquals("the rolled marble is parked in um2", 85, p.app.um2x);
        assertEquals("it rests just under 20 px below row 180 - 2 * 75", 49, p.app.um2y);
        assertEquals(50, p.app.score);
    }

    @Test
    public void computerAimsBesideThePlayersMarbleWaitsAndRolls()
    {
        Phone p = new Phone();
        p.startGame();
        p.shoot(85, 75);
        // The player's shot hands the turn to the computer, chance 2.
        assertEquals(2, p.app.chance);
        int off = Math.abs(p.app.cmx - p.app.um2x);
        assertTrue("aim " + off + " px beside", off >= 7 && off <= 11);
        // Ten frames pass with the computer's shooter still on its start row 198.
        p.frames(10);
        assertEquals("it waits before rolling", 198, p.app.cm1y);
        p.untilTurnPasses();
        assertEquals(1, p.app.chance);
        assertTrue(p.app.cm2y < 20 + 34);
        // After the computer's roll the shooters are reset for the player's next marble, and each
        // of the two marbles that came to rest played one rest tone.
        assertEquals(170, p.app.cm1x);
        assertEquals(178, p.app.cm1y);
        assertEquals(52, p.app.um1x);
        assertEquals(2, p.restTones);
    }

    @Test
    public void contactPushesBothMarblesAndPlaysOneTone()
    {
        Phone p = new Phone();
        p.startGame();
        p.app.cm2x = 90;
        p.app.cm2y = 100;
        // The same collision as in the sound test but with sound on, so the contact plays exactly
        // one tone.
        p.shoot(85, 75);
        assertTrue("the computer's marble is pushed right", p.app.cm2x > 90);
        assertTrue("the player's marble is pushed left", p.app.um2x < 85);
        assertEquals(1, p.contactTones);
    }

    @Test
    public void aRoundOfThreeShotsEachIsBankedAndANewRoundStarts()
    {
        Phone p = new Phone();
        p.startGame();
        // Three player shots, each answered by the computer, make one round.
        int[] xs = {85, 65, 105};
        for (int x : xs)
        {
            p.shoot(x, 75);
            // restScore is copied when the rest tone plays, so the score shown equals what the
            // latest Score() gave.
            assertEquals("the score at the top is recomputed", p.restScore, p.app.score);
            p.untilTurnPasses();
        }
        // At the round's end its scores move into the totals, and the round scores, turn, counters
        // and shooter start again.
        assertEquals(p.restScore, p.app.score1);
        assertEquals(p.restScorec, p.app.scorec1);
        assertEquals(0, p.app.score);
        assertEquals(0, p.app.scorec);
        assertEquals(1, p.app.chance);
        assertEquals(0, p.app.pos);
        assertEquals(0, p.app.pos1);
        assertEquals(50, p.app.um1x);
        assertEquals(198, p.app.um1y);
    }

    @Test
    public void pauseShowsContinueAndResumesWhereItWas() throws Exception
    {
        Phone p = new Phone();
        p.startGame();
        p.press(Canvas.LEFT, 2);
        // The soft key during play pauses the game: the intro canvas shows the menu with
        // Continue2play as its first item.
        p.key(-6);
        assertEquals(2, p.app.state);
        assertSame(p.app.intro, p.shown());
        assertTrue(p.drawn().contains("Continue2play"));
        int py = p.app.py;
        // Frames still run while paused, yet the power bar stays where it was.
        p.frames(5);
        assertEquals("the game stands still", py, p.app.py);
        p.press(Canvas.FIRE);
        assertSame(p.app.gameCanvas, p.shown());
        // Two LEFT presses before the pause left the shooter at 40, and resuming keeps it there.
        assertEquals(40, p.app.um1x);
        assertEquals(198, p.app.um1y);
        assertEquals(1, p.app.chance);

        // The host pauses and resumes the MIDlet twice: each resume leaves one timer running.
        MIDletAccess host = MIDletBridge.getMIDletAccess(p.app);
        host.pauseApp();
        host.startApp();
        Timer second = p.app.timer;
        host.pauseApp();
        host.startApp();
        // The latest timer is cancelled so that only the test drives frames.
        p.app.timer.cancel();
        // Timer.schedule throws IllegalStateException on a cancelled timer, so the timer from the
        // second resume was stopped by the pause that followed it.
        assertThrows(IllegalStateException.class, () -> second.schedule(new TimerTask() { public void run() {} }, 0));
        p.openMenu();
        assertTrue(p.drawn().contains("Continue2play"));
        p.press(Canvas.FIRE);
        assertSame(p.app.gameCanvas, p.shown());
        assertEquals(40, p.app.um1x);
    }

    @Test
    public void gameOverCountsTheWinAndPlayAgainStartsFromZero() throws Exception
    {
        Phone p = new Phone();
        // Four earlier wins are stored, and score1 set to 1000 makes the round's end finish the
        // game as a win, so wins become 4 + 1 = 5.
        Phone.store("Marble", 4);
        p.startGame();
        p.app.score1 = 1000;
        for (int x : new int[] {85, 65, 105})
        {
            p.shoot(x, 75);
            p.untilTurnPasses();
        }
        assertSame(p.app.gameover, p.shown());
        assertEquals(5, p.app.HighScoreDisplayDB());
        assertEquals(0, p.app.HScLostDB());
        // Repainting the game-over screen must not count a second win.
        p.shown().repaint();
        p.settle();
        assertEquals("a second paint counts nothing more", 5, p.app.HighScoreDisplayDB());
        // FIRE leaves game over for the menu, whose first item now reads Play Again and starts a
        // game with zero totals.
        p.press(Canvas.FIRE);
        assertEquals(2, p.app.state);
        assertTrue(p.drawn().contains("Play Again"));
        p.press(Canvas.FIRE);
        assertSame(p.app.gameCanvas, p.shown());
        assertEquals(0, p.app.score + p.app.score1);
        assertEquals(0, p.app.scorec + p.app.scorec1);
        assertEquals(0, p.app.pos);
    }
}
