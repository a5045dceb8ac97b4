import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: spikes knock the player back under a blinking invulnerable spell; fire hurts. */
public class HazardsTest extends Phone {

    static final int PLAYER_COLOUR = 0xff8c00;

    /** Whether the player is drawn: his colour below the HUD's lives icon. */
    static boolean playerDrawn() {
        int[] screen = screen();
        for (int px = 20 * 176; px < 190 * 176; px++) {
            if ((screen[px] & 0xffffff) == PLAYER_COLOUR) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void spikesKnockBackWithABlinkingSpell() throws Exception {
        play(0, 0);
        place(33, GROUND - 2);
        canvas.keyPressed(RIGHT);
        while (save().get(Saved.INVULNERABLE) == 0) {
            tick(1);
        }
        canvas.keyReleased(RIGHT);
        Saved hit = save();
        // the spikes of level 1 knock up and to the left, and cost no health
        assertTrue(hit.player(Saved.VX) < 0);
        assertTrue(hit.player(Saved.VY) < 0);
        assertEquals(10, hit.player(Saved.HEALTH));
        boolean seen = false;
        boolean hidden = false;
        for (int idx = 0; idx < 4; idx++) {
            tick(1);
            boolean drawn = playerDrawn();
            seen |= drawn;
            hidden |= !drawn;
        }
        assertTrue(seen && hidden);
        tick(10);
        assertEquals(0, save().get(Saved.INVULNERABLE));
        assertTrue(playerDrawn());
    }

    @Test
    public void fireCostsHealth() throws Exception {
        play(0, 0);
        place(54, GROUND - 2);
        hold(RIGHT, 20);
        assertTrue(save().player(Saved.HEALTH) < 10);
    }
}
