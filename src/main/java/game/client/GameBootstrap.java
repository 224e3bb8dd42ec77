/*
 * Reads the settings header that GameState.saveSlotHeader writes (record 1 of the save store)
 * back into GameState.saveHeader when the MIDlet starts, so the volume survives a restart.
 */
package game.client;

import game.client.arpg.GameState;

import app.client.util.RecordStorage;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public final class GameBootstrap {
    /** Whether the header record could be read. */
    public static boolean hasSave;

    public static void init(MIDlet midlet) {
        RecordStorage.open("DarkBlood");
        DataInputStream in = RecordStorage.read(1);
        try {
            in.readFully(GameState.saveHeader);
            in.close();
            hasSave = true;
        } catch (Exception e) {
            hasSave = false;
        }
        RecordStorage.close();
    }
}
