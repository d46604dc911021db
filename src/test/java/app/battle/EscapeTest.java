/*
 * Checks that running from a forest battle ends it with no spoils: the squad's single order sends
 * it home and funds stay as before the fight.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data2.GameSession;
import ralrarex.android.ui.GameCanvas;

@RunWith(RobolectricTestRunner.class)
public class EscapeTest
{
	@Test
	public void anEscapeEndsTheBattleAndTheSquadGoesHomeWithoutTheSpoils() throws Exception
	{
		ForestBattle b = new ForestBattle();
		GameSession s = b.s;
		b.fight();
		long funds = s.stats.extras[0];
		// 逃跑 on its soft key, yes.
		GameCanvas.getInstance().setFlag(GameSession.labels[44].equals(GameCanvas.getInstance().getSoftLabel(0)) ? 1 << 21 : 1 << 22);
		b.step();
		// The flee key opens window 104; it is answered 0 before until() steps the battle back to
		// mode 0.
		b.answer(104, 0);
		b.until(0);
		// The flight is told, the beast stays and the squad turns home with nothing.
		assertTrue(s.isFlagSet(185));
		assertEquals(0, s.cities[1].progress);
		assertArrayEquals(new int[] { 1, 0 }, java.util.Arrays.copyOf((int[]) b.squad.orders.firstElement(), 2));
		assertEquals(1, b.squad.orders.size());
		// Set to 3 when the squad was sent, stamina ends at 4 here.
		assertEquals(4, b.squad.stamina);
		assertEquals(funds, s.stats.extras[0]);
	}
}
