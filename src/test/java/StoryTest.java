/*
 * Plays three story threads from placed positions. The manor riddle and the passerby clear
 * manorPending and needRoad. The queen unlocks the cave, whose quiz gives the herb that clears
 * plagueActive and needGirlState. A boss battle at level 18, once won, shows the ending before the
 * main menu. Dialogs are identified by comparing currentDialog with the canvas's line arrays by
 * identity.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest {
    @Test
    public void manorRiddleAndPasserbyOpenTheRoads() {
        GameDriver game = GameDriver.newGameAt(4, 163, 185);
        GameCanvas canvas = game.canvas;
        canvas.firstMasterTalk = false; // the master's first talk is behind, as a saved game has it
        game.pressTimes(game.key(Canvas.LEFT), 4);
        // assertSame checks the very array, so the riddle dialog is showing and not another one
        // with equal text.
        assertSame(canvas.poemLines, canvas.currentDialog);
        game.pageDialog();
        // DOWN until the walk triggers something, at most 20 steps; pageDialog then closes it and
        // leads to the cave menu.
        for (int i = 0; i < 20 && canvas.state == GameCanvas.STATE_WALKING; i++) {
            game.press(game.key(Canvas.DOWN));
        }
        game.pageDialog().waitFor(GameCanvas.STATE_CAVE_MENU);
        // Two DOWNs and fire choose a cave-menu item; once its dialog is paged, manorPending is
        // false.
        game.pressTimes(game.key(Canvas.DOWN), 2).fire().pageDialog().waitFor(GameCanvas.STATE_WALKING);
        assertFalse(canvas.manorPending);

        game.walkingAt(3, 235, 410).pressTimes(game.key(Canvas.UP), 2);
        assertSame(canvas.passerbyLines, canvas.currentDialog);
        game.pageDialog().waitFor(GameCanvas.STATE_WALKING);
        assertFalse(canvas.needRoad);
    }

    @Test
    public void queenOpensTheCaveWhoseQuizGivesTheHerbThatCuresThePlague() {
        GameDriver game = GameDriver.newGameAt(5, 60, 45);
        GameCanvas canvas = game.canvas;
        game.pressTimes(game.key(Canvas.UP), 3).pageDialog().waitFor(GameCanvas.STATE_WALKING);
        assertFalse(canvas.caveLocked);
        // With the cave unlocked, UP at (363, 12) on map 2 leads to map 0.
        game.walkingAt(2, 363, 12).press(game.key(Canvas.UP));
        assertEquals(0, canvas.mapId);

        // From (395, 60) on map 0, two UPs and a paged dialog open the cave quiz. Seven right and
        // three wrong answers earn the herb, and closing the notice returns the player to map 2.
        game.walkingAt(0, 395, 60).pressTimes(game.key(Canvas.UP), 2).pageDialog();
        assertEquals(GameCanvas.STATE_QUIZ, canvas.state);
        game.answerQuiz(7, 3).pageDialog().waitFor(GameCanvas.STATE_NOTICE);
        assertTrue(canvas.herbObtained);
        game.fire().waitFor(GameCanvas.STATE_WALKING);
        assertEquals(2, canvas.mapId);

        game.walkingAt(5, 60, 45).pressTimes(game.key(Canvas.UP), 3);
        assertSame(canvas.queenCuredLines, canvas.currentDialog);
        game.pageDialog().waitFor(GameCanvas.STATE_WALKING);
        assertFalse(canvas.plagueActive);
        assertFalse(canvas.needGirlState);
    }

    @Test
    public void theBossBattleWonShowsTheEndingThenTheMainMenu() {
        GameDriver game = GameDriver.newGameAt(6, 620, 75);
        GameCanvas canvas = game.canvas;
        canvas.level = 18;
        // Three RIGHTs from (620, 75) on map 6 start the boss battle.
        game.pressTimes(game.key(Canvas.RIGHT), 3).waitFor(GameCanvas.STATE_BATTLE);
        assertEquals(3000, canvas.enemyHp);
        game.winBattle().waitFor(GameCanvas.STATE_NOTICE).fire().pageDialog().waitFor(GameCanvas.STATE_ENDING);
        assertTrue(canvas.lines[0].startsWith("\u4ee5\u540e\u7684\u6545\u4e8b"));
        // the ending line is drawn past where the battle's one-line message would end
        Image screen = Image.createImage(176, 208);
        canvas.paint(screen.getGraphics());
        // from is where the battle's one-line message would end, 4 pixels into the box. The scan
        // covers the rest of the box's width over rows textY + 4 to textY + 17.
        int from = canvas.textX + 4 + Font.getFont(0, 0, Font.SIZE_SMALL).stringWidth(canvas.message);
        int[] row = new int[canvas.textX + canvas.textW - from];
        boolean text = false;
        for (int y = canvas.textY + 4; y < canvas.textY + 18; y++) {
            screen.getRGB(row, 0, row.length, from, y, row.length, 1);
            for (int i = 0; i < row.length; i++) {
                text |= (row[i] >> 16 & 0xff) > 100; // the panel's red is 40
            }
        }
        assertTrue(text);
        game.fire().waitFor(GameCanvas.STATE_MAIN_MENU);
    }
}
