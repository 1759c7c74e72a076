import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's tunes through MMAPI: tune 0 in play, tune 1 the title tune and volume sample.
 * A tune plays only while sound is on, at MainCanvas.soundVolume (0 to 3).
 */
public final class SoundPlayer
{
    private GameMidlet midlet;
    public Player player;
    
    public SoundPlayer(final GameMidlet midlet) {
        this.midlet = midlet;
    }
    
    /**
     * Stops the tune playing, then starts the given one.
     */
    public final void play(final byte tune) {
        // Closes before the sound check, so turning sound off also stops the tune.
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        if (!this.midlet.isSoundPlaying) {
            return;
        }
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/tune" + tune + ".mid"), "audio/midi");
            this.player.realize();
            final VolumeControl volume = (VolumeControl)this.player.getControl("VolumeControl");
            if (volume != null) {
                // Volume 0 to 3 maps to 0 to 100: 1 gives 33, 2 gives 66, 3 gives 100.
                volume.setLevel(MainCanvas.soundVolume * 100 / 3);
            }
            this.player.start();
        }
        catch (Exception ex) {
            // Any failure leaves the game running without this tune.
            System.out.println("Exception in playing tune " + tune + ": " + ex);
        }
    }
}
