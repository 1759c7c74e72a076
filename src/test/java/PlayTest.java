/*
 * Plays the game through Host: one game starts at class setup with the in-memory record store, and
 * before each test Host.newGame clears any box or menu the last test left and starts a fresh level
 * with the pod at column 12, row 4. Tests write tile values straight into the static
 * GameUtil.tileMap around the pod. The values are 0 for empty, 1 for dirt, 2 to 6 for minerals and
 * 7 for rock. They then press keys and poll the world's fields on the host's event thread until
 * the expected state arrives. Positions are in pixels at 16 per row and column, so row 4 is y 64
 * and column 13 is x 208. Sound stays off except where a test turns it on to see a tune start, and
 * that test turns it off again before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play: New Game from the main menu, then the world as the keys drive it. Each test lays the
 * tiles it needs round the pod.
 */
public class PlayTest
{
    /**
     * Set once at setup. The canvas serves every new game, and world is read from it only at that
     * point.
     */
    private static MainCanvas canvas;
    private static GameUtil world;
    
    @BeforeClass
    public static void startGame() {
        PlayTest.canvas = Host.startToMenu("memory");
        PlayTest.world = PlayTest.canvas.gameWorld;
    }
    
    @Before
    public void newGame() {
        Host.newGame();
    }
    
    /**
     * Fills rows fromRow to toRow inclusive of one column. The write runs on the event thread so
     * it lands between paints, as key presses do.
     */
    private static void tiles(final int column, final int fromRow, final int toRow, final int tile) {
        Host.onEventThread(() -> {
            for (int r = fromRow; r <= toRow; ++r) {
                GameUtil.tileMap[column][r] = tile;
            }
        });
    }
    
    private static void waitForRest() {
        // The pod is at rest when input is unlocked and its pixel position equals its column's x
        // and its row's height, so it is not between two tiles.
        Host.waitFor("the pod to stop", () -> !PlayTest.world.actionLocked && PlayTest.world.playerX == PlayTest.world.columnX[PlayTest.world.column] && PlayTest.world.playerY == GameUtil.heightTable[PlayTest.world.row]);
    }
    
    @Test
    public void newGameBuildsALevelWithThePodOnTheSurfaceAndDrawsTheWorld() {
        // Hull and fuel tank at level 2, the values that applySaveSlot(5) names, both full.
        assertArrayEquals(new int[] { 2, 2, 70, 70, 70, 70 }, new int[] { PlayTest.world.upgradeLevel0, PlayTest.world.upgradeLevel5, GameUtil.maxHealth, PlayTest.world.health, GameUtil.maxPower, PlayTest.world.power });
        // A new game starts with no money and none of items 0 and 5, with the pod on row 4 at y
        // 64.
        assertEquals(0L, PlayTest.world.money);
        assertEquals(0, PlayTest.world.itemCounts[0] + PlayTest.world.itemCounts[5]);
        assertEquals(4, PlayTest.world.row);
        assertEquals(64, PlayTest.world.playerY);
        int minerals = 0;
        // Row 3 is open across columns 1 to 30, and column 0 is rock from row 5 to row 34. Rows 4
        // to 415 of columns 1 to 30 hold more than 100 tiles of values 2 to 6.
        for (int c = 1; c < 31; ++c) {
            assertEquals(0, GameUtil.tileMap[c][3]);
            assertEquals(7, GameUtil.tileMap[0][c + 4]);
            for (int r = 4; r < 416; ++r) {
                minerals += (GameUtil.tileMap[c][r] >= 2 && GameUtil.tileMap[c][r] <= 6) ? 1 : 0;
            }
        }
        assertTrue(minerals > 100);
        // The fuel and hull gauges, and the pod (at x 56 on the screen, as its column is 12).
        assertArrayEquals(new int[] { 0xf0c800, 0x00c850, 0xc82828 }, Host.pixels(4, 4, 86, 4, 62, 50));
    }
    
    @Test
    public void thePodTurnsDrivesDigsDownUntilReleasedAndSideways() {
        // The first RIGHT both turns the pod to face right (moveDirection 1) and steps it from
        // column 12 to 13; at rest the pod is at x 208.
        Host.press(Host.key(Canvas.RIGHT));
        Host.waitFor("the turn and a step right", () -> PlayTest.canvas.moveDirection == 1 && PlayTest.world.column == 13);
        Host.release(Host.key(Canvas.RIGHT));
        waitForRest();
        assertEquals(208, PlayTest.world.playerX);
        // Two rows of dirt and a mineral, then rock that never breaks.
        tiles(13, 4, 5, 1);
        tiles(13, 6, 6, 5);
        tiles(13, 7, 7, 7);
        tiles(14, 6, 6, 6);
        // Holding DOWN keeps digging until the rock, at row 7, where y is 112 (7 × 16).
        Host.press(Host.key(Canvas.DOWN));
        Host.waitFor("the dig down to the rock", () -> PlayTest.world.row == 7 && PlayTest.world.playerY == 112);
        // The tile-5 mineral on the way pays 120 in money and 120 in points and shows the popup.
        assertEquals(120, PlayTest.world.bonusMoney);
        assertEquals(120, PlayTest.world.bonusPoints);
        assertTrue(PlayTest.world.popupVisible);
        // Holding DOWN for 200 ms more moves nothing, and the rock tile keeps its value 7.
        Host.sleep(200);
        assertEquals(7, PlayTest.world.row);
        assertEquals(7, GameUtil.tileMap[13][7]);
        Host.release(Host.key(Canvas.DOWN));
        // The dig run ends only after DOWN is released.
        Host.waitFor("the dig run to end", () -> PlayTest.canvas.diggingDown == 0);
        waitForRest();
        Host.press(Host.key(Canvas.RIGHT));
        Host.waitFor("the dig sideways", () -> PlayTest.world.column == 14 && PlayTest.world.playerX == 224);
        Host.release(Host.key(Canvas.RIGHT));
        // Digging right into the tile-6 mineral raises bonus money from 120 to 370, so that tile
        // pays 250, and it leaves the tile empty.
        assertEquals(370, PlayTest.world.bonusMoney);
        assertEquals(0, GameUtil.tileMap[14][6]);
    }
    
    @Test
    public void thePodFallsIntoEmptySpaceAndAHardLandingCostsHull() {
        // Rows 4 to 8 of the pod's column are cleared over dirt at row 9. The five-row fall sets
        // hurt and costs 20 hull.
        tiles(12, 4, 8, 0);
        tiles(12, 9, 9, 1);
        Host.waitFor("the landing", () -> PlayTest.world.row == 9 && !PlayTest.world.falling);
        assertTrue(PlayTest.world.hurt);
        assertEquals(GameUtil.maxHealth - 20, PlayTest.world.health);
        // A short drop costs nothing.
        tiles(12, 9, 10, 0);
        tiles(12, 11, 11, 1);
        Host.waitFor("the second landing", () -> PlayTest.world.row == 11 && !PlayTest.world.falling);
        assertEquals(GameUtil.maxHealth - 20, PlayTest.world.health);
    }
    
    @Test
    public void upFliesSpendingFuelSteersInTheSkyAndDownDropsThePod() {
        tiles(13, 4, 4, 1);
        // One UP tap climbs all the way to row 1 (y 16) for 3 fuel, with moveState 1 while flying.
        Host.tap(Host.key(Canvas.UP));
        Host.waitFor("the climb to the top of the sky", () -> PlayTest.world.row == 1 && PlayTest.world.playerY == 16);
        assertEquals(GameUtil.maxPower - 3, PlayTest.world.power);
        assertEquals(1, PlayTest.canvas.moveState);
        // In the sky, RIGHT moves the pod to x 208, and DOWN drops it back to ground at row 4 with
        // moveState 0.
        Host.tap(Host.key(Canvas.RIGHT));
        Host.waitFor("the pod to fly right", () -> PlayTest.world.playerX == 208);
        Host.tap(Host.key(Canvas.DOWN));
        Host.waitFor("the landing", () -> PlayTest.world.row == 4 && !PlayTest.world.falling);
        assertEquals(0, PlayTest.canvas.moveState);
        // Under ground the climb ends where ground is overhead.
        tiles(13, 4, 5, 0);
        tiles(13, 6, 6, 1);
        Host.waitFor("the fall into the hole", () -> PlayTest.world.row == 6);
        tiles(13, 4, 4, 1);
        waitForRest();
        final int power = PlayTest.world.power;
        // UP under that dirt ends the climb without leaving row 6 and without spending fuel.
        Host.tap(Host.key(Canvas.UP));
        Host.waitFor("the end of the climb", () -> PlayTest.canvas.moveState == 0 && !PlayTest.world.climbing);
        assertEquals(6, PlayTest.world.row);
        assertEquals(power, PlayTest.world.power);
    }
    
    @Test
    public void itemsRestoreHullAndFuelBlastRockAndTeleportAndUnlockInput() {
        // Hull 10, fuel 5 and one of each of the six items are set on the event thread before any
        // key is pressed.
        Host.onEventThread(() -> {
            PlayTest.world.health = 10;
            PlayTest.world.power = 5;
            for (int i = 0; i < 6; ++i) {
                PlayTest.world.itemCounts[i] = 1;
            }
        });
        // The hull kit adds 25 and the fuel can 30.
        Host.tap(42);
        // Hull goes from 10 to 35 (10 + 25). The restore flag and the popup stay up until the wait
        // below sees them time out.
        assertEquals(35, PlayTest.world.health);
        assertTrue(PlayTest.world.healthRestored && PlayTest.world.popupVisible);
        Host.tap(35);
        // Fuel goes from 5 to 35 (5 + 30).
        assertEquals(35, PlayTest.world.power);
        assertTrue(PlayTest.world.powerRestored);
        Host.waitFor("the popup to hide", () -> !PlayTest.world.popupVisible && !PlayTest.world.healthRestored);
        // Dig ten rows down a column of dirt that has rock beside it.
        Host.onEventThread(() -> PlayTest.world.power = 100);
        // The pod's column is dirt down to rock at row 14, beside columns of dirt with one rock at
        // column 11, row 12.
        tiles(12, 4, 13, 1);
        tiles(12, 14, 14, 7);
        tiles(11, 4, 15, 1);
        tiles(13, 4, 15, 1);
        tiles(11, 12, 12, 7);
        Host.press(Host.key(Canvas.DOWN));
        // The pod stops on the rock at row 14, where y is 224 (14 × 16).
        Host.waitFor("the dig to the rock", () -> PlayTest.world.row == 14 && PlayTest.world.playerY == 224);
        Host.release(Host.key(Canvas.DOWN));
        waitForRest();
        // Key 49's small blast empties tiles (11,13), (13,13) and (13,14), but leaves the rock at
        // (12,14) and the dirt at (13,11).
        Host.tap(49);
        Host.waitFor("the small blast", () -> PlayTest.canvas.dynamiteUsed == 0 && !PlayTest.world.throwing);
        assertEquals(0, GameUtil.tileMap[11][13] + GameUtil.tileMap[13][13] + GameUtil.tileMap[13][14]);
        assertEquals(7, GameUtil.tileMap[12][14]);
        assertEquals(1, GameUtil.tileMap[13][11]);
        waitForRest();
        // Key 51's bigger blast also reaches (13,10) and (13,15), while the rock at (11,12) stays.
        Host.tap(51);
        Host.waitFor("the big blast", () -> PlayTest.canvas.bigBombUsed == 0 && !PlayTest.world.throwing);
        assertEquals(0, GameUtil.tileMap[13][10] + GameUtil.tileMap[13][15]);
        assertEquals(7, GameUtil.tileMap[11][12]);
        waitForRest();
        // Key 55 starts a zoom and brings the pod back to row 4; key 57 teleports again. After
        // both, the counts of items 0, 2 and 5 are all 0.
        Host.tap(55);
        assertTrue(PlayTest.canvas.zoomingIn);
        Host.waitFor("the teleport", () -> !PlayTest.canvas.zoomingIn && !PlayTest.canvas.transitioning);
        assertEquals(4, PlayTest.world.row);
        assertEquals(0, PlayTest.canvas.teleportUsed);
        Host.tap(57);
        Host.waitFor("the second teleport", () -> !PlayTest.canvas.zoomingIn && !PlayTest.canvas.transitioning);
        assertEquals(0, PlayTest.canvas.transmitUsed);
        assertEquals(0, PlayTest.world.itemCounts[0] + PlayTest.world.itemCounts[2] + PlayTest.world.itemCounts[5]);
        waitForRest();
        // Once the teleports end, input works again, and UP starts a flight.
        Host.tap(Host.key(Canvas.UP));
        assertEquals(1, PlayTest.canvas.moveState);
    }
    
    @Test
    public void thePauseMenuResumesSetsSoundOpensHelpAndAsksBeforeLeaving() {
        // The right soft key opens the pause menu and stops the world; the left soft key on the
        // first entry resumes.
        Host.tap(Host.RIGHT_SOFT);
        assertTrue(PlayTest.canvas.menuScreen.pauseMenuShown);
        assertFalse(PlayTest.world.running);
        Host.tap(Host.LEFT_SOFT);
        assertTrue(PlayTest.world.running);
        assertFalse(PlayTest.canvas.menuScreen.pauseMenuShown);
        // On the third entry, RIGHT sets volume 1 and turns sound on, and LEFT turns it off. The
        // pod does not turn, because the keys went to the menu.
        Host.tap(Host.RIGHT_SOFT);
        Host.tap(Host.key(Canvas.DOWN));
        Host.tap(Host.key(Canvas.DOWN));
        Host.tap(Host.key(Canvas.RIGHT));
        assertTrue(PlayTest.canvas.midlet.isSoundPlaying);
        assertEquals(1, MainCanvas.soundVolume);
        Host.tap(Host.key(Canvas.LEFT));
        assertFalse(PlayTest.canvas.midlet.isSoundPlaying);
        assertFalse(PlayTest.world.turning);
        // The next entry opens Help as screen 3, and back returns to play, screen 7.
        Host.tap(Host.key(Canvas.DOWN));
        Host.tap(Host.LEFT_SOFT);
        assertEquals(3, PlayTest.canvas.screenState);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(7, PlayTest.canvas.screenState);
        // The next entry asks before leaving with exitCurrentGame false; the right soft key
        // answers no and shows the menu again.
        Host.tap(Host.key(Canvas.DOWN));
        Host.tap(Host.LEFT_SOFT);
        assertTrue(PlayTest.canvas.menuScreen.exitPending);
        assertFalse(PlayTest.canvas.menuScreen.exitCurrentGame);
        Host.tap(Host.RIGHT_SOFT);
        assertTrue(PlayTest.canvas.menuScreen.pauseMenuShown);
        // The entry after that asks with exitCurrentGame true.
        Host.tap(Host.key(Canvas.DOWN));
        Host.tap(Host.LEFT_SOFT);
        assertTrue(PlayTest.canvas.menuScreen.exitPending && PlayTest.canvas.menuScreen.exitCurrentGame);
        // With sound on, confirming returns to the main menu and starts a new tune Player. Sound
        // is then turned off so later tests stay silent.
        Host.onEventThread(() -> PlayTest.canvas.midlet.isSoundPlaying = true);
        final Player before = PlayTest.canvas.soundPlayer.player;
        Host.tap(Host.LEFT_SOFT);
        assertEquals(2, PlayTest.canvas.screenState);
        assertNotSame(before, PlayTest.canvas.soundPlayer.player);
        assertEquals(Player.STARTED, PlayTest.canvas.soundPlayer.player.getState());
        Host.onEventThread(() -> PlayTest.canvas.midlet.isSoundPlaying = false);
    }
    
    @Test
    public void theLeftSoftKeyShowsTheMessageAndFiveOrTheRightSoftKeyClosesIt() {
        // The left soft key in play shows the message and stops the world; FIRE closes it and play
        // goes on.
        Host.tap(Host.LEFT_SOFT);
        assertTrue(PlayTest.world.messageShown);
        assertFalse(PlayTest.world.running);
        Host.tap(Host.FIRE);
        assertFalse(PlayTest.world.messageShown);
        assertTrue(PlayTest.world.running);
        // The test waits until no transition is running before opening the message again; this
        // time the right soft key closes it.
        Host.waitFor("the transition", () -> !PlayTest.canvas.transitioning);
        Host.tap(Host.LEFT_SOFT);
        Host.tap(Host.RIGHT_SOFT);
        assertFalse(PlayTest.world.messageShown);
        assertTrue(PlayTest.world.running);
    }
    
    @Test
    public void whenFuelRunsOutTheGameIsOverAndItsScoreGoesInTheTable() {
        // With one unit of fuel and a score of 77, a single dig into the dirt below spends the
        // last fuel and ends the game.
        Host.onEventThread(() -> {
            PlayTest.world.power = 1;
            PlayTest.world.score = 77L;
            PlayTest.world.totalScore = 77L;
        });
        tiles(12, 4, 4, 1);
        Host.tap(Host.key(Canvas.DOWN));
        Host.waitFor("the game-over box", () -> PlayTest.world.gameOverShown);
        assertTrue(PlayTest.world.gameOver && PlayTest.world.compactMenu);
        assertFalse(PlayTest.world.running);
        // While the game-over box is up, the world stops: frameCounter does not move in 100 ms.
        final int frames = PlayTest.world.frameCounter;
        Host.sleep(100);
        assertEquals(frames, PlayTest.world.frameCounter);
        Host.tap(Host.RIGHT_SOFT);
        assertTrue(PlayTest.canvas.menuScreen.pauseMenuShown);
        // The pause menu opened from game over shows four rows.
        Host.waitFor("the four-row menu", () -> Renderer.menuCount == 4);
        // The menu is closed through its field, then the left soft key on the box goes to the
        // high-score screen, 8.
        Host.onEventThread(() -> PlayTest.canvas.menuScreen.pauseMenuShown = false);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(8, PlayTest.canvas.screenState);
        // The new top score is dated day/month/year with no leading zeros; Calendar.MONTH counts
        // from 0, hence the + 1.
        final Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR), PlayTest.canvas.midlet.prefs.scoreDates[0]);
        assertEquals(77, PlayTest.canvas.midlet.prefs.scoreValues[0]);
    }
    
    @Test
    public void hiddenByTheHostThePlayStopsUntilFive() {
        // hideNotify in play pauses the game, and the world's frame counter stands still.
        Host.onEventThread(() -> PlayTest.canvas.hideNotify());
        final int frames = PlayTest.world.frameCounter;
        Host.sleep(100);
        assertEquals(frames, PlayTest.world.frameCounter);
        assertTrue(PlayTest.canvas.paused);
        // With sound on, key 53 unpauses and starts a new tune Player. Sound goes off again, and
        // frames then run on.
        Host.onEventThread(() -> PlayTest.canvas.midlet.isSoundPlaying = true);
        final Player before = PlayTest.canvas.soundPlayer.player;
        Host.tap(53);
        assertFalse(PlayTest.canvas.paused);
        assertNotSame(before, PlayTest.canvas.soundPlayer.player);
        assertEquals(Player.STARTED, PlayTest.canvas.soundPlayer.player.getState());
        Host.onEventThread(() -> PlayTest.canvas.midlet.isSoundPlaying = false);
        Host.waitFor("the world to go on", () -> PlayTest.world.frameCounter > frames);
        assertNotEquals(frames, PlayTest.world.frameCounter);
    }
}
