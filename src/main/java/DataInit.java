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

    public static void loadGameSet() {
        if (gameSetText == null)
            gameSetText = ResourceUtil.readText("/bin/gameSet.txt");
    }

    public static void loadSceneChange() {
        if (sceneChangeText == null)
            sceneChangeText = ResourceUtil.readText("/bin/sceneChange.txt");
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
        if (Items.itemNames == null) {
            String s = ResourceUtil.readText("/bin/item.txt");
            Items.itemIconPaths = ResourceUtil.readStringMatrix(s, "itemIconPath:", "end", "=");
            Items.itemDefaultAni = ResourceUtil.extractSection(s, "itemDefaultAni:", "itemDefaultAniEnd");
            String as[][] = ResourceUtil.readStringMatrixBetween(s, "item:", "end", null, "\t");
            if (as != null) {
                short word0 = (short) as.length;
                Items.itemNames = new String[word0];
                Items.itemIconIds = new byte[word0][];
                Items.itemTypes = new byte[word0];
                Items.itemValues = new short[word0][];
                Items.itemTargets = new byte[word0];
                Items.itemRanges = new byte[word0];
                Items.itemUseTypes = new byte[word0];
                Items.itemEffectFlags = new byte[word0];
                Items.itemEffects = new byte[word0][];
                Items.itemEffectValues = new short[word0][];
                Items.itemBuyPrices = new short[word0];
                Items.itemSellPrices = new short[word0];
                Items.itemDescriptions = new String[word0];
                for (int i = 0; i < word0; i++) {
                    String as1[] = as[i];
                    Items.itemNames[i] = as1[1];
                    Items.itemIconIds[i] = ResourceUtil.parseBytes(as1[2], ",");
                    Items.itemTypes[i] = ResourceUtil.parseByte(as1[3]);
                    Items.itemValues[i] = ResourceUtil.parseShorts(as1[4], ",");
                    Items.itemTargets[i] = ResourceUtil.parseByte(as1[5]);
                    Items.itemRanges[i] = ResourceUtil.parseByte(as1[6]);
                    Items.itemUseTypes[i] = ResourceUtil.parseByte(as1[7]);
                    Items.itemEffectFlags[i] = ResourceUtil.parseByte(as1[8]);
                    if (!as1[8].equals("0"))
                        Items.itemEffects[i] = ResourceUtil.parseBytes(as1[9], ",");
                    if (!as1[9].equals("0"))
                        Items.itemEffectValues[i] = ResourceUtil.parseShorts(as1[10], ",");
                    Items.itemBuyPrices[i] = ResourceUtil.parseShort(as1[11]);
                    Items.itemSellPrices[i] = ResourceUtil.parseShort(as1[12]);
                    Items.itemDescriptions[i] = as1[13];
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
        if (Items.stuffNames == null) {
            String s = ResourceUtil.readText("/bin/stuff.txt");
            Items.stuffIconPaths = ResourceUtil.readStringMatrix(s, "stuffIconPath:", "end", "=");
            String as[][] = ResourceUtil.readStringMatrixBetween(s, "stuff:", "end", null, "\t");
            if (as != null) {
                short word0 = (short) as.length;
                Items.stuffNames = new String[word0];
                Items.stuffIconIds = new byte[word0][];
                Items.stuffBuyPrices = new short[word0];
                Items.stuffSellPrices = new short[word0];
                Items.stuffDescriptions = new String[word0];
                for (int i = 0; i < word0; i++) {
                    String as1[] = as[i];
                    Items.stuffNames[i] = as1[1];
                    Items.stuffIconIds[i] = ResourceUtil.parseBytes(as1[2], ",");
                    Items.stuffBuyPrices[i] = ResourceUtil.parseShort(as1[3]);
                    Items.stuffSellPrices[i] = ResourceUtil.parseShort(as1[4]);
                    Items.stuffDescriptions[i] = as1[5];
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
