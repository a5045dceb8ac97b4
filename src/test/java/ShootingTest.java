import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: shooting on land: the ammo on the HUD, bullets that fly and stop at walls, the returning round. */
public class ShootingTest extends Phone {

    static final int SHOT = 0x00ffff;

    @Test
    public void bulletsFlyUntilAWallStopsThem() throws Exception {
        play(0, 0);
        setPlayer(Saved.AMMO, 7);
        tick(20);
        assertTrue(shows(screen(), "7", 150, 0, 176, 16));
        hold(FIRE, 1);
        assertEquals(6, save().player(Saved.AMMO));
        assertTrue(shows(screen(), "6", 150, 0, 176, 16));
        tick(3);
        assertEquals(16, count(screen(), SHOT));
        // against the wall of column 13 the bullet stops at once
        hold(RIGHT, 60);
        hold(FIRE, 1);
        tick(1);
        assertEquals(5, save().player(Saved.AMMO));
        assertEquals(0, count(screen(), SHOT));
    }

    @Test
    public void oneRoundComesBackThreeSecondsAfterTheLastIsSpent() throws Exception {
        play(0, 0);
        setPlayer(Saved.AMMO, 1);
        hold(FIRE, 1);
        assertEquals(0, save().player(Saved.AMMO));
        tick(29);
        assertEquals(0, save().player(Saved.AMMO));
        tick(16);
        assertEquals(1, save().player(Saved.AMMO));
    }
}
