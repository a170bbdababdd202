import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Compound {
    private static ListMenu bookList;
    private static RichText tipText;
    private static String[] titles;
    private static String[][] menuEntries;
    private static String[] notes;
    private static String[] opNotes;
    private static String opNote;
    private static int menuCursor;
    private static String[][] recipeRows;
    private static short cursorIndex;
    private static short categoryId;
    private static short[] bounds;
    private boolean soundOwned;
    private static byte prevState;
    private static byte savedMode;
    private static byte subMode;
    private ListMenu menuList;
    private boolean needsRebuild;
    private static byte mode;
    private byte tabIndex;
    private RichText previewText = null;
    private static short[] itemIds;
    private static short[][] ingredientIds;
    private static short[][] ingredientCounts;
    private static short[] levelReqs;
    private static int[] expRewards;
    private short[] filteredIdx;
    private short scrollOffset;
    private short visibleRows;
    private short selectedIndex;
    public static short[] commonIds;
    public static short[] finerIds;
    public static short[] perfectIds;

    public final void init(boolean playSound) {
        this.soundOwned = playSound;
        prevState = GameScene.subState;
        GameScene.subState = 9;
        mode = 0;
        Equipment.loadData();
        DataInit.loadItems();
        DataInit.loadStuff();
        if (DataInit.compoundText == null) {
            DataInit.compoundText = ResourceUtil.readText("/bin/compound.txt");
        }
        String[][] rows = ResourceUtil.readStringMatrixBetween(DataInit.compoundText, "compound:", "end", null, "\t");
        for (int i = 0; i < rows.length; i++) {
            itemIds = ResourceUtil.appendShort(itemIds, ResourceUtil.parseInt(rows[i][0]));
            String[] parts = ResourceUtil.split(rows[i][1], ",");
            short[] ids = null;
            short[] counts = null;
            for (int p = 0; p < parts.length; p++) {
                // each part is "materialId|count"
                short[] pair = ResourceUtil.parseShorts(parts[p], "|");
                ids = ResourceUtil.appendShort(ids, pair[0]);
                counts = ResourceUtil.appendShort(counts, pair[1]);
            }
            ingredientIds = ResourceUtil.appendShortArray(ingredientIds, ids);
            ingredientCounts = ResourceUtil.appendShortArray(ingredientCounts, counts);
            levelReqs = ResourceUtil.appendShort(levelReqs, ResourceUtil.parseInt(rows[i][2]));
            expRewards = ResourceUtil.appendInt(expRewards, ResourceUtil.parseInt(rows[i][3]));
        }
        DataInit.helpLines = DataInit.loadNote("cmpd.txt");
        filterItems(this.tabIndex);
    }

    // Title shown for each crafting rank.
    public static String rankName(int i) {
        String rank = "【学徒】";
        if (i == 1) {
            rank = "【匠师】";
        } else if (i == 2) {
            rank = "【鲁班】";
        } else if (i == 3) {
            rank = "【鬼斧】";
        } else if (i == 4) {
            rank = "【干将】";
        } else if (i == 5) {
            rank = "【天工】";
        } else if (i == 6) {
            rank = "【神匠】";
        }
        return rank;
    }

    public final void paint(Graphics g) {
        String title = " ";
        if (mode == 3) {
            InGameMenu.drawFooter(g, GameCanvas.footerHeight, false);
            if (subMode == 0) {
                g.setColor(255);
                g.drawString(titles[ResourceUtil.parseInt(recipeRows[cursorIndex][3]) - 1], GameCanvas.instance.screenWidth / 2, 6, 17);
                bookList.paint(g, (byte) 0, true);
                // remember the menu entry whose note belongs to the highlighted row
                for (short i2 = 0; menuEntries != null && i2 < menuEntries.length; i2 = (short) (i2 + 1)) {
                    if (ResourceUtil.parseShort(menuEntries[i2][0]) == ResourceUtil.parseShort(recipeRows[cursorIndex][0])) {
                        menuCursor = i2;
                        break;
                    }
                }
            } else if (subMode == 1) {
                g.setColor(255);
                g.drawString(titles[ResourceUtil.parseInt(recipeRows[cursorIndex][3]) - 1], GameCanvas.instance.screenWidth / 2, 6, 17);
                RichText.drawPage(g, tipText, bounds[0], bounds[1], bounds[2], bounds[3], 0, 15, false);
            }
            String note = opNote;
            short rightIdx = 0;
            if (subMode == 0) {
                rightIdx = ResourceUtil.parseShort(recipeRows[cursorIndex][1]);
            } else if (subMode == 1) {
                rightIdx = ResourceUtil.parseShort(recipeRows[cursorIndex][0]);
            }
            if (rightIdx > 0 && opNotes[rightIdx - 1] != null) {
                note = opNotes[rightIdx - 1];
            }
            if (note != null && !note.equals("")) {
                byte newopt = (byte) (WidgetUtil.rowHeight << 1);
                WidgetUtil.drawScrollingText(g, note, 19, (short) (GameCanvas.instance.getHeight() - newopt - 3), (short) (GameCanvas.instance.getWidth() - 6) - 32, newopt, 10, 1);
            }
            if (subMode != 1) {
                GameCanvas.drawLeftSoftKey(g);
            }
            GameCanvas.drawRightSoftKey(g);
            return;
        }
        InGameMenu.drawFooter(g, GameCanvas.footerHeight, true);
        g.drawImage(ResourceCache.loadImage("/gf/cpd.png", 0), GameCanvas.instance.getWidth() / 2, 6, 17);
        if (mode == 0 || mode == 1 || mode == 2) {
            Image imgA2 = ResourceCache.loadImage("/gf/cpdItem.png", 0);
            Image imgA3 = ResourceCache.loadImage("/gf/cpdItem1.png", 0);
            short[] xArr = {60, (short) (GameCanvas.instance.getWidth() / 2), 179};
            int[] yArr = {20, 17, 24};
            for (int i3 = 0; i3 < 3; i3++) {
                ResourceUtil.drawImageTile(g, imgA2, 34, 16, i3, xArr[i3], 45, yArr[i3], 0);
            }
            ResourceUtil.drawImageTile(g, imgA3, 34, 16, this.tabIndex, xArr[this.tabIndex], 45, yArr[this.tabIndex], 0);
            if (mode == 0) {
                Image imgA4 = ResourceCache.loadImage("/gf/jiantou02.png", 0);
                int w = imgA4.getWidth();
                int h = imgA4.getHeight();
                ResourceUtil.drawImageTile(g, imgA4, w, h, 0, 34 - GameCanvas.instance.arrowOffset, 45, 20, 2);
                g.drawImage(imgA4, 208 + GameCanvas.instance.arrowOffset, 45, 24);
            }
            UiPainter.drawPaperBackground(g, 10, 68, GameCanvas.instance.getWidth() - 20, 205);
            boolean cmpd = mode == 2;
            InGameMenu.drawSlotRow(g, GameData.getLeader(), 76, 3, cmpd);
            if (mode == 0 || mode == 1) {
                if (this.needsRebuild) {
                    int sw = GameCanvas.instance.getWidth() - 32;
                    int sx = 0;
                    int sy = 0;
                    int i4 = 0;
                    Image img = null;
                    this.menuList = null;
                    this.menuList = new ListMenu(16, 104, sw, 156);
                    this.menuList.styleA = GameConfig.pansShowType;
                    this.menuList.styleB = 0;
                    this.menuList.setFocused(true);
                    int cell = this.menuList.getRowsHeight(1);
                    this.menuList.setGrid(7, (sw - 8) / cell);
                    if (this.menuList.columns > 1) {
                        this.menuList.setGaps(WidgetUtil.rowHeight, (sw - 8) / this.menuList.columns);
                    }
                    for (int k = 0; this.filteredIdx != null && k < this.filteredIdx.length; k++) {
                        short itemId = itemIds[this.filteredIdx[k]];
                        if (this.menuList.styleA > 1) {
                            img = ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[itemId - 1][0] - 1][0], 1);
                            sx = ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[itemId - 1][0] - 1][1]);
                            sy = ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[itemId - 1][0] - 1][2]);
                            i4 = Equipment.iconIndex[itemId - 1][1] - 1;
                        }
                        if (this.menuList.styleA == 1) {
                            this.menuList.addItem(Equipment.equipNames[itemId - 1], itemId, 0, 1973790);
                        } else if (this.menuList.styleA == 2) {
                            this.menuList.addItem(img, sx, sy, i4, itemId, 0, 1973790);
                        } else if (this.menuList.styleA == 3) {
                            this.menuList.addItem(Equipment.equipNames[itemId - 1], img, sx, sy, i4, itemId, 0, 1973790);
                        }
                    }
                    if (this.menuList.getItemCount() > 0) {
                        this.menuList.selected = 0;
                    }
                    this.needsRebuild = false;
                }
                if (mode == 0) {
                    this.menuList.paint(g, false);
                } else if (mode == 1) {
                    this.menuList.paint(g, true);
                }
            } else {
                if (this.previewText == null) {
                    short sel = this.selectedIndex;
                    Equipment.loadData();
                    RichText nx = new RichText();
                    short da = itemIds[this.filteredIdx[sel]];
                    String str = Equipment.iconInfo[Equipment.iconIndex[da - 1][0] - 1][0];
                    String str2 = Equipment.iconInfo[Equipment.iconIndex[da - 1][0] - 1][1];
                    String str3 = Equipment.iconInfo[Equipment.iconIndex[da - 1][0] - 1][2];
                    int i5 = Equipment.iconIndex[da - 1][1] - 1;
                    String str4 = "<img1>" + str + "-" + str2 + "-" + str3 + "-" + i5 + "</>";
                    nx.appendTagged(str4 + Equipment.equipNames[da - 1], 0, "|");
                    short da2 = Equipment.attributes[da - 1][1];
                    switch (Equipment.attributes[da - 1][0]) {
                        case 1:
                            nx.appendTagged(" 攻击+(" + da2 + "-" + ((da2 * 200) / 100) + ")", 1973790, "|");
                            break;
                        case 2:
                            nx.appendTagged(" 防御+(" + da2 + "-" + ((da2 * 200) / 100) + ")", 1973790, "|");
                            break;
                        default:
                            break;
                    }
                    nx.appendTagged("普通品质：可获得特殊属性加成", Equipment.qualityColors[0], "|");
                    nx.appendTagged("精致品质：可获得隐藏装备能力", Equipment.qualityColors[1], "|");
                    nx.appendTagged("完美品质：可获得完美神秘祝福", Equipment.qualityColors[2], "|");
                    int newlineColor = 1973790;
                    if (GameData.itemBoxFlag < levelReqs[this.filteredIdx[this.selectedIndex]]) {
                        newlineColor = 16711680;
                    }
                    String str5 = "|等级要求：" + rankName(levelReqs[this.filteredIdx[this.selectedIndex]]) + "或以上";
                    if (levelReqs[this.filteredIdx[this.selectedIndex]] == 6) {
                        str5 = "|等级要求：" + rankName(levelReqs[this.filteredIdx[this.selectedIndex]]);
                    }
                    nx.appendTagged(str5, newlineColor, "|");
                    nx.appendTagged("|奖励熟练度：" + expRewards[this.filteredIdx[sel]], 1973790, "|");
                    nx.appendTagged("|合成材料：", 1973790, "|");
                    for (int i6 = 0; i6 < ingredientIds[this.filteredIdx[sel]].length; i6++) {
                        short stuffId = ingredientIds[this.filteredIdx[sel]][i6];
                        short stuffNum = ingredientCounts[this.filteredIdx[sel]][i6];
                        String str7 = GameData.itemUseTexts[GameData.itemUseFlags[stuffId - 1][0] - 1][0];
                        String str8 = GameData.itemUseTexts[GameData.itemUseFlags[stuffId - 1][0] - 1][1];
                        String str9 = GameData.itemUseTexts[GameData.itemUseFlags[stuffId - 1][0] - 1][2];
                        int i7 = GameData.itemUseFlags[stuffId - 1][1] - 1;
                        String str10 = "<img1>" + str7 + "-" + str8 + "-" + str9 + "-" + i7 + "</>";
                        nx.appendTagged(str10 + GameData.stuffNames[stuffId - 1] + stuffNum + "个 (拥有" + GameData.countStuff(stuffId) + "个)", 1973790, "|");
                    }
                    this.previewText = nx;
                }
                this.previewText.reflow("|", GameCanvas.instance.getWidth() - 32 - 10, 1973790);
                this.visibleRows = (short) (156 / WidgetUtil.rowHeight);
                RichText.drawPage(g, this.previewText, 16, 104, GameCanvas.instance.getWidth() - 32, 156, this.scrollOffset, this.visibleRows, false);
            }
        }
        if (mode == 0) {
            if (DataInit.helpLines != null) {
                title = DataInit.helpLines[0];
            }
        } else if (mode == 1) {
            if (DataInit.helpLines != null) {
                title = DataInit.helpLines[1];
            }
        } else if (mode == 2 && DataInit.helpLines != null) {
            title = DataInit.helpLines[2];
        }
        short optx = (short) (GameCanvas.instance.getWidth() - 6);
        byte opt = (byte) (WidgetUtil.rowHeight << 1);
        WidgetUtil.drawScrollingText(g, title, 19, (short) (GameCanvas.instance.getHeight() - opt - 3), optx - 32, opt, 10, 1);
        GameCanvas.drawLeftSoftKey(g);
        GameCanvas.drawRightSoftKey(g);
    }

    public final void handleKey(int key) {
        GameData.resetScroll();
        if (mode == 3) {
            if (subMode == 0) {
                if (key == 8 || key == KeyCodes.leftSoftKey) {
                    short category = ResourceUtil.parseShort(recipeRows[cursorIndex][0]);
                    // entries without sub-entries show their note instead
                    if (WidgetUtil.containsValue(menuEntries, category)) {
                        categoryId = category;
                        buildRecipeRows();
                    } else {
                        if (tipText != null) {
                            tipText.clear();
                        } else {
                            tipText = new RichText();
                        }
                        tipText.wrap(notes[menuCursor], "|", bounds[2] - 10, 1973790);
                        subMode = 1;
                    }
                } else if (key == KeyCodes.rightSoftKey) {
                    short noteIdx = Short.parseShort(recipeRows[cursorIndex][1]);
                    if (noteIdx <= 0) {
                        mode = savedMode;
                        titles = null;
                        menuEntries = null;
                        notes = null;
                        recipeRows = null;
                        cursorIndex = 0;
                        categoryId = 0;
                        menuCursor = 0;
                        bookList = null;
                        return;
                    }
                    for (int i3 = 0; menuEntries != null && i3 < menuEntries.length; i3++) {
                        if (Short.parseShort(menuEntries[i3][0]) == noteIdx) {
                            categoryId = Short.parseShort(menuEntries[i3][1]);
                            buildRecipeRows();
                        }
                    }
                } else if (key == 1) {
                    bookList.pageUp(true);
                    cursorIndex = bookList.selected;
                } else if (key == 6) {
                    bookList.pageDown(true);
                    cursorIndex = bookList.selected;
                }
            } else if (subMode == 1 && key == KeyCodes.rightSoftKey) {
                subMode = 0;
            }
            return;
        }
        if (key == KeyCodes.leftSoftKey) {
            savedMode = mode;
            mode = 3;
            String str = ResourceUtil.readText("/bin/cmpdBook.txt");
            titles = ResourceUtil.readStrings(str, "title:", "end", "=");
            menuEntries = ResourceUtil.readStringMatrix(str, "menu:", "end", "=");
            notes = ResourceUtil.readStrings(str, "note:", "end", "=");
            opNotes = ResourceUtil.readStrings(str, "opNote:", "end", "=");
            opNote = ResourceUtil.getValue(str, "opNote0");
            subMode = 0;
            buildRecipeRows();
        } else if (mode == 0) {
            if (key == 8) {
                if (this.filteredIdx != null) {
                    mode = 1;
                    return;
                }
                GameCanvas.showMessage("无可合成装备！", 1);
                return;
            } else if (key == KeyCodes.rightSoftKey) {
                GameCanvas.instance.scene.panelView = null;
                itemIds = null;
                ingredientIds = null;
                ingredientCounts = null;
                levelReqs = null;
                expRewards = null;
                DataInit.helpLines = null;
                if (!GameConfig.model.equals("N7610")) {
                    ResourceCache.clearAll();
                }
                Cleaner.clean();
                if (GameConfig.moreSleep) {
                    GameCanvas.sleep(200, true);
                }
                if (this.soundOwned) {
                    GameScene.sceneScript.advance(0);
                }
                if (!GameConfig.unloadBeforeBattle || prevState != 0) {
                    GameScene.subState = prevState;
                    return;
                } else {
                    GameCanvas.instance.scene.onResume();
                    return;
                }
            } else if (key == 2) {
                if (this.tabIndex > 0) {
                    this.tabIndex--;
                } else {
                    this.tabIndex = 2;
                }
                filterItems(this.tabIndex);
            } else if (key == 5) {
                if (this.tabIndex < 2) {
                    this.tabIndex++;
                } else {
                    this.tabIndex = 0;
                }
                filterItems(this.tabIndex);
            }
        } else if (mode == 1) {
            if (key == 8) {
                mode = 2;
                this.scrollOffset = 0;
                this.previewText = null;
            } else if (key == KeyCodes.rightSoftKey) {
                mode = 0;
            } else if (key == 1) {
                this.menuList.pageUp(true);
                this.selectedIndex = this.menuList.selected;
            } else if (key == 6) {
                this.menuList.pageDown(true);
                this.selectedIndex = this.menuList.selected;
            } else if (key == 2) {
                this.menuList.moveUp(true);
                this.selectedIndex = this.menuList.selected;
            } else if (key == 5) {
                this.menuList.moveDown(true);
                this.selectedIndex = this.menuList.selected;
            }
        } else if (mode == 2) {
            if (key == 8) {
                String tit = null;
                boolean hasStuff = true;
                if (GameData.itemBoxFlag < levelReqs[this.filteredIdx[this.selectedIndex]]) {
                    hasStuff = false;
                    tit = "打造等级过低！";
                }
                if (hasStuff) {
                    int i5 = 0;
                    while (true) {
                        if (i5 >= ingredientIds[this.filteredIdx[this.selectedIndex]].length) {
                            break;
                        }
                        short stuffId = ingredientIds[this.filteredIdx[this.selectedIndex]][i5];
                        short stuffNum = ingredientCounts[this.filteredIdx[this.selectedIndex]][i5];
                        if (stuffNum <= GameData.countStuff(stuffId)) {
                            i5++;
                        } else {
                            hasStuff = false;
                            tit = "合成材料不足！";
                            break;
                        }
                    }
                }
                if (hasStuff) {
                    short equId = itemIds[this.filteredIdx[this.selectedIndex]];
                    Equipment made = Equipment.addEquipment(equId, rollTier((short[]) null));
                    for (int i6 = 0; i6 < ingredientIds[this.filteredIdx[this.selectedIndex]].length; i6++) {
                        GameData.removeStuff(ingredientIds[this.filteredIdx[this.selectedIndex]][i6], ingredientCounts[this.filteredIdx[this.selectedIndex]][i6]);
                    }
                    String extra = null;
                    // rank 6 is the highest; experience is capped at its threshold
                    if (GameData.itemBoxFlag < 6) {
                        GameData.compoundExpInit += expRewards[this.filteredIdx[this.selectedIndex]];
                        if (GameData.compoundExpInit > GameData.compoundExpUpdate[5]) {
                            GameData.compoundExpInit = GameData.compoundExpUpdate[5];
                        }
                        if (GameData.compoundExpInit >= GameData.compoundExpUpdate[GameData.itemBoxFlag]) {
                            GameData.itemBoxFlag++;
                            extra = "恭喜您！|" + "您获得了<0xFF0000>" + rankName(GameData.itemBoxFlag) + "</>称号！";
                        }
                    }
                    String str3 = "装备打造成功！|您获得了一件<" + RichText.toHexColor(Equipment.qualityColors[made.quality - 1]) + ">";
                    String str4 = str3 + Equipment.qualityPrefix(made.quality) + Equipment.equipNames[equId - 1] + "</>，请注意查收！";
                    if (extra != null) {
                        str4 = str4 + "|" + extra;
                    }
                    tit = str4;
                }
                GameCanvas.showDialog(tit, 0, 6);
                mode = 1;
            } else if (key == KeyCodes.rightSoftKey) {
                mode = 1;
            } else if (key == 1) {
                if (this.previewText != null && this.scrollOffset > 0) {
                    this.scrollOffset--;
                }
            } else if (key == 6 && this.previewText != null && this.scrollOffset + this.visibleRows < this.previewText.getLineCount()) {
                this.scrollOffset++;
            }
        }
    }

    public final void handlePointer(int x, int y) {
        if (ResourceUtil.collidesWith(new short[]{(short) x, (short) y, 0, 0}, GameCanvas.leftSoftArea)) {
            handleKey(KeyCodes.leftSoftKey);
        } else if (ResourceUtil.collidesWith(new short[]{(short) x, (short) y, 0, 0}, GameCanvas.rightSoftArea)) {
            handleKey(KeyCodes.rightSoftKey);
        }
    }

    // Rolls the quality tier from weights out of 1000.
    public static byte rollTier(short[] w) {
        short[] rnd = w;
        if (w == null) {
            rnd = new short[]{450, 300, 250};
        }
        int randRod = GameData.randomRange(GameCanvas.random, 0, 1000);
        if (randRod <= rnd[0]) {
            return 1;
        }
        if (randRod <= rnd[0] + rnd[1]) {
            return 2;
        }
        return 3;
    }

    // Collects the indices of the recipes shown on the given tab.
    private void filterItems(int type) {
        this.filteredIdx = null;
        this.selectedIndex = 0;
        this.needsRebuild = true;
        byte[] iArr = null;
        short[] is = null;
        if (type == 0) {
            iArr = GameData.baseTable;
            is = commonIds;
        } else if (type == 1) {
            iArr = GameData.altTable;
            is = finerIds;
        } else if (type == 2) {
            iArr = GameData.roleTable;
            is = perfectIds;
        }
        for (int i2 = 0; itemIds != null && i2 < itemIds.length; i2++) {
            if (ResourceUtil.containsByte(iArr, (byte) (Equipment.types[itemIds[i2] - 1] - 1)) && ResourceUtil.containsShort(is, itemIds[i2])) {
                this.filteredIdx = ResourceUtil.appendShort(this.filteredIdx, i2);
            }
        }
    }

    private static void buildRecipeRows() {
        Vector fb = new Vector(1, 1);
        for (int i = 0; menuEntries != null && i < menuEntries.length; i++) {
            if (ResourceUtil.parseShort(menuEntries[i][1]) == categoryId) {
                fb.addElement(menuEntries[i]);
            }
        }
        if (fb.size() > 0) {
            recipeRows = new String[fb.size()][];
            fb.copyInto(recipeRows);
        }
        cursorIndex = 0;
        buildBookList();
    }

    private static void buildBookList() {
        short sw = (short) (GameCanvas.instance.getWidth() - 12);
        short sh = (short) (WidgetUtil.rowHeight * 13);
        bookList = new ListMenu(6, 26, sw, sh);
        bounds = new short[]{6, 26, sw, sh};
        Image img = null;
        int sx = 0;
        int sy = 0;
        int ai = 0;
        if (recipeRows[0].length >= 5) {
            DataInit.loadItems();
            if (GameConfig.pansShowType == 3) {
                bookList.styleA = 3;
            } else {
                bookList.styleA = 1;
            }
            bookList.styleB = 0;
        } else {
            bookList.styleA = 1;
            bookList.styleB = 0;
        }
        for (int i = 0; recipeRows != null && i < recipeRows.length; i++) {
            // column 4 selects the icon source: 1 = item, 2 = equipment
            if (bookList.styleA > 1 && recipeRows[i].length >= 5) {
                if (ResourceUtil.parseByte(recipeRows[i][4]) == 1) {
                    short ii = Short.parseShort(recipeRows[i][5]);
                    img = ResourceCache.loadImage(GameData.itemDescriptions[GameData.itemPrices[ii - 1][0] - 1][0], 1);
                    sx = Integer.parseInt(GameData.itemDescriptions[GameData.itemPrices[ii - 1][0] - 1][1]);
                    sy = Integer.parseInt(GameData.itemDescriptions[GameData.itemPrices[ii - 1][0] - 1][2]);
                    ai = GameData.itemPrices[ii - 1][1] - 1;
                } else if (ResourceUtil.parseByte(recipeRows[i][4]) == 2) {
                    short it = Short.parseShort(recipeRows[i][5]);
                    img = ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[it - 1][0] - 1][0], 1);
                    sx = Integer.parseInt(Equipment.iconInfo[Equipment.iconIndex[it - 1][0] - 1][1]);
                    sy = Integer.parseInt(Equipment.iconInfo[Equipment.iconIndex[it - 1][0] - 1][2]);
                    ai = Equipment.iconIndex[it - 1][1] - 1;
                }
            }
            if (bookList.styleA == 1) {
                bookList.addItem(recipeRows[i][2], i, 1, 255);
            } else if (bookList.styleA == 2) {
                bookList.addItem(img, sx, sy, ai, i, 1, 255);
            } else if (bookList.styleA == 3) {
                bookList.addItem(recipeRows[i][2], img, sx, sy, ai, i, 1, 255);
            }
        }
        bookList.setGaps(WidgetUtil.rowHeight, (sw - 6) / bookList.columns);
        bookList.setGrid((sh - 10) / bookList.rowGap, 1);
        bookList.setFocused(true);
        if (bookList.getItemCount() > 0) {
            bookList.selected = 0;
        }
    }

    // Files each item id under the tab that matches its equipment type.
    public static void sortIntoCategories(short[] items) {
        if (items == null) {
            return;
        }
        Equipment.loadData();
        for (int i = 0; i < items.length; i++) {
            short da = items[i];
            byte db = (byte) (Equipment.types[da - 1] - 1);
            if (ResourceUtil.containsByte(GameData.baseTable, db)) {
                if (!ResourceUtil.containsShort(commonIds, da)) {
                    commonIds = ResourceUtil.appendShort(commonIds, da);
                }
            } else if (ResourceUtil.containsByte(GameData.altTable, db)) {
                if (!ResourceUtil.containsShort(finerIds, da)) {
                    finerIds = ResourceUtil.appendShort(finerIds, da);
                }
            } else if (ResourceUtil.containsByte(GameData.roleTable, db) && !ResourceUtil.containsShort(perfectIds, da)) {
                perfectIds = ResourceUtil.appendShort(perfectIds, da);
            }
        }
    }
}
