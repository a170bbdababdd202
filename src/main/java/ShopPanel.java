import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店面板 - 物品交易。
 *
 * 模式: 0=浏览商品 1=选择购买数量 2=浏览背包 3=选择出售数量
 * 类别: 0=道具 1=装备 (购买); 2=道具 3=装备 4=材料 (出售)
 */
public final class ShopPanel {
    byte discountLevel;
    static byte lastState;             // 退出时返回的状态
    byte mode;
    byte category;

    short[] itemIds = null;    // 物品 ID 列表
    short[] itemSlots = null;

    private ListMenu list;
    private short selectedIndex;
    private byte visibleRows = 5;
    private byte columns = 7;
    private byte quantity;
    private byte overflowCount;
    private short itemPosition;
    private short amount = 1;
    private int totalPrice;
    private byte lineHeight = (byte) WidgetUtil.rowHeight;
    private byte blinkOffset;

    /** 退出商店 - 返回游戏场景 */
    private static void exitShop() {
        if (GameCanvas.instance.scene.fightScreen != null) {
            BattleScene.buildItemList();
            BattleController.buildItemPanel();
        } else {
            GameScene.sceneScript.advance(0);
        }
        GameCanvas.instance.scene.shopView = null;
        if (!GameConfig.model.equals("N7610")) {
            ResourceCache.clearAll();
        }
        Cleaner.cleanup();
        if (GameConfig.moreSleep) {
            GameCanvas.sleep(200, true);
        }
        if (!GameConfig.unloadBeforeBattle || lastState != 0) {
            GameScene.subState = lastState;
        } else {
            GameCanvas.instance.scene.onResume();
        }
    }

    /** 填充列表 */
    public final void populateList(int category) {
        list = null;
        short padding = (short) ((int) this.lineHeight + 4);
        short width = (short) (GameCanvas.instance.getWidth() - 30);
        int height = (short) (230 - padding - 4) - 7 - 35;
        list = new ListMenu(15, 70, width, height);
        list.styleA = GameConfig.pansShowType;
        list.styleB = 0;
        int cellWidth = list.cellWidth(1);
        list.setMetrics(7, (width - 8) / cellWidth);
        list.setSpacing(WidgetUtil.rowHeight, (width - 8) / list.columns);
        list.layout(true);
        Image icon = null;
        int sizeX = 0;
        int sizeY = 0;
        int regionIndex = 0;
        int i = 0;
        while (this.itemIds != null && i < this.itemIds.length) {
            String[] names = null;
            String[][] descriptions = null;
            byte[][] iconPaths = null;
            if (category == 0) {
                names = GameData.itemNames;
                descriptions = GameData.itemDescriptions;
                iconPaths = GameData.itemPrices;
            } else if (category == 1) {
                names = Equipment.equipNames;
                descriptions = Equipment.equipTexts;
                iconPaths = Equipment.equipSizes;
            }
            if (list.styleA > 1) {
                icon = ResourceCache.loadImage(descriptions[iconPaths[this.itemIds[i] - 1][0] - 1][0], 1);
                sizeX = ResourceUtil.parseInt(descriptions[iconPaths[this.itemIds[i] - 1][0] - 1][1]);
                sizeY = ResourceUtil.parseInt(descriptions[iconPaths[this.itemIds[i] - 1][0] - 1][2]);
                regionIndex = iconPaths[this.itemIds[i] - 1][1] - 1;
            }
            if (list.styleA == 1) {
                list.addText(names[this.itemIds[i] - 1], this.itemIds[i], 0, 1973790);
            } else if (list.styleA == 2) {
                list.addImage(icon, sizeX, sizeY, regionIndex, this.itemIds[i], 0, 1973790);
            } else if (list.styleA == 3) {
                list.addImageText(names[this.itemIds[i] - 1], icon, sizeX, sizeY, regionIndex, this.itemIds[i], 0, 1973790);
            }
            i++;
        }
        if (list.itemCount() > 0) {
            list.selected = 0;
        }
    }

    public final void drawShop(Graphics graphics) {
        UiPainter.drawPaperBackground(graphics, GameCanvas.footerHeight, true);
        if (GameCanvas.instance.frameCount % 3 == 0) {
            if (blinkOffset == 0) {
                blinkOffset = 2;
            } else {
                blinkOffset = 0;
            }
        }
        graphics.drawImage(ResourceCache.loadImage("/gf/shop.png", 0), GameCanvas.instance.getWidth() / 2, 6, 17);
        short infoHeight = (short) (this.lineHeight + 4);
        short panelHeight = (short) (230 - infoHeight - 4);
        UiPainter.drawPaperPanel(graphics, 10, 38, GameCanvas.instance.getWidth() - 20, panelHeight);
        UiPainter.drawHeader(graphics, GameData.headerInfo(), 47, 2, false);
        Image digits = ResourceCache.loadImage("/gf/num04.png", 0);
        short infoY = (short) (panelHeight + 38 + 2);
        UiPainter.drawPanelWithFill(graphics, 10, infoY, GameCanvas.instance.getWidth() - 20, infoHeight);
        if (mode != 0 && mode != 1) {
            if (mode == 2 || mode == 3) {
                visibleRows = 6;
                columns = 8;
                short gridWidth = (short) (GameCanvas.instance.getWidth() - 30);
                short gridHeight = (short) (panelHeight - 7 - 35);
                int gridType = -1;
                if (category == 2) {
                    gridType = 1;
                } else if (category == 3) {
                    gridType = 2;
                } else if (category == 4) {
                    gridType = 3;
                }
                drawSlots(graphics, gridType, 10, 73, gridWidth, gridHeight, visibleRows, quantity, columns, itemPosition, -4, 20);
                String[] names = null;
                short[] prices = null;
                short count = 0;
                short itemId = -1;
                if (category == 2) {
                    names = GameData.itemNames;
                    prices = GameData.itemSellPrices;
                    count = GameData.bagItemCount();
                    if (itemPosition < count) {
                        itemId = GameData.itemBag[itemPosition][0];
                    }
                } else if (category == 3) {
                    names = Equipment.equipNames;
                    prices = Equipment.equipSellPrices;
                    count = GameData.equipCount();
                    if (itemPosition < count) {
                        short[] slot = UiPainter.equipSlotOf(itemPosition);
                        Equipment equipment;
                        itemId = (equipment = GameData.equipPages[slot[0]][slot[1]]).id;
                    }
                } else if (category == 4) {
                    names = GameData.materialNames;
                    prices = GameData.materialSellPrices;
                    count = GameData.materialCount();
                    if (itemPosition < count) {
                        itemId = GameData.materialBag[itemPosition][0];
                    }
                }
                graphics.setColor(1973790);
                String name = "";
                boolean hasItem = false;
                if (itemPosition < count) {
                    name = names[itemId - 1];
                    hasItem = true;
                }
                graphics.drawString(name, 12, infoY + 3, 20);
                if (mode == 3 && hasItem) {
                    Image arrows = ResourceCache.loadImage("/gf/arrowlr.png", 0);
                    short arrowX = (short) (12 + ResourceUtil.font.stringWidth(name) + 4);
                    ResourceUtil.drawFrame(graphics, arrows, 5, 7, 0, arrowX - blinkOffset, infoY + (infoHeight / 2 - 3), 20, 0);
                    ResourceUtil.drawNumber(graphics, amount, arrowX + 12, infoY + (infoHeight / 2 - 3), digits, 6, 7, 17);
                    ResourceUtil.drawFrame(graphics, arrows, 5, 7, 1, arrowX + 24 + blinkOffset, infoY + (infoHeight / 2 - 3), 24, 0);
                }
                if (hasItem) {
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
            list.draw(graphics, true);
            graphics.setColor(1973790);
            String name = names[itemIds[selectedIndex] - 1];
            graphics.drawString(name, 12, infoY + 3, 20);
            if (mode == 1) {
                Image arrows = ResourceCache.loadImage("/gf/arrowlr.png", 0);
                short arrowX = (short) (12 + ResourceUtil.font.stringWidth(name) + 4);
                ResourceUtil.drawFrame(graphics, arrows, 5, 7, 0, arrowX - blinkOffset, infoY + (infoHeight / 2 - 3), 20, 0);
                ResourceUtil.drawNumber(graphics, amount, arrowX + 12, infoY + (infoHeight / 2 - 3), digits, 6, 7, 17);
                ResourceUtil.drawFrame(graphics, arrows, 5, 7, 1, arrowX + 24 + blinkOffset, infoY + (infoHeight / 2 - 3), 24, 0);
            }
            short price = prices[itemIds[selectedIndex] - 1];
            int percent = 100;
            // 特殊商店在未激活时按 150% 计价
            if (!Billing.activated && discountLevel == 127) {
                percent = 150;
            }
            totalPrice = (short) (price * percent / 100) * amount;
            short right = (short) (GameCanvas.instance.getWidth() - 20);
            ResourceUtil.drawNumber(graphics, totalPrice, right + 10 - 3, infoY + (infoHeight / 2 - 3), digits, 6, 7, 24);
        }
        String hint = null;
        int hintColor = -1;
        if (mode != 0 && mode != 1) {
            if (mode == 2 || mode == 3) {
                String[] details = null;
                short count = 0;
                if (category == 2) {
                    details = GameData.itemDetails;
                    count = GameData.bagItemCount();
                } else if (category == 3) {
                    count = GameData.equipCount();
                } else if (category == 4) {
                    details = GameData.materialDetails;
                    count = GameData.materialCount();
                }
                if (mode == 2) {
                    if (itemPosition < count) {
                        if (category == 2) {
                            hint = details[GameData.itemBag[itemPosition][0] - 1];
                        } else if (category == 3) {
                            short[] slot = UiPainter.equipSlotOf(itemPosition);
                            Equipment equipment = GameData.equipPages[slot[0]][slot[1]];
                            hintColor = Equipment.qualityColors[equipment.quality - 1];
                            hint = equipment.describe();
                        } else if (category == 4) {
                            hint = details[GameData.materialBag[itemPosition][0] - 1];
                        }
                    } else {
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
                hint = new StringBuffer().append(names[itemIds[selectedIndex] - 1]).append("\uff0c")
                        .append(details[itemIds[selectedIndex] - 1]).toString();
            } else if (mode == 1) {
                hint = "\u5de6\u53f3\u952e\u8bbe\u7f6e\u8d2d\u4e70\u6570\u91cf\uff0c\u786e\u5b9a\u952e\u548c\u5de6\u8f6f\u952e\u8d2d\u4e70\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de";
            }
        }
        short boxWidth = (short) (GameCanvas.instance.getWidth() - 6);
        short boxHeight = (short) (WidgetUtil.rowHeight << 1);
        short boxY = (short) (GameCanvas.instance.getHeight() - boxHeight - 3);
        if (hintColor == -1) {
            hintColor = 0;
        }
        WidgetUtil.drawWrappedText(graphics, hint, hintColor, 19, boxY, boxWidth - 32, boxHeight, 10, 1, false);
        GameCanvas.drawLeftSoftKey(graphics);
        GameCanvas.drawRightSoftKey(graphics);
    }

    public final void handleKey(int key) {
        GameData.update();
        if (mode == 0) {
            if (key == KeyCodes.leftSoftKey || key == 8) {
                mode = 1;
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                exitShop();
                return;
            }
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
                list.moveLeft(true);
                selectedIndex = (byte) list.selected;
                return;
            }
            if (key == 5) {
                list.moveRight(true);
                selectedIndex = (byte) list.selected;
                return;
            }
        } else if (mode == 1) {
            if (key == KeyCodes.leftSoftKey || key == 8) {
                if (GameData.money >= totalPrice) {
                    if (category == 0 && GameData.itemCountOf(itemIds[selectedIndex]) + amount > GameData.stackLimit) {
                        GameCanvas.instance.showTip(new StringBuffer().append("\u53e0\u52a0\u5df2\u8d85").append(GameData.stackLimit).toString());
                        return;
                    }
                    if (category == 0 && GameData.bagItemCount() >= GameData.itemSlotLimit && GameData.itemCountOf(itemIds[selectedIndex]) <= 0) {
                        GameCanvas.instance.showTip("\u9053\u5177\u683c\u4e0d\u591f");
                        return;
                    }
                    if (category == 1 && GameData.equipCount() + amount > GameData.equipSlotLimit) {
                        GameCanvas.instance.showTip("\u88c5\u5907\u683c\u4e0d\u591f");
                        return;
                    }
                    buy();
                    return;
                }
                if (discountLevel == 127) {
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
            if (key == KeyCodes.leftSoftKey || key == 8) {
                short count = 0;
                if (category == 2) {
                    count = GameData.bagItemCount();
                } else if (category == 3) {
                    count = GameData.equipCount();
                } else if (category == 4) {
                    count = GameData.materialCount();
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
                if (splitIndex(itemPosition, columns, 0) > quantity) {
                    itemPosition -= columns;
                    overflowCount--;
                    return;
                }
                if (quantity > 0) {
                    itemPosition -= columns;
                    quantity--;
                    return;
                }
            } else if (key == 6) {
                short capacity = GameData.itemSlotLimit;
                if (category == 2) {
                    capacity = GameData.itemSlotLimit;
                } else if (category == 3) {
                    capacity = GameData.equipSlotLimit;
                } else if (category == 4) {
                    capacity = GameData.materialSlotLimit;
                }
                if (splitIndex(itemPosition, columns, 0) >= quantity + visibleRows - 1) {
                    if (quantity + visibleRows < rowCount(capacity, columns)) {
                        itemPosition += columns;
                        quantity++;
                    }
                    return;
                }
                itemPosition += columns;
                overflowCount++;
            } else if (key == 2) {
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
                if (totalPrice > 0) {
                    if (category == 3) {
                        short[] slot;
                        if ((slot = UiPainter.equipSlotOf(itemPosition)) != null) {
                            GameData.equipPages[slot[0]] = Equipment.removeAt(GameData.equipPages[slot[0]], slot[1]);
                        }
                    } else if (category == 2) {
                        if (itemPosition < GameData.bagItemCount()) {
                            GameData.removeItem(GameData.itemBag[itemPosition][0], amount);
                        }
                    } else if (category == 4 && itemPosition < GameData.materialCount()) {
                        GameData.removeMaterial(GameData.materialBag[itemPosition][0], amount);
                    }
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
                short maxAmount = 99;
                if (category == 3) {
                    maxAmount = 1;
                } else if (category == 2) {
                    maxAmount = (short) GameData.itemCountOf(GameData.itemBag[itemPosition][0]);
                } else if (category == 4) {
                    maxAmount = (short) GameData.materialCountOf(GameData.materialBag[itemPosition][0]);
                }
                if (amount < maxAmount) {
                    amount++;
                }
            }
        }
    }

    private void buy() {
        if (category == 1) {
            for (int i = 0; i < amount; i++) {
                Equipment.obtain(itemIds[selectedIndex], RandomUtil.pick(itemSlots));
            }
        } else if (category == 0) {
            GameData.addItem(itemIds[selectedIndex], amount);
        }
        GameData.money -= totalPrice;
        amount = 1;
        mode = 0;
    }

    public static void drawSlots(Graphics graphics, int type, int x, int y, int width, int height, int rows, int topRow,
            int columns, int cursor, int barOffset, int barMargin) {
        short left = (short) (x + 6);
        short top = (short) (y + 6);
        short innerWidth = (short) (width - 6 - 14);
        short innerHeight = (short) (height - 12);
        byte[] spacing = UiPainter.layoutGrid(graphics, left, top, innerWidth, innerHeight, rows, columns, 18, 18, 1, false);
        Image digits = ResourceCache.loadImage("/gf/num04.png", 0);
        short count = 60;
        byte totalRows = (byte) rows;
        if (type == 1) {
            count = GameData.bagItemCount();
            totalRows = rowCount(GameData.itemSlotLimit, columns);
        } else if (type == 2) {
            count = GameData.equipCount();
            totalRows = rowCount(GameData.equipSlotLimit, columns);
        } else if (type == 3) {
            count = GameData.materialCount();
            totalRows = rowCount(GameData.materialSlotLimit, columns);
        }
        for (int row = topRow; row < topRow + rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (columns * row + col == cursor) {
                    graphics.drawImage(ResourceCache.loadImage("/gf/csbox.png", 0), left + spacing[0] + (18 + spacing[1]) * col - 2,
                            top + spacing[0] + (18 + spacing[2]) * (row - topRow) - 2, 20);
                }
                if (columns * row + col < count) {
                    if (type == 1) {
                        String path = GameData.itemDescriptions[GameData.itemPrices[GameData.itemBag[columns * row + col][0] - 1][0] - 1][0];
                        short frameWidth = (short) ResourceUtil.parseInt(GameData.itemDescriptions[GameData.itemPrices[GameData.itemBag[columns * row + col][0] - 1][0] - 1][1]);
                        short frameHeight = (short) ResourceUtil.parseInt(GameData.itemDescriptions[GameData.itemPrices[GameData.itemBag[columns * row + col][0] - 1][0] - 1][2]);
                        short frame = (short) (GameData.itemPrices[GameData.itemBag[columns * row + col][0] - 1][1] - 1);
                        ResourceUtil.drawFrame(graphics, ResourceCache.loadImage(path, 0), frameWidth, frameHeight, frame, left + spacing[0] + (18 + spacing[1]) * col + 1,
                                top + spacing[0] + (18 + spacing[2]) * (row - topRow) + 1, 20, 0);
                        ResourceUtil.drawNumber(graphics, GameData.itemBag[columns * row + col][1], left + spacing[0] + (18 + spacing[1]) * col + 18,
                                top + spacing[0] + 1 + (18 + spacing[2]) * (row - topRow) + 18, digits, 6, 7, 40);
                    } else if (type == 2) {
                        short[] slot = UiPainter.equipSlotOf(columns * row + col);
                        Equipment equipment = null;
                        if (slot != null) {
                            equipment = GameData.equipPages[slot[0]][slot[1]];
                        }
                        if (equipment != null) {
                            String path = Equipment.equipTexts[Equipment.equipSizes[equipment.id - 1][0] - 1][0];
                            short frameWidth = (short) ResourceUtil.parseInt(Equipment.equipTexts[Equipment.equipSizes[equipment.id - 1][0] - 1][1]);
                            short frameHeight = (short) ResourceUtil.parseInt(Equipment.equipTexts[Equipment.equipSizes[equipment.id - 1][0] - 1][2]);
                            short frame = (short) (Equipment.equipSizes[equipment.id - 1][1] - 1);
                            ResourceUtil.drawFrame(graphics, ResourceCache.loadImage(path, 0), frameWidth, frameHeight, frame, left + spacing[0] + (18 + spacing[1]) * col + 1,
                                    top + spacing[0] + (18 + spacing[2]) * (row - topRow) + 1, 20, 0);
                        }
                    } else if (type == 3) {
                        String path = GameData.materialIcons[GameData.materialIconIndex[GameData.materialBag[columns * row + col][0] - 1][0] - 1][0];
                        short frameWidth = (short) ResourceUtil.parseInt(GameData.materialIcons[GameData.materialIconIndex[GameData.materialBag[columns * row + col][0] - 1][0] - 1][1]);
                        short frameHeight = (short) ResourceUtil.parseInt(GameData.materialIcons[GameData.materialIconIndex[GameData.materialBag[columns * row + col][0] - 1][0] - 1][2]);
                        short frame = (short) (GameData.materialIconIndex[GameData.materialBag[columns * row + col][0] - 1][1] - 1);
                        ResourceUtil.drawFrame(graphics, ResourceCache.loadImage(path, 0), frameWidth, frameHeight, frame, left + spacing[0] + (18 + spacing[1]) * col + 1,
                                top + spacing[0] + (18 + spacing[2]) * (row - topRow) + 1, 20, 0);
                        ResourceUtil.drawNumber(graphics, GameData.materialBag[columns * row + col][1], left + spacing[0] + (18 + spacing[1]) * col + 18,
                                top + spacing[0] + 1 + (18 + spacing[2]) * (row - topRow) + 18, digits, 6, 7, 40);
                    }
                }
            }
        }
        // 行数超过可见行数时绘制滚动条
        if (totalRows > rows) {
            short barSize = (short) (rows * 100 / totalRows);
            short barPosition = (short) (topRow * 100 / (totalRows - rows));
            WidgetUtil.drawScrollBar(graphics, left + innerWidth + 2 + barOffset, top + barMargin / 2, innerHeight - barMargin, 3542542, 16771948, barSize, barPosition, 2);
        }
    }

    /** part 为 0 时返回行号, 为 1 时返回列号 */
    public static byte splitIndex(int index, int columns, int part) {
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
        byte rows = (byte) (total / columns);
        if (total % columns > 0) {
            rows++;
        }
        return rows;
    }
}
