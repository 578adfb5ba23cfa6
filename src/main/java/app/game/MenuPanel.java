package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The box that shows menus and dialogs. Its items are Strings and
 * ObjectLists of wrapped lines. Styles: 0 a list of choices; 1 a heading then
 * choices; 2 text; 3 a heading then text; 4 text of at most the given number
 * of lines. Up and down move the choice, or scroll text longer than the box.
 */
public final class MenuPanel {
    /** The time the box takes to open, in milliseconds. */
    private static final int OPEN_TIME = 150;
    /** The space around the box's content, in pixels. */
    private static final int PADDING = 4;

    /** The image behind the heading. */
    public Image titleImage;
    /** The arrows: up, down, left, right. */
    public SpriteSheet pointerSprite;

    private MainCanvas host;
    private int borderColor;
    private int fillColor;
    private int textColor;

    private boolean visible;
    private int openTime;
    private int style;
    private String heading;
    /** The height the heading takes, 0 without one. */
    private int headingHeight;
    /** The choices, or the lines of text. */
    private ObjectList lines = new ObjectList(16);
    private int selection;
    private int scroll;
    private int visibleLines;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    public MenuPanel(MainCanvas host) {
        this.host = host;
    }

    public void setColors(int border, int fill, int text) {
        borderColor = border;
        fillColor = fill;
        textColor = text;
    }

    /**
     * Opens the box.
     * @param newStyle  the style, 0 to 4
     * @param items  the heading, choices and text
     * @param centerX  the x position of the box's centre
     * @param centerY  the y position of the box's centre
     * @param width  the width of the box
     * @param maxLines  the most lines shown at once, -1 for as many as fit
     */
    public void show(int newStyle, ObjectList items, int centerX, int centerY, int width, int maxLines) {
        style = newStyle;
        heading = null;
        lines.clear();
        for (int i = 0; i < items.size; i++) {
            Object item = items.get(i);
            if (i == 0 && (style == 1 || style == 3)) {
                heading = (String) item;
            } else if (item instanceof ObjectList) {
                lines.addAll((ObjectList) item);
            } else {
                lines.add(item);
            }
        }
        int lineHeight = GameView.fontHeight + 4;
        headingHeight = getHeadingHeight();
        int fit = (GameView.screenHeight - 2 * lineHeight - headingHeight - 2 * PADDING) / lineHeight;
        if (maxLines > 0 && maxLines < fit) {
            fit = maxLines;
        }
        visibleLines = Math.min(lines.size, fit);
        boxWidth = width;
        boxHeight = 2 * PADDING + headingHeight + visibleLines * lineHeight;
        boxX = centerX - (boxWidth >> 1);
        boxY = centerY - (boxHeight >> 1);
        selection = 0;
        scroll = 0;
        openTime = 0;
        visible = true;
    }

    private int getHeadingHeight() {
        if (heading == null) {
            return 0;
        }
        int height = GameView.fontHeight + 4;
        return titleImage != null ? Math.max(height, titleImage.getHeight()) + 2 : height;
    }

    /** Closes the box. */
    public void clear() {
        visible = false;
    }

    /** Closes the box and forgets the choice. */
    public void reset() {
        clear();
        selection = 0;
        scroll = 0;
    }

    /** Returns whether the box is open and ready for a choice. */
    public boolean isFinished() {
        return visible && openTime >= OPEN_TIME;
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Selects a choice.
     * @param choice  the choice, 0 for the first after the heading
     */
    public void setMode(int choice) {
        selection = Math.max(0, Math.min(choice, lines.size - 1));
    }

    private boolean hasChoices() {
        return style <= 1;
    }

    /**
     * Opens the box further and moves the choice or the text.
     * @param millis  the milliseconds elapsed
     * @param pressed  the keys pressed in this frame
     * @param held  the keys held
     */
    public void update(int millis, int pressed, int held) {
        if (!visible) {
            return;
        }
        if (openTime < OPEN_TIME) {
            openTime += millis;
            return;
        }
        int move = (pressed & 0x8000) != 0 ? 1 : (pressed & 0x4000) != 0 ? -1 : 0;
        if (move != 0 && lines.size > 0) {
            if (hasChoices()) {
                selection = (selection + move + lines.size) % lines.size;
            } else {
                scroll = Math.max(0, Math.min(scroll + move, lines.size - visibleLines));
            }
        }
    }

    /**
     * Draws the box.
     * @param g  the graphics
     */
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        int height = openTime >= OPEN_TIME ? boxHeight : boxHeight * openTime / OPEN_TIME;
        int top = boxY + ((boxHeight - height) >> 1);
        g.setColor(borderColor);
        g.fillRect(boxX - 2, top - 2, boxWidth + 4, height + 4);
        g.setColor(fillColor);
        g.fillRect(boxX, top, boxWidth, height);
        if (openTime < OPEN_TIME) {
            return;
        }
        g.setFont(host.font);
        int centerX = boxX + (boxWidth >> 1);
        int lineHeight = GameView.fontHeight + 4;
        int y = boxY + PADDING;
        if (heading != null) {
            if (titleImage != null) {
                g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(textColor);
            g.drawString(heading, centerX, y + ((headingHeight - GameView.fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
            y += headingHeight;
        }
        int first = hasChoices() ? Math.max(0, selection - visibleLines + 1) : scroll;
        for (int i = first; i < first + visibleLines && i < lines.size; i++) {
            String line = (String) lines.get(i);
            if (hasChoices() && i == selection) {
                g.setColor(borderColor);
                g.fillRect(boxX + PADDING, y, boxWidth - 2 * PADDING, lineHeight);
                if (pointerSprite != null) {
                    int arrowY = y + ((lineHeight - pointerSprite.cellHeight) >> 1);
                    int shake = host.getWaveIndex();
                    pointerSprite.draw(g, 3, boxX + PADDING + shake, arrowY);
                    pointerSprite.draw(g, 2, boxX + boxWidth - PADDING - pointerSprite.cellWidth - shake, arrowY);
                    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                }
            }
            g.setColor(textColor);
            g.drawString(line, centerX, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        if (pointerSprite != null && !hasChoices()) {
            int arrowX = centerX - (pointerSprite.cellWidth >> 1);
            if (scroll > 0) {
                pointerSprite.draw(g, 0, arrowX, boxY - pointerSprite.cellHeight - 2);
            }
            if (scroll + visibleLines < lines.size) {
                pointerSprite.draw(g, 1, arrowX, boxY + boxHeight + 2);
            }
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        }
    }
}
