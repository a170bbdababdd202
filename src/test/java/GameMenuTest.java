/*
 * Drives the village's in-game menu with key presses sent through GameHost, then checks the shared
 * static state (GameScene, InGameMenu, GameData and the leader Role) after each step. The @Before
 * method starts a fresh game in the village before every test, so each test can rely on the
 * starting party: a level 1 leader, at least one item 1 in the bag, and two swords in the weapon
 * place. Some tests skip the keys and call the rules directly (Equipment.canEquip, the Role
 * totals, GameData.useItem, Skill.upgrade). Tests that overwrite shared tables put the old values
 * back in finally blocks, so later tests see what the data files gave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu opened with the left soft key in the village: the bar, the bag (a healing item used
 * on the hero), equipment put on from the bag, and the rules it rests on (who may wear a piece, what a
 * piece adds to the wearer).
 */
public class GameMenuTest {

	/** Bar entries as GameInput.openPanel maps them; InGameMenu screens of the bag. */
	private static final int BAG_ENTRY = 4, BAG = 3, BAG_TABS = 15, BAG_GRID = 16, BAG_ACTIONS = 17;
	/**
	 * The equipment entry is one step left of the bag entry on the bar; the first test depends on
	 * this when it presses LEFT once after leaving the bag.
	 */
	private static final int EQUIP_ENTRY = 3, EQUIP = 2, EQUIP_PLACES = 11, EQUIP_LIST = 13;

	@Before
	public void inTheVillage() {
		// subState 0 is the state before the bar opens, and every key-driven test here returns to
		// it at the end.
		GameHost.newGameInVillage();
		assertEquals(0, GameScene.subState);
	}

	@Test
	public void barOpensTheBagWhereAPotionHealsThenASwordIsPutOnAndTakenOff() {
		Role hero = GameData.getLeader();
		// Lowering stat 3 to 40 leaves room for the potion's effect; the check after use expects
		// 90, so one potion adds 50 from this value.
		hero.stats[3] = 40;
		int potions = GameData.countItem(1);
		assertTrue(potions > 0);
		int attack = hero.getAttackTotal();

		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(1, GameScene.subState);
		// Keys are only sent once the bar's animation index is no longer 0, which is how this test
		// tells that the bar has finished opening.
		GameHost.waitFor("the bar to open", new GameHost.Check() {
			public boolean ok() {
				return GameScene.popupAnim.getAnimIndex() != 0;
			}
		});
		assertEquals(1, GameScene.popupState);
		// The entries are numbered 1 to 6. Left from entry 1 wraps to 6, and four steps right from
		// 6 go 1, 2, 3, 4, which lands on the bag entry.
		GameHost.key(GameHost.code(GameHost.LEFT));
		assertEquals("left from the first entry wraps to the last", 6, GameScene.popupAnim.getAnimIndex());
		for (int i = 0; i < BAG_ENTRY; i++) {
			GameHost.key(GameHost.code(GameHost.RIGHT));
		}
		assertEquals(BAG_ENTRY, GameScene.popupState);
		assertEquals(BAG_ENTRY, GameScene.popupAnim.getAnimIndex());

		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(2, GameScene.subState);
		assertEquals(BAG, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(BAG_TABS, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(BAG_GRID, InGameMenu.screenState);
		// The first bag row starts with item id 1, the item countItem(1) counts, so the grid
		// cursor is already on the potion when the actions open.
		assertEquals(1, GameData.itemBag[0][0]);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(BAG_ACTIONS, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey); // 使用
		assertEquals(BAG_GRID, InGameMenu.screenState);
		assertEquals(90, hero.stats[3]);
		assertEquals(potions - 1, GameData.countItem(1));

		// The three right soft presses back out of the actions, the tabs and the bag in turn, and
		// the menu object is dropped.
		GameHost.key(KeyCodes.rightSoftKey);
		GameHost.key(KeyCodes.rightSoftKey);
		GameHost.key(KeyCodes.rightSoftKey);
		assertNull(GameCanvas.instance.scene.inGameMenu);
		assertEquals("back on the bar", 1, GameScene.subState);

		// 装备: up from the weapon wraps to the eighth place (腰带), which has nothing to change to
		GameHost.key(GameHost.code(GameHost.LEFT));
		assertEquals(EQUIP_ENTRY, GameScene.popupState);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(EQUIP, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(EQUIP_PLACES, InGameMenu.screenState);
		// Confirming on the eighth place opens a popup instead of the list screen; right soft
		// closes it and leaves the places screen as it was.
		GameHost.key(GameHost.code(GameHost.UP));
		GameHost.key(KeyCodes.leftSoftKey);
		assertTrue(GameCanvas.popupOpen);
		GameHost.key(KeyCodes.rightSoftKey);
		assertEquals(EQUIP_PLACES, InGameMenu.screenState);
		// DOWN from the eighth place wraps back to the weapon place.
		GameHost.key(GameHost.code(GameHost.DOWN));

		// the weapon place lists the two swords the party starts with; the first is the 青钢剑
		Equipment sword = GameData.bagSlots[0][0];
		assertEquals(1, sword.typeId);
		assertEquals(2, GameData.bagSlots[0].length);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(EQUIP_LIST, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey); // 穿上
		assertEquals(EQUIP_PLACES, InGameMenu.screenState);
		assertSame(sword, hero.equipped[0]);
		// Putting a piece on takes it out of the bag place, so the weapon list shrinks from 2 to
		// 1.
		assertEquals(1, GameData.bagSlots[0].length);
		// For example, a sword with attackValue 15, powerValue 0 and strength 2 would raise the
		// total by 15 + 0 + 4 = 19.
		assertEquals(attack + sword.attackValue + sword.powerValue + 2 * sword.strength, hero.getAttackTotal());

		// Taking the sword off adds it at the end of the place, index 1, not back at index 0 where
		// it was first.
		GameHost.key(KeyCodes.leftSoftKey);
		GameHost.key(KeyCodes.leftSoftKey); // 卸下
		assertNull(hero.equipped[0]);
		assertEquals(2, GameData.bagSlots[0].length);
		assertSame(sword, GameData.bagSlots[0][1]);
		assertEquals(attack, hero.getAttackTotal());

		// Two right soft presses leave the places and equipment screens for the bar; a third
		// closes the bar.
		GameHost.key(KeyCodes.rightSoftKey);
		GameHost.key(KeyCodes.rightSoftKey);
		assertEquals(1, GameScene.subState);
		GameHost.key(KeyCodes.rightSoftKey);
		assertEquals(0, GameScene.subState);
	}

	@Test
	public void aPieceAboveTheMembersLevelIsRefusedAndLeftInTheBag() {
		Role hero = GameData.getLeader();
		Equipment heavy = GameData.bagSlots[0][1];
		assertEquals("精钢剑", Equipment.equipNames[heavy.typeId - 1]);
		assertEquals(1, hero.stats[0]);
		assertFalse(Equipment.canEquip(hero, heavy));
		assertTrue(Equipment.canEquip(hero, GameData.bagSlots[0][0]));
		// The 精钢剑 is allowed at level 5 and refused at 4, so it needs exactly level 5; the first
		// sword is allowed at level 1.
		hero.stats[0] = 5;
		assertTrue(Equipment.canEquip(hero, heavy));
		hero.stats[0] = 4;
		assertFalse(Equipment.canEquip(hero, heavy));

		// 穿戴 in the bag goes the paid way round (the SMS screen), which is declined: the piece stays
		GameInput.openPanel(BAG_ENTRY, false);
		GameHost.key(KeyCodes.leftSoftKey);
		GameHost.key(GameHost.code(GameHost.DOWN));
		GameHost.key(KeyCodes.leftSoftKey);
		// RIGHT moves the cursor from the first piece to the second, which is the 精钢剑 kept in
		// heavy.
		GameHost.key(GameHost.code(GameHost.RIGHT));
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(BAG_ACTIONS, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey); // 穿戴
		assertNotNull(ShopScreen.instance);
		GameHost.key(KeyCodes.leftSoftKey); // pay by SMS
		GameHost.frames(20);
		// The declined payment grants no extra chances and leaves the piece in the bag, at the
		// same index and with the length unchanged.
		assertEquals(0, ShopScreen.extraChances);
		assertNull(hero.equipped[0]);
		assertSame(heavy, GameData.bagSlots[0][1]);
		assertEquals(2, GameData.bagSlots[0].length);
		// The loop is capped at ten presses, so a shop screen that never closes fails at the
		// assertNull below instead of looping forever.
		for (int i = 0; i < 10 && ShopScreen.instance != null; i++) {
			GameHost.key(KeyCodes.rightSoftKey);
		}
		assertNull(ShopScreen.instance);
		assertNull(hero.equipped[0]);
		for (int i = 0; i < 4; i++) {
			GameHost.key(KeyCodes.rightSoftKey);
		}
		assertEquals(0, GameScene.subState);
	}

	@Test
	public void aMemberWithNoPlacesYetGetsThemFromTheListOfPieces() {
		Role hero = GameData.getLeader();
		// A null equipped array is a member with no places yet; putting a piece on has to create
		// the array for the check below to pass.
		hero.equipped = null;
		Equipment sword = GameData.bagSlots[0][0];
		GameInput.openPanel(EQUIP_ENTRY, false);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(EQUIP_PLACES, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(EQUIP_LIST, InGameMenu.screenState);
		// Entering the list and backing out once checks that the list can open for a member with
		// no places before any piece goes on.
		GameHost.key(KeyCodes.rightSoftKey);
		assertEquals(EQUIP_PLACES, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey);
		GameHost.key(KeyCodes.leftSoftKey); // 穿上
		assertSame(sword, hero.equipped[0]);
		// The loop stops as soon as subState reaches 0, after at most four presses.
		for (int i = 0; i < 4 && GameScene.subState != 0; i++) {
			GameHost.key(KeyCodes.rightSoftKey);
		}
		assertEquals(0, GameScene.subState);
	}

	@Test
	public void eachKindOfPieceAddsToItsOwnAttribute() {
		Role hero = GameData.getLeader();
		int attack = hero.getAttackTotal(), defense = hero.getDefenseTotal();
		int maxHp = hero.getMaxHp(), maxMp = hero.getMaxMp();
		// 青钢剑 attack, 布衣 defence, 玉坠 life, 铜戒 spirit, all of plain quality
		Equipment sword = Equipment.addEquipment(1, 1);
		Equipment robe = Equipment.addEquipment(2, 1);
		Equipment jade = Equipment.addEquipment(5, 1);
		Equipment ring = Equipment.addEquipment(6, 1);
		assertTrue(sword.attackValue >= 12 && sword.attackValue <= 24);
		// The jade keeps its main value in both attackValue and maxHpValue, and the ring keeps its
		// main value in both attackValue and mpValue.
		assertEquals(jade.attackValue, jade.maxHpValue);
		assertEquals(ring.attackValue, ring.mpValue);
		assertEquals(0, sword.maxHpValue + sword.mpValue + robe.maxHpValue + robe.mpValue);

		// The pieces go straight into places 0, 1, 4 and 5, bypassing the menu and the bag; the
		// totals below are computed from whatever is in equipped.
		hero.equipped[0] = sword;
		hero.equipped[1] = robe;
		hero.equipped[4] = jade;
		hero.equipped[5] = ring;
		Equipment[] on = { sword, robe, jade, ring };
		// Every piece may carry any of the four bonuses, so each bonus is summed over all four
		// pieces.
		int str = 0, agi = 0, vit = 0, spi = 0;
		for (int i = 0; i < on.length; i++) {
			str += on[i].strength;
			agi += on[i].agility;
			vit += on[i].vitality;
			spi += on[i].intellect;
		}
		// For example, strength bonuses summing to 3 raise the attack by the sword's value plus 6;
		// vitality summing to 2 raises max HP by the jade's value plus 20.
		assertEquals(attack + sword.attackValue + 2 * str, hero.getAttackTotal());
		assertEquals(defense + robe.attackValue + 2 * agi, hero.getDefenseTotal());
		assertEquals(maxHp + jade.maxHpValue + 10 * vit, hero.getMaxHp());
		assertEquals(maxMp + ring.mpValue + 10 * spi, hero.getMaxMp());

		// Emptying the places gives back the first totals, so nothing from the pieces stays cached
		// in the role.
		hero.equipped[0] = hero.equipped[1] = hero.equipped[4] = hero.equipped[5] = null;
		assertEquals(attack, hero.getAttackTotal());
		assertEquals(defense, hero.getDefenseTotal());
		assertEquals(maxHp, hero.getMaxHp());
		assertEquals(maxMp, hero.getMaxMp());
	}

	@Test
	public void aCureAllOnOneMemberCuresWhatItHasAndIsUsedUpOnlyThen() {
		Role hero = GameData.getLeader();
		// Item id 1 reads index 0 of the effect and target tables. The old entries are kept so the
		// finally block can put them back.
		short[] effect = GameData.itemEffects[0];
		byte target = GameData.itemTargets[0];
		byte[] levels = hero.statusLevels;
		try {
			// the 金疮药 made a cure-all for one member
			GameData.itemEffects[0] = new short[] { 23, 0, 0 };
			GameData.itemTargets[0] = 1;
			// Seven zero levels means the hero has nothing to cure, which is the case where the
			// item must not be used up.
			hero.statusLevels = new byte[7];
			int potions = GameData.countItem(1);
			GameData.useItem(new Role[] { hero }, 1);
			assertEquals("nothing to cure: the item stays", potions, GameData.countItem(1));
			hero.statusLevels[0] = 2;
			GameData.useItem(new Role[] { hero }, 1);
			assertEquals(0, hero.statusLevels[0]);
			assertEquals(potions - 1, GameData.countItem(1));
		} finally {
			GameData.itemEffects[0] = effect;
			GameData.itemTargets[0] = target;
			hero.statusLevels = levels;
		}
	}

	@Test
	public void fireSwordAndPlumHandAddLevelTimesThreePercentOfTheTotalAtEachLevel() {
		Role hero = GameData.getLeader();
		String[] names = Skill.skillNames;
		Skill fire = hero.skills[0], plum = hero.skills[1];
		int attack = hero.getAttackTotal(), defense = hero.getDefenseTotal();
		Skill.skillNames = new String[] { "焚天剑法", "天山折梅手" };
		try {
			// The skills start at level 1, so the first upgrade brings them to 2. Attack and
			// defense are read once before any upgrade, so the bonus is a share of the base total
			// and does not compound. At level 3 with a base attack of 100, fireDamage is
			// 100*3*3/100 = 9 and the total becomes 109; integer division makes a base of 30 at
			// level 2 give 1.
			for (int level = 2; level <= 4; level++) {
				fire.upgrade(hero, false);
				plum.upgrade(hero, false);
				assertEquals(attack * level * 3 / 100, fire.fireDamage);
				assertEquals(defense * level * 3 / 100, plum.defenseBoost);
				assertEquals(attack + fire.fireDamage, hero.getAttackTotal());
			}
		} finally {
			Skill.skillNames = names;
		}
	}

	@Test
	public void appendRoleKeepsTheRolesBeforeIt() {
		Role hero = GameData.getLeader(), head = GameCanvas.instance.scene.findRoleById(101);
		// A null array counts as empty. one still has length 1 after the second call, so
		// appendRole returns a new array instead of growing the one it was given.
		Role[] one = Role.appendRole(null, hero);
		Role[] two = Role.appendRole(one, head);
		assertEquals(1, one.length);
		assertEquals(2, two.length);
		assertSame(hero, two[0]);
		assertSame(head, two[1]);
	}
}
