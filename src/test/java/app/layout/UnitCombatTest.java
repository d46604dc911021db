package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.BootedTown;
import app.data2.GameSession;

/** Unit.takeDamage, which battles rest on: damage, defeat and capture (charas.txt rows). */
@RunWith(RobolectricTestRunner.class)
public class UnitCombatTest
{
	private static Unit inLane(GameSession s, int role, int typeId, Vector side)
	{
		Unit u = new Unit(role, typeId);
		u.buffs = new Vector();
		u.lane = side.isEmpty() ? new RowLayout() : (RowLayout) side.firstElement();
		u.lane.limit = 0;
		u.lane.row = 0;
		u.lane.units.addElement(u);
		if (side.isEmpty())
		{
			side.addElement(u.lane);
		}
		s.units.addElement(u);
		(role == 0 ? s.allies : s.enemies).addElement(u);
		return u;
	}

	@Test
	public void damageIsCutByDefenseThenByTheGuardBuffAndPushesBackOnlyASurvivor() throws Exception
	{
		GameSession s = BootedTown.boot();
		// A woodman: defense 10, health 110, guarding with skill 1 (40% less damage).
		Unit u = inLane(s, 0, 2, s.allySquads);
		u.buffs.addElement(new int[] { 1, 80 });
		float x = u.posX;
		// 10 less 10% is 9, less 40% is 6; pushed back 6 * 45 / 110 = 2, to the left.
		assertTrue(u.takeDamage(10, null));
		assertEquals(104, u.hp);
		assertEquals(x - 2, u.posX, 0f);
		// Any hit takes at least 1.
		u.takeDamage(1, null);
		assertEquals(103, u.hp);
	}

	@Test
	public void aHealerRestoresAShareOfTheMaxHealthOfTheWoundedOneAhead() throws Exception
	{
		GameSession s = BootedTown.boot();
		// A woodman (health 110) down to 20, and behind him in his row a healer: skill 2 gives the
		// one ahead, at 60% or less, 40% of his health.
		Vector row = new Vector();
		Unit front = inLane(s, 0, 2, row);
		Unit healer = inLane(s, 0, 4, row);
		front.hp = 20;
		healer.think(1);
		assertEquals(20 + 44, front.hp);
	}

	@Test
	public void aNetCapturesOneWeakMonsterAndTheNextOneFallsAndLeavesTheField() throws Exception
	{
		GameSession s = BootedTown.boot();
		// In a battle the town's units (its founders) stay in previousUnits and units holds the battle's (enterStage).
		s.units = new java.util.Vector();
		// The pioneer (item 46, a net of power 30) against two slimes (resist 20, become row 9).
		Unit leader = s.findMember(1, s.previousUnits);
		Mission mission = new Mission();
		mission.leaderId = leader.id;
		s.missions.addElement(mission);
		inLane(s, 0, 1, s.allySquads);
		Unit first = inLane(s, 1, 7, s.enemySquads);
		Unit second = inLane(s, 1, 7, s.enemySquads);
		first.hp = second.hp = 1;

		assertFalse(first.takeDamage(5, s.buildings[1]));
		assertFalse(s.enemies.contains(first));
		assertEquals(9, ((Unit) s.getLane(0, 0, 0).units.lastElement()).typeId);
		Unit recruit = (Unit) s.previousUnits.lastElement();
		assertEquals(9, recruit.typeId);
		assertEquals(13, recruit.mode);
		assertEquals(Integer.valueOf(9), mission.capturedIds.firstElement());
		assertEquals(Integer.valueOf(9), mission.newMembers.firstElement());
		assertTrue(s.buildings[1].unlocked);

		// The net is spent: the second slime is beaten and its emptied lane leaves its side.
		assertFalse(second.takeDamage(5, s.buildings[1]));
		assertEquals(0, s.enemies.size());
		assertEquals(0, s.enemySquads.size());
		assertEquals(2, s.allies.size());
		assertEquals(3, s.previousUnits.size());
	}
}
