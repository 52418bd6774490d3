/*
 * Follows the school exam over four visits to the door. The entrance exam sets the level from the
 * answers, and a regular exam left through the confirm menu changes nothing. A fully answered exam
 * raises the level by one, and a level of 9 is turned away. Each visit places the player below the
 * door on map 7 and presses UP until the state leaves walking.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuizTest {
    /**
     * At most three UPs from (97, 155). walkingAt first waits for STATE_WALKING, so each visit
     * starts only after the previous screen has closed.
     */
    static void toSchoolDoor(GameDriver game) {
        game.walkingAt(7, 97, 155);
        for (int i = 0; i < 3 && game.canvas.state == GameCanvas.STATE_WALKING; i++) {
            game.press(game.key(Canvas.UP));
        }
    }

    @Test
    public void entranceExamSetsTheLevelAndLaterExamsRaiseItByOne() {
        GameDriver game = GameDriver.relaunch().toMainMenu().newGame();
        GameCanvas canvas = game.canvas;
        toSchoolDoor(game);
        game.waitFor(GameCanvas.STATE_ENTRANCE_INTRO).fire();
        // Four right and five wrong answers leave the level at 4 here.
        game.answerQuiz(4, 5);
        game.waitFor(GameCanvas.STATE_QUIZ_RESULT);
        assertEquals(4, canvas.level);
        game.fire().waitFor(GameCanvas.STATE_WALKING);

        toSchoolDoor(game);
        game.waitFor(GameCanvas.STATE_QUIZ_GRADE).fire().waitFor(GameCanvas.STATE_QUIZ);
        // Key code -6 opens the confirm menu. Its first item returns to the quiz; its second,
        // reached with DOWN, leaves to walking.
        game.press(-6).waitFor(GameCanvas.STATE_CONFIRM_MENU).fire().waitFor(GameCanvas.STATE_QUIZ); // 返回
        game.press(-6).press(game.key(Canvas.DOWN)).fire().waitFor(GameCanvas.STATE_WALKING); // 离开
        assertEquals(4, canvas.level);

        toSchoolDoor(game);
        game.waitFor(GameCanvas.STATE_QUIZ_GRADE).fire();
        game.answerQuiz(5, 0);
        game.waitFor(GameCanvas.STATE_QUIZ_RESULT);
        assertEquals(5, canvas.level);
        game.fire();

        canvas.level = 9;
        toSchoolDoor(game);
        game.waitFor(GameCanvas.STATE_LEVEL_TOO_HIGH).fire().waitFor(GameCanvas.STATE_WALKING);
        assertEquals(9, canvas.level);
    }
}
