/*
 * Covers the screens reached from the main menu and the pause menu in the running game, plus the
 * SaveStore records behind the best times. toOptions opens the options screen (state 13), and
 * chooseOption presses -2 until menuIndex matches the item, so it relies on the cursor moving one
 * item per press. enterCheat opens item 3 and types digits with the Canvas number key codes.
 * playEnding loads stage 50, puts the hero at (107, 90) at progress 28 and goes through dialog 31
 * and state 61 to state 50, with the chosen play time. The @After method turns all three cheats
 * off, since every test shares these static flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 9 to 12 and 14: the instruction text, the ending, the options, the cheat code and the
 * pause menu, with the records, cheats and sound labels they rest on.
 */
public class MenusTest extends GameTestBase
{
    @After
    public void cheatsOff()
    {
        GameScreen.fullStaminaCheat = false;
        GameScreen.allSkillsCheat = false;
        GameScreen.oneHitKillCheat = false;
    }

    private static void toOptions()
    {
        toMainMenu();
        GameScreen.menuIndex = 3;
        press(-5);
        waitState(13);
    }

    /** Moves the options cursor down to item and chooses it. */
    private static void chooseOption(int item)
    {
        while (GameScreen.menuIndex != item)
        {
            press(-2);
        }
        press(-5);
    }

    private static void enterCheat(int[] keys)
    {
        toOptions();
        chooseOption(3);
        assertTrue(GameScreen.enteringCheat);
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
        }
    }

    /** Plays the ending from stage 5 at progress 28: dialog 31, the ending text, then a key. */
    private static void playEnding(int seconds)
    {
        newGameToFreeMovement();
        GameScreen.paused = true;
        GameScreen.loadStage(50);
        GameScreen.paused = false;
        GameScreen.storyProgress = 28;
        GameScreen.hero.setPosition(107, 90);
        waitDialog("31");
        press(-5);
        waitState(61);
        // playTime is set while state 61 waits for its key, so the ending records this value.
        GameScreen.playTime = seconds;
        press(53);
        waitState(50);
    }

    @Test
    public void instructionShowsTheStoryAndAnyKeyReturns()
    {
        toMainMenu();
        GameScreen.menuIndex = 2;
        press(-5);
        waitState(60);
        // The instruction text is 14 dialog lines; the key 49 (KEY_NUM1) that follows stands for
        // any key.
        assertEquals(14, GameScreen.dialog.length);
        press(49);
        waitState(12);
    }

    @Test
    public void endingRecordsThePlayTimeAndShowsBestTimes()
    {
        playEnding(4000);
        SaveStore store = game().saveStore;
        // The last time must be the 4000 that was set, less 3 ticks that may pass before the key;
        // the best time can only be lower or equal.
        assertTrue(store.times[1] - 4000 < 3);
        assertTrue(store.times[0] <= store.times[1]);
    }

    /**
     * Item 0 opens best times (state 50), and -7 goes back. Item 1 opens About (state 21), which
     * ignores -5 and leaves only on -7. Item 4 returns to the main menu with Options selected.
     */
    @Test
    public void optionsReachBestTimesAboutAndBack()
    {
        toOptions();
        chooseOption(0);
        waitState(50);
        press(-7);
        waitState(13);
        chooseOption(1);
        waitState(21);
        press(-5);
        assertEquals("only the right soft key leaves About", 21, GameScreen.gameState);
        press(-7);
        waitState(13);
        chooseOption(4);
        waitState(12);
        assertEquals("Options", GameScreen.mainMenuItems[GameScreen.menuIndex]);
    }

    @Test
    public void cheatCodeTurnsOnTheChosenCheat()
    {
        // The full code, typed as number key codes, ends cheat entry on its own and turns on
        // fullStaminaCheat.
        enterCheat(new int[] {55, 52, 57, 51, 49, 51, 56, 56, 50});
        assertFalse(GameScreen.enteringCheat);
        assertTrue(GameScreen.fullStaminaCheat);
        battleAt(0);
        // With the cheat on, stamina dropped to 3 is raised back to 10 during the battle.
        GameScreen.hero.stamina = 3;
        waitFor("no damage: the hero's health held full", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.hero.stamina == 10;
            }
        });
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndLeavesForTheMainMenu()
    {
        newGameToFreeMovement();
        // -6 opens the pause menu, and playTime stays the same over 1.2 s while it is open.
        press(-6);
        assertTrue(GameScreen.pauseMenuOpen);
        int clock = GameScreen.playTime;
        GameScreen.sleep(1200);
        assertEquals("the clock stops in the pause menu", clock, GameScreen.playTime);
        press(-5);
        assertFalse("Resume", GameScreen.pauseMenuOpen);
        press(-6);
        // Two -2 presses from Resume reach item 2, whose label switches between Sound Off and
        // Sound On on each -5; -7 closes the menu.
        press(-2);
        press(-2);
        press(-5);
        assertEquals("Sound Off", GameScreen.pauseMenuItems[2]);
        press(-5);
        assertEquals("Sound On", GameScreen.pauseMenuItems[2]);
        press(-7);
        assertFalse(GameScreen.pauseMenuOpen);
        battleAt(0);
        press(-6);
        assertTrue(GameScreen.pauseMenuOpen);
        // In battle, three -1 presses wrap up to index 1, Main Menu, which leads to state 12.
        press(-1);
        press(-1);
        press(-1);
        assertEquals("up wraps to Main Menu", 1, GameScreen.menuIndex);
        press(-5);
        waitState(12);
    }

    @Test
    public void recordsKeepTheLowestAsBestAndTheLatestAsLast()
    {
        toMainMenu();
        SaveStore store = game().saveStore;
        // With times[0] at 0, the first record becomes the best: 500 gives best 500. Then 700
        // gives best 500, last 700, and 300 gives best and last 300.
        store.times[0] = 0;
        store.saveRecord(500, 0, "", "");
        store.saveRecord(700, 0, "", "");
        assertEquals(500, store.times[0]);
        assertEquals(700, store.times[1]);
        store.saveRecord(300, 0, "", "");
        // A new SaveStore opened with the MIDlet's gid property reads back the 300 written through
        // the first one.
        SaveStore reread = new SaveStore(midlet.getAppProperty("gid"), "");
        assertEquals(300, reread.times[0]);
        assertEquals(300, reread.times[1]);
    }

    @Test
    public void withACheatOnNeitherTimesNorProgressAreSaved()
    {
        playEnding(900);
        SaveStore store = game().saveStore;
        int last = store.times[1];
        // After an ending at 900, a win at progress 3 with allSkillsCheat on leaves levelStates[0]
        // at 0 once the levels are reloaded.
        battleAt(3);
        GameScreen.allSkillsCheat = true;
        winBattle();
        press(-5);
        waitState(90);
        store.loadLevels();
        assertEquals("the victory is not saved", 0, store.levelStates[0]);
        // With oneHitKillCheat on, an ending at 5 seconds leaves times[1] at the value from the
        // 900-second ending.
        GameScreen.oneHitKillCheat = true;
        game().switchState(61);
        waitState(61);
        GameScreen.playTime = 5;
        press(53);
        waitState(50);
        assertEquals("the ending time is not saved", last, store.times[1]);
    }

    @Test
    public void aWrongKeyEndsTheCheatCodeAndSoundLabelsFollowTheToggle()
    {
        // A digit that breaks the code ends cheat entry, and the 49 pressed afterwards turns on no
        // cheat.
        enterCheat(new int[] {55, 52, 57, 53});
        assertFalse(GameScreen.enteringCheat);
        press(49);
        assertFalse(GameScreen.allSkillsCheat || GameScreen.fullStaminaCheat || GameScreen.oneHitKillCheat);
        assertEquals("Sound On", GameScreen.mainMenuItems[7]);
        // Option 2 toggles sound: both menus' labels and the music players' soundOn follow each
        // toggle.
        chooseOption(2);
        assertEquals("Sound Off", GameScreen.mainMenuItems[7]);
        assertEquals("Sound Off", GameScreen.pauseMenuItems[2]);
        assertFalse(GameScreen.introMusic.soundOn);
        press(-5);
        assertEquals("Sound On", GameScreen.mainMenuItems[7]);
        assertTrue(GameScreen.backgroundMusic.soundOn);
    }
}
