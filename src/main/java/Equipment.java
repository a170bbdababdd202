/**
 * 装备。
 * 一个实例是玩家拥有的一件装备（在背包 GameData.bagSlots、角色身上 Role.equipped 或存档里）；
 * 静态部分是按装备编号（从 1 起，数组下标为 编号-1）的数据表和背包操作。
 *
 * 数据文件 /bin/equip.txt（与 item.txt、sk.txt 同样的写法：UTF-8，CRLF 换行，表格列用 TAB 分隔，空格子写 0）:
 *
 *   equipIconPath:                     图标图片，每行 n=图片路径,格宽,格高（n 从 1 起）
 *   1=/icon/equip.png,16,16
 *   end
 *   qualityName=普通,精致,完美          三种品质的名称（品质 1..3）
 *   qualityColor=0x1E1E1E,0x0066FF,0xCC00CC   三种品质的颜色
 *   qualityRate=50,30,20               不指定品质时三种品质出现的百分比
 *   maxLevel=9                         升级次数和锻造次数的上限
 *   equip:
 *   编号 名称 图标 部位 属性类型 属性基值 等级要求 买价 卖价 说明
 *   end
 *
 * 列：0 编号（按行序 1,2,3…）| 1 名称 | 2 图标 "图片行,帧"（都从 1 起）|
 *     3 部位 1武器 2衣服 3帽子 4鞋子 5项链 6戒指 7护手 8腰带 |
 *     4 属性类型 1攻击 2防御 3生命 4灵力 | 5 属性基值（得到时主属性在 基值..2×基值 之间）|
 *     6 穿戴所需等级 | 7 买价 | 8 卖价 | 9 说明
 *
 * 品质：1 普通（一项属性点加成）、2 精致（再加命中、闪避）、3 完美（再加生命、灵力上限）。
 */
public final class Equipment {

	/** 图标图片 {路径,格宽,格高} **/
	public static String[][] iconInfo;
	/** 每件装备的图标 {图片行,帧}，从 1 起 **/
	public static byte[][] iconIndex;
	/**
	 * All of these tables are indexed by equipment id - 1 and filled by loadData.
	 */
	public static String[] equipNames;
	/** 部位 1..8 **/
	public static byte[] types;
	/** {属性类型, 属性基值} **/
	public static short[][] attributes;
	/** 穿戴所需等级 **/
	public static byte[] requiredLevels;
	public static short[] equipBuyPrices;
	public static short[] equipSellPrices;
	public static String[] equipDetails;

	public static String[] qualityNames = { "普通", "精致", "完美" };
	public static int[] qualityColors = { 0x1E1E1E, 0x0066FF, 0xCC00CC };
	/** 品质出现的百分比 {普通,精致,完美} **/
	public static short[] bagInfo = { 50, 30, 20 };
	/**
	 * Can be replaced from the data file; getMaxLevel exposes it.
	 */
	private static byte maxLevel = 9;

	/** 装备编号 **/
	public short typeId;
	/** 品质 1..3 **/
	public byte quality;
	/** 升级等级 **/
	public byte level;
	/** 锻造次数 **/
	public byte craftCount;
	/** 能力限制，强行装备后解除 **/
	public boolean restricted = true;

	/** 主属性，按属性类型算作攻击或防御 **/
	public short attackValue;
	/** 攻击加成 **/
	public short powerValue;
	/** 防御加成 **/
	public short defenseValue;
	public short maxHpValue;
	public short maxHpExtra;
	public short mpValue;
	public short mpExtra;
	public short hitValue;
	public short evadeValue;

	/** 属性点：攻击、防御、生命、灵力 **/
	public short strength;
	public short agility;
	public short vitality;
	public short intellect;

	/** 抗性（存档中保留） **/
	public short fireRes, iceRes, windRes, poisonRes, stoneRes, darkRes, lightRes, holyRes;

	/**
	 * Loads the data tables first so that make can read attributes and types.
	 */
	public Equipment(int id) {
		loadData();
		this.typeId = (short) id;
	}

	/** 读入装备数据表（已读入则不再读） **/
	public static void loadData() {
		// attributes is assigned only after every table is filled, so this guard passes only once
		// the load has completed.
		if (attributes != null) {
			return;
		}
		String text = ResourceUtil.readText("/bin/equip.txt");
		// The four settings keep their built-in defaults when the file does not define them.
		iconInfo = ResourceUtil.readStringMatrix(text, "equipIconPath:", "end", "=");
		if (ResourceUtil.getValue(text, "qualityName") != null) {
			qualityNames = ResourceUtil.getStringArrayValue(text, "qualityName");
		}
		if (ResourceUtil.getValue(text, "qualityColor") != null) {
			qualityColors = ResourceUtil.getIntArrayValue(text, "qualityColor");
		}
		if (ResourceUtil.getValue(text, "qualityRate") != null) {
			bagInfo = ResourceUtil.getShortArrayValue(text, "qualityRate");
		}
		if (ResourceUtil.getValue(text, "maxLevel") != null) {
			maxLevel = ResourceUtil.getByteValue(text, "maxLevel");
		}
		String[][] rows = ResourceUtil.readStringMatrixBetween(text, "equip:", "end", null, "\t");
		// A missing equip section leaves every table with zero length.
		int count = rows != null ? rows.length : 0;
		equipNames = new String[count];
		iconIndex = new byte[count][];
		types = new byte[count];
		short[][] table = new short[count][];
		requiredLevels = new byte[count];
		equipBuyPrices = new short[count];
		equipSellPrices = new short[count];
		equipDetails = new String[count];
		for (int i = 0; i < count; i++) {
			String[] row = rows[i];
			equipNames[i] = row[1];
			iconIndex[i] = ResourceUtil.parseBytes(row[2], ",");
			types[i] = ResourceUtil.parseByte(row[3]);
			table[i] = new short[] { ResourceUtil.parseShort(row[4]), ResourceUtil.parseShort(row[5]) };
			requiredLevels[i] = ResourceUtil.parseByte(row[6]);
			equipBuyPrices[i] = ResourceUtil.parseShort(row[7]);
			equipSellPrices[i] = ResourceUtil.parseShort(row[8]);
			equipDetails[i] = row[9];
		}
		attributes = table;
	}

	public static int getMaxLevel() {
		return maxLevel;
	}

	/** 品质名称，放在装备名前；品质未定时为空 **/
	public static String qualityPrefix(int quality) {
		// Quality 0 or out-of-range values give an empty prefix, so the name prints alone.
		if (quality < 1 || quality > qualityNames.length) {
			return "";
		}
		return qualityNames[quality - 1];
	}

	/** 宝箱里装备的品质代码 → 品质；0 表示随机 **/
	public static int attributeOf(int code) {
		// Codes 1 to 3 pass through unchanged; any other code becomes 0, which make treats as a
		// random quality.
		if (code < 1 || code > 3) {
			return 0;
		}
		return code;
	}

	/** 随机一个品质 **/
	private static byte rollQuality() {
		// With rates 50,30,20, rolls 1 to 50 give quality 1, 51 to 80 give 2, and the rest give 3.
		int roll = GameData.randomRange(GameCanvas.random, 1, 100);
		if (roll <= bagInfo[0]) {
			return 1;
		}
		if (roll <= bagInfo[0] + bagInfo[1]) {
			return 2;
		}
		return 3;
	}

	/** 做一件新装备，品质 <= 0 时随机品质，并按品质随机属性 **/
	private static Equipment make(int id, int quality) {
		Equipment e = new Equipment(id);
		e.quality = quality > 0 ? (byte) quality : rollQuality();
		// Qualities above 3 are clamped here, as the bonus rules stop at 3.
		if (e.quality > 3) {
			e.quality = 3;
		}
		short base = attributes[id - 1][1];
		e.attackValue = (short) GameData.randomRange(GameCanvas.random, base, base * 2);
		if (attributes[id - 1][0] == 3) {
			e.maxHpValue = e.attackValue;
		} else if (attributes[id - 1][0] == 4) {
			e.mpValue = e.attackValue;
		}
		for (int i = 0; i < e.quality; i++) {
			// Each roll is 1 to 2 + quality points into one of the four attributes, picked at
			// random, so one attribute can get several rolls.
			short points = (short) GameData.randomRange(GameCanvas.random, 1, 2 + e.quality);
			switch (GameData.randomRange(GameCanvas.random, 0, 3)) {
				case 0: e.strength += points; break;
				case 1: e.agility += points; break;
				case 2: e.vitality += points; break;
				default: e.intellect += points; break;
			}
		}
		if (e.quality >= 2) {
			e.hitValue = (short) GameData.randomRange(GameCanvas.random, 1, 5);
			e.evadeValue = (short) GameData.randomRange(GameCanvas.random, 1, 5);
		}
		if (e.quality >= 3) {
			e.maxHpValue += (short) GameData.randomRange(GameCanvas.random, 10, 30);
			e.mpValue += (short) GameData.randomRange(GameCanvas.random, 5, 15);
		}
		return e;
	}

	/** 得到一件装备：做出来放进背包（按部位分格），并返回它；品质 <= 0 时随机 **/
	public static Equipment addEquipment(int id, int quality) {
		loadData();
		Equipment e = make(id, quality);
		if (GameData.bagSlots == null) {
			GameData.bagSlots = new Equipment[8][];
		}
		int slot = types[id - 1] - 1;
		GameData.bagSlots[slot] = appendEquip(GameData.bagSlots[slot], e);
		return e;
	}

	/** 把一件装备放回背包中它部位的那一格 **/
	public static void release(Equipment e) {
		if (e == null) {
			return;
		}
		int slot = types[e.typeId - 1] - 1;
		GameData.bagSlots[slot] = appendEquip(GameData.bagSlots[slot], e);
	}

	/**
	 * Always builds a new array one longer, so callers must store the returned array.
	 */
	public static Equipment[] appendEquip(Equipment[] list, Equipment e) {
		Equipment[] result;
		if (list == null) {
			result = new Equipment[1];
		} else {
			result = new Equipment[list.length + 1];
			System.arraycopy(list, 0, result, 0, list.length);
		}
		result[result.length - 1] = e;
		return result;
	}

	/** 去掉第 index 件；去空了返回 null **/
	public static Equipment[] removeAt(Equipment[] list, int index) {
		if (list == null || index < 0 || index >= list.length) {
			return list;
		}
		if (list.length == 1) {
			return null;
		}
		Equipment[] result = new Equipment[list.length - 1];
		System.arraycopy(list, 0, result, 0, index);
		System.arraycopy(list, index + 1, result, index, list.length - index - 1);
		return result;
	}

	/** gameSet.txt 的 bag: 行 {编号,品质} → 按部位分成 8 格的背包 **/
	public static Equipment[][] fromBagData(short[][] rows) {
		loadData();
		Equipment[][] bag = new Equipment[8][];
		for (int i = 0; rows != null && i < rows.length; i++) {
			if (rows[i] == null || rows[i][0] <= 0) {
				continue;
			}
			Equipment e = make(rows[i][0], rows[i].length > 1 ? rows[i][1] : 0);
			int slot = types[e.typeId - 1] - 1;
			bag[slot] = appendEquip(bag[slot], e);
		}
		return bag;
	}

	/** team.txt 的 equip: / equipRank: → 角色身上的装备，下标为部位；编号 0 为空 **/
	public static Equipment[] createSet(short[] ids, byte[] ranks) {
		if (ids == null) {
			return null;
		}
		loadData();
		Equipment[] set = new Equipment[8];
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] <= 0) {
				continue;
			}
			Equipment e = make(ids[i], ranks != null && i < ranks.length ? ranks[i] : 0);
			set[types[ids[i] - 1] - 1] = e;
		}
		return set;
	}

	/** 角色的等级是否达到装备的要求 **/
	public static boolean canEquip(Role role, Equipment e) {
		return role.stats[0] >= requiredLevels[e.typeId - 1];
	}

	/** 背包和队员身上品质不低于 minQuality（0 为任意）的 id 号装备是否有 count 件 **/
	public static boolean hasEquipment(int id, int count, byte minQuality) {
		int total = 0;
		for (int i = 0; GameData.bagSlots != null && i < GameData.bagSlots.length; i++) {
			for (int j = 0; GameData.bagSlots[i] != null && j < GameData.bagSlots[i].length; j++) {
				Equipment e = GameData.bagSlots[i][j];
				if (e != null && e.typeId == id && e.quality >= minQuality) {
					total++;
				}
			}
		}
		for (int i = 0; GameData.members != null && i < GameData.members.length; i++) {
			Equipment[] worn = ((Role) GameData.members[i]).equipped;
			for (int j = 0; worn != null && j < worn.length; j++) {
				if (worn[j] != null && worn[j].typeId == id && worn[j].quality >= minQuality) {
					total++;
				}
			}
		}
		return total >= count;
	}

	/** 攻击属性点 **/
	public int getAttack() {
		return this.strength;
	}

	/** 防御属性点 **/
	public int getDefense() {
		return this.agility;
	}

	/** 生命属性点 **/
	public int getSpeed() {
		return this.vitality;
	}

	/** 灵力属性点 **/
	public int getMagic() {
		return this.intellect;
	}

	/** 提示栏里的说明，"|" 分行 **/
	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		sb.append(qualityPrefix(this.quality)).append(equipNames[this.typeId - 1]);
		if (this.level > 0) {
			sb.append(" +").append(this.level);
		}
		short kind = attributes[this.typeId - 1][0];
		int attack = this.powerValue + (kind == 1 ? this.attackValue : 0);
		int defense = this.defenseValue + (kind == 2 ? this.attackValue : 0);
		int hp = this.maxHpValue + this.maxHpExtra;
		int mp = this.mpValue + this.mpExtra;
		StringBuffer stats = new StringBuffer();
		appendStat(stats, "攻击力", attack);
		appendStat(stats, "防御力", defense);
		appendStat(stats, "生命上限", hp);
		appendStat(stats, "灵力上限", mp);
		appendStat(stats, "命中", this.hitValue);
		appendStat(stats, "闪避", this.evadeValue);
		appendStat(stats, "攻击", this.strength);
		appendStat(stats, "防御", this.agility);
		appendStat(stats, "生命", this.vitality);
		appendStat(stats, "灵力", this.intellect);
		if (stats.length() > 0) {
			sb.append("|").append(stats.toString());
		}
		if (this.restricted && requiredLevels[this.typeId - 1] > 0) {
			sb.append("|等级要求：").append(requiredLevels[this.typeId - 1]);
		}
		sb.append("|").append(equipDetails[this.typeId - 1]);
		return sb.toString();
	}

	/**
	 * Zero values are left out. Positive values get a '+', and negative ones keep their own minus
	 * sign.
	 */
	private static void appendStat(StringBuffer sb, String label, int value) {
		if (value != 0) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(label).append(value > 0 ? "+" : "").append(value);
		}
	}
}
