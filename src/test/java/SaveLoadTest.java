/*
 * Saves from the pause menu after setting level and needRoad by hand. It then relaunches on the
 * same record store and loads through main menu item 2, which a save enables. Map, position, level
 * and story flags must come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void savedProgressLoadsInTheNextLaunch() {
        GameDriver game = GameDriver.newGameAt(3, 200, 150);
        GameCanvas canvas = game.canvas;
        canvas.level = 7;
        canvas.needRoad = false;
        // DOWN from pause item 0 skips to 3, the next enabled item, which saves.
        game.press(-6).waitFor(GameCanvas.STATE_PAUSE_MENU).pressTimes(game.key(Canvas.DOWN), 1).fire();
        game.waitFor(GameCanvas.STATE_SAVED);
        assertEquals("\u4fdd\u5b58\u5b8c\u6bd5\uff01", canvas.lines[0].trim());
        game.fire().waitFor(GameCanvas.STATE_WALKING);

        game = GameDriver.relaunch().toMainMenu();
        canvas = game.canvas;
        assertTrue(canvas.menu.itemEnabled[2]);
        // With item 2 now enabled, DOWN from item 1 lands on it.
        game.press(game.key(Canvas.DOWN)).fire().waitFor(GameCanvas.STATE_WALKING);
        assertEquals(3, canvas.mapId);
        assertEquals(200, canvas.playerX);
        assertEquals(150, canvas.playerY);
        assertEquals(7, canvas.level);
        assertFalse(canvas.needRoad);
        // manorPending is left untouched by this test, yet it must be true after loading.
        assertTrue(canvas.manorPending);
    }
}
