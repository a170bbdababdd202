/*
 * Runs the in-game screen for buying silver coins by text message. open loads a table of tiered
 * rewards, and paint draws either the offer text or a failure notice. handleKey and pointerPressed
 * drive browsing, scrolling, leaving and buying. A purchase either completes at once through
 * onPurchaseSuccess or sends an SMS whose outcome comes back through onSendResult; the sending
 * flag blocks input and covers the screen until then. Static state links the screen to the shop,
 * save and scene code: spending totals, bag entries, the purchase counter, and the sub-state
 * restored on exit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuyMoneyScreen implements CommandHandler
{
    /**
     * 1 shows the offer page and 2 the send-failure page; paint and handleKey both branch on it.
     */
    private byte mode;
	static BuyMoneyScreen instance;
	/**
	 * One reward table per option, each row read as {type, id, count, quality} by buildRewardLines
	 * and applyRewards; the quality column is read only for equipment rows.
	 */
	private short[][][] rewards;
	private byte optionCount = 10;
	private byte selectedIndex;
	/**
	 * Static, so the count survives leaving and reopening the screen; it also picks the reward
	 * tier, capped at the tenth table.
	 */
	static short purchaseCount = 0;
	private String title;
	private RichText messageBox;
	private short margin = 10;
	private short topY = (short)(6 + WidgetUtil.rowHeight + 2);
	private short boxWidth = (short)(GameCanvas.instance.screenWidth - margin * 2);
	private short boxHeight = (short)(GameCanvas.instance.screenHeight - topY - WidgetUtil.rowHeight - 17 + 6);
	/**
	 * Rows of text that fit in the message box after 4 pixels of padding; used as the page size
	 * for every scroll test.
	 */
	private short lineCount = (short)((boxHeight - 4) / WidgetUtil.rowHeight);
	private short scrollOffset;
	private int coinsPerBuy;
	private int bonusCoins = 0;
	private RichText failMessageBox;
	/**
	 * Scene sub-state from before the screen opened, put back when the right soft key closes it.
	 */
	private static byte savedSubState;
	private Image arrowImage;

    public static void open()
    {
    	if(instance == null)
    		instance = new BuyMoneyScreen(5000, 0);

		instance.arrowImage = ResourceCache.loadImage("/gf/jiantou02.png", 1);

        String text;
        text = ResourceUtil.readText("/bin/buymoney.txt");
        // The file gives the option count under "counts" and, between "buyMoney:" and "end", one
        // block per option opened by its 1-based number and a brace, so option 0 is read from "1{"
        // to "}".
        instance.optionCount = ResourceUtil.getByteValue(text, "counts");
        text = ResourceUtil.extractSection(text, "buyMoney:", "end");

        instance.rewards = new short[instance.optionCount][][];
        for(int i = 0; i < instance.optionCount; i++)
			instance.rewards[i] = ResourceUtil.readShortMatrix(text, (i + 1) + "{", "}", "");

		// The first offer page is built before switching mode, so paint never meets a null
		// messageBox in mode 1.
		instance.layoutMessage(0, -1);
		instance.mode = 1;
		Cleaner.clean();
		// Save, then replace the sub-state; exit restores exactly this saved value.
		savedSubState = GameScene.subState;
		GameScene.subState = 11;
    }

    /**
     * Both arguments are ignored; every purchase grants a fixed 5000 coins with no bonus.
     */
    private BuyMoneyScreen(int i, int j)
    {
        coinsPerBuy = 5000;
        bonusCoins = 0;
    }

    // true when the text has no further lines below the visible page
    private static boolean isAtEnd( RichText text, int offset, int rows)
    {
        int lines;
        if(text == null)
            return true;
		lines = (short) text.getLineCount();
		// With 10 lines and a 4-row page, offset 5 leaves 4 lines after the current one, more than
		// 3, so this returns false; at offset 6 only 3 remain and it returns true. Null text
		// counts as at the end.
		if(lines - (offset + 1) > rows - 1 && offset + 1 < lines)
			return false;
		else
            return true;
    }

    public final void paint(Graphics g)
    {
        UiPainter.drawBorderedBox(g, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, 0);

		if(this.mode == 1)
		{
			if(this.arrowImage != null)
			{
				// The arrows sit 10 pixels outside each end of the centred title and are pushed
				// outward by the shared arrowOffset, so both move in step.
				int x = GameCanvas.instance.screenWidth / 2 - ResourceUtil.defaultFont.stringWidth(this.title) / 2;
				x -= 10;
				ResourceUtil.drawImageTile(g, this.arrowImage, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, x - GameCanvas.instance.arrowOffset, 7, Graphics.RIGHT | Graphics.TOP, 3);
				x = GameCanvas.instance.screenWidth / 2 + ResourceUtil.defaultFont.stringWidth(this.title) / 2;
				x += 10;
				g.drawImage(this.arrowImage, x + GameCanvas.instance.arrowOffset, 7, Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(0x0000ff);
			g.drawString(title, GameCanvas.instance.screenWidth / 2, 7, Graphics.TOP | Graphics.HCENTER);
			RichText.drawPage(g, messageBox, margin, topY, boxWidth, boxHeight, scrollOffset, lineCount, false);
		}
        else if(this.mode == 2)
		{
			g.setColor(0x0000ff);
			g.drawString("失败提示", GameCanvas.instance.screenWidth / 2, 7, Graphics.TOP | Graphics.HCENTER);
			RichText.drawPage(g, failMessageBox, margin, topY, boxWidth, boxHeight, scrollOffset, lineCount, false);
		}

        // A status bar one row tall runs along the bottom, 3 pixels in from each edge, showing how
        // many purchases were made.
        int iy = GameCanvas.instance.getHeight() - WidgetUtil.rowHeight - 3;
        UiPainter.drawTiledBackground(g, 3, iy, (short)(GameCanvas.instance.getWidth() - 2 * 3), WidgetUtil.rowHeight, (byte)1);
        GameData.drawScrollingText(g, "已购买金钱" + purchaseCount + "次", 20, iy, GameCanvas.instance.screenWidth - 20 * 2, 0x00ff0000, 0, 0, 2);

		// While an SMS is pending, a full box is drawn over everything painted so far, so only the
		// waiting text shows.
		if(sending)
		{
			UiPainter.drawBorderedBox(g, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, 0);

			g.setColor(0x0000ff);
			g.drawString("发送等待", GameCanvas.instance.screenWidth / 2, 7, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0x000000);
			g.drawString("发送中，请稍等", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// The confirm key is offered only once the whole text has been scrolled through, matching
		// the isAtEnd check in handleKey.
		if(this.mode == 1 && isAtEnd( messageBox, scrollOffset, lineCount))
			GameCanvas.drawLeftSoftKey(g);

		GameCanvas.drawRightSoftKey(g);
    }

	// game actions: 8 fire, 1/6 up/down, 2/5 left/right
	protected final void handleKey(int key)
    {
		// Every key is dropped until onSendResult clears sending.
		if(sending)	return;

		if(mode == 1)
        {
            if(key == KeyCodes.rightSoftKey)
			{
				ShopScreen.paused = false;
				GameScene.subState = savedSubState;
				// Dropping the singleton makes the next open build a fresh screen and reread the
				// reward file.
				instance = null;
                if(!GameConfig.model.equals("N7610"))
					ResourceCache.clearAll();
                Cleaner.clean();
				if(GameConfig.moreSleep)
					GameCanvas.sleep(200, true);
			}
			else if(key == KeyCodes.leftSoftKey || key == 8)
			{
				if(isAtEnd( messageBox, scrollOffset, lineCount))
				{
					BuyMoneyScreen self = this;
					// The purchase is granted without a message when the shop is not active or a
					// positive spending cap has been reached; with a positive cap, the inner test
					// reduces to spentTotal >= maxPayTotal.
					if(!ShopScreen.active
							|| AppConfig.maxPayTotal > 0
									&& (ShopScreen.spentTotal >= AppConfig.maxPayTotal || AppConfig.maxPayTotal <= 0))
					{
						self.onPurchaseSuccess();
						SaveManager.saveShopState();
					}
					else
					{
						String ms;
						// Otherwise an SMS built for action 8 goes to the configured number with
						// this screen as callback, and input stays blocked until onSendResult.
						SmsSender.send((ms = AppConfig.buildSmsCommand((byte)8)), AppConfig.smsPhoneNum, 200, self);
						self.sending = true;
					}
				}
			}
			else if(key == 2 || key == 5)
				if(key == 2)
				{
					// Left and right cycle through the options with wrap-around (left on option 0
					// jumps to optionCount - 1), then rebuild the page, which also resets
					// scrolling.
					if(selectedIndex > 0)	selectedIndex--;
					else	selectedIndex = (byte)(optionCount - 1);
					layoutMessage(1, -1);
				}
				else
				{
					if(selectedIndex < optionCount - 1)	selectedIndex++;
					else	selectedIndex = 0;
					layoutMessage(1, -1);
				}
			else if(key == 1 || key == 6)
				if(messageBox != null && messageBox.getLineCount() > 0 && key != 1)
				{
					int lines = (short) messageBox.getLineCount();
					if(lines - (scrollOffset + 1) > lineCount - 1 && scrollOffset + 1 < lines)
						scrollOffset++;
				}
                else if(key == 1 && messageBox != null && messageBox.getLineCount() > 0 && scrollOffset > 0)
					--scrollOffset;
        }
		else if(mode == 2)
		{
			if(key == KeyCodes.rightSoftKey)
				mode = 1;
			else if((key == 1 || key == 6) && failMessageBox != null && failMessageBox.getLineCount() > 0)
				if(key == 1)
				{	if(scrollOffset > 0)	scrollOffset--;	}
				else
				{
					int lines = (short) failMessageBox.getLineCount();
					if(lines - (scrollOffset + 1) > lineCount - 1 && scrollOffset + 1 < lines)
						scrollOffset++;
				}
		}
    }

	/**
	 * which 0 or 1 describes the selected option's offer, and 2 the result of a purchase granting
	 * amount coins. Both cases then append pricing or a free-purchase note, reflow the text and
	 * scroll back to the top; "|" is the line-break marker throughout.
	 */
	private void layoutMessage(int which, int amount)
    {
		title = "购买第" + (selectedIndex + 1) + "次";
		if(messageBox != null)	messageBox.clear();
		else	messageBox = new RichText();

		if(which == 0 || which == 1)
		{
			if(bonusCoins > 0)
			{
				messageBox.appendTagged("可获得银两 " + coinsPerBuy, 0x001e1e1e, null);
				messageBox.appendTagged("," + "另外每次额外奖励银两" + bonusCoins, 0x001e1e1e, "|");
			}
			else
				messageBox.appendTagged("可获得银两 " + coinsPerBuy, 0x001e1e1e, "|");

			String[] lines = null;
			if((lines = buildRewardLines(rewards, selectedIndex)) != null)
			{
				String heading = "购买" + "\"第" + (selectedIndex + 1) + "次\"成功可获得以下奖励：";
				// The tenth option stands for every purchase from the tenth on, matching the cap
				// on the reward index.
				if(selectedIndex + 1 == 10)
					heading = "购买10次以上（含第10次）" + "，成功后可获得以下奖励：";
            	messageBox.appendTagged(heading, 0x000000ff, "|");

				for(int i = 0; i < lines.length; i++)
				{
					String separator = null;
					// No separator follows the last line, so the next text continues on it.
					if(i != lines.length - 1)
						separator = "|";

					messageBox.appendTagged(lines[i], 0x00ff0000, separator);
				}
            }
		}
		else if(which == 2)
		{
			messageBox.appendTagged("本次获得银两 " + amount , 0x00ff0000, "|");

			String[] lines = null;
			// The rewards shown are those just applied. purchaseCount has already been
			// incremented, so the first purchase shows table 0 and the twelfth still shows table
			// 9.
			if((lines = buildRewardLines(rewards, purchaseCount - 1 <= 9 ? purchaseCount - 1 : 9)) != null)
			{
				messageBox.appendTagged("另外获得\"第" + purchaseCount + "次\"购买金钱的奖励：", 0x00ff0000, "|");

				for(int i = 0; i < lines.length; i++)
				{
					String separator = null;
					if(i != lines.length - 1)
						separator = "|";

					messageBox.appendTagged(lines[i], 0x00ff0000, separator);
				}
            }

			messageBox.appendTagged("," + "是否继续购买？", 0x001e1e1e, null);
		}

		// Once a positive spending cap is reached, purchases cost nothing and only a thank-you
		// note is shown.
		if(ShopScreen.spentTotal >= AppConfig.maxPayTotal && AppConfig.maxPayTotal > 0)
			messageBox.appendTagged("注：您已消费到" + AppConfig.maxPayTotal + "元，现在所有的计费点都是免费的，谢谢支持！", 0x00000000, null);
		else
        {
			// In the bag entry for action 8, index 1 is read as the number of messages required
			// and index 2 as the number already sent. For example, price 2 with m[1] 3 and m[2] 1
			// reads 6 yuan, 3 messages and 2 still to send.
			short[] m = ShopScreen.findBagItem(ShopScreen.getActionId(8));
			String message = " |";
			// This avoids adding a second line break when the text already ends in one.
			if(messageBox.getText().toString().endsWith("|"))
			{
				message = " ";
			}
			messageBox.appendTagged(message, 0x00000000, "|");
			messageBox.appendTagged("|" + "需支付信息费" + (AppConfig.price * m[1]) + "元，需发送"
										+ m[1] + "条短信，" + AppConfig.price + "元/条(不含通信费)，是否购买？", 0x000000ff, "|");
			messageBox.appendTagged("|已成功发送" + m[2]  + "条，还需发送" + (m[1] - m[2]) + "条。", 0x000000ff, "|");
			if(AppConfig.smsMsg != null)
				messageBox.appendTagged("|" + AppConfig.smsMsg, 0x00000000, null);
        }

		// Wraps the text at the "|" markers and to the box width less 10 pixels.
		messageBox.reflow("|", boxWidth - 10, 0x001e1e1e);

		scrollOffset = 0;
    }

	// reward types: 1 money, 2 item, 3 material, 4 equipment, 5 feature
	public static String[] buildRewardLines(short table[][][], int index)
	{
		// Returns null rather than an empty array when the table is null or yields no lines;
		// callers then skip the reward heading.
		String lines[] = null;
		// The name tables are loaded first because the lines look up item, material and equipment
		// names.
		DataInit.loadItems();
        DataInit.loadStuff();
        Equipment.loadData();

		for(int i = 0; table != null && i < table[index].length; i++)
		{
			String line = null;
			if(table[index][i][0] == 1)
				line = "银两：" + table[index][i][1];
			else if(table[index][i][0] == 2)
			{
				short id = table[index][i][1];
				String icon = null;
				icon = ShopMenu.iconMarkup(0, id);
				// Ids are 1-based, so id 1 reads itemNames[0]; the count follows the name.
				line = "道具：" + icon + GameData.itemNames[id - 1] + table[index][i][2] + "个";
			}
			else if(table[index][i][0] == 3)
			{
				short id = table[index][i][1];
				String icon = null;
				icon = ShopMenu.iconMarkup(2, id);
				line = "材料：" + icon + GameData.stuffNames[id - 1] + table[index][i][2] + "个";
			}
			else if(table[index][i][0] == 4)
			{
				short id = table[index][i][1];
				String icon = null;
				icon = ShopMenu.iconMarkup(1, id);
				
				String quality = null;
				// Equipment rows use the fourth column as quality, which is prefixed to the name.
				quality = Equipment.qualityPrefix(table[index][i][3]);
				line = "装备：" + icon + quality + Equipment.equipNames[id - 1] + table[index][i][2] + "件";
			}
			else if(table[index][i][0] == 5)
			{
				// Type 5 rows use the id to pick a feature note; rows of any other type produce no
				// line.
				line = "功能：" + RewardScreen.functionNotes[table[index][i][1] - 1];
			}

			if(line != null)
				lines = ResourceUtil.appendString(lines, line);
		}

		return lines;
	}

	private void onPurchaseSuccess()
    {
		// Grants the coins, counts the purchase, then applies the tier's rewards; the tier index
		// is taken from the incremented count.
		int gain = coinsPerBuy + bonusCoins;
		// Kept so that onSendResult can redisplay the last result.
		lastCoins = gain;
        GameData.money += gain;
        purchaseCount++;

        applyRewards(rewards, purchaseCount - 1 <= 9 ? purchaseCount - 1 : 9);

		// Each purchase adds one message price to the spending total that the cap is compared
		// against.
		ShopScreen.spentTotal += AppConfig.price;
		// Saves slot 0, as the dialog text tells the player.
		SaveManager.saveSlot(0);
		SaveManager.refreshSlotInfo();

		String messageText = "购买成功，已保存到第1个存档，谢谢支持！";

		GameCanvas.showDialog(messageText, 0, 4);

		layoutMessage(2, gain);
    }

	public static void applyRewards(short table[][][], int index)
    {
		DataInit.loadItems();
        DataInit.loadStuff();
        Equipment.loadData();

		// Applies each row of the chosen tier: coins are added directly, items and materials by
		// count, and equipment one piece per count with the row's quality.
		for(int i = 0; i < table[index].length; i++)
		{
	        if(table[index][i][0] == 1)
				GameData.money += table[index][i][1];
			else if(table[index][i][0] == 2)
			{
				GameData.addItem(table[index][i][1], table[index][i][2]);
			}
			else if(table[index][i][0] == 3)
			{
				GameData.addStuff(table[index][i][1], table[index][i][2]);
			}
			else if(table[index][i][0] == 4)
			{
				for(int j = 0; j < table[index][i][2]; j++)
				{
					Equipment.addEquipment(table[index][i][1], table[index][i][3]);
				}
			}
			else if(table[index][i][0] == 5)
			{
				// Feature ids 1 to 4 set the attack/defence factor to 2 to 5; other ids change
				// nothing.
				switch(table[index][i][1])
				{
					case 1: ShopScreen.attackDefenseFactor = 2;	break;
					case 2: ShopScreen.attackDefenseFactor = 3;	break;
					case 3: ShopScreen.attackDefenseFactor = 4;	break;
					case 4: ShopScreen.attackDefenseFactor = 5;	break;
				}
			}
		}
	}

    public final void pointerPressed(int px, int py)
    {
        	// The touch becomes a zero-size rectangle, so the same collision test used for areas
        	// can hit-test the soft-key regions.
        	short point[] = new short[4];
        	point[0] = (short)px;
        	point[1] = (short)py;	point[2] = point[3] = 0;
        	if(ResourceUtil.collidesWith(point, GameCanvas.leftSoftArea))
				handleKey(KeyCodes.leftSoftKey);
			else if(ResourceUtil.collidesWith(point, GameCanvas.rightSoftArea))
				handleKey(KeyCodes.rightSoftKey);
    }

	private boolean sending;
	private int lastCoins = 0;

	public final void onSendResult(int i)
    {
		// 0 means the SMS went out, and any other value shows the failure page; sending is cleared
		// in both cases so keys work again.
		if(i == 0)
		{
			short actionId = ShopScreen.getActionId(8);
			// Records the sent message by passing the action 8 entry to addBagItem with third
			// value 1.
			ShopScreen.addBagItem(new short[]{actionId, (short)AppConfig.sendTimes, 1});
			// When hasBagItem reports the entry, it is replaced by one with third value 0 and the
			// purchase is granted. Otherwise the page reverts to the last result or, before any
			// purchase, to the offer.
			if(ShopScreen.hasBagItem(actionId))
			{
				ShopScreen.removeBagItem(actionId);
				ShopScreen.addBagItem(new short[]{actionId, (short)AppConfig.sendTimes, 0});
				onPurchaseSuccess();
			}
			else if(lastCoins > 0)
				layoutMessage(2, lastCoins);
			else
				layoutMessage(1, -1);
			SaveManager.saveShopState();
		}
		else
		{
			scrollOffset = 0;
			// The "|" characters mark the line breaks used by reflow below.
			String message = "购买失败,请检查:|1.短信发送权限是否被禁用了;|2.是否是正版;|3.是否在手机上运行";
			BuyMoneyScreen self = this;
			if(self.failMessageBox != null)	self.failMessageBox.clear();
			else	self.failMessageBox = new RichText();
			self.failMessageBox.appendTagged(message, 0x001e1e1e, null);
			self.failMessageBox.reflow("|", self.boxWidth - 10, 0x001e1e1e);
			self.mode = 2;
			self.scrollOffset = 0;
		}

		sending = false;
	}
}
