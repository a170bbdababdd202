/*
 * Drives the game's shop screens with simulated key presses and checks money, bag contents and
 * screen states after each step. Each test starts from a new game in the village with emptied bags
 * and cleared shop counters. It then opens a shop either by running a script line or through the
 * right-soft-key service menu. Private dialog and screen fields are read by reflection to compare
 * the text shown. SMS purchases depend on SmsSender answering NOT_PAID from its own thread, so
 * those tests poll with GameHost.waitFor until the failure stage appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Shops: the shopkeeper's shop (ShopPanel, scripts 买道具 / 买装备 / 卖…), the SMS shop 超值服务
 * (ShopScreen) with buying money (BuyMoneyScreen) through the SMS stand-in, and the spending
 * rewards 领取礼品 (RewardScreen), each opened the way the game opens it.
 */
public class ShopTest {

	/**
	 * Negative codes that key() maps to the host's fire, right and down codes; any other value,
	 * such as KeyCodes.rightSoftKey, is passed on unchanged as a raw key code.
	 */
	private static final int FIRE = -100, RIGHT = -101, DOWN = -102;

	@Before
	public void inTheVillage() {
		// Bags, spending, claims and purchase counts live in static fields, so each one is reset
		// here or it would carry over from the previous test.
		GameHost.newGameInVillage();
		GameData.itemBag = null;
		// Eight null rows: no equipment in any page of the equipment bag.
		GameData.bagSlots = new Equipment[8][];
		ShopScreen.spentTotal = 0;
		ShopScreen.bagItems = null;
		RewardScreen.claimedRewards = null;
		BuyMoneyScreen.purchaseCount = 0;
	}

	private static void key(int k) {
		GameHost.key(k == FIRE ? GameHost.code(GameHost.FIRE) : k == RIGHT ? GameHost.code(GameHost.RIGHT)
				: k == DOWN ? GameHost.code(GameHost.DOWN) : k);
	}

	/** Runs script lines the way the shopkeeper's talk runs them, and waits for the shop. */
	private static ShopPanel openShop(String[] line) {
		// Passes once sceneScript.busy is false, so the new script is not started while the
		// previous shop's script is still running.
		GameHost.waitFor("the last script to end", new GameHost.Check() {
			public boolean ok() {
				return !GameScene.sceneScript.busy;
			}
		});
		// The one script line is wrapped in an ItemData, so openShop({"买道具", "1"}) runs just that
		// command.
		ItemData script = new ItemData();
		script.script = new String[][] { line };
		GameScene.sceneScript.start(script);
		GameHost.waitFor("the shop", new GameHost.Check() {
			public boolean ok() {
				// subState 4 with a non-null shopView is what every test here treats as "the shop
				// is open".
				return GameScene.subState == 4 && GameCanvas.instance.scene.shopView != null;
			}
		});
		// Two more frames are run before the returned shop receives any key.
		GameHost.frames(2);
		return GameCanvas.instance.scene.shopView;
	}

	/** 领取礼品 from the service menu that the right soft key opens in a scene. */
	private static void openTheGifts() {
		key(KeyCodes.rightSoftKey);
		key(DOWN);
		key(DOWN);
		key(FIRE);
	}

	/**
	 * A null object reads a static field, as tip() does with GameCanvas.tipText.
	 */
	private static Object field(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String text(DialogBox box) throws Exception {
		// Only the String items of the dialog's RichText are appended and others are skipped, so
		// the result compares directly with a plain message.
		Object[] items = ((RichText) field(DialogBox.class, box, "text")).items;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof String) {
				s.append(items[i]);
			}
		}
		return s.toString();
	}

	private static String tip() throws Exception {
		return (String) field(GameCanvas.class, null, "tipText");
	}

	@Test
	public void shopkeeperSellsForTheBuyPriceAndBuysBackForTheSellPrice() {
		GameData.money = 200;
		ItemData script = new ItemData();
		// The buy line with argument "1" runs first; the sell line runs once the buying shop is
		// left.
		script.script = new String[][] { { "买道具", "1" }, { "卖道具" } };
		GameScene.sceneScript.start(script);
		GameHost.waitFor("the shop", new GameHost.Check() {
			public boolean ok() {
				return GameScene.subState == 4 && GameCanvas.instance.scene.shopView != null;
			}
		});
		ShopPanel shop = GameCanvas.instance.scene.shopView;
		assertEquals(2, shop.itemIds.length);
		// FIRE picks the first item, RIGHT raises the count from 1 to 2, and FIRE buys: 200 - 2 ×
		// 20 = 160.
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		assertEquals("two 金疮药 at 20", 160, GameData.money);
		assertEquals(2, GameData.countItem(1));
		assertEquals(0, shop.mode);

		// Leaving the buying shop lets the script's second line open the shop again in mode 2,
		// which takes frames, hence the wait.
		key(KeyCodes.rightSoftKey);
		GameHost.waitFor("the selling shop", new GameHost.Check() {
			public boolean ok() {
				ShopPanel s = GameCanvas.instance.scene.shopView;
				return GameScene.subState == 4 && s != null && s.mode == 2;
			}
		});
		// FIRE picks the 金疮药 and FIRE sells one: 160 + 10 = 170.
		key(FIRE);
		key(FIRE);
		assertEquals("one 金疮药 sold at 10", 170, GameData.money);
		assertEquals(1, GameData.countItem(1));
		key(KeyCodes.rightSoftKey);
		assertEquals(0, GameScene.subState);
	}

	@Test
	public void tooLittleMoneyAFullBagOrNothingToSellChangeNothing() throws Exception {
		// Two at 20 cost 40 and only 30 is held, so the noMoneyTip popup appears and money stays
		// 30.
		GameData.money = 30;
		ShopPanel shop = openShop(new String[] { "买道具", "1" });
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		assertTrue(GameCanvas.popupOpen);
		assertEquals(GameCanvas.noMoneyTip, text((DialogBox) field(GameCanvas.class, null, "dialog")));
		key(KeyCodes.rightSoftKey);
		assertEquals(30, GameData.money);
		assertEquals(0, GameData.countItem(1));

		GameData.money = 1000;
		// One stack already at 99 of item 1 makes the bag refuse any more of it.
		GameData.itemBag = new short[][] { { 1, 99 } };
		key(FIRE);
		assertEquals("叠加已超99", tip());
		// Every slot holds item 2, so no slot is left for item 1.
		GameData.itemBag = new short[GameData.itemBoxSum][];
		for (int i = 0; i < GameData.itemBag.length; i++) {
			GameData.itemBag[i] = new short[] { 2, 1 };
		}
		key(FIRE);
		assertEquals("道具格不够", tip());
		assertEquals(0, GameData.countItem(1));
		assertEquals(1000, GameData.money);
		assertEquals(1, shop.mode);
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);

		// Filling the first equipment page up to equipBoxSum leaves no room; the count is
		// unchanged after the refused purchase.
		GameData.bagSlots[0] = new Equipment[GameData.equipBoxSum];
		for (int i = 0; i < GameData.equipBoxSum; i++) {
			GameData.bagSlots[0][i] = new Equipment(1);
		}
		openShop(new String[] { "买装备", "1" });
		key(FIRE);
		key(FIRE);
		assertEquals("装备格不够", tip());
		assertEquals(GameData.equipBoxSum, GameData.totalBagSlots());
		assertEquals(1000, GameData.money);
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);

		// A null item bag is an empty bag, so choosing something to sell finds nothing and the
		// shop stays in mode 2.
		GameData.itemBag = null;
		shop = openShop(new String[] { "卖道具" });
		key(FIRE);
		key(FIRE);
		assertEquals("nothing chosen on an empty bag", 2, shop.mode);
		assertEquals(1000, GameData.money);
		key(KeyCodes.rightSoftKey);
	}

	@Test
	public void portableShopSellsFromItsPagesAndRefusesAFullBag() throws Exception {
		GameData.money = 1000;
		// Service menu, then DOWN once and FIRE, opens the portable shop as subState 10.
		key(KeyCodes.rightSoftKey);
		key(DOWN);
		key(FIRE);
		assertEquals("随身商店", 10, GameScene.subState);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals("the page 药品", 1, ShopMenu.state);
		key(FIRE);
		assertEquals("the confirmation", 2, ShopMenu.state);
		GameData.itemBag = new short[GameData.itemBoxSum][];
		for (int i = 0; i < GameData.itemBag.length; i++) {
			GameData.itemBag[i] = new short[] { 2, 1 };
		}
		key(FIRE);
		assertEquals("道具格不够", tip());
		assertEquals(1000, GameData.money);
		assertEquals(0, GameData.countItem(1));
		// With the bag emptied, the same confirmation now succeeds: 1000 - 5 × 20 = 900 and state
		// 3.
		GameData.itemBag = null;
		key(FIRE);
		assertEquals(3, ShopMenu.state);
		assertEquals("five 金疮药 at 20", 900, GameData.money);
		assertEquals(5, GameData.countItem(1));
		// Four presses back out through the shop's pages and the menu to subState 0.
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);
		assertEquals(0, GameScene.subState);
	}

	@Test
	public void smsGoodsAndMoneyAreRefusedByTheStandInButSilverGoodsAreSold() throws Exception {
		GameData.money = 50;
		key(KeyCodes.rightSoftKey);
		assertEquals("the service menu", 6, GameScene.subState);
		key(FIRE);
		assertEquals("超值服务", 7, GameScene.subState);
		final ShopScreen shop = ShopScreen.instance;
		// The first FIRE shows the offer (stage 1); the second sends the SMS, whose answer arrives
		// later on another thread.
		key(FIRE);
		assertEquals("the offer", 1, ((Byte) field(ShopScreen.class, shop, "stage")).byteValue());
		key(FIRE);
		GameHost.waitFor("the failure page", new GameHost.Check() {
			public boolean ok() {
				try {
					return ((Byte) field(ShopScreen.class, shop, "stage")).byteValue() == 3;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertNotNull(field(ShopScreen.class, shop, "failBox"));
		assertEquals(0, GameData.countItem(1));
		assertEquals(50, GameData.money);
		assertEquals(0, ShopScreen.spentTotal);
		// Index 2 of the bag entry for 101 stays 0 because the send was answered as not paid.
		assertEquals("no SMS counted as sent", 0, ShopScreen.findBagItem(101)[2]);

		key(KeyCodes.rightSoftKey);
		key(DOWN);
		key(FIRE);
		assertEquals("购买银两", 11, GameScene.subState);
		final BuyMoneyScreen money = BuyMoneyScreen.instance;
		// The money purchase also goes through SmsSender, so the test waits for failure mode 2.
		key(FIRE);
		GameHost.waitFor("the failure box", new GameHost.Check() {
			public boolean ok() {
				try {
					return ((Byte) field(BuyMoneyScreen.class, money, "mode")).byteValue() == 2;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(50, GameData.money);
		assertEquals(0, BuyMoneyScreen.purchaseCount);
		assertEquals(0, GameData.countItem(1));
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);
		assertEquals(7, GameScene.subState);

		// The second offer is paid with silver: 150 - 100 = 50, and five of item 2 arrive at once
		// at stage 2, with no SMS and no spending counted.
		GameData.money = 150;
		key(DOWN);
		key(FIRE);
		key(FIRE);
		GameHost.frames(10);
		assertEquals("bought with silver, no SMS", 2, ((Byte) field(ShopScreen.class, shop, "stage")).byteValue());
		assertEquals(50, GameData.money);
		assertEquals(5, GameData.countItem(2));
		assertEquals(0, ShopScreen.spentTotal);
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);
		key(KeyCodes.rightSoftKey);
		assertEquals(0, GameScene.subState);
	}

	@Test
	public void rewardsFollowTheSpendingSoFar() throws Exception {
		try {
			// A total of 10 reaches the first reward but not the second, as the checks below show.
			ShopScreen.spentTotal = 10;
			openTheGifts();
			assertEquals("领取礼品", 8, GameScene.subState);
			RewardScreen gifts = GameCanvas.instance.scene.giftView;
			key(FIRE);
			key(FIRE);
			assertEquals("该奖励领取成功，谢谢支持，已保存到第一个记录。", text(gifts.dialog));
			assertEquals(5, GameData.countItem(1));
			// A second claim of the same reward is refused and the count stays 5.
			key(FIRE);
			key(FIRE);
			assertEquals("抱歉！您已经领取了该奖励哦，谢谢支持！", text(gifts.dialog));
			assertEquals(5, GameData.countItem(1));
			key(FIRE);

			// Back, DOWN, then a claim of the second reward, which 10 does not reach, so no
			// equipment is added.
			key(KeyCodes.rightSoftKey);
			key(DOWN);
			key(FIRE);
			key(FIRE);
			assertEquals("抱歉！您的消费未达到该奖励，谢谢支持！", text(gifts.dialog));
			assertEquals(0, GameData.totalBagSlots());
			key(FIRE);
			key(KeyCodes.rightSoftKey);
			key(KeyCodes.rightSoftKey);
			key(KeyCodes.rightSoftKey);
			assertEquals(0, GameScene.subState);
		} finally {
			// Spending and claims are reset and saved even when an assertion fails, so saved shop
			// state does not leak into later runs.
			ShopScreen.spentTotal = 0;
			RewardScreen.claimedRewards = null;
			SaveManager.saveShopState();
		}
	}

	@Test
	public void afterAClaimTheHighlightedRewardIsTheOneShown() throws Exception {
		try {
			ShopScreen.spentTotal = 30;
			openTheGifts();
			RewardScreen gifts = GameCanvas.instance.scene.giftView;
			key(DOWN);
			key(FIRE);
			key(FIRE);
			assertEquals("该奖励领取成功，谢谢支持，已保存到第一个记录。", text(gifts.dialog));
			key(FIRE);
			key(KeyCodes.rightSoftKey);
			// After a claim and closing the dialog, the highlighted index is read; the info panel
			// opened next must name that entry's amount from menuItems[highlighted][1].
			int highlighted = gifts.menu.selected;
			key(FIRE);
			assertTrue(gifts.infoPanel.getText().toString().indexOf("消费达" + gifts.menuItems[highlighted][1] + "元") >= 0);
			key(KeyCodes.rightSoftKey);
			key(KeyCodes.rightSoftKey);
			key(KeyCodes.rightSoftKey);
			assertEquals(0, GameScene.subState);
		} finally {
			ShopScreen.spentTotal = 0;
			RewardScreen.claimedRewards = null;
			SaveManager.saveShopState();
		}
	}
}
