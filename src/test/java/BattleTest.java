/*
 * JUnit tests that play battles on the mountain road (scene 3) by sending keys through GameHost
 * and then reading the game's static state in GameData, BattleScene and GameScene. The MIDlet runs
 * once for the whole test run, so the @Before method resets it each time: back to the title, a new
 * game, the village's opening event played through, then a jump to the road. Most tests start a
 * battle with runScript, wait with waitForBattle, pick commands with key or attack, and let
 * playRound finish the round before they check anything.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Battles: the bandit chief's ambush on the mountain road (scene 3), random encounters there, and the
 * rules of a round, its outcome and where the party goes after it.
 */
public class BattleTest {

	/**
	 * A marker value, not a key code: key() swaps it for the device's fire code and passes every
	 * other value through as a raw code.
	 */
	private static final int FIRE = 8;
	private Role hero;

	@Before
	public void onTheMountainRoad() {
		// GameHost.start only boots the emulator the first time, so anything the previous test
		// left behind is still there; the next steps clear it.
		GameHost.start();
		if (scene() != null && scene().fightScreen != null) {
			scene().fightScreen.releaseBattle(); // a battle left open by a failed test
		}
		Main.self.showCover();
		GameHost.waitFor("the title menu", () -> GameCanvas.instance.menuScreen != null
				&& GameCanvas.instance.menuScreen.state == GameMenu.stateMenu);
		// Cleared before newGame so that items, money and event flags from the previous test do
		// not carry over.
		GameData.resetState();
		Main.self.newGame();
		pressUntil("the village with its opening talk (event 1) over", () -> GameScene.state == 2 && GameScene.subState == 0
				&& GameData.isEventDone(1) && !GameScene.sceneScript.running && scene().sceneId == 2);
		// Moves the party straight from the village to the mountain road without walking there.
		GameScene.sceneScript.startScene((byte) 3, (byte) 1, false);
		GameHost.waitFor("the mountain road with its name shown", () -> GameScene.state == 2 && GameScene.subState == 0
				&& scene().loadingView == null && scene().sceneId == 3 && !GameScene.bannerShown);
		// Ten frames of 60 ms each let the scene settle before the leader's position is read.
		GameHost.frames(10);
		hero = GameData.getLeader();
		// Later tests depend on this spot: the loss branch keeps the party at x 24.
		assertEquals(24, hero.x);
		assertEquals(208, hero.y);
	}

	@Test
	public void banditChiefBeatenWithFireCloudSlashGivesExperienceMoneyTheDropAndTheWinBranch() {
		int money = GameData.money;
		int potions = GameData.countItem(1);
		int exp = hero.stats[1];
		Skill slash = hero.skills[0];
		int cost = slash.computeMpCost(hero, slash.level);
		assertEquals("火云杀", slash.skillName);

		// Moving the leader along the road sets off the chief's battle on the next frames.
		hero.x = 212; // walks into the ambush
		pressUntil("the battle", () -> BattleScene.state == 1 && scene().fightScreen != null && scene().fightScreen.active);
		assertEquals(3, GameScene.subState);
		assertEquals(3, BattleScene.battleMode);
		assertEquals(1, BattleScene.enemyCount);
		assertEquals("山贼头目", BattleScene.enemies[0].name);
		assertEquals(hero, BattleScene.heroes[0]);

		// Each pass works through the menus one step at a time: LEFT moves the command from 攻击 to
		// 技能 (animState 2), FIRE opens the skill list (subPhase 2), FIRE picks the first skill and
		// moves to targeting (subPhase 3), and FIRE confirms. The six-round cap stops the loop if
		// the chief outlasts the test.
		for (int round = 0; BattleScene.phase == 1 && round < 6; round++) {
			int mp = hero.stats[5];
			key(GameHost.code(GameHost.LEFT)); // 攻击 -> 技能
			assertEquals(2, BattleScene.animState);
			key(FIRE);
			assertEquals(2, BattleScene.subPhase);
			key(FIRE);
			assertEquals(3, BattleScene.subPhase);
			// Enemy targets are numbered from 10, so 10 is enemies[0]; attack() uses the same
			// scheme.
			assertArrayEquals(new byte[] { 10 }, hero.targets);
			key(FIRE);
			playRound();
			// MP is only checked while the battle goes on, because a win can end the round with
			// phase already at 4.
			if (BattleScene.phase == 1) {
				assertEquals(mp - cost, hero.stats[5]);
			}
		}
		assertEquals(4, BattleScene.phase);
		assertEquals(0, BattleScene.enemies[0].stats[0]);
		// resultState 2 marks a win; the other tests show 0 for a loss and 1 for an escape.
		assertEquals(2, GameScene.sceneScript.resultState);
		assertEquals(exp + 100, hero.stats[1]);
		assertEquals("100 experience is a level", 2, hero.stats[0]);
		assertEquals(money + 80, GameData.money);
		assertEquals("the chief always drops a 金疮药", potions + 1, GameData.countItem(1));

		pressUntil("the road again", () -> GameScene.subState == 0 && scene().fightScreen == null);
		assertEquals(3, scene().sceneId);
		assertEquals(212, hero.x);
		assertEquals(208, hero.y);
		assertFalse(GameData.isEventDone(31));
		pressUntil("the end of the win branch", () -> !GameScene.sceneScript.running);
		assertTrue("the win branch marks the ambush done", GameData.isEventDone(31));
	}

	@Test
	public void damageIsAttackLessDefenceAtLeastOneAndAMissLeavesHp() {
		runScript("战斗", "1", "1");
		waitForBattle();
		Enemy soft = BattleScene.enemies[0];
		Enemy hard = BattleScene.enemies[1];
		// With a defence of 1000 the hero's attack is far below it, which sets up the check on the
		// minimum damage.
		hard.stats[3] = 1000;
		soft.stats[4] = 100; // never misses
		hard.stats[4] = -200; // always misses
		int hp = hero.stats[3];

		attack(0);
		int dealt = soft.stats[1] - soft.stats[0];
		int expected = hero.getPower() - soft.getDefenseValue();
		// Damage may be up to a tenth above attack less defence: if the expected value is 20,
		// anything from 20 to 22 passes.
		assertTrue(dealt + " from " + expected, dealt >= expected && dealt <= expected + expected / 10);
		int taken = hp - hero.stats[3];
		// Only the soft enemy's hit counts here, since the hard one always misses.
		expected = soft.stats[2] - hero.calcDefensePower();
		assertTrue("one hit and one miss: " + taken + " from " + expected, taken >= expected && taken <= expected + expected / 10);

		attack(1);
		assertEquals("defence above the attack still lets one point through", hard.stats[1] - 1, hard.stats[0]);
	}

	@Test
	public void heroesActFirstSoAnEnemyKilledBeforeItsTurnNeitherHitsNorStaysOnTheField() {
		runScript("战斗", "1", "2");
		waitForBattle();
		Enemy bandit = BattleScene.enemies[0];
		Enemy snake = BattleScene.enemies[1];
		// One HP and a sure hit make the bandit die to the hero's blow, so any damage from it
		// would show that it still acted.
		bandit.stats[0] = 1;
		bandit.stats[4] = 100;
		snake.stats[4] = 100;
		int hp = hero.stats[3];

		attack(0);
		assertEquals(0, bandit.stats[0]);
		int taken = hp - hero.stats[3];
		int snakeHit = snake.stats[2] - hero.calcDefensePower();
		assertTrue("only the snake hit: " + taken, taken >= snakeHit && taken <= snakeHit + snakeHit / 10);

		// FIRE opens target selection; only the snake (11) is left to pick.
		key(FIRE);
		assertArrayEquals("the dead bandit is no target", new byte[] { 11 }, hero.targets);
		key(KeyCodes.rightSoftKey);
		assertEquals(0, BattleScene.subPhase);
	}

	@Test
	public void skillSpendsMpAndAnItemIsUsedUpWhileBackLeavesEachList() {
		runScript("战斗", "2");
		waitForBattle();
		// A large HP pool and a sure miss keep the battle open and the hero's HP untouched over
		// two rounds.
		BattleScene.enemies[0].stats[0] = 1000;
		BattleScene.enemies[0].stats[4] = -200; // always misses
		// Low HP leaves room for the potion's 50 points to show in full.
		hero.stats[3] = 50;
		int mp = hero.stats[5];
		int potions = GameData.countItem(1);

		// Two LEFTs move the command from 攻击 past 技能 to 物品.
		key(GameHost.code(GameHost.LEFT));
		key(GameHost.code(GameHost.LEFT)); // 物品
		key(FIRE);
		assertEquals(4, BattleScene.subPhase);
		assertEquals(1, BattleScene.itemList[BattleScene.menuIndex][0]);
		key(FIRE);
		assertEquals(5, BattleScene.subPhase);
		// Each right soft key goes back one level: target, then the item list, then the command.
		key(KeyCodes.rightSoftKey);
		assertEquals(4, BattleScene.subPhase);
		key(KeyCodes.rightSoftKey);
		assertEquals(0, BattleScene.subPhase);
		key(FIRE);
		key(FIRE);
		assertArrayEquals("the potion goes on the hero", new byte[] { 0 }, hero.targets);
		int hp = hero.stats[3];
		key(FIRE);
		playRound();
		assertEquals(potions - 1, GameData.countItem(1));
		assertEquals(hp + 50, hero.stats[3]);

		// After a round the command starts on 攻击 again, so one LEFT reaches 技能.
		key(GameHost.code(GameHost.LEFT)); // 技能
		key(FIRE);
		key(GameHost.code(GameHost.RIGHT)); // 冰心诀 heals the own side
		key(FIRE);
		assertArrayEquals(new byte[] { 0 }, hero.targets);
		key(KeyCodes.rightSoftKey);
		assertEquals(2, BattleScene.subPhase);
		key(KeyCodes.rightSoftKey);
		assertEquals(0, BattleScene.subPhase);
		key(FIRE);
		key(GameHost.code(GameHost.RIGHT));
		key(FIRE);
		Skill heal = hero.skills[1];
		assertEquals("冰心诀", heal.skillName);
		hp = hero.stats[3];
		key(FIRE);
		playRound();
		assertEquals(mp - heal.computeMpCost(hero, heal.level), hero.stats[5]);
		assertEquals(hp + heal.computeHealValue(hero), hero.stats[3]);
	}

	@Test
	public void enoughExperienceRaisesLevelsInTurnAndKeepsTheRest() {
		runScript("战斗", "1", "1");
		waitForBattle();
		// two levels short by exactly what two bandits give
		int next = hero.stats[2] + 11 * 2 * 6;
		hero.stats[1] = next - 50;
		for (int i = 0; i < 2; i++) {
			BattleScene.enemies[i].stats[0] = 1;
		}
		attack(0);
		attack(1);
		assertEquals(4, BattleScene.phase);
		assertEquals(3, hero.stats[0]);
		assertEquals(next, hero.stats[1]);
		// After both level-ups the experience equals the old threshold and the new one is 216
		// above it.
		assertEquals(next + 12 * 3 * 6, hero.stats[2]);
		assertEquals(hero.getMaxHp(), hero.stats[3]);
	}

	@Test
	public void storyBattleLostGoesOnOnTheLossBranchWherePartyStands() {
		int ethers = GameData.countItem(2);
		runScript("剧情战斗", "1");
		waitForBattle();
		// After a loss the party stays where it stood (x 24), is healed, and the loss branch adds
		// two 回气散.
		loseRound();
		assertEquals(0, GameScene.sceneScript.resultState);
		pressUntil("the road again", () -> GameScene.subState == 0 && scene().fightScreen == null);
		assertEquals(3, scene().sceneId);
		assertEquals(24, hero.x);
		assertEquals("story battles heal afterwards", hero.getMaxHp(), hero.stats[3]);
		GameHost.waitFor("the loss branch", () -> !GameScene.sceneScript.running);
		assertEquals(ethers + 2, GameData.countItem(2));
	}

	@Test
	public void randomEncounterLostRestoresThePartyAtTheRespawnPoint() {
		// battleMode 0 together with one to three enemies marks a random encounter, unlike story
		// battles.
		scene().startRandomBattle(); // what walking in a zone with a level does
		waitForBattle();
		assertEquals(0, BattleScene.battleMode);
		assertTrue(BattleScene.enemyCount >= 1 && BattleScene.enemyCount <= 3);
		loseRound();
		pressUntil("the battle's end", () -> scene().fightScreen == null);
		GameHost.waitFor("the village's respawn point (S2P 1)", () -> GameScene.state == 2 && GameScene.subState == 0
				&& scene().loadingView == null && scene().sceneId == 2 && hero.x == 240 && hero.y == 340
				&& !ScreenTransition.instance.isActive() && !GameScene.bannerShown);
		assertEquals(hero.getMaxHp(), hero.stats[3]);
		assertEquals(hero.getMaxMp(), hero.stats[5]);
	}

	@Test
	public void escapeFailsWithTheRoundLostOrEndsOnTheEscapeBranchAndStoryBattlesRefuseIt() {
		runScript("剧情战斗", "1");
		waitForBattle();
		// Two RIGHTs move the command to 逃跑; a story battle refuses it and leaves the command
		// open.
		key(GameHost.code(GameHost.RIGHT));
		key(GameHost.code(GameHost.RIGHT));
		key(FIRE);
		assertEquals("refused, the command is still open", 1, BattleScene.phase);
		assertEquals(0, BattleScene.subPhase);
		key(GameHost.code(GameHost.LEFT));
		key(GameHost.code(GameHost.LEFT));
		// The story battle is then won quickly so that the script moves on before the normal
		// battle starts.
		BattleScene.enemies[0].stats[0] = 1;
		attack(0);
		pressUntil("the road again", () -> GameScene.subState == 0 && !GameScene.sceneScript.running);
		int ethers = GameData.countItem(2);

		runScript("普通战斗", "1");
		waitForBattle();
		Enemy bandit = BattleScene.enemies[0];
		// The bandit always misses, so the hero survives as many failed escapes as it takes.
		bandit.stats[4] = -200;
		for (int tries = 0; scene().fightScreen != null && tries < 30; tries++) {
			key(GameHost.code(GameHost.RIGHT));
			key(GameHost.code(GameHost.RIGHT));
			assertEquals(5, BattleScene.animState);
			key(FIRE);
			if (scene().fightScreen != null) {
				playRound();
				// Full HP shows the hero did not attack during a failed escape.
				assertEquals("the hero spent the round running", bandit.stats[1], bandit.stats[0]);
			}
		}
		assertNull(scene().fightScreen);
		assertEquals(1, GameScene.sceneScript.resultState);
		GameHost.waitFor("the escape branch", () -> !GameScene.sceneScript.running);
		assertEquals(ethers + 3, GameData.countItem(2));
		assertEquals(3, scene().sceneId);
	}

	/** Runs a script of the battle line and a branch for each outcome: 回气散 ×1 for a win, ×2 for a loss, ×3 for an escape. */
	private static void runScript(String... battle) {
		// auto and loop are set so that the lines run straight away; the first line starts the
		// battle and each later line gives item 2 in a count that names the outcome.
		ItemData script = new ItemData();
		script.enabled = true;
		script.auto = true;
		script.loop = true;
		script.script = new String[][] { battle, { "战斗胜利", "获取道具", "2", "1" }, { "战斗失败", "获取道具", "2", "2" },
				{ "战斗逃跑", "获取道具", "2", "3" } };
		GameScene.sceneScript.start(script);
	}

	private static void waitForBattle() {
		GameHost.waitFor("the battle", () -> GameScene.subState == 3 && BattleScene.state == 1 && BattleScene.phase == 1);
	}

	/** Attacks enemy i and plays the round. */
	private void attack(int i) {
		key(FIRE);
		// DOWN moves the target cursor until it reaches 10 + i, trying at most three times.
		for (int k = 0; hero.targets[0] != 10 + i && k < 3; k++) {
			key(GameHost.code(GameHost.DOWN));
		}
		key(FIRE);
		playRound();
	}

	/** The hero falls in the round; the paid revival is declined. */
	private void loseRound() {
		// One HP against enemies that always hit and cannot die makes the hero fall in the first
		// round; phase 5 marks the loss screen once the revival is declined.
		hero.stats[3] = 1;
		for (int i = 0; i < BattleScene.enemyCount; i++) {
			BattleScene.enemies[i].stats[0] = 1000;
			BattleScene.enemies[i].stats[4] = 100;
		}
		attack(0);
		assertEquals(0, hero.stats[3]);
		key(KeyCodes.rightSoftKey);
		assertEquals(5, BattleScene.phase);
	}

	private static void playRound() {
		// Phases 2 and 3 cover the round playing out; waiting until the phase leaves both means
		// the results are in place.
		GameHost.waitFor("the round", () -> BattleScene.phase != 2 && BattleScene.phase != 3);
	}

	private static void key(int key) {
		GameHost.key(key == FIRE ? GameHost.code(GameHost.FIRE) : key);
	}

	private static void pressUntil(String what, GameHost.Check check) {
		// At most 200 presses, three frames apart; the chapter card needs the right soft key
		// instead of fire.
		for (int i = 0; i < 200 && !check.ok(); i++) {
			key(ChapterScene.instance != null ? KeyCodes.rightSoftKey : FIRE); // the chapter card is skipped
			GameHost.frames(3);
		}
		assertTrue(what, check.ok());
	}

	private static GameScene scene() {
		return GameCanvas.instance.scene;
	}
}
