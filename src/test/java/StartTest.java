import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
}
