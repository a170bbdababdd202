/*
 * Holds the game's global state in static fields, along with the routines that fill and change it.
 * loadConfig reads the role, face, color and emotion tables from text resources. It must run
 * before loadGameData or loadSavedGame, because creating a party member looks up roleIds,
 * rolePaths, roleNames and roleFaceSet. loadGameData builds a new game's bags, money, tasks and
 * party from the game-set text, and loadSavedGame rebuilds the party after a save slot is read.
 * Members live in members with the leader at index 0, followers are placed along the leader's
 * trail, and savedStates keeps per-role snapshots that let a rejoining member keep stats, skills
 * and equipment.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so one copy of this state is shared by the whole program; a
 * change made by any caller is seen by all others.
 */
public final class GameData {
    /**
     * loadGameData sets this back to 1 as its last step.
     */
    public static byte state = 1;
    /**
     * Scene ids from the defaultScene entry, or from Main.testScene when that string is non-null
     * and not "0"; filled by loadConfig.
     */
    public static short[] sceneIds;
    public static boolean ready = true;

    public static byte chapter;

    /**
     * Role ids of the party as bytes. addMember appends an id only when it is not already present,
     * and removeMember deletes the id of the member it removes.
     */
    public static byte[] teamIds;
    /**
     * Party members in order, with index 0 as the leader returned by getLeader. Each entry is cast
     * to Role where used, and the array is replaced by a new copy whenever a member joins or
     * leaves.
     */
    public static Mover[] members;
    public static byte teamIndex;

    /**
     * Total trail distance shared among followers; computeSlotSize divides it to get slotSize.
     */
    private static byte totalSlots = 15;
    /**
     * Trail entries between consecutive followers. It stays 0 until computeSlotSize runs, and with
     * 0 every follower is placed on trail[0].
     */
    public static byte slotSize = 0;

    public static byte eventFlag;
    public static byte defaultAutoEvent;

    public static short[] entryPosition;

    public static int money;

    public static int compoundExpInit = 100;

    public static int[] compoundExpUpdate = null;

    public static byte itemBoxFlag = 0;

    /**
     * Consumable items as rows of {id, count}, or null when empty. addItem merges by id, and the
     * remove methods prune rows whose count drops to zero or below.
     */
    public static short[][] itemBag;
    public static short itemCap = 99;

    /**
     * Crafting stuff in the same {id, count} row shape as itemBag, handled by the parallel stuff
     * methods.
     */
    public static short[][] stuffBag;
    public static short stuffCap = 99;

    /**
     * Equipment grouped into arrays, built from the bag: section of the game set or set to eight
     * empty groups when that section is missing. findBagSlot and totalBagSlots walk it group by
     * group.
     */
    public static Equipment[][] bagSlots;

    public static byte maxMembers = 8;

    public static final byte[] baseTable = new byte[]{0};

    public static final byte[] altTable = new byte[]{1, 2, 3, 6};

    public static final byte[] roleTable = {4, 5, 7};
    /**
     * Role ids read from role.txt. The index of an id here is also its index in roleNames,
     * rolePaths and roleFaceSet, so the four arrays must stay the same length and order.
     */
    private static short[] roleIds;

    /**
     * Display names parallel to roleIds; setRoleName overwrites entry 0.
     */
    public static String[] roleNames;

    /**
     * Face name per role, parallel to roleIds; entries stay null for roles named in no roleFace
     * row.
     */
    public static String[] roleFaceSet;

    /**
     * Image or animation file per role, each prefixed with "/role/", parallel to roleIds.
     */
    public static String[] rolePaths;

    public static String smallBody;
    public static String flyBody1;
    public static String smallFlyBody1;
    public static String flyBody2;
    public static String smallFlyBody2;
    /**
     * One snapshot per role id of stats, points, skills and equipment, kept by saveMemberStates
     * and read back by findSavedState when a member is created.
     */
    public static ShopItemData[] savedStates;

    /**
     * Read from the game set only while still 0, so a value set earlier is kept.
     */
    public static short liveBackScene;
    public static byte liveBackPos;

    public static short[] treasureBox;

    public static boolean loaded = false;

    public static short[] pendingBuffs;

    /**
     * These id lists are cleared to null by resetState.
     */
    public static short[] defeatedIds;

    public static short[] unlockedIds;
    public static short[] sealedIds;

    public static short[] clearedIds;

    public static short[] visitedIds;

    /**
     * Task ids without duplicates when added through addTask; null when there are none.
     */
    public static short[] tasks;

    /**
     * Ids of finished events. markEventDone adds only positive ids that are not already present;
     * null means none.
     */
    public static short[] doneEvents;

    /**
     * Rows read from the em: section of emotion.txt.
     */
    public static String[][] emotionTable;

    public static boolean loadedFromSave;

    public static boolean musicOn;

    public static boolean leaderActive;

    static boolean dirty;

    /**
     * Followers step their animation only on frames whose count is divisible by this value, so 2
     * means every other frame. A value of 0 would make the modulo in refreshMemberSlots throw
     * ArithmeticException.
     */
    public static byte animStep = 2;

    public static String battleMusic = null;
    public static String winMusic = null;
    public static String loseMusic = null;

    /**
     * Bag limits. loadConfig replaces a missing or non-positive game-set value with 80 for items
     * and stuff and 40 for equipment.
     */
    static short itemBoxSum;
    static short stuffBoxSum = 24;
    static short equipBoxSum;

    /**
     * The item tables below are indexed by item id minus one, so item ids start at 1 and id 1 maps
     * to entry 0.
     */
    public static String[] itemNames;
    public static byte[] itemTypes;
    public static byte[] itemFlags;
    public static byte[] itemTargets;
    public static byte[] itemConsumable;
    public static byte[] itemCooldown;
    /**
     * For type 5 items, a row {mode, rolls, amount}: mode 1 gives items and mode 2 gives
     * equipment, rolls is how many random picks are made, and amount is the count added per item
     * pick.
     */
    public static byte[][] itemEffectArgs;
    /**
     * Candidate ids that the random picks in useItem choose from for each type 5 item.
     */
    public static short[][] itemDropIds;

    public static String[] itemDetails;

    public static String itemDefaultAnimation;

    public static short[] itemBuyPrices;
    public static short[] itemSellPrices;

    public static String[][] itemIconPaths;

    public static byte[][] itemIconIndex;

    /**
     * Per item a row {effect kind, first argument, second argument}; useItem dispatches on the
     * kind and reads the arguments as amounts, percentages or durations.
     */
    public static short[][] itemEffects;

    public static String[] stuffNames;

    public static String[][] stuffIconPaths;
    public static byte[][] stuffIconIndex;

    public static short[] stuffBuyPrices;
    public static short[] stuffSellPrices;
    public static String[] stuffDetails;

    /**
     * Picture names listed under colorPic: in the game set, filled only when
     * GameConfig.useImgColorTable is set.
     */
    private static String[] colorPics;

    /**
     * One integer matrix per entry of colorPics, at the same index, read from colorTable.txt.
     */
    private static int[][][] colorTables;

    /**
     * Horizontal scroll offset per text line, stored at index line minus one; drawScrollingText
     * grows it on demand.
     */
    private static short[] textOffsets;
    /**
     * Per-line wait counters, parallel to textOffsets; a line scrolls only once its counter
     * reaches 10.
     */
    private static short[] textPauses;

    /**
     * Starts a new game. Loads the skill, item, stuff and game-set data, then fills the bags,
     * money, compound list and tasks from the game-set text, then builds the party from team.txt
     * with full HP and MP. loadConfig must have run first.
     */
    public static void loadGameData() {
        ready = true;

        Skill.loadSkillTable();

        DataInit.loadItems();
        DataInit.loadStuff();
        DataInit.loadGameSet();
        // Rows under item: are id=count pairs, parsed into the {id, count} shape that addItem and
        // removeItem expect.
        itemBag = ResourceUtil.readShortMatrix(DataInit.gameSetText, "item:", "end", "=");

        stuffBag = ResourceUtil.readShortMatrix(DataInit.gameSetText, "stuff:", "end", "=");

        short[][] bagData;
        // Without a bag: section the equipment bag becomes eight empty groups rather than null.
        if ((bagData = ResourceUtil.readShortMatrix(DataInit.gameSetText, "bag:", "end", "=")) != null)
            bagSlots = Equipment.fromBagData(bagData);
        else
            bagSlots = new Equipment[8][];

        money = ResourceUtil.getIntValue(DataInit.gameSetText, "money");

        // Replaces the field's initial value of 100 with the initCmpdExp setting.
        compoundExpInit = ResourceUtil.getShortValue(DataInit.gameSetText, "initCmpdExp");

        // Each initCompound line is a comma-separated id list. All lines are joined into one array
        // before sorting, and compoundIds stays null when the section is absent.
        String[] compoundLines = ResourceUtil.readStrings(DataInit.gameSetText, "initCompound:", "end", "=");
        short[] compoundIds = null;

        int index;
        for (index = 0; compoundLines != null && index < compoundLines.length; ++index) {
            short[] lineIds = ResourceUtil.parseShorts(compoundLines[index], ",");
            compoundIds = ResourceUtil.concatShorts(compoundIds, lineIds);
        }

        Compound.sortIntoCategories(compoundIds);

        // Going through addTask means a task id listed twice is stored once.
        short[] taskIds = ResourceUtil.getShortArrayValue(DataInit.gameSetText, "task");

        for (index = 0; taskIds != null && index < taskIds.length; ++index) {
            addTask(taskIds[index]);
        }

        // Falls back to a party of role 1 when neither defaultTeam nor a test team is given. A
        // Main.testTeam string other than null or "0" replaces the configured list.
        byte[] teamList = new byte[]{1};
        byte[] configuredTeam = ResourceUtil.getBytesValue(DataInit.gameSetText, "defaultTeam");
        if (Main.testTeam != null && !Main.testTeam.equals("0"))
            configuredTeam = ResourceUtil.parseBytes(Main.testTeam, ",");
        if (configuredTeam != null)
            teamList = configuredTeam;
        teamIndex = 0;

        // team.txt holds one section per role, running from "roleN:" to "roleNend", where N is the
        // role id.
        String teamText = ResourceUtil.readText("/bin/team.txt");

        Role member;
        for (index = 0; index < teamList.length; ++index) {
            addMemberFromTeam(teamList[index], teamText);
            (member = (Role) members[index]).stats[3] = member.getMaxHp();
            member.stats[5] = member.getMaxMp();
            String section = ResourceUtil.extractSection(teamText, "role" + teamList[index] + ":", "role" + teamList[index] + "end");
            loadBattleFaces(member, section);
        }

        // The leader, at index 0 after the loop, always gets canFly.
        getLeader().canFly = true;
        // A non-empty Main.roleName replaces the leader's title and roleNames[0].
        if (Main.roleName != null && !Main.roleName.equals(""))
            setRoleName(Main.roleName);
        state = 1;
    }

    /**
     * Rebuilds the party after SaveManager.loadSlot reads the chosen slot. It walks teamIds as
     * they stand after that call, and each id is already in teamIds, so addMember does not grow
     * the array being walked. Members take stats from their savedStates entries when present.
     * Unlike loadGameData, HP and MP are not refilled, and the skill and item tables are loaded
     * after the party is built.
     */
    public static void loadSavedGame(byte slot) {
        teamIndex = 0;
        SaveManager.loadSlot(slot);
        String teamText = ResourceUtil.readText("/bin/team.txt");
        for (int index = 0; index < teamIds.length; ++index) {
            addMemberFromTeam(teamIds[index], teamText);
            String section = ResourceUtil.extractSection(teamText, "role" + teamIds[index] + ":", "role" + teamIds[index] + "end");
            loadBattleFaces((Role) members[index], section);
        }

        getLeader().canFly = true;

        Skill.loadSkillTable();

        DataInit.loadItems();
        DataInit.loadStuff();
    }

    /**
     * Renames the leader and roleNames[0] and returns true; a null or empty name changes nothing
     * and returns false.
     */
    public static boolean setRoleName(String name) {
        if (name != null && !name.equals("")) {
            getLeader().title = name;
            roleNames[0] = name;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a value in min..max inclusive, or min when max is below min. The raw int is shifted
     * by Integer.MIN_VALUE and its absolute value is taken modulo the range, which is cast to
     * short. Example: min 0 and max 2 give range 3, so a shifted absolute value of 10 yields 0 +
     * 10 % 3 = 1.
     */
    public static int randomRange(Random random, int min, int max) {
        if (max < min) {
            max = min;
        }
        int value = min + Math.abs(Integer.MIN_VALUE + random.nextInt()) % (short) (max - min + 1);
        return value;
    }

    /**
     * Copies the menu face, battle face, battle animation and attack text from a role's team.txt
     * section; a null section leaves the member unchanged.
     */
    public static void loadBattleFaces(Role member, String section) {
        if (section == null) {
            return;
        }
        member.menuFace = ResourceUtil.getValue(section, "sysFace");

        member.battleFace = ResourceUtil.getValue(section, "battleFace");
        member.battleAnim = ResourceUtil.getValue(section, "battleAni");
        member.attackText = ResourceUtil.extractSection(section, "attack:", "attackEnd");

        // A role without an attack: block uses its attackDefault: block instead, and attackText
        // stays null when both are missing.
        if (member.attackText == null) {
            member.attackText = ResourceUtil.extractSection(section, "attackDefault:", "attackDefaultEnd");
        }
    }

    /**
     * Assumes members is non-null and non-empty; the leader is always slot 0.
     */
    public static Role getLeader() {
        return (Role) members[0];
    }

    /**
     * Reads configuration shared by new and loaded games: start scene, chapter, bag limits, music,
     * revive point, role tables, faces, color tables and emotions. It must run before any member
     * is created, because createMember indexes the role tables built here.
     */
    public static void loadConfig() {

        DataInit.loadGameSet();
        sceneIds = ResourceUtil.getShortArrayValue(DataInit.gameSetText, "defaultScene");
        // A Main.testScene string other than null or "0" replaces the default scene list with its
        // comma-separated ids.
        if (Main.testScene != null && !Main.testScene.equals("0"))
            sceneIds = ResourceUtil.parseShorts(Main.testScene, ",");
        chapter = ResourceUtil.getByteValue(DataInit.gameSetText, "defaultChapter");

        defaultAutoEvent = ResourceUtil.getByteValue(DataInit.gameSetText, "defaultAutoEvent");

        // Zero, a negative number or a missing entry falls back to 40 equipment slots; the item
        // and stuff limits below fall back to 80 the same way.
        if ((equipBoxSum = ResourceUtil.getShortValue(DataInit.gameSetText, "equipBoxSum")) <= 0) {
            equipBoxSum = 40;
        }

        if ((itemBoxSum = ResourceUtil.getShortValue(DataInit.gameSetText, "itemBoxSum")) <= 0) {
            itemBoxSum = 80;
        }

        if ((stuffBoxSum = ResourceUtil.getShortValue(DataInit.gameSetText, "stuffBoxSum")) <= 0) {
            stuffBoxSum = 80;
        }

        battleMusic = ResourceUtil.getValue(DataInit.gameSetText, "inbattleMusic");
        winMusic = ResourceUtil.getValue(DataInit.gameSetText, "winMusic");
        loseMusic = ResourceUtil.getValue(DataInit.gameSetText, "loseMusic");

        // The revive scene and position are read only while still 0, so values already held, for
        // example from a save, are not overwritten.
        if (liveBackScene == 0) {
            liveBackScene = ResourceUtil.getShortValue(DataInit.gameSetText, "liveBackScene");
        }

        if (liveBackPos == 0) {
            liveBackPos = ResourceUtil.getByteValue(DataInit.gameSetText, "liveBackPos");
        }

        // When the flag is off, colorPics is left as it is, and the color tables below load only
        // if colorPics is non-null.
        if (GameConfig.useImgColorTable) {
            colorPics = ResourceUtil.readStrings(DataInit.gameSetText, "colorPic:", "end", "=");

        }

        ResourceUtil.getValue(DataInit.gameSetText, "lubiao");

        treasureBox = ResourceUtil.getShortArrayValue(DataInit.gameSetText, "treasurebox");

        String roleText = ResourceUtil.readText("/bin/role.txt");
        String[][] roleRows;
        // Each tab-separated row of the role: section is {id, name, file}. The three arrays are
        // sized from the row count so they stay parallel.
        roleIds = new short[(roleRows = ResourceUtil.readStringMatrixBetween(roleText, "role:", "roleEnd", null, "\t")).length];
        roleNames = new String[roleRows.length];
        rolePaths = new String[roleRows.length];

        for (int index = 0; index < roleRows.length; ++index) {
            roleIds[index] = ResourceUtil.parseShort(roleRows[index][0]);
            roleNames[index] = roleRows[index][1];
            rolePaths[index] = "/role/" + roleRows[index][2];
        }
        DataInit.loadGameSet();
        compoundExpUpdate = ResourceUtil.getIntArrayValue(DataInit.gameSetText, "updateCmpdExp");

        smallBody = ResourceUtil.getValue(DataInit.gameSetText, "smallBody");

        flyBody1 = ResourceUtil.getValue(DataInit.gameSetText, "flyBody1");
        smallFlyBody1 = ResourceUtil.getValue(DataInit.gameSetText, "smallFlyBody1");
        flyBody2 = ResourceUtil.getValue(DataInit.gameSetText, "flyBody2");
        smallFlyBody2 = ResourceUtil.getValue(DataInit.gameSetText, "smallFlyBody2");

        // each row: face name followed by the role ids that use it
        String[][] faceRows = ResourceUtil.readStringMatrix(DataInit.gameSetText, "roleFace:", "end", "=");
        // Sized like roleNames so that it shares roleIds' indexes. A role listed in several rows
        // ends up with the face of the last row.
        roleFaceSet = new String[roleNames.length];

        for (short row = 0; row < faceRows.length; ++row) {
            for (short column = 1; column < faceRows[row].length; ++column) {
                int roleId = ResourceUtil.parseInt(faceRows[row][column]);
                short slot;
                // Ids in a row that are not in roleIds are skipped, because indexOfValue gives a
                // negative slot for them.
                if ((slot = WidgetUtil.indexOfValue(roleIds, roleId)) >= 0) {
                    roleFaceSet[slot] = faceRows[row][0];
                }
            }
        }
        // Builds one matrix per color picture from that picture's name: section in colorTable.txt,
        // in the same order as colorPics.
        if (colorPics != null) {
            String colorText = ResourceUtil.readText("/bin/colorTable.txt");
            colorTables = new int[colorPics.length][][];

            for (int index = 0; index < colorPics.length; ++index) {
                colorTables[index] = ResourceUtil.readIntMatrix(colorText, colorPics[index] + ":", "end", null);
            }
        }
        String emotionText = ResourceUtil.readText("/bin/emotion.txt");
        emotionTable = ResourceUtil.readStringMatrix(emotionText, "em:", "emEnd", null);

    }

    /**
     * Ids of 0 or below are ignored, and an id already recorded is not added again.
     */
    public static void markEventDone(int id) {
        if (id > 0 && !ResourceUtil.containsShort(doneEvents, id)) {
            doneEvents = ResourceUtil.appendShort(doneEvents, id);
        }

    }

    /**
     * Removes the id only when it is present, so clearing an unknown id does nothing.
     */
    public static void clearEventDone(int id) {
        if (ResourceUtil.containsShort(doneEvents, id)) {
            doneEvents = ResourceUtil.removeShort(doneEvents, id);
        }

    }

    public static boolean isEventDone(int id) {
        if (ResourceUtil.containsShort(doneEvents, id)) {
            return true;
        } else {

            return false;
        }
    }

    /**
     * Position of a role id in the parallel role tables, as given by WidgetUtil.indexOfValue.
     */
    public static short findRoleSlot(int roleId) {
        return WidgetUtil.indexOfValue(roleIds, roleId);
    }

    /**
     * Adds amount to the row whose id matches, or appends a new {id, amount} row, and returns the
     * list, which may be a new array. Example: {{5,2}} with id 5 and amount 3 becomes {{5,5}};
     * with id 7 and amount 1 it becomes {{5,2},{7,1}}. Both values are cast to short, so numbers
     * above 32767 wrap.
     */
    public static short[][] addToList(short[][] list, int id, int amount) {
        if (list != null) {
            boolean found = false;

            for (int index = 0; list != null && index < list.length; ++index) {
                if (list[index][0] == id) {
                    list[index][1] += amount;
                    found = true;
                    break;
                }
            }

            if (!found) {
                // arraycopy copies the row references, so existing rows are shared with the old
                // array and only the new last row is freshly allocated.
                short[][] grown = new short[list.length + 1][2];
                System.arraycopy(list, 0, grown, 0, list.length);
                grown[grown.length - 1][0] = (short) id;
                grown[grown.length - 1][1] = (short) amount;
                list = grown;
            }

            return list;

        } else {
            (list = new short[1][2])[0][0] = (short) id;
            list[0][1] = (short) amount;
            return list;
        }
    }

    /**
     * Same merge-or-append rule as addToList, applied to itemBag in place. The short compound
     * addition wraps if a count passes 32767.
     */
    public static void addItem(int id, int amount) {
        if (itemBag == null) {
            (itemBag = new short[1][2])[0][0] = (short) id;
            itemBag[0][1] = (short) amount;
        } else {
            boolean found = false;
            for (int index = 0; itemBag != null && index < itemBag.length; ++index) {
                if (itemBag[index][0] == id) {
                    itemBag[index][1] += amount;
                    found = true;
                    break;
                }
            }

            if (!found) {
                short[][] grown = new short[itemBag.length + 1][2];
                System.arraycopy(itemBag, 0, grown, 0, itemBag.length);
                grown[grown.length - 1][0] = (short) id;
                grown[grown.length - 1][1] = (short) amount;
                itemBag = grown;
            }

        }
    }

    /**
     * Takes amount away from matching rows in order, then drops every row whose count is 0 or
     * below. Example: rows {{3,2},{3,4}} with id 3 and amount 5 become {{3,0},{3,1}}, then prune
     * to {{3,1}}. Removing more than is held empties the rows and ignores the remainder.
     */
    public static void removeItem(int id, int amount) {
        if (itemBag == null) {
            return;
        }
        int index;
        // The loop ends as soon as amount reaches 0, so later matching rows are left untouched.
        for (index = 0; amount > 0 && index < itemBag.length; ++index) {
            if (itemBag[index][0] == id) {
                if (itemBag[index][1] >= amount) {
                    itemBag[index][1] -= amount;
                    amount = 0;
                } else {
                    amount -= itemBag[index][1];
                    itemBag[index][1] = 0;
                }
            }
        }

        // Walks backwards so that removing a row does not shift the indexes still to be checked.
        // Any row with a non-positive count is dropped, not only rows for this id.
        for (index = itemBag.length - 1; index >= 0; --index) {
            if (itemBag[index][1] <= 0) {
                itemBag = ResourceUtil.removeShortArrayAt(itemBag, index);
            }
        }


    }

    /**
     * Like removeItem, but matches every held item whose name ends with suffix. Names are looked
     * up at id minus one, so different items sharing a suffix are drained in bag order.
     */
    public static void removeItemByNameSuffix(String suffix, int amount) {
        if (itemBag == null) {
            return;
        }
        int index;
        for (index = 0; amount > 0 && index < itemBag.length; ++index) {
            if (itemNames[itemBag[index][0] - 1].endsWith(suffix)) {
                if (itemBag[index][1] >= amount) {
                    itemBag[index][1] -= amount;
                    amount = 0;
                } else {
                    amount -= itemBag[index][1];
                    itemBag[index][1] = 0;
                }
            }
        }

        for (index = itemBag.length - 1; index >= 0; --index) {
            if (itemBag[index][1] <= 0) {
                itemBag = ResourceUtil.removeShortArrayAt(itemBag, index);
            }
        }


    }

    /**
     * Removes the first row with this id whatever its count, and leaves any later rows with the
     * same id.
     */
    public static void removeItemId(int id) {
        if (itemBag == null) {
            return;
        }
        for (int index = 0; index < itemBag.length; ++index) {
            if (itemBag[index][0] == id) {
                itemBag = ResourceUtil.removeShortArrayAt(itemBag, index);
                return;
            }
        }

    }

    /**
     * Merge-or-append into stuffBag, following the same rules as addItem.
     */
    public static void addStuff(int id, int amount) {
        if (stuffBag == null) {
            (stuffBag = new short[1][2])[0][0] = (short) id;
            stuffBag[0][1] = (short) amount;
        } else {
            boolean found = false;
            for (int index = 0; stuffBag != null && index < stuffBag.length; ++index) {
                if (stuffBag[index][0] == id) {
                    stuffBag[index][1] += amount;
                    found = true;
                    break;
                }
            }

            if (!found) {
                short[][] grown = new short[stuffBag.length + 1][2];
                System.arraycopy(stuffBag, 0, grown, 0, stuffBag.length);
                grown[grown.length - 1][0] = (short) id;
                grown[grown.length - 1][1] = (short) amount;
                stuffBag = grown;
            }

        }
    }

    /**
     * Drain-then-prune on stuffBag, following the same rules as removeItem.
     */
    public static void removeStuff(int id, int amount) {
        if (stuffBag == null) {
            return;
        }
        int index;
        for (index = 0; amount > 0 && index < stuffBag.length; ++index) {
            if (stuffBag[index][0] == id) {
                if (stuffBag[index][1] >= amount) {
                    stuffBag[index][1] -= amount;
                    amount = 0;
                } else {
                    amount -= stuffBag[index][1];
                    stuffBag[index][1] = 0;
                }
            }
        }

        for (index = stuffBag.length - 1; index >= 0; --index) {
            if (stuffBag[index][1] <= 0) {
                stuffBag = ResourceUtil.removeShortArrayAt(stuffBag, index);
            }
        }


    }

    /**
     * Deletes the first stuffBag row with this id, whatever its count.
     */
    public static void removeStuffId(int id) {
        if (stuffBag == null) {
            return;
        }
        for (int index = 0; index < stuffBag.length; ++index) {
            if (stuffBag[index][0] == id) {
                stuffBag = ResourceUtil.removeShortArrayAt(stuffBag, index);
                return;
            }
        }

    }

    /**
     * Appends the task id only if it is not already present.
     */
    public static void addTask(short id) {
        if (!ResourceUtil.containsShort(tasks, id)) {
            tasks = ResourceUtil.appendShort(tasks, id);
        }

    }

    /**
     * Removes the task id from tasks via ResourceUtil.removeShort.
     */
    public static void removeTask(short id) {
        tasks = ResourceUtil.removeShort(tasks, id);
    }

    /**
     * Applies item itemId to targets. Type 5 items first hand out random drops, then a fullness
     * check may refuse single-target use, and then the effect runs by the kind in itemEffects.
     * itemTargets 1 acts on targets[0] and 2 on every target. A consumable item loses one unit
     * only when the method reaches its end, so each early return leaves the item unconsumed.
     */
    public static void useItem(Role[] targets, int itemId) {
        int count;
        // Nothing happens when no unit of the item is held.
        if ((count = countItem(itemId)) > 0) {
            // The item tables are reloaded before any of them are read below.
            DataInit.loadItems();
            short kind;
            // type 5 items hand out random drops (1: items, 2: equipment)
            if (itemTypes[itemId - 1] == 5) {
                byte times;
                if (itemEffectArgs[itemId - 1][0] == 1) {
                    // Each roll picks an independent random index into the drop list, so the same
                    // drop can come up more than once. Example: rolls 3 and amount 2 add three
                    // picks of two units each. After the drops, the effect dispatch below still
                    // runs for this item.
                    for (times = itemEffectArgs[itemId - 1][1]; times > 0; --times) {
                        int pick = randomRange(GameCanvas.random, 0, itemDropIds[itemId - 1].length - 1);
                        addItem(itemDropIds[itemId - 1][pick], itemEffectArgs[itemId - 1][2]);

                        GameCanvas.instance.showMessage("\u83b7\u53d6" + itemNames[itemDropIds[itemId - 1][pick] - 1] + itemEffectArgs[itemId - 1][2] + "\u4e2a", 1);

                    }
                } else if (itemEffectArgs[itemId - 1][0] == 2) {
                    for (times = itemEffectArgs[itemId - 1][1]; times > 0; --times) {
                        int pick = randomRange(GameCanvas.random, 0, itemDropIds[itemId - 1].length - 1);
                        Equipment.addEquipment(itemDropIds[itemId - 1][pick], 0);
                        GameCanvas.instance.showMessage("\u83b7\u53d6" + Equipment.equipNames[itemDropIds[itemId - 1][pick] - 1], 1);
                    }
                }
            }

            // Single-target HP kinds are refused when stats[3] has already reached getMaxHp(). The
            // revive kinds 7 and 8 pass this check for a target at 0 or below.
            if (((kind = itemEffects[itemId - 1][0]) == 1 || kind == 2 || kind == 7 || kind == 8) && itemTargets[itemId - 1] == 1) {
                if (targets[0].stats[3] >= targets[0].getMaxHp()) {
                    GameCanvas.instance.showTip("\u751f\u547d\u5df2\u6ee1");
                    return;
                }
            } else if ((kind == 3 || kind == 4) && itemTargets[itemId - 1] == 1) {
                if (targets[0].stats[5] >= targets[0].getMaxMp()) {
                    GameCanvas.instance.showTip("\u7075\u529b\u5df2\u6ee1");
                    return;
                }
            } else if ((kind == 5 || kind == 6) && itemTargets[itemId - 1] == 1 && targets[0].stats[3] >= targets[0].getMaxHp() && targets[0].stats[5] >= targets[0].getMaxMp()) {
                GameCanvas.instance.showTip("\u751f\u547d\u7075\u529b\u5df2\u6ee1");
                return;
            }

            // Kinds 1 to 6 skip targets at 0 HP or below. A single dead target refuses use and
            // keeps the item, while group use skips dead members and still consumes it.
            if (itemEffects[itemId - 1][0] == 1) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addHp(targets[0], itemEffects[itemId - 1][1]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {

                            Role.addHp(targets[member], itemEffects[itemId - 1][1]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 2) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addHpPercent(targets[0], itemEffects[itemId - 1][1]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {

                            Role.addHpPercent(targets[member], itemEffects[itemId - 1][1]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 3) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addMp(targets[0], itemEffects[itemId - 1][1]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {

                            Role.addMp(targets[member], itemEffects[itemId - 1][1]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 4) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addMpPercent(targets[0], itemEffects[itemId - 1][1]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {

                            Role.addMpPercent(targets[member], itemEffects[itemId - 1][1]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 5) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addHp(targets[0], itemEffects[itemId - 1][1]);
                    Role.addMp(targets[0], itemEffects[itemId - 1][2]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {

                            Role.addHp(targets[member], itemEffects[itemId - 1][1]);
                            Role.addMp(targets[member], itemEffects[itemId - 1][2]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 6) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addHpPercent(targets[0], itemEffects[itemId - 1][1]);
                    Role.addMpPercent(targets[0], itemEffects[itemId - 1][2]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {

                            Role.addHpPercent(targets[member], itemEffects[itemId - 1][1]);
                            Role.addMpPercent(targets[member], itemEffects[itemId - 1][2]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 7) {
                // Kinds 7 to 10 work the other way round, acting only on targets whose stats[3] is
                // 0 or below. A living single target is refused with a tip.
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] > 0) {
                        GameCanvas.instance.showTip("\u6d3b\u4eba\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addHp(targets[0], itemEffects[itemId - 1][1]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] <= 0) {

                            Role.addHp(targets[member], itemEffects[itemId - 1][1]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 8) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] > 0) {
                        GameCanvas.instance.showTip("\u6d3b\u4eba\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addHpPercent(targets[0], itemEffects[itemId - 1][1]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] <= 0) {

                            Role.addHpPercent(targets[member], itemEffects[itemId - 1][1]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 9) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] > 0) {
                        GameCanvas.instance.showTip("\u6d3b\u4eba\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addHp(targets[0], itemEffects[itemId - 1][1]);
                    Role.addMp(targets[0], itemEffects[itemId - 1][2]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] <= 0) {

                            Role.addHp(targets[member], itemEffects[itemId - 1][1]);
                            Role.addMp(targets[member], itemEffects[itemId - 1][2]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 10) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] > 0) {
                        GameCanvas.instance.showTip("\u6d3b\u4eba\u4e0d\u53ef\u7528");
                        return;
                    }

                    Role.addHpPercent(targets[0], itemEffects[itemId - 1][1]);
                    // MP is zeroed before the percentage is added, so the result is exactly that
                    // share of the maximum rather than that share plus whatever MP was left.
                    targets[0].stats[5] = 0;
                    Role.addMpPercent(targets[0], itemEffects[itemId - 1][2]);
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] <= 0) {

                            Role.addHpPercent(targets[member], itemEffects[itemId - 1][1]);
                            targets[member].stats[5] = 0;
                            Role.addMpPercent(targets[member], itemEffects[itemId - 1][2]);
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 11) {
                // The skill-learning kind ignores itemTargets and always acts on targets[0]. It
                // refuses dead targets and skills the target already has, then snapshots the
                // target so the new skill is kept.
                if (targets[0].stats[3] <= 0) {
                    GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                    return;
                }

                if (Skill.indexOfSkill(targets[0].skills, itemEffects[itemId - 1][1]) >= 0) {
                    GameCanvas.instance.showTip("\u5df2\u4e60\u5f97\u8be5\u6280\u80fd");
                    return;
                }

                Skill.addSkill(targets[0], itemEffects[itemId - 1][1]);
                GameCanvas.instance.showMessage("\u4e60\u5f97" + Skill.skillNames[itemEffects[itemId - 1][1] - 1], 1);
                saveMemberStates(new Role[]{targets[0]});
            } else if (itemEffects[itemId - 1][0] == 12) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    // Kinds 12 and 13 add the first argument to potentialPoints or skillPoints. In
                    // group use each dead member shows the tip, but the item is still consumed.
                    targets[0].potentialPoints += itemEffects[itemId - 1][1];
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {
                            targets[member].potentialPoints += itemEffects[itemId - 1][1];
                        } else {
                            GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 13) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    targets[0].skillPoints += itemEffects[itemId - 1][1];
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {
                            targets[member].skillPoints += itemEffects[itemId - 1][1];
                        } else {
                            GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 14) {
                // returns the points spent in stats 21..24
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    targets[0].potentialPoints += targets[0].stats[21];
                    targets[0].potentialPoints += targets[0].stats[22];
                    targets[0].potentialPoints += targets[0].stats[23];
                    targets[0].potentialPoints += targets[0].stats[24];

                    targets[0].stats[21] = 0;
                    targets[0].stats[22] = 0;
                    targets[0].stats[23] = 0;
                    targets[0].stats[24] = 0;
                    // The refunded points are written to savedStates straight away, so they
                    // survive the member leaving and rejoining.
                    saveMemberStates(new Role[]{targets[0]});
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {

                            targets[member].potentialPoints += targets[member].stats[21];
                            targets[member].potentialPoints += targets[member].stats[22];
                            targets[member].potentialPoints += targets[member].stats[23];
                            targets[member].potentialPoints += targets[member].stats[24];

                            targets[member].stats[21] = 0;
                            targets[member].stats[22] = 0;
                            targets[member].stats[23] = 0;
                            targets[member].stats[24] = 0;
                            saveMemberStates(new Role[]{targets[member]});
                        } else {
                            GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 15) {
                // resets every slot to level 1 and refunds the points spent on it
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] <= 0) {
                        GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        return;
                    }

                    short points = 0;
                    if (targets[0].skills != null) {
                        byte slotCount = (byte) targets[0].skills.length;

                        for (int slot = 0; slot < slotCount; ++slot) {
                            if (targets[0].skills[slot] != null) {
                                // A slot is refunded 1 + 2 + ... + level points. Example: levels 3
                                // and 2 refund 6 + 3 = 9 points, and both slots drop to level 1
                                // with every per-slot counter and boost cleared.
                                points += triangularSum(targets[0].skills[slot].level);
                                targets[0].skills[slot].level = 1;
                                targets[0].skills[slot].swordCounter = 0;
                                targets[0].skills[slot].stanceCounter = 0;
                                targets[0].skills[slot].serpentCounter = 0;
                                targets[0].skills[slot].iceCounter = 0;
                                targets[0].skills[slot].fireDamage = 0;
                                targets[0].skills[slot].spiritBoost = 0;
                                targets[0].skills[slot].defenseBoost = 0;
                                targets[0].skills[slot].lifeBoost = 0;
                            }
                        }

                        targets[0].skillPoints += points;
                    }

                    saveMemberStates(new Role[]{targets[0]});
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0) {
                            short points = 0;
                            if (targets[member].skills != null) {
                                byte slotCount = (byte) targets[member].skills.length;

                                for (int slot = 0; slot < slotCount; ++slot) {
                                    if (targets[member].skills[slot] != null) {
                                        points += triangularSum(targets[member].skills[slot].level);
                                        targets[member].skills[slot].level = 1;
                                        targets[member].skills[slot].swordCounter = 0;
                                        targets[member].skills[slot].stanceCounter = 0;
                                        targets[member].skills[slot].serpentCounter = 0;
                                        targets[member].skills[slot].iceCounter = 0;
                                        targets[member].skills[slot].fireDamage = 0;
                                        targets[member].skills[slot].spiritBoost = 0;
                                        targets[member].skills[slot].defenseBoost = 0;
                                        targets[member].skills[slot].lifeBoost = 0;
                                    }
                                }

                                targets[member].skillPoints += points;
                            }

                            saveMemberStates(new Role[]{targets[member]});
                        } else {
                            GameCanvas.instance.showTip("\u6b7b\u4ea1\u8005\u4e0d\u53ef\u7528");
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 16) {
                if (itemTargets[itemId - 1] == 1) {
                    // A buff is applied only while its counter statusLevels[4] is 0 or below, so
                    // an active buff is neither stacked nor refreshed. Example: attack total 200
                    // with argument 30 sets hitCount to 200 * 30 / 100 = 60, and the second
                    // argument becomes the counter.
                    if (targets[0].statusLevels[4] <= 0) {
                        targets[0].hitCount = targets[0].getAttackTotal() * itemEffects[itemId - 1][1] / 100;
                        targets[0].statusLevels[4] = (byte) itemEffects[itemId - 1][2];
                    }
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].statusLevels[4] <= 0) {
                            targets[member].hitCount = targets[member].getAttackTotal() * itemEffects[itemId - 1][1] / 100;
                            targets[member].statusLevels[4] = (byte) itemEffects[itemId - 1][2];
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 17) {
                if (itemTargets[itemId - 1] == 1) {
                    // Same rule as kind 16, but based on getDefenseTotal() and counted in
                    // statusLevels[5].
                    if (targets[0].statusLevels[5] <= 0) {
                        targets[0].idleCount = targets[0].getDefenseTotal() * itemEffects[itemId - 1][1] / 100;
                        targets[0].statusLevels[5] = (byte) itemEffects[itemId - 1][2];
                    }
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].statusLevels[5] <= 0) {
                            targets[member].idleCount = targets[member].getDefenseTotal() * itemEffects[itemId - 1][1] / 100;
                            targets[member].statusLevels[5] = (byte) itemEffects[itemId - 1][2];
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 18) {
                // Kind 18 applies both buffs with the same percentage and duration, each one only
                // if its own counter is inactive.
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].statusLevels[4] <= 0) {
                        targets[0].hitCount = targets[0].getAttackTotal() * itemEffects[itemId - 1][1] / 100;
                        targets[0].statusLevels[4] = (byte) itemEffects[itemId - 1][2];
                    }

                    if (targets[0].statusLevels[5] <= 0) {
                        targets[0].idleCount = targets[0].getDefenseTotal() * itemEffects[itemId - 1][1] / 100;
                        targets[0].statusLevels[5] = (byte) itemEffects[itemId - 1][2];
                    }
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].statusLevels[4] <= 0) {
                            targets[member].hitCount = targets[member].getAttackTotal() * itemEffects[itemId - 1][1] / 100;
                            targets[member].statusLevels[4] = (byte) itemEffects[itemId - 1][2];
                        }

                        if (targets[member].statusLevels[5] <= 0) {
                            targets[member].idleCount = targets[member].getDefenseTotal() * itemEffects[itemId - 1][1] / 100;
                            targets[member].statusLevels[5] = (byte) itemEffects[itemId - 1][2];
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 19) {
                // escape from the current battle
                if (GameCanvas.instance.scene.fightScreen != null) {
                    // In battle modes 2, 3 and 4 escape is refused and the item kept. Outside a
                    // fight nothing happens, but a consumable item is still used up.
                    if (BattleScene.battleMode == 3) {
                        GameCanvas.instance.showTip("\u9003\u8dd1\u65e0\u6548");
                        return;
                    }

                    if (BattleScene.battleMode == 2 || BattleScene.battleMode == 4) {
                        GameCanvas.instance.showTip("\u9003\u8dd1\u65e0\u6548");
                        return;
                    }
                    BattleScene.resetHeroes();
                    GameScene.sceneScript.resultState = 1;
                    GameCanvas.instance.scene.finishBattle();
                }
            } else if (itemEffects[itemId - 1][0] == 20) {
                if (itemTargets[itemId - 1] == 1) {
                    // Clears statusLevels[1] and resets spawnX together. A single target that is
                    // dead or has nothing to clear returns early and keeps the item; kinds 21 and
                    // 22 do the same for statusLevels[2] and statusLevels[0].
                    if (targets[0].stats[3] > 0 && targets[0].statusLevels[1] > 0) {
                        targets[0].statusLevels[1] = 0;
                        targets[0].spawnX = 0;
                    } else {
                        return;
                    }
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0 && targets[member].statusLevels[1] > 0) {
                            targets[member].statusLevels[1] = 0;
                            targets[member].spawnX = 0;
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 21) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] > 0 && targets[0].statusLevels[2] > 0) {
                        targets[0].statusLevels[2] = 0;
                        targets[0].spawnY = 0;
                    } else {
                        return;
                    }
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0 && targets[member].statusLevels[2] > 0) {
                            targets[member].statusLevels[2] = 0;
                            targets[member].spawnY = 0;
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 22) {
                if (itemTargets[itemId - 1] == 1) {
                    if (targets[0].stats[3] > 0 && targets[0].statusLevels[0] > 0) {
                        targets[0].statusLevels[0] = 0;
                    } else {
                        return;
                    }
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0 && targets[member].statusLevels[0] > 0) {
                            targets[member].statusLevels[0] = 0;
                        }
                    }
                }
            } else if (itemEffects[itemId - 1][0] == 23) {
                if (itemTargets[itemId - 1] == 1) {
                    // Kind 23 clears all three states. A single target returns unconsumed only
                    // when it is dead, or when none of the three is active.
                    if (targets[0].stats[3] > 0 && targets[0].statusLevels[1] > 0) {
                        targets[0].statusLevels[1] = 0;
                        targets[0].spawnX = 0;
                    } else if (targets[0].stats[3] <= 0 || targets[0].statusLevels[2] <= 0 && targets[0].statusLevels[0] <= 0) {
                        return;
                    }

                    if (targets[0].stats[3] > 0 && targets[0].statusLevels[2] > 0) {
                        targets[0].statusLevels[2] = 0;
                        targets[0].spawnY = 0;
                    }

                    if (targets[0].stats[3] > 0 && targets[0].statusLevels[0] > 0) {
                        targets[0].statusLevels[0] = 0;
                    }
                } else if (itemTargets[itemId - 1] == 2) {
                    for (byte member = 0; member < targets.length; ++member) {
                        if (targets[member].stats[3] > 0 && targets[member].statusLevels[1] > 0) {
                            targets[member].statusLevels[1] = 0;
                            targets[member].spawnX = 0;
                        }

                        if (targets[member].stats[3] > 0 && targets[member].statusLevels[2] > 0) {
                            targets[member].statusLevels[2] = 0;
                            targets[member].spawnY = 0;
                        }

                        if (targets[member].stats[3] > 0 && targets[member].statusLevels[0] > 0) {
                            targets[member].statusLevels[0] = 0;
                        }
                    }
                }
            }

            // Only items flagged consumable lose a unit; others can be used again.
            if (itemConsumable[itemId - 1] == 1) {
                removeItem(itemId, 1);
            }

        }
    }

    // 1 + 2 + ... + level
    private static int triangularSum(int level) {
        // A level of 0 or below gives 0, because the loop does not run.
        int sum = 0;

        for (int step = 1; step <= level; ++step) {
            sum += step;
        }

        return sum;
    }

    /**
     * Only the first four members that are flagged isFighter take part. The method returns null
     * rather than an empty array when none qualify.
     */
    public static Role[] getActiveMembers() {
        Vector active = new Vector();
        Role[] result = null;

        for (int index = 0; index < 4 && index < members.length; ++index) {
            if (((Role) members[index]).isFighter) {
                active.addElement(members[index]);
            }
        }

        if (active.size() > 0) {
            result = new Role[active.size()];
            active.copyInto(result);
        }

        return result;
    }

    /**
     * Builds a Role for roleId from its file in rolePaths. The id must be present in roleIds,
     * since every lookup indexes the parallel tables by its position.
     */
    public static Role createMember(int roleId, String teamText) {
        Role member = null;
        // Files ending in .png or .gf, in any letter case, become a still-image role. Files ending
        // in .av load as an animated sprite whose pictures sit in the pics/ folder beside the
        // file. Any other extension leaves member null, and setDirection then throws.
        if (rolePaths[WidgetUtil.indexOfValue(roleIds, roleId)].toLowerCase().endsWith(".png") || rolePaths[WidgetUtil.indexOfValue(roleIds, roleId)].toLowerCase().endsWith(".gf")) {
            member = new Role(ResourceCache.getImage(rolePaths[WidgetUtil.indexOfValue(roleIds, roleId)]), rolePaths[WidgetUtil.indexOfValue(roleIds, roleId)]);
        } else if (rolePaths[WidgetUtil.indexOfValue(roleIds, roleId)].toLowerCase().endsWith(".av")) {
            AnimatedSprite sprite;
            (sprite = new AnimatedSprite()).loadWithFlags(rolePaths[WidgetUtil.indexOfValue(roleIds, roleId)], WidgetUtil.parentDirectory(rolePaths[WidgetUtil.indexOfValue(roleIds, roleId)]) + "pics/", 0);
            member = new Role(sprite);
        }

        // Faces direction 0. kind 1 and the stats from loadMemberData are set only after
        // construction.
        member.setDirection(0);
        member.id = (short) roleId;
        member.title = roleNames[WidgetUtil.indexOfValue(roleIds, member.id)];
        member.subtitle = roleFaceSet[WidgetUtil.indexOfValue(roleIds, member.id)];
        member.kind = 1;
        loadMemberData(member, teamText);
        return member;
    }

    /**
     * Fills in a member's battle data. A role with a section in team.txt becomes a fighter, taking
     * stats from its savedStates entry when one exists or else from the section. A role without a
     * section is marked as a non-fighter. A null teamText changes nothing.
     */
    public static void loadMemberData(Role member, String teamText) {
        if (teamText == null) {
            return;
        }
        String section;
        if ((section = ResourceUtil.extractSection(teamText, "role" + member.id + ":", "role" + member.id + "end")) != null) {
            member.isFighter = true;
            ShopItemData saved;
            // A saved snapshot takes priority over the base values in team.txt, so a rejoining
            // member keeps its progress. The saved arrays are assigned directly, so member and
            // snapshot share them.
            if ((saved = findSavedState(member.id)) != null) {
                member.stats = saved.stats;
                member.potentialPoints = saved.potentialPoints;
                member.skillPoints = saved.skillPoints;
                member.skills = saved.skills;
                member.equipped = saved.equipment;
                // Role id 1 gets spawnFlag 1 and every other fighter gets 2; the same rule appears
                // in both branches.
                if (member.id == 1) {
                    member.spawnFlag = 1;
                } else {
                    member.spawnFlag = 2;
                }

                member.state = saved.state;
            } else {
                // baseInfo is copied into the front of a fresh array of Role.statCount entries,
                // leaving the rest at 0. A baseInfo longer than statCount makes arraycopy throw.
                int[] baseInfo = ResourceUtil.readIntArray(section, "baseInfo:", "end", "=");
                member.stats = new int[Role.statCount];
                System.arraycopy(baseInfo, 0, member.stats, 0, baseInfo.length);
                member.potentialPoints = ResourceUtil.getShortValue(section, "\u6f5c\u80fd\u70b9");
                member.skillPoints = ResourceUtil.getShortValue(section, "\u6280\u80fd\u70b9");
                Skill.loadSkills(member, ResourceUtil.readInts(section, "skill:", "end"));
                member.equipped = Equipment.createSet(ResourceUtil.readShorts(section, "equip:", "end", "="), ResourceUtil.readBytes(section, "equipRank:", "end", "="));
                if (member.id == 1) {
                    member.spawnFlag = 1;
                } else {
                    member.spawnFlag = 2;
                }
            }

            // Equipment is always padded to eight slots. Slots beyond the loaded ones are null,
            // and a longer array is kept as it is.
            if (member.equipped == null) {
                member.equipped = new Equipment[8];
            } else if (member.equipped.length < 8) {
                Equipment[] padded = new Equipment[8];
                System.arraycopy(member.equipped, 0, padded, 0, member.equipped.length);
                member.equipped = null;
                member.equipped = padded;
            }

            member.subtitle = roleFaceSet[WidgetUtil.indexOfValue(roleIds, member.id)];
            // The new snapshot lets a later findSavedState return this member's data.
            saveMemberStates(new Role[]{member});
        } else {
            // Non-fighters index roleFaceSet by id minus one rather than through roleIds.
            member.subtitle = roleFaceSet[member.id - 1];
            member.isFighter = false;
            member.spawnFlag = 2;
        }

    }

    /**
     * Creates the role with createMember and passes it on to addMember.
     */
    private static void addMemberFromTeam(int roleId, String teamText) {
        addMember(createMember(roleId, teamText), teamText);
    }

    /**
     * Appends member to the party, loads its data if stats are still null, and makes it a
     * follower. It then updates the leader's trail, repositions every follower and records the id
     * in teamIds.
     */
    public static void addMember(Role member, String teamText) {
        Mover[] list = members;
        if (list == null) {
            list = new Mover[1];
        } else {
            Mover[] previous = list;
            list = new Mover[previous.length + 1];
            System.arraycopy(previous, 0, list, 0, previous.length);
        }

        list[list.length - 1] = member;
        members = list;
        // Members built by createMember already have stats when their role has a team section;
        // others get a second chance here.
        if (member.stats == null) {
            loadMemberData(member, teamText);
        }

        member.disengage();

        // New members are disabled after disengage.
        member.enabled = false;
        // When the first member joins it is the leader itself and has no trail yet, so one is
        // recorded; after that the existing trail is rebuilt.
        if (getLeader().trail == null) {
            getLeader().recordTrail();
        } else {
            getLeader().rebuildPath();
        }

        refreshMemberSlots();
        if (!ResourceUtil.containsByte(teamIds, member.id)) {
            teamIds = ResourceUtil.appendByte(teamIds, member.id);
        }

    }

    /**
     * Removes the first member with roleId, after saving its snapshot, by shifting later members
     * left and dropping the last slot. The id is also deleted from teamIds. An id not in the party
     * changes nothing.
     */
    public static void removeMember(int roleId) {
        for (int index = 0; index < members.length; ++index) {
            if (members[index].id == roleId) {
                // The snapshot is taken before removal so that re-adding the role restores its
                // stats, skills and equipment.
                saveMemberStates(new Role[]{(Role) members[index]});
                Role removed = (Role) members[index];
                boolean shifting = false;

                int position;
                // Example: [A, B, C] without B becomes [A, C, null] and then shrinks to [A, C].
                // When the removed member is last nothing shifts, and the shrink copy simply
                // leaves it out. Removing the leader makes the next member the leader.
                for (position = 0; members != null && position < members.length; ++position) {
                    if (shifting) {
                        if (position < members.length - 1) {
                            members[position] = members[position + 1];
                        } else {
                            members[position] = null;
                        }
                    } else if (members[position] == removed && position < members.length - 1) {
                        members[position] = members[position + 1];
                        shifting = true;
                    }
                }

                Mover[] shrunk = new Role[members.length - 1];
                System.arraycopy(members, 0, shrunk, 0, members.length - 1);
                members = shrunk;
                getLeader().rebuildPath();
                // The removed member is turned to direction 0 before being let go.
                removed.setDirection(0);

                // Only the first matching id is removed from teamIds.
                for (position = 0; position < teamIds.length; ++position) {
                    if (teamIds[position] == removed.id) {
                        teamIds = ResourceUtil.removeByte(teamIds, position);
                        return;
                    }
                }

                return;
            }
        }

    }

    // places followers along the leader's trail, slotSize steps apart
    public static void refreshMemberSlots() {
        // Counts followers only, so member k (k from 1) uses trail entry k * slotSize. Example:
        // slotSize 4 puts member 1 on trail[4] and member 2 on trail[8], so the trail must be
        // longer than (members - 1) * slotSize.
        int follower = 0;
        short[][] trail = getLeader().trail;

        for (int index = 0; members != null && index < members.length; ++index) {
            if (index != 0) {
                members[index].x = trail[(follower + 1) * slotSize][0];
                members[index].y = trail[(follower + 1) * slotSize][1];
                // Entry [2] of a trail row is the direction the follower should face there.
                members[index].setDirection(trail[(follower + 1) * slotSize][2]);
                // The frame check is skipped while GameCanvas.instance is null.
                if (GameCanvas.instance != null && GameCanvas.instance.frameCount % animStep == 0) {
                    members[index].nextFrame(true);
                }

                ++follower;
            }
        }
    }

    /**
     * Clears the per-game progress, the party, the item bag, money, snapshots and the player name
     * before a new game or a load.
     */
    public static void resetState() {
        defeatedIds = null;
        unlockedIds = null;
        sealedIds = null;
        doneEvents = null;
        clearedIds = null;
        visitedIds = null;
        teamIds = null;
        members = null;
        itemBag = null;
        money = 0;
        savedStates = null;
        tasks = null;
        pendingBuffs = null;
        Main.roleName = "";
        bagSlots = null;
        dirty = false;
    }

    /**
     * Rounds up totalSlots / divisor. Example: 15 with divisor 4 gives 3 remainder 3, so slotSize
     * becomes 4; with divisor 5 it is exactly 3. A divisor of 0 throws ArithmeticException.
     */
    public static void computeSlotSize(byte divisor) {
        byte size = (byte) (totalSlots / divisor);
        if ((byte) (totalSlots % divisor) > 0) {
            ++size;
        }

        slotSize = size;
    }

    /**
     * Updates or creates the savedStates entry for each member in list, clamping HP and MP to
     * their maxima first. The entry holds the same stats, skills and equipment arrays as the
     * member, so later changes to those arrays show through it. Members with id 0 or below get no
     * new entry.
     */
    public static void saveMemberStates(Mover[] list) {
        boolean found = false;

        for (int index = 0; list != null && index < list.length; ++index) {
            Role member = (Role) list[index];

            for (int saved = 0; savedStates != null && saved < savedStates.length; ++saved) {
                if (savedStates[saved].roleId == member.id) {
                    found = true;
                    // The clamp also changes the live member, so HP or MP above the maximum is
                    // trimmed on the member as well as in the snapshot.
                    if (member.stats[3] > member.getMaxHp()) {
                        member.stats[3] = member.getMaxHp();
                    }

                    if (member.stats[5] > member.getMaxMp()) {
                        member.stats[5] = member.getMaxMp();
                    }

                    savedStates[saved].stats = member.stats;
                    savedStates[saved].skillPoints = member.skillPoints;
                    savedStates[saved].potentialPoints = member.potentialPoints;
                    savedStates[saved].skills = member.skills;
                    savedStates[saved].equipment = member.equipped;
                    break;
                }
            }

            // New entries also record the member's position and direction, which later updates of
            // an existing entry leave unchanged.
            if (!found && list[index].id > 0) {
                if (savedStates == null) {
                    savedStates = new ShopItemData[1];
                } else {
                    ShopItemData[] grown = new ShopItemData[savedStates.length + 1];
                    System.arraycopy(savedStates, 0, grown, 0, savedStates.length);
                    savedStates = grown;
                }

                savedStates[savedStates.length - 1] = new ShopItemData();
                savedStates[savedStates.length - 1].roleId = list[index].id;
                if (member.stats[3] > member.getMaxHp()) {
                    member.stats[3] = member.getMaxHp();
                }

                if (member.stats[5] > member.getMaxMp()) {
                    member.stats[5] = member.getMaxMp();
                }

                savedStates[savedStates.length - 1].stats = member.stats;
                savedStates[savedStates.length - 1].skillPoints = member.skillPoints;
                savedStates[savedStates.length - 1].potentialPoints = member.potentialPoints;
                savedStates[savedStates.length - 1].skills = member.skills;
                savedStates[savedStates.length - 1].equipment = member.equipped;
                savedStates[savedStates.length - 1].x = member.x;
                savedStates[savedStates.length - 1].y = member.y;
                savedStates[savedStates.length - 1].direction = member.direction;
            }
        }

    }

    /**
     * Linear search by role id; returns null when the role has no snapshot.
     */
    public static ShopItemData findSavedState(int roleId) {
        for (int index = 0; savedStates != null && index < savedStates.length; ++index) {
            if (savedStates[index].roleId == roleId) {
                return savedStates[index];
            }
        }

        return null;
    }

    /**
     * Refills HP and MP for every member that has stats, then clears the leader's paused, pinned
     * and active flags.
     */
    public static void restoreMembers() {
        for (int index = 0; members != null && index < members.length; ++index) {
            Role member;
            if ((member = (Role) members[index]).stats != null) {
                member.stats[3] = member.getMaxHp();
                member.stats[5] = member.getMaxMp();
            }
        }

        getLeader().paused = false;
        getLeader().pinned = false;
        getLeader().active = false;
    }

    /**
     * Sums every row for the id, so split rows are counted together; a missing bag or a missing id
     * gives 0.
     */
    public static int countItem(int id) {
        int total = 0;

        for (int index = 0; itemBag != null && index < itemBag.length; ++index) {
            if (itemBag[index] != null && itemBag[index][0] == id) {
                total += itemBag[index][1];
            }
        }

        return total;
    }

    /**
     * Same summing rule as countItem, applied to stuffBag.
     */
    public static int countStuff(int id) {
        int total = 0;

        for (int index = 0; stuffBag != null && index < stuffBag.length; ++index) {
            if (stuffBag[index] != null && stuffBag[index][0] == id) {
                total += stuffBag[index][1];
            }
        }

        return total;
    }

    /**
     * Looks for equipment of type id, first in the bag groups in order and then in each member's
     * worn slots. Returns the first match, or null when none is found.
     */
    public static Equipment findBagSlot(int id) {
        int index;
        for (index = 0; bagSlots != null && index < bagSlots.length; ++index) {
            for (int slot = 0; bagSlots[index] != null && slot < bagSlots[index].length; ++slot) {
                if (bagSlots[index][slot].typeId == id) {
                    return bagSlots[index][slot];
                }
            }
        }

        for (index = 0; members != null && index < members.length; ++index) {
            // Role.findById is asked for the member at this index, and its equipped array is
            // searched.
            Equipment[] worn = Role.findById(members, members[index].id).equipped;

            for (int slot = 0; worn != null && slot < worn.length; ++slot) {
                if (worn[slot] != null && worn[slot].typeId == id) {
                    return worn[slot];
                }
            }
        }

        return null;
    }

    /**
     * Sum of the group lengths in bagSlots, skipping null groups; a short result wraps past 32767.
     */
    public static short totalBagSlots() {
        short total = 0;

        for (int index = 0; bagSlots != null && index < bagSlots.length; ++index) {
            if (bagSlots[index] != null) {
                total = (short) (total + bagSlots[index].length);
            }
        }

        return total;
    }

    /**
     * Counts rows, not units, so two rows for the same id count as two.
     */
    public static short itemKindCount() {
        short total = 0;
        if (itemBag != null) {
            total = (short) (0 + itemBag.length);
        }

        return total;
    }

    public static short stuffKindCount() {
        short total = 0;
        if (stuffBag != null) {
            total = (short) (0 + stuffBag.length);
        }

        return total;
    }

    // draws one line of text, scrolling it sideways when wider than the box; line is 1-based
    public static void drawScrollingText(Graphics graphics, String text, int x, int y, int width, int color, int style, int outlineColor, int line) {
        if (textOffsets == null || line >= textOffsets.length) {
            int missing = line;
            if (textOffsets != null) {
                missing = line - textOffsets.length;
            }

            for (int index = 0; index < missing; ++index) {
                textOffsets = ResourceUtil.appendShort(textOffsets, 0);
                textPauses = ResourceUtil.appendShort(textPauses, 10);
            }
        }

        // The caller's clip is saved here and restored at the end, since the text is clipped to
        // its own box.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip height is one row from WidgetUtil.rowHeight, so taller glyphs are cut off.
        graphics.setClip(x, y, width, WidgetUtil.rowHeight);
        if (style == 0) {
            graphics.setColor(color);
            // Anchor 20 is Graphics.TOP | LEFT, and the offset is 0 or negative, so the text
            // slides left inside the clip.
            graphics.drawString(text, x + textOffsets[line - 1], y, 20);
        } else {
            ResourceUtil.drawOutlinedString(graphics, text, x + textOffsets[line - 1], y, color, outlineColor, 20);
        }

        // While the end of the text is past the box, the line waits until its pause counter
        // reaches 10 and then shifts left every call. Once the end fits, the counter is reset so
        // the line holds there for ten calls.
        if (textOffsets[line - 1] + ResourceUtil.defaultFont.stringWidth(text) > width) {
            if (textPauses[line - 1] < 10) {
                ++textPauses[line - 1];
            } else {
                // The listed device models move three pixels per call instead of one.
                if (!GameConfig.model.equals("D608") && !GameConfig.model.equals("N7610") && !GameConfig.model.equals("X800") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i")) {
                    textOffsets[line - 1]--;
                } else {
                    textOffsets[line - 1] -= 3;
                }

                if (textOffsets[line - 1] + ResourceUtil.defaultFont.stringWidth(text) <= width) {
                    textPauses[line - 1] = 0;
                }
            }
        } else if (textPauses[line - 1] < 10) {
            ++textPauses[line - 1];
        } else if (textOffsets[line - 1] < 0) {
            textOffsets[line - 1] = 0;
            textPauses[line - 1] = 0;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Puts every line back at offset 0 with its pause counter cleared, so each line waits ten
     * calls before scrolling again; the array sizes are kept.
     */
    public static void resetScroll() {
        for (int index = 0; textOffsets != null && index < textOffsets.length; ++index) {
            textOffsets[index] = 0;
            textPauses[index] = 0;
        }

    }

    /**
     * Drops both per-line arrays, so the next drawScrollingText call rebuilds them from scratch.
     */
    public static void clearScroll() {
        textOffsets = null;
        textPauses = null;
    }
}
