package app.game;

/** A thing that moves in a level, or a spawn point of a map. */
public final class Falling {
    /** The x position (the column for a spawn point). */
    public int pos;
    /** The y position (the row for a spawn point). */
    public int y;
    public int lane;
    public int mode;
    public int vel;
    public int aux;
    /** The sprite frame. */
    public int frame;
}
