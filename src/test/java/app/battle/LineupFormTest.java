package app.battle;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The news, opened from the system menu: the keys move along its rows, OK on a link asks, then opens it. */
@RunWith(RobolectricTestRunner.class)
public class LineupFormTest
{
	@Test
	public void aRowWithALinkOpensItAfterTheConfirmPage()
	{
		open(1);
		press(DOWN);
		assertEquals(1, ((BaseForm) top()).getValue(0x20000, 0));
		// The second row has no link.
		press(SELECT);
		assertEquals("LineupForm:0", top().toString());
		press(UP);
		press(SELECT);
		assertEquals("LineupForm:1", top().toString());
		press(SELECT);
		assertEquals("LineupForm:0", top().toString());
		assertEquals("http://game.example/?pid=19",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		press(SOFT2);
		assertEquals(2, top().getId());
	}
}
