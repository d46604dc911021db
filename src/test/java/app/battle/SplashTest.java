package app.battle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data2.GameSession;
import app.layout.Particle;
import app.layout.RowLayout;
import app.layout.Unit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
	@Test
	public void aStoneHitsEveryEnemyInItsWindowAndOnlyItGoes() throws Exception
	{
		ForestBattle b = new ForestBattle();
		GameSession s = b.s;
		b.fight();
		// The enemy row with two beasts, the second one level with the first.
		RowLayout row = (RowLayout) s.enemySquads.firstElement();
		for (int i = 0; i < s.enemySquads.size(); i++)
		{
			if (((RowLayout) s.enemySquads.elementAt(i)).units.size() > row.units.size())
			{
				row = (RowLayout) s.enemySquads.elementAt(i);
			}
		}
		Unit first = (Unit) row.units.elementAt(0);
		Unit second = (Unit) row.units.elementAt(1);
		second.posX = first.posX;
		int firstHp = first.hp, secondHp = second.hp;
		// A stone (bullets.txt row 1, splash) landing on them, and a spent light shot flying after it.
		Particle stone = new Particle();
		stone.kind = 1;
		stone.power = 1;
		stone.x = first.posX;
		stone.y = first.posY;
		stone.lane = row.row;
		Particle shot = new Particle();
		shot.kind = 2;
		s.particles.addElement(stone);
		s.particles.addElement(shot);
		b.step();
		assertTrue(first.hp < firstHp);
		assertTrue(second.hp < secondHp);
		assertFalse(s.particles.contains(stone));
		assertTrue(s.particles.contains(shot));
	}
}
