/*
 * Wraps one MIDI player for the looped music in /title.mid. The constructor creates the player
 * once. play sets endless looping and starts it, stop halts it and close releases it, and each of
 * these does nothing when creation failed. Media errors raised by play and stop are printed and
 * otherwise ignored.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {
    Player player;
    DataInputStream dis = null;
    static boolean enabled = true;

    /**
     * A failed creation leaves the player null, and then play, stop and close do nothing.
     */
    public SoundPlayer() {
        this.dis = new DataInputStream(getClass().getResourceAsStream("/title.mid"));
        try {
            this.player = Manager.createPlayer(this.dis, "audio/midi");
        } catch (MediaException e) {
            System.out.println("加载声音文件失败");
            e.printStackTrace();
        } catch (IOException e2) {
        }
    }

    public void play() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
            // A loop count of -1 repeats without end; the Player cannot change its loop count
            // while started, which is why stop comes first.
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (MediaException e) {
            System.out.println("播放声音文件失败");
        }
    }

    public void stop() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        } catch (MediaException e) {
            System.out.println("停止播放声音文件失败");
        }
    }

    public void close() {
        if (this.player != null) {
            this.player.close();
        }
    }
}
