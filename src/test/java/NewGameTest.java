import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: a new game at each difficulty, its health per life, three lives, the banner, then play. */
public class NewGameTest extends Phone {

    @Test
    public void eachDifficultyStartsLevelOneWithItsHealthAndThreeLives() throws Exception {
        int[] healthPerLife = {10, 5, 3};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            newGame(difficulty);
            Saved saved = save();
            assertEquals(difficulty, saved.get(Saved.DIFFICULTY));
            assertEquals(0, saved.get(Saved.LEVEL));
            assertEquals(healthPerLife[difficulty], saved.get(Saved.MAX_HEALTH));
            assertEquals(healthPerLife[difficulty], saved.player(Saved.HEALTH));
            assertEquals(3, saved.player(Saved.LIVES));
            assertTrue(shows(screen(), "Level 1", 0, 0, 176, 208));
            hold(RIGHT, 16);
            // the banner holds the game for its 16 ticks
            assertEquals(2048, save().player(Saved.X));
            assertFalse(shows(screen(), "Level 1", 0, 0, 176, 208));
            hold(RIGHT, 10);
            assertTrue(save().player(Saved.X) > 2048);
        }
    }
}
