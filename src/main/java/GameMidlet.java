import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the MIDlet that the host creates. It makes the high-score store and the canvas,
 * shows the canvas and starts the repaint loop.
 */
public final class GameMidlet extends MIDlet implements Runnable
{
    private static GameMidlet instance;
    public Prefs prefs;
    public boolean isSoundPlaying;
    private MainCanvas canvas;
    private Timer timer;
    
    protected final void startApp() {
        // startApp runs again after pauseApp, so the canvas and the repaint loop start only once.
        if (this.canvas == null) {
            // quitApp reaches the running MIDlet through this field.
            GameMidlet.instance = this;
            this.prefs = new Prefs();
            this.canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        if (this.timer == null) {
            this.timer = new Timer();
            // The host shows the canvas on its event thread; the repaint loop starts after that.
            Display.getDisplay(this).callSerially(this);
        }
    }
    
    public final void run() {
        // A task scheduled with a delay and no period runs once.
        this.timer.schedule(new RepaintTask(this.canvas), 0L);
    }
    
    protected final void pauseApp() {
    }
    
    protected final void destroyApp(final boolean unconditional) {
        // Cancelling the Timer ends its thread and drops any tasks still scheduled.
        this.timer.cancel();
    }
    
    /**
     * Ends the running MIDlet.
     */
    public static void quitApp() {
        // The host does not call destroyApp after notifyDestroyed, so the timer is cancelled here
        // first.
        GameMidlet.instance.destroyApp(true);
        GameMidlet.instance.notifyDestroyed();
    }
}
