/*
 * Shares one canvas on a fresh file store across all tests, and before each test starts a new game
 * with 1000 in both money and targetMoney. Each test drives the pod onto a station with openShop,
 * works the shop by key taps and checks money, health, power, levels and saved slots. canvas and
 * world are static and shared, and the save test replaces them with the canvas of a restarted
 * MIDlet, so tests run after it use that one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The surface stations and their shops, saved games, Continue and the level end.
 */
public class StationTest
{
    // The station of shop type i stands at column STATIONS[i].
    private static final int[] STATIONS = new int[] { 4, 8, 16, 20, 25 };
    private static MainCanvas canvas;
    private static GameUtil world;
    
    @BeforeClass
    public static void startGame() {
        Host.useNewHome();
        StationTest.canvas = Host.startToMenu("file");
        StationTest.world = StationTest.canvas.gameWorld;
    }
    
    @Before
    public void newGameWithMoney() {
        Host.newGame();
        Host.onEventThread(() -> {
            // Equal money and targetMoney mean no amount is rolling up when a test begins; the
            // sell test relies on money later climbing to targetMoney.
            StationTest.world.money = 1000L;
            StationTest.world.targetMoney = 1000L;
        });
    }
    
    /**
     * Drives the pod from the column left of the station onto it.
     */
    private static void openShop(final int type) {
        Host.onEventThread(() -> {
            // Starting one column to the left means the RIGHT press moves the pod exactly one
            // column, onto STATIONS[type].
            StationTest.world.column = StationTest.STATIONS[type] - 1;
            StationTest.world.playerX = StationTest.world.columnX[StationTest.world.column];
        });
        Host.press(Host.key(Canvas.RIGHT));
        Host.waitFor("the shop", () -> StationTest.world.shopOpen);
        // The key is held only until the shop opens; the asserts then check that the pod stopped
        // on the station with the game paused.
        Host.release(Host.key(Canvas.RIGHT));
        assertEquals(type, StationTest.world.shopType);
        assertEquals(StationTest.STATIONS[type], StationTest.world.column);
        assertFalse(StationTest.world.running);
    }
    
    /**
     * Leaves the shop by the given key and waits until the pod has driven off.
     */
    private static void leaveShop(final int key) {
        Host.tap(key);
        assertFalse(StationTest.world.shopOpen);
        // Leaving makes the pod drive off, so this waits for actions to unlock and the screen
        // transition to end before positions are checked.
        Host.waitFor("the pod to drive off", () -> !StationTest.world.actionLocked && !StationTest.canvas.transitioning);
    }
    
    @Test
    public void drivingOntoAStationOpensItsShopAndLeavingDrivesOneColumnOff() {
        openShop(2);
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(0, StationTest.world.shopRow);
        // The right soft key leaves station 16 one column to the right: column 17 at playerX 272,
        // the same 16 pixels per column as column 13 at 208 in digToTheBottom.
        leaveShop(Host.RIGHT_SOFT);
        assertEquals(17, StationTest.world.column);
        assertEquals(272, StationTest.world.playerX);
        assertTrue(StationTest.world.running);
    }
    
    @Test
    public void hullRepairHealsChargesAndSavesToSlotTwo() throws Exception {
        Host.onEventThread(() -> StationTest.world.health = GameUtil.maxHealth - 20);
        openShop(0);
        // One FIRE on the first option repairs 5 health for 5 money (1000 to 995) and saves to
        // slot 2, which also leaves a record in SaveStore.
        Host.tap(Host.FIRE);
        assertEquals(GameUtil.maxHealth - 15, StationTest.world.health);
        assertEquals(995L, StationTest.world.money);
        assertEquals(1, StationTest.canvas.slot2Saved);
        assertEquals(995L, StationTest.world.slot2Money);
        assertEquals(GameUtil.maxHealth - 15, StationTest.world.slot2Health);
        assertNotNull(SaveStore.load());
        // The next 5 leaves; the last option fills the hull for what it lacks.
        leaveShop(Host.FIRE);
        openShop(0);
        // UP from the entry position lands on option 4; FIRE there repairs the remaining 15 health
        // for 15 money, 995 to 980.
        Host.tap(Host.key(Canvas.UP));
        assertEquals(4, StationTest.world.shopOption);
        Host.tap(Host.FIRE);
        assertEquals(GameUtil.maxHealth, StationTest.world.health);
        assertEquals(980L, StationTest.world.money);
    }
    
    @Test
    public void sellingTheCargoBanksItsWorthAndPoints() {
        Host.onEventThread(() -> {
            StationTest.world.bonusMoney = 120;
            StationTest.world.bonusPoints = 90;
        });
        openShop(1);
        // Selling moves bonusMoney into targetMoney (1000 + 120 = 1120) and bonusPoints into
        // score; money itself only catches up after the shop closes.
        Host.tap(Host.FIRE);
        assertEquals(1120L, StationTest.world.targetMoney);
        assertEquals(0, StationTest.world.bonusMoney);
        assertEquals(90L, StationTest.world.score);
        Host.tap(Host.FIRE);
        assertFalse(StationTest.world.shopOpen);
        Host.waitFor("the money to roll up", () -> StationTest.world.money == 1120L && StationTest.world.displayedScore == 90);
    }
    
    @Test
    public void upgradesBuyLevelsThatTakeEffectAndRowSixLeaves() {
        openShop(2);
        Host.tap(Host.FIRE);
        assertTrue(StationTest.world.upgradeShopEntered);
        // A new game's hull is at level 2 already.
        Host.tap(Host.key(Canvas.RIGHT));
        // Buying the level the hull already has raises the maxedOut notice, and the next FIRE
        // dismisses it.
        Host.tap(Host.FIRE);
        assertTrue(StationTest.canvas.maxedOut);
        Host.tap(Host.FIRE);
        assertFalse(StationTest.canvas.maxedOut);
        Host.tap(Host.key(Canvas.RIGHT));
        // One more RIGHT picks level 3, which costs 900 (1000 to 100) and raises maxHealth to 90.
        Host.tap(Host.FIRE);
        assertEquals(3, StationTest.world.upgradeLevel0);
        assertEquals(100L, StationTest.world.money);
        assertEquals(90, GameUtil.maxHealth);
        // Row 5 is the fuel tank; level 3 costs more than is left.
        for (int i = 0; i < 5; ++i) {
            Host.tap(Host.key(Canvas.DOWN));
        }
        Host.tap(Host.FIRE);
        assertTrue(StationTest.canvas.insufficientFunds);
        assertEquals(2, StationTest.world.upgradeLevel5);
        // FIRE dismisses the notice; one DOWN to row 6 and FIRE then close the shop and resume the
        // game.
        Host.tap(Host.FIRE);
        Host.tap(Host.key(Canvas.DOWN));
        Host.tap(Host.FIRE);
        assertFalse(StationTest.world.shopOpen);
        assertTrue(StationTest.world.running);
    }
    
    @Test
    public void theItemShopSellsItemsAndFuel() {
        Host.onEventThread(() -> StationTest.world.power = GameUtil.maxPower - 10);
        openShop(3);
        // The two FIREs leave two of item 0 and take 240 from money.
        Host.tap(Host.FIRE);
        Host.tap(Host.FIRE);
        assertEquals(2, StationTest.world.itemCounts[0]);
        assertEquals(760L, StationTest.world.money);
        for (int i = 0; i < 5; ++i) {
            Host.tap(Host.key(Canvas.LEFT));
        }
        assertEquals(6, StationTest.world.shopColumn);
        // Column 6 sells fuel: FIRE adds 3 power for 50 money, 760 to 710.
        Host.tap(Host.FIRE);
        assertEquals(GameUtil.maxPower - 7, StationTest.world.power);
        assertEquals(710L, StationTest.world.money);
        Host.tap(Host.FIRE);
        assertFalse(StationTest.world.shopOpen);
    }
    
    @Test
    public void theSaveStationSavesAndContinueRestoresItAfterARestart() {
        Host.onEventThread(() -> {
            // Values a new game does not have, so Continue can be seen to restore them.
            StationTest.world.itemCounts[4] = 3;
            StationTest.world.upgradeLevel3 = 2;
            StationTest.world.health = 11;
            StationTest.canvas.slot2Saved = 0;
        });
        openShop(4);
        // The left soft key saves at this station, setting progressSaved and slot 1.
        Host.tap(Host.LEFT_SOFT);
        assertTrue(StationTest.world.progressSaved);
        assertEquals(1, StationTest.canvas.slot1Saved);
        // A record that cannot be read: Continue says so and stays on the menu.
        final String saved = StationTest.saved();
        Host.onEventThread(() -> {
            SaveStore.save("12#x!");
            StationTest.canvas.screenState = 2;
            StationTest.canvas.menuIndex = 2;
        });
        Host.tap(Host.FIRE);
        assertTrue(SaveStore.loadFailed);
        assertTrue(StationTest.canvas.infoVisible);
        assertEquals(2, StationTest.canvas.screenState);
        // The good record goes back, then menu entry 6 ends the MIDlet as in RestartTest.
        Host.onEventThread(() -> SaveStore.save(saved));
        Host.onEventThread(() -> StationTest.canvas.menuIndex = 6);
        Host.press(Host.FIRE);
        // The restarted MIDlet reads the same file store, so canvas and world point at the new
        // game for this and later tests.
        StationTest.canvas = Host.startToMenu("file");
        StationTest.world = StationTest.canvas.gameWorld;
        Host.onEventThread(() -> StationTest.canvas.menuIndex = 2);
        // Continue reaches state 7 with the saved money, items, upgrade and health; power comes
        // back full though it was never set.
        Host.tap(Host.FIRE);
        assertEquals(7, StationTest.canvas.screenState);
        assertEquals(1000L, StationTest.world.money);
        assertEquals(3, StationTest.world.itemCounts[4]);
        assertEquals(2, StationTest.world.upgradeLevel3);
        assertEquals(11, StationTest.world.health);
        assertEquals(GameUtil.maxPower, StationTest.world.power);
    }
    
    private static String saved() {
        // A one-element array carries the record out of the lambda, and the checked exception from
        // load is rethrown unchecked because the lambda cannot throw it.
        final String[] record = new String[1];
        Host.onEventThread(() -> {
            try {
                record[0] = SaveStore.load();
            }
            catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return record[0];
    }
    
    /**
     * Puts the pod one row above the bottom, on dirt, and digs into the bottom row.
     */
    private static void digToTheBottom() {
        Host.onEventThread(() -> {
            StationTest.world.column = 13;
            // The pod is placed on row 414 with x and y matching that cell, and the two tileMap
            // writes set the cells the DOWN tap acts on.
            StationTest.world.row = 414;
            StationTest.world.playerX = 208;
            StationTest.world.playerY = GameUtil.heightTable[414];
            GameUtil.tileMap[13][413] = 0;
            GameUtil.tileMap[13][414] = 1;
        });
        Host.tap(Host.key(Canvas.DOWN));
        Host.waitFor("the level end", () -> StationTest.world.levelFinished);
    }
    
    @Test
    public void reachingTheBottomFinishesTheLevelAndTheRightSoftKeyStartsTheNext() {
        digToTheBottom();
        assertEquals(1, StationTest.world.levelFlag0);
        assertFalse(StationTest.world.running);
        // The right soft key saves a record and starts the next level at row 4, keeping money and
        // leaving levelFlag1 at 0.
        Host.tap(Host.RIGHT_SOFT);
        assertNotNull(StationTest.saved());
        assertFalse(StationTest.world.levelFinished);
        assertTrue(StationTest.world.running);
        assertEquals(4, StationTest.world.row);
        assertEquals(1000L, StationTest.world.money);
        assertEquals(1, StationTest.world.levelFlag0);
        assertEquals(0, StationTest.world.levelFlag1);
        // Digging again has to wait until the new level's intro is over.
        Host.waitFor("the level intro to end", () -> !StationTest.world.levelIntro);
        // At the next level end the left soft key asks, No returns, Yes goes to the menu.
        digToTheBottom();
        assertEquals(1, StationTest.world.levelFlag1);
        Host.tap(Host.LEFT_SOFT);
        assertTrue(StationTest.canvas.menuScreen.exitPending && StationTest.canvas.menuScreen.exitCurrentGame);
        Host.tap(Host.RIGHT_SOFT);
        assertFalse(StationTest.canvas.menuScreen.exitPending);
        assertTrue(StationTest.world.levelFinished);
        // The first LEFT_SOFT asks again, the second answers Yes and lands on the main menu, state
        // 2.
        Host.tap(Host.LEFT_SOFT);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(2, StationTest.canvas.screenState);
    }
}
