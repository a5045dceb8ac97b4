/*
 * Each test starts level 1 and may set a player field through setPlayer. walkRight then puts him
 * two rows above the ground at a column, holds right for some ticks, and returns the record saved
 * afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: the pickups of level 1: ammo, score, health and an extra life, each taken once. */
public class PickupsTest extends Phone {

    static Saved walkRight(int fromCol, int ticks) throws Exception {
        place(fromCol, GROUND - 2);
        hold(RIGHT, ticks);
        return save();
    }

    @Test
    public void ammoAddsFiveUpToNine() throws Exception {
        play(0, 0);
        setPlayer(Saved.AMMO, 3);
        // 3 rounds plus 5 give 8; the second pickup would give 13 but stops at 9.
        assertEquals(8, walkRight(26, 20).player(Saved.AMMO));
        assertEquals(9, walkRight(57, 20).player(Saved.AMMO));
        // taken once: the cell is empty now
        assertEquals(9, walkRight(57, 20).player(Saved.AMMO));
    }

    @Test
    public void scoreGrowsWithTheDifficulty() throws Exception {
        play(2, 0);
        assertEquals(15, walkRight(68, 20).player(Saved.SCORE));
    }

    @Test
    public void healthAddsOneUpToTheMostAndALifeAddsALife() throws Exception {
        play(0, 0);
        setPlayer(Saved.HEALTH, 7);
        // The walk from column 28 crosses both the health and the extra-life pickups, so health
        // goes from 7 to 8 and lives from 3 to 4.
        Saved after = walkRight(28, 25);
        assertEquals(8, after.player(Saved.HEALTH));
        assertEquals(4, after.player(Saved.LIVES));
        // A fresh game at difficulty 0 starts at its full health of 10, so the same pickup leaves
        // it at 10.
        play(0, 0);
        assertEquals(10, walkRight(28, 20).player(Saved.HEALTH));
    }
}
