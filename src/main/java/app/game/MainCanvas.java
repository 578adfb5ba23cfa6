package app.game;

import com.codeglue.spongebob.SpongebobMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The main top-level canvas, manages level progression. */
public final class MainCanvas extends GameView {

    /** The wave table. */
    private static final int[] WAVE_TABLE = { 0, 0, 1, 2, 3, 3, 2, 1 };
    /** The wave length in fixed pt. */
    private static final int WAVE_LENGTH = WAVE_TABLE.length << 10;
    /** The width of the loading progress bar. */
    private static final int PROGRESS_INNER_WIDTH = screenWidth - 4;
    /** The x position of the loading progress bar. */
    private static final int PROGRESS_X = (screenWidth - PROGRESS_INNER_WIDTH) >> 1;
    /** The y position of the loading progress bar. */
    private static final int PROGRESS_Y = screenHeight - 10 - 2;
    /** The text wrapping width, in pixels. */
    public static final int TEXT_WIDTH = (screenWidth * 9) / 10;
    /** The remembered selection for each menu. */
    private static final byte[] CHOICES = new byte[27];

    /** The filenames of the splash screens. */
    private static final String[] SPLASH_PATHS = {
        "/s1.png", "/s2.png", "/s3.png", "/s4.png"
    };

    /** The target y position of the logo, in fixed pt. */
    private static int LOGO_TARGET_Y;
    /** The target x position of the ms image, in fixed pt. */
    private static int MS_TARGET_X;
    /** The target x position of the mp image, in fixed pt. */
    private static int MP_TARGET_X;
    /** The x position of the mgp image, in fixed pt. */
    private static int MGP_X;
    /** The target y position of the mgp image, in fixed pt. */
    private static int MGP_TARGET_Y;
    /** The target y position of the mc image, in fixed pt. */
    private static int MC_TARGET_Y;

    // Enumeration of game states.
    private static final int STATE_SPLASH = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_MENU = 2;
    private static final int STATE_LEVEL = 3;

    // Enumeration of shared ids; ACTION_SELECT is also the menu track.
    public static int constCounter = -1;
    /**
     * Also used as the track id for sound.play and sound.isTrackPlaying.
     */
    public static final int ACTION_SELECT = ++constCounter;
    static {
        // One value is skipped after the first id.
        constCounter++;
    }
    /**
     * Static initializers run in source order, so the block above must stay between these lines:
     * ACTION_SELECT is 0, the block skips 1, and ACTION_BACK through ACTION_QUIT take 2 to 15.
     */
    public static final int ACTION_BACK = ++constCounter;
    public static final int ACTION_UP = ++constCounter;
    public static final int ACTION_DOWN = ++constCounter;
    public static final int ACTION_LEFT = ++constCounter;
    public static final int ACTION_RIGHT = ++constCounter;
    public static final int ACTION_FIRE = ++constCounter;
    public static final int ACTION_PAUSE = ++constCounter;
    public static final int ACTION_MENU = ++constCounter;
    public static final int ACTION_START = ++constCounter;
    public static final int ACTION_HELP = ++constCounter;
    public static final int ACTION_OPTION = ++constCounter;
    public static final int ACTION_SOUND = ++constCounter;
    public static final int ACTION_EXTRA = ++constCounter;
    public static final int ACTION_QUIT = ++constCounter;

    /** The current step we are in when loading assets. */
    private int loadStep;
    /** The pointer sprite. */
    public SpriteSheet pointerSprite;
    /** The sine wave position, in fixed pt. */
    private int wavePos;

    /** The title image. */
    public Image titleImage;
    /** The current language code. */
    private String lang;
    /** The version. */
    private String version;
    /** Whether the game has been started at least once. */
    private boolean gameStarted;

    /** The current menu. */
    private int state;
    /** The index of the current splash screen. */
    private int splashIndex;
    /** The splash image. */
    private Image splashImage;
    /** The app logo. */
    private Image logoImage;

    /** The menu background image. */
    private Image backgroundImage;

    /** The walker sprite. */
    public SpriteSheet walkerSprite;
    /** The menu's background tile map. */
    public TileMap tileMap;

    // Intro graphics.
    /** The intro logo y position, in fixed pt. */
    private int logoY;
    /** The y speed of the logo. */
    private int logoVelocity;
    /** The ms image x position, in fixed pt. */
    private int msX;
    /** The mp image x position, in fixed pt. */
    private int mpX;
    /** The mgp image y position, in fixed pt. */
    private int mgpY;
    /** The mc image y position, in fixed pt. */
    private int mcY;
    /** The x speed of the ms image, in fixed pt. */
    private int msVelocity;
    /** The x speed of the mp image, in fixed pt. */
    private int mpVelocity;
    /** The y speed of the mgp image, in fixed pt. */
    private int mgpVelocity;
    /** The y speed of the mc image, in fixed pt. */
    private int mcVelocity;
    /** The mp image. */
    private Image mpImage;
    /** The ms image. */
    private Image msImage;
    /** The mc image. */
    private Image mcImage;
    /** The mgp image. */
    private Image mgpImage;

    /** The level scene: all five levels. */
    private BurgerLevel levelScene;
    /** The menu panel. */
    private MenuPanel menuPanel;
    /** The object list of menu options. */
    private ObjectList menuItems = new ObjectList(10);

    /** Whether level selection is enabled. */
    private boolean levelsUnlocked;
    /** The current game mode. */
    private int mode;
    /** The number of the level we're playing. */
    private int level;
    /** The number of remaining lives. */
    public int lives;
    /** The current stage. */
    private int stage;
    /** The score of the current run. */
    private int levelScore;
    /** The current high scores. */
    private int[] highScores = new int[6];
    /** The x position of the logo, in pixels. */
    private int logoX;
    /** The tile index map. */
    private byte[][] tileRows;

    /** Generic constructor. */
    public MainCanvas(SpongebobMidlet spongebob) {
        super(spongebob);

        // The version tags the saved record, so the fallback is needed for readState to match when
        // the JAD gives none.
        version = midlet.getAppProperty("MIDlet-Version");
        if (version == null || version.length() == 0) {
            version = "1.0.x";
        }

        levelScene = new BurgerLevel(this);
        menuPanel = new MenuPanel(this);
        menuPanel.setColors(0xe0ae00, 0xffffff, 0x000000);

        // Prepare the tile map for the menu background.
        int numColumns = screenWidth / 16;
        // Seven rows of 16 pixel tiles, one column per 16 pixels of width. A 176 pixel screen
        // gives 11 columns. The corner writes below need at least two columns; with none, the next
        // write throws.
        tileRows = new byte[7][numColumns];
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < numColumns; j++) {
                tileRows[i][j] = 20;
            }
        }
        // Top-left/-right tiles.
        tileRows[0][0] = 5;
        tileRows[0][numColumns - 1] = 4;
        // Bottom-left/-right.
        tileRows[6][0] = 7;
        tileRows[6][numColumns - 1] = 6;

        for (int j = 1; j < numColumns - 1; j++) {
            tileRows[0][j] = (byte) randomInt(4);
            tileRows[6][j] = (byte) (8 + randomInt(4));
        }

        for (int i = 1; i < 6; i++) {
            // Clearing the low bit makes each left edge tile even, and the right edge uses the
            // next odd tile, so the two sides always form a pair. For example 12 + 5 = 17 becomes
            // 16, with 17 on the right.
            tileRows[i][0] = (byte) ((12 + randomInt(8)) & ~1);
            tileRows[i][numColumns - 1] = (byte) (tileRows[i][0] + 1);
        }

        // Get the target position from JAD properties.
        LOGO_TARGET_Y = getIntProperty("MENU_LOGO_Y", 1) << 10;
        // ms is drawn from its right edge, so this target lines its right edge up with the screen
        // edge.
        MS_TARGET_X = screenWidth << 10;
        MGP_X = getIntProperty("MENU_PLANKTON_X", 0) << 10;

        prepareSound();

        // Read the saved state, otherwise start from the defaults.
        if (!loadGame()) {
            loadSettings();
            saveGame();
        }

        // lang is set by now, either from the saved record or from loadSettings.
        Strings.setLanguage(lang);

        // Each softkey label is 90% of half the screen width: 79 pixels on a 176 pixel screen.
        setSoftkeyBar(9 * (screenWidth >> 1) / 10, fontHeight + 4);
        setState(STATE_SPLASH);
    }

    /** Prepares the sound player unless sound is disabled. */
    public final void prepareSound() {
        if (!Config.noSound) {
            sound.loadPlayer();
        }
    }

    /**
     * Load the given state, typically invoked before updating or rendering that
     * state.
     * @param state  the state to load assets for
     * @throws IOException  if an error occurs loading assets
     */
    public final void loadState(int state) throws IOException {
        switch (state) {
        case STATE_SPLASH:
            // Prepare for the splash screens.
            splashIndex = 0;
            splashImage = Image.createImage(SPLASH_PATHS[splashIndex]);
            backgroundImage = Image.createImage("/s0.png");
            stateTime = 0;
            break;
        case STATE_LOADING:
            // Prepare for the main loading.
            loadStep = 0;
            break;
        case STATE_MENU:
            // Check the sound value again, restart the track if necessary.
            synchronized (sound) {
                prepareSound();
                // Here state is the parameter and this.state the menu page. No track starts before
                // a language has been chosen, nor when entering the level intro page.
                if (gameStarted && this.state != 20) {
                    sound.play(ACTION_SELECT, -1);
                }
            }

            // The last splash image also serves as the menu backdrop when none is loaded.
            if (splashImage == null) {
                int lastIndex = SPLASH_PATHS.length - 1;
                splashImage = Image.createImage(SPLASH_PATHS[lastIndex]);
            }

            // Add the walker to the tile map.
            if (walkerSprite == null) {
                Image spriteImage = Image.createImage("/wk.png");
                walkerSprite = new SpriteSheet(spriteImage, 16, 16, 0, 0);
                tileMap = new TileMap();
                tileMap.setTiles(tileRows);
                tileMap.placeSprite(0, 1, 0, 0, walkerSprite);
            }

            // Also clear out the choices.
            for (int i = 0; i < CHOICES.length; i++) {
                CHOICES[i] = 0;
            }
            break;
        case STATE_LEVEL:
            levelScene.startLevel(level, stage, mode);
            break;
        }
    }

    /**
     * Unload the given state, typically invoked before switching to a new
     * state.
     * @param state  the state to unload assets for
     */
    public final void unloadState(int state) {
        switch (state) {
        case STATE_SPLASH:
            // Release the background.
            backgroundImage = null;
            break;
        case STATE_LOADING:
            break;
        case STATE_MENU:
            sound.halt();
            break;
        case STATE_LEVEL:
            sound.halt();
            levelScene.clearTileMap();
            break;
        }
    }

    /**
     * Advances the current state by the elapsed frame time.
     * @param millis  the number of milliseconds elapsed
     */
    public final void update(int millis) {
        // wavePos is fixed point with 10 fraction bits, and WAVE_LENGTH is 8 << 10 = 8192. At 15
        // units per millisecond one full cycle takes about 546 ms. The loop keeps wavePos in 0 to
        // 8191 even after a long frame.
        wavePos += millis * 15;
        while (wavePos >= WAVE_LENGTH) {
            wavePos -= WAVE_LENGTH;
        }

        // currentState is the game state (splash, loading, menu, level) kept by GameView; the
        // field named state is the id of the menu page shown and is a separate value.
        switch (currentState) {
        case STATE_SPLASH:
            updateSplash();
            break;
        case STATE_LOADING:
            updateLoading();
            break;
        case STATE_MENU:
            updateMenu(millis);
            break;
        case STATE_LEVEL:
            updateLevel(millis);
            break;
        }
    }

    /**
     * Renders the view into the given graphics context, including softkeys.
     * @param graphics  the graphics for renderings
     */
    public final void paintSoftkeys(Graphics graphics) {
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        switch (currentState) {
        case STATE_SPLASH:
            drawSplash(graphics);
            break;
        case STATE_LOADING:
            drawLoading(graphics);
            break;
        case STATE_MENU:
            drawMenu(graphics);
            break;
        case STATE_LEVEL:
            drawLevel(graphics);
            break;
        }

        // Softkeys are drawn last so they sit above every state.
        super.paintSoftkeys(graphics);
    }

    /**
     * Handles a change of focus.
     * @param focusGained  true to stop the sound, false to pause a running
     *        level
     */
    public final void onFocusChanged(boolean focusGained) {
        if (focusGained) {
            // Make sure no sound is playing.
            if (sound != null) {
                sound.halt();
            }
        } else {
            // Pause any current game.
            switch (currentState) {
            case STATE_SPLASH:
            case STATE_LOADING:
                break;
            case STATE_MENU:
                break;
            case STATE_LEVEL:
                prepareSound();
                levelScene.requestPause();
                break;
            }
        }
    }

    /**
     * Reads this state from the given input stream.
     * @param dataInput  the input stream
     */
    public final void readState(DataInputStream dataInput) throws IOException {
        // Read in the state values.
        String gameVersion = dataInput.readUTF();
        // The saved record is rejected unless its version matches this build exactly. Nothing is
        // assigned before the check, so a rejected record leaves the fields unchanged.
        if (gameVersion.equals(version)) {
            lang = dataInput.readUTF();
            sound.setSoundOn(dataInput.readBoolean());
            gameStarted = dataInput.readBoolean();
            levelsUnlocked = dataInput.readBoolean();

            // Now load the high scores.
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dataInput.readInt();
            }
        } else {
            // Version is wrong, throw an exception.
            throw new IOException("Wrong version");
        }
    }

    /**
     * Writes this state to the given output stream.
     * @param dataOutput  the output stream
     */
    public final void writeState(DataOutputStream dataOutput) throws IOException {
        // The write order must match readState field for field: version, language, sound flag,
        // started flag, unlock flag, then the six scores. The version goes first so readState can
        // reject an old layout before reading the rest.
        dataOutput.writeUTF(version);
        dataOutput.writeUTF(lang);
        dataOutput.writeBoolean(sound.soundOn);
        dataOutput.writeBoolean(gameStarted);
        dataOutput.writeBoolean(levelsUnlocked);

        // Save the high scores.
        for (int i = 0; i < highScores.length; i++) {
            dataOutput.writeInt(highScores[i]);
        }
    }

    // Private methods.

    /** Loads the app settings and other state variables. */
    private void loadSettings() {
        lang = "en";
        gameStarted = false;
        resetSettings();

        // Only a Sound property of OFF, in any case, turns sound off; a missing property leaves it
        // on. A Cheat property of ON unlocks level selection.
        String value = midlet.getAppProperty("Sound");
        if (value != null && value.toUpperCase().equals("OFF")) {
            sound.setSoundOn(false);
        } else {
            sound.setSoundOn(true);
        }

        value = midlet.getAppProperty("Cheat");
        if (value != null && value.toUpperCase().equals("ON")) {
            levelsUnlocked = true;
        }
    }

    /** Resets the app settings that we store. */
    private void resetSettings() {
        // Reset the high scores.
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 0;
        }

        levelsUnlocked = false;
    }

    /** Updates the splash screen state. */
    private void updateSplash() {
        // Each splash stays 3 seconds, or 1 second when a key is pressed. After the last one no
        // image is loaded, so the loading screen keeps the last splash behind the bar.
        if (stateTime > 3000 || (stateTime > 1000 && keysPressed > 0)) {
            splashIndex++;
            stateTime = 0;
            if (splashIndex == SPLASH_PATHS.length) {
                setState(STATE_LOADING);
            } else {
                try {
                    splashImage = Image.createImage(SPLASH_PATHS[splashIndex]);
                } catch (IOException ioe) {
                    // Ignored, just show previous splash screen.
                }
            }
        }
    }

    /**
     * Render the splash screen to the given graphics context.
     * @param graphics  the graphics
     */
    private void drawSplash(Graphics graphics) {
        if (splashImage != null) {
            graphics.drawImage(splashImage,
                (screenWidth >> 1), (screenHeight >> 1),
                Graphics.VCENTER | Graphics.HCENTER);

            // The third splash screen also shows the background image.
            if (splashIndex == 2) {
                graphics.drawImage(backgroundImage,
                    (screenWidth >> 1), screenHeight - 3,
                    Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /** Loads the graphics. */
    private void updateLoading() {
        try {
            switch (loadStep) {
            case 0:
                try {
                    logoImage = Image.createImage("/l.png");
                } catch (IOException ioe) {
                    logoImage = null;
                }
                break;
            case 1:
            case 5:
                break;
            case 2:
                Image spriteImage = Image.createImage("/a.png");
                pointerSprite = new SpriteSheet(spriteImage, 12, 11, 0, 0);
                break;
            case 3:
                backgroundImage = Image.createImage("/bg2.png");
                break;
            case 4:
                titleImage = Image.createImage("/si.png");
                msImage = Image.createImage("/ms.png");
                mpImage = Image.createImage("/mp.png");
                mgpImage = Image.createImage("/mgp.png");
                mcImage = Image.createImage("/mc.png");

                // mc is drawn from its top edge, so this target puts its bottom at the screen
                // bottom. mgp is drawn from its bottom edge and stops halfway up the mc image.
                MC_TARGET_Y = (screenHeight - mcImage.getHeight()) << 10;
                // mp is drawn from its right edge and stops 5/8 of the ms width left of the screen
                // edge. An 80 pixel ms on a 176 pixel screen gives 176 - 40 - 10 = 126.
                MP_TARGET_X = (screenWidth
                    - (msImage.getWidth() >> 1)
                    - (msImage.getWidth() >> 3)) << 10;
                MGP_TARGET_Y = (screenHeight - (mcImage.getHeight() >> 1)) << 10;
                mgpY = (screenHeight + mgpImage.getHeight()) << 10;
                break;
            default:
                // Loading is now complete, switch to the menu screen.
                if (loadStep == 27) {
                    menuPanel.titleImage = titleImage;
                    menuPanel.pointerSprite = pointerSprite;

                    if (!gameStarted) {
                        setMenu(26);
                    } else {
                        setMenu(0);
                    }
                    setState(STATE_MENU);
                } else {
                    // Load the next level asset.
                    if (levelScene.loadNextAsset()) {
                        loadStep = 27;
                    }
                }
            }

            // An IOException from any step jumps past this increment, so the same step runs again
            // on the next update. Step 0 catches its own error and moves on with no logo.
            if (loadStep < 27) {
                loadStep++;
            }
        } catch (IOException ioe) {
            // Ignored.
        }
    }

    /**
     * Render the loading screen.
     * @param graphics  the graphics
     */
    private void drawLoading(Graphics graphics) {
        drawSplash(graphics);

        graphics.setColor(0x8c9dff);
        // PROGRESS_X works out to 2 and PROGRESS_Y to 12 pixels above the bottom, so the 10 pixel
        // frame ends 2 pixels above the bottom edge.
        graphics.drawRect(PROGRESS_X, PROGRESS_Y, PROGRESS_INNER_WIDTH, 10);

        // The bar fills in proportion to loadStep out of 27. For a 176 pixel screen the inner
        // width is 172, so step 13 fills (168 * 13) / 27 = 80 pixels, and step 27 fills 169.
        int progressWidth = (PROGRESS_INNER_WIDTH - 4) * loadStep / 27;
        graphics.fillRect(PROGRESS_X + 2, PROGRESS_Y + 2, progressWidth + 1, 7);
    }

    /** Updates the menu state. */
    private void updateMenu(int millis) {
        // Swing everything in.
        if (mcY > MC_TARGET_Y) {
            // Velocity gains (1500 * millis) >> 10 per frame, about 1.46 per millisecond. A 16 ms
            // frame adds 23.
            mcVelocity += (1500 * millis) >> 10;
            mcY -= mcVelocity * millis;
            if (mcY < MC_TARGET_Y) {
                mcY = MC_TARGET_Y;
                // The minus applies before the shift, so this keeps about 29% of the speed with
                // the sign reversed and rounds toward negative infinity. A speed of 1000 becomes
                // -293.
                mcVelocity = -(mcVelocity * 300) >> 10;

                // Nudge down so it keeps bouncing.
                if (Math.abs(mcVelocity) > 40) {
                    // The one unit nudge keeps the position past the target, so the moving branch
                    // runs again. Once the rebound is 40 or less the piece rests exactly on the
                    // target and the next piece starts.
                    mcY++;
                }
            }
        } else if (mcY == MC_TARGET_Y) {
            if (mpX < MP_TARGET_X) {
                mpVelocity += (1500 * millis) >> 10;
                mpX += mpVelocity * millis;

                if (mpX > MP_TARGET_X) {
                    mpX = MP_TARGET_X;
                    mpVelocity = -(mpVelocity * 300) >> 10;

                    // Nudge left so it keeps bouncing.
                    if (Math.abs(mpVelocity) > 40) {
                        mpX--;
                    }
                }
            } else if (mpX == MP_TARGET_X) {
                if (msX < MS_TARGET_X) {
                    msVelocity += (1500 * millis) >> 10;
                    msX += msVelocity * millis;

                    if (msX > MS_TARGET_X) {
                        msX = MS_TARGET_X;
                        msVelocity = -(msVelocity * 300) >> 10;

                        // Nudge left so it keeps bouncing.
                        if (Math.abs(msVelocity) > 40) {
                            msX--;
                        }
                    }
                } else if (msX == MS_TARGET_X) {
                    if (mgpY > MGP_TARGET_Y) {
                        mgpVelocity -= (1500 * millis) >> 10;
                        mgpY += mgpVelocity * millis;

                        if (mgpY < MGP_TARGET_Y) {
                            mgpY = MGP_TARGET_Y;
                            mgpVelocity = -(mgpVelocity * 300) >> 10;

                            // Nudge down so it keeps bouncing.
                            if (Math.abs(mgpVelocity) > 40) {
                                mgpY++;
                            }
                        }
                    } else if (mgpY == MGP_TARGET_Y) {
                        // Drop the logo in, stopping just above its target.
                        if (logoY < LOGO_TARGET_Y) {
                            logoVelocity += (1500 * millis) >> 10;
                            logoY += logoVelocity * millis;

                            if (logoY > LOGO_TARGET_Y) {
                                // The logo is clamped one unit short of the target, so it never
                                // meets it and this branch runs every frame. It comes to rest on
                                // pixel row (LOGO_TARGET_Y >> 10) - 1.
                                logoY = LOGO_TARGET_Y - 1;
                                logoVelocity = -(logoVelocity * 300) >> 10;
                            }
                        }
                    }
                }
            }
        }

        // Let the menu panel handle the input.
        menuPanel.update(millis, keysPressed, keyState);

        // Handle setting of keys.
        if (menuPanel.isFinished() || state == 0) {
            showSoftkeys = true;

            if ((keysPressed & 0x30000) > 0) {
                // Confirming a choice.
                handleChoice(true);
            } else if ((keysPressed & 0x40000) > 0) {
                // Going back.
                handleChoice(false);
            }
        }

        // Restart the menu track if it has stopped.
        if (gameStarted && sound.soundOn && !midlet.paused
            && !sound.isTrackPlaying(ACTION_SELECT)) {
            prepareSound();
            sound.play(ACTION_SELECT, -1);
        }
    }

    /**
     * Renders the menu to the given graphics.
     * @param graphics  the graphics
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (splashImage != null) {
            graphics.drawImage(splashImage,
                (screenWidth >> 1), (screenHeight >> 1),
                Graphics.VCENTER | Graphics.HCENTER);
        }

        if (gameStarted) {
            graphics.drawImage(mgpImage, MGP_X >> 10, mgpY >> 10,
                Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawImage(mcImage, 0, mcY >> 10, 0);
            graphics.drawImage(mpImage, mpX >> 10, screenHeight,
                Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(msImage, msX >> 10, screenHeight,
                Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (logoImage != null) {
            // Tall logos go to the right edge, others are centered.
            logoX = logoImage.getWidth();
            // A logo taller than it is wide goes 1 pixel from the right edge; others are centred.
            // A 100 pixel wide logo on a 176 pixel screen starts at x = 38.
            logoX = (logoX < logoImage.getHeight()
                ? screenWidth - logoX - 1
                : (screenWidth - logoX) >> 1);
            graphics.drawImage(logoImage, logoX, logoY >> 10,
                Graphics.TOP | Graphics.LEFT);
        }

        // Draw the menu.
        menuPanel.paint(graphics);

        // Draw the background for the level intro menu.
        if (state == 20) {
            // Clear out other stuff.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage,
                    0, screenHeight - backgroundImage.getHeight(),
                    0);
            }
            tileMap.paint(graphics);

            menuPanel.paint(graphics);
        }
    }

    /** Updates the level state. */
    private void updateLevel(int millis) {
        levelScene.updateFrame(millis);
    }

    /**
     * Render the level screen.
     * @param graphics  the graphics
     */
    private void drawLevel(Graphics graphics) {
        levelScene.paintFrame(graphics);
    }

    /** Replaces the menu panel choices. */
    private void setMenu(int menu) {
        // Default softkey labels. Each case may replace them, and null leaves that softkey without
        // a label.
        String left = Strings.get(38);
        String right = Strings.get(30);

        int style = 0;
        menuItems.clear();

        switch (menu) {
        // Page 0 is the title screen with no panel items. It restarts the intro animation with
        // every piece off screen: the logo above the top, ms and mp past the left edge, mgp and mc
        // below the bottom.
        case 0:
            if (logoImage != null) {
                int logoHeight = logoImage.getHeight();
                logoY = -(logoHeight << 10);
                logoVelocity = 0;
            }
            msX = -(msImage.getWidth() << 10);
            mpX = -(mpImage.getWidth() << 10);
            if (mgpImage != null) {
                mgpY = (screenHeight + mgpImage.getHeight()) << 10;
            }
            mcY = screenHeight << 10;
            msVelocity = mpVelocity = mgpVelocity = mcVelocity = 0;
            menuPanel.reset();

            left = Strings.get(39);
            right = Strings.get(36);
            break;
        case 1:
            menuItems.add(Strings.get(71));
            menuItems.add(Strings.get(46));
            menuItems.add(Strings.get(53));
            menuItems.add(Strings.get(60));
            if (midlet.showMoreGames) {
                menuItems.add(getMoreGamesLabel());
            }
            menuItems.add(Strings.get(49));
            menuItems.add(Strings.get(41));
            menuItems.add(Strings.get(36));
            break;
        case 3:
            style = 1;
            menuItems.add(Strings.get(46));
            for (int i = 1; i < 6; i++) {
                menuItems.add(Strings.get(61 + i - 1));
            }
            break;
        case 4:
            style = 1;
            menuItems.add(Strings.get(53));
            menuItems.add(Strings.get(71));
            menuItems.add(Strings.get(46));
            break;
        case 5:
            style = 1;
            menuItems.add(Strings.get(60));
            if (sound.soundOn) {
                menuItems.add(Strings.get(70));
            } else {
                menuItems.add(Strings.get(69));
            }
            menuItems.add(Strings.get(67));
            menuItems.add(Strings.get(68));
            break;
        case 6:
            style = 1;
            menuItems.add(Strings.get(49));
            menuItems.add(Strings.get(51));
            menuItems.add(Strings.get(50));
            menuItems.add(Strings.get(52));
            break;
        case 7:
            style = 1;
            menuItems.add(Strings.get(41));
            menuItems.add(Strings.get(43));
            menuItems.add(Strings.get(44));
            menuItems.add(Strings.get(42));
            menuItems.add(Strings.get(45));
            break;
        case 8:
        case 9:
        case 24:
            // A confirmation dialog.
            menuItems.add(Strings.get(47));
            menuItems.add(Strings.get(72));
            menuItems.add(Strings.get(59));
            style = 1;
            break;
        case 10:
            menuItems.add(GameView.wrapText(Strings.get(77),
                TEXT_WIDTH));
            left = null;
            style = 2;
            break;
        case 11:
            menuItems.add(Strings.get(51));
            menuItems.add(GameView.wrapText(Strings.get(80),
                TEXT_WIDTH));
            left = null;
            style = 3;
            break;
        case 12:
            menuItems.add(Strings.get(50));
            menuItems.add(GameView.wrapText(Strings.get(79),
                TEXT_WIDTH));
            left = null;
            style = 3;
            break;
        case 13:
            menuItems.add(Strings.get(52));
            menuItems.add(GameView.wrapText(Strings.get(81),
                TEXT_WIDTH));
            left = null;
            style = 3;
            break;
        case 14:
            menuItems.add(Strings.get(43));
            menuItems.add(GameView.wrapText(Strings.get(74),
                TEXT_WIDTH));
            left = null;
            style = 3;
            break;
        case 15:
            menuItems.add(Strings.get(44));
            menuItems.add(GameView.wrapText(Strings.get(75),
                TEXT_WIDTH));
            left = null;
            style = 3;
            break;
        case 16:
            menuItems.add(Strings.get(42));
            menuItems.add(GameView.wrapText(Strings.get(73),
                TEXT_WIDTH + 10));
            left = null;
            style = 3;
            break;
        case 17:
            menuItems.add(Strings.get(45));
            menuItems.add(GameView.wrapText(Strings.getWithArgs(76,
                new String[] {
                    // Fill in the name, version and vendor.
                    midlet.getAppProperty("MIDlet-Name"),
                    midlet.getAppProperty("MIDlet-Version"),
                    midlet.getAppProperty("MIDlet-Vendor")
                }), TEXT_WIDTH));
            left = null;
            style = 3;
            break;
        case 18:
            menuItems.add(Strings.get(71));
            menuItems.add(Integer.toString(highScores[5]));
            left = null;
            style = 3;
            break;
        case 19:
            menuItems.add(Strings.get(46));
            for (int i = 1; i < 6; i++) {
                menuItems.add(Strings.get(61 + i - 1));
                menuItems.add(Integer.toString(highScores[i - 1]));
            }
            left = null;
            style = 3;
            break;
        case 20:
            menuItems.add(GameView.wrapText(Strings.get(85 + level
                - 1), TEXT_WIDTH));

            left = Strings.get(32);
            // The right softkey shows only on stage 0 when the mode is 1 or the level is 1.
            if (stage != 0 || (mode != 1 && level != 1)) {
                right = null;
            }

            try {
                if (level == 5) {
                    backgroundImage = Image.createImage("/bg3.png");
                } else {
                    backgroundImage = Image.createImage("/bg2.png");
                }
            } catch (IOException ioe) {
                // Keep the previous background.
            }
            menuPanel.clear();
            // The panel is shown here, centred on the seven tile rows: with 16 pixel tiles the
            // centre is at y = 56. The last argument limits the lines that fit in the five inner
            // rows. A 12 pixel font gives 80 / 16 = 5 lines. The show at the end of setMenu skips
            // page 20.
            menuPanel.show(4, menuItems,
                (screenWidth >> 1), (tileRows.length * 16) >> 1,
                TEXT_WIDTH, (tileRows.length - 2) * 16 / (fontHeight + 4));
            break;
        case 21:
            menuItems.add(GameView.wrapText(Strings.get(78),
                TEXT_WIDTH));
            left = Strings.get(32);
            right = null;
            style = 2;
            break;
        case 22:
            menuItems.add(GameView.wrapText(
                Strings.getWithInt(82, levelScore), TEXT_WIDTH));
            left = Strings.get(32);
            right = null;
            style = 2;
            break;
        case 23:
            menuItems.add(GameView.wrapText(Strings.get(84),
                TEXT_WIDTH));
            left = Strings.get(32);
            right = null;
            style = 2;
            break;
        case 25:
            menuItems.add(GameView.wrapText(Strings.get(83),
                TEXT_WIDTH));
            style = 2;
            left = Strings.get(48);
            break;
        case 26:
            // Language selection.
            menuItems.add(Strings.get(68));
            menuItems.add(Strings.get(54)); // English.
            menuItems.add(Strings.get(55)); // French.
            menuItems.add(Strings.get(56)); // Italian.
            menuItems.add(Strings.get(57)); // German.
            menuItems.add(Strings.get(58)); // Spanish.

            if (!gameStarted) {
                // Omit the back option.
                right = null;
            }
            style = 1;
            break;
        }

        state = menu;
        setSoftkeyLabels(left, right);

        if (state == 0 || state == 20) {
            showSoftkeys = true;
        } else {
            menuPanel.show(style, menuItems,
                (screenWidth >> 1), (screenHeight >> 1), TEXT_WIDTH, -1);
            showSoftkeys = false;

            // Preselect the second option in the confirmation dialogs.
            if (state == 8
                || state == 9
                || state == 24) {
                menuPanel.setMode(1);
            }
        }
    }

    /** Handles a menu choice, or going back when nothing was selected. */
    private void handleChoice(boolean selected) {
        if (!selected) {
            switch (state) {
            case 0:
                // Ask before quitting.
                setMenu(8);
                break;
            case 1:
            case 8:
                setMenu(0);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
                // Back to the root menu.
                setMenu(1);
                break;
            case 11:
            case 12:
            case 13:
                // Back to the intermediate menu.
                setMenu(6);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                // Back to the intermediate menu.
                setMenu(7);
                break;
            case 18:
            case 19:
                setMenu(4);
                break;
            case 20:
                if (mode == 0) {
                    setMenu(1);
                } else {
                    setMenu(3);
                }
                break;
            case 24:
                setMenu(25);
                break;
            case 25:
            case 26:
                // No way back before the first language is chosen.
                if (state == 26 && !gameStarted) {
                    return;
                }
                setMenu(5);
                break;
            }

            // Restore cursor position according to their status.
            if (state != 8 && state != 9) {
                menuPanel.setMode(CHOICES[state]);
            }
        } else {
            // There's now a selection.
            int choice = menuPanel.getSelection();
            // Store this choice for restoration later on.
            CHOICES[state] = (byte) choice;

            switch (state) {
            case 0:
            case 22:
                setMenu(1);
                break;
            case 1:
                switch (choice) {
                case 0:
                    startLevel(1, 0, true);
                    break;
                case 1:
                    setMenu(levelsUnlocked ? 3 : 10);
                    break;
                case 2:
                    setMenu(4);
                    break;
                case 3:
                    setMenu(5);
                    break;
                // With the extra more-games item every later entry moves down one place, so
                // indexes 4 to 7 depend on midlet.showMoreGames in the same way as the list built
                // in setMenu.
                case 4:
                    if (midlet.showMoreGames) {
                        openGameUrl();
                    } else {
                        setMenu(6);
                    }
                    break;
                case 5:
                    if (midlet.showMoreGames) {
                        setMenu(6);
                    } else {
                        setMenu(7);
                    }
                    break;
                case 6:
                    if (midlet.showMoreGames) {
                        setMenu(7);
                    } else {
                        setMenu(9);
                    }
                    break;
                case 7:
                    setMenu(9);
                    break;
                }
                break;
            case 3:
                startLevel(1 + choice, 1, true);
                break;
            case 4:
                switch (choice) {
                case 0:
                    setMenu(18);
                    break;
                case 1:
                    setMenu(19);
                    break;
                }
                break;
            case 5:
                switch (choice) {
                case 0:
                    // Toggle the sound.
                    boolean toggle = !sound.soundOn;
                    sound.setSoundOn(toggle);
                    if (toggle) {
                        sound.play(ACTION_SELECT, -1);
                    }
                    saveGame();
                    setMenu(5);
                    break;
                case 1:
                    setMenu(25);
                    break;
                case 2:
                    setMenu(26);
                    break;
                }
                break;
            case 6:
                switch (choice) {
                case 0:
                    setMenu(11);
                    break;
                case 1:
                    setMenu(12);
                    break;
                case 2:
                    setMenu(13);
                    break;
                }
                break;
            case 7:
                switch (choice) {
                case 0:
                    setMenu(14);
                    break;
                case 1:
                    setMenu(15);
                    break;
                case 2:
                    setMenu(16);
                    break;
                case 3:
                    setMenu(17);
                    break;
                }
                break;
            case 8:
            case 9:
                if (choice == 0) {
                    System.out.println("QUITTING");
                    clearState();
                } else {
                    // No on the quit dialog goes back to where it opened: the title screen for
                    // page 8, the main menu for page 9.
                    setMenu(state == 8
                        ? 0
                        : 1);
                }
                break;
            case 20:
                setState(STATE_LEVEL);
                break;
            case 21:
                // resetLevel is false, so stage, score and lives carry over. stage is above 0
                // here, so play resumes without the intro page.
                startLevel(level, mode, false);
                break;
            case 23:
                // Enable level selection the first time.
                if (!levelsUnlocked) {
                    levelsUnlocked = true;
                    saveGame();
                    setMenu(21);
                } else {
                    startLevel(level, mode, false);
                }
                break;
            case 24:
                if (choice == 0) {
                    resetSettings();
                    saveGame();
                }
                // Back to the sound page.
                setMenu(5);
                break;
            case 25:
                setMenu(24);
                break;
            case 26:
                switch (choice) {
                case 0:
                    lang = "en";
                    break;
                case 1:
                    lang = "fr";
                    break;
                case 2:
                    lang = "it";
                    break;
                case 3:
                    lang = "de";
                    break;
                case 4:
                    lang = "es";
                    break;
                }
                Strings.setLanguage(lang);

                // Only show the main menu on the first start, otherwise
                // go back to the options.
                if (!gameStarted) {
                    gameStarted = true;
                    setMenu(0);
                    sound.play(ACTION_SELECT, -1);
                } else {
                    setMenu(5);
                }
                saveGame();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns the current wave table index.
     * @return  the wave table index
     */
    public final int getWaveIndex() {
        // Because update keeps wavePos below 8192, the index is always 0 to 7.
        return WAVE_TABLE[wavePos >> 10];
    }

    /** Starts the given level and mode. */
    private void startLevel(int newLevel, int newMode, boolean resetLevel) {
        mode = newMode;
        level = newLevel;

        // Mode 0 always restarts at level 1 with 5 lives when reset. Mode 1 keeps the chosen level
        // and gives 3 lives, or 5 on level 5. Without a reset, level score, stage and lives carry
        // over.
        if (mode == 0) {
            if (resetLevel) {
                level = 1;
                levelScore = 0;
                stage = 0;
                lives = 5;
            }
        } else {
            if (resetLevel) {
                // Default lives.
                lives = 3;
                if (level == 5) {
                    lives = 5;
                }

                levelScore = 0;
                stage = 0;
            }
        }

        // The first stage starts with the level intro menu.
        if (stage == 0) {
            // setMenu must run before setState: loadState for the menu state checks for page 20
            // and then leaves the menu track off while the level intro is shown.
            setMenu(20);
            setState(STATE_MENU);
        } else {
            // Start the stage from the level scene.
            if (currentState == STATE_LEVEL) {
                levelScene.clearTileMap();

                try {
                    levelScene.startLevel(level, stage, mode);
                } catch (IOException ioe) {
                    // Ignored.
                }
            } else {
                setState(STATE_LEVEL);
            }
        }
    }

    /** Decrements the number of lives. */
    public final void decrementLives() {
        lives--;
    }

    /** Returns the total level score including the merit. */
    public final int getTotalScore(int merit) {
        return levelScore + merit;
    }

    /** Leaves the level and returns to the menu. */
    public final void quitLevel() {
        menuPanel.clear();
        if (mode == 0) {
            setMenu(1);
        } else {
            setMenu(3);
        }
        setState(STATE_MENU);
    }

    /**
     * Called when the level has finished.
     * @param finalScore  the final score achieved
     * @param gameOver    1 when the game is over
     */
    public final void onLevelFinished(int finalScore, int gameOver) {
        // Increment the score.
        levelScore += finalScore;

        if (mode == 0) {
            if (gameOver == 1) {
                menuPanel.clear();
                // Mode 0 keeps its best score in slot 5. Mode 1 keeps one score per level in slots
                // 0 to 4, which is why level is always 1 to 5 there.
                if (levelScore > highScores[5]) {
                    highScores[5] = levelScore;
                    saveGame();
                    setMenu(22);
                } else {
                    setMenu(1);
                }
                setState(STATE_MENU);
            } else {
                // Go to the next level.
                level++;
                if (level > 4) {
                    stage++;
                    level = 1;
                    setMenu(23);
                    setState(STATE_MENU);
                    return;
                }

                startLevel(level, mode, false);
            }
        } else {
            if (gameOver == 1) {
                menuPanel.clear();
                if (levelScore > highScores[level - 1]) {
                    highScores[level - 1] = levelScore;
                    saveGame();
                    setMenu(22);
                } else {
                    setMenu(3);
                }
                setState(STATE_MENU);
            } else {
                // Go to the next stage.
                stage++;
                startLevel(level, mode, false);
            }
        }
    }

    /** Opens the more games URL for the current language. */
    private void openGameUrl() {
        String property = "GameUrl-" + lang;
        try {
            // platformRequest returns true when the MIDlet must exit before the request can go
            // ahead. Any exception leaves the menu as it is.
            boolean allowExit = midlet.platformRequest(
                midlet.getAppProperty(property));
            if (allowExit) {
                clearState();
            }
        } catch (Exception ioe) {
            // Ignored.
        }
    }

    /**
     * Returns the "more games" label for the current language.
     * @return  the string
     */
    private String getMoreGamesLabel() {
        // Takes the language code in lower or upper case. Any other code gives an empty label.
        if (lang.equals("de") || lang.equals("DE")) {
            return "Mehr Spiele";
        } else if (lang.equals("es") || lang.equals("ES")) {
            return "M\u00E1s Juegos";
        } else if (lang.equals("en") || lang.equals("EN")) {
            return "Get More Games";
        } else if (lang.equals("fr") || lang.equals("FR")) {
            return "Plus de Jeux";
        } else if (lang.equals("it") || lang.equals("IT")) {
            return "Altri Giochi";
        }
        return "";
    }
}
