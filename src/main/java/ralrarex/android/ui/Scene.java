package ralrarex.android.ui;

/**
 * What the main loop watches while it plays: its state, 0 running in front, 1 starting,
 * 2 in the background, 3 finishing.
 */
public interface Scene
{
	int getState();
}
