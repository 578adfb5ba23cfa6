package app.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of 16x16 tiles with a camera: the menu background and the level
 * maps. A map resource (.sb) is text: the column and row counts, the tiles
 * row by row, the number of spawn points, then each spawn point's column and
 * row, all as whitespace-separated numbers.
 */
public final class TileMap {
    /** The width of the view on the map, in pixels: the screen, or the map if narrower. */
    public static int viewWidth = GameView.screenWidth;
    /** The tiles, by row and column. */
    public byte[][] tiles;
    public int cols;
    public int rows;
    /** The spawn points: Falling objects holding a column (pos) and a row (y). */
    public ObjectList spawnPoints = new ObjectList();
    /** How fast the view follows the camera, in pixels a 64 ms; 0 to follow at once. */
    public int scrollSpeed;

    /** The tile images. */
    private SpriteSheet tileSet;
    /** The view's top-left position on the map, in pixels. */
    private int scrollX;
    private int scrollY;
    /** Where the view goes, in pixels. */
    private int targetX;
    private int targetY;
    /** The animated tiles, in animation order. */
    private byte[] animRow;
    /** The animation frame, the turn direction and the steps left of the current turn. */
    private int animFrame;
    private int animDirection = 1;
    private int animSteps;
    private int animTime;

    /**
     * Loads a map resource.
     * @param path  the resource name
     * @throws IOException  if the map cannot be read
     */
    public void load(String path) throws IOException {
        InputStream input = getClass().getResourceAsStream(path);
        if (input == null) {
            throw new IOException(path);
        }
        try {
            int width = readNumber(input);
            int height = readNumber(input);
            byte[][] grid = new byte[height][width];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    grid[row][col] = (byte) readNumber(input);
                }
            }
            setTiles(grid);
            for (int count = readNumber(input); count > 0; count--) {
                Falling point = new Falling();
                point.pos = readNumber(input);
                point.y = readNumber(input);
                spawnPoints.add(point);
            }
        } finally {
            input.close();
        }
    }

    /** Reads the next whitespace-separated number. */
    private static int readNumber(InputStream input) throws IOException {
        int ch = input.read();
        while (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
            ch = input.read();
        }
        boolean negative = ch == '-';
        if (negative) {
            ch = input.read();
        }
        if (ch < '0' || ch > '9') {
            throw new IOException("Bad map");
        }
        int value = 0;
        while (ch >= '0' && ch <= '9') {
            value = value * 10 + ch - '0';
            ch = input.read();
        }
        return negative ? -value : value;
    }

    /**
     * Builds a longer map from the loaded one, which holds segments of the
     * given height stacked up: the first segment at the top and the bottom,
     * randomly picked ones between them. Spawn points go with their segment.
     * @param segmentRows  the rows of a segment
     * @param count  the number of segments in the new map
     */
    public void generate(int segmentRows, int count) {
        int segments = rows / segmentRows;
        byte[][] grid = new byte[segmentRows * count][];
        ObjectList points = new ObjectList();
        for (int i = 0; i < count; i++) {
            int source = i == 0 || i == count - 1 ? 0 : GameView.randomInt(segments);
            for (int row = 0; row < segmentRows; row++) {
                grid[i * segmentRows + row] = copyRow(tiles[source * segmentRows + row]);
            }
            for (int k = 0; k < spawnPoints.size; k++) {
                Falling point = (Falling) spawnPoints.get(k);
                if (point.y / segmentRows == source) {
                    Falling copy = new Falling();
                    copy.pos = point.pos;
                    copy.y = point.y + (i - source) * segmentRows;
                    points.add(copy);
                }
            }
        }
        setTiles(grid);
        spawnPoints.addAll(points);
    }

    private static byte[] copyRow(byte[] row) {
        byte[] copy = new byte[row.length];
        System.arraycopy(row, 0, copy, 0, row.length);
        return copy;
    }

    /**
     * Sets the tiles, without spawn points.
     * @param grid  the tiles by row and column
     */
    public void setTiles(byte[][] grid) {
        tiles = grid;
        rows = grid.length;
        cols = grid[0].length;
        spawnPoints.clear();
        viewWidth = Math.min(cols << 4, GameView.screenWidth);
    }

    /**
     * Sets the tile images and places the view.
     * @param anchor  1 to centre the view on x, y; 0 to put its top-left corner there
     * @param snap  1 to move the view there at once; 0 to scroll there
     * @param x  the x position, in pixels
     * @param y  the y position, in pixels
     * @param tileImages  the tile images, 16x16 each
     */
    public void placeSprite(int anchor, int snap, int x, int y, SpriteSheet tileImages) {
        tileSet = tileImages;
        if (anchor == 1) {
            setCamera(x, y);
        } else {
            setOffset(x, y);
        }
        if (snap == 1) {
            scrollX = targetX;
            scrollY = targetY;
        }
    }

    /**
     * Points the camera at the given map position, the centre of the view.
     * @param x  the x position, in pixels
     * @param y  the y position, in pixels
     */
    public void setCamera(int x, int y) {
        setOffset(x - (viewWidth >> 1), y - (GameView.screenHeight >> 1));
    }

    /**
     * Points the camera so that the view's top-left corner is at the given
     * position, kept inside the map.
     * @param x  the x position, in pixels
     * @param y  the y position, in pixels
     */
    public void setOffset(int x, int y) {
        targetX = Math.max(0, Math.min(x, (cols << 4) - viewWidth));
        targetY = Math.max(0, Math.min(y, (rows << 4) - GameView.screenHeight));
        if (scrollSpeed == 0) {
            scrollX = targetX;
            scrollY = targetY;
        }
    }

    /**
     * Moves the view and the camera together, as when the map wraps.
     * @param dx  the x distance, in fixed pt
     * @param dy  the y distance, in fixed pt
     */
    public void shift(int dx, int dy) {
        scrollX += dx >> 10;
        scrollY += dy >> 10;
        targetX += dx >> 10;
        targetY += dy >> 10;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    /**
     * Sets the animated tiles and turns them once.
     * @param row  the tiles in animation order
     */
    public void setRow(byte[] row) {
        animRow = row;
        animFrame = 0;
        setDirection(1);
    }

    /**
     * Turns the animated tiles once in the given direction.
     * @param direction  1 or -1
     */
    public void setDirection(int direction) {
        animDirection = direction;
        animSteps = animRow == null ? 0 : animRow.length;
        animTime = 0;
    }

    /** Returns whether the animated tiles have finished their turn. */
    public boolean isAnimDone() {
        return animSteps == 0;
    }

    /**
     * Advances the tile animation and the view.
     * @param millis  the milliseconds elapsed
     */
    public void update(int millis) {
        if (animSteps > 0) {
            animTime += millis;
            while (animTime >= 100 && animSteps > 0) {
                animTime -= 100;
                animSteps--;
                animFrame = (animFrame + animDirection + animRow.length) % animRow.length;
            }
        }
        int step = (scrollSpeed * millis >> 6) + 1;
        scrollX += Math.max(-step, Math.min(step, targetX - scrollX));
        scrollY += Math.max(-step, Math.min(step, targetY - scrollY));
    }

    /** Clears the view, the animation and the spawn points for the next map. */
    public void reset() {
        scrollX = scrollY = targetX = targetY = 0;
        scrollSpeed = 0;
        animRow = null;
        animSteps = 0;
        spawnPoints.clear();
    }

    /**
     * Draws the tiles in view.
     * @param g  the graphics
     */
    public void paint(Graphics g) {
        if (tileSet == null || tiles == null) {
            return;
        }
        int lastRow = Math.min(rows - 1, (scrollY + GameView.screenHeight) >> 4);
        int lastCol = Math.min(cols - 1, (scrollX + viewWidth - 1) >> 4);
        for (int row = Math.max(0, scrollY >> 4); row <= lastRow; row++) {
            for (int col = Math.max(0, scrollX >> 4); col <= lastCol; col++) {
                tileSet.draw(g, animatedTile(tiles[row][col]), (col << 4) - scrollX, (row << 4) - scrollY);
            }
        }
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /** Returns the tile to draw for a map tile, turned if it is animated. */
    private int animatedTile(byte tile) {
        if (animRow != null) {
            for (int i = 0; i < animRow.length; i++) {
                if (animRow[i] == tile) {
                    return animRow[(i + animFrame) % animRow.length];
                }
            }
        }
        return tile;
    }
}
