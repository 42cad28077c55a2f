/*
 * Wraps one RMS record store as a lazily created singleton that exchanges strings with its
 * records. The first getInstance opens the store, and if it holds no records, deletes and
 * recreates it with one empty record so that a record exists to be overwritten later. Strings are
 * read and written as ISO-8859-1 bytes, and empty data maps to an empty record.
 */
package quest.nav;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {
    private static final byte[] EMPTY_DATA = new byte[8];

    private static final String STORE_NAME = "anry01";
    private static RecordStore store = null;
    private static SaveStore instance = null;

    public static SaveStore getInstance() throws RecordStoreException {
        if (instance == null) {
            instance = new SaveStore();
        }
        return instance;
    }

    private SaveStore() throws RecordStoreException {
        openStore();
        if (store.getNumRecords() == 0) {
            initStore();
        }
    }

    public static void openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        }
    }

    public static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    private void recreateStore() throws RecordStoreException {
        closeStore();
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (RecordStoreNotFoundException e) { }
        openStore();
    }

    private void initStore() throws RecordStoreException {
        // Deleting before the append gives a fresh store, whose first record ID is 1.
        recreateStore();
        appendRecord("");
    }

    public String readRecord(int record) throws RecordStoreException, UnsupportedEncodingException {
        byte[] recordData = store.getRecord(record);
        // An empty record, which getRecord returns as null, reads back as the empty string.
        if (recordData == null || recordData.length == 0) {
            return "";
        }
        // ISO-8859-1 keeps one byte per character, as the saved game needs.
        return new String(recordData, "ISO-8859-1");
    }

    public void writeRecord(int record, String data) throws RecordStoreException, UnsupportedEncodingException {
        updateRecord(record, data);
    }

    private void appendRecord(String data) throws RecordStoreException {
        if (data == null || data.length() == 0) {
            store.addRecord(null, 0, 0);

        } else {
            store.addRecord(data.getBytes(), 0, data.length());
        }
    }

    private void updateRecord(int record, String data) throws RecordStoreException, UnsupportedEncodingException {
        if (data == null || data.length() == 0) {
            // A null or empty string stores a zero-length record.
            store.setRecord(record, EMPTY_DATA, 0, 0);
        } else {
            // data.length() serves as the byte count, matching the ISO-8859-1 bytes.
            store.setRecord(record, data.getBytes("ISO-8859-1"), 0, data.length());
        }
    }
}
