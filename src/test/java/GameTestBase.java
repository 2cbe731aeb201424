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
}
