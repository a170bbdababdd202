/*
 * Runs an in-game shop and a set of one-off purchase prompts, paid either by SMS or by in-game
 * silver (GameData.money). open either builds a category list from the /02.txt resource or jumps
 * straight to a confirmation prompt (stage 4) for a single action. handleKey and pointerPressed
 * move between the list, detail, success, failure and prompt stages, and paint draws whichever
 * stage is current. A purchase goes from requestPay either to SmsSender, which answers through
 * onSendResult, or straight to confirmPurchase. confirmPurchase counts confirmed sends in the
 * static bagItems records and applies the effect once enough are recorded. Unlocks, multipliers
 * and counters are static and outlast the screen instance, and SaveManager.saveShopState runs
 * after every confirmation.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen implements CommandHandler {
	/**
	 * The live screen, or null once closed; open replaces it, and close, a completed stage 4
	 * purchase and open's target 8 branch clear it.
	 */
	static ShopScreen instance;
	/**
	 * GameScene.subState in force before open switched it to 7; close restores it.
	 */
	private static byte savedState;
	static boolean active;
	/**
	 * Screen stage: 0 category list, 1 item detail, 2 purchase success, 3 failure message, 4
	 * one-off confirmation prompt opened by open with a special target.
	 */
	private byte stage;
	String promptText;
	private RichText promptBox;
	/**
	 * Rows of the shop table, with columns used as: [0] entry id, [1] id of the parent category (0
	 * at the top level), [2] label, [3] action code, [4] item or equipment id for actions 1 and 2.
	 */
	private String[][] menuItems;
	private String[] notes;
	/**
	 * Rows of menuItems whose parent column equals category, in table order; the list menu's row
	 * numbers index this array.
	 */
	private String[][] visibleItems;
	/**
	 * Row in visibleItems under the cursor, copied from menuList.selected after each move.
	 */
	private short selected;
	private short category;
	/**
	 * Row of menuItems, and of the parallel notes, buyOkTexts, buyCounts and payTypes arrays, that
	 * matches the selected entry's id. It is set only by paint in stage 0, so showDetail and
	 * applyPurchase rely on a paint having run after the cursor last moved.
	 */
	private static int selectedIndex;
	private String[] buyOkTexts;
	/**
	 * Quantity for each menuItems row: the units added for action 1, the count shown in the list,
	 * and the number of draws for the action 12 lottery.
	 */
	private static short[] buyCounts;
	/**
	 * For each menuItems row: [0] is the pay type, where 0 (or a missing row) is paid by SMS and 1
	 * by silver, and [1] is the silver price.
	 */
	private short[][] payTypes;
	private short margin = 10;
	/**
	 * Top of the text boxes: a 6-pixel title band, plus one text row and a 2-pixel gap.
	 */
	private short topY = (short) (6 + WidgetUtil.rowHeight + 2);
	/**
	 * Box width is the screen width minus the margin on both sides, e.g. 240 - 20 = 220. These
	 * initializers read GameCanvas.instance, so it must exist before a screen is built.
	 */
	private short width = (short) (GameCanvas.instance.screenWidth - (margin << 1));
	private short height = (short) (GameCanvas.instance.screenHeight - topY - WidgetUtil.rowHeight - 17 + 6);
	/**
	 * Rows that fit in a box after 4 pixels of padding, e.g. (100 - 4) / 16 = 6. paint recomputes
	 * this in stage 1 when the box is shortened for the sprite, and handleKey restores it when
	 * leaving stage 1.
	 */
	private short visibleRows = (short) ((height - 4) / WidgetUtil.rowHeight);
	/**
	 * Set after an SMS-paid purchase is confirmed. Backing out of the top-level list while it is
	 * set offers a save (SaveManager.saveSlot(0)) instead of closing.
	 */
	private boolean chargePending;
	/**
	 * True while that save offer popup is up: its select key saves and closes, and its back key
	 * closes without saving.
	 */
	private boolean saveRequested;
	private RichText detailBox;
	private RichText successBox;
	private RichText failBox;
	/**
	 * First visible line of whichever RichText the current stage shows; it is reset to 0 whenever
	 * a stage's text is rebuilt.
	 */
	private short scrollOffset;
	/**
	 * Running total that grows by AppConfig.price for each confirmed SMS purchase step. Once it
	 * reaches a positive AppConfig.maxPayTotal, no more SMS are sent and purchases are granted
	 * directly.
	 */
	static int spentTotal;
	private static short maxLuckLevel;
	/**
	 * Index 2 holds the permanent experience multiplier shown to the player: it starts at 1 and
	 * action 3 raises it, up to 5.
	 */
	static short[] luckLevels;
	private static short maxRateLevel;
	/**
	 * Index 2 holds the permanent drop-rate multiplier, starting at 1 and raised by action 4 up to
	 * 5.
	 */
	static short[] rateLevels;
	static boolean unlockedFeatureA;
	static int levelCap;
	static boolean unlockedFeatureB;
	static byte[] upgradeCounts;
	static short heavenBonusLevel;
	static boolean extraSkillLevel;
	static boolean unlockedFeatureC;
	static boolean unlockedFeatureD;
	static boolean eternalLuck;
	static boolean eternalRate;
	static byte attackDefenseFactor;
	static short extraChances;
	static boolean battleShopUpgraded;
	static boolean trainingUnlocked;
	static boolean resultReady;
	static byte[] ownedFlags;
	/**
	 * Action code of the current purchase, taken from column 3 of the selected row or from open's
	 * target; it chooses the checks, texts, effects and SMS command.
	 */
	private byte action;
	static String[] itemCodes;
	private static byte equipWeight;
	private static byte itemWeight;
	private static byte moneyWeight;
	private static byte materialWeight;
	/**
	 * For each draw of the last drawLottery: the kind (0 silver, 1 item, 2 equipment, 3 material),
	 * with resultIndexes holding the 1-based index into the matching list.
	 */
	static byte[] resultKinds;
	static byte[] resultIndexes;
	static short[] moneyList;
	static short[] itemList;
	static short[] equipList;
	static short[] stuffList;
	private DialogBox popup;
	/**
	 * While true, every key goes to the popup and nothing else reacts.
	 */
	private boolean popupShown;
	/**
	 * True from the moment the silver check passes until confirmPurchase deducts the price; while
	 * set, requestPay goes straight to confirmPurchase without an SMS.
	 */
	private boolean sendPending;
	private ListMenu menuList;
	static boolean paused;
	private AnimatedSprite animation;
	private byte[] animFrames = { 0, 1, 2, 3 };
	/**
	 * True while an SMS is in flight: keys are ignored and paint shows the waiting page until
	 * onSendResult clears it.
	 */
	private boolean sending;
	/**
	 * Records of {action id, sends required, sends confirmed}, shared across screen instances; a
	 * purchase completes when confirmed reaches required.
	 */
	public static short[][] bagItems;
	/**
	 * Record id used for action 22 in place of 122.
	 */
	public short pointsCost = 1;
	/**
	 * Sends required by the record that confirmPurchase creates for action 22.
	 */
	public byte fixedPayType = 1;

	/**
	 * Builds a new screen for target. The listed special targets register a bag record with zero
	 * confirmed sends and go straight to the stage 4 prompt, target 8 hands over to
	 * BuyMoneyScreen, and any other value loads the full shop list. Except for target 8, the
	 * previous GameScene.subState is saved and 7 is set, which pointerPressed requires.
	 */
	public static void open(int target) {
		instance = new ShopScreen();
		if (target == 0) {
			addBagItem(
					new short[] { getActionId(target), (short) AppConfig.sendTimes, 0 });
			instance.action = 0;
			// Stage 4 skips the list entirely; promptText becomes the question at the top of the
			// prompt.
			instance.stage = 4;
			StringBuffer stringbuffer;
			(stringbuffer = new StringBuffer()).append("是否立即复活全体人物？");
			instance.promptText = stringbuffer.toString();
		} else if (target == 13) {
			addBagItem(
					new short[] { getActionId(target), (short) AppConfig.sendTimes, 0 });
			instance.action = 13;
			instance.stage = 4;
			StringBuffer stringbuffer;
			(stringbuffer = new StringBuffer()).append("是否立即清除战斗中所有敌人？");
			instance.promptText = stringbuffer.toString();
		} else if (target == 18) {
			addBagItem(
					new short[] { getActionId(target), (short) AppConfig.sendTimes, 0 });
			instance.action = 18;
			instance.stage = 4;
			StringBuffer stringbuffer;
			(stringbuffer = new StringBuffer())
					.append("人物等级上限为")
					.append(levelCap)
					.append("级，开启此功能后，将取消此上限，可无限升级，是否开启？");
			instance.promptText = stringbuffer.toString();
		} else if (target == 22) {
			instance.action = 22;
			instance.stage = 4;
		} else if (target == 8) {
			addBagItem(
					new short[] { getActionId(target), (short) AppConfig.sendTimes, 0 });
			instance = null;
			BuyMoneyScreen.open();
			return;
		} else if (target == 21) {
			addBagItem(
					new short[] { getActionId(target), (short) AppConfig.sendTimes, 0 });
			instance.action = 21;
			instance.stage = 4;
			StringBuffer stringbuffer;
			(stringbuffer = new StringBuffer())
					.append("抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？");
			instance.promptText = stringbuffer.toString();
		} else if (target == 10) {
			addBagItem(
					new short[] { getActionId(target), (short) AppConfig.sendTimes, 0 });
			instance.action = 10;
			instance.stage = 4;
			StringBuffer stringbuffer;
			(stringbuffer = new StringBuffer())
					.append("宝箱被锁住了！开启这类宝箱需要学习开锁术，是否发送短信学习开锁术？");
			instance.promptText = stringbuffer.toString();
		} else if (target == 20) {
			addBagItem(
					new short[] { getActionId(target), (short) AppConfig.sendTimes, 0 });
			instance.action = 20;
			instance.stage = 4;
			StringBuffer stringbuffer;
			(stringbuffer = new StringBuffer())
					.append("本存档是附加存档，需开放附加存档功能后才能使用，是否现在开放？");
			instance.promptText = stringbuffer.toString();
		} else {
			String text;
			// Reads the shop text from /02.txt, falling back to /02 when that returns null; each
			// section is read from its label up to end.
			if ((text = ResourceUtil.readText("/02.txt")) == null) {
				text = ResourceUtil.readText("/02");
			}
			instance.menuItems = ResourceUtil.readStringMatrix(text, "menu:", "end", "=");
			instance.notes = ResourceUtil.readStrings(text, "note:", "end", "=");
			instance.buyOkTexts = ResourceUtil.readStrings(text, "buyOK:", "end", "=");
			buyCounts = ResourceUtil.readShorts(text, "buyCount:", "end", "=");
			instance.payTypes = ResourceUtil.readShortMatrix(text, "payType:", "end", "=");

			loadConfig(text);
			// category is still 0 here, so the list starts at the top-level entries.
			instance.refreshList();
		}
		Cleaner.collect();
		savedState = GameScene.subState;
		GameScene.subState = 7;
	}

	/**
	 * Tears down the screen: it clears the static instance and lottery lists, restores the saved
	 * subState, and frees cached resources tagged 0 except on the N7610 model. When fromList is
	 * false (the stage 4 prompt was refused), the scene is told of the refusal: 22 advances the
	 * scene script, 0 reports the declined revive, and 18 resumes the level-up.
	 */
	private void close(boolean fromList) {
		instance = null;
		BuyMoneyScreen.instance = null;
		resultKinds = null;
		resultIndexes = null;
		moneyList = null;
		itemList = null;
		equipList = null;
		stuffList = null;
		GameScene.subState = savedState;
		if (!GameConfig.model.equals("N7610")) {
			ResourceCache.releaseByTag(0);
		}
		Cleaner.collect();
		if (!fromList) {
			if (action == 22) {
				GameScene.sceneScript.advance(0);
			} else if (action == 0) {
				GameCanvas.instance.scene.fightScreen.reviveDeclined();
			} else if (action == 18) {
				GameCanvas.instance.scene.fightScreen.resumeLevelUp();
			}

			promptText = null;
			promptBox = null;
		}
	}

	/**
	 * Rebuilds visibleItems from the rows whose parent column equals category, then rebuilds the
	 * list menu and puts the cursor on the first row.
	 */
	private void refreshList() {
		Vector vector = new Vector(1, 1);
		for (int i = 0; (menuItems != null) && (i < menuItems.length); i++)
			if (ResourceUtil.parseShort(menuItems[i][1]) == category)
				vector.addElement(menuItems[i]);

		// When no row matches, the previous visibleItems stays, so an empty category shows the old
		// list again.
		if (vector.size() > 0) {
			visibleItems = new String[vector.size()][];
			vector.copyInto(visibleItems);
		}
		layoutMenu();
		selected = 0;
	}

	/**
	 * Creates the ListMenu below the header and fills it from visibleItems. The first row whose
	 * action column is 1 or 2 decides whether the whole list is treated as items or as equipment;
	 * rows shorter than 4 columns are skipped in that scan.
	 */
	private void layoutMenu() {
		int hasItems = 0;
		int hasEquipment = 0;
		int k;
		if (visibleItems != null) {
			for (k = 0; k < visibleItems.length; k++) {
				if (visibleItems[k].length < 4)
					continue;
				if (Byte.parseByte(visibleItems[k][3]) == 1) {
					hasItems = 1;
					break;
				}
				if (Byte.parseByte(visibleItems[k][3]) != 2)
					continue;
				hasEquipment = 1;
				break;
			}
		}
		short listHeight = (short) (GameCanvas.instance.screenHeight - 38 - GameCanvas.footerHeight - 7);
		menuList = new ListMenu(margin, 38,
				width, listHeight);

		// Without goods, rows are plain text with no counts. With goods, counts are shown, and
		// icons are drawn only when GameConfig.pansShowType is 3.
		if ((hasItems != 1) && (hasEquipment != 1)) {
			menuList.itemStyle = 1;
			menuList.showQuantity = 0;
		} else {
			DataInit.load();
			if (GameConfig.pansShowType == 3) {
				menuList.itemStyle = 3;
			} else {
				menuList.itemStyle = 1;
			}
			menuList.showQuantity = 1;
		}
		Image image = null;
		int iconWidth = 0;
		int iconHeight = 0;
		int iconFrame = 0;
		short id = 0;
		for (int i = 0;
				(visibleItems != null) && (i < visibleItems.length); i++) {
			// Icon lookups use the 1-based id in column 4. For example, id 5 reads index row 4,
			// whose [0] is the 1-based row of the icon table and whose [1] is the 1-based frame.
			if (menuList.itemStyle > 1)
				if (hasItems == 1) {
					id = Short.parseShort(visibleItems[i][4]);
					image = ResourceCache.loadImage(
							GameData.itemIconPaths[GameData.itemIconIndex[(id - 1)][0] - 1][0], 1);
					iconWidth = Integer
							.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[(id - 1)][0] - 1][1]);
					iconHeight = Integer
							.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[(id - 1)][0] - 1][2]);
					iconFrame = GameData.itemIconIndex[(id - 1)][1] - 1;
				} else if (hasEquipment == 1) {
					id = Short.parseShort(visibleItems[i][4]);
					image = ResourceCache.loadImage(
							Equipment.iconInfo[(Equipment.iconIndex[(id - 1)][0] - 1)][0], 1);
					iconWidth = Integer
							.parseInt(Equipment.iconInfo[(Equipment.iconIndex[(id - 1)][0] - 1)][1]);
					iconHeight = Integer
							.parseInt(Equipment.iconInfo[(Equipment.iconIndex[(id - 1)][0] - 1)][2]);
					iconFrame = Equipment.iconIndex[(id - 1)][1] - 1;
				}
			short count = 1;
			// The count comes from the menuItems row with the same id; when none matches, entry
			// stays 0 and row 0's count is used.
			if ((hasItems == 1) || (hasEquipment == 1)) {
				int entry = 0;
				for (int j = 0; (menuItems != null)
						&& (j < menuItems.length); j++) {
					if (Short.parseShort(menuItems[j][0]) != Short
							.parseShort(visibleItems[i][0]))
						continue;
					entry = j;
					break;
				}
				count = buyCounts[entry];
			}
			if (menuList.itemStyle == 1) {
				menuList.addItem(visibleItems[i][2], i, count,
						255);
			} else if (menuList.itemStyle == 2) {
				menuList.addItem(image, iconWidth, iconHeight, iconFrame,
						i, count, 255);
			} else if (menuList.itemStyle == 3) {
				menuList.addItem(visibleItems[i][2], image, iconWidth,
						iconHeight, iconFrame, i, count, 255);
			}
		}
		// The row gap is one text row, and the column gap divides the usable width by the column
		// count; the grid then holds as many rows as fit in listHeight, in a single column.
		menuList.setGaps(WidgetUtil.rowHeight,
				(width - 6) / menuList.columns);
		menuList.setGrid(listHeight / menuList.rowGap,
				1);
		menuList.setFocused(true);
		if (menuList.getItemCount() > 0)
			menuList.selected = 0;
	}

	/**
	 * Sends a key code to the popup if one is showing, otherwise to the current stage. Keys 1 and
	 * 6 scroll or move up and down, key 8 and the left soft key select or confirm, and the right
	 * soft key backs out.
	 */
	protected final void handleKey(int key) {
		// An SMS is in flight; onSendResult will re-enable input.
		if (sending) {
			return;
		}
		if (popupShown) {
			// A hidden or missing popup swallows the key.
			if ((popup == null) || (!popup.visible)) {
				return;
			}
			if (key == 1) {
				popup.scrollUp();
				return;
			}
			if (key == 6) {
				popup.scrollDown();
				return;
			}
			if ((key == KeyCodes.leftSoftKey) || (key == 8)) {
				// Type 0 popups scroll to their end before the select key closes them, type 1 is
				// the save offer, and other types ignore select.
				if (popup.type != 0) {
					if (popup.type == 1) {
						// Saving writes slot 0 and the shop state, then closes the whole shop;
						// close(true) skips the scene callbacks.
						if (saveRequested) {
							GameCanvas.instance.showTip("存储中");
							SaveManager.saveSlot(0);
							SaveManager.saveShopState();
							saveRequested = false;
							GameCanvas.instance.showTip("存储完成");
							close(true);
						}
						hidePopup();
						return;
					}
					return;
				}
				if (!popup.isAtEnd()) {
					popup.scrollDown();
					return;
				}
				hidePopup();
				return;
			}
			if (key == KeyCodes.rightSoftKey) {
				// Declining the save offer still closes the shop.
				if (saveRequested) {
					saveRequested = false;
					close(true);
				}
				hidePopup();
			}
			return;
		}
		GameData.resetScroll();
		if (stage == 0) {
			if ((key == 8) || (key == KeyCodes.leftSoftKey)) {
				short itemId = Short.parseShort(visibleItems[selected][0]);
				// an entry that is no parent of other entries is a purchasable item
				if (!WidgetUtil.containsValue(menuItems, itemId)) {
					showDetail();
					return;
				}
				// Otherwise the entry is a category, and its id becomes the new parent filter.
				category = itemId;
				refreshList();
			} else if (key == KeyCodes.rightSoftKey) {
				short parentId;
				// Back moves up one level: category becomes the parent column of the entry whose
				// id is this row's parent. For example, a row under category 7, where entry 7 sits
				// under 2, returns to category 2.
				if ((parentId = Short.parseShort(visibleItems[selected][1])) > 0) {
					for (int k = 0; (menuItems != null)
							&& (k < menuItems.length); k++) {
						if (Short.parseShort(menuItems[k][0]) == parentId) {
							category = Short
									.parseShort(menuItems[k][1]);
							refreshList();
						}
					}
				} else {
					// At the top level, back closes the shop, unless an SMS purchase was made, in
					// which case it first offers a save.
					if (!chargePending) {
						close(true);
						return;
					}
					showPopup("您购买了短信服务，建议您存储记录(默认第1个记录档)？",
							(byte) 1);
					saveRequested = true;
					chargePending = false;
				}
			} else if (key == 1) {
				menuList.moveUp(true);
				selected = menuList.selected;
				return;
			} else if (key == 6) {
				menuList.moveDown(true);
				selected = menuList.selected;
				return;
			}
		} else {
			boolean canBuy;
			if (stage == 1) {
				if (key == KeyCodes.rightSoftKey) {
					// Restores the row count that paint may have shortened for the sprite box.
					stage = 0;
					visibleRows = (short) ((height - 4) / WidgetUtil.rowHeight);
					return;
				}
				if ((key != 8) && (key != KeyCodes.leftSoftKey)) {
					if (((key == 1) || (key == 6))
							&& (detailBox != null) && (detailBox.getLineCount() > 0)) {
						if (key == 1) {
							if (scrollOffset > 0)
								scrollOffset -= 1;
						} else if (((short) detailBox.getLineCount())
								- (scrollOffset + 1) > visibleRows - 1) {
							if (scrollOffset + 1 < detailBox
									.getLineCount())
								scrollOffset += 1;
						}
					}
				} else {
					// Select only acts after the whole detail text has been scrolled into view,
					// matching paint, which hides the left soft key until then.
					if (isAtEnd(detailBox, scrollOffset, visibleRows)) {
						// Each branch refuses a purchase that cannot apply, such as a full bag for
						// goods or an upgrade already owned or at its cap. A refusal shows either
						// a popup, which stays in stage 1, or the failure page.
						canBuy = true;
						if (action == 2) {
							if (GameData.totalBagSlots() >= GameData.equipBoxSum) {
								showPopup("包裹中<0x00FF00>装备</><0xFF0000>格子不够</>，无法购买，请及时清理", (byte) 0);
								canBuy = false;
							}
						} else if (action == 1) {
							if (GameData.itemKindCount() >= GameData.itemBoxSum) {
								showPopup("包裹中<0x00FF00>道具</><0xFF0000>格子不够</>，无法购买，请及时清理", (byte) 0);
								canBuy = false;
							}
						} else if (action == 3) {
							if ((eternalLuck) && (luckLevels[2] >= maxLuckLevel)) {
								showFailure(new StringBuffer().append("您当前有\u201c永久\u201d的、最高的")
										.append(luckLevels[2]).append("倍经验的机会，不用再买了哦！")
										.toString());
								canBuy = false;
							}
						} else if (action == 4) {
							if ((eternalRate) && (rateLevels[2] >= maxRateLevel)) {
								showFailure(new StringBuffer().append("您当前有\u201c永久\u201d的、最高的")
										.append(rateLevels[2]).append("倍掉宝率的机会，不用再买了哦！")
										.toString());
								canBuy = false;
							}
						} else if (action == 5) {
							if (unlockedFeatureA) {
								showFailure("您当前已开通此功能，不用再买了哦！");
								canBuy = false;
							}
						} else if (action == 6) {
							if (unlockedFeatureB) {
								showFailure("您当前已开通此功能，不用再买了哦！");
								canBuy = false;
							}
						} else if (action == 7) {
							if (upgradeCounts[0] >= 2) {
								showFailure("抱歉，此项服务（提升升级属性）最多购买2次！");
								canBuy = false;
							}
						} else if (action == 8) {
							;
						} else if (action == 9) {
							if (heavenBonusLevel >= 3) {
								showFailure(new StringBuffer()
								.append("您当前出现“天赐”装备概率已提升了").append(heavenBonusLevel * 20)
								.append("%，不能再买了哦！")
								.toString());
								canBuy = false;
							}
						} else if (action == 11) {
							if (extraSkillLevel) {
								showFailure("抱歉，此项服务最多购买1次！");
								canBuy = false;
							}
						} else if (action == 14) {
							if (unlockedFeatureC) {
								showFailure("您当前已开通此功能，不用再买了哦！");
								canBuy = false;
							}
						} else if (action == 17) {
							if (GameData.musicOn) {
								showFailure("您当前已能“飞檐走壁”了，不用再买了哦！");
								canBuy = false;
							}
						} else if (action == 23) {
							if (!GameData.musicOn) {
								showFailure("您还没学会“飞檐走壁”，还不能购买坐骑“霸天神虎”哦！");
								canBuy = false;
							} else if (GameData.leaderActive) {
								showFailure("您当前已有坐骑“霸天神虎”了，不用再买了哦！");
								canBuy = false;
							}
						} else if (action == 18) {
							if (unlockedFeatureD) {
								showFailure("您当前已开通此功能，不用再买了哦！");
								canBuy = false;
							}
						} else if (action == 24) {
							if (battleShopUpgraded) {
								showFailure("战斗商店已升级，不用再升级了哦！");
								canBuy = false;
							}
						} else if ((action == 25) && (GameData.itemBoxFlag >= 6)) {
							showFailure(new StringBuffer().append("您已获装备打造最高称号")
									.append(Compound.rankName(GameData.itemBoxFlag))
									.append("，不能再次提升了哦！")
									.toString());
							canBuy = false;
						}

						if (canBuy) {
							// Silver-priced rows need enough money now, but the deduction happens
							// later in confirmPurchase. The early return keeps sendPending false,
							// so the next select checks again.
							if (getPayType() == 1) {
								if (GameData.money < getPayPrice()) {
									showPopup("抱歉！银两不够，您可以选择“购买银两”来购买哦！", (byte) 0);
									return;
								}
								sendPending = true;
							}
							requestPay();
						}
					}
				}
			} else if (stage == 2) {
				// Success page: back returns to the list, and up and down scroll.
				if (key == KeyCodes.rightSoftKey) {
					stage = 0;
					return;
				}
				if (((key == 1) || (key == 6))
						&& (successBox != null) && (successBox.getLineCount() > 0)) {
					if (key == 1) {
						if (scrollOffset > 0)
							scrollOffset -= 1;
					} else if (((short) successBox.getLineCount())
							- (scrollOffset + 1) > visibleRows - 1) {
						if (scrollOffset + 1 < successBox.getLineCount())
							scrollOffset += 1;
					}
				}
			} else if (stage == 3) {
				if (key == KeyCodes.rightSoftKey) {
					// A failure during a stage 4 prompt returns to the prompt so the purchase can
					// be retried; failures from the list return to the list.
					if ((promptText != null)
							&& ((action == 22)
									|| (action == 21)
									|| (action == 20)
									|| (action == 0)
									|| (action == 18)
									|| (action == 13)
									|| (action == 10))) {
						stage = 4;
						return;
					}
					stage = 0;
					return;
				}
				if (((key == 1) || (key == 6))
						&& (failBox != null) && (failBox.getLineCount() > 0)) {
					if (key == 1) {
						if (scrollOffset > 0)
							scrollOffset -= 1;
					} else if (((short) failBox.getLineCount())
							- (scrollOffset + 1) > visibleRows - 1) {
						if (scrollOffset + 1 < failBox.getLineCount())
							scrollOffset += 1;
					}
				}
			} else if (stage == 4) {
				// On the prompt, select only pays once the text has been scrolled to its end, and
				// back refuses the offer and runs close's scene callback.
				if ((key == 8) || (key == KeyCodes.leftSoftKey)) {
					if (isAtEnd(promptBox, scrollOffset, visibleRows))
						requestPay();
				} else if (key == KeyCodes.rightSoftKey) {
					close(false);
					return;
				}

				if (((key == 1) || (key == 6))
						&& (promptBox != null) && (promptBox.getLineCount() > 0))
					if (key == 1) {
						if (scrollOffset > 0)
							scrollOffset -= 1;
					} else if (((short) promptBox.getLineCount())
							- (scrollOffset + 1) > visibleRows - 1) {
						if (scrollOffset + 1 < promptBox.getLineCount())
							scrollOffset += 1;
					}
			}
		}
	}

	/**
	 * Turns touches into key codes, only while this screen owns subState 7. With a popup up,
	 * hitTest 2 acts as the right soft key, 1 as the left, and any other touch as key 8. Otherwise
	 * only the soft key areas respond, each tested against a zero-size rectangle at the touch
	 * point.
	 */
	public final void pointerPressed(int x, int y) {
		if (GameScene.subState == 7)
			if (popupShown) {
				byte hit = 0;
				if (popup != null) {
					hit = popup.hitTest(x,
							y);
				}

				if (hit == 2) {
					handleKey(KeyCodes.rightSoftKey);
					return;
				}
				if (hit == 1) {
					handleKey(KeyCodes.leftSoftKey);
					return;
				}
				handleKey(8);
			} else if (ResourceUtil.collidesWith(new short[] {
					(short) x, (short) y, 0, 0 }, GameCanvas.leftSoftArea)) {
				handleKey(KeyCodes.leftSoftKey);
			} else if (ResourceUtil.collidesWith(new short[] {
					(short) x, (short) y, 0, 0 }, GameCanvas.rightSoftArea)) {
				handleKey(KeyCodes.rightSoftKey);
			}
	}

	/**
	 * Draws the current stage's page, then the SMS waiting page, any popup and the soft keys, in
	 * that order, so later layers cover earlier ones.
	 */
	public final void paint(Graphics gfx) {
		if (stage == 0)
			InGameMenu.drawFooter(gfx,
					GameCanvas.footerHeight, true);
		else {
			UiPainter.drawBorderedBox(gfx, 0, 0,
					GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, 0);
		}
		if (stage == 0) {
			ResourceUtil
					.drawImageTile(
							gfx,
							ResourceCache.loadImage("/gf/smsTopic.png", 0),
							89,
							18,
							1,
							GameCanvas.instance.screenWidth >> 1, 6,
							17, 0);
			menuList
					.paint(gfx,
							(byte) 0, true);

			// Finds the selected entry's row in menuItems by id and stores it in selectedIndex for
			// the detail and purchase code; if no row matches, the previous value stays.
			for (int i = 0; (menuItems != null)
					&& (i < menuItems.length); i++) {
				if (Short.parseShort(menuItems[i][0]) != Short
						.parseShort(visibleItems[selected][0]))
					continue;
				selectedIndex = i;
				break;
			}
			String priceText = "";
			// Silver-priced rows put their price before the money line. For example, price 300 and
			// money 1200 give 价格300,拥有银两：1200.
			if ((payTypes != null) && (payTypes[selectedIndex] != null)
					&& (payTypes[selectedIndex][0] == 1)) {
				priceText = new StringBuffer().append("价格")
						.append(payTypes[selectedIndex][1])
						.append(",").toString();
			}

			String statusText = new StringBuffer().append(priceText).append("拥有银两：")
					.append(GameData.money).toString();
			short textWidth = (short) (GameCanvas.instance.getWidth() - 6);
			short textHeight = (short) (WidgetUtil.rowHeight << 1);
			WidgetUtil.drawScrollingText(
					gfx,
					statusText,
					1973790,
					19,
					(short) (GameCanvas.instance.getHeight() - textHeight - 3),
					textWidth - 32, textHeight, 10, 1,
					false);
		} else if (stage == 1) {
			gfx.setColor(255);
			gfx.drawString("确认信息", GameCanvas.instance.screenWidth / 2, 6,
					17);
			short boxY = topY;
			short boxHeight = height;
			// Actions 17 and 23 move the detail box 90 pixels down to make room for a sprite,
			// which sits 21 or 34 pixels above the box. The sprite is loaded once and kept until
			// showDetail resets it.
			if ((action == 17) || (action == 23)) {
				short spriteY = (short) (topY + 90 - 21);
				if (action == 23) {
					spriteY = (short) (topY + 90 - 34);
				}
				boxY = (short) (topY + 90);
				boxHeight = (short) (height - 90);
				if (animation == null) {
					animation = new AnimatedSprite();
					String path = "/role/role1_fly1wy.av";
					if (action == 23) {
						path = "/role/role1_fly2.av";
					}
					animation.loadWithFlags(path,
							new StringBuffer().append(
									WidgetUtil.parentDirectory(path)).append(
									"pics/").toString(), 0);

					animation
							.setPosition(GameCanvas.instance.getWidth() / 2,
									spriteY);

					animation.visible = true;
				}
			} else {
				animation = null;
			}
			// The row count follows the box height actually used, so scrolling and isAtEnd agree
			// with what is drawn.
			visibleRows = (short) ((boxHeight - 4) / WidgetUtil.rowHeight);
			int roll;
			if (animation != null) {
				animation.paint(gfx);
				// The sprite advances every third frame.
				if (GameCanvas.instance.frameCount % 3 == 0) {
					animation.nextFrame(true);
					// at the end of an animation, switch to a random one half of the time
					if ((animation.getFrameIndex() == animation
							.getCurrentAnimFrameCount() - 1)
							&& ((roll = GameData.randomRange(
									GameCanvas.random, 0, 100)) <= 50)) {
						byte anim = (byte) GameData.randomRange(
								GameCanvas.random, 0,
								animFrames.length - 1);
						animation.setAnimIndex(animFrames[anim]);
						animation.setFrameIndex(0);
					}
				}
			}
			RichText.drawPage(gfx,
					detailBox, margin,
					boxY, width, boxHeight,
					scrollOffset, visibleRows,
					false);
		} else if (stage == 2) {
			gfx.setColor(255);
			gfx.drawString("购买成功",
					GameCanvas.instance.screenWidth / 2, 6, 17);

			RichText.drawPage(gfx,
					successBox, margin,
					topY, width, height,
					scrollOffset, visibleRows,
					false);
		} else if (stage == 3) {
			gfx.setColor(255);
			gfx.drawString("失败提示",
					GameCanvas.instance.screenWidth / 2, 6, 17);

			RichText.drawPage(gfx, failBox, margin,
					topY, width, height,
					scrollOffset, visibleRows,
					false);
		} else if (stage == 4) {
			gfx.setColor(255);
			gfx.drawString("确认提示",
					GameCanvas.instance.screenWidth / 2, 6, 17);

			// The prompt text is built once and cached; confirmPurchase drops it after each
			// counted send so the new counts are drawn.
			if (promptBox == null) {
				promptBox = new RichText();
				String text = promptText;
				StringBuffer extra = new StringBuffer();
				// Once past a positive spending limit, a note that everything is free replaces the
				// cost lines.
				if ((spentTotal >= AppConfig.maxPayTotal)
						&& (AppConfig.maxPayTotal > 0)) {
					extra.append(
							new StringBuffer().append(" |注：您已消费到").append(
									AppConfig.maxPayTotal).append(
									"元，现在所有的计费点都是免费的，谢谢支持！")
									.toString());
				} else {
					// The cost lines come from the bag record. With AppConfig.price 2 and record
					// {id, 3, 1}, the text asks for 6 in total over 3 messages and reports 1 sent
					// and 2 still to send.
					int i1 = getActionId(action);
					short[] bagItem = findBagItem(i1);
					extra
							.append(new StringBuffer()
									.append(" |<0x0000ff>需支付信息费")
									.append(AppConfig.price
											* bagItem[1]).append(
											"元，需发送").append(bagItem[1])
									.append("条短信，").append(AppConfig.price).append(
											"元/条(不含通信费)，是否购买？</>")
									.toString());

					extra
							.append(new StringBuffer()
									.append(" |<0x0000ff>已成功发送").append(bagItem[2])
							.append("条，还需发送")
							.append(bagItem[1]
									- bagItem[2]).append("条。</>")
							.toString());

					if (AppConfig.smsMsg != null) {
						extra.append(
								new StringBuffer().append(" |").append(
										AppConfig.smsMsg).toString());
					}
				}
				String fullText = new StringBuffer().append(
						text).append(
								extra.toString())
								.toString();

				promptBox.wrap(fullText, "|", width - 10,
						1973790);
			}

			RichText.drawPage(gfx,
					promptBox, margin,
					topY, width, height,
					scrollOffset, visibleRows,
					false);
		}

		// While an SMS is in flight, a waiting page covers the stage page.
		if ((sending) && (!sendPending)) {
			UiPainter.drawBorderedBox(gfx, 0, 0,
					GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, 0);

			gfx.setColor(255);
			gfx.drawString("发送等待", GameCanvas.instance.screenWidth / 2, 6,
					17);
			gfx.setColor(1973790);
			gfx.drawString("发送中，请稍等", GameCanvas.instance.screenWidth / 2,
							GameCanvas.instance.screenHeight / 2, 33);
		}

		if ((popupShown) && (popup != null)) {
			popup.paint(gfx);
		}
		// The left soft key is hidden on the success and failure pages, and on the detail and
		// prompt pages until their last line is visible.
		boolean showLeftKey = true;
		if ((stage == 2) || (stage == 3)) {
			showLeftKey = false;
		} else if (stage == 1) {
			if ((detailBox != null)
					&& (!isAtEnd(detailBox, scrollOffset, visibleRows))) {
				showLeftKey = false;
			}
		} else if ((stage == 4)
				&& (promptBox != null)
				&& (!isAtEnd(promptBox, scrollOffset, visibleRows))) {
			showLeftKey = false;
		}

		if (showLeftKey) {
			GameCanvas.drawLeftSoftKey(gfx);
		}
		GameCanvas.drawRightSoftKey(gfx);
	}

	/**
	 * Builds the detail page for the selected row and switches to stage 1. The text is the row's
	 * note, a status line for upgrade-type actions, closing punctuation, and then either the SMS
	 * cost lines or the silver price. Action 8 leaves for BuyMoneyScreen, and a silver row the
	 * player cannot afford only shows a popup, staying in the current stage.
	 */
	private void showDetail() {
		action = Byte.parseByte(visibleItems[selected][3]);
		// Registers a bag record with no confirmed sends; if one already exists, adding 0 leaves
		// its counts as they were.
		addBagItem(
				new short[] { getActionId(action), (short) AppConfig.sendTimes, 0 });

		if (detailBox != null)
			detailBox.clear();
		else {
			detailBox = new RichText();
		}
		detailBox.appendTagged(notes[selectedIndex], 1973790, null);

		StringBuffer stringbuffer = new StringBuffer();
		if (action == 3) {
			if (eternalLuck) {
				stringbuffer.append(new StringBuffer()
						.append("当前拥有\u201c永久\u201d的").append(luckLevels[2])
						.append("倍经验的机会").toString());
				// The next level is offered only below maxLuckLevel; at the cap, the line is
				// marked as topped out instead.
				if (luckLevels[2] < maxLuckLevel)
					stringbuffer.append(new StringBuffer()
							.append("，|本次购买将拥有\u201c永久\u201d的")
							.append(luckLevels[2] + 1).append("倍经验的机会").toString());
				else
					stringbuffer.append("<0xFF0000>(已封顶)</>");
			}
		} else if (action == 4) {
			if (eternalRate) {
				stringbuffer.append(new StringBuffer().append("当前拥有\u201c永久\u201d的")
						.append(rateLevels[2]).append("倍掉宝率的机会")
						.toString());
				if (rateLevels[2] < maxRateLevel)
					stringbuffer.append(new StringBuffer()
					.append("|，本次购买将拥有\u201c永久\u201d的")
					.append(rateLevels[2] + 1).append("倍掉宝率的机会")
							.toString());
				else
					stringbuffer.append("<0xFF0000>(已封顶)</>");
			}
		} else if (action == 5) {
			if (unlockedFeatureA)
				stringbuffer.append("<0xFF0000>(已开通)</>");
		} else if (action == 6) {
			if (unlockedFeatureB)
				stringbuffer.append("<0xFF0000>(已开通)</>");
		} else if (action == 7) {
			if (upgradeCounts[0] >= 2)
				stringbuffer.append("<0xFF0000>(已封顶)</>");
			else {
				stringbuffer.append(upgradeCounts[0] > 0 ? new StringBuffer()
						.append("(当前升级可获得").append(
								upgradeCounts[1])
						.append("点额外领悟点)").toString() : "");
			}
		} else if (action == 8) {
			BuyMoneyScreen.open();
			return;
		} else if (action == 9) {
			if (heavenBonusLevel >= 3)
				stringbuffer.append("<0xFF0000>(已封顶)</>");
			else
				stringbuffer
						.append(new StringBuffer()
								.append("（本次购买可将出现“天赐”装备概率提升")
								.append(heavenBonusLevel * 20 + 20)
								.append("%）").toString());
		} else if (action == 11) {
			if (extraSkillLevel)
				stringbuffer.append("<0xFF0000>(已购买)</>");
		} else if (action == 14) {
			if (unlockedFeatureC)
				stringbuffer.append("<0xFF0000>(已开通)</>");
		} else if (action == 17) {
			if (GameData.musicOn)
				stringbuffer.append("<0xFF0000>(已开放)</>");
		} else if (action == 23) {
			if (!GameData.musicOn)
				stringbuffer.append("<0xFF0000>(需先学会“飞檐走壁”)</>");
			else if (GameData.leaderActive)
				stringbuffer.append("<0xFF0000>(已开放)</>");
		} else if (action == 18) {
			if (unlockedFeatureD)
				stringbuffer.append("<0xFF0000>(已开通)</>");
		} else if (action == 24) {
			if (battleShopUpgraded)
				stringbuffer.append("<0xFF0000>(已开放)</>");
		} else if ((action == 25)
				&& (GameData.itemBoxFlag >= 6))
			stringbuffer.append("<0xFF0000>(打造等级已封顶)</>");
		if (stringbuffer.length() > 0) {
			detailBox.appendTagged(stringbuffer.toString(),
					1973790, null);
		}
		// A full stop is added only if the text does not already end in 。, ！ or !, each optionally
		// followed by </>; otherwise a space is used.
		String ending = "。";
		String text;
		if ((((text = detailBox.getText().toString()).endsWith("。"))
				|| (text.endsWith("。</>")) || (text.endsWith("！</>"))
				|| (text.endsWith("！")) || (text.endsWith("!")) || (text
				.endsWith("!</>")))) {
			ending = " ";
		}

		detailBox.appendTagged(ending, 0,
				"|");
		// Pay type 0 is SMS; any other type is priced in silver and checked against the current
		// money.
		if (getPayType() == 0) {
			if ((spentTotal >= AppConfig.maxPayTotal)
					&& (AppConfig.maxPayTotal > 0)) {
				detailBox.appendTagged(
						new StringBuffer().append("注：您已消费到").append(
								AppConfig.maxPayTotal).append(
								"元，现在所有的计费点都是免费的，谢谢支持！").toString(),
								16711680, null);
			} else {
				int i = getActionId(action);
				short[] bagItem;
				detailBox.appendTagged(
						new StringBuffer().append("|需支付信息费").append(
								AppConfig.price
										* (bagItem = findBagItem(i))[1])
								.append("元，需发送").append(bagItem[1])
								.append("条短信，").append(AppConfig.price).append(
										"元/条(不含通信费)，是否购买？").toString(),
										255, "|");

				detailBox
						.appendTagged(
								new StringBuffer()
										.append("|已成功发送")
										.append(bagItem[2])
										.append("条，还需发送")
										.append(
												bagItem[1] - bagItem[2])
												.append("条。")
												.toString(), 255, "|");
				if (AppConfig.smsMsg != null)
					detailBox.appendTagged(
							new StringBuffer().append("|").append(
									AppConfig.smsMsg).toString(), 0, null);
			}
		} else if (GameData.money < getPayPrice()) {
			showPopup("抱歉！银两不够，您可以选择“购买银两”来购买哦！", (byte) 0);
			return;
		} else {
			detailBox.appendTagged(
					new StringBuffer().append("(花费银两：").append(
							getPayPrice()).append(")").toString(),
							1973790, null);
		}
		// Reflows the whole text to the box width less 10 pixels once every part has been
		// appended.
		detailBox.reflow("|", width - 10, 1973790);

		stage = 1;
		scrollOffset = 0;

		// Clearing the sprite makes paint load the one that fits the new action.
		animation = null;
	}

	/**
	 * Applies the effect of a paid list purchase for action and builds the success page (stage 2).
	 * Unlocks set their static flags, counters are raised, goods go into the bag, and action 12
	 * runs the lottery with this row's draw count.
	 */
	private void applyPurchase() {
		if (successBox != null)
			successBox.clear();
		else
			successBox = new RichText();
		successBox.appendTagged(buyOkTexts[selectedIndex], 1973790, null);

		StringBuffer stringbuffer = new StringBuffer();
		if (action == 3) {
			eternalLuck = true;
			// The multiplier rises by one per purchase and stops at 5: for example, 4 becomes 5
			// and 5 stays 5.
			if (luckLevels[2] < 5)
				luckLevels[2] = (short) (luckLevels[2] + 1);
			if (eternalLuck)
				stringbuffer.append(new StringBuffer()
						.append("恭喜！您现在有“永久”的").append(luckLevels[2])
						.append("倍经验的机会").toString());
		} else if (action == 4) {
			eternalRate = true;
			if (rateLevels[2] < 5)
				rateLevels[2] = (short) (rateLevels[2] + 1);
			if (eternalRate)
				stringbuffer.append(new StringBuffer()
						.append("恭喜！您现在有“永久”的银两、物品概率")
						.append(rateLevels[2]).append("倍的机会").toString());
		} else if (action == 5) {
			unlockedFeatureA = true;
			stringbuffer.append(unlockedFeatureA ? "（现已开通此功能）" : "");
		} else if (action == 6) {
			unlockedFeatureB = true;
			stringbuffer.append(unlockedFeatureB ? "（现已开通此功能）" : "");
		} else if (action == 7) {
			// Both counters rise by one, and each party member also gains potential points equal
			// to its stats[0] at once.
			upgradeCounts[0] = (byte) (upgradeCounts[0] + 1);
			upgradeCounts[1] = (byte) (upgradeCounts[1] + 1);
			for (int j = 0; (GameData.members != null)
					&& (j < GameData.members.length); j++) {
				Role role;
				role = (Role) GameData.members[j];
				role.potentialPoints += role.stats[0];
			}
			stringbuffer.append(new StringBuffer().append("（当前升级可获得")
					.append(upgradeCounts[1]).append("点额外领悟点）")
							.toString());
		} else if (action == 9) {
			// Each level adds 20 percent to the shown rate, e.g. level 2 reads 40%; handleKey
			// refuses further purchases from level 3.
			heavenBonusLevel = (short) (heavenBonusLevel + 1);
			stringbuffer.append(new StringBuffer().append("（已将出现“天赐”装备概率提升")
					.append(heavenBonusLevel * 20).append("%）")
							.toString());
		} else if (action == 11) {
			extraSkillLevel = true;
			for (int i = 0; (GameData.members != null)
					&& (i < GameData.members.length); i++) {
				Role role;
				role = (Role) GameData.members[i];
				for (int k = 0; (role.skills != null)
						&& (k < role.skills.length); k++) {
					if (!role.skills[k].isMaxLevel())
						continue;
					role.skills[k].upgrade(role, true);
				}
			}
		} else if (action == 12) {
			successBox.appendTagged(" | ", 1973790, null);

			stringbuffer.append(drawLottery(true));
		} else if (action == 14) {
			unlockedFeatureC = true;
			stringbuffer.append(unlockedFeatureC ? "（现已开通此功能）" : "");
		} else if (action == 1) {
			// Adds buyCounts[selectedIndex] units of the item whose id is in column 4.
			GameData
					.addItem(
							Short.parseShort(visibleItems[selected][4]),
							buyCounts[selectedIndex]);
		} else if (action == 2) {
			short equipId = Short.parseShort(visibleItems[selected][4]);
			int quality = 3;
			if (Equipment.bagInfo[2] < 100) {
				int roll = 0;
				Random random;

				(random = new Random()).setSeed(System.currentTimeMillis());

				if ((roll = Math.abs(random.nextInt() % 100)) < 60) {
					if (sendPending) {
						quality = 2;
					}
					Equipment.addEquipment(equipId, quality);
				} else if (roll < 100) {
					Equipment.addEquipment(equipId, 3);
				}
			} else {
				Equipment.addEquipment(equipId, 3);
			}
		} else if (action == 17) {
			GameData.musicOn = true;
		} else if (action == 23) {
			GameData.leaderActive = true;
		} else if (action == 18) {
			unlockedFeatureD = true;
		} else if (action == 19) {
			// Every party member gains three levels, and then the members' states are written
			// back.
			Role[] roleArray = Role.toRoleArray(GameData.members);
			for (int i = 0; (roleArray != null)
					&& (i < roleArray.length); i++)
				for (int j = 0; j < 3; j++)
					roleArray[i].levelUp();

			GameData.saveMemberStates(GameData.members);
		} else if (action == 24) {
			battleShopUpgraded = true;
		} else if (action == 25) {
			// Raises the rank by 2, capped at 6 (for example, 5 becomes 6), and reloads
			// compoundExpInit from the 1-based table row for the new rank.
			if ((GameData.itemBoxFlag += 2) > 6) {
				GameData.itemBoxFlag = 6;
			}
			GameData.compoundExpInit = GameData.compoundExpUpdate[(GameData.itemBoxFlag - 1)];
		}

		successBox.appendTagged(stringbuffer.toString(), 255, null);

		successBox.reflow("|", width - 10, 1973790);

		stage = 2;
		scrollOffset = 0;
	}

	/**
	 * Shows message on the failure page (stage 3), scrolled to the top.
	 */
	private void showFailure(String message) {
		if (failBox != null)
			failBox.clear();
		else
			failBox = new RichText();
		failBox.appendTagged(message, 1973790, null);
		failBox.reflow("|", width - 10, 1973790);

		scrollOffset = 0;

		stage = 3;
	}

	/**
	 * Records one confirmed payment and grants the purchase once it is complete. Stage 4 prompts
	 * count one send per call; when the record is full, they apply their own effect, switch
	 * GameScene.subState and drop this screen. Silver purchases deduct the price and apply at
	 * once, while SMS purchases from the list count a send and then either apply or redraw the
	 * detail with the new counts. All three paths save the shop state.
	 */
	private void confirmPurchase() {
		if (stage == 4) {
			ShopScreen screen = this;
			int k;
			short actionId = getActionId(action);
			// Every call on this path counts toward the spending limit, whether or not an SMS was
			// actually sent.
			spentTotal += AppConfig.price;
			int done = 0;
			if (screen.action == 22) {
				// Adding a record with confirmed count 1 bumps an existing record's count by one.
				// For action 22, a new record needs fixedPayType sends, so the default of 1
				// completes at once.
				addBagItem(
						new short[] { actionId, (short) screen.fixedPayType, 1 });
				if (hasBagItem(actionId)) {
					done = 1;
					GameScene.subState = 0;
					GameScene.sceneScript.advance(0);
				}
			} else if (screen.action == 21) {
				addBagItem(
						new short[] { actionId, (short) AppConfig.sendTimes, 1 });
				// Example: with AppConfig.sendTimes 2, open stored {id, 2, 0}. The first call
				// makes it {id, 2, 1} and the prompt is redrawn; the second reaches 2 and grants
				// three more chances.
				if (hasBagItem(actionId)) {
					done = 1;
					extraChances = (short) (extraChances + 3);

					GameScene.subState = 2;
				}
			} else if (screen.action == 10) {
				addBagItem(
						new short[] { actionId, (short) AppConfig.sendTimes, 1 });
				if (hasBagItem(actionId)) {
					done = 1;
					trainingUnlocked = true;
					GameScene.subState = 0;
				}
			} else if (screen.action == 20) {
				addBagItem(
						new short[] { actionId, (short) AppConfig.sendTimes, 1 });
				if (hasBagItem(actionId)) {
					done = 1;
					for (k = 0; k < ownedFlags.length; k++) {
						ownedFlags[k] = 1;
					}
					GameScene.subState = 2;
				}
			} else if (screen.action == 0) {
				addBagItem(
						new short[] { actionId, (short) AppConfig.sendTimes, 1 });
				if (hasBagItem(actionId)) {
					done = 1;
					// The revive and the enemy clearing only take effect while a fight screen
					// exists, but the purchase is counted as done either way.
					if (GameCanvas.instance.scene.fightScreen != null) {
						for (k = 0; k < BattleScene.heroes.length; k++) {
							BattleScene.heroes[k].stats[3] = BattleScene.heroes[k]
									.getMaxHp();
							BattleScene.heroes[k].stats[5] = BattleScene.heroes[k]
									.getMaxMp();
						}

						GameCanvas.instance.scene.fightScreen.afterRevive();

						GameScene.subState = 3;
					}
				}
			} else if (screen.action == 13) {
				addBagItem(
						new short[] { actionId, (short) AppConfig.sendTimes, 1 });
				if (hasBagItem(actionId)) {
					done = 1;
					if (GameCanvas.instance.scene.fightScreen != null) {
						BattleScene.allTargetIds = BattleController
								.collectAliveIndices();

						GameCanvas.instance.scene.fightScreen.clearEnemies();
						GameScene.subState = 3;
					}
				}
			} else if (screen.action == 18) {
				addBagItem(
						new short[] { actionId, (short) AppConfig.sendTimes, 1 });
				if (hasBagItem(actionId)) {
					done = 1;
					unlockedFeatureD = true;
					GameScene.subState = 3;

					GameCanvas.instance.scene.fightScreen.resumeLevelUp();
				}
			}
			// On completion the screen is dropped and the record removed, except for action 22,
			// whose record stays in bagItems.
			if (done != 0) {
				instance = null;
				GameCanvas.instance.showTip("购买成功");
				screen.promptText = null;
				screen.promptBox = null;
				if (screen.action != 22)
					removeBagItem(actionId);
			} else {
				// Still short of sends: clearing promptBox makes paint rebuild the prompt with the
				// new counts.
				screen.promptBox = null;
			}

			SaveManager.saveShopState();
			return;
		}
		if (sendPending) {
			ShopScreen screen = this;
			// Silver purchase: the row's price is subtracted here, after handleKey has checked
			// that the player can afford it.
			if ((screen.payTypes != null)
					&& (screen.payTypes[selectedIndex] != null))
				GameData.money -= screen.payTypes[selectedIndex][1];
			sendPending = false;

			applyPurchase();
		} else {
			short actionId = getActionId(action);
			spentTotal += AppConfig.price;
			addBagItem(
					new short[] { actionId, (short) AppConfig.sendTimes, 1 });
			// SMS purchase from the list: once enough sends are confirmed, the effect is applied
			// and the record removed; otherwise the detail page is rebuilt to show the remaining
			// count.
			if (hasBagItem(actionId)) {
				applyPurchase();
				removeBagItem(actionId);
			} else {
				showDetail();
			}
		}

		SaveManager.saveShopState();
	}

	/**
	 * Loads the four lottery prize lists (silver amounts, and item, equipment and material ids)
	 * from their named keys in the shop text. drawLottery needs them non-empty, and close clears
	 * them.
	 */
	public static void loadConfig(String text) {
		DataInit.load();

		moneyList = ResourceUtil.getShortArrayValue(text,
				"ErnieMoneyList");

		itemList = ResourceUtil.getShortArrayValue(text,
				"ErnieGetItemList");

		equipList = ResourceUtil.getShortArrayValue(
				text, "ErnieGetEquipList");

		stuffList = ResourceUtil.getShortArrayValue(
				text, "ErnieGetStuffList");

	}

	/**
	 * Draws prizes, adds each one to the player's stores at once, records them in resultKinds and
	 * resultIndexes, and returns the text listing them. When fromSmsShop is true, the number of
	 * draws is the selected row's buyCounts value; otherwise it is 3.
	 */
	public static String drawLottery(boolean fromSmsShop) {
		StringBuffer stringbuffer = new StringBuffer("");
		Random random;
		(random = new Random())
				.setSeed(System.currentTimeMillis());

		// The count is cast to byte, so it must fit in 0..127.
		byte count = fromSmsShop ? (byte) buyCounts[selectedIndex] : 3;
		resultKinds = new byte[count];
		resultIndexes = new byte[count];
		stringbuffer.append("恭喜您获得：");
		for (int i = 0; i < count; i++) {
			int roll = 0;
			// roll is in 1..100, and the weights split it: below 60 gives an item, below 83
			// silver, below 90 equipment, and below 100 a material. For example, a roll of 85
			// falls in the equipment band. A roll of exactly 100 adds nothing and leaves that slot
			// at kind 0, index 0.
			if ((roll = 100 - Math.abs(random.nextInt() % 100)) < itemWeight) {
				resultKinds[i] = 1;
				// The index is len - |r % len|, giving 1..len, so itemList[index - 1] stays in
				// range; the list value is itself a 1-based item id.
				resultIndexes[i] = ((byte) (itemList.length - Math.abs(random
						.nextInt() % itemList.length)));
				stringbuffer
						.append(new StringBuffer()
								.append("|道具：")
								.append(
										GameData.itemNames[(itemList[(resultIndexes[i] - 1)] - 1)])
						.append("1个")
						.toString());
				GameData.addItem(itemList[(resultIndexes[i] - 1)], 1);
			} else if (roll < itemWeight + moneyWeight) {
				resultKinds[i] = 0;
				resultIndexes[i] = ((byte) (moneyList.length - Math.abs(random
						.nextInt() % moneyList.length)));
				stringbuffer
						.append(new StringBuffer()
								.append("|银两：")
								.append(moneyList[(resultIndexes[i] - 1)])
								.toString());
				GameData.money += moneyList[(resultIndexes[i] - 1)];
			} else if (roll < itemWeight + moneyWeight + equipWeight) {
				resultKinds[i] = 2;
				resultIndexes[i] = ((byte) (equipList.length - Math.abs(random
						.nextInt() % equipList.length)));
				stringbuffer
						.append(new StringBuffer()
								.append("|装备：").append(
										Equipment.equipNames[(equipList[(resultIndexes[i] - 1)] - 1)])
						.append("1件").toString());
				Equipment.addEquipment(
						equipList[(resultIndexes[i] - 1)], -1);
			} else if (roll < itemWeight
					+ moneyWeight
					+ equipWeight
					+ materialWeight) {
				resultKinds[i] = 3;
				resultIndexes[i] = ((byte) (stuffList.length - Math.abs(random
						.nextInt() % stuffList.length)));
				stringbuffer
						.append(new StringBuffer()
								.append("|材料：").append(
										GameData.stuffNames[(stuffList[(resultIndexes[i] - 1)] - 1)])
						.append("1个").toString());
				GameData.addStuff(stuffList[(resultIndexes[i] - 1)], 1);
			}
		}

		return stringbuffer.toString();
	}

	// true when there is no text or its last line is already visible
	private static boolean isAtEnd(RichText text, int offset,
			int rows) {
		if (text == null) {
			return true;
		}
		short lines;
		// Example: with 10 lines and 4 rows, offset 5 gives 10 - 6 = 4 > 3, so the end is not yet
		// visible; offset 6 gives 3, so it is.
		if ((lines = (short) text.getLineCount()) - (offset + 1) > rows - 1) {
			if (offset + 1 < lines) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows a dialog four rows plus 10 pixels high, with its top two rows above mid-screen,
	 * reusing the DialogBox until hidePopup discards it. Type 0 is an information popup closed
	 * after scrolling; type 1 is the save offer handled in handleKey.
	 */
	private void showPopup(String message, byte type) {
		popupShown = true;

		if (popup == null)
			popup = new DialogBox();
		popup.setPosition(10, GameCanvas.instance.screenHeight / 2 - 2
				* WidgetUtil.rowHeight);

		popup.setSize(GameCanvas.instance.screenWidth - 2
				* popup.margin,
				4 * WidgetUtil.rowHeight + 10);

		popup.setText(message, type);
	}

	/**
	 * Because the popup is dropped, the next showPopup builds a fresh DialogBox.
	 */
	private void hidePopup() {
		popupShown = false;
		popup = null;
	}

	/**
	 * Pay type of the selected row, or 0 when payTypes has no data for it.
	 */
	private short getPayType() {
		short type = 0;
		if ((payTypes != null) && (payTypes[selectedIndex] != null)) {
			type = payTypes[selectedIndex][0];
		}
		return type;
	}

	/**
	 * Silver price of the selected row, or 0 when payTypes has no data for it.
	 */
	private short getPayPrice() {
		short price = 0;
		if ((payTypes != null) && (payTypes[selectedIndex] != null)) {
			price = payTypes[selectedIndex][1];
		}
		return price;
	}

	/**
	 * Callback from SmsSender. Result 0 counts the send through confirmPurchase and marks a
	 * charge, so backing out of the list later offers a save; any other result shows the failure
	 * page. Input is re-enabled either way.
	 */
	public final void onSendResult(int result) {
		if (result == 0) {
			if (!sendPending) {
				chargePending = true;
			}
			confirmPurchase();
		} else {
			showFailure("购买失败,请检查:|1.短信发送权限是否被禁用了;|2.是否是正版;|3.是否在手机上运行");
		}

		sending = false;
	}

	private void requestPay() {
		if (sendPending) { confirmPurchase(); return; } // goods paid in silver need no SMS
		// an SMS is sent unless sending is disabled or the spending limit is reached
		if ((active)
				&& ((AppConfig.maxPayTotal <= 0) || ((spentTotal < AppConfig.maxPayTotal) && (AppConfig.maxPayTotal > 0)))) {
			// The SMS text comes from AppConfig.buildSmsCommand(action), and this screen is passed
			// as the callback that receives onSendResult.
			String command;
			SmsSender.send(command = AppConfig
					.buildSmsCommand(action),
					AppConfig.smsPhoneNum, 200, this);

			sending = true;
			return;
		}
		// With sending disabled or the spending limit reached, the purchase is granted as if the
		// send had succeeded.
		if (!sendPending) {
			chargePending = true;
		}
		confirmPurchase();
	}

	/**
	 * Bag record id for an action: action + 100 (e.g. 3 gives 103), except 22, which uses
	 * instance.pointsCost and so needs a live instance.
	 */
	public static short getActionId(int i) {
		short s;
		if (i == 22) {
			s = instance.pointsCost;
		} else {
			s = (short) (i + 100);
		}
		return s;
	}

	/**
	 * Merges a {id, required, confirmed} record into bagItems. Records with a matching id get
	 * item[2] added to their confirmed count and keep their own required count; an unmatched id is
	 * appended, and null input is ignored.
	 */
	public static void addBagItem(short[] item) {
		if (item == null) {
			return;
		}
		if (bagItems == null) {
			bagItems = ResourceUtil.appendShortArray(bagItems, item);

			return;
		}

		int j = 0;
		for (int i = 0; i < bagItems.length; i++) {
			if ((bagItems[i] == null)
					|| (bagItems[i][0] != item[0]))
				continue;
			j = 1;
			bagItems[i][2] += item[2];

		}

		if (j == 0)
			bagItems = ResourceUtil.appendShortArray(bagItems, item);
	}

	/**
	 * Removes records whose id equals actionId.
	 */
	public static void removeBagItem(int actionId) {
		int i = 0;
		while ((bagItems != null) && (i < bagItems.length)) {
			if ((bagItems[i] != null) && (bagItems[i][0] == actionId)) {
				bagItems = ResourceUtil.removeShortArrayAt(bagItems, i);
			}
			i++;
		}
	}

	/**
	 * Returns the first record with this id, or null when there is none or bagItems is null.
	 */
	public static short[] findBagItem(int actionId) {
		if (bagItems == null) {
			return null;
		}

		for (int i = 0; i < bagItems.length; i++) {
			if ((bagItems[i] != null) && (bagItems[i][0] == actionId)) {

				return bagItems[i];
			}
		}

		return null;
	}

	/**
	 * True when the record exists and its confirmed count has reached the required count, e.g.
	 * {103, 2, 2}.
	 */
	public static boolean hasBagItem(int actionId) {
		boolean flag = false;

		short[] item;
		if (((item = findBagItem(actionId)) != null) && (item[2] >= item[1])) {
			flag = true;
		}

		return flag;
	}

	static {
		// Defaults: SMS sending enabled, nothing bought, both multipliers at 1 with a cap of 5,
		// and a level cap of 20.
		active = true;

		spentTotal = 0;

		maxLuckLevel = 5;

		luckLevels = new short[] { 0, 0, 1 };

		maxRateLevel = 5;

		rateLevels = new short[] { 0, 0, 1 };

		unlockedFeatureA = false;

		levelCap = 20;

		unlockedFeatureB = false;

		upgradeCounts = new byte[] { 0, 0 };

		heavenBonusLevel = 0;

		extraSkillLevel = false;

		unlockedFeatureC = false;

		unlockedFeatureD = false;

		eternalLuck = false;

		eternalRate = false;

		attackDefenseFactor = 1;

		extraChances = 0;

		battleShopUpgraded = false;

		trainingUnlocked = false;

		resultReady = false;

		itemCodes = new String[] { "02", "03", "04",
				"13", "14", "21", "22", "23",
				"06", "24", "17", "25", "26", "16",
				"27", "00", "00", "17", "11", "15",
				"09", "28", "01", "17", "18", "29", "00", "00", "00", "00" };

		// Lottery weights in percent; they total 100 (7 + 60 + 23 + 10), matching the 1..100 roll
		// in drawLottery.
		equipWeight = 7;

		itemWeight = 60;

		moneyWeight = 23;

		materialWeight = 10;

		paused = false;
	}
}
