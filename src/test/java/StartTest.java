import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bsg.bsmenu2.nokias60.MenuCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** Job 1: the phone starts IBP2, the loading screen shows the gradient bar, then the menu. */
public class StartTest extends Phone {

    /** The filled length of IBP2's gradient bar: tabs start red at x 2 on row 110. */
    static int barFill(int[] screen) {
        int fill = 0;
        while ((screen[110 * 176 + 2 + fill] & 0xffffff) != 0xffffff && fill < 173) {
            fill++;
        }
        return fill;
    }

    @Test
    public void startsOnTheMenuAndTheLoadingBarFillsWhileLoading() throws Exception {
        assertEquals(0, MenuCanvas.displayMode);
        int[] menu = screen();
        assertTrue(shows(menu, "New game", 0, 0, 176, 220));
        assertTrue(shows(menu, "Exit", 0, 0, 176, 220));
        assertFalse(shows(menu, "Continue", 0, 0, 176, 220));
        press(FIRE);
        press(FIRE);
        List<Integer> fills = new ArrayList<>();
        while (MenuCanvas.displayMode == 3) {
            int[] loading = screen();
            if (MenuCanvas.displayMode == 3) {
                // the bar's black outline from IBP2's drawGradientBar
                assertEquals(0, loading[103 * 176 + 1] & 0xffffff);
                fills.add(barFill(loading));
            }
        }
        // the bar shows the load's progress on the way
        assertTrue(new TreeSet<>(fills).subSet(1, 173).size() >= 3);
        assertEquals(2, MenuCanvas.displayMode);
    }
}
