/**
 * Lists spending-threshold rewards read from a text resource, shows the details of one, and lets
 * the player claim it once the recorded shop spending reaches that threshold. loadConfig must run
 * before any input, because it fills menuItems and rewardTable and builds the menu. handlePointer
 * turns taps into the key codes that handleKey takes; an open dialog takes all input first,
 * otherwise state 0 browses the list and state 1 shows the details. Claims are kept as threshold
 * values in the static claimedRewards array and saved after each claim.
 */
public final class RewardScreen {
    /**
     * 0 while browsing the list, 1 while the detail panel for selectedIndex is shown.
     */
    public byte state;
    /**
     * Each row holds the label at [0] and the threshold as a decimal string at [1]; row i pairs
     * with rewardTable[i].
     */
    String[][] menuItems;
    ListMenu menu;
    short selectedIndex;
    static String[] functionNotes;
    short left;
    short top;
    short width;
    short height;
    /**
     * Set only in the constructor, so it uses the constructor's height even after buildMenu
     * resizes the screen; it limits scrolling down in the detail panel.
     */
    short visibleRows;

    /**
     * Index of the first shown line of infoPanel; showRewardInfo resets it to 0.
     */
    short scrollOffset;
    RichText infoPanel;

    /**
     * Claims are stored by threshold value, not by row, so two rows with the same threshold share
     * one claimed status.
     */
    static short[] claimedRewards;
    private short[][][] rewardTable;

    DialogBox dialog;
    boolean dialogOpen;

    public RewardScreen() {
        this.left = (short) 10;
        this.top = (short) (6 + WidgetUtil.rowHeight + 2);
        this.width = (short) (GameCanvas.instance.screenWidth - (this.left << 1));
        this.height = (short) ((GameCanvas.instance.screenHeight - this.top) - WidgetUtil.rowHeight);
        this.height = (short) (this.height - 17);
        this.height = (short) (this.height + 6);
        // Rows of the info text that fit after a 4-pixel inset, rounded down by integer division.
        this.visibleRows = (short) ((this.height - 4) / WidgetUtil.rowHeight);
    }

    public final void loadConfig() {
        if (DataInit.rewardText == null) {
            String data = ResourceUtil.readText("/bin/totalpay.txt");
            DataInit.rewardText = data;
        }
        // Rows come from the text between "menu:" and "end", with fields split on "=".
        this.menuItems = ResourceUtil.readStringMatrix(DataInit.rewardText, "menu:", "end", "=");
        this.rewardTable = new short[this.menuItems.length][][];
        for (int i = 0; i < this.menuItems.length; i++) {
            // Reward blocks are keyed one-based, so row 0 reads the block that starts with "1{".
            this.rewardTable[i] = ResourceUtil.readShortMatrix(DataInit.rewardText, (i + 1) + "{", "}", "");
        }
        functionNotes = ResourceUtil.readStrings(DataInit.rewardText, "functionNote:", "end", "=");
        buildMenu();
        Cleaner.collect();
    }

    private void buildMenu() {
        // Replaces the top and height set in the constructor before the menu is sized.
        this.top = (short) 38;
        this.height = (short) (GameCanvas.instance.screenHeight - this.top);
        this.height = (short) (this.height - GameCanvas.footerHeight);
        this.height = (short) (this.height - 7);
        this.menu = new ListMenu(this.left, this.top, this.width, this.height);
        this.menu.itemStyle = (byte) 1;
        this.menu.showQuantity = (byte) 0;
        // A null menuItems leaves the menu empty, and the selection is then not set below.
        for (int i = 0; this.menuItems != null && i < this.menuItems.length; i++) {
            if (this.menu.itemStyle == (byte) 1) {
                // Mark rewards whose spending threshold is reached as claimed or unclaimed
                String suffix = "";
                // Integer.parseInt throws NumberFormatException if the threshold field is not a
                // number.
                int threshold = Integer.parseInt(this.menuItems[i][1]);
                // Rows below the threshold get no suffix at all.
                if (ShopScreen.spentTotal >= threshold) {
                    if (ResourceUtil.containsShort(claimedRewards, threshold)) {
                        suffix = "（已领取）";
                    } else {
                        suffix = "（未领取）";
                    }
                }
                this.menu.addItem(this.menuItems[i][0] + suffix, i, 1, 255);
            }
        }
        // One column, and as many rows as whole rowGap steps fit in height.
        this.menu.setGrid(this.height / this.menu.rowGap, 1);
        this.menu.setGaps(WidgetUtil.rowHeight, (this.width - 6) / this.menu.columns);
        this.menu.setFocused(true);
        if (this.menu.getItemCount() > 0) {
            this.menu.selected = (short) 0;
        }
    }

    protected final void handleKey(int keyCode) {
        // While the dialog flag is set, no key reaches the list or the detail view.
        if (this.dialogOpen) {
            if (this.dialog != null && this.dialog.visible) {
                if (keyCode == 1) {
                    this.dialog.scrollUp();
                } else if (keyCode == 6) {
                    this.dialog.scrollDown();
                } else if (keyCode == KeyCodes.leftSoftKey || keyCode == 8) {
                    // A type 0 dialog pages down on confirm and closes only once it is scrolled to
                    // the end.
                    if (this.dialog.type == (byte) 0) {
                        if (this.dialog.isAtEnd()) {
                            this.closeDialog();
                            return;
                        } else {
                            this.dialog.scrollDown();
                            return;
                        }
                    } else if (this.dialog.type == (byte) 1) {
                        this.closeDialog();
                    }
                } else if (keyCode == KeyCodes.rightSoftKey) {
                    this.closeDialog();
                }
            }
        } else if (this.state == (byte) 0) {
            if (keyCode == 8 || keyCode == KeyCodes.leftSoftKey) {
                showRewardInfo();
                this.state = (byte) 1;
            } else if (keyCode == KeyCodes.rightSoftKey) {
                // Dropping giftView and setting subState 6 leaves this screen.
                GameCanvas.instance.scene.giftView = null;
                GameScene.subState = (short) 6;
                if (!GameConfig.model.equals("N7610")) {
                    ResourceCache.clearAll();
                }
                Cleaner.collect();
                if (GameConfig.moreSleep) {
                    GameCanvas.sleep(200, true);
                }
            } else if (keyCode == 1) {
                this.menu.moveUp(true);
                this.selectedIndex = this.menu.selected;
            } else if (keyCode == 6) {
                this.menu.moveDown(true);
                this.selectedIndex = this.menu.selected;
            }
        } else if (this.state == (byte) 1) {
            if (keyCode == KeyCodes.rightSoftKey) {
                this.state = (byte) 0;
            } else if (keyCode == 8 || keyCode == KeyCodes.leftSoftKey) {
                int threshold = ResourceUtil.parseInt(this.menuItems[this.selectedIndex][1]);
                if (ShopScreen.spentTotal < threshold) {
                    showDialog("抱歉！您的消费未达到该奖励，谢谢支持！", (byte) 0);
                } else if (ResourceUtil.containsShort(claimedRewards, threshold)) {
                    showDialog("抱歉！您已经领取了该奖励哦，谢谢支持！", (byte) 0);
                } else {
                    // Rewards are applied before the claim is recorded; the check below stops a
                    // duplicate threshold from being appended.
                    BuyMoneyScreen.applyRewards(this.rewardTable, this.selectedIndex);
                    if (!ResourceUtil.containsShort(claimedRewards, threshold)) {
                        claimedRewards = ResourceUtil.appendShort(claimedRewards, threshold);
                        // The menu is rebuilt so the row label shows the claimed suffix, which
                        // resets the selection to 0, so the next line restores it.
                        buildMenu();
                        this.menu.selected = this.selectedIndex;
                        // Saves to slot 0, which matches the message that names the first record.
                        SaveManager.saveSlot(0);
                        SaveManager.saveShopState();
                    }
                    showDialog("该奖励领取成功，谢谢支持，已保存到第一个记录。", (byte) 0);
                    // Rebuilds the panel so its status line now reads as claimed.
                    showRewardInfo();
                }
            } else if ((keyCode == 1 || keyCode == 6) && this.infoPanel != null) {
                if (this.infoPanel.getLineCount() > 0) {
                    if (keyCode == 1) {
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = (short) (this.scrollOffset - 1);
                        }
                    } else {
                        short lineCount = (short) this.infoPanel.getLineCount();
                        if (lineCount - (this.scrollOffset + 1) > this.visibleRows - 1 && this.scrollOffset + 1 < lineCount) {
                            this.scrollOffset = (short) (this.scrollOffset + 1);
                        }
                    }
                }
            }
        }
    }

    public final void handlePointer(int x, int y) {
        if (this.dialogOpen) {
            // A hit result of 2 acts as the right soft key and 1 as the left; any other result, or
            // no dialog, is sent as key 8.
            byte hit = (byte) 0;
            if (this.dialog != null) {
                hit = this.dialog.hitTest(x, y);
            }
            if (hit == 2) {
                handleKey(KeyCodes.rightSoftKey);
            } else if (hit == 1) {
                handleKey(KeyCodes.leftSoftKey);
            } else {
                handleKey(8);
            }
        } else if (ResourceUtil.collidesWith(new short[]{(short) x, (short) y, (short) 0, (short) 0}, GameCanvas.leftSoftArea)) {
            handleKey(KeyCodes.leftSoftKey);
        } else if (ResourceUtil.collidesWith(new short[]{(short) x, (short) y, (short) 0, (short) 0}, GameCanvas.rightSoftArea)) {
            handleKey(KeyCodes.rightSoftKey);
        }
    }

    private void showRewardInfo() {
        if (this.infoPanel != null) {
            this.infoPanel.clear();
        } else {
            this.infoPanel = new RichText();
        }
        String[] lines = BuyMoneyScreen.buildRewardLines(this.rewardTable, this.selectedIndex);
        if (lines != null) {
            this.infoPanel.appendTagged(new StringBuffer().append("为了感谢您对本游戏的支持，特对您推行大赠送，消费达").append(this.menuItems[this.selectedIndex][1]).append("元，奖励：").toString(), 255, "|");
            for (int i = 0; i < lines.length; i++) {
                String separator = null;
                // The last reward line gets no separator, so the status text follows it directly.
                if (i != lines.length - 1) {
                    separator = "|";
                }
                this.infoPanel.appendTagged(lines[i], 16711680, separator);
            }
        }
        // Stays empty when spending is below the threshold.
        String status = "";
        int threshold = ResourceUtil.parseInt(this.menuItems[this.selectedIndex][1]);
        if (ShopScreen.spentTotal >= threshold) {
            if (!ResourceUtil.containsShort(claimedRewards, threshold)) {
                status = ",请领取！";
            } else {
                status = "（已领取）";
            }
        }
        this.infoPanel.appendTagged(status, 1973790, null);
        // Wraps the tagged text at "|" separators to the screen width minus 10.
        this.infoPanel.reflow("|", this.width - 10, 1973790);
        this.scrollOffset = (short) 0;
    }

    private void showDialog(String message, byte type) {
        this.dialogOpen = true;
        if (this.dialog == null) {
            this.dialog = new DialogBox();
        }
        // Places the dialog's top two rows above the screen middle; the height set below is four
        // rows plus 10, which centres it roughly.
        this.dialog.setPosition(10, (GameCanvas.instance.screenHeight / 2) - (2 * WidgetUtil.rowHeight));
        this.dialog.setSize(GameCanvas.instance.screenWidth - (2 * this.dialog.margin), (4 * WidgetUtil.rowHeight) + 10);
        this.dialog.setText(message, 0);
    }

    private void closeDialog() {
        this.dialogOpen = false;
        // The next showDialog builds a new box; state is left unchanged, so input returns to the
        // view that opened the dialog.
        this.dialog = null;
    }
}
