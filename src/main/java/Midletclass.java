/*
 * Starts the application. The constructor loads the tile map, fills the shared tile image cache,
 * creates the game canvas and shows it. startApp shows the canvas again and calls its showNotify,
 * and destroyApp closes the canvas's sound player if there is one. loadImage is the shared loader
 * used by the other classes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Midletclass extends MIDlet {
    boolean soundOn = true;
    GameCanvas screen;
    protected Display display;
    TileMap map;
    static String message = "";

    public Midletclass() {
        this.display = Display.getDisplay(this);
        this.map = new TileMap("/map1.png", this);
        TileMap.loadTileImages();
        this.screen = new GameCanvas(this);
        this.display.setCurrent(this.screen);
    }

    protected void startApp() {
        if (this.screen != null) {
            this.display.setCurrent(this.screen);
            this.screen.showNotify();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean b) {
        if (this.screen != null && this.screen.soundPlayer != null) {
            this.screen.soundPlayer.close();
        }
        System.out.println("midlet over");
    }

    static Image loadImage(String fileName) {
        try {
            return Image.createImage(fileName);
        } catch (Exception e) {
            // Any load failure becomes null, so callers test for null instead of catching.
            return null;
        }
    }
}
