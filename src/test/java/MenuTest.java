/*
 * Checks the shared MenuPanel: which of its twelve items each screen enables, and how UP and DOWN
 * skip disabled items and wrap. It also checks the drawing without a menu image and the screens
 * the items open: status, help, about and sound. Each test starts from a relaunch, so the main
 * menu opens on item 1, and reaches items by key presses or by writing selectedIndex directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {
    /**
     * Builds the expected itemEnabled array: twelve entries, true only at the given indexes, so
     * enabled(1, 5) marks items 1 and 5.
     */
    static boolean[] enabled(int... items) {
        boolean[] result = new boolean[12];
        for (int item : items) {
            result[item] = true;
        }
        return result;
    }

    @Test
    public void upAndDownSkipDisabledItemsAndWrapInEachMenu() {
        GameDriver game = GameDriver.relaunch().toMainMenu();
        MenuPanel menu = game.canvas.menu;
        assertArrayEquals(enabled(1, 5, 6, 8, 9, 10), menu.itemEnabled);
        // From item 1, DOWN skips disabled items 2 to 4 and stops at 5. Two UPs go from 5 back to
        // 1, then wrap past disabled 0 and 11 to 10.
        game.press(game.key(Canvas.DOWN));
        assertEquals(5, menu.selectedIndex);
        game.pressTimes(game.key(Canvas.UP), 2);
        assertEquals(10, menu.selectedIndex);

        // DOWN from 10 wraps past 11 and 0 to item 1, so fire starts a new game.
        game.press(game.key(Canvas.DOWN)).fire().waitFor(game.canvas.STATE_DIALOG).pageDialog();
        game.waitFor(GameCanvas.STATE_WALKING).press(-6).waitFor(GameCanvas.STATE_PAUSE_MENU);
        assertArrayEquals(enabled(0, 3, 4, 6, 8, 10, 11), menu.itemEnabled);
        assertEquals(0, menu.selectedIndex);
        // UP from item 0 wraps to 11, the highest enabled item in the pause menu.
        game.press(game.key(Canvas.UP));
        assertEquals(11, menu.selectedIndex);
    }

    @Test
    public void withoutMenuPngTheMenuDrawsItsPlainItemBoxes() {
        GameDriver.launch();
        // menuImage is cleared before layout and paint, so the drawing path without the image is
        // the one checked.
        MenuPanel menu = new MenuPanel(new String[] {"\u8fd4\u56de", "\u79bb\u5f00"}, 25, 203, 176, 208);
        menu.menuImage = null;
        menu.layout();
        Image screen = Image.createImage(176, 208);
        menu.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // The sample is 4 pixels left of the item box and 4 below its top edge; only the RGB bits
        // are compared.
        screen.getRGB(pixel, 0, 1, menu.boxX - 4, menu.boxY + 4, 1, 1);
        assertEquals(16777199, pixel[0] & 0xffffff);
    }

    @Test
    public void statusScreenShowsLevelAndStrengthThenBackToWalking() {
        GameDriver game = GameDriver.relaunch().toMainMenu().newGame();
        // UP from pause item 0 wraps to 11, and fire there opens the status screen.
        game.press(-6).waitFor(GameCanvas.STATE_PAUSE_MENU).press(game.key(Canvas.UP)).fire();
        game.waitFor(GameCanvas.STATE_STATUS);
        // The lines are joined with '|' so a failing assertion prints the whole screen's text.
        String status = String.join("|", game.canvas.lines);
        assertTrue(status, status.contains("\u6587\u76f2") && status.contains("\u653b\u51fb\u529b\uff1a1")
            && status.contains("\u9632\u5fa1:1") && status.contains("\u751f\u547d\uff1a30"));
        game.fire().waitFor(GameCanvas.STATE_PAUSE_MENU);
        assertEquals(0, game.canvas.menu.selectedIndex);
        game.fire().waitFor(GameCanvas.STATE_WALKING);
    }

    @Test
    public void soundItemsSwapAndDriveTheMidiPlayer() {
        GameDriver game = GameDriver.relaunch().toMainMenu();
        GameCanvas canvas = game.canvas;
        assertNotNull(canvas.soundPlayer.player);
        // Two DOWNs from 1 reach item 6 (1, 5, 6). Firing it turns sound off and swaps the enabled
        // pair, so selection moves to 7 and 6 becomes disabled. The player is left PREFETCHED,
        // which is stopped but not closed.
        game.pressTimes(game.key(Canvas.DOWN), 2).fire();
        assertFalse(GameDriver.midlet.soundOn);
        assertEquals(7, canvas.menu.selectedIndex);
        assertFalse(canvas.menu.itemEnabled[6]);
        assertEquals(Player.PREFETCHED, canvas.soundPlayer.player.getState());
        // Firing item 7 reverses the swap: sound on, selection back on 6, and playback STARTED
        // again.
        game.fire();
        assertTrue(GameDriver.midlet.soundOn);
        assertEquals(6, canvas.menu.selectedIndex);
        assertEquals(Player.STARTED, canvas.soundPlayer.player.getState());
    }

    @Test
    public void helpAndAboutScrollAndGoBackToTheMenuTheyCameFrom() {
        GameDriver game = GameDriver.relaunch().toMainMenu();
        GameCanvas canvas = game.canvas;
        // Three DOWNs from 1 go to 5, 6 and 8, the help item. Each DOWN scrolls help by 4 lines,
        // while about scrolls by 1.
        game.pressTimes(game.key(Canvas.DOWN), 3).fire().waitFor(GameCanvas.STATE_HELP);
        game.press(game.key(Canvas.DOWN));
        assertEquals(-4, canvas.lineOffset);
        game.press(game.key(Canvas.UP));
        assertEquals(0, canvas.lineOffset);
        // Key code -7 leaves help or about for the menu that opened it; the last lines check this
        // from the pause menu too.
        game.press(-7).waitFor(GameCanvas.STATE_MAIN_MENU);
        canvas.menu.selectedIndex = 9;
        game.fire().waitFor(GameCanvas.STATE_ABOUT).press(game.key(Canvas.DOWN));
        assertEquals(-1, canvas.lineOffset);
        game.press(-7).waitFor(GameCanvas.STATE_MAIN_MENU);

        canvas.menu.selectedIndex = 1;
        game.newGame().press(-6).waitFor(GameCanvas.STATE_PAUSE_MENU);
        canvas.menu.selectedIndex = 8;
        game.fire().waitFor(GameCanvas.STATE_HELP).press(-7).waitFor(GameCanvas.STATE_PAUSE_MENU);
    }
}
