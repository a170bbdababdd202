/*
 * Runs the equipment crafting screen and its recipe handbook. init parses recipes into parallel
 * static arrays, one slot per recipe row, and filterItems picks the rows shown on the current tab.
 * paint and handleKey both branch on the static mode: 0 switches tabs, 1 moves through the recipe
 * list, 2 previews and crafts the highlighted recipe, and 3 browses the handbook read from
 * cmpdBook.txt. The tab id lists must be filled by sortIntoCategories before filterItems can match
 * anything. Leaving from mode 0 nulls the recipe arrays, so the next init appends to empty arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Compound {
    /**
     * Handbook list, rebuilt by buildBookList each time the handbook moves to another category.
     */
    private static ListMenu bookList;
    /**
     * Wrapped note text shown while subMode is 1; it is cleared and reused rather than
     * reallocated.
     */
    private static RichText tipText;
    private static String[] titles;
    /**
     * Handbook menu rows. Column 0 is the entry id and column 1 is the id of the parent entry.
     * buildRecipeRows copies whole rows from here, so recipeRows uses the same columns.
     */
    private static String[][] menuEntries;
    private static String[] notes;
    /**
     * Footer notes indexed by a 1-based entry id minus one. opNote is the fallback when that slot
     * is empty or the id is not positive.
     */
    private static String[] opNotes;
    private static String opNote;
    /**
     * Index into menuEntries and notes for the highlighted handbook row. paint sets it, so
     * handleKey reads the value from the latest paint.
     */
    private static int menuCursor;
    /**
     * Handbook rows of the current category. Column 2 is the label, column 3 a 1-based index into
     * titles, and when present, column 4 the icon source and column 5 its id.
     */
    private static String[][] recipeRows;
    private static short cursorIndex;
    private static short categoryId;
    /**
     * Handbook list rectangle as x, y, width, height. The note page in subMode 1 is drawn and
     * wrapped inside it.
     */
    private static short[] bounds;
    private boolean fromScript;
    /**
     * Value of GameScene.subState before init replaced it; it is restored on exit.
     */
    private static byte prevState;
    /**
     * Mode to return to when the handbook is closed.
     */
    private static byte savedMode;
    private static byte subMode;
    private ListMenu menuList;
    private boolean needsRebuild;
    /**
     * Screen mode, from 0 to 3. It is static, so it is shared by every instance.
     */
    private static byte mode;
    /**
     * Tab from 0 to 2. It is not reset in init, so a reused instance opens on the tab used last.
     */
    private byte tabIndex;
    private RichText previewText = null;
    private static short[] itemIds;
    private static short[][] ingredientIds;
    private static short[][] ingredientCounts;
    private static short[] levelReqs;
    private static int[] expRewards;
    /**
     * Indices into the recipe arrays for the current tab, or null when the tab has no matches.
     */
    private short[] filteredIdx;
    private short scrollOffset;
    private short visibleRows;
    private short selectedIndex;
    public static short[] commonIds;
    public static short[] finerIds;
    public static short[] perfectIds;

    /**
     * Takes over the scene's sub-state, loads item and equipment data, and appends one entry per
     * recipe row to each parallel array. Column 0 is the equipment id, column 1 the materials,
     * column 2 the required rank and column 3 the experience reward. The recipe text is cached in
     * DataInit.compoundText, so it is read from disk only once. The arrays are appended to, not
     * replaced, which relies on the exit path having nulled them.
     */
    public final void init(boolean fromScript) {
        this.fromScript = fromScript;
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
            // Example: a column 1 of "12|3,7|1" gives ids [12, 7] and counts [3, 1], so both
            // arrays keep the same order and length.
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
        // Fills filteredIdx and sets needsRebuild, so the first paint builds the list.
        filterItems(this.tabIndex);
    }

    // Title shown for each crafting rank.
    public static String rankName(int level) {
        // Rank 0 and any value outside 1 to 6 fall through to this default title.
        String rank = "【学徒】";
        if (level == 1) {
            rank = "【匠师】";
        } else if (level == 2) {
            rank = "【鲁班】";
        } else if (level == 3) {
            rank = "【鬼斧】";
        } else if (level == 4) {
            rank = "【干将】";
        } else if (level == 5) {
            rank = "【天工】";
        } else if (level == 6) {
            rank = "【神匠】";
        }
        return rank;
    }

    /**
     * Draws the handbook when mode is 3. Otherwise it draws the tab header and then either the
     * recipe list or the preview of one recipe. Every path ends with a scrolling footer line and
     * the soft keys.
     */
    public final void paint(Graphics g) {
        String title = " ";
        if (mode == 3) {
            InGameMenu.drawFooter(g, GameCanvas.footerHeight, false);
            if (subMode == 0) {
                g.setColor(255);
                // Column 3 of the highlighted row is 1-based, so 1 selects titles[0]. Anchor 17 is
                // Graphics.HCENTER | Graphics.TOP.
                g.drawString(titles[ResourceUtil.parseInt(recipeRows[cursorIndex][3]) - 1], GameCanvas.instance.screenWidth / 2, 6, 17);
                bookList.paint(g, (byte) 0, true);
                // remember the menu entry whose note belongs to the highlighted row
                for (short i = 0; menuEntries != null && i < menuEntries.length; i = (short) (i + 1)) {
                    if (ResourceUtil.parseShort(menuEntries[i][0]) == ResourceUtil.parseShort(recipeRows[cursorIndex][0])) {
                        menuCursor = i;
                        break;
                    }
                }
            } else if (subMode == 1) {
                g.setColor(255);
                g.drawString(titles[ResourceUtil.parseInt(recipeRows[cursorIndex][3]) - 1], GameCanvas.instance.screenWidth / 2, 6, 17);
                RichText.drawPage(g, tipText, bounds[0], bounds[1], bounds[2], bounds[3], 0, 15, false);
            }
            // The footer note is keyed by the parent id (column 1) while the list shows, and by
            // the entry's own id (column 0) while its note page shows. A key of 0 or less, or an
            // empty slot, leaves opNote.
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
                // Two text rows tall, placed 3 pixels above the bottom edge.
                byte textHeight = (byte) (WidgetUtil.rowHeight << 1);
                WidgetUtil.drawScrollingText(g, note, 19, (short) (GameCanvas.instance.getHeight() - textHeight - 3), (short) (GameCanvas.instance.getWidth() - 6) - 32, textHeight, 10, 1);
            }
            // The left soft key is hidden on the note page because handleKey only takes the right
            // soft key there.
            if (subMode != 1) {
                GameCanvas.drawLeftSoftKey(g);
            }
            GameCanvas.drawRightSoftKey(g);
            return;
        }
        InGameMenu.drawFooter(g, GameCanvas.footerHeight, true);
        g.drawImage(ResourceCache.loadImage("/gf/cpd.png", 0), GameCanvas.instance.getWidth() / 2, 6, 17);
        if (mode == 0 || mode == 1 || mode == 2) {
            Image tabImage = ResourceCache.loadImage("/gf/cpdItem.png", 0);
            Image selectedTabImage = ResourceCache.loadImage("/gf/cpdItem1.png", 0);
            // The three tabs sit at fixed x positions with left, centre and right anchors. The
            // selected tab is drawn again on top using the highlighted image.
            short[] tabX = {60, (short) (GameCanvas.instance.getWidth() / 2), 179};
            int[] tabAnchors = {20, 17, 24};
            for (int i = 0; i < 3; i++) {
                ResourceUtil.drawImageTile(g, tabImage, 34, 16, i, tabX[i], 45, tabAnchors[i], 0);
            }
            ResourceUtil.drawImageTile(g, selectedTabImage, 34, 16, this.tabIndex, tabX[this.tabIndex], 45, tabAnchors[this.tabIndex], 0);
            if (mode == 0) {
                Image arrow = ResourceCache.loadImage("/gf/jiantou02.png", 0);
                int w = arrow.getWidth();
                int h = arrow.getHeight();
                // Arrows flank the tabs only in mode 0, where keys 2 and 5 switch tabs.
                // arrowOffset moves them in opposite directions.
                ResourceUtil.drawImageTile(g, arrow, w, h, 0, 34 - GameCanvas.instance.arrowOffset, 45, 20, 2);
                g.drawImage(arrow, 208 + GameCanvas.instance.arrowOffset, 45, 24);
            }
            UiPainter.drawPaperBackground(g, 10, 68, GameCanvas.instance.getWidth() - 20, 205);
            boolean cmpd = mode == 2;
            InGameMenu.drawSlotRow(g, GameData.getLeader(), 76, 3, cmpd);
            if (mode == 0 || mode == 1) {
                // The list is rebuilt only after filterItems sets needsRebuild, so painting a
                // frame does not reallocate it.
                if (this.needsRebuild) {
                    int listWidth = GameCanvas.instance.getWidth() - 32;
                    int iconWidth = 0;
                    int iconHeight = 0;
                    int iconFrame = 0;
                    Image img = null;
                    this.menuList = null;
                    this.menuList = new ListMenu(16, 104, listWidth, 156);
                    this.menuList.itemStyle = GameConfig.pansShowType;
                    this.menuList.showQuantity = 0;
                    this.menuList.setFocused(true);
                    int cell = this.menuList.getRowsHeight(1);
                    // The grid has 7 rows, and the column count is how many cells fit the width.
                    // Example: a screen 240 wide gives listWidth 208, and 200 / cell columns.
                    this.menuList.setGrid(7, (listWidth - 8) / cell);
                    if (this.menuList.columns > 1) {
                        this.menuList.setGaps(WidgetUtil.rowHeight, (listWidth - 8) / this.menuList.columns);
                    }
                    for (int k = 0; this.filteredIdx != null && k < this.filteredIdx.length; k++) {
                        short itemId = itemIds[this.filteredIdx[k]];
                        if (this.menuList.itemStyle > 1) {
                            // iconIndex[id - 1] holds a 1-based row into iconInfo and a 1-based
                            // frame. iconInfo rows hold the image path, width and height as
                            // strings.
                            img = ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[itemId - 1][0] - 1][0], 1);
                            iconWidth = ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[itemId - 1][0] - 1][1]);
                            iconHeight = ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[itemId - 1][0] - 1][2]);
                            iconFrame = Equipment.iconIndex[itemId - 1][1] - 1;
                        }
                        if (this.menuList.itemStyle == 1) {
                            this.menuList.addItem(Equipment.equipNames[itemId - 1], itemId, 0, 1973790);
                        } else if (this.menuList.itemStyle == 2) {
                            this.menuList.addItem(img, iconWidth, iconHeight, iconFrame, itemId, 0, 1973790);
                        } else if (this.menuList.itemStyle == 3) {
                            this.menuList.addItem(Equipment.equipNames[itemId - 1], img, iconWidth, iconHeight, iconFrame, itemId, 0, 1973790);
                        }
                    }
                    if (this.menuList.getItemCount() > 0) {
                        this.menuList.selected = 0;
                    }
                    this.needsRebuild = false;
                }
                // Mode 0 and mode 1 paint the same list. Only mode 1 passes true, which goes with
                // mode 1 being the mode that moves the selection.
                if (mode == 0) {
                    this.menuList.paint(g, false);
                } else if (mode == 1) {
                    this.menuList.paint(g, true);
                }
            } else {
                // The preview is built once per selection. handleKey nulls previewText when
                // entering mode 2, so a stale recipe is never shown.
                if (this.previewText == null) {
                    short sel = this.selectedIndex;
                    Equipment.loadData();
                    RichText text = new RichText();
                    short equipId = itemIds[this.filteredIdx[sel]];
                    String iconPath = Equipment.iconInfo[Equipment.iconIndex[equipId - 1][0] - 1][0];
                    String iconWidth = Equipment.iconInfo[Equipment.iconIndex[equipId - 1][0] - 1][1];
                    String iconHeight = Equipment.iconInfo[Equipment.iconIndex[equipId - 1][0] - 1][2];
                    int iconFrame = Equipment.iconIndex[equipId - 1][1] - 1;
                    // Inline icon markup: path, width, height and 0-based frame, joined by dashes.
                    String icon = "<img1>" + iconPath + "-" + iconWidth + "-" + iconHeight + "-" + iconFrame + "</>";
                    text.appendTagged(icon + Equipment.equipNames[equipId - 1], 0, "|");
                    short baseValue = Equipment.attributes[equipId - 1][1];
                    switch (Equipment.attributes[equipId - 1][0]) {
                        case 1:
                            // The range runs from the base value to double it. Example: a base of
                            // 15 shows 15-30. Attribute kinds other than 1 and 2 add no line.
                            text.appendTagged(" 攻击+(" + baseValue + "-" + ((baseValue * 200) / 100) + ")", 1973790, "|");
                            break;
                        case 2:
                            text.appendTagged(" 防御+(" + baseValue + "-" + ((baseValue * 200) / 100) + ")", 1973790, "|");
                            break;
                        default:
                            break;
                    }
                    text.appendTagged("普通品质：可获得特殊属性加成", Equipment.qualityColors[0], "|");
                    text.appendTagged("精致品质：可获得隐藏装备能力", Equipment.qualityColors[1], "|");
                    text.appendTagged("完美品质：可获得完美神秘祝福", Equipment.qualityColors[2], "|");
                    int rankColor = 1973790;
                    // The rank line switches colour when the current rank, GameData.itemBoxFlag,
                    // is below the recipe's requirement.
                    if (GameData.itemBoxFlag < levelReqs[this.filteredIdx[this.selectedIndex]]) {
                        rankColor = 16711680;
                    }
                    String rankLine = "|等级要求：" + rankName(levelReqs[this.filteredIdx[this.selectedIndex]]) + "或以上";
                    // Rank 6 is the last named title, so its line drops the "or above" wording.
                    if (levelReqs[this.filteredIdx[this.selectedIndex]] == 6) {
                        rankLine = "|等级要求：" + rankName(levelReqs[this.filteredIdx[this.selectedIndex]]);
                    }
                    text.appendTagged(rankLine, rankColor, "|");
                    text.appendTagged("|奖励熟练度：" + expRewards[this.filteredIdx[sel]], 1973790, "|");
                    text.appendTagged("|合成材料：", 1973790, "|");
                    // One line per material, listing the amount needed and the amount currently
                    // held, as GameData.countStuff reports it.
                    for (int i = 0; i < ingredientIds[this.filteredIdx[sel]].length; i++) {
                        short stuffId = ingredientIds[this.filteredIdx[sel]][i];
                        short stuffNum = ingredientCounts[this.filteredIdx[sel]][i];
                        String stuffPath = GameData.stuffIconPaths[GameData.stuffIconIndex[stuffId - 1][0] - 1][0];
                        String stuffWidth = GameData.stuffIconPaths[GameData.stuffIconIndex[stuffId - 1][0] - 1][1];
                        String stuffHeight = GameData.stuffIconPaths[GameData.stuffIconIndex[stuffId - 1][0] - 1][2];
                        int stuffFrame = GameData.stuffIconIndex[stuffId - 1][1] - 1;
                        String stuffIcon = "<img1>" + stuffPath + "-" + stuffWidth + "-" + stuffHeight + "-" + stuffFrame + "</>";
                        text.appendTagged(stuffIcon + GameData.stuffNames[stuffId - 1] + stuffNum + "个 (拥有" + GameData.countStuff(stuffId) + "个)", 1973790, "|");
                    }
                    this.previewText = text;
                }
                // Reflowed on every frame at the list width minus a 10-pixel margin, so
                // getLineCount stays current for the scroll limit in handleKey.
                this.previewText.reflow("|", GameCanvas.instance.getWidth() - 32 - 10, 1973790);
                // Example: a row height of 16 gives 156 / 16 = 9 visible rows.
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
        short textWidth = (short) (GameCanvas.instance.getWidth() - 6);
        byte textHeight = (byte) (WidgetUtil.rowHeight << 1);
        WidgetUtil.drawScrollingText(g, title, 19, (short) (GameCanvas.instance.getHeight() - textHeight - 3), textWidth - 32, textHeight, 10, 1);
        GameCanvas.drawLeftSoftKey(g);
        GameCanvas.drawRightSoftKey(g);
    }

    /**
     * Dispatches one key by mode. Key 8 confirms, the right soft key steps back one level, keys 1
     * and 6 page or scroll, keys 2 and 5 move or switch tabs, and the left soft key opens the
     * handbook from any non-handbook mode.
     */
    public final void handleKey(int key) {
        GameData.resetScroll();
        if (mode == 3) {
            if (subMode == 0) {
                if (key == 8 || key == KeyCodes.leftSoftKey) {
                    // Column 0 is the id of the highlighted entry. If other rows use it as a
                    // parent, the list moves down into them.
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
                        // menuCursor was set by the last paint to the menuEntries row that matches
                        // this entry.
                        tipText.wrap(notes[menuCursor], "|", bounds[2] - 10, 1973790);
                        subMode = 1;
                    }
                } else if (key == KeyCodes.rightSoftKey) {
                    // Column 1 is the parent id. A parent of 0 or less means the list is already
                    // at the top, so the handbook closes and its data is dropped. opNotes and
                    // opNote are kept.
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
                    // Going up a level: this finds the parent entry and lists its own parent's
                    // children. Every matching row rebuilds the list.
                    for (int i = 0; menuEntries != null && i < menuEntries.length; i++) {
                        if (Short.parseShort(menuEntries[i][0]) == noteIdx) {
                            categoryId = Short.parseShort(menuEntries[i][1]);
                            buildRecipeRows();
                        }
                    }
                } else if (key == 1) {
                    bookList.pageUp(true);
                    // cursorIndex is used as a row index into recipeRows, so it must follow the
                    // list's selection after each page move.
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
            // The handbook is read again on every open. Its sections are delimited by a name and
            // "end", with key and value split on "=".
            String book = ResourceUtil.readText("/bin/cmpdBook.txt");
            titles = ResourceUtil.readStrings(book, "title:", "end", "=");
            menuEntries = ResourceUtil.readStringMatrix(book, "menu:", "end", "=");
            notes = ResourceUtil.readStrings(book, "note:", "end", "=");
            opNotes = ResourceUtil.readStrings(book, "opNote:", "end", "=");
            opNote = ResourceUtil.getValue(book, "opNote0");
            subMode = 0;
            // categoryId still holds its last value, which is 0 after a close, so the handbook
            // reopens at the category it last showed.
            buildRecipeRows();
        } else if (mode == 0) {
            if (key == 8) {
                // Mode 1 is entered only when the tab has at least one recipe. Otherwise a message
                // is shown and the mode stays 0.
                if (this.filteredIdx != null) {
                    mode = 1;
                    return;
                }
                GameCanvas.showMessage("无可合成装备！", 1);
                return;
            } else if (key == KeyCodes.rightSoftKey) {
                // Leaving the screen releases the view and the recipe arrays, so the next init
                // rebuilds them from scratch.
                GameCanvas.instance.scene.compoundView = null;
                itemIds = null;
                ingredientIds = null;
                ingredientCounts = null;
                levelReqs = null;
                expRewards = null;
                DataInit.helpLines = null;
                // The image cache is cleared unless the configured model string matches this
                // single value.
                if (!GameConfig.model.equals("N7610")) {
                    ResourceCache.clearAll();
                }
                Cleaner.clean();
                if (GameConfig.moreSleep) {
                    GameCanvas.sleep(200, true);
                }
                // When a scene script opened the screen, the script is resumed first.
                if (this.fromScript) {
                    GameScene.sceneScript.advance(0);
                }
                // The saved sub-state is restored, unless unloadBeforeBattle is set and the saved
                // state was 0; then the scene's onResume runs instead.
                if (!GameConfig.unloadBeforeBattle || prevState != 0) {
                    GameScene.subState = prevState;
                    return;
                } else {
                    GameCanvas.instance.scene.onResume();
                    return;
                }
            } else if (key == 2) {
                // Keys 2 and 5 cycle the tab with wraparound: 0 goes to 2 on key 2, and 2 goes to
                // 0 on key 5.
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
                // Clearing previewText makes the next paint build the preview for the newly
                // selected recipe, starting at the top.
                mode = 2;
                this.scrollOffset = 0;
                this.previewText = null;
            } else if (key == KeyCodes.rightSoftKey) {
                mode = 0;
            } else if (key == 1) {
                this.menuList.pageUp(true);
                // selectedIndex mirrors the list selection and indexes filteredIdx. This holds
                // because the list rows were added in filteredIdx order.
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
            // Crafts only when the rank meets the requirement and every material count is
            // available. The first shortfall sets the failure message and stops the check. A
            // dialog follows either way, and the mode returns to the list.
            if (key == 8) {
                String message = null;
                boolean hasStuff = true;
                if (GameData.itemBoxFlag < levelReqs[this.filteredIdx[this.selectedIndex]]) {
                    hasStuff = false;
                    message = "打造等级过低！";
                }
                if (hasStuff) {
                    int i = 0;
                    while (true) {
                        if (i >= ingredientIds[this.filteredIdx[this.selectedIndex]].length) {
                            break;
                        }
                        short stuffId = ingredientIds[this.filteredIdx[this.selectedIndex]][i];
                        short stuffNum = ingredientCounts[this.filteredIdx[this.selectedIndex]][i];
                        if (stuffNum <= GameData.countStuff(stuffId)) {
                            i++;
                        } else {
                            hasStuff = false;
                            message = "合成材料不足！";
                            break;
                        }
                    }
                }
                if (hasStuff) {
                    short equipId = itemIds[this.filteredIdx[this.selectedIndex]];
                    // Passing null makes rollTier use its default quality weights.
                    Equipment made = Equipment.addEquipment(equipId, rollTier((short[]) null));
                    for (int i = 0; i < ingredientIds[this.filteredIdx[this.selectedIndex]].length; i++) {
                        GameData.removeStuff(ingredientIds[this.filteredIdx[this.selectedIndex]][i], ingredientCounts[this.filteredIdx[this.selectedIndex]][i]);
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
                    // The crafted item's name is wrapped in a colour tag built from its quality,
                    // and quality is 1-based.
                    String prefix = "装备打造成功！|您获得了一件<" + RichText.toHexColor(Equipment.qualityColors[made.quality - 1]) + ">";
                    String text = prefix + Equipment.qualityPrefix(made.quality) + Equipment.equipNames[equipId - 1] + "</>，请注意查收！";
                    if (extra != null) {
                        text = text + "|" + extra;
                    }
                    message = text;
                }
                GameCanvas.showDialog(message, 0, 6);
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

    /**
     * A touch is tested as a zero-size rectangle at the touch point against the two soft key
     * areas. Touches anywhere else are ignored.
     */
    public final void handlePointer(int x, int y) {
        if (ResourceUtil.collidesWith(new short[]{(short) x, (short) y, 0, 0}, GameCanvas.leftSoftArea)) {
            handleKey(KeyCodes.leftSoftKey);
        } else if (ResourceUtil.collidesWith(new short[]{(short) x, (short) y, 0, 0}, GameCanvas.rightSoftArea)) {
            handleKey(KeyCodes.rightSoftKey);
        }
    }

    // Rolls the quality tier from weights out of 1000.
    public static byte rollTier(short[] weights) {
        short[] odds = weights;
        if (weights == null) {
            odds = new short[]{450, 300, 250};
        }
        int roll = GameData.randomRange(GameCanvas.random, 0, 1000);
        if (roll <= odds[0]) {
            return 1;
        }
        if (roll <= odds[0] + odds[1]) {
            return 2;
        }
        return 3;
    }

    // Collects the indices of the recipes shown on the given tab.
    private void filterItems(int type) {
        this.filteredIdx = null;
        this.selectedIndex = 0;
        this.needsRebuild = true;
        byte[] typeTable = null;
        short[] ids = null;
        if (type == 0) {
            typeTable = GameData.baseTable;
            ids = commonIds;
        } else if (type == 1) {
            typeTable = GameData.altTable;
            ids = finerIds;
        } else if (type == 2) {
            typeTable = GameData.roleTable;
            ids = perfectIds;
        }
        for (int i = 0; itemIds != null && i < itemIds.length; i++) {
            if (ResourceUtil.containsByte(typeTable, (byte) (Equipment.types[itemIds[i] - 1] - 1)) && ResourceUtil.containsShort(ids, itemIds[i])) {
                this.filteredIdx = ResourceUtil.appendShort(this.filteredIdx, i);
            }
        }
    }

    /**
     * Selects the menuEntries rows whose parent is categoryId. If none match, the previous
     * recipeRows are kept. The cursor returns to the first row either way.
     */
    private static void buildRecipeRows() {
        Vector rows = new Vector(1, 1);
        for (int i = 0; menuEntries != null && i < menuEntries.length; i++) {
            if (ResourceUtil.parseShort(menuEntries[i][1]) == categoryId) {
                rows.addElement(menuEntries[i]);
            }
        }
        if (rows.size() > 0) {
            recipeRows = new String[rows.size()][];
            rows.copyInto(recipeRows);
        }
        cursorIndex = 0;
        buildBookList();
    }

    /**
     * Lays the handbook list out at a fixed origin with 13 text rows of height. It needs
     * recipeRows to be non-null, because it reads row 0 before looping.
     */
    private static void buildBookList() {
        short width = (short) (GameCanvas.instance.getWidth() - 12);
        short height = (short) (WidgetUtil.rowHeight * 13);
        bookList = new ListMenu(6, 26, width, height);
        bounds = new short[]{6, 26, width, height};
        Image img = null;
        int iconWidth = 0;
        int iconHeight = 0;
        int iconFrame = 0;
        // Only rows with an icon source column can show icons. Here itemStyle becomes only 1 or 3,
        // so the icon lookup below runs only in style 3.
        if (recipeRows[0].length >= 5) {
            DataInit.loadItems();
            if (GameConfig.pansShowType == 3) {
                bookList.itemStyle = 3;
            } else {
                bookList.itemStyle = 1;
            }
            bookList.showQuantity = 0;
        } else {
            bookList.itemStyle = 1;
            bookList.showQuantity = 0;
        }
        for (int i = 0; recipeRows != null && i < recipeRows.length; i++) {
            // column 4 selects the icon source: 1 = item, 2 = equipment
            if (bookList.itemStyle > 1 && recipeRows[i].length >= 5) {
                if (ResourceUtil.parseByte(recipeRows[i][4]) == 1) {
                    short itemId = Short.parseShort(recipeRows[i][5]);
                    img = ResourceCache.loadImage(GameData.itemIconPaths[GameData.itemIconIndex[itemId - 1][0] - 1][0], 1);
                    iconWidth = Integer.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[itemId - 1][0] - 1][1]);
                    iconHeight = Integer.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[itemId - 1][0] - 1][2]);
                    iconFrame = GameData.itemIconIndex[itemId - 1][1] - 1;
                } else if (ResourceUtil.parseByte(recipeRows[i][4]) == 2) {
                    short equipId = Short.parseShort(recipeRows[i][5]);
                    img = ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[equipId - 1][0] - 1][0], 1);
                    iconWidth = Integer.parseInt(Equipment.iconInfo[Equipment.iconIndex[equipId - 1][0] - 1][1]);
                    iconHeight = Integer.parseInt(Equipment.iconInfo[Equipment.iconIndex[equipId - 1][0] - 1][2]);
                    iconFrame = Equipment.iconIndex[equipId - 1][1] - 1;
                }
            }
            if (bookList.itemStyle == 1) {
                // Each row's value is its index i, matching the cursorIndex that handleKey copies
                // from the list selection.
                bookList.addItem(recipeRows[i][2], i, 1, 255);
            } else if (bookList.itemStyle == 2) {
                bookList.addItem(img, iconWidth, iconHeight, iconFrame, i, 1, 255);
            } else if (bookList.itemStyle == 3) {
                bookList.addItem(recipeRows[i][2], img, iconWidth, iconHeight, iconFrame, i, 1, 255);
            }
        }
        bookList.setGaps(WidgetUtil.rowHeight, (width - 6) / bookList.columns);
        // The visible row count comes from the height after setGaps has fixed rowGap, so this call
        // must come second.
        bookList.setGrid((height - 10) / bookList.rowGap, 1);
        bookList.setFocused(true);
        if (bookList.getItemCount() > 0) {
            bookList.selected = 0;
        }
    }

    // Files each item id under the tab that matches its equipment type.
    public static void sortIntoCategories(short[] items) {
        // Each id lands in the first tab whose type table contains its 0-based type, checked in
        // the order base, alt, then role. Ids already present are skipped, so repeated calls add
        // no duplicates.
        if (items == null) {
            return;
        }
        Equipment.loadData();
        for (int i = 0; i < items.length; i++) {
            short id = items[i];
            byte type = (byte) (Equipment.types[id - 1] - 1);
            if (ResourceUtil.containsByte(GameData.baseTable, type)) {
                if (!ResourceUtil.containsShort(commonIds, id)) {
                    commonIds = ResourceUtil.appendShort(commonIds, id);
                }
            } else if (ResourceUtil.containsByte(GameData.altTable, type)) {
                if (!ResourceUtil.containsShort(finerIds, id)) {
                    finerIds = ResourceUtil.appendShort(finerIds, id);
                }
            } else if (ResourceUtil.containsByte(GameData.roleTable, type) && !ResourceUtil.containsShort(perfectIds, id)) {
                perfectIds = ResourceUtil.appendShort(perfectIds, id);
            }
        }
    }
}
