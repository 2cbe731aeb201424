/*
 * Runs the per-update behaviour and drawing of enemy sprites on the GameScreen map, in a fighting
 * mode (1) and a patrol mode. loadResources must run first: it reads seven palette/index resource
 * pairs and builds a 7 by 6 frame table, and loadFrames points the shared currentFrames at one row
 * of it, so every monster draws from the same row. In fighting mode, update chases or wanders,
 * tests contact with the hero, with the other monsters and with six effect slots, and changes
 * health, timers and the hero's stamina; draw then shows the frame, a health bar and effect slots.
 * In patrol mode the monster moves back and forth and, on touching the hero, sets
 * GameScreen.startBattle. mode and type are static, so the last value stored governs every
 * instance.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends Sprite {
    /**
     * Shared by every instance and reassigned by loadFrames, so switching rows changes the frames
     * drawn for all monsters at once.
     */
    public static Image[] currentFrames;

    /**
     * Static, so each constructor call overwrites it for every instance; 1 selects the fighting
     * logic in update and draw, any other value the patrol logic.
     */
    public static int mode;
    /**
     * Static like mode; the constructor, loadResources and the transformation in update all
     * overwrite it, and update and draw read it for every instance.
     */
    public static int type;
    /**
     * Per-instance copy of the type argument; in patrol mode 3 means back and forth along x and 2
     * along y.
     */
    public int direction;
    /**
     * Starts at 3 for type 1 and 6 otherwise; draw scales both to a full-width health bar.
     */
    public int health;
    /**
     * This monster's slot in GameScreen.monsters and GameScreen.aliveFlags; the monster-overlap
     * test in update skips it.
     */
    public int index;
    /**
     * flashTimer and hurtTimer count down once per update; while nonzero, draw shows effect slots
     * 6/7 or 14/15, flashTimer turns effect hits back on the hero, and hurtTimer doubles contact
     * damage.
     */
    public int flashTimer;
    public int hurtTimer;
    /**
     * While nonzero the monster takes no damage and update toggles stopped on each call, so draw
     * skips every other frame.
     */
    public int invulnerableTimer = 0;
    /**
     * Counted down by draw, not by update, from 11 to 0 while the transformation effect plays.
     */
    public int dyingTimer;
    /**
     * 1 allows the random transformation in update; set on every update for type 6 and by an
     * effect hit on types 7 to 11, and cleared when a transformation starts.
     */
    public int chaseFlag;
    /**
     * Countdown between reinforcements for types 12 and 13, restored to 150 after each spawn step.
     */
    public int spawnDelay;
    /**
     * Set to 4 after touching another monster; the move is reversed while it is still positive
     * after its per-move decrement, which gives three reversed updates (3, 2, 1).
     */
    public int bounceCount;
    public boolean turnPending;
    /**
     * Patrol countdown; the direction flips when it drops below 0.
     */
    public int moveTimer = 10;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * One row per resource pair, in the same order as the frameTable rows built from them.
     */
    public static byte[][] spritePalettes = new byte[7][];
    public static byte[][] spriteIndexData = new byte[7][];
    
    /**
     * Reinforcements already placed, 0 to 4; it is reset only by loadResources.
     */
    public static int spawnCount;
    /**
     * 0 until the first reinforcement, which therefore ignores spawnDelay.
     */
    public static int bossSpawned = 0;

    /**
     * Seven rows of six frames; loadFrames picks the row that is shown.
     */
    public static Image[][] frameTable;

    public Monster() { }

    public Monster(int x, int y, int screenWidth, int screenHeight, int figureId, int animInterval, int insetX, int insetY,
                   int type, int index, int mode) {

        super(currentFrames, 0, 1, 2, figureId, animInterval, x, y, 0, 0, 12, screenWidth, screenHeight, 0, insetX, insetY);

        // Assigning the static type changes it for every existing monster, and the health check
        // below reads the value just stored; direction keeps a per-instance copy.
        this.type = type;
        this.direction = type;

        if (Monster.type == 1) {
            health = 3;
        } else {
            health = 6;
        }

        this.mode = mode;
        spawnDelay = 150;

        // A patrolling monster with direction 3 starts moving 2 px per update along x, and one
        // with direction 2 along y; other directions start still.
        if (mode == 2) {
            if (this.direction == 3) {
                this.offsetX = 2;
            } else if (this.direction == 2) {
                this.offsetY = 2;
            }
            this.frameIndex = 0;
        }

        this.index = index;
        this.turnPending = true;
    }

    /**
     * Maps a type to a frameTable row: 1 to 0, 6 to 1, 4 to 2, 3 to 3, 2 to 4, 7 to 5, 5 to 6; any
     * other value leaves currentFrames unchanged.
     */
    public static void loadFrames(int type) throws IOException {
        if (type == 1) {
            currentFrames = frameTable[0];
        } else if (type == 6 || type == 4 || type == 3 || type == 2 || type == 7 || type == 5) {
            int currentFrameTableIndex = 0;

            if (type == 6) {
                currentFrameTableIndex = 1;
            } else if (type == 4) {
                currentFrameTableIndex = 2;
            } else if (type == 3) {
                currentFrameTableIndex = 3;
            } else if (type == 2) {
                currentFrameTableIndex = 4;
            } else if (type == 7) {
                currentFrameTableIndex = 5;
            } else if (type == 5) {
                currentFrameTableIndex = 6;
            }
            currentFrames = frameTable[currentFrameTableIndex];
        }
    }

    /**
     * Must run before loadFrames or draw, since frameTable is null until here. Row 0 takes frames
     * 0 to 3, 8 and 13 of its resource pair, and the other rows take frames 0 to 5; it ends by
     * selecting row 1 through loadFrames(6).
     */
    public static void loadResources() throws IOException {
        type = 1;
        spawnCount = 0;
        currentFrames = new Image[6];

        frameTable = new Image[7][6];

        spritePalettes[0] = PngEncoder.readResource("/Hero2.p");
        spriteIndexData[0] = PngEncoder.readResource("/Hero2.d");
        spritePalettes[1] = PngEncoder.readResource("/Enemy1.p");
        spriteIndexData[1] = PngEncoder.readResource("/Enemy1.d");
        spritePalettes[2] = PngEncoder.readResource("/Enemy2.p");
        spriteIndexData[2] = PngEncoder.readResource("/Enemy2.d");
        spritePalettes[3] = PngEncoder.readResource("/Enemy10.p");
        spriteIndexData[3] = PngEncoder.readResource("/Enemy10.d");
        spritePalettes[4] = PngEncoder.readResource("/Enemy3.p");
        spriteIndexData[4] = PngEncoder.readResource("/Enemy3.d");
        spritePalettes[5] = PngEncoder.readResource("/Hero3.p");
        spriteIndexData[5] = PngEncoder.readResource("/Hero3.d");
        spritePalettes[6] = PngEncoder.readResource("/Whitebone.p");
        spriteIndexData[6] = PngEncoder.readResource("/Whitebone.d");

        for (int i = 0; i < 4; i++) {
            frameTable[0][i] = PngEncoder.buildImage(26, 25, 39, spriteIndexData[0], spritePalettes[0], 0, 0, i, 0);
        }

        frameTable[0][4] = PngEncoder.buildImage(26, 25, 39, spriteIndexData[0], spritePalettes[0], 0, 0, 8, 0);
        frameTable[0][5] = PngEncoder.buildImage(26, 25, 39, spriteIndexData[0], spritePalettes[0], 0, 0, 13, 0);

        for (int i = 0; i < 6; i++) {
            frameTable[1][i] = PngEncoder.buildImage(26, 25, 28, spriteIndexData[1], spritePalettes[1], 0, 0, i, 0);
        }

        for (int i = 0; i < 6; i++) {
            frameTable[2][i] = PngEncoder.buildImage(26, 25, 17, spriteIndexData[2], spritePalettes[2], 0, 0, i, 0);
        }

        for (int i = 0; i < 6; i++) {
            frameTable[3][i] = PngEncoder.buildImage(26, 25, 20, spriteIndexData[3], spritePalettes[3], 0, 0, i, 0);
        }

        for (int i = 0; i < 6; i++) {
            frameTable[4][i] = PngEncoder.buildImage(26, 25, 16, spriteIndexData[4], spritePalettes[4], 0, 0, i, 0);
        }

        for (int i = 0; i < 6; i++) {
            frameTable[5][i] = PngEncoder.buildImage(26, 25, 28, spriteIndexData[5], spritePalettes[5], 0, 0, i, 0);
        }

        for (int i = 0; i < 6; i++) {
            frameTable[6][i] = PngEncoder.buildImage(26, 25, 21, spriteIndexData[6], spritePalettes[6], 0, 0, i, 0);
        }

        loadFrames(6);
    }

    /**
     * Returns 1 only in fighting mode after health has fallen below 1, having parked the sprite at
     * -100,-100; every other path returns 0. The timers count down in any game state, but movement
     * and contact run only while GameScreen.gameState is 91.
     */
    public final int update() {
        if (mode == 1) {
            int groundResult = 0;

            // With invulnerableTimer at 10 the sequence is stopped true, false, true and so on;
            // once it reaches 0, stopped is forced false.
            if(invulnerableTimer != 0 && !stopped) {
                stopped = true;
            } else {
                stopped = false;
            }

            if(--invulnerableTimer < 0) {
                invulnerableTimer = 0;
            }

            if(flashTimer != 0) {
                flashTimer--;
            }

            if(hurtTimer != 0) {
                hurtTimer--;
            }

            if(health < 1) {
                setPosition(-100, -100);
                return 1;
            } else if(GameScreen.gameState == 91) {
                // Chasers clear and rebuild their offsets on every update, so they step along one
                // axis per update toward the hero; if the randomly chosen axis already matches the
                // hero's coordinate, the other axis is used. Type 1 steps 2 px and the others 3
                // px.
                if(type == 1 || type == 7 || type == 2 || type == 8 || type == 3 || type == 9) {
                    offsetX = 0;
                    offsetY = 0;

                    groundResult = Math.abs(random.nextInt() % 2);

                    if(groundResult == 0 && GameScreen.hero.x == x) {
                        groundResult = 1;
                    } else if(groundResult == 1 && GameScreen.hero.y == y) {
                        groundResult = 0;
                    }

                    if(groundResult == 0) {
                        if(type == 1 || type == 4) {
                            if(GameScreen.hero.x > x) {
                                offsetX += 2;
                            } else {
                                offsetX -= 2;
                            }
                        } else {
                            if(GameScreen.hero.x > x) {
                                offsetX = 3;
                            } else {
                                offsetX = -3;
                            }
                        }

                        // A 1 px gap cannot be closed by a 2 or 3 px step, so the coordinate snaps
                        // to the hero's instead.
                        if(GameScreen.hero.x - x == 1 || GameScreen.hero.x - x == -1) {
                            x = GameScreen.hero.x;
                        }
                    } else {
                        if(type == 1 || type == 4) {
                            if(GameScreen.hero.y > y) {
                                offsetY += 2;
                            } else {
                                offsetY -= 2;
                            }
                        } else {
                            if(GameScreen.hero.y > y) {
                                offsetY = 3;
                            } else {
                                offsetY = -3;
                            }
                        }

                        if(GameScreen.hero.y - y == 1 || GameScreen.hero.y - y == -1) {
                            y = GameScreen.hero.y;
                        }
                    }

                    if(type == 3 || type == 9) {
                        // Each idle timer has a 1 in 50 chance per update to start, and then runs
                        // for 40 updates.
                        if(Math.abs(random.nextInt() % 50) == 0 && flashTimer == 0) {
                            flashTimer = 40;
                        }

                        if(Math.abs(random.nextInt() % 50) == 0 && hurtTimer == 0) {
                            hurtTimer = 40;
                        }
                    }
                } else if(type == 4 || type == 10 || type == 5 || type == 11 || type == 12 || type == 13) {
                    // Wanderers keep their velocity until both offsets are 0, then draw a new one.
                    // Math.abs(r % 6 + 1) spans 0 to 6 (for example, r % 6 = -5 gives 4, and -1
                    // gives 0), Math.abs(r % 4 + 5) spans 2 to 8, and each axis gets a random
                    // sign.
                    if(offsetX == 0 && offsetY == 0) {
                        groundResult = Math.abs(random.nextInt() % 2);

                        int tempOffsetX = 0;
                        int tempOffsetY = 0;
                        int tempValue = 0;

                        if(type == 4 || type == 10) {
                            tempOffsetX = Math.abs(random.nextInt() % 6 + 1);
                        } else {
                            tempOffsetX = Math.abs(random.nextInt() % 4 + 5);
                        }

                        if(groundResult == 0) {
                            offsetX = tempOffsetX;
                        } else {
                            offsetX = -tempOffsetX;
                        }

                        tempValue = Math.abs(random.nextInt() % 2);

                        if(type == 4 || type == 10) {
                            tempOffsetY = Math.abs(random.nextInt() % 6 + 1);
                        } else {
                            tempOffsetY = Math.abs(random.nextInt() % 4 + 5);
                        }

                        if(tempValue == 0) {
                            offsetY = tempOffsetY;
                        } else {
                            offsetY = -tempOffsetY;
                        }
                    }

                    // Reinforcements are type 13 monsters placed in slots 1 to 4 at the listed
                    // points. The first appears at once, then one more each time spawnDelay runs
                    // out, until spawnCount reaches 4. Building one also sets the static type to
                    // 13 and mode to 1.
                    if(type == 12 || type == 13) {
                        if(spawnDelay != 0 && bossSpawned == 1) {
                            spawnDelay--;
                        } else {
                            short[] spawnXs = {30, 95, 162, 64, 130};
                            short[] spawnYs = {58, 50, 58, 90, 90};

                            // && binds tighter than ||, so while bossSpawned is 0 a spawn happens
                            // whatever the count and delay.
                            if(spawnCount < 4 && spawnDelay == 0 || bossSpawned == 0) {
                                GameScreen.monsters[spawnCount + 1] = new Monster(spawnXs[spawnCount + 1],
                                                                                 spawnYs[spawnCount + 1], width, height,
                                                                                 8, 1, 0, 10, 13, spawnCount + 1, 1);
                                spawnCount++;
                            }

                            spawnDelay = 150;
                            bossSpawned = 1;
                        }
                    }
                } else if(type == 6) {
                    chaseFlag = 1;
                }

                // Only types 6 to 11 can transform; on a 1 in 50 chance the monster becomes a
                // random type from 7 to 11 and starts dyingTimer, whose countdown in draw swaps
                // the frame row partway through.
                if(chaseFlag == 1 && type > 5 && type < 12) {
                    int randomValue = Math.abs(random.nextInt() % 50);

                    if(dyingTimer == 0 && randomValue == 0) {
                        type = 7 + Math.abs(random.nextInt() % 5);
                        dyingTimer = 11;
                        chaseFlag = 0;
                    }
                }

                // Moving up alternates frames 2 and 3, moving down alternates 0 and 1, and standing
                // still toggles within the current pair.
                if(offsetY < 0) {
                    if(frameIndex % 2 == 0) {
                        frameIndex = 3;
                    } else {
                        frameIndex = 2;
                    }
                } else if(offsetY > 0) {
                    if(frameIndex % 2 == 0) {
                        frameIndex = 1;
                    } else {
                        frameIndex = 0;
                    }
                } else {
                    if(frameIndex == 0) {
                        frameIndex = 1;
                    } else if(frameIndex == 1) {
                        frameIndex = 0;
                    } else if(frameIndex == 2) {
                        frameIndex = 3;
                    } else if(frameIndex == 3) {
                        frameIndex = 2;
                    }
                }

                // Contact holds when either hero side (inset by hero.insetX/2) is inside the
                // monster box, narrowed by its own insetX/2 per side and starting insetY down, and
                // either the hero's hero.insetY line or its bottom band falls within it.
                if((GameScreen.hero.x + GameScreen.hero.insetX / 2 >= x + insetX / 2 && GameScreen.hero.x +
                         GameScreen.hero.insetX / 2 <= x + width - insetX / 2) && (GameScreen.hero.y +
                         GameScreen.hero.insetY >= y + insetY && GameScreen.hero.y + GameScreen.hero.insetY
                         <= y + height) || (GameScreen.hero.x + GameScreen.hero.insetX / 2 >= x + insetX / 2 &&
                         GameScreen.hero.x + GameScreen.hero.insetX / 2 <= x + width - insetX / 2) &&
                         (GameScreen.hero.y + GameScreen.hero.height - 8 >= y + insetY && GameScreen.hero.y +
                         GameScreen.hero.height <= y + height) || (GameScreen.hero.x + GameScreen.hero.width -
                         GameScreen.hero.insetX / 2 >= x + insetX / 2 && GameScreen.hero.x + GameScreen.hero.width -
                         GameScreen.hero.insetX / 2 <= x + width - insetX / 2) && (GameScreen.hero.y + GameScreen.hero.insetY
                         >= y + insetY && GameScreen.hero.y + GameScreen.hero.insetY <= y + height) ||
                         (GameScreen.hero.x + GameScreen.hero.width - GameScreen.hero.insetX / 2 >= x + insetX / 2 &&
                         GameScreen.hero.x + GameScreen.hero.width - GameScreen.hero.insetX / 2 <=
                         x + width - insetX / 2) && (GameScreen.hero.y + GameScreen.hero.height - 8 >=
                         y + insetY && GameScreen.hero.y + GameScreen.hero.height <= y + height)) {

                    // The hero is hurt only when neither side is in a cooldown and the hero is not
                    // attacking. Knockback is 4 px per axis along the monster's current motion,
                    // with a zero offset counting as positive. An attacking hero of heroType 2
                    // instead takes 1 health off the monster.
                    if(GameScreen.hero.hitTimer == 0 && invulnerableTimer == 0 && GameScreen.hero.attackTimer == 0) {
                        GameScreen.hero.hitTimer = 10;

                        if(hurtTimer != 0) {
                            GameScreen.hero.stamina -= 2;
                        } else {
                            GameScreen.hero.stamina -= 1;
                        }

                        int xEscape = 0;
                        int yEscape = 0;

                        if(offsetX < 0) {
                            xEscape = -4;
                        } else {
                            xEscape = 4;
                        }

                        if(offsetY < 0) {
                            yEscape = -4;
                        } else {
                            yEscape = 4;
                        }

                        GameScreen.hero.knockback(xEscape, yEscape);
                    } else if(GameScreen.hero.attackTimer != 0 && Hero.heroType == 2 && invulnerableTimer == 0) {
                        invulnerableTimer = 10;
                        health--;
                    }

                    // Touching the hero shows frames 4 and 5, alternating per update; the walking
                    // step above leaves 4 and 5 untouched when offsetY is 0, so a stationary
                    // monster stays in this pair.
                    if(frameIndex != 4 && frameIndex != 5) {
                        frameIndex = 5;
                    } else if(frameIndex == 4 || frameIndex == 5) {
                        if(frameIndex % 2 == 0) {
                            frameIndex += 1;
                        } else {
                            frameIndex -= 1;
                        }
                    }
                }

                int i = 0;

                // only effect slots 0, 1, 10, 11, 20 and 21 are checked
                while(i < 30) {
                    int flameX = GameScreen.effects.xs[i];
                    int flameY = GameScreen.effects.ys[i];

                    // Same four-point test as the hero check, with each effect box inset 10 px per
                    // side. offsetX and offsetY are single values shared by every slot.
                    if(flameX + 10 >= x && flameX + 10 <= x + width && flameY + 10 >= y &&
                        flameY + 10 <= y + height || flameX + 10  >= x && flameX + 10 <= x + width &&
                        flameY + GameScreen.effects.offsetY - 10 >= y && flameY + GameScreen.effects.offsetY - 10 <=
                        y + height || flameX + GameScreen.effects.offsetX - 10 >= x &&
                        flameX + GameScreen.effects.offsetX - 10 <= x + width && flameY + 10 >= y && flameY + 10 <=
                        y + height || flameX + GameScreen.effects.offsetX - 10 >= x && flameX + GameScreen.effects.offsetX
                        - 10 <= x + width && flameY + GameScreen.effects.offsetY - 10 >= y && flameY +
                        GameScreen.effects.offsetY - 10 <= y + height) {

                        if(invulnerableTimer == 0) {
                            // For types 7 to 11 the extra test reduces to chaseFlag != 1, so such
                            // a monster takes no damage from its first effect hit: the hit sets
                            // chaseFlag and switches every monster to frame row 6.
                            if(type >= 7 && type <= 11 && (chaseFlag != 1 || type <= 5 || type >= 12)) {
                                chaseFlag = 1;

                                try {
                                    loadFrames(5);
                                } catch(Exception ex) { }
                            } else {
                                if(invulnerableTimer == 0) {
                                    if(flashTimer == 0) {
                                        // Damage is 2 while the hero's effectTimer runs and
                                        // heroType is 2, otherwise 1; oneHitKillCheat makes it
                                        // fatal.
                                        if(GameScreen.hero.effectTimer != 0 && Hero.heroType == 2) {
                                            health -= 2;
                                        } else {
                                            health--;
                                        }

                                        if(GameScreen.oneHitKillCheat) {
                                            health = 0;
                                        }

                                        // Setting the timer blocks hits from the remaining effect
                                        // slots in this loop and for about the next 10 updates.
                                        invulnerableTimer = 10;
                                    } else {
                                        // A flashing monster turns the hit back: the hero loses 1
                                        // stamina and its hitTimer restarts, while the monster
                                        // takes no damage.
                                        if(flashTimer != 0) {
                                            GameScreen.hero.hitTimer = 10;
                                            GameScreen.hero.stamina -= 1;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(i == 0) {
                        i = 1;
                    } else if(i == 1) {
                        i = 10;
                    } else if(i == 10) {
                        i = 11;
                    } else if(i == 11) {
                        i = 20;
                    } else if(i == 20) {
                        i = 21;
                    } else {
                        // Any value past 21 jumps to 33, which ends the loop.
                        i = 33;
                    }
                }

                // Types 1 to 3 reverse on each update while invulnerable, so they back off after
                // being hit; because their offsets are rebuilt every update, the flips do not
                // build up.
                if(invulnerableTimer != 0 && (type == 1 || type == 2 || type == 3)) {
                    offsetX = -offsetX;
                    offsetY = -offsetY;
                }

                if(offsetX != 0 || offsetY != 0) {
                    int xPosition = x;
                    int yPosition = y;

                    // The count keeps falling below 0; only positive values reverse the move.
                    bounceCount--;

                    if(bounceCount > 0) {
                        offsetX = -offsetX;
                        offsetY = -offsetY;
                    }

                    xPosition += offsetX;
                    yPosition += offsetY;

                    // groundResult is reused here for the tile value. A blocked tile cancels the
                    // whole move rather than sliding along one axis; wanderers then draw a new
                    // velocity (0 to 5 px for types 4 and 10, 2 to 8 px for the others) for the
                    // next update.
                    if((groundResult = GameScreen.mapRenderer.getHitTile(xPosition, yPosition, width, height)) !=
                        GameScreen.mapRenderer.blockedMarker) {

                        setPosition(xPosition, yPosition);
                    } else {
                        if(type == 4 || type == 5 || type == 10 || type == 11 || type == 12 || type == 13) {
                            groundResult = Math.abs(random.nextInt() % 2);

                            int tempOffsetX = 0;
                            int tempOffsetY = 0;
                            int tempValue = 0;

                            if(type == 4 || type == 10) {
                                tempOffsetX = Math.abs(random.nextInt() % 5 + 1);
                            } else {
                                tempOffsetX = Math.abs(random.nextInt() % 4 + 5);
                            }

                            if(groundResult == 0) {
                                offsetX = tempOffsetX;
                            } else {
                                offsetX = -tempOffsetX;
                            }

                            tempValue = Math.abs(random.nextInt() % 2);

                            if(type == 4 || type == 10) {
                                tempOffsetY = Math.abs(random.nextInt() % 5 + 1);
                            } else {
                                tempOffsetY = Math.abs(random.nextInt() % 4 + 5);
                            }

                            if(tempValue == 0) {
                                offsetY = tempOffsetY;
                            } else {
                                offsetY = -tempOffsetY;
                            }
                        } else {
                            turnPending = true;
                        }
                    }

                    if(type == 4 || type == 5 || type == 10 || type == 11 || type == 12 || type == 13) { }
                    else {
                        // Only non-wanderers push apart. If any corner of another monster in slots
                        // 0 to 4 lies inside this box, this monster steps back by its own offset
                        // and starts the bounce count.
                        for(int e = 0; e < 5; e++) {
                            if(GameScreen.monsters[e] != null && e != index) {
                                int enemyX = GameScreen.monsters[e].x;
                                int enemyY = GameScreen.monsters[e].y;
                                int enemyWidth = GameScreen.monsters[e].width;
                                int enemyHeight = GameScreen.monsters[e].height;

                                if((enemyX >= x && enemyX <= x + width) && (enemyY >= y && enemyY <= y + height) ||
                                        (enemyX >= x && enemyX <= x + width) && (enemyY + enemyHeight >= y &&
                                        enemyY + enemyHeight <= y + height) || (enemyX + enemyWidth >= x &&
                                        enemyX + enemyWidth <= x + width) && (enemyY >= y && enemyY <= y + height)
                                        || (enemyX + enemyWidth >= x && enemyX + enemyWidth <= x + width) &&
                                        (enemyY + enemyHeight >= y && enemyY + enemyHeight <= y + height)) {

                                    setPosition(x - offsetX, y - offsetY);
                                    bounceCount = 4;
                                }
                            }
                        }
                    }

                    // No code in this class clears turnPending, so once set the tile stop
                    // applies on every moving update.
                    if(turnPending && (type != 4 && type != 5) && (type != 10 && type != 11) &&
                        (type != 12 && type != 13)) {

                        offsetX = GameScreen.mapRenderer.stopAtTileX(x, width, offsetX);
                        offsetY = GameScreen.mapRenderer.stopAtTileY(y, height, offsetY);
                    }
                }
            }

            return 0;
        } else {
            // Every delay updates the frame flips within its even/odd pair. With delay at
            // 0 the frame never changes.
            if(offsetX != 0 || offsetY != 0) {
                if(delay > 0) {
                    if(--delayLeft <= 0) {
                        delayLeft = delay;

                        if(frameIndex % 2 == 1) {
                            frameIndex--;
                        } else {
                            frameIndex++;
                        }
                    }
                }
            }

            int xPosition = x;
            int yPosition = y;

            // Reversal runs only while gameState is 90, but the move below applies in every state.
            // The direction flips every 11 updates, so with offsetX 2 the monster covers 22 px
            // each way (20 px on the first leg); no tile or monster checks are made in this mode.
            if(GameScreen.gameState == 90 && (offsetX != 0 || offsetY != 0)) {
                if(direction < 4) {
                    if(--moveTimer < 0) {
                        moveTimer = 10;

                        if(direction == 3) {
                            offsetX = -offsetX;
                        } else if(direction == 2) {
                            offsetY = -offsetY;
                        }
                    }
                }
            }

            xPosition += offsetX;
            yPosition += offsetY;

            setPosition(xPosition, yPosition);

            // On any edge overlap with the hero, the monster clears its aliveFlags slot and
            // stops. It is parked at -1000,-1000 so it cannot trigger again, and the next stage is
            // requested.
            if(((GameScreen.hero.y >= yPosition && GameScreen.hero.y <= yPosition + height) ||
                (GameScreen.hero.y + GameScreen.hero.height >= yPosition &&
                GameScreen.hero.y + GameScreen.hero.height <= yPosition + height)) &&
                ((GameScreen.hero.x >= xPosition && GameScreen.hero.x <= xPosition + width) ||
                (GameScreen.hero.x + GameScreen.hero.width >= xPosition &&
                GameScreen.hero.x + GameScreen.hero.width <= xPosition + width))) {

                GameScreen.aliveFlags[index] = false;
                stop();
                setPosition(-1000, -1000);
                GameScreen.startBattle = true;
            }

            return 0;
        }
    }

    /**
     * In fighting mode the monster is drawn only on calls where stopped is false, so an
     * invulnerable monster blinks; the effect slots and dyingTimer also change only on those
     * visible calls. Screen positions come from mapRenderer.spriteScreenX and spriteScreenY,
     * relative to the hero.
     */
    public final void draw(Graphics graphics) {
        if (mode == 1) {
            if(!stopped) {
                int xPosition = 0;
                int yPosition = 0;
                
                xPosition = GameScreen.mapRenderer.spriteScreenX(GameScreen.hero.x, x, width);
                yPosition = GameScreen.mapRenderer.spriteScreenY(GameScreen.hero.y, y, height) - 2;
                
                // The clip is reset to 176 by 208 because the bar lies outside the sprite box that
                // is clipped below. The bar is a black 24 by 3 box 4 px above the sprite with a 22
                // px white track.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0, 0, 0);

                if(type != 1) {
                    graphics.fillRect(xPosition, yPosition - 4, 24, 3);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(xPosition + 1, yPosition - 4 + 1, 22, 1);
                    graphics.setColor(252, 101, 101);
                    // Fill is health*4-2, so 6 health fills all 22 px and 1 health fills 2 px.
                    graphics.fillRect(xPosition + 1, yPosition - 4 + 1, health * 4 - 2, 1);
                } else {
                    graphics.fillRect(xPosition, yPosition - 4, 24, 3);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(xPosition + 1, yPosition - 4 + 1, 22, 1);
                    graphics.setColor(252, 101, 101);
                    // Type 1 doubles the scale to health*8-2, so its 3 health also fills 22 px,
                    // and 1 health fills 6 px.
                    graphics.fillRect(xPosition + 1, yPosition - 4 + 1, health * 2 * 4 - 2, 1);
                }

                graphics.setClip(xPosition, yPosition, width, height);
                graphics.drawImage(currentFrames[frameIndex], xPosition, yPosition,
                                   Graphics.TOP | Graphics.LEFT);

                // Effect slots are placed from the monster's own x and y, not from the screen
                // position above. Each pair swaps with its timer's parity so the two images
                // alternate, and slots 6/7 sit 25 px above slots 14/15. Outside their timers the
                // slots are parked at -100,-100.
                if(GameScreen.gameState == 91 && flashTimer != 0) {
                    if(flashTimer % 2 == 0) {
                        GameScreen.effects.setPosition(x - 2, y - 4 - 25, 6);
                        GameScreen.effects.setPosition(-100, -100, 7);
                    } else {
                        GameScreen.effects.setPosition(x - 2, y - 4 - 25, 7);
                        GameScreen.effects.setPosition(-100, -100, 6);
                    }
                } else if(GameScreen.gameState == 91) {
                    GameScreen.effects.setPosition(-100, -100, 6);
                    GameScreen.effects.setPosition(-100, -100, 7);
                }

                if(GameScreen.gameState == 91 && hurtTimer != 0) {
                    if(hurtTimer % 2 == 0) {
                        GameScreen.effects.setPosition(x - 2, y - 4, 14);
                        GameScreen.effects.setPosition(-100, -100, 15);
                    } else {
                        GameScreen.effects.setPosition(x - 2, y - 4, 15);
                        GameScreen.effects.setPosition(-100, -100, 14);
                    }
                } else if(GameScreen.gameState == 91) {
                    GameScreen.effects.setPosition(-100, -100, 14);
                    GameScreen.effects.setPosition(-100, -100, 15);
                }

                // Over 11 visible draws, slot 3 shows at 11, 10, 3 and 2, slot 4 at 9, 8, 5 and 4,
                // and slot 5 at 7 and 6, and 1 hides all three. At 7 and 6 the frame row is
                // swapped by type: 7 to row 1, 8 to row 4, 9 to row 0, 10 to row 3, 11 to row 2.
                if(GameScreen.gameState == 91 && dyingTimer != 0) {
                    if(dyingTimer == 11 || dyingTimer == 10 || dyingTimer == 3 || dyingTimer == 2) {
                        GameScreen.effects.setPosition(x - 2, y - 4, 3);
                        GameScreen.effects.setPosition(-100, -100, 5);
                        GameScreen.effects.setPosition(-100, -100, 4);
                        dyingTimer--;
                    } else if(dyingTimer == 9 || dyingTimer == 8 || dyingTimer == 5 || dyingTimer == 4) {
                        GameScreen.effects.setPosition(x - 2, y - 4, 4);
                        GameScreen.effects.setPosition(-100, -100, 5);
                        GameScreen.effects.setPosition(-100, -100, 3);
                        dyingTimer--;
                    } else if(dyingTimer == 7 || dyingTimer == 6) {
                        GameScreen.effects.setPosition(x - 2, y - 4, 5);
                        GameScreen.effects.setPosition(-100, -100, 4);
                        GameScreen.effects.setPosition(-100, -100, 3);

                        switch(type - 6) {
                            case 1: {
                                try {
                                    loadFrames(6);
                                } catch(Exception ex) { }
                            }
                            break;

                            case 2: {
                                try {
                                    loadFrames(2);
                                } catch(Exception ex) { }
                            }
                            break;

                            case 3: {
                                try {
                                    loadFrames(1);
                                } catch(Exception ex) { }
                            }
                            break;

                            case 4: {
                                try {
                                    loadFrames(3);
                                } catch(Exception ex) { }
                            }
                            break;

                            case 5: {
                                try {
                                    loadFrames(4);
                                } catch(Exception ex) { }
                            }
                            break;

                            case 6: {
                                try {
                                    loadFrames(5);
                                } catch(Exception ex) { }
                            }
                            break;
                        }

                        dyingTimer--;
                    } else if(dyingTimer == 1) {
                        GameScreen.effects.setPosition(-100, -100, 5);
                        GameScreen.effects.setPosition(-100, -100, 4);
                        GameScreen.effects.setPosition(-100, -100, 3);
                        dyingTimer--;
                    }
                }
            }
        } else {
            // Patrol mode draws only while gameState is 90, with no health bar or effects.
            if(!stopped && GameScreen.gameState == 90) {
                int xPosition = 0;
                int yPosition = 0;
                
                xPosition = GameScreen.mapRenderer.spriteScreenX(GameScreen.hero.x, x, width);
                yPosition = GameScreen.mapRenderer.spriteScreenY(GameScreen.hero.y, y, height) - 2;

                graphics.setClip(xPosition, yPosition, width, height);
                graphics.drawImage(currentFrames[frameIndex], xPosition, yPosition,
                                   Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
