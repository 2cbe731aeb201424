/*
 * Checks the building blocks of map play: a TileMap built by hand over small byte grids, the
 * private GameScreen.decodeMap reached by reflection, the stage 1 exits in the running game, and
 * PngEncoder.buildImage drawing one palette cell in three orientations. map() builds every test
 * TileMap with the same fixed arguments, so the numbers in the asserts follow from those arguments
 * and the grid passed in. pixel() reads single ARGB pixels back through Image.getRGB.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that map play rests on: what TileMap lets a sprite onto, its NPC objects and camera,
 * the decoding of the map strings, the exits and their gates, and the images PngEncoder builds.
 */
public class MapRulesTest extends GameTestBase
{
    /**
     * Tile size is 16, with tiles 0 and 2 in the first list that the asserts treat as walkable and
     * tile 2 as the event tile; 176 is the view width the camera centres in.
     */
    private static TileMap map(byte[][] grid, byte[][] objects)
    {
        TileMap map = new TileMap();
        Image[] tiles = {Image.createImage(16, 32)};
        map.init(tiles, 1, 1, null, 1, 9, 16, 16, grid, new byte[] {0, 2}, new byte[] {2}, objects, 50, 176, 220);
        return map;
    }

    @Test
    public void tileMapBlocksUnlistedTilesReportsEventTilesAndObjects()
    {
        byte[][] grid = {{0, 0, 0, 0}, {0, 1, 2, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        TileMap map = map(grid, new byte[][] {{3, 3, 58}});
        // A 26 x 25 sprite stands on the tile at ((x + 5) / 16, (y + 9) / 16).
        assertEquals(map.blockedMarker, map.getHitTile(11, 7, 26, 25));
        // (27, 7) falls in column 32 / 16 = 2, row 1, on tile 2, the event tile, so its value is
        // returned; (11, 39) falls in column 1, row 48 / 16 = 3, on tile 0, walkable and plain, so
        // noTile.
        assertEquals(2, map.getHitTile(27, 7, 26, 25));
        assertEquals(map.noTile, map.getHitTile(11, 39, 26, 25));
        // The point (16, 24) lies in column 1, row 1, on tile 1, which is not listed, so the whole
        // move is blocked even if other corners fall on tile 0.
        assertEquals("one corner on a blocked tile blocks", map.blockedMarker, map.getHitTile(11, 15, 26, 25));
        // The object entry puts 58 at column 3, row 3, and (43, 39) maps to (48 / 16, 48 / 16) =
        // (3, 3).
        assertEquals(58, map.getObjectAt(43, 39, 26, 25));
        assertEquals(map.noTile, map.getObjectAt(11, 39, 26, 25));
        assertEquals(2, map.getNearTile(27, 7, 26, 25));
    }

    @Test
    public void cameraCentresTheHeroUntilTheMapBorders()
    {
        // 20 columns of 16 px give a map 320 px wide.
        TileMap map = map(new byte[20][20], null);
        assertEquals(320, map.mapWidth);
        // Near the left edge the view cannot scroll, so the screen x equals the map x.
        assertEquals("left border", 10, map.screenX(10, 26));
        assertEquals("centred", 75, map.screenX(200, 26));
        assertEquals("right border", 75 + 300 - 219, map.screenX(300, 26));
        assertEquals("top border", 5, map.screenY(5, 25));
        assertEquals("centred", 97, map.screenY(150, 25));
        // A sprite 30 px right of the hero on the map is drawn 30 px right of the hero's screen x
        // of 75.
        assertEquals("a monster is placed by its distance from the hero", 75 + 30, map.spriteScreenX(200, 230, 26));
        TileMap small = map(new byte[4][4], null);
        // A 4-column map is 64 px wide, so it is offset by (176 - 64) / 2 = 56.
        assertEquals("a map narrower than the screen is centred", (176 - 64) / 2, small.offsetX);
    }

    @Test
    public void mapStringsDecodeToTheirSizesAndTileValues() throws Exception
    {
        Method decode = GameScreen.class.getDeclaredMethod("decodeMap", int.class);
        decode.setAccessible(true);
        // Each row is {map number, rows, columns}; map 4 has 25 rows of 15 columns, so rows and
        // columns are checked apart.
        int[][] sizes = {{1, 20, 20}, {3, 25, 25}, {4, 25, 15}, {6, 15, 15}, {8, 10, 10}, {15, 15, 13}};
        for (int i = 0; i < sizes.length; i++)
        {
            byte[][] map = (byte[][]) decode.invoke(null, sizes[i][0]);
            assertEquals("rows of map " + sizes[i][0], sizes[i][1], map.length);
            assertEquals("columns of map " + sizes[i][0], sizes[i][2], map[0].length);
        }
        byte[][] first = (byte[][]) decode.invoke(null, 1);
        assertArrayEquals(new byte[] {25, 18, 19, 17, 3, 4, 0}, new byte[] {first[1][0], first[1][1], first[1][2], first[1][3], first[1][4], first[1][5], first[1][6]});
        assertEquals("'K' is tile 46", 46, first[19][15]);
        assertEquals("other characters are empty", -1, ((byte[][]) decode.invoke(null, 8))[0][0]);
    }

    @Test
    public void stageOneExitsRefuseWhileTheirEnemiesStandAndOpenOnceBeaten()
    {
        // At (235, 279) the -2 step still moves the hero one tile to y 251's row neighbour x 251,
        // but while the exit's enemies stand only dialog 3 shows and the stage stays 1.
        newGameToFreeMovement();
        Hero hero = GameScreen.hero;
        hero.setPosition(235, 279);
        press(-2);
        waitDialog("3");
        assertEquals(1, GameScreen.stage);
        assertEquals(251, hero.x);
        assertEquals(279, hero.y);
        press(-5);
        hero.setPosition(283, 263);
        press(-4);
        waitDialog("4");
        assertEquals(283, GameScreen.hero.x);
        press(-5);
        // With flags 0 to 4 cleared, the same step loads stage 3, with the hero at x 43 on a
        // 25-column map.
        for (int i = 0; i < 5; i++)
        {
            GameScreen.aliveFlags[i] = false;
        }
        hero.setPosition(235, 279);
        press(-2);
        waitStage(3);
        assertEquals(43, hero.x);
        assertEquals(25, GameScreen.mapRenderer.colCount);
    }

    @Test
    public void pngEncoderBuildsTheCellTurnedByItsOrientation()
    {
        byte[] palette = {0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0};
        // Cell 1 of 2 x 3 cells: red at its top left, green elsewhere.
        byte[] cells = {0, 0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2};
        // The 8th argument picks the cell, per the comment above: cell 1 here, cell 0 for the
        // blank image.
        Image upright = PngEncoder.buildImage(2, 3, 3, cells, palette, 0, 0, 1, 0);
        assertEquals(2, upright.getWidth());
        assertEquals(3, upright.getHeight());
        assertEquals(0xFFFF0000, pixel(upright, 0, 0));
        assertEquals(0xFF00FF00, pixel(upright, 1, 2));
        // Orientation 1 turns the 2 x 3 cell into 3 x 2 and carries the top-left red pixel to (2,
        // 0), as a quarter turn clockwise does.
        Image turned = PngEncoder.buildImage(2, 3, 3, cells, palette, 0, 1, 1, 0);
        assertEquals("odd orientations swap width and height", 3, turned.getWidth());
        assertEquals(2, turned.getHeight());
        assertEquals(0xFFFF0000, pixel(turned, 2, 0));
        // Orientation 2 carries it to (1, 2), the opposite corner, as a half turn does.
        Image reversed = PngEncoder.buildImage(2, 3, 3, cells, palette, 0, 2, 1, 0);
        assertEquals(0xFFFF0000, pixel(reversed, 1, 2));
        // Cell 0 holds only index 0, so its pixel has alpha 0.
        Image blank = PngEncoder.buildImage(2, 3, 3, cells, palette, 0, 0, 0, 0);
        assertEquals("index 0 is transparent", 0, pixel(blank, 0, 0) >>> 24);
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
