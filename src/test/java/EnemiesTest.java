/*
 * Checks each kind of enemy by reading entities of a type from the saved state between ticks: type
 * 0 walkers patrol, turn and hurt on contact, a bullet kills a type 1 walker, type 5 entities
 * appear and move left, a type 3 bird sinks below its home, and a type 4 swimmer moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 8: walkers, the yeti, birds and swimmers, and bullets that kill them. */
public class EnemiesTest extends Phone {

    /**
     * Indices into each entity's saved int array; X and Y are in 1024ths of a tile, as 38 * 1024
     * marks column 38.
     */
    static final int X = 1, Y = 2, DIRECTION = 5, STATE = 9, BIRD_HOME = 11;

    /**
     * The first entity of a type, or null once none is left.
     */
    static int[] first(int type) throws Exception {
        List<int[]> found = save().entities(type);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void walkersPatrolAndHurtOnContact() throws Exception {
        play(0, 0);
        place(31, GROUND - 2);
        int x = first(0)[X];
        tick(10);
        assertTrue(first(0)[X] < x);
        // it turns at the left end of its patrol, column 38
        for (int idx = 0; idx < 120 && first(0)[DIRECTION] == 0; idx++) {
            tick(1);
        }
        assertTrue(first(0)[X] <= 38 * 1024);
        assertEquals(1, first(0)[DIRECTION]);
        place(39, GROUND - 2);
        Saved hurt = save();
        assertTrue(hurt.player(Saved.HEALTH) < 10);
        assertEquals(1, hurt.get(Saved.INVULNERABLE));
        // the bite knocks him away from the walker, which stands left of him, clear of its 32 px
        assertTrue(hurt.player(Saved.X) > first(0)[X] + 2048);
    }

    @Test
    public void bulletsKillAWalkerWithADeathAnimationAndScore() throws Exception {
        play(1, 0);
        setPlayer(Saved.AMMO, 3);
        place(58, GROUND - 2);
        hold(FIRE, 1);
        tick(8);
        int[] walker = first(1);
        // A hit walker stays in the list with STATE 9 while dying and is gone 40 ticks later.
        assertEquals(9, walker[STATE]);
        // a type 1 walker is worth 200 at difficulty 0, doubled at difficulty 1
        assertEquals(400, save().player(Saved.SCORE));
        tick(40);
        assertEquals(null, first(1));
    }

    @Test
    public void theYetiFiresShots() throws Exception {
        play(0, 3);
        place(110, GROUND - 2);
        tick(20);
        assertTrue(save().entities(5).size() > 0);
        int shotX = first(5)[X];
        tick(5);
        assertTrue(first(5)[X] < shotX);
    }

    @Test
    public void birdsDiveAtThePlayer() throws Exception {
        play(0, 0);
        place(66, GROUND - 2);
        int home = first(3)[BIRD_HOME];
        int lowest = first(3)[Y];
        for (int idx = 0; idx < 20; idx++) {
            tick(1);
            lowest = Math.max(lowest, first(3)[Y]);
        }
        // Within 20 ticks the bird must sink more than three tiles below its home Y.
        assertTrue(lowest > home + 3 * 1024);
    }

    @Test
    public void swimmersDriftInWater() throws Exception {
        play(0, 2);
        place(14, 8);
        int[] swimmer = first(4);
        tick(10);
        assertTrue(first(4)[X] != swimmer[X]);
        assertTrue(save().entities(6).size() > 0);
    }
}
