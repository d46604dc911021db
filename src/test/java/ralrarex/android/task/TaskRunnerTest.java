/*
 * Drives a TaskRunner one tick at a time and checks task states and the order of task callbacks.
 * Probe tasks record each callback, prefixed with their name, in the shared calls list, so a test
 * can compare the exact sequence. Each test runs on the runner of a freshly launched test host,
 * which setUp provides.
 */
package ralrarex.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.TestHost;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest
{
	private TaskRunner runner;
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Always-ready task that logs its start, update, render and exit calls into calls; getValue
	 * returns 0 and setValue does nothing.
	 */
	private class Probe extends Task
	{
		private final String name;

		Probe(String name)
		{
			super(0);
			this.name = name;
		}

		public void render(Canvas2 canvas)
		{
			calls.add(this.name + ".render");
		}

		public boolean onStart()
		{
			calls.add(this.name + ".start");
			return true;
		}

		public boolean update()
		{
			calls.add(this.name + ".update");
			return true;
		}

		public boolean onExit()
		{
			calls.add(this.name + ".exit");
			return true;
		}

		public boolean isReady()
		{
			return true;
		}

		public int getValue(int key, int arg)
		{
			return 0;
		}

		public void setValue(int key, int value)
		{
		}
	}

	@Before
	public void setUp()
	{
		// JUnit builds a new test instance for every test, and each one launches its own host, so
		// no tasks or calls carry over.
		this.runner = TestHost.launch().runner;
	}

	@Test
	public void aTaskStartsUpdatesEndsAFrameAndLeavesWhenFinished() throws Exception
	{
		Probe a = new Probe("a");
		this.runner.pushTask(a);
		assertEquals(0, a.state);

		this.runner.tick();
		assertEquals(1, a.state);
		// The first tick calls onStart (state 1) and the second calls update (state 3).
		this.runner.tick();
		assertEquals(3, a.state);
		// The frame ends; with no screen to draw on, the task goes back for the next frame.
		assertTrue(this.runner.tick());
		assertEquals(1, a.state);

		// finish sets state 4 at once; the next tick calls onExit and drops the task, and render
		// never ran.
		a.finish();
		assertEquals(4, a.state);
		this.runner.tick();
		assertEquals(0, this.runner.getCount());
		assertEquals(List.of("a.start", "a.update", "a.exit"), this.calls);
	}

	@Test
	public void onlyTheTopTaskUpdatesAndInsertGoesAboveItsAnchor() throws Exception
	{
		Probe a = new Probe("a"), b = new Probe("b"), c = new Probe("c");
		this.runner.pushTask(a);
		this.runner.tick();
		this.runner.pushTask(b);
		this.runner.tick();
		// c goes directly above the live task a, under b.
		a.switchTo(c);
		assertSame(c, this.runner.getTask(1));
		assertSame(b, this.runner.peekTask());
		this.runner.tick();
		this.calls.clear();
		// Once c has had its start tick, only the top task b is updated, and a and c below it get
		// no call.
		this.runner.tick();
		assertEquals(List.of("b.update"), this.calls);

		// Finishing b gives the top to c.
		b.finish();
		this.runner.tick();
		assertSame(c, this.runner.peekTask());
	}

	@Test
	public void removeTaskMovesItOnTopAndEndsTheOthers() throws Exception
	{
		Probe a = new Probe("a"), b = new Probe("b");
		this.runner.pushTask(a);
		this.runner.pushTask(b);
		this.runner.removeTask(a);
		assertSame(a, this.runner.peekTask());
		assertEquals(4, b.state);
		// Two ticks are enough for every ended task to leave, so the count falls to zero.
		this.runner.cancelAll();
		this.runner.tick();
		this.runner.tick();
		assertEquals(0, this.runner.getCount());
	}
}
