package app.layout;

/**
 * Built once at start-up (BootForm and BattleScreen) so the class is loaded early; no member is
 * read yet.
 */
public final class Placement {
}
