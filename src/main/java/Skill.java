public class Skill {
   byte skillId;		//             技能ID
   byte level;    //                技能级别
   byte maxLevel;       //          技能最高级别
   byte element;//                   所属五行
   byte cooldownLeft;
   String skillName;

   byte targetType;
   byte bonusOnHeal;	// 加成生效
   short flatBonus;	// 常时属性加成
   short swordBuff;
   short stanceBuff;
   short poisonBuff;
   short iceBuff;
   short maxMpBuff;
   short maxHpBuff;
   short elementBonus;
   short swordCounter;
   short stanceCounter;
   short serpentCounter;
   short iceCounter;
   short maxMpCounter;
   short maxHpCounter;
   int fireDamage;	// 火系剑法额外伤害
   int spiritBoost;	// 傲雪啸风总灵力加成
   int defenseBoost;	// 天山折梅手总防御加成
   int lifeBoost;	// 灵蛇出洞总生命加成
   
   static String[] skillNames;
   static String[] skillDescriptions;
   static String[][] skillIconPaths;
   static int[] screenColors;	// 技能全屏填充色
   static byte[][] skillIconIds;
   
   private static byte[] skillElements;
   private static byte[] skillMaxLevels;
   
   // 技能属性系数，两个一组
   static short[][] skillCoefficients;
   static short[][] skillCostCoefficients;
   
  static byte[] skillRequiredLevels;//    此职业获得此技能等级要求
  static byte[] skillUnlockCosts;   //    此职业获得此技能所需技能点数
   static byte[] skillRanges;//           适用范围
   private static byte[] skillTargetTypes;//       目标类型(1:单体、2:全体、3:神秘)
   
   static byte[] skillCooldowns;//        技能冷却时间

   // 实例化产生一个新的技能，参数是ID
   public Skill(final int id){
      this.skillId = (byte)id;
      this.level = 1;
      loadSkillTable();
      this.skillName = skillNames[id-1];
      this.maxLevel = skillMaxLevels[id-1];
      this.element = skillElements[id-1];
      this.targetType = skillTargetTypes[id-1];
   }

   // 创建技能并立即对角色role应用技能效果
   private Skill(final int id,final Role role){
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

   public final boolean isMaxLevel()
   {
      return this.reachesMaxLevel(this.level);
   }

   private boolean reachesMaxLevel(final int maxLv)
   {
      return maxLv >= this.maxLevel;
   }

  // 参数flag表示升级后是否需要保存GameData
  public final void upgrade(final Role role, final boolean flag) {
    // 升级
    this.level++;
    applyEffect(role, false);
    if (flag) {
      GameData.saveMemberStates(GameData.members);
    }
  }

  /**
   * @param role
   *            施展技能的主体；
   * @param first_time
   *            是否为创建技能时的首次应用；
   */
  private void applyEffect(final Role role, final boolean first_time) {
    int ii;
    byte bA_Lv;
    final String fs = skillNames[(skillId - 1)];
    if (fs.equals("火云杀")) {
      ii = 0;
      while ((role.skills != null)
          && (ii < role.skills.length)) {
        if (role.skills[ii].element == element) {
          role.skills[ii].elementBonus += 5;
        }
        ii++;
      }
      if (first_time) {
        flatBonus = 5;
      }
    } 
    else 
    if (fs.equals("冰心诀")) {
      ii = 0;
      while ((role.skills != null)
          && (ii < role.skills.length)) {
        if (role.skills[ii].element == element) {
          role.skills[ii].elementBonus += 5;
        }
        ii++;
      }
      if (first_time) {
        bonusOnHeal = 1;
        flatBonus = 5;
      }
    } 
    else 
    if (fs.equals("暴菊梨花")) {
      ii = 0;
      while ((role.skills != null)
          && (ii < role.skills.length)) {
        if (role.skills[ii].element == element) {
          role.skills[ii].elementBonus += 5;
        }
        ii++;
      }
      if (first_time) {
        flatBonus = 5;
      }
    } 
    else 
    if (fs.equals("毒砂掌")) {
      ii = 0;
      while ((role.skills != null)
          && (ii < role.skills.length)) {
        if (role.skills[ii].element == element) {
          role.skills[ii].elementBonus += 5;
        }
        ii++;
      }
      if (first_time) {
        flatBonus = 5;
      }
    } 
    else 
    if (fs.equals("天地无极")||fs.equals("沧海明月")||fs.equals("三环套月")||fs.equals("毒刃穿心")) {
      ii = 0;
      bA_Lv = level;
      while ((role.skills != null)
          && (ii < role.skills.length)) {
        if (role.skills[ii].element == element) {
          final Skill skill2 = role.skills[ii];
          final short elementBonus = skill2.elementBonus;
          final byte lv2 = role.skills[ii].level;
          final byte b = 1;
          skill2.elementBonus = ((short) (elementBonus + computeDamageValue(role,
              lv2, false) * (bA_Lv * b) / 100));
        }
        ii++;
      }
      if (first_time) {
      	if (fs.equals("沧海明月")) {
          bonusOnHeal = 1;
        }
        flatBonus = ((short) (role.getAttackTotal() / 100));
      }
    } 
    else 
    if (fs.equals("凤舞九天")||fs.equals("冰心雪骨")||fs.equals("绝命弑血")||fs.equals("悲魔血光")) {
      ii = 0;
      bA_Lv = level;
      while ((role.skills != null)
          && (ii < role.skills.length)) {
        if (role.skills[ii].element == element) {
          final Skill skill2 = role.skills[ii];
          final short elementBonus = skill2.elementBonus;
          final byte lv2 = role.skills[ii].level;
          final byte b = 2;
          skill2.elementBonus = ((short) (elementBonus + computeDamageValue(role,
              lv2, false) * (bA_Lv * b) / 100));
        }
        ii++;
      }
      
      if (first_time) {
      	if (fs.equals("冰心雪骨")) {
          bonusOnHeal = 1;
        }
        flatBonus = ((short) ((role.getAttackTotal() << 1) / 100));
      }
    }
    else
    if (fs.equals("万剑归宗")) {
      if (first_time) {
        swordBuff = 15;
      } else {
        swordCounter += 5;
      }
    } else if (fs.equals("沐浴春雪")) {
      if (first_time) {
        bonusOnHeal = 1;
        iceBuff = 15;
      } else {
        iceCounter += 5;
      }
    } else if (fs.equals("玄武八卦")) {
      if (first_time) {
        stanceBuff = 15;
      } else {
        stanceCounter += 5;
      }
    } else if (fs.equals("化蛇玄阴")) {
      if (first_time) {
        poisonBuff = 15;
      } else {
        serpentCounter += 5;
      }
    } else if (fs.equals("焚天剑法")) {
      // 焚天剑法额外伤害为总攻击的（等级*3）%
      final byte col1 = level;
      fireDamage = (role.getAttackTotal() - fireDamage) * (col1 * 3) / 100;
    } else if (fs.equals("傲雪啸风")) {
      spiritBoost += 100;
    } else if (fs.equals("天山折梅手")) {
      final byte col1 = level;
      defenseBoost = ((role.getDefenseTotal() - defenseBoost) * (col1 * 3) / 100);
    } else if (fs.equals("灵蛇出洞")) {
      lifeBoost += 100;
    }
  }

   public static void loadSkillTable(){
		 if (skillNames == null){
		 	String txt = ResourceUtil.readText("/bin/sk.txt");
		 	skillIconPaths = ResourceUtil.readStringMatrix(txt, "skillIconPath:", "end", "=");
		 	screenColors = ResourceUtil.getIntArrayValue(txt, "fillcolor");
			String[][] value = ResourceUtil.readStringMatrixBetween(txt, "skill:", "end", null, "\t");
			
			short len = (short)value.length;
      skillNames = new String[len];
      skillIconIds = new byte[len][];
      skillRequiredLevels = new byte[len];
      skillCooldowns = new byte[len];
      skillMaxLevels = new byte[len];
      skillRanges = new byte[len];
      skillElements = new byte[len];
      skillTargetTypes = new byte[len];
      skillUnlockCosts = new byte[len];
      skillCoefficients = new short[len][];
      skillCostCoefficients = new short[len][];
      skillDescriptions = new String[len];

			for (int i=0; i < value.length; i++){
				String[] str = value[i];

	      skillNames[i] = str[1];
	      skillIconIds[i] = ResourceUtil.parseBytes(str[2],",");
	      skillRequiredLevels[i] = ResourceUtil.parseByte(str[3]);
	      skillCooldowns[i] = ResourceUtil.parseByte(str[4]);
	      skillMaxLevels[i] = ResourceUtil.parseByte(str[5]);
	      skillRanges[i] = ResourceUtil.parseByte(str[6]);
	      skillElements[i]  = ResourceUtil.parseByte(str[7]);
	      skillTargetTypes[i] = ResourceUtil.parseByte(str[8]); 
	      skillUnlockCosts[i] = ResourceUtil.parseByte(str[9]);
	      skillCoefficients[i] = ResourceUtil.parseShorts(str[10],",");
	      skillCostCoefficients[i] = ResourceUtil.parseShorts(str[11],",");
	      skillDescriptions[i] = str[12];
			}
		}
  }
  
   
   
   static public byte resolveTargetType(Skill skill, int skill_id) {
      final byte b = skill != null ? skill.targetType : skillTargetTypes[skill_id - 1];
      if (b == 3) {
        return (skill != null && skill.isMaxLevel()) ? (byte) 2 : 1;
      } else {
        return b;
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

  public final RichText createItem(final Role role, final int width,
      final boolean flag) {
    return new RichText(describe(role, true), width, 1973790);
  }

  public final String describe(final Role role, final boolean bSpace) {
    String split = " ";
    if (bSpace) {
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
    sb.append("[" + getTargetTypeName(true) + "]|");

		final String fs = skillName;
    if (fs.equals("火云杀")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(5*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(5*(level+1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("焚天剑法")) {
      sb.append("提升总攻击").append(3*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level)
              + "%几率出现灼烧效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("提升总攻击").append(3*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现灼烧效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("天地无极")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(1*level).append("%");
      sb.append(split + "提升攻击"
              + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level) + "%");
      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
              * level > 0) {
        sb.append(split
                + "附加提升"
                + (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
                        * level) + "点攻击");
      }
      sb.append(split + "持续"
              + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                      * level) + "个回合");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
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
    } else if (fs.equals("万剑归宗")) {
      sb.append("增加火属性").append((10 + 5 * level));
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现灼烧效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加火属性").append((10 + 5 * (level + 1)));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现灼烧效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("凤舞九天")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(2*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现灼烧效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(2*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现灼烧效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("冰心诀")) {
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
      if (bSpace && !isMaxLevel()) { // 技能预览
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
    } else if (fs.equals("沧海明月")) {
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
      if (bSpace && !isMaxLevel()) { // 技能预览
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
    } else if (fs.equals("冰心雪骨")) {
      sb.append("增加" + getElementName()).append("恢复及伤害效果").append(2*level).append("%");
      sb.append(
              split + "每回合转化" + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level)).append(
                      "%灵力为生命,持续"
                              + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                                      * level) + "回合");
      if (bSpace && !isMaxLevel()) { // 技能预览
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
    } else if (fs.equals("沐浴春雪")) {
      int icons = 10 + 5 * level;
      sb.append("增加冰属性").append(icons);
      sb.append(split + "减去一切负面状态");
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
      	icons = 10 + 5 * (level + 1);
        sb.append("增加冰属性").append(icons);
        sb.append(split + "减去一切负面状态");
      }
    } else if (fs.equals("傲雪啸风")) {
      sb.append("提升总灵力").append(100*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("提升总灵力").append(100 * (level + 1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("暴菊梨花")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(5*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现麻痹效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(5*(level+1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现麻痹效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("天山折梅手")) {
      sb.append("提升总防御").append(3*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("提升总防御").append(3*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("三环套月")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(1*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现爆击效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(1*(level+1)).append("%");
      	sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现爆击效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("玄武八卦")) {
      String s = "";
      if (isMaxLevel())
        s = "全体队员";
      sb.append("增加土属性").append((10 + 5 * level));
      sb.append(split + "提高"+s+"防御")
              .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level) + "%");
      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
              * level > 0) {
        sb.append(split + "附加提高"+s+"防御").append(
                (skillCoefficients[skillId-1][2] + skillCoefficients[skillId-1][3]*level) + "点");
      }
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
      	if (reachesMaxLevel(level + 1)) {
          s = "全体队员";
        }
        sb.append("|下一级:|");
      	sb.append("增加土属性").append((10 + 5 * (level + 1)));
        sb.append(split + "提高"+s+"防御")
                .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                        * (level + 1)) + "%");
        if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
                * (level + 1) > 0) {
          sb.append(split + "附加提高"+s+"防御").append(
                  (skillCoefficients[skillId-1][2] + skillCoefficients[skillId-1][3]*(level+1)) + "点");
        }
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("绝命弑血")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(2*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现爆击效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(2*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现爆击效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("毒砂掌")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(5*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现中毒效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(5*(level+1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现中毒效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("毒刃穿心")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(1*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现中毒效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(1*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现中毒效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("悲魔血光")) {
      sb.append("增加" + getElementName()).append("伤害效果").append(2*level).append("%");
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现吸血效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("增加" + getElementName()).append("伤害效果").append(2*(level+1)).append("%");
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现吸血效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("灵蛇出洞")) {
      sb.append("提升总生命").append(100*level);
      sb.append(split + "攻击").append(getDamage(role, level));
      sb.append(split + "并有" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) 
      + "%几率出现中毒效果");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
        sb.append("|下一级:|");
        sb.append("提升总生命").append(100 * (level + 1));
        sb.append(split + "攻击不低于").append(getDamage(role, (byte) (level + 1)));
        sb.append(split + "并有"
                + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5]
                        * (level + 1)) + "%几率出现中毒效果");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    } else if (fs.equals("化蛇玄阴")) {
      String s = "";
      if (isMaxLevel())
        s = "全体队员";
      sb.append("增加木属性").append((10 + 5 * level));
      sb.append(split + "提升"+s+"生命上限")
              .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                      * level) + "%");
      if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
              * level > 0) {
        sb.append(split + "附加提升"+s+"生命上限").append(
                (skillCoefficients[skillId-1][2] + skillCoefficients[skillId-1][3]*level) + "点");
      }
      sb.append(split 
      			+ "持续" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * level) + "个回合");
      sb.append(split + "消耗灵力").append(computeMpCost(role, level));
      if (bSpace && !isMaxLevel()) { // 技能预览
      	if (reachesMaxLevel(level + 1)) {
          s = "全体队员";
        }
      	sb.append("|下一级:|");
      	sb.append("增加木属性").append((10 + 5 * (level + 1)));
        sb.append(split + "提升"+s+"生命上限")
                .append((skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1]
                        * (level + 1)) + "%");
        if (skillCoefficients[skillId - 1][2] + skillCoefficients[skillId - 1][3]
                * (level + 1) > 0) {
          sb.append(split + "附加提升"+s+"生命上限").append(
                  (skillCoefficients[skillId-1][2] + skillCoefficients[skillId-1][3]*(level+1)) + "点");
        }
        sb.append(split 
        			+ "持续" + (skillCoefficients[skillId - 1][4] + skillCoefficients[skillId - 1][5] * (level + 1)) + "个回合");
        sb.append(split + "消耗灵力").append(computeMpCost(role, (byte)(level + 1)));
      }
    }
    if (bSpace && !isMaxLevel()) {
      sb.append("|升级条件：| 升级需消耗" + (level + 1) + "个技能点");
    }
    return sb.toString();
  }

  // 等级为level2时消耗的灵力
  public final short computeMpCost(final Role role, final byte level2) {
    final String fs = skillName;
    short v;
    if (fs.equals("冰心雪骨")) {
      v = (short) (0 + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1] * level2)
              * (role.getMaxMp()) / 100);
      v = (short) (v + skillCoefficients[skillId - 1][2]);
      v += (skillCoefficients[skillId - 1][3] * level2);
    } else {
      v = (short) (0 + (skillCostCoefficients[skillId - 1][0] + skillCostCoefficients[skillId - 1][1] * level2)
              * (role.getMaxMp()) / 100);
      v = (short) (v + skillCostCoefficients[skillId - 1][2]);
      v += (skillCostCoefficients[skillId - 1][3] * level2);
    }
    return v;
  }

  // 等级为level2申请的攻击
  public final int getDamage(final Role role, final byte level2) {
    return computeDamageValue(role, level2, false);
  }

  // 等级为level2的计算出的值
  public final int computeDamageValue(final Role role, final byte level2, final boolean action) {
    int v;
    v = 0 + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1] * level2)
            * (role.calcPower()) / 100;
    // 伤害固定值
    v = v + skillCoefficients[skillId - 1][2];
    v += (skillCoefficients[skillId - 1][3] * level2);
    if (bonusOnHeal == 0) {

      v += flatBonus;
      v += elementBonus;

    }
    return v;
  }

  public final int computeHealValue(final Role role) {
    int v = 0;
    v = 0 + (skillCoefficients[skillId - 1][0] + skillCoefficients[skillId - 1][1] * (this.level))
            * (role.calcMaxHp(true)) / 100;
    // 伤害固定值
    v = v + skillCoefficients[skillId - 1][2];
    v += (skillCoefficients[skillId - 1][3] * this.level);
    if (bonusOnHeal == 1) {
      v += flatBonus;
      v += elementBonus;
    }
    return v;
  }
  
   	// 装备若干个技能
  public static void loadSkills(final Role role, final int[] skills) {
  	for (int i = 0; skills != null && i < skills.length; ++i) {
  		role.skills = appendSkill(role.skills, new Skill(skills[i], role));
  	}
  }
  
  // 遍历查找装备的技能，返回-1代表null或未找到
  public static short indexOfSkill(final Skill[] v, final int skillID) {
  	for (int i = 0; v != null && i < v.length; ++i) {
  		if (v[i] != null && v[i].skillId == skillID) {
  			return (short) i;
  		}
  	}
  	return -1;
  }
  
  public static void addSkill(final Role role, int skillID) {
  	if (indexOfSkill(role.skills, skillID) < 0) {
	  	Skill skill = new Skill(skillID, role);
	  	role.skills = appendSkill(role.skills, skill);
  	}
  }
  
  public static void removeSkill(final Role role, int skillID) {
  	short index = indexOfSkill(role.skills, skillID);
  	if (index >= 0) {	// 未找到时不处理，否则会造成数组越界异常
  		Skill[] v = role.skills;
  		Skill[] t;
  		if (v != null && v.length == 1) {
  			t = null;	// 只有1个元素时，移除后为null
  		} else {
  			for (int i = index; i < v.length - 1; ++i) {
	  			v[i] = v[i + 1];
  			}
  			t = new Skill[v.length - 1];
  			System.arraycopy(v, 0, t, 0, v.length - 1);
  		}
	  	role.skills = t;
  	}
  }
  
  private static Skill[] appendSkill(final Skill[] v, final Skill skill) {
  	if (v == null) {
  		Skill[] t = new Skill[1];
  		t[0] = skill;
  		return t;
  	}
  	
  	Skill[] t = new Skill[v.length + 1];
  	System.arraycopy(v, 0, t, 0, v.length);
  	t[t.length - 1] = skill;
  	return t;
  }

  public Skill() {}

}
