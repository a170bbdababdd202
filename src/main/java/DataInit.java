public final class DataInit {

    public static String gameSetText;

    public static String sceneChangeText;

    public static String teamText;

    public static String helpLines[];

    public static String tipLines[];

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
        loadItems();
        loadStuff();
        Equipment.loadData();
    }

    public static void loadTeam() {
        if (teamText == null)
            teamText = ResourceUtil.readText("/bin/team.txt");
    }

    public static void showAbout() {
        if (staffLines == null) {
            String s = ResourceUtil.readText("/bin/about.txt");
            staffLines = ResourceUtil.readLines(s, "staff:", "staffEnd");
        }
        // staff lines are joined with '|' as line separator
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < staffLines.length; i++)
            if (i == 0)
                stringbuffer.append(staffLines[i]);
            else
                stringbuffer.append((new StringBuffer()).append("|").append(staffLines[i]).toString());

        UiPainter.showDialog(stringbuffer.toString(), false, false);
    }

    public static void loadItems() {
        if (GameData.itemNames == null) {
            String s = ResourceUtil.readText("/bin/item.txt");
            GameData.itemDescriptions = ResourceUtil.readStringMatrix(s, "itemIconPath:", "end", "=");
            GameData.lubiaoName = ResourceUtil.extractSection(s, "itemDefaultAni:", "itemDefaultAniEnd");
            String as[][] = ResourceUtil.readStringMatrixBetween(s, "item:", "end", null, "\t");
            if (as != null) {
                short word0 = (short) as.length;
                GameData.itemNames = new String[word0];
                GameData.itemPrices = new byte[word0][];
                GameData.itemTypes = new byte[word0];
                GameData.itemEffects = new short[word0][];
                GameData.itemTargets = new byte[word0];
                GameData.itemFlags = new byte[word0];
                GameData.itemConsumable = new byte[word0];
                GameData.itemCooldown = new byte[word0];
                GameData.itemEffectArgs = new byte[word0][];
                GameData.itemDropIds = new short[word0][];
                GameData.expTable = new short[word0];
                GameData.levelTable = new short[word0];
                GameData.skillNames = new String[word0];
                for (int i = 0; i < word0; i++) {
                    String as1[] = as[i];
                    GameData.itemNames[i] = as1[1];
                    GameData.itemPrices[i] = ResourceUtil.parseBytes(as1[2], ",");
                    GameData.itemTypes[i] = ResourceUtil.parseByte(as1[3]);
                    GameData.itemEffects[i] = ResourceUtil.parseShorts(as1[4], ",");
                    GameData.itemTargets[i] = ResourceUtil.parseByte(as1[5]);
                    GameData.itemFlags[i] = ResourceUtil.parseByte(as1[6]);
                    GameData.itemConsumable[i] = ResourceUtil.parseByte(as1[7]);
                    GameData.itemCooldown[i] = ResourceUtil.parseByte(as1[8]);
                    if (!as1[9].equals("0"))
                        GameData.itemEffectArgs[i] = ResourceUtil.parseBytes(as1[9], ",");
                    if (!as1[10].equals("0"))
                        GameData.itemDropIds[i] = ResourceUtil.parseShorts(as1[10], ",");
                    GameData.expTable[i] = ResourceUtil.parseShort(as1[11]);
                    GameData.levelTable[i] = ResourceUtil.parseShort(as1[12]);
                    GameData.skillNames[i] = as1[13];
                }

            }
        }
    }

    public static String[] loadNote(String s) {
        String s1 = ResourceUtil.readText((new StringBuffer()).append("/bin/note/").append(s).toString());
        String as[] = ResourceUtil.readStrings(s1, "info:", "end", "=");
        return as;
    }

    public static void loadStuff() {
        if (GameData.stuffNames == null) {
            String s = ResourceUtil.readText("/bin/stuff.txt");
            GameData.itemUseTexts = ResourceUtil.readStringMatrix(s, "stuffIconPath:", "end", "=");
            String as[][] = ResourceUtil.readStringMatrixBetween(s, "stuff:", "end", null, "\t");
            if (as != null) {
                short word0 = (short) as.length;
                GameData.stuffNames = new String[word0];
                GameData.itemUseFlags = new byte[word0][];
                GameData.skillCosts = new short[word0];
                GameData.skillLevels = new short[word0];
                GameData.emotionNames = new String[word0];
                for (int i = 0; i < word0; i++) {
                    String as1[] = as[i];
                    GameData.stuffNames[i] = as1[1];
                    GameData.itemUseFlags[i] = ResourceUtil.parseBytes(as1[2], ",");
                    GameData.skillCosts[i] = ResourceUtil.parseShort(as1[3]);
                    GameData.skillLevels[i] = ResourceUtil.parseShort(as1[4]);
                    GameData.emotionNames[i] = as1[5];
                }

            }
        }
    }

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
