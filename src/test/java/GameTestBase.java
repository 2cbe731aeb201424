import static org.junit.Assert.fail;

import org.junit.runner.RunWith;

/**
 * Helpers shared by the tests that drive the running game: keys go to the game canvas as the
 * phone sends them, and waits poll the game's state instead of sleeping for a fixed time.
 */
@RunWith(EmulatorRunner.class)
public abstract class GameTestBase
{
    public static MainMidlet midlet;

    public interface Condition
    {
        boolean holds();
    }

    protected static GameScreen game()
    {
        waitFor("game screen built", new Condition()
        {
            public boolean holds()
            {
                return midlet.game != null;
            }
        });
        return midlet.game;
    }

    protected static void waitFor(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            GameScreen.sleep(20);
        }
    }

    /** Waits until the game is in state and accepts keys (no wipe running). */
    protected static void waitState(final int state)
    {
        final GameScreen game = game();
        waitFor("state " + state + " (now " + GameScreen.gameState + ")", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.gameState == state && game.transitionSize >= 220;
            }
        });
    }

    /** Waits until the main menu bar is idle, so the menu takes keys. */
    protected static void waitMenuIdle()
    {
        final GameScreen game = game();
        waitFor("menu idle", new Condition()
        {
            public boolean holds()
            {
                return game.menuItemWidth == 100;
            }
        });
    }

    protected static void press(int keyCode)
    {
        game().keyPressed(keyCode);
        game().keyReleased(keyCode);
    }

    /** Waits until the hero stands still on the map, or on the battle arena. */
    protected static void waitHeroStill()
    {
        waitFor("hero to stop", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.hero.offsetX == 0 && GameScreen.hero.offsetY == 0;
            }
        });
    }

    /** From wherever the game is to the idle main menu: a key on the title, else the game's own switch. */
    protected static void toMainMenu()
    {
        final GameScreen game = game();
        waitFor("the title or a later screen", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.gameState > 11 && GameScreen.gameState != 30 && GameScreen.gameState != 31 || GameScreen.gameState == 11 && game.menuItemWidth == 100;
            }
        });
        if (GameScreen.gameState == 11)
        {
            press(53);
        }
        else if (GameScreen.gameState != 12)
        {
            game.switchState(12);
        }
        waitState(12);
        waitMenuIdle();
    }

    /** From wherever the game is, through the main menu's New Game to free movement on stage 1. */
    protected static void newGameToFreeMovement()
    {
        toMainMenu();
        GameScreen.menuIndex = 1;
        press(-5);
        waitState(90);
        for (int i = 0; i < 3; i++)
        {
            press(-5);
        }
        waitMountainSceneEnd();
    }

    /** Waits until the mountain scene after the intro dialogs is over and keys move the hero. */
    protected static void waitMountainSceneEnd()
    {
        final GameScreen game = game();
        waitFor("the mountain scene to end", new Condition()
        {
            public boolean holds()
            {
                return game.cutsceneTimer == 0 && !GameScreen.showMountain;
            }
        });
    }

    protected static void waitStage(final int stage)
    {
        waitFor("stage " + stage, new Condition()
        {
            public boolean holds()
            {
                return GameScreen.stage == stage;
            }
        });
    }

    /** Waits for the dialog with the id literal the game shows. */
    protected static void waitDialog(final String id)
    {
        waitFor("dialog " + id, new Condition()
        {
            public boolean holds()
            {
                return GameScreen.dialogVisible && GameScreen.dialog[0] == id;
            }
        });
    }

    /** From the map, asks for a battle at the given progress and waits until it is fought. */
    protected static void battleAt(int progress)
    {
        if (GameScreen.gameState != 90)
        {
            newGameToFreeMovement();
        }
        GameScreen.storyProgress = progress;
        GameScreen.startBattle = true;
        waitState(91);
        if (GameScreen.dialogVisible)
        {
            press(-5);
        }
    }

    protected static void winBattle()
    {
        for (int i = 0; i < 5; i++)
        {
            if (GameScreen.monsters[i] != null)
            {
                GameScreen.monsters[i].health = 0;
            }
        }
        waitDialog("33");
    }
}
