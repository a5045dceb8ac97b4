import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bsg.bsmenu2.nokias60.MenuCanvas;

import org.junit.Test;

/** Job 12: the exit clears the level, plays its exit animation, loads the next; the eighth ends the game. */
public class LevelCompleteTest extends Phone {

    /** Moves into the exit until the level is cleared, then shows "Level N cleared". */
    static void reachExit(int key, int level) throws Exception {
        canvas.keyPressed(key);
        for (int idx = 0; idx < 100 && !shows(screen(), "Level " + level + " cleared", 0, 0, 176, 208); idx++) {
            tick(1);
        }
        canvas.keyReleased(key);
        assertTrue(shows(screen(), "Level " + level + " cleared", 0, 0, 176, 208));
        tick(31);
    }

    /** Plays the exit animation until the next level is loading, then waits for it. */
    static int[] exitAnimation() throws Exception {
        int[] start = {save().player(Saved.X), save().player(Saved.Y)};
        int[] moved = {0, 0};
        while (MenuCanvas.displayMode == 2) {
            moved[0] = save().player(Saved.X) - start[0];
            moved[1] = save().player(Saved.Y) - start[1];
            tick(1);
        }
        waitForGame();
        return moved;
    }

    @Test
    public void exitsWalkDiveAndLungeIntoTheNextLevel() throws Exception {
        play(0, 0);
        place(80, GROUND - 2);
        reachExit(RIGHT, 1);
        int[] walk = exitAnimation();
        assertTrue(walk[0] >= 14 * 512);
        assertEquals(1, save().get(Saved.LEVEL));
        assertEquals(2 * 1024, save().player(Saved.X));
        tick(16);
        place(85, GROUND - 2);
        reachExit(RIGHT, 2);
        int[] dive = exitAnimation();
        assertTrue(dive[1] > 1024);
        assertEquals(2, save().get(Saved.LEVEL));
        tick(16);
        place(73, 2);
        reachExit(RIGHT, 3);
        int[] lunge = exitAnimation();
        assertTrue(lunge[1] < -1024);
        assertEquals(3, save().get(Saved.LEVEL));
    }

    /** The top row at which the ending's last words stand, or -1. */
    static int endingTop() {
        int[] screen = screen();
        for (int y = 0; y < 104; y++) {
            if (shows(screen, "Thank you", 0, y, 176, y + canvas.textHeight(""))) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void theEighthLevelEndsWithTheScrollingEndingText() throws Exception {
        play(0, 7);
        place(80, GROUND - 2);
        reachExit(RIGHT, 8);
        assertTrue(shows(screen(), "The snow", 0, 0, 176, 104));
        int top = endingTop();
        assertTrue(top >= 0);
        tick(3);
        assertEquals(top - 3, endingTop());
        while (MenuCanvas.displayMode == 2) {
            tick(1);
        }
        assertEquals(0, MenuCanvas.displayMode);
        assertTrue(shows(screen(), "New game", 0, 0, 176, 220));
    }
}
