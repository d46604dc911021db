package app.layout;

/**
 * A map marker; its icon is drawn dimmed while state is 1.
 */
public final class Marker {
    public int state;
}
