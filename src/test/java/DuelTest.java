/*
 * Plays the two-player duel, reached through the main menu's next item after the start item and
 * its rules screen. It checks which items the duel's menu enables, then answers as the left player
 * until the duel ends in STATE_PIG_WON and fire returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DuelTest {
    /**
     * Key codes for '1', '4', '7' and '*', indexed by answerIndex - 1: an answer of 2 presses 52.
     */
    static final int[] LEFT_PLAYER_KEYS = {49, 52, 55, 42};

    @Test
    public void leftPlayersRightAnswersPushTheRabbitOffTheStage() {
        GameDriver game = GameDriver.relaunch().toMainMenu();
        GameCanvas canvas = game.canvas;
        game.press(game.key(Canvas.DOWN)).fire().waitFor(GameCanvas.STATE_DUEL_RULES);
        game.fire().waitFor(GameCanvas.STATE_DUEL);
        game.press(-6).waitFor(GameCanvas.STATE_DUEL_MENU);
        assertArrayEquals(MenuTest.enabled(0, 4, 6, 8, 9, 10), canvas.menu.itemEnabled);
        game.press(-7).waitFor(GameCanvas.STATE_DUEL);
        GameDriver.sleep(100);

        int rabbitX = canvas.npcX;
        game.press(LEFT_PLAYER_KEYS[canvas.answerIndex - 1]).waitOut(GameCanvas.STATE_DUEL_LEFT_CORRECT);
        assertEquals(rabbitX + 5, canvas.npcX);
        // At most ten more answers; the loop stops as soon as the state leaves STATE_DUEL.
        for (int i = 0; i < 10 && canvas.state == GameCanvas.STATE_DUEL; i++) {
            game.press(LEFT_PLAYER_KEYS[canvas.answerIndex - 1]).waitOut(GameCanvas.STATE_DUEL_LEFT_CORRECT);
        }
        game.waitFor(canvas.STATE_PIG_WON);
        assertEquals("\u732a\u8d62\u4e86\u732a\u8d62\u4e86", canvas.message);
        game.fire().waitFor(GameCanvas.STATE_MAIN_MENU);
    }
}
