package app.battle;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ranking, opened from the system menu: left and right turn its two pages, back closes it. */
@RunWith(RobolectricTestRunner.class)
public class RankFormTest
{
	@Test
	public void itsPagesTurnAndBackClosesIt() throws Exception
	{
		open(0);
		assertEquals("RankForm:0", top().toString());
		Field page = RankForm.class.getDeclaredField("page");
		page.setAccessible(true);
		press(RIGHT);
		assertEquals(1, page.getInt(top()));
		press(RIGHT);
		assertEquals(0, page.getInt(top()));
		press(LEFT);
		assertEquals(1, page.getInt(top()));
		press(SOFT2);
		assertEquals(2, top().getId());
	}
}
