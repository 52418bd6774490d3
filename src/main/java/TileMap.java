/*
 * Loads tile maps stored as binary resources, draws them and answers collision queries. The
 * constructor loads the npc.png sheet, an attribute table and the starting map. paintMap and
 * drawMapLayers reload the map only when mapId modulo mapCount differs from currentMap, then draw
 * each layer through drawTileLayer from a static, lazily filled tile image cache. isBlocked
 * combines the NPC and fixed-cell checks of hitsBlockedZone with tile checks at a box's four
 * corners, where y is the box's bottom edge. currentMap is shared state that selects the map, the
 * blocking list and the NPC list.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Bounds for getTile; they start at 480 and are recomputed from columnCount and rowCount only
     * at the end of paintMap, so a newly loaded map is checked against the old bounds until it is
     * painted.
     */
    int pixelWidth = 480;
    int pixelHeight = 480;
    public static final short LOW_BITS_MASK = 31;
    public static final short BIT_5 = 32;
    public static final short BIT_6 = 64;
    public static final short BIT_7 = 128;
    public static final short BIT_8 = 256;
    public static final short BIT_9 = 512;
    public static final short BIT_10 = 1024;
    public static final short BIT_11 = 2048;
    // tile ids drawn in the overlay pass
    int[] overlayTiles = {25, 33, 34, 35, 36, 37};
    Image image;
    // tile ids that block movement, one list per map
    int[][] blockingTiles = {new int[]{5, 6}, new int[]{0, 2, 3, 5, 6, 24, 26, 27, 33, 34, 35, 36, 37, 40}, new int[]{1, 2, 3, 5, 6, 26, 29, 30, 31, 32, 33, 34, 35, 36, 38, 39, 40, 41}, new int[]{2, 3, 20, 21, 23, 29, 30, 39}, new int[]{2, 3, 24, 26, 30, 31, 32, 33, 34, 35, 36, 39, 41}, new int[]{5, 6}, new int[]{5, 6, 13, 14, 15, 16, 17, 18, 19}, new int[]{2, 3, 20, 21, 24, 26, 27, 29, 30, 39, 40}};
    // npc tile positions, one list per map
    public int[][][] npcPositions = {new int[][]{{25, 2}}, new int[0][], new int[][]{{20, 16}, {24, 11}, {22, 5}, {27, 27}}, new int[][]{{15, 24}, {5, 17}, {25, 18}, {22, 7}}, new int[][]{{9, 11}, {16, 17}, {1, 14}, {4, 8}}, new int[][]{{3, 6}, {6, 6}}, new int[][]{{40, 4}}, new int[][]{{11, 3}}};
    int mapCount = 8;
    /**
     * Starting at 7 makes the constructor load /map7.png.
     */
    int currentMap = 7;
    /**
     * One byte per cell per layer, stored column by column, so a cell sits at column * rowCount +
     * row; negative ids are never drawn and count as blocking.
     */
    byte[][] layers;
    short[] attributes;
    int columns;
    int columnCount;
    int scaledWidth;
    int rowCount;
    int scaledHeight;
    int cellSize;
    int rows;
    Midletclass midlet;
    public static String[] tileFiles = {"/00.png", "/01.png", "/02.png", "/03.png", "/04.png", "/05.png", "/06.png", "/07.png", "/08.png", "/09.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png", "/18.png", "/19.png", "/20.png", "/21.png", "/22.png", "/23.png", "/24.png", "/25.png", "/26.png", "/27.png", "/28.png", "/29.png", "/30.png", "/31.png", "/32.png", "/33.png", "/34.png", "/35.png", "/36.png", "/37.png", "/38.png", "/39.png", "/40.png", "/41.png"};
    public static Image[] tile;

    /**
     * Fills the shared cache only when it is null, so the call made on every drawTileLayer costs
     * one check; an image that fails to load stays null.
     */
    public static void loadTileImages() {
        if (tile == null) {
            tile = new Image[tileFiles.length];
            for (int i = 0; i < tile.length; i++) {
                try {
                    tile[i] = Midletclass.loadImage(tileFiles[i]);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Dropping the array makes the next loadTileImages read every file again.
     */
    public static void unloadTileImages() {
        if (tile != null) {
            for (int i = 0; i < tile.length; i++) {
                tile[i] = null;
            }
            tile = null;
        }
    }

    public TileMap(String fileName, Midletclass midlet) {
        this.midlet = midlet;
        try {
            this.image = Midletclass.loadImage("/npc.png");
            loadAttributes("/head.png");
            loadMap("/map" + this.currentMap + ".png");
        } catch (Exception e2) {
        }
    }

    /**
     * Reads big-endian shorts: a size N that makes the array 4N long, then a count, then up to
     * count values capped at 4N; e.g. N 3 and count 20 read only 12. Any read failure is
     * swallowed.
     */
    public void loadAttributes(String filename) {
        DataInputStream in;
        InputStream im = getClass().getResourceAsStream(filename);
        in = new DataInputStream(im);
        try {
            this.attributes = new short[in.readShort() * 4];
            short count = in.readShort();
            for (int i = 0; i < count && i < this.attributes.length; i++) {
                this.attributes[i] = in.readShort();
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Header shorts are an ignored value, cellSize, columns, rows and the layer count; one byte
     * per layer is then skipped, then each layer's columns * rows cell bytes follow, e.g. 30 by 20
     * with 2 layers reads two arrays of 600 bytes. Drawing and lookups use fixed 16-pixel cells
     * rather than cellSize.
     */
    public void loadMap(String filename) {
        InputStream im = getClass().getResourceAsStream(filename);
        DataInputStream in = new DataInputStream(im);
        try {
            in.readShort();
            this.cellSize = in.readShort();
            this.columns = in.readShort();
            this.columnCount = this.columns;
            this.scaledWidth = this.columns * this.cellSize;
            this.rows = in.readShort();
            this.rowCount = this.rows;
            this.scaledHeight = this.rows * this.cellSize;
            short layerCount = in.readShort();
            this.layers = null;
            this.layers = new byte[layerCount][];
            for (int i = 0; i < layerCount; i++) {
                in.read();
            }
            for (int i = 0; i < this.layers.length; i++) {
                this.layers[i] = new byte[this.columns * this.rows];
                in.readFully(this.layers[i]);
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each NPC is clipped to a 26-pixel-tall window whose bottom is its cell's bottom, (row + 1) *
     * 16, and npc.png is drawn with anchor 36, BOTTOM|LEFT, shifted left so one band of the
     * sheet's bottom rows shows: 14 wide from 18 pixels in on maps 2 and 5, 16 wide from 32 pixels
     * in elsewhere.
     */
    void drawNpcs(Graphics g, int mapIndex, int offsetX, int offsetY) {
        for (int j = 0; j < this.npcPositions[mapIndex].length; j++) {
            for (int k = 0; k < this.npcPositions[mapIndex][j].length; k++) {
                if (mapIndex == 2 || mapIndex == 5) {
                    g.setClip((this.npcPositions[mapIndex][j][0] * 16) - offsetX, ((this.npcPositions[mapIndex][j][1] + 1) * 16) - offsetY - 26, 14, 26);
                    g.drawImage(this.image, ((this.npcPositions[mapIndex][j][0] * 16) - offsetX) - 18, ((this.npcPositions[mapIndex][j][1] + 1) * 16) - offsetY, 36);
                } else {
                    g.setClip((this.npcPositions[mapIndex][j][0] * 16) - offsetX, ((this.npcPositions[mapIndex][j][1] + 1) * 16) - offsetY - 26, 16, 26);
                    g.drawImage(this.image, ((this.npcPositions[mapIndex][j][0] * 16) - offsetX) - 32, ((this.npcPositions[mapIndex][j][1] + 1) * 16) - offsetY, 36);
                }
            }
        }
        g.setClip(0, 0, 220, 220);
    }

    /**
     * Shows the sheet's leftmost 14 columns and bottom 26 rows with the bottom-left at map pixel
     * (64, 32), moved by the view offset.
     */
    void drawPlayer(Graphics g, int mapIndex, int offsetX, int offsetY) {
        g.setClip(64 - offsetX, (32 - offsetY) - 26, 14, 26);
        g.drawImage(this.image, 64 - offsetX, 32 - offsetY, 36);
        g.setClip(0, 0, 220, 220);
    }

    /**
     * Clears the 220 by 220 area, switches maps if needed (mapId 10 with 8 maps loads /map2.png),
     * draws every layer in full, then the NPCs, plus the fixed figure on map 5.
     */
    void paintMap(Graphics g, int mapId, int viewX, int viewY, int viewWidth, int viewHeight) {
        g.setColor(48, 24, 64);
        g.setClip(0, 0, 220, 220);
        g.fillRect(0, 0, 220, 220);
        if (this.currentMap != mapId % this.mapCount) {
            this.currentMap = mapId % this.mapCount;
            loadMap("/map" + this.currentMap + ".png");
        }
        for (int i = 0; i < this.layers.length; i++) {
            drawTileLayer(g, mapId % this.mapCount, i, viewX, viewY, viewWidth, viewHeight, true);
        }
        drawNpcs(g, this.currentMap, viewX, viewY);
        if (this.currentMap == 5) {
            drawPlayer(g, this.currentMap, viewX, viewY);
        }
        this.pixelWidth = this.columnCount * 16;
        this.pixelHeight = this.rowCount * 16;
    }

    /**
     * With drawAll false, drawTileLayer draws only the overlayTiles ids.
     */
    void drawMapLayers(Graphics g, int mapId, int viewX, int viewY, int viewWidth, int viewHeight) {
        if (this.currentMap != mapId % this.mapCount) {
            this.currentMap = mapId % this.mapCount;
            loadMap("/map" + this.currentMap + ".png");
        }
        for (int i = 0; i < this.layers.length; i++) {
            drawTileLayer(g, mapId % this.mapCount, i, viewX, viewY, viewWidth, viewHeight, false);
        }
    }

    /**
     * Negative ids, including getTile's -10 for off-map points, block only inside the loop, so an
     * empty list would return false; e.g. on map 0 ids 6 and -1 block while 4 does not.
     */
    public boolean isBlockingTile(int tileId) {
        for (int i = 0; i < this.blockingTiles[this.currentMap].length; i++) {
            if (tileId == this.blockingTiles[this.currentMap][i]) {
                return true;
            }
            if (tileId == -10) {
                return true;
            }
            if (tileId < 0) {
                return true;
            }
        }
        return false;
    }

    public int getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= this.pixelWidth || y >= this.pixelHeight) {
            return -10;
        }
        // Reads only layer 0; e.g. with rowCount 20, pixel (40, 20) is column 2, row 1, index 41.
        return this.layers[0][((x / 16) * this.rowCount) + (y / 16)];
    }

    /**
     * Tests the cells of the four corners (x or x + width, y or y - height) against every NPC cell
     * of mapIndex, plus cell (4, 1) on map 5. Division truncates toward zero, so -5 / 16 is 0 and
     * a point just left of or above the map falls in cell 0.
     */
    public boolean hitsBlockedZone(int mapIndex, int x, int y, int width, int height) {
        for (int i = 0; i < this.npcPositions[mapIndex].length; i++) {
            for (int j = 0; j < this.npcPositions[mapIndex][i].length; j++) {
                if ((x / 16 == this.npcPositions[mapIndex][i][0] && y / 16 == this.npcPositions[mapIndex][i][1]) || ((x + width) / 16 == this.npcPositions[mapIndex][i][0] && y / 16 == this.npcPositions[mapIndex][i][1]) || ((x / 16 == this.npcPositions[mapIndex][i][0] && (y - height) / 16 == this.npcPositions[mapIndex][i][1]) || ((x + width) / 16 == this.npcPositions[mapIndex][i][0] && (y - height) / 16 == this.npcPositions[mapIndex][i][1]))) {
                    return true;
                }
            }
        }
        if (mapIndex == 5 && ((x / 16 == 4 && y / 16 == 1) || ((x + width) / 16 == 4 && y / 16 == 1) || (x / 16 == 4 && (y - height) / 16 == 1) || ((x + width) / 16 == 4 && (y - height) / 16 == 1))) {
            return true;
        }
        return false;
    }

    public boolean isBlocked(int x, int y, int width, int height) {
        if (hitsBlockedZone(this.currentMap, x, y, width, height)) {
            return true;
        }
        // A corner off the map gets -10 from getTile and so blocks.
        if (isBlockingTile(getTile(x, y)) || isBlockingTile(getTile(x, y - height)) || isBlockingTile(getTile(x + width, y)) || isBlockingTile(getTile(x + width, y - height))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the corner cells as bottom-left, top-left, bottom-right, top-right, the same points
     * isBlocked tests.
     */
    public int[][] tileCorners(int x, int y, int width, int height) {
        int[][] ai = new int[4][];
        for (int i = 0; i < ai.length; i++) {
            ai[i] = new int[2];
        }
        ai[0][0] = x / 16;
        ai[0][1] = y / 16;
        ai[1][0] = x / 16;
        ai[1][1] = (y - height) / 16;
        ai[2][0] = (x + width) / 16;
        ai[2][1] = y / 16;
        ai[3][0] = (x + width) / 16;
        ai[3][1] = (y - height) / 16;
        return ai;
    }

    public int[] toTile(int x, int y) {
        int[] ai = new int[2];
        ai[0] = x / 16;
        ai[1] = y / 16;
        return ai;
    }

    void drawTileLayer(Graphics g, int mapIndex, int layer, int viewX, int viewY, int viewWidth, int viewHeight, boolean drawAll) {
        g.setClip(0, 0, 220, 220);
        loadTileImages();
        // only maps 3 and 7 have an overlay pass
        if (mapIndex != 7 && mapIndex != 3 && !drawAll) {
            return;
        }
        int maxX = this.columnCount * 16;
        int endX = viewX + viewWidth;
        // Starts at the tile row holding viewY, so with viewY 37 the first row begins at 32 and is
        // drawn 5 pixels above the top; the loop stops at the map bottom or the view bottom.
        for (int y = viewY / 16 * 16; y < this.rowCount * 16 && y < viewY + viewHeight; y += 16) {
            for (int x = viewX / 16 * 16; x < maxX && x < endX; x += 16) {
                // Cells left of or above the map, reached when the view starts there, are skipped.
                if (y >= 0 && x >= 0) {
                    byte tileId = this.layers[layer][((x / 16) * this.rowCount) + (y / 16)];
                    if (tileId >= 0) {
                        if (!drawAll) {
                            boolean isOverlay = false;
                            for (int k = 0; k < this.overlayTiles.length; k++) {
                                if (tileId == this.overlayTiles[k]) {
                                    isOverlay = true;
                                    break;
                                }
                            }
                            if (drawAll == isOverlay) {
                                continue;
                            }
                        }
                        g.drawImage(tile[tileId], x - viewX, y - viewY, 20);
                    }
                }
            }
        }
    }
}
