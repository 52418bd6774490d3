/*
 * Checks that the sound setting and a saved game share the record store without overwriting each
 * other. Sound is turned off and saved, and survives a relaunch. A later game save plus another
 * settings save still bring back both on the next launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsRecordTest {
    @Test
    public void soundChoiceIsKeptAfterTheFirstExitAndASavedGameStillLoads() {
        GameDriver game = GameDriver.launch().toMainMenu();
        // Item 6 is the sound switch; firing it turns sound off.
        game.canvas.menu.selectedIndex = 6;
        game.fire();
        assertFalse(GameDriver.midlet.soundOn);
        game.canvas.saveSettings(); // what 退出游戏 does before the MIDlet ends

        game = GameDriver.relaunch();
        assertFalse(GameDriver.midlet.soundOn);
        game.toMainMenu();
        // Item 7 enabled shows the menu was built from the stored sound-off setting.
        assertTrue(game.canvas.menu.itemEnabled[7]);

        game.newGame().walkingAt(3, 200, 150);
        game.canvas.level = 7;
        game.canvas.savedMark = true;
        game.canvas.saveGame();
        game.canvas.saveSettings();
        game = GameDriver.relaunch().toMainMenu();
        assertFalse(GameDriver.midlet.soundOn);
        game.canvas.menu.selectedIndex = 2;
        game.fire().waitFor(GameCanvas.STATE_WALKING);
        assertEquals(3, game.canvas.mapId);
        assertEquals(7, game.canvas.level);
    }
}
