/*
 * Drives the running game through battles and checks the rules they rest on: a touched map monster
 * starting a battle whose win returns the hero to the saved map spot, skill selection and casting
 * gated by wins, charge and hero type, the enemies and arena built for each story progress,
 * one-time victory counting with its reward dialogs, game over, and contact damage between hero,
 * monsters and effects. Each test reaches a battle through the GameTestBase helpers, which send
 * key codes to the game canvas and poll the static GameScreen fields. Several tests set
 * GameScreen.paused while they write fields and call game methods by hand, and clear it before
 * they end. Hero.heroType, the cheat flags and paused are put back after a test changes them,
 * since every test in the emulator shares these statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Job 5: battle, and the rules it rests on.
 */
public class BattleTest extends GameTestBase
{
    /** Walks the hero up into the first map monster of stage 1 and waits for the battle. */
    private static void walkIntoFirstMonster()
    {
        newGameToFreeMovement();
        GameScreen.hero.setPosition(37, 73);
        press(-1);
        // waitState also waits for transitionSize to reach 220, so keys pressed after it reach the
        // battle rather than a running wipe.
        waitState(91);
    }

    /**
     * Follows one battle from the map to its end: the single enemy, skill 2 still locked, and a
     * win that counts one step of progress and puts the hero back at savedHeroX and savedHeroY.
     */
    @Test
    public void touchingAMonsterStartsABattleWonBackToTheMapWhereItBegan()
    {
        walkIntoFirstMonster();
        // The flag is already false when the battle opens, so it is cleared on entry, not on
        // winning.
        assertFalse("the map monster is beaten", GameScreen.aliveFlags[0]);
        assertEquals(1, GameScreen.stage);
        Monster enemy = GameScreen.monsters[0];
        assertNotNull(enemy);
        assertNull(GameScreen.monsters[1]);
        assertEquals(10, GameScreen.hero.stamina);
        // Dialog 34 opens the battle; the first -5 only closes it, so the second -5 below is what
        // attacks.
        waitDialog("34");
        press(-5);
        assertFalse(GameScreen.dialogVisible);

        press(-5);
        waitFor("the attack frame", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.hero.frameIndex >= 8;
            }
        });
        // Key 55 is Canvas.KEY_NUM7, which cycles skills; at this progress the next skill is
        // locked, so the selection stays at 1.
        press(55);
        assertEquals("skill 2 is locked before 5 wins", 1, GameScreen.selectedSkill);

        // Writing health 0 lets the game's own victory path run: dialog 33, and storyProgress goes
        // from 0 to 1.
        enemy.health = 0;
        waitDialog("33");
        assertEquals(1, GameScreen.storyProgress);
        press(-5);
        waitState(90);
        assertEquals(1, GameScreen.stage);
        assertEquals(GameScreen.savedHeroX, GameScreen.hero.x);
        assertEquals(GameScreen.savedHeroY, GameScreen.hero.y);
        // Slot 0 is only emptied on the return to the map, while aliveFlags[0] was cleared at the
        // start.
        assertNull("the beaten monster is gone", GameScreen.monsters[0]);
    }

    /**
     * Checks skill selection and casting with the game paused, reading the results straight after
     * each press.
     */
    @Test
    public void skillsCastAndCycleByProgressChargeAndHero()
    {
        battleAt(0);
        GameScreen.paused = true;
        GameScreen game = game();
        // The asserts follow press with no wait, so the key handlers change selectedSkill and
        // lastAttackType in keyPressed even while paused.
        press(55);
        assertEquals(1, GameScreen.selectedSkill);
        press(-5);
        assertEquals("skill 1 casts at once", 1, GameScreen.lastAttackType);
        // lastAttackType is reset after each cast so that a later 0 shows that no cast happened.
        GameScreen.lastAttackType = 0;

        // Progress 5 unlocks skill 2, and 20 is a full charge, the value the final wait expects.
        GameScreen.storyProgress = 5;
        game.skillCharge = 20;
        press(55);
        assertEquals(2, GameScreen.selectedSkill);
        assertEquals("a change empties the charge", 0, game.skillCharge);
        press(-5);
        assertEquals("skill 2 needs a full charge", 0, GameScreen.lastAttackType);
        game.skillCharge = 20;
        press(-5);
        assertEquals(2, GameScreen.lastAttackType);
        assertEquals(0, game.skillCharge);
        GameScreen.lastAttackType = 0;
        // At progress 5 the cycle goes from 2 back to 1, skipping the locked skill 3.
        press(55);
        assertEquals("skill 3 waits for 16 wins", 1, GameScreen.selectedSkill);

        // At progress 26 all four skills are open: three presses from 1 reach 4 and a fourth wraps
        // to 1.
        GameScreen.storyProgress = 26;
        press(55);
        press(55);
        press(55);
        assertEquals(4, GameScreen.selectedSkill);
        press(55);
        assertEquals(1, GameScreen.selectedSkill);

        // skillCharge is 0 here because casting skill 2 emptied it, so only the hero type decides
        // whether skill 3 casts.
        GameScreen.selectedSkill = 3;
        press(-5);
        assertEquals("the first hero's skill 3 needs a charge", 0, GameScreen.lastAttackType);
        Hero.heroType = 2;
        press(-5);
        assertEquals("the second hero's skill 3 needs none", 3, GameScreen.lastAttackType);
        Hero.heroType = 1;
        GameScreen.lastAttackType = 0;

        // With allSkillsCheat on at progress 0, two presses from 1 land on 3, so locked skills are
        // no longer skipped.
        GameScreen.storyProgress = 0;
        GameScreen.allSkillsCheat = true;
        GameScreen.selectedSkill = 1;
        press(55);
        press(55);
        assertEquals("the cheat unlocks every skill", 3, GameScreen.selectedSkill);
        GameScreen.allSkillsCheat = false;

        // Unpaused, the charge emptied by the last cast refills on its own until it reaches 20.
        GameScreen.paused = false;
        waitFor("the charge to fill", new Condition()
        {
            public boolean holds()
            {
                return game().skillCharge == 20;
            }
        });
    }

    /**
     * Calls the private static startBattle by reflection for each row of battles, then checks the
     * arena and stage-dependent tiles.
     */
    @Test
    public void battleBuildsTheEnemiesAndArenaOfTheProgress() throws Exception
    {
        battleAt(0);
        GameScreen.paused = true;
        GameScreen.gameState = 31;
        java.lang.reflect.Method build = GameScreen.class.getDeclaredMethod("startBattle");
        build.setAccessible(true);
        // progress, enemies, type, health
        int[][] battles = {{3, 4, 1, 3}, {7, 3, 2, 6}, {12, 1, 3, 6}, {18, 3, 4, 6}, {23, 3, 5, 6}, {26, 1, 6, 6}, {27, 1, 12, 6}};
        // Row {7, 3, 2, 6}: at progress 7 three of the five monster slots are filled, each with
        // health 6, and the static Monster.type is 2 for the whole battle.
        for (int b = 0; b < battles.length; b++)
        {
            GameScreen.storyProgress = battles[b][0];
            // Stamina is dropped to 2 before each call, so reading 10 afterwards shows that
            // startBattle refills it.
            GameScreen.hero.stamina = 2;
            build.invoke(null);
            int count = 0;
            for (int i = 0; i < 5; i++)
            {
                if (GameScreen.monsters[i] != null)
                {
                    count++;
                    assertEquals(battles[b][3], GameScreen.monsters[i].health);
                }
            }
            assertEquals("enemies at progress " + battles[b][0], battles[b][1], count);
            assertEquals(battles[b][2], Monster.type);
            assertEquals(1, Monster.mode);
            assertEquals(10, GameScreen.hero.stamina);
            assertEquals(91, GameScreen.hero.x);
            assertEquals(151, GameScreen.hero.y);
        }
        // The rows at progress 12 and 26 have left those aliveFlags false, so starting those
        // battles marks their boss beaten.
        assertFalse("the floor boss is marked beaten", GameScreen.aliveFlags[12]);
        assertFalse(GameScreen.aliveFlags[26]);
        // The arena is 13 columns by 15 rows, with tile 0 as its first walkable tile.
        assertEquals(13, GameScreen.mapRenderer.colCount);
        assertEquals(15, GameScreen.mapRenderer.rowCount);
        assertEquals(0, GameScreen.mapRenderer.walkableTiles[0]);
        // Stage 8 gives a different walkable-tile list from stage 1's.
        GameScreen.stage = 8;
        build.invoke(null);
        assertEquals("pagoda floors fight on arena 16", 2, GameScreen.mapRenderer.walkableTiles[1]);
        GameScreen.stage = 1;
        GameScreen.storyProgress = 5;
        build.invoke(null);
        // assertSame holds because equal string literals are interned to one object.
        assertSame("36", GameScreen.dialog[0]);
        // Hides the dialog and sets state 91 again, so the game is left as a plain running battle
        // before it is unpaused.
        GameScreen.dialogVisible = false;
        GameScreen.gameState = 91;
        GameScreen.paused = false;
    }

    /**
     * For progress 4 and 25, a win raises storyProgress by one, and after dialog 33 the reward
     * dialog 35 or 52 shows before the map returns.
     */
    @Test
    public void victoryCountsOnceAndHandsOutItsRewards()
    {
        int[] progress = {4, 25};
        String[] rewards = {"35", "52"};
        for (int r = 0; r < rewards.length; r++)
        {
            battleAt(progress[r]);
            winBattle();
            assertEquals(progress[r] + 1, GameScreen.storyProgress);
            // The 300 ms wait gives the game loop time to count the victory a second time, which
            // the next assert rules out.
            GameScreen.sleep(300);
            assertEquals("a victory counts once", progress[r] + 1, GameScreen.storyProgress);
            press(-5);
            waitDialog(rewards[r]);
            press(-5);
            waitState(90);
        }
        GameScreen.aliveFlags[15] = true;
        // The win at progress 15 leads through dialogs 51 and 38 to stage 3, with the hero at
        // (203, 247).
        battleAt(15);
        winBattle();
        press(-5);
        waitDialog("51");
        press(-5);
        waitDialog("38");
        press(-5);
        waitFor("the village", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.gameState == 90 && GameScreen.stage == 3;
            }
        });
        assertEquals(203, GameScreen.hero.x);
        assertEquals(247, GameScreen.hero.y);
    }

    @Test
    public void aBeatenHeroGetsGameOverThenTheMainMenu()
    {
        // Zero stamina in battle brings dialog 32, and closing it leads to state 12, the state
        // toMainMenu ends in.
        battleAt(0);
        GameScreen.hero.stamina = 0;
        waitDialog("32");
        press(-5);
        waitState(12);
    }

    @Test
    public void monsterContactHurtsTheHeroAndEffectsHurtTheMonster()
    {
        battleAt(0);
        GameScreen.paused = true;
        Hero hero = GameScreen.hero;
        Monster enemy = GameScreen.monsters[0];
        // Both stand on the hero's arena start (91, 151), so update finds them touching.
        enemy.setPosition(91, 151);
        hero.setPosition(91, 151);
        // One update: stamina goes from 10 to 9, hitTimer is set to 10, and the hero is pushed 4
        // px on each axis; only the distance is checked, not the direction.
        enemy.update();
        assertEquals("contact costs 1", 9, hero.stamina);
        assertEquals(10, hero.hitTimer);
        assertEquals("knocked back 4 px per axis", 4, Math.abs(hero.x - 91));
        assertEquals(4, Math.abs(hero.y - 151));
        // hitTimer is still running, so a second touch costs nothing.
        enemy.update();
        assertEquals("the hit timer guards the hero", 9, hero.stamina);

        hero.hitTimer = 0;
        hero.setPosition(enemy.x, enemy.y);
        // A monster with hurtTimer set costs 2 on contact: 9 to 7.
        enemy.hurtTimer = 40;
        enemy.update();
        assertEquals("a hurting monster costs 2", 7, hero.stamina);

        hero.hitTimer = 0;
        // With attackTimer running and heroType 2, contact costs the hero nothing and takes the
        // monster's health down by one to 2, setting invulnerableTimer to 10.
        hero.attackTimer = 10;
        Hero.heroType = 2;
        hero.setPosition(enemy.x, enemy.y);
        enemy.update();
        Hero.heroType = 1;
        hero.attackTimer = 0;
        assertEquals("the second hero's aura guards and hurts", 7, hero.stamina);
        assertEquals(2, enemy.health);
        assertEquals(10, enemy.invulnerableTimer);

        // Moves the hero away so only the effect touches the monster, and zeroes invulnerableTimer
        // so the hit is not ignored.
        hero.setPosition(20, 40);
        enemy.invulnerableTimer = 0;
        GameScreen.effects.setPosition(enemy.x, enemy.y, 0);
        enemy.update();
        assertEquals("an effect hurts the monster", 1, enemy.health);
        enemy.invulnerableTimer = 0;
        // With flashTimer set, the effect's hit goes to the hero instead (7 to 6), and the monster
        // keeps its 1 health.
        enemy.flashTimer = 40;
        GameScreen.effects.setPosition(enemy.x, enemy.y, 0);
        enemy.update();
        assertEquals("a flashing monster turns the hit on the hero", 6, hero.stamina);
        assertEquals(1, enemy.health);
        enemy.flashTimer = 0;
        GameScreen.oneHitKillCheat = true;
        GameScreen.effects.setPosition(enemy.x, enemy.y, 0);
        enemy.update();
        GameScreen.oneHitKillCheat = false;
        assertEquals("the cheat kills at once", 0, enemy.health);
        // Parks the effect off the arena so it cannot touch anything once the game runs again.
        GameScreen.effects.setPosition(-100, -100, 0);

        // Knockback stays on the arena: not past its top left corner, nor onto its wall.
        hero.setPosition(-5, -9);
        // From (-5, -9) a push of (-4, -4) is refused on both axes; the hero is not clamped to 0
        // but stays where he was.
        hero.knockback(-4, -4);
        assertEquals(-5, hero.x);
        assertEquals(-9, hero.y);
        hero.setPosition(27, 23);
        // At (27, 23) a push of (4, -4) also leaves both coordinates unchanged.
        hero.knockback(4, -4);
        assertEquals(27, hero.x);
        assertEquals(23, hero.y);
        GameScreen.paused = false;
    }
}
