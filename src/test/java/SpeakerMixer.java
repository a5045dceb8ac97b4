/*
 * Gives Java Sound one mixer in which every object is a dynamic proxy built by line. The mixer
 * claims support only for Clip lines and hands out Clip proxies from getLine. Opening a clip on an
 * audio stream adds that stream's frame length to played, which the tests read and clear. Any
 * other method answers an empty array, false, zero or null, depending on its return type.
 */
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The test phone's speaker: a Java Sound mixer whose clips record the length, in frames, of every
 * sound opened on them, since the machine has no sound card.
 */
public class SpeakerMixer extends MixerProvider {

    /**
     * A Vector, so that additions and the tests' reads of it are synchronized.
     */
    static final List<Long> played = new Vector<>();

    private static final Mixer.Info INFO = new Mixer.Info("speaker", "tests", "records what plays", "1") {};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The info argument is not checked; each call builds a new mixer proxy.
        return (Mixer) line(Mixer.class);
    }

    static Object line(Class<?> type) {
        return Proxy.newProxyInstance(SpeakerMixer.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    // Only Clip lines are claimed, so a request for any other kind of line is told
                    // it is unsupported.
                    return ((Line.Info) args[0]).getLineClass() == Clip.class;
                case "getLine":
                    return line(Clip.class);
                case "open":
                    // Only the open overload taking an AudioInputStream is counted; an open with
                    // no arguments arrives with args null.
                    if (args != null && args[0] instanceof AudioInputStream) {
                        played.add(((AudioInputStream) args[0]).getFrameLength());
                    }
                    return null;
                default:
                    Class<?> returns = method.getReturnType();
                    if (returns.isArray()) {
                        return java.lang.reflect.Array.newInstance(returns.getComponentType(), 0);
                    }
                    if (returns == boolean.class) {
                        return false;
                    }
                    if (returns == int.class) {
                        return 0;
                    }
                    // The (Object) casts stop the conditional from promoting its operands to one
                    // numeric type, so a long method gets a Long and a float method a Float.
                    return returns == long.class ? (Object) 0L : returns == float.class ? (Object) 0f : null;
            }
        });
    }
}
