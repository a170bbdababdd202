/**
 * Reads key/value settings from a text resource into static fields, and turns them into the SMS
 * command text for buying a shop item. load must run before buildSmsCommand, because the command
 * is built from the fields that load sets. loadExtra can be called to set extra text that mode 1
 * commands append.
 */
public final class AppConfig {

    public static String addMenu;
    public static String addMenuLink;
    public static String[] logos;
    public static short[] logoTimes;
    public static int[] logoBgColors;
    public static String aboutUs;
    private static byte mode;
    private static String[] smsCommands;
    private static String smsPrefix;
    public static String smsPhoneNum;
    public static String smsMsg;
    private static String gameId;
    public static String channelId;
    public static byte price;
    public static byte sendTimes;
    /**
     * Stays -1 until load replaces it with the maxPayTotal setting.
     */
    static int maxPayTotal = -1;
    static String extraParam;

    public static void load(String path) {
        String text;
        // If the first read gives null, the read is retried with the last four characters of path
        // removed, so "conf.txt" becomes "conf"; a path shorter than four characters makes
        // substring throw.
        if ((text = ResourceUtil.readText(path)) == null) {
            text = ResourceUtil.readText(path.substring(0, (path.length() - 4)));
        }
        addMenu = ResourceUtil.getValue(text, "addMenu");
        addMenuLink = ResourceUtil.getValue(text, "addMenuLink");
        logos = ResourceUtil.getStringArrayValue(text, "logo");
        logoTimes = ResourceUtil.getShortArrayValue(text, "logoTime");
        logoBgColors = ResourceUtil.getIntArrayValue(text, "logoBgColor");
        aboutUs = ResourceUtil.extractSection(text, "aboutus:", "aboutusEnd");
        mode = ResourceUtil.getByteValue(text, "mode");
        smsCommands = ResourceUtil.getStringArrayValue(text, "smsCommand");
        smsPrefix = ResourceUtil.getValue(text, "smsPrefix");
        smsPhoneNum = ResourceUtil.getValue(text, "smsPhoneNum");
        ResourceUtil.getByteValue(text, "smsCommandUseType");

        smsMsg = ResourceUtil.getValue(text, "smsMsg");
        gameId = ResourceUtil.getValue(text, "gameId");
        channelId = ResourceUtil.getValue(text, "channelId");
        price = ResourceUtil.getByteValue(text, "price");
        sendTimes = ResourceUtil.getByteValue(text, "sendTimes");
        maxPayTotal = ResourceUtil.getIntValue(text, "maxPayTotal");
        ResourceUtil.getValue(text, "adMsg");
        ResourceUtil.getByteValue(text, "needCount");
    }

    public static void loadExtra(String path) {
        extraParam = ResourceUtil.readText(path);
    }

    /**
     * Mode 1 joins smsPrefix, "D", gameId, channelId, GameConfig.modelNo, "S", the item code at
     * itemIndex and "00". With prefix "P", gameId "7", channelId "3", model "M" and code "05",
     * this gives "PD73MS0500". Any other mode returns the first smsCommands entry, or null if none
     * was loaded.
     */
    public static String buildSmsCommand(byte itemIndex) {
        String o = null;
        if (mode == 1) {
            String bufHead = smsPrefix;
            StringBuffer buf = new StringBuffer();
            buf.append(bufHead).append("D").append(gameId).append(channelId).append(GameConfig.modelNo).append("S");
            String oldS = buf.toString();
            o = oldS + ShopScreen.itemCodes[itemIndex] + "00";
            // Stays null unless loadExtra has read some text.
            if (extraParam != null) {
                o += extraParam;
            }
        } else {
            if (smsCommands != null) {
                o = smsCommands[0];
            }
        }

        return o;
    }
}
