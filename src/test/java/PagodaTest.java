import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 6 to 8: the pagoda, the hero swap and Load Game.
 */
public class PagodaTest extends GameTestBase
{
    @Test
    public void guardLeadsIntoThePagodaWhereEachFloorBossTauntsAndFights()
    {
        newGameToFreeMovement();
        for (int i = 0; i < 5; i++)
        {
            GameScreen.aliveFlags[i] = false;
        }
        GameScreen.hero.setPosition(235, 279);
        press(-2);
        waitStage(3);
        GameScreen.storyProgress = 9;
        for (int i = 5; i < 9; i++)
        {
            GameScreen.aliveFlags[i] = false;
        }
        // Above the guard at column 17, row 10.
        GameScreen.hero.setPosition(267, 135);
        press(-2);
        waitDialog("10");
        String[] chain = {"11", "12", "44", "13"};
        for (int i = 0; i < chain.length; i++)
        {
            press(-5);
            waitDialog(chain[i]);
        }
        press(-5);
        waitFor("floor 8", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.gameState == 90 && GameScreen.stage == 8;
            }
        });
        waitDialog("15");
        press(-5);
        waitState(91);
        assertEquals(3, Monster.type);
        assertFalse(GameScreen.aliveFlags[9]);
        winBattle();
        press(-5);
        waitState(90);
        assertEquals(8, GameScreen.stage);
        assertFalse("no boss is left on floor 8", GameScreen.dialogVisible);
        GameScreen.hero.setPosition(43, 39);
        press(-1);
        waitHeroStill();
        press(-1);
        waitStage(9);
        waitDialog("45");
    }

    @Test
    public void keyNineSwapsTheHeroOnceSixteenBattlesAreWon()
    {
        newGameToFreeMovement();
        GameScreen.storyProgress = 15;
        press(57);
        assertEquals(1, Hero.heroType);
        GameScreen.storyProgress = 16;
        press(57);
        assertEquals(2, Hero.heroType);
        press(57);
        assertEquals(1, Hero.heroType);
    }

    @Test
    public void loadGameContinuesFromTheProgressFlagsAndTimeSavedByAVictory()
    {
        newGameToFreeMovement();
        GameScreen.aliveFlags[3] = false;
        battleAt(2);
        winBattle();
        press(-5);
        waitState(90);
        int saved = GameScreen.playTime;
        GameScreen.aliveFlags[3] = true;
        toMainMenu();
        assertEquals("Load Game", GameScreen.mainMenuItems[GameScreen.menuIndex]);
        press(-5);
        waitState(90);
        assertEquals(3, GameScreen.storyProgress);
        assertFalse(GameScreen.aliveFlags[3]);
        assertTrue(GameScreen.aliveFlags[2]);
        assertTrue(GameScreen.playTime >= saved && GameScreen.playTime < saved + 5);
        assertEquals(1, GameScreen.stage);
    }

    @Test
    public void loadGameAfterTheFinalVictoryReturnsToStageTwoOnTheWayToTheEnding()
    {
        game();
        SaveStore.deleteStore();
        SaveStore.saveLevels(28, 100, new boolean[27]);
        toMainMenu();
        GameScreen.menuIndex = 0;
        press(-5);
        waitState(90);
        assertEquals(28, GameScreen.storyProgress);
        assertEquals(2, GameScreen.stage);
    }

    @Test
    public void savedLevelsAreReadBackRecordForRecord()
    {
        game();
        boolean[] flags = new boolean[30];
        flags[4] = true;
        flags[26] = true;
        SaveStore.deleteStore();
        SaveStore.saveLevels(7, 1234, flags);
        SaveStore store = new SaveStore();
        store.loadLevels();
        assertEquals(7, store.levelStates[0]);
        assertEquals(1234, store.levelStates[1]);
        for (int i = 0; i < 27; i++)
        {
            assertEquals("flag " + i, flags[i] ? 1 : 0, store.levelStates[2 + i]);
        }
        SaveStore.deleteStore();
        store = new SaveStore();
        store.loadLevels();
        assertEquals("a new store holds no progress", 0, store.levelStates[0]);
        assertEquals(1, store.levelStates[2]);
    }
}
