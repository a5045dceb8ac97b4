import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the HUD: lives, ammo, score, the health bar in proportion, the arrow at the menu soft key. */
public class HudTest extends Phone {

    /** The health bar's fill on row 200: pixels right of the score that are not the bar's own colour. */
    static int healthFill(int[] screen) {
        int fill = 0;
        for (int x = 100; x < 176; x++) {
            if ((screen[200 * 176 + x] & 0xffffff) != 0xbac8d3) {
                fill++;
            }
        }
        return fill;
    }

    @Test
    public void showsLivesAmmoScoreAndHealthLaidOutForTheLeftSoftKey() throws Exception {
        play(0, 0);
        setPlayer(Saved.LIVES, 12, Saved.AMMO, 4, Saved.SCORE, 123456);
        tick(1);
        int[] screen = screen();
        assertTrue(shows(screen, "12", 14, 0, 60, 16));
        assertTrue(shows(screen, "4", 150, 0, 176, 16));
        // the last five digits, left of the health bar
        assertTrue(shows(screen, "23456", 40, 190, 110, 208));
        assertFalse(shows(screen, "123456", 0, 190, 176, 208));
        // the arrow stands at the left soft key
        assertEquals(0, screen[200 * 176 + 25] & 0xffffff);
        int full = healthFill(screen);
        setPlayer(Saved.HEALTH, 5);
        tick(1);
        int half = healthFill(screen());
        assertTrue(full > 60);
        assertTrue(Math.abs(full - 2 * half) <= 2);
    }
}
