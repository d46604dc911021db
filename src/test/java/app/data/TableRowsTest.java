/*
 * Builds one object per table class straight from a tab-separated line and asserts the fields each
 * constructor derives from it. Two of the tests first set arrays on the GameSession singleton (its
 * badges, or its buildings and stageInfos), because the parsing or a later query reads that shared
 * state. Those arrays must be in place before the constructor or method that uses them runs.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data2.GameSession;

/** One row of each table, as the lines of src/main/data/text hold them. **/
@RunWith(RobolectricTestRunner.class)
public class TableRowsTest
{
	@Test
	public void eachTableRowIsReadFromALineOfItsFile()
	{
		// The pioneer's line yields max hp 100, max level cost 50, level times {3} and sprite
		// "pioneer", all taken from its fields.
		Building b = new Building(1, "开拓者\t0\t0\t0\t0\t1\t0\t0\t1\t0\t0\t-1\t-1\t-1\t5\t100\t0\t0\t0\t0\t0\t50\t0\t3\t45\t46\tpioneer\t来到新天地的开拓者。\tpioneer\t0\t-1\t0");
		assertEquals("开拓者", b.name);
		assertEquals(100, b.getMaxHp());
		assertEquals(50, b.getMaxLevelCost());
		assertArrayEquals(new int[] { 3 }, b.levelTimes);
		assertEquals("pioneer", b.sprite);

		// A delay of -1 (not built by the player) is kept as 0.
		Tech t = new Tech(1, "1\t森林\tforest\t0\t1\t-1\t0\t0\t0\t树木茂密的森林。\t0\t0\t-1\t0\t5\t0\t0\t1\t0\t-1\t-1\t\t0,0\t-1\t-1\t1\t\t0\t1");
		assertEquals("森林", t.category);
		assertEquals(0, t.delay);
		assertArrayEquals(new int[] { 1 }, t.prerequisites);
		assertEquals(0, t.effects.length);
		assertTrue(t.hasFlag(1));

		// Within a field, '&' separates entries and ',' separates values. So "0,1&1,1" gives
		// slots[1] = {1,1}, and the seven counts "0,0,0,0,0,1,0" put 1 at index 5.
		StageInfo si = new StageInfo(6, "药草茶\t1\t10\t0\t25\t4\t0\t0,1&1,1\t20\t0,0,0,0,0,1,0\t\t\t能让人打起精神的茶。\t0");
		assertEquals(25, si.getPrice());
		assertArrayEquals(new int[] { 1, 1 }, si.slots[1]);
		assertEquals(1, si.counts[5]);
		assertEquals(20, si.capacity);

		assertTrue(new Badge(1, "商品\t0\t1").hasFlag(1));

		NamedIntArray motion = new NamedIntArray(0, "人形\t0,1,2,3,4,5,6,7,8,9,10,10,4");
		assertEquals(4, motion.values[12]);

		HintInfo hint = new HintInfo(1, "住宅旁边有工作的地方，居民就会去工作。\t2\t0\t住宅\t6,9");
		assertEquals("住宅", hint.label);
		assertArrayEquals(new int[] { 6, 9 }, hint.values);

		Relationship r = new Relationship(0, "行商联盟\t2\t30\t0\t5\t0\t0\t0\t\t来自远方的商人们。");
		assertEquals("行商联盟", r.name);
		// The line's capacity field is 30 while getCapacity is expected to give 300.
		assertEquals(300, r.getCapacity());
		assertEquals(0, r.rewards.length);

		// Skills that heal by a share drop the % from their text.
		ItemData skill = new ItemData("2\t2\t治疗\t1,2\t3\t2,60\t1\t1\t2,40\t前面的同伴体力不足60%时为其恢复体力。\t2");
		assertEquals(2, skill.recordId);
		assertArrayEquals(new int[] { 2, 60 }, skill.requirements);
		assertEquals("前面的同伴体力不足60时为其恢复体力。", skill.description);

		// The effects field "20,0" becomes a one-row table {{20,0}}, and the second field gives
		// kind -1.
		City c = new City(1, "0\t-1\t0\t0\t1\t50\t森林里的野兽\t-1\t0\t1\t\t\t\t\t\t20,0\t\t\t2");
		assertEquals(-1, c.kind);
		assertArrayEquals(new int[][] { { 20, 0 } }, c.effectTable);
		assertTrue(c.hasFlag(2));

		// An empty requirements field gives an empty array from getRequirements, not null.
		ArrayParser event = new ArrayParser("190\t行商的礼物\t0\t\t-1,200");
		assertEquals(190, event.recordId);
		assertEquals(0, event.getRequirements().length);
		assertArrayEquals(new int[][] { { -1, 200 } }, event.effects);

		Tile shot = new Tile(1, "石块\t1\t3\t4\t0\t1");
		assertEquals(3, shot.column);
		assertTrue(shot.walkable);

		assertArrayEquals(new int[] { 1, 0, 0 }, new NamedValues(0, "火箭\t1,0,0").values);
	}

	@Test
	public void anItemIsUsableByTheFlagOfItsCategoryAsked()
	{
		// The tea row below names category 1, so this array must hold the 商品 badge before canUse
		// is asked.
		GameSession.getInstance().badges = new Badge[] { new Badge(0, "资源\t0\t0"), new Badge(1, "商品\t0\t1") };
		StageInfo tea = new StageInfo(6, "药草茶\t1\t10\t0\t25\t4\t0\t0,1&1,1\t20\t0,0,0,0,0,1,0\t\t\t能让人打起精神的茶。\t0");
		// 商品 has flag 1 alone.
		assertTrue(tea.canUse(1));
		assertFalse(tea.canUse(2));
	}

	@Test
	public void aBattleFieldRowIsSizedByTheLoadedTablesAndScaled()
	{
		GameSession s = GameSession.getInstance();
		// The Hero row's bonus arrays are sized from these table lengths, so both are set before
		// it is parsed.
		s.buildings = new Building[12];
		s.stageInfos = new StageInfo[103];
		Hero h = new Hero(3, "湿地之战\tswamp\t3\t3\t7,3&8,2\t-1,400&46,1\t7,5&8,3\t-1,800&46,2\t1\t0\t\t0");
		assertEquals("湿地之战", h.title);
		// Item ids are shifted by 2 so that -1 (funds) has a place; multipliers are doubled.
		assertEquals(400, h.bonusAdds[1]);
		// The adds entry 46,1 lands at 46 + 2 = 48, and the multiplier entry 46,2 is doubled to 4.
		assertEquals(1, h.bonusAdds[48]);
		assertEquals(4, h.bonusMultipliers[48]);
		// The enemy mix grows from the base counts to the doubled growth counts over 200 levels.
		assertEquals(200, h.baseCost);
		// At level 0, index 7 holds its base count 3. At level 200, index 8 holds its growth count
		// 3 doubled, that is 6, not its base 2.
		assertEquals(3, h.levelValues(0)[7]);
		assertEquals(6, h.levelValues(200)[8]);
	}
}
