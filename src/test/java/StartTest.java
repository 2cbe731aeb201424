import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest extends GameTestBase
{
    @Test
    public void splashLeadsToTitleThenMainMenuOnNewGame()
    {
        waitState(11);
        assertNull("the splash is released once the title shows", midlet.loadingScreen);
        waitMenuIdle();
        press(53);
        waitState(12);
        assertEquals(1, GameScreen.menuIndex);
        assertEquals("New Game", GameScreen.mainMenuItems[GameScreen.menuIndex]);
    }

    @Test
    public void aResumeAfterAPauseKeepsTheRunningGame() throws Exception
    {
        toMainMenu();
        GameScreen game = game();
        midlet.pauseApp();
        midlet.startApp();
        assertSame(game, midlet.game);
        assertSame(game, midlet.display.getCurrent());
        assertEquals(12, GameScreen.gameState);
    }

    @Test
    public void aSoundThePhoneCannotPlayIsSkipped()
    {
        game();
        new LoopingSoundPlayer("/Hit.mid", "audio/amr").replay(1);
    }
}
