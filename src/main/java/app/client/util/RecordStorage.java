/*
 * Static helpers over one open RecordStore at a time: the save store holds a settings header in
 * record 1 and the save slots after it. create only fills a store that does not exist yet, so the
 * records written there keep their ids 1..n.
 */
package app.client.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    static RecordStore store;

    public static void create(String name, int count, byte[][] records) {
        try {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equals(name)) {
                    return;
                }
            }
            open(name);
            for (int i = 0; i < count; i++) {
                store.addRecord(records[i], 0, records[i].length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void open(String name) {
        try {
            close();
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the record as a stream, or null when the store is closed or the record is missing.
     */
    public static DataInputStream read(int id) {
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } catch (Exception e) {
            return null;
        }
    }

    public static void write(byte[] data, int id) {
        try {
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
    }
}
