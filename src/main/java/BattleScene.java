/*
 * Runs one battle from loading to result. loadBattle builds the enemies, either from the script
 * ids in eventData or from one to three random picks of the scene's encounter ids, then lays out
 * the heroes and calls newRound, which resets every order and enters input phase 1. Once orders
 * are in, finish switches to phase 2, and updateDead, called every frame, lets one combatant act
 * per 12-frame pause: heroes in turnOrder first, then enemies. Each action leaves a message and
 * floating pop texts for paint. After each action checkEnd either runs victory, which gives loot,
 * experience and level-ups through resumeLevelUp, or handles defeat with a shop revive. Otherwise
 * endRound ticks statuses and cooldowns down and starts the next round; releaseBattle clears the
 * static state shared with BattleController.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景：战斗的状态、每回合的行动和绘制。按键和菜单在 BattleController。
 * 由 GameScene.fightScreen 持有；eventData 为脚本给出的敌人编号（见 Enemy），为 null 时是随机遇敌。
 *
 * phase：1 输入指令，2 我方行动，3 敌方行动，4 胜利，5 失败，7 等待（对话框、商城）。
 * 每个人物的指令记在 Role 上：battleAction 0 攻击 1 技能 2 道具 3 不行动；targets 目标（0.. 我方，10.. 敌方）；
 * skillSlot 技能栏位；itemRow 道具在 itemList 中的行。
 * 指令环动画 /av/sysAv/fightMenu.av 可以没有，有则第 n 个动作对应指令 n（animState）。
 */
public final class BattleScene {
    /** 指令名，下标即 animState */
    private static final String[] COMMANDS = { "", "\u7269\u54c1", "\u6280\u80fd", "\u653b\u51fb", "\u81ea\u52a8", "\u9003\u8dd1", "\u5546\u5e97", "\u6e05\u654c" };

    /** 0 载入中，1 战斗中 */
    static byte state;
    static byte phase;
    /** 输入指令时：0 选指令，1 选攻击目标，2 选技能，3 选技能目标，4 选道具，5 选道具目标 */
    static byte subPhase;
    /** 当前选中的指令：1 物品，2 技能，3 攻击，4 自动，5 逃跑，6 商店，7 清除敌人 */
    static byte animState;
    static boolean pauseFlag;
    static DialogBox textRenderer;
    /** 自动战斗 */
    static boolean endRequested;
    /** 自动战斗中：攻击总是打第一个活着的敌人 */
    static boolean forceEnd;
    /** 0 随机遇敌，1 普通战斗，2 战斗，3 剧情战斗，4 必败战斗 */
    static byte battleMode;
    /**
     * Must be set before loadBattle, which reads heroes.length; a target code below 10 indexes
     * this array, and 10 plus i means enemies[i].
     */
    static Role[] heroes;
    static Enemy[] enemies;
    static byte enemyCount;
    /**
     * Filled as 0, 1, 2… by loadBattle; actor and turnIndex walk through it.
     */
    static byte[] turnOrder;
    static byte turnIndex;
    /**
     * Index of the hero whose orders are being entered, marked in yellow and highlighted in the
     * status panel during phase 1.
     */
    static byte currentHero;
    static byte skillSlot;
    static ListMenu skillMenu;
    static ListMenu itemMenu;
    static ListMenu actionMenu;
    static String[] menuLabels;
    static short menuIndex;
    /** 战斗中可用的道具 {编号, 数量} */
    static short[][] itemList;
    static byte grainType = -1;
    static int screenColor = -1;
    static AnimatedSprite backgroundAnim;
    /**
     * Enemy target codes (10 and up) that clearEnemies sets to zero HP.
     */
    static byte[] allTargetIds;

    byte[] eventData;
    boolean active;
    /**
     * Created by start and painted while state is 0; loadBattle moves its progress to 30, 70 and
     * finally 100.
     */
    LoadingScreen loadingScreen;

    private Image background;
    /**
     * A single-entry list holding the scene id, passed with its own first entry so the screen fill
     * and grain draws apply to this scene.
     */
    private byte[] maps;
    /**
     * Next index to try: into turnOrder in phase 2, into enemies in phase 3.
     */
    private int actor;
    /**
     * Frames left before the next action; paint also uses it to raise the pop texts, from 30 px
     * above the target at 12 to 41 px at 1.
     */
    private int delay;
    private String message;
    /**
     * Parallel to popTexts: the target code each floating number belongs to.
     */
    private byte[] popTargets;
    private String[] popTexts;
    /**
     * Victory summary with '|' between lines; resumeLevelUp appends level-up lines before it is
     * shown.
     */
    private StringBuffer resultText;
    /**
     * Hero index where resumeLevelUp picks up again after the level-cap dialog returns.
     */
    private int levelIndex;
    /**
     * Set once the level-cap question is asked; after that, capped heroes simply stop levelling
     * without asking again.
     */
    private boolean capAsked;
    /**
     * Set when the shop revive is offered, so a second total wipe goes straight to reviveDeclined.
     */
    private boolean reviveOffered;

    /**
     * loadBattle needs one of these sources: script ids, or a non-empty encounter list for a
     * random fight.
     */
    public final boolean hasBattleData() {
        byte[] ids = GameCanvas.instance.scene.encounterIds;
        return eventData != null || ids != null && ids.length > 0;
    }

    public final void start() {
        state = 0;
        phase = 0;
        loadingScreen = new LoadingScreen();
        loadingScreen.start();
    }

    /**
     * Enemies are placed first, and then the heroes get battle sprites and positions. The command
     * menu or the ring animation is set up last, and newRound opens the first round before
     * progress reaches 100.
     */
    public final void loadBattle() {
        GameScene scene = GameCanvas.instance.scene;
        byte[] ids = eventData;
        if (ids == null) {
            // Each random pick is independent, so the same enemy id can appear more than once.
            ids = new byte[GameData.randomRange(GameCanvas.random, 1, 3)];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = scene.encounterIds[GameData.randomRange(GameCanvas.random, 0, scene.encounterIds.length - 1)];
            }
        }
        int w = GameCanvas.instance.getWidth();
        // Lowest usable y for the fighters: one text row plus 4 px above the status panel.
        int bottom = panelTop() - WidgetUtil.rowHeight - 4;
        enemyCount = (byte) ids.length;
        enemies = new Enemy[enemyCount];
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i] = new Enemy(ids[i]);
            // Enemies stand around the left quarter with every odd one 20 px further right. Their
            // feet are spread evenly down the field; with two enemies and bottom 200 they land at
            // y 100 and 160.
            enemies[i].x = (short) (w / 4 + i % 2 * 20);
            enemies[i].y = (short) (20 + (i + 1) * (bottom - 20) / (enemyCount + 1) + 20);
        }
        loadingScreen.progress = 30;
        background = ResourceCache.loadImage(scene.bgMapPath, 1);
        maps = new byte[] { (byte) scene.sceneId };
        // Turn order is the party order.
        turnOrder = new byte[heroes.length];
        for (int i = 0; i < heroes.length; ++i) {
            Role hero = heroes[i];
            turnOrder[i] = (byte) i;
            if (hero.statusLevels == null) {
                // Seven status counters; endRound gives slots 4, 5 and 6 special handling when
                // they expire.
                hero.statusLevels = new byte[7];
            }
            hero.visible = true;
            // battleAni 是战斗动画，没有时用行走动画的朝左动作
            String av = hero.battleAnim != null ? hero.battleAnim : GameData.rolePaths[GameData.findRoleSlot(hero.id)];
            hero.battleSprite = new AnimatedSprite();
            // Frame images are looked up in a pics folder beside the .av file.
            hero.battleSprite.loadWithFlags(av, WidgetUtil.parentDirectory(av) + "pics/", 1);
            if (hero.battleAnim == null) {
                hero.battleSprite.setAnimIndex(2);
            }
            // Heroes mirror the enemies on the right quarter, with every odd one 16 px further
            // right.
            hero.centerX = (short) (w * 3 / 4 + i % 2 * 16);
            hero.centerY = (short) (20 + (i + 1) * (bottom - 20) / (heroes.length + 1) + 20);
        }
        loadingScreen.progress = 70;
        // A fixed list of device models gets a plain six-row text menu instead of the ring
        // animation.
        if (GameConfig.model.equals("E398") || GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("N6230i")) {
            menuLabels = new String[6];
            // The blank first label is copied too, so menu row n lines up with animState n, and
            // paint selects the row by animState.
            System.arraycopy(COMMANDS, 0, menuLabels, 0, 6);
            actionMenu = new ListMenu(4, bottom - 6 * WidgetUtil.rowHeight - 8, w / 3, 6 * WidgetUtil.rowHeight + 8);
            actionMenu.itemStyle = 1;
            actionMenu.setGrid(6, 1);
            actionMenu.setFocused(true);
            for (int i = 0; i < menuLabels.length; ++i) {
                actionMenu.addItem(menuLabels[i], 0, 0, 16777215);
            }
        } else {
            backgroundAnim = new AnimatedSprite();
            // The ring is dropped if it fails to load or has no actions; paint then falls back to
            // a text strip of commands.
            if (!backgroundAnim.loadWithFlags("/av/sysAv/fightMenu.av", "/av/sysAv/pics/", 1) || backgroundAnim.getAnimCount() == 0) {
                backgroundAnim = null;
            }
        }
        newRound();
        loadingScreen.progress = 100;
    }

    /** 状态栏的上沿 */
    private static int panelTop() {
        // The panel has one header row plus one row per hero, each rowHeight + 2 tall. With a
        // height of 320, rowHeight 16 and three heroes, it starts at 320 - 4*18 - 4 = 244.
        return GameCanvas.instance.getHeight() - (heroes.length + 1) * (WidgetUtil.rowHeight + 2) - 4;
    }

    /**
     * Rebuilds the usable item list, since counts change during a round, and resets the input
     * state to the attack command.
     */
    private void newRound() {
        buildItemList();
        phase = 1;
        subPhase = 0;
        animState = 3;
        turnIndex = 0;
        for (int i = 0; i < heroes.length; ++i) {
            // Each hero starts with no action; command input then fills in the real order.
            heroes[i].battleAction = 3;
            byte[] t = heroes[i].targets;
            // Only a single-enemy target is carried over; group targets and hero targets are left
            // as they were.
            if (t != null && t.length == 1 && t[0] >= 10 && enemies[t[0] - 10].stats[0] <= 0) {
                t[0] = (byte) (10 + firstLivingEnemy()); // 上回合的目标已死，换到第一个活着的敌人
            }
        }
        // Skips dead heroes but stops at the last slot, so the first living hero gets the first
        // input turn.
        while (turnIndex < turnOrder.length - 1 && heroes[turnOrder[turnIndex]].stats[3] <= 0) {
            ++turnIndex;
        }
        currentHero = turnOrder[turnIndex];
        playStateAnim();
        // In auto battle every hero is ordered to attack and the round starts at once, with no
        // input. Otherwise the first-living-enemy override is cleared.
        if (endRequested) {
            for (int i = 0; i < heroes.length; ++i) {
                heroes[i].battleAction = 0;
            }
            finish();
        } else {
            forceEnd = false;
        }
    }

    /** 指令输入完毕，开始本回合的行动 */
    public final void finish() {
        // With delay at 0, the next updateDead call decrements it below 1 and the first action
        // runs on that frame.
        phase = 2;
        subPhase = 0;
        actor = 0;
        delay = 0;
    }

    /** 每帧调用 */
    public final void updateDead() {
        if (state != 1) {
            return;
        }
        // Living hero sprites and the ring advance every other frame; dead heroes keep their last
        // frame.
        if (GameCanvas.instance.frameCount % 2 == 0) {
            for (int i = 0; i < heroes.length; ++i) {
                if (heroes[i].battleSprite != null && heroes[i].stats[3] > 0) {
                    heroes[i].battleSprite.nextFrame(true);
                }
            }
            if (backgroundAnim != null) {
                backgroundAnim.nextFrame(true);
            }
        }
        // Outside phases 2 and 3 the delay is not touched, so a pause only counts down while
        // actions run.
        if (phase != 2 && phase != 3 || --delay > 0) {
            return;
        }
        // The previous action's floating texts vanish as the next action starts.
        popTargets = null;
        popTexts = null;
        boolean acted = false;
        // Heroes that return false (dead or without an action) are passed over in the same frame,
        // so only real actions cost a pause.
        while (!acted && phase == 2 && actor < turnOrder.length) {
            acted = heroAct(heroes[turnOrder[actor++]]);
            // An item can end the whole battle through releaseBattle, which nulls heroes.
            if (heroes == null) {
                return; // 逃跑道具已结束战斗
            }
        }
        // No hero had anything left to do, so the enemy turn begins with the first enemy.
        if (!acted && phase == 2) {
            phase = 3;
            actor = 0;
        }
        while (!acted && phase == 3 && actor < enemyCount) {
            acted = enemyAct(enemies[actor++]);
        }
        // Each action is followed by a 12-frame pause and an end-of-battle check.
        if (acted) {
            delay = 12;
            checkEnd();
        } else if (phase == 3) {
            endRound();
        }
    }

    /**
     * Returns true when the hero's turn produces an action or a message worth pausing for, and
     * false when the hero is skipped.
     */
    private boolean heroAct(Role hero) {
        if (hero.stats[3] <= 0 || hero.battleAction == 3) {
            return false;
        }
        // Status slot 0 blocks the action but still uses the turn, with a message.
        if (hero.statusLevels[0] > 0) {
            message = hero.title + "\u88ab\u9ebb\u75f9";
            return true;
        }
        byte[] targets = hero.targets;
        if (hero.battleAction == 1) {
            Skill skill = hero.skills[hero.skillSlot];
            // The MP cost is checked before anything is spent, so a short hero loses the turn but
            // no MP.
            int cost = skill.computeMpCost(hero, skill.level);
            if (hero.stats[5] < cost) {
                message = hero.title + "\u7075\u529b\u4e0d\u591f";
                return true;
            }
            Role.addMp(hero, -cost);
            // Skill tables are indexed by skillId - 1, and the cooldown is set from the table each
            // time the skill is used.
            skill.cooldownLeft = Skill.skillCooldowns[skill.skillId - 1];
            message = hero.title + "\u4f7f\u7528" + skill.skillName;
            // Range value 1 heals the listed heroes and skips dead ones. Every other range damages
            // enemies, with each target's defense subtracted.
            if (Skill.skillRanges[skill.skillId - 1] == 1) {
                int heal = skill.computeHealValue(hero);
                for (int k = 0; k < targets.length; ++k) {
                    if (heroes[targets[k]].stats[3] > 0) {
                        Role.addHp(heroes[targets[k]], heal);
                        pop(targets[k], "+" + heal);
                    }
                }
            } else {
                hitEnemies(targets, skill.computeDamageValue(hero, skill.level, true), true);
            }
            return true;
        }
        if (hero.battleAction == 2) {
            // itemRow points into the list built at round start. The bag count is checked again
            // because another hero may have used the last one this round.
            short itemId = itemList[hero.itemRow][0];
            if (GameData.countItem(itemId) <= 0) {
                message = GameData.itemNames[itemId - 1] + "\u5df2\u7528\u5b8c";
                return true;
            }
            message = hero.title + "\u4f7f\u7528" + GameData.itemNames[itemId - 1];
            // Flag 2 items deal their fixed effect value to enemies, ignore defense, and use up
            // one unit here.
            if (GameData.itemFlags[itemId - 1] == 2) {
                hitEnemies(targets, GameData.itemEffects[itemId - 1][1], false);
                GameData.removeItem(itemId, 1);
            } else {
                Role[] roles = new Role[targets.length];
                // HP is recorded before useItem so that only the actual gain is shown as a pop
                // text.
                int[] hp = new int[targets.length];
                for (int k = 0; k < targets.length; ++k) {
                    roles[k] = heroes[targets[k]];
                    hp[k] = roles[k].stats[3];
                }
                GameData.useItem(roles, itemId);
                for (int k = 0; k < targets.length; ++k) {
                    if (roles[k].stats[3] > hp[k]) {
                        pop(targets[k], "+" + (roles[k].stats[3] - hp[k]));
                    }
                }
            }
            return true;
        }
        if (firstLivingEnemy() < 0) {
            return false;
        }
        // Target codes for enemies start at 10; with no stored target, or in auto battle, the
        // first living enemy is attacked.
        int i = targets != null ? targets[0] - 10 : -1;
        if (forceEnd || i < 0 || enemies[i].stats[0] <= 0) {
            i = firstLivingEnemy();
        }
        message = hero.title + "\u653b\u51fb" + enemies[i].name;
        // A roll of 1 to 100 misses when it exceeds 90 + hit - enemy evade. With hit 10 and evade
        // 5, rolls 96 to 100 miss, a 5% chance.
        if (GameData.randomRange(GameCanvas.random, 1, 100) > 90 + hero.getHit() - enemies[i].stats[5]) {
            pop(10 + i, "miss");
        } else {
            // Power 50 against defense 20 gives 30 plus 0 to 3 extra; damageEnemy raises anything
            // below 1 to 1.
            int damage = hero.getPower() - enemies[i].getDefenseValue();
            damageEnemy(i, damage + GameData.randomRange(GameCanvas.random, 0, Math.abs(damage) / 10));
        }
        return true;
    }

    /** 技能或道具打敌人；单个目标已死时改打第一个活着的敌人 */
    private void hitEnemies(byte[] targets, int power, boolean defended) {
        // Dead enemies in a group target are skipped, and a lone dead target is swapped for the
        // first living enemy.
        for (int k = 0; k < targets.length; ++k) {
            int i = targets[k] - 10;
            if (targets.length == 1 && (i < 0 || enemies[i].stats[0] <= 0)) {
                i = firstLivingEnemy();
            }
            if (i >= 0 && enemies[i].stats[0] > 0) {
                damageEnemy(i, defended ? power - enemies[i].getDefenseValue() : power);
            }
        }
    }

    /**
     * Deals at least 1 damage, stops HP at 0, and shows the damage dealt rather than the HP
     * actually lost.
     */
    private void damageEnemy(int i, int damage) {
        if (damage < 1) {
            damage = 1;
        }
        enemies[i].stats[0] -= damage;
        if (enemies[i].stats[0] < 0) {
            enemies[i].stats[0] = 0;
        }
        pop(10 + i, "-" + damage);
    }

    /**
     * Attacks a random living hero, using the enemy's stats[4] as hit against the hero's evade and
     * stats[2] against the hero's defense power.
     */
    private boolean enemyAct(Enemy enemy) {
        if (enemy.stats[0] <= 0) {
            return false;
        }
        int alive = 0;
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].stats[3] > 0) {
                ++alive;
            }
        }
        if (alive == 0) {
            return false;
        }
        // Picks the k-th living hero. With hero 0 dead and pick 2, t passes 0, counts hero 1, and
        // stops on hero 2.
        int pick = GameData.randomRange(GameCanvas.random, 1, alive);
        int t = -1;
        while (pick > 0) {
            if (heroes[++t].stats[3] > 0) {
                --pick;
            }
        }
        Role hero = heroes[t];
        message = enemy.name + "\u653b\u51fb" + hero.title;
        if (GameData.randomRange(GameCanvas.random, 1, 100) > 90 + enemy.stats[4] - hero.calcEvade()) {
            pop(t, "miss");
            return true;
        }
        int damage = enemy.stats[2] - hero.calcDefensePower();
        damage += GameData.randomRange(GameCanvas.random, 0, Math.abs(damage) / 10);
        if (damage < 1) {
            damage = 1;
        }
        Role.addHp(hero, -damage);
        pop(t, "-" + damage);
        return true;
    }

    /**
     * Each call grows both arrays by one, so an area skill shows one number per enemy hit.
     */
    private void pop(int target, String text) {
        popTargets = ResourceUtil.appendByte(popTargets, target);
        popTexts = ResourceUtil.appendString(popTexts, text);
    }

    private static int firstLivingEnemy() {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].stats[0] > 0) {
                return i;
            }
        }
        return -1;
    }

    /** 回合结束：状态和技能冷却减一回合 */
    private void endRound() {
        for (int i = 0; i < heroes.length; ++i) {
            Role hero = heroes[i];
            for (int s = 0; s < hero.statusLevels.length; ++s) {
                if (hero.statusLevels[s] > 0 && --hero.statusLevels[s] == 0) {
                    if (s == 4) {
                        hero.hitCount = 0;
                    } else if (s == 5) {
                        hero.idleCount = 0;
                    } else if (s == 6) {
                        hero.clampHp();
                    }
                }
            }
            for (int k = 0; hero.skills != null && k < hero.skills.length; ++k) {
                if (hero.skills[k].cooldownLeft > 0) {
                    --hero.skills[k].cooldownLeft;
                }
            }
        }
        // Skills with no cooldown left stay at 0; the next round then starts at once.
        newRound();
    }

    /**
     * Enemies are checked first, so a fight that ends with the last enemy down counts as a win.
     */
    private void checkEnd() {
        if (firstLivingEnemy() < 0) {
            victory();
            return;
        }
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].stats[3] > 0) {
                return;
            }
        }
        phase = 7;
        // Outside battle mode 4 the shop revive is offered once. Otherwise, or on a second wipe,
        // the battle is lost.
        if (battleMode != 4 && !reviveOffered) {
            reviveOffered = true;
            ShopScreen.open(0);
        } else {
            reviveDeclined();
        }
    }

    /**
     * Only phase 7 is set here. Phase 4 follows once resumeLevelUp has finished, even if a
     * level-cap dialog interrupts.
     */
    private void victory() {
        phase = 7;
        GameScene.sceneScript.resultState = 2;
        UiPainter.startOverlay();
        Main.self.playMusic(GameData.winMusic, 1, GameConfig.musicVolume);
        int exp = 0;
        int money = 0;
        resultText = new StringBuffer("\u6218\u6597\u80dc\u5229");
        for (int i = 0; i < enemyCount; ++i) {
            Enemy enemy = enemies[i];
            exp += enemy.exp;
            money += enemy.money;
            for (int k = 0; k < enemy.itemDrops.length; ++k) {
                short[] drop = enemy.itemDrops[k];
                // Each drop rolls 1 to 1000 against its per-mille rate after
                // BattleController.scaleByBonus. Entries without a rate, such as a lone 0, are
                // skipped.
                if (drop.length > 1 && GameData.randomRange(GameCanvas.random, 1, 1000) <= BattleController.scaleByBonus(drop[1])) {
                    GameData.addItem(drop[0], 1);
                    resultText.append("|\u83b7\u5f97").append(GameData.itemNames[drop[0] - 1]);
                }
            }
            for (int k = 0; k < enemy.equipDrops.length; ++k) {
                short[] drop = enemy.equipDrops[k];
                // Equipment drops also need free bag space; the tier is rolled from the enemy's
                // tier thresholds.
                if (drop.length > 1 && GameData.randomRange(GameCanvas.random, 1, 1000) <= BattleController.scaleByBonus(drop[1])
                        && GameData.totalBagSlots() < GameData.equipBoxSum) {
                    Equipment.addEquipment(drop[0], BattleController.rollOutcomeTier(enemy));
                    resultText.append("|\u83b7\u5f97").append(Equipment.equipNames[drop[0] - 1]);
                }
            }
        }
        if (ShopScreen.luckLevels[0] > 0 || ShopScreen.eternalLuck) {
            // While luck is active, total experience is multiplied by luckLevels[2].
            exp *= ShopScreen.luckLevels[2];
        }
        money = BattleController.scaleByBonus(money);
        GameData.money += money;
        resultText.append("|\u7ecf\u9a8c").append(exp).append("|\u94f6\u4e24").append(money);
        for (int i = 0; i < heroes.length; ++i) {
            // Experience goes only to heroes still alive, and each gets the full amount.
            if (heroes[i].stats[3] > 0) {
                heroes[i].stats[1] += exp;
            }
        }
        levelIndex = 0;
        resumeLevelUp();
    }

    /** 升级；到了等级上限时先问是否开启无限升级（商城 18），回来后接着升 */
    public final void resumeLevelUp() {
        for (; levelIndex < heroes.length; ++levelIndex) {
            Role hero = heroes[levelIndex];
            while (hero.stats[3] > 0 && hero.stats[1] >= hero.stats[2]) {
                if (hero.stats[0] >= ShopScreen.levelCap && !ShopScreen.unlockedFeatureD) {
                    if (!capAsked) {
                        capAsked = true;
                        BattleController.showDialog("\u4eba\u7269\u7b49\u7ea7\u4e0a\u9650\u4e3a" + ShopScreen.levelCap + "\u7ea7\uff0c\u662f\u5426\u5f00\u542f\u65e0\u9650\u5347\u7ea7\uff1f", (byte) 1);
                        return;
                    }
                    break;
                }
                // Excess experience carries over. With 130 of 100, the hero levels up and then
                // gets the 30 back.
                int over = hero.stats[1] - hero.stats[2];
                hero.levelUp();
                hero.stats[1] += over;
                resultText.append('|').append(hero.title).append("\u5347\u5230").append(hero.stats[0]).append("\u7ea7");
            }
        }
        // Hero states are saved before the summary dialog is shown.
        GameData.saveMemberStates(heroes);
        phase = 4;
        BattleController.showDialog(resultText.toString(), (byte) 3);
    }

    public final void startNextTurn() {
        resumeLevelUp();
    }

    /** 商城复活了全体人物，继续战斗 */
    public final void afterRevive() {
        newRound();
    }

    public final void reviveDeclined() {
        phase = 5;
        // The script result is 0 after a loss and 2 after a win.
        GameScene.sceneScript.resultState = 0;
        UiPainter.startOverlay();
        Main.self.playMusic(GameData.loseMusic, 1, GameConfig.musicVolume);
        BattleController.showDialog("\u6218\u6597\u5931\u8d25", (byte) 3);
    }

    /** 商城清除了 allTargetIds 中的敌人 */
    public final void clearEnemies() {
        // Each listed enemy's HP is set to 0, which also makes firstLivingEnemy and paint skip it.
        for (int i = 0; allTargetIds != null && i < allTargetIds.length; ++i) {
            enemies[allTargetIds[i] - 10].stats[0] = 0;
        }
        victory();
    }

    /** 指令环换到 animState 对应的动作 */
    static void playStateAnim() {
        // Restarts the chosen action at frame 0 so every command change plays from the start.
        if (backgroundAnim != null) {
            backgroundAnim.setAnimIndex(animState);
            backgroundAnim.setFrameIndex(0);
        }
    }

    /** 去掉战斗留在人物身上的指令、状态、加成和技能冷却 */
    static void resetHeroes() {
        for (int i = 0; heroes != null && i < heroes.length; ++i) {
            Role hero = heroes[i];
            hero.battleAction = 0;
            hero.targets = null;
            hero.skillSlot = 0;
            hero.itemRow = 0;
            for (int s = 0; hero.statusLevels != null && s < hero.statusLevels.length; ++s) {
                hero.statusLevels[s] = 0;
            }
            hero.hitCount = 0;
            hero.idleCount = 0;
            hero.clampHp();
            hero.spawnX = 0;
            hero.spawnY = 0;
            for (int k = 0; hero.skills != null && k < hero.skills.length; ++k) {
                hero.skills[k].cooldownLeft = 0;
            }
            hero.battleSprite = null;
        }
    }

    /** 从包裹里取出战斗中能用的道具 */
    static void buildItemList() {
        Vector list = new Vector();
        for (int i = 0; GameData.itemBag != null && i < GameData.itemBag.length; ++i) {
            short id = GameData.itemBag[i][0];
            if (GameData.itemBag[i][1] > 0 && (GameData.itemFlags[id - 1] == 1 || GameData.itemFlags[id - 1] == 2)) {
                list.addElement(new short[] { id, GameData.itemBag[i][1] });
            }
        }
        itemList = null;
        if (list.size() > 0) {
            itemList = new short[list.size()][];
            list.copyInto(itemList);
        }
        menuIndex = 0;
    }

    /**
     * Besides clearing fields, marks the scene inactive.
     */
    public final void releaseBattle() {
        resetHeroes();
        state = 0;
        phase = 0;
        subPhase = 0;
        pauseFlag = false;
        textRenderer = null;
        endRequested = false;
        forceEnd = false;
        heroes = null;
        enemies = null;
        enemyCount = 0;
        turnOrder = null;
        skillMenu = null;
        itemMenu = null;
        actionMenu = null;
        menuLabels = null;
        itemList = null;
        backgroundAnim = null;
        allTargetIds = null;
        background = null;
        active = false;
    }

    /**
     * Draws back to front: background, scene fill and grain, enemies, heroes, target marks and pop
     * texts, then the status panel, menus, messages, overlay and dialog.
     */
    public final void paint(Graphics g) {
        LoadingScreen loader = loadingScreen;
        if (state == 0) {
            if (loader != null) {
                loader.paint(g);
            }
            return;
        }
        int w = GameCanvas.instance.getWidth();
        int rowHeight = WidgetUtil.rowHeight;
        int top = panelTop();
        // On for two frames and off for two, which makes the target marks blink.
        boolean blink = GameCanvas.instance.frameCount % 4 < 2;
        UiPainter.fillScreen(g, 0);
        if (background != null) {
            g.drawImage(background, w / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        UiPainter.drawFillIfListed(g, screenColor, maps, maps[0]);
        UiPainter.drawGrain(g, grainType, maps, maps[0]);
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i].paint(g);
        }
        for (int i = 0; i < heroes.length; ++i) {
            heroes[i].paintWithStatus(g, true);
        }
        if (phase == 1) {
            Role hero = heroes[currentHero];
            // While a target is being chosen, the chosen targets blink in red; otherwise a steady
            // mark sits under the current hero.
            if (subPhase == 1 || subPhase == 3 || subPhase == 5) {
                for (int k = 0; blink && hero.targets != null && k < hero.targets.length; ++k) {
                    drawMark(g, hero.targets[k], 16711680);
                }
            } else {
                drawMark(g, currentHero, 16776960);
            }
        }
        for (int k = 0; popTargets != null && k < popTargets.length; ++k) {
            int t = popTargets[k];
            ResourceUtil.drawOutlinedString(g, popTexts[k], t < 10 ? heroes[t].centerX : enemies[t - 10].x,
                    (t < 10 ? heroes[t].centerY : enemies[t - 10].y) - 30 - (12 - delay), 16777215, 16711680, Graphics.HCENTER | Graphics.TOP);
        }
        UiPainter.fillColorRect(g, 0, top, w, GameCanvas.instance.getHeight() - top, 1973790);
        // Name column takes a quarter of the width, and the HP and MP bars share the rest. At
        // width 240 that is 60 for names and 84 per bar, with bars starting at x 64 and 152.
        int nameWidth = w / 4;
        int badgeWidth = (w - nameWidth - 12) / 2;
        for (int i = 0; i < heroes.length; ++i) {
            Role hero = heroes[i];
            int y = top + 2 + i * (rowHeight + 2);
            g.setColor(i == currentHero && phase == 1 ? 16776960 : 16777215);
            g.drawString(hero.title, 4, y, Graphics.TOP | Graphics.LEFT);
            BattleController.drawStatBadge(g, 0, hero.stats[3], hero.getMaxHp(), badgeWidth, nameWidth + 4, y + 6);
            // The MP bar is drawn only for heroes with an MP maximum.
            if (hero.getMaxMp() > 0) {
                BattleController.drawStatBadge(g, 1, hero.stats[5], hero.getMaxMp(), badgeWidth, nameWidth + 8 + badgeWidth, y + 6);
            }
        }
        if (phase == 1 && subPhase == 0) {
            if (actionMenu != null) {
                actionMenu.selected = animState;
                actionMenu.paint(g, (byte) 2, true);
            } else if (backgroundAnim != null) {
                backgroundAnim.setPosition(heroes[currentHero].centerX, heroes[currentHero].centerY);
                backgroundAnim.paint(g);
            } else {
                // The text strip shows commands 1 to 5, or only 6 and 7 once selection moves past
                // 5, centred in equal slices of the screen width.
                int first = animState <= 5 ? 1 : 6;
                int count = animState <= 5 ? 5 : 2;
                for (int i = 0; i < count; ++i) {
                    ResourceUtil.drawOutlinedString(g, COMMANDS[first + i], w * (2 * i + 1) / (2 * count), top - rowHeight - 2,
                            first + i == animState ? 16776960 : 16777215, 0, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (phase == 1 && subPhase == 2 && skillMenu != null) {
            skillMenu.paint(g, (byte) 1, true);
        } else if (phase == 1 && subPhase == 4 && itemMenu != null) {
            itemMenu.paint(g, (byte) 1, true);
        }
        // The action text is hidden during input so it does not cover the menus.
        if (message != null && phase != 1) {
            ResourceUtil.drawOutlinedString(g, message, w / 2, 4, 16777215, 0, Graphics.HCENTER | Graphics.TOP);
        }
        if (endRequested) {
            ResourceUtil.drawOutlinedString(g, "\u81ea\u52a8\u6218\u6597\uff0c\u6309\u4efb\u610f\u952e\u53d6\u6d88", w / 2, 6 + rowHeight, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
        }
        if (phase == 1) {
            GameCanvas.drawLeftSoftKey(g);
            GameCanvas.drawRightSoftKey(g);
        }
        UiPainter.drawOverlay(g);
        BattleController.paintDialog(g);
    }

    /** 在目标脚下画一个小三角 */
    private static void drawMark(Graphics g, int target, int color) {
        // A target below 10 is a hero; higher codes minus 10 index enemies.
        int x = target < 10 ? heroes[target].centerX : enemies[target - 10].x;
        int y = target < 10 ? heroes[target].centerY : enemies[target - 10].y;
        g.setColor(color);
        g.fillTriangle(x, y + 2, x - 5, y + 9, x + 5, y + 9);
    }
}
