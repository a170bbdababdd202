/*
 * Runs a shop screen with four modes: browsing a stock list, picking a buy amount, browsing the
 * bag grid, and picking a sell amount. The mode and category fields steer both painting and key
 * handling. drawShop paints the list or slot grid, the name and price bar, and a scrolling hint.
 * It is also the only place totalPrice is computed, so handleKey's buy and sell read the price
 * from the latest paint. Buying needs populateList to have filled the ListMenu from itemIds first,
 * while selling reads the GameData bag arrays directly; exitShop tears the screen down and
 * restores lastState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店面板 - 物品交易。
 *
 * 模式: 0=浏览商品 1=选择购买数量 2=浏览背包 3=选择出售数量
 * 类别: 0=道具 1=装备 (购买); 2=道具 3=装备 4=材料 (出售)
 */
public final class ShopPanel {
    /**
     * Shop identifier; the value 127 turns on the price markup below and swaps the no-money dialog
     * for a short tip.
     */
    byte shopId;
    /**
     * Static, so it must be set before exitShop runs; a value of 0 together with
     * unloadBeforeBattle leads to onResume instead of a state change.
     */
    static byte lastState;             // 退出时返回的状态
    /**
     * Modes 0 and 1 work on list and itemIds, modes 2 and 3 on itemPosition over the bag.
     */
    byte mode;
    /**
     * Buy categories 0 and 1 select the item or equipment tables; sell categories 2, 3 and 4 map
     * to drawSlots grid types 1, 2 and 3.
     */
    byte category;

    /**
     * IDs are 1-based: every table lookup uses the ID minus 1.
     */
    short[] itemIds = null;    // 物品 ID 列表
    /**
     * Tier odds, passed unchanged to Compound.rollTier once per equipment piece bought.
     */
    short[] rankRates = null;

    private ListMenu list;
    /**
     * Copy of list.selected, refreshed after each move in mode 0; indexes itemIds for name, price
     * and the purchase.
     */
    private short selectedIndex;
    /**
     * drawShop sets visibleRows and columns to 6 and 8 in modes 2 and 3, so these initial values
     * hold only until that paint, and handleKey's grid moves use whatever the last paint left.
     */
    private byte visibleRows = 5;
    private byte columns = 7;
    /**
     * First grid row on screen; drawSlots draws rows topRow to topRow + visibleRows - 1.
     */
    private byte topRow;
    private byte pageRow;
    /**
     * Linear cursor index into the bag grid, row * columns + col; it may point past the last
     * filled slot, which shows an empty name and no price.
     */
    private short itemPosition;
    /**
     * Units to buy or sell; reset to 1 after each completed trade or cancel.
     */
    private short amount = 1;
    /**
     * Written only by drawShop, then read by handleKey and buy, so it holds the value from the
     * most recent paint.
     */
    private int totalPrice;
    private byte lineHeight = (byte) WidgetUtil.rowHeight;
    /**
     * Flips between 0 and 2 pixels every third frame, nudging the amount arrows outward to blink.
     */
    private byte blinkOffset;

    /** 退出商店 - 返回游戏场景 */
    private static void exitShop() {
        // In battle, the battle item list and panel are rebuilt from current data; otherwise the
        // scene script is advanced with argument 0.
        if (GameCanvas.instance.scene.fightScreen != null) {
            BattleScene.buildItemList();
            BattleController.buildItemPanel();
        } else {
            GameScene.sceneScript.advance(0);
        }
        // Drops the scene's reference to this shop view.
        GameCanvas.instance.scene.shopView = null;
        // Cached resources are cleared on every device model except one specific model string.
        if (!GameConfig.model.equals("N7610")) {
            ResourceCache.clearAll();
        }
        Cleaner.cleanup();
        // Optional 200 ms pause when moreSleep is on.
        if (GameConfig.moreSleep) {
            GameCanvas.sleep(200, true);
        }
        // Restores subState to lastState, except when unloadBeforeBattle is set and lastState is
        // 0, where onResume is called instead.
        if (!GameConfig.unloadBeforeBattle || lastState != 0) {
            GameScene.subState = lastState;
        } else {
            GameCanvas.instance.scene.onResume();
        }
    }

    /** 填充列表 */
    public final void populateList(int category) {
        list = null;
        // Layout matches drawShop: padding is the info bar height, the paper panel is 230 -
        // padding - 4 tall, and the list takes that minus 7 and 35. For lineHeight 16: padding 20,
        // panel 206, list height 164.
        short padding = (short) ((int) this.lineHeight + 4);
        short width = (short) (GameCanvas.instance.getWidth() - 30);
        int height = (short) (230 - padding - 4) - 7 - 35;
        list = new ListMenu(15, 70, width, height);
        list.itemStyle = GameConfig.pansShowType;
        list.showQuantity = 0;
        // The grid's second dimension is (width - 8) / cellWidth, and setGaps splits the same
        // width by list.columns. With width 210 and cellWidth 20 this gives 202 / 20 = 10.
        int cellWidth = list.getRowsHeight(1);
        list.setGrid(7, (width - 8) / cellWidth);
        list.setGaps(WidgetUtil.rowHeight, (width - 8) / list.columns);
        list.setFocused(true);
        Image icon = null;
        int iconWidth = 0;
        int iconHeight = 0;
        int iconFrame = 0;
        int i = 0;
        // A null itemIds leaves the list empty. Only categories 0 and 1 pick tables; any other
        // category leaves names and the icon tables null.
        while (this.itemIds != null && i < this.itemIds.length) {
            String[] names = null;
            String[][] iconInfo = null;
            byte[][] iconIndex = null;
            if (category == 0) {
                names = GameData.itemNames;
                iconInfo = GameData.itemIconPaths;
                iconIndex = GameData.itemIconIndex;
            } else if (category == 1) {
                names = Equipment.equipNames;
                iconInfo = Equipment.iconInfo;
                iconIndex = Equipment.iconIndex;
            }
            // Icons load only for styles 2 and 3. iconIndex[id - 1][0] is a 1-based row of
            // iconInfo holding path, frame width and frame height as strings, and iconIndex[id -
            // 1][1] is a 1-based frame, made 0-based here.
            if (list.itemStyle > 1) {
                icon = ResourceCache.loadImage(iconInfo[iconIndex[this.itemIds[i] - 1][0] - 1][0], 1);
                iconWidth = ResourceUtil.parseInt(iconInfo[iconIndex[this.itemIds[i] - 1][0] - 1][1]);
                iconHeight = ResourceUtil.parseInt(iconInfo[iconIndex[this.itemIds[i] - 1][0] - 1][2]);
                iconFrame = iconIndex[this.itemIds[i] - 1][1] - 1;
            }
            // Style 1 adds the name only, style 2 the icon only, and style 3 both; each entry
            // carries the item ID, and other styles add nothing.
            if (list.itemStyle == 1) {
                list.addItem(names[this.itemIds[i] - 1], this.itemIds[i], 0, 1973790);
            } else if (list.itemStyle == 2) {
                list.addItem(icon, iconWidth, iconHeight, iconFrame, this.itemIds[i], 0, 1973790);
            } else if (list.itemStyle == 3) {
                list.addItem(names[this.itemIds[i] - 1], icon, iconWidth, iconHeight, iconFrame, this.itemIds[i], 0, 1973790);
            }
            i++;
        }
        // With an empty list, selected is left as ListMenu set it.
        if (list.getItemCount() > 0) {
            list.selected = 0;
        }
    }

    /**
     * In modes 0 and 1 this needs a non-empty itemIds, since the name and price are read at
     * itemIds[selectedIndex] unchecked.
     */
    public final void drawShop(Graphics graphics) {
        InGameMenu.drawFooter(graphics, GameCanvas.footerHeight, true);
        // Every third frame the arrow offset toggles.
        if (GameCanvas.instance.frameCount % 3 == 0) {
            if (blinkOffset == 0) {
                blinkOffset = 2;
            } else {
                blinkOffset = 0;
            }
        }
        // Title image centred horizontally at y 6; anchor 17 is TOP | HCENTER.
        graphics.drawImage(ResourceCache.loadImage("/gf/shop.png", 0), GameCanvas.instance.getWidth() / 2, 6, 17);
        // infoHeight is the bottom price bar; the paper panel starts at y 38 and fills 230 minus
        // the bar and a 4 px gap, and the bar sits 2 px below the panel.
        short infoHeight = (short) (this.lineHeight + 4);
        short panelHeight = (short) (230 - infoHeight - 4);
        UiPainter.drawPaperPanel(graphics, 10, 38, GameCanvas.instance.getWidth() - 20, panelHeight);
        InGameMenu.drawSlotRow(graphics, GameData.getLeader(), 47, 2, false);
        Image digits = ResourceCache.loadImage("/gf/num04.png", 0);
        short infoY = (short) (panelHeight + 38 + 2);
        UiPainter.drawPanelWithFill(graphics, 10, infoY, GameCanvas.instance.getWidth() - 20, infoHeight);
        // Modes 2 and 3 draw the bag grid; the else branch handles modes 0 and 1 with the shop
        // list.
        if (mode != 0 && mode != 1) {
            if (mode == 2 || mode == 3) {
                // These sizes stay in the fields and are what handleKey navigates with.
                visibleRows = 6;
                columns = 8;
                short gridWidth = (short) (GameCanvas.instance.getWidth() - 30);
                short gridHeight = (short) (panelHeight - 7 - 35);
                int gridType = -1;
                // Any other category gives -1, for which drawSlots uses its default count and
                // draws only the cursor frame.
                if (category == 2) {
                    gridType = 1;
                } else if (category == 3) {
                    gridType = 2;
                } else if (category == 4) {
                    gridType = 3;
                }
                drawSlots(graphics, gridType, 10, 73, gridWidth, gridHeight, visibleRows, topRow, columns, itemPosition, -4, 20);
                String[] names = null;
                short[] prices = null;
                short count = 0;
                short itemId = -1;
                // Each category picks its name table, sell-price table and filled count. Equipment
                // positions go through InGameMenu.splitItemIndex, which yields a bag index and a
                // slot index into GameData.bagSlots.
                if (category == 2) {
                    names = GameData.itemNames;
                    prices = GameData.itemSellPrices;
                    count = GameData.itemKindCount();
                    if (itemPosition < count) {
                        itemId = GameData.itemBag[itemPosition][0];
                    }
                } else if (category == 3) {
                    names = Equipment.equipNames;
                    prices = Equipment.equipSellPrices;
                    count = GameData.totalBagSlots();
                    if (itemPosition < count) {
                        short[] slot = InGameMenu.splitItemIndex(itemPosition);
                        Equipment equipment;
                        itemId = (equipment = GameData.bagSlots[slot[0]][slot[1]]).typeId;
                    }
                } else if (category == 4) {
                    names = GameData.stuffNames;
                    prices = GameData.stuffSellPrices;
                    count = GameData.stuffKindCount();
                    if (itemPosition < count) {
                        itemId = GameData.stuffBag[itemPosition][0];
                    }
                }
                graphics.setColor(1973790);
                String name = "";
                boolean hasItem = false;
                // A cursor beyond the filled count leaves the name empty and skips the amount and
                // price.
                if (itemPosition < count) {
                    name = names[itemId - 1];
                    hasItem = true;
                }
                graphics.drawString(name, 12, infoY + 3, 20);
                if (mode == 3 && hasItem) {
                    Image arrows = ResourceCache.loadImage("/gf/arrowlr.png", 0);
                    // Arrows sit 4 px after the name: the left arrow first, the amount 12 px
                    // further on, and the right arrow at +24; blinkOffset pushes both arrows
                    // outward.
                    short arrowX = (short) (12 + ResourceUtil.defaultFont.stringWidth(name) + 4);
                    ResourceUtil.drawImageTile(graphics, arrows, 5, 7, 0, arrowX - blinkOffset, infoY + (infoHeight / 2 - 3), 20, 0);
                    ResourceUtil.drawNumber(graphics, amount, arrowX + 12, infoY + (infoHeight / 2 - 3), digits, 6, 7, 17);
                    ResourceUtil.drawImageTile(graphics, arrows, 5, 7, 1, arrowX + 24 + blinkOffset, infoY + (infoHeight / 2 - 3), 24, 0);
                }
                if (hasItem) {
                    // Sell total is the table price times amount with no markup, for example 30 *
                    // 4 = 120, drawn near the right edge.
                    totalPrice = prices[itemId - 1] * amount;
                    short right = (short) (GameCanvas.instance.getWidth() - 20);
                    ResourceUtil.drawNumber(graphics, totalPrice, right + 10 - 3, infoY + (infoHeight / 2 - 3), digits, 6, 7, 24);
                }
            }
        } else {
            String[] names = null;
            short[] prices = null;
            if (category == 1) {
                names = Equipment.equipNames;
                prices = Equipment.equipBuyPrices;
            } else if (category == 0) {
                names = GameData.itemNames;
                prices = GameData.itemBuyPrices;
            }
            list.paint(graphics, true);
            graphics.setColor(1973790);
            // The ID minus 1 indexes the name and buy-price tables.
            String name = names[itemIds[selectedIndex] - 1];
            graphics.drawString(name, 12, infoY + 3, 20);
            if (mode == 1) {
                Image arrows = ResourceCache.loadImage("/gf/arrowlr.png", 0);
                short arrowX = (short) (12 + ResourceUtil.defaultFont.stringWidth(name) + 4);
                ResourceUtil.drawImageTile(graphics, arrows, 5, 7, 0, arrowX - blinkOffset, infoY + (infoHeight / 2 - 3), 20, 0);
                ResourceUtil.drawNumber(graphics, amount, arrowX + 12, infoY + (infoHeight / 2 - 3), digits, 6, 7, 17);
                ResourceUtil.drawImageTile(graphics, arrows, 5, 7, 1, arrowX + 24 + blinkOffset, infoY + (infoHeight / 2 - 3), 24, 0);
            }
            short price = prices[itemIds[selectedIndex] - 1];
            int percent = 100;
            // 特殊商店在未激活时按 150% 计价
            if (!ShopScreen.battleShopUpgraded && shopId == 127) {
                percent = 150;
            }
            // The marked-up unit price is cut to short before multiplying by amount: price 120 at
            // 150% gives 180, and amount 3 gives 540.
            totalPrice = (short) (price * percent / 100) * amount;
            short right = (short) (GameCanvas.instance.getWidth() - 20);
            ResourceUtil.drawNumber(graphics, totalPrice, right + 10 - 3, infoY + (infoHeight / 2 - 3), digits, 6, 7, 24);
        }
        // The hint is the selected slot's description when browsing the bag, a fixed instruction
        // string in the quantity modes, and name plus details when browsing the shop.
        String hint = null;
        int hintColor = -1;
        if (mode != 0 && mode != 1) {
            if (mode == 2 || mode == 3) {
                String[] details = null;
                short count = 0;
                if (category == 2) {
                    details = GameData.itemDetails;
                    count = GameData.itemKindCount();
                } else if (category == 3) {
                    count = GameData.totalBagSlots();
                } else if (category == 4) {
                    details = GameData.stuffDetails;
                    count = GameData.stuffKindCount();
                }
                if (mode == 2) {
                    if (itemPosition < count) {
                        if (category == 2) {
                            hint = details[GameData.itemBag[itemPosition][0] - 1];
                        } else if (category == 3) {
                            short[] slot = InGameMenu.splitItemIndex(itemPosition);
                            Equipment equipment = GameData.bagSlots[slot[0]][slot[1]];
                            // Equipment hints take their colour from qualityColors at quality - 1;
                            // other hints fall back to 0.
                            hintColor = Equipment.qualityColors[equipment.quality - 1];
                            hint = equipment.getDescription();
                        } else if (category == 4) {
                            hint = details[GameData.stuffBag[itemPosition][0] - 1];
                        }
                    } else {
                        // An empty slot gets a single space rather than null.
                        hint = " ";
                    }
                } else if (mode == 3) {
                    hint = "\u5de6\u53f3\u952e\u8bbe\u7f6e\u51fa\u552e\u6570\u91cf\uff0c\u786e\u5b9a\u952e\u548c\u5de6\u8f6f\u952e\u51fa\u552e\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de";
                }
            }
        } else {
            String[] names = null;
            String[] details = null;
            if (category == 1) {
                names = Equipment.equipNames;
                details = Equipment.equipDetails;
            } else if (category == 0) {
                names = GameData.itemNames;
                details = GameData.itemDetails;
            }
            if (mode == 0) {
                // Mode 0 joins the name and details with a separator character.
                hint = new StringBuffer().append(names[itemIds[selectedIndex] - 1]).append("\uff0c")
                        .append(details[itemIds[selectedIndex] - 1]).toString();
            } else if (mode == 1) {
                hint = "\u5de6\u53f3\u952e\u8bbe\u7f6e\u8d2d\u4e70\u6570\u91cf\uff0c\u786e\u5b9a\u952e\u548c\u5de6\u8f6f\u952e\u8d2d\u4e70\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de";
            }
        }
        // The hint box spans the screen width minus 6, is two rows tall and ends 3 px above the
        // bottom; the text starts at x 19 and is 32 px narrower.
        short boxWidth = (short) (GameCanvas.instance.getWidth() - 6);
        short boxHeight = (short) (WidgetUtil.rowHeight << 1);
        short boxY = (short) (GameCanvas.instance.getHeight() - boxHeight - 3);
        // -1 means no colour was chosen, so colour 0 is used.
        if (hintColor == -1) {
            hintColor = 0;
        }
        WidgetUtil.drawScrollingText(graphics, hint, hintColor, 19, boxY, boxWidth - 32, boxHeight, 10, 1, false);
        GameCanvas.drawLeftSoftKey(graphics);
        GameCanvas.drawRightSoftKey(graphics);
    }

    /**
     * Dispatches on mode. Key 8 and the left soft key confirm, and the right soft key goes back or
     * exits. In the quantity modes key 2 lowers the amount and key 5 raises it; in mode 2, keys 1,
     * 6, 2 and 5 move up, down, left and right.
     */
    public final void handleKey(int key) {
        // Runs on every key before the mode dispatch.
        GameData.resetScroll();
        if (mode == 0) {
            if (key == KeyCodes.leftSoftKey || key == 8) {
                mode = 1;
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                exitShop();
                return;
            }
            // In mode 0, keys 1 and 2 both move the list up and keys 6 and 5 both move it down,
            // and selectedIndex copies list.selected after each move.
            if (key == 1) {
                list.moveUp(true);
                selectedIndex = (byte) list.selected;
                return;
            }
            if (key == 6) {
                list.moveDown(true);
                selectedIndex = (byte) list.selected;
                return;
            }
            if (key == 2) {
                list.moveUp(true);
                selectedIndex = (byte) list.selected;
                return;
            }
            if (key == 5) {
                list.moveDown(true);
                selectedIndex = (byte) list.selected;
                return;
            }
        } else if (mode == 1) {
            // Purchase checks run in order. First, money is checked against totalPrice. For items,
            // the stack cap follows (owning 95 with cap 99 and buying 5 gives 100, which is
            // refused), then a free kind slot if the item is not yet owned. For equipment, the bag
            // must fit amount more pieces. Each failure shows a tip and stays in mode 1.
            if (key == KeyCodes.leftSoftKey || key == 8) {
                if (GameData.money >= totalPrice) {
                    if (category == 0 && GameData.countItem(itemIds[selectedIndex]) + amount > GameData.itemCap) {
                        GameCanvas.instance.showTip(new StringBuffer().append("\u53e0\u52a0\u5df2\u8d85").append(GameData.itemCap).toString());
                        return;
                    }
                    if (category == 0 && GameData.itemKindCount() >= GameData.itemBoxSum && GameData.countItem(itemIds[selectedIndex]) <= 0) {
                        GameCanvas.instance.showTip("\u9053\u5177\u683c\u4e0d\u591f");
                        return;
                    }
                    if (category == 1 && GameData.totalBagSlots() + amount > GameData.equipBoxSum) {
                        GameCanvas.instance.showTip("\u88c5\u5907\u683c\u4e0d\u591f");
                        return;
                    }
                    buy();
                    return;
                }
                // When money is short, shop 127 shows a tip and other shops show the shared
                // no-money dialog.
                if (shopId == 127) {
                    GameCanvas.instance.showTip("\u91d1\u94b1\u4e0d\u591f");
                    return;
                }
                GameCanvas.showDialog(GameCanvas.noMoneyTip, 1, 4);
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                mode = 0;
                amount = 1;
                return;
            }
            // The amount stays at least 1.
            if (key == 2) {
                if (amount > 1) {
                    amount--;
                    return;
                }
            } else if (key == 5) {
                amount++;
                return;
            }
        } else if (mode == 2) {
            // The sell amount mode opens only when the cursor is on a filled slot.
            if (key == KeyCodes.leftSoftKey || key == 8) {
                short count = 0;
                if (category == 2) {
                    count = GameData.itemKindCount();
                } else if (category == 3) {
                    count = GameData.totalBagSlots();
                } else if (category == 4) {
                    count = GameData.stuffKindCount();
                }
                if (itemPosition < count) {
                    mode = 3;
                }
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                exitShop();
                return;
            }
            if (key == 1) {
                // Up moves the cursor one row while it is below the top visible row; on the top
                // visible row it scrolls by lowering topRow, and at row 0 it does nothing.
                if (splitIndex(itemPosition, columns, 0) > topRow) {
                    itemPosition -= columns;
                    pageRow--;
                    return;
                }
                if (topRow > 0) {
                    itemPosition -= columns;
                    topRow--;
                    return;
                }
            } else if (key == 6) {
                // Down uses the category's total capacity to know how many grid rows exist.
                short capacity = GameData.itemBoxSum;
                if (category == 2) {
                    capacity = GameData.itemBoxSum;
                } else if (category == 3) {
                    capacity = GameData.equipBoxSum;
                } else if (category == 4) {
                    capacity = GameData.stuffBoxSum;
                }
                // On the last visible row the view scrolls only if rows remain below. With
                // capacity 60 and 8 columns, rowCount is 8: at topRow 0, cursor 45 (row 5) moves
                // to 53 and topRow becomes 1, but at topRow 2, 2 + 6 is not below 8, so nothing
                // happens.
                if (splitIndex(itemPosition, columns, 0) >= topRow + visibleRows - 1) {
                    if (topRow + visibleRows < rowCount(capacity, columns)) {
                        itemPosition += columns;
                        topRow++;
                    }
                    return;
                }
                itemPosition += columns;
                pageRow++;
            } else if (key == 2) {
                // Left and right stop at column 0 and column columns - 1, read with splitIndex
                // part 1.
                if (splitIndex(itemPosition, columns, 1) != 0) {
                    itemPosition--;
                    return;
                }
            } else if (key == 5 && splitIndex(itemPosition, columns, 1) != columns - 1) {
                itemPosition++;
                return;
            }
        } else if (mode == 3) {
            if (key == KeyCodes.leftSoftKey || key == 8) {
                // Only a positive total sells; a zero total, from a zero sell price, shows a fixed
                // message and sells nothing.
                if (totalPrice > 0) {
                    // An equipment sale removes the whole piece, with removeAt's returned array
                    // stored back in place. Items and stuff are removed by ID and amount, each
                    // guarded by the filled count.
                    if (category == 3) {
                        short[] slot;
                        if ((slot = InGameMenu.splitItemIndex(itemPosition)) != null) {
                            GameData.bagSlots[slot[0]] = Equipment.removeAt(GameData.bagSlots[slot[0]], slot[1]);
                        }
                    } else if (category == 2) {
                        if (itemPosition < GameData.itemKindCount()) {
                            GameData.removeItem(GameData.itemBag[itemPosition][0], amount);
                        }
                    } else if (category == 4 && itemPosition < GameData.stuffKindCount()) {
                        GameData.removeStuff(GameData.stuffBag[itemPosition][0], amount);
                    }
                    // Money rises by the total from the last paint, then the screen returns to
                    // browsing the bag.
                    GameData.money += totalPrice;
                    amount = 1;
                    mode = 2;
                    return;
                }
                GameCanvas.showMessage("\u4efb\u52a1\u7269\u54c1\u4e0d\u80fd\u51fa\u552e\uff01", 1);
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                mode = 2;
                amount = 1;
                return;
            }
            if (key == 2) {
                if (amount > 1) {
                    amount--;
                    return;
                }
            } else if (key == 5) {
                // The sell amount is capped at 1 for equipment, at the owned count for items and
                // stuff, and at 99 otherwise. Mode 3 is entered only on a filled slot, so these
                // bag lookups read a valid row.
                short maxAmount = 99;
                if (category == 3) {
                    maxAmount = 1;
                } else if (category == 2) {
                    maxAmount = (short) GameData.countItem(GameData.itemBag[itemPosition][0]);
                } else if (category == 4) {
                    maxAmount = (short) GameData.countStuff(GameData.stuffBag[itemPosition][0]);
                }
                if (amount < maxAmount) {
                    amount++;
                }
            }
        }
    }

    /**
     * Reached only after handleKey's money and capacity checks pass.
     */
    private void buy() {
        if (category == 1) {
            // Each equipment piece is added separately with its own tier roll; items are added in
            // one call with the full amount.
            for (int i = 0; i < amount; i++) {
                Equipment.addEquipment(itemIds[selectedIndex], Compound.rollTier(rankRates));
            }
        } else if (category == 0) {
            GameData.addItem(itemIds[selectedIndex], amount);
        }
        // Deducts the total from the last paint and returns to mode 0 with amount 1.
        GameData.money -= totalPrice;
        amount = 1;
        mode = 0;
    }

    /**
     * Draws rows topRow to topRow + rows - 1 of a grid of 18 px cells, the cursor frame at linear
     * index cursor, and a scrollbar when the bag has more rows than fit; type 1, 2 or 3 selects
     * items, equipment or stuff.
     */
    public static void drawSlots(Graphics graphics, int type, int x, int y, int width, int height, int rows, int topRow,
            int columns, int cursor, int barOffset, int barMargin) {
        // The inner area is inset 6 px at left and top and 14 px at right. In spacing, [0] is the
        // leading margin, [1] the gap between columns and [2] the gap between rows.
        short left = (short) (x + 6);
        short top = (short) (y + 6);
        short innerWidth = (short) (width - 6 - 14);
        short innerHeight = (short) (height - 12);
        byte[] spacing = UiPainter.layoutGrid(graphics, left, top, innerWidth, innerHeight, rows, columns, 18, 18, 1, false);
        Image digits = ResourceCache.loadImage("/gf/num04.png", 0);
        // For any other type the count defaults to 60 and the total rows equal the visible rows,
        // so no scrollbar is drawn.
        short count = 60;
        byte totalRows = (byte) rows;
        if (type == 1) {
            count = GameData.itemKindCount();
            totalRows = rowCount(GameData.itemBoxSum, columns);
        } else if (type == 2) {
            count = GameData.totalBagSlots();
            totalRows = rowCount(GameData.equipBoxSum, columns);
        } else if (type == 3) {
            count = GameData.stuffKindCount();
            totalRows = rowCount(GameData.stuffBoxSum, columns);
        }
        for (int row = topRow; row < topRow + rows; row++) {
            for (int col = 0; col < columns; col++) {
                // The cursor frame is drawn 2 px up and left of the cell so it surrounds the icon.
                if (columns * row + col == cursor) {
                    graphics.drawImage(ResourceCache.loadImage("/gf/csbox.png", 0), left + spacing[0] + (18 + spacing[1]) * col - 2,
                            top + spacing[0] + (18 + spacing[2]) * (row - topRow) - 2, 20);
                }
                // Only indexes below the filled count draw content.
                if (columns * row + col < count) {
                    // Icon lookups use the same 1-based scheme as populateList, and the stack
                    // count is drawn at the cell's lower right, 18 px from its origin.
                    if (type == 1) {
                        String path = GameData.itemIconPaths[GameData.itemIconIndex[GameData.itemBag[columns * row + col][0] - 1][0] - 1][0];
                        short frameWidth = (short) ResourceUtil.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[GameData.itemBag[columns * row + col][0] - 1][0] - 1][1]);
                        short frameHeight = (short) ResourceUtil.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[GameData.itemBag[columns * row + col][0] - 1][0] - 1][2]);
                        short frame = (short) (GameData.itemIconIndex[GameData.itemBag[columns * row + col][0] - 1][1] - 1);
                        ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(path, 0), frameWidth, frameHeight, frame, left + spacing[0] + (18 + spacing[1]) * col + 1,
                                top + spacing[0] + (18 + spacing[2]) * (row - topRow) + 1, 20, 0);
                        ResourceUtil.drawNumber(graphics, GameData.itemBag[columns * row + col][1], left + spacing[0] + (18 + spacing[1]) * col + 18,
                                top + spacing[0] + 1 + (18 + spacing[2]) * (row - topRow) + 18, digits, 6, 7, 40);
                    } else if (type == 2) {
                        // Equipment cells draw nothing when splitItemIndex returns null or the
                        // slot is empty, and they never show a count.
                        short[] slot = InGameMenu.splitItemIndex(columns * row + col);
                        Equipment equipment = null;
                        if (slot != null) {
                            equipment = GameData.bagSlots[slot[0]][slot[1]];
                        }
                        if (equipment != null) {
                            String path = Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][0];
                            short frameWidth = (short) ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][1]);
                            short frameHeight = (short) ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][2]);
                            short frame = (short) (Equipment.iconIndex[equipment.typeId - 1][1] - 1);
                            ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(path, 0), frameWidth, frameHeight, frame, left + spacing[0] + (18 + spacing[1]) * col + 1,
                                    top + spacing[0] + (18 + spacing[2]) * (row - topRow) + 1, 20, 0);
                        }
                    } else if (type == 3) {
                        String path = GameData.stuffIconPaths[GameData.stuffIconIndex[GameData.stuffBag[columns * row + col][0] - 1][0] - 1][0];
                        short frameWidth = (short) ResourceUtil.parseInt(GameData.stuffIconPaths[GameData.stuffIconIndex[GameData.stuffBag[columns * row + col][0] - 1][0] - 1][1]);
                        short frameHeight = (short) ResourceUtil.parseInt(GameData.stuffIconPaths[GameData.stuffIconIndex[GameData.stuffBag[columns * row + col][0] - 1][0] - 1][2]);
                        short frame = (short) (GameData.stuffIconIndex[GameData.stuffBag[columns * row + col][0] - 1][1] - 1);
                        ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(path, 0), frameWidth, frameHeight, frame, left + spacing[0] + (18 + spacing[1]) * col + 1,
                                top + spacing[0] + (18 + spacing[2]) * (row - topRow) + 1, 20, 0);
                        ResourceUtil.drawNumber(graphics, GameData.stuffBag[columns * row + col][1], left + spacing[0] + (18 + spacing[1]) * col + 18,
                                top + spacing[0] + 1 + (18 + spacing[2]) * (row - topRow) + 18, digits, 6, 7, 40);
                    }
                }
            }
        }
        // 行数超过可见行数时绘制滚动条
        if (totalRows > rows) {
            // Bar size and position are percentages: 6 visible of 10 total rows gives 60, and
            // topRow 2 of the 4 scrollable rows gives 50. This runs only when totalRows > rows, so
            // the divisor is never zero.
            short barSize = (short) (rows * 100 / totalRows);
            short barPosition = (short) (topRow * 100 / (totalRows - rows));
            WidgetUtil.drawVerticalScrollBar(graphics, left + innerWidth + 2 + barOffset, top + barMargin / 2, innerHeight - barMargin, 3542542, 16771948, barSize, barPosition, 2);
        }
    }

    /** part 为 0 时返回行号, 为 1 时返回列号 */
    public static byte splitIndex(int index, int columns, int part) {
        // For index 17 and 7 columns, part 0 gives 17 / 7 = 2 and part 1 gives 17 % 7 = 3; any
        // other part gives -1.
        if (part == 0) {
            return (byte) (index / columns);
        }
        if (part == 1) {
            return (byte) (index % columns);
        }
        return -1;
    }

    /** 向上取整的行数 */
    public static byte rowCount(int total, int columns) {
        // Ceiling division: 30 slots over 7 columns is 4 full rows with remainder 2, so 5 rows; a
        // total of 0 gives 0.
        byte rows = (byte) (total / columns);
        if (total % columns > 0) {
            rows++;
        }
        return rows;
    }
}
