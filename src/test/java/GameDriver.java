import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midletclass in MicroEmulator headless, as the README's test command runs it,
 * and presses keys the way the emulator does; the game's own thread runs updateGame and paint.
 */
class GameDriver {
    static Midletclass midlet;
    final GameCanvas canvas;

    GameDriver(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** The launched MIDlet's own canvas; the emulator is started once per test JVM. */
    static GameDriver launch() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Midletclass"});
            midlet = (Midletclass) MIDletBridge.getCurrentMIDlet();
            // MicroEmulator hides and shows the canvas while it starts, so the game waits paused.
            new GameDriver(midlet.screen).waitFor(GameCanvas.STATE_PAUSED);
        }
        return new GameDriver(midlet.screen);
    }

    /** A second launch on the same record store: a new canvas replaces the running one. */
    static GameDriver relaunch() {
        launch().canvas.paused = true;
        Form blank = new Form("");
        midlet.display.setCurrent(blank); // the old canvas is hidden before the new one starts
        waitShown(blank);
        final boolean[] hidden = {false};
        midlet.display.callSerially(() -> hidden[0] = true); // queued behind the hide event
        for (long end = System.currentTimeMillis() + 5000; !hidden[0] && System.currentTimeMillis() < end; ) {
            sleep(10);
        }
        midlet.screen = new GameCanvas(midlet);
        midlet.display.setCurrent(midlet.screen);
        waitShown(midlet.screen);
        return new GameDriver(midlet.screen);
    }

    static void waitShown(Displayable displayable) {
        long end = System.currentTimeMillis() + 5000;
        while (!displayable.isShown() && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    GameDriver press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        long end = System.currentTimeMillis() + 5000;
        while (canvas.pendingKey != -1000000 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        return this;
    }

    GameDriver fire() {
        return press(key(Canvas.FIRE));
    }

    GameDriver pressTimes(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
        return this;
    }

    GameDriver waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (canvas.state != state && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(state, canvas.state);
        return this;
    }

    /**
     * From the launch to the main menu: fire leaves the emulator's pause, fire again on splash 3.
     * The menu's state is set just before its opening box replaces it, so this waits for the box
     * to end: only then does the menu take keys.
     */
    GameDriver toMainMenu() {
        if (canvas.state == GameCanvas.STATE_PAUSED) {
            fire();
        }
        waitFor(GameCanvas.SPLASH_3).fire();
        return waitFor(GameCanvas.STATE_BOX_OPENING).waitFor(GameCanvas.STATE_MAIN_MENU);
    }

    /** Main menu 开始游戏: the fade ends in the village with the opening monologue, paged to walking. */
    GameDriver newGame() {
        canvas.menu.selectedIndex = 1;
        fire().waitFor(canvas.STATE_DIALOG);
        return pageDialog();
    }

    /** Fire pages a dialog until it hands over to another state. */
    GameDriver pageDialog() {
        for (int i = 0; i < 200 && canvas.state == canvas.STATE_DIALOG; i++) {
            fire();
        }
        return this;
    }

    /** A new launch and a new game, with the player put where a saved game would. */
    static GameDriver newGameAt(int mapId, int x, int y) {
        return relaunch().toMainMenu().newGame().walkingAt(mapId, x, y);
    }

    /** Puts the walking player where a saved game would, once the map is shown. */
    GameDriver walkingAt(int mapId, int x, int y) {
        waitFor(GameCanvas.STATE_WALKING);
        canvas.tickCount = 1;
        canvas.mapId = mapId;
        canvas.setPosition(x, y, 3, 3);
        long end = System.currentTimeMillis() + 5000;
        while (midlet.map.currentMap != mapId && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(mapId, midlet.map.currentMap);
        return this;
    }

    /** Waits out an animation state; the next question is picked just after the state changes. */
    GameDriver waitOut(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (canvas.state == state && System.currentTimeMillis() < end) {
            sleep(20);
        }
        sleep(100);
        return this;
    }

    /** Answers a school or cave quiz: first the right answers, then the wrong ones. */
    GameDriver answerQuiz(int right, int wrong) {
        for (int i = 0; i < right + wrong; i++) {
            waitFor(GameCanvas.STATE_QUIZ).press(i < right ? rightDigit() : wrongDigit());
            waitOut(i < right ? GameCanvas.STATE_QUIZ_CORRECT : GameCanvas.STATE_QUIZ_WRONG);
        }
        return this;
    }

    /** Answers every battle question right until the battle ends. */
    GameDriver winBattle() {
        for (int i = 0; i < 40 && canvas.state == GameCanvas.STATE_BATTLE; i++) {
            press(rightDigit()).waitOut(GameCanvas.STATE_PLAYER_ATTACK);
        }
        return this;
    }

    int rightDigit() {
        return 48 + canvas.answerIndex;
    }

    int wrongDigit() {
        return 48 + canvas.answerIndex % canvas.optionCount + 1;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
