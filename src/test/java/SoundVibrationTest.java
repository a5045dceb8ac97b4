import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Job 16: event sounds play through the phone's sound API, and hits vibrate the phone. */
public class SoundVibrationTest extends Phone {

    /** Each sound's length in frames, as the data files make them: 1000 + 100 x its index. */
    static final long BEAR_ATTACK = 1000, FOX_DIE = 1400, PENGUIN_DIE = 1700, VICTORY = 1900, YETI_ATTACK = 2000;

    static final List<Integer> vibrations = new Vector<>();

    /** The phone, with its vibrator recorded. */
    static void recordVibrations() {
        Device phone = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{Device.class},
            (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    vibrations.add((Integer) args[0]);
                }
                return method.invoke(phone, args);
            }));
    }

    static void assertPlayed(long... sounds) throws Exception {
        waitFor(() -> SpeakerMixer.played.size() >= sounds.length);
        for (long sound : sounds) {
            assertTrue(SpeakerMixer.played.contains(sound));
        }
        SpeakerMixer.played.clear();
    }

    @Test
    public void eventsPlayTheirSoundsAndHitsVibrate() throws Exception {
        play(0, 0);
        recordVibrations();
        SpeakerMixer.played.clear();
        // ammo, then an extra life, which also vibrates
        place(26, GROUND - 2);
        hold(RIGHT, 21);
        assertPlayed(VICTORY, VICTORY);
        assertEquals(1, vibrations.size());
        // a walker's bite
        place(39, GROUND - 2);
        tick(10);
        assertPlayed(BEAR_ATTACK);
        assertTrue(vibrations.size() >= 2);
        assertEquals(500, (int) vibrations.get(1));
        // a walker shot dead; the bite knocked him away to the left, so he is stopped and turned
        setPlayer(Saved.AMMO, 3, Saved.VX, 0);
        place(58, GROUND - 2);
        hold(RIGHT, 1);
        hold(FIRE, 1);
        tick(8);
        assertPlayed(FOX_DIE);
        type("332845697");
        tick(1);
        assertPlayed(PENGUIN_DIE);
        // the yeti's shot, on level 4
        play(0, 3);
        SpeakerMixer.played.clear();
        place(110, GROUND - 2);
        tick(20);
        assertPlayed(YETI_ATTACK);
    }
}
