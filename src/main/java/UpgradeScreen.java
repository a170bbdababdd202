/*
 * Runs the equipment upgrade screen: openCategory moves one category's equipment out of the bag
 * slots into this screen and gathers the matching upgrade stones from the bag, draw paints the
 * current mode, and onKey and onPointer drive a small state machine. In mode 0 the cursor walks
 * five rows (equipment, three material slots, upgrade button). Choosing a row opens mode 1
 * (equipment list) or mode 2 (material list), and choosing an entry moves it into the matching
 * slot and returns to mode 0. The upgrade button consumes the three slotted stones and, on
 * success, raises the equipment's level and one stat. close hands slotted stones and equipment
 * back, releases resources and restores the previous scene sub-state, so it must be the exit path
 * after openCategory.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one upgrade session. Paging state (firstIndex, selectedOffset, pageSize) is shared between
 * draw, which recomputes pageSize, and onKey, which scrolls with it. savedState and footerHeight
 * are static and shared by all instances.
 */
public final class UpgradeScreen
{
    /** 
     * 界面模式
     * 0-强化
     * 1-装备
     * 2-素材
     */
    private byte mode;
    
    /** 装备类别，决定可选的装备和材料 **/
    private byte category;
    
    /** 光标位置 **/
    private byte cursor;
    
    /** 所有装备 **/
    private Equipment[] equipList;
    
    /** 所有强化材料 **/
    private short[][] materialList;
    
    /** 列表每页可显示的最大行数 **/
    private byte pageSize = 10;
    
    /** 列表的起始索引 **/
    private byte firstIndex;
    
    /** 列表中选中行相对起始索引的偏移 **/
    private byte selectedOffset;
    
    /** 当前界面选择的装备 **/
    private Equipment selectedEquip;
    
    /** 第1个强化材料 **/
    private short[] materialSlot1;
    
    /** 第2个强化材料 **/
    private short[] materialSlot2;
    
    /** 第3个强化材料 **/
    private short[] materialSlot3;
    
    /** 材料选择列表的行高 **/
    private byte rowHeight = (byte) WidgetUtil.rowHeight;
    
    /** 底部信息区域的高度 **/
    private static byte footerHeight = (byte) (WidgetUtil.rowHeight << 1);
    
    /** 打开强化界面之前的场景状态 **/
    private static byte savedState;
    
    /**
     * Starts a session for category 0, 1 or 2. It remembers the scene sub-state, switches it to 5,
     * and takes that category's bag slots by moving their entries into equipList and nulling the
     * slots, so those items are held only by this screen while it is open. Any other category
     * leaves equipList and materialList as they were.
     */
    public final void openCategory(int cat) {
        this.category = (byte) cat;
        this.mode = 0;
        // Must be read before subState is overwritten so that close can restore it.
        savedState = GameScene.subState;
        GameScene.subState = 5;
        
        if (this.category == 0) {
            // For category 0 the slot array itself becomes the list; clearing the slot afterwards
            // drops the bag's reference to it.
            this.equipList = GameData.bagSlots[0];
            GameData.bagSlots[0] = null;
        } else if (this.category == 1) {
            // Categories 1 and 2 merge several slots (1, 2, 3, 6 or 4, 5, 7) one item at a time
            // through appendAll, starting from the current equipList; a null slot adds nothing.
            this.equipList = appendAll(this.equipList, GameData.bagSlots[1]);
            this.equipList = appendAll(this.equipList, GameData.bagSlots[2]);
            this.equipList = appendAll(this.equipList, GameData.bagSlots[3]);
            this.equipList = appendAll(this.equipList, GameData.bagSlots[6]);
            GameData.bagSlots[1] = null;
            GameData.bagSlots[2] = null;
            GameData.bagSlots[3] = null;
            GameData.bagSlots[6] = null;
        } else if (this.category == 2) {
            this.equipList = appendAll(this.equipList, GameData.bagSlots[4]);
            this.equipList = appendAll(this.equipList, GameData.bagSlots[5]);
            this.equipList = appendAll(this.equipList, GameData.bagSlots[7]);
            GameData.bagSlots[4] = null;
            GameData.bagSlots[5] = null;
            GameData.bagSlots[7] = null;
        }
        
        // Built after category is set, because buildMaterials picks its stone ids by category. The
        // note lines loaded next are indexed 0 to 4 by cursor in draw.
        this.loadMaterials();
        
        /* 装备强化教程说明 */
        DataInit.noteLines = DataInit.loadNote("upgrade.txt");
        
        Cleaner.cleanup();
    }
    
    /**
     * Ends the session, and the order of steps matters. Slotted stones go back through addStuff,
     * and the chosen equipment is appended to equipList first so that the release loop covers it
     * too. Then noteLines and the scene's upgradeView reference are dropped before cleanup.
     */
    private void close()
    {
        // 退出时把强化材料放回原位
        if (this.materialSlot1 != null) {
            // Each slot holds {stuff id, count}; onKey only ever fills slots with a count of 1.
            GameData.addStuff(this.materialSlot1[0], this.materialSlot1[1]);
        }
        if (this.materialSlot2 != null) {
            GameData.addStuff(this.materialSlot2[0], this.materialSlot2[1]);
        }
        if (this.materialSlot3 != null) {
            GameData.addStuff(this.materialSlot3[0], this.materialSlot3[1]);
        }
        // 退出时把已选择的装备放回原位
        if (this.selectedEquip != null) {
            this.equipList = Equipment.appendEquip(this.equipList, this.selectedEquip);
        }
        
        // 移除资源
        if (this.equipList != null) {
            // Every entry, including equipment just appended back, is passed to Equipment.release.
            for (int idx = 0; idx < this.equipList.length; idx++) {
                Equipment.release(this.equipList[idx]);
            }
        }
        DataInit.noteLines = null;
        GameCanvas.instance.scene.upgradeView = null;
        // The image cache is kept for one configured device model and cleared for every other.
        if (!GameConfig.model.equals("N7610")) {
            ResourceCache.clearAll();
        }
        Cleaner.cleanup();
        
        // The script advances before leaving. Afterwards the scene either reloads (when the config
        // unloads before battle and the saved sub-state is 0) or returns straight to the saved
        // sub-state.
        GameScene.sceneScript.advance(0);
        
        // 需要时重新加载场景，否则恢复之前的状态
        if (GameConfig.unloadBeforeBattle && savedState == 0) {
            GameCanvas.instance.scene.startLoading();
        } else {
            GameScene.subState = savedState;
        }
    }
    
    /**
     * Paints in three layers: the fixed slot panel (mode is always 0 to 2 here), the list overlay
     * in modes 1 and 2, and the scrolling description footer chosen by mode and cursor. It also
     * writes pageSize from the list box height, and onKey later scrolls by that value.
     */
    public final void draw(Graphics g)
    {
        InGameMenu.drawFooter(g, GameCanvas.footerHeight, true);
        
        // 画标题
        Image image = ResourceCache.loadImage("/gf/upgrade.png", 0);
        g.drawImage(image, GameCanvas.instance.getWidth() / 2, 6, Graphics.HCENTER | Graphics.TOP);
        
        /* 绘制选择装备和素材的标题 */
        
        short x, y, width, height;
        byte byCount;
        
        // x centres the width of six default-font characters. It is reused for the upgrade button
        // box, which is screenWidth - 2x wide, about that text width.
        x = (short) (GameCanvas.instance.getWidth() / 2 - ResourceUtil.defaultFont.stringWidth(
                "字字字字字字") / 2);
        
        // The upper paper panel holds the equipment row; the lower one holds the three material
        // rows.
        UiPainter.drawPaperBackground(g, 10, 45, GameCanvas.instance.getWidth() - 20, 60);
        UiPainter.drawPaperBackground(g, 10, 113, GameCanvas.instance.getWidth() - 20, 110);
        
        if ((this.mode == 0) || (this.mode == 1) || (this.mode == 2)) {
            Image chooseItemBackground = ResourceCache.loadImage("/gf/ugItem.png", 0);
            String str;
            
            // idx 0 draws the equipment box and row, and idx 1 to 3 draw the material box and the
            // row for slot idx. Cursor values 0 to 4 map to these rows plus the upgrade button.
            for (int idx = 0; idx < 4; idx++) {
                if (idx == 0) { // 装备选择画框
                    // Frame 0 of the 34x16 tiled sheet marks the equipment box as focused; frame 1
                    // marks it as unfocused.
                    if (this.cursor == 0) {
                        ResourceUtil.drawImageTile(g, chooseItemBackground, 34, 16, 0, GameCanvas.instance.getWidth() / 2, 53, Graphics.HCENTER | Graphics.TOP, 0);
                    } else {
                        ResourceUtil.drawImageTile(g, chooseItemBackground, 34, 16, 1, GameCanvas.instance.getWidth() / 2, 53, Graphics.HCENTER | Graphics.TOP, 0);
                    }
                    
                    if (this.selectedEquip != null) { // 已经选择了装备
                        // Icon lookup: iconIndex[typeId - 1] gives a 1-based sheet number and a
                        // 1-based frame, and iconInfo[sheet - 1] holds the image path, frame width
                        // and frame height as strings to parse.
                        image = ResourceCache.loadImage(
                                Equipment.iconInfo[Equipment.iconIndex[this.selectedEquip.typeId - 1][0] - 1][0], 0);
                        width = ResourceUtil.parseByte(
                                Equipment.iconInfo[Equipment.iconIndex[this.selectedEquip.typeId - 1][0] - 1][1]);
                        
                        short itemWidth;
                        // Icon, 6 px gap and name are centred as one unit. For example, icon width
                        // 16 and name width 48 give itemWidth 70, so on a 240 px screen the icon
                        // starts at 85 and the name at 107.
                        itemWidth = (short) (width + 6 + ResourceUtil.defaultFont
                                .stringWidth(Equipment.equipNames[this.selectedEquip.typeId - 1])); 
                        ResourceUtil.drawImageTile(g, image, width,
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[this.selectedEquip.typeId - 1][0] - 1][2]),
                                Equipment.iconIndex[this.selectedEquip.typeId - 1][1] - 1,
                                GameCanvas.instance.screenWidth / 2 - itemWidth / 2, 77,
                                Graphics.LEFT | Graphics.TOP, 0);
                        
                        // The name is drawn highlighted only when the cursor is on this row;
                        // otherwise it takes the colour for the item's quality, which is 1-based.
                        if (this.cursor == idx) {
                            ResourceUtil.drawThickOutlinedString(g,
                                    Equipment.equipNames[this.selectedEquip.typeId - 1],
                                    GameCanvas.instance.screenWidth / 2 - itemWidth / 2 + width + 6, 77,
                                    15986462, 16738816,
                                    Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.setColor(Equipment.qualityColors[this.selectedEquip.quality - 1]);
                            g.drawString(Equipment.equipNames[this.selectedEquip.typeId - 1],
                                    GameCanvas.instance.screenWidth / 2 - itemWidth / 2 + width + 6, 77,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    } else { // 选择装备字样
                        if (this.cursor == 0) {
                            ResourceUtil.drawThickOutlinedString(g, "选择装备", GameCanvas.instance.getWidth() / 2, 77, 
                                    15986462, 16738816, 
                                    Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.setColor(0x1E1E1E);
                            g.drawString("选择装备", GameCanvas.instance.getWidth() / 2, 77, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                } else { // 材料选择画框
                    
                    // Frames 2 and 3 show the material box as focused when the cursor is 1, 2 or
                    // 3, and as unfocused otherwise.
                    if (ResourceUtil.containsByte(new byte[] { 1, 2, 3 }, this.cursor)) {
                        ResourceUtil.drawImageTile(g, chooseItemBackground, 34, 16, 2, GameCanvas.instance.getWidth() / 2, 121, Graphics.HCENTER | Graphics.TOP, 0);
                    } else {
                        ResourceUtil.drawImageTile(g, chooseItemBackground, 34, 16, 3, GameCanvas.instance.getWidth() / 2, 121, Graphics.HCENTER | Graphics.TOP, 0);
                    }
                    
                    if ((idx == 2) || (idx == 3)) {
                        // Rows are spaced rowHeight + 3 apart starting at y 145. The rule for row
                        // idx sits 2 px above that row's top, so rules separate row 1 from 2 and
                        // row 2 from 3. With rowHeight 20, row 2 starts at 168 and its rule is at
                        // 166.
                        UiPainter.drawHeaderRule(g, 22, 218, 145 + (WidgetUtil.rowHeight + 3 - 2) + (WidgetUtil.rowHeight + 3) * (idx - 2));
                    }
                    
                    short[] material = null;
                    switch (idx) {
                        case 1:
                            material = this.materialSlot1;
                            break;
                        case 2:
                            material = this.materialSlot2;
                            break;
                        case 3:
                            material = this.materialSlot3;
                            break;
                    }
                    
                    if (material != null) {
                        // Stone icons use the same two-level lookup as equipment:
                        // stuffIconIndex[id - 1] gives sheet and frame, and stuffIconPaths[sheet -
                        // 1] gives path, width and height.
                        image = ResourceCache.loadImage(GameData.stuffIconPaths[GameData.stuffIconIndex[material[0] - 1][0] - 1][0], 0);
                        byte bitmapWidth = ResourceUtil.parseByte(GameData.stuffIconPaths[GameData.stuffIconIndex[material[0] - 1][0] - 1][1]);
                        byte bitmapHeight = ResourceUtil.parseByte(GameData.stuffIconPaths[GameData.stuffIconIndex[material[0] - 1][0] - 1][2]);
                        byte frameIndex = (byte) (GameData.stuffIconIndex[material[0] - 1][1] - 1);
                        width = (short) (bitmapWidth + 6 + ResourceUtil.defaultFont.stringWidth(getMaterialName(material)));
                        
                        ResourceUtil.drawImageTile(g, image, bitmapWidth, bitmapHeight, frameIndex, GameCanvas.instance.screenWidth / 2 - width / 2, 145 + (WidgetUtil.rowHeight + 3) * (idx - 1), Graphics.LEFT | Graphics.TOP, 0);
                        
                        if (this.cursor == idx) {
                            ResourceUtil.drawThickOutlinedString(g, getMaterialName(material), GameCanvas.instance.screenWidth / 2 - width / 2 + bitmapWidth + 6, 145 + (WidgetUtil.rowHeight + 3) * (idx - 1), 15986462, 16738816, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.setColor(getMaterialColor(material));
                            g.drawString(getMaterialName(material), GameCanvas.instance.screenWidth / 2 - width / 2 + bitmapWidth + 6, 145 + (WidgetUtil.rowHeight + 3) * (idx - 1), Graphics.LEFT | Graphics.TOP);
                        }
                    } else { // 选择材料零件字样
                        // An empty slot shows a numbered placeholder; idx is the slot number 1 to
                        // 3.
                        str = "选择材料" + idx;
                        if (this.cursor == idx) {
                            ResourceUtil.drawThickOutlinedString(g, str, GameCanvas.instance.getWidth() / 2, 145 + (WidgetUtil.rowHeight + 3) * (idx - 1), 15986462, 16738816, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.setColor(0x1E1E1E);
                            g.drawString(str, GameCanvas.instance.getWidth() / 2, 145 + (WidgetUtil.rowHeight + 3) * (idx - 1), Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
            }
            
            int backgroundIndex;
            Image wordImg;
            // The focused button swaps both the box style (3 instead of 0) and the word image.
            if (this.cursor == 4) { // 选中强化按钮
                backgroundIndex = 3;
                wordImg = ResourceCache.loadImage("/gf/upgrade.png", 0);
            } else { // 强化字样
                backgroundIndex = 0;
                wordImg = ResourceCache.loadImage("/gf/ugWord.png", 0);
            }
            UiPainter.drawBorderedBox(g, x, 231, GameCanvas.instance.getWidth() - x * 2, 32, backgroundIndex);
            g.drawImage(wordImg, GameCanvas.instance.getWidth() / 2, 247, Graphics.HCENTER | Graphics.VCENTER);
            
            
            /* 绘制装备和素材列表 */
            if ((this.mode == 1) || (this.mode == 2)) {
                // The list box fills the height from y 45 down, leaving room for the footer, one
                // row and 8 px. For example, on a 320 px screen with rowHeight 20 (footerHeight
                // 40), height = 320 - 113 = 207.
                height = (short) (GameCanvas.instance.getHeight() - (45 + footerHeight + this.rowHeight + 8));
                width = 168;
                x = (short) ((GameCanvas.instance.getWidth() - width) / 2);
                y = 45;
                UiPainter.drawBorderedBox(g, x, y, width, height, 0);
                
                short itemCount = 0;
                // The rows that fit after 10 px of padding become the page size: (207 - 10) / 20 =
                // 9. Because this is stored in pageSize, onKey scrolls by what was last drawn;
                // before the first list draw it is still 10.
                byCount = (byte) ((height - 10) / this.rowHeight);
                this.pageSize = byCount;
                short textX = (short) (x + 6);
                // Centres the pageSize rows vertically in the box. The leftover 207 - 180 = 27 px
                // places the first row 13 px below the top.
                y = (short) (y + (height - this.rowHeight * this.pageSize) / 2);
                if (this.mode == 1) {
                    // Draws only the rows from firstIndex up to one page; the loop condition also
                    // stops on a null list.
                    for (int idx = this.firstIndex; (this.equipList != null) && (idx < this.equipList.length) && (idx < this.firstIndex + this.pageSize); idx++) {
                        Equipment equip = this.equipList[idx];
                        image = ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[equip.typeId - 1][0] - 1][0], 0);
                        width = ResourceUtil.parseByte(Equipment.iconInfo[Equipment.iconIndex[equip.typeId - 1][0] - 1][1]);

                        ResourceUtil.drawImageTile(g, image, width,
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[equip.typeId - 1][0] - 1][2]),
                                Equipment.iconIndex[equip.typeId - 1][1] - 1, textX,
                                y + this.rowHeight * (idx - this.firstIndex),
                                Graphics.LEFT | Graphics.TOP, 0);

                        // firstIndex + selectedOffset is the absolute selected index, and onKey
                        // uses the same index.
                        if (idx == this.firstIndex + this.selectedOffset) {
                            ResourceUtil.drawThickOutlinedString(g, Equipment.equipNames[equip.typeId - 1], textX + width,
                                    y + this.rowHeight * (idx - this.firstIndex),
                                    15986462, 16738816,
                                    Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.setColor(Equipment.qualityColors[equip.quality - 1]);
                            g.drawString(Equipment.equipNames[equip.typeId - 1], textX + width,
                                    y + this.rowHeight * (idx - this.firstIndex),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (this.equipList != null) {
                        itemCount = (short) this.equipList.length;
                    }
                    
                } else if (this.mode == 2) {
                    for (int idx = this.firstIndex; (this.materialList != null) && (idx < this.materialList.length) && (idx < this.firstIndex + this.pageSize); idx++) {
                        image = ResourceCache.loadImage(GameData.stuffIconPaths[GameData.stuffIconIndex[this.materialList[idx][0] - 1][0] - 1][0], 0);
                        width = ResourceUtil.parseByte(GameData.stuffIconPaths[GameData.stuffIconIndex[this.materialList[idx][0] - 1][0] - 1][1]);
                        height = ResourceUtil.parseByte(GameData.stuffIconPaths[GameData.stuffIconIndex[this.materialList[idx][0] - 1][0] - 1][2]);
                        byCount = (byte) (GameData.stuffIconIndex[this.materialList[idx][0] - 1][1] - 1);
                        // Each material row is {stuff id, count}, and the count is appended after
                        // the name.
                        str = "x" + this.materialList[idx][1];
                        ResourceUtil.drawImageTile(g, image, width, height, byCount, textX, y + this.rowHeight * (idx - this.firstIndex), Graphics.LEFT | Graphics.TOP, 0);
                        if (idx == this.firstIndex + this.selectedOffset) {
                            ResourceUtil.drawThickOutlinedString(g, getMaterialName(this.materialList[idx]) + str, textX + width, y + this.rowHeight * (idx - this.firstIndex), 15986462, 16738816, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.setColor(getMaterialColor(this.materialList[idx]));
                            g.drawString(getMaterialName(this.materialList[idx]) + str, textX + width, y + this.rowHeight * (idx - this.firstIndex), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (this.materialList != null) {
                        itemCount = (short) this.materialList.length;
                    }
                }
                
                // 列表滚动条
                if (itemCount > this.pageSize) {
                    // Thumb size and position are percentages. With 15 items, page 9 and
                    // firstIndex 3, the size is 60 and the position is 3 * 100 / 6 = 50. The
                    // itemCount > pageSize guard keeps the divisor positive.
                    short thumbSize = (short) (this.pageSize * 100 / itemCount);
                    short thumbPos = (short) (this.firstIndex * 100 / (itemCount - this.pageSize));
                    // The bar sits at the box's right edge, 13 px in from x + 168, and is as tall
                    // as the visible rows.
                    WidgetUtil.drawVerticalScrollBar(g, x + 168 - 7 - 6, y, this.rowHeight * this.pageSize, 3542542, 16771948, thumbSize, thumbPos, 2);
                }
            }
        }
        
        /** 绘制文字信息 **/
        int color = -1;
        String msg = null;
        
        
        // In mode 0 the footer follows the cursor. A filled row shows its own name and details,
        // while an empty row shows the tutorial note line with the same index (0 to 4).
        if (this.mode == 0) { // 主界面
            switch (this.cursor) {
                case 0: // 装备选择
                    if (this.selectedEquip != null) {
                        color = Equipment.qualityColors[this.selectedEquip.quality - 1];
                        msg = this.selectedEquip.getDescription();
                    } else {
                        if (DataInit.noteLines != null) {
                            msg = DataInit.noteLines[0];
                        }
                    }
                    break;
                case 1: // 素材零件1
                    if (this.materialSlot1 != null) {
                        color = getMaterialColor(this.materialSlot1);
                        msg = getMaterialName(this.materialSlot1) + "，"
                                + GameData.stuffDetails[this.materialSlot1[0] - 1];
                    } else {
                        if (DataInit.noteLines != null) {
                            msg = DataInit.noteLines[1];
                        }
                    }
                    break;
                case 2: // 素材零件2
                    if (this.materialSlot2 != null) {
                        color = getMaterialColor(this.materialSlot2);
                        msg = getMaterialName(this.materialSlot2) + "，"
                                + GameData.stuffDetails[this.materialSlot2[0] - 1];
                    } else {
                        if (DataInit.noteLines != null) {
                            msg = DataInit.noteLines[2];
                        }
                    }
                    break;
                case 3: // 素材零件3
                    if (this.materialSlot3 != null) {
                        color = getMaterialColor(this.materialSlot3);
                        msg = getMaterialName(this.materialSlot3) + "，"
                                + GameData.stuffDetails[this.materialSlot3[0] - 1];
                    } else {
                        if (DataInit.noteLines != null) {
                            msg = DataInit.noteLines[3];
                        }
                    }
                    break;
                case 4: // 强化
                    if (DataInit.noteLines != null) {
                        msg = DataInit.noteLines[4];
                    }
                    break;
            }
        } else if (this.mode == 1) { // 装备列表
            if (this.equipList != null) {
                // A non-null list shows the selected entry's description in its quality colour; a
                // null list shows a fixed notice.
                color = Equipment.qualityColors[this.equipList[this.firstIndex + this.selectedOffset].quality - 1];
                msg = this.equipList[this.firstIndex + this.selectedOffset].getDescription();
            } else {
                msg = "无可升级装备！";
            }
        } else if (this.mode == 2) { // 素材列表
            if (this.materialList != null) {
                color = getMaterialColor(this.materialList[this.firstIndex + this.selectedOffset]);
                msg = getMaterialName(this.materialList[this.firstIndex + this.selectedOffset]) + "，"
                        + GameData.stuffDetails[this.materialList[this.firstIndex + this.selectedOffset][0] - 1];
            } else {
                msg = "无升级材料！";
            }
        }
        
        short textY, screenWidth;
        short margin, textWidth;
        
        height = (short) GameCanvas.instance.getHeight();
        // The text box sits just above the bottom edge and is footerHeight tall. It starts at x 19
        // and is 32 px narrower than the screen minus two 3 px margins.
        textY = (short) (height - footerHeight - 3);
        screenWidth = (short) GameCanvas.instance.getWidth();
        margin = (short) (3);
        textWidth = (short) (screenWidth - margin * 2);
        short textSpeed = 10;
        
        // -1 means no colour was chosen, and the text falls back to black.
        if (color == -1) {
            color = 0;
        }
        
        WidgetUtil.drawScrollingText(g, msg, color, 19, textY, textWidth - 32, footerHeight,
                textSpeed, 1, false);
        
        GameCanvas.drawLeftSoftKey(g);
        GameCanvas.drawRightSoftKey(g);
    }
    
    /**
     * Handles keys by mode. Select is the left soft key or code 8, back or close is the right soft
     * key, and 1 and 6 move up and down. Every key first calls GameData.resetScroll.
     */
    public final void onKey(int key)
    {
        GameData.resetScroll();
        
        if (this.mode == 0) {
            if ((key == KeyCodes.leftSoftKey) || (key == 8)) { // 选择
                
                // Cursor 0 opens the equipment list. Cursors 1 to 3 rebuild the material list from
                // the bag, so stones already taken into slots are reflected, and then open it.
                // Both paths reset paging to the top.
                if (this.cursor != 4) { 
                    if (this.cursor == 0) {
                        this.firstIndex = 0;
                        this.selectedOffset = 0;
                        this.mode = 1;
                    } else {
                        this.loadMaterials();
                        this.firstIndex = 0;
                        this.selectedOffset = 0;
                        this.mode = 2;
                    }
                } else { // 强化
                    
                    // An upgrade needs equipment and all three slots filled.
                    if ((this.selectedEquip != null) && (materialSlot1 != null)
                            && (materialSlot2 != null) && (materialSlot3 != null)) {
                        // 检查装备等级是否合适
                        if (this.selectedEquip.level >= Equipment.getMaxLevel()) {
                            GameCanvas.showMessage("装备等级已封顶！", 1);
                            return;
                        }
                        // Level and craftCount are both capped by the same getMaxLevel value.
                        // Hitting either limit returns before any material is consumed.
                        if (this.selectedEquip.craftCount >= Equipment.getMaxLevel()) {
                            GameCanvas.showMessage(
                                    "装备已锻造" + Equipment.getMaxLevel() + "次,不能再锻造！", 1);
                            return;
                        }
                        
                        // Each stone's value is rolled by its tier, and the integer average must
                        // reach level + 1. For equipment at level 4, rolls 3, 6 and 8 give 17 / 3
                        // = 5, which succeeds; rolls 2, 5 and 7 give 4, which fails.
                        int targetLevel = this.selectedEquip.level + 1;
                        
                        // 三个材料的平均等级达到目标等级即成功
                        boolean success = false;
                        int average;
                        if ((average = (UpgradeScreen.rollMaterialValue(this.materialSlot1[0])
                                + UpgradeScreen.rollMaterialValue(this.materialSlot2[0])
                                + UpgradeScreen.rollMaterialValue(this.materialSlot3[0])) / 3) >= targetLevel) {
                            success = true;
                        }
                        
                        // 每次强化都消耗强化材料
                        this.materialSlot1 = null;
                        this.materialSlot2 = null;
                        this.materialSlot3 = null;
                        
                        // The slots were cleared before the outcome is known, so the stones are
                        // spent on both success and failure; they had already left the bag when
                        // slotted. Holding any of item 89 forces success regardless of the roll.
                        if (GameData.countItem(89) > 0) {
                            success = true;
                        }
                        if (success) {
                            // Success raises level and craftCount together, then adds a tenth of
                            // the summed stats to stats chosen by category.
                            Equipment equip = this.selectedEquip;
                            equip.level++;
                            equip.craftCount++;
                            
                            // 按装备类别提升属性
                            switch (this.category) {
                                case 0:
                                    // Category 0 adds (attack + power) / 10 to power; for example,
                                    // 30 + 25 gives +5.
                                    int bonus = equip.attackValue + equip.powerValue;
                                    bonus = (short) (bonus / 10);
                                    equip.powerValue += bonus;
                                    break;
                                
                                case 1:
                                    // Category 1 adds (attack + defense) / 10 to defense.
                                    bonus = equip.attackValue + equip.defenseValue;
                                    bonus = (short) (bonus / 10);
                                    equip.defenseValue += bonus;
                                    break;
                                
                                case 2:
                                    // Category 2 splits (attack + max HP extra + MP extra) / 10 at
                                    // random. hpBonus from randomRange(0, bonus) goes to HP and
                                    // the remainder goes to MP, so the two always sum to bonus.
                                    bonus = equip.attackValue + equip.maxHpExtra + equip.mpExtra;
                                    bonus = (short) (bonus / 10);
                                    int hpBonus = GameData.randomRange(GameCanvas.random, 0, bonus);
                                    equip.maxHpExtra += (short) hpBonus;
                                    equip.mpExtra += (short) (bonus - hpBonus);
                                    break;
                            }

                            // After success the cursor returns to the equipment row; after failure
                            // it stays on the button.
                            this.cursor = 0;
                            GameCanvas.showMessage("装备升级成功！", 1);
                        } else {
                            GameCanvas.showMessage("装备升级失败！", 1);
                        }
                    } else {
                        // Missing equipment is reported before missing materials.
                        if (this.selectedEquip == null) {
                            GameCanvas.showMessage("缺少装备", 1);
                        } else if ((this.materialSlot1 == null) || (this.materialSlot2 == null)
                                || (this.materialSlot3 == null)) {
                            GameCanvas.showMessage("升级材料不够！", 1);
                        }
                    }
                }
            } else if (key == KeyCodes.rightSoftKey) { // 关闭升级界面
                
                this.close();
                
            } else if (key == 1) { // 向上
                
                // Up and down wrap around the five rows 0 to 4.
                if (this.cursor > 0) {
                    this.cursor--;
                } else {
                    this.cursor = 4;
                }
                
            } else if (key == 6) { // 向下
                
                if (this.cursor < 4) {
                    this.cursor++;
                } else {
                    this.cursor = 0;
                }
                
            }
        } else if ((this.mode == 1) || (this.mode == 2)) {
            if ((key == KeyCodes.leftSoftKey) || (key == 8)) { // 选择
                if (this.mode == 1) { // 选择装备
                    // With no list there is nothing to pick, and the mode stays 1.
                    if (this.equipList == null) {
                        return;
                    }
                    
                    // Picking removes the entry from the list. If another item was already chosen,
                    // it is appended back at the end, so each item is either in the list or in
                    // selectedEquip.
                    if (this.selectedEquip == null) {
                        this.selectedEquip = this.equipList[this.firstIndex
                                + this.selectedOffset];
                        this.equipList = Equipment.removeAt(this.equipList,
                                this.firstIndex + this.selectedOffset);
                    } else {
                        Equipment previous = this.selectedEquip;
                        this.selectedEquip = this.equipList[this.firstIndex
                                + this.selectedOffset];
                        this.equipList = Equipment.removeAt(this.equipList,
                                this.firstIndex + this.selectedOffset);
                        this.equipList = Equipment.appendEquip(this.equipList, previous);
                    }
                    this.mode = 0;
                } else if (this.mode == 2) { // 选择素材零件
                    if (this.materialList == null) {
                        return;
                    }
                    
                    // The slot number is the mode-0 cursor that opened this list. A filled slot
                    // first returns its stone to the bag, then one unit of the highlighted stone
                    // moves from the bag into the slot.
                    if (this.cursor == 1) {
                        if (this.materialSlot1 != null) {
                            GameData.addStuff(this.materialSlot1[0], this.materialSlot1[1]);
                            this.materialSlot1 = null;
                        }
                        this.materialSlot1 = new short[] {
                                this.materialList[this.firstIndex
                                        + this.selectedOffset][0], 1
                        };
                        GameData.removeStuff(this.materialList[this.firstIndex
                                + this.selectedOffset][0], 1);
                    } else if (this.cursor == 2) {
                        if (this.materialSlot2 != null) {
                            GameData.addStuff(this.materialSlot2[0], this.materialSlot2[1]);
                            this.materialSlot2 = null;
                        }
                        this.materialSlot2 = new short[] {
                                this.materialList[this.firstIndex
                                        + this.selectedOffset][0], 1
                        };
                        GameData.removeStuff(this.materialList[this.firstIndex
                                + this.selectedOffset][0], 1);
                    } else if (this.cursor == 3) {
                        if (this.materialSlot3 != null) {
                            GameData.addStuff(this.materialSlot3[0], this.materialSlot3[1]);
                            this.materialSlot3 = null;
                        }
                        this.materialSlot3 = new short[] {
                                this.materialList[this.firstIndex
                                        + this.selectedOffset][0], 1
                        };
                        GameData.removeStuff(this.materialList[this.firstIndex
                                + this.selectedOffset][0], 1);
                    }
                    this.mode = 0;
                }
            } else if (key == KeyCodes.rightSoftKey) { // 返回升级
                // Back leaves the list without changing selection or paging; the next opening
                // resets paging anyway.
                this.mode = 0;
                
            } else if (key == 1) { // 向上
                
                // Scrolling does nothing on a null list.
                if (!this.hasSelectableItems()) {
                    return;
                }
                
                // Up moves the highlight within the page and scrolls the page only when already on
                // its first row.
                if (this.selectedOffset > 0) {
                    this.selectedOffset--;
                } else if (this.firstIndex > 0) {
                    this.firstIndex--;
                }
            } else if (key == 6) { // 向下
                
                if (!this.hasSelectableItems()) {
                    return;
                }
                
                short count = 0;
                if (this.mode == 1) {
                    count = (short) this.equipList.length;
                } else if (this.mode == 2) {
                    count = (short) this.materialList.length;
                }
                // Down advances only while a next entry exists after the absolute index. It moves
                // the highlight up to the last row of the page, then scrolls. With 12 items and
                // pageSize 9, offset 8 at firstIndex 3 is index 11, so there is no further move.
                if (this.firstIndex + this.selectedOffset + 1 <= count - 1) {
                    if (this.selectedOffset < this.pageSize - 1) {
                        this.selectedOffset++;
                    } else {
                        this.firstIndex++;
                    }
                }
            }
        }
    }

    
    /**
     * Only the two soft-key areas react, each tested against a zero-size rectangle at the touch
     * point, and each is forwarded to onKey as the matching soft key.
     */
    public final void onPointer(int x, int y)
    {
        if (ResourceUtil.collidesWith(new short[] { (short) x, (short) y, 0, 0 },
                GameCanvas.leftSoftArea)) { // 选择
            this.onKey(KeyCodes.leftSoftKey);
            return;
        }
        if (ResourceUtil.collidesWith(new short[] { (short) x, (short) y, 0, 0 },
                GameCanvas.rightSoftArea)) {
            // 关闭
            this.onKey(KeyCodes.rightSoftKey);
            return;
        }
    }

    
    // 根据材料编号随机得出材料等级
    private static int rollMaterialValue(short item)
    {
        // Stone tiers repeat every three ids: 1, 4 and 7 roll 1 to 4; 2, 5 and 8 roll 5 to 7; 3, 6
        // and 9 roll 7 to 9, all through GameData.randomRange. Any other id returns -1.
        int level = -1;
        
        if ((item == 1) || (item == 4) || (item == 7)) {
            level = GameData.randomRange(GameCanvas.random, 1, 4);
            
        } else if ((item == 2) || (item == 5) || (item == 8)) {
            level = GameData.randomRange(GameCanvas.random, 5, 7);
            
        } else if ((item == 3) || (item == 6) || (item == 9)) {
            level = GameData.randomRange(GameCanvas.random, 7, 9);
            
        }
        
        return level;
    }
    
    
    /** 判断装备列表或素材列表是否有可选的选项(非空) **/
    private boolean hasSelectableItems()
    {
        // Mode 0 always counts as selectable; modes 1 and 2 need a non-null list.
        boolean selectable = true;
        
        if (this.mode == 1) {
            if (this.equipList == null) {
                selectable = false;
            }
        } else if (this.mode == 2) {
            if (this.materialList == null) {
                selectable = false;
            }
        }
        
        return selectable;
    }
    
    
    /**
     * Rebuilds materialList for the current category; a category outside 0 to 2 keeps the old
     * list.
     */
    private void loadMaterials()
    {
        if (this.category == 0) {
            this.materialList = buildMaterials(0);
        } else if (this.category == 1) {
            this.materialList = buildMaterials(1);
        } else if (this.category == 2) {
            this.materialList = buildMaterials(2);
        }
    }

    
    /**
     * Each category accepts its own three stone ids (0: 1 to 3, 1: 4 to 6, 2: 7 to 9). Bag rows
     * {id, count} whose id matches are appended in bag order, and the result is null if none match
     * or the bag is null.
     */
    private static short[][] buildMaterials(int category)
    {
        short[][] result = null;
        short[] stones = null;
        
        if (category == 0) {
            stones = new short[] { 1, 2, 3, };
        } else if (category == 1) {
            stones = new short[] { 4, 5, 6, };
        } else if (category == 2) {
            stones = new short[] { 7, 8, 9, };
        }
        
        if (stones == null) {
            return null;
        }
        
        // 遍历背包中所有物品
        for (int idx = 0; (GameData.stuffBag != null) && (idx < GameData.stuffBag.length); idx++) {
            if (ResourceUtil.containsShort(stones, GameData.stuffBag[idx][0])) {
                result = ResourceUtil.appendShortArray(result, GameData.stuffBag[idx]);
            }
        }
        return result;
    }
    
    
    /**
     * Stuff ids are 1-based indices into stuffNames.
     */
    private static String getMaterialName(short[] item)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(GameData.stuffNames[item[0] - 1]);
        return sb.toString();
    }

    
    private static int getMaterialColor(short[] item)
    {
        int color = -1;
        // id % 3 gives the tier. Ids 1, 4 and 7 leave 1 and use quality colour 0; 2, 5 and 8 leave
        // 2 and use colour 1; 3, 6 and 9 leave 0 and use colour 2. This matches the roll ranges in
        // rollMaterialValue.
        byte tier = (byte) (item[0] % 3);
        switch (tier) {
            case 0:
                color = Equipment.qualityColors[2];
                break;
                
            case 1:
                color = Equipment.qualityColors[0];
                break;
                
            case 2:
                color = Equipment.qualityColors[1];
                break;
        }
        return color;
    }

    
    private static Equipment[] appendAll(Equipment[] list, Equipment[] more)
    {
        // Appends each entry of more in order through Equipment.appendEquip; a null more returns
        // list unchanged.
        for (int idx = 0; (more != null) && (idx < more.length); idx++) {
            list = Equipment.appendEquip(list, more[idx]);
        }
        return list;
    }
}
