/*
 * Models a party member as it appears on the field map and in battle. It draws itself from a still
 * image, a battle sprite with status-state icons, or a walking animation, and reports hit
 * rectangles from the same source. It switches the party leader between flying and walking: it
 * swaps the model and speed, hides or regathers the followers, and moves the leader between the
 * tile map's sprites and its overlay layer. It builds the position trail that followers walk
 * along. It derives combat and resource stats by adding the stats array, up to eight equipped
 * items and every skill's buffs, then caches the skill share in private fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Role extends Mover {
	/**
	 * Indexed stat table: levelUp increments stats[0], stats[3] is current HP kept within
	 * calcMaxHp, and stats[5] is current MP kept within calcMaxMp; the other indices feed the calc
	 * methods.
	 */
	int[] stats;
	public static byte statCount = 25;
	short direction2;
	byte[] targets;
	short itemRow;
	short skillSlot;
	byte battleAction;
	String menuFace;
	String battleFace;
	String battleAnim;
	String attackText;
	AnimatedSprite battleSprite;
	short centerX;
	short centerY;
	boolean isFighter;
	/**
	 * Each derived-stat loop reads only indices 0 to 7 of equipped, so a non-null array needs at
	 * least eight entries.
	 */
	Skill[] equipments;
	Skill[] skills;
	Equipment[] equipped;
	short potentialPoints;
	short skillPoints;
	boolean canFly;
	/**
	 * These cache fields hold the skill share of a stat from the last call of its getter, reset to
	 * 0 at the start of that getter.
	 */
	private int cachedAttack = 0;
	private int cachedDefense = 0;
	private int cachedLife = 0;
	private int cachedSpirit = 0;
	private int cachedMaxHp = 0;
	private int cachedMaxMp = 0;
	private int cachedEvade = 0;
	int baseX;
	int baseY;
	int baseZ;

	public Role(AnimatedSprite sprite) {
		super(sprite);
	}

	public Role(Image img, String name) {
		super(img, name);
	}

	public final void paint(Graphics g) {
		paintWithStatus(g, false);
	}

	/**
	 * Which source is drawn depends on imageType and on which object is non-null. A type 0 image
	 * is anchored HCENTER|BOTTOM (1|32 = 33) at x+dx, y+dy. Otherwise the battle sprite is drawn
	 * at its center point, and the walking animation is used only when there is no battle sprite.
	 */
	public final void paintWithStatus(Graphics g, boolean showDebuff) {
		if (imageType == 0) {
			if (image != null && visible) {
				g.drawImage(image, x + dx, y + dy, 33);
			}
		} else if (battleSprite != null && visible) {
			battleSprite.setPosition(centerX + dx, centerY + dy);
			battleSprite.paint(g);

			if (showDebuff) {
				// The icon sheet is cut into seven equal columns, and column stateIdx is drawn for
				// each status with a positive level. If the sheet is 70x10, the first active icon
				// lands at centerX-35+10 and each next one 10 pixels further right.
				Image stateIcons = ResourceCache.loadImage(
						"/icon/damageState.png", 0);
				byte shown = 0;

				for (byte stateIdx = 0; statusLevels != null && stateIdx < statusLevels.length; ++stateIdx) {
					if (statusLevels[stateIdx] > 0) {
						++shown;
						ResourceUtil.drawImageTile(
								g,
								stateIcons,
								stateIcons.getWidth() / 7,
								stateIcons.getHeight(),
								stateIdx,
								centerX - stateIcons.getWidth() / 2 + shown
										* stateIcons.getHeight(), centerY,
								Graphics.TOP | Graphics.LEFT, 0);
					}
				}
			}
		} else if (animation != null && visible) {
			animation.setPosition(x + dx, y + dy);
			animation.paint(g);
		}
	}

	/**
	 * A type 0 image gives one rectangle offset by hitRects from x,y. A type 1 role asks the
	 * battle sprite, or failing that the animation, for the hitboxes of frameIdx after moving it
	 * to its position. Any other case, or any exception, yields null.
	 */
	public final short[] getRect(int frameIdx) {
		try {

			switch (imageType) {
			case 0:
				if (image != null) {
					return new short[] {
							(short) (x + hitRects[0]),
							(short) (y + hitRects[1]), hitRects[2],
							hitRects[3] };
				}
				break;
			case 1:
				if (battleSprite != null) {
					battleSprite.setPosition(centerX, centerY);
					return battleSprite.getHitBoxes(0, frameIdx);
				}

				if (animation != null) {
					animation.setPosition(x, y);
					return animation.getHitBoxes(0, frameIdx);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * groundPos is {x, y, direction} for the leader, and flightState supplies the pinned and
	 * active flags. Nothing happens except a tip when the current scene has no entrance. Member
	 * states are saved before the model is swapped, so that land can restore the party.
	 */
	public final void startFlight(short[] groundPos, boolean[] flightState,
			int flyState, String flyModel, byte flySpeed) {
		if (!GameCanvas.instance.scene.hasEntrance) {
			GameCanvas.instance.showTip("\u4e0d\u80fd\u98de\u884c!");
		} else {

			this.state = (byte) flyState;
			this.paused = true;
			this.pinned = flightState[0];
			this.active = flightState[1];

			if (GameConfig.debug) {
				this.pinned = true;
				this.active = true;
			}

			GameData.saveMemberStates(GameData.members);
			GameData.getLeader().animation.loadWithFlags(flyModel,
					"/role/pics/", 0);
			GameData.getLeader().speed = flySpeed;

			// Some handsets move one step faster
			if (GameConfig.model.equals("E398")
					|| GameConfig.model.equals("L6")
					|| GameConfig.model.equals("L7")
					|| GameConfig.model.equals("K1")
					|| GameConfig.model.equals("N6230i")) {
				GameData.getLeader().speed = (byte) (GameData.getLeader().speed + 1);
			}

			GameData.getLeader().setPosition(groundPos[0], groundPos[1]);
			GameData.getLeader().setDirection(groundPos[2]);
			GameData.getLeader().resetFrame(0);

			// Only member 0, the leader, stays visible during flight.
			for (int i = 0; i < GameData.members.length; ++i) {
				if (i != 0) {
					GameData.members[i].visible = false;
				}
			}

			// The leader is removed from the map's sprite list and appended to the overlays, which
			// grow by one slot each time.
			if (GameConfig.allowDebug || GameData.musicOn
					|| GameData.leaderActive) {
				TileMap group = GameCanvas.instance.scene.tileMap;
				Role leader = GameData.getLeader();
				group.removeSprite(leader);
				if (group.overlays == null) {
					group.overlays = new Sprite[1];
				} else {
					Sprite[] grown = new Sprite[group.overlays.length + 1];
					System.arraycopy(group.overlays, 0, grown, 0,
							group.overlays.length);
					group.overlays = grown;
				}

				group.overlays[group.overlays.length - 1] = leader;
			}

			// Cached resources with tag 0 are released on every model except one, and then the
			// collector runs. This frees room after the model load.
			if (!GameConfig.model.equals("N7610")) {
				ResourceCache.releaseByTag(0);
			}

			Cleaner.clean();
			if (GameConfig.moreSleep) {
				GameCanvas.sleep(200, true);
			}

		}
	}

	/**
	 * Landing is refused, with no change, when the rectangle of frame 1 is blocked. In scene 1 the
	 * leader takes the small-body model and the followers stay hidden. Elsewhere the model is
	 * looked up by this role's id, and each follower is placed on the leader and shown again.
	 */
	public final void land(short posX, short posY, byte dir) {
		if (isBlocked(getRect(1))) {
			return;
		}

		pinned = false;
		active = false;
		paused = false;
		state = 0;

		if (GameCanvas.instance.scene.sceneId == 1) {
			GameData.getLeader().animation.loadWithFlags(GameData.smallBody,
					"/role/pics/", 0);
			GameData.getLeader().speed = 5;
		} else {
			String rolePath = GameData.rolePaths[GameData
					.findRoleSlot(id)];
			GameData.getLeader().animation.loadWithFlags(rolePath, "/role/pics/",
					0);
			GameData.getLeader().speed = 5;

			for (int i = 0; i < GameData.members.length; ++i) {
				if (i != 0) {
					GameData.members[i].setPosition(
							GameData.getLeader().x,
							GameData.getLeader().y);
					GameData.members[i].visible = true;
				}
			}
		}

		// Some handsets move one step faster
		if (GameConfig.model.equals("E398")
				|| GameConfig.model.equals("L6")
				|| GameConfig.model.equals("L7")
				|| GameConfig.model.equals("K1")
				|| GameConfig.model.equals("N6230i")) {
			GameData.getLeader().speed = (byte) (GameData.getLeader().speed + 1);
		}

		GameData.getLeader().setPosition(posX, posY);
		GameData.getLeader().setDirection(dir);
		GameData.getLeader().resetFrame(0);

		// The leader's overlay slot is set to null rather than removed, so the overlays array
		// keeps its length. The leader then returns to the map's sprite list.
		if (GameConfig.allowDebug || GameData.musicOn
				|| GameData.leaderActive) {
			TileMap group = GameCanvas.instance.scene.tileMap;
			Role leader = GameData.getLeader();
			int found = -1;
			for (int i = 0; group.overlays != null
					&& i < group.overlays.length; ++i) {
				if (group.overlays[i] == leader) {
					found = i;
					break;
				}
			}

			if (found >= 0) {
				group.overlays[found] = null;
			}

			group.addSprite(leader);
		}

		if (!GameConfig.model.equals("N7610")) {
			ResourceCache.releaseByTag(0);
		}

		Cleaner.clean();
		if (GameConfig.moreSleep) {
			GameCanvas.sleep(200, true);
		}
	}

	/**
	 * Allocates (members-1)*slotSize+1 rows of {x, y, direction}, with row 0 at the current
	 * position. Each later row moves one speed step along the facing axis. With x=100, y=50, speed
	 * 5 and direction 1, the rows run y=50, 55, 60 and so on, and x stays 100. slotSize must be
	 * computed from speed first, because it sets the length.
	 */
	public final void recordTrail() {
		trail = null;
		GameData.computeSlotSize(speed);
		trail = new short[(GameData.members.length - 1)
		                  * GameData.slotSize + 1][3];
		trail[0][0] = x;
		trail[0][1] = y;
		trail[0][2] = (short) direction;

		for (int i = 1; i < trail.length; ++i) {
			trail[i][0] = trail[i - 1][0];
			trail[i][1] = trail[i - 1][1];
			trail[i][2] = trail[i - 1][2];
			switch (direction) {
			case 0:
				trail[i][1] = (short) (trail[i - 1][1] - speed);
				break;
			case 1:
				trail[i][1] = (short) (trail[i - 1][1] + speed);
				break;
			case 2:
				trail[i][0] = (short) (trail[i - 1][0] + speed);
				break;
			case 3:
				trail[i][0] = (short) (trail[i - 1][0] - speed);
			}
		}
	}

	/**
	 * Returns without change when no trail exists yet. Row 0 keeps the old trail head. Each later
	 * row starts from the current x, y and direction, then replaces one axis with the previous row
	 * stepped by speed. With a head of (10,20), a current position of (40,60), direction 2 and
	 * speed 4, the rows give (14,60), (18,60) and so on.
	 */
	public final void rebuildPath() {
		GameData.computeSlotSize(speed);
		short[][] path = new short[(GameData.members.length - 1)
		                         * GameData.slotSize + 1][3];

		if (trail == null) {
			return;
		}

		path[0][0] = trail[0][0];
		path[0][1] = trail[0][1];
		path[0][2] = trail[0][2];

		for (int i = 1; i < path.length; ++i) {
			path[i][0] = x;
			path[i][1] = y;
			path[i][2] = (short) direction;

			switch (direction) {
			case 0:
				path[i][1] = (short) (path[i - 1][1] - speed);
				break;
			case 1:
				path[i][1] = (short) (path[i - 1][1] + speed);
				break;
			case 2:
				path[i][0] = (short) (path[i - 1][0] + speed);
				break;
			case 3:
				path[i][0] = (short) (path[i - 1][0] - speed);
			}
		}

		trail = null;
		trail = path;
	}

	/**
	 * The order matters: stats[1] takes the old stats[2] before stats[2] grows by
	 * (level+9)*level*6 for the new level. Going to level 2 adds (2+9)*2*6 = 132. HP and MP are
	 * then refilled to their new maximums.
	 */
	public final void levelUp() {
		++this.stats[0];
		this.potentialPoints += (short) (5 + ShopScreen.upgradeCounts[1]);
		++this.skillPoints;
		this.stats[1] = this.stats[2];
		this.stats[2] += (this.stats[0] + 9) * this.stats[0] * 6;
		this.stats[3] = calcMaxHp(true);
		this.stats[5] = calcMaxMp();
	}

	/**
	 * Adds a signed amount and clamps the result into the range 0 to calcMaxHp(true).
	 */
	public static void addHp(Role target, int amount) {
		target.stats[3] += amount;
		int maxHp = target.calcMaxHp(true);
		if (target.stats[3] < 0) {
			target.stats[3] = 0;
		}

		if (target.stats[3] > maxHp) {
			target.stats[3] = maxHp;
		}
	}

	/**
	 * A percent of zero or less is ignored, and a percent above 100 counts as 100. Integer
	 * division truncates, so 30% of a maximum of 250 adds 75. Only the upper bound is clamped
	 * here.
	 */
	public static void addHpPercent(Role target, int percent) {
		if (percent <= 0) {
			return;
		}

		if (percent > 100) {
			percent = 100;
		}

		target.stats[3] += target.calcMaxHp(true) * percent / 100;
		int maxHp = target.calcMaxHp(true);
		if (target.stats[3] > maxHp) {
			target.stats[3] = maxHp;
		}
	}

	/**
	 * Adds a signed amount and clamps the result into the range 0 to calcMaxMp.
	 */
	public static void addMp(Role target, int amount) {
		target.stats[5] += amount;
		int maxMp = target.calcMaxMp();
		if (target.stats[5] < 0) {
			target.stats[5] = 0;
		}

		if (target.stats[5] > maxMp) {
			target.stats[5] = maxMp;
		}
	}

	public static void addMpPercent(Role target, int percent) {
		if (percent <= 0) {
			return;
		}

		if (percent > 100) {
			percent = 100;
		}

		target.stats[5] += target.calcMaxMp() * percent / 100;
		int maxMp = target.calcMaxMp();
		if (target.stats[5] > maxMp) {
			target.stats[5] = maxMp;
		}
	}

	/**
	 * Returns the first role whose id matches, or null. Each element is cast to Role, so a
	 * non-Role mover throws ClassCastException, while null entries are skipped.
	 */
	public static Role findById(Mover[] sprites, int id) {
		Role[] roles = toRoleArray(sprites);

		for (int i = 0; roles != null && i < roles.length; ++i) {
			if (roles[i] != null && roles[i].id == id) {
				return roles[i];
			}
		}

		return null;
	}

	/**
	 * A null input is treated as empty, so the result always has the new role as its last element.
	 */
	public static Role[] appendRole(Role[] roles, Role role) {
		Role[] result = new Role[roles == null ? 1 : roles.length + 1];
		if (roles != null) {
			System.arraycopy(roles, 0, result, 0, roles.length);
		}

		result[result.length - 1] = role;
		return result;
	}

	public static Role[] toRoleArray(Mover[] sprites) {
		if (sprites == null) {
			return null;
		}

		Role[] roles = new Role[sprites.length];

		for (int i = 0; i < sprites.length; ++i) {
			roles[i] = (Role) sprites[i];
		}

		return roles;
	}

	/**
	 * Sum of stats[17] and stats[21], the getAttack of equipped items, and each skill's sword buff
	 * and counter. The skill part is kept in cachedAttack.
	 */
	public final int getAttackPoints() {
		int total = 0;
		total += this.stats[17];
		total += this.stats[21];
		int slot = 0;
		int equipBonus = 0;
		for (; this.equipped != null && slot < 8; ++slot) {
			if (this.equipped[slot] != null) {
				equipBonus += this.equipped[slot].getAttack();
			}
		}

		total += equipBonus;
		this.cachedAttack = 0;
		int i = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null) {
				this.cachedAttack += this.skills[i].swordBuff;
				this.cachedAttack += this.skills[i].swordCounter;
			}
			++i;
		}

		total += this.cachedAttack;
		return total;
	}

	/**
	 * Sum of stats[18] and stats[22], the getDefense of equipped items, and each skill's stance
	 * buff and counter. The skill part is kept in cachedDefense.
	 */
	public final int getDefensePoints() {
		int total = 0;
		total += this.stats[18];
		total += this.stats[22];
		int slot = 0;
		int equipBonus = 0;
		for (; this.equipped != null && slot < 8; ++slot) {
			if (this.equipped[slot] != null) {
				equipBonus += this.equipped[slot].getDefense();
			}
		}

		total += equipBonus;
		this.cachedDefense = 0;
		int i = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null) {
				this.cachedDefense += this.skills[i].stanceBuff;
				this.cachedDefense += this.skills[i].stanceCounter;
			}
			++i;
		}

		total += this.cachedDefense;
		return total;
	}

	/**
	 * Sum of stats[19] and stats[23], the getSpeed of equipped items, and each skill's poison buff
	 * and serpent counter. The skill part is kept in cachedLife.
	 */
	public final int getLifePoints() {
		int total = 0;
		total += this.stats[19];
		total += this.stats[23];
		int slot = 0;
		int equipBonus = 0;
		for (; this.equipped != null && slot < 8; ++slot) {
			if (this.equipped[slot] != null) {
				equipBonus += this.equipped[slot].getSpeed();
			}
		}

		total += equipBonus;
		this.cachedLife = 0;
		int i = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null) {
				this.cachedLife += this.skills[i].poisonBuff;
				this.cachedLife += this.skills[i].serpentCounter;
			}
			++i;
		}

		total += this.cachedLife;
		return total;
	}

	/**
	 * Sum of stats[20] and stats[24], the getMagic of equipped items, and each skill's ice buff
	 * and counter. The skill part is kept in cachedSpirit.
	 */
	public final int getSpiritPoints() {
		int val = 0;
		val += this.stats[20];
		val += this.stats[24];
		
		int i = 0;
		int equipBonus = 0;
		while (this.equipped != null && i < 8) {
			if (this.equipped[i] != null) {
				equipBonus += this.equipped[i].getMagic();
			}
			i++;
		}
		val += equipBonus;
		
		this.cachedSpirit = 0;
		i = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null) {
				this.cachedSpirit += this.skills[i].iceBuff;
				this.cachedSpirit += this.skills[i].iceCounter;
			}
			i++;
		}
		val += this.cachedSpirit;
		
		return val;
	}

	public final int getAttackTotal() {
		return calcAttack(false);
	}

	/**
	 * Equipment attribute data is loaded on first use, because it is indexed by typeId-1. The
	 * result is stats[7], plus twice the attack points, plus each item's power, plus its attack
	 * value when its type flag is 1. Positive skill fire damage is added, and hitCount too when
	 * includeBonus is set. With stats[7]=20, 5 points and a flag-1 item of attack 8 and power 2,
	 * the total is 20+10+10 = 40.
	 */
	public final int calcAttack(boolean includeBonus) {
		if (Equipment.attributes == null) {
			Equipment.loadData();
		}

		int total = 0;
		total += this.stats[7];
		total += getAttackPoints() * 2;
		int slot = 0;
		int equipBonus = 0;
		for (; this.equipped != null && slot < 8; ++slot) {
			if (this.equipped[slot] != null) {
				if (Equipment.attributes[this.equipped[slot].typeId - 1][0] == 1) {
					equipBonus += this.equipped[slot].attackValue
							+ this.equipped[slot].powerValue;
				} else {
					equipBonus += this.equipped[slot].powerValue;
				}
			}
		}

		total += equipBonus;
		int i = 0;
		int skillBonus = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null && this.skills[i].fireDamage > 0) {
				skillBonus += this.skills[i].fireDamage;
			}
			++i;
		}

		total += skillBonus;
		if (includeBonus) {
			total += this.hitCount;
		}

		return total;
	}

	public final int getDefenseTotal() {
		return calcDefense(false);
	}

	/**
	 * Mirrors calcAttack with stats[8], defense points and defenseValue. It adds an item's
	 * attackValue only when its type flag is 2, and it adds idleCount as the bonus.
	 */
	public final int calcDefense(boolean includeBonus) {
		if (Equipment.attributes == null) {
			Equipment.loadData();
		}

		int total = 0;
		total += this.stats[8];
		total += getDefensePoints() * 2;
		int slot = 0;
		int equipBonus = 0;
		for (; this.equipped != null && slot < 8; ++slot) {
			if (this.equipped[slot] != null) {
				if (Equipment.attributes[this.equipped[slot].typeId - 1][0] == 2) {
					equipBonus += this.equipped[slot].attackValue
							+ this.equipped[slot].defenseValue;
				} else {
					equipBonus += this.equipped[slot].defenseValue;
				}
			}
		}

		total += equipBonus;
		int i = 0;
		int skillBonus = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null
					&& this.skills[i].defenseBoost > 0) {
				skillBonus += this.skills[i].defenseBoost;
			}
			++i;
		}

		total += skillBonus;
		if (includeBonus) {
			total += this.idleCount;
		}

		return total;
	}

	/**
	 * stepCount is cleared first, so the maximum used for the clamp has no step bonus.
	 */
	public final void clampHp() {
		this.stepCount = 0;
		int maxHp = calcMaxHp(true);
		if (this.stats[3] > maxHp) {
			this.stats[3] = maxHp;
		}
	}

	public final int getMaxHp() {
		return calcMaxHp(true);
	}

	/**
	 * The result is stats[4], plus ten per life point, plus each item's two HP values, plus each
	 * skill's HP buff and counter (kept in cachedMaxHp). Positive lifeBoost is added, and
	 * stepCount too when includeBonus is set. With stats[4]=100, 3 points and an item giving 20,
	 * the maximum is 100+30+20 = 150 before skills.
	 */
	public final int calcMaxHp(boolean includeBonus) {
		int val = 0;
		val += this.stats[4];
		val += getLifePoints() * 10;
		
		int i = 0;
		int equipBonus = 0;
		while (this.equipped != null && i < 8) {
			if (this.equipped[i] != null) {
				equipBonus += this.equipped[i].maxHpValue + this.equipped[i].maxHpExtra;
			}
			i++;
		}
		val += equipBonus;
		
		this.cachedMaxHp = 0;
		i = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null) {
				this.cachedMaxHp += this.skills[i].maxHpBuff;
				this.cachedMaxHp += this.skills[i].maxHpCounter;
			}
			i++;
		}
		val += this.cachedMaxHp;
		
		i = 0;
		int skillBonus = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null && this.skills[i].lifeBoost > 0) {
				skillBonus += this.skills[i].lifeBoost;
			}
			i++;
		}
		val += skillBonus;
		
		if (includeBonus) {
			val += this.stepCount;
		}
		return val;
	}

	public final int getMaxMp() {
		return calcMaxMp();
	}

	/**
	 * Same pattern as calcMaxHp, using stats[6], ten per spirit point, the MP values of items, the
	 * MP buffs and counters of skills, and positive spiritBoost. There is no extra bonus term.
	 */
	public final int calcMaxMp() {
		int total = 0;
		total += this.stats[6];
		total += getSpiritPoints() * 10;
		int slot = 0;
		int equipBonus = 0;
		for (; this.equipped != null && slot < 8; ++slot) {
			if (this.equipped[slot] != null) {
				equipBonus += this.equipped[slot].mpValue + this.equipped[slot].mpExtra;
			}
		}

		total += equipBonus;
		this.cachedMaxMp = 0;
		int i = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null) {
				this.cachedMaxMp += this.skills[i].maxMpBuff;
				this.cachedMaxMp += this.skills[i].maxMpCounter;
			}
			++i;
		}

		total += this.cachedMaxMp;
		int j = 0;
		int skillBonus = 0;
		while (this.skills != null && j < this.skills.length) {
			if (this.skills[j] != null && this.skills[j].spiritBoost > 0) {
				skillBonus += this.skills[j].spiritBoost;
			}
			++j;
		}

		total += skillBonus;
		return total;
	}

	public final int getHit() {
		return calcHit();
	}

	/**
	 * Sum of stats[9] and stats[15] and the positive hitValue of each item. Skills do not count.
	 */
	public final int calcHit() {
		int total = 0;
		total += this.stats[9];
		total += this.stats[15];
		int slot = 0;
		int equipBonus = 0;
		for (; this.equipped != null && slot < 8; ++slot) {
			if (this.equipped[slot] != null && this.equipped[slot].hitValue > 0) {
				equipBonus += this.equipped[slot].hitValue;
			}
		}

		total += equipBonus;
		return total;
	}

	/**
	 * Sum of stats[10] and stats[16] and the evadeValue of each item.
	 */
	public final int calcEvade() {
		int total = 0;
		total += this.stats[10];
		total += this.stats[16];
		int slot = 0;
		int equipBonus = 0;
		for (; this.equipped != null && slot < 8; ++slot) {
			if (this.equipped[slot] != null) {
				equipBonus += this.equipped[slot].evadeValue;
			}
		}

		total += equipBonus;
		this.cachedEvade = 0;
		int i = 0;
		while (this.skills != null && i < this.skills.length) {
			if (this.skills[i] != null) {
				this.cachedEvade = this.cachedEvade;
				this.cachedEvade = this.cachedEvade;
			}
			++i;
		}

		total += this.cachedEvade;
		return total;
	}

	public final int getPower() {
		return calcPower();
	}

	/**
	 * Scales the bonus-included attack total by the shop-wide factor shared with calcDefensePower.
	 */
	public final int calcPower() {
		return calcAttack(true) * ShopScreen.attackDefenseFactor;
	}

	public final int calcDefensePower() {
		return calcDefense(true) * ShopScreen.attackDefenseFactor;
	}

}
