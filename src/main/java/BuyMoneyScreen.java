import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuyMoneyScreen implements CommandHandler
{
    private byte mode;
	static BuyMoneyScreen instance;
	private short[][][] rewards;
	private byte optionCount = 10;
	private byte selectedIndex;
	static short purchaseCount = 0;
	private String title;
	private RichText messageBox;
	private short margin = 10;
	private short topY = (short)(6 + WidgetUtil.rowHeight + 2);
	private short boxWidth = (short)(GameCanvas.instance.screenWidth - margin * 2);
	private short boxHeight = (short)(GameCanvas.instance.screenHeight - topY - WidgetUtil.rowHeight - 17 + 6);
	private short lineCount = (short)((boxHeight - 4) / WidgetUtil.rowHeight);
	private short scrollOffset;
	private int coinsPerBuy;
	private int bonusCoins = 0;
	private RichText failMessageBox;
	private static byte savedSubState;
	private Image arrowImage;

    public static void open()
    {
    	if(instance == null)
    		instance = new BuyMoneyScreen(5000, 0);

		instance.arrowImage = ResourceCache.loadImage("/gf/jiantou02.png", 1);

        String g_t;
        BuyMoneyScreen self = instance;
        g_t = ResourceUtil.readText("/bin/buymoney.txt");
        self.optionCount = ResourceUtil.getByteValue(g_t, "counts");
        g_t = ResourceUtil.extractSection(g_t, "buyMoney:", "end");

        self.rewards = new short[self.optionCount][][];
        for(int ih = 0; ih < self.optionCount; ih++)
			self.rewards[ih] = ResourceUtil.readShortMatrix(g_t, (ih + 1) + "{", "}", "");

		self.layoutMessage(0, -1);
		self.mode = 1;
		Cleaner.clean();
		savedSubState = GameScene.subState;
		GameScene.subState = 11;
    }

    private BuyMoneyScreen(int i, int j)
    {
        coinsPerBuy = 5000;
        bonusCoins = 0;
    }

    // true when the text has no further lines below the visible page
    private static boolean isAtEnd( RichText richtext, int i, int j)
    {
        int k;
        if(richtext == null)
            return true;
		k = (short) richtext.getLineCount();
		if(k - (i + 1) > j - 1 && i + 1 < k)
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

        int iy = GameCanvas.instance.getHeight() - WidgetUtil.rowHeight - 3;
        UiPainter.drawTiledBackground(g, 3, iy, (short)(GameCanvas.instance.getWidth() - 2 * 3), WidgetUtil.rowHeight, (byte)1);
        GameData.drawScrollingText(g, "已购买金钱" + purchaseCount + "次", 20, iy, GameCanvas.instance.screenWidth - 20 * 2, 0x00ff0000, 0, 0, 2);

		if(sending)
		{
			UiPainter.drawBorderedBox(g, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, 0);

			g.setColor(0x0000ff);
			g.drawString("发送等待", GameCanvas.instance.screenWidth / 2, 7, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0x000000);
			g.drawString("发送中，请稍等", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if(this.mode == 1 && isAtEnd( messageBox, scrollOffset, lineCount))
			GameCanvas.drawLeftSoftKey(g);

		GameCanvas.drawRightSoftKey(g);
    }

	// game actions: 8 fire, 1/6 up/down, 2/5 left/right
	protected final void handleKey(int iPN)
    {
		if(sending)	return;

		if(mode == 1)
        {
            if(iPN == KeyCodes.rightSoftKey)
			{
				ShopScreen.paused = false;
				GameScene.subState = savedSubState;
				instance = null;
                if(!GameConfig.model.equals("N7610"))
					ResourceCache.clearAll();
                Cleaner.clean();
				if(GameConfig.moreSleep)
					GameCanvas.sleep(200, true);
			}
			else if(iPN == KeyCodes.leftSoftKey || iPN == 8)
			{
				if(isAtEnd( messageBox, scrollOffset, lineCount))
				{
					BuyMoneyScreen self = this;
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
						SmsSender.send((ms = AppConfig.buildSmsCommand((byte)8)), AppConfig.smsPhoneNum, 200, self);
						self.sending = true;
					}
				}
			}
			else if(iPN == 2 || iPN == 5)
				if(iPN == 2)
				{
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
			else if(iPN == 1 || iPN == 6)
				if(messageBox != null && messageBox.getLineCount() > 0 && iPN != 1)
				{
					int k = (short) messageBox.getLineCount();
					if(k - (scrollOffset + 1) > lineCount - 1 && scrollOffset + 1 < k)
						scrollOffset++;
				}
                else if(iPN == 1 && messageBox != null && messageBox.getLineCount() > 0 && scrollOffset > 0)
					--scrollOffset;
        }
		else if(mode == 2)
		{
			if(iPN == KeyCodes.rightSoftKey)
				mode = 1;
			else if((iPN == 1 || iPN == 6) && failMessageBox != null && failMessageBox.getLineCount() > 0)
				if(iPN == 1)
				{	if(scrollOffset > 0)	scrollOffset--;	}
				else
				{
					int k = (short) failMessageBox.getLineCount();
					if(k - (scrollOffset + 1) > lineCount - 1 && scrollOffset + 1 < k)
						scrollOffset++;
				}
		}
    }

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

			String[] m = null;
			if((m = buildRewardLines(rewards, selectedIndex)) != null)
			{
				String pzname = "购买" + "\"第" + (selectedIndex + 1) + "次\"成功可获得以下奖励：";
				if(selectedIndex + 1 == 10)
					pzname = "购买10次以上（含第10次）" + "，成功后可获得以下奖励：";
            	messageBox.appendTagged(pzname, 0x000000ff, "|");

				for(int ih = 0; ih < m.length; ih++)
				{
					String strF = null;
					if(ih != m.length - 1)
						strF = "|";

					messageBox.appendTagged(m[ih], 0x00ff0000, strF);
				}
            }
		}
		else if(which == 2)
		{
			messageBox.appendTagged("本次获得银两 " + amount , 0x00ff0000, "|");

			String[] m = null;
			if((m = buildRewardLines(rewards, purchaseCount - 1 <= 9 ? purchaseCount - 1 : 9)) != null)
			{
				messageBox.appendTagged("另外获得\"第" + purchaseCount + "次\"购买金钱的奖励：", 0x00ff0000, "|");

				for(int ih = 0; ih < m.length; ih++)
				{
					String strF = null;
					if(ih != m.length - 1)
						strF = "|";

					messageBox.appendTagged(m[ih], 0x00ff0000, strF);
				}
            }

			messageBox.appendTagged("," + "是否继续购买？", 0x001e1e1e, null);
		}

		if(ShopScreen.spentTotal >= AppConfig.maxPayTotal && AppConfig.maxPayTotal > 0)
			messageBox.appendTagged("注：您已消费到" + AppConfig.maxPayTotal + "元，现在所有的计费点都是免费的，谢谢支持！", 0x00000000, null);
		else
        {
			short[] m = ShopScreen.findBagItem(ShopScreen.getActionId(8));
			String message = " |";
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

		messageBox.reflow("|", boxWidth - 10, 0x001e1e1e);

		scrollOffset = 0;
    }

	// reward types: 1 money, 2 item, 3 material, 4 equipment, 5 feature
	public static String[] buildRewardLines(short m[][][], int ih)
	{
		String strF[] = null;
		DataInit.loadItems();
        DataInit.loadStuff();
        Equipment.loadData();

		for(int ig = 0; m != null && ig < m[ih].length; ig++)
		{
			String str = null;
			if(m[ih][ig][0] == 1)
				str = "银两：" + m[ih][ig][1];
			else if(m[ih][ig][0] == 2)
			{
				short id = m[ih][ig][1];
				String str2 = null;
				str2 = ShopMenu.describeItem(0, id);
				str = "道具：" + str2 + GameData.itemNames[id - 1] + m[ih][ig][2] + "个";
			}
			else if(m[ih][ig][0] == 3)
			{
				short id = m[ih][ig][1];
				String str2 = null;
				str2 = ShopMenu.describeItem(2, id);
				str = "材料：" + str2 + GameData.stuffNames[id - 1] + m[ih][ig][2] + "个";
			}
			else if(m[ih][ig][0] == 4)
			{
				short id = m[ih][ig][1];
				String str2 = null;
				str2 = ShopMenu.describeItem(1, id);
				
				String str3 = null;
				str3 = Equipment.qualityPrefix(m[ih][ig][3]);
				str = "装备：" + str2 + str3 + Equipment.equipNames[id - 1] + m[ih][ig][2] + "件";
			}
			else if(m[ih][ig][0] == 5)
			{
				str = "功能：" + RewardScreen.functionNotes[m[ih][ig][1] - 1];
			}

			if(str != null)
				strF = ResourceUtil.appendString(strF, str);
		}

		return strF;
	}

	private void onPurchaseSuccess()
    {
		int gain = coinsPerBuy + bonusCoins;
		lastCoins = gain;
        GameData.money += gain;
        purchaseCount++;

        applyRewards(rewards, purchaseCount - 1 <= 9 ? purchaseCount - 1 : 9);

		ShopScreen.spentTotal += AppConfig.price;
		SaveManager.saveSlot(0);
		SaveManager.refreshSlotInfo();

		String messageText = "购买成功，已保存到第1个存档，谢谢支持！";

		GameCanvas.showDialog(messageText, 0, 4);

		layoutMessage(2, gain);
    }

	public static void applyRewards(short m[][][], int ih)
    {
		DataInit.loadItems();
        DataInit.loadStuff();
        Equipment.loadData();

		for(int ig = 0; ig < m[ih].length; ig++)
		{
	        if(m[ih][ig][0] == 1)
				GameData.money += m[ih][ig][1];
			else if(m[ih][ig][0] == 2)
			{
				GameData.addItem(m[ih][ig][1], m[ih][ig][2]);
			}
			else if(m[ih][ig][0] == 3)
			{
				GameData.addStuff(m[ih][ig][1], m[ih][ig][2]);
			}
			else if(m[ih][ig][0] == 4)
			{
				for(int ig1 = 0; ig1 < m[ih][ig][2]; ig1++)
				{
					Equipment.addEquipment(m[ih][ig][1], m[ih][ig][3]);
				}
			}
			else if(m[ih][ig][0] == 5)
			{
				switch(m[ih][ig][1])
				{
					case 1: ShopScreen.startChance = 2;	break;
					case 2: ShopScreen.startChance = 3;	break;
					case 3: ShopScreen.startChance = 4;	break;
					case 4: ShopScreen.startChance = 5;	break;
				}
			}
		}
	}

    public final void handleKeyEvent(int px, int py)
    {
        	short ai[] = new short[4];
        	ai[0] = (short)px;
        	ai[1] = (short)py;	ai[2] = ai[3] = 0;
        	if(ResourceUtil.collidesWith(ai, GameCanvas.leftSoftArea))
				handleKey(KeyCodes.leftSoftKey);
			else if(ResourceUtil.collidesWith(ai, GameCanvas.rightSoftArea))
				handleKey(KeyCodes.rightSoftKey);
    }

	private boolean sending;
	private int lastCoins = 0;

	public final void onSendResult(int i)
    {
		if(i == 0)
		{
			short actionId = ShopScreen.getActionId(8);
			ShopScreen.addBagItem(new short[]{actionId, (short)AppConfig.sendTimes, 1});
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
