/*
 * Runs the whole user interface of a small game on one 128 by 160 canvas. paint advances either
 * the world or the menu animation on a time throttle, then draws the screen chosen by screenState,
 * while keyPressed and keyReleased turn presses into menu moves, shop purchases, item use and
 * player movement. The input handlers mostly set flags here and fields on gameWorld, which update
 * and GameUtil act on in later frames. Progress lives in two save slots inside gameWorld:
 * applySaveSlot copies between them and the live state, and a delimited record of both slots goes
 * to SaveStore. Text screens need resetTextBox, then loadAndWrapText, before drawTextBox can draw
 * and page them.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that drives every screen. paint dispatches on screenState, the key handlers
 * turn presses into menu, shop and movement actions, and the shop and level-end paths write the
 * save record. The screenState values and what paint calls for each: -3 drawPressJoystick, -2
 * drawJumpScreen, -1 drawIntro, 0 drawEnableSound, 2 drawSaveMenu, 3 drawFillScreen, 4
 * drawFillScreenAgain, 6 drawExitConfirm, 7 the game world, 8 drawHighScores, 20 renderLoading,
 * 100 drawGameList.
 */
public final class MainCanvas extends Canvas {
	/**
	 * Supplies the application properties, the sound-on flag, the prefs that hold the high scores,
	 * platformRequest for the buy link and quitApp.
	 */
	public GameMidlet midlet;
	/**
	 * Draws every screen except play and the game list. It also owns the pause-menu state that the
	 * key handlers read and write (pauseMenuShown, exitPending, exitCurrentGame, selectedIndex)
	 * and the fonts that paint and drawTextBox borrow.
	 */
	public Renderer menuScreen;
	/**
	 * Holds the live game state plus both save slots. The key handlers write many of its fields
	 * directly, so its per-frame update sees an input change on the next 40 ms tick rather than at
	 * once.
	 */
	public GameUtil gameWorld;
	public SoundPlayer soundPlayer;
	/**
	 * Starts at -2 in the constructor. It is a byte, so a new state value must fit in -128 to 127,
	 * as the game list's 100 does.
	 */
	public byte screenState;
	/**
	 * The screen that key -7 returns to from help (state 3). It is 2 when help was opened from the
	 * main menu and 7 when it was opened from the pause menu, so play resumes with the pause menu
	 * still up.
	 */
	public byte nextState;
	/**
	 * Reloaded from a resource on every drawGameList call, so it holds the picture of the entry
	 * drawn last.
	 */
	public Image gameListImage;
	/**
	 * Main-menu cursor, wrapped by UP and DOWN within 0 to 6. The -7 handlers set it on the way
	 * back from a subscreen so the entry just left is highlighted: 3 after help, 4 after scores, 5
	 * after about.
	 */
	public int menuIndex;
	/**
	 * Set by hideNotify. While it is true, paint draws a resume prompt over most screens, and
	 * keyPressed sends 5 or -5 to the resume branch while every other key does nothing but
	 * repaint.
	 */
	public boolean paused;
	/**
	 * Toggled by Continue when the stored game failed to load. UP or DOWN on the main menu clears
	 * it again.
	 */
	public boolean infoVisible;
	/**
	 * Holds the save record only between building it and SaveStore.save. Each save path sets it
	 * back to null right after writing.
	 */
	public String saveData;
	/**
	 * Time of the last gameWorld.update call, compared in paint so the world advances at most once
	 * per 40 ms.
	 */
	private long lastAnimTime;
	/**
	 * Time of the last menuScreen.update call, compared in paint so menus animate at most once per
	 * 60 ms.
	 */
	private long lastMenuTick;
	/**
	 * 1 while climbing, set by UP. LEFT or RIGHT onto an open tile, or DOWN when aligned with the
	 * column, sets it back to 0. update checks it before any other movement flag.
	 */
	public byte moveState;
	/**
	 * Set to 1 by DOWN on firm footing. While it is 1, update keeps asking for another downward
	 * walk until the player reaches heightTable[415].
	 */
	public byte diggingDown;
	/**
	 * Written by keyReleased (1 when DOWN is let go) and by DOWN in keyPressed (0).
	 */
	public byte downReleased;
	/**
	 * Held-direction flags for RIGHT and LEFT. keyPressed sets them to 1, keyReleased clears them
	 * in play, and update reads them to keep walking while the key stays down.
	 */
	public byte rightHeld;
	public byte leftHeld;
	/**
	 * Item-use flags, set to 1 when keys 7, 9, 3 and 1 spend their items. keyPressed drops input
	 * only while all four are 1, so a single 0 lets keys through. This class does not set them
	 * back to 0.
	 */
	public byte teleportUsed;
	public byte transmitUsed;
	public byte bigBombUsed;
	public byte dynamiteUsed;
	/**
	 * Why the player last moved: 0 left, 1 right, 2 down (a dig or leaving a climb), 3 up
	 * (climbing). On foot, LEFT and RIGHT pick a shorter turn animation when it is 2.
	 */
	public byte moveReason;
	/**
	 * Facing, read here but not assigned in this class. When a shop closes, 0 steps
	 * gameWorld.column left and 1 steps it right. A turn animation starts when LEFT or RIGHT
	 * points the other way.
	 */
	public byte moveDirection;
	/**
	 * Small system font that sizes the help and about text. It is assigned just before each
	 * loadAndWrapText call.
	 */
	public Font smallFont;
	/**
	 * Medium-size font of the same face and style as the wrapping font. It measures the box title
	 * and sets the title bar height.
	 */
	public Font wrappedFont;
	/**
	 * Height of the title bar inside the text box, or 0 when there is no title.
	 */
	public short titleHeight;
	/**
	 * Box size after loadAndWrapText enlarges the requested size so that it holds at least one
	 * line, both paddings, the title bar and the title's width.
	 */
	public int boxWidth;
	public int boxHeight;
	/**
	 * Box size minus the padding on both sides, and for the height also minus the title bar.
	 * Wrapping and paging are measured against this area.
	 */
	public int textAreaWidth;
	public int textAreaHeight;
	public int boxPadding;
	/**
	 * 1-based page number, or the 1-based first visible line when pagedScroll is false. UP and
	 * DOWN change it on the text screens.
	 */
	public int pageNumber;
	/**
	 * Index into wrappedLines of the top visible line, derived from pageNumber and pagedScroll
	 * each time either changes.
	 */
	public int firstLine;
	/**
	 * Whole lines that fit in textAreaHeight. Integer division drops a partial line, so a
	 * 124-pixel area with 12-pixel lines gives 10.
	 */
	public int linesPerPage;
	/**
	 * True scrolls by whole pages, with firstLine = (pageNumber - 1) * linesPerPage. False scrolls
	 * one line per press, with firstLine = pageNumber - 1.
	 */
	public boolean pagedScroll;
	public short lineHeight;
	/**
	 * Entries are "start,length" strings pointing into textChars rather than the line text itself.
	 * drawTextBox parses each one while drawing.
	 */
	public Vector wrappedLines;
	/**
	 * True once the visible window reaches the last wrapped line. DOWN then does nothing, and
	 * drawTextBox shows the up-only arrow.
	 */
	public boolean atLastPage;
	public String boxTitle;
	/**
	 * Raw text of the resource, one element per byte read up to and including the '#' terminator.
	 */
	public char textChars[];
	/**
	 * Set to prefs.scoreDates and prefs.scoreValues by loadHighScores, so the names array actually
	 * carries date strings.
	 */
	public String[] highScoreNames;
	public int[] highScores;
	/**
	 * High-score page on show, moved by UP and DOWN within 1 to 5.
	 */
	public int selectedLevel;
	/**
	 * Set once a shop choice has produced a result to acknowledge. The next 5 then acknowledges
	 * instead of buying, and LEFT, RIGHT, UP and DOWN stop moving the shop cursor.
	 */
	public boolean waitingForInput;
	/**
	 * Set when the player cannot afford the chosen entry. It blocks cursor movement and further
	 * purchases until a 5 press clears it.
	 */
	public boolean insufficientFunds;
	/**
	 * Set in the upgrade shop when the chosen level is the one already owned. The next 5 clears it
	 * without buying.
	 */
	public boolean maxedOut;
	/**
	 * Copy of SaveStore.loadFailed taken after loadGame. While it is true, neither Continue nor
	 * level end starts play.
	 */
	public boolean rmsLoadFailed;
	/**
	 * True while the view animates after a shop or message closes. keyPressed drops input, and
	 * paint clips the world to the zoom rectangle. This class sets it but does not clear it.
	 */
	public boolean transitioning;
	/**
	 * Started by keys 7 and 9. While it is set, paint clips to the zoom rectangle and keyPressed
	 * drops input.
	 */
	public boolean zoomingIn;
	/**
	 * Half the clip size around the screen centre (64, 80). For example, 32 and 40 give the clip
	 * (32, 40, 64, 80). The starting values 128 and 160 give a clip larger than the screen, so the
	 * whole world shows at first.
	 */
	public int zoomWidth;
	public int zoomHeight;
	/**
	 * Set once the 9, 1, 3, # sequence completes. After that the main menu stops watching for it.
	 */
	public boolean bonusActive;
	public boolean secretInProgress;
	/**
	 * Progress flags of that sequence. Each moves from 0 to 1 only once the earlier ones are 1.
	 */
	public int secretStage0;
	public int secretStage1;
	public int secretStage2;
	public int secretStage3;
	/**
	 * Shared volume step from 0 to 3, where 0 goes with isSoundPlaying false. Choosing sound at
	 * the first prompt sets it to 3. It is static, so all instances share one value.
	 */
	public static int soundVolume;
	/**
	 * Game-list entry from 0 to 5, wrapped by LEFT and RIGHT in handleCommand.
	 */
	public int menuGameIndex;
	/**
	 * Number appended to the buyURL application property. drawGameList sets it for the entry on
	 * screen, and 10 stands until the list is first drawn.
	 */
	public int buyGameId;
	/**
	 * Set by Continue when neither slot has been saved. paint then shows a popup over the main
	 * menu, and the next 5 only clears it.
	 */
	public boolean noSaveGame;
	/**
	 * 1 once slot 2, the health-shop autosave, holds data, and Continue then prefers it over slot
	 * 1. Both slot flags are written into the record after '%'.
	 */
	public int slot2Saved;
	/**
	 * 1 once slot 1, written by the shop type 4 save, holds data.
	 */
	public int slot1Saved;
    
    /**
     * Sets every field default, switches to full screen, then builds the renderer, the world and
     * the sound player, each of which receives this canvas or the midlet.
     */
    public MainCanvas(GameMidlet midlet) {
        this.menuIndex = 0;
        this.paused = false;
        this.infoVisible = false;
        this.saveData = "";
        this.moveReason = 0;
        this.moveDirection = 0;
        this.titleHeight = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
        this.textAreaWidth = 0;
        this.textAreaHeight = 0;
        this.boxPadding = 0;
        this.pageNumber = 1;
        this.firstLine = 0;
        this.pagedScroll = false;
        this.lineHeight = 0;
        this.atLastPage = false;
        this.boxTitle = "";
        this.selectedLevel = 1;
        this.waitingForInput = false;
        this.insufficientFunds = false;
        this.maxedOut = false;
        this.rmsLoadFailed = false;
        this.transitioning = false;
        this.zoomingIn = false;
        this.zoomWidth = 0;
        this.zoomHeight = 0;
        this.bonusActive = false;
        this.secretInProgress = false;
        this.secretStage0 = 0;
        this.secretStage1 = 0;
        this.secretStage2 = 0;
        this.secretStage3 = 0;
        this.menuGameIndex = 0;
        this.buyGameId = 10;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // The first screen shown is state -2.
        this.screenState = -2;
        this.menuScreen = new Renderer(this);
        this.gameWorld = new GameUtil(this);
        this.soundPlayer = new SoundPlayer(midlet);
        // The font and digit images go into static GameUtil fields that all drawing code shares. A
        // missing resource is ignored, and the field stays as it was.
        try {
            GameUtil.fontImage = Image.createImage("/font.png");
            GameUtil.specialFontImage = Image.createImage("/sp_font.png");
            GameUtil.numberImage = Image.createImage("/numbers.png");
        }
        catch (Exception ex) {}
    }
    
    /**
     * The world update rides on paint. It runs only when a repaint arrives at least 40 ms after
     * the last one, so the game's frame rate follows how often repaints are requested.
     */
    public final void paint(final Graphics g) {
        if (this.screenState == 7) {
            if (System.currentTimeMillis() - this.lastAnimTime > 40L) {
                this.lastAnimTime = System.currentTimeMillis();
                this.gameWorld.update();
            }
        }
        else if (System.currentTimeMillis() - this.lastMenuTick > 60L) {
            this.lastMenuTick = System.currentTimeMillis();
            this.menuScreen.update();
        }
        switch (this.screenState) {
            case 2: {
                // Anchor 3 (HCENTER | VCENTER) centres the alert image on (64, 80). The text lines
                // use anchor 17 (TOP | HCENTER) and sit about one line apart, because 2 * (h >> 1)
                // is h for an even font height and h - 1 for an odd one, for example 10 for 11.
                if (this.noSaveGame) {
                    g.drawImage(this.gameWorld.alertBoxImage, 64, 80, 3);
                    GameUtil.drawText(g, "No Game Saved.", 60, 80 - 2 * (this.menuScreen.smallFont.getHeight() >> 1), 0, 17);
                    GameUtil.drawText(g, "Press 5 key", 62, 80, 0, 17);
                    GameUtil.drawText(g, "to continue", 61, 80 + 2 * (this.menuScreen.smallFont.getHeight() >> 1), 0, 17);
                    break;
                }
                this.menuScreen.drawSaveMenu(g);
                break;
            }
            case -3: {
                this.menuScreen.drawPressJoystick(g);
                break;
            }
            case -2: {
                this.menuScreen.drawJumpScreen(g);
                break;
            }
            case -1: {
                this.menuScreen.drawIntro(g);
                break;
            }
            case 0: {
                this.menuScreen.drawEnableSound(g);
                break;
            }
            case 3: {
                this.menuScreen.drawFillScreen(g);
                break;
            }
            case 4: {
                this.menuScreen.drawFillScreenAgain(g);
                break;
            }
            case 6: {
                this.menuScreen.drawExitConfirm(g);
                break;
            }
            case 7: {
                // Clears the fixed 128 by 160 area before the clip is set, so anything outside a
                // zoom rectangle stays black.
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                // During a transition or zoom, only the centred rectangle of the world is drawn.
                if (this.transitioning || this.zoomingIn) {
                    g.setClip(64 - this.zoomWidth, 80 - this.zoomHeight, this.zoomWidth * 2, this.zoomHeight * 2);
                }
                else {
                    g.setClip(0, 0, 128, 160);
                }
                this.gameWorld.drawWorld(g);
                // The pause or exit menu takes precedence over the game-over panel, so at most one
                // of the two is drawn.
                if (this.menuScreen.pauseMenuShown || this.menuScreen.exitPending) {
                    this.menuScreen.drawPauseMenu(g);
                }
                else if (this.gameWorld.gameOver) {
                    this.gameWorld.drawGameOver(g);
                }
                // The score popup appears only when no shop, message, game-over, pause or exit
                // overlay is up. A drawing exception is logged, and the rest of the frame still
                // completes.
                if (this.gameWorld.popupVisible && !this.gameWorld.shopOpen && !this.gameWorld.messageShown && !this.gameWorld.gameOver && !this.menuScreen.pauseMenuShown && !this.menuScreen.exitPending) {
                    try {
                        this.gameWorld.drawScorePopup(g);
                    }
                    catch (Exception ex) {
                        System.out.println(" -- 5 - Exception In Score Value Rendering -- ");
                    }
                }
                break;
            }
            case 8: {
                this.menuScreen.drawHighScores(g);
                break;
            }
            case 20: {
                this.menuScreen.renderLoading(g);
                break;
            }
            case 100: {
                this.drawGameList(g);
                break;
            }
        }
        // The resume prompt covers every screen except the sound prompt, loading, intro and jump
        // screens. showNotify unpauses those four at once, so they do not need it.
        if (this.paused && this.screenState != 0 && this.screenState != 20 && this.screenState != -1 && this.screenState != -2) {
            g.drawImage(this.gameWorld.alertBoxImage, 64, 80, 3);
            GameUtil.drawText(g, "Press 5 key   ", 64, 80 - 2 * (this.menuScreen.smallFont.getHeight() >> 1) + 3, 0, 17);
            GameUtil.drawText(g, "to continue   ", 64, 80 + 2 * (this.menuScreen.smallFont.getHeight() >> 1) - 3, 0, 17);
        }
    }
    
    /**
     * Asks the platform to open the URL. Callers ignore the returned flag and print any
     * ConnectionNotFoundException themselves.
     */
    private boolean openUrl(final String url) throws ConnectionNotFoundException {
        return this.midlet.platformRequest(url);
    }
    
    /**
     * Draws the buy screen for menuGameIndex. As a side effect it loads that entry's image and
     * sets buyGameId, which handleCommand later puts into the buy URL. Entries 4 and 5 share one
     * image. A failed image load is ignored, and the previous image is drawn.
     */
    private void drawGameList(final Graphics g) {
        String title = "abc";
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 160);
        try {
            if (this.menuGameIndex == 0) {
                title = "Prince of India";
                this.buyGameId = 13;
                this.gameListImage = Image.createImage("/0.png");
            }
            else if (this.menuGameIndex == 1) {
                title = "FUNZONE Word Hunt";
                this.buyGameId = 3;
                this.gameListImage = Image.createImage("/1.png");
            }
            else if (this.menuGameIndex == 2) {
                title = "FUNZONE Jumble Rumble";
                this.buyGameId = 4;
                this.gameListImage = Image.createImage("/2.png");
            }
            else if (this.menuGameIndex == 3) {
                title = "FUNZONE Sudoku";
                this.buyGameId = 1;
                this.gameListImage = Image.createImage("/3.png");
            }
            else if (this.menuGameIndex == 4) {
                title = "Get More Puzzles";
                this.buyGameId = 5;
                this.gameListImage = Image.createImage("/5.png");
            }
            else if (this.menuGameIndex == 5) {
                title = "Carrier Games Deck";
                this.buyGameId = 6;
                this.gameListImage = Image.createImage("/5.png");
            }
        }
        catch (Exception ex) {}
        g.setColor(50, 207, 44);
        // Font.getFont(0, 0, 0) is the plain medium system font, and getFont(0, 0, 8) further down
        // is the small one.
        g.setFont(Font.getFont(0, 0, 0));
        g.drawString(title, 64, 5, 17);
        g.setColor(50, 207, 44);
        // The six stacked rectangles on each side form two small triangles at mid-height. The
        // right one points right with its tip at x 123, and the left one points left with its tip
        // at x 5, matching the 4 and 6 scroll hint.
        g.drawRect(123, 60, 1, 2);
        g.drawRect(122, 59, 1, 4);
        g.drawRect(121, 58, 1, 6);
        g.drawRect(120, 57, 1, 8);
        g.drawRect(119, 56, 1, 10);
        g.drawRect(118, 55, 1, 12);
        g.drawRect(5, 60, 1, 2);
        g.drawRect(6, 59, 1, 4);
        g.drawRect(7, 58, 1, 6);
        g.drawRect(8, 57, 1, 8);
        g.drawRect(9, 56, 1, 10);
        g.drawRect(10, 55, 1, 12);
        g.setFont(Font.getFont(0, 0, 8));
        g.drawString("Use 4 & 6 to scroll through", 64, 103, 17);
        g.drawString("more Games", 64, 117, 17);
        g.drawString("Press 5 to Buy the Game", 64, 131, 17);
        if (this.menuGameIndex == 0) {
            g.setColor(50, 207, 44);
        }
        // Anchor 0 is treated as TOP | LEFT, so the image's top-left corner sits at (36, 25).
        g.drawImage(this.gameListImage, 36, 25, 0);
        g.setColor(50, 207, 44);
        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which pins the two labels to the
        // bottom corners.
        g.drawString("Select", 1, 157, 36);
        g.drawString("Back", 127, 157, 40);
    }
    
    /**
     * Moves the save set between the live state and the two slots. 1 copies live into slot 1, 2
     * copies live into slot 2, 3 restores slot 1, 4 restores slot 2 along with its displayed score
     * and money, and 5 resets the live state to new-game values. Any other action does nothing.
     * The five cases and the record string must list the same fields, so a new saved field needs
     * all six places changed.
     */
    private void applySaveSlot(final int action) {
        switch (action) {
            case 1: {
                // The source is savedScore and savedMoney, not score and money, so callers must
                // set those two first.
                this.gameWorld.slot1Score = this.gameWorld.savedScore;
                this.gameWorld.slot1Money = this.gameWorld.savedMoney;
                this.gameWorld.slot1UpgradeLevel0 = this.gameWorld.upgradeLevel0;
                this.gameWorld.slot1UpgradeLevel1 = this.gameWorld.upgradeLevel1;
                this.gameWorld.slot1UpgradeLevel2 = this.gameWorld.upgradeLevel2;
                this.gameWorld.slot1UpgradeLevel3 = this.gameWorld.upgradeLevel3;
                this.gameWorld.slot1UpgradeLevel4 = this.gameWorld.upgradeLevel4;
                this.gameWorld.slot1UpgradeLevel5 = this.gameWorld.upgradeLevel5;
                this.gameWorld.slot1ItemCounts[0] = this.gameWorld.itemCounts[0];
                this.gameWorld.slot1ItemCounts[1] = this.gameWorld.itemCounts[1];
                this.gameWorld.slot1ItemCounts[2] = this.gameWorld.itemCounts[2];
                this.gameWorld.slot1ItemCounts[3] = this.gameWorld.itemCounts[3];
                this.gameWorld.slot1ItemCounts[4] = this.gameWorld.itemCounts[4];
                this.gameWorld.slot1ItemCounts[5] = this.gameWorld.itemCounts[5];
                this.gameWorld.slot1Health = this.gameWorld.health;
                this.gameWorld.slot1Power = this.gameWorld.power;
                this.gameWorld.slot1LevelFlag0 = this.gameWorld.levelFlag0;
                this.gameWorld.slot1LevelFlag1 = this.gameWorld.levelFlag1;
                this.gameWorld.slot1LevelFlag2 = this.gameWorld.levelFlag2;
                this.gameWorld.slot1LevelFlag3 = this.gameWorld.levelFlag3;
                this.gameWorld.slot1LevelFlag4 = this.gameWorld.levelFlag4;
                this.gameWorld.slot1LevelFlag5 = this.gameWorld.levelFlag5;
                this.gameWorld.slot1LevelFlag6 = this.gameWorld.levelFlag6;
                this.gameWorld.slot1LevelFlag7 = this.gameWorld.levelFlag7;
                this.gameWorld.slot1LevelFlag8 = this.gameWorld.levelFlag8;
                this.gameWorld.slot1LevelFlag9 = this.gameWorld.levelFlag9;
                this.gameWorld.slot1BonusMoney = this.gameWorld.bonusMoney;
                this.gameWorld.slot1BonusPoints = this.gameWorld.bonusPoints;
                return;
            }
            case 2: {
                this.gameWorld.slot2Score = this.gameWorld.savedScore;
                this.gameWorld.slot2Money = this.gameWorld.savedMoney;
                this.gameWorld.slot2UpgradeLevel0 = this.gameWorld.upgradeLevel0;
                this.gameWorld.slot2UpgradeLevel1 = this.gameWorld.upgradeLevel1;
                this.gameWorld.slot2UpgradeLevel2 = this.gameWorld.upgradeLevel2;
                this.gameWorld.slot2UpgradeLevel3 = this.gameWorld.upgradeLevel3;
                this.gameWorld.slot2UpgradeLevel4 = this.gameWorld.upgradeLevel4;
                this.gameWorld.slot2UpgradeLevel5 = this.gameWorld.upgradeLevel5;
                this.gameWorld.slot2ItemCounts[0] = this.gameWorld.itemCounts[0];
                this.gameWorld.slot2ItemCounts[1] = this.gameWorld.itemCounts[1];
                this.gameWorld.slot2ItemCounts[2] = this.gameWorld.itemCounts[2];
                this.gameWorld.slot2ItemCounts[3] = this.gameWorld.itemCounts[3];
                this.gameWorld.slot2ItemCounts[4] = this.gameWorld.itemCounts[4];
                this.gameWorld.slot2ItemCounts[5] = this.gameWorld.itemCounts[5];
                this.gameWorld.slot2Health = this.gameWorld.health;
                this.gameWorld.slot2Power = this.gameWorld.power;
                this.gameWorld.slot2LevelFlag0 = this.gameWorld.levelFlag0;
                this.gameWorld.slot2LevelFlag1 = this.gameWorld.levelFlag1;
                this.gameWorld.slot2LevelFlag2 = this.gameWorld.levelFlag2;
                this.gameWorld.slot2LevelFlag3 = this.gameWorld.levelFlag3;
                this.gameWorld.slot2LevelFlag4 = this.gameWorld.levelFlag4;
                this.gameWorld.slot2LevelFlag5 = this.gameWorld.levelFlag5;
                this.gameWorld.slot2LevelFlag6 = this.gameWorld.levelFlag6;
                this.gameWorld.slot2LevelFlag7 = this.gameWorld.levelFlag7;
                this.gameWorld.slot2LevelFlag8 = this.gameWorld.levelFlag8;
                this.gameWorld.slot2LevelFlag9 = this.gameWorld.levelFlag9;
                this.gameWorld.slot2BonusMoney = this.gameWorld.bonusMoney;
                this.gameWorld.slot2BonusPoints = this.gameWorld.bonusPoints;
                return;
            }
            case 3: {
                this.gameWorld.savedScore = this.gameWorld.slot1Score;
                this.gameWorld.savedMoney = this.gameWorld.slot1Money;
                this.gameWorld.upgradeLevel0 = this.gameWorld.slot1UpgradeLevel0;
                this.gameWorld.upgradeLevel1 = this.gameWorld.slot1UpgradeLevel1;
                this.gameWorld.upgradeLevel2 = this.gameWorld.slot1UpgradeLevel2;
                this.gameWorld.upgradeLevel3 = this.gameWorld.slot1UpgradeLevel3;
                this.gameWorld.upgradeLevel4 = this.gameWorld.slot1UpgradeLevel4;
                this.gameWorld.upgradeLevel5 = this.gameWorld.slot1UpgradeLevel5;
                this.gameWorld.itemCounts[0] = this.gameWorld.slot1ItemCounts[0];
                this.gameWorld.itemCounts[1] = this.gameWorld.slot1ItemCounts[1];
                this.gameWorld.itemCounts[2] = this.gameWorld.slot1ItemCounts[2];
                this.gameWorld.itemCounts[3] = this.gameWorld.slot1ItemCounts[3];
                this.gameWorld.itemCounts[4] = this.gameWorld.slot1ItemCounts[4];
                this.gameWorld.itemCounts[5] = this.gameWorld.slot1ItemCounts[5];
                this.gameWorld.health = this.gameWorld.slot1Health;
                this.gameWorld.power = this.gameWorld.slot1Power;
                this.gameWorld.levelFlag0 = this.gameWorld.slot1LevelFlag0;
                this.gameWorld.levelFlag1 = this.gameWorld.slot1LevelFlag1;
                this.gameWorld.levelFlag2 = this.gameWorld.slot1LevelFlag2;
                this.gameWorld.levelFlag3 = this.gameWorld.slot1LevelFlag3;
                this.gameWorld.levelFlag4 = this.gameWorld.slot1LevelFlag4;
                this.gameWorld.levelFlag5 = this.gameWorld.slot1LevelFlag5;
                this.gameWorld.levelFlag6 = this.gameWorld.slot1LevelFlag6;
                this.gameWorld.levelFlag7 = this.gameWorld.slot1LevelFlag7;
                this.gameWorld.levelFlag8 = this.gameWorld.slot1LevelFlag8;
                this.gameWorld.levelFlag9 = this.gameWorld.slot1LevelFlag9;
                this.gameWorld.bonusMoney = this.gameWorld.slot1BonusMoney;
                this.gameWorld.bonusPoints = this.gameWorld.slot1BonusPoints;
                return;
            }
            case 4: {
                // Only this restore also puts the slot's long score and money into the displayed
                // ints. For slot 1, handleMenuCommand does the same right after the call.
                this.gameWorld.displayedScore = (int)this.gameWorld.slot2Score;
                this.gameWorld.displayedMoney = (int)this.gameWorld.slot2Money;
                this.gameWorld.savedScore = this.gameWorld.slot2Score;
                this.gameWorld.savedMoney = this.gameWorld.slot2Money;
                this.gameWorld.upgradeLevel0 = this.gameWorld.slot2UpgradeLevel0;
                this.gameWorld.upgradeLevel1 = this.gameWorld.slot2UpgradeLevel1;
                this.gameWorld.upgradeLevel2 = this.gameWorld.slot2UpgradeLevel2;
                this.gameWorld.upgradeLevel3 = this.gameWorld.slot2UpgradeLevel3;
                this.gameWorld.upgradeLevel4 = this.gameWorld.slot2UpgradeLevel4;
                this.gameWorld.upgradeLevel5 = this.gameWorld.slot2UpgradeLevel5;
                this.gameWorld.itemCounts[0] = this.gameWorld.slot2ItemCounts[0];
                this.gameWorld.itemCounts[1] = this.gameWorld.slot2ItemCounts[1];
                this.gameWorld.itemCounts[2] = this.gameWorld.slot2ItemCounts[2];
                this.gameWorld.itemCounts[3] = this.gameWorld.slot2ItemCounts[3];
                this.gameWorld.itemCounts[4] = this.gameWorld.slot2ItemCounts[4];
                this.gameWorld.itemCounts[5] = this.gameWorld.slot2ItemCounts[5];
                this.gameWorld.health = this.gameWorld.slot2Health;
                this.gameWorld.power = this.gameWorld.slot2Power;
                this.gameWorld.levelFlag0 = this.gameWorld.slot2LevelFlag0;
                this.gameWorld.levelFlag1 = this.gameWorld.slot2LevelFlag1;
                this.gameWorld.levelFlag2 = this.gameWorld.slot2LevelFlag2;
                this.gameWorld.levelFlag3 = this.gameWorld.slot2LevelFlag3;
                this.gameWorld.levelFlag4 = this.gameWorld.slot2LevelFlag4;
                this.gameWorld.levelFlag5 = this.gameWorld.slot2LevelFlag5;
                this.gameWorld.levelFlag6 = this.gameWorld.slot2LevelFlag6;
                this.gameWorld.levelFlag7 = this.gameWorld.slot2LevelFlag7;
                this.gameWorld.levelFlag8 = this.gameWorld.slot2LevelFlag8;
                this.gameWorld.levelFlag9 = this.gameWorld.slot2LevelFlag9;
                this.gameWorld.bonusMoney = this.gameWorld.slot2BonusMoney;
                this.gameWorld.bonusPoints = this.gameWorld.slot2BonusPoints;
                return;
            }
            case 5: {
                // New-game defaults: upgrade levels 0 and 5 start at 2 and the other four at 0,
                // while counts, health, power, level flags and bonuses start at 0.
                for (int i = 0; i < 16; ++i) {
                    this.gameWorld.savedScore = 0L;
                    this.gameWorld.savedMoney = 0L;
                    this.gameWorld.upgradeLevel0 = 2;
                    this.gameWorld.upgradeLevel1 = 0;
                    this.gameWorld.upgradeLevel2 = 0;
                    this.gameWorld.upgradeLevel3 = 0;
                    this.gameWorld.upgradeLevel4 = 0;
                    this.gameWorld.upgradeLevel5 = 2;
                    this.gameWorld.itemCounts[0] = 0;
                    this.gameWorld.itemCounts[1] = 0;
                    this.gameWorld.itemCounts[2] = 0;
                    this.gameWorld.itemCounts[3] = 0;
                    this.gameWorld.itemCounts[4] = 0;
                    this.gameWorld.itemCounts[5] = 0;
                    this.gameWorld.health = 0;
                    this.gameWorld.power = 0;
                    this.gameWorld.levelFlag0 = 0;
                    this.gameWorld.levelFlag1 = 0;
                    this.gameWorld.levelFlag2 = 0;
                    this.gameWorld.levelFlag3 = 0;
                    this.gameWorld.levelFlag4 = 0;
                    this.gameWorld.levelFlag5 = 0;
                    this.gameWorld.levelFlag6 = 0;
                    this.gameWorld.levelFlag7 = 0;
                    this.gameWorld.levelFlag8 = 0;
                    this.gameWorld.levelFlag9 = 0;
                    this.gameWorld.bonusMoney = 0;
                    this.gameWorld.bonusPoints = 0;
                }
                break;
            }
        }
    }
    
    /**
     * Handles input for the game list (state 100). -6 or 5/FIRE opens the buy link, -7 returns to
     * the main menu, and LEFT and RIGHT cycle menuGameIndex through 0 to 5.
     */
    private void handleCommand(final int keyCode) {
        if (keyCode == -6) {
            // The link is the buyURL application property with buyGameId appended as decimal
            // digits. For example, id 13 adds "13" at the end.
            final String url = String.valueOf(this.midlet.getAppProperty("buyURL")) + this.buyGameId;
            try {
                this.openUrl(url);
            }
            catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        else {
            if (keyCode == -7) {
                // Resets the list so it opens at entry 0 next time.
                this.screenState = 2;
                this.menuGameIndex = 0;
                this.repaint();
                return;
            }
            switch (this.getGameAction(keyCode)) {
                case LEFT:
                case KEY_NUM4: {
                    if (this.screenState == 100) {
                        // Wraps from entry 0 back to 5. RIGHT below wraps 5 around to 0.
                        if (this.menuGameIndex == 0) {
                            this.menuGameIndex = 5;
                            return;
                        }
                        --this.menuGameIndex;
                        break;
                    }
                    else {
                        break;
                    }
                }
                case RIGHT:
                case KEY_NUM6: {
                    if (this.screenState == 100) {
                        if (this.menuGameIndex == 5) {
                            this.menuGameIndex = 0;
                            break;
                        }
                        ++this.menuGameIndex;
                        break;
                    }
                    else {
                        break;
                    }
                }
                case FIRE:
                case KEY_NUM5: {
                    final String url = String.valueOf(this.midlet.getAppProperty("buyURL")) + this.buyGameId;
                    try {
                        this.openUrl(url);
                    }
                    catch (ConnectionNotFoundException ex2) {
                        ex2.printStackTrace();
                    }
                    break;
                }
            }
        }
    }
    
    public final void keyPressed(int keyCode) {
        // A paused canvas goes to the resume branch at the end only for 5 or -5. Any other key
        // enters here, but the play gate below rejects it while paused, so the only effect is the
        // repaint.
        if ((keyCode != KEY_NUM5 && keyCode != -5) || !this.paused) {
            // The game list has its own handler and skips every other rule in this method.
            if (this.screenState == 100 && !this.paused) {
                this.handleCommand(keyCode);
                return;
            }
            // entering 9, 1, 3, # on the main menu sets every upgrade level to 4
            if (this.screenState == 2 && !this.bonusActive) {
                // Stray keys between the steps do not reset the progress flags, so 9, 2, 1, 3, #
                // also completes the sequence.
                if (keyCode == KEY_NUM9) {
                    if (this.secretStage0 == 0) {
                        this.secretInProgress = true;
                        this.secretStage0 = 1;
                    }
                }
                else if (keyCode == KEY_NUM1 && this.secretStage0 == 1 && this.secretInProgress) {
                    if (this.secretStage1 == 0) {
                        this.secretStage1 = 1;
                    }
                }
                else if (keyCode == KEY_NUM3 && this.secretStage0 == 1 && this.secretStage1 == 1 && this.secretInProgress) {
                    if (this.secretStage2 == 0) {
                        this.secretStage2 = 1;
                    }
                }
                else if (keyCode == KEY_POUND && this.secretStage0 == 1 && this.secretStage1 == 1 && this.secretStage2 == 1 && this.secretInProgress && this.secretStage3 == 0) {
                    this.secretStage3 = 1;
                    this.bonusActive = true;
                    // Sets all six upgrade levels to 4, the top of the 1 to 4 range that the
                    // upgrade shop sells, without charging anything.
                    this.gameWorld.upgradeLevel5 = 4;
                    this.gameWorld.upgradeLevel0 = 4;
                    this.gameWorld.upgradeLevel2 = 4;
                    this.gameWorld.upgradeLevel3 = 4;
                    this.gameWorld.upgradeLevel1 = 4;
                    this.gameWorld.upgradeLevel4 = 4;
                }
            }
            // Input is dropped while paused, during a transition or zoom, and when teleportUsed,
            // transmitUsed, dynamiteUsed and bigBombUsed are all 1. Any one of them at 0 lets keys
            // through.
            if (!this.paused && !this.transitioning && !this.zoomingIn && (this.teleportUsed != 1 || this.transmitUsed != 1 || this.dynamiteUsed != 1 || this.bigBombUsed != 1)) {
                // Raw key codes are matched first. The same press is then matched again by game
                // action further down, so one key can act in both switches.
                switch (keyCode) {
                    // Key -7 mostly backs out. It turns sound off at the prompt, returns from help
                    // to where it was opened, sends about, exit confirm and scores to the main
                    // menu at the matching entry, and in play cancels or closes whatever overlay
                    // is open.
                    case -7: {
                        switch (this.screenState) {
                            case 0: {
                                // Declining sound at the first prompt sets volume 0 and moves on
                                // to state -3.
                                this.screenState = -3;
                                this.midlet.isSoundPlaying = false;
                                MainCanvas.soundVolume = 0;
                                this.repaint();
                                break;
                            }
                            case 3: {
                                this.screenState = this.nextState;
                                this.menuIndex = 3;
                                this.repaint();
                                break;
                            }
                            case 4: {
                                this.screenState = 2;
                                this.menuIndex = 5;
                                this.repaint();
                                break;
                            }
                            case 6: {
                                this.screenState = 2;
                                this.menuIndex = 0;
                                this.repaint();
                                break;
                            }
                            case 7: {
                                // An exit or quit confirmation is cancelled back to the pause menu
                                // at item 0. Cancelling a quit, where exitCurrentGame is false,
                                // also halts the world.
                                if (this.menuScreen.exitPending && !this.gameWorld.shopOpen && !this.gameWorld.levelFinished) {
                                    if (this.menuScreen.exitCurrentGame && !this.gameWorld.levelFinished) {
                                        this.menuScreen.pauseMenuShown = true;
                                        this.menuScreen.exitCurrentGame = false;
                                        this.menuScreen.exitPending = false;
                                        this.menuScreen.selectedIndex = 0;
                                    }
                                    else if (this.gameWorld.levelFinished) {
                                        this.menuScreen.pauseMenuShown = false;
                                        this.menuScreen.exitCurrentGame = false;
                                        this.menuScreen.exitPending = false;
                                    }
                                    else {
                                        this.menuScreen.pauseMenuShown = true;
                                        this.menuScreen.exitCurrentGame = false;
                                        this.menuScreen.exitPending = false;
                                        this.gameWorld.running = false;
                                        this.menuScreen.selectedIndex = 0;
                                    }
                                }
                                else if (this.gameWorld.shopOpen && !this.menuScreen.exitPending && !this.gameWorld.levelFinished) {
                                    this.gameWorld.shopRow = 0;
                                    this.gameWorld.shopRowCursor = 0;
                                    this.gameWorld.shopColumn = 0;
                                    this.gameWorld.shopOption = 0;
                                    this.gameWorld.lastSpent = 0L;
                                    if (!this.gameWorld.running) {
                                        this.gameWorld.running = true;
                                    }
                                    this.gameWorld.shopOpen = false;
                                    this.gameWorld.progressSaved = false;
                                    this.gameWorld.actionLocked = true;
                                    this.waitingForInput = false;
                                    this.insufficientFunds = false;
                                    this.maxedOut = false;
                                    this.transitioning = true;
                                    switch (this.moveDirection) {
                                        case 0: {
                                            --this.gameWorld.column;
                                            break;
                                        }
                                        case 1: {
                                            ++this.gameWorld.column;
                                            break;
                                        }
                                    }
                                }
                                else if (this.gameWorld.levelFinished && !this.menuScreen.exitPending && !this.gameWorld.shopOpen) {
                                    // The save record. Each field is followed by its own
                                    // separator. Slot 1 uses # ! @ $ ^ & * / | [ ] : ; < > and +
                                    // starts slot 2. Slot 2 repeats the set but puts health
                                    // between ( and ). Then come % slot2Saved - slot1Saved, then
                                    // letters A to L for slot 1's ten level flags and two bonus
                                    // values, and a to l for slot 2's. The same expression appears
                                    // three times in this class, and anything reading the record
                                    // depends on this exact order. At level end no applySaveSlot
                                    // call runs first, so the record holds the slots as the last
                                    // shop save left them.
                                    this.saveData = "" + this.gameWorld.slot1Score + "#" + this.gameWorld.slot1Money + "!" + this.gameWorld.slot1UpgradeLevel0 + "@" + this.gameWorld.slot1UpgradeLevel1 + "$" + this.gameWorld.slot1UpgradeLevel2 + "^" + this.gameWorld.slot1UpgradeLevel3 + "&" + this.gameWorld.slot1UpgradeLevel4 + "*" + this.gameWorld.slot1UpgradeLevel5 + "/" + this.gameWorld.slot1ItemCounts[0] + "|" + this.gameWorld.slot1ItemCounts[1] + "[" + this.gameWorld.slot1ItemCounts[2] + "]" + this.gameWorld.slot1ItemCounts[3] + ":" + this.gameWorld.slot1ItemCounts[4] + ";" + this.gameWorld.slot1ItemCounts[5] + "<" + this.gameWorld.slot1Health + ">" + this.gameWorld.slot1Power + "+" + this.gameWorld.slot2Score + "#" + this.gameWorld.slot2Money + "!" + this.gameWorld.slot2UpgradeLevel0 + "@" + this.gameWorld.slot2UpgradeLevel1 + "$" + this.gameWorld.slot2UpgradeLevel2 + "^" + this.gameWorld.slot2UpgradeLevel3 + "&" + this.gameWorld.slot2UpgradeLevel4 + "*" + this.gameWorld.slot2UpgradeLevel5 + "/" + this.gameWorld.slot2ItemCounts[0] + "|" + this.gameWorld.slot2ItemCounts[1] + "[" + this.gameWorld.slot2ItemCounts[2] + "]" + this.gameWorld.slot2ItemCounts[3] + ":" + this.gameWorld.slot2ItemCounts[4] + ";" + this.gameWorld.slot2ItemCounts[5] + "(" + this.gameWorld.slot2Health + ")" + this.gameWorld.slot2Power + "%" + this.slot2Saved + "-" + this.slot1Saved + "A" + this.gameWorld.slot1LevelFlag0 + "B" + this.gameWorld.slot1LevelFlag1 + "C" + this.gameWorld.slot1LevelFlag2 + "D" + this.gameWorld.slot1LevelFlag3 + "E" + this.gameWorld.slot1LevelFlag4 + "F" + this.gameWorld.slot1LevelFlag5 + "G" + this.gameWorld.slot1LevelFlag6 + "H" + this.gameWorld.slot1LevelFlag7 + "I" + this.gameWorld.slot1LevelFlag8 + "J" + this.gameWorld.slot1LevelFlag9 + "K" + this.gameWorld.slot1BonusMoney + "L" + this.gameWorld.slot1BonusPoints + "a" + this.gameWorld.slot2LevelFlag0 + "b" + this.gameWorld.slot2LevelFlag1 + "c" + this.gameWorld.slot2LevelFlag2 + "d" + this.gameWorld.slot2LevelFlag3 + "e" + this.gameWorld.slot2LevelFlag4 + "f" + this.gameWorld.slot2LevelFlag5 + "g" + this.gameWorld.slot2LevelFlag6 + "h" + this.gameWorld.slot2LevelFlag7 + "i" + this.gameWorld.slot2LevelFlag8 + "j" + this.gameWorld.slot2LevelFlag9 + "k" + this.gameWorld.slot2BonusMoney + "l" + this.gameWorld.slot2BonusPoints;
                                    // The record is written and dropped at once. progressSaved
                                    // marks that this level end has been stored.
                                    SaveStore.save(this.saveData);
                                    this.saveData = null;
                                    this.gameWorld.progressSaved = true;
                                    // The next level starts only when no transition is running. It
                                    // reloads with startMode 1. The finally block starts play even
                                    // if loadGame threw, using whatever rmsLoadFailed held before,
                                    // because the assignment after loadGame is then skipped.
                                    if (!this.transitioning) {
                                        try {
                                            this.gameWorld.startMode = 1;
                                            this.gameWorld.loadGame();
                                            this.rmsLoadFailed = SaveStore.loadFailed;
                                        }
                                        catch (Exception ex49) {
                                            System.out.println("Exception In Loading Rms");
                                        }
                                        finally {
                                            if (!this.rmsLoadFailed) {
                                                this.gameWorld.startGame();
                                                this.screenState = 7;
                                                this.gameWorld.running = true;
                                                this.gameWorld.active = true;
                                                this.gameWorld.frameCounter = 0;
                                                this.gameWorld.animationRestart = true;
                                                this.moveReason = 0;
                                                this.gameWorld.levelIntro = true;
                                                this.gameWorld.animating = true;
                                                this.gameWorld.hudDirty = true;
                                                try {
                                                    this.soundPlayer.play((byte)0);
                                                }
                                                catch (Exception ex50) {
                                                    System.out.println("Err. Playing TitleSound");
                                                }
                                                this.repaint();
                                            }
                                        }
                                    }
                                }
                                else if (this.gameWorld.messageShown) {
                                    this.gameWorld.running = true;
                                    this.gameWorld.messageShown = false;
                                    this.transitioning = true;
                                }
                                else {
                                    // Otherwise -7 opens the pause menu at item 0 and halts the
                                    // world. At level end it halts the world without opening the
                                    // menu.
                                    if (!this.gameWorld.levelFinished) {
                                        this.menuScreen.pauseMenuShown = true;
                                        this.menuScreen.selectedIndex = 0;
                                    }
                                    this.gameWorld.running = false;
                                    this.menuScreen.exitPending = false;
                                }
                                this.repaint();
                                break;
                            }
                            case 8: {
                                this.screenState = 2;
                                this.menuIndex = 4;
                                this.repaint();
                                break;
                            }
                        }
                        break;
                    }
                    // Key -6 confirms. It turns sound on at the first prompt and quits from the
                    // exit screen. In play it picks pause-menu items, answers confirmations, saves
                    // or acknowledges in shops, raises the level-end exit prompt and records a
                    // finished game.
                    case -6: {
                        switch (this.screenState) {
                            case 0: {
                                // Accepting sound sets the top volume, 3, and plays sound type 1,
                                // the track used outside play. Play uses type 0.
                                this.screenState = -3;
                                this.midlet.isSoundPlaying = true;
                                MainCanvas.soundVolume = 3;
                                try {
                                    try {
                                        this.soundPlayer.play((byte)1);
                                    }
                                    catch (Exception ex45) {
                                        System.out.println("Err. Playing TitleSound");
                                    }
                                }
                                catch (Exception ex46) {
                                    System.out.println("Exception in EventPlay");
                                }
                                this.repaint();
                                break;
                            }
                            case 6: {
                                GameMidlet.quitApp();
                                break;
                            }
                            case 7: {
                                // Item numbers depend on game over. In play they are 0 resume, 1
                                // exit to menu, 2 sound, 3 help and 4 quit. After game over they
                                // are 0 exit to menu, 1 sound, 2 help and 3 quit. The sound item
                                // has no case here because LEFT and RIGHT adjust it.
                                if (this.menuScreen.pauseMenuShown) {
                                    if (!this.gameWorld.gameOver) {
                                        switch (this.menuScreen.selectedIndex) {
                                            case 0: {
                                                if (!this.gameWorld.gameOver) {
                                                    this.gameWorld.running = true;
                                                    this.menuScreen.pauseMenuShown = false;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // Raises the exit-to-menu confirmation. A second -6
                                                // then reaches the exitPending branch below and
                                                // returns to the main menu.
                                                this.menuScreen.pauseMenuShown = false;
                                                this.menuScreen.exitPending = true;
                                                this.menuScreen.exitCurrentGame = true;
                                                this.menuIndex = 0;
                                                break;
                                            }
                                            case 3: {
                                                // nextState 7 lets -7 on the help screen return to
                                                // play, where the pause menu is still up.
                                                this.nextState = this.screenState;
                                                this.smallFont = Font.getFont(0, 0, 8);
                                                this.resetTextBox();
                                                this.loadAndWrapText("help.txt", this.smallFont, 128, 160 - this.smallFont.getHeight(), 5, "Help", false);
                                                this.screenState = 3;
                                                this.repaint();
                                                break;
                                            }
                                            case 4: {
                                                this.menuScreen.pauseMenuShown = false;
                                                // Raises the quit confirmation. With exitCurrentGame
                                                // false, the next -6 calls quitApp.
                                                this.menuScreen.exitPending = true;
                                                this.menuScreen.exitCurrentGame = false;
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        switch (this.menuScreen.selectedIndex) {
                                            case 0: {
                                                this.menuScreen.pauseMenuShown = false;
                                                this.menuScreen.exitPending = true;
                                                this.menuScreen.exitCurrentGame = true;
                                                this.menuIndex = 0;
                                                break;
                                            }
                                            case 2: {
                                                this.nextState = this.screenState;
                                                this.smallFont = Font.getFont(0, 0, 8);
                                                this.resetTextBox();
                                                this.loadAndWrapText("help.txt", this.smallFont, 128, 160 - this.smallFont.getHeight(), 5, "Help", false);
                                                this.screenState = 3;
                                                this.repaint();
                                                break;
                                            }
                                            case 3: {
                                                this.menuScreen.pauseMenuShown = false;
                                                this.menuScreen.exitPending = true;
                                                this.menuScreen.exitCurrentGame = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                else if (this.menuScreen.exitPending) {
                                    // A confirmed exit to menu plays the menu track and lands on
                                    // entry 0. A confirmed quit ends the application.
                                    if (this.menuScreen.exitCurrentGame) {
                                        try {
                                            this.soundPlayer.play((byte)1);
                                        }
                                        catch (Exception ex47) {
                                            System.out.println("Err. Playing TitleSound");
                                        }
                                        this.screenState = 2;
                                        this.menuScreen.exitPending = false;
                                        this.menuIndex = 0;
                                    }
                                    else {
                                        GameMidlet.quitApp();
                                    }
                                }
                                else if (this.gameWorld.shopOpen) {
                                    // Shop type 4 saves to slot 1. Score, totalScore and
                                    // displayedScore are zeroed, only money carries over, and
                                    // slot1Saved = 1 marks slot 1 as present for Continue.
                                    if (this.gameWorld.shopType == 4) {
                                        this.gameWorld.savedMoney = this.gameWorld.money;
                                        this.gameWorld.score = 0L;
                                        this.gameWorld.totalScore = 0L;
                                        this.gameWorld.displayedScore = 0;
                                        this.gameWorld.savedScore = this.gameWorld.score;
                                        this.slot1Saved = 1;
                                        // Copies the upgrades, items, health, power, level flags
                                        // and bonuses into slot 1 next to the zero score. Slot 2
                                        // goes into the record exactly as it already stands.
                                        this.applySaveSlot(1);
                                        this.saveData = "" + this.gameWorld.slot1Score + "#" + this.gameWorld.slot1Money + "!" + this.gameWorld.slot1UpgradeLevel0 + "@" + this.gameWorld.slot1UpgradeLevel1 + "$" + this.gameWorld.slot1UpgradeLevel2 + "^" + this.gameWorld.slot1UpgradeLevel3 + "&" + this.gameWorld.slot1UpgradeLevel4 + "*" + this.gameWorld.slot1UpgradeLevel5 + "/" + this.gameWorld.slot1ItemCounts[0] + "|" + this.gameWorld.slot1ItemCounts[1] + "[" + this.gameWorld.slot1ItemCounts[2] + "]" + this.gameWorld.slot1ItemCounts[3] + ":" + this.gameWorld.slot1ItemCounts[4] + ";" + this.gameWorld.slot1ItemCounts[5] + "<" + this.gameWorld.slot1Health + ">" + this.gameWorld.slot1Power + "+" + this.gameWorld.slot2Score + "#" + this.gameWorld.slot2Money + "!" + this.gameWorld.slot2UpgradeLevel0 + "@" + this.gameWorld.slot2UpgradeLevel1 + "$" + this.gameWorld.slot2UpgradeLevel2 + "^" + this.gameWorld.slot2UpgradeLevel3 + "&" + this.gameWorld.slot2UpgradeLevel4 + "*" + this.gameWorld.slot2UpgradeLevel5 + "/" + this.gameWorld.slot2ItemCounts[0] + "|" + this.gameWorld.slot2ItemCounts[1] + "[" + this.gameWorld.slot2ItemCounts[2] + "]" + this.gameWorld.slot2ItemCounts[3] + ":" + this.gameWorld.slot2ItemCounts[4] + ";" + this.gameWorld.slot2ItemCounts[5] + "(" + this.gameWorld.slot2Health + ")" + this.gameWorld.slot2Power + "%" + this.slot2Saved + "-" + this.slot1Saved + "A" + this.gameWorld.slot1LevelFlag0 + "B" + this.gameWorld.slot1LevelFlag1 + "C" + this.gameWorld.slot1LevelFlag2 + "D" + this.gameWorld.slot1LevelFlag3 + "E" + this.gameWorld.slot1LevelFlag4 + "F" + this.gameWorld.slot1LevelFlag5 + "G" + this.gameWorld.slot1LevelFlag6 + "H" + this.gameWorld.slot1LevelFlag7 + "I" + this.gameWorld.slot1LevelFlag8 + "J" + this.gameWorld.slot1LevelFlag9 + "K" + this.gameWorld.slot1BonusMoney + "L" + this.gameWorld.slot1BonusPoints + "a" + this.gameWorld.slot2LevelFlag0 + "b" + this.gameWorld.slot2LevelFlag1 + "c" + this.gameWorld.slot2LevelFlag2 + "d" + this.gameWorld.slot2LevelFlag3 + "e" + this.gameWorld.slot2LevelFlag4 + "f" + this.gameWorld.slot2LevelFlag5 + "g" + this.gameWorld.slot2LevelFlag6 + "h" + this.gameWorld.slot2LevelFlag7 + "i" + this.gameWorld.slot2LevelFlag8 + "j" + this.gameWorld.slot2LevelFlag9 + "k" + this.gameWorld.slot2BonusMoney + "l" + this.gameWorld.slot2BonusPoints;
                                        SaveStore.save(this.saveData);
                                        this.saveData = null;
                                        this.gameWorld.progressSaved = true;
                                    }
                                    else if (!this.waitingForInput) {
                                        // Outside shop type 4, the left soft key acts as the 5
                                        // key: keyCode is rewritten to 53 and the handler calls itself,
                                        // so the shop rules above apply unchanged. When
                                        // waitingForInput is already set, it does this only in the
                                        // item shop after a refusal.
                                        keyCode = KEY_NUM5;
                                        this.keyPressed(keyCode);
                                    }
                                    else if (this.gameWorld.shopType == 3 && this.insufficientFunds) {
                                        keyCode = KEY_NUM5;
                                        this.keyPressed(keyCode);
                                    }
                                }
                                else if (this.gameWorld.levelFinished) {
                                    this.menuScreen.pauseMenuShown = false;
                                    this.menuScreen.exitPending = true;
                                    this.menuScreen.exitCurrentGame = true;
                                    this.menuIndex = 0;
                                }
                                else if (!this.gameWorld.gameOver) {
                                    this.gameWorld.running = false;
                                    this.gameWorld.messageShown = true;
                                }
                                else if (this.gameWorld.gameOver) {
                                    try {
                                        this.soundPlayer.play((byte)1);
                                    }
                                    catch (Exception ex48) {}
                                    this.saveHighScore();
                                }
                                this.repaint();
                                break;
                            }
                        }
                        break;
                    }
                    // 5, or -5, selects. The joystick prompt moves on to the menu, the menu runs
                    // the highlighted entry, and in play the key acts on the shop or the open
                    // message.
                    case -5:
                    case KEY_NUM5: {
                        switch (this.screenState) {
                            case -3: {
                                this.screenState = 2;
                                // The logo image reference is dropped once the menu is reached,
                                // freeing it for collection.
                                if (this.menuScreen.logoImage != null) {
                                    this.menuScreen.logoImage = null;
                                }
                                this.repaint();
                                break;
                            }
                            case 2: {
                                // While the No Game Saved popup is up, 5 only closes it.
                                if (this.noSaveGame) {
                                    this.noSaveGame = false;
                                    break;
                                }
                                this.handleMenuCommand(this.menuIndex);
                                this.repaint();
                                break;
                            }
                            case 7: {
                                // Buying runs only while the shop waits for a choice. Inside,
                                // break shopAction skips the waitingForInput assignment at the end
                                // of the block, while a plain break out of the purchase switch or
                                // break purchase reaches it.
                                if (this.gameWorld.shopOpen && !this.menuScreen.exitPending && !this.waitingForInput) {
                                    shopAction: {
                                        purchase: switch (this.gameWorld.shopType) {
                                            case 0: {
                                                switch (this.gameWorld.shopOption) {
                                                    case 0: {
                                                        // Health packs 0 to 3 need 5, 10, 25 or 50 money in
                                                        // hand but charge only the missing health, one unit
                                                        // per point. For example, with maxHealth 100 and
                                                        // health 97, option 1 needs 10 and charges 3. money
                                                        // -= money - targetMoney leaves money equal to
                                                        // targetMoney, and lastSpent equals the charge only
                                                        // when the two matched beforehand.
                                                        if (this.gameWorld.money >= 5L) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= ((GameUtil.maxHealth - this.gameWorld.health > 5) ? 5 : (GameUtil.maxHealth - this.gameWorld.health));
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.health += ((GameUtil.maxHealth - this.gameWorld.health > 5) ? 5 : (GameUtil.maxHealth - this.gameWorld.health));
                                                            break;
                                                        }
                                                        this.gameWorld.lastSpent = 0L;
                                                        this.insufficientFunds = true;
                                                        break;
                                                    }
                                                    case 1: {
                                                        if (this.gameWorld.money >= 10L) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= ((GameUtil.maxHealth - this.gameWorld.health > 10) ? 10 : (GameUtil.maxHealth - this.gameWorld.health));
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.health += ((GameUtil.maxHealth - this.gameWorld.health > 10) ? 10 : (GameUtil.maxHealth - this.gameWorld.health));
                                                            break;
                                                        }
                                                        this.gameWorld.lastSpent = 0L;
                                                        this.insufficientFunds = true;
                                                        break;
                                                    }
                                                    case 2: {
                                                        if (this.gameWorld.money >= 25L) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= ((GameUtil.maxHealth - this.gameWorld.health > 25) ? 25L : ((long)(GameUtil.maxHealth - this.gameWorld.health)));
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.health += ((GameUtil.maxHealth - this.gameWorld.health > 25) ? 25 : (GameUtil.maxHealth - this.gameWorld.health));
                                                            break;
                                                        }
                                                        this.gameWorld.lastSpent = 0L;
                                                        this.insufficientFunds = true;
                                                        break;
                                                    }
                                                    case 3: {
                                                        if (this.gameWorld.money >= 50L) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= ((GameUtil.maxHealth - this.gameWorld.health > 50) ? 50L : ((long)(GameUtil.maxHealth - this.gameWorld.health)));
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.health += ((GameUtil.maxHealth - this.gameWorld.health > 50) ? 50 : (GameUtil.maxHealth - this.gameWorld.health));
                                                            break;
                                                        }
                                                        this.gameWorld.lastSpent = 0L;
                                                        this.insufficientFunds = true;
                                                        break;
                                                    }
                                                    case 4: {
                                                        // A full refill costs exactly the missing health, so
                                                        // at full health it succeeds with a charge of 0.
                                                        if (this.gameWorld.money >= GameUtil.maxHealth - this.gameWorld.health) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= GameUtil.maxHealth - this.gameWorld.health;
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.health += GameUtil.maxHealth - this.gameWorld.health;
                                                            break;
                                                        }
                                                        this.gameWorld.lastSpent = 0L;
                                                        this.insufficientFunds = true;
                                                        break;
                                                    }
                                                }
                                                // Only a successful health purchase autosaves. Score
                                                // and money go to slot 2, slot2Saved is set to 1 so
                                                // that Continue restores slot 2, and
                                                // applySaveSlot(2) copies the rest of the live state
                                                // into slot 2 before the record is built.
                                                if (!this.insufficientFunds) {
                                                    this.gameWorld.savedScore = this.gameWorld.score;
                                                    this.gameWorld.savedMoney = this.gameWorld.money;
                                                    this.gameWorld.slot2Score = this.gameWorld.savedScore;
                                                    this.gameWorld.slot2Money = this.gameWorld.savedMoney;
                                                    this.slot2Saved = 1;
                                                    this.applySaveSlot(2);
                                                    this.saveData = "" + this.gameWorld.slot1Score + "#" + this.gameWorld.slot1Money + "!" + this.gameWorld.slot1UpgradeLevel0 + "@" + this.gameWorld.slot1UpgradeLevel1 + "$" + this.gameWorld.slot1UpgradeLevel2 + "^" + this.gameWorld.slot1UpgradeLevel3 + "&" + this.gameWorld.slot1UpgradeLevel4 + "*" + this.gameWorld.slot1UpgradeLevel5 + "/" + this.gameWorld.slot1ItemCounts[0] + "|" + this.gameWorld.slot1ItemCounts[1] + "[" + this.gameWorld.slot1ItemCounts[2] + "]" + this.gameWorld.slot1ItemCounts[3] + ":" + this.gameWorld.slot1ItemCounts[4] + ";" + this.gameWorld.slot1ItemCounts[5] + "<" + this.gameWorld.slot1Health + ">" + this.gameWorld.slot1Power + "+" + this.gameWorld.slot2Score + "#" + this.gameWorld.slot2Money + "!" + this.gameWorld.slot2UpgradeLevel0 + "@" + this.gameWorld.slot2UpgradeLevel1 + "$" + this.gameWorld.slot2UpgradeLevel2 + "^" + this.gameWorld.slot2UpgradeLevel3 + "&" + this.gameWorld.slot2UpgradeLevel4 + "*" + this.gameWorld.slot2UpgradeLevel5 + "/" + this.gameWorld.slot2ItemCounts[0] + "|" + this.gameWorld.slot2ItemCounts[1] + "[" + this.gameWorld.slot2ItemCounts[2] + "]" + this.gameWorld.slot2ItemCounts[3] + ":" + this.gameWorld.slot2ItemCounts[4] + ";" + this.gameWorld.slot2ItemCounts[5] + "(" + this.gameWorld.slot2Health + ")" + this.gameWorld.slot2Power + "%" + this.slot2Saved + "-" + this.slot1Saved + "A" + this.gameWorld.slot1LevelFlag0 + "B" + this.gameWorld.slot1LevelFlag1 + "C" + this.gameWorld.slot1LevelFlag2 + "D" + this.gameWorld.slot1LevelFlag3 + "E" + this.gameWorld.slot1LevelFlag4 + "F" + this.gameWorld.slot1LevelFlag5 + "G" + this.gameWorld.slot1LevelFlag6 + "H" + this.gameWorld.slot1LevelFlag7 + "I" + this.gameWorld.slot1LevelFlag8 + "J" + this.gameWorld.slot1LevelFlag9 + "K" + this.gameWorld.slot1BonusMoney + "L" + this.gameWorld.slot1BonusPoints + "a" + this.gameWorld.slot2LevelFlag0 + "b" + this.gameWorld.slot2LevelFlag1 + "c" + this.gameWorld.slot2LevelFlag2 + "d" + this.gameWorld.slot2LevelFlag3 + "e" + this.gameWorld.slot2LevelFlag4 + "f" + this.gameWorld.slot2LevelFlag5 + "g" + this.gameWorld.slot2LevelFlag6 + "h" + this.gameWorld.slot2LevelFlag7 + "i" + this.gameWorld.slot2LevelFlag8 + "j" + this.gameWorld.slot2LevelFlag9 + "k" + this.gameWorld.slot2BonusMoney + "l" + this.gameWorld.slot2BonusPoints;
                                                    SaveStore.save(this.saveData);
                                                    // The displayed score restarts at 0 once the
                                                    // autosave is written.
                                                    this.gameWorld.displayedScore = 0;
                                                    this.saveData = null;
                                                }
                                                // Whether the purchase succeeded or was refused, the
                                                // result now waits for 5. After success that 5
                                                // closes the shop, and after a refusal it keeps the
                                                // shop open.
                                                this.waitingForInput = true;
                                                break shopAction;
                                            }
                                            case 1: {
                                                // Adds bonusMoney to targetMoney, not to money, and
                                                // shows the bonus amount in displayedMoney before
                                                // collectBonus runs. The plain break then reaches
                                                // the waitingForInput assignment.
                                                this.gameWorld.targetMoney = this.gameWorld.targetMoney + this.gameWorld.bonusMoney;
                                                this.gameWorld.displayedMoney = this.gameWorld.bonusMoney;
                                                this.gameWorld.hudDirty = true;
                                                this.gameWorld.collectBonus();
                                                break;
                                            }
                                            case 2: {
                                                // The first 5 only enters the upgrade grid at row 0,
                                                // column 0. The cursor keys move nothing in this
                                                // shop until then.
                                                if (!this.gameWorld.upgradeShopEntered) {
                                                    this.gameWorld.upgradeShopEntered = true;
                                                    this.gameWorld.shopRow = 0;
                                                    this.gameWorld.shopColumn = 0;
                                                    break shopAction;
                                                }
                                                // Rows 0 to 5 are the six upgrade tracks and row 6
                                                // is the exit. Buying column c sets that track's
                                                // level to c + 1 at the price upgradePrices[row][c +
                                                // 1], parsed from a string. For example, row 2,
                                                // column 1 sets upgradeLevel2 to 2 for
                                                // upgradePrices[2][2]. Choosing the level already
                                                // owned sets maxedOut.
                                                if (!this.maxedOut && !this.insufficientFunds) {
                                                    switch (this.gameWorld.shopRow) {
                                                        case 0: {
                                                            if (this.gameWorld.upgradeLevel0 != this.gameWorld.shopColumn + 1) {
                                                                if (this.gameWorld.money >= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1])) {
                                                                    this.insufficientFunds = false;
                                                                    this.gameWorld.targetMoney -= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1]);
                                                                    this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                                    this.gameWorld.upgradeLevel0 = this.gameWorld.shopColumn + 1;
                                                                    break;
                                                                }
                                                                this.insufficientFunds = true;
                                                                break;
                                                            }
                                                            this.maxedOut = true;
                                                            break;
                                                        }
                                                        case 1: {
                                                            if (this.gameWorld.upgradeLevel1 != this.gameWorld.shopColumn + 1) {
                                                                if (this.gameWorld.money >= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1])) {
                                                                    this.insufficientFunds = false;
                                                                    this.gameWorld.targetMoney -= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1]);
                                                                    this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                                    this.gameWorld.upgradeLevel1 = this.gameWorld.shopColumn + 1;
                                                                    break;
                                                                }
                                                                this.insufficientFunds = true;
                                                                break;
                                                            }
                                                            this.maxedOut = true;
                                                            break;
                                                        }
                                                        case 2: {
                                                            if (this.gameWorld.upgradeLevel2 != this.gameWorld.shopColumn + 1) {
                                                                if (this.gameWorld.money >= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1])) {
                                                                    this.insufficientFunds = false;
                                                                    this.gameWorld.targetMoney -= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1]);
                                                                    this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                                    this.gameWorld.upgradeLevel2 = this.gameWorld.shopColumn + 1;
                                                                    break;
                                                                }
                                                                this.insufficientFunds = true;
                                                                break;
                                                            }
                                                            this.maxedOut = true;
                                                            break;
                                                        }
                                                        case 3: {
                                                            if (this.gameWorld.upgradeLevel3 != this.gameWorld.shopColumn + 1) {
                                                                if (this.gameWorld.money >= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1])) {
                                                                    this.insufficientFunds = false;
                                                                    this.gameWorld.targetMoney -= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1]);
                                                                    this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                                    this.gameWorld.upgradeLevel3 = this.gameWorld.shopColumn + 1;
                                                                    break;
                                                                }
                                                                this.insufficientFunds = true;
                                                                break;
                                                            }
                                                            this.maxedOut = true;
                                                            break;
                                                        }
                                                        case 4: {
                                                            if (this.gameWorld.upgradeLevel4 != this.gameWorld.shopColumn + 1) {
                                                                if (this.gameWorld.money >= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1])) {
                                                                    this.insufficientFunds = false;
                                                                    this.gameWorld.targetMoney -= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1]);
                                                                    this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                                    this.gameWorld.upgradeLevel4 = this.gameWorld.shopColumn + 1;
                                                                    break;
                                                                }
                                                                this.insufficientFunds = true;
                                                                break;
                                                            }
                                                            this.maxedOut = true;
                                                            break;
                                                        }
                                                        case 5: {
                                                            if (this.gameWorld.upgradeLevel5 != this.gameWorld.shopColumn + 1) {
                                                                if (this.gameWorld.money >= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1])) {
                                                                    this.insufficientFunds = false;
                                                                    this.gameWorld.targetMoney -= Integer.parseInt(GameUtil.upgradePrices[this.gameWorld.shopRow][this.gameWorld.shopColumn + 1]);
                                                                    this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                                    this.gameWorld.upgradeLevel5 = this.gameWorld.shopColumn + 1;
                                                                    break;
                                                                }
                                                                this.insufficientFunds = true;
                                                                break;
                                                            }
                                                            this.maxedOut = true;
                                                            break;
                                                        }
                                                        // The exit row closes the shop the same way -7 does.
                                                        case 6: {
                                                            this.gameWorld.shopRow = 0;
                                                            this.gameWorld.shopRowCursor = 0;
                                                            this.gameWorld.shopColumn = 0;
                                                            this.gameWorld.shopOption = 0;
                                                            this.gameWorld.lastSpent = 0L;
                                                            if (!this.gameWorld.running) {
                                                                this.gameWorld.running = true;
                                                            }
                                                            this.gameWorld.shopOpen = false;
                                                            this.gameWorld.progressSaved = false;
                                                            this.gameWorld.actionLocked = true;
                                                            this.waitingForInput = false;
                                                            this.insufficientFunds = false;
                                                            this.maxedOut = false;
                                                            this.transitioning = true;
                                                            switch (this.moveDirection) {
                                                                case 0: {
                                                                    --this.gameWorld.column;
                                                                    break;
                                                                }
                                                                case 1: {
                                                                    ++this.gameWorld.column;
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                else {
                                                    // While a maxedOut or insufficientFunds notice is
                                                    // showing, 5 only clears it, and the grid stays
                                                    // open.
                                                    this.maxedOut = false;
                                                    this.waitingForInput = false;
                                                    this.insufficientFunds = false;
                                                }
                                                // refreshUpgrade runs for the chosen row after each
                                                // 5 in the grid, except on the exit row.
                                                if (this.gameWorld.shopRow != 6) {
                                                    this.gameWorld.refreshUpgrade(this.gameWorld.shopRow);
                                                }
                                                break shopAction;
                                            }
                                            case 3: {
                                                // A pending refusal is cleared by the next 5 without
                                                // buying anything.
                                                if (this.insufficientFunds) {
                                                    this.insufficientFunds = false;
                                                    break shopAction;
                                                }
                                                switch (this.gameWorld.shopColumn) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5: {
                                                        // Columns 0 to 5 buy one unit of item n at
                                                        // itemPrices[n], parsed from a string. A successful
                                                        // buy ends in break shopAction and leaves
                                                        // waitingForInput false, so the shop stays open for
                                                        // more purchases.
                                                        if (this.gameWorld.money >= Integer.parseInt(GameUtil.itemPrices[this.gameWorld.shopColumn])) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= Integer.parseInt(GameUtil.itemPrices[this.gameWorld.shopColumn]);
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.itemCounts[this.gameWorld.shopColumn]++;
                                                            break;
                                                        }
                                                        this.insufficientFunds = true;
                                                        break purchase;
                                                    }
                                                    // Columns 6 to 9 are power packs of 3, 6, 13 or 33
                                                    // points for 50, 100, 200 or 500. When less power is
                                                    // missing than the pack holds, only the gap is sold,
                                                    // at 15 per point. For example, with maxPower 100
                                                    // and power 98, column 6 charges 30 for 2 points.
                                                    case 6: {
                                                        if (this.gameWorld.money >= 50L) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= ((GameUtil.maxPower - this.gameWorld.power > 3) ? 50L : ((long)((GameUtil.maxPower - this.gameWorld.power) * 15)));
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.power += ((GameUtil.maxPower - this.gameWorld.power > 3) ? 3 : (GameUtil.maxPower - this.gameWorld.power));
                                                        }
                                                        else {
                                                            this.gameWorld.lastSpent = 0L;
                                                            this.insufficientFunds = true;
                                                        }
                                                        this.waitingForInput = true;
                                                        break;
                                                    }
                                                    case 7: {
                                                        if (this.gameWorld.money >= 100L) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= ((GameUtil.maxPower - this.gameWorld.power > 6) ? 100L : ((long)((GameUtil.maxPower - this.gameWorld.power) * 15)));
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.power += ((GameUtil.maxPower - this.gameWorld.power > 6) ? 6 : (GameUtil.maxPower - this.gameWorld.power));
                                                        }
                                                        else {
                                                            this.gameWorld.lastSpent = 0L;
                                                            this.insufficientFunds = true;
                                                        }
                                                        this.waitingForInput = true;
                                                        break;
                                                    }
                                                    case 8: {
                                                        if (this.gameWorld.money >= 200L) {
                                                            this.insufficientFunds = false;
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= ((GameUtil.maxPower - this.gameWorld.power > 13) ? 200L : ((long)((GameUtil.maxPower - this.gameWorld.power) * 15)));
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.power += ((GameUtil.maxPower - this.gameWorld.power > 13) ? 13 : (GameUtil.maxPower - this.gameWorld.power));
                                                        }
                                                        else {
                                                            this.gameWorld.lastSpent = 0L;
                                                            this.insufficientFunds = true;
                                                        }
                                                        this.waitingForInput = true;
                                                        break;
                                                    }
                                                    case 9: {
                                                        if (this.gameWorld.money >= 500L) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= ((GameUtil.maxPower - this.gameWorld.power > 33) ? 500L : ((long)((GameUtil.maxPower - this.gameWorld.power) * 15)));
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.power += ((GameUtil.maxPower - this.gameWorld.power > 33) ? 33 : (GameUtil.maxPower - this.gameWorld.power));
                                                        }
                                                        else {
                                                            this.gameWorld.lastSpent = 0L;
                                                            this.insufficientFunds = true;
                                                        }
                                                        this.waitingForInput = true;
                                                        break;
                                                    }
                                                    // Column 10 fills power completely at 15 per missing
                                                    // point, so 20 missing points cost 300.
                                                    case 10: {
                                                        if (this.gameWorld.money >= (GameUtil.maxPower - this.gameWorld.power) * 15) {
                                                            this.insufficientFunds = false;
                                                            this.gameWorld.targetMoney -= (GameUtil.maxPower - this.gameWorld.power) * 15;
                                                            this.gameWorld.lastSpent = this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.money -= this.gameWorld.money - this.gameWorld.targetMoney;
                                                            this.gameWorld.power += GameUtil.maxPower - this.gameWorld.power;
                                                            // Both outcomes here use break purchase, so the full
                                                            // refill also reaches the waitingForInput assignment
                                                            // after the switch.
                                                            break purchase;
                                                        }
                                                        this.gameWorld.lastSpent = 0L;
                                                        this.insufficientFunds = true;
                                                        break purchase;
                                                    }
                                                }
                                                break shopAction;
                                            }
                                            default: {
                                                break shopAction;
                                            }
                                        }
                                        // reached after a bonus is collected or an item purchase fails
                                        this.waitingForInput = true;
                                    }
                                    this.repaint();
                                    break;
                                }
                                // Acknowledges a result. After success the shop closes as it does
                                // with -7, without touching progressSaved or maxedOut. After a
                                // refusal it stays open. Every shop type except the item shop (3)
                                // then starts a transition.
                                if (this.waitingForInput) {
                                    if (!this.insufficientFunds) {
                                        this.gameWorld.shopRow = 0;
                                        this.gameWorld.shopRowCursor = 0;
                                        this.gameWorld.shopColumn = 0;
                                        this.gameWorld.shopOption = 0;
                                        this.gameWorld.lastSpent = 0L;
                                        if (!this.gameWorld.running) {
                                            this.gameWorld.running = true;
                                        }
                                        this.gameWorld.shopOpen = false;
                                        this.gameWorld.actionLocked = true;
                                        switch (this.moveDirection) {
                                            case 0: {
                                                --this.gameWorld.column;
                                                break;
                                            }
                                            case 1: {
                                                ++this.gameWorld.column;
                                                break;
                                            }
                                        }
                                    }
                                    this.waitingForInput = false;
                                    this.insufficientFunds = false;
                                    if (this.gameWorld.shopType != 3) {
                                        this.transitioning = true;
                                    }
                                    break;
                                }
                                // Outside a shop, 5 dismisses an open message, as -7 does.
                                if (this.gameWorld.messageShown) {
                                    this.gameWorld.running = true;
                                    this.gameWorld.messageShown = false;
                                    this.transitioning = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_POUND: {
                        // # spends one of item 1 to add up to 30 power, capped at maxPower, and
                        // shows the popup at the player's screen position.
                        if (this.gameWorld.itemCounts[1] > 0 && this.screenState == 7 && !this.gameWorld.gameOver) {
                            this.gameWorld.itemCounts[1]--;
                            this.gameWorld.power += ((GameUtil.maxPower - this.gameWorld.power > 30) ? 30 : (GameUtil.maxPower - this.gameWorld.power));
                            this.gameWorld.popupVisible = true;
                            this.gameWorld.popupX = this.gameWorld.screenX;
                            this.gameWorld.popupY = this.gameWorld.screenY;
                            this.gameWorld.powerRestored = true;
                        }
                        break;
                    }
                    case KEY_STAR: {
                        // * spends one of item 0 to add up to 25 health, capped at maxHealth, with
                        // the same popup.
                        if (this.gameWorld.itemCounts[0] > 0 && this.screenState == 7 && !this.gameWorld.gameOver) {
                            this.gameWorld.itemCounts[0]--;
                            this.gameWorld.health += ((GameUtil.maxHealth - this.gameWorld.health > 25) ? 25 : (GameUtil.maxHealth - this.gameWorld.health));
                            this.gameWorld.popupVisible = true;
                            this.gameWorld.popupX = this.gameWorld.screenX;
                            this.gameWorld.popupY = this.gameWorld.screenY;
                            this.gameWorld.healthRestored = true;
                        }
                        break;
                    }
                    // Key 1 spends item 2 only when playerY >= 96, playerX is within 32 to 464 and
                    // no action or animation is running. It sets dynamiteUsed, and the popup shows
                    // only when throwHit is false.
                    case KEY_NUM1: {
                        if (this.screenState == 7 && this.gameWorld.itemCounts[2] > 0 && this.gameWorld.playerY >= 96 && this.gameWorld.playerX >= 32 && this.gameWorld.playerX <= 464 && !this.gameWorld.actionLocked && !this.gameWorld.animating && !this.gameWorld.gameOver) {
                            this.dynamiteUsed = 1;
                            this.gameWorld.standing = false;
                            this.gameWorld.throwing = true;
                            this.gameWorld.itemCounts[2]--;
                            if (!this.gameWorld.throwHit) {
                                this.gameWorld.popupVisible = true;
                                this.gameWorld.popupX = this.gameWorld.screenX;
                                this.gameWorld.popupY = this.gameWorld.screenY;
                            }
                        }
                        break;
                    }
                    // Key 3 works like key 1 for item 3 but needs playerY >= 128 and playerX
                    // within 64 to 432. It sets bigBombUsed.
                    case KEY_NUM3: {
                        if (this.screenState == 7 && this.gameWorld.itemCounts[3] > 0 && this.gameWorld.playerY >= 128 && this.gameWorld.playerX >= 64 && this.gameWorld.playerX <= 432 && !this.gameWorld.actionLocked && !this.gameWorld.animating && !this.gameWorld.gameOver) {
                            this.bigBombUsed = 1;
                            this.gameWorld.standing = false;
                            this.gameWorld.throwing = true;
                            this.gameWorld.itemCounts[3]--;
                            if (!this.gameWorld.throwHit) {
                                this.gameWorld.popupVisible = true;
                                this.gameWorld.popupX = this.gameWorld.screenX;
                                this.gameWorld.popupY = this.gameWorld.screenY;
                            }
                        }
                        break;
                    }
                    // Keys 7 and 9 start the zoom at full screen size (128 by 160) and set
                    // teleportUsed or transmitUsed. keyPressed ignores input while zoomingIn is set.
                    case KEY_NUM7: {
                        if (this.gameWorld.itemCounts[4] > 0 && this.screenState == 7 && !this.gameWorld.actionLocked && !this.gameWorld.animating && !this.gameWorld.gameOver) {
                            this.teleportUsed = 1;
                            this.gameWorld.itemCounts[4]--;
                            this.zoomWidth = 128;
                            this.zoomHeight = 160;
                            this.zoomingIn = true;
                            this.gameWorld.popupVisible = true;
                            this.gameWorld.popupX = this.gameWorld.screenX;
                            this.gameWorld.popupY = this.gameWorld.screenY;
                        }
                        break;
                    }
                    case KEY_NUM9: {
                        if (this.gameWorld.itemCounts[5] > 0 && this.screenState == 7 && !this.gameWorld.actionLocked && !this.gameWorld.animating && !this.gameWorld.gameOver) {
                            this.transmitUsed = 1;
                            this.gameWorld.itemCounts[5]--;
                            this.zoomWidth = 128;
                            this.zoomHeight = 160;
                            this.zoomingIn = true;
                            this.gameWorld.popupVisible = true;
                            this.gameWorld.popupX = this.gameWorld.screenX;
                            this.gameWorld.popupY = this.gameWorld.screenY;
                        }
                        break;
                    }
                }
                // The game-action pass handles menu and text-screen navigation, sound volume,
                // high-score pages, shop cursors and player movement.
                switch (this.getGameAction(keyCode)) {
                    case -3:
                    case LEFT:
                    case KEY_NUM4: {
                        switch (this.screenState) {
                            case 2: {
                                switch (this.menuIndex) {
                                    case 1: {
                                        // Menu entry 1 is the sound setting. LEFT lowers the
                                        // volume and plays type 1 as a sample, and dropping below
                                        // 1 turns sound off at 0. For example, volume 1 becomes 0
                                        // with sound off. With sound already off, nothing happens.
                                        if (this.midlet.isSoundPlaying) {
                                            --MainCanvas.soundVolume;
                                            if (MainCanvas.soundVolume < 1) {
                                                this.midlet.isSoundPlaying = false;
                                                MainCanvas.soundVolume = 0;
                                            }
                                            try {
                                                this.soundPlayer.play((byte)1);
                                            }
                                            catch (Exception ex51) {
                                                System.out.println(new StringBuffer().append("Exception in SoundChange :").append(ex51).toString());
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 7: {
                                // In play without a shop, LEFT first serves movement and then the
                                // pause menu's sound item. The shop cursor is handled after the
                                // break below.
                                if (!this.gameWorld.shopOpen) {
                                    if (this.moveState == 1 && !this.menuScreen.pauseMenuShown && !this.menuScreen.exitPending) {
                                        // While climbing below y 64, LEFT starts the short turn
                                        // (frames 2 to 3) if the player faces right. It leaves the
                                        // climb toward the left when the tile at column - 1 in the
                                        // current row is 0 and playerX > 16.
                                        if (this.gameWorld.playerY > 64) {
                                            if (this.moveDirection != 0 && !this.gameWorld.turning) {
                                                this.gameWorld.turning = true;
                                                this.gameWorld.animating = true;
                                                this.gameWorld.turnFrame = 2;
                                                this.gameWorld.turnFrameEnd = 3;
                                                this.gameWorld.turnLeft = true;
                                                this.gameWorld.turnStartFrame = this.gameWorld.turnFrame;
                                            }
                                            if (GameUtil.tileMap[this.gameWorld.column - 1][this.gameWorld.row] == 0 && this.gameWorld.playerX > 16) {
                                                this.moveState = 0;
                                                this.gameWorld.climbing = false;
                                                this.gameWorld.actionLocked = true;
                                                this.moveReason = 0;
                                                // The column steps only when the player stands
                                                // exactly on columnX of the current column. At x 16
                                                // or less it steps right instead.
                                                if (this.gameWorld.playerX == this.gameWorld.columnX[this.gameWorld.column]) {
                                                    if (this.gameWorld.playerX > 16) {
                                                        --this.gameWorld.column;
                                                    }
                                                    else {
                                                        ++this.gameWorld.column;
                                                    }
                                                }
                                            }
                                        }
                                        else if (this.gameWorld.playerX == this.gameWorld.columnX[this.gameWorld.column]) {
                                            if (this.moveDirection != 0 && !this.gameWorld.turning) {
                                                this.gameWorld.turning = true;
                                                this.gameWorld.animating = true;
                                                this.gameWorld.turnFrame = 2;
                                                this.gameWorld.turnFrameEnd = 3;
                                                this.gameWorld.turnLeft = true;
                                                this.gameWorld.turnStartFrame = this.gameWorld.turnFrame;
                                            }
                                            if (this.gameWorld.playerX > 16) {
                                                --this.gameWorld.column;
                                                System.out.println("     this is the bug place-------------------------");
                                            }
                                        }
                                        if (this.gameWorld.walking) {
                                            this.gameWorld.walking = false;
                                        }
                                    }
                                    else if (!this.gameWorld.actionLocked && !this.gameWorld.animating && this.gameWorld.playerY >= 64 && !this.menuScreen.pauseMenuShown && !this.menuScreen.exitPending) {
                                        if (this.moveDirection != 0 && !this.gameWorld.turning) {
                                            if (this.moveReason == 2) {
                                                this.gameWorld.turning = true;
                                                this.gameWorld.animating = true;
                                                this.gameWorld.turnFrame = 2;
                                                this.gameWorld.turnFrameEnd = 3;
                                                this.gameWorld.turnLeft = true;
                                                this.gameWorld.turnStartFrame = this.gameWorld.turnFrame;
                                            }
                                            else {
                                                this.gameWorld.turning = true;
                                                this.gameWorld.animating = true;
                                                this.gameWorld.turnFrame = 4;
                                                this.gameWorld.turnFrameEnd = 6;
                                                this.gameWorld.turnLeft = true;
                                                this.gameWorld.turnStartFrame = this.gameWorld.turnFrame;
                                                if (!this.gameWorld.animationRestart) {
                                                    this.gameWorld.animationRestart = true;
                                                }
                                            }
                                        }
                                        if (this.gameWorld.playerY >= 64) {
                                            this.leftHeld = 1;
                                            this.moveReason = 0;
                                        }
                                    }
                                    if (this.menuScreen.pauseMenuShown) {
                                        // The sound item is 1 after game over and 2 in play,
                                        // matching the pause menu's order.
                                        final int soundItem = this.gameWorld.gameOver ? 1 : 2;
                                        if (this.menuScreen.selectedIndex == soundItem && this.midlet.isSoundPlaying) {
                                            --MainCanvas.soundVolume;
                                            if (MainCanvas.soundVolume < 1) {
                                                this.midlet.isSoundPlaying = false;
                                                MainCanvas.soundVolume = 0;
                                            }
                                            try {
                                                this.soundPlayer.play((byte)1);
                                            }
                                            catch (Exception ex52) {
                                                System.out.println(new StringBuffer().append("Exception in SoundChange :").append(ex52).toString());
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Shop cursors move only while no result is pending. Type 0 cycles
                                // options 0 to 4, type 2 cycles columns 0 to 3 once the grid is
                                // entered, and type 3 cycles columns 0 to 10.
                                if (!this.waitingForInput && !this.insufficientFunds) {
                                    switch (this.gameWorld.shopType) {
                                        case 0: {
                                            --this.gameWorld.shopOption;
                                            if (this.gameWorld.shopOption < 0) {
                                                this.gameWorld.shopOption = 4;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (this.gameWorld.upgradeShopEntered) {
                                                --this.gameWorld.shopColumn;
                                                if (this.gameWorld.shopColumn < 0) {
                                                    this.gameWorld.shopColumn = 3;
                                                }
                                            }
                                            break;
                                        }
                                        case 3: {
                                            --this.gameWorld.shopColumn;
                                            if (this.gameWorld.shopColumn < 0) {
                                                this.gameWorld.shopColumn = 10;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case UP: {
                        switch (this.screenState) {
                            case 2: {
                                // Moving off the menu entry hides the load-failure notice.
                                if (this.infoVisible) {
                                    this.infoVisible = false;
                                }
                                --this.menuIndex;
                                if (this.menuIndex < 0) {
                                    this.menuIndex = 6;
                                }
                                break;
                            }
                            case 3:
                            case 4: {
                                // Steps back one page or line, and firstLine follows pageNumber.
                                // For example, linesPerPage 10 on page 3 gives firstLine 20 when
                                // paged and 2 when scrolling by line.
                                if (this.pageNumber > 1) {
                                    --this.pageNumber;
                                    this.atLastPage = false;
                                    if (this.pagedScroll) {
                                        this.firstLine = (this.pageNumber - 1) * this.linesPerPage;
                                    }
                                    else {
                                        this.firstLine = this.pageNumber - 1;
                                    }
                                    this.repaint();
                                }
                                break;
                            }
                            case 7: {
                                if (!this.menuScreen.pauseMenuShown && !this.menuScreen.exitPending) {
                                    if (this.gameWorld.shopOpen) {
                                        // UP moves shop cursors like LEFT in types 0 and 3. In the
                                        // upgrade shop it moves between rows 0 and 6 with wrap.
                                        if (!this.waitingForInput && !this.insufficientFunds) {
                                            switch (this.gameWorld.shopType) {
                                                case 0: {
                                                    --this.gameWorld.shopOption;
                                                    if (this.gameWorld.shopOption < 0) {
                                                        this.gameWorld.shopOption = 4;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    if (this.gameWorld.upgradeShopEntered) {
                                                        --this.gameWorld.shopRow;
                                                        --this.gameWorld.shopRowCursor;
                                                        if (this.gameWorld.shopRow < 0) {
                                                            this.gameWorld.shopRow = 6;
                                                            this.gameWorld.shopRowCursor = 6;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    --this.gameWorld.shopColumn;
                                                    if (this.gameWorld.shopColumn < 0) {
                                                        this.gameWorld.shopColumn = 10;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // Outside the shop and menus, UP starts climbing when no
                                    // animation runs. climbCounter restarts, and if actions are
                                    // free, moveReason 3 locks them.
                                    if (!this.gameWorld.animating) {
                                        this.moveState = 1;
                                        this.gameWorld.climbCounter = 0;
                                        if (!this.gameWorld.actionLocked) {
                                            this.moveReason = 3;
                                            if (this.gameWorld.walking) {
                                                this.gameWorld.walking = false;
                                            }
                                            this.gameWorld.actionLocked = true;
                                        }
                                    }
                                    break;
                                }
                                // While the pause or exit menu is up, UP moves its cursor and
                                // wraps to menuCount - 1.
                                this.menuScreen.selectedIndex--;
                                if (this.menuScreen.selectedIndex < 0) {
                                    this.menuScreen.selectedIndex = Renderer.menuCount - 1;
                                }
                                break;
                            }
                            case 8: {
                                // Score pages stop at 1, and a value of 0 is also left unchanged.
                                if (this.selectedLevel != 1 && this.selectedLevel != 0) {
                                    --this.selectedLevel;
                                    break;
                                }
                                return;
                            }
                        }
                        break;
                    }
                    case RIGHT: {
                        switch (this.screenState) {
                            case 2: {
                                switch (this.menuIndex) {
                                    case 1: {
                                        // RIGHT on the sound entry turns sound on if it is off,
                                        // then raises the volume. At the cap of 3 it returns
                                        // before the sample plays. For example, off at 0 becomes
                                        // on at 1 with a sample.
                                        if (!this.midlet.isSoundPlaying) {
                                            this.midlet.isSoundPlaying = true;
                                        }
                                        if (this.midlet.isSoundPlaying) {
                                            ++MainCanvas.soundVolume;
                                            if (MainCanvas.soundVolume > 3) {
                                                MainCanvas.soundVolume = 3;
                                                return;
                                            }
                                            try {
                                                this.soundPlayer.play((byte)1);
                                            }
                                            catch (Exception ex53) {
                                                System.out.println(new StringBuffer().append("Exception in SoundChange :").append(ex53).toString());
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 7: {
                                if (!this.gameWorld.shopOpen) {
                                    // Mirrors LEFT toward the right. It checks the tile at column
                                    // + 1, stops at columnX[30], sets moveReason to 1, and
                                    // rightHeld then drives update. Unlike LEFT, the climbing
                                    // branch also requires that no animation is running.
                                    if (!this.gameWorld.animating && !this.menuScreen.pauseMenuShown && !this.menuScreen.exitPending) {
                                        if (this.moveState == 1) {
                                            if (this.gameWorld.playerY > 64) {
                                                if (this.moveDirection != 1 && !this.gameWorld.turning) {
                                                    this.gameWorld.turning = true;
                                                    this.gameWorld.animating = true;
                                                    this.gameWorld.turnFrame = 2;
                                                    this.gameWorld.turnFrameEnd = 3;
                                                    this.gameWorld.turnLeft = false;
                                                    this.gameWorld.turnStartFrame = this.gameWorld.turnFrame;
                                                }
                                                if (GameUtil.tileMap[this.gameWorld.column + 1][this.gameWorld.row] == 0 && this.gameWorld.playerX < this.gameWorld.columnX[30]) {
                                                    this.moveState = 0;
                                                    this.gameWorld.climbing = false;
                                                    this.gameWorld.actionLocked = true;
                                                    this.moveReason = 1;
                                                    if (this.gameWorld.playerX == this.gameWorld.columnX[this.gameWorld.column] || !this.gameWorld.actionLocked) {
                                                        if (this.gameWorld.playerX < this.gameWorld.columnX[30]) {
                                                            ++this.gameWorld.column;
                                                        }
                                                        else {
                                                            --this.gameWorld.column;
                                                        }
                                                    }
                                                }
                                            }
                                            else if (this.gameWorld.playerX == this.gameWorld.columnX[this.gameWorld.column] || !this.gameWorld.actionLocked) {
                                                if (this.moveDirection != 1 && !this.gameWorld.turning) {
                                                    this.gameWorld.turning = true;
                                                    this.gameWorld.animating = true;
                                                    this.gameWorld.turnFrame = 2;
                                                    this.gameWorld.turnFrameEnd = 3;
                                                    this.gameWorld.turnLeft = false;
                                                    this.gameWorld.turnStartFrame = this.gameWorld.turnFrame;
                                                }
                                                if (this.gameWorld.playerX < this.gameWorld.columnX[30]) {
                                                    ++this.gameWorld.column;
                                                }
                                            }
                                            if (this.gameWorld.walking) {
                                                this.gameWorld.walking = false;
                                            }
                                        }
                                        else if (!this.gameWorld.actionLocked && !this.gameWorld.animating && this.gameWorld.playerY >= 64) {
                                            if (this.moveDirection != 1 && !this.gameWorld.turning) {
                                                if (this.moveReason == 2) {
                                                    this.gameWorld.turning = true;
                                                    this.gameWorld.animating = true;
                                                    this.gameWorld.turnFrame = 2;
                                                    this.gameWorld.turnFrameEnd = 3;
                                                    this.gameWorld.turnLeft = false;
                                                    this.gameWorld.turnStartFrame = this.gameWorld.turnFrame;
                                                }
                                                else {
                                                    this.gameWorld.turning = true;
                                                    this.gameWorld.animating = true;
                                                    this.gameWorld.turnFrame = 4;
                                                    this.gameWorld.turnFrameEnd = 6;
                                                    this.gameWorld.turnLeft = false;
                                                    this.gameWorld.turnStartFrame = this.gameWorld.turnFrame;
                                                    if (!this.gameWorld.animationRestart) {
                                                        this.gameWorld.animationRestart = true;
                                                    }
                                                }
                                            }
                                            if (this.gameWorld.playerY >= 64) {
                                                this.rightHeld = 1;
                                                this.moveReason = 1;
                                            }
                                        }
                                    }
                                    // Same sound-item handling as LEFT, raising the volume up to
                                    // 3.
                                    if (this.menuScreen.pauseMenuShown) {
                                        final int soundItem = this.gameWorld.gameOver ? 1 : 2;
                                        if (this.menuScreen.selectedIndex == soundItem) {
                                            if (!this.midlet.isSoundPlaying) {
                                                this.midlet.isSoundPlaying = true;
                                            }
                                            if (this.midlet.isSoundPlaying) {
                                                ++MainCanvas.soundVolume;
                                                if (MainCanvas.soundVolume > 3) {
                                                    MainCanvas.soundVolume = 3;
                                                    return;
                                                }
                                                try {
                                                    this.soundPlayer.play((byte)1);
                                                }
                                                catch (Exception ex54) {
                                                    System.out.println(new StringBuffer().append("Exception in SoundChange :").append(ex54).toString());
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                if (!this.waitingForInput && !this.insufficientFunds) {
                                    // RIGHT moves the same shop cursors forward with the same wrap
                                    // ranges.
                                    switch (this.gameWorld.shopType) {
                                        case 0: {
                                            ++this.gameWorld.shopOption;
                                            if (this.gameWorld.shopOption > 4) {
                                                this.gameWorld.shopOption = 0;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (this.gameWorld.upgradeShopEntered) {
                                                ++this.gameWorld.shopColumn;
                                                if (this.gameWorld.shopColumn > 3) {
                                                    this.gameWorld.shopColumn = 0;
                                                }
                                            }
                                            break;
                                        }
                                        case 3: {
                                            ++this.gameWorld.shopColumn;
                                            if (this.gameWorld.shopColumn > 10) {
                                                this.gameWorld.shopColumn = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case DOWN: {
                        switch (this.screenState) {
                            case 2: {
                                if (this.infoVisible) {
                                    this.infoVisible = false;
                                }
                                ++this.menuIndex;
                                if (this.menuIndex > 6) {
                                    this.menuIndex = 0;
                                }
                                break;
                            }
                            case 3:
                            case 4: {
                                // Advances while more lines remain, then derives firstLine and
                                // atLastPage. For example, paged with 25 lines and linesPerPage
                                // 10, page 2 gives firstLine 10 (10 + 10 > 24 is false) and page 3
                                // gives 20, which sets atLastPage.
                                if (!this.atLastPage && this.pageNumber + 1 < this.wrappedLines.size()) {
                                    ++this.pageNumber;
                                }
                                else if (this.atLastPage) {
                                    return;
                                }
                                if (this.pagedScroll) {
                                    this.firstLine = (this.pageNumber - 1) * this.linesPerPage;
                                }
                                else {
                                    this.firstLine = this.pageNumber - 1;
                                }
                                if (this.firstLine + this.linesPerPage > this.wrappedLines.size() - 1) {
                                    this.atLastPage = true;
                                }
                                else {
                                    this.atLastPage = false;
                                }
                                this.repaint();
                                break;
                            }
                            case 7: {
                                if (!this.menuScreen.pauseMenuShown && !this.menuScreen.exitPending) {
                                    if (this.gameWorld.shopOpen) {
                                        if (!this.waitingForInput && !this.insufficientFunds) {
                                            switch (this.gameWorld.shopType) {
                                                case 0: {
                                                    ++this.gameWorld.shopOption;
                                                    if (this.gameWorld.shopOption > 4) {
                                                        this.gameWorld.shopOption = 0;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    if (this.gameWorld.upgradeShopEntered) {
                                                        // Changing the row sends the column cursor back to
                                                        // 0.
                                                        ++this.gameWorld.shopRow;
                                                        ++this.gameWorld.shopRowCursor;
                                                        this.gameWorld.shopColumn = 0;
                                                        if (this.gameWorld.shopRow > 6) {
                                                            this.gameWorld.shopRow = 0;
                                                            this.gameWorld.shopRowCursor = 0;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    ++this.gameWorld.shopColumn;
                                                    if (this.gameWorld.shopColumn > 10) {
                                                        this.gameWorld.shopColumn = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // DOWN acts only above heightTable[415]. While climbing and
                                    // aligned with the column's x, it leaves the climb with
                                    // moveReason 2 and unlocks actions. Otherwise, on firm
                                    // footing, it sets diggingDown so that update() keeps walking,
                                    // unless the player is hurt, in which case diggingDown is
                                    // cleared.
                                    if (this.gameWorld.playerY < GameUtil.heightTable[415]) {
                                        this.downReleased = 0;
                                        if (this.moveState == 1 && this.gameWorld.playerX == this.gameWorld.columnX[this.gameWorld.column]) {
                                            this.moveState = 0;
                                            this.gameWorld.climbing = false;
                                            this.moveReason = 2;
                                            this.gameWorld.actionLocked = false;
                                            if (this.gameWorld.walking) {
                                                this.gameWorld.walking = false;
                                            }
                                        }
                                        else if (!this.gameWorld.atBottom && !this.gameWorld.falling && this.gameWorld.playerY >= 64 && !this.gameWorld.actionLocked && !this.gameWorld.animating) {
                                            if (!this.gameWorld.hurt && this.gameWorld.hurtTimer == 0) {
                                                this.diggingDown = 1;
                                                this.gameWorld.walking = true;
                                                this.moveReason = 2;
                                                this.gameWorld.actionLocked = true;
                                                this.gameWorld.walkFrame = 0;
                                            }
                                            else {
                                                this.diggingDown = 0;
                                                this.gameWorld.actionLocked = false;
                                            }
                                        }
                                    }
                                    break;
                                }
                                this.menuScreen.selectedIndex++;
                                if (this.menuScreen.selectedIndex > Renderer.menuCount - 1) {
                                    this.menuScreen.selectedIndex = 0;
                                }
                                break;
                            }
                            case 8: {
                                // Each page holds five scores, so DOWN stops at the page that
                                // holds the last one. 1 to 5 scores end at page 1, 6 to 10 at page
                                // 2, and so on, so 7 scores stop at page 2. Page 5 is the limit.
                                if (this.midlet.prefs.scoreCount >= 1 && this.midlet.prefs.scoreCount <= 5 && this.selectedLevel == 1) {
                                    return;
                                }
                                if (this.midlet.prefs.scoreCount >= 6 && this.midlet.prefs.scoreCount <= 10 && this.selectedLevel == 2) {
                                    return;
                                }
                                if (this.midlet.prefs.scoreCount >= 11 && this.midlet.prefs.scoreCount <= 15 && this.selectedLevel == 3) {
                                    return;
                                }
                                if (this.midlet.prefs.scoreCount >= 16 && this.midlet.prefs.scoreCount <= 20 && this.selectedLevel == 4) {
                                    return;
                                }
                                if (this.selectedLevel != 5 && this.selectedLevel != 0) {
                                    ++this.selectedLevel;
                                    break;
                                }
                                return;
                            }
                        }
                        break;
                    }
                }
            }
        }
        else {
            // Resume: 5 clears the pause, reactivates the world and restarts the track for the
            // screen, 0 in play and 1 elsewhere.
            this.paused = false;
            this.gameWorld.active = true;
            if (this.midlet.isSoundPlaying) {
                if (this.screenState == 7) {
                    this.soundPlayer.play((byte)0);
                }
                else {
                    this.soundPlayer.play((byte)1);
                }
            }
        }
        // Every path that does not return early ends with a repaint, which also drives the next
        // timed update in paint.
        this.repaint();
    }
    
    /**
     * Records totalScore under a d/m/yyyy date string and opens the score table. MONTH counts from
     * 0, hence the + 1. The score is narrowed to int.
     */
    private void saveHighScore() {
        // savedScore takes totalScore, so addScore receives the whole game's score.
        this.gameWorld.savedScore = this.gameWorld.totalScore;
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final String date = new Integer(day).toString() + "/" + new Integer(month + 1).toString() + "/" + new Integer(year).toString();
        // addScore stores the date string with the score. loadHighScores then points the table at
        // the updated arrays.
        this.midlet.prefs.addScore(date, (int)this.gameWorld.savedScore);
        this.loadHighScores();
        this.screenState = 8;
        this.repaint();
    }
    
    /**
     * After these assignments the fields refer to the prefs arrays themselves, not to copies, so
     * later changes to those arrays show here without reloading.
     */
    private void loadHighScores() {
        this.highScoreNames = this.midlet.prefs.scoreDates;
        this.highScores = this.midlet.prefs.scoreValues;
    }
    
    /**
     * Per-frame movement step, used only in play (state 7). Only the first matching case acts per
     * call, in this order: climbing (moveState 1), diggingDown, RIGHT held, LEFT held.
     */
    public final void update() {
        if (this.moveState == 1) {
            switch (this.screenState) {
                case 7: {
                    // While climbing, each frame re-locks actions with moveReason 3 once GameUtil
                    // has released the lock.
                    if (!this.gameWorld.actionLocked) {
                        this.moveReason = 3;
                        this.gameWorld.actionLocked = true;
                    }
                    break;
                }
            }
            return;
        }
        // Once DOWN sets diggingDown, each update asks for a walk again whenever nothing is
        // locked, falling, hurt or animating. In this class only a DOWN press while hurt clears
        // it.
        if (this.diggingDown == 1) {
            // Reaching heightTable[415] sets atBottom and stops the dig. DOWN then refuses to
            // start another one.
            if (this.gameWorld.playerY >= GameUtil.heightTable[415]) {
                this.gameWorld.atBottom = true;
                return;
            }
            switch (this.screenState) {
                case 7: {
                    // A new downward step starts only after the previous one has released
                    // actionLocked.
                    if (!this.gameWorld.actionLocked && !this.gameWorld.falling && !this.gameWorld.hurt && this.gameWorld.hurtTimer == 0 && !this.gameWorld.animating) {
                        this.gameWorld.walking = true;
                        this.moveReason = 2;
                        this.gameWorld.actionLocked = true;
                        break;
                    }
                    break;
                }
            }
            return;
        }
        if (this.rightHeld == 1) {
            switch (this.screenState) {
                case 7: {
                    if (!this.gameWorld.actionLocked && this.moveDirection == 1) {
                        // Walking right is refused inside a band from heightTable[1] + 60 to
                        // heightTable[1] + 72, for x in 16 to 64, 112 to 224, 256 to 352 or 384 to
                        // 464. For example, at heightTable[1] + 64 with x 150 the step is refused.
                        if (this.gameWorld.playerY >= GameUtil.heightTable[1] + 64 - 4 && this.gameWorld.playerY <= GameUtil.heightTable[1] + 64 + 8 && ((this.gameWorld.playerX >= 16 && this.gameWorld.playerX <= 64) || (this.gameWorld.playerX >= 112 && this.gameWorld.playerX <= 224) || (this.gameWorld.playerX >= 256 && this.gameWorld.playerX <= 352) || (this.gameWorld.playerX >= 384 && this.gameWorld.playerX <= 464))) {
                            return;
                        }
                        // Deeper than the band's centre, a tile value of 7 one row up in the next
                        // column also blocks the step.
                        if (this.gameWorld.playerY > GameUtil.heightTable[1] + 64) {
                            if (GameUtil.tileMap[this.gameWorld.column + 1][this.gameWorld.row - 1] == 7) {
                                return;
                            }
                        }
                        this.gameWorld.actionLocked = true;
                        this.gameWorld.walking = true;
                        // The target column advances only when the player stands exactly on its x
                        // and is left of columnX[30].
                        if (this.gameWorld.playerX == this.gameWorld.columnX[this.gameWorld.column] && this.gameWorld.playerX < this.gameWorld.columnX[30]) {
                            ++this.gameWorld.column;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            return;
        }
        if (this.leftHeld == 1) {
            switch (this.screenState) {
                case 7: {
                    if (!this.gameWorld.actionLocked && this.moveDirection == 0) {
                        // Leftward mirror of the check above. The x ranges end 16 pixels further
                        // right (80, 240, 368, 480), and the tile is looked up at column - 1.
                        if (this.gameWorld.playerY >= GameUtil.heightTable[1] + 64 - 4 && this.gameWorld.playerY <= GameUtil.heightTable[1] + 64 + 8 && ((this.gameWorld.playerX >= 16 && this.gameWorld.playerX <= 80) || (this.gameWorld.playerX >= 112 && this.gameWorld.playerX <= 240) || (this.gameWorld.playerX >= 256 && this.gameWorld.playerX <= 368) || (this.gameWorld.playerX >= 384 && this.gameWorld.playerX <= 480))) {
                            return;
                        }
                        if (this.gameWorld.playerY > GameUtil.heightTable[1] + 64) {
                            if (GameUtil.tileMap[this.gameWorld.column - 1][this.gameWorld.row - 1] == 7) {
                                return;
                            }
                        }
                        this.gameWorld.actionLocked = true;
                        this.gameWorld.walking = true;
                        // The column decreases only when the player is aligned and playerX > 16,
                        // the leftmost x allowed.
                        if (this.gameWorld.playerX == this.gameWorld.columnX[this.gameWorld.column] && this.gameWorld.playerX > 16) {
                            --this.gameWorld.column;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Clears the held-direction flags in play. UP is ignored. Releasing DOWN sets downReleased to
     * 1, and keyPressed sets it back to 0 on the next DOWN.
     */
    public final void keyReleased(final int keyCode) {
        // Keys without a handled game action fall to default and change nothing.
        switch (this.getGameAction(keyCode)) {
            case UP: {
                return;
            }
            case LEFT: {
                switch (this.screenState) {
                    case 7: {
                        this.leftHeld = 0;
                        break;
                    }
                }
                return;
            }
            case RIGHT: {
                switch (this.screenState) {
                    case 7: {
                        this.rightHeld = 0;
                        break;
                    }
                }
                return;
            }
            case DOWN: {
                switch (this.screenState) {
                    case 7: {
                        this.downReleased = 1;
                        break;
                    }
                }
                return;
            }
            default: {
            }
        }
    }
    
    /**
     * Runs the main-menu entry: 0 new game, 2 continue, 3 help, 4 high scores, 5 about, 6 quit, 100
     * game list. Entry 1 is the sound setting, which LEFT and RIGHT change, so 5 does nothing on
     * it.
     */
    private void handleMenuCommand(final int entry) {
        switch (entry) {
            case 0: {
                // startMode 0 makes startGame begin fresh. The flags set after it start the level
                // intro, and the play track follows.
                this.gameWorld.startMode = 0;
                this.gameWorld.startGame();
                this.screenState = 7;
                this.gameWorld.running = true;
                this.gameWorld.active = true;
                this.gameWorld.frameCounter = 0;
                this.gameWorld.animationRestart = true;
                this.moveReason = 0;
                this.gameWorld.levelIntro = true;
                this.gameWorld.animating = true;
                try {
                    this.soundPlayer.play((byte)0);
                }
                catch (Exception ex) {
                    System.out.println("Err. Playing TitleSound");
                }
                this.repaint();
                break;
            }
            case 2: {
                // Continue clears newGame and reloads the stored data with startMode 1.
                this.gameWorld.newGame = false;
                try {
                    this.gameWorld.startMode = 1;
                    try {
                        // After loadGame, slot2Saved = 1 restores slot 2 and wins even when
                        // slot1Saved is also 1. Otherwise slot1Saved = 1 restores slot 1. The score
                        // counters and money are all reset from the restored values so that the
                        // HUD starts from the saved numbers. With neither flag set, noSaveGame
                        // raises the popup and the live state goes back to new-game values.
                        this.gameWorld.loadGame();
                        if (this.slot2Saved == 1) {
                            this.applySaveSlot(4);
                            this.gameWorld.displayedScore = (int)this.gameWorld.savedScore;
                            this.gameWorld.scoreBase = (int)this.gameWorld.savedScore;
                            this.gameWorld.totalScore = (int)this.gameWorld.savedScore;
                            this.gameWorld.loadedFromSave = true;
                            this.gameWorld.displayedMoney = (int)this.gameWorld.savedMoney;
                            this.gameWorld.targetMoney = (int)this.gameWorld.savedMoney;
                        }
                        else if (this.slot1Saved == 1) {
                            this.applySaveSlot(3);
                            this.gameWorld.displayedScore = (int)this.gameWorld.savedScore;
                            this.gameWorld.scoreBase = (int)this.gameWorld.savedScore;
                            this.gameWorld.totalScore = (int)this.gameWorld.savedScore;
                            this.gameWorld.loadedFromSave = true;
                            this.gameWorld.displayedMoney = (int)this.gameWorld.savedMoney;
                            this.gameWorld.targetMoney = (int)this.gameWorld.savedMoney;
                        }
                        else if (this.slot2Saved == 0 && this.slot1Saved == 0) {
                            this.noSaveGame = true;
                            this.applySaveSlot(5);
                            this.gameWorld.displayedScore = 0;
                            this.gameWorld.displayedMoney = 0;
                        }
                    }
                    catch (Exception ex2) {
                        System.out.println("error in load rms 333333333");
                    }
                    // This is read even when loadGame threw, because the inner catch absorbs the
                    // exception.
                    this.rmsLoadFailed = SaveStore.loadFailed;
                }
                catch (Exception ex) {
                    System.out.println("Exception In Loading Rms");
                }
                finally {
                    // Play starts only with a saved slot and a successful load. A failed load
                    // toggles infoVisible instead, and with no save the menu stays under the
                    // popup.
                    if (!this.noSaveGame) {
                        if (!this.rmsLoadFailed) {
                            this.gameWorld.startGame();
                            this.screenState = 7;
                            this.gameWorld.running = true;
                            this.gameWorld.active = true;
                            this.gameWorld.frameCounter = 0;
                            this.gameWorld.animationRestart = true;
                            this.moveReason = 0;
                            this.gameWorld.levelIntro = true;
                            this.gameWorld.animating = true;
                            this.gameWorld.hudDirty = true;
                            try {
                                this.soundPlayer.play((byte)0);
                            }
                            catch (Exception ex3) {
                                System.out.println("Err. Playing TitleSound");
                            }
                            this.repaint();
                        }
                        else {
                            this.infoVisible = !this.infoVisible;
                        }
                    }
                }
                break;
            }
            case 3: {
                // From the menu, nextState is 2, so -7 on help returns here at entry 3.
                this.nextState = this.screenState;
                this.smallFont = Font.getFont(0, 0, 8);
                this.resetTextBox();
                // Help uses the full screen width and all but one small-font line of its height,
                // with padding 5, and scrolls one line per press.
                this.loadAndWrapText("help.txt", this.smallFont, 128, 160 - this.smallFont.getHeight(), 5, "Help", false);
                this.screenState = 3;
                this.repaint();
                break;
            }
            case 4: {
                // The score table opens at page 1 when any scores exist. Otherwise selectedLevel
                // keeps its value.
                if (this.midlet.prefs.scoreCount >= 1) {
                    this.selectedLevel = 1;
                }
                this.screenState = 8;
                this.loadHighScores();
                break;
            }
            case 5: {
                this.smallFont = Font.getFont(0, 0, 8);
                this.resetTextBox();
                this.loadAndWrapText("about.txt", this.smallFont, 128, 160 - this.smallFont.getHeight(), 5, "About", false);
                // About uses state 4, which -7 leaves for the menu at entry 5.
                this.screenState = 4;
                this.repaint();
                break;
            }
            case 6: {
                GameMidlet.quitApp();
                break;
            }
            case 100: {
                this.screenState = 100;
                this.repaint();
                break;
            }
        }
        this.repaint();
    }
    
    /**
     * Restores the text-box layout before each loadAndWrapText call. loadAndWrapText keeps
     * pageNumber to place firstLine and reads boxPadding for the title width before assigning it,
     * so stale values would carry over.
     */
    private void resetTextBox() {
        this.titleHeight = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
        this.textAreaWidth = 0;
        this.textAreaHeight = 0;
        this.boxPadding = 0;
        this.pageNumber = 1;
        this.firstLine = 0;
        this.pagedScroll = false;
        this.lineHeight = 0;
        this.atLastPage = false;
        this.boxTitle = "";
    }
    
    /**
     * Reads a text resource and splits it into display lines for a boxWidth by boxHeight box with
     * the given padding and title. Each wrappedLines entry is "start,length" into textChars. '|'
     * forces a line break, and the text ends at the first '#'.
     */
    private void loadAndWrapText(final String fileName, final Font wrappingFont, int boxWidth, final int boxHeight, final int boxPadding, final String boxTitle, final boolean pagedScroll) {
        // The leading '/' looks the resource up from the root of the application's resources.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + fileName);
        // byteCount counts bytes up to and including the '#': for "ab#" it ends at 3. The resource
        // must contain a '#', because read() returns -1 at end of stream and the loop stops only on
        // '#'. The count is in bytes but the second read fills chars, so the two agree only for
        // text with one byte per character.
        int byteCount = 1;
        // If reading fails, textChars keeps whatever was allocated so far, and wrapping still runs
        // on it.
        this.textChars = new char[1];
        try {
            // the text ends at the first '#'
            while (resourceAsStream.read() != '#') {
                ++byteCount;
            }
            resourceAsStream.close();
            // The resource is opened a second time because the first stream was used up while
            // counting.
            final InputStreamReader inputStreamReader = new InputStreamReader(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString()));
            this.textChars = new char[byteCount];
            inputStreamReader.read(this.textChars, 0, byteCount);
            inputStreamReader.close();
        }
        catch (Exception ex) {
            System.out.println("Exception thrown in reading file " + ":" + ex);
        }
        // One pixel of spacing is added between lines.
        this.lineHeight = (short)(wrappingFont.getHeight() + 1);
        // Size 0 is the medium size. This font only measures the title and sets the title bar
        // height.
        this.wrappedFont = Font.getFont(wrappingFont.getFace(), wrappingFont.getStyle(), 0);
        final short titleFontHeight = (short)this.wrappedFont.getHeight();
        this.boxTitle = boxTitle;
        short titleWidth = 0;
        this.titleHeight = 0;
        if (this.boxTitle != "") {
            // titleHeight is the wrapped font height plus 2. titleWidth holds the title's
            // width, used below as a minimum box width. It reads this.boxPadding before
            // this call assigns it, so the value already in the field applies (0 after
            // resetTextBox).
            this.titleHeight = (short)(titleFontHeight + 2);
            titleWidth = (short)(this.wrappedFont.stringWidth(this.boxTitle) + (this.boxPadding << 1));
        }
        else {
            this.titleHeight = 0;
        }
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.pagedScroll = pagedScroll;
        this.boxPadding = boxPadding;
        // The minimum width is four 'W' widths plus both paddings. For example, a 'W' width of 7
        // and padding 5 give 38.
        if (this.boxWidth < (wrappingFont.charWidth('W') << 2) + (this.boxPadding << 1)) {
            this.boxWidth = (wrappingFont.charWidth('W') << 2) + (this.boxPadding << 1);
        }
        // The minimum height fits one line, both paddings and the title bar.
        if (this.boxHeight < this.lineHeight + (this.boxPadding << 1) + this.titleHeight) {
            this.boxHeight = this.lineHeight + (this.boxPadding << 1) + this.titleHeight;
        }
        if (this.boxWidth <= titleWidth) {
            this.boxWidth = titleWidth;
        }
        int page = 1;
        final int length = this.textChars.length;
        // For example, a 128 by 149 box with padding 5 and a 15-pixel title bar leaves a 118 by
        // 124 text area, which with lineHeight 12 gives 10 lines per page.
        this.textAreaWidth = this.boxWidth - (this.boxPadding << 1);
        this.textAreaHeight = this.boxHeight - (this.boxPadding << 1) - this.titleHeight;
        this.linesPerPage = this.textAreaHeight / this.lineHeight;
        int lineStart = 0;
        int lineWidth = 0;
        // page and linePage start equal and are only advanced together at each page boundary, so
        // the linePage == page tests always hold and every line is stored.
        int linePage = 1;
        int pageLines = 0;
        this.wrappedLines = new Vector(1);
        for (int i = 0; i < length; ++i) {
            // '|' adds no width, and every other char adds its width to the running line width.
            if (this.textChars[i] != '|') {
                lineWidth += wrappingFont.charWidth(this.textChars[i]);
            }
            // A '|' closes the line just before it and starts the next line after it. The extra
            // ++i skips past the char that follows '|', which stays in the new line but adds no
            // width. For example, in "ab|cd" the first entry is "0,2" and the next line starts at
            // 3.
            if (this.textChars[i] == '|') {
                if (linePage == page) {
                    this.wrappedLines.addElement(new String(new StringBuffer().append(lineStart).append(",").append(i - lineStart).toString()));
                    ++pageLines;
                }
                else {
                    ++linePage;
                }
                lineStart = i + 1;
                ++i;
                lineWidth = 0;
            }
            else if (lineWidth > this.textAreaWidth) {
                if (this.textChars[i] != ' ' && this.textChars[i] != '#') {
                    short width = (short)(0 + wrappingFont.charWidth(this.textChars[i]));
                    final int breakIndex = i;
                    // step back to the previous space
                    for (; this.textChars[i] != ' ' && width < this.textAreaWidth; width += wrappingFont.charWidth(this.textChars[i])) {
                        wrappingFont.charWidth(this.textChars[i - 1]);
                        wrappingFont.charWidth(this.textChars[i]);
                        if (i > 0) {
                            --i;
                        }
                    }
                    // With no space within a full line, the break returns to the overflow point.
                    // If the char two back is not a space, the break moves two chars earlier and
                    // splits the word there.
                    if (width >= this.textAreaWidth) {
                        i = breakIndex;
                        if (breakIndex > 1 && this.textChars[i - 2] != ' ') {
                            wrappingFont.charWidth(this.textChars[i - 2]);
                            wrappingFont.charWidth(this.textChars[i - 1]);
                            wrappingFont.charWidth(this.textChars[i]);
                            if (i > 1) {
                                i -= 2;
                            }
                        }
                    }
                }
                // The line ends before i and the next starts at i, so a break space opens the next
                // line, where drawTextBox's trim removes it. Decrementing i makes the loop measure
                // that char again for the new line.
                final int lineLength = i - lineStart;
                if (linePage == page) {
                    this.wrappedLines.addElement(new String(new StringBuffer().append(lineStart).append(",").append(lineLength).toString()));
                    ++pageLines;
                }
                else {
                    ++linePage;
                }
                lineStart = i;
                lineWidth = 0;
                if (i > 0) {
                    --i;
                }
                wrappingFont.charWidth(this.textChars[i]);
            }
            // Counts the lines on the current page and advances both page counters together when
            // the page fills.
            if (pageLines == this.linesPerPage) {
                ++page;
                ++linePage;
                pageLines = 0;
            }
        }
        if (linePage == page) {
            // The last line runs to just before the '#': length - lineStart - 1 leaves the
            // terminator out.
            this.wrappedLines.addElement(new String(new StringBuffer().append(lineStart).append(",").append(length - lineStart - 1).toString()));
        }
        // pageNumber is 1 after resetTextBox, so firstLine starts at 0 in either scroll mode.
        this.firstLine = 0;
        if (this.pagedScroll) {
            this.firstLine = (this.pageNumber - 1) * this.linesPerPage;
        }
        else {
            this.firstLine = this.pageNumber - 1;
        }
        // For example, with 8 lines and linesPerPage 10, 0 + 10 > 7, so the text is marked as all
        // on one page.
        if (this.firstLine + this.linesPerPage > this.wrappedLines.size() - 1) {
            this.atLastPage = true;
        }
        else {
            this.atLastPage = false;
        }
    }
    
    /**
     * Draws the box laid out by loadAndWrapText at (x, y). textAnchor aligns the body text and
     * titleAnchor the title, using the Graphics values LEFT, HCENTER or RIGHT; any other value
     * leaves the offset at 0. fillColor fills the box and colours the title text, and inkColor
     * draws the frame, title bar and body text.
     */
    public final void drawTextBox(final Graphics graphics, final int x, final int y, final int textAnchor, final int titleAnchor, final int fillColor, final int inkColor) {
        // The box is filled, framed and given an ink title bar, and then the title is drawn on the
        // bar in the fill colour.
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, this.boxWidth, this.boxHeight);
        graphics.setColor(inkColor);
        graphics.drawRect(x, y, this.boxWidth, this.boxHeight);
        graphics.fillRect(x, y, this.boxWidth, this.titleHeight);
        graphics.setColor(fillColor);
        int titleOffset = 0;
        switch (titleAnchor) {
            case Graphics.HCENTER: {
                titleOffset = this.textAreaWidth >> 1;
                break;
            }
            case Graphics.LEFT: {
                titleOffset = 0;
                break;
            }
            case Graphics.RIGHT: {
                titleOffset = this.textAreaWidth;
                break;
            }
        }
        graphics.setFont(this.menuScreen.plainFont);
        // The title hangs from y + 1 inside the title bar.
        graphics.drawString(this.boxTitle, x + titleOffset + this.boxPadding, y + 1, Graphics.TOP | titleAnchor);
        graphics.setFont(this.menuScreen.smallFont);
        // The indicator strip at the bottom appears only when the text exceeds one page. It shows
        // a down arrow on the first page, up and down arrows on the pages in between, and an up
        // arrow on the last. Each arrow is three rectangles of widths 5, 3 and 1 around the box's
        // centre.
        if (this.wrappedLines.size() > this.linesPerPage) {
            graphics.setColor(inkColor);
            graphics.fillRect(x, y + this.boxHeight - this.boxPadding, this.boxWidth, this.boxPadding);
            if (!this.atLastPage && this.pageNumber - 1 == 0) {
                graphics.setColor(fillColor);
                graphics.drawRect(x + (this.boxWidth >> 1) - 4 + 1, y + this.boxHeight - this.boxPadding + 1, 5, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) - 4 + 2, y + this.boxHeight - this.boxPadding + 2, 3, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) - 4 + 3, y + this.boxHeight - this.boxPadding + 3, 1, 1);
            }
            else if (!this.atLastPage && this.pageNumber - 1 != 0) {
                graphics.setColor(fillColor);
                graphics.drawRect(x + (this.boxWidth >> 1) - 4 - 1, y + this.boxHeight - this.boxPadding + 1, 1, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) - 4 - 2, y + this.boxHeight - this.boxPadding + 2, 3, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) - 4 - 3, y + this.boxHeight - this.boxPadding + 3, 5, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) + 1, y + this.boxHeight - this.boxPadding + 1, 5, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) + 2, y + this.boxHeight - this.boxPadding + 2, 3, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) + 3, y + this.boxHeight - this.boxPadding + 3, 1, 1);
            }
            else if (this.atLastPage) {
                graphics.setColor(fillColor);
                graphics.drawRect(x + (this.boxWidth >> 1) - 1, y + this.boxHeight - this.boxPadding + 1, 1, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) - 2, y + this.boxHeight - this.boxPadding + 2, 3, 1);
                graphics.drawRect(x + (this.boxWidth >> 1) - 3, y + this.boxHeight - this.boxPadding + 3, 5, 1);
            }
        }
        // Text starts inside the padding and below the title bar.
        int textX = x + this.boxPadding;
        int textY = y + this.boxPadding + this.titleHeight;
        int textOffset = 0;
        switch (textAnchor) {
            case Graphics.HCENTER: {
                textOffset = this.textAreaWidth >> 1;
                break;
            }
            case Graphics.LEFT: {
                textOffset = 0;
                break;
            }
            case Graphics.RIGHT: {
                textOffset = this.textAreaWidth;
                break;
            }
        }
        // Draws up to linesPerPage entries from firstLine and draws nothing for rows beyond the
        // end of wrappedLines.
        for (int i = 0; i < this.linesPerPage; ++i) {
            if (this.firstLine + i < this.wrappedLines.size()) {
                // each entry is "start,length" into textChars
                final String s = this.wrappedLines.elementAt(this.firstLine + i).toString();
                // Splits the entry at the comma. For example, "12,30" gives start 12 and length 30
                // within textChars.
                final int index = s.indexOf(",");
                final int start = Integer.parseInt(s.substring(0, index));
                final int length = Integer.parseInt(s.substring(index + 1, s.length()));
                // trim drops the space that a word break leaves at the start of a line.
                final StringBuffer sb = new StringBuffer(new String(this.textChars, start, length).trim());
                graphics.setColor(inkColor);
                graphics.drawString(sb.toString(), textX + textOffset, textY, Graphics.TOP | textAnchor);
                textY += this.lineHeight;
            }
        }
    }
    
    /**
     * Called when the canvas leaves the screen. The game pauses and stops updating until 5 or
     * showNotify resumes it.
     */
    public final void hideNotify() {
        this.paused = true;
        this.gameWorld.active = false;
    }
    
    /**
     * On return to the screen, play resumes by itself only on the sound prompt, loading, intro and
     * jump screens. Elsewhere the resume prompt waits for 5.
     */
    public final void showNotify() {
        if (this.screenState == 0 || this.screenState == 20 || this.screenState == -1 || this.screenState == -2) {
            this.paused = false;
            this.gameWorld.active = true;
        }
    }
}
