import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: in a water level the player swims four ways against drag, with no gravity and no gun. */
public class WaterPlayTest extends Phone {

    @Test
    public void swimsInFourDirectionsAndDragStopsHim() throws Exception {
        play(0, 2);
        Saved start = save();
        tick(20);
        // no gravity: he floats where he started
        assertEquals(start.player(Saved.Y), save().player(Saved.Y));
        int[][] moves = {{RIGHT, 1, 0}, {DOWN, 0, 1}, {LEFT, -1, 0}, {UP, 0, -1}};
        for (int[] move : moves) {
            Saved before = save();
            hold(move[0], 10);
            Saved after = save();
            assertTrue(Integer.signum(after.player(Saved.X) - before.player(Saved.X)) == move[1]);
            assertTrue(Integer.signum(after.player(Saved.Y) - before.player(Saved.Y)) == move[2]);
            tick(30);
            assertEquals(0, save().player(Saved.VX));
            assertEquals(0, save().player(Saved.VY));
        }
    }

    @Test
    public void hasNoGunUnderWater() throws Exception {
        play(0, 2);
        setPlayer(Saved.AMMO, 5);
        hold(FIRE, 3);
        assertEquals(5, save().player(Saved.AMMO));
        assertEquals(0, count(screen(), ShootingTest.SHOT));
    }
}
