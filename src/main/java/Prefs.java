import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The high-score table, kept in the record store "scores" across runs: up to 25 scores, best
 * first, each with the date it was made.
 */
public final class Prefs
{
    /**
     * Holds 0 to 25. Entries 0 to scoreCount - 1 are in use, highest score first.
     */
    public int scoreCount;
    public String[] scoreDates;
    public int[] scoreValues;
    
    public Prefs() {
        this.scoreDates = new String[25];
        this.scoreValues = new int[25];
        try {
            final byte[] data = SaveStore.readRecord("scores");
            if (data != null) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                this.scoreCount = in.readInt();
                for (int i = 0; i < this.scoreCount; ++i) {
                    this.scoreDates[i] = in.readUTF();
                    this.scoreValues[i] = in.readInt();
                }
            }
        }
        catch (Exception ex) {
            System.out.println("Exception in reading scores: " + ex);
        }
    }
    
    /**
     * Puts the score in its place in the table and saves the table. When all 25 slots are taken,
     * the lowest score drops out.
     */
    public final void addScore(final String date, final int score) {
        // A full table drops a score that does not beat the lowest, so a tie with the lowest
        // changes nothing.
        if (this.scoreCount == 25 && score <= this.scoreValues[24]) {
            return;
        }
        // Starts at the first free slot and grows the count, or, when full, overwrites the lowest
        // at slot 24.
        int i = (this.scoreCount < 25) ? this.scoreCount++ : 24;
        // The strict < keeps an earlier equal score ahead of the new one.
        for (; i > 0 && this.scoreValues[i - 1] < score; --i) {
            this.scoreDates[i] = this.scoreDates[i - 1];
            this.scoreValues[i] = this.scoreValues[i - 1];
        }
        this.scoreDates[i] = date;
        this.scoreValues[i] = score;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Same layout the constructor reads back: the count, then a date and a score for each
            // entry.
            out.writeInt(this.scoreCount);
            for (int j = 0; j < this.scoreCount; ++j) {
                out.writeUTF(this.scoreDates[j]);
                out.writeInt(this.scoreValues[j]);
            }
            SaveStore.writeRecord("scores", bytes.toByteArray());
        }
        catch (Exception ex) {
            // A failed save keeps the table in memory only, so it is gone on the next run.
            System.out.println("Exception in saving scores: " + ex);
        }
    }
}
