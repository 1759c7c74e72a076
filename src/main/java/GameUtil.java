/*
 * Runs the digging game's world: startGame builds a level's map and places the pod, update
 * advances everything one frame, and drawWorld paints the view with any shop, inventory or
 * level-end box over it. update calls the canvas's own step, then updateEffects, then movePod,
 * which moves the pod one axis at a time toward the tile named by column and row and calls arrive
 * to dig out what it reaches, adding minerals to the cargo. Almost all state sits in public fields
 * shared with MainCanvas, while the tile map, height table, maxHealth and maxPower are static and
 * shared by every instance. refreshUpgrade must have run for all six rows before the first update
 * or draw, because the speeds start at 0 and the gauges divide by the maxima; startGame does this.
 * loadGame fills the two save slots from SaveStore without touching the game in play.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game world: the level's tile map, the pod's position and motion, fuel, hull, money, cargo,
 * the surface stations and their shops, and the save slots. Tiles are 16 pixels square. playerY
 * is the pod's bottom edge: the pod stands on tile row row and fills row row - 1, so
 * playerY = heightTable[row]. The pod stands on the surface at row 4 (y 64); rows 0 to 3 are sky.
 * Tile values: 0 empty, 1 dirt, 2 to 6 minerals of rising worth, 7 rock that never breaks.
 */
public final class GameUtil
{
    public static Image fontImage;
    public static Image specialFontImage;
    public static Image numberImage;
    /**
     * Indexed [column][row]. The 32 columns of 16 pixels make a 512-pixel-wide world, which is why
     * drawWorld clamps the camera at 384 (512 - 128). The 416 rows reach down to heightTable[415],
     * the depth that ends a level.
     */
    public static int[][] tileMap = new int[32][416];
    /**
     * Pixel y of the top of each row, row * 16, so row 415 is at 6640. Used as playerY, it is also
     * the height at which the pod stands on that row.
     */
    public static int[] heightTable = new int[416];
    /**
     * One row per upgrade, in refreshUpgrade's row order, with levels 0 to 4 across. drawShop
     * shows entry shopColumn + 1, so the first button prices level 1.
     */
    public static String[][] upgradePrices = new String[][] { { "0", "150", "400", "900", "2000" }, { "0", "120", "350", "800", "1800" }, { "0", "120", "350", "800", "1800" }, { "0", "100", "300", "700", "1500" }, { "0", "100", "300", "700", "1500" }, { "0", "150", "400", "900", "2000" } };
    public static String[] itemPrices = new String[] { "120", "100", "60", "250", "400", "700" };
    /**
     * Static and set only by refreshUpgrade rows 0 and 5. drawGauge divides by them, so they must
     * be set before the first drawWorld.
     */
    public static int maxHealth;
    public static int maxPower;
    private static final Random RANDOM = new Random();
    /**
     * The pod stands on this row at the start of a level. Rows above it are sky: buildLevel leaves
     * them empty and blasts skip them.
     */
    private static final int SURFACE_ROW = 4;
    /**
     * Column of the landing pad; placeOnSurface turns its surface tile back into rock.
     */
    private static final int START_COLUMN = 12;
    // The station of shop type i stands on the surface at column STATION_COLUMNS[i].
    private static final int[] STATION_COLUMNS = new int[] { 4, 8, 16, 20, 25 };
    /**
     * Cargo worth of each tile value. Only minerals 2 to 6 pay, and arrive adds the same number to
     * both cargo money and cargo points.
     */
    private static final int[] MINERAL_VALUES = new int[] { 0, 0, 15, 30, 60, 120, 250, 0 };
    /**
     * Each name starts with a key label that is shown as part of the name in the inventory and the
     * item shop.
     */
    private static final String[] ITEM_NAMES = new String[] { "* Hull Kit", "# Fuel Can", "1 Dynamite", "3 Big Bomb", "7 Teleport", "9 Transmit" };
    private static final String[] UPGRADE_NAMES = new String[] { "Hull", "Drill", "Engine", "Wheels", "Armour", "Fuel Tank", "Leave" };
    private static final String[] STORE_NAMES = new String[] { "HULL REPAIR", "CARGO SALE", "UPGRADES", "ITEM SHOP", "SAVE STATION" };
    /**
     * Item-shop columns 6 to 9 sell FUEL_AMOUNTS[shopColumn - 6] units for FUEL_PRICES[shopColumn
     * - 6]. Column 10 and above fills the tank instead.
     */
    private static final int[] FUEL_AMOUNTS = new int[] { 3, 6, 13, 33 };
    private static final int[] FUEL_PRICES = new int[] { 50, 100, 200, 500 };
    
    static {
        for (int i = 0; i < GameUtil.heightTable.length; ++i) {
            GameUtil.heightTable[i] = i * 16;
        }
    }
    
    /**
     * The canvas whose input and effect fields (moveState, moveReason, downReleased, the item-used
     * flags, the zoom sizes) this class reads, steps and clears.
     */
    public MainCanvas game;
    public Image[] tileImages;
    public Image[] storeImages;
    public Image[] stationImages;
    public Image[] btImages;
    public Image[] hbtImages;
    public Image[] tileBImages;
    public Image[] saveImages;
    public Image upgradesImage;
    public Image winscreenImage;
    public Image planeImage;
    public Image devilImage;
    public Image devil1Image;
    public Image devilDieImage;
    public Image playerImage;
    public Image podfireImage;
    public Image gameOverImage;
    public Image inventoryImage;
    public Image inventoryOverlayImage;
    public Image spritesImage;
    public Image toolsImage;
    public Image messageBoxImage;
    public Image alertBoxImage;
    public Image fuelContImage;
    public Image hullContImage;
    public Image fuelFillImage;
    public Image hullFillImage;
    public Image fuelSurfaceImage;
    public Image hullSurfaceImage;
    public Image grassImage;
    public Image fuelIndicatorImage;
    public Image hullIndicatorImage;
    public Image sunImage;
    public Image moonImage;
    public Image arrowImage;
    /**
     * money is the amount shown and eases toward targetMoney in update. lastSpent is shown in a
     * shop as the last cost.
     */
    public long money;
    public long targetMoney;
    public long lastSpent;
    public long savedMoney;
    /**
     * score is the points won so far. totalScore catches up with it only in collectBonus.
     * scoreBase records the score at the last startGame.
     */
    public long score;
    public long totalScore;
    public long savedScore;
    /**
     * displayedScore eases toward score the way money eases toward targetMoney. displayedMoney is
     * shown as the sale amount in the cargo shop.
     */
    public int displayedMoney;
    public int displayedScore;
    public int scoreBase;
    /**
     * Worth and points of the unsold cargo; collectBonus empties both.
     */
    public int bonusMoney;
    public int bonusPoints;
    /**
     * Hull and fuel now; either reaching 0 ends the game in update. Each dug tile and each climbed
     * row costs one fuel.
     */
    public int health;
    public int power;
    /**
     * Levels of the six upgrades, in refreshUpgrade's row order.
     */
    public int upgradeLevel0;
    public int upgradeLevel1;
    public int upgradeLevel2;
    public int upgradeLevel3;
    public int upgradeLevel4;
    public int upgradeLevel5;
    /**
     * Set to 1 one at a time, in order, as levels end. Their sum is the level being played, so
     * levels 0 to 10 can be built.
     */
    public int levelFlag0;
    public int levelFlag1;
    public int levelFlag2;
    public int levelFlag3;
    public int levelFlag4;
    public int levelFlag5;
    public int levelFlag6;
    public int levelFlag7;
    public int levelFlag8;
    public int levelFlag9;
    public int[] itemCounts;
    /**
     * The two save slots, which only loadGame fills from the stored record. Each field mirrors the
     * live field of the same name.
     */
    public long slot1Score;
    public long slot1Money;
    public int slot1UpgradeLevel0;
    public int slot1UpgradeLevel1;
    public int slot1UpgradeLevel2;
    public int slot1UpgradeLevel3;
    public int slot1UpgradeLevel4;
    public int slot1UpgradeLevel5;
    public int[] slot1ItemCounts;
    public int slot1Health;
    public int slot1Power;
    public int slot1LevelFlag0;
    public int slot1LevelFlag1;
    public int slot1LevelFlag2;
    public int slot1LevelFlag3;
    public int slot1LevelFlag4;
    public int slot1LevelFlag5;
    public int slot1LevelFlag6;
    public int slot1LevelFlag7;
    public int slot1LevelFlag8;
    public int slot1LevelFlag9;
    public int slot1BonusMoney;
    public int slot1BonusPoints;
    public long slot2Score;
    public long slot2Money;
    public int slot2UpgradeLevel0;
    public int slot2UpgradeLevel1;
    public int slot2UpgradeLevel2;
    public int slot2UpgradeLevel3;
    public int slot2UpgradeLevel4;
    public int slot2UpgradeLevel5;
    public int[] slot2ItemCounts;
    public int slot2Health;
    public int slot2Power;
    public int slot2LevelFlag0;
    public int slot2LevelFlag1;
    public int slot2LevelFlag2;
    public int slot2LevelFlag3;
    public int slot2LevelFlag4;
    public int slot2LevelFlag5;
    public int slot2LevelFlag6;
    public int slot2LevelFlag7;
    public int slot2LevelFlag8;
    public int slot2LevelFlag9;
    public int slot2BonusMoney;
    public int slot2BonusPoints;
    /**
     * The tile the pod is headed for: it stands on row row and fills row - 1. playerX and playerY
     * move toward columnX[column] and heightTable[row].
     */
    public int column;
    public int row;
    public int[] columnX;
    public int playerX;
    public int playerY;
    /**
     * Pod's top-left corner on screen, computed by drawWorld. showPopup copies it into popupX and
     * popupY, so a popup stays where it appeared.
     */
    public int screenX;
    public int screenY;
    public int popupX;
    public int popupY;
    /**
     * 0 makes startGame start a new game; any other value keeps the carried state.
     */
    public int startMode;
    /**
     * Counts update frames; levelIntro ends once this passes 20.
     */
    public int frameCounter;
    public int climbCounter;
    public int walkFrame;
    public int hurtTimer;
    /**
     * While turning, turnFrame rises each frame, and the turn ends when it passes turnFrameEnd.
     */
    public int turnFrame;
    public int turnFrameEnd;
    public int turnStartFrame;
    /**
     * shopType is the station's index in STATION_COLUMNS. shopRow and shopRowCursor are the
     * upgrade row and the marked line, shopColumn is the chosen button or item, and shopOption is
     * the hull repair line.
     */
    public int shopType;
    public int shopRow;
    public int shopRowCursor;
    public int shopColumn;
    public int shopOption;
    public int modeCode;
    /**
     * update does nothing unless both active and running are true. Game over, level end and an
     * opened shop each clear running.
     */
    public boolean active;
    public boolean running;
    /**
     * movePod sets this when a fall starts and, at rest, resets it to shopOpen. A station's shop
     * opens only while it is set.
     */
    public boolean actionLocked;
    public boolean animating;
    public boolean animationRestart;
    /**
     * Together with moveReason 2, this makes movePod dig one row down. arrive and movePod clear
     * it.
     */
    public boolean walking;
    public boolean climbing;
    public boolean falling;
    public boolean hurt;
    public boolean turning;
    public boolean turnLeft;
    public boolean throwing;
    public boolean throwHit;
    public boolean standing;
    public boolean levelIntro;
    public boolean atBottom;
    public boolean levelFinished;
    public boolean gameOver;
    public boolean gameOverShown;
    public boolean compactMenu;
    public boolean endlessMode;
    public boolean shopOpen;
    public boolean upgradeShopEntered;
    public boolean progressSaved;
    public boolean messageShown;
    public boolean popupVisible;
    public boolean healthRestored;
    public boolean powerRestored;
    public boolean hudDirty;
    public boolean loadedFromSave;
    public boolean newGame;
    /**
     * Pixels per frame for digging, climbing and driving, each 2 plus its upgrade level. They stay
     * 0 until refreshUpgrade runs, and approach with a speed of 0 never moves.
     */
    private int digSpeed;
    private int climbSpeed;
    private int driveSpeed;
    /**
     * Rows the pod may fall without harm: 3 plus the armour level.
     */
    private int safeFall;
    private int fallRows;
    /**
     * Frames since the popup appeared; it hides when this passes 25.
     */
    private int popupTimer;
    private String popupText;
    
    /**
     * Only sets up arrays and starting levels. The map and the pod are placed by startGame.
     */
    public GameUtil(final MainCanvas game) {
        this.game = game;
        // hull and fuel tank start at the new-game levels that MainCanvas.applySaveSlot(5) sets
        this.upgradeLevel0 = 2;
        this.upgradeLevel5 = 2;
        this.tileImages = new Image[8];
        this.storeImages = new Image[5];
        this.stationImages = new Image[5];
        this.btImages = new Image[4];
        this.hbtImages = new Image[4];
        this.tileBImages = new Image[1];
        this.saveImages = new Image[2];
        this.itemCounts = new int[6];
        this.slot1ItemCounts = new int[6];
        this.slot2ItemCounts = new int[6];
        // Pixel x of each column's left edge, column * 16.
        this.columnX = new int[31];
        for (int i = 0; i < this.columnX.length; ++i) {
            this.columnX[i] = i * 16;
        }
        this.popupText = "";
    }
    
    /**
     * A uniform whole number from lo to hi, both ends included: randomInt(0, 99) gives one of 100
     * values. hi must not be below lo, since nextInt throws on a bound under 1.
     */
    public static int randomInt(final int lo, final int hi) {
        return lo + GameUtil.RANDOM.nextInt(hi - lo + 1);
    }
    
    /**
     * Draws text in the small system font and the menu green. style is a Font style (0 plain).
     */
    public static void drawText(final Graphics g, final String text, final int x, final int y, final int style, final int anchor) {
        // Face 0 is the system face and size 8 is the small size. anchor is a Graphics anchor, for
        // example 17 (TOP | HCENTER).
        g.setFont(Font.getFont(0, style, 8));
        g.setColor(50, 223, 44);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * As drawText, in the large bold font of headings.
     */
    public static void drawCenteredText(final Graphics g, final String text, final int x, final int y, final int style, final int anchor) {
        // The style is forced bold (1), and size 16 is the large size. Any centring comes only
        // from the anchor the caller passes.
        g.setFont(Font.getFont(0, 1 | style, 16));
        g.setColor(50, 223, 44);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * The level being played: the count of level flags already set.
     */
    private int levelIndex() {
        // update sets the flags in order, so the sum counts finished levels: 0 on a new game, 1
        // after the first level ends.
        return this.levelFlag0 + this.levelFlag1 + this.levelFlag2 + this.levelFlag3 + this.levelFlag4 + this.levelFlag5 + this.levelFlag6 + this.levelFlag7 + this.levelFlag8 + this.levelFlag9;
    }
    
    /**
     * Starts a level. startMode 0 is a new game: no money, score, items or level flags, full hull
     * and fuel. startMode 1 keeps the state that was loaded or carried from the last level.
     */
    public final void startGame() {
        if (this.startMode == 0) {
            this.newGame = true;
            this.money = 0L;
            this.targetMoney = 0L;
            this.score = 0L;
            this.totalScore = 0L;
            this.scoreBase = 0;
            this.displayedMoney = 0;
            this.displayedScore = 0;
            this.bonusMoney = 0;
            this.bonusPoints = 0;
            for (int i = 0; i < 6; ++i) {
                this.itemCounts[i] = 0;
            }
            this.levelFlag0 = this.levelFlag1 = this.levelFlag2 = this.levelFlag3 = this.levelFlag4 = 0;
            this.levelFlag5 = this.levelFlag6 = this.levelFlag7 = this.levelFlag8 = this.levelFlag9 = 0;
        }
        else if (this.loadedFromSave) {
            // Continue restores scoreBase and targetMoney from the save.
            this.score = this.scoreBase;
            this.money = this.targetMoney;
            // Cleared so that a later level start keeps the current score and money instead of
            // restoring them again.
            this.loadedFromSave = false;
        }
        // Runs before health and power are set, so that maxHealth and maxPower are ready. On a
        // carried start it also cuts health and power down to the maxima of the current levels.
        for (int r = 0; r < 6; ++r) {
            this.refreshUpgrade(r);
        }
        // Only a new game refills hull and fuel; a carried start keeps what was left.
        if (this.startMode == 0) {
            this.health = GameUtil.maxHealth;
            this.power = GameUtil.maxPower;
        }
        this.scoreBase = (int)this.score;
        this.lastSpent = 0L;
        this.gameOver = false;
        this.gameOverShown = false;
        this.compactMenu = false;
        this.levelFinished = false;
        this.atBottom = false;
        this.shopOpen = false;
        this.messageShown = false;
        this.popupVisible = false;
        this.healthRestored = false;
        this.powerRestored = false;
        this.hurt = false;
        this.hurtTimer = 0;
        this.turning = false;
        this.throwing = false;
        this.throwHit = false;
        this.standing = true;
        // Clears the canvas's held keys and item flags, so nothing from the last level or a
        // pending warp carries into this one.
        this.game.rightHeld = 0;
        this.game.leftHeld = 0;
        this.game.teleportUsed = 0;
        this.game.transmitUsed = 0;
        this.game.dynamiteUsed = 0;
        this.game.bigBombUsed = 0;
        this.game.zoomingIn = false;
        this.game.transitioning = false;
        // The map is built for the current level index before the pod is placed, because
        // placeOnSurface then rewrites the landing-pad tile.
        this.buildLevel(this.levelIndex());
        this.placeOnSurface();
    }
    
    /**
     * Fills the tile map at random: sky above the surface, rock walls at both edges, and ground
     * that grows richer with depth and rockier with each level.
     */
    private void buildLevel(final int level) {
        for (int c = 0; c < 32; ++c) {
            for (int r = 0; r < 416; ++r) {
                int tile = 1;
                if (r < GameUtil.SURFACE_ROW) {
                    tile = 0;
                }
                else if (c == 0 || c == 31) {
                    tile = 7;
                }
                else {
                    // One roll per ground tile picks its kind by bands. At level 0: 0 to 3 rock, 4
                    // to 9 open cave (only below row 5), 10 to 25 mineral, the rest dirt. Each
                    // level widens the rock band by one and moves the cave band up by one.
                    final int roll = GameUtil.randomInt(0, 99);
                    if (roll < 4 + level) {
                        tile = 7;
                    }
                    else if (roll < 10 + level && r > GameUtil.SURFACE_ROW + 1) {
                        tile = 0;
                    }
                    else if (roll < 26) {
                        // The best possible mineral rises every 40 rows. At row 44, (44 - 4) / 40
                        // = 1 gives tile 2 or 3; from row 164 on, any of 2 to 6 can appear.
                        tile = 2 + GameUtil.randomInt(0, Math.min(4, (r - GameUtil.SURFACE_ROW) / 40));
                    }
                }
                GameUtil.tileMap[c][r] = tile;
            }
        }
        // Station tiles are made rock, so each station keeps ground under it that can never be dug
        // away.
        for (int i = 0; i < GameUtil.STATION_COLUMNS.length; ++i) {
            GameUtil.tileMap[GameUtil.STATION_COLUMNS[i]][GameUtil.SURFACE_ROW] = 7;
        }
    }
    
    /**
     * Puts the pod on its landing pad on the surface, which is rock again whatever was dug there.
     */
    private void placeOnSurface() {
        GameUtil.tileMap[GameUtil.START_COLUMN][GameUtil.SURFACE_ROW] = 7;
        // Also ends any climb, fall or dig run and zeroes the fall count, so a warp landing deals
        // no fall damage.
        this.column = GameUtil.START_COLUMN;
        this.row = GameUtil.SURFACE_ROW;
        this.playerX = this.columnX[this.column];
        this.playerY = GameUtil.heightTable[this.row];
        this.game.moveState = 0;
        this.game.diggingDown = 0;
        this.climbing = false;
        this.falling = false;
        this.walking = false;
        this.actionLocked = false;
        this.fallRows = 0;
    }
    
    /**
     * Makes upgrade row r's level take effect: 0 hull size, 1 drill speed, 2 climbing speed,
     * 3 driving speed, 4 armour (the fall the hull takes unharmed), 5 fuel tank size.
     */
    public final void refreshUpgrade(final int r) {
        switch (r) {
            case 0: {
                // Hull level 2 gives 30 + 40 = 70. If the level gives a lower maximum than the
                // current health, health is lowered to it.
                GameUtil.maxHealth = 30 + 20 * this.upgradeLevel0;
                this.health = Math.min(this.health, GameUtil.maxHealth);
                break;
            }
            case 1: {
                // Drill level 0 digs 2 pixels a frame, so a 16-pixel tile takes 8 frames.
                this.digSpeed = 2 + this.upgradeLevel1;
                break;
            }
            case 2: {
                this.climbSpeed = 2 + this.upgradeLevel2;
                break;
            }
            case 3: {
                this.driveSpeed = 2 + this.upgradeLevel3;
                break;
            }
            case 4: {
                // With armour level 0 the pod can fall 3 rows unharmed.
                this.safeFall = 3 + this.upgradeLevel4;
                break;
            }
            case 5: {
                GameUtil.maxPower = 30 + 20 * this.upgradeLevel5;
                this.power = Math.min(this.power, GameUtil.maxPower);
                break;
            }
        }
    }
    
    /**
     * Sells the cargo: its points go to the score and the hold is emptied. Shop type 1 has already
     * added its worth to targetMoney.
     */
    public final void collectBonus() {
        // Only the points move here. bonusMoney is simply dropped, because its worth has already
        // gone into targetMoney.
        this.score += this.bonusPoints;
        this.totalScore = this.score;
        this.bonusMoney = 0;
        this.bonusPoints = 0;
    }
    
    /**
     * One world frame: MainCanvas's movement step, then effects, the pod's motion, the HUD
     * counters and the checks for game over and level end.
     */
    public final void update() {
        if (!this.active || !this.running) {
            return;
        }
        ++this.frameCounter;
        // The canvas's own step runs first, so input it handles this frame is seen by the effects
        // and movement below.
        this.game.update();
        if (this.levelIntro && this.frameCounter > 20) {
            this.levelIntro = false;
            this.animating = false;
        }
        if (this.turning && ++this.turnFrame > this.turnFrameEnd) {
            this.turning = false;
            this.animating = false;
            // Direction 0 is left and 1 is right, the sides on which drawWorld marks the drill.
            this.game.moveDirection = (byte)(this.turnLeft ? 0 : 1);
        }
        // Effects run before movePod, so tiles a blast clears can be fallen into in the same
        // frame.
        this.updateEffects();
        this.movePod();
        // Each frame, money moves by a quarter of the gap plus one and never overshoots. From 0
        // toward 100 it reads 26, 45, 59, 70 and so on, until it equals 100.
        if (this.money != this.targetMoney) {
            this.money += (this.targetMoney - this.money) / 4 + ((this.targetMoney > this.money) ? 1 : -1);
        }
        if (this.displayedScore != this.score) {
            this.displayedScore += (int)((this.score - this.displayedScore) / 4) + ((this.score > this.displayedScore) ? 1 : -1);
        }
        // Game over is checked before level end, so a pod that reaches the bottom with an empty
        // tank still loses.
        if (this.health <= 0 || this.power <= 0) {
            this.gameOver = true;
            this.compactMenu = true;
            this.running = false;
        }
        else if ((this.atBottom || this.playerY >= GameUtil.heightTable[415]) && !this.levelFinished) {
            this.levelFinished = true;
            this.running = false;
            // Sets the flag for the level just played, so the next levelIndex is one higher. Once
            // all ten flags are set, no case matches.
            switch (this.levelIndex()) {
                case 0: {
                    this.levelFlag0 = 1;
                    break;
                }
                case 1: {
                    this.levelFlag1 = 1;
                    break;
                }
                case 2: {
                    this.levelFlag2 = 1;
                    break;
                }
                case 3: {
                    this.levelFlag3 = 1;
                    break;
                }
                case 4: {
                    this.levelFlag4 = 1;
                    break;
                }
                case 5: {
                    this.levelFlag5 = 1;
                    break;
                }
                case 6: {
                    this.levelFlag6 = 1;
                    break;
                }
                case 7: {
                    this.levelFlag7 = 1;
                    break;
                }
                case 8: {
                    this.levelFlag8 = 1;
                    break;
                }
                case 9: {
                    this.levelFlag9 = 1;
                    break;
                }
            }
        }
    }
    
    /**
     * The teleport zoom (keys 7 and 9), the opening transition, blasts (keys 1 and 3), the popup
     * and the hurt timer.
     */
    private void updateEffects() {
        // The warp shrinks the view by 8 by 10 pixels a frame and moves the pod to the pad when
        // the width reaches zero. It then grows the view back, which takes 8 frames from 0 to 64.
        if (this.game.zoomingIn) {
            this.game.zoomWidth -= 8;
            this.game.zoomHeight -= 10;
            if (this.game.zoomWidth <= 0) {
                this.game.zoomWidth = 0;
                this.game.zoomHeight = 0;
                this.placeOnSurface();
                this.game.zoomingIn = false;
                this.game.teleportUsed = 0;
                this.game.transmitUsed = 0;
                this.game.transitioning = true;
            }
        }
        else if (this.game.transitioning) {
            this.game.zoomWidth += 8;
            this.game.zoomHeight += 10;
            if (this.game.zoomWidth >= 64) {
                this.game.transitioning = false;
            }
        }
        if (this.throwing) {
            // The charge goes off on the first frame and the pod stands again on the next.
            if (!this.throwHit) {
                // Dynamite clears a 3 by 3 block centred on the row the pod fills; a big bomb
                // clears 7 by 7. At row 10, dynamite clears rows 8 to 10 in columns column - 1 to
                // column + 1.
                final int radius = (this.game.bigBombUsed == 1) ? 3 : 1;
                for (int c = this.column - radius; c <= this.column + radius; ++c) {
                    for (int r = this.row - 1 - radius; r <= Math.min(415, this.row - 1 + radius); ++r) {
                        // The row test comes before the map read, so sky rows and negative rows
                        // are skipped. Rock survives every blast.
                        if (r >= GameUtil.SURFACE_ROW && GameUtil.tileMap[c][r] != 7) {
                            GameUtil.tileMap[c][r] = 0;
                        }
                    }
                }
                this.throwHit = true;
                this.showPopup("Boom!");
            }
            else {
                this.throwing = false;
                this.throwHit = false;
                this.standing = true;
                this.game.dynamiteUsed = 0;
                this.game.bigBombUsed = 0;
            }
        }
        // A popup lasts 26 frames after showPopup. Its end also ends the +Hull and +Fuel labels.
        if (this.popupVisible && ++this.popupTimer > 25) {
            this.popupVisible = false;
            this.healthRestored = false;
            this.powerRestored = false;
            this.popupTimer = 0;
        }
        // hurt lasts as many frames as hurtTimer was set to, 20 after a fall.
        if (this.hurtTimer > 0 && --this.hurtTimer == 0) {
            this.hurt = false;
        }
    }
    
    /**
     * Resets the timer, so a new popup replaces one still showing and gets its full time.
     */
    private void showPopup(final String text) {
        this.popupText = text;
        this.popupVisible = true;
        this.popupTimer = 0;
        this.popupX = this.screenX;
        this.popupY = this.screenY;
    }
    
    /**
     * Steps value toward target by at most speed without passing it: approach(60, 64, 3) gives 63,
     * then 64, and approach(70, 64, 3) gives 67.
     */
    private static int approach(final int value, final int target, final int speed) {
        return (value < target) ? Math.min(value + speed, target) : Math.max(value - speed, target);
    }
    
    /**
     * Moves the pod toward heightTable[row], then toward columnX[column]. At rest it climbs,
     * falls, lands, digs down or opens a station's shop.
     */
    private void movePod() {
        // Vertical moves finish before horizontal ones, and only one axis moves per frame.
        if (this.playerY != GameUtil.heightTable[this.row]) {
            // A fall moves 8 pixels a frame, so each row takes two frames. Rising (playerY below
            // the target height in value) uses climbSpeed; digging down uses digSpeed.
            this.playerY = approach(this.playerY, GameUtil.heightTable[this.row], this.falling ? 8 : ((this.playerY > GameUtil.heightTable[this.row]) ? this.climbSpeed : this.digSpeed));
            if (this.playerY == GameUtil.heightTable[this.row]) {
                this.arrive();
            }
            return;
        }
        if (this.playerX != this.columnX[this.column]) {
            final int tile = GameUtil.tileMap[this.column][this.row - 1];
            // Rock cancels the move by pointing column back at the column playerX is in. Moving
            // from x 192 toward rock at column 13, 192 / 16 gives 12 again.
            if (tile == 7) {
                this.column = this.playerX / 16;
                return;
            }
            // Open space is driven across at driveSpeed; ground is dug through at digSpeed.
            this.playerX = approach(this.playerX, this.columnX[this.column], (tile == 0) ? this.driveSpeed : this.digSpeed);
            if (this.playerX == this.columnX[this.column]) {
                this.arrive();
            }
            return;
        }
        if (this.game.moveState == 1) {
            // Rises one row at a time until ground is overhead. At the top of the sky it hovers.
            this.climbing = true;
            // At row 1 the pod fills the top sky row, so it hovers there.
            if (this.row < 2) {
                return;
            }
            // Checks the tile above the row the pod fills. From the surface, an open sky climb
            // passes rows 3, 2 and 1, costing 3 fuel.
            if (GameUtil.tileMap[this.column][this.row - 2] != 0) {
                this.game.moveState = 0;
                this.climbing = false;
                this.actionLocked = false;
                return;
            }
            // Each row costs one fuel. The pod then rises to the new height at climbSpeed before
            // the next row is taken.
            --this.row;
            --this.power;
            ++this.climbCounter;
            return;
        }
        // A climb returned above, so this applies only when not climbing. With open space beneath,
        // the pod drops a row and the drop is counted.
        if (this.row < 415 && GameUtil.tileMap[this.column][this.row] == 0) {
            this.falling = true;
            this.actionLocked = true;
            ++this.row;
            ++this.fallRows;
            return;
        }
        // On landing, each row past safeFall costs 10 hull. With armour 0 (safeFall 3), a 5-row
        // drop costs 20 and marks the pod hurt for 20 frames.
        if (this.falling) {
            this.falling = false;
            if (this.fallRows > this.safeFall) {
                this.health -= 10 * (this.fallRows - this.safeFall);
                this.hurt = true;
                this.hurtTimer = 20;
            }
            this.fallRows = 0;
        }
        // Digging down: the target moves one row lower, and once the pod gets there, arrive digs
        // out the tile it stood on. Rock and the last row stop it.
        if (this.walking && this.game.moveReason == 2 && this.row < 415 && GameUtil.tileMap[this.column][this.row] != 7) {
            ++this.row;
            return;
        }
        // A dig run goes on, row after row, until DOWN is released.
        if (this.game.downReleased == 1) {
            this.game.diggingDown = 0;
        }
        // Because a fall sets actionLocked, dropping onto a station's surface tile opens its shop.
        // A pod hovering at row 1 falls three rows to row 4, within every safeFall, and lands on
        // the station's rock.
        if (this.actionLocked && this.row == GameUtil.SURFACE_ROW) {
            // The station columns all differ, so at most one station matches.
            for (int i = 0; i < GameUtil.STATION_COLUMNS.length; ++i) {
                if (GameUtil.STATION_COLUMNS[i] == this.column) {
                    this.shopOpen = true;
                    this.shopType = i;
                    this.running = false;
                    this.upgradeShopEntered = false;
                    this.progressSaved = false;
                }
            }
        }
        this.walking = false;
        this.actionLocked = this.shopOpen;
    }
    
    /**
     * The pod has reached its target: it digs out the tile it now fills, and a mineral goes into
     * the cargo.
     */
    private void arrive() {
        // Reads the row the pod fills, row - 1. After a dig down this is the tile it stood on;
        // after a sideways move it is the tile at the new column.
        final int tile = GameUtil.tileMap[this.column][this.row - 1];
        if (tile != 0) {
            GameUtil.tileMap[this.column][this.row - 1] = 0;
            // Every dug tile costs one fuel, dirt included. Only tiles 2 to 6 add cargo; tile 4,
            // for example, adds 60 money and 60 points.
            --this.power;
            if (GameUtil.MINERAL_VALUES[tile] > 0) {
                this.bonusMoney += GameUtil.MINERAL_VALUES[tile];
                this.bonusPoints += GameUtil.MINERAL_VALUES[tile];
                this.showPopup("+$" + GameUtil.MINERAL_VALUES[tile]);
            }
        }
        this.walking = false;
    }
    
    /**
     * Reads the saved record back into both slots and MainCanvas's slot2Saved and slot1Saved. The
     * record is a run of numbers, each ended by the separator MainCanvas writes after it. A record
     * that cannot be read sets SaveStore.loadFailed and changes nothing.
     */
    public final void loadGame() {
        try {
            final String record = SaveStore.load();
            // Reset before reading, so only a failure in this call leaves it true. A null record
            // means nothing is stored, and both slots stay as they were.
            SaveStore.loadFailed = false;
            if (record == null) {
                return;
            }
            // Layout: slot 1 fills 0 to 15 and slot 2 fills 16 to 31, each in the order score,
            // money, six upgrade levels, six item counts, health, power. 32 and 33 are the slot2
            // and slot1 saved marks. 34 to 45 and 46 to 57 hold each slot's ten level flags, then
            // its cargo money and points.
            final long[] v = new long[58];
            int count = 0;
            int digits = 0;
            // Reading one place past the end adds a closing separator, so the last number needs
            // none of its own. Any non-digit ends a number, and a separator with no digits before
            // it, including that closing one, rejects the record, so the record must end on a
            // digit.
            for (int i = 0; i <= record.length(); ++i) {
                final char ch = (i < record.length()) ? record.charAt(i) : '.';
                if (ch >= '0' && ch <= '9') {
                    // A 59th number would write v[58] and throw, which the catch treats as an
                    // unreadable record like any other failure.
                    v[count] = v[count] * 10 + (ch - '0');
                    ++digits;
                }
                else {
                    if (digits == 0) {
                        throw new Exception("Separator without a number at " + i);
                    }
                    ++count;
                    digits = 0;
                }
            }
            // All checks come before the first assignment, so a rejected record leaves every slot
            // as it was.
            if (count != 58) {
                throw new Exception("Record holds " + count + " numbers");
            }
            this.slot1Score = v[0];
            this.slot1Money = v[1];
            this.slot1UpgradeLevel0 = (int)v[2];
            this.slot1UpgradeLevel1 = (int)v[3];
            this.slot1UpgradeLevel2 = (int)v[4];
            this.slot1UpgradeLevel3 = (int)v[5];
            this.slot1UpgradeLevel4 = (int)v[6];
            this.slot1UpgradeLevel5 = (int)v[7];
            // Both item runs are read in one loop: slot 1's at 8 to 13 and slot 2's at 24 to 29.
            for (int i = 0; i < 6; ++i) {
                this.slot1ItemCounts[i] = (int)v[8 + i];
                this.slot2ItemCounts[i] = (int)v[24 + i];
            }
            this.slot1Health = (int)v[14];
            this.slot1Power = (int)v[15];
            this.slot2Score = v[16];
            this.slot2Money = v[17];
            this.slot2UpgradeLevel0 = (int)v[18];
            this.slot2UpgradeLevel1 = (int)v[19];
            this.slot2UpgradeLevel2 = (int)v[20];
            this.slot2UpgradeLevel3 = (int)v[21];
            this.slot2UpgradeLevel4 = (int)v[22];
            this.slot2UpgradeLevel5 = (int)v[23];
            this.slot2Health = (int)v[30];
            this.slot2Power = (int)v[31];
            this.game.slot2Saved = (int)v[32];
            this.game.slot1Saved = (int)v[33];
            this.slot1LevelFlag0 = (int)v[34];
            this.slot1LevelFlag1 = (int)v[35];
            this.slot1LevelFlag2 = (int)v[36];
            this.slot1LevelFlag3 = (int)v[37];
            this.slot1LevelFlag4 = (int)v[38];
            this.slot1LevelFlag5 = (int)v[39];
            this.slot1LevelFlag6 = (int)v[40];
            this.slot1LevelFlag7 = (int)v[41];
            this.slot1LevelFlag8 = (int)v[42];
            this.slot1LevelFlag9 = (int)v[43];
            this.slot1BonusMoney = (int)v[44];
            this.slot1BonusPoints = (int)v[45];
            this.slot2LevelFlag0 = (int)v[46];
            this.slot2LevelFlag1 = (int)v[47];
            this.slot2LevelFlag2 = (int)v[48];
            this.slot2LevelFlag3 = (int)v[49];
            this.slot2LevelFlag4 = (int)v[50];
            this.slot2LevelFlag5 = (int)v[51];
            this.slot2LevelFlag6 = (int)v[52];
            this.slot2LevelFlag7 = (int)v[53];
            this.slot2LevelFlag8 = (int)v[54];
            this.slot2LevelFlag9 = (int)v[55];
            this.slot2BonusMoney = (int)v[56];
            this.slot2BonusPoints = (int)v[57];
        }
        catch (Exception ex) {
            // Any failure, whether a parse error or an exception from SaveStore.load, is printed
            // and flagged instead of being passed on.
            System.out.println("Exception in loading game: " + ex);
            SaveStore.loadFailed = true;
        }
    }
    
    /**
     * Draws the world round the pod, the pod, the HUD and whatever box is open: the level intro,
     * a shop, the message or the level-end screen.
     */
    public final void drawWorld(final Graphics g) {
        // The camera keeps the pod 56 pixels from the left of the 128-wide view and stops at both
        // sides of the map; vertically it stops only at the top. A pod at x 192 gives camX 136 and
        // screenX 56.
        final int camX = Math.max(0, Math.min(384, this.playerX - 56));
        final int camY = Math.max(0, this.playerY - 88);
        this.screenX = this.playerX - camX;
        // The pod is drawn one tile above playerY, since playerY is its bottom edge. On the
        // surface (y 64, camY 0) it appears at y 48.
        this.screenY = this.playerY - 16 - camY;
        g.setColor(25, 76, 127);
        // The sky band shrinks as the camera goes down and is not drawn once its height is zero or
        // less.
        g.fillRect(0, 0, 128, 64 - camY);
        g.drawImage(this.sunImage, 104, 24 - camY, 3);
        // Draws only the rows and columns the 128 by 160 view touches, capped at the last row and
        // column.
        for (int r = camY / 16; r <= Math.min(415, (camY + 159) / 16); ++r) {
            for (int c = camX / 16; c <= Math.min(31, (camX + 127) / 16); ++c) {
                final int tile = GameUtil.tileMap[c][r];
                // Empty ground shows the tunnel background; empty sky shows the sky fill drawn
                // above.
                if (tile != 0) {
                    g.drawImage(this.tileImages[tile], c * 16 - camX, r * 16 - camY, 20);
                    if (r == GameUtil.SURFACE_ROW) {
                        g.drawImage(this.grassImage, c * 16 - camX, r * 16 - camY, 20);
                    }
                }
                else if (r >= GameUtil.SURFACE_ROW) {
                    g.drawImage(this.tileBImages[0], c * 16 - camX, r * 16 - camY, 20);
                }
            }
        }
        for (int i = 0; i < GameUtil.STATION_COLUMNS.length; ++i) {
            // Stations are drawn at y 48, the row above the surface, over their rock tiles.
            g.drawImage(this.stationImages[i], this.columnX[GameUtil.STATION_COLUMNS[i]] - camX, 48 - camY, 20);
        }
        g.drawImage(this.playerImage, this.screenX, this.screenY, 20);
        // The drill marks the side the pod faces.
        g.setColor(255, 255, 255);
        g.fillRect(this.screenX + ((this.game.moveDirection == 1) ? 13 : 0), this.screenY + 6, 3, 4);
        if (this.climbing) {
            g.drawImage(this.podfireImage, this.screenX + 8, this.screenY + 16, 17);
        }
        // Fuel gauge at the left, hull gauge at x 84.
        this.drawGauge(g, this.fuelContImage, this.fuelFillImage, 2, this.power, GameUtil.maxPower);
        this.drawGauge(g, this.hullContImage, this.hullFillImage, 84, this.health, GameUtil.maxHealth);
        // The money line uses the eased money value. The score uses displayedScore and is
        // right-aligned at x 126 by anchor 24 (TOP | RIGHT).
        drawText(g, "$" + this.money, 2, 10, 0, 20);
        drawText(g, "" + this.displayedScore, 126, 10, 0, 24);
        if (this.levelIntro) {
            drawCenteredText(g, "Level " + (this.levelIndex() + 1), 64, 60, 0, 17);
        }
        if (this.shopOpen) {
            this.drawShop(g);
        }
        else if (this.messageShown) {
            // The inventory is drawn only when no shop is open.
            g.drawImage(this.inventoryImage, 64, 80, 3);
            drawCenteredText(g, "INVENTORY", 64, 24, 0, 17);
            for (int i = 0; i < 6; ++i) {
                drawText(g, GameUtil.ITEM_NAMES[i] + " x" + this.itemCounts[i], 64, 44 + i * 12, 0, 17);
            }
            drawText(g, "Cargo $" + this.bonusMoney, 64, 118, 0, 17);
            // Depth counts rows below the surface, so it is 0 at the start.
            drawText(g, "Depth " + (this.row - GameUtil.SURFACE_ROW), 64, 130, 0, 17);
        }
        if (this.levelFinished) {
            g.drawImage(this.winscreenImage, 64, 80, 3);
            // update has already set the finished level's flag, so levelIndex here is the number
            // just completed: ending the first level shows Level 1.
            drawCenteredText(g, "Level " + this.levelIndex(), 64, 50, 0, 17);
            drawCenteredText(g, "Complete", 64, 68, 0, 17);
            drawText(g, "Score " + this.score, 64, 92, 0, 17);
            // Soft-key labels in the bottom corners, anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM |
            // RIGHT).
            drawText(g, "Menu", 2, 159, 0, 36);
            drawText(g, "Next", 126, 159, 0, 40);
        }
    }
    
    private void drawGauge(final Graphics g, final Image container, final Image fill, final int x, final int value, final int max) {
        g.drawImage(container, x, 2, 20);
        // The fill width is the image width times value / max, clamped between 0 and the full
        // width. A 40-pixel fill at 35 of 70 fuel shows 20 pixels. max must not be 0.
        final int width = Math.max(0, Math.min(fill.getWidth(), fill.getWidth() * value / max));
        if (width > 0) {
            // Draws only the left part of the fill, untransformed (0), one pixel inside the
            // container.
            g.drawRegion(fill, 0, 0, width, fill.getHeight(), 0, x + 1, 3, 20);
        }
    }
    
    /**
     * The open shop: its options with the cursor, prices, and the answer to the last purchase.
     */
    private void drawShop(final Graphics g) {
        g.drawImage(this.storeImages[this.shopType], 64, 80, 3);
        drawCenteredText(g, GameUtil.STORE_NAMES[this.shopType], 64, 20, 0, 17);
        // Up to seven text lines; unused lines stay null and are skipped. A cursor of -1 marks no
        // line.
        final String[] lines = new String[7];
        int cursor = -1;
        switch (this.shopType) {
            case 0: {
                lines[0] = "Repair 5  $5";
                lines[1] = "Repair 10  $10";
                lines[2] = "Repair 25  $25";
                lines[3] = "Repair 50  $50";
                // Full repair is priced at the missing hull: at 45 of 70 it shows $25.
                lines[4] = "Full  $" + (GameUtil.maxHealth - this.health);
                lines[5] = "Hull " + this.health + "/" + GameUtil.maxHealth;
                cursor = this.shopOption;
                break;
            }
            case 1: {
                // While waitingForInput is set after a sale, the first line shows the amount sold.
                lines[0] = this.game.waitingForInput ? ("Sold for $" + this.displayedMoney) : ("Cargo worth $" + this.bonusMoney);
                lines[1] = this.game.waitingForInput ? "5: Leave" : "5: Sell";
                break;
            }
            case 2: {
                // Until the shop is entered, only the prompt is shown.
                if (!this.upgradeShopEntered) {
                    lines[0] = "5: Enter";
                    break;
                }
                final int[] levels = new int[] { this.upgradeLevel0, this.upgradeLevel1, this.upgradeLevel2, this.upgradeLevel3, this.upgradeLevel4, this.upgradeLevel5, 0 };
                for (int i = 0; i < 7; ++i) {
                    // Leave has no level, so only the first six lines get one.
                    lines[i] = GameUtil.UPGRADE_NAMES[i] + ((i < 6) ? (" Lv" + levels[i]) : "");
                }
                cursor = this.shopRowCursor;
                // On an upgrade row, four buttons for levels 1 to 4 are drawn with the chosen one
                // highlighted, along with its price. The drill row (1) with button 2 shows Lv3
                // $350.
                if (this.shopRow < 6) {
                    for (int i = 0; i < 4; ++i) {
                        g.drawImage((i == this.shopColumn) ? this.hbtImages[i] : this.btImages[i], 33 + i * 16, 119, 20);
                    }
                    drawText(g, "Lv" + (this.shopColumn + 1) + "  $" + GameUtil.upgradePrices[this.shopRow][this.shopColumn + 1], 64, 127, 0, 17);
                }
                break;
            }
            case 3: {
                // Columns 0 to 5 are items. 6 to 9 are fuel packs, and any higher column fills the
                // tank at 15 per missing unit: at 50 of 70 it costs $300.
                if (this.shopColumn < 6) {
                    lines[0] = GameUtil.ITEM_NAMES[this.shopColumn];
                    lines[1] = "$" + GameUtil.itemPrices[this.shopColumn];
                    lines[2] = "You have " + this.itemCounts[this.shopColumn];
                }
                else {
                    lines[0] = (this.shopColumn < 10) ? ("Fuel " + GameUtil.FUEL_AMOUNTS[this.shopColumn - 6]) : "Fill Tank";
                    lines[1] = "$" + ((this.shopColumn < 10) ? GameUtil.FUEL_PRICES[this.shopColumn - 6] : ((GameUtil.maxPower - this.power) * 15));
                    lines[2] = "Fuel " + this.power + "/" + GameUtil.maxPower;
                }
                lines[3] = "<  4   6  >";
                break;
            }
            case 4: {
                g.drawImage(this.saveImages[this.progressSaved ? 1 : 0], 64, 96, 3);
                lines[2] = this.progressSaved ? "Game Saved" : "Select: Save";
                break;
            }
        }
        // Lines are spaced 11 pixels apart from y 40, and the cursor line gets the "> " mark.
        for (int i = 0; i < 7; ++i) {
            if (lines[i] != null) {
                drawText(g, ((i == cursor) ? "> " : "") + lines[i], 64, 40 + i * 11, 0, 17);
            }
        }
        // Only one answer is shown: not enough money first, then maxed out, then the last cost.
        if (this.game.insufficientFunds) {
            drawText(g, "Not enough money", 64, 137, 1, 17);
        }
        else if (this.game.maxedOut) {
            drawText(g, "Maxed out", 64, 137, 1, 17);
        }
        else if (this.lastSpent > 0L) {
            drawText(g, "-$" + this.lastSpent, 64, 137, 0, 17);
        }
        drawText(g, "$" + this.money, 64, 148, 0, 17);
        drawText(g, "Leave", 126, 159, 0, 40);
    }
    
    /**
     * The game-over box over the stopped world, with the Menu and Continue soft keys.
     */
    public final void drawGameOver(final Graphics g) {
        this.gameOverShown = true;
        g.drawImage(this.gameOverImage, 64, 80, 3);
        drawCenteredText(g, "GAME OVER", 64, 60, 0, 17);
        // Shows totalScore, which only collectBonus brings level with score, so points from unsold
        // cargo are not counted.
        drawText(g, "Score " + this.totalScore, 64, 84, 0, 17);
        this.game.menuScreen.drawSoftKeys(g, true);
    }
    
    /**
     * The small popup over the pod: what was gained, or the hull or fuel just restored.
     */
    public final void drawScorePopup(final Graphics g) {
        // A hull restore takes priority over a fuel restore, and a fuel restore over the warp
        // label. Otherwise the last showPopup text is used.
        final String text = this.healthRestored ? "+Hull" : (this.powerRestored ? "+Fuel" : (this.game.zoomingIn ? "Warp" : this.popupText));
        g.setColor(0);
        // The box is 44 pixels wide and starts 14 left of popupX, so its middle, popupX + 8, is
        // the pod's middle, where the text is centred.
        g.fillRect(this.popupX - 14, this.popupY - 14, 44, 13);
        drawText(g, text, this.popupX + 8, this.popupY - 13, 0, 17);
    }
}
