package app.battle;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sending of a save, opened from the system menu: a row without a save can't be chosen, back closes it. */
@RunWith(RobolectricTestRunner.class)
public class SaveSendMenuTest
{
	@Test
	public void theSystemMenuOpensItAndBackClosesIt() throws Exception
	{
		open(5);
		assertEquals("SpForm:0", top().toString());
		// A new town has no autosave yet: its row, the first, asks nothing.
		press(SELECT);
		assertEquals("SpForm:0", top().toString());
		press(SOFT2);
		assertEquals(2, top().getId());
	}
}
