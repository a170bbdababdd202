/**
 * Lazily reads text resources under /bin into static caches and parses the tab-separated item and
 * stuff tables into parallel per-row arrays held in GameData. Each loader fills its target only
 * while it is still null, so repeated calls reuse what was already read. clearCache nulls the
 * cached text fields so the next loader call rereads its file. load runs loadItems, then
 * loadStuff, then Equipment.loadData.
 */
public final class DataInit {

    public static String gameSetText;

    public static String sceneChangeText;

    public static String teamText;

    public static String helpLines[];

    public static String tipLines[];

    /**
     * Private and filled only by showAbout, from the lines between "staff:" and "staffEnd" in
     * about.txt.
     */
    private static String staffLines[];

    public static String hintLines[];

    public static String noteLines[];

    public static String storyText;

    public static String menuText;

    public static String loreText;

    public static String helpText;

    public static String dataText;

    public static String eventLines[];

    public static String helpItems[], helpTexts[], taskNames[], taskTexts[];

    public static String compoundText;

    /** 随身商店 /bin/easyShop.txt **/
    public static String easyShopText;

    public static String treasureBoxText, shopText;

    public static String rewardText, menuTexts[];

    /**
     * The null check makes this a one-time read until clearCache resets gameSetText.
     */
    public static void loadGameSet() {
        if (gameSetText == null)
            gameSetText = ResourceUtil.readText("/bin/gameSet.txt");
    }

    public static void loadSceneChange() {
        if (sceneChangeText == null)
            sceneChangeText = ResourceUtil.readText("/bin/sceneChange.txt");
    }

    /** 读入道具、材料和装备的数据表 **/
    public static void load() {
        // Items are parsed before stuff, and equipment data is loaded last.
        loadItems();
        loadStuff();
        Equipment.loadData();
    }

    public static void loadTeam() {
        if (teamText == null)
            teamText = ResourceUtil.readText("/bin/team.txt");
    }

    public static void showAbout() {
        // The about file is read and split once, and later calls reuse the cached lines.
        if (staffLines == null) {
            String text = ResourceUtil.readText("/bin/about.txt");
            staffLines = ResourceUtil.readLines(text, "staff:", "staffEnd");
        }
        // staff lines are joined with '|' as line separator
        StringBuffer sb = new StringBuffer();
        // For the lines {"A","B","C"} the loop builds "A|B|C", with no separator before the first
        // line; an empty array yields an empty dialog text.
        for (int i = 0; i < staffLines.length; i++)
            if (i == 0)
                sb.append(staffLines[i]);
            else
                sb.append((new StringBuffer()).append("|").append(staffLines[i]).toString());

        UiPainter.showDialog(sb.toString(), false, false);
    }

    public static void loadItems() {
        // The whole item table is guarded by itemNames alone, and clearCache does not reset it, so
        // the table is parsed at most once.
        if (GameData.itemNames == null) {
            String text = ResourceUtil.readText("/bin/item.txt");
            // The icon paths come from a separate "itemIconPath:" section with '='-split entries,
            // independent of the row table below.
            GameData.itemIconPaths = ResourceUtil.readStringMatrix(text, "itemIconPath:", "end", "=");
            GameData.itemDefaultAnimation = ResourceUtil.extractSection(text, "itemDefaultAni:", "itemDefaultAniEnd");
            // Each row between "item:" and "end" is split on tabs; column 0 is never read, and the
            // fields used run from column 1 to column 13.
            String rows[][] = ResourceUtil.readStringMatrixBetween(text, "item:", "end", null, "\t");
            if (rows != null) {
                // Every GameData item array is sized to this row count, so index i means the same
                // item in each of them.
                short count = (short) rows.length;
                GameData.itemNames = new String[count];
                GameData.itemIconIndex = new byte[count][];
                GameData.itemTypes = new byte[count];
                GameData.itemEffects = new short[count][];
                GameData.itemTargets = new byte[count];
                GameData.itemFlags = new byte[count];
                GameData.itemConsumable = new byte[count];
                GameData.itemCooldown = new byte[count];
                GameData.itemEffectArgs = new byte[count][];
                GameData.itemDropIds = new short[count][];
                GameData.itemBuyPrices = new short[count];
                GameData.itemSellPrices = new short[count];
                GameData.itemDetails = new String[count];
                for (int i = 0; i < count; i++) {
                    String row[] = rows[i];
                    GameData.itemNames[i] = row[1];
                    GameData.itemIconIndex[i] = ResourceUtil.parseBytes(row[2], ",");
                    GameData.itemTypes[i] = ResourceUtil.parseByte(row[3]);
                    GameData.itemEffects[i] = ResourceUtil.parseShorts(row[4], ",");
                    GameData.itemTargets[i] = ResourceUtil.parseByte(row[5]);
                    GameData.itemFlags[i] = ResourceUtil.parseByte(row[6]);
                    GameData.itemConsumable[i] = ResourceUtil.parseByte(row[7]);
                    GameData.itemCooldown[i] = ResourceUtil.parseByte(row[8]);
                    // A literal "0" in column 9 or 10 marks "none" and leaves that entry null;
                    // "3,5" instead becomes {3,5}.
                    if (!row[9].equals("0"))
                        GameData.itemEffectArgs[i] = ResourceUtil.parseBytes(row[9], ",");
                    if (!row[10].equals("0"))
                        GameData.itemDropIds[i] = ResourceUtil.parseShorts(row[10], ",");
                    GameData.itemBuyPrices[i] = ResourceUtil.parseShort(row[11]);
                    GameData.itemSellPrices[i] = ResourceUtil.parseShort(row[12]);
                    GameData.itemDetails[i] = row[13];
                }

            }
        }
    }

    /**
     * Not cached: each call reads /bin/note/ plus fileName again and returns the '='-split strings
     * from its "info:" to "end" section.
     */
    public static String[] loadNote(String fileName) {
        String text = ResourceUtil.readText((new StringBuffer()).append("/bin/note/").append(fileName).toString());
        String lines[] = ResourceUtil.readStrings(text, "info:", "end", "=");
        return lines;
    }

    public static void loadStuff() {
        // Same scheme as loadItems with a shorter row: name, icon indices, buy price, sell price
        // and details in columns 1 to 5.
        if (GameData.stuffNames == null) {
            String text = ResourceUtil.readText("/bin/stuff.txt");
            GameData.stuffIconPaths = ResourceUtil.readStringMatrix(text, "stuffIconPath:", "end", "=");
            String rows[][] = ResourceUtil.readStringMatrixBetween(text, "stuff:", "end", null, "\t");
            if (rows != null) {
                short count = (short) rows.length;
                GameData.stuffNames = new String[count];
                GameData.stuffIconIndex = new byte[count][];
                GameData.stuffBuyPrices = new short[count];
                GameData.stuffSellPrices = new short[count];
                GameData.stuffDetails = new String[count];
                for (int i = 0; i < count; i++) {
                    String row[] = rows[i];
                    GameData.stuffNames[i] = row[1];
                    GameData.stuffIconIndex[i] = ResourceUtil.parseBytes(row[2], ",");
                    GameData.stuffBuyPrices[i] = ResourceUtil.parseShort(row[3]);
                    GameData.stuffSellPrices[i] = ResourceUtil.parseShort(row[4]);
                    GameData.stuffDetails[i] = row[5];
                }

            }
        }
    }

    /**
     * Only the listed text fields are reset; the GameData tables, easyShopText, treasureBoxText,
     * shopText, rewardText and menuTexts keep their values.
     */
    public static void clearCache() {
        gameSetText = null;
        sceneChangeText = null;
        teamText = null;
        helpLines = null;
        tipLines = null;
        staffLines = null;
        hintLines = null;
        noteLines = null;
        storyText = null;
        menuText = null;
        loreText = null;
        helpText = null;
        dataText = null;
        helpItems = null;
        helpTexts = null;
        taskNames = null;
        taskTexts = null;
        compoundText = null;
    }

}
