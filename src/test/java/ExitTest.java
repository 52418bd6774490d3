/*
 * Turns sound off from the main menu, then chooses the exit item. It waits up to ten seconds for
 * the emulator's current MIDlet to change, and checks that record 1 of the "save" store holds the
 * sound switch as off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSavesTheSettingsAndDestroysTheMidlet() throws Exception {
        GameDriver game = GameDriver.launch().toMainMenu();
        game.pressTimes(game.key(Canvas.DOWN), 2).fire(); // 声音->开: sound off
        game.pressTimes(game.key(Canvas.DOWN), 3).fire();
        // The exit is only seen as the emulator's current MIDlet no longer being the launched one.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == GameDriver.midlet && System.currentTimeMillis() < end) {
            GameDriver.sleep(20);
        }
        assertNotSame(GameDriver.midlet, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(0, store.getRecord(1)[0]); // the sound switch, off
    }
}
