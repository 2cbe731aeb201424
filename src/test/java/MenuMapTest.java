/*
 * Drives the main menu, the start of a new game and free movement on stage 1 by key presses,
 * checking menuIndex, dialog ids, the mountain scene and the hero's position. menuStep presses one
 * key only once the menu bar is idle (menuItemWidth 100), then waits for the bar to start moving
 * and to settle again, so each step lands on one item before the next assert reads menuIndex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 2 to 4: the main menu, a new game and exploring the map.
 */
public class MenuMapTest extends GameTestBase
{
    private static void menuStep(int key)
    {
        waitMenuIdle();
        press(key);
        waitFor("menu to move", new Condition()
        {
            public boolean holds()
            {
                return game().menuItemWidth != 100;
            }
        });
        waitMenuIdle();
    }

    /**
     * From New Game the steps land on Instruction, Exit and back to New Game, never on Load Game
     * with no save; -3 goes the other way round, to Exit.
     */
    @Test
    public void mainMenuCyclesAndSkipsLoadGameWithoutSave()
    {
        toMainMenu();
        assertEquals(1, GameScreen.menuIndex);
        menuStep(-4);
        assertEquals("Instruction", GameScreen.mainMenuItems[GameScreen.menuIndex]);
        menuStep(-4);
        menuStep(-4);
        assertEquals("Exit", GameScreen.mainMenuItems[GameScreen.menuIndex]);
        menuStep(-4);
        assertEquals("New Game", GameScreen.mainMenuItems[GameScreen.menuIndex]);
        menuStep(-3);
        assertEquals("Exit", GameScreen.mainMenuItems[GameScreen.menuIndex]);
    }

    @Test
    public void newGameShowsIntroDialogsThenMountainThenFreeMovement()
    {
        toMainMenu();
        GameScreen.menuIndex = 1;
        press(-5);
        // Each -5 moves to the next intro dialog (1, 2, 43); after the last one the mountain scene
        // shows and movement keys are ignored until it ends.
        waitState(90);
        assertEquals(1, GameScreen.stage);
        assertTrue(GameScreen.dialogVisible);
        assertSame("1", GameScreen.dialog[0]);
        press(-5);
        assertSame("2", GameScreen.dialog[0]);
        press(-5);
        assertSame("43", GameScreen.dialog[0]);
        press(-5);
        assertFalse(GameScreen.dialogVisible);
        assertTrue(GameScreen.showMountain);
        int x = GameScreen.hero.x;
        press(-4);
        assertEquals("keys wait for the mountain scene", x, GameScreen.hero.x);
        waitMountainSceneEnd();
        press(-4);
        waitHeroStill();
        // One tap moves one 16 px tile.
        assertEquals(x + 16, GameScreen.hero.x);
    }

    @Test
    public void exploringWalksRunsIsBlockedAndMeetsTheNpc()
    {
        newGameToFreeMovement();
        Hero hero = GameScreen.hero;
        assertEquals(219, hero.x);
        // From x 219 a tap walks to 235, and the next tap is stopped by the wall.
        press(-4);
        waitHeroStill();
        assertEquals("a tap walks one tile", 235, hero.x);
        press(-4);
        waitHeroStill();
        assertEquals("the wall stops the hero", 235, hero.x);
        // keyRepeated after keyPressed counts as a held key, and sets offsetX to -8 at once.
        game().keyPressed(-3);
        game().keyRepeated(-3);
        assertEquals("a held key runs", -8, hero.offsetX);
        game().keyReleased(-3);
        waitHeroStill();
        assertTrue(hero.x < 235);
        // Beside the villager at column 18, row 16.
        hero.setPosition(267, 247);
        // Stepping toward the villager shows dialog 4 instead of moving the hero.
        press(-4);
        waitDialog("4");
        assertEquals(267, hero.x);
    }
}
