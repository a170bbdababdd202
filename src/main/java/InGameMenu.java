import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game menu. Screen states: 0/6 attributes, 1/7/9 skills, 2/11-14 equipment,
 * 3/15-18 bags, 4/19 tasks, 5/20-25 system menu.
 */
public final class InGameMenu {
    byte stage;
    boolean redrawPending;
    static byte screenState;
    static Role[] heroes;
    private static byte heroIndex;
    private byte gridCols;
    private byte gridRows;
    private byte scrollRow;
    private byte scrollOffset;
    private short selectedItem;
    private AnimatedSprite animator;
    private RichText textPager;
    private short pageSize;
    private byte tabCount;
    private byte cursorRow;
    private short pendingStrength;
    private short pendingAgility;
    private short pendingIntellect;
    private short pendingVitality;
    private short pendingCost0;
    private short pendingCost1;
    private short pendingCost2;
    private short pendingCost3;
    private short scrollIndex;
    private byte equipSlot;
    private byte menuIndex;
    private String[] actionMenu;
    private byte listRows;
    private short listOffset;
    private short listCursor;
    private String[] bagTabs;
    private byte bagTab;
    private byte savedBagTab;
    private boolean bagTabDirty;
    private byte bagRows;
    private byte bagCols;
    private byte bagScrollRows;
    private byte bagScroll;
    short bagCursor;
    private String[] consumableMenu;
    private String[] lookDropMenu;
    private String[] lookMenu;
    private String[] wearMenu;
    private String[] activeMenu;
    private byte menuSel;
    private byte pageRows;
    private byte taskScroll;
    private byte taskCursor;
    private byte mainMenuIndex;
    private byte saveSlot;
    private byte helpScroll;
    private byte helpCursor;
    private String[] helpLines;
    private byte textScroll;
    private byte helpPageSize;
    private byte textPageSize;
    Image frameImage;
    private byte blinkPhase;
    String[] menuItems;
    String[] mainMenuFull;
    String[] mainMenuShort;
    private byte[] allowedStates;

    public InGameMenu() {
        redrawPending = false;
        tabCount = 4;
        gridRows = 3;
        gridCols = 7;
        animator = new AnimatedSprite();
        scrollIndex = 0;
        actionMenu = new String[]{"卸下", "信息", "换装"};
        listRows = 6;
        bagTabs = new String[]{"道具包", "装备包", "材料包"};
        bagTabDirty = false;
        bagRows = 3;
        bagCols = 7;
        consumableMenu = new String[]{"使用", "查看", "丢弃"};
        lookDropMenu = new String[]{"查看", "丢弃"};
        lookMenu = new String[]{"查看"};
        wearMenu = new String[]{"穿戴", "查看", "丢弃"};
        activeMenu = null;
        pageRows = 6;
        helpLines = null;
        helpPageSize = 10;
        textPageSize = 10;
        mainMenuFull = new String[]{"存储记录", "读取记录", "游戏设置", "制作人员", "游戏帮助", "离开游戏"};
        mainMenuShort = new String[]{"存储记录", "读取记录", "制作人员", "游戏帮助", "离开游戏"};
        allowedStates = null;
    }

    private void returnToTitle() {
        InGameMenu.heroIndex = 0;
        InGameMenu.heroes = null;
        DataInit.hintLines = null;
        GameData.clearScroll();
        GameScene.subState = this.stage;
        GameCanvas.instance.scene.miniGameView = null;
        if (!GameConfig.model.equals("N7610")) {
            ResourceCache.clearAll();
        }
        Cleaner.clean();
        if (GameConfig.moreSleep) {
            GameCanvas.sleep(200, true);
        }
        if (this.redrawPending) {
            GameScene.sceneScript.advance(0);
        }
    }

    private boolean isAllowedState(final byte b) {
        if (this.allowedStates == null) {
            this.allowedStates = new byte[] { 0, 1, 2, 3 };
        }
        return ResourceUtil.containsByte(this.allowedStates, b);
    }

    private short drawStatsPanel(final Graphics graphics, final Role role, final boolean b) {
        final Image loadImage = ResourceCache.loadImage(role.picName, 0);
        final Image loadImage2 = ResourceCache.loadImage("/gf/arrow1.png", 0);
        final Image loadImage3 = ResourceCache.loadImage("/gf/name.png", 0);
        final Image loadImage4 = ResourceCache.loadImage("/gf/lv.png", 0);
        final Image loadImage5 = ResourceCache.loadImage("/gf/num04.png", 0);
        final Image loadImage6 = ResourceCache.loadImage("/gf/hpMpExp.png", 0);
        graphics.drawImage(loadImage, 232, 40, 24);
        ResourceUtil.drawImageTile(graphics, loadImage3, 63, 22, getFactionIndex(role.title), 26, 46, 20, 0);
        graphics.drawImage(loadImage4, 100, 54, 20);
        final byte lvWidth = (byte) loadImage4.getWidth();
        ResourceUtil.drawNumber(graphics, role.stats[0], lvWidth + 100 + 6, 57, loadImage5, 6, 7, 20);
        ResourceUtil.drawImageTile(graphics, loadImage6, 25, 15, 0, 23, 76, 20, 0);
        UiPainter.drawProgressBar(graphics, 0, role.stats[3], role.getMaxHp(), 52, 90, 88);
        ResourceUtil.drawImageTile(graphics, loadImage6, 25, 15, 1, 23, 93, 20, 0);
        UiPainter.drawProgressBar(graphics, 1, role.stats[5], role.getMaxMp(), 52, 107, 88);
        ResourceUtil.drawImageTile(graphics, loadImage6, 25, 15, 2, 23, 110, 20, 0);
        UiPainter.drawProgressBar(graphics, 2, role.stats[1], role.stats[2], 52, 124, 88);
        if (b) {
            ResourceUtil.drawImageTile(graphics, loadImage2, 20, 26, 0, 0 + this.blinkPhase, 40 + loadImage.getHeight() / 2 - 13, 20, 0);
            ResourceUtil.drawImageTile(graphics, loadImage2, 20, 26, 1, GameCanvas.instance.getWidth() - this.blinkPhase, 40 + loadImage.getHeight() / 2 - 13, 24, 0);
        }
        return 100;
    }

    private short drawCompareStats(final Graphics graphics, final Role role, final boolean b, final Equipment equipment, final Equipment equipment2) {
        final Image loadImage = ResourceCache.loadImage(role.picName, 0);
        final Image loadImage2 = ResourceCache.loadImage("/gf/arrow1.png", 0);
        final Image loadImage3 = ResourceCache.loadImage("/gf/num04.png", 0);
        final Image loadImage4 = ResourceCache.loadImage("/gf/word22.png", 0);
        final Image loadImage5 = ResourceCache.loadImage("/gf/num02.png", 0);
        final Image loadImage6 = ResourceCache.loadImage("/gf/num03.png", 0);
        final Image loadImage7 = ResourceCache.loadImage("/gf/fuhao.png", 0);
        final Image loadImage8 = ResourceCache.loadImage("/gf/num3.png", 0);
        final Image loadImage9 = ResourceCache.loadImage("/gf/name.png", 0);
        final Image loadImage10 = ResourceCache.loadImage("/gf/lv.png", 0);
        graphics.drawImage(loadImage, 234, 40, 24);
        ResourceUtil.drawImageTile(graphics, loadImage9, 63, 22, getFactionIndex(role.title), 26, 46, 20, 0);
        graphics.drawImage(loadImage10, 100, 54, 20);
        final byte lvWidth = (byte) loadImage10.getWidth();
        ResourceUtil.drawNumber(graphics, role.stats[0], lvWidth + 100 + 6, 57, loadImage3, 6, 7, 20);
        final short n = (short)(loadImage4.getWidth() / 2);
        int n2 = 0;
        int n3 = 0;
        if (equipment != null) {
            n2 = equipment.getAttack();
        }
        if (equipment2 != null) {
            n3 = equipment2.getAttack();
        }
        final int n4 = n3 - n2;
        ResourceUtil.drawImageTile(graphics, loadImage4, 25, 15, 0, 27, 74, 20, 0);
        ResourceUtil.drawNumber(graphics, role.getAttackTotal(), 27, 89, loadImage5, 6, 7, 20);
        if (n4 > 0) {
            ResourceUtil.drawImageTile(graphics, loadImage7, 7, 7, 0, n + 27 + 1, 74, 20, 0);
            ResourceUtil.drawNumber(graphics, n4, n + 27 + 1 + 7, 74, loadImage8, 6, 7, 20);
        }
        else if (n4 < 0) {
            ResourceUtil.drawNumber(graphics, n4, n + 27 + 1, 74, loadImage3, 6, 7, 20);
        }
        int n5 = 0;
        int n6 = 0;
        if (equipment != null) {
            n5 = equipment.getDefense();
        }
        if (equipment2 != null) {
            n6 = equipment2.getDefense();
        }
        final int n7 = n6 - n5;
        ResourceUtil.drawImageTile(graphics, loadImage4, 25, 15, 1, 83, 74, 20, 0);
        ResourceUtil.drawNumber(graphics, role.getDefenseTotal(), 83, 89, loadImage6, 6, 7, 20);
        if (n7 > 0) {
            ResourceUtil.drawImageTile(graphics, loadImage7, 7, 7, 0, n + 83 + 1, 74, 20, 0);
            ResourceUtil.drawNumber(graphics, n7, n + 83 + 1 + 7, 74, loadImage8, 6, 7, 20);
        }
        else if (n7 < 0) {
            ResourceUtil.drawNumber(graphics, n7, n + 83 + 1, 74, loadImage3, 6, 7, 20);
        }
        int n8 = 0;
        int n9 = 0;
        if (equipment != null) {
            n8 = equipment.getSpeed();
        }
        if (equipment2 != null) {
            n9 = equipment2.getSpeed();
        }
        final int n10 = n9 - n8;
        ResourceUtil.drawImageTile(graphics, loadImage4, 25, 15, 2, 27, 104, 20, 0);
        ResourceUtil.drawNumber(graphics, role.getMaxHp(), 27, 119, loadImage5, 6, 7, 20);
        if (n10 > 0) {
            ResourceUtil.drawImageTile(graphics, loadImage7, 7, 7, 0, n + 27 + 1, 104, 20, 0);
            ResourceUtil.drawNumber(graphics, n10, n + 27 + 1 + 7, 104, loadImage8, 6, 7, 20);
        }
        else if (n10 < 0) {
            ResourceUtil.drawNumber(graphics, n10, n + 27 + 1, 104, loadImage3, 6, 7, 20);
        }
        int n11 = 0;
        int n12 = 0;
        if (equipment != null) {
            n11 = equipment.getMagic();
        }
        if (equipment2 != null) {
            n12 = equipment2.getMagic();
        }
        final int n13 = n12 - n11;
        ResourceUtil.drawImageTile(graphics, loadImage4, 25, 15, 3, 83, 104, 20, 0);
        ResourceUtil.drawNumber(graphics, role.getMaxMp(), 83, 119, loadImage6, 6, 7, 20);
        if (n13 > 0) {
            ResourceUtil.drawImageTile(graphics, loadImage7, 7, 7, 0, n + 83 + 1, 104, 20, 0);
            ResourceUtil.drawNumber(graphics, n13, n + 83 + 1 + 7, 104, loadImage8, 6, 7, 20);
        }
        else if (n13 < 0) {
            ResourceUtil.drawNumber(graphics, n13, n + 83 + 1, 104, loadImage3, 6, 7, 20);
        }
        if (b) {
            ResourceUtil.drawImageTile(graphics, loadImage2, 20, 26, 0, 0 + this.blinkPhase, 40 + loadImage.getHeight() / 2 - 13, 20, 0);
            ResourceUtil.drawImageTile(graphics, loadImage2, 20, 26, 1, GameCanvas.instance.getWidth() - this.blinkPhase, 40 + loadImage.getHeight() / 2 - 13, 24, 0);
        }
        return 100;
    }

    private static void drawRankBadge(final Graphics graphics, final int n, final short n2, final short n3, final byte b) {
        if (n == 3) {
            final Image loadImage = ResourceCache.loadImage("/gf/lvIcon.png", 0);
            final Image loadImage2 = ResourceCache.loadImage("/gf/titulary.png", 0);
            final byte b2 = (byte)(loadImage.getWidth() / 3);
            int n4 = 0;
            switch (GameData.itemBoxFlag) {
                case 0:
                case 1: {
                    n4 = 0;
                    break;
                }
                case 2:
                case 3: {
                    n4 = 1;
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    n4 = 2;
                    break;
                }
                default:
                    break;
            }
            ResourceUtil.drawImageTile(graphics, loadImage, 19, 19, n4, 166, n3, 20, 0);
            ResourceUtil.drawImageTile(graphics, loadImage2, 23, 14, GameData.itemBoxFlag, b2 + 166 + 6, n3 + 2, 20, 0);
        }
    }

    public static byte drawSlotRow(final Graphics graphics, final Role role, final int n, final int n2, final boolean b) {
        int n3 = 0;
        if (n2 == 3) {
            n3 = 1;
        }
        final Image loadImage = ResourceCache.loadImage("/gf/inkblot.png", 0);
        graphics.drawImage(loadImage, 18, n, 20);
        final short n4 = (short)(n + n3);
        if (!b) {
            drawRankBadge(graphics, n2, (short)166, n4, (byte)6);
        }
        Image loadImage2 = null;
        final Image loadImage3 = ResourceCache.loadImage("/gf/num01.png", 0);
        int n5 = role.turnCounter;
        switch (n2) {
            case 1: {
                loadImage2 = ResourceCache.loadImage("/gf/jnd.png", 0);
                n5 = role.actionCount;
                break;
            }
            case 2: {
                loadImage2 = ResourceCache.loadImage("/gf/yl.png", 0);
                n5 = GameData.money;
                break;
            }
            case 3: {
                loadImage2 = ResourceCache.loadImage("/gf/sld.png", 0);
                n5 = GameData.compoundExpInit;
                break;
            }
            default:
                break;
        }
        if (loadImage2 == null) {
            loadImage2 = ResourceCache.loadImage("/gf/lwd.png", 0);
        }
        graphics.drawImage(loadImage2, 30, n + 1, 20);
        ResourceUtil.drawNumberWithFlags(graphics, n5, 90, n + 1, loadImage3, 13, 15, -2, 0, 20);
        if (b) {
            drawRankBadge(graphics, n2, (short)166, n4, (byte)6);
        }
        return (byte)loadImage.getHeight();
    }

    private void drawEquipScreen(final Graphics graphics) {
        ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 5, 6 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
        final Role role = InGameMenu.heroes[InGameMenu.heroIndex];
        if (InGameMenu.screenState == 2 || InGameMenu.screenState == 11 || InGameMenu.screenState == 14) {
            this.drawCompareStats(graphics, role, this.isAllowedState(InGameMenu.screenState), null, null);
        }
        else if (InGameMenu.screenState == 12) {
            if (this.actionMenu[this.menuIndex].equals("卸下")) {
                this.drawCompareStats(graphics, role, this.isAllowedState(InGameMenu.screenState), role.skills[this.equipSlot], null);
            }
            else {
                this.drawCompareStats(graphics, role, this.isAllowedState(InGameMenu.screenState), null, null);
            }
        }
        else if (InGameMenu.screenState == 13) {
            this.drawCompareStats(graphics, role, this.isAllowedState(InGameMenu.screenState), role.skills[this.equipSlot], GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor]);
        }
        final short n = (short)(GameCanvas.instance.getWidth() - 20);
        final short n2 = (short)(n / 2);
        final short n3 = (short)(n2 + 10 + 2);
        if (InGameMenu.screenState != 2 && InGameMenu.screenState != 11 && InGameMenu.screenState != 12) {
            if (InGameMenu.screenState == 13) {
                UiPainter.drawPaperBackground(graphics, 10, 132, n2, 142);
                if (GameData.bagSlots != null && GameData.bagSlots[this.equipSlot] != null) {
                    for (int i = this.listOffset; i < this.listOffset + this.listRows && i < GameData.bagSlots[this.equipSlot].length; ++i) {
                        final Equipment equipment = GameData.bagSlots[this.equipSlot][i];
                        ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][0], 0),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][1]),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][2]), Equipment.iconIndex[equipment.typeId - 1][1] - 1, 16,
                                138 + WidgetUtil.rowHeight * (i - this.listOffset), 20, 0);
                        if (i == this.listOffset + this.listCursor) {
                            GameData.drawScrollingText(graphics, Equipment.equipNames[equipment.typeId - 1], 34, 138 + WidgetUtil.rowHeight * (i - this.listOffset), n2 - 24 - 4, 15986462, 1, 16738816, 1);
                        }
                        else {
                            final int clipX = graphics.getClipX();
                            final int clipY = graphics.getClipY();
                            final int clipWidth = graphics.getClipWidth();
                            final int clipHeight = graphics.getClipHeight();
                            graphics.setClip(34, 0, n2 - 24 - 4, GameCanvas.instance.getHeight());
                            graphics.setColor(Equipment.qualityColors[equipment.quality - 1]);
                            graphics.drawString(Equipment.equipNames[equipment.typeId - 1], 34, 138 + WidgetUtil.rowHeight * (i - this.listOffset), 20);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                }
                UiPainter.drawPaperBackground(graphics, n3, 132, n2, 142);
                WidgetUtil.drawScrollingText(graphics, GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor].getDescription(),
                        Equipment.qualityColors[GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor].quality - 1],
                        n3 + 5, 139, n2 - 10, 128, 10, 2, false);
                if (GameData.bagSlots != null && GameData.bagSlots[this.equipSlot] != null) {
                    final short n5 = (short)GameData.bagSlots[this.equipSlot].length;
                    final short n6 = (short)(n2 + 10 - 3);
                    if (n5 > this.listRows) {
                        WidgetUtil.drawVerticalScrollBar(graphics, n6, 132, 142, 3542542, 16771948, (short)(this.listRows * 100 / n5), (short)(this.listOffset * 100 / (n5 - this.listRows)), 2);
                    }
                    else {
                        WidgetUtil.drawVerticalScrollBar(graphics, n6, 132, 142, 3542542, 16771948, (short)100, (short)100, 2);
                    }
                }
            }
            else if (InGameMenu.screenState == 14) {
                UiPainter.drawPaperBackground(graphics, 10, 132, GameCanvas.instance.getWidth() - 20, 142);
                WidgetUtil.drawScrollingText(graphics, InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot].getDescription(),
                        Equipment.qualityColors[InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot].quality - 1], 16, 138,
                        GameCanvas.instance.getWidth() - 20 - 12, 130, 10, 2, false);
            }
        }
        else {
            UiPainter.drawPaperBackground(graphics, 10, 132, n, 142);
            final Image loadImage2 = ResourceCache.loadImage("/gf/eBox.png", 0);
            final Image loadImage3 = ResourceCache.loadImage("/gf/focusBox.png", 0);
            String s = null;
            for (int j = 0; j < GameData.maxMembers; ++j) {
                final byte b5 = (byte)(j % 4);
                final byte b6 = (byte)(j / 4);
                final int n11 = (b6 == 0) ? 28 : 132;
                int n10;
                if (role.skills != null && role.skills[j] != null) {
                    s = Equipment.equipNames[role.skills[j].typeId - 1];
                    n10 = Equipment.qualityColors[role.skills[j].quality - 1];
                }
                else {
                    switch (j) {
                        case 0: {
                            s = "武器";
                            break;
                        }
                        case 1: {
                            s = "衣服";
                            break;
                        }
                        case 2: {
                            s = "帽子";
                            break;
                        }
                        case 3: {
                            s = "鞋子";
                            break;
                        }
                        case 4: {
                            s = "项链";
                            break;
                        }
                        case 5: {
                            s = "戒指";
                            break;
                        }
                        case 6: {
                            s = "护手";
                            break;
                        }
                        case 7: {
                            s = "腰带";
                            break;
                        }
                        default:
                            break;
                    }
                    n10 = -1;
                }
                if (j == this.equipSlot && InGameMenu.screenState != 2) {
                    graphics.drawImage(loadImage3, n11, 153 + b5 * 26, 20);
                    if (role.skills != null && role.skills[j] != null) {
                        ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[role.skills[j].typeId - 1][0] - 1][0], 0),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[role.skills[j].typeId - 1][0] - 1][1]),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[role.skills[j].typeId - 1][0] - 1][2]), Equipment.iconIndex[role.skills[j].typeId - 1][1] - 1,
                                n11 + 2, 153 + b5 * 26 + 2, 20, 0);
                    }
                    ResourceUtil.drawThickOutlinedString(graphics, s, n11 + 18 + 5, 153 + b5 * 26 + 18, 15986462, 16738816, 36);
                }
                else {
                    if (n10 == -1) {
                        graphics.setColor(1973790);
                    }
                    else {
                        graphics.setColor(n10);
                    }
                    graphics.drawImage(loadImage2, n11, 153 + b5 * 26, 20);
                    if (role.skills != null && role.skills[j] != null) {
                        ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[role.skills[j].typeId - 1][0] - 1][0], 0),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[role.skills[j].typeId - 1][0] - 1][1]),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[role.skills[j].typeId - 1][0] - 1][2]), Equipment.iconIndex[role.skills[j].typeId - 1][1] - 1,
                                n11 + 2, 153 + b5 * 26 + 2, 20, 0);
                    }
                    graphics.drawString(s, n11 + 18 + 5, 153 + b5 * 26 + 18, 36);
                }
            }
        }
        if (InGameMenu.screenState == 12) {
            final short n12 = (short)ResourceUtil.defaultFont.stringWidth("字字字字");
            final short n13 = (short)(WidgetUtil.rowHeight * (this.actionMenu.length + 1));
            final short n14 = (short)(10 + n / 2 - n12 / 2);
            final short n15 = (short)(203 - n13 / 2);
            UiPainter.drawBorderedBox(graphics, n14, n15, n12, n13, 0);
            for (int k = 0; k < this.actionMenu.length; ++k) {
                if (k == this.menuIndex) {
                    ResourceUtil.drawThickOutlinedString(graphics, this.actionMenu[k], n14 + n12 / 2, n15 + WidgetUtil.rowHeight / 2 + WidgetUtil.rowHeight * k, 15986462, 16738816, 17);
                }
                else {
                    graphics.setColor(1973790);
                    graphics.drawString(this.actionMenu[k], n14 + n12 / 2, n15 + WidgetUtil.rowHeight / 2 + WidgetUtil.rowHeight * k, 17);
                }
            }
        }
    }

    private void drawBagScreen(final Graphics graphics) {
        this.bagRows = 4;
        this.bagCols = 8;
        ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 7, 8 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
        this.drawStatsPanel(graphics, InGameMenu.heroes[InGameMenu.heroIndex], this.isAllowedState(InGameMenu.screenState));
        UiPainter.drawPaperBackground(graphics, 12, 132, 220, 140);
        if (InGameMenu.screenState != 18) {
            drawSlotRow(graphics, InGameMenu.heroes[InGameMenu.heroIndex], 141, 2, false);
        }
        if (InGameMenu.screenState == 3 || InGameMenu.screenState == 15) {
            final Image loadImage = ResourceCache.loadImage("/gf/bag.png", 0);
            final Image loadImage2 = ResourceCache.loadImage("/gf/bagName.png", 0);
            final Image loadImage3 = ResourceCache.loadImage("/gf/bagNameF.png", 0);
            for (int i = 0; i < this.bagTabs.length; ++i) {
                ResourceUtil.drawImageTile(graphics, loadImage, 22, 24, i, 34, 177 + i * 24, 20, 0);
                if (InGameMenu.screenState != 3 && i == this.bagTab) {
                    ResourceUtil.drawImageTile(graphics, loadImage3, 55, 17, i, 62, 177 + i * 24, 20, 0);
                }
                else {
                    ResourceUtil.drawImageTile(graphics, loadImage2, 55, 17, i, 62, 177 + i * 24, 20, 0);
                }
            }
        }
        else if (InGameMenu.screenState == 16 || InGameMenu.screenState == 17) {
            final short n3 = (short)(GameCanvas.instance.getWidth() - 20);
            final String str = this.bagTabs[this.bagTab];
            int n4 = -1;
            if (str.equals("道具包")) {
                n4 = 1;
            }
            else if (str.equals("装备包")) {
                n4 = 2;
            }
            else if (str.equals("材料包")) {
                n4 = 3;
            }
            ShopPanel.drawSlots(graphics, n4, 16, 158, n3, 112, this.bagRows, this.bagScrollRows, this.bagCols, this.bagCursor, -10, 12);
            if (InGameMenu.screenState == 17) {
                this.activeMenu = this.lookMenu;
                if (str.equals("道具包")) {
                    if (GameData.itemTypes[GameData.itemBag[this.bagCursor][0] - 1] == 3) {
                        this.activeMenu = this.lookDropMenu;
                    }
                    else if (GameData.itemTypes[GameData.itemBag[this.bagCursor][0] - 1] == 4) {
                        this.activeMenu = this.lookMenu;
                    }
                    else {
                        this.activeMenu = this.consumableMenu;
                    }
                }
                else if (str.equals("装备包")) {
                    this.activeMenu = this.wearMenu;
                }
                else if (str.equals("材料包")) {
                    this.activeMenu = this.lookDropMenu;
                }
                final short n5 = (short)ResourceUtil.defaultFont.stringWidth("字字字字");
                final short n6 = (short)(WidgetUtil.rowHeight * (this.activeMenu.length + 1));
                final short n7 = (short)(GameCanvas.instance.getWidth() / 2 - n5 / 2);
                final short n8 = (short)(150 + (112 - n6) / 2);
                UiPainter.drawBorderedBox(graphics, n7, n8, n5, n6, 0);
                for (int j = 0; this.activeMenu != null && j < this.activeMenu.length; ++j) {
                    if (j == this.menuSel) {
                        ResourceUtil.drawThickOutlinedString(graphics, this.activeMenu[j], n7 + n5 / 2, n8 + WidgetUtil.rowHeight / 2 + WidgetUtil.rowHeight * j, 15986462, 16738816, 17);
                    }
                    else {
                        graphics.setColor(1973790);
                        graphics.drawString(this.activeMenu[j], n7 + n5 / 2, n8 + WidgetUtil.rowHeight / 2 + WidgetUtil.rowHeight * j, 17);
                    }
                }
            }
        }
        else if (InGameMenu.screenState == 18) {
            String s = null;
            int n10 = -1;
            if (this.bagTabs[this.bagTab].equals("道具包")) {
                s = GameData.itemNames[GameData.itemBag[this.bagCursor][0] - 1] + "，" + GameData.skillNames[GameData.itemBag[this.bagCursor][0] - 1];
            }
            else if (this.bagTabs[this.bagTab].equals("装备包")) {
                final short[] splitItemIndex = splitItemIndex(this.bagCursor);
                final Equipment equipment = GameData.bagSlots[splitItemIndex[0]][splitItemIndex[1]];
                n10 = Equipment.qualityColors[equipment.quality - 1];
                s = equipment.getDescription();
                if (InGameMenu.heroes[InGameMenu.heroIndex].skills != null && InGameMenu.heroes[InGameMenu.heroIndex].skills[splitItemIndex[0]] != null) {
                    s = s + "|与身上装备比较：|";
                    int e = 0;
                    int e2 = 0;
                    final Equipment equipment2 = InGameMenu.heroes[InGameMenu.heroIndex].skills[splitItemIndex[0]];
                    if (equipment2 != null) {
                        e = equipment2.getAttack();
                    }
                    if (equipment != null) {
                        e2 = equipment.getAttack();
                    }
                    final int n11 = e2 - e;
                    if (n11 > 0) {
                        s = s + "  攻击+" + n11;
                    }
                    else if (n11 < 0) {
                        s = s + "  攻击" + n11;
                    }
                    int f = 0;
                    int f2 = 0;
                    if (equipment2 != null) {
                        f = equipment2.getDefense();
                    }
                    if (equipment != null) {
                        f2 = equipment.getDefense();
                    }
                    final int n12 = f2 - f;
                    if (n12 > 0) {
                        s = s + "  防御+" + n12;
                    }
                    else if (n12 < 0) {
                        s = s + "  防御" + n12;
                    }
                    int g = 0;
                    int g2 = 0;
                    if (equipment2 != null) {
                        g = equipment2.getSpeed();
                    }
                    if (equipment != null) {
                        g2 = equipment.getSpeed();
                    }
                    final int n13 = g2 - g;
                    if (n13 > 0) {
                        s = s + "  生命+" + n13;
                    }
                    else if (n13 < 0) {
                        s = s + "  生命" + n13;
                    }
                    int h = 0;
                    int h2 = 0;
                    if (equipment2 != null) {
                        h = equipment2.getMagic();
                    }
                    if (equipment != null) {
                        h2 = equipment.getMagic();
                    }
                    final int n14 = h2 - h;
                    if (n14 > 0) {
                        s = s + "  灵力+" + n14;
                    }
                    else if (n14 < 0) {
                        s = s + "  灵力" + n14;
                    }
                }
            }
            else if (this.bagTabs[this.bagTab].equals("材料包")) {
                s = GameData.stuffNames[GameData.stuffBag[this.bagCursor][0] - 1] + "，" + GameData.emotionNames[GameData.stuffBag[this.bagCursor][0] - 1];
            }
            if (n10 == -1) {
                n10 = 1973790;
            }
            WidgetUtil.drawScrollingText(graphics, s, n10, 18, 138, GameCanvas.instance.getWidth() - 24 - 12, 128, 10, 2, false);
        }
    }

    private void drawMenuScreens(final Graphics graphics) {
        if (InGameMenu.screenState == 5) {
            ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 11, 12 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
            final byte rowHeight = (byte)(WidgetUtil.rowHeight + 2);
            final short n2 = (short)(GameCanvas.instance.getWidth() / 2 - ResourceUtil.defaultFont.stringWidth("字字字字") / 2);
            final short n3 = (short)(45 + (210 - rowHeight * this.menuItems.length) / 2 + 8);
            for (int i = 0; this.menuItems != null && i < this.menuItems.length; ++i) {
                if (i == this.mainMenuIndex) {
                    ResourceUtil.drawThickOutlinedString(graphics, this.menuItems[i], n2, n3 + rowHeight * i, 15398676, 16737024, 20);
                }
                else {
                    graphics.setColor(1973790);
                    graphics.drawString(this.menuItems[i], n2, n3 + rowHeight * i, 20);
                }
            }
        }
        else if (InGameMenu.screenState == 20 || InGameMenu.screenState == 21) {
            SaveManager.paintSlots(graphics, (InGameMenu.screenState == 20) ? 0 : 1, this.saveSlot);
        }
        else if (InGameMenu.screenState == 22) {
            GameMenu.paintSettings(graphics);
        }
        else if (InGameMenu.screenState == 23) {
            graphics.drawImage(ResourceCache.loadImage("/gf/td.png", 0), GameCanvas.instance.getWidth() / 2, 6, 17);
            if (UiPainter.dialog != null) {
                UiPainter.dialog.paint(graphics, false);
            }
        }
        else if (InGameMenu.screenState == 24 || InGameMenu.screenState == 25) {
            graphics.drawImage(ResourceCache.loadImage("/gf/bz.png", 0), GameCanvas.instance.getWidth() / 2, 6, 17);
            if (DataInit.helpItems == null || DataInit.helpTexts == null) {
                final String text = ResourceUtil.readText("/bin/help.txt");
                DataInit.helpItems = ResourceUtil.readStrings(text, "helpItem:", "end", "=");
                DataInit.helpTexts = ResourceUtil.readStrings(text, "helpDec:", "end", "=");
            }
            if (InGameMenu.screenState == 24) {
                for (int j = this.helpScroll; DataInit.helpItems != null && j < DataInit.helpItems.length && j < this.helpScroll + this.helpPageSize; ++j) {
                    if (j == this.helpScroll + this.helpCursor) {
                        ResourceUtil.drawThickOutlinedString(graphics, DataInit.helpItems[j], GameCanvas.instance.getWidth() / 2, 51 + WidgetUtil.rowHeight * (j - this.helpScroll), 15398676, 16737024, 17);
                    }
                    else {
                        graphics.setColor(1973790);
                        graphics.drawString(DataInit.helpItems[j], GameCanvas.instance.getWidth() / 2, 51 + WidgetUtil.rowHeight * (j - this.helpScroll), 17);
                    }
                }
                if (DataInit.helpItems != null && DataInit.helpItems.length > this.helpPageSize) {
                    WidgetUtil.drawVerticalScrollBar(graphics, GameCanvas.instance.getWidth() - 22, 51, 198, 3542542, 16771948, (short)(this.helpPageSize * 100 / DataInit.helpItems.length), (short)(this.helpScroll * 100 / (DataInit.helpItems.length - this.helpPageSize)), 2);
                }
                return;
            }
            boolean b = false;
            if (this.helpLines != null && this.helpLines.length > this.textPageSize) {
                b = true;
            }
            graphics.setColor(1973790);
            for (int k = this.textScroll; this.helpLines != null && k < this.helpLines.length && k < this.textScroll + this.textPageSize; ++k) {
                if (b) {
                    graphics.drawString(this.helpLines[k], 26, 51 + WidgetUtil.rowHeight * (k - this.textScroll), 20);
                }
                else {
                    graphics.drawString(this.helpLines[k], GameCanvas.instance.getWidth() / 2, 51 + WidgetUtil.rowHeight * (k - this.textScroll), 17);
                }
            }
            if (b) {
                WidgetUtil.drawVerticalScrollBar(graphics, GameCanvas.instance.getWidth() - 22, 51, 198, 3542542, 16771948, (short)(this.textPageSize * 100 / this.helpLines.length), (short)(this.textScroll * 100 / (this.helpLines.length - this.textPageSize)), 2);
            }
        }
    }

    public static void drawFooter(final Graphics graphics, final int n, final boolean b) {
        int drawTopicBar = 0;
        if (b) {
            drawTopicBar = UiPainter.drawTopicBar(graphics);
        }
        final int drawBorderedBox = UiPainter.drawBorderedBox(graphics, 0, drawTopicBar, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight() - drawTopicBar - n, 0);
        UiPainter.drawBorderedBox(graphics, 0, drawTopicBar + drawBorderedBox, GameCanvas.instance.getWidth(), n, 2);
    }

    public final void paint(final Graphics graphics) {
        UiPainter.fillScreen(graphics, 16777215);
        if (GameCanvas.instance.frameCount % 2 == 0) {
            if (this.blinkPhase != 0) {
                this.blinkPhase = 0;
            }
            else {
                this.blinkPhase = 1;
            }
        }
        drawFooter(graphics, GameCanvas.footerHeight, true);
        if (InGameMenu.screenState == 0 || InGameMenu.screenState == 6) {
            ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 1, 2 }, GameCanvas.instance.getWidth() / 2, 8, 0, 17);
            final Role role = InGameMenu.heroes[InGameMenu.heroIndex];
            this.drawStatsPanel(graphics, role, this.isAllowedState(InGameMenu.screenState));
            UiPainter.drawPaperBackground(graphics, 12, 132, 220, 140);
            drawSlotRow(graphics, InGameMenu.heroes[InGameMenu.heroIndex], 141, 0, false);
            final Image image = ResourceCache.loadImage("/gf/proIcon.png", 0);
            final Image image2 = ResourceCache.loadImage("/gf/word1.png", 0);
            final Image image3 = ResourceCache.loadImage("/gf/num01.png", 0);
            final Image image4 = ResourceCache.loadImage("/gf/num04.png", 0);
            final Image image5 = ResourceCache.loadImage("/gf/word2.png", 0);
            final Image image6 = ResourceCache.loadImage("/gf/fuhao.png", 0);
            ResourceUtil.drawImageTile(graphics, image, 14, 14, 0, 30, 184, 36, 0);
            ResourceUtil.drawImageTile(graphics, image2, 20, 17, 0, 46, 186, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getAttack() + this.pendingStrength, 74, 187, image3, 13, 15, -2, 0, 36);
            ResourceUtil.drawImageTile(graphics, image5, 33, 15, 0, 124, 186, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getAttackTotal(), 161, 187, image3, 13, 15, -2, 0, 36);
            if (this.pendingCost0 > 0) {
                final byte digitCount = digitCount(role.getAttackTotal());
                ResourceUtil.drawImageTile(graphics, image6, 7, 7, 0, 161 + digitCount * 6, 172, 36, 0);
                ResourceUtil.drawNumber(graphics, this.pendingCost0, 161 + digitCount * 6 + 7, 172, image4, 6, 7, 36);
            }
            UiPainter.drawHeaderRule(graphics, 22, 218, 188);
            ResourceUtil.drawImageTile(graphics, image, 14, 14, 1, 30, 207, 36, 0);
            ResourceUtil.drawImageTile(graphics, image2, 20, 17, 1, 46, 209, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getDefense() + this.pendingAgility, 74, 210, image3, 13, 15, -2, 0, 36);
            ResourceUtil.drawImageTile(graphics, image5, 33, 15, 1, 124, 209, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getDefenseTotal(), 161, 210, image3, 13, 15, -2, 0, 36);
            if (this.pendingCost1 > 0) {
                final byte digitCount2 = digitCount(role.getDefenseTotal());
                ResourceUtil.drawImageTile(graphics, image6, 7, 7, 0, 161 + digitCount2 * 6, 195, 36, 0);
                ResourceUtil.drawNumber(graphics, this.pendingCost1, 161 + digitCount2 * 6 + 7, 195, image4, 6, 7, 36);
            }
            UiPainter.drawHeaderRule(graphics, 22, 218, 211);
            ResourceUtil.drawImageTile(graphics, image, 14, 14, 2, 30, 230, 36, 0);
            ResourceUtil.drawImageTile(graphics, image2, 20, 17, 2, 46, 232, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getSpeed() + this.pendingIntellect, 74, 233, image3, 13, 15, -2, 0, 36);
            ResourceUtil.drawImageTile(graphics, image5, 33, 15, 2, 124, 232, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getMaxHp(), 161, 233, image3, 13, 15, -2, 0, 36);
            if (this.pendingCost2 > 0) {
                final byte digitCount3 = digitCount(role.getMaxHp());
                ResourceUtil.drawImageTile(graphics, image6, 7, 7, 0, 161 + digitCount3 * 6, 218, 36, 0);
                ResourceUtil.drawNumber(graphics, this.pendingCost2, 161 + digitCount3 * 6 + 7, 218, image4, 6, 7, 36);
            }
            UiPainter.drawHeaderRule(graphics, 22, 218, 234);
            ResourceUtil.drawImageTile(graphics, image, 14, 14, 3, 30, 253, 36, 0);
            ResourceUtil.drawImageTile(graphics, image2, 20, 17, 3, 46, 255, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getMagic() + this.pendingVitality, 74, 256, image3, 13, 15, -2, 0, 36);
            ResourceUtil.drawImageTile(graphics, image5, 33, 15, 3, 124, 255, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getMaxMp(), 161, 256, image3, 13, 15, -2, 0, 36);
            if (this.pendingCost3 > 0) {
                final byte digitCount4 = digitCount(role.getMaxMp());
                ResourceUtil.drawImageTile(graphics, image6, 7, 7, 0, 161 + digitCount4 * 6, 241, 36, 0);
                ResourceUtil.drawNumber(graphics, this.pendingCost3, 161 + digitCount4 * 6 + 7, 241, image4, 6, 7, 36);
            }
            if (InGameMenu.screenState == 6) {
                final Image loadImage = ResourceCache.loadImage("/gf/arrowlr.png", 0);
                ResourceUtil.drawImageTile(graphics, loadImage, 5, 7, 0, 66 + this.blinkPhase, 183 + 23 * this.cursorRow, 36, 0);
                int n3 = 0;
                switch (this.cursorRow) {
                    case 0: {
                        n3 = InGameMenu.heroes[InGameMenu.heroIndex].getAttack() + this.pendingStrength;
                        break;
                    }
                    case 1: {
                        n3 = InGameMenu.heroes[InGameMenu.heroIndex].getDefense() + this.pendingAgility;
                        break;
                    }
                    case 2: {
                        n3 = InGameMenu.heroes[InGameMenu.heroIndex].getSpeed() + this.pendingIntellect;
                        break;
                    }
                    case 3: {
                        n3 = InGameMenu.heroes[InGameMenu.heroIndex].getMagic() + this.pendingVitality;
                        break;
                    }
                    default:
                        break;
                }
                ResourceUtil.drawImageTile(graphics, loadImage, 5, 7, 1, (short)(13 * digitCount(n3)) + 74 - this.blinkPhase, 183 + 23 * this.cursorRow, 36, 0);
            }
        }
        else if (InGameMenu.screenState == 1 || InGameMenu.screenState == 7 || InGameMenu.screenState == 9) {
            this.gridRows = 2;
            this.gridCols = 5;
            ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 3, 4 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
            final Role role = InGameMenu.heroes[InGameMenu.heroIndex];
            byte rowHeight = 0;
            if (InGameMenu.screenState != 9) {
                this.drawStatsPanel(graphics, role, this.isAllowedState(InGameMenu.screenState));
                UiPainter.drawPaperBackground(graphics, 12, 132, 220, 140);
                rowHeight = drawSlotRow(graphics, role, 141, 1, false);
            }
            final short top = (short)(rowHeight + 140);
            if (InGameMenu.screenState == 1 || InGameMenu.screenState == 7) {
                final short gridY = (short)(top - 2);
                final short gridWidth = (short)(GameCanvas.instance.getWidth() - 20 - 2 - 14);
                final byte[] gaps = UiPainter.layoutGrid(graphics, 12, gridY, gridWidth, 106, this.gridRows, this.gridCols, 30, 30, 0, false);
                final Image digits = ResourceCache.loadImage("/gf/num04.png", 0);
                for (int row = this.scrollRow; row < this.scrollRow + this.gridRows; row++) {
                    for (int col = 0; col < this.gridCols; col++) {
                        final short index = (short)(this.gridCols * row + col);
                        if (role.equipSlots != null && index < role.equipSlots.length && role.equipSlots[index] != null) {
                            final short cellX = (short)(12 + gaps[0] + (30 + gaps[1]) * col);
                            final short cellY = (short)(gridY + gaps[0] + (gaps[3] + gaps[2]) * (row - this.scrollRow));
                            ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(Skill.skillIconPaths[Skill.skillLinkedIds[role.equipSlots[index].skillId - 1][0] - 1][0], 0),
                                    ResourceUtil.parseInt(Skill.skillIconPaths[Skill.skillLinkedIds[role.equipSlots[index].skillId - 1][0] - 1][1]),
                                    ResourceUtil.parseInt(Skill.skillIconPaths[Skill.skillLinkedIds[role.equipSlots[index].skillId - 1][0] - 1][2]),
                                    Skill.skillLinkedIds[role.equipSlots[index].skillId - 1][1] - 1, cellX + 1, cellY + 1, 20, 0);
                            graphics.drawImage(ResourceCache.loadImage("/icon/skIconBtm.png", 0), cellX + 1, cellY + 30, 20);
                            ResourceUtil.drawNumber(graphics, role.equipSlots[index].level, cellX + 15, cellY + 30 + 1, digits, 6, 7, 17);
                        }
                        if (InGameMenu.screenState != 1 && index == this.selectedItem) {
                            final String aniPath = "/av/sysAv/csAni.av";
                            this.animator.loadWithFlags(aniPath, WidgetUtil.parentDirectory(aniPath) + "pics/", 0);
                            this.animator.setPosition(12 + gaps[0] + (30 + gaps[1]) * col + 15,
                                    gridY + gaps[0] + (gaps[3] + gaps[2]) * (row - this.scrollRow) + 30 - 1);
                            this.animator.paint(graphics);
                            if (GameCanvas.instance.frameCount % 4 == 0) {
                                this.animator.nextFrame(true);
                            }
                        }
                    }
                }
                short skillCount = 0;
                if (InGameMenu.heroes[InGameMenu.heroIndex].equipSlots != null) {
                    skillCount = (short)InGameMenu.heroes[InGameMenu.heroIndex].equipSlots.length;
                }
                final short rowCount = (short)ShopPanel.rowCount(skillCount, this.gridCols);
                if (rowCount > this.gridRows) {
                    WidgetUtil.drawVerticalScrollBar(graphics, gridWidth + 12 + 2, gridY, 106, 3542542, 16771948, (short)(this.gridRows * 100 / rowCount), (short)(this.scrollRow * 100 / (rowCount - this.gridRows)), 2);
                }
                else {
                    WidgetUtil.drawVerticalScrollBar(graphics, gridWidth + 12 + 2, gridY, 106, 3542542, 16771948, (short)100, (short)100, 2);
                }
            }
            else if (InGameMenu.screenState == 9) {
                graphics.setColor(16711680);
                graphics.drawString("加点确认", GameCanvas.instance.getWidth() / 2, 42, 17);
                final int width = GameCanvas.instance.getWidth() - 20 - 12;
                this.textPager = InGameMenu.heroes[InGameMenu.heroIndex].equipSlots[this.selectedItem].createItem(InGameMenu.heroes[InGameMenu.heroIndex], width - 10, true);
                final short height = (short)(239 - (12 + WidgetUtil.rowHeight));
                this.pageSize = (short)(height / WidgetUtil.rowHeight);
                RichText.drawPage(graphics, this.textPager, 16, 42 + WidgetUtil.rowHeight, width, height, this.scrollIndex, this.pageSize, false);
            }
        }
        else if (InGameMenu.screenState == 2 || InGameMenu.screenState == 11 || InGameMenu.screenState == 12 || InGameMenu.screenState == 13 || InGameMenu.screenState == 14) {
            drawEquipScreen(graphics);
        }
        else if (InGameMenu.screenState == 3 || InGameMenu.screenState == 15 || InGameMenu.screenState == 16 || InGameMenu.screenState == 17 || InGameMenu.screenState == 18) {
            drawBagScreen(graphics);
        }
        else if (InGameMenu.screenState == 4 || InGameMenu.screenState == 19) {
            drawTaskScreen(graphics);
        }
        else if (InGameMenu.screenState == 5 || InGameMenu.screenState == 20 || InGameMenu.screenState == 21 || InGameMenu.screenState == 22 || InGameMenu.screenState == 23 || InGameMenu.screenState == 24 || InGameMenu.screenState == 25) {
            drawMenuScreens(graphics);
        }
        String str = " ";
        int color = -1;
        if (InGameMenu.screenState == 0) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[0] : " ");
        }
        else if (InGameMenu.screenState == 6) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[1] : " ");
        }
        else if (InGameMenu.screenState == 1) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[2] : " ");
        }
        else if (InGameMenu.screenState == 7) {
            if (InGameMenu.heroes[InGameMenu.heroIndex].equipSlots != null && this.selectedItem < InGameMenu.heroes[InGameMenu.heroIndex].equipSlots.length) {
                str = InGameMenu.heroes[InGameMenu.heroIndex].equipSlots[this.selectedItem].describe(InGameMenu.heroes[InGameMenu.heroIndex], false);
            }
            else {
                str = " ";
            }
        }
        else if (InGameMenu.screenState == 9) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[3] : " ");
        }
        else if (InGameMenu.screenState == 2) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[4] : " ");
        }
        else if (InGameMenu.screenState == 11) {
            if (InGameMenu.heroes[InGameMenu.heroIndex].skills != null && InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot] != null) {
                color = Equipment.qualityColors[InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot].quality - 1];
                str = InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot].getDescription();
            }
            else {
                str = ((DataInit.hintLines != null) ? DataInit.hintLines[5] : " ");
            }
        }
        else if (InGameMenu.screenState == 12) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[6] : " ");
        }
        else if (InGameMenu.screenState == 13) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[7] : " ");
        }
        else if (InGameMenu.screenState == 14) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[8] : " ");
        }
        else if (InGameMenu.screenState == 3) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[9] : " ");
        }
        else if (InGameMenu.screenState == 15) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[10] : " ");
        }
        else if (InGameMenu.screenState == 16) {
            if (this.bagTabs[this.bagTab].equals("道具包")) {
                if (this.bagCursor < GameData.itemKindCount()) {
                    str = GameData.itemNames[GameData.itemBag[this.bagCursor][0] - 1] + "，" + GameData.skillNames[GameData.itemBag[this.bagCursor][0] - 1];
                }
                else {
                    str = " ";
                }
            }
            else if (this.bagTabs[this.bagTab].equals("装备包")) {
                if (this.bagCursor < GameData.totalBagSlots()) {
                    final short[] splitItemIndex = splitItemIndex(this.bagCursor);
                    final Equipment equipment = GameData.bagSlots[splitItemIndex[0]][splitItemIndex[1]];
                    color = Equipment.qualityColors[equipment.quality - 1];
                    str = equipment.getDescription();
                }
                else {
                    str = " ";
                }
            }
            else if (this.bagTabs[this.bagTab].equals("材料包")) {
                if (this.bagCursor < GameData.stuffKindCount()) {
                    str = GameData.stuffNames[GameData.stuffBag[this.bagCursor][0] - 1] + "，" + GameData.emotionNames[GameData.stuffBag[this.bagCursor][0] - 1];
                }
                else {
                    str = " ";
                }
            }
            if ((str == null || str.equals(" ")) && DataInit.hintLines != null) {
                str = DataInit.hintLines[11];
            }
        }
        else if (InGameMenu.screenState == 17) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[12] : " ");
        }
        else if (InGameMenu.screenState == 18) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[13] : " ");
        }
        else if (InGameMenu.screenState == 4) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[14] : " ");
        }
        else if (InGameMenu.screenState == 19) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[15] : " ");
        }
        else if (InGameMenu.screenState == 5) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[16] : " ");
        }
        else if (InGameMenu.screenState == 20) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[17] : " ");
        }
        else if (InGameMenu.screenState == 21) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[18] : " ");
        }
        else if (InGameMenu.screenState == 22) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[19] : " ");
        }
        else if (InGameMenu.screenState == 23) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[20] : " ");
        }
        else if (InGameMenu.screenState == 24) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[21] : " ");
        }
        else if (InGameMenu.screenState == 25) {
            str = ((DataInit.hintLines != null) ? DataInit.hintLines[22] : " ");
        }
        final short n4 = (short)(GameCanvas.instance.getWidth() - 6);
        final short n6 = (short)(WidgetUtil.rowHeight << 1);
        final short n5 = (short)(GameCanvas.instance.getHeight() - n6 - 3);
        if (color == -1) {
            color = 1973790;
        }
        WidgetUtil.drawScrollingText(graphics, str, color, 19, n5, n4 - 32, n6, 10, 1, false);
        if (InGameMenu.screenState != 14 && InGameMenu.screenState != 18 && InGameMenu.screenState != 19 && InGameMenu.screenState != 23 && InGameMenu.screenState != 25) {
            GameCanvas.drawLeftSoftKey(graphics);
        }
        GameCanvas.drawRightSoftKey(graphics);
    }

    public final void handleKey(final int n) {
        GameData.resetScroll();
        if (InGameMenu.screenState == 0) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                InGameMenu.screenState = 6;
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                this.returnToTitle();
                return;
            }
            if (n == 2) {
                if (InGameMenu.heroIndex > 0) {
                    --InGameMenu.heroIndex;
                    return;
                }
                InGameMenu.heroIndex = (byte)(InGameMenu.heroes.length - 1);
                return;
            }
            else if (n == 5) {
                if (InGameMenu.heroIndex < InGameMenu.heroes.length - 1) {
                    ++InGameMenu.heroIndex;
                    return;
                }
                InGameMenu.heroIndex = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 6) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                final Role hero = InGameMenu.heroes[InGameMenu.heroIndex];
                hero.stats[21] += this.pendingStrength;
                this.pendingStrength = 0;
                hero.stats[22] += this.pendingAgility;
                this.pendingAgility = 0;
                hero.stats[23] += this.pendingIntellect;
                this.pendingIntellect = 0;
                hero.stats[24] += this.pendingVitality;
                this.pendingVitality = 0;
                hero.stats[11] += this.pendingCost0;
                this.pendingCost0 = 0;
                hero.stats[12] += this.pendingCost1;
                this.pendingCost1 = 0;
                hero.stats[13] += this.pendingCost2;
                this.pendingCost2 = 0;
                hero.stats[14] += this.pendingCost3;
                this.pendingCost3 = 0;
                GameData.saveMemberStates(new Role[] { InGameMenu.heroes[InGameMenu.heroIndex] });
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 0;
                if (this.pendingStrength > 0) {
                    InGameMenu.heroes[InGameMenu.heroIndex].turnCounter += this.pendingStrength;
                    this.pendingStrength = 0;
                }
                if (this.pendingAgility > 0) {
                    InGameMenu.heroes[InGameMenu.heroIndex].turnCounter += this.pendingAgility;
                    this.pendingAgility = 0;
                }
                if (this.pendingIntellect > 0) {
                    InGameMenu.heroes[InGameMenu.heroIndex].turnCounter += this.pendingIntellect;
                    this.pendingIntellect = 0;
                }
                if (this.pendingVitality > 0) {
                    InGameMenu.heroes[InGameMenu.heroIndex].turnCounter += this.pendingVitality;
                    this.pendingVitality = 0;
                }
                if (this.pendingCost0 > 0) {
                    this.pendingCost0 = 0;
                }
                if (this.pendingCost1 > 0) {
                    this.pendingCost1 = 0;
                }
                if (this.pendingCost2 > 0) {
                    this.pendingCost2 = 0;
                }
                if (this.pendingCost3 > 0) {
                    this.pendingCost3 = 0;
                    return;
                }
            }
            else {
                if (n == 1) {
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                        return;
                    }
                    this.cursorRow = (byte)(this.tabCount - 1);
                    return;
                }
                else if (n == 6) {
                    if (this.cursorRow < this.tabCount - 1) {
                        ++this.cursorRow;
                        return;
                    }
                    this.cursorRow = 0;
                    return;
                }
                else if (n == 2) {
                    switch (this.cursorRow) {
                        case 0: {
                            if (this.pendingStrength > 0) {
                                --this.pendingStrength;
                                this.pendingCost0 -= 2;
                                ++InGameMenu.heroes[InGameMenu.heroIndex].turnCounter;
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (this.pendingAgility > 0) {
                                --this.pendingAgility;
                                this.pendingCost1 -= 2;
                                ++InGameMenu.heroes[InGameMenu.heroIndex].turnCounter;
                                return;
                            }
                            break;
                        }
                        case 2: {
                            if (this.pendingIntellect > 0) {
                                --this.pendingIntellect;
                                this.pendingCost2 -= 10;
                                ++InGameMenu.heroes[InGameMenu.heroIndex].turnCounter;
                                return;
                            }
                            break;
                        }
                        case 3: {
                            if (this.pendingVitality > 0) {
                                --this.pendingVitality;
                                this.pendingCost3 -= 10;
                                ++InGameMenu.heroes[InGameMenu.heroIndex].turnCounter;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                else if (n == 5 && InGameMenu.heroes[InGameMenu.heroIndex].turnCounter > 0) {
                    --InGameMenu.heroes[InGameMenu.heroIndex].turnCounter;
                    switch (this.cursorRow) {
                        case 0: {
                            ++this.pendingStrength;
                            this.pendingCost0 += 2;
                            return;
                        }
                        case 1: {
                            ++this.pendingAgility;
                            this.pendingCost1 += 2;
                            return;
                        }
                        case 2: {
                            ++this.pendingIntellect;
                            this.pendingCost2 += 10;
                            return;
                        }
                        case 3: {
                            ++this.pendingVitality;
                            this.pendingCost3 += 10;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
            }
        }
        else if (InGameMenu.screenState == 1) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                InGameMenu.screenState = 7;
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                this.returnToTitle();
                return;
            }
            if (n == 2) {
                if (InGameMenu.heroIndex > 0) {
                    --InGameMenu.heroIndex;
                }
                else {
                    InGameMenu.heroIndex = (byte)(InGameMenu.heroes.length - 1);
                }
                this.selectedItem = 0;
                this.scrollRow = 0;
                return;
            }
            if (n == 5) {
                if (InGameMenu.heroIndex < InGameMenu.heroes.length - 1) {
                    ++InGameMenu.heroIndex;
                }
                else {
                    InGameMenu.heroIndex = 0;
                }
                this.selectedItem = 0;
                this.scrollRow = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 7) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (InGameMenu.heroes[InGameMenu.heroIndex].equipSlots != null && this.selectedItem < InGameMenu.heroes[InGameMenu.heroIndex].equipSlots.length) {
                    InGameMenu.screenState = 9;
                    this.scrollIndex = 0;
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 1;
                return;
            }
            if (n == 1) {
                if (ShopPanel.splitIndex(this.selectedItem, this.gridCols, 0) > this.scrollRow) {
                    this.selectedItem -= this.gridCols;
                    --this.scrollOffset;
                    return;
                }
                if (this.scrollRow > 0) {
                    this.selectedItem -= this.gridCols;
                    --this.scrollRow;
                    return;
                }
            }
            else if (n == 6) {
                if (InGameMenu.heroes[InGameMenu.heroIndex].equipSlots != null && this.selectedItem + this.gridCols < InGameMenu.heroes[InGameMenu.heroIndex].equipSlots.length) {
                    if (ShopPanel.splitIndex(this.selectedItem, this.gridCols, 0) >= this.scrollRow + this.gridRows - 1) {
                        if (this.scrollRow + this.gridRows < ShopPanel.rowCount(20, this.gridCols)) {
                            this.selectedItem += this.gridCols;
                            ++this.scrollRow;
                        }
                    }
                    else {
                        this.selectedItem += this.gridCols;
                        ++this.scrollOffset;
                    }
                }
                return;
            }
            else if (n == 2) {
                if (ShopPanel.splitIndex(this.selectedItem, this.gridCols, 1) != 0) {
                    --this.selectedItem;
                    return;
                }
            }
            else if (n == 5 && ShopPanel.splitIndex(this.selectedItem, this.gridCols, 1) != this.gridCols - 1 && InGameMenu.heroes[InGameMenu.heroIndex].equipSlots != null && this.selectedItem + 1 < InGameMenu.heroes[InGameMenu.heroIndex].equipSlots.length) {
                ++this.selectedItem;
                return;
            }
        }
        else if (InGameMenu.screenState == 9) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (!InGameMenu.heroes[InGameMenu.heroIndex].equipSlots[this.selectedItem].isMaxLevel()) {
                    final Skill skill = InGameMenu.heroes[InGameMenu.heroIndex].equipSlots[this.selectedItem];
                    final Role role = InGameMenu.heroes[InGameMenu.heroIndex];
                    if (!skill.isMaxLevel() && role.actionCount >= skill.level + 1) {
                        role.actionCount -= skill.level + 1;
                        skill.upgrade(role, false);
                        if (skill.isMaxLevel() && ShopScreen.extraSkillLevel) {
                            skill.upgrade(role, false);
                        }
                        GameData.saveMemberStates(GameData.members);
                    }
                    else {
                        GameCanvas.showMessage("升级失败！", 1);
                    }
                    InGameMenu.screenState = 7;
                }
                else {
                    final String string = "技能已经达到顶级！";
                    GameCanvas.showDialog(string, 0, 3);
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 7;
                return;
            }
            if (n == 1) {
                if (this.scrollIndex > 0) {
                    --this.scrollIndex;
                }
            }
            else if (n == 6) {
                final short n2 = (short)this.textPager.getLineCount();
                if (n2 - (this.scrollIndex + 1) > this.pageSize - 1 && this.scrollIndex + 1 < n2) {
                    ++this.scrollIndex;
                }
            }
        }
        else if (InGameMenu.screenState == 2) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                InGameMenu.screenState = 11;
                this.equipSlot = 0;
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                this.returnToTitle();
                return;
            }
            if (n == 2) {
                if (InGameMenu.heroIndex > 0) {
                    --InGameMenu.heroIndex;
                }
                else {
                    InGameMenu.heroIndex = (byte)(InGameMenu.heroes.length - 1);
                }
                this.equipSlot = 0;
                return;
            }
            if (n == 5) {
                if (InGameMenu.heroIndex < InGameMenu.heroes.length - 1) {
                    ++InGameMenu.heroIndex;
                }
                else {
                    InGameMenu.heroIndex = 0;
                }
                this.equipSlot = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 11) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (InGameMenu.heroes[InGameMenu.heroIndex].skills == null || (InGameMenu.heroes[InGameMenu.heroIndex].skills != null && InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot] == null)) {
                    if (GameData.bagSlots != null && GameData.bagSlots[this.equipSlot] != null) {
                        if (InGameMenu.heroes[InGameMenu.heroIndex].skills == null) {
                            InGameMenu.heroes[InGameMenu.heroIndex].skills = new Equipment[8];
                        }
                        InGameMenu.screenState = 13;
                        this.listOffset = 0;
                        this.listCursor = 0;
                    }
                    else {
                        GameCanvas.showMessage("无此类型装备可换！", 1);
                    }
                }
                else {
                    InGameMenu.screenState = 12;
                    this.menuIndex = 0;
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 2;
                return;
            }
            if (n == 1) {
                if (this.equipSlot > 0) {
                    --this.equipSlot;
                    return;
                }
                this.equipSlot = (byte)(GameData.maxMembers - 1);
                return;
            }
            else if (n == 6) {
                if (this.equipSlot < GameData.maxMembers - 1) {
                    ++this.equipSlot;
                    return;
                }
                this.equipSlot = 0;
                return;
            }
            else if (n == 2 || n == 5) {
                if (this.equipSlot < 4) {
                    this.equipSlot += 4;
                    return;
                }
                this.equipSlot -= 4;
                return;
            }
        }
        else if (InGameMenu.screenState == 12) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (this.actionMenu[this.menuIndex].equals("卸下")) {
                    this.swapEquipment(-1, false);
                    InGameMenu.screenState = 11;
                }
                else if (this.actionMenu[this.menuIndex].equals("信息")) {
                    InGameMenu.screenState = 14;
                }
                else if (this.actionMenu[this.menuIndex].equals("换装")) {
                    if (GameData.bagSlots != null && GameData.bagSlots[this.equipSlot] != null) {
                        InGameMenu.screenState = 13;
                        this.listOffset = 0;
                        this.listCursor = 0;
                    }
                    else {
                        GameCanvas.showMessage("无装备可换！", 1);
                    }
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 11;
                return;
            }
            if (n == 1) {
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    return;
                }
                this.menuIndex = (byte)(this.actionMenu.length - 1);
                return;
            }
            else if (n == 6) {
                if (this.menuIndex < this.actionMenu.length - 1) {
                    ++this.menuIndex;
                    return;
                }
                this.menuIndex = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 13) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (!Equipment.canEquip(InGameMenu.heroes[InGameMenu.heroIndex], GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor]) && GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor].restricted) {
                    if (ShopScreen.extraChances > 0) {
                        final String message = "能力不够，您当前有" + ShopScreen.extraChances + "次强行装备的机会，是否使用1次机会穿上该装备？";
                        GameCanvas.showDialog(message, 1, 4);
                        return;
                    }
                    ShopScreen.open(21);
                    return;
                }
                else {
                    this.swapEquipment(1, false);
                    InGameMenu.screenState = 11;
                }
                return;
            }
            else if (n == KeyCodes.rightSoftKey) {
                if (InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot] != null) {
                    InGameMenu.screenState = 12;
                }
                else {
                    InGameMenu.screenState = 11;
                }
                return;
            }
            else if (n == 1) {
                if (this.listCursor > 0) {
                    --this.listCursor;
                    return;
                }
                if (this.listOffset > 0) {
                    --this.listOffset;
                    return;
                }
            }
            else if (n == 6) {
                if (this.listOffset + this.listCursor < GameData.bagSlots[this.equipSlot].length - 1) {
                    if (this.listCursor < this.listRows - 1) {
                        ++this.listCursor;
                        return;
                    }
                    ++this.listOffset;
                    return;
                }
            }
        }
        else if (InGameMenu.screenState == 14) {
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 12;
                return;
            }
            if (n == 1) {
                return;
            }
            if (n == 6) {
                return;
            }
        }
        else if (InGameMenu.screenState == 3) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                InGameMenu.screenState = 15;
                this.bagTabDirty = true;
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                this.returnToTitle();
                return;
            }
            if (n == 2) {
                if (InGameMenu.heroIndex > 0) {
                    --InGameMenu.heroIndex;
                    return;
                }
                InGameMenu.heroIndex = (byte)(InGameMenu.heroes.length - 1);
                return;
            }
            else if (n == 5) {
                if (InGameMenu.heroIndex < InGameMenu.heroes.length - 1) {
                    ++InGameMenu.heroIndex;
                    return;
                }
                InGameMenu.heroIndex = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 15) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                InGameMenu.screenState = 16;
                if (this.bagTabDirty || this.bagTab != this.savedBagTab) {
                    this.bagCursor = 0;
                    this.bagScroll = 0;
                    this.bagScrollRows = 0;
                    this.bagTabDirty = false;
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 3;
                return;
            }
            if (n == 1) {
                if (this.bagTab > 0) {
                    --this.bagTab;
                    return;
                }
            }
            else if (n == 6 && this.bagTab < this.bagTabs.length - 1) {
                ++this.bagTab;
                return;
            }
        }
        else if (InGameMenu.screenState == 16) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                short n3 = -1;
                if (this.bagTabs[this.bagTab].equals("道具包")) {
                    n3 = GameData.itemKindCount();
                }
                else if (this.bagTabs[this.bagTab].equals("装备包")) {
                    n3 = GameData.totalBagSlots();
                }
                else if (this.bagTabs[this.bagTab].equals("材料包")) {
                    n3 = GameData.stuffKindCount();
                }
                if (this.bagCursor < n3) {
                    InGameMenu.screenState = 17;
                    this.menuSel = 0;
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 15;
                this.savedBagTab = this.bagTab;
                return;
            }
            if (n == 1) {
                if (ShopPanel.splitIndex(this.bagCursor, this.bagCols, 0) > this.bagScrollRows) {
                    this.bagCursor -= this.bagCols;
                    --this.bagScroll;
                    return;
                }
                if (this.bagScrollRows > 0) {
                    this.bagCursor -= this.bagCols;
                    --this.bagScrollRows;
                    return;
                }
            }
            else if (n == 6) {
                short n4 = 100;
                if (this.bagTabs[this.bagTab].equals("道具包")) {
                    n4 = GameData.itemBoxSum;
                }
                else if (this.bagTabs[this.bagTab].equals("装备包")) {
                    n4 = GameData.equipBoxSum;
                }
                else if (this.bagTabs[this.bagTab].equals("材料包")) {
                    n4 = GameData.stuffBoxSum;
                }
                if (ShopPanel.splitIndex(this.bagCursor, this.bagCols, 0) >= this.bagScrollRows + this.bagRows - 1) {
                    if (this.bagScrollRows + this.bagRows < ShopPanel.rowCount(n4, this.bagCols)) {
                        this.bagCursor += this.bagCols;
                        ++this.bagScrollRows;
                    }
                    return;
                }
                this.bagCursor += this.bagCols;
                ++this.bagScroll;
            }
            else if (n == 2) {
                if (ShopPanel.splitIndex(this.bagCursor, this.bagCols, 1) != 0) {
                    --this.bagCursor;
                    return;
                }
            }
            else if (n == 5 && ShopPanel.splitIndex(this.bagCursor, this.bagCols, 1) != this.bagCols - 1) {
                ++this.bagCursor;
                return;
            }
        }
        else if (InGameMenu.screenState == 17) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (this.activeMenu[this.menuSel].equals("查看")) {
                    InGameMenu.screenState = 18;
                }
                else if (this.activeMenu[this.menuSel].equals("使用")) {
                    final Role[] array2 = { InGameMenu.heroes[InGameMenu.heroIndex] };
                    final short itemId = GameData.itemBag[this.bagCursor][0];
                    GameData.useItem(array2, itemId);
                    GameData.saveMemberStates(array2);
                    InGameMenu.screenState = 16;
                }
                else if (this.activeMenu[this.menuSel].equals("丢弃")) {
                    if (this.bagTabs[this.bagTab].equals("道具包")) {
                        GameData.removeItemId(GameData.itemBag[this.bagCursor][0]);
                    }
                    else if (this.bagTabs[this.bagTab].equals("装备包")) {
                        final short[] splitItemIndex = splitItemIndex(this.bagCursor);
                        GameData.bagSlots[splitItemIndex[0]] = Equipment.removeAt(GameData.bagSlots[splitItemIndex[0]], splitItemIndex[1]);
                    }
                    else if (this.bagTabs[this.bagTab].equals("材料包")) {
                        GameData.removeStuffId(GameData.stuffBag[this.bagCursor][0]);
                    }
                    InGameMenu.screenState = 16;
                }
                else if (this.activeMenu[this.menuSel].equals("穿戴")) {
                    final short[] splitItemIndex2 = splitItemIndex(this.bagCursor);
                    final Equipment equipment = GameData.bagSlots[splitItemIndex2[0]][splitItemIndex2[1]];
                    if (!Equipment.canEquip(InGameMenu.heroes[InGameMenu.heroIndex], equipment) && equipment.restricted) {
                        if (ShopScreen.extraChances > 0) {
                            final String message2 = "能力不够，您当前有" + ShopScreen.extraChances + "次强行装备的机会，是否使用1次机会穿上该装备？";
                            GameCanvas.showDialog(message2, 1, 4);
                        }
                        else {
                            ShopScreen.open(21);
                        }
                    }
                    else {
                        swapEquipmentAt(this.bagCursor, false);
                        InGameMenu.screenState = 16;
                    }
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 16;
                return;
            }
            if (n == 1) {
                if (this.menuSel > 0) {
                    --this.menuSel;
                    return;
                }
            }
            else if (n == 6 && this.menuSel < this.activeMenu.length - 1) {
                ++this.menuSel;
                return;
            }
        }
        else if (InGameMenu.screenState == 18) {
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 17;
                return;
            }
        }
        else if (InGameMenu.screenState == 4) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (GameData.learnedSkills != null) {
                    InGameMenu.screenState = 19;
                    this.scrollIndex = 0;
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                this.returnToTitle();
                return;
            }
            if (n == 1) {
                if (this.taskCursor > 0) {
                    --this.taskCursor;
                    return;
                }
                if (this.taskScroll > 0) {
                    --this.taskScroll;
                    return;
                }
            }
            else if (n == 6 && GameData.learnedSkills != null && this.taskScroll + this.taskCursor < GameData.learnedSkills.length - 1) {
                if (this.taskCursor < this.pageRows - 1) {
                    ++this.taskCursor;
                    return;
                }
                ++this.taskScroll;
                return;
            }
        }
        else if (InGameMenu.screenState == 19) {
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 4;
                return;
            }
            if (n == 1) {
                if (this.scrollIndex > 0) {
                    --this.scrollIndex;
                }
            }
            else if (n == 6) {
                final short n7 = (short)this.textPager.getLineCount();
                if (n7 - (this.scrollIndex + 1) > this.pageSize - 1 && this.scrollIndex + 1 < n7) {
                    ++this.scrollIndex;
                }
                return;
            }
        }
        else if (InGameMenu.screenState == 5) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (this.menuItems[this.mainMenuIndex].equals("存储记录")) {
                    InGameMenu.screenState = 20;
                    this.saveSlot = 0;
                    return;
                }
                if (this.menuItems[this.mainMenuIndex].equals("读取记录")) {
                    InGameMenu.screenState = 21;
                    this.saveSlot = 0;
                    return;
                }
                if (this.menuItems[this.mainMenuIndex].equals("游戏设置")) {
                    InGameMenu.screenState = 22;
                    return;
                }
                if (this.menuItems[this.mainMenuIndex].equals("制作人员")) {
                    InGameMenu.screenState = 23;
                    DataInit.showAbout();
                    return;
                }
                if (this.menuItems[this.mainMenuIndex].equals("游戏帮助")) {
                    InGameMenu.screenState = 24;
                    this.helpScroll = 0;
                    this.helpCursor = 0;
                    return;
                }
                if (this.menuItems[this.mainMenuIndex].equals("离开游戏")) {
                    GameScene.subState = 0;
                    GameCanvas.instance.scene.miniGameView = null;
                    GameScene.popupAnim = null;
                    GameData.resetState();
                    DataInit.clearCache();
                    Main.self.stopMusic();
                    Main.self.showCover();
                }
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                this.returnToTitle();
                return;
            }
            if (n == 1) {
                if (this.mainMenuIndex > 0) {
                    --this.mainMenuIndex;
                    return;
                }
                this.mainMenuIndex = (byte)(this.menuItems.length - 1);
                return;
            }
            else if (n == 6) {
                if (this.menuItems != null && this.mainMenuIndex < this.menuItems.length - 1) {
                    ++this.mainMenuIndex;
                    return;
                }
                this.mainMenuIndex = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 20 || InGameMenu.screenState == 21) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                if (InGameMenu.screenState == 20) {
                    if (ShopScreen.ownedFlags[this.saveSlot] == 0) {
                        ShopScreen.open(20);
                        return;
                    }
                    GameCanvas.instance.showTip("存储中");
                    final boolean saved = SaveManager.saveSlot(this.saveSlot);
                    SaveManager.refreshSlotInfo();
                    GameCanvas.instance.showTip(saved ? "存储完成" : "存储失败");
                    return;
                }
                else {
                    if (SaveManager.slotInfo[GameCanvas.instance.scene.miniGameView.saveSlot] == null) {
                        final short n8 = (short)((WidgetUtil.rowHeight << 1) + 12);
                        GameCanvas.showMessageBox("没有存档数据", 0, 10, GameCanvas.instance.getHeight() / 2 - n8 / 2, GameCanvas.instance.getWidth() - 20, n8);
                        return;
                    }
                    GameData.resetState();
                    GameScene.popupAnim = null;
                    Main.self.soundOn = true;
                    Main.self.pauseState = this.saveSlot;
                    Main.self.continueGame();
                    return;
                }
            }
            else if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 5;
                return;
            }
            else if (n == 1) {
                if (this.saveSlot > 0) {
                    --this.saveSlot;
                    return;
                }
            }
            else if (n == 6 && SaveManager.slotInfo != null && this.saveSlot < SaveManager.slotInfo.length - 1) {
                ++this.saveSlot;
                return;
            }
        }
        else if (InGameMenu.screenState == 22) {
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 5;
                return;
            }
            GameMenu.handleSettingsKey(n);
            return;
        }
        else if (InGameMenu.screenState == 23) {
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 5;
                UiPainter.hideDialog();
                return;
            }
            if (n == 1) {
                UiPainter.dialog.scrollUp();
                return;
            }
            if (n == 6) {
                UiPainter.dialog.scrollDown();
                return;
            }
        }
        else if (InGameMenu.screenState == 24) {
            if (n == KeyCodes.leftSoftKey || n == 8) {
                InGameMenu.screenState = 25;
                this.helpLines = ResourceUtil.splitAndWrap(DataInit.helpTexts[this.helpScroll + this.helpCursor], "|", GameCanvas.instance.getWidth() - 20 - 32);
                this.textScroll = 0;
                return;
            }
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 5;
                return;
            }
            if (n == 1) {
                if (this.helpCursor > 0) {
                    --this.helpCursor;
                    return;
                }
                if (this.helpScroll > 0) {
                    --this.helpScroll;
                    return;
                }
            }
            else if (n == 6 && this.helpScroll + this.helpCursor < DataInit.helpItems.length - 1) {
                if (this.helpCursor < this.helpPageSize - 1) {
                    ++this.helpCursor;
                    return;
                }
                ++this.helpScroll;
                return;
            }
        }
        else if (InGameMenu.screenState == 25) {
            if (n == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 24;
                return;
            }
            if (n == 1) {
                if (this.textScroll > 0) {
                    --this.textScroll;
                    return;
                }
            }
            else if (n == 6 && this.helpLines != null && this.textScroll + this.textPageSize <= this.helpLines.length - 1) {
                ++this.textScroll;
            }
        }
    }

    public final String swapEquipment(final int n, final boolean b) {
        String s = null;
        if (n < 0) {
            GameData.bagSlots[this.equipSlot] = Equipment.appendEquip(GameData.bagSlots[this.equipSlot], InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot]);
            InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot] = null;
        }
        else {
            if (b) {
                GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor].restricted = false;
                s = "该装备已清除能力限制，是否永久保存（默认第1个记录档）？";
                --ShopScreen.extraChances;
                SaveManager.saveShopState();
            }
            if (InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot] != null) {
                final Equipment equipment = InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot];
                InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot] = GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor];
                GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor] = equipment;
            }
            else {
                InGameMenu.heroes[InGameMenu.heroIndex].skills[this.equipSlot] = GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor];
                GameData.bagSlots[this.equipSlot] = Equipment.removeAt(GameData.bagSlots[this.equipSlot], this.listOffset + this.listCursor);
            }
        }
        GameData.saveMemberStates(new Role[] { InGameMenu.heroes[InGameMenu.heroIndex] });
        return s;
    }

    public static String swapEquipmentAt(final int n, final boolean b) {
        String s = null;
        final short[] splitItemIndex = splitItemIndex(n);
        if (b) {
            GameData.bagSlots[splitItemIndex[0]][splitItemIndex[1]].restricted = false;
            s = "该装备已清除能力限制，是否永久保存（默认第1个记录档）？";
            --ShopScreen.extraChances;
            SaveManager.saveShopState();
        }
        if (InGameMenu.heroes[InGameMenu.heroIndex].skills[splitItemIndex[0]] != null) {
            final Equipment equipment = InGameMenu.heroes[InGameMenu.heroIndex].skills[splitItemIndex[0]];
            InGameMenu.heroes[InGameMenu.heroIndex].skills[splitItemIndex[0]] = GameData.bagSlots[splitItemIndex[0]][splitItemIndex[1]];
            GameData.bagSlots[splitItemIndex[0]][splitItemIndex[1]] = equipment;
        }
        else {
            InGameMenu.heroes[InGameMenu.heroIndex].skills[splitItemIndex[0]] = GameData.bagSlots[splitItemIndex[0]][splitItemIndex[1]];
            GameData.bagSlots[splitItemIndex[0]] = Equipment.removeAt(GameData.bagSlots[splitItemIndex[0]], splitItemIndex[1]);
        }
        GameData.saveMemberStates(new Role[] { InGameMenu.heroes[InGameMenu.heroIndex] });
        return s;
    }

    /** Maps a flat equipment-bag index to {slot type, index within that slot}, or null when out of range. */
    public static short[] splitItemIndex(final int n) {
        if (GameData.bagSlots == null) {
            return null;
        }
        short[] array = { -1, -1 };
        final short n2 = (short)((GameData.bagSlots[0] != null) ? GameData.bagSlots[0].length : 0);
        final short n3 = (short)((GameData.bagSlots[1] != null) ? GameData.bagSlots[1].length : 0);
        final short n4 = (short)((GameData.bagSlots[2] != null) ? GameData.bagSlots[2].length : 0);
        final short n5 = (short)((GameData.bagSlots[3] != null) ? GameData.bagSlots[3].length : 0);
        final short n6 = (short)((GameData.bagSlots[4] != null) ? GameData.bagSlots[4].length : 0);
        final short n7 = (short)((GameData.bagSlots[5] != null) ? GameData.bagSlots[5].length : 0);
        final short n8 = (short)((GameData.bagSlots[6] != null) ? GameData.bagSlots[6].length : 0);
        final short n9 = (short)((GameData.bagSlots[7] != null) ? GameData.bagSlots[7].length : 0);
        if (n < n2) {
            array[0] = 0;
            array[1] = (short)n;
        }
        else if (n < n2 + n3) {
            array[0] = 1;
            array[1] = (short)(n - n2);
        }
        else if (n < n2 + n3 + n4) {
            array[0] = 2;
            array[1] = (short)(n - n2 - n3);
        }
        else if (n < n2 + n3 + n4 + n5) {
            array[0] = 3;
            array[1] = (short)(n - n2 - n3 - n4);
        }
        else if (n < n2 + n3 + n4 + n5 + n6) {
            array[0] = 4;
            array[1] = (short)(n - n2 - n3 - n4 - n5);
        }
        else if (n < n2 + n3 + n4 + n5 + n6 + n7) {
            array[0] = 5;
            array[1] = (short)(n - n2 - n3 - n4 - n5 - n6);
        }
        else if (n < n2 + n3 + n4 + n5 + n6 + n7 + n8) {
            array[0] = 6;
            array[1] = (short)(n - n2 - n3 - n4 - n5 - n6 - n7);
        }
        else if (n < n2 + n3 + n4 + n5 + n6 + n7 + n8 + n9) {
            array[0] = 7;
            array[1] = (short)(n - n2 - n3 - n4 - n5 - n6 - n7 - n8);
        }
        else {
            array = null;
        }
        return array;
    }

    private static int getFactionIndex(final String s) {
        int i = 0;
        if (s != null) {
            if (s.equals("雪梦璃")) {
                i = 1;
            }
            else if (s.equals("东方傲")) {
                i = 2;
            }
        }
        return i;
    }

    public static byte digitCount(final int n) {
        return (byte)String.valueOf(n).length();
    }

    private void drawTaskScreen(final Graphics graphics) {
        this.pageRows = 9;
        ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 9, 10 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
        if (InGameMenu.screenState == 4) {
            final short n2 = (short)(GameCanvas.instance.getWidth() - 20);
            if (DataInit.taskNames == null || DataInit.taskTexts == null) {
                final String text = ResourceUtil.readText("/bin/task.txt");
                DataInit.taskNames = ResourceUtil.readStrings(text, "names:", "end", "=");
                DataInit.taskTexts = ResourceUtil.readStrings(text, "tasks:", "end", "=");
            }
            final byte rowHeight = (byte)(WidgetUtil.rowHeight + 2);
            if (GameData.learnedSkills == null) {
                graphics.setColor(1973790);
                graphics.drawString("当前没有任何任务！", 10 + n2 / 2, 51, 17);
                return;
            }
            final short n3 = (short)(GameCanvas.instance.getWidth() - 22);
            final short n4 = (short)(n3 - 18);
            for (int i = this.taskScroll; i < this.taskScroll + this.pageRows && i < GameData.learnedSkills.length; ++i) {
                final String string = i + 1 + "." + DataInit.taskNames[GameData.learnedSkills[i] - 1];
                if (i == this.taskScroll + this.taskCursor) {
                    GameData.drawScrollingText(graphics, string, 18, 51 + rowHeight * (i - this.taskScroll), n4, 15986462, 1, 16738816, 1);
                }
                else {
                    final int clipX = graphics.getClipX();
                    final int clipY = graphics.getClipY();
                    final int clipWidth = graphics.getClipWidth();
                    final int clipHeight = graphics.getClipHeight();
                    graphics.setClip(18, 0, n4, GameCanvas.instance.getHeight());
                    graphics.setColor(1973790);
                    graphics.drawString(string, 18, 51 + rowHeight * (i - this.taskScroll), 20);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            if (GameData.learnedSkills != null && GameData.learnedSkills.length > this.pageRows) {
                WidgetUtil.drawVerticalScrollBar(graphics, n3, 51, 198, 3542542, 16771948, (short)(this.pageRows * 100 / GameData.learnedSkills.length), (short)(this.taskScroll * 100 / (GameData.learnedSkills.length - this.pageRows)), 2);
            }
        }
        else if (InGameMenu.screenState == 19) {
            final short n5 = (short)(GameCanvas.instance.getWidth() - 24);
            GameData.drawScrollingText(graphics, this.taskScroll + this.taskCursor + 1 + "." + DataInit.taskNames[GameData.learnedSkills[this.taskScroll + this.taskCursor] - 1], 12, 45, n5, 1973790, 0, 0, 1);
            UiPainter.drawPaperBackground(graphics, 12, 68, n5, 205);
            final short n6 = (short)(n5 - 26);
            final byte b = (byte)(12 + (n5 - n6) / 2);
            this.textPager = RichText.create(DataInit.taskTexts[GameData.learnedSkills[this.taskScroll + this.taskCursor] - 1], n6 - 14);
            this.pageSize = (short)(189 / WidgetUtil.rowHeight);
            RichText.drawPage(graphics, this.textPager, b, 76, n6, 189, this.scrollIndex, this.pageSize, false);
        }
    }
}
