package app.layout;

/**
 * A battle projectile. kind indexes GameSession.tileSpecs; height is above the ground at y and
 * velH is its vertical speed. power is the damage left, side the team that fired it and lane the
 * row it flies in.
 */
public final class Particle {
    public float x;
    public float y;
    public float height;
    public float velX;
    public float velY;
    public float velH;
    public int kind;
    public int power;
    public int timer;
    public int side;
    public int lane;
    public int frame;
}
