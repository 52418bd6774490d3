/*
 * Checks the game's resources through the classes that load them. Each of the eight maps, painted
 * in turn, must reach its minimum size, block both side edges and its first NPC, and leave one
 * inner spot open. Each question bank from 2 to 4 must yield texts with at least two numbered
 * options and an answer within optionCount.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest {
    // the smallest columns and rows that hold every tile coordinate the game uses on each map
    static final int[][] MIN_SIZES = {{30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 24}, {11, 21}, {41, 10}, {12, 16}};

    @Test
    public void everyMapLoadsWalkableWithItsEdgesAndNpcsBlocking() {
        GameDriver.launch();
        TileMap map = new TileMap("/map1.png", GameDriver.midlet);
        Graphics g = Image.createImage(176, 208).getGraphics();
        for (int n = 0; n < 8; n++) {
            // Each map is painted first; the size, edge and NPC checks after it read the TileMap's
            // fields for map n.
            map.paintMap(g, n, 0, 0, 176, 208);
            assertTrue("map " + n, map.columnCount >= MIN_SIZES[n][0] && map.rowCount >= MIN_SIZES[n][1]);
            assertTrue(map.isBlocked(-3, 40, 5, 5));
            assertTrue(map.isBlocked(map.pixelWidth - 2, 40, 5, 5));
            assertFalse("map " + n, map.isBlocked(34, 72, 5, 5));
            if (map.npcPositions[n].length > 0) {
                int[] npc = map.npcPositions[n][0];
                // NPC positions are in 16-pixel tiles, and the probe adds 4 and 12 to land inside
                // the tile: an NPC at tile (2, 3) is probed at (36, 60).
                assertTrue(map.isBlocked(npc[0] * 16 + 4, npc[1] * 16 + 12, 5, 5));
            }
        }
    }

    @Test
    public void everyQuestionBankGivesNumberedOptionsAndAnAnswer() {
        GameCanvas canvas = GameDriver.launch().canvas;
        for (int bank = 2; bank <= 4; bank++) {
            // scriptText is cleared before each loadText call, so the ten picks below come from
            // this bank.
            canvas.scriptText = null;
            canvas.loadText("/" + bank + ".txt");
            for (int i = 0; i < 10; i++) {
                int answer = canvas.pickRandomText();
                // indexOf > 0 asks for the option markers for 1 and 2 somewhere after the first
                // character.
                assertTrue(canvas.currentText, canvas.currentText.indexOf("!*1.") > 0 && canvas.currentText.indexOf("!*2.") > 0);
                assertTrue(answer >= 1 && answer <= canvas.optionCount);
            }
        }
    }
}
