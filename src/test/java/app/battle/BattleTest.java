package app.battle;

import static app.battle.ForestBattle.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data2.GameSession;
import app.layout.Unit;

@RunWith(RobolectricTestRunner.class)
public class BattleTest
{
	@Test
	public void aWonBattleKeepsItsFormationAndBringsTheFindHome() throws Exception
	{
		ForestBattle b = new ForestBattle();
		GameSession s = b.s;
		// Resident 2 moves from the first slot of row 0 to the second; the layout is saved.
		b.press(UP);
		b.press(SELECT);
		b.press(LEFT);
		b.press(SELECT);
		b.press(UP);
		b.press(UP);
		String town = roles(s.previousUnits);
		b.fight();
		assertEquals("0\t1,0,2&0,1,3", s.stats.texts[GameSession.dataOffset + 6]);
		for (int i = 0; i < s.enemies.size(); i++)
		{
			((Unit) s.enemies.elementAt(i)).hp = 1;
		}
		// Resident 3 falls; resident 2 stands with health of his own.
		Unit fallen = s.findMember(3, s.allies);
		fallen.takeDamage(fallen.hp * 100, null);
		long funds = s.stats.extras[0];
		b.until(0);
		// A fallen member comes home with 1 health, not with another's.
		assertEquals(1, s.findMember(3, s.units).hp);
		assertEquals(1, s.cities[1].progress);
		assertArrayEquals(new int[] { 1, 1 }, java.util.Arrays.copyOf((int[]) b.squad.orders.firstElement(), 2));
		assertEquals(3, b.squad.stamina);
		// The spoils' window (29) lists the money first, then the field's item.
		Dialog spoils = window(29);
		assertArrayEquals(new int[] { -1, 300 }, (int[]) spoils.leading.firstElement());
		assertEquals(1, spoils.trailing.size());
		// and pays them: the money at once, the item into the stores.
		assertEquals(funds + 300, s.stats.extras[0]);
		assertEquals(5, s.countStock(0));
		// The town's residents are the units again, and the formation's save held them, not the battle's.
		assertTrue(roles(s.units).startsWith(town));
		s.loadGame(0);
		s.newGame();
		assertEquals(town, roles(s.units));
	}

	/** Each unit's role and type. */
	private static String roles(java.util.Vector units)
	{
		String text = "";
		for (int i = 0; i < units.size(); i++)
		{
			text += ((Unit) units.elementAt(i)).role + ":" + ((Unit) units.elementAt(i)).typeId + " ";
		}
		return text;
	}
}
