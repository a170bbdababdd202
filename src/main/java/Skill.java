/**
 * Represents one skill a Role has learned, plus the shared skill table that skills are built from.
 * loadSkillTable parses that table once from a text resource into parallel static arrays indexed
 * by skill id minus one, and every constructor with an id calls it before reading those arrays.
 * Creating a skill through addSkill or loadSkills, and raising it through upgrade, runs
 * applyEffect. applyEffect picks an effect by skill name and can change fields of this skill and
 * of the role's other skills of the same element. computeDamageValue, computeHealValue and
 * computeMpCost turn a level and the role's stats into numbers using per-level coefficient pairs,
 * and describe renders those numbers, with a next-level preview, as '|'-separated text.
 */
public class Skill {
   byte skillId;		//             技能ID
   byte level;    //                技能级别
   byte maxLevel;       //          技能最高级别
   byte element;//                   所属五行
   byte cooldownLeft;
   String skillName;

   /**
    * Copied from the table at construction; the value 3 is resolved against the current level by
    * resolveTargetType and getTargetTypeName.
    */
   byte targetType;
   /**
    * When 1, flatBonus and elementBonus are added in computeHealValue; when 0, in
    * computeDamageValue, so each bonus feeds exactly one of the two results.
    */
   byte bonusOnHeal;	// 加成生效
   /**
    * Set only on the first application: 5 for the fixed element skills, or 1% or 2% of total
    * attack for the two percentage groups in applyEffect.
    */
   short flatBonus;	// 常时属性加成
   /**
    * swordBuff, stanceBuff, poisonBuff and iceBuff are each set to 15 by one named skill on its
    * first application and are not changed by later upgrades.
    */
   short swordBuff;
   short stanceBuff;
   short poisonBuff;
   short iceBuff;
   short maxMpBuff;
   short maxHpBuff;
   /**
    * Accumulated from other skills: each application of an element-boosting skill adds to this
    * field on every skill in role.skills whose element matches, including the applying skill once
    * it is in that array.
    */
   short elementBonus;
   /**
    * Each upgrade of the matching buff skill adds 5 here, so after n upgrades the counter is 5n.
    */
   short swordCounter;
   short stanceCounter;
   short serpentCounter;
   short iceCounter;
   short maxMpCounter;
   short maxHpCounter;
   /**
    * Recomputed on every application from total attack minus its own previous value; the trace is
    * at the defenseBoost line in applyEffect.
    */
   int fireDamage;	// 火系剑法额外伤害
   /**
    * Grows by 100 per application, the first included, so it equals 100 times the level.
    */
   int spiritBoost;	// 傲雪啸风总灵力加成
   /**
    * Recomputed like fireDamage, but from total defense.
    */
   int defenseBoost;	// 天山折梅手总防御加成
   int lifeBoost;	// 灵蛇出洞总生命加成
   
   /**
    * The static tables below are parallel arrays filled by loadSkillTable; entry i describes the
    * skill whose id is i + 1.
    */
   static String[] skillNames;
   static String[] skillDescriptions;
   /**
    * Rows from the skillIconPath section of the resource, each split on '='.
    */
   static String[][] skillIconPaths;
   /**
    * Read from the fillcolor key of the same resource text.
    */
   static int[] screenColors;	// 技能全屏填充色
   /**
    * Per-skill list of icon numbers, parsed from a comma-separated column.
    */
   static byte[][] skillIconIds;
   
   private static byte[] skillElements;
   private static byte[] skillMaxLevels;
   
   // 技能属性系数，两个一组
   static short[][] skillCoefficients;
   /**
    * skillCoefficients pairs are (base, per level) for a percent, a flat amount, and a chance or
    * duration; skillCostCoefficients holds a base and per-level percent of max MP, then a flat and
    * per-level flat MP cost.
    */
   static short[][] skillCostCoefficients;
   
  static byte[] skillRequiredLevels;//    此职业获得此技能等级要求
  static byte[] skillUnlockCosts;   //    此职业获得此技能所需技能点数
   static byte[] skillRanges;//           适用范围
   private static byte[] skillTargetTypes;//       目标类型(1:单体、2:全体、3:神秘)
   
   static byte[] skillCooldowns;//        技能冷却时间

   // 实例化产生一个新的技能，参数是ID
   public Skill(final int id){
      // Builds a level-1 skill without running applyEffect; id must be between 1 and the table's
      // row count, or the array lookups throw.
      this.skillId = (byte)id;
      this.level = 1;
      // Must run before the lookups below, because they read the static tables this call fills on
      // first use.
      loadSkillTable();
      this.skillName = skillNames[id-1];
      this.maxLevel = skillMaxLevels[id-1];
      this.element = skillElements[id-1];
      this.targetType = skillTargetTypes[id-1];
   }

   // 创建技能并立即对角色role应用技能效果
   private Skill(final int id,final Role role){
      // Same setup as the public constructor, then applies the effect with firstTime true; callers
      // append the skill afterwards, so it is not yet in role.skills while its own effect runs.
      this.skillId = (byte)id;
      this.level = 1;
      loadSkillTable();
      this.skillName = skillNames[id-1];
      this.maxLevel = skillMaxLevels[id-1];
      this.element = skillElements[id-1];
      this.targetType = skillTargetTypes[id-1];
      this.bonusOnHeal = 0;
      applyEffect(role,true);
   }

   /**
    * True once level reaches the table maximum; because the test is >=, a level pushed past the
    * maximum still counts as maximum.
    */
   public final boolean isMaxLevel()
   {
      return this.reachesMaxLevel(this.level);
   }

   /**
    * Shared by isMaxLevel and by describe's preview, which asks whether level + 1 would be the top
    * level.
    */
   private boolean reachesMaxLevel(final int lv)
   {
      return lv >= this.maxLevel;
   }

  // 参数save表示升级后是否需要保存GameData
  public final void upgrade(final Role role, final boolean save) {
    // 升级
    this.level++;
    // Must follow the increment, because applyEffect reads level; firstTime false selects the
    // upgrade path, for example adding 5 to a counter instead of setting a buff to 15.
    applyEffect(role, false);
    // Persists every member's state through GameData; with false, nothing is saved here.
    if (save) {
      GameData.saveMemberStates(GameData.members);
    }
  }

  /**
   * @param role
   *            施展技能的主体；
   * @param firstTime
   *            是否为创建技能时的首次应用；
   */
  private void applyEffect(final Role role, final boolean firstTime) {
    int i;
    byte lv;
    final String name = skillNames[(skillId - 1)];
    // The four fixed element skills add 5 to the elementBonus of each same-element skill on every
    // application.
    if (name.equals("火云杀")) {
      i = 0;
      while ((role.skills != null)
          && (i < role.skills.length)) {
        if (role.skills[i].element == element) {
          role.skills[i].elementBonus += 5;
        }
        i++;
      }
      // Only the first application sets flatBonus, so it stays 5 after upgrades while elementBonus
      // keeps growing.
      if (firstTime) {
        flatBonus = 5;
      }
    } 
    else 
    if (name.equals("冰心诀")) {
      i = 0;
      while ((role.skills != null)
          && (i < role.skills.length)) {
        if (role.skills[i].element == element) {
          role.skills[i].elementBonus += 5;
        }
        i++;
      }
      if (firstTime) {
        // Routes this skill's bonuses into healing instead of damage.
        bonusOnHeal = 1;
        flatBonus = 5;
      }
    } 
    else 
    if (name.equals("暴菊梨花")) {
      i = 0;
      while ((role.skills != null)
          && (i < role.skills.length)) {
        if (role.skills[i].element == element) {
          role.skills[i].elementBonus += 5;
        }
        i++;
      }
      if (firstTime) {
        flatBonus = 5;
      }
    } 
    else 
    if (name.equals("毒砂掌")) {
      i = 0;
      while ((role.skills != null)
          && (i < role.skills.length)) {
        if (role.skills[i].element == element) {
          role.skills[i].elementBonus += 5;
        }
        i++;
      }
      if (firstTime) {
        flatBonus = 5;
      }
    } 
    else 
    if (name.equals("天地无极")||name.equals("沧海明月")||name.equals("三环套月")||name.equals("毒刃穿心")) {
      i = 0;
      lv = level;
      while ((role.skills != null)
          && (i < role.skills.length)) {
        if (role.skills[i].element == element) {
          final Skill other = role.skills[i];
          final short oldBonus = other.elementBonus;
          final byte otherLevel = role.skills[i].level;
          final byte rate = 1;
          // Multiplying before dividing keeps precision, but small products still truncate to 0:
          // 30 * 3 / 100 = 0.
          other.elementBonus = ((short) (oldBonus + computeDamageValue(role,
              otherLevel, false) * (lv * rate) / 100));
        }
        i++;
      }
      // Only at creation, so after upgrades flatBonus keeps the value taken from attack at that
      // time.
      if (firstTime) {
      	if (name.equals("沧海明月")) {
          bonusOnHeal = 1;
        }
        // 1% of total attack, truncated: 1234 gives 12.
        flatBonus = ((short) (role.getAttackTotal() / 100));
      }
    } 
    else 
    if (name.equals("凤舞九天")||name.equals("冰心雪骨")||name.equals("绝命弑血")||name.equals("悲魔血光")) {
      i = 0;
      lv = level;
      while ((role.skills != null)
          && (i < role.skills.length)) {
        if (role.skills[i].element == element) {
          final Skill other = role.skills[i];
          final short oldBonus = other.elementBonus;
          final byte otherLevel = role.skills[i].level;
          final byte rate = 2;
          other.elementBonus = ((short) (oldBonus + computeDamageValue(role,
              otherLevel, false) * (lv * rate) / 100));
        }
        i++;
      }
      
      if (firstTime) {
      	if (name.equals("冰心雪骨")) {
          bonusOnHeal = 1;
        }
        // The shift doubles attack before dividing, giving 2%: 1234 gives 2468 / 100 = 24.
        flatBonus = ((short) ((role.getAttackTotal() << 1) / 100));
      }
    }
    else
    if (name.equals("万剑归宗")) {
      // Buff skills set a buff to 15 once; each upgrade adds 5 to a separate counter instead of
      // changing the buff.
      if (firstTime) {
        swordBuff = 15;
      } else {
        swordCounter += 5;
      }
    } else if (name.equals("沐浴春雪")) {
      if (firstTime) {
        bonusOnHeal = 1;
        iceBuff = 15;
      } else {
        iceCounter += 5;
      }
    } else if (name.equals("玄武八卦")) {
      if (firstTime) {
        stanceBuff = 15;
      } else {
        stanceCounter += 5;
      }
    } else if (name.equals("化蛇玄阴")) {
      if (firstTime) {
        poisonBuff = 15;
      } else {
        serpentCounter += 5;
      }
    } else if (name.equals("焚天剑法")) {
      // 焚天剑法额外伤害为总攻击的（等级*3）%
      fireDamage = (role.getAttackTotal() - fireDamage) * (level * 3) / 100;
    } else if (name.equals("傲雪啸风")) {
      // Adds 100 per application, the first included, matching the 100 * level shown by describe.
      spiritBoost += 100;
    } else if (name.equals("天山折梅手")) {
      // Subtracts the stored boost before taking level * 3 percent, as fireDamage does. With a
      // total of 1000, level 1 gives 1000 * 3 / 100 = 30, and level 2 then gives (1000 - 30) * 6 /
      // 100 = 58.
      defenseBoost = ((role.getDefenseTotal() - defenseBoost) * (level * 3) / 100);
    } else if (name.equals("灵蛇出洞")) {
      lifeBoost += 100;
    }
  }

   /**
    * Does nothing once skillNames is non-null, so repeated calls from constructors and lookups
    * parse the resource only once.
    */
   public static void loadSkillTable(){
		 if (skillNames == null){
		 	String text = ResourceUtil.readText("/bin/sk.txt");
		 	// Icon paths and fill colours come from their own sections of the same text, before
		 	// the skill rows are read.
		 	skillIconPaths = ResourceUtil.readStringMatrix(text, "skillIconPath:", "end", "=");
		 	screenColors = ResourceUtil.getIntArrayValue(text, "fillcolor");
			// Each row between 'skill:' and 'end' is split on tabs; column 0 is not read, and
			// columns 1 to 12 fill one entry of each table.
			String[][] rows = ResourceUtil.readStringMatrixBetween(text, "skill:", "end", null, "\t");
			
			// The row count sizes every table, and row order defines the ids, with row i being id
			// i + 1.
			short count = (short)rows.length;
      skillNames = new String[count];
      skillIconIds = new byte[count][];
      skillRequiredLevels = new byte[count];
      skillCooldowns = new byte[count];
      skillMaxLevels = new byte[count];
      skillRanges = new byte[count];
      skillElements = new byte[count];
      skillTargetTypes = new byte[count];
      skillUnlockCosts = new byte[count];
      skillCoefficients = new short[count][];
      skillCostCoefficients = new short[count][];
      skillDescriptions = new String[count];

			for (int i=0; i < rows.length; i++){
				String[] row = rows[i];

	      // The name in column 1 is what applyEffect, describe and getTargetTypeName match
	      // against, so changing it in the resource changes which branch the skill takes.
	      skillNames[i] = row[1];
	      skillIconIds[i] = ResourceUtil.parseBytes(row[2],",");
	      skillRequiredLevels[i] = ResourceUtil.parseByte(row[3]);
	      skillCooldowns[i] = ResourceUtil.parseByte(row[4]);
	      skillMaxLevels[i] = ResourceUtil.parseByte(row[5]);
	      skillRanges[i] = ResourceUtil.parseByte(row[6]);
	      skillElements[i]  = ResourceUtil.parseByte(row[7]);
	      skillTargetTypes[i] = ResourceUtil.parseByte(row[8]); 
	      skillUnlockCosts[i] = ResourceUtil.parseByte(row[9]);
	      // Lists can differ in length; describe reads up to index 5 for some skills, and the
	      // compute methods read up to index 3.
	      skillCoefficients[i] = ResourceUtil.parseShorts(row[10],",");
	      skillCostCoefficients[i] = ResourceUtil.parseShorts(row[11],",");
	      skillDescriptions[i] = row[12];
			}
		}
  }
  
   
   
   /**
    * Uses the instance's type when a skill is given, and otherwise the table entry for id, which
    * requires loadSkillTable to have run. Type 3 becomes 2 only for a given skill at its maximum
    * level; with no skill, it always becomes 1.
    */
   static public byte resolveTargetType(Skill skill, int id) {
      final byte type = skill != null ? skill.targetType : skillTargetTypes[id - 1];
      if (type == 3) {
        return (skill != null && skill.isMaxLevel()) ? (byte) 2 : 1;
      } else {
        return type;
      }
  }
     
  /**
   * 获取技能范围的名字。
   * 
   * @param desc 是否用于技能描述；
   * */
   public final String getTargetTypeName(final boolean desc) {
      String ret = "null";
      if (skillName.equals("冰心雪骨")) {
        ret = "自身";
      } else {
        switch (targetType) {
            case 1:
                ret = "单体";
                break;

            case 2:
                ret = "全体";
                break;

            case 3:
            	if (desc) {
            		// In descriptions, type 3 shows the scope that applies now and, below the
            		// maximum, notes that it widens at the top level.
            		ret = (isMaxLevel()) ? "全体" : "单体，顶级后升级为全体";
            	} else {
                	ret = "神秘";
            	}
                break;
                
            default:
                break;
      	}
      }
      return ret;
  }

   /**
    * Maps element codes 1 to 4 to text; any other code yields the literal string "null", which
    * then appears in descriptions.
    */
   private String getElementName() {
      String ret = "null";
      switch (this.element) {
          case 1:	ret = "火系";	  break;
         	case 2: ret = "冰系"; 	  break;
          case 3: ret = "土系"; 	  break;
          case 4: ret = "木系"; 	  break;
          default: break;
      }
      return ret;
   }

  /**
   * Wraps the detailed description at the given width in a RichText with a fixed colour value.
   */
  public final RichText createItem(final Role role, final int width,
      final boolean flag) {
    return new RichText(describe(role, true), width, 1973790);
  }

  /**
   * Builds '|'-separated segments: a header, effect lines chosen by skill name, an optional
   * next-level preview and the upgrade cost. detailed switches the inline separator from a space
   * to a full-width comma and enables the preview and upgrade lines; a name with no branch gets
   * only the header and the upgrade line.
   */
  public final String describe(final Role role, final boolean detailed) {
    String split = " ";
    if (detailed) {
      split = "，";
    }
    final StringBuffer sb = new StringBuffer();
    sb.append(skillName);
    sb.append("【" + getElementName() + "】" + split);
    sb.append(level + "级");
    if (isMaxLevel()) {
      sb.append("（已达顶级）");
    }
    sb.append(split + skillDescriptions[skillId - 1]);
    // The trailing '|' closes the header segment before the effect lines.
    sb.append("[" + getTargetTypeName(true) + "]|");

		final String name = skillName;
    if (name.equals("火云杀")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(5*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      // The preview appears only when detailed and below the maximum, and recomputes each figure
      // at level + 1, cast to byte for the compute methods.
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(5*(level+1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("焚天剑法")) {
      sb.append("提升总攻击").append(3*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      // The chance comes from pair 4 and 5: with 10 and 2 at level 3, it reads 10 + 2 * 3 = 16%.
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level)
              + "%几率出现灼烧效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("提升总攻击").append(3*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现灼烧效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("天地无极")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(1*level).append("%");
      sb.append(split + "提升攻击"
              + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level) + "%");
      // The flat line is printed only when the flat pair gives a positive amount, so a zero or
      // negative total is omitted.
      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
              * level > 0) {
        sb.append(split
                + "附加提升"
                + (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
                        * level) + "点攻击");
      }
      // Duration in rounds uses pair 4 and 5, the same pair that other skills use for a chance.
      sb.append(split + "持续"
              + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                      * level) + "个回合");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(1*(level+1)).append("%");
	      sb.append(split + "提升攻击"
	              + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
	                      * (level + 1)) + "%");
	      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
	              * (level + 1) > 0) {
	        sb.append(split
	                + "附加提升"
	                + (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
	                        * (level + 1)) + "点攻击");
	      }
	      sb.append(split + "持续"
	              + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
	                      * (level + 1)) + "个回合");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte) (level + 1)));
      }
    } else if (name.equals("万剑归宗")) {
      // The attribute gain is fixed in code as 10 + 5 per level, 25 at level 3, and does not
      // depend on the table.
      sb.append("增加火属性").append((10 + 5 * level));
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现灼烧效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加火属性").append((10 + 5 * (level + 1)));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现灼烧效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("凤舞九天")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(2*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现灼烧效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(2*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现灼烧效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("冰心诀")) {
      sb.append("增加" + getElementName()).append("恢复及伤害效果").append(5*level);
      sb.append(split + "为目标恢复生命")
              .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level) + "%");
      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
              * level > 0) {
        sb.append(split + "附加恢复生命").append(
                (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
                        * level) + "点");
      }
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("恢复及伤害效果").append(5*(level+1));
	      sb.append(split + "为目标恢复生命")
	              .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
	                      * (level + 1)) + "%");
	      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
	              * (level + 1) > 0) {
	        sb.append(split + "附加恢复生命").append(
	                (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
	                        * (level + 1)) + "点");
	      }
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte) (level + 1)));
      }
    } else if (name.equals("沧海明月")) {
      sb.append("增加" + getElementName()).append("恢复及伤害效果").append(1*level).append("%");
      sb.append(split + "为全队队员各恢复生命")
              .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level) + "%");
      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
              * level > 0) {
        sb.append(split + "附加恢复生命").append(
                (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
                        * level) + "点");
      }
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("恢复及伤害效果").append(1*(level+1)).append("%");
      	sb.append(split + "为全队队员各恢复生命")
              .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * (level + 1)) + "%");
	      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
	              * (level + 1) > 0) {
	        sb.append(split + "附加恢复生命").append(
	                (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
	                        * (level + 1)) + "点");
	      }
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte) (level + 1)));
      }
    } else if (name.equals("冰心雪骨")) {
      sb.append("增加" + getElementName()).append("恢复及伤害效果").append(2*level).append("%");
      // The conversion percent comes from pair 0 and 1, and the duration from pair 4 and 5.
      sb.append(
              split + "每回合转化" + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level)).append(
                      "%灵力为生命,持续"
                              + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                                      * level) + "回合");
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("恢复及伤害效果").append(2*(level+1)).append("%");
        sb.append(
                split + "每回合转化"
                        + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                                * (level + 1)) ).append(
                        "%灵力为生命,持续"
                                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                                        * (level + 1)) + "回合");
      }
    } else if (name.equals("沐浴春雪")) {
      int points = 10 + 5 * level;
      sb.append("增加冰属性").append(points);
      sb.append(split + "减去一切负面状态");
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
      	points = 10 + 5 * (level + 1);
        sb.append("增加冰属性").append(points);
        sb.append(split + "减去一切负面状态");
      }
    } else if (name.equals("傲雪啸风")) {
      sb.append("提升总灵力").append(100*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("提升总灵力").append(100 * (level + 1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("暴菊梨花")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(5*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现麻痹效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(5*(level+1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现麻痹效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("天山折梅手")) {
      sb.append("提升总防御").append(3*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("提升总防御").append(3*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("三环套月")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(1*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现爆击效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(1*(level+1)).append("%");
      	sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现爆击效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("玄武八卦")) {
      // The scope text is empty below the maximum and names the whole party at it.
      String scope = "";
      if (isMaxLevel())
        scope = "全体队员";
      sb.append("增加土属性").append((10 + 5 * level));
      sb.append(split + "提高"+scope+"防御")
              .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level) + "%");
      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
              * level > 0) {
        sb.append(split + "附加提高"+scope+"防御").append(
                (skillCoefficients[skillId-1][2] + skillCoefficients[skillId-1][3]*level) + "点");
      }
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
      	// The preview names the party when the next level would be the maximum: with a maximum of
      	// 5 at level 4, the current line has no scope and the preview has 全体队员.
      	if (reachesMaxLevel(level + 1)) {
          scope = "全体队员";
        }
        sb.append("|下一级:|");
      	sb.append("增加土属性").append((10 + 5 * (level + 1)));
        sb.append(split + "提高"+scope+"防御")
                .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                        * (level + 1)) + "%");
        if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
                * (level + 1) > 0) {
          sb.append(split + "附加提高"+scope+"防御").append(
                  (skillCoefficients[skillId-1][2] + skillCoefficients[skillId-1][3]*(level+1)) + "点");
        }
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("绝命弑血")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(2*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现爆击效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(2*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现爆击效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("毒砂掌")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(5*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现中毒效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(5*(level+1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现中毒效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("毒刃穿心")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(1*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现中毒效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(1*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现中毒效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("悲魔血光")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(2*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现吸血效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(2*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现吸血效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("灵蛇出洞")) {
      sb.append("提升总生命").append(100*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现中毒效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("提升总生命").append(100 * (level + 1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现中毒效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (name.equals("化蛇玄阴")) {
      // Uses the same scope rule as 玄武八卦.
      String scope = "";
      if (isMaxLevel())
        scope = "全体队员";
      sb.append("增加木属性").append((10 + 5 * level));
      sb.append(split + "提升"+scope+"生命上限")
              .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level) + "%");
      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
              * level > 0) {
        sb.append(split + "附加提升"+scope+"生命上限").append(
                (skillCoefficients[skillId-1][2] + skillCoefficients[skillId-1][3]*level) + "点");
      }
      sb.append(split 
      			+ "持续" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) + "个回合");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (detailed && !isMaxLevel()) { // 技能预览
      	if (reachesMaxLevel(level + 1)) {
          scope = "全体队员";
        }
      	sb.append("|下一级:|");
      	sb.append("增加木属性").append((10 + 5 * (level + 1)));
        sb.append(split + "提升"+scope+"生命上限")
                .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                        * (level + 1)) + "%");
        if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
                * (level + 1) > 0) {
          sb.append(split + "附加提升"+scope+"生命上限").append(
                  (skillCoefficients[skillId-1][2] + skillCoefficients[skillId-1][3]*(level+1)) + "点");
        }
        sb.append(split 
        			+ "持续" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * (level + 1)) + "个回合");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    }
    // The shown cost is level + 1 skill points, so moving from level 3 costs 4.
    if (detailed && !isMaxLevel()) {
      sb.append("|升级条件：| 升级需消耗" + (level + 1) + "个技能点");
    }
    return sb.toString();
  }

  // 等级为lv时消耗的灵力
  public final short computeMpCost(final Role role, final byte lv) {
    final String name = skillName;
    short cost;
    if (name.equals("冰心雪骨")) {
      cost = (short) (0 + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1] * lv)
              * (role.getMaxMp()) / 100);
      cost = (short) (cost + skillCoefficients[skillId - 1][2]);
      // The compound assignment narrows the int sum back to short without a check, so large totals
      // wrap.
      cost += (skillCoefficients[skillId - 1][3] * lv);
    } else {
      cost = (short) (0 + (skillCostCoefficients[skillId - 1][0] + skillCostCoefficients[skillId - 1][1] * lv)
              * (role.getMaxMp()) / 100);
      cost = (short) (cost + skillCostCoefficients[skillId - 1][2]);
      cost += (skillCostCoefficients[skillId - 1][3] * lv);
    }
    return cost;
  }

  // 等级为lv申请的攻击
  public final int getDamage(final Role role, final byte lv) {
    // Supplies the attack figures in describe, at the current or the next level.
    return computeDamageValue(role, lv, false);
  }

  // 等级为lv的计算出的值
  public final int computeDamageValue(final Role role, final byte lv, final boolean action) {
    int value;
    value = 0 + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1] * lv)
            * (role.calcPower()) / 100;
    // 伤害固定值
    value = value + skillCoefficients[skillId - 1][2];
    value += (skillCoefficients[skillId - 1][3] * lv);
    if (bonusOnHeal == 0) {

      value += flatBonus;
      value += elementBonus;

    }
    return value;
  }

  /**
   * Mirrors computeDamageValue, but uses the current level and role.calcMaxHp(true) in place of lv
   * and calcPower, and adds the bonuses only when bonusOnHeal is 1.
   */
  public final int computeHealValue(final Role role) {
    int value = 0;
    value = 0 + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1] * (this.level))
            * (role.calcMaxHp(true)) / 100;
    // 伤害固定值
    value = value + skillCoefficients[skillId - 1][2];
    value += (skillCoefficients[skillId - 1][3] * this.level);
    if (bonusOnHeal == 1) {
      value += flatBonus;
      value += elementBonus;
    }
    return value;
  }
  
   	// 装备若干个技能
  public static void loadSkills(final Role role, final int[] skillIds) {
  	// A null id array adds nothing. Unlike addSkill, this does not check for duplicates. Each
  	// skill applies its effect before it is appended, so later skills in the list see earlier ones
  	// in role.skills.
  	for (int i = 0; skillIds != null && i < skillIds.length; ++i) {
  		role.skills = appendSkill(role.skills, new Skill(skillIds[i], role));
  	}
  }
  
  // 遍历查找装备的技能，返回-1代表null或未找到
  public static short indexOfSkill(final Skill[] skills, final int id) {
  	// Returns the first index whose skillId equals id, skipping null slots; a null array or no
  	// match gives -1.
  	for (int i = 0; skills != null && i < skills.length; ++i) {
  		if (skills[i] != null && skills[i].skillId == id) {
  			return (short) i;
  		}
  	}
  	return -1;
  }
  
  public static void addSkill(final Role role, int id) {
  	// Adding an id the role already has does nothing, so its effect is not applied a second time.
  	if (indexOfSkill(role.skills, id) < 0) {
	  	Skill skill = new Skill(id, role);
	  	role.skills = appendSkill(role.skills, skill);
  	}
  }
  
  public static void removeSkill(final Role role, int id) {
  	// Entries after the index shift left inside the existing array, then a copy one entry shorter
  	// replaces role.skills. None of the effects the skill applied are reversed.
  	short index = indexOfSkill(role.skills, id);
  	if (index >= 0) {	// 未找到时不处理，否则会造成数组越界异常
  		Skill[] skills = role.skills;
  		Skill[] remaining;
  		if (skills != null && skills.length == 1) {
  			remaining = null;	// 只有1个元素时，移除后为null
  		} else {
  			for (int i = index; i < skills.length - 1; ++i) {
	  			skills[i] = skills[i + 1];
  			}
  			remaining = new Skill[skills.length - 1];
  			System.arraycopy(skills, 0, remaining, 0, skills.length - 1);
  		}
	  	role.skills = remaining;
  	}
  }
  
  /**
   * Always returns a new array one entry longer, treating null as empty; the caller must store the
   * result back in role.skills.
   */
  private static Skill[] appendSkill(final Skill[] skills, final Skill skill) {
  	if (skills == null) {
  		Skill[] grown = new Skill[1];
  		grown[0] = skill;
  		return grown;
  	}
  	
  	Skill[] grown = new Skill[skills.length + 1];
  	System.arraycopy(skills, 0, grown, 0, skills.length);
  	grown[grown.length - 1] = skill;
  	return grown;
  }

  /**
   * Leaves every field at its default; skillId 0 matches no table row, because row i holds id i +
   * 1.
   */
  public Skill() {}

}
