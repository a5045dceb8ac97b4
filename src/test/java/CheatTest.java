/*
 * Plays a game, types cheat digits on the keypad and checks each effect through the saved state
 * and the pixels the HUD and banners draw. Each code is followed by one tick before its check, so
 * the effect shows on the next frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bsg.bsmenu2.nokias60.MenuCanvas;

import org.junit.Test;

/** Job 15: the cheat codes typed on the keypad's letters (2 abc ... 9 wxyz). */
public class CheatTest extends Phone {

    @Test
    public void ammoLivesAndInvulnerability() throws Exception {
        play(0, 0);
        type("667376697"); // moresnows
        tick(1);
        assertEquals(9, save().player(Saved.AMMO));
        // The HUD's top 16 rows: ammo drawn between x 150 and 176, lives between 14 and 60.
        assertTrue(shows(screen(), "9", 150, 0, 176, 16));
        type("667354837"); // morelives
        tick(1);
        assertEquals(10, save().player(Saved.LIVES));
        assertTrue(shows(screen(), "10", 14, 0, 60, 16));
        type("548373837"); // livesever
        tick(1);
        assertEquals(1, save().get(Saved.INVULNERABLE));
        // Still on 50 ticks after the code and off one tick later.
        tick(49);
        assertEquals(1, save().get(Saved.INVULNERABLE));
        tick(1);
        assertEquals(0, save().get(Saved.INVULNERABLE));
        type("332845697"); // deathjoys
        tick(1);
        assertEquals(0, save().player(Saved.HEALTH));
        // 31 ticks after health reaches 0 the player is one life down from the 10 set above.
        tick(31);
        assertEquals(9, save().player(Saved.LIVES));
    }

    @Test
    public void levelSkipAndTheEnd() throws Exception {
        play(0, 0);
        type("538357547"); // levelskip
        tick(1);
        assertTrue(shows(screen(), "Level 1 cleared", 0, 0, 176, 208));
        // Ticks past the cleared banner until the game leaves displayMode 2, then waits with
        // waitForGame before checking the level.
        while (MenuCanvas.displayMode == 2) {
            tick(1);
        }
        waitForGame();
        assertEquals(1, save().get(Saved.LEVEL));
        tick(16);
        type("278423637"); // articends
        tick(1);
        assertTrue(shows(screen(), "Level 8 cleared", 0, 0, 176, 208));
        tick(31);
        assertTrue(shows(screen(), "The snow", 0, 0, 176, 104));
        while (MenuCanvas.displayMode == 2) {
            tick(1);
        }
        // After the ending text the canvas is back on the menu.
        assertEquals(0, MenuCanvas.displayMode);
    }
}
