/*
 * Checks walking on village map 7 and world map 1. It covers the new-game monologue paged by keys,
 * and steps that stop at the map edge while the follower and camera move. It also covers the chief
 * who blocks the way and then repeats himself, and the exits and road block between the two maps.
 * Positions come from walkingAt, and press returns only after the game has taken the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
    @Test
    public void newGameOpensTheVillageWithTheMonologuePagedByKeys() {
        GameDriver game = GameDriver.relaunch().toMainMenu();
        // Fire on the default item 1 starts a game whose monologue opens on map 7.
        game.fire().waitFor(game.canvas.STATE_DIALOG);
        GameCanvas canvas = game.canvas;
        assertEquals(7, canvas.mapId);
        assertSame(canvas.introLines, canvas.currentDialog);
        game.press(game.key(Canvas.DOWN));
        assertEquals(-2, canvas.lineOffset); // a page of the two-line box
        game.press(game.key(Canvas.UP));
        assertEquals(0, canvas.lineOffset);
        game.pageDialog().waitFor(GameCanvas.STATE_WALKING);
        assertEquals(32, canvas.playerX);
        assertEquals(80, canvas.playerY);
    }

    @Test
    public void stepsOfTheTeleportStepStopAtTheEdgeWithTheRabbitAndCameraFollowing() {
        GameDriver game = GameDriver.newGameAt(7, 32, 80);
        GameCanvas canvas = game.canvas;
        game.press(game.key(Canvas.RIGHT));
        assertEquals(35, canvas.playerX); // the step of 3 that setPosition set
        game.pressTimes(game.key(Canvas.RIGHT), 16);
        GameDriver.sleep(300); // the rabbit moves as the next frames are drawn
        assertTrue(canvas.followX > 37);
        assertTrue(canvas.cameraX > 0);
        // From x = 3, four LEFT steps reach the edge, and one more LEFT leaves playerX unchanged.
        game.walkingAt(7, 3, 80).pressTimes(game.key(Canvas.LEFT), 4);
        int edge = canvas.playerX;
        game.press(game.key(Canvas.LEFT));
        assertEquals(edge, canvas.playerX);
    }

    @Test
    public void theVillageChiefBlocksTheWayAndTalksThenRepeatsHimself() {
        GameDriver game = GameDriver.newGameAt(7, 171, 80);
        GameCanvas canvas = game.canvas;
        game.pressTimes(game.key(Canvas.UP), 4);
        assertSame(canvas.chiefLines, canvas.currentDialog);
        assertTrue(canvas.playerY - 5 >= 64); // never on the chief's row 3
        game.pageDialog().waitFor(GameCanvas.STATE_WALKING);
        // Two more UPs after the first talk bring up chiefRepeatLines instead of chiefLines.
        game.pressTimes(game.key(Canvas.UP), 2);
        assertSame(canvas.chiefRepeatLines, canvas.currentDialog);
    }

    @Test
    public void exitsLeadBetweenVillageAndWorldAndRoadBlocksTurnThePlayerBack() {
        GameDriver game = GameDriver.newGameAt(7, 96, 256);
        GameCanvas canvas = game.canvas;
        // DOWN at (96, 256) in the village exits to map 1 at x = 176. UP from (176, 32) on map 1
        // then returns to the village at y = 256 and starts the banner timer.
        game.press(game.key(Canvas.DOWN));
        assertEquals(1, canvas.mapId);
        assertEquals(176, canvas.playerX);
        game.walkingAt(1, 176, 32).pressTimes(game.key(Canvas.UP), 4);
        assertEquals(7, canvas.mapId);
        assertEquals(256, canvas.playerY);
        assertTrue(canvas.bannerTimer > 0);

        // At (137, 207) on map 1, DOWN hits the road block. The player is left above y = 208, and
        // fire is needed to walk on.
        game.walkingAt(1, 137, 207).press(game.key(Canvas.DOWN));
        assertEquals(GameCanvas.STATE_BLOCKED_MANOR, canvas.state);
        assertEquals("\u4f60\u8fd8\u6ca1\u6709\u53bb\u9ad8\u8001\u5e84\u627e\u79d8\u7c4d\u3002", canvas.lines[0].trim());
        assertTrue(canvas.playerY < 208);
        game.fire().waitFor(GameCanvas.STATE_WALKING);
    }
}
