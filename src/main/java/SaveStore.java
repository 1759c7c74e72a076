import javax.microedition.rms.RecordStore;

/**
 * The saved game: one text record in the record store "save", written in the order that
 * MainCanvas builds it and read back by GameUtil.loadGame.
 */
public final class SaveStore
{
    /**
     * Set by GameUtil.loadGame: true when the store could not be read.
     */
    public static boolean loadFailed;
    
    public static void save(final String record) {
        try {
            final byte[] data = record.getBytes();
            final RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println("Exception in saving game: " + ex);
        }
    }
    
    /**
     * Returns the saved record, or null when no game was ever saved.
     */
    public static String load() throws Exception {
        final RecordStore store = RecordStore.openRecordStore("save", true);
        try {
            return (store.getNumRecords() > 0) ? new String(store.getRecord(1)) : null;
        }
        finally {
            store.closeRecordStore();
        }
    }
}
