/*
 * Starts the game and waits on screenState through -2, -1, 20 and 0 in turn, checks that loading
 * filled every tile image and the last save image, then answers the sound prompt and passes the
 * splash to reach state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The start: startup, intro, loading, sound prompt, splash, main menu.
 */
public class StartTest
{
    @Test
    public void startsThroughEveryScreenToTheMainMenuWithEveryImageLoaded() {
        final MainCanvas canvas = Host.start("memory");
        assertEquals(-2, canvas.screenState);
        // The startup screen shows its image, the intro its first frame.
        assertEquals(0x005a8c, Host.pixels(64, 80)[0]);
        Host.waitFor("the intro", () -> canvas.screenState == -1);
        assertNotEquals(0x194c7f, Host.pixels(64, 72)[0]);
        Host.waitFor("the loading screen", () -> canvas.screenState == 20);
        Host.waitFor("the sound prompt", () -> canvas.screenState == 0);
        // By the time the sound prompt shows, the menu screen's loading has reached step 6 and no
        // image slot is left null.
        assertEquals(6, canvas.menuScreen.loadStep);
        for (int i = 0; i < canvas.gameWorld.tileImages.length; ++i) {
            assertNotNull("tile " + i, canvas.gameWorld.tileImages[i]);
        }
        assertNotNull(canvas.gameWorld.saveImages[canvas.gameWorld.saveImages.length - 1]);
        // The left soft key answers the prompt with sound on: state -3, music started at volume 3.
        Host.tap(Host.LEFT_SOFT);
        assertEquals(-3, canvas.screenState);
        assertTrue(canvas.midlet.isSoundPlaying);
        assertEquals(3, MainCanvas.soundVolume);
        assertEquals(Player.STARTED, canvas.soundPlayer.player.getState());
        Host.tap(Host.FIRE);
        Host.waitFor("the main menu", () -> canvas.screenState == 2);
    }
}
