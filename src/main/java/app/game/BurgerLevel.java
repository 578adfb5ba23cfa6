package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Encapsulation of all level-specific code
 */
public final class BurgerLevel
{
	// Game vars
	private int dropSpeed, gravity, dropTime;
	private int ropeLength1, ropeLength2, ropeLength3, ropeResizeSpeed;
	private int ropeSpeed, ropeSpeedDiffInc;
	private int rockSpeed;
	private int hpSegments, hpGravity;
	private int hpFlySpeed, hpFlySpeedDiffInc;
	private int hpVerticalSpeed, hpVerticalSpeedDiffInc;
	private int hpThrowSpeedX, hpFlightLevelLow, hpFlightLevelHigh;
	private int nnInitialJumpSpeed, nnJumpAcceleration, nnGravity, nnMaxJumpTime, nnMoveSpeed, nnMoveSpeedSpiral, nnRotateTimeout, nnRotateTimeoutDiffInc;
	private int spriteOffsetX, spriteOffsetY;
	private int pbMaxBurgers, pbBuildTime, pbBuildTimeDiffInc, pbNextBurgerTimeout;
	private int gpFlySpeed, gpFlySpeedDiffInc, gpHitTimeout, gpHitTimeoutDiffInc, gpHitBonus, gpMissPenalty;

	// Constants
	private static final int[] BOUNCE_TABLE = {3, 1, -1};
	/**
	 * 3<<10 = 3072. Bounce advances velocity by 10 per ms, so it lasts about 307 ms. velocity>>10
	 * indexes BOUNCE_TABLE, clamped to the last entry.
	 */
	private static final int BOUNCE_LENGTH = BOUNCE_TABLE.length << 10;

	/**
	 * Maps the eight key slots (bits 2 through 0x100, in that order) to ingredient indices. It is
	 * the inverse of INGREDIENT_KEYS: INGREDIENT_KEYS[KEY_INGREDIENTS[k]] == k + 1, so change both
	 * together.
	 */
	private static final byte[] KEY_INGREDIENTS = new byte[]
	{2, 0, 1, 4, 3, 5, 6, 7};
	/**
	 * Key number printed next to each ingredient in the recipe dialog. It must stay the inverse of
	 * KEY_INGREDIENTS.
	 */
	private static final byte[] INGREDIENT_KEYS = new byte[]
	{2, 3, 1, 5, 4, 6, 7, 8};
	/**
	 * Ingredient indices (0..7) of each burger in catch order. Row count sets RECIPE_COUNT, the
	 * blockSprite frame count and the order text index 5 + type. Rows longer than caughtHooks (10)
	 * would overflow it.
	 */
	private static final byte[][] RECIPE_TABLE = new byte[][]
	{
		{7, 3, 1, 4, 2, 5, 6, 0},
		{7, 3, 1, 0},
		{7, 3, 6, 6, 0},
		{1, 3, 1, 3, 1, 6},
		{7, 3, 3, 3, 6, 0},
		{7, 1, 4, 1, 2, 0},
		{3, 1, 3, 1, 3, 1, 3, 1},
		{7, 3, 3, 1, 1, 1, 1, 0},
		{7, 3, 3, 3, 0},
		{7, 4, 5, 3, 4, 5, 0},
		{7, 1, 1, 6, 2, 0},
		{2, 3, 1, 5, 4, 2},
		{7, 1, 4, 2, 5, 6, 0},
		{7, 1, 3, 3, 3, 1, 2, 0},
		{7, 3, 4, 5, 5, 2, 5, 0},
		{7, 3, 1, 2, 6, 0},
	};
	private static final int RECIPE_COUNT = RECIPE_TABLE.length;

	private static final int[] SHAKE_TABLE = new int[] {6, 2, 4, 2, 3, 0};
	/**
	 * 6<<10 = 6144 at 10 per ms, so a shake lasts about 614 ms. The timer is reset to -1 on
	 * reaching this, so the index in paintFrame stays below 6.
	 */
	private static final int SHAKE_LENGTH = SHAKE_TABLE.length << 10;

	// Game state
	private int state, savedState, stateTime, levelTime;
	// Pause menu state
	private boolean pauseRequested;
	private String savedLeftText, savedRightText;
	private boolean blinkPhase;
	// Level variant
	private int levelVariant;
	// Bonus
	private int timeBonus, bonusTotal;
	// Player state
	private int facing;
	/**
	 * Positions here are pixels in fixed point with 10 fractional bits, so >>10 gives pixels and a
	 * further >>4 gives a 16 px tile.
	 */
	private int posX, posY;
	private int velocity, jumpSpeedY, jumpTime, jumpElapsed;
	private boolean leftHazardLatch, rightHazardLatch;
	private int invulnTimer;
	// Burger state
	private int burgersDone;
	private int caughtCount;
	/**
	 * Holds at most 5 entries in Hp and at most one recipe row (8 so far) in Pb.
	 */
	private byte[] caughtHooks = new byte[10];
	/**
	 * In Hp this is the thrown stack (pos x, y, lane height, vel x, aux climb rate, mode lift
	 * speed). In Pb it is the pending order (pos recipe, y build ms, lane ms until the next
	 * order).
	 */
	private Falling catcher = new Falling();
	/**
	 * Shared per level: falling rocks in Cc, loose burgers in Hp, the order queue in Pb (pos =
	 * recipe, y = ms left; only the first counts down).
	 */
	private ObjectList burgers = new ObjectList(5);
	// Rotation state
	private int angle, angleStep;
	private int frameTimer, frameDelay;
	// Rope state
	private int ropeCurrentLen, ropeTargetLen;
	/**
	 * In Gp this also serves as the shake timer, with -1 meaning no shake.
	 */
	private int leftRopeY; // Height of the left end (jump height in Nn)
	private int rightPosX, rightPosY; // Position of right hand
	private int rightRopeY; // Height of the right end (for hp)
	private int verticalSpeed;
	/**
	 * In Pb targetX/targetY position the paddle head and next-order card. In Hp targetWait is the
	 * target height; in Gp it counts ms the paddle has been extended.
	 */
	private int targetX, targetY, targetWait;
	private int stackStep;
	/**
	 * Targets reached in Nn/Cc, the next free hook frame in Hp, the selected ingredient in Pb (-1
	 * for none).
	 */
	private int hookIndex, hookWidth;
	// Scoring status for gp
	private int hitCount, missCount;
	private int minRow;
	private int hitWindow;

	// Level layfield
	private TileMap tileMap;
	// Level resources
	private short[] sinTable; // Sin.dat data
	private SpriteSheet mainSprite, handSprite;
	private SpriteSheet leftEdgeSprite, rightEdgeSprite, paddleHeadSprite, hudSprite;
	private SpriteSheet ingredientSprite, burgerSprite, hookSprite;
	private SpriteSheet blockSprite, tileT1, tileT2, tileT3, tileT4, ropeEndSprite, nextBurgerSprite;
	private SpriteSheet lanternSprite, stackBaseSprite;
	private SpriteSheet pointerSprite, gpSprite, lgpSprite, rgpSprite;
	private int[] lanternOffsetsY = {6, 8, 2, 6};
	// Input state
	public int pressedKeys;
	public int heldKeys;
	// Level selection and menu mode
	public int levelId;
	public int menuMode;
	// Menu resources
	private MenuPanel menu;
	private ObjectList menuLines = new ObjectList(10);
	// Pb level grid
	private byte[][] levelGrid = null;
	private int burgerHitRadius;

	// Loading progress
	private short loadStep = 0;
	// Outer links
	private MainCanvas host;

	/**
	 * Constructs a new instance of this class.
	 * @param host The parent MainCanvas to use
	 */
	public BurgerLevel(MainCanvas host)
	{
		this.host = host;
		tileMap = new TileMap();
		pauseRequested = false;
		// Example: a 208 px screen gives 16 Gp rows.
		segmentCount = GameView.screenHeight / 13;
		if (segmentCount > 21) segmentCount = 21;
		// Load game settings
		dropSpeed = GameView.getIntProperty("CC_DROPSPEED", 80) << 10;
		gravity = GameView.getIntProperty("CC_GRAVITY", 140);
		dropTime = GameView.getIntProperty("CC_DROPTIME", 300);
		ropeLength1 = GameView.getIntProperty("CC_ROPELENGTH1", 24) << 10;
		ropeLength2 = GameView.getIntProperty("CC_ROPELENGTH2", 48) << 10;
		ropeLength3 = GameView.getIntProperty("CC_ROPELENGTH3", 64) << 10;
		ropeResizeSpeed = GameView.getIntProperty("CC_ROPERESIZESPEED", 24);
		ropeSpeed = GameView.getIntProperty("CC_ROPESPEED", 100);
		ropeSpeedDiffInc = GameView.getIntProperty("CC_ROPESPEED_DIFFINC", 20);
		rockSpeed = GameView.getIntProperty("CC_ROCKSPEED", 50);
		hpSegments = GameView.getIntProperty("HP_SEGMENTS", 40);
		hpGravity = GameView.getIntProperty("HP_GRAVITY", 20);
		hpFlySpeed = GameView.getIntProperty("HP_FLYSPEED", 75);
		hpFlySpeedDiffInc = GameView.getIntProperty("HP_FLYSPEED_DIFFINC", 15);
		hpVerticalSpeed = GameView.getIntProperty("HP_VERTICALSPEED", 30);
		hpVerticalSpeedDiffInc = GameView.getIntProperty("HP_VERTICALSPEED_DIFFINC", 15);
		hpThrowSpeedX = GameView.getIntProperty("HP_THROW_SPEEDX", 175);
		hpFlightLevelLow = GameView.getIntProperty("HP_FLIGHTLEVEL_LOW", 10) << 10;
		hpFlightLevelHigh = GameView.getIntProperty("HP_FLIGHTLEVEL_HIGH", 30) << 10;
		nnInitialJumpSpeed = GameView.getIntProperty("NN_INITIAL_JUMPSPEED", 100);
		nnJumpAcceleration = GameView.getIntProperty("NN_JUMP_ACCELERATION", 400);
		nnGravity = GameView.getIntProperty("NN_GRAVITY", 500);
		nnMaxJumpTime = GameView.getIntProperty("NN_MAX_JUMPTIME", 2000);
		nnMoveSpeed = GameView.getIntProperty("NN_MOVE_SPEED", 2048);
		nnMoveSpeedSpiral = GameView.getIntProperty("NN_MOVE_SPEED_SPIRAL", 3500);
		nnRotateTimeout = GameView.getIntProperty("NN_ROTATETIMEOUT", 600);
		nnRotateTimeoutDiffInc = GameView.getIntProperty("NN_ROTATETIMEOUT_DIFFINC", 50);
		spriteOffsetX = 0;
		spriteOffsetY = 0;
		pbMaxBurgers = GameView.getIntProperty("PB_MAXBURGERS", 6);
		pbBuildTime = GameView.getIntProperty("PB_BUILDTIME", 20);
		pbBuildTimeDiffInc = GameView.getIntProperty("PB_BUILDTIME_DIFFINC", 2);
		pbNextBurgerTimeout = GameView.getIntProperty("PB_NEXTBURGER_TIMEOUT", 4);
		// Read for its side effect only; the value is not kept.
		GameView.getIntProperty("GP_SEGMENTS", 16);
		gpFlySpeed = GameView.getIntProperty("GP_FLYSPEED", 100);
		gpFlySpeedDiffInc = GameView.getIntProperty("GP_FLYSPEED_DIFFINC", 15);
		gpHitTimeout = GameView.getIntProperty("GP_HITTIMEOUT", 250);
		gpHitTimeoutDiffInc = GameView.getIntProperty("GP_HITTIMEOUT_DIFFINC", 30);
		gpHitBonus = GameView.getIntProperty("GP_HITBONUS", 25);
		gpMissPenalty = GameView.getIntProperty("GP_MISSPENALTY", 250);
	}

	/**
	 * Loads the next level asset in a sequence
	 * @return True if all assets are loaded
	 * @throws IOException if an I/O error occurs
	 */
	public final boolean loadNextAsset() throws IOException
	{
		// GC
		System.gc();
		// Loads one asset per call. Step 0 must run first because it reads host sprites. Step 21
		// returns true without advancing, so later calls keep returning true.
		switch (loadStep)
		{
			case 0:
				sinTable = new short[256]; // Load sin table
				// Exactly 256 shorts are read. Products with these values are shifted right by 10,
				// so they are treated as scaled by 1024.
				DataInputStream dInput = new DataInputStream(getClass().getResourceAsStream("/sin10.dat"));
				for (int i = 0; i < 256; i++)
					sinTable[i] = dInput.readShort();
				dInput.close();
				// Load menu data
				pointerSprite = host.pointerSprite;
				menu = new MenuPanel(host);
				menu.pointerSprite = pointerSprite;
				menu.titleImage = host.titleImage;
				break;
			case 1:
				handSprite = new SpriteSheet(Image.createImage("/p.png"), 0, 0, 4, 1);
				break;
			case 2:
				mainSprite = new SpriteSheet(Image.createImage("/s.png"), 0, 0, 19, 1);
				break;
			case 3:
				hudSprite = new SpriteSheet(Image.createImage("/sp.png"), 0, 0, 4, 1);
				break;
			case 4:
				burgerSprite = new SpriteSheet(Image.createImage("/e.png"), 0, 0, 3, 1);
				// Collision radius for Cc rocks: three quarters of one burger cell.
				burgerHitRadius = 3 * burgerSprite.cellWidth / 4;
				break;
			case 5:
				hookSprite = new SpriteSheet(Image.createImage("/i.png"), 0, 0, 5, 1);
				hookWidth = hookSprite.cellWidth;
				break;
			case 6:
				ropeEndSprite = new SpriteSheet(Image.createImage("/o.png"), 0, 0, 1, 1);
				break;
			case 7:
				tileT1 = new SpriteSheet(Image.createImage("/t1.png"), 16, 16, 0, 0);
				break;
			case 8:
				tileT2 = new SpriteSheet(Image.createImage("/t2.png"), 16, 16, 0, 0);
				break;
			case 9:
				stackBaseSprite = new SpriteSheet(Image.createImage("/ip.png"), 0, 0, 1, 1);
				break;
			case 10:
				tileT3 = new SpriteSheet(Image.createImage("/t3.png"), 16, 16, 0, 0);
				break;
			case 11:
				tileT4 = new SpriteSheet(Image.createImage("/t4.png"), 16, 16, 0, 0);
				lanternSprite = new SpriteSheet(Image.createImage("/i3.png"), 0, 0, 4, 1);
				break;
			case 12:
				leftEdgeSprite = new SpriteSheet(Image.createImage("/sl.png"), 0, 0, 1, 1);
				break;
			case 13:
				rightEdgeSprite = new SpriteSheet(Image.createImage("/sr.png"), 0, 0, 1, 1);
				break;
			case 14:
				paddleHeadSprite = new SpriteSheet(Image.createImage("/ph.png"), 0, 0, 1, 1);
				break;
			case 15:
				nextBurgerSprite = new SpriteSheet(Image.createImage("/n.png"), 0, 0, 1, 1);
				break;
			case 16:
				blockSprite = new SpriteSheet(Image.createImage("/bl.png"), 0, 0, RECIPE_COUNT, 1);
				break;
			case 17:
				ingredientSprite = new SpriteSheet(Image.createImage("/i2.png"), 0, 0, 9, 1);
				// Each caught ingredient raises the Pb stack by an eighth of a cell height.
				stackStep = ingredientSprite.cellHeight >> 3;
				break;
			case 18:
				gpSprite = new SpriteSheet(Image.createImage("/gp.png"), 0, 0, 1, 1);
				break;
			case 19:
				lgpSprite = new SpriteSheet(Image.createImage("/lgp.png"), 0, 0, 1, 1);
				break;
			case 20:
				rgpSprite = new SpriteSheet(Image.createImage("/rgp.png"), 0, 0, 1, 1);
				break;
			case 21: // All loaded
				return true;
		}
		loadStep++;
		return false;
	}

	/**
	 * Clears the tile map
	 */
	public final void clearTileMap()
	{
		tileMap.reset();
	}

	/**
	 * Starts a level with the given parameters
	 * @param levelId The index of the level to set up
	 * @param levelVariant The variant of the given level to use
	 * @param fromState The mode the level was started from; 1 shows the intro dialog
	 * @throws IOException if an I/O error occurs
	 */
	public final void startLevel(int levelId, int levelVariant, int fromState) throws IOException
	{
		// Prepare the sound player
		host.prepareSound();

		// Load level-specific resources
		switch (levelId)
		{
			// Each level reloads only the sheets it draws, in case they are null.
			case 1:
				if (mainSprite == null)
					mainSprite = new SpriteSheet(Image.createImage("/s.png"), 0, 0, 19, 1);
				if (tileT3 == null)
					tileT3 = new SpriteSheet(Image.createImage("/t3.png"), 16, 16, 0, 0);
				break;
			case 2:
				if (mainSprite == null)
					mainSprite = new SpriteSheet(Image.createImage("/s.png"), 0, 0, 19, 1);
				if (tileT1 == null)
					tileT1 = new SpriteSheet(Image.createImage("/t1.png"), 16, 16, 0, 0);
				break;
			case 3:
				if (mainSprite == null)
					mainSprite = new SpriteSheet(Image.createImage("/s.png"), 0, 0, 19, 1);
				if (tileT2 == null)
					tileT2 = new SpriteSheet(Image.createImage("/t2.png"), 16, 16, 0, 0);
				break;
			case 4:
				if (blockSprite == null)
					blockSprite = new SpriteSheet(Image.createImage("/bl.png"), 0, 0, RECIPE_COUNT, 1);
				if (tileT4 == null)
					tileT4 = new SpriteSheet(Image.createImage("/t4.png"), 16, 16, 0, 0);
				break;
		}
		// Reset menu state
		menu.reset();
		// Setup state data
		this.levelId = levelId;
		this.levelVariant = levelVariant;
		timeBonus = 0;
		bonusTotal = 0;
		levelTime = 0;
		invulnTimer = 0;
		hookIndex = 0;
		burgers.clear();
		switch (this.levelId)
		{
			case 1: // Nn
			{
				tileMap.load("/nn.sb");
				tileMap.setRow(new byte[]{7, 8, 9, 10});
				// Place player
				int spawnIndex = 0;
				int maxX = tileMap.cols - 3;
				int maxY = tileMap.rows - 3;
				int[] startX = new int[] {3, maxX, maxX, 3};
				int[] startY = new int[] {3, 3, maxY, maxY};
				int[] angleStepLut = new int[] {-1, 1, -1, 1};
				int[] angleLut = new int[] {0, 128, 128, 0};
				// Calculate spawn point from the level variant
				spawnIndex = this.levelVariant % startX.length;
				posX = ((startX[spawnIndex] << 4) + 8) << 10;
				posY = ((startY[spawnIndex] << 4) + 8) << 10;
				leftRopeY = 0;
				angle = angleLut[spawnIndex];
				frameTimer = 0;
				angleStep = angleStepLut[spawnIndex];
				// Calculate animation speed
				frameDelay = nnRotateTimeout;
				// At variant 12 or above this is zero or less, so the angle advances every frame.
				frameDelay -= nnRotateTimeoutDiffInc * this.levelVariant;
				// Update sprite image
				mainSprite.setFrame(3 + angle / 32);
				// Place target
				placeTarget();
				tileMap.placeSprite(1, 1, targetX >> 10, targetY >> 10, tileT3);
				// Set camera
				tileMap.setCamera(posX >> 10, posY >> 10);
				break;
			}
			case 2: // Cc
			{
				tileMap.load("/c" + (this.levelVariant % 4) + ".sb");
				// Place player
				int cx, cy;
				cx = tileMap.cols >> 1;
				cy = tileMap.rows >> 1;
				posX = (cx << 4) << 10;
				posY = (cy << 4) << 10;
				// Set direction value 
				facing = 0;
				ropeCurrentLen = ropeTargetLen = ropeLength2;
				// Update angle
				angle = 0;
				angleStep = ropeSpeed << 10;
				// Shifted as (levelVariant*ropeSpeedDiffInc)<<10. angle grows by (angleStep>>10)
				// per ms in 256ths<<10, so at variant 0 a full turn takes about 256*1024/100 =
				// 2621 ms.
				angleStep += this.levelVariant * ropeSpeedDiffInc << 10;
				// Place target
				placeTarget();
				// Reset rope
				updateRopeEnd(0);
				// Update images
				mainSprite.setFrame(0);
				handSprite.setFrame(1);
				// Place ip
				tileMap.placeSprite(1, 1, posX >> 10, posY >> 10, tileT1);
				break;
			}
			case 3: // Hp
			{
				tileMap.load("/hp.sb");
				tileMap.generate(26, hpSegments);
				posX = 48 << 10;
				posY = (tileMap.rows - 1) * 16 << 10;
				leftRopeY = hpFlightLevelLow;
				rightPosX = (tileMap.cols - 3) * 16 << 10;
				rightPosY = posY;
				rightRopeY = hpFlightLevelLow;
				velocity = hpFlySpeed + this.levelVariant * hpFlySpeedDiffInc;
				verticalSpeed = hpVerticalSpeed + this.levelVariant * hpVerticalSpeedDiffInc;
				rightHazardLatch = false;
				leftHazardLatch = false;
				caughtCount = 0;
				// Position catcher
				placeTarget();
				facing = 0;
				// The stack sits half a player width left of the left end.
				catcher.pos = posX - (mainSprite.cellWidth >> 1 << 10);
				catcher.y = posY;
				catcher.lane = leftRopeY;
				// Place objects
				Falling tmpFalling, fl;
				ObjectList objs = tileMap.spawnPoints;
				for (int i = objs.size - 1; i >= 0; i--)
				{
					tmpFalling = (Falling) objs.get(i);
					fl = new Falling();
					// Spawn x of 0 belongs to the left end; any other x belongs to the right.
					fl.lane = tmpFalling.pos == 0 ? 0 : 1; // Player-relative lane
					fl.mode = 0; // Not moving
					fl.pos = (tmpFalling.pos * 16 + 8) << 10;
					fl.y = (tmpFalling.y * 16 + 8) << 10;
					fl.frame = GameView.randomInt(2);
					burgers.add(fl);
				}
				// Sets sprite images
				mainSprite.setFrame(2);
				handSprite.setFrame(2);
				// Place ip
				tileMap.placeSprite(1, 1, (posX + rightPosX) >> 1 >> 10, (posY + rightPosY) >> 1 >> 10, tileT2);
				// Set map scroll speed
				tileMap.scrollSpeed = this.levelVariant < 3 ? 8 : 16;
				break;
			}
			// The grid depends only on screen size, so it is built once and reused.
			case 4: // Pb
				if (levelGrid == null)
					buildLevelGrid();
				tileMap.setTiles(levelGrid);
				// Reset hook
				posX = 0;
				posY = 0;
				// Position paddle
				rightPosX = leftEdgeSprite.cellWidth - rightEdgeSprite.cellWidth << 10;
				rightPosY = GameView.screenHeight - rightEdgeSprite.cellHeight << 10;
				caughtCount = 0;
				// Reset game data
				burgersDone = 0;
				// Place ip
				tileMap.placeSprite(0, 1, 0, 0, tileT4);
				break;
			case 5: // Gp
			{
				tileMap.load("/gp.sb");
				tileMap.generate(13, segmentCount);
				posY = ((tileMap.rows * 16) - (GameView.screenHeight >> 1)) << 10;
				rightPosY = posY;
				// Only 5 px of each paddle stays on screen until it is hit out.
				posX = (-lgpSprite.cellWidth + 5) << 10;
				rightPosX = (GameView.screenWidth - 5) << 10;
				// Set speeds
				velocity = gpFlySpeed + this.levelVariant * gpFlySpeedDiffInc;
				// ms the paddle must stay out before a hit is judged. At variant 9 and up it is
				// negative, so the check happens on the first frame at full extension.
				hitWindow = gpHitTimeout - this.levelVariant * gpHitTimeoutDiffInc;
				leftRopeY = -1;
				hitCount = 0;
				missCount = 0;
				minRow = tileMap.rows - 1;
				// Place ip
				tileMap.placeSprite(0, 1, (((tileMap.cols * 16) - GameView.screenWidth) >> 1),
						((posY >> 10) - (GameView.screenHeight >> 1)), tileT2);
				break;
			}
		}
		// Display intro dialog
		if (this.levelVariant > 0 && (fromState == 1 || this.levelId == 1))
			setState(54); // Show intro first
		else
			setState(51); // Start directly
	}

	/**
	 * Called when a frame is being updated
	 * @param deltaTime The time in milliseconds since the last call
	 */
	public final void updateFrame(int deltaTime)
	{
		// Get input data
		pressedKeys = host.keysPressed;
		heldKeys = host.keyState;
		// Pause key
		if ((pressedKeys & 0x40000) > 0)
		{
			// In the Pb recipe view the pause key closes the recipe instead.
			if (!(levelId == 4 && state == 6))
				requestPause();
		}
		// Applied before the state switch, so this same frame already runs as state 99.
		if (pauseRequested)
		{
			pauseRequested = false;
			enterPause();
		}
		stateTime += deltaTime;
		// States below 51 are play states. Only they count level time and the first Pb order's
		// countdown, which is clamped at 0 so the time-up check in updateHookState can fire.
		if (state < 51)
		{
			levelTime += deltaTime;
			if (levelId == 4)
				if (burgers.size > 0)
				{
					Falling fl = (Falling) burgers.first();
					fl.y -= deltaTime;
					if (fl.y < 0)
						fl.y = 0;
				}
		}
		menu.update(deltaTime, pressedKeys, heldKeys);
		switch (state)
		{
			case 51: // Start play after 3 seconds or if a key is pressed
				if (stateTime > 3000 || (menu.isFinished() && (pressedKeys & 0x30000) > 0))
				{
					menu.clear();
					host.clearKeys();
					startPlay();
					return;
				}
				break;
			case 52: // Game over screen
				if (menu.isFinished() && (pressedKeys & 0x30000) > 0)
				{
					host.onLevelFinished(timeBonus + bonusTotal, 1);
					return;
				}
				break;
			case 53: // Level cleared screen
				if (menu.isFinished() && (pressedKeys & 0x30000) > 0)
				{
					host.onLevelFinished(timeBonus + bonusTotal, 0);
					return;
				}
				break;
			case 54: // Level intro menu
				if (menu.isFinished() && (pressedKeys & 0x30000) > 0)
				{
					setState(51);
					return;
				}
				break;
			case 99: // Pause menu
				if (menu.isFinished())
				{
					if ((pressedKeys & 0x30000) > 0)
					{
						int index = menu.getSelection();
						switch (menuMode)
						{
							case 0: // Options
								switch (index)
								{
									case 0: // Resume
										resumeFromPause();
										break;
									case 1: // Sound
									{
										// The sound is played only after turning it on, as
										// feedback. The options dialog is rebuilt so the toggle
										// text matches.
										boolean soundEnabled = !host.sound.soundOn;
										host.sound.setSoundOn(soundEnabled);
										if (soundEnabled)
											host.sound.playSound(MainCanvas.ACTION_QUIT);
										host.saveGame();
										showDialog(0);
										menu.setMode(1);
										break;
									}
									case 2: // Quit level
										showDialog(1);
										break;
								}
								break;
							case 1: // Quit level confirm
								switch (index)
								{
									case 0: // Leave
										host.quitLevel();
										break;
									case 1: // Cancel
										showDialog(0);
										menu.setMode(2);
										break;
								}
								break;
						}
						return;
					}
					// In the quit confirmation the pause key returns to options rather than
					// resuming.
					if ((pressedKeys & 0x40000) > 0)
					{
						if (menuMode == 1)
						{
							showDialog(0);
							menu.setMode(2);
							return;
						}
						resumeFromPause();
						return;
					}
				}
				break;
			default:
			{
				// Animate tiles
				tileMap.update(deltaTime);
				switch (levelId)
				{
					case 1:
						updateJump(deltaTime);
						break;
					case 2:
						updatePhysics(deltaTime);
						break;
					case 3:
						updateRopeMotion(deltaTime);
						break;
					case 4:
						updateHookState(deltaTime);
						break;
					case 5:
						updateTargetMotion(deltaTime);
						break;
				}
				// Check lives
				if (host.lives <= 0)
					setState(52);
				// Count down invulnerability effect
				invulnTimer -= deltaTime;
				if (invulnTimer < 0)
					invulnTimer = 0;
			}
		}
	}

	// Pause handler

	/**
	 * Displays the pause dialog
	 */
	private void enterPause()
	{
		// End screens and an active pause are not paused again, so the saved state is never
		// overwritten with 99.
		switch (state)
		{
			case 52: // Game Over
			case 53: // Level Cleared
			case 99: // Pause
				break;
			default:
				// Store current state
				savedState = state;
				savedLeftText = host.leftText;
				savedRightText = host.rightText;
				showDialog(0);
				state = 99;
				break;
		}
	}

	/**
	 * Handles the closing of the pause dialog and restores the previous state.
	 */
	private void resumeFromPause()
	{
		// Hide panel
		menu.clear();
		// Restore state
		state = savedState;
		host.clearKeys();
		host.setSoftkeyLabels(savedLeftText, savedRightText);
		// Resume
		switch (state)
		{
			case 6: // Pb recipe shown
				showDialog(5);
				break;
			case 51: // Level start
				startPlay();
				break;
			case 54: // Intro
				showDialog(6);
				break;
		}
	}

	/**
	 * Starts the actual play of the level and sets the soft key labels
	 */
	private void startPlay()
	{
		switch (levelId)
		{
			case 1: // Nn
				setState(3);
				// Update soft labels
				host.setSoftkeyLabels(Strings.get(34), Strings.get(35));
				break;
			case 2: // Cc
				setState(0);
				// Update soft labels
				host.setSoftkeyLabels(Strings.get(33), Strings.get(35));
				break;
			case 3: // Hp
				setState(0);
				// Update soft labels
				host.setSoftkeyLabels(Strings.get(40), Strings.get(35));
				break;
			case 4: // Pb
				setState(0);
				// Update soft labels
				host.setSoftkeyLabels(Strings.get(37), Strings.get(35));
				break;
			case 5: // Gp
				setState(0);
				// Update soft labels
				host.setSoftkeyLabels(null, Strings.get(35));
				break;
		}
	}

	// Cc

	/**
	 * Updates rope-specific logic (Cc)
	 * @param deltaTime The time in milliseconds since the last call
	 */
	private void updatePhysics(int deltaTime)
	{
		// Get upper bounds
		final int cols = tileMap.cols;
		final int rows = tileMap.rows;
		// Set up rope rotation
		switch (state)
		{
			case 0: // Rotating
				// Keep rotating
				angle += angleStep * deltaTime >> 10;
				// Update rope anchor
				updateRopeEnd(deltaTime);
				// Check input
				if ((pressedKeys & 0x30000) > 0)
				{
					// Calculate map x and y
					int mapSpaceX = rightPosX >> 10 >> 4, mapSpaceY = rightPosY >> 10 >> 4;
					// Tile lookups have no bounds check, so a rope end outside the map is ignored.
					if (mapSpaceX >= 0 && mapSpaceY >= 0 && mapSpaceX < cols && mapSpaceY < rows)
					{
						// Catch tiles move the anchor to the rope end. A bonus tile makes the
						// player drop, then swaps so the drop starts from the old rope end.
						if (isCatchTile(mapSpaceX, mapSpaceY))
						{
							// Swap
							swapEnds();
							host.sound.playSound(MainCanvas.ACTION_FIRE);
						}
						else if (isBonusTile(mapSpaceX, mapSpaceY))
						{
							// Drop
							velocity = dropSpeed;
							setState(1);
							host.sound.playSound(MainCanvas.ACTION_OPTION);
							swapEnds();
						}
					}
				}
				// Handle rope length keys
				if ((pressedKeys & 2) > 0)
					ropeTargetLen = ropeLength1;
				if ((pressedKeys & 4) > 0)
					ropeTargetLen = ropeLength2;
				if ((pressedKeys & 8) > 0)
					ropeTargetLen = ropeLength3;
				break;
			case 1: // Dropping directly
				posY += velocity * deltaTime >> 10;
				// gravity adds to velocity each ms, and velocity*dt>>10 moves posY. Example: at
				// the start of a drop a 16 ms frame moves 80*16/1024, about 1.25 px.
				velocity += gravity * deltaTime;
				if (posY >= (rows * 16) << 10)
				{
					// Kept inside the last row so later tile lookups stay in range.
					posY = ((rows * 16) - 1) << 10;
					setState(52);
				}
				updateRopeEnd(deltaTime);
				// Landing check
				if (isCatchTile(posX >> 10 >> 4, posY >> 10 >> 4))
				{
					velocity = 0;
					setState(3);
				}
				break;
			case 2: // Drop after being hit
				jumpElapsed += deltaTime;
				// For dropTime ms after a hit, catch tiles are ignored so the player falls off the
				// tile it was standing on.
				if (jumpElapsed > dropTime && isCatchTile(posX >> 10 >> 4, posY >> 10 >> 4))
				{
					velocity = 0;
					setState(3);
					mainSprite.setFrame(facing == 0 ? 0 : 1);
					handSprite.setFrame(facing == 1 ? 0 : 1);
				}
				posY += velocity * deltaTime >> 10;
				velocity += gravity * deltaTime;
				if (posY >= (rows * 16) << 10)
				{
					posY = ((rows * 16) - 1) << 10;
					setState(52);
				}
				updateRopeEnd(deltaTime);
				break;
			case 3: // Bounce
				velocity += deltaTime * 10;
				if (velocity >= BOUNCE_LENGTH)
					setState(0);
				break;
		}
		// Move burgers
		moveRocks(deltaTime);
		checkTargetReached();
		tileMap.setCamera(posX >> 10, posY >> 10);
	}

	/**
	 * Updates rope-specific logic (Hp)
	 * @param deltaTime The time in milliseconds since the last call
	 */
	private void updateRopeMotion(int deltaTime)
	{
		// Scroll
		posY -= velocity * deltaTime;
		rightPosY -= velocity * deltaTime;
		if (posY >> 10 < GameView.screenHeight)
		{
			// Once the left end is within a screen of the map top, everything jumps down by the
			// map height minus two screens. The ends, target, stack and map move together so their
			// relative positions hold.
			int tmpOffset = ((tileMap.rows * 16) - (GameView.screenHeight << 1)) << 10;
			posY += tmpOffset;
			rightPosY += tmpOffset;
			targetY += tmpOffset;
			// Notify burgers
			catcher.y += tmpOffset;
			tileMap.shift(0, tmpOffset);
		}
		// Process hands
		if (state == 0) // Normal
		{
			// Move hands
			if (facing == 0) // Left
			{
				// The end holding the stack is lowered to the low level while the other rises.
				if (leftRopeY > hpFlightLevelLow)
				{
					leftRopeY -= verticalSpeed * deltaTime;
					if (leftRopeY < hpFlightLevelLow)
						leftRopeY = hpFlightLevelLow;
				}
				if (rightRopeY < hpFlightLevelHigh)
				{
					rightRopeY += verticalSpeed * deltaTime;
					if (rightRopeY > hpFlightLevelHigh)
						rightRopeY = hpFlightLevelHigh;
				}
			}
			else // Right
			{
				if (rightRopeY > hpFlightLevelLow)
				{
					rightRopeY -= verticalSpeed * deltaTime;
					if (rightRopeY < hpFlightLevelLow)
						rightRopeY = hpFlightLevelLow;
				}
				if (leftRopeY < hpFlightLevelHigh)
				{
					leftRopeY += verticalSpeed * deltaTime;
					if (leftRopeY > hpFlightLevelHigh)
						leftRopeY = hpFlightLevelHigh;
				}
			}
			// Lift up burger
			if (caughtCount > 0)
			{
				Falling fl;
				int dy;
				for (int i = 0; i < burgers.size; i++)
				{
					fl = (Falling) burgers.get(i);
					if (fl.mode == 0)
					{
						if (fl.lane == 0) // Player left
						{
							dy = (fl.y - posY) >> 10;
							// Pickup needs the end down and the burger up to 15 px above it.
							// 204800 is 200<<10; braking 500 per ms turns the burger back after
							// about 410 ms.
							if (leftRopeY == hpFlightLevelLow && dy > -15 && dy < 0)
							{
								fl.vel = 204800;
								fl.mode = 1;
								fl.aux = 0;
								host.sound.playSound(MainCanvas.ACTION_HELP);
							}
						}
						else // Player right
						{
							dy = (fl.y - rightPosY) >> 10;
							if (rightRopeY == hpFlightLevelLow && dy > -15 && dy < 0)
							{
								fl.vel = -204800;
								fl.mode = 1;
								fl.aux = 0;
								host.sound.playSound(MainCanvas.ACTION_HELP);
							}
						}
					}
				}
			}
		}
		else // Throwing
		{
			if (leftRopeY < hpFlightLevelHigh)
			{
				leftRopeY += verticalSpeed * deltaTime;
				if (leftRopeY > hpFlightLevelHigh)
					leftRopeY = hpFlightLevelHigh;
			}
			if (rightRopeY < hpFlightLevelHigh)
			{
				rightRopeY += verticalSpeed * deltaTime;
				if (rightRopeY > hpFlightLevelHigh)
					rightRopeY = hpFlightLevelHigh;
			}
		}
		// Move burgers
		Falling fl;
		for (int i = 0; i < burgers.size; i++)
		{
			fl = (Falling) burgers.get(i);
			// Translate
			fl.pos += fl.vel * deltaTime >> 10;
			// Check limits
			if (fl.mode == 1)
			{
				if (fl.lane == 0) // Player left
				{
					fl.vel -= 500 * deltaTime;
					if (fl.pos < 8192)
					{
						fl.pos = 8192;
						fl.mode = 0;
					}
					// aux marks that this flight already removed a catch, so one burger costs at
					// most one stack entry.
					if (fl.aux == 0)
					{
						if (fl.pos >= catcher.pos && caughtCount > 0)
						{
							caughtCount--;
							fl.aux = 1;
						}
					}
				}
				else // Player right
				{
					fl.vel += 500 * deltaTime;
					// Centre of the last column.
					int maxX = (((tileMap.cols - 1) * 16) + 8) << 10;
					if (fl.pos > maxX)
					{
						fl.pos = maxX;
						fl.mode = 0;
					}
					if (fl.aux == 0)
						if (fl.pos <= catcher.pos && caughtCount > 0)
						{
							caughtCount--;
							fl.aux = 1;
						}
				}
			}
		}
		// Check tiles below both ends
		int mapChkX;
		int mapChkY;
		mapChkX = posX >> 10 >> 4;
		mapChkY = posY >> 10 >> 4;
		int mapChkRight = rightPosX >> 10 >> 4;
		int mapChkRightY = rightPosY >> 10 >> 4;
		// Hazards only hurt an end at the low level. The latch blocks repeated loss on the same
		// tile until the end leaves it and invulnerability runs out.
		if (leftRopeY == hpFlightLevelLow)
		{
			if (!leftHazardLatch)
			{
				if (isHazardTile(mapChkX, mapChkY))
				{
					host.decrementLives();
					host.sound.playSound(MainCanvas.ACTION_RIGHT);
					invulnTimer = 3000;
					leftHazardLatch = true;
				}
			}
		}
		if (rightRopeY == hpFlightLevelLow)
		{
			if (!rightHazardLatch)
			{
				if (isHazardTile(mapChkRight, mapChkRightY))
				{
					host.decrementLives();
					host.sound.playSound(MainCanvas.ACTION_RIGHT);
					invulnTimer = 3000;
					rightHazardLatch = true;
				}
			}
		}
		if (leftHazardLatch)
			if (!isHazardTile(mapChkX, mapChkY) && invulnTimer == 0)
				leftHazardLatch = false;
		if (rightHazardLatch)
			if (!isHazardTile(mapChkRight, mapChkRightY) && invulnTimer == 0)
				rightHazardLatch = false;
		// Check target
		if (targetY > posY + ((GameView.screenHeight >> 1) << 10))
			placeTarget();
		else if (targetX == posX && targetWait == leftRopeY)
		{
			if ((Math.abs(targetY - posY) >> 10) < (mainSprite.cellHeight >> 1))
			{
				caughtHooks[caughtCount++] = (byte) hookIndex;
				host.sound.playSound(MainCanvas.ACTION_BACK);
				if (caughtCount == 5)
					setState(53);
				else
					placeTarget();
			}
		}
		else if (targetX == rightPosX && targetWait == rightRopeY
				&& (Math.abs(targetY - rightPosY) >> 10) < (handSprite.cellHeight >> 1))
		{
			caughtHooks[caughtCount++] = (byte) hookIndex;
			host.sound.playSound(MainCanvas.ACTION_BACK);
			if (caughtCount == 5)
				setState(53);
			else
				placeTarget();
		}
		// Catcher throwing
		switch (state)
		{
			case 0: // Normal
				if (facing == 0) // Left
				{
					catcher.y = posY;
					catcher.lane = leftRopeY;
				}
				else
				{
					catcher.y = rightPosY;
					catcher.lane = rightRopeY;
				}
				if ((pressedKeys & 0x30000) > 0)
				{
					// Horizontal span between the ends plus one hand width.
					int len = rightPosX - posX + (handSprite.cellWidth << 10);
					int baseDy = hpGravity << 10;
					int dx = hpThrowSpeedX << 10;
					// Throw arc: lift works out to len*hpGravity/(2*hpThrowSpeedX) in fixed point,
					// and it falls by hpGravity per ms (the factor 40 cancels). So the stack peaks
					// at half its horizontal travel time and is back at lane height as it reaches
					// the far end. Example: len 100 px with the defaults gives lift 5851 and peaks
					// after about 293 ms of a 585 ms flight.
					int lift = fixedDivide((((len >> 10) * (baseDy >> 10)) >> 1) << 10, dx);
					catcher.vel = facing == 0 ? dx : -dx;
					// The stack climbs at the same rate the map scrolls (posY -= velocity*dt), so
					// it keeps pace with both ends during the throw.
					catcher.aux = velocity << 10;
					catcher.mode = lift * 40;
					setState(1);
				}
				break;
			case 1: // Throwing
				catcher.pos += catcher.vel * deltaTime >> 10;
				catcher.y -= catcher.aux * deltaTime >> 10;
				catcher.lane += catcher.mode * deltaTime >> 10;
				catcher.mode -= hpGravity * 40 * deltaTime;
				if (catcher.vel > 0)
				{
					if (catcher.pos >= rightPosX + ((handSprite.cellWidth >> 1) << 10))
					{
						catcher.pos = rightPosX + ((handSprite.cellWidth >> 1) << 10);
						catcher.lane = rightRopeY;
						facing = 1 - facing;
						setState(0);
					}
				}
				else
				{
					if (catcher.pos <= posX - ((mainSprite.cellWidth >> 1) << 10))
					{
						catcher.pos = posX - ((mainSprite.cellWidth >> 1) << 10);
						catcher.lane = leftRopeY;
						facing = 1 - facing;
						setState(0);
					}
				}
				break;
		}
		// Set camera offset
		tileMap.setCamera((posX + rightPosX >> 1) >> 10, ((posY + rightPosY >> 1) >> 10) - (GameView.screenHeight >> 1) + host.getSoftkeyBarSpan());
	}

	// Nn

	/**
	 * Updates jump state of the player
	 * @param deltaTime The time in milliseconds since the last call
	 */
	private void updateJump(int deltaTime)
	{
		// Get tile map position
		final int mapSpaceX = posX >> 10 >> 4;
		// Tile coordinates are taken before this frame's movement, so the landing checks below use
		// the tile the player stood on at the start of the frame.
		final int mapSpaceY = posY >> 10 >> 4;
		// Get upper bounds
		final int maxX = tileMap.cols << 4;
		final int maxY = tileMap.rows << 4;
		// Per-state handling
		switch (state)
		{
			case 0: // Rotating
				if ((pressedKeys & 0x30000) > 0)
				{
					// Start jump
					jumpSpeedY = nnInitialJumpSpeed << 10;
					rightPosX = posX;
					rightPosY = posY;
					// Update image
					mainSprite.setFrame(11 + angle / 32);
					// Faster on spiral tiles
					velocity = isSpiralTile(mapSpaceX, mapSpaceY) ? nnMoveSpeedSpiral : nnMoveSpeed;
					// Example: 2048/50 = 40, so with cos near 1024 the player moves 40*dt>>10
					// units per ms, about 39 px/s (70 on spiral tiles).
					velocity /= 50;
					// Switch state
					setState(1);
					host.sound.playSound(MainCanvas.ACTION_UP);
				}
				else
				{
					// Keep rotating
					int ticks = frameDelay;
					if (isSpiralTile(mapSpaceX, mapSpaceY))
					{
						// Calculate ticks
						ticks >>= 3;
						// Center
						posX = ((mapSpaceX << 4) + 8) << 10;
						posY = ((mapSpaceY << 4) + 8) << 10;
					}
					// Handle animation
					frameTimer += deltaTime;
					if (frameTimer > ticks)
					{
						angle += angleStep * 32;
						angle = angle & 255;
						frameTimer = 0;
						mainSprite.setFrame(3 + angle / 32);
					}
				}
				break;
			case 1: // Jumping while key held
				if ((heldKeys & 0x30000) > 0)
				{
					// Accelerate
					if (jumpTime < nnMaxJumpTime)
					{
						jumpSpeedY += nnJumpAcceleration * deltaTime;
						jumpTime += deltaTime;
					}
					else
						setState(2);
					// Move and apply gravity
					int magnitude = velocity * deltaTime;
					posX += (magnitude * cosAt(angle)) >> 10;
					posY -= (magnitude * sinAt(angle)) >> 10;
					leftRopeY += (jumpSpeedY * deltaTime) >> 10;
					jumpSpeedY -= nnGravity * deltaTime;
				}
				else
					setState(2); // Key no longer held
				break;
			case 2: // Falling back
			{
				int magnitude = velocity * deltaTime;
				posX += (magnitude * cosAt(angle)) >> 10;
				posY -= (magnitude * sinAt(angle)) >> 10;
				leftRopeY += (jumpSpeedY * deltaTime) >> 10;
				jumpSpeedY -= nnGravity * deltaTime;
				// Check landing
				if (leftRopeY <= 0)
				{
					leftRopeY = 0;
					jumpSpeedY = 0;
					jumpTime = 0;
					angleStep = -angleStep;
					frameTimer = 0;
					setState(0);
					// Lose life
					if (isSolidTile(mapSpaceX, mapSpaceY))
					{
						host.decrementLives();
						// Restore position
						posX = rightPosX;
						posY = rightPosY;
						// Mirror angle and motion
						angle += angleStep * 32;
						angle = angle & 255;
						angleStep = -angleStep;
						// Add invulnerability timer
						invulnTimer = 3000;
						host.sound.playSound(MainCanvas.ACTION_LEFT);
					}
					else
					{
						if (isSpiralTile(mapSpaceX, mapSpaceY))
							host.sound.playSound(MainCanvas.ACTION_SOUND);
						checkTargetReached();
					}
					// Update image
					mainSprite.setFrame(3 + angle / 32);
					// Update tileMap rotation
					tileMap.setDirection(angleStep);
				}
				break;
			}
			// Play in Nn starts here and waits for the map animation.
			case 3: // Waiting for tile animation
				if (tileMap.isAnimDone())
					setState(0);
				break;
		}
		// Clamp posX and posY
		if (posX < 0)
			posX = 0;
		else if (posX >> 10 >= maxX)
			posX = ((maxX - 1) << 10);
		if (posY < 0)
			posY = 0;
		else if (posY >> 10 >= maxY)
			posY = ((maxY - 1) << 10);
		tileMap.setCamera(posX >> 10, posY >> 10);
	}

	// Pb

	/**
	 * Updates player state
	 * @param deltaTime The time in milliseconds since the last call
	 */
	private void updateHookState(int deltaTime)
	{
		switch (state)
		{
			case 0: // Waiting for input
				hookIndex = -1;
				if (burgers.size > 0)
				{
					if ((pressedKeys & 2) > 0)
						hookIndex = KEY_INGREDIENTS[0];
					else if ((pressedKeys & 4) > 0)
						hookIndex = KEY_INGREDIENTS[1];
					else if ((pressedKeys & 8) > 0)
						hookIndex = KEY_INGREDIENTS[2];
					else if ((pressedKeys & 0x10) > 0)
						hookIndex = KEY_INGREDIENTS[3];
					else if ((pressedKeys & 0x20) > 0)
						hookIndex = KEY_INGREDIENTS[4];
					else if ((pressedKeys & 0x40) > 0)
						hookIndex = KEY_INGREDIENTS[5];
					else if ((pressedKeys & 0x80) > 0)
						hookIndex = KEY_INGREDIENTS[6];
					else if ((pressedKeys & 0x100) > 0)
						hookIndex = KEY_INGREDIENTS[7];
					if (hookIndex != -1)
					{
						// Shoot the hook
						setState(1);
						// Start left of the screen
						posX = -leftEdgeSprite.cellWidth << 10;
						// Snap to height of the stack on the paddle
						posY = rightPosY - ((stackStep * caughtCount) << 10);
						host.sound.playSound(MainCanvas.ACTION_EXTRA);
					}
					else // Count down to the next burger
					{
						// ms until the next order count down in catcher.lane, only while done plus
						// queued orders are under pbMaxBurgers.
						if (burgersDone + burgers.size < pbMaxBurgers)
						{
							catcher.lane -= deltaTime;
							if (catcher.lane < 0)
								spawnOrder();
						}
					}
					// Check if time is up
					Falling fl1 = (Falling) burgers.first();
					if (fl1.y <= 0)
						setState(52);
				}
				else // No burger yet
					spawnOrder();
				// Show recipe
				if ((pressedKeys & 0x20000) > 0)
				{
					setState(6);
					showDialog(5);
					host.setSoftkeyLabels(null, Strings.get(30));
				}
				break;
			case 1: // Shooting to right
				// 300 per ms in fixed point is about 0.29 px per ms.
				posX += 300 * deltaTime;
				if (posX > 0)
				{
					posX = 0;
					// Transition to next state
					targetY = posY - ((ingredientSprite.cellHeight >> 1) << 10);
					// The catch is recorded once the hook is fully out, before it rises to check
					// it.
					caughtHooks[caughtCount++] = (byte) hookIndex;
					setState(2);
				}
				break;
			case 2: // Moving up
				if (posY > targetY)
				{
					posY -= 300 * deltaTime;
					if (posY < targetY)
					{
						posY = targetY;
						int check;
						if ((check = classifyCatch()) == 0)
						{
							// Good
							targetX = GameView.screenWidth << 10;
							targetY = rightPosY;
							setState(5); // Moving towards paddle
							host.sound.playSound(MainCanvas.ACTION_DOWN);
							break;
						}
						if (check == 2) // Wrong ingredient
						{
							setState(4); // Dropping down
							host.sound.playSound(MainCanvas.ACTION_SELECT);
							break;
						}
						setState(3); // Still have catches to make
					}
				}
				break;
			case 3: // Retracting
				posX -= 500 * deltaTime;
				if (posX < -leftEdgeSprite.cellWidth << 10)
					setState(0);
				break;
			case 4: // Dropping burger down
				posX -= 500 * deltaTime;
				rightPosX += 500 * deltaTime;
				// The stack is discarded only after both the hook and the paddle are off screen.
				if (rightPosX > GameView.screenWidth << 10 && posX < -leftEdgeSprite.cellWidth << 10)
				{
					rightPosX = leftEdgeSprite.cellWidth - rightEdgeSprite.cellWidth << 10;
					caughtCount = 0;
					setState(0);
				}
				break;
			case 5: // Moving to paddle
				// Collapse hook
				posX -= 500 * deltaTime;
				if (posX < -leftEdgeSprite.cellWidth << 10)
					setState(9);
				// Extend paddle
				rightPosX += 300 * deltaTime;
				if (rightPosX > (GameView.screenWidth - paddleHeadSprite.cellWidth) << 10)
					rightPosX = (GameView.screenWidth - paddleHeadSprite.cellWidth) << 10;
				break;
			case 6: // Recipe shown
				if (menu.isFinished() && (pressedKeys & 0x40000) > 0)
				{
					setState(0);
					menu.clear();
					host.setSoftkeyLabels(Strings.get(37), Strings.get(35));
				}
				break;
			case 7: // Prepare next burger
				targetX -= 300 * deltaTime;
				if (targetX < (GameView.screenWidth - nextBurgerSprite.cellWidth) << 10)
				{
					// Add burger to the queue
					burgers.add(catcher);
					setState(8);
				}
				break;
			case 8: // Next burger leaves screen
				targetX += 500 * deltaTime;
				if (targetX > GameView.screenWidth << 10)
					setState(0);
				break;
			case 9: // Paddle head enters
				targetX -= 500 * deltaTime;
				if (targetX <= ((GameView.screenWidth - paddleHeadSprite.cellWidth) << 10))
				{
					targetX = (GameView.screenWidth - paddleHeadSprite.cellWidth) << 10;
					setState(10);
				}
				break;
			case 10: // Retracting paddle
			{
				rightPosX -= 300 * deltaTime;
				int lower = (leftEdgeSprite.cellWidth - rightEdgeSprite.cellWidth) << 10;
				if (rightPosX < lower)
					rightPosX = lower;
				// Retract paddle head
				targetX += 500 * deltaTime;
				if (targetX > GameView.screenWidth << 10)
				{
					// The finished order is always the first one.
					burgers.removeAt(0);
					rightPosX = (leftEdgeSprite.cellWidth - rightEdgeSprite.cellWidth) << 10;
					caughtCount = 0;
					burgersDone++;
					if (burgersDone == pbMaxBurgers)
					{
						setState(53); // Level cleared
						break;
					}
					setState(0);
				}
				break;
			}
		}
		tileMap.setCamera(posX >> 10, posY >> 10);
	}

	// Gp

	/**
	 * Updates target motion (Gp)
	 * @param deltaTime The time in milliseconds since the last call
	 */
	private void updateTargetMotion(int deltaTime)
	{
		switch (state)
		{
			case 0: // Scrolling
			{
				// Translate
				posY -= velocity * deltaTime;
				rightPosY -= velocity * deltaTime;
				if ((pressedKeys & 0x10) > 0)
				{
					// Hit left
					setState(1);
					targetWait = 0;
					targetX = posX;
				}
				else if ((pressedKeys & 0x40) > 0)
				{
					// Hit right
					setState(2);
					targetWait = 0;
					targetX = rightPosX;
				}
				else if ((pressedKeys & 0x20) > 0)
				{
					// Hit middle
					setState(3);
					targetWait = 0;
					targetX = rightPosX;
				}
				// Handle shake animation
				if (leftRopeY != -1)
				{
					leftRopeY += deltaTime * 10;
					if (leftRopeY >= SHAKE_LENGTH)
						leftRopeY = -1;
				}
				// Each row at half a screen ahead is checked once, as minRow only decreases. Every
				// tile 11 in it costs a life.
				int row = (posY >> 10) >> 4;
				int checkRow;
				if ((checkRow = row + (GameView.screenHeight >> 1 >> 4)) < minRow)
				{
					// Check the newly reached row
					minRow = checkRow;
					byte[][] tiles = tileMap.tiles;
					for (int i = 0; i < tileMap.cols; i++)
					{
						if (tiles[checkRow][i] == 11)
						{
							// Take damage
							host.decrementLives();
							leftRopeY = 0;
						}
					}
				}
				break;
			}
			case 1: // Left hit
				posX += 1200 * deltaTime;
				if (posX > 0)
				{
					posX = 0;
					targetWait += deltaTime;
					if (targetWait > hitWindow)
					{
						// Check for hit
						int row = (posY >> 10) >> 4;
						boolean hit = false;
						for (int i = 0; i < lgpSprite.cellWidth >> 4; i++)
							if (isHazardTile(i, row))
							{
								markBlockHit(i, row);
								host.sound.playSound(MainCanvas.ACTION_MENU);
								hitCount++;
								hit = true;
							}
						if (!hit)
							missCount++;
						posX = targetX;
						setState(0);
					}
				}
				break;
			case 2: // Right hit
				rightPosX -= 1200 * deltaTime;
				// Parsed as (screenWidth - width)<<10.
				if (rightPosX < GameView.screenWidth - lgpSprite.cellWidth << 10)
				{
					rightPosX = GameView.screenWidth - lgpSprite.cellWidth << 10;
					targetWait += deltaTime;
					if (targetWait > hitWindow)
					{
						// Check for hit
						int row = (posY >> 10) >> 4;
						int lastCol = tileMap.cols - 1;
						boolean hit = false;
						for (int i = lastCol; i > lastCol - (lgpSprite.cellWidth >> 4); i--)
							if (isHazardTile(i, row))
							{
								markBlockHit(i, row);
								host.sound.playSound(MainCanvas.ACTION_MENU);
								hitCount++;
								hit = true;
							}
						if (!hit)
							missCount++;
						rightPosX = targetX;
						setState(0);
					}
				}
				break;
			case 3: // Middle hit
				rightPosX -= 1200 * deltaTime;
				if (rightPosX < GameView.screenWidth - rgpSprite.cellWidth << 10)
				{
					rightPosX = GameView.screenWidth - rgpSprite.cellWidth << 10;
					targetWait += deltaTime;
					if (targetWait > hitWindow)
					{
						// Check for hit
						int row = (posY >> 10) >> 4;
						// Middle covers columns the rgp reaches beyond the right lgp span.
						// Example: 13 columns, lgp 64 px and rgp 128 px: right checks 12..9,
						// middle checks 8..5.
						int rgp = (tileMap.cols - 1) - (rgpSprite.cellWidth >> 4), lgp = (tileMap.cols - 1) - (lgpSprite.cellWidth >> 4);
						boolean hit = false;
						for (int i = lgp; i > rgp; i--)
							if (isHazardTile(i, row))
							{
								markBlockHit(i, row);
								host.sound.playSound(MainCanvas.ACTION_MENU);
								hitCount++;
								hit = true;
							}
						if (!hit)
							missCount++;
						rightPosX = targetX;
						setState(0);
					}
				}
				break;
		}
		// Centres the map horizontally.
		tileMap.setOffset((TileMap.viewWidth - GameView.screenWidth) >> 1, (posY >> 10) - (GameView.screenHeight >> 1));
		// Check endgame
		if (tileMap.getScrollY() == 0)
			setState(53);
	}

	// Renderer

	/**
	 * Renders the current frame
	 * @param g The graphics object to paint to
	 */
	public final void paintFrame(Graphics g)
	{
		// Player blinks while invulnerable
		boolean playerVisible = invulnTimer == 0 || state >= 51 || blinkPhase;
		blinkPhase = !blinkPhase;
		// Black borders if the map is narrower than the screen
		int borderX = 0;
		if (TileMap.viewWidth < GameView.screenWidth)
		{
			borderX = GameView.screenWidth - TileMap.viewWidth >> 1;
			g.setColor(0);
			g.fillRect(0, 0, borderX, GameView.screenHeight);
			g.fillRect(borderX + TileMap.viewWidth, 0, borderX, GameView.screenHeight);
		}
		// Each level undoes this shift before drawing its screen-space parts. Hp first draws its
		// ends and burgers within the shift.
		g.translate(borderX, 0);
		// Draw tiles
		tileMap.paint(g);
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		int scrollX = tileMap.getScrollX();
		int scrollY = tileMap.getScrollY();
		// Per-level rendering
		switch (levelId)
		{
			case 1: // Nn
			{
				g.translate(-borderX, 0);
				int px = posX >> 10;
				int py = posY >> 10;
				// Shadow
				burgerSprite.drawCentered(g, 2, px - scrollX, py - scrollY);
				int tx = targetX >> 10;
				int ty = targetY >> 10;
				// checkTargetReached raises hookIndex, so the Nn target disappears once reached.
				if (hookIndex == 0)
				{
					ropeEndSprite.drawCentered(g, -1, tx - scrollX, ty - scrollY);
					hookSprite.drawCentered(g, -1, tx - scrollX, ty - scrollY);
				}
				int spriteX = px - (mainSprite.cellWidth >> 1);
				int spriteTop = py - mainSprite.cellHeight;
				int spriteY = spriteTop - (leftRopeY >> 10);
				if (playerVisible)
					mainSprite.draw(g, -1, spriteX - scrollX + spriteOffsetX, spriteY - scrollY + spriteOffsetY);
				// Arrows towards the target
				if (ty < spriteY - (GameView.screenHeight >> 1))
					pointerSprite.draw(g, 0, GameView.screenWidth / 2 - pointerSprite.cellWidth / 2, host.getWaveIndex());
				if (ty > spriteY + (GameView.screenHeight >> 1))
					pointerSprite.draw(g, 1, GameView.screenWidth / 2 - pointerSprite.cellWidth / 2,
						GameView.screenHeight - pointerSprite.cellHeight * 2 + host.getWaveIndex());
				if (tx < spriteX - (GameView.screenWidth >> 1))
					pointerSprite.draw(g, 2, host.getWaveIndex(), GameView.screenHeight / 2 - pointerSprite.cellHeight / 2);
				if (tx > spriteX + (GameView.screenWidth >> 1))
					pointerSprite.draw(g, 3, GameView.screenWidth - pointerSprite.cellWidth + host.getWaveIndex(),
						GameView.screenHeight / 2 - pointerSprite.cellHeight / 2);
				drawHud(g, false);
				break;
			}
			case 2: // Cc
			{
				g.translate(-borderX, 0);
				// Calculate screen positions
				int leftX = (posX >> 10) - scrollX;
				int leftY = (posY >> 10) - scrollY;
				int rightX = (rightPosX >> 10) - scrollX;
				int rightY = (rightPosY >> 10) - scrollY;
				int tx = (targetX >> 10) - scrollX;
				int ty = (targetY >> 10) - scrollY;
				if (state == 3)
				{
					// Bounce offset
					int step;
					if ((step = velocity >> 10) >= BOUNCE_TABLE.length)
						step = BOUNCE_TABLE.length - 1;
					int offset = BOUNCE_TABLE[step];
					leftY += offset;
					rightY += offset;
				}
				if (playerVisible)
				{
					// Draw rope and both ends
					g.setColor(0);
					g.drawLine(leftX, leftY, rightX, rightY);
					SpriteSheet first = facing == 0 ? mainSprite : handSprite;
					if (state == 2)
						burgerSprite.drawCentered(g, 2, leftX, leftY + (first.cellHeight >> 1));
					first.drawCentered(g, -1, leftX, leftY);
					SpriteSheet second = facing == 1 ? mainSprite : handSprite;
					burgerSprite.drawCentered(g, 2, rightX, rightY + (second.cellHeight >> 1));
					second.drawCentered(g, -1, rightX, rightY);
				}
				// Draw target
				ropeEndSprite.drawCentered(g, -1, tx, ty);
				hookSprite.drawCentered(g, -1, tx, ty);
				// Draw burgers and their shadows
				for (int i = burgers.size - 1; i >= 0; i--)
				{
					Falling fl = (Falling) burgers.get(i);
					int bx = fl.pos >> 10;
					int by = fl.y >> 10;
					burgerSprite.drawCentered(g, fl.frame, bx - scrollX, by - scrollY);
					burgerSprite.drawCentered(g, 2, bx - scrollX, by - scrollY + (burgerSprite.cellHeight << 1));
				}
				// Arrows towards the target
				int px = posX >> 10;
				int py = posY >> 10;
				int targetScreenX = targetX >> 10;
				int targetScreenY;
				if ((targetScreenY = targetY >> 10) < py - (GameView.screenHeight >> 1))
					pointerSprite.draw(g, 0, GameView.screenWidth / 2 - pointerSprite.cellWidth / 2, host.getWaveIndex());
				if (targetScreenY > py + (GameView.screenHeight >> 1))
					pointerSprite.draw(g, 1, GameView.screenWidth / 2 - pointerSprite.cellWidth / 2,
						GameView.screenHeight - pointerSprite.cellHeight * 2 + host.getWaveIndex());
				if (targetScreenX < px - (GameView.screenWidth >> 1))
					pointerSprite.draw(g, 2, host.getWaveIndex(), GameView.screenHeight / 2 - pointerSprite.cellHeight / 2);
				if (targetScreenX > px + (GameView.screenWidth >> 1))
					pointerSprite.draw(g, 3, GameView.screenWidth - pointerSprite.cellWidth + host.getWaveIndex(),
						GameView.screenHeight / 2 - pointerSprite.cellHeight / 2);
				drawHud(g, true);
				break;
			}
			case 3: // Hp
			{
				int leftLift = 0;
				int rightLift = 0;
				int lx = posX >> 10;
				int ly = posY >> 10;
				int rx = rightPosX >> 10;
				int ry = rightPosY >> 10;
				// On a hazard tile the shadow is raised by the low flight level.
				if (isHazardTile(lx >> 4, ly >> 4))
					leftLift = hpFlightLevelLow >> 10;
				if (isHazardTile(rx >> 4, ry >> 4))
					rightLift = hpFlightLevelLow >> 10;
				int leftX = lx - scrollX;
				int leftY = ly - scrollY;
				int rightX = rx - scrollX;
				int rightY = ry - scrollY;
				// Shadows of both ends
				handSprite.drawCentered(g, 3, leftX, leftY - leftLift);
				handSprite.drawCentered(g, 3, rightX, rightY - rightLift);
				// Thrown stack
				int stackX = (catcher.pos >> 10) - scrollX;
				int stackY = (catcher.y >> 10) - scrollY;
				burgerSprite.drawCentered(g, 2, stackX, stackY);
				// Target
				int tx = targetX >> 10;
				int ty = targetY >> 10;
				burgerSprite.drawCentered(g, 2, tx - scrollX, ty - scrollY);
				int targetTop = ty - (targetWait >> 10);
				ropeEndSprite.drawCentered(g, -1, tx - scrollX, targetTop - scrollY);
				hookSprite.drawCentered(g, hookIndex, tx - scrollX, targetTop - scrollY);
				// Both ends
				int leftTop = leftY - (leftRopeY >> 10);
				int rightTop = rightY - (rightRopeY >> 10);
				// Only an end with its hazard latch set blinks.
				if (playerVisible || !leftHazardLatch)
					mainSprite.drawCentered(g, 2, leftX, leftTop);
				if (playerVisible || !rightHazardLatch)
					handSprite.drawCentered(g, 2, rightX, rightTop);
				int stackTop = stackY - (catcher.lane >> 10);
				stackBaseSprite.drawCentered(g, -1, stackX, stackTop);
				for (int i = 0; i < caughtCount; i++)
					hookSprite.drawCentered(g, caughtHooks[i], stackX, stackTop - i * (hookSprite.cellHeight >> 2));
				// Burgers
				for (int i = burgers.size - 1; i >= 0; i--)
				{
					Falling fl = (Falling) burgers.get(i);
					int bx = fl.pos >> 10;
					int by = fl.y >> 10;
					burgerSprite.drawCentered(g, fl.frame, bx - scrollX, by - scrollY);
				}
				g.translate(-borderX, 0);
				drawHud(g, true);
				break;
			}
			case 4: // Pb
			{
				g.translate(-borderX, 0);
				if (lanternSprite != null)
				{
					int lx = lanternSprite.cellWidth >> 1;
					for (int i = 0; i < 4; i++)
					{
						lanternSprite.drawCentered(g, i, lx, (GameView.screenHeight >> 1) + lanternOffsetsY[i]);
						// Lanterns are spaced a quarter screen apart; lanternOffsetsY and this
						// loop assume four frames.
						lx += GameView.screenWidth / lanternSprite.frameCount;
					}
				}
				// Paddle
				int paddleX = rightPosX >> 10;
				int paddleY = rightPosY >> 10;
				rightEdgeSprite.draw(g, -1, paddleX, paddleY);
				// Burger queue
				if (burgers.size > 0)
				{
					int queueX = GameView.screenWidth - nextBurgerSprite.cellWidth;
					int queueY = 0;
					if (state == 6)
						queueY = -(nextBurgerSprite.cellHeight - GameView.fontHeight - 2);
					for (int i = burgers.size - 1; i >= 1; i--)
						nextBurgerSprite.draw(g, -1, queueX, queueY + i * 5);
					Falling fl = (Falling) burgers.first();
					nextBurgerSprite.draw(g, -1, queueX, queueY);
					if (state != 99)
						blockSprite.draw(g, fl.pos, queueX + (nextBurgerSprite.cellWidth - blockSprite.cellWidth >> 1),
							queueY + (nextBurgerSprite.cellHeight - blockSprite.cellHeight >> 1));
					int textX = queueX + (nextBurgerSprite.cellWidth >> 1);
					int textY = queueY + (nextBurgerSprite.cellHeight - GameView.fontHeight);
					g.setColor(0);
					g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					// Remaining seconds
					int seconds;
					// fl.y holds ms left; whole seconds, never negative.
					if ((seconds = fl.y / 1000) < 0)
						seconds = 0;
					g.drawString(Integer.toString(seconds), textX, textY, Graphics.TOP | Graphics.HCENTER);
				}
				ingredientSprite.draw(g, 8, -1, 1);
				// Stack on the paddle
				int stackX;
				if (state == 10)
					stackX = targetX >> 10;
				else
					stackX = paddleX + (rightEdgeSprite.cellWidth - ingredientSprite.cellWidth);
				for (int i = 0; i < caughtCount; i++)
				{
					ingredientSprite.draw(g, caughtHooks[i], stackX, paddleY);
					paddleY -= stackStep;
				}
				int hookX = posX >> 10;
				int hookY = posY >> 10;
				int tx = targetX >> 10;
				int ty = targetY >> 10;
				// Each Pb case paints the menu itself and returns, so the shared menu.paint below
				// is not reached.
				switch (state)
				{
					case 1:
						ingredientSprite.draw(g, hookIndex, hookX + leftEdgeSprite.cellWidth - ingredientSprite.cellWidth, hookY);
						leftEdgeSprite.draw(g, -1, hookX, hookY);
						menu.paint(g);
						return;
					case 2:
					case 3:
					case 4:
					case 5:
					case 9:
					case 10:
						leftEdgeSprite.draw(g, -1, hookX, hookY);
						paddleHeadSprite.draw(g, -1, tx, ty);
						menu.paint(g);
						return;
					case 7:
					case 8:
						paddleHeadSprite.draw(g, -1, tx, ty);
						menu.paint(g);
						return;
					default:
						menu.paint(g);
						return;
				}
			}
			case 5: // Gp
			{
				g.translate(-borderX, 0);
				int leftX = posX >> 10;
				int leftY = (posY >> 10) - scrollY;
				int rightX = rightPosX >> 10;
				int rightY = (rightPosY >> 10) - scrollY;
				int lgpY = leftY - (lgpSprite.cellHeight >> 1);
				int rgpY = rightY - (rgpSprite.cellHeight >> 1);
				lgpSprite.draw(g, -1, leftX, lgpY);
				rgpSprite.draw(g, -1, rightX, rgpY);
				int gpY = GameView.screenHeight - gpSprite.cellHeight;
				if (leftRopeY != -1)
					gpY += SHAKE_TABLE[leftRopeY >> 10];
				gpSprite.draw(g, -1, 0, gpY);
				drawGpHud(g);
				break;
			}
		}
		// Draw menu
		menu.paint(g);
	}

	/**
	 * Draws the lives and, optionally, the remaining count
	 * @param g The graphics object to paint to
	 * @param showRemaining Whether to draw the remaining count on the right
	 */
	private void drawHud(Graphics g, boolean showRemaining)
	{
		int hudY = 0;
		int iconWidth = hudSprite.cellWidth;
		if (host.lives < 2)
			hudY = -host.getWaveIndex();
		hudSprite.draw(g, 0, 0, hudY);
		if (showRemaining)
			hudSprite.draw(g, 1, GameView.screenWidth - iconWidth, 0);
		// Parsed as (cellHeight - fontHeight)>>1, centring the text in the icon row.
		int textY = hudSprite.cellHeight - GameView.fontHeight >> 1;
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		String lives = Integer.toString(host.lives);
		g.setColor(0);
		g.drawString(lives, iconWidth + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
		// Flash red when at the last life
		if (host.lives < 2 && (stateTime >> 8 & 1) == 1)
			g.setColor(0xFF0000);
		else
			g.setColor(0xFFFFFF);
		g.drawString(lives, iconWidth, textY, Graphics.TOP | Graphics.LEFT);
		if (showRemaining)
		{
			String remaining;
			// Hp counts hooks still to catch; Cc counts targets still to reach.
			if (levelId == 3)
				remaining = Integer.toString(5 - caughtCount);
			else
				remaining = Integer.toString(5 - hookIndex);
			g.setColor(0);
			g.drawString(remaining, GameView.screenWidth - iconWidth - GameView.numberWidth + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawString(remaining, GameView.screenWidth - iconWidth - GameView.numberWidth, textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the hud of the Gp level
	 * @param g The graphics object to paint to
	 */
	private void drawGpHud(Graphics g)
	{
		int hudY = 0;
		int iconWidth = hudSprite.cellWidth;
		if (host.lives < 2)
			hudY = -host.getWaveIndex();
		hudSprite.draw(g, 2, 0, hudY);
		hudSprite.draw(g, 3, GameView.screenWidth - iconWidth, 0);
		int textY = hudSprite.cellHeight - GameView.fontHeight >> 1;
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		String damage = Integer.toString(5 - host.lives);
		g.setColor(0);
		g.drawString(damage, iconWidth + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
		if (host.lives < 2 && (stateTime >> 8 & 1) == 1)
			g.setColor(0xFF0000);
		else
			g.setColor(0xFFFFFF);
		g.drawString(damage, iconWidth, textY, Graphics.TOP | Graphics.LEFT);
		String hits = Integer.toString(hitCount);
		g.setColor(0);
		g.drawString(hits, GameView.screenWidth - iconWidth - GameView.numberWidth + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(hits, GameView.screenWidth - iconWidth - GameView.numberWidth, textY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Switches to the provided state. This will reset widgets.
	 * @param newState The new state id
	 */
	private void setState(int newState)
	{
		// Setting the current state again does nothing, so stateTime and dialogs are not
		// restarted.
		if (newState != state)
		{
			state = newState;
			stateTime = 0;
			switch (state)
			{
				case 51: // Level start
					showDialog(2);
					break;
				case 52: // Game Over
					showDialog(3);
					host.sound.playSound(MainCanvas.ACTION_START);
					break;
				case 53: // Level cleared
					// Calculate time bonus
					timeBonus = 1000 - levelTime / 100;
					if (timeBonus < 0)
						timeBonus = 0;
					bonusTotal = 0;
					if (levelId == 5) // Gp
						bonusTotal = (gpHitBonus * hitCount) - (gpMissPenalty * missCount);
					if (bonusTotal < 0)
						bonusTotal = 0;
					// Set up dialog
					showDialog(4);
					// Play finish sound
					host.sound.playSound(MainCanvas.ACTION_QUIT);
					break;
				case 54: // Level intro
					showDialog(6);
					break;
			}
		}
	}

	/**
	 * Gets sin(x) from the sin table
	 * @param x The angle in 256ths of a full turn
	 * @return The corresponding sin value in fixed point
	 */
	private int sinAt(int x)
	{
		return sinTable[x & 255];
	}

	/**
	 * Gets cos(x) from the sin table
	 * @param x The angle in 256ths of a full turn
	 * @return The corresponding cos value in fixed point
	 */
	private int cosAt(int x)
	{
		// Cosine is sine a quarter turn (64) ahead.
		return sinTable[(x + 64) & 255];
	}

	/**
	 * Divides two values in fixed point
	 * @param dividend The dividend to divide by the divisor
	 * @param divisor The divisor to divide the dividend with
	 * @return The result of dividend/divider in fixed point
	 */
	private static int fixedDivide(int dividend, int divisor)
	{
		// The dividend is shifted left 10 bits a second time, so its magnitude must stay below
		// 2^21 or the int overflows. In the throw this means len*hpGravity/2 must stay under 2048.
		return ((dividend << 10) / divisor);
	}

	/**
	 * Requests a pause of the game and shows the menu
	 */
	public final void requestPause()
	{
		if (state != 99)
			pauseRequested = true;
	}

	/**
	 * Classifies a given catch
	 * @return 0 for good, 1 for unfinished, 2 for wrong recipe
	 */
	private int classifyCatch()
	{
		Falling fl = (Falling) burgers.first();
		int recipeLength = RECIPE_TABLE[fl.pos].length;
		// Only the newest catch is compared, because each earlier one was checked when it was
		// made. caughtCount is at least 1 here, since state 1 records the catch first.
		if (caughtHooks[caughtCount - 1] == RECIPE_TABLE[fl.pos][caughtCount - 1])
		{
			if (caughtCount == recipeLength)
				return 0;
			else
				return 1;
		}
		return 2;
	}

	/**
	 * Rows generated for Gp. It is set in the constructor from the screen height and is at most
	 * 21.
	 */
	private int segmentCount;

	/**
	 * Creates the next burger order
	 */
	private void spawnOrder()
	{
		catcher = new Falling();
		catcher.pos = GameView.randomInt(RECIPE_COUNT); // Burger type
		// Example: variant 0 gives 20 s plus 0.5 s plus up to randomInt(10) seconds to build, and
		// 16 s until the next order. The floors are 6 and 5.
		int ticks = pbBuildTime - levelVariant * pbBuildTimeDiffInc;
		if (ticks < 6)
			ticks = 6;
		catcher.y = ((ticks + GameView.randomInt(ticks >> 1)) * 1000) + 500; // Time to build it
		// Time until the next order
		int next = ticks - pbNextBurgerTimeout;
		if (next < 5)
			next = 5;
		catcher.lane = next * 1000;
		// Start the entry animation
		state = 7;
		targetX = GameView.screenWidth << 10;
		// Parsed as ((card - head)>>1)<<10, which centres the head on the card.
		targetY = nextBurgerSprite.cellHeight - paddleHeadSprite.cellHeight >> 1 << 10;
	}

	// Tile checks

	/**
	 * Returns true if the given cell can hold the rope end
	 * @param targetX The target's x coordinate on the tile map
	 * @param targetY The target's y coordinate on the tile map
	 * @return Whether or not the provided target is a catch tile
	 */
	private boolean isCatchTile(int targetX, int targetY)
	{
		// Get tile
		byte tile = tileMap.tiles[targetY][targetX];
		// Classify
		switch (levelId)
		{
			case 1: // Nn
				switch (tile)
				{
					case 0:
					case 2:
					case 3:
					case 4:
					case 5:
						return true;
					default:
						return false;
				}
			case 2: // Cc
				switch (tile)
				{
					case 9:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 17:
					case 18:
						return true;
					default:
						return false;
				}
		}
		return false;
	}

	private boolean isBonusTile(int targetX, int targetY)
	{
		// Get tile
		byte tile = tileMap.tiles[targetY][targetX];
		// Classify
		switch (tile)
		{
			case 10:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns true if the given cell contains a spiral tile
	 * @param targetX The target's x coordinate on the tile map
	 * @param targetY The target's y coordinate on the tile map
	 * @return Whether or not the provided target is a spiral tile
	 */
	private boolean isSpiralTile(int targetX, int targetY)
	{
		// Get tile
		byte tile = tileMap.tiles[targetY][targetX];
		// Classify
		switch (tile)
		{
			case 7:
			case 8:
			case 9:
			case 10:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns true if the given cell contains a solid tile
	 * @param targetX The target's x coordinate on the tile map
	 * @param targetY The target's y coordinate on the tile map
	 * @return Whether or not the provided target is a solid tile
	 */
	private boolean isSolidTile(int targetX, int targetY)
	{
		// Get tile
		byte tile = tileMap.tiles[targetY][targetX];
		// Classify
		switch (tile)
		{
			case 1:
			case 2:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns true if the given cell contains a hazardous tile
	 * @param targetX The target's x coordinate on the tile map
	 * @param targetY The target's y coordinate on the tile map
	 * @return Whether or not the provided target is a hazardous tile
	 */
	private boolean isHazardTile(int targetX, int targetY)
	{
		// Get tile
		byte tile = tileMap.tiles[targetY][targetX];
		// Classify
		if (tile >= 7 && tile <= 12)
			return true;
		return false;
	}

	/**
	 * Replaces a hit 2x3 block with its hit variant
	 */
	private void markBlockHit(int targetX, int targetY)
	{
		// Get column base
		byte[][] t = tileMap.tiles;
		byte tl;
		// Walks up to the block's top row (11 left, 12 right). The column must contain one above
		// targetY.
		while ((tl = t[targetY][targetX]) != 11 && tl != 12)
			targetY--;
		if (tl == 12)
			targetX--;
		for (int i = 0; i < 3; i++)
		{
			t[targetY][targetX] += 6;
			t[targetY][targetX + 1] += 6;
			targetY++;
		}
	}

	/**
	 * Moves falling rocks, checks collisions with both ends and spawns new ones (Cc)
	 * @param deltaTime The time in milliseconds since the last call
	 */
	private void moveRocks(int deltaTime)
	{
		boolean remove;
		Falling fl;
		// Translate burgers
		int maxY = (tileMap.rows << 4) << 10;
		for (int i = burgers.size - 1; i >= 0; i--)
		{
			fl = (Falling) burgers.get(i);
			remove = false;
			// Collision check
			if (state == 0)
			{
				// Left end check
				int deltaX = ((fl.pos - posX) >> 10);
				int deltaY = ((fl.y - posY) >> 10);
				if (deltaX * deltaX + deltaY * deltaY < burgerHitRadius * burgerHitRadius)
				{
					setState(2);
					mainSprite.setFrame(1);
					handSprite.setFrame(1);
					jumpElapsed = 0;
					velocity = dropSpeed;
					// Remove burger
					remove = true;
					// Lose life
					host.decrementLives();
					// Add temporary invulnerability
					invulnTimer = 3000;
				}
				// Right end check
				deltaX = ((fl.pos - rightPosX) >> 10);
				deltaY = ((fl.y - rightPosY) >> 10);
				if (deltaX * deltaX + deltaY * deltaY < burgerHitRadius * burgerHitRadius)
				{
					setState(2);
					mainSprite.setFrame(1);
					handSprite.setFrame(1);
					jumpElapsed = 0;
					velocity = dropSpeed;
					// Remove burger
					remove = true;
					// Lose life
					host.decrementLives();
					// Add temporary invulnerability
					invulnTimer = 3000;
					host.sound.playSound(MainCanvas.ACTION_LEFT);
				}
			}
			// Translate
			fl.pos += fl.vel * deltaTime;
			// Not shifted: rockSpeed 50 moves 50/1024 px per ms.
			fl.y += fl.aux * deltaTime;
			// Delete burger if lower than map bottom
			if (fl.y > maxY || remove)
				burgers.removeAt(i);
		}
		// At most one rock at a time, spawned above the map at the first spawn point within two
		// columns of either end.
		if (burgers.size == 0)
		{
			// Calculate player columns
			int pcX = posX >> 10 >> 4;
			int phX = rightPosX >> 10 >> 4;
			// Spawn at the first spawn point close to either end
			ObjectList sp = tileMap.spawnPoints;
			Falling sp1, nf;
			for (int i = sp.size - 1; i >= 0; i--)
			{
				sp1 = (Falling) sp.get(i);
				if (Math.abs(pcX - sp1.pos) <= 2 || Math.abs(phX - sp1.pos) <= 2)
				{
					nf = new Falling();
					nf.pos = (sp1.pos << 4) << 10;
					nf.y = (-(burgerSprite.cellHeight << 1)) << 10;
					nf.vel = 0;
					nf.aux = rockSpeed;
					nf.frame = GameView.randomInt(2);
					burgers.add(nf);
					host.sound.playSound(MainCanvas.ACTION_HELP);
					return;
				}
			}
		}
	}

	/**
	 * Places the next target
	 */
	private void placeTarget()
	{
		// Get upper bounds
		int tx = 0, ty = 0;
		final int maxX = tileMap.cols - 2;
		final int maxY = tileMap.rows - 2;
		switch (levelId)
		{
			case 1: // Nn
				tx = (maxX >> 1) - 1;
				ty = (maxY >> 1) - 2;
				hookSprite.setFrame(levelVariant % 5);
				break;
			case 2: // Cc
				// Needs at least one catch tile within rows and columns 1..size-2, or this loop
				// does not end.
				do
				{
					tx = 1 + GameView.randomInt(maxX);
					ty = 1 + GameView.randomInt(maxY);
				}
				while (!isCatchTile(tx, ty));
				hookSprite.setFrame(hookIndex);
				break;
			case 3: // Hp
			{
				// Find free hook
				hookIndex = 5;
				for (int i = 0; i < 5; i++)
				{
					boolean v = false;
					for (int k = 0; k < caughtCount; k++)
						if (caughtHooks[k] == i)
						{
							v = true;
							break;
						}
					if (!v)
					{
						hookIndex = i;
						break;
					}
				}
				// Select side
				if (GameView.randomInt(2) == 0)
					targetX = posX;
				else
					targetX = rightPosX;
				// Get tile x
				int tmpX = targetX >> 10 >> 4;
				// Find a free row above the screen
				int spacing = GameView.screenHeight >> 4;
				ty = (posY >> 10 >> 4) - spacing;
				// Walks up from a screen above the left end, wrapping near the top, until this row
				// and both neighbours are free of hazards in that column.
				do
				{
					ty--;
					if (ty < 1)
						ty += maxY - 1;
				}
				while (isHazardTile(tmpX, ty) || isHazardTile(tmpX, ty - 1) || isHazardTile(tmpX, ty + 1));
				// This is the row's top edge, not its centre, because the return skips the
				// conversion below.
				targetY = ty << 4 << 10;
				// Setup state
				targetWait = hpFlightLevelLow;
				hookSprite.setFrame(hookIndex);
				return;
			}
		}
		// Set X and Y values
		targetX = (tx << 4) + 8 << 10;
		targetY = (ty << 4) + 8 << 10;
	}

	/**
	 * Checks whether the target was reached
	 */
	private void checkTargetReached()
	{
		int dx, dy;
		dx = (posX - targetX) >> 10;
		dy = (posY - targetY) >> 10;
		// Only Cc runs a second pass, for the rope end. If the first pass moved the target, the
		// rope end is tested against the new one.
		for (int i = 0; i < 2; i++)
		{
			if (dx * dx + dy * dy < hookWidth * hookWidth)
			{
				hookIndex++;
				host.sound.playSound(MainCanvas.ACTION_BACK);
				switch (levelId)
				{
					case 1: // Nn
						setState(53);
						break;
					case 2: // Cc
					case 3: // Hp
						if (hookIndex == 5)
							setState(53);
						else
							placeTarget();
						break;
				}
			}
			// Only Cc checks the other end too
			switch (levelId)
			{
				case 1:
					return;
				case 2:
					if (i == 0)
					{
						// Check the rope end next
						dx = (rightPosX - targetX) >> 10;
						dy = (rightPosY - targetY) >> 10;
					}
					else
						return;
			}
		}
	}

	/**
	 * Updates the state of the rope anchor for the given time
	 * @param deltaTime The time in milliseconds since the last call
	 */
	private void updateRopeEnd(int deltaTime)
	{
		// Get array index
		int index = angle >> 10;
		// Set position
		rightPosX = posX + ((cosAt(index) * ropeCurrentLen) >> 10);
		rightPosY = posY - ((sinAt(index) * ropeCurrentLen) >> 10);
		// Update length
		if (ropeCurrentLen < ropeTargetLen)
			ropeCurrentLen += ropeResizeSpeed * deltaTime;
		if (ropeCurrentLen > ropeTargetLen)
			ropeCurrentLen -= ropeResizeSpeed * deltaTime;
	}

	/**
	 * Exchanges the ropeEnd and player position
	 */
	private void swapEnds()
	{
		// Swap positions
		int tmp = rightPosX;
		rightPosX = posX;
		posX = tmp;
		tmp = rightPosY;
		rightPosY = posY;
		posY = tmp;
		// Reverse direction
		facing = 1 - facing;
		// Adds 129 256ths (a half turn plus one) and drops the fractional bits, so the rope points
		// back from the new anchor to the old one. angleStep is negated to reverse the rotation.
		angle = (((angle >> 10) + 129) & 255) << 10;
		angleStep = -angleStep;
		// Update images
		mainSprite.setFrame(facing == 0 ? 0 : 1);
		handSprite.setFrame(facing == 1 ? 0 : 1);
	}

	/**
	 * Defaults to labels 38 and 30; each case may override them.
	 */
	private void showDialog(int which)
	{
		String left = Strings.get(38);
		String right = Strings.get(30);
		// Reset menu
		menu.setColors(0xe0ae00, 0xffffff, 0);
		// Set mode
		menuMode = which;
		// Populate lines
		menuLines.clear();
		switch (which)
		{
			case 0: // Options
				menuLines.add(Strings.get(48));
				// Sound toggle
				if (host.sound.soundOn)
					menuLines.add(Strings.get(70));
				else
					menuLines.add(Strings.get(69));
				menuLines.add(Strings.get(66));
				menu.show(0, menuLines, GameView.screenWidth >> 1, GameView.screenHeight >> 1,
					MainCanvas.TEXT_WIDTH, -1);
				break;
			case 1: // Quit confirmation
				menuLines.add(Strings.get(47));
				menuLines.add(Strings.get(72));
				menuLines.add(Strings.get(59));
				menu.show(1, menuLines, GameView.screenWidth >> 1, GameView.screenHeight >> 1,
					MainCanvas.TEXT_WIDTH, -1);
				menu.setMode(1);
				break;
			case 2: // Level start
				menuLines.add("");
				menuLines.add(Strings.get(4));
				menuLines.add("");
				menu.show(2, menuLines, GameView.screenWidth >> 1, GameView.screenHeight >> 1,
					MainCanvas.TEXT_WIDTH, -1);
				left = Strings.get(32);
				right = null;
				break;
			case 3: // Game over
				int score = host.getTotalScore(0);
				menuLines.add(GameView.wrapText(Strings.getWithInt(score > 0 ? 3 : 2, score),
					MainCanvas.TEXT_WIDTH));
				menu.show(2, menuLines, GameView.screenWidth >> 1, GameView.screenHeight >> 1,
					MainCanvas.TEXT_WIDTH, -1);
				left = Strings.get(32);
				right = null;
				break;
			case 4: // Results
				if (levelId == 5)
				{
					menuLines.add(GameView.wrapText(Strings.getWithArgs(1, new String[]
					{
						formatClock(levelTime / 1000), Integer.toString(timeBonus), Integer.toString(bonusTotal),
						Integer.toString(host.getTotalScore(timeBonus + bonusTotal))
					}), MainCanvas.TEXT_WIDTH));
				}
				else
					menuLines.add(GameView.wrapText(Strings.getWithArgs(0, new String[]
					{
						formatClock(levelTime / 1000), Integer.toString(timeBonus), Integer.toString(host.getTotalScore(timeBonus))
					}), MainCanvas.TEXT_WIDTH));
				menu.show(2, menuLines, GameView.screenWidth >> 1, GameView.screenHeight >> 1,
					MainCanvas.TEXT_WIDTH, -1);
				left = Strings.get(32);
				right = null;
				break;
			case 5: // Recipe
				// Get recipe index
				int burgerType = 0;
				if (burgers.size > 0)
					burgerType = ((Falling) burgers.first()).pos;
				menuLines.add(GameView.wrapText(Strings.get(5 + burgerType), MainCanvas.TEXT_WIDTH));
				menuLines.add("");
				for (int i = 0; i < RECIPE_TABLE[burgerType].length; i++)
					menuLines.add(Strings.getWithInt(21 + RECIPE_TABLE[burgerType][i],
						INGREDIENT_KEYS[RECIPE_TABLE[burgerType][i]]));
				menu.show(2, menuLines, GameView.screenWidth >> 1, GameView.screenHeight >> 1,
					MainCanvas.TEXT_WIDTH, -1);
				menu.setColors(0xa67c52, 0xc69c6d, 0);
				System.out.println("Gets here");
				// Returns before setting labels, so the caller sets them; the recipe colours above
				// replace the defaults.
				return;
			case 6: // Level intro
				menuLines.add("");
				menuLines.add(GameView.wrapText(Strings.getWithInt(29, levelVariant + 1),
					MainCanvas.TEXT_WIDTH));
				menuLines.add("");
				menu.show(2, menuLines, GameView.screenWidth >> 1, GameView.screenHeight >> 1,
					MainCanvas.TEXT_WIDTH, -1);
				left = Strings.get(32);
				right = null;
				break;
		}
		// Set soft labels
		host.setSoftkeyLabels(left, right);
	}

	/**
	 * Formats a clock
	 * @param time The time in seconds
	 * @return The formatted time mm:ss
	 */
	private static String formatClock(int time)
	{
		int minutes = time / 60;
		int seconds = time % 60;
		// 100 + n keeps two digits: 5 gives "05". Minutes above 99 lose the hundreds digit.
		return Integer.toString(100 + minutes).substring(1) + ":" + Integer.toString(100 + seconds).substring(1);
	}

	/**
	 * Builds the Pb map grid
	 */
	private void buildLevelGrid()
	{
		int i, k;
		// Allocate grid
		int w = GameView.screenWidth / 16;
		// One spare row covers the partial 16 px row at the bottom.
		levelGrid = new byte[(GameView.screenHeight / 16) + 1][w];
		int mid = levelGrid.length >> 1;
		// Fill background rows
		int l;
		for (i = 0; i < levelGrid.length; i++)
		{
			// Get type
			if (i < mid)
				l = 5;
			else if (i == mid)
				l = 1;
			else
				l = 0;
			for (k = 0; k < w; k++)
				levelGrid[i][k] = (byte) l;
		}
		// Add pillars every 6 columns
		for (k = w >> 1; k >= 0; k -= 6)
			for (i = 0; i < mid; i++)
				levelGrid[i][k] = 4;
		for (k = (w >> 1) + 6; k < w; k += 6)
			for (i = 0; i < mid; i++)
				levelGrid[i][k] = 4;
		// Add left half platforms
		int startX = w >> 1, endX = startX - 6;
		i = 2;
		// The left platform runs in 6-column segments, every 6 rows from an offset cycling 2, 4,
		// 6. Example: w 15 gives segments 7..1 and then 1..0.
		while (startX > 0 && startX != endX)
		{
			// Paint trail
			for (l = i; l < mid; l += 6)
			{
				for (k = startX; k >= endX && k >= 0; k--)
					if (levelGrid[l][k] == 4)
					{
						if (k == startX)
							levelGrid[l][k] = 3;
						else
							levelGrid[l][k] = 8;
					}
					else
						levelGrid[l][k] = 2;
			}
			endX = (startX -= 6) - 6;
			if (endX < 0)
				endX = 0;
			// Next row tile
			i += 2;
			if (i > 6)
				i -= 6;
		}
		// Add right half platforms
		i = 4;
		startX = w >> 1;
		endX = startX + 6;
		while (startX < w && startX != endX)
		{
			// Paint trail
			for (l = i; l < mid; l += 6)
			{
				for (k = startX; k <= endX && k < w; k++)
					if (levelGrid[l][k] == 4)
					{
						if (k == startX)
							levelGrid[l][k] = 6;
						else
							levelGrid[l][k] = 9;
					}
					else
						levelGrid[l][k] = 7;
			}
			endX = (startX += 6) + 6;
			if (endX >= w)
				endX = w - 1;
			// Next row tile
			i += 2;
			if (i > 6)
				i -= 6;
		}
	}
}
