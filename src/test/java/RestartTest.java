/*
 * Adds a high score, picks menu entry 6 to end the MIDlet, then starts again on the same file
 * store and opens menu entry 4 to check that the score came back first in the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, and what the record store holds is there when the game starts again.
 */
public class RestartTest
{
    @Test
    public void exitEndsTheGameAndScoresSurviveARestart() {
        Host.useNewHome();
        final MainCanvas canvas = Host.startToMenu("file");
        Host.onEventThread(() -> canvas.midlet.prefs.addScore("5/6/2026", 321));
        Host.onEventThread(() -> canvas.menuIndex = 6);
        Host.press(Host.FIRE);
        // The pause lets the exit finish before the current MIDlet is checked.
        Host.sleep(300);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        final MainCanvas again = Host.startToMenu("file");
        Host.onEventThread(() -> again.menuIndex = 4);
        Host.tap(Host.FIRE);
        assertEquals(8, again.screenState);
        assertEquals("5/6/2026", again.highScoreNames[0]);
        assertEquals(321, again.highScores[0]);
    }
}
