import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host inside the test's JVM. The host paints the
 * canvas on its event thread as the game's repaint loop asks; keys and checks run on that thread
 * too, so they take turns with paint as they do on a phone.
 */
final class Host
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static GameMidlet midlet;
    static MainCanvas canvas;
    
    /**
     * Points the host's file record store at a new empty folder under target. Call it before the
     * first start.
     */
    static void useNewHome() {
        try {
            // A new temporary folder on each call, so a file-store run finds no save or scores
            // from an earlier run.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory(java.nio.file.Paths.get("target"), "home").toAbsolutePath().toString());
        }
        catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Starts the MIDlet and waits until its canvas is shown. rms is "memory" or "file".
     */
    static MainCanvas start(final String rms) {
        Host.midlet = null;
        // With the system class loader, the game's classes are the test's own, so the casts to
        // GameMidlet and MainCanvas work and static fields such as MainCanvas.soundVolume are
        // shared.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "GameMidlet" });
        final long end = System.currentTimeMillis() + 15000L;
        // Polls every 20 ms until the MIDlet is current and its display shows MainCanvas, failing
        // after 15 s.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) || !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas)) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not start");
            }
            sleep(20);
        }
        Host.midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
        Host.canvas = (MainCanvas)Display.getDisplay(Host.midlet).getCurrent();
        return Host.canvas;
    }
    
    /**
     * Starts the game and goes through the startup screens to the main menu, sound off.
     */
    static MainCanvas startToMenu(final String rms) {
        start(rms);
        // RIGHT_SOFT on the sound prompt turns sound off, then FIRE moves on to the menu.
        waitFor("the sound prompt", () -> Host.canvas.screenState == 0);
        tap(RIGHT_SOFT);
        tap(FIRE);
        waitFor("the main menu", () -> Host.canvas.screenState == 2);
        return Host.canvas;
    }
    
    /**
     * From wherever the last test left the game: back on the main menu with no box or shop
     * answer pending, New Game, and the level intro played.
     */
    static void newGame() {
        // Done on the event thread, so paint never sees the state half reset.
        onEventThread(() -> {
            Host.canvas.screenState = 2;
            Host.canvas.menuIndex = 0;
            Host.canvas.menuScreen.pauseMenuShown = false;
            Host.canvas.menuScreen.exitPending = false;
            Host.canvas.transitioning = false;
            Host.canvas.waitingForInput = false;
        });
        tap(FIRE);
        // New Game moves to state 7 inside the key handler itself, so no wait is needed before
        // this check.
        assertEquals(7, Host.canvas.screenState);
        waitFor("the level intro to end", () -> !Host.canvas.gameWorld.levelIntro && !Host.canvas.gameWorld.animating);
    }
    
    /**
     * Runs the action with callSerially and waits up to 10 s. Only a RuntimeException comes back
     * to the calling thread; an Error such as a failed assert stays on the event thread.
     */
    static void onEventThread(final Runnable action) {
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] thrown = new RuntimeException[1];
        Display.getDisplay(Host.midlet).callSerially(() -> {
            try {
                action.run();
            }
            catch (RuntimeException ex) {
                thrown[0] = ex;
            }
            finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10L, TimeUnit.SECONDS)) {
                fail("the host's event thread did not answer");
            }
        }
        catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }
    
    static boolean check(final BooleanSupplier condition) {
        // One-element array, because a lambda can only write to a captured effectively final local
        // through it.
        final boolean[] result = new boolean[1];
        onEventThread(() -> result[0] = condition.getAsBoolean());
        return result[0];
    }
    
    static void waitFor(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 15000L;
        // Each check takes its own turn on the event thread, so it never reads state in the middle
        // of a paint.
        while (!check(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }
    
    /**
     * Paints the canvas as the host does and returns the colour (0xRRGGBB) at each x, y pair.
     */
    static int[] pixels(final int... xy) {
        // A trailing odd coordinate is ignored.
        final int[] colours = new int[xy.length / 2];
        onEventThread(() -> {
            // Paints into an off-screen 128 by 160 image instead of reading the display.
            final Image screen = Image.createImage(128, 160);
            Host.canvas.paint(screen.getGraphics());
            for (int i = 0; i < colours.length; ++i) {
                // Scan length 1: one pixel for each pair, stored at index i.
                screen.getRGB(colours, i, 1, xy[2 * i], xy[2 * i + 1], 1, 1);
                // getRGB returns ARGB; clearing the alpha byte makes the value comparable with
                // 0xRRGGBB.
                colours[i] &= 0xffffff;
            }
        });
        return colours;
    }
    
    static void press(final int key) {
        onEventThread(() -> Host.canvas.keyPressed(key));
    }
    
    static void release(final int key) {
        onEventThread(() -> Host.canvas.keyReleased(key));
    }
    
    static void tap(final int key) {
        // Press and release with no pause between them, so code that reacts to a held key sees
        // only one step.
        press(key);
        release(key);
    }
    
    /**
     * The key code of a game action such as Canvas.UP.
     */
    static int key(final int gameAction) {
        // Asks the canvas for the code, so the tests never hard-code a device's arrow keys.
        return Host.canvas.getKeyCode(gameAction);
    }
    
    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
