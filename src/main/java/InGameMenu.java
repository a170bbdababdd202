/*
 * Runs the in-game party menu as a state machine keyed on the static screenState. paint fills the
 * screen, draws the footer boxes, passes the body to one drawing branch per state group
 * (attributes, skills, equipment, bags, tasks, system menu), then draws a hint line and the soft
 * keys. handleKey reads the same state, moves cursors and scroll offsets held in instance fields,
 * switches screenState between list, detail and popup screens, or calls close to leave. Some
 * fields are written during paint and read by handleKey (grid sizes, activeMenu, textPager,
 * pageSize), so a state should be painted before its keys arrive. Equipment swaps, point spending
 * and item use write directly into Role, GameData and ShopScreen state and then save member
 * states.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game menu. Screen states: 0/6 attributes, 1/7/9 skills, 2/11-14 equipment,
 * 3/15-18 bags, 4/19 tasks, 5/20-25 system menu.
 */
public final class InGameMenu {
    /**
     * Scene sub-state to go back to; close copies it into GameScene.subState after the menu
     * detaches itself from the scene.
     */
    byte savedSubState;
    /**
     * When true, close also advances GameScene.sceneScript with advance(0), so a script that
     * opened the menu resumes only after the player leaves it.
     */
    boolean fromScript;
    /**
     * Selects both the drawing branch in paint and the key branch in handleKey. Being static, the
     * value is shared by every instance and keeps its last value until it is assigned again.
     */
    static byte screenState;
    /**
     * Party members the menu shows, indexed by heroIndex. close sets it to null, so paint and
     * handleKey rely on it being filled before the menu is used again.
     */
    static Role[] heroes;
    /**
     * Index of the shown hero. Left and right on the top-level screens wrap it within
     * heroes.length, and close resets it to 0.
     */
    private static byte heroIndex;
    /**
     * Skill grid width. The constructor's 7 columns and 3 rows are replaced by 5 and 2 each time a
     * skill screen is painted, and the skill navigation in handleKey divides flat indexes by this
     * value.
     */
    private byte gridCols;
    private byte gridRows;
    /**
     * First skill-grid row on screen; the grid draws rows scrollRow to scrollRow + gridRows - 1.
     */
    private byte scrollRow;
    private byte scrollOffset;
    /**
     * Flat skill index of the cursor, equal to gridCols * row + column, used as an index into the
     * hero's skills array.
     */
    private short selectedItem;
    /**
     * Plays the cursor animation over the selected skill cell; paint loads it and advances one
     * frame every fourth canvas frame.
     */
    private AnimatedSprite animator;
    /**
     * Rich text for the skill-upgrade page or the task detail page. paint rebuilds it, and
     * handleKey asks it for the line count when scrolling down, so the page must be painted before
     * it scrolls.
     */
    private RichText textPager;
    /**
     * Number of text lines that fit on the current page, worked out in paint from the page height
     * divided by the row height.
     */
    private short pageSize;
    /**
     * Number of rows on the attribute-allocation screen; up and down wrap the cursor within it.
     */
    private byte attributeCount;
    /**
     * Attribute row under the cursor: 0 attack, 1 defense, 2 life, 3 spirit, matching the draw
     * order and the switch cases.
     */
    private byte cursorRow;
    /**
     * Points placed on each attribute row but not yet committed. They are taken from
     * potentialPoints as they are added and handed back on cancel.
     */
    private short pendingAttack;
    private short pendingDefense;
    private short pendingSpeed;
    private short pendingMagic;
    /**
     * Stat increases that match the pending points: 2 per point for attack and defense and 10 per
     * point for the HP and MP rows. They are drawn as a plus figure beside each total.
     */
    private short pendingAttackGain;
    private short pendingDefenseGain;
    private short pendingHpGain;
    private short pendingMpGain;
    /**
     * Top line of the text page shown on the upgrade and task detail screens; reset to 0 when one
     * of them is entered.
     */
    private short scrollIndex;
    /**
     * Equipment slot under the cursor, from 0 to GameData.maxMembers - 1. Slots are drawn in two
     * columns of four, so adding or taking away 4 changes column.
     */
    private byte equipSlot;
    /**
     * Cursor in actionMenu. Actions are chosen by comparing the label text, so changing one of the
     * strings changes which branch runs.
     */
    private byte menuIndex;
    /**
     * Popup labels for a worn item: take off, info, change. handleKey and drawEquipScreen both
     * match on these exact strings.
     */
    private String[] actionMenu;
    /**
     * Height of the bag-piece list in rows. listOffset is its first shown row and listCursor the
     * row within the window, so the chosen piece is listOffset + listCursor.
     */
    private byte listRows;
    private short listOffset;
    private short listCursor;
    /**
     * Bag tab labels. The drawing, hint and key code branch on string equality with these three
     * values, and their order sets the icon frame used for each tab.
     */
    private String[] bagTabs;
    private byte bagTab;
    /**
     * Tab that was open when the player last left the bag grid; entering the grid keeps the old
     * cursor only while this still matches bagTab.
     */
    private byte savedBagTab;
    /**
     * Set when the tab list is entered from the top-level bag screen, forcing the next grid entry
     * to reset the cursor and scroll.
     */
    private boolean bagTabDirty;
    /**
     * Bag grid size. The constructor values are replaced by 4 rows and 8 columns in drawBagScreen,
     * and handleKey's grid navigation uses whatever was set last.
     */
    private byte bagRows;
    private byte bagCols;
    /**
     * First bag-grid row on screen, passed to ShopPanel.drawSlots and compared with the cursor's
     * row when scrolling.
     */
    private byte bagScrollRows;
    private byte bagScroll;
    /**
     * Flat cell index in the bag grid. For the equipment tab it goes through splitItemIndex to
     * find slot type and position.
     */
    short bagCursor;
    /**
     * Action sets for the bag popup. drawBagScreen points activeMenu at one of them according to
     * the tab and item type, and handleKey reads activeMenu to act on the choice.
     */
    private String[] consumableMenu;
    private String[] lookDropMenu;
    private String[] lookMenu;
    private String[] wearMenu;
    private String[] activeMenu;
    /**
     * Cursor in activeMenu; reset to 0 each time the popup opens.
     */
    private byte menuSel;
    /**
     * Task list page height; drawTaskScreen sets it to 9 on each paint, replacing the
     * constructor's 6.
     */
    private byte pageRows;
    /**
     * First shown task and cursor row within the page; the chosen task is taskScroll + taskCursor.
     */
    private byte taskScroll;
    private byte taskCursor;
    private byte mainMenuIndex;
    /**
     * Save slot under the cursor on the save and load screens.
     */
    private byte saveSlot;
    /**
     * Help topic window: first topic shown and cursor row within the page of helpPageSize rows.
     */
    private byte helpScroll;
    private byte helpCursor;
    /**
     * Wrapped lines of the open help topic, built when a topic is chosen and scrolled by
     * textScroll.
     */
    private String[] helpLines;
    private byte textScroll;
    private byte helpPageSize;
    private byte textPageSize;
    /**
     * Title sprite sheet given to ResourceUtil.drawFrames for each screen's heading; this class
     * never assigns it.
     */
    Image frameImage;
    /**
     * Toggles between 0 and 1 during paint so the arrows beside the portrait and the attribute
     * value move one pixel back and forth.
     */
    private byte blinkPhase;
    /**
     * Entries of the system menu. handleKey matches them by text, so any of the labels in
     * mainMenuFull or mainMenuShort works here.
     */
    String[] menuItems;
    String[] mainMenuFull;
    String[] mainMenuShort;
    /**
     * States in which left and right switch heroes, created on first use by canSwitchHero.
     */
    private byte[] heroSwitchStates;

    /**
     * Sets defaults only; the grid sizes and page heights given here are replaced during paint
     * before they are used for layout.
     */
    public InGameMenu() {
        fromScript = false;
        attributeCount = 4;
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
        heroSwitchStates = null;
    }

    /**
     * Leaves the menu. The statics are cleared and the cached hint lines and scrolling text
     * dropped before the scene's sub-state is restored and the menu removed from the scene, so the
     * next frame draws the scene instead of the menu.
     */
    private void close() {
        InGameMenu.heroIndex = 0;
        InGameMenu.heroes = null;
        DataInit.hintLines = null;
        GameData.clearScroll();
        GameScene.subState = this.savedSubState;
        GameCanvas.instance.scene.inGameMenu = null;
        // Each device model except the one named keeps nothing in the resource cache after the
        // menu closes; for that model the cache is kept.
        if (!GameConfig.model.equals("N7610")) {
            ResourceCache.clearAll();
        }
        Cleaner.clean();
        // On configurations flagged moreSleep the canvas pauses 200 ms after the cleanup, before
        // any script resumes.
        if (GameConfig.moreSleep) {
            GameCanvas.sleep(200, true);
        }
        if (this.fromScript) {
            GameScene.sceneScript.advance(0);
        }
    }

    /**
     * Tells whether the arrows for switching heroes should be drawn. Only the four top-level
     * screens 0 to 3 qualify, which matches the states in handleKey where left and right change
     * heroIndex.
     */
    private boolean canSwitchHero(final byte state) {
        if (this.heroSwitchStates == null) {
            this.heroSwitchStates = new byte[] { 0, 1, 2, 3 };
        }
        return ResourceUtil.containsByte(this.heroSwitchStates, state);
    }

    /**
     * Draws the upper panel: portrait anchored at its top-right corner, name tile, level number,
     * and three labelled bars for HP, MP and the stats[1]/stats[2] pair. The returned 100 does not
     * depend on the input.
     */
    private short drawStatsPanel(final Graphics graphics, final Role role, final boolean showArrows) {
        final Image portrait = ResourceCache.loadImage(role.menuFace, 0);
        final Image arrows = ResourceCache.loadImage("/gf/arrow1.png", 0);
        final Image nameImage = ResourceCache.loadImage("/gf/name.png", 0);
        final Image levelLabel = ResourceCache.loadImage("/gf/lv.png", 0);
        final Image digits = ResourceCache.loadImage("/gf/num04.png", 0);
        final Image barLabels = ResourceCache.loadImage("/gf/hpMpExp.png", 0);
        graphics.drawImage(portrait, 232, 40, 24);
        // The name tile index comes from getNameFrame, so a role whose title matches no listed
        // name shows tile 0.
        ResourceUtil.drawImageTile(graphics, nameImage, 63, 22, getNameFrame(role.title), 26, 46, 20, 0);
        graphics.drawImage(levelLabel, 100, 54, 20);
        final byte lvWidth = (byte) levelLabel.getWidth();
        // Level digits begin 6 px to the right of the level label, whatever width the label image
        // has.
        ResourceUtil.drawNumber(graphics, role.stats[0], lvWidth + 100 + 6, 57, digits, 6, 7, 20);
        ResourceUtil.drawImageTile(graphics, barLabels, 25, 15, 0, 23, 76, 20, 0);
        UiPainter.drawProgressBar(graphics, 0, role.stats[3], role.getMaxHp(), 52, 90, 88);
        ResourceUtil.drawImageTile(graphics, barLabels, 25, 15, 1, 23, 93, 20, 0);
        UiPainter.drawProgressBar(graphics, 1, role.stats[5], role.getMaxMp(), 52, 107, 88);
        ResourceUtil.drawImageTile(graphics, barLabels, 25, 15, 2, 23, 110, 20, 0);
        UiPainter.drawProgressBar(graphics, 2, role.stats[1], role.stats[2], 52, 124, 88);
        if (showArrows) {
            // Arrows are centred on the portrait height (13 is half the 26 px tile). blinkPhase
            // moves the left arrow right and the right arrow left by one pixel on alternate
            // phases.
            ResourceUtil.drawImageTile(graphics, arrows, 20, 26, 0, 0 + this.blinkPhase, 40 + portrait.getHeight() / 2 - 13, 20, 0);
            ResourceUtil.drawImageTile(graphics, arrows, 20, 26, 1, GameCanvas.instance.getWidth() - this.blinkPhase, 40 + portrait.getHeight() / 2 - 13, 24, 0);
        }
        return 100;
    }

    /**
     * Variant of the stats panel for the equipment screen. Each of four stats shows the hero's
     * current figure plus the difference between candidate and worn piece; a null piece counts as
     * 0, so two nulls show no differences.
     */
    private short drawCompareStats(final Graphics graphics, final Role role, final boolean showArrows, final Equipment worn, final Equipment candidate) {
        final Image portrait = ResourceCache.loadImage(role.menuFace, 0);
        final Image arrows = ResourceCache.loadImage("/gf/arrow1.png", 0);
        final Image digits = ResourceCache.loadImage("/gf/num04.png", 0);
        final Image statLabels = ResourceCache.loadImage("/gf/word22.png", 0);
        final Image leftDigits = ResourceCache.loadImage("/gf/num02.png", 0);
        final Image rightDigits = ResourceCache.loadImage("/gf/num03.png", 0);
        final Image plusSign = ResourceCache.loadImage("/gf/fuhao.png", 0);
        final Image gainDigits = ResourceCache.loadImage("/gf/num3.png", 0);
        final Image nameImage = ResourceCache.loadImage("/gf/name.png", 0);
        final Image levelLabel = ResourceCache.loadImage("/gf/lv.png", 0);
        graphics.drawImage(portrait, 234, 40, 24);
        ResourceUtil.drawImageTile(graphics, nameImage, 63, 22, getNameFrame(role.title), 26, 46, 20, 0);
        graphics.drawImage(levelLabel, 100, 54, 20);
        final byte lvWidth = (byte) levelLabel.getWidth();
        ResourceUtil.drawNumber(graphics, role.stats[0], lvWidth + 100 + 6, 57, digits, 6, 7, 20);
        // Differences are drawn on the label row, starting half the label sheet's width past the
        // column's x plus 1 pixel.
        final short labelHalfWidth = (short)(statLabels.getWidth() / 2);
        int wornAttack = 0;
        int newAttack = 0;
        if (worn != null) {
            wornAttack = worn.getAttack();
        }
        if (candidate != null) {
            newAttack = candidate.getAttack();
        }
        // Example: worn attack 12 and candidate 15 give +3, drawn as the plus sign then 3 in the
        // gain digits. Worn 15 and candidate 12 give -3 in the ordinary digits, and equal values
        // draw nothing.
        final int attackChange = newAttack - wornAttack;
        ResourceUtil.drawImageTile(graphics, statLabels, 25, 15, 0, 27, 74, 20, 0);
        ResourceUtil.drawNumber(graphics, role.getAttackTotal(), 27, 89, leftDigits, 6, 7, 20);
        if (attackChange > 0) {
            ResourceUtil.drawImageTile(graphics, plusSign, 7, 7, 0, labelHalfWidth + 27 + 1, 74, 20, 0);
            ResourceUtil.drawNumber(graphics, attackChange, labelHalfWidth + 27 + 1 + 7, 74, gainDigits, 6, 7, 20);
        }
        else if (attackChange < 0) {
            ResourceUtil.drawNumber(graphics, attackChange, labelHalfWidth + 27 + 1, 74, digits, 6, 7, 20);
        }
        int wornDefense = 0;
        int newDefense = 0;
        if (worn != null) {
            wornDefense = worn.getDefense();
        }
        if (candidate != null) {
            newDefense = candidate.getDefense();
        }
        final int defenseChange = newDefense - wornDefense;
        // The second column at x 83 repeats the attack layout for defense, using the right-hand
        // digit sheet.
        ResourceUtil.drawImageTile(graphics, statLabels, 25, 15, 1, 83, 74, 20, 0);
        ResourceUtil.drawNumber(graphics, role.getDefenseTotal(), 83, 89, rightDigits, 6, 7, 20);
        if (defenseChange > 0) {
            ResourceUtil.drawImageTile(graphics, plusSign, 7, 7, 0, labelHalfWidth + 83 + 1, 74, 20, 0);
            ResourceUtil.drawNumber(graphics, defenseChange, labelHalfWidth + 83 + 1 + 7, 74, gainDigits, 6, 7, 20);
        }
        else if (defenseChange < 0) {
            ResourceUtil.drawNumber(graphics, defenseChange, labelHalfWidth + 83 + 1, 74, digits, 6, 7, 20);
        }
        int wornSpeed = 0;
        int newSpeed = 0;
        if (worn != null) {
            wornSpeed = worn.getSpeed();
        }
        if (candidate != null) {
            newSpeed = candidate.getSpeed();
        }
        final int speedChange = newSpeed - wornSpeed;
        // The third cell shows the role's maximum HP, with the difference taken from getSpeed on
        // the two pieces.
        ResourceUtil.drawImageTile(graphics, statLabels, 25, 15, 2, 27, 104, 20, 0);
        ResourceUtil.drawNumber(graphics, role.getMaxHp(), 27, 119, leftDigits, 6, 7, 20);
        if (speedChange > 0) {
            ResourceUtil.drawImageTile(graphics, plusSign, 7, 7, 0, labelHalfWidth + 27 + 1, 104, 20, 0);
            ResourceUtil.drawNumber(graphics, speedChange, labelHalfWidth + 27 + 1 + 7, 104, gainDigits, 6, 7, 20);
        }
        else if (speedChange < 0) {
            ResourceUtil.drawNumber(graphics, speedChange, labelHalfWidth + 27 + 1, 104, digits, 6, 7, 20);
        }
        int wornMagic = 0;
        int newMagic = 0;
        if (worn != null) {
            wornMagic = worn.getMagic();
        }
        if (candidate != null) {
            newMagic = candidate.getMagic();
        }
        final int magicChange = newMagic - wornMagic;
        // The fourth cell shows maximum MP, with the difference taken from getMagic.
        ResourceUtil.drawImageTile(graphics, statLabels, 25, 15, 3, 83, 104, 20, 0);
        ResourceUtil.drawNumber(graphics, role.getMaxMp(), 83, 119, rightDigits, 6, 7, 20);
        if (magicChange > 0) {
            ResourceUtil.drawImageTile(graphics, plusSign, 7, 7, 0, labelHalfWidth + 83 + 1, 104, 20, 0);
            ResourceUtil.drawNumber(graphics, magicChange, labelHalfWidth + 83 + 1 + 7, 104, gainDigits, 6, 7, 20);
        }
        else if (magicChange < 0) {
            ResourceUtil.drawNumber(graphics, magicChange, labelHalfWidth + 83 + 1, 104, digits, 6, 7, 20);
        }
        if (showArrows) {
            ResourceUtil.drawImageTile(graphics, arrows, 20, 26, 0, 0 + this.blinkPhase, 40 + portrait.getHeight() / 2 - 13, 20, 0);
            ResourceUtil.drawImageTile(graphics, arrows, 20, 26, 1, GameCanvas.instance.getWidth() - this.blinkPhase, 40 + portrait.getHeight() / 2 - 13, 24, 0);
        }
        return 100;
    }

    /**
     * Draws a rank icon and title only for kind 3; any other kind draws nothing. The icon frame
     * groups GameData.itemBoxFlag values 0–1, 2–3 and 4–6 into frames 0, 1 and 2, while the title
     * tile uses the flag value directly.
     */
    private static void drawRankBadge(final Graphics graphics, final int kind, final short x, final short y, final byte gap) {
        if (kind == 3) {
            final Image rankIcons = ResourceCache.loadImage("/gf/lvIcon.png", 0);
            final Image rankTitles = ResourceCache.loadImage("/gf/titulary.png", 0);
            // The icon sheet holds three frames side by side, so one icon's width is a third of
            // the sheet and the title starts 6 px after it.
            final byte iconWidth = (byte)(rankIcons.getWidth() / 3);
            int iconFrame = 0;
            switch (GameData.itemBoxFlag) {
                case 0:
                case 1: {
                    iconFrame = 0;
                    break;
                }
                case 2:
                case 3: {
                    iconFrame = 1;
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    iconFrame = 2;
                    break;
                }
                default:
                    break;
            }
            ResourceUtil.drawImageTile(graphics, rankIcons, 19, 19, iconFrame, 166, y, 20, 0);
            ResourceUtil.drawImageTile(graphics, rankTitles, 23, 14, GameData.itemBoxFlag, iconWidth + 166 + 6, y + 2, 20, 0);
        }
    }

    /**
     * Draws one labelled number on an ink strip: kind 0 potential points, 1 skill points, 2 money,
     * 3 the compound value with a rank badge. The returned strip height is used by the skill
     * screen to place the grid.
     */
    public static byte drawSlotRow(final Graphics graphics, final Role role, final int y, final int kind, final boolean badgeLast) {
        int badgeShift = 0;
        // For kind 3 the badge sits 1 px lower than the strip top.
        if (kind == 3) {
            badgeShift = 1;
        }
        final Image inkblot = ResourceCache.loadImage("/gf/inkblot.png", 0);
        graphics.drawImage(inkblot, 18, y, 20);
        final short badgeY = (short)(y + badgeShift);
        // badgeLast only decides whether the badge is painted before or after the number, which
        // matters where the two overlap.
        if (!badgeLast) {
            drawRankBadge(graphics, kind, (short)166, badgeY, (byte)6);
        }
        Image label = null;
        final Image digits = ResourceCache.loadImage("/gf/num01.png", 0);
        int value = role.potentialPoints;
        switch (kind) {
            case 1: {
                label = ResourceCache.loadImage("/gf/jnd.png", 0);
                value = role.skillPoints;
                break;
            }
            case 2: {
                label = ResourceCache.loadImage("/gf/yl.png", 0);
                value = GameData.money;
                break;
            }
            case 3: {
                label = ResourceCache.loadImage("/gf/sld.png", 0);
                value = GameData.compoundExpInit;
                break;
            }
            default:
                break;
        }
        // Kinds other than 1, 2 and 3 keep the potential-points value and fall back to the default
        // label image.
        if (label == null) {
            label = ResourceCache.loadImage("/gf/lwd.png", 0);
        }
        graphics.drawImage(label, 30, y + 1, 20);
        ResourceUtil.drawNumberWithFlags(graphics, value, 90, y + 1, digits, 13, 15, -2, 0, 20);
        if (badgeLast) {
            drawRankBadge(graphics, kind, (short)166, badgeY, (byte)6);
        }
        return (byte)inkblot.getHeight();
    }

    /**
     * Draws the equipment screens. The comparison panel's variant is chosen from screenState, the
     * lower panel shows either the eight-slot grid (states 2, 11, 12) or a bag list with
     * description (13) or the worn piece's description (14), and state 12 adds the action popup.
     */
    private void drawEquipScreen(final Graphics graphics) {
        ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 5, 6 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
        final Role role = InGameMenu.heroes[InGameMenu.heroIndex];
        if (InGameMenu.screenState == 2 || InGameMenu.screenState == 11 || InGameMenu.screenState == 14) {
            this.drawCompareStats(graphics, role, this.canSwitchHero(InGameMenu.screenState), null, null);
        }
        else if (InGameMenu.screenState == 12) {
            // When the take-off action is highlighted, the worn piece is compared with nothing, so
            // every stat shows the loss from removing it.
            if (this.actionMenu[this.menuIndex].equals("卸下")) {
                this.drawCompareStats(graphics, role, this.canSwitchHero(InGameMenu.screenState), role.equipped[this.equipSlot], null);
            }
            else {
                this.drawCompareStats(graphics, role, this.canSwitchHero(InGameMenu.screenState), null, null);
            }
        }
        else if (InGameMenu.screenState == 13) {
            // In the bag list state the worn piece is compared with the bag piece under the list
            // cursor of the same slot type.
            this.drawCompareStats(graphics, role, this.canSwitchHero(InGameMenu.screenState), role.equipped[this.equipSlot], GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor]);
        }
        final short panelWidth = (short)(GameCanvas.instance.getWidth() - 20);
        final short halfWidth = (short)(panelWidth / 2);
        final short rightX = (short)(halfWidth + 10 + 2);
        if (InGameMenu.screenState != 2 && InGameMenu.screenState != 11 && InGameMenu.screenState != 12) {
            if (InGameMenu.screenState == 13) {
                UiPainter.drawPaperBackground(graphics, 10, 132, halfWidth, 142);
                if (GameData.bagSlots != null && GameData.bagSlots[this.equipSlot] != null) {
                    // Draws only the visible window listOffset to listOffset + listRows - 1,
                    // stopping early at the end of the list for that slot type.
                    for (int i = this.listOffset; i < this.listOffset + this.listRows && i < GameData.bagSlots[this.equipSlot].length; ++i) {
                        final Equipment equipment = GameData.bagSlots[this.equipSlot][i];
                        // Icon lookup is two-level and 1-based: iconIndex[typeId - 1][0] - 1 picks
                        // the iconInfo row holding sheet path, tile width and tile height, and
                        // iconIndex[typeId - 1][1] - 1 picks the tile.
                        ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][0], 0),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][1]),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[equipment.typeId - 1][0] - 1][2]), Equipment.iconIndex[equipment.typeId - 1][1] - 1, 16,
                                138 + WidgetUtil.rowHeight * (i - this.listOffset), 20, 0);
                        // The selected name scrolls within the column; other names are clipped to
                        // the column width so long names cannot run into the description panel.
                        if (i == this.listOffset + this.listCursor) {
                            GameData.drawScrollingText(graphics, Equipment.equipNames[equipment.typeId - 1], 34, 138 + WidgetUtil.rowHeight * (i - this.listOffset), halfWidth - 24 - 4, 15986462, 1, 16738816, 1);
                        }
                        else {
                            final int clipX = graphics.getClipX();
                            final int clipY = graphics.getClipY();
                            final int clipWidth = graphics.getClipWidth();
                            final int clipHeight = graphics.getClipHeight();
                            graphics.setClip(34, 0, halfWidth - 24 - 4, GameCanvas.instance.getHeight());
                            graphics.setColor(Equipment.qualityColors[equipment.quality - 1]);
                            graphics.drawString(Equipment.equipNames[equipment.typeId - 1], 34, 138 + WidgetUtil.rowHeight * (i - this.listOffset), 20);
                            // Restores the clip saved just above so later drawing is not cut to
                            // the name column.
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                }
                UiPainter.drawPaperBackground(graphics, rightX, 132, halfWidth, 142);
                WidgetUtil.drawScrollingText(graphics, GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor].getDescription(),
                        Equipment.qualityColors[GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor].quality - 1],
                        rightX + 5, 139, halfWidth - 10, 128, 10, 2, false);
                if (GameData.bagSlots != null && GameData.bagSlots[this.equipSlot] != null) {
                    final short pieceCount = (short)GameData.bagSlots[this.equipSlot].length;
                    final short barX = (short)(halfWidth + 10 - 3);
                    // Thumb size and position are percentages. Example: 10 pieces, 6 rows, offset
                    // 2 gives a 60% thumb at 2 * 100 / (10 - 6) = 50%. With no more pieces than
                    // rows a full bar is drawn instead, which also avoids dividing by zero.
                    if (pieceCount > this.listRows) {
                        WidgetUtil.drawVerticalScrollBar(graphics, barX, 132, 142, 3542542, 16771948, (short)(this.listRows * 100 / pieceCount), (short)(this.listOffset * 100 / (pieceCount - this.listRows)), 2);
                    }
                    else {
                        WidgetUtil.drawVerticalScrollBar(graphics, barX, 132, 142, 3542542, 16771948, (short)100, (short)100, 2);
                    }
                }
            }
            else if (InGameMenu.screenState == 14) {
                UiPainter.drawPaperBackground(graphics, 10, 132, GameCanvas.instance.getWidth() - 20, 142);
                WidgetUtil.drawScrollingText(graphics, InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot].getDescription(),
                        Equipment.qualityColors[InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot].quality - 1], 16, 138,
                        GameCanvas.instance.getWidth() - 20 - 12, 130, 10, 2, false);
            }
        }
        else {
            UiPainter.drawPaperBackground(graphics, 10, 132, panelWidth, 142);
            final Image slotBox = ResourceCache.loadImage("/gf/eBox.png", 0);
            final Image focusBox = ResourceCache.loadImage("/gf/focusBox.png", 0);
            String label = null;
            // Slot j goes to row j % 4 and column j / 4. Example: slot 5 is row 1, column 1, drawn
            // at x 132 and y 153 + 26 = 179.
            for (int j = 0; j < GameData.maxMembers; ++j) {
                final byte row = (byte)(j % 4);
                final byte column = (byte)(j / 4);
                final int slotX = (column == 0) ? 28 : 132;
                int color;
                // Occupied slots show the piece name in its quality colour. Empty slots show the
                // slot's type word and get colour -1, which later selects the default text colour.
                if (role.equipped != null && role.equipped[j] != null) {
                    label = Equipment.equipNames[role.equipped[j].typeId - 1];
                    color = Equipment.qualityColors[role.equipped[j].quality - 1];
                }
                else {
                    switch (j) {
                        case 0: {
                            label = "武器";
                            break;
                        }
                        case 1: {
                            label = "衣服";
                            break;
                        }
                        case 2: {
                            label = "帽子";
                            break;
                        }
                        case 3: {
                            label = "鞋子";
                            break;
                        }
                        case 4: {
                            label = "项链";
                            break;
                        }
                        case 5: {
                            label = "戒指";
                            break;
                        }
                        case 6: {
                            label = "护手";
                            break;
                        }
                        case 7: {
                            label = "腰带";
                            break;
                        }
                        default:
                            break;
                    }
                    color = -1;
                }
                // The focus box is drawn only on states that move a slot cursor; state 2 shows the
                // grid with no cursor.
                if (j == this.equipSlot && InGameMenu.screenState != 2) {
                    graphics.drawImage(focusBox, slotX, 153 + row * 26, 20);
                    if (role.equipped != null && role.equipped[j] != null) {
                        ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[role.equipped[j].typeId - 1][0] - 1][0], 0),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[role.equipped[j].typeId - 1][0] - 1][1]),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[role.equipped[j].typeId - 1][0] - 1][2]), Equipment.iconIndex[role.equipped[j].typeId - 1][1] - 1,
                                slotX + 2, 153 + row * 26 + 2, 20, 0);
                    }
                    ResourceUtil.drawThickOutlinedString(graphics, label, slotX + 18 + 5, 153 + row * 26 + 18, 15986462, 16738816, 36);
                }
                else {
                    if (color == -1) {
                        graphics.setColor(1973790);
                    }
                    else {
                        graphics.setColor(color);
                    }
                    graphics.drawImage(slotBox, slotX, 153 + row * 26, 20);
                    if (role.equipped != null && role.equipped[j] != null) {
                        ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(Equipment.iconInfo[Equipment.iconIndex[role.equipped[j].typeId - 1][0] - 1][0], 0),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[role.equipped[j].typeId - 1][0] - 1][1]),
                                ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[role.equipped[j].typeId - 1][0] - 1][2]), Equipment.iconIndex[role.equipped[j].typeId - 1][1] - 1,
                                slotX + 2, 153 + row * 26 + 2, 20, 0);
                    }
                    graphics.drawString(label, slotX + 18 + 5, 153 + row * 26 + 18, 36);
                }
            }
        }
        // The action popup is four glyphs wide and one row taller than its entry count, centred on
        // the panel's middle and around y 203.
        if (InGameMenu.screenState == 12) {
            final short menuWidth = (short)ResourceUtil.defaultFont.stringWidth("字字字字");
            final short menuHeight = (short)(WidgetUtil.rowHeight * (this.actionMenu.length + 1));
            final short menuX = (short)(10 + panelWidth / 2 - menuWidth / 2);
            final short menuY = (short)(203 - menuHeight / 2);
            UiPainter.drawBorderedBox(graphics, menuX, menuY, menuWidth, menuHeight, 0);
            for (int k = 0; k < this.actionMenu.length; ++k) {
                if (k == this.menuIndex) {
                    ResourceUtil.drawThickOutlinedString(graphics, this.actionMenu[k], menuX + menuWidth / 2, menuY + WidgetUtil.rowHeight / 2 + WidgetUtil.rowHeight * k, 15986462, 16738816, 17);
                }
                else {
                    graphics.setColor(1973790);
                    graphics.drawString(this.actionMenu[k], menuX + menuWidth / 2, menuY + WidgetUtil.rowHeight / 2 + WidgetUtil.rowHeight * k, 17);
                }
            }
        }
    }

    /**
     * Draws the bag screens: tab list (states 3, 15), item grid with optional action popup (16,
     * 17), or item text (18). It also sets the grid size that handleKey uses for bag navigation.
     */
    private void drawBagScreen(final Graphics graphics) {
        this.bagRows = 4;
        this.bagCols = 8;
        ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 7, 8 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
        this.drawStatsPanel(graphics, InGameMenu.heroes[InGameMenu.heroIndex], this.canSwitchHero(InGameMenu.screenState));
        UiPainter.drawPaperBackground(graphics, 12, 132, 220, 140);
        // The money strip is hidden on the detail view so the text can use that space.
        if (InGameMenu.screenState != 18) {
            drawSlotRow(graphics, InGameMenu.heroes[InGameMenu.heroIndex], 141, 2, false);
        }
        if (InGameMenu.screenState == 3 || InGameMenu.screenState == 15) {
            final Image bagIcons = ResourceCache.loadImage("/gf/bag.png", 0);
            final Image bagNames = ResourceCache.loadImage("/gf/bagName.png", 0);
            final Image focusedBagNames = ResourceCache.loadImage("/gf/bagNameF.png", 0);
            for (int i = 0; i < this.bagTabs.length; ++i) {
                ResourceUtil.drawImageTile(graphics, bagIcons, 22, 24, i, 34, 177 + i * 24, 20, 0);
                // Focused tab names are used only in state 15; in state 3 no tab is highlighted.
                if (InGameMenu.screenState != 3 && i == this.bagTab) {
                    ResourceUtil.drawImageTile(graphics, focusedBagNames, 55, 17, i, 62, 177 + i * 24, 20, 0);
                }
                else {
                    ResourceUtil.drawImageTile(graphics, bagNames, 55, 17, i, 62, 177 + i * 24, 20, 0);
                }
            }
        }
        else if (InGameMenu.screenState == 16 || InGameMenu.screenState == 17) {
            final short width = (short)(GameCanvas.instance.getWidth() - 20);
            final String tabName = this.bagTabs[this.bagTab];
            // bagKind tells ShopPanel.drawSlots which store to draw: 1 items, 2 equipment, 3
            // materials. An unknown tab name would pass -1.
            int bagKind = -1;
            if (tabName.equals("道具包")) {
                bagKind = 1;
            }
            else if (tabName.equals("装备包")) {
                bagKind = 2;
            }
            else if (tabName.equals("材料包")) {
                bagKind = 3;
            }
            ShopPanel.drawSlots(graphics, bagKind, 16, 158, width, 112, this.bagRows, this.bagScrollRows, this.bagCols, this.bagCursor, -10, 12);
            // activeMenu is chosen here during paint. Item types 3 and 4 limit the popup to
            // look/drop and look, other item types can also be used, equipment can be worn, and
            // materials can only be looked at or dropped.
            if (InGameMenu.screenState == 17) {
                this.activeMenu = this.lookMenu;
                if (tabName.equals("道具包")) {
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
                else if (tabName.equals("装备包")) {
                    this.activeMenu = this.wearMenu;
                }
                else if (tabName.equals("材料包")) {
                    this.activeMenu = this.lookDropMenu;
                }
                final short menuWidth = (short)ResourceUtil.defaultFont.stringWidth("字字字字");
                final short menuHeight = (short)(WidgetUtil.rowHeight * (this.activeMenu.length + 1));
                final short menuX = (short)(GameCanvas.instance.getWidth() / 2 - menuWidth / 2);
                // The popup is centred vertically in a 112 px band starting at 150. Example: three
                // entries at row height 16 give height 64, so menuY = 150 + 24 = 174.
                final short menuY = (short)(150 + (112 - menuHeight) / 2);
                UiPainter.drawBorderedBox(graphics, menuX, menuY, menuWidth, menuHeight, 0);
                for (int j = 0; this.activeMenu != null && j < this.activeMenu.length; ++j) {
                    if (j == this.menuSel) {
                        ResourceUtil.drawThickOutlinedString(graphics, this.activeMenu[j], menuX + menuWidth / 2, menuY + WidgetUtil.rowHeight / 2 + WidgetUtil.rowHeight * j, 15986462, 16738816, 17);
                    }
                    else {
                        graphics.setColor(1973790);
                        graphics.drawString(this.activeMenu[j], menuX + menuWidth / 2, menuY + WidgetUtil.rowHeight / 2 + WidgetUtil.rowHeight * j, 17);
                    }
                }
            }
        }
        else if (InGameMenu.screenState == 18) {
            String text = null;
            int color = -1;
            if (this.bagTabs[this.bagTab].equals("道具包")) {
                text = GameData.itemNames[GameData.itemBag[this.bagCursor][0] - 1] + "，" + GameData.itemDetails[GameData.itemBag[this.bagCursor][0] - 1];
            }
            else if (this.bagTabs[this.bagTab].equals("装备包")) {
                // Equipment cells are flat indexes over all slot types; splitItemIndex gives the
                // slot type in place[0] and the index within it in place[1].
                final short[] place = splitItemIndex(this.bagCursor);
                final Equipment equipment = GameData.bagSlots[place[0]][place[1]];
                color = Equipment.qualityColors[equipment.quality - 1];
                text = equipment.getDescription();
                // A comparison with the worn piece of the same slot type is added only when the
                // hero wears something there.
                if (InGameMenu.heroes[InGameMenu.heroIndex].equipped != null && InGameMenu.heroes[InGameMenu.heroIndex].equipped[place[0]] != null) {
                    text = text + "|与身上装备比较：|";
                    int wornAttack = 0;
                    int newAttack = 0;
                    final Equipment worn = InGameMenu.heroes[InGameMenu.heroIndex].equipped[place[0]];
                    if (worn != null) {
                        wornAttack = worn.getAttack();
                    }
                    if (equipment != null) {
                        newAttack = equipment.getAttack();
                    }
                    // Same difference rule as drawCompareStats, written as text: a gain gets an
                    // explicit plus, a loss carries its own minus sign, and no change adds
                    // nothing.
                    final int attackChange = newAttack - wornAttack;
                    if (attackChange > 0) {
                        text = text + "  攻击+" + attackChange;
                    }
                    else if (attackChange < 0) {
                        text = text + "  攻击" + attackChange;
                    }
                    int wornDefense = 0;
                    int newDefense = 0;
                    if (worn != null) {
                        wornDefense = worn.getDefense();
                    }
                    if (equipment != null) {
                        newDefense = equipment.getDefense();
                    }
                    final int defenseChange = newDefense - wornDefense;
                    if (defenseChange > 0) {
                        text = text + "  防御+" + defenseChange;
                    }
                    else if (defenseChange < 0) {
                        text = text + "  防御" + defenseChange;
                    }
                    int wornSpeed = 0;
                    int newSpeed = 0;
                    if (worn != null) {
                        wornSpeed = worn.getSpeed();
                    }
                    if (equipment != null) {
                        newSpeed = equipment.getSpeed();
                    }
                    final int speedChange = newSpeed - wornSpeed;
                    if (speedChange > 0) {
                        text = text + "  生命+" + speedChange;
                    }
                    else if (speedChange < 0) {
                        text = text + "  生命" + speedChange;
                    }
                    int wornMagic = 0;
                    int newMagic = 0;
                    if (worn != null) {
                        wornMagic = worn.getMagic();
                    }
                    if (equipment != null) {
                        newMagic = equipment.getMagic();
                    }
                    final int magicChange = newMagic - wornMagic;
                    if (magicChange > 0) {
                        text = text + "  灵力+" + magicChange;
                    }
                    else if (magicChange < 0) {
                        text = text + "  灵力" + magicChange;
                    }
                }
            }
            else if (this.bagTabs[this.bagTab].equals("材料包")) {
                text = GameData.stuffNames[GameData.stuffBag[this.bagCursor][0] - 1] + "，" + GameData.stuffDetails[GameData.stuffBag[this.bagCursor][0] - 1];
            }
            // Only equipment text sets a quality colour; items and materials use the default text
            // colour.
            if (color == -1) {
                color = 1973790;
            }
            WidgetUtil.drawScrollingText(graphics, text, color, 18, 138, GameCanvas.instance.getWidth() - 24 - 12, 128, 10, 2, false);
        }
    }

    /**
     * Draws the system menu (5), save or load slots (20, 21), settings (22), the about dialog
     * (23), the help topic list (24) and one help topic's text (25).
     */
    private void drawMenuScreens(final Graphics graphics) {
        if (InGameMenu.screenState == 5) {
            ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 11, 12 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
            final byte rowHeight = (byte)(WidgetUtil.rowHeight + 2);
            final short itemX = (short)(GameCanvas.instance.getWidth() / 2 - ResourceUtil.defaultFont.stringWidth("字字字字") / 2);
            // Entries are centred in a 210 px band under y 45, plus 8. Example: six entries at a
            // pitch of 18 fill 108 px, so the first starts at 45 + 51 + 8 = 104.
            final short itemY = (short)(45 + (210 - rowHeight * this.menuItems.length) / 2 + 8);
            for (int i = 0; this.menuItems != null && i < this.menuItems.length; ++i) {
                if (i == this.mainMenuIndex) {
                    ResourceUtil.drawThickOutlinedString(graphics, this.menuItems[i], itemX, itemY + rowHeight * i, 15398676, 16737024, 20);
                }
                else {
                    graphics.setColor(1973790);
                    graphics.drawString(this.menuItems[i], itemX, itemY + rowHeight * i, 20);
                }
            }
        }
        else if (InGameMenu.screenState == 20 || InGameMenu.screenState == 21) {
            // SaveManager.paintSlots gets mode 0 for saving and 1 for loading, plus the
            // highlighted slot.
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
            // Help topics and texts are read from /bin/help.txt once: the sections start at
            // helpItem: and helpDec:, end at end, and split on =. The results are kept in DataInit
            // so later openings skip the file.
            if (DataInit.helpItems == null || DataInit.helpTexts == null) {
                final String text = ResourceUtil.readText("/bin/help.txt");
                DataInit.helpItems = ResourceUtil.readStrings(text, "helpItem:", "end", "=");
                DataInit.helpTexts = ResourceUtil.readStrings(text, "helpDec:", "end", "=");
            }
            if (InGameMenu.screenState == 24) {
                // Shows at most helpPageSize topics from helpScroll, and highlights the one at
                // helpScroll + helpCursor.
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
            // Text longer than one page is left-aligned at x 26 with a scroll bar; shorter text is
            // centred without a bar.
            boolean scrolls = false;
            if (this.helpLines != null && this.helpLines.length > this.textPageSize) {
                scrolls = true;
            }
            graphics.setColor(1973790);
            for (int k = this.textScroll; this.helpLines != null && k < this.helpLines.length && k < this.textScroll + this.textPageSize; ++k) {
                if (scrolls) {
                    graphics.drawString(this.helpLines[k], 26, 51 + WidgetUtil.rowHeight * (k - this.textScroll), 20);
                }
                else {
                    graphics.drawString(this.helpLines[k], GameCanvas.instance.getWidth() / 2, 51 + WidgetUtil.rowHeight * (k - this.textScroll), 17);
                }
            }
            if (scrolls) {
                WidgetUtil.drawVerticalScrollBar(graphics, GameCanvas.instance.getWidth() - 22, 51, 198, 3542542, 16771948, (short)(this.textPageSize * 100 / this.helpLines.length), (short)(this.textScroll * 100 / (this.helpLines.length - this.textPageSize)), 2);
            }
        }
    }

    /**
     * Stacks the frame: an optional topic bar at the top, a body box filling the space down to the
     * footer, then a footer box footerHeight tall. The body box's returned height places the
     * footer, so both boxes share one edge.
     */
    public static void drawFooter(final Graphics graphics, final int footerHeight, final boolean withTopicBar) {
        int topicHeight = 0;
        if (withTopicBar) {
            topicHeight = UiPainter.drawTopicBar(graphics);
        }
        final int bodyHeight = UiPainter.drawBorderedBox(graphics, 0, topicHeight, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight() - topicHeight - footerHeight, 0);
        UiPainter.drawBorderedBox(graphics, 0, topicHeight + bodyHeight, GameCanvas.instance.getWidth(), footerHeight, 2);
    }

    /**
     * Draws one frame of the current state: background, footer boxes, the body for the state, the
     * hint line, then soft keys.
     */
    public final void paint(final Graphics graphics) {
        UiPainter.fillScreen(graphics, 16777215);
        // blinkPhase flips only on even frame counts, so each phase lasts two frames.
        if (GameCanvas.instance.frameCount % 2 == 0) {
            if (this.blinkPhase != 0) {
                this.blinkPhase = 0;
            }
            else {
                this.blinkPhase = 1;
            }
        }
        drawFooter(graphics, GameCanvas.footerHeight, true);
        // Attribute screen: four rows 23 px apart showing allocated points plus pending, the
        // matching total, and any pending gain as a small plus figure after the total.
        if (InGameMenu.screenState == 0 || InGameMenu.screenState == 6) {
            ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 1, 2 }, GameCanvas.instance.getWidth() / 2, 8, 0, 17);
            final Role role = InGameMenu.heroes[InGameMenu.heroIndex];
            this.drawStatsPanel(graphics, role, this.canSwitchHero(InGameMenu.screenState));
            UiPainter.drawPaperBackground(graphics, 12, 132, 220, 140);
            drawSlotRow(graphics, InGameMenu.heroes[InGameMenu.heroIndex], 141, 0, false);
            final Image attributeIcons = ResourceCache.loadImage("/gf/proIcon.png", 0);
            final Image attributeNames = ResourceCache.loadImage("/gf/word1.png", 0);
            final Image digits = ResourceCache.loadImage("/gf/num01.png", 0);
            final Image smallDigits = ResourceCache.loadImage("/gf/num04.png", 0);
            final Image totalNames = ResourceCache.loadImage("/gf/word2.png", 0);
            final Image plusSign = ResourceCache.loadImage("/gf/fuhao.png", 0);
            ResourceUtil.drawImageTile(graphics, attributeIcons, 14, 14, 0, 30, 184, 36, 0);
            ResourceUtil.drawImageTile(graphics, attributeNames, 20, 17, 0, 46, 186, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getAttackPoints() + this.pendingAttack, 74, 187, digits, 13, 15, -2, 0, 36);
            ResourceUtil.drawImageTile(graphics, totalNames, 33, 15, 0, 124, 186, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getAttackTotal(), 161, 187, digits, 13, 15, -2, 0, 36);
            if (this.pendingAttackGain > 0) {
                // The plus figure starts 6 px per digit of the total past x 161. Example: a total
                // of 125 has 3 digits, so the plus sits at 179 and the gain digits at 186.
                final byte digitCount = digitCount(role.getAttackTotal());
                ResourceUtil.drawImageTile(graphics, plusSign, 7, 7, 0, 161 + digitCount * 6, 172, 36, 0);
                ResourceUtil.drawNumber(graphics, this.pendingAttackGain, 161 + digitCount * 6 + 7, 172, smallDigits, 6, 7, 36);
            }
            UiPainter.drawHeaderRule(graphics, 22, 218, 188);
            ResourceUtil.drawImageTile(graphics, attributeIcons, 14, 14, 1, 30, 207, 36, 0);
            ResourceUtil.drawImageTile(graphics, attributeNames, 20, 17, 1, 46, 209, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getDefensePoints() + this.pendingDefense, 74, 210, digits, 13, 15, -2, 0, 36);
            ResourceUtil.drawImageTile(graphics, totalNames, 33, 15, 1, 124, 209, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getDefenseTotal(), 161, 210, digits, 13, 15, -2, 0, 36);
            if (this.pendingDefenseGain > 0) {
                final byte digitCount = digitCount(role.getDefenseTotal());
                ResourceUtil.drawImageTile(graphics, plusSign, 7, 7, 0, 161 + digitCount * 6, 195, 36, 0);
                ResourceUtil.drawNumber(graphics, this.pendingDefenseGain, 161 + digitCount * 6 + 7, 195, smallDigits, 6, 7, 36);
            }
            UiPainter.drawHeaderRule(graphics, 22, 218, 211);
            ResourceUtil.drawImageTile(graphics, attributeIcons, 14, 14, 2, 30, 230, 36, 0);
            ResourceUtil.drawImageTile(graphics, attributeNames, 20, 17, 2, 46, 232, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getLifePoints() + this.pendingSpeed, 74, 233, digits, 13, 15, -2, 0, 36);
            ResourceUtil.drawImageTile(graphics, totalNames, 33, 15, 2, 124, 232, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getMaxHp(), 161, 233, digits, 13, 15, -2, 0, 36);
            if (this.pendingHpGain > 0) {
                final byte digitCount = digitCount(role.getMaxHp());
                ResourceUtil.drawImageTile(graphics, plusSign, 7, 7, 0, 161 + digitCount * 6, 218, 36, 0);
                ResourceUtil.drawNumber(graphics, this.pendingHpGain, 161 + digitCount * 6 + 7, 218, smallDigits, 6, 7, 36);
            }
            UiPainter.drawHeaderRule(graphics, 22, 218, 234);
            ResourceUtil.drawImageTile(graphics, attributeIcons, 14, 14, 3, 30, 253, 36, 0);
            ResourceUtil.drawImageTile(graphics, attributeNames, 20, 17, 3, 46, 255, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getSpiritPoints() + this.pendingMagic, 74, 256, digits, 13, 15, -2, 0, 36);
            ResourceUtil.drawImageTile(graphics, totalNames, 33, 15, 3, 124, 255, 36, 0);
            ResourceUtil.drawNumberWithFlags(graphics, role.getMaxMp(), 161, 256, digits, 13, 15, -2, 0, 36);
            if (this.pendingMpGain > 0) {
                final byte digitCount = digitCount(role.getMaxMp());
                ResourceUtil.drawImageTile(graphics, plusSign, 7, 7, 0, 161 + digitCount * 6, 241, 36, 0);
                ResourceUtil.drawNumber(graphics, this.pendingMpGain, 161 + digitCount * 6 + 7, 241, smallDigits, 6, 7, 36);
            }
            // In the allocation state, arrows surround the cursor row's value. The left arrow is
            // fixed near x 66 and the right one at 74 + 13 px per digit, so a value of 42 puts it
            // at 100.
            if (InGameMenu.screenState == 6) {
                final Image sideArrows = ResourceCache.loadImage("/gf/arrowlr.png", 0);
                ResourceUtil.drawImageTile(graphics, sideArrows, 5, 7, 0, 66 + this.blinkPhase, 183 + 23 * this.cursorRow, 36, 0);
                int value = 0;
                switch (this.cursorRow) {
                    case 0: {
                        value = InGameMenu.heroes[InGameMenu.heroIndex].getAttackPoints() + this.pendingAttack;
                        break;
                    }
                    case 1: {
                        value = InGameMenu.heroes[InGameMenu.heroIndex].getDefensePoints() + this.pendingDefense;
                        break;
                    }
                    case 2: {
                        value = InGameMenu.heroes[InGameMenu.heroIndex].getLifePoints() + this.pendingSpeed;
                        break;
                    }
                    case 3: {
                        value = InGameMenu.heroes[InGameMenu.heroIndex].getSpiritPoints() + this.pendingMagic;
                        break;
                    }
                    default:
                        break;
                }
                ResourceUtil.drawImageTile(graphics, sideArrows, 5, 7, 1, (short)(13 * digitCount(value)) + 74 - this.blinkPhase, 183 + 23 * this.cursorRow, 36, 0);
            }
        }
        else if (InGameMenu.screenState == 1 || InGameMenu.screenState == 7 || InGameMenu.screenState == 9) {
            // Sets the skill grid to 2 rows of 5 columns on every skill-screen paint; the
            // navigation in handleKey depends on these values.
            this.gridRows = 2;
            this.gridCols = 5;
            ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 3, 4 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
            final Role role = InGameMenu.heroes[InGameMenu.heroIndex];
            byte rowHeight = 0;
            if (InGameMenu.screenState != 9) {
                this.drawStatsPanel(graphics, role, this.canSwitchHero(InGameMenu.screenState));
                UiPainter.drawPaperBackground(graphics, 12, 132, 220, 140);
                rowHeight = drawSlotRow(graphics, role, 141, 1, false);
            }
            // The grid begins below the skill-point strip. In state 9 the strip is not drawn,
            // rowHeight stays 0 and top is 140, although that state draws only the text page.
            final short top = (short)(rowHeight + 140);
            if (InGameMenu.screenState == 1 || InGameMenu.screenState == 7) {
                final short gridY = (short)(top - 2);
                final short gridWidth = (short)(GameCanvas.instance.getWidth() - 20 - 2 - 14);
                // layoutGrid returns spacing for 30 px cells: gaps[0] is the margin, gaps[1] the
                // extra column spacing, and gaps[2] + gaps[3] the row pitch used below.
                final byte[] gaps = UiPainter.layoutGrid(graphics, 12, gridY, gridWidth, 106, this.gridRows, this.gridCols, 30, 30, 0, false);
                final Image digits = ResourceCache.loadImage("/gf/num04.png", 0);
                for (int row = this.scrollRow; row < this.scrollRow + this.gridRows; row++) {
                    for (int col = 0; col < this.gridCols; col++) {
                        // Example: with 5 columns, row 3 column 2 maps to skill index 17. Cells
                        // beyond the hero's skill count stay empty.
                        final short index = (short)(this.gridCols * row + col);
                        if (role.skills != null && index < role.skills.length && role.skills[index] != null) {
                            final short cellX = (short)(12 + gaps[0] + (30 + gaps[1]) * col);
                            final short cellY = (short)(gridY + gaps[0] + (gaps[3] + gaps[2]) * (row - this.scrollRow));
                            ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage(Skill.skillIconPaths[Skill.skillIconIds[role.skills[index].skillId - 1][0] - 1][0], 0),
                                    ResourceUtil.parseInt(Skill.skillIconPaths[Skill.skillIconIds[role.skills[index].skillId - 1][0] - 1][1]),
                                    ResourceUtil.parseInt(Skill.skillIconPaths[Skill.skillIconIds[role.skills[index].skillId - 1][0] - 1][2]),
                                    Skill.skillIconIds[role.skills[index].skillId - 1][1] - 1, cellX + 1, cellY + 1, 20, 0);
                            graphics.drawImage(ResourceCache.loadImage("/icon/skIconBtm.png", 0), cellX + 1, cellY + 30, 20);
                            ResourceUtil.drawNumber(graphics, role.skills[index].level, cellX + 15, cellY + 30 + 1, digits, 6, 7, 17);
                        }
                        // The cursor animation is drawn only in the grid-navigation state 7. It is
                        // loaded and positioned every paint, 15 px into the cell and just below
                        // its icon.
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
                if (InGameMenu.heroes[InGameMenu.heroIndex].skills != null) {
                    skillCount = (short)InGameMenu.heroes[InGameMenu.heroIndex].skills.length;
                }
                // The scroll bar uses the number of rows needed for the hero's skills; if they fit
                // in the visible rows, a full bar is drawn.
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
                // The confirm page is rebuilt from the selected skill every frame, 10 px narrower
                // than the area, and pageSize is recomputed so that scrolling in handleKey matches
                // what is shown.
                this.textPager = InGameMenu.heroes[InGameMenu.heroIndex].skills[this.selectedItem].createItem(InGameMenu.heroes[InGameMenu.heroIndex], width - 10, true);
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
        // Hint text for the bottom line. Most states take a fixed entry of DataInit.hintLines
        // (index 0 to 22), or a blank when none is loaded, while states 7, 11 and 16 describe what
        // the cursor is on.
        String hint = " ";
        int color = -1;
        if (InGameMenu.screenState == 0) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[0] : " ");
        }
        else if (InGameMenu.screenState == 6) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[1] : " ");
        }
        else if (InGameMenu.screenState == 1) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[2] : " ");
        }
        else if (InGameMenu.screenState == 7) {
            if (InGameMenu.heroes[InGameMenu.heroIndex].skills != null && this.selectedItem < InGameMenu.heroes[InGameMenu.heroIndex].skills.length) {
                hint = InGameMenu.heroes[InGameMenu.heroIndex].skills[this.selectedItem].describe(InGameMenu.heroes[InGameMenu.heroIndex], false);
            }
            else {
                hint = " ";
            }
        }
        else if (InGameMenu.screenState == 9) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[3] : " ");
        }
        else if (InGameMenu.screenState == 2) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[4] : " ");
        }
        else if (InGameMenu.screenState == 11) {
            if (InGameMenu.heroes[InGameMenu.heroIndex].equipped != null && InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot] != null) {
                color = Equipment.qualityColors[InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot].quality - 1];
                hint = InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot].getDescription();
            }
            else {
                hint = ((DataInit.hintLines != null) ? DataInit.hintLines[5] : " ");
            }
        }
        else if (InGameMenu.screenState == 12) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[6] : " ");
        }
        else if (InGameMenu.screenState == 13) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[7] : " ");
        }
        else if (InGameMenu.screenState == 14) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[8] : " ");
        }
        else if (InGameMenu.screenState == 3) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[9] : " ");
        }
        else if (InGameMenu.screenState == 15) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[10] : " ");
        }
        else if (InGameMenu.screenState == 16) {
            if (this.bagTabs[this.bagTab].equals("道具包")) {
                // A cursor on an empty cell (at or past the count of held kinds) gets a blank
                // here, which the check below replaces with the generic hint.
                if (this.bagCursor < GameData.itemKindCount()) {
                    hint = GameData.itemNames[GameData.itemBag[this.bagCursor][0] - 1] + "，" + GameData.itemDetails[GameData.itemBag[this.bagCursor][0] - 1];
                }
                else {
                    hint = " ";
                }
            }
            else if (this.bagTabs[this.bagTab].equals("装备包")) {
                if (this.bagCursor < GameData.totalBagSlots()) {
                    final short[] place = splitItemIndex(this.bagCursor);
                    final Equipment equipment = GameData.bagSlots[place[0]][place[1]];
                    color = Equipment.qualityColors[equipment.quality - 1];
                    hint = equipment.getDescription();
                }
                else {
                    hint = " ";
                }
            }
            else if (this.bagTabs[this.bagTab].equals("材料包")) {
                if (this.bagCursor < GameData.stuffKindCount()) {
                    hint = GameData.stuffNames[GameData.stuffBag[this.bagCursor][0] - 1] + "，" + GameData.stuffDetails[GameData.stuffBag[this.bagCursor][0] - 1];
                }
                else {
                    hint = " ";
                }
            }
            if ((hint == null || hint.equals(" ")) && DataInit.hintLines != null) {
                hint = DataInit.hintLines[11];
            }
        }
        else if (InGameMenu.screenState == 17) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[12] : " ");
        }
        else if (InGameMenu.screenState == 18) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[13] : " ");
        }
        else if (InGameMenu.screenState == 4) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[14] : " ");
        }
        else if (InGameMenu.screenState == 19) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[15] : " ");
        }
        else if (InGameMenu.screenState == 5) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[16] : " ");
        }
        else if (InGameMenu.screenState == 20) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[17] : " ");
        }
        else if (InGameMenu.screenState == 21) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[18] : " ");
        }
        else if (InGameMenu.screenState == 22) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[19] : " ");
        }
        else if (InGameMenu.screenState == 23) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[20] : " ");
        }
        else if (InGameMenu.screenState == 24) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[21] : " ");
        }
        else if (InGameMenu.screenState == 25) {
            hint = ((DataInit.hintLines != null) ? DataInit.hintLines[22] : " ");
        }
        // The hint box is two rows high and sits 3 px above the bottom edge, starting at x 19 and
        // 32 px narrower than the screen minus 6.
        final short hintWidth = (short)(GameCanvas.instance.getWidth() - 6);
        final short hintHeight = (short)(WidgetUtil.rowHeight << 1);
        final short hintY = (short)(GameCanvas.instance.getHeight() - hintHeight - 3);
        if (color == -1) {
            color = 1973790;
        }
        WidgetUtil.drawScrollingText(graphics, hint, color, 19, hintY, hintWidth - 32, hintHeight, 10, 1, false);
        // The left soft key is hidden on the view-only states 14, 18, 19, 23 and 25, whose key
        // branches ignore it.
        if (InGameMenu.screenState != 14 && InGameMenu.screenState != 18 && InGameMenu.screenState != 19 && InGameMenu.screenState != 23 && InGameMenu.screenState != 25) {
            GameCanvas.drawLeftSoftKey(graphics);
        }
        GameCanvas.drawRightSoftKey(graphics);
    }

    /**
     * Handles one key for the current screenState. Branches usually return right after acting, so
     * one key press causes at most one change of state.
     */
    public final void handleKey(final int key) {
        // Restarts the scrolling text on every key so a newly highlighted entry begins scrolling
        // from its start.
        GameData.resetScroll();
        if (InGameMenu.screenState == 0) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                InGameMenu.screenState = 6;
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                this.close();
                return;
            }
            // Left and right wrap: from hero 0 left goes to the last hero, and from the last hero
            // right goes back to 0.
            if (key == Canvas.LEFT) {
                if (InGameMenu.heroIndex > 0) {
                    --InGameMenu.heroIndex;
                    return;
                }
                InGameMenu.heroIndex = (byte)(InGameMenu.heroes.length - 1);
                return;
            }
            else if (key == Canvas.RIGHT) {
                if (InGameMenu.heroIndex < InGameMenu.heroes.length - 1) {
                    ++InGameMenu.heroIndex;
                    return;
                }
                InGameMenu.heroIndex = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 6) {
            // Commits the allocation: pending points go into stats[21] to stats[24] and gains into
            // stats[11] to stats[14], then the hero is saved. potentialPoints is left alone
            // because it was reduced when the points were placed, and the screen stays in
            // allocation.
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                final Role hero = InGameMenu.heroes[InGameMenu.heroIndex];
                hero.stats[21] += this.pendingAttack;
                this.pendingAttack = 0;
                hero.stats[22] += this.pendingDefense;
                this.pendingDefense = 0;
                hero.stats[23] += this.pendingSpeed;
                this.pendingSpeed = 0;
                hero.stats[24] += this.pendingMagic;
                this.pendingMagic = 0;
                hero.stats[11] += this.pendingAttackGain;
                this.pendingAttackGain = 0;
                hero.stats[12] += this.pendingDefenseGain;
                this.pendingDefenseGain = 0;
                hero.stats[13] += this.pendingHpGain;
                this.pendingHpGain = 0;
                hero.stats[14] += this.pendingMpGain;
                this.pendingMpGain = 0;
                GameData.saveMemberStates(new Role[] { InGameMenu.heroes[InGameMenu.heroIndex] });
                return;
            }
            // Cancels: all pending points are returned to potentialPoints, the gains are dropped,
            // and the screen goes back to state 0.
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 0;
                if (this.pendingAttack > 0) {
                    InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints += this.pendingAttack;
                    this.pendingAttack = 0;
                }
                if (this.pendingDefense > 0) {
                    InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints += this.pendingDefense;
                    this.pendingDefense = 0;
                }
                if (this.pendingSpeed > 0) {
                    InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints += this.pendingSpeed;
                    this.pendingSpeed = 0;
                }
                if (this.pendingMagic > 0) {
                    InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints += this.pendingMagic;
                    this.pendingMagic = 0;
                }
                if (this.pendingAttackGain > 0) {
                    this.pendingAttackGain = 0;
                }
                if (this.pendingDefenseGain > 0) {
                    this.pendingDefenseGain = 0;
                }
                if (this.pendingHpGain > 0) {
                    this.pendingHpGain = 0;
                }
                if (this.pendingMpGain > 0) {
                    this.pendingMpGain = 0;
                    return;
                }
            }
            else {
                if (key == Canvas.UP) {
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                        return;
                    }
                    this.cursorRow = (byte)(this.attributeCount - 1);
                    return;
                }
                else if (key == Canvas.DOWN) {
                    if (this.cursorRow < this.attributeCount - 1) {
                        ++this.cursorRow;
                        return;
                    }
                    this.cursorRow = 0;
                    return;
                }
                else if (key == Canvas.LEFT) {
                    switch (this.cursorRow) {
                        case 0: {
                            if (this.pendingAttack > 0) {
                                --this.pendingAttack;
                                this.pendingAttackGain -= 2;
                                ++InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints;
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (this.pendingDefense > 0) {
                                --this.pendingDefense;
                                this.pendingDefenseGain -= 2;
                                ++InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints;
                                return;
                            }
                            break;
                        }
                        case 2: {
                            if (this.pendingSpeed > 0) {
                                --this.pendingSpeed;
                                this.pendingHpGain -= 10;
                                ++InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints;
                                return;
                            }
                            break;
                        }
                        case 3: {
                            if (this.pendingMagic > 0) {
                                --this.pendingMagic;
                                this.pendingMpGain -= 10;
                                ++InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                else if (key == Canvas.RIGHT && InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints > 0) {
                    --InGameMenu.heroes[InGameMenu.heroIndex].potentialPoints;
                    switch (this.cursorRow) {
                        case 0: {
                            ++this.pendingAttack;
                            this.pendingAttackGain += 2;
                            return;
                        }
                        case 1: {
                            ++this.pendingDefense;
                            this.pendingDefenseGain += 2;
                            return;
                        }
                        case 2: {
                            ++this.pendingSpeed;
                            this.pendingHpGain += 10;
                            return;
                        }
                        case 3: {
                            ++this.pendingMagic;
                            this.pendingMpGain += 10;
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
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                InGameMenu.screenState = 7;
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                this.close();
                return;
            }
            if (key == Canvas.LEFT) {
                if (InGameMenu.heroIndex > 0) {
                    --InGameMenu.heroIndex;
                }
                else {
                    InGameMenu.heroIndex = (byte)(InGameMenu.heroes.length - 1);
                }
                // Switching heroes resets the skill cursor and scroll so they cannot point past
                // the new hero's shorter skill list.
                this.selectedItem = 0;
                this.scrollRow = 0;
                return;
            }
            if (key == Canvas.RIGHT) {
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
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                // The upgrade page opens only when the cursor is on an existing skill; an empty
                // cell ignores the key.
                if (InGameMenu.heroes[InGameMenu.heroIndex].skills != null && this.selectedItem < InGameMenu.heroes[InGameMenu.heroIndex].skills.length) {
                    InGameMenu.screenState = 9;
                    this.scrollIndex = 0;
                }
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 1;
                return;
            }
            if (key == Canvas.UP) {
                // ShopPanel.splitIndex with 0 gives the cursor's row and with 1 its column. If the
                // row above is visible the cursor moves; at the top visible row the grid scrolls
                // up instead, until scrollRow is 0.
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
            else if (key == Canvas.DOWN) {
                // Moving down needs a skill directly below. At the bottom visible row the grid
                // scrolls only while the rows stay within the row count for 20 cells.
                if (InGameMenu.heroes[InGameMenu.heroIndex].skills != null && this.selectedItem + this.gridCols < InGameMenu.heroes[InGameMenu.heroIndex].skills.length) {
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
            else if (key == Canvas.LEFT) {
                // Left and right stay inside the current row; right also stops at the last
                // existing skill.
                if (ShopPanel.splitIndex(this.selectedItem, this.gridCols, 1) != 0) {
                    --this.selectedItem;
                    return;
                }
            }
            else if (key == Canvas.RIGHT && ShopPanel.splitIndex(this.selectedItem, this.gridCols, 1) != this.gridCols - 1 && InGameMenu.heroes[InGameMenu.heroIndex].skills != null && this.selectedItem + 1 < InGameMenu.heroes[InGameMenu.heroIndex].skills.length) {
                ++this.selectedItem;
                return;
            }
        }
        else if (InGameMenu.screenState == 9) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                if (!InGameMenu.heroes[InGameMenu.heroIndex].skills[this.selectedItem].isMaxLevel()) {
                    final Skill skill = InGameMenu.heroes[InGameMenu.heroIndex].skills[this.selectedItem];
                    final Role role = InGameMenu.heroes[InGameMenu.heroIndex];
                    // An upgrade costs the next level in skill points. Example: a level 2 skill
                    // needs 3 points and leaves skillPoints 3 lower. When extraSkillLevel is set,
                    // reaching the top level applies one more upgrade at no cost.
                    if (!skill.isMaxLevel() && role.skillPoints >= skill.level + 1) {
                        role.skillPoints -= skill.level + 1;
                        skill.upgrade(role, false);
                        if (skill.isMaxLevel() && ShopScreen.extraSkillLevel) {
                            skill.upgrade(role, false);
                        }
                        GameData.saveMemberStates(GameData.members);
                    }
                    else {
                        GameCanvas.showMessage("升级失败！", 1);
                    }
                    // After a success or a failure the grid comes back; a skill already at the top
                    // level only shows a dialog and keeps the page open.
                    InGameMenu.screenState = 7;
                }
                else {
                    final String message = "技能已经达到顶级！";
                    GameCanvas.showDialog(message, 0, 3);
                }
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 7;
                return;
            }
            if (key == Canvas.UP) {
                if (this.scrollIndex > 0) {
                    --this.scrollIndex;
                }
            }
            else if (key == Canvas.DOWN) {
                final short lineCount = (short)this.textPager.getLineCount();
                if (lineCount - (this.scrollIndex + 1) > this.pageSize - 1 && this.scrollIndex + 1 < lineCount) {
                    ++this.scrollIndex;
                }
            }
        }
        else if (InGameMenu.screenState == 2) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                InGameMenu.screenState = 11;
                this.equipSlot = 0;
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                this.close();
                return;
            }
            if (key == Canvas.LEFT) {
                if (InGameMenu.heroIndex > 0) {
                    --InGameMenu.heroIndex;
                }
                else {
                    InGameMenu.heroIndex = (byte)(InGameMenu.heroes.length - 1);
                }
                this.equipSlot = 0;
                return;
            }
            if (key == Canvas.RIGHT) {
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
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                // An empty slot goes straight to the bag list, but only if the bag holds pieces of
                // that type. The worn array is created with 8 entries first so the swap code can
                // write into it.
                if (InGameMenu.heroes[InGameMenu.heroIndex].equipped == null || (InGameMenu.heroes[InGameMenu.heroIndex].equipped != null && InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot] == null)) {
                    if (GameData.bagSlots != null && GameData.bagSlots[this.equipSlot] != null) {
                        if (InGameMenu.heroes[InGameMenu.heroIndex].equipped == null) {
                            InGameMenu.heroes[InGameMenu.heroIndex].equipped = new Equipment[8];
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
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 2;
                return;
            }
            if (key == Canvas.UP) {
                if (this.equipSlot > 0) {
                    --this.equipSlot;
                    return;
                }
                this.equipSlot = (byte)(GameData.maxMembers - 1);
                return;
            }
            else if (key == Canvas.DOWN) {
                if (this.equipSlot < GameData.maxMembers - 1) {
                    ++this.equipSlot;
                    return;
                }
                this.equipSlot = 0;
                return;
            }
            else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                if (this.equipSlot < 4) {
                    this.equipSlot += 4;
                    return;
                }
                this.equipSlot -= 4;
                return;
            }
        }
        else if (InGameMenu.screenState == 12) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                if (this.actionMenu[this.menuIndex].equals("卸下")) {
                    // Take-off puts the worn piece into the bag list for its type and clears the
                    // slot.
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
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 11;
                return;
            }
            if (key == Canvas.UP) {
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    return;
                }
                this.menuIndex = (byte)(this.actionMenu.length - 1);
                return;
            }
            else if (key == Canvas.DOWN) {
                if (this.menuIndex < this.actionMenu.length - 1) {
                    ++this.menuIndex;
                    return;
                }
                this.menuIndex = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 13) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                // If the hero may not wear a restricted piece, the player is offered a forced wear
                // while extra chances remain, or the shop screen opens otherwise; in both cases
                // the list stays open.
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
            else if (key == KeyCodes.rightSoftKey) {
                // Back returns to the action popup when the slot is still occupied, otherwise to
                // the slot grid.
                if (InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot] != null) {
                    InGameMenu.screenState = 12;
                }
                else {
                    InGameMenu.screenState = 11;
                }
                return;
            }
            else if (key == Canvas.UP) {
                // Up moves the cursor within the window, then scrolls it; down does the reverse,
                // and stops at the last piece of that type.
                if (this.listCursor > 0) {
                    --this.listCursor;
                    return;
                }
                if (this.listOffset > 0) {
                    --this.listOffset;
                    return;
                }
            }
            else if (key == Canvas.DOWN) {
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
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 12;
                return;
            }
            // The info view consumes up and down without scrolling.
            if (key == Canvas.UP) {
                return;
            }
            if (key == Canvas.DOWN) {
                return;
            }
        }
        else if (InGameMenu.screenState == 3) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                InGameMenu.screenState = 15;
                // Marks the tab list as freshly entered so the next grid entry starts at cell 0.
                this.bagTabDirty = true;
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                this.close();
                return;
            }
            if (key == Canvas.LEFT) {
                if (InGameMenu.heroIndex > 0) {
                    --InGameMenu.heroIndex;
                    return;
                }
                InGameMenu.heroIndex = (byte)(InGameMenu.heroes.length - 1);
                return;
            }
            else if (key == Canvas.RIGHT) {
                if (InGameMenu.heroIndex < InGameMenu.heroes.length - 1) {
                    ++InGameMenu.heroIndex;
                    return;
                }
                InGameMenu.heroIndex = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 15) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                InGameMenu.screenState = 16;
                // The grid cursor is kept only when coming back to the same tab without passing
                // through the top-level bag screen.
                if (this.bagTabDirty || this.bagTab != this.savedBagTab) {
                    this.bagCursor = 0;
                    this.bagScroll = 0;
                    this.bagScrollRows = 0;
                    this.bagTabDirty = false;
                }
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 3;
                return;
            }
            if (key == Canvas.UP) {
                if (this.bagTab > 0) {
                    --this.bagTab;
                    return;
                }
            }
            else if (key == Canvas.DOWN && this.bagTab < this.bagTabs.length - 1) {
                ++this.bagTab;
                return;
            }
        }
        else if (InGameMenu.screenState == 16) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                short itemCount = -1;
                if (this.bagTabs[this.bagTab].equals("道具包")) {
                    itemCount = GameData.itemKindCount();
                }
                else if (this.bagTabs[this.bagTab].equals("装备包")) {
                    itemCount = GameData.totalBagSlots();
                }
                else if (this.bagTabs[this.bagTab].equals("材料包")) {
                    itemCount = GameData.stuffKindCount();
                }
                // The popup opens only on an occupied cell; cells at or past the kind count ignore
                // the key.
                if (this.bagCursor < itemCount) {
                    InGameMenu.screenState = 17;
                    this.menuSel = 0;
                }
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 15;
                // Remembers the tab on leaving so that re-entering the same tab keeps the cursor.
                this.savedBagTab = this.bagTab;
                return;
            }
            if (key == Canvas.UP) {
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
            else if (key == Canvas.DOWN) {
                // Scrolling down is bounded by the bag capacity for the tab (100 if the tab name
                // matches none), not by how many items are held, so the cursor can move onto empty
                // cells.
                short boxSize = 100;
                if (this.bagTabs[this.bagTab].equals("道具包")) {
                    boxSize = GameData.itemBoxSum;
                }
                else if (this.bagTabs[this.bagTab].equals("装备包")) {
                    boxSize = GameData.equipBoxSum;
                }
                else if (this.bagTabs[this.bagTab].equals("材料包")) {
                    boxSize = GameData.stuffBoxSum;
                }
                if (ShopPanel.splitIndex(this.bagCursor, this.bagCols, 0) >= this.bagScrollRows + this.bagRows - 1) {
                    if (this.bagScrollRows + this.bagRows < ShopPanel.rowCount(boxSize, this.bagCols)) {
                        this.bagCursor += this.bagCols;
                        ++this.bagScrollRows;
                    }
                    return;
                }
                this.bagCursor += this.bagCols;
                ++this.bagScroll;
            }
            else if (key == Canvas.LEFT) {
                if (ShopPanel.splitIndex(this.bagCursor, this.bagCols, 1) != 0) {
                    --this.bagCursor;
                    return;
                }
            }
            else if (key == Canvas.RIGHT && ShopPanel.splitIndex(this.bagCursor, this.bagCols, 1) != this.bagCols - 1) {
                ++this.bagCursor;
                return;
            }
        }
        else if (InGameMenu.screenState == 17) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                // Dispatches on the label in activeMenu, which paint chose for the current tab and
                // item.
                if (this.activeMenu[this.menuSel].equals("查看")) {
                    InGameMenu.screenState = 18;
                }
                else if (this.activeMenu[this.menuSel].equals("使用")) {
                    // The item is applied to the shown hero alone and that hero is saved before
                    // the grid comes back.
                    final Role[] targets = { InGameMenu.heroes[InGameMenu.heroIndex] };
                    final short itemId = GameData.itemBag[this.bagCursor][0];
                    GameData.useItem(targets, itemId);
                    GameData.saveMemberStates(targets);
                    InGameMenu.screenState = 16;
                }
                else if (this.activeMenu[this.menuSel].equals("丢弃")) {
                    if (this.bagTabs[this.bagTab].equals("道具包")) {
                        // Items and materials are removed by id through GameData; equipment is cut
                        // from its type's list by position.
                        GameData.removeItemId(GameData.itemBag[this.bagCursor][0]);
                    }
                    else if (this.bagTabs[this.bagTab].equals("装备包")) {
                        final short[] place = splitItemIndex(this.bagCursor);
                        GameData.bagSlots[place[0]] = Equipment.removeAt(GameData.bagSlots[place[0]], place[1]);
                    }
                    else if (this.bagTabs[this.bagTab].equals("材料包")) {
                        GameData.removeStuffId(GameData.stuffBag[this.bagCursor][0]);
                    }
                    InGameMenu.screenState = 16;
                }
                else if (this.activeMenu[this.menuSel].equals("穿戴")) {
                    final short[] place = splitItemIndex(this.bagCursor);
                    final Equipment equipment = GameData.bagSlots[place[0]][place[1]];
                    // Wearing from the bag uses the same restriction rule as the equipment list; a
                    // permitted piece is swapped in with swapEquipmentAt.
                    if (!Equipment.canEquip(InGameMenu.heroes[InGameMenu.heroIndex], equipment) && equipment.restricted) {
                        if (ShopScreen.extraChances > 0) {
                            final String message = "能力不够，您当前有" + ShopScreen.extraChances + "次强行装备的机会，是否使用1次机会穿上该装备？";
                            GameCanvas.showDialog(message, 1, 4);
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
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 16;
                return;
            }
            if (key == Canvas.UP) {
                if (this.menuSel > 0) {
                    --this.menuSel;
                    return;
                }
            }
            else if (key == Canvas.DOWN && this.menuSel < this.activeMenu.length - 1) {
                ++this.menuSel;
                return;
            }
        }
        else if (InGameMenu.screenState == 18) {
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 17;
                return;
            }
        }
        else if (InGameMenu.screenState == 4) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                // Task details open only when a task list exists; scrollIndex restarts at the top
                // of the text.
                if (GameData.tasks != null) {
                    InGameMenu.screenState = 19;
                    this.scrollIndex = 0;
                }
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                this.close();
                return;
            }
            if (key == Canvas.UP) {
                if (this.taskCursor > 0) {
                    --this.taskCursor;
                    return;
                }
                if (this.taskScroll > 0) {
                    --this.taskScroll;
                    return;
                }
            }
            else if (key == Canvas.DOWN && GameData.tasks != null && this.taskScroll + this.taskCursor < GameData.tasks.length - 1) {
                // The cursor moves within the page first, then the list scrolls, until the last
                // task is chosen.
                if (this.taskCursor < this.pageRows - 1) {
                    ++this.taskCursor;
                    return;
                }
                ++this.taskScroll;
                return;
            }
        }
        else if (InGameMenu.screenState == 19) {
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 4;
                return;
            }
            if (key == Canvas.UP) {
                if (this.scrollIndex > 0) {
                    --this.scrollIndex;
                }
            }
            else if (key == Canvas.DOWN) {
                final short lineCount = (short)this.textPager.getLineCount();
                // Same stop rule as the skill page: scrolling ends when the last line reaches the
                // bottom of the page.
                if (lineCount - (this.scrollIndex + 1) > this.pageSize - 1 && this.scrollIndex + 1 < lineCount) {
                    ++this.scrollIndex;
                }
                return;
            }
        }
        else if (InGameMenu.screenState == 5) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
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
                // Quitting resets the scene and game data, clears cached data, stops the music and
                // returns to the cover screen, without going through close.
                if (this.menuItems[this.mainMenuIndex].equals("离开游戏")) {
                    GameScene.subState = 0;
                    GameCanvas.instance.scene.inGameMenu = null;
                    GameScene.popupAnim = null;
                    GameData.resetState();
                    DataInit.clearCache();
                    Main.self.stopMusic();
                    Main.self.showCover();
                }
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                this.close();
                return;
            }
            if (key == Canvas.UP) {
                if (this.mainMenuIndex > 0) {
                    --this.mainMenuIndex;
                    return;
                }
                // Up from the first entry wraps to the last; down from the last wraps to the
                // first.
                this.mainMenuIndex = (byte)(this.menuItems.length - 1);
                return;
            }
            else if (key == Canvas.DOWN) {
                if (this.menuItems != null && this.mainMenuIndex < this.menuItems.length - 1) {
                    ++this.mainMenuIndex;
                    return;
                }
                this.mainMenuIndex = 0;
                return;
            }
        }
        else if (InGameMenu.screenState == 20 || InGameMenu.screenState == 21) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                if (InGameMenu.screenState == 20) {
                    // Saving into a slot whose ownedFlags entry is 0 opens the shop instead.
                    // Otherwise a tip is shown before and after the save, and the slot info is
                    // refreshed so the list shows the new record.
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
                    // Loading an empty slot shows a centred message box two rows plus 12 px high;
                    // otherwise game data is reset and Main continues the game from the pending
                    // slot.
                    if (SaveManager.slotInfo[GameCanvas.instance.scene.inGameMenu.saveSlot] == null) {
                        final short boxHeight = (short)((WidgetUtil.rowHeight << 1) + 12);
                        GameCanvas.showMessageBox("没有存档数据", 0, 10, GameCanvas.instance.getHeight() / 2 - boxHeight / 2, GameCanvas.instance.getWidth() - 20, boxHeight);
                        return;
                    }
                    GameData.resetState();
                    GameScene.popupAnim = null;
                    Main.self.loadPending = true;
                    Main.self.loadSlot = this.saveSlot;
                    Main.self.continueGame();
                    return;
                }
            }
            else if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 5;
                return;
            }
            else if (key == Canvas.UP) {
                if (this.saveSlot > 0) {
                    --this.saveSlot;
                    return;
                }
            }
            else if (key == Canvas.DOWN && SaveManager.slotInfo != null && this.saveSlot < SaveManager.slotInfo.length - 1) {
                ++this.saveSlot;
                return;
            }
        }
        else if (InGameMenu.screenState == 22) {
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 5;
                return;
            }
            // Every key except back goes to the shared settings handler.
            GameMenu.handleSettingsKey(key);
            return;
        }
        else if (InGameMenu.screenState == 23) {
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 5;
                // The about dialog is hidden on leaving so it is not drawn later.
                UiPainter.hideDialog();
                return;
            }
            if (key == Canvas.UP) {
                UiPainter.dialog.scrollUp();
                return;
            }
            if (key == Canvas.DOWN) {
                UiPainter.dialog.scrollDown();
                return;
            }
        }
        else if (InGameMenu.screenState == 24) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                InGameMenu.screenState = 25;
                // The chosen topic is split on "|" and wrapped to the screen width minus 52, and
                // its text restarts at the top.
                this.helpLines = ResourceUtil.splitAndWrap(DataInit.helpTexts[this.helpScroll + this.helpCursor], "|", GameCanvas.instance.getWidth() - 20 - 32);
                this.textScroll = 0;
                return;
            }
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 5;
                return;
            }
            if (key == Canvas.UP) {
                if (this.helpCursor > 0) {
                    --this.helpCursor;
                    return;
                }
                if (this.helpScroll > 0) {
                    --this.helpScroll;
                    return;
                }
            }
            else if (key == Canvas.DOWN && this.helpScroll + this.helpCursor < DataInit.helpItems.length - 1) {
                if (this.helpCursor < this.helpPageSize - 1) {
                    ++this.helpCursor;
                    return;
                }
                ++this.helpScroll;
                return;
            }
        }
        else if (InGameMenu.screenState == 25) {
            if (key == KeyCodes.rightSoftKey) {
                InGameMenu.screenState = 24;
                return;
            }
            if (key == Canvas.UP) {
                if (this.textScroll > 0) {
                    --this.textScroll;
                    return;
                }
            }
            else if (key == Canvas.DOWN && this.helpLines != null && this.textScroll + this.textPageSize <= this.helpLines.length - 1) {
                ++this.textScroll;
            }
        }
    }

    /**
     * Moves a piece between the shown hero and the bag list for equipSlot. A negative direction
     * takes the worn piece off; any other value puts on the listed piece at listOffset +
     * listCursor. The hero is saved afterwards. The returned text is set only for a forced wear.
     */
    public final String swapEquipment(final int direction, final boolean forced) {
        String message = null;
        if (direction < 0) {
            GameData.bagSlots[this.equipSlot] = Equipment.appendEquip(GameData.bagSlots[this.equipSlot], InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot]);
            InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot] = null;
        }
        else {
            // A forced wear removes the piece's restriction for good, uses up one extra chance and
            // saves the shop state before the swap.
            if (forced) {
                GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor].restricted = false;
                message = "该装备已清除能力限制，是否永久保存（默认第1个记录档）？";
                --ShopScreen.extraChances;
                SaveManager.saveShopState();
            }
            // If something is worn it trades places with the bag entry, so the list keeps its
            // length; an empty slot takes the piece, and the list shrinks by one.
            if (InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot] != null) {
                final Equipment worn = InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot];
                InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot] = GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor];
                GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor] = worn;
            }
            else {
                InGameMenu.heroes[InGameMenu.heroIndex].equipped[this.equipSlot] = GameData.bagSlots[this.equipSlot][this.listOffset + this.listCursor];
                GameData.bagSlots[this.equipSlot] = Equipment.removeAt(GameData.bagSlots[this.equipSlot], this.listOffset + this.listCursor);
            }
        }
        GameData.saveMemberStates(new Role[] { InGameMenu.heroes[InGameMenu.heroIndex] });
        return message;
    }

    /**
     * Static form of the wear action used by the bag grid: the flat bag index is split into slot
     * type and position, and the same forced-wear and swap rules apply to the static current hero.
     */
    public static String swapEquipmentAt(final int index, final boolean forced) {
        String message = null;
        final short[] place = splitItemIndex(index);
        if (forced) {
            GameData.bagSlots[place[0]][place[1]].restricted = false;
            message = "该装备已清除能力限制，是否永久保存（默认第1个记录档）？";
            --ShopScreen.extraChances;
            SaveManager.saveShopState();
        }
        if (InGameMenu.heroes[InGameMenu.heroIndex].equipped[place[0]] != null) {
            final Equipment worn = InGameMenu.heroes[InGameMenu.heroIndex].equipped[place[0]];
            InGameMenu.heroes[InGameMenu.heroIndex].equipped[place[0]] = GameData.bagSlots[place[0]][place[1]];
            GameData.bagSlots[place[0]][place[1]] = worn;
        }
        else {
            InGameMenu.heroes[InGameMenu.heroIndex].equipped[place[0]] = GameData.bagSlots[place[0]][place[1]];
            GameData.bagSlots[place[0]] = Equipment.removeAt(GameData.bagSlots[place[0]], place[1]);
        }
        GameData.saveMemberStates(new Role[] { InGameMenu.heroes[InGameMenu.heroIndex] });
        return message;
    }

    /** Maps a flat equipment-bag index to {slot type, index within that slot}, or null when out of range. */
    public static short[] splitItemIndex(final int index) {
        // Walks the equipment types in order, subtracting each type's count. Example: counts 2, 0,
        // 3 for the first three types place index 4 at type 2, position 2, since 4 is at least 2 +
        // 0 but less than 5.
        if (GameData.bagSlots == null) {
            return null;
        }
        short[] place = { -1, -1 };
        // A null list for a type counts as 0 pieces, so empty types are skipped without using up
        // indexes.
        final short weaponCount = (short)((GameData.bagSlots[0] != null) ? GameData.bagSlots[0].length : 0);
        final short clothesCount = (short)((GameData.bagSlots[1] != null) ? GameData.bagSlots[1].length : 0);
        final short hatCount = (short)((GameData.bagSlots[2] != null) ? GameData.bagSlots[2].length : 0);
        final short shoeCount = (short)((GameData.bagSlots[3] != null) ? GameData.bagSlots[3].length : 0);
        final short necklaceCount = (short)((GameData.bagSlots[4] != null) ? GameData.bagSlots[4].length : 0);
        final short ringCount = (short)((GameData.bagSlots[5] != null) ? GameData.bagSlots[5].length : 0);
        final short gloveCount = (short)((GameData.bagSlots[6] != null) ? GameData.bagSlots[6].length : 0);
        final short beltCount = (short)((GameData.bagSlots[7] != null) ? GameData.bagSlots[7].length : 0);
        if (index < weaponCount) {
            place[0] = 0;
            place[1] = (short)index;
        }
        else if (index < weaponCount + clothesCount) {
            place[0] = 1;
            place[1] = (short)(index - weaponCount);
        }
        else if (index < weaponCount + clothesCount + hatCount) {
            place[0] = 2;
            place[1] = (short)(index - weaponCount - clothesCount);
        }
        else if (index < weaponCount + clothesCount + hatCount + shoeCount) {
            place[0] = 3;
            place[1] = (short)(index - weaponCount - clothesCount - hatCount);
        }
        else if (index < weaponCount + clothesCount + hatCount + shoeCount + necklaceCount) {
            place[0] = 4;
            place[1] = (short)(index - weaponCount - clothesCount - hatCount - shoeCount);
        }
        else if (index < weaponCount + clothesCount + hatCount + shoeCount + necklaceCount + ringCount) {
            place[0] = 5;
            place[1] = (short)(index - weaponCount - clothesCount - hatCount - shoeCount - necklaceCount);
        }
        else if (index < weaponCount + clothesCount + hatCount + shoeCount + necklaceCount + ringCount + gloveCount) {
            place[0] = 6;
            place[1] = (short)(index - weaponCount - clothesCount - hatCount - shoeCount - necklaceCount - ringCount);
        }
        else if (index < weaponCount + clothesCount + hatCount + shoeCount + necklaceCount + ringCount + gloveCount + beltCount) {
            place[0] = 7;
            place[1] = (short)(index - weaponCount - clothesCount - hatCount - shoeCount - necklaceCount - ringCount - gloveCount);
        }
        else {
            place = null;
        }
        return place;
    }

    /**
     * Gives the name tile for the portrait panel: 1 and 2 for the two titles listed, 0 for any
     * other title or null.
     */
    private static int getNameFrame(final String title) {
        int index = 0;
        if (title != null) {
            if (title.equals("雪梦璃")) {
                index = 1;
            }
            else if (title.equals("东方傲")) {
                index = 2;
            }
        }
        return index;
    }

    /**
     * Counts characters in the decimal form, so a minus sign counts: 125 gives 3 and -5 gives 2.
     * Used to place figures after numbers.
     */
    public static byte digitCount(final int value) {
        return (byte)String.valueOf(value).length();
    }

    /**
     * Draws the task list (state 4) or one task's text (state 19). It sets the page height to 9
     * rows and reads the task names and texts from /bin/task.txt the first time they are needed.
     */
    private void drawTaskScreen(final Graphics graphics) {
        this.pageRows = 9;
        ResourceUtil.drawFrames(graphics, this.frameImage, 22, 18, new short[] { 9, 10 }, GameCanvas.instance.getWidth() / 2, 6, 0, 17);
        if (InGameMenu.screenState == 4) {
            final short width = (short)(GameCanvas.instance.getWidth() - 20);
            if (DataInit.taskNames == null || DataInit.taskTexts == null) {
                final String text = ResourceUtil.readText("/bin/task.txt");
                DataInit.taskNames = ResourceUtil.readStrings(text, "names:", "end", "=");
                DataInit.taskTexts = ResourceUtil.readStrings(text, "tasks:", "end", "=");
            }
            final byte rowHeight = (byte)(WidgetUtil.rowHeight + 2);
            // With no tasks only a message is drawn; handleKey also refuses to open details in
            // that case.
            if (GameData.tasks == null) {
                graphics.setColor(1973790);
                graphics.drawString("当前没有任何任务！", 10 + width / 2, 51, 17);
                return;
            }
            final short barX = (short)(GameCanvas.instance.getWidth() - 22);
            final short textWidth = (short)(barX - 18);
            for (int i = this.taskScroll; i < this.taskScroll + this.pageRows && i < GameData.tasks.length; ++i) {
                // Tasks hold 1-based ids into the name table, and lines are numbered from 1.
                // Example: the first task with id 4 reads "1." followed by taskNames[3].
                final String line = i + 1 + "." + DataInit.taskNames[GameData.tasks[i] - 1];
                if (i == this.taskScroll + this.taskCursor) {
                    GameData.drawScrollingText(graphics, line, 18, 51 + rowHeight * (i - this.taskScroll), textWidth, 15986462, 1, 16738816, 1);
                }
                else {
                    final int clipX = graphics.getClipX();
                    final int clipY = graphics.getClipY();
                    final int clipWidth = graphics.getClipWidth();
                    final int clipHeight = graphics.getClipHeight();
                    graphics.setClip(18, 0, textWidth, GameCanvas.instance.getHeight());
                    graphics.setColor(1973790);
                    graphics.drawString(line, 18, 51 + rowHeight * (i - this.taskScroll), 20);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            if (GameData.tasks != null && GameData.tasks.length > this.pageRows) {
                WidgetUtil.drawVerticalScrollBar(graphics, barX, 51, 198, 3542542, 16771948, (short)(this.pageRows * 100 / GameData.tasks.length), (short)(this.taskScroll * 100 / (GameData.tasks.length - this.pageRows)), 2);
            }
        }
        else if (InGameMenu.screenState == 19) {
            final short width = (short)(GameCanvas.instance.getWidth() - 24);
            GameData.drawScrollingText(graphics, this.taskScroll + this.taskCursor + 1 + "." + DataInit.taskNames[GameData.tasks[this.taskScroll + this.taskCursor] - 1], 12, 45, width, 1973790, 0, 0, 1);
            UiPainter.drawPaperBackground(graphics, 12, 68, width, 205);
            final short pageWidth = (short)(width - 26);
            final byte pageX = (byte)(12 + (width - pageWidth) / 2);
            // The detail text is rebuilt every paint from the chosen task's id, and pageSize is
            // recomputed from the 189 px page so that the scrolling in handleKey uses the same
            // page height.
            this.textPager = RichText.create(DataInit.taskTexts[GameData.tasks[this.taskScroll + this.taskCursor] - 1], pageWidth - 14);
            this.pageSize = (short)(189 / WidgetUtil.rowHeight);
            RichText.drawPage(graphics, this.textPager, pageX, 76, pageWidth, 189, this.scrollIndex, this.pageSize, false);
        }
    }
}
