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

    public static void loadGameSet() {
        if (gameSetText == null)
            gameSetText = TextUtil.loadText("/bin/gameSet.txt");
    }

    public static void loadSceneChange() {
        if (sceneChangeText == null)
            sceneChangeText = TextUtil.loadText("/bin/sceneChange.txt");
    }

    public static void loadTeam() {
        if (teamText == null)
            teamText = TextUtil.loadText("/bin/team.txt");
    }

    public static void showAbout() {
        if (staffLines == null) {
            String s = TextUtil.loadText("/bin/about.txt");
            staffLines = TextUtil.parseLines(s, "staff:", "staffEnd");
        }
        // staff lines are joined with '|' as line separator
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < staffLines.length; i++)
            if (i == 0)
                stringbuffer.append(staffLines[i]);
            else
                stringbuffer.append((new StringBuffer()).append("|").append(staffLines[i]).toString());

        MessageBox.show(stringbuffer.toString(), false, false);
    }

    public static void loadItems() {
        if (Items.itemNames == null) {
            String s = TextUtil.loadText("/bin/item.txt");
            Items.itemIconPaths = TextUtil.parseValueSection(s, "itemIconPath:", "end", "=");
            Items.itemDefaultAni = TextUtil.parseSection(s, "itemDefaultAni:", "itemDefaultAniEnd");
            String as[][] = TextUtil.parseTable(s, "item:", "end", null, "\t");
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
                    Items.itemIconIds[i] = TextUtil.parseBytes(as1[2], ",");
                    Items.itemTypes[i] = TextUtil.parseByte(as1[3]);
                    Items.itemValues[i] = TextUtil.parseShorts(as1[4], ",");
                    Items.itemTargets[i] = TextUtil.parseByte(as1[5]);
                    Items.itemRanges[i] = TextUtil.parseByte(as1[6]);
                    Items.itemUseTypes[i] = TextUtil.parseByte(as1[7]);
                    Items.itemEffectFlags[i] = TextUtil.parseByte(as1[8]);
                    if (!as1[8].equals("0"))
                        Items.itemEffects[i] = TextUtil.parseBytes(as1[9], ",");
                    if (!as1[9].equals("0"))
                        Items.itemEffectValues[i] = TextUtil.parseShorts(as1[10], ",");
                    Items.itemBuyPrices[i] = TextUtil.parseShort(as1[11]);
                    Items.itemSellPrices[i] = TextUtil.parseShort(as1[12]);
                    Items.itemDescriptions[i] = as1[13];
                }

            }
        }
    }

    public static String[] loadNote(String s) {
        String s1 = TextUtil.loadText((new StringBuffer()).append("/bin/note/").append(s).toString());
        String as[] = TextUtil.parseValues(s1, "info:", "end", "=");
        return as;
    }

    public static void loadStuff() {
        if (Items.stuffNames == null) {
            String s = TextUtil.loadText("/bin/stuff.txt");
            Items.stuffIconPaths = TextUtil.parseValueSection(s, "stuffIconPath:", "end", "=");
            String as[][] = TextUtil.parseTable(s, "stuff:", "end", null, "\t");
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
                    Items.stuffIconIds[i] = TextUtil.parseBytes(as1[2], ",");
                    Items.stuffBuyPrices[i] = TextUtil.parseShort(as1[3]);
                    Items.stuffSellPrices[i] = TextUtil.parseShort(as1[4]);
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
    }

}
