import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: moving platforms follow their paths in each mode and carry a rider. */
public class MoversTest extends Phone {

    static final int X = 0, Y = 1, MODE = 13;

    /** The platform over the pit of a land level: its lowest and highest x over a full round. */
    static int[] range() throws Exception {
        int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int idx = 0; idx < 200; idx++) {
            tick(1);
            int x = save().movers[0][X];
            range[0] = Math.min(range[0], x);
            range[1] = Math.max(range[1], x);
        }
        return range;
    }

    @Test
    public void platformsFollowTheirPathsInEachMode() throws Exception {
        // level 1 loops, level 2 runs forward and back, level 4 runs backward first
        play(0, 0);
        assertEquals(0, save().movers[0][MODE]);
        int[] range = range();
        assertEquals(48 * 1024, range[0]);
        assertEquals(53 * 1024, range[1]);
        play(0, 1);
        assertEquals(1, save().movers[0][MODE]);
        tick(100);
        assertEquals(-1, save().movers[0][MODE]);
        play(0, 3);
        int x = save().movers[0][X];
        tick(5);
        assertTrue(save().movers[0][X] < x);
        range = range();
        assertEquals(48 * 1024, range[0]);
        assertEquals(53 * 1024, range[1]);
    }

    @Test
    public void aPlatformCarriesItsRider() throws Exception {
        play(0, 0);
        int[] mover = save().movers[0];
        placeAt(mover[X] + 512, (GROUND - 3) * 1024);
        Saved riding = save();
        // standing on it, his feet within a few pixels of its top
        assertEquals(0, riding.player(Saved.VY));
        assertTrue(Math.abs(riding.player(Saved.Y) + 2048 - riding.movers[0][Y]) < 256);
        tick(10);
        Saved later = save();
        assertEquals(later.movers[0][X] - riding.movers[0][X], later.player(Saved.X) - riding.player(Saved.X));
        assertTrue(later.player(Saved.X) > riding.player(Saved.X));
    }
}
