import java.util.TimerTask;

/**
 * A timer task that requests repaints of the canvas.
 */
public final class RepaintTask extends TimerTask
{
    private MainCanvas game;
    
    public RepaintTask(final MainCanvas game) {
        this.game = game;
    }
    
    @Override
    public final void run() {
        // Never returns, so it repaints continuously and holds the timer thread.
        while (true) {
            // The host can throw from a repaint request that it merges with one being painted;
            // the loop goes on, or the game would stop.
            try {
                this.game.repaint();
            }
            catch (RuntimeException ex) {}
        }
    }
}
