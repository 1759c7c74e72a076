/*
 * Drives the main menu of one game, started once at class setup with the in-memory record store,
 * through Host so that every key and field change runs on the host's event thread. Each test
 * begins on the main menu at entry 0, writes any canvas fields it needs, taps keys and then checks
 * the canvas's fields, and in one case a painted pixel. The high-score test writes through the
 * midlet's Prefs and reads the same store back, and it expects the table to be empty when it
 * starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu and the screens it opens, in one running game.
 */
public class MenuTest
{
    /**
     * Set once by startGame, which leaves the game on the main menu with sound off; every test
     * shares it.
     */
    private static MainCanvas canvas;
    
    @BeforeClass
    public static void startGame() {
        MenuTest.canvas = Host.startToMenu("memory");
    }
    
    @Before
    public void backToTheMenu() {
        // Before each test, the screen and menu entry are reset on the event thread, so a test
        // that ended on another screen does not move where the next one starts.
        Host.onEventThread(() -> {
            MenuTest.canvas.screenState = 2;
            MenuTest.canvas.menuIndex = 0;
        });
    }
    
    private static void select(final int entry) {
        // The entry is set directly rather than stepped to with DOWN, so the test depends only on
        // FIRE opening that entry.
        Host.onEventThread(() -> MenuTest.canvas.menuIndex = entry);
        Host.tap(Host.FIRE);
    }
    
    /**
     * DOWN until the paged text stands at its last page.
     */
    private static void pageToTheEnd() {
        // The loop stops after 20 taps, so a text whose last page is never reached ends the loop
        // instead of hanging the test.
        for (int i = 0; i < 20 && !MenuTest.canvas.atLastPage; ++i) {
            Host.tap(Host.key(Canvas.DOWN));
        }
    }
    
    @Test
    public void soundPromptRightSoftKeyTurnsSoundOff() {
        // With sound on at the prompt, the right soft key must move to screen -3 with sound off at
        // volume 0, which is the state startToMenu relies on.
        Host.onEventThread(() -> {
            MenuTest.canvas.screenState = 0;
            MenuTest.canvas.midlet.isSoundPlaying = true;
        });
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(-3, MenuTest.canvas.screenState);
        assertFalse(MenuTest.canvas.midlet.isSoundPlaying);
        assertEquals(0, MainCanvas.soundVolume);
    }
    
    @Test
    public void upAndDownWrapOverTheSevenEntriesAndLeftRightSetTheVolume() {
        // UP from entry 0 wraps to entry 6, and DOWN from 6 goes back to 0, which makes seven
        // entries.
        Host.tap(Host.key(Canvas.UP));
        assertEquals(6, MenuTest.canvas.menuIndex);
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(0, MenuTest.canvas.menuIndex);
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(1, MenuTest.canvas.menuIndex);
        // Four RIGHT taps from volume 0 give 1, 2, 3 and then 3 again, because the volume stops at
        // 3. The fifth slot is never written and stays 0.
        final int[] volumes = new int[5];
        for (int i = 0; i < 4; ++i) {
            Host.tap(Host.key(Canvas.RIGHT));
            volumes[i] = MainCanvas.soundVolume;
        }
        assertArrayEquals(new int[] { 1, 2, 3, 3, 0 }, volumes);
        // Any volume above 0 turns sound on, and three LEFT taps back down to 0 turn it off again.
        assertTrue(MenuTest.canvas.midlet.isSoundPlaying);
        for (int i = 0; i < 3; ++i) {
            Host.tap(Host.key(Canvas.LEFT));
        }
        assertEquals(0, MainCanvas.soundVolume);
        assertFalse(MenuTest.canvas.midlet.isSoundPlaying);
    }
    
    @Test
    public void helpIsPagedAndBackReturnsToItsEntry() {
        select(3);
        assertEquals(3, MenuTest.canvas.screenState);
        assertTrue(new String(MenuTest.canvas.textChars).startsWith("Dig into the ground"));
        // There are more wrapped lines than one page holds, so DOWN has a page 2 to show. UP on
        // page 1 stays on page 1.
        assertTrue(MenuTest.canvas.wrappedLines.size() > MenuTest.canvas.linesPerPage);
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(2, MenuTest.canvas.pageNumber);
        Host.tap(Host.key(Canvas.UP));
        assertEquals(1, MenuTest.canvas.pageNumber);
        Host.tap(Host.key(Canvas.UP));
        assertEquals(1, MenuTest.canvas.pageNumber);
        // Paged to its end, Help shows the file's last words on its last line.
        pageToTheEnd();
        // Each wrapped line is held as the text "start,length" into textChars. Parsing it gives
        // the final line's characters, which must be a non-empty tail of the text's last sentence.
        final String last = MenuTest.canvas.wrappedLines.lastElement().toString();
        final int comma = last.indexOf(',');
        final String shown = new String(MenuTest.canvas.textChars, Integer.parseInt(last.substring(0, comma)), Integer.parseInt(last.substring(comma + 1))).trim();
        assertTrue(shown, shown.length() > 0 && "Reach the bottom to finish the level.".endsWith(shown));
        // The last line must be inside the page shown; for example, 20 lines at 8 per page need
        // firstLine to be 12 or more.
        assertTrue(MenuTest.canvas.firstLine + MenuTest.canvas.linesPerPage >= MenuTest.canvas.wrappedLines.size());
        // Back returns to the main menu with the Help entry, 3, still selected.
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, MenuTest.canvas.screenState);
        assertEquals(3, MenuTest.canvas.menuIndex);
    }
    
    @Test
    public void aboutNamesTheGameAndBackReturnsToItsEntry() {
        select(5);
        assertEquals(4, MenuTest.canvas.screenState);
        assertTrue(new String(MenuTest.canvas.textChars).startsWith("Digging Pod|Version 1.0"));
        // The paged text reaches its last page and stops there.
        pageToTheEnd();
        assertTrue(MenuTest.canvas.atLastPage);
        final int lastPage = MenuTest.canvas.pageNumber;
        // DOWN on the last page leaves the page number unchanged.
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(lastPage, MenuTest.canvas.pageNumber);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, MenuTest.canvas.screenState);
        assertEquals(5, MenuTest.canvas.menuIndex);
    }
    
    @Test
    public void highScoresShowNoneThenPagesOfFiveBestFirstAndKeepTheBestTwentyFive() {
        select(4);
        assertEquals(8, MenuTest.canvas.screenState);
        // With no scores yet, the first date slot is empty.
        assertNull(MenuTest.canvas.highScoreNames[0]);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(4, MenuTest.canvas.menuIndex);
        // Seven scores from 10 to 70 are added on the event thread. Each addScore also saves the
        // table to the store.
        Host.onEventThread(() -> {
            for (int i = 1; i <= 7; ++i) {
                MenuTest.canvas.midlet.prefs.addScore(i + "/1/2026", i * 10);
            }
        });
        select(4);
        // Seven scores at five per page make two pages: DOWN goes to page 2 and stops there, and
        // UP stops at page 1.
        assertEquals(1, MenuTest.canvas.selectedLevel);
        assertEquals(70, MenuTest.canvas.highScores[0]);
        assertEquals("7/1/2026", MenuTest.canvas.highScoreNames[0]);
        assertEquals(10, MenuTest.canvas.highScores[6]);
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(2, MenuTest.canvas.selectedLevel);
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(2, MenuTest.canvas.selectedLevel);
        Host.tap(Host.key(Canvas.UP));
        Host.tap(Host.key(Canvas.UP));
        assertEquals(1, MenuTest.canvas.selectedLevel);
        // The full table keeps the best twenty-five.
        final Prefs prefs = MenuTest.canvas.midlet.prefs;
        // As i runs from 0 to 29, i*7 mod 30 takes each value from 0 to 29 once, because 7 and 30
        // share no factor. The scores are therefore 1000 to 1029, each once. The table keeps 1029
        // down to 1005, while 1004 to 1000 and the earlier 70 to 10 drop out.
        Host.onEventThread(() -> {
            for (int i = 0; i < 30; ++i) {
                prefs.addScore("d" + i, 1000 + (i * 7) % 30);
            }
        });
        assertEquals(25, prefs.scoreCount);
        assertEquals(1029, prefs.scoreValues[0]);
        assertEquals(1005, prefs.scoreValues[24]);
        for (int i = 1; i < 25; ++i) {
            assertTrue(prefs.scoreValues[i] <= prefs.scoreValues[i - 1]);
        }
        // A full table ignores any score not above its lowest, 1005, so a score of 1 changes
        // nothing.
        Host.onEventThread(() -> prefs.addScore("low", 1));
        assertEquals(1005, prefs.scoreValues[24]);
        // A new Prefs reads the saved record back from the same store and finds all 25 scores.
        assertEquals(25, new Prefs().scoreCount);
    }
    
    @Test
    public void secretSequenceSetsEveryUpgradeToFourAndTimesOut() {
        // Key 57 starts the secret sequence. Left alone, the sequence times out and its first
        // stage returns to 0.
        Host.tap(57);
        assertTrue(MenuTest.canvas.secretInProgress);
        Host.waitFor("the key sequence to time out", () -> !MenuTest.canvas.secretInProgress);
        assertEquals(0, MenuTest.canvas.secretStage0);
        // Key 49 pressed without the sequence started leaves secretStage1 at 0.
        Host.tap(49);
        assertEquals(0, MenuTest.canvas.secretStage1);
        // The full sequence 57, 49, 51, 35 turns the bonus on and sets all six upgrade levels of
        // the world to 4.
        for (final int key : new int[] { 57, 49, 51, 35 }) {
            Host.tap(key);
        }
        assertTrue(MenuTest.canvas.bonusActive);
        final GameUtil world = MenuTest.canvas.gameWorld;
        assertArrayEquals(new int[] { 4, 4, 4, 4, 4, 4 }, new int[] { world.upgradeLevel0, world.upgradeLevel1, world.upgradeLevel2, world.upgradeLevel3, world.upgradeLevel4, world.upgradeLevel5 });
    }
    
    @Test
    public void hiddenByTheHostTheMenuShowsThePressFiveBoxUntilFive() {
        // hideNotify is called as the host would call it; the game pauses, and the paint shows the
        // box's colour at x 12, y 60.
        Host.onEventThread(() -> MenuTest.canvas.hideNotify());
        assertTrue(MenuTest.canvas.paused);
        assertEquals(0x0a280a, Host.pixels(12, 60)[0]);
        // While the box is up, DOWN does not move the menu. Key 53 closes the box and leaves the
        // main menu showing.
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(0, MenuTest.canvas.menuIndex);
        Host.tap(53);
        assertFalse(MenuTest.canvas.paused);
        assertEquals(2, MenuTest.canvas.screenState);
    }
    
    @Test
    public void continueWithNoSavedGameShowsTheBoxAndFiveClosesIt() {
        // Continue with no saved record shows a box on the main menu instead of loading; FIRE
        // closes the box without leaving the menu.
        select(2);
        assertTrue(MenuTest.canvas.noSaveGame);
        assertEquals(2, MenuTest.canvas.screenState);
        Host.tap(Host.FIRE);
        assertFalse(MenuTest.canvas.noSaveGame);
        assertEquals(2, MenuTest.canvas.screenState);
    }
}
