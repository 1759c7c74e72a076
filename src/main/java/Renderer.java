/*
 * Draws the menu, loading, intro, pause, confirmation and high-score screens on a 128x160 display,
 * and loads the image assets into itself and into game.gameWorld. The constructor loads the intro
 * frames, logo and jump image. renderLoading is then called once per paint; each call loads one
 * batch chosen by loadStep and requests another repaint, until the last step sets screenState to
 * 20. update runs once per tick and moves screenState from -2 to -1 to 20 to 0 on stateTimer; in
 * state 2 it animates the spark and lights. The draw methods read the frameIndex, flipDirection,
 * regionIndex and stateTimer that update writes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{
    public MainCanvas game;
    /**
     * Row count for the pause menu; drawPauseMenu sets it to 4 or 5 on every draw, and as a static
     * it is shared by all instances.
     */
    public static int menuCount = 4;
    public Font titleFont;
    public Font plainFont;
    public Font smallFont;
    /**
     * Three rows of labels; drawPauseMenu reads only row 2, and its entry "Sound " gets the level
     * name appended.
     */
    public String[][] menuLabels;
    public String[] soundLevelNames;
    /**
     * menuX and menuY give the spark's position for each frameIndex; update keeps frameIndex
     * within 0 to 4.
     */
    public int[] menuX;
    public int[] menuY;
    /**
     * regionY and regionX are indexed by regionIndex. In drawBackdrop, regionX picks the source
     * column in the lights image and regionY is used as the destination x.
     */
    public int[] regionY;
    public int[] regionX;
    /**
     * Top y of each intro frame, indexed by stateTimer and capped at 8 in drawIntro.
     */
    public int[] frameY;
    /**
     * Baseline for stacked text lines; each screen resets it before drawing, so values left from
     * earlier frames never carry over.
     */
    public int textY;
    public int lineHeight;
    public int frameIndex;
    /**
     * Frame counter that update wraps from 1001 back to 0; intervals are counted with tick % 3 or
     * tick % 5.
     */
    private int tick;
    /**
     * Counts 5-tick steps while a secret key sequence is in progress on screen 2.
     */
    private int timer;
    public Image logoImage;
    public Image splashImage;
    public Image menuBackground;
    public Image menuOverlay;
    public Image lightsImage;
    public Image jumpImage;
    public Image[] sparkImages;
    public Image[] introImages;
    /**
     * Number of loading batches done, from 0 to 6; it also sets the progress bar's width.
     */
    public int loadStep;
    public boolean pauseMenuShown;
    public int selectedIndex;
    public boolean exitPending;
    public boolean exitCurrentGame;
    /**
     * Wall-clock time of the last spark frame change, so the animation speed does not depend on
     * tick rate alone.
     */
    public long lastFrameTime;
    public boolean flipDirection;
    public int regionIndex;
    /**
     * Counts 3-tick steps through the intro and loading screens; drawIntro uses it as the frame
     * index.
     */
    public int stateTimer;
    
    /**
     * Intro frames load first because they are shown before any batch from loadNextImages has run.
     */
    public Renderer(final MainCanvas game) {
        this.titleFont = Font.getFont(0, 1, 16);
        this.plainFont = Font.getFont(0, 0, 0);
        this.smallFont = Font.getFont(0, 0, 8);
        this.menuLabels = new String[][] { { "Main Menu", "Help", "About", "Game Options", "Exit" }, { "New Game", "Help", "About", "Settings", "Exit" }, { "Resume Game", "Main Menu", "Sound ", "Help", "Exit Game" } };
        this.soundLevelNames = new String[] { "Off", "Low", "Medium", "High" };
        this.menuX = new int[] { 114, 106, 102, 94, 95, 96 };
        this.menuY = new int[] { 69, 67, 56, 57, 74, 73 };
        this.regionY = new int[] { 8, 14, 20, 88, 94, 100 };
        this.regionX = new int[] { 0, 3, 6, 9, 12, 15 };
        this.frameY = new int[] { 51, 61, 69, 69, 69, 65, 65, 68, 68 };
        this.textY = 20;
        this.lineHeight = 14;
        this.timer = 0;
        this.sparkImages = new Image[6];
        this.introImages = new Image[9];
        this.lastFrameTime = 0L;
        this.stateTimer = 0;
        this.game = game;
        this.loadIntroImages();
        try {
            // A missing logo leaves logoImage null, and renderLoading still draws it. The startup
            // screen's image loads here too, as that screen shows before the batched loading runs.
            this.logoImage = Image.createImage("/logo.png");
            this.jumpImage = Image.createImage("/jump.png");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Loading runs inside painting: each call loads one batch and then draws the bar. The bar
     * therefore already counts the batch just loaded. For example, after the third batch loadStep
     * is 3 and the bar is 3*116/6 = 58 pixels wide; at 6 it fills all 116.
     */
    public final void renderLoading(final Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(this.logoImage, 64, 80, 3);
        graphics.setColor(0);
        this.loadNextImages();
        graphics.drawRect(6, 120, 116, 5);
        graphics.setColor(0, 112, 158);
        graphics.fillRect(7, 121, this.loadStep * 116 / 6, 4);
    }
    
    // Loads one batch of images per call and advances the loading step.
    private void loadNextImages() {
        try {
            // If an image outside the per-item try blocks fails, the exception skips both the
            // loadStep increment and the repaint. The next call then retries the whole batch.
            switch (this.loadStep) {
                case 0: {
                    // Each tile has its own try, so one missing tile leaves only its slot null and
                    // the batch still advances.
                    for (int i = 0; i < this.game.gameWorld.tileImages.length; ++i) {
                        try {
                            this.game.gameWorld.tileImages[i] = Image.createImage("/tile_" + i + ".png");
                            continue;
                        }
                        catch (Exception ex) {
                            System.out.println("Exception in tile Loading");
                            continue;
                        }
                    }
                    this.game.gameWorld.upgradesImage = Image.createImage("/upgrades.png");
                    this.game.gameWorld.winscreenImage = Image.createImage("/winscreen.png");
                    ++this.loadStep;
                    break;
                }
                case 1: {
                    this.game.gameWorld.planeImage = Image.createImage("/plane.png");
                    for (int j = 0; j < this.game.gameWorld.storeImages.length; ++j) {
                        this.game.gameWorld.storeImages[j] = Image.createImage("/store_" + j + ".png");
                    }
                    for (int k = 0; k < this.sparkImages.length; ++k) {
                        this.sparkImages[k] = Image.createImage("/Spark" + k + ".png");
                    }
                    this.lightsImage = Image.createImage("/lights.png");
                    ++this.loadStep;
                    break;
                }
                case 2: {
                    this.game.gameWorld.devilImage = Image.createImage("/devil.png");
                    this.game.gameWorld.devil1Image = Image.createImage("/devil_1.png");
                    this.game.gameWorld.devilDieImage = Image.createImage("/devil-die.png");
                    this.game.gameWorld.playerImage = Image.createImage("/player.png");
                    this.game.gameWorld.podfireImage = Image.createImage("/podfire.png");
                    this.game.gameWorld.gameOverImage = Image.createImage("/game-over.png");
                    this.splashImage = Image.createImage("/splash.png");
                    this.menuBackground = Image.createImage("/menu_bg.png");
                    this.menuOverlay = Image.createImage("/menu_over.png");
                    for (int l = 0; l < this.game.gameWorld.stationImages.length; ++l) {
                        try {
                            this.game.gameWorld.stationImages[l] = Image.createImage("/station_" + l + ".png");
                            continue;
                        }
                        catch (Exception ex2) {
                            System.out.println("Exception in Station Loading");
                            continue;
                        }
                    }
                    this.game.gameWorld.inventoryImage = Image.createImage("/inventory.png");
                    this.game.gameWorld.inventoryOverlayImage = Image.createImage("/inventoryovrlay.png");
                    this.game.gameWorld.spritesImage = Image.createImage("/sprites.png");
                    ++this.loadStep;
                    break;
                }
                case 3: {
                    this.game.gameWorld.toolsImage = Image.createImage("/tools.png");
                    this.game.gameWorld.messageBoxImage = Image.createImage("/messagebox.png");
                    this.game.gameWorld.alertBoxImage = Image.createImage("/alertbox.png");
                    this.game.gameWorld.fuelContImage = Image.createImage("/fuelcont.png");
                    this.game.gameWorld.hullContImage = Image.createImage("/hullcont.png");
                    this.game.gameWorld.fuelFillImage = Image.createImage("/fuelfill.png");
                    this.game.gameWorld.hullFillImage = Image.createImage("/hullfill.png");
                    this.game.gameWorld.fuelSurfaceImage = Image.createImage("/fuelsurface.png");
                    this.game.gameWorld.hullSurfaceImage = Image.createImage("/hullsurface.png");
                    this.game.gameWorld.grassImage = Image.createImage("/grass.png");
                    ++this.loadStep;
                    break;
                }
                case 4: {
                    this.game.gameWorld.fuelIndicatorImage = Image.createImage("/fuelindicator.png");
                    this.game.gameWorld.hullIndicatorImage = Image.createImage("/hullindicator.png");
                    // One index fills both arrays, so hbtImages must be at least as long as
                    // btImages, or the batch throws and repeats.
                    for (int m = 0; m < this.game.gameWorld.btImages.length; ++m) {
                        this.game.gameWorld.btImages[m] = Image.createImage("/bt_" + m + ".png");
                        this.game.gameWorld.hbtImages[m] = Image.createImage("/hbt_" + m + ".png");
                    }
                    ++this.loadStep;
                    break;
                }
                case 5: {
                    for (int n = 0; n < this.game.gameWorld.tileBImages.length; ++n) {
                        this.game.gameWorld.tileBImages[n] = Image.createImage("/tileb" + n + ".png");
                    }
                    this.game.gameWorld.sunImage = Image.createImage("/sun.png");
                    this.game.gameWorld.moonImage = Image.createImage("/moon.png");
                    this.game.gameWorld.arrowImage = Image.createImage("/arrow.png");
                    // This loop variable shadows the field, so this.loadStep is unchanged until
                    // the increment after the loop.
                    for (int loadStep = 0; loadStep < this.game.gameWorld.saveImages.length; ++loadStep) {
                        this.game.gameWorld.saveImages[loadStep] = Image.createImage("/save" + loadStep + ".png");
                    }
                    ++this.loadStep;
                    break;
                }
                case 6: {
                    // Step 6 loads nothing and never increments, so the bar stays full while the
                    // screen changes.
                    this.game.screenState = 20;
                    break;
                }
            }
            // Each batch asks for another paint, which runs renderLoading again and loads the next
            // batch.
            this.game.repaint();
        }
        catch (Exception ex3) {
            System.out.println("Exception in loading Images at " + this.loadStep);
        }
    }
    
    /**
     * Shows only a width by height window of the image at (x, y), with source pixel
     * (srcX, srcY) at its top-left. Afterwards the clip is reset to the full 128x160 screen.
     */
    private static void drawClipped(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, 128, 160);
    }
    
    /**
     * Highlights the selected row by copying an 11-pixel strip of menuOverlay onto the same row.
     * Row i goes to screen y 41 + 11i from source y 11i, so menuIndex 2 draws source rows 22 to 32
     * at y 63.
     */
    public final void drawSaveMenu(final Graphics graphics) {
        this.drawBackdrop(graphics);
        graphics.setFont(this.smallFont);
        // With the default lineHeight of 14 this gives 32.
        this.textY = 6 + this.lineHeight + 12;
        drawClipped(graphics, this.menuOverlay, 10, 41 + this.game.menuIndex * 11, 0, this.game.menuIndex * 11, this.menuOverlay.getWidth(), 11);
        graphics.setClip(0, 0, 128, 160);
        // The colour depends only on whether row 1 is selected; it applies to the sound bars or
        // the mute mark drawn next.
        if (this.game.menuIndex == 1) {
            graphics.setColor(66, 116, 60);
        }
        else {
            graphics.setColor(50, 223, 44);
        }
        if (this.game.midlet.isSoundPlaying) {
            // One bar per volume level, each 3 pixels to the right and growing 1 pixel up and 2
            // pixels taller. Bar i starts at x 61 + 3i and y 54 - i with height 5 + 2i, so bar 2
            // is at (67, 52) and 9 pixels tall.
            for (int i = 0; i < MainCanvas.soundVolume; ++i) {
                graphics.fillRect(58 + i * 3 + 3, 54 - i, 2, 5 + 2 * i);
            }
        }
        else {
            graphics.drawLine(47, 55, 52, 59);
            graphics.drawLine(47, 54, 52, 59);
            graphics.drawLine(47, 54, 52, 59);
        }
        // The alert box is centred on the screen, and its text is raised by half the height of
        // menuScreen's title font.
        if (this.game.infoVisible) {
            graphics.drawImage(this.game.gameWorld.alertBoxImage, 64, 80, 3);
            GameUtil.drawCenteredText(graphics, "No Saved Game!", 64, 80 - this.game.menuScreen.titleFont.getHeight() / 2, 0, 17);
        }
    }
    
    /**
     * Shared background for the save menu and exit prompt; it leaves the colour set to black.
     */
    private void drawBackdrop(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(this.splashImage, 64, 80, 3);
        graphics.drawImage(this.menuBackground, 1, 20, 20);
        // frameIndex picks both the spark image and its position. When flipDirection is false the
        // spark moves 8 right and 10 up, so frame 2 is drawn at (110, 46) instead of (102, 56).
        if (this.flipDirection) {
            graphics.drawImage(this.sparkImages[this.frameIndex], this.menuX[this.frameIndex], this.menuY[this.frameIndex], 20);
        }
        else {
            graphics.drawImage(this.sparkImages[this.frameIndex], this.menuX[this.frameIndex] + 8, this.menuY[this.frameIndex] - 10, 20);
        }
        // Copies a 3x3 cell of the lights image, with no transform, to x regionY[regionIndex] and
        // y 136. For example, regionIndex 3 takes source column 9 and draws it at (88, 136).
        graphics.drawRegion(this.lightsImage, this.regionX[this.regionIndex], 0, 3, 3, 0, this.regionY[this.regionIndex], 136, 20);
    }
    
    public final void drawPressJoystick(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(this.splashImage, 64, 80, 3);
        graphics.setColor(50, 223, 44);
        graphics.setFont(this.plainFont);
        // Anchor 33 is bottom and horizontal centre, so the text's bottom edge sits at y 158.
        graphics.drawString("Press Joystick", 64, 158, 33);
    }
    
    public final void drawJumpScreen(final Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(this.jumpImage, 64, 80, 3);
    }
    
    /**
     * Anchor 36 places left labels by their bottom-left corner and anchor 40 places right labels
     * by their bottom-right corner, pinning both to the screen's bottom corners.
     */
    public final void drawSoftKeys(final Graphics graphics, final boolean bothKeys) {
        graphics.setColor(50, 223, 44);
        graphics.setFont(this.smallFont);
        // With bothKeys set, screens other than 6, 0 and 7 get Select and Back.
        if (bothKeys && this.game.screenState != 6 && this.game.screenState != 0 && this.game.screenState != 7) {
            graphics.drawString("Select", 2, 159, 36);
            graphics.drawString("Back", 126, 160, 40);
        }
        else if (bothKeys && (this.game.screenState == 6 || this.game.screenState == 0 || (this.game.screenState == 7 && (this.exitPending || (this.game.gameWorld.endlessMode && this.game.gameWorld.modeCode == 4) || this.game.gameWorld.gameOverShown)))) {
            // Over the game-over view the keys read Menu and Continue unless menuScreen has an
            // exit pending; in that case the exit question's Yes and No take over.
            if (this.game.gameWorld.gameOverShown && !this.game.menuScreen.exitPending) {
                graphics.drawString("Menu", 2, 159, 36);
                graphics.drawString("Continue", 126, 160, 40);
            }
            else {
                graphics.drawString("Yes", 2, 159, 36);
                graphics.drawString("No", 126, 160, 40);
            }
        }
        else if (this.game.screenState == 3 || this.game.screenState == 4 || (this.game.screenState == 7 && this.game.gameWorld.endlessMode)) {
            graphics.drawString("Back", 126, 159, 40);
        }
        else {
            graphics.drawString("Select", 2, 159, 36);
        }
    }
    
    public final void drawExitConfirm(final Graphics graphics) {
        graphics.setColor(50, 223, 44);
        this.drawBackdrop(graphics);
        graphics.setFont(this.smallFont);
        // The two lines sit at y 32 and 46 with the default lineHeight.
        this.textY = 6 + this.lineHeight + 12;
        graphics.drawString("Do You Really", 64, this.textY, 17);
        this.textY += this.lineHeight;
        graphics.drawString("Want To Exit?", 64, this.textY, 17);
        this.drawSoftKeys(graphics, true);
    }
    
    /**
     * Must run once per frame. All screen timers here count ticks, and only the spark animation
     * also checks the clock.
     */
    public final void update() {
        ++this.tick;
        if (this.tick > 1000) {
            this.tick = 0;
        }
        if (this.game.screenState == 2) {
            // timer rises every 5th tick. After 21 steps, about 105 ticks, the bonus counters
            // clear and the sequence must start again.
            if (this.game.secretInProgress && !this.game.bonusActive && this.tick % 5 == 0) {
                ++this.timer;
                if (this.timer > 20) {
                    this.resetCounters();
                    this.game.secretInProgress = false;
                    this.timer = 0;
                }
            }
            // A frame can change only on every third tick, and only once the clock allows it.
            // Frames 0 to 2 each wait over 100 ms, frame 3 waits over 40 ms, and frame 4 moves on
            // at once, wraps to 0 and may flip the spark's side.
            if (this.tick % 3 == 0) {
                if (this.frameIndex < 3) {
                    if (System.currentTimeMillis() - this.lastFrameTime > 100L) {
                        this.lastFrameTime = System.currentTimeMillis();
                        ++this.frameIndex;
                    }
                }
                else if (this.frameIndex >= 3 && this.frameIndex < 4) {
                    if (System.currentTimeMillis() - this.lastFrameTime > 40L) {
                        this.lastFrameTime = System.currentTimeMillis();
                        ++this.frameIndex;
                    }
                }
                else if (this.frameIndex >= 4 && this.frameIndex < 5) {
                    ++this.frameIndex;
                    if (this.frameIndex >= 5) {
                        this.frameIndex = 0;
                        int nextFlip;
                        // A result of 0 switches flipDirection and any other result keeps it.
                        if (GameUtil.randomInt(0, 1) == 0) {
                            if (!this.flipDirection) {
                                nextFlip = 1;
                            }
                            else {
                                nextFlip = 0;
                            }
                        }
                        else if (this.flipDirection) {
                            nextFlip = 1;
                        }
                        else {
                            nextFlip = 0;
                        }
                        this.flipDirection = (nextFlip != 0);
                    }
                }
            }
            // The lights cell is picked again at random every third tick, independent of the
            // spark.
            if (this.tick % 3 == 0) {
                this.regionIndex = GameUtil.randomInt(0, 5);
            }
        }
        else if (this.game.screenState == -2) {
            if (this.tick % 3 == 0) {
                ++this.stateTimer;
            }
            // At 15 steps, about 45 ticks, the screen moves on. stateTimer goes back to 0 so the
            // next screen counts its own 15 steps.
            if (this.stateTimer >= 15) {
                this.stateTimer = 0;
                this.game.screenState = -1;
            }
        }
        else if (this.game.screenState == -1) {
            if (this.tick % 3 == 0) {
                ++this.stateTimer;
            }
            if (this.stateTimer >= 15) {
                // stateTimer starts again, so the loading screen has its full time for the batches.
                this.stateTimer = 0;
                this.releaseIntroImages();
                System.gc();
                this.game.screenState = 20;
            }
        }
        else if (this.game.screenState == 20) {
            if (this.tick % 3 == 0) {
                ++this.stateTimer;
            }
            // Nothing resets stateTimer here, so after this switch it stays at 15 or more.
            if (this.stateTimer >= 15) {
                this.game.screenState = 0;
            }
        }
    }
    
    /**
     * Zeroes the four stages of the main-menu secret key sequence.
     */
    private void resetCounters() {
        this.game.secretStage0 = 0;
        this.game.secretStage1 = 0;
        this.game.secretStage2 = 0;
        this.game.secretStage3 = 0;
    }
    
    public final void drawEnableSound(final Graphics graphics) {
        // Showing this prompt clears the game's paused flag on every draw.
        this.game.paused = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(this.game.gameWorld.alertBoxImage, 64, 80, 3);
        graphics.setFont(this.smallFont);
        graphics.setColor(50, 223, 44);
        // Centres the single line on the alert box by raising it half a font height, then lowering
        // it 2 pixels.
        graphics.drawString("Enable Sound ?", 64, 80 - (this.smallFont.getHeight() >> 1) + 2, 17);
        this.drawSoftKeys(graphics, true);
    }
    
    public final void drawPauseMenu(final Graphics graphics) {
        final Font font = Font.getFont(0, 0, 8);
        graphics.setFont(font);
        // Menu rows are spaced a font height plus 4 apart, and the block is centred around y 72.
        // For example, with 5 rows and a font height of 12, row 0 is at 80 - 30 - 8 = 42 and each
        // next row is 16 lower.
        if (this.pauseMenuShown) {
            graphics.setColor(0);
            graphics.drawImage(this.game.gameWorld.messageBoxImage, 64, 80, 3);
            if (this.game.gameWorld.compactMenu) {
                Renderer.menuCount = 4;
            }
            else {
                Renderer.menuCount = 5;
            }
            // The second colour call wins, so the selected row is drawn in 50,223,44 and the
            // others in 66,116,60.
            for (int i = 0; i < Renderer.menuCount; ++i) {
                if (i == this.selectedIndex) {
                    graphics.setColor(121, 255, 0);
                    graphics.setColor(50, 223, 44);
                }
                else {
                    graphics.setColor(66, 116, 60);
                }
                if (!this.game.gameWorld.compactMenu) {
                    if (i == 2) {
                        // Sound is row 2 in the full menu, and the current volume name is
                        // appended. At volume 2 this gives "< Sound Medium >".
                        graphics.drawString("< " + this.menuLabels[2][i] + this.soundLevelNames[MainCanvas.soundVolume] + " >", 64, 80 - font.getHeight() * Renderer.menuCount / 2 + 2 * (font.getHeight() + 4) - 8, 17);
                    }
                    else {
                        graphics.drawString(this.menuLabels[2][i], 64, 80 - font.getHeight() * Renderer.menuCount / 2 + i * (font.getHeight() + 4) - 8, 17);
                    }
                }
                else if (i == 1) {
                    graphics.drawString("< " + this.menuLabels[2][2] + this.soundLevelNames[MainCanvas.soundVolume] + " >", 64, 80 - font.getHeight() * Renderer.menuCount / 2 + 1 * (font.getHeight() + 4) - 8, 17);
                }
                else {
                    graphics.drawString(this.menuLabels[2][i + 1], 64, 80 - font.getHeight() * Renderer.menuCount / 2 + i * (font.getHeight() + 4) - 8, 17);
                }
            }
            graphics.setColor(50, 223, 44);
            this.drawSoftKeys(graphics, false);
        }
        // The exit question is drawn only when the pause list is hidden, so the two never overlap.
        if (this.exitPending && !this.pauseMenuShown) {
            if (this.exitCurrentGame) {
                graphics.setColor(0);
                graphics.drawImage(this.game.gameWorld.alertBoxImage, 64, 80, 3);
                graphics.setFont(this.smallFont);
                graphics.setColor(50, 223, 44);
                graphics.drawString("Exit", 64, 64, 17);
                graphics.drawString("Current Game?", 64, 76, 17);
            }
            else {
                graphics.setColor(0);
                graphics.drawImage(this.game.gameWorld.alertBoxImage, 64, 80, 3);
                graphics.setFont(this.smallFont);
                graphics.setColor(50, 223, 44);
                graphics.drawString("Confirm Exit?", 64, 80 - (this.smallFont.getHeight() >> 1), 17);
            }
            this.drawSoftKeys(graphics, true);
        }
    }
    
    public final void drawIntro(final Graphics graphics) {
        graphics.setColor(25, 76, 127);
        graphics.fillRect(0, 0, 128, 160);
        // Frames 0 to 7 follow stateTimer and later counts hold frame 8. For example, stateTimer 5
        // draws introImages[5] with its top at y 65, and counts 8 to 14 all draw frame 8 at y 68.
        if (this.stateTimer < 8) {
            graphics.drawImage(this.introImages[this.stateTimer], 64, this.frameY[this.stateTimer], 17);
        }
        else {
            graphics.drawImage(this.introImages[8], 64, this.frameY[8], 17);
        }
    }
    
    private void loadIntroImages() {
        try {
            // One try covers the whole loop, so the first missing frame leaves it and all later
            // slots null.
            for (int i = 0; i < 9; ++i) {
                this.introImages[i] = Image.createImage("/miniclipImages" + i + ".png");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Dropping all nine frames lets their memory be collected before the next screen; drawIntro
     * must not run afterwards.
     */
    private void releaseIntroImages() {
        for (int i = 0; i < 9; ++i) {
            this.introImages[i] = null;
            System.gc();
        }
    }
    
    /**
     * Draws exactly what drawFillScreenAgain draws: a solid background, the game's text box, then
     * a single soft key.
     */
    public final void drawFillScreen(final Graphics graphics) {
        graphics.setColor(55, 81, 2);
        graphics.fillRect(0, 0, 128, 160);
        this.game.drawTextBox(graphics, 0, 0, Graphics.HCENTER, Graphics.HCENTER, 5603586, 0);
        this.drawSoftKeys(graphics, false);
    }
    
    public final void drawFillScreenAgain(final Graphics graphics) {
        graphics.setColor(55, 81, 2);
        graphics.fillRect(0, 0, 128, 160);
        this.game.drawTextBox(graphics, 0, 0, Graphics.HCENTER, Graphics.HCENTER, 5603586, 0);
        this.drawSoftKeys(graphics, false);
    }
    
    /**
     * Scores are stored in blocks of five slots per level, so level n uses slots 5(n-1) to 5n-1;
     * for example, level 3 uses slots 10 to 14. The sort works in place, so each draw also
     * reorders the game's stored arrays.
     */
    public final void drawHighScores(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        final Font font = Font.getFont(0, 1, 0);
        graphics.setColor(50, 223, 44);
        graphics.setFont(font);
        graphics.drawString("HIGH SCORE", 64, 36, 17);
        final Font font2 = Font.getFont(0, 0, 8);
        graphics.setFont(font2);
        font2.stringWidth("HIGH SCORE");
        int rowY = 54;
        int length = 0;
        // The empty message and the sort below look at the five slots of the level shown.
        final int first = 5 * (this.game.selectedLevel - 1);
        if (this.game.highScoreNames[first] == null) {
            graphics.setFont(font2);
            graphics.setColor(50, 223, 44);
            graphics.drawString("NO SCORES EXIST", 64, 80, 17);
        }
        // Counts leading non-null names among those slots. This stops at the first null or after 5.
        while (this.game.highScoreNames[first + length] != null) {
            ++length;
            if (length == 5) {
                break;
            }
        }
        int slot = first;
        int i;
        int score;
        String name;
        // Selection sort, descending, that swaps names together with scores. It only covers the
        // counted slots of the level shown.
        while (slot < first + length - 1) {
            for (i = slot + 1; i < first + length; ++i) {
                if (this.game.highScores[i] > this.game.highScores[slot]) {
                    score = this.game.highScores[slot];
                    this.game.highScores[slot] = this.game.highScores[i];
                    this.game.highScores[i] = score;
                    name = this.game.highScoreNames[slot];
                    this.game.highScoreNames[slot] = this.game.highScoreNames[i];
                    this.game.highScoreNames[i] = name;
                }
            }
            ++slot;
        }
        if (this.game.selectedLevel == 1) {
            // Each level draws all non-null names in its block, 15 pixels apart from y 54, with
            // the score column at x 80.
            for (i = 0; i < 5; ++i) {
                if (this.game.highScoreNames[i] != null) {
                    graphics.drawString(this.game.highScoreNames[i], 25, rowY, 20);
                    graphics.drawString(": " + this.game.highScores[i], 80, rowY, 20);
                    rowY += 15;
                }
            }
        }
        else if (this.game.selectedLevel == 2) {
            for (i = 5; i < 10; ++i) {
                if (this.game.highScoreNames[i] != null) {
                    graphics.drawString(this.game.highScoreNames[i], 25, rowY, 20);
                    graphics.drawString(": " + this.game.highScores[i], 80, rowY, 20);
                    rowY += 15;
                }
            }
        }
        else if (this.game.selectedLevel == 3) {
            for (i = 10; i < 15; ++i) {
                if (this.game.highScoreNames[i] != null) {
                    graphics.drawString(this.game.highScoreNames[i], 25, rowY, 20);
                    graphics.drawString(": " + this.game.highScores[i], 80, rowY, 20);
                    rowY += 15;
                }
            }
        }
        else if (this.game.selectedLevel == 4) {
            for (i = 15; i < 20; ++i) {
                if (this.game.highScoreNames[i] != null) {
                    graphics.drawString(this.game.highScoreNames[i], 25, rowY, 20);
                    graphics.drawString(": " + this.game.highScores[i], 80, rowY, 20);
                    rowY += 15;
                }
            }
        }
        else if (this.game.selectedLevel == 5) {
            for (i = 20; i < 25; ++i) {
                if (this.game.highScoreNames[i] != null) {
                    graphics.drawString(this.game.highScoreNames[i], 25, rowY, 20);
                    graphics.drawString(": " + this.game.highScores[i], 80, rowY, 20);
                    rowY += 15;
                }
            }
        }
        graphics.setColor(50, 223, 44);
        // The arrow marks drawn below depend on scoreCount and the level shown.
        if (this.game.midlet.prefs.scoreCount >= 6 && this.game.midlet.prefs.scoreCount <= 25 && this.game.selectedLevel == 1) {
            // A mark narrowing downward at x 65 to 69 appears on level 1 once scoreCount is 6 to
            // 25.
            graphics.drawRect(65, 151, 5, 1);
            graphics.drawRect(66, 152, 3, 1);
            graphics.drawRect(67, 153, 1, 1);
        }
        else if ((this.game.midlet.prefs.scoreCount >= 21 && this.game.midlet.prefs.scoreCount <= 25 && this.game.selectedLevel == 5) || (this.game.midlet.prefs.scoreCount >= 16 && this.game.midlet.prefs.scoreCount <= 20 && this.game.selectedLevel == 4) || (this.game.midlet.prefs.scoreCount >= 11 && this.game.midlet.prefs.scoreCount <= 15 && this.game.selectedLevel == 3) || (this.game.midlet.prefs.scoreCount >= 6 && this.game.midlet.prefs.scoreCount <= 10 && this.game.selectedLevel == 2)) {
            // A mark narrowing upward at x 61 to 65 appears alone when scoreCount falls in the
            // shown level's own five-slot range. For example, scoreCount 14 on level 3 shows this
            // mark only.
            graphics.drawRect(63, 151, 1, 1);
            graphics.drawRect(62, 152, 3, 1);
            graphics.drawRect(61, 153, 5, 1);
        }
        else if (this.game.midlet.prefs.scoreCount >= 6 && this.game.midlet.prefs.scoreCount <= 20 && (this.game.selectedLevel == 2 || this.game.selectedLevel == 3 || this.game.selectedLevel == 4)) {
            // Levels 2 to 4 with scoreCount 6 to 20 outside their own range get both marks. For
            // example, scoreCount 14 on level 2 fails the 6 to 10 test above and lands here.
            graphics.drawRect(59, 151, 1, 1);
            graphics.drawRect(58, 152, 3, 1);
            graphics.drawRect(57, 153, 5, 1);
            graphics.drawRect(65, 151, 5, 1);
            graphics.drawRect(66, 152, 3, 1);
            graphics.drawRect(67, 153, 1, 1);
        }
        graphics.setColor(50, 223, 44);
        graphics.setFont(Font.getFont(0, 1, 8));
        graphics.drawString("Menu", 126, 159, 40);
    }
}
