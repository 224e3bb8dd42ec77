/*
 * Reads a keyed record file from the class path: u8 count, then count records of
 * { UTF key; u8 n; n x UTF field }. Serves /game.dat and /monster.dat.
 */
package app.client.util;

import game.client.arpg.GameState;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class DataFile {
    /** key -> String[] fields */
    public Hashtable entries = new Hashtable();

    public DataFile(String path) throws Exception {
        DataInputStream in = new DataInputStream(GameState.openResourceStream(path));
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            String[] fields = new String[in.readUnsignedByte()];
            for (int k = 0; k < fields.length; k++) {
                fields[k] = in.readUTF();
            }
            entries.put(key, fields);
        }
        in.close();
    }

    public String getValue(String key, int index) {
        return ((String[]) entries.get(key))[index];
    }

    /**
     * Returns a fresh copy of the record's fields, since callers clear the array they get.
     */
    public String[] loadFields(String key) {
        String[] fields = (String[]) entries.get(key);
        String[] copy = new String[fields.length];
        System.arraycopy(fields, 0, copy, 0, fields.length);
        return copy;
    }
}
