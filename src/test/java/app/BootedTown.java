package app;

import app.battle.BattleScreen;
import app.battle.BootForm;
import app.data2.GameSession;
import app.game.GameLayer;
import ralrarex.android.asset.SaveSlot;
import ralrarex.android.ui.TestHost;

/**
 * Starts the game as Main does, in a test host: the boot form loads the tables and sprites, then
 * the battle screen starts and opens a new town.
 */
public final class BootedTown
{
	public static GameSession boot() throws Exception
	{
		TestHost.launch();
		GameSession s = GameSession.getInstance();
		// The town of an earlier test in this JVM is not saved and gone on with: a new one opens.
		s.stats = null;
		// A system record that needs no licence check on this boot.
		SaveSlot.forSlot(0).createEntry(2048);
		s.initSaveData();
		s.saveData.values[5] = 30;
		s.saveGame();
		GameLayer.computeBounds();
		s.nextForm = s.battle = new BattleScreen();
		BootForm boot = new BootForm();
		boot.onStart();
		while (!boot.toString().equals("BootForm:5"))
		{
			if (boot.toString().equals("BootForm:4"))
			{
				throw new AssertionError("boot failed");
			}
			Thread.sleep(10);
		}
		s.stats = null;
		s.battle.onStart();
		return s;
	}
}
