package app.battle;

import static app.battle.ForestBattle.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.Building;
import app.data2.GameSession;
import app.game.ItemBoardScreen;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.OffscreenBuffer;

@RunWith(RobolectricTestRunner.class)
public class FormationTest
{
	@Test
	public void upgradePaysForTheMembersNextLevelAndEquipmentChangesHisWeapon() throws Exception
	{
		ForestBattle b = new ForestBattle();
		GameSession s = b.s;
		// On a board 640 units wide the field's ground reaches both edges, with no stripe unpainted.
		ItemBoardScreen board = ItemBoardScreen.getInstance();
		int width = board.getWidth(), height = board.getHeight(), unit = IApplication.getInstance().getBaseWidth();
		board.setSize(640 * unit / 100, 240 * unit / 100);
		OffscreenBuffer wide = OffscreenBuffer.create(640, 240);
		s.battle.render(wide.getCanvas());
		board.setSize(width, height);
		assertEquals(wide.getBitmap().getPixel(8, 100), wide.getBitmap().getPixel(632, 100));
		Building woodcutter = s.buildings[2];
		// A tap on 升级 (button 0 of the row below the formation's two), the cursor on 战斗开始.
		s.battle.setValue(0x20000, 2 << 8 | 0);
		select(b);
		// The squad's first member, the woodcutter (level 3): the money is short, refused.
		s.stats.extras[0] = woodcutter.getUpgradeCost() - 1;
		b.answer(105, 0);
		b.step();
		assertEquals("资金不足", shown());
		assertEquals(3, woodcutter.level);
		// With the money, the same asks for the cost and raises him.
		s.stats.extras[0] = 3000;
		select(b);
		b.answer(105, 0);
		b.step();
		b.answer(107, 0);
		b.step();
		assertEquals(4, woodcutter.level);
		assertEquals(3000 - 2200, s.stats.extras[0]);
		// 装备变更 (right of 升级), him, then the town's 铁剑 (its rows: 短弓, 捕捉网, 铁剑).
		b.press(1 << 18);
		select(b);
		b.answer(106, 0);
		b.step();
		b.answer(108, 2);
		b.step();
		assertEquals(47, woodcutter.unitType);
		// The member card's and the battle's defence is the sword's.
		assertEquals(10, woodcutter.getDefenseBase());
	}

	/** Select, as a tap on a button gives it too: the window opens, and waits for its answer. */
	private static void select(ForestBattle b) throws Exception
	{
		GameCanvas.getInstance().setFlag(SELECT);
		b.step();
	}

	/** The text of the window opened last. */
	private static String shown() throws Exception
	{
		java.lang.reflect.Field f = Dialog.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(FrameLimiter.getInstance().peekTask());
	}
}
