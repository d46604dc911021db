package ralrarex.android.ui;

/**
 * Made once while booting, with the other classes the game needs, so that they are loaded before
 * the first frame; it holds and does nothing more.
 */
public final class UiHelper
{
}
