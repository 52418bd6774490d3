/*
 * Checks that hiding the canvas pauses the game, drops its sound player and turns soundOn off.
 * Showing it again and pressing fire must restore walking at the same position with sound back. A
 * second test checks that destroyApp takes the running player from STARTED to CLOSED.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class LifecycleTest {
    @Test
    public void hiddenCanvasPausesAndFireResumesWhereTheGameWas() {
        GameDriver game = GameDriver.newGameAt(7, 60, 100);
        GameCanvas canvas = game.canvas;
        // hideNotify and showNotify are called directly on the test thread, as the emulator would
        // call them when the display changes.
        canvas.hideNotify();
        assertEquals(GameCanvas.STATE_PAUSED, canvas.state);
        assertNull(canvas.soundPlayer);
        assertFalse(GameDriver.midlet.soundOn);
        canvas.showNotify();
        game.fire().waitFor(GameCanvas.STATE_WALKING);
        assertEquals(60, canvas.playerX);
        assertTrue(GameDriver.midlet.soundOn);
        assertNotNull(canvas.soundPlayer);
    }

    @Test
    public void destroyAppClosesTheSoundPlayer() {
        Player player = GameDriver.relaunch().toMainMenu().canvas.soundPlayer.player;
        assertEquals(Player.STARTED, player.getState());
        GameDriver.midlet.destroyApp(true);
        assertEquals(Player.CLOSED, player.getState());
    }
}
