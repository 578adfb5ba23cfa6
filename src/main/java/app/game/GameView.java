/*
 * Runs a game loop on its own thread as an abstract full-screen canvas that subclasses fill in
 * through the state, update and save hooks. In each frame the loop measures elapsed time, samples
 * keys, polls the music player and calls update. When setState has queued a different state, the
 * loop unloads the old state, loads the new one and resets the state clock, or exits the midlet
 * when the target is -1. Platform key events become bits in keyState, under a lock shared with the
 * per-frame sampler. Saving to a record store, soft-key drawing, text wrapping and shared font
 * metrics are also provided here.
 */
package app.game;

import com.codeglue.spongebob.SpongebobMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses build each state in loadState and release it in unloadState; update receives the
 * frame time in milliseconds.
 */
public abstract class GameView extends GameCanvas implements Runnable {
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /**
     * Bit for each digit key, indexed by its offset from KEY_NUM0, so digit 3 sets 0x8. Digits
     * take bits 0 to 9 and star and pound take 0x400 and 0x800. Directions take 0x1000 to 0x8000,
     * fire takes 0x10000, and codes -6 and -7 take the two bits above that.
     */
    private static final int[] keyBitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * Bits of keys held down; key events set them, and updateKeys clears those released since the
     * last frame.
     */
    public int keyState;
    /**
     * Bits that turned on since the previous frame, for one-shot presses.
     */
    public int keysPressed;
    public int keysPrevious;
    /**
     * Releases gathered between frames are applied only after a frame has sampled keyState, so a
     * key pressed and released within one frame is still seen once.
     */
    public int keysReleasedMask;
    public Font font;
    public static int fontHeight;
    public static int avgCharWidth;
    public static int numberWidth;
    private Thread thread;
    private static Random random;
    private static Random fixedRandom;
    /**
     * -1 means no state is loaded; the loop switches whenever this differs from nextState.
     */
    public int currentState;
    public int nextState;
    /**
     * Milliseconds since the current state loaded, summed from capped frame deltas.
     */
    public int stateTime;
    public Config sound;
    public String leftText;
    public String rightText;
    public boolean showSoftkeys;
    public int softkeyBarWidth;
    public int softkeyBarHeight;
    public int softkeyOffsetX;
    public int softkeyOffsetY;
    public Image softkeyImage;
    public static SpongebobMidlet midlet;
    /**
     * -1 until the first soft-key paint; used to detect long gaps between drawn frames.
     */
    private long lastPaintTime = -1L;
    private long frameStart = 0L;
    private int frameDelta;
    private long now;

    public GameView(SpongebobMidlet gameMidlet) {
        // False keeps key events flowing to keyPressed and keyReleased, which feed the key bits.
        super(false);
        this.setFullScreenMode(true);
        System.gc();
        this.sound = new MusicPlayer();
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        fixedRandom = new Random();
        fixedRandom.setSeed(0L);
        this.thread = null;
        midlet = gameMidlet;

        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = this.font.getHeight();
        // Rough per-character width that weights a wide glyph twice as much as a narrow one: with
        // 'i' 3 px and 'W' 9 px it gives (3 + 18) / 3 = 7.
        avgCharWidth = (this.font.charWidth('i') + this.font.charWidth('W') * 2) / 3;
        numberWidth = this.font.charWidth('0');
        this.leftText = null;
        this.rightText = null;
        this.currentState = -1;
        this.nextState = -1;
        this.stateTime = 0;
        this.showSoftkeys = false;
        this.softkeyImage = null;
        this.softkeyBarWidth = 0;
        this.softkeyBarHeight = 0;
    }

    /**
     * Creates the loop thread only once; a second call while the field is set does nothing.
     */
    public final synchronized void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    /**
     * Clearing the field ends run at its next loop check, while the player is closed and dropped
     * at once.
     */
    public final synchronized void stop() {
        this.thread = null;
        if (this.sound != null) {
            this.sound.close();
        }

        this.sound = null;
    }

    /**
     * Queues state -1, which makes the loop unload the current state and exit the midlet.
     */
    public final void clearState() {
        this.setState(-1);
    }

    public final void hideNotify() {
        midlet.pauseApp();
    }

    public final void showNotify() {
        try {
            midlet.startApp();
        } catch (MIDletStateChangeException e) {
        }

        // Keys held while the canvas was hidden never get a release event, so their bits are
        // dropped here.
        this.clearKeys();
    }

    public final void run() {
        // Graphics of the canvas's off-screen buffer, kept for the whole loop and shown by
        // flushGraphics.
        Graphics graphics = this.getGraphics();

        // The for-update calls System.gc after every pass, including paused passes that do nothing
        // else.
        for (this.frameStart = System.currentTimeMillis(); this.thread != null; System.gc()) {
            this.now = System.currentTimeMillis();
            this.frameDelta = (int) (this.now - this.frameStart);
            this.frameStart = this.now;
            // A stall such as a long load is capped, so a 350 ms gap counts as 100 and update
            // never jumps further ahead than that.
            if (this.frameDelta > 100) {
                this.frameDelta = 100;
            }

            if (!midlet.paused) {
                this.stateTime += this.frameDelta;
                if (this.currentState != -1) {
                    this.updateKeys();
                    this.sound.updatePlayback();
                    this.update(this.frameDelta);
                }

                // A pending switch takes the whole frame: nothing is painted, and the new state
                // first updates on the next frame.
                if (this.nextState != this.currentState) {
                    if (this.currentState != -1) {
                        this.unloadState(this.currentState);
                        // Collecting between unload and load frees the old state's memory before
                        // the new one allocates.
                        System.gc();
                    }

                    if (this.nextState != -1) {
                        try {
                            this.loadState(this.nextState);
                            // The clock restarts only after a successful load.
                            this.stateTime = 0;
                        } catch (IOException e) {
                            // Nothing is loaded: try the state again on the next frame.
                            this.currentState = -1;
                            continue;
                        }
                    } else {
                        // Target -1 ends the application; currentState still becomes -1 below.
                        midlet.exit();
                    }

                    this.currentState = this.nextState;
                } else if (!midlet.paused) {
                    this.paintSoftkeys(graphics);
                    this.flushGraphics();
                }
            }
        }

    }

    /**
     * Shares its lock with updateKeys, so the event thread and the loop thread never interleave
     * changes to the masks.
     */
    private final synchronized void setKeyMask(int mask, boolean pressed) {
        if (pressed) {
            this.keyState |= mask;
        } else {
            // A release does not clear the held bit here; updateKeys clears it after the frame has
            // seen it.
            this.keysReleasedMask |= mask;
        }

    }

    /**
     * Maps a code to bits in two passes. The first pass goes by raw code, and digits 2, 4, 6, 8
     * and 5 also set the direction and fire bits. The second pass goes by the device's game
     * action, so dedicated arrow keys set the same direction bits. A key matched by both passes
     * sets the same bit twice.
     */
    private final void handleKey(int keyCode, boolean pressed) {
        switch (keyCode) {
            case -7:
                this.setKeyMask(0x40000, pressed);
                break;
            case -6:
                this.setKeyMask(0x20000, pressed);
                break;
            case KEY_POUND:
                this.setKeyMask(0x800, pressed);
                break;
            case KEY_STAR:
                this.setKeyMask(0x400, pressed);
                break;
            default:
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    this.setKeyMask(keyBitMasks[keyCode - KEY_NUM0], pressed);
                    if (keyCode == KEY_NUM2) {
                        this.setKeyMask(0x4000, pressed);
                    } else if (keyCode == KEY_NUM8) {
                        this.setKeyMask(0x8000, pressed);
                    } else if (keyCode == KEY_NUM4) {
                        this.setKeyMask(0x2000, pressed);
                    } else if (keyCode == KEY_NUM6) {
                        this.setKeyMask(0x1000, pressed);
                    } else if (keyCode == KEY_NUM5) {
                        this.setKeyMask(0x10000, pressed);
                    }
                }
        }

        // soft keys are not mapped to game actions
        int action = -99;
        if (keyCode != -6 && keyCode != -7) {
            action = this.getGameAction(keyCode);
        }

        switch (action) {
            case UP:
                this.setKeyMask(0x4000, pressed);
                break;
            case LEFT:
                this.setKeyMask(0x2000, pressed);
                break;
            case RIGHT:
                this.setKeyMask(0x1000, pressed);
                break;
            case DOWN:
                this.setKeyMask(0x8000, pressed);
            // Values 3, 4 and 7 are not Canvas game actions; they and the GAME_A to GAME_D actions
            // set no bit.
            case 3:
            case 4:
            case 7:
            default:
                break;
            case FIRE:
                this.setKeyMask(0x10000, pressed);
        }

    }

    public final void keyPressed(int keyCode) {
        this.handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        this.handleKey(keyCode, false);
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * Leaves keysReleasedMask alone, so a queued release still applies at the next updateKeys.
     */
    public final void clearKeys() {
        this.keyState = 0;
        this.keysPrevious = 0;
        this.keysPressed = 0;
    }

    /**
     * Called once per frame before update. Example: key 5 (0x20 plus fire 0x10000) pressed and
     * released between frames puts both bits in keysPressed this frame and removes them from
     * keyState. The next frame then reports keysPressed 0.
     */
    private synchronized void updateKeys() {
        this.keysPressed = this.keyState & ~this.keysPrevious;
        this.keysPrevious = this.keyState;
        this.keyState &= ~this.keysReleasedMask;
        this.keysReleasedMask = 0;
    }

    /**
     * Only queues the switch, which the loop thread performs. The current state is ignored, and
     * any other value also drops held keys so they do not register in the next state.
     */
    public final void setState(int state) {
        if (this.currentState != state) {
            this.nextState = state;
            this.clearKeys();
        }

    }

    /**
     * Passes record 1 of the store to readState and returns false if anything throws. That
     * includes a store with no record yet, where readState never runs. A readState that fails part
     * way may already have applied some data.
     */
    public final boolean loadGame() {
        boolean failed = false;
        RecordStore store = null;
        DataInputStream input = null;
        ByteArrayInputStream bytes = null;

        byte[] record;
        try {
            store = RecordStore.openRecordStore("RMI", true);
            record = store.getRecord(1);
            bytes = new ByteArrayInputStream(record);
            input = new DataInputStream(bytes);
            this.readState(input);
        } catch (Exception e) {
            failed = true;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (bytes != null) {
                    bytes.close();
                }

                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        return !failed;
    }

    /**
     * Errors are swallowed; a failure before setRecord leaves the previous record unchanged.
     */
    public final void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;

        try {
            bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            this.writeState(output);
            // Replace the saved record only once the new state is written out.
            store = RecordStore.openRecordStore("RMI", true);
            // The first addRecord in a new store gets id 1, the id loadGame reads; later saves
            // overwrite it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            } else {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
        } catch (Exception e) {
        } finally {
            try {
                if (output != null) {
                    output.close();
                }

                if (bytes != null) {
                    bytes.close();
                }

                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }

    /**
     * Runs on the loop thread, and may be called again for the same state after throwing.
     */
    public abstract void loadState(int state) throws IOException;

    public abstract void unloadState(int state);

    /**
     * delta is 0 to 100 ms; this runs only while a state is loaded and the midlet is not paused.
     */
    public abstract void update(int delta);

    /**
     * Must read fields in the order writeState writes them, since both use the single stored
     * record.
     */
    public abstract void readState(DataInputStream input) throws IOException;

    public abstract void writeState(DataOutputStream output) throws IOException;

    /**
     * Call before setSoftkeyLabels, which reads the width to decide visibility.
     */
    public final void setSoftkeyBar(int width, int height) {
        this.softkeyBarWidth = width;
        this.softkeyBarHeight = height;
    }

    public final void setSoftkeyLabels(String left, String right) {
        this.leftText = left;
        this.rightText = right;
        // Hidden when the bar width is 0 or both labels are null.
        this.showSoftkeys = this.softkeyBarWidth != 0 && (this.leftText != null || this.rightText != null);
    }

    /**
     * One more than the bar height because the border rectangle starts a pixel above the bar.
     */
    public final int getSoftkeyBarSpan() {
        return this.softkeyBarHeight + 1;
    }

    /**
     * Runs on frames without a state switch, just before flushGraphics, so it draws over whatever
     * the state drew.
     */
    public void paintSoftkeys(Graphics graphics) {
        if (this.lastPaintTime < 0L) {
            this.lastPaintTime = System.currentTimeMillis();
        }

        // notify the midlet when painting stalled for more than 1.5 seconds
        if (System.currentTimeMillis() - this.lastPaintTime > 1500L) {
            // Pauses, loads and slow updates all count toward the gap, since only this method
            // refreshes the timestamp.
            midlet.onLongFrameGap();
        }

        if (this.showSoftkeys) {
            int barWidth = this.softkeyBarWidth;
            int barHeight = this.softkeyBarHeight;
            // Centres text vertically; the subtraction binds before the shift, so a 20 px bar and
            // a 14 px font give (6 >> 1) + 1 = 4 px below the bar top.
            int textOffset = (barHeight - fontHeight >> 1) + 1;
            graphics.setFont(this.font);
            // Resets any clip left by earlier drawing, such as a sprite cell clip.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String label;
            if ((label = this.leftText) != null) {
                if (this.softkeyImage == null) {
                    graphics.setColor(0xe0ae00);
                    // An orange frame, then a white box inset 1 px at top and bottom and 2 px at
                    // the sides; the right bar mirrors this.
                    graphics.fillRect(1, screenHeight - barHeight - 1, barWidth + 1, barHeight);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(3, screenHeight - barHeight, barWidth - 3, barHeight - 2);
                } else {
                    // A positive softkeyOffsetX pushes each image outward past its screen edge,
                    // and softkeyOffsetY moves both down.
                    graphics.drawImage(this.softkeyImage, -this.softkeyOffsetX, screenHeight + this.softkeyOffsetY, Graphics.BOTTOM | Graphics.LEFT);
                }

                graphics.setColor(0);
                // Centred at 2 + barWidth / 2, e.g. 22 for a 40 px bar.
                graphics.drawString(label, 2 + (barWidth >> 1), screenHeight - barHeight + textOffset, Graphics.TOP | Graphics.HCENTER);
            }

            if ((label = this.rightText) != null) {
                if (this.softkeyImage == null) {
                    graphics.setColor(0xe0ae00);
                    graphics.fillRect(screenWidth - barWidth - 1, screenHeight - barHeight - 1, barWidth + 1, barHeight);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(screenWidth - barWidth + 1, screenHeight - barHeight, barWidth - 3, barHeight - 2);
                } else {
                    graphics.drawImage(this.softkeyImage, screenWidth + this.softkeyOffsetX, screenHeight + this.softkeyOffsetY, Graphics.BOTTOM | Graphics.RIGHT);
                }

                graphics.setColor(0);
                graphics.drawString(label, screenWidth - barWidth + (barWidth >> 1), screenHeight - barHeight + textOffset, Graphics.TOP | Graphics.HCENTER);
            }
        }

        this.lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Gives 0 to bound - 1 for a positive bound: a nextInt of -7 with bound 5 gives -7 % 5 = -2,
     * and abs makes it 2.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Lines are sized by estimated width, length times avgCharWidth, against 15/16 of width. A
     * line breaks after the last space or punctuation that fits, or mid-word if none, and always
     * at a newline, which is dropped. With avgCharWidth 6 and width 64 (limit 60), "ab cd efgh
     * ijk" is 84 wide. The scan keeps positions 0 to 10, notes the space at 10 and stops at 11,
     * giving "ab cd efgh " with its trailing space, then "ijk".
     */
    public static ObjectList wrapText(String text, int width) {
        ObjectList lines = new ObjectList();
        // lines are wrapped at 15/16 of the given width
        int maxWidth = 15 * width >> 4;
        // Carried between passes, so after a cut the next pass resumes where the last one stopped
        // rather than at the start of the remainder.
        int scanStart = -1;

        while (avgCharWidth * text.length() > maxWidth || text.indexOf('\n') != -1) {
            int length = text.length();
            int lastBreak = scanStart;
            int pos = scanStart + 1;

            while (pos < length) {
                char ch = text.charAt(pos);
                boolean breakable = ch == ' ' || ch == '.' || ch == ',' || ch == '!' || ch == '?' || ch == ','
                        || ch == ';' || ch == ':' || ch == '-' || ch == '/';

                // an ellipsis is not a break point
                if (ch == '.' && pos < length - 1 && text.charAt(pos + 1) == '.') {
                    breakable = false;
                }

                // A character is kept while it is not a newline and its index times the average
                // width is within the limit; the last character also needs room for its own width.
                if (ch != '\n' && avgCharWidth * pos <= maxWidth && (pos != length - 1 || avgCharWidth * (pos + 1) <= maxWidth)) {
                    if (breakable) {
                        lastBreak = pos;
                    }
                    pos++;
                    continue;
                }

                // Cuts after the last break point, or just after the current character when it is
                // a newline or no break point was seen.
                int cut = lastBreak != -1 && ch != '\n' ? lastBreak + 1 : pos + 1;
                String line;
                // A newline is left off its line, and a piece that is a single space is dropped.
                if (!(line = text.substring(0, cut - (ch == '\n' ? 1 : 0))).equals(" ")) {
                    lines.add(line);
                }

                text = text.substring(cut);
                scanStart = pos - cut;
                break;
            }
        }

        // An empty remainder, as after a trailing newline, adds no line.
        if (text.length() > 0) {
            lines.add(text);
        }

        return lines;
    }

    /**
     * Returns defaultValue when the application property does not parse as an int.
     */
    public static int getIntProperty(String key, int defaultValue) {
        int value = defaultValue;

        try {
            value = Integer.parseInt(midlet.getAppProperty(key));
        } catch (NumberFormatException e) {
        }

        return value;
    }
}
