package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data2.GameSession;
import app.layout.Unit;

@RunWith(RobolectricTestRunner.class)
public class LostBattleTest
{
	@Test
	public void aLostBattleSendsTheSquadHomeToTheTownItLeft() throws Exception
	{
		ForestBattle b = new ForestBattle();
		GameSession s = b.s;
		b.fight();
		for (int i = 0; i < s.allies.size(); i++)
		{
			((Unit) s.allies.elementAt(i)).hp = 1;
		}
		b.until(0);
		// The town's own units are back on the map; the beast stays, the loss is told, and the
		// squad turns home.
		assertEquals(4, s.units.size());
		assertEquals(3, ((Unit) s.units.elementAt(3)).role);
		assertEquals(0, s.cities[1].progress);
		assertTrue(s.isFlagSet(116));
		assertArrayEquals(new int[] { 1, 0 }, java.util.Arrays.copyOf((int[]) b.squad.orders.firstElement(), 2));
		assertEquals(4, b.squad.stamina);
	}
}
