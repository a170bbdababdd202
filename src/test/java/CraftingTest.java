import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The blacksmith's jobs: crafting a piece from materials (Compound, script 合成装备) and upgrading a
 * piece with stones (UpgradeScreen, script 升级装备).
 */
public class CraftingTest {

	/** Game keys as the screens see them. */
	private static final int FIRE = 8, DOWN = 6;

	@Before
	public void inTheVillage() {
		GameHost.newGameInVillage();
		// Each test starts with no materials, eight empty bag places and no crafting experience,
		// so the counts asserted below start from zero.
		GameData.stuffBag = null;
		GameData.bagSlots = new Equipment[8][];
		GameData.compoundExpInit = 0;
		GameData.itemBoxFlag = 0;
	}

	/** Runs script lines the way an NPC's talk runs them. */
	private static void runScript(String[][] lines) {
		ItemData script = new ItemData();
		script.script = lines;
		GameScene.sceneScript.start(script);
	}

	private static void key(int gameKey) {
		// Only the test's FIRE and DOWN become the key codes the canvas reports for those game
		// actions; any other value, such as a soft key, is sent as it is.
		GameHost.key(gameKey == FIRE ? GameHost.code(GameHost.FIRE) : gameKey == DOWN ? GameHost.code(GameHost.DOWN) : gameKey);
	}

	private static void openCrafting() {
		runScript(new String[][] { { "合成装备" } });
		waitForCrafting();
	}

	/** The screen is set up by the script on the game's thread; keys count once its texts are read. */
	private static void waitForCrafting() {
		GameHost.waitFor("the crafting screen", new GameHost.Check() {
			public boolean ok() {
				return GameScene.subState == 9 && GameCanvas.instance.scene.compoundView != null && DataInit.helpLines != null;
			}
		});
		GameHost.frames(5); // the rest of the set-up runs in the same frame
	}

	/** From the first tab (weapons) into the first recipe, 青钢剑 (铁矿 ×2, 40 experience). */
	private static void toFirstWeaponRecipe() {
		key(FIRE);
		key(FIRE);
	}

	private static void openUpgrade(int category) {
		runScript(new String[][] { { "升级装备", String.valueOf(category) } });
		waitForUpgrade();
	}

	private static void waitForUpgrade() {
		GameHost.waitFor("the upgrade screen", new GameHost.Check() {
			public boolean ok() {
				return GameScene.subState == 5 && GameCanvas.instance.scene.upgradeView != null && DataInit.noteLines != null;
			}
		});
		GameHost.frames(5); // the rest of the set-up runs in the same frame
	}

	/** On the upgrade screen (cursor on the piece): choose the first piece, then the first stone listed for each of the three slots. */
	private static void choosePieceAndStones() {
		key(FIRE);
		key(FIRE);
		chooseStones();
	}

	private static void chooseStones() {
		for (int slot = 1; slot <= 3; slot++) {
			key(DOWN);
			key(FIRE);
			key(FIRE);
		}
	}

	/** Seeds the game's random so that its next rolls in min..max are the given ones. */
	private static void nextRolls(int min, int max, int[] rolls) {
		// Tries seeds from 0 upward until a fresh Random gives every wanted roll in turn, then
		// gives that seed to the game's random. The search has no upper bound and returns only
		// once a seed matches all the rolls.
		for (long seed = 0;; seed++) {
			Random random = new Random(seed);
			int i = 0;
			while (i < rolls.length && GameData.randomRange(random, min, max) == rolls[i]) {
				i++;
			}
			if (i == rolls.length) {
				GameCanvas.random.setSeed(seed);
				return;
			}
		}
	}

	@Test
	public void blacksmithCraftsASwordThenUpgradesIt() throws Exception {
		GameData.addStuff(10, 3);
		GameData.addStuff(1, 4);
		// Both lines in one script: the upgrade line runs only once the crafting screen is left by
		// the three right soft keys below.
		runScript(new String[][] { { "合成装备" }, { "升级装备", "0" } });
		waitForCrafting();
		toFirstWeaponRecipe();
		key(FIRE);
		assertTrue(GameHost.popup().startsWith("装备打造成功！"));
		// 3 iron less the recipe's 2 leaves 1.
		assertEquals("the recipe's iron is taken", 1, GameData.countStuff(10));
		assertEquals(1, GameData.bagSlots[0].length);
		Equipment sword = GameData.bagSlots[0][0];
		assertEquals(1, sword.typeId);
		// Quality starts at 1, so it is one above its index in qualityNames.
		assertTrue(GameHost.popup().indexOf(Equipment.qualityNames[sword.quality - 1] + "青钢剑") > 0);
		assertEquals(40, GameData.compoundExpInit);
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);
		waitForUpgrade();
		assertNull(GameCanvas.instance.scene.compoundView);
		// The weapons come back to the bag when the screen closes, checked at the end.
		assertNull("the weapons leave the bag while the screen is open", GameData.bagSlots[0]);

		int power = sword.powerValue;
		choosePieceAndStones();
		key(DOWN);
		key(FIRE);
		assertEquals("装备升级成功！", GameHost.popup());
		key(KeyCodes.rightSoftKey);
		assertEquals(1, sword.level);
		// Power grows by a tenth of attack plus power, rounded down. With attack 20 and power 5: 5
		// + 25 / 10 = 7.
		assertEquals(power + (sword.attackValue + power) / 10, sword.powerValue);
		// 4 stones less 3 leaves 1.
		assertEquals("three stones are used", 1, GameData.countStuff(1));

		key(KeyCodes.rightSoftKey);
		GameHost.waitFor("the village", new GameHost.Check() {
			public boolean ok() {
				return GameScene.subState == 0 && !GameScene.sceneScript.running;
			}
		});
		assertNull(GameCanvas.instance.scene.upgradeView);
		assertEquals(1, GameData.bagSlots[0].length);
		assertSame(sword, GameData.bagSlots[0][0]);
	}

	/** Key 0 in a scene opens the crafting panel, as the help's shortcut list says. */
	@Test
	public void keyZeroInASceneOpensCraftingAsTheHelpSays() {
		String help = ResourceUtil.extractSection(ResourceUtil.readText("/bin/about.txt"), "help:", "helpEnd");
		assertTrue(help.indexOf("0键：合成装备") >= 0);
		key(Canvas.KEY_NUM0);
		waitForCrafting();
	}

	/** The hint under the panel is drawn by the short form of the scrolling text, at the x it is given. */
	@Test
	public void theShortScrollingTextStartsAtItsX() {
		Image shot = Image.createImage(240, 40);
		WidgetUtil.drawScrollingText(shot.getGraphics(), "铁矿", 120, 0, 100, WidgetUtil.rowHeight, 10, 1);
		int[] rgb = new int[240 * 40];
		shot.getRGB(rgb, 0, 240, 0, 0, 240, 40);
		boolean drawn = false;
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is masked off, so any pixel that is not white counts as drawn; i % 240 is its
			// column.
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				assertTrue("drawn at x " + i % 240, i % 240 >= 120);
				drawn = true;
			}
		}
		assertTrue(drawn);
	}

	@Test
	public void tooFewMaterialsSaysSoAndTakesNothing() throws Exception {
		GameData.addStuff(10, 1);
		openCrafting();
		toFirstWeaponRecipe();
		key(FIRE);
		assertEquals("合成材料不足！", GameHost.popup());
		key(KeyCodes.rightSoftKey);
		assertEquals(1, GameData.countStuff(10));
		assertNull(GameData.bagSlots[0]);
		assertEquals(0, GameData.compoundExpInit);
	}

	@Test
	public void qualityIsRolledOutOfAThousandAndExperienceRaisesTheRank() throws Exception {
		GameData.addStuff(10, 6);
		// 60 plus the recipe's 40 from the first craft makes 100, the amount asserted to reach
		// rank 1.
		GameData.compoundExpInit = 60;
		openCrafting();
		toFirstWeaponRecipe();
		// 450 and 451 are neighbours that give qualities 1 and 2, so a quality bound lies between
		// them; 751 gives quality 3.
		int[] rolls = { 450, 451, 751 };
		for (int i = 0; i < rolls.length; i++) {
			nextRolls(0, 1000, new int[] { rolls[i] });
			key(FIRE);
			if (i == 0) {
				assertTrue("100 experience reaches the first rank", GameHost.popup().indexOf(Compound.rankName(1)) > 0);
			}
			key(KeyCodes.rightSoftKey);
			key(FIRE);
		}
		assertEquals(3, GameData.bagSlots[0].length);
		assertEquals(1, GameData.bagSlots[0][0].quality);
		assertEquals(2, GameData.bagSlots[0][1].quality);
		assertEquals(3, GameData.bagSlots[0][2].quality);
		assertEquals(1, GameData.itemBoxFlag);
		// 6 iron, three crafts of 2 each, leaves 0.
		assertEquals(0, GameData.countStuff(10));
	}

	@Test
	public void upgradeFailsWhenTheStonesRollUnderTheNextLevelAndLeavingPutsEverythingBack() throws Exception {
		// the three stones' rolls, averaged, must reach the next level: small stones roll 1..4, middle ones 5..7
		Equipment sword = Equipment.addEquipment(1, 1);
		// At level 4 the three small stones can average at most 4, short of level 5: (4+4+4)/3 = 4
		// fails. Later the middle stones give (5+5+5)/3 = 5 and succeed.
		sword.level = 4;
		int power = sword.powerValue;
		GameData.addStuff(1, 3);
		openUpgrade(0);
		choosePieceAndStones();
		key(DOWN);
		// Seeded just before FIRE, so the upgrade's three stone rolls are the next draws.
		nextRolls(1, 4, new int[] { 4, 4, 4 });
		key(FIRE);
		assertEquals("装备升级失败！", GameHost.popup());
		key(KeyCodes.rightSoftKey);
		assertEquals(4, sword.level);
		assertEquals(power, sword.powerValue);
		assertEquals("failed stones are used up too", 0, GameData.countStuff(1));

		GameData.addStuff(2, 4);
		key(DOWN);
		chooseStones();
		key(DOWN);
		nextRolls(5, 7, new int[] { 5, 5, 5 });
		key(FIRE);
		assertEquals("装备升级成功！", GameHost.popup());
		key(KeyCodes.rightSoftKey);
		assertEquals(5, sword.level);
		assertEquals(1, GameData.countStuff(2));

		// a stone put on and the piece chosen, then the screen is left: both go back
		key(DOWN);
		key(FIRE);
		key(FIRE);
		// The stone leaves the count while it sits on a slot, and comes back when the screen is
		// left.
		assertEquals(0, GameData.countStuff(2));
		key(KeyCodes.rightSoftKey);
		assertNull(GameCanvas.instance.scene.upgradeView);
		assertEquals(1, GameData.countStuff(2));
		assertSame(sword, GameData.bagSlots[0][0]);
	}
}
