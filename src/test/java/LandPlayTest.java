/*
 * Drives the player on land with held and pressed keys and checks his X and Y, in 1024ths of a
 * tile, against the map's columns and rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: on land the player falls, stands, walks, jumps, climbs slopes, meets walls and the map's edge. */
public class LandPlayTest extends Phone {

    /**
     * The Y of a player standing on the ground: two tiles above the top of row GROUND.
     */
    static final int STANDING = GROUND * 1024 - 2048;

    @Test
    public void fallsOntoTheGroundAtTheStartAndStaysOnIt() throws Exception {
        play(0, 0);
        // He starts two tiles above that and must land within 20 ticks.
        assertEquals((GROUND - 4) * 1024, save().player(Saved.Y));
        tick(20);
        assertEquals(STANDING, save().player(Saved.Y));
        tick(30);
        assertEquals(STANDING, save().player(Saved.Y));
        assertEquals(0, save().player(Saved.VY));
    }

    @Test
    public void walksUntilAWallOrTheMapEdgeStopsHim() throws Exception {
        play(0, 0);
        hold(RIGHT, 60);
        // the wall at column 13
        assertEquals(12 * 1024, save().player(Saved.X));
        hold(LEFT, 80);
        // Walking left stops at X 0, the map's edge.
        assertEquals(0, save().player(Saved.X));
    }

    @Test
    public void jumpsAndComesBackDownWithGravity() throws Exception {
        play(0, 0);
        tick(20);
        hold(UP, 1);
        int highest = STANDING;
        for (int idx = 0; idx < 30; idx++) {
            tick(1);
            highest = Math.min(highest, save().player(Saved.Y));
        }
        // Smaller Y is higher, so the peak must be over three tiles above standing, and 30 ticks
        // bring him back down.
        assertTrue(highest < STANDING - 3 * 1024);
        assertEquals(STANDING, save().player(Saved.Y));
        // running against the two-tile wall at column 13, a jump clears it
        canvas.keyPressed(RIGHT);
        // 60 ticks of running bring him against the wall before the jump.
        tick(60);
        hold(UP, 1);
        tick(30);
        canvas.keyReleased(RIGHT);
        assertTrue(save().player(Saved.X) > 13 * 1024);
    }

    @Test
    public void followsTheSlopesUpToThePlateauAndDownAgain() throws Exception {
        play(0, 0);
        place(15, GROUND - 2);
        boolean onSlope = false;
        canvas.keyPressed(RIGHT);
        while (save().player(Saved.X) < 20 * 1024) {
            tick(1);
            int y = save().player(Saved.Y);
            // Records any Y strictly between the ground and one tile up, which only a slope gives.
            onSlope |= y < STANDING && y > STANDING - 1024;
        }
        assertTrue(onSlope);
        // The plateau stands one tile above the ground.
        assertEquals(STANDING - 1024, save().player(Saved.Y));
        onSlope = false;
        while (save().player(Saved.X) < 27 * 1024) {
            tick(1);
            int y = save().player(Saved.Y);
            onSlope |= y < STANDING && y > STANDING - 1024;
        }
        canvas.keyReleased(RIGHT);
        // Five ticks let him settle after the key is released.
        tick(5);
        assertTrue(onSlope);
        assertEquals(STANDING, save().player(Saved.Y));
    }

    @Test
    public void jumpsUpThroughAOneWayPlatformAndLandsOnIt() throws Exception {
        play(0, 0);
        place(9, GROUND - 2);
        hold(UP, 1);
        tick(30);
        // the platforms three rows above the ground
        assertEquals((GROUND - 3) * 1024 - 2048, save().player(Saved.Y));
    }
}
