/*
 * Checks both ways into the pause screen, the menu soft key and the MIDlet's pauseApp, each
 * followed by a key that resumes; showNotify starts the real game loop, so movement here follows
 * wall-clock time rather than tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the menu soft key, or the phone pausing the MIDlet, stops the game; a key resumes it. */
public class PauseTest extends Phone {

    static void assertPaused() throws Exception {
        assertTrue(shows(screen(), "Paused", 0, 0, 176, 208));
        // The first sleep lets the pause take hold before x is sampled; x must then stay equal
        // over the next half second.
        Thread.sleep(300);
        int x = save().player(Saved.X);
        Thread.sleep(500);
        assertEquals(x, save().player(Saved.X));
    }

    @Test
    public void theSoftKeyOrThePhonePausesAndAKeyResumes() throws Exception {
        play(0, 0);
        canvas.showNotify();
        assertTrue(movesWhenRightIsHeld());
        press(SOFT_KEY);
        assertPaused();
        press('0');
        assertTrue(movesWhenRightIsHeld());
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertPaused();
        press('0');
        assertTrue(movesWhenRightIsHeld());
        // hideNotify stops the loop again, so later tests can tick the game by hand.
        canvas.hideNotify();
    }
}
