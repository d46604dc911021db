package ralrarex.android.flip;

/**
 * What the touch board hands its values to: the task on top.
 */
public interface Job
{
	int getValue(int key, int arg);

	void setValue(int key, int value);
}
