/*
 * Drives a random battle through the running game with GameDriver: a walking player is placed on
 * map 1 with a chosen level, and the game's tick count is primed so an encounter starts. Answers
 * are then pressed as digit keys, and each animation state is waited out. Both tests end by
 * checking the one-line result box, through its text and through a pixel read back from a fresh
 * paint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleTest {
    /** A random encounter in the world map's first zone, with the level a saved game holds. */
    static GameDriver encounter(int level) {
        GameDriver game = GameDriver.newGameAt(1, 80, 90);
        game.canvas.level = level;
        // walkingAt left tickCount at 1; this value is set after it, and waitFor then fails the
        // test if no battle starts within its 20-second limit.
        game.canvas.tickCount = 199;
        return game.waitFor(GameCanvas.STATE_BATTLE);
    }

    /** The result box over the battle: the menu panel's colour inside the laid-out one-line box. */
    static void assertResultDrawn(GameCanvas canvas, String text) {
        assertEquals(text, canvas.lines[0].trim());
        Image screen = Image.createImage(176, 208);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // The sample is 2 pixels right of and 12 below the text origin, inside the box. Only the
        // RGB bits are compared, because getRGB also returns alpha.
        screen.getRGB(pixel, 0, 1, canvas.textX + 2, canvas.textY + 12, 1, 1);
        assertEquals(0x283060, pixel[0] & 0xffffff);
    }

    @Test
    public void rightAnswersHitTheEnemyAndWinBackToWalking() {
        GameDriver game = encounter(9);
        GameCanvas canvas = game.canvas;
        int playerHp = canvas.playerHp;
        // A wrong digit comes first so the enemy's counter-attack lowers playerHp. waitOut's extra
        // 100 ms lets the next question be picked before rightDigit reads answerIndex.
        game.press(game.wrongDigit()).waitOut(GameCanvas.STATE_ENEMY_ATTACK);
        assertTrue(canvas.playerHp < playerHp);
        int enemyHp = canvas.enemyHpLeft;
        game.press(game.rightDigit());
        assertEquals(GameCanvas.STATE_PLAYER_ATTACK, canvas.state);
        game.waitOut(GameCanvas.STATE_PLAYER_ATTACK);
        assertTrue(canvas.enemyHpLeft < enemyHp);
        game.winBattle().waitFor(GameCanvas.STATE_BATTLE_WON);
        assertResultDrawn(canvas, "\u6218\u6597\u80dc\u5229\uff01");
        game.fire().waitFor(GameCanvas.STATE_WALKING);
    }

    @Test
    public void levelZeroCannotEscapeAndALossEndsInTheMainMenu() {
        GameDriver game = encounter(0);
        // With level 0, key code -6 opens the escape menu, and DOWN then fire picks its second
        // item. The state goes to STATE_ESCAPE_FAILED and then to a loss.
        game.press(-6).waitFor(GameCanvas.STATE_ESCAPE_MENU);
        game.press(game.key(Canvas.DOWN)).fire();
        assertEquals(GameCanvas.STATE_ESCAPE_FAILED, game.canvas.state);
        game.waitFor(GameCanvas.STATE_BATTLE_LOST);
        assertResultDrawn(game.canvas, "\u6218\u6597\u5931\u8d25\uff01");
        game.fire().waitFor(GameCanvas.STATE_MAIN_MENU);
    }
}
