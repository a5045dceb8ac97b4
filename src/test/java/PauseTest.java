import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the menu soft key, or the phone pausing the MIDlet, stops the game; a key resumes it. */
public class PauseTest extends Phone {

    /** With the game loop running and right held: whether the player moves within three seconds. */
    static boolean moves() throws Exception {
        int x = save().player(Saved.X);
        canvas.keyPressed(RIGHT);
        for (int idx = 0; idx < 30 && save().player(Saved.X) == x; idx++) {
            Thread.sleep(100);
        }
        return save().player(Saved.X) != x;
    }

    static void assertPaused() throws Exception {
        assertTrue(shows(screen(), "Paused", 0, 0, 176, 208));
        Thread.sleep(300);
        int x = save().player(Saved.X);
        Thread.sleep(500);
        assertEquals(x, save().player(Saved.X));
    }

    @Test
    public void theSoftKeyOrThePhonePausesAndAKeyResumes() throws Exception {
        play(0, 0);
        canvas.showNotify();
        assertTrue(moves());
        press(SOFT_KEY);
        assertPaused();
        press('0');
        assertTrue(moves());
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertPaused();
        press('0');
        assertTrue(moves());
        canvas.hideNotify();
    }
}
