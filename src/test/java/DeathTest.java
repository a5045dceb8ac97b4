import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bsg.bsmenu2.nokias60.MenuCanvas;

import org.junit.Test;

/** Job 11: at no health the player rises and respawns a life down; on the last life, game over. */
public class DeathTest extends Phone {

    /** Walks into the fire of level 1 with one health left. */
    static void burn(int lives) throws Exception {
        setPlayer(Saved.HEALTH, 1, Saved.LIVES, lives);
        place(54, GROUND - 2);
        canvas.keyPressed(RIGHT);
        while (save().player(Saved.HEALTH) > 0) {
            tick(1);
        }
        canvas.keyReleased(RIGHT);
    }

    /** Lets the player land, jumps, dies by the cheat in the air, and returns how far he rises in one tick. */
    static int riseFromAJump() throws Exception {
        tick(20);
        hold(UP, 3);
        type("332845697"); // deathjoys
        tick(2);
        int y = save().player(Saved.Y);
        tick(1);
        return y - save().player(Saved.Y);
    }

    @Test
    public void risesOffScreenAndRespawnsAtTheStartWithALifeLess() throws Exception {
        play(1, 0);
        burn(3);
        tick(30);
        // off the top of the screen, which stands 104 px (6656) above the camera's centre
        Saved risen = save();
        assertTrue(risen.player(Saved.Y) + 2048 < risen.get(Saved.CAMERA_Y) - 6656);
        assertEquals(3, risen.player(Saved.LIVES));
        tick(1);
        Saved respawned = save();
        assertEquals(2, respawned.player(Saved.LIVES));
        assertEquals(5, respawned.player(Saved.HEALTH));
        assertEquals(2 * 1024, respawned.player(Saved.X));
        assertEquals((GROUND - 4) * 1024, respawned.player(Saved.Y));
    }

    @Test
    public void theLastLifeEndsInGameOverAndTheMenu() throws Exception {
        play(0, 0);
        // a stored game, continued
        press(SOFT_KEY);
        press(SOFT_KEY);
        assertTrue(shows(screen(), "Continue", 0, 0, 176, 220));
        press(FIRE);
        waitForGame();
        burn(1);
        tick(1);
        assertTrue(shows(screen(), "Game over", 0, 0, 176, 208));
        tick(31);
        assertEquals(0, MenuCanvas.displayMode);
        // the stored game is gone with it
        assertFalse(shows(screen(), "Continue", 0, 0, 176, 220));
        // the next game's death works out its own rise, as one after a respawn does
        play(0, 0);
        int rise = riseFromAJump();
        tick(31);
        play(0, 0);
        assertEquals(riseFromAJump(), rise);
    }
}
