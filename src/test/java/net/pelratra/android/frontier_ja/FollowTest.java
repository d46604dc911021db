package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.Dialog;
import app.data2.GameSession;
import app.layout.Unit;

/** The town from the start: browsing (mode 0) follows a resident and shows him. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest
{
	@Test
	public void aTapFollowsAResidentAndTheNextShowsWhoItIs()
	{
		town();
		GameSession s = GameSession.getInstance();
		// A woodman who has joined the town (Squad sets his type's state 3), in the middle of the view.
		Unit woodman = resident(2, s.battle.cursorX2 + 12000 / s.battle.frame2, s.battle.cursorY2 + 10000 / s.battle.frame2);
		Start.pump(500);
		// A tap on him glides the camera to him (mode 5), then follows him.
		int[] at = s.toScreen((int) woodman.posX, (int) woodman.posY - 10);
		tap(at[0], at[1]);
		for (int i = 0; i < 1000 && s.battle.mode != 5; i++)
		{
			Start.pump(10);
		}
		assertEquals(5, s.battle.mode);
		readMessages();
		for (int i = 0; i < 100 && s.battle.mode == 5; i++)
		{
			Start.pump(100);
		}
		assertEquals(0, s.battle.mode);
		// The second tap on him opens his window.
		at = s.toScreen((int) woodman.posX, (int) woodman.posY - 10);
		tap(at[0], at[1]);
		await("Dialog:25,");
		assertEquals(25, ((Dialog) top()).id);
	}
}
