import javax.microedition.rms.RecordStore;

/**
 * The saved game: one text record in the record store "save", written in the order that
 * MainCanvas builds it and read back by GameUtil.loadGame. Prefs keeps its table the same way.
 */
public final class SaveStore
{
    /**
     * Set by GameUtil.loadGame: true when the store could not be read.
     */
    public static boolean loadFailed;
    
    public static void save(final String record) {
        try {
            // getBytes and load's new String both use the platform's default encoding.
            SaveStore.writeRecord("save", record.getBytes());
        }
        catch (Exception ex) {
            System.out.println("Exception in saving game: " + ex);
        }
    }
    
    /**
     * Returns the saved record, or null when no game was ever saved.
     */
    public static String load() throws Exception {
        final byte[] data = SaveStore.readRecord("save");
        return (data != null) ? new String(data) : null;
    }
    
    /**
     * The one record of the named store, or null when it holds none.
     */
    static byte[] readRecord(final String name) throws Exception {
        // Passing true creates the store when it is missing, so the first read finds no record and
        // returns null.
        final RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Record ids start at 1. writeRecord adds only to an empty store, so its one record
            // has id 1.
            return (store.getNumRecords() > 0) ? store.getRecord(1) : null;
        }
        finally {
            // Closes the store even when reading throws.
            store.closeRecordStore();
        }
    }
    
    /**
     * Makes data the one record of the named store.
     */
    static void writeRecord(final String name, final byte[] data) throws Exception {
        final RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Replaces the record rather than adding one, so the store always holds a single
            // record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
        }
        finally {
            store.closeRecordStore();
        }
    }
}
