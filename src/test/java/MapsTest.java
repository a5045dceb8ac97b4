/*
 * Walks one new game through all eight levels and checks each level's saved record: its level
 * number, how many entities and movers it holds, and which entity types appear.
 */
import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import org.junit.Test;

/** The eight maps load and are read to their end: saveState's record holds all their enemies and movers. */
public class MapsTest extends Phone {

    @Test
    public void everyMapIsReadToItsEnd() throws Exception {
        int[] enemies = {3, 3, 4, 4, 4, 4, 4, 4};
        int[] movers = {1, 1, 1, 2, 2, 1, 2, 2};
        String[] types = {"[0, 1, 3]", "[0, 1, 3]", "[4, 6]", "[0, 1, 2, 3]", "[0, 1, 2, 3]", "[4, 6]", "[0, 1, 2, 3]", "[0, 1, 2, 3]"};
        newGame(0);
        for (int level = 0; level < 8; level++) {
            // Level 0 is already loaded by newGame, so each later pass calls startLevel once to
            // move on a level.
            if (level > 0) {
                canvas.startLevel(gauge);
            }
            Saved saved = save();
            assertEquals(level, saved.get(Saved.LEVEL));
            assertEquals(enemies[level], saved.entities.size());
            assertEquals(movers[level], saved.movers.length);
            // The TreeSet drops duplicate types and prints them in ascending order, so entities of
            // types 3, 0, 1, 0 give "[0, 1, 3]".
            TreeSet<Integer> found = new TreeSet<>();
            for (int[] entity : saved.entities) {
                found.add(entity[0]);
            }
            assertEquals(types[level], found.toString());
        }
    }
}
