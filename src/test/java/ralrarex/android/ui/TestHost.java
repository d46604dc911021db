package ralrarex.android.ui;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ralrarex.android.task.TaskRunner;

/**
 * A host activity for framework tests, with an empty main loop and its own task runner.
 */
public class TestHost extends IApplication
{
	public final TaskRunner runner = new TaskRunner() {
	};

	/** Starts a host in front with window focus. **/
	public static TestHost launch()
	{
		ActivityController<TestHost> c = Robolectric.buildActivity(TestHost.class).setup();
		c.windowFocusChanged(true);
		return c.get();
	}

	@Override
	protected void runMainLoop()
	{
	}

	@Override
	public void pauseTasks()
	{
		this.runner.pause();
	}

	@Override
	public TaskRunner getTaskRunner()
	{
		return this.runner;
	}
}
