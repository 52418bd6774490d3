/*
 * Draws a centered vertical menu of text labels over a tiled, bevelled panel, and tracks which
 * enabled label is selected. The constructor copies the labels, marks each one enabled and
 * measures itemWidth from the widest label. layout then turns the enabled count into the panel
 * rectangle that paint draws behind the rows. All sprites come from menu.png through drawSprite,
 * and paint falls back to filled rectangles when that image did not load. nextItem and
 * previousItem move selectedIndex with wraparound, skipping disabled entries.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel {
    /**
     * A false entry is skipped when layout and paint count and draw rows, and when nextItem and
     * previousItem search; the constructor sets every entry true.
     */
    boolean[] itemEnabled;
    String[] items;
    int itemHeight;
    int mx;
    int dMenuCursorSpeedX;
    int paddingX = 4;
    int paddingY = 4;
    /**
     * Width of the widest label plus paddingX plus 8, so a widest label of 40 pixels gives 52.
     */
    int itemWidth;
    int itemCount;
    /**
     * Indexes items directly, disabled entries included, and starts at 1, the second label.
     */
    int selectedIndex;
    Font font;
    Image menuImage;
    // source rectangles in menu.png, four values (x, y, width, height) per sprite
    static final int[] spriteRegions = {17, 0, 16, 16, 40, 0, 3, 2, 40, 10, 3, 2, 40, 2, 3, 2, 33, 5, 6, 5, 33, 0, 7, 5, 40, 12, 3, 2, 39, 5, 6, 4, 33, 10, 6, 5, 0, 0, 17, 16};
    int screenWidth;
    int screenHeight;
    /**
     * Flipped at the start of every paint, so the cursor sprite shift and the fallback highlight
     * alternate frame by frame.
     */
    boolean blink = true;
    /**
     * Panel rectangle written by layout and read by paint and the getters; it stays all zero until
     * layout runs.
     */
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;

    public int getPanelX() {
        return this.boxX;
    }

    public int getPanelY() {
        return this.boxY;
    }

    public int getPanelWidth() {
        return this.boxWidth;
    }

    public int getPanelHeight() {
        return this.boxHeight;
    }

    /**
     * Must run before paint, which draws the frame from these fields. Only enabled items count.
     * The height always works out to itemHeight times the enabled count, e.g. 16 and 3 items give
     * 48, and boxX equals the centered item left edge.
     */
    public void layout() {
        this.boxX = 0;
        this.boxY = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
        int i2 = 0;
        for (int i3 = 0; i3 < this.itemEnabled.length; i3++) {
            if (this.itemEnabled[i3]) {
                i2++;
            }
        }
        int cx1 = (this.screenWidth / 2) - (this.itemWidth / 2);
        // Bottom edge of the enabled rows when they are centered vertically; e.g. screenHeight
        // 220, itemHeight 16 and 3 enabled items give 110 + 24 = 134, so boxY = 136 - 48 = 88 and
        // boxHeight = 134 - 88 + 2 = 48.
        int cx2 = (this.screenHeight / 2) + ((this.itemHeight * i2) / 2);
        int x = cx1 - 8;
        int delta = 2;
        this.boxY = (cx2 + delta) - (this.itemHeight * i2);
        this.boxHeight = (cx2 - this.boxY) + 2;
        this.boxX = (x + 16) - 8;
        // Rounds itemWidth - 4 down to a multiple of 16 and adds one more tile, e.g. itemWidth 52
        // gives 48 + 16 = 64, which drawPanel's own rounding leaves unchanged.
        this.boxWidth = ((this.itemWidth - 4) / 16) * 16 + 16;
    }

    /**
     * Each sprite takes four entries, so index 9 starts at entry 36. The clip exposes only that
     * rectangle while the whole image is shifted so the rectangle lands at (x, y); the clip is
     * then reset to the full 200 by 220 area. A missing image draws nothing, so the frames and
     * paint's plain fallback still draw without menu.png.
     */
    public void drawSprite(Graphics g, Image img, int[] region, int index, int x, int y) {
        if (img == null) {
            return;
        }
        int srcX = region[(index << 2) + 0];
        int srcY = region[(index << 2) + 1];
        int clipW = region[(index << 2) + 2];
        int clipH = region[(index << 2) + 3];
        g.setClip(x, y, clipW, clipH);
        // An anchor of 0 is treated as TOP|LEFT, so the image's top-left corner lands at the
        // shifted point.
        g.drawImage(img, x - srcX, y - srcY, 0);
        g.setClip(0, 0, 200, 220);
    }

    /**
     * Tiles sprite 0, a 16 by 16 region, over the rounded area, then draws a three-line bevel just
     * outside it and four corner sprites. Width is rounded down and height up to whole tiles, so a
     * height of 50 becomes 64.
     */
    public void drawPanel(Graphics g, int x, int y, int width, int height) {
        int w = (width / 16) * 16;
        int h = (height / 16) * 16 + (height % 16 == 0 ? 0 : 16);
        g.setClip(0, 0, 200, 220);
        for (int j = 0; j < h; j += 16) {
            for (int i = 0; i < w; i += 16) {
                drawSprite(g, this.menuImage, spriteRegions, 0, x + i, y + j);
            }
        }
        // Bands sit one, two and three pixels outside the tiles; left and top run white, grey,
        // dark from the outside in, while right and bottom run white, grey, dark from the inside
        // out.
        g.setColor(255, 255, 255);
        g.drawLine(x - 3, y, x - 3, y + h);
        g.drawLine((x + w) + 1, y - 2, (x + w) + 1, (y + h) + 2);
        g.drawLine(x - 1, y - 3, x + w, y - 3);
        g.drawLine(x - 2, (y + h) + 1, x + w + 2, (y + h) + 1);
        g.setColor(198, 195, 198);
        g.drawLine(x - 2, y, x - 2, y + h);
        g.drawLine((x + w) + 2, y - 2, (x + w) + 2, (y + h) + 2);
        g.drawLine(x - 1, y - 2, x + w, y - 2);
        g.drawLine(x - 1, (y + h) + 2, x + w + 1, (y + h) + 2);
        g.setColor(107, 113, 115);
        g.drawLine(x - 1, y, x - 1, y + h);
        g.drawLine((x + w) + 3, y - 2, (x + w) + 3, (y + h) + 2);
        g.drawLine(x - 1, y - 1, x + w, y - 1);
        g.drawLine(x - 2, (y + h) + 3, x + w + 2, (y + h) + 3);
        // Corners go last so they cover the points where the bands meet.
        drawSprite(g, this.menuImage, spriteRegions, 7, x - 3, y - 3);
        drawSprite(g, this.menuImage, spriteRegions, 8, x - 3, (y + h) - 1);
        drawSprite(g, this.menuImage, spriteRegions, 4, (x + w) - 2, y - 4);
        drawSprite(g, this.menuImage, spriteRegions, 5, (x + w) - 3, (y + h) - 1);
    }

    public MenuPanel(String[] itembox, int direction, int width, int w, int h) {
        this.screenWidth = w;
        this.screenHeight = h;
        this.font = Font.getFont(0, 0, Font.SIZE_SMALL);
        this.selectedIndex = 1;
        try {
            // loadImage returns null on failure, and a null menuImage switches paint to its
            // filled-rectangle fallback.
            this.menuImage = Midletclass.loadImage("/menu.png");
        } catch (Exception e) {
        }
        this.items = new String[itembox.length];
        this.itemEnabled = new boolean[itembox.length];
        this.itemCount = itembox.length;
        for (int i2 = 0; i2 < this.items.length; i2++) {
            this.items[i2] = itembox[i2];
            this.itemEnabled[i2] = true;
            int t = this.font.stringWidth(this.items[i2]);
            if (this.itemWidth < t) {
                this.itemWidth = t;
            }
        }
        this.itemHeight = this.font.getHeight() + this.paddingY;
        this.itemWidth += this.paddingX + 8;
        this.mx = direction;
        this.dMenuCursorSpeedX = width - 4;
    }

    public void paint(Graphics g) {
        this.blink = !this.blink;
        g.setClip(0, 0, 200, 220);
        g.setFont(this.font);
        int i1 = 0;
        // Counts enabled items the same way layout does, so rows line up with the frame as long as
        // layout ran after the last change to itemEnabled.
        for (int i2 = 0; i2 < this.itemEnabled.length; i2++) {
            if (this.itemEnabled[i2]) {
                i1++;
            }
        }
        // Equals boxX - 8; the label column x sits 16 pixels further right, at boxX + 8.
        int drawx = (this.screenWidth / 2) - (this.itemWidth / 2) - 8;
        int drawy = (this.screenHeight / 2) + ((this.itemHeight * i1) / 2);
        int x = drawx + 16;
        // Starts at the same top edge layout computes for boxY; each enabled item moves down by
        // itemHeight, and disabled items take no space.
        int y = (drawy + 2) - (this.itemHeight * i1);
        g.setFont(this.font);
        drawPanel(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        for (int i = 0; i < this.items.length; i++) {
            if (this.itemEnabled[i]) {
                // Without menu.png each row is a shadow rectangle offset by 2 pixels, a light fill
                // and a black outline, and the selected row is filled black on blink frames.
                if (this.menuImage == null) {
                    g.setColor(7303023);
                    g.fillRect(drawx + 2, y + 2, (this.itemWidth - 4) + 16, this.itemHeight);
                    g.setColor(16777199);
                    g.fillRect(drawx, y, (this.itemWidth - 4) + 16, this.itemHeight);
                    g.setColor(0);
                    g.drawRect(drawx, y, (this.itemWidth - 4) + 16, this.itemHeight);
                    if (i == this.selectedIndex && this.blink) {
                        g.setColor(0);
                        g.fillRect(drawx, y, (this.itemWidth - 4) + 16, this.itemHeight);
                        g.setColor(255, 255, 255);
                    }
                } else {
                    if (i == this.selectedIndex) {
                        // Cursor sprite 9, 17 by 16, sits 3 pixels left of the row edge or flush
                        // with it, alternating with blink.
                        drawSprite(g, this.menuImage, spriteRegions, 9, (drawx - 3) + (this.blink ? 3 : 0), y);
                    }
                    g.setColor(16776960);
                }
                g.setColor(0);
                // The label is drawn twice in olive, at y + 2 and y + 3, then in white one pixel
                // right, leaving an olive edge on its left and lower side; anchor 20 is TOP|LEFT.
                g.setColor(148, 150, 57);
                g.drawString(this.items[i], x, y + 2, 20);
                g.drawString(this.items[i], x, (y + 2) + 1, 20);
                g.setColor(16777215);
                g.drawString(this.items[i], x + 1, y + 2, 20);
                y += this.itemHeight;
            }
        }
    }

    /**
     * Same as drawPanel, but the bevel is pulled 3 pixels in on each side and 3 pixels up from the
     * bottom of the tiled area.
     */
    public void drawDialogBox(Graphics g, int x, int y, int width, int height) {
        int w = (width / 16) * 16;
        int h = (height / 16) * 16 + (height % 16 == 0 ? 0 : 16);
        g.setClip(0, 0, 200, 220);
        for (int j = 0; j < h; j += 16) {
            for (int i = 0; i < w; i += 16) {
                drawSprite(g, this.menuImage, spriteRegions, 0, x + i, y + j);
            }
        }
        int insetW = w - 6;
        x += 3;
        int insetH = h - 3;
        g.setColor(255, 255, 255);
        g.drawLine(x - 3, y, x - 3, y + insetH);
        g.drawLine((x + insetW) + 1, y - 2, (x + insetW) + 1, (y + insetH) + 2);
        g.drawLine(x - 1, y - 3, x + insetW, y - 3);
        g.drawLine(x - 2, (y + insetH) + 1, x + insetW + 2, (y + insetH) + 1);
        g.setColor(198, 195, 198);
        g.drawLine(x - 2, y, x - 2, y + insetH);
        g.drawLine((x + insetW) + 2, y - 2, (x + insetW) + 2, (y + insetH) + 2);
        g.drawLine(x - 1, y - 2, x + insetW, y - 2);
        g.drawLine(x - 1, (y + insetH) + 2, x + insetW + 1, (y + insetH) + 2);
        g.setColor(107, 113, 115);
        g.drawLine(x - 1, y, x - 1, y + insetH);
        g.drawLine((x + insetW) + 3, y - 2, (x + insetW) + 3, (y + insetH) + 2);
        g.drawLine(x - 1, y - 1, x + insetW, y - 1);
        g.drawLine(x - 2, (y + insetH) + 3, x + insetW + 2, (y + insetH) + 3);
        drawSprite(g, this.menuImage, spriteRegions, 7, x - 3, y - 3);
        drawSprite(g, this.menuImage, spriteRegions, 8, x - 3, (y + insetH) - 1);
        drawSprite(g, this.menuImage, spriteRegions, 4, (x + insetW) - 2, y - 4);
        drawSprite(g, this.menuImage, spriteRegions, 5, (x + insetW) - 3, (y + insetH) - 1);
    }

    public int nextItem() {
        int j = 1;
        // Tries up to itemCount steps forward with wraparound, the last one landing back on the
        // current index; e.g. 4 items, selected 3, item 0 disabled: step 1 hits 0, step 2 selects
        // 1. With no enabled items, or itemCount 0, selectedIndex stays as it was.
        while (j < this.itemCount + 1) {
            int i = (this.selectedIndex + j) % this.itemCount;
            if (this.itemEnabled[i]) {
                this.selectedIndex = i;
                break;
            } else {
                j++;
            }
        }
        return this.selectedIndex;
    }

    public int previousItem() {
        int j = 1;
        while (j < this.itemCount + 1) {
            // Adding itemCount keeps the dividend non-negative because j never exceeds itemCount;
            // e.g. selected 0, j 1 and 4 items give (0 - 1 + 4) % 4 = 3.
            int i = ((this.selectedIndex - j) + this.itemCount) % this.itemCount;
            if (this.itemEnabled[i]) {
                this.selectedIndex = i;
                break;
            } else {
                j++;
            }
        }
        return this.selectedIndex;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }
}
