/*
 * Runs one play session of a side-scrolling rescue game on a MIDP canvas. The session is an intro
 * story, then levels read from /level.bin, then an ending story. onTick drives a gameState machine
 * and onRender draws from the same state. During play each step updates walkers, crawlers,
 * juniors, rockets, tile animations and stars, then the player, then the camera. Enemies, juniors
 * and rockets live in flat int arrays with a fixed stride per record, and every position is kept
 * in sixteenths of a pixel. setup must run before start, and loadLevel rebuilds all per-level
 * arrays and tile edits before play resumes.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Behaviour is chosen by integer state codes kept in fields (gameState, playerState) or in slot 0
 * of each entity record, so the switch statements below are the places to read when adding a
 * state.
 */
public class LevelScreen extends GameCanvas2 {
    private Random random;
    private LevelData level;
    private boolean finished = false;
    private boolean running;
    private TileMap tiles;
    private CollisionWorld physics;
    /**
     * Level index that gameState 0 loads on its next tick, after which play continues in
     * resumeState; a negative value switches state without loading.
     */
    private int nextLevel;
    private int resumeState;
    private Image[] levelImages;
    private Image numberImages;
    private Image timeImage;
    private Image spaceImage;
    private Image lifeImage;
    private Image playerImage;
    private Image juniorImage;
    private Image walkerImage;
    private Image crawlerImage;
    private Image rocketImage;
    private Image shipImage;
    private Image flameImage;
    private Image damageImage;
    private int tileWidth;
    private int tileHeight;
    private int levelNumber;
    /**
     * Milliseconds gathered across onTick calls. A game step runs only once at least 10 have built
     * up, and the whole amount is then passed on as the step length.
     */
    private int frameAccumulator;
    private int playerTileW;
    private int playerTileH;
    private int playerX;
    private int playerY;
    private int shipX;
    private int shipY;
    private boolean nearExit;
    private boolean exitKeyHeld;
    /**
     * Player vertical speed in sixteenths of a pixel per step, negative upward. Gravity is added
     * every step outside the wall states, and the move derived from it is clamped to plus or minus
     * maxDropSpeed.
     */
    private int verticalVelocity;
    private int maxFallSpeed;
    private int jumpVelocity;
    private int maxRiseSpeed;
    private int maxDropSpeed;
    private int jumpTicks;
    private int animFrame;
    private int walkSpeed;
    private int strafeSpeed;
    private int chaseSpeed;
    private int walkerSpeed;
    private int crawlSpeed;
    private int dropSpeed;
    private int gravity;
    private int stateTimer;
    /**
     * Session phase read by onTick, onRender and the key handlers: 0 loads the queued level, 1 is
     * play, 2 is the delay after the last life, 3 is the level-end take-off, 4 and 5 show the
     * intro and ending story pages.
     */
    private int gameState;
    private int stateTicks;
    /**
     * Player state kept between steps: 0 standing, 1 and 2 walking toward smaller or larger x, 3,
     * 4 and 5 jumping with leftward, no or rightward drift, 6 falling, 7 to 9 slow descent while
     * up is held, 10 and 11 holding a wall on the left or right, 12 and 13 climbing that wall.
     */
    private int playerState;
    private boolean airborne;
    /**
     * Requested direction per axis, each -1, 0 or 1, with moveY -1 meaning up. onKeyPress sets
     * them and onKeyRelease clears them with help from inputFlags.
     */
    private int moveX;
    private int moveY;
    private int frameCounter;
    /**
     * Twice the tile size (16 times tile over 8). Level coordinates are multiplied by it, and
     * every speed and range in setup is derived from it so they scale with the tile size.
     */
    private int scaledTileW;
    private int scaledTileH;
    /**
     * Collision kind per tile code, read from the level file, where 0 is empty and 1 is solid.
     * tileSolid is the same table with every kind other than 1 set to 0, so moves checked against
     * it are stopped only by solid tiles.
     */
    private byte[] tileTypes;
    private byte[] tileSolid;
    private boolean cameraAdjustX;
    private boolean cameraAdjustY;
    private int cameraMarginX;
    private int cameraMarginY;
    private int cameraEdgeX;
    private int cameraEdgeY;
    private int cameraX;
    private int cameraY;
    private int cameraMinX;
    private int cameraMaxX;
    private int cameraMinY;
    private int cameraMaxY;
    private int cameraStepX;
    private int cameraStepY;
    /**
     * Junior record of 10 ints: 0 state, 1 x, 2 feet y, 3 animation frame (a countdown in ms in
     * state 5), 4 place in the follow queue, 5 offset of the target rocket record, 6 vertical
     * speed while knocked away, 7 knock direction, 8 and 9 spawn position.
     */
    private final int juniorStride;
    private int[] juniors;
    /**
     * Walker record of 7 ints: 0 mode in the low 4 bits plus flag 16 for a timed patrol, 1 x, 2
     * feet y, 3 animation frame, 4 timer in ms or step counter, 5 offset of the carried crawler
     * record or -1, 6 counter for patrol legs, pauses and stalls.
     */
    private final int walkerStride;
    private int[] walkers;
    /**
     * Crawler record of 8 ints: 0 state, 1 x, 2 feet y, 3 animation frame, 4 timer in ms, 5 offset
     * of the carrying walker record or -1, 6 and 7 the grounded spawn point used to respawn after
     * a throw.
     */
    private final int crawlerStride;
    private int[] crawlers;
    /**
     * Rocket record of 5 ints: 0 state (0 waiting, 1 shaking, 2 rising), 1 x, 2 base y, 3 juniors
     * still to board, 4 shake counter or rising speed.
     */
    private final int rocketStride;
    private int[] rockets;
    private int lives;
    private final int sparkCount;
    private int score;
    /**
     * Remaining invulnerability in ms after losing a life. It counts down every player step,
     * damage applies only at zero or below, and the damage overlay shows while it is positive.
     */
    private int damageTimer;
    private int levelCount;
    /**
     * Number of juniors that must board to finish the level. It is read separately from the number
     * of junior records, and the exit opens when juniorsHome reaches it.
     */
    private int juniorsTotal;
    private int juniorsHome;
    private int hitRangeX;
    private int hitRangeY;
    private int shotRangeX;
    private int shotRangeY;
    private int walkSpeedX;
    private int walkSpeedY;
    private int crawlSpeedY;
    private int rocketRange;
    private int walkerRange;
    /**
     * Held direction keys as bits: 2 key 1 (up-left), 4 up, 8 key 3 (up-right), 16 left, 64 right,
     * 256 down.
     */
    private int inputFlags;
    private int idleTicks = 0;
    /**
     * Juniors currently following or heading to a rocket; a newly woken junior takes this value as
     * its queue place.
     */
    private int followers;
    private final int modeIdle = 0;
    private final int modeLeft = 1;
    private final int modeRight = 2;
    private final int modeUp = 3;
    private final int modeDown = 4;
    private final int modeFire = 5;
    private final int kindNone = 0;
    private final int kindSolid = 1;
    private final int kindPlatform = 2;
    private int takeOffState;
    private int takeOffTimer;
    /**
     * Maps a walker animation frame (0 to 15) to a facing of 0 or 1. Sight checks pair facing 0
     * with a player at smaller x. Frames 12 and 13 map to 0 and frames 14 and 15 map to 1, so the
     * throw poses keep their facing from step to step.
     */
    private int[] facingTable = new int[]{0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1};
    /**
     * Set once lines and blocks have been restored, so restoreSavedTiles writes them back at most
     * once per level.
     */
    private boolean tilesSaved;
    private StoryScreen story;
    /**
     * Five shorts per star: x, y, drift period in steps, steps left until the next drift, and a
     * free-running wobble counter.
     */
    private short[] stars;
    /**
     * Sideways pixel offsets a star swings through; drawGame reads them forward, then backward.
     */
    private byte[] starOffsets = new byte[]{4, 3, 3, 1, 0, 0, -1, -3, -3, -3, -4, -4};
    private int storyPage;
    private int storyEnd;
    /**
     * Three shorts per spark tile: map index, phase accumulator and current speed. Touching the
     * tile while moving sets the speed to 64, which then decays.
     */
    private short[] sparkSpots;
    /**
     * Map indices of tiles holding codes 43 or 45 at load; updateAnimations toggles them with 44
     * and 46, one spot per turn.
     */
    private short[] lifeSpots;
    /**
     * Map indices of tiles holding codes 47 or 49 at load, toggled with 48 and 50 in the same way
     * as the life tiles.
     */
    private short[] powerUpSpots;
    /**
     * Set when a power-up tile is collected. At level end it decides whether the next level index
     * is played as a bonus round or skipped.
     */
    private boolean bonusUnlocked;
    private boolean bonusRound = false;
    /**
     * Bonus-round countdown in ms. Play removes 35 per step whatever the step length, so 30000
     * runs out on the 858th step.
     */
    private int timeLeft;
    /**
     * Lines along a row use directions 0 and 2, and lines down a column use 1 and 3. The direction
     * picks the inner tile code, the end-tile lookup and the walking axis.
     */
    private byte[] fuseLines;
    /**
     * Four bytes per block: x, y, width and height in tiles. loadLevel paints them with tile 10
     * and shaded edges.
     */
    private byte[] doorBlocks;
    /**
     * Original map codes under every line tile and then every block tile, in the order loadLevel
     * visited them. restoreSavedTiles must walk in exactly that order to put each code back in its
     * place.
     */
    private byte[] savedTiles;
    private final byte startLives = 10;
    private int lifeTimer;
    private int lifeNext;
    private int powerUpTimer;
    private int powerUpNext;
    private int fuseTimer;
    private int fuseNext;
    /**
     * Pairs of map index and message id, one pair per tile covered by a message area. A pair
     * becomes -1,-1 once its message has been shown.
     */
    private short[] triggers;
    private int messageId;
    private int messageTimer;
    /**
     * Last string given to drawMessage, compared by reference. messageAge restarts when a
     * different String object arrives, and that age times the scrolling of long text.
     */
    private String currentMessage = null;
    private int messageAge;

    /**
     * Fixes the record strides and spark count; all other initialisation waits for setup and
     * loadLevel.
     */
    public LevelScreen() {
        this.juniorStride = 10;
        this.walkerStride = 7;
        this.crawlerStride = 8;
        this.rocketStride = 5;
        this.sparkCount = 3;
    }

    /**
     * Reads tile and sprite sizes from the LevelData passed in, derives every speed and range from
     * the tile size, and seeds the star field. It must run before start, because start and
     * loadLevel read this.level and the derived values.
     */
    public void setup(Object object) throws Exception {
        super.initCommands(object);
        this.random = new Random(System.currentTimeMillis());
        LevelData data = (LevelData) object;
        this.level = data;
        this.tileWidth = data.getTileWidth();
        this.tileHeight = data.getTileHeight();
        this.playerTileW = data.getPlayerTileW();
        this.playerTileH = data.getPlayerTileH();
        this.tiles = new TileMap();
        this.physics = new CollisionWorld();
        this.scaledTileW = 16 * this.tileWidth / 8;
        this.scaledTileH = 16 * this.tileHeight / 8;
        // The shift divides by 16, and the minus sign on jumpVelocity is applied before the shift.
        // With scaledTileH 16 these four are 20, -80, 155 and 35.
        this.maxFallSpeed = 20 * this.scaledTileH >> 4;
        this.jumpVelocity = -(80 * this.scaledTileH) >> 4;
        this.maxRiseSpeed = 155 * this.scaledTileH >> 4;
        this.maxDropSpeed = 35 * this.scaledTileH >> 4;
        this.hitRangeX = 4 * this.scaledTileW;
        this.hitRangeY = 4 * this.scaledTileH;
        this.shotRangeX = 4 * this.scaledTileW;
        this.shotRangeY = 4 * this.scaledTileH;
        this.walkSpeedX = 28 * this.scaledTileW;
        this.walkSpeedY = 28 * this.scaledTileH;
        this.crawlSpeedY = 20 * this.scaledTileH;
        this.rocketRange = 12 * this.scaledTileW;
        this.walkerRange = 24 * this.scaledTileW;
        // Integer percentages truncate. With scaledTileW 16, strafeSpeed is 6, walkSpeed 19,
        // chaseSpeed 25, gravity 4, walkerSpeed 12, crawlSpeed 9 and dropSpeed 38 sixteenths of a
        // pixel per step.
        this.strafeSpeed = this.scaledTileW * 40 / 100;
        this.walkSpeed = 2 * this.scaledTileW * 60 / 100;
        this.chaseSpeed = 2 * this.scaledTileW * 80 / 100;
        this.gravity = 1 * this.scaledTileH * 30 / 100;
        this.walkerSpeed = 1 * this.scaledTileW * 80 / 100;
        this.crawlSpeed = 1 * this.scaledTileW * 60 / 100;
        this.dropSpeed = 3 * this.scaledTileW * 80 / 100;
        this.cameraStepX = 1;
        this.cameraStepY = 1;
        this.stars = new short[20 * 5];

        for (int i = 0; i < this.stars.length; i += 5) {
            // nextInt() % n can be negative, so the sign is dropped to keep each coordinate within
            // 0 to n-1 of the view size.
            int starX = this.random.nextInt() % this.level.getWidth();
            if (starX < 0) {
                starX = -starX;
            }

            int starY = this.random.nextInt() % this.level.getHeight();
            if (starY < 0) {
                starY = -starY;
            }

            this.stars[i] = (short) starX;
            this.stars[i + 1] = (short) starY;
            // The remainder lies in -3 to 3, so each star drifts one pixel every 1 to 7 steps.
            // Slot 3 starts at that period and counts down.
            this.stars[i + 2] = (short) (4 + this.random.nextInt() % 4);
            this.stars[i + 3] = this.stars[i + 2];
            // The cast to short keeps only the low 16 bits, so this counter can start negative;
            // drawGame takes its absolute value before use.
            this.stars[i + 4] = (short) Math.abs(this.random.nextInt());
        }

    }

    /**
     * Fetches the level's tile images once. A failure is swallowed and leaves levelImages null,
     * and that value is then handed to the tile map by loadLevel.
     */
    private void loadImages() {
        if (this.levelImages == null) {
            try {
                this.levelImages = this.level.getLevelImages();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Drops the map and collision data and every image reference. stop calls it, and so does the
     * switch to the ending story, after which only the space background is loaded again.
     */
    private void releaseImages() {
        this.tiles.releaseData();
        this.physics.reset();
        this.numberImages = null;
        this.timeImage = null;
        this.levelImages = null;
        this.lifeImage = null;
        this.levelImages = null;
        this.playerImage = null;
        this.juniorImage = null;
        this.walkerImage = null;
        this.crawlerImage = null;
        this.rocketImage = null;
        this.shipImage = null;
        this.flameImage = null;
        this.damageImage = null;
        this.spaceImage = null;
    }

    public int getScore() {
        return this.score;
    }

    public String intToString(int i) {
        return "" + i;
    }

    /**
     * During play, turns key codes and game actions into moveX, moveY and inputFlags. Keys 1 and 3
     * set both axes for a diagonal jump, and key 5 or FIRE holds exitKeyHeld for boarding the
     * ship. While a story page shows, a press either completes the typing (stateTimer is still 0)
     * or sets stateTimer to 50000 so the next tick passes the page delay at once.
     */
    public void onKeyPress(int keyCode, int action) {
        if (this.gameState == 1) {
            if (keyCode == Canvas.KEY_NUM3) {
                this.moveY = -1;
                this.moveX = 1;
                this.inputFlags |= 8;
            } else if (keyCode != Canvas.KEY_NUM6 && action != Canvas.RIGHT) {
                if (keyCode == Canvas.KEY_NUM1) {
                    this.moveY = -1;
                    this.moveX = -1;
                    this.inputFlags |= 2;
                } else if (keyCode != Canvas.KEY_NUM4 && action != Canvas.LEFT) {
                    if (keyCode != Canvas.KEY_NUM2 && action != Canvas.UP) {
                        if (keyCode != Canvas.KEY_NUM8 && action != Canvas.DOWN) {
                            if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                                this.exitKeyHeld = true;
                            }
                        } else {
                            this.moveY = 1;
                            this.inputFlags |= 256;
                        }
                    } else {
                        this.moveY = -1;
                        this.inputFlags |= 4;
                    }
                } else {
                    this.moveX = -1;
                    this.inputFlags |= 16;
                }
            } else {
                this.moveX = 1;
                this.inputFlags |= 64;
            }
        } else if (this.gameState == 4 || this.gameState == 5) {
            if (this.stateTimer == 0) {
                this.story.skip();
            } else {
                this.stateTimer = 50000;
            }
        }

    }

    /**
     * Releases are handled in every gameState. Each key clears its own bit and zeroes an axis only
     * if no other held key still drives it. Example: while holding 6 (bit 64) and 3 (bit 8),
     * releasing 3 leaves moveX at 1 because bit 64 is still set, and moveY returns to 0 unless key
     * 1 or 2 is held.
     */
    public void onKeyRelease(int keyCode, int action) {
        if (keyCode == Canvas.KEY_NUM3) {
            this.inputFlags &= -9;
            if ((this.inputFlags & 6) == 0) {
                this.moveY = 0;
            }

            if ((this.inputFlags & 64) == 0) {
                this.moveX = 0;
            }
        } else if (keyCode != Canvas.KEY_NUM6 && action != Canvas.RIGHT) {
            if (keyCode == Canvas.KEY_NUM1) {
                this.inputFlags &= -3;
                if ((this.inputFlags & 12) == 0) {
                    this.moveY = 0;
                }

                if ((this.inputFlags & 16) == 0) {
                    this.moveX = 0;
                }
            } else if (keyCode != Canvas.KEY_NUM4 && action != Canvas.LEFT) {
                if (keyCode != Canvas.KEY_NUM2 && action != Canvas.UP) {
                    if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                        this.moveY = 0;
                    }
                } else {
                    this.inputFlags &= -5;
                    if ((this.inputFlags & 10) == 0) {
                        this.moveY = 0;
                    }
                }
            } else {
                this.inputFlags &= -17;
                if ((this.inputFlags & 2) == 0) {
                    this.moveX = 0;
                }
            }
        } else {
            this.inputFlags &= -65;
            if ((this.inputFlags & 8) == 0) {
                this.moveX = 0;
            }
        }

        // The direction chain has no branch for key 5 or FIRE, so the exit request is cleared
        // here.
        if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            this.exitKeyHeld = false;
        }

    }

    /**
     * Begins a new session. It resets score and level index, loads the space background and shows
     * intro text pages 29 to 32 in gameState 4, because storyEnd is exclusive. The first level is
     * queued only after the last page.
     */
    public void start() {
        this.finished = false;
        this.running = true;
        this.verticalVelocity = 0;
        this.inputFlags = 0;
        this.score = 0;
        this.levelNumber = 0;
        this.bonusRound = false;
        try {
            this.spaceImage = Image.createImage("/space.png");
        } catch (Exception e) {
        }

        this.stateTimer = 0;
        this.storyPage = 29;
        this.storyEnd = this.storyPage + 4;
        this.story = new StoryScreen(this.level.getStory());
        this.story.setText(GameMIDlet.getText(this.storyPage));
        this.gameState = 4;
        super.start();
    }

    /**
     * Switches to gameState 0 so the next tick loads levelNum and then continues in startState.
     * stateTicks restarts at 0, which the loading branch turns into 1 on that same tick.
     */
    private void queueState(int levelNum, int startState) {
        this.gameState = 0;
        this.stateTicks = 0;
        this.resumeState = startState;
        this.nextLevel = levelNum;
    }

    /**
     * Rebuilds one level from /level.bin: tile kinds, the level's position in the file, player and
     * ship starts, junior, walker, crawler and rocket records, lines, blocks and message areas,
     * then the map. It then indexes animated tiles, paints lines and blocks over the map while
     * saving what they covered, hands the map to the collision world, grounds the enemies and
     * places the camera. A read failure is printed and leaves the level partly built, and the
     * stream is closed in every case.
     */
    private void loadLevel(final int levelNum) {
        int startX;
        int startY;
        this.juniors = null;
        this.walkers = null;
        this.crawlers = null;
        this.rockets = null;
        this.sparkSpots = null;
        this.lifeSpots = null;
        this.powerUpSpots = null;
        this.doorBlocks = null;
        this.fuseLines = null;
        this.savedTiles = null;
        this.triggers = null;
        this.tiles.releaseData();
        this.physics.reset();

        DataInputStream stream = null;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/level.bin"));

            byte tileTypeCount = stream.readByte();
            // Tile kinds are shared by all levels, so they are read again only when the count
            // differs from the cached table; otherwise their bytes are skipped to reach the level
            // table.
            if (this.tileTypes == null || this.tileTypes.length != tileTypeCount) {
                this.tileTypes = new byte[tileTypeCount];
                this.tileSolid = new byte[tileTypeCount];

                for (int i = 0; i < tileTypeCount; ++i) {
                    this.tileTypes[i] = stream.readByte();
                    this.tileSolid[i] = this.tileTypes[i];
                    if (this.tileSolid[i] != this.kindSolid) {
                        this.tileSolid[i] = 0;
                    }
                }
            } else {
                stream.skip(tileTypeCount);
            }

            // After the kinds come the level count and a table of levelCount-1 shorts. Level 0
            // starts right after the table. For level n the n-th short is read, and that many
            // bytes are skipped from just past it. Example: level 2 skips 2 bytes, reads the
            // second short and skips its value.
            this.levelCount = stream.readByte();
            if (levelNum != 0) {
                stream.skip((levelNum - 1) * 2);
                short levelOffset = stream.readShort();
                stream.skip(levelOffset);
            } else {
                stream.skip((this.levelCount - 1) * 2);
            }

            startX = stream.readShort();
            startY = stream.readShort();
            // Coordinates from the file are multiplied by scaledTileW or scaledTileH to get the
            // sixteenth-pixel units used by every position.
            this.playerX = startX * this.scaledTileW;
            this.playerY = startY * this.scaledTileH;
            startX = stream.readShort();
            startY = stream.readShort();
            this.shipX = startX * this.scaledTileW;
            this.shipY = startY * this.scaledTileH;
            // juniorsTotal is the rescue target. juniorCount is the number of junior records that
            // follow, and it also becomes each rocket's boarding count below.
            this.juniorsTotal = stream.readByte();
            byte juniorCount = stream.readByte();
            this.juniors = new int[this.juniorStride * juniorCount];

            for (int i = 0; i < this.juniors.length; i += this.juniorStride) {
                this.juniors[i + 1] = stream.readShort() * this.scaledTileW;
                this.juniors[i + 2] = stream.readShort() * this.scaledTileH;
                // Slots 8 and 9 keep the spawn point, so a junior that boards in a bonus round can
                // be put back later.
                this.juniors[i + 8] = this.juniors[i + 1];
                this.juniors[i + 9] = this.juniors[i + 2];
                this.juniors[i] = 0;
            }

            this.walkers = new int[this.walkerStride * stream.readByte()];

            for (int i = 0; i < this.walkers.length; i += this.walkerStride) {
                this.walkers[i + 1] = stream.readShort() * this.scaledTileW;
                this.walkers[i + 2] = stream.readShort() * this.scaledTileH;
                this.walkers[i] = 0;
                this.walkers[i + 3] = 0;
                // Slot 5 holds -1 while the walker carries nothing.
                this.walkers[i + 5] = -1;
            }

            this.crawlers = new int[this.crawlerStride * stream.readByte()];

            for (int i = 0; i < this.crawlers.length; i += this.crawlerStride) {
                this.crawlers[i + 1] = stream.readShort() * this.scaledTileW;
                this.crawlers[i + 2] = stream.readShort() * this.scaledTileH;
                this.crawlers[i] = 0;
                this.crawlers[i + 3] = 0;
                // Slot 5 holds -1 while the crawler is not carried.
                this.crawlers[i + 5] = -1;
            }

            this.fuseNext = 0;
            this.lifeNext = 0;
            this.powerUpNext = 0;
            this.verticalVelocity = 0;
            this.jumpTicks = 0;
            this.animFrame = 0;
            this.stateTimer = 0;
            this.airborne = false;
            this.moveX = 0;
            this.moveY = 0;
            this.playerState = 0;
            this.juniorsHome = 0;
            // Lives and the bonus clock restart for every level, not only at the start of a
            // session.
            this.lives = 3;
            this.damageTimer = 0;
            this.idleTicks = 0;
            this.followers = 0;
            this.takeOffState = 0;
            this.takeOffTimer = 0;
            this.inputFlags = 0;
            this.bonusUnlocked = false;
            this.timeLeft = 30000;
            this.nearExit = false;
            this.exitKeyHeld = false;
            this.takeOffState = 0;
            this.takeOffTimer = 0;
            this.tilesSaved = false;
            this.rockets = new int[this.rocketStride * stream.readByte()];

            for (int i = 0; i < this.rockets.length; i += this.rocketStride) {
                this.rockets[i + 1] = stream.readShort() * this.scaledTileW;
                this.rockets[i + 2] = stream.readShort() * this.scaledTileH;
                // Each rocket must take juniorCount juniors before updateRockets starts its
                // launch.
                this.rockets[i + 3] = juniorCount;
                this.rockets[i + 4] = 0;
                this.rockets[i] = 0;
            }

            // lines: x, y, direction, length (stored with both end tiles)
            byte count = stream.readByte();
            int lineTiles = 0;
            this.fuseLines = new byte[4 * count];

            for (int i = 0; i < this.fuseLines.length; i += 4) {
                this.fuseLines[i] = stream.readByte();
                this.fuseLines[i + 1] = stream.readByte();
                this.fuseLines[i + 2] = stream.readByte();
                this.fuseLines[i + 3] = stream.readByte();
                // Two end tiles are added and the start moves back one tile along the line's axis.
                // Example: a row line read as x=5 with length 3 ends up covering x=4 to 8.
                this.fuseLines[i + 3] += 2;
                if (this.fuseLines[i + 2] != 0 && this.fuseLines[i + 2] != 2) {
                    this.fuseLines[i + 1]--;
                } else {
                    this.fuseLines[i]--;
                }

                lineTiles += this.fuseLines[i + 3];
            }

            // blocks: x, y, width, height
            count = stream.readByte();
            int blockTiles = 0;
            this.doorBlocks = new byte[4 * count];

            for (int i = 0; i < this.doorBlocks.length; i += 4) {
                this.doorBlocks[i] = stream.readByte();
                this.doorBlocks[i + 1] = stream.readByte();
                this.doorBlocks[i + 2] = stream.readByte();
                this.doorBlocks[i + 3] = stream.readByte();
                // blockTiles and lineTiles size savedTiles; triggerTiles sizes the expanded
                // trigger list.
                blockTiles += this.doorBlocks[i + 2] * this.doorBlocks[i + 3];
            }

            // message areas: x, y, width, height, message id
            byte[] triggerData = new byte[stream.readByte() * 5];
            int triggerTiles = 0;

            for (int i = 0; i < triggerData.length; i += 5) {
                triggerData[i] = stream.readByte();
                triggerData[i + 1] = stream.readByte();
                triggerData[i + 2] = stream.readByte();
                triggerData[i + 3] = stream.readByte();
                triggerData[i + 4] = stream.readByte();
                triggerTiles += triggerData[i + 2] * triggerData[i + 3];
            }

            // The map follows the message areas in the stream, so it is read only now. Its column
            // count turns each area rectangle into row-major map indices.
            this.tiles.setViewSize(this.levelImages, this.level.getTileSetWidth(), this.level.getTileSetHeight());
            this.tiles.readMap(stream);

            int columns = this.tiles.getColumns();
            this.triggers = new short[triggerTiles * 2];
            int triggerIndex = 0;

            for (int i = 0; i < triggerData.length; i += 5) {
                // Each covered tile yields its own pair. Example: an area at (3,2) that is 2 by 1
                // tiles, on a 40-column map, gives indices 83 and 84, both carrying the area's
                // message id.
                int origin = triggerData[i] + triggerData[i + 1] * columns;

                for (int row = 0; row < triggerData[i + 3]; ++row) {
                    for (int col = 0; col < triggerData[i + 2]; ++col) {
                        this.triggers[triggerIndex] = (short) (origin + row * columns + col);
                        this.triggers[triggerIndex + 1] = triggerData[i + 4];
                        triggerIndex += 2;
                    }
                }
            }

            // A first pass counts life, power-up and spark tiles so the index arrays are allocated
            // at exact size, and the second pass fills them.
            byte[] tileData = this.tiles.getTiles();
            int sparkTotal = 0;
            int lifeTotal = 0;
            int powerUpTotal = 0;

            for (int i = 0; i < tileData.length; ++i) {
                switch (tileData[i]) {
                    case 43:
                    case 45:
                        ++lifeTotal;
                        break;
                    case 47:
                    case 49:
                        ++powerUpTotal;
                        break;
                    case 51:
                        ++sparkTotal;
                        break;
                    default:
                        break;
                }
            }

            this.sparkSpots = new short[sparkTotal * 3];
            int sparkIndex = 0;
            this.lifeSpots = new short[lifeTotal];
            int lifeIndex = 0;
            this.powerUpSpots = new short[powerUpTotal];
            int powerUpIndex = 0;

            for (int i = 0; i < tileData.length; ++i) {
                switch (tileData[i]) {
                    case 43:
                    case 45:
                        this.lifeSpots[lifeIndex] = (short) i;
                        ++lifeIndex;
                        break;
                    case 47:
                    case 49:
                        this.powerUpSpots[powerUpIndex] = (short) i;
                        ++powerUpIndex;
                        break;
                    case 51:
                        this.sparkSpots[sparkIndex * 3] = (short) i;
                        this.sparkSpots[sparkIndex * 3 + 1] = 0;
                        this.sparkSpots[sparkIndex * 3 + 2] = 0;
                        ++sparkIndex;
                        break;
                    default:
                        break;
                }
            }

            // remember the original tiles under lines and blocks so they can be restored later
            this.savedTiles = new byte[blockTiles + lineTiles];
            int saved = 0;

            // Lines are saved first and blocks after, matching the order restoreSavedTiles walks.
            // Inner tiles of a line become 41, or 39 on a column line with direction 3. End tiles
            // keep their codes here and are remapped further down.
            for (int i = 0; i < this.fuseLines.length; i += 4) {
                int pos = this.fuseLines[i] + this.fuseLines[i + 1] * this.tiles.getColumns();
                byte direction = this.fuseLines[i + 2];

                for (int n = 0; n < this.fuseLines[i + 3]; ++n) {
                    this.savedTiles[saved] = tileData[pos];
                    if (direction != 0 && direction != 2) {
                        if (n != 0 && n != this.fuseLines[i + 3] - 1) {
                            if (direction == 1) {
                                tileData[pos] = 41;
                            } else {
                                tileData[pos] = 39;
                            }
                        }

                        pos += this.tiles.getColumns();
                    } else {
                        if (n != 0 && n != this.fuseLines[i + 3] - 1) {
                            tileData[pos] = 41;
                        }

                        ++pos;
                    }

                    ++saved;
                }
            }

            // Every block tile is saved and then replaced with code 10.
            for (int i = 0; i < this.doorBlocks.length; i += 4) {
                int pos = this.doorBlocks[i] + this.doorBlocks[i + 1] * this.tiles.getColumns();

                for (int row = 0; row < this.doorBlocks[i + 3]; ++row) {
                    for (int col = 0; col < this.doorBlocks[i + 2]; ++col) {
                        this.savedTiles[saved] = tileData[pos + col];
                        tileData[pos + col] = 10;
                        ++saved;
                    }

                    pos += this.tiles.getColumns();
                }
            }

            // shade the top and left borders of each block
            for (int i = 0; i < this.doorBlocks.length; i += 4) {
                // A neighbour counts as open when its code is below 10 or is 39; the later loops
                // also accept 41. The corner tile becomes 12 for an open left side, 13 for an open
                // top and 11 for both. The rest of the block's left column and top row use 12 and
                // 13.
                byte left = this.doorBlocks[i];
                byte top = this.doorBlocks[i + 1];
                int pos = left + top * columns;
                int edges = 0;
                if (top > 0 && (tileData[pos - columns] < 10 || tileData[pos - columns] == 39)) {
                    edges |= 2;
                }

                if (left > 0 && (tileData[pos - 1] < 10 || tileData[pos - 1] == 39)) {
                    edges |= 1;
                }

                if (edges == 1) {
                    tileData[pos] = 12;
                } else if (edges == 2) {
                    tileData[pos] = 13;
                } else if (edges == 3) {
                    tileData[pos] = 11;
                }

                int below = pos + columns;
                for (int row = 1; row < this.doorBlocks[i + 3]; ++row) {
                    if (left > 0 && (tileData[below - 1] < 10 || tileData[below - 1] == 39 || tileData[below - 1] == 41)) {
                        tileData[below] = 12;
                    }

                    below += columns;
                }

                int right = left + 1 + top * columns;
                for (int col = 1; col < this.doorBlocks[i + 2]; ++col) {
                    if (top > 0 && (tileData[right - columns] < 10 || tileData[right - columns] == 41)) {
                        tileData[right] = 13;
                    }

                    ++right;
                }
            }

            // Each line's two end tiles are rewritten through the lookup for its direction; codes
            // missing from a lookup stay as they are.
            for (int i = 0; i < this.fuseLines.length; i += 4) {
                int pos = this.fuseLines[i] + this.fuseLines[i + 1] * columns;
                switch (this.fuseLines[i + 2]) {
                    case 0:
                        this.adjustHorizontalEdges(tileData, pos, this.fuseLines[i + 3]);
                        break;
                    case 1:
                        this.adjustVerticalEdges(tileData, pos, this.fuseLines[i + 3], columns);
                        break;
                    case 2:
                        this.adjustHorizontalEdgesAlt(tileData, pos, this.fuseLines[i + 3]);
                        break;
                    case 3:
                        this.adjustVerticalEdgesAlt(tileData, pos, this.fuseLines[i + 3], columns);
                        break;
                    default:
                        break;
                }
            }

            // Called after all tile edits, so the collision world gets the map with lines and
            // blocks already painted in.
            this.physics.setTiles(this.tiles.getTiles(), this.tiles.getColumns(), this.tiles.getRows(), this.tileWidth, this.tileHeight, this.tileTypes);
            this.cameraAdjustX = false;
            this.cameraAdjustY = false;
            // Margins and edges are two pixels less than half the view, which keeps the camera's
            // focus close to the centre; updateCamera explains the rule.
            this.cameraMarginX = this.level.getWidth() / 2 - 2;
            this.cameraMarginY = this.level.getHeight() / 2 - 2;
            this.cameraEdgeX = this.level.getWidth() / 2 - 2;
            this.cameraEdgeY = this.level.getHeight() / 2 - 2;
            this.physics.setStep(4);

            // drop every enemy down onto the ground below its spawn point
            for (int i = 0; i < this.walkers.length; i += this.walkerStride) {
                // The walker is lifted one pixel and then probed downward in steps of tileHeight-1
                // pixels until the collision world reports a hit. The reported distance is then
                // added, so it stands on the surface. With 8-pixel tiles each probe falls 7
                // pixels.
                this.walkers[i + 2] -= 16;

                while (true) {
                    if (this.physics.move(this.walkers[i + 1], this.walkers[i + 2], this.level.getWalkerWidth() << 4, 16, 0, this.tileHeight - 1 << 4)) {
                        this.walkers[i + 2] += this.physics.getHitDy();
                        break;
                    }

                    this.walkers[i + 2] += this.tileHeight - 1 << 4;
                }
            }

            for (int i = 0; i < this.crawlers.length; i += this.crawlerStride) {
                this.crawlers[i + 2] -= 16;

                while (true) {
                    if (this.physics.move(this.crawlers[i + 1], this.crawlers[i + 2], this.level.getEnemyTileW() << 4, 16, 0, this.tileHeight - 1 << 4)) {
                        this.crawlers[i + 2] += this.physics.getHitDy();
                        break;
                    }

                    this.crawlers[i + 2] += this.tileHeight - 1 << 4;
                }

                // The grounded position becomes the crawler's respawn point.
                this.crawlers[i + 6] = this.crawlers[i + 1];
                this.crawlers[i + 7] = this.crawlers[i + 2];
            }

            // The camera starts with the player near the view's centre and is then clamped to the
            // map. A map smaller than the view pins the camera at 0.
            this.cameraX = (this.playerX >> 4) + this.playerTileW / 2 - this.cameraMarginX;
            this.cameraY = (this.playerY >> 4) - this.getHeight() / 2;
            this.cameraMinY = 0;
            this.cameraMaxY = this.tiles.getRows() * this.tileHeight - this.level.getHeight();
            if (this.cameraMaxY < 0) {
                this.cameraMaxY = 0;
            }

            this.cameraMinX = 0;
            this.cameraMaxX = this.tiles.getColumns() * this.tileWidth - this.level.getWidth();
            if (this.cameraMaxX < 0) {
                this.cameraMaxX = 0;
            }

            if (this.cameraX < this.cameraMinX) {
                this.cameraX = this.cameraMinX;
            }

            if (this.cameraX > this.cameraMaxX) {
                this.cameraX = this.cameraMaxX;
            }

            if (this.cameraY < this.cameraMinY) {
                this.cameraY = this.cameraMinY;
            }

            if (this.cameraY > this.cameraMaxY) {
                this.cameraY = this.cameraMaxY;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }

        }

        this.frameAccumulator = 40;
    }

    /**
     * Rewrites the two end tiles of a direction-0 row line through fixed lookups. The start tile
     * is at index and the end tile at index+length-1, which loadLevel widened to lie one tile
     * beyond the inner run.
     */
    private void adjustHorizontalEdges(final byte[] map, final int index, final int length) {
        switch (map[index]) {
            case 0:
                map[index] = 2;
                break;
            case 3:
                map[index] = 1;
                break;
            case 5:
                map[index] = 4;
                break;
            case 6:
                map[index] = 2;
                break;
            case 7:
                map[index] = 4;
                break;
            case 9:
                map[index] = 1;
        }

        int end = index + (length - 1);
        switch (map[end]) {
            case 0:
                map[end] = 5;
                break;
            case 2:
                map[end] = 1;
                break;
            case 4:
                map[end] = 5;
                break;
            case 6:
                map[end] = 3;
                break;
            case 7:
                map[end] = 5;
                break;
            case 8:
                map[end] = 1;
        }

    }

    /**
     * Direction-1 column variant. Its end tile lies length-1 rows below the start, so the offset
     * is scaled by the column count.
     */
    private void adjustVerticalEdges(final byte[] map, final int index, final int length, final int columns) {
        switch (map[index]) {
            case 1:
                map[index] = 3;
                break;
            case 4:
                map[index] = 0;
                break;
            case 5:
                map[index] = 0;
                break;
            case 6:
                map[index] = 0;
                break;
            case 7:
                map[index] = 8;
                break;
            case 8:
                map[index] = 3;
        }

        int end = index + (length - 1) * columns;
        switch (map[end]) {
            case 1:
                map[end] = 55;
                break;
            case 2:
                map[end] = 0;
                break;
            case 6:
                map[end] = 0;
                break;
            case 8:
                map[end] = 4;
                break;
            case 9:
                map[end] = 55;
        }

    }

    /**
     * Direction-2 row variant, with the same two positions as adjustHorizontalEdges but different
     * code mappings.
     */
    private void adjustHorizontalEdgesAlt(final byte[] map, final int index, final int length) {
        switch (map[index]) {
            case 0:
                map[index] = 2;
                break;
            case 3:
                map[index] = 2;
                break;
            case 5:
                map[index] = 1;
                break;
            case 6:
                map[index] = 2;
                break;
            case 7:
                map[index] = 4;
                break;
            case 9:
                map[index] = 1;
        }

        int end = index + (length - 1);
        switch (map[end]) {
            case 0:
                map[end] = 3;
                break;
            case 2:
                map[end] = 3;
                break;
            case 4:
                map[end] = 1;
                break;
            case 6:
                map[end] = 3;
                break;
            case 7:
                map[end] = 5;
                break;
            case 8:
                map[end] = 1;
        }

    }

    /**
     * Direction-3 column variant, with the same positions as adjustVerticalEdges and its own code
     * mappings.
     */
    private void adjustVerticalEdgesAlt(final byte[] map, final int index, final int length, final int columns) {
        switch (map[index]) {
            case 1:
                map[index] = 4;
                break;
            case 4:
                map[index] = 0;
                break;
            case 5:
                map[index] = 6;
                break;
            case 7:
                map[index] = 0;
                break;
            case 8:
                map[index] = 8;
                break;
            case 9:
                map[index] = 3;
        }

        int end = index + (length - 1) * columns;
        switch (map[end]) {
            case 1:
                map[end] = 8;
                break;
            case 3:
                map[end] = 6;
                break;
            case 8:
                map[end] = 4;
                break;
            case 9:
                map[end] = 5;
        }

    }

    /**
     * Releases the level data and images, then calls the base class deactivate.
     */
    public void stop() {
        this.releaseImages();
        super.deactivate();
    }

    /**
     * Runs when the player touches a line tile. It writes back every saved code, first for each
     * line from its widened start along its axis, then for each block row by row. Because of
     * tilesSaved, later touches in the same level do nothing.
     */
    private void restoreSavedTiles() {
        if (!this.tilesSaved) {
            this.tilesSaved = true;
            int saved = 0;

            for (int i = 0; i < this.fuseLines.length; i += 4) {
                int x = this.fuseLines[i];
                int y = this.fuseLines[i + 1];

                for (int n = 0; n < this.fuseLines[i + 3]; ++saved) {
                    this.tiles.setTile(x, y, this.savedTiles[saved]);
                    if (this.fuseLines[i + 2] != 0 && this.fuseLines[i + 2] != 2) {
                        ++y;
                    } else {
                        ++x;
                    }

                    ++n;
                }
            }

            for (int i = 0; i < this.doorBlocks.length; i += 4) {
                int y = this.doorBlocks[i + 1];

                for (int row = 0; row < this.doorBlocks[i + 3]; ++row) {
                    int x = this.doorBlocks[i];

                    for (int col = 0; col < this.doorBlocks[i + 2]; ++saved) {
                        this.tiles.setTile(x, y, this.savedTiles[saved]);
                        ++col;
                        ++x;
                    }

                    ++y;
                }
            }

        }
    }

    /**
     * Ship animation after boarding. State 1 jitters the ship one pixel each way for 700 ms. State
     * 2 lifts it with a speed that grows by one sixteenth per step, up to 6 times scaledTileH.
     * With scaledTileH 16 it reaches 96 sixteenths, 6 pixels, per step after 96 steps.
     */
    private void updateTakeOff(int elapsed, int totalTime) {
        switch (this.takeOffState) {
            case 1:
                this.takeOffTimer += elapsed;
                if (this.frameCounter / 6 % 2 == 0) {
                    this.shipX += 16;
                } else {
                    this.shipX -= 16;
                }

                if (this.takeOffTimer > 700) {
                    this.takeOffTimer = 0;
                    this.takeOffState = 2;
                }
                break;
            case 2:
                ++this.takeOffTimer;
                if (this.takeOffTimer > 6 * this.scaledTileH) {
                    this.takeOffTimer = 6 * this.scaledTileH;
                }

                this.shipY -= this.takeOffTimer;
                break;
            default:
                break;
        }

    }

    /**
     * Rocket launch sequence. A waiting rocket starts once its boarding count reaches 0 and plays
     * the alarm. It shakes one pixel each way, switching every 2 steps, for 51 steps. It then
     * rises with a speed growing by one sixteenth per step, up to 6 times scaledTileH.
     */
    private void updateRockets(int elapsed, int totalTime) {

        for (int i = 0; i < this.rockets.length; i += this.rocketStride) {
            switch (this.rockets[i]) {
                case 0:
                    if (this.rockets[i + 3] == 0) {
                        this.rockets[i + 4] = 0;
                        this.rockets[i] = 1;
                        Sound.playAlarm();
                    }
                    break;
                case 1:
                    this.rockets[i + 4]++;
                    if (this.rockets[i + 4] / 2 % 2 == 0) {
                        this.rockets[i + 1] += 16;
                    } else {
                        this.rockets[i + 1] -= 16;
                    }

                    if (this.rockets[i + 4] > 50) {
                        this.rockets[i + 4] = 0;
                        this.rockets[i] = 2;
                    }
                    break;
                case 2:
                    this.rockets[i + 4]++;
                    if (this.rockets[i + 4] > 6 * this.scaledTileH) {
                        this.rockets[i + 4] = 6 * this.scaledTileH;
                    }

                    this.rockets[i + 2] -= this.rockets[i + 4];
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Moves each junior by its state. 0 waits at its spawn until the player comes close, 1 follows
     * the player, 2 walks to a chosen rocket, 3 is knocked away by an alerted walker, 4 has
     * boarded, and 5 waits to respawn in a bonus round. Sizes are first converted to sixteenths
     * (shifted by 4 for whole, by 3 for half) so every test compares like units.
     */
    private void updateJuniors(int elapsed, int totalTime) {
        int juniorW = this.level.getJuniorW();
        int juniorH = this.level.getJuniorH();
        int halfJuniorW = juniorW << 3;
        int halfJuniorH = juniorH << 3;
        int juniorW16 = juniorW << 4;
        int juniorH16 = juniorH << 4;
        int halfRocketW = this.level.getRocketWidth() << 3;
        int halfRocketH = this.level.getRocketHeight() << 3;
        int halfWalkerW = this.level.getWalkerWidth() << 3;
        int playerW = this.playerTileW << 4;
        int playerH = this.playerTileH << 4;
        int halfPlayerW = this.playerTileW << 3;
        int halfPlayerH = this.playerTileH << 3;
        // The wake point is the player's horizontal centre at foot level. The follow target puts
        // the junior's centre on the player's centre, since the junior's y is its feet.
        int wakeX = this.playerX + (playerW >> 1);
        int wakeY = this.playerY;
        int targetX = this.playerX + halfPlayerW - halfJuniorW;
        int targetY = this.playerY - halfPlayerH + halfJuniorH;

        for (int i = 0; i < this.juniors.length; i += this.juniorStride) {
            switch (this.juniors[i]) {
                case 0: {
                    this.juniors[i + 3] = 0 + (this.frameCounter / 9 & 1);
                    int dx = wakeX - this.juniors[i + 1];
                    int dy = wakeY - this.juniors[i + 2];
                    // Within one player width and one player height of the wake point, the junior
                    // starts following and takes the next queue place.
                    if (dx < playerW && dx > -playerW && dy < playerH && dy > -playerH) {
                        Sound.playAlert();
                        this.juniors[i] = 1;
                        this.juniors[i + 4] = this.followers;
                        ++this.followers;
                    }
                    break;
                }
                case 1: {
                    int stepX = 0;
                    int dx = targetX - this.juniors[i + 1];
                    int stepY = 0;
                    int dy = targetY - this.juniors[i + 2];
                    // followers further back in the queue move in smaller steps
                    int shareX = dx / (this.juniors[i + 4] + 1);
                    int shareY = dy / (this.juniors[i + 4] + 1);
                    // The step is proportional to the remaining gap. Example with scaledTileW 16
                    // (chaseSpeed 25, walkSpeedX 448): a gap of 896 sixteenths gives a step of 50
                    // for queue place 0 and 25 for place 1. The queue therefore trails out behind
                    // the player and slows as it closes in.
                    if (shareX > 0) {
                        stepX = this.chaseSpeed * shareX / this.walkSpeedX;
                    } else if (shareX < 0) {
                        stepX = this.chaseSpeed * shareX / this.walkSpeedX;
                    }

                    if (shareY >= 0) {
                        stepY = this.chaseSpeed * shareY / this.walkSpeedY;
                        if (stepX >= 0) {
                            this.juniors[i + 3] = 2 + (this.frameCounter >> 3 & 1);
                        } else if (stepX < 0) {
                            this.juniors[i + 3] = 4 + (this.frameCounter >> 3 & 1);
                        }
                    } else if (shareY < 0) {
                        // Upward steps divide by crawlSpeedY (20 times scaledTileH) instead of 28
                        // times scaledTileH, so a gap above is closed faster. The frame also
                        // flicks every 4 frames instead of every 8.
                        stepY = this.chaseSpeed * shareY / this.crawlSpeedY;
                        if (stepX >= 0) {
                            this.juniors[i + 3] = 2 + (this.frameCounter >> 2 & 1);
                        } else if (stepX < 0) {
                            this.juniors[i + 3] = 4 + (this.frameCounter >> 2 & 1);
                        }
                    }

                    // moveSolid checks against tileSolid, so followers are stopped only by solid
                    // tiles. The box's top is the feet y minus the height. On a hit, the allowed
                    // step replaces the wanted one.
                    if (this.physics.moveSolid(this.juniors[i + 1], this.juniors[i + 2] - (juniorH << 4), juniorW16, juniorH16, stepX, stepY, this.tileSolid)) {
                        stepX = this.physics.getHitDx();
                        stepY = this.physics.getHitDy();
                    }

                    this.juniors[i + 1] += stepX;
                    this.juniors[i + 2] += stepY;
                    // Every other frame, each rocket that still has room is compared with the
                    // junior within rocketRange (12 times scaledTileW) on both axes. A match sends
                    // the junior to that rocket, and a later rocket in the array overrides an
                    // earlier match.
                    if ((this.frameCounter & 1) == (i & 1)) {
                        for (int j = 0; j < this.rockets.length; j += this.rocketStride) {
                            int hx = this.juniors[i + 1];
                            int hy = this.juniors[i + 2];
                            int offX = this.rockets[j + 1] + halfRocketW - hx;
                            int offY = this.rockets[j + 2] - hy;
                            if (this.rockets[j + 3] > 0 && offX < this.rocketRange && offX > -this.rocketRange && offY < this.rocketRange && offY > -this.rocketRange) {
                                this.juniors[i] = 2;
                                this.juniors[i + 5] = j;
                            }
                        }
                    }

                    // An alerted walker (mode exactly 3, without the patrol flag) within
                    // walkerRange knocks the junior loose. Juniors at or behind its queue place
                    // move up one, and followers drops. The junior is thrown upward at half jump
                    // speed, away from the walker: slot 7 is 1 when the walker is to its left.
                    if ((this.frameCounter & 1) == (i & 1)) {
                        for (int j = 0; j < this.walkers.length; j += this.walkerStride) {
                            int offX = this.walkers[j + 1] + halfWalkerW - this.juniors[i + 1];
                            int offY = this.walkers[j + 2] - this.juniors[i + 2];
                            if (this.walkers[j] == 3 && offX < this.walkerRange && offX > -this.walkerRange && offY < this.walkerRange && offY > -this.walkerRange) {
                                int queuePos = this.juniors[i + 4];

                                for (int k = 0; k < this.juniors.length; k += this.juniorStride) {
                                    if ((this.juniors[k] == 2 || this.juniors[k] == 1) && this.juniors[k + 4] >= queuePos) {
                                        this.juniors[k + 4]--;
                                    }
                                }

                                --this.followers;
                                this.juniors[i] = 3;
                                this.juniors[i + 6] = this.jumpVelocity / 2;
                                if (offX < 0) {
                                    this.juniors[i + 7] = 1;
                                } else {
                                    this.juniors[i + 7] = 0;
                                }
                            }
                        }
                    }
                    break;
                }
                // Walks one pixel per step on each axis toward the rocket, comparing the junior's
                // centre with the rocket's centre, and stops on an axis once within 2 pixels.
                case 2: {
                    int rocket = this.juniors[i + 5];
                    int hx = this.juniors[i + 1];
                    int hy = this.juniors[i + 2];
                    int dx = hx + halfJuniorW - (this.rockets[rocket + 1] + halfRocketW);
                    int dy = hy - halfJuniorH - (this.rockets[rocket + 2] - halfRocketH);
                    if (dx < 0) {
                        this.juniors[i + 3] = 2 + this.frameCounter / 9 % 2;
                    } else if (dx >= 0) {
                        this.juniors[i + 3] = 4 + this.frameCounter / 9 % 2;
                    }

                    if (dx < -32) {
                        this.juniors[i + 1] += 16;
                    } else if (dx > 32) {
                        this.juniors[i + 1] -= 16;
                    }

                    if (dy < -32) {
                        this.juniors[i + 2] += 16;
                    } else if (dy > 32) {
                        this.juniors[i + 2] -= 16;
                    }

                    // A rocket that filled up or left before the junior arrived sends it back to
                    // following, with its queue place unchanged here.
                    if (this.rockets[rocket + 3] <= 0) {
                        this.juniors[i] = 1;
                        break;
                    }

                    // Within 3 pixels on both axes the junior boards. The queue closes up behind
                    // it, and the score gains 1 plus the juniors out with the player before this
                    // one leaves: 3 out gives 4 points. The rocket's count then drops.
                    if (dx < 48 && dx > -48 && dy < 48 && dy > -48) {
                        int queuePos = this.juniors[i + 4];

                        for (int k = 0; k < this.juniors.length; k += this.juniorStride) {
                            if ((this.juniors[k] == 2 || this.juniors[k] == 1) && this.juniors[k + 4] >= queuePos) {
                                this.juniors[k + 4]--;
                            }
                        }

                        this.score += 1 + this.followers;
                        --this.followers;
                        this.rockets[rocket + 3]--;
                        this.juniors[i] = 4;
                        ++this.juniorsHome;
                        // In a bonus round the rocket's count is restored, so it never launches.
                        // The junior is parked in state 5 with 5000 ms in slot 3 before
                        // reappearing at its spawn.
                        if (this.bonusRound) {
                            this.rockets[rocket + 3]++;
                            this.juniors[i + 3] = 5000;
                            this.juniors[i] = 5;
                        }

                        Sound.playRescue();
                    }
                    break;
                }
                // Falls under half gravity while drifting sideways at half chaseSpeed. Speed is
                // clamped to plus or minus maxRiseSpeed, with drift stopping at the downward
                // limit, and each step is clamped to half maxDropSpeed. A collision that shortens
                // the vertical step ends the flight, and the junior waits in state 0 to be woken
                // again.
                case 3: {
                    int stepX = this.chaseSpeed / 2;
                    if (this.juniors[i + 7] == 0) {
                        stepX = -stepX;
                    }

                    this.juniors[i + 6] += this.gravity / 2;
                    if (this.juniors[i + 6] > this.maxRiseSpeed) {
                        this.juniors[i + 6] = this.maxRiseSpeed;
                        stepX = 0;
                    } else if (this.juniors[i + 6] < -this.maxRiseSpeed) {
                        this.juniors[i + 6] = -this.maxRiseSpeed;
                    }

                    int stepY = this.juniors[i + 6];
                    if (stepY > this.maxDropSpeed / 2) {
                        stepY = this.maxDropSpeed / 2;
                    } else if (stepY < -this.maxDropSpeed / 2) {
                        stepY = -this.maxDropSpeed / 2;
                    }

                    if (this.physics.move(this.juniors[i + 1], this.juniors[i + 2] - (juniorH << 4), juniorW16, juniorH16, stepX, stepY)) {
                        if (stepY != this.physics.getHitDy()) {
                            this.juniors[i] = 0;
                        }

                        stepX = this.physics.getHitDx();
                        stepY = this.physics.getHitDy();
                    }

                    if (stepY >= 0) {
                        if (stepX >= 0) {
                            this.juniors[i + 3] = 2 + (this.frameCounter >> 3 & 1);
                        } else if (stepX < 0) {
                            this.juniors[i + 3] = 4 + (this.frameCounter >> 3 & 1);
                        }
                    } else if (stepY < 0) {
                        if (stepX >= 0) {
                            this.juniors[i + 3] = 2 + (this.frameCounter >> 2 & 1);
                        } else if (stepX < 0) {
                            this.juniors[i + 3] = 4 + (this.frameCounter >> 2 & 1);
                        }
                    }

                    this.juniors[i + 1] += stepX;
                    this.juniors[i + 2] += stepY;
                    // Keeps the junior horizontally inside the map; the right limit is the map
                    // width minus the junior width, in sixteenths.
                    if (this.juniors[i + 1] < 0) {
                        this.juniors[i + 1] = 0;
                        break;
                    }

                    if (this.juniors[i + 1] > (this.tiles.getColumns() * this.tileWidth - juniorW) * 16) {
                        this.juniors[i + 1] = (this.tiles.getColumns() * this.tileWidth - juniorW) * 16;
                    }
                    break;
                }
                // At expiry the junior returns to its spawn point and waits in state 0.
                case 5:
                    this.juniors[i + 3] -= elapsed;
                    if (this.juniors[i + 3] < 0) {
                        this.juniors[i + 1] = this.juniors[i + 8];
                        this.juniors[i + 2] = this.juniors[i + 9];
                        this.juniors[i + 3] = 0;
                        this.juniors[i] = 0;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Runs each walker's mode. 0 stands watching, 1 and 2 walk toward smaller and larger x, 3
     * pauses alerted, 4 picks up a crawler, and 5 and 6 throw it toward smaller and larger x. Flag
     * 16 marks a timed patrol, in which an obstacle or ledge turns the walker round instead of
     * alerting it.
     */
    private void updateWalkers(int elapsed, int totalTime) {
        int walkerW = this.level.getWalkerWidth();
        int walkerH = this.level.getWalkerH();
        int walkerW16 = walkerW << 4;
        int walkerH16 = walkerH << 4;
        byte[] tileData = this.tiles.getTiles();

        for (int i = 0; i < this.walkers.length; i += this.walkerStride) {
            int x = this.walkers[i + 1];
            int y = this.walkers[i + 2];
            int mode = this.walkers[i] & 15;
            switch (mode) {
                case 0: {
                    this.walkers[i + 4] -= elapsed;
                    // Distances are in pixels here, and signedX keeps the side the player is on.
                    int distX = this.playerX - x >> 4;
                    int signedX = distX;
                    if (distX < 0) {
                        distX = -distX;
                    }

                    int distY = this.playerY - y >> 4;
                    if (distY < 0) {
                        distY = -distY;
                    }

                    int facing = this.facingTable[this.walkers[i + 3]];
                    // The walker notices a player on its facing side within 48 times scaledTileW
                    // over 16 pixels on both axes (48 pixels with scaledTileW 16), or on either
                    // side within 32. It then pauses alerted for 1000 ms.
                    if (distX < 48 * this.scaledTileW >> 4 && distY < 48 * this.scaledTileH >> 4 && (signedX < 0 && facing == 0 || signedX >= 0 && facing == 1)) {
                        this.walkers[i] = 3;
                        this.walkers[i + 4] = 1000;
                        this.walkers[i + 6] = 0;
                        break;
                    }

                    if (distX < 32 * this.scaledTileW >> 4 && distY < 32 * this.scaledTileH >> 4) {
                        this.walkers[i] = 3;
                        this.walkers[i + 4] = 1000;
                        this.walkers[i + 6] = 0;
                        break;
                    }

                    // Idle frames are 0 and 1 or 2 and 3 depending on facing, alternating every 12
                    // frames. The facing table maps them back to the same facing for the next
                    // sight check.
                    this.walkers[i + 3] = facing * 2 + this.frameCounter / 12 % 2;
                    break;
                }
                case 1:
                case 2: {
                    // stepY is a constant downward push, so move reports a hit whenever the walker
                    // stands on something, and that sets grounded.
                    int stepX = -this.walkerSpeed;
                    int stepY = this.walkSpeed;
                    this.walkers[i + 3] = 8 + this.frameCounter / 8 % 2;
                    if (mode == 2) {
                        stepX = this.walkerSpeed;
                        this.walkers[i + 3] = 6 + this.frameCounter / 8 % 2;
                    }

                    int blocked = 0;
                    // Stepping out of the map on either side counts as blocked.
                    if (x + stepX <= 0 || x + stepX + (walkerW << 4) > this.tiles.getColumns() * this.tileWidth * 16) {
                        stepX = 0;
                        blocked = 1;
                    }

                    int grounded = 0;
                    if (this.physics.move(x, y - (walkerH << 4), walkerW16, walkerH16, stepX, stepY)) {
                        grounded = 1;
                        // A hit counts as blocked only when both the horizontal and the vertical
                        // step were shortened.
                        if (stepX != this.physics.getHitDx() && stepY != this.physics.getHitDy()) {
                            blocked = 1;
                        }

                        stepX = this.physics.getHitDx();
                        stepY = this.physics.getHitDy();
                    }

                    // turn back at the edge of a platform
                    if (blocked == 0 && grounded != 0) {
                        // Mode 1 tests the tile one pixel below the feet under the left edge, and
                        // mode 2 under the right edge. An empty tile kind there means the next
                        // step would walk off.
                        if (mode == 1) {
                            int ahead = (x >> 4) / this.tileWidth + ((y >> 4) + 1) / this.tileHeight * this.tiles.getColumns();
                            if (this.tileTypes[tileData[ahead]] == this.kindNone) {
                                blocked = 1;
                            }
                        } else if (mode == 2) {
                            int ahead = ((x >> 4) + walkerW) / this.tileWidth + (y + 16 >> 4) / this.tileHeight * this.tiles.getColumns();
                            if (this.tileTypes[tileData[ahead]] == this.kindNone) {
                                blocked = 1;
                            }
                        }
                    }

                    // Without the patrol flag, a block makes the walker pause alerted; on patrol
                    // it reverses direction and keeps the flag. Either way it does not move
                    // sideways this step.
                    if (blocked != 0) {
                        if ((this.walkers[i] & 16) == 0) {
                            if (mode == 1) {
                                this.walkers[i] = 3;
                                this.walkers[i + 4] = 1000;
                                this.walkers[i + 6] = 0;
                            } else if (mode == 2) {
                                this.walkers[i] = 3;
                                this.walkers[i + 4] = 1000;
                                this.walkers[i + 6] = 0;
                            }

                            stepX = 0;
                        } else {
                            if (mode == 1) {
                                this.walkers[i] = 2;
                                this.walkers[i] |= 16;
                            } else if (mode == 2) {
                                this.walkers[i] = 1;
                                this.walkers[i] |= 16;
                            }

                            stepX = 0;
                        }
                    }

                    this.walkers[i + 1] += stepX;
                    this.walkers[i + 2] += stepY;
                    int distX = this.playerX - x >> 4;
                    int signedX = distX;
                    if (distX < 0) {
                        distX = -distX;
                    }

                    // A walker carrying a crawler throws it toward the player's side once the
                    // player's pixel distance on x is below 40 times scaledTileW.
                    if (this.walkers[i + 5] != -1 && distX < 40 * this.scaledTileW) {
                        this.walkers[i + 4] = 0;
                        if (signedX > 0) {
                            this.walkers[i] = 6;
                            break;
                        }

                        this.walkers[i] = 5;
                        break;
                    }

                    // On patrol, each expiry of the leg timer raises slot 6. The third expiry
                    // clears the flag so normal behaviour resumes. Otherwise the walker turns
                    // round for a new leg of 201 to 2799 ms, because the random remainder spans
                    // plus or minus 1299.
                    this.walkers[i + 4] -= elapsed;
                    if ((this.walkers[i] & 16) != 0) {
                        if (this.walkers[i + 4] < 0) {
                            this.walkers[i + 6]++;
                            if (this.walkers[i + 6] > 2) {
                                this.walkers[i] &= 15;
                            } else if (mode == 2) {
                                this.walkers[i + 4] = 1500 + this.random.nextInt() % 1300;
                                this.walkers[i] = 1;
                                this.walkers[i] |= 16;
                            } else {
                                this.walkers[i + 4] = 1500 + this.random.nextInt() % 1300;
                                this.walkers[i] = 2;
                                this.walkers[i] |= 16;
                            }
                        }
                    } else if (distX < 8 * this.scaledTileW >> 4) {
                        this.walkers[i] = 3;
                        this.walkers[i + 4] = 1000;
                        this.walkers[i + 6] = 0;
                    } else if (this.walkers[i + 4] < 0) {
                        if (signedX < 0 && distX < 64 * this.scaledTileW >> 4) {
                            this.walkers[i + 4] = 500;
                            this.walkers[i] = 1;
                        } else if (signedX > 0 && distX < 64 * this.scaledTileW >> 4) {
                            this.walkers[i + 4] = 500;
                            this.walkers[i] = 2;
                        } else {
                            this.walkers[i + 4] = 500;
                            this.walkers[i] = 0;
                        }
                    }

                    // A walker that could not move shows a standing frame and raises slot 6. When
                    // that count passes 3, it turns round and walks for 3000 ms.
                    if (stepX < 0) {
                        this.walkers[i + 3] = 8 + this.frameCounter / 8 % 2;
                    } else if (stepX > 0) {
                        this.walkers[i + 3] = 6 + this.frameCounter / 8 % 2;
                    } else {
                        if (mode == 2) {
                            this.walkers[i + 3] = 6;
                        } else {
                            this.walkers[i + 3] = 8;
                        }

                        this.walkers[i + 6]++;
                        if (this.walkers[i + 6] > 3) {
                            this.walkers[i + 6] = 0;
                            if (mode == 2) {
                                this.walkers[i] = 1;
                            } else {
                                this.walkers[i] = 2;
                            }

                            this.walkers[i + 4] = 3000;
                        }
                    }

                    // pick up a small enemy standing on the same row within reach
                    if (this.walkers[i + 5] == -1) {
                        // Qualifying crawlers are idle, walking or watching (states 0, 1, 2, 7 and
                        // 8). Their whole width must lie inside the walker's span, on the same
                        // pixel row of feet. The first match starts a three-step pickup.
                        int left = this.walkers[i + 1];
                        int row = this.walkers[i + 2] >> 4;
                        int enemyW = this.level.getEnemyTileW() << 4;
                        int reach = walkerW << 4;

                        for (int j = 0; j < this.crawlers.length && this.walkers[i + 5] == -1; j += this.crawlerStride) {
                            switch (this.crawlers[j]) {
                                case 0:
                                case 1:
                                case 2:
                                case 7:
                                case 8: {
                                    int cx = this.crawlers[j + 1];
                                    if (this.crawlers[j + 2] >> 4 == row && cx >= left && cx + enemyW <= left + reach) {
                                        this.walkers[i] = 4;
                                        this.walkers[i + 4] = 3;
                                        this.walkers[i + 5] = j;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
                case 3:
                    // A carried crawler is thrown toward the player at once. Otherwise the walker
                    // shows frames 4 and 5 and counts down 1000 ms. On expiry it walks toward a
                    // player more than 8 times scaledTileW pixels away. If the player is closer,
                    // the timer stays negative and slot 6 climbs on each following step. The third
                    // expiry starts a patrol in a random direction for 500 ms.
                    if (this.walkers[i + 5] != -1) {
                        this.walkers[i + 4] = 0;
                        if (this.playerX > this.walkers[i + 1]) {
                            this.walkers[i] = 6;
                            break;
                        }

                        this.walkers[i] = 5;
                        break;
                    }

                    this.walkers[i + 3] = 4 + this.frameCounter / 6 % 2;
                    this.walkers[i + 4] -= elapsed;
                    if (this.walkers[i + 4] < 0) {
                        this.walkers[i + 6]++;
                        if (this.walkers[i + 6] > 2) {
                            this.walkers[i + 4] = 500;
                            this.walkers[i + 6] = 0;
                            if (this.random.nextInt() % 2 == 0) {
                                this.walkers[i] = 1;
                            } else {
                                this.walkers[i] = 2;
                            }

                            this.walkers[i] |= 16;
                            break;
                        }

                        int distX = this.playerX - x >> 4;
                        int range = 8 * this.scaledTileW;
                        if (distX < -range) {
                            this.walkers[i] = 1;
                            this.walkers[i + 4] = 500;
                            break;
                        }

                        if (distX > range) {
                            this.walkers[i] = 2;
                            this.walkers[i + 4] = 500;
                        }
                    }
                    break;
                case 4:
                    // Holds the pickup pose (10 or 11 by facing) for three steps. It then marks
                    // the crawler as carried (state 5, linked to this walker) and returns to idle;
                    // slot 5 keeps the crawler's offset until the throw.
                    if (this.facingTable[this.walkers[i + 3]] == 0) {
                        this.walkers[i + 3] = 10;
                    } else {
                        this.walkers[i + 3] = 11;
                    }

                    this.walkers[i + 4]--;
                    if (this.walkers[i + 4] == 0) {
                        int carried = this.walkers[i + 5];
                        this.crawlers[carried + 5] = i;
                        this.crawlers[carried] = 5;
                        this.walkers[i] = 0;
                    }
                    break;
                case 5:
                case 6: {
                    // Throw sequence: steps 1 to 4 show the wind-up, step 5 releases the crawler
                    // and unlinks both records, steps 6 to 9 show the follow-through, and step 10
                    // returns to idle. Mode 6 sends the crawler toward larger x as state 3, and
                    // mode 5 toward smaller x as state 4.
                    this.walkers[i + 4]++;
                    int facing = this.facingTable[this.walkers[i + 3]];
                    if (this.walkers[i + 4] < 5) {
                        this.walkers[i + 3] = 12 + facing * 2;
                        break;
                    }

                    if (this.walkers[i + 4] == 5) {
                        int carried = this.walkers[i + 5];
                        if (mode == 6) {
                            this.crawlers[carried] = 3;
                        } else {
                            this.crawlers[carried] = 4;
                        }

                        this.walkers[i + 5] = -1;
                        this.crawlers[carried + 5] = -1;
                        break;
                    }

                    if (this.walkers[i + 4] < 10) {
                        this.walkers[i + 3] = 13 + facing * 2;
                        break;
                    }

                    this.walkers[i + 4] = 0;
                    this.walkers[i] = 0;
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Runs each crawler's state. 0 idle, 1 and 2 walking toward smaller and larger x, 3 and 4
     * thrown toward larger and smaller x, 5 carried, 6 hidden off screen before respawn, 7 and 8
     * watching the player. After the state step, idle or walking crawlers check whether the player
     * is ahead of them.
     */
    private void updateCrawlers(int elapsed, int totalTime) {
        int walkerW = this.level.getWalkerWidth();
        int walkerH = this.level.getWalkerH();
        int enemyW = this.level.getEnemyTileW();
        int enemyH = this.level.getEnemyTileH();
        int enemyW16 = enemyW << 4;
        int enemyH16 = enemyH << 4;
        byte[] tileData = this.tiles.getTiles();

        for (int i = 0; i < this.crawlers.length; i += this.crawlerStride) {
            int x = this.crawlers[i + 1];
            int y = this.crawlers[i + 2];
            switch (this.crawlers[i]) {
                case 0: {
                    // Records start with timer 0, so a new crawler leaves idle on its first step.
                    // Facing is read back from the frame as frame mod 4 over 2, and facing 1 walks
                    // toward smaller x. The walk lasts 1 to 9999 ms.
                    this.crawlers[i + 4] -= elapsed;
                    if (this.crawlers[i + 4] < 0) {
                        if (this.crawlers[i + 3] % 4 / 2 == 1) {
                            this.crawlers[i] = 1;
                        } else {
                            this.crawlers[i] = 2;
                        }

                        this.crawlers[i + 4] = 5000 + this.random.nextInt() % 5000;
                        break;
                    }

                    int facing = this.crawlers[i + 3] % 4 / 2;
                    this.crawlers[i + 3] = facing * 2 + this.frameCounter / 8 % 2;
                    break;
                }
                case 1:
                case 2: {
                    // Uses the same ground probe and ledge test as the walkers. A block reverses
                    // direction and skips this step's move. When the walk timer expires, the
                    // crawler idles for 1001 to 4999 ms.
                    int stepX = -this.crawlSpeed;
                    int stepY = this.walkSpeed;
                    this.crawlers[i + 3] = 6 + (this.frameCounter >> 3 & 1);
                    if (this.crawlers[i] == 2) {
                        stepX = this.crawlSpeed;
                        this.crawlers[i + 3] = 4 + (this.frameCounter >> 3 & 1);
                    }

                    int blocked = 0;
                    if (x + stepX <= 0 || x + stepX + (enemyW << 4) > this.tiles.getColumns() * this.tileWidth * 16) {
                        stepX = 0;
                        blocked = 1;
                    }

                    int grounded = 0;
                    if (this.physics.move(x, y - (enemyH << 4), enemyW16, enemyH16, stepX, stepY)) {
                        grounded = 1;
                        if (stepX != this.physics.getHitDx() && stepY != this.physics.getHitDy()) {
                            blocked = 1;
                        }

                        stepX = this.physics.getHitDx();
                        stepY = this.physics.getHitDy();
                    }

                    if (blocked == 0 && grounded != 0) {
                        if (this.crawlers[i] == 1) {
                            int ahead = (x >> 4) / this.tileWidth + ((y >> 4) + 1) / this.tileHeight * this.tiles.getColumns();
                            if (this.tileTypes[tileData[ahead]] == this.kindNone) {
                                blocked = 1;
                            }
                        } else if (this.crawlers[i] == 2) {
                            int ahead = ((x >> 4) + enemyW) / this.tileWidth + (y + 16 >> 4) / this.tileHeight * this.tiles.getColumns();
                            if (this.tileTypes[tileData[ahead]] == this.kindNone) {
                                blocked = 1;
                            }
                        }
                    }

                    if (blocked != 0) {
                        if (this.crawlers[i] == 1) {
                            this.crawlers[i] = 2;
                        } else if (this.crawlers[i] == 2) {
                            this.crawlers[i] = 1;
                        }

                        break;
                    }

                    this.crawlers[i + 1] += stepX;
                    this.crawlers[i + 2] += stepY;
                    this.crawlers[i + 4] -= elapsed;
                    if (this.crawlers[i + 4] < 0) {
                        this.crawlers[i + 4] = 3000 + this.random.nextInt() % 2000;
                        this.crawlers[i] = 0;
                    }
                    break;
                }
                case 3:
                case 4: {
                    // A thrown crawler flies straight at dropSpeed with no collision test. Once it
                    // is wholly outside the camera view on the side it is heading to, it waits
                    // 5000 ms hidden in state 6.
                    int stepX = -this.dropSpeed;
                    this.crawlers[i + 3] = 13;
                    if (this.crawlers[i] == 3) {
                        stepX = this.dropSpeed;
                        this.crawlers[i + 3] = 12;
                    }

                    this.crawlers[i + 1] += stepX;
                    if (this.crawlers[i] == 4 && (this.crawlers[i + 1] >> 4) + enemyW < this.cameraX
                            || this.crawlers[i] == 3 && this.crawlers[i + 1] >> 4 > this.cameraX + this.level.getWidth()) {
                        this.crawlers[i + 4] = 5000;
                        this.crawlers[i] = 6;
                    }
                    break;
                }
                case 5: {
                    // carried by a walker
                    int carrier = this.crawlers[i + 5];
                    // Its position is recomputed from the carrier's each step, centred on the
                    // walker horizontally.
                    int carrierX = this.walkers[carrier + 1];
                    int carrierY = this.walkers[carrier + 2];
                    this.crawlers[i + 3] = 8;
                    this.crawlers[i + 1] = carrierX + ((walkerW - enemyW) / 2 << 4);
                    this.crawlers[i + 2] = carrierY + ((walkerH - enemyH) / 2 >> 4);
                    break;
                }
                case 6:
                    // After the wait the crawler reappears at its spawn point and idles for 1000
                    // ms.
                    this.crawlers[i + 4] -= elapsed;
                    if (this.crawlers[i + 4] < 0) {
                        this.crawlers[i + 1] = this.crawlers[i + 6];
                        this.crawlers[i + 2] = this.crawlers[i + 7];
                        this.crawlers[i + 4] = 1000;
                        this.crawlers[i] = 0;
                    }
                    break;
                case 7:
                case 8: {
                    // State 7 accepts the player on either side, and state 8 only at larger x.
                    // While the player stays within 40 times scaledTileW horizontally and 16 times
                    // scaledTileH vertically (in sixteenths), the watching frames play. Otherwise
                    // the crawler returns to idle with an expired timer, so it walks again on the
                    // next step.
                    int distX = this.playerX - this.crawlers[i + 1];
                    int distY = this.playerY - this.crawlers[i + 2];
                    if (this.crawlers[i] == 7 && distX < 0) {
                        distX = -distX;
                    }

                    if (distY < 0) {
                        distY = -distY;
                    }

                    if (distX > 0 && distX < 40 * this.scaledTileW && distY < 16 * this.scaledTileH) {
                        if (this.crawlers[i] == 8) {
                            this.crawlers[i + 3] = 8 + this.frameCounter / 3 % 2;
                        } else {
                            this.crawlers[i + 3] = 10 + this.frameCounter / 3 % 2;
                        }

                        this.crawlers[i + 4] = 500;
                        break;
                    }

                    this.crawlers[i] = 0;
                    this.crawlers[i + 4] = 0;
                    break;
                }
                default:
                    break;
            }

            int state = this.crawlers[i];
            if (state == 0 || state == 1 || state == 2) {
                // Facing 1 negates distX so it is positive only when the player is at smaller x,
                // and facing 0 leaves it positive only at larger x. A player within 24 times
                // scaledTileW ahead (384 sixteenths, 24 pixels, with scaledTileW 16) and 8 times
                // scaledTileH vertically switches the crawler to watching: 7 for facing 1, else 8.
                int facing = this.crawlers[i + 3] % 4 / 2;
                int distX = this.playerX - this.crawlers[i + 1];
                if (facing == 1 && distX < 0) {
                    distX = -distX;
                } else if (facing == 1 && distX > 0) {
                    distX = -distX;
                }

                int distY = this.playerY - this.crawlers[i + 2];
                if (distY < 0) {
                    distY = -distY;
                }

                if (distX > 0 && distX < 24 * this.scaledTileW && distY < 8 * this.scaledTileH) {
                    if (facing == 1) {
                        this.crawlers[i] = 7;
                    } else {
                        this.crawlers[i] = 8;
                    }
                }
            }
        }

    }

    /**
     * Draws juniors in states below 4 that are inside the view. Each sprite sheet is a grid of
     * equal frames. Frame n's offset n times w splits into a column (offset mod sheet width) and a
     * row (offset divided by sheet width, times h). The sheet is drawn shifted by that amount
     * under a one-frame clip. Example: on a 64-pixel sheet with 16-pixel frames, frame 5 is offset
     * 80, column 16, row 1.
     */
    private void drawJuniors(Graphics graphics, int originX, int originY) {
        int juniorW = this.level.getJuniorW();
        int juniorH = this.level.getJuniorH();
        int viewW = this.level.getWidth();
        int viewH = this.level.getHeight() + juniorH;
        int top = originY - juniorH;

        for (int i = 0; i < this.juniors.length; i += this.juniorStride) {
            if (this.juniors[i] < 4) {
                int sx = (this.juniors[i + 1] >> 4) - this.cameraX;
                int sy = (this.juniors[i + 2] >> 4) - this.cameraY;
                if (sx >= -juniorW && sx <= viewW && sy >= 0 && sy < viewH) {
                    int dx = sx + originX;
                    int dy = sy + top;
                    graphics.setClip(dx, dy, juniorW, juniorH);
                    int frame = this.juniors[i + 3] * juniorW;
                    int imageX = dx - frame % this.juniorImage.getWidth();
                    int imageY = dy - frame / this.juniorImage.getWidth() * juniorH;
                    graphics.drawImage(this.juniorImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Draws rockets in view, frame 0 while waiting and frame 1 once launching, with a flame under
     * the base. The flame flickers every 9 frames while shaking and every 3 while rising. Each
     * clip is the frame rectangle intersected with the view.
     */
    private void drawRockets(Graphics graphics, int originX, int originY) {
        int rocketW = this.level.getRocketWidth();
        int rocketH = this.level.getRocketHeight();
        int flameW = this.level.getFlameW();
        int flameH = this.level.getFlameH();
        if (this.rocketImage != null) {
            for (int i = 0; i < this.rockets.length; i += this.rocketStride) {
                int sx = (this.rockets[i + 1] >> 4) - this.cameraX;
                int sy = (this.rockets[i + 2] >> 4) - this.cameraY;
                if (sx >= -rocketW && sx <= this.level.getWidth() && sy >= 0 && sy < rocketH + this.level.getHeight()) {
                    int dx = sx + originX;
                    int dy = sy + (originY - rocketH);
                    graphics.setClip(originX, originY, this.level.getWidth(), this.level.getHeight());
                    graphics.clipRect(dx, dy, rocketW, rocketH);
                    int baseX = dx;
                    int baseY = dy;
                    int frame = 0;
                    if (this.rockets[i] != 0) {
                        frame = rocketW;
                    }

                    int imageX = dx - frame % this.rocketImage.getWidth();
                    int imageY = dy - frame / this.rocketImage.getWidth() * rocketH;
                    graphics.drawImage(this.rocketImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    if (this.rockets[i] != 0) {
                        int flameX = baseX + (rocketW - flameW) / 2;
                        int flameY = baseY + rocketH;
                        graphics.setClip(originX, originY, this.level.getWidth(), this.level.getHeight());
                        graphics.clipRect(flameX, flameY, flameW, flameH);
                        int flameFrame = this.frameCounter / 3 % 2;
                        if (this.rockets[i] == 1) {
                            flameFrame = this.frameCounter / 9 % 2;
                        }

                        int offset = flameFrame * flameW;
                        int flameImageX = flameX - offset % this.flameImage.getWidth();
                        int flameImageY = flameY - offset / this.flameImage.getWidth() * flameH;
                        graphics.drawImage(this.flameImage, flameImageX, flameImageY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

        }
    }

    /**
     * Draws every walker with the frame-grid scheme of drawJuniors, with its feet y at the frame's
     * bottom edge and no view test.
     */
    private void drawWalkers(Graphics graphics, int originX, int originY) {
        int walkerW = this.level.getWalkerWidth();
        int walkerH = this.level.getWalkerH();
        if (this.walkerImage != null) {
            for (int i = 0; i < this.walkers.length; i += this.walkerStride) {
                int dx = originX + (this.walkers[i + 1] >> 4) - this.cameraX;
                int dy = originY + (this.walkers[i + 2] >> 4) - this.cameraY - walkerH;
                graphics.setClip(dx, dy, walkerW, walkerH);
                int frame = this.walkers[i + 3] * walkerW;
                int imageX = dx - frame % this.walkerImage.getWidth();
                int imageY = dy - frame / this.walkerImage.getWidth() * walkerH;
                graphics.drawImage(this.walkerImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Same as drawWalkers, but crawlers hidden in state 6 are skipped.
     */
    private void drawCrawlers(Graphics graphics, int originX, int originY) {
        int enemyW = this.level.getEnemyTileW();
        int enemyH = this.level.getEnemyTileH();

        for (int i = 0; i < this.crawlers.length; i += this.crawlerStride) {
            if (this.crawlers[i] != 6) {
                int dx = originX + (this.crawlers[i + 1] >> 4) - this.cameraX;
                int dy = originY + (this.crawlers[i + 2] >> 4) - this.cameraY - enemyH;
                graphics.setClip(dx, dy, enemyW, enemyH);
                int frame = this.crawlers[i + 3] * enemyW;
                int imageX = dx - frame % this.crawlerImage.getWidth();
                int imageY = dy - frame / this.crawlerImage.getWidth() * enemyH;
                graphics.drawImage(this.crawlerImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Vibrates, plays the death sound, grants 2000 ms of invulnerability and removes a life. At
     * zero lives it switches to gameState 2, which ends the session 3000 ms later.
     */
    private void loseLife() {
        Vibration.vibrate(100, 50);
        Sound.playDeath();
        this.damageTimer = 2000;
        --this.lives;
        if (this.lives == 0) {
            this.stateTimer = 0;
            this.gameState = 2;
        }

    }

    /**
     * One player step. It picks a state from input and the previous state, turns the state into a
     * wanted move, applies gravity and clamps to the map. The collision world then shortens the
     * move and reclassifies landings, wall contact and head bumps. Finally it animates, moves,
     * reacts to the tile under the player's centre, shows message areas, checks boarding and tests
     * a few crawlers for contact.
     */
    private void updatePlayer(int elapsed, int totalTime) {
        ++this.frameCounter;
        int state = this.playerState;
        this.damageTimer -= elapsed;
        // From the ground, up with a side key starts a drifting jump (3 or 5) with airborne set,
        // and plain up starts a straight jump (4). Each begins at jumpVelocity with jumpTicks
        // reset.
        if (state == 0 || state == 1 || state == 2) {
            if (this.moveY < 0 && this.moveX < 0) {
                state = 3;
                this.airborne = true;
                this.verticalVelocity = this.jumpVelocity;
                this.jumpTicks = 0;
            } else if (this.moveY < 0 && this.moveX > 0) {
                state = 5;
                this.airborne = true;
                this.verticalVelocity = this.jumpVelocity;
                this.jumpTicks = 0;
            } else if (this.moveY < 0) {
                state = 4;
                this.verticalVelocity = this.jumpVelocity;
                this.jumpTicks = 0;
            } else if (this.moveX < 0) {
                state = 1;
            } else if (this.moveX > 0) {
                state = 2;
            } else if (this.moveX == 0) {
                state = 0;
            }
        }

        // hanging on a wall
        if (state == 12 || state == 13 || state == 10 || state == 11) {
            // Pressing down or pushing away from the wall lets go into a fall, or into a jump if
            // up is also held. No vertical key turns climbing (12, 13) into holding (10, 11). With
            // up held, climbing continues while the tile beside the player's middle is solid and
            // becomes a straight jump once it is not, lifting the player over the top.
            if (this.moveY > 0 || (state == 10 || state == 12) && this.moveX > 0 || (state == 11 || state == 13) && this.moveX < 0) {
                state = 6;
                if (this.moveX > 0 && this.moveY < 0) {
                    state = 5;
                    this.airborne = true;
                    this.verticalVelocity = this.jumpVelocity;
                    this.jumpTicks = 0;
                } else if (this.moveX < 0 && this.moveY < 0) {
                    state = 3;
                    this.airborne = true;
                    this.verticalVelocity = this.jumpVelocity;
                    this.jumpTicks = 0;
                }
            } else if (this.moveY == 0) {
                if (state == 12) {
                    state = 10;
                } else if (state == 13) {
                    state = 11;
                }
            } else if (this.moveY < 0) {
                int column = this.playerX >> 4;
                int row = ((this.playerY >> 4) - this.playerTileH / 2) / this.tileHeight;
                // The tile beside the player is in the column just left of the left edge for 12,
                // or just right of the right edge for 13.
                if (state != 12 && state != 10) {
                    if (state == 13 || state == 11) {
                        state = 13;
                        column = (column + this.playerTileW + 1) / this.tileWidth;
                    }
                } else {
                    state = 12;
                    column = (column - 1) / this.tileWidth;
                }

                byte tile = this.tiles.getTiles()[column + row * this.tiles.getColumns()];
                if (this.physics.getSolidTable()[tile] != this.kindSolid) {
                    state = 4;
                    this.verticalVelocity = this.jumpVelocity;
                    this.jumpTicks = 0;
                }
            }
        }

        if (state == 7 || state == 8 || state == 9) {
            // The counter climbs while up is released and resets while up is held; after 25 steps
            // without up, slow descent becomes a fall.
            ++this.idleTicks;
            if (this.moveY < 0) {
                this.idleTicks = 0;
            } else if (this.idleTicks > 25) {
                state = 6;
            } else if (this.moveX == 0) {
                state = 8;
            } else if (this.moveX < 0) {
                state = 7;
            } else if (this.moveX > 0) {
                state = 9;
            }
        }

        // Holding up while not rising, and not walking or on a wall, enters slow descent, choosing
        // 7, 8 or 9 by the side key.
        if (state != 2 && state != 1 && state != 10 && state != 11 && state != 12 && state != 13 && this.verticalVelocity >= 0 && this.moveY < 0) {
            if (this.moveX < 0) {
                state = 7;
            } else if (this.moveX > 0) {
                state = 9;
            } else {
                state = 8;
            }
        }

        int stepX = 0;
        int stepY = 0;
        // Walking uses chaseSpeed, air control uses walkSpeed, slow descent uses strafeSpeed, and
        // climbing moves up by chaseSpeed. In drifting jumps, a side key without up clears
        // airborne and gives direct control.
        switch (state) {
            case 1:
                stepX = -this.chaseSpeed;
                break;
            case 2:
                stepX = this.chaseSpeed;
                break;
            case 3:
            case 5:
                if (this.moveX < 0 && this.moveY == 0) {
                    stepX = -this.walkSpeed;
                    this.airborne = false;
                } else if (this.moveX > 0 && this.moveY == 0) {
                    stepX = this.walkSpeed;
                    this.airborne = false;
                } else if (this.airborne) {
                    if (state == 3) {
                        stepX -= this.walkSpeed;
                    } else {
                        stepX = this.walkSpeed;
                    }
                }
                break;
            case 4:
            case 6:
                if (this.moveX < 0) {
                    stepX = -this.walkSpeed;
                } else if (this.moveX > 0) {
                    stepX = this.walkSpeed;
                }
                break;
            case 7:
                stepX = -this.strafeSpeed;
                break;
            case 9:
                stepX = this.strafeSpeed;
                break;
            case 12:
            case 13:
                stepY -= this.chaseSpeed;
                break;
            default:
                break;
        }

        // Example with scaledTileH 16: a jump's velocity becomes -76 on the first step and gains 4
        // each step. The move stays clamped at -35 for 11 steps until velocity passes -35.
        if (state != 10 && state != 11 && state != 12 && state != 13) {
            this.verticalVelocity += this.gravity;
            if (this.verticalVelocity < -this.maxDropSpeed) {
                stepY = -this.maxDropSpeed;
            } else if (this.verticalVelocity > this.maxDropSpeed) {
                stepY = this.maxDropSpeed;
            } else {
                stepY = this.verticalVelocity;
            }
        }

        // The player's box is kept inside the map width, with the right edge at most the last
        // pixel. Rising past the top stops the move and zeroes the velocity, and the feet are
        // limited to the last pixel row.
        if (this.playerX + stepX < 0) {
            stepX = -this.playerX;
        } else if (this.playerX + (this.playerTileW << 4) + stepX > this.tiles.getColumns() * this.tileWidth - 1 << 4) {
            stepX = (this.tiles.getColumns() * this.tileWidth - 1 << 4) - (this.playerX + (this.playerTileW << 4));
        }

        if (this.playerY - (this.playerTileH << 4) + stepY < 0) {
            stepY = -(this.playerY - (this.playerTileH << 4));
            this.verticalVelocity = 0;
        } else if (this.playerY > this.tiles.getRows() * this.tileHeight - 1 << 4) {
            stepY = (this.tiles.getRows() * this.tileHeight - 1 << 4) - this.playerY;
        }

        boolean landed = false;
        int playerW = this.playerTileW << 4;
        int playerH = this.playerTileH << 4;
        // The box passed has its top at playerY minus the height. On a hit, a wall turns into
        // climbing on that side. A shortened upward step is a head bump that starts a fall at zero
        // speed. A shortened downward step is a landing that returns jumping, falling and
        // slow-descent states to standing. The allowed step then replaces the wanted one.
        if (this.physics.move(this.playerX, this.playerY - playerH, playerW, playerH, stepX, stepY)) {
            if (this.physics.hitWall()) {
                if (stepX < 0) {
                    state = 12;
                } else {
                    state = 13;
                }
            } else if (stepY != this.physics.getHitDy()) {
                if (stepY < 0) {
                    state = 6;
                    this.verticalVelocity = 0;
                } else {
                    landed = true;
                    if (state == 6 || state == 3 || state == 4 || state == 5 || state == 7 || state == 8 || state == 9) {
                        state = 0;
                    }
                }
            }

            stepX = this.physics.getHitDx();
            stepY = this.physics.getHitDy();
        }

        // Walking or standing while moving down with no landing becomes a fall.
        if (!landed && state != 6 && stepY > 0 && state != 3 && state != 4 && state != 5 && state != 7 && state != 8 && state != 9 && state != 11 && state != 13 && state != 10 && state != 12) {
            state = 6;
        }

        // pressing down drops through tiles that are not solid
        if (this.moveY > 0) {
            // Column and row are wrapped into the map so a position just outside it still indexes
            // a real tile.
            int column = (this.playerX + stepX >> 4) / this.tileWidth;
            int row = (this.playerY + stepY >> 4) / this.tileHeight;
            column %= this.tiles.getColumns();
            if (column < 0) {
                column += this.tiles.getColumns();
            }

            row %= this.tiles.getRows();
            if (row < 0) {
                row += this.tiles.getRows();
            }

            byte tile = this.tiles.getTiles()[column + row * this.tiles.getColumns()];
            if (this.physics.getSolidTable()[tile] != this.kindSolid) {
                state = 6;
                stepY += 16;
            }
        }

        // Frames 0 to 3 stand, 4 and 5 walk toward larger x, 6 and 7 toward smaller, 8 to 11 are
        // airborne and 12 to 15 are on walls. animFrame mod 4 over 2 reads back the current side
        // so standing and falling keep their facing. The standing blink shows the alternate frame
        // for one 20-frame period in six.
        switch (state) {
            case 0:
                if (this.animFrame % 4 / 2 == 0) {
                    this.animFrame = 0 + this.frameCounter / 20 % 6 / 5;
                } else {
                    this.animFrame = 2 + this.frameCounter / 20 % 6 / 5;
                }
                break;
            case 1:
                this.animFrame = 6 + this.frameCounter / 3 % 2;
                break;
            case 2:
                this.animFrame = 4 + this.frameCounter / 3 % 2;
                break;
            case 3:
            case 5:
                if (this.moveX < 0 && this.moveY == 0) {
                    this.animFrame = 10;
                } else if (this.moveX > 0 && this.moveY == 0) {
                    this.animFrame = 8;
                } else if (state == 3) {
                    this.animFrame = 10;
                } else {
                    this.animFrame = 8;
                }

                // jumpTicks counts up while rising and down while falling. Reaching 0 again
                // switches to standing even in mid-air, and the fall test on the next step then
                // turns that into state 6.
                if (this.verticalVelocity <= 0) {
                    ++this.jumpTicks;
                } else {
                    --this.jumpTicks;
                    if (this.jumpTicks == 0) {
                        state = 0;
                    }
                }
                break;
            case 4:
                if (this.moveX < 0) {
                    this.animFrame = 10;
                } else if (this.moveX > 0) {
                    this.animFrame = 8;
                } else if (this.animFrame % 4 / 2 == 0) {
                    this.animFrame = 8;
                } else {
                    this.animFrame = 10;
                }

                if (this.verticalVelocity <= 0) {
                    ++this.jumpTicks;
                } else {
                    --this.jumpTicks;
                    if (this.jumpTicks == 0) {
                        state = 0;
                    }
                }
                break;
            case 6:
                if (this.moveX < 0) {
                    this.animFrame = 10;
                } else if (this.moveX > 0) {
                    this.animFrame = 8;
                } else if (this.animFrame % 4 / 2 == 0) {
                    this.animFrame = 8;
                } else {
                    this.animFrame = 10;
                }
                break;
            case 7:
            case 8:
            case 9:
                if (state == 9) {
                    this.animFrame = 8 + this.frameCounter / 8 % 2;
                } else if (state == 7) {
                    this.animFrame = 10 + this.frameCounter / 8 % 2;
                } else if (this.animFrame % 4 / 2 == 0) {
                    this.animFrame = 8 + this.frameCounter / 8 % 2;
                } else {
                    this.animFrame = 10 + this.frameCounter / 8 % 2;
                }

                // After gravity was added this step, 5/3 of it is taken back, and velocity is kept
                // between gravity/4 and maxFallSpeed. With gravity 4 the velocity settles at 1, so
                // each step adds 4 and the player sinks 5 sixteenths.
                this.verticalVelocity -= this.gravity * 5 / 3;
                if (this.verticalVelocity > this.maxFallSpeed) {
                    this.verticalVelocity = this.maxFallSpeed;
                }

                if (this.verticalVelocity < this.gravity / 4) {
                    this.verticalVelocity = this.gravity / 4;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                if (state == 12) {
                    this.animFrame = 14 + this.frameCounter / 4 % 2;
                } else if (state == 13) {
                    this.animFrame = 12 + this.frameCounter / 4 % 2;
                } else if (this.animFrame != 12 && this.animFrame != 13) {
                    this.animFrame = 15;
                } else {
                    this.animFrame = 13;
                }
                break;
            default:
                break;
        }

        // State and position are committed here; everything below reacts to the tile under the
        // player's centre after the move.
        this.playerState = state;
        this.playerX += stepX;
        this.playerY += stepY;
        int pixelX = this.playerX >> 4;
        int pixelY = this.playerY >> 4;
        int column = (pixelX + this.playerTileW / 2) / this.tileWidth;
        int row = (pixelY - this.playerTileH / 2) / this.tileHeight;
        int tileIndex = column + row * this.tiles.getColumns();
        byte tile = this.tiles.getTiles()[tileIndex];
        // Tiles 14 and 15 cost a life unless the player is invulnerable. Line tiles 39 to 42
        // restore all lines and blocks. Spark tiles 51 to 53 start animating only while the player
        // moves sideways.
        switch (tile) {
            case 14:
            case 15:
                if (this.damageTimer <= 0) {
                    this.loseLife();
                }
                break;
            case 39:
            case 40:
            case 41:
            case 42:
                Sound.playBurn();
                this.restoreSavedTiles();
                break;
            case 43:
            case 44:
            case 45:
            case 46:
                // Each base code and the one after it share a replacement, because
                // updateAnimations toggles between them. Collecting gives 2 points and a life, up
                // to 3.
                if (tile != 43 && tile != 44) {
                    this.tiles.setTile(column, row, (byte) 25);
                } else {
                    this.tiles.setTile(column, row, (byte) 35);
                }

                Sound.playCollect();
                this.score += 2;
                if (this.lives < 3) {
                    ++this.lives;
                }
                break;
            case 47:
            case 48:
            case 49:
            case 50:
                // Power-ups use the same replacement rule and show text 21 for 3000 ms, unlock the
                // bonus round and give 5 points.
                if (tile != 47 && tile != 48) {
                    this.tiles.setTile(column, row, (byte) 25);
                } else {
                    this.tiles.setTile(column, row, (byte) 35);
                }

                Sound.playPowerUp();
                this.messageId = 21;
                this.messageTimer = 3000;
                this.bonusUnlocked = true;
                this.score += 5;
                break;
            case 51:
            case 52:
            case 53:
                for (int i = 0; i < this.sparkSpots.length; i += 3) {
                    if (this.sparkSpots[i] == tileIndex && stepX != 0) {
                        this.sparkSpots[i + 2] = 64;
                    }
                }
                break;
            default:
                break;
        }

        this.messageTimer -= elapsed;

        // each message area shows its message once
        for (int i = 0; i < this.triggers.length; i += 2) {
            // Entering a message area shows its id for 3000 ms. Every pair with that id is then
            // blanked, so the whole area stays silent afterwards.
            if (this.triggers[i] == tileIndex) {
                this.messageId = this.triggers[i + 1];
                this.messageTimer = 3000;

                for (int j = 1; j < this.triggers.length; j += 2) {
                    if (this.triggers[j] == this.messageId) {
                        this.triggers[j] = -1;
                        this.triggers[j - 1] = -1;
                    }
                }
                break;
            }
        }

        // Every fourth frame during play, the player's centre is tested against the ship's frame,
        // whose y is its base. Inside sets nearExit for the hint. Take-off starts only if fire is
        // held, it is not a bonus round and every required junior is home.
        if (this.frameCounter % 4 == 0 && this.gameState == 1) {
            this.nearExit = false;
            int centerX = (this.playerX >> 4) + this.playerTileW / 2;
            int centerY = (this.playerY >> 4) - this.playerTileH / 2;
            int offX = centerX - (this.shipX >> 4);
            int offY = (this.shipY >> 4) - centerY;
            if (offX > 0 && offX < this.level.getShipWidth() && offY > 0 && offY < this.level.getShipHeight()) {
                this.nearExit = true;
                if (this.exitKeyHeld && !this.bonusRound && this.juniorsTotal - this.juniorsHome == 0) {
                    Sound.playExit();
                    this.stateTimer = 0;
                    this.gameState = 3;
                    this.takeOffState = 1;
                    this.takeOffTimer = 0;
                }
            }
        }

        // test a few small enemies against the player each frame
        if (this.crawlers.length > 0) {
            // Up to five crawlers are tested per frame, starting at frameCounter mod count and
            // wrapping. Example: with 12 crawlers, frame 7 tests records 7 to 11; with 3, all
            // three are tested each frame. Contact means the player's centre is within the
            // crawler's width to the right of its x and at most its height above its feet; state 6
            // is skipped.
            int count = this.crawlers.length / this.crawlerStride;
            int checks = 5;
            if (checks > count) {
                checks = count;
            }

            int first = this.frameCounter % count * this.crawlerStride;
            int centerX = this.playerX + (this.playerTileW << 3);
            int centerY = this.playerY - (this.playerTileH << 3);
            int enemyW = this.level.getEnemyTileW() << 4;
            int enemyH = this.level.getEnemyTileH() << 4;
            int index = first;

            for (; checks > 0; --checks) {
                int dx = centerX - this.crawlers[index + 1];
                int dy = this.crawlers[index + 2] - centerY;
                if (this.crawlers[index] != 6 && dx > 0 && dx < enemyW && dy > 0 && dy <= enemyH && this.damageTimer <= 0) {
                    this.loseLife();
                }

                index = (index + this.crawlerStride) % this.crawlers.length;
            }
        }
    }

    /**
     * After the last life, plays a tick on the first step, then ends the session once 3000 ms have
     * passed.
     */
    private void updateEndDelay(int elapsed, int totalTime) {
        ++this.frameCounter;
        if (this.stateTimer == 0) {
            Sound.playTick();
        }

        this.stateTimer += elapsed;
        if (this.stateTimer > 3000) {
            this.running = false;
            this.finished = true;
        }

    }

    /**
     * Moves the camera toward the focus with per-axis hysteresis. Adjusting starts when the focus
     * comes nearer than the margin to a view side (one tile more on the far side) and stops once
     * it is at least cameraEdge from both. A focus nearer than 4/5 of cameraEdge snaps the camera
     * to that distance; otherwise it creeps one pixel. Example with a 176-pixel view: snap
     * distance 68, so a focus 60 pixels in snaps and one 75 pixels in creeps.
     */
    private void updateCamera(int focusX, int focusY, int camX, int camY, int viewW, int viewH) {
        if (!this.cameraAdjustX) {
            this.cameraAdjustX = focusX - camX < this.cameraMarginX || camX + viewW - focusX < this.cameraMarginX + this.tileWidth;
        }

        if (!this.cameraAdjustY) {
            this.cameraAdjustY = focusY - camY < this.cameraMarginY || camY + viewH - focusY < this.cameraMarginY + this.tileHeight;
        }

        if (this.cameraAdjustX) {
            if (focusX - camX >= this.cameraEdgeX && camX + viewW - focusX >= this.cameraEdgeX) {
                this.cameraAdjustX = false;
            } else if (focusX - camX < this.cameraEdgeX * 4 / 5) {
                this.cameraX = focusX - this.cameraEdgeX * 4 / 5;
            } else if (camX + viewW - focusX < this.cameraEdgeX * 4 / 5) {
                this.cameraX = focusX + this.cameraEdgeX * 4 / 5 - viewW;
            } else if (focusX - camX < this.cameraEdgeX) {
                this.cameraX -= this.cameraStepX;
            } else if (camX + viewW - focusX < this.cameraEdgeX) {
                this.cameraX += this.cameraStepX;
            }
        }

        if (this.cameraAdjustY) {
            if (focusY - camY >= this.cameraEdgeY && camY + viewH - focusY >= this.cameraEdgeY) {
                this.cameraAdjustY = false;
            } else if (focusY - camY < this.cameraEdgeY * 4 / 5) {
                this.cameraY = focusY - this.cameraEdgeY * 4 / 5;
            } else if (camY + viewH - focusY < this.cameraEdgeY * 4 / 5) {
                this.cameraY = focusY + this.cameraEdgeY * 4 / 5 - viewH;
            } else if (focusY - camY < this.cameraEdgeY) {
                this.cameraY -= this.cameraStepY;
            } else if (camY + viewH - focusY < this.cameraEdgeY) {
                this.cameraY += this.cameraStepY;
            }
        }

        if (this.cameraX < 0) {
            this.cameraX = 0;
            this.cameraAdjustX = false;
        } else if (this.cameraX > this.cameraMaxX) {
            this.cameraX = this.cameraMaxX;
            this.cameraAdjustX = false;
        }

        if (this.cameraY < this.cameraMinY) {
            this.cameraY = this.cameraMinY;
            this.cameraAdjustY = false;
        } else if (this.cameraY > this.cameraMaxY) {
            this.cameraY = this.cameraMaxY;
            this.cameraAdjustY = false;
        }

    }

    /**
     * The base canvas calls this with the elapsed time. It runs at most one step per call,
     * covering all milliseconds gathered since the last step, and then updates the camera in every
     * state.
     */
    public void onTick(int elapsed, int totalTime) {
        this.frameAccumulator += elapsed;
        if (this.frameAccumulator >= 10) {
            int step = this.frameAccumulator;
            this.frameAccumulator = 0;
            boolean doCamera = true;
            switch (this.gameState) {
                // stateTicks was reset to 0 by queueState, so loading happens on this first tick.
                // Time, walker and crawler images are dropped and reloaded to suit a bonus round
                // or a normal level. The other images load once and are kept, and image failures
                // are ignored.
                case 0:
                    ++this.stateTicks;
                    if (this.stateTicks > 0) {
                        if (this.nextLevel >= 0) {
                            this.timeImage = null;
                            this.walkerImage = null;
                            this.crawlerImage = null;
                            this.loadImages();
                            this.loadLevel(this.nextLevel);

                            try {
                                if (this.numberImages == null) {
                                    this.numberImages = Image.createImage("/numbers.png");
                                }

                                if (this.bonusRound && this.timeImage == null) {
                                    this.timeImage = Image.createImage("/time.png");
                                }

                                if (!this.bonusRound && this.walkerImage == null) {
                                    this.walkerImage = Image.createImage("/enemy.png");
                                    this.crawlerImage = Image.createImage("/smallenemy.png");
                                }

                                if (this.lifeImage == null) {
                                    this.lifeImage = Image.createImage("/life.png");
                                    this.playerImage = Image.createImage("/player.png");
                                    this.juniorImage = Image.createImage("/junior.png");
                                    this.rocketImage = Image.createImage("/rocket.png");
                                    this.shipImage = Image.createImage("/ship.png");
                                    this.flameImage = Image.createImage("/rocketflames.png");
                                    this.damageImage = Image.createImage("/damage.png");
                                }
                            } catch (Exception e) {
                            }
                        }

                        this.gameState = this.resumeState;
                        Sound.playLevelStart();
                    }
                    break;
                // Enemies and juniors move before the player, so the player reacts to their
                // positions from this step.
                case 1:
                    this.updateWalkers(step, totalTime);
                    this.updateCrawlers(step, totalTime);
                    this.updateJuniors(step, totalTime);
                    this.updateRockets(step, totalTime);
                    this.updateAnimations(step, totalTime);
                    this.updateStars(step, totalTime);
                    this.updatePlayer(step, totalTime);
                    if (this.bonusRound) {
                        this.timeLeft -= 35;
                        if (this.timeLeft < 0) {
                            this.timeLeft = 0;
                            this.stateTimer = 0;
                            this.gameState = 3;
                        }
                    }
                    break;
                case 2:
                    this.updateEndDelay(step, totalTime);
                    break;
                case 3:
                    // The world keeps moving during take-off, and frameCounter advances twice per
                    // step. After 5000 ms, a level holding power-up tiles is followed by a bonus
                    // round only if one was collected; otherwise that next index is skipped. Past
                    // the last level the images are released and ending pages 33 to 37 start.
                    ++this.frameCounter;
                    this.updateTakeOff(step, totalTime);
                    this.updateWalkers(step, totalTime);
                    this.updateCrawlers(step, totalTime);
                    this.updateJuniors(step, totalTime);
                    this.updateRockets(step, totalTime);
                    this.updateAnimations(step, totalTime);
                    this.updateStars(step, totalTime);
                    ++this.frameCounter;
                    this.stateTimer += step;
                    if (this.stateTimer > 5000) {
                        if (!this.bonusUnlocked && this.powerUpSpots.length != 0) {
                            this.levelNumber += 2;
                        } else {
                            ++this.levelNumber;
                        }

                        this.bonusRound = this.bonusUnlocked;
                        if (this.levelNumber < this.levelCount) {
                            this.queueState(this.levelNumber, 1);
                            break;
                        }

                        try {
                            this.releaseImages();
                            this.spaceImage = Image.createImage("/space.png");
                        } catch (Exception e) {
                        }

                        this.storyPage = 33;
                        this.storyEnd = this.storyPage + 5;
                        this.stateTimer = 0;
                        this.story = new StoryScreen(this.level.getStory());
                        this.story.setText(GameMIDlet.getText(this.storyPage));
                        this.gameState = 5;
                    }
                    break;
                case 4:
                case 5:
                    // While a page is still typing, the timer is held at 0. Once the page is
                    // complete it waits 1500 ms, or 2500 on the last page, then advances. The last
                    // intro page queues the current level, and the last ending page finishes the
                    // session.
                    this.story.update(step);
                    if (this.story.isDone()) {
                        this.stateTimer += step;
                        int delay = 1500;
                        if (this.storyPage + 1 == this.storyEnd) {
                            delay += 1000;
                        }

                        if (this.stateTimer > delay) {
                            ++this.storyPage;
                            this.stateTimer = 0;
                            if (this.storyPage < this.storyEnd) {
                                this.stateTimer = 0;
                                this.story.setText(GameMIDlet.getText(this.storyPage));
                                break;
                            }

                            this.story = null;
                            this.spaceImage = null;
                            if (this.gameState == 4) {
                                this.queueState(this.levelNumber, 1);
                                break;
                            }

                            this.running = false;
                            this.finished = true;
                        }
                        break;
                    }

                    this.stateTimer = 0;
                    break;
                default:
                    break;
            }

            if (doCamera) {
                int viewW = this.level.getWidth();
                int viewH = this.level.getHeight();
                this.updateCamera((this.playerX >> 4) + this.playerTileW / 2, (this.playerY >> 4) - this.playerTileH / 2, this.cameraX, this.cameraY, viewW, viewH);
            }

        }
    }

    /**
     * A star moves down one pixel when its countdown reaches zero, then reloads the countdown from
     * its period. Its wobble counter advances every step.
     */
    private void updateStars(int elapsed, int totalTime) {
        for (int i = 0; i < this.stars.length; i += 5) {
            if (--this.stars[i + 3] == 0) {
                this.stars[i + 3] = this.stars[i + 2];
                this.stars[i + 1]++;
            }

            this.stars[i + 4]++;
        }

    }

    /**
     * Animates map tiles in place, one item per turn: one spark per step, and one life, power-up
     * or line per expiry of its timer. Those timers last 333 ms divided by the item count, so each
     * item cycles roughly every 333 ms; 4 life tiles give an 83 ms timer.
     */
    private void updateAnimations(int elapsed, int totalTime) {
        if (this.sparkSpots.length != 0) {
            int columns = this.tiles.getColumns();
            int spot = this.frameCounter % (this.sparkSpots.length / 3);
            short pos = this.sparkSpots[spot * 3];
            int x = pos % columns;
            int y = pos / columns;
            // The phase grows by the spark's speed, which decays by one per visit, and phase over
            // 64 mod 4 picks tile 51, 52, 51 or 53. After a touch, the visits add 64 (tile 52), 63
            // (127, still 52), then 62 (189, tile 51).
            this.sparkSpots[spot * 3 + 1] += this.sparkSpots[spot * 3 + 2];
            if (this.sparkSpots[spot * 3 + 2] > 0) {
                this.sparkSpots[spot * 3 + 2]--;
            }

            int phase = this.sparkSpots[spot * 3 + 1] / 64 % 4;
            int tile = 51;
            if (phase == 1) {
                tile = 52;
            } else if (phase == 2) {
                tile = 51;
            } else if (phase == 3) {
                tile = 53;
            }

            this.tiles.setTile(x, y, (byte) tile);
        }

        this.lifeTimer -= elapsed;
        if (this.lifeTimer < 0 && this.lifeSpots.length != 0) {
            this.lifeTimer = 333 / this.lifeSpots.length;
            byte[] tileData = this.tiles.getTiles();
            int columns = this.tiles.getColumns();
            short pos = this.lifeSpots[this.lifeNext];
            // Only the four base and alternate codes change, so a collected tile (25 or 35) stays
            // as it is.
            this.lifeNext = ++this.lifeNext % this.lifeSpots.length;
            int x = pos % columns;
            int y = pos / columns;
            byte tile = tileData[pos];
            if (tile == 43) {
                tile = 44;
            } else if (tile == 44) {
                tile = 43;
            } else if (tile == 45) {
                tile = 46;
            } else if (tile == 46) {
                tile = 45;
            }

            this.tiles.setTile(x, y, tile);
        }

        this.powerUpTimer -= elapsed;
        if (this.powerUpTimer < 0 && this.powerUpSpots.length != 0) {
            this.powerUpTimer = 333 / this.powerUpSpots.length;
            byte[] tileData = this.tiles.getTiles();
            int columns = this.tiles.getColumns();
            short pos = this.powerUpSpots[this.powerUpNext];
            this.powerUpNext = ++this.powerUpNext % this.powerUpSpots.length;
            int x = pos % columns;
            int y = pos / columns;
            byte tile = tileData[pos];
            if (tile == 47) {
                tile = 48;
            } else if (tile == 48) {
                tile = 47;
            } else if (tile == 49) {
                tile = 50;
            } else if (tile == 50) {
                tile = 49;
            }

            this.tiles.setTile(x, y, tile);
        }

        this.fuseTimer -= elapsed;
        // The line's first inner tile decides the new code, flipping 41 and 42 or 39 and 40. That
        // code is written along the length-2 inner tiles, leaving both ends alone. A line whose
        // first inner tile holds another code, as after restoreSavedTiles, is left unchanged.
        if (this.fuseTimer < 0 && this.fuseLines.length != 0) {
            this.fuseTimer = 333 / (this.fuseLines.length / 4);
            byte[] tileData = this.tiles.getTiles();
            int columns = this.tiles.getColumns();
            int entry = this.fuseNext * 4;
            this.fuseNext = ++this.fuseNext % (this.fuseLines.length / 4);
            int x = this.fuseLines[entry];
            int y = this.fuseLines[entry + 1];
            byte direction = this.fuseLines[entry + 2];
            int length = this.fuseLines[entry + 3];
            // skip the end tile of the line
            switch (direction) {
                case 0:
                case 2:
                    ++x;
                    break;
                case 1:
                case 3:
                    ++y;
                    break;
                default:
                    break;
            }

            length -= 2;
            byte tile = tileData[x + y * columns];
            byte previous = tile;
            if (tile == 41) {
                tile = 42;
            } else if (tile == 42) {
                tile = 41;
            } else if (tile == 40) {
                tile = 39;
            } else if (tile == 39) {
                tile = 40;
            }

            if (tile != previous) {
                for (int n = 0; n < length; ++n) {
                    this.tiles.setTile(x, y, tile);
                    if (direction != 0 && direction != 2) {
                        ++y;
                    } else {
                        ++x;
                    }
                }
            }
        }

    }

    /**
     * Centres the level view in the canvas by translating. It then draws the loading text, the
     * game, or the story over the space image, filling the view black first when the image is not
     * at the corner.
     */
    public void onRender(Graphics graphics) {
        graphics.translate((this.getWidth() - this.level.getWidth()) / 2, (this.getHeight() - this.level.getHeight()) / 2);
        if (this.gameState == 0) {
            this.drawLoading(graphics);
        } else if (this.gameState != 4 && this.gameState != 5) {
            this.drawGame(graphics);
        } else {
            int x = (this.level.getWidth() - this.spaceImage.getWidth()) / 2;
            int y = (this.level.getHeight() - this.spaceImage.getHeight()) / 2;
            if (x != 0 || y != 0) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.level.getWidth(), this.level.getHeight());
            }

            graphics.drawImage(this.spaceImage, x, y, Graphics.TOP | Graphics.LEFT);
            this.story.draw(graphics, this.level.getStoryWidth(), this.level.getStoryHeight());
        }

    }

    /**
     * Black view with text 16 centred horizontally, its bottom just below the middle.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String text = GameMIDlet.getText(16);
        int y = this.level.getHeight() / 2 + 3;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.level.getWidth(), this.level.getHeight());
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, this.level.getWidth() / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws map, sprites, the star layer, the HUD and messages in that order, all in view
     * coordinates.
     */
    private void drawGame(Graphics graphics) {
        int originX = 0;
        int originY = 0;
        int viewW = this.level.getWidth();
        int viewH = this.level.getHeight();
        graphics.setClip(originX, originY, viewW, viewH);
        graphics.setClip(0, 0, viewW, viewH);
        this.tiles.drawMap(graphics, originX, originY, this.level.getWidth(), this.level.getHeight(), this.cameraX, this.cameraY);
        this.drawPlayerAndSprites(graphics, originX, originY);
        graphics.setClip(0, 0, viewW, viewH);
        graphics.setColor(255, 255, 255);

        // Stars scroll with the camera and wrap within the view size, so twenty stars cover a map
        // of any size.
        for (int i = 0; i < this.stars.length; i += 5) {
            int x = this.stars[i] - this.cameraX;
            int y = this.stars[i + 1] - this.cameraY;
            int wrappedX = x % this.level.getWidth();
            if (wrappedX < 0) {
                wrappedX += this.level.getWidth();
            }

            int twinkle = this.stars[i + 4];
            if (twinkle < 0) {
                twinkle = -twinkle;
            }

            // swing back and forth through the offset table
            int phase = (twinkle >> 3) % (this.starOffsets.length * 2 - 1);
            if (phase >= this.starOffsets.length) {
                phase = this.starOffsets.length - (phase - this.starOffsets.length) - 1;
            }

            int drawX = wrappedX + this.starOffsets[phase];
            int wrappedY = y % this.level.getHeight();
            if (wrappedY < 0) {
                wrappedY += this.level.getHeight();
            }

            graphics.fillRect(drawX, wrappedY, 2, 2);
        }

        // Juniors still needed are drawn with glyph 11 before them, and at zero the count blinks,
        // hidden one 10-frame period in four. The score uses glyph 10. In a bonus round the same
        // spot shows juniors boarded, and the seconds left blink once 10000 ms or less remain.
        if (!this.bonusRound && (this.juniorsTotal - this.juniorsHome != 0 || this.frameCounter / 10 % 4 < 3)) {
            this.drawNumber(graphics, originX + 2, originY + 1, this.numberImages, this.level.getDigitWidth(), 3, this.juniorsTotal - this.juniorsHome, 2);
        }

        this.drawNumber(graphics, originX + 2, originY + this.numberImages.getHeight() + 2, this.numberImages, this.level.getDigitWidth(), 4, this.score, 1);
        if (this.bonusRound) {
            this.drawNumber(graphics, originX + 2, originY + 1, this.numberImages, this.level.getDigitWidth(), 3, this.juniorsHome, 2);
            if (this.timeLeft > 10000 || (this.frameCounter >> 4) % 3 < 2) {
                this.drawNumber(graphics, originX + this.level.getWidth() - this.level.getTimeDigitWidth() * 3 - 2, originY + this.lifeImage.getHeight() + 2 + 2, this.timeImage, this.level.getTimeDigitWidth(), 3, this.timeLeft / 1000, 1);
            }
        }

        // Life icons are laid right to left from the view's right edge, one per life.
        int lifeX = originX + this.level.getWidth() - 2;
        int lifeY = originY + 2;

        for (int i = 0; i < this.lives; ++i) {
            lifeX -= this.level.getLifeWidth();
            graphics.setClip(lifeX, lifeY, this.level.getLifeWidth(), this.lifeImage.getHeight());
            graphics.drawImage(this.lifeImage, lifeX, lifeY, Graphics.TOP | Graphics.LEFT);
        }

        Font font = this.level.getFont();
        // Text 17 shows after the last life, and 18 during take-off after its first second. 19 or
        // 20 show near the ship, depending on whether boarding is allowed. A message area's text
        // is drawn one font line lower while its timer runs.
        if (this.gameState == 2) {
            graphics.setClip(originX, originY, this.level.getWidth(), this.level.getHeight());
            graphics.setFont(font);
            this.drawMessage(graphics, GameMIDlet.getText(17), originX, originY);
        }

        if (this.gameState == 3 && this.stateTimer > 1000) {
            graphics.setClip(originX, originY, this.level.getWidth(), this.level.getHeight());
            graphics.setFont(font);
            this.drawMessage(graphics, GameMIDlet.getText(18), originX, originY);
        }

        if (this.gameState == 1 && this.nearExit) {
            graphics.setClip(originX, originY, this.level.getWidth(), this.level.getHeight());
            graphics.setFont(font);
            if (!this.bonusRound && this.juniorsTotal - this.juniorsHome == 0) {
                this.drawMessage(graphics, GameMIDlet.getText(19), originX, originY);
            } else {
                this.drawMessage(graphics, GameMIDlet.getText(20), originX, originY);
            }
        }

        if (this.messageTimer > 0) {
            graphics.setClip(originX, originY, this.level.getWidth(), this.level.getHeight());
            graphics.setFont(font);
            this.drawMessage(graphics, GameMIDlet.getText(this.messageId), originX, originY + font.getHeight());
        }

    }

    /**
     * Draws a text box centred near the bottom of the view. Text wider than the view stays
     * left-aligned for 7 frames, scrolls one pixel per frame, then stays right-aligned. Example: a
     * 200-pixel box in a 176-pixel view starts at x 0, moves to -24 and stops there.
     */
    private void drawMessage(Graphics graphics, String message, int originX, int originY) {
        if (this.currentMessage != message) {
            this.currentMessage = message;
            this.messageAge = 0;
        }

        ++this.messageAge;
        Font font = this.level.getFont();
        int boxW = font.stringWidth(message) + 4;
        int boxH = font.getHeight() + 2;
        int boxX = (this.level.getWidth() - boxW) / 2;
        int boxY = this.level.getHeight() - boxH * 2 - 2;
        // scroll text that is wider than the screen
        if (boxW > this.level.getWidth()) {
            if (this.messageAge < 7) {
                boxX += (boxW - this.level.getWidth()) / 2;
            } else if (this.messageAge < 7 + boxW - this.level.getWidth()) {
                boxX += (boxW - this.level.getWidth()) / 2 - this.messageAge + 7;
            } else {
                boxX -= (boxW - this.level.getWidth()) / 2;
            }
        }

        graphics.setColor(110, 36, 50);
        graphics.fillRect(originX + boxX, originY + boxY, boxW, boxH);
        graphics.setColor(255, 255, 255);
        graphics.drawString(message, originX + boxX + 2, originY + boxY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the ship, rockets, player and damage overlay, then walkers, crawlers and juniors, so
     * enemies and juniors appear over the player. The ship switches to frame 1 with a flame once
     * take-off starts. The player is hidden after the last life, and during take-off unless in a
     * bonus round.
     */
    private void drawPlayerAndSprites(Graphics graphics, int originX, int originY) {
        if (this.shipImage != null) {
            int shipW = this.level.getShipWidth();
            int shipH = this.level.getShipHeight();
            int sx = (this.shipX >> 4) - this.cameraX;
            int sy = (this.shipY >> 4) - this.cameraY - shipH;
            if (sx >= -shipW && sx <= this.level.getWidth() && sy >= -shipH && sy < this.level.getHeight()) {
                int dx = sx + originX;
                int dy = sy + originY;
                int baseX = dx;
                int baseY = dy;
                graphics.setClip(dx, dy, shipW, shipH);
                int frame = 0;
                if (this.takeOffState != 0) {
                    frame = shipW;
                }

                int imageX = dx - frame % this.shipImage.getWidth();
                int imageY = dy - frame / this.shipImage.getWidth() * shipH;
                graphics.drawImage(this.shipImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                int flameW = this.level.getFlameW();
                int flameH = this.level.getFlameH();
                if (this.takeOffState != 0) {
                    int flameX = baseX + (shipW - flameW) / 2;
                    int flameY = baseY + shipH;
                    graphics.setClip(flameX, flameY, flameW, flameH);
                    int flameFrame = this.frameCounter / 3 % 2;
                    if (this.takeOffState == 1) {
                        flameFrame = this.frameCounter / 9 % 2;
                    }

                    int offset = flameFrame * flameW;
                    int flameImageX = flameX - offset % this.flameImage.getWidth();
                    int flameImageY = flameY - offset / this.flameImage.getWidth() * flameH;
                    graphics.drawImage(this.flameImage, flameImageX, flameImageY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        this.drawRockets(graphics, originX, originY);
        if (this.gameState != 2 && (this.gameState != 3 || this.bonusRound)) {
            int px = originX + (this.playerX >> 4) - this.cameraX;
            int py = originY + (this.playerY >> 4) - this.cameraY - this.playerTileH;
            graphics.setClip(px, py, this.playerTileW, this.playerTileH);
            int frame = this.animFrame * this.playerTileW;
            int imageX = px - frame % this.playerImage.getWidth();
            int imageY = py - frame / this.playerImage.getWidth() * this.playerTileH;
            graphics.drawImage(this.playerImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }

        // The damage image holds two frames side by side. A half-width clip, with the image
        // shifted left by half its width in alternate 8-frame periods, switches between them.
        if (this.damageTimer > 0 && this.gameState != 3) {
            int halfW = this.damageImage.getWidth() / 2;
            int px = originX + (this.playerX >> 4) - this.cameraX;
            int py = originY + (this.playerY >> 4) - this.cameraY - this.playerTileH;
            int dx = px + (this.playerTileW - halfW) / 2;
            int dy = py + (this.playerTileH - this.damageImage.getHeight()) / 2;
            graphics.setClip(dx, dy, halfW, this.damageImage.getHeight());
            if (this.frameCounter / 8 % 2 == 1) {
                dx -= halfW;
            }

            graphics.drawImage(this.damageImage, dx, dy, Graphics.TOP | Graphics.LEFT);
        }

        this.drawWalkers(graphics, originX, originY);
        this.drawCrawlers(graphics, originX, originY);
        this.drawJuniors(graphics, originX, originY);
    }

    /**
     * Draws value right to left into a fixed number of slots from one glyph strip, where glyph n
     * sits at n times digitWidth. With suffix 0 it stops after the most significant non-zero
     * digit. Otherwise every slot is drawn and the leftmost shows glyph 9+suffix. Example: value
     * 57 in 4 slots with suffix 1 shows glyph 10, then 0, 5, 7.
     */
    private void drawNumber(final Graphics graphics, final int x, final int y, final Image image, final int digitWidth, final int digits, int value, final int suffix) {
        int drawX = x + (digits - 1) * digitWidth;

        for (int i = 0; i < digits; ++i) {
            int digit = value % 10;
            value /= 10;
            if (suffix != 0 && i == digits - 1) {
                digit = 9 + suffix;
            }

            graphics.setClip(drawX, y, digitWidth, image.getHeight());
            graphics.drawImage(image, drawX - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
            drawX -= digitWidth;
            if (suffix == 0 && value == 0) {
                break;
            }
        }

    }

    /**
     * running turns false, and finished true, together, when the session ends after the ending
     * story or the last life.
     */
    public boolean isRunning() {
        return this.running;
    }

    public boolean isFinished() {
        return this.finished;
    }
}
