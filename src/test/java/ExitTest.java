import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Job 15: Exit shows the exit screen, then the MIDlet ends itself.
 */
public class ExitTest extends GameTestBase
{
    @Test
    public void exitShowsTheExitScreenThenEndsTheMidlet() throws Exception
    {
        // The host's own MIDletBridge, not this class loader's copy, knows the running MIDlet.
        final Method context = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge").getMethod("getMIDletContext", MIDlet.class);
        assertNotNull(context.invoke(null, midlet));
        toMainMenu();
        GameScreen.menuIndex = 4;
        press(-5);
        waitState(20);
        waitFor("the MIDlet to end", new Condition()
        {
            public boolean holds()
            {
                try
                {
                    return context.invoke(null, midlet) == null;
                }
                catch (Exception e)
                {
                    return false;
                }
            }
        });
        int tick = GameScreen.tick;
        GameScreen.sleep(300);
        assertEquals("the game loop has stopped", tick, GameScreen.tick);
    }
}
