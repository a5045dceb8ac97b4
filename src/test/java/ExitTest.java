import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 17: Exit from the menu ends the MIDlet. */
public class ExitTest extends Phone {

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        play(0, 0);
        press(SOFT_KEY);
        press(SOFT_KEY);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof IBP2));
    }
}
