import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 13: uploading the last time from Best Times to the score server stand-in, which runs as its
 * README starts it.
 */
public class UploadTest extends GameTestBase
{
    private Process server;
    private final List<String> console = new ArrayList<String>();

    @Before
    public void startServer() throws Exception
    {
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "8765").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread reader = new Thread()
        {
            public void run()
            {
                try
                {
                    for (String line; (line = out.readLine()) != null; )
                    {
                        synchronized (console)
                        {
                            console.add(line);
                        }
                    }
                }
                catch (Exception e) {}
            }
        };
        reader.setDaemon(true);
        reader.start();
        smsPassword("Score server stand-in on");
    }

    @After
    public void stopServer() throws Exception
    {
        server.destroy();
        server.waitFor();
    }

    /** The last console line that starts with prefix, once the stand-in has printed it. */
    private String smsPassword(final String prefix)
    {
        final String[] found = new String[1];
        waitFor("the stand-in to print " + prefix, new Condition()
        {
            public boolean holds()
            {
                synchronized (console)
                {
                    for (String line : console)
                    {
                        if (line.startsWith(prefix))
                        {
                            found[0] = line;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        return found[0].substring(found[0].lastIndexOf(' ') + 1);
    }

    private static String post(String form) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/score").openConnection();
        connection.setDoOutput(true);
        OutputStream body = connection.getOutputStream();
        body.write(form.getBytes("UTF-8"));
        body.close();
        return new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
    }

    /** Ends a game with the given play time, so Best Times offers that last time for upload. */
    private static SaveStore bestTimesWithLastTime(int seconds)
    {
        toMainMenu();
        SaveStore store = game().saveStore;
        store.playerName = "";
        store.phone = "";
        store.password = "";
        GameScreen.playTime = seconds;
        game().switchState(61);
        waitState(61);
        press(53);
        waitState(50);
        assertTrue("the play time is the last time", store.times[1] - seconds < 3);
        assertEquals(0, store.uploaded);
        return store;
    }

    private static void submit(String phone, String password)
    {
        waitFor("the form", new Condition()
        {
            public boolean holds()
            {
                return midlet.display.getCurrent() == midlet.form;
            }
        });
        midlet.phoneField.setString(phone);
        if (password != null)
        {
            midlet.passwordField.setString(password);
        }
        midlet.commandAction(midlet.loginCommand, midlet.form);
    }

    private static void waitStatus(final String status)
    {
        waitFor("status " + status, new Condition()
        {
            public boolean holds()
            {
                return status.equals(game().statusText);
            }
        });
    }

    @Test
    public void phoneThenLoginThenUploadShowsTheComputedRanking() throws Exception
    {
        // Another player already holds a lower time.
        post("pn=5550111");
        assertEquals("1|1", post("pn=5550111&pw=" + smsPassword("SMS to 5550111") + "&gid=1"));
        assertEquals("1", post("pm=x&uid=1&gid=1&vc=1&sc=100&f=1"));

        SaveStore store = bestTimesWithLastTime(754);
        press(-6);
        submit("5550100", null);
        waitStatus("Successfully send");
        String password = smsPassword("SMS to 5550100");
        waitState(50);
        assertEquals("5550100", store.phone);

        press(-6);
        assertEquals("Login", midlet.form.getTitle());
        submit("5550100", password);
        waitStatus("Your Ranking:");
        assertEquals("2", game().resultText);
        assertEquals("2", store.playerName);
        waitState(50);
        assertEquals("the score is marked uploaded", 1, store.uploaded);
        Object login = midlet.form;
        press(-6);
        assertSame("no upload is offered again", login, midlet.form);
    }

    @Test
    public void wrongPasswordCancelAndLostServerEachShowTheirOutcome() throws Exception
    {
        SaveStore store = bestTimesWithLastTime(300);
        press(-6);
        submit("5550122", null);
        waitState(50);
        press(-6);
        submit("5550122", "wrong");
        waitStatus("Authentication Failed");
        assertEquals("scores@localhost", game().messageText);
        assertEquals("", store.phone);
        assertEquals("", store.password);
        waitState(50);

        press(-6);
        submit("5550122", null);
        waitState(51);
        press(-7);
        assertEquals(50, GameScreen.gameState);
        assertNull(game().uploadThread);

        stopServer();
        waitState(50);
        store.phone = "";
        press(-6);
        submit("5550133", null);
        waitStatus("Connection error.");
        assertEquals("scores@localhost", game().messageText);
    }
}
