/*
 * Runs a keypad game on a 176 by 220 MIDP canvas: menus, story text, a walkable tile map, arena
 * battles, saving and an HTTP score upload. The static gameState number picks what paint draws
 * into backBuffer and what the 83 ms timer task created in enterState(11) advances; switchState
 * changes it behind a wipe or loading screen, doing the load on a helper thread through
 * enterState. Almost all game data lives in static fields shared by paint, the key handlers, the
 * timer task and static helpers. The upload runs through run() on its own thread and stops once
 * uploadThread no longer points at it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Runnable is used only for the score upload: keyPressed, and run() itself after a successful
 * login, hand this object to new Thread(this), so run() is the upload routine and not a game loop.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Set by run() when any step of a request fails; it decides whether the stored phone and
     * password are wiped, how long run() waits before leaving, and whether a login is followed by
     * an upload.
     */
    public boolean requestFailed;
    /**
     * The thread run() is meant to be running on. run() compares Thread.currentThread() with this
     * field between steps and returns as soon as they differ, so setting it to null (Cancel in
     * state 51) or to a newer thread stops an older request at its next check.
     */
    public Thread uploadThread;
    /**
     * First line of the upload screen (screen 6); run() rewrites it at each step and screen 6
     * overwrites it with "Loading ..." while uploadState is 1.
     */
    public String statusText = "";
    /**
     * Second line of the upload screen, drawn only when uploadMode is not 1: the ranking number,
     * "over 100" or a login note.
     */
    public String resultText = "";
    /**
     * Free text under the status, word-wrapped by screen 6: the text after '|' in a server reply,
     * a fixed note, or the "email" application property after a failure. It is not drawn in
     * uploadMode 2.
     */
    public String messageText = "";
    /**
     * Kind of request run() sends: 1 sends only the phone number, 2 sends phone, password and game
     * id, 3 sends the score with player name. keyPressed picks it from which saved fields are
     * empty, and a successful mode 2 switches it to 3.
     */
    public int uploadMode = 1;
    /**
     * Screen 6 shows a centred "Loading ..." while this is 1 (set in enterState(11)) and the full
     * result layout with Cancel once keyPressed sets it to 2.
     */
    public int uploadState = 0;
    /**
     * Sent as the f parameter of a score upload; it starts at 1 in enterState(11) and run() drops
     * it to 0 after the first readable reply in mode 3.
     */
    public int firstUpload;
    public MainMidlet midlet;
    public SaveStore saveStore;
    /**
     * Replaced by a fresh TileMap in startGame and startBattle and configured by init in loadStage
     * or startBattle; renderMap and renderBattleMap draw it into backBuffer.
     */
    public static TileMap mapRenderer;
    public Timer timer;
    /**
     * The eight players are created once in the constructor and shared: playMusic stops all of
     * them before starting one, and toggleSound flips each, reading introMusic.soundOn as the
     * common on/off state.
     */
    public static LoopingSoundPlayer attackSound;
    public static LoopingSoundPlayer backgroundMusic;
    public static LoopingSoundPlayer castSound1;
    public static LoopingSoundPlayer castSound2;
    public static LoopingSoundPlayer gameOverSound;
    public static LoopingSoundPlayer hitSound;
    public static LoopingSoundPlayer introMusic;
    public static LoopingSoundPlayer wonSound;
    /**
     * Width of the animated main-menu item in state 12. 100 means at rest and is the only value at
     * which handleMenuKey accepts keys there; a move key adds 20, and the timer then shrinks it
     * through zero, where the item changes, to about -140 before snapping back to 100.
     */
    public int menuItemWidth;
    /**
     * Horizontal slide of the title clouds in state 12, raised by 32 per tick up to 160.
     * drawScreen places them at x = 180 - cloudOffset and y = 110 - cloudOffset / 32 * 10, so at
     * 160 they rest at (20, 60).
     */
    public int cloudOffset;
    /**
     * Drives the logo's drop and bounce on the title screens; the timer raises it in uneven steps
     * from 0 up to 92, and drawScreen turns it into the logo's y position.
     */
    public int titleOffset;
    /**
     * x position of the moving shine over the logo. It advances by 30 on each frame where
     * cloudDelay is 0 and wraps from above 500 back to 12, giving the positions 12, 42, 72 and so
     * on up to 492.
     */
    public int titleShinePos = 12;
    /**
     * Index of the first dialog entry screen 3 prints; it is read here but not changed.
     */
    public int scrollStartLine;
    /**
     * Pixel amount subtracted from each line's y on screen 3; it is read here but not changed.
     */
    public int scrollOffset;
    /**
     * Side of the square wipe drawn by drawTransition. 220 means no wipe; switchState sets 0 and
     * the timer adds 20 per tick for type 0, so a wipe ends after 11 ticks, about 913 ms.
     * keyPressed ignores every key while it is below 220.
     */
    public int transitionSize;
    /**
     * Direction of a pending main-menu move: 1 for next, -1 for previous, 0 for none. The timer
     * applies it once when menuItemWidth reaches zero or below, then clears it.
     */
    public short menuDirection = 0;
    /**
     * Chooses the wipe growth in the timer: 0 grows by 20 per tick, 1 by 5. switchState always
     * sets 0, and drawTransition draws only type 0.
     */
    public short transitionType;
    /**
     * Cutscene countdown in the map state. 20 starts the mountain scene, the timer counts it down
     * while showMountain is set, and 0 ends it. 1 marks the pagoda scene. While it is non-zero,
     * map movement keys are not passed to handleGameKey.
     */
    public short cutsceneTimer;
    /**
     * cloudShiftX, cloudShiftY and cloudShiftY2 step through a four-position cycle in drawClouds,
     * moving the clouds by one pixel in small loops.
     */
    public int cloudShiftY = -1;
    public int cloudShiftX = 0;
    public int cloudShiftY2 = -1;
    /**
     * Frame divider shared by drawClouds and drawTitleLogo: both only advance their animation on
     * frames where it is 0, and drawClouds alternates it between 1 and 0, so the clouds and the
     * shine move on every other frame.
     */
    public int cloudDelay = 0;
    /**
     * Charge of the selected battle skill, 0 to 20. The timer adds 1 every second tick, so a full
     * charge takes 40 ticks, about 3.3 s. A skill switch or an accepted attack resets it to 0, and
     * skills other than the basic one need exactly 20 to fire.
     */
    public int skillCharge;
    /**
     * Hero offset per step for single presses and releases; runStep is used for repeated keys, so
     * holding a key doubles the step from 4 to 8 pixels.
     */
    public int walkStep = 4;
    public int runStep = 8;
    /**
     * Seeded from the clock at construction; used for the random flicker images in the mountain
     * cutscene and the frame set of the walking hero on menu screens.
     */
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Bitmap font sheets with ten glyphs per row; drawString cuts cells of 7 by 7 from smallFont,
     * 9 by 9 from mediumFont and 10 by 11 from largeFont.
     */
    public static Image smallFont;
    public static Image mediumFont;
    public static Image largeFont;
    /**
     * Off-screen 176 by 220 image all screens are drawn into before paint copies it to the
     * display; created once, in the constructor, together with backGraphics.
     */
    public static Image backBuffer;
    /**
     * Tiled every 20 pixels over the whole screen behind the pause menu and the options list.
     */
    public static Image ditherImage;
    public static Image mountainImage;
    public static Image pagodaImage;
    public static Image masterImage;
    public static Image skills1Image;
    public static Image skills2Image;
    public static Image heartImage;
    public static Image npcImage;
    /**
     * Most of these images stay null until the state that needs them loads them with loadImage,
     * which also yields null on failure; the null checks before each load make loading happen only
     * once.
     */
    public static Image titleImage;
    public static Image battleSkillsImage;
    public static Image goldBarImage;
    public static Image redBarImage;
    public static Image logoImage;
    /**
     * Tile images for the current tile set, replaced as a whole by loadTiles: 47 grassland tiles
     * or 19 dungeon tiles.
     */
    public static Image[] tileImages;
    public static Image[] cloudImages;
    /**
     * Three logo layers: [0] the base, [1] the moving shine, [2] drawn last on top.
     */
    public static Image[] mainTitleImages;
    public static Graphics backGraphics;
    public static Hero hero;
    /**
     * Always a five-slot array, rebuilt by loadStage and startBattle; empty slots are null and
     * every loop over it skips them.
     */
    public static Monster[] monsters;
    public static EffectLayer effects;
    /**
     * Current screen. paint and the timer read it: 11 splash, 12 main menu, 13 options list, 20
     * exit credits, 21 about, 30 waiting between states, 31 loading bar, 50 best times, 51 upload
     * status, 60 and 61 story text, 90 map, 91 battle.
     */
    public static int gameState;
    /**
     * Current map. 1 to 6 are outdoor maps (loadStage id / 10) and 8 to 14 are pagoda floors (id /
     * 100); it decides the map data, the exits checked by the timer, the NPC dialogs and the tile
     * events.
     */
    public static int stage;
    /**
     * Global frame counter, raised once per timer run and wrapped from 9999 to 0; the blink and
     * animation code reads it through modulo tests.
     */
    public static int tick;
    /**
     * Records the skill of the last attack handleGameKey accepted; it is written here and read
     * elsewhere.
     */
    public static int lastAttackType;
    /**
     * Hero position saved just before a battle starts; loadStage restores it for ids ending in 9,
     * which startGame(2) uses when returning from a battle.
     */
    public static int savedHeroX;
    public static int savedHeroY;
    /**
     * Shared animation and progress counter. On menus it runs +2 per step from -24 up past 24 and
     * wraps to -24, and its absolute value widens the highlighted bar; during state changes it is
     * set from 10 to 133 as loading proceeds and fills the loading bar.
     */
    public static int pulse;
    /**
     * Position in the cheat key sequence while enteringCheat is set; 9 means the sequence is
     * complete and the next key picks the cheat.
     */
    public static int cheatStep;
    /**
     * Number of battles won, raised once per victory. It chooses the enemies in startBattle,
     * unlocks skills at 5, 16 and 26, decides where a loaded game starts, and is saved as
     * levelStates[0].
     */
    public static int storyProgress;
    /**
     * Selected battle skill, 1 to 4. startBattle resets it to 1 and key 7 cycles it, skipping
     * skills not yet unlocked.
     */
    public static int selectedSkill;
    /**
     * Play time in seconds, shown as hours:minutes:seconds; the timer adds 1 every 12 ticks (about
     * 1 s) while not paused and no pause menu is open.
     */
    public static int playTime;
    /**
     * Cursor shared by three menus: main menu items 0 to 4, the options list where index i shows
     * mainMenuItems[i + 5], and the pause menu 0 to 3.
     */
    public static int menuIndex;
    /**
     * Entries 0 to 4 form the main menu and 5 to 9 the options list. Entry 7 is relabelled by
     * toggleSound, and entry 8 is swapped to "Enter Code" only while drawScreen draws the list.
     */
    public static String[] mainMenuItems;
    public static String[] pauseMenuItems;
    /**
     * Current dialog: entry 0 is the id string the key handlers compare, entry 1 the speaker or
     * title, the rest the text lines. The story texts 60 and 61 hold only lines.
     */
    public static String[] dialog;
    public static boolean dialogVisible;
    /**
     * When true, handleGameKey ignores every movement, skill and attack key.
     */
    public static boolean inputLocked;
    /**
     * Asks the tile map for a full redraw on its next draw; renderMap and renderBattleMap clear it
     * right after drawing.
     */
    public static boolean redrawMap;
    /**
     * Thirty entries that are true while an enemy or one-time event is still pending. loadStage
     * creates a monster only if its entry is true, the exits test groups of them, and saves store
     * entries 0 to 26.
     */
    public static boolean[] aliveFlags;
    /**
     * Set while the canvas is hidden; the timer then only advances tick.
     */
    public static boolean paused;
    /**
     * When any of the three cheat flags is set, winning a battle or finishing the story skips
     * deleting and writing the save and the time record.
     */
    public static boolean fullStaminaCheat;
    public static boolean allSkillsCheat;
    public static boolean oneHitKillCheat;
    /**
     * True while the options list takes the cheat key sequence instead of normal navigation.
     */
    public static boolean enteringCheat;
    /**
     * Enables the mountain cutscene overlay on stage 1 and the cutscene countdown; showPagoda
     * works with it for the pagoda overlay on stage 3.
     */
    public static boolean showMountain;
    public static boolean showPagoda;
    /**
     * Pause menu open over the map or battle. The timer then only pulses the highlight, and map
     * movement keys go to the menu instead of the hero.
     */
    public static boolean pauseMenuOpen;
    /**
     * True from startBattle until the timer detects the win, so the victory dialog, progress step
     * and sound happen once per battle.
     */
    public static boolean battleActive;
    /**
     * Set by dialog handling on the map; the timer in state 90 sees it, saves the hero position
     * and switches to the battle state on the next tick.
     */
    public static boolean startBattle;

    public GameScreen(MainMidlet midlet)
    {
        // Resources load in order: sounds and fonts, hero, monster and effect images, the tile
        // map, then the back buffer, with the loading screen advanced between groups.
        startBattle = false;
        oneHitKillCheat = false;
        allSkillsCheat = false;
        fullStaminaCheat = false;
        this.midlet = midlet;
        midlet.loadingScreen.advance();
        mainMenuItems = new String[] {
            "Load Game", "New Game", "Instruction", "Options", "Exit", "HighScore", "About", "Sound On", "Cheat", "Back"
        };
        pauseMenuItems = new String[] {
            "Resume", "Main Menu", "Sound On", "Exit"
        };
        paused = false;
        // 220 means no wipe is in progress, so paint copies the buffer directly and keys are
        // accepted.
        this.transitionSize = 220;
        // Each sound is a MIDI resource wrapped in a LoopingSoundPlayer at full volume; playMusic
        // later chooses which one plays.
        attackSound = new LoopingSoundPlayer("/Attack.mid", "audio/midi");
        attackSound.setVolume(100);
        backgroundMusic = new LoopingSoundPlayer("/Background.mid", "audio/midi");
        backgroundMusic.setVolume(100);
        castSound1 = new LoopingSoundPlayer("/Cast1.mid", "audio/midi");
        castSound1.setVolume(100);
        castSound2 = new LoopingSoundPlayer("/Cast2.mid", "audio/midi");
        castSound2.setVolume(100);
        gameOverSound = new LoopingSoundPlayer("/GameOver.mid", "audio/midi");
        gameOverSound.setVolume(100);
        hitSound = new LoopingSoundPlayer("/Hit.mid", "audio/midi");
        hitSound.setVolume(100);
        introMusic = new LoopingSoundPlayer("/Introduction.mid", "audio/midi");
        introMusic.setVolume(100);
        wonSound = new LoopingSoundPlayer("/Won.mid", "audio/midi");
        wonSound.setVolume(100);
        smallFont = loadImage("/SmallChars.i");
        mediumFont = loadImage("/MediumChars.i");
        largeFont = loadImage("/LargeChars.i");
        midlet.loadingScreen.advance();

        // Any failure while loading hero, monster or effect resources is swallowed here, so
        // construction still completes.
        try
        {
            Hero.loadDefaultFrames();
            Monster.loadResources();
            EffectLayer.loadImages();
            // Starts far off screen at (-100, -100), so hero.draw on menu screens shows nothing
            // until a state places it.
            hero = new Hero(-100, -100, 176, 220, 14, 1, 10, 9);
        }
        catch (Exception e) {}

        midlet.loadingScreen.advance();
        mapRenderer = new TileMap();
        midlet.loadingScreen.advance();

        // The buffer is static, so only the first instance creates it and later ones reuse it.
        if (backGraphics == null)
        {
            backBuffer = Image.createImage(176, 220);
            backGraphics = backBuffer.getGraphics();
        }

        midlet.loadingScreen.advance();
        this.setFullScreenMode(true);
    }

    public final void paint(Graphics graphics)
    {
        // Both clips are reset to the full screen first, because the drawing helpers narrow the
        // clip and do not always restore it.
        backGraphics.setClip(0, 0, 176, 220);
        graphics.setClip(0, 0, 176, 220);

        // Each state draws into backBuffer; 30 matches no case, so during a state change the
        // previous buffer contents are shown again.
        switch (gameState)
        {
            case 11:
            case 12:
            case 13:
                drawScreen(2);
                break;

            case 20:
            case 21:
                drawScreen(1);
                break;

            case 31:
                drawScreen(4);
                break;

            case 50:
                drawScreen(5);
                break;

            case 51:
                drawScreen(6);
                break;

            case 60:
            case 61:
                drawScreen(3);
                break;

            case 90:
                renderMap();
                break;

            case 91:
                renderBattleMap();
                break;

            default:
                break;
        }

        // While a wipe runs only its growing square of the buffer reaches the screen; otherwise
        // the whole buffer is copied.
        if (this.transitionSize != 220)
        {
            drawTransition(graphics, backBuffer, this.transitionType);
        }
        else
        {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }

        drawString(graphics, " ", 3, 2, 1, 0, 176);

        // The map and battle overlays are drawn straight onto the screen after the buffer copy, so
        // they are not part of backBuffer and are redrawn each frame.
        if (gameState == 90)
        {
            drawMapOverlay(graphics);
        }

        if (gameState == 91)
        {
            drawBattleOverlay(graphics);
        }
    }

    private void drawTitleLogo(Graphics graphics, int y)
    {
        // Moves only on frames where cloudDelay is 0, i.e. every other frame.
        if (this.cloudDelay == 0)
        {
            this.titleShinePos += 30;

            if (this.titleShinePos > 500)
            {
                this.titleShinePos = 12;
            }
        }

        graphics.drawImage(mainTitleImages[0], 16, y + 7, Graphics.TOP | Graphics.LEFT);

        // Below 35 or above 110 the clip starts at the shine's x, so nothing of the shine shows
        // left of its own edge.
        if (this.titleShinePos < 35 || this.titleShinePos > 110)
        {
            graphics.setClip(this.titleShinePos, y + 7, 176, 47);
        }

        // Past x 134 the shine is drawn 5 pixels lower.
        if (this.titleShinePos > 134)
        {
            graphics.drawImage(mainTitleImages[1], this.titleShinePos, y + 7 + 5, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawImage(mainTitleImages[1], this.titleShinePos, y + 7, Graphics.TOP | Graphics.LEFT);
        }

        if (this.titleShinePos < 43 || this.titleShinePos > 110)
        {
            graphics.setClip(0, 0, 176, 220);
        }

        // The top layer is drawn after the clip is restored, so it covers the base and the shine.
        graphics.drawImage(mainTitleImages[2], 0, y, Graphics.TOP | Graphics.LEFT);
        backGraphics.setClip(0, 0, 176, 220);
    }

    private void drawClouds(Graphics graphics, int x, int y)
    {
        // The shift cycle changes only when cloudDelay is 0 and tick is even; the other frames
        // just count cloudDelay down from 1 to 0.
        if (this.cloudDelay == 0)
        {
            if (tick % 2 == 0)
            {
                // (shiftY, shiftX) step through (-1,0), (0,1), (1,0), (0,-1) and back, with
                // cloudShiftY2 following shiftY.
                if (this.cloudShiftY == -1 && this.cloudShiftX == 0)
                {
                    this.cloudShiftY = 0;
                    this.cloudShiftX = 1;
                    this.cloudShiftY2 = 0;
                }
                else if (this.cloudShiftY == 0 && this.cloudShiftX == 1)
                {
                    this.cloudShiftY = 1;
                    this.cloudShiftX = 0;
                    this.cloudShiftY2 = 1;
                }
                else if (this.cloudShiftY == 1 && this.cloudShiftX == 0)
                {
                    this.cloudShiftY = 0;
                    this.cloudShiftX = -1;
                    this.cloudShiftY2 = 0;
                }
                else
                {
                    this.cloudShiftY = -1;
                    this.cloudShiftX = 0;
                    this.cloudShiftY2 = -1;
                }
            }

            this.cloudDelay = 1;
        }
        else
        {
            --this.cloudDelay;
        }

        // The first cloud uses the shifts directly; the others subtract them, so neighbouring
        // clouds move against each other.
        graphics.drawImage(cloudImages[0], x + this.cloudShiftX, y + this.cloudShiftY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(cloudImages[1], x + 28, y + 34 + 2 - this.cloudShiftX, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(cloudImages[2], x + 66, y + 64 + 2 - this.cloudShiftY2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(cloudImages[3], x + 88, y + 34 + 2 - this.cloudShiftX, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(cloudImages[4], x + 62, y + 6 + 1 - this.cloudShiftY2, Graphics.TOP | Graphics.LEFT);
    }

    // Square wipe that grows from the screen centre.
    private void drawTransition(Graphics graphics, Image image, short type)
    {
        // Only type 0 draws anything; for any other type the screen gets no image from this
        // method.
        if (type == 0)
        {
            // Example: size 100 gives the clip (38, 60, 100, 100), a square centred on (88, 110).
            // The image is centred on that point.
            graphics.setClip(88 - this.transitionSize / 2, 110 - this.transitionSize / 2, this.transitionSize, this.transitionSize);
            graphics.drawImage(image, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void renderMap()
    {
        // Pagoda floors (stage 8 and up) fill the whole buffer with the current colour and force a
        // full map redraw every frame.
        if (stage > 7)
        {
            redrawMap = true;
            backGraphics.setClip(0, 0, 176, 220);
            backGraphics.fillRect(0, 0, 176, 220);
        }

        // The tile map draws into backGraphics, with backBuffer passed along; redrawMap is
        // consumed by this single call.
        mapRenderer.draw(backGraphics, backBuffer, hero, redrawMap);
        redrawMap = false;
    }

    private void drawMapOverlay(Graphics graphics)
    {
        // Mountain cutscene on stage 1: while cutsceneTimer runs, the mountain jumps between x 59
        // and 61 by tick parity, otherwise it stays at 60.
        if (stage == 1 && showMountain)
        {
            if (this.cutsceneTimer == 0)
            {
                graphics.drawImage(mountainImage, 60, 63, Graphics.TOP | Graphics.LEFT);
            }
            else if (tick % 2 > 0)
            {
                graphics.drawImage(mountainImage, 59, 63, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                graphics.drawImage(mountainImage, 61, 63, Graphics.TOP | Graphics.LEFT);
            }

            // Each clip shows one 26-pixel-wide cell of a sprite sheet at a fixed spot: the hero's
            // second frame and the master figure.
            graphics.setClip(72, 95, 26, 16);
            graphics.drawImage(hero.frames[1], 72, 95, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(90, 110, 26, 25);
            graphics.drawImage(masterImage, 90, 110, Graphics.TOP | Graphics.LEFT);

            // Three flickering effects while the countdown runs: each sheet is shifted by 30
            // pixels times (tick + k) % 3, so the three effects show different cells of the same
            // sheet.
            if (this.cutsceneTimer != 0)
            {
                graphics.setClip(60, 75, 30, 30);
                graphics.drawImage(EffectLayer.effectImages[this.random.nextInt() % 2 + 1], 60 - 30 * (tick % 3), 75, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(80, 75, 30, 30);
                graphics.drawImage(EffectLayer.effectImages[this.random.nextInt() % 2 + 1], 80 - 30 * ((tick + 1) % 3), 75, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(70, 63, 30, 30);
                graphics.drawImage(EffectLayer.effectImages[this.random.nextInt() % 2 + 1], 70 - 30 * ((tick + 2) % 3), 63, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, 176, 220);
        }
        else if (stage == 3 && showPagoda && this.cutsceneTimer == 1)
        {
            graphics.drawImage(pagodaImage, 62, -3, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(90, 70, 26, 25);
            graphics.drawImage(masterImage, 90, 45, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 220);
        }

        // Monsters are drawn on top of the map and the cutscene images, and before dialogs and
        // menus, so those cover them.
        for (int index = 0; index < 5; ++index)
        {
            if (monsters[index] != null)
            {
                monsters[index].draw(graphics);
            }
        }

        if (dialogVisible)
        {
            drawDialog(graphics);
        }

        if (pauseMenuOpen)
        {
            drawPauseMenu(graphics);
        }

        // Example: playTime 3725 gives 3725 / 3600 = 1, 3725 / 60 % 60 = 2 and 3725 % 60 = 5,
        // shown as "TIME:1:2:5" without zero padding.
        drawString(graphics, "TIME:" + playTime / 3600 + ":" + playTime / 60 % 60 + ":" + playTime % 60, 88, 2, 3, 1, 176);
    }

    private void drawPauseMenu(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 220);

        // Tiles the dither image every 20 pixels to darken everything behind the menu.
        for (int x = 0; x < 176; x += 20)
        {
            for (int y = 0; y < 220; y += 20)
            {
                graphics.drawImage(ditherImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Bars sit at y = 140 + 15 * (item - 5), so items 0 to 3 land at 65, 80, 95 and 110. The
        // selected bar is widened by |pulse| and shifted left by half of that, so it grows evenly
        // about its centre.
        for (int item = 0; item < 4; ++item)
        {
            if (menuIndex != item)
            {
                drawHealthBar(graphics, 35, 140 + 15 * (item - 5), 100);
                drawString(graphics, pauseMenuItems[item], 88, 142 + 15 * (item - 5), 2, 1, 176);
            }
            else
            {
                drawHealthBar(graphics, 35 - (pulse > 0 ? pulse : -pulse) / 2, 140 + 15 * (item - 5), 100 + (pulse > 0 ? pulse : -pulse));
                drawString(graphics, pauseMenuItems[item], 88, 142 + 15 * (item - 5), 2, 1, 176);
            }
        }
    }

    private static void drawHealthBar(Graphics graphics, int x, int y, int width)
    {
        // Draws a frame of red pieces between two gold caps; the clip to the bar width cuts the
        // last red piece.
        int offset = 0;
        graphics.setClip(x, y, width, 20);

        if (width > 5)
        {
            // Red pieces are laid every 7 pixels from x + 6 while offset < width - 5. Width 100
            // gives offsets 0, 7, up to 91, i.e. 14 pieces.
            for (; offset < width - 5; offset += 7)
            {
                graphics.drawImage(redBarImage, x + 6 + offset, y + 1, 0);
            }
        }

        // A 6-pixel-wide cap at each end; the right cap starts at x + width, so the drawn bar
        // spans width + 6 pixels.
        graphics.setClip(x, y, 6, 20);
        graphics.drawImage(goldBarImage, x, y, 0);
        graphics.setClip(x + width, y, 6, 20);
        graphics.drawImage(goldBarImage, x + width, y, 0);
        // The clip goes back to the full screen, which the callers rely on.
        graphics.setClip(0, 0, 176, 220);
    }

    private void drawDialog(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 220);

        // Dialog ids 32 to 36, 38, 51 and 52 (game over, victory, lessons, skill rewards) use the
        // full-screen panel in the else branch; every other dialog uses the box at the bottom with
        // a portrait.
        if (dialog[0] != "32" && dialog[0] != "33" && dialog[0] != "34" && dialog[0] != "35" && dialog[0] != "36" && dialog[0] != "38" && dialog[0] != "51" && dialog[0] != "52")
        {
            // Five nested rectangles form the box border, then small squares mark the corners.
            graphics.setColor(128, 0, 0);
            graphics.fillRect(0, 162, 176, 58);
            graphics.setColor(255, 80, 80);
            graphics.fillRect(1, 163, 174, 56);
            graphics.setColor(193, 0, 0);
            graphics.fillRect(2, 164, 172, 54);
            graphics.setColor(128, 0, 0);
            graphics.fillRect(3, 165, 170, 52);
            graphics.setColor(175, 166, 120);
            graphics.fillRect(4, 166, 168, 50);
            graphics.setColor(255, 141, 26);
            graphics.fillRect(0, 162, 4, 4);
            graphics.fillRect(0, 216, 4, 4);
            graphics.fillRect(172, 162, 4, 4);
            graphics.fillRect(172, 216, 4, 4);
            graphics.setColor(255, 255, 0);
            graphics.fillRect(1, 163, 2, 2);
            graphics.fillRect(1, 217, 2, 2);
            graphics.fillRect(173, 163, 2, 2);
            graphics.fillRect(173, 217, 2, 2);

            // A small marker blinks: it shows when tick % 10 is 6 to 9, i.e. 4 ticks out of every
            // 10.
            if (tick % 10 > 5)
            {
                graphics.setColor(255, 141, 26);
                graphics.fillRect(163, 207, 4, 4);
                graphics.setColor(255, 255, 0);
                graphics.fillRect(164, 208, 2, 2);
            }

            drawString(graphics, dialog[1] + ":", 35, 172, 2, 0, 176);

            for (int line = 2; line < dialog.length; ++line)
            {
                drawString(graphics, dialog[line], 35, 155 + line * 8 + 12, 1, 0, 176);
            }

            // Portraits are drawn through a 26 by 25 window at (7, 177). A sheet drawn at y = 177
            // - 25 * k shows its row k in the window, so 177 shows row 0, 152 row 1, 102 row 3 and
            // -23 row 8; the speaker string chooses the sheet and the row.
            graphics.setClip(7, 177, 26, 25);

            // Portrait of the speaker.
            if (dialog[1] == "Wu Kong")
            {
                graphics.drawImage(hero.frames[1], 7, 177, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Sifu")
            {
                graphics.drawImage(masterImage, 7, 152, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Guard")
            {
                graphics.drawImage(npcImage, 7, -23, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Little Sword")
            {
                graphics.drawImage(npcImage, 7, 177, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Ling" || dialog[1] == "Mei Mei")
            {
                graphics.drawImage(npcImage, 7, 152, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Loong")
            {
                graphics.drawImage(npcImage, 7, 52, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Yu Ping" || dialog[1] == "Grandma Fei")
            {
                graphics.drawImage(npcImage, 7, 77, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Hung" || dialog[1] == "Yoong")
            {
                graphics.drawImage(npcImage, 7, 102, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Yu Ying")
            {
                graphics.drawImage(npcImage, 7, 2, Graphics.TOP | Graphics.LEFT);
            }
            else if (dialog[1] == "Xie")
            {
                graphics.drawImage(npcImage, 7, 27, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            // The full-screen panel uses the same border pattern as the box, 5 pixels in from the
            // screen edges.
            graphics.setColor(128, 0, 0);
            graphics.fillRect(5, 5, 166, 210);
            graphics.setColor(255, 80, 80);
            graphics.fillRect(6, 6, 164, 208);
            graphics.setColor(193, 0, 0);
            graphics.fillRect(7, 7, 162, 206);
            graphics.setColor(128, 0, 0);
            graphics.fillRect(8, 8, 160, 204);
            graphics.setColor(175, 166, 120);
            graphics.fillRect(9, 9, 158, 202);
            graphics.setColor(255, 141, 26);
            graphics.fillRect(5, 5, 4, 4);
            graphics.fillRect(167, 5, 4, 4);
            graphics.fillRect(5, 211, 4, 4);
            graphics.fillRect(167, 211, 4, 4);
            graphics.setColor(255, 255, 0);
            graphics.fillRect(6, 6, 2, 2);
            graphics.fillRect(168, 6, 2, 2);
            graphics.fillRect(6, 212, 2, 2);
            graphics.fillRect(168, 212, 2, 2);
            // Dialog 38 holds seventeen entries, so its title and lines start higher.
            drawString(graphics, dialog[1], 88, dialog[0] == "38" ? 25 : 30, 3, 1, 176);

            for (int line = 2; line < dialog.length; ++line)
            {
                // Lines are 10 pixels apart: normally 40 + 10 * line, for dialog 38 30 + 10 *
                // line, putting its last entry (index 16) at y 190.
                drawString(graphics, dialog[line], 88, (dialog[0] == "38" ? 30 : 40) + line * 10, 2, 1, 176);
            }
        }
    }

    private static void renderBattleMap()
    {
        // Unlike renderMap there is no per-frame clearing; the tile map redraws fully only when
        // redrawMap is set.
        mapRenderer.draw(backGraphics, backBuffer, hero, redrawMap);
        redrawMap = false;
    }

    private void drawBattleOverlay(Graphics graphics)
    {
        // Battle HUD: skill strip, charge indicator, selected skill icon, heart and stamina, then
        // monsters, effects, dialog and pause menu on top.
        graphics.drawImage(battleSkillsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(214, 235, 255);

        // The indicator is solid while the selected skill cannot fire yet and blinks (4 ticks on,
        // 4 off) once it can. A skill can fire when it is skill 1, or its charge is 20; for hero
        // type 2 skill 3 also needs no charge.
        if (selectedSkill != 1 && (selectedSkill != 2 || this.skillCharge != 20) && (selectedSkill != 3 || this.skillCharge != 20) && (selectedSkill != 4 || this.skillCharge != 20 || Hero.heroType != 1)
                && (selectedSkill != 1 && selectedSkill != 3 && (selectedSkill != 2 || this.skillCharge != 20) && (selectedSkill != 4 || this.skillCharge != 20) || Hero.heroType != 2))
        {
            graphics.fillRect(17, 4, 22, 6);
        }
        else if (tick % 8 > 3)
        {
            graphics.fillRect(17, 4, 22, 6);
        }

        // For a skill that needs charge, the uncharged part is covered: x = 19 + charge, width 20
        // - charge. Charge 12 covers x 31 to 38.
        if ((selectedSkill == 2 && this.skillCharge != 20 || selectedSkill == 3 && this.skillCharge != 20 || selectedSkill == 4 && this.skillCharge != 20) && Hero.heroType == 1
                || (selectedSkill == 2 && this.skillCharge != 20 || selectedSkill == 4 && this.skillCharge != 20) && Hero.heroType == 2)
        {
            graphics.fillRect(19 + this.skillCharge, 13, 20 - this.skillCharge, 4);
        }

        graphics.drawImage(heartImage, 126, 3, Graphics.TOP | Graphics.LEFT);
        // The skill icons sit in one strip, 15 pixels per skill; shifting it by (selectedSkill -
        // 1) * 15 shows the selected one in the 15 by 15 window.
        graphics.setClip(2, 3, 15, 15);

        if (Hero.heroType == 1)
        {
            graphics.drawImage(skills1Image, 2 - (selectedSkill - 1) * 15, 3, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawImage(skills2Image, 2 - (selectedSkill - 1) * 15, 3, Graphics.TOP | Graphics.LEFT);
        }

        // Right-aligned stamina, out of the 10 that startBattle sets.
        drawString(graphics, hero.stamina + "/10", 174, 2, 3, 2, 176);

        for (int index = 0; index < 5; ++index)
        {
            if (monsters[index] != null)
            {
                monsters[index].draw(graphics);
            }
        }

        // The monsters above leave the clip at their own value, so it is reset before the effects
        // are drawn.
        graphics.setClip(0, 0, 176, 220);
        effects.draw(graphics);

        if (dialogVisible)
        {
            drawDialog(graphics);
        }

        if (pauseMenuOpen)
        {
            drawPauseMenu(graphics);
        }
    }

    private void drawScreen(int screen)
    {
        // Shared background layer of all menu and text screens; the logo is null until first
        // loaded.
        if (logoImage != null)
        {
            backGraphics.drawImage(logoImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        }

        // States 31, 50, 60 and 61 draw the hero (the walking figure on menus, off screen while
        // loading) and a framed page.
        if (gameState == 60 || gameState == 61 || gameState == 50 || gameState == 31)
        {
            hero.draw(backGraphics);

            // Red frame, drawn one border strip at a time.
            for (int side = 0; side < 4; side++)
            {
                if (side == 0)
                {
                    // Each pass clips to one 4-pixel strip of the screen edge, so the nested
                    // rectangles below paint only the border and leave the middle, including the
                    // hero just drawn, untouched.
                    backGraphics.setClip(0, 0, 4, 220);
                }
                else if (side == 1)
                {
                    backGraphics.setClip(172, 0, 4, 220);
                }
                else if (side == 2)
                {
                    backGraphics.setClip(0, 216, 176, 4);
                }
                else
                {
                    backGraphics.setClip(0, 0, 176, 4);
                }

                backGraphics.setColor(128, 0, 0);
                backGraphics.fillRect(0, 0, 176, 220);
                backGraphics.setColor(255, 80, 80);
                backGraphics.fillRect(1, 1, 174, 218);
                backGraphics.setColor(193, 0, 0);
                backGraphics.fillRect(2, 2, 172, 216);
                backGraphics.setColor(128, 0, 0);
                backGraphics.fillRect(3, 3, 170, 214);
                backGraphics.setColor(175, 166, 120);
                backGraphics.fillRect(4, 4, 168, 212);
            }

            // Corner marks are drawn once with the full clip restored.
            backGraphics.setClip(0, 0, 176, 220);
            backGraphics.setColor(255, 141, 26);
            backGraphics.fillRect(0, 0, 4, 4);
            backGraphics.fillRect(0, 216, 4, 4);
            backGraphics.fillRect(172, 0, 4, 4);
            backGraphics.fillRect(172, 216, 4, 4);
            backGraphics.setColor(255, 255, 0);
            backGraphics.fillRect(1, 1, 2, 2);
            backGraphics.fillRect(1, 217, 2, 2);
            backGraphics.fillRect(173, 1, 2, 2);
            backGraphics.fillRect(173, 217, 2, 2);
        }

        // Screen 1 serves the exit credits (20) and the about page (21); entering the exit credits
        // stops all music.
        if (screen == 1)
        {
            if (gameState == 20)
            {
                stopAllMusic();
            }

            drawTitleLogo(backGraphics, 5);
            drawString(backGraphics, "Thanks for playing", 87, 110, 3, 1, 176);
            drawString(backGraphics, "Powered by Maple Games", 88, 128, 3, 1, 176);
            drawString(backGraphics, "www.maplegames.example", 88, 142, 3, 1, 176);

            // Only the about page has a Back label; the exit credits return here and then fall out
            // of the method.
            if (gameState == 21)
            {
                drawString(backGraphics, "Back", 172, 207, 3, 2, 176);
                return;
            }
        }
        else if (screen == 2)
        {
            // Clouds slide in from the right with cloudOffset, rising 10 pixels for every 32 of
            // slide.
            drawClouds(backGraphics, 180 - this.cloudOffset, 110 - this.cloudOffset / 32 * 10);

            // The logo drops in and bounces. With the timer's titleOffset values 0, 20, 40, 60,
            // 80, 84, 86, 88, 89, 90, 91, 92 the logo y becomes -75, -55, -35, -15, 5, 1, 7, 9, 4,
            // 3, 6 and 7.
            if (this.titleOffset <= 80)
            {
                drawTitleLogo(backGraphics, -75 + this.titleOffset);
            }
            else if (this.titleOffset <= 84)
            {
                drawTitleLogo(backGraphics, 5 - (this.titleOffset - 80));
            }
            else if (this.titleOffset <= 88)
            {
                drawTitleLogo(backGraphics, 5 + (this.titleOffset - 84));
            }
            else if (this.titleOffset <= 90)
            {
                drawTitleLogo(backGraphics, 5 - (this.titleOffset - 88));
            }
            else if (this.titleOffset <= 92)
            {
                drawTitleLogo(backGraphics, 5 + (this.titleOffset - 90));
            }
            else
            {
                drawTitleLogo(backGraphics, 5 + (this.titleOffset - 92));
            }

            // State 11 only blinks "Press Any Key" below; 12 draws the single animated main-menu
            // item; 13 draws the options list.
            if (gameState != 11)
            {
                if (gameState == 12)
                {
                    // At rest the bar pulses around width 90; during a change it is centred on x
                    // 88 with the absolute width, so a negative width grows back the same way.
                    if (this.menuItemWidth == 100)
                    {
                        drawHealthBar(backGraphics, 40 - (pulse > 0 ? pulse : -pulse) / 2, 182, 90 + (pulse > 0 ? pulse : -pulse));
                        drawString(backGraphics, mainMenuItems[menuIndex], 88, 185, 2, 1, this.menuItemWidth);
                        return;
                    }

                    // Example: width -41 gives a bar at x 88 - 20 - 4 = 64, 41 pixels wide.
                    drawHealthBar(backGraphics, 88 - (this.menuItemWidth < 0 ? -this.menuItemWidth : this.menuItemWidth) / 2 - 4, 182, this.menuItemWidth < 0 ? -this.menuItemWidth : this.menuItemWidth);
                    drawString(backGraphics, mainMenuItems[menuIndex], 88, 185, 2, 1, this.menuItemWidth);
                    return;
                }

                for (int x = 0; x < 176; x += 20)
                {
                    for (int y = 0; y < 220; y += 20)
                    {
                        backGraphics.drawImage(ditherImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The cheat label is replaced only for this draw and restored right after the
                // loop, so the stored array keeps "Cheat".
                if (enteringCheat)
                {
                    mainMenuItems[8] = "Enter Code";
                }

                // The list shows entries 5 to 9 at y = 100 + 15 * (item - 5); menuIndex i
                // highlights entry i + 5.
                for (int item = 5; item < 10; item++)
                {
                    if (menuIndex + 5 != item)
                    {
                        drawHealthBar(backGraphics, 35, 100 + 15 * (item - 5), 100);
                        drawString(backGraphics, mainMenuItems[item], 88, 102 + 15 * (item - 5), 2, 1, 176);
                    }
                    else
                    {
                        drawHealthBar(backGraphics, 35 - (pulse > 0 ? pulse : -pulse) / 2, 100 + 15 * (item - 5), 100 + (pulse > 0 ? pulse : -pulse));
                        drawString(backGraphics, mainMenuItems[item], 88, 102 + 15 * (item - 5), 2, 1, 176);
                    }
                }

                mainMenuItems[8] = "Cheat";
                return;
            }

            // Blinks: drawn when tick % 10 is below 5, i.e. 5 ticks on and 5 off.
            if (tick % 10 < 5)
            {
                drawString(backGraphics, "Press Any Key", 88, 190, 3, 1, 176);
                return;
            }
        }
        else if (screen == 3)
        {
            // The ending text (61) starts higher and has no title image.
            if (gameState != 61)
            {
                backGraphics.setClip(0, 15, 176, 21);
                backGraphics.drawImage(titleImage, 88, 15, Graphics.TOP | Graphics.HCENTER);
            }

            // Prints dialog.length lines starting at dialog[scrollStartLine], 10 pixels apart from
            // y 45 (or 20), less scrollOffset.
            int row = 0;
            int line = this.scrollStartLine;

            while (row < dialog.length)
            {
                drawString(backGraphics, dialog[line], 88, (gameState == 61 ? 20 : 45) + 10 * row - this.scrollOffset, 2, 1, 176);
                row++;
                line++;
            }
        }
        else
        {
            if (screen == 4)
            {
                // Adds 0 to 3 dots, changing every 5 ticks.
                String text = "Loading";

                for (int dot = 0; dot < tick / 5 % 4; dot++)
                {
                    text = text + ".";
                }

                drawString(backGraphics, text, 60, 90, 2, 0, 176);
                // A 140-wide bar frame; the black rectangle then covers the part not yet loaded,
                // from x 21 + pulse, capped at 133. Example: pulse 60 covers x 81 to 153, so about
                // half the bar shows red.
                drawHealthBar(backGraphics, 14, 100, 140);
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(21 + (pulse < 133 ? pulse : 133), 102, 133 - (pulse < 133 ? pulse : 133), 10);
                return;
            }

            if (screen == 5)
            {
                backGraphics.setClip(0, 15, 176, 21);
                backGraphics.drawImage(titleImage, 88, -6, Graphics.TOP | Graphics.HCENTER);
                // Times are seconds from the save store: [0] the best, [1] the last finished game,
                // each shown as hours:minutes:seconds.
                drawString(backGraphics, "Best Time : " + this.saveStore.times[0] / 3600 + ":"
                        + this.saveStore.times[0] / 60 % 60 + ":" + this.saveStore.times[0] % 60, 88, 55, 2, 1, 176);
                drawString(backGraphics, "Last Time : " + this.saveStore.times[1] / 3600 + ":"
                        + this.saveStore.times[1] / 60 % 60 + ":" + this.saveStore.times[1] % 60, 88, 70, 2, 1, 176);

                // The upload hint and its soft-key label appear only when a last time exists and
                // it has not been uploaded yet, the same test keyPressed uses to accept the upload
                // key.
                if (this.saveStore.times[1] != 0 && this.saveStore.uploaded == 0)
                {
                    drawString(backGraphics, "Upload your last score", 88, 143, 2, 1, 176);
                    drawString(backGraphics, "by pressing the upload", 88, 155, 2, 1, 176);
                    drawString(backGraphics, "score softkey button.", 88, 167, 2, 1, 176);
                    drawString(backGraphics, "Upload Score", 4, 207, 2, 0, 176);
                }

                drawString(backGraphics, "Back", 172, 207, 2, 2, 176);
                return;
            }

            if (screen == 6)
            {
                if (this.uploadState == 1)
                {
                    this.statusText = "Loading ...";
                }

                // While loading, the status sits at y 110 in the large font; once the result is in
                // it moves up to 80 in the medium font.
                drawString(backGraphics, this.statusText, 87, 110 - (this.uploadState == 1 ? 0 : 30), this.uploadState == 1 ? 3 : 2, 1, 176);

                if (this.uploadState == 2)
                {
                    // In mode 1 the result line is skipped and the message moves up 12 pixels into
                    // its place; in mode 2 the message is skipped.
                    if (this.uploadMode != 1)
                    {
                        drawString(backGraphics, this.resultText, 87, 98, 3, 1, 176);
                    }

                    if (this.uploadMode != 2)
                    {
                        try
                        {
                            // Word-wrap the message at about 22 characters per line.
                            int length = this.messageText.length();
                            int lineY = 0;
                            int start = 0;

                            while (start < length)
                            {
                                if (start + 22 < length)
                                {
                                    // Breaks at the last space at or before index start + 22 and
                                    // skips that space, so each line holds at most 22 characters;
                                    // a word longer than that is cut at 22 characters.
                                    // Each line sits 12 px below the one before.
                                    int lastSpace = this.messageText.lastIndexOf(32, start + 22);
                                    // lastIndexOf searches backwards from start + 22; a space only
                                    // counts if it lies after start, so a line beginning at a
                                    // space or a 22-character run without one is cut hard at start
                                    // + 22.
                                    int end = lastSpace > start ? lastSpace : start + 22;
                                    drawString(backGraphics, this.messageText.substring(start, end), 87, 116 + lineY - (this.uploadMode == 1 ? 12 : 0), 2, 1, 176);
                                    // Example: for a 40-character text whose last space at or
                                    // before index 22 is at 18, the first line is characters 0 to
                                    // 17, the space at 18 is skipped and the next line starts at
                                    // 19.
                                    start = end == lastSpace ? end + 1 : end;
                                    lineY += 12;
                                    continue;
                                }

                                drawString(backGraphics, this.messageText.substring(start), 87, 116 + lineY - (this.uploadMode == 1 ? 12 : 0), 2, 1, 176);
                                start = length;
                            }
                        }
                        catch (Exception e) {}
                    }

                    drawString(backGraphics, "Cancel", 172, 207, 2, 2, 176);
                }
            }
        }
    }

    public final void switchState(final int newState)
    {
        // The change is done in two parts: gameState is parked now, and the real enterState runs
        // 50 ms later on a new thread, so this call returns at once to the key handler.
        this.transitionType = 0;

        // Parking in 30, a value paint and the timer do not act on, freezes the old picture and
        // stops its logic while the new state loads; the splash state 11 is left alone.
        if (gameState != 11)
        {
            gameState = 30;
        }

        // States 90 to 95 load maps and battles, which takes time, so they first enter the loading
        // screen (31) with an empty bar; other states get a wipe from size 0 instead.
        if (newState != 90 && newState != 91 && newState != 92 && newState != 93 && newState != 94 && newState != 95)
        {
            if (newState != 11)
            {
                this.transitionSize = 0;
            }
        }
        else
        {
            pulse = 0;
            this.menuItemWidth = 0;
            gameState = 31;
            enterState(31);
        }

        (new Thread()
        {
            // The target state is copied into a field of the anonymous thread so run() can read it
            // after switchState returns.
            public int nextState = newState;

            public final void run()
            {
                GameScreen.sleep(50);
                GameScreen.this.enterState(this.nextState);
            }
        }).start();
    }

    public final void enterState(int newState)
    {
        // The case chosen by newState loads what the target needs; the lines after the switch then
        // reset paused, store the new state and paint it synchronously.
        switch (newState)
        {
            case 11:
            {
                // Restarts the title animation and creates the game loop on first entry; the loop
                // is created once and kept for the life of the canvas.
                this.cloudOffset = 0;
                this.titleOffset = 0;
                this.midlet.loadingScreen.advance();

                if (this.timer == null)
                {
                    this.timer = new Timer();
                    // Game loop, one tick every 83 ms.
                    this.timer.schedule(new TimerTask()
                    {
                        public final void run()
                        {
                            // Wrapping keeps tick within int range and all tick % n checks
                            // meaningful.
                            if (++tick == 9999)
                            {
                                tick = 0;
                            }

                            // Forces a collection every 50 ticks, roughly every 4 s.
                            if (tick % 50 == 0)
                            {
                                System.gc();
                            }

                            if (!paused)
                            {
                                // playTime only counts while the game is running and the pause
                                // menu is closed; 12 ticks of 83 ms are 996 ms, close to one
                                // second.
                                if (!pauseMenuOpen && tick % 12 == 0)
                                {
                                    playTime++;
                                }

                                // Grows a running wipe; the clamp stops exactly at 220, the value
                                // that ends the wipe and re-enables keys.
                                if (transitionSize < 220)
                                {
                                    if (transitionType == 0)
                                    {
                                        transitionSize += 20;
                                    }
                                    else if (transitionType == 1)
                                    {
                                        transitionSize += 5;
                                    }

                                    if (transitionSize > 220)
                                    {
                                        transitionSize = 220;
                                    }
                                }

                                // Map state: pulse the pause menu, start a pending battle, run the
                                // cutscene, check the map exits, update monsters and hero, then
                                // paint. The return at the end keeps the other state branches from
                                // running on the same tick.
                                if (gameState == 90)
                                {
                                    if (pauseMenuOpen)
                                    {
                                        pulse += 2;

                                        if (pulse >= 25)
                                        {
                                            pulse = -24;
                                        }
                                    }

                                    // The position is saved before the switch so startGame(2) can
                                    // bring the hero back to this spot after the battle; returning
                                    // skips the rest of this tick.
                                    if (startBattle)
                                    {
                                        savedHeroX = hero.x;
                                        savedHeroY = hero.y;
                                        switchState(91);
                                        return;
                                    }

                                    // Counts the mountain cutscene down one per tick, 20 ticks or
                                    // about 1.7 s, then hides it and paints at once.
                                    if (cutsceneTimer != 0 && showMountain)
                                    {
                                        cutsceneTimer--;

                                        if (cutsceneTimer == 0)
                                        {
                                            showMountain = false;
                                        }

                                        repaint();
                                        serviceRepaints();
                                    }

                                    // Map exits.
                                    if (stage < 8)
                                    {
                                        // Exits test x + 5 and y + 9, a point inside the hero
                                        // sprite, against map edges in pixels of 16-pixel tiles.
                                        // Stage 1 is 20 tiles wide, so 304 is the start of its
                                        // last row and column; stage 2 is 15 tiles, edge 224;
                                        // stage 3 is 25 tiles, edge 384; < 16 is the first row or
                                        // column.
                                        if (stage == 1)
                                        {
                                            if (hero.y + 9 >= 304)
                                            {
                                                // The bottom exit of stage 1 opens only when flags 0
                                                // to 4, the five monsters loaded on this map, are
                                                // all cleared; otherwise a dialog appears and
                                                // loadStage(11) puts the hero back at that entry.
                                                int allDefeated = 1;

                                                for (int index = 0; index < 5; index++)
                                                {
                                                    if (aliveFlags[index])
                                                    {
                                                        allDefeated = 0;
                                                    }
                                                }

                                                if (allDefeated == 1)
                                                {
                                                    loadStage(30);
                                                }
                                                else
                                                {
                                                    showDialog(3);
                                                    dialogVisible = true;
                                                    loadStage(11);
                                                }
                                            }
                                            else if (hero.x + 5 >= 304)
                                            {
                                                // The right exit needs flag 25, the last monster of
                                                // stage 2, to be cleared; otherwise a dialog and a
                                                // reload at entry 10 push the hero back.
                                                if (!aliveFlags[25])
                                                {
                                                    loadStage(20);
                                                }
                                                else
                                                {
                                                    showDialog(4);
                                                    dialogVisible = true;
                                                    loadStage(10);
                                                }
                                            }
                                        }
                                        else if (stage == 2)
                                        {
                                            if (hero.x + 5 < 16)
                                            {
                                                loadStage(10);
                                            }
                                            else if (hero.y + 9 >= 224)
                                            {
                                                loadStage(31);
                                            }
                                            else if (hero.x + 5 >= 224)
                                            {
                                                loadStage(60);
                                            }
                                        }
                                        else if (stage == 6)
                                        {
                                            if (hero.x + 5 < 16)
                                            {
                                                loadStage(21);
                                            }
                                            else if (hero.y + 9 >= 224)
                                            {
                                                loadStage(40);
                                            }
                                        }
                                        else if (stage == 4)
                                        {
                                            if (hero.x + 5 < 16)
                                            {
                                                loadStage(32);
                                            }
                                            else if (hero.y + 9 < 16)
                                            {
                                                // The top exit of stage 4 needs flags 16 to 20, the
                                                // five monsters of stage 4, to be cleared.
                                                int allDefeated = 1;

                                                for (int index = 16; index < 21; index++)
                                                {
                                                    if (aliveFlags[index])
                                                    {
                                                        allDefeated = 0;
                                                    }
                                                }

                                                if (allDefeated == 1)
                                                {
                                                    loadStage(61);
                                                }
                                                else
                                                {
                                                    showDialog(41);
                                                    dialogVisible = true;
                                                    loadStage(40);
                                                }
                                            }
                                        }
                                        else if (stage == 3)
                                        {
                                            // The top edge of stage 3 has two exits: the left part
                                            // (x + 10 < 128) leads to stage 1, the rest to stage
                                            // 2.
                                            if (hero.y + 9 < 16 && hero.x + 10 < 128)
                                            {
                                                loadStage(11);
                                            }
                                            else if (hero.y + 9 < 16)
                                            {
                                                loadStage(22);
                                            }
                                            else if (hero.x + 5 >= 384)
                                            {
                                                loadStage(41);
                                            }
                                            else if (hero.y + 9 >= 384)
                                            {
                                                loadStage(50);
                                            }
                                        }
                                        else if (stage == 5)
                                        {
                                            // On stage 5 at story step 28, crossing y 96 clears
                                            // flag 27, moves the hero to (107, 119) and shows
                                            // dialog 31, which handleMapKey answers by switching
                                            // to the ending text.
                                            if (hero.y + 9 < 16)
                                            {
                                                loadStage(33);
                                            }
                                            else if (hero.y + 9 > 96 && storyProgress == 28)
                                            {
                                                aliveFlags[27] = false;
                                                hero.setPosition(107, 119);
                                                hero.setOffset(0, 0);
                                                showDialog(31);
                                                redrawMap = true;
                                                dialogVisible = true;
                                            }
                                        }
                                    }
                                    else if (stage == 8)
                                    {
                                        // On pagoda floors, reaching the top two rows (y + 9 < 32)
                                        // loads the next floor, whose id is the next stage times
                                        // 100 plus 1, e.g. stage 8 leads to 901.
                                        if (hero.y + 9 < 32)
                                        {
                                            loadStage(901);
                                        }
                                    }
                                    else if (stage == 9)
                                    {
                                        if (hero.y + 9 < 32)
                                        {
                                            loadStage(1001);
                                        }
                                    }
                                    else if (stage == 10)
                                    {
                                        if (hero.y + 9 < 32)
                                        {
                                            loadStage(1101);
                                        }
                                    }
                                    else if (stage == 11)
                                    {
                                        if (hero.y + 9 < 32)
                                        {
                                            loadStage(1201);
                                        }
                                    }
                                    else if (stage == 12)
                                    {
                                        if (hero.y + 9 < 32)
                                        {
                                            loadStage(1301);
                                        }
                                    }
                                    else if (stage == 13 && hero.y + 9 < 32)
                                    {
                                        loadStage(1401);
                                    }

                                    // Monsters and hero move every tick, after the exit checks, so
                                    // a loadStage above already shows the new map's monsters this
                                    // tick.
                                    for (int index = 0; index < 5; index++)
                                    {
                                        if (monsters[index] != null)
                                        {
                                            monsters[index].update();
                                        }
                                    }

                                    hero.update();
                                    repaint();
                                    serviceRepaints();
                                    return;
                                }

                                // Battle state: while the pause menu is open only the highlight
                                // pulses; otherwise charge grows and, with no dialog showing,
                                // defeat and victory are checked before anything moves.
                                if (gameState == 91)
                                {
                                    if (pauseMenuOpen)
                                    {
                                        pulse += 2;

                                        if (pulse >= 25)
                                        {
                                            pulse = -24;
                                        }
                                    }
                                    else
                                    {
                                        if (skillCharge < 20 && tick % 2 == 0)
                                        {
                                            skillCharge++;

                                            if (skillCharge > 20)
                                            {
                                                skillCharge = 20;
                                            }
                                        }

                                        if (!dialogVisible)
                                        {
                                            // Stamina below 1 ends the game: the hero stops,
                                            // dialog 32 shows and the game over sound plays;
                                            // closing that dialog leads to the main menu.
                                            if (hero.stamina < 1)
                                            {
                                                hero.actionState = 0;
                                                showDialog(32);
                                                dialogVisible = true;
                                                playMusic(6);
                                                repaint();
                                                serviceRepaints();
                                            }
                                            else
                                            {
                                                hero.update();
                                                effects.update();
                                                // Counts as won when no monster slot holds a monster
                                                // with health above 0; null slots are skipped.
                                                int allDefeated = 1;

                                                for (int index = 0; index < 5; index++)
                                                {
                                                    if (monsters[index] != null)
                                                    {
                                                        if (monsters[index].health > 0)
                                                        {
                                                            allDefeated = 0;
                                                        }

                                                        monsters[index].update();
                                                    }
                                                }

                                                // battleActive makes the win count once:
                                                // storyProgress rises by one, the victory dialog
                                                // shows and the win sound plays, and the key handler
                                                // then saves and returns to the map.
                                                if (allDefeated != 0 && battleActive)
                                                {
                                                    hero.actionState = 0;
                                                    storyProgress++;
                                                    showDialog(33);
                                                    dialogVisible = true;
                                                    repaint();
                                                    serviceRepaints();
                                                    battleActive = false;
                                                    playMusic(7);
                                                }
                                            }
                                        }
                                    }

                                    repaint();
                                    serviceRepaints();
                                    return;
                                }

                                // Every other state: 13 only pulses; 20, 21, 31, 50, 60 and 61
                                // move the walking hero where used, wait for the wipe, and 20 ends
                                // the program.
                                if (gameState != 11 && gameState != 12)
                                {
                                    if (gameState == 13)
                                    {
                                        pulse += 2;

                                        if (pulse >= 25)
                                        {
                                            pulse = -24;
                                        }

                                        repaint();
                                        serviceRepaints();
                                        return;
                                    }

                                    if (gameState == 20 || gameState == 21 || gameState == 50 || gameState == 60 || gameState == 61 || gameState == 31)
                                    {
                                        if (gameState == 21 || gameState == 50 || gameState == 60 || gameState == 61)
                                        {
                                            // On the about, score and story screens the hero walks
                                            // with the offset enterState gave it; past x -30 it is
                                            // put back at the lower right with a randomly chosen
                                            // frame set, so it crosses the screen again and again.
                                            hero.update();

                                            if (hero.x < -30)
                                            {
                                                hero.setPosition(160, 205);

                                                try
                                                {
                                                    Hero.loadFrames(random.nextInt() % 2 + 1);
                                                }
                                                catch (Exception e) {}
                                            }
                                        }

                                        // While a wipe is running this state only repaints, so the
                                        // exit below waits for the wipe to finish.
                                        if (transitionSize != 220)
                                        {
                                            repaint();
                                            serviceRepaints();
                                            return;
                                        }

                                        if (gameState == 20)
                                        {
                                            repaint();
                                            serviceRepaints();
                                            // Blocks the timer thread for 2 s so the credits stay
                                            // visible, then closes the application.
                                            GameScreen.sleep(2000);
                                            midlet.destroyApp(false);
                                            midlet.notifyDestroyed();
                                            return;
                                        }

                                        repaint();
                                    }
                                }
                                else
                                {
                                    // States 11 and 12: slide the clouds in (12 only), advance the
                                    // logo bounce, then run two menu animation steps per tick.
                                    if (gameState == 12 && cloudOffset < 160)
                                    {
                                        cloudOffset += 32;
                                    }

                                    // titleOffset goes 0, 20, 40, 60, 80, then jumps to 84 and
                                    // steps 86, 88, 89, 90, 91, 92, where it stops; drawScreen
                                    // turns these into the bounce.
                                    if (titleOffset < 80)
                                    {
                                        titleOffset += 20;
                                    }
                                    else if (titleOffset < 84)
                                    {
                                        titleOffset = 84;
                                    }
                                    else if (titleOffset < 88)
                                    {
                                        titleOffset += 2;
                                    }
                                    else if (titleOffset < 90)
                                    {
                                        titleOffset++;
                                    }
                                    else if (titleOffset < 92)
                                    {
                                        titleOffset++;
                                    }

                                    // Two steps per tick double the speed: pulse completes its -24
                                    // to 24 cycle in about 13 ticks, and a menu change takes about
                                    // 9 ticks.
                                    for (int step = 0; step < 2; step++)
                                    {
                                        pulse += 2;

                                        if (pulse >= 25)
                                        {
                                            pulse = -24;
                                        }

                                        // Menu item shrinks, switches, then grows back.
                                        if (menuItemWidth == 120)
                                        {
                                            // 120 marks a fresh key press; dropping to 99 starts
                                            // the shrink on this step without yet subtracting.
                                            menuItemWidth = 99;
                                        }
                                        else if (menuItemWidth < 100)
                                        {
                                            // When the width reaches zero or below with a move
                                            // pending, the menu item changes. Forward wraps past 4
                                            // to 0, or to 1 when the save has no progress, so Load
                                            // Game is skipped; backward below 1 without progress,
                                            // or below 0, wraps to 4.
                                            if (menuItemWidth <= 0 && menuDirection != 0)
                                            {
                                                if (menuDirection == 1)
                                                {
                                                    if (++menuIndex > 4)
                                                    {
                                                        if (saveStore.levelStates[0] == 0)
                                                        {
                                                            menuIndex = 1;
                                                        }
                                                        else
                                                        {
                                                            menuIndex = 0;
                                                        }
                                                    }
                                                }
                                                else if (--menuIndex < 1 && saveStore.levelStates[0] == 0 || menuIndex < 0)
                                                {
                                                    menuIndex = 4;
                                                }

                                                menuDirection = 0;
                                            }

                                            // Trace from 99: 79, 59, 39, 19, -1 (item changes
                                            // here), -21, and so on to -141, which meets the test
                                            // below and becomes 100, the rest value. The bar
                                            // therefore shrinks to nothing and grows back.
                                            menuItemWidth -= 20;

                                            if (menuItemWidth <= -140 && menuItemWidth <= -120)
                                            {
                                                menuItemWidth = 100;
                                            }
                                        }

                                        repaint();
                                        serviceRepaints();
                                    }
                                }
                            }
                        }
                    }, 0L, 83L);
                }

                // A default SaveStore is made first; the one built from the "gid" and "uid"
                // application properties then replaces it, and if reading those throws, the store
                // is built with an empty user id.
                this.midlet.loadingScreen.advance();
                this.midlet.loadingScreen.advance();
                this.saveStore = new SaveStore();
                this.midlet.loadingScreen.advance();
                String gameId = "";
                this.uploadState = 1;
                this.firstUpload = 1;

                try
                {
                    gameId = this.midlet.getAppProperty("gid");
                    String userId = this.midlet.getAppProperty("uid");
                    this.saveStore = new SaveStore(gameId, userId);
                }
                catch (Exception e)
                {
                    this.saveStore = new SaveStore(gameId, "");
                }

                if (logoImage == null)
                {
                    logoImage = loadImage("/Mainlogob.i");
                }

                if (mainTitleImages == null)
                {
                    mainTitleImages = new Image[3];
                    mainTitleImages[0] = loadImage("/Maintitlea.i");
                    mainTitleImages[1] = loadImage("/Maintitleb.i");
                    mainTitleImages[2] = loadImage("/Maintitlec.i");
                }

                if (cloudImages == null)
                {
                    cloudImages = new Image[5];
                    cloudImages[0] = loadImage("/Cloud01.i");
                    cloudImages[1] = loadImage("/Cloud02.i");
                    cloudImages[2] = loadImage("/Cloud03.i");
                    cloudImages[3] = loadImage("/Cloud04.i");
                    cloudImages[4] = loadImage("/Cloud05.i");
                }

                // Hands the display to the game: start the intro music, drop the loading screen so
                // its logo can be collected, and show midlet.game.
                this.midlet.loadingScreen.advance();
                sleep(100);
                stopAllMusic();
                playMusic(0);
                this.midlet.loadingScreen.logo = null;
                this.midlet.loadingScreen = null;
                System.gc();
                this.midlet.display.setCurrent(this.midlet.game);
                break;
            }

            case 12:
                // Coming from the splash screen restarts the cloud slide so the clouds move in
                // again.
                if (gameState == 11)
                {
                    this.cloudOffset = 0;
                }

                if (mainTitleImages == null)
                {
                    mainTitleImages = new Image[3];
                    mainTitleImages[0] = loadImage("/Maintitlea.i");
                    mainTitleImages[1] = loadImage("/Maintitleb.i");
                    mainTitleImages[2] = loadImage("/Maintitlec.i");
                }

                if (cloudImages == null)
                {
                    cloudImages = new Image[5];
                    cloudImages[0] = loadImage("/Cloud01.i");
                    cloudImages[1] = loadImage("/Cloud02.i");
                    cloudImages[2] = loadImage("/Cloud03.i");
                    cloudImages[3] = loadImage("/Cloud04.i");
                    cloudImages[4] = loadImage("/Cloud05.i");
                }

                if (logoImage == null)
                {
                    logoImage = loadImage("/Mainlogob.i");
                }

                if (ditherImage == null)
                {
                    ditherImage = loadImage("/Dither.i");
                }

                if (redBarImage == null)
                {
                    redBarImage = loadImage("/Redbar.i");
                }

                if (goldBarImage == null)
                {
                    goldBarImage = loadImage("/Goldbar.i");
                }

                if (mainMenuItems == null)
                {
                    playMusic(0);
                }

                // Reloads the save so levelStates[0], the saved story progress, reflects any
                // saving done since; the cursor choice below and the menu wrap in the timer read
                // it.
                this.saveStore.loadLevels();

                // Index 0 is Load Game. With no saved progress (levelStates[0] == 0) the cursor
                // starts on New Game. A non-zero index is kept, for example Options when coming
                // back from the options screen.
                if (menuIndex == 0)
                {
                    if (this.saveStore.levelStates[0] == 0)
                    {
                        menuIndex = 1;
                    }
                    else
                    {
                        menuIndex = 0;
                    }
                }

                // Coming back from the options list leaves the wipe type at 0.
                if (gameState == 13)
                {
                    this.transitionType = 0;
                }

                break;

            case 20:
            case 21:
            case 30:
            case 31:
            case 50:
            case 51:
            case 60:
            case 61:
                if (logoImage == null)
                {
                    logoImage = loadImage("/Mainlogob.i");
                }

                // The screens with the walking hero place it at the lower right facing left and
                // give it the offset (-2, -1) the timer uses to move it.
                if (newState == 21 || newState == 50 || newState == 60 || newState == 61)
                {
                    hero.frameIndex = 4;
                    hero.setPosition(160, 205);
                    hero.setOffset(-2, -1);
                    this.cloudDelay = 0;
                }

                if (newState == 31)
                {
                    // The loading screen also draws the hero, so it is moved off screen, and the
                    // bar images it needs are loaded.
                    hero.setPosition(-100, -100);

                    if (redBarImage == null)
                    {
                        redBarImage = loadImage("/Redbar.i");
                    }

                    if (goldBarImage == null)
                    {
                        goldBarImage = loadImage("/Goldbar.i");
                    }
                }

                // Only the score screen and the two story screens go on to load the title image.
                if (newState != 60 && newState != 61 && newState != 50)
                {
                    break;
                }

                if (newState == 60 || newState == 61)
                {
                    // Loads the story text (showDialog 60 or 61) that screen 3 prints.
                    showDialog(newState);
                }

                if (titleImage == null)
                {
                    titleImage = loadImage("/Title.i");
                }

                break;

            case 90:
                // pulse is the loading bar: each map case sets it to 10 first, the loading helpers
                // raise it as they go, and 133 marks it full before the state is shown.
                pulse = 10;
                startGame(1);
                // 92 to 95 all end in the map state 90; they only differ in what they load: 92
                // grassland entry 34, 93 the first dungeon floor, 94 a return from battle, 95 a
                // saved game.
                newState = 90;
                pulse = 133;
                break;

            case 91:
                pulse = 10;
                startBattle();
                newState = 91;
                pulse = 133;
                break;

            case 92:
                pulse = 10;
                loadTiles(1);
                loadStage(34);
                newState = 90;
                pulse = 133;
                playMusic(1);
                break;

            case 93:
                pulse = 10;
                loadTiles(2);
                loadStage(801);
                newState = 90;
                pulse = 133;
                playMusic(1);
                break;

            case 94:
                pulse = 10;
                startGame(2);
                newState = 90;
                pulse = 133;
                break;

            case 95:
                pulse = 10;
                startGame(3);
                newState = 90;
                pulse = 133;
                break;

            default:
                break;
        }

        // Runs for every target: gameState changes only here, after all loading, so paint and the
        // timer never see a half-loaded state.
        paused = false;
        gameState = newState;
        this.repaint();
        this.serviceRepaints();
        System.gc();
    }

    public final void keyPressed(int keyCode)
    {
        // Keys are ignored while a wipe is running.
        if (this.transitionSize >= 220)
        {
            switch (gameState)
            {
                case 11:
                case 12:
                case 13:
                    this.handleMenuKey(keyCode);
                    return;

                case 21:
                case 50:
                    // -7 is the key paired with the bottom-right "Back" label and -6 the one
                    // paired with the bottom-left upload label on these screens.
                    if (keyCode == -7)
                    {
                        this.switchState(13);
                        return;
                    }

                    // The upload key works only on the score screen when an unsent last time
                    // exists. With no saved name and no phone, a phone form requests a password
                    // (mode 1); with only a phone, a login form asks for it (mode 2); with a name,
                    // the score is sent at once (mode 3).
                    if (gameState == 50 && keyCode == -6 && this.saveStore.times[1] != 0 && this.saveStore.uploaded == 0)
                    {
                        if (this.saveStore.playerName.equals("") && this.saveStore.phone.equals(""))
                        {
                            this.uploadMode = 1;
                            this.midlet.phoneField = new TextField("Phone No:", this.saveStore.phone, 15, TextField.PHONENUMBER);
                            this.midlet.form = new Form("Upload Score");
                            this.midlet.form.append(this.midlet.phoneField);
                            this.midlet.form.append("Note: You will receive your password via sms shortly");
                            this.midlet.form.append("so it is very important to enter your phone number");
                            this.midlet.form.append("correctly. Try to upload your score again once you");
                            this.midlet.form.append("get your password");
                            // The forms are answered by the midlet's command handler, so the
                            // request starts from there, not from this class.
                            this.midlet.form.addCommand(this.midlet.loginCommand);
                            this.midlet.form.addCommand(this.midlet.cancelCommand);
                            this.midlet.form.setCommandListener(this.midlet);
                            this.midlet.display.setCurrent(this.midlet.form);
                            return;
                        }

                        if (this.saveStore.playerName.equals(""))
                        {
                            this.uploadMode = 2;
                            this.midlet.phoneField = new TextField("Phone No:", this.saveStore.phone, 15, TextField.PHONENUMBER);
                            this.midlet.passwordField = new TextField("Password:", this.saveStore.password, 15, TextField.PASSWORD);
                            this.midlet.form = new Form("Login");
                            this.midlet.form.append(this.midlet.phoneField);
                            this.midlet.form.append(this.midlet.passwordField);
                            this.midlet.form.addCommand(this.midlet.loginCommand);
                            this.midlet.form.addCommand(this.midlet.cancelCommand);
                            this.midlet.form.setCommandListener(this.midlet);
                            this.midlet.display.setCurrent(this.midlet.form);
                            return;
                        }

                        // Direct upload: the result layout is shown with "Connecting..." while the
                        // new thread sends the score.
                        this.uploadMode = 3;
                        this.uploadState = 2;
                        this.uploadThread = null;
                        this.uploadThread = new Thread(this);
                        this.uploadThread.start();
                        this.enterState(51);
                        this.repaint();
                        return;
                    }

                    break;

                case 51:
                    if (keyCode == -7)
                    {
                        // Cancel returns to the score screen and clears uploadThread, which makes
                        // the running request stop at its next check.
                        this.enterState(50);
                        this.uploadThread = null;
                    }

                    break;

                case 60:
                case 61:
                    this.handleStoryKey(keyCode);
                    return;

                case 90:
                    // Movement and other game keys go to handleGameKey as a press (3) only with no
                    // dialog, cutscene or pause menu and not for -6; everything else goes to
                    // handleMapKey.
                    if (!dialogVisible && keyCode != -6 && this.cutsceneTimer == 0 && !pauseMenuOpen)
                    {
                        this.handleGameKey(keyCode, 3);
                        return;
                    }

                    this.handleMapKey(keyCode);
                    return;

                case 91:
                {
                    if (!dialogVisible && keyCode != -6 && !pauseMenuOpen)
                    {
                        this.handleGameKey(keyCode, 3);
                        return;
                    }

                    // getGameAction may throw for a code the device does not map; the catch leaves
                    // action at 0 so only raw key codes match.
                    int action = 0;

                    try
                    {
                        action = getGameAction(keyCode);
                    }
                    catch (Exception e) {}

                    if (!pauseMenuOpen)
                    {
                        // -6 opens the pause menu with the first item selected.
                        if (keyCode == -6)
                        {
                            menuIndex = 0;
                            pauseMenuOpen = true;
                            return;
                        }

                        if (keyCode != KEY_NUM5 && action != FIRE)
                        {
                            break;
                        }

                        // After the victory dialog at story steps 5, 16 and 26, the next press
                        // shows a skill reward dialog first: 5 gives 35, 16 gives 51 and 26 gives
                        // 52. Dialog 51 is followed by 38 on the next press.
                        if (storyProgress != 5 && storyProgress != 16 && storyProgress != 26 || dialog[0] != "33")
                        {
                            if (storyProgress == 16 && dialog[0] == "51")
                            {
                                showDialog(38);
                                dialogVisible = true;
                                this.repaint();
                                this.serviceRepaints();
                                return;
                            }

                            // Dialogs other than the four that end a battle simply close; the game
                            // over dialog 32 also returns to the main menu.
                            if (dialog[0] != "33" && dialog[0] != "35" && dialog[0] != "38" && dialog[0] != "52")
                            {
                                if (dialog[0] == "32")
                                {
                                    dialogVisible = false;
                                    this.switchState(12);
                                    return;
                                }

                                dialogVisible = false;
                                return;
                            }

                            // Leaving a won battle: unless a cheat is active the save is replaced
                            // with the current progress, time and flags, then the game returns to
                            // the map. At step 16 with flag 15 cleared it goes to grassland entry
                            // 34 (92); otherwise back to where the battle started (94).
                            dialogVisible = false;

                            if (!fullStaminaCheat && !allSkillsCheat && !oneHitKillCheat)
                            {
                                SaveStore.deleteStore();
                            }

                            if (!fullStaminaCheat && !allSkillsCheat && !oneHitKillCheat)
                            {
                                SaveStore.saveLevels(storyProgress, playTime, aliveFlags);
                            }

                            startBattle = false;

                            if (!aliveFlags[15] && storyProgress == 16)
                            {
                                this.switchState(92);
                            }
                            else
                            {
                                this.switchState(94);
                            }

                            dialogVisible = false;
                            return;
                        }

                        if (storyProgress == 5)
                        {
                            showDialog(35);
                        }
                        else if (storyProgress == 16)
                        {
                            showDialog(51);
                        }
                        else
                        {
                            showDialog(52);
                        }

                        dialogVisible = true;
                        this.repaint();
                        this.serviceRepaints();
                        return;
                    }

                    // Pause menu: up or left moves back and down or right moves forward, both
                    // wrapping across the four items; -6 or fire picks the item, and -7 closes the
                    // menu.
                    if (keyCode != KEY_NUM2 && keyCode != KEY_NUM4 && action != LEFT && action != UP)
                    {
                        if (keyCode != KEY_NUM8 && keyCode != KEY_NUM6 && action != RIGHT && action != DOWN)
                        {
                            if (keyCode != -6 && action != FIRE)
                            {
                                if (keyCode == -7)
                                {
                                    pauseMenuOpen = false;
                                    return;
                                }

                                break;
                            }

                            // Item 1 returns to the main menu, 2 toggles sound, 3 exits, and 0
                            // resumes.
                            if (menuIndex == 1)
                            {
                                this.switchState(12);
                                return;
                            }

                            if (menuIndex == 2)
                            {
                                toggleSound();
                                return;
                            }

                            if (menuIndex == 3)
                            {
                                this.switchState(20);
                                return;
                            }

                            pauseMenuOpen = false;
                            return;
                        }

                        if (++menuIndex > pauseMenuItems.length - 1)
                        {
                            menuIndex = 0;
                            return;
                        }

                        break;
                    }

                    if (--menuIndex < 0)
                    {
                        menuIndex = pauseMenuItems.length - 1;
                        return;
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    public final void keyRepeated(int keyCode)
    {
        // A held key counts as a repeat (1), which makes handleGameKey use the running step.
        if (gameState == 91 && !dialogVisible && !pauseMenuOpen)
        {
            this.handleGameKey(keyCode, 1);
            return;
        }

        if (gameState == 90 && !dialogVisible && this.cutsceneTimer == 0 && !pauseMenuOpen)
        {
            this.handleGameKey(keyCode, 1);
        }
    }

    public final void keyReleased(int keyCode)
    {
        // A release (2) sets stopAtTile, so the hero finishes its move on a tile boundary.
        if (gameState == 91 && !dialogVisible && !pauseMenuOpen)
        {
            this.handleGameKey(keyCode, 2);
            return;
        }

        if (gameState == 90 && !dialogVisible && this.cutsceneTimer == 0 && !pauseMenuOpen)
        {
            this.handleGameKey(keyCode, 2);
        }
    }

    private void handleMapKey(int keyCode)
    {
        int action = 0;

        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e) {}

        // With the pause menu closed, -6 opens it; 5, fire or -7 move the dialog chain on.
        if (!pauseMenuOpen)
        {
            if (keyCode == -6)
            {
                menuIndex = 0;
                pauseMenuOpen = true;
                return;
            }

            if (keyCode == KEY_NUM5 || action == FIRE || keyCode == -7)
            {
                // Opening chain: dialog 1 leads to 2, then 43, then starts the 20-tick mountain
                // cutscene and closes the dialog. The checks on cutsceneTimer keep the chain from
                // advancing during the cutscene.
                if (dialog[0] == "1" && this.cutsceneTimer == 0)
                {
                    showDialog(2);
                }
                else if (dialog[0] == "2" && this.cutsceneTimer == 0)
                {
                    showDialog(43);
                }
                else if (dialog[0] == "43" && this.cutsceneTimer == 0)
                {
                    this.cutsceneTimer = 20;
                    dialogVisible = false;
                }
                else if (dialog[0] == "10")
                {
                    showDialog(11);
                    dialogVisible = true;
                    this.cutsceneTimer = 1;
                    redrawMap = true;
                    hero.setPosition(171, 263);
                    hero.frameIndex = 2;
                }
                else if (dialog[0] == "11")
                {
                    showDialog(12);
                }
                else if (dialog[0] == "12")
                {
                    showDialog(44);
                }
                else if (dialog[0] == "44")
                {
                    showDialog(13);
                }
                else if (dialog[0] == "13")
                {
                    dialogVisible = false;
                    this.cutsceneTimer = 0;
                    this.switchState(93);
                }
                else if (dialog[0] != "15" && dialog[0] != "45" && dialog[0] != "46" && dialog[0] != "47" && dialog[0] != "48" && dialog[0] != "49" && dialog[0] != "50")
                {
                    if (dialog[0] == "31")
                    {
                        this.switchState(61);
                    }
                    else if (dialog[0] != "30" && dialog[0] != "42")
                    {
                        dialogVisible = false;
                    }
                    else
                    {
                        startBattle = true;
                        dialogVisible = false;
                    }
                }
                else
                {
                    dialogVisible = false;
                    monsters[0].setPosition(-1000, -1000);
                    monsters[0].stop();
                    startBattle = true;
                }

                // Dialog changes show at once instead of waiting for the next tick.
                this.repaint();
                this.serviceRepaints();
                return;
            }
        }
        else if (keyCode != KEY_NUM2 && keyCode != KEY_NUM4 && action != LEFT && action != UP)
        {
            if (keyCode != KEY_NUM8 && keyCode != KEY_NUM6 && action != RIGHT && action != DOWN)
            {
                // In the pause menu -6 or fire picks: 1 main menu, 2 sound, 3 exit, 0 resume; -7
                // closes the menu.
                if (keyCode == -6 || action == FIRE)
                {
                    if (menuIndex == 1)
                    {
                        this.switchState(12);
                        return;
                    }

                    if (menuIndex == 2)
                    {
                        toggleSound();
                        return;
                    }

                    if (menuIndex == 3)
                    {
                        this.switchState(20);
                        return;
                    }

                    pauseMenuOpen = false;
                    return;
                }

                if (keyCode == -7)
                {
                    pauseMenuOpen = false;
                }
            }
            else if (++menuIndex > pauseMenuItems.length - 1)
            {
                menuIndex = 0;
                return;
            }
        }
        else if (--menuIndex < 0)
        {
            menuIndex = pauseMenuItems.length - 1;
            return;
        }
    }

    // keyEvent: 1 repeated, 2 released, 3 pressed.
    private void handleGameKey(int keyCode, int keyEvent)
    {
        // getGameAction failures leave action at 0, so only the raw keypad codes below match.
        if (!inputLocked && tick >= 0)
        {
            int action = 0;

            try
            {
                action = getGameAction(keyCode);
            }
            catch (Exception e) {}

            // hero.frameIndex holds the facing here: 0 or 1 down, 2 or 3 up, 4 or 5 left, 6 or 7
            // right. It is rewritten only when the facing changes, so the second value of a pair
            // survives repeated presses.
            int direction = hero.frameIndex;

            // Movement sets the hero's offset and facing. Releases set stopAtTile; presses and
            // repeats clear it. Repeats use runStep, presses and releases walkStep.
            if (action == LEFT || keyCode == KEY_NUM4 || action == RIGHT || keyCode == KEY_NUM6 || action == UP || keyCode == KEY_NUM2 || action == DOWN || keyCode == KEY_NUM8)
            {
                if (keyEvent == 2)
                {
                    hero.stopAtTile = true;
                }
                else
                {
                    hero.stopAtTile = false;
                }

                if (action == LEFT || keyCode == KEY_NUM4)
                {
                    if (keyEvent == 1)
                    {
                        hero.setOffset(-this.runStep, 0);
                    }
                    else
                    {
                        hero.setOffset(-this.walkStep, 0);
                    }

                    if (direction != 4 && direction != 5)
                    {
                        hero.frameIndex = 4;
                    }
                }
                else if (action == RIGHT || keyCode == KEY_NUM6)
                {
                    if (keyEvent == 1)
                    {
                        hero.setOffset(this.runStep, 0);
                    }
                    else
                    {
                        hero.setOffset(this.walkStep, 0);
                    }

                    if (direction != 6 && direction != 7)
                    {
                        hero.frameIndex = 6;
                    }
                }
                else if (action == UP || keyCode == KEY_NUM2)
                {
                    if (keyEvent == 1)
                    {
                        hero.setOffset(0, -this.runStep);
                    }
                    else
                    {
                        hero.setOffset(0, -this.walkStep);
                    }

                    if (direction != 2 && direction != 3)
                    {
                        hero.frameIndex = 2;
                    }
                }
                else if (action == DOWN || keyCode == KEY_NUM8)
                {
                    if (keyEvent == 1)
                    {
                        hero.setOffset(0, this.runStep);
                    }
                    else
                    {
                        hero.setOffset(0, this.walkStep);
                    }

                    if (direction != 0 && direction != 1)
                    {
                        hero.frameIndex = 0;
                    }
                }

                // delay is 1 for held keys and 2 for single presses and releases.
                if (keyEvent == 1)
                {
                    hero.delay = 1;
                    return;
                }

                hero.delay = 2;
                return;
            }

            // Keys other than movement: 7 cycles skills in battle, 9 swaps the hero on the map
            // once story step 16 is reached, and fire or 5 attacks in battle when the selected
            // skill is ready.
            if (action != FIRE && keyCode != KEY_NUM5 || gameState != 91)
            {
                if (keyCode == KEY_NUM7 && keyEvent == 3 && gameState == 91)
                {
                    // Each press resets the charge. Without the cheat, a locked skill sends the
                    // choice back to 1. Example at step 10: skills 1 and 2 are open; from 2 the
                    // next press gives 3, which needs step 16, so it becomes 1.
                    selectedSkill++;
                    this.skillCharge = 0;

                    if (allSkillsCheat)
                    {
                        if (selectedSkill == 5)
                        {
                            selectedSkill = 1;
                            return;
                        }
                    }
                    else if (selectedSkill == 2 && storyProgress < 5 || selectedSkill == 3 && storyProgress < 16 || selectedSkill == 4 && storyProgress < 26 || selectedSkill == 5)
                    {
                        selectedSkill = 1;
                        return;
                    }
                }
                else if (keyCode == KEY_NUM9 && keyEvent == 3 && gameState == 90 && storyProgress >= 16)
                {
                    // Swaps between the two frame sets; Hero.loadFrames presumably updates
                    // Hero.heroType, which the battle HUD and the attack test read.
                    if (Hero.heroType == 1)
                    {
                        try
                        {
                            Hero.loadFrames(2);
                            return;
                        }
                        catch (Exception e)
                        {
                            return;
                        }
                    }

                    try
                    {
                        Hero.loadFrames(1);
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
            }
            else if ((selectedSkill == 1 || selectedSkill == 2 && this.skillCharge == 20 || selectedSkill == 3 && this.skillCharge == 20 || selectedSkill == 4 && this.skillCharge == 20) && Hero.heroType == 1
                    || (selectedSkill == 1 || selectedSkill == 3 || selectedSkill == 2 && this.skillCharge == 20 || selectedSkill == 4 && this.skillCharge == 20) && Hero.heroType == 2)
            {
                // An accepted attack records the skill, empties the charge and plays its sound:
                // skill 1 the attack sound, 2 the first cast sound, 3 and 4 the second.
                lastAttackType = selectedSkill;
                this.skillCharge = 0;

                if (lastAttackType == 1)
                {
                    playMusic(5);
                    return;
                }

                if (lastAttackType == 2)
                {
                    playMusic(2);
                    return;
                }

                playMusic(3);
                return;
            }
        }
    }

    private void handleStoryKey(int keyCode)
    {
        try
        {
            getGameAction(keyCode);
        }
        catch (Exception e) {}

        // Any key on the ending text (61) resets the save to progress 0 and stores the play time
        // as the last record, unless a cheat is active, then shows the score screen; on the
        // opening text (60) any key returns to the main menu.
        if (gameState == 61)
        {
            if (!fullStaminaCheat && !allSkillsCheat && !oneHitKillCheat)
            {
                SaveStore.deleteStore();
            }

            if (!fullStaminaCheat && !allSkillsCheat && !oneHitKillCheat)
            {
                SaveStore.saveLevels(0, 0, aliveFlags);
            }

            if (!fullStaminaCheat && !allSkillsCheat && !oneHitKillCheat)
            {
                // Passes 0 where run() passes 1 after a successful score upload, so the new time
                // is offered for upload on the score screen.
                this.saveStore.saveRecord(playTime, 0, this.saveStore.playerName, this.saveStore.phone);
            }

            this.switchState(50);
            return;
        }

        this.switchState(12);
    }

    private void handleMenuKey(int keyCode)
    {
        // Keys are taken on the main menu only while its item is at rest (width 100), and always
        // on the splash and options screens.
        if (this.menuItemWidth == 100 || gameState == 13)
        {
            int action = 0;

            try
            {
                action = getGameAction(keyCode);
            }
            catch (Exception e) {}

            // On the splash screen any key opens the main menu.
            if (gameState == 11)
            {
                this.enterState(12);
                return;
            }

            if (!enteringCheat)
            {
                // Up or left and down or right move the selection; fire or 5 picks; -7 backs out
                // of the options list.
                if (action != LEFT && keyCode != KEY_NUM4 && action != UP && keyCode != KEY_NUM2)
                {
                    if (action != RIGHT && keyCode != KEY_NUM6 && action != DOWN && keyCode != KEY_NUM8)
                    {
                        if (action != FIRE && keyCode != KEY_NUM5)
                        {
                            if (keyCode == -7 && gameState == 13)
                            {
                                menuIndex = 3;
                                this.switchState(12);
                                return;
                            }
                        }
                        else
                        {
                            // Main menu picks: 0 loads the saved game (95), 1 starts a new one
                            // (90), 2 shows the story text (60), 3 opens options (13), 4 exits
                            // (20). The same indexes in the options list pick best times (50),
                            // about (21), sound, cheat entry and back.
                            if (menuIndex == 0)
                            {
                                if (gameState != 13)
                                {
                                    this.switchState(95);
                                    // switchState returns before the new state is entered, so the
                                    // cursor is reset for when the main menu is shown again.
                                    menuIndex = 0;
                                    return;
                                }

                                this.switchState(50);
                                return;
                            }

                            if (menuIndex == 1)
                            {
                                if (gameState != 13)
                                {
                                    this.switchState(90);
                                    menuIndex = 0;
                                    return;
                                }

                                this.switchState(21);
                                return;
                            }

                            if (menuIndex == 2)
                            {
                                if (gameState != 13)
                                {
                                    this.switchState(60);
                                    return;
                                }

                                toggleSound();
                                return;
                            }

                            if (menuIndex == 3)
                            {
                                if (gameState != 13)
                                {
                                    menuIndex = 0;
                                    this.menuItemWidth = 0;
                                    this.switchState(13);
                                    return;
                                }

                                cheatStep = 1;
                                enteringCheat = true;
                                return;
                            }

                            if (menuIndex == 4)
                            {
                                if (gameState != 13)
                                {
                                    this.switchState(20);
                                    return;
                                }

                                // Returning from options leaves the cursor on Options (3);
                                // enterState(12) keeps a non-zero index.
                                menuIndex = 3;
                                this.switchState(12);
                                return;
                            }
                        }
                    }
                    else
                    {
                        // On the main menu a move only starts the animation: width 100 becomes 120
                        // and the timer applies the direction when the width passes zero.
                        if (gameState != 13)
                        {
                            this.menuItemWidth += 20;
                            this.repaint();
                            this.menuDirection = 1;
                            return;
                        }

                        // In the options list the cursor moves at once and wraps between 4 and 0.
                        if (++menuIndex > 4)
                        {
                            menuIndex = 0;
                            return;
                        }
                    }
                }
                else
                {
                    if (gameState != 13)
                    {
                        this.menuItemWidth += 20;
                        this.repaint();
                        this.menuDirection = -1;
                        return;
                    }

                    if (--menuIndex < 0)
                    {
                        menuIndex = 4;
                        return;
                    }
                }
            }
            else
            {
                // Cheat code 7-4-9-3-1-3-8-8, then 1, 2 or 3 picks the cheat.
                if (cheatStep == 1 && keyCode == KEY_NUM7)
                {
                    cheatStep = 2;
                    return;
                }

                if (cheatStep == 2 && keyCode == KEY_NUM4)
                {
                    cheatStep = 3;
                    return;
                }

                if (cheatStep == 3 && keyCode == KEY_NUM9)
                {
                    cheatStep = 4;
                    return;
                }

                if (cheatStep == 4 && keyCode == KEY_NUM3)
                {
                    cheatStep = 5;
                    return;
                }

                if (cheatStep == 5 && keyCode == KEY_NUM1)
                {
                    cheatStep = 6;
                    return;
                }

                if (cheatStep == 6 && keyCode == KEY_NUM3)
                {
                    cheatStep = 7;
                    return;
                }

                if (cheatStep == 7 && keyCode == KEY_NUM8)
                {
                    cheatStep = 8;
                    return;
                }

                if (cheatStep == 8 && keyCode == KEY_NUM8)
                {
                    cheatStep = 9;
                    return;
                }

                if (cheatStep == 9)
                {
                    // The final key picks one cheat: 1 opens all skills, 2 sets fullStaminaCheat,
                    // 3 sets oneHitKillCheat; any other key picks none. Entry always ends here.
                    if (keyCode == KEY_NUM1)
                    {
                        allSkillsCheat = true;
                    }
                    else if (keyCode == KEY_NUM2)
                    {
                        fullStaminaCheat = true;
                    }
                    else if (keyCode == KEY_NUM3)
                    {
                        oneHitKillCheat = true;
                    }

                    cheatStep = 0;
                    enteringCheat = false;
                    return;
                }

                // Any key out of sequence cancels entry and resets the step.
                cheatStep = 0;
                enteringCheat = false;
            }
        }
    }

    // Ids below 100 are outdoor maps (stage = id / 10), larger ids are pagoda floors (stage = id / 100).
    public static void loadStage(int stageId)
    {
        // Every load forces a full redraw and stops the hero on its current tile before placing
        // it.
        redrawMap = true;
        hero.setOffset(0, 0);
        hero.stopAtTile = true;

        if (stageId < 100)
        {
            // Outdoor maps: the walkable tile values and the two event tile values (12 and 10)
            // that onTileEvent handles.
            byte[] walkableTiles = {
                0, 1, 2, 3, 4, 5, 6, 7, 35, 38, 39, 46
            };
            byte[] eventTiles = {
                12, 10
            };
            // Example: id 34 gives stage 3 with the hero at (203, 247); id 12 gives stage 1 at
            // (219, 199).
            stage = stageId / 10;

            switch (stageId)
            {
                case 10:
                    hero.setPosition(283, 263);
                    break;

                case 11:
                    hero.setPosition(251, 279);
                    break;

                case 12:
                    hero.setPosition(219, 199);
                    break;

                case 20:
                    hero.setPosition(11, 167);
                    break;

                case 21:
                    hero.setPosition(203, 23);
                    break;

                case 22:
                    hero.setPosition(91, 199);
                    break;

                case 30:
                    hero.setPosition(43, 7);
                    break;

                case 31:
                    hero.setPosition(347, 7);
                    break;

                case 32:
                    hero.setPosition(363, 215);
                    break;

                case 33:
                    hero.setPosition(187, 359);
                    break;

                case 34:
                    hero.setPosition(203, 247);
                    break;

                case 40:
                    hero.setPosition(107, 7);
                    break;

                case 41:
                    hero.setPosition(11, 263);
                    break;

                case 50:
                    hero.setPosition(107, 7);
                    break;

                case 60:
                    hero.setPosition(11, 23);
                    break;

                case 61:
                    hero.setPosition(123, 199);
                    break;

                default:
                    break;
            }

            byte[][] npcs = null;

            // Each outdoor stage loads its monster frames only while the story has not passed that
            // area, then creates a monster for each flag still set. The tenth constructor argument
            // repeats the flag index, e.g. 5 to 8 on stage 3.
            if (stage == 1)
            {
                if (storyProgress < 5)
                {
                    try
                    {
                        Monster.loadFrames(6);
                    }
                    catch (Exception e) {}
                }

                monsters = new Monster[5];

                if (aliveFlags[0])
                {
                    monsters[0] = new Monster(37, 41, 176, 220, 1, 13, 10, 9, 1, 0, 2);
                }

                if (aliveFlags[1])
                {
                    monsters[1] = new Monster(149, 25, 176, 220, 1, 13, 10, 9, 2, 1, 2);
                }

                if (aliveFlags[2])
                {
                    monsters[2] = new Monster(53, 169, 176, 220, 1, 13, 10, 9, 3, 2, 2);
                }

                if (aliveFlags[3])
                {
                    monsters[3] = new Monster(69, 249, 176, 220, 1, 13, 10, 9, 2, 3, 2);
                }

                if (aliveFlags[4])
                {
                    monsters[4] = new Monster(245, 25, 176, 220, 1, 13, 10, 9, 3, 4, 2);
                }

                // Each triple is passed unchanged to the tile map; the third values (50 to 58) are
                // the ones onNpcTouched tests.
                npcs = new byte[][] {
                    {18, 16, 58}
                };
            }
            else if (stage == 3)
            {
                if (storyProgress < 9)
                {
                    try
                    {
                        Monster.loadFrames(2);
                    }
                    catch (Exception e) {}
                }

                // Stage 3 has three NPC sets: ten while flag 15 is set, nine while only flag 26
                // is, and seven once both are cleared.
                if (aliveFlags[15])
                {
                    npcs = new byte[][] {
                        {6, 4, 51}, {21, 1, 55}, {22, 1, 54}, {17, 10, 58}, {10, 16, 58}, {6, 16, 53},
                        {9, 20, 57}, {20, 18, 56}, {17, 22, 54}, {23, 13, 58}
                    };
                }
                else if (aliveFlags[26])
                {
                    npcs = new byte[][] {
                        {6, 4, 51}, {21, 1, 55}, {22, 1, 54}, {10, 16, 58}, {6, 16, 53}, {9, 20, 57},
                        {20, 18, 56}, {17, 22, 54}, {23, 13, 58}
                    };
                }
                else
                {
                    npcs = new byte[][] {
                        {6, 4, 51}, {10, 16, 58}, {6, 16, 53}, {9, 20, 57}, {20, 18, 56}, {17, 22, 54},
                        {23, 13, 58}
                    };
                }

                monsters = new Monster[5];

                if (aliveFlags[5])
                {
                    monsters[0] = new Monster(37, 73, 176, 220, 1, 13, 10, 9, 2, 5, 2);
                }

                if (aliveFlags[6])
                {
                    monsters[1] = new Monster(149, 121, 176, 220, 1, 13, 10, 9, 3, 6, 2);
                }

                if (aliveFlags[7])
                {
                    monsters[2] = new Monster(69, 169, 176, 220, 1, 13, 10, 9, 1, 7, 2);
                }

                if (aliveFlags[8])
                {
                    monsters[3] = new Monster(293, 121, 176, 220, 1, 13, 10, 9, 3, 8, 2);
                }
            }
            else if (stage == 2)
            {
                if (storyProgress < 26)
                {
                    try
                    {
                        Monster.loadFrames(4);
                    }
                    catch (Exception e) {}
                }

                npcs = new byte[][] {
                    {11, 2, 58}
                };
                monsters = new Monster[5];

                if (aliveFlags[21])
                {
                    monsters[0] = new Monster(203, 71, 176, 220, 1, 13, 10, 9, 2, 21, 2);
                }

                if (aliveFlags[22])
                {
                    monsters[1] = new Monster(75, 167, 176, 220, 1, 13, 10, 9, 2, 22, 2);
                }

                if (aliveFlags[23])
                {
                    monsters[2] = new Monster(155, 87, 176, 220, 1, 13, 10, 9, 2, 23, 2);
                }

                if (aliveFlags[24])
                {
                    monsters[3] = new Monster(91, 55, 176, 220, 1, 13, 10, 9, 3, 24, 2);
                }

                if (aliveFlags[25])
                {
                    monsters[4] = new Monster(11, 87, 176, 220, 1, 13, 10, 9, 2, 25, 2);
                }
            }
            else if (stage == 6)
            {
                npcs = new byte[][] {
                    {4, 2, 58}, {9, 3, 50}, {12, 7, 51}, {5, 9, 53}
                };
                monsters = new Monster[5];
            }
            else if (stage == 5)
            {
                // Stage 5 always enters at (107, 7) whatever the id, unless the id ends in 9.
                hero.setOffset(0, 0);
                hero.stopAtTile = true;
                hero.setPosition(107, 7);
                npcs = new byte[][] {
                    {5, 1, 58}
                };
                monsters = new Monster[5];

                // At story step 27 entering stage 5 loads the boss frames and shows its dialog 42;
                // closing that dialog starts the battle.
                if (storyProgress == 27)
                {
                    try
                    {
                        Monster.loadFrames(7);
                    }
                    catch (Exception e) {}

                    showDialog(42);
                    dialogVisible = true;
                }
            }
            else if (stage == 4)
            {
                if (storyProgress < 21)
                {
                    try
                    {
                        Monster.loadFrames(3);
                    }
                    catch (Exception e) {}
                }

                monsters = new Monster[5];

                if (aliveFlags[16])
                {
                    monsters[0] = new Monster(37, 137, 176, 220, 1, 13, 10, 9, 2, 16, 2);
                }

                if (aliveFlags[17])
                {
                    monsters[1] = new Monster(133, 329, 176, 220, 1, 13, 10, 9, 3, 17, 2);
                }

                if (aliveFlags[18])
                {
                    monsters[2] = new Monster(91, 183, 176, 220, 1, 13, 10, 9, 1, 18, 2);
                }

                if (aliveFlags[19])
                {
                    monsters[3] = new Monster(187, 167, 176, 220, 1, 13, 10, 9, 3, 19, 2);
                }

                if (aliveFlags[20])
                {
                    monsters[4] = new Monster(75, 39, 176, 220, 1, 13, 10, 9, 3, 20, 2);
                }
            }
            else
            {
                monsters = new Monster[5];
            }

            // Ids ending in 9 return the hero to where the battle started.
            if (stageId % 10 == 9)
            {
                hero.setPosition(savedHeroX, savedHeroY);
            }

            // Map ids equal stage numbers, so the decoded map always matches the stage set above.
            byte[][] map = decodeMap(stage);
            mapRenderer.init(tileImages, 1, 1, npcImage, 1, 9, 16, 16, map, walkableTiles, eventTiles, npcs, 50, 176, 220);
            return;
        }

        // Pagoda floors: ids of 100 and up use monster frame set 1, the dungeon tile rules and no
        // NPCs.
        try
        {
            Monster.loadFrames(1);
        }
        catch (Exception e) {}

        byte[] walkableTiles = {
            0, 1, 2, 3, 5, 12, 14, 16, 17, 18
        };
        byte[] eventTiles = {
            5
        };
        stage = stageId / 100;
        hero.frameIndex = 0;

        // Floors enter at (91, 23) facing down, except floor 8, the first, entered at (59, 135)
        // facing up.
        if (stage != 8)
        {
            hero.setPosition(91, 23);
        }
        else
        {
            hero.setPosition(59, 135);
            hero.frameIndex = 2;
        }

        // Each floor holds one boss while its flag is set: floors 8 to 14 use flags 9 to 15. Its
        // taunt dialog opens at once, and closing it starts the battle.
        if (stage == 8)
        {
            monsters = new Monster[5];

            if (aliveFlags[9])
            {
                monsters[0] = new Monster(59, 55, 176, 220, 1, 14, 10, 9, 1, 9, 2);
                showDialog(15);
                dialogVisible = true;
            }
        }
        else if (stage == 9)
        {
            monsters = new Monster[5];

            if (aliveFlags[10])
            {
                monsters[0] = new Monster(91, 55, 176, 220, 1, 14, 10, 9, 1, 10, 2);
                monsters[0].frameIndex = 2;
                showDialog(45);
                dialogVisible = true;
            }
        }
        else if (stage == 10)
        {
            monsters = new Monster[5];

            if (aliveFlags[11])
            {
                monsters[0] = new Monster(107, 55, 176, 220, 1, 14, 10, 9, 1, 11, 2);
                monsters[0].frameIndex = 2;
                showDialog(46);
                dialogVisible = true;
            }
        }
        else if (stage == 11)
        {
            monsters = new Monster[5];

            if (aliveFlags[12])
            {
                monsters[0] = new Monster(123, 71, 176, 220, 1, 14, 10, 9, 1, 12, 2);
                monsters[0].frameIndex = 2;
                showDialog(47);
                dialogVisible = true;
            }
        }
        else if (stage == 12)
        {
            monsters = new Monster[5];

            if (aliveFlags[13])
            {
                monsters[0] = new Monster(91, 103, 176, 220, 1, 14, 10, 9, 1, 13, 2);
                monsters[0].frameIndex = 2;
                showDialog(48);
                dialogVisible = true;
            }
        }
        else if (stage == 13)
        {
            monsters = new Monster[5];

            if (aliveFlags[14])
            {
                monsters[0] = new Monster(123, 55, 176, 220, 1, 14, 10, 9, 1, 14, 2);
                monsters[0].frameIndex = 2;
                showDialog(49);
                dialogVisible = true;
            }
        }
        else if (stage == 14)
        {
            monsters = new Monster[5];

            if (aliveFlags[15])
            {
                monsters[0] = new Monster(75, 71, 176, 220, 1, 14, 10, 9, 1, 15, 2);
                monsters[0].frameIndex = 2;
                showDialog(50);
                dialogVisible = true;
            }
        }
        else
        {
            monsters = new Monster[5];
        }

        byte[][] map = decodeMap(stage);
        mapRenderer.init(tileImages, 1, 1, null, 0, 0, 16, 16, map, walkableTiles, eventTiles, null, 50, 176, 220);
        redrawMap = true;
    }

    // 1 loads the grassland tiles, anything else the dungeon tiles.
    private static void loadTiles(int tileSet)
    {
        // Tiles are cut from a data resource with a separate palette resource; the index argument
        // selects which tile is built.
        if (tileSet == 1)
        {
            byte[] palette = PngEncoder.readResource("/Grassland.p");
            byte[] data = PngEncoder.readResource("/Grassland.d");
            tileImages = new Image[47];

            for (int index = 0; index < 47; index++)
            {
                tileImages[index] = PngEncoder.buildImage(16, 32, 125, data, palette, 0, 0, index, 0);
            }
        }
        else
        {
            byte[] palette = PngEncoder.readResource("/Dungeon.p");
            byte[] data = PngEncoder.readResource("/Dungeon.d");
            tileImages = new Image[19];

            for (int index = 0; index < 19; index++)
            {
                tileImages[index] = PngEncoder.buildImage(16, 32, 94, data, palette, 0, 0, index, 0);
            }
        }
    }

    // Score upload and login, run on its own thread.
    public final void run()
    {
        // Works in four parts: build the request body from uploadMode, POST it to the "url"
        // application property, read and parse the reply, then wait and either chain to the score
        // upload or return to the score screen. Each part stops early once uploadThread no longer
        // points at this thread.
        this.statusText = "Connecting...";
        this.resultText = "";
        this.messageText = "";
        this.repaint();
        this.requestFailed = false;
        Thread thread = Thread.currentThread();
        String url = "";
        String params = "";

        try
        {
            url = this.midlet.getAppProperty("url");

            // Bodies per mode: 1 pn; 2 pn, pw and gid; 3 pm (device platform), uid (player name),
            // gid, vc (last time field), sc (last score time) and f (first upload flag). Values
            // are joined as given.
            if (this.uploadMode == 1)
            {
                params = "pn=" + this.saveStore.phone;
            }
            else if (this.uploadMode == 2)
            {
                params = "pn=" + this.saveStore.phone + "&pw=" + this.saveStore.password + "&gid="
                        + this.midlet.getAppProperty("gid");
            }
            else
            {
                params = "pm=" + System.getProperty("microedition.platform")
                        + "&uid=" + this.saveStore.playerName + "&gid=" + this.midlet.getAppProperty("gid") + "&vc="
                        + this.saveStore.lastTime + "&sc=" + this.saveStore.times[1] + "&f=" + this.firstUpload;
            }
        }
        catch (Exception e)
        {
            this.statusText = "Authentication Failed";

            try
            {
                this.messageText = this.midlet.getAppProperty("email");
            }
            catch (Exception e2) {}

            this.repaint();
            this.requestFailed = true;
        }

        if (!this.requestFailed)
        {
            HttpConnection connection = null;
            OutputStream output = null;
            InputStream input = null;

            try
            {
                // Form-encoded POST; the request headers are fixed values.
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // A return here or below still runs the outer finally, which closes the connection
                // and streams.
                if (thread != this.uploadThread)
                {
                    return;
                }

                try
                {
                    output = connection.openOutputStream();

                    if (thread != this.uploadThread)
                    {
                        return;
                    }

                    if (params != null)
                    {
                        output.write(params.getBytes());
                    }
                }
                catch (IOException e)
                {
                    // A write failure becomes "Connection error." through the outer catch; the
                    // finally below closes the output and clears it so it is not closed twice.
                    throw new IOException("Connection error.");
                }
                finally
                {
                    try
                    {
                        if (output != null)
                        {
                            output.close();
                        }
                    }
                    catch (IOException e) {}

                    output = null;
                }

                if (thread != this.uploadThread)
                {
                    return;
                }

                // Only HTTP 200 is read; any other code shows "Connection error.".
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpConnection.HTTP_OK)
                {
                    this.statusText = "Retrieving data...";
                    this.repaint();
                    input = connection.openInputStream();

                    if (thread != this.uploadThread)
                    {
                        return;
                    }

                    if (input != null)
                    {
                        try
                        {
                            StringBuffer buffer = new StringBuffer();
                            int read;

                            // Reads until end of stream, widening each byte to a char, so the
                            // reply is read as single-byte text.
                            while ((read = input.read()) != -1)
                            {
                                buffer.append((char) read);
                            }

                            // A reply that arrived ends the first upload, whatever it says.
                            if (this.uploadMode == 3)
                            {
                                this.firstUpload = 0;
                            }

                            // Reply is "code" or "code|text".
                            String reply = buffer.toString();

                            try
                            {
                                // Splits on the first '|'; without one the whole reply is the code
                                // and the message stays empty.
                                int separator = reply.indexOf(124);

                                if (separator != -1)
                                {
                                    reply = buffer.toString().substring(0, separator);
                                    this.messageText = buffer.toString().substring(separator + 1);
                                }
                            }
                            catch (Exception e)
                            {
                                System.out.println("Data passing error!!!");
                            }

                            // A non-numeric code throws into the catch below, shown as a failed
                            // retrieval. Example: "7|Well done" in mode 3 gives ranking "7" with
                            // the message "Well done"; "5|name" in mode 2 stores "name" as the
                            // player name.
                            int code = Integer.parseInt(reply);

                            // Code 0 means refusal: phone and password are wiped and the status
                            // depends on the mode. Codes above 100 show "over 100". Otherwise mode
                            // 1 confirms the SMS, mode 2 keeps the message as player name, and
                            // mode 3 shows the code as the ranking.
                            if (code == 0)
                            {
                                this.saveStore.phone = "";
                                this.saveStore.password = "";

                                if (this.uploadMode == 1)
                                {
                                    this.statusText = "Invalid phone number";
                                }
                                else
                                {
                                    this.statusText = "Authentication Failed";
                                }

                                try
                                {
                                    this.messageText = this.midlet.getAppProperty("email");
                                }
                                catch (Exception e) {}

                                this.requestFailed = true;
                            }
                            else if (code > 100)
                            {
                                this.statusText = "Your Ranking:";
                                this.resultText = "over 100";
                            }
                            else if (this.uploadMode == 1)
                            {
                                this.statusText = "Successfully send";
                                this.messageText = "You will receive a password via SMS shortly.  Once you get your password, try uploading your score again.";
                            }
                            else if (this.uploadMode == 2)
                            {
                                this.statusText = "Successfully verified";
                                this.resultText = "Please wait...";
                                this.saveStore.playerName = this.messageText;
                            }
                            else if (this.uploadMode == 3)
                            {
                                this.statusText = "Your Ranking:";
                                this.resultText = reply.toString();
                            }

                            // Saves after every parsed reply; the uploaded mark is 1 only for a
                            // score upload that was not refused.
                            this.saveStore.saveRecord(this.saveStore.times[1], this.uploadMode == 3 && code != 0 ? 1 : 0, this.saveStore.playerName, this.saveStore.phone);
                        }
                        catch (Exception e)
                        {
                            this.statusText = "Failed to retrive data.";

                            try
                            {
                                this.messageText = this.midlet.getAppProperty("email");
                            }
                            catch (Exception e2) {}

                            this.requestFailed = true;
                        }

                        this.repaint();
                    }
                    else
                    {
                        this.statusText = "Connection error.";

                        try
                        {
                            this.messageText = this.midlet.getAppProperty("email");
                        }
                        catch (Exception e) {}

                        this.requestFailed = true;
                    }
                }
                else
                {
                    this.statusText = "Connection error.";

                    try
                    {
                        this.messageText = this.midlet.getAppProperty("email");
                    }
                    catch (Exception e) {}

                    this.requestFailed = true;
                }
            }
            catch (Exception e)
            {
                this.statusText = "Connection error.";

                try
                {
                    this.messageText = this.midlet.getAppProperty("email");
                }
                catch (Exception e2) {}

                this.requestFailed = true;
            }
            finally
            {
                try
                {
                    if (connection != null)
                    {
                        connection.close();
                    }

                    if (input != null)
                    {
                        input.close();
                    }

                    if (output != null)
                    {
                        output.close();
                    }
                }
                catch (Exception e) {}
            }

            this.repaint();
        }

        if (thread != this.uploadThread)
        {
            return;
        }

        // A failed password request or login wipes the stored phone and password, so the next
        // attempt starts again at the phone form.
        if (this.requestFailed && this.uploadMode < 3)
        {
            this.saveStore.phone = "";
            this.saveStore.password = "";
            this.saveStore.saveRecord(this.saveStore.times[1], 0, this.saveStore.playerName, this.saveStore.phone);
        }

        // The result stays on screen 3 s by default, 10 s after a failed password request, 5 s
        // after a failed login, and not at all after a successful login.
        int delay = 3000;

        if (this.uploadMode == 1 && this.requestFailed)
        {
            delay = 10000;
        }
        else if (this.uploadMode == 2)
        {
            if (this.requestFailed)
            {
                delay = 5000;
            }
            else
            {
                delay = 0;
            }
        }

        try
        {
            Thread.sleep(delay);
        }
        catch (Exception e) {}

        if (thread != this.uploadThread)
        {
            return;
        }

        // A successful login goes straight on to the score upload.
        if (this.uploadMode == 2 && !this.requestFailed)
        {
            // The new thread becomes uploadThread before it starts, and this thread ends here.
            this.uploadMode = 3;
            this.uploadThread = null;
            this.uploadThread = new Thread(this);
            this.uploadThread.start();
        }
        else
        {
            // Back to the score screen, which now reflects the saved upload mark.
            this.enterState(50);
            this.repaint();
        }

        System.gc();
    }

    public static Image loadImage(String path)
    {
        try
        {
            // Any failure, such as a missing resource, gives null; callers test for null to load
            // each image once.
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void sleep(int millis)
    {
        try
        {
            // An interrupted sleep ends early without error.
            Thread.sleep(millis);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static void onTileEvent(int tile)
    {
        // Event tile 12 acts as a sign whose dialog depends on the stage; tile 10 on stage 2 fires
        // once, clearing flag 26, and closing its dialog starts a battle.
        if (tile == 12 && stage == 3)
        {
            showDialog(14);
            dialogVisible = true;
            return;
        }

        if (tile == 12 && stage == 5)
        {
            showDialog(22);
            dialogVisible = true;
            return;
        }

        if (tile == 12 && stage == 4)
        {
            showDialog(23);
            dialogVisible = true;
            return;
        }

        if (tile == 12 && stage == 6)
        {
            showDialog(28);
            dialogVisible = true;
            return;
        }

        if (tile == 10 && stage == 2 && aliveFlags[26])
        {
            showDialog(30);
            aliveFlags[26] = false;
            dialogVisible = true;
        }
    }

    public static void onNpcTouched(int npc)
    {
        // Stops the hero first so it does not keep walking into the NPC while the dialog shows.
        hero.setOffset(0, 0);

        if (npc == 58 && stage == 1)
        {
            showDialog(4);
            dialogVisible = true;
            return;
        }

        if (stage == 3)
        {
            if (npc == 51)
            {
                showDialog(5);
                dialogVisible = true;
                return;
            }

            if (npc == 55)
            {
                showDialog(6);
                dialogVisible = true;
                return;
            }

            if (npc == 53)
            {
                showDialog(16);
                dialogVisible = true;
                return;
            }

            if (npc == 57)
            {
                showDialog(17);
                dialogVisible = true;
                return;
            }

            // The same NPC value gives different dialogs by position: 54 above y 80 uses dialog 7,
            // else 8.
            if (npc == 54 && hero.y < 80)
            {
                showDialog(7);
                dialogVisible = true;
                return;
            }

            if (npc == 54)
            {
                showDialog(8);
                dialogVisible = true;
                return;
            }

            if (npc == 56)
            {
                showDialog(20);
                dialogVisible = true;
                return;
            }

            // NPC 58 above y 144 on stage 3 asks for stage 3's four monsters (flags 5 to 8) to be
            // cleared; when they are, dialog 10 leads into the pagoda scene in handleMapKey.
            if (npc == 58 && hero.y < 144)
            {
                if (!aliveFlags[5] && !aliveFlags[6] && !aliveFlags[7] && !aliveFlags[8])
                {
                    showDialog(10);
                }
                else
                {
                    showDialog(9);
                }

                dialogVisible = true;
                return;
            }

            if (npc == 58)
            {
                showDialog(19);
                dialogVisible = true;
                return;
            }
        }
        else if (stage == 5)
        {
            if (npc == 58)
            {
                showDialog(21);
                dialogVisible = true;
                return;
            }
        }
        else if (stage == 6)
        {
            if (npc == 53)
            {
                showDialog(24);
                dialogVisible = true;
                return;
            }

            if (npc == 51)
            {
                showDialog(25);
                dialogVisible = true;
                return;
            }

            if (npc == 58)
            {
                showDialog(26);
                dialogVisible = true;
                return;
            }

            if (npc == 50)
            {
                showDialog(27);
                dialogVisible = true;
                return;
            }
        }
        else if (stage == 2 && npc == 58)
        {
            showDialog(29);
            dialogVisible = true;
        }
    }

    // 1 new game, 2 back from battle, 3 load saved game.
    private void startGame(int mode)
    {
        // All three modes leave the map and sound ready for state 90, stepping pulse as they go so
        // the loading bar advances.
        this.cutsceneTimer = 0;

        // New game: clears progress and time, sets all 30 flags, loads the cutscene and NPC
        // images, the grassland tiles and stage 1 entry 12, and opens dialog 1 with hero frame set
        // 1.
        if (mode == 1)
        {
            pulse = 20;
            playTime = 0;
            startBattle = false;
            pauseMenuOpen = false;
            showPagoda = false;
            showMountain = false;
            mapRenderer = new TileMap();
            storyProgress = 0;
            aliveFlags = new boolean[30];

            for (int index = 0; index < 30; index++)
            {
                aliveFlags[index] = true;
            }

            pulse = 30;

            if (storyProgress == 0)
            {
                if (mountainImage == null)
                {
                    mountainImage = loadImage("/Mountain.i");
                }

                showMountain = true;
            }

            pulse = 40;

            if (storyProgress < 10)
            {
                if (pagodaImage == null)
                {
                    pagodaImage = loadImage("/Pagoda.i");
                }

                showPagoda = true;
            }

            pulse = 50;

            if (storyProgress < 10 && masterImage == null)
            {
                masterImage = loadImage("/Master.i");
            }

            if (npcImage == null)
            {
                npcImage = loadImage("/NPC.i");
            }

            pulse = 60;
            loadTiles(1);
            pulse = 90;
            loadStage(12);
            pulse = 110;
            showPagoda = true;
            hero.frameIndex = 0;
            hero.setOffset(0, 0);
            dialogVisible = true;
            this.cutsceneTimer = 0;
            showDialog(1);

            try
            {
                Hero.loadFrames(1);
            }
            catch (Exception e) {}
        }
        else if (mode == 2)
        {
            // Return from a battle: the map is reloaded at the stage's id ending in 9, which
            // restores the saved position; stage 3 loads 39 and floor 8 loads 809.
            dialogVisible = false;
            pulse = 30;
            startBattle = false;
            pauseMenuOpen = false;
            showPagoda = false;
            showMountain = false;
            mapRenderer = new TileMap();

            if (storyProgress == 0)
            {
                if (mountainImage == null)
                {
                    mountainImage = loadImage("/Mountain.i");
                }

                showMountain = true;
            }

            if (storyProgress < 10)
            {
                if (pagodaImage == null)
                {
                    pagodaImage = loadImage("/Pagoda.i");
                }

                showPagoda = true;
            }

            pulse = 50;

            if (storyProgress < 10 && masterImage == null)
            {
                masterImage = loadImage("/Master.i");
            }

            if (npcImage == null)
            {
                npcImage = loadImage("/NPC.i");
            }

            pulse = 70;

            if (stage < 7)
            {
                loadStage(stage * 10 + 9);
            }
            else
            {
                loadStage(stage * 100 + 9);
            }

            pulse = 100;
            hero.frameIndex = 0;
            hero.setOffset(0, 0);
            this.cutsceneTimer = 0;

            // At step 16, the step at which key 9 starts swapping heroes, a hint dialog opens.
            if (storyProgress == 16)
            {
                showDialog(40);
                dialogVisible = true;
            }
        }
        else if (mode == 3)
        {
            dialogVisible = false;
            pulse = 30;
            // Load game: progress, time and flags come from the save, then tiles and map are
            // chosen from the progress.
            this.saveStore.loadLevels();
            startBattle = false;
            pauseMenuOpen = false;
            showPagoda = false;
            showMountain = false;
            // levelStates layout as read here: [0] storyProgress, [1] playTime, [2 + i] flag i for i
            // from 0 to 26, where 0 means beaten. Flags 27 to 29 stay false after a load.
            playTime = this.saveStore.levelStates[1];
            pulse = 35;
            mapRenderer = new TileMap();
            storyProgress = this.saveStore.levelStates[0];
            aliveFlags = new boolean[30];

            for (int index = 0; index < 27; index++)
            {
                aliveFlags[index] = true;
            }

            for (int index = 0; index < 27; index++)
            {
                if (this.saveStore.levelStates[2 + index] == 0)
                {
                    aliveFlags[index] = false;
                }
            }

            pulse = 40;

            if (storyProgress == 0)
            {
                if (mountainImage == null)
                {
                    mountainImage = loadImage("/Mountain.i");
                }

                showMountain = true;
            }

            if (storyProgress < 10)
            {
                if (pagodaImage == null)
                {
                    pagodaImage = loadImage("/Pagoda.i");
                }

                showPagoda = true;
            }

            pulse = 60;

            if (storyProgress < 10 && masterImage == null)
            {
                masterImage = loadImage("/Master.i");
            }

            if (npcImage == null)
            {
                npcImage = loadImage("/NPC.i");
            }

            pulse = 90;

            // Steps 10 to 15 belong to the pagoda floors, so the dungeon tiles are loaded; every
            // other step uses the grassland.
            if (storyProgress >= 10 && storyProgress <= 15)
            {
                loadTiles(2);
            }
            else
            {
                loadTiles(1);
            }

            pulse = 110;

            // Starting map by progress: 0 to 5 go to stage 1, and 6 to 9 or 16 go to stage 3 at
            // entry 30. 10 to 15 go to floor 8, 17 to 21 to stage 4 at entry 41, and 22 to 28 to
            // stage 2 at entry 21.
            if (storyProgress <= 5)
            {
                loadStage(12);
            }
            else if (storyProgress > 9 && storyProgress != 16)
            {
                if (storyProgress <= 15)
                {
                    this.cutsceneTimer = 0;
                    loadTiles(2);
                    loadStage(801);
                }
                else if (storyProgress <= 21)
                {
                    loadStage(41);
                }
                else if (storyProgress <= 26)
                {
                    loadStage(21);
                }
                else if (storyProgress <= 28)
                {
                    loadStage(21);
                }
            }
            else
            {
                loadStage(30);
            }

            pulse = 120;
            hero.frameIndex = 0;
            hero.setOffset(0, 0);
            pulse = 133;

            try
            {
                Hero.loadFrames(1);
            }
            catch (Exception e) {}
        }

        playMusic(1);
    }

    private static void startBattle()
    {
        // Sets up a battle in the arena map: full stamina, HUD images, arena tiles, enemies chosen
        // by story progress, and the hero placed at (91, 151).
        stopAllMusic();
        pulse = 30;
        battleActive = true;
        mapRenderer = new TileMap();
        pulse = 50;
        hero.stamina = 10;

        if (battleSkillsImage == null)
        {
            battleSkillsImage = loadImage("/Battleskills.i");
        }

        if (skills1Image == null)
        {
            skills1Image = loadImage("/Skills1.i");
        }

        if (skills2Image == null)
        {
            skills2Image = loadImage("/Skills2.i");
        }

        if (heartImage == null)
        {
            heartImage = loadImage("/heart.i");
        }

        byte[][] map;
        byte[] walkableTiles;

        // Battles on pagoda floors (stage above 7) use arena map 16 with walkable tiles 1 and 2;
        // outdoor battles use arena map 15 with 0 and 1.
        if (stage > 7)
        {
            map = decodeMap(16);
            walkableTiles = new byte[] {1, 2};
        }
        else
        {
            map = decodeMap(15);
            walkableTiles = new byte[] {0, 1};
        }

        byte[] eventTiles = {10};
        pulse = 90;
        // Enemy slots are placed at five fixed arena positions, slot k at (enemyX[k], enemyY[k]).
        short[] enemyX = {30, 95, 162, 64, 130};
        short[] enemyY = {58, 50, 58, 90, 90};
        selectedSkill = 1;
        monsters = new Monster[5];

        // Enemy count and kind follow the story progress.
        if (storyProgress < 5)
        {
            // Steps 0 to 4 bring 1 to 5 enemies of kind 1, one more per step; steps 5 to 8 bring 1
            // to 4 of kind 2. Example: step 7 gives 7 + 1 - 5 = 3 enemies at (30, 58), (95, 50)
            // and (162, 58).
            for (int index = 0; index < storyProgress + 1; index++)
            {
                monsters[index] = new Monster(enemyX[index], enemyY[index], 176, 220, 8, 1, 0, 10, 1, index, 1);
            }
        }
        else if (storyProgress < 9)
        {
            for (int index = 0; index < storyProgress + 1 - 5; index++)
            {
                monsters[index] = new Monster(enemyX[index], enemyY[index], 176, 220, 8, 1, 0, 10, 2, index, 1);
            }
        }
        else if (storyProgress < 16)
        {
            // Steps 9 to 15 are the single floor boss battles; clearing flag storyProgress removes
            // that floor's boss, floors 8 to 14 using flags 9 to 15.
            aliveFlags[storyProgress] = false;
            monsters[0] = new Monster(enemyX[0], enemyY[0], 176, 220, 8, 1, 0, 10, 3, 0, 1);
        }
        else if (storyProgress < 21)
        {
            // Steps 16 to 20 bring 1 to 5 enemies of kind 4, steps 21 to 25 1 to 5 of kind 5; step
            // 26 one of kind 6 with its own frames, step 27 one of kind 12, clearing flag 26.
            // Later steps create none.
            for (int index = 0; index < storyProgress + 1 - 16; index++)
            {
                monsters[index] = new Monster(enemyX[index], enemyY[index], 176, 220, 8, 1, 0, 10, 4, index, 1);
            }
        }
        else if (storyProgress < 26)
        {
            for (int index = 0; index < storyProgress + 1 - 21; index++)
            {
                monsters[index] = new Monster(enemyX[index], enemyY[index], 176, 220, 8, 1, 0, 10, 5, index, 1);
            }
        }
        else if (storyProgress < 27)
        {
            try
            {
                Monster.loadFrames(5);
            }
            catch (Exception e) {}

            monsters[0] = new Monster(enemyX[0], enemyY[0], 176, 220, 8, 1, 0, 10, 6, 0, 1);
        }
        else if (storyProgress < 28)
        {
            monsters[0] = new Monster(enemyX[0], enemyY[0], 176, 220, 8, 1, 0, 10, 12, 0, 1);
            aliveFlags[26] = false;
        }

        // The first battle and the battle at step 5 open with lesson dialogs.
        if (storyProgress == 0)
        {
            showDialog(34);
            dialogVisible = true;
        }
        else if (storyProgress == 5)
        {
            showDialog(36);
            dialogVisible = true;
        }

        pulse = 110;
        effects = new EffectLayer();
        mapRenderer.init(tileImages, 1, 1, null, 1, 9, 16, 16, map, walkableTiles, eventTiles, null, 50, 176, 220);
        redrawMap = true;
        hero.setOffset(0, 0);
        hero.setPosition(91, 151);
    }

    // Map text: '0'-'9' are tiles 0-9, 'a'-'z' from 10, 'A'-'Z' from 36, anything else is empty (-1).
    private static byte[][] decodeMap(int mapId)
    {
        // Turns a map string into rows of tile values; unknown ids leave the string empty.
        String data = "";

        if (mapId == 1)
        {
            data = "pppppppppppppppppppppijh340hpno200588qrpph320101p2201220024pph00402pp150p002110pph01001p20004pp0p03pph20qrpp010014ppp2mpp2001pp511ij000p301ppqr00p4100pp10pp00ppp4p2qr510pp00pp520ppp000p400ijpppp50000pp010p00ppij5h00120ppp1p0301pp552020000ppppp00040p400100100mpppp1044ij0001100no4pppm004qr55030000342ppp40034qr0003001000pp444400110001120011Kp443444qr5200100055Kpij444qr5552000211pppppppppqrppppppKKpqr";
        }
        else if (mapId == 2)
        {
            if (aliveFlags[26])
            {
                data = "pppppppppppppppp3010001111pp4pp0p5pppppp25p2Kp02pqr4a4p01p0Kp0ppp4444p05p0pp0p444444p0pp0pp214pppppp1pp0pp1qrppppp00pp0pp44pp355001pp0ppp40p0ppqr0pp2pqrp5p0qrp500p0pl2ppp1pp5511p0pl1ppp0ppppppp3pp5540022111100pqrppppllqrpppqr";
            }
            else
            {
                data = "pppppppppppppppp3010001110pp4pp0p5pppppp25p2Kp02pqr4a4p01p0Kp0ppp4444p05p0pp0p444444p0pp0pp204pppppp1pp0pp1qrppppp00pp0pp44pp355001pp0ppp40p0ppqr0pp2pqrp5p0qrp500p0pK2ppp1pp5511p0pK1ppp0ppppppp3pp5540022111100pqrppppKKqrpppqr";
            }
        }
        else if (mapId == 3)
        {
            data = "rqrKK5pppqrppqrqrm888KKppppp001022pppppppp0011000ppqr0011100m5ppp0000ij011pp5004bde401018ppp0ij00ppp80030233h000880000100002p8500002hh000088022044111q5p000020h4000mno2000000qr8p4440010000015no2000000q8pp400020133000220030000q5mij022200020000c720000ijp55500000EFFFFFFG2EFFFFFF8pp001100H555000001000888pm11100qrIij0300000004sugj00005554Jppp000000001774FFFFFFFFFGpppbgsu4000p43K5p5fff550011pgg774400p42K8520044p4000002020000pp05p50110100000000120gstub58pp4de5880100010000076725p540220fbstu30002020004ppp550100007670002111110004pp55p500400000000sttubij4pp5pij044400032223777fg5ppppp5555pp42020110000055ppqrpppppqrphK6Kfffhhhhppqr";
        }
        else if (mapId == 4)
        {
            data = "pppppppKKppppppppp888320mp5pppp328a800105011pp4426222p001qrppp422212p11ppqrppqr1qr2mpp325ppp3qr507010110pp40010a3222a84pp4403272113640ppa4404020p2111pp640m0000p205qrp3320103pp2205ppp122a40p52111pp5p23650p52a40pp55233003p3611ppqr012211p23qrpp0c412qr40025apK0721204400036pK500p104p0qr33pp5m0pp0pp04qr2pqr5005pppm2a80pp5a200030046p5pp2672322337732pp1132220033801ppppppppqrppppqr";
        }
        else if (mapId == 5)
        {
            if (aliveFlags[26])
            {
                data = "pppppp373ppppppppppp50000pppppppp5011105ppppppp11000221145ppFFFFGc005cEFFFFxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxFFFFFG540EFFFFF430001040110552301pp5000pp400pp01400014p5131ppp0123400113ppppppppp474pppppp";
            }
            else
            {
                data = "pppppp373ppppppppppp50000pppppppp5011105ppppppp11000221145ppFFFFGc005cEFFFFxxxxxxBCDxxxxxxxxxxxxyzAxxxxxxxxxxxxyzAxxxxxxxxxxxxyzAxxxxxxFFFFFG540EFFFFF430001040110552301pp5000pp400pp01400014p5131ppp0123400113ppppppppp474pppppp";
            }
        }
        else if (mapId == 6)
        {
            data = "qr55ppppppqrppqppppp58881ppppp660501bstuqrppp7676776667145pppEFG4EFG611111ppH04005H60qr88ppI10000I610stuppJ08810I766763ppEGsttuJ650001pp0153654605440pp0155676604b55pp1qr0011737740pp40400007c5011ppp5544106055ppppqrqrppp66ppppp";
        }
        else if (mapId == 7)
        {
            data = "8777777793397777777861111212222111211116618777777777777781166161111111111211621661611181111111116116626197848777781261166161116261111611612661612161977916216116626221611111161161166299116111111977911662111161111111111116848187977778949777786261611112161121112662616111811977778116616161116111111161166161611162811111611662616118949848446116619797781216197791166111111311161111121697777779777977777779";
        }
        else if (mapId == 8)
        {
            data = "!!!!!!!!!!!dacaaaaf!de211121gfe21111111g1911111191112111122122111111111911111191h21111111i!h123311i!";
        }
        else if (mapId == 9)
        {
            data = "!!!!!!!!!!!dacaabaf!de218821gfe21166111g1111661111112166111191119911191211111112h11188211i!h219911i!";
        }
        else if (mapId == 10)
        {
            data = "!!!!!!!!!!!dacaabaf!de218821gfe21166111g1111988111211116612191977861112111199211h11111111i!h112111i!";
        }
        else if (mapId == 11)
        {
            data = "!!!!!!!!!!!dacaabaf!de218211gfe21161111ge111611211978197791121611111112161121111h16111111i!h977779i!";
        }
        else if (mapId == 12)
        {
            data = "!!!!!!!!!!!dacaabaf!de118812gfe21166121g1221661111111166211111111111119197991291h12111111i!h112211i!";
        }
        else if (mapId == 13)
        {
            data = "!!!!!!!!!!!dacaabaf!de118811gfe11166111g1111661211211166211119779977911111111111h11111121i!h911119i!";
        }
        else if (mapId == 14)
        {
            data = "!!!!!!!!!!!daaaabaf!de112111gfe19111191g1121111111111111112111211121112111111111h19111191i!h112112i!";
        }
        else if (mapId == 15)
        {
            data = "1111111111111mmmmmmmmmmmmmm00000000000mm00001000000mm01001000000mm00001001010mm00001000010mm00000000000mm00000000000mm00000000000mm00100001100mm00000000100mm00010010000mm00000000000mmmmmmmmmmmmmm0000000000000";
        }
        else if (mapId == 16)
        {
            data = "1111111111111333333333333331112111112233111112221113311111111221331111111111133111121111113311111112112331211112211133111111121113312111112111332211211211233121121121123311112211112333333333333331111111111111";
        }

        int position = 0;
        int columns;
        int rows;

        // Sizes by id: 1 and 7 are 20 by 20; 2, 5 and 6 are 15 by 15; 3 is 25 by 25; 8 to 14 are
        // 10 by 10; 15 and 16 are 15 rows of 13; 4 is 25 rows of 15. The string must hold at least
        // rows times columns characters, read row by row.
        if (mapId != 1 && mapId != 7)
        {
            if (mapId != 2 && mapId != 5 && mapId != 6)
            {
                if (mapId == 3)
                {
                    columns = 25;
                    rows = 25;
                }
                else if (mapId > 14)
                {
                    rows = 15;
                    columns = 13;
                }
                else if (mapId > 7)
                {
                    columns = 10;
                    rows = 10;
                }
                else
                {
                    rows = 25;
                    columns = 15;
                }
            }
            else
            {
                columns = 15;
                rows = 15;
            }
        }
        else
        {
            columns = 20;
            rows = 20;
        }

        byte[][] map = new byte[rows][columns];

        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                // Examples: 'c' gives 12, 'B' gives 37, and a character outside the three ranges
                // gives -1.
                if (data.charAt(position) >= '0' && data.charAt(position) <= '9')
                {
                    map[row][column] = (byte) (data.charAt(position) - 48);
                }
                else if (data.charAt(position) >= 'a' && data.charAt(position) <= 'z')
                {
                    map[row][column] = (byte) (data.charAt(position) - 97 + 10);
                }
                else if (data.charAt(position) >= 'A' && data.charAt(position) <= 'Z')
                {
                    map[row][column] = (byte) (data.charAt(position) - 65 + 36);
                }
                else
                {
                    map[row][column] = -1;
                }

                position++;
            }
        }

        return map;
    }

    // Entry 0 is the dialog id, entry 1 the speaker or title, the rest are lines.
    public static void showDialog(int dialogId)
    {
        // Each id replaces the whole dialog array; an id not listed leaves the current dialog
        // unchanged. Key handlers compare entry 0 to move through dialog chains, so the id strings
        // must stay equal to these literals.
        if (dialogId == 1)
        {
            dialog = new String[] {"1", "Wu Kong", "Release me and I will", "do your bidding."};
            return;
        }

        if (dialogId == 2)
        {
            dialog = new String[] {"2", "Sifu", "If I release you, you", "must promise to behave",
                    "and follow my guidance.", "To prove your worth,"};
            return;
        }

        if (dialogId == 3)
        {
            dialog = new String[] {"3", "Wu Kong", "I must do as I was", "bid and rid the", "mountain of all", "tigers."};
            return;
        }

        if (dialogId == 4)
        {
            dialog = new String[] {"4", "Guard", "You may not pass!!", "It is too dangerous", "in this part of the",
                    "forest."};
            return;
        }

        if (dialogId == 5)
        {
            dialog = new String[] {"5", "Ling", "I am so worried!! All", "the other girls have", "gone missing. I'm afraid",
                    "it will happen to me."};
            return;
        }

        if (dialogId == 6)
        {
            dialog = new String[] {"6", "Loong", "You may not pass here.", "It is too dangerous."};
            return;
        }

        if (dialogId == 7)
        {
            dialog = new String[] {"7", "Yu Ping", "My husband says it is", "too dangerous ahead.", "Please listen to him."};
            return;
        }

        if (dialogId == 8)
        {
            dialog = new String[] {"8", "Grandma Fei", "Thank you for subduing", "the pig. I was so", "afraid of being",
                    "kidnapped!"};
            return;
        }

        if (dialogId == 9)
        {
            dialog = new String[] {"9", "Guard", "Sorry, this place is", "off-limits until you", "prove your worth."};
            return;
        }

        if (dialogId == 10)
        {
            dialog = new String[] {"10", "Guard", "We need help in protect", "-ing our village and you",
                    "have proven your worth.", "Please come with me."};
            return;
        }

        if (dialogId == 11)
        {
            dialog = new String[] {"11", "Guard", "The monster in the", "Pagoda has kidnapped", "all the town's girls.",
                    "Please save them!"};
            return;
        }

        if (dialogId == 12)
        {
            dialog = new String[] {"12", "Sifu", "Wu Kong! Ba Xie hides", "in this Pagoda. You", "must subdue him and",
                    "gain his obedience."};
            return;
        }

        if (dialogId == 44)
        {
            dialog = new String[] {"44", "Sifu", "Defeat him to convince", "him to join us."};
            return;
        }

        if (dialogId == 13)
        {
            dialog = new String[] {"13", "Wu Kong", "Yes, Master!"};
            return;
        }

        if (dialogId == 14)
        {
            dialog = new String[] {"14", "Welcome!", "Pagoda Village", "Population: 100"};
            return;
        }

        if (dialogId == 15)
        {
            dialog = new String[] {"15", "Ba Xie", "Stupid monkey! Leave,", "or suffer my fury!"};
            return;
        }

        if (dialogId == 45)
        {
            dialog = new String[] {"45", "Ba Xie", "Still alive? Run,", "little monkey."};
            return;
        }

        if (dialogId == 46)
        {
            dialog = new String[] {"46", "Ba Xie", "Why are you still", "here? Begone!"};
            return;
        }

        if (dialogId == 47)
        {
            dialog = new String[] {"47", "Ba Xie", "You will never", "defeat me, silly", "monkey!"};
            return;
        }

        if (dialogId == 48)
        {
            dialog = new String[] {"48", "Ba Xie", "Does it hurt?", "Ready to give", "up yet?"};
            return;
        }

        if (dialogId == 49)
        {
            dialog = new String[] {"49", "Ba Xie", "Your time is", "almost up. Leave", "while you can!"};
            return;
        }

        if (dialogId == 50)
        {
            dialog = new String[] {"50", "Ba Xie", "So be it. I", "will finish", "you off now!"};
            return;
        }

        if (dialogId == 16)
        {
            dialog = new String[] {"16", "Hung", "She bangs, she bangs", "and she rocks and", "she rocks! I like",
                    "to sing."};
            return;
        }

        if (dialogId == 17)
        {
            dialog = new String[] {"17", "Yu Ying", "Thank you for subduing", "the monster. Now the", "town girls need not",
                    "worry anymore."};
            return;
        }

        if (dialogId == 19)
        {
            dialog = new String[] {"19", "Guard", "Thank you so much", "for your help."};
            return;
        }

        if (dialogId == 20)
        {
            dialog = new String[] {"20", "Xie", "I heard the village", "nearby is also in", "trouble."};
            return;
        }

        if (dialogId == 21)
        {
            dialog = new String[] {"21", "Guard", "I wonder when the", "bridge is going to", "be built. No one can",
                    "cross this river."};
            return;
        }

        if (dialogId == 22)
        {
            dialog = new String[] {"22", "Liu Sha River", "Those who try to", "pass be warned!"};
            return;
        }

        if (dialogId == 23)
        {
            dialog = new String[] {"23", "Graveyard", "Turn around before", "you face the evil", "spirits and the",
                    "walking dead."};
            return;
        }

        if (dialogId == 24)
        {
            dialog = new String[] {"24", "Yoong", "I'm surprised you", "made it through the", "graveyard alive..."};
            return;
        }

        if (dialogId == 25)
        {
            dialog = new String[] {"25", "Mei Mei", "sister has been", "captured by demon", "skeletons. Please", "help me!"};
            return;
        }

        if (dialogId == 26)
        {
            dialog = new String[] {"26", "Guard", "Be careful around", "these parts."};
            return;
        }

        if (dialogId == 27)
        {
            dialog = new String[] {"27", "Little Sword", "I'm starving!", "It's so hard to", "get food nowadays..."};
            return;
        }

        if (dialogId == 28)
        {
            dialog = new String[] {"28", "Eldar Village", "Welcome!", "Population: 50"};
            return;
        }

        if (dialogId == 29)
        {
            dialog = new String[] {"29", "Guard", "Watch your back."};
            return;
        }

        if (dialogId == 30)
        {
            dialog = new String[] {"30", "Wu Kong", "Uhm, who's grave", "is this?"};
            return;
        }

        if (dialogId == 31)
        {
            dialog = new String[] {"31", "Wu Kong", "Praise the Heavens! We", "can finally cross the", "river and continue",
                    "our journey"};
            return;
        }

        if (dialogId == 32)
        {
            dialog = new String[] {"32", "GAME OVER", "You have failed your", "master and your", "journey to the",
                    "west is a big", "failure."};
            return;
        }

        if (dialogId == 33)
        {
            dialog = new String[] {"33", "Congratulations!", "You continue your", "journey after", "defeating all",
                    "enemies."};
            return;
        }

        if (dialogId == 34)
        {
            dialog = new String[] {"34", "Lesson 1:", "Finish off all", "enemies while", "avoiding their", "lethal blow."};
            return;
        }

        if (dialogId == 35)
        {
            dialog = new String[] {"35", "Congratulations!", "You receive a new", "skill: Shield Wall!",
                    "Press keypad 7 to", "toggle between", "skills in combat"};
            return;
        }

        if (dialogId == 51)
        {
            dialog = new String[] {"51", "Congratulations!", "You receive a new", "skill: Lay on Hands!",
                    "Press keypad 7 to", "toggle between skills", "in combat."};
            return;
        }

        if (dialogId == 52)
        {
            dialog = new String[] {"52", "Congratulations!", "You receive a new", "skill: Scorch!", "Press keypad 7 to",
                    "toggle between", "skills in combat."};
            return;
        }

        if (dialogId == 36)
        {
            dialog = new String[] {"36", "Lesson 2:", "Shield Wall protects", "you from harm. Use", "it to defend yourself",
                    "and run through", "enemies without", "taking damage."};
            return;
        }

        if (dialogId == 37)
        {
            dialog = new String[] {"37", "Lesson 3:", "Lay on Hands heals you", "of all damage taken and",
                    "restores your health.", "Use it when your", "health is low."};
            return;
        }

        if (dialogId == 38)
        {
            // This long text relies on the tighter full-panel layout that drawDialog uses for id
            // 38.
            dialog = new String[] {"38", "You get a new hero!", "Ba Xie has joined your", "group after his defeat.",
                    "Ba Xie's poison aura", "when activated will", "poison all those that", "come into melee with",
                    "him. His damage aura", "does double damage to", "all enemies and his", "arcane missiles",
                    "unleashes arcane hell", "at range. Use him well.", "Press keypad 9 to", "toggle between heroes",
                    "on the main map."};
            return;
        }

        if (dialogId == 39)
        {
            dialog = new String[] {"39", "Lesson 4", "Scorch is a range", "attack that burns", "the enemy. Use it",
                    "to fight from a", "distance."};
            return;
        }

        if (dialogId == 40)
        {
            dialog = new String[] {"40", "Press keypad 7 to", "toggle between heroes", "on the main map."};
            return;
        }

        if (dialogId == 41)
        {
            dialog = new String[] {"41", "Wu Kong", "Hmm, I should clear", "the graveyard of all", "evil to gain the",
                    "villagers' trust."};
            return;
        }

        if (dialogId == 42)
        {
            dialog = new String[] {"42", "Wu Jing", "You shall not pass this", "river alive!!!"};
            return;
        }

        if (dialogId == 43)
        {
            dialog = new String[] {"43", "Sifu", "your first task is to", "rid these mountains of", "tigers."};
            return;
        }

        if (dialogId == 60)
        {
            // Story texts 60 and 61 have no id or title entries; screen 3 prints every entry as a
            // text line, starting with the first.
            dialog = new String[] {"Monkey King Episode One", "The journey begins! Wu", "Kong has been sentenced",
                    "to imprisonment in Five", "Finger Mountain as", "punishment for him", "destroying the heavenly",
                    "palace. After 500 years", "of solitude, a monk", "called Sifu Tong Sam Chong",
                    "has sought out Wu Kong to", "help him defeat Wu Jing,", "the legendary cannibal",
                    "that terrorizes the land."};
            return;
        }

        if (dialogId == 61)
        {
            dialog = new String[] {"After much adversity,", "Wu Kong is finally freed,", "or so he thought. The",
                    "price of freedom does", "not come lightly. You", "will have to follow me",
                    "in my journey to the West,", "Wu Kong. And so the monk", "and his newfound disciple",
                    "set out on their journey", "to the West to seek and", "fulfill their destinies.",
                    "But that is a story for", "another time."};
        }
    }

    private static void toggleSound()
    {
        try
        {
            // introMusic.soundOn is read as the shared sound state; the labels name the state
            // after the toggle, and music is stopped before the players are toggled off.
            if (introMusic.soundOn)
            {
                stopAllMusic();
                mainMenuItems[7] = "Sound Off";
                pauseMenuItems[2] = "Sound Off";
            }
            else
            {
                mainMenuItems[7] = "Sound On";
                pauseMenuItems[2] = "Sound On";
            }

            introMusic.toggleSound();
            attackSound.toggleSound();
            backgroundMusic.toggleSound();
            castSound1.toggleSound();
            castSound2.toggleSound();
            gameOverSound.toggleSound();
            hitSound.toggleSound();
            wonSound.toggleSound();

            // On the map the background music restarts, so turning sound on there plays it at
            // once.
            if (gameState == 90)
            {
                stopAllMusic();
                playMusic(1);
            }

            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void stopAllMusic()
    {
        // Puts every player back into its stopped state, so only one sound plays at a time.
        introMusic.reset();
        attackSound.reset();
        backgroundMusic.reset();
        castSound1.reset();
        castSound2.reset();
        gameOverSound.reset();
        hitSound.reset();
        introMusic.reset();
        wonSound.reset();
    }

    public static void playMusic(int track)
    {
        // Tracks: 0 intro, 1 map background, 2 and 3 the two cast sounds, 4 hit, 5 attack, 6 game
        // over, 7 win. The background is started with 100 where each other sound gets 1; an
        // unknown track only stops the music.
        stopAllMusic();

        if (track == 0)
        {
            introMusic.replay(1);
            return;
        }

        if (track == 1)
        {
            backgroundMusic.replay(100);
            return;
        }

        if (track == 2)
        {
            castSound1.replay(1);
            return;
        }

        if (track == 3)
        {
            castSound2.replay(1);
            return;
        }

        if (track == 4)
        {
            hitSound.replay(1);
            return;
        }

        if (track == 5)
        {
            attackSound.replay(1);
            return;
        }

        if (track == 6)
        {
            gameOverSound.replay(1);
            return;
        }

        if (track == 7)
        {
            wonSound.replay(1);
        }
    }

    public final void showNotify()
    {
        // Called when the canvas becomes visible again: the timer resumes, and on the map the
        // background music restarts.
        paused = false;
        this.repaint();

        if (gameState == 90)
        {
            stopAllMusic();
            playMusic(1);
        }
    }

    public final void hideNotify()
    {
        // Called when the canvas is hidden: the timer stops updating and all music stops.
        paused = true;
        this.repaint();
        stopAllMusic();
    }

    // Bitmap font text; font 1 small, 2 medium, 3 large; align 0 left, 1 centre, 2 right.
    private void drawString(Graphics graphics, String text, int x, int y, int font, int align, int width)
    {
        // A negative width counts as positive, because the main-menu animation passes its signed
        // width; 3 pixels are trimmed from any width above 3.
        if (width < 0)
        {
            width = -width;
        }

        if (width > 3)
        {
            width -= 3;
        }

        // Right alignment moves the anchor one pixel left, so the text ends one pixel before x.
        if (align == 2)
        {
            x--;
        }

        int anchorX = x;
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startX = x;
        int length = text.length();

        // First pass sums the advances to get the text width. Example: "AB" in font 2 is 7 + 7 =
        // 14 pixels, so centred at 88 it starts at 81.
        for (int index = 0; index < length; index++)
        {
            x += charWidth(text.charAt(index), font);
        }

        int drawX;

        if (align == 0)
        {
            drawX = startX;
        }
        else if (align == 1)
        {
            drawX = startX - (x - startX) / 2;
        }
        else
        {
            drawX = startX - (x - startX);
        }

        for (int index = 0; index < text.length(); index++)
        {
            int glyph = charIndex(text.charAt(index));
            int advance = charWidth(text.charAt(index), font);

            if (font == 1)
            {
                // Each glyph is drawn through a clip of one cell; the sheet is shifted so glyph
                // g's cell, at row g / 10 and column g % 10, falls into it.
                graphics.setClip(drawX, y, 7, 7);
            }
            else if (font == 2)
            {
                graphics.setClip(drawX, y, 9, 9);
            }
            else
            {
                graphics.setClip(drawX, y, 10, 11);
            }

            // Example: 'M' is glyph 12, row 1 and column 2, so in font 2 the sheet is drawn at
            // (drawX - 18, y - 9).
            int row = glyph / 10;

            // Only glyphs inside the given width are drawn.
            if (drawX > anchorX - width / 2 && drawX + advance < anchorX + width / 2 && align == 1 || drawX + advance < anchorX + width && align == 0
                    || drawX > anchorX - width && align == 2)
            {
                if (font == 1)
                {
                    graphics.drawImage(smallFont, drawX - (glyph - 10 * row) * 7, y - 7 * row, Graphics.TOP | Graphics.LEFT);
                }
                else if (font == 2)
                {
                    graphics.drawImage(mediumFont, drawX - (glyph - 10 * row) * 9, y - 9 * row, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    graphics.drawImage(largeFont, drawX - (glyph - 10 * row) * 10, y - 11 * row, Graphics.TOP | Graphics.LEFT);
                }
            }

            // The pen advances even for glyphs left out by the width test, so the spacing stays
            // right.
            drawX += advance;
        }

        // Restores a clip at the origin with the earlier width and height.
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    private static int charWidth(char character, int font)
    {
        // Fixed advances per character in pixels: small font mostly 6, medium 7, large 6, with
        // narrow and wide characters listed; an unknown font gives 0, so its text takes no space.
        if (font == 1)
        {
            if (character == '@')
            {
                return 8;
            }

            if (character != 'Q' && character != 'q')
            {
                if (character != '[' && character != ']' && character != '/')
                {
                    if (character != 'I' && character != 'i' && character != '1' && character != ':' && character != '.' && character != '\'' && character != '!'
                            && character != ',')
                    {
                        if (character == ' ')
                        {
                            return 5;
                        }

                        return 6;
                    }

                    return 2;
                }

                return 3;
            }

            return 7;
        }

        if (font == 2)
        {
            if (character == '@')
            {
                return 9;
            }

            if (character != 'Q' && character != 'q')
            {
                if (character != '[' && character != ']' && character != '/')
                {
                    if (character != 'I' && character != 'i' && character != '1' && character != ':' && character != '.' && character != '\'' && character != '!'
                            && character != ',')
                    {
                        if (character == ' ')
                        {
                            return 5;
                        }

                        return 7;
                    }

                    return 3;
                }

                return 4;
            }

            return 8;
        }

        if (font == 3)
        {
            // Large font classes: 'W', 'w' and '@' are 10; the next lists give 9, 8, 7 and 5; 'I',
            // 'i', ':', '.' and '!' are 4; everything else 6.
            if (character != 'W' && character != 'w' && character != '@')
            {
                if (character != 'A' && character != 'a' && character != 'G' && character != 'g' && character != 'H' && character != 'h' && character != 'M' && character != 'm'
                        && character != 'N' && character != 'n' && character != 'O' && character != 'o' && character != 'Q' && character != 'q' && character != '#')
                {
                    if (character != 'B' && character != 'b' && character != 'C' && character != 'c' && character != 'D' && character != 'd' && character != 'K'
                            && character != 'k' && character != 'P' && character != 'p' && character != 'R' && character != 'r' && character != 'U' && character != 'u'
                            && character != 'Y' && character != 'y' && character != '0' && character != '&')
                    {
                        if (character != 'E' && character != 'e' && character != 'F' && character != 'f' && character != 'L' && character != 'l' && character != 'V'
                                && character != 'v' && character != 'X' && character != 'x' && character != '4' && character != '6' && character != '9'
                                && character != '*')
                        {
                            if (character != 'J' && character != 'j' && character != '1' && character != '\'' && character != ',')
                            {
                                if (character != 'I' && character != 'i' && character != ':' && character != '.' && character != '!')
                                {
                                    return 6;
                                }

                                return 4;
                            }

                            return 5;
                        }

                        return 7;
                    }

                    return 8;
                }

                return 9;
            }

            return 10;
        }

        return 0;
    }

    // Glyph position in the font sheets, ten glyphs per row.
    private static int charIndex(char character)
    {
        // Letters of both cases share glyphs 0 to 25, digits 1 to 9 take 26 to 34 and '0' takes
        // 35, punctuation 36 to 49, and anything else, including space, falls to 50. Example: 'm'
        // gives 12 and '7' gives 32.
        if (character >= 'A' && character <= 'Z')
        {
            return character - 65;
        }

        if (character >= 'a' && character <= 'z')
        {
            return character - 97;
        }

        if (character >= '1' && character <= '9')
        {
            return character - 49 + 26;
        }

        if (character == '0')
        {
            return 35;
        }

        if (character == ':')
        {
            return 36;
        }

        if (character == '-')
        {
            return 37;
        }

        if (character == '(')
        {
            return 38;
        }

        if (character == ')')
        {
            return 39;
        }

        if (character == '.')
        {
            return 40;
        }

        if (character == '/')
        {
            return 41;
        }

        if (character == '&')
        {
            return 42;
        }

        if (character != '"' && character != '\'')
        {
            if (character == '@')
            {
                return 44;
            }

            if (character == '!')
            {
                return 45;
            }

            if (character == ',')
            {
                return 46;
            }

            if (character == '?')
            {
                return 47;
            }

            if (character == '*')
            {
                return 48;
            }

            if (character == '#')
            {
                return 49;
            }

            return 50;
        }

        return 43;
    }
}
