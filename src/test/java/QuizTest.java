import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuizTest {
    static void toSchoolDoor(GameDriver game) {
        game.walkingAt(7, 97, 155);
        for (int i = 0; i < 3 && game.canvas.state == GameCanvas.STATE_300001; i++) {
            game.press(game.key(Canvas.UP));
        }
    }

    @Test
    public void entranceExamSetsTheLevelAndLaterExamsRaiseItByOne() {
        GameDriver game = GameDriver.relaunch().toMainMenu().newGame();
        GameCanvas canvas = game.canvas;
        toSchoolDoor(game);
        game.waitFor(GameCanvas.STATE_310005).fire();
        game.answerQuiz(4, 5);
        game.waitFor(GameCanvas.STATE_800000011);
        assertEquals(4, canvas.level);
        game.fire().waitFor(GameCanvas.STATE_300001);

        toSchoolDoor(game);
        game.waitFor(GameCanvas.STATE_3290014).fire().waitFor(GameCanvas.STATE_310006);
        game.press(-6).waitFor(GameCanvas.STATE_200014).fire().waitFor(GameCanvas.STATE_310006); // 返回
        game.press(-6).press(game.key(Canvas.DOWN)).fire().waitFor(GameCanvas.STATE_300001); // 离开
        assertEquals(4, canvas.level);

        toSchoolDoor(game);
        game.waitFor(GameCanvas.STATE_3290014).fire();
        game.answerQuiz(5, 0);
        game.waitFor(GameCanvas.STATE_800000011);
        assertEquals(5, canvas.level);
        game.fire();

        canvas.level = 9;
        toSchoolDoor(game);
        game.waitFor(GameCanvas.STATE_310010).fire().waitFor(GameCanvas.STATE_300001);
        assertEquals(9, canvas.level);
    }
}
