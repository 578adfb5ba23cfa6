/*
 * Draws single frames from an image laid out as a grid of equal cells, numbered left to right,
 * then top to bottom. Drawing clips to the chosen cell intersected with the screen and places the
 * whole image so that cell lands at the given point.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private Image image;
    public int imageWidth;
    public int imageHeight;
    public int cellWidth;
    public int cellHeight;
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    public int columns;
    public int rows;
    public int frameCount;
    private int currentFrame;
    private int frameOffsetX;
    private int frameOffsetY;

    /**
     * Positive width and height give the cell size and derive the grid; otherwise positive counts
     * give the grid and derive the size. A 96x32 image with 16x16 cells has 6 columns, 2 rows and
     * 12 frames. With neither, all stay 0.
     */
    public SpriteSheet(Image sheet, int width, int height, int columnCount, int rowCount) {
        this.image = sheet;
        this.imageWidth = sheet.getWidth();
        this.imageHeight = sheet.getHeight();
        if (width > 0 && height > 0) {
            this.cellWidth = width;
            this.cellHeight = height;
            this.columns = this.imageWidth / width;
            this.rows = this.imageHeight / height;
        } else if (columnCount > 0 && rowCount > 0) {
            this.columns = columnCount;
            this.rows = rowCount;
            this.cellWidth = this.imageWidth / columnCount;
            this.cellHeight = this.imageHeight / rowCount;
        }

        this.frameCount = this.columns * this.rows;
        this.clipLeft = 0;
        this.clipTop = 0;
        // The screen size is copied when the sheet is made.
        this.clipRight = GameView.screenWidth;
        this.clipBottom = GameView.screenHeight;
        // -1 forces setFrame(0) to compute offsets.
        this.currentFrame = -1;
        this.setFrame(0);
    }

    public final void setFrame(int frame) {
        if (frame != this.currentFrame) {
            if (this.rows == 1) {
                // A single row needs no division: frame 7 with 16 px cells sits 112 px in.
                this.frameOffsetX = frame * this.cellWidth;
                this.frameOffsetY = 0;
            } else {
                // Frame 7 in a 6-column grid of 16 px cells is column 1, row 1, at offset (16,
                // 16).
                this.frameOffsetX = frame % this.columns * this.cellWidth;
                this.frameOffsetY = frame / this.columns * this.cellHeight;
            }

            this.currentFrame = frame;
        }
    }

    /**
     * frame -1 keeps the current frame. The clip is left set to the cell, so later drawing on the
     * same Graphics must reset it.
     */
    public final void draw(Graphics graphics, int frame, int x, int y) {
        if (frame != -1) {
            this.setFrame(frame);
        }

        int clipX = x;
        int clipY = y;
        int clipWidth = this.cellWidth;
        int clipHeight = this.cellHeight;
        // Trims the cell rectangle against the screen bounds; a cell fully off an edge leaves a
        // width or height of 0 or less, and nothing is drawn.
        if (x < this.clipLeft) {
            clipWidth -= this.clipLeft - x;
            clipX = this.clipLeft;
        } else if (x + clipWidth > this.clipRight) {
            clipWidth = this.clipRight - x;
        }

        if (clipWidth <= 0) {
            return;
        }

        if (y < this.clipTop) {
            clipHeight -= this.clipTop - y;
            clipY = this.clipTop;
        } else if (y + clipHeight > this.clipBottom) {
            clipHeight = this.clipBottom - y;
        }

        if (clipHeight <= 0) {
            return;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Anchor 0 means top-left, so the chosen cell's corner lands at (x, y).
        graphics.drawImage(this.image, x - this.frameOffsetX, y - this.frameOffsetY, 0);
    }

    public final void drawCentered(Graphics graphics, int frame, int x, int y) {
        // With 16 px cells, a centre of (50, 50) draws the cell from (42, 42).
        this.draw(graphics, frame, x - (this.cellWidth >> 1), y - (this.cellHeight >> 1));
    }
}
