import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bsg.bsmenu2.nokias60.MenuCanvas;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 14: leaving a game stores it in the record store; Continue restores it and waits for a key. */
public class SaveContinueTest extends Phone {

    @Test
    public void leavingStoresTheGameAndContinueRestoresIt() throws Exception {
        play(0, 0);
        place(27, GROUND - 2);
        hold(RIGHT, 10);
        Saved left = save();
        assertEquals(5, left.player(Saved.AMMO));
        // the game loop of the new game ends after its two-second start
        Thread.sleep(2000);
        press(SOFT_KEY);
        press(SOFT_KEY);
        assertEquals(0, MenuCanvas.displayMode);
        String[] stores = RecordStore.listRecordStores();
        assertEquals(1, stores.length);
        RecordStore store = RecordStore.openRecordStore(stores[0], false);
        Saved stored = new Saved(store.getRecord(1));
        store.closeRecordStore();
        assertArrayEquals(left.values, stored.values);
        assertTrue(shows(screen(), "Continue", 0, 0, 176, 220));
        press(FIRE);
        waitFor(() -> MenuCanvas.displayMode == 2);
        // the restored game stands still until a key is pressed
        Thread.sleep(2500);
        Saved restored = save();
        assertArrayEquals(left.values, restored.values);
        assertEquals(left.entities.size(), restored.entities.size());
        movesWhenRightIsHeld();
        canvas.hideNotify();
        assertTrue(save().player(Saved.X) > left.player(Saved.X));
    }

    @Test
    public void leavingWhileDyingContinuesTheStoredGameInPlay() throws Exception {
        play(0, 0);
        place(10, GROUND - 2);
        press(SOFT_KEY);
        press(SOFT_KEY);
        press(FIRE);
        waitForGame();
        type("332845697"); // deathjoys
        tick(3);
        // not stored while dying: Continue brings back the game stored before
        press(SOFT_KEY);
        press(SOFT_KEY);
        press(FIRE);
        waitForGame();
        tick(40);
        assertEquals(3, save().player(Saved.LIVES));
        assertEquals(10 * 1024, save().player(Saved.X));
    }
}
