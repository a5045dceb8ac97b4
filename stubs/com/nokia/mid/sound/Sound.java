/*
 * Stand-in for the Nokia phone's sound API (com.nokia.mid.sound.Sound), which no registry serves.
 * Only the members the game calls; the sound bytes are handed to the phone's media API
 * (javax.microedition.media.Manager). It is on the emulator's and the tests' class path and is
 * left out of the MIDlet jar, where the phone brings its own.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** Plays the sound once; the game always asks for one play. */
    public void play(int loop) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.start();
        } catch (Exception exception) {}
    }
}
