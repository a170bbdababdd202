/*
 * Builds one battle enemy by id from a table parsed once from /bin/enemy.txt and shared by all
 * instances. The stats, rewards and drop lists it keeps are read by BattleScene for combat and
 * victory loot. It also paints the enemy image with a small HP bar above it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗中的一个敌人。
 *
 * 敌人表 /bin/enemy.txt（UTF-8，无 BOM，行尾 CRLF），由本类读取：
 * <pre>
 * enemy:
 * 1	山贼	/enemy/1.png	60	12	3	5	5	10	20	700,250,50	1|300	0
 * 2	毒蛇	/enemy/2.png	40	15	1	8	10	12	5	800,150,50	0	0
 * enemyEnd
 * </pre>
 * 每行一个敌人，各列以 TAB 分隔，不可留空（无则写 0）：
 * <pre>
 *  0 编号（从 1 起）
 *  1 名字
 *  2 图片（脚底居中画在站位上）
 *  3 生命  4 攻击  5 防御  6 命中  7 闪避
 *  8 经验  9 银两
 * 10 掉落装备品质的千分比“普通,精致,完美”（BattleController.rollOutcomeTier）
 * 11 掉落道具“道具编号|千分比,…”
 * 12 掉落装备“装备编号|千分比,…”
 * </pre>
 * 脚本“战斗,1,2,2”的参数就是出场敌人的编号；随机遇敌从场景表第 9 列（GameScene.encounterIds）里随机取 1 至 3 个。
 */
public final class Enemy {
    /**
     * Parsed on first construction and kept; each constructor searches the rows in order for the
     * matching id.
     */
    private static String[][] table;

    short id;
    String name;
    Image image;
    /** 0 生命，1 生命上限，2 攻击，3 防御，4 命中，5 闪避 */
    int[] stats;
    short exp;
    int money;
    short[] tierThresholds;
    /** 掉落 {编号, 千分比} */
    short[][] itemDrops;
    short[][] equipDrops;
    short x;
    short y;

    /**
     * When no row matches the id, the fields are left unset.
     */
    public Enemy(int id) {
        if (table == null) {
            table = ResourceUtil.readStringMatrixBetween(ResourceUtil.readText("/bin/enemy.txt"), "enemy:", "enemyEnd", null, "\t");
        }
        for (int i = 0; i < table.length; ++i) {
            String[] row = table[i];
            if (ResourceUtil.parseShort(row[0]) == id) {
                this.id = (short) id;
                name = row[1];
                image = ResourceCache.loadImage(row[2], 1);
                // The HP column fills both the current and the maximum HP.
                stats = new int[] { ResourceUtil.parseInt(row[3]), ResourceUtil.parseInt(row[3]), ResourceUtil.parseInt(row[4]),
                        ResourceUtil.parseInt(row[5]), ResourceUtil.parseInt(row[6]), ResourceUtil.parseInt(row[7]) };
                exp = ResourceUtil.parseShort(row[8]);
                money = ResourceUtil.parseInt(row[9]);
                tierThresholds = ResourceUtil.parseShorts(row[10], ",");
                itemDrops = parseDrops(row[11]);
                equipDrops = parseDrops(row[12]);
                return;
            }
        }
    }

    /**
     * Text such as "1|300,5|100" becomes {{1,300},{5,100}}. A plain "0" gives {{0}}, which victory
     * skips because it has no rate.
     */
    private static short[][] parseDrops(String text) {
        String[] parts = ResourceUtil.split(text, ",");
        short[][] drops = new short[parts.length][];
        for (int i = 0; i < parts.length; ++i) {
            drops[i] = ResourceUtil.parseShorts(parts[i], "|");
        }
        return drops;
    }

    /** 防御，减少所受伤害；逃跑时与我方命中相比 */
    public final int getDefenseValue() {
        return stats[3];
    }

    public final void paint(Graphics g) {
        if (stats[0] <= 0) {
            return;
        }
        // Without an image the bar goes 40 px above the feet; otherwise it goes 5 px above the
        // image top.
        int top = y - 40;
        if (image != null) {
            g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            top = y - image.getHeight();
        }
        BattleController.drawHpBar(g, stats[0], stats[1], 0, x - 10, top - 5);
    }
}
