/*
 * Plays one MIDI track at a time through a single shared MMAPI Player held in static fields. play
 * closes any current player, remembers the track name, loop count and volume, then opens the track
 * from the midi resource folder and starts it. setVolume either adjusts the live VolumeControl or
 * replays the remembered track at the new level. restart replays the remembered track from the
 * start.
 */
package dp.client;

import game.client.arpg.GameState;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    static Player player = null;
    static String curplay = null;
    static int pLoop;
    static byte volume;
    static VolumeControl volCtrl;

    public static void play(String s, int loop, byte level) {
        if (player != null) {
            stop();
        }

        // These are stored before the zero-volume check, so a later setVolume with a nonzero level
        // can still replay this track even though no player was created.
        curplay = s;
        pLoop = loop;
        volume = level;

        if (volume == 0) {
            return;
        }

        try {
            InputStream is = null;
            String midiFilename;
            // A name such as "town" maps to "/midi/town.mid", and "/town" maps to the same path.
            if (s.charAt(0) == '/') {
                midiFilename = new StringBuffer().append("/midi").append(s).append(".mid").toString();
            } else {
                midiFilename = new StringBuffer().append("/midi/").append(s).append(".mid").toString();
            }
            is = GameState.openResourceStream(midiFilename);
            player = Manager.createPlayer(is, "audio/midi");

            // In MMAPI a loop count of -1 repeats the track indefinitely.
            player.setLoopCount(pLoop);
            player.start();

            volCtrl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (volCtrl != null) {
                setVolume(volume);
            }
            is.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setVolume(byte level) {
        if (volCtrl != null) {
            volCtrl.setLevel(level);
        } else if (curplay != null) {
            play(curplay, pLoop, level);
        }
    }

    public static void stop() {
        try {
            if (player != null) {
                player.close();
                player = null;
                volCtrl = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Stop the current track and play it again from the start
    public static void restart() {
        if (curplay != null) {
            pause();
            play(curplay, pLoop, volume);
        }
    }

    private static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch(Exception e) {
        }
    }
}
