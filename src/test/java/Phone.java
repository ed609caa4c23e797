import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * Starts MarbleMania in MicroEmulator without a window, its record store in memory, then stops
 * the game's 50 ms timer so that each test drives the frames itself through the same FieldMover.
 */
class Phone
{
    final MarbleMania app;
    int contactTones, restTones;
    /** The points that Score() gave when a marble last came to rest. */
    int restScore, restScorec;

    Phone()
    {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "MarbleMania"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before
                || !(MIDletBridge.getCurrentMIDlet() instanceof MarbleMania)
                || ((MarbleMania) MIDletBridge.getCurrentMIDlet()).display.getCurrent() == null)
        {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("MarbleMania did not start");
            Thread.yield();
        }
        app = (MarbleMania) MIDletBridge.getCurrentMIDlet();
        app.timer.cancel();
        app.sound1 = new Sound(app.tone1, 1) { public void play(int loop) { contactTones++; } };
        app.sound2 = new Sound(app.tone2, 1)
        {
            public void play(int loop)
            {
                restTones++;
                restScore = app.score;
                restScorec = app.scorec;
            }
        };
        settle();
    }

    Canvas shown()
    {
        return (Canvas) app.display.getCurrent();
    }

    /** n ticks of the game's timer task, each painted before the next. */
    void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            app.mover.run();
            settle();
        }
    }

    /** A game action's key pressed on the phone, then one frame. */
    void press(int gameAction)
    {
        key(shown().getKeyCode(gameAction));
    }

    void press(int gameAction, int times)
    {
        for (int i = 0; i < times; i++) press(gameAction);
    }

    /** A key code pressed on the phone, handed to the shown canvas by the host, then one frame. */
    void key(int code)
    {
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(code);
        settle();
        frames(1);
    }

    /**
     * Waits until the host has handled the keys, paints and screen changes asked for so far, or
     * until the MIDlet is gone.
     */
    void settle()
    {
        for (int i = 0; i < 2; i++)
        {
            shown().serviceRepaints();
            CountDownLatch done = new CountDownLatch(1);
            app.display.callSerially(done::countDown);
            try
            {
                while (!done.await(100, TimeUnit.MILLISECONDS))
                {
                    if (MIDletBridge.getCurrentMIDlet() != app) return;
                }
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The loading bar until the press-a-key screen is painted, then FIRE. */
    void openMenu()
    {
        for (int i = 0; app.waitCount != 5; i++)
        {
            if (i > 40) throw new IllegalStateException("the press-a-key screen did not show");
            frames(1);
        }
        press(Canvas.FIRE);
    }

    /** The menu, then FIRE on its first item. */
    void startGame()
    {
        openMenu();
        press(Canvas.FIRE);
    }

    /** The texts and images that one more paint of the intro and menu screens draws. */
    List<Object> drawn()
    {
        List<Object> drawn = new ArrayList<>();
        app.intro.paint(new Graphics()
        {
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void drawImage(Image image, int x, int y, int anchor) { drawn.add(image); }
            public void drawString(String text, int x, int y, int anchor) { drawn.add(text); }
        });
        return drawn;
    }

    /** Writes one count into a record store, as the game keeps it. */
    static void store(String name, int count) throws RecordStoreException
    {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(new byte[] {(byte) count}, 0, 1);
        rs.closeRecordStore();
    }

    /** Frames until the turn passes, or the game canvas is no longer shown. */
    void untilTurnPasses()
    {
        int turn = app.chance;
        for (int i = 0; app.chance == turn && shown() == app.gameCanvas; i++)
        {
            if (i > 400) throw new IllegalStateException("the turn did not pass");
            frames(1);
        }
    }

    /**
     * The player's shot: the shooter moved to x, FIRE when the rising power bar reaches py, then
     * frames until the marble is at rest.
     */
    void shoot(int x, int py)
    {
        for (int i = 0; app.um1x != x && i < 30; i++) press(app.um1x < x ? Canvas.RIGHT : Canvas.LEFT);
        for (int i = 0; app.py != py || app.pow != 1; i++)
        {
            if (i > 40) throw new IllegalStateException("the power bar did not reach " + py);
            frames(1);
        }
        press(Canvas.FIRE);
        untilTurnPasses();
    }
}
